/*
 * Runs the main menu, the level list and the paged text screen, turning key presses into menu
 * moves, battles or screen changes. updateMenu and paintMenu both branch on screen: 3 shows
 * MAIN_ENTRIES, 13 the nine levels marked from Hint.results, and 27 pages text through TextPager.
 * Starting a battle fills the shared Overlay fields (frames, play mode, saveOnLeave) before
 * showBattle gets a new BattleScreen.
 */
package app;

import javax.microedition.lcdui.Graphics;

/** The canvas App shows: the main menu, the level list and the text screen around the battles. */
public class MainScreen extends Overlay {
    private static final String[] MAIN_ENTRIES = { "红方对电脑", "黑方对电脑", "双人对弈", "关卡", "声音", "退出游戏" };
    private static final String[] LEVEL_NAMES = { "一", "二", "三", "四", "五", "六", "七", "八", "九" };

    public MainScreen() {
        // Registers itself as the app's overlay before start and the first command run.
        App.instance.overlay = this;
        setFullScreenMode(true);
        start();
        sendCommand((byte) 3);
        playSound("musicJQ1", true, 1);
    }

    protected void updateMenu() {
        int entries = screen == 3 ? MAIN_ENTRIES.length : 9;
        // The cursor wraps: DOWN on entry 5 of 6 gives (5 + 1) % 6 = 0, and UP on entry 0 gives (0
        // + 6 - 1) % 6 = 5.
        if (isPressed(DOWN | KEY0 << 8)) {
            choice = (choice + 1) % entries;
        } else if (isPressed(UP | KEY0 << 2)) {
            choice = (choice + entries - 1) % entries;
        } else if (screen == 13 && isPressed(SOFT_RIGHT)) {
            sendCommand((byte) 3);
        } else if (isPressed(FIRE | KEY0 << 5 | SOFT_LEFT)) {
            if (screen == 27) {
                // FIRE finishes the page, then turns it; after the last page, the main menu.
                if (!TextPager.isPageFinished()) {
                    TextPager.finishPage();
                } else if (!TextPager.advancePage()) {
                    sendCommand((byte) 3);
                }
            } else if (screen == 13) {
                // A level game always starts from Grid.START with red at the bottom; its right
                // frame cycles with the level, so level 6 gets 2 + 6 % 4 = 4.
                levelIndex = levelPlayed = levelsDone = choice;
                logPending = true;
                leftFrame = 0;
                rightFrame = 2 + choice % 4;
                setPlayMode((byte) 0);
                saveOnLeave = 0;
                showBattle(new BattleScreen(this, choice, false, Grid.START));
            } else if (choice < 3) {
                leftFrame = 0;
                rightFrame = choice == 2 ? 1 : 2;
                setPlayMode((byte) choice);
                saveOnLeave = 1;
                showBattle(new BattleScreen(this, -1, choice == 1, Grid.START));
            } else if (choice == 3) {
                sendCommand((byte) 13);
            } else if (choice == 4) {
                // The sound entry only flips the flag and starts or stops the music, staying on
                // the menu.
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playSound("musicJQ1", true, 1);
                } else {
                    stopSound();
                }
            } else {
                sendCommand((byte) 100);
            }
        }
    }

    protected void paintMenu(Graphics g) {
        g.setFont(UiHelper.smallFont);
        g.setColor(0x503018);
        g.fillRect(0, 0, 240, 320);
        // The text screen draws only the page, leaving out the title and entries.
        if (screen == 27) {
            if (text != null) {
                TextPager.drawPage(g, text, 0, 0, 10, 40, 220, 240);
            }
            return;
        }
        String title = screen == 3 ? "中国象棋" : "关卡";
        g.setColor(0xFFD700);
        g.drawString(title, 120, 30, Graphics.TOP | Graphics.HCENTER);
        byte[] won = screen == 13 ? Hint.results() : null;
        int entries = screen == 3 ? MAIN_ENTRIES.length : 9;
        for (int i = 0; i < entries; i++) {
            String entry = screen == 3 ? MAIN_ENTRIES[i] : "第" + LEVEL_NAMES[i] + "关" + (won[i] == 1 ? "  已过" : "");
            // Entry 4's label gets its on or off state appended each paint.
            if (screen == 3 && i == 4) {
                entry += soundEnabled ? "：开" : "：关";
            }
            g.setColor(i == choice ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(entry, 120, 70 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
        if (screen == 13) {
            g.setColor(0xFFFFFF);
            g.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
