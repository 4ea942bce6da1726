import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class BoardCanvas extends Canvas implements RecordListener {

    public GameMidlet midlet;
    public Thread gameThread;
    public Board board;
    public Side[] sides;
    public boolean running;

    public int width;              // Canvas width
    public int height;             // Canvas height
    public boolean paused = false;
    public Graphics graphics;
    public Image backBuffer;
    public Menu keyHandler;
    public Thread animThread;

    public byte mode;
    public byte cursorX;
    public byte cursorY;
    public byte cursorTurn;
    public byte mapWidth;
    public byte mapHeight;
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

    public static final byte[] costValues;
    public static final byte[] keyMapE;
    public static final int[] levelCosts;

    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int elapsed;
    public int frameCount;
    public byte selectedUnit;
    public int goldCount;
    public int fundsTotal;
    public byte lastAction;
    public Font boldFont;
    public Font smallFont;
    public byte menuCursor;
    public byte cursor;
    public Font badgeFont;
    public int dialogX;
    public int dialogY;
    public byte entryIndex;
    public byte activeSide;
    public int animFrame;
    public int animTick;
    public static final int[] lineColors;

    public byte colorCount;
    public static final int[] highlightColors;

    public byte scrollStep;

    public byte activeSide2;
    public int goldA;
    public int goldB;
    public int incomeTotal;

    public byte animFrame2;
    public byte offsetX;              // Horizontal scroll offset of the map view
    public byte offsetY;              // Vertical scroll offset of the map view
    public byte commandIndex;         // Visible columns
    public byte targetIndex;          // Visible rows
    public byte cursorCol;            // View rectangle on the map overview.
    public byte attackIndex;
    public byte cursorCols;
    public byte cursorRows;

    public int barHeight;
    private void drawOwnedUnits() {
        for (byte idx = 0; idx < unitCount; idx++) {
            if (units[idx].side == activeSide2) {
                byte col = units[idx].col;
                byte row = units[idx].row;
                this.graphics.setColor(0x808080);
                this.graphics.fillRect(this.goldA + ((col - this.offsetX) * 4),
                        (this.goldB + ((row - this.offsetY - 1) * 4)), 17, 17);
                if (units[idx].activeSlot != -1) {
                    this.drawIcon(this.goldA + ((col - this.offsetX) * 4),
                            (this.goldB + ((row - this.offsetY - 1) * 4)),
                            this.activeSide2, units[idx].slots[units[idx].activeSlot]);
                    this.useLargeFont();
                    if (this.goldA + ((col - this.offsetX) * 4) + 16 + 7 <= this.goldA + this.incomeTotal) {
                        this.graphics.setColor(0x808080);
                        this.graphics.fillRect(this.goldA + ((col - this.offsetX) * 4) + 16,
                                (this.goldB + ((row - this.offsetY - 1) * 4)),
                                7, 17);
                        this.graphics.setColor(0xffffff);
                        this.graphics.drawString(new StringBuffer().append(units[idx].turnsLeft).toString(),
                                this.goldA + ((col - this.offsetX) * 4) + 16 + 1,
                                this.goldB + ((row - this.offsetY - 1) * 4) + 3,
                                20);
                    } else {
                        this.graphics.setColor(0x808080);
                        this.graphics.fillRect(this.goldA + ((col - this.offsetX) * 4) - 7,
                                (this.goldB + ((row - this.offsetY - 1) * 4)),
                                7, 17);
                        this.graphics.setColor(0xffffff);
                        this.graphics.drawString(new StringBuffer().append(units[idx].turnsLeft).toString(),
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
            byte col = units[idx].col;
            row = units[idx].row;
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

    private void drawCursor2() {
        this.graphics.setColor(0xffffff);
        this.graphics.drawRect((this.cursorCol * 4) + this.goldA, (this.attackIndex * 4) + this.goldB, this.cursorCols * 4, this.cursorRows * 4);
    }

    private void drawTopBottomBars() {
        this.graphics.setColor(0);
        this.graphics.drawRect(0, 0, this.width - 1, this.barHeight);
        this.applyFont();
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
        this.applyFont();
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

    private void prevOption() {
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

    private void nextOption() {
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
            if (units[idx].row % 2 != 0) {
                shift = 0;
            } else {
                shift = 1;
            }
            this.graphics.setColor(0xffffff);
            this.useLargeFont();
            this.graphics.drawString(new StringBuffer().append(units[idx].number).toString(),
                    this.goldA + ((units[idx].col - this.offsetX) * 4) + 4 + 1 - shift,
                    this.goldB + ((units[idx].row - this.offsetY) * 4) + 2,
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
    private void drawLinks() {
        byte colorIdx = 0;
        for (byte idx = 0; idx < unitCount; idx++) {
            if (units[idx].side == activeSide2 && units[idx].linked && units[idx].target != -1) {
                this.graphics.setColor(lineColors[colorIdx]);
                if (++colorIdx == colorCount) {
                    colorIdx = 0;
                }
                this.graphics.drawLine(this.goldA + ((units[idx].col - this.offsetX) * 4) + 8,
                        this.goldB + ((units[idx].row - this.offsetY) * 4) + 6,
                        this.goldA + ((units[units[idx].target].col - this.offsetX) * 4) + 8,
                        this.goldB + ((units[units[idx].target].row - this.offsetY) * 4) + 6);

                int dx = this.goldA + ((units[units[idx].target].col - this.offsetX) * 4) + 8
                        - (this.goldA + ((units[idx].col - this.offsetX) * 4) + 8);
                int dy = this.goldB + ((units[units[idx].target].row - this.offsetY) * 4) + 6
                        - (this.goldB + ((units[idx].row - this.offsetY) * 4) + 6);
                int x0 = this.goldA + ((units[units[idx].target].col - this.offsetX) * 4) + 8;
                int y0 = this.goldB + ((units[units[idx].target].row - this.offsetY) * 4) + 6;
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

    private void drawMenuLayer() {
        if (this.animFrame2 == 0) {
            this.drawMinimap();
            this.drawFog();
            this.drawHexOverlay();
            this.drawUnitLabels();
            this.drawFogOfWar();
            this.drawCursor2();
        } else if (this.animFrame2 == 1) {
            this.drawMinimap();
            this.drawHexOverlay();
            this.drawFogOfWar();
            this.drawLinks();
            this.drawCursor2();
        } else if (this.animFrame2 == 2) {
            this.drawMinimap();
            this.drawHexOverlay();
            this.drawFogOfWar();
            this.drawOwnedUnits();
            this.drawCursor2();
        }

        this.drawScrollbars();
        this.drawTopBottomBars();
    }

    private void selectSide(byte side) {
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

    private void drawDialogFrame() {
        this.graphics.setColor(0xE4D8B1);
        this.graphics.fillRect(this.dialogX, this.dialogY, 127, 50);
        this.graphics.setColor(0);
        this.graphics.drawRect(this.dialogX, this.dialogY, 127, 50);
        this.graphics.drawLine(this.dialogX, this.dialogY + 14, this.dialogX + 127, this.dialogY + 14);
        this.applyFont();
        this.graphics.drawString(GameTexts.panelTexts[0], this.width / 2, this.dialogY + 3, 17);
        byte found = 0;

        int textY;
        textY = this.dialogY + 14 + 4 - 2;

        this.useLargeFont();
        graphics.setColor(0);
        this.graphics.drawString(GameTexts.panelTexts[7], this.dialogX + 34, textY, 20);
        this.graphics.drawString(GameTexts.panelTexts[8], this.dialogX + this.animFrame, textY, 20);
        this.graphics.drawString(GameTexts.panelTexts[9], this.dialogX + this.animTick, textY, 20);
        textY += 12;

        byte idx = entryIndex;
        byte startIdx = entryIndex;

        // Shows the first non-empty entry, starting at entryIndex and wrapping around.
        do {
            if (sides[activeSide].entries[idx] != null) {

                this.graphics.setColor(0xFF872B);
                this.graphics.fillRect(this.dialogX + 1, textY - 2, 126, 21);

                int x;

                x = this.dialogX + 8;

                drawIcon(x, textY, activeSide, sides[activeSide].entries[idx].type);
                drawMarker(x, textY, activeSide, idx);
                drawEnergyBar((short) (x - 4), (short) textY, activeSide, idx);

                if (sides[activeSide].entries[idx].group == -2 || sides[activeSide].entries[idx].group > -1) {
                    this.graphics.setColor(0xFFFFFF);
                    this.graphics.setFont(this.badgeFont);
                    this.graphics.drawString("G", x + 16, textY, 20);
                }

                textY += 3;

                this.useLargeFont();
                this.graphics.setColor(0);

                String textA = new StringBuffer().append(sides[activeSide].entries[idx].amount).toString();
                int xA = this.dialogX + 34
                                + this.smallFont.charsWidth(GameTexts.panelTexts[7].toCharArray(), 0, GameTexts.panelTexts[7].length())
                                - this.smallFont.charsWidth(textA.toCharArray(), 0, textA.length());
                graphics.drawString(textA, xA, textY, 20);

                String textB = new StringBuffer().append(costValues[sides[activeSide].entries[idx].type]).toString();
                int xB = this.dialogX + this.animFrame
                                + this.smallFont.charsWidth(GameTexts.panelTexts[8].toCharArray(), 0, GameTexts.panelTexts[8].length())
                                - this.smallFont.charsWidth(textB.toCharArray(), 0, textB.length());
                graphics.drawString(textB, xB, textY, 20);

                String textC = new StringBuffer().append(this.computeCost(this.activeSide, idx)).toString();
                int xC = this.dialogX + this.animTick
                                + this.smallFont.charsWidth(GameTexts.panelTexts[9].toCharArray(), 0, GameTexts.panelTexts[9].length())
                                - this.smallFont.charsWidth(textC.toCharArray(), 0, textC.length());
                graphics.drawString(textC, xC, textY, 20);

                textY += 17;

                textY += 2;
                textY -= 3;

                found++;
            }

            if (idx < sides[activeSide].entryCount - 1) {
                idx++;
            } else {
                idx = 0;
            }
        } while (found < 1 && idx != startIdx);

        this.attackAt((byte) 0, this.dialogX + 127 - 13, this.dialogY + 14 + 16);
        this.attackAt((byte) 1, this.dialogX + 127 - 13, this.dialogY + 14 + 25);
    }

    private void drawInfoFrame() {
        this.drawPanelBox();
        this.applyFont();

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
        this.applyFont();
        this.graphics.drawString(GameTexts.panelTexts[6], labelX, rowY, 20);

        goldText = new StringBuffer().append(sides[activeSide].gold).toString();

        graphics.drawString(goldText, this.dialogX + 127 - 8 - boldFont.charsWidth(goldText.toCharArray(), 0, goldText.length()), rowY, 20);
        
        rowY += 12;
        rowY += 2;

        this.useLargeFont();
        this.graphics.drawString(GameTexts.panelTexts[3], labelX, rowY, 20);

        income = sides[activeSide].income();
        incomeText = new StringBuffer().append(income).toString();

        graphics.drawString(incomeText, this.dialogX + 127 - 8 - smallFont.charsWidth(incomeText.toCharArray(), 0, incomeText.length()), rowY, 20);
        rowY += 12;
        rowY += 2;

        this.graphics.drawString(GameTexts.panelTexts[4], labelX, rowY, 20);

        upkeep = sides[activeSide].upkeep();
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
        this.applyFont();
        this.graphics.drawString(GameTexts.panelTexts[5], labelX, rowY, 20);

        netText = new StringBuffer().append(income - upkeep).toString();

        graphics.drawString(netText, this.dialogX + 127 - 8 - boldFont.charsWidth(netText.toCharArray(), 0, netText.length()), rowY, 20);
    }

    // Highest level whose cost the first side's gold covers.
    private byte computeLevel() {
        byte level;

        for (level = 3; levelCosts[level] <= sides[0].gold && level < 11; level++) {
        }

        if (level != 11) {
            level -= 1;
        } else if (levelCosts[level] > sides[0].gold) {
            level -= 1;
        }

        return level;
    }

    private void drawButtonLabels() {
        int y;
        int y1;
        int charsWidth;
        int x1;
        this.applyFont();
        y1 = this.panelY + this.panelHeight - 23;
        charsWidth = this.boldFont.charsWidth(GameTexts.buttonTexts[9].toCharArray(), 0, GameTexts.buttonTexts[9].length());
        x1 = this.panelX + this.elapsed + (this.panelWidth - this.elapsed - charsWidth) / 2;

        this.graphics.setColor(0x808080);
        this.graphics.fillRect(x1 - 3, y1, charsWidth + 6, 14);

        this.graphics.setColor(0);
        this.graphics.drawRect(x1 - 3, y1, charsWidth + 6, 14);
        this.graphics.drawString(GameTexts.buttonTexts[9], x1 + 1, y1 + 2, 20);

        y = this.panelY + this.frameCount + 5;
        this.applyFont();
        int labelWidth = this.boldFont.charsWidth(GameTexts.infoTexts[7].toCharArray(), 0, GameTexts.infoTexts[7].length());
        int x2 = this.panelX + this.elapsed + (this.panelWidth - this.elapsed - labelWidth) / 2;
        this.graphics.drawString(GameTexts.infoTexts[7], x2, y, 20);
    }

    private void drawSprite(byte index, int x, int y) {
        this.graphics.setClip(x, y, 18, 18);
        this.graphics.drawImage(this.hudSprite, x - index * 18, y, 20);
        this.graphics.setClip(0, 0, this.width, this.height);
    }

    private void drawMoveMode() {

        int x, y;

        x = this.panelX + this.elapsed + 4;
        y = this.panelY + this.goldCount + 4;

        for (byte slot = 0; slot < 3; slot++) {
            this.graphics.setColor(0);
            this.graphics.drawRect(x, y, 17, 17);
            this.graphics.setGrayScale(0xaa);
            this.graphics.fillRect(x, y, 17, 17);

            if (units[selectedUnit].slots[slot]  != -1) {
                this.drawIcon(x, y, units[selectedUnit].side, units[selectedUnit].slots[slot] );
            }

            x += 20;
        }

        if (units[selectedUnit].activeSlot != -1) {
            this.drawSprite((byte) 0, x, y);
        } else {
            this.drawSprite((byte) 1, x, y);
        }

        this.graphics.setColor(0xFF0000);
        this.graphics.drawRect(this.panelX + this.elapsed + 3 + this.cursor * 20, y - 1, 19, 19);


        y += 27;

        int textX = this.panelX + this.elapsed + 4;
        
        this.useLargeFont();
        graphics.setColor(0);
        
        if (units[selectedUnit].activeSlot == -1) {
            graphics.drawString(new StringBuffer(String.valueOf(GameTexts.infoTexts[5])).append("N/A").toString(), textX, y, 20);
        } else {
        
        graphics.drawString(GameTexts.infoTexts[5], textX, y, 20);

        textX += this.smallFont.charsWidth(GameTexts.infoTexts[5].toCharArray(), 0, GameTexts.infoTexts[5].length());

        drawIcon(textX, y + 12 - 17 - 1, units[selectedUnit].side, units[selectedUnit].slots[units[selectedUnit].activeSlot] );

        textX += 20;

        if (units[selectedUnit].turnsLeft > 0) {
            graphics.drawString(new StringBuffer(String.valueOf(units[selectedUnit].turnsLeft)).append("t").toString(), textX, y, 20);
        } else if (units[selectedUnit].waitTurns > 0) {
            graphics.drawString(new StringBuffer(String.valueOf(units[selectedUnit].waitTurns)).append("t").toString(), textX, y, 20);
        }
        }

        if (this.cursor != 3 && units[selectedUnit].slots[this.cursor] != -1) {
            int y2;
            byte charnum;
            byte charnum2;
            int x2;
            x2 = this.panelX + this.elapsed + 4;
            y += 14;

            this.graphics.drawLine(this.panelX + this.elapsed, y, this.panelX + this.panelWidth, y);
            this.graphics.drawString(new StringBuffer(String.valueOf(GameTexts.infoTexts[12])).append(keyMapE[units[selectedUnit].slots[this.cursor] ]).toString(), x2, y + 3, 20);
            this.applyFont();
            y2 = this.panelY + this.panelHeight - 23;
            charnum2 = (byte) this.boldFont.charsWidth(GameTexts.buttonTexts[7].toCharArray(), 0, GameTexts.buttonTexts[7].length());
            charnum = (byte) (this.panelX + this.elapsed + (this.panelWidth - this.elapsed - charnum2) / 2);

            this.graphics.setColor(0x808080);
            this.graphics.fillRect(charnum - 3, y2, charnum2 + 6, 14);

            this.graphics.setColor(0);
            this.graphics.drawRect(charnum - 3, y2, charnum2 + 6, 14);
            this.graphics.drawString(GameTexts.buttonTexts[7], charnum + 1, y2 + 2, 20);
        }
    }

    private void drawAttackMode() {
        byte idx;
        byte slot;

        if (this.menuCursor > this.computeLevel()) {
            this.menuCursor = this.computeLevel();
        }

        this.attackAt((byte) (2), this.panelX + this.elapsed + 4, this.panelY + 4 + this.goldCount);
        this.attackAt((byte) (3), this.panelX + this.elapsed + 15 + 54, this.panelY + 4 + this.goldCount);

        idx = this.menuCursor;

        for (slot = 0; slot <= 2; slot++) {
            this.drawIcon(this.panelX + this.elapsed + 12 + (slot * 16 + 1), this.panelY + this.goldCount, units[selectedUnit].side, idx);

            if (idx == this.computeLevel()) {
                idx = 0;
            }

            idx++;
        }

        this.graphics.setColor(0);

        this.graphics.drawLine(this.panelX + this.elapsed + 12 + 16 + 2, this.panelY + this.goldCount - 2, this.panelX + this.elapsed + 12 + 32 + 1, this.panelY + this.goldCount - 2);
        this.graphics.drawLine(this.panelX + this.elapsed + 12 + 16 + 2, this.panelY + this.goldCount + 1 + 17, this.panelX + this.elapsed + 12 + 32 + 1, this.panelY + this.goldCount + 1 + 17);
        this.applyFont();
        int charnum;

        int y = this.panelY + this.fundsTotal;

        this.lastAction = (byte) (this.menuCursor + 1);
        if (this.lastAction > this.computeLevel()) {
            this.lastAction = 1;
        }
        
        this.graphics.drawString(GameTexts.unitNames[this.lastAction], this.panelX + this.elapsed + 5, y, 20);
        
        this.useLargeFont();
        
        y += 18;
        
        this.graphics.drawString(new StringBuffer(String.valueOf(GameTexts.infoTexts[19])).append(levelCosts[this.lastAction]).append(" gp").toString(), this.panelX + this.elapsed + 5, y, 20);
        this.applyFont();
        charnum = this.boldFont.charsWidth(GameTexts.buttonTexts[12].toCharArray(), 0, GameTexts.buttonTexts[12].length());
        
        int y1 = this.panelY + this.panelHeight - 23;
        int x = this.panelX + this.elapsed + (this.panelWidth - this.elapsed - charnum) / 2;

        this.graphics.setColor(0x808080);
        this.graphics.fillRect(x, y1, charnum, 14);

        this.graphics.setColor(0);
        this.graphics.drawRect(x, y1, charnum, 14);

        this.graphics.drawString(GameTexts.buttonTexts[12], x + 1, y1 + 2, 20);
    }
}
