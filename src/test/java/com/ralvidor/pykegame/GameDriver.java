package com.ralvidor.pykegame;

import static org.junit.Assert.assertTrue;

import com.ralvidor.EmuHarness;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Starts the game in the headless device and plays it through the phone's keys. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameDriver() {}

    static PykeGame start(String... args) {
        return EmuHarness.start("com.ralvidor.pykegame.PykeGame", args);
    }

    /** Starts the game, answers the sound prompt with FIRE and waits for the main menu. */
    static PykeGame boot(String... args) {
        final PykeGame game = start(args);
        waitFor("sound prompt", () -> field(game, "promptActive").equals(Boolean.TRUE), 30000);
        EmuHarness.key(FIRE);
        waitFor("main menu", () -> game.menu.state == 2 && game.menu.isFinished() && game.transition.isIdle(), 10000);
        return game;
    }

    static void waitFor(String what, Callable<Boolean> condition, long ms) {
        assertTrue("timed out waiting for " + what, EmuHarness.waitUntil(condition, ms));
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The ids of the menu's items, in order. */
    static String itemIds(MenuScreen menu) {
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < menu.itemCount; i++) {
            ids.append(i == 0 ? "" : ",").append(menu.items[i].id);
        }
        return ids.toString();
    }
}
