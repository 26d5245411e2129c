import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    /*-----------------------------------------------
     * General
     *-----------------------------------------------*/
    boolean running = true;
    boolean paused = false;
    boolean finished = false;

    static int screenHeight= 0;
    static long frameTicks= 0L;
    static long deadline= -1L;
    static Image backBuffer= null;
    static int colorIndex= 0;
    LoadTask loader;

    public static short[] imageIds;
    static int dirty;

    public boolean quitAllowed = false;
    public boolean retry = false;

    public int gameState;
    public int stage;

    Vector[] groups;

    public int level;

    /*-----------------------------------------------
     * Game Data
     *-----------------------------------------------*/
    public Vector effects = new Vector();
    public byte[][][] tileGrid;

    public short[][] enemyStats;

    public Vector units = new Vector();
    public Vector buildings = new Vector();
    public Vector events = new Vector();

    public byte[][] cellFlags;
    public byte[] flagBytes;
    public short[][] points;

    public short[] healthCounts;
    public short[] lastCounts;

    public long elapsedTicks;
    public long elapsedMs;

    public short[] levels;
    public short[] scrollY;
    public short[] cameraX;

    public short[][] cameraTiles;

    public short[] buildingCounts;
    public short[][] buildingStatsByTeam;
    public short[] buildingValues;

    public static byte[][] globalNames;
    public static byte[] bestStars;
    public static byte lastLevel;
    public static byte[] footer;

    public static byte currentTab;
    public static byte currentIndex;

    public byte cursorX;
    public byte cursorRow;

    /*-----------------------------------------
     * Level Vars
     *----------------------------------------*/

    static int[][] scriptSlots= new int[8][13];
    static int blobCount= 0;

    int state =-1;
    boolean initialized=false;

    static int shapeCount= shapes.length;
    static long[] lastFireTime= new long[shapeCount];
    static byte[] frameStates= new byte[shapeCount];

    static byte keyHeld[]= new byte[20];
    static byte keyReleaseTimer[]= new byte[20];

    short[] itemBounds= new short[100];
    short[] animStates= new short[30];
    String[] singleLine= new String[1];

    int frameCounter;

    public boolean loadProgress(int recordId){
        ByteArrayInputStream f = null;
        DataInputStream in = null;
        try{
            byte[] buffer=HG.readRecord(recordId);
            f = new ByteArrayInputStream(buffer);
            in = new DataInputStream(f);
            in.read(bestStars);            
            lastLevel=in.readByte();
            in.read(footer);
        }catch(Exception ex){
            return false;
        }finally{
            try{
                in.close();
                f.close();
            }catch(Exception ex){

            }
        }
        return true;
    }
    
    public boolean loadGame(int recordId){
        if(!reloadLevel(globalNames[currentTab][currentIndex])){
            return false;
        }
        initLayout();              
        resetStatArrays();
        healthCounts=new short[points.length];
        lastCounts=new short[points.length];
        Unit.costGrid=new byte[tileGrid.length][tileGrid[0].length];
                
        ByteArrayInputStream bais = null;
        DataInputStream in = null;
        
        try{
            byte [] buffer = HG.readRecord(recordId);
            bais = new ByteArrayInputStream(buffer);
            in = new DataInputStream(bais);


            Hashtable ht = new Hashtable();

            buildings = new Vector();
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Integer id = new Integer(in.readInt());
                Unit2 t = new Unit2(this,in);
                ht.put(id, t);
                buildings.addElement(t);
                markRegionFlag(t.tileX, t.tileY, t.rightEdge, t.bottomEdge);

            }

            units = new Vector();
            int unitCount = in.readShort();
            for (int i = 0; i < unitCount; i++) {              
                Integer id = new Integer(in.readInt());
                Unit c = new Unit(this,in);
                ht.put(id, c);
                units.addElement(c);
            }

            effects = new Vector();
            count = in.readShort();
            for (int i = 0; i < count; i++) {
                Integer id = new Integer(in.readInt());
                Structure e = new Structure(this,in);
                ht.put(id, e);
                effects.addElement(e);
                setTileValue(e.col, e.row,e.width, e.height, e.tile);
            }

            // resolve saved target ids to the loaded objects
            for (int i=0;i<unitCount;i++){
                Unit c=(Unit)units.elementAt(i);
                c.target=ht.get(c.target);
            }
            
            for (int i=0;i<unitCount;i++){
                Unit c=(Unit)units.elementAt(i);
                if ((c.state==1 || c.state==2) && c.path!=null){
                    int x=c.path[0][0];
                    int y=c.path[0][1];
                    if (x!=-1 && y!=-1){                            
                        c.moveTo(x,y,c.speed);
                    }
                }
            }  

            events = new Vector();
            int len = in.readShort();
            for (int i = 0; i < len; i++) {
                int[] arr = new int[2];
                arr[0] = in.readByte();
                arr[1] = in.readByte();
                events.addElement(arr);
            }

            for (int i = 0; i < enemyStats.length; i++) {                
                readShorts(in,enemyStats[i],0);
            }
            
            elapsedMs = in.readLong();
            
            readShorts(in,levels,0);
            readShorts(in,scrollY,0);            
            readShorts(in,cameraX,0);
            
            for (int i = 0; i < cameraTiles.length; i++) {                
                readShorts(in,cameraTiles[i],0);
            }
            
            
            readShorts(in,buildingCounts,0);           
            for (int i = 0; i < buildingStatsByTeam.length; i++) {                
                readShorts(in,buildingStatsByTeam[i],0);
            }            
            readShorts(in,buildingValues,0);
            frameCounter = in.readInt();
            
            in.read(flagBytes);
            for(int i=0;i<points.length;i++){
                points[i][0]=in.readShort();
                points[i][1]=in.readShort();
            }
            
            readShorts(in,healthCounts,0);           
            readShorts(in,lastCounts,0);
            
            byte len4=in.readByte();
            blobCount=in.readInt();
            
            for (int i=0;i<len4;i++){                
                for(int j=0;j<13;j++){
                    scriptSlots[i][j]=in.readInt();
                }
            }
            
            for (int i=len4;i<8;i++){
                scriptSlots[i][0]=0;
            }
            

            
            cursorX=in.readByte();
            cursorRow=in.readByte();
            
           
            groups= new Vector[4];
            for (int j=0;j<4;j++){
                Vector t= new Vector();
                groups[j]= t;
                int size = in.readByte();
                while(--size>=0){
                    int id = in.readInt();
                    Object c = ht.get(new Integer(id));
                    if(c!=null){
                        t.addElement(c);
                    }
                }
            }
            
            // tile flag bits, packed four tiles per byte
            int w=tileGrid[0].length;
            int h=tileGrid.length;
            len4 =0;
            int c = -2;
            for(int i = 0;i<h;i++){
                for(int j=0;j<w;j++){
                    if(c < 0){
                        len4 = (byte)(in.readByte() & 0xff);
                        c = 6;
                    }
                    tileGrid[i][j][3]&=(~3);
                    tileGrid[i][j][3]|=(byte)(3&(len4>>c));
                    c-=2;
                }
                c=-2;
            }
                
        }catch(Exception ex){
            return false;
        }finally{
            try{
                in.close();
                bais.close();
            }catch(Exception ex){}
        }
        return true;
        
    }
    
    public boolean saveGame(int recordId){
        
        ByteArrayOutputStream f = null;
        DataOutputStream out = null;
        try{
            f = new ByteArrayOutputStream();
            out= new DataOutputStream(f);
            int len2= buildings.size();
            out.writeShort(len2);
            for (int i=0;i<len2;i++){
                Unit2 t=(Unit2)buildings.elementAt(i);                
                out.writeInt(t.hashCode());
                t.save(out);                
            }
            
            len2= units.size();
            out.writeShort(len2);
            for (int i=0;i<len2;i++){
                Unit c = (Unit) units.elementAt(i);
                out.writeInt(c.hashCode());
                c.writeState(out);
            }
            
            len2 = effects.size();
            out.writeShort(len2);
            for (int i=0;i<len2;i++){
                Structure e = (Structure) effects.elementAt(i);
                out.writeInt(e.hashCode());
                e.save(out);
            }            

            len2 = events.size();
            out.writeShort(len2);
            for (int i = 0; i < len2; i++) {
                int[] arr = (int[]) events.elementAt(i);
                out.writeByte(arr[0]);
                out.writeByte(arr[1]);
            }          
                        
            for (int i = 0; i < enemyStats.length; i++) {
                writeShorts(out,enemyStats[i]);
            }
            out.writeLong(elapsedMs);            
            
            writeShorts(out,levels);
            writeShorts(out,scrollY);           
            writeShorts(out,cameraX);
            for (int i = 0; i < cameraTiles.length; i++) {
                writeShorts(out,cameraTiles[i]);
            }
           
            writeShorts(out,buildingCounts);
           
            for (int i = 0; i < buildingStatsByTeam.length; i++) {
                writeShorts(out,buildingStatsByTeam[i]);
            }
            
            writeShorts(out,buildingValues);
            out.writeInt(frameCounter);
            
            out.write(flagBytes);
            for(int i=0;i<points.length;i++){
               out.writeShort(points[i][0]);
               out.writeShort(points[i][1]);
            }
            writeShorts(out,healthCounts);
            writeShorts(out,lastCounts);            
            len2=countActiveScripts();
            out.writeByte(len2);
            out.writeInt(blobCount);

            for (int i = 0; i < 8; i++) {
                int[] arr=scriptSlots[i];
                if (arr[0] == 1) {
                    for(int j=0;j<13;j++){
                        out.writeInt(arr[j]);
                    }
                }
            }
   
            out.writeByte(cursorX);
            out.writeByte(cursorRow);
            
            for (int i=0;i<4;i++){                
                Vector t=groups[i];                
                len2 = t.size();
                out.writeByte(len2);
                for (int j=0;j<len2;j++){
                    Object c=t.elementAt(j);
                    out.writeInt(c.hashCode());
                }
            }
            //save tile values
            int w=tileGrid[0].length;
            int h=tileGrid.length;
            len2 =0;
            int c = 6;
            for(int i = 0;i<h;i++){
                for(int j=0;j<w;j++){
                    len2|=(3&(tileGrid[i][j][3]))<<c;
                    c-=2;
                    if(c < 0 || j >= w-1){
                        out.writeByte(len2);
                        len2 = 0;
                        c = 6;
                    }
                }
            }
     
            HG.writeRecord(recordId, f.toByteArray());
        }catch(Exception ex){
            return false;
        }finally{
            try{
                out.close();
                f.close();
            }catch(Exception ex){}
        }
        return true;
        
    }

   public void setState(int state){
      suspendState();
      this.state= state;
      enterState2();
   }

   public void enterState2(){
      initialized= false;

      switch(state){
         case 1: {
            try{
               backBuffer= Image.createImage("/hgsplash.png");
            }catch(Exception e){
               ;
            }
            loader= new LoadTask(HG.canvas,1);
            (new Thread(loader)).start();
            deadline= -1;
         }break; // 1

         case 2: {
            backBuffer= null;
            HG.subMenuOpen=false;
            HG.triggerSound(0);
         }break; // 2

         case 5: {
            HG.updateAllSounds();
            loader= new LoadTask(HG.canvas,5);
            (new Thread(loader)).start();
         }break; // 5

         case 9: {
            HG.updateAllSounds();
            loader= new LoadTask(HG.canvas,9);
            (new Thread(loader)).start();            
         }break; // 9

         case 11: {
            HG.subMenuOpen=false;
         }break; // 11

         default:
            break;
      }

      initialized= true;
   }


   public void suspendState(){
      initialized= false;
   }

   public void update(){
      if(!initialized) return;

      switch(state){
         case 1: {
            if(loader!=null && loader.progress>=100){
               if(deadline<0){
                  deadline= System.currentTimeMillis()+1000;
               }

               if (deadline< System.currentTimeMillis()) {
                  colorIndex= 0;
                  setState(4);
                  HG.showMenu(7);
                  HG.subMenuOpen=true;
               }
            }
         }break; // 1

         case 2: {
            if (System.currentTimeMillis()<frameTicks+3000 && frameTicks!=0){
               break;
            }
            frameTicks= System.currentTimeMillis();
            try{
               if(colorIndex<10){
                  backBuffer= Image.createImage("/splash0"+colorIndex+".png");
               }else{
                  backBuffer= Image.createImage("/splash"+colorIndex+".png");
               }
               colorIndex++;
            }catch(Exception ex){
               backBuffer= null;
               setState(4);
               HG.showMenu(0);
               HG.subMenuOpen=true;
               break;
            }
         }break; // 2

         case 3:
            HG.midlet.destroyApp(false);
            break;
         case 6:
         case 7:
            if (finished || HG.subMenuOpen){
               elapsedTicks= System.currentTimeMillis();
               break;
            }
            
            if (elapsedTicks!=0){
               elapsedMs+=System.currentTimeMillis()-elapsedTicks;               
            }            
            elapsedTicks= System.currentTimeMillis();

           /*-----------------------------------------------
            * Update Logic
            *-----------------------------------------------*/
            if(level>0) level--; else level=10;        
            
            applyEffects();
            updateUnits();
            updateObjects();
            updateZones();
            updateEffects();
            updateAgents();
            refreshMarks();
            animateTiles();
            refreshState();
            updateAll();
            runScripts();
                        
            
            switch(checkOutcome()){
            case 0:
                    // victory
                    quitAllowed=true;
                    if (!retry){
                        if(currentTab!=0 && currentTab!=1){
                            if (currentIndex<=globalNames[currentTab].length-1){
                                currentIndex++;
                            }
                            if (currentIndex<globalNames[currentTab].length){
                                if(currentIndex>bestStars[currentTab]){
                                    bestStars[currentTab]=(byte)currentIndex;
                                }
                                lastLevel=(byte)currentTab;
                                footer[currentTab]=(byte)currentIndex;
                                saveRecord(1);
                            }
                        }
                        playAnimation(209,-1,-1);
                        HG.triggerSound(5);
                    }else{
                        quitAllowed=false;
                        retry=false;
                        onVictory();
                    }
                    break;
            case 1:
                    // defeat
                    quitAllowed=true;
                    if (!retry){
                        playAnimation(172,-1,-1);
                        HG.triggerSound(6);
                    }else{
                        quitAllowed=false;
                        retry=false;
                        onDefeat();
                    }
                    break;
            default:
               break;                    
            }
           
            frameCounter++;

         break; // 6,7

         default:
            break;
      }
   }

   protected void keyPressed(int keyCode) {
        markAllKeysReleased();
        updateKeyStates();
        int action=-1;
        switch (keyCode) {
            case -1:
              action=0;
              break;
            case -3:
              action=1;
              break;
            case -4:
              action=2;
              break;
            case -2:
              action=3;
              break;
            case -5:
              action=4;
              break;
            case KEY_NUM0:
              action=5;
              break;
            case KEY_NUM1:
              action=6;
              break;
            case KEY_NUM2:
              action=7;
              break;
            case KEY_NUM3:
              action=8;
              break;
            case KEY_NUM4:
              action=9;
              break;
            case KEY_NUM5:
              action=10;
              break;
            case KEY_NUM6:
              action=11;
              break;
            case KEY_NUM7:
              action=12;
              break;
            case KEY_NUM9:
              action=14;
              break;
            case KEY_NUM8:
              action=13;
              break;
            case KEY_POUND:
              action=15;
              break;
            case KEY_STAR:
              action=16;
              break;
            case -6:
              action=18;
              break;
            case -7:
              action=17;
              break;
        }
        if (action>=0){
            if (state==2 || state==1){
                frameTicks=0;
            }else{
                keyHeld[action]=(byte)20;
                keyReleaseTimer[action]=0;
            }
        }
        if (finished && (state==6|| state==8)){
            HG.unusedValue=keyCode;
        }
   }

    protected void keyRepeated(int keyCode) {
    }
   
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case -1:
                keyReleaseTimer[0] = 10;
                break;
            case -3:
                keyReleaseTimer[1] = 10;
                break;
            case -2:
                keyReleaseTimer[3] = 10;
                break;
            case -4:
                keyReleaseTimer[2] = 10;
                break;
            case -5:
                keyReleaseTimer[4] = 10;
                break;
            case -6:
              keyReleaseTimer[18] = (byte)10;
              break;
            case -7:
              keyReleaseTimer[17] = (byte)10;
              break;
            case KEY_NUM0:
                keyReleaseTimer[5] = 10;
                break;
            case KEY_NUM1:
                keyReleaseTimer[6] = 10;
                break;
            case KEY_NUM2:
                keyReleaseTimer[7] = 10;
                break;
            case KEY_NUM3:
                keyReleaseTimer[8] = 10;
                break;
            case KEY_NUM4:
                keyReleaseTimer[9] = 10;
                break;
            case KEY_NUM5:
                keyReleaseTimer[10] = 10;
                break;
            case KEY_NUM6:
                keyReleaseTimer[11] = 10;
                break;
            case KEY_NUM7:
                keyReleaseTimer[12] = 10;
                break;
            case KEY_NUM8:
                keyReleaseTimer[13] = 10;
                break;
            case KEY_NUM9:
                keyReleaseTimer[14] = 10;
                break;
            case KEY_POUND:
              keyReleaseTimer[15] = 10;
              break;
            case KEY_STAR:
              keyReleaseTimer[16] = 10;
              break;
        }
    }
    
    static void markAllKeysReleased() {
        for (int z = 0; z < keyReleaseTimer.length; z++) {
            keyReleaseTimer[z] = 10;
        }
    }
    
    static void updateKeyStates() {     
        for (int i = 0; i < shapeCount; i++) {
            short[] tower = shapes[i];
            int index = findTowerIndex(tower[0]);
            boolean firing = false;
            boolean downAlready = false;            
            for (int o = 3; o < tower.length; o++) {
                if (keyHeld[tower[o]] == 20) {
                    firing = true;
                } else {
                    if (keyHeld[tower[o]] == 30) {
                        downAlready = true;
                    }
                }
            }    
                  
            if (firing) {                
                frameStates[index] = 5;
                lastFireTime[index] = System.currentTimeMillis();             
            } else {
                if (downAlready) {
                    if (lastFireTime[index] + tower[2] < System.currentTimeMillis()) {
                        frameStates[index] = 10;
                    } else {                        
                        frameStates[index] = 15;
                    }
                } else {
                    frameStates[index] = 0;
                }
            }      
        }
        for (int i=0;i<20;i++){
            if(keyHeld[i]==20){
                keyHeld[i]=30;//first time pressed to already down
            }
            if (keyReleaseTimer[i] == 10 || keyReleaseTimer[i]==40) {
                keyHeld[i]=10;
                keyReleaseTimer[i] = 0;
            }
        }
    }
    
    static int findTowerIndex(int key) {
        int Towerindex = -1;        
        for (int i = shapeCount - 1; i >= 0; i--) {
            if (key == shapes[i][0]) {
                Towerindex = i;
                break;
            }
        }
        return Towerindex;
    }
    
    static boolean isKeyPressed(int key) {
        boolean down = false;
        int ix = findTowerIndex(key);
        if (ix>=0){            
            down = frameStates[ix]==5;
            if (!down){
                short[] t= shapes[ix];
                boolean isRapid = frameStates[ix]==10;
                if (isRapid)
                    down = t[1]==15;
            }
        }
        return down;
    }
    
    static int mapCode(int action) {
        int index = -1;
        for (int g = 0; g < mapCodes.length; g++) {
            if (mapCodes[g][0] == action) {
                index = mapCodes[g][1];
                break;
            }
        }
        return index;
    }

    static int keyAction(int code) {
        switch (code) {
            case 0:
                return -1;
            case 1:
                return -3;
            case 2:
                return -4;
            case 3:
                return -2;
            case 4:
                return -5;
            case 5:
                return KEY_NUM0;
            case 6:
                return KEY_NUM1;
            case 7:
                return KEY_NUM2;
            case 8:
                return KEY_NUM3;
            case 9:
                return KEY_NUM4;
            case 10:
                return KEY_NUM5;
            case 11:
                return KEY_NUM6;
            case 12:
                return KEY_NUM7;
            case 13:
                return KEY_NUM8;
            case 14:
                return KEY_NUM9;
            case 15:
                return KEY_POUND;
            case 16:
                return KEY_STAR;
            case 17:
                return -7;
            case 18:
                return -6;
        }
        return -252645136;
    }

    static int[] towerKeyIndexes(int towerId) {
        short[] tower = null;
        for (int i = 0; i < shapes.length; i++) {
            if (shapes[i][0] == towerId) {
                tower = shapes[i];
                break;
            }
        }
        if (tower == null) {
            return null;
        }
        int len = tower.length - 3;
        if (len == 0) {
            return null;
        }
        int[] ar = new int[len];
        for (int z = 0; z < ar.length; z++) {
            int action = keyAction(tower[3 + z]);
            ar[z] = mapCode(action);
        }
        return ar;
    }

    public void drawItemString(String text, int x, int y, int item, Graphics g) {
        short flags = itemBounds[item * 10 + 4];
        short clipX = itemBounds[item * 10 + 0];
        short clipY = itemBounds[item * 10 + 1];
        int clipW = itemBounds[item * 10 + 2];
        int clipH = itemBounds[item * 10 + 3];
        boolean limited = (flags & 0x100) == 256;
        boolean outlined = (flags & 0x80) == 128;
        boolean shadowed = (flags & 0x200) == 512;
        if (limited) {
            // keep the clip inside the item's area
            short areaX = itemBounds[item * 10 + 6];
            short areaY = itemBounds[item * 10 + 7];
            int areaRight = areaX + itemBounds[item * 10 + 8];
            int areaBottom = areaY + itemBounds[item * 10 + 9];
            int right = clipX + clipW;
            int bottom = clipY + clipH;
            if (clipX < areaX) {
                clipX = areaX;
            }
            if (clipY < areaY) {
                clipY = areaY;
            }
            if (right > areaRight) {
                clipW -= right - areaRight;
            }
            if (bottom > areaBottom) {
                clipH -= bottom - areaBottom;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        y++;
        if (outlined) {
            int color = g.getColor();
            g.setColor(3);
            g.drawString(text, x + 1, y + 1, 20);
            g.drawString(text, x + 1, y, 20);
            g.drawString(text, x + 1, y - 1, 20);
            g.drawString(text, x, y + 1, 20);
            g.drawString(text, x, y - 1, 20);
            g.drawString(text, x - 1, y + 1, 20);
            g.drawString(text, x - 1, y, 20);
            g.drawString(text, x - 1, y - 1, 20);
            g.setColor(color);
            g.drawString(text, x, y, 20);
        } else if (shadowed) {
            int color = g.getColor();
            g.setColor(3);
            g.drawString(text, x + 1, y + 1, 20);
            g.setColor(color);
            g.drawString(text, x, y, 20);
        } else {
            g.drawString(text, x, y, 20);
        }
    }

    public void setItemVisible(int item, boolean visible) {
        if (visible) {
            itemBounds[item * 10 + 5] = 1;
        } else {
            itemBounds[item * 10 + 5] = 0;
        }
    }

    public void setItemArea(int item, int x, int y, int width, int height) {
        itemBounds[item * 10 + 6] = (short) x;
        itemBounds[item * 10 + 7] = (short) y;
        itemBounds[item * 10 + 8] = (short) width;
        itemBounds[item * 10 + 9] = (short) height;
    }

    public void setItemBounds(int item, int x, int y, int width, int height, int flags) {
        itemBounds[item * 10 + 0] = (short) x;
        itemBounds[item * 10 + 1] = (short) y;
        itemBounds[item * 10 + 2] = (short) width;
        itemBounds[item * 10 + 3] = (short) height;
        itemBounds[item * 10 + 4] = (short) flags;
        setItemVisible(item, true);
    }

    public void setAnimState(int anim, int first, int second) {
        animStates[anim * 3 + 0] = (short) first;
        animStates[anim * 3 + 1] = (short) second;
        animStates[anim * 3 + 2] = 0;
    }

    public void drawItemText(String text, int item, Font font, Graphics g) {
        if (itemBounds[item * 10 + 5] == 1) {
            String[] lines;
            // flag 0x20 wraps the text to the item's width
            if ((itemBounds[item * 10 + 4] & 0x20) == 32) {
                lines = HG.wrapText(text, font, itemBounds[item * 10 + 2], 0);
            } else {
                lines = singleLine;
                lines[0] = text;
            }
            drawItemLines(lines, item, font, g);
        }
    }
}
