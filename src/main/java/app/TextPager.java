package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
	private static int  scrollOffset=0;
    private static String[][] pages;
    private static byte pageIndex, lineIndex;
    private static int charOffset;

    private static int styleCode;

    private static int alignment;
    private static boolean controlFlag;
    public static void drawPage(Graphics graphics, String text, int clipX, int clipY, int x, int y
            ,int width, int height) {
        if (pages == null) {
            paginate(text, width, height);
        }

        int visibleChars = charOffset;

        graphics.setFont(UiHelper.smallFont);
        graphics.setColor(0xffffff);
        for (int row = 0; row < pages[pageIndex].length; row++) {
            if (row < lineIndex) {
                String line = pages[pageIndex][row];
                int lineX = x;
                int lineY = y + UiHelper.fontHeight * row;
                // -1 centres the line horizontally on the 360-pixel-wide screen
                if (lineX == -1) {
                    lineX = (360 - UiHelper.smallFont.stringWidth(line)) / 2;
                }
                graphics.setFont(UiHelper.smallFont);
                graphics.setClip(0, 0, 360, 640);
                graphics.setColor(0x0);
                graphics.drawString(line, lineX + 1, lineY, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(line, lineX - 1, lineY, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(line, lineX, lineY + 1, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(line, lineX, lineY - 1, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString(line, lineX, lineY, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (lineIndex < pages[pageIndex].length) {
            if (visibleChars > 0) {
            	graphics.setColor(0x0);
                graphics.drawSubstring(pages[pageIndex][lineIndex], 0, visibleChars, x+1, y + UiHelper.fontHeight*lineIndex , Graphics.LEFT | Graphics.TOP);
                graphics.drawSubstring(pages[pageIndex][lineIndex], 0, visibleChars, x-1, y + UiHelper.fontHeight*lineIndex , Graphics.LEFT | Graphics.TOP);
                graphics.drawSubstring(pages[pageIndex][lineIndex], 0, visibleChars, x, y + UiHelper.fontHeight*lineIndex+1 , Graphics.LEFT | Graphics.TOP);
                graphics.drawSubstring(pages[pageIndex][lineIndex], 0, visibleChars, x, y + UiHelper.fontHeight*lineIndex-1 , Graphics.LEFT | Graphics.TOP);
            	graphics.setColor(0xffffff);
                graphics.drawSubstring(pages[pageIndex][lineIndex], 0, visibleChars, x, y + UiHelper.fontHeight*lineIndex , Graphics.LEFT | Graphics.TOP);
            }

            if (visibleChars < pages[pageIndex][lineIndex].length()) {
                ++charOffset;
            } else {
                charOffset = 0;
                ++lineIndex;
            }
        }
    }

    
    private static void paginate(String text, int clipWidth, int clipHeight) 
    {
    	Font font=UiHelper.smallFont;
    	int width=clipWidth;
        String[] lines;

            if(text==null){
                lines = new String[] { "" };
            }else
            {

                if (width < font.charWidth('\u54c8'))
                {
                    width = font.charWidth('\u54c8');
                }

                int pos = 0;
                int lineWidth = 0;
                Vector vector=new Vector();
                while(text.length()>pos)
                {
                    char ch;
                    if((ch = text.charAt(pos))=='\0'){
                    	controlFlag=false;
                    	}

                    switch(ch){
                        case '\r':
                            text=(new StringBuffer(text)).deleteCharAt(pos).toString();
                            break;
                        case '\0':
                        case '\u0001':
                        case '\u0002':
                        case '\u0003':
                        case '\u0004':
                        case '\u0005':
                        case '\u0006':
                        case '\u0007':
                        case '\u000B':
                        case '\u000E':
                        case '\u000F':
                        case '\u0011':
                        case '\u0012':
                            text=(new StringBuffer(text)).deleteCharAt(pos).toString();
                            controlFlag=true;
                            break;
                        case '\n':
                            vector.addElement(text.substring(0,pos));
                            text=text.substring(pos+1);
                            lineWidth=0;
                            pos=0;
                            break;

                        case '\u000C':
                        	//delete char at delete point
                            text=(new StringBuffer(text)).deleteCharAt(pos).toString();
                            vector.addElement("下一页");
                            break;
                        case '\t':
                        	text=(new StringBuffer(text)).deleteCharAt(pos).insert(pos, "\u3000\u3000").toString();

                            break;
                        case '\b':
                            text=(new StringBuffer(text)).deleteCharAt(pos).toString();
                        	break;


                        default :
                            if (lineWidth + font.charWidth(ch) > width) {
                                vector.addElement(text.substring(0,pos));
                                text = text.substring(pos);
                                lineWidth=0;
                                pos = 0;
                            }else {
                                lineWidth += font.charWidth(ch);
                                ++pos;
                            }

                    }
                }

                vector.addElement(text);
                lines = new String[vector.size()];
                vector.copyInto(lines);
            }

        pages = splitLines(lines, clipHeight / UiHelper.fontHeight);
        pageIndex = 0;
        lineIndex = 0;
        charOffset = 0;
        if(relayoutPending)
            finishPage();
        relayoutPending = false;
    }
    public static void finishPage() {
        if (pages != null) {
            lineIndex=(byte)pages[pageIndex].length;
            }
    }

    public static boolean isPageFinished() {
        if (pages != null) {
            return lineIndex >= pages[pageIndex].length;
        }
        return false;
    }

    public static boolean advancePage() {
        if (pageIndex < pages.length - 1) {
            ++pageIndex;
            charOffset = 0;
            lineIndex = 0;
            return true;
        }
        return false;
    }

    public static void reset(boolean dirtyRenderBuffer) {
    	pages = null;
        relayoutPending = false;

    }

    private static String[][] splitLines(String[] lines, int maxLines) 
    {
        int count = 0, lineCount = 0;

        for(int i = 0; i < lines.length;i ++ ) 
        {
            if (lines[i].equals("下一页")) 
            {
                if (lineCount == 0) 
                {
                    continue;
                }
            }
            else 
            {
                ++lineCount;
                if ((lineCount % maxLines != 0) && i != lines.length - 1) 
                {
                    continue;
                }
            }
            ++count;
            lineCount = 0;
        }

        // Segment text into pages
        if (count == 0)
            count = 1;
        Vector vector=new Vector();
        String[][] pages = new String[count][];
        int pageIndex = 0;
        lineCount = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals("下一页")) {
                if (lineCount == 0) {
                    continue;
                }
            } else {
                ++lineCount;
                vector.addElement(lines[i]);
                if (lineCount % maxLines != 0 && i != lines.length - 1) {
                    continue;
                }
            }

            pages[pageIndex] = new String[vector.size()];
            vector.copyInto(pages[pageIndex]);
            vector.removeAllElements();
            ++pageIndex;
            lineCount = 0;
        }
        System.gc();
        return pages;
    }
    public static int getAlignment() {
        return alignment;
    }

    public static int getStyleCode() {
        return styleCode;
    }
    public static final void applyControlCode(String s, Font font, int width) {
        if (s == null) {
			return;
		}

        if (width < font.charWidth('\u54c8')) {
            font.charWidth('\u54c8');
        }

        char ch;
        if((ch=s.charAt(0))=='\0')
            controlFlag=false;
        switch(ch){
            case '\0':
            case '\u0001':
            case '\u0002':
            case '\u0003':
            case '\u0004':
            case '\u0005':
            case '\u0006':
            case '\u0007':
            case '\b':
            case '\t':
            case '\n':
            case '\u000B':
            case '\u000C':
            case '\r':
            case '\u000E':
            case '\u000F':
            case '\u0011':
            case '\u0012':
                s = s.substring(2);
                if (s.startsWith("1")) {
                    alignment = 1;
                } else if (s.startsWith("2")) {
                    alignment = 2;
                } else {
                    alignment = 0;
                }
                break;

            default:
                return;
        }
        if(ch=='\0'){styleCode = 0;return;}
        if(ch=='\u0001'){styleCode = 0;return ;}
        if(ch=='\u0002'){styleCode = 1;return ;}
        if(ch=='\u0003'){styleCode = 2;return ;}
        if(ch=='\u0004'){styleCode = 3;return ;}
        if(ch=='\u0005'){styleCode = 4;return ;}
        if(ch=='\u0006'){styleCode = 5;return ;}
        if(ch=='\u0007'){styleCode = 6;return ;}
        if(ch=='\b'){styleCode = 9;return ;}
        if(ch=='\t'){styleCode = 10;return ;}
        if(ch=='\n'){styleCode = 11;return ;}
        if(ch=='\u000B'){styleCode = 12;return ;}
        if(ch=='\u000C'){styleCode = 13;return ;}
    }
    private static boolean relayoutPending;

    public static void drawScrolling(Graphics graphics, String text, int clipX, int clipY, int clipWidth, int clipHeight) 
    {
    	int x=clipX;
    	graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    	int y=clipY+clipHeight;
    	y+=--scrollOffset;
    	
        if (pages == null) 
        {
            paginate(text, clipWidth, 200);
        }

        int visibleChars = charOffset;

        graphics.setFont(UiHelper.smallFont);
        graphics.setColor(0xffffff);
        for (int row = 0; row < pages[pageIndex].length; row++) 
        {
            if (row < lineIndex) 
            {
                graphics.drawString(pages[pageIndex][row], x, y + UiHelper.fontHeight*row, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (lineIndex < pages[pageIndex].length) 
        {
            if (visibleChars > 0) 
            {
                graphics.drawSubstring(pages[pageIndex][lineIndex], 0, visibleChars, x, y + UiHelper.fontHeight*lineIndex , Graphics.LEFT | Graphics.TOP);
            }

            if (visibleChars < pages[pageIndex][lineIndex].length()) 
            {
                ++charOffset;
            } 
            else
            {
                charOffset = 0;
                ++lineIndex;
            }
        }
        
        if(y+UiHelper.fontHeight*lineIndex<clipY)
        	scrollOffset=0;
    }
    public static void resetAll(){
    	reset(false);
    	scrollOffset=0;
    }
	public static boolean hasControlCode() {
		return controlFlag;
	}

}
