import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BoardCanvas extends Canvas implements RecordListener {
    public GameMidlet midlet;
    public Thread gameThread;
    public Board board;
    public byte difficulty = 0;
    public Side[] sides;
    public boolean[][] blocked;
    public boolean running;
    public int width;
    public int height;
    public int offsetX = 0;
    public int offsetY = 0;
    public int viewCols = 11;
    public int viewRows = 14;
    public int action = -1;
    public int pendingAction = -1;
    public boolean dialogOpen = false;
    public boolean menuOpen = false;
    public Graphics graphics;
    public byte mode;
    public byte cursorX;
    public byte cursorY;
    public byte mapWidth;
    public byte mapHeight;
    public byte unitCount;
    public Unit[] units;
    public static final byte[] attackValues;
    public static final byte[] defenseValues;
    public static final byte[] cursorData;
    public static final byte[] costValues;
    public static final byte[] cooldownValues;
    public Image tileCache;
    public static final byte[] keyMapF;
    public boolean hasSelection;
    public Controller controller;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int hudX;
    public int hudY;
    public byte selectedUnit;
    public int elapsed;
    public int frameCount;
    public byte bonusStock;
    public Font boldFont;
    public Font plainFont;
    public int menuIndex;
    public byte popupRow;
    public byte popupCol;
    public byte selectedSlot;
    public int introFrame;
    public int introStep;
    public byte activePlayer;
    public int aiUnitCount;
    public byte activePlayer2;
    public boolean aiEnabled;
    public byte aiLevel;
    public int highScore;
    public byte savedLevel;
    public boolean[] levelFlags;
    public String levelTitle;
    public RecordStore recordStore;
    public byte menuSelection;
    public Dialog[] dialogs;
    public boolean actionDone;
    public boolean attackDone;
    public boolean loading;
    public AiTask aiTask;
    public Thread aiThread;
    public boolean bonusActive;
    public boolean confirmed;
    public byte cursorSpeed;
    public byte cursorTimer;
    public boolean busy;
    public boolean musicOn;

    // Returns the side that has lost the game, or -1 while the game goes on
    private byte chooseSide() {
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
                for (byte i = 0; i < sides[side].slotCount; i++) {
                    if (sides[side].pieces[i] != null) {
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
        if ((loser = chooseSide()) == -1) {
            // neutral towns raise new pieces at growing intervals
            if (aiUnitCount == cursorSpeed && aiUnitCount < 50) {
                for (byte l = 0; l < unitCount; l++) {
                    if (units[l].side == 2) {
                        sides[2].placeUnit(cursorTimer, (byte) (units[l].x + 1), (byte) (units[l].y + 2));
                        if (cursorTimer % 3 == 0 && units[l].type < 3) {
                            units[l].type++;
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
            for (byte l2 = 0; l2 < sides[side].slotCount; l2++) {
                if (sides[side].pieces[l2] != null) {
                    sides[side].pieces[l2].moves = cursorData[sides[side].pieces[l2].type];
                }
            }
            // pieces standing in a town rest
            side = activePlayer;
            for (byte i = 0; i < sides[side].slotCount; i++) {
                if (sides[side].pieces[i] != null && sides[side].pieces[i].status < 10) {
                    for (byte l = 0; l < unitCount; l++) {
                        if (units[l].x + 1 == sides[side].pieces[i].x && units[l].y + 2 == sides[side].pieces[i].y) {
                            sides[side].pieces[i].status += 3;
                            if (sides[side].pieces[i].status > 10) {
                                sides[side].pieces[i].status = 10;
                            }
                            break;
                        }
                    }
                }
            }
            boolean[] isBankrupt = new boolean[unitCount];
            boolean[] isBankrupt2 = new boolean[unitCount];
            sides[activePlayer].hasDeserter = false;
            sides[activePlayer].hasBankrupt = false;
            boolean[] recruited = new boolean[unitCount];
            int[][] noMoney = new int[2][11];
            if (aiUnitCount % 2 != 0) {
                for (byte s = 0; s < 2; s++) {
                    activePlayer = s;
                    sides[activePlayer].gold += sides[activePlayer].income();
                    if (activePlayer == 1) {
                        if (difficulty == 1) {
                            sides[activePlayer].gold += sides[activePlayer].income();
                        } else if (difficulty == 2) {
                            sides[activePlayer].gold += 3 * sides[activePlayer].income();
                        }
                    }
                    side = activePlayer;
                    byte ii2 = 0;
                    for (byte l = 0; l < unitCount; l++) {
                        recruited[l] = false;
                    }
                    // paying for the pieces
                    for (byte i = 0; i < sides[side].slotCount; i++) {
                        if (sides[side].pieces[i] != null) {
                            if (sides[side].gold - costValues[sides[side].pieces[i].type] < 0) {
                                boolean done = false;
                                for (byte l = 0; l < unitCount; l++) {
                                    if (units[ii2].side == side && units[ii2].type > 0) {
                                        sides[side].removeUnit(ii2);
                                        recruited[ii2] = true;
                                        done = true;
                                        break;
                                    }
                                    if (++ii2 >= unitCount) {
                                        ii2 = 0;
                                    }
                                }
                                if (!done) {
                                    noMoney[side][sides[side].pieces[i].type]++;
                                    recruitUnit(side, i);
                                }
                                continue;
                            }
                            sides[side].gold -= costValues[sides[side].pieces[i].type];
                        }
                    }
                    // towns build their queued pieces
                    for (byte kik = 0; kik < unitCount; kik++) {
                        units[kik].moved = false;
                        units[kik].acted = false;
                        if (units[kik].side == activePlayer && units[kik].queueIndex != -1) {
                            byte jjj = 0;
                            if (units[kik].cooldown > 0) {
                                units[kik].cooldown--;
                            }
                            if (units[kik].linked && units[kik].linkedIndex >= 0 && units[kik].linkTurns > 0
                                    && units[kik].cooldown == 0) {
                                units[kik].linkTurns--;
                            }
                            if (units[kik].cooldown == 0) {
                                boolean build = true;
                                boolean linkedBuild = false;
                                if (units[kik].linked && units[kik].linkedIndex >= 0) {
                                    if (units[kik].linkTurns == 0) {
                                        jjj = units[kik].linkedIndex;
                                        int ttt = integerSqrt((mapWidth - 1) * (mapWidth - 1) + (mapHeight - 1) * (mapHeight - 1));
                                        int iii = integerSqrt((units[selectedUnit].x - units[jjj].x) * (units[selectedUnit].x - units[jjj].x)
                                                + (units[selectedUnit].y - units[jjj].y) * (units[selectedUnit].y - units[jjj].y));
                                        units[kik].linkTurns = units[selectedUnit].linkTurns = (byte) (2 + iii * 4 / ttt);
                                        linkedBuild = true;
                                    } else {
                                        build = false;
                                    }
                                } else {
                                    jjj = kik;
                                }
                                if (build) {
                                    if (sides[activePlayer].countAt((byte) (units[jjj].x + 1), (byte) (units[jjj].y + 2)) < 6) {
                                        sides[activePlayer].placeUnit(units[kik].queue[units[kik].queueIndex],
                                                (byte) (units[jjj].x + 1), (byte) (units[jjj].y + 2));
                                        units[kik].cooldown = cooldownValues[units[kik].queue[units[kik].queueIndex]];
                                    } else {
                                        units[kik].cooldown++;
                                        if (!sides[activePlayer].isAi) {
                                            if (linkedBuild) {
                                                sides[activePlayer].hasDeserter = true;
                                                isBankrupt2[jjj] = true;
                                                // no room at the linked town, build at home
                                                byte drr = kik;
                                                if (sides[activePlayer].countAt((byte) (units[drr].x + 1), (byte) (units[drr].y + 2)) < 6) {
                                                    sides[activePlayer].placeUnit(units[kik].queue[units[kik].queueIndex],
                                                            (byte) (units[drr].x + 1), (byte) (units[drr].y + 2));
                                                    units[kik].cooldown = cooldownValues[units[kik].queue[units[kik].queueIndex]];
                                                }
                                            } else {
                                                isBankrupt[jjj] = true;
                                                sides[activePlayer].hasBankrupt = true;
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
                dialogs[5].init(5, 0, 0, width - 1, height - 1, (byte) 1, Texts.messageTexts[18]);
                dialogs[5].setText(levelTitle + " \n \n " + aiUnitCount / 2 + ". " + Texts.messageTexts[19]
                        + " \n \n " + Texts.messageTexts[20] + " ", (height - 1) / 2 - 36 - 7, (byte) 6);
                sides[activePlayer].hasRecruited = false;
                for (byte x = 0; x < unitCount; x++) {
                    if (recruited[x]) {
                        sides[activePlayer].hasRecruited = true;
                        break;
                    }
                }
                sides[activePlayer].hasUnaffordable = false;
                for (byte x = 0; x < 11; x++) {
                    if (noMoney[activePlayer2][x] > 0) {
                        sides[activePlayer].hasUnaffordable = true;
                        break;
                    }
                }
                if (sides[activePlayer].hasBankrupt || sides[activePlayer].hasDeserter) {
                    dialogs[4] = new Dialog(midlet);
                    dialogs[4].init(4, panelX, panelY, panelWidth, panelHeight, (byte) 0, Texts.messageTexts[15]);
                    String menux = "";
                    if (sides[activePlayer].hasBankrupt) {
                        menux = Texts.messageTexts[16] + " ";
                        for (byte i = 0; i < unitCount; i++) {
                            if (isBankrupt[i] && units[i].side == activePlayer2) {
                                menux = menux + " \n " + Texts.townNames[units[i].townIndex];
                            }
                        }
                        if (sides[activePlayer].hasDeserter) {
                            menux = menux + " \n  \n ";
                        }
                    }
                    if (sides[activePlayer].hasDeserter) {
                        menux = menux + Texts.messageTexts[17] + " ";
                        for (byte i = 0; i < unitCount; i++) {
                            if (isBankrupt2[i] && units[i].side == activePlayer2) {
                                menux = menux + " \n " + Texts.townNames[units[i].townIndex] + " ";
                            }
                        }
                    }
                    dialogs[4].addButton(Texts.buttonLabels[0],
                            (dialogs[4].width - boldFont.charsWidth(Texts.buttonLabels[0].toCharArray(), 0,
                                    Texts.buttonLabels[0].length())) / 2,
                            dialogs[4].height - 20, 0);
                    dialogs[4].setText(menux, 28, (byte) 5);
                }
                if (sides[activePlayer].hasRecruited || sides[activePlayer].hasUnaffordable) {
                    dialogs[1] = new Dialog(midlet);
                    dialogs[1].init(1, panelX, panelY, panelWidth, panelHeight, (byte) 0, Texts.messageTexts[0]);
                    String menux = "";
                    if (sides[activePlayer].hasRecruited) {
                        menux = Texts.messageTexts[1] + " ";
                        for (byte i = 0; i < unitCount; i++) {
                            if (recruited[i] && units[i].side == activePlayer2) {
                                menux = menux + " \n " + Texts.townNames[units[i].townIndex] + " " + 10 + " gp";
                            }
                        }
                        if (sides[activePlayer].hasUnaffordable) {
                            menux = menux + " \n  \n ";
                        }
                    }
                    if (sides[activePlayer].hasUnaffordable) {
                        menux = menux + Texts.messageTexts[2] + " ";
                        for (byte x = 0; x < 11; x++) {
                            if (noMoney[activePlayer2][x] > 0) {
                                menux = menux + " \n " + noMoney[activePlayer2][x] + " " + Texts.unitNames[17 + x] + " ";
                            }
                        }
                    }
                    dialogs[1].addButton(Texts.buttonLabels[0],
                            (dialogs[1].width - boldFont.charsWidth(Texts.buttonLabels[0].toCharArray(), 0,
                                    Texts.buttonLabels[0].length())) / 2,
                            dialogs[1].height - 20, 0);
                    dialogs[1].setText(menux, 28, (byte) 5);
                }
                startAction(5);
            } else if (sides[activePlayer].isAi) {
                prepareAiTurn();
                aiTask.prepare();
                aiThread = new Thread(aiTask);
                aiThread.start();
            }
        } else {
            dialogs[5] = new Dialog(midlet);
            if (loser != activePlayer2) {
                dialogs[5].init(5, 0, 0, width - 1, height - 1, (byte) 1, Texts.messageTexts[27]);
                dialogs[5].setText(Texts.messageTexts[28] + " \n \n " + aiUnitCount / 2 + ". " + Texts.messageTexts[19]
                        + " \n " + Texts.messageTexts[30] + computeScore() + " \n \n" + Texts.messageTexts[20] + " ",
                        27, (byte) 10);
                bonusActive = true;
                confirmed = false;
                if (musicOn) {
                    playMidi(2);
                }
            } else {
                dialogs[5].init(5, 0, 0, width - 1, height - 1, (byte) 1, Texts.messageTexts[26]);
                dialogs[5].setText(Texts.messageTexts[29] + " \n \n " + aiUnitCount / 2 + ". " + Texts.messageTexts[19]
                        + " \n \n " + Texts.messageTexts[20] + " ", 27, (byte) 10);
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

    private void handleTouch(byte index, byte x, byte y, byte touchEvent) {
        byte oldS = sides[index].cursorIndex;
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
                if (sides[index].selectedIndex != -1 && sides[index].reachable[x][y]
                        && x == sides[index].pieces[sides[index].selectedIndex].x
                        && y == sides[index].pieces[sides[index].selectedIndex].y
                        && sides[index].countAt(x, y) > 1) {
                    layoutPopup(x, y);
                    refreshUnitList();
                    showMenu();
                }
                if (sides[index].selectedIndex == -1 && sides[index].reachable[x][y]) {
                    sides[index].selectedIndex = sides[index].unitIndexAt(x, y);
                } else if (sides[index].selectedIndex != -1) {
                    // attack pending
                    if ((controller.kind == 1 && controller.targetX == x && controller.targetY == y
                            || controller.kind != 1 && x == controller.altX && y == controller.altY)
                            && sides[index].selectedIndex == controller.index && index == controller.side && hasSelection) {
                        if (!controller.finished && hasSelection) {
                            attackDone = false;
                            actionDone = false;
                            Thread t = new Thread(controller);
                            t.start();
                        }
                    } else if (!blocked[x][y]) {
                        drawMarker(x, y, index, sides[index].selectedIndex);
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
            } else if (sides[index].selectedIndex != -1) {
                attackDone = false;
                sides[index].hasPending = false;
                oldS = sides[index].selectedIndex;
                sides[index].selectedIndex = -1;
            } else {
                // select the next piece that can still move
                byte i = oldS;
                do {
                    if (i < sides[index].slotCount - 1) {
                        i++;
                    } else {
                        i = 0;
                    }
                } while ((sides[index].pieces[i] == null || sides[index].pieces[i].side >= 0 || movesLeft(index, i) <= 0
                        || findSlot(index, i) != -1) && oldS != i);
                if (sides[index].pieces[i] != null && sides[index].pieces[i].side < 0 && movesLeft(index, i) > 0
                        && findSlot(index, i) == -1) {
                    oldS = i;
                    centerOn(sides[index].pieces[i].x, sides[index].pieces[i].y);
                    cursorX = (byte) (sides[index].pieces[i].x - offsetX);
                    cursorY = (byte) (sides[index].pieces[i].y - offsetY);
                    sides[index].selectedIndex = i;
                    if (sides[index].countAt(sides[index].pieces[i].x, sides[index].pieces[i].y) == 1) {
                        sides[index].hasPending = true;
                    }
                }
            }
        }
        // right button, open dialog
        if (touchEvent == 2) {
            if (sides[index].hasPending && sides[index].selectedIndex != -1
                    && sides[index].pieces[sides[index].selectedIndex] != null) {
                byte x2 = sides[index].selectedIndex;
                byte iii2 = sides[index].pieces[sides[index].selectedIndex].type;
                dialogs[2] = new Dialog(midlet);
                dialogs[2].init(2, 0, panelY, width - 1, panelHeight, (byte) 0, Texts.unitNames[iii2]);
                dialogs[2].setText(Texts.messageTexts[12] + attackValues[iii2]
                        + " \n " + Texts.messageTexts[13] + defenseValues[iii2]
                        + " \n " + Texts.messageTexts[4] + cursorData[iii2]
                        + " \n " + Texts.messageTexts[10] + movesLeft(index, x2)
                        + " \n " + Texts.messageTexts[11] + sides[index].pieces[x2].cooldown
                        + " \n " + Texts.messageTexts[8] + costValues[iii2]
                        + " \n " + Texts.messageTexts[9] + Texts.unitBonusTexts[keyMapF[iii2]] + " ",
                        27, (byte) 6);
                dialogs[2].addButton(Texts.buttonLabels[0], 20, dialogs[2].height - 12 - 5, 0);
                dialogs[2].addButton(Texts.buttonLabels[16], width / 2 + 14, dialogs[2].height - 12 - 5, 1);
                dialogs[2].focus = 1;
                action = 2;
                mode = 3;
            } else if (!controller.finished) {
                action = -1;
                introFrame = 0;
                introStep = 1;
                dialogOpen = true;
                mode = 4;
            }
        }
        // center on the selected piece
        if (touchEvent == 3 && sides[0].selectedIndex != -1 && sides[0].pieces[sides[0].selectedIndex] != null) {
            centerOn(sides[0].pieces[sides[0].selectedIndex].x, sides[0].pieces[sides[0].selectedIndex].y);
            cursorX = (byte) (sides[index].pieces[sides[0].selectedIndex].x - offsetX);
            cursorY = (byte) (sides[index].pieces[sides[0].selectedIndex].y - offsetY);
        }
        sides[index].cursorIndex = oldS;
    }

    private void useBoldFont() {
        graphics.setFont(boldFont);
    }

    private void usePlainFont() {
        graphics.setFont(plainFont);
    }

    private void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("goldenWarStore", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            try {
                out.writeByte(difficulty);
                out.writeBoolean(musicOn);
                out.writeByte(savedLevel);
                out.writeInt(highScore);
                for (byte i = 0; i < 1; i++) {
                    out.writeBoolean(levelFlags[i]);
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
        menuSelection = 0;
        bonusActive = false;
        confirmed = false;
        menuOpen = false;
        loading = true;
        repaint();
        serviceRepaints();
        hasSelection = false;
        closeOverlay();
        sides = new Side[3];
        sides[0] = new Side(midlet, (byte) 0);
        sides[1] = new Side(midlet, (byte) 1);
        sides[2] = new Side(midlet, (byte) 2);
        activePlayer = 0;
        levelTitle = Texts.levelNames[1][1];
        aiEnabled = false;
        loadMap();
        aiUnitCount = 1;
        dialogOpen = false;
        mode = 1;
        action = -1;
        sides[1].isAi = true;
        drawTile((byte) 1);
        refreshUnits();
        // mark the tiles covered by towns
        blocked = new boolean[mapWidth][mapHeight];
        for (byte i = 0; i < unitCount; i++) {
            for (byte j = 0; j < 3; j++) {
                blocked[units[i].x + j][units[i].y] = true;
                blocked[units[i].x + j][units[i].y + 2] = true;
            }
            int shift = 0;
            if (units[i].y % 2 == 0) {
                shift = -1;
            }
            for (byte j = 0; j < 4; j++) {
                blocked[units[i].x + j + shift][units[i].y + 1] = true;
            }
            blocked[units[i].x + 1][units[i].y + 2] = false;
        }
        for (byte i = 0; i < unitCount; i++) {
            if (units[i].side == activePlayer2) {
                centerOn(units[i].x, units[i].y);
                break;
            }
        }
        cursorSpeed = 6;
        cursorTimer = 1;
        loading = false;
        dialogOpen = false;
        mode = 1;
        action = -1;
        initLayout();
        updateView();
    }
}
