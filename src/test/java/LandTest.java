import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Land and cells on the 魏国 board (/map1.map) as 孙权 (player 0). Each test puts a player on a cell next
 * to where the job happens, fixes the draws of the game's random, hands him the turn through the
 * game's own turn change and plays it with the keys. The computer players sleep (status 7) unless a
 * test wakes one, so the human's turns follow each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LandTest extends MidletTest {
    static final int HUMAN = 0;
    /**
     * roundCount when the last turn was handed over; endTurn waits for it to grow.
     */
    static int round;

    /** A random whose nextInt gives the values in turn, then the last one again. */
    static class Draws extends Random {
        final int[] values;
        int next;

        Draws(int... values) {
            this.values = values;
        }

        @Override
        public int nextInt() {
            // next keeps growing, but min pins the index to the last value.
            return values[Math.min(next++, values.length - 1)];
        }
    }

    @Before
    public void board() throws Exception {
        // @Before runs before every test, but the game is built once; later tests keep the board,
        // money and plots the earlier ones left.
        if (GameCanvas.loadState != 3) {
            toMainMenu();
            // newGame(HUMAN, 1): OK on 开始, 新游戏, 孙权, 魏国
            for (int m = 1; m <= 4; m++) {
                int menu = m;
                // Each OK counts as done once the menu has moved past m, or once loading has begun
                // after the last one.
                tap(-5, () -> num("menuType") > menu || GameCanvas.loadState != 2);
            }
            await("the board", 20000, () -> GameCanvas.loadState == 3);
        }
        awaitHumanTurn();
        // The computers are put back to sleep each time, because a test may wake one.
        sleepComputers();
    }

    /** OK's effect: the finger animation runs, or what it leads to has come. */
    static Check finger(Check next) {
        // The finger may already be over when this is polled, so the state it leads to also ends
        // the wait.
        return () -> (Boolean) get("showFinger") || next.ok();
    }

    static void digit(int key, int index, int value) throws Exception {
        tap(key, () -> ((byte[]) get("digits"))[index] == value);
    }

    /**
     * Moves the digit cursor right from index 0, confirming each step before the next press.
     */
    static void toDigit(int index) throws Exception {
        for (int i = 1; i <= index; i++) {
            int to = i;
            tap(-3, () -> num("digitIndex") == to);
        }
    }

    static BuildingData p(int i) throws Exception {
        return ((BuildingData[]) get("players"))[i];
    }

    static CityMap map() throws Exception {
        return (CityMap) get("mapData");
    }

    /**
     * tileCodes is indexed row first, unlike this method's parameters.
     */
    static byte tile(int col, int row) throws Exception {
        return ((byte[][]) get("tileCodes"))[row][col];
    }

    /**
     * Status 7 for 99 turns keeps them skipped, and empty hands keep them from playing cards.
     */
    static void sleepComputers() throws Exception {
        for (int i = 1; i < 3; i++) {
            p(i).status = 7;
            p(i).statusTurns = 99;
            p(i).cards = new byte[5];
        }
    }

    /** Sets building k's type and owner (-1 none) and its plot tile as buying does. */
    static void plot(int k, int type, int owner) throws Exception {
        CityMap m = map();
        m.types[k] = (byte) type;
        // The tile is owner + 1: 0 with no owner, 1 for the human, 2 for 刘备 and 3 for 曹操.
        m.owners[k] = (byte) owner;
        ((byte[][]) get("tileCodes"))[m.plotRows[k]][m.plotCols[k]] = (byte) (owner + 1);
    }

    static void money(int who, int cash, int savings) throws Exception {
        p(who).cash = cash;
        p(who).savings = savings;
    }

    /**
     * From the human's action bar, gives the turn to player who on (col, row) heading as given, with
     * the random's draws fixed (the first is the die: value + 1 steps). The turn change passes the
     * sleepers, so it comes to the human again, or to the computer woken here.
     */
    static void turn(int who, int col, int row, int heading, int... draws) throws Exception {
        BuildingData pl = p(who);
        pl.col = (byte) col;
        pl.row = (byte) row;
        pl.heading = (byte) heading;
        // Status 0 wakes a sleeping computer, so the turn change stops at him.
        pl.status = 0;
        set("random", new Draws(draws));
        set("blinkCounter", (byte) 0);
        // State 7 starts the game's own turn change.
        GameCanvas.state = 7;
        await("the turn of " + who, 10000, () -> num("currentPlayer") == who && GameCanvas.state == 3);
        // Read after the turn starts, so endTurn waits for a later round.
        round = num("roundCount");
    }

    /** The human's turn on (col, row), rolled with OK. */
    static void walk(int col, int row, int heading, int... draws) throws Exception {
        turn(HUMAN, col, row, heading, draws);
        // OK rolls, and the first draw gives the steps.
        tap(-5, finger(() -> GameCanvas.state != 3));
    }

    /** Waits for the human's next turn, then lets the computers sleep again. */
    static void endTurn() throws Exception {
        await("the next round", 30000, () -> num("roundCount") > round && num("currentPlayer") == HUMAN
                && GameCanvas.state == 3 && GameCanvas.focus == 1);
        sleepComputers();
    }

    /** Waits for the state, and a paint more for the fields the game sets after it. */
    static void awaitState(int state) throws Exception {
        await("state " + state, 15000, () -> GameCanvas.state == state);
        // Fields set after the state change show up within one more paint.
        Thread.sleep(100);
    }

    @Test
    public void a_buyLandAsHouseOrMarketByHeightOrDecline() throws Exception {
        plot(0, 0, -1);
        plot(1, 0, -1);
        plot(2, 0, -1);
        money(HUMAN, 6000, 6000);
        // building 0: plot (2,2) height 1, baseCost 40, entry (2,1)
        walk(1, 1, 3, 0);
        // Heading 3 is right, and draw 0 is one step, onto the entry (2,1).
        awaitState(8);
        assertEquals(1, GameCanvas.phase);
        assertEquals(0, num("buildingIndex"));
        tap(-5, finger(() -> GameCanvas.eventType == 2));
        await("the house/market menu", 5000, () -> GameCanvas.eventType == 2);
        assertArrayEquals(new boolean[] {true, true}, (boolean[]) get("choiceChecked"));
        tap(-5, finger(() -> GameCanvas.phase == 4));
        endTurn();
        // The house costs 90, which is baseCost 40 + 50.
        assertEquals(6000 - 90, p(HUMAN).cash);
        assertEquals(1, map().types[0]);
        assertEquals(0, map().owners[0]);
        assertEquals(1, tile(2, 2));

        // building 1 (entry (3,1)): Back declines
        walk(2, 1, 3, 0);
        awaitState(8);
        // Back declines the purchase, and nothing is paid.
        tap(-7, () -> GameCanvas.state != 8);
        endTurn();
        assertEquals(-1, map().owners[1]);
        assertEquals(5910, p(HUMAN).cash);

        // building 2: plot (4,2) height 2, baseCost 70; two steps from (2,1), past building 1
        walk(2, 1, 3, 1);
        awaitState(8);
        assertEquals(2, num("buildingIndex"));
        tap(-5, finger(() -> GameCanvas.eventType == 2));
        await("the house/market menu", 5000, () -> GameCanvas.eventType == 2);
        // Selection 1 is the market, type 6, for 70 + 100 = 170.
        tap(-2, () -> GameCanvas.menuSelection == 1);
        tap(-5, finger(() -> GameCanvas.phase == 4));
        endTurn();
        assertEquals(5910 - 170, p(HUMAN).cash);
        assertEquals(6, map().types[2]);
        assertEquals(1, tile(4, 2));

        // the computer 刘备 buys by himself: building 4, plot (7,3) height 3, baseCost 100;
        // cash above the market price + his 10% reserve, randomIndex(4) = 1 -> a house for 150
        plot(4, 0, -1);
        money(1, 6000, 6000);
        // Draw 0 moves one step right, onto (7,4). randomIndex(4) then gets 1, and so does every
        // later draw.
        turn(1, 6, 4, 3, 0, 1);
        endTurn();
        // 6000 - 150, where 150 = 100 + 50.
        assertEquals(5850, p(1).cash);
        assertEquals(1, map().types[4]);
        assertEquals(1, map().owners[4]);
        assertEquals(2, tile(7, 3));
    }

    @Test
    public void b_upgradeHouseOneToTwoToThree() throws Exception {
        // building 3: plot (5,2) height 2, baseCost 70, entry (5,1)
        plot(3, 1, HUMAN);
        money(HUMAN, 6000, 6000);
        // Level 2 costs 70 + 100, and level 3 costs 70 + 200.
        String[] prices = {"170", "270"};
        for (int level = 2; level <= 3; level++) {
            walk(4, 1, 3, 0);
            awaitState(8);
            assertEquals(2, GameCanvas.phase);
            tap(-5, finger(() -> GameCanvas.actionState == 2));
            await("the price", 5000, () -> GameCanvas.actionState == 2);
            assertEquals(prices[level - 2], ((String[]) get("choiceNames"))[0]);
            tap(-5, finger(() -> GameCanvas.phase == 4));
            endTurn();
            assertEquals(level, map().types[3]);
        }
        assertEquals(6000 - 170 - 270, p(HUMAN).cash);
    }

    @Test
    public void c_upgradeMarketToAcademyBankInn() throws Exception {
        // building 5: plot (8,3) h3 entry (8,4); 6: plot (10,6) h1 entry (11,6); 7: plot (10,7) h2 entry (11,7)
        plot(5, 6, HUMAN);
        plot(6, 6, HUMAN);
        plot(7, 6, HUMAN);
        money(HUMAN, 6000, 6000);
        p(HUMAN).academies = 0;
        // from col, row, heading onto building k: new type, baseCost
        int[][] walks = {{7, 4, 3, 5, 4, 100}, {11, 5, 1, 6, 7, 40}, {11, 6, 1, 7, 5, 70}};
        int cash = 6000;
        // Each walks row holds: start col, row, heading, building, new type, baseCost. Pass i
        // picks menu row i: academy 4, bank 7, inn 5.
        for (int i = 0; i < 3; i++) {
            int[] w = walks[i];
            walk(w[0], w[1], w[2], 0);
            awaitState(8);
            tap(-5, finger(() -> GameCanvas.actionState == 4));
            await("the market menu", 5000, () -> GameCanvas.actionState == 4);
            assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) get("choiceChecked"));
            for (int j = 1; j <= i; j++) {
                int to = j;
                tap(-2, () -> GameCanvas.menuSelection == to);
            }
            tap(-5, finger(() -> GameCanvas.phase == 4));
            endTurn();
            // Each upgrade costs baseCost + 250, for example 100 + 250 = 350 for the academy.
            cash -= w[5] + 250;
            assertEquals(w[4], map().types[w[3]]);
            assertEquals(cash, p(HUMAN).cash);
        }
        // Only the academy counts in academies.
        assertEquals(1, p(HUMAN).academies);
    }

    @Test
    public void d_ownBankDepositsAndWithdrawsTheAmountTyped() throws Exception {
        // building 8: plot (10,8) h2, entry (11,8)
        plot(8, 7, HUMAN);
        money(HUMAN, 6000, 6000);
        walk(11, 7, 1, 0);
        awaitState(8);
        assertEquals(5, GameCanvas.actionState);
        // The menu opens on selection 1, 存钱.
        assertEquals(1, GameCanvas.menuSelection);
        tap(-5, () -> GameCanvas.actionState == 6);
        // Back returns to the menu on 存钱, and OK opens the deposit again
        tap(-7, () -> GameCanvas.actionState == 5);
        assertEquals(1, GameCanvas.menuSelection);
        tap(-5, () -> GameCanvas.actionState == 6);
        // the amount starts as the cash, 006000; the thousands digit down to 5
        assertArrayEquals(new byte[] {0, 0, 0, 6, 0, 0}, (byte[]) get("digits"));
        toDigit(3);
        press(-1); // 7000 is more than the cash: refused
        digit(-2, 3, 5);
        tap(-5, () -> GameCanvas.actionState == 8);
        endTurn();
        // 6000 - 5000 in cash, and 6000 + 5000 in savings.
        assertEquals(1000, p(HUMAN).cash);
        assertEquals(11000, p(HUMAN).savings);

        walk(11, 7, 1, 0);
        awaitState(8);
        tap(-2, () -> GameCanvas.menuSelection == 2);
        tap(-5, () -> GameCanvas.actionState == 6);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 0}, (byte[]) get("digits"));
        toDigit(4);
        // Index 4 down to 0 leaves 1000, the sum the message reports.
        digit(-2, 4, 0);
        tap(-5, () -> GameCanvas.actionState == 8);
        assertTrue(((String) get("message")).endsWith("取出了银两1000"));
        endTurn();
        assertEquals(2000, p(HUMAN).cash);
        assertEquals(10000, p(HUMAN).savings);
    }

    @Test
    public void e_bankCellWhileWalkingAndTheComputersRule() throws Exception {
        // the bank cell (11,10): the human deposits on the way and walks on to (11,11)
        money(HUMAN, 3000, 6000);
        // Draw 1 is two steps down, over the bank cell (11,10) onto (11,11).
        walk(11, 9, 1, 1);
        awaitState(14);
        // The menu opens on 2; up moves to 1, the deposit.
        assertEquals(2, GameCanvas.menuSelection);
        tap(-1, () -> GameCanvas.menuSelection == 1);
        tap(-5, () -> GameCanvas.subState == 2);
        toDigit(3);
        digit(-2, 3, 2);
        tap(-5, () -> GameCanvas.subState == 3);
        // The shown cash is 3000 - 2000 even before the screen closes.
        assertEquals(1000, num("cash"));
        tap(-5, () -> GameCanvas.state != 14);
        endTurn();
        assertEquals(1000, p(HUMAN).cash);
        assertEquals(8000, p(HUMAN).savings);
        assertEquals(11, p(HUMAN).col);
        assertEquals(11, p(HUMAN).row);

        // 刘备 passes it with savings above 2000: half comes out, then he buys building 8
        // (baseCost 70) with the cash he holds: a house (randomIndex(4) = 1) for 120
        plot(8, 0, -1);
        money(1, 6000, 6000);
        // Heading 0 is up and draw 2 is three steps, past (11,10) onto (11,8), building 8's entry;
        // the last 1 is randomIndex(4).
        turn(1, 11, 11, 0, 2, 1);
        endTurn();
        assertEquals(1, map().owners[8]);
        assertEquals(3000, p(1).savings);
        // 6000 + 3000 from savings, less the house at 70 + 50.
        assertEquals(9000 - 120, p(1).cash);
    }

    @Test
    public void f_tollAlongTheStreetOfTheOwner() throws Exception {
        // plots (2,2) (3,2) (4,2) (5,2) are one street; 刘备 owns a house of level 1 and one of
        // level 2 on it, 曹操 a level-3 house; landing on building 1 (height 1, baseCost 40)
        plot(0, 1, 1);
        plot(1, 2, 1);
        plot(2, 3, 2);
        plot(3, 0, -1);
        money(HUMAN, 100, 6000);
        int owner = p(1).savings;
        // Draw 1 is two steps, onto building 1's entry (3,1).
        walk(1, 1, 3, 1);
        awaitState(8);
        int toll = 80 + 50 + 80 + 100;
        assertEquals("孙权付过路费" + toll, get("message"));
        endTurn();
        // The toll goes into the owner's savings, not his cash.
        assertEquals(owner + toll, p(1).savings);
        // 100 in cash, the shortfall twice from savings
        assertEquals(0, p(HUMAN).cash);
        // 6000 - 2 × 210 = 5580.
        assertEquals(6000 - 2 * (toll - 100), p(HUMAN).savings);
    }

    @Test
    public void g_anotherOnesInnAndBank() throws Exception {
        // 刘备's inn on building 6 (height 1): 2*40 + 250, then three turns' rest
        plot(6, 5, 1);
        money(HUMAN, 6000, 6000);
        int owner = p(1).cash;
        walk(11, 5, 1, 0);
        awaitState(8);
        assertEquals(3, GameCanvas.actionType);
        // the charge is shown, then paid, each after its wait
        await("the charge", 5000, () -> GameCanvas.actionType == 4);
        assertEquals("支付刘备银两330", get("message"));
        await("the rest", 5000, () -> p(HUMAN).status == 2);
        int restRound = round;
        endTurn();
        // The rest passes three rounds before his next turn.
        assertEquals(restRound + 3, num("roundCount"));
        assertEquals(0, p(HUMAN).status);
        // 6000 - 330.
        assertEquals(5670, p(HUMAN).cash);
        assertEquals(owner + 330, p(1).cash);

        // 曹操's bank on building 7: 20% of cash goes to savings for 30%, the owner gets 10%
        plot(7, 7, 2);
        money(HUMAN, 6000, 6000);
        owner = p(2).savings;
        walk(11, 6, 1, 0);
        awaitState(8);
        // Of his 6000 cash, 1200 (20%) goes to savings and 600 (10%) to the owner, so the cash
        // falls by 1800.
        assertEquals("孙权存入银两1200", get("message"));
        // OK closes the message.
        press(-5);
        endTurn();
        assertEquals(4200, p(HUMAN).cash);
        assertEquals(7200, p(HUMAN).savings);
        assertEquals(owner + 600, p(2).savings);
    }

    @Test
    public void h_academyGivesACardEverySoManyTurns() throws Exception {
        p(HUMAN).academies = 2;
        p(HUMAN).academyCountdown = 1;
        p(HUMAN).cards = new byte[] {1, 2, 0, 4, 0};
        // turn() hands over the turn without rolling, so the academy's card is the only change.
        turn(HUMAN, 11, 5, 1, 6);
        // the card comes as the turn begins: randomIndex(12) + 1 = 7 into the first free slot,
        // then the next one in 10 - (2 - 1) turns
        assertArrayEquals(new byte[] {1, 2, 7, 4, 0}, p(HUMAN).cards);
        // 10 - (2 - 1) = 9; each turn then takes one off.
        assertEquals(9, p(HUMAN).academyCountdown);
        turn(HUMAN, 11, 5, 1, 6);
        assertEquals(8, p(HUMAN).academyCountdown);
        // A countdown at 8 gives no card, so the last slot stays empty.
        assertEquals(0, p(HUMAN).cards[4]);
    }

    @Test
    public void i_cardCoinAndChanceCells() throws Exception {
        money(HUMAN, 6000, 1500);
        p(HUMAN).cards = new byte[] {3, 0, 0, 4, 5};
        // card cell (6,3): card randomIndex(12)+1 = 9 into the first free slot
        walk(6, 2, 1, 0, 8);
        // Draw 0 is one step down onto (6,3); draw 8 gives card 9, and slot 1 is the first empty.
        awaitState(12);
        endTurn();
        assertArrayEquals(new byte[] {3, 9, 0, 4, 5}, p(HUMAN).cards);
        // coin cell (9,2)
        walk(9, 1, 1, 0);
        awaitState(12);
        endTurn();
        // The coin cell adds 200: 6000 to 6200.
        assertEquals(6200, p(HUMAN).cash);
        // chance cell (11,3): outcomes 9 (+1000 cash), 11 (-2000 savings, not below 0), 15 (all cards)
        int[][] outcomes = {{9, 7200, 1500}, {11, 7200, 0}, {15, 7200, 0}};
        for (int[] o : outcomes) {
            // One step down from (11,2) onto the chance cell; the second draw picks the outcome.
            walk(11, 2, 1, 0, o[0]);
            awaitState(12);
            endTurn();
            assertEquals(o[1], p(HUMAN).cash);
            // 1500 - 2000 stops at 0.
            assertEquals(o[2], p(HUMAN).savings);
        }
        assertArrayEquals(new byte[5], p(HUMAN).cards);
    }

    @Test
    public void j_hospitalAndPrisonCountDownToRelease() throws Exception {
        CityMap m = map();
        // chance 5: hospital four turns, then on the hospital cell (1,12)
        walk(11, 2, 1, 0, 5);
        awaitState(12);
        assertEquals(1, p(HUMAN).status);
        assertEquals(4, p(HUMAN).statusTurns);
        int sent = round;
        endTurn();
        // Four hospital turns: four rounds pass before his next turn.
        assertEquals(sent + 4, num("roundCount"));
        assertEquals(0, p(HUMAN).status);
        assertEquals(m.hospitalCol, p(HUMAN).col);
        assertEquals(m.hospitalRow, p(HUMAN).row);
        assertEquals(14, tile(1, 12));

        // chance 2: prison five turns, then on the prison cell (10,1)
        walk(11, 2, 1, 0, 2);
        awaitState(12);
        assertEquals(3, p(HUMAN).status);
        sent = round;
        endTurn();
        assertEquals(sent + 5, num("roundCount"));
        assertEquals(0, p(HUMAN).status);
        assertEquals(10, p(HUMAN).col);
        assertEquals(1, p(HUMAN).row);
        assertEquals(15, tile(10, 1));

        // chance 0 frees every prisoner onto the prison cell
        p(2).status = 3;
        // 曹操 is jailed here to show that the release reaches other players too.
        p(2).statusTurns = 50;
        walk(11, 2, 1, 0, 0);
        awaitState(12);
        assertEquals(0, p(2).status);
        assertEquals(10, p(2).col);
        assertEquals(1, p(2).row);
        // endTurn also puts 曹操 back to sleep.
        endTurn();
    }
}
