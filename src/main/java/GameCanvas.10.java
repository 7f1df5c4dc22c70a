import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public int frameCount;
	public int offsetX2;
	public int offsetY2;
	public String message = "";
	private Main parentMain;
	public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static boolean running = true;
	public Image bgImage;
	public static boolean alive = false;
	public static boolean confirmed = false;
	public static Graphics boardGraphics = null;
	private byte direction;//1上 2下 3左 4右
	private Image bufferImage;
	private Graphics bufferGraphics;
	private boolean bufferInvalid;
	public static int stepX;
	public static int stepY;
	public static int width;
	public static int height;
	public static int mapOffsetX;
	public static int mapOffsetY;
	public static byte cursorCol;
	public static byte cursorRow;
	public static byte state;
	public static byte phase2;
	public static byte eventType;
	public static byte actionState;
	public static byte actionType;
	public String message2 = null;
	public static byte focus;//1 摇骰子 2 道具 3 菜单 4 音乐
	public static byte actionMode;
	public static String[] playerNames;
	public Image bgImage2 = null;
	public boolean extraTurn;
	public byte nextCell;
	private int turnCount;
	private byte itemCursor;
	public byte[] heldItems;
	public CityMap mapData;
	private byte[][] tileEvents;
	private byte[][] cellIndex;
	private int[][] cellX;
	private int[][] cellY;
	private byte stepsLeft;//剩余步数
	private byte framesLeft;//当前一步剩余的动画帧
	private byte[] overSpeedX;
	private byte[] overSpeedY;
	private byte[] pathDirections;
	private byte diceFace;
	private byte diceSpin;
	private byte diceRound;
	private byte diceDelay;
	private byte diceTick;
	private SpriteAnimation buttonSprite;
	private boolean buttonPressed;
	public byte currentCell;
	private byte bankIndex;
	private byte actionIndex2;
	public SpriteAnimation[] sprites;
	public BuildingData[] players;
	public byte currentPlayer;
	public byte localPlayer;
	private byte[] order;
	public int cash;
	public int activeY;
	public int amount;
	public int surplus;
	private int baseCost;
	public static byte choice1Index;
	public boolean[] choiceChecked;
	public String[] menuItems2;
	public byte loopIndex;
	public byte innerIndex;
	public byte swapTemp;
	private byte waitTicks;

	private void checkLocationEvent() {
		// -1 means no property here; the turn ends after 10 wait ticks.
		if (currentCell == -1) {
			waitTicks = 10;
			state = 7;
			return;
		}
		// Example: level 2 gives baseCost 40 + 60 = 100, so buying is offered only with cash above
		// 150.
		baseCost = 40 + 30 * mapData.levels[currentCell];
		bankIndex = mapData.slots[currentCell];//记录住在哪里
		actionIndex2 = mapData.types[currentCell];
		if (bankIndex == -1) {
			if (cash > 50 + baseCost) {
				state = 8;
				phase2 = 1;
				eventType = 1;
				menuItems2 = new String[1];
				choiceChecked = new boolean[1];
				choice1Index = 0;
				menuItems2[0] = "是否购买?";
				choiceChecked[0] = true;
				return;
			}
			waitTicks = 10;
			state = 7;
			return;
		}
		// Upgrades need cash left after baseCost above 100, 200 or 250 by type; types 3 to 5 are
		// never upgraded.
		if (bankIndex == currentPlayer) {
			surplus = cash - baseCost;
			switch (actionIndex2) {
				case 1:
					if (surplus > 100) {
						state = 8;
						phase2 = 2;
						actionState = 1;
						menuItems2 = new String[1];
						choiceChecked = new boolean[1];
						choice1Index = 0;
						menuItems2[0] = "升级房屋";
						choiceChecked[0] = true;
						break;
					}
					waitTicks = 10;
					state = 7;
					break;
				case 2:
					if (surplus > 200) {
						state = 8;
						phase2 = 2;
						actionState = 1;
						menuItems2 = new String[1];
						choiceChecked = new boolean[1];
						choice1Index = 0;
						menuItems2[0] = "升级房屋";
						choiceChecked[0] = true;
						break;
					}
					waitTicks = 10;
					state = 7;
					break;
				case 3:
				case 4:
				case 5:
					waitTicks = 10;
					state = 7;
					break;
				case 6:
					if (surplus > 250) {
						state = 8;
						phase2 = 2;
						menuItems2 = new String[1];
						choiceChecked = new boolean[1];
						choice1Index = 0;
						menuItems2[0] = "升级集市";
						choiceChecked[0] = true;
						actionState = 3;
						break;
					}
					waitTicks = 10;
					state = 7;
					break;
				case 7:
					state = 8;
					phase2 = 2;
					actionState = 5;
					menuItems2 = new String[3];
					choiceChecked = new boolean[3];
					choice1Index = 0;
					menuItems2[1] = "存钱";
					menuItems2[2] = "取钱";
					menuItems2[0] = "钱庄服务";
					// choice1Index ends on the first enabled option: 1 if there is cash to
					// deposit, else 2 if there are savings; -1 means none and the turn ends.
					choice1Index = -1;
					if (cash > 0) {
						choiceChecked[1] = true;
						choice1Index = 1;
					}
					if (activeY > 0) {
						choiceChecked[2] = true;
						if (choice1Index == -1) {
							choice1Index = 2;
						}
					}
					if (choice1Index == -1) {
						waitTicks = 10;
						state = 7;
					}
					break;
				default:
					break;
			}
			return;
		}
		phase2 = 3;
		switch (actionIndex2) {
			case 1:
			case 2:
			case 3:
				state = 8;
				phase2 = 3;
				actionType = 1;
				computeToll();
				message2 = new StringBuffer().append(playerNames[currentPlayer]).append("付过路费").append(String.valueOf(amount))
						.toString();
				// width mirrors a player's cash and height mirrors savings, so every change to
				// cash or activeY is copied back to the player record.
				players[bankIndex].height += amount;
				if (cash >= amount) {
					cash -= amount;
				} else {
					//现金不足时，差额加倍从存款中扣除
					activeY -= (amount - cash) * 2;
					cash = 0;
					players[currentPlayer].height = activeY;
				}
				players[currentPlayer].width = cash;
				phase2 = 4;
				return;
			case 4:
			case 6:
				waitTicks = 10;
				state = 7;
				return;
			case 5:
				// Example: baseCost 100 gives 450.
				amount = ((baseCost << 1) + 250) / 1;
				state = 8;
				phase2 = 3;
				actionType = 3;
				message2 = new StringBuffer().append(playerNames[currentPlayer]).append("入住休息3天").toString();
				break;
			case 7:
				state = 8;
				phase2 = 3;
				actionType = 2;
				// Integer percent: cash 333 deposits 66.
				amount = cash * 20 / 100;
				message2 = new StringBuffer().append(playerNames[currentPlayer]).append("存入银两").append(String.valueOf(amount))
						.toString();
				return;
			default:
				break;
		}
	}

	private void handleTileEvent() {
		int checkCell = 1;
		// checkCell stays 1 for ordinary tiles and for tile 11 when all five item slots are full,
		// so those fall through to the branch and location checks.
		switch (tileEvents[cursorRow][cursorCol]) {
			case 10:
				checkCell = 0;
				message2 = new StringBuffer().append(playerNames[currentPlayer]).append("继续行走！").toString();
				extraTurn = true;
				state = 12;
				break;
			case 11:
				if (addRandomItem()) {
					message2 = new StringBuffer().append(playerNames[currentPlayer]).append("得到一個锦囊！")
							.toString();
					state = 12;
					checkCell = 0;
				}
				break;
			case 12:
				randomEvent();
				checkCell = 0;
				break;
			case 16:
				message2 = new StringBuffer().append(playerNames[currentPlayer]).append("得到银两200！").toString();
				checkCell = 0;
				cash += 200;
				players[currentPlayer].width = cash;
				state = 12;
				break;
			default:
				break;
		}
		if (checkCell != 0) {
			findNextCells();
			// -1 means no branch ahead, so the cell's own event runs; otherwise the player picks a
			// direction.
			if (nextCell == -1) {
				checkLocationEvent();
				return;
			}
			showDirectionChoice();
		}
	}

	private void updateWalk() {
		if (stepsLeft > 0) {
			if (framesLeft <= 0) {
				stepsLeft--;
				if (stepsLeft > 0) {
					nextStep();
				} else {
					handleTileEvent();
					// After the last step the finished board is copied to the screen unless the
					// buffer is marked invalid.
					if (!bufferInvalid) {
						boardGraphics.drawImage(bufferImage, 0, 0, 0);
					}
				}
				//按纵坐标排序人物的绘制顺序
				loopIndex = 0;
				while (loopIndex < 2) {
					innerIndex = (byte) (loopIndex + 1);
					while (innerIndex < 3) {
						if (players[order[loopIndex]].y > players[order[innerIndex]].y) {
							swapTemp = order[loopIndex];
							order[loopIndex] = order[innerIndex];
							order[innerIndex] = swapTemp;
						}
						innerIndex++;
					}
					loopIndex++;
				}
			} else {
				// length - framesLeft runs 0..3 as framesLeft counts 4..1; the map and the other
				// players shift while the walker stays put and only animates.
				stepX = overSpeedX[overSpeedX.length - framesLeft];
				stepY = overSpeedY[overSpeedY.length - framesLeft];
				mapOffsetX += overSpeedX[overSpeedX.length - framesLeft];
				mapOffsetY += overSpeedY[overSpeedY.length - framesLeft];
				loopIndex = 0;
				while (loopIndex < 3) {
					if (loopIndex != currentPlayer) {
						players[loopIndex].x += overSpeedX[overSpeedX.length - framesLeft];
						players[loopIndex].y += overSpeedY[overSpeedY.length - framesLeft];
					}
					loopIndex++;
				}
				sprites[currentPlayer].nextFrame();
				framesLeft--;
				// On tile 17 the map is recentred and the buffer redrawn and drawn once, then
				// marked invalid again for the next redraw.
				if (framesLeft <= 0 && tileEvents[cursorRow][cursorCol] == 17) {
					recenterMap();
					drawMapBuffer();
					bufferInvalid = !bufferInvalid;
					if (!bufferInvalid) {
						boardGraphics.drawImage(bufferImage, 0, 0, 0);
					}
					bufferInvalid = true;
				}
			}
		}
	}

	private void updateDice() {
		if (diceRound < 2) {
			//骰子转动动画
			if (diceTick >= diceDelay) {
				diceSpin++;
				if (diceSpin % 2 == 0) {
					diceFace--;
					if (diceFace < 1) {
						diceFace = 6;
					}
				}
				if (diceSpin >= 12) {
					diceSpin = 0;
					diceRound++;
					diceDelay++;
					waitTicks = 5;
				}
				diceTick = 0;
			}
			diceTick++;
			return;
		}
		// After two rounds the face shows the real roll, and waitTicks, set to 5 at the end of the
		// last round, delays the first step.
		diceFace = stepsLeft;
		waitTicks--;
		if (waitTicks < 0) {
			state = 1;
			// pathDirections is read from the front: with stepsLeft equal to its length the index
			// is 0, and each finished step moves it on by one.
			switch (pathDirections[pathDirections.length - stepsLeft]) {
				case 0:
					cursorRow--;
					framesLeft = 4;
					// Four frames of 5 and 2 or 3 move one cell 20 px across and 10 px down or up.
					overSpeedX = new byte[]{-5, -5, -5, -5};
					overSpeedY = new byte[]{2, 3, 2, 3};
					state = 1;
					players[currentPlayer].layer = 0;
					sprites[currentPlayer].setSequence(players[currentPlayer].layer);
					System.out.println("in the up");
					sprites[currentPlayer].reset();
					players[currentPlayer].stage = cursorCol;
					players[currentPlayer].level = cursorRow;
					players[currentPlayer].variant = cellIndex[players[currentPlayer].level][players[currentPlayer].stage];
					bufferInvalid = true;
					direction = 1;
					return;
				case 1:
					cursorRow++;
					framesLeft = 4;
					overSpeedX = new byte[]{5, 5, 5, 5};
					overSpeedY = new byte[]{-2, -3, -2, -3};
					state = 1;
					bufferInvalid = true;
					players[currentPlayer].layer = 1;
					sprites[currentPlayer].setSequence(players[currentPlayer].layer);
					System.out.println("in the down");
					players[currentPlayer].stage = cursorCol;
					players[currentPlayer].level = cursorRow;
					players[currentPlayer].variant = cellIndex[players[currentPlayer].level][players[currentPlayer].stage];
					sprites[currentPlayer].reset();
					direction = 2;
					return;
				case 2:
					cursorCol--;
					overSpeedX = new byte[]{5, 5, 5, 5};
					overSpeedY = new byte[]{2, 3, 2, 3};
					framesLeft = 4;
					players[currentPlayer].layer = 2;
					state = 1;
					sprites[currentPlayer].setSequence(players[currentPlayer].layer);
					System.out.println("in the left");
					sprites[currentPlayer].reset();
					bufferInvalid = true;
					players[currentPlayer].stage = cursorCol;
					players[currentPlayer].level = cursorRow;
					players[currentPlayer].variant = cellIndex[players[currentPlayer].level][players[currentPlayer].stage];
					direction = 3;
					break;
				case 3:
					cursorCol++;
					overSpeedX = new byte[]{-5, -5, -5, -5};
					overSpeedY = new byte[]{-2, -3, -2, -3};
					framesLeft = 4;
					state = 1;
					bufferInvalid = true;
					players[currentPlayer].layer = 3;
					sprites[currentPlayer].setSequence(players[currentPlayer].layer);
					System.out.println("in the right");
					sprites[currentPlayer].reset();
					players[currentPlayer].stage = cursorCol;
					players[currentPlayer].level = cursorRow;
					players[currentPlayer].variant = cellIndex[players[currentPlayer].level][players[currentPlayer].stage];
					direction = 4;
					return;
				default:
					break;
			}
		}
	}

	private void updateButtons() {
		// Computer players roll after waitTicks runs out, with no button press.
		if (currentPlayer != localPlayer) {
			switch (focus) {
				case 1:
					waitTicks--;
					if (waitTicks < 0) {
						startRoll();
					}
					break;
				case 2:
					computerTurn();
					break;
				default:
					break;
			}
			return;
		}
		if (buttonPressed) {
			// A pressed button acts only once its animation has finished.
			if (buttonSprite.isFinished()) {
				switch (focus) {
					case 1:
						focus = 0;
						startRoll();
						break;
					case 2:
						// countItems also rebuilds heldItems, which the item menu relies on.
						if (countItems() <= 0) {
							state = 17;
							message2 = "没有錦囊";
							focus = 0;
							break;
						}
						state = 9;
						actionMode = 1;
						choice1Index = 0;
						focus = 0;
						itemCursor = 0;
						break;
					case 3:
						state = 10;
						choice1Index = 0;
						focus = 0;
						menuItems2 = null;
						menuItems2 = new String[]{"继续游戏", "帮助说明",
								"返回菜单"};
						choiceChecked = new boolean[]{true, true, true};
						break;
					case 4:
						state = 11;
						choice1Index = 0;
						focus = 0;
						choiceChecked = new boolean[]{true, true, true};
						menuItems2 = new String[]{"", "音乐切换", ""};
						choice1Index = 1;
						break;
					default:
						break;
				}
				buttonSprite.nextFrame();
				buttonPressed = false;
				return;
			}
			buttonSprite.nextFrame();
		}
	}

	private void startRoll() {
		if (players[currentPlayer].kind == 6) {
			stepsLeft = 1;
			rollDice();
			waitTicks = 0;
			// Kind 6 moves exactly one step: diceRound 2 and waitTicks 0 skip the spin so
			// updateDice starts the step at once.
			diceRound = 2;
			updateDice();
			players[currentPlayer].daysLeft--;
			if (players[currentPlayer].daysLeft <= 0) {
				players[currentPlayer].kind = 0;
				return;
			}
		} else {
			// Kind 5 skips the roll and resolves the tile the player stands on.
			if (players[currentPlayer].kind == 5) {
				players[currentPlayer].kind = 0;
				handleTileEvent();
				focus = 0;
				return;
			}
			stepsLeft = (byte) (randomInt(6) + 1);
			rollDice();
		}
	}

	/**
	 * Packs non-empty slots of the five into heldItems in slot order and returns how many there
	 * are; 0 gives an empty array.
	 */
	private byte countItems() {
		int count = 0;
		loopIndex = 0;
		while (loopIndex < 5) {
			if (players[currentPlayer].items[loopIndex] > 0) {
				count++;
			}
			loopIndex++;
		}
		heldItems = new byte[count];
		int filled = 0;
		loopIndex = 0;
		while (loopIndex < 5) {
			if (players[currentPlayer].items[loopIndex] > 0) {
				heldItems[filled] = players[currentPlayer].items[loopIndex];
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
			if (players[currentPlayer].items[loopIndex] == 0) {
				players[currentPlayer].items[loopIndex] = (byte) (randomInt(12) + 1);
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
			if (currentPlayer == localPlayer) {
				// turnCount grows only when the local player's turn begins.
				turnCount++;
			}
			// Kinds 1, 2, 3 and 7 lose the turn; each visit counts daysLeft down, and only when it
			// reaches zero is the kind cleared and the turn given.
			if (players[currentPlayer].kind != 0 && players[currentPlayer].kind != 5 && players[currentPlayer].kind != 6) {
				//被困状态：天数用完后恢复
				switch (players[currentPlayer].kind) {
					case 1:
						players[currentPlayer].daysLeft--;
						if (players[currentPlayer].daysLeft <= 0) {
							players[currentPlayer].kind = 0;
							// Leaving kind 1 places the player on the hospital cell; +10 and +4
							// set the sprite inside the cell.
							players[currentPlayer].stage = mapData.hospitalCol;
							players[currentPlayer].level = mapData.hospitalRow;
							players[currentPlayer].variant = mapData.hospitalCell;
							players[currentPlayer].x = mapOffsetX + cellX[players[currentPlayer].level][players[currentPlayer].stage] + 10;
							players[currentPlayer].y = mapOffsetY + cellY[players[currentPlayer].level][players[currentPlayer].stage] + 4;
							found = 1;
						}
						// continue passes the turn on to the next player and skips the item bonus
						// below.
						continue;
					case 2:
						players[currentPlayer].daysLeft--;
						if (players[currentPlayer].daysLeft <= 0) {
							players[currentPlayer].kind = 0;
							found = 1;
						}
						continue;
					case 3:
						players[currentPlayer].daysLeft--;
						if (players[currentPlayer].daysLeft <= 0) {
							players[currentPlayer].kind = 0;
							players[currentPlayer].stage = mapData.prisonCol;
							players[currentPlayer].level = mapData.prisonRow;
							players[currentPlayer].variant = mapData.prisonCell;
							players[currentPlayer].x = mapOffsetX + cellX[players[currentPlayer].level][players[currentPlayer].stage] + 10;
							players[currentPlayer].y = mapOffsetY + cellY[players[currentPlayer].level][players[currentPlayer].stage] + 4;
							found = 1;
						}
						continue;
					case 7:
						players[currentPlayer].daysLeft--;
						if (players[currentPlayer].daysLeft <= 0) {
							players[currentPlayer].kind = 0;
							found = 1;
						}
						continue;
					default:
						continue;
				}
			}
			if (players[currentPlayer].itemBonus > 0) {
				players[currentPlayer].itemTimer--;
				if (players[currentPlayer].itemTimer <= 0) {
					// The bonus shortens the item interval: bonus 3 gives 10 - 2 = 8 turns, and it
					// never falls below 1.
					byte interval = (byte) (10 - (players[currentPlayer].itemBonus - 1));
					players[currentPlayer].itemTimer = interval < 1 ? (byte) 1 : interval;
					addRandomItem();
				}
			}
			found = 1;
		}
	}

	private void randomEvent() {
		// Cash and savings losses are clamped at zero; gains are not.
		switch (randomInt(16)) {
			case 0:
				loopIndex = 0;
				while (loopIndex < 3) {
					if (players[loopIndex].kind == 3) {
						players[loopIndex].kind = 0;
						players[loopIndex].stage = mapData.prisonCol;
						players[loopIndex].level = mapData.prisonRow;
						players[loopIndex].variant = mapData.prisonCell;
						players[loopIndex].x = mapOffsetX + cellX[players[loopIndex].level][players[loopIndex].stage] + 10;
						players[loopIndex].y = mapOffsetY + cellY[players[loopIndex].level][players[loopIndex].stage] + 4;
					}
					loopIndex++;
				}
				message2 = "释放所有囚犯";
				break;
			case 1:
				players[currentPlayer].kind = 3;
				players[currentPlayer].daysLeft = 3;
				message2 = "扣押三天";
				break;
			case 2:
				players[currentPlayer].kind = 3;
				players[currentPlayer].daysLeft = 5;
				message2 = "扣押五天";
				break;
			case 3:
				loopIndex = 0;
				while (loopIndex < 3) {
					if (players[loopIndex].kind == 1) {
						players[loopIndex].kind = 0;
						players[loopIndex].stage = mapData.hospitalCol;
						players[loopIndex].level = mapData.hospitalRow;
						players[loopIndex].variant = mapData.hospitalCell;
						players[loopIndex].x = mapOffsetX + cellX[players[loopIndex].level][players[loopIndex].stage] + 10;
						players[loopIndex].y = mapOffsetY + cellY[players[loopIndex].level][players[loopIndex].stage] + 4;
					}
					loopIndex++;
				}
				message2 = "健康病人全体出院";
				break;
			case 4:
				players[currentPlayer].kind = 1;
				players[currentPlayer].daysLeft = 2;
				message2 = "年老体弱休息两天";
				break;
			case 5:
				players[currentPlayer].kind = 1;
				players[currentPlayer].daysLeft = 4;
				message2 = "气喘问诊四天";
				break;
			case 6:
				cash -= 300;
				if (cash < 0) {
					cash = 0;
				}
				players[currentPlayer].width = cash;
				message2 = "被偷丢300两";
				break;
			case 7:
				cash -= 800;
				if (cash < 0) {
					cash = 0;
				}
				players[currentPlayer].width = cash;
				message2 = "行善花去800两";
				break;
			case 8:
				cash += 500;
				players[currentPlayer].width = cash;
				message2 = "财神眷顾得500两";
				break;
			case 9:
				cash += 1000;
				players[currentPlayer].width = cash;
				message2 = "行贿得1000两";
				break;
			case 10:
				activeY -= 1000;
				if (activeY < 0) {
					activeY = 0;
				}
				players[currentPlayer].height = activeY;
				message2 = "被窃损失1000两";
				break;
			case 11:
				activeY -= 2000;
				if (activeY < 0) {
					activeY = 0;
				}
				players[currentPlayer].height = activeY;
				message2 = "破产损失2000两";
				break;
			case 12:
				activeY += 1000;
				players[currentPlayer].height = activeY;
				message2 = "捡钱得1000两";
				break;
			case 13:
				activeY += 3000;
				players[currentPlayer].height = activeY;
				message2 = "发现宝物得3000两";
				break;
			case 14:
				loopIndex = 0;
				while (loopIndex < 5) {
					// Removes only the first non-empty slot.
					if (players[currentPlayer].items[loopIndex] != 0) {
						players[currentPlayer].items[loopIndex] = 0;
						break;
					}
					loopIndex++;
				}
				message2 = "丟失一各锦囊";
				break;
			case 15:
				loopIndex = 0;
				while (loopIndex < 5) {
					if (players[currentPlayer].items[loopIndex] != 0) {
						players[currentPlayer].items[loopIndex] = 0;
					}
					loopIndex++;
				}
				message2 = "丟失所有锦囊";
				break;
			default:
				break;
		}
		state = 12;
	}
}
