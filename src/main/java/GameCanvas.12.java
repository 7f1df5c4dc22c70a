import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
    public int counter;
    public String message = "";
    private Main midlet;
    public static boolean paused = false;
    public static boolean dirty = false;
    public static boolean running = true;
    public Image bgImage;
    public Image frameImage;
    public static boolean inputEnabled = false;
    public static boolean alive = false;
    public static Graphics screenGraphics;
    private Image boardImage = null;
    public static int offsetX;
    public static int offsetY2;
    public static byte cursorCol;
    public static byte cursorRow;
    public static byte state;
    public static byte subState;
    public static byte actionType;
    public String message2 = null;
    public static byte focus;
    public static String[] playerNames;
    public Player music;
    public Image bgImage2 = null;
    public Image[] actorImages;
    private byte timer;
    public byte eventResult;
    private int elapsed;
    private byte pendingIndex;
    private int[][] cellX;
    private int[][] cellY;
    private byte bankIndex;
    private byte actionIndex2;
    public BuildingData[] players;
    public byte currentPlayer;
    public byte activeRuler;
    /**
     * cash and activeY mirror players[currentPlayer].width and .height; after changing either
     * copy, write it back to the player, as animateTransfer and updateTurn do, or the next turn
     * reloads stale values.
     */
    public int cash;
    public int activeY;
    public int amount;
    public static byte menuSelection;
    public boolean[] choiceChecked;
    public String[] menuItems2;
    public byte loopIndex;
    private byte phaseTicks;
    public RecordStore recordStore;
    public Random random;
    public static Player bgmPlayer;
    public Image dialogImage;
    public Image cityImage;
    private Vector eventList;
    private int helpPageIndex;
    public int fps;
    public long lastSecond;
    public boolean autoPlay;
    public boolean frameLimited;

    private void animateTransfer() {
        // The timer counts down once per tick. The action fires only after it goes below zero,
        // which is about 26 ticks after it is set to 25, and it is reset to 25 on firing.
        if (this.timer < 0) {
            int amt;
            this.timer = 25;
            switch (actionType) {
                case 1: {
                    amt = this.amount;
                    // Unlike cases 2 and 4, phaseTicks is left at its current value here.
                    state = 7;
                    if (this.cash >= this.amount) {
                        this.cash -= this.amount;
                    } else {
                        // not enough cash: the shortfall is taken from the deposit
                        this.activeY -= (this.amount - this.cash) * 2;
                        amt += this.amount - this.cash;
                        this.cash = 0;
                        players[currentPlayer].height = activeY;
                    }
                    players[currentPlayer].width = this.cash;
                    players[bankIndex].width += amt;
                    break;
                }
                case 2: {
                    // The player pays 1.5 times the amount, the deposit grows by the amount and
                    // the bank's height grows by half of it. With amount 1000, cash drops by 1500,
                    // activeY rises by 1000 and the bank's height rises by 500.
                    this.cash -= this.amount * 3 / 2;
                    this.activeY += this.amount;
                    players[currentPlayer].width = this.cash;
                    players[currentPlayer].height = this.activeY;
                    players[bankIndex].height += this.amount >> 1;
                    state = 7;
                    this.phaseTicks = 5;
                    break;
                }
                case 3: {
                    // This only queues the charge and its message. The timer is reset to 25 below,
                    // so case 4 applies the payment on the next expiry.
                    actionType = 4;
                    this.message2 = new StringBuffer().append("\u652f\u4ed8").append(playerNames[bankIndex]).append("\u94f6\u4e24").append(String.valueOf(this.amount)).toString();
                    break;
                }
                case 4: {
                    players[currentPlayer].kind = 2;
                    players[currentPlayer].statusTurns = 3;
                    amt = this.amount;
                    if (this.cash >= this.amount) {
                        this.cash -= this.amount;
                    } else {
                        // With amount 500 and cash 200, activeY drops by 600 and the bank is
                        // credited 500 + (500 - 400) = 600.
                        this.activeY -= (this.amount - this.cash) * 2;
                        amt += this.amount - this.cash * 2;
                        this.cash = 0;
                        players[currentPlayer].height = activeY;
                    }
                    players[currentPlayer].width = this.cash;
                    players[bankIndex].width += amt;
                    state = 7;
                    this.phaseTicks = 5;
                    break;
                }
            }
            return;
        }
        --this.timer;
    }

    private void settleAccount() {
        if (this.currentPlayer == this.activeRuler) {
            state = 14;
            subState = 1;
            this.menuItems2 = new String[3];
            this.choiceChecked = new boolean[3];
            menuSelection = 0;
            this.menuItems2[0] = "\u5b9a\u671f\u670d\u52a1";
            this.menuItems2[1] = "\u5b58\u94b1";
            this.menuItems2[2] = "\u53d6\u94b1";
            // The selection ends on the last enabled item, or stays at -1 when neither cash nor
            // deposit is above zero. Item 0 is never enabled here.
            menuSelection = -1;
            this.choiceChecked[0] = false;
            if (this.cash > 0) {
                this.choiceChecked[1] = true;
                menuSelection = 1;
            }
            if (this.activeY > 0) {
                this.choiceChecked[2] = true;
                menuSelection = 2;
            }
        } else {
            if (players[currentPlayer].height > 2000) {
                players[currentPlayer].width += players[currentPlayer].height >> 1;
                // The message is built after the halving, so it shows the remaining half. With
                // height 3000, width gains 1500 and height becomes 1500.
                players[currentPlayer].height = players[currentPlayer].height >> 1;
                this.message2 = new StringBuffer().append(playerNames[this.currentPlayer]).append("\u4ece\u94b1\u5e84\u53d6\u51fa").append(String.valueOf(players[currentPlayer].height)).toString();
            } else {
                // The message is built before height is zeroed so that it shows the full amount
                // withdrawn.
                this.message2 = new StringBuffer().append(playerNames[this.currentPlayer]).append("\u4ece\u94b1\u5e84\u53d6\u51fa").append(String.valueOf(players[currentPlayer].height)).toString();
                players[currentPlayer].width += players[currentPlayer].height;
                players[currentPlayer].height = 0;
            }
            state = 14;
            // subState 3 makes updateState wait 25 ticks and then switch to state 1.
            subState = 3;
        }
    }

    private void updateTurn() {
        // While phaseTicks stays at or above zero, the bankruptcy check runs each tick. Once it
        // goes negative, the next player's turn is set up.
        --this.phaseTicks;
        if (this.phaseTicks >= 0) {
            if (players[currentPlayer].width <= 0 && players[currentPlayer].height <= 0) {
                state = 13;
                players[currentPlayer].kind = 4;
                this.message2 = new StringBuffer().append(playerNames[this.currentPlayer]).append("\u56fd\u7834\u5bb6\u4ea1").toString();
                return;
            }
        } else {
            // eventResult of -1 means no override. Any other value picks the player from whom
            // nextPlayerTurn advances.
            if (this.eventResult != -1) {
                this.currentPlayer = this.eventResult;
                this.eventResult = -1;
            }
            this.nextPlayerTurn();
            this.cash = players[currentPlayer].width;
            this.activeY = players[currentPlayer].height;
            // Negative balances are clamped to zero both locally and on the player record.
            if (this.activeY <= 0) {
                this.activeY = 0;
                players[currentPlayer].height = 0;
            }
            if (this.cash <= 0) {
                this.cash = 0;
                players[currentPlayer].width = 0;
            }
            this.phaseTicks = 10;
            cursorCol = players[currentPlayer].stage;
            cursorRow = players[currentPlayer].level;
            // This centres the current player's cell at (120, 240). cellX and cellY are indexed
            // [level][stage].
            offsetX = 120 - this.cellX[players[currentPlayer].level][players[currentPlayer].stage];
            offsetY2 = 240 - this.cellY[players[currentPlayer].level][players[currentPlayer].stage];
            this.drawBoard();
            this.loopIndex = 0;
            // This positions the sprites of players 0 to 2, so players must hold at least three
            // entries.
            while (this.loopIndex < 3) {
                players[this.loopIndex].x = offsetX + this.cellX[players[this.loopIndex].level][players[this.loopIndex].stage] + 10;
                players[this.loopIndex].y = offsetY2 + this.cellY[players[this.loopIndex].level][players[this.loopIndex].stage] + 4;
                ++this.loopIndex;
            }
            this.findRouteIndex();
            // Only kinds 0, 5 and 6 open the menu. Other kinds stay in state 7 with phaseTicks at
            // 10 and count down again.
            if (players[currentPlayer].kind == 0 || players[currentPlayer].kind == 6 || players[currentPlayer].kind == 5) {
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
                this.animateMove();
                break;
            }
            case 2: {
                this.advanceWalk();
                break;
            }
            case 7: {
                this.updateTurn();
                break;
            }
            case 3: {
                this.handleMenu();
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
                    if (this.timer < 0) {
                        this.timer = 25;
                        state = 1;
                        break;
                    }
                    --this.timer;
                    break;
                }
                break;
            }
            // States 12 and 17 are timed waits of about 26 ticks. 12 returns to state 7 with a
            // fresh phaseTicks, and 17 opens the menu with focus 1.
            case 12: {
                if (this.timer < 0) {
                    this.phaseTicks = 10;
                    this.timer = 25;
                    state = 7;
                    break;
                }
                --this.timer;
                break;
            }
            case 17: {
                if (this.timer < 0) {
                    state = 3;
                    focus = 1;
                    this.timer = 25;
                    break;
                }
                --this.timer;
                break;
            }
        }
    }

    /**
     * message holds a MIME type that selects the matching resource. With no match, music keeps its
     * previous value and, when that is null, realize throws and is swallowed, so sound stays off.
     */
    private void loadSound() {
        try {
            if (this.message.equals("audio/amr")) {
                this.music = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.amr"), "audio/amr");
            } else if (this.message.equals("audio/midi")) {
                this.music = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
            } else if (this.message.equals("audio/x-wav")) {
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
                // Frames are drawn only while autoPlay is set. With frameLimited, one frame is
                // drawn and autoPlay is cleared, so each further frame needs autoPlay set again.
                if (!this.autoPlay) continue;
                if (this.frameLimited) {
                    this.autoPlay = false;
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

    /**
     * Returns null when the resource is missing or cannot be decoded, so callers must check.
     */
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
            // missing, the catch creates the store and appends the data instead.
            this.recordStore = RecordStore.openRecordStore("RichManIII", false);
            byte[] gameData = data.toByteArray();
            this.recordStore.setRecord(1, gameData, 0, gameData.length);
        } catch (RecordStoreException ex) {
            try {
                byte[] gameData;
                this.recordStore = RecordStore.openRecordStore("RichManIII", true);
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
            this.bgImage = Image.createImage("/logo/gameLogo.png");
            this.frameImage = Image.createImage("/logo/soundAsk.png");
            this.bgImage2 = Image.createImage("/logo/bg.png");
            this.actorImages = new Image[6];
            int i = 0;
            while (i < 6) {
                this.actorImages[i] = Image.createImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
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

    /**
     * Returns null if the record is missing or shorter than 48 bytes. The finally block still
     * closes the store before either return.
     */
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

    /**
     * A null text gives an empty list. A '\n' forces a break and is not copied into any line. When
     * a character would push the width past maxWidth, it starts the next line.
     */
    private static Vector wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        String safeText = text == null ? "" : text;
        char[] chars = new char[safeText.length()];
        String segment = null;
        int start = 0;
        int len = 0;
        int curWidth = 0;
        int i2 = 0;
        while (i2 < safeText.length()) {
            chars[i2] = safeText.charAt(i2);
            ++i2;
        }
        i2 = 0;
        while (i2 < chars.length) {
            if (chars[i2] != '\n') {
                if ((curWidth += font.charWidth(chars[i2])) > maxWidth) {
                    segment = String.valueOf(chars, start, len);
                    lines.addElement(segment);
                    start += len;
                    len = 1;
                    curWidth = font.charWidth(chars[i2]);
                } else if (i2 >= chars.length - 1) {
                    segment = String.valueOf(chars, start, len);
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
            ++i2;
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
        if (this.eventList == null) {
            this.loadHelpText();
        }
        // The page index wraps both ways: past the end goes to 0 and below 0 goes to the last
        // entry. An empty list still fails, because elementAt(0) throws.
        if (this.helpPageIndex >= this.eventList.size()) {
            this.helpPageIndex = 0;
        } else if (this.helpPageIndex < 0) {
            this.helpPageIndex = this.eventList.size() - 1;
        }
        return (String)this.eventList.elementAt(this.helpPageIndex);
    }
}
