import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game screen. Shared loop counters such as loopIndex and innerIndex are fields, so
 * a method that uses them must not be called from inside another method's loop over them.
 */
public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Face 0, style 0 and size 8 are the system face, plain style and small size.
   */
  public static final Font font = Font.getFont(0, 0, 8);

  public static boolean alive = false;

  public static Graphics screenGraphics;

  public static int offsetX;

  public static int offsetY2;

  public static int clipTop;

  public static int frameCount2;

  public static byte state;

  public byte activeRuler;

  public Player[] players;

  public static byte cursorCol;

  public static byte cursorRow;

  public byte columnCount;

  public byte gridRows;

  public byte marginX;

  public byte marginY;

  private byte phase;

  private byte direction;

  private boolean done;

  private byte dialogLevel;

  public byte swapTemp;

  public byte curY;

  /**
   * 目的地坐标
   */
  private byte battleState;

  private byte frameDelay;

  /**
   * Holds the directions of a walked path, one entry per step, using the codes 0 to 3 set by
   * initPath and findPath.
   */
  private byte[] cityLevels;

  private byte animFrame;

  private byte animPhase;

  private byte animFrames;

  private byte[] armyLevels;

  private byte[] cityOwners;

  private byte stepSize;

  private byte colIndex;

  private byte folder;

  public static byte focus;

  public static boolean paused = false;

  public static boolean dirty = false;

  private Image backImage;

  private Image cityImage2;

  private Sprite buttonSprite;

  public byte loopIndex;

  public byte innerIndex;

  public byte[] amounts;

  public byte digitIndex;

  public static byte menuSelection;

  public int activeY;

  public int cash;

  private Image buttonLeftImage;

  private Image buttonRightImage;

  public int drawX;

  public int drawY;

  private int[] menuData;

  private int animProgress;

  public byte[] menuItems;

  private byte pendingIndex;

  private int elapsed;

  public String message = "";

  private byte[] entryRows;

  private byte[] entryCols;

  public int counter;

  private Image boardImage = null;

  public MapData mapData;

  /**
   * occupancy[row][col] decides which cells a path may enter. costs[row][col] is copied into a
   * player's variant when it steps onto that cell.
   */
  private byte[][] occupancy;

  private byte[][] costs;

  public Sprite[] sprites;

  public byte currentPlayer;

  public static byte levelCount;

  /**
   * Restores a saved game. The read order is the file layout, so any change must be mirrored by
   * the code that writes it. The order is: grid size, margins and levelCount; occupancy and cost
   * byte pairs row by row; cursor; view offsets; mapData; the entry list; activeRuler; elapsed;
   * and three fixed-size player records.
   */
  private void loadState() {
    try {
      DataInputStream in = loadGameStream();
      columnCount = in.readByte();
      gridRows = in.readByte();
      marginX = in.readByte();
      marginY = in.readByte();
      levelCount = in.readByte();
      // Both grids are reallocated to the stored size, so the row and column bounds used by the
      // path walks come from the save.
      occupancy = new byte[gridRows][columnCount];
      costs = new byte[gridRows][columnCount];
      for (int row = 0; row < gridRows; ++row) {
        for (int col = 0; col < columnCount; ++col) {
          occupancy[row][col] = in.readByte();
          costs[row][col] = in.readByte();
        }
      }
      cursorCol = in.readByte();
      cursorRow = in.readByte();
      offsetX = in.readInt();
      offsetY2 = in.readInt();
      mapData.readState(in);
      // loopIndex briefly holds the entry count. It is reused as the player counter below, so
      // afterwards the count is only available as entryRows.length.
      loopIndex = in.readByte();
      entryRows = new byte[loopIndex];
      entryCols = new byte[loopIndex];
      for (innerIndex = 0; innerIndex < loopIndex; ++innerIndex) {
        entryRows[innerIndex] = in.readByte();
        entryCols[innerIndex] = in.readByte();
      }
      activeRuler = in.readByte();
      elapsed = in.readInt();
      // Exactly three players are read, each as five bytes, four ints, three bytes and five data
      // bytes. players must already hold three objects whose data has at least five entries.
      for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
        players[loopIndex].kind = in.readByte();
        players[loopIndex].layer = in.readByte();
        players[loopIndex].stage = in.readByte();
        players[loopIndex].level = in.readByte();
        players[loopIndex].variant = in.readByte();
        players[loopIndex].x = in.readInt();
        players[loopIndex].y = in.readInt();
        players[loopIndex].width = in.readInt();
        players[loopIndex].height = in.readInt();
        players[loopIndex].unitY = in.readByte();
        players[loopIndex].unitX = in.readByte();
        players[loopIndex].unitZ = in.readByte();
        for (innerIndex = 0; innerIndex < 5; ++innerIndex) {
          players[loopIndex].data[innerIndex] = in.readByte();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws the results list as a growing animation. animProgress doubles each call and is capped at
   * 20, for example 1, 2, 4, 8, 16, 20. It must start above zero or it never grows. Text appears
   * only once the bars reach full height.
   */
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
      // Anchor 20 is TOP | LEFT. The images below use 24, TOP | RIGHT, so the right button hangs
      // from x 232.
      screenGraphics.drawString("确认：删除", 26, 298, 20);

      // Draws four entries. menuData[i] picks the ruler name and sprite index 0 to 2, menuData[i +
      // 4] gives the turn count and menuData[i + 8] the total score, so menuData needs at least 12
      // values. Any other code shows a placeholder row.
      for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
        String line;
        switch (menuData[loopIndex]) {
        case 0:
          line = String.valueOf(loopIndex + 1) + " 孙权 "
              + String.valueOf(menuData[loopIndex + 4]) + "回合";
          screenGraphics.drawString(line, drawX, drawY, 20);
          line = "总分: " + String.valueOf(menuData[loopIndex + 8]);
          screenGraphics.drawString(line, drawX, drawY + 21, 20);
          sprites[0].paint(screenGraphics, drawX - 4, drawY, 24);
          sprites[0].advance();
          break;
        case 1:
          line = String.valueOf(loopIndex + 1) + " 刘备 "
              + String.valueOf(menuData[loopIndex + 4]) + "回合";
          screenGraphics.drawString(line, drawX, drawY, 20);
          line = "总分: " + String.valueOf(menuData[loopIndex + 8]);
          screenGraphics.drawString(line, drawX, drawY + 21, 20);
          sprites[1].paint(screenGraphics, drawX - 4, drawY, 24);
          sprites[1].advance();
          break;
        case 2:
          line = String.valueOf(loopIndex + 1) + " 曹操 "
              + String.valueOf(menuData[loopIndex + 4]) + "回合";
          screenGraphics.drawString(line, drawX, drawY, 20);
          line = "总分: " + String.valueOf(menuData[loopIndex + 8]);
          screenGraphics.drawString(line, drawX, drawY + 21, 20);
          sprites[2].paint(screenGraphics, drawX - 4, drawY, 24);
          sprites[2].advance();
          break;
        default:
          line = String.valueOf(loopIndex + 1) + " *** **" + "回合";
          screenGraphics.drawString(line, drawX, drawY, 20);
          screenGraphics.drawString("总分:  **", drawX, drawY + 21, 20);
        }

        drawY += 42;
        screenGraphics.drawImage(buttonLeftImage, 8, 300, 20);
        screenGraphics.drawImage(buttonRightImage, 232, 300, 24);
      }

      // The selection marker sits at the right edge on the row of pendingIndex, 42 pixels per
      // entry.
      buttonSprite.paint(screenGraphics, 240, textTop + 4 + 42 * pendingIndex, 24);
    }

  }

  /**
   * Fills menuItems with the item ids of a menu. Menu 1 lists items 0 to 5 and menu 2 lists 6 to
   * 9. Any other menu value leaves menuItems as it was.
   */
  private void setMoveTable(byte menu) {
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

  /**
   * Walks frameDelay steps from the current player's cell and records each step's direction in
   * cityLevels. Direction codes are 0 for row minus one, 1 for row plus one, 2 for column minus
   * one and 3 for column plus one. At each step the walk tries straight ahead first, then the two
   * sideways turns, and never reverses. A neighbour is walkable only when its occupancy code is 4,
   * 5, 6, 10, 11, 12, 14, 15, 16 or 17.
   */
  private void initPath() {
    cityLevels = null;
    cityLevels = new byte[frameDelay];
    // battleState holds the row and dialogLevel holds the column, matching occupancy[row][col].
    direction = players[currentPlayer].layer;
    dialogLevel = players[currentPlayer].stage;
    battleState = players[currentPlayer].level;

    for (loopIndex = 0; loopIndex < frameDelay; ++loopIndex) {
      // done goes false on the first accepted move, so the later candidates of the same step are
      // skipped.
      done = true;
      switch (direction) {
      case 0:
        swapTemp = (byte) (battleState - 1);
        curY = dialogLevel;
        // Only the lower bound is tested because row minus one can never reach gridRows. The other
        // one-sided checks follow the same reasoning.
        if (swapTemp >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 0;
            battleState = swapTemp;
          }
        }

        swapTemp = battleState;
        curY = (byte) (dialogLevel - 1);
        if (done && curY >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 2;
            dialogLevel = curY;
          }
        }

        swapTemp = battleState;
        curY = (byte) (dialogLevel + 1);
        if (done && curY < columnCount) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 3;
            dialogLevel = curY;
          }
        }
        break;
      case 1:
        swapTemp = (byte) (battleState + 1);
        curY = dialogLevel;
        if (swapTemp < gridRows) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 1;
            battleState = swapTemp;
          }
        }

        swapTemp = battleState;
        curY = (byte) (dialogLevel - 1);
        if (done && curY >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 2;
            dialogLevel = curY;
          }
        }

        swapTemp = battleState;
        curY = (byte) (dialogLevel + 1);
        if (done && curY < columnCount) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 3;
            dialogLevel = curY;
          }
        }
        break;
      case 2:
        swapTemp = battleState;
        curY = (byte) (dialogLevel - 1);
        if (curY >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 2;
            dialogLevel = curY;
          }
        }

        swapTemp = (byte) (battleState - 1);
        curY = dialogLevel;
        if (done && swapTemp >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 0;
            battleState = swapTemp;
          }
        }

        swapTemp = (byte) (battleState + 1);
        curY = dialogLevel;
        if (done && swapTemp < gridRows) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 1;
            battleState = swapTemp;
          }
        }
        break;
      case 3:
        swapTemp = battleState;
        curY = (byte) (dialogLevel + 1);
        if (curY < columnCount) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 3;
            dialogLevel = curY;
          }
        }

        swapTemp = (byte) (battleState - 1);
        curY = dialogLevel;
        if (done && swapTemp >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 0;
            battleState = swapTemp;
          }
        }

        swapTemp = (byte) (battleState + 1);
        curY = dialogLevel;
        if (done && swapTemp < gridRows) {
          switch (occupancy[swapTemp][curY]) {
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
            done = false;
            cityLevels[loopIndex] = 1;
            battleState = swapTemp;
          }
        }
      }

      // The chosen direction becomes the heading for the next step.
      direction = cityLevels[loopIndex];
    }

    // Prepares the replay. animFrame starts at the step count and the move counters start from
    // zero.
    state = 2;
    focus = 0;
    animFrame = frameDelay;
    animPhase = 0;
    stepSize = 1;
    colIndex = 0;
    folder = 0;
  }

  /**
   * Plays the next recorded step. cityLevels.length - frameDelay turns the remaining-step count
   * into an index. With 6 entries and frameDelay 6 it reads entry 0, and with frameDelay 1 it
   * reads the last entry. frameDelay is not changed here, so the caller has to lower it before the
   * next call.
   */
  private void applyStep() {
    direction = cityLevels[cityLevels.length - frameDelay];
    // Each case moves the cursor one cell and points the sprite sequence along the move. It then
    // copies the cursor into the player's stage (column) and level (row) and reloads variant from
    // costs at the new cell. phase is always the direction plus one.
    switch (direction) {
    case 0:
      --cursorRow;
      // Each step animates over four frames. armyLevels and cityOwners hold one value per frame,
      // with signs that depend on the direction.
      animFrames = 4;
      armyLevels = new byte[] { -5, -5, -5, -5 };
      cityOwners = new byte[] { 2, 3, 2, 3 };
      state = 1;
      players[currentPlayer].layer = 0;
      sprites[currentPlayer].setSequence(players[currentPlayer].layer);
      sprites[currentPlayer].reset();
      players[currentPlayer].stage = cursorCol;
      players[currentPlayer].level = cursorRow;
      players[currentPlayer].variant =
          costs[players[currentPlayer].level][players[currentPlayer].stage];
      phase = 1;
      return;
    case 1:
      ++cursorRow;
      animFrames = 4;
      armyLevels = new byte[] { 5, 5, 5, 5 };
      cityOwners = new byte[] { -2, -3, -2, -3 };
      state = 1;
      players[currentPlayer].layer = 1;
      sprites[currentPlayer].setSequence(players[currentPlayer].layer);
      players[currentPlayer].stage = cursorCol;
      players[currentPlayer].level = cursorRow;
      players[currentPlayer].variant =
          costs[players[currentPlayer].level][players[currentPlayer].stage];
      sprites[currentPlayer].reset();
      phase = 2;
      return;
    case 2:
      --cursorCol;
      armyLevels = new byte[] { 5, 5, 5, 5 };
      cityOwners = new byte[] { 2, 3, 2, 3 };
      animFrames = 4;
      players[currentPlayer].layer = 2;
      state = 1;
      sprites[currentPlayer].setSequence(players[currentPlayer].layer);
      sprites[currentPlayer].reset();
      players[currentPlayer].stage = cursorCol;
      players[currentPlayer].level = cursorRow;
      players[currentPlayer].variant =
          costs[players[currentPlayer].level][players[currentPlayer].stage];
      phase = 3;
      return;
    case 3:
      ++cursorCol;
      armyLevels = new byte[] { -5, -5, -5, -5 };
      cityOwners = new byte[] { -2, -3, -2, -3 };
      animFrames = 4;
      state = 1;
      players[currentPlayer].layer = 3;
      sprites[currentPlayer].setSequence(players[currentPlayer].layer);
      sprites[currentPlayer].reset();
      players[currentPlayer].stage = cursorCol;
      players[currentPlayer].level = cursorRow;
      players[currentPlayer].variant =
          costs[players[currentPlayer].level][players[currentPlayer].stage];
      phase = 4;
    }
  }

  /**
   * Splits cash (menuSelection 1) or activeY (any other selection) into six decimal digits, so
   * 1234 becomes {4,3,2,1,0,0}. Only the lowest six digits are kept. Zero or a negative amount
   * leaves every digit 0.
   */
  private void splitDigits() {
    int amount;
    if (menuSelection == 1) {
      amount = cash;
    } else {
      amount = activeY;
    }

    amounts = new byte[6];

    // least significant digit first
    for (byte digit = 0; digit < 6; ++digit) {
      if (amount > 0) {
        amounts[digit] = (byte) (amount % 10);
        amount /= 10;
      }
    }

  }

  /**
   * Rebuilds the value from amounts, most significant slot first, without modifying amounts. For
   * amounts {4,3,2,1,0,0}, digitIndex 1 and newDigit 9, the result is 1294. A digitIndex outside 0
   * to 5 returns the stored number unchanged.
   */
  private int composeNumber(byte newDigit) {
    int result = 0;

    // the digit at digitIndex is replaced by newDigit
    for (byte digit = 5; digit >= 0; --digit) {
      result *= 10;
      if (digit == digitIndex) {
        result += newDigit;
      } else {
        result += amounts[digit];
      }
    }

    return result;
  }

  /**
   * Performs the same walk as initPath, but for a fixed six steps from a given heading, column and
   * row. It only fills cityLevels and leaves the player, the cursor and the animation state
   * untouched.
   */
  private void findPath(byte startDirection, byte startCol, byte startRow) {
    cityLevels = null;
    cityLevels = new byte[6];
    direction = startDirection;
    dialogLevel = startCol;
    battleState = startRow;

    for (loopIndex = 0; loopIndex < cityLevels.length; ++loopIndex) {
      boolean searching = true;
      switch (direction) {
      case 0:
        swapTemp = (byte) (battleState - 1);
        curY = dialogLevel;
        if (swapTemp >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 0;
            battleState = swapTemp;
          }
        }

        swapTemp = battleState;
        curY = (byte) (dialogLevel - 1);
        if (searching && curY >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 2;
            dialogLevel = curY;
          }
        }

        swapTemp = battleState;
        curY = (byte) (dialogLevel + 1);
        if (searching && curY < columnCount) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 3;
            dialogLevel = curY;
          }
        }
        break;
      case 1:
        swapTemp = (byte) (battleState + 1);
        curY = dialogLevel;
        if (swapTemp < gridRows) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 1;
            battleState = swapTemp;
          }
        }

        swapTemp = battleState;
        curY = (byte) (dialogLevel - 1);
        if (searching && curY >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 2;
            dialogLevel = curY;
          }
        }

        swapTemp = battleState;
        curY = (byte) (dialogLevel + 1);
        if (searching && curY < columnCount) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 3;
            dialogLevel = curY;
          }
        }
        break;
      case 2:
        swapTemp = battleState;
        curY = (byte) (dialogLevel - 1);
        if (curY >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 2;
            dialogLevel = curY;
          }
        }

        swapTemp = (byte) (battleState - 1);
        curY = dialogLevel;
        if (searching && swapTemp >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 0;
            battleState = swapTemp;
          }
        }

        swapTemp = (byte) (battleState + 1);
        curY = dialogLevel;
        if (searching && swapTemp < gridRows) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 1;
            battleState = swapTemp;
          }
        }
        break;
      case 3:
        swapTemp = battleState;
        curY = (byte) (dialogLevel + 1);
        if (curY < columnCount) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 3;
            dialogLevel = curY;
          }
        }

        swapTemp = (byte) (battleState - 1);
        curY = dialogLevel;
        if (searching && swapTemp >= 0) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 0;
            battleState = swapTemp;
          }
        }

        swapTemp = (byte) (battleState + 1);
        curY = dialogLevel;
        if (searching && swapTemp < gridRows) {
          switch (occupancy[swapTemp][curY]) {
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
            cityLevels[loopIndex] = 1;
            battleState = swapTemp;
          }
        }
      }

      direction = cityLevels[loopIndex];
    }

  }

}
