import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类，负责整个游戏的渲染和逻辑处理
 */
public final class GameCanvas extends Canvas implements Runnable {
    public int counter;
    public int offsetY;
    public int cursorX, cursorY;
    // 通用消息字符串，用于状态提示
    public String message = "";
    public static boolean running = true;
    public static boolean fullscreen = false;
    private Image boardImage = null;
    /** 当前游戏状态 */
    public static byte state;
    /** 回合内细分阶段 */
    public static byte phase2;
    /** 购买土地的步骤 */
    public static byte eventType;
    /** 升级房屋/集市的步骤 */
    public static byte actionState;
    /** 提示消息（台词、购买与升级结果） */
    public String message2 = null;
    /**
     * Like the other static state fields, this is shared by every GameCanvas instance.
     */
    public static byte focus;
    public static byte actionMode;
    /** 角色名称 */
    public static String[] playerNames;
    private byte timer;              // 倒计时
    private byte actionIndex;
    public byte[] menuItems;
    private byte pendingIndex;
    /** 地图对象 */
    public CityMap mapData;
    /** 地格归属：1-3 对应各角色 */
    private byte[][] occupancy;
    private Image cityImage2;
    private Image diceIconImage;
    private SpriteAnimation buttonSprite;  // 按钮动画控制
    private boolean awaitingChoice;  // 是否等待玩家选择
    /** 当前所在地格 */
    public byte currentCell;
    /** 角色信息数组 */
    public BuildingData[] players;
    /** 当前回合角色index */
    public byte currentPlayer;
    public byte activeRuler;
    /** 当前角色现金 */
    public int cash;
    public int activeY;
    public int surplus;       // 花费后剩余现金（用于决策）
    private int baseCost;         // 购地/升级基础价格
    /** 选择菜单当前选中项 */
    public static byte menuSelection;
    public boolean[] choiceChecked;   // 菜单项是否可选
    public String[] menuItems2;       // 选择菜单项
    private byte computeToll;    // 结束前的等待计时
    public byte adjX, adjY;

/**
 * 根据当前事件和选中项设置角色台词
 */
private void showEventText() {
        // menuItems[actionIndex] selects the event and menuSelection (0..2) selects the line. Any
        // other selection leaves message2 as it was.
        switch (menuItems[actionIndex]) {
            case 1:
                if (menuSelection == 0) { message2 = "偷税是可耻滴！"; }
                else {
                    if (menuSelection == 1) { message2 = "曹操总是偷税！"; }
                    else if (menuSelection == 2) {
                        message2 = "哼，我偷税？"; }
                }
            break;
            case 2:
                if (menuSelection == 0) { message2 = "岂有此理？"; }
                else {
                    if (menuSelection == 1) { message2 = "又让黎民百姓受苦了！"; }
                    else if (menuSelection == 2) { message2 = "岂不是自不量力 "; }
                }
            break;
            case 11:
                if (menuSelection == 0) { message2 = "又被抢了块地"; }
                else {
                    if (menuSelection == 1) { message2 = "只要人民幸福就好"; }
                    else if (menuSelection == 2) { message2 = "给我把土地抢回來"; } }
            break;
            // Events 3 and 10 return without touching message2, so the previous text stays
            // visible.
            case 3:
            return;
            case 10:
            return;
            case 9:
                     if (menuSelection == 0) { message2 = "曹操一定比我还慢"; }
                     else if (menuSelection == 1) { message2 = "汉室没有光复，我已老矣"; }
                     else if (menuSelection == 2) { message2 = "还不快来扶本相"; }
            break;
            case 6:
                // This event picks its line by currentPlayer instead of menuSelection.
                if (currentPlayer == 0) { message2 = "曹操挡着呢"; }
                else if (currentPlayer == 1) { message2 = "前面之地一定要五谷丰登啊!"; }
                else if (currentPlayer == 2) { message2 = "坚决消灭不听号令者！"; }
            break;
            case 4:
                if (menuSelection == 0) { message2 = "雷不是乱劈的"; }
                else if (menuSelection == 1) { message2 = "神雷惊世，震撼！！"; }
                else if (menuSelection == 2) { message2 = "我乃曹操，谁敢劈我？"; }
                break;
            case 5:
          if (menuSelection == 0) { message2 = "整日防着曹操，真累！"; }
         else if (menuSelection == 1) { message2 = "可以休息了"; }
         else if (menuSelection == 2) { message2 = " 岂不是要天翻地覆！"; }
            break;
            case 7:
                if (menuSelection == 0) {
                    message2 = "不要碰到敌军";
                } else if (menuSelection == 1) { message2 = "走回头路不是件坏事"; }
                else if (menuSelection == 2) { message2 = "全军给我向后转"; }
            break;
            case 8:
                if (menuSelection == 0) {
                    message2 = "我的军队会来救我的";
                } else if (menuSelection == 1) { message2 = "我问心无愧"; }
                else if (menuSelection == 2) { message2 = "別让人抢了兵权"; }
            break;
            case 12:
                if (menuSelection == 0) {
                    message2 = "我挟持皇帝，你竟敢挟持我";
                }
                else if (menuSelection == 1) { message2 = "大业未成，不会永远做傀儡的"; }
                else if (menuSelection == 2) { message2 = "大丈夫能屈能伸"; }
            break;
            default:
            break;
        }
    }

/**
 * 按动作模式倒计时，计时结束后执行相应动作
 */
private void updateTick() {
        // The timer fires when it is already below 0 and is then reset to 25. From 25 it takes 26
        // decrementing calls to reach -1, so the action runs on the 27th call.
        switch (actionMode) {
        case 4:
        return;
        case 8:
                if (timer < 0) {
                    timer = 25;
                    selectTarget();
                    return;
                }
                 timer--;
                 return;
        case 5:
                if (timer < 0) {
                    timer = 25;
                    applyAction2();
                    return;
                }
                timer--;
                return;
        case 7:  // 计时结束，清空菜单与提示并回到状态3
                if (timer < 0) {
                    timer = 25;
                    // Menu, item list and message are cleared together, so the next state starts
                    // with no leftover prompt.
                    menuItems2 = null;
                    message2 = null;
                    menuItems = null;
                    state = 3;
                    focus = 1;
                    return;
                }
                timer--;
            break;
        default:
            break;
        }
    }

/**
 * 按回合内阶段分派处理
 */
private void updatePhase() {
        switch (phase2) {
        case 1:
            handleLandPurchase(); return;
        case 2:
            handleHouseUpgrade(); return;
        case 3:
            animateTransfer(); return;
        case 4:
            // This uses the same countdown as updateTick, then hands over to state 7 with
            // computeToll 5.
            if (timer < 0) {
                state = 7;
                computeToll = 5;
                timer = 25;
                return;
            }
            timer--;
        break;
        default: break;
        }
}

/**
 * 处理购买土地（房屋或集市）
 */
private void handleLandPurchase() {
        switch (eventType) {
            case 1:
                if (currentPlayer != activeRuler) { // 其他角色自动决策
                    // Players other than activeRuler buy automatically. surplus is the cash left
                    // after the market price (baseCost + 100). price is the reserve that player
                    // wants to keep: a share of cash + activeY, multiplied before dividing so
                    // integer division drops only the last fraction. Example: cash 1000, activeY
                    // 200, player 2 gives 1200 * 20 / 100 = 240. With baseCost 300, surplus = 600,
                    // so the market branch runs.
                    surplus = cash - (baseCost + 100);
                    // 按角色计算需保留的资金
                    int price = 0;
                    switch (currentPlayer) {
                    // The reserve share is 15% for player 0, 10% for player 1 and 20% for player
                    // 2. Any other index keeps price at 0.
                    case 0: price = (cash + activeY) * 15 / 100; message2 = "孙权购买土地为";
                    break;
                    case 1: price = (cash + activeY) * 10 / 100; message2 = "刘备购买土地为";
                    break;
                    case 2: price = (cash + activeY) * 20 / 100; message2 = "曹操购买土地为";
                    break;
                    default: break;
                    }

                    boolean pass;
                    if (surplus > price) { // 够建集市时随机选择集市或房屋
                        // randomIndex(4) returning 0 builds the market; every other value builds
                        // the house.
                        int idx = randomIndex((byte) 4);
                        pass = true;
                        switch (idx) {
                        case 0:
                            cash -= baseCost + 100;
                            mapData.types[currentCell] = 6;
                            message2 += "集市";
                            break;
                        default:
                            cash -= baseCost + 50;
                            mapData.types[currentCell] = 1;
                            message2 += "房屋";
                            break;
                        }
                    } else {
                        pass = false;
                        surplus = cash - (baseCost + 50);
                        // If the house leaves more than the reserve, it is bought. Otherwise
                        // randomIndex(2) returning 0 still buys it, so cash may end below the
                        // reserve.
                        if (surplus > price) { pass = true; }
                        else {
                            int idx = randomIndex((byte) 2);
                            if (idx == 0) { pass = true; }
                        }
                        if (pass) {
                            cash -= baseCost + 50;
                            mapData.types[currentCell] = 1;
                            message2 += "房屋";
                        }
                    }
                    if (pass) { // 购买成功，更新地格归属
                        // adjX and adjY stay in fields after this call and hold the coordinates of
                        // the cell last bought.
                        adjX = mapData.kinds[currentCell]; adjY = mapData.variants[currentCell];
                        mapData.slots[currentCell] = currentPlayer;
                        switch (currentPlayer) {
                          // occupancy is indexed [variants][kinds] of the cell and holds the owner
                          // as currentPlayer + 1, so players 0..2 map to 1..3.
                          case 0: occupancy[adjY][adjX] = 1; break;
                          case 1: occupancy[adjY][adjX] = 2; break;
                          case 2: occupancy[adjY][adjX] = 3; break;
                          default: break;
                        }
                        // players[].width carries the player's cash, so it must be written back
                        // after each spend or the stored amount keeps the old value.
                        players[currentPlayer].width = cash;
                        // A purchase goes to phase 4, whose countdown then sets state 7 with
                        // computeToll 5. A declined purchase goes to state 7 at once with
                        // computeToll 10.
                        phase2 = 4;
                    } else {
                        computeToll = 10; state = 7;
                    }
                    // The board is redrawn after types or ownership change so the new building
                    // appears.
                    drawBoard();
                    return;
                }
                if (awaitingChoice) { // 按钮动画结束后显示选择菜单
                    // The menu is built only when the button animation reaches its last frame.
                    // Each earlier call advances it one frame.
                    if (buttonSprite.isLastFrame()) {
                        eventType = 2;
                        menuItems2 = new String[2];
                        choiceChecked = new boolean[2];
                        menuSelection = 0;
                        menuItems2[0] = "房屋"; menuItems2[1] = "集市";
                        choiceChecked[0] = true;
                        // The house is always enabled. The market needs cash strictly above
                        // baseCost + 100, so cash exactly equal to it leaves the market disabled.
                        if (cash > baseCost + 100) { choiceChecked[1] = true; } // 现金足够时集市可选
                        // Resetting the sprite and clearing awaitingChoice stops the menu from
                        // being rebuilt on the next tick.
                        buttonSprite.reset(); awaitingChoice = false;
                        return;
                    }
                    buttonSprite.advance();
                    return;
                }
                break;
            case 2: // 玩家选择后购买
                // This step does nothing until awaitingChoice is true again. The purchase itself
                // runs only after the button animation reaches its last frame.
                if (currentPlayer == activeRuler && awaitingChoice) {
                    if (buttonSprite.isLastFrame()) {
                        adjX = mapData.kinds[currentCell]; adjY = mapData.variants[currentCell];
                        switch (currentPlayer) {
                          case 0: occupancy[adjY][adjX] = 1; message2 = "孙权购买土地为"; break;
                          case 1: occupancy[adjY][adjX] = 2; message2 = "刘备购买土地为"; break;
                          case 2: occupancy[adjY][adjX] = 3; message2 = "曹操购买土地为"; break;
                          default: break;
                        }
                        phase2 = 4;
                        mapData.slots[currentCell] = currentPlayer;
                        // menuSelection follows the menu order built for eventType 1: 0 is the
                        // house (type 1, baseCost + 50) and 1 is the market (type 6, baseCost +
                        // 100).
                        switch (menuSelection) {
                          case 0: mapData.types[currentCell] = 1; cash -= baseCost + 50;
                          message2 += "房屋"; break;
                          case 1: mapData.types[currentCell] = 6; cash -= baseCost + 100;
                          message2 += "集市"; break;
                          default: break;
                        }
                        drawBoard();
                        players[currentPlayer].width = cash; buttonSprite.reset(); awaitingChoice = false;
                        return;
                    }
                    buttonSprite.advance();
                }
                break;
            default:
                break;
        }
}

/**
 * 处理房屋升级与集市升级
 */
private void handleHouseUpgrade() {
        switch (actionState) {
        case 1: // 房屋升级
            if (currentPlayer != activeRuler) { // 其他角色自动决策
                // Type 1 upgrades to 2 for baseCost + 100, and type 2 upgrades to 3 for baseCost +
                // 200. Any other type leaves surplus at its previous value.
                switch (mapData.types[currentCell]) {
                    case 1: surplus = cash - (baseCost + 100); break;
                    case 2: surplus = cash - (baseCost + 200); break;
                    default: break;
                }
                int price = 0;
                switch (currentPlayer) {
                    case 0: price = (cash + activeY) * 15 / 100; break;
                    case 1: price = (cash + activeY) * 10 / 100; break;
                    case 2: price = (cash + activeY) * 20 / 100; break;
                    default: break;
                }
                message2 = playerNames[currentPlayer] + ":房屋升级";
                boolean pass = false;
                if (surplus > price) { pass = true; }
                else {
                    int idx = randomIndex((byte) 2);
                    if (idx == 0) { pass = true; }
                }
                if (pass) {
                    switch (mapData.types[currentCell]) {
                        case 1: cash -= baseCost + 100; mapData.types[currentCell] = 2; break;
                        case 2: cash -= baseCost + 200; mapData.types[currentCell] = 3; break;
                        default: break;
                    }
                    drawBoard();
                }
                // Cash is written back and phase 4 entered whether or not the upgrade happened.
                players[currentPlayer].width = cash; phase2 = 4; return;
            }
            if (awaitingChoice) { // 按钮动画结束后显示升级价格
                if (buttonSprite.isLastFrame()) {
                    actionState = 2;
                    menuItems2 = new String[1];
                    choiceChecked = new boolean[1];
                    menuSelection = 0;
                    // The price shown here must match what actionState 2 deducts for the same cell
                    // type.
                    if (mapData.types[currentCell] == 1) {
                        menuItems2[0] = String.valueOf(baseCost + 100);
                    } else {
                        menuItems2[0] = String.valueOf(baseCost + 200);
                    }
                    choiceChecked[0] = true;
                    buttonSprite.reset(); awaitingChoice = false;
                    return;
                }
                buttonSprite.advance();
                return;
            }
            break;
        case 2: // 玩家确认房屋升级
            if (currentPlayer == activeRuler && awaitingChoice) {
                if (buttonSprite.isLastFrame()) {
                    message2 = playerNames[currentPlayer] + ":房屋升级";
                    phase2 = 4;
                    // Every type other than 1 is taken as type 2 and becomes type 3.
                    if (mapData.types[currentCell] == 1) {
                        mapData.types[currentCell] = 2; cash -= baseCost + 100;
                    } else {
                        mapData.types[currentCell] = 3; cash -= baseCost + 200;
                    }
                    players[currentPlayer].width = cash; buttonSprite.reset(); awaitingChoice = false;
                    return;
                }
                buttonSprite.advance();
                return;
            }
            break;
        case 3: // 集市升级
            if (currentPlayer != activeRuler) { // 其他角色自动决策
                int price = 0;
                switch (currentPlayer) {
                    case 0: price = (cash + activeY) * 15 / 100; break;
                    case 1: price = (cash + activeY) * 10 / 100; break;
                    case 2: price = (cash + activeY) * 20 / 100; break;
                    default: break;
                }
                // Every market upgrade costs baseCost + 250. Type 4 is 书院, 7 is 钱庄 and 5 is 客栈;
                // only 书院 also increments the player's unitX.
                message2 = "集市升为"; surplus = cash - (baseCost + 250);
                if (surplus > price) { // 随机选择升级类型，各角色偏好不同
                    // Each player maps idx 0 and 1 to its first two preferences. idx 2 and 3 both
                    // fall to the last option, so that option gets two of the four values.
                    int idx = randomIndex((byte) 4);
                    switch (currentPlayer) {
                    case 0:
                        if (idx == 0) { cash -= baseCost + 250; mapData.types[currentCell] = 4; players[currentPlayer].unitX++; message2 += "书院"; }
                        else if (idx == 1) { cash -= baseCost + 250; mapData.types[currentCell] = 7; message2 += "钱庄"; }
                        else { cash -= baseCost + 250; mapData.types[currentCell] = 5; message2 += "客栈"; }
                        break;
                    case 1:
                        if (idx == 0) { cash -= baseCost + 250; mapData.types[currentCell] = 5; message2 += "客栈"; }
                        else if (idx == 1) { cash -= baseCost + 250; mapData.types[currentCell] = 4; players[currentPlayer].unitX++; message2 += "书院"; }
                        else { cash -= baseCost + 250; mapData.types[currentCell] = 7; message2 += "钱庄"; }
                        break;
                    case 2:
                        if (idx == 0) { cash -= baseCost + 250; mapData.types[currentCell] = 5; message2 += "客栈"; }
                        else if (idx == 1) { cash -= baseCost + 250; mapData.types[currentCell] = 7; message2 += "钱庄"; }
                        else { cash -= baseCost + 250; mapData.types[currentCell] = 4; players[currentPlayer].unitX++; message2 += "书院"; }
                        break;
                    default: break;
                    }
                } else {
                    surplus = cash - (baseCost + 250);
                    if (surplus > price) {
                        switch (currentPlayer) {
                        case 0: {
                            int idx = randomIndex((byte) 3);
                            if (idx == 0) { cash -= baseCost + 250; mapData.types[currentCell] = 7; message2 += "钱庄"; }
                            else { cash -= baseCost + 250; mapData.types[currentCell] = 5; message2 += "客栈"; }
                            break;
                        }
                        case 1: {
                            int idx = randomIndex((byte) 3);
                            if (idx == 0) { cash -= baseCost + 250; mapData.types[currentCell] = 5; message2 += "客栈"; }
                            else { cash -= baseCost + 250; mapData.types[currentCell] = 7; message2 += "钱庄"; }
                            break;
                        }
                        case 2: {
                            int idx = randomIndex((byte) 2);
                            if (idx == 0) { cash -= baseCost + 250; mapData.types[currentCell] = 7; message2 += "钱庄"; }
                            else { cash -= baseCost + 250; mapData.types[currentCell] = 5; message2 += "钱庄"; }
                            break;
                        }
                        default: break;
                        }
                    } else {
                        surplus = cash - (baseCost + 250);
                        if (surplus > price) {
                            cash -= baseCost + 250; mapData.types[currentCell] = 7; message2 += "钱庄";
                        } else {
                            int idx = randomIndex((byte) 2);
                            if (idx == 0) { cash -= baseCost + 250; mapData.types[currentCell] = 7; message2 += "客栈"; }
                        }
                    }
                }
                players[currentPlayer].width = cash; phase2 = 4;
                drawBoard(); return;
            }
            if (awaitingChoice) { // 按钮动画结束后显示升级选项
                if (buttonSprite.isLastFrame()) {
                    actionState = 4;
                    menuItems2 = new String[3];
                    choiceChecked = new boolean[3];
                    menuSelection = 0;
                    menuItems2[0] = "书院"; menuItems2[1] = "钱庄"; menuItems2[2] = "客栈";
                    // 书院 and 客栈 need cash strictly above baseCost + 250. 钱庄 is enabled whatever
                    // the cash, though it costs the same.
                    if (cash > baseCost + 250) { choiceChecked[0] = true; }
                    choiceChecked[1] = true;
                    if (cash > baseCost + 250) { choiceChecked[2] = true; }
                    awaitingChoice = false;
                    buttonSprite.reset();
                    return;
                }
                buttonSprite.advance();
                return;
            }
            break;
        case 4: // 玩家选择集市升级类型
            if (currentPlayer == activeRuler && awaitingChoice) {
                if (buttonSprite.isLastFrame()) {
                    message2 = playerNames[currentPlayer] + "将集市升为";
                    // menuSelection follows the menu order set above: 0 is 书院, 1 is 钱庄, 2 is 客栈.
                    switch (menuSelection) {
                    case 0: mapData.types[currentCell] = 4;
                        cash -= baseCost + 250; players[currentPlayer].unitX++; message2 += "书院";
                        break;
                    case 1: mapData.types[currentCell] = 7;
                        cash -= baseCost + 250; message2 += "钱庄";
                        break;
                    case 2: mapData.types[currentCell] = 5;
                        cash -= baseCost + 250; message2 += "客栈";
                        break;
                    default: break;
                    }
                    players[currentPlayer].width = cash; phase2 = 4;
                    buttonSprite.reset(); awaitingChoice = false;
                    return;
                }
                buttonSprite.advance();
                return;
            }
            break;
        case 5:
            if (currentPlayer != activeRuler) {
                // computeToll counts down from whatever value it already holds. The first call
                // that takes it below 0 moves to state 7 and resets it to 10.
                computeToll--;
                if (computeToll < 0) {
                    computeToll = 10; state = 7;
                    return;
                }
            }
            break;
        case 6:
            return;
        case 8:
            // This follows the same countdown-then-state-7 pattern as phase 4 in updatePhase.
            if (timer < 0) {
                timer = 25;
                computeToll = 5; state = 7;
                return;
            }
            timer--; break;
        default: break;
        }
}

}
