import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the board, players and back buffer. Many view and state fields are static, so
 * every instance shares them.
 */
public final class GameCanvas extends Canvas implements Runnable {

   public int valHi;
   public int valLo;
   public int cursorX;
   public int cursorY;
   public String str1 = "";
   private Main midlet;
   public static boolean dirtyNet = false;
   public static boolean isRunning = true;
   public Image night;
   public static boolean isInitialized = false;
   public static boolean isDirtyNet = false;
   private Image backImage = null;
   public static Graphics back = null;
   private Image offscreen;
   private Graphics offg;
   public static int viewRight;
   public static int viewBottom;
   public static int viewLeft;
   public static int viewTop;
   public static int mapOffsetX;
   public static int mapOffsetY;
   public static byte focusCol;
   public static byte focusRow;
   public static byte subState;
   public static byte mainState;
   public static byte optionIndex;
   public static byte optionCount;
   public static byte dialogIndex;
   public static byte turnPhase;
   public Image alert7 = null;
   private byte counter;
   public static boolean resumeFlag;
   private int elapsed;
   private SpriteAnimation overlaySprite;
   private Image cardImage;
   private byte stepCount;
   private byte stepIndex;
   private byte stepTarget;
   public CityMap mapData;
   public Image[] tileImages;
   private byte[][] tileIndices;
   private byte[][] tileHeights;
   private int[][] posXData;
   private int[][] posYData;
   public byte sw;
   public byte sh;
   public byte tw;
   public byte th;
   private Image diceEngineImage;
   private Image diceImage;
   private byte turnState;
   private Image upFrameImage;
   private Image systemIcon;
   private Image musicIcon;
   private Image diceIcon;
   private Image cardIcon;
   private byte[] structureTypes;
   private byte[] structureStates;
   public SpriteAnimation[] playerSprites;
   public Player[] players;
   public byte currentPlayer;
   public byte savedPlayer;
   private byte[] drawOrder;
   public int currentCash;
   public int currentDeposit;
   private Image loseMoneyImage;
   private Image thousandImage;
   private Image figureImage;
   public byte loopI;
   public byte loopJ;
   public byte swapTemp;
   public int drawX;
   public int drawY;
   public int viewOffsetX;
   public int viewOffsetY;
   public static boolean overlayPending;
   public static byte mapNumber;

   /**
    * Builds a level either from saved state (resumeFlag) or from "/mapN.map", then loads the
    * shared images and draws the board once into the back buffer.
    */
   private void loadLevel() {
      if(resumeFlag) {
         this.loadState();
         // Cell positions are not restored by loadState, so they are rebuilt from the restored sw
         // and sh before anything indexes posXData or posYData.
         this.computeCellPositions();
         this.turnState = 1;
         mainState = 3;
         turnPhase = 1;
         // On resume the turn continues with the saved player, and that player's cash and deposit
         // are mirrored into currentCash and currentDeposit.
         this.currentPlayer = this.savedPlayer;
         this.currentCash = this.players[this.savedPlayer].cash;
         this.currentDeposit = this.players[this.savedPlayer].deposit;
         this.mapData.loadImages();
      } else {
         this.elapsed = 0;
         InputStream stream = this.getClass().getResourceAsStream("/map" + String.valueOf(mapNumber) + ".map");

         try {
            // header: columns, rows, tile width, tile height and one unused byte
            this.sw = this.readByte(stream);
            this.sh = this.readByte(stream);
            this.tw = this.readByte(stream);
            this.th = this.readByte(stream);
            this.readByte(stream);

            // Grids are indexed [row][column], and the file stores them row by row with two bytes
            // per cell: tile index, then height.
            this.tileIndices = new byte[this.sh][this.sw];
            this.tileHeights = new byte[this.sh][this.sw];
            for(byte i = 0; i < this.sh; ++i) {
               for(byte j = 0; j < this.sw; ++j) {
                  this.tileIndices[i][j] = this.readByte(stream);
                  this.tileHeights[i][j] = this.readByte(stream);
               }
            }

            // Positions must exist before the structure loop below, which reads them.
            this.computeCellPositions();

            // read number of structures
            byte structureCount = this.readByte(stream);

            this.structureTypes = new byte[structureCount];
            this.structureStates = new byte[structureCount];
            this.mapData.cols = new byte[structureCount];
            this.mapData.rows = new byte[structureCount];
            this.mapData.offsetsX = new int[structureCount];
            this.mapData.offsetsY = new int[structureCount];
            this.mapData.levels = new byte[structureCount];

            // read structure data
            for(byte k = 0; k < structureCount; ++k) {
               this.mapData.cols[k] = this.readByte(stream);
               this.mapData.rows[k] = this.readByte(stream);
               this.structureTypes[k] = this.readByte(stream);
               this.structureStates[k] = this.readByte(stream);
               // Each structure's row and column must lie inside the grid, because they index
               // posXData, posYData and tileHeights directly.
               this.mapData.offsetsX[k] = this.posXData[this.mapData.rows[k]][this.mapData.cols[k]] + 20;
               this.mapData.offsetsY[k] = this.posYData[this.mapData.rows[k]][this.mapData.cols[k]];
               // Level is one less than the tile height, so a structure on a height-1 tile gets
               // level 0.
               this.mapData.levels[k] = (byte)(this.tileHeights[this.mapData.rows[k]][this.mapData.cols[k]] - 1);
            }

            this.mapData.loadImages();
            this.mapData.firstHeight = this.tileHeights[this.mapData.firstRow][this.mapData.firstCol];
            this.mapData.secondHeight = this.tileHeights[this.mapData.secondRow][this.mapData.secondCol];
         } catch(Exception ex) {
         } finally {
            try {
               stream.close();
            } catch(Exception ex) {
            }
         }

         // start cells of the three players
         switch(mapNumber) {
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
         focusCol = this.players[0].col;
         focusRow = this.players[0].row;
         // Scrolls the map so player 0's cell lands at screen point (120, 240) on the 240x320
         // buffers.
         mapOffsetX = 120 - this.posXData[focusRow][focusCol];
         mapOffsetY = 240 - this.posYData[focusRow][focusCol];
         this.players[0].sequence = 1;
         this.players[0].height = this.tileHeights[this.players[0].row][this.players[0].col];
         // Sprites sit 10 right and 4 below their cell's anchor point; the same offsets apply to
         // all three players.
         this.players[0].x = mapOffsetX + this.posXData[this.players[0].row][this.players[0].col] + 10;
         this.players[0].y = mapOffsetY + this.posYData[this.players[0].row][this.players[0].col] + 4;
         this.players[0].cash = 6000;
         this.players[0].deposit = 6000;
         this.players[1].sequence = 1;
         this.players[1].height = this.tileHeights[this.players[1].row][this.players[1].col];
         this.players[1].x = mapOffsetX + this.posXData[this.players[1].row][this.players[1].col] + 10;
         this.players[1].y = mapOffsetY + this.posYData[this.players[1].row][this.players[1].col] + 4;
         this.players[1].cash = 6000;
         this.players[1].deposit = 6000;
         this.players[2].sequence = 1;
         this.players[2].height = this.tileHeights[this.players[2].row][this.players[2].col];
         this.players[2].x = mapOffsetX + this.posXData[this.players[2].row][this.players[2].col] + 10;
         this.players[2].y = mapOffsetY + this.posYData[this.players[2].row][this.players[2].col] + 4;
         this.players[2].cash = 6000;
         this.players[2].deposit = 6000;
         this.currentCash = this.players[this.currentPlayer].cash;
         this.currentDeposit = this.players[this.currentPlayer].deposit;
         mainState = 3;
         this.turnState = 1;
         turnPhase = 1;
         this.currentPlayer = 0;
         this.players[0].state = 0;
         this.players[1].state = 0;
         this.players[2].state = 0;
         // each player starts with five random cards in 1..12
         this.players[0].cards[0] = (byte)(this.random(12) + 1);
         this.players[1].cards[0] = (byte)(this.random(12) + 1);
         this.players[2].cards[0] = (byte)(this.random(12) + 1);
         this.players[0].cards[1] = (byte)(this.random(12) + 1);
         this.players[1].cards[1] = (byte)(this.random(12) + 1);
         this.players[2].cards[1] = (byte)(this.random(12) + 1);
         this.players[0].cards[2] = (byte)(this.random(12) + 1);
         this.players[1].cards[2] = (byte)(this.random(12) + 1);
         this.players[2].cards[2] = (byte)(this.random(12) + 1);
         this.players[0].cards[3] = (byte)(this.random(12) + 1);
         this.players[1].cards[3] = (byte)(this.random(12) + 1);
         this.players[2].cards[3] = (byte)(this.random(12) + 1);
         this.players[0].cards[4] = (byte)(this.random(12) + 1);
         this.players[1].cards[4] = (byte)(this.random(12) + 1);
         this.players[2].cards[4] = (byte)(this.random(12) + 1);
      }
      this.playerSprites[0].setSequence(this.players[0].sequence);
      this.playerSprites[1].setSequence(this.players[1].sequence);
      this.playerSprites[2].setSequence(this.players[2].sequence);

      // sort players by y so they are drawn back to front
      this.loopI = 0;
      while(this.loopI < 3) {
         this.drawOrder[this.loopI] = this.loopI;
         ++this.loopI;
      }

      this.loopI = 0;
      while(this.loopI < 2) {
         this.loopJ = (byte)(this.loopI + 1);
         while(this.loopJ < 3) {
            if(this.players[this.drawOrder[this.loopI]].y > this.players[this.drawOrder[this.loopJ]].y) {
               this.swapTemp = this.drawOrder[this.loopI];
               this.drawOrder[this.loopI] = this.drawOrder[this.loopJ];
               this.drawOrder[this.loopJ] = this.swapTemp;
            }
            ++this.loopJ;
         }
         ++this.loopI;
      }

      this.upFrameImage = this.loadImage("/upFrame.png");
      this.systemIcon = this.loadImage("/systemIcon.png");
      this.musicIcon = this.loadImage("/musicIcon.png");
      this.diceIcon = this.loadImage("/diceIcon.png");
      this.cardIcon = this.loadImage("/cardIcon.png");
      this.diceEngineImage = this.loadImage("/diceEngine.png");
      this.diceImage = this.loadImage("/Dice.png");
      this.loadImage("/handle1.png");
      this.loadImage("/handle2.png");

      // Both buffers are fixed at 240x320, which matches the clip and the culling window used by
      // drawBoard.
      this.offscreen = Image.createImage(240, 320);
      this.backImage = Image.createImage(240, 320);
      this.offg = this.offscreen.getGraphics();
      back = this.backImage.getGraphics();
      this.cardImage = this.loadImage("/card.png");
      // Must come after back is created just above, since drawBoard draws through the static back
      // Graphics.
      this.drawBoard();
      this.loseMoneyImage = this.loadImage("/losemoney.png");
      this.thousandImage = this.loadImage("/thousand.png");
      this.figureImage = this.loadImage("/figure.png");
      this.overlaySprite = new SpriteAnimation(this.loadImage("/dongmian.png"), "dongmian.bin");
      this.overlaySprite.setSequence(0);
      if(overlayPending) {
         this.prepareOverlay();
         this.setOverlay(true, 0);
      }
      subState = 3;
      this.counter = 25;
   }

   /**
    * Rebuilds the map-space anchor of every cell from sw and sh, replacing any earlier arrays.
    */
   private void computeCellPositions() {
      this.posXData = new int[this.sh][this.sw];
      this.posYData = new int[this.sh][this.sw];

      // isometric layout: each row shifts 20 left and 10 down, each column 20 right and 10 down
      this.loopI = 0;
      while(this.loopI < this.sh) {
         this.drawY = 10 * this.loopI;
         this.drawX = -20 * this.loopI;
         // The -20 and -10 here cancel the first += in the column loop, so column 0 starts exactly
         // at the row's base.
         this.drawY -= 10;
         this.drawX -= 20;
         this.loopJ = 0;
         while(this.loopJ < this.sw) {
            this.drawX += 20;
            this.drawY += 10;
            this.posXData[this.loopI][this.loopJ] = this.drawX;
            this.posYData[this.loopI][this.loopJ] = this.drawY;
            ++this.loopJ;
         }
         ++this.loopI;
      }
   }

   // renders the visible tiles into the back buffer, stacking one image per height step
   private void drawBoard() {
      back.setColor(0);
      back.fillRect(0, 0, 240, 320);
      this.viewOffsetX = mapOffsetX;
      this.viewOffsetY = mapOffsetY;
      // The culling window is the screen rectangle converted to map coordinates and widened by 40
      // on the left, 20 at the top and 20 at the bottom. This lets tiles partly off screen still
      // be drawn.
      viewLeft = -40 - this.viewOffsetX;
      viewRight = 240 - this.viewOffsetX;
      viewTop = -20 - this.viewOffsetY;
      viewBottom = 340 - this.viewOffsetY;
      // Resets the clip to the whole buffer, in case an earlier clip on the shared back Graphics
      // would hide tiles.
      back.setClip(0, 0, 240, 320);

      this.loopI = 0;
      // Rows are the outer loop and columns the inner. A later tile, which sits further down on
      // screen, is drawn over the earlier ones it overlaps.
      while(this.loopI < this.sh) {
         this.loopJ = 0;
         while(this.loopJ < this.sw) {
            if(this.posXData[this.loopI][this.loopJ] > viewLeft && this.posXData[this.loopI][this.loopJ] < viewRight && this.posYData[this.loopI][this.loopJ] > viewTop && this.posYData[this.loopI][this.loopJ] < viewBottom) {
               this.drawX = this.posXData[this.loopI][this.loopJ] + this.viewOffsetX;
               this.drawY = this.posYData[this.loopI][this.loopJ] + this.viewOffsetY;
               // Anchor 36 is BOTTOM | LEFT, so (drawX, drawY) is the image's bottom-left corner.
               // Height 1 draws one copy at the base. Height n from 2 to 5 draws n - 1 copies,
               // raised 6 pixels each, so height 4 draws at -6, -12 and -18. Any other height
               // draws nothing.
               switch(this.tileHeights[this.loopI][this.loopJ]) {
               case 1:
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY, 36);
                  break;
               case 2:
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 6, 36);
                  break;
               case 3:
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 6, 36);
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 12, 36);
                  break;
               case 4:
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 6, 36);
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 12, 36);
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 18, 36);
                  break;
               case 5:
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 6, 36);
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 12, 36);
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 18, 36);
                  back.drawImage(this.tileImages[this.tileIndices[this.loopI][this.loopJ]], this.drawX, this.drawY - 24, 36);
                  break;
               default:
                  break;
               }
            }
            ++this.loopJ;
         }
         ++this.loopI;
      }
   }
}
