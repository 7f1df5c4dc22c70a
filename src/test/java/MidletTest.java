import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator (headless, record stores in memory) once per test class
 * and drives it the way a player does: keys go to the live canvas, whose own run loop paints and
 * handles them.
 */
public abstract class MidletTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main"});
        long end = System.currentTimeMillis() + 20000;
        while ((Main.instance == null || Main.instance.gameCanvas == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = Main.instance.gameCanvas;
    }

    /** Presses and holds a key until a paint has taken it, then releases it. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 400;
        while (GameCanvas.keyCode != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits until the condition holds, failing after the given time. */
    static void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }
}
