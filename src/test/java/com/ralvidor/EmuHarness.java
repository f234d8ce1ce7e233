package com.ralvidor;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs one MIDlet at a time in MicroEmulator's headless device, in this JVM and class loader. */
public final class EmuHarness {
    /** URLs the MIDlet passed to platformRequest, in order. */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    /** Set when the MIDlet called notifyDestroyed(). */
    public static volatile boolean destroyed;

    // One context per JVM: MicroEmulator builds its Device once (DeviceFactory is static) and keeps this context.
    private static final EmulatorContext CTX = new EmulatorContext() {
        private final DisplayComponent dc = new NoUiDisplayComponent();
        private final InputMethod im = new J2SEInputMethod();
        private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
        private final FontManager fm = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return dc; }
        public InputMethod getDeviceInputMethod() { return im; }
        public DeviceDisplay getDeviceDisplay() { return dd; }
        public FontManager getDeviceFontManager() { return fm; }
        public InputStream getResourceAsStream(String name) {
            // Resources resolve against the class of whichever MIDlet is current at the time of
            // the call.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        // Nothing is opened; the URL is only recorded for tests to inspect.
        public boolean platformRequest(String url) { platformRequests.add(url); return false; }
    };
    private static MIDlet midlet;

    private EmuHarness() {}

    /** extraArgs e.g. "--propertiesjad", "src/test/resources/x.jad". Destroys the MIDlet started before, if any. */
    @SuppressWarnings("unchecked")
    public static <T extends MIDlet> T start(String midletClass, String... extraArgs) {
        // Reset first so a test sees only the requests and destruction that follow this start.
        destroyed = false;
        platformRequests.clear();
        // The system class loader puts the MIDlet in the test's class loader, so static state such
        // as SettingsStore is shared with tests; record stores are kept in memory.
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory"));
        args.addAll(Arrays.asList(extraArgs));
        // The MIDlet class goes after all options.
        args.add(midletClass);
        Common common = new Common(CTX) {
            // The flag is set before super, so the destroy is recorded even if super throws.
            public void notifyDestroyed(MIDletContext c) { destroyed = true; super.notifyDestroyed(c); }
        };
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);   // runs constructor and startApp() on this thread
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A Launcher or any other class as current MIDlet means the requested one did not start.
        if (m == null || m instanceof Launcher || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet did not start: " + m);
        }
        midlet = m;
        return (T) m;
    }

    @SuppressWarnings("unchecked")
    public static <T extends MIDlet> T midlet() { return (T) midlet; }

    /** The MIDlet's Display as the device sees it, or null once the MIDlet is destroyed. */
    private static DisplayAccess display() {
        // The context is gone after destroy; that is what makes display() return null.
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        return c == null || c.getMIDletAccess() == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    // Events go to the Display's event thread, as the device's keypad and touch screen send them;
    // after the MIDlet is destroyed they are dropped, as on the phone.
    public static void keyPress(int code) { DisplayAccess d = display(); if (d != null) d.keyPressed(code); flush(); }
    public static void keyRelease(int code) { DisplayAccess d = display(); if (d != null) d.keyReleased(code); flush(); }
    /**
     * Press and release are flushed separately, so the MIDlet handles them as two events.
     */
    public static void key(int code) { keyPress(code); keyRelease(code); }
    public static void pointer(int x, int y) {
        DisplayAccess d = display();
        if (d != null) { d.pointerPressed(x, y); d.pointerReleased(x, y); }
        flush();
    }

    /** Waits until every event queued so far (keys, pointer, callSerially) has run on the event thread. */
    public static void flush() {
        DisplayAccess d = display();
        if (d == null) return;
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opening means they have
        // all run.
        d.getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
        // An event that destroys the MIDlet stops its event thread, so the latch may never open.
        if (!waitUntil(() -> done.getCount() == 0 || MIDletBridge.getMIDletContext(midlet) == null, 5000)) {
            throw new AssertionError("event thread stuck");
        }
    }

    /** The device screen as last painted (176x220 for the default device; full-screen Canvas at 0,0). */
    public static BufferedImage screen() {
        // Null until the device first paints.
        J2SEMutableImage img = (J2SEMutableImage) CTX.getDisplayComponent().getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }

    /** 0xRRGGBB of the screen pixel, or -1 if nothing was painted yet. */
    public static int pixel(int x, int y) {
        BufferedImage img = screen();
        // The mask drops the alpha byte.
        return img == null ? -1 : img.getRGB(x, y) & 0xFFFFFF;
    }

    /**
     * The condition is tried at least once, even for ms 0; exceptions from it count as not yet
     * true, and an interrupt returns false at once.
     */
    public static boolean waitUntil(Callable<Boolean> condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                if (Boolean.TRUE.equals(condition.call())) return true;
                // Polls every 10 ms.
                Thread.sleep(10);
            } catch (InterruptedException e) { return false; } catch (Exception e) { /* retry */ }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
