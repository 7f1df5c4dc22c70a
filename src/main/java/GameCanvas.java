import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
    public int counter;
    public int offsetY;
    public int cursorX;
    public int cursorY;
    public String mimeType = "";
    private Main midlet;
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static boolean paused = false;
    public static boolean dirty = false;
    public static boolean running = true;
    public Image splashImage;
    public Image soundAskImage;
    public Image moreGamesImage;
    public Image exitImage;
    public static boolean gameShown = false;
    public static boolean exitShown = false;
    public static boolean moreGamesShown = false;
    public static boolean inputEnabled = false;
    public static boolean alive = false;
    public static Graphics screenGraphics;
    private Image boardMapImage = null;
    public static Graphics boardGraphics = null;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int keyCode;
    private byte scrollDirection;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private boolean bufferReady;
    public static int scrollDx;
    public static int scrollDy;
    public static int clipRight;
    public static int clipBottom;
    public static int clipLeft;
    public static int clipTop;
    public static int savedScrollX;
    public static int savedScrollY;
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
    public String message = null;
    public static byte focus;
    public static byte actionMode;
    public static String[] actionNames;
    public static String[] playerNames;
    private static int codeState;
    private byte introStep = 0;
    private Display display;
    private String loadingText;
    public Player music;
    public Image storyBgImage = null;
    public Image[] actorImages;
    public static int storyFrame;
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
    public int[][] storyFrames = {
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
    public boolean extraTurn = false;
    public byte puppeteer = -1;
    private Image titleImage = null;
    public static boolean resumeFlag;
    private int roundCount = 0;
    private SpriteAnimation animation = null;
    private int[] rankData = null;
    private Image cardFacesImage = null;
    private byte cardIndex;
    public byte[] menuItems;
    public Image menuImage;
    public static byte menuIndex;
    private byte menuType = 1;
    private boolean dialogOpen = false;
    private byte pendingIndex = 0;
    private Vector dialogLines = null;
    public CityMap mapData;
    public Image[] tileImages;
    private byte[][] tileCodes;
    private byte[][] tileHeights;
    private int[][] cellX;
    private int[][] cellY;
    public byte columnCount;
    public byte gridRows;
    public byte marginX;
    public byte marginY;
    private byte diceValue;
    private byte stepsLeft;
    private byte[] stepDx;
    private byte[] stepDy;
    private byte[] pathDirs;
    private byte pathLength;
    private boolean moving;
    private byte direction;
    private byte lastDirection;
    private Image diceEngineImage;
    private Image diceFacesImage;
    private byte diceFace;
    private byte spinStep;
    private byte eventTimer;
    private byte spinDelay;
    private byte spinTicks;
    private Image shunImage;
    private Image qianImage;
    private Image atuImage;
    private Image downFrameImage;
    private Image hudImage;
    private Image systemIconImage;
    private Image musicIconImage;
    private Image diceIconImage;
    private Image cardIconImage;
    private Image fingerImage;
    private SpriteAnimation buttonSprite;
    private boolean showFinger = false;
    private byte[] entryCols;
    private byte[] entryRows;
    public byte buildingIndex;
    private byte buildingOwner;
    private byte buildingType;
    public SpriteAnimation[] sprites;
    public BuildingData[] players;
    public byte currentPlayer;
    public byte activeRuler;
    private byte[] dice = new byte[3];
    public int cash;
    public int savings;
    public int charge;
    public int cashLeft;
    public byte[] digits = null;
    public byte digitIndex;
    private int baseCost;
    private Image moneyIconImage;
    private Image thousandImage;
    private Image digitsImage;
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
    public byte plotCol;
    public byte plotRow;
    public RecordStore recordStore = null;
    public Random random = new Random();
    public static Player bgmPlayer;
    public static boolean musicOn;
    public static byte countryId;
    public Image dialogImage = null;
    public Image cityImage = null;
    private Vector helpPages = null;
    private int helpPage = 0;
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
        storyFrame = 0;
        // This runs before any instance exists, which is what lets storyFrames pick up 40.
        moveDelay = 40;
        resumeFlag = false;
    }

    public GameCanvas(Main midlet, String mimeType, Display display) {
        setFullScreenMode(true);
        this.mimeType = mimeType;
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
        downFrameImage = loadImage("/downFrame.png");

        this.display = display;
    }

    /**
     * The flags are set before the thread starts so the run loop sees them on its first pass.
     */
    public final void start() {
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
            if (musicOn) {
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
            if (musicOn) {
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
                // Once moreGamesShown is set, the right soft key exits at once, before any menu
                // handling.
                if (moreGamesShown) {
                    Main.forceExit();
                }
                // In types 3 and 4 the right soft key steps back one screen. In list menus it
                // closes whatever the selected item opened.
                switch (menuType) {
                    case 3:
                        menuType = 2;
                        menuIndex = 0;
                        setMenu(menuType);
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
                                if (dialogOpen) {
                                    dialogOpen = false;
                                    dialogLines = null;
                                    menuIndex = 0;
                                }
                                break;
                            case 2:
                                dialogOpen = false;
                                menuIndex = 0;
                                break;
                            case 3:
                                Main.forceExit();
                                break;
                            case 4:
                                if (dialogOpen) {
                                    dialogOpen = false;
                                    menuIndex = 0;
                                }
                                break;
                            case 5:
                                dialogOpen = false;
                                menuIndex = 0;
                                keyCode = 0;
                                exitShown = false;
                                // Backing out of item 5 clears both flags together.
                                moreGamesShown = false;
                                break;
                            case 8:
                                if (dialogOpen) {
                                    dialogOpen = false;
                                    menuIndex = 0;
                                    rankData = null;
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
            case Canvas.KEY_NUM5:
                // Confirming while exitShown is set arms moreGamesShown, so the next right soft key
                // exits.
                if (exitShown) {
                    moreGamesShown = true;
                }
                if (moreGamesShown && !exitShown) {
                    try {
                        Main.instance.platformRequest("http://games.example");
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
                                setMenu(menuType);
                                break;
                            // The first press opens help. While help is open, each press turns a
                            // page and rewraps the text to 236 pixels, two short of each screen
                            // edge.
                            case 1:
                                if (dialogOpen) {
                                    animProgress = 1;
                                    nextHelpPage();
                                    dialogLines = wrapText(nextEntry(), 236, font);
                                    break;
                                }
                                animProgress = 1;
                                dialogOpen = true;
                                dialogLines = wrapText(nextEntry(), 236, font);
                                break;
                            case 2:
                                dialogOpen = true;
                                break;
                            case 3:
                                try {
                                    Main.instance.platformRequest("http://games.example");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                Main.forceExit();
                                break;
                            // The first press only opens the option, and later presses toggle
                            // music. musicOn also decides whether showNotify and hideNotify start
                            // and stop the player.
                            case 4:
                                if (dialogOpen) {
                                    musicOn = !musicOn;
                                    if (musicOn) {
                                        playMusic(true, 0);
                                    }
                                    if (!musicOn) {
                                        stopMusic();
                                    }
                                    break;
                                }
                                dialogOpen = true;
                                break;
                            case 5:
                                exitShown = true;
                                dialogOpen = true;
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
                                // through setMenu, which has to rebuild it.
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
                                if (dialogOpen) {
                                    deleteRankEntry();
                                    break;
                                }
                                dialogOpen = true;
                                rankData = loadRanking();
                                animProgress = 1;
                                pendingIndex = 0;
                                break;
                            case 9:
                                menuType = 1;
                                menuIndex = 0;
                                setMenu(menuType);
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
                        showLoadingScreen();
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
                        if (dialogOpen) {
                            // With a dialog open, down cycles pendingIndex 0 to 3. Otherwise it
                            // moves the menu cursor with wrap-around.
                            if (pendingIndex < 3) {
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
                        if (dialogOpen) {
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
            case Canvas.KEY_STAR:
                if (musicOn) {
                    stopMusic();
                    musicOn = false;
                    break;
                }
                playMusic(true, 0);
                musicOn = true;
                break;
            default:
                break;
        }
        // Consuming the key here keeps one press from being handled again on the next pass.
        keyCode = 0;
    }

    // Removes the selected ranking entry and shifts the later ones up.
    private void deleteRankEntry() {
        // rankData is three columns of four: ruler at 0-3, round count at 4-7, money at 8-11.
        // Entries after pendingIndex move up one, so with pendingIndex 1, slots 2 and 3 move to 1
        // and 2. The highest index read is 11, so the array needs at least 12 ints.
        for (byte i = pendingIndex; i < 3; i++) {
            rankData[i] = rankData[i + 1];
            rankData[i + 4] = rankData[i + 5];
            rankData[i + 8] = rankData[i + 9];
        }
        // The last slot is freed as initRankRecord writes a free slot: ruler -1, rounds and money 0.
        rankData[3] = -1;
        rankData[7] = 0;
        rankData[11] = 0;
        saveRanking(rankData);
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
            screenGraphics.drawString("\u786e\u8ba4\uff1a\u7ffb\u9875", 26, 298, Graphics.TOP | Graphics.LEFT);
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
            // TOP|LEFT and TOP|RIGHT pin the buttons to the left and
            // right edges.
            screenGraphics.drawImage(leftButtonImage, 8, 300, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawImage(rightButtonImage, 232, 300, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Inserts the current ruler's result into the ranking table.
    private void addRankEntry() {
        rankData = loadRanking();
        byte slot = 0;
        // Entries stay in ascending round count, and a count of zero or less marks a free slot.
        // The loop skips entries with fewer rounds, so a tie goes in front of the existing entry.
        // Example: rounds 10, 15, 0, 0 with roundCount 12 give 10, 12, 15, 0. If all four slots
        // hold smaller positive counts, nothing is inserted and the table is saved unchanged.
        while (slot < 4) {
            if (rankData[slot + 4] < roundCount && rankData[slot + 4] > 0) {
                slot++;
                continue;
            }
            // Shifts the later entries down one slot in all three columns, which drops the entry
            // in slot 3.
            for (byte j = 3; j > slot; j--) {
                rankData[j] = rankData[j - 1];
                rankData[j + 4] = rankData[j + 3];
                rankData[j + 8] = rankData[j + 7];
            }
            rankData[slot] = activeRuler;
            rankData[slot + 4] = roundCount;
            rankData[slot + 8] = players[activeRuler].cash + players[activeRuler].savings;
            break;
        }
        saveRanking(rankData);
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
            // Cells are written row by row, two bytes per cell: tileCodes, then tileHeights. A
            // 10-by-8 grid adds 160 bytes.
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < columnCount; col++) {
                    out.writeByte(tileCodes[row][col]);
                    out.writeByte(tileHeights[row][col]);
                }
            }
            out.writeByte(cursorCol);
            out.writeByte(cursorRow);
            out.writeInt(scrollX);
            out.writeInt(scrollY);
            mapData.writeState(out);
            // The item count is a single byte, so the record only holds up to 255 items correctly.
            out.writeByte(entryCols.length);
            // loopIndex and innerIndex are shared instance fields, and after saving they are left
            // at 3 and 5.
            loopIndex = 0;
            while (loopIndex < entryCols.length) {
                out.writeByte(entryCols[loopIndex]);
                out.writeByte(entryRows[loopIndex]);
                loopIndex++;
            }
            out.writeByte(activeRuler);
            out.writeInt(roundCount);
            loopIndex = 0;
            // Exactly three players with five cards each are written, so players and every cards
            // array need at least that many entries.
            while (loopIndex < 3) {
                out.writeByte(players[loopIndex].status);
                out.writeByte(players[loopIndex].heading);
                out.writeByte(players[loopIndex].col);
                out.writeByte(players[loopIndex].row);
                out.writeByte(players[loopIndex].cellHeight);
                out.writeInt(players[loopIndex].x);
                out.writeInt(players[loopIndex].y);
                out.writeInt(players[loopIndex].cash);
                out.writeInt(players[loopIndex].savings);
                out.writeByte(players[loopIndex].statusTurns);
                out.writeByte(players[loopIndex].academies);
                out.writeByte(players[loopIndex].academyCountdown);
                innerIndex = 0;
                while (innerIndex < 5) {
                    out.writeByte(players[loopIndex].cards[innerIndex]);
                    innerIndex++;
                }
                loopIndex++;
            }
            // An exception before this line is only printed, and no record is written.
            saveGame(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadGame() {
    try {
      DataInputStream in = loadGameStream();
      columnCount = in.readByte();
      gridRows = in.readByte();
      marginX = in.readByte();
      marginY = in.readByte();
      countryId = in.readByte();
      // Both grids are reallocated to the stored size, so the row and column bounds used by the
      // path walks come from the save.
      tileCodes = new byte[gridRows][columnCount];
      tileHeights = new byte[gridRows][columnCount];
      for (int row = 0; row < gridRows; ++row) {
        for (int col = 0; col < columnCount; ++col) {
          tileCodes[row][col] = in.readByte();
          tileHeights[row][col] = in.readByte();
        }
      }
      cursorCol = in.readByte();
      cursorRow = in.readByte();
      scrollX = in.readInt();
      scrollY = in.readInt();
      mapData.readState(in);
      // loopIndex briefly holds the entry count. It is reused as the player counter below, so
      // afterwards the count is only available as entryCols.length.
      loopIndex = in.readByte();
      entryCols = new byte[loopIndex];
      entryRows = new byte[loopIndex];
      for (innerIndex = 0; innerIndex < loopIndex; ++innerIndex) {
        entryCols[innerIndex] = in.readByte();
        entryRows[innerIndex] = in.readByte();
      }
      activeRuler = in.readByte();
      roundCount = in.readInt();
      // Exactly three players are read, each as five bytes, four ints, three bytes and five card
      // bytes. players must already hold three objects whose cards have at least five entries.
      for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
        players[loopIndex].status = in.readByte();
        players[loopIndex].heading = in.readByte();
        players[loopIndex].col = in.readByte();
        players[loopIndex].row = in.readByte();
        players[loopIndex].cellHeight = in.readByte();
        players[loopIndex].x = in.readInt();
        players[loopIndex].y = in.readInt();
        players[loopIndex].cash = in.readInt();
        players[loopIndex].savings = in.readInt();
        players[loopIndex].statusTurns = in.readByte();
        players[loopIndex].academies = in.readByte();
        players[loopIndex].academyCountdown = in.readByte();
        for (innerIndex = 0; innerIndex < 5; ++innerIndex) {
          players[loopIndex].cards[innerIndex] = in.readByte();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
    private void drawResults() {
    // Resets the clip to the whole 240 by 320 screen so earlier clipping does not cut off the
    // list.
    screenGraphics.setClip(0, 0, 240, 320);
    animProgress <<= 1;
    if (animProgress > 20) {
      animProgress = 20;
    }

    // Keeps each bar centred on a 20-pixel band. At animProgress 8 the first bar starts at y 8.
    drawY = 2 + (20 - animProgress) / 2;
    drawX = 5;
    // Draws seven 42-pixel rows, each a coloured bar with a white bar 21 pixels below it. The
    // extra white bar after the loop closes the last row.
    for (loopIndex = 0; loopIndex < 7; ++loopIndex) {
      screenGraphics.setColor(100, 66, 198);
      screenGraphics.fillRect(drawX, drawY, 230, animProgress);
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.fillRect(drawX, drawY + 21, 230, animProgress);
      drawY += 42;
    }

    screenGraphics.setColor(255, 255, 255);
    screenGraphics.fillRect(drawX, drawY, 230, animProgress);
    if (animProgress == 20) {
      // Centres the font vertically in a 20-pixel band, then shifts it down by 4.
      int textTop = (20 - font.getHeight() >> 1) + 4;
      drawY = textTop;
      drawX = 36;
      screenGraphics.setFont(font);
      screenGraphics.setColor(0);
      // The images below use TOP | RIGHT, so the right button hangs
      // from x 232.
      screenGraphics.drawString("确认：删除", 26, 298, Graphics.TOP | Graphics.LEFT);

      // Draws four entries. rankData[i] picks the ruler name and sprite index 0 to 2, rankData[i +
      // 4] gives the turn count and rankData[i + 8] the total score, so rankData needs at least 12
      // values. Any other code shows a placeholder row.
      for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
        String line;
        switch (rankData[loopIndex]) {
        case 0:
          line = String.valueOf(loopIndex + 1) + " 孙权 "
              + String.valueOf(rankData[loopIndex + 4]) + "回合";
          screenGraphics.drawString(line, drawX, drawY, Graphics.TOP | Graphics.LEFT);
          line = "总分: " + String.valueOf(rankData[loopIndex + 8]);
          screenGraphics.drawString(line, drawX, drawY + 21, Graphics.TOP | Graphics.LEFT);
          sprites[0].paint(screenGraphics, drawX - 4, drawY, Graphics.TOP | Graphics.RIGHT);
          sprites[0].advance();
          break;
        case 1:
          line = String.valueOf(loopIndex + 1) + " 刘备 "
              + String.valueOf(rankData[loopIndex + 4]) + "回合";
          screenGraphics.drawString(line, drawX, drawY, Graphics.TOP | Graphics.LEFT);
          line = "总分: " + String.valueOf(rankData[loopIndex + 8]);
          screenGraphics.drawString(line, drawX, drawY + 21, Graphics.TOP | Graphics.LEFT);
          sprites[1].paint(screenGraphics, drawX - 4, drawY, Graphics.TOP | Graphics.RIGHT);
          sprites[1].advance();
          break;
        case 2:
          line = String.valueOf(loopIndex + 1) + " 曹操 "
              + String.valueOf(rankData[loopIndex + 4]) + "回合";
          screenGraphics.drawString(line, drawX, drawY, Graphics.TOP | Graphics.LEFT);
          line = "总分: " + String.valueOf(rankData[loopIndex + 8]);
          screenGraphics.drawString(line, drawX, drawY + 21, Graphics.TOP | Graphics.LEFT);
          sprites[2].paint(screenGraphics, drawX - 4, drawY, Graphics.TOP | Graphics.RIGHT);
          sprites[2].advance();
          break;
        default:
          line = String.valueOf(loopIndex + 1) + " *** **" + "回合";
          screenGraphics.drawString(line, drawX, drawY, Graphics.TOP | Graphics.LEFT);
          screenGraphics.drawString("总分:  **", drawX, drawY + 21, Graphics.TOP | Graphics.LEFT);
        }

        drawY += 42;
        screenGraphics.drawImage(leftButtonImage, 8, 300, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(rightButtonImage, 232, 300, Graphics.TOP | Graphics.RIGHT);
      }

      // The selection marker sits at the right edge on the row of pendingIndex, 42 pixels per
      // entry.
      buttonSprite.paint(screenGraphics, 240, textTop + 4 + 42 * pendingIndex, Graphics.TOP | Graphics.RIGHT);
    }

  }
    private void setMenu(byte menu) {
    switch (menu) {
    case 1:
      menuItems = new byte[6];
      menuItems[0] = 0;
      menuItems[1] = 1;
      menuItems[2] = 2;
      menuItems[3] = 3;
      menuItems[4] = 4;
      menuItems[5] = 5;
      break;
    case 2:
      // the continue entry only appears when a saved game exists
      if (hasSavedGame()) {
        menuItems = new byte[4];
        menuItems[0] = 6;
        menuItems[1] = 7;
        menuItems[2] = 8;
        menuItems[3] = 9;
      } else {
        menuItems = new byte[3];
        menuItems[0] = 6;
        menuItems[1] = 8;
        menuItems[2] = 9;
      }
    }

  }
    private void initPath() {
    pathDirs = null;
    pathDirs = new byte[diceValue];
    // lastDirection holds the row and direction holds the column, matching occupancy[row][col].
    pathLength = players[currentPlayer].heading;
    direction = players[currentPlayer].col;
    lastDirection = players[currentPlayer].row;

    for (loopIndex = 0; loopIndex < diceValue; ++loopIndex) {
      // done goes false on the first accepted move, so the later candidates of the same step are
      // skipped.
      moving = true;
      switch (pathLength) {
      case 0:
        rowIndex = (byte) (lastDirection - 1);
        colIndex = direction;
        // Only the lower bound is tested because row minus one can never reach gridRows. The other
        // one-sided checks follow the same reasoning.
        if (rowIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 0;
            lastDirection = rowIndex;
          }
        }

        rowIndex = lastDirection;
        colIndex = (byte) (direction - 1);
        if (moving && colIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 2;
            direction = colIndex;
          }
        }

        rowIndex = lastDirection;
        colIndex = (byte) (direction + 1);
        if (moving && colIndex < columnCount) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 3;
            direction = colIndex;
          }
        }
        break;
      case 1:
        rowIndex = (byte) (lastDirection + 1);
        colIndex = direction;
        if (rowIndex < gridRows) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 1;
            lastDirection = rowIndex;
          }
        }

        rowIndex = lastDirection;
        colIndex = (byte) (direction - 1);
        if (moving && colIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 2;
            direction = colIndex;
          }
        }

        rowIndex = lastDirection;
        colIndex = (byte) (direction + 1);
        if (moving && colIndex < columnCount) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 3;
            direction = colIndex;
          }
        }
        break;
      case 2:
        rowIndex = lastDirection;
        colIndex = (byte) (direction - 1);
        if (colIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 2;
            direction = colIndex;
          }
        }

        rowIndex = (byte) (lastDirection - 1);
        colIndex = direction;
        if (moving && rowIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 0;
            lastDirection = rowIndex;
          }
        }

        rowIndex = (byte) (lastDirection + 1);
        colIndex = direction;
        if (moving && rowIndex < gridRows) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 1;
            lastDirection = rowIndex;
          }
        }
        break;
      case 3:
        rowIndex = lastDirection;
        colIndex = (byte) (direction + 1);
        if (colIndex < columnCount) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 3;
            direction = colIndex;
          }
        }

        rowIndex = (byte) (lastDirection - 1);
        colIndex = direction;
        if (moving && rowIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 0;
            lastDirection = rowIndex;
          }
        }

        rowIndex = (byte) (lastDirection + 1);
        colIndex = direction;
        if (moving && rowIndex < gridRows) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            moving = false;
            pathDirs[loopIndex] = 1;
            lastDirection = rowIndex;
          }
        }
      }

      // The chosen direction becomes the heading for the next step.
      pathLength = pathDirs[loopIndex];
    }

    // Prepares the replay. diceFace starts at the step count and the move counters start from
    // zero.
    state = 2;
    focus = 0;
    diceFace = diceValue;
    spinStep = 0;
    eventTimer = 1;
    spinDelay = 0;
    spinTicks = 0;
  }
    private void applyStep() {
    pathLength = pathDirs[pathDirs.length - diceValue];
    // Each case moves the cursor one cell and points the sprite sequence along the move. It then
    // copies the cursor into the player's col and row and reloads cellHeight from
    // costs at the new cell. phase is always the direction plus one.
    switch (pathLength) {
    case 0:
      --cursorRow;
      // Each step animates over four frames. stepDx and stepDy hold one value per frame,
      // with signs that depend on the direction.
      stepsLeft = 4;
      stepDx = new byte[] { -5, -5, -5, -5 };
      stepDy = new byte[] { 2, 3, 2, 3 };
      state = 1;
      players[currentPlayer].heading = 0;
      sprites[currentPlayer].setSequence(players[currentPlayer].heading);
      sprites[currentPlayer].reset();
      players[currentPlayer].col = cursorCol;
      players[currentPlayer].row = cursorRow;
      players[currentPlayer].cellHeight =
          tileHeights[players[currentPlayer].row][players[currentPlayer].col];
      scrollDirection = 1;
      return;
    case 1:
      ++cursorRow;
      stepsLeft = 4;
      stepDx = new byte[] { 5, 5, 5, 5 };
      stepDy = new byte[] { -2, -3, -2, -3 };
      state = 1;
      players[currentPlayer].heading = 1;
      sprites[currentPlayer].setSequence(players[currentPlayer].heading);
      players[currentPlayer].col = cursorCol;
      players[currentPlayer].row = cursorRow;
      players[currentPlayer].cellHeight =
          tileHeights[players[currentPlayer].row][players[currentPlayer].col];
      sprites[currentPlayer].reset();
      scrollDirection = 2;
      return;
    case 2:
      --cursorCol;
      stepDx = new byte[] { 5, 5, 5, 5 };
      stepDy = new byte[] { 2, 3, 2, 3 };
      stepsLeft = 4;
      players[currentPlayer].heading = 2;
      state = 1;
      sprites[currentPlayer].setSequence(players[currentPlayer].heading);
      sprites[currentPlayer].reset();
      players[currentPlayer].col = cursorCol;
      players[currentPlayer].row = cursorRow;
      players[currentPlayer].cellHeight =
          tileHeights[players[currentPlayer].row][players[currentPlayer].col];
      scrollDirection = 3;
      return;
    case 3:
      ++cursorCol;
      stepDx = new byte[] { -5, -5, -5, -5 };
      stepDy = new byte[] { -2, -3, -2, -3 };
      stepsLeft = 4;
      state = 1;
      players[currentPlayer].heading = 3;
      sprites[currentPlayer].setSequence(players[currentPlayer].heading);
      sprites[currentPlayer].reset();
      players[currentPlayer].col = cursorCol;
      players[currentPlayer].row = cursorRow;
      players[currentPlayer].cellHeight =
          tileHeights[players[currentPlayer].row][players[currentPlayer].col];
      scrollDirection = 4;
    }
  }
    private void splitDigits() {
    int amount;
    if (menuSelection == 1) {
      amount = cash;
    } else {
      amount = savings;
    }

    digits = new byte[6];

    // least significant digit first
    for (byte digit = 0; digit < 6; ++digit) {
      if (amount > 0) {
        digits[digit] = (byte) (amount % 10);
        amount /= 10;
      }
    }

  }
    private int composeNumber(byte newDigit) {
    int result = 0;

    // the digit at digitIndex is replaced by newDigit
    for (byte digit = 5; digit >= 0; --digit) {
      result *= 10;
      if (digit == digitIndex) {
        result += newDigit;
      } else {
        result += digits[digit];
      }
    }

    return result;
  }
    private void findPath(byte startDirection, byte startCol, byte startRow) {
    pathDirs = null;
    pathDirs = new byte[6];
    pathLength = startDirection;
    direction = startCol;
    lastDirection = startRow;

    for (loopIndex = 0; loopIndex < pathDirs.length; ++loopIndex) {
      boolean searching = true;
      switch (pathLength) {
      case 0:
        rowIndex = (byte) (lastDirection - 1);
        colIndex = direction;
        if (rowIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            searching = false;
            pathDirs[loopIndex] = 0;
            lastDirection = rowIndex;
          }
        }

        rowIndex = lastDirection;
        colIndex = (byte) (direction - 1);
        if (searching && colIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            searching = false;
            pathDirs[loopIndex] = 2;
            direction = colIndex;
          }
        }

        rowIndex = lastDirection;
        colIndex = (byte) (direction + 1);
        if (searching && colIndex < columnCount) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            // No flag is cleared here because this is the last candidate of the step.
            pathDirs[loopIndex] = 3;
            direction = colIndex;
          }
        }
        break;
      case 1:
        rowIndex = (byte) (lastDirection + 1);
        colIndex = direction;
        if (rowIndex < gridRows) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            searching = false;
            pathDirs[loopIndex] = 1;
            lastDirection = rowIndex;
          }
        }

        rowIndex = lastDirection;
        colIndex = (byte) (direction - 1);
        if (searching && colIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            searching = false;
            pathDirs[loopIndex] = 2;
            direction = colIndex;
          }
        }

        rowIndex = lastDirection;
        colIndex = (byte) (direction + 1);
        if (searching && colIndex < columnCount) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            pathDirs[loopIndex] = 3;
            direction = colIndex;
          }
        }
        break;
      case 2:
        rowIndex = lastDirection;
        colIndex = (byte) (direction - 1);
        if (colIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            searching = false;
            pathDirs[loopIndex] = 2;
            direction = colIndex;
          }
        }

        rowIndex = (byte) (lastDirection - 1);
        colIndex = direction;
        if (searching && rowIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            searching = false;
            pathDirs[loopIndex] = 0;
            lastDirection = rowIndex;
          }
        }

        rowIndex = (byte) (lastDirection + 1);
        colIndex = direction;
        if (searching && rowIndex < gridRows) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            pathDirs[loopIndex] = 1;
            lastDirection = rowIndex;
          }
        }
        break;
      case 3:
        rowIndex = lastDirection;
        colIndex = (byte) (direction + 1);
        if (colIndex < columnCount) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            searching = false;
            pathDirs[loopIndex] = 3;
            direction = colIndex;
          }
        }

        rowIndex = (byte) (lastDirection - 1);
        colIndex = direction;
        if (searching && rowIndex >= 0) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            searching = false;
            pathDirs[loopIndex] = 0;
            lastDirection = rowIndex;
          }
        }

        rowIndex = (byte) (lastDirection + 1);
        colIndex = direction;
        if (searching && rowIndex < gridRows) {
          switch (tileCodes[rowIndex][colIndex]) {
          case 4:
          case 5:
          case 6:
          case 10:
          case 11:
          case 12:
          case 14:
          case 15:
          case 16:
          case 17:
            pathDirs[loopIndex] = 1;
            lastDirection = rowIndex;
          }
        }
      }

      pathLength = pathDirs[loopIndex];
    }

  }
    private void chooseMove() {
    	byte itemCount;
        // A count of zero or less ends the turn with the same state and focus as when no card
        // qualifies.
        if ((itemCount = countItems()) <= 0) {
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
        for (loopIndex = 0; loopIndex < menuItems.length - 1; loopIndex++) {
            if (menuItems[loopIndex] > 0) {
                for (innerIndex = loopIndex; innerIndex < menuItems.length; innerIndex++) {
                    // Puts the card with the smaller priority value first; entries of zero or
                    // below are never swapped, so empty slots keep their place. For player 0, card
                    // 10 has priority 1 and card 1 has priority 4, so card 10 is tried first.
                    if (menuItems[innerIndex] > 0 && priority[menuItems[loopIndex] - 1] > priority[menuItems[innerIndex] - 1]) {
                        byte temp = menuItems[loopIndex];
                        menuItems[loopIndex] = menuItems[innerIndex];
                        menuItems[innerIndex] = temp;
                    }
                }
            }
        }
        byte[] cards = new byte[3];
        moving = false;
        // The first card that qualifies is used. Slot 0 is read before any bound check, so
        // menuItems must hold at least one entry.
        for (byte p = 0; !moving; p++) {
            // Every player starts as a possible target; the cases only clear entries, except card
            // 12, which clears all and sets back the reachable ones.
            choiceChecked = new boolean[]{true, true, true};
            switch (menuItems[p]) {
            case 1:
                // 测试征税令
                choiceChecked[currentPlayer] = false;
                for (innerIndex = 0; innerIndex < 3; innerIndex++) {
                    // Statuses 1 to 4 rule a player out as a target; cards 7 and 12 accept only statuses
                    // 0, 5 and 6.
                    if (players[innerIndex].status == 4
                            || players[innerIndex].status == 1
                            || players[innerIndex].status == 2
                            || players[innerIndex].status == 3)
                        choiceChecked[innerIndex] = false;
                }
                break;
            case 2:
                // 测试地裂术
                choiceChecked = new boolean[]{false, false, false};
                // -2 stands for no current cell; like a slot value of -1 or the player's own
                // index, it keeps the card unused.
                buildingOwner = -2;
                if (buildingIndex != -1)
                    buildingOwner = mapData.owners[buildingIndex];
                if (buildingOwner != -2 && buildingOwner != -1
                        && buildingOwner != currentPlayer)
                    moving = true;
                break;
            case 3:
                // 测试均富令
                int min = -1;
                choiceChecked[currentPlayer] = true;
                for (innerIndex = 0; innerIndex < 3; innerIndex++) {
                    if (innerIndex == currentPlayer)
                        continue;
                    if (players[innerIndex].status == 4
                            || players[innerIndex].status == 1
                            || players[innerIndex].status == 2
                            || players[innerIndex].status == 3) {
                        choiceChecked[innerIndex] = false;
                        continue;
                    }
                    if (min > players[innerIndex].cash || min == -1)
                        min = players[innerIndex].cash;
                }
                // Card 3 needs no target: it is used when every opponent still in the count is
                // wider than the current player. Widths 5 and 8 against 3 give min 5, so it is
                // used; if status rules out both opponents, min stays -1 and it is skipped.
                if (min > players[currentPlayer].cash)
                    moving = true;
                break;
            case 4:
                // 测试五雷咒
                choiceChecked[currentPlayer] = false;
                for (innerIndex = 0; innerIndex < 3; innerIndex++) {
                    if (players[innerIndex].status == 4
                            || players[innerIndex].status == 1
                            || players[innerIndex].status == 2
                            || players[innerIndex].status == 3)
                        choiceChecked[innerIndex] = false;
                }
                break;
            case 5:
                // 测试定身符
                buildingOwner = -2;
                if (buildingIndex != -1)
                    buildingOwner = mapData.owners[buildingIndex];
                for (innerIndex = 0; innerIndex < 3; innerIndex++) {
                    if (currentPlayer == innerIndex)
                        continue;
                    if (players[innerIndex].status == 4
                            || players[innerIndex].status == 1
                            || players[innerIndex].status == 2
                            || players[innerIndex].status == 3) {
                        choiceChecked[innerIndex] = false;
                        continue;
                    }
                    // The opponent whose index is the current cell's slot value is not a target.
                    if (buildingOwner == innerIndex)
                        choiceChecked[innerIndex] = false;
                }
                // If the current cell belongs to another player, the current player cannot target
                // itself.
                if (buildingOwner != -2 && buildingOwner != -1
                        && buildingOwner != currentPlayer)
                    choiceChecked[currentPlayer] = false;
                break;
            case 6:
                // 测试骰子术
                findPath(players[currentPlayer].heading,
                        players[currentPlayer].col,
                        players[currentPlayer].row);
                direction = players[currentPlayer].col;
                lastDirection = players[currentPlayer].row;
                // Walks the path step by step from the player's position: 0 and 1 move row down
                // and up, 2 and 3 move col down and up. The first cell with an owner of -1 or the
                // player's own index stops the walk, and diceValue keeps the step count; a stop
                // on the third step gives 3. Steps off the route (indexOfRoute -1) never stop it,
                // and with no stop diceValue is left unchanged.
                for (byte q = 0; q < pathDirs.length; q++) {
                    pathLength = pathDirs[q];
                    switch (pathLength) {
                    case 0:
                        lastDirection--;
                        break;
                    case 1:
                        lastDirection++;
                        break;
                    case 2:
                        direction--;
                        break;
                    case 3:
                        direction++;
                        break;
                    }
                    byte temp = indexOfBuilding(direction, lastDirection);
                    buildingOwner = -2;
                    if (temp != -1)
                        buildingOwner = mapData.owners[temp];
                    if (buildingOwner == -1 || buildingOwner == currentPlayer) {
                        diceValue = (byte) (q + 1);
                        moving = true;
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
                for (innerIndex = 0; innerIndex < 3; innerIndex++) {
                    if (players[innerIndex].status == 4
                            || players[innerIndex].status == 1
                            || players[innerIndex].status == 2
                            || players[innerIndex].status == 3)
                        choiceChecked[innerIndex] = false;
                }
                break;
            case 9:
                // 测试束缚咒
                findPath(players[currentPlayer].heading,
                        players[currentPlayer].col,
                        players[currentPlayer].row);
                direction = players[currentPlayer].col;
                lastDirection = players[currentPlayer].row;
                // Reads pathDirs[0..2], so findPath must leave at least three entries. The
                // current player stops being a target once one of those cells has a slot value of
                // -1.
                for (byte q = 0; q < 3; q++) {
                    pathLength = pathDirs[q];
                    switch (pathLength) {
                    case 0:
                        lastDirection--;
                        break;
                    case 1:
                        lastDirection++;
                        break;
                    case 2:
                        direction--;
                        break;
                    case 3:
                        direction++;
                        break;
                    }
                    byte temp = indexOfBuilding(direction, lastDirection);
                    buildingOwner = -2;
                    if (temp != -1)
                        buildingOwner = mapData.owners[temp];
                    if (buildingOwner != -2 && buildingOwner == -1
                            && buildingOwner != currentPlayer) {
                        choiceChecked[currentPlayer] = false;
                        break;
                    }
                }
                // An opponent is dropped when its status is 1 to 4, or when within three steps it
                // reaches a slot of -1 or one holding its own index.
                for (byte q = 0; q < 3; q++) {
                    if (q == currentPlayer)
                        continue;
                    if (players[q].status == 4
                            || players[q].status == 1
                            || players[q].status == 2
                            || players[q].status == 3) {
                        choiceChecked[q] = false;
                        continue;
                    }
                    findPath(players[q].heading, players[q].col,
                            players[q].row);
                    direction = players[q].col;
                    lastDirection = players[q].row;
                    for (byte w = 0; w < 3; w++) {
                        pathLength = pathDirs[w];
                        switch (pathLength) {
                        case 0:
                            lastDirection--;
                            break;
                        case 1:
                            lastDirection++;
                            break;
                        case 2:
                            direction--;
                            break;
                        case 3:
                            direction++;
                            break;
                        }
                        byte temp = indexOfBuilding(direction, lastDirection);
                        buildingOwner = -2;
                        if (temp != -1)
                            buildingOwner = mapData.owners[temp];
                        if (buildingOwner == -1 || buildingOwner == q) {
                            choiceChecked[q] = false;
                            break;
                        }
                    }
                }
                break;
            case 10:
                // 测试昏睡咒
                choiceChecked[currentPlayer] = false;
                for (innerIndex = 0; innerIndex < 3; innerIndex++) {
                    if (players[innerIndex].status == 4
                            || players[innerIndex].status == 1
                            || players[innerIndex].status == 2
                            || players[innerIndex].status == 3)
                        choiceChecked[innerIndex] = false;
                }
                break;
            case 11:
                // 测试征地令
                choiceChecked = new boolean[]{false, false, false};
                buildingOwner = -2;
                if (buildingIndex != -1)
                    buildingOwner = mapData.owners[buildingIndex];
                if (buildingOwner != -2 && buildingOwner != -1
                        && buildingOwner != currentPlayer)
                    moving = true;
                break;
            case 12:
                // 测试傀儡术
                for (byte q = 0; q < 3; q++) {
                    choiceChecked[q] = false;
                    if (q == currentPlayer)
                        continue;
                    if (players[q].status == 0 || players[q].status == 6
                            || players[q].status == 5) {
                        findPath(players[q].heading, players[q].col,
                                players[q].row);
                        direction = players[q].col;
                        lastDirection = players[q].row;
                        for (byte w = 0; w < pathDirs.length; w++) {
                            pathLength = pathDirs[w];
                            switch (pathLength) {
                            case 0:
                                lastDirection--;
                                break;
                            case 1:
                                lastDirection++;
                                break;
                            case 2:
                                direction--;
                                break;
                            case 3:
                                direction++;
                                break;
                            }
                            byte temp = indexOfBuilding(direction, lastDirection);
                            buildingOwner = -2;
                            if (temp != -1)
                                buildingOwner = mapData.owners[temp];
                            if (buildingOwner == q) {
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
                for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                    if (choiceChecked[loopIndex])
                        moving = true;
                }
            }
            if (moving == true) {
                cardIndex = p;
                break;
            } else {
                // Ends after the last slot with done still false.
                if (p + 1 >= menuItems.length)
                    break;
            }
        }
        // Counts the checked players of the last card tried, which is the chosen card when done is
        // true.
        int checkedCount = 0;
        for (loopIndex = 0; loopIndex < choiceChecked.length; loopIndex++) {
            if (choiceChecked[loopIndex] == true)
                checkedCount++;
        }
        // Every chosen card leaves state 9, actionMode 10 and frameDelay 25; the else branch matches
        // the exit at the top.
        if (moving == true) {
            state = 9;
            switch (menuItems[cardIndex]) {
            case 1: {
                // Picks the checked player with the greatest cash; on a tie the lower index wins
                // because the comparison is strict.
                int w = -1;
                for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                    if (choiceChecked[loopIndex]) {
                        if (w < players[loopIndex].cash) {
                            menuSelection = loopIndex;
                            w = players[loopIndex].cash;
                        }
                    }
                }
                actionMode = 10;
                message = playerNames[currentPlayer] + "对" + playerNames[menuSelection] + "用征税令";
                break;
            }
            case 2:
                actionMode = 10;
                message = playerNames[currentPlayer] + "用地裂术";
                break;
            case 3:
                actionMode = 10;
                message = playerNames[currentPlayer] + "用均富令";
                break;
            case 4: {
                int w = -1;
                for (loopIndex = 0; loopIndex < choiceChecked.length; loopIndex++) {
                    if (choiceChecked[loopIndex]) {
                        if (w < players[loopIndex].cash) {
                            menuSelection = loopIndex;
                            w = players[loopIndex].cash;
                        }
                    }
                }
                actionMode = 10;
                if (menuSelection == currentPlayer)
                    message = playerNames[currentPlayer] + "对自己用五雷咒";
                else
                    message = playerNames[currentPlayer] + "对"
                            + playerNames[menuSelection] + "用五雷咒";
                break;
            }
            case 5:
                // The current player is taken first and checkedCount lowered, so it ends up as the
                // target only when no opponent is checked; any opponent pick below overrides it.
                if (choiceChecked[currentPlayer] == true) {
                    menuSelection = currentPlayer;
                    checkedCount--;
                }
                if (checkedCount > 0) {
                    // pick is matched against the running count of checked opponents, so it must
                    // lie below checkedCount for menuSelection to change.
                    int pick = randomIndex(checkedCount);
                    int count = 0;
                    for (loopIndex = 0; loopIndex < choiceChecked.length; loopIndex++) {
                        if (loopIndex == currentPlayer)
                            continue;
                        if (choiceChecked[loopIndex]) {
                            if (count == pick)
                                menuSelection = loopIndex;
                            count++;
                        }
                    }
                }
                actionMode = 10;
                if (menuSelection == currentPlayer)
                    message = playerNames[currentPlayer] + "对自己用定身符";
                else
                    message = playerNames[currentPlayer] + "对"
                            + playerNames[menuSelection] + "用定身符";
                break;
            case 6:
                actionMode = 10;
                message = playerNames[currentPlayer] + "用骰子术";
                break;
            case 7:
                // checkedCount is at least 1 here, since done for card 7 comes only from a checked
                // entry.
                if (choiceChecked[currentPlayer] == true)
                    menuSelection = currentPlayer;
                else {
                    int pick = randomIndex(checkedCount);
                    int count = 0;
                    for (loopIndex = 0; loopIndex < choiceChecked.length; loopIndex++) {
                        if (choiceChecked[loopIndex]) {
                            if (count == pick)
                                menuSelection = loopIndex;
                            count++;
                        }
                    }
                }
                actionMode = 10;

                if (currentPlayer == menuSelection)
                    message = playerNames[currentPlayer] + "对自己用转向术";
                else
                    message = playerNames[currentPlayer] + "对"
                            + playerNames[menuSelection] + "用转向术";
                break;
            case 8: {
                int w = -1;
                for (loopIndex = 0; loopIndex < choiceChecked.length; loopIndex++) {
                    if (choiceChecked[loopIndex]) {
                        if (w < players[loopIndex].cash) {
                            menuSelection = loopIndex;
                            w = players[loopIndex].cash;
                        }
                    }
                }
                actionMode = 10;

                if (currentPlayer == menuSelection)
                    message = playerNames[currentPlayer] + "陷害自己";
                else
                    message = playerNames[currentPlayer] + "陷害" + playerNames[menuSelection];
                break;
            }
            case 9:
                if (choiceChecked[currentPlayer] == true)
                    menuSelection = currentPlayer;
                else {
                    int pick = randomIndex(checkedCount);
                    int count = 0;
                    for (loopIndex = 0; loopIndex < choiceChecked.length; loopIndex++) {
                        if (choiceChecked[loopIndex]) {
                            if (count == pick) {
                                menuSelection = loopIndex;
                            }
                            count++;
                        }
                    }
                }
                actionMode = 10;

                if (currentPlayer == menuSelection)
                    message = playerNames[currentPlayer] + "对自己用束缚咒";
                else
                    message = playerNames[currentPlayer] + "对"
                            + playerNames[menuSelection] + "用束缚咒";
                break;
            case 10:
                actionMode = 10;
                message = playerNames[currentPlayer] + "对大家用昏睡咒";
                break;
            case 11:
                actionMode = 10;
                message = playerNames[currentPlayer] + "用征地令";
                break;
            case 12: {
                // 选财富最少的目标
                int w = -1;
                for (loopIndex = 0; loopIndex < choiceChecked.length; loopIndex++) {
                    if (choiceChecked[loopIndex]) {
                        // Ties go to the higher index because of >=, the opposite of cards 1, 4
                        // and 8.
                        if (w >= players[loopIndex].cash || w == -1) {
                            menuSelection = loopIndex;
                            w = players[loopIndex].cash;
                        }
                    }
                }
                // Uses the step count recorded for this target while card 12 was tested.
                diceValue = cards[menuSelection];
                actionMode = 10;

                message = playerNames[currentPlayer] + "对" + playerNames[menuSelection] + "用傀儡术";
                break;
            }
            default:
                break;
            }

            frameDelay = 25;
            focus = 0;
        } else {
            state = 3;
            focus = 1;
        }
    }
    private void evaluateMoves() {
        byte q = 0;
        byte w = 0;
        findPath(players[currentPlayer].heading, players[currentPlayer].col,
                players[currentPlayer].row);
        for (innerIndex = 0; innerIndex < pathDirs.length; innerIndex++) {
            // The position is reset for every entry, so each count looks one move away from the
            // start, not along a walk as card 6 does. Directions {1, 3} check the cells at row+1
            // and at col+1.
            direction = players[currentPlayer].col;
            lastDirection = players[currentPlayer].row;
            pathLength = pathDirs[innerIndex];
            switch (pathLength) {
            case 0:
                lastDirection--;
                break;
            case 1:
                lastDirection++;
                break;
            case 2:
                direction--;
                break;
            case 3:
                direction++;
                break;
            }
            byte cc = indexOfBuilding(direction, lastDirection);
            buildingOwner = -2;
            if (cc != -1)
                buildingOwner = mapData.owners[cc];
            if (buildingOwner != -1 && buildingOwner != -2
                    && buildingOwner != currentPlayer) {
                q++;
            }
        }
        // 反方向再算一次
        switch (players[currentPlayer].heading) {
        case 0:
            findPath((byte) 1, players[currentPlayer].col,
                    players[currentPlayer].row);
            break;
        case 1:
            findPath((byte) 0, players[currentPlayer].col,
                    players[currentPlayer].row);
            break;
        case 2:
            findPath((byte) 3, players[currentPlayer].col,
                    players[currentPlayer].row);
            break;
        case 3:
            findPath((byte) 2, players[currentPlayer].col,
                    players[currentPlayer].row);
            break;
        }
        for (byte r = 0; r < pathDirs.length; r++) {
            direction = players[currentPlayer].col;
            lastDirection = players[currentPlayer].row;
            pathLength = pathDirs[r];
            switch (pathLength) {
            case 0:
                lastDirection--;
                break;
            case 1:
                lastDirection++;
                break;
            case 2:
                direction--;
                break;
            case 3:
                direction++;
                break;
            }
            byte cc = indexOfBuilding(direction, lastDirection);
            buildingOwner = -2;
            if (cc != -1)
                buildingOwner = mapData.owners[cc];
            if (buildingOwner != -1 && buildingOwner != -2
                    && buildingOwner != currentPlayer) {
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
            if (players[t].status == 0 || players[t].status == 6
                    || players[t].status == 5) {
                findPath(players[t].heading, players[t].col, players[t].row);
                for (innerIndex = 0; innerIndex < pathDirs.length; innerIndex++) {
                    direction = players[t].col;
                    lastDirection = players[t].row;
                    pathLength = pathDirs[innerIndex];
                    switch (pathLength) {
                    case 0:
                        lastDirection--;
                        break;
                    case 1:
                        lastDirection++;
                        break;
                    case 2:
                        direction--;
                        break;
                    case 3:
                        direction++;
                        break;
                    }
                    byte cc = indexOfBuilding(direction, lastDirection);
                    buildingOwner = -2;
                    if (cc != -1)
                        buildingOwner = mapData.owners[cc];
                    // Cells holding t's own index count here; only -1, -2 and the current player's
                    // index are left out.
                    if (buildingOwner != -1 && buildingOwner != -2
                            && buildingOwner != currentPlayer) {
                        q++;
                    }
                }
                switch (players[t].heading) {
                case 0:
                    findPath((byte) 1, players[t].col, players[t].row);
                    break;
                case 1:
                    findPath((byte) 0, players[t].col, players[t].row);
                    break;
                case 2:
                    findPath((byte) 3, players[t].col, players[t].row);
                    break;
                case 3:
                    findPath((byte) 2, players[t].col, players[t].row);
                    break;
                }
                for (byte r = 0; r < pathDirs.length; r++) {
                    direction = players[t].col;
                    lastDirection = players[t].row;
                    pathLength = pathDirs[r];
                    switch (pathLength) {
                    case 0:
                        lastDirection--;
                        break;
                    case 1:
                        lastDirection++;
                        break;
                    case 2:
                        direction--;
                        break;
                    case 3:
                        direction++;
                        break;
                    }
                    byte cc = indexOfBuilding(direction, lastDirection);
                    buildingOwner = -2;
                    if (cc != -1)
                        buildingOwner = mapData.owners[cc];
                    if (buildingOwner != -1 && buildingOwner != -2
                            && buildingOwner != currentPlayer) {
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
    private void handleInput() {
	switch(phase)
		{
			case 1:
				switch( eventType )
				{
					case 2:
						switch( keyCode )
						{
							case -1:
							{	
								switch( menuSelection )
								{
								case 0:
									menuSelection = 0;
									
									break;
									
								case 1:
									menuSelection = 0;
									
									
									break;
								}
								
								break;
							}
									case -2:
							{	
								switch( menuSelection )
								{
								case 0:
									menuSelection = 0;
									// From entry 0, key -2 moves to entry 1 only if that entry is
									// checked.
									if ( choiceChecked[1] == true )
									{
										menuSelection = 1;
									}
									
									break;
									
								case 1:
									menuSelection = 1;
									
									
									break;
								}
								
								break;
							}
							case Canvas.KEY_NUM5:
							case -5:
							case -6:
								showFinger = true;
								break;

							case -7:
								state = 7;
								break;
							}
								
						
						break;
					case 1:
						switch( keyCode )
							{
								
								case Canvas.KEY_NUM5:
								case -5:
								case -6:
									showFinger = true;
									break;

								case -7:
									state = 7;
									break;
								}
						break;
					
				}
				break;
			
			case 2:
				switch( actionState )
				{
					case 1:
						switch(keyCode)
						{
							case Canvas.KEY_NUM5:
							case -5:
							case -6:
								showFinger = true;
								break;

							case -7:
								state = 7;
								break;
						}
						break;
						
					case 2:
						switch(keyCode)
						{
							case Canvas.KEY_NUM5:
							case -5:
							case -6:
								showFinger = true;
								break;

							case -7:
								state = 7;
								break;
						}
						break;
					case 3:
						switch(keyCode)
						{
							case Canvas.KEY_NUM5:
							case -5:
							case -6:
								showFinger = true;
								break;

							case -7:
								state = 7;
								break;
						}
						break;
					case 4:
						switch(keyCode)
						{
							case Canvas.KEY_NUM5:
							case -5:
							case -6:
								showFinger = true;
								break;
						
								
							case -1:
								// This scans toward index 0 for a checked entry. If none is found,
								// menuSelection keeps its value.
								for (int i = menuSelection - 1; i >= 0; i--) {
                            		if (choiceChecked[i] == true ) {
                               			menuSelection = (byte) i;
                               			break;
                           			}
                       			}
								break;
								
							case -2:
								for (int i =  menuSelection + 1; i < choiceChecked.length; i++) {
                            		if (choiceChecked[i] == true ) {
                               			menuSelection = (byte) i;
                               			break;
                           			}
                       			}
								break;
							case -7:
								state = 7;
								break;
						}
						break;
					case 5:
						switch(keyCode)
						{
							case Canvas.KEY_NUM5:
							case -5:
							case -6:
								// digitIndex is reset and splitDigits runs before any digit
								// can be edited.
								actionState = 6;
								digitIndex = 0;
								splitDigits();
								break;
							case -1:
								menuSelection = 1;
								break;
							case -2:
								menuSelection = 2;
								break;
							case -7:
								state = 7;
								blinkCounter = 5;
								break;
						}
						break;
					case 6:
						// Amount entry: one digit is edited at a time
						switch(keyCode)
						{
							case Canvas.KEY_NUM5:
							case -5:
							case -6:
								actionState = 8;
								message = playerNames[currentPlayer];
								if ( menuSelection == 1 )
								{
									message += "存入了银两";
								}
								else
								{
									message += "取出了银两";
								}
								
								// The total is read before the balances move. Both balances are
								// then written to the player record so they stay the same as cash
								// and savings.
								int m = composeNumber(digits[digitIndex]);
								message += String.valueOf(m);
								choiceNames = null;
								if ( menuSelection == 1 )
								{
									savings += m;
									cash -= m;
									players[currentPlayer].savings = savings;
									players[currentPlayer].cash = cash;
								}
								else
									{
										savings -= m;
										cash += m;
										players[currentPlayer].savings = savings;
										players[currentPlayer].cash = cash;
									}
								break;
							case -4:
								// digitIndex stays in 0..5, so amounts needs at least six entries.
								if ( digitIndex > 0 )
								{
									digitIndex--;
								}
								break;
							case -3:
								if ( digitIndex < 5 )
								{
									digitIndex++;
								}
								break;
							case -1:
								{//银两数量+1
									// A digit edit is kept only if the whole amount rebuilt by
									// composeNumber still fits the balance being drawn from. Cash
									// is checked for a deposit (menuSelection 1) and activeY
									// otherwise. A rejected edit leaves the digit unchanged.
									byte before= (byte) (digits[digitIndex] + 1);
									// The digit wraps from 9 to 0. Line 341 wraps 0 back to 9.
									if (before >= 10) {
										before = 0;
									}
									int n = composeNumber(before);
									if ( menuSelection == 1 )
									{
										if ( n <= cash )
										{
											digits[digitIndex] = before;
										}
									}
									else
									{
										if ( n <= savings )
										{
											digits[digitIndex] = before;
										}
									}
								}break;
							case -2:

								
									byte before2 = (byte) (digits[digitIndex] - 1);
									if (before2 < 0) {
										before2 = 9;
									}
									int n2 = composeNumber(before2);
									if ( menuSelection == 1 )
									{
										if ( n2 <= cash )
										{
											digits[digitIndex] = before2;
										}
									}
									else
									{
										if ( n2 <= savings )
										{
											digits[digitIndex] = before2;
										}
									}
								
							
								break;
							case -7:
								actionState = 5;
								menuSelection = 1;
								break;
						}
						break;
					case 8:
						switch(keyCode)
						{
								case Canvas.KEY_NUM5:
								case -5:
								case -6:
									state = 7;
									blinkCounter = 5;
																
								break;	
						}
						break;
				}
				break;
				
			
			
			
			case 3:
				switch(keyCode)
				{
					case Canvas.KEY_NUM5:
					case -5:
					case -6:
						switch( actionType )
						{
							case 1:
							{
								// Missing cash is taken twice over from the other balance
								int a = charge;
								state = 7;
								if ( cash >= charge )
								{
									cash -= charge;
								}
								else
									{
										// The shortfall is taken twice over from savings, and this
										// reads cash before line 407 zeroes it. With amount 100
										// and cash 40, savings drop by 120, cash becomes 0 and a
										// becomes 160, which the bank player receives.
										savings -= ( charge - cash ) * 2;
										a = a + charge - cash;
										cash = 0;
										players[currentPlayer].savings = savings;
									}
								players[currentPlayer].cash = cash;
								players[buildingOwner].cash += a;
								break;
							}
							case 4:
							{
								players[currentPlayer].status = 2;
								players[currentPlayer].statusTurns = 3;
								int a = charge;
								if ( cash >= charge )
								{
									cash -= charge;
								}
								else
									{
										// This uses the same doubled shortfall, but line 426
										// subtracts cash twice. With amount 100 and cash 40,
										// savings drop by 120 and the bank player receives 120.
										savings -= ( charge - cash ) * 2;
										a = a + charge - cash * 2;
										cash = 0;
										players[currentPlayer].savings = savings;
									}
								players[currentPlayer].cash = cash;
								players[buildingOwner].cash += a;
								state = 7;
								blinkCounter = 5;
								break;
							}
							case 2:
								// The multiplication comes before the division so odd amounts keep
								// their half. Amount 101 costs 151 cash, adds 101 to savings and
								// gives the bank 50. No balance check happens on this path.
								cash -= charge * 3 / 2;
								savings += charge;
								players[currentPlayer].cash = cash;
								players[currentPlayer].savings = savings;
								players[buildingOwner].savings += ( charge >> 1 );
								state = 7;
								blinkCounter = 5;
								break;
							case 3:
								// Nothing is charged yet. Switching to type 4 means the next
								// confirm key runs the payment in case 4.
								actionType = 4;
								message = "支付" + playerNames[buildingOwner] + "银两" + String.valueOf(charge);
								break;
						}
						break;
						
				}
				break;
				
			case 4:
				switch(keyCode)
				{
					case Canvas.KEY_NUM5:
					case -5:
					case -6:
						state = 7;
						blinkCounter = 5;
						frameDelay = 25;
						break;
				}
				break;
		}
}
    private void dispatchAction() {
	switch(actionMode)
	{
		case 1:
			handleItemMenuKey();
			break;
		case 2:
			handleCursorSelect();
			break;
		case 4:
			removeUsedItem();
			players[menuSelection].status = 6;
			players[menuSelection].statusTurns = 3;
			state = 3;
			focus = 1;
			break;
		case 5:
			switch(keyCode)
			{
				case Canvas.KEY_NUM5:
				case -6:
				case -5:
					useItem();
					break;
			}
			break;
		case 6:
			resolveAction();
			break;
		case 7:
			switch(keyCode)
			{
				case Canvas.KEY_NUM5:
				case -6:
				case -5:
					choiceNames = null;
					message = null;
					menuItems = null;
					state = 3;
					focus = 1;
					break;
			}
			break;
		case 8:
				switch(keyCode)
				{
					case Canvas.KEY_NUM5:
					case -6:
					case -5:
						selectTarget();
						break;
				}
			break;
		case 9:
			handleMenuKey();
			break;
		case 10:
			switch(keyCode)
			{
				case Canvas.KEY_NUM5:
				case -6:
				case -5:
					applyAction();
					break;
			}
			break;
	}
}
    private void applyAction() {
	switch(menuItems[cardIndex])
	{
		case 1:
			// Both shares are rounded down separately, so small values lose a unit. A cash of 250
			// gives 50 and leaves 200, but a cash of 7 gives 1 and leaves 5.
			players[currentPlayer].cash += players[menuSelection].cash * 20 / 100;
			cash = players[currentPlayer].cash;
			players[menuSelection].cash = players[menuSelection].cash * 80 / 100;
			state = 3;
			focus = 1;
			removeUsedItem();
			break;
		case 2:
			{
				// occupancy is indexed by row (plotRows), then by column (plotCols).
				plotCol = mapData.plotCols[buildingIndex];
				plotRow = mapData.plotRows[buildingIndex];
				tileCodes[plotRow][plotCol] = 0;
				mapData.owners[buildingIndex] = -1;
				mapData.types[buildingIndex] = 0;
				state = 3;
				focus = 1;
				drawBoard();
				removeUsedItem();
				break;
			}
		case 3:
			// This sums the checked players among the first three and gives each of them the floor
			// of the average. For example, 100 and 101 become 100 each. When nothing is checked, n
			// stays 0 and the division is never reached.
			int sc = 0;//小队总资产
			byte n = 0;
			for(loopIndex = 0; loopIndex < 3; ++loopIndex){
				if(choiceChecked[loopIndex]){
					sc += players[loopIndex].cash;
					n++;
				}
			}
			for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
			{
				if ( choiceChecked[loopIndex] )
				{
					players[loopIndex].cash = sc / n;
				}
			}
			cash = players[currentPlayer].cash;
			
			state = 3;
			focus = 1;
			removeUsedItem();
			break;
		case 4:
			players[menuSelection].status = 1;
			players[menuSelection].statusTurns = 3;
			state = 3;
			focus = 1;
			removeUsedItem();
			break;
		case 5:
			if(menuSelection == currentPlayer){
				handleTileEvent();
			}else{
				players[menuSelection].status = 5;
				state = 3;
				focus = 1;
			}
			removeUsedItem();
			break;
		case 6:
			removeUsedItem();
			initPath();
			blinkCounter = 0;
			eventTimer = 2;
			updateDice();
			choiceNames = null;
			message = null;
			break;
		case 7:
			removeUsedItem();
			// The heading toggles 0 with 1 and 2 with 3. Other values are left as they are. The
			// sprite sequence is reset to match afterwards.
			switch(players[menuSelection].heading){
				case 0:
					players[menuSelection].heading = 1;
					break;
				case 1:
					players[menuSelection].heading = 0;
					break;
				case 2:
					players[menuSelection].heading = 3;
					break;
				case 3:
					players[menuSelection].heading = 2;
					break;
			}
			sprites[menuSelection].setSequence(players[menuSelection].heading);
			state = 3;
			focus = 1;
			break;
		case 8:
			removeUsedItem();
			players[menuSelection].status = 3;
			players[menuSelection].statusTurns = 3;
			// When the target is the acting player, footprint starts at 2 instead of 3, and
			// control leaves through state 7.
			if(menuSelection == currentPlayer){
				players[menuSelection].statusTurns--;
				state = 7;
				focus = 0;
				
			}else{
				state = 3;
				focus = 1;
			}
			break;
		case 9:
			removeUsedItem();
			players[menuSelection].status = 6;
			players[menuSelection].statusTurns = 3;
			state = 3;
			focus = 1;
			break;
		case 10:
			removeUsedItem();
			for(loopIndex=0;loopIndex<3;loopIndex++){
				if(choiceChecked[loopIndex]){
					players[loopIndex].status = 7;
					players[loopIndex].statusTurns = 3;
				}
			}
			state = 3;
			focus = 1;
			break;
		case 11:
			removeUsedItem();
			plotCol = mapData.plotCols[buildingIndex];
			plotRow = mapData.plotRows[buildingIndex];
			if ( currentPlayer == 0 )
			{
				// The occupancy value is the owner index plus one, so 0 can mean an empty cell.
				// mapData.owners holds the owner index itself, and -1 there means no owner.
				tileCodes[plotRow][plotCol] = 1;
			}
			else if ( currentPlayer == 1 )
			{
				tileCodes[plotRow][plotCol] = 2;
			}
			else if ( currentPlayer == 2 )
			{
				tileCodes[plotRow][plotCol] = 3;
			}
			drawBoard();
			mapData.owners[buildingIndex] = currentPlayer;
			state = 3;
			focus = 1;
			break;
		case 12:
			removeUsedItem();
			cursorCol = players[menuSelection].col;
			cursorRow = players[menuSelection].row;
			// These offsets put the target's cell at the centre of a 240 by 480 area. drawBoard
			// must run before the sprites are placed, because their screen positions are computed
			// from the new offsets plus a 10, 4 nudge.
			scrollX = ( 240 >> 1 )-cellX[players[menuSelection].row][players[menuSelection].col];
			scrollY = ( 480 >> 1 )-cellY[players[menuSelection].row][players[menuSelection].col];
			drawBoard();
			for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
			{
				players[loopIndex].x = ( scrollX+cellX[players[loopIndex].row][players[loopIndex].col]+ 10 );
				players[loopIndex].y = ( scrollY+cellY[players[loopIndex].row][players[loopIndex].col]+ 4 );
			}
			// The acting player is kept in puppeteer before currentPlayer is handed to the target, who
			// then moves along a fresh path.
			puppeteer = currentPlayer;
			currentPlayer = menuSelection;
			cash = players[currentPlayer].cash;
			savings = players[currentPlayer].savings;
			initPath();
			blinkCounter = 0;
			eventTimer = 2;
			updateDice();
			break;
	}
	
	
}
    private void resolveAction() {
	switch ( keyCode )
	{
		case Canvas.KEY_NUM5:
		case -5:
		case -6:
			// plotCol and plotRow are refreshed only for a cell index of zero or more. Item 2 below
			// clears whichever cell they point at.
			if ( buildingIndex >= 0 )
			{
				plotCol = mapData.plotCols[buildingIndex];
				plotRow = mapData.plotRows[buildingIndex];
			}
			if ( menuItems[cardIndex] == 11 )
			{
				plotCol = mapData.plotCols[buildingIndex];
				plotRow = mapData.plotRows[buildingIndex];
				if ( currentPlayer == 0 )
				{
					tileCodes[plotRow][plotCol] = 1;
				}
				else if ( currentPlayer == 1 )
				{
					tileCodes[plotRow][plotCol] = 2;
				}
				else if ( currentPlayer == 2 )
				{
					tileCodes[plotRow][plotCol] = 3;
				}
				mapData.owners[buildingIndex] = currentPlayer;
				drawBoard();
			}
			else if ( menuItems[cardIndex] == 2 )
			{
				tileCodes[plotRow][plotCol] = 0;
				mapData.owners[buildingIndex] = -1;
				mapData.types[buildingIndex] = 0;
			}
			else if ( menuItems[cardIndex] == 10 )
			{
				for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
				{
					if ( choiceChecked[loopIndex] )
					{
						players[loopIndex].status = 7;
						players[loopIndex].statusTurns = 3;
					}
				}
			}
			else if ( menuItems[cardIndex] == 3 )
			{
				int sc = 0;
				byte n = 0;
				for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
				{
					if ( choiceChecked[loopIndex] )
					{
						sc += players[loopIndex].cash;
						++n;
					}
				}

				for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
				{
					if ( choiceChecked[loopIndex] )
					{
						players[loopIndex].cash = ( sc / n );
					}
				}

				cash = players[currentPlayer].cash;
			}

			removeUsedItem();
			state = 3;
			focus = 1;
			break;
		// Cancelling drops the menu and text without applying any effect.
		case -7:
			choiceNames = null;
			message = null;
			menuItems = null;
			state = 3;
			focus = 1;
			break;
	}
}
    private void selectTarget() {
	if ( menuItems[cardIndex] == 6 || menuItems[cardIndex] == 12 || menuItems[cardIndex] == 5 || menuItems[cardIndex] == 9 || menuItems[cardIndex] == 1 )
	{
		actionMode = 5;
		showEventText();
	}
	else if ( menuItems[cardIndex] == 7 )
	{
		switch ( players[menuSelection].heading )
		{
			case 0:
				players[menuSelection].heading = 1;
				break;

			case 1:
				players[menuSelection].heading = 0;
				break;

			case 2:
				players[menuSelection].heading = 3;
				break;

			case 3:
				players[menuSelection].heading = 2;
				break;
		}

		sprites[menuSelection].setSequence( players[menuSelection].heading );
		actionMode = 5;
		showEventText();
	}
	else if ( menuItems[cardIndex] == 8 )
	{
		players[menuSelection].status = 3;
		players[menuSelection].statusTurns = 3;
		actionMode = 5;
		showEventText();
	}
	else if ( menuItems[cardIndex] == 4 )
	{
		players[menuSelection].status = 1;
		players[menuSelection].statusTurns = 3;
		actionMode = 5;
		showEventText();
	}
}
    private void handleCursorSelect() {
	if(keyCode==-2)
	{
		for(byte i=(byte) (menuSelection+1);i<3;i++)
			if(choiceChecked[i]){
				menuSelection = i;
				break;
			}
	}
	else if(keyCode==-1)
	{
		for(int i=menuSelection-1;i>=0;i--)
			if(choiceChecked[i]){
				menuSelection = (byte) i;
				break;
			}
	}
	else
	{
		switch(keyCode)
		{
			case Canvas.KEY_NUM5:
			case -5:
			case -6:
			{
				cursorCol = players[menuSelection].col;
				cursorRow = players[menuSelection].row;
				scrollX =( 240 >> 1 )-cellX[players[menuSelection].row][players[menuSelection].col];
				scrollY =( 480 >> 1 )-cellY[players[menuSelection].row][players[menuSelection].col];
				drawBoard();

				for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
				{
					players[loopIndex].x = ( scrollX+cellX[players[loopIndex].row][players[loopIndex].col]+ 10 );
					players[loopIndex].y = ( scrollY+cellY[players[loopIndex].row][players[loopIndex].col]+ 4 );
				}
				// Item 12 goes on to the dice face choice, starting at face 1. The other listed
				// items go straight to confirmation.
				if(menuItems[cardIndex] == 12 ){
					actionMode = 9;
					diceFace = 1;
					break;
				}
				else if(menuItems[cardIndex] == 5){
					actionMode = 8;
					// Action items are numbered from 1, so actionNames is indexed by item minus
					// one.
					message = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[cardIndex]-1];
					break;
				}
				else if(menuItems[cardIndex] == 7){
					actionMode = 8;
					message = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[cardIndex]-1];
					break;
				}
				else if(menuItems[cardIndex] == 9){
					actionMode = 8;
					message = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[cardIndex]-1];
					break;
				}else if(menuItems[cardIndex] == 8){
					actionMode = 8;
					message = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[cardIndex]-1];
					break;
				}else if(menuItems[cardIndex] == 1){
					actionMode = 8;
					message = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[cardIndex]-1];
					break;
				}else if(menuItems[cardIndex] == 4){
					actionMode = 8;
					message = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[cardIndex]-1];
					break;
				}
				break;
			}
			case -7:
			{
				// 取消选择目标，返回动作选择
				choiceNames = null;
				actionMode = 1;
				cardIndex = 0;
				break;
			}
		}
	}
	
	
}
    private void handleMenuKey() {
	if ( keyCode == -2 )
	{
		eventTimer = 12;
		// The face wraps within 1..6 in both directions. Key -2 on face 1 gives 6, and key -1 on
		// face 6 gives 1.
		if ( diceFace > 1 )
		{
			diceFace--;
		}
		else
		{
			diceFace = 6;
		}
		return;
	}
	else if ( keyCode == -1 )
	{
		eventTimer = 12;
		if ( diceFace < 6 )
		{
			diceFace++;
		}
		else
		{
			diceFace = 1;
		}
		return;
	}
	else
	{
		switch ( keyCode )
		{
			case Canvas.KEY_NUM5:
			case -5:
			case -6:
				message = playerNames[currentPlayer];
				if ( menuItems[cardIndex] == 6 )
				{
					message += "用骰子术";
				}
				else if ( menuItems[cardIndex] == 12 )
				{
					message += "对"+playerNames[menuSelection]+"用傀儡术";
				}
				actionMode = 8;
				break;
			case -7:
				// Backing out of item 12 returns to target selection and recentres the board on
				// the acting player. Item 6 returns to the action list.
				if ( menuItems[cardIndex] == 12 )
				{
					actionMode = 2;
					cursorCol = players[currentPlayer].col;
					cursorRow = players[currentPlayer].row;
					scrollX =( 240 >> 1 )-cellX[players[currentPlayer].row][players[currentPlayer].col];
					scrollY =( 480 >> 1 )-cellY[players[currentPlayer].row][players[currentPlayer].col];
					drawBoard();

					for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
					{
						players[loopIndex].x = ( scrollX+cellX[players[loopIndex].row][players[loopIndex].col]+ 10 );
						players[loopIndex].y = ( scrollY+cellY[players[loopIndex].row][players[loopIndex].col]+ 4 );
					}
				}
				else if ( menuItems[cardIndex] == 6 )
				{
					actionMode =1;
					cardIndex = 0;
				}
				break;
		}
	}
}
    private void useItem()
    {
        // Each item code has its own branch and every branch returns, so one call applies exactly
        // one effect. cardIndex must be a valid index into menuItems.
        if(menuItems[cardIndex] == 6)
        {
            removeUsedItem();
            diceValue = diceFace;
            initPath();
            blinkCounter = 0;
            eventTimer = 2;
            updateDice();
            choiceNames = null;
            message = null;
            // menuItems is cleared only after removeUsedItem, because that method reads
            // menuItems[cardIndex].
            menuItems = null;
            return;
        }
        if(menuItems[cardIndex] == 12)
        {
            // This must run before currentPlayer is switched on the next lines. removeUsedItem
            // clears the slot in players[currentPlayer].items, so swapping the order would take
            // the item from the chosen player instead of the user.
            removeUsedItem();
            puppeteer = currentPlayer;
            currentPlayer = menuSelection;
            diceValue = diceFace;
            initPath();
            blinkCounter = 0;
            eventTimer = 2;
            // These are reloaded because currentPlayer has just changed, and it has to happen
            // before updateDice runs.
            cash = players[currentPlayer].cash;
            savings = players[currentPlayer].savings;
            updateDice();
            choiceNames = null;
            message = null;
            menuItems = null;
            return;
        }
        if(menuItems[cardIndex] == 5)
        {
            if(menuSelection == currentPlayer)
            {
                handleTileEvent();
            } else
            {
                // Targeting another player sets that player's state to 5. Targeting oneself goes
                // through handleTileEvent instead.
                players[menuSelection].status = 5;
                state = 3;
                focus = 1;
                cursorCol = players[currentPlayer].col;
                cursorRow = players[currentPlayer].row;
                // This centres the map so the current player's tile sits at screen position (120,
                // 240). For example, cellX 300 gives scrollX -180. Each sprite is then placed
                // 10 px right and 4 px down from its tile position.
                scrollX = 120 - cellX[players[currentPlayer].row][players[currentPlayer].col];
                scrollY = 240 - cellY[players[currentPlayer].row][players[currentPlayer].col];
                drawBoard();
                loopIndex = 0;
                // There are exactly three players, and every players[] loop in this class is
                // bounded by 3.
                while(loopIndex < 3)
                {
                    players[loopIndex].x = scrollX + cellX[players[loopIndex].row][players[loopIndex].col] + 10;
                    players[loopIndex].y = scrollY + cellY[players[loopIndex].row][players[loopIndex].col] + 4;
                    loopIndex++;
                }
            }
            removeUsedItem();
            return;
        }
        if(menuItems[cardIndex] == 7)
        {
            state = 3;
            focus = 1;
            cursorCol = players[currentPlayer].col;
            cursorRow = players[currentPlayer].row;
            scrollX = 120 - cellX[players[currentPlayer].row][players[currentPlayer].col];
            scrollY = 240 - cellY[players[currentPlayer].row][players[currentPlayer].col];
            drawBoard();
            loopIndex = 0;
            while(loopIndex < 3)
            {
                players[loopIndex].x = scrollX + cellX[players[loopIndex].row][players[loopIndex].col] + 10;
                players[loopIndex].y = scrollY + cellY[players[loopIndex].row][players[loopIndex].col] + 4;
                loopIndex++;
            }
            removeUsedItem();
            choiceNames = null;
            message = null;
            menuItems = null;
            return;
        }
        if(menuItems[cardIndex] == 9)
        {
            removeUsedItem();
            // The target is put in state 6 for 3 turns, counted by statusTurns.
            players[menuSelection].status = 6;
            players[menuSelection].statusTurns = 3;
            cursorCol = players[currentPlayer].col;
            cursorRow = players[currentPlayer].row;
            scrollX = 120 - cellX[players[currentPlayer].row][players[currentPlayer].col];
            scrollY = 240 - cellY[players[currentPlayer].row][players[currentPlayer].col];
            drawBoard();
            loopIndex = 0;
            while(loopIndex < 3)
            {
                players[loopIndex].x = scrollX + cellX[players[loopIndex].row][players[loopIndex].col] + 10;
                players[loopIndex].y = scrollY + cellY[players[loopIndex].row][players[loopIndex].col] + 4;
                loopIndex++;
            }
            state = 3;
            focus = 1;
            return;
        }
        // Items other than 1, 4 and 8 that reach this point return with no effect, and the item is
        // not consumed. Item 1 is handled inside this block.
        if(menuItems[cardIndex] != 8 && menuItems[cardIndex] != 4)
        {
            if(menuItems[cardIndex] == 1)
            {
                // takes 20% of the target's cash
                players[currentPlayer].cash += players[menuSelection].cash * 20 / 100;
                cash = players[currentPlayer].cash;
                // The gain above is computed from the target's money before this reduction, so
                // both use the same starting value. With 999, the gain is 999*20/100 = 199 and the
                // target keeps 999*80/100 = 799, so integer division drops 1 from the total.
                players[menuSelection].cash = players[menuSelection].cash * 80 / 100;
                removeUsedItem();
                cursorCol = players[currentPlayer].col;
                cursorRow = players[currentPlayer].row;
                scrollX = 120 - cellX[players[currentPlayer].row][players[currentPlayer].col];
                scrollY = 240 - cellY[players[currentPlayer].row][players[currentPlayer].col];
                drawBoard();
                loopIndex = 0;
                while(loopIndex < 3)
                {
                    players[loopIndex].x = scrollX + cellX[players[loopIndex].row][players[loopIndex].col] + 10;
                    players[loopIndex].y = scrollY + cellY[players[loopIndex].row][players[loopIndex].col] + 4;
                    loopIndex++;
                }
                state = 3;
                focus = 1;
                choiceNames = null;
                message = null;
                menuItems = null;
            }
            return;
        }
        // Items 4 and 8 share this tail. It consumes the item, recentres the map on the current
        // player, then picks the next state.
        removeUsedItem();
        cursorCol = players[currentPlayer].col;
        cursorRow = players[currentPlayer].row;
        scrollX = 120 - cellX[players[currentPlayer].row][players[currentPlayer].col];
        scrollY = 240 - cellY[players[currentPlayer].row][players[currentPlayer].col];
        drawBoard();
        loopIndex = 0;
        while(loopIndex < 3)
        {
            players[loopIndex].x = scrollX + cellX[players[loopIndex].row][players[loopIndex].col] + 10;
            players[loopIndex].y = scrollY + cellY[players[loopIndex].row][players[loopIndex].col] + 4;
            loopIndex++;
        }
        // A current player in state 1 or 3 goes to state 7 instead of back to the action menu.
        if(players[currentPlayer].status != 1 && players[currentPlayer].status != 3)
        {
            state = 3;
            focus = 1;
        } else
        {
            state = 7;
        }
        choiceNames = null;
        message = null;
        menuItems = null;
    }
    private void handleItemMenuKey()
    {
        // -3 and -4 step through the list without wrapping, so at either end the key does nothing.
        if(keyCode == -3)
        {
            if(cardIndex > 0)
            {
                cardIndex--;
                return;
            }
        } else
        if(keyCode == -4)
        {
            if(cardIndex < menuItems.length - 1)
            {
                cardIndex++;
                return;
            }
        } else
        {
            // -6, -5 and 53 (Canvas.KEY_NUM5) all confirm, as they do everywhere else in this
            // class.
            if(keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5)
            {
                // The target defaults to the current player. choiceChecked stays parallel to the
                // three player-name options.
                menuSelection = currentPlayer;
                choiceNames = new String[]{"\u5b59\u6743", "\u5218\u5907", "\u66f9\u64cd"};
                choiceChecked = new boolean[]{true, true, true};
                switch(menuItems[cardIndex])
                {
                    case 1:
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            // Items 1, 10 and 12 only target another player whose state is not 1
                            // to 4.
                            if(loopIndex == currentPlayer || players[loopIndex].status == 4 || players[loopIndex].status == 1 || players[loopIndex].status == 2
                                    || players[loopIndex].status == 3)
                            {
                                choiceChecked[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        message = "\u6ca1\u6709\u9526\u56ca";
                        actionMode = 7;
                        loopIndex = 0;
                        // If no player is eligible, actionMode 7 and the message set above remain.
                        // Otherwise the first eligible index is preselected and actionMode 2 lets
                        // the user choose.
                        while(true)
                        {
                            if(loopIndex >= 3)
                            {
                                break;
                            }
                            if(choiceChecked[loopIndex])
                            {
                                actionMode = 2;
                                menuSelection = loopIndex;
                                break;
                            }
                            loopIndex++;
                        }
                        break;

                    case 2:
                        // -2 stands for "no tile" (buildingIndex is -1). It is distinct from -1,
                        // which marks an unowned tile, so the check below has to exclude both.
                        buildingOwner = -2;
                        if(buildingIndex != -1)
                        {
                            buildingOwner = mapData.owners[buildingIndex];
                        }
                        // Item 2 accepts a tile owned by anyone, the current player included. Item
                        // 11 below excludes the current player's own tiles.
                        if(buildingOwner != -2 && buildingOwner != -1)
                        {
                            message = "\u662f\u5426\u7528\u5730\u88c2\u672f";
                            actionMode = 6;
                            break;
                        }
                        message = "\u4e0d\u80fd\u7528\u5730\u88c2\u672f";
                        actionMode = 7;
                        break;

                    case 3:
                        // The current player is disabled during the scan so that only opponents
                        // count. It is re-enabled below once an eligible opponent exists, so the
                        // current player becomes selectable only in that case.
                        choiceChecked[currentPlayer] = false;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(loopIndex == currentPlayer || players[loopIndex].status == 4 || players[loopIndex].status == 1 || players[loopIndex].status == 2
                                    || players[loopIndex].status == 3)
                            {
                                choiceChecked[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        message = "\u6ca1\u6709\u9526\u56ca";
                        actionMode = 7;
                        loopIndex = 0;
                        while(true)
                        {
                            if(loopIndex >= 3)
                            {
                                break;
                            }
                            if(choiceChecked[loopIndex])
                            {
                                message = "\u662f\u5426\u7528\u5747\u5bcc\u4ee4";
                                choiceChecked[currentPlayer] = true;
                                actionMode = 6;
                                break;
                            }
                            loopIndex++;
                        }
                        break;

                    case 4:
                        // Items 4, 5, 7, 8 and 9 may target any player, including the current one,
                        // unless that player is in states 1 to 4. selection stays at currentPlayer
                        // even if that option was just disabled.
                        actionMode = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].status == 4 || players[loopIndex].status == 1 || players[loopIndex].status == 3 || players[loopIndex].status == 2)
                            {
                                choiceChecked[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        menuSelection = currentPlayer;
                        break;

                    case 5:
                        actionMode = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].status == 4 || players[loopIndex].status == 1 || players[loopIndex].status == 3 || players[loopIndex].status == 2)
                            {
                                choiceChecked[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        menuSelection = currentPlayer;
                        break;

                    case 6:
                        // Item 6 takes no target, so clearing options skips the chooser. The
                        // diceFace of 1 set here is copied into diceValue by useItem.
                        actionMode = 9;
                        diceFace = 1;
                        choiceNames = null;
                        choiceChecked = null;
                        break;

                    case 7:
                        actionMode = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].status == 4 || players[loopIndex].status == 1 || players[loopIndex].status == 3 || players[loopIndex].status == 2)
                            {
                                choiceChecked[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        menuSelection = currentPlayer;
                        break;

                    case 8:
                        actionMode = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].status == 4 || players[loopIndex].status == 1 || players[loopIndex].status == 3 || players[loopIndex].status == 2)
                            {
                                choiceChecked[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        menuSelection = currentPlayer;
                        break;

                    case 9:
                        actionMode = 2;
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(players[loopIndex].status == 4 || players[loopIndex].status == 1 || players[loopIndex].status == 3 || players[loopIndex].status == 2)
                            {
                                choiceChecked[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        menuSelection = currentPlayer;
                        break;

                    case 10:
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(loopIndex == currentPlayer || players[loopIndex].status == 4 || players[loopIndex].status == 1 || players[loopIndex].status == 2
                                    || players[loopIndex].status == 3)
                            {
                                choiceChecked[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        message = "\u6ca1\u6709\u9526\u56ca";
                        actionMode = 7;
                        loopIndex = 0;
                        while(true)
                        {
                            if(loopIndex >= 3)
                            {
                                break;
                            }
                            if(choiceChecked[loopIndex])
                            {
                                // Item 10 goes to confirmation without moving selection off the
                                // current player.
                                message = "\u662f\u5426\u7528\u660f\u7761\u5492";
                                actionMode = 6;
                                break;
                            }
                            loopIndex++;
                        }
                        break;

                    case 11:
                        buildingOwner = -2;
                        if(buildingIndex != -1)
                        {
                            buildingOwner = mapData.owners[buildingIndex];
                        }
                        if(buildingOwner != -2 && buildingOwner != currentPlayer && buildingOwner != -1)
                        {
                            message = "\u662f\u5426\u7528\u5f81\u5730\u4ee4";
                            actionMode = 6;
                            break;
                        }
                        message = "\u4e0d\u80fd\u7528\u5f81\u5730\u4ee4";
                        actionMode = 7;
                        break;

                    case 12:
                        loopIndex = 0;
                        while(loopIndex < 3)
                        {
                            if(loopIndex == currentPlayer || players[loopIndex].status == 4 || players[loopIndex].status == 1 || players[loopIndex].status == 2
                                    || players[loopIndex].status == 3)
                            {
                                choiceChecked[loopIndex] = false;
                            }
                            loopIndex++;
                        }
                        message = "\u6ca1\u6709\u9526\u56ca";
                        actionMode = 7;
                        loopIndex = 0;
                        while(true)
                        {
                            if(loopIndex >= 3)
                            {
                                break;
                            }
                            if(choiceChecked[loopIndex])
                            {
                                actionMode = 2;
                                menuSelection = loopIndex;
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
                choiceNames = null;
                message = null;
                menuItems = null;
                state = 3;
                focus = 1;
            }
        }
    }
    private void removeUsedItem()
    {
        // Each player has 5 item slots, and 0 marks an empty one. Only the first matching slot is
        // cleared, so a duplicate of the same item stays. If nothing matches, nothing changes.
        // This must run while menuItems is non-null and before currentPlayer changes.
        loopIndex = 0;
        while(loopIndex < 5)
        {
            if(players[currentPlayer].cards[loopIndex] == menuItems[cardIndex])
            {
                players[currentPlayer].cards[loopIndex] = 0;
                return;
            }
            loopIndex++;
        }
    }
    private void releasePlayerTiles()
    {
        loopIndex = 0;
        // Owner -1 means unowned. The level and the tileCodes cell at the tile's row and column
        // are reset along with it, and drawBoard runs once after the loop.
        while(loopIndex < mapData.count)
        {
            if(mapData.owners[loopIndex] == currentPlayer)
            {
                mapData.types[loopIndex] = 0;
                mapData.owners[loopIndex] = -1;
                tileCodes[mapData.plotRows[loopIndex]][mapData.plotCols[loopIndex]] = 0;
            }
            loopIndex++;
        }
        drawBoard();
    }
    private void handleGameKey()
    {
        switch(state)
        {
            case 3:
                // Only the human's turn takes input here; keys are ignored during computer turns.
                if(currentPlayer == activeRuler)
                {
                    switch(keyCode)
                    {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Confirm only sets showFinger, and only for cursor values 1 to
                            // 4; any other value is ignored.
                            switch(focus)
                            {
                                case 1:
                                    showFinger = true;
                                    break;

                                case 2:
                                    showFinger = true;
                                    break;

                                case 3:
                                    showFinger = true;
                                    break;

                                case 4:
                                    showFinger = true;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case -7:
                            // The map view (loadState 5) keeps the camera here; its right soft key
                            // puts it back. Its first frame copies boardMapImage, the board shown
                            // here, and focus 0 has no label.
                            savedScrollX = scrollX;
                            savedScrollY = scrollY;
                            bufferReady = true;
                            focus = 0;
                            loadState = 5;
                            break;

                        case -4:
                            // The four actions form a cycle. -4 goes 1→2→4→3→1, and -3 goes the
                            // opposite way.
                            switch(focus)
                            {
                                case 1:
                                    focus = 2;
                                    break;

                                case 2:
                                    focus = 4;
                                    break;

                                case 3:
                                    focus = 1;
                                    break;

                                case 4:
                                    focus = 3;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case -3:
                            switch(focus)
                            {
                                case 1:
                                    focus = 3;
                                    break;

                                case 2:
                                    focus = 1;
                                    break;

                                case 3:
                                    focus = 4;
                                    break;

                                case 4:
                                    focus = 2;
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
                handleInput();
                break;

            case 9:
                dispatchAction();
                break;

            case 10:
                switch(keyCode)
                {
                    case -7:
                        // When the help text is open (selection 1), -7 closes it first, and a
                        // second press leaves the menu.
                        if(menuSelection == 1)
                        {
                            if(dialogOpen)
                            {
                                dialogOpen = false;
                                break;
                            }
                            state = 3;
                            focus = 1;
                            break;
                        }
                        state = 3;
                        focus = 1;
                        break;

                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if(menuSelection == 0)
                        {
                            state = 3;
                            focus = 1;
                            break;
                        }
                        if(menuSelection == 2)
                        {
                            state = 18;
                            dialogOpen = true;
                            break;
                        }
                        if(menuSelection == 1)
                        {
                            if(dialogOpen)
                            {
                                // If help is already open, animProgress is reset to 1 before
                                // nextHelpPage, and the text is re-wrapped at 236 px in font.
                                animProgress = 1;
                                nextHelpPage();
                                dialogLines = wrapText(nextEntry(), 236, font);
                            } else
                            {
                                animProgress = 1;
                                dialogOpen = true;
                                dialogLines = wrapText(nextEntry(), 236, font);
                            }
                        }
                        break;

                    case -2:
                        // Up and down move among options 0 to 2 only while no sub-screen is open.
                        if(!dialogOpen && menuSelection < 2)
                        {
                            menuSelection++;
                        }
                        break;

                    case -1:
                        if(!dialogOpen && menuSelection > 0)
                        {
                            menuSelection--;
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
                        state = 3;
                        focus = 1;
                        break;

                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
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
                blinkCounter = 10;
                state = 7;
                break;

            case 13:
                if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                {
                    break;
                }
                // When the eliminated player is the human, the end options are shown with the
                // first entry disabled, so selection starts at 1.
                if(currentPlayer == activeRuler)
                {
                    state = 16;
                    menuSelection = 1;
                    choiceChecked = new boolean[]{false, true, true};
                    choiceNames = new String[]{"\u6e38\u620f\u5931\u8d25", "\u5bcc\u7fc1\u6392\u884c",
                            "\u8fd4\u56de\u754c\u9762"};
                    break;
                }
                // A computer player is out, so its tiles become unowned before the win screen is
                // prepared.
                releasePlayerTiles();
                state = 15;
                choiceChecked = new boolean[]{false, true, true};
                choiceNames = new String[]{"\u6e38\u620f\u80dc\u5229", "\u5bcc\u7fc1\u6392\u884c", "\u8fd4\u56de\u754c\u9762"};
                menuSelection = 1;
                // the game goes on while another computer player is still in it
                loopIndex = 0;
                // Any non-human player whose state is not 4 keeps the game going. That includes
                // the current player if its state is not yet 4.
                while(loopIndex < 3)
                {
                    if(players[loopIndex].status != 4 && loopIndex != activeRuler)
                    {
                        blinkCounter = -1;
                        state = 7;
                    }
                    loopIndex++;
                }
                // state is still 15 only when no computer player remains. currentPlayer is
                // switched to the human before addRankEntry runs.
                if(state == 15)
                {
                    currentPlayer = activeRuler;
                    addRankEntry();
                }
                break;

            case 14:
                // Step 1 chooses selection 1 (deposit) or 2 (withdrawal), and -7 leaves the bank.
                if(subState == 1)
                {
                    if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                    {
                        if(keyCode == -7)
                        {
                            state = 1;
                            break;
                        }
                        if(keyCode == -2)
                        {
                            menuSelection = 2;
                            break;
                        }
                        if(keyCode == -1)
                        {
                            menuSelection = 1;
                        }
                        break;
                    }
                    subState = 2;
                    digitIndex = 0;
                    splitDigits();
                    break;
                }
                if(subState == 2)
                {
                    if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                    {
                        if(keyCode == -7)
                        {
                            subState = 1;
                            // Going back to step 1 sets selection to 0 when that option is
                            // enabled, otherwise to 1.
                            if(choiceChecked[0])
                            {
                                menuSelection = 0;
                                break;
                            }
                            menuSelection = 1;
                            break;
                        }
                        if(keyCode == -2)
                        {
                            // Digits wrap between 0 and 9. A new digit is stored only if the
                            // resulting amount stays within cash for a deposit or within savings
                            // for a withdrawal. For example, with cash 500, a change that would
                            // give 600 is refused, so the amount never exceeds the balance.
                            byte newDigit = (byte) (digits[digitIndex] - 1);
                            if(newDigit < 0)
                            {
                                newDigit = 9;
                            }
                            int amount = composeNumber(newDigit);
                            if(menuSelection == 1)
                            {
                                if(amount <= cash)
                                {
                                    digits[digitIndex] = newDigit;
                                }
                                break;
                            }
                            if(amount <= savings)
                            {
                                digits[digitIndex] = newDigit;
                            }
                            break;
                        }
                        if(keyCode == -1)
                        {
                            byte newDigit = (byte) (digits[digitIndex] + 1);
                            if(newDigit >= 10)
                            {
                                newDigit = 0;
                            }
                            int amount = composeNumber(newDigit);
                            if(menuSelection == 1)
                            {
                                if(amount <= cash)
                                {
                                    digits[digitIndex] = newDigit;
                                }
                                break;
                            }
                            if(amount <= savings)
                            {
                                digits[digitIndex] = newDigit;
                            }
                            break;
                        }
                        if(keyCode == -3)
                        {
                            // digitIndex stays within 0 to 5, the six editable positions of
                            // digits.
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
                    subState = 3;
                    message = playerNames[currentPlayer];
                    if(menuSelection == 1)
                    {
                        message += "\u5b58\u5165\u4e86\u94f6\u4e24";
                    } else
                    {
                        message += "\u53d6\u51fa\u4e86\u94f6\u4e24";
                    }
                    // The final amount comes from the same composeNumber call the limit checks
                    // use, fed the digit already stored at digitIndex.
                    int amount = composeNumber(digits[digitIndex]);
                    message += amount;
                    choiceNames = null;
                    // cash and savings move by the same amount in opposite directions, so their
                    // sum is unchanged. Both are then written back to the player.
                    if(menuSelection == 1)
                    {
                        savings += amount;
                        cash -= amount;
                    } else
                    {
                        savings -= amount;
                        cash += amount;
                    }
                    players[currentPlayer].savings = savings;
                    players[currentPlayer].cash = cash;
                    break;
                }
                // Step 3 only waits for confirm, then leaves to state 1.
                if(subState == 3 && (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5))
                {
                    state = 1;
                }
                break;

            case 15:
            case 16:
                {
                    if(keyCode == -2)
                    {
                        // This moves to the nearest enabled option without wrapping. With option 0
                        // disabled, selection stays within 1 to 2.
                        byte option = (byte) (menuSelection + 1);
                        while(true)
                        {
                            if(option >= 3)
                            {
                                break;
                            }
                            if(choiceChecked[option])
                            {
                                menuSelection = option;
                                break;
                            }
                            option++;
                        }
                        break;
                    }
                    if(keyCode == -1)
                    {
                        byte option = (byte) (menuSelection - 1);
                        while(true)
                        {
                            if(option < 0)
                            {
                                break;
                            }
                            if(choiceChecked[option])
                            {
                                menuSelection = option;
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
                            // Both -7 and confirm return to the main menu with menuType 2. Only
                            // confirm with selection 1 goes on to the ranking view.
                            loadState = 2;
                            menuIndex = 1;
                            releaseResources();
                            loadImage("/3.png");
                            menuImage = loadImage("/imamenu.png");
                            dialogOpen = false;
                            menuIndex = 0;
                            menuType = 2;
                            setMenu(menuType);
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
                    loadState = 2;
                    menuIndex = 1;
                    releaseResources();
                    loadImage("/3.png");
                    menuImage = loadImage("/imamenu.png");
                    dialogOpen = false;
                    menuIndex = 0;
                    menuType = 2;
                    setMenu(menuType);
                    if(titleImage == null)
                    {
                        titleImage = loadImage("/title.png");
                    }
                    if(musicOn)
                    {
                        stopMusic();
                        playMusic(true, 0);
                    }
                    // For the ranking view, menuIndex is 2 when a saved ranking exists and 1
                    // otherwise, overriding the 0 set above. rankData is reloaded every time.
                    if(menuSelection == 1)
                    {
                        if(hasSavedGame())
                        {
                            menuIndex = 2;
                        } else
                        {
                            menuIndex = 1;
                        }
                        dialogOpen = true;
                        rankData = loadRanking();
                        animProgress = 1;
                        pendingIndex = 0;
                    }
                    break;
                }

            case 17:
                if(keyCode != -6 && keyCode != -5 && keyCode != 53)
                {
                    break;
                }
                state = 3;
                focus = 1;
                break;

            case 18:
                switch(keyCode)
                {
                    case -7:
                        dialogOpen = false;
                        state = 10;
                        break;

                    // Only -6 saves and quits here, not -5 or 53. saveGame runs before
                    // releaseResources.
                    case -6:
                        {
                            saveGame();
                            loadState = 2;
                            menuIndex = 1;
                            releaseResources();
                            loadImage("/3.png");
                            menuImage = loadImage("/imamenu.png");
                            dialogOpen = false;
                            menuIndex = 0;
                            // This uses menuType 1, whereas leaving after a finished game uses
                            // 2.
                            menuType = 1;
                            setMenu(menuType);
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
    private synchronized void normalizeKey() {
        switch (keyCode) {
            case -7:
                keyCode = -7;
                break;
            case -6:
                keyCode = -6;
                break;
            case Canvas.KEY_STAR:
                break;
            case -5:
            case Canvas.KEY_NUM5:
                keyCode = -5;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                keyCode = -4;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                keyCode = -3;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                keyCode = -2;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                keyCode = -1;
                break;
            default:
                keyCode = 0;
        }
    }
    public final void keyReleased(int keyCode) {
        GameCanvas.keyCode = 0;
    }
    public final synchronized void keyPressed(int key) {
        if (!inputEnabled) {
            return;
        }
        // The touch soft keys from pointerPressed (-21, -22) count as the soft keys -6 and -7.
        keyCode = key == -21 ? -6 : key == -22 ? -7 : key;
        needsRedraw = true;
        switch (loadState) {
            case 0:
                // On the prompt screen (introStep 1), -6 starts with sound and -7 without. Both
                // end the prompt and set dirty so the story frames can run.
                if (introStep == 1 && keyCode == -6) {
                    dirty = true;
                    running = false;
                    musicOn = true;
                } else if (introStep == 1 && keyCode == -7) {
                    dirty = true;
                    running = false;
                    musicOn = false;
                }
                // While the prompt is still up, the press is painted synchronously and followed by
                // a 50 ms pause.
                if (running) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // With sound on, each key press advances one story frame. The first press also
                // starts the sound.
                if (dirty && musicOn) {
                    storyFrame++;
                    if (storyFrame == 1) {
                        playSound();
                    }
                    // The bound check is needed because storyFrame can already be past the last
                    // row here.
                    if (storyFrame < storyFrames.length) {
                        try {
                            Thread.sleep(storyFrames[storyFrame][6]);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Pacing: the first frame only records the time. Later frames sleep the rest
                    // of moveDelay, so with 100 ms and 30 ms elapsed the sleep is 70 ms.
                    if (lastTickMs == 0) {
                        lastTickMs = System.currentTimeMillis();
                    } else {
                        long elapsedTime = (System.currentTimeMillis() - lastTickMs);
                        if (elapsedTime < moveDelay) {
                            try {
                                Thread.sleep(moveDelay - elapsedTime);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        lastTickMs = System.currentTimeMillis();
                    }
                    // After the last frame the title is drawn and the intro moves to the title
                    // animation (introStep 4).
                    if (storyFrame >= storyFrames.length) {
                        screenGraphics.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        introStep = 4;
                        if (musicOn) {
                            playMusic(true, 0);
                        }
                    }
                    repaint();
                    serviceRepaints();
                }
                break;
            case 2:
                return;
            case 3:
                if (state == 3) {
                    // digit sequences advance a code state; completed codes are applied below
                    switch (keyCode) {
                        // Digits drive a small code machine: 1, 9, 8, 3 reach codeState 4. From
                        // there, 0 and then a digit d gives 5 + d, which applyStageAction turns
                        // into item d. A 1 instead gives 18, which adds item 5 and waits for
                        // another digit. Any 1 pressed before codeState 4 restarts the sequence at
                        // 1.
                        case Canvas.KEY_NUM0:
                            if (codeState == 4) {
                                codeState = 5;
                            } else if (codeState == 19) {
                                codeState = 20;
                            } else if (codeState == 18) {
                                codeState = 15;
                            } else {
                                codeState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM1:
                            if (codeState < 4) {
                                codeState = 1;
                            } else if (codeState == 4) {
                                codeState = 18;
                            } else if (codeState == 5) {
                                codeState = 6;
                            } else if (codeState == 18) {
                                codeState = 16;
                            } else if (codeState == 20) {
                                codeState = 21;
                            }
                            break;
                        case Canvas.KEY_NUM2:
                            if (codeState == 5) {
                                codeState = 7;
                            } else if (codeState == 18) {
                                codeState = 17;
                            } else if (codeState == 4) {
                                codeState = 19;
                            } else if (codeState == 20) {
                                codeState = 22;
                            } else {
                                codeState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM3:
                            if (codeState == 3) {
                                codeState = 4;
                            } else if (codeState == 5) {
                                codeState = 8;
                            } else if (codeState == 18) {
                                codeState = 18;
                            } else if (codeState == 20) {
                                codeState = 23;
                            } else {
                                codeState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM4:
                            if (codeState == 5) {
                                codeState += 4;
                            } else if (codeState == 18) {
                                codeState = 19;
                            } else {
                                codeState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM6:
                            if (codeState == 5) {
                                codeState += 6;
                            } else {
                                codeState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM7:
                            if (codeState == 5) {
                                codeState += 7;
                            } else {
                                codeState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM8:
                            if (codeState == 2) {
                                codeState = 3;
                            } else if (codeState == 5) {
                                codeState += 8;
                            } else {
                                codeState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM9:
                            if (codeState == 1) {
                                codeState = 2;
                            } else if (codeState == 5) {
                                codeState += 9;
                            } else {
                                codeState = 0;
                            }
                            break;
                    }
                    applyCode();
                } else {
                    // Leaving state 3 drops any half-typed sequence.
                    codeState = 0;
                    break;
                }
                break;
            case 4:
                // keyCode is cleared after a match so the same press cannot also satisfy a later
                // check in this block. MediaException from the music is ignored so input is still
                // enabled.
                if (keyCode == -6 && !gameShown && !paused) {
                    if (musicOn) {
                        try {
                            bgmPlayer.start();
                        } catch (MediaException e) {
                        }
                    }
                    inputEnabled = true;
                    loadState = 2;
                    keyCode = 0;
                }
                if (keyCode == -6 && gameShown) {
                    if (musicOn) {
                        try {
                            bgmPlayer.start();
                        } catch (MediaException e) {
                        }
                    }
                    inputEnabled = true;
                    loadState = 3;
                    // The action bar (state 3) has no focus only in the map view.
                    if (state == 3 && focus == 0) {
                        loadState = 5;
                    }
                    keyCode = 0;
                }
                // When paused, -6 returns to the intro handling in loadState 0.
                if (keyCode == -6 && paused) {
                    loadState = 0;
                    keyCode = 0;
                }
                break;
        }
    }
    private void applyCode() {
        boolean addCard = false;
        int card = 0;
        // codeState minus 5 picks the effect. 6–9 and 11–14 give items 1–4 and 6–9. 15–17 give
        // items 10–12, and 18 gives item 5. 21–23 zero the cash and savings of players 0–2.
        // 5 and 19 give nothing.
        switch (codeState - 5) {
            case 1:
                addCard = true;
                card = 1;
                break;
            case 2:
                addCard = true;
                card = 2;
                break;
            case 3:
                addCard = true;
                card = 3;
                break;
            case 4:
                addCard = true;
                card = 4;
                break;
            case 6:
                addCard = true;
                card = 6;
                break;
            case 7:
                addCard = true;
                card = 7;
                break;
            case 8:
                addCard = true;
                card = 8;
                break;
            case 9:
                addCard = true;
                card = 9;
                break;
            case 10:
                addCard = true;
                card = 10;
                break;
            case 11:
                addCard = true;
                card = 11;
                break;
            case 12:
                addCard = true;
                card = 12;
                break;
            case 13:
                addCard = true;
                card = 5;
                break;
            case 16:
                players[0].savings = 0;
                players[0].cash = 0;
                // The current player's cash and savings mirror that player, so they are zeroed as
                // well.
                if (currentPlayer == 0) {
                    cash = 0;
                    savings = 0;
                }
                break;
            case 17:
                players[1].savings = 0;
                players[1].cash = 0;
                if (currentPlayer == 1) {
                    cash = 0;
                    savings = 0;
                }
                break;
            case 18:
                players[2].savings = 0;
                players[2].cash = 0;
                if (currentPlayer == 2) {
                    cash = 0;
                    savings = 0;
                }
                break;
        }
        if (addCard) {
            // put the value into the current player's first empty slot
            loopIndex = 0;
            // There are at most five slots. When all five hold a nonzero value, the item is
            // silently dropped.
            while (loopIndex < 5) {
                if (players[currentPlayer].cards[loopIndex] == 0) {
                    players[currentPlayer].cards[loopIndex] = (byte) card;
                    break;
                }
                loopIndex++;
            }
        }
        // Finished codes go back to 0. 18, 19 and 20 are kept because they are mid-sequence
        // states: 18 both adds item 5 and still accepts 0, 1, 2, 3 or 4 next. 19 accepts 0, and 20
        // accepts 1, 2 or 3.
        if (codeState > 5 && codeState != 5 && codeState != 18 && codeState != 19 && codeState != 20) {
            codeState = 0;
        }
    }
    private void drawIntro() {
        // The splash stays for 21 paints. loopIndex is then reset in step 1, so the title
        // animation starts counting from 0.
        if (introStep == 0) {
            loopIndex++;
            screenGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (loopIndex > 20) {
                introStep = 1;
            }
        }
        if (introStep == 1) {
            loopIndex = 0;
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setClip(0, 0, 240, 320);
            if (running) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawImage(soundAskImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            // storyFrame also advances here, once per paint, while dirty is set.
            if (dirty) {
                storyFrame++;
                if (storyFrame >= storyFrames.length) {
                    if (musicOn) {
                        playMusic(true, 0);
                    }
                    dirty = false;
                    introStep = 4;
                }
                screenGraphics.setClip(0, 0, screenGraphics.getClipWidth(), screenGraphics.getClipHeight());
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, screenGraphics.getClipWidth(), screenGraphics.getClipHeight());
                // This centres the imgwidth by imgheight scene on the display: a 240-wide display
                // and a 180-wide scene give a 30 px shift.
                screenGraphics.translate((cursorX - counter) / 2, (cursorY - offsetY) / 2);
                screenGraphics.drawImage(storyBgImage, 30, 50, 0);
                if (storyFrame >= storyFrames.length) {
                    return;
                }
                // each frame holds up to three (image, y offset) pairs, -1 meaning empty
                for (int i = 0; i < 3; i++) {
                    if (storyFrames[storyFrame][i * 2] != -1) {
                        int x = columnX[i];
                        // Images 3 and 4 are pinned to the left and right columns whatever slot
                        // they sit in.
                        if (storyFrames[storyFrame][i * 2] == 3) {
                            x = columnX[0];
                        } else if (storyFrames[storyFrame][i * 2] == 4) {
                            x = columnX[2];
                        }
                        // Image 5 is a marker. Its y value is matched against cardValues to
                        // pick the dialog, actor 5 or the city image. nudge moves slots 1 and 2
                        // one pixel left.
                        if (storyFrames[storyFrame][i * 2] == 5) {
                            int[] nudge = {0, -1, -1};
                            if (storyFrames[storyFrame][i * 2 + 1] == cardValues[0]) {
                                screenGraphics.drawImage(dialogImage, x + nudge[i] + 30, 123, Graphics.TOP | Graphics.HCENTER);
                            } else if (storyFrames[storyFrame][i * 2 + 1] == cardValues[1]) {
                                screenGraphics.drawImage(actorImages[storyFrames[storyFrame][i * 2]], x + 35, 150, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (storyFrames[storyFrame][i * 2 + 1] == cardValues[2]) {
                                screenGraphics.drawImage(cityImage, x + nudge[i] + 30, 122, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            screenGraphics.drawImage(actorImages[storyFrames[storyFrame][i * 2]], x + 30, storyFrames[storyFrame][i * 2 + 1] + 150, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                return;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenGraphics.getClipWidth(), screenGraphics.getClipHeight());
            return;
        }
        // Images load lazily. A failed load leaves the field null, so it is tried again on the
        // next paint.
        if (introStep == 4) {
            if (titleImage == null) {
                titleImage = loadImage("/title.png");
            }
            if (moreGamesImage == null) {
                try {
                    moreGamesImage = Image.createImage("/logo/gamemore.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (exitImage == null) {
                try {
                    exitImage = Image.createImage("/logo/gameexit.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            dirty = false;
            drawX = 3;
            drawY = 268;
            drawX += 26 * loopIndex;
            drawY += -26 * loopIndex;
            screenGraphics.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            // Paints 0–4 show only the title. Paints 5–9 slide three 76×26 strips cut from
            // menuImage in towards x 77, and 8 and 9 are the resting position. With a clip
            // at y 206 and the image at y 180, sheet rows 26–51 show.
            switch (loopIndex) {
                case 5:
                    screenGraphics.setClip(20, 180, 76, 26);
                    screenGraphics.drawImage(menuImage, 20, 180, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(120, 206, 76, 26);
                    screenGraphics.drawImage(menuImage, 120, 180, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(8, 230, 76, 26);
                    screenGraphics.drawImage(menuImage, 8, 154, Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                    screenGraphics.setClip(56, 180, 76, 26);
                    screenGraphics.drawImage(menuImage, 56, 180, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(71, 206, 76, 26);
                    screenGraphics.drawImage(menuImage, 71, 180, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(50, 230, 76, 26);
                    screenGraphics.drawImage(menuImage, 50, 154, Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    screenGraphics.setClip(64, 180, 76, 26);
                    screenGraphics.drawImage(menuImage, 64, 180, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(58, 206, 76, 26);
                    screenGraphics.drawImage(menuImage, 58, 180, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(63, 230, 76, 26);
                    screenGraphics.drawImage(menuImage, 63, 154, Graphics.TOP | Graphics.LEFT);
                    break;
                case 8:
                case 9:
                    screenGraphics.setClip(77, 180, 76, 26);
                    screenGraphics.drawImage(menuImage, 77, 180, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(77, 206, 76, 26);
                    screenGraphics.drawImage(menuImage, 77, 180, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(77, 230, 76, 26);
                    screenGraphics.drawImage(menuImage, 74, 154, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            loopIndex++;
            // Ten paints (loopIndex 0–9), then the menu is built.
            if (loopIndex >= 10) {
                introStep = 5;
            }
            return;
        }
        if (introStep == 5) {
            dirty = false;
            // Each entry is both the item id and its strip row in menuImage (row × 25).
            // Setting loadState 2 makes keyPressed ignore keys.
            menuItems = new byte[6];
            menuItems[0] = 0;
            menuItems[1] = 1;
            menuItems[2] = 2;
            menuItems[3] = 3;
            menuItems[4] = 4;
            menuItems[5] = 5;
            loadState = 2;
            dialogOpen = false;
            menuIndex = 0;
        }
    }
    public final void pointerPressed(int x, int y) {
        if (x > 0 && x < 30 && y > 288 && y < 320) {
            keyPressed(-21);
        }
        if (x > 208 && x < 240 && y > 288 && y < 320) {
            keyPressed(-22);
        }
        // dialogOpen is tested first, so menuItems is never read before introStep 5 has built it.
        if (dialogOpen && menuItems[menuIndex] == 5) {
            if (x > 14 && x < 61 && y > 282 && y < 307) {
                keyPressed(-21);
            }
            if (x > 178 && x < 228 && y > 282 && y < 307) {
                keyPressed(-22);
            }
        }
    }
    private void drawMenu() {
        // The intro images are dropped on every menu paint so they can be collected. actorImages
        // becomes a fresh array of six nulls.
        splashImage = null;
        soundAskImage = null;
        storyBgImage = null;
        actorImages = new Image[6];
        for (int i = 0; i < 6; i++) {
            actorImages[i] = null;
        }
        dialogImage = null;
        cityImage = null;
        screenGraphics.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        switch (menuType) {
            case 1:
            case 2: {
                if (dialogOpen) {
                    switch (menuItems[menuIndex]) {
                        case 1:
                            drawHelpDialog();
                            break;
                        case 2:
                            screenGraphics.setClip(0, 0, 240, 320);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            screenGraphics.setColor(255, 255, 255);
                            screenGraphics.setFont(menuFont);
                            screenGraphics.drawString("关于:", 0, 0, 0);
                            screenGraphics.drawString("示例游戏软件", 0, 50, 0);
                            screenGraphics.drawString("工作室", 0, 100, 0);
                            screenGraphics.drawString("客服电话：000-00000000", 0, 150, 0);
                            screenGraphics.drawString("客服邮箱：", 0, 200, 0);
                            screenGraphics.drawString("support@mail.example", 0, 250, 0);
                            screenGraphics.drawString("返回", 190, 280, 0);
                            break;
                        case 4:
                            screenGraphics.setClip(0, 0, 240, 320);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            screenGraphics.setColor(255, 255, 255);
                            screenGraphics.setFont(menuFont);
                            screenGraphics.drawString("设置", 90, 100, Graphics.BOTTOM | Graphics.LEFT);
                            screenGraphics.drawString("确认", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                            screenGraphics.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                            if (musicOn) {
                                screenGraphics.drawString("关", 100, 160, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            if (!musicOn) {
                                screenGraphics.drawString("开", 100, 160, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            break;
                        case 5:
                            screenGraphics.setClip(0, 0, 240, 320);
                            screenGraphics.drawImage(exitImage, 0, 0, 0);
                            if (moreGamesShown) {
                                screenGraphics.setClip(0, 0, 240, 320);
                                screenGraphics.drawImage(moreGamesImage, 0, 0, 0);
                                exitShown = false;
                            }
                            break;
                        case 8:
                            drawResults();
                            break;
                    }
                    break;
                } else {
                    // The start y depends on the entry count: 5 gives 140, 4 gives 165, and any
                    // other count gives 180. With 6 entries the last strip's clip top is 180 +
                    // 5×29 − 30 = 295.
                    drawY = menuItems.length == 5
                            ? 140 : (menuItems.length == 4 ? 165 : 180);
                    if (menuType == 1) {
                        loopIndex = 0;
                        while (loopIndex < menuItems.length) {
                            screenGraphics.setClip(77, drawY - 30, 76, 25);
                            if (menuIndex == loopIndex) {
                                // The highlighted strip comes from 10 rows further down the sheet:
                                // item 2 selected shows sheet rows 300–324 instead of 50–74.
                                screenGraphics.drawImage(menuImage, 77, drawY - (menuItems[loopIndex] + 10) * 25 - 30, Graphics.TOP | Graphics.LEFT);
                            } else {
                                screenGraphics.drawImage(menuImage, 77, drawY - menuItems[loopIndex] * 25 - 30, Graphics.TOP | Graphics.LEFT);
                            }
                            drawY += 29;
                            loopIndex++;
                        }
                        screenGraphics.setClip(0, 0, 240, 320);
                        // drawY has already advanced by length × 29, so this gives start − 20 +
                        // menuIndex × 29. For 6 entries at index 0 that is 160.
                        buttonSprite.paint(screenGraphics, 120, drawY - menuItems.length * 29 - 20 + menuIndex * 29, Graphics.TOP | Graphics.LEFT);
                    }
                    if (menuType == 2) {
                        loopIndex = 0;
                        while (loopIndex < menuItems.length) {
                            screenGraphics.setClip(77, drawY - 30, 76, 25);
                            if (menuIndex == loopIndex) {
                                screenGraphics.drawImage(menuImage, 77, drawY - (menuItems[loopIndex] + 10) * 25 - 30, Graphics.TOP | Graphics.LEFT);
                            } else {
                                screenGraphics.drawImage(menuImage, 77, drawY - menuItems[loopIndex] * 25 - 30, Graphics.TOP | Graphics.LEFT);
                            }
                            drawY += 29;
                            loopIndex++;
                        }
                        screenGraphics.setClip(0, 0, 240, 320);
                        buttonSprite.paint(screenGraphics, 120, drawY - menuItems.length * 29 - 20 + menuIndex * 29, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 3:
            case 4: {
                screenGraphics.setColor(255, 220, 135);
                screenGraphics.fillRect(0, 275, 240, 20);
                screenGraphics.drawImage(leftButtonImage, 6, 278, Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawImage(rightButtonImage, 234, 278, Graphics.TOP | Graphics.RIGHT);
                // Only the highlighted ruler's sprite advances, so only it animates.
                sprites[activeRuler].advance();
                String name = "";
                if (menuType == 4) {
                    screenGraphics.drawImage(tileImages[6], 97, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[9], 97, 214, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[6], 77, 229, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[6], 149, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[13], 149, 214, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[6], 129, 229, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[6], 201, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[7], 201, 214, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[6], 181, 229, Graphics.BOTTOM | Graphics.RIGHT);
                    switch (countryId) {
                        case 1:
                            name = "魏国";
                            break;
                        case 2:
                            name = "蜀国";
                            break;
                        case 3:
                            name = "吴国";
                            break;
                    }
                    // The slot x is 5 + countryId × 52: 57, 109 or 161 for countries 1–3.
                    sprites[activeRuler].paint(screenGraphics, 5 + countryId * 52, 213, Graphics.BOTTOM | Graphics.HCENTER);
                    buttonSprite.paint(screenGraphics, 5 + countryId * 52, 204, Graphics.TOP | Graphics.LEFT);
                } else if (menuType == 3) {
                    screenGraphics.drawImage(tileImages[1], 97, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[6], 77, 229, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[2], 149, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[6], 129, 229, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.drawImage(tileImages[3], 201, 220, Graphics.BOTTOM | Graphics.RIGHT);

                    screenGraphics.drawImage(tileImages[6], 181, 229, Graphics.BOTTOM | Graphics.RIGHT);

                    sprites[0].paint(screenGraphics, 57, 213, Graphics.BOTTOM | Graphics.HCENTER);
                    sprites[1].paint(screenGraphics, 111, 213, Graphics.BOTTOM | Graphics.HCENTER);
                    sprites[2].paint(screenGraphics, 161, 213, Graphics.BOTTOM | Graphics.HCENTER);

                    name = "人物 :" + playerNames[activeRuler];
                    buttonSprite.paint(screenGraphics, 57 + activeRuler * 52, 204, Graphics.TOP | Graphics.LEFT);
                }
                drawX = font.stringWidth(name);
                // Shift binds looser than minus, so this is (240 − width) / 2. A width of 60 gives
                // 90.
                drawX = 240 - drawX >> 1;
                screenGraphics.setFont(font);
                screenGraphics.setColor(85, 73, 45);
                screenGraphics.drawString(name, drawX, 278, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }
    private void updateScroll() {
        switch (keyCode) {
            case -7:
                scrollX = savedScrollX;
                scrollY = savedScrollY;
                drawBoard();
                focus = 1;
                loadState = 3;
                keyCode = 0;
                break;
            case -4:
                scrollDx = -20;
                scrollDy = -10;
                scrollDirection = 4;
                break;
            case -3:
                scrollDx = 20;
                scrollDy = 10;
                scrollDirection = 3;
                break;
            case -2:
                scrollDx = 20;
                scrollDy = -10;
                scrollDirection = 2;
                break;
            case -1:
                scrollDx = -20;
                scrollDy = 10;
                scrollDirection = 1;
                break;
        }
        scrollX = scrollX + scrollDx;
        scrollY = scrollY + scrollDy;
    }
    private void releaseResources() {
        choiceNames = null;
        mapData = null;
        tileCodes = null;
        tileHeights = null;
        cellX = null;
        cellY = null;
        pathDirs = null;
        hudImage = null;
        systemIconImage = null;
        musicIconImage = null;
        diceIconImage = null;
        cardIconImage = null;
        diceEngineImage = null;
        diceFacesImage = null;
        bufferImage = null;
        bufferGraphics = null;
        boardMapImage = null;
        boardGraphics = null;
        players = null;
        moneyIconImage = null;
        thousandImage = null;
        cardFacesImage = null;
    }
    private void loadLevel() {
      if(resumeFlag) {
         this.loadGame();
         // Cell positions are not restored by loadState, so they are rebuilt from the restored sw
         // and sh before anything indexes cellX or cellY.
         this.computeCellPositions();
         this.diceFace = 1;
         state = 3;
         focus = 1;
         // On resume the turn continues with the saved player, and that player's cash and deposit
         // are mirrored into cash and savings.
         this.currentPlayer = this.activeRuler;
         this.cash = this.players[this.activeRuler].cash;
         this.savings = this.players[this.activeRuler].savings;
         this.mapData.loadImages();
      } else {
         this.roundCount = 0;
         InputStream stream = this.getClass().getResourceAsStream("/map" + String.valueOf(countryId) + ".map");

         try {
            // header: columns, rows, tile width, tile height and one unused byte
            this.columnCount = this.readByte(stream);
            this.gridRows = this.readByte(stream);
            this.marginX = this.readByte(stream);
            this.marginY = this.readByte(stream);
            this.readByte(stream);

            // Grids are indexed [row][column], and the file stores them row by row with two bytes
            // per cell: tile index, then height.
            this.tileCodes = new byte[this.gridRows][this.columnCount];
            this.tileHeights = new byte[this.gridRows][this.columnCount];
            for(byte i = 0; i < this.gridRows; ++i) {
               for(byte j = 0; j < this.columnCount; ++j) {
                  this.tileCodes[i][j] = this.readByte(stream);
                  this.tileHeights[i][j] = this.readByte(stream);
               }
            }

            // Positions must exist before the structure loop below, which reads them.
            this.computeCellPositions();

            // read number of structures
            byte structureCount = this.readByte(stream);

            this.entryCols = new byte[structureCount];
            this.entryRows = new byte[structureCount];
            this.mapData.plotCols = new byte[structureCount];
            this.mapData.plotRows = new byte[structureCount];
            this.mapData.offsetsX = new int[structureCount];
            this.mapData.offsetsY = new int[structureCount];
            this.mapData.levels = new byte[structureCount];

            // read structure data
            for(byte k = 0; k < structureCount; ++k) {
               this.mapData.plotCols[k] = this.readByte(stream);
               this.mapData.plotRows[k] = this.readByte(stream);
               this.entryCols[k] = this.readByte(stream);
               this.entryRows[k] = this.readByte(stream);
               // Each structure's row and column must lie inside the grid, because they index
               // cellX, cellY and tileHeights directly.
               this.mapData.offsetsX[k] = this.cellX[this.mapData.plotRows[k]][this.mapData.plotCols[k]] + 20;
               this.mapData.offsetsY[k] = this.cellY[this.mapData.plotRows[k]][this.mapData.plotCols[k]];
               // Level is one less than the tile height, so a structure on a height-1 tile gets
               // level 0.
               this.mapData.levels[k] = (byte)(this.tileHeights[this.mapData.plotRows[k]][this.mapData.plotCols[k]] - 1);
            }

            this.mapData.loadImages();
            this.mapData.prisonHeight = this.tileHeights[this.mapData.prisonRow][this.mapData.prisonCol];
            this.mapData.hospitalHeight = this.tileHeights[this.mapData.hospitalRow][this.mapData.hospitalCol];
         } catch(Exception ex) {
         } finally {
            try {
               stream.close();
            } catch(Exception ex) {
            }
         }

         // start cells of the three players
         switch(countryId) {
         case 1:
            this.players[0].col = 11;
            this.players[0].row = 15;
            this.players[1].col = 8;
            this.players[1].row = 12;
            this.players[2].col = 9;
            this.players[2].row = 4;
            break;
         case 2:
            this.players[0].col = 10;
            this.players[0].row = 10;
            this.players[1].col = 1;
            this.players[1].row = 13;
            this.players[2].col = 13;
            this.players[2].row = 1;
            break;
         case 3:
            this.players[0].col = 7;
            this.players[0].row = 7;
            this.players[1].col = 13;
            this.players[1].row = 14;
            this.players[2].col = 2;
            this.players[2].row = 16;
            break;
         default:
            break;
         }
         cursorCol = this.players[0].col;
         cursorRow = this.players[0].row;
         // Scrolls the map so player 0's cell lands at screen point (120, 240) on the 240x320
         // buffers.
         scrollX = 120 - this.cellX[cursorRow][cursorCol];
         scrollY = 240 - this.cellY[cursorRow][cursorCol];
         this.players[0].heading = 1;
         this.players[0].cellHeight = this.tileHeights[this.players[0].row][this.players[0].col];
         // Sprites sit 10 right and 4 below their cell's anchor point; the same offsets apply to
         // all three players.
         this.players[0].x = scrollX + this.cellX[this.players[0].row][this.players[0].col] + 10;
         this.players[0].y = scrollY + this.cellY[this.players[0].row][this.players[0].col] + 4;
         this.players[0].cash = 6000;
         this.players[0].savings = 6000;
         this.players[1].heading = 1;
         this.players[1].cellHeight = this.tileHeights[this.players[1].row][this.players[1].col];
         this.players[1].x = scrollX + this.cellX[this.players[1].row][this.players[1].col] + 10;
         this.players[1].y = scrollY + this.cellY[this.players[1].row][this.players[1].col] + 4;
         this.players[1].cash = 6000;
         this.players[1].savings = 6000;
         this.players[2].heading = 1;
         this.players[2].cellHeight = this.tileHeights[this.players[2].row][this.players[2].col];
         this.players[2].x = scrollX + this.cellX[this.players[2].row][this.players[2].col] + 10;
         this.players[2].y = scrollY + this.cellY[this.players[2].row][this.players[2].col] + 4;
         this.players[2].cash = 6000;
         this.players[2].savings = 6000;
         this.cash = this.players[this.currentPlayer].cash;
         this.savings = this.players[this.currentPlayer].savings;
         state = 3;
         this.diceFace = 1;
         focus = 1;
         this.currentPlayer = 0;
         this.players[0].status = 0;
         this.players[1].status = 0;
         this.players[2].status = 0;
         // each player starts with five random cards in 1..12
         this.players[0].cards[0] = (byte)(this.randomIndex(12) + 1);
         this.players[1].cards[0] = (byte)(this.randomIndex(12) + 1);
         this.players[2].cards[0] = (byte)(this.randomIndex(12) + 1);
         this.players[0].cards[1] = (byte)(this.randomIndex(12) + 1);
         this.players[1].cards[1] = (byte)(this.randomIndex(12) + 1);
         this.players[2].cards[1] = (byte)(this.randomIndex(12) + 1);
         this.players[0].cards[2] = (byte)(this.randomIndex(12) + 1);
         this.players[1].cards[2] = (byte)(this.randomIndex(12) + 1);
         this.players[2].cards[2] = (byte)(this.randomIndex(12) + 1);
         this.players[0].cards[3] = (byte)(this.randomIndex(12) + 1);
         this.players[1].cards[3] = (byte)(this.randomIndex(12) + 1);
         this.players[2].cards[3] = (byte)(this.randomIndex(12) + 1);
         this.players[0].cards[4] = (byte)(this.randomIndex(12) + 1);
         this.players[1].cards[4] = (byte)(this.randomIndex(12) + 1);
         this.players[2].cards[4] = (byte)(this.randomIndex(12) + 1);
      }
      this.sprites[0].setSequence(this.players[0].heading);
      this.sprites[1].setSequence(this.players[1].heading);
      this.sprites[2].setSequence(this.players[2].heading);

      // sort players by y so they are drawn back to front
      this.loopIndex = 0;
      while(this.loopIndex < 3) {
         this.dice[this.loopIndex] = this.loopIndex;
         ++this.loopIndex;
      }

      this.loopIndex = 0;
      while(this.loopIndex < 2) {
         this.innerIndex = (byte)(this.loopIndex + 1);
         while(this.innerIndex < 3) {
            if(this.players[this.dice[this.loopIndex]].y > this.players[this.dice[this.innerIndex]].y) {
               this.rowIndex = this.dice[this.loopIndex];
               this.dice[this.loopIndex] = this.dice[this.innerIndex];
               this.dice[this.innerIndex] = this.rowIndex;
            }
            ++this.innerIndex;
         }
         ++this.loopIndex;
      }

      this.hudImage = this.loadImage("/upFrame.png");
      this.systemIconImage = this.loadImage("/systemIcon.png");
      this.musicIconImage = this.loadImage("/musicIcon.png");
      this.diceIconImage = this.loadImage("/diceIcon.png");
      this.cardIconImage = this.loadImage("/cardIcon.png");
      this.diceEngineImage = this.loadImage("/diceEngine.png");
      this.diceFacesImage = this.loadImage("/Dice.png");
      this.loadImage("/handle1.png");
      this.loadImage("/handle2.png");

      // Both buffers are fixed at 240x320, which matches the clip and the culling window used by
      // drawBoard.
      this.bufferImage = Image.createImage(240, 320);
      this.boardMapImage = Image.createImage(240, 320);
      this.bufferGraphics = this.bufferImage.getGraphics();
      boardGraphics = this.boardMapImage.getGraphics();
      this.cardFacesImage = this.loadImage("/card.png");
      // Must come after back is created just above, since drawBoard draws through the static back
      // Graphics.
      this.drawBoard();
      this.moneyIconImage = this.loadImage("/losemoney.png");
      this.thousandImage = this.loadImage("/thousand.png");
      this.digitsImage = this.loadImage("/figure.png");
      this.animation = new SpriteAnimation(this.loadImage("/dongmian.png"), "dongmian.bin");
      this.animation.setSequence(0);
      if(musicOn) {
         this.stopMusic();
         this.playMusic(true, 0);
      }
      loadState = 3;
      this.frameDelay = 25;
   }
    private void computeCellPositions() {
      this.cellX = new int[this.gridRows][this.columnCount];
      this.cellY = new int[this.gridRows][this.columnCount];

      // isometric layout: each row shifts 20 left and 10 down, each column 20 right and 10 down
      this.loopIndex = 0;
      while(this.loopIndex < this.gridRows) {
         this.drawY = 10 * this.loopIndex;
         this.drawX = -20 * this.loopIndex;
         // The -20 and -10 here cancel the first += in the column loop, so column 0 starts exactly
         // at the row's base.
         this.drawY -= 10;
         this.drawX -= 20;
         this.innerIndex = 0;
         while(this.innerIndex < this.columnCount) {
            this.drawX += 20;
            this.drawY += 10;
            this.cellX[this.loopIndex][this.innerIndex] = this.drawX;
            this.cellY[this.loopIndex][this.innerIndex] = this.drawY;
            ++this.innerIndex;
         }
         ++this.loopIndex;
      }
   }
    private void drawBoard() {
      boardGraphics.setColor(0);
      boardGraphics.fillRect(0, 0, 240, 320);
      this.textX = scrollX;
      this.textY = scrollY;
      // The culling window is the screen rectangle converted to map coordinates and widened by 40
      // on the left, 20 at the top and 20 at the bottom. This lets tiles partly off screen still
      // be drawn.
      clipLeft = -40 - this.textX;
      clipRight = 240 - this.textX;
      clipTop = -20 - this.textY;
      clipBottom = 340 - this.textY;
      // Resets the clip to the whole buffer, in case an earlier clip on the shared back Graphics
      // would hide tiles.
      boardGraphics.setClip(0, 0, 240, 320);

      this.loopIndex = 0;
      // Rows are the outer loop and columns the inner. A later tile, which sits further down on
      // screen, is drawn over the earlier ones it overlaps.
      while(this.loopIndex < this.gridRows) {
         this.innerIndex = 0;
         while(this.innerIndex < this.columnCount) {
            if(this.cellX[this.loopIndex][this.innerIndex] > clipLeft && this.cellX[this.loopIndex][this.innerIndex] < clipRight && this.cellY[this.loopIndex][this.innerIndex] > clipTop && this.cellY[this.loopIndex][this.innerIndex] < clipBottom) {
               this.drawX = this.cellX[this.loopIndex][this.innerIndex] + this.textX;
               this.drawY = this.cellY[this.loopIndex][this.innerIndex] + this.textY;
               // (drawX, drawY) is the image's bottom-left corner.
               // Height 1 draws one copy at the base. Height n from 2 to 5 draws n - 1 copies,
               // raised 6 pixels each, so height 4 draws at -6, -12 and -18. Any other height
               // draws nothing.
               switch(this.tileHeights[this.loopIndex][this.innerIndex]) {
               case 1:
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY, Graphics.BOTTOM | Graphics.LEFT);
                  break;
               case 2:
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                  break;
               case 3:
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                  break;
               case 4:
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                  break;
               case 5:
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                  boardGraphics.drawImage(this.tileImages[this.tileCodes[this.loopIndex][this.innerIndex]], this.drawX, this.drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                  break;
               default:
                  break;
               }
            }
            ++this.innerIndex;
         }
         ++this.loopIndex;
      }
   }
    private void paintTiles() {
        // The window is kept in cell coordinates, before scrollX and scrollY are added. In buffer
        // terms, a cell is drawn only if drawX lies strictly between -40 and 240 and drawY
        // strictly between 6 and 332. The 40 px on the left lets a tile anchored left of the
        // buffer still reach into view. The 12 px below the 320 px bottom lets a tile whose base
        // is off the bottom still show its upper part, since tiles hang upward from their anchor.
        // Example: scrollX = 10 and scrollY = 0 give clipLeft = -50 and clipRight = 230, so cellX
        // must lie in -49..229.
        clipLeft = -40 - scrollX;
        clipTop = 6 - scrollY;
        clipRight = 240 - scrollX;
        clipBottom = 332 - scrollY;
        if (bufferReady) {
            // Fill black before any strip is drawn. Cells with no drawable height, and any area
            // the copied image does not reach, then end up black rather than holding an older
            // frame. The fill obeys whatever clip is current; this method always ends with a full
            // clip, so the fill covers all 240x320 unless other code changes the clip in between.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            // Each case redraws two strips of the buffer. Top and bottom strips are 10 px tall and
            // full width; left and right strips are 20 px wide and full height.
            switch (scrollDirection) {
                case 1: {
                    // Only rows 0..9 of the buffer can change here. The loop still visits every
                    // cell and relies on the clip to discard whatever falls outside the strip.
                    bufferGraphics.setClip(0, 0, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            // Cells are visited row by row, then column by column, so a later cell
                            // paints over an earlier one where they overlap. Keep this order if
                            // the loops are rewritten. The bounds are strict, so a cell lying
                            // exactly on clipLeft, clipRight, clipTop or clipBottom is skipped.
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        // With BOTTOM | LEFT, (drawX, drawY) is the tile's
                                        // bottom-left corner. That
                                        // is why extra copies move up by subtracting from drawY.
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        // A height of 2 draws a single copy lifted 6 px, not two
                                        // copies. Heights from 2 to 5 draw one copy fewer than the
                                        // height, each 6 px above the last.
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        // Copies are drawn lowest first, so each higher copy
                                        // paints over the one below it. Reversing the order would
                                        // let a lower copy show through on top.
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        // Height 5 is the tallest case. The top copy rests 24 px
                                        // above drawY, at drawY - 24.
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // Second strip, x 220..239. Every cell is visited again because only the clip
                    // has changed, not the visibility test.
                    bufferGraphics.setClip(220, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 2: {
                    // Phase 2 starts with the left strip, x 0..19.
                    bufferGraphics.setClip(0, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The bottom strip covers y 310..319 across the full width.
                    bufferGraphics.setClip(0, 310, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 3: {
                    // Phase 3 starts with the top strip, y 0..9.
                    bufferGraphics.setClip(0, 0, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The left strip, x 0..19, is painted after the top one, so the tiles in their
                    // shared corner are drawn twice.
                    bufferGraphics.setClip(0, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 4: {
                    // Phase 4 starts with the right strip, x 220..239.
                    bufferGraphics.setClip(220, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The bottom strip, y 310..319, is painted after the right one; their corner
                    // is drawn twice.
                    bufferGraphics.setClip(0, 310, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        bufferGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
            }

            // The clip must go back to the full 240x320 before the copy. Otherwise the copied
            // image would be cut down to the last strip set above. This also leaves the full clip
            // in place for the next call's black fill.
            bufferGraphics.setClip(0, 0, 240, 320);
            // Copy boardMapImage with its top-left corner at (scrollDx, scrollDy); anchor 0 counts
            // as TOP|LEFT. Wherever this copy paints, it covers both the black fill and the
            // freshly drawn strips. So the strips stay visible only where the shifted copy leaves
            // them uncovered, and the phase has to match the direction of that shift.
            bufferGraphics.drawImage(boardMapImage, scrollDx, scrollDy, 0);
            // Show the frame 12 px below the top of the screen, anchored top-left.
            screenGraphics.drawImage(bufferImage, 0, 12, 0);
        } else {
            // Same clearing rule as the animating branch. Here the fill goes into boardGraphics,
            // which must not be null when animating is false.
            boardGraphics.setColor(0);
            boardGraphics.fillRect(0, 0, 240, 320);
            switch (scrollDirection) {
                case 1: {
                    // The top strip, y 0..9, into boardGraphics.
                    boardGraphics.setClip(0, 0, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The right strip, x 220..239, is visited over the whole grid again, with only
                    // the clip narrowed.
                    boardGraphics.setClip(220, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 2: {
                    // Phase 2 here matches phase 2 above, starting with the left strip.
                    boardGraphics.setClip(0, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The bottom strip, y 310..319.
                    boardGraphics.setClip(0, 310, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 3: {
                    // Phase 3 again begins with the top strip.
                    boardGraphics.setClip(0, 0, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }

                        loopIndex++;
                    }
                    // The left strip comes after the top one, so the shared corner is repainted.
                    boardGraphics.setClip(0, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
                case 4: {
                    // Phase 4 again begins with the right strip.
                    boardGraphics.setClip(220, 0, 20, 320);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    // The bottom strip comes last, so the shared corner with the right strip is
                    // repainted.
                    boardGraphics.setClip(0, 310, 240, 10);
                    loopIndex = 0;
                    while (loopIndex < gridRows) {
                        innerIndex = 0;
                        while (innerIndex < columnCount) {
                            if (cellX[loopIndex][innerIndex] > clipLeft && cellX[loopIndex][innerIndex] < clipRight && cellY[loopIndex][innerIndex] > clipTop && cellY[loopIndex][innerIndex] < clipBottom) {
                                drawX = cellX[loopIndex][innerIndex] + scrollX;
                                drawY = cellY[loopIndex][innerIndex] + scrollY;
                                switch (tileHeights[loopIndex][innerIndex]) {
                                    case 1: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 2: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 3: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 4: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                    case 5: {
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 6, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 12, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 18, Graphics.BOTTOM | Graphics.LEFT);
                                        boardGraphics.drawImage(tileImages[tileCodes[loopIndex][innerIndex]], drawX, drawY - 24, Graphics.BOTTOM | Graphics.LEFT);
                                        break;
                                    }
                                }
                            }
                            innerIndex++;
                        }
                        loopIndex++;
                    }
                    break;
                }
            }
            // Reset the clip to full size before the copy for the same reason as in the animating
            // branch. Without it, bufferImage would only land inside the second strip.
            boardGraphics.setClip(0, 0, 240, 320);
            // This mirrors the copy in the animating branch with the two images swapped. Here
            // bufferImage is stamped at (scrollDx, scrollDy) over the strips drawn into
            // boardGraphics, and only the part of the strips it leaves uncovered keeps the new
            // tiles.
            boardGraphics.drawImage(bufferImage, scrollDx, scrollDy, 0);
            // Show boardMapImage 12 px down, anchored top-left.
            screenGraphics.drawImage(boardMapImage, 0, 12, 0);
        }
    }
    private static void showContinuePrompt() {
    if (!paused) {
      if (musicOn) {
        try {
          bgmPlayer.stop();
        }catch (MediaException err) {
        	err.printStackTrace();
        }
      }
      inputEnabled = true;
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      screenGraphics.setColor(16777215);
      screenGraphics.setFont(menuFont);
      screenGraphics.drawString("按左键继续", 120, 160, Graphics.TOP | Graphics.HCENTER);
    }
    inputEnabled = true;
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 320);
    screenGraphics.setColor(16777215);
    screenGraphics.drawString("按左键继续", 120, 160, Graphics.TOP | Graphics.HCENTER);
  }
    private void drawGame()
  {
    switch (state)
    {
    case 1: 
      paintTiles();
      // The flag flips on every frame painted in state 1, so anything reading it alternates frame
      // by frame.
      bufferReady = (!bufferReady);
      break;
    default: 
      screenGraphics.drawImage(boardMapImage, 0, 12, 0);
    }
    mapData.paint(screenGraphics);
    loopIndex = 0;
    // Sprites are drawn in the sequence held in order, so a later entry overlaps an earlier one;
    // order must hold three valid player indexes.
    while (loopIndex < 3)
    {
      innerIndex = dice[loopIndex];
      // Only statuses 0, 5, 6 and 7 are drawn; any other status leaves that player off this frame.
      switch (players[innerIndex].status)
      {
      case 0: 
      case 5: 
      case 6: 
        // The point given is the sprite's lower-left corner; each
        // cellHeight step lifts it 6 px.
        sprites[innerIndex].paint(screenGraphics, players[innerIndex].x, players[innerIndex].y - players[innerIndex].cellHeight * 6, Graphics.BOTTOM | Graphics.LEFT);
        break;
      case 7: 
        sprites[innerIndex].paint(screenGraphics, players[innerIndex].x, players[innerIndex].y - players[innerIndex].cellHeight * 6, Graphics.BOTTOM | Graphics.LEFT);
        // Status 7 also shows the extra animation 32 px higher, advancing it once per painted frame.
        animation.paint(screenGraphics, players[innerIndex].x, players[innerIndex].y - players[innerIndex].cellHeight * 6 - 32, Graphics.BOTTOM | Graphics.LEFT);
        animation.advance();
      }
      loopIndex = ((byte)(loopIndex + 1));
    }
    drawTopBar();
    drawDice();
    switch (state)
    {
    case 8: 
      switch (phase)
      {
      case 1: 
        switch (eventType)
        {
        case 1: 
          drawChoiceMenu();
          break;
        case 2: 
          drawChoiceMenu();
        }
        break;
      case 2: 
        switch (actionState)
        {
        case 1: 
          drawChoiceMenu();
          break;
        case 2: 
          drawChoiceMenu();
          break;
        case 3: 
          drawChoiceMenu();
          break;
        case 4: 
          drawChoiceMenu();
          break;
        case 5: 
          drawChoiceMenu();
          break;
        case 6: 
          drawAmountPanel();
          break;
        case 8: 
          drawHint();
        }
        break;
      case 3: 
        switch (actionType)
        {
        case 1: 
          drawHint();
          break;
        case 2: 
          drawHint();
          break;
        case 3: 
          drawHint();
          break;
        case 4: 
          drawHint();
        }
        break;
      case 4: 
        drawHint();
      }
      break;
    case 9: 
      switch (actionMode)
      {
      case 1: 
        drawCards();
        screenGraphics.drawImage(leftButtonImage, 2, 295, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(rightButtonImage, 238, 295, Graphics.TOP | Graphics.RIGHT);
        // Example: with three items and cardIndex 2, the marker goes at 183 - 1*18 = 165.
        buttonSprite.paint(screenGraphics, 183 - (menuItems.length - cardIndex) * 18, 289, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setFont(font);
        screenGraphics.setColor(7144065);
        // Item values are 1-based, so value 1 names actionNames[0].
        screenGraphics.drawString(actionNames[(menuItems[cardIndex] - 1)], 20, 292, 0);
        break;
      case 2: 
        drawCards();
        drawChoiceMenu();
        break;
      case 5: 
        drawHint();
        break;
      case 6: 
        drawHintWithButtons();
        break;
      case 7: 
        drawHint();
        break;
      case 8: 
        drawHint();
        break;
      case 9: 
        screenGraphics.drawImage(leftButtonImage, 2, 295, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(rightButtonImage, 238, 295, Graphics.TOP | Graphics.RIGHT);
        break;
      case 10: 
        drawHint();
        break;
      case 3: 
      case 4: 
      default: 
        break;
      }
      break;
    case 10: 
      if ((menuSelection == 1) && (dialogOpen))
      {
        drawHelpDialog();
        break;
      }
      drawChoiceMenu();
      break;
    case 11: 
      drawChoiceMenu();
      break;
    case 12: 
      drawHint();
      break;
    case 13: 
      drawHint();
      break;
    case 14: 
      switch (subState)
      {
      case 1: 
        drawChoiceMenu();
        break;
      case 2: 
        drawAmountPanel();
        break;
      case 3: 
        drawHint();
      }
      break;
    case 15: 
      drawChoiceMenu();
      break;
    case 16: 
      drawChoiceMenu();
      break;
    case 17: 
      drawHint();
      break;
    case 18: 
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      screenGraphics.setColor(16777215);
      screenGraphics.drawString("是否返回主菜单？", 120, 160, Graphics.TOP | Graphics.HCENTER);
      screenGraphics.drawString("是", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawString("否", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
      break;
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    default: 
      break;
    }
    // Both counters are reset after each game frame.
    scrollDx = 0;
    scrollDy = 0;
  }
    private void drawHint()
  {
    screenGraphics.drawImage(leftButtonImage, 1, 311, Graphics.BOTTOM | Graphics.LEFT);
    screenGraphics.setFont(font);
    screenGraphics.setColor(7144065);
    screenGraphics.drawString(message, 18, 310, Graphics.BOTTOM | Graphics.LEFT);
  }
    private void drawHintWithButtons()
  {
    screenGraphics.setFont(font);
    screenGraphics.setColor(7144065);
    screenGraphics.drawImage(leftButtonImage, 2, 311, Graphics.BOTTOM | Graphics.LEFT);
    screenGraphics.drawImage(rightButtonImage, 238, 311, Graphics.BOTTOM | Graphics.RIGHT);
    screenGraphics.drawString(message, 18, 310, Graphics.BOTTOM | Graphics.LEFT);
  }
    private void drawAmountPanel()
  {
    screenGraphics.setColor(16777215);
    screenGraphics.drawImage(panelImage, 76, 124, Graphics.TOP | Graphics.LEFT);
    screenGraphics.fillRect(78, 136, 83, 16);
    if (menuSelection == 1)
    {
      screenGraphics.setClip(79, 135, 18, 13);
      screenGraphics.drawImage(moneyIconImage, 97, 137, Graphics.TOP | Graphics.RIGHT);
    }
    else
    {
      screenGraphics.setClip(87, 138, 10, 11);
      screenGraphics.drawImage(moneyIconImage, 87, 138, Graphics.TOP | Graphics.LEFT);
    }
    screenGraphics.setClip(0, 0, 240, 320);
    drawX = 145;
    drawY = 140;
    loopIndex = 0;
    while (loopIndex < 6)
    {
      screenGraphics.setClip(drawX, drawY, 8, 7);
      byte digit = digits[loopIndex];
      // Shifting the strip left by digit*8 inside the 8x7 clip shows that digit, so each amounts
      // entry must be 0 to 9.
      screenGraphics.drawImage(digitsImage, drawX - digit * 8, drawY, Graphics.TOP | Graphics.LEFT);
      drawX -= 8;
      loopIndex = ((byte)(loopIndex + 1));
    }
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.drawImage(leftButtonImage, 78, 178, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawImage(rightButtonImage, 160, 178, Graphics.TOP | Graphics.RIGHT);
    buttonSprite.paint(screenGraphics, 120, 102, Graphics.TOP | Graphics.LEFT);
    // digitIndex 0 gives x 149, the middle of the rightmost digit cell (145 to 152); each higher
    // index moves the arrows 8 px left, to 109 at index 5.
    drawArrow(1, 149 - 8 * digitIndex, 135, 16728128, 3);
    drawArrow(2, 149 - 8 * digitIndex, 152, 16728128, 3);
  }
    private static void drawArrow(int direction, int x, int y, int color, int size)
  {
    // Line n (counting from 0) spans 2n+1 pixels, so size 3 gives rows of 1, 3 and 5. Direction 1
    // widens downward from the apex, 2 widens upward, 3 widens to the right, and 4 widens to the
    // left. Any other direction redraws the single apex point.
    screenGraphics.setColor(color);
    int i = x;
    int j = y;
    int k = x;
    int m = y;
    int n = 0;
    while (n < size)
    {
      screenGraphics.drawLine(i, j, k, m);
      switch (direction)
      {
      case 1: 
        j++;
        m++;
        i--;
        k++;
        break;
      case 2: 
        j--;
        m--;
        i--;
        k++;
        break;
      case 3: 
        j--;
        m++;
        i++;
        k++;
        break;
      case 4: 
        j--;
        m++;
        i--;
        k--;
      }
      n++;
    }
  }
    private void drawChoiceMenu()
  {
    // The list is drawn only while the current player is the active ruler.
    if (currentPlayer == activeRuler)
    {
      screenGraphics.drawImage(panelImage, 76, 124, Graphics.TOP | Graphics.LEFT);
      screenGraphics.drawImage(leftButtonImage, 78, 178, Graphics.TOP | Graphics.LEFT);
      screenGraphics.drawImage(rightButtonImage, 160, 178, Graphics.TOP | Graphics.RIGHT);
      int i = 0;
      // Shift binds looser than minus, so the whole difference is halved. Example: three items
      // give rows at y 129, 145 and 161. x = (240 - width) >> 1 centres each string.
      int j = 275 - 16 * choiceNames.length >> 1;
      screenGraphics.setFont(font);
      for (int k = 0; k < choiceNames.length; k++)
      {
        i = 240 - font.stringWidth(choiceNames[k]) >> 1;
        j += 16;
        if (k == menuSelection)
        {
          screenGraphics.setColor(7144065);
          // The cursor sits 10 px below the selected row; if menuSelection is outside the list,
          // drawY keeps its old value.
          drawY = j + 10;
        }
        // This colour is set after the selection colour, so the checked state decides the row's
        // colour.
        if (choiceChecked[k]) {
          screenGraphics.setColor(7144065);
        } else {
          screenGraphics.setColor(100, 100, 100);
        }
        screenGraphics.drawString(choiceNames[k], i, j, 0);
      }
      buttonSprite.paint(screenGraphics, 120, drawY, Graphics.TOP | Graphics.LEFT);
    }
  }
    private void drawTopBar()
  {
    screenGraphics.drawImage(hudImage, 0, 0, 0);
    screenGraphics.drawImage(downFrameImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    // Focus 1 to 4 marks one of the four icons by drawing it 5 px lower, moves the cursor sprite
    // over it and labels the left soft key. Any other value draws the icons at rest with no label.
    switch (focus)
    {
    case 1: 
      screenGraphics.drawImage(diceIconImage, 126, 30, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(cardIconImage, 151, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(musicIconImage, 176, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(systemIconImage, 199, 25, Graphics.BOTTOM | Graphics.LEFT);
      buttonSprite.paint(screenGraphics, 132, 26, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(7144065);
      screenGraphics.drawString("投骰", 20, 296, 0);
      screenGraphics.drawImage(leftButtonImage, 3, 295, Graphics.TOP | Graphics.LEFT);
      break;
    case 2: 
      screenGraphics.drawImage(diceIconImage, 127, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(cardIconImage, 151, 30, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(musicIconImage, 176, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(systemIconImage, 199, 25, Graphics.BOTTOM | Graphics.LEFT);
      buttonSprite.paint(screenGraphics, 160, 26, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(7144065);
      screenGraphics.drawString("锦囊", 20, 296, 0);
      screenGraphics.drawImage(leftButtonImage, 3, 295, Graphics.TOP | Graphics.LEFT);
      break;
    case 3: 
      screenGraphics.drawImage(diceIconImage, 127, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(cardIconImage, 151, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(musicIconImage, 176, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(systemIconImage, 198, 30, Graphics.BOTTOM | Graphics.LEFT);
      buttonSprite.paint(screenGraphics, 206, 26, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(7144065);
      screenGraphics.drawString("系统", 20, 296, 0);
      screenGraphics.drawImage(leftButtonImage, 3, 295, Graphics.TOP | Graphics.LEFT);
      break;
    case 4: 
      screenGraphics.drawImage(diceIconImage, 127, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(cardIconImage, 151, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(musicIconImage, 175, 30, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(systemIconImage, 199, 25, Graphics.BOTTOM | Graphics.LEFT);
      buttonSprite.paint(screenGraphics, 182, 26, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setColor(7144065);
      screenGraphics.drawString("音乐", 20, 296, 0);
      screenGraphics.drawImage(leftButtonImage, 3, 295, Graphics.TOP | Graphics.LEFT);
      break;
    default: 
      screenGraphics.drawImage(diceIconImage, 127, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(cardIconImage, 151, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(musicIconImage, 176, 25, Graphics.BOTTOM | Graphics.LEFT);
      screenGraphics.drawImage(systemIconImage, 198, 25, Graphics.BOTTOM | Graphics.LEFT);
    }
    // Two clip windows show two parts of moneyIconImage as the icons beside the cash and savings
    // counters.
    screenGraphics.setClip(5, 4, 10, 11);
    screenGraphics.drawImage(moneyIconImage, 5, 4, Graphics.TOP | Graphics.LEFT);
    screenGraphics.setClip(2, 20, 18, 13);
    screenGraphics.drawImage(moneyIconImage, 20, 20, Graphics.TOP | Graphics.RIGHT);
    drawNumber(53, 5, cash);
    drawNumber(53, 21, savings);
  }
    private void drawNumber(int x, int y, int value)
  {
    // Digits are 8x7 cells of the digitsImage strip, drawn right to left from x. Example: 1234 at x
    // 53 puts 4 at 53, 3 at 45, 2 at 37 and 1 at 29. Example: 250000 becomes 250; the suffix image
    // takes x 53, then 0 goes at 45, 5 at 37 and 2 at 29. The thousands value is truncated, so
    // 250999 also shows 250.
    int i;
    if (value >= 100000)
    {
      i = value / 1000;
      screenGraphics.drawImage(thousandImage, x, y - 2, Graphics.TOP | Graphics.LEFT);
      // Starting at 1 puts the first digit one cell left of the suffix image.
      loopIndex = 1;
      while (i >= 10)
      {
        int j = i % 10;
        i /= 10;
        // This method writes the shared loopIndex and drawX fields, so it must not be called
        // inside a loop that counts with loopIndex.
        drawX = (x - 8 * loopIndex);
        screenGraphics.setClip(drawX, y, 8, 7);
        drawX -= j * 8;
        screenGraphics.drawImage(digitsImage, drawX, y, Graphics.TOP | Graphics.LEFT);
        loopIndex = ((byte)(loopIndex + 1));
      }
      drawX = (x - 8 * loopIndex);
      screenGraphics.setClip(drawX, y, 8, 7);
      drawX -= i * 8;
      screenGraphics.drawImage(digitsImage, drawX, y, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      loopIndex = 0;
      for (i = value; i >= 10; i /= 10)
      {
        int j = i % 10;
        drawX = (x - 8 * loopIndex);
        screenGraphics.setClip(drawX, y, 8, 7);
        drawX -= j * 8;
        screenGraphics.drawImage(digitsImage, drawX, y, Graphics.TOP | Graphics.LEFT);
        loopIndex = ((byte)(loopIndex + 1));
      }
      drawX = (x - 8 * loopIndex);
      screenGraphics.setClip(drawX, y, 8, 7);
      drawX -= i * 8;
      screenGraphics.drawImage(digitsImage, drawX, y, Graphics.TOP | Graphics.LEFT);
    }
    // The clip is restored so later draws are not cut to the last digit cell.
    screenGraphics.setClip(0, 0, 240, 320);
  }
    private void drawDice()
  {
    switch (state)
    {
    case 2: 
      screenGraphics.setClip(190, 260, 18, 14);
      if (diceFace != 1) {
        screenGraphics.drawImage(diceFacesImage, 190, 274 - diceFace * 14 + spinStep % 2 * 7, Graphics.TOP | Graphics.LEFT);
      } else {
        // For frame 1, a second copy drawn 84 px higher fills the gap above the strip's top when
        // it is shifted down by half a frame.
        screenGraphics.drawImage(diceFacesImage, 190, 176 + spinStep % 2 * 7, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(diceFacesImage, 190, 274 - diceFace * 14 + spinStep % 2 * 7, Graphics.TOP | Graphics.LEFT);
      }
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.drawImage(diceEngineImage, 149, 293, Graphics.BOTTOM | Graphics.LEFT);
      break;
    case 9: 
      if (actionMode == 9)
      {
        screenGraphics.setClip(190, 260, 18, 14);
        screenGraphics.drawImage(diceFacesImage, 190, 274 - diceFace * 14, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setClip(0, 0, 240, 320);
        // eventTimer counts down once per painted frame while actionMode is 9.
        eventTimer = ((byte)(eventTimer - 1));
        screenGraphics.drawImage(diceEngineImage, 149, 293, Graphics.BOTTOM | Graphics.LEFT);
      }
      break;
    case 1: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 10: 
    case 11: 
      screenGraphics.setClip(190, 260, 18, 14);
      screenGraphics.drawImage(diceFacesImage, 190, 274 - diceFace * 14, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.drawImage(diceEngineImage, 149, 293, Graphics.BOTTOM | Graphics.LEFT);
    }
  }
    private void drawCards()
  {
    // Faces are drawn right to left from x 160, 20 px apart, last item rightmost; the face at
    // cardIndex is raised 8 px. Faces are 16 px wide and values are 1-based, so value v shifts
    // the strip by (v-1)*16.
    innerIndex = ((byte)menuItems.length);
    innerIndex = ((byte)(innerIndex - 1));
    drawY = 280;
    drawX = 160;
    loopIndex = 0;
    while (loopIndex < menuItems.length)
    {
      if (innerIndex - loopIndex != cardIndex)
      {
        screenGraphics.setClip(drawX, drawY, 16, 24);
        screenGraphics.drawImage(cardFacesImage, drawX + 16 - menuItems[(innerIndex - loopIndex)] * 16, drawY, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        screenGraphics.setClip(drawX, drawY - 8, 16, 24);
        screenGraphics.drawImage(cardFacesImage, drawX + 16 - menuItems[(innerIndex - loopIndex)] * 16, drawY - 8, Graphics.TOP | Graphics.LEFT);
      }
      drawX -= 20;
      loopIndex = ((byte)(loopIndex + 1));
    }
    screenGraphics.setClip(0, 0, 240, 320);
  }
    private void drawMap()
  {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 320);
    paintTiles();
    bufferReady = (!bufferReady);
    mapData.paint(screenGraphics);
    // The clip starts at y 12 so the sprites stay out of the top strip.
    screenGraphics.setClip(0, 12, 240, 320);
    loopIndex = 0;
    while (loopIndex < 3)
    {
      sprites[loopIndex].paint(screenGraphics, scrollX + this.cellX[players[loopIndex].row][players[loopIndex].col] + 10, scrollY + this.cellY[players[loopIndex].row][players[loopIndex].col] - players[loopIndex].cellHeight * 6 + 4, Graphics.BOTTOM | Graphics.LEFT);
      loopIndex = ((byte)(loopIndex + 1));
    }
    drawTopBar();
    screenGraphics.drawImage(rightButtonImage, 237, 295, Graphics.TOP | Graphics.RIGHT);
    screenGraphics.setFont(font);
    screenGraphics.setColor(7144065);
    message = "查看地图";
    screenGraphics.drawString(message, 5, 296, 0);
    // message is cleared after drawing, so the label does not reach the game view's hint boxes.
    message = null;
    scrollDx = 0;
    scrollDy = 0;
  }
    public final void paint(Graphics graphics)
  {
    // Every draw helper writes to screenGraphics, so it must be set before any of them runs.
    screenGraphics = graphics;
    graphics.setClip(0, 0, 240, 320);
    switch (loadState)
    {
    case 0: 
      paused = true;
      drawIntro();
      clearCommand();
      break;
    case 1: 
      loadLevel();
      break;
    case 2: 
      paused = false;
      gameShown = false;
      drawMenu();
      handleKey();
      break;
    case 3: 
      // gameShown is true only while the game screen is painted; the menu screen clears it.
      gameShown = true;
      updateState();
      drawGame();
      handleGameKey();
      break;
    case 4: 
      showContinuePrompt();
      break;
    case 5: 
      drawMap();
      updateScroll();
    }
  }
    private void findBuildingIndex()
  {
    // First match wins; -1 means the (cursorCol, cursorRow) position is not in the entry tables.
    buildingIndex = -1;
    loopIndex = 0;
    while (loopIndex < entryCols.length)
    {
      if ((entryCols[loopIndex] == cursorCol) && (entryRows[loopIndex] == cursorRow))
      {
        buildingIndex = loopIndex;
        return;
      }
      loopIndex = ((byte)(loopIndex + 1));
    }
  }
    private byte indexOfBuilding(byte col, byte row)
  {
    // Returns the first matching index or -1, and leaves the shared loopIndex changed.
    byte index = -1;
    loopIndex = 0;
    while (loopIndex < entryCols.length)
    {
      if ((entryCols[loopIndex] == col) && (entryRows[loopIndex] == row))
      {
        index = loopIndex;
        break;
      }
      loopIndex = ((byte)(loopIndex + 1));
    }
    return index;
  }
    private void computeToll()
  {
    // The run is found by position only: a neighbour joins it when its plot column is one step away with
    // an equal plot row, or its plot column is equal and its plot row is one step away. Ownership only
    // filters the sum. Each cell of the run owned by buildingOwner adds baseCost*2 plus 50, 100 or 200
    // for type 1, 2 or 3. baseCost comes from the current cell and is used for every cell.
    // Example: baseCost 100 with two owned type-1 cells and one type-3 cell gives 250 + 250 + 400
    // = 900.
    int moving = 1;
    byte start = buildingIndex;
    byte end = buildingIndex;
    // start stops at 0 and end stops at entryCols.length - 1, so the mapData arrays must be at
    // least as long as entryCols.
    while ((moving != 0) && (start > 0))
    {
      loopIndex = ((byte)(start - 1));
      rowIndex = mapData.plotCols[start];
      colIndex = mapData.plotRows[start];
      plotCol = mapData.plotCols[loopIndex];
      plotRow = mapData.plotRows[loopIndex];
      if (plotCol + 1 == rowIndex) {
        if (plotRow == colIndex) {
          start = loopIndex;
          continue;
        }
      }
      if (plotCol == rowIndex) {
        if (plotRow + 1 == colIndex) {
          start = loopIndex;
          continue;
        }
      }
      moving = 0;
    }
    int more = 1;
    while ((more != 0) && (end < entryCols.length - 1))
    {
      loopIndex = ((byte)(end + 1));
      rowIndex = mapData.plotCols[end];
      colIndex = mapData.plotRows[end];
      plotCol = mapData.plotCols[loopIndex];
      plotRow = mapData.plotRows[loopIndex];
      if (plotCol - 1 == rowIndex) {
        if (plotRow == colIndex) {
          end = loopIndex;
          continue;
        }
      }
      if (plotCol == rowIndex) {
        if (plotRow - 1 == colIndex) {
          end = loopIndex;
          continue;
        }
      }
      more = 0;
    }
    charge = 0;
    loopIndex = start;
    while (loopIndex <= end)
    {
      if (mapData.owners[loopIndex] == buildingOwner) {
        switch (mapData.types[loopIndex])
        {
        case 1: 
          charge += (baseCost << 1) + 50 / 1;
          break;
        case 2: 
          charge += (baseCost << 1) + 100 / 1;
          break;
        case 3: 
          charge += (baseCost << 1) + 200 / 1;
        }
      }
      loopIndex = ((byte)(loopIndex + 1));
    }
  }
    private void resolveTile()
  {
    // Off-route positions, unowned cells and the player's own cells only start a 10-tick pause in
    // state 7.
    if (buildingIndex == -1)
    {
      blinkCounter = 10;
      state = 7;
      return;
    }
    // Example: level 0 gives 40 and level 2 gives 100.
    baseCost = (40 + 30 * mapData.levels[buildingIndex]);
    buildingOwner = mapData.owners[buildingIndex];
    buildingType = mapData.types[buildingIndex];
    if ((buildingOwner == -1) || (buildingOwner == currentPlayer))
    {
      blinkCounter = 10;
      state = 7;
      return;
    }
    phase = 3;
    switch (buildingType)
    {
    case 1: 
    case 2: 
    case 3: 
      state = 8;
      phase = 3;
      actionType = 1;
      computeToll();
      message = (playerNames[currentPlayer] + "付过路费" + String.valueOf(charge));
      // The owner is credited the full toll even when the payer cannot cover it.
      players[buildingOwner].savings += charge;
      if (cash >= charge) {
        cash -= charge;
      } else {
        // A shortfall is charged twice over against savings. Example: cash 100 and a toll of 250
        // leave cash 0 and take 300 from savings.
        savings -= (charge - cash) * 2;
        cash = 0;
        players[currentPlayer].savings = savings;
      }
      // The player's cash takes the remaining cash; its savings change only on a shortfall.
      players[currentPlayer].cash = cash;
      phase = 4;
      break;
    case 5: 
      // Example: level 1 gives 70*2 + 250 = 390; nothing is deducted at this point.
      charge = ((baseCost << 1) + 250 / 1);
      state = 8;
      phase = 3;
      actionType = 3;
      message = (playerNames[currentPlayer] + "入住休息3天");
      break;
    case 7: 
      state = 8;
      phase = 3;
      actionType = 2;
      // Integer division drops the fraction: cash 1234 gives 246.
      charge = (cash * 20 / 100);
      message = (playerNames[currentPlayer] + "存入银两" + String.valueOf(charge));
      break;
    // Types 4 and 6 lead to the same pause as an unowned cell.
    case 4: 
    case 6: 
      blinkCounter = 10;
      state = 7;
    }
  }
    private void checkLocationEvent() {
		// -1 means no property here; the turn ends after 10 wait ticks.
		if (buildingIndex == -1) {
			blinkCounter = 10;
			state = 7;
			return;
		}
		// Example: level 2 gives baseCost 40 + 60 = 100, so buying is offered only with cash above
		// 150.
		baseCost = 40 + 30 * mapData.levels[buildingIndex];
		buildingOwner = mapData.owners[buildingIndex];//记录住在哪里
		buildingType = mapData.types[buildingIndex];
		if (buildingOwner == -1) {
			if (cash > 50 + baseCost) {
				state = 8;
				phase = 1;
				eventType = 1;
				choiceNames = new String[1];
				choiceChecked = new boolean[1];
				menuSelection = 0;
				choiceNames[0] = "是否购买?";
				choiceChecked[0] = true;
				return;
			}
			blinkCounter = 10;
			state = 7;
			return;
		}
		// Upgrades need cash left after baseCost above 100, 200 or 250 by type; types 3 to 5 are
		// never upgraded.
		if (buildingOwner == currentPlayer) {
			cashLeft = cash - baseCost;
			switch (buildingType) {
				case 1:
					if (cashLeft > 100) {
						state = 8;
						phase = 2;
						actionState = 1;
						choiceNames = new String[1];
						choiceChecked = new boolean[1];
						menuSelection = 0;
						choiceNames[0] = "升级房屋";
						choiceChecked[0] = true;
						break;
					}
					blinkCounter = 10;
					state = 7;
					break;
				case 2:
					if (cashLeft > 200) {
						state = 8;
						phase = 2;
						actionState = 1;
						choiceNames = new String[1];
						choiceChecked = new boolean[1];
						menuSelection = 0;
						choiceNames[0] = "升级房屋";
						choiceChecked[0] = true;
						break;
					}
					blinkCounter = 10;
					state = 7;
					break;
				case 3:
				case 4:
				case 5:
					blinkCounter = 10;
					state = 7;
					break;
				case 6:
					if (cashLeft > 250) {
						state = 8;
						phase = 2;
						choiceNames = new String[1];
						choiceChecked = new boolean[1];
						menuSelection = 0;
						choiceNames[0] = "升级集市";
						choiceChecked[0] = true;
						actionState = 3;
						break;
					}
					blinkCounter = 10;
					state = 7;
					break;
				case 7:
					state = 8;
					phase = 2;
					actionState = 5;
					choiceNames = new String[3];
					choiceChecked = new boolean[3];
					menuSelection = 0;
					choiceNames[1] = "存钱";
					choiceNames[2] = "取钱";
					choiceNames[0] = "钱庄服务";
					// menuSelection ends on the first enabled option: 1 if there is cash to
					// deposit, else 2 if there are savings; -1 means none and the turn ends.
					menuSelection = -1;
					if (cash > 0) {
						choiceChecked[1] = true;
						menuSelection = 1;
					}
					if (savings > 0) {
						choiceChecked[2] = true;
						if (menuSelection == -1) {
							menuSelection = 2;
						}
					}
					if (menuSelection == -1) {
						blinkCounter = 10;
						state = 7;
					}
					break;
				default:
					break;
			}
			return;
		}
		phase = 3;
		switch (buildingType) {
			case 1:
			case 2:
			case 3:
				state = 8;
				phase = 3;
				actionType = 1;
				computeToll();
				message = playerNames[currentPlayer] + "付过路费" + charge;
				// cash and savings mirror the current player's record, so every change to them
				// is copied back to it.
				players[buildingOwner].savings += charge;
				if (cash >= charge) {
					cash -= charge;
				} else {
					//现金不足时，差额加倍从存款中扣除
					savings -= (charge - cash) * 2;
					cash = 0;
					players[currentPlayer].savings = savings;
				}
				players[currentPlayer].cash = cash;
				phase = 4;
				return;
			case 4:
			case 6:
				blinkCounter = 10;
				state = 7;
				return;
			case 5:
				// Example: baseCost 100 gives 450.
				charge = ((baseCost << 1) + 250) / 1;
				state = 8;
				phase = 3;
				actionType = 3;
				message = playerNames[currentPlayer] + "入住休息3天";
				break;
			case 7:
				state = 8;
				phase = 3;
				actionType = 2;
				// Integer percent: cash 333 deposits 66.
				charge = cash * 20 / 100;
				message = playerNames[currentPlayer] + "存入银两" + charge;
				return;
			default:
				break;
		}
	}
    private void handleTileEvent() {
		int checkCell = 1;
		// checkCell stays 1 for ordinary tiles and for tile 11 when all five item slots are full,
		// so those fall through to the branch and location checks.
		switch (tileCodes[cursorRow][cursorCol]) {
			case 10:
				checkCell = 0;
				message = playerNames[currentPlayer] + "继续行走！";
				extraTurn = true;
				state = 12;
				break;
			case 11:
				if (addRandomItem()) {
					message = playerNames[currentPlayer] + "得到一個锦囊！";
					state = 12;
					checkCell = 0;
				}
				break;
			case 12:
				randomEvent();
				checkCell = 0;
				break;
			case 16:
				message = playerNames[currentPlayer] + "得到银两200！";
				checkCell = 0;
				cash += 200;
				players[currentPlayer].cash = cash;
				state = 12;
				break;
			default:
				break;
		}
		if (checkCell != 0) {
			findBuildingIndex();
			// -1 means no branch ahead, so the cell's own event runs; otherwise the player picks a
			// direction.
			if (puppeteer == -1) {
				checkLocationEvent();
				return;
			}
			resolveTile();
		}
	}
    private void updateWalk() {
		if (diceValue > 0) {
			if (stepsLeft <= 0) {
				diceValue--;
				if (diceValue > 0) {
					applyStep();
				} else {
					handleTileEvent();
					// After the last step the finished board is copied to the screen unless the
					// buffer is marked invalid.
					if (!bufferReady) {
						boardGraphics.drawImage(bufferImage, 0, 0, 0);
					}
				}
				//按纵坐标排序人物的绘制顺序
				loopIndex = 0;
				while (loopIndex < 2) {
					innerIndex = (byte) (loopIndex + 1);
					while (innerIndex < 3) {
						if (players[dice[loopIndex]].y > players[dice[innerIndex]].y) {
							rowIndex = dice[loopIndex];
							dice[loopIndex] = dice[innerIndex];
							dice[innerIndex] = rowIndex;
						}
						innerIndex++;
					}
					loopIndex++;
				}
			} else {
				// length - stepsLeft runs 0..3 as stepsLeft counts 4..1; the map and the other
				// players shift while the walker stays put and only animates.
				scrollDx = stepDx[stepDx.length - stepsLeft];
				scrollDy = stepDy[stepDy.length - stepsLeft];
				scrollX += stepDx[stepDx.length - stepsLeft];
				scrollY += stepDy[stepDy.length - stepsLeft];
				loopIndex = 0;
				while (loopIndex < 3) {
					if (loopIndex != currentPlayer) {
						players[loopIndex].x += stepDx[stepDx.length - stepsLeft];
						players[loopIndex].y += stepDy[stepDy.length - stepsLeft];
					}
					loopIndex++;
				}
				sprites[currentPlayer].advance();
				stepsLeft--;
				// On tile 17 the map is recentred and the buffer redrawn and drawn once, then
				// marked invalid again for the next redraw.
				if (stepsLeft <= 0 && tileCodes[cursorRow][cursorCol] == 17) {
					settleAccount();
					paintTiles();
					bufferReady = !bufferReady;
					if (!bufferReady) {
						boardGraphics.drawImage(bufferImage, 0, 0, 0);
					}
					bufferReady = true;
				}
			}
		}
	}
    private void updateDice() {
		if (eventTimer < 2) {
			//骰子转动动画
			if (spinTicks >= spinDelay) {
				spinStep++;
				if (spinStep % 2 == 0) {
					diceFace--;
					if (diceFace < 1) {
						diceFace = 6;
					}
				}
				if (spinStep >= 12) {
					spinStep = 0;
					eventTimer++;
					spinDelay++;
					blinkCounter = 5;
				}
				spinTicks = 0;
			}
			spinTicks++;
			return;
		}
		// After two rounds the face shows the real roll, and blinkCounter, set to 5 at the end of the
		// last round, delays the first step.
		diceFace = diceValue;
		blinkCounter--;
		if (blinkCounter < 0) {
			state = 1;
			// pathDirs is read from the front: with diceValue equal to its length the index
			// is 0, and each finished step moves it on by one.
			switch (pathDirs[pathDirs.length - diceValue]) {
				case 0:
					cursorRow--;
					stepsLeft = 4;
					// Four frames of 5 and 2 or 3 move one cell 20 px across and 10 px down or up.
					stepDx = new byte[]{-5, -5, -5, -5};
					stepDy = new byte[]{2, 3, 2, 3};
					state = 1;
					players[currentPlayer].heading = 0;
					sprites[currentPlayer].setSequence(players[currentPlayer].heading);
					System.out.println("in the up");
					sprites[currentPlayer].reset();
					players[currentPlayer].col = cursorCol;
					players[currentPlayer].row = cursorRow;
					players[currentPlayer].cellHeight = tileHeights[players[currentPlayer].row][players[currentPlayer].col];
					bufferReady = true;
					scrollDirection = 1;
					return;
				case 1:
					cursorRow++;
					stepsLeft = 4;
					stepDx = new byte[]{5, 5, 5, 5};
					stepDy = new byte[]{-2, -3, -2, -3};
					state = 1;
					bufferReady = true;
					players[currentPlayer].heading = 1;
					sprites[currentPlayer].setSequence(players[currentPlayer].heading);
					System.out.println("in the down");
					players[currentPlayer].col = cursorCol;
					players[currentPlayer].row = cursorRow;
					players[currentPlayer].cellHeight = tileHeights[players[currentPlayer].row][players[currentPlayer].col];
					sprites[currentPlayer].reset();
					scrollDirection = 2;
					return;
				case 2:
					cursorCol--;
					stepDx = new byte[]{5, 5, 5, 5};
					stepDy = new byte[]{2, 3, 2, 3};
					stepsLeft = 4;
					players[currentPlayer].heading = 2;
					state = 1;
					sprites[currentPlayer].setSequence(players[currentPlayer].heading);
					System.out.println("in the left");
					sprites[currentPlayer].reset();
					bufferReady = true;
					players[currentPlayer].col = cursorCol;
					players[currentPlayer].row = cursorRow;
					players[currentPlayer].cellHeight = tileHeights[players[currentPlayer].row][players[currentPlayer].col];
					scrollDirection = 3;
					break;
				case 3:
					cursorCol++;
					stepDx = new byte[]{-5, -5, -5, -5};
					stepDy = new byte[]{-2, -3, -2, -3};
					stepsLeft = 4;
					state = 1;
					bufferReady = true;
					players[currentPlayer].heading = 3;
					sprites[currentPlayer].setSequence(players[currentPlayer].heading);
					System.out.println("in the right");
					sprites[currentPlayer].reset();
					players[currentPlayer].col = cursorCol;
					players[currentPlayer].row = cursorRow;
					players[currentPlayer].cellHeight = tileHeights[players[currentPlayer].row][players[currentPlayer].col];
					scrollDirection = 4;
					return;
				default:
					break;
			}
		}
	}
    private void updateButtons() {
		// Computer players roll after blinkCounter runs out, with no button press.
		if (currentPlayer != activeRuler) {
			switch (focus) {
				case 1:
					blinkCounter--;
					if (blinkCounter < 0) {
						startRoll();
					}
					break;
				case 2:
					chooseMove();
					break;
				default:
					break;
			}
			return;
		}
		if (showFinger) {
			// A pressed button acts only once its animation has finished.
			if (buttonSprite.isLastFrame()) {
				switch (focus) {
					case 1:
						focus = 0;
						startRoll();
						break;
					case 2:
						// countItems also rebuilds menuItems, which the item menu relies on.
						if (countItems() <= 0) {
							state = 17;
							message = "没有錦囊";
							focus = 0;
							break;
						}
						state = 9;
						actionMode = 1;
						menuSelection = 0;
						focus = 0;
						cardIndex = 0;
						break;
					case 3:
						state = 10;
						menuSelection = 0;
						focus = 0;
						choiceNames = null;
						choiceNames = new String[]{"继续游戏", "帮助说明",
								"返回菜单"};
						choiceChecked = new boolean[]{true, true, true};
						break;
					case 4:
						state = 11;
						menuSelection = 0;
						focus = 0;
						choiceChecked = new boolean[]{true, true, true};
						choiceNames = new String[]{"", "音乐切换", ""};
						menuSelection = 1;
						break;
					default:
						break;
				}
				buttonSprite.advance();
				showFinger = false;
				return;
			}
			buttonSprite.advance();
		}
	}
    private void startRoll() {
		if (players[currentPlayer].status == 6) {
			diceValue = 1;
			initPath();
			blinkCounter = 0;
			// Status 6 moves exactly one step: eventTimer 2 and blinkCounter 0 skip the spin so
			// updateDice starts the step at once.
			eventTimer = 2;
			updateDice();
			players[currentPlayer].statusTurns--;
			if (players[currentPlayer].statusTurns <= 0) {
				players[currentPlayer].status = 0;
				return;
			}
		} else {
			// Status 5 skips the roll and resolves the tile the player stands on.
			if (players[currentPlayer].status == 5) {
				players[currentPlayer].status = 0;
				handleTileEvent();
				focus = 0;
				return;
			}
			diceValue = (byte) (randomIndex(6) + 1);
			initPath();
		}
	}
    private byte countItems() {
		int count = 0;
		loopIndex = 0;
		while (loopIndex < 5) {
			if (players[currentPlayer].cards[loopIndex] > 0) {
				count++;
			}
			loopIndex++;
		}
		menuItems = new byte[count];
		int filled = 0;
		loopIndex = 0;
		while (loopIndex < 5) {
			if (players[currentPlayer].cards[loopIndex] > 0) {
				menuItems[filled] = players[currentPlayer].cards[loopIndex];
				filled++;
			}
			loopIndex++;
		}
		return (byte) filled;
	}
    private boolean addRandomItem() {
		loopIndex = 0;
		while (loopIndex < 5) {
			// Only the first empty slot is filled; false means all five are held.
			if (players[currentPlayer].cards[loopIndex] == 0) {
				players[currentPlayer].cards[loopIndex] = (byte) (randomIndex(12) + 1);
				return true;
			}
			loopIndex++;
		}
		return false;
	}
    private void nextPlayer() {
		int found = 0;
		while (found == 0) {
			// An extra turn keeps the same player once without advancing.
			if (!extraTurn) {
				currentPlayer++;
				if (currentPlayer >= 3) {
					currentPlayer = 0;
				}
			} else {
				extraTurn = false;
			}
			if (currentPlayer == activeRuler) {
				// roundCount grows only when the local player's turn begins.
				roundCount++;
			}
			// Statuses 1, 2, 3 and 7 lose the turn; each visit counts statusTurns down, and only when it
			// reaches zero is the status cleared and the turn given.
			if (players[currentPlayer].status != 0 && players[currentPlayer].status != 5 && players[currentPlayer].status != 6) {
				//被困状态：天数用完后恢复
				switch (players[currentPlayer].status) {
					case 1:
						players[currentPlayer].statusTurns--;
						if (players[currentPlayer].statusTurns <= 0) {
							players[currentPlayer].status = 0;
							// Leaving status 1 places the player on the hospital cell; +10 and +4
							// set the sprite inside the cell.
							players[currentPlayer].col = mapData.hospitalCol;
							players[currentPlayer].row = mapData.hospitalRow;
							players[currentPlayer].cellHeight = mapData.hospitalHeight;
							players[currentPlayer].x = scrollX + cellX[players[currentPlayer].row][players[currentPlayer].col] + 10;
							players[currentPlayer].y = scrollY + cellY[players[currentPlayer].row][players[currentPlayer].col] + 4;
							found = 1;
						}
						// continue passes the turn on to the next player and skips the item bonus
						// below.
						continue;
					case 2:
						players[currentPlayer].statusTurns--;
						if (players[currentPlayer].statusTurns <= 0) {
							players[currentPlayer].status = 0;
							found = 1;
						}
						continue;
					case 3:
						players[currentPlayer].statusTurns--;
						if (players[currentPlayer].statusTurns <= 0) {
							players[currentPlayer].status = 0;
							players[currentPlayer].col = mapData.prisonCol;
							players[currentPlayer].row = mapData.prisonRow;
							players[currentPlayer].cellHeight = mapData.prisonHeight;
							players[currentPlayer].x = scrollX + cellX[players[currentPlayer].row][players[currentPlayer].col] + 10;
							players[currentPlayer].y = scrollY + cellY[players[currentPlayer].row][players[currentPlayer].col] + 4;
							found = 1;
						}
						continue;
					case 7:
						players[currentPlayer].statusTurns--;
						if (players[currentPlayer].statusTurns <= 0) {
							players[currentPlayer].status = 0;
							found = 1;
						}
						continue;
					default:
						continue;
				}
			}
			if (players[currentPlayer].academies > 0) {
				players[currentPlayer].academyCountdown--;
				if (players[currentPlayer].academyCountdown <= 0) {
					// The bonus shortens the item interval: bonus 3 gives 10 - 2 = 8 turns, and it
					// never falls below 1.
					byte interval = (byte) (10 - (players[currentPlayer].academies - 1));
					players[currentPlayer].academyCountdown = interval < 1 ? (byte) 1 : interval;
					addRandomItem();
				}
			}
			found = 1;
		}
	}
    private void randomEvent() {
		// Cash and savings losses are clamped at zero; gains are not.
		switch (randomIndex(16)) {
			case 0:
				loopIndex = 0;
				while (loopIndex < 3) {
					if (players[loopIndex].status == 3) {
						players[loopIndex].status = 0;
						players[loopIndex].col = mapData.prisonCol;
						players[loopIndex].row = mapData.prisonRow;
						players[loopIndex].cellHeight = mapData.prisonHeight;
						players[loopIndex].x = scrollX + cellX[players[loopIndex].row][players[loopIndex].col] + 10;
						players[loopIndex].y = scrollY + cellY[players[loopIndex].row][players[loopIndex].col] + 4;
					}
					loopIndex++;
				}
				message = "释放所有囚犯";
				break;
			case 1:
				players[currentPlayer].status = 3;
				players[currentPlayer].statusTurns = 3;
				message = "扣押三天";
				break;
			case 2:
				players[currentPlayer].status = 3;
				players[currentPlayer].statusTurns = 5;
				message = "扣押五天";
				break;
			case 3:
				loopIndex = 0;
				while (loopIndex < 3) {
					if (players[loopIndex].status == 1) {
						players[loopIndex].status = 0;
						players[loopIndex].col = mapData.hospitalCol;
						players[loopIndex].row = mapData.hospitalRow;
						players[loopIndex].cellHeight = mapData.hospitalHeight;
						players[loopIndex].x = scrollX + cellX[players[loopIndex].row][players[loopIndex].col] + 10;
						players[loopIndex].y = scrollY + cellY[players[loopIndex].row][players[loopIndex].col] + 4;
					}
					loopIndex++;
				}
				message = "健康病人全体出院";
				break;
			case 4:
				players[currentPlayer].status = 1;
				players[currentPlayer].statusTurns = 2;
				message = "年老体弱休息两天";
				break;
			case 5:
				players[currentPlayer].status = 1;
				players[currentPlayer].statusTurns = 4;
				message = "气喘问诊四天";
				break;
			case 6:
				cash -= 300;
				if (cash < 0) {
					cash = 0;
				}
				players[currentPlayer].cash = cash;
				message = "被偷丢300两";
				break;
			case 7:
				cash -= 800;
				if (cash < 0) {
					cash = 0;
				}
				players[currentPlayer].cash = cash;
				message = "行善花去800两";
				break;
			case 8:
				cash += 500;
				players[currentPlayer].cash = cash;
				message = "财神眷顾得500两";
				break;
			case 9:
				cash += 1000;
				players[currentPlayer].cash = cash;
				message = "行贿得1000两";
				break;
			case 10:
				savings -= 1000;
				if (savings < 0) {
					savings = 0;
				}
				players[currentPlayer].savings = savings;
				message = "被窃损失1000两";
				break;
			case 11:
				savings -= 2000;
				if (savings < 0) {
					savings = 0;
				}
				players[currentPlayer].savings = savings;
				message = "破产损失2000两";
				break;
			case 12:
				savings += 1000;
				players[currentPlayer].savings = savings;
				message = "捡钱得1000两";
				break;
			case 13:
				savings += 3000;
				players[currentPlayer].savings = savings;
				message = "发现宝物得3000两";
				break;
			case 14:
				loopIndex = 0;
				while (loopIndex < 5) {
					// Removes only the first non-empty slot.
					if (players[currentPlayer].cards[loopIndex] != 0) {
						players[currentPlayer].cards[loopIndex] = 0;
						break;
					}
					loopIndex++;
				}
				message = "丟失一各锦囊";
				break;
			case 15:
				loopIndex = 0;
				while (loopIndex < 5) {
					if (players[currentPlayer].cards[loopIndex] != 0) {
						players[currentPlayer].cards[loopIndex] = 0;
					}
					loopIndex++;
				}
				message = "丟失所有锦囊";
				break;
			default:
				break;
		}
		state = 12;
	}
    private void showEventText() {
        // menuItems[cardIndex] selects the event and menuSelection (0..2) selects the line. Any
        // other selection leaves message as it was.
        switch (menuItems[cardIndex]) {
            case 1:
                if (menuSelection == 0) { message = "偷税是可耻滴！"; }
                else {
                    if (menuSelection == 1) { message = "曹操总是偷税！"; }
                    else if (menuSelection == 2) {
                        message = "哼，我偷税？"; }
                }
            break;
            case 2:
                if (menuSelection == 0) { message = "岂有此理？"; }
                else {
                    if (menuSelection == 1) { message = "又让黎民百姓受苦了！"; }
                    else if (menuSelection == 2) { message = "岂不是自不量力 "; }
                }
            break;
            case 11:
                if (menuSelection == 0) { message = "又被抢了块地"; }
                else {
                    if (menuSelection == 1) { message = "只要人民幸福就好"; }
                    else if (menuSelection == 2) { message = "给我把土地抢回來"; } }
            break;
            // Events 3 and 10 return without touching message, so the previous text stays
            // visible.
            case 3:
            return;
            case 10:
            return;
            case 9:
                     if (menuSelection == 0) { message = "曹操一定比我还慢"; }
                     else if (menuSelection == 1) { message = "汉室没有光复，我已老矣"; }
                     else if (menuSelection == 2) { message = "还不快来扶本相"; }
            break;
            case 6:
                // This event picks its line by currentPlayer instead of menuSelection.
                if (currentPlayer == 0) { message = "曹操挡着呢"; }
                else if (currentPlayer == 1) { message = "前面之地一定要五谷丰登啊!"; }
                else if (currentPlayer == 2) { message = "坚决消灭不听号令者！"; }
            break;
            case 4:
                if (menuSelection == 0) { message = "雷不是乱劈的"; }
                else if (menuSelection == 1) { message = "神雷惊世，震撼！！"; }
                else if (menuSelection == 2) { message = "我乃曹操，谁敢劈我？"; }
                break;
            case 5:
          if (menuSelection == 0) { message = "整日防着曹操，真累！"; }
         else if (menuSelection == 1) { message = "可以休息了"; }
         else if (menuSelection == 2) { message = " 岂不是要天翻地覆！"; }
            break;
            case 7:
                if (menuSelection == 0) {
                    message = "不要碰到敌军";
                } else if (menuSelection == 1) { message = "走回头路不是件坏事"; }
                else if (menuSelection == 2) { message = "全军给我向后转"; }
            break;
            case 8:
                if (menuSelection == 0) {
                    message = "我的军队会来救我的";
                } else if (menuSelection == 1) { message = "我问心无愧"; }
                else if (menuSelection == 2) { message = "別让人抢了兵权"; }
            break;
            case 12:
                if (menuSelection == 0) {
                    message = "我挟持皇帝，你竟敢挟持我";
                }
                else if (menuSelection == 1) { message = "大业未成，不会永远做傀儡的"; }
                else if (menuSelection == 2) { message = "大丈夫能屈能伸"; }
            break;
            default:
            break;
        }
    }
    private void updateTick() {
        // The timer fires when it is already below 0 and is then reset to 25. From 25 it takes 26
        // decrementing calls to reach -1, so the action runs on the 27th call.
        switch (actionMode) {
        case 4:
        return;
        case 8:
                if (frameDelay < 0) {
                    frameDelay = 25;
                    selectTarget();
                    return;
                }
                 frameDelay--;
                 return;
        case 5:
                if (frameDelay < 0) {
                    frameDelay = 25;
                    useItem();
                    return;
                }
                frameDelay--;
                return;
        case 7:  // 计时结束，清空菜单与提示并回到状态3
                if (frameDelay < 0) {
                    frameDelay = 25;
                    // Menu, item list and message are cleared together, so the next state starts
                    // with no leftover prompt.
                    choiceNames = null;
                    message = null;
                    menuItems = null;
                    state = 3;
                    focus = 1;
                    return;
                }
                frameDelay--;
            break;
        default:
            break;
        }
    }
    private void updatePhase() {
        switch (phase) {
        case 1:
            handleLandPurchase(); return;
        case 2:
            handleHouseUpgrade(); return;
        case 3:
            animateTransfer(); return;
        case 4:
            // This uses the same countdown as updateTick, then hands over to state 7 with
            // blinkCounter 5.
            if (frameDelay < 0) {
                state = 7;
                blinkCounter = 5;
                frameDelay = 25;
                return;
            }
            frameDelay--;
        break;
        default: break;
        }
}
    private void handleLandPurchase() {
        switch (eventType) {
            case 1:
                if (currentPlayer != activeRuler) { // 其他角色自动决策
                    // Players other than activeRuler buy automatically. surplus is the cash left
                    // after the market price (baseCost + 100). price is the reserve that player
                    // wants to keep: a share of cash + savings, multiplied before dividing so
                    // integer division drops only the last fraction. Example: cash 1000, savings
                    // 200, player 2 gives 1200 * 20 / 100 = 240. With baseCost 300, surplus = 600,
                    // so the market branch runs.
                    cashLeft = cash - (baseCost + 100);
                    // 按角色计算需保留的资金
                    int price = 0;
                    switch (currentPlayer) {
                    // The reserve share is 15% for player 0, 10% for player 1 and 20% for player
                    // 2. Any other index keeps price at 0.
                    case 0: price = (cash + savings) * 15 / 100; message = "孙权购买土地为";
                    break;
                    case 1: price = (cash + savings) * 10 / 100; message = "刘备购买土地为";
                    break;
                    case 2: price = (cash + savings) * 20 / 100; message = "曹操购买土地为";
                    break;
                    default: break;
                    }

                    boolean pass;
                    if (cashLeft > price) { // 够建集市时随机选择集市或房屋
                        // randomIndex(4) returning 0 builds the market; every other value builds
                        // the house.
                        int idx = randomIndex((byte) 4);
                        pass = true;
                        switch (idx) {
                        case 0:
                            cash -= baseCost + 100;
                            mapData.types[buildingIndex] = 6;
                            message += "集市";
                            break;
                        default:
                            cash -= baseCost + 50;
                            mapData.types[buildingIndex] = 1;
                            message += "房屋";
                            break;
                        }
                    } else {
                        pass = false;
                        cashLeft = cash - (baseCost + 50);
                        // If the house leaves more than the reserve, it is bought. Otherwise
                        // randomIndex(2) returning 0 still buys it, so cash may end below the
                        // reserve.
                        if (cashLeft > price) { pass = true; }
                        else {
                            int idx = randomIndex((byte) 2);
                            if (idx == 0) { pass = true; }
                        }
                        if (pass) {
                            cash -= baseCost + 50;
                            mapData.types[buildingIndex] = 1;
                            message += "房屋";
                        }
                    }
                    if (pass) { // 购买成功，更新地格归属
                        // plotCol and plotRow stay in fields after this call and hold the coordinates of
                        // the cell last bought.
                        plotCol = mapData.plotCols[buildingIndex]; plotRow = mapData.plotRows[buildingIndex];
                        mapData.owners[buildingIndex] = currentPlayer;
                        switch (currentPlayer) {
                          // occupancy is indexed [plotRows][plotCols] of the cell and holds the owner
                          // as currentPlayer + 1, so players 0..2 map to 1..3.
                          case 0: tileCodes[plotRow][plotCol] = 1; break;
                          case 1: tileCodes[plotRow][plotCol] = 2; break;
                          case 2: tileCodes[plotRow][plotCol] = 3; break;
                          default: break;
                        }
                        // players[].cash carries the player's cash, so it must be written back
                        // after each spend or the stored amount keeps the old value.
                        players[currentPlayer].cash = cash;
                        // A purchase goes to phase 4, whose countdown then sets state 7 with
                        // blinkCounter 5. A declined purchase goes to state 7 at once with
                        // blinkCounter 10.
                        phase = 4;
                    } else {
                        blinkCounter = 10; state = 7;
                    }
                    // The board is redrawn after types or ownership change so the new building
                    // appears.
                    drawBoard();
                    return;
                }
                if (showFinger) { // 按钮动画结束后显示选择菜单
                    // The menu is built only when the button animation reaches its last frame.
                    // Each earlier call advances it one frame.
                    if (buttonSprite.isLastFrame()) {
                        eventType = 2;
                        choiceNames = new String[2];
                        choiceChecked = new boolean[2];
                        menuSelection = 0;
                        choiceNames[0] = "房屋"; choiceNames[1] = "集市";
                        choiceChecked[0] = true;
                        // The house is always enabled. The market needs cash strictly above
                        // baseCost + 100, so cash exactly equal to it leaves the market disabled.
                        if (cash > baseCost + 100) { choiceChecked[1] = true; } // 现金足够时集市可选
                        // Resetting the sprite and clearing showFinger stops the menu from
                        // being rebuilt on the next tick.
                        buttonSprite.reset(); showFinger = false;
                        return;
                    }
                    buttonSprite.advance();
                    return;
                }
                break;
            case 2: // 玩家选择后购买
                // This step does nothing until showFinger is true again. The purchase itself
                // runs only after the button animation reaches its last frame.
                if (currentPlayer == activeRuler && showFinger) {
                    if (buttonSprite.isLastFrame()) {
                        plotCol = mapData.plotCols[buildingIndex]; plotRow = mapData.plotRows[buildingIndex];
                        switch (currentPlayer) {
                          case 0: tileCodes[plotRow][plotCol] = 1; message = "孙权购买土地为"; break;
                          case 1: tileCodes[plotRow][plotCol] = 2; message = "刘备购买土地为"; break;
                          case 2: tileCodes[plotRow][plotCol] = 3; message = "曹操购买土地为"; break;
                          default: break;
                        }
                        phase = 4;
                        mapData.owners[buildingIndex] = currentPlayer;
                        // menuSelection follows the menu order built for eventType 1: 0 is the
                        // house (type 1, baseCost + 50) and 1 is the market (type 6, baseCost +
                        // 100).
                        switch (menuSelection) {
                          case 0: mapData.types[buildingIndex] = 1; cash -= baseCost + 50;
                          message += "房屋"; break;
                          case 1: mapData.types[buildingIndex] = 6; cash -= baseCost + 100;
                          message += "集市"; break;
                          default: break;
                        }
                        drawBoard();
                        players[currentPlayer].cash = cash; buttonSprite.reset(); showFinger = false;
                        return;
                    }
                    buttonSprite.advance();
                }
                break;
            default:
                break;
        }
}
    private void handleHouseUpgrade() {
        switch (actionState) {
        case 1: // 房屋升级
            if (currentPlayer != activeRuler) { // 其他角色自动决策
                // Type 1 upgrades to 2 for baseCost + 100, and type 2 upgrades to 3 for baseCost +
                // 200. Any other type leaves surplus at its previous value.
                switch (mapData.types[buildingIndex]) {
                    case 1: cashLeft = cash - (baseCost + 100); break;
                    case 2: cashLeft = cash - (baseCost + 200); break;
                    default: break;
                }
                int price = 0;
                switch (currentPlayer) {
                    case 0: price = (cash + savings) * 15 / 100; break;
                    case 1: price = (cash + savings) * 10 / 100; break;
                    case 2: price = (cash + savings) * 20 / 100; break;
                    default: break;
                }
                message = playerNames[currentPlayer] + ":房屋升级";
                boolean pass = false;
                if (cashLeft > price) { pass = true; }
                else {
                    int idx = randomIndex((byte) 2);
                    if (idx == 0) { pass = true; }
                }
                if (pass) {
                    switch (mapData.types[buildingIndex]) {
                        case 1: cash -= baseCost + 100; mapData.types[buildingIndex] = 2; break;
                        case 2: cash -= baseCost + 200; mapData.types[buildingIndex] = 3; break;
                        default: break;
                    }
                    drawBoard();
                }
                // Cash is written back and phase 4 entered whether or not the upgrade happened.
                players[currentPlayer].cash = cash; phase = 4; return;
            }
            if (showFinger) { // 按钮动画结束后显示升级价格
                if (buttonSprite.isLastFrame()) {
                    actionState = 2;
                    choiceNames = new String[1];
                    choiceChecked = new boolean[1];
                    menuSelection = 0;
                    // The price shown here must match what actionState 2 deducts for the same cell
                    // type.
                    if (mapData.types[buildingIndex] == 1) {
                        choiceNames[0] = String.valueOf(baseCost + 100);
                    } else {
                        choiceNames[0] = String.valueOf(baseCost + 200);
                    }
                    choiceChecked[0] = true;
                    buttonSprite.reset(); showFinger = false;
                    return;
                }
                buttonSprite.advance();
                return;
            }
            break;
        case 2: // 玩家确认房屋升级
            if (currentPlayer == activeRuler && showFinger) {
                if (buttonSprite.isLastFrame()) {
                    message = playerNames[currentPlayer] + ":房屋升级";
                    phase = 4;
                    // Every type other than 1 is taken as type 2 and becomes type 3.
                    if (mapData.types[buildingIndex] == 1) {
                        mapData.types[buildingIndex] = 2; cash -= baseCost + 100;
                    } else {
                        mapData.types[buildingIndex] = 3; cash -= baseCost + 200;
                    }
                    players[currentPlayer].cash = cash; buttonSprite.reset(); showFinger = false;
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
                    case 0: price = (cash + savings) * 15 / 100; break;
                    case 1: price = (cash + savings) * 10 / 100; break;
                    case 2: price = (cash + savings) * 20 / 100; break;
                    default: break;
                }
                // Every market upgrade costs baseCost + 250. Type 4 is 书院, 7 is 钱庄 and 5 is 客栈;
                // only 书院 also increments the player's academies.
                message = "集市升为"; cashLeft = cash - (baseCost + 250);
                if (cashLeft > price) { // 随机选择升级类型，各角色偏好不同
                    // Each player maps idx 0 and 1 to its first two preferences. idx 2 and 3 both
                    // fall to the last option, so that option gets two of the four values.
                    int idx = randomIndex((byte) 4);
                    switch (currentPlayer) {
                    case 0:
                        if (idx == 0) { cash -= baseCost + 250; mapData.types[buildingIndex] = 4; players[currentPlayer].academies++; message += "书院"; }
                        else if (idx == 1) { cash -= baseCost + 250; mapData.types[buildingIndex] = 7; message += "钱庄"; }
                        else { cash -= baseCost + 250; mapData.types[buildingIndex] = 5; message += "客栈"; }
                        break;
                    case 1:
                        if (idx == 0) { cash -= baseCost + 250; mapData.types[buildingIndex] = 5; message += "客栈"; }
                        else if (idx == 1) { cash -= baseCost + 250; mapData.types[buildingIndex] = 4; players[currentPlayer].academies++; message += "书院"; }
                        else { cash -= baseCost + 250; mapData.types[buildingIndex] = 7; message += "钱庄"; }
                        break;
                    case 2:
                        if (idx == 0) { cash -= baseCost + 250; mapData.types[buildingIndex] = 5; message += "客栈"; }
                        else if (idx == 1) { cash -= baseCost + 250; mapData.types[buildingIndex] = 7; message += "钱庄"; }
                        else { cash -= baseCost + 250; mapData.types[buildingIndex] = 4; players[currentPlayer].academies++; message += "书院"; }
                        break;
                    default: break;
                    }
                } else {
                    cashLeft = cash - (baseCost + 250);
                    if (cashLeft > price) {
                        switch (currentPlayer) {
                        case 0: {
                            int idx = randomIndex((byte) 3);
                            if (idx == 0) { cash -= baseCost + 250; mapData.types[buildingIndex] = 7; message += "钱庄"; }
                            else { cash -= baseCost + 250; mapData.types[buildingIndex] = 5; message += "客栈"; }
                            break;
                        }
                        case 1: {
                            int idx = randomIndex((byte) 3);
                            if (idx == 0) { cash -= baseCost + 250; mapData.types[buildingIndex] = 5; message += "客栈"; }
                            else { cash -= baseCost + 250; mapData.types[buildingIndex] = 7; message += "钱庄"; }
                            break;
                        }
                        case 2: {
                            int idx = randomIndex((byte) 2);
                            if (idx == 0) { cash -= baseCost + 250; mapData.types[buildingIndex] = 7; message += "钱庄"; }
                            else { cash -= baseCost + 250; mapData.types[buildingIndex] = 5; message += "客栈"; }
                            break;
                        }
                        default: break;
                        }
                    } else {
                        cashLeft = cash - (baseCost + 250);
                        if (cashLeft > price) {
                            cash -= baseCost + 250; mapData.types[buildingIndex] = 7; message += "钱庄";
                        } else {
                            int idx = randomIndex((byte) 2);
                            if (idx == 0) { cash -= baseCost + 250; mapData.types[buildingIndex] = 7; message += "钱庄"; }
                        }
                    }
                }
                players[currentPlayer].cash = cash; phase = 4;
                drawBoard(); return;
            }
            if (showFinger) { // 按钮动画结束后显示升级选项
                if (buttonSprite.isLastFrame()) {
                    actionState = 4;
                    choiceNames = new String[3];
                    choiceChecked = new boolean[3];
                    menuSelection = 0;
                    choiceNames[0] = "书院"; choiceNames[1] = "钱庄"; choiceNames[2] = "客栈";
                    // 书院 and 客栈 need cash strictly above baseCost + 250. 钱庄 is enabled whatever
                    // the cash, though it costs the same.
                    if (cash > baseCost + 250) { choiceChecked[0] = true; }
                    choiceChecked[1] = true;
                    if (cash > baseCost + 250) { choiceChecked[2] = true; }
                    showFinger = false;
                    buttonSprite.reset();
                    return;
                }
                buttonSprite.advance();
                return;
            }
            break;
        case 4: // 玩家选择集市升级类型
            if (currentPlayer == activeRuler && showFinger) {
                if (buttonSprite.isLastFrame()) {
                    message = playerNames[currentPlayer] + "将集市升为";
                    // menuSelection follows the menu order set above: 0 is 书院, 1 is 钱庄, 2 is 客栈.
                    switch (menuSelection) {
                    case 0: mapData.types[buildingIndex] = 4;
                        cash -= baseCost + 250; players[currentPlayer].academies++; message += "书院";
                        break;
                    case 1: mapData.types[buildingIndex] = 7;
                        cash -= baseCost + 250; message += "钱庄";
                        break;
                    case 2: mapData.types[buildingIndex] = 5;
                        cash -= baseCost + 250; message += "客栈";
                        break;
                    default: break;
                    }
                    players[currentPlayer].cash = cash; phase = 4;
                    buttonSprite.reset(); showFinger = false;
                    return;
                }
                buttonSprite.advance();
                return;
            }
            break;
        case 5:
            if (currentPlayer != activeRuler) {
                // blinkCounter counts down from whatever value it already holds. The first call
                // that takes it below 0 moves to state 7 and resets it to 10.
                blinkCounter--;
                if (blinkCounter < 0) {
                    blinkCounter = 10; state = 7;
                    return;
                }
            }
            break;
        case 6:
            return;
        case 8:
            // This follows the same countdown-then-state-7 pattern as phase 4 in updatePhase.
            if (frameDelay < 0) {
                frameDelay = 25;
                blinkCounter = 5; state = 7;
                return;
            }
            frameDelay--; break;
        default: break;
        }
}
    private void animateTransfer() {
        // The timer counts down once per tick. The action fires only after it goes below zero,
        // which is about 26 ticks after it is set to 25, and it is reset to 25 on firing.
        if (this.frameDelay < 0) {
            int amt;
            this.frameDelay = 25;
            switch (actionType) {
                case 1: {
                    amt = this.charge;
                    // Unlike cases 2 and 4, blinkCounter is left at its current value here.
                    state = 7;
                    if (this.cash >= this.charge) {
                        this.cash -= this.charge;
                    } else {
                        // not enough cash: the shortfall is taken from the deposit
                        this.savings -= (this.charge - this.cash) * 2;
                        amt += this.charge - this.cash;
                        this.cash = 0;
                        players[currentPlayer].savings = savings;
                    }
                    players[currentPlayer].cash = this.cash;
                    players[buildingOwner].cash += amt;
                    break;
                }
                case 2: {
                    // The player pays 1.5 times the amount, the deposit grows by the amount and
                    // the bank owner's savings grow by half of it. With amount 1000, cash drops by 1500,
                    // savings rises by 1000 and the owner's savings rise by 500.
                    this.cash -= this.charge * 3 / 2;
                    this.savings += this.charge;
                    players[currentPlayer].cash = this.cash;
                    players[currentPlayer].savings = this.savings;
                    players[buildingOwner].savings += this.charge >> 1;
                    state = 7;
                    this.blinkCounter = 5;
                    break;
                }
                case 3: {
                    // This only queues the charge and its message. The timer is reset to 25 below,
                    // so case 4 applies the payment on the next expiry.
                    actionType = 4;
                    this.message = "\u652f\u4ed8" + playerNames[buildingOwner] + "\u94f6\u4e24" + this.charge;
                    break;
                }
                case 4: {
                    players[currentPlayer].status = 2;
                    players[currentPlayer].statusTurns = 3;
                    amt = this.charge;
                    if (this.cash >= this.charge) {
                        this.cash -= this.charge;
                    } else {
                        // With amount 500 and cash 200, savings drops by 600 and the bank is
                        // credited 500 + (500 - 400) = 600.
                        this.savings -= (this.charge - this.cash) * 2;
                        amt += this.charge - this.cash * 2;
                        this.cash = 0;
                        players[currentPlayer].savings = savings;
                    }
                    players[currentPlayer].cash = this.cash;
                    players[buildingOwner].cash += amt;
                    state = 7;
                    this.blinkCounter = 5;
                    break;
                }
            }
            return;
        }
        --this.frameDelay;
    }
    private void settleAccount() {
        if (this.currentPlayer == this.activeRuler) {
            state = 14;
            subState = 1;
            this.choiceNames = new String[3];
            this.choiceChecked = new boolean[3];
            menuSelection = 0;
            this.choiceNames[0] = "\u5b9a\u671f\u670d\u52a1";
            this.choiceNames[1] = "\u5b58\u94b1";
            this.choiceNames[2] = "\u53d6\u94b1";
            // The selection ends on the last enabled item, or stays at -1 when neither cash nor
            // deposit is above zero. Item 0 is never enabled here.
            menuSelection = -1;
            this.choiceChecked[0] = false;
            if (this.cash > 0) {
                this.choiceChecked[1] = true;
                menuSelection = 1;
            }
            if (this.savings > 0) {
                this.choiceChecked[2] = true;
                menuSelection = 2;
            }
        } else {
            if (players[currentPlayer].savings > 2000) {
                players[currentPlayer].cash += players[currentPlayer].savings >> 1;
                // The message is built after the halving, so it shows the remaining half. With
                // savings 3000, cash gains 1500 and savings become 1500.
                players[currentPlayer].savings = players[currentPlayer].savings >> 1;
                this.message = playerNames[this.currentPlayer] + "\u4ece\u94b1\u5e84\u53d6\u51fa" + players[currentPlayer].savings;
            } else {
                // The message is built before savings are zeroed so that it shows the full amount
                // withdrawn.
                this.message = playerNames[this.currentPlayer] + "\u4ece\u94b1\u5e84\u53d6\u51fa" + players[currentPlayer].savings;
                players[currentPlayer].cash += players[currentPlayer].savings;
                players[currentPlayer].savings = 0;
            }
            this.cash = players[currentPlayer].cash; this.savings = players[currentPlayer].savings;
            state = 14;
            // subState 3 makes updateState wait 25 ticks and then switch to state 1.
            subState = 3;
        }
    }
    private void updateTurn() {
        // While blinkCounter stays at or above zero, the bankruptcy check runs each tick. Once it
        // goes negative, the next player's turn is set up.
        --this.blinkCounter;
        if (this.blinkCounter >= 0) {
            if (players[currentPlayer].cash <= 0 && players[currentPlayer].savings <= 0) {
                state = 13;
                players[currentPlayer].status = 4;
                this.message = playerNames[this.currentPlayer] + "\u56fd\u7834\u5bb6\u4ea1";
                return;
            }
        } else {
            // puppeteer of -1 means no override. Any other value picks the player from whom
            // nextPlayer advances.
            if (this.puppeteer != -1) {
                this.currentPlayer = this.puppeteer;
                this.puppeteer = -1;
            }
            this.nextPlayer();
            this.cash = players[currentPlayer].cash;
            this.savings = players[currentPlayer].savings;
            // Negative balances are clamped to zero both locally and on the player record.
            if (this.savings <= 0) {
                this.savings = 0;
                players[currentPlayer].savings = 0;
            }
            if (this.cash <= 0) {
                this.cash = 0;
                players[currentPlayer].cash = 0;
            }
            this.blinkCounter = 10;
            cursorCol = players[currentPlayer].col;
            cursorRow = players[currentPlayer].row;
            // This centres the current player's cell at (120, 240). cellX and cellY are indexed
            // [row][col].
            scrollX = 120 - this.cellX[players[currentPlayer].row][players[currentPlayer].col];
            scrollY = 240 - this.cellY[players[currentPlayer].row][players[currentPlayer].col];
            this.drawBoard();
            this.loopIndex = 0;
            // This positions the sprites of players 0 to 2, so players must hold at least three
            // entries.
            while (this.loopIndex < 3) {
                players[this.loopIndex].x = scrollX + this.cellX[players[this.loopIndex].row][players[this.loopIndex].col] + 10;
                players[this.loopIndex].y = scrollY + this.cellY[players[this.loopIndex].row][players[this.loopIndex].col] + 4;
                ++this.loopIndex;
            }
            this.findBuildingIndex();
            // Only statuses 0, 5 and 6 open the menu. Other statuses stay in state 7 with blinkCounter at
            // 10 and count down again.
            if (players[currentPlayer].status == 0 || players[currentPlayer].status == 6 || players[currentPlayer].status == 5) {
                state = 3;
                if (currentPlayer == activeRuler) {
                    focus = 1;
                } else {
                    focus = 2;
                }
            }
        }
    }
    private void updateState() {
        switch (state) {
            case 1: {
                this.updateWalk();
                break;
            }
            case 2: {
                this.updateDice();
                break;
            }
            case 7: {
                this.updateTurn();
                break;
            }
            case 3: {
                this.updateButtons();
                break;
            }
            case 8: {
                this.updatePhase();
                break;
            }
            case 9: {
                this.updateTick();
                break;
            }
            case 14: {
                // Other subStates of 14 are not advanced here.
                if (subState == 3) {
                    if (this.frameDelay < 0) {
                        this.frameDelay = 25;
                        state = 1;
                        break;
                    }
                    --this.frameDelay;
                    break;
                }
                break;
            }
            // States 12 and 17 are timed waits of about 26 ticks. 12 returns to state 7 with a
            // fresh blinkCounter, and 17 opens the menu with focus 1.
            case 12: {
                if (this.frameDelay < 0) {
                    this.blinkCounter = 10;
                    this.frameDelay = 25;
                    state = 7;
                    break;
                }
                --this.frameDelay;
                break;
            }
            case 17: {
                if (this.frameDelay < 0) {
                    state = 3;
                    focus = 1;
                    this.frameDelay = 25;
                    break;
                }
                --this.frameDelay;
                break;
            }
        }
    }
    private void loadSound() {
        try {
            if (this.mimeType.equals("audio/amr")) {
                this.music = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.amr"), "audio/amr");
            } else if (this.mimeType.equals("audio/midi")) {
                this.music = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
            } else if (this.mimeType.equals("audio/x-wav")) {
                this.music = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.wav"), "audio/x-wav");
            }
            this.music.realize();
            VolumeControl control;
            if ((control = (VolumeControl) this.music.getControl("VolumeControl")) != null) {
                // VolumeControl levels run from 0 to 100.
                control.setLevel(60);
            }
            // Prefetching here shortens the delay when playSound calls start.
            this.music.prefetch();
        } catch (Exception ex) {
        }
    }
    private void playSound() {
        try {
            this.music.start();
        } catch (Exception ex) {
        }
    }
    public final void run() {
        long lastTime;
        long now;
        long delta;
        this.repaint();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException interruptedException) {
        }
        // These two calls have no effect; lastTime is taken on the next line.
        System.currentTimeMillis();
        System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
        while (alive) {
            while (inputEnabled) {
                this.normalizeKey();
                now = System.currentTimeMillis();
                delta = now - lastTime;
                // repaint at most every 50 ms
                if (delta < 50L) continue;
                // Frames are drawn only while needsRedraw is set. With finished, one frame is
                // drawn and needsRedraw is cleared, so each further frame needs needsRedraw set again.
                if (!this.needsRedraw) continue;
                if (this.finished) {
                    this.needsRedraw = false;
                }
                lastTime = now;
                // fps counts frames drawn within the current wall-clock second and restarts at 1
                // when the second changes.
                if (this.lastSecond != System.currentTimeMillis() / 1000L) {
                    this.lastSecond = System.currentTimeMillis() / 1000L;
                    this.fps = 1;
                } else {
                    ++this.fps;
                }
                this.repaint();
                // serviceRepaints blocks until the paint has finished, so frames never queue up.
                this.serviceRepaints();
            }
        }
        // The loop exits only when alive is cleared, and then the whole application exits.
        this.stopMusic();
        Main.exitApp();
    }
    private void playMusic(boolean loop, int trackIndex) {
        InputStream is = null;
        String file = null;
        // Only track 0 has a file. Any other index leaves file null, creation fails and no music
        // plays.
        switch (trackIndex) {
            case 0: {
                file = "/title.mid";
                break;
            }
        }
        // The old player is taken down in the order stop, deallocate, close. Each step has its own
        // try so that one failure does not skip the rest.
        if (bgmPlayer != null) {
            try {
                bgmPlayer.stop();
            } catch (Exception exception) {
            }
            try {
                bgmPlayer.deallocate();
            } catch (Exception exception) {
            }
            try {
                bgmPlayer.close();
            } catch (Exception exception) {
            }
            try {
                bgmPlayer = null;
            } catch (Exception exception) {
            }
        }
        try {
            is = this.getClass().getResourceAsStream(file);
            bgmPlayer = Manager.createPlayer(is, "audio/midi");
            if (loop) {
                // A loop count of -1 repeats forever.
                bgmPlayer.setLoopCount(-1);
            } else {
                bgmPlayer.setLoopCount(1);
            }
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            bgmPlayer.start();
        } catch (Exception exception) {
        }
        try {
            // This runs even when creation failed; a null stream just throws into the empty catch.
            is.close();
        } catch (Exception exception) {
        }
    }
    private void stopMusic() {
        // When bgmPlayer is null, every call throws and is swallowed, so this does nothing.
        try {
            bgmPlayer.stop();
        } catch (Exception exception) {
        }
        try {
            bgmPlayer.deallocate();
        } catch (Exception exception) {
        }
        try {
            bgmPlayer.close();
        } catch (Exception exception) {
        }
        try {
            bgmPlayer = null;
        } catch (Exception exception) {
        }
    }
    public static Image loadImage(String resourcePath) {
        try {
            return Image.createImage(resourcePath);
        } catch (Exception ex) {
            return null;
        }
    }
    private boolean hasSavedGame() {
        try {
            // Opening with create=true leaves an empty store behind on first run. Only a store
            // with at least one record counts as a save.
            this.recordStore = RecordStore.openRecordStore("RichManIII", true);
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
                return false;
            }
        } catch (Exception ex) {
            try {
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException ex2) {
                ex2.printStackTrace();
            }
            return false;
        }
        try {
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e2) {
            e2.printStackTrace();
        }
        return true;
    }
    private void saveGame(ByteArrayOutputStream data) {
        try {
            // This overwrites record 1 of an existing store. If the store or the record is
            // missing, the catch appends the data, creating the store only if it did not open.
            this.recordStore = null;
            this.recordStore = RecordStore.openRecordStore("RichManIII", false);
            byte[] gameData = data.toByteArray();
            this.recordStore.setRecord(1, gameData, 0, gameData.length);
        } catch (RecordStoreException ex) {
            try {
                byte[] gameData;
                if (this.recordStore == null) {
                    this.recordStore = RecordStore.openRecordStore("RichManIII", true);
                }
                gameData = data.toByteArray();
                this.recordStore.addRecord(gameData, 0, gameData.length);
            } catch (RecordStoreException e2) {
                ex.printStackTrace();
            }
        }
        finally {
            try {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            } catch (RecordStoreNotOpenException ex3) {
                ex3.printStackTrace();
            } catch (RecordStoreException ex3) {
                ex3.printStackTrace();
            }
        }
    }
    private DataInputStream loadGameStream() {
        DataInputStream in = null;
        try {
            this.recordStore = RecordStore.openRecordStore("RichManIII", true);
            // getRecord returns a copy, so the stream stays readable after the store is closed.
            // Returns null when reading fails.
            byte[] gameData = this.recordStore.getRecord(1);
            in = new DataInputStream(new ByteArrayInputStream(gameData));
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        finally {
            try {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        return in;
    }
    private void saveRanking(int[] stats) {
        try {
            this.recordStore = RecordStore.openRecordStore("rank", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            // Each stat is written as a 4-byte big-endian int. loadRanking reads back exactly 12
            // of them, and record 1 must already exist, as initRankRecord ensures.
            for (int i = 0; i < stats.length; ++i) {
                out.writeInt(stats[i]);
            }
            byte[] data = byteOut.toByteArray();
            this.recordStore.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }
    private void loadImages() {
        try {
            this.splashImage = Image.createImage("/logo/gameLogo.png");
            this.soundAskImage = Image.createImage("/logo/soundAsk.png");
            this.storyBgImage = Image.createImage("/logo/bg.png");
            this.actorImages = new Image[6];
            int i = 0;
            while (i < 6) {
                this.actorImages[i] = Image.createImage("/logo/logo" + i + ".png");
                ++i;
            }
            this.dialogImage = Image.createImage("/logo/logo51.png");
            this.cityImage = Image.createImage("/logo/logo52.png");
        } catch (Exception ex) {
            return;
        }
    }
    private static void initCoinRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("coin", false);
        } catch (RecordStoreException ex) {
            try {
                // The coin record starts as a single zero byte, which isCoinSaved reads as false.
                byte[] emptyData = new byte[]{0};
                store = RecordStore.openRecordStore("coin", true);
                store.addRecord(emptyData, 0, emptyData.length);
            } catch (Exception exception) {
            }
        }
        finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }
    private static boolean isCoinSaved() {
        RecordStore store;
        block3: {
            store = null;
            try {
                store = RecordStore.openRecordStore("coin", false);
                byte[] data = store.getRecord(1);
                // Only a nonzero first byte counts as saved.
                if (data[0] != 0) break block3;
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }
    private int[] loadRanking() {
        try {
            this.recordStore = RecordStore.openRecordStore("rank", true);
            byte[] record = this.recordStore.getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            int[] rankings = new int[12];
            byte i = 0;
            while (i < 12) {
                rankings[i] = input.readInt();
                ++i;
            }
            int[] nArray = rankings;
            return nArray;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    private void initRankRecord() {
        try {
            this.recordStore = RecordStore.openRecordStore("rank", false);
        } catch (RecordStoreException ex) {
            try {
                this.recordStore = RecordStore.openRecordStore("rank", true);
                // The default layout is 12 ints in three groups of four: entries 0 to 3 are -1 and
                // entries 4 to 11 are 0.
                int[] defaultRank = new int[12];
                byte i = 0;
                while (i < 4) {
                    defaultRank[i] = -1;
                    defaultRank[i + 4] = 0;
                    defaultRank[i + 8] = 0;
                    ++i;
                }
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteOut);
                byte n = 0;
                while (n < defaultRank.length) {
                    out.writeInt(defaultRank[n]);
                    ++n;
                }
                byte[] data = byteOut.toByteArray();
                this.recordStore.addRecord(data, 0, data.length);
                out.close();
                byteOut.close();
            } catch (Exception exception) {
                ex.printStackTrace();
            }
        }
        finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }
    private static Vector wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        String safeText = text == null ? "" : text;
        char[] chars = new char[safeText.length()];
        String segment = null;
        int start = 0;
        int len = 0;
        int curWidth = 0;
        int i = 0;
        while (i < safeText.length()) {
            chars[i] = safeText.charAt(i);
            ++i;
        }
        i = 0;
        while (i < chars.length) {
            if (chars[i] != '\n') {
                if ((curWidth += font.charWidth(chars[i])) > maxWidth) {
                    segment = String.valueOf(chars, start, len);
                    lines.addElement(segment);
                    start += len;
                    len = 1;
                    curWidth = font.charWidth(chars[i]);
                    if (i >= chars.length - 1) {
                        lines.addElement(String.valueOf(chars, start, len));
                    }
                } else if (i >= chars.length - 1) {
                    segment = String.valueOf(chars, start, len + 1);
                    lines.addElement(segment);
                } else {
                    ++len;
                }
            } else {
                segment = String.valueOf(chars, start, len);
                lines.addElement(segment);
                start += len + 1;
                len = 0;
                curWidth = 0;
            }
            ++i;
        }
        return lines;
    }
    private int randomIndex(int modulo) {
        int value = this.random.nextInt();
        int mod = value %= modulo;
        // Negative remainders are flipped, so the result lies in [0, modulo). For example, -7 % 5
        // gives -2, which becomes 2. A modulo of 0 throws ArithmeticException.
        if (mod < 0) {
            mod = value = -value;
        }
        return mod;
    }
    private static byte readByte(InputStream is) {
        byte[] buf = new byte[1];
        try {
            // At end of stream, read returns -1 without throwing and buf stays 0, so this returns
            // 0. Only an exception yields -1, which matches a stored 0xFF byte.
            is.read(buf, 0, 1);
            return buf[0];
        } catch (Exception ex) {
            return -1;
        }
    }
    private String nextEntry() {
        if (this.helpPages == null) {
            this.loadHelpText();
        }
        // The page index wraps both ways: past the end goes to 0 and below 0 goes to the last
        // entry. An empty list still fails, because elementAt(0) throws.
        if (this.helpPage >= this.helpPages.size()) {
            this.helpPage = 0;
        } else if (this.helpPage < 0) {
            this.helpPage = this.helpPages.size() - 1;
        }
        return (String)this.helpPages.elementAt(this.helpPage);
    }
    private void loadHelpText() {
        this.helpPages = new Vector();
        helpPages.removeAllElements();
        helpPages.addElement("\u6e38\u620f\u7b80\u4ecb\n\u4e09\u56fd\u9738\u738b\u4f20\u662f\u4e00\u6b3e\n\u76ca\u667a\u7c7b\u6e38\u620f\n\u9009\u62e9\u5b59\u6743\u3001\n\u5218\u5907\u6216\u66f9\u64cd\u8fdb\u884c\u6e38\u620f\n");
        helpPages.addElement("\u64cd\u4f5c\u8bf4\u660e\n\u65b9\u5411\u952e\uff1a\u5207\u6362\u83dc\u5355\n\u5de6\u952e\uff1a\u786e\u8ba4\n\u53f3\u952e\uff1a\u53d6\u6d88\n\u9053\u5177\u6700\u591a\u4e3a5\u4e2a\n");
        helpPages.addElement("\u89c4\u5219\u8bf4\u660e\u4e4b\u4e00\n\u6e38\u620f\u4e2d\uff0c\u89d2\u8272\u62e5\u6709\n\u73b0\u91d1\u548c\u50a8\u84c4\u4e24\u9879\u5c5e\n\u6027\u3002\u5f53\u4e24\u9879\u4e4b\u548c\u5c0f\n\u4e8e\u96f6\u65f6\uff0c\u8be5\u89d2\u8272\u7834\n\u4ea7\u3002\u4e09\u4f4d\u89d2\u8272\u4e2d\u82e5\n");
        helpPages.addElement("\u89c4\u5219\u8bf4\u660e\u4e4b\u4e8c\n\u6709\u4e24\u4f4d\u7834\u4ea7\uff0c\u5219\u5269\n\u4f59\u7684\u89d2\u8272\u83b7\u5f97\u6e38\u620f\n\u80dc\u5229\u3002\u6392\u884c\u699c\u8bb0\u5f55\n\u80dc\u5229\u65f6\u5206\u6570\u3002\u6e38\u620f\n\u4e2d\uff0c\u4e09\u4f4d\u89d2\u8272\u8f6e\u6d41\n");
        helpPages.addElement("\u89c4\u5219\u8bf4\u660e\u4e4b\u4e09\n\u63b7\u9ab0\u5b50\u6c7a\u5b9a\u884c\u8d70\u6b65\n\u6570\u3002\u652f\u4ed8\u73b0\u91d1\u53ef\u8d2d\n\u7f6e\u623f\u4ea7\u3002\u623f\u4ea7\u5206\u4f4f\n\u5b85\u548c\u7279\u6b8a\u5efa\u7b51\u4e24\u79cd\n\u3002\u4f4f\u5b85\u53ef\u5347\u7d1a\uff0c\u7279\n");
        helpPages.addElement("\u89c4\u5219\u8bf4\u660e\u4e4b\u56db\n\u6b8a\u5efa\u7b51\u94b1\u5e84\u3001\u4e66\u9662\n\u4ee5\u53ca\u5ba2\u6808\u5219\u65e0\u6cd5\u5347\n\u7d1a\u3002\u5efa\u9020\u4e66\u9662\u5efa\u7b51\n\u53ef\u83b7\u5f97\u9053\u5177\u5361\u3002\n");
    }
    private void nextHelpPage() {
        helpPage++;
        if (helpPage >= helpPages.size()) {
            helpPage = 0;
        }
    }
    private void showLoadingScreen() {
        // Setting the canvas that is already current would make MicroEmulator send it a
        // hideNotify, which pauses the game (loadState 4) as it loads.
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        // Dropping these references lets the images be reclaimed before the new data is built.
        this.menuImage = null;
        this.titleImage = null;
        loadState = 1;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        // 16777215 is 0xFFFFFF, white text on the black fill.
        screenGraphics.setColor(16777215);
        // Exactly three players. Every slot is filled below, so no entry stays null.
        this.players = new BuildingData[3];
        this.mapData = new CityMap();
        for (byte counter = 0; counter < 3; counter++) {
            this.players[counter] = new BuildingData();
        }
        this.loadingText = "\u8f7d\u5165\u6570\u636e.....";
        // horizontal free space; halved below to center the text on the 240-wide screen
        this.drawX = 240 - font.stringWidth(this.loadingText);
        this.drawY = 160;
        // Anchor 0 is treated as TOP|LEFT, so x is the left edge. For example, text 100 px wide
        // gives drawX 140 and x 70. y 160 is half of 320.
        screenGraphics.drawString(this.loadingText, this.drawX >> 1, this.drawY, 0);
    }
    /**
     * Clears what a game can leave behind and nothing else resets: a pending puppet move, a park
     * extra turn, a half-typed key code and a pressed action button. players and mapData are made
     * right after this by showLoadingScreen.
     */
    private void prepareGame() {
        puppeteer = -1;
        extraTurn = false;
        codeState = 0;
        showFinger = false;
    }
}
