import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class holds the board-game screen and input handling for three players. Much of the state
 * is static and driven by gameState, subState and bankStep.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public int canvasState;
    public String textBuffer = "";
    public static boolean gameStarted = false;
    public static boolean firstRun = true;
    public Image backgroundImage;
    public Image mapImage;
    public static boolean paintPending = false;
    public static boolean running = false;
    public static Graphics screenGraphics;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static int keyCode;
    private Image cursorImage;
    public static int scrollOffset;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static byte cursorColumn;
    public static byte cursorRow;
    public static byte screenMode;
    public static byte gameState;
    public static byte bankStep;
    public String message = null;
    public static byte menuCursor;
    public static byte subState;
    public static String[] playerNames;
    public static int tickCount;
    private byte animFrame;
    public byte previousPlayer;
    private Image titleImage;
    private int[] rankingData;
    private byte selectedItem;
    public byte[] itemList;
    public Image menuImage;
    public static byte menuMode;
    private byte menuScreen;
    private boolean subMenuOpen;
    private byte scrollLine;
    private Vector textLines;
    public Board board;
    /**
     * tileMarks, tileX and tileY are indexed [row][column].
     */
    private byte[][] tileMarks;
    private int[][] tileX;
    private int[][] tileY;
    private byte currentSteps;
    private byte stepMode;
    private byte rollPhase;
    private Image diceImage;
    private Image itemIconImage;
    private Image arrowImage;
    private boolean actionConfirmed;
    public byte currentTile;
    private byte tileOwner;
    public Player[] players;
    public byte currentPlayer;
    public byte humanPlayer;
    /**
     * cash and savings mirror players[currentPlayer].money and .deposit. They must be reloaded
     * whenever currentPlayer changes and written back after they are edited.
     */
    public int cash;
    public int savings;
    /**
     * amountDigits holds the bank amount one digit per slot, and digitIndex selects the slot being
     * edited.
     */
    public byte[] amountDigits;
    public byte digitIndex;
    private Image panelImage;
    private Image frameImage;
    public static byte selection;
    /**
     * optionEnabled runs parallel to options, and an entry set to false cannot be selected.
     */
    public boolean[] optionEnabled;
    public String[] options;
    private int pageNumber;
    public byte loopIndex;
    private byte eventCode;
    public static boolean musicOn;

    // Applies the effect of the selected item and returns to the map view.
    private void useItem()
    {
        // Each item code has its own branch and every branch returns, so one call applies exactly
        // one effect. selectedItem must be a valid index into itemList.
        if(itemList[selectedItem] == 6)
        {
            removeUsedItem();
            currentSteps = stepMode;
            startMove();
            eventCode = 0;
            rollPhase = 2;
            rollDice();
            options = null;
            message = null;
            // itemList is cleared only after removeUsedItem, because that method reads
            // itemList[selectedItem].
            itemList = null;
            return;
        }
        if(itemList[selectedItem] == 12)
        {
            // This must run before currentPlayer is switched on the next lines. removeUsedItem
            // clears the slot in players[currentPlayer].items, so swapping the order would take
            // the item from the chosen player instead of the user.
            removeUsedItem();
            previousPlayer = currentPlayer;
            currentPlayer = selection;
            currentSteps = stepMode;
            startMove();
            eventCode = 0;
            rollPhase = 2;
            // These are reloaded because currentPlayer has just changed, and it has to happen
            // before rollDice runs.
            cash = players[currentPlayer].money;
            savings = players[currentPlayer].deposit;
            rollDice();
            options = null;
            message = null;
            itemList = null;
            return;
        }
        if(itemList[selectedItem] == 5)
        {
            if(selection == currentPlayer)
            {
                applyToSelf();
            } else
            {
                // Targeting another player sets that player's state to 5. Targeting oneself goes
                // through applyToSelf instead.
                players[selection].state = 5;
                gameState = 3;
                menuCursor = 1;
                cursorColumn = players[currentPlayer].column;
                cursorRow = players[currentPlayer].row;
                // This centres the map so the current player's tile sits at screen position (120,
                // 240). For example, tileX 300 gives mapOffsetX -180. Each sprite is then placed
                // 10 px right and 4 px down from its tile position.
                mapOffsetX = 120 - tileX[players[currentPlayer].row][players[currentPlayer].column];
                mapOffsetY = 240 - tileY[players[currentPlayer].row][players[currentPlayer].column];
                refreshMap();
                loopIndex = 0;
                // There are exactly three players, and every players[] loop in this class is
                // bounded by 3.
                while(loopIndex < 3)
                {
                    players[loopIndex].screenX = mapOffsetX + tileX[players[loopIndex].row][players[loopIndex].column] + 10;
                    players[loopIndex].screenY = mapOffsetY + tileY[players[loopIndex].row][players[loopIndex].column] + 4;
                    loopIndex++;
                }
            }
            removeUsedItem();
            return;
        }
        if(itemList[selectedItem] == 7)
        {
            gameState = 3;
            menuCursor = 1;
            cursorColumn = players[currentPlayer].column;
            cursorRow = players[currentPlayer].row;
            mapOffsetX = 120 - tileX[players[currentPlayer].row][players[currentPlayer].column];
            mapOffsetY = 240 - tileY[players[currentPlayer].row][players[currentPlayer].column];
            refreshMap();
            loopIndex = 0;
            while(loopIndex < 3)
            {
                players[loopIndex].screenX = mapOffsetX + tileX[players[loopIndex].row][players[loopIndex].column] + 10;
                players[loopIndex].screenY = mapOffsetY + tileY[players[loopIndex].row][players[loopIndex].column] + 4;
                loopIndex++;
            }
            removeUsedItem();
            options = null;
            message = null;
            itemList = null;
            return;
        }
        if(itemList[selectedItem] == 9)
        {
            removeUsedItem();
            // The target is put in state 6 for 3 turns, counted by stunTurns.
            players[selection].state = 6;
            players[selection].stunTurns = 3;
            cursorColumn = players[currentPlayer].column;
            cursorRow = players[currentPlayer].row;
            mapOffsetX = 120 - tileX[players[currentPlayer].row][players[currentPlayer].column];
            mapOffsetY = 240 - tileY[players[currentPlayer].row][players[currentPlayer].column];
            refreshMap();
            loopIndex = 0;
            while(loopIndex < 3)
            {
                players[loopIndex].screenX = mapOffsetX + tileX[players[loopIndex].row][players[loopIndex].column] + 10;
                players[loopIndex].screenY = mapOffsetY + tileY[players[loopIndex].row][players[loopIndex].column] + 4;
                loopIndex++;
            }
            gameState = 3;
            menuCursor = 1;
            return;
        }
        // Items other than 1, 4 and 8 that reach this point return with no effect, and the item is
        // not consumed. Item 1 is handled inside this block.
        if(itemList[selectedItem] != 8 && itemList[selectedItem] != 4)
        {
            if(itemList[selectedItem] == 1)
            {
                // takes 20% of the target's cash
                players[currentPlayer].money += players[selection].money * 20 / 100;
                cash = players[currentPlayer].money;
                // The gain above is computed from the target's money before this reduction, so
                // both use the same starting value. With 999, the gain is 999*20/100 = 199 and the
                // target keeps 999*80/100 = 799, so integer division drops 1 from the total.
                players[selection].money = players[selection].money * 80 / 100;
                removeUsedItem();
                cursorColumn = players[currentPlayer].column;
                cursorRow = players[currentPlayer].row;
                mapOffsetX = 120 - tileX[players[currentPlayer].row][players[currentPlayer].column];
                mapOffsetY = 240 - tileY[players[currentPlayer].row][players[currentPlayer].column];
                refreshMap();
                loopIndex = 0;
                while(loopIndex < 3)
                {
                    players[loopIndex].screenX = mapOffsetX + tileX[players[loopIndex].row][players[loopIndex].column] + 10;
                    players[loopIndex].screenY = mapOffsetY + tileY[players[loopIndex].row][players[loopIndex].column] + 4;
                    loopIndex++;
                }
                gameState = 3;
                menuCursor = 1;
                options = null;
                message = null;
                itemList = null;
            }
            return;
        }
        // Items 4 and 8 share this tail. It consumes the item, recentres the map on the current
        // player, then picks the next state.
        removeUsedItem();
        cursorColumn = players[currentPlayer].column;
        cursorRow = players[currentPlayer].row;
        mapOffsetX = 120 - tileX[players[currentPlayer].row][players[currentPlayer].column];
        mapOffsetY = 240 - tileY[players[currentPlayer].row][players[currentPlayer].column];
        refreshMap();
        loopIndex = 0;
        while(loopIndex < 3)
        {
            players[loopIndex].screenX = mapOffsetX + tileX[players[loopIndex].row][players[loopIndex].column] + 10;
            players[loopIndex].screenY = mapOffsetY + tileY[players[loopIndex].row][players[loopIndex].column] + 4;
            loopIndex++;
        }
        // A current player in state 1 or 3 goes to gameState 7 instead of back to the action menu.
        if(players[currentPlayer].state != 1 && players[currentPlayer].state != 3)
        {
            gameState = 3;
            menuCursor = 1;
        } else
        {
            gameState = 7;
        }
        options = null;
        message = null;
        itemList = null;
    }

    // Key handling while the item list is shown.
    private void handleItemMenuKey()
    {
        // -3 and -4 step through the list without wrapping, so at either end the key does nothing.
        if(keyCode == -3)
        {
            if(selectedItem > 0)
            {
                selectedItem--;
                return;
            }
        } else
        if(keyCode == -4)
        {
            if(selectedItem < itemList.length - 1)
            {
                selectedItem++;
                return;
            }
        } else
        {
            // -6, -5 and 53 (Canvas.KEY_NUM5) all confirm, as they do everywhere else in this
            // class.
            if(keyCode == -6 || keyCode == -5 || keyCode == 53)
            {
                // The target defaults to the current player. optionEnabled stays parallel to the
                // three player-name options.
                selection = currentPlayer;
                options = new String[]{"\u5b59\u6743", "\u5218\u5907", "\u66f9\u64cd"};
                optionEnabled = new boolean[]{true, true, true};
                switch(itemList[selectedItem])
                {
                    case 1:
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            // Items 1, 10 and 12 only target another player whose state is not 1
                            // to 4.
                            if(loopIndex == currentPlayer || players[loopIndex].state == 4 || players[loopIndex].state == 1 || players[loopIndex].state == 2
                                    || players[loopIndex].state == 3)
                            {
                                optionEnabled[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        message = "\u6ca1\u6709\u9526\u56ca";
                        subState = 7;
                        loopIndex = 0;
                        // If no player is eligible, subState 7 and the message set above remain.
                        // Otherwise the first eligible index is preselected and subState 2 lets
                        // the user choose.
                        while(true)
                        {
                            if(loopIndex >= 3)
                            {
                                break;
                            }
                            if(optionEnabled[loopIndex])
                            {
                                subState = 2;
                                selection = loopIndex;
                                break;
                            }
                            loopIndex++;
                        }
                        break;

                    case 2:
                        // -2 stands for "no tile" (currentTile is -1). It is distinct from -1,
                        // which marks an unowned tile, so the check below has to exclude both.
                        tileOwner = -2;
                        if(currentTile != -1)
                        {
                            tileOwner = board.owners[currentTile];
                        }
                        // Item 2 accepts a tile owned by anyone, the current player included. Item
                        // 11 below excludes the current player's own tiles.
                        if(tileOwner != -2 && tileOwner != -1)
                        {
                            message = "\u662f\u5426\u7528\u5730\u88c2\u672f";
                            subState = 6;
                            break;
                        }
                        message = "\u4e0d\u80fd\u7528\u5730\u88c2\u672f";
                        subState = 7;
                        break;

                    case 3:
                        // The current player is disabled during the scan so that only opponents
                        // count. It is re-enabled below once an eligible opponent exists, so the
                        // current player becomes selectable only in that case.
                        optionEnabled[currentPlayer] = false;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(loopIndex == currentPlayer || players[loopIndex].state == 4 || players[loopIndex].state == 1 || players[loopIndex].state == 2
                                    || players[loopIndex].state == 3)
                            {
                                optionEnabled[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        message = "\u6ca1\u6709\u9526\u56ca";
                        subState = 7;
                        loopIndex = 0;
                        while(true)
                        {
                            if(loopIndex >= 3)
                            {
                                break;
                            }
                            if(optionEnabled[loopIndex])
                            {
                                message = "\u662f\u5426\u7528\u5747\u5bcc\u4ee4";
                                optionEnabled[currentPlayer] = true;
                                subState = 6;
                                break;
                            }
                            loopIndex++;
                        }
                        break;

                    case 4:
                        // Items 4, 5, 7, 8 and 9 may target any player, including the current one,
                        // unless that player is in states 1 to 4. selection stays at currentPlayer
                        // even if that option was just disabled.
                        subState = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].state == 4 || players[loopIndex].state == 1 || players[loopIndex].state == 3 || players[loopIndex].state == 2)
                            {
                                optionEnabled[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        selection = currentPlayer;
                        break;

                    case 5:
                        subState = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].state == 4 || players[loopIndex].state == 1 || players[loopIndex].state == 3 || players[loopIndex].state == 2)
                            {
                                optionEnabled[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        selection = currentPlayer;
                        break;

                    case 6:
                        // Item 6 takes no target, so clearing options skips the chooser. The
                        // stepMode of 1 set here is copied into currentSteps by useItem.
                        subState = 9;
                        stepMode = 1;
                        options = null;
                        optionEnabled = null;
                        break;

                    case 7:
                        subState = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].state == 4 || players[loopIndex].state == 1 || players[loopIndex].state == 3 || players[loopIndex].state == 2)
                            {
                                optionEnabled[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        selection = currentPlayer;
                        break;

                    case 8:
                        subState = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].state == 4 || players[loopIndex].state == 1 || players[loopIndex].state == 3 || players[loopIndex].state == 2)
                            {
                                optionEnabled[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        selection = currentPlayer;
                        break;

                    case 9:
                        subState = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].state == 4 || players[loopIndex].state == 1 || players[loopIndex].state == 3 || players[loopIndex].state == 2)
                            {
                                optionEnabled[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        selection = currentPlayer;
                        break;

                    case 10:
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(loopIndex == currentPlayer || players[loopIndex].state == 4 || players[loopIndex].state == 1 || players[loopIndex].state == 2
                                    || players[loopIndex].state == 3)
                            {
                                optionEnabled[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        message = "\u6ca1\u6709\u9526\u56ca";
                        subState = 7;
                        loopIndex = 0;
                        while(true)
                        {
                            if(loopIndex >= 3)
                            {
                                break;
                            }
                            if(optionEnabled[loopIndex])
                            {
                                // Item 10 goes to confirmation without moving selection off the
                                // current player.
                                message = "\u662f\u5426\u7528\u660f\u7761\u5492";
                                subState = 6;
                                break;
                            }
                            loopIndex++;
                        }
                        break;

                    case 11:
                        tileOwner = -2;
                        if(currentTile != -1)
                        {
                            tileOwner = board.owners[currentTile];
                        }
                        if(tileOwner != -2 && tileOwner != currentPlayer && tileOwner != -1)
                        {
                            message = "\u662f\u5426\u7528\u5f81\u5730\u4ee4";
                            subState = 6;
                            break;
                        }
                        message = "\u4e0d\u80fd\u7528\u5f81\u5730\u4ee4";
                        subState = 7;
                        break;

                    case 12:
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(loopIndex == currentPlayer || players[loopIndex].state == 4 || players[loopIndex].state == 1 || players[loopIndex].state == 2
                                    || players[loopIndex].state == 3)
                            {
                                optionEnabled[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        message = "\u6ca1\u6709\u9526\u56ca";
                        subState = 7;
                        loopIndex = 0;
                        while(true)
                        {
                            if(loopIndex >= 3)
                            {
                                break;
                            }
                            if(optionEnabled[loopIndex])
                            {
                                subState = 2;
                                selection = loopIndex;
                                break;
                            }
                            loopIndex++;
                        }
                        break;

                    default:
                        break;
                }
                // Confirming here never consumes the item; it is removed later, in useItem.
                return;
            }
            if(keyCode == -7)
            {
                options = null;
                message = null;
                itemList = null;
                gameState = 3;
                menuCursor = 1;
            }
        }
    }

    // Clears the first slot of the current player that holds the selected item.
    private void removeUsedItem()
    {
        // Each player has 5 item slots, and 0 marks an empty one. Only the first matching slot is
        // cleared, so a duplicate of the same item stays. If nothing matches, nothing changes.
        // This must run while itemList is non-null and before currentPlayer changes.
        loopIndex = 0;
        while(loopIndex < 5)
        {
            if(players[currentPlayer].items[loopIndex] == itemList[selectedItem])
            {
                players[currentPlayer].items[loopIndex] = 0;
                return;
            }
            loopIndex++;
        }
    }

    // Frees every tile owned by the current player.
    private void releasePlayerTiles()
    {
        loopIndex = 0;
        // Owner -1 means unowned. The level and the tileMarks cell at the tile's row and column
        // are reset along with it, and refreshMap runs once after the loop.
        while(loopIndex < board.count)
        {
            if(board.owners[loopIndex] == currentPlayer)
            {
                board.levels[loopIndex] = 0;
                board.owners[loopIndex] = -1;
                tileMarks[board.rows[loopIndex]][board.columns[loopIndex]] = 0;
            }
            loopIndex++;
        }
        refreshMap();
    }

    /**
     * This dispatches the stored keyCode according to gameState, so each press is acted on at most
     * once.
     */
    private void handleKey()
    {
        switch(gameState)
        {
            case 3:
                // Only the human's turn takes input here; keys are ignored during computer turns.
                if(currentPlayer == humanPlayer)
                {
                    switch(keyCode)
                    {
                        case -6:
                        case -5:
                        case 53:
                            // Confirm only sets actionConfirmed, and only for cursor values 1 to
                            // 4; any other value is ignored.
                            switch(menuCursor)
                            {
                                case 1:
                                    actionConfirmed = true;
                                    break;

                                case 2:
                                    actionConfirmed = true;
                                    break;

                                case 3:
                                    actionConfirmed = true;
                                    break;

                                case 4:
                                    actionConfirmed = true;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case -4:
                            // The four actions form a cycle. -4 goes 1→2→4→3→1, and -3 goes the
                            // opposite way.
                            switch(menuCursor)
                            {
                                case 1:
                                    menuCursor = 2;
                                    break;

                                case 2:
                                    menuCursor = 4;
                                    break;

                                case 3:
                                    menuCursor = 1;
                                    break;

                                case 4:
                                    menuCursor = 3;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case -3:
                            switch(menuCursor)
                            {
                                case 1:
                                    menuCursor = 3;
                                    break;

                                case 2:
                                    menuCursor = 1;
                                    break;

                                case 3:
                                    menuCursor = 4;
                                    break;

                                case 4:
                                    menuCursor = 2;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 8:
                handleTradeKey();
                break;

            case 9:
                handlePropertyKey();
                break;

            case 10:
                switch(keyCode)
                {
                    case -7:
                        // When the help text is open (selection 1), -7 closes it first, and a
                        // second press leaves the menu.
                        if(selection == 1)
                        {
                            if(subMenuOpen)
                            {
                                subMenuOpen = false;
                                break;
                            }
                            gameState = 3;
                            menuCursor = 1;
                            break;
                        }
                        gameState = 3;
                        menuCursor = 1;
                        break;

                    case -6:
                    case -5:
                    case 53:
                        if(selection == 0)
                        {
                            gameState = 3;
                            menuCursor = 1;
                            break;
                        }
                        if(selection == 2)
                        {
                            gameState = 18;
                            subMenuOpen = true;
                            break;
                        }
                        if(selection == 1)
                        {
                            if(subMenuOpen)
                            {
                                // If help is already open, pageNumber is reset to 1 before
                                // nextPage, and the text is re-wrapped at 236 px in smallFont.
                                pageNumber = 1;
                                nextPage();
                                textLines = wrapText(getHelpText(), 236, smallFont);
                            } else
                            {
                                pageNumber = 1;
                                subMenuOpen = true;
                                textLines = wrapText(getHelpText(), 236, smallFont);
                            }
                        }
                        break;

                    case -2:
                        // Up and down move among options 0 to 2 only while no sub-screen is open.
                        if(!subMenuOpen && selection < 2)
                        {
                            selection++;
                        }
                        break;

                    case -1:
                        if(!subMenuOpen && selection > 0)
                        {
                            selection--;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 11:
                switch(keyCode)
                {
                    case -7:
                        gameState = 3;
                        menuCursor = 1;
                        break;

                    case -6:
                    case -5:
                    case 53:
                        // The flag is flipped first and both checks read the new value, so exactly
                        // one of play or stop runs.
                        musicOn = !musicOn;
                        if(musicOn)
                        {
                            playMusic(true, 0);
                        }
                        if(!musicOn)
                        {
                            stopMusic();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 12:
                if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                {
                    break;
                }
                eventCode = 10;
                gameState = 7;
                break;

            case 13:
                if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                {
                    break;
                }
                // When the eliminated player is the human, the end options are shown with the
                // first entry disabled, so selection starts at 1.
                if(currentPlayer == humanPlayer)
                {
                    gameState = 16;
                    selection = 1;
                    optionEnabled = new boolean[]{false, true, true};
                    options = new String[]{"\u6e38\u620f\u5931\u8d25", "\u5bcc\u7fc1\u6392\u884c",
                            "\u8fd4\u56de\u754c\u9762"};
                    break;
                }
                // A computer player is out, so its tiles become unowned before the win screen is
                // prepared.
                releasePlayerTiles();
                gameState = 15;
                optionEnabled = new boolean[]{false, true, true};
                options = new String[]{"\u6e38\u620f\u80dc\u5229", "\u5bcc\u7fc1\u6392\u884c", "\u8fd4\u56de\u754c\u9762"};
                selection = 1;
                // the game goes on while another computer player is still in it
                loopIndex = 0;
                // Any non-human player whose state is not 4 keeps the game going. That includes
                // the current player if its state is not yet 4.
                while(loopIndex < 3)
                {
                    if(players[loopIndex].state != 4 && loopIndex != humanPlayer)
                    {
                        eventCode = -1;
                        gameState = 7;
                    }
                    loopIndex++;
                }
                // gameState is still 15 only when no computer player remains. currentPlayer is
                // switched to the human before recordResult runs.
                if(gameState == 15)
                {
                    currentPlayer = humanPlayer;
                    recordResult();
                }
                break;

            case 14:
                // Step 1 chooses selection 1 (deposit) or 2 (withdrawal), and -7 leaves the bank.
                if(bankStep == 1)
                {
                    if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                    {
                        if(keyCode == -7)
                        {
                            gameState = 1;
                            break;
                        }
                        if(keyCode == -2)
                        {
                            selection = 2;
                            break;
                        }
                        if(keyCode == -1)
                        {
                            selection = 1;
                        }
                        break;
                    }
                    bankStep = 2;
                    digitIndex = 0;
                    resetDigits();
                    break;
                }
                if(bankStep == 2)
                {
                    if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                    {
                        if(keyCode == -7)
                        {
                            bankStep = 1;
                            // Going back to step 1 sets selection to 0 when that option is
                            // enabled, otherwise to 1.
                            if(optionEnabled[0])
                            {
                                selection = 0;
                                break;
                            }
                            selection = 1;
                            break;
                        }
                        if(keyCode == -2)
                        {
                            // Digits wrap between 0 and 9. A new digit is stored only if the
                            // resulting amount stays within cash for a deposit or within savings
                            // for a withdrawal. For example, with cash 500, a change that would
                            // give 600 is refused, so the amount never exceeds the balance.
                            byte newDigit = (byte) (amountDigits[digitIndex] - 1);
                            if(newDigit < 0)
                            {
                                newDigit = 9;
                            }
                            int amount = amountWithDigit(newDigit);
                            if(selection == 1)
                            {
                                if(amount <= cash)
                                {
                                    amountDigits[digitIndex] = newDigit;
                                }
                                break;
                            }
                            if(amount <= savings)
                            {
                                amountDigits[digitIndex] = newDigit;
                            }
                            break;
                        }
                        if(keyCode == -1)
                        {
                            byte newDigit = (byte) (amountDigits[digitIndex] + 1);
                            if(newDigit >= 10)
                            {
                                newDigit = 0;
                            }
                            int amount = amountWithDigit(newDigit);
                            if(selection == 1)
                            {
                                if(amount <= cash)
                                {
                                    amountDigits[digitIndex] = newDigit;
                                }
                                break;
                            }
                            if(amount <= savings)
                            {
                                amountDigits[digitIndex] = newDigit;
                            }
                            break;
                        }
                        if(keyCode == -3)
                        {
                            // digitIndex stays within 0 to 5, the six editable positions of
                            // amountDigits.
                            if(digitIndex < 5)
                            {
                                digitIndex++;
                            }
                            break;
                        }
                        if(keyCode == -4 && digitIndex > 0)
                        {
                            digitIndex--;
                        }
                        break;
                    }
                    bankStep = 3;
                    message = playerNames[currentPlayer];
                    if(selection == 1)
                    {
                        message = new StringBuffer().append(message).append("\u5b58\u5165\u4e86\u94f6\u4e24").toString();
                    } else
                    {
                        message = new StringBuffer().append(message).append("\u53d6\u51fa\u4e86\u94f6\u4e24").toString();
                    }
                    // The final amount comes from the same amountWithDigit call the limit checks
                    // use, fed the digit already stored at digitIndex.
                    int amount = amountWithDigit(amountDigits[digitIndex]);
                    message = new StringBuffer().append(message).append(String.valueOf(amount)).toString();
                    options = null;
                    // cash and savings move by the same amount in opposite directions, so their
                    // sum is unchanged. Both are then written back to the player.
                    if(selection == 1)
                    {
                        savings += amount;
                        cash -= amount;
                    } else
                    {
                        savings -= amount;
                        cash += amount;
                    }
                    players[currentPlayer].deposit = savings;
                    players[currentPlayer].money = cash;
                    break;
                }
                // Step 3 only waits for confirm, then leaves to gameState 1.
                if(bankStep == 3 && (keyCode == -6 || keyCode == -5 || keyCode == 53))
                {
                    gameState = 1;
                }
                break;

            case 15:
            case 16:
                {
                    if(keyCode == -2)
                    {
                        // This moves to the nearest enabled option without wrapping. With option 0
                        // disabled, selection stays within 1 to 2.
                        byte option = (byte) (selection + 1);
                        while(true)
                        {
                            if(option >= 3)
                            {
                                break;
                            }
                            if(optionEnabled[option])
                            {
                                selection = option;
                                break;
                            }
                            option++;
                        }
                        break;
                    }
                    if(keyCode == -1)
                    {
                        byte option = (byte) (selection - 1);
                        while(true)
                        {
                            if(option < 0)
                            {
                                break;
                            }
                            if(optionEnabled[option])
                            {
                                selection = option;
                                break;
                            }
                            option--;
                        }
                        break;
                    }
                    if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                    {
                        if(keyCode == -7)
                        {
                            // Both -7 and confirm return to the main menu with menuScreen 2. Only
                            // confirm with selection 1 goes on to the ranking view.
                            screenMode = 2;
                            menuMode = 1;
                            freeGameResources();
                            loadImage("/3.png");
                            menuImage = loadImage("/imamenu.png");
                            subMenuOpen = false;
                            menuMode = 0;
                            menuScreen = 2;
                            openMenu(menuScreen);
                            // titleImage is loaded only once and kept across returns to the menu.
                            if(titleImage == null)
                            {
                                titleImage = loadImage("/title.png");
                            }
                            if(musicOn)
                            {
                                stopMusic();
                                playMusic(true, 0);
                            }
                        }
                        break;
                    }
                    screenMode = 2;
                    menuMode = 1;
                    freeGameResources();
                    loadImage("/3.png");
                    menuImage = loadImage("/imamenu.png");
                    subMenuOpen = false;
                    menuMode = 0;
                    menuScreen = 2;
                    openMenu(menuScreen);
                    if(titleImage == null)
                    {
                        titleImage = loadImage("/title.png");
                    }
                    if(musicOn)
                    {
                        stopMusic();
                        playMusic(true, 0);
                    }
                    // For the ranking view, menuMode is 2 when a saved ranking exists and 1
                    // otherwise, overriding the 0 set above. rankingData is reloaded every time.
                    if(selection == 1)
                    {
                        if(hasSavedRanking())
                        {
                            menuMode = 2;
                        } else
                        {
                            menuMode = 1;
                        }
                        subMenuOpen = true;
                        rankingData = loadRanking();
                        pageNumber = 1;
                        scrollLine = 0;
                    }
                    break;
                }

            case 17:
                if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                {
                    break;
                }
                gameState = 3;
                menuCursor = 1;
                break;

            case 18:
                switch(keyCode)
                {
                    case -7:
                        subMenuOpen = false;
                        gameState = 10;
                        break;

                    // Only -6 saves and quits here, not -5 or 53. saveProgress runs before
                    // freeGameResources.
                    case -6:
                        {
                            saveProgress();
                            screenMode = 2;
                            menuMode = 1;
                            freeGameResources();
                            loadImage("/3.png");
                            menuImage = loadImage("/imamenu.png");
                            subMenuOpen = false;
                            menuMode = 0;
                            // This uses menuScreen 1, whereas leaving after a finished game uses
                            // 2.
                            menuScreen = 1;
                            openMenu(menuScreen);
                            if(titleImage == null)
                            {
                                titleImage = loadImage("/title.png");
                            }
                            if(musicOn)
                            {
                                stopMusic();
                                playMusic(true, 0);
                            }
                            break;
                        }

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // Clearing keyCode marks the press as consumed so a later call does not act on it again.
        // Every branch above breaks to this line.
        keyCode = 0;
    }
}
