/*
 * Runs the game canvas and holds most of its state in statics: music players, the current map's
 * data, the actor pool, a sprite image cache, a fade wipe and a camera. A map record is read in a
 * fixed order: header, then trigger layers, then animations. The header loads actors into the
 * pool, so initObjects must have created them first. Actors with radius below 10 go into the
 * sorted enemiesB list at load time. The rest are gathered into enemiesC while on screen. The
 * music menu keeps its cursor in battleTimer, and fades started by beginScene are stepped while
 * the title is drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{

    public static String strPath = "/str";
    public static String binPath = "/bin";
    public static String aPath = "/a";
    public static String sPath = "/s";
    public static String mapPath = "/map";
    public static String iPath = "/i";
    public static String fPath = "/f";
    public boolean flagOne;
    public boolean flagTwo;
    public boolean flagThree;
    public boolean flagFour;
    public boolean initialized = false;
    public boolean isDirty;
    public static Font smallFont;
    public static Font smallFont2;
    public static final int screenWidth;
    public static final int lineHeight;
    public static final int borderSize;
    private int currentScene2;
    private int previousScene;
    public static int frameCounter;
    public boolean active;
    public boolean flagFive;
    public boolean flagSix;
    public boolean flagSeven;
    public int modeValue = 1;
    public static int currentStage;
    public static int fadeCounter;
    public static boolean battleActive;
    public static short[] equipIds;
    public String[] itemNames = new String[10];
    public static final short[] iconOrder;
    public static short[][] tileGrid;
    public static boolean[][][] collisionFlags;
    public static int mapCols;
    public static int mapRows;
    public static int mapWidth;
    public static int mapHeight;
    public static Image backgroundImage;
    public static boolean cameraLocked;
    public static int mapWidth2;
    public static int mapHeight2;
    public static Actor currentScene;
    public static boolean battleFlag;
    public static short hpBase;
    public static short mpBase;
    public static boolean autoSave;
    public static boolean fullScreen;
    public static final String[] mapNames;
    public static short[] layerOrder;
    public byte currentSkin;
    public Actor battleActor;
    public static final String[] commandNames;
    public static final int commandX;
    /**
     * Used as the cursor row of the music menu: an index into commandNames that wraps at both
     * ends.
     */
    public static int battleTimer;
    public static Player[] players;
    public static String[] types;
    /**
     * One type byte per sound record, read from the record's last byte and used to index types
     * when the player is created.
     */
    public static byte[] soundData;
    public static boolean soundOn;
    public static int soundIndex;
    /**
     * Set from soundIndex each time playTrack switches tracks, and stopped at the start of the
     * next switch.
     */
    public static int lastSoundIndex;
    public static int loopCount;
    public static final String[] stringTable;
    public static int headerTileCount;
    public static byte[] textData;
    public static int actorCount;
    public static int spawnCount;
    public static short[] actorIds;
    public static short[] charMapB;
    public static int charCount;
    public static short[] glyphWidths;
    public static int glyphX;
    public static int bits;
    public static short[] spriteX;
    public static short[] spriteY;
    public static short[][] spriteFrames;
    public static byte[][][] tileData;
    public static final short[] animStartA;
    public static final short[] animStartB;
    public static int animCount;
    public static short[][][] animFrames;
    public static short[] animDelays;
    private static int fadeStep;
    public static boolean fadeIn;
    public static boolean fadeOut;
    private static int fadeTimer;
    public static Actor fxActor;
    public static Image[] fxImages;
    /**
     * Share count for each entry of fxImages: a value above zero is decremented on release, and
     * the image is dropped only once the count is already zero.
     */
    public static short[] fxIndex;
    public static SpriteSet[] spriteSets;
    public static int particleCount;
    public static int[] particleSeeds;
    public static Actor[] actors;
    public static int enemyCount;
    public static Actor[] enemiesB;
    public static Actor[] enemiesC;
    /**
     * Number of entries filled in enemiesC by the last updateVisible pass.
     */
    public static int bossIndex;
    public static int activeCount;
    public static int bossTimer;
    /**
     * Counts down from bossTimer, so spawnObject fills actors from the top end of the pool.
     */
    public static int freeIndex;
    public static int roundIndex;
    public static Actor focusObject;
    private int baseX;
    private int baseY;
    private int camX3;
    private int camX2;
    private int shakeX;
    private int shakeY;
    private int camY2;
    private int camY3;
    public int camX;
    public int camY;
    public static int bgOffsetHalf;
    public static int bgOffsetThird;
    public static int bgOffsetQuarter;
    public static int bgOffsetYHalf;
    public static int bgOffsetYThird;
    public static int bgOffsetYQuarter;
    private int curX;
    private int curY;
    public int camMinX;
    public int camMaxX;
    public int camMinY;
    public int camMaxY;
    private boolean followActive = false;
    private int shakeDuration;
    private int shakeIntensity;
    private int moveSpeed = 4;
    public byte dirByte;
    public byte dirX;
    public static int bufHeight;
    public static int mapPixelW;
    public static int mapPixelH;
    public static String[] imageNames;
    public static short configA;
    public static short checkpoint;
    public static byte[] indexTable;
    public static int indexCount;
    public boolean alive = true;
    public static boolean paused;

    private void drawMusicMenu(Graphics graphics) {
        // The screen is cleared even when alive is false, so the menu paints a blank screen in
        // that state.
        fillScreen(graphics, 0);
        if (!alive) {
        } else {
            // The music entry is rewritten in place between its two labels to match soundOn, and
            // the change stays in the shared static commandNames array.
            for(int i = 0; i < commandNames.length; ++i) {
                if (soundOn) {
                    if (commandNames[i].endsWith("打开音乐")) {
                        commandNames[i] = "关闭音乐";
                    }
                } else if (commandNames[i].endsWith("关闭音乐")) {
                    commandNames[i] = "打开音乐";
                }

                // The highlighted row uses frame 1 of battleActor with 0xFFFF00 text; the others
                // use frame 0 with white. Rows are 21 pixels apart, starting at commandX.
                if (i == battleTimer) {
                    graphics.setColor(16776960);
                    battleActor.drawFrame(graphics, 120, commandX + i * 21, 1, 17, false, false);
                } else {
                    graphics.setColor(16777215);
                    battleActor.drawFrame(graphics, 120, commandX + i * 21, 0, 17, false, false);
                }
                // Entries whose action is refused in handleMenuInput2 are greyed with 0x999999.
                // Each uses the same check as its action: hasSavedGame for case 4 and
                // isNewGameAllowed for case 1.
                if (commandNames[i].endsWith("回仙宫") && !hasSavedGame()) {
                    graphics.setColor(10066329);
                }
                if (commandNames[i].endsWith("存储游戏") && !isNewGameAllowed()) {
                    graphics.setColor(10066329);
                }

                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x = 120 centres the label on
                // the 240-pixel width, 4 pixels below the row's frame.
                drawText(graphics, commandNames[i], 120, commandX + i * 21 + 4, 17);
            }

            drawOkButton(graphics);
            drawCloseButton(graphics);
        }
    }

    private void handleMenuInput2() {
        // Masks 4 and 8 step the cursor back and forward with wrap. For example, with 7 entries,
        // stepping back from 0 gives 6.
        if (isPressed(4)) {
            --battleTimer;
            if (battleTimer < 0) {
                battleTimer = commandNames.length - 1;
                return;
            }
        } else if (isPressed(8)) {
            ++battleTimer;
            if (battleTimer > commandNames.length - 1) {
                battleTimer = 0;
                return;
            }} else {
            if (isPressed(48)) {
                updateKeys();
                // The case numbers follow the row order of commandNames, so reordering that array
                // changes which action each row triggers.
                switch(battleTimer) {
                    case 0:
                        leaveBattle();
                        return;
                    case 1:
                        if (isNewGameAllowed()) {
                            showSaveMenu(this, true);
                        }

                        return;
                    case 2:
                        soundOn = !soundOn;
                        if (soundOn) {
                            // Resumes the track and loop count that playTrack recorded while sound
                            // was off.
                            playTrack(soundIndex, loopCount);
                        } else {
                            stopAllTracks();
                        }

                        return;
                    case 3:
                        getInstance().enterScene(36, 4, new Object[]{"回主菜单", new Integer(getInstance().currentScene2)});
                        return;
                    case 4:
                        if (hasSavedGame()) {
                            startNewGame(true);
                        }

                        return;
                    case 5:
                        enterScene(6, 4, new Object[]{new Integer(currentScene2)});
                        return;
                    case 6:
                        resetScroll();
                        return;
                    default:
                        return;
                }
            }

            if (isPressed(64)) {
                updateKeys();
                leaveBattle();
            }
        }

    }

    private static boolean isNewGameAllowed() {
        // Returns false whenever the shared state is locked. When it is unlocked, this returns the
        // opposite of hasSavedGame, because the two split on whether checkpoint is zero.
        return !Actor.sharedState.locked && checkpoint == 0;
    }

    private static boolean hasSavedGame() {
        return checkpoint != 0 && !Actor.sharedState.locked;
    }

    public final void startNewGame(boolean keepAnimations) {
        updateKeys();
        stopAllTracks();
        // Sets fadeOut, which stops drawTitle from painting the wipe until a new scene fade
        // begins.
        resetTransition();
        if (currentScene2 != 21) {
            exitScene(previousScene);
        }

        hpBase = 0;
        battleFlag = true;
        // Clearing checkpoint makes hasSavedGame false and isNewGameAllowed true, unless the
        // shared state is locked.
        checkpoint = 0;
        mpBase = 1;
        configA = mpBase;
        // With keepAnimations false, animStartA is restored element by element from animStartB.
        // Case 4 of the menu passes true, which keeps the current values.
        if (!keepAnimations) {
            for(int i = 0; i < animStartA.length; ++i) {
                animStartA[i] = animStartB[i];
            }
        }

        autoSave = false;
        currentSkin = 0;
        enterScene(10, 7, (Object[])null);
    }

    private void showItemMenu() {
        stopAllTracks();
        (new Actor()).spawn(-1, 15, 0, 0);
        GameCanvas.updateKeys();
    }

    private void showHelpScreen() {
        enterScene(22, 4, (Object[])null);
        GameCanvas.updateKeys();
        showStatusMenu(this);
        // Image 16 loaded here is released again by restartMusic.
        loadImage(16);
    }

    private void showTitle() {
        enterScene(10, 2, (Object[])null);
    }

    private static void restartMusic() {
        releaseImage(16);
        playTrack(soundIndex, loopCount);
        GameCanvas.updateKeys();
    }

    private void paintMap(Graphics graphics) {
        renderScene(graphics);
    }

    private void checkPlayerLoaded() {
        // With no top component left, the input state is updated and the title scene is entered.
        if (this.topComponent() == null) {
            GameCanvas.updateKeys();
            showTitle();
        }

    }

    private static void loadSounds() {
        int i;
        // On the first call only, the stream for record 0 is opened and closed, and then the
        // player and type arrays are sized to indexCount.
        if (players == null) {
            try {
                DataInputStream dis;
                (dis = openRecord(strPath, 0)).close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            players = new Player[indexCount];
            soundData = new byte[indexCount];
        }

        // Every sound record is loaded; loadSound skips slots that already hold a player.
        for(i = 0; i < indexCount; ++i) {
            loadSound(i);
        }
    }

    private static void loadSound(int offset) {
        if (players[offset] == null) {
            try {
                DataInputStream dis = openRecord(strPath, offset);
                // A sound record holds recordSize(offset) - 1 bytes of media followed by one type
                // byte. For a 1000-byte record, 999 bytes are media and byte 1000 selects
                // types[t].
                byte[] buf = new byte[recordSize(offset) - 1];
                dis.readFully(buf);
                byte tempType = dis.readByte();
                soundData[offset] = tempType;
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                players[offset] = Manager.createPlayer(bais, types[tempType]);
                players[offset].realize();
                VolumeControl vc;
                (vc = (VolumeControl)((Controllable)players[offset]).getControl("VolumeControl")).setLevel(80);
                dis.close();
                System.gc();
            } catch (Exception exception) {
                // On failure the slot stays null, so the next call tries to load it again.
                exception.printStackTrace();
            }
            System.currentTimeMillis();
        }
    }

    public static void playTrack(int offset, int count) {
        if (offset < 0) {
            return;
        } else {
            // State 400 is Player.STARTED: asking for the track that is already playing leaves it
            // running instead of restarting it.
            if (players != null && players[offset] != null && offset == soundIndex && players[offset].getState() == 400) {
                return;
            }

            // Stops the track recorded in lastSoundIndex, then moves the old soundIndex into
            // lastSoundIndex.
            stopTrack(lastSoundIndex);
            loadSound(offset);
            if (lastSoundIndex != soundIndex) {
                lastSoundIndex = soundIndex;
            }

            // The index and loop count are stored before the soundOn check, so a track requested
            // while muted is remembered for replayTrack and the menu toggle.
            loopCount = count;
            soundIndex = offset;
            if (!soundOn) {
                return;
            }

            try {
                players[offset].setLoopCount(count);
                players[offset].start();
            } catch (Exception exception) {
            }

            return;
        }
    }

    public static void playTrackOnce(int index) {
        loadSound(index);
        // A one-shot effect starts only if it is not already playing. It leaves soundIndex alone,
        // so replayTrack still resumes the background track.
        if (soundOn && players[index].getState() != 400) {
            try {
                players[index].setLoopCount(1);
                players[index].start();
            } catch (Exception exception) {
            }
        }

    }

    private static void stopTrack(int offset) {
        // Negative indices, a missing player array and empty slots are ignored, and errors from
        // stop are swallowed.
        if (offset >= 0 && players != null && players[offset] != null) {
            try {
                players[offset].stop();
            } catch (Exception exception) {
            }

            System.currentTimeMillis();
        }
    }

    public static void stopAllTracks() {
        if (players != null) {
            for(int i = 0; i < players.length; ++i) {
                stopTrack(i);
            }
        }
    }

    public static void replayTrack() {
        playTrack(soundIndex, loopCount);
    }

    private static void loadMap(int mapIndex) {
        DataInputStream dis;
        try {
            dis = openRecord(mapPath, mapIndex);

            // Each section has its own catch. A failure inside one section is dropped and reading
            // goes on with the next section from wherever the stream stopped.
            try {
                readMapHeader(dis);
            } catch (Exception exception) {
            }

            try {
                readTriggers(dis);
            } catch (Exception exception) {
            }

            try {
                readAnimations(dis);
            } catch (Exception exception) {
            }

            dis.close();
            System.gc();
            // indexTable is cleared after every successful open, whether or not the sections
            // parsed.
            indexTable = null;
        } catch (Exception exception) {
            // If the record cannot be opened, the data of the previous map stays in place.
            return;
        }
    }

    private static void readMapHeader(DataInputStream dis) throws Exception {
        // Header layout: two unsigned byte counts, the bytes for textData, a short count with
        // actorIds, then charCount shorts for glyphWidths.
        headerTileCount = dis.readUnsignedByte();
        charCount = dis.readUnsignedByte();
        textData = new byte[headerTileCount];

        int i;
        for(i = 0; i < headerTileCount; ++i) {
            textData[i] = dis.readByte();
        }

        spawnCount = dis.readShort();
        actorIds = new short[spawnCount];

        for(i = 0; i < spawnCount; ++i) {
            actorIds[i] = dis.readShort();
        }

        glyphWidths = new short[charCount];

        for(i = 0; i < charCount; ++i) {
            glyphWidths[i] = dis.readShort();
        }

        glyphX = dis.readShort();
        // glyphX unsigned short indices are read first, then the same number of UTF strings. Each
        // string overwrites stringTable at its index, so an index of 12 followed by the first
        // string stores that string at stringTable[12].
        int[] indices = new int[glyphX];

        for(i = 0; i < glyphX; ++i) {
            indices[i] = dis.readUnsignedShort();
        }

        for(i = 0; i < glyphX; ++i) {
            stringTable[indices[i]] = dis.readUTF();
        }

        actorCount = dis.readShort();
        // Four slots are reserved per actor. For example, 25 actors give 100 shorts.
        charMapB = new short[actorCount * 4];
        ObjectList list = new ObjectList();

        for(short s = 0; s < actorCount; ++s) {
            // Each pooled actor reads its own data from the stream using its index, so the pool
            // must already hold at least actorCount instances.
            actors[s].load(dis, s);
            // Actors with radius below 10 are collected here, copied into enemiesB and sorted.
            // updateVisible skips them because addToVisible needs radius 10 or more.
            if (actors[s].radius < 10) {
                list.add(actors[s]);
            }
        }

        activeCount = actorCount;
        enemyCount = (short)list.count;
        enemiesB = new Actor[enemyCount];
        list.copyInto(enemiesB);
        mergeSort(enemiesB, enemyCount);
    }

    private static void clearMapHeader() {
        // Undoes readMapHeader's allocations and counts; stringTable entries and actor data are
        // left as they are.
        headerTileCount = 0;
        textData = null;
        actorCount = 0;
        spawnCount = 0;
        charCount = 0;
        actorIds = null;
        charMapB = null;
        glyphWidths = null;
    }

    private static void clearLayers() {
        bits = 0;
        spriteX = null;
        spriteY = null;
        spriteFrames = (short[][])null;
        tileData = (byte[][][])null;
    }

    private static void readTriggers(DataInputStream dis) throws Exception {
        // Layout: a byte count of layers. Each layer has a short kept in spriteX, a byte entry
        // count kept in spriteY, and per entry a short followed by a byte size of 10-byte records.
        bits = dis.readByte();
        spriteX = new short[bits];
        spriteY = new short[bits];
        spriteFrames = new short[bits][];
        tileData = new byte[bits][][];

        for(int i = 0; i < bits; ++i) {
            spriteX[i] = dis.readShort();
            byte count;
            spriteY[i] = (short)(count = dis.readByte());
            spriteFrames[i] = new short[count];
            tileData[i] = new byte[count][];

            for(int j = 0; j < count; ++j) {
                spriteFrames[i][j] = dis.readShort();
                byte size;
                // An entry with size 3 allocates and reads 30 bytes.
                tileData[i][j] = new byte[(size = dis.readByte()) * 10];
                dis.read(tileData[i][j]);
            }
        }

    }

    private static void readAnimations(DataInputStream dis) throws Exception {
        // Layout: a byte count of animations. Each animation has a short delay and a short frame
        // count. Each frame has a sign byte, a length byte n and n shorts.
        animCount = dis.readByte();
        animFrames = new short[animCount][][];
        animDelays = new short[animCount];

        for(int i = 0; i < animFrames.length; ++i) {
            animDelays[i] = dis.readShort();
            short count;
            animFrames[i] = new short[count = dis.readShort()][];

            for(int j = 0; j < count; ++j) {
                byte sign = dis.readByte();
                int size = dis.readByte() + 1;
                animFrames[i][j] = new short[size];
                // Frame arrays are n + 1 long, with the sign byte at index 0. For n = 2 the array
                // is {sign, s1, s2}.
                animFrames[i][j][0] = (short)sign;

                for(int k = 1; k < size; ++k) {
                    animFrames[i][j][k] = dis.readShort();
                }
            }
        }

    }

    private static void resetTransition() {
        // fadeTimer 0 matches neither fade mode, and fadeOut blocks painting, so no wipe is drawn
        // after this call.
        fadeTimer = 0;
        fadeStep = 5;
        fadeOut = true;
        fadeIn = false;
    }

    public static void beginScene(Actor actor) {
        // Mode 1 counts fadeStep up from 0. Together with beginSceneWithExit, this method is what
        // sets fxActor, which updateTransition calls when the fade ends.
        fadeTimer = 1;
        fadeStep = 0;
        fadeOut = false;
        fadeIn = true;
        fxActor = actor;
        battleActive = false;
        fadeCounter = 0;
    }

    public static void beginSceneWithExit(Actor actor) {
        // Mode 2 counts fadeStep down from 5 and makes paintWipe use its max branch.
        fadeTimer = 2;
        fadeStep = 5;
        fadeOut = false;
        fadeIn = true;
        paused = false;
        fxActor = actor;
        battleActive = false;
        fadeCounter = 0;
    }

    private static void updateTransition() {
        if (fadeIn) {
            if (fadeTimer == 1) {
                // Mode 1 runs through 0, 1, 2, 3 and 4; on the fifth call the old value 4 ends the
                // fade, leaving fadeStep at 5, and fxActor advances.
                if (fadeStep++ >= 4) {
                    fadeIn = false;
                    fxActor.advanceSequence();
                }
            } else {
                // Mode 2 runs through 5, 4, 3, 2 and 1; on the call that sees 1 the fade ends with
                // fadeStep at 0.
                if (fadeStep-- <= 1) {
                    fadeIn = false;
                    fxActor.advanceSequence();
                }
            }

        }
    }

    private void drawTitle(Graphics graphics) {
        if (fadeIn) {
            // The step advances before painting, so the first frame of a mode 1 fade is drawn with
            // step 1.
            updateTransition();
        }

        if (!fadeOut) {
            // The wipe always covers the full 240 by 320 screen, with the step taken as an
            // absolute value.
            paintWipe(graphics, 0, 0, 240, 320, fadeTimer == 2, Math.abs(fadeStep));
        }
    }

    // Covers the area with a grid of lines whose spacing depends on the fade step.
    private static boolean paintWipe(Graphics graphics, int baseX, int baseY, int count, int offset, boolean max, int count2) {
        graphics.setColor(0);
        int i;
        // Max branch: a step above 3 fills the area, 0 or less draws nothing and returns true, and
        // 1 to 3 draws lines every 5 - step pixels. For example, step 3 draws a line every 2
        // pixels.
        if (max) {
            if (count2 > 3) {
                graphics.fillRect(baseX, baseY, count, offset);
            } else {
                if (count2 <= 0) {
                    return true;
                }

                for(i = baseX; i - baseX < count; i += max ? 5 - count2 : count2) {
                    graphics.drawLine(i, baseY, i, baseY + offset);
                }

                for(i = baseY; i - baseY < offset; i += max ? 5 - count2 : count2) {
                    graphics.drawLine(baseX, i, baseX + count, i);
                }
            }
        } else if (count2 >= 1) {
            if (count2 >= 5) {
                graphics.fillRect(baseX, baseY, count, offset);
                return true;
            }

            for(i = baseX; i - baseX < count; i += 5 - count2) {
                graphics.drawLine(i, baseY, i, baseY + offset);
            }

            for(i = baseY; i - baseY < offset; i += 5 - count2) {
                graphics.drawLine(baseX, i, baseX + count, i);
            }
        }

        return false;
    }

    private static void clearImages() {
        fxImages = null;
        fxIndex = null;
        spriteSets = null;
        particleCount = 0;
        particleSeeds = null;
    }

    private static void unloadSpriteSet(int index) {
        // Drops the set without touching the image share counts; releaseSpriteImages is the method
        // that adjusts them.
        if (spriteSets != null) {
            spriteSets[index] = null;
        }
    }

    private static void releaseSpriteImages(int index) {
        if (spriteSets != null) {
            try {
                if (spriteSets[index] == null) {
                    return;
                }

                SpriteSet set = spriteSets[index];

                // Each image id of the set either has its share count lowered or, at zero, its
                // cached image dropped. The set itself stays in spriteSets.
                for(int i = 0; i < set.imageIds.length; ++i) {
                    int imageId = set.imageIds[i];
                    if (fxIndex[imageId] > 0) {
                        --fxIndex[imageId];
                    } else {
                        fxImages[imageId] = null;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            System.gc();
        }
    }

    private static void releaseImage2(int index) {
        if (fxIndex[index] > 0) {
            --fxIndex[index];
        } else {
            fxImages[index] = null;
        }

        System.gc();
    }

    public static SpriteSet loadSpriteSet(int index) {
        try {
            if (spriteSets == null) {
                // On first use, the leading short of binPath sizes the set array and the seed
                // array.
                DataInputStream countStream;
                particleCount = (countStream = openResource(binPath)).readShort();
                countStream.close();
                spriteSets = new SpriteSet[particleCount];
                particleSeeds = new int[particleCount];
            }

            // Index 5 is redirected to currentStage, so the set cached and returned is the one at
            // the stage's index.
            if (index == 5 && currentStage != index) {
                index = (short)currentStage;
            }

            if (spriteSets[index] == null) {
                DataInputStream setStream = openResource(new StringBuffer().append(aPath).append(index).toString());
                SpriteSet set;
                (set = new SpriteSet()).load(setStream);
                setStream.close();
                spriteSets[index] = set;
                // Each set's flags are also copied into particleSeeds under the same index.
                particleSeeds[index] = set.flags;
            }

            loadSpriteImages(index);
        } catch (Exception exception) {
            (new StringBuffer()).append("!!").append(aPath).append(index).toString();
        }

        // Returns null if the set could not be loaded, because the exception above is caught.
        return spriteSets[index];
    }

    private static void loadSpriteImages(int index) {
        if (fxImages == null) {
            fxImages = new Image[imageNames.length];
            fxIndex = new short[imageNames.length];
        }

        SpriteSet set;
        // Sets with flag bit 1 load no images; addToVisible also leaves such sets out of enemiesC.
        if (((set = spriteSets[index]).flags & 1) == 0) {
            for(int i = 0; i < set.imageIds.length; ++i) {
                int imageId = set.imageIds[i];

                try {
                    if (fxImages[imageId] == null) {
                        // Images already cached are reused. An IOException leaves the slot null,
                        // and the other images still load.
                        fxImages[imageId] = Image.createImage(new StringBuffer().append("/").append(imageNames[imageId]).toString());
                    }
                } catch (IOException ioException) {
                }
            }
        }

    }

    private static void resetObjects() {
        bossIndex = 0;
        activeCount = 0;
        if (actors != null) {
            // Resets every pooled actor but keeps the arrays, unlike clearObjects, which drops
            // them.
            for(int i = 0; i < bossTimer; ++i) {
                actors[i].reset();
                actors[i].frameIndices = null;
                actors[i].spawnId = -1;
            }
        }

        enemyCount = 0;
        enemiesB = null;
    }

    private static void clearObjects() {
        bossIndex = enemyCount = 0;
        activeCount = 0;
        enemiesC = null;
        actors = null;
        enemiesB = null;
    }

    private static void initObjects() {
        bossIndex = enemyCount = 0;
        activeCount = 0;
        // The pool and the visible list are both sized bossTimer, and every slot starts unused
        // with spawnId -1.
        actors = new Actor[bossTimer];
        enemiesC = new Actor[bossTimer];

        for(int i = 0; i < bossTimer; ++i) {
            actors[i] = new Actor();
            actors[i].spawnId = -1;
        }

        freeIndex = bossTimer;
        roundIndex = 0;
    }

    public static Actor spawnObject(int spriteIndex, int param, Actor owner) {
        // The owner must not be null, because its sprite flags are read. A slot is taken from the
        // top of the pool on each call.
        loadSpriteSet(spriteIndex);
        --freeIndex;
        Actor actor;
        (actor = new Actor().spawn(freeIndex, spriteIndex, param, 0)).owner = owner;
        // Flag bit 4 of the owner's sprite data is copied to the new actor; other owner flags are
        // not.
        actor.spriteData.flags |= (owner.spriteData.flags & 4) != 0 ? 4 : 0;
        actor.onLoad();
        actors[freeIndex] = actor;
        ++roundIndex;
        return actor;
    }

    private static void swapObjects(Actor[] array, int index1, int index2) {
        Actor temp = array[index2];
        array[index2] = array[index1];
        array[index1] = temp;
    }

    private static void removeObject(int index) {
        int i;
        // Actors that came from the map header are only flagged, never moved. Later actors are
        // reset and swapped upward until a slot with spawnId -1 is reached, and then activeCount
        // shrinks by one.
        if (index < actorCount) {
            actors[index].setFlag(64, false);
            actors[index].setFlag(28, true);
        } else {
            for(i = index; i < activeCount && index < activeCount; ++i) {
                if (actors[i].spawnId > -1) {
                    --actors[i + 1].spawnId;
                    actors[i].spawnId = -1;
                    actors[i].reset();
                    Actor next = actors[i + 1];
                    actors[i + 1] = actors[i];
                    actors[i] = next;
                }
            }

            --activeCount;
        }

        // The visible list is rebuilt after every removal, so enemiesC never keeps a pointer to a
        // reset actor.
        updateVisible();
    }

    private static void addToVisible(int index) {
        Actor actor;
        // An actor is listed only if it is in use (spawnId above -1), lacks flag 80, has radius 10
        // or more, and has sprite data whose flag bit 1 is clear.
        if ((actor = actors[index]).spawnId > -1 && !actor.hasFlag(80) && actor.radius >= 10) {
            if (actor.spriteData != null) {
                if ((actor.spriteData.flags & 1) == 0) {
                    enemiesC[bossIndex] = actor;
                    ++bossIndex;
                }

            }
        }
    }

    private static void updateVisible() {
        // enemiesC is refilled from index 0 on each pass, and slots beyond bossIndex keep stale
        // entries.
        bossIndex = 0;

        for(int i = 0; i < activeCount; ++i) {
            Actor actor = actors[i];
            // The test uses the actor's baseY, not its posY, as the vertical position.
            if (isOnScreen(actor.radius, actor.posX, actor.baseY)) {
                addToVisible(i);
            }
        }

    }

    private static void updateCamera() {
        // The view is the 240 by 320 screen, shrunk to the map when the map is smaller. With
        // mapPixelW 600 and bufHeight 320, this gives a 240-pixel width, a centre offset of 120
        // and a vertical offset of 280.
        int width = 240;
        if (240 > mapPixelW) {
            width = mapPixelW;
        }

        int height = 320;
        if (320 > bufHeight) {
            height = bufHeight;
        }

        getInstance().setCameraBounds(0, 0, width, height, width / 2, height - 40);
        getInstance().setCameraLimits(0, 0, mapPixelW, mapPixelH);
    }

    private static void setFocus(Actor actor) {
        focusObject = actor;
        if (focusObject == null) {
            // A null focus is replaced by a new Actor, so the camera still has a position to
            // follow.
            focusObject = new Actor();
        }

        // Both axes snap instantly with default speeds before one camera step is taken.
        getInstance().followX(focusObject.posX, 0, 0, true);
        getInstance().followY(focusObject.posY, 0, 0, true);
        getInstance().advanceCamera();
    }

    // Layers 7 to 9 are tested against their own scroll offsets.
    private static boolean isOnScreen(int radius, int x, int y) {
        int x2 = getInstance().camX;
        int y2 = getInstance().camY;
        if (radius == 9) {
            x2 = bgOffsetHalf;
            y2 = bgOffsetYHalf;
        } else if (radius == 8) {
            x2 = bgOffsetThird;
            y2 = bgOffsetYThird;
        } else if (radius == 7) {
            x2 = bgOffsetQuarter;
            y2 = bgOffsetYQuarter;
        }

        // The window reaches 120 pixels left and right of the 240-pixel view and 160 pixels above
        // and below the 320-pixel view. With x2 = 100, x counts as on screen from -20 up to 459.
        return y < y2 + 480 && y >= y2 - 160 && x < x2 + 360 && x >= x2 - 120;
    }

    private void resetCamera() {
        this.curY = this.shakeY = this.camY3 = this.shakeX = this.camX3 = this.camY2 = this.camX2 = this.camY = this.camX = bgOffsetHalf = bgOffsetThird = bgOffsetQuarter = bgOffsetYHalf = bgOffsetYThird = bgOffsetYQuarter = this.curX = 0;
        this.camMaxY = this.camMinY = this.camMaxX = this.camMinX = 0;
        this.followActive = false;
        this.shakeDuration = 0;
        // Uses -1 for shakeIntensity, unlike the other fields, which are reset to zero.
        this.shakeIntensity = -1;
        this.moveSpeed = 4;
        this.dirX = this.dirByte = 0;
        focusObject = null;
    }

    private void setCameraBounds(int x, int y, int width, int count, int centerX, int centerY) {
        // baseX and baseY are the view size, which followX and followY subtract from the upper
        // limits. curX and curY are the offsets taken from each target.
        this.baseX = width;
        this.baseY = count;
        this.curX = centerX;
        this.curY = centerY;
        this.followX(x, 0, 0, true);
        this.followY(y, 0, 0, true);
    }

    private void setCameraLimits(int x1, int y1, int x2, int y2) {
        this.camMinX = x1;
        this.camMinY = y1;
        this.camMaxX = x2;
        this.camMaxY = y2;
    }

    public final void followX(int targetX, int max, int min, boolean center) {
        // The destination is the target minus the centre offset, clamped to camMinX up to camMaxX
        // - baseX. For example, target 500, offset 120, camMaxX 600 and view 240 give 380, clamped
        // to 360.
        this.camY2 = targetX - this.curX;
        this.camX3 = Math.abs(max);
        this.shakeX = Math.abs(min);
        // Snapping sets camX directly; it is clamped only at the lower limit here.
        if (center) {
            this.camX = targetX - this.curX;
            if (this.camX < this.camMinX) {
                this.camX = this.camMinX;
            }
        }

        if (this.camY2 < this.camMinX) {
            this.camY2 = this.camMinX;
        } else if (this.camY2 >= this.camMaxX - this.baseX) {
            this.camY2 = this.camMaxX - this.baseX;
        }

        // A zero sum, which includes pairs such as 3 and -3, replaces both speeds with 4 and 1.
        if (max + min == 0) {
            this.camX3 = 4;
            this.shakeX = 1;
        }

    }

    public final void followY(int targetY, int max, int min, boolean center) {
        // Mirrors followX on the vertical axis, storing the clamped destination in camY3 and the
        // speeds in camX2 and shakeY.
        this.camY3 = targetY - this.curY;
        this.camX2 = Math.abs(max);
        this.shakeY = Math.abs(min);
        if (center) {
            this.camY = targetY - this.curY;
            if (this.camY < this.camMinY) {
                this.camY = this.camMinY;
            }
        }

        if (this.camY3 < this.camMinY) {
            this.camY3 = this.camMinY;
        } else if (this.camY3 >= this.camMaxY - this.baseY) {
            this.camY3 = this.camMaxY - this.baseY;
        }

        // As in followX, any pair of speeds that sums to zero falls back to 4 and 1.
        if (max + min == 0) {
            this.camX2 = 4;
            this.shakeY = 1;
        }

    }

}
