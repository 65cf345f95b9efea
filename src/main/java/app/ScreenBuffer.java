/*
 * Fills one reused ARGB buffer, 240 pixels wide and 80 rows tall, with a single colour and blits
 * it to a Graphics starting at row y. drawFrame refills the buffer only when the colour differs
 * from Overlay.lastColor and then records the colour there, so repeated calls with the same colour
 * only blit. The fill walks the buffer in unrolled steps of 1000, 100, 10 and 1 entries, and
 * fillRun does each step of 100.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class ScreenBuffer {
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	/**
	 * Holds a quarter of the screen height in rows: 240 × 80 = 19200 entries, kept between calls.
	 */
	private static int pixels[] = new int[screenWidth * (screenHeight >> 2)];
    public static void drawFrame(Graphics graphics, int argb, int x, int y, int width, int height) 
    {
    	
    	boolean smallScreen = false;
    	// With width 240 and height 320, the quarter-height of 80 is below 230 and 19200 is under
    	// 230 × 240, so the strip path is taken.
    	if(screenHeight >> 2 < 230 && screenWidth == 240 || pixels.length < 230 * 240) smallScreen = true;// 小屏幕标志
    	
    	if(Overlay.lastColor != argb) 
    	{
    		int size = screenWidth * (screenHeight >> 2);
    		// Largest multiple of 1000 within size: 19200 gives 19000, where the ten-run loop
    		// stops.
    		int trailer = size / 1000 * 1000;
    		{
    		// Each pass fills ten runs of 100, at i through i+900, and the loop header's extra
    		// +100 then lands on the next 1000 boundary.
    		for(int i = 0; i < trailer; i += 100)
    		{
    			fillRun(i, argb);
    			i += 100;
    			fillRun(i, argb);
    			i += 100;
    			fillRun(i, argb);
    			i += 100;
    			fillRun(i, argb);
    			i += 100;
    			fillRun(i, argb);
    			i += 100;
    			fillRun(i, argb);
    			i += 100;
    			fillRun(i, argb);
    			i += 100;
    			fillRun(i, argb);
    			i += 100;
    			fillRun(i, argb);
    			i += 100;
    			fillRun(i, argb);
    		}
    		}
    		// Remaining whole hundreds: from 19000 to 19200 this is two fillRun calls.
    		int bound = size / 100 * 100;
    		for(int i = trailer; i < bound; i += 100)
    		{fillRun( i ,argb);}
    		
    		// The tens loop and then the single-entry loop cover any tail: a size of 19234 would
    		// fill 19200–19229 and then 19230–19233, while 19200 leaves both loops empty.
    		bound = size / 10 * 10;
    		for(int i = size / 100 * 100; i < bound; i += 10) {
    			int k = i;
    			pixels[k] = argb;
    			pixels[++k] = argb;
    			pixels[++k] = argb;
    			pixels[++k] = argb;
    			pixels[++k] = argb;
    			pixels[++k] = argb;
    			pixels[++k] = argb;
    			pixels[++k] = argb;
    			pixels[++k] = argb;
    			pixels[++k] = argb; }
    		
    		for(int i = bound; i < size; i++) pixels[i] = argb;
    		
    		// Recording the colour lets the next call with the same argb skip the refill.
    		Overlay.lastColor = argb;
    	}
    	
    	// Four strips of 57 rows each read from offset 0, needing 240 × 57 = 13680 entries inside
    	// the buffer, and stack at y, y+57, y+114 and y+171 to cover 228 rows.
    	if(smallScreen) { for(int t = 0; t < 4; t++) graphics.drawRGB(pixels, 0, screenWidth, 0, y + t * 57, screenWidth, 57, true); }
    	else graphics.drawRGB(pixels, 0, screenWidth, 0, y, screenWidth, 230, true);
    }
	/**
	 * Writes argb to the 100 entries pixels[i] through pixels[i+99], so callers must keep i+99
	 * below pixels.length; i = 19100 fills the last run, 19100–19199.
	 */
	private static void fillRun(int i , int argb) {
		int value = argb;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;

		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;

		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;

		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;

		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;

		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;

		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;

		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;

		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value ;i++;
		pixels[i] = value;
	}
}
