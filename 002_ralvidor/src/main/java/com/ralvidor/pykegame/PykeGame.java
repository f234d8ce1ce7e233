/*
 * Game host that takes every platform event through handleEvent and turns it into painting, timed
 * updates, lifecycle changes and key or pointer input. Startup is spread over ticks: each tick
 * while loading runs one phase of loadNext, building subsystems in a fixed order, then showing the
 * sound prompt and loading the first level. After that each tick runs update, which spends elapsed
 * time in fixed steps across the menu, transition, sprite manager, script and playfield. Input
 * goes to the first of the active menu, the focused sprite or the playfield. Save data, persistent
 * keys and the volume setting are kept in record stores, and the save and persistent streams share
 * one 2048-byte buffer.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;
import com.ralvidor.RecordStorage;
import com.ralvidor.SoundPrompt;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.AnimData;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Painter;
import com.ralvidor.ui.SpriteImage;
import com.ralvidor.util.SettingsStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public class PykeGame extends Maglet {

    /**
     * scaledWidth, scaledHeight, viewX and viewY place the game view inside the play area; they
     * are set in load phase 0 and viewY and scaledHeight again by setStatusBar.
     */
    public int scaledHeight;
    public int viewY;
    public int viewX;
    public boolean timerDisabled = false;
    public int scalePercent = 100;
    public int scaledWidth;
    public AnimData mainSpriteSheet;
    public int elapsed;
    public boolean releasingKeys;
    public TextBuffer scratchBuffer;
    public Tileset[] tilesets;
    public SpriteImage[] images;
    public ObjectPool definitionPool;
    public ObjectPool scriptPool;
    public ObjectPool tileTablePool;
    public TextStream stringTable;
    private boolean promptActive = false;
    private boolean showLoadingScreen = true;
    public SoundPlayer soundPlayer;
    private SoundPrompt soundPrompt;
    public FadeTransition transition;
    public SpriteManager spriteManager;
    public GameWorld playfield;
    public ScriptContext script;
    public MenuScreen menu;
    public boolean saveLoaded;
    private long lastTime;
    private static Random random = new Random();
    /**
     * One pressed flag per mapped key code 0 to 12; pressKey and releaseKey act only when a flag
     * changes.
     */
    public boolean[] keyStates = new boolean[13];
    /**
     * Counted down by update; when a step is not smaller than it, lastKey is released.
     */
    public int keyHoldTime;
    /**
     * Setting it to 13 makes releaseLastKey do nothing, because releaseKey ignores codes of 13 and
     * above.
     */
    public int lastKey;
    private boolean loading;
    private int loadPhase;
    /**
     * With maxElapsed at 150, one update runs at most two steps, for example 150 ms becomes a 100
     * step then a 50 step.
     */
    public static int minStep = 50;
    public static int maxStep = 100;
    public static int maxElapsed = 150;
    public static int savedVolume;
    public ByteStream stream;
    public byte[] levelPixels;
    /**
     * Shared by saveGame, loadGame, savePersistent and loadPersistent, so only one of them may use
     * it at a time.
     */
    public byte[] saveBuffer;
    public ByteStream saveStream;
    public RecordStorage saveStore;
    public ByteStream persistStream;
    public RecordStorage persistStore;
    public TextRenderer loadingRenderer;
    public AnimationPlayer loadingAnim;
    private SpriteImage demoEndImage;
    private static boolean quitting = false;
    public int currentSlot;
    public boolean demoEnded = false;
    public int demoTimer;
    /**
     * Popup stage driven by update; 0 means no popup, and showMessage sets 1.
     */
    private int popupState = 0;
    /**
     * Hash of a fixed name used as the SettingsStore key; settingsSize 4 fits the single int
     * volume.
     */
    private long settingsKey = "Curse_Misc".hashCode();
    private int settingsSize = 4;
    public boolean statusBarVisible;
    public TextRenderer statusRenderer;
    public int statusColor;
    public TextBuffer[] statusLabels = new TextBuffer[2];
    public static boolean moreGamesInMenu = false;
    public static boolean moreGamesOnExit = false;
    public static String storeUrl;

    /**
     * Two tileset and image slots are allocated empty and filled later by loadTileset; the two
     * record stores hold the save game and the persistent data.
     */
    public PykeGame() {

        this.tilesets = new Tileset[2];
        this.images = new SpriteImage[2];
        this.stream = new ByteStream();
        this.saveBuffer = new byte[2048];
        this.saveStream = new ByteStream();
        this.persistStream = new ByteStream();
        this.saveStore = new RecordStorage("eagleeyesave");
        this.persistStore = new RecordStorage("eepersist");
    }

    /**
     * Once quit has run, every event is refused with false. Each branch checks loading first,
     * because before phase 15 the menu, playfield and other subsystems may still be null.
     */
    public final boolean handleEvent(int type, int param1, int param2, Object data) {
        if (quitting) {
            return false;
        } else {
            switch (type) {
                case 1:
                    if (quitting) {
                        return false;
                    } else {
                        if (this.loading) {
                            this.paintLoading((Painter) data);
                        } else {
                            Painter painter = (Painter) data;
                            // Below 100% the view does not cover the play area, so the area around
                            // it is filled first.
                            if (this.scalePercent < 100) {
                                painter.setColor(16711935);
                                painter.fillRect(0, 0, this.getScreenWidth(), this.getPlayHeight());
                            }

                            // Painting is shifted and clipped so paintGame works in view
                            // coordinates; the shift is undone before the status bar is painted in
                            // screen coordinates.
                            painter.translate(this.viewX, this.viewY);
                            painter.clipRect(0, 0, this.scaledWidth, this.scaledHeight);
                            this.paintGame(painter);
                            painter.translate(-this.viewX, -this.viewY);
                        }

                        this.paintStatusBar((Painter) data);
                        return true;
                    }

                case 3:
                    // While loading, each tick runs exactly one load phase and moves the loading
                    // animation a fixed 100 ms, whatever time really passed.
                    if (this.loading) {
                        this.loadNext();
                        if (this.loadingAnim != null) {
                            this.loadingAnim.update(100);
                        }

                        this.requestRepaint();
                    } else if (this.demoEnded) {
                        // After the demo ends, the countdown uses real time. For example, with
                        // demoTimer 30 and delta 50 it becomes 0, the next tick posts the quit
                        // event, and -1 stops it from being posted again.
                        long now = System.currentTimeMillis();
                        int delta = (int) (now - this.lastTime);
                        this.lastTime = now;
                        if (this.demoTimer == 0) {
                            this.postQuitEvent();
                            this.demoTimer = -1;
                        } else if (this.demoTimer > 0) {
                            if (this.demoTimer < delta) {
                                this.demoTimer = 0;
                            } else {
                                this.demoTimer -= delta;
                            }
                        }
                    } else if (this.update()) {
                        this.requestRepaint();
                    }

                    return true;
                case 4:
                    // Starting enters loading at phase 0 with a 17 ms tick delay, and creates the
                    // sound prompt that phase 14 waits on.
                    this.loading = true;
                    this.loadPhase = 0;
                    this.setTickDelay(17L);
                    this.soundPrompt = new SoundPrompt(this);
                    this.soundPrompt.handleEvent(type, param1, param2, data);
                    return true;
                case 5:
                    if (this.loading) {
                        return true;
                    } else {
                        this.pause();
                        return true;
                    }

                case 6:
                    if (this.loading) {
                        return true;
                    } else {
                        this.resume();
                        return true;
                    }

                case 7:
                    this.quit();
                    return true;
                case 8:
                    // While the prompt is up, a key release is reported as not handled.
                    if (this.promptActive) {
                        return false;
                    }

                    int releasedKey = KeyMapper.mapKey(param1);
                    if (this.loading) {
                        return true;
                    }

                    this.releaseKey(releasedKey);
                    return true;
                case 9:
                    if (this.promptActive) {
                        this.soundPrompt.handleEvent(type, param1, param2, data);
                        return true;
                    } else if (this.loading) {
                        return true;
                    } else {
                        // Pressing key 5 during the demo countdown cuts it to zero, so the next
                        // tick posts quit.
                        if (this.demoEnded && this.demoTimer > 0 && KeyMapper.mapKey(param1) == 5) {
                            this.demoTimer = 0;
                        }

                        // The previous key is released before the new one is pressed.
                        this.releaseLastKey();
                        this.pressKey(KeyMapper.mapKey(param1));
                        return true;
                    }

                case 21:
                    if (this.loading) {
                        return true;
                    } else {
                        // These two cases break out of the switch, so they return false even after
                        // the key is handled.
                        this.pressKey(KeyMapper.getDefaultSlot());
                        break;
                    }

                case 22:
                    if (this.loading) {
                        return true;
                    } else {
                        this.releaseKey(KeyMapper.getDefaultIndex());
                        break;
                    }

                case 25:
                    if (this.promptActive) {
                        this.soundPrompt.handleEvent(type, param1, param2, data);
                        return true;
                    } else if (this.loading) {
                        return true;
                    } else {
                        this.pointerPressed(param1, param2);
                        return true;
                    }

                case 26:
                    if (this.loading) {
                        return true;
                    } else {
                        this.pointerReleased(param1, param2);
                        return true;
                    }

                case 27:
                    if (this.loading) {
                        return true;
                    } else {
                        this.pointerDragged(param1, param2);
                        return true;
                    }

                default:
                    break;
            }

            return false;
        }
    }

    public final void paintLoading(Painter painter) {
        int width = this.getScreenWidth();
        int height = this.getPlayHeight();
        if (this.promptActive) {
            this.soundPrompt.handleEvent(1, -1, -1, painter);
            this.showLoadingScreen = false;
        } else if (this.showLoadingScreen) {
            painter.setColor(0);
            painter.fillRect(0, 0, width, height);
            painter.setColor(10542328);
            // The bar fills with the phase out of 14. Phase 7 gives 50%, and phase 15 would give
            // 107 before the clamp brings it to 100.
            int percent = this.loadPhase * 100 / 14;
            if (percent > 100) {
                percent = 100;
            }

            if (percent < 0) {
                percent = 0;
            }

            // The bar is 80% of the width, starts 10% in, is 5% of the height and sits 75% down. A
            // 240x320 area gives x 24, width 192, height 16 and y 240.
            int barX = width * 10 / 100;
            int barWidth = width * 80 / 100;
            int barHeight = height * 5 / 100;
            int barY = height * 75 / 100;
            if (this.loadingAnim != null) {
                // The animation is centred horizontally, with its bottom at the vertical middle.
                this.loadingAnim.draw(painter, width - this.loadingAnim.getMaxWidth() >> 1, (height >> 1) - this.loadingAnim.getMaxHeight());
            }

            painter.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
            painter.fillRect(barX, barY, barWidth * percent / 100, barHeight);
            if (this.loadingRenderer != null) {
                // Text 46 is rendered into the scratch buffer and drawn centred one line below the
                // bar; the renderer exists only from phase 4.
                this.scratchBuffer.clear();
                this.scratchBuffer.renderTo(46);
                int textWidth = this.loadingRenderer.measureWidth(this.scratchBuffer);
                this.loadingRenderer.drawText(painter, this.scratchBuffer, width - textWidth >> 1, barY + this.loadingRenderer.font.lineHeight + barHeight);
            }

        }
    }

    public final void quit() {
        // Settings are written while the flag is still false; after it is set, handleEvent refuses
        // all events.
        this.writeSettings();
        quitting = true;
    }

    /**
     * Key 5 is ignored on press while dialogMode is 2, because onKeyReleased handles it there.
     * Otherwise key 5 opens the menu when it is closed and does nothing when it is open. Any other
     * key goes to the menu, the focused sprite or the playfield. The menu and sprite receive key
     * 12 as 0, and with the menu active key 12 reaches it twice, first as 12 and then as 0.
     */
    public final void onKeyPressed(int key) {
        if (key != 5 || this.menu.dialogMode != 2) {
            if (key == 12 && this.menu.isActive()) {
                this.menu.onKeyPress(key);
            }

            if (key == 5) {
                if (!this.menu.isActive()) {
                    // The selected object's input slot is cleared before the menu opens; pause
                    // does the same.
                    if (this.playfield != null && this.playfield.selected != null) {
                        this.playfield.clearSlot(this.playfield.selected.inputFlags);
                    }

                    this.menu.showMenu(false, true, true);
                }

            } else if (this.menu.isActive()) {
                this.menu.onKeyPress(key != 12 ? key : 0);
            } else if (this.spriteManager.hasFocus()) {
                this.spriteManager.onKeyPress(key != 12 ? key : 0);
            } else {
                this.playfield.pressKey(key);
            }
        }
    }

    /**
     * Releases follow the same routing as presses, except while the demo has ended. Then, with the
     * menu active, only key 12 and key 5 act: key 12 opens the store link and ends the MIDlet if
     * moreGamesOnExit is set, and key 5 ends the countdown.
     */
    public final void onKeyReleased(int key) {
        if (key == 5 && this.menu.dialogMode == 2) {
            this.menu.menuManager.onKeyRelease(key);
        } else if (this.menu.isActive()) {
            if (this.demoEnded) {
                if (key == 12 && moreGamesOnExit) {
                    this.openStoreUrl();
                    ((MIDlet) this).notifyDestroyed();
                    this.demoTimer = 0;
                }

                if (key == 5) {
                    this.demoTimer = 0;
                }
            } else {
                this.menu.onKeyRelease(key);
            }
        } else if (this.spriteManager.hasFocus()) {
            this.spriteManager.onKeyRelease(key != 12 ? key : 0);
        } else {
            this.playfield.releaseKey(key);
        }
    }

    /**
     * Time since the last call is added to elapsed and capped at maxElapsed, so a long stall is
     * not replayed. The rest below minStep carries to the next call; for example, 120 ms runs one
     * 100 step and keeps 20.
     */
    public final boolean update() {
        long now = System.currentTimeMillis();
        this.elapsed = (int) ((long) this.elapsed + (now - this.lastTime));
        this.lastTime = now;
        if (this.elapsed > maxElapsed) {
            this.elapsed = maxElapsed;
        }

        boolean stepped = this.elapsed >= minStep;

        // Advance the game in fixed-size steps until the accumulated time is used up.
        while (this.elapsed >= minStep) {
            // Steps of maxStep are used while at least that much is pending, otherwise minStep.
            int step = this.elapsed >= maxStep ? maxStep : minStep;
            if (this.keyHoldTime > step) {
                this.keyHoldTime -= step;
            } else {
                this.releaseLastKey();
            }

            this.elapsed -= step;
            this.menu.update(step);
            // During a transition only the menu and the transition advance, so sprites, the script
            // and the playfield are frozen. The playfield also waits while a sprite holds focus or
            // the menu has not finished.
            if (this.transition.isActive()) {
                this.transition.update(step);
            } else {
                this.spriteManager.update(step);
                this.script.tick(step);
                if (!this.spriteManager.isFocusActive() && this.menu.isFinished()) {
                    this.playfield.update(step);
                }
            }
        }

        // Message popup sequence started by showMessage: 1 waits for done, 2 waits for
        // confirmation, then releases the sprite, 3 waits until TextBubble.isReady(), then closes
        // it and shows the menu.
        if (this.popupState > 0) {
            if (this.popupState == 1 && this.spriteManager.focused.isDone()) {
                this.popupState = 2;
            } else if (this.popupState == 2 && this.spriteManager.focused.isConfirmed()) {
                SpriteManager.releaseSprite(this.spriteManager.focused);
                this.popupState = 3;
            } else if (this.popupState == 3 && TextBubble.isReady()) {
                this.spriteManager.focused.close();
                this.popupState = 0;
                this.menu.showMenu(true, false, false);
            }
        }

        return stepped;
    }

    public final void paintGame(Painter painter) {
        // Once the demo ends, only the end image is drawn, centred on black.
        if (this.demoEnded) {
            painter.setColor(0);
            painter.fillRect(0, 0, this.scaledWidth, this.scaledHeight);
            this.demoEndImage.draw(painter, this.scaledWidth / 2 - this.demoEndImage.getWidth() / 2, this.scaledHeight / 2 - this.demoEndImage.getHeight() / 2);
        } else {
            // The world is drawn unless the screen is fully black. The transition and menu
            // always draw on top.
            if (this.transition.isSceneVisible()) {
                this.playfield.render(painter);
                this.script.render(painter);
                if (!this.menu.isActive()) {
                    this.spriteManager.drawActive(painter);
                }
            }

            this.transition.render(painter);
            this.menu.paint(painter);
        }

    }

    /**
     * Keys are released first so no key stays held across the pause. The menu then opens as it
     * does for key 5, or is shown again if already open. handleEvent never calls this while
     * loading, so soundPlayer exists by then.
     */
    public final void pause() {
        this.releaseAllKeys();
        if (this.menu != null) {
            if (!this.menu.isActive()) {
                if (this.playfield != null && this.playfield.selected != null) {
                    this.playfield.clearSlot(this.playfield.selected.inputFlags);
                }

                this.menu.showMenu(false, true, true);
            } else {
                this.menu.show();
            }
        }

        this.soundPlayer.pauseCurrent();
    }

    public final void resume() {
        this.soundPlayer.resumeCurrent();
        // Restarting the clock keeps the paused time out of the next update.
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Each call runs the branch for the current phase, then advances loadPhase by one. Phase 10
     * has no branch and just passes, and phase 14 returns early to repeat itself. The order
     * matters: the string table must precede the sprite definitions, the sprite manager provides
     * the loading text renderer, and loadPersistent needs the playfield created just before it.
     */
    public final void loadNext() {
        if (this.loadPhase == 0) {
            this.initMoreGames();
            this.scratchBuffer = new TextBuffer(2048);

            try {
                this.mainSpriteSheet = new AnimData("/main.spk");
            } catch (IOException ex) {
            }

            // If main.spk fails to load, the exception is swallowed and mainSpriteSheet stays null.
            this.loadingAnim = new AnimationPlayer(this.mainSpriteSheet, 34);
            this.elapsed = 0;
            // The view is centred in the play area and scaled by scalePercent. For example, a
            // 240-wide screen at 80% gives scaledWidth 192 and viewX 24.
            this.scaledWidth = this.getScreenWidth() * this.scalePercent / 100;
            this.scaledHeight = this.getPlayHeight() * this.scalePercent / 100;
            this.viewX = (this.getScreenWidth() - this.scaledWidth) / 2;
            this.viewY = (this.getPlayHeight() - this.scaledHeight) / 2;
            // Settings are read here so savedVolume is set before the sound player is built in
            // phase 8.
            SettingsStore.init();
            this.loadSettings();
        } else if (this.loadPhase == 1) {
            InputStream input = Maglet.openResource("/strtab.bin");
            this.stringTable = new TextStream(this);
            this.scratchBuffer.stringTable = this.stringTable;
            this.stringTable.load(input);
        } else if (this.loadPhase == 2) {
            SpriteManager.loadDefs(this);
        } else if (this.loadPhase == 3) {
            SpriteManager.loadImages();
        } else if (this.loadPhase == 4) {
            this.spriteManager = new SpriteManager(this);
            this.loadingRenderer = this.spriteManager.findTextRenderer((short) 0);
        } else if (this.loadPhase == 5) {
            this.definitionPool = new ObjectPool(this, 42, 2);
        } else if (this.loadPhase == 6) {
            this.scriptPool = new ObjectPool(this, 45, 1);
        } else if (this.loadPhase == 7) {
            this.tileTablePool = new ObjectPool(this, 9, 3);
        } else if (this.loadPhase == 8) {
            this.soundPlayer = new SoundPlayer();
        } else if (this.loadPhase == 9) {
            this.transition = new FadeTransition(this);
        } else if (this.loadPhase == 11) {
            this.playfield = new GameWorld(this);
            this.loadPersistent();
        } else if (this.loadPhase == 12) {
            this.script = new ScriptContext(this);
        } else if (this.loadPhase == 13) {
            this.menu = new MenuScreen(this);
        } else if (this.loadPhase == 14) {
            // Stay on this phase while the sound prompt is still shown.
            boolean promptShown = this.soundPrompt.handleEvent(3, -1, -1, (Object) null);
            // promptActive makes paintLoading and the input events go to the prompt instead of the
            // loading screen.
            this.promptActive = true;
            if (promptShown) {
                return;
            }

            this.soundPrompt = null;
            this.promptActive = false;
        } else if (this.loadPhase == 15) {
            // Loading the first level ends loading; lastTime is reset so the first update does not
            // count the whole load time.
            this.playfield.loadLevel((short) 0, false);
            this.lastTime = System.currentTimeMillis();
            this.loading = false;
            this.loadingAnim.stop();
            this.loadingAnim = null;
        }

        ++this.loadPhase;
    }

    /**
     * Runs only when a store URL property is set. The setup property turns on the menu entry and
     * the exit offer when it contains menu or exit, in any case.
     */
    final void initMoreGames() {
        if (hasStoreUrl()) {
            String setup;
            if ((setup = ((MIDlet) this).getAppProperty("HO-BuySetup")) != null) {
                String lower;
                if ((lower = setup.toLowerCase()).indexOf("menu") >= 0) {
                    moreGamesInMenu = true;
                }

                if (lower.indexOf("exit") >= 0) {
                    moreGamesOnExit = true;
                }
            }

            getMenuLabel("More Games");
        }
    }

    /**
     * Also stores the URL in storeUrl for openStoreUrl; getProperty never returns null, so the
     * length check cannot fail on a missing property.
     */
    final boolean hasStoreUrl() {
        storeUrl = getProperty("HO-URL-en-GB");
        return storeUrl.length() > 0;
    }

    /**
     * An empty label property gives the fallback; a longer one is cut to 16 characters.
     */
    public final String getMenuLabel(String fallback) {
        String label;
        if ((label = getProperty("HO-Label-en-GB")).length() > 0) {
            if (label.length() > 16) {
                return label.substring(0, 16);
            }
            return label;
        }
        return fallback;
    }

    /**
     * Any exception from the platform request is swallowed and reported as false.
     */
    public final boolean openStoreUrl() {
        boolean result = false;
        try {
            result = ((MIDlet) this).platformRequest(storeUrl);
        } catch (Exception ex) {
        }
        return result;
    }

    public final String getProperty(String key) {
        String value;
        if ((value = ((MIDlet) this).getAppProperty(key)) == null) {
            value = "";
        }

        // Replace \\uXXXX escapes with the characters they stand for.
        if (value.length() > 0 && value.indexOf("\\u") >= 0) {
            StringBuffer buffer = new StringBuffer(value);
            int pos = 0;
            char[] hex = new char[4];
            do {
                if (buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
                    buffer.getChars(pos + 1, pos + 5, hex, 0);
                    buffer.setCharAt(pos - 1, (char) Integer.parseInt(new String(hex), 16));
                    buffer.delete(pos, pos + 5);
                }
            } while (pos < buffer.length());
            value = buffer.toString();
        }
        return value;
    }

    /**
     * True when the demo property is missing or empty.
     */
    public final boolean isDemo() {
        return getProperty("HO-Demo").length() == 0;
    }

    public final boolean isScriptRunning() {
        return this.script.hasScript();
    }

    public final boolean startScript(short scriptId) {
        return this.script.startScript(scriptId);
    }

    public final void resetTimer() {
        this.lastTime = System.currentTimeMillis();
    }

    public final void postQuitEvent() {
        Maglet.postEvent(7, 0, 0, null, 15);
    }

    /**
     * The path is built from the id and extension, for example id 12 and bin give /12.bin. The
     * returned stream is the shared one, so the next call replaces its input.
     */
    public final ByteStream loadResource(short id, String extension) {
        String path = "/" + id
                + "." + extension;
        this.stream.setInput(Maglet.openResource(path));
        return this.stream;
    }

    /**
     * Both slots and the collision pixels are dropped only when the two levels map to different
     * byteTable entries; levels with the same entry keep what is loaded.
     */
    public final void unloadChangedSlots(int fromLevel, int toLevel) {
        if (AssetTable.byteTable[fromLevel] != AssetTable.byteTable[toLevel]) {
            this.levelPixels = null;

            for (int slot = 0; slot < 2; ++slot) {
                if (this.tilesets[slot] != null) {
                    this.tilesets[slot].release();
                    this.tilesets[slot] = null;
                }

                this.images[slot] = null;
            }
        }

    }

    /**
     * An id of -1 loads nothing, and a slot that is already filled is kept. currentSlot is set
     * before the Tileset is constructed.
     */
    public final void loadTileset(short id, int slot) {
        if (id != -1) {
            if (this.tilesets[slot] == null) {
                this.currentSlot = slot;
                this.tilesets[slot] = new Tileset(this, id);
            }
        }
    }

    /**
     * The level's byteTable entry is the tileset id for slot 0, and that tileset's collision types
     * become levelPixels.
     */
    public final void loadLevelSlot(int level) {
        this.loadTileset((short) AssetTable.byteTable[level], 0);
        if (this.tilesets[0] != null) {
            this.levelPixels = this.tilesets[0].collisionTypes;
        }

    }

    public final SpriteImage getImage(int slot) {
        return this.images[slot];
    }

    public final Tileset getTileset(int slot) {
        return this.tilesets[slot];
    }

    /**
     * Only a change from up to down counts, so repeated press events for a held key are ignored.
     */
    public final void pressKey(int key) {
        if (!this.keyStates[key]) {
            this.keyStates[key] = true;
            this.onKeyPressed(key);
        }

    }

    /**
     * Codes of 13 and above are ignored, which makes a lastKey of 13 a no-op.
     */
    public final void releaseKey(int key) {
        if (key >= 13) {
            return;
        }

        if (this.keyStates[key]) {
            this.keyStates[key] = false;
            this.onKeyReleased(key);
        }
    }

    private void releaseLastKey() {
        this.releaseKey(this.lastKey);
    }

    /**
     * releasingKeys is true only while this runs. Held keys are sent straight to the menu, sprite
     * manager and playfield, bypassing the routing in onKeyReleased, and their flags are cleared.
     */
    public final void releaseAllKeys() {
        this.releasingKeys = true;
        this.releaseLastKey();
        this.lastKey = 13;

        for (int key = 0; key < 13; ++key) {
            if (this.keyStates[key]) {
                this.menu.onKeyRelease(key);
                this.spriteManager.onKeyRelease(key);
                this.playfield.releaseKey(key);
                this.keyStates[key] = false;
            }
        }

        this.releasingKeys = false;
    }

    /**
     * All running state is cleared first; a positive id starts a transition into that level, while
     * 0 or below starts the new game script.
     */
    public final void startLevel(short levelId) {
        this.soundPlayer.stopAll();
        this.script.reset();
        this.spriteManager.clearAll();
        this.playfield.reset();
        if (levelId > 0) {
            this.transition.begin(levelId, true);
            return;
        }

        this.transition.startNewGameScript();
    }

    public final void resetGame() {
        this.soundPlayer.stopAll();
        this.script.reset();
        this.spriteManager.clearAll();
        this.playfield.reset();
        this.transition.begin((short) 0, false);
    }

    private void pointerPressed(int x, int y) {
        // Touches along the bottom edge act as the soft keys.
        if (y > this.scaledHeight - 15 && y < this.getScreenHeight()) {
            if (x < this.scaledWidth / 3) {
                this.pressKey(12);
            } else if (x >= this.scaledWidth * 2 / 3) {
                this.pressKey(5);
            }

        } else {
            if (this.menu.isActive()) {
                this.menu.onPointerPressed(x, y);
            } else if (this.spriteManager.hasFocus()) {
                this.spriteManager.onPointerPressed(x, y);
            } else {
                this.playfield.onPointerDown(x, y);
            }
        }
    }

    private void pointerReleased(int x, int y) {
        if (y > this.scaledHeight - 15 && y < this.getScreenHeight()) {
            if (x < this.scaledWidth / 3) {
                this.releaseKey(12);
            } else if (x >= this.scaledWidth * 2 / 3) {
                this.releaseKey(5);
            }

        } else {
            if (this.menu.isActive()) {
                this.menu.onPointerReleased(x, y);
            } else if (this.spriteManager.hasFocus()) {
                this.spriteManager.onPointerReleased(x, y);
            } else {
                this.playfield.onPointerUp(x, y);
            }

            // Any release outside the strip also clears all held keys.
            this.releaseAllKeys();
        }
    }

    private void pointerDragged(int x, int y) {
        if (this.menu.isActive()) {
            this.menu.onPointerDragged(x, y);
        } else if (this.spriteManager.hasFocus()) {
            this.spriteManager.onPointerDragged(x, y);
        } else {
            this.playfield.onPointerMove(x, y);
        }

    }

    /**
     * Spawns a text sprite 16 pixels narrower than the view and makes it the focus; setting
     * popupState to 1 lets update walk the popup through its stages.
     */
    public final void showMessage(int textId) {
        this.popupState = 1;
        int width = this.scaledWidth - 16;
        this.spriteManager.focused = this.spriteManager.spawn((short) 8, (short) width, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, false);
        this.spriteManager.focused.setTextResource(textId);
    }

    public final void deleteSave() {
        this.saveStore.delete(0);
    }

    /**
     * The script state is written before the playfield state, the order loadGame reads them back.
     * Only out.position bytes are stored, write failures are ignored, and then the persistent
     * record is rewritten through the same buffer.
     */
    public final void saveGame() {
        ByteStream out = this.saveStream;
        out.setBuffer(this.saveBuffer, 0, this.saveBuffer.length);
        this.script.save(out);
        this.playfield.writeState(out);

        try {
            this.saveStore.write(0, this.saveBuffer, 0, out.position);
        } catch (Exception ex) {
        }

        this.savePersistent();
    }

    /**
     * A failed read leaves saveLoaded false and changes no game state except stopping sound. The
     * sprite manager is reinitialised between the script and playfield reads, matching the order
     * saveGame writes them in.
     */
    public final void loadGame() {
        this.soundPlayer.stopAll();
        ByteStream in = this.saveStream;

        try {
            this.saveStore.read(0, this.saveBuffer, 0);
        } catch (Exception ex) {
            this.saveLoaded = false;
            return;
        }

        in.setBuffer(this.saveBuffer, 0, this.saveBuffer.length);
        this.script.load(in);
        this.spriteManager.reinitialize();
        this.playfield.readState(in);
        this.saveLoaded = true;
    }

    public final boolean hasSave() {
        return this.saveStore.get(0) != null;
    }

    public final boolean isLoadFailed() {
        return !this.saveLoaded;
    }

    /**
     * Holds only the playfield keys, kept in a separate record so they outlive deleteSave.
     */
    public final void savePersistent() {
        ByteStream out = this.persistStream;
        out.setBuffer(this.saveBuffer, 0, this.saveBuffer.length);
        this.playfield.writeKeys(out);

        try {
            this.persistStore.write(0, this.saveBuffer, 0, out.position);
        } catch (Exception ex) {
        }
    }

    /**
     * Called in phase 11 once the playfield exists; if the record cannot be read, the keys keep
     * their initial values.
     */
    public final void loadPersistent() {
        ByteStream in = this.persistStream;

        try {
            this.persistStore.read(0, this.saveBuffer, 0);
        } catch (Exception ex) {
            return;
        }

        in.setBuffer(this.saveBuffer, 0, this.saveBuffer.length);
        this.playfield.readKeys(in);
    }

    /**
     * Without a stored record the volume defaults to 0.
     */
    private void loadSettings() {
        if (SettingsStore.exists(this.settingsKey)) {
            byte[] data = SettingsStore.read(this.settingsKey, false);
            this.stream.setBuffer(data, 0, data.length);
            savedVolume = this.stream.readInt();
        } else {
            savedVolume = 0;
        }

    }

    private void writeSettings() {
        // Before load phase 8 there is no sound player, and so no volume to store.
        if (this.soundPlayer == null) {
            return;
        }
        // The volume is stored as a single 4-byte int under settingsKey.
        byte[] data = new byte[this.settingsSize];
        this.stream.setBuffer(data, 0, data.length);
        this.stream.writeInt(this.soundPlayer.getVolume());
        SettingsStore.write(this.settingsKey, data, false);
    }

    /**
     * One pixel more than the line height, or 0 while no status renderer is set.
     */
    public final int getStatusHeight() {
        return this.statusRenderer != null ? this.statusRenderer.font.lineHeight + 1 : 0;
    }

    /**
     * Turning the bar on or off changes the play height, so scaledHeight and viewY are recomputed;
     * the width is left as it was.
     */
    public final void setStatusBar(boolean visible) {
        this.statusBarVisible = visible;
        this.scaledHeight = this.getPlayHeight() * this.scalePercent / 100;
        this.viewY = (this.getPlayHeight() - this.scaledHeight) / 2;
    }

    public final void setStatusLayout(TextRenderer renderer, int color) {
        this.statusRenderer = renderer;
        this.statusColor = color;
    }

    public final void setStatusIcon(TextBuffer label, int index) {
        this.statusLabels[index] = label;
    }

    /**
     * The clip is reset to the whole screen because game painting left it set to the view. Label 0
     * is drawn left-aligned and label 1 right-aligned, and both are hidden while a transition
     * runs.
     */
    public final void paintStatusBar(Painter painter) {
        if (this.statusBarVisible) {
            int width = this.getScreenWidth();
            int height = this.getScreenHeight();
            painter.setClip(0, 0, width, height);
            int barWidth = width;
            int barHeight = this.getStatusHeight();
            int barY = height - barHeight;
            painter.setColor(this.statusColor);
            painter.fillRect(0, barY, barWidth, barHeight);
            if (this.statusRenderer != null && !this.transition.isActive()) {
                TextBuffer label;
                if ((label = this.statusLabels[0]) != null) {
                    this.statusRenderer.drawText(painter, label, 0, barY + 1);
                }

                if ((label = this.statusLabels[1]) != null) {
                    this.statusRenderer.drawText(painter, label, 0 + barWidth - this.statusRenderer.measureWidth(label), barY + 1);
                }
            }

        }
    }

    public final int getPlayHeight() {
        int height = this.getScreenHeight();
        if (this.statusBarVisible) {
            height -= this.getStatusHeight();
        }

        return height;
    }

    /**
     * Marks the demo as ended with a 5000 ms countdown before quitting. Text 196 becomes the right
     * status label, and the left label gets text 22 only when moreGamesOnExit is set, staying
     * empty otherwise.
     */
    public final void startHelp() {
        this.demoEnded = true;
        this.demoTimer = 5000;
        this.demoEndImage = SpriteImage.load("/handson.png");
        this.menu.commandBuffer.clear();
        this.menu.commandBuffer.renderTo(196);
        this.setStatusIcon(this.menu.commandBuffer, 1);
        this.menu.infoMessage.clear();
        if (moreGamesOnExit) {
            this.menu.infoMessage.renderTo(22);
        }
        this.setStatusIcon(this.menu.infoMessage, 0);
        this.soundPlayer.stopCurrent();
    }

    public final void returnToMenu() {
        this.transition.begin((short) 0, false);
        this.menu.showMenu(true, false, false);
        this.menu.showDemoExit();
    }

    /**
     * Bits run low to high within each byte; for example, index 10 is bit 2 of byte 1.
     */
    public static boolean getBit(byte[] bytes, int index) {
        return (bytes[index >> 3] & 1 << (index & 7)) != 0;
    }

    public static void setBit(byte[] bytes, int index, boolean value) {
        int byteIndex = index >> 3;
        byte bit = (byte) (index & 7);
        // The target bit is cleared first and then set from value, so the other seven bits keep
        // their state.
        bytes[byteIndex] = (byte) (bytes[byteIndex] & ~(1 << bit) | (byte) (value ? 1 : 0) << bit);
    }

    /**
     * Both ends are inclusive; for example, min 3 and max 5 give a range of 3, and the remainder
     * plus 3 falls in 3 to 5. A range of 1 returns min without drawing a number.
     */
    public static int randomRange(int min, int max) {
        int range = max - min + 1;
        int value;
        return range == 1 ? min : (value = nextRandom() % range + min) < min ? min : (value > max ? min : value);
    }

    /**
     * Negative results from the shared Random are negated, so the remainder in randomRange starts
     * from a non-negative value.
     */
    public static int nextRandom() {
        int value;
        return (value = random.nextInt()) < 0 ? -value : value;
    }
}
