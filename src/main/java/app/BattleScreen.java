/*
 * Runs one battle screen of a board game on a 240 by 320 MIDP canvas: updateState turns key flags
 * from Assets into one screen action per call, and paintBoard draws a frame and advances the frame
 * counters. The two methods share the mode flags and cursor fields inherited from BaseScreen, such
 * as selectMode, gameMenu, loadPrompt, propMode, promptAck, resolvePending, showPrompt, the
 * highlight grid and the stage's grid of cells. Flags set by updateState decide what paintBoard
 * draws. paintBoard also feeds back into updateState: it sets inGame once introTimer reaches 0 and
 * clears busy on each frame of the check animation, which releases the wait loop in updateState.
 * The undo paths rebuild board cells from string triples on moveStack and step the grid with
 * applyStep and undoStep.
 */
package app;

import javax.microedition.lcdui.Graphics;

/**
 * Subclass of BaseScreen, which holds nearly all the fields used here; bubbleOffset is the only
 * field the class adds.
 */
public final class BattleScreen extends BaseScreen {

    /**
     * Vertical lift subtracted from the bubble's top when the "biao" sprite is drawn in prop mode.
     * paintBoard sets it again on every prop-mode frame from the bubble's row, so it carries
     * nothing from one frame to the next.
     */
    private int bubbleOffset;

    /**
     * Hands all arguments to BaseScreen, then calls init(), the same call that the game menu's
     * option 4, the intro choice and the promptAck confirm use.
     */
    public BattleScreen(Overlay game, int level, boolean playsBlack, byte[] basePiece) {
        super(game, level, playsBlack, basePiece);
        init();
    }

    /**
     * Runs once per input tick. Outside state 3, the checks run in priority order: showPrompt,
     * promptAck, resolvePending, intro choice, load prompt, game menu, select mode, then the board
     * cursor. Each consumes its key flags and returns, so one action is handled per call.
     */
    protected final void updateState() {
        // In state 3 only the restart handling runs and no key flags are read, so board and menu
        // input waits until state leaves 3.
        if (state == 3) {
            // As long as pendingRestart stays set, restartFlag is raised again on every tick, so
            // the restart block runs on each tick even though it clears restartFlag at once.
            if (Overlay.pendingRestart) {
                Overlay.restartFlag = true;
            }
            if (Overlay.restartFlag) {
                // Cleared before any other work, so one raise of restartFlag runs the block only
                // once.
                Overlay.restartFlag = false;
                // Indexed by Overlay.levelIndex below, so levelIndex must lie in 0 to 13 or the
                // openLevel call throws ArrayIndexOutOfBoundsException.
                int[] levels = { 14, 196, 34, 219, 57, 234, 83, 250, 121, 290, 145, 313, 174, 346 };
                if (Overlay.soundEnabled) {
                    if (Overlay.altMusic) {
                        game.playSound("musicJQ2", true, 1);
                    } else {
                        game.playSound("musicJQ1", true, 1);
                    }
                }
                game.stopSound();
                game.position = 0;
                // Input is reset and command 27 sent before the pause and end flags change and
                // before the level is opened.
                resetInput();
                game.sendCommand((byte) 27);
                Overlay.paused = false;
                Overlay.endRequested = true;
                Overlay.openLevel(levels[Overlay.levelIndex]);
                // Returns after opening the level unless variant is 2.
                if (variant != 2) {
                    return;
                }
                // Only variant 2 gets here: input is reset a second time, command 3 is sent, and
                // the music track is picked by altMusic alone, with no test of soundEnabled.
                resetInput();
                game.sendCommand((byte) 3);
                if (Overlay.altMusic) {
                    game.playSound("musicJQ2", true, 1);
                } else {
                    game.playSound("musicJQ1", true, 1);
                }
            }
        } else {
            // Either alt key closes the prompt. Both flags are cleared so the same press cannot
            // reach a later handler on the next tick.
            if (showPrompt && (Assets.keyAltRightDown || Assets.keyAltLeftDown)) {
                Assets.keyAltRightDown = false;
                Assets.keyAltLeftDown = false;
                showPrompt = false;
                return;
            }
            // keyPhase 1 works like the left alt key and keyPhase 2 like the right soft key, and
            // it is set back to 0 once used. Neither promptAck branch returns, so the
            // resolvePending checks below still run in the same call.
            if (promptAck && (Assets.keyAltLeftDown || keyPhase == 1)) {
                Assets.keyAltLeftDown = false;
                keyPhase = 0;
                init();
                // level wins over levelAlt. For non-negative values, % 9 gives 0 to 8.
                if (level != -1) {
                    // Reached after init(), so the hint is recorded for the level whose board was
                    // just set up again.
                    Hint.record(level % 9, variant == 1);
                } else if (level == -1 && levelAlt != -1) {
                    Hint.record(levelAlt % 9, variant == 1);
                }
                promptAck = false;
            } else if (promptAck && (game.isPressed(Overlay.SOFT_RIGHT) || keyPhase == 2)) {
                keyPhase = 0;
                selectMode = false;
                promptAck = false;
            }
            // While resolvePending is up and neither confirm input is down, this branch takes the
            // whole tick: the right key or keyPhase 2 cancels, and any other input is ignored.
            // Returning here keeps the board cursor from moving behind the dialog.
            if (resolvePending && !Assets.keyAltLeftDown && keyPhase != 1) {
                if (Assets.keyAltRightDown || keyPhase == 2) {
                    keyPhase = 0;
                    Assets.keyAltRightDown = false;
                    resolvePending = false;
                    selectMode = false;
                }
                return;
            }
            // Confirm path of the undo dialog. Only the left key or keyPhase 1 gets here, because
            // the branch above returned for every other input.
            if (resolvePending && (Assets.keyAltLeftDown || keyPhase == 1)) {
                keyPhase = 0;
                Assets.keyAltLeftDown = false;
                // Lets at most one triple be restored and popped per confirm; after that, every
                // pass calls undoStep.
                boolean first = true;
                int i = 0;
                // Runs exactly two passes, i being 0 and then 1.
                while (true) {
                    if (i >= 2) {
                        break;
                    }
                    if (moveStack.size() > 0) {
                        // Undo for the confirmation path. moveStack holds triples of strings (step
                        // number, cell index, old cell value), with the newest triple on top. The
                        // loop takes two steps back. Only the first step whose top triple has step
                        // number stepIndex - 1 restores that cell, pops the triple and calls
                        // applyStep. Every other pass calls undoStep. For example, with the stack
                        // ending "7", "42", "18" and stepIndex 8, cells[42] becomes 18. A size
                        // above zero is taken to mean at least one whole triple.
                        if (first && Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 3)) == stage.grid.stepIndex - 1) {
                            stage.grid.cells[Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 2))] = (byte) Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 1));
                            // Three pops remove the triple, newest element first, so the next
                            // triple's step number is again at size - 3.
                            for (int k = 0; k < 3; k++) {
                                moveStack.removeElementAt(moveStack.size() - 1);
                            }
                            first = false;
                            // applyStep follows the restored cell, where every other pass of this
                            // loop calls undoStep.
                            stage.grid.applyStep();
                        } else {
                            stage.grid.undoStep();
                        }
                    } else {
                        stage.grid.undoStep();
                    }
                    i++;
                }
                // Both flags are cleared after the two steps, so the board takes input again on
                // the next tick.
                resolvePending = false;
                selectMode = false;
                return;
            }
            // paintBoard sets inGame only once introTimer has counted down to 0, so input during
            // the opening animation does nothing here.
            if (inGame) {
                // A value of 0 or above means the intro choice is showing. The toggle keeps
                // introFrames at 0 or 1. On confirm, 1 reinitialises, and 0 sends command 13 when
                // a level is played, otherwise command 3.
                if (introFrames >= 0) {
                    // Each press flips introFrames between 0 and 1, for example 1 + 1 = 2 and 2 %
                    // 2 = 0.
                    if (game.isPressed(Overlay.UP | Overlay.DOWN | Overlay.KEY0 << 2 | Overlay.KEY0 << 8)) {
                        introFrames++;
                        introFrames %= 2;
                    }
                    if (game.isPressed(Overlay.FIRE | Overlay.KEY0 << 5 | Overlay.SOFT_LEFT)) {
                        if (introFrames == 1) {
                            init();
                        } else if (level != -1 || levelAlt != -1) {
                            game.sendCommand((byte) 13);
                        } else {
                            // Same leave sequence as game menu option 5: save when saveOnLeave is
                            // 1, reset input, then send command 3.
                            if (game.saveOnLeave == 1) {
                                game.saveGame();
                            }
                            resetInput();
                            game.sendCommand((byte) 3);
                        }
                        // Runs after whichever choice was confirmed, including the init() path, so
                        // each confirm records the hint once when a level is known.
                        if (level != -1) {
                            Hint.record(level % 9, variant == 1);
                            return;
                        } else if (level == -1 && levelAlt != -1) {
                            Hint.record(levelAlt % 9, variant == 1);
                            return;
                        } else {
                            return;
                        }
                    }
                    // A tick with no confirm ends here, so nothing below runs while the intro
                    // choice is showing.
                    return;
                }
                if (loadPrompt) {
                    // The load prompt has two entries.
                    if (game.isPressed(Overlay.DOWN | Overlay.KEY0 << 8)) {
                        // Down wraps 1 back to 0.
                        menuCursor++;
                        menuCursor %= 2;
                        return;
                    } else if (game.isPressed(Overlay.UP | Overlay.KEY0 << 2)) {
                        menuCursor--;
                        // Adding 2 before the remainder keeps the result non-negative: 0 - 1 = -1,
                        // then (-1 + 2) % 2 = 1.
                        menuCursor = (menuCursor + 2) % 2;
                        return;
                    } else if (game.isPressed(Overlay.FIRE | Overlay.KEY0 << 5 | Overlay.SOFT_LEFT)) {
                        // The loaded name frames are copied into leftFrame and rightFrame before
                        // setPlayMode runs.
                        Overlay.leftFrame = Overlay.loadedLeftFrame;
                        Overlay.rightFrame = Overlay.loadedRightFrame;
                        // playMode is narrowed to a byte for setPlayMode.
                        Overlay.setPlayMode((byte) Overlay.playMode);
                        // applyLoadedGame runs after the play mode is set, so the loaded game sees
                        // the new frames and mode.
                        applyLoadedGame();
                        return;
                    } else if (game.isPressed(Overlay.SOFT_RIGHT) || Assets.keyAltLeftDown) {
                        Assets.keyAltLeftDown = false;
                        // Going back reopens the game menu with the cursor on entry 1, the load
                        // entry that opened this prompt.
                        gameMenu = true;
                        Overlay.menuIndex = 0;
                        loadPrompt = false;
                        menuCursor = 1;
                        return;
                    } else {
                        return;
                    }
                } else if (gameMenu) {
                    // The game menu has seven entries, 0 to 6, and down wraps 6 to 0.
                    if (game.isPressed(Overlay.DOWN | Overlay.KEY0 << 8)) {
                        menuCursor++;
                        menuCursor %= 7;
                        return;
                    } else if (game.isPressed(Overlay.UP | Overlay.KEY0 << 2)) {
                        // Adding 6 is a step back by one under % 7 without going negative: 0 + 6 =
                        // 6, and 3 + 6 = 9 gives 2.
                        menuCursor += 6;
                        menuCursor %= 7;
                        return;
                    } else if (game.isPressed(Overlay.FIRE | Overlay.KEY0 << 5 | Overlay.SOFT_LEFT)) {
                        switch (menuCursor) {
                            case 0:
                                // Entry 0 only closes the menu and returns to the board.
                                gameMenu = false;
                                return;
                            case 1:
                                // If load throws, the game menu stays open unchanged.
                                try {
                                    // On success the load prompt opens with its cursor on entry 0.
                                    stageLoader.load();
                                    loadPrompt = true;
                                    gameMenu = false;
                                    menuCursor = 0;
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            case 2:
                                // Entry 2 flips game.menu.enabled and then calls applyMusic so the
                                // new setting is applied at once.
                                game.menu.enabled = !game.menu.enabled;
                                game.applyMusic();
                                return;
                            case 3:
                                // Entry 3 flips game.animate, which paintBoard reads to decide
                                // whether the shake offsets change during the check animation.
                                game.animate = !game.animate;
                                return;
                            case 4:
                                // Entry 4 calls init() and then records the hint, the same order
                                // as the promptAck confirm.
                                init();
                                if (level != -1) {
                                    Hint.record(level % 9, variant == 1);
                                    return;
                                } else if (level == -1 && levelAlt != -1) {
                                    Hint.record(levelAlt % 9, variant == 1);
                                    return;
                                } else {
                                    return;
                                }
                            case 5:
                                // Entry 5 records the hint, saves when saveOnLeave is 1, resets
                                // input and sends command 3.
                                if (level != -1) {
                                    Hint.record(level % 9, variant == 1);
                                } else if (level == -1 && levelAlt != -1) {
                                    Hint.record(levelAlt % 9, variant == 1);
                                }
                                if (game.saveOnLeave == 1) {
                                    game.saveGame();
                                }
                                resetInput();
                                game.sendCommand((byte) 3);
                                return;
                            case 6:
                                // Entry 6 records the hint and sends command 100 without saving.
                                if (level != -1) {
                                    Hint.record(level % 9, variant == 1);
                                } else if (level == -1 && levelAlt != -1) {
                                    Hint.record(levelAlt % 9, variant == 1);
                                }
                                resetInput();
                                game.sendCommand((byte) 100);
                                return;
                            default:
                                return;
                        }
                    } else {
                        return;
                    }
                } else {
                    // There are three options, 0 to 2. In a level, option 0 is left out
                    // and the cursor cycles between 1 and 2 only: 2 up gives 1, and 2 down gives
                    // 1.
                    if (selectMode) {
                        if (game.isPressed(Overlay.UP | Overlay.KEY0 << 2)) {
                            if (level != -1) {
                                if (selectCursor > 1) {
                                    selectCursor -= 1;
                                } else {
                                    selectCursor = 2;
                                }
                            } else {
                                // Adding 3 before the remainder keeps it non-negative: from 0, (0
                                // - 1 + 3) % 3 = 2.
                                selectCursor = (byte) (((selectCursor - 1) + 3) % 3);
                            }
                        } else if (game.isPressed(Overlay.DOWN | Overlay.KEY0 << 8)) {
                            if (level != -1) {
                                if (selectCursor < 2) {
                                    selectCursor += 1;
                                } else {
                                    selectCursor = 1;
                                }
                            } else {
                                // Outside a level down wraps 2 to 0, for example (2 + 1) % 3 = 0.
                                selectCursor = (byte) ((selectCursor + 1) % 3);
                            }
                        } else if (game.isPressed(Overlay.FIRE | Overlay.KEY0 << 5)) {
                            switch (selectCursor) {
                                // Clears the 9 by 10 highlight grid and shows the stage's computed
                                // move. hintShown makes paintBoard draw both cells alike.
                                case 0:
                                    selectMode = false;
                                    lastCell = 0;
                                    for (int file = 0; file < 9; file++) {
                                        for (int rank = 0; rank < 10; rank++) {
                                            highlight[file][rank] = 0;
                                        }
                                    }
                                    // computeMove runs before computedMove is read, so the
                                    // highlighted pair is the move just computed.
                                    stage.computeMove();
                                    selectedIdx = stage.computedMove;
                                    hintShown = true;
                                    return;
                                case 1:
                                    // Option 1 clears the highlights, then ends the game at once
                                    // in a trial, opens prop mode when props are left, or shows
                                    // prompt 0 when none are.
                                    lastCell = 0;
                                    for (int file = 0; file < 9; file++) {
                                        for (int rank = 0; rank < 10; rank++) {
                                            highlight[file][rank] = 0;
                                        }
                                    }
                                    if (Overlay.isTrial) {
                                        // stateTimer is reset before state changes to 3, so the
                                        // end state starts counting from zero.
                                        stateTimer = 0;
                                        // Variant 1 when sideToMove is 1, otherwise 2. It selects
                                        // the row of the "over" sheet.
                                        variant = stage.grid.sideToMove != 1 ? 2 : 1;
                                        state = 3;
                                    } else if (propsLeft > 0) {
                                        propMode = true;
                                    } else {
                                        promptType = 0;
                                        showPrompt = true;
                                    }
                                    selectMode = false;
                                    return;
                                case 2:
                                    // Without hasAction, prompt 1 is shown and select mode closes;
                                    // in state 3 select mode closes with no prompt. Either way no
                                    // step is undone.
                                    if (!hasAction || state == 3) {
                                        if (!hasAction) {
                                            promptType = 1;
                                            showPrompt = true;
                                        }
                                        selectMode = false;
                                        return;
                                    }
                                    lastCell = 0;
                                    for (int file = 0; file < 9; file++) {
                                        for (int rank = 0; rank < 10; rank++) {
                                            highlight[file][rank] = 0;
                                        }
                                    }
                                    selectMode = false;
                                    boolean first = true;
                                    if (Overlay.isTrial) {
                                        // In a trial, an undo needs stepIndex above 2; otherwise
                                        // prompt 1 is shown.
                                        if (stage.grid.stepIndex <= 2) {
                                            promptType = 1;
                                            showPrompt = true;
                                            resolvePending = false;
                                            selectMode = false;
                                            return;
                                        }
                                        // break leaves the switch and the method then ends, so the
                                        // confirm dialog shows and the two-step undo runs later in
                                        // the resolvePending confirm path.
                                        resolvePending = true;
                                        break;
                                    } else {
                                        // Outside a trial the two-step undo runs at once.
                                        // Mirrored, the loop matches the resolvePending confirm
                                        // loop, except that while stepIndex is 2 or less it calls
                                        // applyStep. Unmirrored, the triple is restored only on
                                        // the second pass, after the first pass found a step
                                        // number equal to stepIndex - 1 and called undoStep, and
                                        // only if the top step number no longer equals stepIndex -
                                        // 1. Every other pass calls undoStep.
                                        int i = 0;
                                        while (true) {
                                            if (i >= 2) {
                                                break;
                                            }
                                            if (mirrored && stage.grid.stepIndex <= 2) {
                                                stage.grid.applyStep();
                                            } else if (moveStack.size() > 0) {
                                                if (mirrored) {
                                                    if (first && Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 3)) == stage.grid.stepIndex - 1) {
                                                        stage.grid.cells[Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 2))] = (byte) Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 1));
                                                        for (int k = 0; k < 3; k++) {
                                                            moveStack.removeElementAt(moveStack.size() - 1);
                                                        }
                                                        first = false;
                                                        stage.grid.applyStep();
                                                    } else {
                                                        stage.grid.undoStep();
                                                    }
                                                } else if (first && Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 3)) == stage.grid.stepIndex - 1) {
                                                    stage.grid.undoStep();
                                                    first = false;
                                                } else if (first || Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 3)) == stage.grid.stepIndex - 1) {
                                                    stage.grid.undoStep();
                                                } else {
                                                    stage.grid.cells[Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 2))] = (byte) Integer.parseInt((String) moveStack.elementAt(moveStack.size() - 1));
                                                    for (int k = 0; k < 3; k++) {
                                                        moveStack.removeElementAt(moveStack.size() - 1);
                                                    }
                                                    stage.grid.applyStep();
                                                }
                                            } else {
                                                stage.grid.undoStep();
                                            }
                                            i++;
                                        }
                                    }
                                    if (!hasAction) {
                                        promptType = 1;
                                        showPrompt = true;
                                    }
                                    selectMode = false;
                                    return;
                                default:
                                    return;
                            }
                        } else {
                            // The right soft key closes select mode; any other key is ignored
                            // while the menu is open.
                            if (game.isPressed(Overlay.SOFT_RIGHT)) {
                                selectMode = false;
                            }
                            return;
                        }
                    } else {
                        // The right key opens select mode, except in state 3 or during promptAck.
                        // If propMode is set, the press cancels prop mode instead.
                        if (Assets.keyAltRightDown && state != 3 && !promptAck) {
                            // pendingExit is cleared again when the press only leaves prop mode,
                            // so it stays set only when select mode opens. Outside a level,
                            // selectCursor keeps its last value.
                            pendingExit = true;
                            Assets.keyAltRightDown = false;
                            if (propMode) {
                                propMode = false;
                                pendingExit = false;
                            } else {
                                if (level != -1) {
                                    // In a level, option 0 is not offered, so the
                                    // cursor starts at 1.
                                    selectCursor = 1;
                                }
                                selectMode = true;
                            }
                        }
                        // Holds this call until busy is cleared. Each 80 ms repaint runs
                        // paintBoard, which clears busy on every frame while checkAnim is running.
                        while (busy) {
                            try {
                                game.repaint();
                                Thread.sleep(80L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Each holds at most one unit step per tick, since the direction keys are
                        // tested in an else-if chain.
                        int moveFile = 0;
                        int moveRank = 0;
                        // A raised restartFlag acts like a fire press here. In state 2 no
                        // selection or move is made.
                        if ((Assets.digitKeysDown[5] || Assets.keyFireDown || Overlay.restartFlag) && state != 2) {
                            Assets.digitKeysDown[5] = false;
                            Assets.keyFireDown = false;
                            if (propMode) {
                                // In prop mode the press goes to useProp and none of the selection
                                // code below runs.
                                useProp();
                                return;
                            }
                            lastCell = 0;
                            selectedIdx = 0;
                            for (int file = 0; file < 9; file++) {
                                for (int rank = 0; rank < 10; rank++) {
                                    highlight[file][rank] = 0;
                                }
                            }
                            // The +3 on both axes matches the -3 taken from fileOf and rankOf
                            // below, which turns board indices back into view coordinates 0 to 8
                            // and 0 to 9.
                            int cell = Board.cellIndex(cursorFile + 3, cursorRank + 3);
                            if (mirrored) {
                                cell = Board.mirror(cell);
                            }
                            // A cell matching the mask of the side to move is selected, and every
                            // legal destination among the 256 indices is marked.
                            if ((stage.grid.cells[cell] & Board.maskFor(stage.grid.sideToMove)) != 0) {
                                cursorCell = cell;
                                // Every one of the 256 indices is tried as a destination. lastCell
                                // becomes the selected cell only if at least one legal move
                                // exists, otherwise it stays 0.
                                for (int dst = 0; dst < 256; dst++) {
                                    if (stage.grid.isLegal(Board.moveOf(cursorCell, dst))) {
                                        if (!mirrored) {
                                            lastCell = cell;
                                            hintFile = Board.fileOf(dst) - 3;
                                            hintRank = Board.rankOf(dst) - 3;
                                        } else {
                                            lastCell = cell;
                                            // Mirrored hints are flipped back to view coordinates:
                                            // file f becomes 8 - f and rank r becomes 9 - r, so
                                            // 0,0 becomes 8,9.
                                            hintFile = 8 - (Board.fileOf(dst) - 3);
                                            hintRank = 9 - (Board.rankOf(dst) - 3);
                                        }
                                        // Destinations that fall outside the 9 by 10 view are not
                                        // marked.
                                        if (hintFile >= 0 && hintFile <= 8 && hintRank >= 0 && hintRank <= 9) {
                                            highlight[hintFile][hintRank] = 1;
                                        }
                                    }
                                }
                            } else if (cursorCell > 0 && tryMove(Board.moveOf(cursorCell, cell)) && !nextTurn()) {
                                stateTimer = 0;
                                state = 3;
                                retryFlag = true;
                                return;
                            } else {
                                cursorCell = 0;
                                return;
                            }
                        } else {
                            // The cursor does not move while checkAnim is running, or before
                            // inGame is set.
                            if (state != 2 && inGame && !checkAnim) {
                                if (Assets.keyUpDown) {
                                    Assets.keyUpDown = false;
                                    moveRank += -1;
                                } else if (Assets.keyDownDown) {
                                    Assets.keyDownDown = false;
                                    moveRank += 1;
                                } else if (Assets.keyLeftDown) {
                                    Assets.keyLeftDown = false;
                                    moveFile += -1;
                                } else if (Assets.keyRightDown) {
                                    Assets.keyRightDown = false;
                                    moveFile += 1;
                                }
                                // The left alt key opens the game menu, and any cursor step from
                                // the same tick still applies.
                                if (Assets.keyAltLeftDown) {
                                    Assets.keyAltLeftDown = false;
                                    gameMenu = true;
                                    Overlay.menuIndex = 0;
                                }
                                // Wraps files 0 to 8 and ranks 0 to 9. Adding the size first
                                // keeps the result non-negative: 0 - 1 + 9 = 8.
                                cursorFile = ((cursorFile + moveFile) + 9) % 9;
                                cursorRank = ((cursorRank + moveRank) + 10) % 10;
                                // lastFile and lastRank follow the cursor after every tick that
                                // reaches this point.
                                lastFile = cursorFile;
                                lastRank = cursorRank;
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one 92-pixel-high band of the "kaizhanback" sheet, chosen by introTimer. Each band
     * holds for 3 frames and the three bands repeat: introTimer 7 gives 7 / 3 = 2, 2 % 3 = 2, so
     * the source y is 184.
     */
    private void paintBackground(Graphics g) {
        Overlay.drawRegion(g, Assets.loadImage("kaizhanback"), 0, (320 - (Assets.imageHeight / 3)) >> 1, 360, 92, 0, ((introTimer / 3) % 3) * 92);
    }

    /**
     * Also advances the per-frame counters introTimer, animTick, checkFrame and introFrames, so it
     * must run once per frame.
     */
    public final void paintBoard(Graphics g) {
        // While introFrames is 0 or above, the intro choice screen replaces the whole board and
        // nothing else is drawn.
        if (introFrames >= 0) {
            paintIntro(g);
            return;
        }
        paintTop(g);
        drawTurn(g, Overlay.leftFrame, Overlay.rightFrame);
        // Frames 0 to 5 map to the same column of the six-column "name" sheet; any other value
        // falls back to column 0.
        int leftName = 0;
        int rightName = 0;
        switch (Overlay.leftFrame) {
            case 0: leftName = 0; break;
            case 1: leftName = 1; break;
            case 2: leftName = 2; break;
            case 3: leftName = 3; break;
            case 4: leftName = 4; break;
            case 5: leftName = 5; break;
        }
        switch (Overlay.rightFrame) {
            case 0: rightName = 0; break;
            case 1: rightName = 1; break;
            case 2: rightName = 2; break;
            case 3: rightName = 3; break;
            case 4: rightName = 4; break;
            case 5: rightName = 5; break;
        }
        int nameFrameW = Assets.loadImage("name").getWidth() / 6;
        int nameFrameH = Assets.loadImage("name").getHeight();
        Overlay.drawRegion(g, Assets.loadImage("name"), 5, 5, nameFrameW, nameFrameH, nameFrameW * leftName, 0);
        // The right name is placed against the right edge with the same 5-pixel margin as the left
        // name.
        Overlay.drawRegion(g, Assets.loadImage("name"), 240 - nameFrameW - 5, 5, nameFrameW, nameFrameH, nameFrameW * rightName, 0);
        g.setClip(0, 0, 240, 320);
        // Everything from here up to the translate(0, 4) at the end is drawn 4 pixels higher.
        g.translate(0, -4);
        // introTimer counts down by one per frame. While it is above 0, inGame stays false, so
        // updateState ignores the board. The banner shows only once introTimer is below 30 and
        // only while game.offsetX is -240.
        if (introTimer != 0) {
            inGame = false;
            paintTiles(g);
            if (introTimer < 30 && game.offsetX == -240) {
                Overlay.setDelay(20);
                paintBackground(g);
                // Draws the top quarter of the "kaizhan" sheet, from source y 0 with height
                // imageHeight >> 2, centred on the screen.
                Overlay.drawRegion(g, Assets.loadImage("kaizhan"), (240 - Assets.imageWidth) >> 1, (320 - (Assets.imageHeight >> 2)) >> 1, Assets.imageWidth, Assets.imageHeight >> 2, 0, 0);
            }
            introTimer--;
            return;
        }
        inGame = true;
        // In state 0, stateTimer is reset. When mirrored outside a trial, the frame ends after
        // nextTurn().
        if (state == 0 && !game.loading) {
            stateTimer = 0;
            if (mirrored && !Overlay.isTrial) {
                nextTurn();
                return;
            }
        }
        paintTiles(g);
        // Each marked cell gets a "tishi" sprite at its grid point: x is (col + 1) * lineHeight
        // and y steps by lineHeightOffset + 1 per row from boardTop.
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                if (highlight[col][row] == 1) {
                    // The half-size offsets centre the sprite on the grid point.
                    g.drawImage(Assets.loadImage("tishi"), (col + 1) * Assets.lineHeight - (Assets.loadImage("tishi").getWidth() >> 1), boardTop + (row * (Assets.lineHeightOffset + 1)) + (Assets.loadImage("tishi").getHeight() >> 1) - 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        int fromCell = 0;
        int toCell = 0;
        // selectedIdx encodes a from cell and a to cell. Only when no hint is shown is the to
        // cell drawn with the different final argument.
        if (selectedIdx > 0) {
            fromCell = Board.firstCell(selectedIdx);
            toCell = Board.secondCell(selectedIdx);
            // boardIndex takes selectedIdx only on a frame where refreshBoard is set; the flag is
            // then cleared on every frame that has a selection.
            if (Overlay.refreshBoard) {
                Overlay.boardIndex = selectedIdx;
            }
            Overlay.refreshBoard = false;
            if (hintShown) {
                drawCell(g, Assets.loadImage("selected2"), fromCell, Assets.imageWidth / 4, Assets.imageHeight, 0, 0, 0, 0, 0);
                drawCell(g, Assets.loadImage("selected2"), toCell, Assets.imageWidth / 4, Assets.imageHeight, 0, 0, 0, 0, 0);
            } else {
                drawCell(g, Assets.loadImage("selected2"), fromCell, Assets.imageWidth / 4, Assets.imageHeight, 0, 0, 0, 0, 0);
                drawCell(g, Assets.loadImage("selected2"), toCell, Assets.imageWidth / 4, Assets.imageHeight, 0, 0, 0, 2, 0);
            }
        } else if (cursorCell > 0) {
            drawCell(g, Assets.loadImage("selected2"), cursorCell, Assets.imageWidth / 4, Assets.imageHeight, 0, 0, 0, 0, 0);
        }
        // Computed the same way as in updateState, so the cursor is drawn on the cell a fire press
        // would pick.
        int cursor = Board.cellIndex(cursorFile + 3, cursorRank + 3);
        if (mirrored) {
            cursor = Board.mirror(cursor);
        }
        int bubbleLeft;
        int bubbleTop;
        // The cursor is drawn only when it is not on a cell already framed above. In prop mode the
        // "biao" bubble replaces the hand; the two prop-mode branches differ only in their pixel
        // offsets.
        if (cursor != fromCell && cursor != toCell && cursor != cursorCell) {
            if (propMode) {
                // animTick cycles 0 to 9, giving frame 0 for ticks 0 to 4 and frame 1 for ticks 5
                // to 9, so the bubble blinks every 5 frames. A cell value in 10 to 15 when
                // mirrored, or 18 to 23 otherwise, forces frame 2.
                animTick++;
                animTick %= 10;
                if (animTick < 5) {
                    pieceFrame = 0;
                } else if (animTick < 10) {
                    pieceFrame = 1;
                }
                int cell = Board.cellIndex(cursorFile + 3, cursorRank + 3);
                if (mirrored) {
                    cell = Board.mirror(cell);
                }
                byte cellVal = stage.grid.cells[cell];
                if (mirrored) {
                    if (cellVal != 0 && cellVal > 9 && cellVal <= 15) {
                        pieceFrame = 2;
                    }
                } else if (cellVal != 0 && cellVal > 17 && cellVal <= 23) {
                    pieceFrame = 2;
                }
                // When mirrored, the position comes from Board.mirror applied to cursor, which was
                // itself mirrored above.
                int bubbleCell = mirrored ? Board.mirror(cursor) : cursor;
                bubbleLeft = (Board.fileOf(bubbleCell) - 3) * Assets.lineHeight + (Assets.loadImage("biao").getWidth() / 3 >> 1);
                bubbleTop = boardTop + ((Board.rankOf(bubbleCell) - 3) * Assets.lineHeightOffset) + 4;
                bubbleOffset = 0;
                // Rows with bubbleTop at or above 140 lift by half the sprite height minus 7,
                // those from 163 to 185 by half minus 10, and any other row gets no lift. For a
                // sprite 40 pixels high, a top of 120 lifts by 13.
                if (bubbleTop <= 140) {
                    bubbleOffset = (Assets.loadImage("biao").getHeight() >> 1) - 7;
                } else if (bubbleTop >= 163 && bubbleTop < 186) {
                    bubbleOffset = (Assets.loadImage("biao").getHeight() >> 1) - 10;
                } else {
                    bubbleOffset = 0;
                }
                // Saved so drawBubble, called later in the frame, places its bubble near the same
                // cell.
                bubbleX = bubbleLeft;
                bubbleY = bubbleTop;
                // The sheet has three frames side by side; the source x is pieceFrame times one
                // third of its width, so for a 90-pixel sheet frame 2 starts at 60.
                Assets.drawRegion(g, Assets.loadImage("biao"), (pieceFrame * Assets.loadImage("biao").getWidth()) / 3, 0, Assets.loadImage("biao").getWidth() / 3, Assets.loadImage("biao").getHeight(), 0, bubbleLeft - 1, (bubbleTop - bubbleOffset) - 3);
            } else if (!selectMode) {
                drawCell(g, Assets.loadImage("shou"), cursor, 21, 25, 0, 0, 16, 17, 2);
            }
        } else if (propMode) {
            // Same blink and frame 2 rule as above, for a cursor sitting on an already framed
            // cell.
            animTick++;
            animTick %= 10;
            if (animTick < 5) {
                pieceFrame = 0;
            } else if (animTick < 10) {
                pieceFrame = 1;
            }
            int cell = Board.cellIndex(cursorFile + 3, cursorRank + 3);
            if (mirrored) {
                cell = Board.mirror(cell);
            }
            byte cellVal = stage.grid.cells[cell];
            if (mirrored) {
                if (cellVal != 0 && cellVal > 9 && cellVal <= 15) {
                    pieceFrame = 2;
                }
            } else if (cellVal != 0 && cellVal > 17 && cellVal <= 23) {
                pieceFrame = 2;
            }
            int bubbleCell = mirrored ? Board.mirror(cursor) : cursor;
            // On framed cells the bubble is placed 4 pixels right and 2 pixels down from the cell
            // corner instead of the half-frame and 4-pixel offsets used above.
            bubbleLeft = (Board.fileOf(bubbleCell) - 3) * Assets.lineHeight + 4;
            bubbleTop = boardTop + ((Board.rankOf(bubbleCell) - 3) * Assets.lineHeightOffset) + 2;
            bubbleX = bubbleLeft;
            bubbleY = bubbleTop;
            bubbleOffset = 0;
            // Only one band applies here: a top at or above 140 lifts by half the sprite height
            // minus 8.
            if (bubbleTop <= 140) {
                bubbleOffset = (Assets.loadImage("biao").getHeight() >> 1) - 8;
            } else {
                bubbleOffset = 0;
            }
            Assets.drawRegion(g, Assets.loadImage("biao"), (pieceFrame * Assets.loadImage("biao").getWidth()) / 3, 0, Assets.loadImage("biao").getWidth() / 3, Assets.loadImage("biao").getHeight(), 0, bubbleLeft + 7, bubbleTop - bubbleOffset);
        } else if (!selectMode) {
            drawCell(g, Assets.loadImage("shou"), cursor, 21, 25, 0, 0, 16, 17, 2);
        }
        // The "over" sheet row is picked by variant: the source y is 33 * (variant - 1), so
        // variant 1 reads from 0 and variant 2 from 33.
        if (state != 2 && state == 3 && !checkAnim) {
            Assets.drawRegion(g, Assets.loadImage("over"), 0, 33 * (variant - 1), Assets.imageWidth, Assets.imageHeight >> 1, 0, (240 - Assets.imageWidth) >> 1, 160);
            // Runs on the first such frame only, since logPending is cleared after it.
            // finishLevels(false) is called only when the level just played is the last one.
            if (Overlay.logPending && variant == 1) {
                if (Overlay.levelPlayed == Overlay.levelCount - 1) {
                    Overlay.finishLevels(false);
                }
                System.out.println(new StringBuffer().append("kaka ==  [;;;;;;;;;;] = =").append(variant).append(";;").append(Overlay.levelsDone).append(";;").append(Overlay.levelCount).toString());
                Overlay.logPending = false;
            }
            // While this end view shows, values below -28 rise by one per frame and stop at -28;
            // values at -28 or above are left as they are.
            if (introFrames < -28) {
                introFrames++;
            }
        }
        // The game menu and load prompt are drawn over the board, and the check animation,
        // overlays and dialogs below are drawn over them.
        if (gameMenu) {
            drawGameMenu(g);
        }
        if (loadPrompt) {
            paintLoadPrompt(g);
        }
        // checkFrame is raised before the test, so frames 1 to 17 draw and frame 18 resets. Shake
        // offsets from rng.nextInt() % 3 lie in -2 to 2 and are applied from frame 12.
        if (checkAnim) {
            // Cleared on every frame of the animation, which releases the busy wait loop in
            // updateState.
            busy = false;
            checkFrame++;
            if (checkFrame < 6) {
                paintBackground(g);
                Overlay.drawRegion(g, Assets.loadImage("kaizhan"), (240 - Assets.imageWidth) >> 1, (320 - (Assets.imageHeight >> 2)) >> 1, 168, 60, 0, 60);
            } else if (checkFrame < 8) {
                paintBackground(g);
                Overlay.drawRegion(g, Assets.loadImage("kaizhan"), (240 - Assets.imageWidth) >> 1, (320 - (Assets.imageHeight >> 2)) >> 1, 168, 60, 0, 60);
            } else if (checkFrame < 10) {
                paintBackground(g);
                Overlay.drawRegion(g, Assets.loadImage("kaizhan"), (240 - Assets.imageWidth) >> 1, (320 - (Assets.imageHeight >> 2)) >> 1, 168, 60, 0, 60);
            } else if (checkFrame < 12) {
                paintBackground(g);
                Overlay.drawRegion(g, Assets.loadImage("kaizhan"), (240 - Assets.imageWidth) >> 1, (320 - (Assets.imageHeight >> 2)) >> 1, 168, 60, 0, 60);
                if (game.animate) {
                    // New offsets are drawn only while game.animate is set; otherwise shakeX and
                    // shakeY keep their last values.
                    shakeX = rng.nextInt() % 3;
                    shakeY = rng.nextInt() % 3;
                }
            } else if (checkFrame < 14) {
                paintBackground(g);
                Overlay.drawRegion(g, Assets.loadImage("kaizhan"), ((240 - Assets.imageWidth) >> 1) + shakeX, ((320 - (Assets.imageHeight >> 2)) >> 1) + shakeY, 168, 60, 0, 60);
                if (game.animate) {
                    shakeX = rng.nextInt() % 3;
                    shakeY = rng.nextInt() % 3;
                }
            } else if (checkFrame < 16) {
                paintBackground(g);
                Overlay.drawRegion(g, Assets.loadImage("kaizhan"), ((240 - Assets.imageWidth) >> 1) + shakeX, ((320 - (Assets.imageHeight >> 2)) >> 1) + shakeY, 168, 60, 0, 60);
                if (game.animate) {
                    shakeX = rng.nextInt() % 3;
                    shakeY = rng.nextInt() % 3;
                }
            } else if (checkFrame < 18) {
                paintBackground(g);
                Overlay.drawRegion(g, Assets.loadImage("kaizhan"), ((240 - Assets.imageWidth) >> 1) + shakeX, ((320 - (Assets.imageHeight >> 2)) >> 1) + shakeY, 168, 60, 0, 60);
                if (game.animate) {
                    shakeX = rng.nextInt() % 3;
                    shakeY = rng.nextInt() % 3;
                }
            } else {
                // The frame after 17 clears the shake offsets and the counter and stops the
                // animation, so the banner shows for 17 frames.
                shakeX = 0;
                shakeY = 0;
                checkFrame = 0;
                checkAnim = false;
            }
        }
        paintOverlays(g);
        if (showBubble) {
            // The bubble is drawn 20 pixels left of and 15 pixels above the position saved in
            // bubbleX and bubbleY.
            drawBubble(g, bubbleX - 20, bubbleY - 15);
        }
        if (showPrompt) {
            // The dialog covers a 240 by 330 area with black and writes its text in white;
            // setColor(-1) keeps the low 24 bits, which are all ones.
            g.setColor(0);
            g.setClip(0, 0, 240, 330);
            g.fillRect(0, 0, 240, 330);
            g.setColor(-1);
            // promptType 0, 1 and 2 select the message pairs starting at 0, 2 and 4; any other
            // value leaves promptIndex as it was.
            if (promptType == 0) {
                promptIndex = 0;
            }
            if (promptType == 1) {
                promptIndex = 2;
            }
            if (promptType == 2) {
                promptIndex = 4;
            }
            // Centred at x 120 on the 240-pixel screen.
            g.drawString(messages[promptIndex], 120, 147, Graphics.TOP | Graphics.HCENTER);
            g.drawString(messages[promptIndex + 1], 120, 172, Graphics.TOP | Graphics.HCENTER);
            // The same two labels sit in the bottom corners of each of the three dialogs.
            drawText(g, "\u786e\u5b9a", 5, 315, Graphics.BOTTOM | Graphics.LEFT, 0, -1);
            drawText(g, "\u8fd4\u56de", 235, 315, Graphics.BOTTOM | Graphics.RIGHT, 0, -1);
        }
        // The undo dialog uses messages 2 and 3, the same pair as prompt type 1. If more than one
        // dialog flag is set, the later dialog paints over the earlier one.
        if (resolvePending) {
            g.setColor(0);
            g.setClip(0, 0, 240, 330);
            g.fillRect(0, 0, 240, 330);
            g.setColor(-1);
            g.drawString(messages[2], 120, 147, Graphics.TOP | Graphics.HCENTER);
            g.drawString(messages[3], 120, 172, Graphics.TOP | Graphics.HCENTER);
            drawText(g, "\u786e\u5b9a", 5, 315, Graphics.BOTTOM | Graphics.LEFT, 0, -1);
            drawText(g, "\u8fd4\u56de", 235, 315, Graphics.BOTTOM | Graphics.RIGHT, 0, -1);
        }
        // The promptAck dialog uses messages 4 and 5, the same pair as prompt type 2.
        if (promptAck) {
            g.setColor(0);
            g.setClip(0, 0, 240, 330);
            g.fillRect(0, 0, 240, 330);
            g.setColor(-1);
            g.drawString(messages[4], 120, 147, Graphics.TOP | Graphics.HCENTER);
            g.drawString(messages[5], 120, 172, Graphics.TOP | Graphics.HCENTER);
            drawText(g, "\u786e\u5b9a", 5, 315, Graphics.BOTTOM | Graphics.LEFT, 0, -1);
            drawText(g, "\u8fd4\u56de", 235, 315, Graphics.BOTTOM | Graphics.RIGHT, 0, -1);
        }
        // The HUD is drawn last, over any dialog, and then the 4-pixel shift set near the top is
        // undone.
        paintHud(g);
        g.translate(0, 4);
    }
}
