import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public int imgwidth;
    public int imgheight;
    public int lcdWidth;
    public int lcdHeight;
    public static boolean paused = false;
    public static boolean dirty = false;
    public static boolean running = true;
    public Image bgImage;
    public Image frameImage;
    public Image gameMoreImg;
    public Image gameExitImg;
    public static boolean resumeGame = false;
    public static boolean adVisible = false;
    public static boolean gameMoreAd = false;
    public static boolean inputEnabled = false;
    /**
     * 画布
     */
    public static Graphics g;
    private Image boardImage = null;
    public static Graphics boardGraphics = null;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * 按键
     */
    public static int keyCode;
    protected byte phase;
    private Image backImage;
    private Graphics bufferGraphics;
    public static int stepX;
    public static int stepY;
    public static int homeX;
    public static int homeY;
    public static int offsetX;
    public static int offsetY;
    public static byte loadState;
    public static byte state;
    public static byte playPhase;
    public static String[] playerNames;
    private static int subState;
    /**
     * Intro step: 0 is the splash, 1 is the prompt and story, 4 is the title animation and 5
     * builds the main menu.
     */
    private byte lastState = 0;
    public Image bgImage2 = null;
    public Image[] actorImages;
    public static int frameIndex;
    /**
     * The x of the three story slots. Drawing adds 30 (35 for actor 5 in slot marker mode).
     */
    public int[] columnX = {35, 88, 140};
    public int[] specialOffsets;
    /**
     * Each row is read as {img0, y0, img1, y1, img2, y2, delayMs}, where column 6 is the pause
     * before that frame.
     */
    public int[][] eventTable;
    public long lastTickMs;
    public static int frameDelayMs;
    private byte modeFlag;
    private Image titleImage;
    private int timer;
    private Image cardImage;
    public byte[] menuItems;
    public Image backgroundImage;
    public static byte menuIndex;
    private byte menuType;
    private boolean confirmMode;
    private byte menuLevel;
    public MapData mapData;
    public Image[] tileImages;
    private byte[][] occupancy;
    private byte[][] costs;
    private int[][] cellX;
    private int[][] cellY;
    private byte[] cityLevels;
    private Image cardImage2;
    private Image cardImage22;
    private Image cityImage2;
    private Image die4Image;
    private Image die3Image;
    private Image diceIconImage;
    private Image cardIconImage;
    private AnimSprite buttonSprite;
    public AnimSprite[] sprites;
    public Actor[] players;
    public byte currentPlayer;
    public byte activeRuler;
    public int cash;
    public int activeY;
    private int tick;
    private Image cursorImage;
    private Image helpImage;
    public String[] textLines;
    private Image buttonLeftImage;
    private Image buttonRightImage;
    public byte loopIndex;
    public int drawX;
    public int drawY;
    public static Player bgmPlayer;
    public static boolean soundOn;
    public static byte countryId;
    public Image dialogImage;
    public Image cityImage;
    public boolean keyHit;

    /**
     * 理键盘事件
     * Maps the number keys 2/4/5/6/8 onto the matching direction and fire codes; other keys are cleared.
     */
    private static void handleKey() {
        switch (keyCode) {
            case -7:
                keyCode = -7;
                break;
            case -6:
                keyCode = -6;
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

    /**
     * Clearing keyCode on release stops logic that reads the held key.
     */
    public final void keyReleased(int keyCode) {
        GameCanvas.keyCode = 0;
    }

    /**
     * Presses are ignored until inputEnabled. loadState picks the branch: 0 is the intro, 2
     * ignores keys here, 3 is code entry (only in state 3), and 4 is start or resume from the
     * title.
     */
    public final void keyPressed(int key) {
        if (!inputEnabled) {
            return;
        }
        keyCode = key;
        keyHit = true;
        switch (loadState) {
            case 0:
                // On the prompt screen (lastState 1), -6 starts with sound and -7 without. Both
                // end the prompt and set dirty so the story frames can run.
                if (lastState == 1 && keyCode == -6) {
                    dirty = true;
                    running = false;
                    soundOn = true;
                } else if (lastState == 1 && keyCode == -7) {
                    dirty = true;
                    running = false;
                    soundOn = false;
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
                if (dirty && soundOn) {
                    frameIndex++;
                    if (frameIndex == 1) {
                        playSound();
                    }
                    // The bound check is needed because frameIndex can already be past the last
                    // row here.
                    if (frameIndex < eventTable.length) {
                        try {
                            Thread.sleep(eventTable[frameIndex][6]);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Pacing: the first frame only records the time. Later frames sleep the rest
                    // of frameDelayMs, so with 100 ms and 30 ms elapsed the sleep is 70 ms.
                    if (lastTickMs == 0) {
                        lastTickMs = System.currentTimeMillis();
                    } else {
                        long elapsedTime = (System.currentTimeMillis() - lastTickMs);
                        if (elapsedTime < frameDelayMs) {
                            try {
                                Thread.sleep(frameDelayMs - elapsedTime);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        lastTickMs = System.currentTimeMillis();
                    }
                    // After the last frame the title is drawn and the intro moves to the title
                    // animation (lastState 4).
                    if (frameIndex >= eventTable.length) {
                        g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        lastState = 4;
                        if (soundOn) {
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
                        // Digits drive a small code machine: 1, 9, 8, 3 reach subState 4. From
                        // there, 0 and then a digit d gives 5 + d, which applyStageAction turns
                        // into item d. A 1 instead gives 18, which adds item 5 and waits for
                        // another digit. Any 1 pressed before subState 4 restarts the sequence at
                        // 1.
                        case Canvas.KEY_NUM0:
                            if (subState == 4) {
                                subState = 5;
                            } else if (subState == 19) {
                                subState = 20;
                            } else if (subState == 18) {
                                subState = 15;
                            } else {
                                subState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM1:
                            if (subState < 4) {
                                subState = 1;
                            } else if (subState == 4) {
                                subState = 18;
                            } else if (subState == 5) {
                                subState = 6;
                            } else if (subState == 18) {
                                subState = 16;
                            } else if (subState == 20) {
                                subState = 21;
                            }
                            break;
                        case Canvas.KEY_NUM2:
                            if (subState == 5) {
                                subState = 7;
                            } else if (subState == 18) {
                                subState = 17;
                            } else if (subState == 4) {
                                subState = 19;
                            } else if (subState == 20) {
                                subState = 22;
                            } else {
                                subState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM3:
                            if (subState == 3) {
                                subState = 4;
                            } else if (subState == 5) {
                                subState = 8;
                            } else if (subState == 18) {
                                subState = 18;
                            } else if (subState == 20) {
                                subState = 23;
                            } else {
                                subState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM4:
                            if (subState == 5) {
                                subState += 4;
                            } else if (subState == 18) {
                                subState = 19;
                            } else {
                                subState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM6:
                            if (subState == 5) {
                                subState += 6;
                            } else {
                                subState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM7:
                            if (subState == 5) {
                                subState += 7;
                            } else {
                                subState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM8:
                            if (subState == 2) {
                                subState = 3;
                            } else if (subState == 5) {
                                subState += 8;
                            } else {
                                subState = 0;
                            }
                            break;
                        case Canvas.KEY_NUM9:
                            if (subState == 1) {
                                subState = 2;
                            } else if (subState == 5) {
                                subState += 9;
                            } else {
                                subState = 0;
                            }
                            break;
                    }
                    applyStageAction();
                } else {
                    // Leaving state 3 drops any half-typed sequence.
                    subState = 0;
                    break;
                }
                break;
            case 4:
                // keyCode is cleared after a match so the same press cannot also satisfy a later
                // check in this block. MediaException from the music is ignored so input is still
                // enabled.
                if (keyCode == -6 && !resumeGame && !paused) {
                    if (soundOn) {
                        try {
                            bgmPlayer.start();
                        } catch (MediaException e) {
                        }
                    }
                    inputEnabled = true;
                    loadState = 2;
                    keyCode = 0;
                }
                if (keyCode == -6 && resumeGame) {
                    if (soundOn) {
                        try {
                            bgmPlayer.start();
                        } catch (MediaException e) {
                        }
                    }
                    inputEnabled = true;
                    loadState = 3;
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

    private void applyStageAction() {
        boolean addBuilding = false;
        int action = 0;
        // subState minus 5 picks the effect. 6–9 and 11–14 give items 1–4 and 6–9. 15–17 give
        // items 10–12, and 18 gives item 5. 21–23 zero the size of players 0–2. 5 and 19 give
        // nothing.
        switch (subState - 5) {
            case 1:
                addBuilding = true;
                action = 1;
                break;
            case 2:
                addBuilding = true;
                action = 2;
                break;
            case 3:
                addBuilding = true;
                action = 3;
                break;
            case 4:
                addBuilding = true;
                action = 4;
                break;
            case 6:
                addBuilding = true;
                action = 6;
                break;
            case 7:
                addBuilding = true;
                action = 7;
                break;
            case 8:
                addBuilding = true;
                action = 8;
                break;
            case 9:
                addBuilding = true;
                action = 9;
                break;
            case 10:
                addBuilding = true;
                action = 10;
                break;
            case 11:
                addBuilding = true;
                action = 11;
                break;
            case 12:
                addBuilding = true;
                action = 12;
                break;
            case 13:
                addBuilding = true;
                action = 5;
                break;
            case 16:
                players[0].height = 0;
                players[0].width = 0;
                // The current player's cash and activeY mirror that player, so they are zeroed as
                // well.
                if (currentPlayer == 0) {
                    cash = 0;
                    activeY = 0;
                }
                break;
            case 17:
                players[1].height = 0;
                players[1].width = 0;
                if (currentPlayer == 1) {
                    cash = 0;
                    activeY = 0;
                }
                break;
            case 18:
                players[2].height = 0;
                players[2].width = 0;
                if (currentPlayer == 2) {
                    cash = 0;
                    activeY = 0;
                }
                break;
        }
        if (addBuilding) {
            // put the value into the current player's first empty slot
            loopIndex = 0;
            // There are at most five slots. When all five hold a nonzero value, the item is
            // silently dropped.
            while (loopIndex < 5) {
                if (players[currentPlayer].data[loopIndex] == 0) {
                    players[currentPlayer].data[loopIndex] = (byte) action;
                    break;
                }
                loopIndex++;
            }
        }
        // Finished codes go back to 0. 18, 19 and 20 are kept because they are mid-sequence
        // states: 18 both adds item 5 and still accepts 0, 1, 2, 3 or 4 next. 19 accepts 0, and 20
        // accepts 1, 2 or 3.
        if (subState > 5 && subState != 5 && subState != 18 && subState != 19 && subState != 20) {
            subState = 0;
        }
    }

    /**
     * Intro sequence: splash, animated story frames, title with menu strips sliding in, then the main menu.
     */
    private void drawIntro() {
        // The splash stays for 21 paints. loopIndex is then reset in step 1, so the title
        // animation starts counting from 0.
        if (lastState == 0) {
            loopIndex++;
            g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (loopIndex > 20) {
                lastState = 1;
            }
        }
        if (lastState == 1) {
            loopIndex = 0;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            if (running) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(frameImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            // frameIndex also advances here, once per paint, while dirty is set.
            if (dirty) {
                frameIndex++;
                if (frameIndex >= eventTable.length) {
                    if (soundOn) {
                        playMusic(true, 0);
                    }
                    dirty = false;
                    lastState = 4;
                }
                g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
                g.setColor(0);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                // This centres the imgwidth by imgheight scene on the display: a 240-wide display
                // and a 180-wide scene give a 30 px shift.
                g.translate((lcdWidth - imgwidth) / 2, (lcdHeight - imgheight) / 2);
                g.drawImage(bgImage2, 30, 50, 0);
                if (frameIndex >= eventTable.length) {
                    return;
                }
                // each frame holds up to three (image, y offset) pairs, -1 meaning empty
                for (int i = 0; i < 3; i++) {
                    if (eventTable[frameIndex][i * 2] != -1) {
                        int x = columnX[i];
                        // Images 3 and 4 are pinned to the left and right columns whatever slot
                        // they sit in.
                        if (eventTable[frameIndex][i * 2] == 3) {
                            x = columnX[0];
                        } else if (eventTable[frameIndex][i * 2] == 4) {
                            x = columnX[2];
                        }
                        // Image 5 is a marker. Its y value is matched against specialOffsets to
                        // pick the dialog, actor 5 or the city image. nudge moves slots 1 and 2
                        // one pixel left.
                        if (eventTable[frameIndex][i * 2] == 5) {
                            int[] nudge = {0, -1, -1};
                            if (eventTable[frameIndex][i * 2 + 1] == specialOffsets[0]) {
                                g.drawImage(dialogImage, x + nudge[i] + 30, 123, Graphics.TOP | Graphics.HCENTER);
                            } else if (eventTable[frameIndex][i * 2 + 1] == specialOffsets[1]) {
                                g.drawImage(actorImages[eventTable[frameIndex][i * 2]], x + 35, 150, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (eventTable[frameIndex][i * 2 + 1] == specialOffsets[2]) {
                                g.drawImage(cityImage, x + nudge[i] + 30, 122, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            g.drawImage(actorImages[eventTable[frameIndex][i * 2]], x + 30, eventTable[frameIndex][i * 2 + 1] + 150, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            return;
        }
        // Images load lazily. A failed load leaves the field null, so it is tried again on the
        // next paint.
        if (lastState == 4) {
            if (titleImage == null) {
                titleImage = loadImage("/title.png");
            }
            if (gameMoreImg == null) {
                try {
                    gameMoreImg = Image.createImage("/logo/gamemore.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (gameExitImg == null) {
                try {
                    gameExitImg = Image.createImage("/logo/gameexit.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            dirty = false;
            drawX = 3;
            drawY = 268;
            int col = 0;
            int row = 0;
            drawX += 26 * loopIndex;
            drawY += -26 * loopIndex;
            g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            // Paints 0–4 show only the title. Paints 5–9 slide three 76×26 strips cut from
            // backgroundImage in towards x 77, and 8 and 9 are the resting position. With a clip
            // at y 206 and the image at y 180, sheet rows 26–51 show.
            switch (loopIndex) {
                case 5:
                    g.setClip(20, 180, 76, 26);
                    g.drawImage(backgroundImage, 20, 180, Graphics.TOP | Graphics.LEFT);
                    g.setClip(120, 206, 76, 26);
                    g.drawImage(backgroundImage, 120, 180, Graphics.TOP | Graphics.LEFT);
                    g.setClip(8, 230, 76, 26);
                    g.drawImage(backgroundImage, 8, 154, Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                    g.setClip(56, 180, 76, 26);
                    g.drawImage(backgroundImage, 56, 180, Graphics.TOP | Graphics.LEFT);
                    g.setClip(71, 206, 76, 26);
                    g.drawImage(backgroundImage, 71, 180, Graphics.TOP | Graphics.LEFT);
                    g.setClip(50, 230, 76, 26);
                    g.drawImage(backgroundImage, 50, 154, Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    g.setClip(64, 180, 76, 26);
                    g.drawImage(backgroundImage, 64, 180, Graphics.TOP | Graphics.LEFT);
                    g.setClip(58, 206, 76, 26);
                    g.drawImage(backgroundImage, 58, 180, Graphics.TOP | Graphics.LEFT);
                    g.setClip(63, 230, 76, 26);
                    g.drawImage(backgroundImage, 63, 154, Graphics.TOP | Graphics.LEFT);
                    break;
                case 8:
                case 9:
                    g.setClip(77, 180, 76, 26);
                    g.drawImage(backgroundImage, 77, 180, Graphics.TOP | Graphics.LEFT);
                    g.setClip(77, 206, 76, 26);
                    g.drawImage(backgroundImage, 77, 180, Graphics.TOP | Graphics.LEFT);
                    g.setClip(77, 230, 76, 26);
                    g.drawImage(backgroundImage, 74, 154, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            loopIndex++;
            // Ten paints (loopIndex 0–9), then the menu is built.
            if (loopIndex >= 10) {
                lastState = 5;
            }
            return;
        }
        if (lastState == 5) {
            dirty = false;
            // Each entry is both the item id and its strip row in backgroundImage (row × 25).
            // Setting loadState 2 makes keyPressed ignore keys.
            menuItems = new byte[6];
            menuItems[0] = 0;
            menuItems[1] = 1;
            menuItems[2] = 2;
            menuItems[3] = 3;
            menuItems[4] = 4;
            menuItems[5] = 5;
            loadState = 2;
            confirmMode = false;
            menuIndex = 0;
        }
    }

    /**
     * The two bottom corners, each 30×32, send -21 and -22. On the exit screen the two buttons do
     * the same. A touch at x 14–30, y 288–307 lies in both areas and sends -21 twice.
     */
    public final void pointerPressed(int x, int y) {
        if (x > 0 && x < 30 && y > 288 && y < 320) {
            keyPressed(-21);
        }
        if (x > 208 && x < 240 && y > 288 && y < 320) {
            keyPressed(-22);
        }
        // confirmMode is tested first, so menuItems is never read before lastState 5 has built it.
        if (confirmMode && menuItems[menuIndex] == 5) {
            if (x > 14 && x < 61 && y > 282 && y < 307) {
                keyPressed(-21);
            }
            if (x > 178 && x < 228 && y > 282 && y < 307) {
                keyPressed(-22);
            }
        }
    }

    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private void drawMenu() {
        // The intro images are dropped on every menu paint so they can be collected. actorImages
        // becomes a fresh array of six nulls.
        bgImage = null;
        frameImage = null;
        bgImage2 = null;
        actorImages = new Image[6];
        for (int i = 0; i < 6; i++) {
            actorImages[i] = null;
        }
        dialogImage = null;
        cityImage = null;
        g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        switch (menuType) {
            case 1:
            case 2: {
                if (confirmMode) {
                    switch (menuItems[menuIndex]) {
                        case 1:
                            drawDialog();
                            break;
                        case 2:
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            g.setColor(255, 255, 255);
                            g.setFont(menuFont);
                            g.drawString("关于:", 0, 0, 0);
                            g.drawString("示例游戏软件", 0, 50, 0);
                            g.drawString("工作室", 0, 100, 0);
                            g.drawString("客服电话：000-00000000", 0, 150, 0);
                            g.drawString("客服邮箱：", 0, 200, 0);
                            g.drawString("support@mail.example", 0, 250, 0);
                            g.drawString("返回", 190, 280, 0);
                            break;
                        case 4:
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            g.setColor(255, 255, 255);
                            g.setFont(menuFont);
                            g.drawString("设置", 90, 100, Graphics.BOTTOM | Graphics.LEFT);
                            g.drawString("确认", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                            g.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                            if (soundOn) {
                                g.drawString("关", 100, 160, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            if (!soundOn) {
                                g.drawString("开", 100, 160, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            break;
                        case 5:
                            g.setClip(0, 0, 240, 320);
                            g.drawImage(gameExitImg, 0, 0, 0);
                            if (gameMoreAd) {
                                g.setClip(0, 0, 240, 320);
                                g.drawImage(gameMoreImg, 0, 0, 0);
                                adVisible = false;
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
                            g.setClip(77, drawY - 30, 76, 25);
                            if (menuIndex == loopIndex) {
                                // The highlighted strip comes from 10 rows further down the sheet:
                                // item 2 selected shows sheet rows 300–324 instead of 50–74.
                                g.drawImage(backgroundImage, 77, drawY - (menuItems[loopIndex] + 10) * 25 - 30, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(backgroundImage, 77, drawY - menuItems[loopIndex] * 25 - 30, Graphics.TOP | Graphics.LEFT);
                            }
                            drawY += 29;
                            loopIndex++;
                        }
                        g.setClip(0, 0, 240, 320);
                        // drawY has already advanced by length × 29, so this gives start − 20 +
                        // menuIndex × 29. For 6 entries at index 0 that is 160.
                        buttonSprite.paint(g, 120, drawY - menuItems.length * 29 - 20 + menuIndex * 29, Graphics.TOP | Graphics.LEFT);
                    }
                    if (menuType == 2) {
                        loopIndex = 0;
                        while (loopIndex < menuItems.length) {
                            g.setClip(77, drawY - 30, 76, 25);
                            if (menuIndex == loopIndex) {
                                g.drawImage(backgroundImage, 77, drawY - (menuItems[loopIndex] + 10) * 25 - 30, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(backgroundImage, 77, drawY - menuItems[loopIndex] * 25 - 30, Graphics.TOP | Graphics.LEFT);
                            }
                            drawY += 29;
                            loopIndex++;
                        }
                        g.setClip(0, 0, 240, 320);
                        buttonSprite.paint(g, 120, drawY - menuItems.length * 29 - 20 + menuIndex * 29, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 3:
            case 4: {
                g.setColor(255, 220, 135);
                g.fillRect(0, 275, 240, 20);
                g.drawImage(buttonLeftImage, 6, 278, Graphics.TOP | Graphics.LEFT);
                g.drawImage(buttonRightImage, 234, 278, Graphics.TOP | Graphics.RIGHT);
                // Only the highlighted ruler's sprite advances, so only it animates.
                sprites[activeRuler].advance();
                String name = "";
                if (menuType == 4) {
                    g.drawImage(tileImages[6], 97, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[9], 97, 214, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[6], 77, 229, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[6], 149, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[13], 149, 214, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[6], 129, 229, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[6], 201, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[7], 201, 214, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[6], 181, 229, Graphics.BOTTOM | Graphics.RIGHT);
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
                    sprites[activeRuler].paint(g, 5 + countryId * 52, 213, Graphics.BOTTOM | Graphics.HCENTER);
                    buttonSprite.paint(g, 5 + countryId * 52, 204, Graphics.TOP | Graphics.LEFT);
                } else if (menuType == 3) {
                    g.drawImage(tileImages[1], 97, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[6], 77, 229, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[2], 149, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[6], 129, 229, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(tileImages[3], 201, 220, Graphics.BOTTOM | Graphics.RIGHT);

                    g.drawImage(tileImages[6], 181, 229, Graphics.BOTTOM | Graphics.RIGHT);

                    sprites[0].paint(g, 57, 213, Graphics.BOTTOM | Graphics.HCENTER);
                    sprites[1].paint(g, 111, 213, Graphics.BOTTOM | Graphics.HCENTER);
                    sprites[2].paint(g, 161, 213, Graphics.BOTTOM | Graphics.HCENTER);

                    name = "人物 :" + playerNames[activeRuler];
                    buttonSprite.paint(g, 57 + activeRuler * 52, 204, Graphics.TOP | Graphics.LEFT);
                }
                drawX = font.stringWidth(name);
                // Shift binds looser than minus, so this is (240 − width) / 2. A width of 60 gives
                // 90.
                drawX = 240 - drawX >> 1;
                g.setFont(font);
                g.setColor(85, 73, 45);
                g.drawString(name, drawX, 278, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }


    /**
     * Keys -1 to -4 set an isometric step of ±20 by ±10. The step fields keep their values, so
     * every call moves the view by the last step. -7 returns to the home offsets and switches to
     * board play.
     */
    private void updateScroll() {
        switch (keyCode) {
            case -7:
                offsetX = homeX;
                offsetY = homeY;
                drawBoard();
                playPhase = 1;
                loadState = 3;
                break;
            case -4:
                stepX = -20;
                stepY = -10;
                phase = 4;
                break;
            case -3:
                stepX = 20;
                stepY = 10;
                phase = 3;
                break;
            case -2:
                stepX = 20;
                stepY = -10;
                phase = 2;
                break;
            case -1:
                stepX = -20;
                stepY = 10;
                phase = 1;
                break;
        }
        offsetX = offsetX + stepX;
        offsetY = offsetY + stepY;
    }

    /**
     * Drops the board-phase images, arrays and players so they can be collected. They must all be
     * rebuilt before the board is drawn again, including the static boardGraphics.
     */
    private void releaseResources() {
        textLines = null;
        mapData = null;
        occupancy = null;
        costs = null;
        cellX = null;
        cellY = null;
        cityLevels = null;
        cityImage2 = null;
        die4Image = null;
        die3Image = null;
        diceIconImage = null;
        cardIconImage = null;
        cardImage2 = null;
        cardImage22 = null;
        backImage = null;
        bufferGraphics = null;
        boardImage = null;
        boardGraphics = null;
        players = null;
        cursorImage = null;
        helpImage = null;
        cardImage = null;
    }
}
