import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BoardCanvas extends Canvas implements RecordListener {

    public Ma midlet;

    public Thread gameThread;
    public AnimationTask board;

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

    public KeyRepeater keyHandler;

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
    public static final byte[] terrainCosts = new byte[]{2, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final byte[] townDefense = new byte[]{1, 2, 3, 4};
    public static final byte[] townSightRange = new byte[]{6, 8, 10, 12};
    public static final byte[] townIncome = new byte[]{20, 18, 16, 14};

    public static final byte[] unitStrength = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10, 10, 10, 10, 10, 10, 5};
    public static final byte[] attackValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10, 10, 10, 10, 10, 10, 5};
    public static final byte[] defenseValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10, 10, 10, 10, 10, 10, 3};

    public static final byte[] unitMoves = new byte[]{0, 12, 8, 10, 12, 8, 10, 12, 9, 10, 10, 12, 40, 35, 35, 40, 34, 10, 10};

    public static final byte[] upkeepCosts = new byte[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6};

    public static final byte[] buildTimes = new byte[]{0, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 6, 6, 6, 6, 6, 0};
    public static final byte[] buildCosts = new byte[]{0, 2, 4, 6, 6, 6, 6, 7, 8, 10, 12, 18, 25, 23, 25, 23, 23, 25, 0};

    public static final int[] unitPrices = new int[]{0, 10, 60, 100, 120, 200, 230, 270, 320, 380, 400, 500, 750, 700, 750, 720, 720, 750};

    public Image defaultTile;
    public Image imageMountain;
    public Image terrainRoad;

    public static final byte[] unitAbilities = new byte[]{0, 0, 0, 6, 1, 5, 4, 6, 4, 2, 6, 6, 6, 2, 6, 5, 5, 2};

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

    public static final int[] terrainColors = new int[] {
            0x86E086, 0x389BFF, 0x008400, 0xCEB361, 0xFFFFFF,
            0x000000, 0x000000, 0x000000, 0x000000, 0x808080 // [9]: terrain 'X'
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

    public static final byte[] menuRowCounts = new byte[]{6, 4, 6, 3, 2, 3};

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

    private static final int TILE_WIDTH = 16;
    private static final int TILE_ODD_OFFSET = 8;
    private static final int EVEN_X_OFFSET = 8, EVEN_Y_OFFSET = 12;

    private static final int BLACK_COLOR = 0x000000;
    private static final int WHITE_COLOR = 0xFFFFFF;
    private static final int YELLOW_COLOR = 0xFFFF00;

    private static final byte NO_ENEMY = -1;
    private static final byte PLAYER = 0;


    public final void showNotify() {
        if (musicOn && (action == 50 || action == 13)) {
            stopMenuMusic();
            playMenuMusic();
        }
    }


    public final void hideNotify() {
        synchronized (this) {
            stopMenuMusic();
        }
    }

    private void initAi(byte side) {
        enemySide = side;
        aiScores = new short[unitCount];
        aiThreats = new short[unitCount];
        aiCommitted = false;
        aiTargetIndex = 0;
    }

    private void planAiProduction() {
        for (byte unit = 0; unit < unitCount; unit++) {
            if (this.units[unit].side != this.enemySide || this.sides[this.enemySide].totalIncome() <= this.sides[this.enemySide].totalUpkeep()) {
                continue;
            }
            if (this.units[unit].productionSlot == -1) {
                boolean upgraded = false;
                for (byte slot = 0; slot < 3; slot++) {
                    if (this.units[unit].production[slot] != -1 && buildCosts[this.units[unit].production[slot]] <= this.sides[this.enemySide].gold
                            && (upgraded && this.units[unit].production[this.units[unit].productionSlot] < this.units[unit].production[slot] || !upgraded)) {
                        this.units[unit].productionSlot = slot;
                        this.units[unit].buildTurns = buildTimes[this.units[unit].production[this.units[unit].productionSlot]];
                        if (this.units[unit].buildTurns > 1 && this.difficulty > 0) {
                            this.units[unit].buildTurns--;
                        }
                        if (this.units[unit].buildTurns > 1 && this.difficulty == 2) {
                            this.units[unit].buildTurns--;
                        }
                        upgraded = true;
                    }
                }
                if (upgraded) {
                    this.sides[this.enemySide].gold -= buildCosts[this.units[unit].production[this.units[unit].productionSlot]];
                }
            } else if (buildTimes[this.units[unit].production[this.units[unit].productionSlot]] == this.units[unit].buildTurns) {
                boolean upgraded = false;
                for (byte slot = 0; slot < 3; slot++) {
                    if (slot != this.units[unit].productionSlot && this.units[unit].production[slot] > this.units[unit].production[this.units[unit].productionSlot]
                            && buildCosts[this.units[unit].production[slot]] <= this.sides[this.enemySide].gold) {
                        this.units[unit].productionSlot = slot;
                        this.units[unit].buildTurns = buildTimes[this.units[unit].production[this.units[unit].productionSlot]];
                        if (this.units[unit].buildTurns > 1 && this.difficulty > 0) {
                            this.units[unit].buildTurns--;
                        }
                        if (this.units[unit].buildTurns > 1 && this.difficulty == 2) {
                            this.units[unit].buildTurns--;
                        }
                        upgraded = true;
                    }
                }
                if (upgraded) {
                    this.sides[this.enemySide].gold -= buildCosts[this.units[unit].production[this.units[unit].productionSlot]];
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
            if (!found || this.sides[this.enemySide].gold < start || this.sides[this.enemySide].totalIncome() <= this.sides[this.enemySide].totalUpkeep()) {
                this.aiCommitted = false;
                continue;
            }
            byte maxLevel = 1;
            for (byte k = 0; k < 3; k++) {
                if (this.units[this.aiTargetIndex].production[k] > maxLevel) {
                    maxLevel = this.units[this.aiTargetIndex].production[k];
                }
            }
            byte bestLevel = 1;
            for (byte k = 0; k <= 11; k++) {
                if (unitPrices[k] <= this.sides[this.enemySide].gold) {
                    bestLevel = k;
                }
            }
            if (bestLevel > maxLevel && bestLevel > 2) {
                byte minLevel = 20;
                byte minSlot = 0;
                for (byte k = 0; k < 3; k++) {
                    if (this.units[this.aiTargetIndex].production[k] < minLevel) {
                        minLevel = this.units[this.aiTargetIndex].production[k];
                        minSlot = k;
                    }
                }
                this.units[this.aiTargetIndex].production[minSlot] = bestLevel;
                this.sides[this.enemySide].gold -= unitPrices[bestLevel];
                this.aiCommitted = true;
            } else {
                this.aiCommitted = false;
            }
        }
    }

    private void prepareAiTurn() {
        planAiProduction();
        for (byte unit = 0; unit < this.sides[this.enemySide].armyCount; unit++) {
            this.aiPriority[unit] = 100;
            this.unitAlive[unit] = false;
        }
        for (byte unit = 0; unit < this.unitCount; unit++) {
            this.aiScores[unit] = 0;
            this.aiThreats[unit] = 0;
        }
        assessTowns();
        assignArmyOrders();
    }


    public final void planArmyMove(byte unit) {
        if (this.sides[this.enemySide].armies[unit] != null) {
            this.enemyRetreat = false;
            chooseArmyTarget(unit);
        }

        System.gc();
    }

    private short cellDistance(byte x1, byte y1, byte x2, byte y2) {
        short result;
        return result = (short) integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Выбирает цель хода юнита ИИ по его коду в aiPriority:
     * меньше 50 — индекс юнита на поле, 55 — стоять на месте, 65, 70, 75–77, 80 — разные режимы поиска цели.
     */
    private void chooseArmyTarget(byte unit) {
        byte copy = unit;
        if (this.sides[this.enemySide].armies[unit].leader < 0 && this.aiPriority[unit] != 100) {

            if (this.aiPriority[unit] == 65) {
                short bestDist = 1000;
                byte bestIndex = -1;
                for (byte k = 0; k < this.unitCount; k++) {

                    short dist;
                    if (this.units[k].side == this.enemySide && (dist = cellDistance((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2), this.sides[this.enemySide].armies[unit].x, this.sides[this.enemySide].armies[unit].y)) < bestDist && this.sides[this.enemySide].countAt((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2)) < 6) {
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
                if (this.sides[this.enemySide].countAt(this.units[this.aiPriority[unit]].x, this.units[this.aiPriority[unit]].y) + this.sides[this.enemySide].countAt(this.sides[this.enemySide].armies[unit].x, this.sides[this.enemySide].armies[unit].y) <= 6) {
                    this.targetRow[unit] = (byte) (this.units[this.aiPriority[unit]].x + 1);
                    this.targetCol[unit] = (byte) (this.units[this.aiPriority[unit]].y + 2);
                    this.unitAlive[unit] = true;
                } else if (this.sides[this.enemySide].armies[unit].x == this.units[this.aiPriority[unit]].x + 1 && this.sides[this.enemySide].armies[unit].y == this.units[this.aiPriority[unit]].y + 2) {
                    this.unitAlive[unit] = false;
                    this.aiPriority[unit] = 55;
                } else {
                    this.aiPriority[unit] = 70;
                }
            }

            if (this.aiPriority[unit] == 70 && !this.enemyRetreat) {
                byte bestIndex = -1;
                short bestDist = 1000;

                for (byte k = 0; k < this.sides[this.enemySideIndex].armyCount; k++) {

                    short dist;
                    if (this.sides[this.enemySideIndex].armies[k] != null && (dist = cellDistance(this.sides[this.enemySide].armies[unit].x, this.sides[this.enemySide].armies[unit].y, this.sides[this.enemySideIndex].armies[k].x, this.sides[this.enemySideIndex].armies[k].y)) < bestDist) {
                        bestIndex = k;
                        bestDist = dist;
                    }
                }

                if (bestIndex != -1) {
                    this.targetRow[copy] = this.sides[this.enemySideIndex].armies[bestIndex].x;
                    this.targetCol[copy] = this.sides[this.enemySideIndex].armies[bestIndex].y;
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
                short threat = (short) (0 + (attackValues[this.sides[this.enemySide].armies[unit].type] + 1));
                for (byte k = 0; k < 5; k++) {
                    byte partner;
                    if ((partner = this.sides[this.enemySide].armies[unit].members[k]) != -1 && this.sides[this.enemySide].armies[partner] != null) {
                        threat += attackValues[this.sides[this.enemySide].armies[partner].type] + 1;
                    }
                }

                for (byte k = 0; k < this.unitCount; k++) {

                    short dist;
                    if (this.units[k].side != this.enemySide && (this.aiUnitCount >= this.unitCount || this.units[k].side == 1 || this.aiPriority[unit] != 76) && ((dist = cellDistance((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2), this.sides[this.enemySide].armies[unit].x, this.sides[this.enemySide].armies[unit].y)) < bestDist && (this.aiPriority[unit] == 75 || this.aiPriority[unit] == 77) || threat > this.aiThreats[k] && dist < bestDist && this.aiPriority[unit] == 76)) {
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

                    chooseArmyTarget(unit);
                }
            } else if (this.enemyRetreat) {
                this.unitAlive[unit] = false;
                this.aiPriority[unit] = 55;
            }

            if (this.aiPriority[unit] == 80 && !this.blocked2[this.sides[this.enemySide].armies[unit].x][this.sides[this.enemySide].armies[unit].y - 1]) {
                byte support = 1;
                for (byte k = 0; k < 5; k++) {
                    byte partner;
                    if ((partner = this.sides[this.enemySide].armies[unit].members[k]) != -1 && this.sides[this.enemySide].armies[partner] != null) {
                        support++;
                    }
                }

                short bestDist = 1000;
                byte bestIndex = -1;
                for (byte k = 0; k < this.unitCount; k++) {

                    short dist;
                    if (this.units[k].side == this.enemySide && (dist = cellDistance(this.sides[this.enemySide].armies[unit].x, this.sides[this.enemySide].armies[unit].y, (byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2))) < bestDist && this.sides[this.enemySide].countAt((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2)) + support < 6) {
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

                    chooseArmyTarget(unit);
                }
            }
        }
    }

    private void assessTowns() {
        for (byte index = 0; index < unitCount; index++) {
            if (units[index].side == enemySide) {
                if (units[index].size == 0) {
                    units[index].size++;
                    units[index].upgraded = true;
                }
                aiThreats[index] = 0;
                byte slotIndex;
                for (slotIndex = 0; slotIndex < sides[enemySideIndex].armyCount; slotIndex++) {
                    if (sides[enemySideIndex].armies[slotIndex] != null) {
                        if (sides[enemySideIndex].armies[slotIndex].x > units[index].x + 1 - 8
                                && sides[enemySideIndex].armies[slotIndex].x < units[index].x + 1 + 8
                                && sides[enemySideIndex].armies[slotIndex].y > units[index].y + 2 - 8
                                && sides[enemySideIndex].armies[slotIndex].y < units[index].y + 2 + 8) {
                            aiThreats[index] = (short) (aiThreats[index] + unitStrength[sides[enemySideIndex].armies[slotIndex].type]);
                        }
                    }
                }
                if (aiThreats[index] > 0 && !units[index].upgraded && units[index].size < 3) {
                    units[index].size++;
                }
                aiScores[index] = 0;
                for (slotIndex = 0; slotIndex < sides[enemySide].armyCount; slotIndex++) {
                    if (sides[enemySide].armies[slotIndex] != null) {
                        if (sides[enemySide].armies[slotIndex].x > units[index].x + 1 - 8
                                && sides[enemySide].armies[slotIndex].x < units[index].x + 1 + 8
                                && sides[enemySide].armies[slotIndex].y > units[index].y + 2 - 8
                                && sides[enemySide].armies[slotIndex].y < units[index].y + 2 + 8) {
                            aiScores[index] = (short) (aiScores[index] + unitStrength[sides[enemySide].armies[slotIndex].type]);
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
                for (slotIndex = 0; slotIndex < sides[sideIdx].armyCount; slotIndex++) {
                    if (sides[sideIdx].armies[slotIndex] != null) {
                        if (sides[sideIdx].armies[slotIndex].x == units[index].x + 1
                                && sides[sideIdx].armies[slotIndex].y == units[index].y + 2) {
                            aiThreats[index] = (short) (aiThreats[index] + (defenseValues[sides[sideIdx].armies[slotIndex].type] + 2 + units[index].size));
                        }
                    }
                }
            }
        }
    }

    private void assignArmyOrders() {
        // Update move list
        for (byte index = 0; index < sides[enemySide].armyCount; index++) {
            if (sides[enemySide].armies[index] != null && sides[enemySide].armies[index].leader < 0
                    && (aiPriority[index] != 55 || aiPriority[index] == 100)) {
                boolean canVisit = true;
                boolean isOccupied = false;
                byte k;
                // is one of our units standing on this cell
                for (k = 0; k < unitCount; k++) {
                    if (units[k].side == enemySide
                            && units[k].x + 1 == sides[enemySide].armies[index].x
                            && units[k].y + 2 == sides[enemySide].armies[index].y) {
                        isOccupied = true;
                        break;
                    }
                }
                if (isOccupied) {
                    if (sides[enemySide].countAt(sides[enemySide].armies[index].x, sides[enemySide].armies[index].y) < 6) {
                        canVisit = false;
                    } else {
                        if (aiPriority[index] > 55) {
                            aiPriority[index] = 75;
                        }
                    }
                    if (sides[enemySide].armies[index].leader == -1) {
                        linkGroup(sides[enemySide].armies[index].x, sides[enemySide].armies[index].y, enemySide);
                    }
                }

                if (canVisit && aiPriority[index] != 75) {
                    // compare strengths around this cell
                    short enemyStrength = 0;
                    short ownStrength = 0;
                    for (k = 0; k < sides[enemySideIndex].armyCount; k++) {
                        if (sides[enemySideIndex].armies[k] != null) {
                            if (sides[enemySideIndex].armies[k].x
                                    > sides[enemySide].armies[index].x - 8
                                    && sides[enemySideIndex].armies[k].x
                                    < sides[enemySide].armies[index].x + 8
                                    && sides[enemySideIndex].armies[k].y
                                    > sides[enemySide].armies[index].y - 8
                                    && sides[enemySideIndex].armies[k].y
                                    < sides[enemySide].armies[index].y + 8) {
                                enemyStrength += unitStrength[sides[enemySideIndex].armies[k].type];
                            }
                        }
                    }
                    for (k = 0; k < sides[enemySide].armyCount; k++) {
                        if (sides[enemySide].armies[k] != null) {
                            if (sides[enemySide].armies[k].x
                                    > sides[enemySide].armies[index].x - 8
                                    && sides[enemySide].armies[k].x
                                    < sides[enemySide].armies[index].x + 8
                                    && sides[enemySide].armies[k].y
                                    > sides[enemySide].armies[index].y - 8
                                    && sides[enemySide].armies[k].y
                                    < sides[enemySide].armies[index].y + 8) {
                                ownStrength += unitStrength[sides[enemySide].armies[k].type];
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
                        index = linkGroup(sides[enemySide].armies[index].x, sides[enemySide].armies[index].y, enemySide);
                        short power = 0;
                        power += attackValues[sides[enemySide].armies[index].type] + 1;
                        for (byte q = 0; q < 5; q++) {
                            if (sides[enemySide].armies[index].members[q] != -1) {
                                if (sides[enemySide].armies[sides[enemySide].armies[index].members[q]] != null) {
                                    power += attackValues[sides[enemySide].armies[sides[enemySide].armies[index].members[q]].type] + 1;
                                }
                            }
                        }
                        for (k = 0; k < unitCount; k++) {
                            if (units[k].side != enemySide) {
                                short moveCost = cellDistance((byte) (units[k].x + 1),
                                        (byte) (units[k].y + 2),
                                        sides[enemySide].armies[index].x,
                                        sides[enemySide].armies[index].y);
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
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(titleFont);
        graphics.setColor(0xCC6600);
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
                        graphics.drawString(new StringBuffer().append(score).toString(), width / 2, 33, Graphics.HCENTER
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
                    graphics.drawImage(cursorIcon, width / 2,
                            30 + index * 17, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(GameTexts.menuOptions[lastTarget][idx],
                            width / 2,
                            30 + index * 17 + 3, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawImage(buttonImage, width
                            / 2,
                            30 + index * 17, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(0x990000);
                    graphics.drawString(GameTexts.menuOptions[lastTarget][idx],
                            width / 2, 30 + index * 17 + 3, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(0xCC6600);
                }
                if (lastTarget == 3) {
                    if (fogEnabled) {
                        graphics.setColor(0xE7E0C6);
                        graphics.fillRect(0, height - titleFont.getHeight() - 6, width, titleFont.getHeight() + 6);
                        graphics.setColor(0xCC6600);
                        graphics.drawString(GameTexts.actionLabels[1],
                                width / 2,
                                height - 3, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {

                        if (lastTarget == 1 && dialogDrawing) {
                            graphics.setColor(0xE7E0C6);
                            graphics.fillRect(0, height - titleFont.getHeight() - 6, width, titleFont.getHeight() + 6);
                            graphics.setColor(0xCC6600);
                            graphics.drawString(GameTexts.actionLabels[3],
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
                        dialogs[6].setDialog(6, (width - 100) / 2, (height - 50) / 2, 100, 50, (byte) 1, "");

                        if (enabledOptions[0]) {
                            dialogDrawing = true;
                            repaint();
                            serviceRepaints();
                            loadSlot((byte) 0);
                            initLayout();
                            dialogs[6].showMessage(GameTexts.messageTexts[32], 5, (byte) 1);
                            dialogs[6].addItem(GameTexts.buttonLabels[0],
                                    (dialogs[6].width
                                    - (boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())))
                                    / 2, dialogs[6].height - 20, 0);
                            dialogs[6].mode = 2;
                            dialogDrawing = false;
                            cursorX = (byte) (viewCols / 2);
                            cursorY = (byte) (viewRows / 2);
                        } else {
                            dialogs[6].showMessage(GameTexts.messageTexts[33], 5, (byte) 1);
                            dialogs[6].addItem(GameTexts.buttonLabels[0],
                                    (dialogs[6].width
                                    - (boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())))
                                    / 2, dialogs[6].height - 20, 0);
                            dialogs[6].mode = 3;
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
                        dialogs[6].setDialog(6, (width - 100) / 2, (height - 50) / 2, 100, 50, (byte) 1, "");
                        dialogs[6].showMessage(GameTexts.messageTexts[31], 5, (byte) 1);
                        dialogs[6].addItem(GameTexts.buttonLabels[0],
                                (dialogs[6].width
                                - (boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())))
                                / 2, dialogs[6].height - 20, 0);
                        dialogs[6].mode = 1;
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
                            for (byte k = 0; k < sides[1].armyCount; k++) {
                                sides[1].armies[k] = null;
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
                        for (byte k = 0; k < sides[0].armyCount; k++) {
                            sides[0].armies[k] = null;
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
        graphics.setFont(smallFont);
        // bar
        graphics.setColor(0xE7E0C6);
        graphics.fillRect(0, 0, width, menuBarHeight + 1);
        graphics.setColor(0);
        graphics.drawRect(0, 0, width - 1, menuBarHeight + 1);
        // high marker
        highlightMenu(introFrame, true);
        // labels
        graphics.setColor(0);
        int l = 5;
        for (int k = 0; k < 3; k++) {
            graphics.drawString(menuLabels[k][0], l, 4, Graphics.TOP | Graphics.LEFT);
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
            graphics.setColor(0xD3A9A2);
        } else {
            graphics.setColor(0xE7E0C6);
        }
        graphics.fillRect(X + 2, 1, menuLabelWidths[menuIndex] + 5, menuBarHeight);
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
        graphics.setColor(0xE7E0C6);
        graphics.fillRect(X + 2,
                menuBarHeight, 10 + menuMaxWidths[menuIndex], menuBarHeight * menuItemCounts[menuIndex]);
        //border
        graphics.setColor(0);
        graphics.drawRect(X + 2,
                menuBarHeight, 10 + menuMaxWidths[menuIndex], menuBarHeight * menuItemCounts[menuIndex]);
        //high submenu
        highlightSubmenuItem(introFrame, introStep, true);
        //labels
        graphics.setColor(0);
        for (int index = 0; index < menuItemCounts[menuIndex]; index++) {
            graphics.drawString(menuLabels[menuIndex][index + 1],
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
            graphics.setColor(0xD3A9A2);
        } else {
            graphics.setColor(0xE7E0C6);
        }
        graphics.fillRect(X + 2 + 1,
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
    public final void prepareBattle(byte side, int slot, int x, int y, boolean flag) {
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
        for (recip = 0; recip < sides[homeSide].armyCount; recip++) {
            if (sides[homeSide].armies[recip] != null) {
                if (sides[homeSide].armies[recip].x == fromX
                        && sides[homeSide].armies[recip].y == fromY) {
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
                if (sides[homeSide].armies[attackerSlots[q]].type > sides[homeSide].armies[attackerSlots[q + 1]].type) {
                    byte quux = attackerSlots[q];
                    attackerSlots[q] = attackerSlots[q + 1];
                    attackerSlots[q + 1] = quux;
                } else if (sides[homeSide].armies[attackerSlots[q]].type == sides[homeSide].armies[attackerSlots[q + 1]].type) {
                    if (sides[homeSide].armies[attackerSlots[q]].experience >= sides[homeSide].armies[attackerSlots[q + 1]].experience) {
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
            if (sides[bonusStock].armies[mapHeightPx].members[recip] != -1) {
                if (sides[bonusStock].armies[sides[bonusStock].armies[mapHeightPx].members[recip]] != null) {
                    defenderSlots[temp] = (byte) (sides[bonusStock].armies[mapHeightPx].members[recip]);
                    defenderScores[temp] = 0;
                    temp++;
                }
            }
        }
        fromX2 = sides[bonusStock].armies[mapHeightPx].x;
        fromY2 = sides[bonusStock].armies[mapHeightPx].y;
        countB = temp;
        for (; temp < 6; temp++) {
            defenderSlots[temp] = -1;
            defenderScores[temp] = -1;
        }
        for (byte index = 0; index < countB; index++) {
            for (byte q = 0; q < countB - index - 1; q++) {
                if (sides[bonusStock].armies[defenderSlots[q]].type > sides[bonusStock].armies[defenderSlots[q + 1]].type) {
                    byte quux = defenderSlots[q];
                    defenderSlots[q] = defenderSlots[q + 1];
                    defenderSlots[q + 1] = quux;
                } else if (sides[bonusStock].armies[defenderSlots[q]].type == sides[bonusStock].armies[defenderSlots[q + 1]].type) {
                    if (sides[bonusStock].armies[defenderSlots[q]].experience >= sides[bonusStock].armies[defenderSlots[q + 1]].experience) {
                        byte quux = defenderSlots[q];
                        defenderSlots[q] = defenderSlots[q + 1];
                        defenderSlots[q + 1] = quux;
                    }
                }
            }
        }
        aiStep = terrain[fromX][fromY];
        aiDone = false;
        aiTarget = townAtArmy(homeSide, attackerSlots[0]);
        if (aiTarget != -1) {
            aiStep = 10;
            aiDone = true;
        }
        aiPhase = terrain[fromX2][fromY2];
        if (aiStep == 10) {
            attackerBonus = townDefense[units[aiTarget].size];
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
            attackerScores[k] += defenseValues[sides[homeSide].armies[attackerSlots[k]].type];
            switch (sides[homeSide].armies[attackerSlots[k]].type) {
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
            attackerScores[k] += rankBonus(homeSide, attackerSlots[k]);
        }
        boolean doubled = false;
        for (byte k = 0; k < countB; k++) {
            defenderScores[k] = 0;
            defenderScores[k] += defenderBonus;
            defenderScores[k] += attackValues[sides[bonusStock].armies[defenderSlots[k]].type];
            switch (sides[bonusStock].armies[defenderSlots[k]].type) {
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
            defenderScores[k] += rankBonus(bonusStock, defenderSlots[k]);
        }
    }

    private void blink(final boolean onAttack, final byte pos) {
        if (onAttack) {
            if (pos > 2) {
                damageDealt = (boardX + 4);
                damageTaken = (boardY + animDelay);
            } else {
                damageDealt = (boardX + boardPixelW / 2 - 21);
                damageTaken = (boardY + animDelay);
            }
        } else if (pos > 2) {
            damageDealt = (boardX + boardPixelW - 21);
            damageTaken = (boardY + animDelay);
        } else {
            damageDealt = (boardX + boardPixelW / 2 + 4);
            damageTaken = (boardY + animDelay);
        }
        repaint();
        damageTaken += (pos % 3 * 21);
        attacking = true;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
        }
        attacking = false;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
        }
    }

    public final void resolveBattle() {
        confirmPending = false;
        if (!aiRetreat) {
            centerView((byte) fromX, (byte) fromY);
            mode = 3;
            action = 90;
            if (musicOn) {
                playMidi(3);
            }
        }
        computeAttackScores();
        if (!aiRetreat) {
            repaint();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex2) {
            }
        }
        // Paired units wear each other down until one of the two drops out
        byte def = 0, att = 0;
        while (def < countB && att < attackerCount) {
            while (sides[bonusStock].armies[defenderSlots[def]].strength > 0 && sides[homeSide].armies[attackerSlots[att]].strength > 0) {
                sides[bonusStock].armies[defenderSlots[def]].strength -= attackerScores[att];
                sides[homeSide].armies[attackerSlots[att]].strength -= defenderScores[def];
            }
            if (sides[bonusStock].armies[defenderSlots[def]].strength > sides[homeSide].armies[attackerSlots[att]].strength) {
                attackerScores[att] = -1;
                if (sides[bonusStock].armies[defenderSlots[def]].strength <= 0) {
                    sides[bonusStock].armies[defenderSlots[def]].strength = 1;
                }
                if (!aiRetreat) {
                    blink(false, att);
                }
                att++;
            } else {
                defenderScores[def] = -1;
                if (sides[homeSide].armies[attackerSlots[att]].strength <= 0) {
                    sides[homeSide].armies[attackerSlots[att]].strength = 1;
                }
                if (!aiRetreat) {
                    blink(true, def);
                }
                def++;
            }
        }
        aiThinking = def != countB;
        lastAction2 = 1;
        for (byte i = 0; i < def; i++) {
            if (defenderScores[i] == -1) {
                removeArmy(bonusStock, defenderSlots[i]);
            }
        }
        for (byte i = def; i < countB; i++) {
            if (sides[bonusStock].armies[defenderSlots[i]].leader < 0) {
                continue;
            }
            if (sides[bonusStock].armies[sides[bonusStock].armies[defenderSlots[i]].leader] == null) {
                sides[bonusStock].armies[defenderSlots[i]].leader = -1;
            }
        }
        for (byte i = 0; i < att; i++) {
            if (attackerScores[i] == -1) {
                removeArmy(homeSide, attackerSlots[i]);
            }
        }
        for (byte i = att; i < attackerCount; i++) {
            if (sides[homeSide].armies[attackerSlots[i]].leader >= 0 && sides[homeSide].armies[sides[homeSide].armies[attackerSlots[i]].leader] == null) {
                sides[homeSide].armies[attackerSlots[i]].leader = -1;
            }
            if (sides[homeSide].armies[attackerSlots[i]].leader == -2) {
                byte free = 0;
                for (byte slot = 0; slot < 5; ++slot) {
                    if (sides[homeSide].armies[attackerSlots[i]].members[slot] != -1 && sides[homeSide].armies[attackerSlots[i]] != null) {
                        sides[homeSide].armies[attackerSlots[i]].members[free] = sides[homeSide].armies[attackerSlots[i]].members[slot];
                        sides[homeSide].armies[attackerSlots[i]].members[slot] = -1;
                        ++free;
                    } else {
                        sides[homeSide].armies[attackerSlots[i]].members[slot] = -1;
                    }
                }
            }
        }
        if (aiThinking) {
            sides[homeSide].occupied[fromX][fromY] = false;
            sides[bonusStock].occupied[fromX][fromY] = true;
            for (byte i = 0; i < 6; ++i) {
                if (defenderSlots[i] != -1) {
                    if (sides[bonusStock].armies[defenderSlots[i]] != null) {
                        sides[bonusStock].armies[defenderSlots[i]].x = (byte) fromX;
                        sides[bonusStock].armies[defenderSlots[i]].y = (byte) fromY;
                        if (sides[bonusStock].armies[defenderSlots[i]].experience < 5) {
                            ++sides[bonusStock].armies[defenderSlots[i]].experience;
                        }
                    }
                }
            }
            if (sides[bonusStock].countAt((byte) fromX2, (byte) fromY2) == 0) {
                sides[bonusStock].occupied[fromX2][fromY2] = false;
            }
            linkGroup((byte) fromX, (byte) fromY, bonusStock);
            if (aiDone) {
                assignUnit(aiTarget, bonusStock);
            }
        } else {
            if (sides[bonusStock].countAt((byte) fromX2, (byte) fromY2) <= 0) {
                sides[bonusStock].occupied[fromX2][fromY2] = false;
            }
            for (byte i = 0; i < sides[homeSide].armyCount; ++i) {
                if (sides[homeSide].armies[i] != null) {
                    if (sides[homeSide].armies[i].x == fromX && sides[homeSide].armies[i].y == fromY) {
                        if (sides[homeSide].armies[i].experience < 4) {
                            ++sides[homeSide].armies[i].experience;
                        }
                    }
                }
            }
            linkGroup((byte) fromX, (byte) fromY, homeSide);
        }
        repaint();
        serviceRepaints();
        confirmPending = true;
        if (aiRetreat && aiTask.busy) {
            confirmPending = false;
            aiTask.wake();
        } else if (musicOn) {
            if ((aiThinking && bonusStock == 0) || (!aiThinking && homeSide == 0)) {
                playMidi(2);
            } else {
                playMidi(1);
            }
        }
    }

    private void drawBattleTile(final byte type, final int x, final int y) {
        synchronized (this) {
            graphics.setClip(x, y, 16, 16);
            if (type == 1) {
                graphics.drawImage(fogImage, x - gameLevel * 16, y, 20);
            } else if (type == 2) {
                graphics.drawImage(borderImage, x - gameLevel * 16, y, 20);
            } else {
                graphics.drawImage(aiIcon, x - type * 16, y, 20);
            }
            graphics.setClip(0, 0, width, height);
        }
    }

    private void drawBattleGround(final int type, final int side) {
        int half;
        if (side == 1) {
            half = 0;
        } else {
            half = boardPixelW / 2;
        }
        switch (type) {
            case 0: {
                int x = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    int y = boardY;
                    for (byte row = 0; row < boardPixelH / 16; ++row) {
                        drawBattleTile((byte) 0, x, y);
                        y += 16;
                    }
                    x += 16;
                }
                return;
            }
            case 1: {
                int x = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    int y = boardY;
                    for (byte row = 0; row < boardPixelH / 16; ++row) {
                        drawBattleTile((byte) 1, x, y);
                        y += 16;
                    }
                    x += 16;
                }
                return;
            }
            case 2: {
                int x = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    drawBattleTile((byte) 2, x, boardY);
                    x += 16;
                }
                int x2 = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    int y = boardY + 16;
                    for (byte row = 1; row < boardPixelH / 16; ++row) {
                        drawBattleTile((byte) 0, x2, y);
                        y += 16;
                    }
                    x2 += 16;
                }
                return;
            }
            case 3: {
                int x = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    int y = boardY;
                    for (byte row = 0; row < boardPixelH / 16; ++row) {
                        drawBattleTile((byte) 3, x, y);
                        y += 16;
                    }
                    x += 16;
                }
                return;
            }
            case 4: {
                int x = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    int y = boardY;
                    for (byte row = 0; row < boardPixelH / 16; ++row) {
                        drawBattleTile((byte) 1, x, y);
                        y += 16;
                    }
                    x += 16;
                }
                return;
            }
            case 10: {
                int x = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    drawBattleTile((byte) 4, x, boardY);
                    x += 16;
                }
                int x2 = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    int y = boardY + 16;
                    for (byte row = 1; row < boardPixelH / 16; ++row) {
                        drawBattleTile((byte) 3, x2, y);
                        y += 16;
                    }
                    x2 += 16;
                }
            }
        }
    }

    private void drawBattle() {
        drawBattleBoard();
        drawBattleStacks();
        if (attacking) {
            drawSprite((byte) 2, damageDealt, damageTaken);
        }
    }

    private void drawBattleBoard() {
        synchronized (this) {
            drawBattleGround(aiPhase, 1);
            drawBattleGround(aiStep, 2);
            graphics.setColor(14997681);
            graphics.fillRect(boardX, boardY + boardPixelH - 12 - 2, boardPixelW, 14);
            graphics.setColor(aiScore);
            graphics.drawRect(boardX, boardY, boardPixelW, boardPixelH);
            graphics.drawLine(boardX + boardPixelW / 2, boardY, boardX + boardPixelW / 2, boardY + boardPixelH);
            graphics.drawLine(boardX, boardY + boardPixelH - 12 - 2, boardX + boardPixelW, boardY + boardPixelH - 12 - 2);
            drawStatus();
        }
    }

    private void drawStatus() {
        if (lastAction2 == 0) {
            graphics.setColor(0);
            usePlainFont();
            graphics.drawString(String.valueOf(GameTexts.battleResultTexts[0]) + defenderBonus, boardX + 2, boardY + boardPixelH - 12, 20);
            graphics.drawString(String.valueOf(GameTexts.battleResultTexts[0]) + attackerBonus, boardX + boardPixelW / 2 + 2, boardY + boardPixelH - 12, 20);
        } else if (lastAction2 == 1) {
            graphics.setColor(14997681);
            graphics.fillRect(boardX + 1, boardY + boardPixelH - 12 - 1, boardPixelW - 1, 13);
            graphics.setColor(0);
            usePlainFont();
            if (aiThinking) {
                if (bonusStock == activePlayer2) {
                    graphics.drawString(GameTexts.battleResultTexts[1], boardX + 3, boardY + boardPixelH - 12, 20);
                } else {
                    graphics.drawString(GameTexts.battleResultTexts[2], boardX + 3, boardY + boardPixelH - 12, 20);
                }
            } else if (homeSide == activePlayer2) {
                graphics.drawString(GameTexts.battleResultTexts[1], boardX + 3, boardY + boardPixelH - 12, 20);
            } else {
                graphics.drawString(GameTexts.battleResultTexts[2], boardX + 3, boardY + boardPixelH - 12, 20);
            }
        }
    }

    private void drawBattleStacks() {
        synchronized (this) {
            int x = boardX + boardPixelW / 2 + 4;
            int y = boardY + animDelay;
            for (byte idx = 0; idx < attackerCount; ++idx) {
                if (attackerScores[idx] != -1) {
                    drawIcon(x, y, homeSide, sides[homeSide].armies[attackerSlots[idx]].type);
                    drawRankBadge(x, y, homeSide, attackerSlots[idx]);
                    drawStrengthBar((short) (x - 3), (short) (y - 1), homeSide, attackerSlots[idx]);
                }
                y += 21;
                if (idx == 2) {
                    x = boardX + boardPixelW - 21;
                    y = boardY + animDelay;
                }
            }
            int x2 = boardX + boardPixelW / 2 - 21;
            int y2 = boardY + animDelay;
            for (byte idx = 0; idx < countB; ++idx) {
                if (defenderScores[idx] != -1) {
                    drawIcon(x2, y2, bonusStock, sides[bonusStock].armies[defenderSlots[idx]].type);
                    drawRankBadge(x2, y2, bonusStock, defenderSlots[idx]);
                    drawStrengthBar((short) (x2 - 3), (short) (y2 - 3), bonusStock, defenderSlots[idx]);
                }
                y2 += 21;
                if (idx == 2) {
                    x2 = boardX + 4;
                    y2 = boardY + animDelay;
                }
            }
        }
    }

    private void drawArrow(final byte power, final int x, final int y) {
        if (power < 2) {
            graphics.setClip(x, y, 10, 7);
            graphics.drawImage(arrowImage, x, y - power * 7, 20);
        } else {
            graphics.setClip(x, y, 6, 10);
            graphics.drawImage(arrowImage, x - 10 - (power - 2) * 6, y, 20);
        }
        graphics.setClip(0, 0, width, height);
    }

    private byte linkGroup(final byte col, final byte row, final byte side) {
        final byte[] group = {-1, -1, -1, -1, -1, -1};
        byte count = 0;
        for (byte u = 0; u < sides[side].armyCount; ++u) {
            if (sides[side].armies[u] != null) {
                if (sides[side].armies[u].x == col && sides[side].armies[u].y == row) {
                    group[count] = u;
                    ++count;
                }
            }
        }
        for (byte u = 0; u < count; ++u) {
            if (sides[side].armies[group[u]].type > sides[side].armies[group[0]].type) {
                final byte tmp = group[0];
                group[0] = group[u];
                group[u] = tmp;
            }
        }
        for (byte u = 0; u < 5; ++u) {
            sides[side].armies[group[0]].members[u] = -1;
        }
        sides[side].armies[group[0]].leader = -2;
        for (byte u = 1; u < count; ++u) {
            sides[side].armies[group[u]].leader = group[0];
            sides[side].armies[group[0]].members[u - 1] = group[u];
        }
        return group[0];
    }

    private void removeArmy(byte side, byte slot) {
        if (sides[side].armies[slot] != null) {
            if (sides[side].countAt(sides[side].armies[slot].x, sides[side].armies[slot].y) == 1) {
                sides[side].occupied[sides[side].armies[slot].x][sides[side].armies[slot].y] = false;
            }
            if (sides[side].armies[slot].leader != -1) {
                if (sides[side].armies[slot].leader == -2) {
                    for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                        if (sides[side].armies[slot].members[i] >= 0 && sides[side].armies[sides[side].armies[slot].members[i]] != null) {
                            sides[side].armies[sides[side].armies[slot].members[i]].leader = -1;
                        }
                    }
                } else if (sides[side].armies[sides[side].armies[slot].leader] != null) {
                    for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                        if (sides[side].armies[sides[side].armies[slot].leader].members[i] == slot) {
                            sides[side].armies[sides[side].armies[slot].leader].members[i] = -1;
                        }
                    }
                }
            }
        }
        if (sides[side].selectedArmy == slot) {
            sides[side].selectedArmy = -1;
        }
        sides[side].armies[slot] = null;
    }

    public final void markVisible(final byte side, final byte col, final byte row, final byte visibility) {
        sides[side].visible[col][row] = true;
        byte i = (byte) (visibility + 1);
        byte col2 = (byte) (col - visibility / 2);
        byte row2 = row;
        for (byte y = visibility; y > 0; --y) {
            byte num1 = (byte) (row - y);
            boolean j = false;
            // Shift negative rows up by 20 so the odd/even test still works
            if (num1 < 0) {
                j = true;
                num1 += 20;
                row2 += 20;
            }
            if ((num1 % 2 == 1 && row2 % 2 == 0) || (num1 % 2 == 1 && row2 % 2 == 1 && num1 != row2 - visibility)) {
                --col2;
            }
            if (j) {
                num1 -= 20;
                row2 -= 20;
            }
            for (byte x = 0; x < i; ++x) {
                if (col2 + x >= 0) {
                    if (col2 + x < mapWidth) {
                        if (num1 >= 0) {
                            sides[side].visible[col2 + x][num1] = true;
                        }
                        if (row2 + y < mapHeight) {
                            sides[side].visible[col2 + x][row2 + y] = true;
                        }
                    }
                }
            }
            ++i;
        }
        for (byte x = (byte) (col - visibility); x <= col + visibility; ++x) {
            if (x >= 0) {
                if (x < mapWidth) {
                    sides[side].visible[x][row2] = true;
                }
            }
        }
    }

    private byte townAtArmy(final byte side, final byte slot) {
        byte found = -1;
        for (byte i = 0; i < unitCount; ++i) {
            if (units[i].x + 1 == sides[side].armies[slot].x && units[i].y + 2 == sides[side].armies[slot].y) {
                found = i;
                break;
            }
        }
        return found;
    }

    public final void centerView(final byte col, final byte row) {
        offsetX2 = col - viewCols / 2;
        offsetY2 = row - viewRows / 2;
        if (offsetX2 < 0) {
            offsetX2 = 0;
        }
        if (offsetY2 < 0) {
            offsetY2 = 0;
        }
        if (offsetX2 > mapWidth - viewCols) {
            offsetX2 = mapWidth - viewCols;
        }
        if (offsetY2 > mapHeight - viewRows) {
            offsetY2 = mapHeight - viewRows;
        }
        clampCursor();
    }

    private void initLayout() {
        if (mapWidth < 26) {
            commandIndex = mapWidth;
        } else {
            commandIndex = 26;
        }
        if (mapHeight < 31) {
            targetIndex = mapHeight;
        } else {
            targetIndex = 31;
        }
        goldA = (width - 4 * commandIndex) / 2;
        goldB = (height - 4 * targetIndex) / 2;
        incomeTotal = 4 * commandIndex;
        miniH = 4 * targetIndex;
        offsetX = (offsetY = 0);
        activeSide2 = 0;
        thumbW = commandIndex * incomeTotal / mapWidth;
        lastTurnTime = targetIndex * miniH / mapHeight;
        scrollStep = (byte) (mapWidth / 10 - 1);
        if (scrollStep < 1) {
            scrollStep = 1;
        }
        cursorCol = 0;
        attackIndex = 0;
        cursorCols = (byte) viewCols;
        cursorRows = (byte) viewRows;
    }

    private void openMinimap(final byte cell) {
        paused = false;
        activeSide2 = cell;
        animFrame2 = 0;
        offsetY = (byte) (offsetY2 - (targetIndex - cursorRows) / 2);
        offsetX = (byte) (offsetX2 - (commandIndex - cursorCols) / 2);
        if (offsetY < 0) {
            offsetY = 0;
        }
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY + targetIndex > mapHeight) {
            offsetY = (byte) (mapHeight - targetIndex);
        }
        if (offsetX + commandIndex > mapWidth) {
            offsetX = (byte) (mapWidth - commandIndex);
        }
        cursorCol = (byte) (offsetX2 - offsetX);
        attackIndex = (byte) (offsetY2 - offsetY);
        repaint();
    }

    private void drawScrollbars() {
        graphics.setColor(14997681);
        graphics.fillRect(0, 0, goldA + 2, height);
        graphics.fillRect(width - goldA - 2, 0, goldA + 2, height);
        graphics.fillRect(goldA, 0, incomeTotal, goldB);
        graphics.fillRect(goldA, height - goldB - 1, incomeTotal, goldB + 1);
        if (commandIndex < mapWidth) {
            graphics.setColor(16777215);
            graphics.fillRect(goldA + 2, goldB + miniH + 2, incomeTotal - 1 - 4, 4);
            graphics.setColor(0);
            graphics.drawRect(goldA + 2, goldB + miniH + 2, incomeTotal - 1 - 4, 4);
            graphics.fillRect(goldA + 2 + offsetX * (incomeTotal - thumbW - 4) / (mapWidth - commandIndex), goldB + miniH + 1 + 2, thumbW, 3);
        }
        if (targetIndex < mapHeight) {
            graphics.setColor(16777215);
            graphics.fillRect(goldA + incomeTotal, goldB, 4, miniH - 1);
            graphics.setColor(0);
            graphics.drawRect(goldA + incomeTotal, goldB, 4, miniH - 1);
            graphics.fillRect(goldA + incomeTotal + 1, goldB + offsetY * (miniH - lastTurnTime) / (mapHeight - targetIndex), 3, lastTurnTime);
        }
    }

    private void drawMapArmies() {
        for (byte side = 0; side < 3; ++side) {
            for (byte idx = 0; idx < sides[side].armyCount; ++idx) {
                if (sides[side].armies[idx] != null) {
                    final byte col = sides[side].armies[idx].x;
                    final byte row = sides[side].armies[idx].y;
                    if (col >= offsetX) {
                        if (col < offsetX + commandIndex) {
                            if (row >= offsetY) {
                                if (row < offsetY + targetIndex) {
                                    if (sides[activeSide2].visible[col][row]) {
                                        graphics.setColor(highlightColors[side]);
                                        if (row % 2 == 0) {
                                            graphics.fillRect(goldA + 4 * (col - offsetX), goldB + 4 * (row - offsetY), 4, 4);
                                        } else {
                                            graphics.fillRect(goldA + 4 * (col - offsetX) + 2, goldB + 4 * (row - offsetY), 4, 4);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawMinimap() {
        graphics.setColor(0);
        graphics.fillRect(goldA, goldB, incomeTotal, miniH);
        int y = goldB;
        for (byte row = offsetY; row < targetIndex + offsetY; ++row) {
            int x;
            if (row % 2 == 0) {
                x = goldA;
            } else {
                x = goldA + 2;
            }
            byte cols;
            if (row % 2 == 0) {
                cols = commandIndex;
            } else {
                cols = (byte) (commandIndex - 1);
            }
            for (byte col = offsetX; col < cols + offsetX; ++col) {
                graphics.setColor(terrainColors[terrain[col][row]]);
                graphics.fillRect(x, y, 4, 4);
                x += 4;
            }
            y += 4;
        }
    }

    private void drawMapProduction() {
        for (byte idx = 0; idx < unitCount; idx++) {
            if (units[idx].side == activeSide2) {
                byte col = units[idx].x;
                byte row = units[idx].y;
                this.graphics.setColor(0x808080);
                this.graphics.fillRect(this.goldA + ((col - this.offsetX) * 4),
                        (this.goldB + ((row - this.offsetY - 1) * 4)), 17, 17);
                if (units[idx].productionSlot != -1) {
                    this.drawIcon(this.goldA + ((col - this.offsetX) * 4),
                            (this.goldB + ((row - this.offsetY - 1) * 4)),
                            this.activeSide2, units[idx].production[units[idx].productionSlot]);
                    this.usePlainFont();
                    if (this.goldA + ((col - this.offsetX) * 4) + 16 + 7 <= this.goldA + this.incomeTotal) {
                        this.graphics.setColor(0x808080);
                        this.graphics.fillRect(this.goldA + ((col - this.offsetX) * 4) + 16,
                                (this.goldB + ((row - this.offsetY - 1) * 4)),
                                7, 17);
                        this.graphics.setColor(0xffffff);
                        this.graphics.drawString(new StringBuffer().append(units[idx].buildTurns).toString(),
                                this.goldA + ((col - this.offsetX) * 4) + 16 + 1,
                                this.goldB + ((row - this.offsetY - 1) * 4) + 3,
                                20);
                    } else {
                        this.graphics.setColor(0x808080);
                        this.graphics.fillRect(this.goldA + ((col - this.offsetX) * 4) - 7,
                                (this.goldB + ((row - this.offsetY - 1) * 4)),
                                7, 17);
                        this.graphics.setColor(0xffffff);
                        this.graphics.drawString(new StringBuffer().append(units[idx].buildTurns).toString(),
                                this.goldA + ((col - this.offsetX) * 4) - 6,
                                this.goldB + ((row - this.offsetY - 1) * 4) + 3,
                                20);
                    }
                } else {
                    this.graphics.setColor(0xffffff);
                    this.graphics.drawLine(this.goldA + ((col - this.offsetX) * 4),
                            (this.goldB + ((row - this.offsetY - 1) * 4)),
                            this.goldA + ((col - this.offsetX) * 4) + 16,
                            (this.goldB + ((row - this.offsetY - 1) * 4) + 17 - 1));
                    this.graphics.drawLine(this.goldA + ((col - this.offsetX) * 4),
                            this.goldB + ((row - this.offsetY - 1) * 4) + 17 - 1,
                            this.goldA + ((col - this.offsetX) * 4) + 16,
                            (this.goldB + ((row - this.offsetY - 1) * 4)));
                }
            }
        }
    }

    // Paints each unit's hex footprint in its side's colour on the map overview.
    private void drawHexOverlay() {
        for (byte idx = 0, row; idx < unitCount; idx++) {
            byte col = units[idx].x;
            row = units[idx].y;
            this.graphics.setColor(highlightColors[units[idx].side]);

            int shift;

            if (row % 2 == 0) {
                shift = 0;
            } else {
                shift = 2;
            }

            for (byte dx = 0; dx < 3; dx++) {
                if (col + dx >= this.offsetX && col + dx < (this.offsetX + this.commandIndex)
                        && row >= this.offsetY && row < (this.offsetY + this.targetIndex)) {
                    this.graphics.fillRect(this.goldA + ((col - this.offsetX + dx) * 4) + shift,
                            this.goldB + ((row - this.offsetY) * 4),
                            4, 4);
                }

                if (col + dx >= this.offsetX && col + dx < (this.offsetX + this.commandIndex)
                        && (row + 2) >= this.offsetY && (row + 2) < (this.offsetY + this.targetIndex)) {
                    this.graphics.fillRect(this.goldA + ((col - this.offsetX + dx) * 4) + shift,
                            this.goldB + ((row - this.offsetY + 2) * 4), 4, 4);
                }
            }

            if (row % 2 == 0) {
                col--;
            }

            for (byte dx = 0; dx < 4; dx++) {
                if (row % 2 == 0) {
                    shift = 2;
                } else {
                    shift = 0;
                }

                if (col + dx >= this.offsetX && col + dx < (this.offsetX + this.commandIndex)
                        && (row + 1) >= this.offsetY && (row + 1) < (this.offsetY + this.targetIndex)) {
                    this.graphics.fillRect(this.goldA + ((col - this.offsetX + dx) * 4) + shift,
                            this.goldB + ((row - this.offsetY + 1) * 4), 4, 4);
                }
            }

            if (row % 2 == 0) {
                col++;
            }

            byte limit;

            if (row % 2 == 0) {
                limit = (byte) (this.commandIndex + this.offsetX);
            } else {
                limit = (byte) (this.commandIndex + this.offsetX - 1);
            }

            if (col + 2 >= this.offsetX && col < limit && (row + 2) >= this.offsetY
                    && row < (this.offsetY + this.targetIndex)) {
                this.drawSprite((byte) 3, this.goldA + ((col - this.offsetX) * 4) - shift, this.goldB + ((row - this.offsetY) * 4));
            }
        }
    }

    private void drawFogOfWar() {
        this.graphics.setColor(0);
        int top = this.goldB;

        for (byte row = (byte) (this.offsetY); row < this.targetIndex + this.offsetY; row++) {
            int left;

            if (row % 2 == 0) {
                left = this.goldA;
            } else {
                left = this.goldA + 2;
            }

            byte cols;

            if (row % 2 == 0) {
                cols = this.commandIndex;
            } else {
                cols = (byte) (this.commandIndex - 1);
            }

            for (byte col = (byte) (this.offsetX); col < cols + this.offsetX; col++) {
                if (!sides[this.activeSide2].visible[col][row]) {
                    this.graphics.fillRect(left, top, 4, 4);
                }
                left += 4;
            }

            top += 4;
        }
    }

    private void drawViewFrame() {
        this.graphics.setColor(0xffffff);
        this.graphics.drawRect((this.cursorCol * 4) + this.goldA, (this.attackIndex * 4) + this.goldB, this.cursorCols * 4, this.cursorRows * 4);
    }

    private void drawTopBottomBars() {
        this.graphics.setColor(0);
        this.graphics.drawRect(0, 0, this.width - 1, this.barHeight);
        this.useBoldFont();
        this.graphics.setColor(0);
        if (animFrame2 == 0) {
            this.graphics.drawString(GameTexts.mapTexts[1], this.width / 2, 3, 17);
        } else if (animFrame2 == 1) {
            this.graphics.drawString(GameTexts.mapTexts[2], this.width / 2, 3, 17);
        } else if (animFrame2 == 2) {
            this.graphics.drawString(GameTexts.mapTexts[3], this.width / 2, 3, 17);
        }
        this.graphics.setColor(0);
        this.graphics.drawRect(0, this.height - this.barHeight, this.width - 1, this.barHeight);
        this.useBoldFont();
        this.graphics.setColor(0);
        this.graphics.drawString(GameTexts.mapTexts[0], this.width / 2, this.height - this.barHeight + 3, 17);
    }

    private void scrollDown() {
        if (this.attackIndex + this.cursorRows < this.targetIndex) {
            this.attackIndex += this.scrollStep;
            if (this.attackIndex + this.cursorRows >= this.targetIndex) {
                this.attackIndex = (byte) (this.targetIndex - this.cursorRows);
            }
        } else if (this.offsetY + this.targetIndex < this.mapHeight) {
            this.offsetY += this.scrollStep;
            if (this.offsetY + this.targetIndex >= this.mapHeight) {
                this.offsetY = (byte) (this.mapHeight - this.targetIndex);
            }
        }
    }

    private void scrollUp() {
        if (this.attackIndex > 0) {
            this.attackIndex -= this.scrollStep;
            if (this.attackIndex < 0) {
                this.attackIndex = 0;
            }
        } else if (this.offsetY > 0) {
            this.offsetY -= this.scrollStep;
            if (this.offsetY < 0) {
                this.offsetY = 0;
            }
        }
    }

    private void scrollLeft() {
        if (this.cursorCol > 0) {
            this.cursorCol -= this.scrollStep;
            if (this.cursorCol < 0) {
                this.cursorCol = 0;
            }
        } else if (this.offsetX > 0) {
            this.offsetX -= this.scrollStep;
            if (this.offsetX < 0) {
                this.offsetX = 0;
            }
        }
    }

    private void scrollRight() {
        if (this.cursorCol + this.cursorCols < this.commandIndex) {
            this.cursorCol += this.scrollStep;
            if (this.cursorCol + this.cursorCols >= this.commandIndex) {
                this.cursorCol = (byte) (this.commandIndex - this.cursorCols);
            }
        } else if (this.offsetX + this.commandIndex < this.mapWidth) {
            this.offsetX += this.scrollStep;
            if (this.offsetX + this.commandIndex >= this.mapWidth) {
                this.offsetX = (byte) (this.mapWidth - this.commandIndex);
            }
        }
    }

    private void drawUnitLabels() {
        for (byte idx = 0; idx < unitCount; idx++) {
            int shift;
            if (units[idx].y % 2 != 0) {
                shift = 0;
            } else {
                shift = 1;
            }
            this.graphics.setColor(0xffffff);
            this.usePlainFont();
            this.graphics.drawString(new StringBuffer().append(units[idx].size).toString(),
                    this.goldA + ((units[idx].x - this.offsetX) * 4) + 4 + 1 - shift,
                    this.goldB + ((units[idx].y - this.offsetY) * 4) + 2,
                    20);
        }
    }

    private static int integerSqrt(int value) {
        int root;
        for (root = 1; root * root <= value; root++) {
        }
        root--;
        return root;
    }

    // Draws an arrow from each linked unit of the active side to its target unit.
    private void drawRoutes() {
        byte colorIdx = 0;
        for (byte idx = 0; idx < unitCount; idx++) {
            if (units[idx].side == activeSide2 && units[idx].autoSend && units[idx].routeTarget != -1) {
                this.graphics.setColor(lineColors[colorIdx]);
                if (++colorIdx == colorCount) {
                    colorIdx = 0;
                }
                this.graphics.drawLine(this.goldA + ((units[idx].x - this.offsetX) * 4) + 8,
                        this.goldB + ((units[idx].y - this.offsetY) * 4) + 6,
                        this.goldA + ((units[units[idx].routeTarget].x - this.offsetX) * 4) + 8,
                        this.goldB + ((units[units[idx].routeTarget].y - this.offsetY) * 4) + 6);

                int dx = this.goldA + ((units[units[idx].routeTarget].x - this.offsetX) * 4) + 8
                        - (this.goldA + ((units[idx].x - this.offsetX) * 4) + 8);
                int dy = this.goldB + ((units[units[idx].routeTarget].y - this.offsetY) * 4) + 6
                        - (this.goldB + ((units[idx].y - this.offsetY) * 4) + 6);
                int x0 = this.goldA + ((units[units[idx].routeTarget].x - this.offsetX) * 4) + 8;
                int y0 = this.goldB + ((units[units[idx].routeTarget].y - this.offsetY) * 4) + 6;
                int perpX = dy;
                int perpY = -dx;
                int stepX;
                if (Math.abs(integerSqrt(dx * dx + dy * dy) / 10) != 0) {
                    stepX = dx / Math.abs(integerSqrt(dx * dx + dy * dy) / 10);
                } else {
                    stepX = 0;
                }
                int stepY;
                if (Math.abs(integerSqrt(dx * dx + dy * dy) / 10) != 0) {
                    stepY = dy / Math.abs(integerSqrt(dx * dx + dy * dy) / 10);
                } else {
                    stepY = 0;
                }
                int sideX;
                if (Math.abs(integerSqrt(perpX * perpX + perpY * perpY) / 4) != 0) {
                    sideX = perpX / Math.abs(integerSqrt(perpX * perpX + perpY * perpY) / 4);
                } else {
                    sideX = 0;
                }
                int sideY;
                if (Math.abs(integerSqrt(perpX * perpX + perpY * perpY) / 4) != 0) {
                    sideY = perpY / Math.abs(integerSqrt(perpX * perpX + perpY * perpY) / 4);
                } else {
                    sideY = 0;
                }
                int tipX = x0 - stepX - sideX;
                int tipY = y0 - stepY - sideY;

                this.graphics.drawLine(x0, y0, x0 - stepX + sideX, y0 - stepY + sideY);
                this.graphics.drawLine(x0, y0, tipX, tipY);
            }
        }
    }

    private void drawMapScreen() {
        if (this.animFrame2 == 0) {
            this.drawMinimap();
            this.drawMapArmies();
            this.drawHexOverlay();
            this.drawUnitLabels();
            this.drawFogOfWar();
            this.drawViewFrame();
        } else if (this.animFrame2 == 1) {
            this.drawMinimap();
            this.drawHexOverlay();
            this.drawFogOfWar();
            this.drawRoutes();
            this.drawViewFrame();
        } else if (this.animFrame2 == 2) {
            this.drawMinimap();
            this.drawHexOverlay();
            this.drawFogOfWar();
            this.drawMapProduction();
            this.drawViewFrame();
        }

        this.drawScrollbars();
        this.drawTopBottomBars();
    }

    private void setPanelSide(byte side) {
        this.activeSide = side;
        this.entryIndex = 0;
    }

    private void drawPanelBox() {

        this.graphics.setColor(0xE4D8B1);
        this.graphics.fillRect(this.dialogX, this.dialogY, 127, 85);

        this.graphics.setColor(0);
        this.graphics.drawRect(this.dialogX, this.dialogY, 127, 85);
        this.graphics.drawLine(this.dialogX, this.dialogY + 14, this.dialogX + 127, this.dialogY + 14);

    }

    private void drawArmyPanel() {
        this.graphics.setColor(0xE4D8B1);
        this.graphics.fillRect(this.dialogX, this.dialogY, 127, 50);
        this.graphics.setColor(0);
        this.graphics.drawRect(this.dialogX, this.dialogY, 127, 50);
        this.graphics.drawLine(this.dialogX, this.dialogY + 14, this.dialogX + 127, this.dialogY + 14);
        this.useBoldFont();
        this.graphics.drawString(GameTexts.panelTexts[0], this.width / 2, this.dialogY + 3, 17);
        byte found = 0;

        int textY;
        textY = this.dialogY + 14 + 4 - 2;

        this.usePlainFont();
        graphics.setColor(0);
        this.graphics.drawString(GameTexts.panelTexts[7], this.dialogX + 34, textY, 20);
        this.graphics.drawString(GameTexts.panelTexts[8], this.dialogX + this.animFrame, textY, 20);
        this.graphics.drawString(GameTexts.panelTexts[9], this.dialogX + this.animTick, textY, 20);
        textY += 12;

        byte idx = entryIndex;
        byte startIdx = entryIndex;

        // Shows the first non-empty entry, starting at entryIndex and wrapping around.
        do {
            if (sides[activeSide].armies[idx] != null) {

                this.graphics.setColor(0xFF872B);
                this.graphics.fillRect(this.dialogX + 1, textY - 2, 126, 21);

                int x;

                x = this.dialogX + 8;

                drawIcon(x, textY, activeSide, sides[activeSide].armies[idx].type);
                drawRankBadge(x, textY, activeSide, idx);
                drawStrengthBar((short) (x - 4), (short) textY, activeSide, idx);

                if (sides[activeSide].armies[idx].leader == -2 || sides[activeSide].armies[idx].leader > -1) {
                    this.graphics.setColor(0xFFFFFF);
                    this.graphics.setFont(this.badgeFont);
                    this.graphics.drawString("G", x + 16, textY, 20);
                }

                textY += 3;

                this.usePlainFont();
                this.graphics.setColor(0);

                String textA = new StringBuffer().append(sides[activeSide].armies[idx].strength).toString();
                int xA = this.dialogX + 34
                                + this.smallFont.charsWidth(GameTexts.panelTexts[7].toCharArray(), 0, GameTexts.panelTexts[7].length())
                                - this.smallFont.charsWidth(textA.toCharArray(), 0, textA.length());
                graphics.drawString(textA, xA, textY, 20);

                String textB = new StringBuffer().append(upkeepCosts[sides[activeSide].armies[idx].type]).toString();
                int xB = this.dialogX + this.animFrame
                                + this.smallFont.charsWidth(GameTexts.panelTexts[8].toCharArray(), 0, GameTexts.panelTexts[8].length())
                                - this.smallFont.charsWidth(textB.toCharArray(), 0, textB.length());
                graphics.drawString(textB, xB, textY, 20);

                String textC = new StringBuffer().append(this.groupMoves(this.activeSide, idx)).toString();
                int xC = this.dialogX + this.animTick
                                + this.smallFont.charsWidth(GameTexts.panelTexts[9].toCharArray(), 0, GameTexts.panelTexts[9].length())
                                - this.smallFont.charsWidth(textC.toCharArray(), 0, textC.length());
                graphics.drawString(textC, xC, textY, 20);

                textY += 17;

                textY += 2;
                textY -= 3;

                found++;
            }

            if (idx < sides[activeSide].armyCount - 1) {
                idx++;
            } else {
                idx = 0;
            }
        } while (found < 1 && idx != startIdx);

        this.drawArrow((byte) 0, this.dialogX + 127 - 13, this.dialogY + 14 + 16);
        this.drawArrow((byte) 1, this.dialogX + 127 - 13, this.dialogY + 14 + 25);
    }

    private void drawTreasuryPanel() {
        this.drawPanelBox();
        this.useBoldFont();

        this.graphics.drawString(GameTexts.panelTexts[2], this.dialogX + 63
                - boldFont.charsWidth(GameTexts.panelTexts[2].toCharArray(), 0, GameTexts.panelTexts[2].length()) / 2, this.dialogY + 2, 20);

        int labelX = this.dialogX + 8 + 1;

        int rowY = this.dialogY + 14 + 2;

        int income;
        int upkeep;
        String upkeepText;
        String goldText;
        String incomeText;
        String netText;

        rowY += 5;
        graphics.setColor(0);
        this.useBoldFont();
        this.graphics.drawString(GameTexts.panelTexts[6], labelX, rowY, 20);

        goldText = new StringBuffer().append(sides[activeSide].gold).toString();

        graphics.drawString(goldText, this.dialogX + 127 - 8 - boldFont.charsWidth(goldText.toCharArray(), 0, goldText.length()), rowY, 20);
        
        rowY += 12;
        rowY += 2;

        this.usePlainFont();
        this.graphics.drawString(GameTexts.panelTexts[3], labelX, rowY, 20);

        income = sides[activeSide].totalIncome();
        incomeText = new StringBuffer().append(income).toString();

        graphics.drawString(incomeText, this.dialogX + 127 - 8 - smallFont.charsWidth(incomeText.toCharArray(), 0, incomeText.length()), rowY, 20);
        rowY += 12;
        rowY += 2;

        this.graphics.drawString(GameTexts.panelTexts[4], labelX, rowY, 20);

        upkeep = sides[activeSide].totalUpkeep();
        if (upkeep > 0) {
            upkeepText = new StringBuffer("-").append(upkeep).toString();
        } else {
            upkeepText = "0";
        }
        graphics.drawString(upkeepText, this.dialogX + 127 - 8 - smallFont.charsWidth(upkeepText.toCharArray(), 0, upkeepText.length()), rowY, 20);
        rowY += 12;
        rowY += 2;

        graphics.fillRect(this.dialogX + 8, rowY + 1, 114, 2);
        
        rowY += 5;
        this.useBoldFont();
        this.graphics.drawString(GameTexts.panelTexts[5], labelX, rowY, 20);

        netText = new StringBuffer().append(income - upkeep).toString();

        graphics.drawString(netText, this.dialogX + 127 - 8 - boldFont.charsWidth(netText.toCharArray(), 0, netText.length()), rowY, 20);
    }

    // Highest level whose cost the first side's gold covers.
    private byte maxBuyableType() {
        byte level;

        for (level = 3; unitPrices[level] <= sides[0].gold && level < 11; level++) {
        }

        if (level != 11) {
            level -= 1;
        } else if (unitPrices[level] > sides[0].gold) {
            level -= 1;
        }

        return level;
    }

    private void drawLeaveTab() {
        int y;
        int y1;
        int charsWidth;
        int x1;
        this.useBoldFont();
        y1 = this.panelY + this.panelHeight - 23;
        charsWidth = this.boldFont.charsWidth(GameTexts.buttonLabels[9].toCharArray(), 0, GameTexts.buttonLabels[9].length());
        x1 = this.panelX + this.elapsed + (this.panelWidth - this.elapsed - charsWidth) / 2;

        this.graphics.setColor(0x808080);
        this.graphics.fillRect(x1 - 3, y1, charsWidth + 6, 14);

        this.graphics.setColor(0);
        this.graphics.drawRect(x1 - 3, y1, charsWidth + 6, 14);
        this.graphics.drawString(GameTexts.buttonLabels[9], x1 + 1, y1 + 2, 20);

        y = this.panelY + this.frameCount + 5;
        this.useBoldFont();
        int labelWidth = this.boldFont.charsWidth(GameTexts.menuLabels[7].toCharArray(), 0, GameTexts.menuLabels[7].length());
        int x2 = this.panelX + this.elapsed + (this.panelWidth - this.elapsed - labelWidth) / 2;
        this.graphics.drawString(GameTexts.menuLabels[7], x2, y, 20);
    }

    private void drawSprite(byte index, int x, int y) {
        this.graphics.setClip(x, y, 18, 18);
        this.graphics.drawImage(this.hudSprite, x - index * 18, y, 20);
        this.graphics.setClip(0, 0, this.width, this.height);
    }

    private void drawProductionTab() {

        int x, y;

        x = this.panelX + this.elapsed + 4;
        y = this.panelY + this.goldCount + 4;

        for (byte slot = 0; slot < 3; slot++) {
            this.graphics.setColor(0);
            this.graphics.drawRect(x, y, 17, 17);
            this.graphics.setGrayScale(0xaa);
            this.graphics.fillRect(x, y, 17, 17);

            if (units[selectedUnit].production[slot]  != -1) {
                this.drawIcon(x, y, units[selectedUnit].side, units[selectedUnit].production[slot] );
            }

            x += 20;
        }

        if (units[selectedUnit].productionSlot != -1) {
            this.drawSprite((byte) 0, x, y);
        } else {
            this.drawSprite((byte) 1, x, y);
        }

        this.graphics.setColor(0xFF0000);
        this.graphics.drawRect(this.panelX + this.elapsed + 3 + this.cursor * 20, y - 1, 19, 19);


        y += 27;

        int textX = this.panelX + this.elapsed + 4;
        
        this.usePlainFont();
        graphics.setColor(0);
        
        if (units[selectedUnit].productionSlot == -1) {
            graphics.drawString(new StringBuffer(String.valueOf(GameTexts.menuLabels[5])).append("N/A").toString(), textX, y, 20);
        } else {
        
            graphics.drawString(GameTexts.menuLabels[5], textX, y, 20);

            textX += this.smallFont.charsWidth(GameTexts.menuLabels[5].toCharArray(), 0, GameTexts.menuLabels[5].length());

            drawIcon(textX, y + 12 - 17 - 1, units[selectedUnit].side, units[selectedUnit].production[units[selectedUnit].productionSlot] );

            textX += 20;

            if (units[selectedUnit].buildTurns > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(units[selectedUnit].buildTurns)).append("t").toString(), textX, y, 20);
            } else if (units[selectedUnit].deliveryTurns > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(units[selectedUnit].deliveryTurns)).append("t").toString(), textX, y, 20);
            }
        }

        if (this.cursor != 3 && units[selectedUnit].production[this.cursor] != -1) {
            int y2;
            byte charnum;
            byte charnum2;
            int x2;
            x2 = this.panelX + this.elapsed + 4;
            y += 14;

            this.graphics.drawLine(this.panelX + this.elapsed, y, this.panelX + this.panelWidth, y);
            this.graphics.drawString(new StringBuffer(String.valueOf(GameTexts.menuLabels[12])).append(buildCosts[units[selectedUnit].production[this.cursor] ]).toString(), x2, y + 3, 20);
            this.useBoldFont();
            y2 = this.panelY + this.panelHeight - 23;
            charnum2 = (byte) this.boldFont.charsWidth(GameTexts.buttonLabels[7].toCharArray(), 0, GameTexts.buttonLabels[7].length());
            charnum = (byte) (this.panelX + this.elapsed + (this.panelWidth - this.elapsed - charnum2) / 2);

            this.graphics.setColor(0x808080);
            this.graphics.fillRect(charnum - 3, y2, charnum2 + 6, 14);

            this.graphics.setColor(0);
            this.graphics.drawRect(charnum - 3, y2, charnum2 + 6, 14);
            this.graphics.drawString(GameTexts.buttonLabels[7], charnum + 1, y2 + 2, 20);
        }
    }

    private void drawNewUnitsTab() {
        byte idx;
        byte slot;

        if (this.menuCursor > this.maxBuyableType()) {
            this.menuCursor = this.maxBuyableType();
        }

        this.drawArrow((byte) (2), this.panelX + this.elapsed + 4, this.panelY + 4 + this.goldCount);
        this.drawArrow((byte) (3), this.panelX + this.elapsed + 15 + 54, this.panelY + 4 + this.goldCount);

        idx = this.menuCursor;

        for (slot = 0; slot <= 2; slot++) {
            this.drawIcon(this.panelX + this.elapsed + 12 + (slot * 16 + 1), this.panelY + this.goldCount, units[selectedUnit].side, idx);

            if (idx == this.maxBuyableType()) {
                idx = 0;
            }

            idx++;
        }

        this.graphics.setColor(0);

        this.graphics.drawLine(this.panelX + this.elapsed + 12 + 16 + 2, this.panelY + this.goldCount - 2, this.panelX + this.elapsed + 12 + 32 + 1, this.panelY + this.goldCount - 2);
        this.graphics.drawLine(this.panelX + this.elapsed + 12 + 16 + 2, this.panelY + this.goldCount + 1 + 17, this.panelX + this.elapsed + 12 + 32 + 1, this.panelY + this.goldCount + 1 + 17);
        this.useBoldFont();
        int charnum;

        int y = this.panelY + this.fundsTotal;

        this.lastAction = (byte) (this.menuCursor + 1);
        if (this.lastAction > this.maxBuyableType()) {
            this.lastAction = 1;
        }
        
        this.graphics.drawString(GameTexts.unitNames[this.lastAction], this.panelX + this.elapsed + 5, y, 20);
        
        this.usePlainFont();
        
        y += 18;
        
        this.graphics.drawString(new StringBuffer(String.valueOf(GameTexts.menuLabels[19])).append(unitPrices[this.lastAction]).append(" gp").toString(), this.panelX + this.elapsed + 5, y, 20);
        this.useBoldFont();
        charnum = this.boldFont.charsWidth(GameTexts.buttonLabels[12].toCharArray(), 0, GameTexts.buttonLabels[12].length());
        
        int y1 = this.panelY + this.panelHeight - 23;
        int x = this.panelX + this.elapsed + (this.panelWidth - this.elapsed - charnum) / 2;

        this.graphics.setColor(0x808080);
        this.graphics.fillRect(x, y1, charnum, 14);

        this.graphics.setColor(0);
        this.graphics.drawRect(x, y1, charnum, 14);

        this.graphics.drawString(GameTexts.buttonLabels[12], x + 1, y1 + 2, 20);
    }

    private void drawUpgradeTab()
    {
        int fromH = panelX + elapsed + 6;
        int fromV = panelY + frameCount + 6;

        graphics.setColor(0x0000000);
        usePlainFont();

        int widthBuy = boldFont.charsWidth(GameTexts.buttonLabels[11].
                toCharArray(), 0, GameTexts.buttonLabels[11].length());
        int widthNext = boldFont.charsWidth(GameTexts.buttonLabels[13].
                toCharArray(), 0, GameTexts.buttonLabels[13].length());
        if (units[selectedUnit].size < 3 && !units[selectedUnit].upgraded && !units[selectedUnit].sold)
        {
            graphics.drawString(GameTexts.menuLabels[14] + 20,
                    fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[15] +
                    townIncome[units[selectedUnit].size + 1], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[16] +
                    townDefense[units[selectedUnit].size + 1], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[34] + 10, fromH, fromV, Graphics.TOP | Graphics.LEFT);


            if (units[selectedUnit].size > 0)
            {
                int fromV_ = panelY + panelHeight - 23;
                int fromH_ = panelX + elapsed + (panelWidth - elapsed - widthBuy - 12 - widthNext) / 2;
                useBoldFont();
                if (choiceIndex == 0)
                {
                    graphics.setColor(0x00808080);
                } else
                {
                    graphics.setColor(0x00C0C0C0);
                }
                graphics.fillRect(fromH_ - 3, fromV_, widthBuy + 6, 14);
                graphics.setColor(0);
                graphics.drawRect(fromH_ - 3, fromV_, widthBuy + 6, 14);
                graphics.drawString(GameTexts.buttonLabels[11], fromH_ + 1,
                        fromV_ + 2, Graphics.TOP | Graphics.LEFT);
                fromH_ += widthBuy + 12;
                if (choiceIndex == 1)
                {
                    graphics.setColor(0x00808080);
                } else
                {
                    graphics.setColor(0x00C0C0C0);
                }
                graphics.fillRect(fromH_ - 3, fromV_, widthNext + 6, 14);
                graphics.setColor(0);
                graphics.drawRect(fromH_ - 3, fromV_, widthNext + 6, 14);
                graphics.drawString(GameTexts.buttonLabels[13], fromH_ + 1,
                        fromV_ + 2, Graphics.TOP | Graphics.LEFT);

            } else
            {
                int fromV_ = panelY + panelHeight - 23;
                int fromH_ = panelX + elapsed + (panelWidth - elapsed - widthBuy) / 2;
                useBoldFont();
                graphics.setColor(0x00808080);
                graphics.fillRect(fromH_ - 3, fromV_, widthBuy + 6, 14);
                graphics.setColor(0);
                graphics.drawRect(fromH_ - 3, fromV_, widthBuy + 6, 14);
                graphics.drawString(GameTexts.buttonLabels[11], fromH_ + 1,
                        fromV_ + 2, Graphics.TOP | Graphics.LEFT);
            }

        } else if (!units[selectedUnit].upgraded && !units[selectedUnit].sold)
        {
            // only next is activated
            choiceIndex = 1;
            graphics.drawString(GameTexts.menuLabels[17], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[18], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[34] + 10, fromH, fromV, Graphics.TOP | Graphics.LEFT);
            int fromV_ = panelY + panelHeight - 23;
            int fromH_ = panelX + elapsed + (panelWidth - elapsed - widthNext) / 2;
            useBoldFont();
            if (choiceIndex == 1)
            {
                graphics.setColor(0x00808080);
            } else
            {
                graphics.setColor(0x00C0C0C0);
            }
            graphics.fillRect(fromH_ - 3, fromV_, widthNext + 6, 14);
            graphics.setColor(0);
            graphics.drawRect(fromH_ - 3, fromV_, widthNext + 6, 14);
            graphics.drawString(GameTexts.buttonLabels[13], fromH_ + 1,
                    fromV_ + 2, Graphics.TOP | Graphics.LEFT);

        } else
        {
            choiceIndex = 1;
            useBoldFont();
            if (units[selectedUnit].upgraded)
            {
                graphics.drawString(GameTexts.menuLabels[20], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            } else
            {
                graphics.drawString(GameTexts.menuLabels[33], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            }
            fromV+=12;


            usePlainFont();
            graphics.drawString(GameTexts.menuLabels[21], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[22], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[23], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawSideFlag(byte frame, int x, int y)
    {
        synchronized (this)
        {
            graphics.setClip(x, y, 9, 16);
            graphics.drawImage(this.buttonSprite, x - 9 * this.digitIndex, y - 16 * frame, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.width, this.height);
        }
    }

    private void drawTownTab()
    {
        int fromH = panelX + elapsed + 6;
        int fromV = panelY + frameCount + 6;
        graphics.setColor(0x0000000);
        usePlainFont();
        graphics.drawString(GameTexts.townNames[units[selectedUnit].townIndex],
                fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromV+=12;
        graphics.drawString(GameTexts.menuLabels[9] +
                townDefense[units[selectedUnit].size], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromV+=12;
        graphics.drawString(GameTexts.menuLabels[10] +
                townIncome[units[selectedUnit].size], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromV+=12;
        graphics.drawString(GameTexts.menuLabels[11], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromH+=smallFont.charsWidth(GameTexts.menuLabels[11].toCharArray(), 0,
                GameTexts.menuLabels[11].length());
        drawSideFlag(units[selectedUnit].side, fromH, fromV);
    }

    private void drawTargetInfo()
    {
        int fromH = panelX + elapsed + 6;
        int fromV = panelY + frameCount + 6;
        usePlainFont();
        graphics.setColor(0);

        graphics.drawString(GameTexts.menuLabels[25], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromH+=smallFont.charsWidth(GameTexts.menuLabels[25].toCharArray(), 0,
                GameTexts.menuLabels[25].length());
        if (units[selectedUnit].routeTarget == -1)
        {
            graphics.drawString(GameTexts.menuLabels[26], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=20;
            fromH = panelX + elapsed + 6;
            if (units[selectedUnit].autoSend)
            {
                graphics.drawString(GameTexts.menuLabels[27] +
                        GameTexts.menuLabels[28], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            } else
            {
                graphics.drawString(GameTexts.menuLabels[27] +
                        GameTexts.menuLabels[29], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            }
        } else
        {
            graphics.drawString(GameTexts.townNames[units[units[selectedUnit].routeTarget].townIndex],
                    fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=20;
            fromH = panelX + elapsed + 6;
            if (units[selectedUnit].autoSend)
            {
                graphics.drawString(GameTexts.menuLabels[27] +
                        GameTexts.menuLabels[28], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            } else
            {
                graphics.drawString(GameTexts.menuLabels[27] +
                        GameTexts.menuLabels[29], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            }
        }
        int widthMove;
        if (units[selectedUnit].autoSend)
        {
            widthMove = boldFont.charsWidth(GameTexts.buttonLabels[15].
                    toCharArray(), 0, GameTexts.buttonLabels[15].length());
        } else
        {
            widthMove = boldFont.charsWidth(GameTexts.buttonLabels[14].
                    toCharArray(), 0, GameTexts.buttonLabels[14].length());
        }


        int widthCancel = boldFont.charsWidth(GameTexts.buttonLabels[10].
                toCharArray(), 0, GameTexts.buttonLabels[10].length());

        int fromV_ = panelY + panelHeight - 23;
        int fromH_ = panelX + elapsed + (panelWidth - elapsed - widthCancel - 12 - widthMove) / 2;
        useBoldFont();
        if (choiceLeft == 0)
        {
            graphics.setColor(0x00808080);
        } else
        {
            graphics.setColor(0x00C0C0C0);
        }
        graphics.fillRect(fromH_ - 3, fromV_, widthCancel + 6, 14);
        graphics.setColor(0);
        graphics.drawRect(fromH_ - 3, fromV_, widthCancel + 6, 14);
        graphics.drawString(GameTexts.buttonLabels[10], fromH_ + 1,
                fromV_ + 2, Graphics.TOP | Graphics.LEFT);
        fromH_ += widthCancel + 12;
        if (choiceLeft == 1)
        {
            graphics.setColor(0x00808080);
        } else
        {
            graphics.setColor(0x00C0C0C0);
        }
        graphics.fillRect(fromH_ - 3, fromV_, widthMove + 6, 14);
        graphics.setColor(0);
        graphics.drawRect(fromH_ - 3, fromV_, widthMove + 6, 14);
        if (!units[selectedUnit].autoSend)
        {
            graphics.drawString(GameTexts.buttonLabels[14], fromH_ + 1,
                    fromV_ + 2, Graphics.TOP | Graphics.LEFT);
        } else
        {
            graphics.drawString(GameTexts.buttonLabels[15], fromH_ + 1,
                    fromV_ + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawTabBar()
    {
        graphics.setColor(0);
        useBoldFont();
        if (menuIndex != 5)
        {
            graphics.drawString(GameTexts.menuLabels[menuIndex], (width + elapsed) / 2,
                    panelY + 3, Graphics.TOP | Graphics.HCENTER);
        } else
        {
            graphics.drawString(GameTexts.menuLabels[24], (width + elapsed) / 2,
                    panelY + 3, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(0x0000AA00);
        graphics.fillRect(panelX + 1, panelY + 1 + menuIndex * 20, elapsed - 1, 21);
        graphics.drawImage(cursorImage, panelX + 2, panelY + 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTownFrame()
    {
        graphics.setColor(14997681);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        graphics.setColor(0);
        graphics.drawRect(panelX, panelY, panelWidth, panelHeight);
        graphics.drawRect(panelX, panelY, elapsed, panelHeight);
        graphics.drawRect(panelX + elapsed, panelY, panelWidth - elapsed, frameCount);
    }

    private void drawMovePath()
    {
        controller.drawPath();
    }

    private void drawIcon(int x, int y, byte type, byte frame)
    {
        graphics.setClip(x, y, 16, 17);
        switch (type)
        {
            case 0:
                graphics.drawImage(defaultTile, x - 16 * frame, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                graphics.drawImage(imageMountain, x - 16 * frame, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                graphics.drawImage(terrainRoad, x - 16 * frame, y, Graphics.TOP | Graphics.LEFT);
            case 3:
            case 4:
            default:
                break;
            case 5:
                graphics.drawImage(terrainRoad, x - 16 * frame, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
        graphics.setClip(0, 0, width, height);
    }

    private byte rankBonus(byte sideIdx, byte unitIdx)
    {
        if ((sides[sideIdx].armies[unitIdx].experience >= 2) && (sides[sideIdx].armies[unitIdx].experience < 4))
        {
            return 1;
        }
        if (sides[sideIdx].armies[unitIdx].experience >= 4)
        {
            return 2;
        }
        return 0;
    }

    private void drawRankBadge(int x, int y, byte sideIdx, byte unitIdx)
    {
        x = x + 12;
        y = y + 12;
        byte val;

        if ((val = rankBonus(sideIdx, unitIdx)) == 1)
        {
            graphics.setClip(x, y, 6, 6);
            graphics.drawImage(imageShield, x, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, width, height);
            return;
        }
        if (val == 2)
        {
            graphics.setClip(x, y, 6, 6);
            graphics.drawImage(imageShield, x, y - 6, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, width, height);
        }
    }

    public final void assignUnit(byte unitIdx, byte sideIdx)
    {
        units[unitIdx].side = sideIdx;
        sides[sideIdx].revealAround(unitIdx);
        for (byte index = 0; index < unitCount; index++)
        {
            if (units[index].routeTarget == unitIdx)
            {
                units[index].routeTarget = -1;
            }
        }
    }

    public final short groupMoves(byte sideIdx, byte unitIdx)
    {
        short cost = 100;

        if (sides[sideIdx].armies[unitIdx].leader != -1)
        {
            if (sides[sideIdx].armies[unitIdx].leader == -2)
            {
                if (sides[sideIdx].armies[unitIdx].movePoints < 100)
                    cost = sides[sideIdx].armies[unitIdx].movePoints;
                for (byte index = 0; index < 5; index++)
                {
                    byte partnerIdx;
                    if ((partnerIdx = sides[sideIdx].armies[unitIdx].members[index]) >= 0)
                    {
                        if ((sides[sideIdx].armies[partnerIdx] != null) && (sides[sideIdx].armies[partnerIdx].movePoints < cost))
                            cost = sides[sideIdx].armies[partnerIdx].movePoints;
                    }
                }
            } else
            {
                byte stackIdx = sides[sideIdx].armies[unitIdx].leader;
                if (sides[sideIdx].armies[stackIdx].movePoints < 100)
                    cost = sides[sideIdx].armies[stackIdx].movePoints;
                for (byte index = 0; index < 5; index++)
                {
                    byte partnerIdx;
                    if ((partnerIdx = sides[sideIdx].armies[stackIdx].members[index]) >= 0)
                    {
                        if ((sides[sideIdx].armies[partnerIdx] != null) && (sides[sideIdx].armies[partnerIdx].movePoints < cost))
                            cost = sides[sideIdx].armies[partnerIdx].movePoints;
                    }
                }
            }
        } else
        {
            cost = sides[sideIdx].armies[unitIdx].movePoints;
        }
        if (cost < 0)
            cost = 0;
        return cost;
    }

    public final boolean isAllTerrain(byte sideIdx, byte unitIdx)
    {
        boolean ready = false;
        if (this.unitAbilities[sides[sideIdx].armies[unitIdx].type] == 6)
        {
            if (sides[sideIdx].armies[unitIdx].leader == -1)
            {
                ready = true;
            } else
            {
                ready = true;
                // ведущий стека: сам юнит (-2) или указанный индекс
                byte stackIdx;
                if (sides[sideIdx].armies[unitIdx].leader == -2)
                    stackIdx = unitIdx;
                else
                    stackIdx = sides[sideIdx].armies[unitIdx].leader;
                if (this.unitAbilities[sides[sideIdx].armies[stackIdx].type] != 6)
                    ready = false;
                if (ready)
                {
                    for (byte index = 0; index < 5; index++)
                    {
                        if ((sides[sideIdx].armies[stackIdx].members[index] != -1) &&
                                (this.unitAbilities[sides[sideIdx].armies[(sides[sideIdx].armies[stackIdx].members[index])].type] != 6))
                            return false;
                    }
                }
            }
        }
        return ready;
    }

    public final short cellMoveCost(int cellIndex, byte sideIdx, byte unitIdx)
    {
        int attack = 32000;
        int block = 0;
        if (isAllTerrain(sideIdx, unitIdx))
        {
            attack = 1;
            block = 1;
        }
        if (block == 0)
        {
            // номер клетки -> индексы карты
            short col = (short) (cellIndex * 10 / (mapWidth * 10 - 5));
            short row = (short) (cellIndex - (col * mapWidth - col / 2));
            if (terrain[row][col] == 4)
            {
                attack = unitMoves[sides[sideIdx].armies[unitIdx].type];
            } else
            {
                attack = terrainCosts[terrain[row][col]];
            }
            if (attack < 0)
                attack = 0;
        }
        return ((short) (attack));
    }

    private byte moveCostAt(byte x, byte y, byte sideIdx, byte unitIdx)
    {
        if (terrain[x][y] == 4)
        {
            return this.unitMoves[sides[sideIdx].armies[unitIdx].type];
        }
        return this.terrainCosts[terrain[x][y]];
    }

    private boolean canMoveTo(byte x1, byte y1, byte x2, byte y2, byte sideIdx, byte unitIdx,
            byte cost, boolean ignoreObstacles)
    {
        boolean result = true;
        if ((x2 == 0) && (y2 == 0))
        {
            result = false;
        }
        if ((result) && !((terrain[x1][y1] == 1) ^ (terrain[x2][y2] != 1))) // river
        {
            if ((terrain[x1][y1] != 4) && (terrain[x2][y2] != 4))
            {
                if (!ignoreObstacles)
                {
                    result = false;
                }
            }
        }
        if ((result) && (this.blocked2[x2][y2]))
        {
            result = false;
        }
        if ((result) && (((x2 != sides[sideIdx].armies[unitIdx].x) ||
                (y2 != sides[sideIdx].armies[unitIdx].y))))
        {
            if (sideIdx == 0)
            {
                if ((sides[1].occupied[x2][y2]) || (sides[2].occupied[x2][y2]))
                {
                    result = false;
                }
            } else if ((sides[0].occupied[x2][y2]) || (sides[2].occupied[x2][y2]))
            {
                result = false;
            }
            if ((result) && (sides[sideIdx].countAt(x2, y2) + cost > 6))
            {
                result = false;
            }
        }
        return result;
    }

    // переставляет элемент на новое место после изменения distances
    private void removeFromQueue(int unitIdx)
    {
        for (int tick = eventLog.size() - 1; tick >= 0; tick--)
        {
            if (unitIdx == ((Integer) eventLog.elementAt(tick)).intValue())
            {
                eventLog.removeElementAt(tick);
                insertIntoQueue(unitIdx);
                return;
            }
        }
    }

    // очередь упорядочена по возрастанию distances
    private void insertIntoQueue(int unitIdx)
    {
        if (eventLog.size() > 0)
        {
            int tick = eventLog.size() - 1;
            while (tick >= 0)
            {
                if (distances[unitIdx] < distances[((Integer) eventLog.elementAt(tick)).intValue()])
                {
                    tick--;
                } else
                {
                    if (tick < eventLog.size())
                    {
                        eventLog.insertElementAt(new Integer(unitIdx), tick + 1);
                    } else
                    {
                        eventLog.addElement(new Integer(unitIdx));
                    }
                    tick = -2;
                    break;
                }
            }
            if (tick == -1)
            {
                eventLog.insertElementAt(new Integer(unitIdx), 0);
            }
        } else
        {
            eventLog.addElement(new Integer(unitIdx));
        }
    }

    public final void planMove(byte fromX, byte fromY, byte sideIdx, byte unitIdx)
    {
        /**
         * Computes a reachable path from the unit's current cell to (fromX, fromY)
         * using Dijkstra's algorithm over the hexagonal map grid.
         * If movement is possible it delegates path construction and execution to the controller.
         */
        eventLog = new Vector();
        if (unitIdx != -1 && !controller.moving) {
            short previousCellIndex = -1;
            byte filledSlots = 0;
            for (short slot = 0; slot < 5; slot = (short)(slot + 1))
                if (sides[sideIdx].armies[unitIdx].members[slot] != -1) filledSlots++;
            byte groupSize = (byte)(filledSlots + 1);
            boolean hasMovedBool = isAllTerrain(sideIdx, unitIdx);
            boolean cellIsOccupied = false;
            if (sides[sideIdx].countAt(fromX, fromY) + groupSize > 6) {
                cellIsOccupied = true;
            }
            short totalMapCells = (short)(mapWidth * mapHeight - mapHeight / 2);
            short clickedCellIndex = (short)(fromY * mapWidth + fromX - fromY / 2);
            short unitCellIndex = (short)(sides[sideIdx].armies[unitIdx].y * mapWidth + sides[sideIdx].armies[unitIdx].x - sides[sideIdx].armies[unitIdx].y / 2);
            if (clickedCellIndex != unitCellIndex && !cellIsOccupied) {
                boolean canAttack = false;
                byte clickedCellRow = (byte)(clickedCellIndex * 10 / (mapWidth * 10 - 5));
                byte clickedCellCol = (byte)(clickedCellIndex - (clickedCellRow * mapWidth - clickedCellRow / 2));
                for (byte side = 0; side < 3; side++) {
                    if ((side != sideIdx) && (sides[side].occupied[clickedCellCol][clickedCellRow])) {
                        canAttack = true;
                        break;
                    }
                }
                boolean canOccupy = false;
                if (sides[sideIdx].countAt(clickedCellCol, clickedCellRow) + groupSize > 6) {
                    canOccupy = true;
                }
                short[] cameFrom = new short[totalMapCells];
                distances = new short[totalMapCells];
                boolean[] closedSet = new boolean[totalMapCells];
                for (short cell = 0; cell < totalMapCells; cell = (short)(cell + 1))
                    distances[cell] = 32000;
                distances[unitCellIndex] = 0;
                closedSet[unitCellIndex] = true;
                short currentCellIndex = unitCellIndex;
                boolean error = false;
                while ((currentCellIndex != clickedCellIndex) && (!error)) {
                    byte currentRow = (byte)(currentCellIndex * 10 / (mapWidth * 10 - 5));
                    byte currentCol = (byte)(currentCellIndex - (currentRow * mapWidth - currentRow / 2));
                    short rowEnd;
                    if (currentRow % 2 == 0)
                        rowEnd = mapWidth;
                    else {
                        rowEnd = (short)(mapWidth - 1);
                    }

                    // 1000 marks a direction that leaves the map
                    short offset = 1000;
                    for (short direction = 0; direction < 6; direction = (short)(direction + 1)) {
                        switch (direction) {
                        case 0:
                            if ((((currentRow % 2 == 0) && (currentRow > 0) && (currentCol > 0)) || (currentRow % 2 == 1)))
                                offset = (short)-mapWidth;
                            break;
                        case 1:
                            if ((currentRow > 0) && (currentCol < mapWidth - 1))
                                offset = (short)(-mapWidth + 1);
                            break;
                        case 2:
                            if (currentCol < rowEnd - 1)
                                offset = 1;
                            break;
                        case 3:
                            if ((currentCol < mapWidth - 1) && (currentRow < mapHeight - 1))
                                offset = (short)mapWidth;
                            break;
                        case 4:
                            if ((((currentRow % 2 == 0) && (currentRow < mapHeight - 1) && (currentCol > 0)) || (currentRow % 2 == 1)))
                                offset = (short)(mapWidth - 1);
                            break;
                        case 5:
                            if (currentCol > 0)
                                offset = -1;
                            break;
                        }

                        if (offset != 1000) {
                            byte nextRow = (byte)((currentCellIndex + offset) * 10 / (mapWidth * 10 - 5));
                            byte nextCol = (byte)(currentCellIndex + offset - (nextRow * mapWidth - nextRow / 2));
                            if ((canMoveTo(currentCol, currentRow, nextCol, nextRow, sideIdx, unitIdx, groupSize, hasMovedBool)) ||
                                ((currentCellIndex + offset == clickedCellIndex) && (canAttack) &&
                                (((terrain[currentCol][currentRow] == 1) ^ (terrain[nextCol][nextRow] != 1)) ||
                                (terrain[currentCol][currentRow] == 4) || (terrain[nextCol][nextRow] == 4) || hasMovedBool))) {
                                byte stepCost = hasMovedBool ? 1 : moveCostAt(nextCol, nextRow, sideIdx, unitIdx);
                                if (distances[currentCellIndex + offset] > distances[currentCellIndex] + stepCost) {
                                    if (distances[currentCellIndex + offset] == 32000) {
                                        distances[currentCellIndex + offset] = (short)(distances[currentCellIndex] + stepCost);
                                        insertIntoQueue(currentCellIndex + offset);
                                    }
                                    else {
                                        distances[currentCellIndex + offset] = (short)(distances[currentCellIndex] + stepCost);
                                        removeFromQueue(currentCellIndex + offset);
                                    }
                                    cameFrom[currentCellIndex + offset] = currentCellIndex;
                                }
                            }
                        }

                        offset = 1000;
                    }
                    if (eventLog.size() == 0) {
                        error = true;
                        break;
                    }
                    previousCellIndex = ((Integer)eventLog.elementAt(0)).shortValue();
                    eventLog.removeElementAt(0);
                    if (previousCellIndex == -1)
                        error = true;
                    if (currentCellIndex == previousCellIndex) {
                        error = true;
                        break;
                    }
                    currentCellIndex = previousCellIndex;
                    if (!error) {
                        closedSet[currentCellIndex] = true;
                    }
                }
                if (error) {
                    controller.cancelled = true;
                } else {
                    if ((canAttack) || (canOccupy)) {
                        // stop on the cheapest reachable neighbour of the target instead
                        short bestCell = clickedCellIndex;
                        byte tmpY = (byte)(clickedCellIndex * 10 / (mapWidth * 10 - 5));
                        byte tmpX = (byte)(clickedCellIndex - (tmpY * mapWidth - tmpY / 2));
                        short rowEnd;
                        if (tmpY % 2 == 0)
                            rowEnd = mapWidth;
                        else {
                            rowEnd = (short)(mapWidth - 1);
                        }

                        short offset = 1000;
                        for (short direction = 0; direction < 6; direction = (short)(direction + 1)) {
                            switch (direction) {
                            case 0:
                                if ((((tmpY % 2 == 0) && (tmpY > 0) && (tmpX > 0)) || (tmpY % 2 == 1)))
                                    offset = (short)-mapWidth;
                                break;
                            case 1:
                                if ((tmpY > 0) && (tmpX < mapWidth - 1))
                                    offset = (short)(-mapWidth + 1);
                                break;
                            case 2:
                                if (tmpX < rowEnd - 1)
                                    offset = 1;
                                break;
                            case 3:
                                if ((tmpX < mapWidth - 1) && (tmpY < mapHeight - 1))
                                    offset = (short)mapWidth;
                                break;
                            case 4:
                                if ((((tmpY % 2 == 0) && (tmpY < mapHeight - 1) && (tmpX > 0)) || (tmpY % 2 == 1)))
                                    offset = (short)(mapWidth - 1);
                                break;
                            case 5:
                                if (tmpX > 0)
                                    offset = -1;
                                break;
                            }

                            if (offset != 1000) {
                                byte neighborRow = (byte)((clickedCellIndex + offset) * 10 / (mapWidth * 10 - 5));
                                byte neighborCol = (byte)(clickedCellIndex + offset - (neighborRow * mapWidth - neighborRow / 2));
                                if (canMoveTo(tmpX, tmpY, neighborCol, neighborRow, sideIdx, unitIdx, groupSize, hasMovedBool)) {
                                    if (bestCell == clickedCellIndex)
                                        bestCell = (short)(clickedCellIndex + offset);
                                    else if (distances[bestCell] > distances[clickedCellIndex + offset])
                                        bestCell = (short)(clickedCellIndex + offset);
                                }
                            }

                            offset = 1000;
                        }
                        clickedCellIndex = bestCell;
                    }

                    short pathLength = (short)(distances[clickedCellIndex] + 1);
                    short[] path = new short[pathLength];
                    short cellCounter = 1;
                    while (clickedCellIndex != unitCellIndex) {
                        path[cellCounter] = clickedCellIndex;
                        clickedCellIndex = cameFrom[clickedCellIndex];
                        if (path[cellCounter] == path[(cellCounter - 1)]) {
                            break;
                        }
                        cellCounter++;
                    }
                    path[0] = (short)(cellCounter - 1);
                    hasSelection = true;
                    if (canAttack)
                    {
                        controller.setTarget(fromX, fromY);
                        controller.setPath(path, sideIdx, unitIdx, 1);
                    }
                    else {
                        controller.setPath(path, sideIdx, unitIdx, 0);
                    }
                }
            } else {
                controller.cancelled = true;
            }
        } else {
            controller.cancelled = true;
        }
        eventLog = null;
        distances = null;
    }

    private void addTown(byte index, byte type, byte x, byte y, byte owner)
    {
        units[index] = new Unit(type, x, y, owner, index);
    }

    private void loadLevel(byte levelNum)
    {
        try
        {
            InputStream inputStream = getClass().getResourceAsStream(new StringBuffer("/").append(levelNum).append(".lev").toString());
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            readLevel(dataInputStream);
            inputStream.close();
        } catch (IOException iOException) {
        }
    }

    private void readLevel(DataInputStream dataInputStream)
    {
        /**
         * Reads and configures the board for the selected level.
         * Parses map dimensions, the terrain layout
         * and the initial unit placement from the level data stream.
         */
        try {
            mapWidth = dataInputStream.readByte();
            mapHeight = dataInputStream.readByte();
            terrain = new byte[mapWidth][mapHeight];
            String layout = dataInputStream.readUTF();
            int charIndex = -1;
            int tileChar = 1;

            for (int row = 0; row < mapHeight; row++)
            {
                int rowLength;
                if (row % 2 == 1)
                    rowLength = mapWidth - 1;
                else {
                    rowLength = mapWidth;
                }

                int col = 0;
                while (col < rowLength) {
                    charIndex++;
                    switch (layout.charAt(charIndex)) {
                    case '~':
                        tileChar = 1;
                        break;
                    case '=':
                        tileChar = 2;
                        break;
                    case '.':
                        tileChar = 0;
                        break;
                    case 'H':
                        tileChar = 4;
                        break;
                    case 'X':
                        tileChar = 9;
                        break;
                    case ';':
                        tileChar = 3;
                    }

                    terrain[col][row] = (byte)tileChar;

                    col++;
                }
            }
            unitCount = dataInputStream.readByte();
            units = new Unit[unitCount];
            int unitIndex = 0;
            while (unitIndex < unitCount)
            {
                byte owner = dataInputStream.readByte();
                byte x = dataInputStream.readByte();
                byte y = dataInputStream.readByte();
                byte type = dataInputStream.readByte();
                units[unitIndex] = new Unit(type, x, y, owner, (byte)unitIndex);
                terrain[units[unitIndex].x + 1][units[unitIndex].y + 2] = 3;
                unitIndex++;
            }
        } catch (IOException iOException) {
        }
    }

    public BoardCanvas(Ma gameMIDlet) {
        Font.getFont(0, 0, 8);
        mode = 1;
        cursorX = 0;
        cursorY = 0;
        cursorTurn = 1;
        hasSelection = false;
        boldFont = Font.getFont(0, 1, 8);
        smallFont = Font.getFont(0, 0, 8);

        menuIndex = 0;
        menuCursor = 1;
        choiceLeft = 0;
        cursor = 0;
        choiceIndex = 0;

        badgeFont = Font.getFont(0, 0, 8);

        animFrame = 44 + smallFont.charsWidth(GameTexts.panelTexts[7].toCharArray(), 0, GameTexts.panelTexts[7].length());
        animTick = animFrame + 10 + smallFont.charsWidth(GameTexts.panelTexts[8].toCharArray(), 0, GameTexts.panelTexts[8].length());

        colorCount = 6;
        scrollStep = 1;

        animFrame2 = 0;
        barHeight = 14;

        attackerSlots = new byte[6];
        defenderSlots = new byte[6];
        attackerScores = new byte[6];
        defenderScores = new byte[6];
        confirmPending = false;
        animDelay = 17;
        attacking = false;
        aiRetreat = false;
        aiScore = 0;
        menuLabels = new String[3][7];
        menuLabelWidths = new int[3];
        menuMaxWidths = new int[3];
        introFrame = 0;
        introStep = 1;
        aiPriority = new byte[60];
        targetRow = new byte[60];
        targetCol = new byte[60];
        aiTargetIndex = 0;
        aiCommitted = false;
        enemySideIndex = 0;
        unitAlive = new boolean[60];
        activePlayer = 0;
        activePlayer2 = 0;
        aiAttackBuffer = 1;
        aiEnabled = true;
        aiLevel = 0;
        score = 0;
        aiRiskLevel = 0;
        enabledOptions = new boolean[1];
        messages = new String[1];
        recordOpen = false;
        dialogDrawing = false;
        enemyRetreat = false;
        cursorSlot = 0;
        lastTarget = 0;
        (new byte[2])[1] = 6;
        titleFont = Font.getFont(0, 1, 0);
        eventCount = 0;
        cheatIndex = 0;
        boxCursor = 0;
        nameColX = centerY + 6;
        panelX2 = centerY - 30;
        idleTicks = 0;
        counters = new byte[6];
        counterFlags = new boolean[6];
        eventCount2 = 0;
        dialogs = new Dialog[14];
        actionDone = false;
        attackDone = false;
        gridWidth = 31;
        gridHeight = 31;
        difficulty2 = 0;
        fogEnabled = false;
        bonusActive = false;
        confirmed = false;
        busy = false;
        musicOn = true;
        digitIndex = 0;
        gameLevel = 0;

        running = false;
        midlet = gameMIDlet;
        width = 132;
        height = 176;
        viewCols = width / 16;
        viewRows = (height - 12) / 12;
        setFullScreenMode(true);
        backBuffer = Image.createImage(width, height);
        graphics = backBuffer.getGraphics();
        try
        {
            imgIntro = Image.createImage("/intro.png");
            imgLoad = Image.createImage("/load.png");
        } catch (IOException iOException) {
            System.out.println("load images-error");
        }
        board = new AnimationTask(midlet);
        gameThread = new Thread(board);
        frozen = true;
    }

    private void drawLoadProgress()
    {
        graphics.setClip(eventCount, height - 13, eventCount + 5, 13);
        eventCount += 4;
        graphics.drawImage(imgLoad, 0, height - 13, 20);
        repaint();
        serviceRepaints();
    }

    public final void loadImages() {
        try {
            imgLogo = Image.createImage("/logo_impossible.png");
        }
        catch (IOException iOException)
        {
        }

        graphics.drawImage(imgLogo, width / 2, height / 2, 3);
        repaint();
        serviceRepaints();

        try
        {
            Thread.sleep(3000L);
        }
        catch (InterruptedException interruptedException)
        {
        }

        graphics.drawImage(imgIntro, 0, 0, 20);
        repaint();
        serviceRepaints();

        keyHandler = new KeyRepeater(midlet);
        animThread = new Thread(keyHandler);

        boardPixelW = 96;
        boardPixelH = 96;
        boardX = (width - boardPixelW) / 2;
        boardY = (height - boardPixelH) / 2;
        try
        {
            backgroundImage = Image.createImage("/menu.png");
            drawLoadProgress();
            cursorIcon = Image.createImage("/menuact.png");
            drawLoadProgress();
            buttonImage = Image.createImage("/menupass.png");
            drawLoadProgress();
            imageFrame = Image.createImage("/l.png");
            drawLoadProgress();
            flagImage = Image.createImage("/c.png");
            drawLoadProgress();
            arrowImage = Image.createImage("/r.png");
            drawLoadProgress();
            cursorImage = Image.createImage("/w.png");
            drawLoadProgress();
            imageBadge = Image.createImage("/m.png");
            drawLoadProgress();
            cursorSprite = Image.createImage("/g.png");
            drawLoadProgress();
            aiIcon = Image.createImage("/a.png");
            drawLoadProgress();
            digitImage = Image.createImage("/f.png");
            drawLoadProgress();
            imageShield = Image.createImage("/s.png");
            drawLoadProgress();
            imgBackdrop = Image.createImage("/bg.png");
            drawLoadProgress();
            cursorImage2 = Image.createImage("/u.png");
            drawLoadProgress();
            buttonSprite = Image.createImage("/f2.png");
            drawLoadProgress();
            hudSprite = Image.createImage("/v.png");
            drawLoadProgress();
            defaultTile = Image.createImage("/n0.png");
            drawLoadProgress();
            imageMountain = Image.createImage("/n1.png");
            drawLoadProgress();
            terrainRoad = Image.createImage("/n2.png");
            drawLoadProgress();
            pieceImage = Image.createImage("/lsa.png");
            drawLoadProgress();
            ammoBar = Image.createImage("/lwa.png");
            drawLoadProgress();
            fogImage = Image.createImage("/as.png");
            drawLoadProgress();
            borderImage = Image.createImage("/aw.png");
        }
        catch (IOException iOException) {
            System.out.println("load2nd images-error");
        }

        resetGame();

        controller = new GameController(midlet);
        panelWidth = 125;
        panelHeight = 122;
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        elapsed = 23;
        frameCount = 16;
        goldCount = frameCount + 5;
        fundsTotal = goldCount + 3 + 17;
        menuIndex = 0;
        choiceIndex = 0;
        choiceLeft = 0;
        dialogX = (width - 127) / 2;
        dialogY = (height - 85) / 2;
        aiTask = new Main(midlet);
        cursorSpeed = 6;
        cursorTimer = 1;
    }

    public final void paint(Graphics graphics) {
        synchronized (this) {
            if (!frozen)
            {
                if (paused) {
                    drawBoard();
                    drawTowns();

                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, width, 5);
                    drawArmies();

                    drawUnrevealed();

                    drawSelection();
                    if ((activePlayer == activePlayer2) && (!busy) && (!recordOpen) && (!dialogDrawing)) {
                        drawCursor();
                    }
                    if ((hasSelection) && (controller.side == activePlayer2)) {
                        drawMovePath();
                    }
                    drawStatusBar();
                    if (dialogOpen) {
                        drawMenuBar();
                    }
                }
                drawHints();
                if ((sides[activePlayer].ready) && (sides[activePlayer].selectedArmy != -1) && (sides[activePlayer].armies[sides[activePlayer].selectedArmy] != null) && (mode == 1)) {
                    drawBarIcon((byte)1, width - 14, height - 16);
                }

                if (action > -1) {
                    drawScreen(action);
                    if (activeDialog != -1)
                        drawScreen(activeDialog);
                }
            }
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }

    private void drawRiverTile(byte frameIndex, int x, int y) {
        synchronized (this) {
            graphics.setClip(x, y, 16, 17);
            graphics.drawImage(this.pieceImage, x - frameIndex * 16, y, 20);
            graphics.setClip(0, 0, width, height);
        }
    }

    private void drawGreenMarker(byte frameIndex, int x, int y) {
        synchronized (this) {
            graphics.setClip(x, y, 16, 17);
            graphics.drawImage(ammoBar, x - frameIndex * 16, y, 20);
            graphics.setClip(0, 0, width, height);
        }
    }

    private void drawCell(byte terrainType, int x, int y, byte frameIndex) {
        if (terrainType == 1) {
            drawRiverTile(frameIndex, x, y);
        } else if (terrainType == 2)
        {
            drawGreenMarker(frameIndex, x, y);
        } else {
            graphics.setClip(x, y, 16, 17);
            graphics.drawImage(imageFrame, x - terrainType * 16, y, 20);
            graphics.setClip(0, 0, width, height);
        }
    }

    private void drawBoard()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        for (int row = offsetY2; row < viewRows + offsetY2; ++row) {
            int viewportColsPlusOne;
            if (row % 2 == 0) {
                if (viewCols + offsetX2 + 1 < mapWidth)
                    viewportColsPlusOne = viewCols + offsetX2 + 1;
                else {
                    viewportColsPlusOne = viewCols + offsetX2;
                }

            }
            else if (viewCols + offsetX2 < mapWidth) {
                viewportColsPlusOne = viewCols + offsetX2;
            } else {
                viewportColsPlusOne = viewCols + offsetX2 - 1;
            }
            int startOffset = 0;
            if (offsetX2 > 0)
                startOffset = -1;
            for (int col = offsetX2 + startOffset; col < viewportColsPlusOne; ++col) {
                if (sides[0].visible[col][row]) {
                    if (offsetY2 % 2 == 0) {
                        if (row % 2 == 0)
                            drawCell(terrain[col][row], (col - offsetX2) * 16, (row - offsetY2) / 2 * 24, this.cellStates[col][row]);
                        else
                            drawCell(terrain[col][row], (col - offsetX2) * 16 + 8, (row - offsetY2) * 12, this.cellStates[col][row]);
                    }
                    else if (row % 2 != 0)
                        drawCell(terrain[col][row], (col - offsetX2) * 16 + 8, (row - offsetY2) / 2 * 24, this.cellStates[col][row]);
                    else
                        drawCell(terrain[col][row], (col - offsetX2) * 16, (row - offsetY2) * 12, this.cellStates[col][row]);
                }
            }
        }
    }

    private void drawStrengthBar(short x, short y, byte sideIdx, byte unitIdx) {
        graphics.setColor(0);
        graphics.drawRect(x, y, 2, 17);

        graphics.setColor(16777215);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 17 - 1);

        if (sides[sideIdx].armies[unitIdx].strength > 0) {
            byte barLength = (byte)(10 * sides[sideIdx].armies[unitIdx].strength / 10 * 15 / 10);

            if (barLength * 10 <= 25)
                graphics.setColor(16711680);
            else if (barLength * 10 <= 50)
                graphics.setColor(16776960);
            else if (barLength * 10 <= 75)
                graphics.setColor(65280);
            else {
                graphics.setColor(255);
            }

            graphics.drawLine(x + 1, y + 17 - 1, x + 1, y + 17 - 1 - barLength);
        }
    }

    private void drawHiddenCell(byte col, byte row) {
        int px,py;
        if(offsetY2%2==0) {
            if(row%2==0) {
                px=(col-offsetX2)*TILE_WIDTH;
                py=(row-offsetY2)/2*EVEN_Y_OFFSET*2;
            } else {
                px=(col-offsetX2)*TILE_WIDTH+EVEN_X_OFFSET;
                py=(row-offsetY2)*EVEN_Y_OFFSET;
            }
        } else {
            if(row%2!=0) {
                px=(col-offsetX2)*TILE_WIDTH+EVEN_X_OFFSET;
                py=(row-offsetY2)/2*EVEN_Y_OFFSET*2;
            } else {
                px=(col-offsetX2)*TILE_WIDTH;
                py=(row-offsetY2)*EVEN_Y_OFFSET;
            }
        }
        if(px<width)

            drawCell((byte)5,px,py,(byte)0);
    }
    // Draw black areas over unrevealed map regions
    private void drawUnrevealed() {
        int startShift, endCol;
        for(byte row=(byte)offsetY2;row < viewRows+offsetY2;row++) {
            startShift=0;
            if(offsetX2 > 0)
                startShift=-1;
            if(row%2 == 0) {
                if(viewCols+offsetX2+1 < mapWidth)
                    endCol=viewCols+offsetX2+1;
                else
                    endCol=viewCols+offsetX2;
            } else {
                if(viewCols+offsetX2 < mapWidth)
                    endCol=viewCols+offsetX2;
                else
                    endCol=viewCols+offsetX2-1;
            }
            for(byte col=(byte)(offsetX2+startShift);col < endCol;col++)
                if(!sides[PLAYER].visible[col][row])
                    drawHiddenCell(col,row);
        }
    }

    // Draws digits on a colored background
    private void drawStackBadge(byte value,byte shade,int x,int y) {
        synchronized(this)
        {
            graphics.setClip(x,y,14,5);
            graphics.drawImage(digitImage,x-14*digitIndex,
                    y-value*15-shade*5,Graphics.TOP|Graphics.LEFT);
            graphics.setClip(0,0,width,height);
        }
    }

    /* Draw level backgrounds, markers and stack-size numbers
     for the units of all sides on visible cells in the view */
    private void drawArmies() {
        byte unitIndex[][] = new byte[viewCols+2][viewRows+2];
        byte stackCount[][] = new byte[viewCols+2][viewRows+2];
        byte sideIndex[][] = new byte[viewCols+2][viewRows+2];
        byte side,endCol,shift,col,row,digit,ux,uy;
        int px,py,relCol,relRow;
        for(side=0;side<3;side++)
            for(byte unitIdx=0;unitIdx < sides[side].armyCount;unitIdx++)
                if(sides[side].armies[unitIdx] == null)
                    continue;
                else {
                    ux=sides[side].armies[unitIdx].x;
                    uy=sides[side].armies[unitIdx].y;
                    // Only units on visible cells are counted
                    if(!sides[PLAYER].visible[ux][uy])
                        continue;
                    shift=0;
                    if(offsetX2 > 0)
                        shift=-1;
                    if(uy%2 == 0)
                        if(viewCols+offsetX2+1 < mapWidth)
                            endCol=(byte)(viewCols+offsetX2+1);
                        else
                            endCol=(byte)(viewCols+offsetX2);
                    else if(viewCols+offsetX2 < mapWidth)
                        endCol=(byte)(viewCols+offsetX2);
                    else
                        endCol=(byte)(viewCols+offsetX2-1);
                    // Skip units outside the view
                    if(ux < offsetX2+shift ||
                            ux >= endCol ||
                            uy < offsetY2 ||
                            uy >= offsetY2+viewRows)
                        continue;
                    relCol=ux-(offsetX2+shift);
                    relRow=uy-offsetY2;
                    if(stackCount[relCol][relRow] == 0) {
                        stackCount[relCol][relRow]++;
                        unitIndex[relCol][relRow]=unitIdx;
                        sideIndex[relCol][relRow]=side;
                    } else {
                        /* Several units on one cell: show the one with the
                         higher level, but don't replace the player's
                         selected unit */
                        if((side != PLAYER ||
                                unitIndex[relCol][relRow] != sides[side].selectedArmy) &&
                                sides[side].armies[unitIdx].type >
                                sides[side].armies[unitIndex[relCol][relRow]].type)
                            unitIndex[relCol][relRow]=unitIdx;
                        stackCount[relCol][relRow]++;
                    }
                }
        /* Draw iconic backgrounds before drawing numbers
         to avoid overlap in staggered rows */
        for(row=0;row < viewRows;row++) {
            shift=0;
            if(offsetX2 > 0)
                shift=-1;
            for(col=0;col < viewCols-shift*2;col++)
                if(stackCount[col][row] > 0) {
                    if(offsetY2%2 == 0) {
                        if(row%2 == 0) {
                            px=(col+shift)*16;
                            py=row/2*24;
                        } else {
                            px=(col+shift)*16+TILE_ODD_OFFSET;
                            py=row*12;
                        }
                    } else {
                        if(row%2 != 0) {
                            px=(col+shift)*16;
                            py=row*12;
                        } else {
                            px=(col+shift)*16+TILE_ODD_OFFSET;
                            py=row*12;
                        }
                    }
                    /* On terrain types 1 and 4 the level is only shown
                     when isAllTerrain allows it */
                    if((terrain[col+shift+offsetX2][row+offsetY2] != 1 &&
                            terrain[col+shift+offsetX2][row+offsetY2] != 4) ||
                            isAllTerrain(sideIndex[col][row],unitIndex[col][row]))
                        drawIcon(px,py,sideIndex[col][row],
                                sides[sideIndex[col][row]].
                                armies[unitIndex[col][row]].type);
                    else
                        drawIcon(px,py,sideIndex[col][row],(byte)0);
                    drawRankBadge(px,py,sideIndex[col][row],unitIndex[col][row]);
                }
        }
        /* Draw stack-size numbers on the backgrounds;
         adjust x/y to center numbers on units in staggered rows */
        for(row=0;row < viewRows;row++) {
            shift=0;
            if(offsetX2 > 0)
                shift=-1;
            for(col=0;col < viewCols-shift*2;col++) {
                if(stackCount[col][row] > 0) {
                    if(row%2 == 0) {
                        px=(col+shift)*16-3;
                        py=row/2*24-5;
                    } else {
                        px=(col+shift)*16-3+8+1;
                        py=row*12-5;
                    }
                    if(offsetY2%2 == 1)
                        if(row%2 == 1)
                            px-=8;
                        else
                            px+=8;
                    // Choose number size depending on the number of stacked units
                    if(2 >= stackCount[col][row])
                        digit=0;
                    else if (4 >= stackCount[col][row])
                        digit=1;
                    else
                        digit=2;
                    drawStackBadge(sideIndex[col][row],digit,px,py);
                    drawStrengthBar((short)px,(short)(py-1),sideIndex[col][row],
                            unitIndex[col][row]);
                }
            }
        }
    }

    private void drawTown(byte level,int x,int y) {
        graphics.setClip(x,y,48,43);
        graphics.drawImage(flagImage,x,y-level*43,
                Graphics.TOP|Graphics.LEFT);
        graphics.setClip(0,0,width,height);
    }
    // Draw flags and their damage sprites, then cover hidden cells around them
    private void drawTowns() {
        byte col,row,endCol,dc,shift,shiftRow;
        for(byte unitIdx=0;unitIdx < unitCount;unitIdx++) {
            col=units[unitIdx].x;
            row=units[unitIdx].y;
            if(row%2 == 0)
                if(viewCols+offsetX2+1 < mapWidth)
                    endCol=(byte)(viewCols+offsetX2+1);
                else
                    endCol=(byte)(viewCols+offsetX2);
            else if(viewCols+offsetX2 < mapWidth)
                endCol=(byte)(viewCols+offsetX2);
            else
                endCol=(byte)(viewCols+offsetX2-1);
            shift=0;
            if(offsetX2 > 0)
                shift=-1;
            // Draw only units that lie at least partly within the window
            if(col+2 >= offsetX2+shift &&
                    col < endCol &&
                    row+2 >= offsetY2 &&
                    row < offsetY2+viewRows) {
                if(offsetY2%2 == 0) {
                    if(row%2 == 0) {
                        drawTown(units[unitIdx].size,(col-offsetX2)*TILE_WIDTH,
                                (row-offsetY2)/2*24);
                        drawSideFlag(units[unitIdx].side,
                                (col-offsetX2+1)* TILE_WIDTH-EVEN_X_OFFSET,
                                (row-offsetY2)/2*24-7+4);
                        drawSideFlag(units[unitIdx].side,
                                (col-offsetX2+3)*TILE_WIDTH-2-EVEN_X_OFFSET,
                                (row-offsetY2)/2*24-7+4);
                    } else {
                        drawTown(units[unitIdx].size,(col-offsetX2)*
                                TILE_WIDTH+EVEN_X_OFFSET,(row-offsetY2)*
                                EVEN_Y_OFFSET);
                        drawSideFlag(units[unitIdx].side,
                                (col-offsetX2+1)*TILE_WIDTH,
                                (row-offsetY2-1)*EVEN_Y_OFFSET+6);
                        drawSideFlag(units[unitIdx].side,
                                (col-offsetX2+3)*TILE_WIDTH-2,
                                (row-offsetY2-1)*EVEN_Y_OFFSET+6);
                    }
                } else if(row%2 != 0) {
                    drawTown(units[unitIdx].size,
                            (col-offsetX2)*TILE_WIDTH+EVEN_X_OFFSET,
                            (row-offsetY2)/2*24);
                    drawSideFlag(units[unitIdx].side,
                            (col-offsetX2+1)*TILE_WIDTH,
                            (row-offsetY2-1)*EVEN_Y_OFFSET+6);
                    drawSideFlag(units[unitIdx].side,
                            (col-offsetX2+3) * TILE_WIDTH-2,
                            (row-offsetY2-1)*EVEN_Y_OFFSET+6);
                } else {
                    drawTown(units[unitIdx].size,(col-offsetX2)*TILE_WIDTH,
                            (row-offsetY2)*EVEN_Y_OFFSET);
                    if(row > offsetY2) {
                        drawSideFlag(units[unitIdx].side,
                                (col-offsetX2+1)*TILE_WIDTH-EVEN_X_OFFSET,
                                (row-offsetY2)/2*24+6);
                        drawSideFlag(units[unitIdx].side,
                                (col-offsetX2+3)*TILE_WIDTH-2-
                                EVEN_X_OFFSET,(row-offsetY2)/2*24+6);
                    }
                }
                // Cover hidden or off-map cells in the three columns of the flag
                for(dc=0;dc < 3;dc++) {
                    if(units[unitIdx].y%2 == 1)
                        shiftRow=-1;
                    else
                        shiftRow=0;
                    // Top cell
                    if((units[unitIdx].y-2 >= 0 &&
                            !sides[PLAYER].visible[units[unitIdx].x+dc][
                            units[unitIdx].y-2]) ||
                            units[unitIdx].x+dc < 0 ||
                            units[unitIdx].x+dc >= mapWidth+shiftRow)
                        drawHiddenCell((byte)(units[unitIdx].x+dc),
                                (byte)(units[unitIdx].y-2));
                    // Middle cell
                    if(!sides[PLAYER].visible[units[unitIdx].x+dc]
                            [units[unitIdx].y] || units[unitIdx].x+dc < 0 ||
                            units[unitIdx].x+dc >= mapWidth+shiftRow)
                        drawHiddenCell((byte)(units[unitIdx].x+dc),units[unitIdx].y);
                    // Bottom cell
                    if(!sides[PLAYER].visible[units[unitIdx].x+dc]
                            [units[unitIdx].y+2] ||
                            units[unitIdx].x+dc < 0 ||
                            units[unitIdx].x+dc >= mapWidth+shiftRow)
                        drawHiddenCell((byte)(units[unitIdx].x+dc),
                                (byte)(units[unitIdx].y+2));
                }
                // Staggered rows between them
                for(dc=0;dc < 4;dc++) {
                    if(units[unitIdx].y%2 == 0)
                        shiftRow=-1;
                    else
                        shiftRow=0;
                    if(units[unitIdx].x+dc+
                            shiftRow >= mapWidth ||
                            (units[unitIdx].x+dc+
                            shiftRow < mapWidth &&
                            !sides[PLAYER].visible[units[unitIdx].x+
                            dc+shiftRow][units[unitIdx].y-1]) ||
                            units[unitIdx].x+dc < 0 ||
                            units[unitIdx].x+dc >= mapWidth)
                        drawHiddenCell((byte)(units[unitIdx].x+dc+
                                shiftRow),(byte)(units[unitIdx].y-1));
                    if(units[unitIdx].x+dc+shiftRow >=
                            mapWidth || (units[unitIdx].x+dc+
                            shiftRow < mapWidth && !sides[PLAYER].
                            visible[units[unitIdx].x+dc+shiftRow][
                            units[unitIdx].y+1]) || units[unitIdx].x+
                            dc < 0 || units[unitIdx].x+dc >= mapWidth)
                        drawHiddenCell((byte)(units[unitIdx].x+dc+shiftRow),
                                (byte)(units[unitIdx].y+1));
                }
            }
        }
    }

    private void drawSelection() {
        if(sides[activePlayer2].selectedArmy == NO_ENEMY)
            return;
        if(sides[activePlayer2].armies[sides[activePlayer2].
                selectedArmy] == null) {
            sides[activePlayer2].selectedArmy=NO_ENEMY;
            return;
        }
        int px,py;
        if(sides[activePlayer2].armies[sides[activePlayer2].selectedArmy].y%2 == 0) {
            px=(sides[activePlayer2].armies[sides[activePlayer2].selectedArmy].x-offsetX2)*
                    TILE_WIDTH;
            py=(sides[activePlayer2].armies[sides[activePlayer2].selectedArmy].y-offsetY2)*
                    EVEN_Y_OFFSET;
        } else {
            px=(sides[activePlayer2].armies[sides[activePlayer2].selectedArmy].x-offsetX2)*
                    TILE_WIDTH+EVEN_X_OFFSET;
            py=(sides[activePlayer2].armies[sides[activePlayer2].selectedArmy].y-offsetY2)*
                    EVEN_Y_OFFSET;
        }
        graphics.setColor(YELLOW_COLOR);
        // Draw the selection outline
        graphics.drawLine(px+1,py+5-1,px+EVEN_X_OFFSET,py);
        graphics.drawLine(px+EVEN_X_OFFSET,py,
                px+TILE_WIDTH-1,py+5-1);
        graphics.drawLine(px,py+5,px,py+5+7+1);
        graphics.drawLine(px+TILE_WIDTH,py+5,
                px+TILE_WIDTH,py+5+7+1);
        graphics.drawLine(px+1,py+5+7+2,
                px+EVEN_X_OFFSET,py+17);
        graphics.drawLine(px+EVEN_X_OFFSET,py+17,
                px+TILE_WIDTH-1,py+5+7+2);
    }

    private void drawBarIcon(byte shade,int x,int y) {
        graphics.setClip(x,y,13,13);
        graphics.drawImage(imageBadge,x-shade*13,y,
                Graphics.TOP|Graphics.LEFT);
        graphics.setClip(0,0,width,height);
    }

    // Draw side information
    private void drawStatusBar() {
        graphics.setColor(BLACK_COLOR);
        graphics.fillRect(0,height-19,width,19);
        useBoldFont();
        graphics.setColor(WHITE_COLOR);
        if(aiTask.busy || busy) {
            graphics.drawString(GameTexts.actionLabels[0],43,height-16,Graphics.TOP|Graphics.LEFT);
            return;
        }
        if(recordOpen) {
            graphics.drawString(GameTexts.actionLabels[2],43,height-16,Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(dialogDrawing) {
            graphics.drawString(GameTexts.actionLabels[3],43,height-16,Graphics.TOP | Graphics.LEFT);
            return;
        }
        switch(mode) {
        case 0:
            drawBarIcon((byte)2,25,height-17);
            if(!sides[activePlayer2].ready)
                drawBarIcon((byte)4,width-14,height-16);
            break;
        case 1:
            if(!sides[activePlayer2].ready)
                drawBarIcon((byte)4,width-14,height-16);
            drawBarIcon((byte)5,25,height-17);
            if(sides[PLAYER].selectedArmy != NO_ENEMY &&
                    sides[PLAYER].armies[sides[PLAYER].selectedArmy] != null)
                drawIcon(2,height-18,PLAYER,(byte)sides[PLAYER].armies
                        [sides[PLAYER].selectedArmy].type);
            break;
        case 3:drawBarIcon((byte)5,25,height-16);
            break;
        case 4:drawBarIcon((byte)4,25,height-16);
            if(!sides[activePlayer2].ready)
                drawBarIcon((byte)4,width-14,height-16);
            break;
        }
        // Icon in front of the gold amount
        drawBarIcon((byte)3,45,height-16);
        useBoldFont();
        graphics.setColor(WHITE_COLOR);
        graphics.drawString(sides[activePlayer2].gold+"",64,
                height-14,Graphics.TOP|Graphics.LEFT);
    }

    // Flag whether the selected unit stands under the cursor on a cell with status 1
    private void updateHint() {
        byte sel;
        if((sel=sides[activePlayer].selectedArmy) != NO_ENEMY &&
                sides[activePlayer].armies[sel] != null &&
                sides[activePlayer].armies[sel].x == offsetX2+cursorX &&
                sides[activePlayer].armies[sel].y == offsetY2+cursorY &&
                sides[activePlayer].countAt((byte)(offsetX2+cursorX),
                (byte)(offsetY2+cursorY)) == 1) {
            sides[activePlayer].ready=true;
            return;
        }
        sides[activePlayer].ready=false;
    }

    private void drawCursor() {
        int px,py;
        if(offsetY2%2 == 0) {
            if(cursorY%2 == 0) {
                px=cursorX*16;
                py=cursorY*12;
            } else {
                px=cursorX*16+EVEN_X_OFFSET;
                py=cursorY*12;
            }
        } else if(cursorY%2 != 0) {
            px=cursorX*16;
            py=cursorY*12;
        } else {
            px=cursorX*16+EVEN_X_OFFSET;
            py=cursorY*12;
        }
        px+=8;
        py+=8;
        graphics.setClip(px,py,15,15);
        /* The second cursor frame is used over an occupied visible cell
           while a unit is selected */
        if(sides[PLAYER].visible[offsetX2+cursorX][offsetY2+cursorY] &&
                (sides[aiAttackBuffer].occupied[offsetX2+cursorX][offsetY2+cursorY] ||
                sides[2].occupied[offsetX2+cursorX][offsetY2+cursorY]) &&
                sides[activePlayer].selectedArmy != NO_ENEMY &&
                sides[activePlayer].armies[sides[activePlayer].selectedArmy] != null)
            graphics.drawImage(cursorImage2,px-TILE_WIDTH,py,20);
        else
            graphics.drawImage(cursorImage2,px,py,20);
        graphics.setClip(0,0,width,height);
    }

    /* Handle cheat code input */
    private void checkCheat(int key) {
        if(cheatCode[cheatIndex] == key) {
            cheatIndex++;
            if(cheatIndex == 10) {
                // Reveal the entire map
                for(int col=0;col < mapWidth;col++)
                    for(int row=0;row < mapHeight;row++)
                        sides[PLAYER].visible[col][row]=true;
                // Remove damage from all units
                for(int unitIdx=0;unitIdx < unitCount;unitIdx++)
                    units[unitIdx].side=0;
                // Remove all enemy units
                for(int unitIdx=0;unitIdx < sides[1].armyCount;unitIdx++)
                    sides[1].armies[unitIdx]=null;
                for(int unitIdx=0;unitIdx < sides[2].armyCount;unitIdx++)
                    sides[2].armies[unitIdx]=null;
                // their cells are no longer held (a move there would attack no one)
                sides[1].occupied=new boolean[mapWidth][mapHeight];
                sides[2].occupied=new boolean[mapWidth][mapHeight];
                cheatIndex=0;
            }
        } else cheatIndex=0;
    }

    public final void keyPressed(int keyCode) {
        if (!frozen) {
            if (!aiTask.busy) {
                // '*' toggles between scrolling the map and moving the cursor
                if (keyCode == 42) {
                    if (mode == 0) {
                        mode = 1;
                    } else if (mode == 1) {
                        mode = 0;
                    }
                }
                int rowAdjust = 0;
                switch (mode) {
                    case 0:
                        // scroll the map view by three tiles
                        switch (keyCode) {
                            case -62:
                            case 54:
                                offsetX2 += 3;
                                if (offsetX2 > mapWidth - viewCols) {
                                    offsetX2 = mapWidth - viewCols;
                                }
                                break;
                            case -61:
                            case 52:
                                offsetX2 -= 3;
                                if (offsetX2 < 0) {
                                    offsetX2 = 0;
                                }
                                break;
                            case -60:
                            case 56:
                                offsetY2 += 3;
                                if (offsetY2 > mapHeight - viewRows) {
                                    offsetY2 = mapHeight - viewRows;
                                }
                                if (cursorY % 2 == 0 && cursorX == viewCols - 1 && offsetY2 % 2 == 1) {
                                    cursorX--;
                                }
                                if (cursorY % 2 == 1 && cursorX == viewCols - 1 && offsetY2 % 2 == 0) {
                                    cursorX--;
                                }
                                break;
                            case -59:
                            case 50:
                                offsetY2 -= 3;
                                if (offsetY2 < 0) {
                                    offsetY2 = 0;
                                }
                                if (cursorY % 2 == 0 && cursorX == viewCols - 1 && offsetY2 % 2 == 1) {
                                    cursorX--;
                                }
                                if (cursorY % 2 == 1 && cursorX == viewCols - 1 && offsetY2 % 2 == 0) {
                                    cursorX--;
                                }
                                break;
                            case -26:
                            case 48:
                            case 53:
                                mode = 1;
                                break;
                            case -4:
                                introFrame = 0;
                                introStep = 1;
                                dialogOpen = true;
                                mode = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // move the cursor; shifted rows hold one tile less
                        checkCheat(keyCode);
                        if (offsetY2 % 2 == 0 && cursorY % 2 == 1) {
                            rowAdjust = -1;
                        }
                        if (offsetY2 % 2 == 1 && cursorY % 2 == 0) {
                            rowAdjust = -1;
                        }
                        switch (keyCode) {
                            case -62:
                            case 54:
                                if (cursorX < viewCols - 1 + rowAdjust) {
                                    cursorX++;
                                } else if (offsetX2 < mapWidth - 3 - viewCols - 1 + rowAdjust) {
                                    offsetX2 += 3;
                                } else {
                                    offsetX2 = (byte) (mapWidth - viewCols);
                                }
                                updateHint();
                                break;
                            case -61:
                            case 52:
                                if (cursorX > 0) {
                                    cursorX--;
                                } else if (offsetX2 > 3) {
                                    offsetX2 -= 3;
                                } else {
                                    offsetX2 = 0;
                                }
                                updateHint();
                                break;
                            case -60:
                            case 56:
                                if (cursorX == 0 && cursorY % 2 == 1) {
                                    cursorTurn = 1;
                                } else if (cursorX == 0) {
                                    cursorTurn = 0;
                                } else {
                                    cursorTurn %= 2;
                                }
                                if (cursorY < viewRows - 1) {
                                    cursorY++;
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                } else {
                                    if (offsetY2 < mapHeight - viewRows - 3 - 1) {
                                        offsetY2 += 3;
                                    } else {
                                        offsetY2 = (byte) (mapHeight - viewRows);
                                    }
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                }
                                updateHint();
                                break;
                            case -59:
                            case 50:
                                if (cursorY > 0) {
                                    cursorY--;
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                } else {
                                    if (offsetY2 > 3) {
                                        offsetY2 -= 3;
                                    } else {
                                        offsetY2 = 0;
                                    }
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                }
                                updateHint();
                                break;
                            case -26:
                            case 53:
                                onMapKey(activePlayer, (byte) (offsetX2 + cursorX), (byte) (offsetY2 + cursorY), (byte) 0);
                                updateHint();
                                break;
                            case -4:
                                onMapKey(activePlayer, (byte) (offsetX2 + cursorX), (byte) (offsetY2 + cursorY), (byte) 2);
                                break;
                            case -1:
                                onMapKey(activePlayer, (byte) (offsetX2 + cursorX), (byte) (offsetY2 + cursorY), (byte) 3);
                                break;
                            case 48:
                                onMapKey(activePlayer, (byte) (offsetX2 + cursorX), (byte) (offsetY2 + cursorY), (byte) 1);
                                break;
                            case 49:
                                if (offsetY2 % 2 == 0) {
                                    if (cursorY % 2 == 1 && cursorY > 0) {
                                        cursorY--;
                                    } else if (cursorY % 2 == 0 && cursorY > 0 && cursorX > 0) {
                                        cursorX--;
                                        cursorY--;
                                    }
                                } else if (cursorY % 2 == 0 && cursorY > 0) {
                                    cursorY--;
                                } else if (cursorY % 2 == 1 && cursorY > 0 && cursorX > 0) {
                                    cursorX--;
                                    cursorY--;
                                }
                                updateHint();
                                break;
                            case 51:
                                if (offsetY2 % 2 == 0) {
                                    if (cursorY % 2 == 0 && cursorY > 0 && cursorX < viewCols - 1) {
                                        cursorY--;
                                    } else if (cursorY % 2 == 1 && cursorX < viewCols + rowAdjust) {
                                        cursorX++;
                                        cursorY--;
                                        if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                            cursorX--;
                                        }
                                        if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                            cursorX--;
                                        }
                                    }
                                } else if (cursorY % 2 == 1 && cursorY > 0 && cursorX < viewCols - 1) {
                                    cursorY--;
                                } else if (cursorY % 2 == 0 && cursorX < viewCols - 1 && cursorY > 0) {
                                    cursorX++;
                                    cursorY--;
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                }
                                updateHint();
                                break;
                            case 55:
                                if (offsetY2 % 2 == 0) {
                                    if (cursorY % 2 == 0 && cursorX > 0 && cursorY < viewRows - 1) {
                                        cursorX--;
                                        cursorY++;
                                    } else if (cursorY % 2 == 1 && cursorY < viewRows - 1) {
                                        cursorY++;
                                    }
                                } else if (cursorY % 2 == 1 && cursorX > 0 && cursorY < viewRows - 1) {
                                    cursorX--;
                                    cursorY++;
                                } else if (cursorY % 2 == 0 && cursorY < viewRows - 1) {
                                    cursorY++;
                                }
                                updateHint();
                                break;
                            case 57:
                                if (offsetY2 % 2 == 0) {
                                    if (cursorY % 2 == 0 && cursorX < viewCols - 1 && cursorY < viewRows - 1) {
                                        cursorY++;
                                    } else if (cursorY < viewRows - 1 && cursorX < viewCols - 1) {
                                        cursorY++;
                                        cursorX++;
                                    }
                                } else if (cursorY % 2 == 1 && cursorX < viewCols - 1 && cursorY < viewRows - 1) {
                                    cursorY++;
                                } else if (cursorY % 2 == 0 && cursorY < viewRows - 1 && cursorX < viewCols - 1) {
                                    cursorY++;
                                    cursorX++;
                                }
                                updateHint();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // a pending dialog takes any key
                        if (activeDialog != -1) {
                            dispatchAction(activeDialog);
                            break;
                        }
                        switch (keyCode) {
                            case -62:
                            case 54:
                                moveSelection(action, 1);
                                break;
                            case -61:
                            case 52:
                                moveSelection(action, 0);
                                break;
                            case -60:
                            case 56:
                                onUpDown(action, 1);
                                break;
                            case -59:
                            case 50:
                                onUpDown(action, 0);
                                break;
                            case -26:
                            case 53:
                                dispatchAction(action);
                                break;
                            case -4:
                                onCancel(action);
                                break;
                            case -1:
                                onConfirm(action);
                                break;
                            case 48:
                                onZeroKey(action);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (keyCode) {
                            case -62:
                            case 54:
                                changeMenu(1);
                                break;
                            case -61:
                            case 52:
                                changeMenu(0);
                                break;
                            case -60:
                            case 56:
                                moveSubmenuCursor(1);
                                break;
                            case -59:
                            case 50:
                                moveSubmenuCursor(0);
                                break;
                            case -26:
                            case 53:
                                handleMenuAction();
                                break;
                            case -4:
                            case -1:
                            case 48:
                                dialogOpen = false;
                                mode = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } else if (aiTask.busy && confirmPending && action == 90) {
                finishAction(90);
            }
            repaint();
        }
    }

    public final void keyRepeated(int keyCode) {
        if (!frozen) {
            if (keyCode != keyHandler.keyCode) {
                keyHandler.start(keyCode);
                animThread = null;
                animThread = new Thread(keyHandler);
                animThread.start();
                return;
            }
            if (keyHandler.idle) {
                keyHandler.start(keyCode);
                animThread = new Thread(keyHandler);
                animThread.start();
            }
        }
    }

    public final void keyReleased(int keyCode) {
        if (!frozen && keyCode == keyHandler.keyCode) {
            keyHandler.idle = true;
        }
    }

    private void setBounds(int x, int y, int w, int h, int slot) {
        boxX = x;
        boxY = y;
        boardOffsetX  = w;
        boardOffsetY  = h;
        boxSlot   = slot;
    }

    private void drawReplacePanel() {
        // border + fill
        graphics.setColor(0xE4D8B1);
        graphics.fillRect(boxX, boxY, boardOffsetX, boardOffsetY);
        graphics.setColor(0x000000);
        graphics.drawRect(boxX, boxY, boardOffsetX, boardOffsetY);

        // header bar
        graphics.setColor(0x000000);
        useBoldFont();
        int headerH = 12;
        graphics.drawString(GameTexts.menuLabels[6], width / 2, boxY + 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawLine(boxX, boxY + headerH + 3,
                boxX + boardOffsetX, boxY + headerH + 3);

        // three garrison slots
        int slotW = 17;
        int slotH  = 17;
        int startX = boxX + boardOffsetX / 2 - 31;
        int slotY = boxY + headerH + 9;
        for (byte slot = 0; slot < 3; slot++) {
            graphics.setColor(0x000000);
            graphics.drawRect(startX, slotY, slotW, slotH);
            graphics.setGrayScale(0xAA);
            graphics.fillRect(startX, slotY, slotW, slotH);
            if (units[boxSlot].production[slot] != -1) {
                drawIcon(startX, slotY, units[boxSlot].side,
                        units[boxSlot].production[slot]);
            }
            startX += 23;
        }

        // selection cursor
        int cursorSlotW = 18;
        int cursorSlotH  = 19;
        int cursorX      = boxX + boardOffsetX / 2 - 31 - 1 + boxCursor * 23;
        int cursorY      = slotY - 1;
        graphics.setColor(0xFF0000);
        graphics.drawRect(cursorX, cursorY, cursorSlotW, cursorSlotH);

        // confirm button
        int btnY  = cursorY + 2;
        btnY += 25;
        useBoldFont();
        byte btnW = (byte) boldFont.charsWidth(GameTexts.buttonLabels[5].toCharArray(), 0, GameTexts.buttonLabels[5].length());
        int btnX = boxX + (boardOffsetX - btnW) / 2;
        graphics.setColor(0x808080);
        graphics.fillRect(btnX, btnY, btnW, 14);
        graphics.setColor(0x000000);
        graphics.drawRect(btnX, btnY, btnW, 14);
        graphics.drawString(GameTexts.buttonLabels[5], btnX + 1, btnY + 2, Graphics.TOP | Graphics.LEFT);
    }

    private byte findNextIndex() {
        byte startIndex = idleTicks;
        byte index = (byte) (idleTicks + 1);
        if (index >= unitCount) {
            index = 0;
        }
        while ((units[index].side != listKind || index == excludedIndex) && startIndex != index) {
            index++;
            if (index >= unitCount) {
                index = 0;
            }
        }
        byte foundIndex;
        if (index != startIndex) {
            foundIndex = index;
        } else if (units[index].side == listKind && index != excludedIndex) {
            foundIndex = index;
        } else {
            foundIndex = -1;
        }
        return foundIndex;
    }

    private void openTargetList() {
        excludedIndex = selectedUnit;
        listKind   = units[excludedIndex].side;
        centerY     = panelX;
        listY     = panelY;
        listWidth = panelWidth;
        dialogScroll = panelHeight;
        listHeaderH  = frameCount;
        nameColX = centerY + 6;
        panelX2 = centerY + listWidth - 44;
        idleTicks = 0;

        // skip the unit being compared, then pick the first real match
        byte startIndex = idleTicks;
        idleTicks++;
        if (idleTicks >= unitCount) {
            idleTicks = 0;
        }
        while ((units[idleTicks].side != listKind
                || idleTicks == excludedIndex)
                && startIndex != idleTicks) {
            idleTicks++;
            if (idleTicks >= unitCount) {
                idleTicks = 0;
            }
        }
    }

    private void drawList() {
        // background + border
        graphics.setColor(0xE4D8B1);
        graphics.fillRect(centerY, listY, listWidth, dialogScroll);
        graphics.setColor(0x000000);
        graphics.drawRect(centerY, listY, listWidth, dialogScroll);

        // header
        graphics.drawLine(centerY, listY + listHeaderH, centerY + listWidth, listY + listHeaderH);
        graphics.setColor(0x000000);
        useBoldFont();
        graphics.drawString(GameTexts.menuLabels[30], width / 2, listY + 3, Graphics.TOP | Graphics.HCENTER);

        int rowSpacing = 17;
        int y            = listY + listHeaderH + 6;

        // column labels
        useBoldFont();
        int col1X = nameColX;
        graphics.drawString(GameTexts.menuLabels[31], col1X, y, Graphics.TOP | Graphics.LEFT);
        int col2X = panelX2;
        graphics.drawString(GameTexts.menuLabels[32], col2X, y, Graphics.TOP | Graphics.LEFT);
        y += 6;
        usePlainFont();

        // town rows
        byte startIndex = idleTicks;
        byte currentIndex = idleTicks;
        byte shown  = 0;
        do {
            if (units[currentIndex].side == listKind && currentIndex != excludedIndex) {
                y += rowSpacing;
                col1X = nameColX;
                // highlight the second row
                if (shown == 1) {
                    graphics.setColor(0xFF872B);
                    graphics.fillRect(centerY + 1, y - 2, listWidth - 1, 14);
                }

                // town name
                graphics.setColor(0x000000);
                graphics.drawString(GameTexts.townNames[units[currentIndex].townIndex], col1X, y, Graphics.TOP | Graphics.LEFT);

                // value column
                col2X = panelX2;
                graphics.drawString("" + units[currentIndex].size, col2X, y, Graphics.TOP | Graphics.LEFT);
                shown++;
            }
            if (currentIndex < unitCount - 1) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }
        } while (shown < 3 && currentIndex != startIndex);

        // single-match highlight
        if (shown == 1) {
            graphics.setColor(0xFF872B);
            graphics.fillRect(centerY + 1, y - 2, listWidth - 1, 14);
            col1X = nameColX;
            graphics.setColor(0x000000);
            graphics.drawString(GameTexts.townNames[units[currentIndex].townIndex], col1X, y, Graphics.TOP | Graphics.LEFT);
            col2X = panelX2;
            graphics.drawString("" + units[currentIndex].size, col2X, y, Graphics.TOP | Graphics.LEFT);
        }

        // OK button
        byte btnIdx = 10;
        int okY = listY + dialogScroll - 25;
        int okW = boldFont.charsWidth(GameTexts.buttonLabels[btnIdx].toCharArray(), 0, GameTexts.buttonLabels[btnIdx].length());
        col1X = centerY + (listWidth - okW) / 2;
        useBoldFont();
        graphics.setColor(0x808080);
        graphics.fillRect(col1X - 3, okY, okW + 6, 14);
        graphics.setColor(0x000000);
        graphics.drawRect(col1X - 3, okY, okW + 6, 14);
        graphics.drawString(GameTexts.buttonLabels[btnIdx], col1X + 1, okY + 2, Graphics.TOP | Graphics.LEFT);
    }

    private void layoutPopup(byte col, byte row) {
        popupX        = (col - offsetX2) * 16;
        drawTurns        = 75;
        lossTurn        = (row - offsetY2) * 12 + 17;
        popupHeight       = 49;

        if (popupX + drawTurns > width) {
            popupX -= drawTurns - 16;
        }
        if (lossTurn + popupHeight > height) {
            lossTurn -= popupHeight + 17;
        }

        // find which side occupies this tile
        eventCount2 = 0;
        cursorCol2 = col;
        cursorRow = row;
        byte side;
        for (side = 0; side < 3; side++) {
            for (byte u = 0; u < sides[side].armyCount; u++) {
                if (sides[side].armies[u]  != null
                        && sides[side].armies[u].x == cursorCol2
                        && sides[side].armies[u].y == cursorRow) {
                    currentPlayer = side;
                    break;
                }
            }
        }

        // collect the units on this tile, keeping the highest-cost one first
        byte idx = 0;
        listCount = 0;
        while (idx < sides[currentPlayer].armyCount && listCount < 6) {
            if (sides[currentPlayer].armies[idx]  != null
                    && sides[currentPlayer].armies[idx].x == cursorCol2
                    && sides[currentPlayer].armies[idx].y == cursorRow) {

                counters[listCount] = idx;

                // move this unit to the front if it costs more than the current top
                if (unitPrices[sides[currentPlayer].armies[counters[0]].type]
                        < unitPrices[sides[currentPlayer].armies[counters[listCount]].type]) {
                    counters[listCount] = counters[0];
                    counters[0]  = idx;
                }

                listCount++;
            }
            idx++;
        }

        // clear remaining slots
        for (idx = listCount; idx < 6; idx++) {
            counters[idx] = -1;
        }

        // units not led by the top unit are detached and flagged
        for (idx = 0; idx < 6; idx++) {
            counterFlags[idx] = false;
        }
        for (idx = 1; idx < listCount; idx++) {
            if (sides[currentPlayer].armies[counters[idx]].leader != counters[0]) {
                detachArmy(counters[idx]);
                counterFlags[idx] = true;
            }
        }
    }

    private void showStackPopup() {
        startAction((byte) 80);
    }

    private void mergeGroup() {
        if (listCount <= 1 || counterFlags[0]) {
            return;
        }

        // attach the units up to the first flagged one to the top unit
        byte k;
        for (k = 1; k < listCount && !counterFlags[k]; k++) {
            sides[currentPlayer].armies[counters[k]].leader = counters[0];
            sides[currentPlayer].armies[counters[0]].members[k - 1] = counters[k];
        }

        // free up the slots
        for (; k < 6; k++) {
            sides[currentPlayer].armies[counters[0]].members[k - 1]  = -1;
            if (counters[k] != -1) {
                if (sides[currentPlayer].armies[counters[k]] != null) {
                    detachArmy(counters[k]);
                }
            }
        }

        // leader: -2 when it has followers, else -1
        sides[currentPlayer].armies[counters[0]].leader = -1;
        for (byte j = 0; j < 5; j++) {
            if (sides[currentPlayer].armies[counters[0]].members[j] != -1) {
                sides[currentPlayer].armies[counters[0]].leader = -2;
                break;
            }
        }

        sides[currentPlayer].selectedArmy = counters[0];
    }

    private void drawStackPopup() {
        drawPopupBox();
        drawPopupSlots();
    }

    private void detachArmy(byte id) {
        if (sides[currentPlayer].armies[id].leader  > -1 && sides[currentPlayer].armies[sides[currentPlayer].armies[id].leader]  != null) {
            for (byte j = 0; j < 5; j++) {
                if (sides[currentPlayer].armies[sides[currentPlayer].armies[id].leader].members[j] == id) {
                    sides[currentPlayer].armies[sides[currentPlayer].armies[id].leader].members[j] = -1;
                    break;
                }
            }
        }
        for (byte j = 0; j < 5; j++) {
            sides[currentPlayer].armies[id].members[j] = -1;
        }
        sides[currentPlayer].armies[id].leader = -1;
    }

    private void sortStack() {
        int  score  = 0;
        int highScore = 0;

        for (byte k = 0; k < listCount; k++) {
            byte highestIdx   = -1;
            byte highestScore = 0;
            for (byte l = k; l < listCount; l++) {
                if (sides[currentPlayer].armies[counters[l]].type > highestScore && !counterFlags[l]) {
                    highestIdx   = l;
                    highestScore = sides[currentPlayer].armies[counters[l]].type;
                }
            }
            byte swapIdx = highestIdx;
            if (highestIdx > k) {
                counterFlags[swapIdx] = counterFlags[k];
                counterFlags[k] = false;
                byte swap = counters[k];
                counters[k]  = counters[swapIdx];
                counters[swapIdx] = swap;
            }
        }
    }

    private void drawPopupBox() {
        graphics.setColor(0xE4D8B1);
        graphics.fillRect(popupX, lossTurn, drawTurns, popupHeight);
        graphics.setColor(0x000000);
        graphics.drawRect(popupX, lossTurn, drawTurns, popupHeight);
    }

    private void drawPopupSlots() {
        if (currentPlayer != activePlayer) {
            return;
        }
        int electric    = lossTurn + 2;
        for (byte i = 0; i < listCount; i++) {
            if (!counterFlags[i]) {
                drawIcon(popupX + 6 + (i % 3) * 24, electric + 3,
                        currentPlayer, sides[currentPlayer].armies[counters[i]].type);
                drawRankBadge(popupX + 6 + (i % 3) * 24, electric + 3,
                        currentPlayer, counters[i]);
                drawStrengthBar((short) (popupX + 3 + (i % 3) * 24),
                        (short) (electric + 2),
                        currentPlayer, counters[i]);
            } else {
                // flagged units use icon set 5
                drawIcon(popupX + 6 + (i % 3) * 24, electric + 3,
                        (byte) 5, sides[currentPlayer].armies[counters[i]].type);
                drawRankBadge(popupX + 6 + (i % 3) * 24, electric + 3,
                        currentPlayer, counters[i]);
                drawStrengthBar((short) (popupX + 3 + (i % 3) * 24),
                        (short) (electric + 2),
                        currentPlayer, counters[i]);
            }
            if (i == 2) {
                electric += 20;
            }
        }

        // selection cursor
        if (listCount > 1) {
            graphics.setColor(0xFF0000);
            int cursorX = popupX + 2 + (eventCount2 % 3) * 24;
            int electric2    = lossTurn + 3;
            if (eventCount2 >= 3) {
                electric2    += 20;
            }
            graphics.drawRect(cursorX, electric2, 22, 20);
        }
    }

    public final void initDialogs() {
        byte hintW    = 100;
        byte hintH    = 70;
        setBounds((width  - hintW) / 2,
                (height - hintH) / 2,
                hintW, hintH, 0);

        dialogs[3] = new Dialog(midlet);
        dialogs[3].setDialog(
                3,
                (width  - 110) / 2,
                (height - 90) / 2,
                110, 90, (byte) 1, GameTexts.messageTexts[0]);
        dialogs[3].showMessage(
                GameTexts.messageTexts[14],
                22, (byte) 3);
        dialogs[3].addItem(
                GameTexts.buttonLabels[0],
                (dialogs[3].width
                        - boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())) / 2,
                dialogs[3].height - 20,
                0);

        drawLoadProgress();

        for (byte k = 0; k < 6; k++) {
            dialogs[8 + k] = new Dialog(midlet);
            if (k != 5) {
                dialogs[8 + k].setDialog(8 + k,
                        0, 0, width - 1, height - 1, (byte) 1, GameTexts.menuOptions[2][k]);
            } else {
                dialogs[8 + k].setDialog(8 + k,
                        0, 0, width - 1, height - 1, (byte) 1, GameTexts.menuOptions[0][4]);
            }
            dialogs[8 + k].showMessage(GameTexts.introStory[k],
                    32, (byte) 10);
            drawLoadProgress();
        }
    }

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
                this.stopMenuMusic();
                break;
            case 110: {
                // Look for the next existing unit, wrapping around once
                byte index;
                byte start = index = this.entryIndex;
                boolean wrapped = false;
                while (this.sides[this.activeSide].armies[index] == null && !wrapped) {
                    if (index < this.sides[this.activeSide].armyCount - 1) {
                        index++;
                    } else {
                        index = 0;
                    }
                    if (index == start) {
                        wrapped = true;
                    }
                }
                if (this.sides[this.activeSide].armies[index] != null) {
                    if (this.sides[0].armies[index].leader < 0) {
                        this.sides[this.activeSide].selectedArmy = index;
                    } else {
                        index = this.sides[0].armies[index].leader;
                        this.sides[0].selectedArmy = index;
                    }
                    this.cursorX = (byte)(this.sides[this.activeSide].armies[index].x - this.offsetX2);
                    this.cursorY = (byte)(this.sides[this.activeSide].armies[index].y - this.offsetY2);
                }
                this.clampCursor();
                this.hasSelection = false;
                break;
            }
            case 200:
                this.paused = true;
                break;
            default:
                break;
        }
        this.actionDone = false;
        this.attackDone = false;
        this.action = -1;
        this.mode = 1;
        if (id == 90 && this.aiTask.busy && this.confirmPending) {
            this.confirmPending = false;
            this.aiTask.wake();
        }
    }

    public final void startAction(int id) {
        this.attackDone = false;
        this.actionDone = false;
        switch (id) {
            case 2: {
                this.mergeGroup();
                byte index = this.counters[this.eventCount2];
                byte type = this.sides[this.currentPlayer].armies[index].type;
                this.dialogs[2] = new Dialog(this.midlet);
                this.dialogs[2].setDialog(2, 1, this.panelY, this.width - 1, this.panelHeight, (byte)0, GameTexts.unitNames[type]);
                this.dialogs[2].showMessage(GameTexts.messageTexts[12] + attackValues[type] + " \n " + GameTexts.messageTexts[13] + defenseValues[type] + " \n " + GameTexts.messageTexts[4] + unitMoves[type] + " \n " + GameTexts.messageTexts[10] + this.groupMoves(this.currentPlayer, index) + " \n " + GameTexts.messageTexts[11] + this.sides[this.currentPlayer].armies[index].experience + " \n " + GameTexts.messageTexts[8] + upkeepCosts[type] + " \n " + GameTexts.messageTexts[9] + GameTexts.unitBonusTexts[unitAbilities[type]] + " ", 27, (byte)6);
                this.dialogs[2].addItem(GameTexts.buttonLabels[0], 20, this.dialogs[2].height - 12 - 5, 0);
                this.dialogs[2].addItem(GameTexts.buttonLabels[16], this.width / 2 + 14, this.dialogs[2].height - 12 - 5, 1);
                this.dialogs[2].mode = 0;
                break;
            }
            case 50:
                this.paused = false;
                this.playMenuMusic();
                break;
            case 80:
                this.hasSelection = false;
                this.actionDone = true;
                this.attackDone = true;
                break;
            case 110: {
                this.setPanelSide(this.activePlayer);
                byte index;
                byte start = index = this.entryIndex;
                if (this.sides[this.activeSide].armies[index] == null) {
                    do {
                        if (index < this.sides[this.activeSide].armyCount - 1) {
                            index++;
                        } else {
                            index = 0;
                        }
                    } while (this.sides[this.activeSide].armies[index] == null && index != start);
                }
                if (this.sides[this.activeSide].armies[index] != null) {
                    this.centerView(this.sides[this.activeSide].armies[index].x, this.sides[this.activeSide].armies[index].y);
                    this.cursorX = (byte)(this.sides[this.activeSide].armies[index].x - this.offsetX2);
                    this.cursorY = (byte)(this.sides[this.activeSide].armies[index].y - this.offsetY2);
                }
                break;
            }
            case 130:
                this.setPanelSide(this.activePlayer);
                break;
            case 200:
                this.openMinimap(this.activePlayer);
                break;
            default:
                break;
        }
        this.action = id;
        this.mode = 3;
    }

    private void drawHints() {
        if (this.actionDone) {
            this.drawBarIcon((byte)0, 2, this.height - 16);
        }
        if (this.attackDone && this.action == 80) {
            this.drawBarIcon((byte)1, this.width - 14, this.height - 16);
        }
    }

    private void loadSavedGame() {
        if (this.enabledOptions[0]) {
            // Show the loading screen while the first level is prepared
            this.dialogDrawing = true;
            this.repaint();
            this.serviceRepaints();
            this.loadSlot((byte)0);
            this.initLayout();
            this.dialogDrawing = false;
            this.finishAction(50);
            this.cursorX = (byte)(this.viewCols / 2);
            this.cursorY = (byte)(this.viewRows / 2);
            return;
        }
        this.dialogs[6] = new Dialog(this.midlet);
        this.dialogs[6].setDialog(6, (this.width - 100) / 2, (this.height - 50) / 2, 100, 50, (byte)1, "");
        this.dialogs[6].showMessage(GameTexts.messageTexts[33], 5, (byte)1);
        int index = (this.dialogs[6].width - this.boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())) / 2;
        this.dialogs[6].addItem(GameTexts.buttonLabels[0], index, this.dialogs[6].height - 20, 0);
        this.dialogs[6].mode = 4;
        this.activeDialog = 6;
    }

    private void dispatchAction(int id) {
        switch (id) {
            case 0:
                switch (this.dialogs[id].selected) {
                    case 0: {
                        boolean bl = false;
                        for (byte i = 0; i < 3; ++i) {
                            if (this.units[this.selectedUnit].production[i] == this.lastAction) {
                                bl = true;
                            }
                        }
                        if (!bl && this.sides[this.activePlayer].gold - unitPrices[this.lastAction] >= 0) {
                            for (byte i = 0; i < 3 && !bl; ++i) {
                                if (this.units[this.selectedUnit].production[i] == -1) {
                                    this.units[this.selectedUnit].production[i] = this.lastAction;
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
                            this.sides[this.activePlayer].gold -= unitPrices[this.lastAction];
                        } else if (bl) {
                            this.menuIndex = 1;
                            this.finishAction(0);
                            this.startAction(100);
                        } else {
                            this.finishAction(0);
                            this.dialogs[3].mode = 2;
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
                    if (this.dialogs[2].mode == 0) {
                        this.removeArmy(this.currentPlayer, this.counters[this.eventCount2]);
                        this.layoutPopup(this.cursorCol2, this.cursorRow);
                    } else if (this.dialogs[2].mode == 1) {
                        this.removeArmy(this.currentPlayer, this.sides[this.activePlayer].selectedArmy);
                        this.sides[this.activePlayer].ready = false;
                    }
                }
                if (this.dialogs[2].mode == 0 && this.sides[this.currentPlayer].countAt(this.cursorCol2, this.cursorRow) > 0) {
                    this.finishAction(2);
                    this.startAction(80);
                } else {
                    this.finishAction(2);
                }
                break;
            case 3:
                this.finishAction(3);
                switch (this.dialogs[3].mode) {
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
                if (this.sides[this.activePlayer].townsSold || this.sides[this.activePlayer].unitsDisbanded) {
                    this.startAction(1);
                }
                break;
            case 5:
                this.finishAction(5);
                if (!this.bonusActive && !this.confirmed) {
                    if (this.sides[this.activePlayer].noRoom || this.sides[this.activePlayer].deliveryFailed) {
                        this.startAction(4);
                    } else if (this.sides[this.activePlayer].townsSold || this.sides[this.activePlayer].unitsDisbanded) {
                        this.startAction(1);
                    }
                } else {
                    this.mode = 3;
                    this.action = 50;
                    this.playMenuMusic();
                    if (this.confirmed) {
                        this.cursorSlot = 0;
                        this.lastTarget = 0;
                    } else if (this.aiEnabled && this.aiLevel == this.aiRiskLevel + 1 && this.aiLevel != 5) {
                        this.cursorSlot = (byte)(this.aiRiskLevel + 1);
                        ++this.aiRiskLevel;
                        this.saveSettings();
                        this.lastTarget = 2;
                    }
                }
                break;
            case 6:
                switch (this.dialogs[6].mode) {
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
                                        this.loadSavedGame();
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
                                this.loadSavedGame();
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
                            this.startLevel((byte)(this.cursorSlot + 1));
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
                            this.startNewGame();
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
                                this.stopMenuMusic();
                            }
                            this.musicOn = !this.musicOn;
                            if (this.musicOn) {
                                this.playMenuMusic();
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
                        this.saveSettings();
                        break;
                    default:
                        break;
                }
                break;
            case 80:
                if (this.counterFlags[this.eventCount2]) {
                    this.counterFlags[this.eventCount2] = false;
                    this.sortStack();
                } else {
                    this.counterFlags[this.eventCount2] = true;
                    this.sortStack();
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
                            this.units[this.selectedUnit].productionSlot = -1;
                        } else if (this.units[this.selectedUnit].production[this.cursor] != -1) {
                            if (this.sides[this.activePlayer].gold - buildCosts[this.units[this.selectedUnit].production[this.cursor]] >= 0) {
                                if (this.cursor != this.units[this.selectedUnit].productionSlot) {
                                    this.units[this.selectedUnit].productionSlot = this.cursor;
                                    this.units[this.selectedUnit].buildTurns = buildTimes[this.units[this.selectedUnit].production[this.cursor]];
                                    this.sides[this.activePlayer].gold -= buildCosts[this.units[this.selectedUnit].production[this.cursor]];
                                }
                            } else {
                                this.dialogs[3].mode = 3;
                                this.startAction(3);
                            }
                        }
                        break;
                    case 2:
                        this.dialogs[0] = new Dialog(this.midlet);
                        this.dialogs[0].setDialog(0, 0, (this.height - this.panelHeight) / 2, this.width - 1, this.panelHeight + 4, (byte)0, GameTexts.unitNames[this.lastAction]);
                        this.dialogs[0].showMessage(GameTexts.messageTexts[3] + unitStrength[this.lastAction] + " \n " + GameTexts.messageTexts[4] + unitMoves[this.lastAction] + " \n " + GameTexts.messageTexts[5] + buildTimes[this.lastAction] + " \n " + GameTexts.messageTexts[6] + buildCosts[this.lastAction] + " \n " + GameTexts.messageTexts[7] + unitPrices[this.lastAction] + " \n " + GameTexts.messageTexts[8] + upkeepCosts[this.lastAction] + " \n " + GameTexts.messageTexts[9] + GameTexts.unitBonusTexts[unitAbilities[this.lastAction]] + " ", 27, (byte)6);
                        this.dialogs[0].addItem(GameTexts.buttonLabels[6], 20, this.dialogs[0].height - 12 - 5, 0);
                        this.dialogs[0].addItem(GameTexts.buttonLabels[1], this.width / 2 + 14, this.dialogs[0].height - 12 - 5, 0);
                        this.action = 0;
                        break;
                    case 3:
                        // Upgrade (choice 0) or sell (choice 1) the selected unit
                        if (!this.units[this.selectedUnit].upgraded && !this.units[this.selectedUnit].sold) {
                            if (this.units[this.selectedUnit].size < 3 && this.choiceIndex == 0) {
                                if (this.sides[this.units[this.selectedUnit].side].gold - 20 >= 0) {
                                    this.sides[this.units[this.selectedUnit].side].gold -= 20;
                                    this.units[this.selectedUnit].size++;
                                    this.sides[this.units[this.selectedUnit].side].revealAround(this.selectedUnit);
                                    this.units[this.selectedUnit].upgraded = true;
                                } else {
                                    this.dialogs[3].mode = 1;
                                    this.startAction(3);
                                }
                            } else if (this.units[this.selectedUnit].size > 0 && this.choiceIndex == 1) {
                                this.units[this.selectedUnit].sold = true;
                                this.sides[0].sellTown(this.selectedUnit);
                            } else if (this.units[this.selectedUnit].size == 0) {
                                this.sides[0].gold -= 20;
                                this.units[this.selectedUnit].size++;
                                this.units[this.selectedUnit].upgraded = true;
                            }
                        }
                        break;
                    case 4:
                        if (this.choiceLeft == 0) {
                            this.openTargetList();
                            this.action = 102;
                        } else if (this.choiceLeft == 1) {
                            this.units[this.selectedUnit].autoSend = !this.units[this.selectedUnit].autoSend;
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
                this.units[this.boxSlot].production[this.boxCursor] = this.lastAction;
                this.units[this.boxSlot].productionSlot = -1;
                this.units[this.boxSlot].buildTurns = -1;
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
                while ((this.units[index].side != this.listKind || index == this.excludedIndex) && start != index) {
                    if (++index >= this.unitCount) {
                        index = 0;
                    }
                }
                byte res;
                if (index != start) {
                    res = index;
                } else if (this.units[index].side == this.listKind && index != this.excludedIndex) {
                    res = index;
                } else {
                    res = -1;
                }
                if (res != -1) {
                    this.units[this.selectedUnit].routeTarget = res;
                    int max = integerSqrt((this.mapWidth - 1) * (this.mapWidth - 1) + (this.mapHeight - 1) * (this.mapHeight - 1));
                    int dist = integerSqrt((this.units[this.selectedUnit].x - this.units[res].x) * (this.units[this.selectedUnit].x - this.units[res].x) + (this.units[this.selectedUnit].y - this.units[res].y) * (this.units[this.selectedUnit].y - this.units[res].y));
                    this.units[this.selectedUnit].deliveryTurns = (byte)(2 + dist * 4 / max);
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
                this.offsetX2 = this.offsetX + this.cursorCol;
                this.offsetY2 = this.offsetY + this.attackIndex;
                this.clampCursor();
                this.finishAction(200);
                break;
            default:
                break;
        }
    }

    private void onZeroKey(int id) {
        switch (id) {
            case 100:
                this.finishAction(100);
                break;
            case 110:
                this.actionDone = false;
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
                this.mergeGroup();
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
                                this.menuCursor = this.maxBuyableType();
                            }
                        } else {
                            ++this.menuCursor;
                            if (this.menuCursor > this.maxBuyableType()) {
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
                        this.scrollRight();
                    } else if (direction == 0) {
                        this.scrollLeft();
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
                                if (this.eventCount2 > 0) {
                                    --this.eventCount2;
                                    return;
                                }
                            } else if (direction == 1 && this.eventCount2 < this.listCount - 1) {
                                ++this.eventCount2;
                                return;
                            }
                        }
                    } else {
                        if (this.dialogs[id].lastItem > 0) {
                            if (direction == 0 && this.dialogs[id].selected > 0) {
                                this.drawButton(id, this.dialogs[id].selected - 1, true);
                                this.drawButton(id, this.dialogs[id].selected, false);
                                this.dialogs[id].selected--;
                            }
                            if (direction == 1 && this.dialogs[id].selected < this.dialogs[id].lastItem) {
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
            this.drawMenuScreen();
            return;
        }
        if (id == 53) {
            return;
        }
        if (id == 100) {
            this.drawTownFrame();
            this.drawTabBar();
            switch (this.menuIndex) {
                case 0:
                    this.drawTownTab();
                    break;
                case 1:
                    this.drawProductionTab();
                    break;
                case 2:
                    this.drawNewUnitsTab();
                    break;
                case 3:
                    this.drawUpgradeTab();
                    break;
                case 4:
                    this.drawTargetInfo();
                    break;
                case 5:
                    this.drawLeaveTab();
                    break;
                default:
                    break;
            }
            return;
        }
        if (id == 110) {
            this.drawArmyPanel();
            return;
        }
        if (id == 130) {
            this.drawTreasuryPanel();
            return;
        }
        if (id == 200) {
            this.drawMapScreen();
            return;
        }
        if (id == 101) {
            this.drawReplacePanel();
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
            this.drawBattle();
            return;
        }
        if (id == 80) {
            this.drawStackPopup();
            return;
        }
        int w = this.dialogs[id].width;
        int h = this.dialogs[id].height;
        int xPos = this.dialogs[id].x;
        int yPos = this.dialogs[id].y;
        if (id < 8 && id != 5) {
            this.graphics.setColor(14997681);
            this.graphics.fillRect(xPos, yPos, w, h);
            this.graphics.setColor(0);
            this.graphics.drawRect(xPos, yPos, w, h);
            if (this.dialogs[id].text != "") {
                this.useBoldFont();
                this.graphics.drawString(this.dialogs[id].text, this.width / 2, yPos + 2, 17);
                this.graphics.drawLine(xPos, yPos + 12 + 3, xPos + w, yPos + 12 + 3);
            }
            if (this.dialogs[id].lastItem != -1) {
                for (int i = 0; i <= this.dialogs[id].lastItem; ++i) {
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
            this.graphics.drawString(this.dialogs[id].text, this.width / 2, yPos + 9, 17);
        }
        if (this.dialogs[id].result != -1) {
            this.drawDialogLines(id);
        }
        this.drawScrollArrows(id);
    }

    private void drawButton(int dialogIndex, int itemIndex, boolean selected) {
        int x = dialogs[dialogIndex].x;
        int y = dialogs[dialogIndex].y;
        int width = boldFont.charsWidth(dialogs[dialogIndex].itemLabels[itemIndex].toCharArray(), 0, dialogs[dialogIndex].itemLabels[itemIndex].length()) + dialogs[dialogIndex].maxItems * 2;
        int height = 12 + dialogs[dialogIndex].firstItem * 2;
        useBoldFont();
        if (selected)
            graphics.setColor(8421504);
        else
            graphics.setColor(12632256);
        graphics.fillRect(x + dialogs[dialogIndex].itemX[itemIndex], y + dialogs[dialogIndex].itemY[itemIndex], width, height + 2);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x + dialogs[dialogIndex].itemX[itemIndex], y + dialogs[dialogIndex].itemY[itemIndex], width, height + 2);
        graphics.drawString(dialogs[dialogIndex].itemLabels[itemIndex], x + dialogs[dialogIndex].maxItems + dialogs[dialogIndex].itemX[itemIndex] + 1, y + dialogs[dialogIndex].firstItem + dialogs[dialogIndex].itemY[itemIndex] + 2, 20);
    }

    public final void wrapText(int dialogIndex, String text) {
        int character = 0;
        byte startLine = dialogs[dialogIndex].lineIndex;
        boolean break_ = false;
        StringBuffer wordBuffer = new StringBuffer();
        StringBuffer lineBuffer = new StringBuffer();
        for (; character < text.length() && !break_; character++) {
            if (text.charAt(character) != ' ' && text.charAt(character) != '\n' && character < text.length() - 1)
                wordBuffer.append(text.charAt(character));
            else if (text.charAt(character) == ' ')
            {
                if (
                        (((!dialogs[dialogIndex].visible && smallFont.charsWidth(lineBuffer.toString().toCharArray(), 0, lineBuffer.length()) + smallFont.charsWidth(wordBuffer.toString().toCharArray(), 0, wordBuffer.length()) < dialogs[dialogIndex].width - 2 * dialogs[dialogIndex].margin))) || (dialogs[dialogIndex].visible && boldFont.charsWidth(lineBuffer.toString().toCharArray(), 0, lineBuffer.length()) + boldFont.charsWidth(wordBuffer.toString().toCharArray(), 0, wordBuffer.length()) < dialogs[dialogIndex].width - 2 * dialogs[dialogIndex].margin)) {
                    lineBuffer.append(wordBuffer);
                    lineBuffer.append(' ');
                    wordBuffer = new StringBuffer();
                } else {
                    character = (character - wordBuffer.length()) - 1;
                    break_ = true;
                }
            } else {
                break_ = true;
            }
            if (character == text.length() - 1) {
                wordBuffer.append(text.charAt(character));
                lineBuffer.append(wordBuffer);
            }
        }
        if (!break_ || character == text.length()) {
            dialogs[dialogIndex].lineIndex++;
            dialogs[dialogIndex].lines = new String[dialogs[dialogIndex].lineIndex];
            dialogs[dialogIndex].lines[startLine] = lineBuffer.toString().trim();
            if (dialogs[dialogIndex].result > dialogs[dialogIndex].lineIndex) dialogs[dialogIndex].result = dialogs[dialogIndex].lineIndex;
        } else {
            dialogs[dialogIndex].lineIndex++;
            wrapText(dialogIndex, text.substring(character));
            dialogs[dialogIndex].lines[startLine] = lineBuffer.toString().trim();
        }
    }

    private void drawDialogLines(int dialogIndex) {
        if (dialogIndex < 8 && dialogIndex != 5) {
            graphics.setColor(0xe4d8b1);
            graphics.fillRect(dialogs[dialogIndex].x + 1, dialogs[dialogIndex].y + dialogs[dialogIndex].choice, dialogs[dialogIndex].width - 2, 12 * dialogs[dialogIndex].result - 1);
        }
        if (!dialogs[dialogIndex].visible)
            usePlainFont();
        else
            useBoldFont();
        graphics.setColor(0);
        for (int i = dialogs[dialogIndex].cursor; i < dialogs[dialogIndex].cursor + dialogs[dialogIndex].result; i++) {
            int textX;
            if (dialogs[dialogIndex].style == 1) {
                if (!dialogs[dialogIndex].visible) {
                    textX = dialogs[dialogIndex].x + ((dialogs[dialogIndex].width - dialogs[dialogIndex].margin * 2) / 2 - smallFont.charsWidth(dialogs[dialogIndex].lines[i].toCharArray(), 0, dialogs[dialogIndex].lines[i].length()) / 2);
                } else {
                    textX = dialogs[dialogIndex].x + ((dialogs[dialogIndex].width - dialogs[dialogIndex].margin * 2) / 2 - boldFont.charsWidth(dialogs[dialogIndex].lines[i].toCharArray(), 0, dialogs[dialogIndex].lines[i].length()) / 2);
                }
            } else {
                textX = dialogs[dialogIndex].x + 5;
            }
            int textY;
            if (dialogs[dialogIndex].visible) {
                textY = dialogs[dialogIndex].y + dialogs[dialogIndex].choice + (i - dialogs[dialogIndex].cursor) * 12;
            } else {
                textY = dialogs[dialogIndex].y + dialogs[dialogIndex].choice + (i - dialogs[dialogIndex].cursor) * 12;
            }
            graphics.drawString(dialogs[dialogIndex].lines[i], textX + dialogs[dialogIndex].margin, textY, 20);
        }
    }

    private void onUpDown(int key, int direction) {
        if (key != 50) {
            if (key == 100) {
                if (direction == 1) {
                    if (menuIndex < 5) menuIndex++;
                } else if (menuIndex > 0) menuIndex--;
            } else if (key == 110) {
                if (direction == 1) {
                    byte last = entryIndex++;
                    while (sides[activeSide].armies[entryIndex] == null && last != entryIndex) {
                        entryIndex++;
                        if (entryIndex >= sides[activeSide].armyCount) entryIndex = 0;
                    }
                } else if (direction == 0) {
                    byte last = entryIndex--;
                    if (entryIndex < 0) {
                        entryIndex = (byte) (sides[activeSide].armyCount - 1);
                        if (entryIndex < 0) entryIndex = 0;
                    }
                    while (sides[activeSide].armies[entryIndex] == null && last != entryIndex) {
                        entryIndex--;
                        if (entryIndex < 0) {
                            entryIndex = (byte) (sides[activeSide].armyCount - 1);
                            if (entryIndex < 0) entryIndex = 0;
                        }
                    }
                }
                if (sides[activeSide].armies[entryIndex] != null) {
                    centerView(sides[activeSide].armies[entryIndex].x, sides[activeSide].armies[entryIndex].y);
                    cursorX = (byte) (sides[activeSide].armies[entryIndex].x - offsetX2);
                    cursorY = (byte) (sides[activeSide].armies[entryIndex].y - offsetY2);
                }
            } else if (key != 130) {
                if (key != 200) {
                    if (key != 101) {
                        if (key != 102) {
                            if (key != 90) if (key == 80) {
                                if (currentPlayer == activePlayer) {
                                    if (direction == 1 && eventCount2 < 3 && listCount > eventCount2 + 3) {
                                        eventCount2 += 3;
                                    } else if (direction == 0 && eventCount2 >= 3) {
                                        eventCount2 -= 3;
                                    }
                                }
                            } else if (dialogs[key].result != -1) {
                                if (direction == 1) {
                                    if ((dialogs[key].cursor + dialogs[key].result < dialogs[key].lineIndex)) dialogs[key].cursor++;
                                } else if (dialogs[key].cursor > 0) dialogs[key].cursor--;
                            }
                        } else {
                            if (direction == 1) {
                                byte last = idleTicks++;
                                if (idleTicks >= unitCount) idleTicks = 0;
                                while ((units[idleTicks].side != listKind || idleTicks == excludedIndex) && last != idleTicks) {
                                    idleTicks++;
                                    if (idleTicks >= unitCount) idleTicks = 0;
                                }
                            } else if (direction == 0) {
                                byte last = idleTicks--;
                                if (idleTicks < 0) idleTicks = (byte) (unitCount - 1);
                                while ((units[idleTicks].side != listKind || idleTicks == excludedIndex) && last != idleTicks) {
                                    idleTicks--;
                                    if (idleTicks < 0) idleTicks = (byte) (unitCount - 1);
                                }
                            }
                            {
                                // look for the next matching unit after the current one and center the view on it
                                byte last = idleTicks;
                                byte current = (byte) (idleTicks + 1);
                                if (current >= unitCount) current = 0;
                                while ((units[current].side != listKind || current == excludedIndex) && last != current) {
                                    current++;
                                    if (current >= unitCount) current = 0;
                                }
                                byte found;
                                if (current != last)
                                    found = current;
                                else if (units[current].side == listKind && current != excludedIndex)
                                    found = current;
                                else
                                    found = -1;
                                if ((found != -1)) {
                                    centerView((byte) (units[found].x + 1), (byte) (units[found].y + 1));
                                }
                            }
                        }
                    }
                } else {
                    if (direction == 1) {
                        scrollDown();
                    } else if (direction == 0) {
                        scrollUp();
                    }
                }
            }
        } else {
            if ((lastTarget != 2 && lastTarget != 4)) {
                if (direction == 1) {
                    if (cursorSlot < menuRowCounts[lastTarget] - 1) cursorSlot++;
                } else if (direction == 0) {
                    if (cursorSlot > 0) cursorSlot--;
                }
            } else if ((lastTarget != 4)) {
                if (direction == 1) {
                    if (cursorSlot < 5) {
                        if (cursorSlot + 1 <= aiRiskLevel)
                            cursorSlot++;
                        else
                            cursorSlot = 5;
                    }
                } else if (cursorSlot > 0) {
                    if (cursorSlot == 5 && aiRiskLevel != 5)
                        cursorSlot = aiRiskLevel;
                    else
                        cursorSlot--;
                }
            }
        }
    }

    private void drawScrollArrows(int dialogIndex) {
        if (dialogs[dialogIndex].result != -1) {
            if ((dialogs[dialogIndex].cursor + dialogs[dialogIndex].result < dialogs[dialogIndex].lineIndex)) {
                drawArrow((byte) 1, dialogs[dialogIndex].x + dialogs[dialogIndex].width / 2 - 5, dialogs[dialogIndex].y + dialogs[dialogIndex].result * 12 + dialogs[dialogIndex].choice);
            }
            if (dialogs[dialogIndex].cursor > 0) {
                drawArrow((byte) 0, dialogs[dialogIndex].x + dialogs[dialogIndex].width / 2 - 5, dialogs[dialogIndex].y + dialogs[dialogIndex].choice - 6 + 2 - 4);
            }
            System.gc();
        }
    }

    // Marks a hexagon of the given radius around (x, y) in grid with value, or in blocked when value is -1.
    private void fillHex(byte value, byte x, byte y, byte radius) {
        byte i;
        byte j;
        byte width = (byte) (radius + 1);
        byte dx = (byte) (x - radius / 2);
        if ((x >= 0 && x < gridWidth)) {
            if ((y >= 0 && y < gridHeight)) {
                if ((value != -1))
                    grid[x][y] = value;
                else
                    blocked[x][y] = true;
            }
        }
        for (i = radius; i > 0; i--) {
            int temp = 0;
            byte dy = (byte) (y - i);
            if (dy < 0) {
                temp = 1;
                dy += 20;
                y += 20;
            }
            if (((((dy % 2 == 1 && y % 2 == 0)) || ((dy % 2 == 1 && y % 2 == 1) && dy != y - radius)))) dx--;
            if (temp != 0) {
                dy -= 20;
                y -= 20;
            }
            for (j = 0; j < width; j++) {
                if (((dx + j < 0 || dx + j >= gridWidth))) continue;
                if (!(dy < 0 || dy >= gridHeight)) {
                    if ((value != -1))
                        grid[dx + j][dy] = value;
                    else
                        blocked[dx + j][dy] = true;
                }
                if (!(y + 1 <= 0 || y + i >= gridHeight)) {
                    if ((value != -1))
                        grid[dx + j][y + i] = value;
                    else
                        blocked[dx + j][y + i] = true;
                }
            }
            width++;
        }
        for (i = (byte) (x - radius); i <= x + radius; i++) {
            if (((i < 0 || i >= gridWidth))) continue;
            if ((y < 0 || y >= gridHeight)) continue;
            if ((value != -1))
                grid[i][y] = value;
            else
                blocked[i][y] = true;
        }
    }

    // Searches the hex grid from the end cell towards the start cell, then marks the cells along the found path in grid.
    private void buildRoad(byte startX, byte startY, byte endX, byte endY) {
        eventLog = new Vector();
        short nextNode = -1;
        int stop = 0;
        short maxDelta = (short) (gridWidth * gridHeight - gridHeight / 2);
        short startNode = (short) (startY * gridWidth + startX - startY / 2);
        short endNode = (short) (endY * gridWidth + endX - endY / 2);
        short[] prev = new short[maxDelta];
        distances = new short[maxDelta];
        boolean[] visited = new boolean[maxDelta];
        int i;
        for (i = 0; i < maxDelta; i++) {
            distances[i] = 32000;
            prev[i] = 0;
            visited[i] = false;
        }
        distances[endNode] = 0;
        visited[endNode] = true;
        short currentNode = endNode;
        while ((currentNode != startNode && stop == 0)) {
            short cy = (short) (currentNode * 10 / (gridWidth * 10 - 5));
            short cx = (short) (currentNode - (cy * gridWidth - cy / 2));
            short rowLen;
            if (cy % 2 == 0)
                rowLen = gridWidth;
            else
                rowLen = (short) (gridWidth - 1);

            short di = 1000;
            for (short dir = 0; dir < 6; dir++) {
                switch (dir) {
                    case 0:
                        if ((((cy % 2 == 0 && cy > 0 && cx > 0) || (cy % 2 == 1)))) di = (short) (-gridWidth);
                        break;
                    case 1:
                        if (((cy > 0 && cx < gridWidth - 1))) di = (short) (-gridWidth + 1);
                        break;
                    case 2:
                        if (((cx < rowLen - 1))) di = 1;
                        break;
                    case 3:
                        if (((cx < gridWidth - 1 && cy < gridHeight - 1))) di = gridWidth;
                        break;
                    case 4:
                        if (((((cy % 2 == 0 && cy < gridHeight - 1 && cx > 0) || (cy % 2 == 1)))))
                            di = (short) (gridWidth - 1);
                        break;
                    case 5:
                        if (((cx > 0))) di = -1;
                        break;
                    default:
                        break;
                }
                if (di != 1000) {
                    short nextY = (short) ((currentNode + di) * 10 / (gridWidth * 10 - 5));
                    short nextX = (short) (currentNode + di - (nextY * gridWidth - nextY / 2));
                    if ((!blocked[nextX][nextY] && (distances[currentNode + di] > distances[currentNode] + 1))) {
                        if (distances[currentNode + di] == 32000) {
                            distances[currentNode + di] = (short) (distances[currentNode] + 1);
                            insertIntoQueue(currentNode + di);
                        } else {
                            distances[currentNode + di] = (short) (distances[currentNode] + 1);
                            removeFromQueue(currentNode + di);
                        }
                        prev[currentNode + di] = currentNode;
                    }
                }
                di = 1000;
            }
            if (eventLog.size() == 0)
                stop = 1;
            else {
                nextNode = ((Integer) eventLog.elementAt(0)).shortValue();
                eventLog.removeElementAt(0);
            }
            if (nextNode == -1) stop = 1;
            if (currentNode == nextNode) stop = 1;
            currentNode = nextNode;
            if ((stop == 0)) visited[nextNode] = true;
        }
        boolean found = false;
        byte count = 0;
        while (currentNode != endNode) {
            short y = (short) (currentNode * 10 / (gridWidth * 10 - 5));
            short x = (short) (currentNode - (y * gridWidth - y / 2));
            if (grid[x][y] != 1) {
                if (found) {
                    if (count == 0) {
                        grid[x][y] = 1;
                    } else {
                        grid[x][y] = 4;
                        count = 0;
                    }
                    found = false;
                } else {
                    count++;
                    grid[x][y] = 3;
                }
            } else if (!found) {
                found = true;
                count = 0;
                grid[x][y] = 4;
            } else {
                count++;
            }
            currentNode = prev[currentNode];
        }
        eventLog = null;
        distances = null;
    }

    private void generateMap() {
        if (difficulty2 < 2) {
            gridWidth = (byte) (31 + 10 * difficulty2);
            gridHeight = (byte) (31 + 10 * difficulty2);
        } else {
            gridWidth = (byte) (31 + 10 * difficulty2);
            gridHeight = (byte) (31 + 10 * (difficulty2 - 1));
        }
        grid = new byte[gridWidth][gridHeight];
        blocked = new boolean[gridWidth][gridHeight];
        Random random = new Random();
        for (byte phase = 0; phase < 2; phase++) {
            if (phase == 1) {
                supplyState = (byte) (gridWidth / 10 * (gridHeight / 10));
                unitCount = supplyState;
                units = new Unit[supplyState];
                for (byte y = 0; y < gridHeight / 10; y++) {
                    for (byte x = 0; x < gridWidth / 10; x++) {
                        byte supplyX = (byte) ((random.nextInt() >>> 1) % 6 + 2 + 10 * x);
                        byte supplyY = (byte) ((random.nextInt() >>> 1) % 6 + 2 + 10 * y);
                        if ((supplyY > gridHeight - 3)) supplyY = (byte) (gridHeight - 3);
                        if ((supplyX > gridWidth - 4)) supplyY = (byte) (gridWidth - 4);
                        addTown((byte) (y * (gridWidth / 10) + x), (byte) 2, supplyX, supplyY, (byte) ((random.nextInt() >>> 1) % 2));
                        if ((random.nextInt() >>> 1) % 2 == 0)
                            fillHex((byte) 0, (byte) (supplyX + 1), (byte) (supplyY + 2), (byte) 2);
                        else
                            fillHex((byte) 2, (byte) (supplyX + 1), (byte) (supplyY + 2), (byte) 2);
                        for (byte i = 0; i < 3; i++) {
                            blocked[supplyX + i][supplyY] = true;
                            blocked[supplyX + i][supplyY + 2] = true;
                        }
                        byte amount;
                        if ((supplyY % 2 == 0))
                            amount = -1;
                        else
                            amount = 0;

                        for (byte i = amount; i < 4 + amount; i++)
                            blocked[supplyX + i][supplyY + 1] = true;
                        blocked[supplyX + 1][supplyY + 2] = false;
                        grid[supplyX + 1][supplyY + 2] = 3;
                    }
                }
            }
            for (byte area = 0; area < (random.nextInt() >>> 1) % (5 + difficulty2) + (difficulty2 + 2) * 4; area++) {
                byte areaX;
                byte areaY;
                do {
                    if(area < difficulty2 + 2){
                        areaX = (byte)((random.nextInt() >>> 1) % (gridWidth / 2));
                        areaY = (byte)((random.nextInt() >>> 1) % (gridHeight / 2));
                    } else if(area < (difficulty2 + 2) * 2){
                        areaX = (byte)((random.nextInt() >>> 1) % (gridWidth / 2) + gridWidth / 2);
                        areaY = (byte)((random.nextInt() >>> 1) % (gridHeight / 2));
                    } else if(area < (difficulty2 + 2) * 3) {
                        areaX = (byte)((random.nextInt() >>> 1) % (gridWidth / 2));
                        areaY = (byte)((random.nextInt() >>> 1) % (gridHeight / 2) + gridHeight / 2);
                    } else if(area < (difficulty2 + 2) * 4) {
                        areaX = (byte)((random.nextInt() >>> 1) % (gridWidth / 2) + gridWidth / 2);
                        areaY = (byte)((random.nextInt() >>> 1) % (gridHeight / 2) + gridHeight / 2);
                    } else {
                        areaX = (byte) ((random.nextInt() >>> 1) % (gridWidth - 10) + 1);
                        areaY = (byte) ((random.nextInt() >>> 1) % (gridHeight - 10) + 1);
                    }
                } while (grid[areaX][areaY] != 0);
                for (byte size = 0; size < (random.nextInt() >>> 1) % (8 + difficulty2) + (5 + difficulty2); size++) {
                    if (phase == 0)
                        fillHex((byte) 1, areaX, areaY, (byte) 1);
                    else
                        fillHex((byte) 2, areaX, areaY, (byte) 1);
                    areaY++;
                    areaX += -2 + (random.nextInt() >>> 1) % 4;
                }
            }
        }
        // connect every unit by a path to a randomly chosen neighbouring unit
        for (byte unit = 0; unit < unitCount; unit++) {
            grid[units[unit].x + 1][units[unit].y + 2] = 3;
            byte pathTarget = -1;
            while (pathTarget == -1) {
                byte rand2 = (byte) ((random.nextInt() >>> 1) % 8);
                if (rand2 == 0 && unit > gridWidth / 10 - 1)
                    pathTarget = (byte) (unit - gridWidth / 10);
                else if (rand2 == 1 && (unit > gridWidth / 10 - 1 && (unit + 1) % (gridWidth / 10) != 0))
                    pathTarget = (byte) (unit - gridWidth / 10 + 1);
                else if (rand2 == 2 && (unit + 1) % (gridWidth / 10) != 0)
                    pathTarget = (byte) (unit + 1);
                else if (rand2 == 3 && ((unit + 1) % (gridWidth / 10) != 0 && (unit < gridWidth / 10 * (gridHeight / 10) - gridWidth / 10)))
                    pathTarget = (byte) (unit + gridWidth / 10 + 1);
                else if (rand2 == 4 && (unit < gridWidth / 10 * (gridHeight / 10) - gridWidth / 10))
                    pathTarget = (byte) (unit + gridWidth / 10);
                else if (rand2 == 5 && ((unit < gridWidth / 10 * (gridHeight / 10) - gridWidth / 10) && unit % (gridWidth / 10) != 0))
                    pathTarget = (byte) (unit + gridWidth / 10 - 1);
                else if (rand2 == 6 && unit % (gridWidth / 10) != 0)
                    pathTarget = (byte) (unit - 1);
                else if (rand2 == 7 && (unit % (gridWidth / 10) != 0 && gridWidth / 10 - 1 < unit))
                    pathTarget = (byte) (unit - gridWidth / 10 - 1);
            }
            buildRoad((byte) (units[unit].x + 1), (byte) (units[unit].y + 2), (byte) (units[pathTarget].x + 1), (byte) (units[pathTarget].y + 2));
        }
        grid[0][0] = 1;
        units[0].side = 0;
        units[gridWidth / 10 * gridHeight / 10 - 1].side = 1;
        terrain = grid;
        mapWidth = gridWidth;
        mapHeight = gridHeight;
        grid = null;
        blocked = null;
        System.gc();
    }

    // Returns the side that has lost the game, or -1 while the game goes on
    private byte findLoser() {
        byte loser = -1;
        if (aiUnitCount != 9999) {
            for (byte side = 0; side < 2; side++) {
                byte townCount = 0;
                boolean outOfTowns = true;
                boolean outOfPieces = true;
                if (side == 0) {
                    for (byte i = 0; i < unitCount; i++) {
                        if (units[i].side == side) {
                            townCount++;
                        }
                    }
                    if (townCount > 0) {
                        outOfTowns = false;
                    }
                } else {
                    outOfTowns = false;
                    for (byte i = 0; i < unitCount; i++) {
                        if (units[i].side == 0) {
                            townCount++;
                        }
                    }
                    if (townCount == unitCount) {
                        outOfTowns = true;
                    }
                }
                for (byte i = 0; i < sides[side].armyCount; i++) {
                    if (sides[side].armies[i] != null) {
                        outOfPieces = false;
                        break;
                    }
                }
                if (outOfTowns && outOfPieces) {
                    loser = side;
                    break;
                }
            }
        } else {
            loser = activePlayer2;
        }
        if (aiEnabled && aiLevel == 3 && units[13].side == 0) {
            loser = 1;
        }
        if (aiEnabled && aiLevel == 4 && aiUnitCount > 100) {
            loser = 0;
        }
        return loser;
    }

    public final void endTurn() {
        System.gc();
        busy = true;
        mode = 0;
        hasSelection = false;
        repaint();
        serviceRepaints();
        bonusActive = false;
        confirmed = false;
        aiUnitCount++;
        byte loser;
        if ((loser = findLoser()) == -1) {
            // neutral towns raise new pieces at growing intervals
            if (aiUnitCount == cursorSpeed && aiUnitCount < 50) {
                for (byte l = 0; l < unitCount; l++) {
                    if (units[l].side == 2) {
                        sides[2].addArmy(cursorTimer, (byte) (units[l].x + 1), (byte) (units[l].y + 2));
                        if (cursorTimer % 3 == 0 && units[l].size < 3) {
                            units[l].size++;
                        }
                    }
                }
                cursorSpeed += cursorSpeed + 2;
                cursorTimer++;
            }
            activePlayer++;
            if (activePlayer == 2) {
                activePlayer = 0;
            }
            byte side = activePlayer;
            // reset moves
            for (byte l2 = 0; l2 < sides[side].armyCount; l2++) {
                if (sides[side].armies[l2] != null) {
                    sides[side].armies[l2].movePoints = unitMoves[sides[side].armies[l2].type];
                }
            }
            // pieces standing in a town rest
            side = activePlayer;
            for (byte i = 0; i < sides[side].armyCount; i++) {
                if (sides[side].armies[i] != null && sides[side].armies[i].strength < 10) {
                    for (byte l = 0; l < unitCount; l++) {
                        if (units[l].x + 1 == sides[side].armies[i].x && units[l].y + 2 == sides[side].armies[i].y) {
                            sides[side].armies[i].strength += 3;
                            if (sides[side].armies[i].strength > 10) {
                                sides[side].armies[i].strength = 10;
                            }
                            break;
                        }
                    }
                }
            }
            boolean[] isBankrupt = new boolean[unitCount];
            boolean[] isBankrupt2 = new boolean[unitCount];
            sides[activePlayer].deliveryFailed = false;
            sides[activePlayer].noRoom = false;
            boolean[] recruited = new boolean[unitCount];
            int[][] noMoney = new int[2][12];
            if (aiUnitCount % 2 != 0) {
                for (byte s = 0; s < 2; s++) {
                    activePlayer = s;
                    sides[activePlayer].gold += sides[activePlayer].totalIncome();
                    if (activePlayer == 1) {
                        if (difficulty == 1) {
                            sides[activePlayer].gold += sides[activePlayer].totalIncome();
                        } else if (difficulty == 2) {
                            sides[activePlayer].gold += 3 * sides[activePlayer].totalIncome();
                        }
                    }
                    side = activePlayer;
                    byte ii2 = 0;
                    // paying for the pieces
                    for (byte i = 0; i < sides[side].armyCount; i++) {
                        if (sides[side].armies[i] != null) {
                            if (sides[side].gold - upkeepCosts[sides[side].armies[i].type] < 0) {
                                boolean done = false;
                                for (byte l = 0; l < unitCount; l++) {
                                    if (units[ii2].side == side && units[ii2].size > 0) {
                                        sides[side].sellTown(ii2);
                                        recruited[ii2] = true;
                                        done = true;
                                        break;
                                    }
                                    if (++ii2 >= unitCount) {
                                        ii2 = 0;
                                    }
                                }
                                if (!done) {
                                    noMoney[side][sides[side].armies[i].type]++;
                                    removeArmy(side, i);
                                }
                                continue;
                            }
                            sides[side].gold -= upkeepCosts[sides[side].armies[i].type];
                        }
                    }
                    // towns build their queued pieces
                    for (byte kik = 0; kik < unitCount; kik++) {
                        units[kik].sold = false;
                        units[kik].upgraded = false;
                        if (units[kik].side == activePlayer && units[kik].productionSlot != -1) {
                            byte jjj = 0;
                            if (units[kik].buildTurns > 0) {
                                units[kik].buildTurns--;
                            }
                            if (units[kik].autoSend && units[kik].routeTarget >= 0 && units[kik].deliveryTurns > 0
                                    && units[kik].buildTurns == 0) {
                                units[kik].deliveryTurns--;
                            }
                            if (units[kik].buildTurns == 0) {
                                boolean build = true;
                                boolean linkedBuild = false;
                                if (units[kik].autoSend && units[kik].routeTarget >= 0) {
                                    if (units[kik].deliveryTurns == 0) {
                                        jjj = units[kik].routeTarget;
                                        int ttt = integerSqrt((mapWidth - 1) * (mapWidth - 1) + (mapHeight - 1) * (mapHeight - 1));
                                        int iii = integerSqrt((units[kik].x - units[jjj].x) * (units[kik].x - units[jjj].x)
                                                + (units[kik].y - units[jjj].y) * (units[kik].y - units[jjj].y));
                                        units[kik].deliveryTurns = (byte) (2 + iii * 4 / ttt);
                                        linkedBuild = true;
                                    } else {
                                        build = false;
                                    }
                                } else {
                                    jjj = kik;
                                }
                                if (build) {
                                    if (sides[activePlayer].countAt((byte) (units[jjj].x + 1), (byte) (units[jjj].y + 2)) < 6) {
                                        sides[activePlayer].addArmy(units[kik].production[units[kik].productionSlot],
                                                (byte) (units[jjj].x + 1), (byte) (units[jjj].y + 2));
                                        units[kik].buildTurns = buildTimes[units[kik].production[units[kik].productionSlot]];
                                    } else {
                                        units[kik].buildTurns++;
                                        if (!sides[activePlayer].computer) {
                                            if (linkedBuild) {
                                                sides[activePlayer].deliveryFailed = true;
                                                isBankrupt2[jjj] = true;
                                                // no room at the linked town, build at home
                                                byte drr = kik;
                                                if (sides[activePlayer].countAt((byte) (units[drr].x + 1), (byte) (units[drr].y + 2)) < 6) {
                                                    sides[activePlayer].addArmy(units[kik].production[units[kik].productionSlot],
                                                            (byte) (units[drr].x + 1), (byte) (units[drr].y + 2));
                                                    units[kik].buildTurns = buildTimes[units[kik].production[units[kik].productionSlot]];
                                                }
                                            } else {
                                                isBankrupt[jjj] = true;
                                                sides[activePlayer].noRoom = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                activePlayer = 0;
            }
            if (activePlayer == activePlayer2) {
                mode = 1;
                dialogs[5] = new Dialog(midlet);
                dialogs[5].setDialog(5, 0, 0, width - 1, height - 1, (byte) 1, GameTexts.messageTexts[18]);
                dialogs[5].showMessage(levelTitle + " \n \n " + aiUnitCount / 2 + ". " + GameTexts.messageTexts[19]
                        + " \n \n " + GameTexts.messageTexts[20] + " ", (height - 1) / 2 - 36 - 7, (byte) 6);
                sides[activePlayer].townsSold = false;
                for (byte x = 0; x < unitCount; x++) {
                    if (recruited[x] && units[x].side == activePlayer2) {
                        sides[activePlayer].townsSold = true;
                        break;
                    }
                }
                sides[activePlayer].unitsDisbanded = false;
                for (byte x = 0; x < 12; x++) {
                    if (noMoney[activePlayer2][x] > 0) {
                        sides[activePlayer].unitsDisbanded = true;
                        break;
                    }
                }
                if (sides[activePlayer].noRoom || sides[activePlayer].deliveryFailed) {
                    dialogs[4] = new Dialog(midlet);
                    dialogs[4].setDialog(4, panelX, panelY, panelWidth, panelHeight, (byte) 0, GameTexts.messageTexts[15]);
                    String menux = "";
                    if (sides[activePlayer].noRoom) {
                        menux = GameTexts.messageTexts[16] + " ";
                        for (byte i = 0; i < unitCount; i++) {
                            if (isBankrupt[i] && units[i].side == activePlayer2) {
                                menux = menux + " \n " + GameTexts.townNames[units[i].townIndex];
                            }
                        }
                        if (sides[activePlayer].deliveryFailed) {
                            menux = menux + " \n  \n ";
                        }
                    }
                    if (sides[activePlayer].deliveryFailed) {
                        menux = menux + GameTexts.messageTexts[17] + " ";
                        for (byte i = 0; i < unitCount; i++) {
                            if (isBankrupt2[i] && units[i].side == activePlayer2) {
                                menux = menux + " \n " + GameTexts.townNames[units[i].townIndex] + " ";
                            }
                        }
                    }
                    dialogs[4].addItem(GameTexts.buttonLabels[0],
                            (dialogs[4].width - boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                    GameTexts.buttonLabels[0].length())) / 2,
                            dialogs[4].height - 20, 0);
                    dialogs[4].showMessage(menux, 28, (byte) 5);
                }
                if (sides[activePlayer].townsSold || sides[activePlayer].unitsDisbanded) {
                    dialogs[1] = new Dialog(midlet);
                    dialogs[1].setDialog(1, panelX, panelY, panelWidth, panelHeight, (byte) 0, GameTexts.messageTexts[0]);
                    String menux = "";
                    if (sides[activePlayer].townsSold) {
                        menux = GameTexts.messageTexts[1] + " ";
                        for (byte i = 0; i < unitCount; i++) {
                            if (recruited[i] && units[i].side == activePlayer2) {
                                menux = menux + " \n " + GameTexts.townNames[units[i].townIndex] + " " + 10 + " gp";
                            }
                        }
                        if (sides[activePlayer].unitsDisbanded) {
                            menux = menux + " \n  \n ";
                        }
                    }
                    if (sides[activePlayer].unitsDisbanded) {
                        menux = menux + GameTexts.messageTexts[2] + " ";
                        for (byte x = 0; x < 12; x++) {
                            if (noMoney[activePlayer2][x] > 0) {
                                menux = menux + " \n " + noMoney[activePlayer2][x] + " " + GameTexts.unitNames[17 + x] + " ";
                            }
                        }
                    }
                    dialogs[1].addItem(GameTexts.buttonLabels[0],
                            (dialogs[1].width - boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                    GameTexts.buttonLabels[0].length())) / 2,
                            dialogs[1].height - 20, 0);
                    dialogs[1].showMessage(menux, 28, (byte) 5);
                }
                startAction(5);
            } else if (sides[activePlayer].computer) {
                prepareAiTurn();
                aiTask.reset();
                aiThread = new Thread(aiTask);
                aiThread.start();
            }
        } else {
            dialogs[5] = new Dialog(midlet);
            if (loser != activePlayer2) {
                dialogs[5].setDialog(5, 0, 0, width - 1, height - 1, (byte) 1, GameTexts.messageTexts[27]);
                dialogs[5].showMessage(GameTexts.messageTexts[28] + " \n \n " + aiUnitCount / 2 + ". " + GameTexts.messageTexts[19]
                        + " \n " + GameTexts.messageTexts[30] + computeScore() + " \n \n" + GameTexts.messageTexts[20] + " ",
                        27, (byte) 10);
                bonusActive = true;
                confirmed = false;
                if (musicOn) {
                    playMidi(2);
                }
            } else {
                dialogs[5].setDialog(5, 0, 0, width - 1, height - 1, (byte) 1, GameTexts.messageTexts[26]);
                dialogs[5].showMessage(GameTexts.messageTexts[29] + " \n \n " + aiUnitCount / 2 + ". " + GameTexts.messageTexts[19]
                        + " \n \n " + GameTexts.messageTexts[20] + " ", 27, (byte) 10);
                confirmed = true;
                bonusActive = false;
                if (musicOn) {
                    playMidi(1);
                }
            }
            startAction(5);
        }
        busy = false;
        repaint();
        System.gc();
    }

    private void onMapKey(byte index, byte x, byte y, byte touchEvent) {
        byte oldS = sides[index].lastSelected;
        // touch on the map
        if (sides[activePlayer].visible[x][y] && touchEvent == 0) {
            boolean skip = false;
            for (int i = 0; i < unitCount && !skip; i++) {
                if ((x >= units[i].x && x <= units[i].x + 2 && y == units[i].y
                        || units[i].y % 2 == 1 && x >= units[i].x && x <= units[i].x + 3 && y == units[i].y + 1
                        || units[i].y % 2 == 0 && x >= units[i].x - 1 && x <= units[i].x + 2 && y == units[i].y + 1
                        || x >= units[i].x && x <= units[i].x + 2 && y == units[i].y + 2) && units[i].side == activePlayer
                        && (x != units[i].x + 1 || y != units[i].y + 2)) {
                    selectedUnit = (byte) i;
                    menuIndex = 0;
                    startAction(100);
                    skip = true;
                }
            }
            if (!skip) {
                // selected piece touched again
                if (sides[index].selectedArmy != -1 && sides[index].occupied[x][y]
                        && x == sides[index].armies[sides[index].selectedArmy].x
                        && y == sides[index].armies[sides[index].selectedArmy].y
                        && sides[index].countAt(x, y) > 1) {
                    layoutPopup(x, y);
                    sortStack();
                    showStackPopup();
                }
                if (sides[index].selectedArmy == -1 && sides[index].occupied[x][y]) {
                    sides[index].selectedArmy = sides[index].findBestAt(x, y);
                } else if (sides[index].selectedArmy != -1) {
                    // attack pending
                    if ((controller.mode == 1 && controller.targetX == x && controller.targetY == y
                            || controller.mode != 1 && x == controller.cursorX && y == controller.cursorY)
                            && sides[index].selectedArmy == controller.unitIndex && index == controller.side && hasSelection) {
                        if (!controller.moving && hasSelection) {
                            attackDone = false;
                            actionDone = false;
                            Thread t = new Thread(controller);
                            t.start();
                        }
                    } else if (!blocked2[x][y]) {
                        planMove(x, y, index, sides[index].selectedArmy);
                    } else if (activePlayer == 0 && musicOn) {
                        playMidi(0);
                    }
                }
            }
        }
        // left button
        if (touchEvent == 1) {
            if (hasSelection) {
                hasSelection = false;
                attackDone = false;
                actionDone = false;
            } else if (sides[index].selectedArmy != -1) {
                attackDone = false;
                sides[index].ready = false;
                oldS = sides[index].selectedArmy;
                sides[index].selectedArmy = -1;
            } else {
                // select the next piece that can still move
                byte i = oldS;
                do {
                    if (i < sides[index].armyCount - 1) {
                        i++;
                    } else {
                        i = 0;
                    }
                } while ((sides[index].armies[i] == null || sides[index].armies[i].leader >= 0 || groupMoves(index, i) <= 0
                        || townAtArmy(index, i) != -1) && oldS != i);
                if (sides[index].armies[i] != null && sides[index].armies[i].leader < 0 && groupMoves(index, i) > 0
                        && townAtArmy(index, i) == -1) {
                    oldS = i;
                    centerView(sides[index].armies[i].x, sides[index].armies[i].y);
                    cursorX = (byte) (sides[index].armies[i].x - offsetX2);
                    cursorY = (byte) (sides[index].armies[i].y - offsetY2);
                    sides[index].selectedArmy = i;
                    if (sides[index].countAt(sides[index].armies[i].x, sides[index].armies[i].y) == 1) {
                        sides[index].ready = true;
                    }
                }
            }
        }
        // right button, open dialog
        if (touchEvent == 2) {
            if (sides[index].ready && sides[index].selectedArmy != -1
                    && sides[index].armies[sides[index].selectedArmy] != null) {
                byte x2 = sides[index].selectedArmy;
                byte iii2 = sides[index].armies[sides[index].selectedArmy].type;
                dialogs[2] = new Dialog(midlet);
                dialogs[2].setDialog(2, 0, panelY, width - 1, panelHeight, (byte) 0, GameTexts.unitNames[iii2]);
                dialogs[2].showMessage(GameTexts.messageTexts[12] + attackValues[iii2]
                        + " \n " + GameTexts.messageTexts[13] + defenseValues[iii2]
                        + " \n " + GameTexts.messageTexts[4] + unitMoves[iii2]
                        + " \n " + GameTexts.messageTexts[10] + groupMoves(index, x2)
                        + " \n " + GameTexts.messageTexts[11] + sides[index].armies[x2].experience
                        + " \n " + GameTexts.messageTexts[8] + upkeepCosts[iii2]
                        + " \n " + GameTexts.messageTexts[9] + GameTexts.unitBonusTexts[unitAbilities[iii2]] + " ",
                        27, (byte) 6);
                dialogs[2].addItem(GameTexts.buttonLabels[0], 20, dialogs[2].height - 12 - 5, 0);
                dialogs[2].addItem(GameTexts.buttonLabels[16], width / 2 + 14, dialogs[2].height - 12 - 5, 1);
                dialogs[2].mode = 1;
                action = 2;
                mode = 3;
            } else if (!controller.moving) {
                action = -1;
                introFrame = 0;
                introStep = 1;
                dialogOpen = true;
                mode = 4;
            }
        }
        // center on the selected piece
        if (touchEvent == 3 && sides[0].selectedArmy != -1 && sides[0].armies[sides[0].selectedArmy] != null) {
            centerView(sides[0].armies[sides[0].selectedArmy].x, sides[0].armies[sides[0].selectedArmy].y);
            cursorX = (byte) (sides[index].armies[sides[0].selectedArmy].x - offsetX2);
            cursorY = (byte) (sides[index].armies[sides[0].selectedArmy].y - offsetY2);
        }
        sides[index].lastSelected = oldS;
    }

    private void useBoldFont() {
        graphics.setFont(boldFont);
    }

    private void usePlainFont() {
        graphics.setFont(smallFont);
    }

    private void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("goldenWarStore", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            try {
                out.writeByte(difficulty);
                out.writeBoolean(musicOn);
                out.writeByte(aiRiskLevel);
                out.writeInt(score);
                for (byte i = 0; i < 1; i++) {
                    out.writeBoolean(enabledOptions[i]);
                }
            } catch (IOException e) {
            }
            byte[] data = stream.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private void startNewGame() {
        cheatIndex = 0;
        bonusActive = false;
        confirmed = false;
        paused = false;
        fogEnabled = true;
        repaint();
        serviceRepaints();
        hasSelection = false;
        stopMenuMusic();
        activePlayer = 0;
        levelTitle = GameTexts.menuOptions[1][1];
        aiEnabled = false;
        generateMap();
        sides = new Side[3];
        sides[0] = new Side(midlet, (byte) 0);
        sides[1] = new Side(midlet, (byte) 1);
        sides[2] = new Side(midlet, (byte) 2);
        aiUnitCount = 1;
        dialogOpen = false;
        mode = 1;
        action = -1;
        sides[1].computer = true;
        initAi((byte) 1);
        initVisibility();
        // mark the tiles covered by towns
        blocked2 = new boolean[mapWidth][mapHeight];
        for (byte i = 0; i < unitCount; i++) {
            for (byte j = 0; j < 3; j++) {
                blocked2[units[i].x + j][units[i].y] = true;
                blocked2[units[i].x + j][units[i].y + 2] = true;
            }
            int shift = 0;
            if (units[i].y % 2 == 0) {
                shift = -1;
            }
            for (byte j = 0; j < 4; j++) {
                blocked2[units[i].x + j + shift][units[i].y + 1] = true;
            }
            blocked2[units[i].x + 1][units[i].y + 2] = false;
        }
        for (byte i = 0; i < unitCount; i++) {
            if (units[i].side == activePlayer2) {
                centerView(units[i].x, units[i].y);
                break;
            }
        }
        cursorSpeed = 6;
        cursorTimer = 1;
        fogEnabled = false;
        dialogOpen = false;
        mode = 1;
        action = -1;
        initLayout();
        startAnimation();
    }

    // Inicializuje RMS store. Prvy run vytvori zaznam s nastaveniami a prazdne sloty,
    // dalsi run nacita nastavenia zo zaznamu 1.
    public final void initGame() {
        try {
            // Otvor store (vytvori ho, ak neexistuje)
            recordStore = RecordStore.openRecordStore ("goldenWarStore", true);
            if (recordStore.getNumRecords() == 0) {

                // data vzdy vkladam do zaznamu ako proudy bytov
                ByteArrayOutputStream bos = null;
                bos = new ByteArrayOutputStream ();
                DataOutputStream dout = new DataOutputStream (bos);

                // uloz nastavenia hry
                try {
                    dout.writeByte (difficulty);
                    dout.writeBoolean (musicOn);

                    dout.writeByte (0);
                    dout.writeInt (0);

                    // obsadenost slotov
                    for (byte i = 0; i <  1; i++) {
                        dout.writeBoolean (false);
                    } // for

                } catch (IOException ioe) {   }

                byte[] outputBytes =  bos.toByteArray ();
                recordStore.addRecord (outputBytes, 0, outputBytes.length);

                // prazdne sloty pre ulozene hry
                for (byte i = 0; i <  1; i++) {
                    recordStore.addRecord (outputBytes, 0, outputBytes.length);
                } // for

                drawLoadProgress ();
            } else {
                try {
                    // nacitaj data zo zaznamu 1
                    byte[] buff = recordStore.getRecord (1);
                    ByteArrayInputStream bin =  new ByteArrayInputStream (buff);
                    DataInputStream din = new DataInputStream (bin);

                    difficulty = din.readByte ();
                    musicOn =  din.readBoolean ();
                    aiRiskLevel = din.readByte ();
                    score = din.readInt ();

                    // nacitaj obsadenost slotov
                    for (byte id = 0; id <  1; id++) {
                        enabledOptions[id] =  din.readBoolean ();
                    } // for

                } catch (IOException ex) { }
            } // if
            recordStore.closeRecordStore ();
        } catch (RecordStoreException e) {   }
        drawLoadProgress ();
        sides = new Side [4];
        sides [0] = new Side (midlet, (byte) 0);
        sides [1] = new Side (midlet, (byte) 1);

        sides [2] = new Side (midlet, (byte) 2);

    }

    private int computeScore () {
        int score2 = mapWidth * mapHeight + unitCount * 100 + sides[0].gold - aiUnitCount * 10;
        if (score2 > 30000) {
            score2 = 30000;
        }
        if (score2 > score) {
            score = score2;
        }
        saveSettings ();
        return score2;
    }

    private void saveSlot (String text, byte id) {
        try {

            // vymaz zaznam (len ak je uz obsadeny)
            if (enabledOptions [id] == true) {
                deleteSlot (id);
            } // if

            // otvor store (vytvori ho, ak neexistuje)
            recordStore = RecordStore.openRecordStore ("goldenWarStore", true);

            try {
                ByteArrayOutputStream bos = null;
                // nastav vystupny proud
                bos = new ByteArrayOutputStream ();

                DataOutputStream dout = new DataOutputStream (bos);

                dout.writeUTF (text); // nazov slotu na zaciatok


                dout.writeInt (aiUnitCount);
                dout.writeBoolean (aiEnabled);
                dout.writeByte (cursorSpeed);
                dout.writeByte (cursorTimer);

                if (!aiEnabled) {
                    // vloz rozmery mapy
                    dout.writeByte (mapWidth);
                    dout.writeByte (mapHeight);
                    // vloz teren po stlpcoch
                    for (byte x = 0; x < mapWidth; x++) {
                        for (byte y = 0; y < mapHeight; y++) {
                            dout.writeByte (terrain [x][y]);
                        }
                    }

                    dout.writeByte (unitCount);
                    for (byte id2 = 0; id2 < unitCount; id2++) {
                        dout.writeByte (units [id2].side);
                        dout.writeByte (units [id2].x);
                        dout.writeByte (units [id2].y);
                        dout.writeByte (units [id2].size);
                    }
                }

                dout.writeByte (aiLevel);

                // stav vsetkych jednotiek
                dout.writeByte (unitCount);
                for (byte id2 = 0; id2 < unitCount; id2++) {
                    dout.write (new byte [] {units [id2].size, units [id2].x, units [id2].y, units [id2].side,
                                units [id2].productionSlot, units [id2].buildTurns, units [id2].routeTarget, units [id2].deliveryTurns, units [id2].townIndex});
                    dout.write (units [id2].production);
                    dout.writeBoolean (units [id2].upgraded);
                    dout.writeBoolean (units [id2].sold);
                    dout.writeBoolean (units [id2].autoSend);
                }


                for (byte playerId = 0; playerId < 3; playerId++) {
                    dout.write (sides [playerId].armyCount);

                    // informacia o discovered/visible status (full map)
                    for (byte x = 0; x < mapWidth; x++) {
                        for (byte y = 0; y < mapHeight; y++) {
                            dout.writeBoolean (sides [playerId].visible [x][y]);
                        }
                    }


                    // uloz finance na jednej strane
                    dout.writeInt (sides [playerId].gold);

                    // objekty strany
                    for (byte id2 = 0; id2 < sides [playerId].armyCount; id2++) {
                        if (sides [playerId].armies [id2] == null) {
                            // objekt neexistuje
                            dout.writeBoolean (false);
                        } else {
                            // objekt existuje
                            dout.writeBoolean (true);
                            dout.writeByte (sides [playerId].armies [id2].type);
                            dout.writeByte (sides [playerId].armies [id2].x);
                            dout.writeByte (sides [playerId].armies [id2].y);
                            dout.writeByte (sides [playerId].armies [id2].leader);

                            dout.writeByte (sides [playerId].armies [id2].strength);
                            dout.writeByte (sides [playerId].armies [id2].experience);
                            dout.write (sides [playerId].armies [id2].members);
                            dout.writeShort (sides [playerId].armies [id2].movePoints);
                        }
                    }

                }


                byte[] buff = bos.toByteArray ();
                recordStore.setRecord (id + 2, buff, 0, buff.length); // zaznam 1 su nastavenia, sloty zacinaju od 2
                enabledOptions [id] = true;
                messages [id] = text;

            } catch (IOException ioe) {   }
            recordStore.closeRecordStore ();
        } catch (RecordStoreException e) {   }

        saveSettings ();

    }


    private void deleteSlot (byte id) {
        try {
            // vymaz zaznam slotu
            recordStore = RecordStore.openRecordStore ("goldenWarStore", true);
            recordStore.setRecord (id + 2, new byte [2], 0, 1);
            enabledOptions [id] = false;
            messages[id] = GameTexts.messageTexts [22];
            recordStore.closeRecordStore ();

        } catch (RecordStoreException e) { System.out.println ("mazanie"); }
        saveSettings ();
    }


    // nacitaj ulozenu hru zo slotu
    private void loadSlot (byte id) {
        try {
            recordStore = RecordStore.openRecordStore ("goldenWarStore", true);

            try {
                // nacitaj data zo zaznamu 2+
                byte[] buff = recordStore.getRecord (id + 2);
                ByteArrayInputStream bin = new ByteArrayInputStream (buff);
                DataInputStream din = new DataInputStream (bin);

                din.readUTF ();

                aiUnitCount = din.readInt ();
                aiEnabled = din.readBoolean ();
                cursorSpeed = din.readByte ();
                cursorTimer = din.readByte ();

                if (aiEnabled == false) {
                    mapWidth = din.readByte ();
                    mapHeight = din.readByte ();
                    terrain = new byte [mapWidth][mapHeight];
                    for (byte x = 0; x < mapWidth; x++) {
                        for (byte y = 0; y < mapHeight; y++) {
                            terrain [x][y] = din.readByte ();
                        }
                    }

                    unitCount = din.readByte ();
                    units = new Unit [unitCount];
                    for (byte id2 = 0; id2 < unitCount; id2++) {
                        addTown (id2, din.readByte (), din.readByte (), din.readByte (), din.readByte ());
                    }

                }

                aiLevel = din.readByte ();


                if (aiEnabled == true) {
                    levelTitle = GameTexts.menuOptions [2][aiLevel - 1];
                } else {
                    levelTitle = GameTexts.menuOptions [1][1];
                }


                if (aiEnabled) {
                    loadLevel (aiLevel);
                }


                unitCount = din.readByte ();
                blocked2 = new boolean [mapWidth + 1][mapHeight + 1];
                for (byte id2 = 0; id2 < unitCount; id2++) {
                    units [id2].size = din.readByte ();
                    units [id2].x = din.readByte ();
                    units [id2].y = din.readByte ();
                    units [id2].side = din.readByte ();
                    units [id2].productionSlot = din.readByte ();
                    units [id2].buildTurns = din.readByte ();
                    units [id2].routeTarget = din.readByte ();
                    units [id2].deliveryTurns = din.readByte ();
                    units [id2].townIndex = din.readByte ();
                    din.read (units [id2].production, 0, 3);
                    units [id2].upgraded = din.readBoolean ();

                    units [id2].sold = din.readBoolean ();
                    units [id2].autoSend = din.readBoolean ();

                    // oznac policka obsadene jednotkou
                    for (byte id3 = 0; id3 < 3; id3++) {
                        blocked2 [units [id2].x + id3][units [id2].y] = true;
                        blocked2 [units [id2].x + id3][units [id2].y + 2] = true;
                    }
                    int offset = 0;
                    if (units [id2].y % 2 == 0){
                        offset = -1;
                    }
                    for (byte id3 = 0; id3 < 4; id3++) {
                        blocked2 [units [id2].x + id3 + offset][units [id2].y + 1] = true;
                    }
                    blocked2 [units [id2].x + 1][units [id2].y + 2] = false;

                }

                // nacitaj informacie o stranach

                for (byte playerId = 0; playerId < 3; playerId++) {
                    sides [playerId] = new Side (midlet, playerId);
                    if (playerId == 1) {
                        sides [playerId].computer = true;
                    }
                    sides [playerId].armyCount = din.readByte ();

                    // discovered/visible status (full map)
                    for (byte x = 0; x < mapWidth; x++) {
                        for (byte y = 0; y < mapHeight; y++) {
                            sides [playerId].visible [x][y] = din.readBoolean ();
                        }
                    }

                    // finance strany
                    sides [playerId].gold = din.readInt ();

                    // objekty strany
                    for (byte id2 = 0; id2 < sides [playerId].armyCount; id2++) {
                        // pozri ci objekt existuje
                        if (din.readBoolean () == true) {
                            sides [playerId].armies [id2] = Side.newArmy (din.readByte (), din.readByte (), din.readByte ());

                            sides [playerId].armies [id2].leader = din.readByte ();

                            sides [playerId].armies [id2].strength = din.readByte ();
                            sides [playerId].armies [id2].experience = din.readByte ();
                            din.read (sides [playerId].armies [id2].members, 0, 5);
                            sides [playerId].armies [id2].movePoints = din.readShort ();

                            // aktualizuj mapu obsadenosti terenu
                            sides [playerId].occupied [sides [playerId].armies [id2].x][sides [playerId].armies [id2].y] = true;
                        } // if
                    } // for
                } // for


                hasSelection = false;
                sides [0].selectedArmy = -1;

                initAi ((byte) 1);
                startAnimation ();

                // vycentruj kameru na prvej jednotke hraca
                for (byte id2 = 0; id2 < unitCount; id2++) {
                    if (units [id2].side == activePlayer2) {
                        centerView (units [id2].x, units [id2].y);
                        break;
                    } // if
                }


            } catch (IOException ex) {   }

            recordStore.closeRecordStore ();
        } catch (RecordStoreException ex) {     }

        bonusActive = false;
        cheatIndex = 0;
        confirmed = false;
        activePlayer = 0;
    }

    public final void recordAdded (RecordStore recordStore, int recordId) {
    }
    public final void recordChanged (RecordStore recordStore, int recordId) {
    }
    public final void recordDeleted (RecordStore recordStore, int recordId) {
    }

    private void initVisibility () {
        for (byte playerId = 0; playerId < 3; playerId++) {
            for (byte id = 0; id < sides [playerId].armyCount; id++) {
                if (sides [playerId].armies [id] != null) {
                    markVisible (playerId, sides [playerId].armies [id].x, sides [playerId].armies [id].y, (byte) 4);
                } // if

            }
        }

        for (byte id = 0; id < unitCount; id++) {
            if (units [id].side == 0) {
                sides [units [id].side].revealAround (id);
            }
        }


    }
    private void exitGame () {
        board.quit = true;
        if (!gameThread.isAlive ()) {
            midlet.notifyDestroyed ();
        } else {
            board.quit = true;
        }
    }


    // novy level: nacitaj mapu, priprav strany a spusti hru
    private void startLevel (byte id) {
        cheatIndex = 0;
        hasSelection = false;

        bonusActive = false;
        confirmed = false;
        aiEnabled = true;
        loadLevel (id);

        sides = new Side [3];
        sides [2] = new Side (midlet, (byte) 2);
        activePlayer = 0;

        levelTitle = GameTexts.menuOptions [2][id - 1];

        blocked2 = new boolean [mapWidth + 1][mapHeight];
        for (byte id2 = 0; id2 < unitCount; id2++) {
            // oznac policka obsadene jednotkou
            for (byte id3 = 0; id3 < 3; id3++) {
                blocked2 [units [id2].x + id3][units [id2].y] = true;
                blocked2 [units [id2].x + id3][units [id2].y + 2] = true;
            }
            int offset = 0;
            if (units [id2].y % 2 == 0){
                offset = -1;
            }
            for (byte id3 = 0; id3 < 4; id3++) {
                blocked2 [units [id2].x + id3 + offset][units [id2].y + 1] = true;
            }
            blocked2 [units [id2].x + 1][units [id2].y + 2] = false;

            // vycentruj pohlad na jednotky hraca
            if (units [id2].side == activePlayer2) {
                centerView (units [id2].x, units [id2].y);
            }
        }

        cursorSpeed = 6;
        cursorTimer = 1;

        sides [0] = new Side (midlet, (byte) 0);
        sides [0].gold = 100 ; // startovne financie
        sides [1] = new Side (midlet, (byte) 1);

        sides [1].gold = 100 ; // startovne financie

        sides [2] = new Side (midlet, (byte) 2);

        initVisibility ();
        initLayout ();
        dialogOpen = false;

        mode = 1;
        action = -1;
        sides [1].computer = true;

        initAi ((byte) 1);
        aiUnitCount = 1;
        startAnimation ();


    }



    private void resetGame () {
        drawLoadProgress ();
    }
    private void clampCursor () {
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorY >= viewRows - 1) {
            cursorY = (byte) (viewRows - 2);
        }
        // riadky s rovnakou paritou ako posun pohladu maju o policko viac
        int maxx = viewCols;
        if (((offsetY2) % 2 == 0) && (cursorY % 2 == 0) || (((offsetY2) % 2 == 1) && (cursorY % 2 == 1))) {
            maxx = viewCols;
        }
        else {
            maxx = viewCols - 1;
        }
        if (cursorX >= maxx) {
            cursorX = (byte) (maxx - 1);
        }
    }

    private void startAnimation () {
        Random gen = new Random ();
        cellStates = new byte [mapWidth][mapHeight];
        for (int i = 0; i < mapWidth; i++) {
            for (int i2 = 0; i2 < mapHeight; i2++) {
                cellStates [i][i2] = (byte) (((gen.nextInt ()) >>> 1) % 3);
            }
        } // for
        // herne vlakno sa spusta len raz
        if (!loaded) {
            board.quit = false;
            loaded = true;
            gameThread.start ();
        }
    }


    private void playMidi (int index) {
        try {
            if (bgmPlayer != null) {
                bgmPlayer.deallocate ();
                bgmPlayer.close ();
                bgmPlayer = null;
            }
            switch (index) {
                case 1:
                    bgmPlayer = Manager.createPlayer (this.getClass ().getResourceAsStream ("/b.mid"), "audio/x-mid");
                    break;
                case 2:
                    bgmPlayer = Manager.createPlayer (this.getClass ().getResourceAsStream ("/c.mid"), "audio/x-mid");
                    break;

                case 0:
                    bgmPlayer = Manager.createPlayer (this.getClass ().getResourceAsStream ("/a.mid"), "audio/x-mid");
                    break;

                case 3:
                    bgmPlayer = Manager.createPlayer (this.getClass ().getResourceAsStream ("/d.mid"), "audio/x-mid");
                    break;

            }
            bgmPlayer.realize ();
            bgmPlayer.prefetch ();
            if (volume != null) {
                volume.setLevel (100);
            }
            bgmPlayer.start ();
            System.gc ();

        } catch (Exception exception) {
            System.out.println (exception);
        }

    }

    private void playMenuMusic () {
        synchronized (this) {
            stopMenuMusic ();

            // hudba menu hra dookola
            if (musicOn) {
                try {
                    menuMusicPlayer = Manager.createPlayer (this.getClass ().getResourceAsStream ("/menu.mid"), "audio/midi");
                    menuMusicPlayer.realize ();
                    menuMusicPlayer.prefetch ();
                    menuMusicPlayer.setLoopCount (-1);
                    menuMusicPlayer.start ();
                    System.gc ();
                } catch (Exception exception) {
                }
            }
        }
    }


    private void stopMenuMusic () {
        synchronized (this) {
            if (musicOn) {
                try {
                    if (menuMusicPlayer != null) {
                        menuMusicPlayer.stop ();
                        menuMusicPlayer.deallocate ();
                        menuMusicPlayer.close ();
                        menuMusicPlayer = null;
                        System.gc ();
                    }
                } catch (MediaException me) {
                }
            }
        }
    }
}
