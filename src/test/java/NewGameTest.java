import static org.junit.Assert.*;

import org.junit.Test;

/** New games: each ruler and each kingdom, one after another in the same run. */
public class NewGameTest extends MidletTest {
    // start cells (col, row) of players 0, 1, 2 per kingdom, as loadLevel places them
    static final int[][][] STARTS = {
            {{11, 15}, {8, 12}, {9, 4}},
            {{10, 10}, {1, 13}, {13, 1}},
            {{7, 7}, {13, 14}, {2, 16}}};

    @Test
    public void eachKingdomAndRulerStartsOnItsBoardAfterTheGameBefore() throws Exception {
        toMainMenu();
        for (int country = 1; country <= 3; country++) {
            // Tying the ruler to the country lets three games cover each ruler and each kingdom
            // once.
            int ruler = country - 1;
            newGame(ruler, country);
            assertEquals(country, GameCanvas.countryId);
            assertEquals(ruler, num("activeRuler"));
            // nothing is left over from the game before
            assertEquals(-1, num("puppeteer"));
            assertFalse((Boolean) get("extraTurn"));
            assertEquals(0, num("codeState"));
            BuildingData[] players = (BuildingData[]) get("players");
            byte[][] tiles = (byte[][]) get("tileCodes");
            for (int p = 0; p < 3; p++) {
                assertEquals(STARTS[country - 1][p][0], players[p].col);
                assertEquals(STARTS[country - 1][p][1], players[p].row);
                // on a walkable road cell, facing down
                int tile = tiles[players[p].row][players[p].col];
                // Codes below 4 and codes 7, 8, 9 and 13 are not road a player may start on.
                assertTrue("start tile " + tile, tile >= 4 && tile != 7 && tile != 8 && tile != 9 && tile != 13);
                assertEquals(1, players[p].heading);
                assertEquals(6000, players[p].cash);
                assertEquals(6000, players[p].savings);
                for (int c = 0; c < 5; c++) {
                    // All five card slots start filled with an id from 1 to 12; 0 would mean an
                    // empty slot.
                    assertTrue(players[p].cards[c] >= 1 && players[p].cards[c] <= 12);
                }
            }
            CityMap map = (CityMap) get("mapData");
            assertEquals(15, tiles[map.prisonRow][map.prisonCol]);
            assertEquals(14, tiles[map.hospitalRow][map.hospitalCol]);

            awaitHumanTurn();
            // From focus 1, right goes to 2, then left twice goes through 1 to 3, whose OK opens
            // the system menu.
            press(-4);
            press(-3);
            press(-3);
            assertEquals(3, GameCanvas.focus);
            press(-5);
            await("the system menu", 5000, () -> GameCanvas.state == 10);
            // Two down and OK reach the leave confirmation, state 18.
            press(-2, 2);
            press(-5);
            assertEquals(18, GameCanvas.state);
            // leave with a puppet move, a park extra turn and a key code half typed
            set("puppeteer", (byte) 2);
            set("extraTurn", true);
            set("codeState", 3);
            // The left soft key confirms leaving. The next pass checks that the values set above
            // were reset by its new game.
            press(-6);
            assertEquals(2, GameCanvas.loadState);
        }
    }
}
