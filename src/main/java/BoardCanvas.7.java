import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordListener;

public final class BoardCanvas extends Canvas implements RecordListener {
   
   public Ma aiTask;
   
   public Thread gameThread;
   
   public byte difficulty = 0;
   
   public Side[] sides;
   
   public boolean[][] blocked2;
   
   public boolean running;
   
   public int width, height;// Canvas width and height
   // Scroll offsets of the view on the map, in cells
   public int offsetX2 = 0;
   public int offsetY2 = 0;
   // Dimensions of the visible map window, in cells
   public int viewCols = 11;
   public int viewRows = 14;
   
   public Graphics graphics;
   
   public byte
      mode,
      // Cursor offsets in the viewing window
      cursorX, cursorY,
      mapWidth, mapHeight,// Map width, height
      unitCount;// Number of units
   
   public byte[][] terrain;
   
   public Image flagImage, imageBadge,
            digitImage, cursorImage2;
   
   public Unit[] units;
   
   public static final byte[] attackBonus;
   public static final byte[] attackDamageLow;
   public static final byte[] attackValues;
   public static final byte[] defenseValues;
   public static final byte[] unitBoundX;
   public static final byte[] unitBoundY;
   public static final byte[] unitBoundHeight;
   
   public int elapsed;
   
   public byte bonusStock;
   
   public byte
      activePlayer,
      activePlayer2,
      aiAttackBuffer;
   
   public boolean recordOpen;
   
   public boolean dialogDrawing;
   
   public byte cheatIndex;
   
   private static byte[] cheatCode;
   
   public GameMidlet midlet;
   
   public boolean busy;
   
   public byte digitIndex;
   
   // Hex cell geometry in pixels
   private static final int
      TILE_WIDTH = 16,
      TILE_ODD_OFFSET = TILE_WIDTH / 2,
      EVEN_X_OFFSET = 8, EVEN_Y_OFFSET = 12;
   
   private static final int
      BLACK_COLOR = 0x000000,
      WHITE_COLOR = 0xFFFFFF,
      YELLOW_COLOR = 0xFFFF00;
   
   private static final byte
      NO_ENEMY = -1,
      PLAYER = 0;

 private void drawCell(byte col, byte row) {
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
   
	drawTile((byte)5,px,py,(byte)0);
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
      drawCell(col,row);
  }
 }
 
 // Draws digits on a colored background
 private void drawDigit(byte value,byte shade,int x,int y) {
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
 private void drawNumbers() {
  byte unitIndex[][] = new byte[viewCols+2][viewRows+2];
  byte stackCount[][] = new byte[viewCols+2][viewRows+2];
  byte sideIndex[][] = new byte[viewCols+2][viewRows+2];
  byte side,endCol,shift,col,row,digit,ux,uy;
  int px,py,relCol,relRow;
  for(side=0;side<3;side++)
   for(byte unitIdx=0;unitIdx < sides[side].unitCount;unitIdx++)
    if(sides[side].units[unitIdx] == null)
     continue;
    else {
     ux=sides[side].units[unitIdx].col;
     uy=sides[side].units[unitIdx].row;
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
       unitIndex[relCol][relRow] != sides[side].selected) &&
       sides[side].units[unitIdx].level >
        sides[side].units[unitIndex[relCol][relRow]].level)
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
      when canMove allows it */
     if((terrain[col+shift+offsetX2][row+offsetY2] != 1 &&
      terrain[col+shift+offsetX2][row+offsetY2] != 4) ||
      canMove(sideIndex[col][row],unitIndex[col][row]))
      drawIcon(px,py,sideIndex[col][row],
            sides[sideIndex[col][row]].
                units[unitIndex[col][row]].level);
     else
      drawIcon(px,py,sideIndex[col][row],(byte)0);
     drawMarker(px,py,sideIndex[col][row],unitIndex[col][row]);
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
   	 drawDigit(sideIndex[col][row],digit,px,py);
     drawEnergyBar((short)px,(short)(py-1),sideIndex[col][row],
      unitIndex[col][row]);
    }
   }
  }
 }
 
 private void drawFlag(byte level,int x,int y) {
  graphics.setClip(x,y,48,43);
  graphics.drawImage(flagImage,x,y-level*43,
   Graphics.TOP|Graphics.LEFT);
  graphics.setClip(0,0,width,height);
 }
 // Draw flags and their damage sprites, then cover hidden cells around them
 private void drawMarkers() {
  byte col,row,endCol,dc,shift,shiftRow;
  for(byte unitIdx=0;unitIdx < unitCount;unitIdx++) {
   col=units[unitIdx].col;
   row=units[unitIdx].row;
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
      drawFlag(units[unitIdx].level,(col-offsetX2)*TILE_WIDTH,
       (row-offsetY2)/2*24);
      drawSprite2(units[unitIdx].damage,
       (col-offsetX2+1)* TILE_WIDTH-EVEN_X_OFFSET,
       (row-offsetY2)/2*24-7+4);
      drawSprite2(units[unitIdx].damage,
       (col-offsetX2+3)*TILE_WIDTH-2-EVEN_X_OFFSET,
       (row-offsetY2)/2*24-7+4);
     } else {
      drawFlag(units[unitIdx].level,(col-offsetX2)*
       TILE_WIDTH+EVEN_X_OFFSET,(row-offsetY2)*
       EVEN_Y_OFFSET);
      drawSprite2(units[unitIdx].damage,
       (col-offsetX2+1)*TILE_WIDTH,
       (row-offsetY2-1)*EVEN_Y_OFFSET+6);
         drawSprite2(units[unitIdx].damage,
       (col-offsetX2+3)*TILE_WIDTH-2,
          (row-offsetY2-1)*EVEN_Y_OFFSET+6);
     }
    } else if(row%2 != 0) {
     drawFlag(units[unitIdx].level,
      (col-offsetX2)*TILE_WIDTH+EVEN_X_OFFSET,
       (row-offsetY2)/2*24);
     drawSprite2(units[unitIdx].damage,
      (col-offsetX2+1)*TILE_WIDTH,
       (row-offsetY2-1)*EVEN_Y_OFFSET+6);
     drawSprite2(units[unitIdx].damage,
      (col-offsetX2+3) * TILE_WIDTH-2,
          (row-offsetY2-1)*EVEN_Y_OFFSET+6);
    } else {
     drawFlag(units[unitIdx].level,(col-offsetX2)*TILE_WIDTH,
      (row-offsetY2)*EVEN_Y_OFFSET);
     if(row > offsetY2) {
      drawSprite2(units[unitIdx].damage,
       (col-offsetX2+1)*TILE_WIDTH-EVEN_X_OFFSET,
       (row-offsetY2)/2*24+6);
      drawSprite2(units[unitIdx].damage,
       (col-offsetX2+3)*TILE_WIDTH-2-
        EVEN_X_OFFSET,(row-offsetY2)/2*24+6);
     }
    }
    // Cover hidden or off-map cells in the three columns of the flag
    for(dc=0;dc < 3;dc++) {
     if(units[unitIdx].row%2 == 1)
      shiftRow=-1;
     else
      shiftRow=0;
     // Top cell
     if((units[unitIdx].row-2 >= 0 &&
       !sides[PLAYER].visible[units[unitIdx].col+dc][
       units[unitIdx].row-2]) ||
        units[unitIdx].col+dc < 0 ||
        units[unitIdx].col+dc >= mapWidth+shiftRow)
       drawCell((byte)(units[unitIdx].col+dc),
        (byte)(units[unitIdx].row-2));
     // Middle cell
     if(!sides[PLAYER].visible[units[unitIdx].col+dc]
      [units[unitIdx].row] || units[unitIdx].col+dc < 0 ||
      units[unitIdx].col+dc >= mapWidth+shiftRow)
      drawCell((byte)(units[unitIdx].col+dc),units[unitIdx].row);
         // Bottom cell
         if(!sides[PLAYER].visible[units[unitIdx].col+dc]
      [units[unitIdx].row+2] ||
      units[unitIdx].col+dc < 0 ||
      units[unitIdx].col+dc >= mapWidth+shiftRow)
         drawCell((byte)(units[unitIdx].col+dc),
       (byte)(units[unitIdx].row+2));
    }
    // Staggered rows between them
    for(dc=0;dc < 4;dc++) {
     if(units[unitIdx].row%2 == 0)
      shiftRow=-1;
     else
      shiftRow=0;
     if(units[unitIdx].col+dc+
      shiftRow >= mapWidth ||
         (units[unitIdx].col+dc+
          shiftRow < mapWidth &&
          !sides[PLAYER].visible[units[unitIdx].col+
           dc+shiftRow][units[unitIdx].row-1]) ||
       units[unitIdx].col+dc < 0 ||
       units[unitIdx].col+dc >= mapWidth)
      drawCell((byte)(units[unitIdx].col+dc+
       shiftRow),(byte)(units[unitIdx].row-1));
     if(units[unitIdx].col+dc+shiftRow >=
      mapWidth || (units[unitIdx].col+dc+
      shiftRow < mapWidth && !sides[PLAYER].
       visible[units[unitIdx].col+dc+shiftRow][
       units[unitIdx].row+1]) || units[unitIdx].col+
       dc < 0 || units[unitIdx].col+dc >= mapWidth)
         drawCell((byte)(units[unitIdx].col+dc+shiftRow),
       (byte)(units[unitIdx].row+1));
    }
   }
  }
 }
  
 private void drawSelection() {
  if(sides[activePlayer2].selected == NO_ENEMY)
   return;
  if(sides[activePlayer2].units[sides[activePlayer2].
   selected] == null) {
   sides[activePlayer2].selected=NO_ENEMY;
   return;
  }
  int px,py;
  if(sides[activePlayer2].units[sides[activePlayer2].selected].row%2 == 0) {
   px=(sides[activePlayer2].units[sides[activePlayer2].selected].col-offsetX2)*
    TILE_WIDTH;
   py=(sides[activePlayer2].units[sides[activePlayer2].selected].row-offsetY2)*
    EVEN_Y_OFFSET;
  } else {
   px=(sides[activePlayer2].units[sides[activePlayer2].selected].col-offsetX2)*
    TILE_WIDTH+EVEN_X_OFFSET;
   py=(sides[activePlayer2].units[sides[activePlayer2].selected].row-offsetY2)*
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
  
 private void drawQuestion(byte shade,int x,int y) {
  graphics.setClip(x,y,13,13);
  graphics.drawImage(imageBadge,x-shade*13,y,
   Graphics.TOP|Graphics.LEFT);
  graphics.setClip(0,0,width,height);
 }
  
 // Draw side information
 private void drawStatusBar() {
  graphics.setColor(BLACK_COLOR);
  graphics.fillRect(0,height-19,width,19);
  applyFont();
  graphics.setColor(WHITE_COLOR);
  if(midlet.gameOver || busy) {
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
   drawQuestion((byte)2,25,height-17);
   if(!sides[activePlayer2].canMoveHere)
    drawQuestion((byte)4,width-14,height-16);
   break;
  case 1:
   if(!sides[activePlayer2].canMoveHere)
    drawQuestion((byte)4,width-14,height-16);
   drawQuestion((byte)5,25,height-17);
   if(sides[PLAYER].selected != NO_ENEMY &&
    sides[PLAYER].units[sides[PLAYER].selected] != null)
    drawIcon(2,height-18,PLAYER,(byte)sides[PLAYER].units
     [sides[PLAYER].selected].level);
   break;
  case 3:drawQuestion((byte)5,25,height-16);
   break;
  case 4:drawQuestion((byte)4,25,height-16);
   if(!sides[activePlayer2].canMoveHere)
    drawQuestion((byte)4,width-14,height-16);
   break;
  }
  // Icon in front of the gold amount
  drawQuestion((byte)3,45,height-16);
  applyFont();
  graphics.setColor(WHITE_COLOR);
  graphics.drawString(sides[activePlayer2].gold+"",64,
   height-14,Graphics.TOP|Graphics.LEFT);
}
 
 // Flag whether the selected unit stands under the cursor on a cell with status 1
 private void updateHint() {
  byte sel;
  if((sel=sides[activePlayer].selected) != NO_ENEMY &&
   sides[activePlayer].units[sel] != null &&
   sides[activePlayer].units[sel].col == offsetX2+cursorX &&
   sides[activePlayer].units[sel].row == offsetY2+cursorY &&
   sides[activePlayer].cellStatus((byte)(offsetX2+cursorX),
   (byte)(offsetY2+cursorY)) == 1) {
   sides[activePlayer].canMoveHere=true;
   return;
  }
  sides[activePlayer].canMoveHere=false;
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
   sides[activePlayer].selected != NO_ENEMY &&
   sides[activePlayer].units[sides[activePlayer].selected] != null)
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
       units[unitIdx].damage=0;
    // Remove all enemy units
    for(int unitIdx=0;unitIdx < sides[1].unitCount;unitIdx++)
       sides[1].units[unitIdx]=null;
    for(int unitIdx=0;unitIdx < sides[2].unitCount;unitIdx++)
       sides[2].units[unitIdx]=null;
    cheatIndex=0;
   }
  } else cheatIndex=0;
 }
 
}
