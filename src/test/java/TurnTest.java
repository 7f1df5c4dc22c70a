import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Turns on the first board (map1.map) as 孙权 (player 0): action bar, roll and walk, park, computer players, map view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest extends MidletTest {

    /** A random whose every draw is n, so randomIndex(6) + 1 rolls n + 1. */
    static Random fixed(int n) {
        // Only nextInt() is overridden; every other draw still comes from a real Random.
        return new Random() {
            @Override
            public int nextInt() {
                return n;
            }
        };
    }

    static BuildingData player(int i) throws Exception {
        return ((BuildingData[]) get("players"))[i];
    }

    static int[] cell(int i) throws Exception {
        return new int[] {player(i).col, player(i).row};
    }

    /** The camera centres a player's cell at (120, 240). */
    static void assertCameraOn(int i) throws Exception {
        BuildingData p = player(i);
        // cellX and cellY give each cell's pixel position on the board.
        assertEquals(120 - ((int[][]) get("cellX"))[p.row][p.col], GameCanvas.scrollX);
        assertEquals(240 - ((int[][]) get("cellY"))[p.row][p.col], GameCanvas.scrollY);
    }

    @Test
    public void a_actionBarCyclesItsFourIconsBothWays() throws Exception {
        toMainMenu();
        newGame(0, 1);
        awaitHumanTurn();
        // Right cycles 1, 2, 4, 3, and left runs the same cycle backwards.
        int[] right = {2, 4, 3, 1};
        for (int f : right) {
            press(-4);
            assertEquals(f, GameCanvas.focus);
        }
        int[] left = {3, 4, 2, 1};
        for (int f : left) {
            press(-3);
            assertEquals(f, GameCanvas.focus);
        }
    }

    @Test
    public void b_rollWalksThatManyRoadCellsWithTheCameraAndPassesTheTurn() throws Exception {
        // 孙权 starts at (11,15) facing down; below is grass, so he turns left along row 15
        assertArrayEquals(new int[] {11, 15}, cell(0));
        int x0 = GameCanvas.scrollX;
        int y0 = GameCanvas.scrollY;
        // empty hands and a fixed roll of 3 keep the computer players' turns the same every run
        for (int i = 0; i < 3; i++) {
            Arrays.fill(player(i).cards, (byte) 0);
        }
        set("random", fixed(2));
        press(-5);
        await("the dice", 5000, () -> GameCanvas.state == 2);
        assertEquals(3, num("diceValue"));
        await("the walk to end", 20000, () -> player(0).col == 8 && GameCanvas.state != 1);
        assertArrayEquals(new int[] {8, 15}, cell(0));
        // Heading 2 is the left turn taken onto row 15.
        assertEquals(2, player(0).heading);
        // three cells towards col - 1, 20 x 10 px each
        assertEquals(x0 + 60, GameCanvas.scrollX);
        assertEquals(y0 + 30, GameCanvas.scrollY);
        await("the next player", 5000, () -> num("currentPlayer") == 1 && GameCanvas.state != 7 && GameCanvas.state != 1);
        assertCameraOn(1);
        // The money shown belongs to the player whose turn it is.
        assertEquals(player(1).cash, num("cash"));
        assertEquals(player(1).savings, num("savings"));
        // a sprite part is cut from its sheet rectangle (1,0) and drawn at its offset (2,1)
        Image sheet = Image.createRGBImage(new int[] {0xFF0000, 0x00FF00}, 2, 1, false);
        SpriteAnimation part = new SpriteAnimation(sheet, "part.bin");
        part.setSequence(0);
        Image target = Image.createImage(4, 4);
        part.paint(target.getGraphics(), 0, 0, 0);
        int[] pixels = new int[16];
        target.getRGB(pixels, 0, 4, 0, 0, 4, 4);
        // The sheet is red at (0,0) and green at (1,0). The part cut from (1,0) and drawn at (2,1)
        // lands on pixel 1 * 4 + 2 = 6 of the 4 x 4 target.
        assertEquals(0x00FF00, pixels[6] & 0xFFFFFF);
    }

    @Test
    public void c_parkGivesTheSamePlayerASecondMove() throws Exception {
        awaitHumanTurn();
        // two cells down the left road from (1,2) end on the park at (1,4)
        player(0).col = 1;
        player(0).row = 2;
        player(0).heading = 1;
        GameCanvas.cursorCol = 1;
        GameCanvas.cursorRow = 2;
        set("random", fixed(1));
        press(-5);
        await("the dice", 5000, () -> GameCanvas.state == 2);
        // The second move is used up, so extraTurn is false again while the same player is back at
        // the action bar.
        await("a second move", 20000, () -> GameCanvas.state == 3 && GameCanvas.focus == 1);
        assertArrayEquals(new int[] {1, 4}, cell(0));
        assertEquals(0, num("currentPlayer"));
        assertFalse((Boolean) get("extraTurn"));
        press(-5);
        await("the next player", 20000, () -> num("currentPlayer") == 1);
        // The second roll of 2 goes on from (1,4) to (1,6).
        assertArrayEquals(new int[] {1, 6}, cell(0));
    }

    @Test
    public void d_computerPlayersTakeTheirTurnsForRoundsWithoutAnException() throws Exception {
        set("random", new Random(7));
        int rounds = num("roundCount");
        int[][] from = {cell(1), cell(2)};
        boolean[] moved = new boolean[2];
        // the game's exceptions are printed by the emulator, which then paints on
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            await("five rounds", 180000, () -> {
                if (num("roundCount") >= rounds + 5) {
                    return true;
                }
                boolean human = num("currentPlayer") == 0;
                if (human && GameCanvas.state == 3 && GameCanvas.focus == 1 && !(Boolean) get("showFinger")) {
                    press(-5);
                } else if (human && (GameCanvas.state == 8 || GameCanvas.state == 14)) {
                    // declines what the cell offers: buying, upgrading, the bank
                    press(-7);
                } else if (!human && GameCanvas.state == 9) {
                    // a computer player shows the card it plays and waits for OK
                    press(-5);
                }
                for (int i = 0; i < 2; i++) {
                    moved[i] |= !Arrays.equals(from[i], cell(i + 1));
                }
                return false;
            });
        } finally {
            System.setErr(err);
        }
        // The emulator prints the game's exceptions and keeps painting, so the log is the only
        // place they show.
        assertFalse(log.toString(), log.toString().contains("Exception"));
        assertTrue(moved[0] && moved[1]);
        assertEquals(3, GameCanvas.loadState);
    }

    @Test
    public void e_mapViewOpensScrollsAndReturnsTheCamera() throws Exception {
        awaitHumanTurn();
        int x0 = GameCanvas.scrollX;
        int y0 = GameCanvas.scrollY;
        // the first frame copies the board that the action bar shows, whatever the other buffer holds
        Image board = (Image) get("boardMapImage");
        Image other = (Image) get("bufferImage");
        int[] shown = new int[240 * 320];
        board.getRGB(shown, 0, 240, 0, 0, 240, 320);
        // Filling the other buffer lets a real copy be told apart from what it held before.
        other.getGraphics().fillRect(0, 0, 240, 320);
        set("bufferReady", false);
        press(-7);
        assertEquals(5, GameCanvas.loadState);
        Thread.sleep(200);
        int[] seen = new int[240 * 320];
        other.getRGB(seen, 0, 240, 0, 0, 240, 320);
        assertArrayEquals(shown, seen);
        // each arrow scrolls 20 x 10 px a frame while held: up, down, left, right
        int[][] signs = {{-1, 1}, {1, -1}, {1, 1}, {-1, -1}};
        for (int k = 0; k < 4; k++) {
            int x = GameCanvas.scrollX;
            int y = GameCanvas.scrollY;
            // Called directly rather than serially, so the key stays down across several frames.
            canvas.keyPressed(-1 - k);
            Thread.sleep(200);
            canvas.keyReleased(-1 - k);
            Thread.sleep(60);
            assertEquals(signs[k][0], Integer.signum(GameCanvas.scrollX - x));
            assertEquals(signs[k][1], Integer.signum(GameCanvas.scrollY - y));
        }
        // the action bar's label is gone; a pause and resume come back to the map view as it was
        assertEquals(0, GameCanvas.focus);
        int x1 = GameCanvas.scrollX;
        int y1 = GameCanvas.scrollY;
        // Pausing in the map view sets loadState 4, and the left soft key resumes it with the
        // scroll unchanged.
        Main.instance.pauseApp();
        assertEquals(4, GameCanvas.loadState);
        Main.instance.startApp();
        press(-6);
        assertEquals(5, GameCanvas.loadState);
        assertEquals(x1, GameCanvas.scrollX);
        assertEquals(y1, GameCanvas.scrollY);
        // Leaving the map view puts the camera back where the action bar had it.
        press(-7);
        assertEquals(3, GameCanvas.loadState);
        assertEquals(x0, GameCanvas.scrollX);
        assertEquals(y0, GameCanvas.scrollY);
        assertEquals(1, GameCanvas.focus);
        // the action bar takes keys again
        press(-4);
        assertEquals(2, GameCanvas.focus);
    }
}
