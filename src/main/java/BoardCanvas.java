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

/**
 * The game screen and most of the game logic: board and fog drawing, cursor input, the computer
 * player's planning, battles, town panels, the map overview, menus, level loading, map generation
 * and saving to the record store. Everything is drawn into backBuffer through graphics and copied
 * to the screen in paint. paint and several drawing helpers lock on this instance.
 */
public final class BoardCanvas extends Canvas implements RecordListener {

    public Ma midlet;

    public Thread gameThread;
    public AnimationTask animation;

    /**
     * 0, 1 or 2. It is cycled from the settings page and saved by saveSettings. Higher values
     * shorten the computer side's build times in planAiProduction and multiply side 1's income in
     * endTurn.
     */
    public byte difficulty = 0; // Уровень сложности

    public boolean loaded = false;

    /**
     * Index 0 is the human side (humanSide), 1 the computer side and 2 the neutral towns and their
     * pieces. Loops over sides stop at 3. initGame allocates four entries but fills only the first
     * three.
     */
    public Side sides[];
    /**
     * While true, paint only copies backBuffer and key events are ignored.
     */
    public boolean frozen = false;
    /**
     * Indexed [column][row]. True on the cells of a town footprint except its centre cell (x + 1,
     * y + 2). canMoveTo refuses these cells, and onMapKey plays a sound instead of planning a move
     * onto them.
     */
    public boolean townCells[][];

    public boolean running;

    public int width, height;

    /**
     * Map cell shown at the top-left of the board. centerView and the scroll keys keep it within 0
     * .. mapWidth - viewCols and 0 .. mapHeight - viewRows.
     */
    public int viewX = 0;
    public int viewY = 0;

    /**
     * Recomputed in the constructor from the fixed 132 × 176 screen: 132 / 16 = 8 columns and (176
     * - 12) / 12 = 13 rows.
     */
    public int viewCols = 11;
    public int viewRows = 14;

    /**
     * Id of the screen that receives keys in mode 3 and is drawn over the board. 50 is the main
     * menu, 80 the stack popup, 90 a battle, 100 the town panel, 101 slot replacement, 102 the
     * route target list, 110 the army list, 130 the treasury and 200 the map overview. Small ids
     * and 8 .. 13 name entries of dialogs. -1 means none.
     */
    public int action = -1;
    /**
     * Dialog drawn on top of action and given every key first; -1 when none. loadSavedGame uses it
     * to show dialog 6 over the main menu.
     */
    public int activeDialog = -1;

    public boolean menuBarOpen = false;

    public boolean mapShown = false;

    public Graphics graphics;

    public Image backBuffer;

    public KeyRepeater keyHandler;

    public Thread animThread;

    /**
     * Key handling state: 0 scrolls the view, 1 moves the cursor, 3 routes keys to action and 4
     * drives the menu bar. '*' toggles only between 0 and 1.
     */
    public byte mode;

    /**
     * Cursor position relative to viewX / viewY, not a map cell; add the view origin to get the
     * cell.
     */
    public byte cursorX;

    public byte cursorY;

    public byte cursorTurn;

    public byte mapWidth, mapHeight;

    /** Всего юнитов на игровом поле. */
    public byte unitCount;

    /**
     * Terrain type per [column][row]. readLevel maps '.' to 0, '~' to 1, '=' to 2, ';' to 3, 'H'
     * to 4 and 'X' to 9, and town centres are forced to 3. Types index defenseBonus, terrainCosts
     * and terrainColors, and type 5 is drawn as the hidden-cell tile.
     */
    public byte[][] terrain;

    public Image terrainImage;

    public Image townImage;

    public Image tabIcons;

    public Image arrowImage;

    public Image barIcons;

    public Image pathIcons;

    public Image stackBadgeImage;

    public Image rankBadges;

    public Image mapCursorImage;
    public Image sideFlags;
    public Image stateIcons;
    /**
     * Each entry is a town: it has a side, a size 0 .. 3, three production slots and a route
     * target. Pieces on the board are the armies of sides[]. A town at (x, y) covers three cells
     * on rows y and y + 2 and four on row y + 1. Its centre, where its pieces stand, is (x + 1, y
     * + 2).
     */
    public Unit[] units;

    public Image riverImage;

    public Image ammoBar;

    public Image battleRiverImage;

    public Image borderImage;

    /**
     * Cell bonus added to every piece's battle power, indexed by terrain type.
     */
    public static final byte[] defenseBonus = new byte[]{0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 3};
    /**
     * Cost to enter a cell, by terrain type. Type 4 is not looked up here: moveCostAt and
     * cellMoveCost charge the piece's full unitMoves allowance instead. All-terrain stacks pay 1
     * everywhere.
     */
    public static final byte[] terrainCosts = new byte[]{2, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * The three town tables are indexed by town size 0 .. 3, so a size must never pass 3. Every
     * size increase shown checks size < 3 first.
     */
    public static final byte[] townDefense = new byte[]{1, 2, 3, 4};
    public static final byte[] townSightRange = new byte[]{6, 8, 10, 12};
    public static final byte[] townIncome = new byte[]{20, 18, 16, 14};

    /**
     * Indexed by piece type 1 .. 17; type 0 is an empty placeholder. unitStrength feeds the
     * computer's threat sums. attackValues gives the attacker's power and the stack weights used
     * for targeting, and defenseValues gives the defender's power.
     */
    public static final byte[] unitStrength = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10, 10, 10, 10, 10, 10, 5};
    public static final byte[] attackValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10, 10, 10, 10, 10, 10, 5};
    public static final byte[] defenseValues = new byte[]{0, 1, 2, 3, 3, 5, 5, 6, 8, 8, 9, 10, 10, 10, 10, 10, 10, 3};

    /**
     * Move points a piece gets back each turn. This is also the whole cost of entering a type-4
     * cell.
     */
    public static final byte[] unitMoves = new byte[]{0, 12, 8, 10, 12, 8, 10, 12, 9, 10, 10, 12, 40, 35, 35, 40, 34, 10, 10};

    /**
     * Gold each piece costs per round in endTurn. When a side cannot pay, one of its towns is sold
     * or the piece is disbanded.
     */
    public static final byte[] upkeepCosts = new byte[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6};

    /**
     * Turns between two pieces from a town. For the computer side these are shortened by
     * difficulty.
     */
    public static final byte[] buildTimes = new byte[]{0, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 6, 6, 6, 6, 6, 0};
    /**
     * Gold paid when a town starts building a type from one of its slots.
     */
    public static final byte[] buildCosts = new byte[]{0, 2, 4, 6, 6, 6, 6, 7, 8, 10, 12, 18, 25, 23, 25, 23, 23, 25, 0};

    /**
     * One-off price to put a type into a town's production list. maxBuyableType relies on these
     * rising from type 3 to 11, and AI buying scans types 0 .. 11 taking the last affordable one.
     */
    public static final int[] unitPrices = new int[]{0, 10, 60, 100, 120, 200, 230, 270, 320, 380, 400, 500, 750, 700, 750, 720, 720, 750};

    public Image playerArmyImage;
    public Image enemyArmyImage;
    public Image neutralArmyImage;

    /**
     * Also an index into GameTexts.unitBonusTexts. A value of 6 marks a type as all-terrain in
     * isAllTerrain.
     */
    public static final byte[] unitAbilities = new byte[]{0, 0, 0, 6, 1, 5, 4, 6, 4, 2, 6, 6, 6, 2, 6, 5, 5, 2};

    /**
     * True while a planned path waits to be confirmed and drawn. A second press on the same target
     * starts the move.
     */
    public boolean pathPlanned;
    public GameController controller;

    public int panelX, panelY, panelWidth, panelHeight;
    public int tabWidth;
    public int titleHeight;
    /**
     * Index into units of the town whose panel is open.
     */
    public byte selectedUnit;
    public int contentTop, nameRowTop;

    /**
     * Type offered on the new-units tab. This is the middle icon of the carousel, recomputed by
     * drawNewUnitsTab from buyListStart.
     */
    public byte buyType;
    public Font boldFont, smallFont;
    public int menuIndex;
    /**
     * First type of the three-icon carousel, kept in 1 .. maxBuyableType().
     */
    public byte buyListStart;

    /**
     * Button picked on the route tab: 0 opens the target list, 1 toggles autoSend.
     */
    public byte routeChoice;
    /**
     * Production tab cursor: 0 .. 2 are the slots and 3 is the stop position.
     */
    public byte cursor;

    /**
     * Button picked on the upgrade tab: 0 upgrade, 1 sell.
     */
    public byte choiceIndex;
    public Font badgeFont;

    public int dialogX;
    public int dialogY;
    public byte entryIndex;
    /**
     * Side whose armies the army and treasury panels show; entryIndex is the army slot shown.
     */
    public byte activeSide;

    public int upkeepColX, movesColX;

    public static final int[] lineColors = new int[] {
            0xFFFFFF, 0x00FF00, 0x00A0FF, 0xFF9400, 0xCC2C2C, 0xFFE900
        };

    /**
     * Number of lineColors used before drawRoutes starts over. It must not exceed
     * lineColors.length.
     */
    public byte colorCount;

    /**
     * Side colours on the map overview, indexed by side 0 .. 2.
     */
    public static final int[] highlightColors = new int[] {
            0xFF0000, 0x0000FF, 0x808080
    };

    /**
     * Overview colour per terrain type. A type outside 0 .. 9 would run past this table.
     */
    public static final int[] terrainColors = new int[] {
            0x86E086, 0x389BFF, 0x008400, 0xCEB361, 0xFFFFFF,
            0x000000, 0x000000, 0x000000, 0x000000, 0x808080 // [9]: terrain 'X'
        };

    /**
     * Cells moved per scroll step on the overview: mapWidth / 10 - 1, but at least 1.
     */
    public byte scrollStep;
    /**
     * Side whose view the overview shows, covering fog, armies, production and routes.
     */
    public byte mapSide;

    public int miniX, miniY;
    public int miniW, miniH;

    public int thumbW, thumbH;
    /**
     * Overview page: 0 shows armies and town sizes, 1 routes, 2 production. The zero key cycles
     * it.
     */
    public byte mapView;
    /**
     * Top-left map cell of the part of the map the overview window shows.
     */
    public byte offsetX, offsetY;

    /**
     * Overview window size in cells (at most 26 × 31). frameCol, frameRow, frameCols and frameRows
     * are the white frame marking the board view inside the window.
     */
    public byte miniCols, miniRows, frameCol, frameRow;
    public byte frameCols;
    public byte frameRows;
    /**
     * Battle board layout (96 × 96 pixels, centred, set in loadImages). attackerArmy is the slot
     * of the attacking stack's leader.
     */
    public int barHeight, boardX, boardY, boardPixelW, boardPixelH, attackerArmy;
    public int battleX, battleY, attackerX, attackerY;
    public byte defenderSide, defenderSize;

    /**
     * Army slots taking part in a battle, six entries each, padded with -1. After sorting, index 0
     * fights first.
     */
    public byte[] defenderStack, attackerStack;
    public byte attackerSize, defenderCellBonus, attackerCellBonus, attackerSide;
    /**
     * Battle power per stack position. -1 marks a piece knocked out; drawBattleStacks skips it and
     * resolveBattle removes it.
     */
    public byte[] defenderPower, attackerPower;
    /**
     * Set when a battle result is on screen and waits for a key. finishAction(90) clears it and
     * wakes the computer player if it was waiting.
     */
    public boolean confirmPending;

    public int stackTop;
    public boolean showHit;
    public int hitX, hitY;
    /**
     * 0 while fighting, 1 once the outcome is known. drawStatus switches from cell bonuses to the
     * result text.
     */
    public byte battleStage;
    public boolean attackerWon;

    public byte defenderTerrain, attackerTerrain;
    public boolean defenderInTown;

    /**
     * Index of the town the defenders stand in, or -1.
     */
    public byte battleTown;
    /**
     * True when neither side is the human one. Such battles have no view change, no pauses and no
     * blinking.
     */
    public boolean hiddenBattle;

    public int frameColor;
    public Image battleTiles;

    /**
     * Items per menu-bar column, not counting the column title in menuLabels[column][0].
     */
    public static final int[] menuItemCounts = new int[]{1, 3, 3};
    /**
     * [column][0] is the bar title and [column][1 ..] are the drop-down items.
     */
    public String[][] menuLabels;
    public int[] menuLabelWidths, menuMaxWidths;
    public int menuColumn, menuItem;

    public int menuBarHeight, menuBarWidth;
    /**
     * One entry per army slot of the computer side, so armyCount must stay at or below 60. 100
     * means no order. A value below 50 is a town index to reinforce, so unitCount must stay below
     * 50. 55 holds. 65, 70, 75, 76, 77 and 80 are target searches handled in chooseArmyTarget.
     */
    public byte[] aiOrders;

    /**
     * Target cell chosen for each army slot; only meaningful where aiHasTarget is true.
     */
    public byte[] aiTargetX, aiTargetY;
    public byte aiBuyTown;

    /**
     * True when the last production pass bought a type. The next pass then moves on to another
     * town before buying again.
     */
    public boolean aiCommitted;
    /**
     * Per town. aiScores is the computer side's own strength near the town. aiThreats is the enemy
     * strength near the town for the computer's own towns, and the defence of the pieces inside
     * for other towns.
     */
    public short[] aiScores;
    public short[] aiThreats;

    /** Сторона, за которую сейчас ходит ИИ. */
    public byte aiSide;

    /**
     * Side the computer plays against; its armies are the ones counted as enemies. It stays 0 in
     * the shown code.
     */
    public byte aiOpponent;

    /**
     * Per army slot: whether aiTargetX / aiTargetY hold a target.
     */
    public boolean[] aiHasTarget;
    /**
     * Side whose turn it is, 0 or 1. Side 2 never gets a turn.
     */
    public byte activePlayer;

    /**
     * Incremented once per endTurn, starting at 1, so halfTurnCount / 2 is the round shown.
     * findLoser treats 9999 as a loss for the human side.
     */
    public int halfTurnCount;
    public byte humanSide;

    public byte enemySide;

    /**
     * True for the fixed campaign levels and false for generated maps. saveSlot writes terrain and
     * towns only for generated maps.
     */
    public boolean campaignMode;
    public byte campaignLevel;

    public int score;
    /**
     * Campaign levels won. Menu page 2 shows rows up to this index, one more level than won.
     */
    public byte levelsWon;

    /**
     * One save slot. Record 2 of the store holds it and record 1 holds the settings.
     */
    public boolean[] slotUsed;
    public String[] slotNames;

    public String levelTitle;

    public RecordStore recordStore;
    /**
     * While either is true, paint hides the cursor and the status bar shows a saving or loading
     * text.
     */
    public boolean savingGame, loadingGame;

    /**
     * Set when a search for the nearest enemy army found none, so chooseArmyTarget does not try
     * that search again for the same army.
     */
    public boolean noArmyTarget;

    /**
     * Row on the current menu page. menuPage selects the page 0 .. 5, and each page has
     * menuRowCounts rows.
     */
    public byte menuRow;

    public byte menuPage;

    public static final byte[] menuRowCounts = new byte[]{6, 4, 6, 3, 2, 3};

    public Image backgroundImage, cursorIcon, buttonImage;
    public Font titleFont;

    /**
     * Scratch for planMove and buildRoad: the open list, ordered by distances. Both are replaced
     * at the start of a search and set to null at the end.
     */
    public Vector pathQueue;
    public short[] distances;
    public int loadBarX;
    public Image imgIntro, imgLoad, imgBackdrop, imgLogo;

    public byte cheatIndex;
    /**
     * Key codes that must be entered in this order in cursor mode. checkCheat compares each key
     * with the entry at cheatIndex.
     */
    private static byte[] cheatCode = new byte[]{56, 51, 55, 54, 52, 54, 50, 56, 54, 55};
    public int boxX, boxY, boxWidth, boxHeight;

    /**
     * Town whose slots drawReplacePanel shows. boxCursor picks the slot 0 .. 2.
     */
    public int boxTown, boxCursor;

    public int listX, listY, listWidth;
    public int listHeight;

    /**
     * Target list settings: the list shows towns of listSide other than excludedIndex, starting
     * from listTop.
     */
    public int listHeaderH, excludedIndex;
    public int listSide, nameColX, sizeColX;

    public byte listTop;
    public int popupX, popupY, popupWidth, popupHeight;

    public byte stackCol, stackRow;
    public byte stackSide, listCount;
    public byte[] stackArmies;
    /**
     * One entry per stackArmies position: true when the piece is not in the leader's group.
     */
    public boolean[] ungrouped;
    public int stackCursor;

    /**
     * Dialog 0 is buying, 1 sales and disbandments, 2 piece info, 3 gold warnings, 4 production
     * problems, 5 turn start and game end, and 6 save and load messages. Dialogs 8 .. 13 are
     * full-screen story texts.
     */
    public Dialog[] dialogs;
    public boolean leftKeyHint, rightKeyHint;

    /**
     * Work arrays for generateMap. grid becomes terrain, and both are dropped afterwards.
     */
    public byte[][] grid;
    public boolean[][] blocked;
    /**
     * Generated map size in cells. mapSize 0, 1 and 2 give 31 × 31, 41 × 41 and 51 × 41.
     */
    public byte gridWidth, gridHeight, randomTownCount, mapSize;

    public boolean generatingMap;
    public Main aiTask;
    public Thread aiThread;

    public boolean gameWon, gameLost;
    /**
     * Turn at which neutral towns next raise a piece, and the type they raise. Both are reset to 6
     * and 1 for every new game and are saved with it.
     */
    public byte neutralSpawnTurn, neutralArmyType;
    public boolean busy, musicOn;

    /**
     * Animation frames: flagFrame picks the flag and stack badge frame, battleFrame the animated
     * battle tiles.
     */
    public byte flagFrame, battleFrame;
    /**
     * Animation frame 0 .. 2 per cell for terrain types 1 and 2, randomised in startAnimation.
     */
    public byte[][] cellStates;

    public Player soundPlayer; // Плеер звуковых эффектов
    public VolumeControl volume;
    public Player menuMusicPlayer;

    /**
     * Hex layout in pixels. Columns are 16 wide, odd map rows are shifted right by 8, and each row
     * sits 12 below the previous one, so tiles overlap vertically.
     */
    private static final int TILE_WIDTH = 16;
    private static final int TILE_ODD_OFFSET = 8;
    private static final int EVEN_X_OFFSET = 8, EVEN_Y_OFFSET = 12;

    private static final int BLACK_COLOR = 0x000000;
    private static final int WHITE_COLOR = 0xFFFFFF;
    private static final int YELLOW_COLOR = 0xFFFF00;

    private static final byte NO_SELECTION = -1;
    private static final byte PLAYER = 0;


    /**
     * Restarts the menu music when the screen comes back while the main menu (50) or screen 13 is
     * shown. Stopping first keeps only one player running.
     */
    public final void showNotify() {
        if (musicOn && (action == 50 || action == 13)) {
            stopMenuMusic();
            playMenuMusic();
        }
    }


    /**
     * Music is stopped whenever the canvas is hidden.
     */
    public final void hideNotify() {
        synchronized (this) {
            stopMenuMusic();
        }
    }

    /**
     * Score and threat arrays are sized to unitCount, so this must run after the towns of a level
     * or map exist.
     */
    private void initAi(byte side) {
        aiSide = side;
        aiScores = new short[unitCount];
        aiThreats = new short[unitCount];
        aiCommitted = false;
        aiBuyTown = 0;
    }

    /**
     * Production planning for the computer side, one pass over its towns, only while income
     * exceeds upkeep. An idle town starts the highest type in its slots that it can afford. A town
     * whose build has not ticked yet may switch to a better affordable type. Then one town, chosen
     * round robin, may buy a better type into its production list.
     */
    private void planAiProduction() {
        for (byte unit = 0; unit < unitCount; unit++) {
            if (this.units[unit].side != this.aiSide || this.sides[this.aiSide].totalIncome() <= this.sides[this.aiSide].totalUpkeep()) {
                continue;
            }
            if (this.units[unit].productionSlot == -1) {
                boolean upgraded = false;
                // The first affordable slot is taken, and every later affordable slot with a
                // higher type replaces it, so the highest affordable type wins. Only the final
                // choice is paid for.
                for (byte slot = 0; slot < 3; slot++) {
                    if (this.units[unit].production[slot] != -1 && buildCosts[this.units[unit].production[slot]] <= this.sides[this.aiSide].gold
                            && (upgraded && this.units[unit].production[this.units[unit].productionSlot] < this.units[unit].production[slot] || !upgraded)) {
                        this.units[unit].productionSlot = slot;
                        this.units[unit].buildTurns = buildTimes[this.units[unit].production[this.units[unit].productionSlot]];
                        // Difficulty 1 takes one turn off and difficulty 2 takes two, never below
                        // 1. A build time of 6 becomes 5 or 4; a build time of 2 becomes 1 at
                        // either level.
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
                    this.sides[this.aiSide].gold -= buildCosts[this.units[unit].production[this.units[unit].productionSlot]];
                }
            } else if (buildTimes[this.units[unit].production[this.units[unit].productionSlot]] == this.units[unit].buildTurns) {
                boolean upgraded = false;
                for (byte slot = 0; slot < 3; slot++) {
                    if (slot != this.units[unit].productionSlot && this.units[unit].production[slot] > this.units[unit].production[this.units[unit].productionSlot]
                            && buildCosts[this.units[unit].production[slot]] <= this.sides[this.aiSide].gold) {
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
                    this.sides[this.aiSide].gold -= buildCosts[this.units[unit].production[this.units[unit].productionSlot]];
                }
            }
            // Looks for the next town owned by the computer side. The search starts after
            // aiBuyTown when the last pass bought something or when aiBuyTown is no longer ours.
            // It wraps at unitCount and gives up after one full circle.
            byte start = this.aiBuyTown;
            boolean found = false;
            boolean searchDone = false;
            if (this.aiCommitted || this.units[this.aiBuyTown].side != this.aiSide) {
                while (!searchDone) {
                    this.aiBuyTown++;
                    if (this.aiBuyTown == start) {
                        searchDone = true;
                    }
                    if (this.aiBuyTown == this.unitCount) {
                        this.aiBuyTown = 0;
                    }
                    if (this.units[this.aiBuyTown].side == this.aiSide) {
                        searchDone = true;
                        found = true;
                    }
                }
            } else {
                found = true;
            }
            if (!found || this.sides[this.aiSide].gold < start || this.sides[this.aiSide].totalIncome() <= this.sides[this.aiSide].totalUpkeep()) {
                // Nothing is bought this time. aiCommitted is cleared so the same town is tried
                // again next pass if it is still ours.
                this.aiCommitted = false;
                continue;
            }
            // Highest type already in the town's slots, at least 1.
            byte maxLevel = 1;
            for (byte k = 0; k < 3; k++) {
                if (this.units[this.aiBuyTown].production[k] > maxLevel) {
                    maxLevel = this.units[this.aiBuyTown].production[k];
                }
            }
            // Highest type up to 11 whose price the gold covers. Prices rise with type, so this is
            // the last affordable one. With 250 gold, types up to 6 (230) qualify and bestLevel is
            // 6.
            byte bestLevel = 1;
            for (byte k = 0; k <= 11; k++) {
                if (unitPrices[k] <= this.sides[this.aiSide].gold) {
                    bestLevel = k;
                }
            }
            // A type is bought only if it is above the current best and above 2. It replaces the
            // lowest slot; an empty slot holds -1 and so is replaced first.
            if (bestLevel > maxLevel && bestLevel > 2) {
                byte minLevel = 20;
                byte minSlot = 0;
                for (byte k = 0; k < 3; k++) {
                    if (this.units[this.aiBuyTown].production[k] < minLevel) {
                        minLevel = this.units[this.aiBuyTown].production[k];
                        minSlot = k;
                    }
                }
                this.units[this.aiBuyTown].production[minSlot] = bestLevel;
                this.sides[this.aiSide].gold -= unitPrices[bestLevel];
                this.aiCommitted = true;
            } else {
                this.aiCommitted = false;
            }
        }
    }

    /**
     * Order matters. Production spends gold first. Then every army's order is reset to 100 and
     * every town's scores to 0. Then assessTowns fills the scores and defence orders that
     * assignArmyOrders reads.
     */
    private void prepareAiTurn() {
        planAiProduction();
        for (byte unit = 0; unit < this.sides[this.aiSide].armyCount; unit++) {
            this.aiOrders[unit] = 100;
            this.aiHasTarget[unit] = false;
        }
        for (byte unit = 0; unit < this.unitCount; unit++) {
            this.aiScores[unit] = 0;
            this.aiThreats[unit] = 0;
        }
        assessTowns();
        assignArmyOrders();
    }


    /**
     * Called per army slot of the computer side. noArmyTarget is reset for each army, so a failed
     * enemy-army search only affects the retries for that army.
     */
    public final void planArmyMove(byte unit) {
        if (this.sides[this.aiSide].armies[unit] != null) {
            this.noArmyTarget = false;
            chooseArmyTarget(unit);
        }

        System.gc();
    }

    /**
     * Straight-line distance in raw column and row numbers, rounded down; the row stagger is
     * ignored. (0, 0) to (3, 4) gives 5.
     */
    private short cellDistance(byte x1, byte y1, byte x2, byte y2) {
        return (short) integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Выбирает цель хода юнита ИИ по его коду в aiOrders:
     * меньше 50 — индекс юнита на поле, 55 — стоять на месте, 65, 70, 75–77, 80 — разные режимы поиска цели.
     */
    private void chooseArmyTarget(byte unit) {
        // Only stack leaders and single pieces (leader below 0) with an order other than 100 are
        // planned; followers move with their leader.
        if (this.sides[this.aiSide].armies[unit].leader < 0 && this.aiOrders[unit] != 100) {

            // Order 65: the nearest own town whose centre holds fewer than six of our pieces. If
            // none is found the order becomes 70.
            if (this.aiOrders[unit] == 65) {
                short bestDist = 1000;
                byte bestIndex = -1;
                for (byte k = 0; k < this.unitCount; k++) {

                    short dist;
                    if (this.units[k].side == this.aiSide && (dist = cellDistance((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2), this.sides[this.aiSide].armies[unit].x, this.sides[this.aiSide].armies[unit].y)) < bestDist && this.sides[this.aiSide].countAt((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2)) < 6) {
                        bestDist = dist;
                        bestIndex = k;
                    }
                }
                if (bestIndex != -1) {
                    this.aiTargetX[unit] = (byte) (this.units[bestIndex].x + 1);
                    this.aiTargetY[unit] = (byte) (this.units[bestIndex].y + 2);
                    this.aiHasTarget[unit] = true;
                } else {
                    this.aiOrders[unit] = 70;
                }
            }

            if (this.aiOrders[unit] == 55) {
                this.aiHasTarget[unit] = false;
            }

            // An order below 50 is a town index. The army goes to that town's centre if both
            // stacks together fit into six. If it is already there it holds (55); otherwise it
            // hunts enemy armies instead (70).
            if (this.aiOrders[unit] < 50) {
                if (this.sides[this.aiSide].countAt(this.units[this.aiOrders[unit]].x, this.units[this.aiOrders[unit]].y) + this.sides[this.aiSide].countAt(this.sides[this.aiSide].armies[unit].x, this.sides[this.aiSide].armies[unit].y) <= 6) {
                    this.aiTargetX[unit] = (byte) (this.units[this.aiOrders[unit]].x + 1);
                    this.aiTargetY[unit] = (byte) (this.units[this.aiOrders[unit]].y + 2);
                    this.aiHasTarget[unit] = true;
                } else if (this.sides[this.aiSide].armies[unit].x == this.units[this.aiOrders[unit]].x + 1 && this.sides[this.aiSide].armies[unit].y == this.units[this.aiOrders[unit]].y + 2) {
                    this.aiHasTarget[unit] = false;
                    this.aiOrders[unit] = 55;
                } else {
                    this.aiOrders[unit] = 70;
                }
            }

            // Order 70: the nearest enemy army. When the opponent has none, the order becomes 75,
            // and noArmyTarget keeps the retries below from returning to this search.
            if (this.aiOrders[unit] == 70 && !this.noArmyTarget) {
                byte bestIndex = -1;
                short bestDist = 1000;

                for (byte k = 0; k < this.sides[this.aiOpponent].armyCount; k++) {

                    short dist;
                    if (this.sides[this.aiOpponent].armies[k] != null && (dist = cellDistance(this.sides[this.aiSide].armies[unit].x, this.sides[this.aiSide].armies[unit].y, this.sides[this.aiOpponent].armies[k].x, this.sides[this.aiOpponent].armies[k].y)) < bestDist) {
                        bestIndex = k;
                        bestDist = dist;
                    }
                }

                if (bestIndex != -1) {
                    this.aiTargetX[unit] = this.sides[this.aiOpponent].armies[bestIndex].x;
                    this.aiTargetY[unit] = this.sides[this.aiOpponent].armies[bestIndex].y;
                    this.aiHasTarget[unit] = true;
                } else {
                    this.aiOrders[unit] = 75;
                    this.noArmyTarget = true;
                }
            } else if (this.noArmyTarget) {
                this.aiHasTarget[unit] = false;
                this.aiOrders[unit] = 55;
            }

            // Orders 75, 76 and 77 look for towns not owned by the computer side. threat is the
            // attack weight of the whole stack, attack + 1 per piece: a type-5 leader with one
            // type-3 member gives 6 + 4 = 10.
            if (this.aiOrders[unit] == 75 || this.aiOrders[unit] == 76 || this.aiOrders[unit] == 77) {
                short bestDist = 1000;
                byte bestIndex = -1;
                short threat = (short) (attackValues[this.sides[this.aiSide].armies[unit].type] + 1);
                for (byte k = 0; k < 5; k++) {
                    byte partner;
                    if ((partner = this.sides[this.aiSide].armies[unit].members[k]) != -1 && this.sides[this.aiSide].armies[partner] != null) {
                        threat += attackValues[this.sides[this.aiSide].armies[partner].type] + 1;
                    }
                }

                for (byte k = 0; k < this.unitCount; k++) {

                    short dist;
                    // 75 and 77 take the nearest such town. 76 takes the nearest town whose
                    // aiThreats, the defence inside, is below threat. Until halfTurnCount reaches
                    // unitCount, 76 also requires the town to be on side 1.
                    if (this.units[k].side != this.aiSide && (this.halfTurnCount >= this.unitCount || this.units[k].side == 1 || this.aiOrders[unit] != 76) && ((dist = cellDistance((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2), this.sides[this.aiSide].armies[unit].x, this.sides[this.aiSide].armies[unit].y)) < bestDist && (this.aiOrders[unit] == 75 || this.aiOrders[unit] == 77) || threat > this.aiThreats[k] && dist < bestDist && this.aiOrders[unit] == 76)) {
                        bestDist = dist;
                        bestIndex = k;
                    }
                }

                if (bestIndex != -1) {
                    // 77 only commits when the stack outweighs the town's defence; otherwise it
                    // falls back to 80.
                    if (this.aiOrders[unit] != 77 || threat > this.aiThreats[bestIndex]) {
                        this.aiTargetX[unit] = (byte) (this.units[bestIndex].x + 1);
                        this.aiTargetY[unit] = (byte) (this.units[bestIndex].y + 2);
                        this.aiHasTarget[unit] = true;
                    } else {
                        this.aiOrders[unit] = 80;
                    }
                } else if (this.aiOrders[unit] == 76 || this.aiOrders[unit] == 77 || this.noArmyTarget) {
                    this.aiOrders[unit] = 80;
                } else {
                    this.aiOrders[unit] = 70;

                    chooseArmyTarget(unit);
                }
            } else if (this.noArmyTarget) {
                this.aiHasTarget[unit] = false;
                this.aiOrders[unit] = 55;
            }

            // Order 80 retreats to the nearest own town with room for the whole stack: the stack's
            // pieces plus those already there must stay below 6. It is skipped when the cell one
            // row above is part of a town footprint, as it is for a stack standing on a town
            // centre.
            if (this.aiOrders[unit] == 80 && !this.townCells[this.sides[this.aiSide].armies[unit].x][this.sides[this.aiSide].armies[unit].y - 1]) {
                byte support = 1;
                for (byte k = 0; k < 5; k++) {
                    byte partner;
                    if ((partner = this.sides[this.aiSide].armies[unit].members[k]) != -1 && this.sides[this.aiSide].armies[partner] != null) {
                        support++;
                    }
                }

                short bestDist = 1000;
                byte bestIndex = -1;
                for (byte k = 0; k < this.unitCount; k++) {

                    short dist;
                    if (this.units[k].side == this.aiSide && (dist = cellDistance(this.sides[this.aiSide].armies[unit].x, this.sides[this.aiSide].armies[unit].y, (byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2))) < bestDist && this.sides[this.aiSide].countAt((byte) (this.units[k].x + 1), (byte) (this.units[k].y + 2)) + support < 6) {
                        bestIndex = k;
                        bestDist = dist;
                    }
                }
                if (bestIndex != -1) {
                    this.aiHasTarget[unit] = true;

                    this.aiTargetX[unit] = (byte) (this.units[bestIndex].x + 1);
                    this.aiTargetY[unit] = (byte) (this.units[bestIndex].y + 2);
                } else {
                    // No town has room, so the army hunts again (70) and is replanned.
                    this.aiOrders[unit] = 70;

                    chooseArmyTarget(unit);
                }
            }
        }
    }

    /**
     * Town assessment for the computer side, using a 15 × 15 box (strictly within 7 cells) around
     * each town centre. For its own towns: a size-0 town is raised to 1 for free and marked
     * upgraded. aiThreats sums unitStrength of the enemy armies in the box, and a threatened town
     * not yet upgraded this round grows by one size up to 3, also for free. aiScores sums the
     * computer's own armies in the box, and when the town is threatened those armies are ordered
     * to defend it. For other towns, aiThreats is the defence of the pieces on the centre.
     */
    private void assessTowns() {
        for (byte index = 0; index < unitCount; index++) {
            if (units[index].side == aiSide) {
                if (units[index].size == 0) {
                    units[index].size++;
                    units[index].upgraded = true;
                }
                aiThreats[index] = 0;
                byte slotIndex;
                for (slotIndex = 0; slotIndex < sides[aiOpponent].armyCount; slotIndex++) {
                    if (sides[aiOpponent].armies[slotIndex] != null) {
                        if (sides[aiOpponent].armies[slotIndex].x > units[index].x + 1 - 8
                                && sides[aiOpponent].armies[slotIndex].x < units[index].x + 1 + 8
                                && sides[aiOpponent].armies[slotIndex].y > units[index].y + 2 - 8
                                && sides[aiOpponent].armies[slotIndex].y < units[index].y + 2 + 8) {
                            aiThreats[index] = (short) (aiThreats[index] + unitStrength[sides[aiOpponent].armies[slotIndex].type]);
                        }
                    }
                }
                if (aiThreats[index] > 0 && !units[index].upgraded && units[index].size < 3) {
                    units[index].size++;
                }
                aiScores[index] = 0;
                for (slotIndex = 0; slotIndex < sides[aiSide].armyCount; slotIndex++) {
                    if (sides[aiSide].armies[slotIndex] != null) {
                        if (sides[aiSide].armies[slotIndex].x > units[index].x + 1 - 8
                                && sides[aiSide].armies[slotIndex].x < units[index].x + 1 + 8
                                && sides[aiSide].armies[slotIndex].y > units[index].y + 2 - 8
                                && sides[aiSide].armies[slotIndex].y < units[index].y + 2 + 8) {
                            aiScores[index] = (short) (aiScores[index] + unitStrength[sides[aiSide].armies[slotIndex].type]);
                            if (aiThreats[index] > 0) {
                                // The town index is stored as the order. chooseArmyTarget reads it
                                // as "reinforce town" because it is below 50.
                                aiOrders[slotIndex] = index;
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
                            // Each defender counts defenseValues + 2 + town size: two type-3
                            // pieces in a size-1 town give (3 + 2 + 1) × 2 = 12.
                            aiThreats[index] = (short) (aiThreats[index] + (defenseValues[sides[sideIdx].armies[slotIndex].type] + 2 + units[index].size));
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the situation around each free army of the computer side into an order code for
     * chooseArmyTarget. Holding armies (55) and followers are skipped.
     */
    private void assignArmyOrders() {
        // Update move list
        for (byte index = 0; index < sides[aiSide].armyCount; index++) {
            if (sides[aiSide].armies[index] != null && sides[aiSide].armies[index].leader < 0
                    && (aiOrders[index] != 55 || aiOrders[index] == 100)) {
                boolean canVisit = true;
                boolean isOccupied = false;
                byte k;
                // is one of our towns standing on this cell
                for (k = 0; k < unitCount; k++) {
                    if (units[k].side == aiSide
                            && units[k].x + 1 == sides[aiSide].armies[index].x
                            && units[k].y + 2 == sides[aiSide].armies[index].y) {
                        isOccupied = true;
                        break;
                    }
                }
                // On an own town with room, the army stays to garrison it. On a full town it is
                // pushed out with 75 if it had a search order. The stack on the town is regrouped
                // when this army is still ungrouped.
                if (isOccupied) {
                    if (sides[aiSide].countAt(sides[aiSide].armies[index].x, sides[aiSide].armies[index].y) < 6) {
                        canVisit = false;
                    } else {
                        if (aiOrders[index] > 55) {
                            aiOrders[index] = 75;
                        }
                    }
                    if (sides[aiSide].armies[index].leader == -1) {
                        linkGroup(sides[aiSide].armies[index].x, sides[aiSide].armies[index].y, aiSide);
                    }
                }

                // Away from own towns, strength within 7 cells decides. If outnumbered or equal,
                // the army retreats (80); if stronger, it hunts armies (70); with no enemy around,
                // it goes for the nearest town (77). The army's own strength is part of
                // ownStrength.
                if (canVisit && aiOrders[index] != 75) {
                    // compare strengths around this cell
                    short enemyStrength = 0;
                    short ownStrength = 0;
                    for (k = 0; k < sides[aiOpponent].armyCount; k++) {
                        if (sides[aiOpponent].armies[k] != null) {
                            if (sides[aiOpponent].armies[k].x
                                    > sides[aiSide].armies[index].x - 8
                                    && sides[aiOpponent].armies[k].x
                                    < sides[aiSide].armies[index].x + 8
                                    && sides[aiOpponent].armies[k].y
                                    > sides[aiSide].armies[index].y - 8
                                    && sides[aiOpponent].armies[k].y
                                    < sides[aiSide].armies[index].y + 8) {
                                enemyStrength += unitStrength[sides[aiOpponent].armies[k].type];
                            }
                        }
                    }
                    for (k = 0; k < sides[aiSide].armyCount; k++) {
                        if (sides[aiSide].armies[k] != null) {
                            if (sides[aiSide].armies[k].x
                                    > sides[aiSide].armies[index].x - 8
                                    && sides[aiSide].armies[k].x
                                    < sides[aiSide].armies[index].x + 8
                                    && sides[aiSide].armies[k].y
                                    > sides[aiSide].armies[index].y - 8
                                    && sides[aiSide].armies[k].y
                                    < sides[aiSide].armies[index].y + 8) {
                                ownStrength += unitStrength[sides[aiSide].armies[k].type];
                            }
                        }
                    }
                    if (enemyStrength >= ownStrength) {
                        aiOrders[index] = 80;
                    } else if (enemyStrength < ownStrength) {
                        aiOrders[index] = 70;
                    }
                    if (enemyStrength == 0) {
                        aiOrders[index] = 77;
                    }
                } else {
                    // Garrisoned army with a search order: the stack is regrouped and looks for a
                    // town whose defence it outweighs.
                    if (aiOrders[index] > 55) {
                        // search nearest unit weaker than this group
                        byte target = -1;
                        short moveCosts = 1000;
                        // the loop continues from the slot returned here
                        index = linkGroup(sides[aiSide].armies[index].x, sides[aiSide].armies[index].y, aiSide);
                        short power = 0;
                        power += attackValues[sides[aiSide].armies[index].type] + 1;
                        for (byte q = 0; q < 5; q++) {
                            if (sides[aiSide].armies[index].members[q] != -1) {
                                if (sides[aiSide].armies[sides[aiSide].armies[index].members[q]] != null) {
                                    power += attackValues[sides[aiSide].armies[sides[aiSide].armies[index].members[q]].type] + 1;
                                }
                            }
                        }
                        // Nearest town not owned by us whose aiThreats is below the stack's power.
                        for (k = 0; k < unitCount; k++) {
                            if (units[k].side != aiSide) {
                                short moveCost = cellDistance((byte) (units[k].x + 1),
                                        (byte) (units[k].y + 2),
                                        sides[aiSide].armies[index].x,
                                        sides[aiSide].armies[index].y);
                                if (moveCost < moveCosts) {
                                    if (power > aiThreats[k]) {
                                        moveCosts = moveCost;
                                        target = k;
                                    }
                                }
                            }
                        }
                        if (target != -1) {
                            // Once halfTurnCount + 2 reaches unitCount, the stack attacks outright
                            // (77); before that it uses the stricter 76 search.
                            if (unitCount <= halfTurnCount + 2) {
                                aiOrders[index] = 77;
                            } else {
                                aiOrders[index] = 76;
                            }
                        }
                    }
                }
            } else {
                //already done
                if (aiOrders[index] > 50) {
                    aiOrders[index] = 100;
                }
            }
        }
    }

    /**
     * Main menu pages. Rows are 17 pixels apart from y = 30, and the selected row is drawn with
     * cursorIcon. Page 2 (campaign levels) hides levels past levelsWon but always shows row 5. The
     * settings pages choose each label from the current value.
     */
    private void drawMenuScreen() {
        //draw background
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(titleFont);
        graphics.setColor(0xCC6600);
        byte index;
        for (index = 0; index < menuRowCounts[menuPage]; index++) {
            byte idx = index;
            if (menuPage != 2 || index <= levelsWon || index == 5) {
                // Page 3 (random map): row 0 shows the label of the current mapSize, and rows 1
                // and 2 use labels 3 and 4.
                if (menuPage == 3) {
                    if (index == 0) {
                        idx = mapSize;
                    } else {
                        idx = (byte) (index + 2);
                    }
                } else {
                    if (menuPage == 4) {
                        graphics.drawString(new StringBuffer().append(score).toString(), width / 2, 33, Graphics.HCENTER
                                | Graphics.TOP);
                    } else {
                        // Page 5 (settings): row 0 shows label 0 or 1 for music on or off, row 1
                        // labels 2 .. 4 for the difficulty, and row 2 label 5.
                        if (menuPage == 5) {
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
                if (menuRow == index) {
                    graphics.drawImage(cursorIcon, width / 2,
                            30 + index * 17, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(GameTexts.menuOptions[menuPage][idx],
                            width / 2,
                            30 + index * 17 + 3, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawImage(buttonImage, width
                            / 2,
                            30 + index * 17, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(0x990000);
                    graphics.drawString(GameTexts.menuOptions[menuPage][idx],
                            width / 2, 30 + index * 17 + 3, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(0xCC6600);
                }
                if (menuPage == 3) {
                    // Banner shown across the bottom while generateMap runs. startNewGame repaints
                    // with generatingMap set before generating, so the banner appears.
                    if (generatingMap) {
                        graphics.setColor(0xE7E0C6);
                        graphics.fillRect(0, height - titleFont.getHeight() - 6, width, titleFont.getHeight() + 6);
                        graphics.setColor(0xCC6600);
                        graphics.drawString(GameTexts.actionLabels[1],
                                width / 2,
                                height - 3, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {

                        if (menuPage == 1 && loadingGame) {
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

    /**
     * Fills the menu bar texts and measures them. menuBarWidth is only ever increased here, so
     * this runs once. It ends with one step of the loading bar.
     */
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
        // Bar width is the sum of the titles plus 18 pixels of margins.
        for (k = 0; k < 3; k++) {
            menuBarWidth = menuBarWidth + menuLabelWidths[k];
        }
        menuBarWidth = menuBarWidth + 12;
        menuBarWidth += 6;
        // Widest drop-down item per column, used to size and place the drop-down.
        for (k = 0; k < 3; k++) {
            for (int i = 1; i <= menuItemCounts[k]; i++) {
                if (smallFont.charsWidth(menuLabels[k][i].toCharArray(), 0, menuLabels[k][i].length()) > menuMaxWidths[k]) {
                    menuMaxWidths[k] = smallFont.charsWidth(menuLabels[k][i].toCharArray(), 0, menuLabels[k][i].length());
                }
            }
        }
        drawLoadProgress();
    }

    /**
     * Runs the highlighted drop-down item. Column 0 ends the turn. Column 1 opens the army list,
     * the treasury or the map overview. Column 2 loads, saves or returns to the main menu.
     */
    private void handleMenuAction() {
        switch (menuColumn) {
            case 0:
                switch (menuItem) {
                    case 1:
                        menuBarOpen = false;
                        mode = 1;
                        endTurn();
                        break;
                }
                break;
            case 1:
                switch (menuItem) {
                    case 1:
                        menuBarOpen = false;
                        startAction(110);
                        break;
                    case 2:
                        menuBarOpen = false;
                        startAction(130);
                        break;
                    case 3:
                        menuBarOpen = false;
                        startAction(200);
                        break;
                }
                break;
            case 2:
                switch (menuItem) {
                    case 1:
                        menuBarOpen = false;
                        dialogs[6] = new Dialog(midlet);
                        dialogs[6].setDialog(6, (width - 100) / 2, (height - 50) / 2, 100, 50, (byte) 1, "");

                        // The repaint is serviced before the load so the loading text shows;
                        // loadSlot then blocks this thread until done. Dialog mode 2 or 3 makes
                        // dispatchAction close the message with finishAction(6).
                        if (slotUsed[0]) {
                            loadingGame = true;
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
                            loadingGame = false;
                            // After loading, the cursor starts in the middle of the view.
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
                        menuBarOpen = false;
                        // Same pattern as loading: show the saving text, then write the single
                        // slot.
                        savingGame = true;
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
                        savingGame = false;
                        startAction(6);
                        break;
                    case 3:
                        menuRow = 0;
                        menuPage = 0;
                        menuBarOpen = false;
                        // running lets the main menu's first row resume this game instead of
                        // loading the save.
                        running = true;
                        startAction(50);
                        break;
                    case 4:
                        for (byte k = 0; k < mapWidth; k++)
                            for (byte kk = 0; kk < mapHeight; kk++) {
                                sides[0].visible[k][kk] = true;
                            }
                        if (campaignLevel != 3) {
                            for (byte k = 0; k < unitCount; k++) {
                                this.units[k].side = 0;
                            }
                            for (byte k = 0; k < sides[1].armyCount; k++) {
                                sides[1].armies[k] = null;
                            }
                        } else {
                            units[13].side = 0;
                        }
                        menuBarOpen = false;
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
                        menuBarOpen = false;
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
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(0, 0, width - 1, menuBarHeight + 1);
        // high marker
        highlightMenu(menuColumn, true);
        // labels
        graphics.setColor(BLACK_COLOR);
        int l = 5;
        for (int k = 0; k < 3; k++) {
            graphics.drawString(menuLabels[k][0], l, 4, Graphics.TOP | Graphics.LEFT);
            l = l + 5 + menuLabelWidths[k];
        }
        // drop-down menu
        drawSubmenu(menuColumn);
    }

    /**
     * Title x positions follow drawMenuBar: each title takes its width plus 5 pixels, starting at
     * 5.
     */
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
            if (menuColumn > 0) {
                menuColumn--;
                menuItem = 1;
            }
        } else {
            //right
            if (menuColumn < 2) {
                menuColumn++;
                menuItem = 1;
            }

        }
        repaint();
    }

    /**
     * The drop-down sits under its title but is moved left when it would run past the screen's
     * right edge. highlightSubmenuItem repeats the same placement.
     */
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
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(X + 2,
                menuBarHeight, 10 + menuMaxWidths[menuIndex], menuBarHeight * menuItemCounts[menuIndex]);
        //high submenu
        highlightSubmenuItem(menuColumn, menuItem, true);
        //labels
        graphics.setColor(BLACK_COLOR);
        // Item i (1-based in menuLabels) is drawn on bar row i, menuBarHeight pixels apart.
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

    /**
     * menuItem stays in 1 .. menuItemCounts[menuColumn]. Direction 0 moves up and anything else
     * moves down.
     */
    private void moveSubmenuCursor(int direction) {
        highlightSubmenuItem(menuColumn, 2, true);
        if (direction == 0) {
            //up
            if (menuItem > 1) {
                menuItem--;
            }
        } else {
            //down
            if (menuItem < menuItemCounts[menuColumn]) {
                menuItem++;
            }

        }
    }


    /**
     * Collects and sorts the attacking and defending stacks of a fight.
     * */
    public final void prepareBattle(byte side, int slot, int x, int y, boolean flag) {
        confirmPending = false;
        this.attackerArmy = slot;
        attackerSide = side;
        battleX = x;
        battleY = y;
        byte entry;
        // The defender is the first side with a piece on the battle cell, so the caller must pass
        // a cell another side occupies.
        for (entry = 0; entry < 3; entry++) {
            if (sides[entry].occupied[battleX][battleY]) {
                defenderSide = entry;
                break;
            }
        }
        byte temp = 0;
        // At most six defenders are collected, and the rest of the arrays is padded with -1.
        for (entry = 0; entry < sides[defenderSide].armyCount; entry++) {
            if (sides[defenderSide].armies[entry] != null) {
                if (sides[defenderSide].armies[entry].x == battleX
                        && sides[defenderSide].armies[entry].y == battleY) {
                    defenderStack[temp] = entry;
                    defenderPower[temp] = 0;
                    temp++;
                }
                if (temp == 6) {
                    break;
                }
            }
        }
        defenderSize = temp;
        if (temp <= 5) {
            for (; temp < 6; temp++) {
                defenderStack[temp] = -1;
                defenderPower[temp] = -1;
            }
        }
        // Bubble sort by type, lower first. Among equal types, a piece with at least its
        // neighbour's experience moves back, so lower experience fights earlier. The weakest
        // pieces meet first.
        for (byte index = 0; index < defenderSize; index++) {
            for (byte q = 0; q < defenderSize - index - 1; q++) {
                if (sides[defenderSide].armies[defenderStack[q]].type > sides[defenderSide].armies[defenderStack[q + 1]].type) {
                    byte swap = defenderStack[q];
                    defenderStack[q] = defenderStack[q + 1];
                    defenderStack[q + 1] = swap;
                } else if (sides[defenderSide].armies[defenderStack[q]].type == sides[defenderSide].armies[defenderStack[q + 1]].type) {
                    if (sides[defenderSide].armies[defenderStack[q]].experience >= sides[defenderSide].armies[defenderStack[q + 1]].experience) {
                        byte swap = defenderStack[q];
                        defenderStack[q] = defenderStack[q + 1];
                        defenderStack[q + 1] = swap;
                    }
                }
            }
        }
        // The attacking leader is always in the stack, followed by up to five live members.
        attackerStack[0] = (byte) (attackerArmy);
        temp = 1;
        for (entry = 0; entry < 5; entry++) {
            if (sides[attackerSide].armies[attackerArmy].members[entry] != -1) {
                if (sides[attackerSide].armies[sides[attackerSide].armies[attackerArmy].members[entry]] != null) {
                    attackerStack[temp] = sides[attackerSide].armies[attackerArmy].members[entry];
                    attackerPower[temp] = 0;
                    temp++;
                }
            }
        }
        attackerX = sides[attackerSide].armies[attackerArmy].x;
        attackerY = sides[attackerSide].armies[attackerArmy].y;
        attackerSize = temp;
        for (; temp < 6; temp++) {
            attackerStack[temp] = -1;
            attackerPower[temp] = -1;
        }
        for (byte index = 0; index < attackerSize; index++) {
            for (byte q = 0; q < attackerSize - index - 1; q++) {
                if (sides[attackerSide].armies[attackerStack[q]].type > sides[attackerSide].armies[attackerStack[q + 1]].type) {
                    byte swap = attackerStack[q];
                    attackerStack[q] = attackerStack[q + 1];
                    attackerStack[q + 1] = swap;
                } else if (sides[attackerSide].armies[attackerStack[q]].type == sides[attackerSide].armies[attackerStack[q + 1]].type) {
                    if (sides[attackerSide].armies[attackerStack[q]].experience >= sides[attackerSide].armies[attackerStack[q + 1]].experience) {
                        byte swap = attackerStack[q];
                        attackerStack[q] = attackerStack[q + 1];
                        attackerStack[q + 1] = swap;
                    }
                }
            }
        }
        // The defence bonus comes from the defender's cell, or from the town size when the first
        // defender stands on a town centre: a size-2 town gives townDefense[2] = 3.
        defenderTerrain = terrain[battleX][battleY];
        defenderInTown = false;
        battleTown = townAtArmy(defenderSide, defenderStack[0]);
        if (battleTown != -1) {
            defenderTerrain = 10;
            defenderInTown = true;
        }
        attackerTerrain = terrain[attackerX][attackerY];
        if (defenderTerrain == 10) {
            defenderCellBonus = townDefense[units[battleTown].size];
        } else {
            defenderCellBonus = defenseBonus[defenderTerrain];
        }
        attackerCellBonus = defenseBonus[attackerTerrain];
        battleStage = 0;
        // Battles without the human side are resolved without drawing or pausing.
        if (defenderSide == humanSide || attackerSide == humanSide) {
            hiddenBattle = false;
        } else {
            hiddenBattle = true;
        }
        leftKeyHint = false;
        rightKeyHint = false;
    }


    /**
     * Calculate scores of both stacks
     * */

    private void computeAttackScores() {
        for (byte k = 0; k < defenderSize; k++) {
            defenderPower[k] = 0;
            defenderPower[k] += defenderCellBonus;
            defenderPower[k] += defenseValues[sides[defenderSide].armies[defenderStack[k]].type];
            switch (sides[defenderSide].armies[defenderStack[k]].type) {
                case 1:
                    if (terrain[battleX][battleY] == 0) {
                        defenderPower[k] += 1;
                    }
                    break;
                case 2:
                    if (terrain[battleX][battleY] == 0) {
                        defenderPower[k] += 2;
                    }
                    break;

                case 3:
                    if (terrain[battleX][battleY] == 2) {
                        defenderPower[k] += 1;
                    }
                    break;
                case 4:
                    if (defenderInTown) {
                        defenderPower[k] += 2;
                    }
                    break;
            }
            defenderPower[k] += rankBonus(defenderSide, defenderStack[k]);
        }
        boolean doubled = false;
        for (byte k = 0; k < attackerSize; k++) {
            attackerPower[k] = 0;
            attackerPower[k] += attackerCellBonus;
            attackerPower[k] += attackValues[sides[attackerSide].armies[attackerStack[k]].type];
            switch (sides[attackerSide].armies[attackerStack[k]].type) {
                case 1:
                    if (terrain[attackerX][attackerY] == 0) {
                        attackerPower[k] += 1;
                    }
                    break;
                case 2:
                    if (terrain[attackerX][attackerY] == 0) {
                        attackerPower[k] += 2;
                    }

                    break;
                case 3:
                    if (terrain[attackerX][attackerY] == 2) {
                        attackerPower[k] += 1;
                    }
                    break;
                case 5:
                    // applied only once per fight
                    if (defenderInTown && !doubled) {
                        // A type-5 attacker against a town takes 2 off the defenders' cell bonus
                        // and off every defender's power, floored at 0. All six entries are
                        // lowered, so padding past defenderSize changes from -1 to 0. Only the
                        // first defenderSize entries are read afterwards.
                        defenderCellBonus -= 2;
                        for (byte q = 0; q < 6; q++) {
                            defenderPower[q] -= 2;
                            if (defenderCellBonus < 0) {
                                defenderCellBonus = 0;
                            }
                            if (defenderPower[q] < 0) {
                                defenderPower[q] = 0;
                            }
                        }
                        doubled = true;
                    }
                    break;
            }
            attackerPower[k] += rankBonus(attackerSide, attackerStack[k]);
        }
    }

    /**
     * Shows the hit marker over one stack position for half a second, then hides it for half a
     * second. onAttack marks the attacker column. pos 0 .. 2 is the inner column and 3 .. 5 the
     * outer one, each row 21 pixels lower. Sleeps on the calling thread.
     */
    private void blink(final boolean onAttack, final byte pos) {
        if (onAttack) {
            if (pos > 2) {
                hitX = (boardX + 4);
                hitY = (boardY + stackTop);
            } else {
                hitX = (boardX + boardPixelW / 2 - 21);
                hitY = (boardY + stackTop);
            }
        } else if (pos > 2) {
            hitX = (boardX + boardPixelW - 21);
            hitY = (boardY + stackTop);
        } else {
            hitX = (boardX + boardPixelW / 2 + 4);
            hitY = (boardY + stackTop);
        }
        repaint();
        hitY += (pos % 3 * 21);
        showHit = true;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
        }
        showHit = false;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Resolves a battle set up by prepareBattle. For the human side it shows the battle screen and
     * pauses, then leaves confirmPending set so the result stays until a key is pressed.
     */
    public final void resolveBattle() {
        confirmPending = false;
        if (!hiddenBattle) {
            centerView((byte) battleX, (byte) battleY);
            mode = 3;
            action = 90;
            if (musicOn) {
                playMidi(3);
            }
        }
        computeAttackScores();
        if (!hiddenBattle) {
            repaint();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex2) {
            }
        }
        // Paired units wear each other down until one of the two drops out
        byte def = 0, att = 0;
        // def counts beaten attacking pieces and indexes attackerStack; att does the same for
        // defenderStack. The loop ends when one stack has no piece left.
        while (def < attackerSize && att < defenderSize) {
            // Each round, both pieces lose the other's power at the same time. Strength 10 with
            // power 6 against strength 10 with power 4: after two rounds the attacker has 2 and
            // the defender -2.
            while (sides[attackerSide].armies[attackerStack[def]].strength > 0 && sides[defenderSide].armies[defenderStack[att]].strength > 0) {
                sides[attackerSide].armies[attackerStack[def]].strength -= defenderPower[att];
                sides[defenderSide].armies[defenderStack[att]].strength -= attackerPower[def];
            }
            // The piece with more strength left wins, and a tie counts as a loss for the attacker.
            // A winner at 0 or below is set back to 1 so it survives.
            if (sides[attackerSide].armies[attackerStack[def]].strength > sides[defenderSide].armies[defenderStack[att]].strength) {
                defenderPower[att] = -1;
                if (sides[attackerSide].armies[attackerStack[def]].strength <= 0) {
                    sides[attackerSide].armies[attackerStack[def]].strength = 1;
                }
                if (!hiddenBattle) {
                    blink(false, att);
                }
                att++;
            } else {
                attackerPower[def] = -1;
                if (sides[defenderSide].armies[defenderStack[att]].strength <= 0) {
                    sides[defenderSide].armies[defenderStack[att]].strength = 1;
                }
                if (!hiddenBattle) {
                    blink(true, def);
                }
                def++;
            }
        }
        // The attacker wins if it still has a piece when the defenders run out.
        attackerWon = def != attackerSize;
        battleStage = 1;
        // Knocked-out pieces are removed only after all duels, so the stack arrays stay valid
        // during the fight.
        for (byte i = 0; i < def; i++) {
            if (attackerPower[i] == -1) {
                removeArmy(attackerSide, attackerStack[i]);
            }
        }
        // Surviving attackers whose leader was removed become single pieces.
        for (byte i = def; i < attackerSize; i++) {
            if (sides[attackerSide].armies[attackerStack[i]].leader < 0) {
                continue;
            }
            if (sides[attackerSide].armies[sides[attackerSide].armies[attackerStack[i]].leader] == null) {
                sides[attackerSide].armies[attackerStack[i]].leader = -1;
            }
        }
        for (byte i = 0; i < att; i++) {
            if (defenderPower[i] == -1) {
                removeArmy(defenderSide, defenderStack[i]);
            }
        }
        for (byte i = att; i < defenderSize; i++) {
            if (sides[defenderSide].armies[defenderStack[i]].leader >= 0 && sides[defenderSide].armies[sides[defenderSide].armies[defenderStack[i]].leader] == null) {
                sides[defenderSide].armies[defenderStack[i]].leader = -1;
            }
            // A surviving defending leader compacts its member list so the remaining members sit
            // at the front.
            if (sides[defenderSide].armies[defenderStack[i]].leader == -2) {
                byte free = 0;
                for (byte slot = 0; slot < 5; ++slot) {
                    if (sides[defenderSide].armies[defenderStack[i]].members[slot] != -1 && sides[defenderSide].armies[defenderStack[i]] != null) {
                        sides[defenderSide].armies[defenderStack[i]].members[free] = sides[defenderSide].armies[defenderStack[i]].members[slot];
                        sides[defenderSide].armies[defenderStack[i]].members[slot] = -1;
                        ++free;
                    } else {
                        sides[defenderSide].armies[defenderStack[i]].members[slot] = -1;
                    }
                }
            }
        }
        // The winning attacker takes the cell. All survivors move there and gain experience up to
        // 5, the old cell is freed if empty, the stack is regrouped and a town changes owner.
        if (attackerWon) {
            sides[defenderSide].occupied[battleX][battleY] = false;
            sides[attackerSide].occupied[battleX][battleY] = true;
            for (byte i = 0; i < 6; ++i) {
                if (attackerStack[i] != -1) {
                    if (sides[attackerSide].armies[attackerStack[i]] != null) {
                        sides[attackerSide].armies[attackerStack[i]].x = (byte) battleX;
                        sides[attackerSide].armies[attackerStack[i]].y = (byte) battleY;
                        if (sides[attackerSide].armies[attackerStack[i]].experience < 5) {
                            ++sides[attackerSide].armies[attackerStack[i]].experience;
                        }
                    }
                }
            }
            if (sides[attackerSide].countAt((byte) attackerX, (byte) attackerY) == 0) {
                sides[attackerSide].occupied[attackerX][attackerY] = false;
            }
            linkGroup((byte) battleX, (byte) battleY, attackerSide);
            if (defenderInTown) {
                assignUnit(battleTown, attackerSide);
            }
        } else {
            // A repelled attack leaves the attacker's pieces where they were. Survivors on the
            // defended cell gain experience up to 4 and are regrouped.
            if (sides[attackerSide].countAt((byte) attackerX, (byte) attackerY) <= 0) {
                sides[attackerSide].occupied[attackerX][attackerY] = false;
            }
            for (byte i = 0; i < sides[defenderSide].armyCount; ++i) {
                if (sides[defenderSide].armies[i] != null) {
                    if (sides[defenderSide].armies[i].x == battleX && sides[defenderSide].armies[i].y == battleY) {
                        if (sides[defenderSide].armies[i].experience < 4) {
                            ++sides[defenderSide].armies[i].experience;
                        }
                    }
                }
            }
            linkGroup((byte) battleX, (byte) battleY, defenderSide);
        }
        repaint();
        serviceRepaints();
        // Holds the result until the player presses a key. When the computer player runs a hidden
        // battle, it is woken straight away instead.
        confirmPending = true;
        if (hiddenBattle && aiTask.busy) {
            confirmPending = false;
            aiTask.wake();
        } else if (musicOn) {
            // Win music plays when side 0 won, and loss music otherwise.
            if ((attackerWon && attackerSide == 0) || (!attackerWon && defenderSide == 0)) {
                playMidi(2);
            } else {
                playMidi(1);
            }
        }
    }

    /**
     * Draws one 16 × 16 battle tile. Types 1 and 2 come from animated sheets at column
     * battleFrame; other types come from battleTiles at column type.
     */
    private void drawBattleTile(final byte type, final int x, final int y) {
        synchronized (this) {
            graphics.setClip(x, y, 16, 16);
            if (type == 1) {
                graphics.drawImage(battleRiverImage, x - battleFrame * 16, y, 20);
            } else if (type == 2) {
                graphics.drawImage(borderImage, x - battleFrame * 16, y, 20);
            } else {
                graphics.drawImage(battleTiles, x - type * 16, y, 20);
            }
            graphics.setClip(0, 0, width, height);
        }
    }

    /**
     * Fills one half of the battle board: side 1 is the left (attacker) half, anything else the
     * right half. The case is the terrain type. Case 2 draws a special top row above type-0 tiles,
     * and case 10 one above type-3 tiles. With the 96-pixel board, each half is 3 tiles wide and 6
     * high.
     */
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
        if (showHit) {
            drawSprite((byte) 2, hitX, hitY);
        }
    }

    private void drawBattleBoard() {
        synchronized (this) {
            drawBattleGround(attackerTerrain, 1);
            drawBattleGround(defenderTerrain, 2);
            // 14997681 is 0xE4D8B1, the panel colour. The 14-pixel strip along the bottom carries
            // the status text.
            graphics.setColor(14997681);
            graphics.fillRect(boardX, boardY + boardPixelH - 12 - 2, boardPixelW, 14);
            graphics.setColor(frameColor);
            graphics.drawRect(boardX, boardY, boardPixelW, boardPixelH);
            graphics.drawLine(boardX + boardPixelW / 2, boardY, boardX + boardPixelW / 2, boardY + boardPixelH);
            graphics.drawLine(boardX, boardY + boardPixelH - 12 - 2, boardX + boardPixelW, boardY + boardPixelH - 12 - 2);
            drawStatus();
        }
    }

    private void drawStatus() {
        if (battleStage == 0) {
            graphics.setColor(BLACK_COLOR);
            usePlainFont();
            graphics.drawString(String.valueOf(GameTexts.battleResultTexts[0]) + attackerCellBonus, boardX + 2, boardY + boardPixelH - 12, 20);
            graphics.drawString(String.valueOf(GameTexts.battleResultTexts[0]) + defenderCellBonus, boardX + boardPixelW / 2 + 2, boardY + boardPixelH - 12, 20);
        } else if (battleStage == 1) {
            graphics.setColor(14997681);
            graphics.fillRect(boardX + 1, boardY + boardPixelH - 12 - 1, boardPixelW - 1, 13);
            graphics.setColor(BLACK_COLOR);
            usePlainFont();
            if (attackerWon) {
                if (attackerSide == humanSide) {
                    graphics.drawString(GameTexts.battleResultTexts[1], boardX + 3, boardY + boardPixelH - 12, 20);
                } else {
                    graphics.drawString(GameTexts.battleResultTexts[2], boardX + 3, boardY + boardPixelH - 12, 20);
                }
            } else if (defenderSide == humanSide) {
                graphics.drawString(GameTexts.battleResultTexts[1], boardX + 3, boardY + boardPixelH - 12, 20);
            } else {
                graphics.drawString(GameTexts.battleResultTexts[2], boardX + 3, boardY + boardPixelH - 12, 20);
            }
        }
    }

    /**
     * Defenders fill the right half and attackers the left, three per column, 21 pixels apart. The
     * column next to the centre line takes positions 0 .. 2. Knocked-out pieces leave their place
     * empty.
     */
    private void drawBattleStacks() {
        synchronized (this) {
            int x = boardX + boardPixelW / 2 + 4;
            int y = boardY + stackTop;
            for (byte idx = 0; idx < defenderSize; ++idx) {
                if (defenderPower[idx] != -1) {
                    drawIcon(x, y, defenderSide, sides[defenderSide].armies[defenderStack[idx]].type);
                    drawRankBadge(x, y, defenderSide, defenderStack[idx]);
                    drawStrengthBar((short) (x - 3), (short) (y - 1), defenderSide, defenderStack[idx]);
                }
                y += 21;
                if (idx == 2) {
                    x = boardX + boardPixelW - 21;
                    y = boardY + stackTop;
                }
            }
            int x2 = boardX + boardPixelW / 2 - 21;
            int y2 = boardY + stackTop;
            for (byte idx = 0; idx < attackerSize; ++idx) {
                if (attackerPower[idx] != -1) {
                    drawIcon(x2, y2, attackerSide, sides[attackerSide].armies[attackerStack[idx]].type);
                    drawRankBadge(x2, y2, attackerSide, attackerStack[idx]);
                    drawStrengthBar((short) (x2 - 3), (short) (y2 - 3), attackerSide, attackerStack[idx]);
                }
                y2 += 21;
                if (idx == 2) {
                    x2 = boardX + 4;
                    y2 = boardY + stackTop;
                }
            }
        }
    }

    /**
     * Frames 0 and 1 are 10 × 7 arrows stacked vertically at the left of arrowImage. Frames 2 and
     * 3 are 6 × 10 arrows side by side from x = 10.
     */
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

    /**
     * Regroups all pieces of side on one cell and returns the new leader. The piece of highest
     * type becomes leader (-2), and every other piece points to it in the order found. Leader
     * codes across the class are -1 single, -2 leader, and 0 or more the slot of the leader. The
     * cell must hold between one and six pieces: group has six places and group[0] is
     * dereferenced.
     */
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
        // One pass of swaps with position 0 leaves the highest type there.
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

    /**
     * Removes an army slot and keeps the stack links consistent. A leader frees its members, and a
     * member is taken out of its leader's list. The occupied flag is cleared if this was the last
     * piece on the cell, and the selection is dropped.
     */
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

    /**
     * Marks as seen for side every cell within visibility hex steps of (col, row). Rows above and
     * below are handled in pairs, each pair one cell wider than the pair nearer the centre. col2
     * moves left on staggered rows to keep the shape centred.
     */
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
            // The +20 shift keeps parity because 20 is even. Without it, a negative row would give
            // -1 from % 2 in Java and fail the odd test.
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
        // The centre row spans col - visibility .. col + visibility.
        for (byte x = (byte) (col - visibility); x <= col + visibility; ++x) {
            if (x >= 0) {
                if (x < mapWidth) {
                    sides[side].visible[x][row2] = true;
                }
            }
        }
    }

    /**
     * Town whose centre cell is the army's cell, or -1. The slot must hold an army.
     */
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

    /**
     * Centres the view on a cell and clamps it to the map. On a 31-column map with 8 view columns,
     * column 30 gives 26, clamped to 23. The map must be at least as large as the view, because
     * the upper clamp runs last.
     */
    public final void centerView(final byte col, final byte row) {
        viewX = col - viewCols / 2;
        viewY = row - viewRows / 2;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewX > mapWidth - viewCols) {
            viewX = mapWidth - viewCols;
        }
        if (viewY > mapHeight - viewRows) {
            viewY = mapHeight - viewRows;
        }
        clampCursor();
    }

    /**
     * Overview layout, 4 pixels per cell, at most 26 × 31 cells. For a 31 × 31 map: miniCols 26,
     * miniRows 31, miniX = (132 - 104) / 2 = 14, miniY = (176 - 124) / 2 = 26, thumbW = 26 × 104 /
     * 31 = 87 and scrollStep = 31 / 10 - 1 = 2.
     */
    private void initLayout() {
        if (mapWidth < 26) {
            miniCols = mapWidth;
        } else {
            miniCols = 26;
        }
        if (mapHeight < 31) {
            miniRows = mapHeight;
        } else {
            miniRows = 31;
        }
        miniX = (width - 4 * miniCols) / 2;
        miniY = (height - 4 * miniRows) / 2;
        miniW = 4 * miniCols;
        miniH = 4 * miniRows;
        offsetX = (offsetY = 0);
        mapSide = 0;
        thumbW = miniCols * miniW / mapWidth;
        thumbH = miniRows * miniH / mapHeight;
        scrollStep = (byte) (mapWidth / 10 - 1);
        if (scrollStep < 1) {
            scrollStep = 1;
        }
        frameCol = 0;
        frameRow = 0;
        frameCols = (byte) viewCols;
        frameRows = (byte) viewRows;
    }

    /**
     * Opens the overview for side cell. The window is centred on the board view and clamped to the
     * map, and the frame is placed where the view lies inside the window.
     */
    private void openMinimap(final byte cell) {
        mapShown = false;
        mapSide = cell;
        mapView = 0;
        offsetY = (byte) (viewY - (miniRows - frameRows) / 2);
        offsetX = (byte) (viewX - (miniCols - frameCols) / 2);
        if (offsetY < 0) {
            offsetY = 0;
        }
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY + miniRows > mapHeight) {
            offsetY = (byte) (mapHeight - miniRows);
        }
        if (offsetX + miniCols > mapWidth) {
            offsetX = (byte) (mapWidth - miniCols);
        }
        frameCol = (byte) (viewX - offsetX);
        frameRow = (byte) (viewY - offsetY);
        repaint();
    }

    /**
     * Paints the area around the overview in the panel colour. Scroll bars are added only in
     * directions where the map is larger than the window, so the divisions by mapWidth - miniCols
     * and mapHeight - miniRows never see 0.
     */
    private void drawScrollbars() {
        graphics.setColor(14997681);
        graphics.fillRect(0, 0, miniX + 2, height);
        graphics.fillRect(width - miniX - 2, 0, miniX + 2, height);
        graphics.fillRect(miniX, 0, miniW, miniY);
        graphics.fillRect(miniX, height - miniY - 1, miniW, miniY + 1);
        if (miniCols < mapWidth) {
            graphics.setColor(WHITE_COLOR);
            graphics.fillRect(miniX + 2, miniY + miniH + 2, miniW - 1 - 4, 4);
            graphics.setColor(BLACK_COLOR);
            graphics.drawRect(miniX + 2, miniY + miniH + 2, miniW - 1 - 4, 4);
            graphics.fillRect(miniX + 2 + offsetX * (miniW - thumbW - 4) / (mapWidth - miniCols), miniY + miniH + 1 + 2, thumbW, 3);
        }
        if (miniRows < mapHeight) {
            graphics.setColor(WHITE_COLOR);
            graphics.fillRect(miniX + miniW, miniY, 4, miniH - 1);
            graphics.setColor(BLACK_COLOR);
            graphics.drawRect(miniX + miniW, miniY, 4, miniH - 1);
            graphics.fillRect(miniX + miniW + 1, miniY + offsetY * (miniH - thumbH) / (mapHeight - miniRows), 3, thumbH);
        }
    }

    /**
     * Pieces are plotted only on cells mapSide has seen. Odd rows are shifted by 2 pixels, half a
     * cell.
     */
    private void drawMapArmies() {
        for (byte side = 0; side < 3; ++side) {
            for (byte idx = 0; idx < sides[side].armyCount; ++idx) {
                if (sides[side].armies[idx] != null) {
                    final byte col = sides[side].armies[idx].x;
                    final byte row = sides[side].armies[idx].y;
                    if (col >= offsetX) {
                        if (col < offsetX + miniCols) {
                            if (row >= offsetY) {
                                if (row < offsetY + miniRows) {
                                    if (sides[mapSide].visible[col][row]) {
                                        graphics.setColor(highlightColors[side]);
                                        if (row % 2 == 0) {
                                            graphics.fillRect(miniX + 4 * (col - offsetX), miniY + 4 * (row - offsetY), 4, 4);
                                        } else {
                                            graphics.fillRect(miniX + 4 * (col - offsetX) + 2, miniY + 4 * (row - offsetY), 4, 4);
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

    /**
     * Terrain colours, one 4 × 4 square per cell. Odd rows start 2 pixels to the right and hold
     * one cell fewer.
     */
    private void drawMinimap() {
        graphics.setColor(BLACK_COLOR);
        graphics.fillRect(miniX, miniY, miniW, miniH);
        int y = miniY;
        for (byte row = offsetY; row < miniRows + offsetY; ++row) {
            int x;
            if (row % 2 == 0) {
                x = miniX;
            } else {
                x = miniX + 2;
            }
            byte cols;
            if (row % 2 == 0) {
                cols = miniCols;
            } else {
                cols = (byte) (miniCols - 1);
            }
            for (byte col = offsetX; col < cols + offsetX; ++col) {
                graphics.setColor(terrainColors[terrain[col][row]]);
                graphics.fillRect(x, y, 4, 4);
                x += 4;
            }
            y += 4;
        }
    }

    /**
     * For each town of mapSide, draws a 17 × 17 box with the type being built and its remaining
     * turns beside it: to the right, or to the left when the right would leave the window. An idle
     * town gets a cross.
     */
    private void drawMapProduction() {
        for (byte idx = 0; idx < unitCount; idx++) {
            if (units[idx].side == mapSide) {
                byte col = units[idx].x;
                byte row = units[idx].y;
                this.graphics.setColor(0x808080);
                this.graphics.fillRect(this.miniX + ((col - this.offsetX) * 4),
                        (this.miniY + ((row - this.offsetY - 1) * 4)), 17, 17);
                if (units[idx].productionSlot != -1) {
                    this.drawIcon(this.miniX + ((col - this.offsetX) * 4),
                            (this.miniY + ((row - this.offsetY - 1) * 4)),
                            this.mapSide, units[idx].production[units[idx].productionSlot]);
                    this.usePlainFont();
                    if (this.miniX + ((col - this.offsetX) * 4) + 16 + 7 <= this.miniX + this.miniW) {
                        this.graphics.setColor(0x808080);
                        this.graphics.fillRect(this.miniX + ((col - this.offsetX) * 4) + 16,
                                (this.miniY + ((row - this.offsetY - 1) * 4)),
                                7, 17);
                        this.graphics.setColor(WHITE_COLOR);
                        this.graphics.drawString(new StringBuffer().append(units[idx].buildTurns).toString(),
                                this.miniX + ((col - this.offsetX) * 4) + 16 + 1,
                                this.miniY + ((row - this.offsetY - 1) * 4) + 3,
                                20);
                    } else {
                        this.graphics.setColor(0x808080);
                        this.graphics.fillRect(this.miniX + ((col - this.offsetX) * 4) - 7,
                                (this.miniY + ((row - this.offsetY - 1) * 4)),
                                7, 17);
                        this.graphics.setColor(WHITE_COLOR);
                        this.graphics.drawString(new StringBuffer().append(units[idx].buildTurns).toString(),
                                this.miniX + ((col - this.offsetX) * 4) - 6,
                                this.miniY + ((row - this.offsetY - 1) * 4) + 3,
                                20);
                    }
                } else {
                    this.graphics.setColor(WHITE_COLOR);
                    this.graphics.drawLine(this.miniX + ((col - this.offsetX) * 4),
                            (this.miniY + ((row - this.offsetY - 1) * 4)),
                            this.miniX + ((col - this.offsetX) * 4) + 16,
                            (this.miniY + ((row - this.offsetY - 1) * 4) + 17 - 1));
                    this.graphics.drawLine(this.miniX + ((col - this.offsetX) * 4),
                            this.miniY + ((row - this.offsetY - 1) * 4) + 17 - 1,
                            this.miniX + ((col - this.offsetX) * 4) + 16,
                            (this.miniY + ((row - this.offsetY - 1) * 4)));
                }
            }
        }
    }

    // Paints each town's hex footprint in its side's colour on the map overview.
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

            // The footprint is three cells on rows y and y + 2. On row y + 1 it is four cells,
            // starting one column further left on even rows.
            for (byte dx = 0; dx < 3; dx++) {
                if (col + dx >= this.offsetX && col + dx < (this.offsetX + this.miniCols)
                        && row >= this.offsetY && row < (this.offsetY + this.miniRows)) {
                    this.graphics.fillRect(this.miniX + ((col - this.offsetX + dx) * 4) + shift,
                            this.miniY + ((row - this.offsetY) * 4),
                            4, 4);
                }

                if (col + dx >= this.offsetX && col + dx < (this.offsetX + this.miniCols)
                        && (row + 2) >= this.offsetY && (row + 2) < (this.offsetY + this.miniRows)) {
                    this.graphics.fillRect(this.miniX + ((col - this.offsetX + dx) * 4) + shift,
                            this.miniY + ((row - this.offsetY + 2) * 4), 4, 4);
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

                if (col + dx >= this.offsetX && col + dx < (this.offsetX + this.miniCols)
                        && (row + 1) >= this.offsetY && (row + 1) < (this.offsetY + this.miniRows)) {
                    this.graphics.fillRect(this.miniX + ((col - this.offsetX + dx) * 4) + shift,
                            this.miniY + ((row - this.offsetY + 1) * 4), 4, 4);
                }
            }

            if (row % 2 == 0) {
                col++;
            }

            byte limit;

            if (row % 2 == 0) {
                limit = (byte) (this.miniCols + this.offsetX);
            } else {
                limit = (byte) (this.miniCols + this.offsetX - 1);
            }

            // The town sprite is drawn if any part of the footprint is in the window. shift still
            // holds its value from the last row-y+1 pass.
            if (col + 2 >= this.offsetX && col < limit && (row + 2) >= this.offsetY
                    && row < (this.offsetY + this.miniRows)) {
                this.drawSprite((byte) 3, this.miniX + ((col - this.offsetX) * 4) - shift, this.miniY + ((row - this.offsetY) * 4));
            }
        }
    }

    /**
     * Covers every cell mapSide has not seen with black, using the same staggered layout as
     * drawMinimap.
     */
    private void drawFogOfWar() {
        this.graphics.setColor(BLACK_COLOR);
        int top = this.miniY;

        for (byte row = this.offsetY; row < this.miniRows + this.offsetY; row++) {
            int left;

            if (row % 2 == 0) {
                left = this.miniX;
            } else {
                left = this.miniX + 2;
            }

            byte cols;

            if (row % 2 == 0) {
                cols = this.miniCols;
            } else {
                cols = (byte) (this.miniCols - 1);
            }

            for (byte col = this.offsetX; col < cols + this.offsetX; col++) {
                if (!sides[this.mapSide].visible[col][row]) {
                    this.graphics.fillRect(left, top, 4, 4);
                }
                left += 4;
            }

            top += 4;
        }
    }

    private void drawViewFrame() {
        this.graphics.setColor(WHITE_COLOR);
        this.graphics.drawRect((this.frameCol * 4) + this.miniX, (this.frameRow * 4) + this.miniY, this.frameCols * 4, this.frameRows * 4);
    }

    private void drawTopBottomBars() {
        this.graphics.setColor(BLACK_COLOR);
        this.graphics.drawRect(0, 0, this.width - 1, this.barHeight);
        this.useBoldFont();
        this.graphics.setColor(BLACK_COLOR);
        if (mapView == 0) {
            this.graphics.drawString(GameTexts.mapTexts[1], this.width / 2, 3, 17);
        } else if (mapView == 1) {
            this.graphics.drawString(GameTexts.mapTexts[2], this.width / 2, 3, 17);
        } else if (mapView == 2) {
            this.graphics.drawString(GameTexts.mapTexts[3], this.width / 2, 3, 17);
        }
        this.graphics.setColor(BLACK_COLOR);
        this.graphics.drawRect(0, this.height - this.barHeight, this.width - 1, this.barHeight);
        this.useBoldFont();
        this.graphics.setColor(BLACK_COLOR);
        this.graphics.drawString(GameTexts.mapTexts[0], this.width / 2, this.height - this.barHeight + 3, 17);
    }

    /**
     * Moves the frame inside the window first. Only when the frame touches the window's edge does
     * the window move over the map. Both stop at the last valid position.
     */
    private void scrollDown() {
        if (this.frameRow + this.frameRows < this.miniRows) {
            this.frameRow += this.scrollStep;
            if (this.frameRow + this.frameRows >= this.miniRows) {
                this.frameRow = (byte) (this.miniRows - this.frameRows);
            }
        } else if (this.offsetY + this.miniRows < this.mapHeight) {
            this.offsetY += this.scrollStep;
            if (this.offsetY + this.miniRows >= this.mapHeight) {
                this.offsetY = (byte) (this.mapHeight - this.miniRows);
            }
        }
    }

    private void scrollUp() {
        if (this.frameRow > 0) {
            this.frameRow -= this.scrollStep;
            if (this.frameRow < 0) {
                this.frameRow = 0;
            }
        } else if (this.offsetY > 0) {
            this.offsetY -= this.scrollStep;
            if (this.offsetY < 0) {
                this.offsetY = 0;
            }
        }
    }

    private void scrollLeft() {
        if (this.frameCol > 0) {
            this.frameCol -= this.scrollStep;
            if (this.frameCol < 0) {
                this.frameCol = 0;
            }
        } else if (this.offsetX > 0) {
            this.offsetX -= this.scrollStep;
            if (this.offsetX < 0) {
                this.offsetX = 0;
            }
        }
    }

    private void scrollRight() {
        if (this.frameCol + this.frameCols < this.miniCols) {
            this.frameCol += this.scrollStep;
            if (this.frameCol + this.frameCols >= this.miniCols) {
                this.frameCol = (byte) (this.miniCols - this.frameCols);
            }
        } else if (this.offsetX + this.miniCols < this.mapWidth) {
            this.offsetX += this.scrollStep;
            if (this.offsetX + this.miniCols >= this.mapWidth) {
                this.offsetX = (byte) (this.mapWidth - this.miniCols);
            }
        }
    }

    /**
     * Prints each town's size near its centre; the digit moves one pixel left on even rows.
     */
    private void drawUnitLabels() {
        for (byte idx = 0; idx < unitCount; idx++) {
            int shift;
            if (units[idx].y % 2 != 0) {
                shift = 0;
            } else {
                shift = 1;
            }
            this.graphics.setColor(WHITE_COLOR);
            this.usePlainFont();
            this.graphics.drawString(new StringBuffer().append(units[idx].size).toString(),
                    this.miniX + ((units[idx].x - this.offsetX) * 4) + 4 + 1 - shift,
                    this.miniY + ((units[idx].y - this.offsetY) * 4) + 2,
                    20);
        }
    }

    /**
     * Largest root with root² ≤ value, found by counting up. 24 gives 4, 25 gives 5, and 0 or
     * negative values give 0.
     */
    private static int integerSqrt(int value) {
        int root;
        for (root = 1; root * root <= value; root++) {
        }
        root--;
        return root;
    }

    // Draws an arrow from each auto-sending town of the active side to its route target.
    private void drawRoutes() {
        byte colorIdx = 0;
        for (byte idx = 0; idx < unitCount; idx++) {
            if (units[idx].side == mapSide && units[idx].autoSend && units[idx].routeTarget != -1) {
                this.graphics.setColor(lineColors[colorIdx]);
                if (++colorIdx == colorCount) {
                    colorIdx = 0;
                }
                this.graphics.drawLine(this.miniX + ((units[idx].x - this.offsetX) * 4) + 8,
                        this.miniY + ((units[idx].y - this.offsetY) * 4) + 6,
                        this.miniX + ((units[units[idx].routeTarget].x - this.offsetX) * 4) + 8,
                        this.miniY + ((units[units[idx].routeTarget].y - this.offsetY) * 4) + 6);

                // The arrow head is built from the line direction. stepX / stepY point about 10
                // pixels back along the line, and sideX / sideY about 4 pixels across it. For a
                // 40-pixel line to the right, step is (10, 0) and side is (0, -4), giving barbs at
                // (x0 - 10, y0 ∓ 4). Lines shorter than 10 pixels get zero offsets.
                int dx = this.miniX + ((units[units[idx].routeTarget].x - this.offsetX) * 4) + 8
                        - (this.miniX + ((units[idx].x - this.offsetX) * 4) + 8);
                int dy = this.miniY + ((units[units[idx].routeTarget].y - this.offsetY) * 4) + 6
                        - (this.miniY + ((units[idx].y - this.offsetY) * 4) + 6);
                int x0 = this.miniX + ((units[units[idx].routeTarget].x - this.offsetX) * 4) + 8;
                int y0 = this.miniY + ((units[units[idx].routeTarget].y - this.offsetY) * 4) + 6;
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

    /**
     * Layers are drawn in order. Fog covers the army dots and size labels on page 0, while routes
     * and production boxes on pages 1 and 2 stay visible over fog. The frame, scroll bars and
     * texts come last.
     */
    private void drawMapScreen() {
        if (this.mapView == 0) {
            this.drawMinimap();
            this.drawMapArmies();
            this.drawHexOverlay();
            this.drawUnitLabels();
            this.drawFogOfWar();
            this.drawViewFrame();
        } else if (this.mapView == 1) {
            this.drawMinimap();
            this.drawHexOverlay();
            this.drawFogOfWar();
            this.drawRoutes();
            this.drawViewFrame();
        } else if (this.mapView == 2) {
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

        this.graphics.setColor(BLACK_COLOR);
        this.graphics.drawRect(this.dialogX, this.dialogY, 127, 85);
        this.graphics.drawLine(this.dialogX, this.dialogY + 14, this.dialogX + 127, this.dialogY + 14);

    }

    /**
     * Shows one army of activeSide: the first existing slot from entryIndex onward, wrapping.
     * Numbers are right-aligned under their headers at x = column start + header width - text
     * width. "G" marks a piece in a group.
     */
    private void drawArmyPanel() {
        this.graphics.setColor(0xE4D8B1);
        this.graphics.fillRect(this.dialogX, this.dialogY, 127, 50);
        this.graphics.setColor(BLACK_COLOR);
        this.graphics.drawRect(this.dialogX, this.dialogY, 127, 50);
        this.graphics.drawLine(this.dialogX, this.dialogY + 14, this.dialogX + 127, this.dialogY + 14);
        this.useBoldFont();
        this.graphics.drawString(GameTexts.panelTexts[0], this.width / 2, this.dialogY + 3, 17);
        byte found = 0;

        int textY;
        textY = this.dialogY + 14 + 4 - 2;

        this.usePlainFont();
        graphics.setColor(BLACK_COLOR);
        this.graphics.drawString(GameTexts.panelTexts[7], this.dialogX + 34, textY, 20);
        this.graphics.drawString(GameTexts.panelTexts[8], this.dialogX + this.upkeepColX, textY, 20);
        this.graphics.drawString(GameTexts.panelTexts[9], this.dialogX + this.movesColX, textY, 20);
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
                    this.graphics.setColor(WHITE_COLOR);
                    this.graphics.setFont(this.badgeFont);
                    this.graphics.drawString("G", x + 16, textY, 20);
                }

                textY += 3;

                this.usePlainFont();
                this.graphics.setColor(BLACK_COLOR);

                String textA = new StringBuffer().append(sides[activeSide].armies[idx].strength).toString();
                int xA = this.dialogX + 34
                                + this.smallFont.charsWidth(GameTexts.panelTexts[7].toCharArray(), 0, GameTexts.panelTexts[7].length())
                                - this.smallFont.charsWidth(textA.toCharArray(), 0, textA.length());
                graphics.drawString(textA, xA, textY, 20);

                String textB = new StringBuffer().append(upkeepCosts[sides[activeSide].armies[idx].type]).toString();
                int xB = this.dialogX + this.upkeepColX
                                + this.smallFont.charsWidth(GameTexts.panelTexts[8].toCharArray(), 0, GameTexts.panelTexts[8].length())
                                - this.smallFont.charsWidth(textB.toCharArray(), 0, textB.length());
                graphics.drawString(textB, xB, textY, 20);

                String textC = new StringBuffer().append(this.groupMoves(this.activeSide, idx)).toString();
                int xC = this.dialogX + this.movesColX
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

    /**
     * Shows gold, income, upkeep and their difference for activeSide, with values right-aligned 8
     * pixels inside the right edge.
     */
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
        graphics.setColor(BLACK_COLOR);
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

    // Highest army type whose price the first side's gold covers.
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
        x1 = this.panelX + this.tabWidth + (this.panelWidth - this.tabWidth - charsWidth) / 2;

        this.graphics.setColor(0x808080);
        this.graphics.fillRect(x1 - 3, y1, charsWidth + 6, 14);

        this.graphics.setColor(BLACK_COLOR);
        this.graphics.drawRect(x1 - 3, y1, charsWidth + 6, 14);
        this.graphics.drawString(GameTexts.buttonLabels[9], x1 + 1, y1 + 2, 20);

        y = this.panelY + this.titleHeight + 5;
        this.useBoldFont();
        int labelWidth = this.boldFont.charsWidth(GameTexts.menuLabels[7].toCharArray(), 0, GameTexts.menuLabels[7].length());
        int x2 = this.panelX + this.tabWidth + (this.panelWidth - this.tabWidth - labelWidth) / 2;
        this.graphics.drawString(GameTexts.menuLabels[7], x2, y, 20);
    }

    private void drawSprite(byte index, int x, int y) {
        this.graphics.setClip(x, y, 18, 18);
        this.graphics.drawImage(this.stateIcons, x - index * 18, y, 20);
        this.graphics.setClip(0, 0, this.width, this.height);
    }

    /**
     * Production tab. It shows the three slots 20 pixels apart, then the stop position (sprite 0
     * while building, 1 when idle); cursor 0 .. 3 picks among them. Below come the type in
     * production with its remaining build turns (or its delivery turns once building is done) and
     * the build cost of the slot under the cursor.
     */
    private void drawProductionTab() {

        int x, y;

        x = this.panelX + this.tabWidth + 4;
        y = this.panelY + this.contentTop + 4;

        for (byte slot = 0; slot < 3; slot++) {
            this.graphics.setColor(BLACK_COLOR);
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
        this.graphics.drawRect(this.panelX + this.tabWidth + 3 + this.cursor * 20, y - 1, 19, 19);


        y += 27;

        int textX = this.panelX + this.tabWidth + 4;
        
        this.usePlainFont();
        graphics.setColor(BLACK_COLOR);
        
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
            byte buttonX;
            byte labelWidth;
            int x2;
            x2 = this.panelX + this.tabWidth + 4;
            y += 14;

            this.graphics.drawLine(this.panelX + this.tabWidth, y, this.panelX + this.panelWidth, y);
            this.graphics.drawString(new StringBuffer(String.valueOf(GameTexts.menuLabels[12])).append(buildCosts[units[selectedUnit].production[this.cursor] ]).toString(), x2, y + 3, 20);
            this.useBoldFont();
            y2 = this.panelY + this.panelHeight - 23;
            labelWidth = (byte) this.boldFont.charsWidth(GameTexts.buttonLabels[7].toCharArray(), 0, GameTexts.buttonLabels[7].length());
            buttonX = (byte) (this.panelX + this.tabWidth + (this.panelWidth - this.tabWidth - labelWidth) / 2);

            this.graphics.setColor(0x808080);
            this.graphics.fillRect(buttonX - 3, y2, labelWidth + 6, 14);

            this.graphics.setColor(BLACK_COLOR);
            this.graphics.drawRect(buttonX - 3, y2, labelWidth + 6, 14);
            this.graphics.drawString(GameTexts.buttonLabels[7], buttonX + 1, y2 + 2, 20);
        }
    }

    /**
     * Carousel of three types starting at buyListStart and wrapping from maxBuyableType() back to
     * 1. The middle icon is buyType: with a maximum of 6 and buyListStart 6, the icons are 6, 1, 2
     * and buyType is 1.
     */
    private void drawNewUnitsTab() {
        byte idx;
        byte slot;

        if (this.buyListStart > this.maxBuyableType()) {
            this.buyListStart = this.maxBuyableType();
        }

        this.drawArrow((byte) (2), this.panelX + this.tabWidth + 4, this.panelY + 4 + this.contentTop);
        this.drawArrow((byte) (3), this.panelX + this.tabWidth + 15 + 54, this.panelY + 4 + this.contentTop);

        idx = this.buyListStart;

        for (slot = 0; slot <= 2; slot++) {
            this.drawIcon(this.panelX + this.tabWidth + 12 + (slot * 16 + 1), this.panelY + this.contentTop, units[selectedUnit].side, idx);

            if (idx == this.maxBuyableType()) {
                idx = 0;
            }

            idx++;
        }

        this.graphics.setColor(BLACK_COLOR);

        this.graphics.drawLine(this.panelX + this.tabWidth + 12 + 16 + 2, this.panelY + this.contentTop - 2, this.panelX + this.tabWidth + 12 + 32 + 1, this.panelY + this.contentTop - 2);
        this.graphics.drawLine(this.panelX + this.tabWidth + 12 + 16 + 2, this.panelY + this.contentTop + 1 + 17, this.panelX + this.tabWidth + 12 + 32 + 1, this.panelY + this.contentTop + 1 + 17);
        this.useBoldFont();
        int labelWidth;

        int y = this.panelY + this.nameRowTop;

        this.buyType = (byte) (this.buyListStart + 1);
        if (this.buyType > this.maxBuyableType()) {
            this.buyType = 1;
        }
        
        this.graphics.drawString(GameTexts.unitNames[this.buyType], this.panelX + this.tabWidth + 5, y, 20);
        
        this.usePlainFont();
        
        y += 18;
        
        this.graphics.drawString(new StringBuffer(String.valueOf(GameTexts.menuLabels[19])).append(unitPrices[this.buyType]).append(" gp").toString(), this.panelX + this.tabWidth + 5, y, 20);
        this.useBoldFont();
        labelWidth = this.boldFont.charsWidth(GameTexts.buttonLabels[12].toCharArray(), 0, GameTexts.buttonLabels[12].length());
        
        int y1 = this.panelY + this.panelHeight - 23;
        int x = this.panelX + this.tabWidth + (this.panelWidth - this.tabWidth - labelWidth) / 2;

        this.graphics.setColor(0x808080);
        this.graphics.fillRect(x, y1, labelWidth, 14);

        this.graphics.setColor(BLACK_COLOR);
        this.graphics.drawRect(x, y1, labelWidth, 14);

        this.graphics.drawString(GameTexts.buttonLabels[12], x + 1, y1 + 2, 20);
    }

    /**
     * Upgrade tab. A town below size 3 that was not upgraded or sold this round offers an upgrade
     * for 20 gold, raising income and defence to the next size's values. It also offers sell when
     * its size is at least 1. A size-3 town offers only sell, and an upgraded or sold town only
     * shows text. choiceIndex is forced to 1 wherever upgrade is not offered.
     */
    private void drawUpgradeTab()
    {
        int fromH = panelX + tabWidth + 6;
        int fromV = panelY + titleHeight + 6;

        graphics.setColor(BLACK_COLOR);
        usePlainFont();

        int upgradeWidth = boldFont.charsWidth(GameTexts.buttonLabels[11].
                toCharArray(), 0, GameTexts.buttonLabels[11].length());
        int sellWidth = boldFont.charsWidth(GameTexts.buttonLabels[13].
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
                int fromH_ = panelX + tabWidth + (panelWidth - tabWidth - upgradeWidth - 12 - sellWidth) / 2;
                useBoldFont();
                if (choiceIndex == 0)
                {
                    graphics.setColor(0x00808080);
                } else
                {
                    graphics.setColor(0x00C0C0C0);
                }
                graphics.fillRect(fromH_ - 3, fromV_, upgradeWidth + 6, 14);
                graphics.setColor(BLACK_COLOR);
                graphics.drawRect(fromH_ - 3, fromV_, upgradeWidth + 6, 14);
                graphics.drawString(GameTexts.buttonLabels[11], fromH_ + 1,
                        fromV_ + 2, Graphics.TOP | Graphics.LEFT);
                fromH_ += upgradeWidth + 12;
                if (choiceIndex == 1)
                {
                    graphics.setColor(0x00808080);
                } else
                {
                    graphics.setColor(0x00C0C0C0);
                }
                graphics.fillRect(fromH_ - 3, fromV_, sellWidth + 6, 14);
                graphics.setColor(BLACK_COLOR);
                graphics.drawRect(fromH_ - 3, fromV_, sellWidth + 6, 14);
                graphics.drawString(GameTexts.buttonLabels[13], fromH_ + 1,
                        fromV_ + 2, Graphics.TOP | Graphics.LEFT);

            } else
            {
                int fromV_ = panelY + panelHeight - 23;
                int fromH_ = panelX + tabWidth + (panelWidth - tabWidth - upgradeWidth) / 2;
                useBoldFont();
                graphics.setColor(0x00808080);
                graphics.fillRect(fromH_ - 3, fromV_, upgradeWidth + 6, 14);
                graphics.setColor(BLACK_COLOR);
                graphics.drawRect(fromH_ - 3, fromV_, upgradeWidth + 6, 14);
                graphics.drawString(GameTexts.buttonLabels[11], fromH_ + 1,
                        fromV_ + 2, Graphics.TOP | Graphics.LEFT);
            }

        } else if (!units[selectedUnit].upgraded && !units[selectedUnit].sold)
        {
            // only Sell is active
            choiceIndex = 1;
            graphics.drawString(GameTexts.menuLabels[17], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[18], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[34] + 10, fromH, fromV, Graphics.TOP | Graphics.LEFT);
            int fromV_ = panelY + panelHeight - 23;
            int fromH_ = panelX + tabWidth + (panelWidth - tabWidth - sellWidth) / 2;
            useBoldFont();
            if (choiceIndex == 1)
            {
                graphics.setColor(0x00808080);
            } else
            {
                graphics.setColor(0x00C0C0C0);
            }
            graphics.fillRect(fromH_ - 3, fromV_, sellWidth + 6, 14);
            graphics.setColor(BLACK_COLOR);
            graphics.drawRect(fromH_ - 3, fromV_, sellWidth + 6, 14);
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

    /**
     * Flag frames are 9 × 16. The column is the animation frame and the row is the side passed in
     * frame.
     */
    private void drawSideFlag(byte frame, int x, int y)
    {
        synchronized (this)
        {
            graphics.setClip(x, y, 9, 16);
            graphics.drawImage(this.sideFlags, x - 9 * this.flagFrame, y - 16 * frame, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.width, this.height);
        }
    }

    private void drawTownTab()
    {
        int fromH = panelX + tabWidth + 6;
        int fromV = panelY + titleHeight + 6;
        graphics.setColor(BLACK_COLOR);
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
        int fromH = panelX + tabWidth + 6;
        int fromV = panelY + titleHeight + 6;
        usePlainFont();
        graphics.setColor(BLACK_COLOR);

        graphics.drawString(GameTexts.menuLabels[25], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromH+=smallFont.charsWidth(GameTexts.menuLabels[25].toCharArray(), 0,
                GameTexts.menuLabels[25].length());
        if (units[selectedUnit].routeTarget == -1)
        {
            graphics.drawString(GameTexts.menuLabels[26], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=20;
            fromH = panelX + tabWidth + 6;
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
            fromH = panelX + tabWidth + 6;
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
        int fromH_ = panelX + tabWidth + (panelWidth - tabWidth - widthCancel - 12 - widthMove) / 2;
        useBoldFont();
        if (routeChoice == 0)
        {
            graphics.setColor(0x00808080);
        } else
        {
            graphics.setColor(0x00C0C0C0);
        }
        graphics.fillRect(fromH_ - 3, fromV_, widthCancel + 6, 14);
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(fromH_ - 3, fromV_, widthCancel + 6, 14);
        graphics.drawString(GameTexts.buttonLabels[10], fromH_ + 1,
                fromV_ + 2, Graphics.TOP | Graphics.LEFT);
        fromH_ += widthCancel + 12;
        if (routeChoice == 1)
        {
            graphics.setColor(0x00808080);
        } else
        {
            graphics.setColor(0x00C0C0C0);
        }
        graphics.fillRect(fromH_ - 3, fromV_, widthMove + 6, 14);
        graphics.setColor(BLACK_COLOR);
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
        graphics.setColor(BLACK_COLOR);
        useBoldFont();
        if (menuIndex != 5)
        {
            graphics.drawString(GameTexts.menuLabels[menuIndex], (width + tabWidth) / 2,
                    panelY + 3, Graphics.TOP | Graphics.HCENTER);
        } else
        {
            graphics.drawString(GameTexts.menuLabels[24], (width + tabWidth) / 2,
                    panelY + 3, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(0x0000AA00);
        graphics.fillRect(panelX + 1, panelY + 1 + menuIndex * 20, tabWidth - 1, 21);
        graphics.drawImage(tabIcons, panelX + 2, panelY + 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTownFrame()
    {
        graphics.setColor(14997681);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(panelX, panelY, panelWidth, panelHeight);
        graphics.drawRect(panelX, panelY, tabWidth, panelHeight);
        graphics.drawRect(panelX + tabWidth, panelY, panelWidth - tabWidth, titleHeight);
    }

    private void drawMovePath()
    {
        controller.drawPath();
    }

    /**
     * Draws a 16 × 17 piece icon from the side's sheet, with the type picking the column. Side 5
     * uses the neutral sheet and marks pieces taken out of a group in the stack popup.
     */
    private void drawIcon(int x, int y, byte side, byte armyType)
    {
        graphics.setClip(x, y, 16, 17);
        switch (side)
        {
            case 0:
                graphics.drawImage(playerArmyImage, x - 16 * armyType, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                graphics.drawImage(enemyArmyImage, x - 16 * armyType, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                graphics.drawImage(neutralArmyImage, x - 16 * armyType, y, Graphics.TOP | Graphics.LEFT);
            case 3:
            case 4:
            default:
                break;
            case 5:
                graphics.drawImage(neutralArmyImage, x - 16 * armyType, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Returns 0 below 2 experience, 1 for 2 or 3, and 2 from 4 up. The value is added to battle
     * power and shown as a badge.
     */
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
            graphics.drawImage(rankBadges, x, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, width, height);
            return;
        }
        if (val == 2)
        {
            graphics.setClip(x, y, 6, 6);
            graphics.drawImage(rankBadges, x, y - 6, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, width, height);
        }
    }

    /**
     * Gives a town to a side and reveals its surroundings for that side. It also clears every
     * route that pointed at the town, whoever owned the route.
     */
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

    /**
     * Moves left for a stack: the lowest of the leader's and all live members' move points. The
     * value starts from at most 100 and never goes below 0. A leader with 8 and members with 12
     * and 5 gives 5.
     */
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

    /**
     * True only when the piece and, if grouped, its leader and every member have ability 6.
     */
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

    /**
     * cellIndex is a packed cell number, as in planMove. Here col receives the row and row the
     * column, so terrain[row][col] is terrain[column][row]. All-terrain stacks pay 1 for every
     * cell.
     */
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

    /**
     * Whether a stack may step from one cell to a neighbour. Cell (0, 0) is never enterable.
     * Stepping between a type-1 and a non-type-1 cell is refused unless one of the two is type 4
     * or the stack is all-terrain. Town footprints are refused. Any cell other than the army's own
     * is refused when another side has a piece there or when the stack would make more than six.
     */
    private boolean canMoveTo(byte x1, byte y1, byte x2, byte y2, byte sideIdx, byte unitIdx,
            byte groupSize, boolean allTerrain)
    {
        boolean result = true;
        if ((x2 == 0) && (y2 == 0))
        {
            result = false;
        }
        // The XOR is false exactly when one cell is type 1 and the other is not.
        if ((result) && !((terrain[x1][y1] == 1) ^ (terrain[x2][y2] != 1))) // river
        {
            if ((terrain[x1][y1] != 4) && (terrain[x2][y2] != 4))
            {
                if (!allTerrain)
                {
                    result = false;
                }
            }
        }
        if ((result) && (this.townCells[x2][y2]))
        {
            result = false;
        }
        if ((result) && (((x2 != sides[sideIdx].armies[unitIdx].x) ||
                (y2 != sides[sideIdx].armies[unitIdx].y))))
        {
            // Side 0 checks sides 1 and 2; any other side checks 0 and 2.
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
            if ((result) && (sides[sideIdx].countAt(x2, y2) + groupSize > 6))
            {
                result = false;
            }
        }
        return result;
    }

    // переставляет элемент на новое место после изменения distances
    private void removeFromQueue(int unitIdx)
    {
        for (int tick = pathQueue.size() - 1; tick >= 0; tick--)
        {
            if (unitIdx == ((Integer) pathQueue.elementAt(tick)).intValue())
            {
                pathQueue.removeElementAt(tick);
                insertIntoQueue(unitIdx);
                return;
            }
        }
    }

    // очередь упорядочена по возрастанию distances
    private void insertIntoQueue(int unitIdx)
    {
        if (pathQueue.size() > 0)
        {
            int tick = pathQueue.size() - 1;
            while (tick >= 0)
            {
                if (distances[unitIdx] < distances[((Integer) pathQueue.elementAt(tick)).intValue()])
                {
                    tick--;
                } else
                {
                    if (tick < pathQueue.size())
                    {
                        pathQueue.insertElementAt(new Integer(unitIdx), tick + 1);
                    } else
                    {
                        pathQueue.addElement(new Integer(unitIdx));
                    }
                    tick = -2;
                    break;
                }
            }
            if (tick == -1)
            {
                pathQueue.insertElementAt(new Integer(unitIdx), 0);
            }
        } else
        {
            pathQueue.addElement(new Integer(unitIdx));
        }
    }

    public final void planMove(byte targetX, byte targetY, byte sideIdx, byte unitIdx)
    {
        /**
         * Computes a reachable path from the unit's current cell to (targetX, targetY)
         * using Dijkstra's algorithm over the hexagonal map grid.
         * If movement is possible it delegates path construction and execution to the controller.
         */
        pathQueue = new Vector();
        // No search runs while a move is still being carried out or without a selected army.
        // controller.cancelled reports every refusal.
        if (unitIdx != -1 && !controller.moving) {
            short previousCellIndex = -1;
            byte filledSlots = 0;
            for (short slot = 0; slot < 5; slot = (short)(slot + 1))
                if (sides[sideIdx].armies[unitIdx].members[slot] != -1) filledSlots++;
            byte groupSize = (byte)(filledSlots + 1);
            boolean allTerrain = isAllTerrain(sideIdx, unitIdx);
            boolean cellIsOccupied = false;
            // A target that cannot take the whole stack (six pieces at most) is refused outright.
            if (sides[sideIdx].countAt(targetX, targetY) + groupSize > 6) {
                cellIsOccupied = true;
            }
            // Cells are numbered row by row, with even rows holding mapWidth cells and odd rows
            // one fewer: index = row × mapWidth + column - row / 2. The search arrays have one
            // entry per cell.
            short totalMapCells = (short)(mapWidth * mapHeight - mapHeight / 2);
            short clickedCellIndex = (short)(targetY * mapWidth + targetX - targetY / 2);
            short unitCellIndex = (short)(sides[sideIdx].armies[unitIdx].y * mapWidth + sides[sideIdx].armies[unitIdx].x - sides[sideIdx].armies[unitIdx].y / 2);
            if (clickedCellIndex != unitCellIndex && !cellIsOccupied) {
                boolean canAttack = false;
                byte clickedCellRow = (byte)(clickedCellIndex * 10 / (mapWidth * 10 - 5));
                byte clickedCellCol = (byte)(clickedCellIndex - (clickedCellRow * mapWidth - clickedCellRow / 2));
                // Another side on the target makes this an attack. The search may then end on the
                // enemy cell even though canMoveTo refuses it.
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
                // Dijkstra: take the cheapest queued cell until the target comes up. An
                // unreachable target empties the queue and sets error, after every reachable cell
                // has been visited.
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
                    // The six neighbours as index offsets. Because of the packing, the same
                    // offsets work on even and odd rows. From an even row, -mapWidth and -mapWidth
                    // + 1 reach columns c - 1 and c of the row above; from an odd row they reach c
                    // and c + 1. The checks drop offsets that would leave the map.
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
                            // The target cell of an attack may be entered if the step obeys the
                            // type-1 rule, even though enemy pieces stand there.
                            if ((canMoveTo(currentCol, currentRow, nextCol, nextRow, sideIdx, unitIdx, groupSize, allTerrain)) ||
                                ((currentCellIndex + offset == clickedCellIndex) && (canAttack) &&
                                (((terrain[currentCol][currentRow] == 1) ^ (terrain[nextCol][nextRow] != 1)) ||
                                (terrain[currentCol][currentRow] == 4) || (terrain[nextCol][nextRow] == 4) || allTerrain))) {
                                // Entering a cell costs its terrain cost (the full move allowance
                                // for a type-4 cell), or 1 for all-terrain stacks.
                                byte stepCost = allTerrain ? 1 : moveCostAt(nextCol, nextRow, sideIdx, unitIdx);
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
                    if (pathQueue.size() == 0) {
                        error = true;
                        break;
                    }
                    previousCellIndex = ((Integer)pathQueue.elementAt(0)).shortValue();
                    pathQueue.removeElementAt(0);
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
                    // An attack path stops on the neighbour of the target with the lowest distance
                    // that can be entered from the target, so the stack ends next to the enemy.
                    // controller.setTarget keeps the target for the attack.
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
                                if (canMoveTo(tmpX, tmpY, neighborCol, neighborRow, sideIdx, unitIdx, groupSize, allTerrain)) {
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

                    // Every step costs at least 1, so the path has at most distances[target]
                    // cells. path[0] holds the count, and path[1 ..] holds the cells from the end
                    // back towards the start.
                    short pathLength = (short)(distances[clickedCellIndex] + 1);
                    short[] path = new short[pathLength];
                    short cellCounter = 1;
                    while (clickedCellIndex != unitCellIndex) {
                        path[cellCounter] = clickedCellIndex;
                        clickedCellIndex = cameFrom[clickedCellIndex];
                        // A cell that repeats the previous one stops the walk.
                        if (path[cellCounter] == path[(cellCounter - 1)]) {
                            break;
                        }
                        cellCounter++;
                    }
                    path[0] = (short)(cellCounter - 1);
                    pathPlanned = true;
                    if (canAttack)
                    {
                        controller.setTarget(targetX, targetY);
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
        pathQueue = null;
        distances = null;
    }

    private void addTown(byte index, byte side, byte x, byte y, byte size)
    {
        units[index] = new Unit(side, x, y, size, index);
    }

    /**
     * Loads campaign level N from the resource "/N.lev". Read errors are swallowed and leave
     * whatever readLevel got so far.
     */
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
            // Format: width byte, height byte, then one UTF string with one character per cell,
            // row by row (odd rows one shorter). Then come a town count byte and, per town, size,
            // x, y and side bytes.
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
                    // A character not listed keeps the previous cell's type; the first cell
                    // defaults to 1.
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
                byte size = dataInputStream.readByte();
                byte x = dataInputStream.readByte();
                byte y = dataInputStream.readByte();
                byte side = dataInputStream.readByte();
                units[unitIndex] = new Unit(side, x, y, size, (byte)unitIndex);
                // The centre cell of each town is forced to type 3.
                terrain[units[unitIndex].x + 1][units[unitIndex].y + 2] = 3;
                unitIndex++;
            }
        } catch (IOException iOException) {
        }
    }

    /**
     * Fixes the screen to 132 × 176 and sets defaults. Fonts come from Font.getFont(face, style,
     * size) with the system face; style 1 is bold, size 8 small and size 0 medium. The animation
     * thread is created here but started only once, by startAnimation. frozen starts true.
     */
    public BoardCanvas(Ma gameMIDlet) {
        mode = 1;
        cursorX = 0;
        cursorY = 0;
        cursorTurn = 1;
        pathPlanned = false;
        boldFont = Font.getFont(0, 1, 8);
        smallFont = Font.getFont(0, 0, 8);

        menuIndex = 0;
        buyListStart = 1;
        routeChoice = 0;
        cursor = 0;
        choiceIndex = 0;

        badgeFont = Font.getFont(0, 0, 8);

        // Army panel column starts follow the header widths: upkeep starts 44 pixels plus the
        // strength header in, and moves starts 10 pixels after the upkeep header.
        upkeepColX = 44 + smallFont.charsWidth(GameTexts.panelTexts[7].toCharArray(), 0, GameTexts.panelTexts[7].length());
        movesColX = upkeepColX + 10 + smallFont.charsWidth(GameTexts.panelTexts[8].toCharArray(), 0, GameTexts.panelTexts[8].length());

        colorCount = 6;
        scrollStep = 1;

        mapView = 0;
        barHeight = 14;

        defenderStack = new byte[6];
        attackerStack = new byte[6];
        defenderPower = new byte[6];
        attackerPower = new byte[6];
        confirmPending = false;
        stackTop = 17;
        showHit = false;
        hiddenBattle = false;
        frameColor = 0;
        menuLabels = new String[3][7];
        menuLabelWidths = new int[3];
        menuMaxWidths = new int[3];
        menuColumn = 0;
        menuItem = 1;
        // The AI arrays hold 60 army slots.
        aiOrders = new byte[60];
        aiTargetX = new byte[60];
        aiTargetY = new byte[60];
        aiBuyTown = 0;
        aiCommitted = false;
        aiOpponent = 0;
        aiHasTarget = new boolean[60];
        activePlayer = 0;
        humanSide = 0;
        enemySide = 1;
        campaignMode = true;
        campaignLevel = 0;
        score = 0;
        levelsWon = 0;
        slotUsed = new boolean[1];
        slotNames = new String[1];
        savingGame = false;
        loadingGame = false;
        noArmyTarget = false;
        menuRow = 0;
        menuPage = 0;
        titleFont = Font.getFont(0, 1, 0);
        loadBarX = 0;
        cheatIndex = 0;
        boxCursor = 0;
        nameColX = listX + 6;
        sizeColX = listX - 30;
        listTop = 0;
        stackArmies = new byte[6];
        ungrouped = new boolean[6];
        stackCursor = 0;
        dialogs = new Dialog[14];
        leftKeyHint = false;
        rightKeyHint = false;
        gridWidth = 31;
        gridHeight = 31;
        mapSize = 0;
        generatingMap = false;
        gameWon = false;
        gameLost = false;
        busy = false;
        musicOn = true;
        flagFrame = 0;
        battleFrame = 0;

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
        animation = new AnimationTask(midlet);
        gameThread = new Thread(animation);
        frozen = true;
    }

    /**
     * Each call moves the clip over imgLoad 4 pixels further right and repaints at once, so every
     * loading step shows on screen.
     */
    private void drawLoadProgress()
    {
        graphics.setClip(loadBarX, height - 13, loadBarX + 5, 13);
        loadBarX += 4;
        graphics.drawImage(imgLoad, 0, height - 13, 20);
        repaint();
        serviceRepaints();
    }

    /**
     * Shows the logo for 3 seconds, then the intro screen, then loads all images with a progress
     * step after each. One IOException stops the rest of the loading and leaves the later images
     * null. Also sets up the battle board, the town panel layout and the computer player.
     */
    public final void loadImages() {
        try {
            imgLogo = Image.createImage("/logo_impossible.png");
        }
        catch (IOException iOException)
        {
        }

        // Anchor 3 is HCENTER | VCENTER. Elsewhere, 20 is TOP | LEFT and 17 is TOP | HCENTER.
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
            terrainImage = Image.createImage("/l.png");
            drawLoadProgress();
            townImage = Image.createImage("/c.png");
            drawLoadProgress();
            arrowImage = Image.createImage("/r.png");
            drawLoadProgress();
            tabIcons = Image.createImage("/w.png");
            drawLoadProgress();
            barIcons = Image.createImage("/m.png");
            drawLoadProgress();
            pathIcons = Image.createImage("/g.png");
            drawLoadProgress();
            battleTiles = Image.createImage("/a.png");
            drawLoadProgress();
            stackBadgeImage = Image.createImage("/f.png");
            drawLoadProgress();
            rankBadges = Image.createImage("/s.png");
            drawLoadProgress();
            imgBackdrop = Image.createImage("/bg.png");
            drawLoadProgress();
            mapCursorImage = Image.createImage("/u.png");
            drawLoadProgress();
            sideFlags = Image.createImage("/f2.png");
            drawLoadProgress();
            stateIcons = Image.createImage("/v.png");
            drawLoadProgress();
            playerArmyImage = Image.createImage("/n0.png");
            drawLoadProgress();
            enemyArmyImage = Image.createImage("/n1.png");
            drawLoadProgress();
            neutralArmyImage = Image.createImage("/n2.png");
            drawLoadProgress();
            riverImage = Image.createImage("/lsa.png");
            drawLoadProgress();
            ammoBar = Image.createImage("/lwa.png");
            drawLoadProgress();
            battleRiverImage = Image.createImage("/as.png");
            drawLoadProgress();
            borderImage = Image.createImage("/aw.png");
        }
        catch (IOException iOException) {
            System.out.println("load2nd images-error");
        }

        drawLoadProgress();

        controller = new GameController(midlet);
        panelWidth = 125;
        panelHeight = 122;
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        tabWidth = 23;
        titleHeight = 16;
        contentTop = titleHeight + 5;
        nameRowTop = contentTop + 3 + 17;
        menuIndex = 0;
        choiceIndex = 0;
        routeChoice = 0;
        dialogX = (width - 127) / 2;
        dialogY = (height - 85) / 2;
        aiTask = new Main(midlet);
        neutralSpawnTurn = 6;
        neutralArmyType = 1;
    }

    /**
     * Draws everything into backBuffer, then copies it to the screen. Order matters: board, towns,
     * a black strip at the top, pieces, fog, selection, cursor, path, status bar and menu bar,
     * then hints and the active screen with its dialog on top. While frozen, only the copy
     * happens.
     */
    public final void paint(Graphics graphics) {
        synchronized (this) {
            if (!frozen)
            {
                if (mapShown) {
                    drawBoard();
                    drawTowns();

                    this.graphics.setColor(BLACK_COLOR);
                    this.graphics.fillRect(0, 0, width, 5);
                    drawArmies();

                    drawUnrevealed();

                    drawSelection();
                    if ((activePlayer == humanSide) && (!busy) && (!savingGame) && (!loadingGame)) {
                        drawCursor();
                    }
                    if ((pathPlanned) && (controller.side == humanSide)) {
                        drawMovePath();
                    }
                    drawStatusBar();
                    if (menuBarOpen) {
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
            graphics.drawImage(this.riverImage, x - frameIndex * 16, y, 20);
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

    /**
     * Types 1 and 2 use animated sheets at column frameIndex; every other type is a column of
     * terrainImage. Type 5 is the hidden-cell tile.
     */
    private void drawCell(byte terrainType, int x, int y, byte frameIndex) {
        if (terrainType == 1) {
            drawRiverTile(frameIndex, x, y);
        } else if (terrainType == 2)
        {
            drawGreenMarker(frameIndex, x, y);
        } else {
            graphics.setClip(x, y, 16, 17);
            graphics.drawImage(terrainImage, x - terrainType * 16, y, 20);
            graphics.setClip(0, 0, width, height);
        }
    }

    /**
     * Odd map rows are drawn 8 pixels to the right, and every row 12 pixels below the previous
     * one. Both y formulas give (row - viewY) × 12, since the halving branch only sees rows at an
     * even offset from viewY. When viewX > 0, one extra column on the left fills the gap of
     * shifted rows, and even rows get one extra column on the right. Only cells side 0 has seen
     * are drawn.
     */
    private void drawBoard()
    {
        graphics.setColor(BLACK_COLOR);
        graphics.fillRect(0, 0, width, height);
        for (int row = viewY; row < viewRows + viewY; ++row) {
            int endCol;
            if (row % 2 == 0) {
                if (viewCols + viewX + 1 < mapWidth)
                    endCol = viewCols + viewX + 1;
                else {
                    endCol = viewCols + viewX;
                }

            }
            else if (viewCols + viewX < mapWidth) {
                endCol = viewCols + viewX;
            } else {
                endCol = viewCols + viewX - 1;
            }
            int startOffset = 0;
            if (viewX > 0)
                startOffset = -1;
            for (int col = viewX + startOffset; col < endCol; ++col) {
                if (sides[0].visible[col][row]) {
                    if (viewY % 2 == 0) {
                        if (row % 2 == 0)
                            drawCell(terrain[col][row], (col - viewX) * TILE_WIDTH, (row - viewY) / 2 * 24, this.cellStates[col][row]);
                        else
                            drawCell(terrain[col][row], (col - viewX) * TILE_WIDTH + EVEN_X_OFFSET, (row - viewY) * EVEN_Y_OFFSET, this.cellStates[col][row]);
                    }
                    else if (row % 2 != 0)
                        drawCell(terrain[col][row], (col - viewX) * TILE_WIDTH + EVEN_X_OFFSET, (row - viewY) / 2 * 24, this.cellStates[col][row]);
                    else
                        drawCell(terrain[col][row], (col - viewX) * TILE_WIDTH, (row - viewY) * EVEN_Y_OFFSET, this.cellStates[col][row]);
                }
            }
        }
    }

    /**
     * Vertical strength bar beside an icon, strength × 15 / 10 pixels long (15 at full strength
     * 10). It is red up to 2 pixels, yellow up to 5, green up to 7 and blue above. Strength 1 is
     * red, 3 yellow, 4 green and 10 blue.
     */
    private void drawStrengthBar(short x, short y, byte sideIdx, byte unitIdx) {
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(x, y, 2, 17);

        graphics.setColor(WHITE_COLOR);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 17 - 1);

        if (sides[sideIdx].armies[unitIdx].strength > 0) {
            byte barLength = (byte)(10 * sides[sideIdx].armies[unitIdx].strength / 10 * 15 / 10);

            if (barLength * 10 <= 25)
                graphics.setColor(16711680);
            else if (barLength * 10 <= 50)
                graphics.setColor(YELLOW_COLOR);
            else if (barLength * 10 <= 75)
                graphics.setColor(65280);
            else {
                graphics.setColor(255);
            }

            graphics.drawLine(x + 1, y + 17 - 1, x + 1, y + 17 - 1 - barLength);
        }
    }

    /**
     * Covers one cell with the hidden tile, using the board layout. Cells starting past the right
     * edge are skipped.
     */
    private void drawHiddenCell(byte col, byte row) {
        int px,py;
        if(viewY%2==0) {
            if(row%2==0) {
                px=(col-viewX)*TILE_WIDTH;
                py=(row-viewY)/2*EVEN_Y_OFFSET*2;
            } else {
                px=(col-viewX)*TILE_WIDTH+EVEN_X_OFFSET;
                py=(row-viewY)*EVEN_Y_OFFSET;
            }
        } else {
            if(row%2!=0) {
                px=(col-viewX)*TILE_WIDTH+EVEN_X_OFFSET;
                py=(row-viewY)/2*EVEN_Y_OFFSET*2;
            } else {
                px=(col-viewX)*TILE_WIDTH;
                py=(row-viewY)*EVEN_Y_OFFSET;
            }
        }
        if(px<width)

            drawCell((byte)5,px,py,(byte)0);
    }
    // Draw black areas over unrevealed map regions
    private void drawUnrevealed() {
        int startShift, endCol;
        for(byte row=(byte)viewY;row < viewRows+viewY;row++) {
            startShift=0;
            if(viewX > 0)
                startShift=-1;
            if(row%2 == 0) {
                if(viewCols+viewX+1 < mapWidth)
                    endCol=viewCols+viewX+1;
                else
                    endCol=viewCols+viewX;
            } else {
                if(viewCols+viewX < mapWidth)
                    endCol=viewCols+viewX;
                else
                    endCol=viewCols+viewX-1;
            }
            for(byte col=(byte)(viewX+startShift);col < endCol;col++)
                if(!sides[PLAYER].visible[col][row])
                    drawHiddenCell(col,row);
        }
    }

    // Draws digits on a colored background
    private void drawStackBadge(byte side,byte sizeClass,int x,int y) {
        synchronized(this)
        {
            // Badge frames are 14 × 5. The column is the animation frame and the row is side × 3 +
            // sizeClass.
            graphics.setClip(x,y,14,5);
            graphics.drawImage(stackBadgeImage,x-14*flagFrame,
                    y-side*15-sizeClass*5,Graphics.TOP|Graphics.LEFT);
            graphics.setClip(0,0,width,height);
        }
    }

    /* Draw level backgrounds, markers and stack-size numbers
     for the units of all sides on visible cells in the view */
    private void drawArmies() {
        // Per-view-cell scratch, two columns and two rows wider than the view to hold the extra
        // columns. relCol is the column relative to viewX + shift.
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
                    if(viewX > 0)
                        shift=-1;
                    if(uy%2 == 0)
                        if(viewCols+viewX+1 < mapWidth)
                            endCol=(byte)(viewCols+viewX+1);
                        else
                            endCol=(byte)(viewCols+viewX);
                    else if(viewCols+viewX < mapWidth)
                        endCol=(byte)(viewCols+viewX);
                    else
                        endCol=(byte)(viewCols+viewX-1);
                    // Skip units outside the view
                    if(ux < viewX+shift ||
                            ux >= endCol ||
                            uy < viewY ||
                            uy >= viewY+viewRows)
                        continue;
                    relCol=ux-(viewX+shift);
                    relRow=uy-viewY;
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
            if(viewX > 0)
                shift=-1;
            // When viewX > 0, the loop runs two extra columns to cover the one added on the left.
            for(col=0;col < viewCols-shift*2;col++)
                if(stackCount[col][row] > 0) {
                    if(viewY%2 == 0) {
                        if(row%2 == 0) {
                            px=(col+shift)*TILE_WIDTH;
                            py=row/2*24;
                        } else {
                            px=(col+shift)*TILE_WIDTH+TILE_ODD_OFFSET;
                            py=row*EVEN_Y_OFFSET;
                        }
                    } else {
                        if(row%2 != 0) {
                            px=(col+shift)*TILE_WIDTH;
                            py=row*EVEN_Y_OFFSET;
                        } else {
                            px=(col+shift)*TILE_WIDTH+TILE_ODD_OFFSET;
                            py=row*EVEN_Y_OFFSET;
                        }
                    }
                    /* On terrain types 1 and 4 the level is only shown
                     when isAllTerrain allows it */
                    if((terrain[col+shift+viewX][row+viewY] != 1 &&
                            terrain[col+shift+viewX][row+viewY] != 4) ||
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
            if(viewX > 0)
                shift=-1;
            for(col=0;col < viewCols-shift*2;col++) {
                if(stackCount[col][row] > 0) {
                    if(row%2 == 0) {
                        px=(col+shift)*TILE_WIDTH-3;
                        py=row/2*24-5;
                    } else {
                        px=(col+shift)*TILE_WIDTH-3+EVEN_X_OFFSET+1;
                        py=row*EVEN_Y_OFFSET-5;
                    }
                    if(viewY%2 == 1)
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

    /**
     * Town frames are 48 × 43, stacked one above the other by size.
     */
    private void drawTown(byte level,int x,int y) {
        graphics.setClip(x,y,48,43);
        graphics.drawImage(townImage,x,y-level*43,
                Graphics.TOP|Graphics.LEFT);
        graphics.setClip(0,0,width,height);
    }
    // Draw towns and their side flags, then cover hidden cells around them
    private void drawTowns() {
        byte col,row,endCol,dc,shift,shiftRow;
        for(byte unitIdx=0;unitIdx < unitCount;unitIdx++) {
            col=units[unitIdx].x;
            row=units[unitIdx].y;
            if(row%2 == 0)
                if(viewCols+viewX+1 < mapWidth)
                    endCol=(byte)(viewCols+viewX+1);
                else
                    endCol=(byte)(viewCols+viewX);
            else if(viewCols+viewX < mapWidth)
                endCol=(byte)(viewCols+viewX);
            else
                endCol=(byte)(viewCols+viewX-1);
            shift=0;
            if(viewX > 0)
                shift=-1;
            // Draw only units that lie at least partly within the window
            if(col+2 >= viewX+shift &&
                    col < endCol &&
                    row+2 >= viewY &&
                    row < viewY+viewRows) {
                // Each town is drawn with two flags above it. Footprint cells side 0 has not seen,
                // and cells past the map edge, are then covered with the hidden tile, so fog still
                // hides towns that are partly or wholly unseen.
                if(viewY%2 == 0) {
                    if(row%2 == 0) {
                        drawTown(units[unitIdx].size,(col-viewX)*TILE_WIDTH,
                                (row-viewY)/2*24);
                        drawSideFlag(units[unitIdx].side,
                                (col-viewX+1)* TILE_WIDTH-EVEN_X_OFFSET,
                                (row-viewY)/2*24-7+4);
                        drawSideFlag(units[unitIdx].side,
                                (col-viewX+3)*TILE_WIDTH-2-EVEN_X_OFFSET,
                                (row-viewY)/2*24-7+4);
                    } else {
                        drawTown(units[unitIdx].size,(col-viewX)*
                                TILE_WIDTH+EVEN_X_OFFSET,(row-viewY)*
                                EVEN_Y_OFFSET);
                        drawSideFlag(units[unitIdx].side,
                                (col-viewX+1)*TILE_WIDTH,
                                (row-viewY-1)*EVEN_Y_OFFSET+6);
                        drawSideFlag(units[unitIdx].side,
                                (col-viewX+3)*TILE_WIDTH-2,
                                (row-viewY-1)*EVEN_Y_OFFSET+6);
                    }
                } else if(row%2 != 0) {
                    drawTown(units[unitIdx].size,
                            (col-viewX)*TILE_WIDTH+EVEN_X_OFFSET,
                            (row-viewY)/2*24);
                    drawSideFlag(units[unitIdx].side,
                            (col-viewX+1)*TILE_WIDTH,
                            (row-viewY-1)*EVEN_Y_OFFSET+6);
                    drawSideFlag(units[unitIdx].side,
                            (col-viewX+3) * TILE_WIDTH-2,
                            (row-viewY-1)*EVEN_Y_OFFSET+6);
                } else {
                    drawTown(units[unitIdx].size,(col-viewX)*TILE_WIDTH,
                            (row-viewY)*EVEN_Y_OFFSET);
                    if(row > viewY) {
                        drawSideFlag(units[unitIdx].side,
                                (col-viewX+1)*TILE_WIDTH-EVEN_X_OFFSET,
                                (row-viewY)/2*24+6);
                        drawSideFlag(units[unitIdx].side,
                                (col-viewX+3)*TILE_WIDTH-2-
                                EVEN_X_OFFSET,(row-viewY)/2*24+6);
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

    /**
     * Yellow hex outline around humanSide's selected army. A selection whose army was removed is
     * cleared here.
     */
    private void drawSelection() {
        if(sides[humanSide].selectedArmy == NO_SELECTION)
            return;
        if(sides[humanSide].armies[sides[humanSide].
                selectedArmy] == null) {
            sides[humanSide].selectedArmy=NO_SELECTION;
            return;
        }
        int px,py;
        if(sides[humanSide].armies[sides[humanSide].selectedArmy].y%2 == 0) {
            px=(sides[humanSide].armies[sides[humanSide].selectedArmy].x-viewX)*
                    TILE_WIDTH;
            py=(sides[humanSide].armies[sides[humanSide].selectedArmy].y-viewY)*
                    EVEN_Y_OFFSET;
        } else {
            px=(sides[humanSide].armies[sides[humanSide].selectedArmy].x-viewX)*
                    TILE_WIDTH+EVEN_X_OFFSET;
            py=(sides[humanSide].armies[sides[humanSide].selectedArmy].y-viewY)*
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

    private void drawBarIcon(byte frame,int x,int y) {
        graphics.setClip(x,y,13,13);
        graphics.drawImage(barIcons,x-frame*13,y,
                Graphics.TOP|Graphics.LEFT);
        graphics.setClip(0,0,width,height);
    }

    // Draw side information
    private void drawStatusBar() {
        graphics.setColor(BLACK_COLOR);
        graphics.fillRect(0,height-19,width,19);
        useBoldFont();
        graphics.setColor(WHITE_COLOR);
        // While the computer plays, or while saving or loading runs, only a message is shown.
        if(aiTask.busy || busy) {
            graphics.drawString(GameTexts.actionLabels[0],43,height-16,Graphics.TOP|Graphics.LEFT);
            return;
        }
        if(savingGame) {
            graphics.drawString(GameTexts.actionLabels[2],43,height-16,Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(loadingGame) {
            graphics.drawString(GameTexts.actionLabels[3],43,height-16,Graphics.TOP | Graphics.LEFT);
            return;
        }
        switch(mode) {
        case 0:
            drawBarIcon((byte)2,25,height-17);
            if(!sides[humanSide].ready)
                drawBarIcon((byte)4,width-14,height-16);
            break;
        case 1:
            if(!sides[humanSide].ready)
                drawBarIcon((byte)4,width-14,height-16);
            drawBarIcon((byte)5,25,height-17);
            if(sides[PLAYER].selectedArmy != NO_SELECTION &&
                    sides[PLAYER].armies[sides[PLAYER].selectedArmy] != null)
                drawIcon(2,height-18,PLAYER,sides[PLAYER].armies
                        [sides[PLAYER].selectedArmy].type);
            break;
        case 3:drawBarIcon((byte)5,25,height-16);
            break;
        case 4:drawBarIcon((byte)4,25,height-16);
            if(!sides[humanSide].ready)
                drawBarIcon((byte)4,width-14,height-16);
            break;
        }
        // Icon in front of the gold amount
        drawBarIcon((byte)3,45,height-16);
        useBoldFont();
        graphics.setColor(WHITE_COLOR);
        graphics.drawString(sides[humanSide].gold+"",64,
                height-14,Graphics.TOP|Graphics.LEFT);
    }

    // Flag whether the selected unit stands under the cursor alone on its cell
    private void updateHint() {
        byte sel;
        if((sel=sides[activePlayer].selectedArmy) != NO_SELECTION &&
                sides[activePlayer].armies[sel] != null &&
                sides[activePlayer].armies[sel].x == viewX+cursorX &&
                sides[activePlayer].armies[sel].y == viewY+cursorY &&
                sides[activePlayer].countAt((byte)(viewX+cursorX),
                (byte)(viewY+cursorY)) == 1) {
            // ready enables the info icon in paint and the info dialog in onMapKey (event 2).
            sides[activePlayer].ready=true;
            return;
        }
        sides[activePlayer].ready=false;
    }

    /**
     * Cursor sprite at the cursor cell, clipped to 15 × 15 and placed 8 pixels in from the cell
     * corner. Shifting the sheet 16 pixels left shows its second frame.
     */
    private void drawCursor() {
        int px,py;
        if(viewY%2 == 0) {
            if(cursorY%2 == 0) {
                px=cursorX*TILE_WIDTH;
                py=cursorY*EVEN_Y_OFFSET;
            } else {
                px=cursorX*TILE_WIDTH+EVEN_X_OFFSET;
                py=cursorY*EVEN_Y_OFFSET;
            }
        } else if(cursorY%2 != 0) {
            px=cursorX*TILE_WIDTH;
            py=cursorY*EVEN_Y_OFFSET;
        } else {
            px=cursorX*TILE_WIDTH+EVEN_X_OFFSET;
            py=cursorY*EVEN_Y_OFFSET;
        }
        px+=8;
        py+=8;
        graphics.setClip(px,py,15,15);
        /* The second cursor frame is used over an occupied visible cell
           while a unit is selected */
        if(sides[PLAYER].visible[viewX+cursorX][viewY+cursorY] &&
                (sides[enemySide].occupied[viewX+cursorX][viewY+cursorY] ||
                sides[2].occupied[viewX+cursorX][viewY+cursorY]) &&
                sides[activePlayer].selectedArmy != NO_SELECTION &&
                sides[activePlayer].armies[sides[activePlayer].selectedArmy] != null)
            graphics.drawImage(mapCursorImage,px-TILE_WIDTH,py,20);
        else
            graphics.drawImage(mapCursorImage,px,py,20);
        graphics.setClip(0,0,width,height);
    }

    /* Handle cheat code input */
    private void checkCheat(int key) {
        // Each key must match the next entry. Any other key starts the sequence over without
        // counting itself as a new first entry. When the sequence completes, side 0 sees the whole
        // map and owns every town, and sides 1 and 2 lose all their pieces.
        if(cheatCode[cheatIndex] == key) {
            cheatIndex++;
            if(cheatIndex == cheatCode.length) {
                // Reveal the entire map
                for(int col=0;col < mapWidth;col++)
                    for(int row=0;row < mapHeight;row++)
                        sides[PLAYER].visible[col][row]=true;
                // Give all towns to the player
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

    /**
     * Negative key codes are handled like the digit keys they are grouped with; -1 and -4 also
     * trigger their own commands. Keys are ignored while frozen. While the computer plays, only a
     * pending battle result can be dismissed.
     */
    public final void keyPressed(int keyCode) {
        if (!frozen) {
            if (!aiTask.busy) {
                // '*' toggles between scrolling the map and moving the cursor
                if (keyCode == KEY_STAR) {
                    if (mode == 0) {
                        mode = 1;
                    } else if (mode == 1) {
                        mode = 0;
                    }
                }
                // In cursor mode, rows whose parity differs from viewY's hold one cell fewer, and
                // rowAdjust is -1 on them.
                int rowAdjust = 0;
                switch (mode) {
                    case 0:
                        // scroll the map view by three tiles
                        switch (keyCode) {
                            case -62:
                            case KEY_NUM6:
                                viewX += 3;
                                if (viewX > mapWidth - viewCols) {
                                    viewX = mapWidth - viewCols;
                                }
                                break;
                            case -61:
                            case KEY_NUM4:
                                viewX -= 3;
                                if (viewX < 0) {
                                    viewX = 0;
                                }
                                break;
                            case -60:
                            case KEY_NUM8:
                                viewY += 3;
                                if (viewY > mapHeight - viewRows) {
                                    viewY = mapHeight - viewRows;
                                }
                                // A cursor on the last column of a long row would fall off its row
                                // when the view's row parity flips, so it steps left.
                                if (cursorY % 2 == 0 && cursorX == viewCols - 1 && viewY % 2 == 1) {
                                    cursorX--;
                                }
                                if (cursorY % 2 == 1 && cursorX == viewCols - 1 && viewY % 2 == 0) {
                                    cursorX--;
                                }
                                break;
                            case -59:
                            case KEY_NUM2:
                                viewY -= 3;
                                if (viewY < 0) {
                                    viewY = 0;
                                }
                                if (cursorY % 2 == 0 && cursorX == viewCols - 1 && viewY % 2 == 1) {
                                    cursorX--;
                                }
                                if (cursorY % 2 == 1 && cursorX == viewCols - 1 && viewY % 2 == 0) {
                                    cursorX--;
                                }
                                break;
                            case -26:
                            case KEY_NUM0:
                            case KEY_NUM5:
                                mode = 1;
                                break;
                            case -4:
                                menuColumn = 0;
                                menuItem = 1;
                                menuBarOpen = true;
                                mode = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // move the cursor; shifted rows hold one tile less
                        checkCheat(keyCode);
                        if (viewY % 2 == 0 && cursorY % 2 == 1) {
                            rowAdjust = -1;
                        }
                        if (viewY % 2 == 1 && cursorY % 2 == 0) {
                            rowAdjust = -1;
                        }
                        switch (keyCode) {
                            case -62:
                            case KEY_NUM6:
                                // At the right edge, the view scrolls by 3 or snaps to its last
                                // position.
                                if (cursorX < viewCols - 1 + rowAdjust) {
                                    cursorX++;
                                } else if (viewX < mapWidth - 3 - viewCols - 1 + rowAdjust) {
                                    viewX += 3;
                                } else {
                                    viewX = (byte) (mapWidth - viewCols);
                                }
                                updateHint();
                                break;
                            case -61:
                            case KEY_NUM4:
                                if (cursorX > 0) {
                                    cursorX--;
                                } else if (viewX > 3) {
                                    viewX -= 3;
                                } else {
                                    viewX = 0;
                                }
                                updateHint();
                                break;
                            case -60:
                            case KEY_NUM8:
                                if (cursorX == 0 && cursorY % 2 == 1) {
                                    cursorTurn = 1;
                                } else if (cursorX == 0) {
                                    cursorTurn = 0;
                                } else {
                                    cursorTurn %= 2;
                                }
                                // NUM8 moves to the next row (cursorY + 1) and scrolls the view by
                                // 3 at the bottom; NUM2 does the reverse.
                                if (cursorY < viewRows - 1) {
                                    cursorY++;
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 0) {
                                        cursorX--;
                                    }
                                } else {
                                    if (viewY < mapHeight - viewRows - 3 - 1) {
                                        viewY += 3;
                                    } else {
                                        viewY = (byte) (mapHeight - viewRows);
                                    }
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 0) {
                                        cursorX--;
                                    }
                                }
                                updateHint();
                                break;
                            case -59:
                            case KEY_NUM2:
                                if (cursorY > 0) {
                                    cursorY--;
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 0) {
                                        cursorX--;
                                    }
                                } else {
                                    if (viewY > 3) {
                                        viewY -= 3;
                                    } else {
                                        viewY = 0;
                                    }
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 0) {
                                        cursorX--;
                                    }
                                }
                                updateHint();
                                break;
                            case -26:
                            case KEY_NUM5:
                                onMapKey(activePlayer, (byte) (viewX + cursorX), (byte) (viewY + cursorY), (byte) 0);
                                updateHint();
                                break;
                            case -4:
                                onMapKey(activePlayer, (byte) (viewX + cursorX), (byte) (viewY + cursorY), (byte) 2);
                                break;
                            case -1:
                                onMapKey(activePlayer, (byte) (viewX + cursorX), (byte) (viewY + cursorY), (byte) 3);
                                break;
                            case KEY_NUM0:
                                onMapKey(activePlayer, (byte) (viewX + cursorX), (byte) (viewY + cursorY), (byte) 1);
                                break;
                            // NUM1, NUM3, NUM7 and NUM9 move diagonally. Whether the column
                            // changes depends on the row's parity relative to viewY.
                            case KEY_NUM1:
                                if (viewY % 2 == 0) {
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
                            case KEY_NUM3:
                                if (viewY % 2 == 0) {
                                    if (cursorY % 2 == 0 && cursorY > 0 && cursorX < viewCols - 1) {
                                        cursorY--;
                                    } else if (cursorY % 2 == 1 && cursorX < viewCols + rowAdjust) {
                                        cursorX++;
                                        cursorY--;
                                        if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 1) {
                                            cursorX--;
                                        }
                                        if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 0) {
                                            cursorX--;
                                        }
                                    }
                                } else if (cursorY % 2 == 1 && cursorY > 0 && cursorX < viewCols - 1) {
                                    cursorY--;
                                } else if (cursorY % 2 == 0 && cursorX < viewCols - 1 && cursorY > 0) {
                                    cursorX++;
                                    cursorY--;
                                    if (cursorY % 2 == 0 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == viewCols - 1 + rowAdjust && viewY % 2 == 0) {
                                        cursorX--;
                                    }
                                }
                                updateHint();
                                break;
                            case KEY_NUM7:
                                if (viewY % 2 == 0) {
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
                            case KEY_NUM9:
                                if (viewY % 2 == 0) {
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
                            case KEY_NUM6:
                                moveSelection(action, 1);
                                break;
                            case -61:
                            case KEY_NUM4:
                                moveSelection(action, 0);
                                break;
                            case -60:
                            case KEY_NUM8:
                                onUpDown(action, 1);
                                break;
                            case -59:
                            case KEY_NUM2:
                                onUpDown(action, 0);
                                break;
                            case -26:
                            case KEY_NUM5:
                                dispatchAction(action);
                                break;
                            case -4:
                                onCancel(action);
                                break;
                            case -1:
                                onConfirm(action);
                                break;
                            case KEY_NUM0:
                                onZeroKey(action);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (keyCode) {
                            case -62:
                            case KEY_NUM6:
                                changeMenu(1);
                                break;
                            case -61:
                            case KEY_NUM4:
                                changeMenu(0);
                                break;
                            case -60:
                            case KEY_NUM8:
                                moveSubmenuCursor(1);
                                break;
                            case -59:
                            case KEY_NUM2:
                                moveSubmenuCursor(0);
                                break;
                            case -26:
                            case KEY_NUM5:
                                handleMenuAction();
                                break;
                            case -4:
                            case -1:
                            case KEY_NUM0:
                                menuBarOpen = false;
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

    /**
     * A held key is handed to keyHandler on a new thread. The repeater is restarted when a
     * different key is held or when the previous repeat has gone idle.
     */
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

    /**
     * Releasing the repeated key marks the repeater idle.
     */
    public final void keyReleased(int keyCode) {
        if (!frozen && keyCode == keyHandler.keyCode) {
            keyHandler.idle = true;
        }
    }

    private void setBounds(int x, int y, int w, int h, int slot) {
        boxX = x;
        boxY = y;
        boxWidth  = w;
        boxHeight  = h;
        boxTown   = slot;
    }

    /**
     * Slot replacement box: the town's three slots 23 pixels apart, with boxCursor marking one.
     * The selection key puts buyType into that slot.
     */
    private void drawReplacePanel() {
        // border + fill
        graphics.setColor(0xE4D8B1);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);

        // header bar
        graphics.setColor(BLACK_COLOR);
        useBoldFont();
        int headerH = 12;
        graphics.drawString(GameTexts.menuLabels[6], width / 2, boxY + 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawLine(boxX, boxY + headerH + 3,
                boxX + boxWidth, boxY + headerH + 3);

        // three garrison slots
        int slotW = 17;
        int slotH  = 17;
        int startX = boxX + boxWidth / 2 - 31;
        int slotY = boxY + headerH + 9;
        for (byte slot = 0; slot < 3; slot++) {
            graphics.setColor(BLACK_COLOR);
            graphics.drawRect(startX, slotY, slotW, slotH);
            graphics.setGrayScale(0xAA);
            graphics.fillRect(startX, slotY, slotW, slotH);
            if (units[boxTown].production[slot] != -1) {
                drawIcon(startX, slotY, units[boxTown].side,
                        units[boxTown].production[slot]);
            }
            startX += 23;
        }

        // selection cursor
        int cursorSlotW = 18;
        int cursorSlotH  = 19;
        int cursorX      = boxX + boxWidth / 2 - 31 - 1 + boxCursor * 23;
        int cursorY      = slotY - 1;
        graphics.setColor(0xFF0000);
        graphics.drawRect(cursorX, cursorY, cursorSlotW, cursorSlotH);

        // confirm button
        int btnY  = cursorY + 2;
        btnY += 25;
        useBoldFont();
        byte btnW = (byte) boldFont.charsWidth(GameTexts.buttonLabels[5].toCharArray(), 0, GameTexts.buttonLabels[5].length());
        int btnX = boxX + (boxWidth - btnW) / 2;
        graphics.setColor(0x808080);
        graphics.fillRect(btnX, btnY, btnW, 14);
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(btnX, btnY, btnW, 14);
        graphics.drawString(GameTexts.buttonLabels[5], btnX + 1, btnY + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Next town after listTop on listSide, other than excludedIndex, wrapping; -1 if none. This is
     * the town drawList highlights on its second row and the one dispatchAction(102) picks.
     */
    private byte findNextIndex() {
        byte startIndex = listTop;
        byte index = (byte) (listTop + 1);
        if (index >= unitCount) {
            index = 0;
        }
        while ((units[index].side != listSide || index == excludedIndex) && startIndex != index) {
            index++;
            if (index >= unitCount) {
                index = 0;
            }
        }
        byte foundIndex;
        if (index != startIndex) {
            foundIndex = index;
        } else if (units[index].side == listSide && index != excludedIndex) {
            foundIndex = index;
        } else {
            foundIndex = -1;
        }
        return foundIndex;
    }

    /**
     * Opens the route target list over the town panel for the towns of the selected town's side.
     * listTop starts at the first matching town after index 0.
     */
    private void openTargetList() {
        excludedIndex = selectedUnit;
        listSide   = units[excludedIndex].side;
        listX     = panelX;
        listY     = panelY;
        listWidth = panelWidth;
        listHeight = panelHeight;
        listHeaderH  = titleHeight;
        nameColX = listX + 6;
        sizeColX = listX + listWidth - 44;
        listTop = 0;

        // skip the unit being compared, then pick the first real match
        byte startIndex = listTop;
        listTop++;
        if (listTop >= unitCount) {
            listTop = 0;
        }
        while ((units[listTop].side != listSide
                || listTop == excludedIndex)
                && startIndex != listTop) {
            listTop++;
            if (listTop >= unitCount) {
                listTop = 0;
            }
        }
    }

    /**
     * Lists up to three matching towns from listTop. The highlighted second row is the current
     * choice.
     */
    private void drawList() {
        // background + border
        graphics.setColor(0xE4D8B1);
        graphics.fillRect(listX, listY, listWidth, listHeight);
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(listX, listY, listWidth, listHeight);

        // header
        graphics.drawLine(listX, listY + listHeaderH, listX + listWidth, listY + listHeaderH);
        graphics.setColor(BLACK_COLOR);
        useBoldFont();
        graphics.drawString(GameTexts.menuLabels[30], width / 2, listY + 3, Graphics.TOP | Graphics.HCENTER);

        int rowSpacing = 17;
        int y            = listY + listHeaderH + 6;

        // column labels
        useBoldFont();
        graphics.drawString(GameTexts.menuLabels[31], nameColX, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(GameTexts.menuLabels[32], sizeColX, y, Graphics.TOP | Graphics.LEFT);
        y += 6;
        usePlainFont();

        // town rows
        byte startIndex = listTop;
        byte currentIndex = listTop;
        byte shown  = 0;
        do {
            if (units[currentIndex].side == listSide && currentIndex != excludedIndex) {
                y += rowSpacing;
                // highlight the second row
                if (shown == 1) {
                    graphics.setColor(0xFF872B);
                    graphics.fillRect(listX + 1, y - 2, listWidth - 1, 14);
                }

                // town name
                graphics.setColor(BLACK_COLOR);
                graphics.drawString(GameTexts.townNames[units[currentIndex].townIndex], nameColX, y, Graphics.TOP | Graphics.LEFT);

                // value column
                graphics.drawString("" + units[currentIndex].size, sizeColX, y, Graphics.TOP | Graphics.LEFT);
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
            graphics.fillRect(listX + 1, y - 2, listWidth - 1, 14);
            graphics.setColor(BLACK_COLOR);
            graphics.drawString(GameTexts.townNames[units[currentIndex].townIndex], nameColX, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + units[currentIndex].size, sizeColX, y, Graphics.TOP | Graphics.LEFT);
        }

        // OK button
        byte btnIdx = 10;
        int okY = listY + listHeight - 25;
        int okW = boldFont.charsWidth(GameTexts.buttonLabels[btnIdx].toCharArray(), 0, GameTexts.buttonLabels[btnIdx].length());
        int buttonX = listX + (listWidth - okW) / 2;
        useBoldFont();
        graphics.setColor(0x808080);
        graphics.fillRect(buttonX - 3, okY, okW + 6, 14);
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(buttonX - 3, okY, okW + 6, 14);
        graphics.drawString(GameTexts.buttonLabels[btnIdx], buttonX + 1, okY + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Places the stack popup next to the cell, moved left or up when it would leave the screen,
     * and collects up to six pieces of the side standing there. The break leaves only the inner
     * loop, so with several sides on the cell the highest side index is used.
     */
    private void layoutPopup(byte col, byte row) {
        popupX        = (col - viewX) * TILE_WIDTH;
        popupWidth        = 75;
        popupY        = (row - viewY) * 12 + 17;
        popupHeight       = 49;

        if (popupX + popupWidth > width) {
            popupX -= popupWidth - 16;
        }
        if (popupY + popupHeight > height) {
            popupY -= popupHeight + 17;
        }

        // find which side occupies this tile
        stackCursor = 0;
        stackCol = col;
        stackRow = row;
        byte side;
        for (side = 0; side < 3; side++) {
            for (byte u = 0; u < sides[side].armyCount; u++) {
                if (sides[side].armies[u]  != null
                        && sides[side].armies[u].x == stackCol
                        && sides[side].armies[u].y == stackRow) {
                    stackSide = side;
                    break;
                }
            }
        }

        // collect the units on this tile, keeping the highest-cost one first
        byte idx = 0;
        listCount = 0;
        while (idx < sides[stackSide].armyCount && listCount < 6) {
            if (sides[stackSide].armies[idx]  != null
                    && sides[stackSide].armies[idx].x == stackCol
                    && sides[stackSide].armies[idx].y == stackRow) {

                stackArmies[listCount] = idx;

                // move this unit to the front if it costs more than the current top
                if (unitPrices[sides[stackSide].armies[stackArmies[0]].type]
                        < unitPrices[sides[stackSide].armies[stackArmies[listCount]].type]) {
                    stackArmies[listCount] = stackArmies[0];
                    stackArmies[0]  = idx;
                }

                listCount++;
            }
            idx++;
        }

        // clear remaining slots
        for (idx = listCount; idx < 6; idx++) {
            stackArmies[idx] = -1;
        }

        // units not led by the top unit are detached and flagged
        for (idx = 0; idx < 6; idx++) {
            ungrouped[idx] = false;
        }
        for (idx = 1; idx < listCount; idx++) {
            if (sides[stackSide].armies[stackArmies[idx]].leader != stackArmies[0]) {
                detachArmy(stackArmies[idx]);
                ungrouped[idx] = true;
            }
        }
    }

    private void showStackPopup() {
        startAction((byte) 80);
    }

    /**
     * Rebuilds the group from the popup. The pieces before the first flagged one become members of
     * the piece at position 0, the rest are detached, and the leader is selected. sortStack must
     * already have moved flagged pieces behind unflagged ones. Nothing happens with a single piece
     * or a flagged leader.
     */
    private void mergeGroup() {
        if (listCount <= 1 || ungrouped[0]) {
            return;
        }

        // attach the units up to the first flagged one to the top unit
        byte k;
        for (k = 1; k < listCount && !ungrouped[k]; k++) {
            sides[stackSide].armies[stackArmies[k]].leader = stackArmies[0];
            sides[stackSide].armies[stackArmies[0]].members[k - 1] = stackArmies[k];
        }

        // free up the slots
        for (; k < 6; k++) {
            sides[stackSide].armies[stackArmies[0]].members[k - 1]  = -1;
            if (stackArmies[k] != -1) {
                if (sides[stackSide].armies[stackArmies[k]] != null) {
                    detachArmy(stackArmies[k]);
                }
            }
        }

        // leader: -2 when it has followers, else -1
        sides[stackSide].armies[stackArmies[0]].leader = -1;
        for (byte j = 0; j < 5; j++) {
            if (sides[stackSide].armies[stackArmies[0]].members[j] != -1) {
                sides[stackSide].armies[stackArmies[0]].leader = -2;
                break;
            }
        }

        sides[stackSide].selectedArmy = stackArmies[0];
    }

    private void drawStackPopup() {
        drawPopupBox();
        drawPopupSlots();
    }

    /**
     * Takes a piece out of its leader's member list and clears its own members, leaving it single.
     * Pieces that were its members keep pointing to it.
     */
    private void detachArmy(byte id) {
        if (sides[stackSide].armies[id].leader  > -1 && sides[stackSide].armies[sides[stackSide].armies[id].leader]  != null) {
            for (byte j = 0; j < 5; j++) {
                if (sides[stackSide].armies[sides[stackSide].armies[id].leader].members[j] == id) {
                    sides[stackSide].armies[sides[stackSide].armies[id].leader].members[j] = -1;
                    break;
                }
            }
        }
        for (byte j = 0; j < 5; j++) {
            sides[stackSide].armies[id].members[j] = -1;
        }
        sides[stackSide].armies[id].leader = -1;
    }

    /**
     * Selection sort by type, highest first, over unflagged pieces only. The flag moves with the
     * piece that was in the target position, so flagged pieces drift to the back. Type-0 pieces
     * are never picked, since highestScore starts at 0.
     */
    private void sortStack() {
        for (byte k = 0; k < listCount; k++) {
            byte highestIdx   = -1;
            byte highestScore = 0;
            for (byte l = k; l < listCount; l++) {
                if (sides[stackSide].armies[stackArmies[l]].type > highestScore && !ungrouped[l]) {
                    highestIdx   = l;
                    highestScore = sides[stackSide].armies[stackArmies[l]].type;
                }
            }
            if (highestIdx > k) {
                ungrouped[highestIdx] = ungrouped[k];
                ungrouped[k] = false;
                byte swap = stackArmies[k];
                stackArmies[k]  = stackArmies[highestIdx];
                stackArmies[highestIdx] = swap;
            }
        }
    }

    private void drawPopupBox() {
        graphics.setColor(0xE4D8B1);
        graphics.fillRect(popupX, popupY, popupWidth, popupHeight);
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(popupX, popupY, popupWidth, popupHeight);
    }

    /**
     * Only the active side sees its pieces in the popup: three per row, 24 pixels apart, with
     * flagged ones drawn in icon set 5. The red cursor follows stackCursor.
     */
    private void drawPopupSlots() {
        if (stackSide != activePlayer) {
            return;
        }
        int rowY    = popupY + 2;
        for (byte i = 0; i < listCount; i++) {
            if (!ungrouped[i]) {
                drawIcon(popupX + 6 + (i % 3) * 24, rowY + 3,
                        stackSide, sides[stackSide].armies[stackArmies[i]].type);
                drawRankBadge(popupX + 6 + (i % 3) * 24, rowY + 3,
                        stackSide, stackArmies[i]);
                drawStrengthBar((short) (popupX + 3 + (i % 3) * 24),
                        (short) (rowY + 2),
                        stackSide, stackArmies[i]);
            } else {
                // flagged units use icon set 5
                drawIcon(popupX + 6 + (i % 3) * 24, rowY + 3,
                        (byte) 5, sides[stackSide].armies[stackArmies[i]].type);
                drawRankBadge(popupX + 6 + (i % 3) * 24, rowY + 3,
                        stackSide, stackArmies[i]);
                drawStrengthBar((short) (popupX + 3 + (i % 3) * 24),
                        (short) (rowY + 2),
                        stackSide, stackArmies[i]);
            }
            if (i == 2) {
                rowY += 20;
            }
        }

        // selection cursor
        if (listCount > 1) {
            graphics.setColor(0xFF0000);
            int cursorX = popupX + 2 + (stackCursor % 3) * 24;
            int cursorRowY    = popupY + 3;
            if (stackCursor >= 3) {
                cursorRowY    += 20;
            }
            graphics.drawRect(cursorX, cursorRowY, 22, 20);
        }
    }

    /**
     * Creates the shared gold warning dialog 3, whose mode each caller sets, and the full-screen
     * story dialogs 8 .. 13: one per campaign level plus one from menu page 0. Each dialog adds a
     * step to the loading bar.
     */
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

    /**
     * Closes the screen with the given id and returns to cursor mode. A closed battle screen wakes
     * the computer player if it is waiting.
     */
    private void finishAction(int id) {
        switch (id) {
            case 0:
                this.dialogs[0] = null;
                break;
            case 2:
                this.dialogs[2] = null;
                break;
            case 50:
                this.menuBarOpen = false;
                this.mapShown = true;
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
                    // A grouped piece hands the selection to its leader, so stacks are always
                    // selected through the leader.
                    if (this.sides[0].armies[index].leader < 0) {
                        this.sides[this.activeSide].selectedArmy = index;
                    } else {
                        index = this.sides[0].armies[index].leader;
                        this.sides[0].selectedArmy = index;
                    }
                    this.cursorX = (byte)(this.sides[this.activeSide].armies[index].x - this.viewX);
                    this.cursorY = (byte)(this.sides[this.activeSide].armies[index].y - this.viewY);
                }
                this.clampCursor();
                this.pathPlanned = false;
                break;
            }
            case 200:
                this.mapShown = true;
                break;
            default:
                break;
        }
        this.leftKeyHint = false;
        this.rightKeyHint = false;
        this.action = -1;
        this.mode = 1;
        if (id == 90 && this.aiTask.busy && this.confirmPending) {
            this.confirmPending = false;
            this.aiTask.wake();
        }
    }

    /**
     * Opens the screen with the given id. action and mode are set after the switch, so every case
     * ends on its own screen in mode 3.
     */
    public final void startAction(int id) {
        this.rightKeyHint = false;
        this.leftKeyHint = false;
        switch (id) {
            case 2: {
                // The info dialog for a popup piece merges the group first, so the group moves
                // shown are current.
                this.mergeGroup();
                byte index = this.stackArmies[this.stackCursor];
                byte type = this.sides[this.stackSide].armies[index].type;
                this.dialogs[2] = new Dialog(this.midlet);
                this.dialogs[2].setDialog(2, 1, this.panelY, this.width - 1, this.panelHeight, (byte)0, GameTexts.unitNames[type]);
                this.dialogs[2].showMessage(GameTexts.messageTexts[12] + attackValues[type] + " \n " + GameTexts.messageTexts[13] + defenseValues[type] + " \n " + GameTexts.messageTexts[4] + unitMoves[type] + " \n " + GameTexts.messageTexts[10] + this.groupMoves(this.stackSide, index) + " \n " + GameTexts.messageTexts[11] + this.sides[this.stackSide].armies[index].experience + " \n " + GameTexts.messageTexts[8] + upkeepCosts[type] + " \n " + GameTexts.messageTexts[9] + GameTexts.unitBonusTexts[unitAbilities[type]] + " ", 27, (byte)6);
                this.dialogs[2].addItem(GameTexts.buttonLabels[0], 20, this.dialogs[2].height - 12 - 5, 0);
                this.dialogs[2].addItem(GameTexts.buttonLabels[16], this.width / 2 + 14, this.dialogs[2].height - 12 - 5, 1);
                this.dialogs[2].mode = 0;
                break;
            }
            case 50:
                this.mapShown = false;
                this.playMenuMusic();
                break;
            case 80:
                this.pathPlanned = false;
                this.leftKeyHint = true;
                this.rightKeyHint = true;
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
                    this.cursorX = (byte)(this.sides[this.activeSide].armies[index].x - this.viewX);
                    this.cursorY = (byte)(this.sides[this.activeSide].armies[index].y - this.viewY);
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
        if (this.leftKeyHint) {
            this.drawBarIcon((byte)0, 2, this.height - 16);
        }
        if (this.rightKeyHint && this.action == 80) {
            this.drawBarIcon((byte)1, this.width - 14, this.height - 16);
        }
    }

    /**
     * Starts the saved game directly when the slot is used; otherwise shows dialog 6 in mode 4
     * over the main menu.
     */
    private void loadSavedGame() {
        if (this.slotUsed[0]) {
            // Show the loading screen while the saved game is loaded
            this.loadingGame = true;
            this.repaint();
            this.serviceRepaints();
            this.loadSlot((byte)0);
            this.initLayout();
            this.loadingGame = false;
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

    /**
     * Selection key for the screen with the given id.
     */
    private void dispatchAction(int id) {
        switch (id) {
            case 0:
                switch (this.dialogs[id].selected) {
                    case 0: {
                        boolean bl = false;
                        for (byte i = 0; i < 3; ++i) {
                            // Buying a type already in the list costs nothing and just goes back.
                            // Otherwise, if the side can afford it, the price is charged and the
                            // type goes into a free slot. With all three slots in use, screen 101
                            // lets the player pick the slot to replace. Too little gold shows
                            // dialog 3.
                            if (this.units[this.selectedUnit].production[i] == this.buyType) {
                                bl = true;
                            }
                        }
                        if (!bl && this.sides[this.activePlayer].gold - unitPrices[this.buyType] >= 0) {
                            for (byte i = 0; i < 3 && !bl; ++i) {
                                if (this.units[this.selectedUnit].production[i] == -1) {
                                    this.units[this.selectedUnit].production[i] = this.buyType;
                                    bl = true;
                                }
                            }
                            this.menuIndex = 1;
                            this.finishAction(0);
                            this.startAction(100);
                            if (!bl) {
                                // All slots are taken: let the player pick one to replace
                                this.boxTown = this.selectedUnit;
                                this.action = 101;
                            }
                            this.sides[this.activePlayer].gold -= unitPrices[this.buyType];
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
                // Item 1 disbands a piece: in mode 0 the popup piece under stackCursor, in mode 1
                // the selected piece on the map. The popup reopens while pieces remain on the
                // cell.
                if (this.dialogs[2].selected == 1) {
                    if (this.dialogs[2].mode == 0) {
                        this.removeArmy(this.stackSide, this.stackArmies[this.stackCursor]);
                        this.layoutPopup(this.stackCol, this.stackRow);
                    } else if (this.dialogs[2].mode == 1) {
                        this.removeArmy(this.stackSide, this.sides[this.activePlayer].selectedArmy);
                        this.sides[this.activePlayer].ready = false;
                    }
                }
                if (this.dialogs[2].mode == 0 && this.sides[this.stackSide].countAt(this.stackCol, this.stackRow) > 0) {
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
                // After the turn message, the production report (4) comes next and then the sales
                // report (1); case 4 chains on to 1.
                this.finishAction(5);
                if (!this.gameWon && !this.gameLost) {
                    if (this.sides[this.activePlayer].noRoom || this.sides[this.activePlayer].deliveryFailed) {
                        this.startAction(4);
                    } else if (this.sides[this.activePlayer].townsSold || this.sides[this.activePlayer].unitsDisbanded) {
                        this.startAction(1);
                    }
                } else {
                    // At game end the main menu returns. A campaign win unlocks the next level
                    // only when the level won is the highest unlocked and not the last.
                    this.mode = 3;
                    this.action = 50;
                    this.playMenuMusic();
                    if (this.gameLost) {
                        this.menuRow = 0;
                        this.menuPage = 0;
                    } else if (this.campaignMode && this.campaignLevel == this.levelsWon + 1 && this.campaignLevel != 5) {
                        this.menuRow = (byte)(this.levelsWon + 1);
                        ++this.levelsWon;
                        this.saveSettings();
                        this.menuPage = 2;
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
                this.mapShown = true;
                this.finishAction(id);
                break;
            case 13:
                this.menuPage = 0;
                this.menuRow = 0;
                this.action = 50;
                break;
            case 50:
                // menuPage is the menu page, menuRow the item on it
                switch (this.menuPage) {
                    case 0:
                        switch (this.menuRow) {
                            case 0:
                                this.activePlayer = 0;
                                if (!this.gameLost && !this.gameWon) {
                                    // running means a game is in progress, so it is continued
                                    // rather than loaded.
                                    if (this.running) {
                                        this.finishAction(50);
                                    } else {
                                        this.loadSavedGame();
                                    }
                                }
                                break;
                            case 1:
                                this.menuPage = 1;
                                this.menuRow = 0;
                                break;
                            case 2:
                                this.menuPage = 4;
                                this.menuRow = 1;
                                break;
                            case 3:
                                this.menuPage = 5;
                                this.menuRow = 0;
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
                        switch (this.menuRow) {
                            case 0:
                                this.menuPage = 2;
                                this.menuRow = 0;
                                break;
                            case 1:
                                this.menuPage = 3;
                                this.menuRow = 0;
                                break;
                            case 2:
                                this.loadSavedGame();
                                break;
                            case 3:
                                this.menuPage = 0;
                                this.menuRow = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (this.menuRow == 5) {
                            this.menuPage = 1;
                            this.menuRow = 0;
                        } else {
                            // Campaign rows 0 .. 4 start levels 1 .. 5 and show that level's story
                            // dialog (8 + row).
                            this.campaignLevel = (byte)(this.menuRow + 1);
                            this.startLevel((byte)(this.menuRow + 1));
                            this.finishAction(50);
                            this.startAction(8 + this.menuRow);
                        }
                        break;
                    case 3:
                        if (this.menuRow == 0) {
                            ++this.mapSize;
                            if (this.mapSize > 2) {
                                this.mapSize = 0;
                            }
                        }
                        if (this.menuRow == 1) {
                            this.startNewGame();
                            this.mapShown = true;
                            break;
                        }
                        if (this.menuRow == 2) {
                            this.menuPage = 1;
                            this.menuRow = 0;
                        }
                        break;
                    case 4:
                        this.menuPage = 0;
                        this.menuRow = 0;
                        break;
                    case 5:
                        if (this.menuRow == 0) {
                            // stopMenuMusic only acts while musicOn is true, so it has to run
                            // before the flag flips.
                            if (this.musicOn) {
                                this.stopMenuMusic();
                            }
                            this.musicOn = !this.musicOn;
                            if (this.musicOn) {
                                this.playMenuMusic();
                            }
                        } else if (this.menuRow == 1) {
                            ++this.difficulty;
                            if (this.difficulty == 3) {
                                this.difficulty = 0;
                            }
                        } else {
                            this.menuPage = 0;
                            this.menuRow = 0;
                        }
                        this.saveSettings();
                        break;
                    default:
                        break;
                }
                break;
            case 80:
                if (this.ungrouped[this.stackCursor]) {
                    this.ungrouped[this.stackCursor] = false;
                    this.sortStack();
                } else {
                    this.ungrouped[this.stackCursor] = true;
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
                        // Cursor 3 stops production. Choosing a different slot starts it and pays
                        // its build cost; choosing the running slot again changes nothing. Too
                        // little gold shows dialog 3.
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
                        this.dialogs[0].setDialog(0, 0, (this.height - this.panelHeight) / 2, this.width - 1, this.panelHeight + 4, (byte)0, GameTexts.unitNames[this.buyType]);
                        this.dialogs[0].showMessage(GameTexts.messageTexts[3] + unitStrength[this.buyType] + " \n " + GameTexts.messageTexts[4] + unitMoves[this.buyType] + " \n " + GameTexts.messageTexts[5] + buildTimes[this.buyType] + " \n " + GameTexts.messageTexts[6] + buildCosts[this.buyType] + " \n " + GameTexts.messageTexts[7] + unitPrices[this.buyType] + " \n " + GameTexts.messageTexts[8] + upkeepCosts[this.buyType] + " \n " + GameTexts.messageTexts[9] + GameTexts.unitBonusTexts[unitAbilities[this.buyType]] + " ", 27, (byte)6);
                        this.dialogs[0].addItem(GameTexts.buttonLabels[6], 20, this.dialogs[0].height - 12 - 5, 0);
                        this.dialogs[0].addItem(GameTexts.buttonLabels[1], this.width / 2 + 14, this.dialogs[0].height - 12 - 5, 0);
                        this.action = 0;
                        break;
                    case 3:
                        // Upgrade (choice 0) or sell (choice 1) the selected unit
                        if (!this.units[this.selectedUnit].upgraded && !this.units[this.selectedUnit].sold) {
                            // Upgrading costs 20 gold from the town's owner and adds one size, up
                            // to 3. It also reveals more map around the town for the owner and
                            // blocks further upgrades or a sale this round.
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
                        if (this.routeChoice == 0) {
                            this.openTargetList();
                            this.action = 102;
                        } else if (this.routeChoice == 1) {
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
                // The chosen slot gets the bought type and production stops, so the player picks
                // the slot to build from again.
                this.units[this.boxTown].production[this.boxCursor] = this.buyType;
                this.units[this.boxTown].productionSlot = -1;
                this.units[this.boxTown].buildTurns = -1;
                this.action = 100;
                break;
            case 102: {
                this.centerView((byte)(this.units[this.selectedUnit].x + 1), (byte)(this.units[this.selectedUnit].y + 1));
                byte start = this.listTop;
                byte index = (byte)(this.listTop + 1);
                if (index >= this.unitCount) {
                    index = 0;
                }
                // Find the next unit of the wanted kind, wrapping around once
                while ((this.units[index].side != this.listSide || index == this.excludedIndex) && start != index) {
                    if (++index >= this.unitCount) {
                        index = 0;
                    }
                }
                byte res;
                if (index != start) {
                    res = index;
                } else if (this.units[index].side == this.listSide && index != this.excludedIndex) {
                    res = index;
                } else {
                    res = -1;
                }
                if (res != -1) {
                    this.units[this.selectedUnit].routeTarget = res;
                    // Delivery time grows with distance: 2 + distance × 4 / map diagonal, so 2 ..
                    // 6 turns. On a 31 × 31 map the diagonal is 42, and towns 20 cells apart get 2
                    // + 80 / 42 = 3.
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
                // The board view jumps to where the overview frame was.
                this.viewX = this.offsetX + this.frameCol;
                this.viewY = this.offsetY + this.frameRow;
                this.clampCursor();
                this.finishAction(200);
                break;
            default:
                break;
        }
    }

    /**
     * The zero key closes the town panel, closes the army list without selecting, or cycles the
     * overview page.
     */
    private void onZeroKey(int id) {
        switch (id) {
            case 100:
                this.finishAction(100);
                break;
            case 110:
                this.leftKeyHint = false;
                this.rightKeyHint = false;
                this.action = -1;
                this.mode = 1;
                break;
            case 200:
                ++this.mapView;
                if (this.mapView == 3) {
                    this.mapView = 0;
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

    /**
     * The back key returns to the main menu from 13, goes to page 0 on the menu, opens the piece
     * info from the popup, or closes the army list, treasury and overview.
     */
    private void onCancel(int id) {
        switch (id) {
            case 13:
                this.action = 50;
                this.menuPage = 0;
                this.menuRow = 0;
                break;
            case 50:
                this.menuPage = 0;
                this.menuRow = 0;
                break;
            case 80:
                this.startAction(2);
                break;
            case 110:
            case 130:
            case 200:
                this.mapShown = true;
                this.menuBarOpen = false;
                this.action = -1;
                this.mode = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Left/right key per screen (direction 0 left, 1 right). Screens not listed are dialogs, whose
     * buttons are walked here.
     */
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
                            --this.buyListStart;
                            // The carousel wraps: below 1 it goes to maxBuyableType(), and above
                            // it back to 1.
                            if (this.buyListStart == 0) {
                                this.buyListStart = this.maxBuyableType();
                            }
                        } else {
                            ++this.buyListStart;
                            if (this.buyListStart > this.maxBuyableType()) {
                                this.buyListStart = 1;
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
                            if (this.routeChoice > 0) {
                                --this.routeChoice;
                            }
                        } else if (this.routeChoice < 1) {
                            ++this.routeChoice;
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
                        if (this.activePlayer == this.stackSide) {
                            if (direction == 0) {
                                if (this.stackCursor > 0) {
                                    --this.stackCursor;
                                    return;
                                }
                            } else if (direction == 1 && this.stackCursor < this.listCount - 1) {
                                ++this.stackCursor;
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

    /**
     * Draws the screen with the given id. Dialogs below 8, except 5, are boxes with a heading and
     * buttons. Dialog 5 and those from 8 up are full-screen with the backdrop image.
     */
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
                this.graphics.setColor(WHITE_COLOR);
                this.graphics.drawRect((this.units[index].x - this.viewX) * TILE_WIDTH, (this.units[index].y - this.viewY) * EVEN_Y_OFFSET, 64, 43);
                this.graphics.setColor(0xFF00);
                this.graphics.drawRect((this.units[index].x - this.viewX) * TILE_WIDTH + 1, (this.units[index].y - this.viewY) * EVEN_Y_OFFSET + 1, 64 - 2, 43 - 2);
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
            this.graphics.setColor(BLACK_COLOR);
            this.graphics.drawRect(xPos, yPos, w, h);
            if (this.dialogs[id].heading != "") {
                this.useBoldFont();
                this.graphics.drawString(this.dialogs[id].heading, this.width / 2, yPos + 2, 17);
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
            this.graphics.setColor(BLACK_COLOR);
            this.graphics.setFont(this.boldFont);
            this.graphics.drawString(this.dialogs[id].heading, this.width / 2, yPos + 9, 17);
        }
        if (this.dialogs[id].visibleLines != -1) {
            this.drawDialogLines(id);
        }
        this.drawScrollArrows(id);
    }

    /**
     * A button is as wide as its label plus padX on both sides and 12 + 2 × padY high (drawn 2
     * pixels taller). It is placed at the item's offset inside the dialog.
     */
    private void drawButton(int dialogIndex, int itemIndex, boolean selected) {
        int x = dialogs[dialogIndex].x;
        int y = dialogs[dialogIndex].y;
        int width = boldFont.charsWidth(dialogs[dialogIndex].itemLabels[itemIndex].toCharArray(), 0, dialogs[dialogIndex].itemLabels[itemIndex].length()) + dialogs[dialogIndex].padX * 2;
        int height = 12 + dialogs[dialogIndex].padY * 2;
        useBoldFont();
        if (selected)
            graphics.setColor(8421504);
        else
            graphics.setColor(12632256);
        graphics.fillRect(x + dialogs[dialogIndex].itemX[itemIndex], y + dialogs[dialogIndex].itemY[itemIndex], width, height + 2);
        graphics.setColor(BLACK_COLOR);
        graphics.drawRect(x + dialogs[dialogIndex].itemX[itemIndex], y + dialogs[dialogIndex].itemY[itemIndex], width, height + 2);
        graphics.drawString(dialogs[dialogIndex].itemLabels[itemIndex], x + dialogs[dialogIndex].padX + dialogs[dialogIndex].itemX[itemIndex] + 1, y + dialogs[dialogIndex].padY + dialogs[dialogIndex].itemY[itemIndex] + 2, 20);
    }

    /**
     * Breaks text into lines that fit the dialog width minus both margins, one recursion per line.
     * Each level adds one to lineCount, and the deepest level allocates lines with the final
     * count. So each level stores its own line only after the recursive call returns; storing it
     * earlier would be lost when the array is replaced. visibleLines is cut down to lineCount.
     */
    public final void wrapText(int dialogIndex, String text) {
        int character = 0;
        byte startLine = dialogs[dialogIndex].lineCount;
        boolean break_ = false;
        StringBuffer wordBuffer = new StringBuffer();
        StringBuffer lineBuffer = new StringBuffer();
        for (; character < text.length() && !break_; character++) {
            if (text.charAt(character) != ' ' && text.charAt(character) != '\n' && character < text.length() - 1)
                wordBuffer.append(text.charAt(character));
            else if (text.charAt(character) == ' ')
            {
                if (
                        (((!dialogs[dialogIndex].boldText && smallFont.charsWidth(lineBuffer.toString().toCharArray(), 0, lineBuffer.length()) + smallFont.charsWidth(wordBuffer.toString().toCharArray(), 0, wordBuffer.length()) < dialogs[dialogIndex].width - 2 * dialogs[dialogIndex].margin))) || (dialogs[dialogIndex].boldText && boldFont.charsWidth(lineBuffer.toString().toCharArray(), 0, lineBuffer.length()) + boldFont.charsWidth(wordBuffer.toString().toCharArray(), 0, wordBuffer.length()) < dialogs[dialogIndex].width - 2 * dialogs[dialogIndex].margin)) {
                    lineBuffer.append(wordBuffer);
                    lineBuffer.append(' ');
                    wordBuffer = new StringBuffer();
                } else {
                    // The word did not fit. Rewinding to its first character (the loop's increment
                    // lands there) makes the next line start with it.
                    character = (character - wordBuffer.length()) - 1;
                    break_ = true;
                }
            } else {
                break_ = true;
            }
            // The last character is added here because the first branch skips it.
            if (character == text.length() - 1) {
                wordBuffer.append(text.charAt(character));
                lineBuffer.append(wordBuffer);
            }
        }
        if (!break_ || character == text.length()) {
            dialogs[dialogIndex].lineCount++;
            dialogs[dialogIndex].lines = new String[dialogs[dialogIndex].lineCount];
            dialogs[dialogIndex].lines[startLine] = lineBuffer.toString().trim();
            if (dialogs[dialogIndex].visibleLines > dialogs[dialogIndex].lineCount) dialogs[dialogIndex].visibleLines = dialogs[dialogIndex].lineCount;
        } else {
            dialogs[dialogIndex].lineCount++;
            wrapText(dialogIndex, text.substring(character));
            dialogs[dialogIndex].lines[startLine] = lineBuffer.toString().trim();
        }
    }

    /**
     * Lines are 12 pixels apart from textTop, showing lines topLine .. topLine + visibleLines - 1.
     * Style 1 centres each line. Only boxed dialogs get the text background.
     */
    private void drawDialogLines(int dialogIndex) {
        if (dialogIndex < 8 && dialogIndex != 5) {
            graphics.setColor(0xe4d8b1);
            graphics.fillRect(dialogs[dialogIndex].x + 1, dialogs[dialogIndex].y + dialogs[dialogIndex].textTop, dialogs[dialogIndex].width - 2, 12 * dialogs[dialogIndex].visibleLines - 1);
        }
        if (!dialogs[dialogIndex].boldText)
            usePlainFont();
        else
            useBoldFont();
        graphics.setColor(BLACK_COLOR);
        for (int i = dialogs[dialogIndex].topLine; i < dialogs[dialogIndex].topLine + dialogs[dialogIndex].visibleLines; i++) {
            int textX;
            if (dialogs[dialogIndex].style == 1) {
                if (!dialogs[dialogIndex].boldText) {
                    textX = dialogs[dialogIndex].x + ((dialogs[dialogIndex].width - dialogs[dialogIndex].margin * 2) / 2 - smallFont.charsWidth(dialogs[dialogIndex].lines[i].toCharArray(), 0, dialogs[dialogIndex].lines[i].length()) / 2);
                } else {
                    textX = dialogs[dialogIndex].x + ((dialogs[dialogIndex].width - dialogs[dialogIndex].margin * 2) / 2 - boldFont.charsWidth(dialogs[dialogIndex].lines[i].toCharArray(), 0, dialogs[dialogIndex].lines[i].length()) / 2);
                }
            } else {
                textX = dialogs[dialogIndex].x + 5;
            }
            int textY = dialogs[dialogIndex].y + dialogs[dialogIndex].textTop + (i - dialogs[dialogIndex].topLine) * 12;
            graphics.drawString(dialogs[dialogIndex].lines[i], textX + dialogs[dialogIndex].margin, textY, 20);
        }
    }

    /**
     * Up/down key per screen; direction 1 is down or next. On the menu, page 4 rows do not move,
     * and page 2 skips levels not yet unlocked and jumps to row 5.
     */
    private void onUpDown(int key, int direction) {
        if (key != 50) {
            if (key == 100) {
                if (direction == 1) {
                    if (menuIndex < 5) menuIndex++;
                } else if (menuIndex > 0) menuIndex--;
            } else if (key == 110) {
                if (direction == 1) {
                    // Next or previous existing army slot, wrapping; the view follows it.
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
                    cursorX = (byte) (sides[activeSide].armies[entryIndex].x - viewX);
                    cursorY = (byte) (sides[activeSide].armies[entryIndex].y - viewY);
                }
            } else if (key != 130) {
                if (key != 200) {
                    if (key != 101) {
                        if (key != 102) {
                            if (key != 90) if (key == 80) {
                                if (stackSide == activePlayer) {
                                    // Moves a row of three in the popup.
                                    if (direction == 1 && stackCursor < 3 && listCount > stackCursor + 3) {
                                        stackCursor += 3;
                                    } else if (direction == 0 && stackCursor >= 3) {
                                        stackCursor -= 3;
                                    }
                                }
                            } else if (dialogs[key].visibleLines != -1) {
                                if (direction == 1) {
                                    if ((dialogs[key].topLine + dialogs[key].visibleLines < dialogs[key].lineCount)) dialogs[key].topLine++;
                                } else if (dialogs[key].topLine > 0) dialogs[key].topLine--;
                            }
                        } else {
                            if (direction == 1) {
                                byte last = listTop++;
                                if (listTop >= unitCount) listTop = 0;
                                while ((units[listTop].side != listSide || listTop == excludedIndex) && last != listTop) {
                                    listTop++;
                                    if (listTop >= unitCount) listTop = 0;
                                }
                            } else if (direction == 0) {
                                byte last = listTop--;
                                if (listTop < 0) listTop = (byte) (unitCount - 1);
                                while ((units[listTop].side != listSide || listTop == excludedIndex) && last != listTop) {
                                    listTop--;
                                    if (listTop < 0) listTop = (byte) (unitCount - 1);
                                }
                            }
                            {
                                // look for the next matching unit after the current one and center the view on it
                                byte last = listTop;
                                byte current = (byte) (listTop + 1);
                                if (current >= unitCount) current = 0;
                                while ((units[current].side != listSide || current == excludedIndex) && last != current) {
                                    current++;
                                    if (current >= unitCount) current = 0;
                                }
                                byte found;
                                if (current != last)
                                    found = current;
                                else if (units[current].side == listSide && current != excludedIndex)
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
            if ((menuPage != 2 && menuPage != 4)) {
                if (direction == 1) {
                    if (menuRow < menuRowCounts[menuPage] - 1) menuRow++;
                } else if (direction == 0) {
                    if (menuRow > 0) menuRow--;
                }
            } else if ((menuPage != 4)) {
                if (direction == 1) {
                    if (menuRow < 5) {
                        if (menuRow + 1 <= levelsWon)
                            menuRow++;
                        else
                            menuRow = 5;
                    }
                } else if (menuRow > 0) {
                    if (menuRow == 5 && levelsWon != 5)
                        menuRow = levelsWon;
                    else
                        menuRow--;
                }
            }
        }
    }

    private void drawScrollArrows(int dialogIndex) {
        if (dialogs[dialogIndex].visibleLines != -1) {
            if ((dialogs[dialogIndex].topLine + dialogs[dialogIndex].visibleLines < dialogs[dialogIndex].lineCount)) {
                drawArrow((byte) 1, dialogs[dialogIndex].x + dialogs[dialogIndex].width / 2 - 5, dialogs[dialogIndex].y + dialogs[dialogIndex].visibleLines * 12 + dialogs[dialogIndex].textTop);
            }
            if (dialogs[dialogIndex].topLine > 0) {
                drawArrow((byte) 0, dialogs[dialogIndex].x + dialogs[dialogIndex].width / 2 - 5, dialogs[dialogIndex].y + dialogs[dialogIndex].textTop - 6 + 2 - 4);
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
        // Same hex shape as markVisible, including the +20 parity shift for rows above the top.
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
        pathQueue = new Vector();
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
        // Each step costs 1. The search runs from the end node, so prev leads from any reached
        // cell back towards the end, and the walk below starts at startNode. Blocked cells, the
        // town footprints except centres, are avoided.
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
            if (pathQueue.size() == 0)
                stop = 1;
            else {
                nextNode = ((Integer) pathQueue.elementAt(0)).shortValue();
                pathQueue.removeElementAt(0);
            }
            if (nextNode == -1) stop = 1;
            if (currentNode == nextNode) stop = 1;
            currentNode = nextNode;
            if ((stop == 0)) visited[nextNode] = true;
        }
        boolean found = false;
        byte count = 0;
        // Writes the road: ordinary cells become 3. Where the road meets type-1 cells, the first
        // of them becomes 4. After a stretch of several type-1 cells, the first cell past it also
        // becomes 4; after a single one, that cell becomes 1. The end node itself is not written.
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
        pathQueue = null;
        distances = null;
    }

    /**
     * Random map. mapSize 0, 1 and 2 give 31 × 31, 41 × 41 or 51 × 41 cells and 9, 16 or 20 towns,
     * one per 10 × 10 block. Phase 0 draws strips of type 1. Phase 1 places neutral towns of size
     * 0 or 1, each with a patch of type 0 or 2 around it, then draws strips of type 2. Roads then
     * link every town to the town of a random neighbouring block. Town 0 goes to side 0 and the
     * last town to side 1.
     */
    private void generateMap() {
        if (mapSize < 2) {
            gridWidth = (byte) (31 + 10 * mapSize);
            gridHeight = (byte) (31 + 10 * mapSize);
        } else {
            gridWidth = (byte) (31 + 10 * mapSize);
            gridHeight = (byte) (31 + 10 * (mapSize - 1));
        }
        grid = new byte[gridWidth][gridHeight];
        blocked = new boolean[gridWidth][gridHeight];
        Random random = new Random();
        for (byte phase = 0; phase < 2; phase++) {
            if (phase == 1) {
                randomTownCount = (byte) (gridWidth / 10 * (gridHeight / 10));
                unitCount = randomTownCount;
                units = new Unit[randomTownCount];
                for (byte y = 0; y < gridHeight / 10; y++) {
                    for (byte x = 0; x < gridWidth / 10; x++) {
                        // The town corner lies 2 .. 7 cells into its block. (random.nextInt() >>>
                        // 1) keeps the value non-negative before %.
                        byte supplyX = (byte) ((random.nextInt() >>> 1) % 6 + 2 + 10 * x);
                        byte supplyY = (byte) ((random.nextInt() >>> 1) % 6 + 2 + 10 * y);
                        if ((supplyY > gridHeight - 3)) supplyY = (byte) (gridHeight - 3);
                        if ((supplyX > gridWidth - 4)) supplyY = (byte) (gridWidth - 4);
                        addTown((byte) (y * (gridWidth / 10) + x), (byte) 2, supplyX, supplyY, (byte) ((random.nextInt() >>> 1) % 2));
                        if ((random.nextInt() >>> 1) % 2 == 0)
                            fillHex((byte) 0, (byte) (supplyX + 1), (byte) (supplyY + 2), (byte) 2);
                        else
                            fillHex((byte) 2, (byte) (supplyX + 1), (byte) (supplyY + 2), (byte) 2);
                        // The footprint is blocked for road searches, except the centre, which
                        // becomes type 3.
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
            // Strip count is a random value below 5 + mapSize plus (mapSize + 2) × 4. The first
            // (mapSize + 2) × 4 strips start in the four quarters of the map, one group per
            // quarter; the rest start anywhere. A start point is redrawn until it lands on a
            // type-0 cell.
            for (byte area = 0; area < (random.nextInt() >>> 1) % (5 + mapSize) + (mapSize + 2) * 4; area++) {
                byte areaX;
                byte areaY;
                do {
                    if(area < mapSize + 2){
                        areaX = (byte)((random.nextInt() >>> 1) % (gridWidth / 2));
                        areaY = (byte)((random.nextInt() >>> 1) % (gridHeight / 2));
                    } else if(area < (mapSize + 2) * 2){
                        areaX = (byte)((random.nextInt() >>> 1) % (gridWidth / 2) + gridWidth / 2);
                        areaY = (byte)((random.nextInt() >>> 1) % (gridHeight / 2));
                    } else if(area < (mapSize + 2) * 3) {
                        areaX = (byte)((random.nextInt() >>> 1) % (gridWidth / 2));
                        areaY = (byte)((random.nextInt() >>> 1) % (gridHeight / 2) + gridHeight / 2);
                    } else if(area < (mapSize + 2) * 4) {
                        areaX = (byte)((random.nextInt() >>> 1) % (gridWidth / 2) + gridWidth / 2);
                        areaY = (byte)((random.nextInt() >>> 1) % (gridHeight / 2) + gridHeight / 2);
                    } else {
                        areaX = (byte) ((random.nextInt() >>> 1) % (gridWidth - 10) + 1);
                        areaY = (byte) ((random.nextInt() >>> 1) % (gridHeight - 10) + 1);
                    }
                } while (grid[areaX][areaY] != 0);
                // Each strip goes down one row per step and wanders -2 .. +1 columns. fillHex
                // ignores cells off the grid.
                for (byte size = 0; size < (random.nextInt() >>> 1) % (8 + mapSize) + (5 + mapSize); size++) {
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
            // Towns are numbered row-major by block, gridWidth / 10 per row. The eight directions
            // are retried until one has a town, so edge towns still get a road.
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
        // Cell (0, 0) is set to type 1; canMoveTo never allows entering it.
        grid[0][0] = 1;
        units[0].side = 0;
        // Last town index: for 31 × 31, 3 × 31 / 10 = 9 towns, so index 8.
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
        if (halfTurnCount != 9999) {
            for (byte side = 0; side < 2; side++) {
                byte townCount = 0;
                boolean outOfTowns = true;
                boolean outOfPieces = true;
                // Side 0 loses with no towns and no pieces. Side 1 loses when side 0 owns every
                // town and side 1 has no pieces, so neutral towns do not keep side 1 alive.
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
            loser = humanSide;
        }
        // Campaign level 3 is won by taking town 13. Level 4 is lost after 100 half-turns.
        if (campaignMode && campaignLevel == 3 && units[13].side == 0) {
            loser = 1;
        }
        if (campaignMode && campaignLevel == 4 && halfTurnCount > 100) {
            loser = 0;
        }
        return loser;
    }

    /**
     * Ends the current side's turn. It counts the half-turn, checks for the end of the game,
     * spawns neutral pieces, hands over to the other side, refills moves and heals pieces in
     * towns. On odd half-turns it also runs the economy for both sides. Then the human side gets
     * its turn message and reports, or the computer side is planned and started on its own thread.
     */
    public final void endTurn() {
        System.gc();
        busy = true;
        mode = 0;
        pathPlanned = false;
        repaint();
        serviceRepaints();
        gameWon = false;
        gameLost = false;
        halfTurnCount++;
        byte loser;
        if ((loser = findLoser()) == -1) {
            // neutral towns raise new pieces at growing intervals
            if (halfTurnCount == neutralSpawnTurn && halfTurnCount < 50) {
                for (byte l = 0; l < unitCount; l++) {
                    if (units[l].side == 2) {
                        sides[2].addArmy(neutralArmyType, (byte) (units[l].x + 1), (byte) (units[l].y + 2));
                        if (neutralArmyType % 3 == 0 && units[l].size < 3) {
                            units[l].size++;
                        }
                    }
                }
                neutralSpawnTurn += neutralSpawnTurn + 2;
                neutralArmyType++;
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
            // Pieces on a town centre regain 3 strength, up to 10.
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
            boolean[] noRoomAt = new boolean[unitCount];
            boolean[] deliveryFailedFrom = new boolean[unitCount];
            sides[activePlayer].deliveryFailed = false;
            sides[activePlayer].noRoom = false;
            boolean[] soldTowns = new boolean[unitCount];
            int[][] disbanded = new int[2][12];
            // Odd half-turns start side 0's turn, so the economy runs once per round. activePlayer
            // is borrowed to loop over both sides and ends at 0.
            if (halfTurnCount % 2 != 0) {
                for (byte s = 0; s < 2; s++) {
                    activePlayer = s;
                    sides[activePlayer].gold += sides[activePlayer].totalIncome();
                    if (activePlayer == 1) {
                        // Side 1 gets its income twice on difficulty 1 and four times on
                        // difficulty 2.
                        if (difficulty == 1) {
                            sides[activePlayer].gold += sides[activePlayer].totalIncome();
                        } else if (difficulty == 2) {
                            sides[activePlayer].gold += 3 * sides[activePlayer].totalIncome();
                        }
                    }
                    side = activePlayer;
                    byte toSell = 0;
                    // paying for the pieces
                    for (byte i = 0; i < sides[side].armyCount; i++) {
                        if (sides[side].armies[i] != null) {
                            // A piece that cannot be paid for first costs a town of size 1 or
                            // more, searched round robin from toSell. With no town to sell, the
                            // piece is disbanded. Either way it pays no upkeep this round.
                            if (sides[side].gold - upkeepCosts[sides[side].armies[i].type] < 0) {
                                boolean done = false;
                                for (byte l = 0; l < unitCount; l++) {
                                    if (units[toSell].side == side && units[toSell].size > 0) {
                                        sides[side].sellTown(toSell);
                                        soldTowns[toSell] = true;
                                        done = true;
                                        break;
                                    }
                                    if (++toSell >= unitCount) {
                                        toSell = 0;
                                    }
                                }
                                if (!done) {
                                    disbanded[side][sides[side].armies[i].type]++;
                                    removeArmy(side, i);
                                }
                                continue;
                            }
                            sides[side].gold -= upkeepCosts[sides[side].armies[i].type];
                        }
                    }
                    // towns build their queued pieces
                    for (byte town = 0; town < unitCount; town++) {
                        // Every town's once-per-round upgrade and sale flags reset here.
                        units[town].sold = false;
                        units[town].upgraded = false;
                        if (units[town].side == activePlayer && units[town].productionSlot != -1) {
                            byte buildAt = 0;
                            if (units[town].buildTurns > 0) {
                                units[town].buildTurns--;
                            }
                            // With a route set, the delivery countdown runs only once building has
                            // finished. The piece then appears at the target town and the
                            // countdown restarts.
                            if (units[town].autoSend && units[town].routeTarget >= 0 && units[town].deliveryTurns > 0
                                    && units[town].buildTurns == 0) {
                                units[town].deliveryTurns--;
                            }
                            if (units[town].buildTurns == 0) {
                                boolean build = true;
                                boolean linkedBuild = false;
                                if (units[town].autoSend && units[town].routeTarget >= 0) {
                                    if (units[town].deliveryTurns == 0) {
                                        buildAt = units[town].routeTarget;
                                        int maxDistance = integerSqrt((mapWidth - 1) * (mapWidth - 1) + (mapHeight - 1) * (mapHeight - 1));
                                        int distance = integerSqrt((units[town].x - units[buildAt].x) * (units[town].x - units[buildAt].x)
                                                + (units[town].y - units[buildAt].y) * (units[town].y - units[buildAt].y));
                                        units[town].deliveryTurns = (byte) (2 + distance * 4 / maxDistance);
                                        linkedBuild = true;
                                    } else {
                                        build = false;
                                    }
                                } else {
                                    buildAt = town;
                                }
                                if (build) {
                                    // A full centre (six pieces) postpones the build by a turn.
                                    // For the human side, a routed piece is built at home instead
                                    // if there is room, and both cases are reported.
                                    if (sides[activePlayer].countAt((byte) (units[buildAt].x + 1), (byte) (units[buildAt].y + 2)) < 6) {
                                        sides[activePlayer].addArmy(units[town].production[units[town].productionSlot],
                                                (byte) (units[buildAt].x + 1), (byte) (units[buildAt].y + 2));
                                        units[town].buildTurns = buildTimes[units[town].production[units[town].productionSlot]];
                                    } else {
                                        units[town].buildTurns++;
                                        if (!sides[activePlayer].computer) {
                                            if (linkedBuild) {
                                                sides[activePlayer].deliveryFailed = true;
                                                deliveryFailedFrom[buildAt] = true;
                                                // no room at the linked town, build at home
                                                if (sides[activePlayer].countAt((byte) (units[town].x + 1), (byte) (units[town].y + 2)) < 6) {
                                                    sides[activePlayer].addArmy(units[town].production[units[town].productionSlot],
                                                            (byte) (units[town].x + 1), (byte) (units[town].y + 2));
                                                    units[town].buildTurns = buildTimes[units[town].production[units[town].productionSlot]];
                                                }
                                            } else {
                                                noRoomAt[buildAt] = true;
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
            // The report dialogs are built here and shown in turn by dispatchAction: 5, then 4,
            // then 1.
            if (activePlayer == humanSide) {
                mode = 1;
                dialogs[5] = new Dialog(midlet);
                dialogs[5].setDialog(5, 0, 0, width - 1, height - 1, (byte) 1, GameTexts.messageTexts[18]);
                dialogs[5].showMessage(levelTitle + " \n \n " + halfTurnCount / 2 + ". " + GameTexts.messageTexts[19]
                        + " \n \n " + GameTexts.messageTexts[20] + " ", (height - 1) / 2 - 36 - 7, (byte) 6);
                sides[activePlayer].townsSold = false;
                for (byte x = 0; x < unitCount; x++) {
                    if (soldTowns[x] && units[x].side == humanSide) {
                        sides[activePlayer].townsSold = true;
                        break;
                    }
                }
                sides[activePlayer].unitsDisbanded = false;
                for (byte x = 0; x < 12; x++) {
                    if (disbanded[humanSide][x] > 0) {
                        sides[activePlayer].unitsDisbanded = true;
                        break;
                    }
                }
                if (sides[activePlayer].noRoom || sides[activePlayer].deliveryFailed) {
                    dialogs[4] = new Dialog(midlet);
                    dialogs[4].setDialog(4, panelX, panelY, panelWidth, panelHeight, (byte) 0, GameTexts.messageTexts[15]);
                    String report = "";
                    if (sides[activePlayer].noRoom) {
                        report = GameTexts.messageTexts[16] + " ";
                        for (byte i = 0; i < unitCount; i++) {
                            if (noRoomAt[i] && units[i].side == humanSide) {
                                report = report + " \n " + GameTexts.townNames[units[i].townIndex];
                            }
                        }
                        if (sides[activePlayer].deliveryFailed) {
                            report = report + " \n  \n ";
                        }
                    }
                    if (sides[activePlayer].deliveryFailed) {
                        report = report + GameTexts.messageTexts[17] + " ";
                        for (byte i = 0; i < unitCount; i++) {
                            if (deliveryFailedFrom[i] && units[i].side == humanSide) {
                                report = report + " \n " + GameTexts.townNames[units[i].townIndex] + " ";
                            }
                        }
                    }
                    dialogs[4].addItem(GameTexts.buttonLabels[0],
                            (dialogs[4].width - boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                    GameTexts.buttonLabels[0].length())) / 2,
                            dialogs[4].height - 20, 0);
                    dialogs[4].showMessage(report, 28, (byte) 5);
                }
                if (sides[activePlayer].townsSold || sides[activePlayer].unitsDisbanded) {
                    dialogs[1] = new Dialog(midlet);
                    dialogs[1].setDialog(1, panelX, panelY, panelWidth, panelHeight, (byte) 0, GameTexts.messageTexts[0]);
                    String report = "";
                    if (sides[activePlayer].townsSold) {
                        report = GameTexts.messageTexts[1] + " ";
                        for (byte i = 0; i < unitCount; i++) {
                            if (soldTowns[i] && units[i].side == humanSide) {
                                // Sold towns are listed with a fixed 10 gp each.
                                report = report + " \n " + GameTexts.townNames[units[i].townIndex] + " " + 10 + " gp";
                            }
                        }
                        if (sides[activePlayer].unitsDisbanded) {
                            report = report + " \n  \n ";
                        }
                    }
                    if (sides[activePlayer].unitsDisbanded) {
                        report = report + GameTexts.messageTexts[2] + " ";
                        for (byte x = 0; x < 12; x++) {
                            if (disbanded[humanSide][x] > 0) {
                                // Disbanded types are named from unitNames[17 + type].
                                report = report + " \n " + disbanded[humanSide][x] + " " + GameTexts.unitNames[17 + x] + " ";
                            }
                        }
                    }
                    dialogs[1].addItem(GameTexts.buttonLabels[0],
                            (dialogs[1].width - boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0,
                                    GameTexts.buttonLabels[0].length())) / 2,
                            dialogs[1].height - 20, 0);
                    dialogs[1].showMessage(report, 28, (byte) 5);
                }
                startAction(5);
            } else if (sides[activePlayer].computer) {
                // The computer side is planned here and played by aiTask on its own thread. Keys
                // are ignored while it runs.
                prepareAiTurn();
                aiTask.reset();
                aiThread = new Thread(aiTask);
                aiThread.start();
            }
        } else {
            dialogs[5] = new Dialog(midlet);
            if (loser != humanSide) {
                dialogs[5].setDialog(5, 0, 0, width - 1, height - 1, (byte) 1, GameTexts.messageTexts[27]);
                dialogs[5].showMessage(GameTexts.messageTexts[28] + " \n \n " + halfTurnCount / 2 + ". " + GameTexts.messageTexts[19]
                        + " \n " + GameTexts.messageTexts[30] + computeScore() + " \n \n" + GameTexts.messageTexts[20] + " ",
                        27, (byte) 10);
                gameWon = true;
                gameLost = false;
                if (musicOn) {
                    playMidi(2);
                }
            } else {
                dialogs[5].setDialog(5, 0, 0, width - 1, height - 1, (byte) 1, GameTexts.messageTexts[26]);
                dialogs[5].showMessage(GameTexts.messageTexts[29] + " \n \n " + halfTurnCount / 2 + ". " + GameTexts.messageTexts[19]
                        + " \n \n " + GameTexts.messageTexts[20] + " ", 27, (byte) 10);
                gameLost = true;
                gameWon = false;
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

    /**
     * Map action for side index at cell (x, y). keyEvent 0 is the select key, 1 the zero key, 2
     * the soft key that opens info or the menu bar, and 3 centres on the selected piece.
     */
    private void onMapKey(byte index, byte x, byte y, byte keyEvent) {
        byte lastSelected = sides[index].lastSelected;
        // fire on the map
        if (sides[activePlayer].visible[x][y] && keyEvent == 0) {
            boolean skip = false;
            for (int i = 0; i < unitCount && !skip; i++) {
                // A press on an own town's footprint, except its centre, opens the town panel.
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
                // selected piece chosen again
                if (sides[index].selectedArmy != -1 && sides[index].occupied[x][y]
                        && x == sides[index].armies[sides[index].selectedArmy].x
                        && y == sides[index].armies[sides[index].selectedArmy].y
                        && sides[index].countAt(x, y) > 1) {
                    layoutPopup(x, y);
                    sortStack();
                    showStackPopup();
                }
                // With nothing selected, a press picks the best piece on the cell. With a piece
                // selected, it starts the planned move if the same target is pressed again, and
                // otherwise plans one.
                if (sides[index].selectedArmy == -1 && sides[index].occupied[x][y]) {
                    sides[index].selectedArmy = sides[index].findBestAt(x, y);
                } else if (sides[index].selectedArmy != -1) {
                    // attack pending
                    if ((controller.mode == 1 && controller.targetX == x && controller.targetY == y
                            || controller.mode != 1 && x == controller.destX && y == controller.destY)
                            && sides[index].selectedArmy == controller.armyIndex && index == controller.side && pathPlanned) {
                        if (!controller.moving && pathPlanned) {
                            rightKeyHint = false;
                            leftKeyHint = false;
                            // The move runs on its own thread so the board can repaint during it.
                            Thread t = new Thread(controller);
                            t.start();
                        }
                    } else if (!townCells[x][y]) {
                        planMove(x, y, index, sides[index].selectedArmy);
                    } else if (activePlayer == 0 && musicOn) {
                        playMidi(0);
                    }
                }
            }
        }
        // key 0
        if (keyEvent == 1) {
            if (pathPlanned) {
                pathPlanned = false;
                rightKeyHint = false;
                leftKeyHint = false;
            } else if (sides[index].selectedArmy != -1) {
                rightKeyHint = false;
                sides[index].ready = false;
                lastSelected = sides[index].selectedArmy;
                sides[index].selectedArmy = -1;
            } else {
                // select the next piece that can still move
                byte i = lastSelected;
                do {
                    if (i < sides[index].armyCount - 1) {
                        i++;
                    } else {
                        i = 0;
                    }
                } while ((sides[index].armies[i] == null || sides[index].armies[i].leader >= 0 || groupMoves(index, i) <= 0
                        || townAtArmy(index, i) != -1) && lastSelected != i);
                if (sides[index].armies[i] != null && sides[index].armies[i].leader < 0 && groupMoves(index, i) > 0
                        && townAtArmy(index, i) == -1) {
                    lastSelected = i;
                    centerView(sides[index].armies[i].x, sides[index].armies[i].y);
                    cursorX = (byte) (sides[index].armies[i].x - viewX);
                    cursorY = (byte) (sides[index].armies[i].y - viewY);
                    sides[index].selectedArmy = i;
                    if (sides[index].countAt(sides[index].armies[i].x, sides[index].armies[i].y) == 1) {
                        sides[index].ready = true;
                    }
                }
            }
        }
        // right button, open dialog
        if (keyEvent == 2) {
            if (sides[index].ready && sides[index].selectedArmy != -1
                    && sides[index].armies[sides[index].selectedArmy] != null) {
                byte army = sides[index].selectedArmy;
                byte armyType = sides[index].armies[sides[index].selectedArmy].type;
                dialogs[2] = new Dialog(midlet);
                dialogs[2].setDialog(2, 0, panelY, width - 1, panelHeight, (byte) 0, GameTexts.unitNames[armyType]);
                dialogs[2].showMessage(GameTexts.messageTexts[12] + attackValues[armyType]
                        + " \n " + GameTexts.messageTexts[13] + defenseValues[armyType]
                        + " \n " + GameTexts.messageTexts[4] + unitMoves[armyType]
                        + " \n " + GameTexts.messageTexts[10] + groupMoves(index, army)
                        + " \n " + GameTexts.messageTexts[11] + sides[index].armies[army].experience
                        + " \n " + GameTexts.messageTexts[8] + upkeepCosts[armyType]
                        + " \n " + GameTexts.messageTexts[9] + GameTexts.unitBonusTexts[unitAbilities[armyType]] + " ",
                        27, (byte) 6);
                dialogs[2].addItem(GameTexts.buttonLabels[0], 20, dialogs[2].height - 12 - 5, 0);
                dialogs[2].addItem(GameTexts.buttonLabels[16], width / 2 + 14, dialogs[2].height - 12 - 5, 1);
                dialogs[2].mode = 1;
                action = 2;
                mode = 3;
            } else if (!controller.moving) {
                action = -1;
                menuColumn = 0;
                menuItem = 1;
                menuBarOpen = true;
                mode = 4;
            }
        }
        // center on the selected piece
        if (keyEvent == 3 && sides[0].selectedArmy != -1 && sides[0].armies[sides[0].selectedArmy] != null) {
            centerView(sides[0].armies[sides[0].selectedArmy].x, sides[0].armies[sides[0].selectedArmy].y);
            cursorX = (byte) (sides[index].armies[sides[0].selectedArmy].x - viewX);
            cursorY = (byte) (sides[index].armies[sides[0].selectedArmy].y - viewY);
        }
        sides[index].lastSelected = lastSelected;
    }

    private void useBoldFont() {
        graphics.setFont(boldFont);
    }

    private void usePlainFont() {
        graphics.setFont(smallFont);
    }

    /**
     * Record 1 layout: difficulty byte, music flag, levelsWon byte, score int, then one flag per
     * save slot. initGame reads and writes the same order. The record must already exist; errors
     * are ignored.
     */
    private void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("goldenWarStore", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            try {
                out.writeByte(difficulty);
                out.writeBoolean(musicOn);
                out.writeByte(levelsWon);
                out.writeInt(score);
                for (byte i = 0; i < 1; i++) {
                    out.writeBoolean(slotUsed[i]);
                }
            } catch (IOException e) {
            }
            byte[] data = stream.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * New random-map game. The map is generated before the sides are created. Visibility and town
     * footprints are then set, and the view is centred on the first human town.
     */
    private void startNewGame() {
        cheatIndex = 0;
        gameWon = false;
        gameLost = false;
        mapShown = false;
        generatingMap = true;
        repaint();
        serviceRepaints();
        pathPlanned = false;
        stopMenuMusic();
        activePlayer = 0;
        levelTitle = GameTexts.menuOptions[1][1];
        campaignMode = false;
        generateMap();
        sides = new Side[3];
        sides[0] = new Side(midlet, (byte) 0);
        sides[1] = new Side(midlet, (byte) 1);
        sides[2] = new Side(midlet, (byte) 2);
        halfTurnCount = 1;
        menuBarOpen = false;
        mode = 1;
        action = -1;
        sides[1].computer = true;
        initAi((byte) 1);
        initVisibility();
        // mark the tiles covered by towns
        townCells = new boolean[mapWidth][mapHeight];
        for (byte i = 0; i < unitCount; i++) {
            for (byte j = 0; j < 3; j++) {
                townCells[units[i].x + j][units[i].y] = true;
                townCells[units[i].x + j][units[i].y + 2] = true;
            }
            int shift = 0;
            if (units[i].y % 2 == 0) {
                shift = -1;
            }
            for (byte j = 0; j < 4; j++) {
                townCells[units[i].x + j + shift][units[i].y + 1] = true;
            }
            townCells[units[i].x + 1][units[i].y + 2] = false;
        }
        for (byte i = 0; i < unitCount; i++) {
            if (units[i].side == humanSide) {
                centerView(units[i].x, units[i].y);
                break;
            }
        }
        neutralSpawnTurn = 6;
        neutralArmyType = 1;
        generatingMap = false;
        menuBarOpen = false;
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
            // First run: record 1 gets the settings, and record 2, the save slot, gets a copy of
            // the same bytes as filler. slotUsed stays false, so the filler is never read as a
            // game.
            if (recordStore.getNumRecords() == 0) {

                // data vzdy vkladam do zaznamu ako proudy bytov
                ByteArrayOutputStream bos = new ByteArrayOutputStream ();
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
                    levelsWon = din.readByte ();
                    score = din.readInt ();

                    // nacitaj obsadenost slotov
                    for (byte id = 0; id <  1; id++) {
                        slotUsed[id] =  din.readBoolean ();
                    } // for

                } catch (IOException ex) { }
            } // if
            recordStore.closeRecordStore ();
        } catch (RecordStoreException e) {   }
        drawLoadProgress ();
        // Four entries are allocated and three filled. A new game or level replaces the array.
        sides = new Side [4];
        sides [0] = new Side (midlet, (byte) 0);
        sides [1] = new Side (midlet, (byte) 1);

        sides [2] = new Side (midlet, (byte) 2);

    }

    /**
     * Score of a won game: cells + 100 per town + side 0's gold - 10 per half-turn, capped at
     * 30000. A 31 × 31 map with 9 towns and 300 gold at half-turn 40 gives 961 + 900 + 300 - 400 =
     * 1761. Only a better score replaces the stored one.
     */
    private int computeScore () {
        int newScore = mapWidth * mapHeight + unitCount * 100 + sides[0].gold - halfTurnCount * 10;
        if (newScore > 30000) {
            newScore = 30000;
        }
        if (newScore > score) {
            score = newScore;
        }
        saveSettings ();
        return newScore;
    }

    /**
     * Save layout, read back by loadSlot in exactly this order. It holds the name, halfTurnCount,
     * campaignMode and the neutral spawn state. For random maps it adds the size, the terrain by
     * column and the towns' starting data. Then come campaignLevel, the full state of every town,
     * and per side the army count, visibility, gold and each army slot with an existence flag. The
     * record number is id + 2.
     */
    private void saveSlot (String text, byte id) {
        try {

            // vymaz zaznam (len ak je uz obsadeny)
            if (slotUsed [id] == true) {
                deleteSlot (id);
            } // if

            // otvor store (vytvori ho, ak neexistuje)
            recordStore = RecordStore.openRecordStore ("goldenWarStore", true);

            try {
                // nastav vystupny proud
                ByteArrayOutputStream bos = new ByteArrayOutputStream ();

                DataOutputStream dout = new DataOutputStream (bos);

                dout.writeUTF (text); // nazov slotu na zaciatok


                dout.writeInt (halfTurnCount);
                dout.writeBoolean (campaignMode);
                dout.writeByte (neutralSpawnTurn);
                dout.writeByte (neutralArmyType);

                if (!campaignMode) {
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

                dout.writeByte (campaignLevel);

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
                    // write(int) stores only the low byte, matching readByte in loadSlot.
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
                slotUsed [id] = true;
                slotNames [id] = text;

            } catch (IOException ioe) {   }
            recordStore.closeRecordStore ();
        } catch (RecordStoreException e) {   }

        saveSettings ();

    }


    /**
     * The record is overwritten with one zero byte instead of being deleted, so record numbers
     * stay fixed.
     */
    private void deleteSlot (byte id) {
        try {
            // vymaz zaznam slotu
            recordStore = RecordStore.openRecordStore ("goldenWarStore", true);
            recordStore.setRecord (id + 2, new byte [2], 0, 1);
            slotUsed [id] = false;
            slotNames[id] = GameTexts.messageTexts [22];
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

                halfTurnCount = din.readInt ();
                campaignMode = din.readBoolean ();
                neutralSpawnTurn = din.readByte ();
                neutralArmyType = din.readByte ();

                if (campaignMode == false) {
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

                campaignLevel = din.readByte ();


                if (campaignMode == true) {
                    levelTitle = GameTexts.menuOptions [2][campaignLevel - 1];
                } else {
                    levelTitle = GameTexts.menuOptions [1][1];
                }


                if (campaignMode) {
                    loadLevel (campaignLevel);
                }


                unitCount = din.readByte ();
                townCells = new boolean [mapWidth + 1][mapHeight + 1];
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
                        townCells [units [id2].x + id3][units [id2].y] = true;
                        townCells [units [id2].x + id3][units [id2].y + 2] = true;
                    }
                    int offset = 0;
                    if (units [id2].y % 2 == 0){
                        offset = -1;
                    }
                    for (byte id3 = 0; id3 < 4; id3++) {
                        townCells [units [id2].x + id3 + offset][units [id2].y + 1] = true;
                    }
                    townCells [units [id2].x + 1][units [id2].y + 2] = false;

                }

                // nacitaj informacie o stranach

                for (byte playerId = 0; playerId < 3; playerId++) {
                    // A fresh Side is created per player, and side 1 is always the computer.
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


                pathPlanned = false;
                sides [0].selectedArmy = -1;

                initAi ((byte) 1);
                startAnimation ();

                // vycentruj kameru na prvej jednotke hraca
                for (byte id2 = 0; id2 < unitCount; id2++) {
                    if (units [id2].side == humanSide) {
                        centerView (units [id2].x, units [id2].y);
                        break;
                    } // if
                }


            } catch (IOException ex) {   }

            recordStore.closeRecordStore ();
        } catch (RecordStoreException ex) {     }

        gameWon = false;
        cheatIndex = 0;
        gameLost = false;
        activePlayer = 0;
    }

    public final void recordAdded (RecordStore recordStore, int recordId) {
    }
    public final void recordChanged (RecordStore recordStore, int recordId) {
    }
    public final void recordDeleted (RecordStore recordStore, int recordId) {
    }

    /**
     * Each side sees 4 hex steps around its pieces; side 0 also sees around its towns.
     */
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
    /**
     * Asks the animation thread to quit. The MIDlet is destroyed here only if that thread is not
     * running.
     */
    private void exitGame () {
        animation.quit = true;
        if (!gameThread.isAlive ()) {
            midlet.notifyDestroyed ();
        } else {
            animation.quit = true;
        }
    }


    // novy level: nacitaj mapu, priprav strany a spusti hru
    private void startLevel (byte id) {
        cheatIndex = 0;
        pathPlanned = false;

        gameWon = false;
        gameLost = false;
        campaignMode = true;
        loadLevel (id);

        sides = new Side [3];
        sides [2] = new Side (midlet, (byte) 2);
        activePlayer = 0;

        levelTitle = GameTexts.menuOptions [2][id - 1];

        townCells = new boolean [mapWidth + 1][mapHeight];
        for (byte id2 = 0; id2 < unitCount; id2++) {
            // oznac policka obsadene jednotkou
            for (byte id3 = 0; id3 < 3; id3++) {
                townCells [units [id2].x + id3][units [id2].y] = true;
                townCells [units [id2].x + id3][units [id2].y + 2] = true;
            }
            int offset = 0;
            if (units [id2].y % 2 == 0){
                offset = -1;
            }
            for (byte id3 = 0; id3 < 4; id3++) {
                townCells [units [id2].x + id3 + offset][units [id2].y + 1] = true;
            }
            townCells [units [id2].x + 1][units [id2].y + 2] = false;

            // vycentruj pohlad na jednotky hraca
            if (units [id2].side == humanSide) {
                centerView (units [id2].x, units [id2].y);
            }
        }

        neutralSpawnTurn = 6;
        neutralArmyType = 1;

        sides [0] = new Side (midlet, (byte) 0);
        sides [0].gold = 100 ; // startovne financie
        sides [1] = new Side (midlet, (byte) 1);

        sides [1].gold = 100 ; // startovne financie

        sides [2] = new Side (midlet, (byte) 2);

        initVisibility ();
        initLayout ();
        menuBarOpen = false;

        mode = 1;
        action = -1;
        sides [1].computer = true;

        initAi ((byte) 1);
        halfTurnCount = 1;
        startAnimation ();


    }



    /**
     * Keeps the cursor inside the view, on rows 0 .. viewRows - 2. Columns run 0 .. viewCols - 1
     * on rows with the same parity as viewY, and one fewer on the others.
     */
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
        if (((viewY) % 2 == 0) && (cursorY % 2 == 0) || (((viewY) % 2 == 1) && (cursorY % 2 == 1))) {
            maxx = viewCols;
        }
        else {
            maxx = viewCols - 1;
        }
        if (cursorX >= maxx) {
            cursorX = (byte) (maxx - 1);
        }
    }

    /**
     * Gives every cell a random animation frame 0 .. 2. The game thread is started only on the
     * first call; later games reuse it.
     */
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
            animation.quit = false;
            loaded = true;
            gameThread.start ();
        }
    }


    /**
     * Plays one of four sound resources once, releasing the previous player first. Errors are
     * printed and the game goes on.
     */
    private void playMidi (int index) {
        try {
            if (soundPlayer != null) {
                soundPlayer.deallocate ();
                soundPlayer.close ();
                soundPlayer = null;
            }
            switch (index) {
                case 1:
                    soundPlayer = Manager.createPlayer (this.getClass ().getResourceAsStream ("/b.mid"), "audio/midi");
                    break;
                case 2:
                    soundPlayer = Manager.createPlayer (this.getClass ().getResourceAsStream ("/c.mid"), "audio/midi");
                    break;

                case 0:
                    soundPlayer = Manager.createPlayer (this.getClass ().getResourceAsStream ("/a.mid"), "audio/midi");
                    break;

                case 3:
                    soundPlayer = Manager.createPlayer (this.getClass ().getResourceAsStream ("/d.mid"), "audio/midi");
                    break;

            }
            soundPlayer.realize ();
            soundPlayer.prefetch ();
            if (volume != null) {
                volume.setLevel (100);
            }
            soundPlayer.start ();
            System.gc ();

        } catch (Exception exception) {
            System.out.println (exception);
        }

    }

    /**
     * Loops the menu tune forever (loop count -1) while music is on.
     */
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


    /**
     * Does nothing while music is off, so code that switches music off stops it first.
     */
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
