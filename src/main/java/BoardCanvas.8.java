import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

// Game board canvas: key input, the town list and group popups, and the dialog setup.
public final class BoardCanvas extends Canvas implements RecordListener {
    public Ma midlet;
    public Thread gameThread;
    public GameEngine engine;
    public byte screenState = 0;
    public Side[] sides;
    public boolean inputLocked = false;
    public boolean[][] tileFlags;
    public boolean busy;
    public int width;
    public int height;
    public int offsetX2 = 0;
    public int offsetY2 = 0;
    public int visibleCols = 11;
    public int visibleRows = 14;
    public int dialogId = -1;
    public int pendingDialog = -1;
    public boolean menuOpen = false;
    public Graphics graphics;
    public KeyRepeater keyRepeater;
    public Thread repeatThread;
    public byte inputMode;
    public byte cursorX;
    public byte cursorY;
    public byte rowShift;
    public byte mapCols;
    public byte mapRows;
    public byte unitCount;
    public Town[] units;
    public static final byte[] defenseBonus;
    public static final byte[] defenseValues;
    public static final byte[] costValues;
    public static final byte[] keyMapD;
    public static final byte[] keyMapE;
    public static final int[] levelCosts;
    public Image digit0Image;
    public Image digit1Image;
    public Image digit2Image;
    public static final byte[] keyMapF;
    public boolean redrawPending;
    public Scenario scenario;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int panelBorder;
    public int frameCount;
    public byte selectedUnit;
    public Font boldFont;
    public boolean skipEnabled;
    public int menuCursor;
    public int menuLevel;
    public byte activePlayer;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int boxSlot;
    public int boxCursor;
    public int centerY;
    public int listY;
    public int listWidth;
    public int dialogScroll;
    public int listHeaderH;
    public int excludedIndex;
    public int listKind;
    public int nameColX;
    public int panelX2;
    public byte idleTicks;
    public int popupX;
    public int lossTurn;
    public int drawTurns;
    public int popupHeight;
    public byte cursorCol2;
    public byte cursorRow;
    public byte currentPlayer;
    public byte listCount;
    public byte[] counters;
    public boolean[] counterFlags;
    public int eventCount2;
    public Dialog[] dialogs;
    public Popup popup;

    public final void keyPressed(int keyCode) {
        if (!inputLocked) {
            if (!popup.visible) {
                // '*' toggles between scrolling the map and moving the cursor
                if (keyCode == 42) {
                    if (inputMode == 0) {
                        inputMode = 1;
                    } else if (inputMode == 1) {
                        inputMode = 0;
                    }
                }
                int rowAdjust = 0;
                switch (inputMode) {
                    case 0:
                        // scroll the map view by three tiles
                        switch (keyCode) {
                            case -62:
                            case 54:
                                offsetX2 += 3;
                                if (offsetX2 > mapCols - visibleCols) {
                                    offsetX2 = mapCols - visibleCols;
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
                                if (offsetY2 > mapRows - visibleRows) {
                                    offsetY2 = mapRows - visibleRows;
                                }
                                if (cursorY % 2 == 0 && cursorX == visibleCols - 1 && offsetY2 % 2 == 1) {
                                    cursorX--;
                                }
                                if (cursorY % 2 == 1 && cursorX == visibleCols - 1 && offsetY2 % 2 == 0) {
                                    cursorX--;
                                }
                                break;
                            case -59:
                            case 50:
                                offsetY2 -= 3;
                                if (offsetY2 < 0) {
                                    offsetY2 = 0;
                                }
                                if (cursorY % 2 == 0 && cursorX == visibleCols - 1 && offsetY2 % 2 == 1) {
                                    cursorX--;
                                }
                                if (cursorY % 2 == 1 && cursorX == visibleCols - 1 && offsetY2 % 2 == 0) {
                                    cursorX--;
                                }
                                break;
                            case -26:
                            case 48:
                            case 53:
                                inputMode = 1;
                                break;
                            case -4:
                                menuCursor = 0;
                                menuLevel = 1;
                                menuOpen = true;
                                inputMode = 4;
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
                                if (cursorX < visibleCols - 1 + rowAdjust) {
                                    cursorX++;
                                } else if (offsetX2 < mapCols - 3 - visibleCols - 1 + rowAdjust) {
                                    offsetX2 += 3;
                                } else {
                                    offsetX2 = (byte) (mapCols - visibleCols);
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
                                    rowShift = 1;
                                } else if (cursorX == 0) {
                                    rowShift = 0;
                                } else {
                                    rowShift %= 2;
                                }
                                if (cursorY < visibleRows - 1) {
                                    cursorY++;
                                    if (cursorY % 2 == 0 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                } else {
                                    if (offsetY2 < mapRows - visibleRows - 3 - 1) {
                                        offsetY2 += 3;
                                    } else {
                                        offsetY2 = (byte) (mapRows - visibleRows);
                                    }
                                    if (cursorY % 2 == 0 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                }
                                updateHint();
                                break;
                            case -59:
                            case 50:
                                if (cursorY > 0) {
                                    cursorY--;
                                    if (cursorY % 2 == 0 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                } else {
                                    if (offsetY2 > 3) {
                                        offsetY2 -= 3;
                                    } else {
                                        offsetY2 = 0;
                                    }
                                    if (cursorY % 2 == 0 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                }
                                updateHint();
                                break;
                            case -26:
                            case 53:
                                handleTouch(activePlayer, (byte) (offsetX2 + cursorX), (byte) (offsetY2 + cursorY), (byte) 0);
                                updateHint();
                                break;
                            case -4:
                                handleTouch(activePlayer, (byte) (offsetX2 + cursorX), (byte) (offsetY2 + cursorY), (byte) 2);
                                break;
                            case -1:
                                handleTouch(activePlayer, (byte) (offsetX2 + cursorX), (byte) (offsetY2 + cursorY), (byte) 3);
                                break;
                            case 48:
                                handleTouch(activePlayer, (byte) (offsetX2 + cursorX), (byte) (offsetY2 + cursorY), (byte) 1);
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
                                    if (cursorY % 2 == 0 && cursorY > 0 && cursorX < visibleCols - 1) {
                                        cursorY--;
                                    } else if (cursorY % 2 == 1 && cursorX < visibleCols + rowAdjust) {
                                        cursorX++;
                                        cursorY--;
                                        if (cursorY % 2 == 0 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                            cursorX--;
                                        }
                                        if (cursorY % 2 == 1 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                            cursorX--;
                                        }
                                    }
                                } else if (cursorY % 2 == 1 && cursorY > 0 && cursorX < visibleCols - 1) {
                                    cursorY--;
                                } else if (cursorY % 2 == 0 && cursorX < visibleCols - 1 && cursorY > 0) {
                                    cursorX++;
                                    cursorY--;
                                    if (cursorY % 2 == 0 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 1) {
                                        cursorX--;
                                    }
                                    if (cursorY % 2 == 1 && cursorX == visibleCols - 1 + rowAdjust && offsetY2 % 2 == 0) {
                                        cursorX--;
                                    }
                                }
                                updateHint();
                                break;
                            case 55:
                                if (offsetY2 % 2 == 0) {
                                    if (cursorY % 2 == 0 && cursorX > 0 && cursorY < visibleRows - 1) {
                                        cursorX--;
                                        cursorY++;
                                    } else if (cursorY % 2 == 1 && cursorY < visibleRows - 1) {
                                        cursorY++;
                                    }
                                } else if (cursorY % 2 == 1 && cursorX > 0 && cursorY < visibleRows - 1) {
                                    cursorX--;
                                    cursorY++;
                                } else if (cursorY % 2 == 0 && cursorY < visibleRows - 1) {
                                    cursorY++;
                                }
                                updateHint();
                                break;
                            case 57:
                                if (offsetY2 % 2 == 0) {
                                    if (cursorY % 2 == 0 && cursorX < visibleCols - 1 && cursorY < visibleRows - 1) {
                                        cursorY++;
                                    } else if (cursorY < visibleRows - 1 && cursorX < visibleCols - 1) {
                                        cursorY++;
                                        cursorX++;
                                    }
                                } else if (cursorY % 2 == 1 && cursorX < visibleCols - 1 && cursorY < visibleRows - 1) {
                                    cursorY++;
                                } else if (cursorY % 2 == 0 && cursorY < visibleRows - 1 && cursorX < visibleCols - 1) {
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
                        if (pendingDialog != -1) {
                            dispatchAction(pendingDialog);
                            break;
                        }
                        switch (keyCode) {
                            case -62:
                            case 54:
                                moveSelection(dialogId, 1);
                                break;
                            case -61:
                            case 52:
                                moveSelection(dialogId, 0);
                                break;
                            case -60:
                            case 56:
                                handleKey(dialogId, 1);
                                break;
                            case -59:
                            case 50:
                                handleKey(dialogId, 0);
                                break;
                            case -26:
                            case 53:
                                dispatchAction(dialogId);
                                break;
                            case -4:
                                onCancel(dialogId);
                                break;
                            case -1:
                                onConfirm(dialogId);
                                break;
                            case 48:
                                onTick(dialogId);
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
                                menuOpen = false;
                                inputMode = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } else if (popup.visible && skipEnabled && dialogId == 90) {
                finishAction(90);
            }
            repaint();
        }
    }

    public final void keyRepeated(int keyCode) {
        if (!inputLocked) {
            if (keyCode != keyRepeater.keyCode) {
                keyRepeater.setKey(keyCode);
                repeatThread = null;
                repeatThread = new Thread(keyRepeater);
                repeatThread.start();
                return;
            }
            if (keyRepeater.released) {
                keyRepeater.setKey(keyCode);
                repeatThread = new Thread(keyRepeater);
                repeatThread.start();
            }
        }
    }

    public final void keyReleased(int keyCode) {
        if (!inputLocked && keyCode == keyRepeater.keyCode) {
            keyRepeater.released = true;
        }
    }

    private void setBounds(int x, int y, int w, int h, int slot) {
        boxX = x;
        boxY = y;
        boxWidth  = w;
        boxHeight  = h;
        boxSlot   = slot;
    }

    private void drawPanel() {
        // border + fill
        graphics.setColor(0xE4D8B1);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(0x000000);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);

        // header bar
        graphics.setColor(0x000000);
        applyFont();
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
            graphics.setColor(0x000000);
            graphics.drawRect(startX, slotY, slotW, slotH);
            graphics.setGrayScale(0xAA);
            graphics.fillRect(startX, slotY, slotW, slotH);
            if (units[boxSlot].garrison[slot] != -1) {
                drawIcon(startX, slotY, units[boxSlot].owner,
                        units[boxSlot].garrison[slot]);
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
        applyFont();
        byte btnW = (byte) boldFont.charsWidth(GameTexts.buttonLabels[5].toCharArray(), 0, GameTexts.buttonLabels[5].length());
        int btnX = boxX + (boxWidth - btnW) / 2;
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
        while ((units[index].owner != listKind || index == excludedIndex) && startIndex != index) {
            index++;
            if (index >= unitCount) {
                index = 0;
            }
        }
        byte foundIndex;
        if (index != startIndex) {
            foundIndex = index;
        } else if (units[index].owner == listKind && index != excludedIndex) {
            foundIndex = index;
        } else {
            foundIndex = -1;
        }
        return foundIndex;
    }

    private void initCycle() {
        excludedIndex = selectedUnit;
        listKind   = units[excludedIndex].owner;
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
        while ((units[idleTicks].owner != listKind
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
        applyFont();
        graphics.drawString(GameTexts.menuLabels[30], width / 2, listY + 3, Graphics.TOP | Graphics.HCENTER);

        int rowSpacing = 17;
        int y            = listY + listHeaderH + 6;

        // column labels
        applyFont();
        int col1X = nameColX;
        graphics.drawString(GameTexts.menuLabels[31], col1X, y, Graphics.TOP | Graphics.LEFT);
        int col2X = panelX2;
        graphics.drawString(GameTexts.menuLabels[32], col2X, y, Graphics.TOP | Graphics.LEFT);
        y += 6;
        useLargeFont();

        // town rows
        byte startIndex = idleTicks;
        byte currentIndex = idleTicks;
        byte shown  = 0;
        do {
            if (units[currentIndex].owner == listKind && currentIndex != excludedIndex) {
                y += rowSpacing;
                col1X = nameColX;
                // highlight the second row
                if (shown == 1) {
                    graphics.setColor(0xFF872B);
                    graphics.fillRect(centerY + 1, y - 2, listWidth - 1, 14);
                }

                // town name
                graphics.setColor(0x000000);
                graphics.drawString(GameTexts.townNames[units[currentIndex].nameIndex], col1X, y, Graphics.TOP | Graphics.LEFT);

                // value column
                col2X = panelX2;
                graphics.drawString("" + units[currentIndex].value, col2X, y, Graphics.TOP | Graphics.LEFT);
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
            graphics.drawString(GameTexts.townNames[units[currentIndex].nameIndex], col1X, y, Graphics.TOP | Graphics.LEFT);
            col2X = panelX2;
            graphics.drawString("" + units[currentIndex].value, col2X, y, Graphics.TOP | Graphics.LEFT);
        }

        // OK button
        byte btnIdx = 10;
        int okY = listY + dialogScroll - 25;
        int okW = boldFont.charsWidth(GameTexts.buttonLabels[btnIdx].toCharArray(), 0, GameTexts.buttonLabels[btnIdx].length());
        col1X = centerY + (listWidth - okW) / 2;
        applyFont();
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
            for (byte u = 0; u < sides[side].count; u++) {
                if (sides[side].units[u]  != null
                        && sides[side].units[u].col == cursorCol2
                        && sides[side].units[u].row == cursorRow) {
                    currentPlayer = side;
                    break;
                }
            }
        }

        // collect the units on this tile, keeping the highest-cost one first
        byte idx = 0;
        listCount = 0;
        while (idx < sides[currentPlayer].count && listCount < 6) {
            if (sides[currentPlayer].units[idx]  != null
                    && sides[currentPlayer].units[idx].col == cursorCol2
                    && sides[currentPlayer].units[idx].row == cursorRow) {

                counters[listCount] = idx;

                // move this unit to the front if it costs more than the current top
                if (levelCosts[sides[currentPlayer].units[counters[0]].level]
                        < levelCosts[sides[currentPlayer].units[counters[listCount]].level]) {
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
            if (sides[currentPlayer].units[counters[idx]].leader != counters[0]) {
                clearSlot(counters[idx]);
                counterFlags[idx] = true;
            }
        }
    }

    private void showMenu() {
        runAction((byte) 80);
    }

    private void mergeGroup() {
        if (listCount <= 1 || counterFlags[0]) {
            return;
        }

        // attach the units up to the first flagged one to the top unit
        byte k;
        for (k = 1; k < listCount && !counterFlags[k]; k++) {
            sides[currentPlayer].units[counters[k]].leader = counters[0];
            sides[currentPlayer].units[counters[0]].followers[k - 1] = counters[k];
        }

        // free up the slots
        for (; k < 6; k++) {
            sides[currentPlayer].units[counters[0]].followers[k - 1]  = -1;
            if (counters[k] != -1) {
                if (sides[currentPlayer].units[counters[k]] != null) {
                    clearSlot(counters[k]);
                }
            }
        }

        // leader: -2 when it has followers, else -1
        sides[currentPlayer].units[counters[0]].leader = -1;
        for (byte j = 0; j < 5; j++) {
            if (sides[currentPlayer].units[counters[0]].followers[j] != -1) {
                sides[currentPlayer].units[counters[0]].leader = -2;
                break;
            }
        }

        sides[currentPlayer].activeUnit = counters[0];
    }

    private void drawOptions() {
        drawPopupBox();
        drawPopupSlots();
    }

    private void clearSlot(byte id) {
        if (sides[currentPlayer].units[id].leader  > -1 && sides[currentPlayer].units[sides[currentPlayer].units[id].leader]  != null) {
            for (byte j = 0; j < 5; j++) {
                if (sides[currentPlayer].units[sides[currentPlayer].units[id].leader].followers[j] == id) {
                    sides[currentPlayer].units[sides[currentPlayer].units[id].leader].followers[j] = -1;
                    break;
                }
            }
        }
        for (byte j = 0; j < 5; j++) {
            sides[currentPlayer].units[id].followers[j] = -1;
        }
        sides[currentPlayer].units[id].leader = -1;
    }

    private void refreshUnitList() {
        int  score  = 0;
        int highScore = 0;

        for (byte k = 0; k < listCount; k++) {
            byte highestIdx   = -1;
            byte highestScore = 0;
            for (byte l = k; l < listCount; l++) {
                if (sides[currentPlayer].units[counters[l]].level > highestScore && !counterFlags[l]) {
                    highestIdx   = l;
                    highestScore = sides[currentPlayer].units[counters[l]].level;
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
                        currentPlayer, sides[currentPlayer].units[counters[i]].level);
                drawMarker(popupX + 6 + (i % 3) * 24, electric + 3,
                        currentPlayer, counters[i]);
                drawEnergyBar((short) (popupX + 3 + (i % 3) * 24),
                        (short) (electric + 2),
                        currentPlayer, counters[i]);
            } else {
                // flagged units use icon set 5
                drawIcon(popupX + 6 + (i % 3) * 24, electric + 3,
                        (byte) 5, sides[currentPlayer].units[counters[i]].level);
                drawMarker(popupX + 6 + (i % 3) * 24, electric + 3,
                        currentPlayer, counters[i]);
                drawEnergyBar((short) (popupX + 3 + (i % 3) * 24),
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
        dialogs[3].setup(
                3,
                (width  - 110) / 2,
                (height - 90) / 2,
                110, 90, (byte) 1, GameTexts.messageTexts[0]);
        dialogs[3].addText(
                GameTexts.messageTexts[14],
                22, (byte) 3);
        dialogs[3].addButton(
                GameTexts.buttonLabels[0],
                (dialogs[3].width
                        - boldFont.charsWidth(GameTexts.buttonLabels[0].toCharArray(), 0, GameTexts.buttonLabels[0].length())) / 2,
                dialogs[3].height - 20,
                0);

        drawLoadProgress();

        for (byte k = 0; k < 6; k++) {
            dialogs[8 + k] = new Dialog(midlet);
            if (k != 5) {
                dialogs[8 + k].setup(8 + k,
                        0, 0, width - 1, height - 1, (byte) 1, GameTexts.menuOptions[2][k]);
            } else {
                dialogs[8 + k].setup(8 + k,
                        0, 0, width - 1, height - 1, (byte) 1, GameTexts.menuOptions[0][4]);
            }
            dialogs[8 + k].addText(GameTexts.introStory[k],
                    32, (byte) 10);
            drawLoadProgress();
        }
    }

}
