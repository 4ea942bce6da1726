import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class BoardCanvas
extends Canvas
implements RecordListener
{

    public GameMidlet midlet;
    public Thread gameThread;
    public Board board;
    public byte difficulty = 0;
    public Side[] sides;
    public boolean[][] blocked2; // заблокированные клетки
    public boolean running;
    public int width,  height; // размеры канвы в пикселях
    public boolean paused = false;
    public Graphics graphics;

    public byte mapWidth; // ширина карты
    public byte unitCount; // всего единиц
    public byte[][] terrain;
    public Image cursorImage;
    public Image imageShield;
    public Image buttonSprite;
    public Image hudSprite;
    public Unit[] units; // единицы
    public Image unitImage;
    public Image ammoBar;
    public Image fogImage;
    public Image borderImage;

    public static final byte[] colorTable;
    public static final byte[] attackBonus;
    public static final byte[] mineData;
    public static final byte[] cursorData;
    public Image digit0Image;
    public Image digit1Image;
    public Image digit2Image;
    public static final byte[] keyMapF;
    public GameController controller;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int elapsed;
    public int frameCount;

    public byte selectedUnit; // выбранный юнит
    public Font boldFont;
    public Font smallFont;
    public int menuIndex;
    public byte choiceLeft;
    public byte choiceIndex;
    public Vector eventLog;
    public short[] distances;
    public byte digitIndex;

    private void drawBuildMode()
    {
        int fromH = panelX + elapsed + 6;
        int fromV = panelY + frameCount + 6;

        graphics.setColor(0x0000000);
        useLargeFont();

        int widthBuy = boldFont.charsWidth(GameTexts.buttonLabels[11].
                toCharArray(), 0, GameTexts.buttonLabels[11].length());
        int widthNext = boldFont.charsWidth(GameTexts.buttonLabels[13].
                toCharArray(), 0, GameTexts.buttonLabels[13].length());
        if (units[selectedUnit].level < 3 && !units[selectedUnit].locked && !units[selectedUnit].busy)
        {
            graphics.drawString(GameTexts.menuLabels[14] + 20,
                    fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[15] +
                    mineData[units[selectedUnit].level + 1], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[16] +
                    attackBonus[units[selectedUnit].level + 1], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[34] + 10, fromH, fromV, Graphics.TOP | Graphics.LEFT);


            if (units[selectedUnit].level > 0)
            {
                int fromV_ = panelY + panelHeight - 23;
                int fromH_ = panelX + elapsed + (panelWidth - elapsed - widthBuy - 12 - widthNext) / 2;
                applyFont();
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
                applyFont();
                graphics.setColor(0x00808080);
                graphics.fillRect(fromH_ - 3, fromV_, widthBuy + 6, 14);
                graphics.setColor(0);
                graphics.drawRect(fromH_ - 3, fromV_, widthBuy + 6, 14);
                graphics.drawString(GameTexts.buttonLabels[11], fromH_ + 1,
                        fromV_ + 2, Graphics.TOP | Graphics.LEFT);
            }

        } else if (!units[selectedUnit].locked && !units[selectedUnit].busy)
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
            applyFont();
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
            applyFont();
            if (units[selectedUnit].locked)
            {
                graphics.drawString(GameTexts.menuLabels[20], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            } else
            {
                graphics.drawString(GameTexts.menuLabels[33], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            }
            fromV+=12;


            useLargeFont();
            graphics.drawString(GameTexts.menuLabels[21], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[22], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=12;
            graphics.drawString(GameTexts.menuLabels[23], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawSprite2(byte frame, int x, int y)
    {
        synchronized (this)
        {
            graphics.setClip(x, y, 9, 16);
            graphics.drawImage(this.buttonSprite, x - 9 * this.digitIndex, y - 16 * frame, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.width, this.height);
        }
    }

    private void drawIdleMode()
    {
        int fromH = panelX + elapsed + 6;
        int fromV = panelY + frameCount + 6;
        graphics.setColor(0x0000000);
        useLargeFont();
        graphics.drawString(GameTexts.townNames[units[selectedUnit].nameIndex],
                fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromV+=12;
        graphics.drawString(GameTexts.menuLabels[9] +
                attackBonus[units[selectedUnit].level], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromV+=12;
        graphics.drawString(GameTexts.menuLabels[10] +
                mineData[units[selectedUnit].level], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromV+=12;
        graphics.drawString(GameTexts.menuLabels[11], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromH+=smallFont.charsWidth(GameTexts.menuLabels[11].toCharArray(), 0,
                GameTexts.menuLabels[11].length());
        drawSprite2(units[selectedUnit].owner, fromH, fromV);
    }

    private void drawTargetInfo()
    {
        int fromH = panelX + elapsed + 6;
        int fromV = panelY + frameCount + 6;
        useLargeFont();
        graphics.setColor(0);

        graphics.drawString(GameTexts.menuLabels[25], fromH, fromV, Graphics.TOP | Graphics.LEFT);
        fromH+=smallFont.charsWidth(GameTexts.menuLabels[25].toCharArray(), 0,
                GameTexts.menuLabels[25].length());
        if (units[selectedUnit].target == -1)
        {
            graphics.drawString(GameTexts.menuLabels[26], fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=20;
            fromH = panelX + elapsed + 6;
            if (units[selectedUnit].enabled)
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
            graphics.drawString(GameTexts.townNames[units[units[selectedUnit].target].nameIndex],
                    fromH, fromV, Graphics.TOP | Graphics.LEFT);
            fromV+=20;
            fromH = panelX + elapsed + 6;
            if (units[selectedUnit].enabled)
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
        if (units[selectedUnit].enabled)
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
        applyFont();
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
        if (!units[selectedUnit].enabled)
        {
            graphics.drawString(GameTexts.buttonLabels[14], fromH_ + 1,
                    fromV_ + 2, Graphics.TOP | Graphics.LEFT);
        } else
        {
            graphics.drawString(GameTexts.buttonLabels[15], fromH_ + 1,
                    fromV_ + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintMenu()
    {
        graphics.setColor(0);
        applyFont();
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

    private void clearBuffer()
    {
        graphics.setColor(14997681);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        graphics.setColor(0);
        graphics.drawRect(panelX, panelY, panelWidth, panelHeight);
        graphics.drawRect(panelX, panelY, elapsed, panelHeight);
        graphics.drawRect(panelX + elapsed, panelY, panelWidth - elapsed, frameCount);
    }

    private void updateController()
    {
        controller.update();
    }

    private void drawIcon(int x, int y, byte type, byte frame)
    {
        graphics.setClip(x, y, 16, 17);
        switch (type)
        {
            case 0:
                graphics.drawImage(digit0Image, x - 16 * frame, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                graphics.drawImage(digit1Image, x - 16 * frame, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                graphics.drawImage(digit2Image, x - 16 * frame, y, Graphics.TOP | Graphics.LEFT);
            case 3:
            case 4:
            default:
                break;
            case 5:
                graphics.drawImage(digit2Image, x - 16 * frame, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
        graphics.setClip(0, 0, width, height);
    }

    private byte getCellKind(byte sideIdx, byte unitIdx)
    {
        if ((sides[sideIdx].pieces[unitIdx].rank >= 2) && (sides[sideIdx].pieces[unitIdx].rank < 4))
        {
            return 1;
        }
        if (sides[sideIdx].pieces[unitIdx].rank >= 4)
        {
            return 2;
        }
        return 0;
    }

    private void drawMarker(int x, int y, byte sideIdx, byte unitIdx)
    {
        x = x + 12;
        y = y + 12;
        byte val;

        if ((val = getCellKind(sideIdx, unitIdx)) == 1)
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
        units[unitIdx].owner = sideIdx;
        sides[sideIdx].addUnit(unitIdx);
        for (byte index = 0; index < unitCount; index++)
        {
            if (units[index].target == unitIdx)
            {
                units[index].target = -1;
            }
        }
    }

    public final short computeCost(byte sideIdx, byte unitIdx)
    {
        short cost = 100;

        if (sides[sideIdx].pieces[unitIdx].leader != -1)
        {
            if (sides[sideIdx].pieces[unitIdx].leader == -2)
            {
                if (sides[sideIdx].pieces[unitIdx].health < 100)
                    cost = sides[sideIdx].pieces[unitIdx].health;
                for (byte index = 0; index < 5; index++)
                {
                    byte partnerIdx;
                    if ((partnerIdx = sides[sideIdx].pieces[unitIdx].members[index]) >= 0)
                    {
                        if ((sides[sideIdx].pieces[partnerIdx] != null) && (sides[sideIdx].pieces[partnerIdx].health < cost))
                            cost = sides[sideIdx].pieces[partnerIdx].health;
                    }
                }
            } else
            {
                byte stackIdx = sides[sideIdx].pieces[unitIdx].leader;
                if (sides[sideIdx].pieces[stackIdx].health < 100)
                    cost = sides[sideIdx].pieces[stackIdx].health;
                for (byte index = 0; index < 5; index++)
                {
                    byte partnerIdx;
                    if ((partnerIdx = sides[sideIdx].pieces[stackIdx].members[index]) >= 0)
                    {
                        if ((sides[sideIdx].pieces[partnerIdx] != null) && (sides[sideIdx].pieces[partnerIdx].health < cost))
                            cost = sides[sideIdx].pieces[partnerIdx].health;
                    }
                }
            }
        } else
        {
            cost = sides[sideIdx].pieces[unitIdx].health;
        }
        if (cost < 0)
            cost = 0;
        return cost;
    }

    public final boolean canMove(byte sideIdx, byte unitIdx)
    {
        boolean ready = false;
        if (this.keyMapF[sides[sideIdx].pieces[unitIdx].type] == 6)
        {
            if (sides[sideIdx].pieces[unitIdx].leader == -1)
            {
                ready = true;
            } else
            {
                ready = true;
                // ведущий стека: сам юнит (-2) или указанный индекс
                byte stackIdx;
                if (sides[sideIdx].pieces[unitIdx].leader == -2)
                    stackIdx = unitIdx;
                else
                    stackIdx = sides[sideIdx].pieces[unitIdx].leader;
                if (this.keyMapF[sides[sideIdx].pieces[stackIdx].type] != 6)
                    ready = false;
                if (ready)
                {
                    for (byte index = 0; index < 5; index++)
                    {
                        if ((sides[sideIdx].pieces[stackIdx].members[index] != -1) &&
                                (this.keyMapF[sides[sideIdx].pieces[(sides[sideIdx].pieces[stackIdx].members[index])].type] != 6))
                            return false;
                    }
                }
            }
        }
        return ready;
    }

    public final short getDamage(int cellIndex, byte sideIdx, byte unitIdx)
    {
        int attack = 32000;
        int block = 0;
        if (canMove(sideIdx, unitIdx))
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
                attack = cursorData[sides[sideIdx].pieces[unitIdx].type];
            } else
            {
                attack = colorTable[terrain[row][col]];
            }
            if (attack < 0)
                attack = 0;
        }
        return ((short) (attack));
    }

    private byte getTerrainDefense(byte x, byte y, byte sideIdx, byte unitIdx)
    {
        if (terrain[x][y] == 4)
        {
            return this.cursorData[sides[sideIdx].pieces[unitIdx].type];
        }
        return this.colorTable[terrain[x][y]];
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
        if ((result) && (((x2 != sides[sideIdx].pieces[unitIdx].x) ||
                (y2 != sides[sideIdx].pieces[unitIdx].y))))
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
}
