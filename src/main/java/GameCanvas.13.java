import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int delayBlue;
    public int bigRedBrickY;
    public int dyzarotate;
    public static Graphics screenGraphics;
    /**
     * Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static byte loadState;
    private Display display;
    private String loadingText;
    private Image panelImage2;
    public Image backgroundImage;
    public CityMap showReward;
    public BuildingData[] players;
    public int brickY;
    public int delayRed;
    private Vector eventList;
    private int currentEvent;

        private void loadHelpText() {
        this.eventList = new Vector();
        eventList.removeAllElements();
        eventList.addElement("\u6e38\u620f\u7b80\u4ecb\n\u4e09\u56fd\u9738\u738b\u4f20\u662f\u4e00\u6b3e\n\u76ca\u667a\u7c7b\u6e38\u620f\n\u9009\u62e9\u5b59\u6743\u3001\n\u5218\u5907\u6216\u66f9\u64cd\u8fdb\u884c\u6e38\u620f\n");
        eventList.addElement("\u64cd\u4f5c\u8bf4\u660e\n\u65b9\u5411\u952e\uff1a\u5207\u6362\u83dc\u5355\n\u5de6\u952e\uff1a\u786e\u8ba4\n\u53f3\u952e\uff1a\u53d6\u6d88\n\u9053\u5177\u6700\u591a\u4e3a5\u4e2a\n");
        eventList.addElement("\u89c4\u5219\u8bf4\u660e\u4e4b\u4e00\n\u6e38\u620f\u4e2d\uff0c\u89d2\u8272\u62e5\u6709\n\u73b0\u91d1\u548c\u50a8\u84c4\u4e24\u9879\u5c5e\n\u6027\u3002\u5f53\u4e24\u9879\u4e4b\u548c\u5c0f\n\u4e8e\u96f6\u65f6\uff0c\u8be5\u89d2\u8272\u7834\n\u4ea7\u3002\u4e09\u4f4d\u89d2\u8272\u4e2d\u82e5\n");
        eventList.addElement("\u89c4\u5219\u8bf4\u660e\u4e4b\u4e8c\n\u6709\u4e24\u4f4d\u7834\u4ea7\uff0c\u5219\u5269\n\u4f59\u7684\u89d2\u8272\u83b7\u5f97\u6e38\u620f\n\u80dc\u5229\u3002\u6392\u884c\u699c\u8bb0\u5f55\n\u80dc\u5229\u65f6\u5206\u6570\u3002\u6e38\u620f\n\u4e2d\uff0c\u4e09\u4f4d\u89d2\u8272\u8f6e\u6d41\n");
        eventList.addElement("\u89c4\u5219\u8bf4\u660e\u4e4b\u4e09\n\u63b7\u9ab0\u5b50\u6c7a\u5b9a\u884c\u8d70\u6b65\n\u6570\u3002\u652f\u4ed8\u73b0\u91d1\u53ef\u8d2d\n\u7f6e\u623f\u4ea7\u3002\u623f\u4ea7\u5206\u4f4f\n\u5b85\u548c\u7279\u6b8a\u5efa\u7b51\u4e24\u79cd\n\u3002\u4f4f\u5b85\u53ef\u5347\u7d1a\uff0c\u7279\n");
        eventList.addElement("\u89c4\u5219\u8bf4\u660e\u4e4b\u56db\n\u6b8a\u5efa\u7b51\u94b1\u5e84\u3001\u4e66\u9662\n\u4ee5\u53ca\u5ba2\u6808\u5219\u65e0\u6cd5\u5347\n\u7d1a\u3002\u5efa\u9020\u4e66\u9662\u5efa\u7b51\n\u53ef\u83b7\u5f97\u9053\u5177\u5361\u3002\n");
    }

    /**
     * Wraps from the last page back to 0. loadHelpText must run first, or eventList is null and
     * this throws.
     */
    private void nextHelpPage() {
        currentEvent++;
        if (currentEvent >= eventList.size()) {
            currentEvent = 0;
        }
    }

    /**
     * screenGraphics must already be assigned, or the drawing below throws NullPointerException.
     */
    private void showLoadingScreen() {
        display.setCurrent(this);
        // Dropping these references lets the images be reclaimed before the new data is built.
        this.backgroundImage = null;
        this.panelImage2 = null;
        loadState = 1;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        // 16777215 is 0xFFFFFF, white text on the black fill.
        screenGraphics.setColor(16777215);
        // Exactly three players. Every slot is filled below, so no entry stays null.
        this.players = new BuildingData[3];
        this.showReward = new CityMap();
        for (byte counter = 0; counter < 3; counter++) {
            this.players[counter] = new BuildingData();
        }
        this.loadingText = "\u8f7d\u5165\u6570\u636e.....";
        // horizontal free space; halved below to center the text on the 240-wide screen
        this.brickY = 240 - font.stringWidth(this.loadingText);
        this.delayRed = 160;
        // Anchor 0 is treated as TOP|LEFT, so x is the left edge. For example, text 100 px wide
        // gives brickY 140 and x 70. y 160 is half of 320.
        screenGraphics.drawString(this.loadingText, this.brickY >> 1, this.delayRed, 0);
    }

}
