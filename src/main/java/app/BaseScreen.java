package app;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A battle: the game state that BattleScreen's input handling and drawing work on, the moves of
 * the player and of the computer, and the paint helpers.
 */
public abstract class BaseScreen {
    private static final String RED = "帅仕相马车炮兵", BLACK = "将士象马车砲卒";
    /** Frames the result banner shows before the two-way choice. */
    private static final int BANNER_FRAMES = 75;

    protected final Overlay game;
    private final byte[] basePiece;
    protected Stage stage;
    /** Holds the saved game once loaded, until the load prompt applies it. */
    protected final Stage stageLoader = new Stage(0);
    /** Props used: step number, cell and old value of each, as strings. */
    protected final Vector moveStack = new Vector();
    /** Legal destinations of the selected piece, by view file and rank. */
    protected final int[][] highlight = new int[9][10];
    protected final Random rng = new Random();
    protected final String[] messages = { "道具已经用完", "无法再移除棋子", "悔棋：退回上一回合", "须已走过一回合", "重新开始本局？", "本局结果将被记录" };
    /** 0 new game, 1 playing, 2 the computer is thinking, 3 game over. */
    protected int state;
    /** 1 red won, 2 black won. */
    protected int variant;
    /** 1 / 2: a pointer press on the left / right soft-key label. */
    protected int keyPhase;
    /** The level played, -1 in a free game. */
    protected int level, levelAlt = -1;
    /** Below -28 from a new game: the result banner's count; 0 or 1 while the two-way choice shows. */
    protected int introFrames;
    protected int introTimer;
    /** Props left. */
    protected int propsLeft;
    protected int menuCursor, lastCell, selectedIdx, stateTimer, promptType, promptIndex;
    /** The cursor's view file (0..8) and rank (0..9), and the selected piece's cell. */
    protected int cursorFile, cursorRank, cursorCell;
    protected int hintFile, hintRank, lastFile, lastRank;
    protected int animTick, pieceFrame, bubbleX, bubbleY, checkFrame, shakeX, shakeY;
    protected final int boardTop = 36;
    protected byte selectCursor;
    protected boolean showPrompt, promptAck, selectMode, resolvePending, inGame, loadPrompt, gameMenu;
    protected boolean hintShown, propMode, hasAction, pendingExit, mirrored, retryFlag, showBubble, checkAnim;
    protected volatile boolean busy;

    /** level: the level played, -1 in a free game. */
    protected BaseScreen(Overlay game, int level, boolean playsBlack, byte[] basePiece) {
        this.game = game;
        this.level = level;
        mirrored = playsBlack;
        this.basePiece = basePiece;
    }

    protected abstract void updateState();

    public abstract void paintBoard(Graphics g);

    /** Sets up a new game, with its opening banner. */
    protected final void init() {
        reset(new Grid(basePiece, 0));
        introTimer = 60;
    }

    /** Resets the battle around the loaded game, a free game in the loaded mode. */
    protected final void applyLoadedGame() {
        level = -1;
        mirrored = Overlay.playMode == 1;
        game.saveOnLeave = 1;
        reset(stageLoader.grid);
        state = 1;
    }

    private void reset(Grid grid) {
        stage = new Stage(level == -1 ? 4 : level + 1);
        stage.grid = grid;
        state = 0;
        introFrames = -28 - BANNER_FRAMES;
        propsLeft = 3;
        moveStack.removeAllElements();
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 10; j++) {
                highlight[i][j] = 0;
            }
        }
        lastCell = selectedIdx = cursorCell = 0;
        cursorFile = 4;
        cursorRank = 7;
        showPrompt = promptAck = selectMode = resolvePending = loadPrompt = gameMenu = false;
        hintShown = propMode = hasAction = checkAnim = busy = false;
    }

    protected final void resetInput() {
        game.resetInput();
    }

    /** The player's move: made if legal; answers whether it was. */
    protected final boolean tryMove(int mv) {
        if (!stage.grid.isLegal(mv)) {
            return false;
        }
        stage.grid.makeStep(mv);
        played(mv);
        hasAction = true;
        return true;
    }

    /**
     * The other side's turn: against the computer, it thinks and plays. Answers whether the game
     * goes on; when the side to move has no legal move, sets variant and answers false.
     */
    protected final boolean nextTurn() {
        if (!Overlay.isTrial && stage.grid.hasMoves()) {
            state = 2;
            game.repaint();
            stage.computeMove();
            stage.grid.makeStep(stage.computedMove);
            played(stage.computedMove);
        }
        if (stage.grid.hasMoves()) {
            return true;
        }
        variant = stage.grid.sideToMove == 1 ? 1 : 2;
        return false;
    }

    private void played(int mv) {
        state = 1;
        selectedIdx = mv;
        hintShown = false;
        cursorCell = 0;
        if (stage.grid.checked(stage.grid.sideToMove)) {
            checkFrame = 0;
            checkAnim = true;
            busy = true;
        }
    }

    /** Uses a prop: removes the enemy bishop, knight, rook, cannon or pawn under the cursor, and the computer replies. */
    protected final void useProp() {
        Grid grid = stage.grid;
        int cell = Board.cellIndex(cursorFile + 3, cursorRank + 3);
        if (mirrored) {
            cell = Board.mirror(cell);
        }
        int piece = grid.cells[cell];
        if ((piece & Board.maskFor(grid.sideToMove ^ 1)) == 0 || (piece & 7) < 2) {
            return;
        }
        moveStack.addElement(String.valueOf(grid.stepIndex));
        moveStack.addElement(String.valueOf(cell));
        moveStack.addElement(String.valueOf(piece));
        grid.cells[cell] = 0;
        grid.applyStep();
        propsLeft--;
        propMode = false;
        hasAction = true;
        if (!nextTurn()) {
            stateTimer = 0;
            state = 3;
        }
    }

    private int pointX(int cell) {
        int file = Board.fileOf(cell) - 3;
        return ((mirrored ? 8 - file : file) + 1) * Assets.lineHeight;
    }

    private int pointY(int cell) {
        int rank = Board.rankOf(cell) - 3;
        return boardTop + 10 + (mirrored ? 9 - rank : rank) * (Assets.lineHeightOffset + 1);
    }

    /** Clears the screen; keeps hasAction true while a move of the player's can be taken back. */
    protected final void paintTop(Graphics g) {
        hasAction = stage.grid.stepIndex > (mirrored ? 2 : 1);
        g.setColor(0x503018);
        g.fillRect(0, 0, 240, 320);
    }

    /** Frames the name of the side to move: the left name is the side at the bottom. */
    protected final void drawTurn(Graphics g, int leftFrame, int rightFrame) {
        int w = Assets.loadImage("name").getWidth() / 6, h = Assets.imageHeight;
        g.setColor(0xFFD700);
        g.drawRect(stage.grid.sideToMove == (mirrored ? 1 : 0) ? 3 : 240 - w - 7, 3, w + 3, h + 3);
    }

    /** The board and its pieces. */
    protected final void paintTiles(Graphics g) {
        int left = Assets.lineHeight, right = 9 * Assets.lineHeight;
        int top = boardTop + 10, step = Assets.lineHeightOffset + 1, bottom = top + 9 * step;
        g.setColor(0xE8C080);
        g.fillRect(left - 16, top - 16, right - left + 32, bottom - top + 32);
        g.setColor(0x301000);
        for (int i = 0; i < 10; i++) {
            g.drawLine(left, top + i * step, right, top + i * step);
        }
        for (int i = 0; i < 9; i++) {
            int x = left + i * Assets.lineHeight;
            g.drawLine(x, top, x, i == 0 || i == 8 ? bottom : top + 4 * step);
            g.drawLine(x, top + 5 * step, x, bottom);
        }
        for (int i = 0; i < 2; i++) {
            int y = top + i * 7 * step, x = left + 3 * Assets.lineHeight;
            g.drawLine(x, y, x + 2 * Assets.lineHeight, y + 2 * step);
            g.drawLine(x + 2 * Assets.lineHeight, y, x, y + 2 * step);
        }
        g.setFont(UiHelper.smallFont);
        for (int cell = 51; cell < 204; cell++) {
            int piece = stage.grid.cells[cell];
            if (piece != 0) {
                int x = pointX(cell), y = pointY(cell);
                g.setColor(0xF8E8C8);
                g.fillArc(x - 11, y - 11, 22, 22, 0, 360);
                g.setColor(piece < 16 ? 0xC00000 : 0x101010);
                g.drawArc(x - 10, y - 10, 20, 20, 0, 360);
                g.drawChar((piece < 16 ? RED : BLACK).charAt(piece & 7), x, y - UiHelper.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** Draws frame (frameCol, frameRow) of w x h centred on the cell's point, moved by (dx, dy). */
    protected final void drawCell(Graphics g, Image image, int cell, int w, int h, int frameCol, int frameRow, int dx, int dy, int transform) {
        Assets.drawRegion(g, image, frameCol * w, frameRow * h, w, h, transform, pointX(cell) - w / 2 + dx, pointY(cell) - h / 2 + dy);
    }

    /** The two-way choice after a game: 1 play again, 0 leave. */
    protected final void paintIntro(Graphics g) {
        g.setColor(0x503018);
        g.fillRect(0, 0, 240, 320);
        Image over = Assets.loadImage("over");
        Assets.drawRegion(g, over, 0, 33 * (variant - 1), Assets.imageWidth, 33, 0, (240 - Assets.imageWidth) >> 1, 90);
        drawText(g, variant == 1 ? "红方胜" : "黑方胜", 120, 130, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF);
        drawText(g, "再来一局", 120, 160, Graphics.TOP | Graphics.HCENTER, 0, introFrames == 1 ? 0xFFFF00 : 0xFFFFFF);
        drawText(g, "离开", 120, 190, Graphics.TOP | Graphics.HCENTER, 0, introFrames == 0 ? 0xFFFF00 : 0xFFFFFF);
    }

    /** The in-game menu, on the dimmed board. */
    protected final void drawGameMenu(Graphics g) {
        ScreenBuffer.drawFrame(g, 0x80000000, 0, 46, 240, 228);
        String[] entries = { "继续游戏", "读取进度", game.menu.enabled ? "音乐：开" : "音乐：关", game.animate ? "特效：开" : "特效：关", "重新开始", "主菜单", "退出游戏" };
        for (int i = 0; i < entries.length; i++) {
            drawText(g, entries[i], 120, 70 + i * 28, Graphics.TOP | Graphics.HCENTER, 0, i == menuCursor ? 0xFFFF00 : 0xFFFFFF);
        }
    }

    /** Asks to apply the loaded game. */
    protected final void paintLoadPrompt(Graphics g) {
        ScreenBuffer.drawFrame(g, 0x80000000, 0, 46, 240, 228);
        drawText(g, "读取进度，重新布局？", 120, 150, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF);
    }

    /** The select menu, the prop mode's note and the thinking note; ends the result banner. */
    protected final void paintOverlays(Graphics g) {
        if (state == 3 && introFrames == -28 && !checkAnim) {
            introFrames = 1;
            state = 1;
        }
        g.setClip(0, 0, 240, 330);
        if (selectMode) {
            String[] entries = { "提示", Overlay.isTrial ? "认输" : "道具（" + propsLeft + "）", "悔棋" };
            g.setColor(0x202020);
            g.fillRect(150, 200, 86, 94);
            for (int i = 0; i < 3; i++) {
                int colour = i == selectCursor ? 0xFFFF00 : i == 0 && level != -1 ? 0x808080 : 0xFFFFFF;
                drawText(g, entries[i], 193, 206 + i * 28, Graphics.TOP | Graphics.HCENTER, 0, colour);
            }
        }
        if (propMode) {
            drawText(g, "选择要移除的敌方棋子", 120, 30, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFF00);
        }
        if (state == 2) {
            drawText(g, "思考中……", 120, 30, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF);
        }
    }

    protected final void drawBubble(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, 40, 16, 8, 8);
    }

    /** The soft-key labels. */
    protected final void paintHud(Graphics g) {
        if (showPrompt || resolvePending || promptAck) {
            return;
        }
        String left = gameMenu || loadPrompt ? "确定" : selectMode || propMode ? "" : "菜单";
        String right = gameMenu ? "" : loadPrompt || selectMode || propMode ? "返回" : "选项";
        drawText(g, left, 5, 315, Graphics.BOTTOM | Graphics.LEFT, 0, -1);
        drawText(g, right, 235, 315, Graphics.BOTTOM | Graphics.RIGHT, 0, -1);
    }

    /** Draws s in colour, outlined in outline. */
    protected final void drawText(Graphics g, String s, int x, int y, int anchor, int outline, int colour) {
        g.setFont(UiHelper.smallFont);
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }
}
