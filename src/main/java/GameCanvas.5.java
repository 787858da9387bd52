/*
 * A canvas whose static state holds the loaded level, the save data and the player's stats, with
 * helpers for camera motion, drawing, persistence and math. loadLevel reads a layered tile stream
 * into per-layer arrays, and initLevelLayout then derives pixel sizes and buffer dimensions and
 * loads the level's images, so the two must run in that order. Each frame advanceCamera eases
 * camX/camY toward a target and refreshes the parallax offsets that drawBackground reads. Each
 * save slot n uses two record stores: a small summary (name, level, play time) read by
 * loadProgress and checkSaveExists, and a full-state record written by saveProgress and read by
 * loadGameState in the same section order. Static helpers pack isometric coordinates, merge-sort
 * actors by a depth key, draw bounded random numbers and take integer distances.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Font smallFont2;
    public boolean fullscreen;
    public boolean ended;
    public boolean dirty;
    public boolean dialogOpen2;
    /**
     * Tile grid per layer, indexed [layer][row][column] and filled row by row by loadLevel.
     */
    public static short[][][] levelTiles;
    public static Image[] stageImages;
    /**
     * Per image, the image width divided by the matching layer's tile width (tiles per image row),
     * filled by loadTileImages.
     */
    public static byte[] stageData;
    /**
     * True when the last layer's type byte is 1; this selects cooldownB of 3 instead of 4 in
     * initLevelLayout.
     */
    public static boolean isSmall;
    public static short[] layerOrder;
    public static int layerCount;
    public static short[] layerRows;
    public static short[] layerCols;
    /**
     * Per-layer byte read from the level stream; initLevelLayout and loadTileImages use it as the
     * layer's tile width.
     */
    public static byte[] stageFlags;
    public static byte[] layerType;
    public static short[] levelTimes;
    public static boolean[] levelUnlocked;
    public static Image bufferImage;
    public static int bufWidth; // buffer width padded to tile size
    public static int bufHeight; // buffer height padded to tile size
    /**
     * Per-layer byte read after stageFlags; initLevelLayout uses it as the layer's tile height.
     */
    public static byte[] stageRules;
    public static int level;
    public static int coinTotal;
    public static int energy;
    public static int gemTotal;
    public static int keyTotal;
    public int frameCount = 0;
    /**
     * Viewport extents on each axis: advanceCamera subtracts them from camMaxX/camMaxY so the
     * right and bottom edges stay inside the level.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Base step per frame on each axis, added to the growing cameraShakeX/Y term.
     */
    private int cameraOffsetX;
    private int cameraOffsetY;
    /**
     * Extra step that grows by one each moving frame and wraps at holdRepeatA/B, so the camera
     * speeds up and then falls back to the base step.
     */
    private int cameraShakeX;
    private int cameraShakeY;
    /**
     * Position that advanceCamera eases toward; reaching it on both axes makes the method return
     * true.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    /**
     * Modulus for the growing step terms: with 30 the extra step runs 0..29 and then restarts at
     * 0.
     */
    private int holdRepeatA = 30;
    private int holdRepeatB = 30;
    public int camX;
    public int camY;
    public static int bgOffsetHalf;    // camX / 2
    public static int bgOffsetThird;   // camX / 3
    public static int bgOffsetQuarter; // camX / 4
    public static int bgOffsetYHalf;   // camY / 2
    public static int bgOffsetYThird;  // camY / 3
    public static int bgOffsetYQuarter;// camY / 4
    public static int baseRows;
    public static int baseCols;
    public static int baseTileW;
    public static int baseTileH;
    /**
     * Camera bounds, applied after each easing step.
     */
    public int camMinX;
    public int camMaxX;
    public int camMinY;
    public int camMaxY;
    /**
     * Set by shake and cleared by advanceCamera once shakeTime drops below zero.
     */
    private boolean hasTarget;
    private int shakeTime;
    private int shakeDir;
    /**
     * Shake displacement accumulated by advanceCamera, reset to 0 by shake.
     */
    public byte dirByte;
    public byte dirY;
    /**
     * Per-direction shake displacement as {x, y}, with one row chosen by shakeDir.
     */
    private int[][] moveOffsets = {{0, shakeStep}, {shakeStep, 0}, {shakeStep, -shakeStep}};
    public static int cooldownA;
    public static int cooldownB;
    public static short[][] imageIndexByLevel; // images used by a level
    public static int mapPixelW;
    public static int mapPixelH;
    public static int layer2Rows;
    public static int layer2Cols;
    public static int layer2TileW;
    public static int layer2TileH;
    public static int layer2Pixels;
    public static short[] imageW; // image widths
    public static short[] imageH; // image heights
    public static final short[] mapOffsets;
    public byte currentSkin;
    public static int bits;
    public static boolean muted;
    public static final short[] animStartA;
    public static int enemyCount;
    public static Actor[] enemiesB;
    public static String playerName;
    public static int currentStage;
    public static String[] itemTitles; // save slot titles
    public static short[] saveLevels; // levels
    public static long[] itemTimes; // play times
    public static boolean[] saveExists;
    public static long[] startTimes; // start times for saving
    /**
     * Source for randomRange.
     */
    public static Random random;
    public static String[] imageNames2;
    // String path constants
    public static String strPath = "/str";
    public static String binPath = "/bin";
    public static String binPath6 = "/a";
    /**
     * Passed with the level index to openRecord by loadLevel to get the level's tile stream.
     */
    public static String binPath7 = "/s";
    public static String binPath5 = "/map";
    public static String binPath2 = "/i";
    public static String binPath3 = "/tabin";
    public static String binPath4 = "/f";
    /**
     * Party list, saved as each member's kind and rebuilt by loadGameState by indexing mobs with
     * that kind.
     */
    public static ObjectList actorList;
    public static short configA;
    public static short checkpoint;
    public static int configC;
    public static int configD;
    public static int bonusA;
    public static int bonusB;
    public static int attackBonus;
    public static int bonusD;
    public static int bonusAttack;
    public static int bonusDefense;
    public static short atkBase;
    public static short agility;
    public static short baseSpeed;
    public static short baseMagic;
    public static short costE;
    public static short costF;
    public static short bonusAtk;
    public static short agiBonus;
    public static short accessorySpeed;
    public static short accessoryMagic;
    public static short bonusMagic;
    public static short bonusHp;
    public static short costM;
    public static int dialogFrame;
    /**
     * Equipped items are saved by Event id and restored as entries[id], so each Event's id must
     * equal its index in entries.
     */
    public static Event[] equippedItems;
    public static short[] consumableSlots;
    public static PlayerData[] mobs;
    public static Event[] entries;
    public static byte[] indexTable;

    /**
     * Moves the camera one step per axis toward its target, then clamps it and advances any shake.
     * Each step is the base offset plus a term that grows by one each frame. For example, with
     * offset 2 the camera goes from 0 toward target 10 as 0→2→5→9, and then the next step of 5
     * would pass 10, so it snaps to 10. Returns true only when both axes sit exactly on their
     * targets after clamping. A target outside the bounds is therefore never reported as reached.
     */
    public final boolean advanceCamera()
    {
        boolean doneX = false;
        boolean doneY = false;

        // --- Horizontal easing toward target X ----------------------------
        if (camX < cameraTargetX)
        {
            camX += cameraOffsetX + cameraShakeX;
            cameraShakeX = (cameraShakeX + 1) % holdRepeatA;
            // An overshoot lands exactly on the target, so the equality check after clamping marks
            // the axis done.
            if (camX > cameraTargetX) { camX = cameraTargetX; cameraShakeX = 0; }
        }
        else if (camX > cameraTargetX)
        {
            camX -= cameraOffsetX + cameraShakeX;
            cameraShakeX = (cameraShakeX + 1) % holdRepeatA;
            if (camX < cameraTargetX) { camX = cameraTargetX; cameraShakeX = 0; cameraOffsetX = 0; }
        }
        else
        {
            camX = cameraTargetX;
            cameraShakeX = 0;
            cameraOffsetX = 0;
        }

        // --- Clamp X to level bounds --------------------------------------
        if (camX <= camMinX)
        {
            camX = camMinX;
        }
        else if (camX >= camMaxX - cameraX)
        {
            camX = camMaxX - cameraX;
        }

        // Checked after clamping, so only a real arrival resets the speed terms.
        if (camX == cameraTargetX){ cameraShakeX = 0; cameraOffsetX = 0; doneX = true; }

        // Parallax helper offsets
        bgOffsetHalf    = camX / 2;
        bgOffsetThird   = camX / 3;
        bgOffsetQuarter = camX / 4;

        // --- Vertical easing toward target Y ------------------------------
        if (camY < cameraTargetY)
        {
            camY += cameraOffsetY + cameraShakeY;
            cameraShakeY = (cameraShakeY + 1) % holdRepeatB;
            if (camY > cameraTargetY) { camY = cameraTargetY; cameraShakeY = 0; }
        }
        else if (camY > cameraTargetY)
        {
            camY -= cameraOffsetY + cameraShakeY;
            cameraShakeY = (cameraShakeY + 1) % holdRepeatB;
            if (camY < cameraTargetY) { camY = cameraTargetY; cameraShakeY = 0; cameraOffsetY = 0; }
        }
        else
        {
            camY = cameraTargetY;
            cameraShakeY = 0;
            cameraOffsetY = 0;
        }

        // --- Clamp Y to level bounds --------------------------------------
        if (camY <= camMinY)
        {
            camY = camMinY;
        }
        else if (camY >= camMaxY - cameraY)
        {
            camY = camMaxY - cameraY;
        }

        if (camY == cameraTargetY){ cameraShakeY = 0; cameraOffsetY = 0; doneY = true; }

        // Parallax helper offsets
        bgOffsetYHalf    = camY / 2;
        bgOffsetYThird   = camY / 3;
        bgOffsetYQuarter = camY / 4;

        // --- Shake effect -------------------------------------------------
        if (hasTarget)
        {
            shakeTime--;
            dirByte += shakeTime % 2 == 0 ? moveOffsets[shakeDir][0] : -moveOffsets[shakeDir][0];
            dirY  += shakeTime % 2 == 0 ? moveOffsets[shakeDir][1] : -moveOffsets[shakeDir][1];
            if (shakeTime < 0) { shakeTime = 0; hasTarget = false; }
        }

        return doneX && doneY;
    }

    /**
     * Starts a shake lasting about m frames in the direction of row n of moveOffsets; n must be a
     * valid row index. The displacement restarts from zero.
     */
    public final void shake(int m, int n)
    {
        hasTarget = true;
        shakeTime = m;
        shakeDir  = n;
        dirByte  = 0;
        dirY = 0;
    }

    /**
     * Drops the per-layer tables and tiles but keeps images, layer types and image sizes.
     */
    private static void releaseLevelData()
    {
        stageData = null;
        layerRows = null;
        layerCols = null;
        stageFlags = null;
        stageRules = null;
        levelTiles = null;
    }

    /**
     * Reads level i's stream: an unsigned byte layer count, then for each layer a type byte,
     * column and row shorts, tile width and height bytes, and rows×cols tile shorts in row order.
     * configA is set first because loadTileImages and the save use it as the current level. Any
     * exception is swallowed, which can leave the arrays partly filled.
     */
    private static void loadLevel(short i)
    {
        try{
            configA = i;
            DataInputStream dataInputStream = openRecord(binPath7, configA);

            layerCount = dataInputStream.readUnsignedByte();
            layerType = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            stageFlags = new byte[layerCount];
            stageRules = new byte[layerCount];
            // imageW/imageH are sized by layer count, but loadTileImages indexes them by the
            // level's image count, so a level must not list more images than layers.
            imageW = new short[layerCount];
            imageH = new short[layerCount];
            levelTiles = new short[layerCount][][];

            for (int i2 = 0; i2 < layerCount; i2++) {
                layerType[i2] = dataInputStream.readByte();
                // Columns come before rows in the stream, while the grid is allocated
                // [rows][cols].
                layerCols[i2] = dataInputStream.readShort();
                layerRows[i2] = dataInputStream.readShort();
                stageFlags[i2] = dataInputStream.readByte();
                stageRules[i2] = dataInputStream.readByte();
                levelTiles[i2] = new short[layerRows[i2]][layerCols[i2]];
                for (int i3 = 0; i3 < layerRows[i2]; i3++) {
                    for (int i4 = 0; i4 < layerCols[i2]; i4++) {
                        levelTiles[i2][i3][i4] = dataInputStream.readShort();
                    }
                }
            }
            dataInputStream.close();
            // Drops the reference before the collection hint so its memory can be reclaimed along
            // with the stream.
            indexTable = null;
            System.gc();
        } catch (Exception e) { /* silent */ }
    }

    /**
     * Derives layout from layers 0 and 2 and the last layer, so the level needs at least three
     * layers. Layer 0 gives the map's pixel size. For example, 40 columns of 16-pixel tiles make
     * mapPixelW 640.
     */
    private static void initLevelLayout()
    {
        baseRows = layerRows[0];
        baseCols = layerCols[0];
        baseTileW = stageFlags[0];
        baseTileH = stageRules[0];
        mapPixelW = baseCols * baseTileW;
        mapPixelH = baseRows * baseTileH;
        layer2Rows = layerRows[2];
        layer2Cols = layerCols[2];
        layer2TileW = stageFlags[2];
        layer2TileH = stageRules[2];
        layer2Pixels = layer2Rows * layer2TileW;
        // The 240×320 screen is rounded to whole tiles and one more tile is added. With 16-pixel
        // tiles this gives 240+16=256 wide and 320+16=336 high. With 32-pixel tiles, 240%32=16
        // gives 256/32=8 tiles, so 256+32=288.
        bufWidth = ((240 + 240 % baseTileW) / baseTileW) * baseTileW + baseTileW;
        bufHeight = ((320 + 320 % baseTileH) / baseTileH) * baseTileH + baseTileH;
        // The buffer is only allocated when muted is set; otherwise bufferImage keeps whatever it
        // held before.
        if (muted) {
            bufferImage = Image.createImage(bufWidth, bufHeight);
            bufferImage.getGraphics();
        }
        loadTileImages();
        isSmall = layerType[layerCount - 1] == 1;
        if (isSmall){ cooldownA = 4; cooldownB = 3; }
        else { cooldownA = 4; cooldownB = 4; }
    }

    /**
     * Loads each image listed for level configA from the resource root and records its size. Image
     * i is paired with layer i's tile width, so stageData gets, for example, 256/16=16 tiles per
     * row.
     */
    private static void loadTileImages() {
        stageImages = null;
        stageImages = new Image[imageIndexByLevel[configA].length];
        stageData = new byte[stageImages.length];
        for (int i = 0; i < stageImages.length; i++) {
            try {
                short s = imageIndexByLevel[configA][i];
                stageImages[i] = Image.createImage("/" + imageNames2[s]);
                imageW[i] = (short) stageImages[i].getWidth();
                imageH[i] = (short) stageImages[i].getHeight();
            } catch (IOException e) {
                String str = "/" + imageNames2[imageIndexByLevel[configA][i]];
            }
            stageData[i] = (byte) (stageImages[i].getWidth() / stageFlags[i]);
        }
    }
    /**
     * Frees everything needed to draw the level, including the images and the buffer, unlike
     * releaseLevelData.
     */
    private static void unloadLevel()
    {
        levelTiles = null;
        stageImages = null;
        layerRows = null;
        layerCols = null;
        stageFlags = null;
        stageRules = null;
        bufferImage = null;
        System.gc();
    }
    /**
     * Draws three horizontal strips: image 0 moving at camera/4 from the top, image 1 at camera/3
     * starting 160 pixels down, and image 2 at full camera speed anchored 96 pixels above the map
     * bottom. Enemies are drawn between strips 1 and 2, so they sit in front of the far layers and
     * behind the near one. Each strip is drawn twice, one image width apart, so the strip covers
     * any screen up to the image width. For example, with width 200 and offset 250 the copies land
     * at -50 and 150.
     */
    private static void drawBackground(Graphics graphics){
        int i = graphics.getClipWidth();
        int i2 = graphics.getClipHeight();
        int i3 = 0;
        int i5 = stageImages[0].getWidth();
        int i6 = 0 - GameCanvas.bgOffsetYQuarter;
        int i7 = GameCanvas.bgOffsetQuarter % i5;
        graphics.drawImage(stageImages[0], -i7, i6, 0);
        graphics.drawImage(stageImages[0], -(i7 - i5), i6, 0);

        int i8 = stageImages[1].getWidth();
        int i9 = 160 - GameCanvas.bgOffsetYThird;
        int i10 = GameCanvas.bgOffsetThird % i8;
        graphics.drawImage(stageImages[1], -i10, i9, 0);
        graphics.drawImage(stageImages[1], -(i10 - i8), i9, 0);

        for (int i15 = 0; i15 < enemyCount; i15++) {
            enemiesB[i15].refreshFrame();
            enemiesB[i15].render(graphics);
        }
        int i11 = stageImages[2].getWidth();
        int i12 = (GameCanvas.mapPixelH - 96) - GameCanvas.getInstance().camY;
        int i13 = GameCanvas.getInstance().camX % i11;
        graphics.drawImage(stageImages[2], -i13, i12, 0);
        graphics.drawImage(stageImages[2], -(i13 - i11), i12, 0);
    }

    /**
     * Writes slot n to two record stores, each created if missing. Record 1 is overwritten when
     * present and otherwise added, since the first record added to a store gets id 1. An exception
     * in either part is swallowed, so the summary can be saved while the full state is not.
     */
    public static void saveProgress(int n)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("KLZLDLHINFO" + n, true);
            ByteArrayOutputStream saveData = new ByteArrayOutputStream();
            DataOutputStream savedGame = new DataOutputStream(saveData);
            savedGame.writeUTF(playerName);
            savedGame.writeShort(Actor.player.level);

            // Calculate played time
            itemTimes[n] = itemTimes[n] + (System.currentTimeMillis() - startTimes[n]) / 1000L;
            startTimes[n] = System.currentTimeMillis();
            savedGame.writeLong(itemTimes[n]);

            byte[] data = saveData.toByteArray();
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            savedGame.close();
        }
        catch (Exception ex)
        {
           String str = " srs info"+n;
        }
        try
        {
            RecordStore rs = RecordStore.openRecordStore("KLZLDLH" + n, true);
            ByteArrayOutputStream saveData = new ByteArrayOutputStream();
            DataOutputStream savedGame = new DataOutputStream(saveData);

            // The count is written as a fixed 5, so layerOrder and levelUnlocked must hold exactly
            // five entries for the loader to stay aligned.
            savedGame.writeShort(5);
            for (int i = 0; i < layerOrder.length; i++){
                savedGame.writeShort(layerOrder[i]);
            }

            savedGame.writeShort(5);
            for (int i = 0; i < levelUnlocked.length; i++){
                savedGame.writeBoolean(levelUnlocked[i]);
            }

            // The loader skips the id and applies each record to entries by position, so the order
            // of entries must match between saving and loading.
            savedGame.writeShort(entries.length);
            for (int i = 0; i < entries.length; i++)
            {
                Event b = entries[i];
                savedGame.writeShort(b.id);
                savedGame.writeByte(b.state);
                savedGame.writeBoolean(b.owned);
                savedGame.writeShort(b.count);
            }

            // equipped items are stored by id, -1 for an empty slot
            savedGame.writeShort(equippedItems.length);
            for (int i = 0; i < equippedItems.length; i++)
            {
                Event ev = equippedItems[i];
                if (ev == null)
                {
                    savedGame.writeShort(-1);
                }
                else
                {
                    savedGame.writeShort(ev.id);
                }
            }

            // As with entries, mobs are restored by position and the kind is skipped on load.
            savedGame.writeShort(mobs.length);
            for (int i = 0; i < mobs.length; i++)
            {
                PlayerData e = mobs[i];
                savedGame.writeShort(e.kind);
                savedGame.writeBoolean(e.unlocked);
                savedGame.writeBoolean(e.selected);
                savedGame.writeBoolean(e.enabled);
                savedGame.writeBoolean(e.visible);
            }

            // Only kinds are stored; loading uses each kind as an index into mobs.
            savedGame.writeShort(actorList.count);
            for (int i = 0; i < actorList.count; i++)
            {
                PlayerData m = (PlayerData)actorList.get(i);
                savedGame.writeShort(m.kind);
            }

            savedGame.writeShort(consumableSlots.length);
            for (int i = 0; i < consumableSlots.length; i++)
            {
                savedGame.writeShort(consumableSlots[i]);
            }

            savedGame.writeUTF(playerName);
            savedGame.writeShort(currentStage);
            savedGame.writeShort(checkpoint);
            savedGame.writeShort(configA);
            savedGame.writeShort(configC);
            savedGame.writeShort(configD);


            savedGame.writeInt(Actor.player.level);
            savedGame.writeInt(Actor.player.hp);
            savedGame.writeInt(Actor.player.mp);
            savedGame.writeInt(Actor.player.maxHP);
            savedGame.writeInt(Actor.player.maxMP);

            savedGame.writeInt(bonusA);
            savedGame.writeInt(bonusB);
            savedGame.writeInt(attackBonus);
            savedGame.writeInt(bonusD);
            savedGame.writeInt(bonusAttack);
            savedGame.writeInt(bonusDefense);

            savedGame.writeShort(atkBase);
            savedGame.writeShort(agility);
            savedGame.writeShort(baseSpeed);
            savedGame.writeShort(baseMagic);
            savedGame.writeShort(costE);
            savedGame.writeShort(costF);
            savedGame.writeShort(bonusAtk);
            savedGame.writeShort(agiBonus);
            savedGame.writeShort(accessorySpeed);
            savedGame.writeShort(accessoryMagic);
            savedGame.writeShort(bonusMagic);
            savedGame.writeShort(bonusHp);
            savedGame.writeShort(costM);

            savedGame.writeInt(dialogFrame);

            savedGame.writeShort(animStartA.length);
            for (int i = 0; i < animStartA.length; i++)
            {
                savedGame.writeShort(animStartA[i]);
            }

            byte[] data = saveData.toByteArray();
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            savedGame.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Deletes only the summary store for slot n, after which checkSaveExists reports the slot
     * empty; the full-state store is left in place. A missing store is ignored.
     */
    public static void deleteProgress(int n){
        try {
            RecordStore.deleteRecordStore("KLZLDLHINFO" + n);
        }catch (Exception e){
            String str = " del "+n;
        }
    }

    /**
     * Reads slot n's summary into the slot's title, level and play-time arrays. If the store is
     * missing or unreadable the arrays keep their old values. The finally close runs after the
     * store is already closed, or on null when opening failed, and its exception is swallowed.
     */
    private static void loadProgress(int n)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("KLZLDLHINFO" + n, false);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream saveData = new ByteArrayInputStream(data);
            DataInputStream savedGame = new DataInputStream(saveData);
            itemTitles[n] = savedGame.readUTF();
            saveLevels[n] = savedGame.readShort();
            itemTimes[n] = savedGame.readLong();
            rs.closeRecordStore();
            saveData.close();
            savedGame.close();
            indexTable = null;
            System.gc();
        }
        catch (Exception ex)
        {
            String str = " lrsi "+n;
        }
        finally
        {
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * A slot counts as present when its summary store opens and record 1 reads. Finding any slot
     * also sets ended. rs is nulled after closing, so the finally close only matters when reading
     * fails after the store opens.
     */
    private void checkSaveExists(int n) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("KLZLDLHINFO" + n, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            rs = null;
            System.gc();

            ended = true;
            saveExists[n] = true;
        }
        catch (Exception e) {
            // File doesn't exist or error reading
            saveExists[n] = false;
        }
        finally {
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * Restores slot n's full state, reading the sections in the order saveProgress writes them.
     * Each stored count drives its loop and must not exceed the target array's length. Any
     * exception stops the load silently and leaves the state partly restored.
     */
    public static void loadGameState(int n) {
        try {
            RecordStore rs = RecordStore.openRecordStore("KLZLDLH" + n, false);
            byte[] data = rs.getRecord(1);

            ByteArrayInputStream saveData = new ByteArrayInputStream(data);
            DataInputStream savedGame1 = new DataInputStream(saveData);

            int size = savedGame1.readShort();

            for (int i = 0; i < size; i++) {
                layerOrder[i] = savedGame1.readShort();
            }

            size = savedGame1.readShort();
            for (int i = 0; i < size; i++) {
                levelUnlocked[i] = savedGame1.readBoolean();
            }

            size = savedGame1.readShort();
            for (int i = 0; i < size; i++) {
                Event e = entries[i];
                // The stored id is skipped; the record applies to entries[i].
                savedGame1.readShort();
                e.state = savedGame1.readByte();
                e.owned = savedGame1.readBoolean();
                e.count = savedGame1.readShort();
            }

            size = savedGame1.readShort();

            for (int i = 0; i < size; i++) {
                // A stored -1 leaves that slot unchanged rather than clearing it.
                int pos = savedGame1.readShort();
                if (pos != -1){
                    equippedItems[i] = entries[pos];
                }
            }

            size = savedGame1.readShort();
            for (int i = 0; i < size; i++) {
                PlayerData e = mobs[i];
                savedGame1.readShort();
                e.unlocked = savedGame1.readBoolean();
                e.selected = savedGame1.readBoolean();
                e.enabled = savedGame1.readBoolean();
                e.visible = savedGame1.readBoolean();
            }

            size = savedGame1.readShort();

            // The list is cleared first, so the loaded party replaces the current one instead of
            // extending it.
            actorList.clear();
            for (int i = 0; i < size; i++)
            {
                int pos = savedGame1.readShort();
                actorList.add(mobs[pos]);
            }

            // read item consumables
            size = savedGame1.readShort();
            for (int i = 0; i < consumableSlots.length; i++)
            {
                consumableSlots[i] = savedGame1.readShort();
            }

            playerName = savedGame1.readUTF();
            currentStage = savedGame1.readShort();
            checkpoint = savedGame1.readShort();
            configA = savedGame1.readShort();
            configC = savedGame1.readShort();
            configD = savedGame1.readShort();
            coinTotal = savedGame1.readInt();
            energy = savedGame1.readInt();
            gemTotal = savedGame1.readInt();
            keyTotal = savedGame1.readInt();

            level = savedGame1.readInt();
            bonusA = savedGame1.readInt();
            bonusB = savedGame1.readInt();
            attackBonus = savedGame1.readInt();
            bonusD = savedGame1.readInt();
            bonusAttack = savedGame1.readInt();
            bonusDefense = savedGame1.readInt();
            atkBase = savedGame1.readShort();
            agility = savedGame1.readShort();
            baseSpeed = savedGame1.readShort();
            baseMagic = savedGame1.readShort();
            costE = savedGame1.readShort();
            costF = savedGame1.readShort();
            bonusAtk = savedGame1.readShort();
            agiBonus = savedGame1.readShort();
            accessorySpeed = savedGame1.readShort();
            accessoryMagic = savedGame1.readShort();
            bonusMagic = savedGame1.readShort();
            bonusHp = savedGame1.readShort();
            costM = savedGame1.readShort();

            dialogFrame = savedGame1.readInt();

            size = savedGame1.readShort();
            for (int i = 0; i < size; i++)
            {
                animStartA[i] = savedGame1.readShort();
            }
            rs.closeRecordStore();
            savedGame1.close();
            indexTable = null;
            System.gc();
        }
        catch (Exception ex) { /* silent */ }
    }

    // Packs the two isometric axes into the high and low 16 bits
    public static int toIsoCoord(int n, int n2)
    {
        // Shifts the point by the map's pixel size so it is not negative and adds half a layer-2
        // tile height to y. It then projects with x halved onto two diagonal axes measured in
        // half-tile widths. For example, n=64 and n2=48 after the shifts, with tile width 32, give
        // (80/16)<<16 + 16/16 = 5<<16 + 1. The low part must stay within 0..65535, or it carries
        // into the high part.
        n += GameCanvas.mapPixelW;
        n2 += GameCanvas.mapPixelH + (GameCanvas.layer2TileH >> 1);
        final int n3 = GameCanvas.layer2TileW >> 1;
        final int n4 = n >> 1;
        return ((n2 + n4) / n3 << 16) + (n2 - n4) / n3;
    }

    /**
     * Top-down recursive merge sort of the first n actors, copying the halves into new arrays at
     * each level and merging back with mergeRuns. Order is ascending by compareArea's key.
     */
    private static void mergeSort(Actor[] array, int n)
    {
        if (n > 1)
        {
            final Actor[] array2 = new Actor[n >> 1];
            final Actor[] array3 = new Actor[n - (n >> 1)];
            for (int i = 0; i < (n >> 1);           i++){ array2[i]           = array[i]; }
            for (int i =    (n >> 1); i < n;        i++){ array3[i - (n >> 1)] = array[i]; }
            mergeSort(array2,  n >> 1);
            mergeSort(array3,  n - (n >> 1));
            mergeRuns(array, array2, array3, n >> 1, n - (n >> 1));
        }
    }

    /**
     * Merges two sorted runs of lengths n and n2 into array. Ties take the left run first because
     * compareArea uses <=, so equal keys keep their order. The last two branches copy the
     * remainder once either run is used up.
     */
    private static void mergeRuns(Actor[] array, Actor[] array2, Actor[] array3, int n, int n2)
    {
        int n3 = 0;
        int n4 = 0;
        for (int n5 = 0; n5 < n + n2; n5++)
        {
            if (n3 < n && n4 < n2 && compareArea(array2[n3], array3[n4]))
            {
                array[n5] = array2[n3];
                n3++;
            }
            else if (n3 < n && n4 < n2 && !compareArea(array2[n3], array3[n4]))
            {
                array[n5] = array3[n4];
                n4++;
            }
            else if (n3 >= n)
            {
                array[n5] = array3[n4];
                n4++;
            }
            else if (n4 >= n2)
            {
                array[n5] = array2[n3];
                n3++;
            }
        }
    }

    /**
     * Orders by posY×radius. For example, posY 10 and radius 3 (30) comes before posY 8 and radius
     * 4 (32).
     */
    private static boolean compareArea(Actor a, Actor b)
    {
        return a.posY * a.radius <= b.posY * b.radius;
    }
    /**
     * Returns a value in [n, n2] inclusive; the unsigned shift makes the random int non-negative
     * before the modulo. For example, 3..5 gives value%3+3. It needs n2 ≥ n, and n2 = n-1 divides
     * by zero.
     */
    public static int randomRange(int n, int n2) {
        int i;
        return i = (random.nextInt() >>> 1) % (n2 + 1 - n) + n;
    }
    // Integer square root of the squared distance, by Newton's method
    public static final int distance(int n, int i, int n2, int j)
    {
        final int n3 = n2 - n;
        final int n4 = j - i;
        final int m = n3 * n3 + n4 * n4;
        if (m == 0) {
            return 0;
        }
        int n5 = 2;
        int i2 = 0;
        for (int n6 = 0; n6 < 25; ++n6) {
            n5 = n5 + m / n5 >> 1;
            if (i2 <= n5 && n6 != 0) {
                break;
            }
            i2 = n5;
        }
        return n5;
    }

    /**
     * Integer.MIN_VALUE stays negative, since its negation overflows back to itself.
     */
    public static int absValue(int n)
    {
        if (n < 0)
        {
            n = -n;
        }
        return n;
    }
}
