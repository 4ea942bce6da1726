import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

public final class BoardCanvas extends Canvas implements RecordListener {

    public GameMidlet midlet;

    public Thread gameThread;
    public Board board;

    public byte difficulty = 0; // Уровень сложности

    public boolean loaded = false;

    public Side sides[];
    public boolean frozen = false;
    public boolean blocked2[][];

    public boolean running;

    public int width, height;

    public int offsetX2 = 0;
    public int offsetY2 = 0;

    public int viewCols = 11;
    public int viewRows = 14;

    public int action = -1;
    public int activeDialog = -1;

    public boolean dialogOpen = false;

    public boolean paused = false;

    public Graphics graphics;

    public Image backBuffer;

    public Menu keyHandler;

    public Thread animThread;

    public byte mode;

    public byte cursorX;

    public byte cursorY;

    public byte cursorTurn;

    public byte mapWidth, mapHeight;

    /** Всего юнитов на игровом поле. */
    public byte unitCount;

    public byte[][] terrain;

    public Image imageFrame;

    public Image flagImage;

    public Image cursorImage;

    public Image arrowImage;

    public Image imageBadge;

    public Image cursorSprite;

    public Image digitImage;

    public Image imageShield;

    public Image cursorImage2;
    public Image buttonSprite;
    public Image hudSprite;
    public Unit[] units;

    public Image pieceImage;

    public Image ammoBar;

    public Image fogImage;

    public Image borderImage;

    public static final byte[] defenseBonus = new byte[]{0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 3};
    public static final byte[] colorTable = new byte[]{2, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final byte[] attackBonus = new byte[]{1, 2, 3, 4};
    public static final byte[] attackDamageLow = new byte[]{6, 8, 10, 12};
    public static final byte[] mineData = new byte[]{20, 18, 16, 14};

    public static final byte[] costTable = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10, 10, 10, 10, 10, 10, 5};
    public static final byte[] attackValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10, 10, 10, 10, 10, 10, 5};
    public static final byte[] defenseValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10, 10, 10, 10, 10, 10, 3};

    public static final byte[] cursorData = new byte[]{0, 12, 8, 10, 12, 8, 10, 12, 9, 10, 10, 12, 40, 35, 35, 40, 34, 10, 10};

    public static final byte[] costValues = new byte[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6};

    public static final byte[] keyMapD = new byte[]{0, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 6, 6, 6, 6, 6, 0};
    public static final byte[] keyMapE = new byte[]{0, 2, 4, 6, 6, 6, 6, 7, 8, 10, 12, 18, 25, 23, 25, 23, 23, 25, 0};

    public static final int[] levelCosts = new int[]{0, 10, 60, 100, 120, 200, 230, 270, 320, 380, 400, 500, 750, 700, 750, 720, 720, 750};

    public Image defaultTile;
    public Image imageMountain;
    public Image terrainRoad;

    public static final byte[] keyMapF = new byte[]{0, 0, 0, 6, 1, 5, 4, 6, 4, 2, 6, 6, 6, 2, 6, 5, 5, 2};

    public boolean hasSelection;
    public GameController controller;

    public int panelX, panelY, panelWidth, panelHeight;
    public int elapsed;
    public int frameCount;
    public byte selectedUnit;
    public int goldCount, fundsTotal;

    public byte lastAction;
    public Font boldFont, smallFont;
    public int menuIndex;
    public byte menuCursor;

    public byte choiceLeft;
    public byte cursor;

    public byte choiceIndex;
    public Font badgeFont;

    public int dialogX;
    public int dialogY;
    public byte entryIndex;
    public byte activeSide;

    public int animFrame, animTick;

    public static final int[] lineColors = new int[] {
            0xFFFFFF, 0x00FF00, 0x00A0FF, 0xFF9400, 0xCC2C2C, 0xFFE900
        };

    public byte colorCount;

    public static final int[] highlightColors = new int[] {
            0xFF0000, 0x0000FF, 0x808080
    };

    public static final int[] sideColors = new int[] {
            0x86E086, 0x389BFF, 0x008400, 0xCEB361, 0xFFFFFF
        };

    public byte scrollStep;
    public byte activeSide2;

    public int goldA, goldB;
    public int incomeTotal, miniH;

    public int thumbW, lastTurnTime;
    public byte animFrame2;
    public byte offsetX, offsetY;

    public byte commandIndex, targetIndex, cursorCol, attackIndex;
    public byte cursorCols;
    public byte cursorRows;
    public int barHeight, boardX, boardY, boardPixelW, boardPixelH, mapHeightPx;
    public int fromX, fromY, fromX2, fromY2;
    public byte homeSide, attackerCount;

    public byte[] attackerSlots, defenderSlots;
    public byte countB, attackerBonus, defenderBonus, bonusStock;
    public byte[] attackerScores, defenderScores;
    public boolean confirmPending;

    public int animDelay;
    public boolean attacking;
    public int damageDealt, damageTaken;
    public byte lastAction2;
    public boolean aiThinking;

    public byte aiStep, aiPhase;
    public boolean aiDone;

    public byte aiTarget;
    public boolean aiRetreat;

    public int aiScore;
    public Image aiIcon;

    public static final int[] menuItemCounts = new int[]{1, 3, 3};
    public String[][] menuLabels;
    public int[] menuLabelWidths, menuMaxWidths;
    public int introFrame, introStep;

    public int menuBarHeight, menuHeight;
    public byte[] aiPriority;

    public byte[] targetRow, targetCol;
    public byte aiTargetIndex;

    public boolean aiCommitted;
    public short[] aiScores;
    public short[] aiThreats;

    /** Сторона, за которую сейчас ходит ИИ. */
    public byte enemySide;

    public byte enemySideIndex;

    public boolean[] unitAlive;
    public byte activePlayer;

    public int aiUnitCount;
    public byte activePlayer2;

    public byte aiAttackBuffer;

    public boolean aiEnabled;
    public byte aiLevel;

    public int score;
    public byte aiRiskLevel;

    public boolean[] enabledOptions;
    public String[] messages;

    public String levelTitle;

    public RecordStore recordStore;
    public boolean recordOpen, dialogDrawing;

    public boolean enemyRetreat;

    public byte cursorSlot;

    public byte lastTarget;

    public static final byte[] slotSizes = new byte[]{6, 4, 6, 3, 2, 3};

    public Image backgroundImage, cursorIcon, buttonImage;
    public Font titleFont;

    public Vector eventLog;
    public short[] distances;
    public int eventCount;
    public Image imgIntro, imgLoad, imgBackdrop, imgLogo;

    public byte cheatIndex;
    private static byte[] cheatCode = new byte[]{56, 51, 55, 54, 52, 54, 50, 56, 54, 55};
    public int boxX, boxY, boardOffsetX, boardOffsetY;

    public int boxSlot, boxCursor;

    public int centerY, listY, listWidth;
    public int dialogScroll;

    public int listHeaderH, excludedIndex;
    public int listKind, nameColX, panelX2;

    public byte idleTicks;
    public int popupX, lossTurn, drawTurns, popupHeight;

    public byte cursorCol2, cursorRow;
    public byte currentPlayer, listCount;
    public byte[] counters;
    public boolean[] counterFlags;
    public int eventCount2;

    public Dialog[] dialogs;
    public boolean actionDone, attackDone;

    public byte[][] grid;
    public boolean[][] blocked;
    public byte gridWidth, gridHeight, supplyState, difficulty2;

    public boolean fogEnabled;
    public Main aiTask;
    public Thread aiThread;

    public boolean bonusActive, confirmed;
    public byte cursorSpeed, cursorTimer;
    public boolean busy, musicOn;

    public byte digitIndex, gameLevel;
    public byte[][] cellStates;

    public Player bgmPlayer; // Фоновый плеер
    public VolumeControl volume;
    public Player menuMusicPlayer;


    public final void showNotify() {
        if (musicOn && (action == 50 || action == 13)) {
            closeOverlay();
            openMenu();
        }
    }


    public final void hideNotify() {
        synchronized (this) {
            closeOverlay();
        }
    }

    private void drawTile(byte side) {
        enemySide = side;
        aiScores = new short[unitCount];
        aiThreats = new short[unitCount];
        aiCommitted = false;
        aiTargetIndex = 0;
    }

    private void assignUnitTargets() {
        for (byte unit = 0; unit < unitCount; unit++) {
            if (this.units[unit].side != this.enemySide || this.sides[this.enemySide].getMaxUnits() <= this.sides[this.enemySide].getUnitCount()) {
                continue;
            }
            if (this.units[unit].selectedSlot == -1) {
                boolean upgraded = false;
                for (byte slot = 0; slot < 3; slot++) {
                    if (this.units[unit].slots[slot] != -1 && keyMapE[this.units[unit].slots[slot]] <= this.sides[this.enemySide].funds
                            && (upgraded && this.units[unit].slots[this.units[unit].selectedSlot] < this.units[unit].slots[slot] || !upgraded)) {
                        this.units[unit].selectedSlot = slot;
                        this.units[unit].ammo = keyMapD[this.units[unit].slots[this.units[unit].selectedSlot]];
                        if (this.units[unit].ammo > 1 && this.difficulty > 0) {
                            this.units[unit].ammo--;
                        }
                        if (this.units[unit].ammo > 1 && this.difficulty == 2) {
                            this.units[unit].ammo--;
                        }
                        upgraded = true;
                    }
                }
                if (upgraded) {
                    this.sides[this.enemySide].funds -= keyMapE[this.units[unit].slots[this.units[unit].selectedSlot]];
                }
            } else if (keyMapD[this.units[unit].slots[this.units[unit].selectedSlot]] == this.units[unit].ammo) {
                boolean upgraded = false;
                for (byte slot = 0; slot < 3; slot++) {
                    if (slot != this.units[unit].selectedSlot && this.units[unit].slots[slot] > this.units[unit].slots[this.units[unit].selectedSlot]
                            && keyMapE[this.units[unit].slots[slot]] <= this.sides[this.enemySide].funds) {
                        this.units[unit].selectedSlot = slot;
                        this.units[unit].ammo = keyMapD[this.units[unit].slots[this.units[unit].selectedSlot]];
                        if (this.units[unit].ammo > 1 && this.difficulty > 0) {
                            this.units[unit].ammo--;
                        }
                        if (this.units[unit].ammo > 1 && this.difficulty == 2) {
                            this.units[unit].ammo--;
                        }
                        upgraded = true;
                    }
                }
                if (upgraded) {
                    this.sides[this.enemySide].funds -= keyMapE[this.units[unit].slots[this.units[unit].selectedSlot]];
                }
            }
            byte start = this.aiTargetIndex;
            boolean found = false;
            boolean searchDone = false;
            if (this.aiCommitted || this.units[this.aiTargetIndex].side != this.enemySide) {
                while (!searchDone) {
                    this.aiTargetIndex++;
                    if (this.aiTargetIndex == start) {
                        searchDone = true;
                    }
                    if (this.aiTargetIndex == this.unitCount) {
                        this.aiTargetIndex = 0;
                    }
                    if (this.units[this.aiTargetIndex].side == this.enemySide) {
                        searchDone = true;
                        found = true;
                    }
                }
            } else {
                found = true;
            }
            if (!found || this.sides[this.enemySide].funds < start || this.sides[this.enemySide].getMaxUnits() <= this.sides[this.enemySide].getUnitCount()) {
                this.aiCommitted = false;
                continue;
            }
            byte maxLevel = 1;
            for (byte k = 0; k < 3; k++) {
                if (this.units[this.aiTargetIndex].slots[k] > maxLevel) {
                    maxLevel = this.units[this.aiTargetIndex].slots[k];
                }
            }
            byte bestLevel = 1;
            for (byte k = 0; k <= 11; k++) {
                if (levelCosts[k] <= this.sides[this.enemySide].funds) {
                    bestLevel = k;
                }
            }
            if (bestLevel > maxLevel && bestLevel > 2) {
                byte minLevel = 20;
                byte minSlot = 0;
                for (byte k = 0; k < 3; k++) {
                    if (this.units[this.aiTargetIndex].slots[k] < minLevel) {
                        minLevel = this.units[this.aiTargetIndex].slots[k];
                        minSlot = k;
                    }
                }
                this.units[this.aiTargetIndex].slots[minSlot] = bestLevel;
                this.sides[this.enemySide].funds -= levelCosts[bestLevel];
                this.aiCommitted = true;
            } else {
                this.aiCommitted = false;
            }
        }
    }

    private void drawHud() {
        assignUnitTargets();
        for (byte unit = 0; unit < this.sides[this.enemySide].unitTotal; unit++) {
            this.aiPriority[unit] = 100;
            this.unitAlive[unit] = false;
        }
        for (byte unit = 0; unit < this.unitCount; unit++) {
            this.aiScores[unit] = 0;
            this.aiThreats[unit] = 0;
        }
        resetMenu();
        clearSelection();
    }


    public final void selectSide(byte unit) {
        if (this.sides[this.enemySide].units[unit] != null) {
            this.enemyRetreat = false;
            planUnitMove(unit);
        }

        System.gc();
    }

    private short computeDamage(byte x1, byte y1, byte x2, byte y2) {
        short result;
        return result = (short) integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Выбирает цель хода юнита ИИ по его коду в aiPriority:
     * меньше 50 — индекс юнита на поле, 55 — стоять на месте, 65, 70, 75–77, 80 — разные режимы поиска цели.
     */
    private void planUnitMove(byte unit) {
        byte copy = unit;
        if (this.sides[this.enemySide].units[unit].side < 0 && this.aiPriority[unit] != 100) {

            if (this.aiPriority[unit] == 65) {
                short bestDist = 1000;
                byte bestIndex = -1;
                for (byte k = 0; k < this.unitCount; k++) {

                    short dist;
                    if (this.units[k].side == this.enemySide && (dist = computeDamage((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2), this.sides[this.enemySide].units[unit].x, this.sides[this.enemySide].units[unit].y)) < bestDist && this.sides[this.enemySide].moveCost((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2)) < 6) {
                        bestDist = dist;
                        bestIndex = k;
                    }
                }
                if (bestIndex != -1) {
                    this.targetRow[unit] = (byte) (this.units[bestIndex].x + 1);
                    this.targetCol[unit] = (byte) (this.units[bestIndex].y + 2);
                    this.unitAlive[unit] = true;
                } else {
                    this.aiPriority[unit] = 70;
                }
            }

            if (this.aiPriority[unit] == 55) {
                this.unitAlive[unit] = false;
            }

            if (this.aiPriority[unit] < 50) {
                if (this.sides[this.enemySide].moveCost(this.units[this.aiPriority[unit]].x, this.units[this.aiPriority[unit]].y) + this.sides[this.enemySide].moveCost(this.sides[this.enemySide].units[unit].x, this.sides[this.enemySide].units[unit].y) <= 6) {
                    this.targetRow[unit] = (byte) (this.units[this.aiPriority[unit]].x + 1);
                    this.targetCol[unit] = (byte) (this.units[this.aiPriority[unit]].y + 2);
                    this.unitAlive[unit] = true;
                } else if (this.sides[this.enemySide].units[unit].x == this.units[this.aiPriority[unit]].x + 1 && this.sides[this.enemySide].units[unit].y == this.units[this.aiPriority[unit]].y + 2) {
                    this.unitAlive[unit] = false;
                    this.aiPriority[unit] = 55;
                } else {
                    this.aiPriority[unit] = 70;
                }
            }

            if (this.aiPriority[unit] == 70 && !this.enemyRetreat) {
                byte bestIndex = -1;
                short bestDist = 1000;

                for (byte k = 0; k < this.sides[this.enemySideIndex].unitTotal; k++) {

                    short dist;
                    if (this.sides[this.enemySideIndex].units[k] != null && (dist = computeDamage(this.sides[this.enemySide].units[unit].x, this.sides[this.enemySide].units[unit].y, this.sides[this.enemySideIndex].units[k].x, this.sides[this.enemySideIndex].units[k].y)) < bestDist) {
                        bestIndex = k;
                        bestDist = dist;
                    }
                }

                if (bestIndex != -1) {
                    this.targetRow[copy] = this.sides[this.enemySideIndex].units[bestIndex].x;
                    this.targetCol[copy] = this.sides[this.enemySideIndex].units[bestIndex].y;
                    this.unitAlive[copy] = true;
                } else {
                    this.aiPriority[copy] = 75;
                    this.enemyRetreat = true;
                }
            } else if (this.enemyRetreat) {
                this.unitAlive[unit] = false;
                this.aiPriority[unit] = 55;
            }

            if (this.aiPriority[unit] == 75 || this.aiPriority[unit] == 76 || this.aiPriority[unit] == 77) {
                short bestDist = 1000;
                byte bestIndex = -1;
                short threat = (short) (0 + (attackValues[this.sides[this.enemySide].units[unit].type] + 1));
                for (byte k = 0; k < 5; k++) {
                    byte partner;
                    if ((partner = this.sides[this.enemySide].units[unit].slots[k]) != -1 && this.sides[this.enemySide].units[partner] != null) {
                        threat += attackValues[this.sides[this.enemySide].units[partner].type] + 1;
                    }
                }

                for (byte k = 0; k < this.unitCount; k++) {

                    short dist;
                    if (this.units[k].side != this.enemySide && (this.aiUnitCount >= this.unitCount || this.units[k].side == 1 || this.aiPriority[unit] != 76) && ((dist = computeDamage((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2), this.sides[this.enemySide].units[unit].x, this.sides[this.enemySide].units[unit].y)) < bestDist && (this.aiPriority[unit] == 75 || this.aiPriority[unit] == 77) || threat > this.aiThreats[k] && dist < bestDist && this.aiPriority[unit] == 76)) {
                        bestDist = dist;
                        bestIndex = k;
                    }
                }

                if (bestIndex != -1) {
                    if (this.aiPriority[unit] != 77 || threat > this.aiThreats[bestIndex]) {
                        this.targetRow[unit] = (byte) (this.units[bestIndex].x + 1);
                        this.targetCol[unit] = (byte) (this.units[bestIndex].y + 2);
                        this.unitAlive[unit] = true;
                    } else {
                        this.aiPriority[unit] = 80;
                    }
                } else if (this.aiPriority[unit] == 76 || this.aiPriority[unit] == 77 || this.enemyRetreat) {
                    this.aiPriority[unit] = 80;
                } else {
                    this.aiPriority[unit] = 70;

                    planUnitMove(unit);
                }
            } else if (this.enemyRetreat) {
                this.unitAlive[unit] = false;
                this.aiPriority[unit] = 55;
            }

            if (this.aiPriority[unit] == 80 && !this.blocked2[this.sides[this.enemySide].units[unit].x][this.sides[this.enemySide].units[unit].y - 1]) {
                byte support = 1;
                for (byte k = 0; k < 5; k++) {
                    byte partner;
                    if ((partner = this.sides[this.enemySide].units[unit].slots[k]) != -1 && this.sides[this.enemySide].units[partner] != null) {
                        support++;
                    }
                }

                short bestDist = 1000;
                byte bestIndex = -1;
                for (byte k = 0; k < this.unitCount; k++) {

                    short dist;
                    if (this.units[k].side == this.enemySide && (dist = computeDamage(this.sides[this.enemySide].units[unit].x, this.sides[this.enemySide].units[unit].y, (byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2))) < bestDist && this.sides[this.enemySide].moveCost((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2)) + support < 6) {
                        bestIndex = k;
                        bestDist = dist;
                    }
                }
                if (bestIndex != -1) {
                    this.unitAlive[unit] = true;

                    this.targetRow[unit] = (byte) (this.units[bestIndex].x + 1);
                    this.targetCol[unit] = (byte) (this.units[bestIndex].y + 2);
                } else {
                    this.aiPriority[unit] = 70;

                    planUnitMove(unit);
                }
            }
        }
    }
}
