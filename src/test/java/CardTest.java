import static org.junit.Assert.*;

import java.util.Random;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The twelve cards on the 魏国 board, the human as 孙权 (player 0): the card list, the cards grouped by
 * what they act on, a computer player's card and a keypad code. One game runs through all tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardTest extends MidletTest {
    /**
     * Players of the one game started in test a; later tests reach them only through this field,
     * so they rely on running in name order.
     */
    static BuildingData[] p;

    /** Puts the given card ids into a player's five slots (0 = empty). */
    static void hand(int who, int... cards) {
        // Slots past the given ids are cleared to 0 and ids past the fifth are ignored, so a call
        // with no ids empties the hand.
        for (int i = 0; i < 5; i++) {
            p[who].cards[i] = (byte) (i < cards.length ? cards[i] : 0);
        }
    }

    /**
     * Slots past the given ids must hold 0, so a call with no ids asserts an empty hand.
     */
    static void assertHand(int who, int... cards) {
        for (int i = 0; i < 5; i++) {
            assertEquals("slot " + i, i < cards.length ? cards[i] : 0, p[who].cards[i]);
        }
    }

    /** Fires the action bar's focused icon; the finger then runs to its last frame. */
    static void fire() throws Exception {
        // Either condition ends the wait, because the finger may already be over, or the bar
        // already gone, when this is polled.
        tap(-5, () -> (Boolean) get("showFinger") || GameCanvas.state != 3);
    }

    /** From the action bar, moves to the card icon and fires it. */
    static void openCards() throws Exception {
        tap(-4, () -> GameCanvas.focus == 2);
        fire();
        await("the card list", 5000, () -> GameCanvas.state == 9 && GameCanvas.actionMode == 1);
    }

    static Check mode(int m) {
        return () -> GameCanvas.state == 9 && GameCanvas.actionMode == m;
    }

    static Check sel(int s) {
        return () -> GameCanvas.menuSelection == s;
    }

    static Check bar() {
        return () -> GameCanvas.state == 3;
    }

    /** Waits for the human's action bar; the card's own timed messages run out on their own. */
    static void awaitBar() throws Exception {
        await("the action bar", 10000, () -> GameCanvas.state == 3 && GameCanvas.focus == 1 && num("currentPlayer") == 0);
    }

    @Test
    public void a_cardListChoosesOpensAndCloses() throws Exception {
        toMainMenu();
        set("random", new Random(5));
        // The random is seeded before the new game, so the game's draws repeat from run to run.
        newGame(0, 1);
        awaitHumanTurn();
        p = (BuildingData[]) get("players");

        // With every slot empty, the card icon gives the state-17 message instead of a list.
        hand(0);
        tap(-4, () -> GameCanvas.focus == 2);
        fire();
        await("no cards", 5000, () -> GameCanvas.state == 17);
        assertEquals("没有錦囊", get("message"));
        awaitBar();

        hand(0, 4, 0, 7, 12);
        openCards();
        // The empty second slot is left out, so list index and slot differ: index 1 is card 7 from
        // slot 2.
        assertArrayEquals(new byte[] {4, 7, 12}, (byte[]) get("menuItems"));
        // Left on the first card and right on the last stay put, so the card list does not wrap.
        press(-3);
        assertEquals(0, num("cardIndex"));
        tap(-4, () -> num("cardIndex") == 1);
        tap(-4, () -> num("cardIndex") == 2);
        press(-4);
        assertEquals(2, num("cardIndex"));
        tap(-3, () -> num("cardIndex") == 1);
        // fire opens 转向术: its target list, starting on the player himself
        tap(-5, mode(2));
        assertEquals(0, GameCanvas.menuSelection);
        // Back from the target list returns to the card list on its first card; a second Back
        // reaches the bar, drops the items and uses no card.
        tap(-7, mode(1));
        assertEquals(0, num("cardIndex"));
        tap(-7, bar());
        assertEquals(1, GameCanvas.focus);
        assertNull(get("menuItems"));
        assertHand(0, 4, 0, 7, 12);
    }

    @Test
    public void b_moneyCardsTaxAndShareWealth() throws Exception {
        // Card 1 is 征税令 and card 3 is 均富令, as the messages below show.
        hand(0, 1, 3);
        p[0].cash = 1000;
        p[1].cash = 5000;
        p[2].cash = 3000;
        openCards();
        // 征税令: the first other player is offered, down moves to 曹操
        tap(-5, mode(2));
        // The target list opens on player 1, so one press down selects 曹操.
        assertEquals(1, GameCanvas.menuSelection);
        tap(-2, sel(2));
        tap(-5, () -> GameCanvas.actionMode != 2);
        assertEquals("对曹操用征税令", get("message"));
        awaitBar();
        // 曹操's 3000 drops to 2400, and those 600 take 孙权 from 1000 to 1600; 刘备 keeps his 5000.
        assertEquals(1600, p[0].cash);
        assertEquals(5000, p[1].cash);
        assertEquals(2400, p[2].cash);
        // The shown cash follows the current player's cash.
        assertEquals(1600, num("cash"));
        // The used card's slot is emptied; the other cards stay in their slots.
        assertHand(0, 0, 3);

        // 均富令 asks, then all three get the average
        openCards();
        tap(-5, mode(6));
        assertEquals("是否用均富令", get("message"));
        tap(-5, bar());
        for (int i = 0; i < 3; i++) {
            // 1600 + 5000 + 2400 = 9000, a third each.
            assertEquals(3000, p[i].cash);
            assertEquals(6000, p[i].savings);
        }
        assertEquals(3000, num("cash"));
        assertHand(0);
    }

    @Test
    public void c_statusCardsOnTheComputerPlayers() throws Exception {
        hand(0, 9, 5, 10, 4, 8);
        openCards();
        tap(-5, mode(2));
        // The used slot drops out of the list, so each reopening starts on the next card in the
        // hand, here 5.
        tap(-2, sel(1));
        tap(-5, () -> GameCanvas.actionMode != 2);
        assertEquals("对刘备用束缚咒", get("message"));
        awaitBar();
        assertEquals(6, p[1].status);
        assertEquals(3, p[1].statusTurns);

        openCards();
        tap(-5, mode(2));
        tap(-2, sel(1));
        tap(-2, sel(2));
        tap(-5, () -> GameCanvas.actionMode != 2);
        awaitBar();
        assertEquals(5, p[2].status);

        // 昏睡咒 puts both opponents to sleep, over their earlier statuses
        openCards();
        tap(-5, mode(6));
        assertEquals("是否用昏睡咒", get("message"));
        tap(-5, bar());
        assertEquals(7, p[1].status);
        assertEquals(7, p[2].status);
        assertEquals(3, p[2].statusTurns);
        // Only the opponents are hit; the user's status stays 0.
        assertEquals(0, p[0].status);

        openCards();
        tap(-5, mode(2));
        tap(-2, sel(1));
        tap(-5, () -> GameCanvas.actionMode != 2);
        awaitBar();
        assertEquals(1, p[1].status);
        assertEquals(3, p[1].statusTurns);

        // 陷害: 刘备, now in hospital, is skipped in the list
        openCards();
        tap(-5, mode(2));
        tap(-2, sel(2));
        tap(-5, () -> GameCanvas.actionMode != 2);
        awaitBar();
        assertEquals(3, p[2].status);
        assertEquals(3, p[2].statusTurns);
        assertHand(0);

        // with nobody left to tax, 征税令 says so and stays in the hand
        hand(0, 1);
        openCards();
        tap(-5, mode(7));
        assertEquals("没有锦囊", get("message"));
        awaitBar();
        assertHand(0, 1);
    }

    @Test
    public void d_landCardsSeizeAndSplitTheBuildingAtHand() throws Exception {
        // building 6 (plot 10,6) is 刘备's level-2 house; 孙权 stands on its entry cell 11,6
        CityMap map = (CityMap) get("mapData");
        byte[][] tiles = (byte[][]) get("tileCodes");
        // Owners, types and tiles must agree: the plot tile holds owner + 1, so 2 for 刘备, 1 for 孙权
        // and 0 for no owner.
        map.owners[6] = 1;
        map.types[6] = 2;
        tiles[6][10] = 2;
        p[0].col = 11;
        p[0].row = 6;
        // The cursor and buildingIndex are set along with the position, because the card acts on
        // the building at hand.
        GameCanvas.cursorCol = 11;
        GameCanvas.cursorRow = 6;
        set("buildingIndex", (byte) 6);
        hand(0, 11, 11, 2);

        openCards();
        tap(-5, mode(6));
        assertEquals("是否用征地令", get("message"));
        tap(-5, bar());
        assertEquals(0, map.owners[6]);
        assertEquals(2, map.types[6]);
        // Seizing keeps the level-2 house and moves only the owner, so the tile becomes 1.
        assertEquals(1, tiles[6][10]);
        assertHand(0, 0, 11, 2);

        // the second 征地令 finds his own land: it says so and stays
        openCards();
        tap(-5, mode(7));
        assertEquals("不能用征地令", get("message"));
        awaitBar();
        assertHand(0, 0, 11, 2);

        openCards();
        // Index 0 is now the remaining 征地令, and index 1 is 地裂术.
        tap(-4, () -> num("cardIndex") == 1);
        tap(-5, mode(6));
        assertEquals("是否用地裂术", get("message"));
        tap(-5, bar());
        // Splitting clears all three: no owner (-1), type 0 and tile 0.
        assertEquals(-1, map.owners[6]);
        assertEquals(0, map.types[6]);
        assertEquals(0, tiles[6][10]);
        assertHand(0, 0, 11);
    }

    @Test
    public void e_movementCardsTurnDiceAndPuppet() throws Exception {
        // 转向术 on himself: heading down becomes up, then 骰子术 with face 2 walks two cells up
        hand(0, 7, 6);
        // Heading 1 is down and 0 is up.
        assertEquals(1, p[0].heading);
        int round = num("roundCount");
        openCards();
        tap(-5, mode(2));
        tap(-5, () -> GameCanvas.actionMode != 2);
        awaitBar();
        assertEquals(0, p[0].heading);
        openCards();
        tap(-5, mode(9));
        // Up raises the die face until it shows 2.
        tap(-1, () -> num("diceFace") == 2);
        tap(-5, () -> GameCanvas.actionMode != 9);
        assertEquals("孙权用骰子术", get("message"));
        await("the walk", 10000, () -> GameCanvas.state == 1);
        assertHand(0);
        // 刘备 in hospital and 曹操 in prison lose their turns: the next round is 孙权's again
        await("the next round", 10000, () -> num("roundCount") > round);
        // Two cells up from row 6 on column 11.
        assertEquals(11, p[0].col);
        assertEquals(4, p[0].row);

        // 傀儡术 with face 2 walks 刘备, then 刘备 has his own turn; 曹操 sits in prison for test f
        awaitHumanTurn();
        // 刘备 wakes, and 曹操 gets nine prison turns so he is still inside in test f.
        p[1].status = 0;
        p[2].status = 3;
        p[2].statusTurns = 9;
        // 孙权 must be the richer for test f; 曹操's odd 123 shows he is left out of the share, and
        // 刘备's card 3 is what he plays there.
        p[0].cash = 9000;
        p[1].cash = 1000;
        p[2].cash = 123;
        hand(0, 12);
        hand(1, 3);
        hand(2);
        int col = p[1].col, row = p[1].row;
        openCards();
        tap(-5, mode(2));
        assertEquals(1, GameCanvas.menuSelection);
        tap(-5, mode(9));
        tap(-1, () -> num("diceFace") == 2);
        tap(-5, () -> GameCanvas.actionMode != 9);
        assertEquals("孙权对刘备用傀儡术", get("message"));
        await("the puppet walk", 10000, () -> GameCanvas.state == 1);
        assertEquals(1, num("currentPlayer"));
        // The walk is made as 刘备 (currentPlayer 1) while puppeteer holds 孙权; it is -1 again once
        // 刘备's own turn starts.
        assertEquals(0, num("puppeteer"));
        byte[] dirs = (byte[]) get("pathDirs");
        assertEquals(2, dirs.length);
        // Direction codes as pathDirs uses them: 0 up, 1 down, 2 left, 3 right. Their sum gives
        // where 刘备 must stand.
        for (byte d : dirs) {
            col += d == 2 ? -1 : d == 3 ? 1 : 0;
            row += d == 0 ? -1 : d == 1 ? 1 : 0;
        }
        assertHand(0);
        // the run loop sets state 9 before the card's message
        await("刘备's own turn", 20000, () -> GameCanvas.state == 9 && num("puppeteer") == -1 && get("message") != null);
        assertEquals(1, num("currentPlayer"));
        assertEquals(col, p[1].col);
        assertEquals(row, p[1].row);
    }

    @Test
    public void f_computerPlaysShareWealthAfterTheHumansOk() throws Exception {
        // 刘备 is poorer than 孙权; 曹操 in prison does not share
        assertEquals(10, GameCanvas.actionMode);
        // actionMode 10 keeps 刘备's card on screen until the human's OK.
        assertEquals("刘备用均富令", get("message"));
        int w0 = p[0].cash, w1 = p[1].cash;
        assertTrue(w0 > w1);
        // OK lets the card be played, which empties 刘备's first slot.
        tap(-5, () -> p[1].cards[0] == 0);
        // Integer division: an odd sum loses its half unit.
        assertEquals((w0 + w1) / 2, p[0].cash);
        assertEquals((w0 + w1) / 2, p[1].cash);
        assertEquals(123, p[2].cash);
        // the cash shown (and used on landing) is still 刘备's
        assertEquals(p[1].cash, num("cash"));
    }

    @Test
    public void g_keypadCodeGivesACard() throws Exception {
        awaitHumanTurn();
        hand(0, 2);
        // 1 9 8 3 arms, 0 1 gives 征税令 into the first empty slot
        for (int key : new int[] {49, 57, 56, 51, 48, 49}) {
            press(key);
        }
        // Slot 0 is taken, so card 1 goes into slot 1.
        assertHand(0, 2, 1);
        // The code state resets, and the action bar stays open.
        assertEquals(0, num("codeState"));
        assertEquals(3, GameCanvas.state);
    }
}
