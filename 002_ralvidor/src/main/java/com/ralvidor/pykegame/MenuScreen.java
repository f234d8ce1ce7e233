/*
 * Runs the title menu as a small state machine: state 0 is hidden, 1 slides in, 2 is shown and
 * takes input, and 3 slides out, with update advancing it, paint drawing it and the key and
 * pointer handlers steering it. showMenu builds either the main or the options list and starts a
 * 300-unit slide-in, and hide starts the matching slide-out. Lists go into the reused items array,
 * or for level choice into levelOrder, and layoutMenu then fixes row sizes, the visible window and
 * widths. Questions are TextBubbles spawned through menuManager, and dialogMode records which
 * question is open so that update can act on the answer once the bubble has been dismissed.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Painter;

import javax.microedition.midlet.MIDlet;

public final class MenuScreen {
    // Key sequences entered on the main menu that toggle hidden features
    private static final byte[] sequenceA
            = new byte[]{1, 1, 2, 2, 3, 4, 3, 4};
    private static final byte[] sequenceB
            = new byte[]{3, 3, 4, 4, 1, 2, 1, 2};
    public PykeGame game;
    /**
     * 0 hidden, 1 sliding in, 2 shown, 3 sliding out; paint, update and isActive all branch on it.
     */
    public int state;
    /**
     * Counts down from 300 during either slide, and paint reads it as the fraction of the slide
     * still to run.
     */
    public int timer;
    /**
     * -1 means no automatic hide is pending; any other value counts down in update, which calls
     * hide when it runs out.
     */
    public int delay;
    public boolean finished;
    public boolean hasSave;
    /**
     * 0 main list, 1 level list, 2 options list; decides how rows are drawn, what activation does
     * and what the back key does.
     */
    public int mode;
    public SpriteManager menuManager;
    public TextRenderer font;
    public TextBubble dialog;
    /**
     * Which question is open: 0 none (info bubbles keep 0), 1 leave for the store, 2 exit, 3 new
     * game, 4 load over progress, 5 return to the main menu, 6 demo exit. It must be set before
     * showDialog, and update resets it to 0 after handling the answer.
     */
    public int dialogMode = 0;
    /**
     * Slots are reused: addItem and addTextItem create a MenuItem only when a slot is still null,
     * so rebuilding a list keeps the earlier objects and their buffers. At most 16 rows fit.
     */
    public MenuItem[] items = new MenuItem[16];
    public int itemCount;
    /**
     * Selected row, an index into items or, in the level list, into levelOrder.
     */
    public short cursor;
    /**
     * First row shown in the scroll window; clampScroll keeps the cursor inside it.
     */
    public short scrollTop;
    public short rowHeight;
    public short listHeight;
    /**
     * Rows that fit between title and background, cut to itemCount but never below 1.
     */
    public short visibleRows;
    /**
     * Y of the first row, with the rows centred in the free area.
     */
    public short listTop;
    /**
     * Widest row plus two cursor widths; paint sizes the framed box from it.
     */
    public short maxItemWidth;
    /**
     * Level-list rows: a shortTable index when secretUnlocked, otherwise a 1-based level number
     * counted over the levelCodes entries that are not -1.
     */
    public short[] levelOrder = new short[38];
    public AnimationPlayer titleSprite;
    public AnimationPlayer backgroundSprite;
    public AnimationPlayer scrollUpSprite;
    public AnimationPlayer scrollDownSprite;
    public AnimationPlayer cursorSprite;
    public short titleWidth;
    public short titleHeight;
    public short backgroundWidth;
    public short backgroundHeight;
    /**
     * Set when sequenceA is completed; switches the level list from numbered levels to shortTable
     * entries.
     */
    public boolean secretUnlocked;
    /**
     * Set by onKeyRelease while the exit question is open; update reads it when that bubble is
     * dismissed.
     */
    public boolean helpRequested;
    String versionText;
    /**
     * Text for status slot 0; commandBuffer fills slot 1.
     */
    TextBuffer infoMessage;
    TextBuffer commandBuffer;
    public boolean spritesLoaded;
    /**
     * Copied from the open bubble on each update and read by the answer handling that follows.
     */
    boolean dialogDone;
    boolean dialogClosed;
    /**
     * Positions reached in sequenceA and sequenceB; any mismatching key sends them back to 0.
     */
    private byte sequenceIndexA;
    private byte sequenceIndexB;
    /**
     * True until New Game first starts a game from the main menu, and again after showDemoExit;
     * while true, New Game skips the question and item 14 is left out.
     */
    private boolean firstRun;

    /**
     * Creates all five animation players on state 0; they get real states only in initSprites,
     * which showMenu calls when spritesLoaded is false.
     */
    public MenuScreen(PykeGame owner) {
        helpRequested = false;
        firstRun = true;
        game = owner;
        state = 0;
        delay = -1;
        sequenceIndexA = 0;
        sequenceIndexB = 0;
        menuManager = new SpriteManager(owner);
        font = menuManager.findTextRenderer((short) 0);
        titleSprite = new AnimationPlayer(owner.mainSpriteSheet, 0);
        backgroundSprite = new AnimationPlayer(owner.mainSpriteSheet, 0);
        scrollUpSprite = new AnimationPlayer(owner.mainSpriteSheet, 0);
        scrollDownSprite = new AnimationPlayer(owner.mainSpriteSheet, 0);
        cursorSprite = new AnimationPlayer(owner.mainSpriteSheet, 0);
        versionText = owner.getProperty("MIDlet-Version");
        owner.scratchBuffer.append(versionText);
        owner.setStatusLayout(font, 790846);
        infoMessage = new TextBuffer(64, owner.stringTable);
        commandBuffer = new TextBuffer(64, owner.stringTable);
        spritesLoaded = false;
    }

    /**
     * Picks the animation states and caches the title and background sizes, which layoutMenu and
     * paint depend on, so it has to run before the first layout.
     */
    private void initSprites() {
        titleSprite.setState(36);
        backgroundSprite.setState(35);
        titleWidth = titleSprite.getAnimWidth();
        titleHeight = titleSprite.getAnimHeight();
        backgroundWidth = backgroundSprite.getAnimWidth();
        backgroundHeight = backgroundSprite.getAnimHeight();
        scrollUpSprite.setState(5);
        scrollDownSprite.setState(4);
        scrollUpSprite.getAnimWidth();
        scrollUpSprite.getAnimHeight();
        scrollDownSprite.getAnimWidth();
        scrollDownSprite.getAnimHeight();
        cursorSprite.setState(24);
        cursorSprite.setAnimation(1);
        spritesLoaded = true;
    }

    /**
     * Puts every player back on state 0 and clears spritesLoaded so the next showMenu loads them
     * again; update calls it when the slide-out ends.
     */
    private void releaseSprites() {
        spritesLoaded = false;
        titleSprite.setState(0);
        backgroundSprite.setState(0);
        scrollUpSprite.setState(0);
        scrollDownSprite.setState(0);
        cursorSprite.setState(0);
    }

    /**
     * In state 2 it advances the animations, polls the open bubble and, once the bubble is
     * dismissed and TextBubble reports ready, applies the answer for the current dialogMode and
     * then clears dialogMode and dialog. In the other states it only runs the slide timer.
     */
    public final void update(int elapsed) {
        if (state == 2) {
            menuManager.update(elapsed);
            scrollUpSprite.update(elapsed);
            scrollDownSprite.update(elapsed);
            cursorSprite.update(elapsed);
            if (dialog != null) {
                dialogDone = dialog.isConfirmed();
                dialogClosed = dialog.skipRequested;
                // The demo-exit bubble ignores the skip request, so only a confirmed choice
                // releases it here.
                if (dialogMode == 6) {
                    dialogClosed = false;
                }
                if (dialogDone || dialogClosed) {
                    SpriteManager.releaseSprite(dialog);
                }
                // The answer is handled only after the bubble is gone, and both fields are reset
                // at the end, so each answer is applied a single time.
                if (dialog.dismissed && TextBubble.isReady()) {
                    dialog.close();
                    switch (dialogMode) {
                        case 0: {
                            commandBuffer.clear();
                            if (mode == 2) {
                                commandBuffer.renderTo(20);
                            } else {
                                commandBuffer.renderTo(196);
                            }
                            game.setStatusIcon(commandBuffer, 1);
                            break;
                        }
                        case 1: {
                            if (dialogDone) {
                                // showDialog adds the cancel label first, so choice 0 is Cancel
                                // and choice 1 is OK; for this question OK opens the store URL and
                                // ends the MIDlet.
                                short choice = (short) dialog.selected;
                                switch (choice) {
                                    case 0: {
                                        commandBuffer.clear();
                                        commandBuffer.renderTo(196);
                                        game.setStatusIcon(commandBuffer, 1);
                                        break;
                                    }
                                    case 1: {
                                        game.openStoreUrl();
                                        ((MIDlet) game).notifyDestroyed();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Set by key 12 and cleared by key 5 in onKeyRelease, because the exit
                            // bubble has no choices.
                            if (helpRequested == true) {
                                game.startHelp();
                            }
                            commandBuffer.clear();
                            commandBuffer.renderTo(196);
                            game.setStatusIcon(commandBuffer, 1);
                            break;
                        }
                        case 3: {
                            if (dialogDone) {
                                short choice = (short) dialog.selected;
                                switch (choice) {
                                    case 0: {
                                        commandBuffer.clear();
                                        // Cancel puts back the status command of the list being
                                        // shown: the level list's in mode 1, the main one
                                        // otherwise.
                                        if (mode == 1) {
                                            commandBuffer.renderTo(193);
                                        } else {
                                            commandBuffer.renderTo(196);
                                        }
                                        game.setStatusIcon(commandBuffer, 1);
                                        break;
                                    }
                                    case 1: {
                                        if (mode == 1) {
                                            if (secretUnlocked) {
                                                hide();
                                                // With the secret list the stored value is already a
                                                // table index, so it is passed directly instead of
                                                // being mapped through levelCodes.
                                                game.startLevel(levelOrder[cursor]);
                                            } else {
                                                hide();
                                                // Find the code of the n-th available level
                                                int found = 0;
                                                short levelCode = 0;
                                                int index = 0;
                                                // Walks levelCodes counting only entries above -1
                                                // until the count reaches the chosen level number.
                                                // With codes {5, -1, 7} and a choice of 2, the loop
                                                // stops on 7; a number past the last valid code
                                                // leaves the last code found, or 0 if none.
                                                while (index < AssetTable.levelCodes.length && found != levelOrder[cursor]) {
                                                    if (AssetTable.levelCodes[index] > -1) {
                                                        levelCode = AssetTable.levelCodes[index];
                                                        ++found;
                                                    }
                                                    ++index;
                                                }
                                                game.startLevel(levelCode);
                                            }
                                        } else {
                                            hide();
                                            // Outside the level list a confirmed New Game starts
                                            // with -1, the same value activateItem uses for an
                                            // unconfirmed start.
                                            game.startLevel((short) -1);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 4: {
                            if (dialogDone) {
                                short choice = (short) dialog.selected;
                                switch (choice) {
                                    case 1: {
                                        hide();
                                        game.transition.startLoadGame();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 5: {
                            // The command text is reset whatever the answer; only choice 1 (OK)
                            // resets the game.
                            commandBuffer.clear();
                            commandBuffer.renderTo(20);
                            game.setStatusIcon(commandBuffer, 1);
                            if (dialogDone) {
                                short choice = (short) dialog.selected;
                                switch (choice) {
                                    case 1: {
                                        hide();
                                        game.resetGame();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 6: {
                            if (dialogDone) {
                                short choice = (short) dialog.selected;
                                switch (choice) {
                                    // Buy was passed as the cancel label, so it is choice 0 and
                                    // leads to the store; choice 1 (Exit) starts help.
                                    case 0: {
                                        game.openStoreUrl();
                                        ((MIDlet) game).notifyDestroyed();
                                        break;
                                    }
                                    case 1: {
                                        game.startHelp();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // Runs after every dismissed bubble, so paint goes back to drawing the list.
                    dialogMode = 0;
                    dialog = null;
                }
            }
            // For example, delay 50 with elapsed 30 leaves 20; on the next 30 the delay is clamped
            // to 0 and hide starts the slide-out.
            if (delay != -1) {
                if (delay >= elapsed) {
                    delay -= elapsed;
                } else {
                    delay = 0;
                    hide();
                }
                return;
            }
        } else {
            // A slide ends only when less time is left than has passed: timer 20 and elapsed 33
            // turns state 1 into 2, or state 3 into 0 with the sprites released. A timer equal to
            // elapsed only counts down to 0 and ends the slide on the following call.
            if (timer < elapsed) {
                timer = 0;
                if (state != 1) {
                    if (state == 3) {
                        state = 0;
                        releaseSprites();
                    }
                } else {
                    state = 2;
                }
            } else {
                timer -= elapsed;
                return;
            }
        }
    }

    /**
     * Title and background are fixed while shown and move with timer/300 during the slides. With a
     * question open only the manager's bubble is drawn over them; otherwise, in state 2, the
     * framed list, cursor, scroll arrows, options header and any info bubble are drawn.
     */
    public final void paint(Painter painter) {
        boolean visible = false;
        int titleY = 0;
        int backgroundY = this.backgroundHeight;
        int screenWidth = this.game.scaledWidth;
        int screenHeight = this.game.scaledHeight;
        if (this.state == 2) {
            visible = true;
            titleY = 0;
            backgroundY = screenHeight - this.backgroundHeight;
        } else {
            if (this.state == 1) {
                visible = true;
                // With titleHeight 40 the title sits at -40 (fully above) when timer is 300 and
                // reaches 0 when timer is 0; the background rises from screenHeight to
                // screenHeight - backgroundHeight over the same span.
                titleY = this.titleHeight * (300 - this.timer) / 300 - this.titleHeight;
                backgroundY = screenHeight - this.backgroundHeight * (300 - this.timer) / 300;
            } else {
                if (this.state == 3) {
                    visible = true;
                    // The reverse of the slide-in: timer 300 starts from the shown position and
                    // timer 0 leaves both sprites off screen.
                    titleY = this.titleHeight * this.timer / 300 - this.titleHeight;
                    backgroundY = screenHeight - this.backgroundHeight * this.timer / 300;
                }
            }
        }
        if (visible) {
            // The shift binds more loosely than the subtraction, so this is (screenWidth -
            // titleWidth) / 2, which centres the sprite.
            this.titleSprite.draw(painter, screenWidth - this.titleWidth >> 1, titleY);
            this.backgroundSprite.draw(painter, screenWidth - this.backgroundWidth >> 1, backgroundY);
            if (this.dialogMode != 0) {
                this.menuManager.drawActive(painter);
            } else if (this.state == 2) {
                int selectedWidth = 0;
                int rowY = this.listTop;
                painter.setColor(790846);
                // The box is 6 wider than the widest row, starts 3 above listTop and is 4 taller
                // than the visible rows.
                painter.fillRect(this.game.scaledWidth - this.maxItemWidth - 6 >> 1, rowY - 3, this.maxItemWidth + 6, this.visibleRows * this.rowHeight + 4);
                painter.setColor(299263);
                painter.drawRect(this.game.scaledWidth - this.maxItemWidth - 6 >> 1, rowY - 3, this.maxItemWidth + 6, this.visibleRows * this.rowHeight + 4);
                int row = this.scrollTop;
                // Only rows inside the scroll window are drawn, stopping early when the list ends
                // before the window does.
                while (row < this.scrollTop + this.visibleRows) {
                    if (row >= this.itemCount) {
                        break;
                    }
                    if (this.mode == 1) {
                        int textWidth;
                        if (this.secretUnlocked) {
                            short levelIndex = this.levelOrder[row];
                            short entry = AssetTable.shortTable[levelIndex];
                            textWidth = this.font.measureTableEntry(entry);
                            this.font.drawTableEntry(painter, entry, screenWidth - textWidth >> 1, rowY);
                        } else {
                            // Each numbered row is rebuilt in the shared scratchBuffer as a fixed
                            // text, a space and the level number.
                            this.game.scratchBuffer.clear();
                            this.game.scratchBuffer.renderTo(32);
                            this.game.scratchBuffer.appendChar(' ');
                            this.game.scratchBuffer.appendInt(this.levelOrder[row]);
                            textWidth = this.font.measureWidth(this.game.scratchBuffer);
                            this.font.drawText(painter, this.game.scratchBuffer, screenWidth - textWidth >> 1, rowY);
                        }
                        if (row == this.cursor) {
                            selectedWidth = textWidth;
                        }
                    } else {
                        MenuItem item = this.items[row];
                        this.font.drawText(painter, item.label, (screenWidth - item.width) >> 1, rowY);
                        if (row == this.cursor) {
                            selectedWidth = item.width;
                        }
                    }
                    rowY += this.rowHeight;
                    ++row;
                }
                // Middle of the selected row within the window: listTop 60, rowHeight 16, cursor 5
                // and scrollTop 3 give 60 + 32 + 8 = 100.
                int cursorY = this.listTop + (this.cursor - this.scrollTop) * this.rowHeight + (this.rowHeight >> 1);
                // The cursor sits 4 pixels left of the centred text of the selected row.
                this.cursorSprite.draw(painter, (screenWidth - selectedWidth >> 1) - 4, cursorY);
                // Arrows appear only when the list is longer than the window, each only when rows
                // are hidden on its side.
                if (this.visibleRows < this.itemCount) {
                    if (this.scrollTop > 0) {
                        this.scrollUpSprite.draw(painter, screenWidth >> 1, this.listTop - 4);
                    }
                    if (this.scrollTop < this.itemCount - this.visibleRows) {
                        this.scrollDownSprite.draw(painter, screenWidth >> 1, this.listTop + this.rowHeight * this.visibleRows + 4);
                    }
                }
                if (this.mode == 2) {
                    this.game.scratchBuffer.clear();
                    this.game.scratchBuffer.renderTo(21);
                    int headerWidth = this.font.measureTableEntry(21);
                    // The options header goes one line height plus 3 above the first row.
                    this.font.drawText(painter, this.game.scratchBuffer, screenWidth - headerWidth >> 1, this.listTop - this.font.font.lineHeight - 3);
                }
                this.menuManager.drawActive(painter);
            }
        }
    }

    // Returns 0 on a mismatch, 1 when the sequence is complete, 2 when it advances
    private static int matchSequence(int key, byte[] sequence, byte position) {
        int result;
        if (key == sequence[position]) {
            byte next = ((byte) (position + 1));
            if (next > sequence.length - 1) {
                result = 1;
            } else {
                result = 2;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * While a bubble has focus, keys go to menuManager. Otherwise, in state 2, every key feeds
     * both secret sequences and then keys 2 and 1 move the cursor down and up.
     */
    public final void onKeyPress(int key) {
        if (this.menuManager.hasFocus()) {
            this.menuManager.onKeyPress(key);
        } else if (this.state == 2) {
            int matchA = MenuScreen.matchSequence(key, MenuScreen.sequenceA, this.sequenceIndexA);
            // Completion returns 1, which also falls into the reset, so a sequence can be entered
            // again. A mismatch also resets even if the key could start the sequence anew: 1,1,1
            // leaves index 0, since position 2 expects 2.
            if (matchA == 2) {
                this.sequenceIndexA = ((byte) (this.sequenceIndexA + 1));
            } else {
                this.sequenceIndexA = 0;
            }
            if (matchA == 1) {
                this.secretUnlocked = true;
                // Rebuilt because hasUnlockedLevels and the level list read shortTable once the
                // secret is on.
                this.buildMainMenu();
            }
            int matchB = MenuScreen.matchSequence(key, MenuScreen.sequenceB, this.sequenceIndexB);
            if (matchB == 2) {
                this.sequenceIndexB = ((byte) (this.sequenceIndexB + 1));
            } else {
                this.sequenceIndexB = 0;
            }
            if (matchB == 1) {
                // Toggles the flag, and stops and hides the playfield timer whichever way it goes.
                this.game.timerDisabled = !this.game.timerDisabled;
                this.game.playfield.stopTimer();
                this.game.playfield.hideTimerHud();
            }
            if (key == 2) {
                this.selectNext();
            } else if (key == 1) {
                this.selectPrevious();
            }
        }
    }

    /**
     * While the exit question is open, key 12 or key 5 releases the bubble and helpRequested
     * records which one it was. With a bubble focused, keys go to it and key 5 restores the status
     * command of the current list. In state 2 with no bubble, keys 0 and 12 activate the selected
     * row and key 5 steps back.
     */
    public final void onKeyRelease(int key) {
        if (this.dialogMode == 2) {
            if (key == 12) {
                this.helpRequested = true;
                SpriteManager.releaseSprite(this.dialog);
            } else if (key == 5) {
                this.helpRequested = false;
                SpriteManager.releaseSprite(this.dialog);
            }
        } else if (this.menuManager.hasFocus()) {
            this.menuManager.onKeyRelease(key);
            if (key == 5) {
                if (this.mode == 2) {
                    this.commandBuffer.clear();
                    this.commandBuffer.renderTo(20);
                    this.game.setStatusIcon(this.commandBuffer, 1);
                } else if (this.mode == 1) {
                    this.commandBuffer.clear();
                    this.commandBuffer.renderTo(193);
                    this.game.setStatusIcon(this.commandBuffer, 1);
                } else {
                    this.commandBuffer.clear();
                    this.commandBuffer.renderTo(196);
                    this.game.setStatusIcon(this.commandBuffer, 1);
                }
            }
        } else if (this.state == 2) {
            if (key != 0 && key != 12) {
                if (key == 5) {
                    // Back leaves the level list for the main list, asks before leaving the
                    // options list, and asks about exiting from the main list.
                    if (this.mode == 1) {
                        this.commandBuffer.clear();
                        this.commandBuffer.renderTo(196);
                        this.game.setStatusIcon(this.commandBuffer, 1);
                        this.buildMainMenu();
                    } else if (this.mode == 2) {
                        this.commandBuffer.clear();
                        this.commandBuffer.renderTo(193);
                        this.game.setStatusIcon(this.commandBuffer, 1);
                        this.dialogMode = 5;
                        this.showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
                    } else if (this.mode == 0) {
                        this.dialogMode = 2;
                        this.showDialog("Are you sure you want to exit?", null, null);
                    }
                }
            } else {
                this.activateItem();
            }
        }
    }

    /**
     * A release above the rows acts as key 1, one on the rows selects the touched row, and one
     * below acts as key 2, both keys going through game.pressKey.
     */
    public final void onPointerReleased(int x, int y) {
        if (this.menuManager.hasFocus()) {
            this.menuManager.onPointerReleased(x, y);
        } else {
            short top = this.listTop;
            int span = this.visibleRows * this.rowHeight;
            if (y < top) {
                this.game.pressKey(1);
            } else if (y >= top && y < top + span) {
                // listTop 60, rowHeight 16 and y 95 give row 2, so the cursor moves to scrollTop +
                // 2.
                int row = (y - top) / this.rowHeight;
                this.cursor = ((short) (this.scrollTop + row));
            } else {
                if (y >= top + span) {
                    this.game.pressKey(2);
                }
            }
        }
    }

    /**
     * Only a press on the rows is sent, as key 0, which onKeyRelease treats as activation.
     */
    public final void onPointerPressed(int x, int y) {
        if (this.menuManager.hasFocus()) {
            this.menuManager.onPointerPressed(x, y);
        } else {
            short top = this.listTop;
            int span = this.visibleRows * this.rowHeight;
            if (y >= top && y < top + span) {
                this.game.pressKey(0);
            }
        }
    }

    /**
     * Dragging moves the cursor to the row under the pointer without scrolling the window.
     */
    public final void onPointerDragged(int x, int y) {
        if (this.menuManager.hasFocus()) {
            this.menuManager.onPointerDragged(x, y);
        } else {
            short top = this.listTop;
            int span = this.visibleRows * this.rowHeight;
            if (y >= top && y < top + span) {
                int row = (y - top) / this.rowHeight;
                this.cursor = ((short) (this.scrollTop + row));
            }
        }
    }

    /**
     * Fills the main list in a fixed order: Register when unregistered; unless expired, item 9
     * (which only hides the menu), item 14 (load) and item 8 (new game); the level list when a
     * level is available outside the demo; two fixed entries; a sound toggle; an optional More
     * Games entry; and item 13 (exit). Ids are string-table ids that activateItem switches on.
     */
    private void buildMainMenu() {
        this.mode = 0;
        this.itemCount = 0;
        if (!Maglet.isRegistered()) {
            this.addTextItem("Register");
        }
        if (!Maglet.isExpired()) {
            if (this.hasSave) {
                this.addItem(9);
            }
            // Load needs a save in the game and is held back until the first New Game.
            if (this.game.hasSave() && !this.firstRun) {
                this.addItem(14);
            }
            this.addItem(8);
        }
        if (this.hasUnlockedLevels() && !this.game.isDemo()) {
            this.addItem(26);
        }
        this.addItem(12);
        this.addItem(11);
        // A volume between 0 and 99 on an enabled sound player shows the sound-on item; a negative value
        // adds neither item.
        if (this.game.soundPlayer.isEnabled()) {
            int volume = this.game.soundPlayer.getVolume();
            if (volume >= 100) {
                this.addItem(16);
            } else if (volume >= 0) {
                this.addItem(15);
            }
        } else {
            this.addItem(15);
        }
        if (PykeGame.moreGamesInMenu) {
            this.addTextItem(this.game.getMenuLabel("More Games"));
            // addTextItem stores id -1, so the id is set afterwards to 22 for activateItem to
            // find.
            MenuItem item = this.items[this.itemCount - 1];
            item.id = 22;
        }
        this.addItem(13);
        this.layoutMenu();
    }

    /**
     * Builds levelOrder. With the secret on it lists every shortTable index below 38 whose entry
     * is not -1. Otherwise it numbers the non -1 entries among the first 13 levelCodes from 1 and
     * lists only the unlocked ones. With codes {5, -1, 7} and only index 2 unlocked, levelOrder
     * becomes {2}, which update maps back to code 7.
     */
    private void buildLevelMenu() {
        this.commandBuffer.clear();
        this.commandBuffer.renderTo(193);
        this.game.setStatusIcon(this.commandBuffer, 1);
        this.mode = 1;
        this.itemCount = 0;
        int levelNumber = 1;
        if (this.secretUnlocked) {
            for (short level = 0; level < 38; ++level) {
                if (AssetTable.shortTable[level] != -1) {
                    this.levelOrder[this.itemCount++] = level;
                }
            }
        } else {
            for (byte level = 0; level < 13; ++level) {
                if (AssetTable.levelCodes[level] != -1) {
                    if (this.game.playfield.isLevelUnlocked(level)) {
                        this.levelOrder[this.itemCount++] = ((short) levelNumber);
                    }
                    ++levelNumber;
                }
            }
        }
        this.layoutMenu();
    }

    /**
     * Options list: Register when unregistered, item 9 when a save is held and the period has not
     * expired, the sound toggle, then items 12 and 20.
     */
    private void buildOptionsMenu() {
        this.mode = 2;
        this.itemCount = 0;
        if (!Maglet.isRegistered()) {
            this.addTextItem("Register");
        }
        if (!(Maglet.isExpired()) && (this.hasSave)) {
            this.addItem(9);
        }
        if (this.game.soundPlayer.isEnabled()) {
            int volume = this.game.soundPlayer.getVolume();
            if (volume >= 100) {
                this.addItem(16);
            } else if (volume >= 0) {
                this.addItem(15);
            }
        } else {
            this.addItem(15);
        }
        this.addItem(12);
        this.addItem(20);
        this.layoutMenu();
    }

    /**
     * Makes the same tests as buildLevelMenu but returns on the first hit, so the main list offers
     * the level list only when that list would not be empty.
     */
    private boolean hasUnlockedLevels() {
        if (this.secretUnlocked) {
            for (short level = 0; level < 38; ++level) {
                if (AssetTable.shortTable[level] != -1) {
                    return true;
                }
            }
        } else {
            for (byte level = 0; level < 13; ++level) {
                if (AssetTable.levelCodes[level] != -1 && this.game.playfield.isLevelUnlocked(level)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets cursor and scroll, then derives the geometry. For example, height 320, title 40,
     * background 60 and lineHeight 12 give rowHeight 16, listHeight 320 - 40 - 60 - 6 - 16 = 198
     * and 12 visible rows before the clamps.
     */
    private void layoutMenu() {
        this.cursor = 0;
        this.scrollTop = 0;
        this.rowHeight = ((short) (this.font.font.lineHeight + 4));
        this.listHeight = ((short) (this.game.scaledHeight - this.titleHeight - this.backgroundHeight - 4 - 2 - (this.font.font.lineHeight + 4)));
        this.visibleRows = ((short) (this.listHeight / this.rowHeight));
        if (this.visibleRows > this.itemCount) {
            this.visibleRows = ((short) this.itemCount);
        }
        // Kept at 1 or more so an empty list still gets a window and the scroll sums stay valid.
        if (this.visibleRows == 0) {
            this.visibleRows = 1;
        }
        if (this.visibleRows > 999) {
            this.visibleRows = 999;
        }
        // Centres the rows in the free area: 12 rows of 16 in 198 leave 6, so listTop is 40 + 4 +
        // 3 = 47.
        this.listTop = ((short) (this.titleHeight + 4 + (this.listHeight - this.visibleRows * this.rowHeight >> 1)));
        this.maxItemWidth = 0;
        if (this.mode == 1) {
            if (this.secretUnlocked) {
                for (int row = 0; row < this.itemCount; ++row) {
                    short entry = AssetTable.shortTable[this.levelOrder[row]];
                    int textWidth = this.font.measureTableEntry(entry);
                    if (textWidth > this.maxItemWidth) {
                        this.maxItemWidth = ((short) textWidth);
                    }
                }
            } else {
                // Numbered rows all take the width of a sample with two digits rather than being
                // measured one by one.
                this.game.scratchBuffer.clear();
                this.game.scratchBuffer.renderTo(32);
                this.game.scratchBuffer.append(" 00");
                this.maxItemWidth = ((short) this.font.measureWidth(this.game.scratchBuffer));
            }
        } else {
            int row = 0;
            while (row < this.itemCount) {
                int itemWidth = this.items[row].width;
                if (itemWidth > this.maxItemWidth) {
                    this.maxItemWidth = ((short) itemWidth);
                }
                ++row;
            }
        }
        // Leaves room for the cursor drawn to the left of the selected row.
        this.maxItemWidth += this.cursorSprite.getAnimWidth() * 2;
    }

    /**
     * Fills the slot at itemCount with string-table text and caches its width, which paint uses
     * for centring and layoutMenu for the box.
     */
    private void addItem(int textId) {
        if (this.items[this.itemCount] == null) {
            this.items[this.itemCount] = new MenuItem();
            this.items[this.itemCount].label = new TextBuffer(64, this.game.stringTable);
        }
        MenuItem item = this.items[this.itemCount];
        item.id = textId;
        item.label.clear();
        item.label.renderTo(textId);
        item.width = this.font.measureWidth(item.label);
        this.itemCount += 1;
    }

    /**
     * Same as addItem but with literal text and id -1, which no case in activateItem handles.
     */
    private void addTextItem(String text) {
        if (this.items[this.itemCount] == null) {
            this.items[this.itemCount] = new MenuItem();
            this.items[this.itemCount].label = new TextBuffer(64, this.game.stringTable);
        }
        MenuItem item = this.items[this.itemCount];
        item.id = -1;
        item.label.clear();
        item.label.append(text);
        item.width = this.font.measureWidth(item.label);
        this.itemCount += 1;
    }

    /**
     * Replaces a row's id and text in place without touching itemCount or the layout; the sound
     * toggle swaps its own row this way.
     */
    private void setItem(int index, int textId) {
        MenuItem item = this.items[index];
        item.id = textId;
        item.label.clear();
        item.label.renderTo(textId);
        item.width = this.font.measureWidth(item.label);
    }

    /**
     * Wraps from the last row to the first and then scrolls the window to follow.
     */
    private void selectNext() {
        this.cursor++;
        if (this.cursor >= this.itemCount) {
            this.cursor = 0;
        }
        this.clampScroll();
    }

    /**
     * Wraps from the first row to the last.
     */
    private void selectPrevious() {
        this.cursor--;
        if (this.cursor < 0) {
            this.cursor = ((short) (this.itemCount - 1));
        }
        this.clampScroll();
    }

    /**
     * Keeps the cursor inside the window: a cursor below it becomes the last visible row, and one
     * above becomes the first. With visibleRows 5, cursor 7 and scrollTop 0, scrollTop becomes 3.
     */
    private void clampScroll() {
        if (this.cursor >= this.scrollTop + this.visibleRows) {
            this.scrollTop = ((short) (this.cursor - this.visibleRows + 1));
        } else if (this.cursor < this.scrollTop) {
            this.scrollTop = this.cursor;
        }
        if (this.scrollTop < 0) {
            this.scrollTop = 0;
        } else if (this.visibleRows < this.itemCount) {
            if (this.scrollTop > this.itemCount - this.visibleRows) {
                this.scrollTop = ((short) (this.itemCount - this.visibleRows - 1));
            }
        }
    }

    /**
     * In the level list every row asks to confirm a new game with dialogMode 3, and update then
     * finds the level from levelOrder. Other lists act on the id of the selected item.
     */
    private void activateItem() {
        if (this.mode == 1) {
            this.dialogMode = 3;
            this.commandBuffer.clear();
            this.commandBuffer.renderTo(193);
            this.game.setStatusIcon(this.commandBuffer, 1);
            this.showDialog("Are you sure you want to start a new game?", "Yes", "No");
        } else {
            MenuItem item = this.items[this.cursor];
            int dialogWidth = this.game.scaledWidth - 16;
            switch (item.id) {
                case 8: {
                    // Starts at once when neither the menu nor the game holds a save, or on the
                    // first run; firstRun true with a save still skips the question.
                    if (!this.hasSave && !this.game.hasSave() || this.firstRun) {
                        this.hide();
                        this.game.startLevel((short) -1);
                        this.firstRun = false;
                    } else {
                        this.dialogMode = 3;
                        this.commandBuffer.clear();
                        this.commandBuffer.renderTo(193);
                        this.game.setStatusIcon(this.commandBuffer, 1);
                        this.showDialog("Are you sure you want to start a new game?", "Yes", "No");
                    }
                    break;
                }
                case 9: {
                    this.hide();
                    break;
                }
                case 11: {
                    // This info bubble leaves dialogMode at 0, so on dismissal update takes case 0
                    // and restores the status command.
                    this.dialog = this.menuManager.spawn((short) 8, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, false);
                    TextBuffer text = this.dialog.text;
                    text.clear();
                    text.appendChar('\u00fb');
                    text.markControl();
                    text.append(this.game.getProperty("MIDlet-Name"));
                    text.appendChar('\u00fe');
                    text.markControl();
                    text.append(this.versionText);
                    text.appendChar('\u00fe');
                    text.markControl();
                    text.append(this.game.getProperty("MIDlet-Vendor"));
                    text.appendChar('\u00fd');
                    text.markControl();
                    text.renderTo(5);
                    text.renderTo(6);
                    this.dialog.reset();
                    this.commandBuffer.clear();
                    this.commandBuffer.renderTo(193);
                    this.game.setStatusIcon(this.commandBuffer, 1);
                    break;
                }
                case 12: {
                    this.dialog = this.menuManager.spawn((short) 8, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, false);
                    this.dialog.setTextResource(49);
                    this.commandBuffer.clear();
                    this.commandBuffer.renderTo(193);
                    this.game.setStatusIcon(this.commandBuffer, 1);
                    break;
                }
                case 13: {
                    this.dialogMode = 2;
                    this.showDialog("Are you sure you want to exit?", null, null);
                    break;
                }
                case 14: {
                    // hasSave is the flag passed to showMenu; loading over it asks first with
                    // dialogMode 4.
                    if (this.hasSave) {
                        this.dialogMode = 4;
                        this.showDialog("You will lose your current level progress if you load your saved game.", "OK", "Cancel");
                    } else {
                        this.hide();
                        this.game.transition.startLoadGame();
                    }
                    break;
                }
                case 15: {
                    // Turning sound on sets volume 100 and swaps the row to id 16, matching
                    // buildMainMenu, which shows 16 at 100 or more.
                    this.game.soundPlayer.setVolume(100);
                    this.game.playfield.setSoundEnabled(true);
                    this.setItem(this.cursor, 16);
                    break;
                }
                case 16: {
                    // Turning sound off sets volume 0 and swaps the row back to id 15.
                    this.game.playfield.setSoundEnabled(false);
                    this.game.soundPlayer.setVolume(0);
                    this.setItem(this.cursor, 15);
                    break;
                }
                case 20: {
                    this.dialogMode = 5;
                    this.commandBuffer.clear();
                    this.commandBuffer.renderTo(193);
                    this.game.setStatusIcon(this.commandBuffer, 1);
                    this.showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
                    break;
                }
                case 22: {
                    this.dialogMode = 5;
                    this.commandBuffer.clear();
                    this.commandBuffer.renderTo(193);
                    this.game.setStatusIcon(this.commandBuffer, 1);
                    this.showDialog("Are You Sure? This Will Exit the Application.", "OK", "Cancel");
                    // update handles this bubble as dialogMode 1, where choice 1 (OK) opens the
                    // store URL and ends the MIDlet.
                    this.dialogMode = 1;
                    break;
                }
                case 26: {
                    this.buildLevelMenu();
                    break;
                }
            }
        }
    }

    /**
     * Does nothing while the demo-exit bubble is up. It loads sprites if needed and sets both
     * status slots; only from state 0 does it build the list and start the 300-unit slide-in.
     * Called while already shown, it just refreshes the flags and cancels any pending delay.
     */
    public final void showMenu(boolean finished, boolean hasSave, boolean options) {
        if (this.dialogMode != 6) {
            if (!this.spritesLoaded) {
                this.initSprites();
            }
            this.commandBuffer.clear();
            if (options) {
                this.commandBuffer.renderTo(20);
            } else {
                this.commandBuffer.renderTo(196);
            }
            this.infoMessage.clear();
            this.infoMessage.renderTo(194);
            this.game.setStatusIcon(this.infoMessage, 0);
            this.game.setStatusIcon(this.commandBuffer, 1);
            this.game.setStatusBar(true);
            this.finished = finished;
            this.hasSave = hasSave;
            this.game.releaseAllKeys();
            if (this.state == 0) {
                if (options) {
                    this.buildOptionsMenu();
                } else {
                    this.buildMainMenu();
                }
                this.state = 1;
                this.timer = 300;
            }
            this.delay = -1;
        }
    }

    /**
     * Reopens the main list with the flags stored by the last showMenu or hide.
     */
    public final void show() {
        this.showMenu(this.finished, this.hasSave, false);
    }

    /**
     * Starts the slide-out, and update releases the sprites when it ends. Setting hasSave makes a
     * later show offer item 9.
     */
    public final void hide() {
        this.commandBuffer.clear();
        this.commandBuffer.renderTo(195);
        this.infoMessage.clear();
        // The info text stays only while a bubble in this menu or in the game still has focus.
        if ((this.menuManager.hasFocus()) || (this.game.spriteManager.isFocusActive())) {
            this.infoMessage.renderTo(194);
        }
        this.game.setStatusIcon(this.infoMessage, 0);
        this.game.setStatusIcon(this.commandBuffer, 1);
        this.game.setStatusBar(true);
        this.state = 3;
        this.timer = 300;
        this.finished = false;
        this.hasSave = true;
    }

    /**
     * True while sliding in or shown; the slide-out already counts as inactive.
     */
    public final boolean isActive() {
        boolean active;
        if (((this.state == 1) || (this.state == 2))) {
            active = true;
        } else {
            active = false;
        }
        return active;
    }

    /**
     * A hidden or sliding-out menu always reports finished; otherwise the flag given to showMenu
     * decides.
     */
    public final boolean isFinished() {
        if (!this.isActive()) {
            return true;
        }
        return this.finished;
    }

    /**
     * Adds cancel before confirm, so dialog.selected 0 is the cancel label and 1 the confirm
     * label. With neither label the cursor is hidden and the answer comes from keys, as in the
     * exit question.
     */
    private void showDialog(String message, String confirmLabel, String cancelLabel) {
        int dialogWidth = this.game.scaledWidth - 16;
        boolean hasChoices = (confirmLabel != null) || (cancelLabel != null);
        this.dialog = this.menuManager.spawn((short) 8, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, true);
        this.dialog.setText(message);
        if (cancelLabel != null) {
            this.dialog.addChoice(cancelLabel);
        }
        if (confirmLabel != null) {
            this.dialog.addChoice(confirmLabel);
        }
        this.dialog.layout();
        this.dialog.cursorHidden = !hasChoices;
        // Reads dialogMode, so callers set it before calling.
        if (this.dialogMode == 2) {
            this.commandBuffer.clear();
            this.commandBuffer.renderTo(193);
            this.game.setStatusIcon(this.commandBuffer, 1);
        }
    }

    /**
     * Sets dialogMode 6, which makes showMenu ignore calls and update ignore skip requests until
     * an answer is chosen. Buy is passed as the cancel label, making it choice 0. firstRun is set
     * again, so the next New Game starts without asking.
     */
    public final void showDemoExit() {
        this.dialogMode = 6;
        this.showDialog("Thank you for playing this DEMO.  Click BUY for purchase information, this will exit the DEMO.", "Exit", this.game.getMenuLabel("Buy"));
        this.game.setStatusIcon((TextBuffer) null, 1);
        this.game.setStatusBar(true);
        this.firstRun = true;
    }
}
