/*
 * Drives a started game through its system menu, saving and continuing, the two ways a game ends,
 * and pausing. The tests run in name order on one emulator and one set of record stores, and each
 * starts where the one before stopped: a leaves the system menu open, which b uses to save and
 * quit, and c, d and e start from the main menu. The static helpers at the end reach into the
 * canvas by reflection to set up a position or compare one.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menus, save and continue, the end of a game, pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends MidletTest {

    @Test
    public void a_systemMenuAndMusicInGame() throws Exception {
        toMainMenu();
        newGame(1, 2);
        awaitHumanTurn();
        // Two presses right move the focus from 1 through 2 to 4, the music icon.
        press(-4, 2);
        assertEquals(4, GameCanvas.focus);
        press(-5);
        await("the music switch", 5000, () -> GameCanvas.state == 11);
        // The sound prompt was answered with sound off, so the first OK turns music on and the
        // second turns it off again.
        press(-5);
        assertTrue(GameCanvas.musicOn);
        press(-5);
        assertFalse(GameCanvas.musicOn);
        press(-7);
        assertEquals(3, GameCanvas.state);
        systemMenu();
        press(-5);
        assertEquals(3, GameCanvas.state);
        assertEquals(1, GameCanvas.focus);
        systemMenu();
        // One step down from the first item opens help, which pages forward with OK and wraps
        // after six pages, so page 5 goes to 0.
        press(-2);
        press(-5);
        assertTrue((Boolean) get("dialogOpen"));
        int page = num("helpPage");
        press(-5);
        assertEquals((page + 1) % 6, num("helpPage"));
        press(-7);
        assertFalse((Boolean) get("dialogOpen"));
        assertEquals(10, GameCanvas.state);
        // One more step down reaches the item that opens state 18; the back key closes it without
        // leaving the system menu.
        press(-2);
        press(-5);
        assertEquals(18, GameCanvas.state);
        press(-7);
        assertEquals(10, GameCanvas.state);
    }

    @Test
    public void b_saveAndContinueRestoreTheGame() throws Exception {
        BuildingData[] players = (BuildingData[]) get("players");
        CityMap map = (CityMap) get("mapData");
        // a game under way: a house of the first computer, statuses, headings, money and cards
        map.types[0] = 3;
        map.owners[0] = 0;
        ((byte[][]) get("tileCodes"))[map.plotRows[0]][map.plotCols[0]] = 1;
        players[0].status = 3;
        players[0].statusTurns = 2;
        players[2].heading = 3;
        players[1].cash = 1234;
        players[1].savings = 5678;
        players[1].cards = new byte[] {12, 0, 3, 0, 7};
        players[1].academies = 2;
        players[1].academyCountdown = 4;
        set("roundCount", 9);
        // The system menu is still on the state-18 item from test a, so this OK opens the leave
        // prompt.
        press(-5);
        // only the left soft key says yes
        press(-5);
        assertEquals(18, GameCanvas.state);
        // Taken before leaving, because the players array is cleared once the main menu is back.
        String before = snapshot();
        press(-6);
        assertEquals(2, GameCanvas.loadState);
        assertEquals(1, num("menuType"));
        assertNull(get("players"));
        byte[] saved = record("RichManIII");
        press(-5);
        // The start menu holds exactly these four item ids; continueGame picks id 7.
        assertArrayEquals(new byte[] {6, 7, 8, 9}, (byte[]) get("menuItems"));
        continueGame();
        assertEquals(before, snapshot());
        assertEquals(1, num("currentPlayer"));
        assertEquals(1, GameCanvas.focus);
        systemMenu();
        press(-2, 2);
        press(-5);
        press(-6);
        // Saving the restored game again must write the same bytes, so a save and a load lose
        // nothing between them.
        assertArrayEquals(saved, record("RichManIII"));
    }

    @Test
    public void c_aBankruptHumanLosesWithoutARankingRow() throws Exception {
        // Read first, so the check at the end shows that a lost game leaves the ranking record
        // untouched.
        byte[] rank = record("rank");
        newGame(0, 1);
        awaitHumanTurn();
        bankrupt(0);
        press(-5);
        assertEquals(16, GameCanvas.state);
        // The end screen opens with the second option selected; one step down picks the one that
        // returns to the start menu (menuType 2).
        assertEquals(1, GameCanvas.menuSelection);
        press(-2);
        press(-5);
        assertEquals(2, GameCanvas.loadState);
        assertEquals(2, num("menuType"));
        assertFalse((Boolean) get("dialogOpen"));
        assertArrayEquals(rank, record("rank"));
        toMain();
    }

    @Test
    public void d_bothComputersBankruptWinsAndRanks() throws Exception {
        // Read as three groups of four: the first holds ruler ids, the second rounds and the third
        // scores, as the expected table below shows.
        int[] table = {1, 2, 0, 1, 3, 8, 12, 20, 900, 800, 700, 600};
        RecordStore store = RecordStore.openRecordStore("rank", false);
        byte[] bytes = ints(table);
        store.setRecord(1, bytes, 0, bytes.length);
        store.closeRecordStore();
        newGame(2, 3);
        awaitHumanTurn();
        BuildingData[] players = (BuildingData[]) get("players");
        CityMap map = (CityMap) get("mapData");
        byte[][] tiles = (byte[][]) get("tileCodes");
        map.types[1] = 2;
        map.owners[1] = 0;
        tiles[map.plotRows[1]][map.plotCols[1]] = 1;
        // Player 0 is bankrupt but player 1 is still in the game, so its plot must be cleared
        // (type 0, owner -1, tile 0) and the game must not reach the win state 15.
        bankrupt(0);
        press(-5);
        assertEquals(0, map.types[1]);
        assertEquals(-1, map.owners[1]);
        assertEquals(0, tiles[map.plotRows[1]][map.plotCols[1]]);
        assertNotEquals(15, GameCanvas.state);
        awaitHumanTurn();
        assertEquals(4, players[0].status);
        set("roundCount", 5);
        bankrupt(1);
        press(-5);
        assertEquals(15, GameCanvas.state);
        int score = players[2].cash + players[2].savings;
        // The new entry (ruler 2, round 5, the human's cash plus savings) lands second, between
        // rounds 3 and 8, and the fourth entry of each group drops off.
        int[] ranked = {1, 2, 2, 0, 3, 5, 8, 12, 900, score, 800, 700};
        assertArrayEquals(ints(ranked), record("rank"));
        // the ranking from the win screen
        assertEquals(1, GameCanvas.menuSelection);
        press(-5);
        assertEquals(2, GameCanvas.loadState);
        assertTrue((Boolean) get("dialogOpen"));
        assertArrayEquals(ranked, (int[]) get("rankData"));
        press(-7);
        assertFalse((Boolean) get("dialogOpen"));
        toMain();
    }

    @Test
    public void e_pauseAndResumeInTheMenusAndInAGame() throws Exception {
        select(4);
        // While paused the game stays in loadState 4 and ignores input; the left soft key leaves
        // it and keeps the menu cursor where it was.
        canvas.hideNotify();
        assertFalse(GameCanvas.inputEnabled);
        assertEquals(4, GameCanvas.loadState);
        canvas.showNotify();
        assertTrue(GameCanvas.inputEnabled);
        press(-6);
        assertEquals(2, GameCanvas.loadState);
        assertEquals(4, GameCanvas.menuIndex);
        select(0);
        press(-5);
        continueGame();
        systemMenu();
        press(-2);
        // Pausing from a menu inside a game also goes to loadState 4, and the sleep lets a few
        // frames of the paused screen run before resuming.
        Main.instance.pauseApp();
        assertFalse(GameCanvas.inputEnabled);
        assertEquals(4, GameCanvas.loadState);
        Thread.sleep(300);
        Main.instance.startApp();
        assertTrue(GameCanvas.inputEnabled);
        // a touch on the bottom-left corner is the left soft key
        display.callSerially(() -> canvas.pointerPressed(10, 300));
        await("the touch to resume", 2000, () -> GameCanvas.loadState == 3);
        assertEquals(10, GameCanvas.state);
        assertEquals(1, GameCanvas.menuSelection);
        // the key that resumed does not act in the game as well
        assertFalse((Boolean) get("dialogOpen"));
        press(-7);
        assertEquals(3, GameCanvas.state);
    }

    /** Opens the system menu from the action bar's dice icon (focus 1). */
    static void systemMenu() throws Exception {
        press(-3);
        assertEquals(3, GameCanvas.focus);
        press(-5);
        await("the system menu", 5000, () -> GameCanvas.state == 10);
    }

    static void continueGame() throws Exception {
        select(7);
        press(-5);
        await("the saved game", 20000, () -> GameCanvas.loadState == 3);
    }

    /** From the start menu back to the main menu. */
    static void toMain() throws Exception {
        select(9);
        press(-5);
        assertEquals(1, num("menuType"));
    }

    /** Player p, out of money, comes to the bankruptcy test at the end of a turn. */
    static void bankrupt(int p) throws Exception {
        BuildingData player = ((BuildingData[]) get("players"))[p];
        player.cash = 0;
        player.savings = 0;
        set("blinkCounter", (byte) 100);
        GameCanvas.state = 7;
        set("currentPlayer", (byte) p);
        await("bankruptcy", 5000, () -> GameCanvas.state == 13);
        assertEquals(4, player.status);
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static byte[] ints(int[] values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < b.length; i++) {
            // Packs each int big-endian, four bytes per value: 900 gives 0, 0, 3 and -124, from
            // the shifts 24, 16, 8 and 0.
            b[i] = (byte) (values[i / 4] >> (24 - 8 * (i % 4)));
        }
        return b;
    }

    /** What a save has to bring back. */
    static String snapshot() throws Exception {
        StringBuilder s = new StringBuilder();
        // Each name is a canvas field read by reflection; a two-dimensional array such as
        // tileCodes is an Object[] and is dumped row by row.
        for (String n : "countryId activeRuler roundCount scrollX scrollY cursorCol cursorRow tileCodes tileHeights entryCols entryRows players mapData".split(" ")) {
            s.append(n).append('=').append(dump(get(n))).append('\n');
        }
        return s.toString();
    }

    static String dump(Object o) throws Exception {
        // Recurses so that nested arrays and arrays of players compare by content rather than by
        // identity, each element ended with a semicolon.
        if (o instanceof Object[]) {
            StringBuilder s = new StringBuilder();
            for (Object e : (Object[]) o) {
                s.append(dump(e)).append(';');
            }
            return s.toString();
        }
        if (o instanceof byte[]) {
            return Arrays.toString((byte[]) o);
        }
        if (o instanceof int[]) {
            return Arrays.toString((int[]) o);
        }
        // Player and map objects are compared field by field in declaration order, since neither
        // is given a text form of its own here.
        if (o instanceof BuildingData || o instanceof CityMap) {
            StringBuilder s = new StringBuilder();
            for (Field f : o.getClass().getDeclaredFields()) {
                // images are reloaded; the rest are the map's scratch values for its paint
                if (f.getType() != Image.class && !" drawX drawY index cameraX cameraY ".contains(" " + f.getName() + " ")) {
                    s.append(f.getName()).append(':').append(dump(f.get(o))).append(' ');
                }
            }
            return s.toString();
        }
        return String.valueOf(o);
    }
}
