/*
 * Drives the game's lifecycle from the Maglet event loop: handleEvent dispatches numbered commands
 * to painting, the timer, pause and resume, exit, and key press or release. While initializing is
 * set, each timer event runs one step of advanceInit and painting shows a splash or progress bar.
 * Step 15 loads level 0 and hands control to tick, which feeds elapsed time in fixed steps to the
 * menu, fade, sprites, script runner and world. Key input goes through pressKey and releaseKey,
 * which track held state in keyHeld and route each key to the active menu, then the focused
 * sprite, then the world. Game saves and persistent flags share the backupData buffer; the volume
 * setting goes to a separate store keyed by a string hash.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;
import com.ralvidor.RecordStore;
import com.ralvidor.TransitionScreen;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.ScriptFile;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.ImageSprite;
import com.ralvidor.util.RecordUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class PykeGame extends Maglet
{

    /**
     * Milliseconds per tick step: a budget below minTick is carried over to the next call, the
     * budget is capped at maxTick, and steps of bigTick are taken while at least bigTick remains.
     */
    public static int minTick = 50;
    public static int maxTick = 150;
    public static int bigTick = 100;
    public boolean loading;
    /**
     * Percent of the play area used for rendering; below 100 the game area is centred and the
     * border is filled with magenta.
     */
    public int scalePercent;
    public int scaledWidth;
    public int scaledHeight;
    public int offsetX;
    public int offsetY;
    public ScriptFile script;
    /**
     * Elapsed milliseconds not yet consumed, carried between tick calls.
     */
    public int tickBudget;
    public boolean pendingAction;
    public TextBuffer titleBuf;
    public TileSet tileSets[];
    public ImageSprite images[];
    public Menu mainMenu;
    public Menu secondMenu;
    public Menu thirdMenu;
    public TextResource txtResource;
    private boolean initPhase;
    private boolean drawProgress;
    public SoundPlayer soundPlayer;
    private TransitionScreen splashScreen;
    public FadeTransition moveSelect;
    public SpritePool tickSelect;
    public GameWorld gameWorld;
    public ScriptRunner scriptRunner;
    public GameMenu gameMenu;
    public boolean saveLoaded;
    private long lastTime;
    private static Random random = new Random();
    /**
     * Held state for key kinds 0 to 12; kind 13 serves as a no-key value that releaseKey ignores.
     */
    public boolean keyHeld[] = new boolean[13];
    /**
     * The key that clearPending releases; resetKeys sets it to 13, which makes clearPending do
     * nothing.
     */
    public int pendingKey;
    public int delayTimer;
    private boolean initializing;
    /**
     * Index of the next advanceInit step; drawLoading also uses it to compute the loading bar
     * fill.
     */
    private int initStep;
    public static int savedVolume;
    public DataStream stream;
    public byte levelData[];
    /**
     * One 2048-byte buffer shared by the game save and the persistent record; each read or write
     * reuses it from offset 0.
     */
    public byte backupData[];
    public DataStream saveStream;
    public RecordStore saveStore;
    public DataStream persistStream;
    public RecordStore optionsRecord;
    public TextMeasurer loadingFont;
    private ImageSprite imgSplash;
    private static boolean exitRequested = false;
    public int currentSlot;
    public boolean helpMode;
    /**
     * Help screen countdown in milliseconds: positive while running, 0 makes the next timer event
     * post quit, and -1 once that has happened.
     */
    public int timeoutCounter;
    /**
     * Stage of the hint from showHint: 0 none, 1 appearing, 2 waiting for selection, 3 waiting for
     * effects to finish.
     */
    private int messageState;
    private long recordStoreKey;
    private int recordStoreSize;
    public boolean boardVisible;
    public TextMeasurer topPanel;
    public int barColor;
    public TextBuffer topTextBuffers[];
    public static boolean showMenuLink = false;
    public static boolean showExitLink = false;
    public static String buyUrl;

    public PykeGame()
    {
        loading = false;
        scalePercent = 100;
        tileSets = new TileSet[2];
        images = new ImageSprite[2];
        initPhase = false;
        drawProgress = true;
        stream = new DataStream();
        backupData = new byte[2048];
        saveStream = new DataStream();
        persistStream = new DataStream();
        saveStore = new RecordStore("eagleeyesave");
        optionsRecord = new RecordStore("eepersist");
        // The settings record is keyed by the hash of a fixed string, so the key is the same on
        // every run; 4 bytes hold one int volume.
        recordStoreKey = "Curse_Misc".hashCode();
        recordStoreSize = 4;
        topTextBuffers = new TextBuffer[2];
    }

    /**
     * Returns true for commands it consumes; commands 21 and 22 and unhandled commands return
     * false, and every call returns false once exitRequested is set.
     */
    public final boolean handleEvent(int command, int arg1, int arg2, Object payload)
    {
        if(exitRequested)
            return false;
        switch(command)
        {
        case 1:
            if(exitRequested)
                return false;
            // During startup, painting shows only the splash screen or the progress bar.
            if(initializing)
                drawLoading((Graphics2)payload);
            else
            {
                Graphics2 g = (Graphics2)payload;
                // With scalePercent 80 on a 240-pixel-wide screen, scaledWidth is 192 and offsetX
                // is 24, and the magenta fill shows in that 24-pixel border.
                if(scalePercent < 100)
                {
                    g.setColor(0xff00ff);
                    g.fillRect(0, 0, getScreenWidth(), getPlayHeight());
                }
                // The game renders in scaled-area coordinates; the translation is then undone so
                // drawHud draws in screen coordinates.
                g.translate(offsetX, offsetY);
                g.setClip(0, 0, scaledWidth, scaledHeight);
                render(g);
                g.translate(-offsetX, -offsetY);
            }
            drawHud((Graphics2)payload);
            return true;

        // Timer command: it advances startup by one step, runs the help countdown, or ticks the
        // game and repaints only when a step was taken.
        case 3:
            if(initializing)
            {
                advanceInit();
                requestRepaint();
            } else
            if(helpMode)
            {
                long time = System.currentTimeMillis();
                int dt = (int)(time - lastTime);
                lastTime = time;
                // When the counter reaches 0, quit is posted and the counter is set to -1 so it
                // fires only once; a dt larger than the time left clamps it to 0 first.
                if(timeoutCounter == 0)
                {
                    notifyQuit();
                    timeoutCounter = -1;
                } else
                if(timeoutCounter > 0)
                    if(timeoutCounter < dt)
                        timeoutCounter = 0;
                    else
                        timeoutCounter -= dt;
            } else
            if(tick())
                requestRepaint();
            return true;

        // Starts the staged startup at step 0 with a 17 ms frame delay and passes the event to a
        // new splash screen.
        case 4:
            initializing = true;
            initStep = 0;
            setFrameDelay(17L);
            splashScreen = new TransitionScreen(this);
            splashScreen.handleEvent(command, arg1, payload);
            return true;

        // Pause and resume are ignored during startup because the menu, sound player and world are
        // created by later startup steps.
        case 5:
            if(initializing)
                return true;
            pause();
            return true;

        case 6:
            if(initializing)
                return true;
            resume();
            return true;

        case 7:
            saveAndExit();
            return true;

        // Key release: the raw code is mapped to a key kind before it is released.
        case 8:
            if(initPhase)
                return false;
            int key = ItemKindMapper.kindOf(arg1);
            if(initializing)
                return true;
            releaseKey(key);
            return true;

        // Key press: while the splash owns the screen it receives the raw event. In help mode a
        // kind-5 press ends the countdown, and any pending key is released before the new press.
        case 9:
            if(initPhase)
            {
                splashScreen.handleEvent(command, arg1, payload);
                return true;
            }
            if(initializing)
                return true;
            if(helpMode && timeoutCounter > 0 && (key = ItemKindMapper.kindOf(arg1)) == 5)
                timeoutCounter = 0;
            clearPending();
            pressKey(ItemKindMapper.kindOf(arg1));
            return true;

        // These commands press the kind from ItemKindMapper.zeroValue and release the one from
        // zeroCount, then break out so the call returns false.
        case 21:
            if(initializing)
                return true;
            pressKey(ItemKindMapper.zeroValue());
            break;

        case 22:
            if(initializing)
                return true;
            releaseKey(ItemKindMapper.zeroCount());
            break;
        }
        return false;
    }

    /**
     * Runs one startup step per call and then increments initStep, so each object exists before a
     * later step uses it, such as gameWorld before loadPersist.
     */
    public final void advanceInit()
    {
        switch(initStep)
        {
        case 0:
            loadBuyLinks();
            titleBuf = new TextBuffer(2048);
            try
            {
                // A missing or unreadable script leaves script null, and startup continues.
                script = new ScriptFile("/main.spk");
            }
            catch(IOException ex) { }
            tickBudget = 0;
            // Scaled size and offsets centre the play area; they depend on getPlayHeight, which
            // depends on boardVisible.
            scaledWidth = getScreenWidth() * scalePercent / 100;
            scaledHeight = getPlayHeight() * scalePercent / 100;
            offsetX = (getScreenWidth() - scaledWidth) / 2;
            offsetY = (getPlayHeight() - scaledHeight) / 2;
            RecordUtil.init();
            // loadSettings reads through RecordUtil, so RecordUtil.init must run first.
            loadSettings();
            break;

        case 1:
            InputStream is = openResource("/strtab.bin");
            txtResource = new TextResource(this);
            // titleBuf resolves string ids through this text table, which drawLoading and the
            // menus rely on.
            titleBuf.strings = txtResource;
            txtResource.load(is);
            break;

        case 2:
            SpritePool.initSheets(this);
            break;

        case 3:
            SpritePool.loadImages();
            break;

        case 4:
            tickSelect = new SpritePool(this);
            // Once loadingFont is set, drawLoading adds a label under the bar.
            loadingFont = tickSelect.acquireLayout((short)0);
            break;

        case 5:
            mainMenu = new Menu(this, 42, 2);
            break;

        case 6:
            secondMenu = new Menu(this, 45, 1);
            break;

        case 7:
            thirdMenu = new Menu(this, 5, 3);
            break;

        case 8:
            soundPlayer = new SoundPlayer();
            break;

        case 9:
            moveSelect = new FadeTransition(this);
            break;

        case 11:
            gameWorld = new GameWorld(this);
            // Persistent flags are loaded right after the world exists because they are read into
            // it.
            loadPersist();
            break;

        case 12:
            scriptRunner = new ScriptRunner(this);
            break;

        case 13:
            gameMenu = new GameMenu(this);
            break;

        case 14:
            // The splash screen stays in control until it reports that it is done
            boolean result = splashScreen.handleEvent(3, -1, null);
            initPhase = true;
            if(!result)
            {
                splashScreen = null;
                initPhase = false;
            } else
            {
                // Returning skips the increment, so step 14 runs again on each timer event while
                // the splash stays active; initPhase remains true, so painting and key presses go
                // to the splash.
                return;
            }
            break;

        case 15:
            // Level 0 loads last. Clearing initializing sends timer and key events down the normal
            // game path, and lastTime is reset so tick does not count the startup time.
            gameWorld.loadLevel((short)0, false);
            lastTime = System.currentTimeMillis();
            initializing = false;
            break;
        }

        initStep++;
    }

    /**
     * Once the splash has drawn, drawProgress stays false, so the progress bar never reappears
     * after the splash finishes.
     */
    public final void drawLoading(Graphics2 g)
    {
        int dw = getScreenWidth();
        int dh = getPlayHeight();
        if(initPhase)
        {
            splashScreen.handleEvent(1, -1, g);
            drawProgress = false;
            return;
        }
        if(!drawProgress)
            return;
        g.setColor(0);
        g.fillRect(0, 0, dw, dh);
        g.setColor(0xa0dcf8);
        // A step count of 14 fills the bar; at initStep 7, for example, the fill is 50 percent of
        // the bar width, and higher steps are clamped to 100.
        int percent = (initStep * 100) / 14;
        if(percent > 100)
            percent = 100;
        if(percent < 0)
            percent = 0;
        // The bar starts 10 percent from the left edge, is 80 percent wide and 5 percent high, and
        // starts at mid height.
        int left = (dw * 10) / 100;
        int width = (dw * 80) / 100;
        int height = (dh * 5) / 100;
        int top = (dh * 50) / 100;
        g.drawRect(left - 1, top - 1, width + 1, height + 1);
        g.fillRect(left, top, width * percent / 100, height);
        if(loadingFont != null)
        {
            titleBuf.clear();
            titleBuf.appendString(46);
            int labelWidth = loadingFont.measureText(titleBuf);
            // Shift binds more loosely than minus, so x is (dw - labelWidth) / 2, which centres
            // the label below the bar.
            loadingFont.drawText(g, titleBuf, dw - labelWidth >> 1, top + loadingFont.sheet.height + height);
        }
    }

    /**
     * After this call, every handleEvent call returns false at once.
     */
    public final void saveAndExit()
    {
        saveSettings();
        exitRequested = true;
    }

    /**
     * Routes a newly pressed key kind: kind 5 opens the game menu when it is closed, and any other
     * key goes to the active menu, then the focused sprite, then the world. The active menu
     * receives key 12 first as itself and then as 0, while the focused sprite receives it as 0.
     */
    public final void onKey(int key)
    {
        // While the menu's pendingAction is 2, kind-5 presses are dropped, and onKeyReleased sends
        // the matching release to menuFactory.
        if(key == 5 && gameMenu.pendingAction == 2)
            return;
        if(key == 12 && gameMenu.isActive())
            gameMenu.keyPressed(key);
        if(key == 5)
        {
            if(!gameMenu.isActive())
            {
                // Inputs held for the selected world object are cleared before the menu covers the
                // game.
                if(gameWorld != null && gameWorld.selected != null)
                    gameWorld.clearSlots(gameWorld.selected.inputMask);
                gameMenu.show(false, true, true);
            }
            return;
        }
        if(gameMenu.isActive())
        {
            if(key == 12)
                key = 0;
            gameMenu.keyPressed(key);
            return;
        }
        if(tickSelect.hasFocus())
        {
            if(key == 12)
                key = 0;
            tickSelect.notifyFocused(key);
            return;
        } else
        {
            gameWorld.onKeyPress(key);
            return;
        }
    }

    /**
     * Routes releases the same way onKey routes presses. In help mode the menu receives no
     * releases, and releasing kind 5 zeroes the countdown so the next timer event posts quit.
     */
    public final void onKeyReleased(int key)
    {
        if(key == 5 && gameMenu.pendingAction == 2)
        {
            gameMenu.menuFactory.keyReleased(key);
            return;
        }
        if(gameMenu.isActive())
        {
            if(!helpMode)
            {
                gameMenu.keyReleased(key);
                return;
            }
            if(key == 5)
                timeoutCounter = 0;
        } else
        if(tickSelect.hasFocus())
        {
            if(key == 12)
                key = 0;
            tickSelect.notifyFocusedAlt(key);
        } else
        {
            gameWorld.onKeyRelease(key);
        }
    }

    /**
     * Returns true when at least one step ran, and handleEvent repaints only then.
     */
    public final boolean tick()
    {
        long now = System.currentTimeMillis();
        tickBudget = (int)(tickBudget + (now - lastTime));
        lastTime = now;
        // The cap limits catch-up after a long stall to 150 ms of game time.
        if(tickBudget > maxTick)
            tickBudget = maxTick;
        boolean processed = tickBudget >= minTick;
        // Consume the elapsed time in fixed-size steps
        while(tickBudget >= minTick)
        {
            // Example: a budget of 150 gives a step of 100 and then one of 50, while a budget of
            // 120 gives one step of 100 and carries 20 to the next call.
            int delta = tickBudget >= bigTick ? bigTick : minTick;
            // delayTimer counts down once per step; when a step would take it to zero or below,
            // the pending key is released instead.
            if(delayTimer > delta)
                delayTimer -= delta;
            else
                clearPending();
            tickBudget -= delta;
            gameMenu.update(delta);
            // While the fade runs, only the menu and the fade advance, so sprites, scripts and the
            // world stay frozen.
            if(moveSelect.isActive())
            {
                moveSelect.tick(delta);
                continue;
            }
            tickSelect.update(delta);
            scriptRunner.tick(delta);
            // The world advances only when no focused sprite is busy and the menu is idle.
            if(!tickSelect.isFocusBusy() && gameMenu.isIdle())
                gameWorld.tick(delta);
        }

        // The hint moves at most one stage per call because the stages are chained with else-if.
        if(messageState > 0)
            if(messageState == 1 && tickSelect.focusedSprite.isFullyShown())
                messageState = 2;
            else
            if(messageState == 2 && tickSelect.focusedSprite.isSelected())
            {
                SpritePool.resetSprite(tickSelect.focusedSprite);
                messageState = 3;
            } else
            if(messageState == 3 && Effects.isFinished())
            {
                tickSelect.focusedSprite.hide();
                messageState = 0;
                gameMenu.show(true, false, false);
            }
        return processed;
    }

    /**
     * In help mode only the centred image on black is drawn. Otherwise the world, scripts and
     * sprites draw only while the fade is stable, sprites are hidden under an active menu, and the
     * fade and menu draw on top.
     */
    public final void render(Graphics2 g)
    {
        if(helpMode)
        {
            g.setColor(0);
            g.fillRect(0, 0, scaledWidth, scaledHeight);
            imgSplash.draw(g, (scaledWidth / 2) - (imgSplash.getWidth() / 2), (scaledHeight / 2) - (imgSplash.getHeight() / 2));
            return;
        }
        if(moveSelect.isStable())
        {
            gameWorld.paint(g);
            scriptRunner.render(g);
            if(!gameMenu.isActive())
                tickSelect.drawSprites(g);
        }
        moveSelect.render(g);
        gameMenu.paint(g);
    }

    /**
     * Releases every held key, then opens the menu or calls resume on an already open one, then
     * pauses sound; handleEvent skips this during startup, so soundPlayer exists by then.
     */
    public final void pause()
    {
        resetKeys();
        if(gameMenu != null)
            if(!gameMenu.isActive())
            {
                if(gameWorld != null && gameWorld.selected != null)
                    gameWorld.clearSlots(gameWorld.selected.inputMask);
                gameMenu.show(false, true, true);
            } else
            {
                gameMenu.resume();
            }
        // Sound is paused and the menu left open; resume restarts sound and resets lastTime, so
        // the paused time is not replayed.
        soundPlayer.pause();
    }

    public final void resume()
    {
        soundPlayer.resume();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Builds a path such as /3.map for level 3 with suffix map; the shared stream is reused, so a
     * previous caller's input is replaced.
     */
    public final DataStream loadResource(short level, String suffix)
    {
        String path = (new StringBuffer()).append("/").append(level).append(".").append(suffix).toString();
        stream.setInput(openResource(path));
        return stream;
    }

    /**
     * Tile sets and images in both slots are dropped only when the two levels use different tile
     * set ids, so levels that share an id keep their loaded data.
     */
    public final void releaseTileSetsIfChanged(int fromLevel, int toLevel)
    {
        boolean changed = LevelTable.tileSetIds[fromLevel] != LevelTable.tileSetIds[toLevel];
        if(changed)
        {
            levelData = null;
            for(int i = 0; i < 2; i++)
            {
                if(tileSets[i] != null)
                {
                    tileSets[i].release();
                    tileSets[i] = null;
                }
                images[i] = null;
            }

        }
    }

    /**
     * An id of -1 means no tile set, and an already loaded slot is kept; currentSlot is set before
     * the TileSet is constructed.
     */
    public final void loadTileSet(short tileSetId, int slot)
    {
        if(tileSetId != -1 && tileSets[slot] == null)
        {
            currentSlot = slot;
            tileSets[slot] = new TileSet(this, tileSetId);
        }
    }

    public final void loadLevelTileSet(int level)
    {
        loadTileSet((short)LevelTable.tileSetIds[level], 0);
        if(tileSets[0] != null)
            levelData = tileSets[0].pixels;
    }

    public final ImageSprite getImage(int slot)
    {
        return images[slot];
    }

    public final TileSet getTileSet(int slot)
    {
        return tileSets[slot];
    }

    /**
     * Releases every held key to all three receivers directly, without onKeyReleased routing.
     * clearPending runs before pendingKey becomes 13, so the old pending key is released first,
     * and pendingAction is true only during this loop.
     */
    public final void resetKeys()
    {
        pendingAction = true;
        clearPending();
        pendingKey = 13;
        for(int i = 0; i < 13; i++)
            if(keyHeld[i])
            {
                gameMenu.keyReleased(i);
                tickSelect.notifyFocusedAlt(i);
                gameWorld.onKeyRelease(i);
                keyHeld[i] = false;
            }

        pendingAction = false;
    }

    /**
     * Stops sounds, resets scripts and sprites and resumes the world before the transition; a
     * positive id schedules that level through the fade, and 0 or below sends the fade's command
     * instead.
     */
    public final void loadLevel(short lid)
    {
        soundPlayer.stopAll();
        scriptRunner.reset();
        tickSelect.clear();
        gameWorld.resume();
        if(lid > 0)
            moveSelect.scheduleSprite(lid, true);
        else
            moveSelect.sendCommand();
    }

    public final void resetGame()
    {
        soundPlayer.stopAll();
        scriptRunner.reset();
        tickSelect.clear();
        gameWorld.resume();
        moveSelect.scheduleSprite((short)0, false);
    }

    public final void deleteSave()
    {
        saveStore.delete(0);
    }

    /**
     * Writes script state and then world state into backupData and stores the used length;
     * loadGame reads them back in the same order, so the two must stay matched. Write failures are
     * ignored, and the persistent flags are saved afterwards.
     */
    public final void saveGame()
    {
        DataStream buf = saveStream;
        buf.setBuffer(backupData, 0, backupData.length);
        scriptRunner.save(buf);
        gameWorld.save(buf);
        try
        {
            saveStore.write(0, backupData, 0, buf.position);
        }
        catch(Exception ex) { }
        savePersist();
    }

    /**
     * If the read fails, saveLoaded becomes false and no state changes; otherwise the sprite pool
     * is reset between loading script state and world state.
     */
    public final void loadGame()
    {
        soundPlayer.stopAll();
        DataStream buf = saveStream;
        try
        {
            saveStore.read(0, backupData, 0);
        }
        catch(Exception ex)
        {
            saveLoaded = false;
            return;
        }
        buf.setBuffer(backupData, 0, backupData.length);
        scriptRunner.load(buf);
        tickSelect.reset();
        gameWorld.loadState(buf);
        saveLoaded = true;
    }

    public final boolean hasSave()
    {
        if(saveStore.get(0) != null)
            return true;
        else
            return false;
    }

    public final boolean isLoadFailed()
    {
        if(!saveLoaded)
            return true;
        else
            return false;
    }

    /**
     * Overwrites backupData, which saveGame has already written out before it calls this.
     */
    public final void savePersist()
    {
        DataStream buf = persistStream;
        buf.setBuffer(backupData, 0, backupData.length);
        gameWorld.saveFlags(buf);
        try
        {
            optionsRecord.write(0, backupData, 0, buf.position);
        }
        catch(Exception ex) { }
    }

    /**
     * A missing or unreadable record leaves the world's flags as constructed.
     */
    public final void loadPersist()
    {
        DataStream buf = persistStream;
        try
        {
            optionsRecord.read(0, backupData, 0);
        }
        catch(Exception ex)
        {
            return;
        }
        buf.setBuffer(backupData, 0, backupData.length);
        gameWorld.loadFlags(buf);
    }

    public final boolean isScriptRunning()
    {
        return scriptRunner.hasScript();
    }

    public final boolean startScript(short scriptId)
    {
        return scriptRunner.startScript(scriptId);
    }

    /**
     * The bit index maps to byte index >> 3 and bit index & 7; for index 10 that is byte 1, mask
     * 4.
     */
    public static boolean getBit(byte bitmap[], int index)
    {
        if((bitmap[index >> 3] & 1 << (index & 7)) != 0)
            return true;
        else
            return false;
    }

    /**
     * Clears the bit and then ORs in the new value, leaving the other seven bits of the byte
     * unchanged.
     */
    public static void setBit(byte bitmap[], int index, boolean value)
    {
        int byteIdx = index >> 3;
        byte idx = (byte)(index & 7);
        bitmap[byteIdx] = (byte)(bitmap[byteIdx] & ~(1 << idx) | (byte)(value ? 1 : 0) << idx);
    }

    /**
     * Returns a value in min..max inclusive; for min 3 and max 7 the range is 5, and a raw value
     * of 12 gives 12 % 5 + 3 = 5. A result outside the range returns min.
     */
    public static int randomRange(int min, int max)
    {
        int range = (max - min) + 1;
        if(range == 1)
            return min;
        int k = (nextRandom() % range) + min;
        if(k < min || k > max)
            return min;
        else
            return k;
    }

    /**
     * Integer.MIN_VALUE stays negative after negation, and randomRange falls back to min when that
     * happens.
     */
    public static int nextRandom()
    {
        int k = random.nextInt();
        if(k < 0)
            k = -k;
        return k;
    }

    public final void resetTimer()
    {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Posts command 7, the same number that handleEvent answers with saveAndExit.
     */
    public final void notifyQuit()
    {
        postEvent(7, 0, 0, null, 15);
    }

    private void clearPending()
    {
        releaseKey(pendingKey);
    }

    /**
     * A press of a key that is already held is ignored until it is released; key must be 0 to 12
     * here, unlike releaseKey, which ignores 13 and above.
     */
    public final void pressKey(int key)
    {
        if(!keyHeld[key])
        {
            keyHeld[key] = true;
            onKey(key);
        }
    }

    public final void releaseKey(int key)
    {
        if(key >= 13)
            return;
        if(keyHeld[key])
        {
            keyHeld[key] = false;
            onKeyReleased(key);
        }
    }

    /**
     * Spawns the hint sprite 16 pixels from the right edge and 8 from the top, and starts the
     * messageState sequence that tick advances.
     */
    public final void showHint(int textId)
    {
        messageState = 1;
        int x = scaledWidth - 16;
        tickSelect.focusedSprite = tickSelect.spawn((short)8, (short)x, (short)8, 3, (short)8, (short)0, (short)0, (short)-1, (short)-1, false, true, false);
        tickSelect.focusedSprite.setTextResource(textId);
    }

    /**
     * With no stored settings, savedVolume is 0.
     */
    private void loadSettings()
    {
        if(RecordUtil.exists(recordStoreKey))
        {
            byte data[] = RecordUtil.read(recordStoreKey, false);
            stream.setBuffer(data, 0, data.length);
            savedVolume = stream.readInt();
        } else
        {
            savedVolume = 0;
        }
    }

    private void saveSettings()
    {
        // Before init step 8 there is no sound player, and so no volume to store.
        if(soundPlayer == null)
            return;
        // The buffer is exactly recordStoreSize bytes, which is one int.
        byte data[] = new byte[recordStoreSize];
        stream.setBuffer(data, 0, data.length);
        // Saves the sound player's volume under this key, and loadSettings reads it back into
        // savedVolume.
        stream.write(soundPlayer.getVolume());
        RecordUtil.write(recordStoreKey, data, false);
    }

    /**
     * The bar height is the font sheet height plus one pixel, which is why drawHud places text at
     * y + 1.
     */
    public final int getHudHeight()
    {
        if(topPanel != null)
            return topPanel.sheet.height + 1;
        else
            return 0;
    }

    /**
     * Only the height and vertical offset are recomputed, because the bar changes the play height
     * but not the width.
     */
    public final void setHudVisible(boolean visible)
    {
        boardVisible = visible;
        scaledHeight = getPlayHeight() * scalePercent / 100;
        offsetY = (getPlayHeight() - scaledHeight) / 2;
    }

    public final void setHud(TextMeasurer measurer, int color)
    {
        topPanel = measurer;
        barColor = color;
    }

    public final void setHudIcon(TextBuffer buffer, int slot)
    {
        topTextBuffers[slot] = buffer;
    }

    /**
     * Widens the clip to the whole screen because painting clipped to the scaled area. Text buffer
     * 0 is left-aligned and buffer 1 right-aligned, and both are hidden during a fade.
     */
    public final void drawHud(Graphics2 g)
    {
        if(!boardVisible)
            return;
        int w = super.getScreenWidth();
        int totalH = super.getScreenHeight();
        g.setScreenClip(0, 0, w, totalH);
        int h = getHudHeight();
        int y = totalH - h;
        g.setColor(barColor);
        g.fillRect(0, y, w, h);
        if(topPanel != null && !moveSelect.isActive())
        {
            TextBuffer buffer = topTextBuffers[0];
            if(buffer != null)
                topPanel.drawText(g, buffer, 0, y + 1);
            buffer = topTextBuffers[1];
            if(buffer != null)
                topPanel.drawText(g, buffer, 0 + w - topPanel.measureText(buffer), y + 1);
        }
    }

    public final int getPlayHeight()
    {
        int h = super.getScreenHeight();
        if(boardVisible)
            h -= getHudHeight();
        return h;
    }

    /**
     * Starts the 5000 ms countdown that the timer command runs down, puts a fixed text on the
     * right of the HUD and an empty buffer on the left, and stops sound.
     */
    public final void startHelp()
    {
        helpMode = true;
        timeoutCounter = 5000;
        imgSplash = ImageSprite.load("/handson.png");
        gameMenu.commandBuffer.clear();
        gameMenu.commandBuffer.appendString(152);
        setHudIcon(gameMenu.commandBuffer, 1);
        gameMenu.bannerBuffer.clear();
        setHudIcon(gameMenu.bannerBuffer, 0);
        soundPlayer.stopSound();
    }

    /**
     * A missing or empty property counts as demo.
     */
    public final boolean isDemo()
    {
        String demo = getDecodedProperty("HO-Demo");
        if(demo.length() == 0)
            return true;
        else
            return false;
    }

    public final void restartLevel()
    {
        moveSelect.scheduleSprite((short)0, false);
        gameMenu.show(true, false, false);
        gameMenu.showDemoMessage();
    }

    // Reads an application property and expands \\uXXXX escapes in it
    public final String getDecodedProperty(String key)
    {
        String value = getAppProperty(key);
        if(value == null)
            value = "";
        if(value.length() > 0 && value.indexOf("\\u") >= 0)
        {
            StringBuffer buffer = new StringBuffer(value);
            int index = 0;
            char tmp[] = new char[4];
            do
            {
                if(buffer.charAt(index++) == '\\' && buffer.charAt(index) == 'u')
                {
                    buffer.getChars(index + 1, index + 5, tmp, 0);
                    buffer.setCharAt(index - 1, (char)Integer.parseInt(new String(tmp), 16));
                    buffer.delete(index, index + 5);
                }
            } while(index < buffer.length());
            value = buffer.toString();
        }
        return value;
    }

    /**
     * Without a non-empty URL property no link flags are set; the setup property is matched
     * case-insensitively for the words menu and exit.
     */
    final void loadBuyLinks()
    {
        if(!loadUrl())
            return;
        String s = getAppProperty("HO-BuySetup");
        if(s != null)
        {
            s = s.toLowerCase();
            if(s.indexOf("menu") >= 0)
                showMenuLink = true;
            if(s.indexOf("exit") >= 0)
                showExitLink = true;
        }
        getLabel("More Games");
    }

    final boolean loadUrl()
    {
        buyUrl = getDecodedProperty("HO-URL-en-GB");
        if(buyUrl.length() > 0)
            return true;
        else
            return false;
    }

    /**
     * A non-empty custom label replaces the default and is cut to 16 characters.
     */
    public final String getLabel(String label)
    {
        String custom = getDecodedProperty("HO-Label-en-GB");
        if(custom.length() > 0)
        {
            if(custom.length() > 16)
                return custom.substring(0, 16);
            else
                return custom;
        } else
        {
            return label;
        }
    }

    /**
     * Any exception leaves the result false.
     */
    public final boolean openPlatformUrl()
    {
        boolean status = false;
        try
        {
            status = platformRequest(buyUrl);
        }
        catch(Exception ex) { }
        return status;
    }

}
