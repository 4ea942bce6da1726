import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class BoardCanvas extends Canvas implements RecordListener {
    public Ma midlet;
    public Thread thread;
    public GameData gameData;
    public byte screen = 0;
    public Side[] sides;
    public boolean running;
    public int width;
    public int height;
    public int offsetX2 = 0;
    public int offsetY2 = 0;
    public int viewCols = 11;
    public int viewRows = 14;
    public int action = -1;
    public int nextAction = -1;
    public boolean dirty = false;
    public boolean paused = false;
    public Graphics graphics;
    public Image offscreen;
    public InfoPanel infoPanel;
    public byte mode;
    public byte mapWidth;
    public byte mapHeight;
    public byte unitCount;
    public byte[][] terrain;
    public Image arrowImage;
    public MapObject[] units;
    public Image fogImage;
    public Image borderImage;
    public int frameCount;
    public int tickCount;
    public static final int[] highlightColors;
    public static final int[] sideColors;
    public byte scrollStep;
    public byte activeSide2;
    public int goldA;
    public int goldB;
    public int incomeTotal;
    public int miniH;
    public int thumbW;
    public int lastTurnTime;
    public byte animFrame2;
    public byte offsetX;
    public byte offsetY;
    public byte commandIndex;
    public byte targetIndex;
    public byte cursorCol;
    public byte attackIndex;
    public byte cursorCols;
    public byte cursorRows;
    public int boardX;
    public int boardY;
    public int boardPixelW;
    public int boardPixelH;
    public int fromX;
    public int fromY;
    public int fromX2;
    public int fromY2;
    public byte homeSide;
    public byte bonusStock;
    public byte[] attackerSlots;
    public byte[] defenderSlots;
    public byte attackerCount;
    public byte countB;
    public byte attackerBonus;
    public byte defenderBonus;
    public byte[] attackerScores;
    public byte[] defenderScores;
    public boolean confirmPending;
    public int animDelay;
    public boolean attacking;
    public int damageDealt;
    public int damageTaken;
    public byte lastAction2;
    public boolean aiThinking;
    public byte aiStep;
    public byte aiPhase;
    public boolean aiDone;
    public byte aiTarget;
    public boolean aiRetreat;
    public int aiScore;
    public Image aiIcon;
    public byte activePlayer2;
    public AiTask aiTask;
    public boolean musicOn;
    public byte gameLevel;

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

    public final void resolveTurn() {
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
            while (sides[bonusStock].army[defenderSlots[def]].strength > 0 && sides[homeSide].army[attackerSlots[att]].strength > 0) {
                sides[bonusStock].army[defenderSlots[def]].strength -= attackerScores[att];
                sides[homeSide].army[attackerSlots[att]].strength -= defenderScores[def];
            }
            if (sides[bonusStock].army[defenderSlots[def]].strength > sides[homeSide].army[attackerSlots[att]].strength) {
                attackerScores[att] = -1;
                if (sides[bonusStock].army[defenderSlots[def]].strength <= 0) {
                    sides[bonusStock].army[defenderSlots[def]].strength = 1;
                }
                if (!aiRetreat) {
                    blink(false, att);
                }
                att++;
            } else {
                defenderScores[def] = -1;
                if (sides[homeSide].army[attackerSlots[att]].strength <= 0) {
                    sides[homeSide].army[attackerSlots[att]].strength = 1;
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
                recruitUnit(bonusStock, defenderSlots[i]);
            }
        }
        for (byte i = def; i < countB; i++) {
            if (sides[bonusStock].army[defenderSlots[i]].leader < 0) {
                continue;
            }
            if (sides[bonusStock].army[sides[bonusStock].army[defenderSlots[i]].leader] == null) {
                sides[bonusStock].army[defenderSlots[i]].leader = -1;
            }
        }
        for (byte i = 0; i < att; i++) {
            if (attackerScores[i] == -1) {
                recruitUnit(homeSide, attackerSlots[i]);
            }
        }
        for (byte i = att; i < attackerCount; i++) {
            if (sides[homeSide].army[attackerSlots[i]].leader >= 0 && sides[homeSide].army[sides[homeSide].army[attackerSlots[i]].leader] == null) {
                sides[homeSide].army[attackerSlots[i]].leader = -1;
            }
            if (sides[homeSide].army[attackerSlots[i]].leader == -2) {
                byte free = 0;
                for (byte slot = 0; slot < 5; ++slot) {
                    if (sides[homeSide].army[attackerSlots[i]].followers[slot] != -1 && sides[homeSide].army[attackerSlots[i]] != null) {
                        sides[homeSide].army[attackerSlots[i]].followers[free] = sides[homeSide].army[attackerSlots[i]].followers[slot];
                        sides[homeSide].army[attackerSlots[i]].followers[slot] = -1;
                        ++free;
                    } else {
                        sides[homeSide].army[attackerSlots[i]].followers[slot] = -1;
                    }
                }
            }
        }
        if (aiThinking) {
            sides[homeSide].owned[fromX][fromY] = false;
            sides[bonusStock].owned[fromX][fromY] = true;
            for (byte i = 0; i < 6; ++i) {
                if (defenderSlots[i] != -1) {
                    if (sides[bonusStock].army[defenderSlots[i]] != null) {
                        sides[bonusStock].army[defenderSlots[i]].col = (byte) fromX;
                        sides[bonusStock].army[defenderSlots[i]].row = (byte) fromY;
                        if (sides[bonusStock].army[defenderSlots[i]].rank < 5) {
                            ++sides[bonusStock].army[defenderSlots[i]].rank;
                        }
                    }
                }
            }
            if (sides[bonusStock].countAt((byte) fromX2, (byte) fromY2) == 0) {
                sides[bonusStock].owned[fromX2][fromY2] = false;
            }
            linkGroup((byte) fromX, (byte) fromY, bonusStock);
            if (aiDone) {
                assignUnit(aiTarget, bonusStock);
            }
        } else {
            if (sides[bonusStock].countAt((byte) fromX2, (byte) fromY2) <= 0) {
                sides[bonusStock].owned[fromX2][fromY2] = false;
            }
            for (byte i = 0; i < sides[homeSide].armySize; ++i) {
                if (sides[homeSide].army[i] != null) {
                    if (sides[homeSide].army[i].col == fromX && sides[homeSide].army[i].row == fromY) {
                        if (sides[homeSide].army[i].rank < 4) {
                            ++sides[homeSide].army[i].rank;
                        }
                    }
                }
            }
            linkGroup((byte) fromX, (byte) fromY, homeSide);
        }
        repaint();
        serviceRepaints();
        confirmPending = true;
        if (aiRetreat && aiTask.pending) {
            confirmPending = false;
            aiTask.resume();
        } else if (musicOn) {
            if ((aiThinking && bonusStock == 0) || (!aiThinking && homeSide == 0)) {
                playMidi(2);
            } else {
                playMidi(1);
            }
        }
    }

    private void drawMarker(final byte type, final int x, final int y) {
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

    private void drawPieces(final int type, final int side) {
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
                        drawMarker((byte) 0, x, y);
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
                        drawMarker((byte) 1, x, y);
                        y += 16;
                    }
                    x += 16;
                }
                return;
            }
            case 2: {
                int x = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    drawMarker((byte) 2, x, boardY);
                    x += 16;
                }
                int x2 = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    int y = boardY + 16;
                    for (byte row = 1; row < boardPixelH / 16; ++row) {
                        drawMarker((byte) 0, x2, y);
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
                        drawMarker((byte) 3, x, y);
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
                        drawMarker((byte) 1, x, y);
                        y += 16;
                    }
                    x += 16;
                }
                return;
            }
            case 10: {
                int x = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    drawMarker((byte) 4, x, boardY);
                    x += 16;
                }
                int x2 = boardX + half;
                for (byte col = 0; col < boardPixelW / 2 / 16; ++col) {
                    int y = boardY + 16;
                    for (byte row = 1; row < boardPixelH / 16; ++row) {
                        drawMarker((byte) 3, x2, y);
                        y += 16;
                    }
                    x2 += 16;
                }
            }
        }
    }

    private void drawAll() {
        drawBar();
        drawPieceLists();
        if (attacking) {
            drawSprite((byte) 2, damageDealt, damageTaken);
        }
    }

    private void drawBar() {
        synchronized (this) {
            drawPieces(aiPhase, 1);
            drawPieces(aiStep, 2);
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
            useLargeFont();
            graphics.drawString(String.valueOf(GameTexts.battleResultTexts[0]) + defenderBonus, boardX + 2, boardY + boardPixelH - 12, 20);
            graphics.drawString(String.valueOf(GameTexts.battleResultTexts[0]) + attackerBonus, boardX + boardPixelW / 2 + 2, boardY + boardPixelH - 12, 20);
        } else if (lastAction2 == 1) {
            graphics.setColor(14997681);
            graphics.fillRect(boardX + 1, boardY + boardPixelH - 12 - 1, boardPixelW - 1, 13);
            graphics.setColor(0);
            useLargeFont();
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

    private void drawPieceLists() {
        synchronized (this) {
            int x = boardX + boardPixelW / 2 + 4;
            int y = boardY + animDelay;
            for (byte idx = 0; idx < attackerCount; ++idx) {
                if (attackerScores[idx] != -1) {
                    drawIcon(x, y, homeSide, sides[homeSide].army[attackerSlots[idx]].type);
                    drawUnitOverlay(x, y, homeSide, attackerSlots[idx]);
                    drawEnergyBar((short) (x - 3), (short) (y - 1), homeSide, attackerSlots[idx]);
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
                    drawIcon(x2, y2, bonusStock, sides[bonusStock].army[defenderSlots[idx]].type);
                    drawUnitOverlay(x2, y2, bonusStock, defenderSlots[idx]);
                    drawEnergyBar((short) (x2 - 3), (short) (y2 - 3), bonusStock, defenderSlots[idx]);
                }
                y2 += 21;
                if (idx == 2) {
                    x2 = boardX + 4;
                    y2 = boardY + animDelay;
                }
            }
        }
    }

    private void attackAt(final byte power, final int x, final int y) {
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
        for (byte u = 0; u < sides[side].armySize; ++u) {
            if (sides[side].army[u] != null) {
                if (sides[side].army[u].col == col && sides[side].army[u].row == row) {
                    group[count] = u;
                    ++count;
                }
            }
        }
        for (byte u = 0; u < count; ++u) {
            if (sides[side].army[group[u]].type > sides[side].army[group[0]].type) {
                final byte tmp = group[0];
                group[0] = group[u];
                group[u] = tmp;
            }
        }
        for (byte u = 0; u < 5; ++u) {
            sides[side].army[group[0]].followers[u] = -1;
        }
        sides[side].army[group[0]].leader = -2;
        for (byte u = 1; u < count; ++u) {
            sides[side].army[group[u]].leader = group[0];
            sides[side].army[group[0]].followers[u - 1] = group[u];
        }
        return group[0];
    }

    private void recruitUnit(byte side, byte slot) {
        if (sides[side].army[slot] != null) {
            if (sides[side].countAt(sides[side].army[slot].col, sides[side].army[slot].row) == 1) {
                sides[side].owned[sides[side].army[slot].col][sides[side].army[slot].row] = false;
            }
            if (sides[side].army[slot].leader != -1) {
                if (sides[side].army[slot].leader == -2) {
                    for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                        if (sides[side].army[slot].followers[i] >= 0 && sides[side].army[sides[side].army[slot].followers[i]] != null) {
                            sides[side].army[sides[side].army[slot].followers[i]].leader = -1;
                        }
                    }
                } else if (sides[side].army[sides[side].army[slot].leader] != null) {
                    for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                        if (sides[side].army[sides[side].army[slot].leader].followers[i] == slot) {
                            sides[side].army[sides[side].army[slot].leader].followers[i] = -1;
                        }
                    }
                }
            }
        }
        if (sides[side].selected == slot) {
            sides[side].selected = -1;
        }
        sides[side].army[slot] = null;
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

    private byte findSlot(final byte side, final byte slot) {
        byte found = -1;
        for (byte i = 0; i < unitCount; ++i) {
            if (units[i].col + 1 == sides[side].army[slot].col && units[i].row + 2 == sides[side].army[slot].row) {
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

    private void drawUnitInfo(final byte cell) {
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

    private void drawFog() {
        for (byte side = 0; side < 3; ++side) {
            for (byte idx = 0; idx < sides[side].armySize; ++idx) {
                if (sides[side].army[idx] != null) {
                    final byte col = sides[side].army[idx].col;
                    final byte row = sides[side].army[idx].row;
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
                graphics.setColor(sideColors[terrain[col][row]]);
                graphics.fillRect(x, y, 4, 4);
                x += 4;
            }
            y += 4;
        }
    }

}
