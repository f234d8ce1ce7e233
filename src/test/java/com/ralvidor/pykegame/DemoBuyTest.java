package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvidor.EmuHarness;
import java.util.Arrays;
import org.junit.Test;

/** Buy in the demo dialog: the store request, then the MIDlet ends (no closing screen). */
public class DemoBuyTest {

    @Test
    public void buyRequestsTheStoreThenEnds() throws Exception {
        final PykeGame g = GameDriver.boot();
        DemoEndTest.finishLevel11(g);
        EmuHarness.key(GameDriver.FIRE);                                     // choice 0: Buy
        // Buy ends the MIDlet directly, with no closing screen.
        GameDriver.waitFor("ended", () -> EmuHarness.destroyed, 3000);
        assertEquals("no HO-URL-en-GB: empty URL", Arrays.asList(""), EmuHarness.platformRequests);
        // demoEnded stays false. Only Exit shows the closing screen.
        assertFalse(g.demoEnded);
    }
}
