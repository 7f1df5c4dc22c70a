import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also implements Runnable.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public int counter;
    public int offsetY;
    public int cursorX;
    public int cursorY;
    public static boolean MIDPCanWait = true;
    private Image boardImage = null;
    private boolean animating;
    public static int elapsed2;
    public static byte state;
    public String message2 = null;
    public static byte focus;
    public static byte actionMode;
    public static String[] NameStr;
    private byte timer;
    private byte actionIndex;
    /**
     * Card ids 1 to 12; entries of zero or below are empty.
     */
    public byte[] menuItems;
    public CityMap mapData;
    private byte frameDelay;
    /**
     * Read after each findPath call as direction codes 0 to 3.
     */
    private byte[] cityLevels;
    private byte direction;
    private boolean done;
    private byte dialogLevel;
    private byte battleState;
    /**
     * -1 means there is no current cell.
     */
    public byte currentCell;
    private byte bankIndex;
    public BuildingData[] players;
    public byte currentPlayer;
    public static byte menuSelection;
    /**
     * One entry per player index 0 to 2.
     */
    public boolean[] choiceChecked;
    /**
     * i and j are fields, not locals, so any helper called inside a loop over them moves that
     * loop's counter; evaluateMoves, for one, runs its own loops on j.
     */
    public byte i;
    public byte j;

    /**
     * Picks the first usable card in the player's priority order, sets its target in menuSelection
     * and its announcement in message2; with no usable card it sets state 3 and focus 1.
     */
    private void chooseMove() {
    	byte itemCount;
        // A count of zero or less ends the turn with the same state and focus as when no card
        // qualifies.
        if ((itemCount = buildItemList()) <= 0) {
            state = 3;
            focus = 1;
            return;
        }
        byte[] priority;
        // One table per player, indexed by card id minus one; a lower value is tried earlier, so
        // ids must stay within 1 to 12.
        if (currentPlayer == 0)
            priority = new byte[] { 4, 3, 2, 6, 11, 10, 7, 9, 8, 1, 5, 12 };
        else if (currentPlayer == 1)
            priority = new byte[] { 5, 1, 3, 4, 12, 11, 8, 7, 9, 2, 6, 10 };
        else
            priority = new byte[] { 6, 2, 1, 5, 10, 12, 9, 8, 7, 3, 4, 11 };
        //只对卡牌排序,不排位置
        for (i = 0; i < menuItems.length - 1; i++) {
            if (menuItems[i] > 0) {
                for (j = i; j < menuItems.length; j++) {
                    // Puts the card with the smaller priority value first; entries of zero or
                    // below are never swapped, so empty slots keep their place. For player 0, card
                    // 10 has priority 1 and card 1 has priority 4, so card 10 is tried first.
                    if (menuItems[j] > 0 && priority[menuItems[i] - 1] > priority[menuItems[j] - 1]) {
                        byte temp = menuItems[i];
                        menuItems[i] = menuItems[j];
                        menuItems[j] = temp;
                    }
                }
            }
        }
        byte[] cards = new byte[3];
        done = false;
        // The first card that qualifies is used. Slot 0 is read before any bound check, so
        // menuItems must hold at least one entry.
        for (byte p = 0; !done; p++) {
            // Every player starts as a possible target; the cases only clear entries, except card
            // 12, which clears all and sets back the reachable ones.
            choiceChecked = new boolean[]{true, true, true};
            switch (menuItems[p]) {
            case 1:
                // 测试征税令
                choiceChecked[currentPlayer] = false;
                for (j = 0; j < 3; j++) {
                    // Kinds 1 to 4 rule a player out as a target; cards 7 and 12 accept only kinds
                    // 0, 5 and 6.
                    if (players[j].kind == 4
                            || players[j].kind == 1
                            || players[j].kind == 2
                            || players[j].kind == 3)
                        choiceChecked[j] = false;
                }
                break;
            case 2:
                // 测试地裂术
                choiceChecked = new boolean[]{false, false, false};
                // -2 stands for no current cell; like a slot value of -1 or the player's own
                // index, it keeps the card unused.
                bankIndex = -2;
                if (currentCell != -1)
                    bankIndex = mapData.slots[currentCell];
                if (bankIndex != -2 && bankIndex != -1
                        && bankIndex != currentPlayer)
                    done = true;
                break;
            case 3:
                // 测试均富令
                int min = -1;
                choiceChecked[currentPlayer] = true;
                for (j = 0; j < 3; j++) {
                    if (j == currentPlayer)
                        continue;
                    if (players[j].kind == 4
                            || players[j].kind == 1
                            || players[j].kind == 2
                            || players[j].kind == 3) {
                        choiceChecked[j] = false;
                        continue;
                    }
                    if (min > players[j].width || min == -1)
                        min = players[j].width;
                }
                // Card 3 needs no target: it is used when every opponent still in the count is
                // wider than the current player. Widths 5 and 8 against 3 give min 5, so it is
                // used; if kind rules out both opponents, min stays -1 and it is skipped.
                if (min > players[currentPlayer].width)
                    done = true;
                break;
            case 4:
                // 测试五雷咒
                choiceChecked[currentPlayer] = false;
                for (j = 0; j < 3; j++) {
                    if (players[j].kind == 4
                            || players[j].kind == 1
                            || players[j].kind == 2
                            || players[j].kind == 3)
                        choiceChecked[j] = false;
                }
                break;
            case 5:
                // 测试定身符
                bankIndex = -2;
                if (currentCell != -1)
                    bankIndex = mapData.slots[currentCell];
                for (j = 0; j < 3; j++) {
                    if (currentPlayer == j)
                        continue;
                    if (players[j].kind == 4
                            || players[j].kind == 1
                            || players[j].kind == 2
                            || players[j].kind == 3) {
                        choiceChecked[j] = false;
                        continue;
                    }
                    // The opponent whose index is the current cell's slot value is not a target.
                    if (bankIndex == j)
                        choiceChecked[j] = false;
                }
                // If the current cell belongs to another player, the current player cannot target
                // itself.
                if (bankIndex != -2 && bankIndex != -1
                        && bankIndex != currentPlayer)
                    choiceChecked[currentPlayer] = false;
                break;
            case 6:
                // 测试骰子术
                findPath(players[currentPlayer].layer,
                        players[currentPlayer].stage,
                        players[currentPlayer].level);
                dialogLevel = players[currentPlayer].stage;
                battleState = players[currentPlayer].level;
                // Walks the path step by step from the player's position: 0 and 1 move level down
                // and up, 2 and 3 move stage down and up. The first cell with a slot of -1 or the
                // player's own index stops the walk, and frameDelay keeps the step count; a stop
                // on the third step gives 3. Steps off the route (indexOfRoute -1) never stop it,
                // and with no stop frameDelay is left unchanged.
                for (byte q = 0; q < cityLevels.length; q++) {
                    direction = cityLevels[q];
                    switch (direction) {
                    case 0:
                        battleState--;
                        break;
                    case 1:
                        battleState++;
                        break;
                    case 2:
                        dialogLevel--;
                        break;
                    case 3:
                        dialogLevel++;
                        break;
                    }
                    byte temp = indexOfRoute(dialogLevel, battleState);
                    bankIndex = -2;
                    if (temp != -1)
                        bankIndex = mapData.slots[temp];
                    if (bankIndex == -1 || bankIndex == currentPlayer) {
                        frameDelay = (byte) (q + 1);
                        done = true;
                        break;
                    }
                }
                break;
            case 7:
                // 测试转向术
                evaluateMoves();
                break;
            case 8:
                // 测试陷害
                choiceChecked[currentPlayer] = false;
                for (j = 0; j < 3; j++) {
                    if (players[j].kind == 4
                            || players[j].kind == 1
                            || players[j].kind == 2
                            || players[j].kind == 3)
                        choiceChecked[j] = false;
                }
                break;
            case 9:
                // 测试束缚咒
                findPath(players[currentPlayer].layer,
                        players[currentPlayer].stage,
                        players[currentPlayer].level);
                dialogLevel = players[currentPlayer].stage;
                battleState = players[currentPlayer].level;
                // Reads cityLevels[0..2], so findPath must leave at least three entries. The
                // current player stops being a target once one of those cells has a slot value of
                // -1.
                for (byte q = 0; q < 3; q++) {
                    direction = cityLevels[q];
                    switch (direction) {
                    case 0:
                        battleState--;
                        break;
                    case 1:
                        battleState++;
                        break;
                    case 2:
                        dialogLevel--;
                        break;
                    case 3:
                        dialogLevel++;
                        break;
                    }
                    byte temp = indexOfRoute(dialogLevel, battleState);
                    bankIndex = -2;
                    if (temp != -1)
                        bankIndex = mapData.slots[temp];
                    if (bankIndex != -2 && bankIndex == -1
                            && bankIndex != currentPlayer) {
                        choiceChecked[currentPlayer] = false;
                        break;
                    }
                }
                // An opponent is dropped when its kind is 1 to 4, or when within three steps it
                // reaches a slot of -1 or one holding its own index.
                for (byte q = 0; q < 3; q++) {
                    if (q == currentPlayer)
                        continue;
                    if (players[q].kind == 4
                            || players[q].kind == 1
                            || players[q].kind == 2
                            || players[q].kind == 3) {
                        choiceChecked[q] = false;
                        continue;
                    }
                    findPath(players[q].layer, players[q].stage,
                            players[q].level);
                    dialogLevel = players[q].stage;
                    battleState = players[q].level;
                    for (byte w = 0; w < 3; w++) {
                        direction = cityLevels[w];
                        switch (direction) {
                        case 0:
                            battleState--;
                            break;
                        case 1:
                            battleState++;
                            break;
                        case 2:
                            dialogLevel--;
                            break;
                        case 3:
                            dialogLevel++;
                            break;
                        }
                        byte temp = indexOfRoute(dialogLevel, battleState);
                        bankIndex = -2;
                        if (temp != -1)
                            bankIndex = mapData.slots[temp];
                        if (bankIndex == -1 || bankIndex == q) {
                            choiceChecked[q] = false;
                            break;
                        }
                    }
                }
                break;
            case 10:
                // 测试昏睡咒
                choiceChecked[currentPlayer] = false;
                for (j = 0; j < 3; j++) {
                    if (players[j].kind == 4
                            || players[j].kind == 1
                            || players[j].kind == 2
                            || players[j].kind == 3)
                        choiceChecked[j] = false;
                }
                break;
            case 11:
                // 测试征地令
                choiceChecked = new boolean[]{false, false, false};
                bankIndex = -2;
                if (currentCell != -1)
                    bankIndex = mapData.slots[currentCell];
                if (bankIndex != -2 && bankIndex != -1
                        && bankIndex != currentPlayer)
                    done = true;
                break;
            case 12:
                // 测试傀儡术
                for (byte q = 0; q < 3; q++) {
                    choiceChecked[q] = false;
                    if (q == currentPlayer)
                        continue;
                    if (players[q].kind == 0 || players[q].kind == 6
                            || players[q].kind == 5) {
                        findPath(players[q].layer, players[q].stage,
                                players[q].level);
                        dialogLevel = players[q].stage;
                        battleState = players[q].level;
                        for (byte w = 0; w < cityLevels.length; w++) {
                            direction = cityLevels[w];
                            switch (direction) {
                            case 0:
                                battleState--;
                                break;
                            case 1:
                                battleState++;
                                break;
                            case 2:
                                dialogLevel--;
                                break;
                            case 3:
                                dialogLevel++;
                                break;
                            }
                            byte temp = indexOfRoute(dialogLevel, battleState);
                            bankIndex = -2;
                            if (temp != -1)
                                bankIndex = mapData.slots[temp];
                            if (bankIndex == q) {
                                choiceChecked[q] = true;
                                cards[q] = (byte) (w + 1);
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }

            // 需要目标的卡牌:只要有一个可选目标就使用
            switch (menuItems[p]) {
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
                for (i = 0; i < 3; i++) {
                    if (choiceChecked[i])
                        done = true;
                }
            }
            if (done == true) {
                actionIndex = p;
                break;
            } else {
                // Ends after the last slot with done still false.
                if (p + 1 >= menuItems.length)
                    break;
            }
        }
        // Counts the checked players of the last card tried, which is the chosen card when done is
        // true.
        int count2 = 0;
        for (i = 0; i < choiceChecked.length; i++) {
            if (choiceChecked[i] == true)
                count2++;
        }
        // Every chosen card leaves state 9, actionMode 10 and timer 25; the else branch matches
        // the exit at the top.
        if (done == true) {
            state = 9;
            switch (menuItems[actionIndex]) {
            case 1: {
                // Picks the checked player with the greatest width; on a tie the lower index wins
                // because the comparison is strict.
                int w = -1;
                for (i = 0; i < 3; i++) {
                    if (choiceChecked[i]) {
                        if (w < players[i].width) {
                            menuSelection = i;
                            w = players[i].width;
                        }
                    }
                }
                actionMode = 10;
                message2 = (new StringBuffer()).append(NameStr[currentPlayer])
                        .append("对").append(NameStr[menuSelection]).append("用征税令")
                        .toString();
                break;
            }
            case 2:
                actionMode = 10;
                message2 = (new StringBuffer()).append(NameStr[currentPlayer])
                        .append("用地裂术").toString();
                break;
            case 3:
                actionMode = 10;
                message2 = (new StringBuffer()).append(NameStr[currentPlayer])
                        .append("用均富令").toString();
                break;
            case 4: {
                int w = -1;
                for (i = 0; i < choiceChecked.length; i++) {
                    if (choiceChecked[i]) {
                        if (w < players[i].width) {
                            menuSelection = i;
                            w = players[i].width;
                        }
                    }
                }
                actionMode = 10;
                if (menuSelection == currentPlayer)
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("对自己用五雷咒")
                            .toString();
                else
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("对")
                            .append(NameStr[menuSelection]).append("用五雷咒")
                            .toString();
                break;
            }
            case 5:
                // The current player is taken first and count2 lowered, so it ends up as the
                // target only when no opponent is checked; any opponent pick below overrides it.
                if (choiceChecked[currentPlayer] == true) {
                    menuSelection = currentPlayer;
                    count2--;
                }
                if (count2 > 0) {
                    // pick is matched against the running count of checked opponents, so it must
                    // lie below count2 for menuSelection to change.
                    int pick = randomIndex(count2);
                    int count = 0;
                    for (i = 0; i < choiceChecked.length; i++) {
                        if (i == currentPlayer)
                            continue;
                        if (choiceChecked[i]) {
                            if (count == pick)
                                menuSelection = i;
                            count++;
                        }
                    }
                }
                actionMode = 10;
                if (menuSelection == currentPlayer)
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("对自己用定身符")
                            .toString();
                else
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("对")
                            .append(NameStr[menuSelection]).append("用定身符")
                            .toString();
                break;
            case 6:
                actionMode = 10;
                message2 = (new StringBuffer()).append(NameStr[currentPlayer])
                        .append("用骰子术").toString();
                break;
            case 7:
                // count2 is at least 1 here, since done for card 7 comes only from a checked
                // entry.
                if (choiceChecked[currentPlayer] == true)
                    menuSelection = currentPlayer;
                else {
                    int pick = randomIndex(count2);
                    int count = 0;
                    for (i = 0; i < choiceChecked.length; i++) {
                        if (choiceChecked[i]) {
                            if (count == pick)
                                menuSelection = i;
                            count++;
                        }
                    }
                }
                actionMode = 10;

                if (currentPlayer == menuSelection)
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("对自己用转向术")
                            .toString();
                else
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("对")
                            .append(NameStr[menuSelection]).append("用转向术")
                            .toString();
                break;
            case 8: {
                int w = -1;
                for (i = 0; i < choiceChecked.length; i++) {
                    if (choiceChecked[i]) {
                        if (w < players[i].width) {
                            menuSelection = i;
                            w = players[i].width;
                        }
                    }
                }
                actionMode = 10;

                if (currentPlayer == menuSelection)
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("陷害自己")
                            .toString();
                else
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("陷害")
                            .append(NameStr[menuSelection]).toString();
                break;
            }
            case 9:
                if (choiceChecked[currentPlayer] == true)
                    menuSelection = currentPlayer;
                else {
                    int pick = randomIndex(count2);
                    int count = 0;
                    for (i = 0; i < choiceChecked.length; i++) {
                        if (choiceChecked[i]) {
                            if (count == pick) {
                                menuSelection = i;
                            }
                            count++;
                        }
                    }
                }
                actionMode = 10;

                if (currentPlayer == menuSelection)
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("对自己用束缚咒")
                            .toString();
                else
                    message2 = (new StringBuffer())
                            .append(NameStr[currentPlayer]).append("对")
                            .append(NameStr[menuSelection]).append("用束缚咒")
                            .toString();
                break;
            case 10:
                actionMode = 10;
                message2 = (new StringBuffer()).append(NameStr[currentPlayer])
                        .append("对大家用昏睡咒").toString();
                break;
            case 11:
                actionMode = 10;
                message2 = (new StringBuffer()).append(NameStr[currentPlayer])
                        .append("用征地令").toString();
                break;
            case 12: {
                // 选财富最少的目标
                int w = -1;
                for (i = 0; i < choiceChecked.length; i++) {
                    if (choiceChecked[i]) {
                        // Ties go to the higher index because of >=, the opposite of cards 1, 4
                        // and 8.
                        if (w >= players[i].width || w == -1) {
                            menuSelection = i;
                            w = players[i].width;
                        }
                    }
                }
                // Uses the step count recorded for this target while card 12 was tested.
                frameDelay = cards[menuSelection];
                actionMode = 10;

                message2 = (new StringBuffer()).append(NameStr[currentPlayer])
                        .append("对").append(NameStr[menuSelection])
                        .append("用傀儡术").toString();
                break;
            }
            default:
                break;
            }

            timer = 25;
            focus = 0;
        } else {
            state = 3;
            focus = 1;
        }
    }

    /**
     * Tests card 7 for every player. It counts nearby cells whose slot is neither -1, -2 nor the
     * current player's index along the path for the player's layer (q) and for the opposite layer
     * (w). A player stays a target only if reversing gives more such cells. Overwrites cityLevels,
     * j, bankIndex, dialogLevel, battleState and direction.
     */
    private void evaluateMoves() {
        byte q = 0;
        byte w = 0;
        findPath(players[currentPlayer].layer, players[currentPlayer].stage,
                players[currentPlayer].level);
        for (j = 0; j < cityLevels.length; j++) {
            // The position is reset for every entry, so each count looks one move away from the
            // start, not along a walk as card 6 does. Directions {1, 3} check the cells at level+1
            // and at stage+1.
            dialogLevel = players[currentPlayer].stage;
            battleState = players[currentPlayer].level;
            direction = cityLevels[j];
            switch (direction) {
            case 0:
                battleState--;
                break;
            case 1:
                battleState++;
                break;
            case 2:
                dialogLevel--;
                break;
            case 3:
                dialogLevel++;
                break;
            }
            byte cc = indexOfRoute(dialogLevel, battleState);
            bankIndex = -2;
            if (cc != -1)
                bankIndex = mapData.slots[cc];
            if (bankIndex != -1 && bankIndex != -2
                    && bankIndex != currentPlayer) {
                q++;
            }
        }
        // 反方向再算一次
        switch (players[currentPlayer].layer) {
        case 0:
            findPath((byte) 1, players[currentPlayer].stage,
                    players[currentPlayer].level);
            break;
        case 1:
            findPath((byte) 0, players[currentPlayer].stage,
                    players[currentPlayer].level);
            break;
        case 2:
            findPath((byte) 3, players[currentPlayer].stage,
                    players[currentPlayer].level);
            break;
        case 3:
            findPath((byte) 2, players[currentPlayer].stage,
                    players[currentPlayer].level);
            break;
        }
        for (byte r = 0; r < cityLevels.length; r++) {
            dialogLevel = players[currentPlayer].stage;
            battleState = players[currentPlayer].level;
            direction = cityLevels[r];
            switch (direction) {
            case 0:
                battleState--;
                break;
            case 1:
                battleState++;
                break;
            case 2:
                dialogLevel--;
                break;
            case 3:
                dialogLevel++;
                break;
            }
            byte cc = indexOfRoute(dialogLevel, battleState);
            bankIndex = -2;
            if (cc != -1)
                bankIndex = mapData.slots[cc];
            if (bankIndex != -1 && bankIndex != -2
                    && bankIndex != currentPlayer) {
                w++;
            }
        }
        // Equal counts drop the player too; only a strict gain from reversing keeps it.
        if (w >= q)
            choiceChecked[currentPlayer] = false;
        for (byte t = 0; t < 3; t++) {
            q = 0;
            w = 0;
            if (t == currentPlayer)
                continue;
            if (players[t].kind == 0 || players[t].kind == 6
                    || players[t].kind == 5) {
                findPath(players[t].layer, players[t].stage, players[t].level);
                for (j = 0; j < cityLevels.length; j++) {
                    dialogLevel = players[t].stage;
                    battleState = players[t].level;
                    direction = cityLevels[j];
                    switch (direction) {
                    case 0:
                        battleState--;
                        break;
                    case 1:
                        battleState++;
                        break;
                    case 2:
                        dialogLevel--;
                        break;
                    case 3:
                        dialogLevel++;
                        break;
                    }
                    byte cc = indexOfRoute(dialogLevel, battleState);
                    bankIndex = -2;
                    if (cc != -1)
                        bankIndex = mapData.slots[cc];
                    // Cells holding t's own index count here; only -1, -2 and the current player's
                    // index are left out.
                    if (bankIndex != -1 && bankIndex != -2
                            && bankIndex != currentPlayer) {
                        q++;
                    }
                }
                switch (players[t].layer) {
                case 0:
                    findPath((byte) 1, players[t].stage, players[t].level);
                    break;
                case 1:
                    findPath((byte) 0, players[t].stage, players[t].level);
                    break;
                case 2:
                    findPath((byte) 3, players[t].stage, players[t].level);
                    break;
                case 3:
                    findPath((byte) 2, players[t].stage, players[t].level);
                    break;
                }
                for (byte r = 0; r < cityLevels.length; r++) {
                    dialogLevel = players[t].stage;
                    battleState = players[t].level;
                    direction = cityLevels[r];
                    switch (direction) {
                    case 0:
                        battleState--;
                        break;
                    case 1:
                        battleState++;
                        break;
                    case 2:
                        dialogLevel--;
                        break;
                    case 3:
                        dialogLevel++;
                        break;
                    }
                    byte cc = indexOfRoute(dialogLevel, battleState);
                    bankIndex = -2;
                    if (cc != -1)
                        bankIndex = mapData.slots[cc];
                    if (bankIndex != -1 && bankIndex != -2
                            && bankIndex != currentPlayer) {
                        w++;
                    }
                }
                if (w >= q)
                    choiceChecked[t] = false;
            } else {
                choiceChecked[t] = false;
            }
        }
    }

}
