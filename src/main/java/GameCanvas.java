import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that drives its own thread and handles the menus, key input, the ranking
 * table and the save record.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public int counter;
    public int offsetY;
    public int cursorX;
    public int cursorY;
    public String message = "";
    private Main midlet;
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static boolean paused = false;
    public static boolean dirty = false;
    public static boolean running = true;
    public Image splashImage;
    public Image logoImage;
    public Image titleImage;
    public Image helpImage;
    public static boolean dirty2 = false;
    public static boolean confirmed = false;
    public static boolean fullscreen = false;
    public static boolean inputEnabled = false;
    public static boolean alive = false;
    public static Graphics screenGraphics;
    private Image boardMapImage = null;
    public static Graphics boardGraphics = null;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int keyCode;
    private byte battleState;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private boolean bufferReady;
    public static int frameCount;
    public static int overlayY;
    public static int clipRight;
    public static int clipBottom;
    public static int clipLeft;
    public static int clipTop;
    public static int elapsedTime;
    public static int offsetX;
    public static int scrollX;
    public static int scrollY;
    public static byte cursorCol;
    public static byte cursorRow;
    public static byte loadState;
    public static byte state;
    public static byte subState;
    public static byte phase;
    public static byte eventType;
    public static byte actionState;
    public static byte actionType;
    public String message2 = null;
    public static byte focus;
    public static byte actionMode;
    public static String[] actionNames;
    public static String[] playerNames;
    private static int animTick;
    private byte lastState = 0;
    private Display display;
    private String loadingText;
    public Player music;
    public Image bgImage2 = null;
    public Image[] actorImages;
    public static int frameIndex;
    public int[] columnX = {35, 88, 140};
    public int[] stepOffsets = {16, 14, 5, 1, -3, -2, 2};
    public int[] cardValues = {18, 15, -2, 0};
    /**
     * Instance initializers run in textual order, so stepOffsets and cardValues must stay declared
     * above this table or these lookups throw NullPointerException. moveDelay is static and
     * already 40 here, so those rows store the number 40. A later change to moveDelay does not
     * reach them. Each row has seven values, the seventh being 500, moveDelay or 1000, and two
     * rows carry an eighth value.
     */
    public int[][] eventTable = {
            {2, stepOffsets[6], 0, stepOffsets[6], 1, stepOffsets[6], 500},
            {2, stepOffsets[2], 0, stepOffsets[2], 1, stepOffsets[2], moveDelay},
            {2, stepOffsets[1], 0, stepOffsets[1], 1, stepOffsets[1], moveDelay},
            {2, stepOffsets[0], 0, stepOffsets[0], 1, stepOffsets[0], moveDelay, 2},
            {-1, cardValues[0], -1, cardValues[0], -1, cardValues[0], moveDelay},
            {-1, cardValues[0], 5, cardValues[0], -1, cardValues[0], moveDelay},
            {-1, cardValues[0], 5, cardValues[1], -1, cardValues[0], moveDelay},
            {-1, cardValues[0], 5, cardValues[2], -1, cardValues[0], moveDelay},
            {-1, cardValues[0], 5, cardValues[3], -1, cardValues[0], moveDelay},
            {-1, cardValues[0], 5, cardValues[0], -1, cardValues[0], moveDelay},
            {-1, cardValues[0], 5, cardValues[1], 5, cardValues[0], moveDelay, 1},
            {-1, cardValues[0], 5, cardValues[2], 5, cardValues[1], moveDelay},
            {5, cardValues[0], 5, cardValues[3], 5, cardValues[2], moveDelay},
            {5, cardValues[1], 5, cardValues[0], 5, cardValues[3], moveDelay},
            {5, cardValues[2], 5, cardValues[1], 5, cardValues[0], moveDelay},
            {5, cardValues[3], 5, cardValues[2], 5, cardValues[1], moveDelay},
            {5, cardValues[0], 5, cardValues[3], 5, cardValues[2], moveDelay},
            {5, cardValues[1], 5, cardValues[0], 5, cardValues[3], moveDelay},
            {5, cardValues[2], 2, stepOffsets[0], 5, cardValues[0], moveDelay},
            {5, cardValues[3], 2, stepOffsets[1], 5, cardValues[1], moveDelay},
            {5, cardValues[0], 2, stepOffsets[2], 5, cardValues[2], moveDelay},
            {5, cardValues[1], 2, stepOffsets[3], 5, cardValues[3], moveDelay},
            {5, cardValues[2], 2, stepOffsets[4], 5, cardValues[0], moveDelay},
            {5, cardValues[3], 2, stepOffsets[5], 5, cardValues[1], moveDelay},
            {3, stepOffsets[0], 2, stepOffsets[6], 5, cardValues[2], moveDelay},
            {3, stepOffsets[1], 2, stepOffsets[6], 5, cardValues[3], moveDelay},
            {3, stepOffsets[2], 2, stepOffsets[6], 5, cardValues[0], moveDelay},
            {3, stepOffsets[3], 2, stepOffsets[6], 5, cardValues[1], moveDelay},
            {3, stepOffsets[4], 2, stepOffsets[6], 5, cardValues[2], moveDelay},
            {3, stepOffsets[5], 2, stepOffsets[6], 5, cardValues[3], moveDelay},
            {4, stepOffsets[0], 2, stepOffsets[6], 3, stepOffsets[6], moveDelay},
            {4, stepOffsets[1], 2, stepOffsets[6], 3, stepOffsets[6], moveDelay},
            {4, stepOffsets[2], 2, stepOffsets[6], 3, stepOffsets[6], moveDelay},
            {4, stepOffsets[6], 2, stepOffsets[6], 3, stepOffsets[6], 1000}
    };
    public long lastTickMs = 0L;
    public static int moveDelay;
    private byte frameDelay = 0;
    public boolean isLoaded = false;
    public byte eventResult = -1;
    private Image cardImage = null;
    public static boolean resumeFlag;
    private int roundCount = 0;
    private SpriteAnimation animation = null;
    private int[] menuData = null;
    private Image frameImage = null;
    private byte timer;
    public byte[] menuItems;
    public Image menuImage;
    public static byte menuIndex;
    private byte menuType = 1;
    private boolean confirmMode = false;
    private byte pendingIndex = 0;
    private Vector dialogLines = null;
    public CityMap mapData;
    public Image[] tileImages;
    private byte[][] myStartCell;
    private byte[][] tileCost;
    private int[][] itemOriginX;
    private int[][] itemOriginY;
    public byte columnCount;
    public byte gridRows;
    public byte marginX;
    public byte marginY;
    private byte diceValue;
    private byte stepsLeft;
    private byte[] pathCols;
    private byte[] pathRows;
    private byte[] pathDirs;
    private byte pathLength;
    private boolean moving;
    private byte direction;
    private byte lastDirection;
    private Image dieImage;
    private Image dieShadowImage;
    private byte eventId;
    private byte eventStep;
    private byte eventTimer;
    private byte popupState;
    private byte popupIndex;
    private Image shunImage;
    private Image qianImage;
    private Image atuImage;
    private Image cityIcon;
    private Image hudImage;
    private Image moneyImage;
    private Image cardIconImage;
    private Image diceIconImage;
    private Image arrowImage;
    private Image fingerImage;
    private SpriteAnimation buttonSprite;
    private boolean showFinger = false;
    private byte[] itemPositions;
    private byte[] itemKinds;
    public byte turnPhase;
    private byte aiTimer;
    private byte aiAction;
    public SpriteAnimation[] sprites;
    public BuildingData[] players;
    public byte currentPlayer;
    public byte activeRuler;
    private byte[] dice = new byte[3];
    public int drawX2;
    public int drawY2;
    public int boxX;
    public int boxY;
    public byte[] options = null;
    public byte optionIndex;
    private int messageTimer;
    private Image die3Image;
    private Image die4Image;
    private Image cloudImage;
    public static byte menuSelection;
    public boolean[] choiceChecked;
    public String[] choiceNames = null;
    private Image panelImage;
    private Image leftButtonImage;
    private Image rightButtonImage;
    private int animProgress;
    public byte loopIndex;
    public byte innerIndex;
    public byte rowIndex;
    public byte colIndex;
    private byte blinkCounter;
    public int drawX;
    public int drawY;
    public int textX;
    public int textY;
    public byte animFrame;
    public byte menuState;
    public RecordStore recordStore = null;
    public Random random = new Random();
    public static Player bgmPlayer;
    public static boolean menuOpen;
    public static byte countryId;
    public Image dialogImage = null;
    public Image cityImage = null;
    private Vector eventList = null;
    private int frameTicks = 0;
    public int fps = 0;
    public long lastSecond = 0L;
    public boolean needsRedraw = true;
    public boolean finished = false;

    static {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        keyCode = -1;
        actionNames = new String[]{"\u5f81\u7a0e\u4ee4", "\u5730\u88c2\u672f", "\u5747\u5bcc\u4ee4", "\u4e94\u96f7\u5492",
                "\u5b9a\u8eab\u7b26", "\u9ab0\u5b50\u672f", "\u8f6c\u5411\u672f", "\u9677\u5bb3", "\u675f\u7f1a\u5492",
                "\u660f\u7761\u5492", "\u5f81\u5730\u4ee4", "\u5080\u5121\u672f"};
        playerNames = new String[]{"\u5b59\u6743", "\u5218\u5907", "\u66f9\u64cd"};
        frameIndex = 0;
        // This runs before any instance exists, which is what lets eventTable pick up 40.
        moveDelay = 40;
        resumeFlag = false;
    }

    public GameCanvas(Main midlet, String message, Display display) {
        int[] offsets = {16, 12, 2, -8, -12};
        setFullScreenMode(true);
        this.message = message;
        this.midlet = midlet;
        loadImages();
        loadSound();
        initRankRecord();
        initCoinRecord();
        leftButtonImage = loadImage("/ok.png");
        rightButtonImage = loadImage("/cancel.png");
        menuImage = loadImage("/imamenu.png");

        fingerImage = loadImage("/finger.png");
        buttonSprite = new SpriteAnimation(fingerImage, "finger.bin");
        buttonSprite.setSequence(0);
        buttonSprite.reset();

        sprites = new SpriteAnimation[3];
        shunImage = loadImage("/shunxiaomei.png");
        sprites[0] = new SpriteAnimation(shunImage, "SXM.bin");
        sprites[0].setSequence(1);
        qianImage = loadImage("/qianfuren.png");
        sprites[1] = new SpriteAnimation(qianImage, "QFR.bin");
        sprites[1].setSequence(1);
        atuImage = loadImage("/atubo.png");
        sprites[2] = new SpriteAnimation(atuImage, "ATB.bin");
        sprites[2].setSequence(1);

        // Slots are filled out of order, but every index 0 to 17 gets exactly one image. The
        // index, not the load order, decides what a slot holds.
        tileImages = new Image[18];
        tileImages[0] = loadImage("/developement_G.png");
        tileImages[1] = loadImage("/sunxiaomei_G.png");
        tileImages[2] = loadImage("/qianfuren_G.png");
        tileImages[3] = loadImage("/atubo_G.png");
        tileImages[7] = loadImage("/water1_G.png");
        tileImages[8] = loadImage("/water2_G.png");
        tileImages[4] = loadImage("/slope1_G.png");
        tileImages[5] = loadImage("/slope2_G.png");
        tileImages[12] = loadImage("/chance_G.png");
        tileImages[10] = loadImage("/park_G.png");
        tileImages[11] = loadImage("/card_G.png");
        tileImages[9] = loadImage("/glass_G.png");
        tileImages[6] = loadImage("/ground_G.png");
        tileImages[13] = loadImage("/tree_G.png");
        tileImages[14] = loadImage("/hospital_G.png");
        tileImages[15] = loadImage("/prision_G.png");
        tileImages[16] = loadImage("/coin_G.png");
        tileImages[17] = loadImage("/bank_G.png");
        panelImage = loadImage("/selectframe.png");
        cityIcon = loadImage("/downFrame.png");

        this.display = display;
    }

    /**
     * The flags are set before the thread starts so the run loop sees them on its first pass.
     */
    public final void start2() {
        inputEnabled = true;
        alive = true;
        new Thread(this).start();
    }

    /**
     * Music resumes only when it is switched on and the game is not paused. A MediaException from
     * the player is ignored.
     */
    public final void showNotify() {
        if (!paused) {
            if (menuOpen) {
                try {
                    bgmPlayer.start();
                } catch (MediaException ex) {
                }
            }
            inputEnabled = true;
        }
    }

    public final void hideNotify() {
        // Nothing happens while loadState is 0. Otherwise input is blocked, loadState becomes 4
        // and music stops.
        if (loadState != 0) {
            inputEnabled = false;
            loadState = 4;
            if (menuOpen) {
                try {
                    bgmPlayer.stop();
                } catch (MediaException ex) {
                }
            }
        }
    }

    /**
     * 0 means no key pending. The static block starts keyCode at -1.
     */
    private static void clearCommand() {
        keyCode = 0;
    }

    /**
     * Dispatches the pending keyCode by menuType. Types 1 and 2 are list menus read through
     * menuItems[menuIndex], 3 picks the ruler and 4 picks the kingdom. Types 3 and 4 are matched
     * before menuItems is read, because starting a new game sets menuItems to null.
     */
    private void handleKey() {
        switch (keyCode) {
            case -7: // right soft key
                // Once fullscreen is set, the right soft key exits at once, before any menu
                // handling.
                if (fullscreen) {
                    Main.forceExit();
                }
                // In types 3 and 4 the right soft key steps back one screen. In list menus it
                // closes whatever the selected item opened.
                switch (menuType) {
                    case 3:
                        menuType = 2;
                        menuIndex = 0;
                        initMenu(menuType);
                        break;
                    case 4:
                        menuType = 3;
                        currentPlayer = activeRuler;
                        choiceNames = null;
                        // The same three strings as playerNames, with all three choices starting
                        // checked.
                        choiceNames = new String[]{"\u5b59\u6743", "\u5218\u5907", "\u66f9\u64cd"};
                        menuSelection = 0;
                        choiceChecked = null;
                        choiceChecked = new boolean[]{true, true, true};
                        break;
                    default:
                        switch (menuItems[menuIndex]) {
                            case 1:
                                if (confirmMode) {
                                    confirmMode = false;
                                    dialogLines = null;
                                    menuIndex = 0;
                                }
                                break;
                            case 2:
                                confirmMode = false;
                                menuIndex = 0;
                                break;
                            case 3:
                                Main.forceExit();
                                break;
                            case 4:
                                if (confirmMode) {
                                    confirmMode = false;
                                    menuIndex = 0;
                                }
                                break;
                            case 5:
                                confirmMode = false;
                                menuIndex = 0;
                                keyCode = 0;
                                confirmed = false;
                                // Backing out of item 5 clears both flags together.
                                fullscreen = false;
                                break;
                            case 8:
                                if (confirmMode) {
                                    confirmMode = false;
                                    menuIndex = 0;
                                    menuData = null;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
                break;
            case -6: // left soft key
            case -5: // fire
            case 53: // key 5
                // Confirming while confirmed is set arms fullscreen, so the next right soft key
                // exits.
                if (confirmed) {
                    fullscreen = true;
                }
                if (fullscreen && !confirmed) {
                    try {
                        ((MIDlet) Main.instance).platformRequest("http://games.example");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Main.forceExit();
                }
                switch (menuType) {
                    case 1:
                    case 2:
                        switch (menuItems[menuIndex]) {
                            case 0:
                                menuType = 2;
                                menuIndex = 0;
                                initMenu(menuType);
                                break;
                            // The first press opens help. While help is open, each press turns a
                            // page and rewraps the text to 236 pixels, two short of each screen
                            // edge.
                            case 1:
                                if (confirmMode) {
                                    animProgress = 1;
                                    nextHelpPage();
                                    dialogLines = wrapText(helpText(), 236, font);
                                    break;
                                }
                                animProgress = 1;
                                confirmMode = true;
                                dialogLines = wrapText(helpText(), 236, font);
                                break;
                            case 2:
                                confirmMode = true;
                                break;
                            case 3:
                                try {
                                    ((MIDlet) Main.instance).platformRequest("http://games.example");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                Main.forceExit();
                                break;
                            // The first press only opens the option, and later presses toggle
                            // music. menuOpen also decides whether showNotify and hideNotify start
                            // and stop the player.
                            case 4:
                                if (confirmMode) {
                                    menuOpen = !menuOpen;
                                    if (menuOpen) {
                                        playMusic(true, 0);
                                    }
                                    if (!menuOpen) {
                                        stopMusic();
                                    }
                                    break;
                                }
                                confirmMode = true;
                                break;
                            case 5:
                                confirmed = true;
                                confirmMode = true;
                                break;
                            case 6:
                                resumeFlag = false;
                                activeRuler = 0;
                                menuType = 3;
                                currentPlayer = activeRuler;
                                choiceNames = null;
                                menuSelection = 0;
                                choiceNames = new String[]{"\u5b59\u6743", "\u5218\u5907", "\u66f9\u64cd"};
                                choiceChecked = new boolean[]{true, true, true};
                                // Types 3 and 4 never read menuItems. Returning to type 2 goes
                                // through initMenu, which has to rebuild it.
                                menuItems = null;
                                break;
                            case 7:
                                resumeFlag = true;
                                // resumeFlag and loadState 1 mark a load in progress. players and
                                // mapData are created empty here for the loaded data to fill.
                                loadState = 1;
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 240, 320);
                                screenGraphics.setColor(16777215);
                                players = new BuildingData[3];
                                mapData = new CityMap();
                                for (byte i = 0; i < 3; i++) {
                                    players[i] = new BuildingData();
                                }
                                loadingText = null;
                                loadingText = "\u8f7d\u5165\u6570\u636e.....";
                                // Holds twice the left margin. The shift in drawString halves it,
                                // centring the text on the 240-pixel width.
                                drawX = 240 - font.stringWidth(loadingText);
                                drawY = 160;
                                screenGraphics.drawString(loadingText, drawX >> 1, drawY, 0);
                                break;
                            case 8:
                                // The first press loads and shows the ranking. While it is shown,
                                // a further press deletes the entry at pendingIndex.
                                if (confirmMode) {
                                    shiftSlots();
                                    break;
                                }
                                confirmMode = true;
                                menuData = loadRanking();
                                animProgress = 1;
                                pendingIndex = 0;
                                break;
                            case 9:
                                menuType = 1;
                                menuIndex = 0;
                                initMenu(menuType);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        menuType = 4;
                        currentPlayer = activeRuler;
                        choiceNames = null;
                        choiceNames = new String[]{"\u9b4f\u56fd", "\u8700\u56fd", "\u5434\u56fd"};
                        choiceChecked = new boolean[]{true, true, true};
                        // countryId runs 1 to 3 while menuSelection is 0-based, hence the
                        // subtraction.
                        countryId = 1;
                        menuSelection = (byte) (countryId - 1);
                        break;
                    case 4:
                        prepareGame();
                        enterGame();
                        break;
                    default:
                        break;
                }
                break;
            case -4: // right
                switch (menuType) {
                    case 3:
                        // Resets the current ruler's animation before switching, so it restarts
                        // from the beginning when shown again. activeRuler wraps within 0 to 2.
                        sprites[activeRuler].reset();
                        if (activeRuler < 2) {
                            activeRuler++;
                        } else {
                            activeRuler = 0;
                        }
                        currentPlayer = activeRuler;
                        break;
                    case 4:
                        // countryId wraps within 1 to 3.
                        if (countryId < 3) {
                            countryId++;
                            break;
                        }
                        countryId = 1;
                        break;
                    default:
                        break;
                }
                break;
            case -3: // left
                switch (menuType) {
                    case 3:
                        sprites[activeRuler].reset();
                        if (activeRuler > 0) {
                            activeRuler--;
                        } else {
                            activeRuler = 2;
                        }
                        currentPlayer = activeRuler;
                        break;
                    case 4:
                        if (countryId > 1) {
                            countryId--;
                            break;
                        }
                        countryId = 3;
                        break;
                    default:
                        break;
                }
                break;
            case -2: // down
                switch (menuType) {
                    case 1:
                    case 2:
                        if (confirmMode) {
                            // With a dialog open, down cycles pendingIndex 0 to 4. Otherwise it
                            // moves the menu cursor with wrap-around.
                            if (pendingIndex < 4) {
                                pendingIndex++;
                                break;
                            }
                            pendingIndex = 0;
                            break;
                        }
                        if (menuIndex < menuItems.length - 1) {
                            menuIndex++;
                            break;
                        }
                        menuIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case -1: // up
                switch (menuType) {
                    case 1:
                    case 2:
                        if (confirmMode) {
                            // With a dialog open, up only moves the ranking selection, wrapping
                            // from 0 to 3.
                            switch (menuItems[menuIndex]) {
                                case 8:
                                    if (pendingIndex > 0) {
                                        pendingIndex--;
                                        break;
                                    }
                                    pendingIndex = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (menuIndex > 0) {
                            menuIndex--;
                            break;
                        }
                        menuIndex = (byte) (menuItems.length - 1);
                        break;
                    default:
                        break;
                }
                break;
            // The star key toggles music from any screen.
            case 42: // key *
                if (menuOpen) {
                    stopMusic();
                    menuOpen = false;
                    break;
                }
                playMusic(true, 0);
                menuOpen = true;
                break;
            default:
                break;
        }
        // Consuming the key here keeps one press from being handled again on the next pass.
        keyCode = 0;
    }

    // Removes the selected ranking entry and shifts the later ones up.
    private void shiftSlots() {
        // menuData is three columns of four: ruler at 0-3, round count at 4-7, money at 8-11.
        // Entries after pendingIndex move up one, so with pendingIndex 1, slots 2 and 3 move to 1
        // and 2. The highest index read is 11, so the array needs at least 12 ints.
        for (byte i = pendingIndex; i < 3; i++) {
            menuData[i] = menuData[i + 1];
            menuData[i + 4] = menuData[i + 5];
            menuData[i + 8] = menuData[i + 9];
        }
        // Only the ruler of the last slot becomes -1, marking it free. Its round and money values
        // keep what they held before the shift.
        menuData[3] = -1;
        saveRanking(menuData);
    }

    private void drawHelpDialog() {
        // animProgress doubles each frame from the 1 set when the dialog opens. Stripe height runs
        // 2, 4, 8, 16, then is capped at 20, so the dialog is fully open on the fifth frame.
        animProgress <<= 1;
        if (animProgress > 20) {
            animProgress = 20;
        }
        // Keeps each growing stripe centred in its 21-pixel band. For example, height 4 starts at
        // 2 + 8 = 10.
        drawY = 2 + (20 - animProgress) / 2;
        drawX = 5;
        loopIndex = 0;
        // Seven purple and white stripe pairs on a 42-pixel pitch, then one more white stripe.
        // When fully open, that last stripe sits at y 296 on the 240-by-320 screen.
        while (loopIndex < 7) {
            screenGraphics.setColor(100, 66, 198);
            screenGraphics.fillRect(drawX, drawY, 230, animProgress);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(drawX, drawY + 21, 230, animProgress);
            drawY += 42;
            loopIndex++;
        }
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.fillRect(drawX, drawY, 230, animProgress);
        // Text and buttons appear only once the stripes reach full height, and dialogLines must be
        // set by then.
        if (animProgress == 20) {
            screenGraphics.setFont(font);
            // Shift binds looser than subtraction, so this is (20 - height) / 2 + 4, centring the
            // first line in the top stripe. Lines then step 21 pixels, one per stripe.
            drawY = (20 - font.getHeight() >> 1) + 4;
            screenGraphics.setColor(0);
            screenGraphics.drawString("\u786e\u8ba4\uff1a\u7ffb\u9875", 26, 298, 20);
            loopIndex = 0;
            while (loopIndex < dialogLines.size()) {
                String line = (String) dialogLines.elementAt(loopIndex);
                // Same precedence: (240 - width) / 2 centres the line. Anchor 0 is treated as
                // TOP|LEFT.
                drawX = 240 - font.stringWidth(line) >> 1;
                screenGraphics.drawString(line, drawX, drawY, 0);
                drawY += 21;
                loopIndex++;
            }
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, which pins the buttons to the left and
            // right edges.
            screenGraphics.drawImage(leftButtonImage, 8, 300, 20);
            screenGraphics.drawImage(rightButtonImage, 232, 300, 24);
        }
    }

    // Inserts the current ruler's result into the ranking table.
    private void addRankEntry() {
        menuData = loadRanking();
        byte slot = 0;
        // Entries stay in ascending round count, and a count of zero or less marks a free slot.
        // The loop skips entries with fewer rounds, so a tie goes in front of the existing entry.
        // Example: rounds 10, 15, 0, 0 with roundCount 12 give 10, 12, 15, 0. If all four slots
        // hold smaller positive counts, nothing is inserted and the table is saved unchanged.
        while (slot < 4) {
            if (menuData[slot + 4] < roundCount && menuData[slot + 4] > 0) {
                slot++;
                continue;
            }
            // Shifts the later entries down one slot in all three columns, which drops the entry
            // in slot 3.
            for (byte j = 3; j > slot; j--) {
                menuData[j] = menuData[j - 1];
                menuData[j + 4] = menuData[j + 3];
                menuData[j + 8] = menuData[j + 7];
            }
            menuData[slot] = activeRuler;
            menuData[slot + 4] = roundCount;
            menuData[slot + 8] = players[activeRuler].cash + players[activeRuler].savings;
            break;
        }
        saveRanking(menuData);
    }

    /**
     * The write order below is the save format. A loader has to read the same fields in the same
     * order and widths, or every later value shifts.
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeByte keeps only the low eight bits, so values above 127 come back negative
            // through readByte and values above 255 wrap.
            out.writeByte(columnCount);
            out.writeByte(gridRows);
            out.writeByte(marginX);
            out.writeByte(marginY);
            out.writeByte(countryId);
            // Cells are written row by row, two bytes per cell: myStartCell, then tileCost. A
            // 10-by-8 grid adds 160 bytes.
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < columnCount; col++) {
                    out.writeByte(myStartCell[row][col]);
                    out.writeByte(tileCost[row][col]);
                }
            }
            out.writeByte(cursorCol);
            out.writeByte(cursorRow);
            out.writeInt(scrollX);
            out.writeInt(scrollY);
            mapData.write(out);
            // The item count is a single byte, so the record only holds up to 255 items correctly.
            out.writeByte(itemPositions.length);
            // loopIndex and innerIndex are shared instance fields, and after saving they are left
            // at 3 and 5.
            loopIndex = 0;
            while (loopIndex < itemPositions.length) {
                out.writeByte(itemPositions[loopIndex]);
                out.writeByte(itemKinds[loopIndex]);
                loopIndex++;
            }
            out.writeByte(activeRuler);
            out.writeInt(roundCount);
            loopIndex = 0;
            // Exactly three players with five cards each are written, so players and every cards
            // array need at least that many entries.
            while (loopIndex < 3) {
                out.writeByte(players[loopIndex].position);
                out.writeByte(players[loopIndex].heading);
                out.writeByte(players[loopIndex].skipTurns);
                out.writeByte(players[loopIndex].effect);
                out.writeByte(players[loopIndex].effectTurns);
                out.writeInt(players[loopIndex].points);
                out.writeInt(players[loopIndex].coupons);
                out.writeInt(players[loopIndex].cash);
                out.writeInt(players[loopIndex].savings);
                out.writeByte(players[loopIndex].avatar);
                out.writeByte(players[loopIndex].kingdom);
                out.writeByte(players[loopIndex].controller);
                innerIndex = 0;
                while (innerIndex < 5) {
                    out.writeByte(players[loopIndex].cards[innerIndex]);
                    innerIndex++;
                }
                loopIndex++;
            }
            // An exception before this line is only printed, and no record is written.
            writeSaveRecord(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
