import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class BoardCanvas extends Canvas implements RecordListener {
    public GameMidlet midlet;
    public Thread gameThread;

	public Board board;
	public byte difficulty = 0;

	public Side[] sides;

	public boolean[][] blocked2;
	public boolean running;
	public int width;
	public int height;

	public int offsetX = 0;
	public int offsetY = 0;
	public int viewCols = 11;
	public int viewRows = 14;
	public boolean dialogOpen = false;
	public boolean paused = false;
	
	public Graphics gc;
	public byte mode;

	public byte cursorX, cursorY;
	public byte mapWidth;
	public byte mapHeight;
	//Total unit count  
	public byte unitCount;
	public byte[][] terrain;

	/**
	 * Unit data
	 * */
	public Unit[] units;
	// Bonus by terrain type
	public static final byte[] defenseBonus;
	// Bonus by unit level
	public static final byte[] attackBonus;
	public static final byte[] costTable;
	public static final byte[] attackValues;
	public static final byte[] defenseValues;
	public Font boldFont;
	public Font smallFont;
	public int mapHeightPx;
	public int fromX, fromY, fromX2, fromY2;
	public byte homeSide;
	public byte bonusStock;
	public byte[] attackerSlots;
	public byte[] defenderSlots;
	public byte attackerCount, countB, attackerBonus, defenderBonus;
	public byte[] attackerScores;
	public byte[] defenderScores;
	
	public boolean confirmPending;
	public byte lastAction2;
	public byte aiStep, aiPhase;
	public boolean aiDone;
	public byte aiTarget;
	public boolean aiRetreat;
	public static final int[] menuItemCounts;
	public String[][] menuLabels;
	public int[] menuLabelWidths;
	public int[] menuMaxWidths;
	public int introFrame;
	public int introStep;
	public int menuBarHeight;
	public int menuHeight;
	/**
	 * Priorities used by AI
	 * */
	public byte[] aiPriority;
	// AI unit scores used by AI
	public short[] aiScores;
	// AI unit threat scores used by AI
	public short[] aiThreats;
	public byte enemySide;
	public byte enemySideIndex;
	public int aiUnitCount;
	public byte activePlayer2;
	public byte aiLevel;
	public int score;
	public byte aiRiskLevel;
	public boolean[] enabledOptions;
	public boolean recordOpen;
	public boolean dialogDrawing;
	public byte cursorSlot;
	public byte lastTarget;
	public static final byte[] menuRowCounts;
	public Image backgroundImage;
	public Image cursorIcon;
	public Image buttonImage;
	public Font titleFont;
	public Dialog[] dialogs;
	public boolean actionDone;
	public boolean attackDone;
	public byte difficulty2;
	public boolean fogEnabled;
	public boolean musicOn;
    
    private void resetMenu() {
		for (byte index = 0; index < unitCount; index++) {
			if (units[index].side == enemySide) {
				if (units[index].level == 0) {
					units[index].level++;
					units[index].boosted = true;
				}
				aiThreats[index] = 0;
				byte slotIndex;
				for (slotIndex = 0; slotIndex < sides[enemySideIndex].slotCount; slotIndex++) {
					if (sides[enemySideIndex].pieces[slotIndex] != null) {
						if (sides[enemySideIndex].pieces[slotIndex].x > units[index].x + 1 - 8
								&& sides[enemySideIndex].pieces[slotIndex].x < units[index].x + 1 + 8
								&& sides[enemySideIndex].pieces[slotIndex].y > units[index].y + 2 - 8
								&& sides[enemySideIndex].pieces[slotIndex].y < units[index].y + 2 + 8) {
							aiThreats[index] = (short) (aiThreats[index] + costTable[sides[enemySideIndex].pieces[slotIndex].type]);
						}
					}
				}
				if (aiThreats[index] > 0 && !units[index].boosted && units[index].level < 3) {
					units[index].level++;
				}
				aiScores[index] = 0;
				for (slotIndex = 0; slotIndex < sides[enemySide].slotCount; slotIndex++) {
					if (sides[enemySide].pieces[slotIndex] != null) {
						if (sides[enemySide].pieces[slotIndex].x > units[index].x + 1 - 8
								&& sides[enemySide].pieces[slotIndex].x < units[index].x + 1 + 8
								&& sides[enemySide].pieces[slotIndex].y > units[index].y + 2 - 8
								&& sides[enemySide].pieces[slotIndex].y < units[index].y + 2 + 8) {
							aiScores[index] = (short) (aiScores[index] + costTable[sides[enemySide].pieces[slotIndex].type]);
							if (aiThreats[index] > 0) {
								aiPriority[slotIndex] = index;
							}
						}
					}
				}
			} else {
				byte slotIndex;
				byte sideIdx = units[index].side;
				aiThreats[index] = 0;
				for (slotIndex = 0; slotIndex < sides[sideIdx].slotCount; slotIndex++) {
					if (sides[sideIdx].pieces[slotIndex] != null) {
						if (sides[sideIdx].pieces[slotIndex].x == units[index].x + 1
								&& sides[sideIdx].pieces[slotIndex].y == units[index].y + 2) {
							aiThreats[index] = (short) (aiThreats[index] + (defenseValues[sides[sideIdx].pieces[slotIndex].type] + 2 + units[index].level));
						}
					}
				}
			}
		}
       }
    
    private void clearSelection() {
		// Update move list 
		for (byte index = 0; index < sides[enemySide].slotCount; index++) {
			if (sides[enemySide].pieces[index] != null && sides[enemySide].pieces[index].state < 0
					&& (aiPriority[index] != 55 || aiPriority[index] == 100)) {
				boolean canVisit = true;
				boolean isOccupied = false;
				byte k;
				// is one of our units standing on this cell
				for (k = 0; k < unitCount; k++) {
					if (units[k].side == enemySide
							&& units[k].x + 1 == sides[enemySide].pieces[index].x
							&& units[k].y + 2 == sides[enemySide].pieces[index].y) {
						isOccupied = true;
						break;
					}
				}
				if (isOccupied) {
					if (sides[enemySide].countAt(sides[enemySide].pieces[index].x, sides[enemySide].pieces[index].y) < 6) {
						canVisit = false;
					} else {
						if (aiPriority[index] > 55) {
							aiPriority[index] = 75;
						}
					}
					if (sides[enemySide].pieces[index].state == -1) {
						linkGroup(sides[enemySide].pieces[index].x, sides[enemySide].pieces[index].y, enemySide);
					}
				}
				
				if (canVisit && aiPriority[index] != 75) {
					// compare strengths around this cell
					short enemyStrength = 0;
					short ownStrength = 0;
					for (k = 0; k < sides[enemySideIndex].slotCount; k++) {
						if (sides[enemySideIndex].pieces[k] != null) {
							if (sides[enemySideIndex].pieces[k].x 
									> sides[enemySide].pieces[index].x - 8
									&& sides[enemySideIndex].pieces[k].x 
									< sides[enemySide].pieces[index].x + 8
									&& sides[enemySideIndex].pieces[k].y 
									> sides[enemySide].pieces[index].y - 8
									&& sides[enemySideIndex].pieces[k].y 
									< sides[enemySide].pieces[index].y + 8) {
								enemyStrength += costTable[sides[enemySideIndex].pieces[k].type];
							}
						}
					}
					for (k = 0; k < sides[enemySide].slotCount; k++) {
						if (sides[enemySide].pieces[k] != null) {
							if (sides[enemySide].pieces[k].x 
									> sides[enemySide].pieces[index].x - 8
									&& sides[enemySide].pieces[k].x 
									< sides[enemySide].pieces[index].x + 8
									&& sides[enemySide].pieces[k].y 
									> sides[enemySide].pieces[index].y - 8
									&& sides[enemySide].pieces[k].y 
									< sides[enemySide].pieces[index].y + 8) {
								ownStrength += costTable[sides[enemySide].pieces[k].type];
							}
						}
					}
					if (enemyStrength >= ownStrength) {
						aiPriority[index] = 80;
					} else if (enemyStrength < ownStrength) {
						aiPriority[index] = 70;
					}
					if (enemyStrength == 0) {
						aiPriority[index] = 77;
					}
				} else {
					if (aiPriority[index] > 55) {
						// search nearest unit weaker than this group
						byte target = -1;
						short moveCosts = 1000;
						// the loop continues from the slot returned here
						index = linkGroup(sides[enemySide].pieces[index].x, sides[enemySide].pieces[index].y, enemySide);
						short power = 0;
						power += attackValues[sides[enemySide].pieces[index].type] + 1;
						for (byte q = 0; q < 5; q++) {
							if (sides[enemySide].pieces[index].group[q] != -1) {
								if (sides[enemySide].pieces[sides[enemySide].pieces[index].group[q]] != null) {
									power += attackValues[sides[enemySide].pieces[sides[enemySide].pieces[index].group[q]].type] + 1;
								}
							}
						}
						for (k = 0; k < unitCount; k++) {
							if (units[k].side != enemySide) {
								short moveCost = computeCost((byte) (units[k].x + 1),
										(byte) (units[k].y + 2),
										sides[enemySide].pieces[index].x,
										sides[enemySide].pieces[index].y);
								if (moveCost < moveCosts) {
									if (power > aiThreats[k]) {
										moveCosts = moveCost;
										target = k;
									}
								}
							}
						}
						if (target != -1) {
							if (unitCount <= aiUnitCount + 2) {
								aiPriority[index] = 77;
							} else {
								aiPriority[index] = 76;
							}
						}
					}
				}
			} else {
				//already done
				if (aiPriority[index] > 50) {
					aiPriority[index] = 100;
				}
			}
		}
       }
     
    private void drawMenuScreen() {
		//draw background
		gc.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		gc.setFont(titleFont);
		gc.setColor(0xCC6600);
		byte index;
		for (index = 0; index < menuRowCounts[lastTarget]; index++) {
			byte idx = index;
			if (lastTarget != 2 || index <= aiRiskLevel || index == 5) {
				if (lastTarget == 3) {
					if (index == 0) {
						idx = difficulty2;
					} else {
						idx = (byte) (index + 2);
					}
				} else {
					if (lastTarget == 4) {
						gc.drawString(new StringBuffer().append(score).toString(), width / 2, 33, Graphics.HCENTER
								| Graphics.TOP);
					} else {
						if (lastTarget == 5) {
							if (index == 0) {
								if (musicOn) {
									idx = 0;
								} else {
									idx = 1;
								}

							} else {
								if (index == 1) {
									idx = (byte) (2 + difficulty);
								} else {
									idx = 5;
								}
							}
						}
					}
				}
				if (cursorSlot == index) {
					gc.drawImage(cursorIcon, width / 2,
							30 + index * 17, Graphics.HCENTER | Graphics.TOP);
					gc.drawString(GameTexts.menuOptions[lastTarget][idx],
							width / 2,
							30 + index * 17 + 3, Graphics.HCENTER | Graphics.TOP);
				} else {
					gc.drawImage(buttonImage, width
							/ 2,
							30 + index * 17, Graphics.HCENTER | Graphics.TOP);
					gc.setColor(0x990000);
					gc.drawString(GameTexts.menuOptions[lastTarget][idx],
							width / 2, 30 + index * 17 + 3, Graphics.HCENTER | Graphics.TOP);
					gc.setColor(0xCC6600);
				}
				if (lastTarget == 3) {
					if (fogEnabled) {
						gc.setColor(0xE7E0C6);
						gc.fillRect(0, height - titleFont.getHeight() - 6, width, titleFont.getHeight() + 6);
						gc.setColor(0xCC6600);
						gc.drawString(GameTexts.actionLabels[1],
								width / 2,
								height - 3, Graphics.HCENTER | Graphics.BOTTOM);
					} else {

						if (lastTarget == 1 && dialogDrawing) {
							gc.setColor(0xE7E0C6);
							gc.fillRect(0, height - titleFont.getHeight() - 6, width, titleFont.getHeight() + 6);
							gc.setColor(0xCC6600);
							gc.drawString(GameTexts.actionLabels[3],
									(width - (boldFont.charsWidth(GameTexts.actionLabels[3].toCharArray(), 0, GameTexts.actionLabels[3].length()))) / 2,
									height - 3 - 12, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
       }
     
    public final void initMenuLayout() {
		int k;
		menuBarHeight = 16;
		int oh = 0;
		menuLabels[oh][0] = GameTexts.mainMenuItems[0];
		menuLabelWidths[oh] = smallFont.charsWidth(menuLabels[oh][0].toCharArray(), 0, menuLabels[oh][0].length());
		menuLabels[oh][1] = GameTexts.mainMenuItems[1];
		oh = 1;
		menuLabels[oh][0] = GameTexts.mainMenuItems[2];
		menuLabelWidths[oh] = smallFont.charsWidth(menuLabels[oh][0].toCharArray(), 0, menuLabels[oh][0].length());
		menuLabels[oh][1] = GameTexts.mainMenuItems[3];
		menuLabels[oh][2] = GameTexts.mainMenuItems[4];
		menuLabels[oh][3] = GameTexts.mainMenuItems[5];
		oh = 2;
		menuLabels[oh][0] = GameTexts.mainMenuItems[6];
		menuLabelWidths[oh] = smallFont.charsWidth(menuLabels[oh][0].toCharArray(), 0, menuLabels[oh][0].length());
		menuLabels[oh][1] = GameTexts.mainMenuItems[7];
		menuLabels[oh][2] = GameTexts.mainMenuItems[8];
		menuLabels[oh][3] = GameTexts.mainMenuItems[9];
		for (k = 0; k < 3; k++) {
			menuHeight = menuHeight + menuLabelWidths[k];
		}
		menuHeight = menuHeight + 12;
		menuHeight += 6;
		for (k = 0; k < 3; k++) {
			for (int i = 1; i <= menuItemCounts[k]; i++) {
				if (smallFont.charsWidth(menuLabels[k][i].toCharArray(), 0, menuLabels[k][i].length()) > menuMaxWidths[k]) {
					menuMaxWidths[k] = smallFont.charsWidth(menuLabels[k][i].toCharArray(), 0, menuLabels[k][i].length());
				}
			}
		}
		drawLoadProgress();
       }
   
    private void handleMenuAction() {
		switch (introFrame) {
			case 0:
				switch (introStep) {
					case 1:
						dialogOpen = false;
						mode = 1;
						endTurn();
						break;
				}
				break;
			case 1:
				switch (introStep) {
					case 1:
						dialogOpen = false;
						startAction(110);
						break;
					case 2:
						dialogOpen = false;
						startAction(130);
						break;
					case 3:
						dialogOpen = false;
						startAction(200);
						break;
				}
				break;
			case 2:
				switch (introStep) {
					case 1:
						dialogOpen = false;
						dialogs[6] = new Dialog(midlet);
						dialogs[6].init(6, (width - 100) / 2, (height - 50) / 2, 100, 50, (byte) 1, "");

						if (enabledOptions[0]) {
							dialogDrawing = true;
							repaint();
							serviceRepaints();
							beginSelect((byte) 0);
							initLayout();
							dialogs[6].setText(GameTexts.messageTexts[32], 5, (byte) 1);
							dialogs[6].addLabel(GameTexts.buttonLabels[0], 
									(dialogs[6].width 
									- (boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length()))) 
									/ 2, dialogs[6].height - 20, 0);
							dialogs[6].kind = 2;
							dialogDrawing = false;
							cursorX = (byte) (viewCols / 2);
							cursorY = (byte) (viewRows / 2);
						} else {
							dialogs[6].setText(GameTexts.messageTexts[33], 5, (byte) 1);
							dialogs[6].addLabel(GameTexts.buttonLabels[0], 
									(dialogs[6].width 
									- (boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length()))) 
									/ 2, dialogs[6].height - 20, 0);
							dialogs[6].kind = 3;
						}

						startAction(6);
						break;
					case 2:
						dialogOpen = false;
						recordOpen = true;
						repaint();
						serviceRepaints();
						saveSlot("saved", (byte) 0);
						dialogs[6] = new Dialog(midlet);
						dialogs[6].init(6, (width - 100) / 2, (height - 50) / 2, 100, 50, (byte) 1, "");
						dialogs[6].setText(GameTexts.messageTexts[31], 5, (byte) 1);
						dialogs[6].addLabel(GameTexts.buttonLabels[0], 
								(dialogs[6].width 
								- (boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length()))) 
								/ 2, dialogs[6].height - 20, 0);
						dialogs[6].kind = 1;
						recordOpen = false;
						startAction(6);
						break;
					case 3:
						cursorSlot = 0;
						lastTarget = 0;
						dialogOpen = false;
						running = true;
						startAction(50);
						break;
					case 4:
						for (byte k = 0; k < mapWidth; k++)
							for (byte kk = 0; kk < mapHeight; kk++) {
								sides[0].visible[k][kk] = true;
							}
						if (aiLevel != 3) {
							for (byte k = 0; k < unitCount; k++) {
								this.units[k].side = 0;
							}
							for (byte k = 0; k < sides[1].slotCount; k++) {
								sides[1].pieces[k] = null;
							}
						} else {
							units[13].side = 0;
						}
						dialogOpen = false;
						mode = 1;
						break;
					case 5:
						for (byte k = 0; k < mapWidth; k++)
							for (byte kk = 0; kk < mapHeight; kk++) {
								sides[0].visible[k][kk] = true;
							}
						for (byte k = 0; k < unitCount; k++) {
							this.units[k].side = 1;
						}
						for (byte k = 0; k < sides[0].slotCount; k++) {
							sides[0].pieces[k] = null;
						}
						dialogOpen = false;
						mode = 1;
						break;
					case 6:
						for (byte kk = 0; kk < mapHeight; kk++) {
							for (byte k = 0; k < mapWidth; k++) {
								sides[0].visible[k][kk] = true;
							}
						}
						break;
				}
				break;
		}
		repaint();
       }
     
    private void drawMenuBar() {
		gc.setFont(smallFont);
		// bar 
		gc.setColor(0xE7E0C6);
		gc.fillRect(0, 0, width, menuBarHeight + 1);
		gc.setColor(0);
		gc.drawRect(0, 0, width - 1, menuBarHeight + 1);
		// high marker
		highlightMenu(introFrame, true);
		// labels
		gc.setColor(0);
		int l = 5;
		for (int k = 0; k < 3; k++) {
			gc.drawString(menuLabels[k][0], l, 4, Graphics.TOP | Graphics.LEFT);
			l = l + 5 + menuLabelWidths[k];
		}
		// drop-down menu
		drawSubmenu(introFrame);
    }
    
    private void highlightMenu(int menuIndex, boolean highlight) {
		int X = 0;
		for (int k = 0; k < menuIndex; k++) {
			X += 5 + menuLabelWidths[k];
		}
		if (highlight) {
			gc.setColor(0xD3A9A2);
		} else {
			gc.setColor(0xE7E0C6);
		}
		gc.fillRect(X + 2, 1, menuLabelWidths[menuIndex] + 5, menuBarHeight);
    }
    
    private void changeMenu(int direction) {
		if (direction == 0) {
			//left
			if (introFrame > 0) {
				introFrame--;
				introStep = 1;
			}
		} else {
			//right 
			if (introFrame < 2) {
				introFrame++;
				introStep = 1;
			}

		}
		repaint();
    }
    
    private void drawSubmenu(int menuIndex) {
		int X = 0;
		for (int k = 0; k < menuIndex; k++) {
			X += 5 + menuLabelWidths[k];
		}
		if (X + 10 + menuMaxWidths[menuIndex] > width) {
			X = width - 10 - menuMaxWidths[menuIndex] - 1;
		}
		//bg
		gc.setColor(0xE7E0C6);
		gc.fillRect(X + 2,
				menuBarHeight, 10 + menuMaxWidths[menuIndex], menuBarHeight * menuItemCounts[menuIndex]);
		//border
		gc.setColor(0);
		gc.drawRect(X + 2,
				menuBarHeight, 10 + menuMaxWidths[menuIndex], menuBarHeight * menuItemCounts[menuIndex]);
		//high submenu
		highlightSubmenuItem(introFrame, introStep, true);
		//labels
		gc.setColor(0);
		for (int index = 0; index < menuItemCounts[menuIndex]; index++) {
			gc.drawString(menuLabels[menuIndex][index + 1],
					X + 5 + 1, (index + 1)
					* menuBarHeight + 4, Graphics.TOP | Graphics.LEFT);
		}
    }
    
    private void highlightSubmenuItem(int menuIndex, int index, boolean highlight) {
		int X = 0;
		for (int k = 0; k < menuIndex; k++) {
			X += 5 + menuLabelWidths[k];
		}
		if (X + 10 + menuMaxWidths[menuIndex] > width) {
			X = width - 10 - menuMaxWidths[menuIndex] - 1;
		}
		if (highlight) {
			gc.setColor(0xD3A9A2);
		} else {
			gc.setColor(0xE7E0C6);
		}
		gc.fillRect(X + 2 + 1,
				index * menuBarHeight + 1, 10 + menuMaxWidths[menuIndex]
				- 1, menuBarHeight - 1);
    }
    
    private void moveSubmenuCursor(int direction) {
		highlightSubmenuItem(introFrame, 2, true);
		if (direction == 0) {
			//up
			if (introStep > 1) {
				introStep--;
			}
		} else {
			//down
			if (introStep < menuItemCounts[introFrame]) {
				introStep++;
			}

		}
    }
     
    
    /**
	 * Collects and sorts the attacking and defending stacks of a fight.
	 * */
    public final void drawPanel(byte side, int slot, int x, int y, boolean flag) {
		confirmPending = false;
		this.mapHeightPx = slot;
		bonusStock = side;
		fromX = x;
		fromY = y;
		byte recip;
		for (recip = 0; recip < 3; recip++) {
			if (sides[recip].occupied[fromX][fromY]) {
				homeSide = recip;
				break;
			}
		}
		byte temp = 0;
		for (recip = 0; recip < sides[homeSide].slotCount; recip++) {
			if (sides[homeSide].pieces[recip] != null) {
				if (sides[homeSide].pieces[recip].x == fromX
						&& sides[homeSide].pieces[recip].y == fromY) {
					attackerSlots[temp] = recip;
					attackerScores[temp] = 0;
					temp++;
				}
				if (temp == 6) {
					break;
				}
			}
		}
		attackerCount = temp;
		if (temp <= 5) {
			for (; temp < 6; temp++) {
				attackerSlots[temp] = -1;
				attackerScores[temp] = -1;
			}
		}
		for (byte index = 0; index < attackerCount; index++) {
			for (byte q = 0; q < attackerCount - index - 1; q++) {
				if (sides[homeSide].pieces[attackerSlots[q]].type > sides[homeSide].pieces[attackerSlots[q + 1]].type) {
					byte quux = attackerSlots[q];
					attackerSlots[q] = attackerSlots[q + 1];
					attackerSlots[q + 1] = quux;
				} else if (sides[homeSide].pieces[attackerSlots[q]].type == sides[homeSide].pieces[attackerSlots[q + 1]].type) {
					if (sides[homeSide].pieces[attackerSlots[q]].rank >= sides[homeSide].pieces[attackerSlots[q + 1]].rank) {
						byte quux = attackerSlots[q];
						attackerSlots[q] = attackerSlots[q + 1];
						attackerSlots[q + 1] = quux;
					}
				}
			}
		}
		defenderSlots[0] = (byte) (mapHeightPx);
		temp = 1;
		for (recip = 0; recip < 5; recip++) {
			if (sides[bonusStock].pieces[mapHeightPx].group[recip] != -1) {
				if (sides[bonusStock].pieces[sides[bonusStock].pieces[mapHeightPx].group[recip]] != null) {
					defenderSlots[temp] = (byte) (sides[bonusStock].pieces[mapHeightPx].group[recip]);
					defenderScores[temp] = 0;
					temp++;
				}
			}
		}
		fromX2 = sides[bonusStock].pieces[mapHeightPx].x;
		fromY2 = sides[bonusStock].pieces[mapHeightPx].y;
		countB = temp;
		for (; temp < 6; temp++) {
			defenderSlots[temp] = -1;
			defenderScores[temp] = -1;
		}
		for (byte index = 0; index < countB; index++) {
			for (byte q = 0; q < countB - index - 1; q++) {
				if (sides[bonusStock].pieces[defenderSlots[q]].type > sides[bonusStock].pieces[defenderSlots[q + 1]].type) {
					byte quux = defenderSlots[q];
					defenderSlots[q] = defenderSlots[q + 1];
					defenderSlots[q + 1] = quux;
				} else if (sides[bonusStock].pieces[defenderSlots[q]].type == sides[bonusStock].pieces[defenderSlots[q + 1]].type) {
					if (sides[bonusStock].pieces[defenderSlots[q]].rank >= sides[bonusStock].pieces[defenderSlots[q + 1]].rank) {
						byte quux = defenderSlots[q];
						defenderSlots[q] = defenderSlots[q + 1];
						defenderSlots[q + 1] = quux;
					}
				}
			}
		}
		aiStep = terrain[fromX][fromY];
		aiDone = false;
		aiTarget = findSlot(homeSide, attackerSlots[0]);
		if (aiTarget != -1) {
			aiStep = 10;
			aiDone = true;
		}
		aiPhase = terrain[fromX2][fromY2];
		if (aiStep == 10) {
			attackerBonus = attackBonus[units[aiTarget].level];
		} else {
			attackerBonus = defenseBonus[aiStep];
		}	
		defenderBonus = defenseBonus[aiPhase];
		lastAction2 = 0;
		if (homeSide == activePlayer2 || bonusStock == activePlayer2) {
			aiRetreat = false;
		} else {
			aiRetreat = true;
		}
		actionDone = false;
		attackDone = false;
    }
    
  
    /**
	 * Calculate scores of both stacks
	 * */
    
    private void computeAttackScores() {
		for (byte k = 0; k < attackerCount; k++) {
			attackerScores[k] = 0;
			attackerScores[k] += attackerBonus;
			attackerScores[k] += defenseValues[sides[homeSide].pieces[attackerSlots[k]].type];
			switch (sides[homeSide].pieces[attackerSlots[k]].type) {
				case 1:
					if (terrain[fromX][fromY] == 0) {
						attackerScores[k] += 1;
					}
					break;
				case 2:
					if (terrain[fromX][fromY] == 0) {
						attackerScores[k] += 2;
					}
					break;

				case 3:
					if (terrain[fromX][fromY] == 2) {
						attackerScores[k] += 1;
					}
					break;
				case 4:
					if (aiDone) {
						attackerScores[k] += 2;
					}
					break;
			}
			attackerScores[k] += getCellKind(homeSide, attackerSlots[k]);
		}
		boolean doubled = false;
		for (byte k = 0; k < countB; k++) {
			defenderScores[k] = 0;
			defenderScores[k] += defenderBonus;
			defenderScores[k] += attackValues[sides[bonusStock].pieces[defenderSlots[k]].type];
			switch (sides[bonusStock].pieces[defenderSlots[k]].type) {
				case 1:
					if (terrain[fromX2][fromY2] == 0) {
						defenderScores[k] += 1;
					}
					break;
				case 2:
					if (terrain[fromX2][fromY2] == 0) {
						defenderScores[k] += 2;
					}

					break;
				case 3:
					if (terrain[fromX2][fromY2] == 2) {
						defenderScores[k] += 1;
					}
					break;
				case 5:
					// applied only once per fight
					if (aiDone && !doubled) {
						attackerBonus -= 2;
						for (byte q = 0; q < 6; q++) {
							attackerScores[q] -= 2;
							if (attackerBonus < 0) {
								attackerBonus = 0;
							}
							if (attackerScores[q] < 0) {
								attackerScores[q] = 0;
							}
						}
						doubled = true;
					}
					break;
			}
			defenderScores[k] += getCellKind(bonusStock, defenderSlots[k]);
		}
    }
}
