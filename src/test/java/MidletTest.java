import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator (headless, record stores in memory) once per test class
 * and drives it the way a player does: keys go to the live canvas, whose own run loop paints and
 * handles them.
 */
public abstract class MidletTest {
    static GameCanvas canvas;
    static Display display;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The canvas is static and shared by every subclass, so the emulator starts only once per
        // JVM; each later test class picks up the MIDlet in whatever state the class before left
        // it.
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main"});
        long end = System.currentTimeMillis() + 20000;
        // The emulator creates the MIDlet and its canvas on its own threads, so this polls for up
        // to 20 s until both exist.
        while ((Main.instance == null || Main.instance.gameCanvas == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = Main.instance.gameCanvas;
        display = Main.instance.display;
    }

    /** Answers the sound prompt with sound off and waits for the main menu. */
    static void toMainMenu() throws Exception {
        await("sound prompt", 20000, () -> num("introStep") == 1);
        press(-7);
        await("main menu", 20000, () -> GameCanvas.loadState == 2);
    }

    /** Moves the main or start menu's cursor to the item with the given id. */
    static void select(int id) throws Exception {
        byte[] items = (byte[]) get("menuItems");
        // At most items.length presses, so an id the menu does not hold ends the loop instead of
        // pressing forever.
        for (int i = 0; i < items.length && items[GameCanvas.menuIndex] != id; i++) {
            press(-2);
        }
    }

    /** From the main menu, starts a new game as the given ruler (0-2) in the given kingdom (1-3). */
    static void newGame(int ruler, int country) throws Exception {
        select(0);
        press(-5);
        select(6);
        press(-5);
        press(-4, ruler);
        press(-5);
        press(-4, country - 1);
        press(-5);
        await("the board", 20000, () -> GameCanvas.loadState == 3);
    }

    /** Lets the computer players play, pressing OK where they ask for it, until the human's action bar. */
    static void awaitHumanTurn() throws Exception {
        await("the human's turn", 60000, () -> {
            boolean human = num("currentPlayer") == num("activeRuler");
            // A computer player waits for OK in state 9, and without this press the wait would
            // time out.
            if (!human && GameCanvas.state == 9) {
                press(-5);
            }
            return human && GameCanvas.state == 3 && GameCanvas.focus == 1;
        });
    }

    /**
     * Presses and holds a key until a paint has taken it, then releases it. Like the phone's own
     * key events, the calls run serially with the paints.
     */
    static void press(int key) throws Exception {
        // An array, because the lambda cannot assign to a local variable.
        final boolean[] down = {false};
        display.callSerially(() -> {
            canvas.keyPressed(key);
            down[0] = true;
        });
        long end = System.currentTimeMillis() + 2000;
        // Waits until the press has run and a paint has cleared keyCode back to 0; releasing any
        // earlier could let the paint miss the key. After 2 s the key is released anyway.
        while ((!down[0] || GameCanvas.keyCode != 0) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        display.callSerially(() -> canvas.keyReleased(key));
        // The pause keeps the release apart from the next press, so presses in a row count as
        // separate keys.
        Thread.sleep(60);
    }

    /** Presses a key and waits for its effect to show. */
    static void tap(int key, Check effect) throws Exception {
        press(key);
        await("key " + key + " to act", 2000, effect);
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
                throw new AssertionError("timed out waiting for " + what + " (loadState " + GameCanvas.loadState
                        + ", state " + GameCanvas.state + ", player " + get("currentPlayer") + ", focus " + GameCanvas.focus + ")");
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
        // Works the same for byte, short and int fields.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }
}
