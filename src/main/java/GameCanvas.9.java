import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
  public int tickCount;
  public int keyState;
  public int lastKey;
  public static final Font menuFont = Font.getFont(64, 0, 8);
  public static boolean paused = false;
  public static boolean dirty2 = false;
  public static boolean soundOn = false;
  public static boolean inputEnabled = false;
  public static Graphics screenGraphics;
  private Image boardImage = null;
  public static final Font font = Font.getFont(0, 0, 8);
  private byte loadProgress;
  private boolean animating;
  public static int frameCount;
  public static int overlayY;
  public static int offsetX;
  public static int offsetY2;
  public static byte colIndex;
  public static byte cursorRow;
  public static byte loadState;
  public static byte state;
  public static byte subState;
  public static byte phase2;
  public static byte eventType;
  public static byte actionState;
  public static byte actionType;
  public String message2 = null;
  public static byte focus;
  public static byte actionMode;
  public static String[] actionNames;
  public static String[] playerNames;
  private static int randomState;
  private byte menuCursor = 0;
  private AnimatedSprite animation;
  private Image cardImage;
  private byte actionIndex;
  public byte[] menuItems;
  private boolean confirmMode;
  public GameMap mapData;
  private int[][] cellX;
  private int[][] cellY;
  private byte dialogStep;
  private byte dialogLine;
  private byte scrollStep;
  private byte blinkTimer;
  private byte shakeTimer;
  private Image cardImage2;
  private Image cardImage22;
  private byte animFrame;
  private byte animPhase;
  private byte menuState;
  private byte delayTicks;
  private byte effectFrame;
  private Image cityIcon;
  private Image cityImage2;
  private Image die4Image;
  private Image die3Image;
  private Image diceIconImage;
  private Image cardIconImage;
  private AnimatedSprite buttonSprite;
  private byte[] entryRows;
  private byte[] entryCols;
  public byte currentCell;
  private byte bankIndex;
  private byte actionIndex2;
  public AnimatedSprite[] sprites;
  public PlayerState[] players;
  public byte currentPlayer;
  public byte activeRuler;
  private byte[] order;
  public int cash;
  public int activeY;
  public int amount;
  public byte[] amounts;
  public byte digitIndex;
  private int baseCost;
  private Image cursorImage;
  private Image helpImage;
  private Image cloudImage;
  public static byte menuSelection;
  public boolean[] choiceChecked;
  public String[] menuItems2;
  private Image panelImage;
  private Image buttonLeftImage;
  private Image buttonRightImage;
  public byte loopIndex;
  public byte innerIndex;
  public byte swapTemp;
  public byte curY;
  private byte pauseTicks;
  public int drawX;
  public int drawY;
  public byte adjX;
  public byte adjY;
  public static Player bgmPlayer;
  public static boolean menuOpen;

  private static void showContinuePrompt() {
    if (!paused) {
      if (menuOpen) {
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
      screenGraphics.drawString("按左键继续", 120, 160, 17);
    }
    inputEnabled = true;
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 320);
    screenGraphics.setColor(16777215);
    screenGraphics.drawString("按左键继续", 120, 160, 17);
  }
  
  private void drawGame()
  {
    switch (state)
    {
    case 1: 
      paintTiles();
      // The flag flips on every frame painted in state 1, so anything reading it alternates frame
      // by frame.
      animating = (!animating);
      break;
    default: 
      screenGraphics.drawImage(boardImage, 0, 12, 0);
    }
    mapData.paint(screenGraphics);
    loopIndex = ((byte)0);
    // Sprites are drawn in the sequence held in order, so a later entry overlaps an earlier one;
    // order must hold three valid player indexes.
    while (loopIndex < 3)
    {
      innerIndex = order[loopIndex];
      // Only kinds 0, 5, 6 and 7 are drawn; any other kind leaves that player off this frame.
      switch (players[innerIndex].kind)
      {
      case 0: 
      case 5: 
      case 6: 
        // Anchor 36 is BOTTOM|LEFT, so the point given is the sprite's lower-left corner; each
        // variant step lifts it 6 px.
        sprites[innerIndex].paint(screenGraphics, players[innerIndex].x, players[innerIndex].y - players[innerIndex].variant * 6, 36);
        break;
      case 7: 
        sprites[innerIndex].paint(screenGraphics, players[innerIndex].x, players[innerIndex].y - players[innerIndex].variant * 6, 36);
        // Kind 7 also shows the extra animation 32 px higher, advancing it once per painted frame.
        animation.paint(screenGraphics, players[innerIndex].x, players[innerIndex].y - players[innerIndex].variant * 6 - 32, 36);
        animation.advance();
      }
      loopIndex = ((byte)(loopIndex + 1));
    }
    drawTopBar();
    drawStatusIcon();
    switch (state)
    {
    case 8: 
      switch (phase2)
      {
      case 1: 
        switch (eventType)
        {
        case 1: 
          drawMenu2();
          break;
        case 2: 
          drawMenu2();
        }
        break;
      case 2: 
        switch (actionState)
        {
        case 1: 
          drawMenu2();
          break;
        case 2: 
          drawMenu2();
          break;
        case 3: 
          drawMenu2();
          break;
        case 4: 
          drawMenu2();
          break;
        case 5: 
          drawMenu2();
          break;
        case 6: 
          drawPlayerPanel();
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
        drawRollResults();
        screenGraphics.drawImage(buttonLeftImage, 2, 295, 20);
        screenGraphics.drawImage(buttonRightImage, 238, 295, 24);
        // Example: with three items and actionIndex 2, the marker goes at 183 - 1*18 = 165.
        buttonSprite.paint(screenGraphics, 183 - (menuItems.length - actionIndex) * 18, 289, 20);
        screenGraphics.setFont(font);
        screenGraphics.setColor(7144065);
        // Item values are 1-based, so value 1 names actionNames[0].
        screenGraphics.drawString(actionNames[(menuItems[actionIndex] - 1)], 20, 292, 0);
        break;
      case 2: 
        drawRollResults();
        drawMenu2();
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
        screenGraphics.drawImage(buttonLeftImage, 2, 295, 20);
        screenGraphics.drawImage(buttonRightImage, 238, 295, 24);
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
      if ((menuSelection == 1) && (confirmMode))
      {
        drawDialog();
        break;
      }
      drawMenu2();
      break;
    case 11: 
      drawMenu2();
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
        drawMenu2();
        break;
      case 2: 
        drawPlayerPanel();
        break;
      case 3: 
        drawHint();
      }
      break;
    case 15: 
      drawMenu2();
      break;
    case 16: 
      drawMenu2();
      break;
    case 17: 
      drawHint();
      break;
    case 18: 
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      screenGraphics.setColor(16777215);
      screenGraphics.drawString("是否返回主菜单？", 120, 160, 17);
      screenGraphics.drawString("是", 0, 320, 36);
      screenGraphics.drawString("否", 240, 320, 40);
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
    frameCount = 0;
    overlayY = 0;
  }
  private void drawHint()
  {
    screenGraphics.drawImage(buttonLeftImage, 1, 311, 36);
    screenGraphics.setFont(font);
    screenGraphics.setColor(7144065);
    screenGraphics.drawString(message2, 18, 310, 36);
  }
  private void drawHintWithButtons()
  {
    screenGraphics.setFont(font);
    screenGraphics.setColor(7144065);
    screenGraphics.drawImage(buttonLeftImage, 2, 311, 36);
    screenGraphics.drawImage(buttonRightImage, 238, 311, 40);
    screenGraphics.drawString(message2, 18, 310, 36);
  }
  private void drawPlayerPanel()
  {
    screenGraphics.setColor(16777215);
    screenGraphics.drawImage(panelImage, 76, 124, 20);
    screenGraphics.fillRect(78, 136, 83, 16);
    if (menuSelection == 1)
    {
      screenGraphics.setClip(79, 135, 18, 13);
      screenGraphics.drawImage(cursorImage, 97, 137, 24);
    }
    else
    {
      screenGraphics.setClip(87, 138, 10, 11);
      screenGraphics.drawImage(cursorImage, 87, 138, 20);
    }
    screenGraphics.setClip(0, 0, 240, 320);
    drawX = 145;
    drawY = 140;
    loopIndex = ((byte)0);
    while (loopIndex < 6)
    {
      screenGraphics.setClip(drawX, drawY, 8, 7);
      byte localByte = amounts[loopIndex];
      // Shifting the strip left by digit*8 inside the 8x7 clip shows that digit, so each amounts
      // entry must be 0 to 9.
      screenGraphics.drawImage(cloudImage, drawX - localByte * 8, drawY, 20);
      drawX -= 8;
      loopIndex = ((byte)(loopIndex + 1));
    }
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.drawImage(buttonLeftImage, 78, 178, 20);
    screenGraphics.drawImage(buttonRightImage, 160, 178, 24);
    buttonSprite.paint(screenGraphics, 120, 102, 20);
    // digitIndex 0 gives x 149, the middle of the rightmost digit cell (145 to 152); each higher
    // index moves the arrows 8 px left, to 109 at index 5.
    drawArrow(1, 149 - 8 * digitIndex, 135, 16728128, 3);
    drawArrow(2, 149 - 8 * digitIndex, 152, 16728128, 3);
  }
  // Draws a small triangle line by line; the first argument selects its direction (1 to 4).
  private static void drawArrow(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    // Line n (counting from 0) spans 2n+1 pixels, so size 3 gives rows of 1, 3 and 5. Direction 1
    // widens downward from the apex, 2 widens upward, 3 widens to the right, and 4 widens to the
    // left. Any other direction redraws the single apex point.
    screenGraphics.setColor(paramInt4);
    int i = paramInt2;
    int j = paramInt3;
    int k = paramInt2;
    int m = paramInt3;
    int n = 0;
    while (n < paramInt5)
    {
      screenGraphics.drawLine(i, j, k, m);
      switch (paramInt1)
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
  private void drawMenu2()
  {
    // The list is drawn only while the current player is the active ruler.
    if (currentPlayer == activeRuler)
    {
      screenGraphics.drawImage(panelImage, 76, 124, 20);
      screenGraphics.drawImage(buttonLeftImage, 78, 178, 20);
      screenGraphics.drawImage(buttonRightImage, 160, 178, 24);
      int i = 0;
      // Shift binds looser than minus, so the whole difference is halved. Example: three items
      // give rows at y 129, 145 and 161. x = (240 - width) >> 1 centres each string.
      int j = 275 - 16 * menuItems2.length >> 1;
      screenGraphics.setFont(font);
      for (int k = 0; k < menuItems2.length; k++)
      {
        i = 240 - font.stringWidth(menuItems2[k]) >> 1;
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
        screenGraphics.drawString(menuItems2[k], i, j, 0);
      }
      buttonSprite.paint(screenGraphics, 120, drawY, 20);
    }
  }
  private void drawTopBar()
  {
    screenGraphics.drawImage(cityImage2, 0, 0, 0);
    screenGraphics.drawImage(cityIcon, 0, 320, 36);
    // Focus 1 to 4 marks one of the four icons by drawing it 5 px lower, moves the cursor sprite
    // over it and labels the left soft key. Any other value draws the icons at rest with no label.
    switch (focus)
    {
    case 1: 
      screenGraphics.drawImage(diceIconImage, 126, 30, 36);
      screenGraphics.drawImage(cardIconImage, 151, 25, 36);
      screenGraphics.drawImage(die3Image, 176, 25, 36);
      screenGraphics.drawImage(die4Image, 199, 25, 36);
      buttonSprite.paint(screenGraphics, 132, 26, 20);
      screenGraphics.setColor(7144065);
      screenGraphics.drawString("投骰", 20, 296, 0);
      screenGraphics.drawImage(buttonLeftImage, 3, 295, 20);
      break;
    case 2: 
      screenGraphics.drawImage(diceIconImage, 127, 25, 36);
      screenGraphics.drawImage(cardIconImage, 151, 30, 36);
      screenGraphics.drawImage(die3Image, 176, 25, 36);
      screenGraphics.drawImage(die4Image, 199, 25, 36);
      buttonSprite.paint(screenGraphics, 160, 26, 20);
      screenGraphics.setColor(7144065);
      screenGraphics.drawString("锦囊", 20, 296, 0);
      screenGraphics.drawImage(buttonLeftImage, 3, 295, 20);
      break;
    case 3: 
      screenGraphics.drawImage(diceIconImage, 127, 25, 36);
      screenGraphics.drawImage(cardIconImage, 151, 25, 36);
      screenGraphics.drawImage(die3Image, 176, 25, 36);
      screenGraphics.drawImage(die4Image, 198, 30, 36);
      buttonSprite.paint(screenGraphics, 206, 26, 20);
      screenGraphics.setColor(7144065);
      screenGraphics.drawString("系统", 20, 296, 0);
      screenGraphics.drawImage(buttonLeftImage, 3, 295, 20);
      break;
    case 4: 
      screenGraphics.drawImage(diceIconImage, 127, 25, 36);
      screenGraphics.drawImage(cardIconImage, 151, 25, 36);
      screenGraphics.drawImage(die3Image, 175, 30, 36);
      screenGraphics.drawImage(die4Image, 199, 25, 36);
      buttonSprite.paint(screenGraphics, 182, 26, 20);
      screenGraphics.setColor(7144065);
      screenGraphics.drawString("音乐", 20, 296, 0);
      screenGraphics.drawImage(buttonLeftImage, 3, 295, 20);
      break;
    default: 
      screenGraphics.drawImage(diceIconImage, 127, 25, 36);
      screenGraphics.drawImage(cardIconImage, 151, 25, 36);
      screenGraphics.drawImage(die3Image, 176, 25, 36);
      screenGraphics.drawImage(die4Image, 198, 25, 36);
    }
    // Two clip windows show two parts of cursorImage as the icons beside the cash and activeY
    // counters.
    screenGraphics.setClip(5, 4, 10, 11);
    screenGraphics.drawImage(cursorImage, 5, 4, 20);
    screenGraphics.setClip(2, 20, 18, 13);
    screenGraphics.drawImage(cursorImage, 20, 20, 24);
    drawNumber(53, 5, cash);
    drawNumber(53, 21, activeY);
  }
  // Draws a number right-aligned from a digit strip; values of 100000 and more are shown in thousands with a suffix image.
  private void drawNumber(int paramInt1, int paramInt2, int paramInt3)
  {
    // Digits are 8x7 cells of the cloudImage strip, drawn right to left from x. Example: 1234 at x
    // 53 puts 4 at 53, 3 at 45, 2 at 37 and 1 at 29. Example: 250000 becomes 250; the suffix image
    // takes x 53, then 0 goes at 45, 5 at 37 and 2 at 29. The thousands value is truncated, so
    // 250999 also shows 250.
    int i;
    if (paramInt3 >= 100000)
    {
      i = paramInt3 / 1000;
      screenGraphics.drawImage(helpImage, paramInt1, paramInt2 - 2, 20);
      // Starting at 1 puts the first digit one cell left of the suffix image.
      loopIndex = ((byte)1);
      while (i >= 10)
      {
        int j = i % 10;
        i /= 10;
        // This method writes the shared loopIndex and drawX fields, so it must not be called
        // inside a loop that counts with loopIndex.
        drawX = (paramInt1 - 8 * loopIndex);
        screenGraphics.setClip(drawX, paramInt2, 8, 7);
        drawX -= j * 8;
        screenGraphics.drawImage(cloudImage, drawX, paramInt2, 20);
        loopIndex = ((byte)(loopIndex + 1));
      }
      drawX = (paramInt1 - 8 * loopIndex);
      screenGraphics.setClip(drawX, paramInt2, 8, 7);
      drawX -= i * 8;
      screenGraphics.drawImage(cloudImage, drawX, paramInt2, 20);
    }
    else
    {
      loopIndex = ((byte)0);
      for (i = paramInt3; i >= 10; i /= 10)
      {
        int j = i % 10;
        drawX = (paramInt1 - 8 * loopIndex);
        screenGraphics.setClip(drawX, paramInt2, 8, 7);
        drawX -= j * 8;
        screenGraphics.drawImage(cloudImage, drawX, paramInt2, 20);
        loopIndex = ((byte)(loopIndex + 1));
      }
      drawX = (paramInt1 - 8 * loopIndex);
      screenGraphics.setClip(drawX, paramInt2, 8, 7);
      drawX -= i * 8;
      screenGraphics.drawImage(cloudImage, drawX, paramInt2, 20);
    }
    // The clip is restored so later draws are not cut to the last digit cell.
    screenGraphics.setClip(0, 0, 240, 320);
  }
  private void drawStatusIcon()
  {
    switch (state)
    {
    case 2: 
      screenGraphics.setClip(190, 260, 18, 14);
      if (animFrame != 1) {
        screenGraphics.drawImage(cardImage22, 190, 274 - animFrame * 14 + animPhase % 2 * 7, 20);
      } else {
        // For frame 1, a second copy drawn 84 px higher fills the gap above the strip's top when
        // it is shifted down by half a frame.
        screenGraphics.drawImage(cardImage22, 190, 176 + animPhase % 2 * 7, 20);
        screenGraphics.drawImage(cardImage22, 190, 274 - animFrame * 14 + animPhase % 2 * 7, 20);
      }
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.drawImage(cardImage2, 149, 293, 36);
      break;
    case 9: 
      if (actionMode == 9)
      {
        screenGraphics.setClip(190, 260, 18, 14);
        screenGraphics.drawImage(cardImage22, 190, 274 - animFrame * 14, 20);
        screenGraphics.setClip(0, 0, 240, 320);
        // menuState counts down once per painted frame while actionMode is 9.
        menuState = ((byte)(menuState - 1));
        screenGraphics.drawImage(cardImage2, 149, 293, 36);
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
      screenGraphics.drawImage(cardImage22, 190, 274 - animFrame * 14, 20);
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.drawImage(cardImage2, 149, 293, 36);
    }
  }
  private void drawRollResults()
  {
    // Faces are drawn right to left from x 160, 20 px apart, last item rightmost; the face at
    // actionIndex is raised 8 px. Faces are 16 px wide and values are 1-based, so value v shifts
    // the strip by (v-1)*16.
    innerIndex = ((byte)menuItems.length);
    innerIndex = ((byte)(innerIndex - 1));
    drawY = 280;
    drawX = 160;
    loopIndex = ((byte)0);
    while (loopIndex < menuItems.length)
    {
      if (innerIndex - loopIndex != actionIndex)
      {
        screenGraphics.setClip(drawX, drawY, 16, 24);
        screenGraphics.drawImage(cardImage, drawX + 16 - menuItems[(innerIndex - loopIndex)] * 16, drawY, 20);
      }
      else
      {
        screenGraphics.setClip(drawX, drawY - 8, 16, 24);
        screenGraphics.drawImage(cardImage, drawX + 16 - menuItems[(innerIndex - loopIndex)] * 16, drawY - 8, 20);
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
    animating = (!animating);
    mapData.paint(screenGraphics);
    // The clip starts at y 12 so the sprites stay out of the top strip.
    screenGraphics.setClip(0, 12, 240, 320);
    loopIndex = ((byte)0);
    while (loopIndex < 3)
    {
      sprites[loopIndex].paint(screenGraphics, offsetX + this.cellX[players[loopIndex].level][players[loopIndex].stage] + 10, offsetY2 + this.cellY[players[loopIndex].level][players[loopIndex].stage] - players[loopIndex].variant * 6 + 4, 36);
      loopIndex = ((byte)(loopIndex + 1));
    }
    drawTopBar();
    screenGraphics.drawImage(buttonRightImage, 237, 295, 24);
    screenGraphics.setFont(font);
    screenGraphics.setColor(7144065);
    message2 = "查看地图";
    screenGraphics.drawString(message2, 5, 296, 0);
    // message2 is cleared after drawing, so the label does not reach the game view's hint boxes.
    message2 = null;
    frameCount = 0;
    overlayY = 0;
  }
  public final void paint(Graphics paramGraphics)
  {
    // Every draw helper writes to screenGraphics, so it must be set before any of them runs.
    screenGraphics = paramGraphics;
    paramGraphics.setClip(0, 0, 240, 320);
    switch (loadState)
    {
    case 0: 
      paused = true;
      drawPhase();
      clearCommand();
      break;
    case 1: 
      loadLevel();
      break;
    case 2: 
      paused = false;
      dirty2 = false;
      drawMenu();
      handleKey();
      break;
    case 3: 
      // dirty2 is true only while the game screen is painted; the menu screen clears it.
      dirty2 = true;
      updateState();
      drawGame();
      updateState2();
      break;
    case 4: 
      showContinuePrompt();
      break;
    case 5: 
      drawMap();
      updateScroll();
    }
  }
  private void findRouteIndex()
  {
    // First match wins; -1 means the (colIndex, cursorRow) position is not in the entry tables.
    currentCell = -1;
    loopIndex = ((byte)0);
    while (loopIndex < entryRows.length)
    {
      if ((entryRows[loopIndex] == colIndex) && (entryCols[loopIndex] == cursorRow))
      {
        currentCell = loopIndex;
        return;
      }
      loopIndex = ((byte)(loopIndex + 1));
    }
  }
  private byte indexOfRoute(byte rowValue, byte colValue)
  {
    // Returns the first matching index or -1, and leaves the shared loopIndex changed.
    byte index = -1;
    loopIndex = ((byte)0);
    while (loopIndex < entryRows.length)
    {
      if ((entryRows[loopIndex] == rowValue) && (entryCols[loopIndex] == colValue))
      {
        index = loopIndex;
        break;
      }
      loopIndex = ((byte)(loopIndex + 1));
    }
    return index;
  }
  // Sums the toll over the run of adjacent cells owned by the same player around the current cell.
  private void computeToll()
  {
    // The run is found by position only: a neighbour joins it when its kind is one step away with
    // equal variants, or its kind is equal and its variant is one step away. Ownership only
    // filters the sum. Each cell of the run owned by bankIndex adds baseCost*2 plus 50, 100 or 200
    // for type 1, 2 or 3. baseCost comes from the current cell and is used for every cell.
    // Example: baseCost 100 with two owned type-1 cells and one type-3 cell gives 250 + 250 + 400
    // = 900.
    int moving = 1;
    byte start = currentCell;
    byte end = currentCell;
    // start stops at 0 and end stops at entryRows.length - 1, so the mapData arrays must be at
    // least as long as entryRows.
    while ((moving != 0) && (start > 0))
    {
      loopIndex = ((byte)(start - 1));
      swapTemp = mapData.kinds[start];
      curY = mapData.variants[start];
      adjX = mapData.kinds[loopIndex];
      adjY = mapData.variants[loopIndex];
      if (adjX + 1 == swapTemp) {
        if (adjY == curY) {
          start = loopIndex;
          continue;
        }
      }
      if (adjX == swapTemp) {
        if (adjY + 1 == curY) {
          start = loopIndex;
          continue;
        }
      }
      moving = 0;
    }
    int more = 1;
    while ((more != 0) && (end < entryRows.length - 1))
    {
      loopIndex = ((byte)(end + 1));
      swapTemp = mapData.kinds[end];
      curY = mapData.variants[end];
      adjX = mapData.kinds[loopIndex];
      adjY = mapData.variants[loopIndex];
      if (adjX - 1 == swapTemp) {
        if (adjY == curY) {
          end = loopIndex;
          continue;
        }
      }
      if (adjX == swapTemp) {
        if (adjY - 1 == curY) {
          end = loopIndex;
          continue;
        }
      }
      more = 0;
    }
    amount = 0;
    loopIndex = start;
    while (loopIndex <= end)
    {
      if (mapData.slots[loopIndex] == bankIndex) {
        switch (mapData.types[loopIndex])
        {
        case 1: 
          amount += (baseCost << 1) + 50 / 1;
          break;
        case 2: 
          amount += (baseCost << 1) + 100 / 1;
          break;
        case 3: 
          amount += (baseCost << 1) + 200 / 1;
        }
      }
      loopIndex = ((byte)(loopIndex + 1));
    }
  }
  private void resolveTile()
  {
    // Off-route positions, unowned cells and the player's own cells only start a 10-tick pause in
    // state 7.
    if (currentCell == -1)
    {
      pauseTicks = 10;
      state = 7;
      return;
    }
    // Example: level 0 gives 40 and level 2 gives 100.
    baseCost = (40 + 30 * mapData.levels[currentCell]);
    bankIndex = mapData.slots[currentCell];
    actionIndex2 = mapData.types[currentCell];
    if ((bankIndex == -1) || (bankIndex == currentPlayer))
    {
      pauseTicks = 10;
      state = 7;
      return;
    }
    phase2 = 3;
    switch (actionIndex2)
    {
    case 1: 
    case 2: 
    case 3: 
      state = 8;
      phase2 = 3;
      actionType = 1;
      computeToll();
      message2 = (playerNames[currentPlayer] + "付过路费" + String.valueOf(amount));
      // The owner is credited the full toll even when the payer cannot cover it.
      players[bankIndex].height += amount;
      if (cash >= amount) {
        cash -= amount;
      } else {
        // A shortfall is charged twice over against activeY. Example: cash 100 and a toll of 250
        // leave cash 0 and take 300 from activeY.
        activeY -= (amount - cash) * 2;
        cash = 0;
        players[currentPlayer].height = activeY;
      }
      // The player's width takes the remaining cash; its height changes only on a shortfall.
      players[currentPlayer].width = cash;
      phase2 = 4;
      break;
    case 5: 
      // Example: level 1 gives 70*2 + 250 = 390; nothing is deducted at this point.
      amount = ((baseCost << 1) + 250 / 1);
      state = 8;
      phase2 = 3;
      actionType = 3;
      message2 = (playerNames[currentPlayer] + "入住休息3天");
      break;
    case 7: 
      state = 8;
      phase2 = 3;
      actionType = 2;
      // Integer division drops the fraction: cash 1234 gives 246.
      amount = (cash * 20 / 100);
      message2 = (playerNames[currentPlayer] + "存入银两" + String.valueOf(amount));
      break;
    // Types 4 and 6 lead to the same pause as an unowned cell.
    case 4: 
    case 6: 
      pauseTicks = 10;
      state = 7;
    }
  }
}
