package app;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The full-screen canvas: a tick thread runs the shown battle (or the menu screens), keys land in
 * a pressed mask and the Assets flags, and the music plays from here.
 */
public class Overlay extends Canvas implements Runnable {
    static final int UP = 1, DOWN = 1 << 1, LEFT = 1 << 2, RIGHT = 1 << 3, FIRE = 1 << 4, KEY0 = 1 << 8, SOFT_LEFT = 1 << 20, SOFT_RIGHT = 1 << 21;

    public static boolean pendingRestart, restartFlag, soundEnabled = true, altMusic, paused, endRequested, isTrial, refreshBoard, logPending;
    /** The name frames shown, and those of the loaded game. */
    public static int leftFrame, rightFrame, loadedLeftFrame, loadedRightFrame;
    /** The battle's mode: 0 red against the computer, 1 black against the computer, 2 two players. */
    public static int playMode;
    public static int levelIndex, menuIndex, boardIndex, lastColor;
    /** Level bookkeeping: the level played, the number of levels, the levels finished. */
    public static int levelPlayed, levelCount = 9, levelsDone;
    /** The passage the text screen shows. */
    static String text;
    private static int delay = 80;

    public final Menu menu = new Menu();
    /** 1 while the shown battle is a free game, saved when it is left. */
    public int saveOnLeave;
    public int offsetX;
    public boolean animate = true, loading;
    /** Where the music resumes, in microseconds. */
    public long position;
    protected BaseScreen battle;
    /** The menu screen shown when no battle is: 3 main menu, 13 level list, 27 text screen. */
    protected int screen;
    protected int choice;
    private int pressed;
    private volatile int presses;
    private Player player;
    private Thread thread;

    public static void setDelay(int ms) {
        delay = ms;
    }

    /** Draws the w x h region of image at (sx, sy) to (x, y). */
    public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int sx, int sy) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Takes on a mode of play: 2 is two players sharing the device. */
    public static void setPlayMode(byte mode) {
        playMode = mode;
        isTrial = mode == 2;
    }

    /** Ends the run of levels: all finished, or none to go round again. */
    public static void finishLevels(boolean again) {
        levelsDone = again ? 0 : levelCount;
    }

    /** Shows passage id of /levels.txt (a line "id text") on the text screen. */
    public static void openLevel(int id) {
        try {
            InputStream in = Overlay.class.getResourceAsStream("/levels.txt");
            byte[] data = new byte[in.available()];
            for (int read = 0; read < data.length; read += in.read(data, read, data.length - read)) {
            }
            in.close();
            String all = "\n" + new String(data, "UTF-8");
            int start = all.indexOf("\n" + id + " ") + 2 + String.valueOf(id).length();
            int end = all.indexOf('\n', start);
            text = all.substring(start, end < 0 ? all.length() : end);
        } catch (java.io.IOException e) {
            text = String.valueOf(id);
        }
        TextPager.reset(false);
    }

    void start() {
        thread = new Thread(this);
        thread.start();
    }

    void stop() {
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            int seen = presses;
            BaseScreen shown = battle;
            if (shown != null) {
                if (offsetX > -240) {
                    offsetX -= 40;
                }
                shown.updateState();
            } else {
                updateMenu();
            }
            synchronized (this) {
                // A key that came in while the tick ran waits for the next one.
                if (seen == presses) {
                    resetInput();
                }
            }
            repaint();
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** The menu screens' tick, when no battle is shown. */
    protected void updateMenu() {
    }

    /** Draws the menu screens, when no battle is shown. */
    protected void paintMenu(Graphics g) {
    }

    protected void paint(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        BaseScreen shown = battle;
        if (shown == null) {
            paintMenu(g);
            return;
        }
        // The battle slides in from the right until offsetX reaches -240.
        g.translate(offsetX + 240, 0);
        shown.paintBoard(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            int n = keyCode - KEY_NUM0;
            bit = KEY0 << n;
            Assets.digitKeysDown[n] = true;
            Assets.keyUpDown |= n == 2;
            Assets.keyDownDown |= n == 8;
            Assets.keyLeftDown |= n == 4;
            Assets.keyRightDown |= n == 6;
        } else if (keyCode == -6) {
            bit = SOFT_LEFT;
            Assets.keyAltLeftDown = true;
        } else if (keyCode == -7) {
            bit = SOFT_RIGHT;
            Assets.keyAltRightDown = true;
        } else {
            int action = getGameAction(keyCode);
            bit = action == Canvas.UP ? UP : action == Canvas.DOWN ? DOWN : action == Canvas.LEFT ? LEFT : action == Canvas.RIGHT ? RIGHT : action == Canvas.FIRE ? FIRE : 0;
            Assets.keyUpDown |= bit == UP;
            Assets.keyDownDown |= bit == DOWN;
            Assets.keyLeftDown |= bit == LEFT;
            Assets.keyRightDown |= bit == RIGHT;
            Assets.keyFireDown |= bit == FIRE;
        }
        pressed |= bit;
        presses++;
        BaseScreen shown = battle;
        if (shown != null && shown.state == 3 && (bit & (FIRE | KEY0 << 5)) != 0) {
            restartFlag = true;
        }
    }

    /** A press on a soft-key label of a battle's prompt stands for that key. */
    protected void pointerPressed(int x, int y) {
        BaseScreen shown = battle;
        if (shown != null && y > 295 && (x < 60 || x > 180)) {
            shown.keyPhase = x < 60 ? 1 : 2;
            presses++;
        }
    }

    /** Whether one of the mask's keys was pressed; clears them. */
    public synchronized boolean isPressed(int mask) {
        boolean hit = (pressed & mask) != 0;
        pressed &= ~mask;
        return hit;
    }

    /** Clears the pressed mask and all key flags. */
    public synchronized void resetInput() {
        pressed = 0;
        Assets.keyLeftDown = Assets.keyRightDown = Assets.keyUpDown = Assets.keyDownDown = false;
        Assets.keyFireDown = Assets.keyAltLeftDown = Assets.keyAltRightDown = false;
        for (int i = 0; i < 10; i++) {
            Assets.digitKeysDown[i] = false;
        }
        BaseScreen shown = battle;
        if (shown != null) {
            shown.keyPhase = 0;
        }
    }

    /** 3 main menu, 13 level list, 27 text screen, 100 leave the game. */
    public void sendCommand(byte command) {
        if (command == 100) {
            App.instance.exitApp();
            return;
        }
        battle = null;
        screen = command;
        choice = 0;
        if (command == 27) {
            text = null;
        }
    }

    /** Shows a new battle, sliding in, with its music. */
    void showBattle(BaseScreen shown) {
        offsetX = 0;
        battle = shown;
        applyMusic();
    }

    /** Saves the shown battle as the saved game. */
    public void saveGame() {
        try {
            battle.stage.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Applies the music setting, menu.enabled. */
    public void applyMusic() {
        if (menu.enabled) {
            playSound(altMusic ? "musicJQ2" : "musicJQ1", true, 1);
        } else {
            stopSound();
        }
    }

    /** Plays /NAME.mid when sound is on, from position; looped, or count times. */
    public void playSound(String name, boolean loop, int count) {
        if (!soundEnabled) {
            return;
        }
        stopSound();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loop ? -1 : count);
            player.start();
            player.setMediaTime(position);
        } catch (Throwable e) {
            // No sound device, or no such file: the game goes on in silence.
        }
    }

    public void stopSound() {
        Player playing = player;
        player = null;
        if (playing != null) {
            try {
                position = playing.getMediaTime();
                playing.close();
            } catch (Throwable e) {
                // The device is gone already.
            }
        }
    }

    public void hideNotify() {
        stopSound();
        paused = true;
    }
}
