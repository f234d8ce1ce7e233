package com.ralvidor.pykegame;

import static org.junit.Assert.assertTrue;

import com.ralvidor.EmuHarness;
import com.ralvidor.maglet.Maglet;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Starts the game in the headless device and plays it through the phone's keys. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameDriver() {}

    static PykeGame start(String... args) {
        return EmuHarness.start("com.ralvidor.pykegame.PykeGame", args);
    }

    /** Starts the game, answers the sound prompt with FIRE ("Sound Off") and waits for the main menu. */
    static PykeGame boot(String... args) {
        return boot(false, args);
    }

    /** As boot, with the prompt answered LEFT, FIRE ("Sound On"). */
    static PykeGame bootSoundOn(String... args) {
        return boot(true, args);
    }

    private static PykeGame boot(boolean soundOn, String... args) {
        final PykeGame game = start(args);
        waitForPrompt(game, 30000);
        if (soundOn) {
            // LEFT moves the prompt's choice to "Sound On" before FIRE confirms it.
            EmuHarness.key(LEFT);
        }
        EmuHarness.key(FIRE);
        // Menu state 2, finished, with the scene shown: the main menu is ready for keys.
        waitFor("main menu", () -> game.menu.state == 2 && game.menu.isFinished() && game.transition.isSceneVisible(), 10000);
        return game;
    }

    static void waitForPrompt(final PykeGame game, long ms) {
        waitFor("sound prompt", () -> field(game, "promptActive").equals(Boolean.TRUE), ms);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs code as a menu item would: under the lock that Maglet dispatches every event with. */
    static void call(PykeGame game, Step step) throws Exception {
        // lock is declared in Maglet, so it is looked up there. field() searches only the runtime
        // class and would not find it.
        Field f = Maglet.class.getDeclaredField("lock");
        f.setAccessible(true);
        // Holding this lock keeps the game's event and frame code from running alongside the step.
        synchronized (f.get(game)) {
            step.run();
        }
    }

    /** What a Level Select item calls behind the licence check; then waits until the level plays. */
    static void startLevel(final PykeGame game, final int level) throws Exception {
        final GameWorld world = game.playfield;
        // The wait needs a LevelData object different from this one. A restart of the same level
        // number therefore counts only once it has loaded again.
        final LevelData before = world.levelData;
        call(game, () -> {
            game.menu.hide();
            game.startLevel((short) level);
        });
        waitFor("level " + level, () -> world.levelData != before && world.levelIndex == level
                && game.transition.isSceneVisible() && world.phase == 0 && !world.paused, 15000);
    }

    static void waitFor(String what, Callable<Boolean> condition, long ms) {
        // waitUntil returns false on timeout, which fails the test with the name of what was
        // awaited.
        assertTrue("timed out waiting for " + what, EmuHarness.waitUntil(condition, ms));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class. A field declared in a superclass
        // throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The ids of the menu's items, in order. */
    static String itemIds(MenuScreen menu) {
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < menu.itemCount; i++) {
            // Gives comma-separated ids with no comma before the first. An empty menu gives "".
            ids.append(i == 0 ? "" : ",").append(menu.items[i].id);
        }
        return ids.toString();
    }
}
