import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the board game screen. Scene and menu state live mostly in static fields, and
 * players, sprites and playerNames are indexed by player number.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public int counter;
   public String message = "";

   public static int keyCode;
   private Image boardImage = null;
   private Image buildingImage;

   public static int frameCount;
   public static byte cursorCol;
   public static byte cursorRow;
   public static int offsetX;
   public static int offsetY2;
   // Current scene state and its sub-states.
   public static byte state;
   public static byte phase2;
   public static byte eventType;
   public static byte actionState;
   public static byte actionType;
   public static byte actionMode;

   public static int frameIndex;
   public static int frameDelayMs;
   private byte phaseTimer;
   private byte type;
   public byte adjX;
   public byte adjY;

   // Text overlays for the UI state.
   public String message2 = null;

    public static byte focus;
    public byte loopIndex;

    private byte actionIndex;

    // Action menu fields.
    public static byte menuSelection;
    public static String[] actionNames;

    private byte animFrame;
    public boolean[] choiceChecked;

    public static String[] playerNames;

    // Board layout, occupancy, and cell coordinates.
    public CityMap mapData;
    private byte[][] occupancy;
    private int[][] cellX;
    private int[][] cellY;

    private byte pendingIndex;
    private Image cityIcon;
    private Image cityImage2;
    private Image die4Image;
    private Image die3Image;
    private Image diceIconImage;
    private boolean awaitingChoice;

    private Image cardIconImage;
    private Image fingerImage;
    public byte currentCell;
    public SpriteAnimation[] sprites;
    public BuildingData[] players;
    public byte currentPlayer;
    public int cash;
    public int activeY;
    public int amount;

    private byte bankIndex;

    public byte digitIndex;
    public byte[] amounts;
    public byte[] menuItems;

    private byte menuType;

    public String[] menuItems2;

    public byte toCow;

/**
 * Key handling depends on phase2. Phase 1 is event prompts, phase 2 is balance transfers with
 * amount entry, phase 3 is payments and phase 4 is a notice. Key -7 and most confirmations leave
 * by setting state 7.
 */
private void handleInput() {
	switch(phase2)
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
								awaitingChoice = true;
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
									awaitingChoice = true;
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
								awaitingChoice = true;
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
								awaitingChoice = true;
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
								awaitingChoice = true;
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
								awaitingChoice = true;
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
								// digitIndex is reset and prepareAmountInput runs before any digit
								// can be edited.
								actionState = 6;
								digitIndex = 0;
								prepareAmountInput();
								break;
							case -1:
								menuSelection = 1;
								break;
							case -2:
								menuSelection = 2;
								break;
							case -7:
								state = 7;
								pendingIndex = 5;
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
								message2 = playerNames[currentPlayer];
								if ( menuSelection == 0 )
								{
									message2 += "存入了银两";
								}
								else
								{
									message2 += "取出了银两";
								}
								
								// The total is read before the balances move. Both balances are
								// then written to the player record so they stay the same as cash
								// and activeY.
								int m = composeNumber(amounts[digitIndex]);
								message2 += String.valueOf(m);
								menuItems2 = null;
								if ( menuSelection == 0 )
								{
									activeY += m;
									cash -= m;
									players[currentPlayer].height = activeY;
									players[currentPlayer].width = cash;
								}
								else
									{
										activeY -= m;
										cash += m;
										players[currentPlayer].height = activeY;
										players[currentPlayer].width = cash;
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
									// is checked for a deposit (menuSelection 0) and activeY
									// otherwise. A rejected edit leaves the digit unchanged.
									byte before= (byte) (amounts[digitIndex] + 1);
									// The digit wraps from 9 to 0. Line 341 wraps 0 back to 9.
									if (before >= 10) {
										before = 0;
									}
									int n = composeNumber(before);
									if ( menuSelection == 0 )
									{
										if ( n <= cash )
										{
											amounts[digitIndex] = before;
										}
									}
									else
									{
										if ( n <= activeY )
										{
											amounts[digitIndex] = before;
										}
									}
								}break;
							case -2:

								
									byte before2 = (byte) (amounts[digitIndex] - 1);
									if (before2 < 0) {
										before2 = 9;
									}
									int n2 = composeNumber(before2);
									if ( menuSelection == 0 )
									{
										if ( n2 <= cash )
										{
											amounts[digitIndex] = before2;
										}
									}
									else
									{
										if ( n2 <= activeY )
										{
											amounts[digitIndex] = before2;
										}
									}
								
							
								break;
							case -7:
								actionState = 5;
								menuSelection = 0;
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
									pendingIndex = 5;
																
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
								int a = amount;
								state = 7;
								if ( cash >= amount )
								{
									cash -= amount;
								}
								else
									{
										// The shortfall is taken twice over from activeY, and this
										// reads cash before line 407 zeroes it. With amount 100
										// and cash 40, activeY drops by 120, cash becomes 0 and a
										// becomes 160, which the bank player receives.
										activeY -= ( amount - cash ) * 2;
										a = a + amount - cash;
										cash = 0;
										players[currentPlayer].height = activeY;
									}
								players[currentPlayer].width = cash;
								players[bankIndex].width += a;
								break;
							}
							case 4:
							{
								players[currentPlayer].type = 2;
								players[currentPlayer].footprint = 3;
								int a = amount;
								if ( cash >= amount )
								{
									cash -= amount;
								}
								else
									{
										// This uses the same doubled shortfall, but line 426
										// subtracts cash twice. With amount 100 and cash 40,
										// activeY drops by 120 and the bank player receives 120.
										activeY -= ( amount - cash ) * 2;
										a = a + amount - cash * 2;
										cash = 0;
										players[currentPlayer].height = activeY;
									}
								players[currentPlayer].width = cash;
								players[bankIndex].width += a;
								state = 7;
								pendingIndex = 5;
								break;
							}
							case 2:
								// The multiplication comes before the division so odd amounts keep
								// their half. Amount 101 costs 151 cash, adds 101 to activeY and
								// gives the bank 50. No balance check happens on this path.
								cash -= amount * 3 / 2;
								activeY += amount;
								players[currentPlayer].width = cash;
								players[currentPlayer].height = activeY;
								players[bankIndex].height += ( amount >> 1 );
								state = 7;
								pendingIndex = 5;
								break;
							case 3:
								// Nothing is charged yet. Switching to type 4 means the next
								// confirm key runs the payment in case 4.
								actionType = 4;
								message2 = "支付" + playerNames[bankIndex] + "银两" + String.valueOf(amount);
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
						pendingIndex = 5;
						phaseTimer = 25;
						break;
				}
				break;
		}
}

/**
 * This routes the pending key to the action step named by actionMode.
 */
private void dispatchAction() {
	switch(actionMode)
	{
		case 1:
			handleInput2();
			break;
		case 2:
			handleCursorSelect();
			break;
		case 4:
			clearAction();
			players[menuSelection].type = 6;
			players[menuSelection].footprint = 3;
			state = 3;
			focus = 1;
			break;
		case 5:
			switch(keyCode)
			{
				case Canvas.KEY_NUM5:
				case -6:
				case -5:
					applyAction2();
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
					menuItems2 = null;
					message2 = null;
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

/**
 * This applies the chosen action item to menuSelection or to the checked players, then returns
 * control with state 3 and focus 1.
 */
private void applyAction() {
	switch(menuItems[actionIndex])
	{
		case 1:
			// Both shares are rounded down separately, so small values lose a unit. A width of 250
			// gives 50 and leaves 200, but a width of 7 gives 1 and leaves 5.
			players[currentPlayer].width += players[menuSelection].width * 20 / 100;
			cash = players[currentPlayer].width;
			players[menuSelection].width = players[menuSelection].width * 80 / 100;
			state = 3;
			focus = 1;
			clearAction();
			break;
		case 2:
			{
				// occupancy is indexed by row (variants), then by column (kinds).
				adjX = mapData.kinds[currentCell];
				adjY = mapData.variants[currentCell];
				occupancy[adjY][adjX] = 0;
				mapData.slots[currentCell] = -1;
				mapData.types[currentCell] = 0;
				state = 3;
				focus = 1;
				drawBoard();
				clearAction();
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
					sc += players[loopIndex].width;
					n++;
				}
			}
			for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
			{
				if ( choiceChecked[loopIndex] )
				{
					players[loopIndex].width = sc / n;
				}
				cash = players[loopIndex].width;
			}
			
			state = 3;
			focus = 1;
			clearAction();
			break;
		case 4:
			players[menuSelection].type = 1;
			players[menuSelection].footprint = 3;
			state = 3;
			focus = 1;
			clearAction();
			break;
		case 5:
			if(menuSelection == currentPlayer){
				processTileEvent();
			}else{
				players[menuSelection].type = 5;
				state = 3;
				focus = 1;
			}
			clearAction();
			break;
		case 6:
			clearAction();
			initPath();
			pendingIndex = 0;
			menuType = 2;
			startMoving();
			menuItems2 = null;
			message2 = null;
			break;
		case 7:
			clearAction();
			// The layer toggles 0 with 1 and 2 with 3. Other values are left as they are. The
			// sprite sequence is reset to match afterwards.
			switch(players[menuSelection].layer){
				case 0:
					players[menuSelection].layer = 1;
					break;
				case 1:
					players[menuSelection].layer = 0;
					break;
				case 2:
					players[menuSelection].layer = 3;
					break;
				case 3:
					players[menuSelection].layer = 2;
					break;
			}
			sprites[menuSelection].setSequence(players[menuSelection].layer);
			state = 3;
			focus = 1;
			break;
		case 8:
			clearAction();
			players[menuSelection].type = 3;
			players[menuSelection].footprint = 3;
			// When the target is the acting player, footprint starts at 2 instead of 3, and
			// control leaves through state 7.
			if(menuSelection == currentPlayer){
				players[menuSelection].footprint--;
				state = 7;
				focus = 0;
				
			}else{
				state = 3;
				focus = 1;
			}
			break;
		case 9:
			clearAction();
			players[menuSelection].type = 6;
			players[menuSelection].footprint = 3;
			state = 3;
			focus = 1;
			break;
		case 10:
			clearAction();
			for(loopIndex=0;loopIndex<3;loopIndex++){
				if(choiceChecked[loopIndex]){
					players[loopIndex].type = 7;
					players[loopIndex].footprint = 3;
				}
			}
			state = 3;
			focus = 1;
			break;
		case 11:
			clearAction();
			adjX = mapData.kinds[currentCell];
			adjY = mapData.variants[currentCell];
			if ( currentPlayer == 0 )
			{
				// The occupancy value is the owner index plus one, so 0 can mean an empty cell.
				// mapData.slots holds the owner index itself, and -1 there means no owner.
				occupancy[adjY][adjX] = 1;
			}
			else if ( currentPlayer == 1 )
			{
				occupancy[adjY][adjX] = 2;
			}
			else if ( currentPlayer == 2 )
			{
				occupancy[adjY][adjX] = 3;
			}
			drawBoard();
			mapData.slots[currentCell] = currentPlayer;
			state = 3;
			focus = 1;
			break;
		case 12:
			clearAction();
			cursorCol = players[menuSelection].cellX;
			cursorRow = players[menuSelection].cellY;
			// These offsets put the target's cell at the centre of a 240 by 480 area. drawBoard
			// must run before the sprites are placed, because their screen positions are computed
			// from the new offsets plus a 10, 4 nudge.
			offsetX = ( 240 >> 1 )-cellX[players[menuSelection].cellY][players[menuSelection].cellX];
			offsetY2 = ( 480 >> 1 )-cellY[players[menuSelection].cellY][players[menuSelection].cellX];
			drawBoard();
			for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
			{
				players[loopIndex].x = ( offsetX+cellX[players[loopIndex].cellY][players[loopIndex].cellX]+ 10 );
				players[loopIndex].y = ( offsetY2+cellY[players[loopIndex].cellY][players[loopIndex].cellX]+ 4 );
			}
			// The acting player is kept in toCow before currentPlayer is handed to the target, who
			// then moves along a fresh path.
			toCow = currentPlayer;
			currentPlayer = menuSelection;
			initPath();
			pendingIndex = 0;
			menuType = 2;
			startMoving();
			break;
	}
	
	
}

/**
 * On confirm, this applies items 11, 2, 10 and 3 before clearing the action. Other items only
 * clear it.
 */
private void resolveAction() {
	switch ( keyCode )
	{
		case Canvas.KEY_NUM5:
		case -5:
		case -6:
			// adjX and adjY are refreshed only for a cell index of zero or more. Item 2 below
			// clears whichever cell they point at.
			if ( currentCell >= 0 )
			{
				adjX = mapData.kinds[currentCell];
				adjY = mapData.variants[currentCell];
			}
			if ( menuItems[actionIndex] == 11 )
			{
				adjX = mapData.kinds[currentCell];
				adjY = mapData.variants[currentCell];
				if ( currentPlayer == 0 )
				{
					occupancy[adjY][adjX] = 1;
				}
				else if ( currentPlayer == 1 )
				{
					occupancy[adjY][adjX] = 2;
				}
				else if ( currentPlayer == 2 )
				{
					occupancy[adjY][adjX] = 3;
				}
				mapData.slots[currentCell] = currentPlayer;
				drawBoard();
			}
			else if ( menuItems[actionIndex] == 2 )
			{
				occupancy[adjY][adjX] = 0;
				mapData.slots[currentCell] = -1;
				mapData.types[currentCell] = 0;
			}
			else if ( menuItems[actionIndex] == 10 )
			{
				for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
				{
					if ( choiceChecked[loopIndex] )
					{
						players[loopIndex].type = 7;
						players[loopIndex].footprint = 3;
					}
				}
			}
			else if ( menuItems[actionIndex] == 3 )
			{
				int sc = 0;
				byte n = 0;
				for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
				{
					if ( choiceChecked[loopIndex] )
					{
						sc += players[loopIndex].width;
						++n;
					}
				}

				for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
				{
					if ( choiceChecked[loopIndex] )
					{
						players[loopIndex].width = ( sc / n );
					}
				}

				cash = players[currentPlayer].width;
			}

			clearAction();
			state = 3;
			focus = 1;
			break;
		// Cancelling drops the menu and text without applying any effect.
		case -7:
			menuItems2 = null;
			message2 = null;
			menuItems = null;
			state = 3;
			focus = 1;
			break;
	}
}

/**
 * Items 6, 12, 5, 9 and 1 only move on to the confirmation text. Items 7, 8 and 4 change the
 * target as soon as it is chosen.
 */
private void selectTarget() {
	if ( menuItems[actionIndex] == 6 || menuItems[actionIndex] == 12 || menuItems[actionIndex] == 5 || menuItems[actionIndex] == 9 || menuItems[actionIndex] == 1 )
	{
		actionMode = 5;
		showEventText();
	}
	else if ( menuItems[actionIndex] == 7 )
	{
		switch ( players[menuSelection].layer )
		{
			case 0:
				players[menuSelection].layer = 1;
				break;

			case 1:
				players[menuSelection].layer = 0;
				break;

			case 2:
				players[menuSelection].layer = 3;
				break;

			case 3:
				players[menuSelection].layer = 2;
				break;
		}

		sprites[menuSelection].setSequence( players[menuSelection].layer );
		actionMode = 5;
		showEventText();
	}
	else if ( menuItems[actionIndex] == 8 )
	{
		players[menuSelection].type = 3;
		players[menuSelection].footprint = 3;
		actionMode = 5;
		showEventText();
	}
	else if ( menuItems[actionIndex] == 4 )
	{
		players[menuSelection].type = 1;
		players[menuSelection].footprint = 3;
		actionMode = 5;
		showEventText();
	}
}

/**
 * Keys -2 and -1 step to the next or previous checked player among the first three. If none is
 * checked in that direction, the selection stays put.
 */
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
				cursorCol = players[menuSelection].cellX;
				cursorRow = players[menuSelection].cellY;
				offsetX =( 240 >> 1 )-cellX[players[menuSelection].cellY][players[menuSelection].cellX];
				offsetY2 =( 480 >> 1 )-cellY[players[menuSelection].cellY][players[menuSelection].cellX];
				drawBoard();

				for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
				{
					players[loopIndex].x = ( offsetX+cellX[players[loopIndex].cellY][players[loopIndex].cellX]+ 10 );
					players[loopIndex].y = ( offsetY2+cellY[players[loopIndex].cellY][players[loopIndex].cellX]+ 4 );
				}
				// Item 12 goes on to the dice face choice, starting at face 1. The other listed
				// items go straight to confirmation.
				if(menuItems[actionIndex] == 12 ){
					actionMode = 9;
					animFrame = 1;
					break;
				}
				else if(menuItems[actionIndex] == 5){
					actionMode = 8;
					// Action items are numbered from 1, so actionNames is indexed by item minus
					// one.
					message2 = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[actionIndex]-1];
					break;
				}
				else if(menuItems[actionIndex] == 7){
					actionMode = 8;
					message2 = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[actionIndex]-1];
					break;
				}
				else if(menuItems[actionIndex] == 9){
					actionMode = 8;
					message2 = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[actionIndex]-1];
					break;
				}else if(menuItems[actionIndex] == 8){
					actionMode = 8;
					message2 = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[actionIndex]-1];
					break;
				}else if(menuItems[actionIndex] == 1){
					actionMode = 8;
					message2 = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[actionIndex]-1];
					break;
				}else if(menuItems[actionIndex] == 4){
					actionMode = 8;
					message2 = "对" + playerNames[menuSelection] + "用" + actionNames[menuItems[actionIndex]-1];
					break;
				}
				break;
			}
			case -7:
			{
				// 取消选择目标，返回动作选择
				menuItems2 = null;
				actionMode = 1;
				actionIndex = 0;
				break;
			}
		}
	}
	
	
}

// Choose a dice face (1-6) for the dice or puppet skill
private void handleMenuKey() {
	if ( keyCode == -2 )
	{
		menuType = 12;
		// The face wraps within 1..6 in both directions. Key -2 on face 1 gives 6, and key -1 on
		// face 6 gives 1.
		if ( animFrame > 1 )
		{
			animFrame--;
		}
		else
		{
			animFrame = 6;
		}
		return;
	}
	else if ( keyCode == -1 )
	{
		menuType = 12;
		if ( animFrame < 6 )
		{
			animFrame++;
		}
		else
		{
			animFrame = 1;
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
				message2 = playerNames[currentPlayer];
				if ( menuItems[actionIndex] == 6 )
				{
					message2 += "用骰子术";
				}
				else if ( menuItems[actionIndex] == 12 )
				{
					message2 += "对"+playerNames[menuSelection]+"用傀儡术";
				}
				actionMode = 8;
				break;
			case -7:
				// Backing out of item 12 returns to target selection and recentres the board on
				// the acting player. Item 6 returns to the action list.
				if ( menuItems[actionIndex] == 12 )
				{
					actionMode = 2;
					cursorCol = players[currentPlayer].cellX;
					cursorRow = players[currentPlayer].cellY;
					offsetX =( 240 >> 1 )-cellX[players[currentPlayer].cellY][players[currentPlayer].cellX];
					offsetY2 =( 480 >> 1 )-cellY[players[currentPlayer].cellY][players[currentPlayer].cellX];
					drawBoard();

					for ( loopIndex = 0; loopIndex < 3; ++loopIndex )
					{
						players[loopIndex].x = ( offsetX+cellX[players[loopIndex].cellY][players[loopIndex].cellX]+ 10 );
						players[loopIndex].y = ( offsetY2+cellY[players[loopIndex].cellY][players[loopIndex].cellX]+ 4 );
					}
				}
				else if ( menuItems[actionIndex] == 6 )
				{
					actionMode =1;
					actionIndex = 0;
				}
				break;
		}
	}
}



}
