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

    public boolean[][] cellFlags;

    public boolean running;

    public int width;

    public int height;

    public int offsetX2 = 0;

    public int offsetY2 = 0;

    public int viewCols = 11;

    public int viewRows = 14;

    public int action = -1;

    public int activeDialog = -1;

    public boolean dialogOpen = false;

    public boolean paused = false;

    public Graphics graphics;

    public byte mode;

    public byte cursorX;

    public byte cursorY;

    public byte mapWidth;

    public byte mapHeight;

    public byte unitCount;

    public byte[][] mapTiles;

    public Image tileImage;

    public Image unitImage;

    public Image cursorImage;

    public Image iconImage;

    public Image panelImage;

    public Image arrowImage;

    public Image townImage;

    public Image effectImage;

    public Unit[] units;

    public Image titleImage;

    public Image menuImage;

    public Image frameImage;

    public static final byte[] costTable;

    public static final byte[] attackValues;

    public static final byte[] defenseValues;

    public static final byte[] cursorData;

    public static final byte[] speedValues;

    public static final byte[] keyMapD;

    public static final byte[] costValues;

    public static final int[] levelCosts;

    public Image hintImage;

    public Image questionImage;

    public static final byte[] keyMapF;

    public boolean highlightActive;

    public int panelLeft;

    public int panelX;

    public int panelHeight;

    public int panelWidth;

    public byte selectedUnit;

    public int tickCount;

    public byte lastAction;

    public Font boldFont;

    public int menuIndex;

    public byte menuCursor;

    public byte choiceLeft;

    public byte cursor;

    public byte choiceIndex;

    public byte unitIndex;

    public byte activeSide;

    public byte animFrame2;

    public byte scrollX;

    public byte scrollY;

    public byte offsetX;

    public byte offsetY;

    public boolean confirmPending;

    public byte activePlayer;

    public boolean aiEnabled;

    public byte aiLevel;

    public byte aiRiskLevel;

    public boolean[] unlockFlags;

    public boolean dialogDrawing;

    public byte cursorSlot;

    public byte lastTarget;

    public Image imgBackdrop;

    public int boxSlot;

    public int boxCursor;

    public int excludedIndex;

    public int listKind;

    public byte idleTicks;

    public byte cursorCol2;

    public byte cursorRow;

    public byte currentPlayer;

    public byte listSize;

    public byte[] counters;

    public boolean[] counterFlags;

    public int listIndex;

    public Dialog[] dialogs;

    public boolean leftHint;

    public boolean attackDone;

    public byte difficulty2;

    public AiTask aiTask;

    public boolean bonusActive;

    public boolean confirmed;

    public boolean musicOn;

    private void finishAction(int id) {
        switch (id) {
            case 0:
                this.dialogs[0] = null;
                break;
            case 2:
                this.dialogs[2] = null;
                break;
            case 50:
                this.dialogOpen = false;
                this.paused = true;
                this.closeOverlay();
                break;
            case 110: {
                // Look for the next existing unit, wrapping around once
                byte index;
                byte start = index = this.unitIndex;
                boolean wrapped = false;
                while (this.sides[this.activeSide].units[index] == null && !wrapped) {
                    if (index < this.sides[this.activeSide].unitCount - 1) {
                        index++;
                    } else {
                        index = 0;
                    }
                    if (index == start) {
                        wrapped = true;
                    }
                }
                if (this.sides[this.activeSide].units[index] != null) {
                    if (this.sides[0].units[index].leader < 0) {
                        this.sides[this.activeSide].selectedUnit = index;
                    } else {
                        index = this.sides[0].units[index].leader;
                        this.sides[0].selectedUnit = index;
                    }
                    this.cursorX = (byte)(this.sides[this.activeSide].units[index].x - this.offsetX2);
                    this.cursorY = (byte)(this.sides[this.activeSide].units[index].y - this.offsetY2);
                }
                this.clampCursor();
                this.highlightActive = false;
                break;
            }
            case 200:
                this.paused = true;
                break;
            default:
                break;
        }
        this.leftHint = false;
        this.attackDone = false;
        this.action = -1;
        this.mode = 1;
        if (id == 90 && this.aiTask.waiting && this.confirmPending) {
            this.confirmPending = false;
            this.aiTask.resume();
        }
    }

    public final void startAction(int id) {
        this.attackDone = false;
        this.leftHint = false;
        switch (id) {
            case 2: {
                this.collectUnits();
                byte index = this.counters[this.listIndex];
                byte type = this.sides[this.currentPlayer].units[index].type;
                this.dialogs[2] = new Dialog(this.midlet);
                this.dialogs[2].setup(2, 1, this.panelX, this.width - 1, this.panelHeight, (byte)0, GameTexts.unitNames[type]);
                this.dialogs[2].setText(GameTexts.messageTexts[12] + attackValues[type] + " \n " + GameTexts.messageTexts[13] + defenseValues[type] + " \n " + GameTexts.messageTexts[4] + cursorData[type] + " \n " + GameTexts.messageTexts[10] + this.computeCost(this.currentPlayer, index) + " \n " + GameTexts.messageTexts[11] + this.sides[this.currentPlayer].units[index].strength + " \n " + GameTexts.messageTexts[8] + speedValues[type] + " \n " + GameTexts.messageTexts[9] + GameTexts.unitBonusTexts[keyMapF[type]] + " ", 27, (byte)6);
                this.dialogs[2].addButton(GameTexts.buttonLabels[0], 20, this.dialogs[2].height - 12 - 5, 0);
                this.dialogs[2].addButton(GameTexts.buttonLabels[16], this.width / 2 + 14, this.dialogs[2].height - 12 - 5, 1);
                this.dialogs[2].tag = 0;
                break;
            }
            case 50:
                this.paused = false;
                this.openMenu();
                break;
            case 80:
                this.highlightActive = false;
                this.leftHint = true;
                this.attackDone = true;
                break;
            case 110: {
                this.selectRegion(this.activePlayer);
                byte index;
                byte start = index = this.unitIndex;
                if (this.sides[this.activeSide].units[index] == null) {
                    do {
                        if (index < this.sides[this.activeSide].unitCount - 1) {
                            index++;
                        } else {
                            index = 0;
                        }
                    } while (this.sides[this.activeSide].units[index] == null && index != start);
                }
                if (this.sides[this.activeSide].units[index] != null) {
                    this.centerView(this.sides[this.activeSide].units[index].x, this.sides[this.activeSide].units[index].y);
                    this.cursorX = (byte)(this.sides[this.activeSide].units[index].x - this.offsetX2);
                    this.cursorY = (byte)(this.sides[this.activeSide].units[index].y - this.offsetY2);
                }
                break;
            }
            case 130:
                this.selectRegion(this.activePlayer);
                break;
            case 200:
                this.beginScroll(this.activePlayer);
                break;
            default:
                break;
        }
        this.action = id;
        this.mode = 3;
    }

    private void drawHints() {
        if (this.leftHint) {
            this.drawQuestion((byte)0, 2, this.height - 16);
        }
        if (this.attackDone && this.action == 80) {
            this.drawQuestion((byte)1, this.width - 14, this.height - 16);
        }
    }

    private void openTitleDialog() {
        if (this.unlockFlags[0]) {
            // Show the loading screen while the first level is prepared
            this.dialogDrawing = true;
            this.repaint();
            this.serviceRepaints();
            this.beginSelect((byte)0);
            this.initLayout();
            this.dialogDrawing = false;
            this.finishAction(50);
            this.cursorX = (byte)(this.viewCols / 2);
            this.cursorY = (byte)(this.viewRows / 2);
            return;
        }
        this.dialogs[6] = new Dialog(this.midlet);
        this.dialogs[6].setup(6, (this.width - 100) / 2, (this.height - 50) / 2, 100, 50, (byte)1, "");
        this.dialogs[6].setText(GameTexts.messageTexts[33], 5, (byte)1);
        int index = (this.dialogs[6].width - this.boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())) / 2;
        this.dialogs[6].addButton(GameTexts.buttonLabels[0], index, this.dialogs[6].height - 20, 0);
        this.dialogs[6].tag = 4;
        this.activeDialog = 6;
    }

    private void dispatchAction(int id) {
        switch (id) {
            case 0:
                switch (this.dialogs[id].selected) {
                    case 0: {
                        boolean bl = false;
                        for (byte i = 0; i < 2; ++i) {
                            if (this.units[this.selectedUnit].slots[i] == this.lastAction) {
                                bl = true;
                            }
                        }
                        if (!bl && this.sides[this.activePlayer].gold - levelCosts[this.lastAction] >= 0) {
                            for (byte i = 0; i < 3 && !bl; ++i) {
                                if (this.units[this.selectedUnit].slots[i] == -1) {
                                    this.units[this.selectedUnit].slots[i] = this.lastAction;
                                    bl = true;
                                }
                            }
                            this.menuIndex = 1;
                            this.finishAction(0);
                            this.startAction(100);
                            if (!bl) {
                                // All slots are taken: let the player pick one to replace
                                this.boxSlot = this.selectedUnit;
                                this.action = 101;
                            }
                            this.sides[this.activePlayer].gold -= levelCosts[this.lastAction];
                        } else if (bl) {
                            this.menuIndex = 1;
                            this.finishAction(0);
                            this.startAction(100);
                        } else {
                            this.finishAction(0);
                            this.dialogs[3].tag = 2;
                            this.startAction(3);
                        }
                        break;
                    }
                    case 1:
                        this.finishAction(0);
                        this.startAction(100);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                this.finishAction(1);
                break;
            case 2:
                if (this.dialogs[2].selected == 1) {
                    if (this.dialogs[2].tag == 0) {
                        this.recruitUnit(this.currentPlayer, this.counters[this.listIndex]);
                        this.layoutPopup(this.cursorCol2, this.cursorRow);
                    } else if (this.dialogs[2].tag == 1) {
                        this.recruitUnit(this.currentPlayer, this.sides[this.activePlayer].selectedUnit);
                        this.sides[this.activePlayer].pendingRecruit = false;
                    }
                }
                if (this.dialogs[2].tag == 0 && this.sides[this.currentPlayer].targetsAt(this.cursorCol2, this.cursorRow) > 0) {
                    this.finishAction(2);
                    this.startAction(80);
                } else {
                    this.finishAction(2);
                }
                break;
            case 3:
                this.finishAction(3);
                switch (this.dialogs[3].tag) {
                    case 1:
                        this.startAction(100);
                        break;
                    case 2:
                        this.startAction(100);
                        break;
                    case 3:
                        this.startAction(100);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                this.finishAction(4);
                if (this.sides[this.activePlayer].newsPending || this.sides[this.activePlayer].rewardPending) {
                    this.startAction(1);
                }
                break;
            case 5:
                this.finishAction(5);
                if (!this.bonusActive && !this.confirmed) {
                    if (this.sides[this.activePlayer].lossPending || this.sides[this.activePlayer].alertPending) {
                        this.startAction(4);
                    } else if (this.sides[this.activePlayer].newsPending || this.sides[this.activePlayer].rewardPending) {
                        this.startAction(1);
                    }
                } else {
                    this.mode = 3;
                    this.action = 50;
                    this.openMenu();
                    if (this.confirmed) {
                        this.cursorSlot = 0;
                        this.lastTarget = 0;
                    } else if (this.aiEnabled && this.aiLevel == this.aiRiskLevel + 1 && this.aiLevel != 5) {
                        this.cursorSlot = (byte)(this.aiRiskLevel + 1);
                        ++this.aiRiskLevel;
                        this.drawPieceLists();
                        this.lastTarget = 2;
                    }
                }
                break;
            case 6:
                switch (this.dialogs[6].tag) {
                    case 0:
                        this.activeDialog = -1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        this.finishAction(6);
                        break;
                    case 4:
                        this.activeDialog = -1;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                this.paused = true;
                this.finishAction(id);
                break;
            case 13:
                this.lastTarget = 0;
                this.cursorSlot = 0;
                this.action = 50;
                break;
            case 50:
                // lastTarget is the menu page, cursorSlot the item on it
                switch (this.lastTarget) {
                    case 0:
                        switch (this.cursorSlot) {
                            case 0:
                                this.activePlayer = 0;
                                if (!this.confirmed && !this.bonusActive) {
                                    if (this.running) {
                                        this.finishAction(50);
                                    } else {
                                        this.openTitleDialog();
                                    }
                                }
                                break;
                            case 1:
                                this.lastTarget = 1;
                                this.cursorSlot = 0;
                                break;
                            case 2:
                                this.lastTarget = 4;
                                this.cursorSlot = 1;
                                break;
                            case 3:
                                this.lastTarget = 5;
                                this.cursorSlot = 0;
                                break;
                            case 4:
                                this.action = 13;
                                break;
                            case 5:
                                this.exitGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (this.cursorSlot) {
                            case 0:
                                this.lastTarget = 2;
                                this.cursorSlot = 0;
                                break;
                            case 1:
                                this.lastTarget = 3;
                                this.cursorSlot = 0;
                                break;
                            case 2:
                                this.openTitleDialog();
                                break;
                            case 3:
                                this.lastTarget = 0;
                                this.cursorSlot = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (this.cursorSlot == 5) {
                            this.lastTarget = 1;
                            this.cursorSlot = 0;
                        } else {
                            this.aiLevel = (byte)(this.cursorSlot + 1);
                            this.collectTax((byte)(this.cursorSlot + 1));
                            this.finishAction(50);
                            this.startAction(8 + this.cursorSlot);
                        }
                        break;
                    case 3:
                        if (this.cursorSlot == 0) {
                            ++this.difficulty2;
                            if (this.difficulty2 > 2) {
                                this.difficulty2 = 0;
                            }
                        }
                        if (this.cursorSlot == 1) {
                            this.saveSettings();
                            this.paused = true;
                            break;
                        }
                        if (this.cursorSlot == 2) {
                            this.lastTarget = 1;
                            this.cursorSlot = 0;
                        }
                        break;
                    case 4:
                        this.lastTarget = 0;
                        this.cursorSlot = 0;
                        break;
                    case 5:
                        if (this.cursorSlot == 0) {
                            if (this.musicOn) {
                                this.closeOverlay();
                            }
                            this.musicOn = !this.musicOn;
                            if (this.musicOn) {
                                this.openMenu();
                            }
                        } else if (this.cursorSlot == 1) {
                            ++this.difficulty;
                            if (this.difficulty == 3) {
                                this.difficulty = 0;
                            }
                        } else {
                            this.lastTarget = 0;
                            this.cursorSlot = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 80:
                if (this.counterFlags[this.listIndex]) {
                    this.counterFlags[this.listIndex] = false;
                    this.refreshUnitList();
                } else {
                    this.counterFlags[this.listIndex] = true;
                    this.refreshUnitList();
                }
                break;
            case 90:
                if (this.confirmPending) {
                    this.finishAction(90);
                }
                break;
            case 100:
                switch (this.menuIndex) {
                    case 1:
                        if (this.cursor == 3) {
                            this.units[this.selectedUnit].activeSlot = -1;
                        } else if (this.units[this.selectedUnit].slots[this.cursor] != -1) {
                            if (this.sides[this.activePlayer].gold - costValues[this.units[this.selectedUnit].slots[this.cursor]] >= 0) {
                                if (this.cursor != this.units[this.selectedUnit].activeSlot) {
                                    this.units[this.selectedUnit].activeSlot = this.cursor;
                                    this.units[this.selectedUnit].effect = keyMapD[this.units[this.selectedUnit].slots[this.cursor]];
                                    this.sides[this.activePlayer].gold -= costValues[this.units[this.selectedUnit].slots[this.cursor]];
                                }
                            } else {
                                this.dialogs[3].tag = 3;
                                this.startAction(3);
                            }
                        }
                        break;
                    case 2:
                        this.dialogs[0] = new Dialog(this.midlet);
                        this.dialogs[0].setup(0, 0, (this.height - this.panelHeight) / 2, this.width - 1, this.panelHeight + 4, (byte)0, GameTexts.unitNames[this.lastAction]);
                        this.dialogs[0].setText(GameTexts.messageTexts[3] + costTable[this.lastAction] + " \n " + GameTexts.messageTexts[4] + cursorData[this.lastAction] + " \n " + GameTexts.messageTexts[5] + keyMapD[this.lastAction] + " \n " + GameTexts.messageTexts[6] + costValues[this.lastAction] + " \n " + GameTexts.messageTexts[7] + levelCosts[this.lastAction] + " \n " + GameTexts.messageTexts[8] + speedValues[this.lastAction] + " \n " + GameTexts.messageTexts[9] + GameTexts.unitBonusTexts[keyMapF[this.lastAction]] + " ", 27, (byte)6);
                        this.dialogs[0].addButton(GameTexts.buttonLabels[6], 20, this.dialogs[0].height - 12 - 5, 0);
                        this.dialogs[0].addButton(GameTexts.buttonLabels[1], this.width / 2 + 14, this.dialogs[0].height - 12 - 5, 0);
                        this.action = 0;
                        break;
                    case 3:
                        // Upgrade (choice 0) or sell (choice 1) the selected unit
                        if (!this.units[this.selectedUnit].upgrading && !this.units[this.selectedUnit].selling) {
                            if (this.units[this.selectedUnit].level < 3 && this.choiceIndex == 0) {
                                if (this.sides[this.units[this.selectedUnit].owner].gold - 20 >= 0) {
                                    this.sides[this.units[this.selectedUnit].owner].gold -= 20;
                                    this.units[this.selectedUnit].level++;
                                    this.sides[this.units[this.selectedUnit].owner].upgradeUnit(this.selectedUnit);
                                    this.units[this.selectedUnit].upgrading = true;
                                } else {
                                    this.dialogs[3].tag = 1;
                                    this.startAction(3);
                                }
                            } else if (this.units[this.selectedUnit].level > 0 && this.choiceIndex == 1) {
                                this.units[this.selectedUnit].selling = true;
                                this.sides[0].sellUnit(this.selectedUnit);
                            } else if (this.units[this.selectedUnit].level == 0) {
                                this.sides[0].gold -= 20;
                                this.units[this.selectedUnit].level++;
                                this.units[this.selectedUnit].upgrading = true;
                            }
                        }
                        break;
                    case 4:
                        if (this.choiceLeft == 0) {
                            this.initCycle();
                            this.action = 102;
                        } else if (this.choiceLeft == 1) {
                            this.units[this.selectedUnit].autoMode = !this.units[this.selectedUnit].autoMode;
                        }
                        break;
                    case 5:
                        this.finishAction(100);
                        break;
                    default:
                        break;
                }
                break;
            case 101:
                this.units[this.boxSlot].slots[this.boxCursor] = this.lastAction;
                this.units[this.boxSlot].activeSlot = -1;
                this.units[this.boxSlot].effect = -1;
                this.action = 100;
                break;
            case 102: {
                this.centerView((byte)(this.units[this.selectedUnit].x + 1), (byte)(this.units[this.selectedUnit].y + 1));
                byte start = this.idleTicks;
                byte index = (byte)(this.idleTicks + 1);
                if (index >= this.unitCount) {
                    index = 0;
                }
                // Find the next unit of the wanted kind, wrapping around once
                while ((this.units[index].owner != this.listKind || index == this.excludedIndex) && start != index) {
                    if (++index >= this.unitCount) {
                        index = 0;
                    }
                }
                byte res;
                if (index != start) {
                    res = index;
                } else if (this.units[index].owner == this.listKind && index != this.excludedIndex) {
                    res = index;
                } else {
                    res = -1;
                }
                if (res != -1) {
                    this.units[this.selectedUnit].target = res;
                    int max = integerSqrt((this.mapWidth - 1) * (this.mapWidth - 1) + (this.mapHeight - 1) * (this.mapHeight - 1));
                    int dist = integerSqrt((this.units[this.selectedUnit].x - this.units[res].x) * (this.units[this.selectedUnit].x - this.units[res].x) + (this.units[this.selectedUnit].y - this.units[res].y) * (this.units[this.selectedUnit].y - this.units[res].y));
                    this.units[this.selectedUnit].travelTime = (byte)(2 + dist * 4 / max);
                }
                this.action = 100;
                break;
            }
            case 110:
                this.finishAction(110);
                break;
            case 130:
                this.finishAction(130);
                break;
            case 200:
                this.offsetX2 = this.offsetX + this.scrollX;
                this.offsetY2 = this.offsetY + this.scrollY;
                this.clampCursor();
                this.finishAction(200);
                break;
            default:
                break;
        }
    }

    private void onTick(int id) {
        switch (id) {
            case 100:
                this.finishAction(100);
                break;
            case 110:
                this.leftHint = false;
                this.attackDone = false;
                this.action = -1;
                this.mode = 1;
                break;
            case 200:
                ++this.animFrame2;
                if (this.animFrame2 == 3) {
                    this.animFrame2 = 0;
                }
                break;
            default:
                break;
        }
    }

    private void onConfirm(int id) {
        switch (id) {
            case 80:
                this.collectUnits();
                this.finishAction(80);
                break;
            default:
                break;
        }
    }

    private void onCancel(int id) {
        switch (id) {
            case 13:
                this.action = 50;
                this.lastTarget = 0;
                this.cursorSlot = 0;
                break;
            case 50:
                this.lastTarget = 0;
                this.cursorSlot = 0;
                break;
            case 80:
                this.startAction(2);
                break;
            case 110:
            case 130:
            case 200:
                this.paused = true;
                this.dialogOpen = false;
                this.action = -1;
                this.mode = 1;
                break;
            default:
                break;
        }
    }

    private void moveSelection(int id, int direction) {
        if (id != 50) {
            if (id == 100) {
                switch (this.menuIndex) {
                    case 1:
                        if (direction == 0 && this.cursor > 0) {
                            --this.cursor;
                        }
                        if (direction == 1 && this.cursor < 3) {
                            ++this.cursor;
                        }
                        break;
                    case 2:
                        if (direction == 0) {
                            --this.menuCursor;
                            if (this.menuCursor == 0) {
                                this.menuCursor = this.computeLevel();
                            }
                        } else {
                            ++this.menuCursor;
                            if (this.menuCursor > this.computeLevel()) {
                                this.menuCursor = 1;
                            }
                        }
                        break;
                    case 3:
                        if (direction == 0) {
                            if (this.choiceIndex > 0) {
                                --this.choiceIndex;
                            }
                        } else if (this.choiceIndex < 1) {
                            ++this.choiceIndex;
                        }
                        break;
                    case 4:
                        if (direction == 0) {
                            if (this.choiceLeft > 0) {
                                --this.choiceLeft;
                            }
                        } else if (this.choiceLeft < 1) {
                            ++this.choiceLeft;
                        }
                        break;
                    default:
                        break;
                }
                this.repaint();
                return;
            }
            if (id != 110 && id != 130) {
                if (id == 200) {
                    if (direction == 1) {
                        this.nextOption();
                    } else if (direction == 0) {
                        this.prevOption();
                    }
                    this.repaint();
                    return;
                }
                if (id == 101) {
                    if (direction == 0 && this.boxCursor > 0) {
                        --this.boxCursor;
                    }
                    if (direction == 1 && this.boxCursor < 2) {
                        ++this.boxCursor;
                        return;
                    }
                } else if (id != 102 && id != 90) {
                    if (id == 80) {
                        if (this.activePlayer == this.currentPlayer) {
                            if (direction == 0) {
                                if (this.listIndex > 0) {
                                    --this.listIndex;
                                    return;
                                }
                            } else if (direction == 1 && this.listIndex < this.listSize - 1) {
                                ++this.listIndex;
                                return;
                            }
                        }
                    } else {
                        if (this.dialogs[id].lastButton > 0) {
                            if (direction == 0 && this.dialogs[id].selected > 0) {
                                this.drawButton(id, this.dialogs[id].selected - 1, true);
                                this.drawButton(id, this.dialogs[id].selected, false);
                                this.dialogs[id].selected--;
                            }
                            if (direction == 1 && this.dialogs[id].selected < this.dialogs[id].lastButton) {
                                this.drawButton(id, this.dialogs[id].selected + 1, true);
                                this.drawButton(id, this.dialogs[id].selected, false);
                                this.dialogs[id].selected++;
                            }
                        }
                        if (id == 80) {
                            this.action = -1;
                            this.mode = 1;
                        }
                    }
                }
            }
        }
    }

    private void drawScreen(int id) {
        if (id == 50) {
            this.drawMainMenu();
            return;
        }
        if (id == 53) {
            return;
        }
        if (id == 100) {
            this.clearBuffer();
            this.paintMenu();
            switch (this.menuIndex) {
                case 0:
                    this.drawIdleMode();
                    break;
                case 1:
                    this.drawMoveMode();
                    break;
                case 2:
                    this.drawAttackMode();
                    break;
                case 3:
                    this.drawBuildMode();
                    break;
                case 4:
                    this.drawSelectionLayer();
                    break;
                case 5:
                    this.drawButtonLabels();
                    break;
                default:
                    break;
            }
            return;
        }
        if (id == 110) {
            this.drawUnitLayer();
            return;
        }
        if (id == 130) {
            this.drawInfoFrame();
            return;
        }
        if (id == 200) {
            this.drawMenuLayer();
            return;
        }
        if (id == 101) {
            this.drawPanel();
            return;
        }
        if (id == 102) {
            byte index = this.findNextIndex();
            if (index != -1) {
                this.centerView((byte)(this.units[index].x + 1), (byte)(this.units[index].y + 1));
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawRect((this.units[index].x - this.offsetX2) * 16, (this.units[index].y - this.offsetY2) * 12, 64, 43);
                this.graphics.setColor(0xFF00);
                this.graphics.drawRect((this.units[index].x - this.offsetX2) * 16 + 1, (this.units[index].y - this.offsetY2) * 12 + 1, 64 - 2, 43 - 2);
            }
            this.drawStatusBar();
            this.drawList();
            this.repaint();
            return;
        }
        if (id == 90) {
            this.drawAll();
            return;
        }
        if (id == 80) {
            this.drawOptions();
            return;
        }
        int w = this.dialogs[id].width;
        int h = this.dialogs[id].height;
        int xPos = this.dialogs[id].left;
        int yPos = this.dialogs[id].top;
        if (id < 8 && id != 5) {
            this.graphics.setColor(14997681);
            this.graphics.fillRect(xPos, yPos, w, h);
            this.graphics.setColor(0);
            this.graphics.drawRect(xPos, yPos, w, h);
            if (this.dialogs[id].title != "") {
                this.applyFont();
                this.graphics.drawString(this.dialogs[id].title, this.width / 2, yPos + 2, 17);
                this.graphics.drawLine(xPos, yPos + 12 + 3, xPos + w, yPos + 12 + 3);
            }
            if (this.dialogs[id].lastButton != -1) {
                for (int i = 0; i <= this.dialogs[id].lastButton; ++i) {
                    if (this.dialogs[id].selected != i) {
                        this.drawButton(id, i, false);
                    } else {
                        this.drawButton(id, i, true);
                    }
                }
            }
        } else {
            this.graphics.drawImage(this.imgBackdrop, 0, 0, 20);
            this.graphics.setColor(0);
            this.graphics.setFont(this.boldFont);
            this.graphics.drawString(this.dialogs[id].title, this.width / 2, yPos + 9, 17);
        }
        if (this.dialogs[id].itemCount != -1) {
            this.drawListItems(id);
        }
        this.drawScrollArrows(id);
    }

}
