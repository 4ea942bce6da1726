import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class BoardCanvas extends Canvas implements RecordListener {
    public Ma midlet;

    public Thread gameThread;

    public Board board;

    public byte difficulty = 0;

    public Side[] sides;

    public boolean running;

    public int offsetX2 = 0;

    public int offsetY2 = 0;

    public int viewRows = 14;

    public int action = -1;

    public Graphics graphics;

    public Image backBuffer;

    public byte cursorX;

    public byte cursorY;

    public byte mapWidth;

    public byte mapHeight;

    public byte unitCount;

    public byte[][] terrain;

    public Unit[] units;

    public int panelWidth;

    public int elapsed;

    public int frameCount;

    public Font boldFont;

    public Font smallFont;

    public int menuIndex;

    public byte entryIndex;

    public byte activeSide;

    public byte activePlayer;

    public byte aiRiskLevel;

    public byte cursorSlot;

    public byte lastTarget;

    public static final byte[] menuRowCounts;

    public Vector eventLog;

    public short[] distances;

    public int excludedIndex;

    public int listKind;

    public byte idleTicks;

    public byte currentPlayer;

    public byte listCount;

    public int eventCount2;

    public Dialog[] dialogs;

    public byte[][] grid;

    public boolean[][] blocked;

    public byte gridWidth;

    public byte gridHeight;

    public byte supplyState;

    public byte difficulty2;

    private void drawButton(int dialogIndex, int itemIndex, boolean selected) {
        int x = dialogs[dialogIndex].x;
        int y = dialogs[dialogIndex].y;
        int width = boldFont.charsWidth(dialogs[dialogIndex].itemLabels[itemIndex].toCharArray(), 0, dialogs[dialogIndex].itemLabels[itemIndex].length()) + dialogs[dialogIndex].paddingX * 2;
        int height = 12 + dialogs[dialogIndex].paddingY * 2;
        applyFont();
        if (selected)
            graphics.setColor(8421504);
        else
            graphics.setColor(12632256);
        graphics.fillRect(x + dialogs[dialogIndex].itemX[itemIndex], y + dialogs[dialogIndex].itemY[itemIndex], width, height + 2);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x + dialogs[dialogIndex].itemX[itemIndex], y + dialogs[dialogIndex].itemY[itemIndex], width, height + 2);
        graphics.drawString(dialogs[dialogIndex].itemLabels[itemIndex], x + dialogs[dialogIndex].paddingX + dialogs[dialogIndex].itemX[itemIndex] + 1, y + dialogs[dialogIndex].paddingY + dialogs[dialogIndex].itemY[itemIndex] + 2, 20);
    }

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
                        (((!dialogs[dialogIndex].bold && smallFont.charsWidth(lineBuffer.toString().toCharArray(), 0, lineBuffer.length()) + smallFont.charsWidth(wordBuffer.toString().toCharArray(), 0, wordBuffer.length()) < dialogs[dialogIndex].width - 2 * dialogs[dialogIndex].margin))) || (dialogs[dialogIndex].bold && boldFont.charsWidth(lineBuffer.toString().toCharArray(), 0, lineBuffer.length()) + boldFont.charsWidth(wordBuffer.toString().toCharArray(), 0, wordBuffer.length()) < dialogs[dialogIndex].width - 2 * dialogs[dialogIndex].margin)) {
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

    private void drawListItems(int dialogIndex) {
        if (dialogIndex < 8 && dialogIndex != 5) {
            graphics.setColor(0xe4d8b1);
            graphics.fillRect(dialogs[dialogIndex].x + 1, dialogs[dialogIndex].y + dialogs[dialogIndex].contentTop, dialogs[dialogIndex].width - 2, 12 * dialogs[dialogIndex].visibleLines - 1);
        }
        if (!dialogs[dialogIndex].bold)
            useLargeFont();
        else
            applyFont();
        graphics.setColor(0);
        for (int i = dialogs[dialogIndex].scrollOffset; i < dialogs[dialogIndex].scrollOffset + dialogs[dialogIndex].visibleLines; i++) {
            int textX;
            if (dialogs[dialogIndex].align == 1) {
                if (!dialogs[dialogIndex].bold) {
                    textX = dialogs[dialogIndex].x + ((dialogs[dialogIndex].width - dialogs[dialogIndex].margin * 2) / 2 - smallFont.charsWidth(dialogs[dialogIndex].lines[i].toCharArray(), 0, dialogs[dialogIndex].lines[i].length()) / 2);
                } else {
                    textX = dialogs[dialogIndex].x + ((dialogs[dialogIndex].width - dialogs[dialogIndex].margin * 2) / 2 - boldFont.charsWidth(dialogs[dialogIndex].lines[i].toCharArray(), 0, dialogs[dialogIndex].lines[i].length()) / 2);
                }
            } else {
                textX = dialogs[dialogIndex].x + 5;
            }
            int textY;
            if (dialogs[dialogIndex].bold) {
                textY = dialogs[dialogIndex].y + dialogs[dialogIndex].contentTop + (i - dialogs[dialogIndex].scrollOffset) * 12;
            } else {
                textY = dialogs[dialogIndex].y + dialogs[dialogIndex].contentTop + (i - dialogs[dialogIndex].scrollOffset) * 12;
            }
            graphics.drawString(dialogs[dialogIndex].lines[i], textX + dialogs[dialogIndex].margin, textY, 20);
        }
    }

    private void handleKey(int key, int direction) {
        if (key != 50) {
            if (key == 100) {
                if (direction == 1) {
                    if (menuIndex < 5) menuIndex++;
                } else if (menuIndex > 0) menuIndex--;
            } else if (key == 110) {
                if (direction == 1) {
                    byte last = entryIndex++;
                    while (sides[activeSide].slots[entryIndex] == null && last != entryIndex) {
                        entryIndex++;
                        if (entryIndex >= sides[activeSide].slotCount) entryIndex = 0;
                    }
                } else if (direction == 0) {
                    byte last = entryIndex--;
                    if (entryIndex < 0) {
                        entryIndex = (byte) (sides[activeSide].slotCount - 1);
                        if (entryIndex < 0) entryIndex = 0;
                    }
                    while (sides[activeSide].slots[entryIndex] == null && last != entryIndex) {
                        entryIndex--;
                        if (entryIndex < 0) {
                            entryIndex = (byte) (sides[activeSide].slotCount - 1);
                            if (entryIndex < 0) entryIndex = 0;
                        }
                    }
                }
                if (sides[activeSide].slots[entryIndex] != null) {
                    centerView(sides[activeSide].slots[entryIndex].x, sides[activeSide].slots[entryIndex].y);
                    cursorX = (byte) (sides[activeSide].slots[entryIndex].x - offsetX2);
                    cursorY = (byte) (sides[activeSide].slots[entryIndex].y - offsetY2);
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
                            } else if (dialogs[key].visibleLines != -1) {
                                if (direction == 1) {
                                    if ((dialogs[key].scrollOffset + dialogs[key].visibleLines < dialogs[key].lineCount)) dialogs[key].scrollOffset++;
                                } else if (dialogs[key].scrollOffset > 0) dialogs[key].scrollOffset--;
                            }
                        } else {
                            if (direction == 1) {
                                byte last = idleTicks++;
                                if (idleTicks >= unitCount) idleTicks = 0;
                                while ((units[idleTicks].owner != listKind || idleTicks == excludedIndex) && last != idleTicks) {
                                    idleTicks++;
                                    if (idleTicks >= unitCount) idleTicks = 0;
                                }
                            } else if (direction == 0) {
                                byte last = idleTicks--;
                                if (idleTicks < 0) idleTicks = (byte) (unitCount - 1);
                                while ((units[idleTicks].owner != listKind || idleTicks == excludedIndex) && last != idleTicks) {
                                    idleTicks--;
                                    if (idleTicks < 0) idleTicks = (byte) (unitCount - 1);
                                }
                            }
                            {
                                // look for the next matching unit after the current one and center the view on it
                                byte last = idleTicks;
                                byte current = (byte) (idleTicks + 1);
                                if (current >= unitCount) current = 0;
                                while ((units[current].owner != listKind || current == excludedIndex) && last != current) {
                                    current++;
                                    if (current >= unitCount) current = 0;
                                }
                                byte found;
                                if (current != last)
                                    found = current;
                                else if (units[current].owner == listKind && current != excludedIndex)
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
        if (dialogs[dialogIndex].visibleLines != -1) {
            if ((dialogs[dialogIndex].scrollOffset + dialogs[dialogIndex].visibleLines < dialogs[dialogIndex].lineCount)) {
                attackAt((byte) 1, dialogs[dialogIndex].x + dialogs[dialogIndex].width / 2 - 5, dialogs[dialogIndex].y + dialogs[dialogIndex].visibleLines * 12 + dialogs[dialogIndex].contentTop);
            }
            if (dialogs[dialogIndex].scrollOffset > 0) {
                attackAt((byte) 0, dialogs[dialogIndex].x + dialogs[dialogIndex].width / 2 - 5, dialogs[dialogIndex].y + dialogs[dialogIndex].contentTop - 6 + 2 - 4);
            }
            System.gc();
        }
    }

    // Marks a hexagon of the given radius around (x, y) in grid with value, or in blocked when value is -1.
    private void combatRound(byte value, byte x, byte y, byte radius) {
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
    private void findPath(byte startX, byte startY, byte endX, byte endY) {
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
        while (currentNode != startNode) {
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
                        addSpawn((byte) (y * (gridWidth / 10) + x), (byte) 2, supplyX, supplyY, (byte) ((random.nextInt() >>> 1) % 2));
                        if ((random.nextInt() >>> 1) % 2 == 0)
                            combatRound((byte) 0, (byte) (supplyX + 1), (byte) (supplyY + 2), (byte) 2);
                        else
                            combatRound((byte) 2, (byte) (supplyX + 1), (byte) (supplyY + 2), (byte) 2);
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
                        combatRound((byte) 1, areaX, areaY, (byte) 1);
                    else
                        combatRound((byte) 2, areaX, areaY, (byte) 1);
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
            findPath((byte) (units[unit].x + 1), (byte) (units[unit].y + 2), (byte) (units[pathTarget].x + 1), (byte) (units[pathTarget].y + 2));
        }
        grid[0][0] = 1;
        units[0].owner = 0;
        units[gridWidth / 10 * gridHeight / 10 - 1].owner = 1;
        terrain = grid;
        mapWidth = gridWidth;
        mapHeight = gridHeight;
        grid = null;
        blocked = null;
        System.gc();
    }

}
