/*
 * Runs the game's menu overlay: an opening slide-in, the interactive list, and a closing
 * slide-out, all driven by state and a 300-unit stateTimer that update() counts down and paint()
 * turns into positions. show() builds the items for the main, level or continue list and starts
 * the opening, and close() starts the closing. Key handlers move the selection and call
 * activateSelected(). Confirmation and info boxes are spawned from menuFactory and marked with
 * pendingAction. update() then waits for the box to finish and dispatches on pendingAction. HUD
 * soft-key texts are kept in bannerBuffer and commandBuffer and pushed through setHudIcon.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.Animation;
import com.ralvidor.ui.Graphics2;

public final class GameMenu
{
    public PykeGame game;
    /**
     * 0 hidden, 1 opening, 2 open and interactive, 3 closing; update() moves 1 to 2 and 3 to 0
     * when stateTimer runs out.
     */
    public int state;
    public int stateTimer;
    /**
     * -1 turns the countdown off; any other value counts down in update() and closes the menu once
     * it drops below the elapsed time.
     */
    public int pendingDelay;
    public boolean inputEnabled;
    public boolean hasSavedGame;
    /**
     * Marks which dialog is open: 0 none or an info box, 2 exit, 3 new game, 4 load saved game, 5
     * back to main menu, 6 demo message. Any value other than 0 hides the list in paint().
     */
    public int pendingAction = 0;
    /**
     * 0 main menu, 1 level list, 2 continue menu; it decides how rows are drawn and what the back
     * key does.
     */
    public int menuMode;
    /**
     * Item slots are reused across rebuilds: addItem() allocates a slot and its label only the
     * first time that slot is used.
     */
    public MenuItem[] items = new MenuItem[16];
    public int itemCount;
    public short selectedIndex;
    public short scrollOffset;
    public short rowHeight;
    public short listHeight;
    public short visibleRows;
    public short listTop;
    public short maxItemWidth;
    /**
     * Filled only in the level list: level-name indices when useAltNames is set, otherwise 1-based
     * level numbers.
     */
    public short[] itemCodes = new short[38];
    public SpritePool menuFactory;
    public Animation titleSprite;
    public Animation logoSprite;
    public Animation scrollUpSprite;
    public Animation scrollDownSprite;
    public Animation cursorSprite;
    public short titleWidth;
    public short titleHeight;
    public short logoWidth;
    public short logoHeight;
    public TextMeasurer font;
    public DialogBox activeDialog;
    boolean dialogDone;
    boolean dialogCanceled;
    String versionString;
    TextBuffer bannerBuffer;
    TextBuffer commandBuffer;
    public boolean isInitialized;
    public boolean useAltNames = false;
    public boolean exitConfirmed = false;
    // Hidden key sequences entered on the menu.
    private static final byte[] keySequenceA = { 1, 1, 2, 2, 3, 4, 3, 4 };
    private static final byte[] keySequenceB = { 3, 3, 4, 4, 1, 2, 1, 2 };
    /**
     * Index of the next key expected in keySequenceA; keyProgressB does the same for keySequenceB.
     */
    private byte keyProgressA;
    private byte keyProgressB;
    /**
     * While false and a save exists, choosing new game asks for confirmation; it is cleared once a
     * new game starts and set again by showDemoMessage().
     */
    private boolean newGameAllowed = true;
    /**
     * Makes the next show() keep the current command-key text; show() clears it again on the
     * non-continue path.
     */
    boolean isResuming = false;

    /**
     * The animations are created empty and loaded later by initSprites() on the first show(),
     * while the font layout is taken from the pool at once.
     */
    public GameMenu(PykeGame game)
    {
        this.game = game;
        this.state = 0;
        this.pendingDelay = -1;
        this.keyProgressA = 0;
        this.keyProgressB = 0;
        this.menuFactory = new SpritePool(game);
        this.font = this.menuFactory.acquireLayout((short)0);
        this.titleSprite = new Animation(game.script, 0);
        this.logoSprite = new Animation(game.script, 0);
        this.scrollUpSprite = new Animation(game.script, 0);
        this.scrollDownSprite = new Animation(game.script, 0);
        this.cursorSprite = new Animation(game.script, 0);
        this.versionString = this.game.getDecodedProperty("MIDlet-Version");
        this.game.scratchBuffer.append(this.versionString);
        game.setHud(this.font, 790846);
        this.bannerBuffer = new TextBuffer(64, this.game.stringTable);
        this.commandBuffer = new TextBuffer(64, this.game.stringTable);
        this.isInitialized = false;
    }

    /**
     * Loads all menu sprites and caches the title and logo sizes that paint() and layoutItems()
     * use for positions.
     */
    private void initSprites()
    {
        this.titleSprite.load(33);
        this.logoSprite.load(32);
        this.titleWidth = this.titleSprite.getWidth();
        this.titleHeight = this.titleSprite.getHeight();
        this.logoWidth = this.logoSprite.getWidth();
        this.logoHeight = this.logoSprite.getHeight();
        this.scrollUpSprite.load(3);
        this.scrollDownSprite.load(2);
        this.scrollUpSprite.getWidth();
        this.scrollUpSprite.getHeight();
        this.scrollDownSprite.getWidth();
        this.scrollDownSprite.getHeight();
        this.cursorSprite.load(22);
        this.cursorSprite.setMode(1);
        this.isInitialized = true;
    }

    /**
     * Only in the open state are the sprites and dialogs updated and dialog results dispatched; in
     * the other states only stateTimer counts down.
     */
    public final void update(int elapsed)
    {
        if (this.state == 2)
        {
            this.menuFactory.update(elapsed);
            this.scrollUpSprite.update(elapsed);
            this.scrollDownSprite.update(elapsed);
            this.cursorSprite.update(elapsed);
            if (this.activeDialog != null)
            {
                // A box ends either by a choice or by a skip request. The demo message ignores
                // skips, so the player must choose.
                this.dialogDone = this.activeDialog.isSelected();
                this.dialogCanceled = this.activeDialog.skipRequested;
                if (this.pendingAction == 6)
                    this.dialogCanceled = false;
                // Resetting the sprite starts the box closing; the result is acted on later, once
                // the box reports paused and DialogBox.isBlocking() holds.
                if ((this.dialogDone) || (this.dialogCanceled))
                    SpritePool.resetSprite(this.activeDialog);
                if ((this.activeDialog.paused) && (DialogBox.isBlocking()))
                {
                    this.activeDialog.hide();
                    switch (this.pendingAction)
                    {
                        // An info box (about or help) has closed; the command key goes back to the
                        // text for the current menu mode.
                        case 0:
                            this.commandBuffer.clear();
                            if (this.menuMode == 2)
                                this.commandBuffer.appendString(20);
                            else
                                this.commandBuffer.appendString(152);
                            this.game.setHudIcon(this.commandBuffer, 1);
                            break;
                        case 2:
                            if (this.exitConfirmed)
                                this.game.startHelp();
                            this.commandBuffer.clear();
                            this.commandBuffer.appendString(152);
                            this.game.setHudIcon(this.commandBuffer, 1);
                            break;
                        // New-game confirmation: choice 1 is the confirming choice, because
                        // showConfirm() adds the cancel label first.
                        case 3:
                            if (!this.dialogDone)
                                break;
                            switch ((short)this.activeDialog.selectedIndex)
                            {
                                case 0:
                                    this.commandBuffer.clear();
                                    if (this.menuMode == 1)
                                        this.commandBuffer.appendString(149);
                                    else
                                        this.commandBuffer.appendString(152);
                                    this.game.setHudIcon(this.commandBuffer, 1);
                                    break;
                                case 1:
                                    if (this.menuMode == 1)
                                    {
                                        if (this.useAltNames)
                                        {
                                            close();
                                            this.game.loadLevel(this.itemCodes[this.selectedIndex]);
                                        }
                                        else
                                        {
                                            close();
                                            // itemCodes holds a 1-based level number that counts
                                            // only slots whose id is not negative. For example,
                                            // with levelIds {5, -1, 7} and number 2, slot 0 sets
                                            // found to 1, slot 1 is skipped, slot 2 sets found to
                                            // 2 and levelId to 7, and the loop stops.
                                            int found = 0;
                                            short levelId = 0;
                                            for (int slot = 0; (slot < LevelTable.levelIds.length) && (found != this.itemCodes[this.selectedIndex]); slot++)
                                                if (LevelTable.levelIds[slot] > -1)
                                                {
                                                    levelId = LevelTable.levelIds[slot];
                                                    found++;
                                                }
                                            this.game.loadLevel(levelId);
                                        }
                                    }
                                    else
                                    {
                                        // Outside the level list a confirmed new game starts with
                                        // level id -1, the same call that menu item 8 makes
                                        // directly.
                                        close();
                                        this.game.loadLevel((short)-1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            if (!this.dialogDone)
                                break;
                            switch ((short)this.activeDialog.selectedIndex)
                            {
                                case 1:
                                    close();
                                    this.game.hud.loadSavedGame();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            // The command key is reset before checking the choice, so a canceled
                            // return-to-menu prompt still gets its key text back.
                            this.commandBuffer.clear();
                            this.commandBuffer.appendString(20);
                            this.game.setHudIcon(this.commandBuffer, 1);
                            if (!this.dialogDone)
                                break;
                            switch ((short)this.activeDialog.selectedIndex)
                            {
                                case 1:
                                    close();
                                    this.game.resetGame();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            if (!this.dialogDone)
                                break;
                            switch ((short)this.activeDialog.selectedIndex)
                            {
                                // In the demo box choice 0 is the label from getLabel("Buy"),
                                // which showDemoMessage() adds first, and choice 1 is "Exit".
                                case 0:
                                    this.game.openPlatformUrl();
                                    this.game.notifyQuit();
                                    break;
                                case 1:
                                    this.game.startHelp();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Both are cleared after dispatch so the same result is never handled twice
                    // and the next dialog starts clean.
                    this.pendingAction = 0;
                    this.activeDialog = null;
                }
            }
            if (this.pendingDelay != -1)
                if (this.pendingDelay < elapsed)
                {
                    this.pendingDelay = 0;
                    close();
                }
                else
                    this.pendingDelay -= elapsed;
        }
        else if (this.stateTimer < elapsed)
        {
            this.stateTimer = 0;
            if (this.state == 1)
                this.state = 2;
            else if (this.state == 3)
                this.state = 0;
        }
        else
        {
            this.stateTimer -= elapsed;
        }
    }

    /**
     * The opening and closing draw the same frame as the open state, scaled by how much of the
     * 300-unit timer has passed. For example, while opening with titleHeight 40 and stateTimer
     * 150, titleY = 40*150/300 - 40 = -20, so half the title shows.
     */
    public final void paint(Graphics2 graphics)
    {
        int visible = 0;
        int titleY = 0;
        int logoY = this.logoHeight;
        int width = this.game.scaledWidth;
        int height = this.game.scaledHeight;
        int barHeight = 0;
        if (this.state == 2)
        {
            visible = 1;
            titleY = 0;
            logoY = height - this.logoHeight;
            // One more than half the height, so the two black bars together always cover odd
            // screen heights; at 320 each bar is 161 rows and they overlap by 2.
            barHeight = (this.game.scaledHeight >> 1) + 1;
        }
        else if (this.state == 1)
        {
            visible = 1;
            titleY = this.titleHeight * (300 - this.stateTimer) / 300 - this.titleHeight;
            logoY = height - this.logoHeight * (300 - this.stateTimer) / 300;
            barHeight = (this.game.scaledHeight >> 1) * (300 - this.stateTimer) / 300;
        }
        else if (this.state == 3)
        {
            visible = 1;
            titleY = this.titleHeight * this.stateTimer / 300 - this.titleHeight;
            logoY = height - this.logoHeight * this.stateTimer / 300;
            barHeight = (this.game.scaledHeight >> 1) * this.stateTimer / 300;
        }
        if (visible == 0)
            return;
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, barHeight);
        graphics.fillRect(0, height - barHeight, width, barHeight);
        this.titleSprite.draw(graphics, width - this.titleWidth >> 1, titleY);
        this.logoSprite.draw(graphics, width - this.logoWidth >> 1, logoY);
        // While a dialog is pending, only the pooled sprites are drawn over the background and
        // bars, with no list.
        if (this.pendingAction != 0)
        {
            this.menuFactory.drawSprites(graphics);
            return;
        }
        if (this.state == 2)
        {
            int cursorWidth = 0;
            int y = this.listTop;
            // Only the rows between scrollOffset and scrollOffset + visibleRows are drawn, each
            // centered on the screen width, rowHeight apart.
            for (int row = this.scrollOffset; (row < this.scrollOffset + this.visibleRows) && (row < this.itemCount); row++)
            {
                int textWidth;
                if (this.menuMode == 1)
                {
                    if (this.useAltNames)
                    {
                        int code = this.itemCodes[row];
                        short name = LevelTable.levelNames[code];
                        textWidth = this.font.measureRun(name);
                        this.font.drawRun(graphics, name, width - textWidth >> 1, y);
                    }
                    else
                    {
                        // Without alternate names a level row is text 32, a space and the level
                        // number taken from itemCodes.
                        this.game.scratchBuffer.clear();
                        this.game.scratchBuffer.appendString(32);
                        this.game.scratchBuffer.appendChar(' ');
                        this.game.scratchBuffer.appendNumber(this.itemCodes[row]);
                        textWidth = this.font.measureText(this.game.scratchBuffer);
                        this.font.drawText(graphics, this.game.scratchBuffer, width - textWidth >> 1, y);
                    }
                    if (row == this.selectedIndex)
                        cursorWidth = textWidth;
                }
                else
                {
                    MenuItem item = this.items[row];
                    this.font.drawText(graphics, item.label, width - item.width >> 1, y);
                    if (row == this.selectedIndex)
                        cursorWidth = item.width;
                }
                y += this.rowHeight;
            }
            // The cursor is vertically centered on the selected row and sits 4 pixels left of that
            // row's centered text.
            int cursorY = this.listTop + (this.selectedIndex - this.scrollOffset) * this.rowHeight + (this.rowHeight >> 1);
            this.cursorSprite.draw(graphics, (width - cursorWidth >> 1) - 4, cursorY);
            // Scroll arrows appear only when the list is longer than the window, and only on the
            // side that has hidden rows.
            if (this.visibleRows < this.itemCount)
            {
                if (this.scrollOffset > 0)
                    this.scrollUpSprite.draw(graphics, width >> 1, this.listTop - 4);
                if (this.scrollOffset < this.itemCount - this.visibleRows)
                    this.scrollDownSprite.draw(graphics, width >> 1, this.listTop + this.rowHeight * this.visibleRows + 4);
            }
            if (this.menuMode == 2)
            {
                this.game.scratchBuffer.clear();
                this.game.scratchBuffer.appendString(21);
                int hintWidth = this.font.measureRun(21);
                // In the continue menu text 21 is drawn one line plus 3 pixels above the list, in
                // the spare row that layoutItems() keeps free.
                this.font.drawText(graphics, this.game.scratchBuffer, width - hintWidth >> 1, this.listTop - this.font.sheet.lineHeight - 3);
            }
            this.menuFactory.drawSprites(graphics);
        }
    }

    // Returns 0 on a wrong key, 2 on a correct key, 1 when the sequence is complete.
    private static int matchKeySequence(int key, byte[] sequence, byte progress)
    {
        // For example, at progress 7 in an 8-key sequence a matching key makes (byte)8 greater
        // than 7, so 1 is returned and the caller resets progress to 0.
        int i = 0;
        if (key == sequence[progress])
        {
            i = 2;
            if ((byte)(progress + 1) > sequence.length - 1)
                i = 1;
        }
        return i;
    }

    public final void keyPressed(int key)
    {
        // An open dialog gets every key first, so menu navigation and the key sequences pause
        // while it has focus.
        if (this.menuFactory.hasFocus())
        {
            this.menuFactory.notifyFocused(key);
            return;
        }
        if (this.state == 2)
        {
            // Both sequences are checked on every key and on their own. A wrong key resets
            // progress to 0 without testing it as a new first key, and keys that move the
            // selection count toward the sequences as well.
            int i = matchKeySequence(key, keySequenceA, this.keyProgressA);
            if (i == 2)
                this.keyProgressA = (byte)(this.keyProgressA + 1);
            else
                this.keyProgressA = 0;
            if (i == 1)
            {
                // The main menu is rebuilt so hasUnlockedLevel() and the level list switch to the
                // name table.
                this.useAltNames = true;
                buildMainMenu();
            }
            int j = matchKeySequence(key, keySequenceB, this.keyProgressB);
            if (j == 2)
                this.keyProgressB = (byte)(this.keyProgressB + 1);
            else
                this.keyProgressB = 0;
            if (j == 1)
            {
                this.game.loading = !this.game.loading;
                this.game.gameField.applySettings();
                this.game.gameField.storeSettings();
            }
            if (key == 2)
            {
                selectNext();
                return;
            }
            if (key == 1)
            {
                selectPrevious();
                return;
            }
        }
    }

    public final void keyReleased(int key)
    {
        // The exit prompt is handled before focus routing: key 12 confirms, key 5 declines, both
        // close the box, and update() reads exitConfirmed once the box has finished.
        if (this.pendingAction == 2)
        {
            if (key == 12)
            {
                this.exitConfirmed = true;
                SpritePool.resetSprite(this.activeDialog);
            }
            else if (key == 5)
            {
                this.exitConfirmed = false;
                SpritePool.resetSprite(this.activeDialog);
            }
            return;
        }
        if (this.menuFactory.hasFocus())
        {
            // Key 5 on a focused box restores the command-key text that fits the current menu
            // mode.
            this.menuFactory.notifyFocusedAlt(key);
            if (key == 5)
                if (this.menuMode == 2)
                {
                    this.commandBuffer.clear();
                    this.commandBuffer.appendString(20);
                    this.game.setHudIcon(this.commandBuffer, 1);
                }
                else if (this.menuMode == 1)
                {
                    this.commandBuffer.clear();
                    this.commandBuffer.appendString(149);
                    this.game.setHudIcon(this.commandBuffer, 1);
                }
                else
                {
                    this.commandBuffer.clear();
                    this.commandBuffer.appendString(152);
                    this.game.setHudIcon(this.commandBuffer, 1);
                }
        }
        else if (this.state == 2)
            if ((key == 0) || (key == 12))
                activateSelected();
            else if (key == 5)
                if (this.menuMode == 1)
                {
                    this.commandBuffer.clear();
                    this.commandBuffer.appendString(152);
                    this.game.setHudIcon(this.commandBuffer, 1);
                    buildMainMenu();
                }
                else if (this.menuMode == 2)
                {
                    this.commandBuffer.clear();
                    this.commandBuffer.appendString(149);
                    this.game.setHudIcon(this.commandBuffer, 1);
                    this.pendingAction = 5;
                    showConfirm("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
                }
                else if (this.menuMode == 0)
                {
                    this.pendingAction = 2;
                    showConfirm("Are you sure you want to exit?", null, null);
                }
    }

    /**
     * Rebuilds the main list in a fixed order. The "Register" entry has action -1, which
     * activateSelected() treats as no action. Entries that depend on Maglet, the saved-game flags
     * or unlocked levels are added only when their condition holds.
     */
    private void buildMainMenu()
    {
        this.menuMode = 0;
        this.itemCount = 0;
        if (!Maglet.isRegistered())
            addTextItem("Register");
        if (!Maglet.isLocked())
        {
            if (this.hasSavedGame)
                addItem(9);
            if ((this.game.hasSave()) && (!this.newGameAllowed))
                addItem(14);
            addItem(8);
        }
        if ((hasUnlockedLevel()) && (!this.game.isDemo()))
            addItem(26);
        addItem(12);
        addItem(11);
        // The progress entry shows one of four texts chosen by value thresholds; for example, a
        // value of 50 picks text 17. A set value below 0 adds no entry.
        if (this.game.progress.isSet())
        {
            int value = this.game.progress.getValue();
            if (value >= 100)
                addItem(19);
            else if (value >= 66)
                addItem(18);
            else if (value >= 33)
                addItem(17);
            else if (value >= 0)
                addItem(15);
        }
        else
        {
            addItem(15);
        }
        addItem(13);
        layoutItems();
    }

    /**
     * In the default list levelNumber counts every valid slot, locked or not, so numbers stay in
     * line with the search in update(). For example, with slots {valid, -1, valid but locked,
     * valid} the list shows 1 and 3.
     */
    private void buildLevelMenu()
    {
        this.commandBuffer.clear();
        this.commandBuffer.appendString(149);
        this.game.setHudIcon(this.commandBuffer, 1);
        this.menuMode = 1;
        this.itemCount = 0;
        byte levelNumber = 1;
        if (this.useAltNames)
        {
            for (short index = 0; index < 38; index = (short)(index + 1))
            {
                short name = LevelTable.levelNames[index];
                if (name == -1)
                    continue;
                this.itemCodes[(this.itemCount++)] = index;
            }
        }
        else
        {
            for (byte slot = 0; slot < 13; slot = (byte)(slot + 1))
            {
                short levelId = LevelTable.levelIds[slot];
                if (levelId == -1)
                    continue;
                if (this.game.gameField.isLevelUnlocked(slot))
                    this.itemCodes[(this.itemCount++)] = levelNumber;
                levelNumber = (byte)(levelNumber + 1);
            }
        }
        layoutItems();
    }

    private void buildContinueMenu()
    {
        this.menuMode = 2;
        this.itemCount = 0;
        if (!Maglet.isRegistered())
            addTextItem("Register");
        if (!Maglet.isLocked())
        {
            if (this.hasSavedGame)
                addItem(9);
        }
        if (this.game.progress.isSet())
        {
            int value = this.game.progress.getValue();
            if (value >= 100)
                addItem(19);
            else if (value >= 66)
                addItem(18);
            else if (value >= 33)
                addItem(17);
            else if (value >= 0)
                addItem(15);
        }
        else
        {
            addItem(15);
        }
        addItem(12);
        addItem(20);
        layoutItems();
    }

    /**
     * Uses the same checks as buildLevelMenu(), so the level-list item only appears when that list
     * would have at least one row.
     */
    private boolean hasUnlockedLevel()
    {
        if (this.useAltNames)
        {
            for (short index = 0; index < 38; index++)
            {
                short name = LevelTable.levelNames[index];
                if (name != -1)
                    return true;
            }
        }
        else
            for (byte slot = 0; slot < 13; slot++)
            {
                short levelId = LevelTable.levelIds[slot];
                if ((levelId != -1) && (this.game.gameField.isLevelUnlocked(slot)))
                    return true;
            }
        return false;
    }

    /**
     * Puts the selection back at the top and fits the list into the space between title and logo,
     * less 6 pixels of margin and one spare row. For example, at height 320 with title 40, logo 30
     * and lineHeight 12: rowHeight 16, listHeight 228, 14 rows fit, and with 8 items listTop = 44
     * + (228 - 128)/2 = 94.
     */
    private void layoutItems()
    {
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.rowHeight = (short)(this.font.sheet.lineHeight + 4);
        this.listHeight = (short)(this.game.scaledHeight - this.titleHeight - this.logoHeight - 4 - 2 - (this.font.sheet.lineHeight + 4));
        this.visibleRows = (short)(this.listHeight / this.rowHeight);
        if (this.visibleRows > this.itemCount)
            this.visibleRows = (short)this.itemCount;
        if (this.visibleRows == 0)
            this.visibleRows = 1;
        if (this.visibleRows > 999)
            this.visibleRows = 999;
        this.listTop = (short)(this.titleHeight + 4 + (this.listHeight - this.visibleRows * this.rowHeight >> 1));
        this.maxItemWidth = 0;
        int i;
        int j;
        if (this.menuMode == 1)
        {
            if (this.useAltNames)
            {
                for (i = 0; i < this.itemCount; i++)
                {
                    j = this.itemCodes[i];
                    short name = LevelTable.levelNames[j];
                    int k = this.font.measureRun(name);
                    if (k > this.maxItemWidth)
                        this.maxItemWidth = (short)k;
                }
            }
            else
            {
                // Numbered level rows are measured with " 00" as a two-digit sample instead of
                // each real number.
                this.game.scratchBuffer.clear();
                this.game.scratchBuffer.appendString(32);
                this.game.scratchBuffer.append(" 00");
                this.maxItemWidth = (short)this.font.measureText(this.game.scratchBuffer);
            }
        }
        else
            for (i = 0; i < this.itemCount; i++)
            {
                j = this.items[i].width;
                if (j > this.maxItemWidth)
                    this.maxItemWidth = (short)j;
            }
        this.maxItemWidth = (short)(this.maxItemWidth + this.cursorSprite.getWidth() * 2);
    }

    /**
     * The action code stored in the item is the same text id as its label, which
     * activateSelected() switches on.
     */
    private void addItem(int textId)
    {
        if (this.items[this.itemCount] == null)
        {
            this.items[this.itemCount] = new MenuItem();
            this.items[this.itemCount].label = new TextBuffer(64, this.game.stringTable);
        }
        MenuItem item = this.items[this.itemCount];
        item.action = textId;
        item.label.clear();
        item.label.appendString(textId);
        item.width = this.font.measureText(item.label);
        this.itemCount += 1;
    }

    private void addTextItem(String text)
    {
        if (this.items[this.itemCount] == null)
        {
            this.items[this.itemCount] = new MenuItem();
            this.items[this.itemCount].label = new TextBuffer(64, this.game.stringTable);
        }
        MenuItem item = this.items[this.itemCount];
        item.action = -1;
        item.label.clear();
        item.label.append(text);
        item.width = this.font.measureText(item.label);
        this.itemCount += 1;
    }

    /**
     * Changes a row's text and action in place without touching the count or the selection; used
     * to step through the progress entry.
     */
    private void setItem(int index, int textId)
    {
        MenuItem item = this.items[index];
        item.action = textId;
        item.label.clear();
        item.label.appendString(textId);
        item.width = this.font.measureText(item.label);
    }

    /**
     * selectNext() and selectPrevious() wrap around at the ends of the list before adjusting the
     * scroll.
     */
    private void selectNext()
    {
        this.selectedIndex = (short)(this.selectedIndex + 1);
        if (this.selectedIndex >= this.itemCount)
            this.selectedIndex = 0;
        keepSelectionVisible();
    }

    private void selectPrevious()
    {
        this.selectedIndex = (short)(this.selectedIndex - 1);
        if (this.selectedIndex < 0)
            this.selectedIndex = (short)(this.itemCount - 1);
        keepSelectionVisible();
    }

    /**
     * Scrolls only as far as needed to bring the selected row into the visible window, then clamps
     * the offset.
     */
    private void keepSelectionVisible()
    {
        if (this.selectedIndex >= this.scrollOffset + this.visibleRows)
            this.scrollOffset = (short)(this.selectedIndex - this.visibleRows + 1);
        else if (this.selectedIndex < this.scrollOffset)
            this.scrollOffset = this.selectedIndex;
        if (this.scrollOffset < 0)
            this.scrollOffset = 0;
        else if ((this.visibleRows < this.itemCount) && (this.scrollOffset > this.itemCount - this.visibleRows))
            this.scrollOffset = (short)(this.itemCount - this.visibleRows - 1);
    }

    private void activateSelected()
    {
        // Every level row goes through the new-game prompt; the level is looked up from
        // selectedIndex only after confirmation, in update().
        if (this.menuMode == 1)
        {
            this.pendingAction = 3;
            this.commandBuffer.clear();
            this.commandBuffer.appendString(149);
            this.game.setHudIcon(this.commandBuffer, 1);
            showConfirm("Are you sure you want to start a new game?", "Yes", "No");
            return;
        }
        int action = this.items[this.selectedIndex].action;
        // Width given to spawned boxes: the screen width less 16.
        int i = this.game.scaledWidth - 16;
        switch (action)
        {
            default:
                break;
            case 8:
                // Asks first only when a saved game exists and a new game has already been started
                // since the flag was last set; otherwise it starts at once.
                if (((this.hasSavedGame) || (this.game.hasSave())) && (!this.newGameAllowed))
                {
                    this.pendingAction = 3;
                    this.commandBuffer.clear();
                    this.commandBuffer.appendString(149);
                    this.game.setHudIcon(this.commandBuffer, 1);
                    showConfirm("Are you sure you want to start a new game?", "Yes", "No");
                }
                else
                {
                    close();
                    this.game.loadLevel((short)-1);
                    this.newGameAllowed = false;
                }
                break;
            // Cases 15, 17, 18 and 19 step progress through 33, 66, 100 and back to 0, relabel the
            // row in place, and switch gameField on when leaving 15 and off when leaving 19.
            case 15:
                this.game.gameField.setEnabled(true);
                this.game.progress.setValue(33);
                setItem(this.selectedIndex, 17);
                break;
            case 17:
                this.game.progress.setValue(66);
                setItem(this.selectedIndex, 18);
                break;
            case 18:
                this.game.progress.setValue(100);
                setItem(this.selectedIndex, 19);
                break;
            case 19:
                this.game.gameField.setEnabled(false);
                this.game.progress.setValue(0);
                setItem(this.selectedIndex, 15);
                break;
            case 20:
                this.pendingAction = 5;
                this.commandBuffer.clear();
                this.commandBuffer.appendString(149);
                this.game.setHudIcon(this.commandBuffer, 1);
                showConfirm("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
                break;
            case 26:
                buildLevelMenu();
                break;
            case 14:
                // The load-saved-game prompt is needed only when hasSavedGame is set; otherwise
                // the saved game loads at once.
                if (this.hasSavedGame)
                {
                    this.pendingAction = 4;
                    showConfirm("You will lose your current level progress if you load your saved game.", "OK", "Cancel");
                }
                else
                {
                    close();
                    this.game.hud.loadSavedGame();
                }
                break;
            case 9:
                close();
                break;
            case 12:
                // Info boxes leave pendingAction at 0, so when they close update() only restores
                // the command-key text.
                this.activeDialog = this.menuFactory.spawn((short)8, (short)i, (short)8, 3, (short)8, (short)0, (short)0, (short)-1, (short)-1, false, true, false);
                this.activeDialog.setTextResource(153);
                this.commandBuffer.clear();
                this.commandBuffer.appendString(149);
                this.game.setHudIcon(this.commandBuffer, 1);
                break;
            case 11:
                this.activeDialog = this.menuFactory.spawn((short)8, (short)i, (short)8, 3, (short)8, (short)0, (short)0, (short)-1, (short)-1, false, true, false);
                TextBuffer text = this.activeDialog.text;
                text.clear();
                text.appendChar('û');
                text.newLine();
                text.append(this.game.getDecodedProperty("MIDlet-Name"));
                text.appendChar('þ');
                text.newLine();
                text.append(this.versionString);
                text.appendChar('þ');
                text.newLine();
                text.append(this.game.getDecodedProperty("MIDlet-Vendor"));
                text.appendChar('ý');
                text.newLine();
                text.appendString(5);
                text.appendString(6);
                // reset() is called after the text is rebuilt, so the box starts again on the new
                // contents.
                this.activeDialog.reset();
                this.commandBuffer.clear();
                this.commandBuffer.appendString(149);
                this.game.setHudIcon(this.commandBuffer, 1);
                break;
            case 13:
                this.pendingAction = 2;
                showConfirm("Are you sure you want to exit?", null, null);
        }
    }

    /**
     * Does nothing while the demo message is pending. The list is rebuilt and the opening started
     * only from the hidden state; a call while shown or closing just refreshes the HUD texts and
     * flags.
     */
    public final void show(boolean inputEnabled, boolean hasSavedGame, boolean continueMode)
    {
        if (this.pendingAction == 6)
            return;
        if (!this.isInitialized)
            initSprites();
        if (!this.isResuming)
            this.commandBuffer.clear();
        if (continueMode)
            this.commandBuffer.appendString(20);
        else
        {
            if (!this.isResuming)
                this.commandBuffer.appendString(152);
            this.isResuming = false;
        }
        this.bannerBuffer.clear();
        this.bannerBuffer.appendString(150);
        this.game.setHudIcon(this.bannerBuffer, 0);
        this.game.setHudIcon(this.commandBuffer, 1);
        this.game.setHudVisible(true);
        this.inputEnabled = inputEnabled;
        this.hasSavedGame = hasSavedGame;
        this.game.resetKeys();
        if (this.state == 0)
        {
            if (continueMode)
                buildContinueMenu();
            else
                buildMainMenu();
            this.state = 1;
            this.stateTimer = 300;
        }
        this.pendingDelay = -1;
    }

    public final void resume()
    {
        this.isResuming = true;
        // Passes the stored flags back in. Since close() sets hasSavedGame, a menu reopened this
        // way gets item 9 in the main menu.
        show(this.inputEnabled, this.hasSavedGame, false);
    }

    public final void close()
    {
        // The banner text is shown only while a dialog has focus or the board is showing;
        // otherwise an empty banner is pushed.
        this.commandBuffer.clear();
        this.commandBuffer.appendString(151);
        this.bannerBuffer.clear();
        if ((this.menuFactory.hasFocus()) || (this.game.board.isShowing()))
            this.bannerBuffer.appendString(150);
        this.game.setHudIcon(this.bannerBuffer, 0);
        this.game.setHudIcon(this.commandBuffer, 1);
        this.game.setHudVisible(true);
        this.state = 3;
        this.stateTimer = 300;
        this.inputEnabled = false;
        this.hasSavedGame = true;
    }

    public final boolean isActive()
    {
        return (this.state == 1) || (this.state == 2);
    }

    /**
     * True when the menu is hidden or closing, or when input was enabled by the last show().
     */
    public final boolean isIdle()
    {
        if (!isActive())
            return true;
        return this.inputEnabled;
    }

    /**
     * Callers must set pendingAction before calling, because the exit prompt (2) changes the
     * command-key text here. With neither label given, the box gets no choices and its arrow is
     * hidden.
     */
    private void showConfirm(String message, String okLabel, String cancelLabel)
    {
        int i = this.game.scaledWidth - 16;
        int j = (okLabel != null) || (cancelLabel != null) ? 1 : 0;
        this.activeDialog = this.menuFactory.spawn((short)8, (short)i, (short)8, 3, (short)8, (short)0, (short)0, (short)-1, (short)-1, false, true, true);
        this.activeDialog.setText(message);
        // The cancel choice is added before the OK choice, which matches the dispatch in update().
        // There, index 1 is the confirming choice for actions 3, 4 and 5.
        if (cancelLabel != null)
            this.activeDialog.addChoice(cancelLabel);
        // OK is added after cancel, so OK becomes choice 1.
        if (okLabel != null)
            this.activeDialog.addChoice(okLabel);
        this.activeDialog.layout();
        this.activeDialog.hideArrow = (j == 0);
        if (this.pendingAction == 2)
        {
            this.commandBuffer.clear();
            this.commandBuffer.appendString(149);
            this.game.setHudIcon(this.commandBuffer, 1);
        }
    }

    /**
     * Sets pendingAction 6 before showConfirm(), so show() stays blocked until the box is
     * answered, and the demo prompt removes the command-key text.
     */
    public final void showDemoMessage()
    {
        this.pendingAction = 6;
        showConfirm("Thank you for playing this DEMO.  Click BUY for purchase information, this will exit the DEMO.", "Exit", this.game.getLabel("Buy"));
        this.game.setHudIcon((TextBuffer)null, 1);
        this.game.setHudVisible(true);
        this.newGameAllowed = true;
    }
}
