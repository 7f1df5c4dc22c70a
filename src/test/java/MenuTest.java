/*
 * Drives the game's intro and menus with key presses and one touch, reading its private fields by
 * name through the base class helpers. The tests run in name order on one running game, so each
 * starts where the last one stopped: a leaves the main menu shown on its first item, which b
 * checks, and f goes back from the start menu so g starts on the main menu. Key codes -1, -2, -5
 * and -7 serve here as up, down, OK and the right soft key, and 42 as the star key.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The intro and the main menus, played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MidletTest {

    @Test
    public void a_startsThroughTheIntroToTheMainMenuAndTheStartMenu() throws Exception {
        await("sound prompt", 20000, () -> num("introStep") == 1);
        // a touch on the bottom-right corner is the right soft key: no sound
        display.callSerially(() -> canvas.pointerPressed(220, 300));
        await("main menu", 20000, () -> GameCanvas.loadState == 2);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, (byte[]) get("menuItems"));
        // Declining sound at the prompt leaves the music off, which e relies on.
        assertFalse(GameCanvas.musicOn);
        press(-5);
        assertEquals(2, num("menuType"));
        // no saved game yet: new game, ranking, back
        assertArrayEquals(new byte[] {6, 8, 9}, (byte[]) get("menuItems"));
        // Item 9 is the back entry; it returns from the start menu (type 2) to the main menu (type
        // 1).
        select(9);
        press(-5);
        assertEquals(1, num("menuType"));
    }

    @Test
    public void b_upAndDownWrapAround() throws Exception {
        assertEquals(0, GameCanvas.menuIndex);
        press(-1);
        // Up from the first of six items wraps to the last, index 5, and down then wraps back to
        // 0.
        assertEquals(5, GameCanvas.menuIndex);
        press(-2);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void c_helpTurnsItsSixPagesAndCloses() throws Exception {
        select(1);
        press(-5);
        assertTrue((Boolean) get("dialogOpen"));
        assertEquals(0, num("helpPage"));
        String first = ((Vector) get("dialogLines")).elementAt(0).toString();
        press(-5);
        assertEquals(1, num("helpPage"));
        assertNotEquals(first, ((Vector) get("dialogLines")).elementAt(0).toString());
        // Five more OK presses from page 1 pass pages 2 to 5 and wrap to page 0, which shows the
        // help has six pages.
        press(-5, 5);
        assertEquals(0, num("helpPage"));
        assertEquals(first, ((Vector) get("dialogLines")).elementAt(0).toString());
        press(-7);
        assertFalse((Boolean) get("dialogOpen"));
        assertNull(get("dialogLines"));
        // text without a closing newline keeps its last character, on a new line when it overflows
        Method wrap = GameCanvas.class.getDeclaredMethod("wrapText", String.class, int.class, Font.class);
        wrap.setAccessible(true);
        // The width fits exactly "ab", so a third character must start a second line.
        int width = GameCanvas.font.charWidth('a') + GameCanvas.font.charWidth('b');
        assertEquals(Arrays.asList("ab"), wrap.invoke(null, "ab", width, GameCanvas.font));
        assertEquals(Arrays.asList("ab", "c"), wrap.invoke(null, "abc", width, GameCanvas.font));
    }

    @Test
    public void d_aboutOpensAndCloses() throws Exception {
        select(2);
        press(-5);
        assertTrue((Boolean) get("dialogOpen"));
        press(-7);
        assertFalse((Boolean) get("dialogOpen"));
    }

    @Test
    public void e_settingsSwitchTheMusic() throws Exception {
        select(4);
        press(-5);
        assertTrue((Boolean) get("dialogOpen"));
        assertFalse(GameCanvas.musicOn);
        press(-5);
        assertTrue(GameCanvas.musicOn);
        press(-5);
        assertFalse(GameCanvas.musicOn);
        // the star key switches it on each press
        press(42);
        assertTrue(GameCanvas.musicOn);
        press(42);
        assertFalse(GameCanvas.musicOn);
        press(-7);
        assertFalse((Boolean) get("dialogOpen"));
    }

    @Test
    public void f_rankingDeletesTheMarkedRow() throws Exception {
        // rulers, rounds and scores of four entries
        int[] table = {0, 1, 2, 0, 10, 20, 30, 40, 9000, 8000, 7000, 6000};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : table) {
            out.writeInt(v);
        }
        RecordStore rank = RecordStore.openRecordStore("rank", true);
        rank.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        rank.closeRecordStore();

        GameCanvas.menuIndex = 0;
        press(-5);
        select(8);
        press(-5);
        assertArrayEquals(table, (int[]) get("rankData"));
        // the marker wraps round the four rows
        press(-2, 4);
        assertEquals(0, num("pendingIndex"));
        press(-2);
        assertEquals(1, num("pendingIndex"));
        press(-5);
        // the last slot is freed: no ruler, no rounds, no money
        int[] expected = {0, 2, 0, -1, 10, 30, 40, 0, 9000, 7000, 6000, 0};
        assertArrayEquals(expected, (int[]) get("rankData"));
        press(-7);
        select(8);
        press(-5);
        // The table read on reopening still lacks the row, so the deletion outlasts the screen.
        assertArrayEquals(expected, (int[]) get("rankData"));
        press(-7);
        select(9);
        press(-5);
    }

    @Test
    public void g_moreGamesEndsTheMidlet() throws Exception {
        select(3);
        press(-5);
        // Item 3 is more games, and choosing it from the main menu ends the MIDlet, so this test
        // runs last.
        await("the MIDlet to end", 5000, () -> Main.instance == null);
    }
}
