import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Herne platno: ukladanie a nacitanie pozicii v RecordStore, spustenie levelu a hudba.
public final class BoardCanvas extends Canvas implements RecordListener {

    public Ma midlet;
    public Thread gameThread;
    public Board board;
    public byte difficulty = 0;
    public boolean loaded = false;
    public Side[] sides;
    // obsadenost policok jednotkami
    public boolean[][] blocked2;
    public boolean ready;
    public int screenWidth;
    public int screenHeight;
    public int offsetX2 = 0;
    public int offsetY2 = 0;
    /** Šírka viewportu (v počte tiles). */
    public int viewCols = 11;
    /** Výška viewportu (v počte tiles). */
    public int viewRows = 14;
    public int action = -1;
    public int activeDialog = -1;
    public boolean dialogOpen = false;
    public boolean waiting = false;
    public byte mode;
    public byte cursorX;
    public byte cursorY;
    public byte mapWidth;
    public byte mapHeight;
    public byte unitCount;
    public byte[][] terrain;
    public Unit[] units;
    public static final byte[] defenseBonus;
    public boolean hasSelection;
    public byte lastAction;
    public int menuIndex;
    public byte menuCursor;
    public Font boldFont;
    public Font smallFont;
    public int fundsTotal;
    public byte choiceLeft;
    public byte cursor;
    public byte bonusStock;
    public byte selectedUnit;
    public byte activePlayer;
    public int aiUnitCount;
    public byte activePlayer2;
    public boolean aiEnabled;
    public byte aiLevel;
    public int score;
    public byte aiRiskLevel;
    /** Obsadene sloty ulozenych hier. */
    public boolean[] enabledOptions;
    /** Nazvy ulozenych hier v slotoch. */
    public String[] messages;
    public String levelTitle;
    public RecordStore recordStore;
    public byte cheatIndex;
    public boolean bonusActive;
    public boolean confirmed;
    public byte cursorSpeed;
    public byte cursorTimer;
    public boolean musicOn;
    /** Nahodne hodnoty 0-2 pre kazde policko mapy. */
    public byte[][] cellStates;
    public Player bgmPlayer;
    public VolumeControl volume;
    public Player menuMusicPlayer;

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
        int score2 = mapWidth * mapHeight + unitCount * 100 + sides[0].funds - aiUnitCount * 10;
        if (score2 > 30000) {
            score2 = 30000;
        }
        if (score2 > score) {
            score = score2;
        }
        saveGame ();
        return score2;
    }
            
	private void saveSlot (String text, byte id) {
        try {
            
            // vymaz zaznam (len ak je uz obsadeny)
            if (enabledOptions [id] == true) {
                 clearSlot2 (id);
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
                        dout.writeByte (units [id2].owner);
                        dout.writeByte (units [id2].x);
                        dout.writeByte (units [id2].y);
                        dout.writeByte (units [id2].type);
                    } 
                }  
                
                dout.writeByte (aiLevel);
                
                // stav vsetkych jednotiek
                dout.writeByte (unitCount);
                for (byte id2 = 0; id2 < unitCount; id2++) {                   
                    dout.write (new byte [] {units [id2].type, units [id2].x, units [id2].y, units [id2].owner, 
                                                units [id2].targetX, units [id2].targetY, units [id2].orders, units [id2].health, units [id2].experience});
                    dout.write (units [id2].stats);
                    dout.writeBoolean (units [id2].moved);
                    dout.writeBoolean (units [id2].attacked);
                    dout.writeBoolean (units [id2].active);
                }
                
                
                for (byte playerId = 0; playerId < 3; playerId++) {
                    dout.write (sides [playerId].objectCount);
                    
                    // informacia o discovered/visible status (full map)
                    for (byte x = 0; x < mapWidth; x++) {
                        for (byte y = 0; y < mapHeight; y++) {
                            dout.writeBoolean (sides [playerId].discovered [x][y]);
                        }
                    }
                    
                    
                    // uloz finance na jednej strane
                    dout.writeInt (sides [playerId].funds);
                    
                    // objekty strany
                    for (byte id2 = 0; id2 < sides [playerId].objectCount; id2++) {
                        if (sides [playerId].objects [id2] == null) {
                            // objekt neexistuje
                            dout.writeBoolean (false);
                        } else {
                            // objekt existuje
                            dout.writeBoolean (true);
                            dout.writeByte (sides [playerId].objects [id2].type);
                            dout.writeByte (sides [playerId].objects [id2].x);
                            dout.writeByte (sides [playerId].objects [id2].y);
                            dout.writeByte (sides [playerId].objects [id2].state);
                        
                            dout.writeByte (sides [playerId].objects [id2].phase);
                            dout.writeByte (sides [playerId].objects [id2].step);
                            dout.write (sides [playerId].objects [id2].data);
                            dout.writeShort (sides [playerId].objects [id2].points);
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
       
        saveGame ();
       
    }
    
    
    private void clearSlot2 (byte id) {
        try {
            // vymaz zaznam slotu
            recordStore = RecordStore.openRecordStore ("goldenWarStore", true);
            recordStore.setRecord (id + 2, new byte [2], 0, 1); 
            enabledOptions [id] = false;
            messages[id] = GameTexts.messageTexts [22];
            recordStore.closeRecordStore ();
            
        } catch (RecordStoreException e) { System.out.println ("mazanie"); }
        saveGame ();
    }

    
    // nacitaj ulozenu hru zo slotu
    private void beginSelect (byte id) {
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
                         addSpawn (id2, din.readByte (), din.readByte (), din.readByte (), din.readByte ());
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
                    units [id2].type = din.readByte ();
                    units [id2].x = din.readByte ();
                    units [id2].y = din.readByte ();
                    units [id2].owner = din.readByte ();
                    units [id2].targetX = din.readByte ();  
                    units [id2].targetY = din.readByte ();  
                    units [id2].orders = din.readByte ();  
                    units [id2].health = din.readByte ();
                    units [id2].experience = din.readByte ();
                    din.read (units [id2].stats, 0, 3);
                    units [id2].moved = din.readBoolean ();
                
                    units [id2].attacked = din.readBoolean ();
                    units [id2].active = din.readBoolean ();
                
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
                    sides [playerId].objectCount = din.readByte ();              
                    
                    // discovered/visible status (full map)   
                    for (byte x = 0; x < mapWidth; x++) {
                        for (byte y = 0; y < mapHeight; y++) {
                            sides [playerId].discovered [x][y] = din.readBoolean ();    
                         }
                    }
                    
                    // finance strany
                    sides [playerId].funds = din.readInt (); 
                    
                    // objekty strany
                    for (byte id2 = 0; id2 < sides [playerId].objectCount; id2++) {
                        // pozri ci objekt existuje
                        if (din.readBoolean () == true) {
                            sides [playerId].objects [id2] = Side.createUnit (din.readByte (), din.readByte (), din.readByte ());
                            
                            sides [playerId].objects [id2].state = din.readByte ();
                            
                            sides [playerId].objects [id2].phase = din.readByte ();
                            sides [playerId].objects [id2].step = din.readByte ();
                            din.read (sides [playerId].objects [id2].data, 0, 5);
                            sides [playerId].objects [id2].points = din.readShort ();

                            // aktualizuj mapu obsadenosti terenu
                            sides [playerId].occupied [sides [playerId].objects [id2].x][sides [playerId].objects [id2].y] = true;
                        } // if
                    } // for
                } // for

                
               hasSelection = false;
                    sides [0].selectedIndex = -1;
                    
                    drawTile ((byte) 1);
                    shuffleTerrain ();
                    
                    // vycentruj kameru na prvej jednotke hraca
                    for (byte id2 = 0; id2 < unitCount; id2++) {
                        if (units [id2].owner == activePlayer2) {
                            centerView (units [id2].x, units [id2].y);
                            break;
                        } // if
                    }    
                
            
            } catch (IOException ex) {   }

            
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
    
     private void refreshUnits () {
            for (byte playerId = 0; playerId < 3; playerId++) { 
                for (byte id = 0; id < sides [playerId].objectCount; id++) {
                    if (sides [playerId].objects [id] != null) {
                        markVisible (playerId, sides [playerId].objects [id].x, sides [playerId].objects [id].y, (byte) 4);
                    } // if
                
                }
            }
             
            for (byte id = 0; id < unitCount; id++) { 
                if (units [id].owner == 0) {
                    sides [units [id].owner].addUnit (id); 
                }
            }
            
                
    }
    private void exitGame () {
        board.stopFlag = true;
        if (!gameThread.isAlive ()) {
            midlet.notifyDestroyed ();
        } else {
            board.stopFlag = true;
        }
    }
	
	
	// novy level: nacitaj mapu, priprav strany a spusti hru
	private void collectTax (byte id) {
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
                if (units [id2].owner == activePlayer2) {
                    centerView (units [id2].x, units [id2].y);
                }   
            }  
            
            cursorSpeed = 6;
            cursorTimer = 1;

            sides [0] = new Side (midlet, (byte) 0);
            sides [0].funds = 100 ; // startovne financie
            sides [1] = new Side (midlet, (byte) 1);
             
            sides [1].funds = 100 ; // startovne financie
           
            sides [2] = new Side (midlet, (byte) 2);
                
                refreshUnits (); 
                initLayout ();
                dialogOpen = false;
                
                mode = 1;
                action = -1;
                sides [1].computer = true;
                
                drawTile ((byte) 1);
                aiUnitCount = 1;
                shuffleTerrain ();
                
            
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
        
    private void shuffleTerrain () {
        Random gen = new Random ();
        cellStates = new byte [mapWidth][mapHeight];
        for (int i = 0; i < mapWidth; i++) {
            for (int i2 = 0; i2 < mapHeight; i2++) {
                cellStates [i][i2] = (byte) (((gen.nextInt ()) >>> 1) % 3);
            }
        } // for
        // herne vlakno sa spusta len raz
        if (!loaded) {
            board.stopFlag = false;  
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
    
    private void openMenu () {
        synchronized (this) {
            closeOverlay ();
            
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


    private void closeOverlay () {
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
