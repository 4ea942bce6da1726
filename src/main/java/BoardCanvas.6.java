import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class BoardCanvas extends Canvas
  implements RecordListener {
  public Ma midlet;
  public Thread gameThread;
  public Board board;
  public byte gameState = 0;
  public Side[] sides;
  public boolean frozen = false;
  public boolean[][] cellFlags;
  public boolean running;
  public int width;
  public int height;
  public int mapOffsetX = 0;
  public int mapOffsetY = 0;
  public int viewportCols = 11;
  public int viewportRows = 14;
  public int action = -1;
  public int activeDialog = -1;
  public boolean dialogOpen = false;
  public boolean paused = false;
  public Graphics graphics;
  public Image backBuffer;
  public Menu keyHandler;
  public Thread animThread;
  public byte mode;
  public byte originX;
  public byte originY;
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
  public Image slashLeftImage;
  public Image ammoBar;
  public Image fogImage;
  public Image borderImage;
  public static final byte[] defenseBonus;
  public static final byte[] colorTable;
  public static final byte[] attackBonus;
  public static final byte[] attackDamageLow;
  public static final byte[] mineData;
  public static final byte[] costTable;
  public static final byte[] attackValues;
  public static final byte[] cursorData;
  public Image digit0Image;
  public Image digit1Image;
  public Image digit2Image;
  public boolean hasSelection;
  public GameController controller;
  public int panelX;
  public int panelY;
  public int panelWidth;
  public int panelHeight;
  public int elapsed;
  public int frameCount;
  public int goldCount;
  public int fundsTotal;
  public Font boldFont;
  public Font smallFont;
  public int menuIndex;
  public byte menuCursor;
  public byte choiceLeft;
  public byte cursor;
  public byte choiceIndex;
  public Font badgeFont;
  public int dialogX;
  public int dialogY;
  public int animFrame;
  public int animTick;
  public byte colorCount;
  public byte scrollStep;
  public byte animFrame2;
  public int menuTop;
  public int boardX;
  public int boardY;
  public int boardPixelW;
  public int boardPixelH;
  public byte[] attackerSlots;
  public byte[] defenderSlots;
  public byte[] attackerScores;
  public byte[] defenderScores;
  public boolean confirmPending;
  public int animDelay;
  public boolean attacking;
  public boolean aiRetreat;
  public int aiScore;
  public Image aiIcon;
  public String[][] menuLabels;
  public int[] menuLabelWidths;
  public int[] menuMaxWidths;
  public int introFrame;
  public int introStep;
  public byte[] aiPriority;
  public byte[] targetRow;
  public byte[] targetCol;
  public byte aiTargetIndex;
  public boolean aiCommitted;
  public byte enemySideIndex;
  public boolean[] unitAlive;
  public byte activePlayer;
  public byte activePlayer2;
  public byte aiAttackBuffer;
  public boolean aiEnabled;
  public byte aiLevel;
  public int score;
  public byte mapSize;
  public boolean[] enabledOptions;
  public String[] messages;
  public boolean recordOpen;
  public boolean dialogDrawing;
  public boolean enemyRetreat;
  public byte cursorSlot;
  public byte lastTarget;
  public Image backgroundImage;
  public Image cursorIcon;
  public Image buttonImage;
  public Font titleFont;
  public Vector eventLog;
  public short[] distances;
  public int eventCount;
  public Image imgIntro;
  public Image imgLoad;
  public Image imgBackdrop;
  public Image imgLogo;
  public byte cheatIndex;
  public int boxCursor;
  public int centerY;
  public int nameColX;
  public int panelX2;
  public byte idleTicks;
  public byte[] counters;
  public boolean[] counterFlags;
  public int counterTotal;
  public Dialog[] dialogs;
  public boolean actionDone;
  public boolean attackDone;
  public byte gridWidth;
  public byte gridHeight;
  public byte difficultyLevel;
  public boolean fogEnabled;
  public Main aiTask;
  public boolean bonusActive;
  public boolean confirmed;
  public byte cursorSpeed;
  public byte cursorTimer;
  public boolean busy;
  public boolean musicOn;
  public byte darkness;
  public byte gameMode;
  public byte[][] cellStates;

  public final void applyDamage(byte fromX, byte fromY, byte sideIdx, byte unitIdx)
  {
    /**
     * Computes a reachable path from the unit's current cell to (fromX, fromY)
     * using Dijkstra's algorithm over the hexagonal map grid.
     * If movement is possible it delegates path construction and execution to the controller.
     */
    eventLog = new Vector();
    if (unitIdx != -1 && !controller.animating) {
      short previousCellIndex = -1;
      byte filledSlots = 0;
      for (short slot = 0; slot < 5; slot = (short)(slot + 1))
        if (sides[sideIdx].armies[unitIdx].slots[filledSlots] != -1) filledSlots++;
      byte groupSize = (byte)(filledSlots + 1);
      boolean hasMovedBool = canMove(sideIdx, unitIdx);
      boolean cellIsOccupied = false;
      if (sides[sideIdx].unitsAt(fromX, fromY) + groupSize > 6) {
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
        if (sides[sideIdx].unitsAt(clickedCellCol, clickedCellRow) + groupSize > 6) {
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
                byte stepCost = hasMovedBool ? 1 : getTerrainDefense(nextCol, nextRow, sideIdx, unitIdx);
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
          controller.done = true;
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
            controller.startMove(path, sideIdx, unitIdx, 1);
          }
          else {
            controller.startMove(path, sideIdx, unitIdx, 0);
          }
        }
      } else {
        controller.done = true;
      }
    } else {
      controller.done = true;
    }
    eventLog = null;
    distances = null;
  }

  private void addSpawn(byte index, byte type, byte x, byte y, byte owner)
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
    originX = 0;
    originY = 0;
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

    animFrame = 44 + smallFont.charsWidth(GameTexts.economyLabels[7].toCharArray(), 0, GameTexts.economyLabels[7].length());
    animTick = animFrame + 10 + smallFont.charsWidth(GameTexts.economyLabels[8].toCharArray(), 0, GameTexts.economyLabels[8].length());

    colorCount = 6;
    scrollStep = 1;

    animFrame2 = 0;
    menuTop = 14;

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
    mapSize = 0;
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
    counterTotal = 0;
    dialogs = new Dialog[14];
    actionDone = false;
    attackDone = false;
    gridWidth = 31;
    gridHeight = 31;
    difficultyLevel = 0;
    fogEnabled = false;
    bonusActive = false;
    confirmed = false;
    busy = false;
    musicOn = true;
    darkness = 0;
    gameMode = 0;

    running = false;
    midlet = gameMIDlet;
    width = 132;
    height = 176;
    viewportCols = width / 16;
    viewportRows = (height - 12) / 12;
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
    board = new Board(midlet);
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

    keyHandler = new Menu(midlet);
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
      digit0Image = Image.createImage("/n0.png");
      drawLoadProgress();
      digit1Image = Image.createImage("/n1.png");
      drawLoadProgress();
      digit2Image = Image.createImage("/n2.png");
      drawLoadProgress();
      slashLeftImage = Image.createImage("/lsa.png");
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
          drawMarkers();

          this.graphics.setColor(0);
          this.graphics.fillRect(0, 0, width, 5);
          drawNumbers();

          drawUnrevealed();

          drawSelection();
          if ((activePlayer == activePlayer2) && (!busy) && (!recordOpen) && (!dialogDrawing)) {
            drawCursor();
          }
          if ((hasSelection) && (controller.player == activePlayer2)) {
            updateController();
          }
          drawStatusBar();
          if (dialogOpen) {
            drawMenuBar();
          }
        }
        drawHints();
        if ((sides[activePlayer].selectionActive) && (sides[activePlayer].selectedArmy != -1) && (sides[activePlayer].armies[sides[activePlayer].selectedArmy] != null) && (mode == 1)) {
          drawQuestion((byte)1, width - 14, height - 16);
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

  private void drawRedMarker(byte frameIndex, int x, int y) {
    synchronized (this) {
      graphics.setClip(x, y, 16, 17);
      graphics.drawImage(this.slashLeftImage, x - frameIndex * 16, y, 20);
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
      drawRedMarker(frameIndex, x, y);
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
    for (int row = mapOffsetY; row < viewportRows + mapOffsetY; ++row) {
      int viewportColsPlusOne;
      if (row % 2 == 0) {
        if (viewportCols + mapOffsetX + 1 < mapWidth)
          viewportColsPlusOne = viewportCols + mapOffsetX + 1;
        else {
          viewportColsPlusOne = viewportCols + mapOffsetX;
        }

      }
      else if (viewportCols + mapOffsetX < mapWidth) {
        viewportColsPlusOne = viewportCols + mapOffsetX;
      } else {
        viewportColsPlusOne = viewportCols + mapOffsetX - 1;
      }
      int startOffset = 0;
      if (mapOffsetX > 0)
        startOffset = -1;
      for (int col = mapOffsetX + startOffset; col < viewportColsPlusOne; ++col) {
        if (sides[0].visible[col][row]) {
          if (mapOffsetY % 2 == 0) {
            if (row % 2 == 0)
              drawCell(terrain[col][row], (col - mapOffsetX) * 16, (row - mapOffsetY) / 2 * 24, this.cellStates[col][row]);
            else
              drawCell(terrain[col][row], (col - mapOffsetX) * 16 + 8, (row - mapOffsetY) * 12, this.cellStates[col][row]);
          }
          else if (row % 2 != 0)
            drawCell(terrain[col][row], (col - mapOffsetX) * 16 + 8, (row - mapOffsetY) / 2 * 24, this.cellStates[col][row]);
          else
            drawCell(terrain[col][row], (col - mapOffsetX) * 16, (row - mapOffsetY) * 12, this.cellStates[col][row]);
        }
      }
    }
  }

  private void drawEnergyBar(short x, short y, byte sideIdx, byte unitIdx) {
    graphics.setColor(0);
    graphics.drawRect(x, y, 2, 17);

    graphics.setColor(16777215);
    graphics.drawLine(x + 1, y + 1, x + 1, y + 17 - 1);

    if (sides[sideIdx].armies[unitIdx].energy > 0) {
      byte barLength = (byte)(10 * sides[sideIdx].armies[unitIdx].energy / 10 * 15 / 10);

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
}
