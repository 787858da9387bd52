/*
 * Drives a MIDP game on a 240x320 canvas. updateState loads a level in stages keyed on frameCount
 * (10, 12, 16, 20, 24). updateActors runs the per-frame actor pass and camera follow, and
 * renderScene draws the world, HUD bars, cooldown icons and a 3x3 minimap. It also holds a
 * stage-select menu, a pause screen and a timed message box. Most state is static and shared: the
 * actors array with activeCount/freeIndex/roundIndex, the per-stage flag grid collisionFlags, the
 * target tile focusIndex/focusPrev and the current tile mapHeight/mapWidth. loadMinimap must run
 * before setCursorTile and before the stage-24 spawn loop, because it allocates the grids both of
 * them index.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

//*****************************************************************************
//	静态属性
//*****************************************************************************
	public static String strPath	=	"/str";
	public static String binPath	=	"/bin";
	public static String aPath		=	"/a";
	public static String sPath		=	"/s";
	public static String mapPath	=	"/map";
	public static String iPath		=	"/i";
	public static String fPath		=	"/f";

	public boolean running;
	public boolean paused2;
	public boolean dialogOpen2;
	public boolean inBattle;
	public boolean busy;
	public boolean fading;
	public boolean initialized = false;
	public boolean dirty;

	public static Font      smallFont;
	public static Font      smallFont2;
	public static final int screenWidth;
	public static final int lineHeight;
	public static final int borderSize;
	private int currentScene2;
	public static int fontHeight2;
	public boolean active;
	public boolean animating;
	public boolean ended;
	public int frameCount = 0;

	public Actor hud, menuC;
	public static ObjectList gameData;

	/**
	 * frameCounter2 counts update frames once all heroes are down or the player has flag 4; only
	 * the frameCount 10 reset sets it back to zero.
	 */
	public static int frameCounter2, currentStage, coinTotal, energy;
	public static int gemTotal, keyTotal, level;
	/**
	 * Row (focusIndex) and column (focusPrev) of the target minimap tile; -1 in both tells
	 * loadMinimap to pick one at random.
	 */
	public static int focusIndex, focusPrev;
	public static int stepA, fadeCounter;
	public static boolean battleActive, encounter;

	public static int coins;
	public static short[] equipIds;

	public String[] itemNames = new String[10];

	public static final short[] iconOrder;
	public static short[][] tileGrid;
	/**
	 * Indexed [checkpoint][row][col]; loadMinimap creates five stage slots, and drawMinimap only
	 * draws a tile whose flag is set.
	 */
	public static boolean[][][] collisionFlags;
	/**
	 * mapCols and mapRows come from the minimap resource; mapWidth is the current column and
	 * mapHeight the current row, as set by setCursorTile.
	 */
	public static int mapCols, mapRows, mapWidth, mapHeight;
	public static Image backgroundImage;
	public static boolean cameraLocked;
	/**
	 * Top-left cell of the 3x3 minimap window, kept one cell up-left of the current tile and
	 * clamped inside the grid.
	 */
	public static int mapWidth2, mapHeight2;
	public static Actor currentScene;
	public static boolean battleFlag;
	public static short hpBase, mpBase;
	public static boolean autoSave, fullScreen;
	public static final String[] mapNames;
	public static short[] layerOrder, levelTimes;
	public static boolean[] levelUnlocked;
	public static final short[] mapOffsets;
	public byte currentSkin;
	public String caption2;
	public boolean canContinue, hasPending, hasArmor;
	public int itemCount, cursorX, cursorY;
	public Actor battleActor;
	public static final int commandCount;
	public static int battleTimer;
	public static boolean dialogOpen;
	public static boolean musicEnabled;
	public static int currentTrack, loopCount;
	public static int actorCount;
	public static short[] actorIds;
	public static short[] glyphWidths;
	public static int bits;

	public static Actor actorA;
	public static boolean actorVisible;
	public static final short[] animStartA, animStartB;
	public static boolean fadeIn, fadeOut;
	public static Image[] fxImages;
	public static Actor[] actors, enemiesC;
	/**
	 * bossIndex is how many enemiesC entries are sorted and drawn; activeCount live actors sit at
	 * the front of actors; updateActors admits roundIndex pending spawns by swapping them in from
	 * freeIndex.
	 */
	public static int bossIndex, activeCount, freeIndex, roundIndex;
	public static Actor focusObject;
	public static short configA, checkpoint;
	public static int configC, configD, bonusA, bonusB;
	public static int bonusAttack, bonusDefense;
	public static short atkBase, agility, baseSpeed, baseMagic;
	public static short costE, costF, bonusAtk, agiBonus, accessorySpeed, accessoryMagic, bonusMagic, bonusHp;
	public static short costM;
	public static short[] consumableSlots;
	public static Event[] entries;
	public static byte[] indexTable;

	public boolean alive = true;
	public static int baseline;
	public static Actor cursorSprite;
	public static boolean paused;



	/**
	 * Called once per frame while frameCount steps through a load sequence, so each heavy step
	 * runs on its own frame. At 10 it clears session globals, at 12 it resets by mode, at 16 and
	 * 20 it loads minimap, level and map, and at 24 it spawns and places actors.
	 */
	private void updateState() {
		if (frameCount==10) {
			fadeCounter = 0;
			battleActive = false;
			encounter = false;
			coins = 0;
			frameCounter2 = 0;
			gameData.clear();
			fadeOut = true;
			actorVisible = false;
			actorA = null;
			fadeIn = false;
			dialogOpen = false;
			actorVisible = false;
		}else if (frameCount==12) {
			// Three exclusive resets: dialogOpen2 clears only progress and equipment, inBattle
			// starts a fresh game, and a menu pick (battleFlag without fullScreen) enters the
			// chosen stage.
			if (dialogOpen2) {
				stepA=0;
				resetCooldowns();
				equipIds = new short[44];
			}else  if (inBattle) {
				// Zeroes both arrays from index 2 on; entries 0 and 1 keep animStartA's values and
				// are copied into animStartB.
				for (int i = 2; i < animStartA.length; i++) {
					animStartB[i] = animStartA[i] = 0;
				}
				animStartB[0] = animStartA[0];
				animStartB[1] = animStartA[1];
				stepA=0;
				resetCooldowns();
				Actor.player=null;
				configC=configD=-1;
				configA=checkpoint= 0;
				bonusAttack = bonusDefense = 0;
				atkBase = 2;
				agility = 1;
				baseSpeed = 10;
				baseMagic = 5;
				costE = 1;
				costF = 1;
				bonusAtk = agiBonus = accessorySpeed = accessoryMagic = bonusMagic = bonusHp = 0;
				costM = 2;
				currentStage=5;
				collisionFlags=null;
				equipIds = new short[44];
				
			}else if (!fullScreen && battleFlag) {
				// mpBase and hpBase were set by handleMenuInput, so configA becomes
				// levelTimes[stage] and checkpoint becomes the stage index; clearing
				// focusIndex/focusPrev makes loadMinimap choose a new target.
				configA = mpBase ;
				checkpoint = hpBase ;
				stepA = 0;
				configC = configD = -1;
				focusPrev = focusIndex= -1;
				collisionFlags = null;
				if (hpBase ==0) {
					saveProgress(1);
				}
			}
		}				
		// loadMinimap comes first so mapCols/mapRows and collisionFlags[checkpoint] exist before
		// setCursorTile and the spawn loop at step 24.
		if (frameCount==16) {
			initObjects();
			loadMinimap();			
			loadLevel(configA);
			initLevelLayout();
		}if (frameCount==20) {
			loadMap(configA);
		}if (frameCount==24) {
			// Row comes from glyphWidths[1] and column from glyphWidths[0]; the window is clamped
			// with the grid size loaded at step 16.
			setCursorTile(glyphWidths[1], glyphWidths[0]);
			for (int i = 0; i < actorIds.length; i++) {
				short a;
				loadSpriteSet(a = actorIds[i]);
			}
			updateCamera();
			bossIndex = 0;
			activeCount = 0;
			// Each actor's onLoad runs first. If the current cell was already flagged, type-12
			// actors without sprite flag 4 are forced to an odd state (state 2 becomes 3, state 3
			// stays 3) and entered. Actors with sprite flag 4 get flag 24 instead.
			for (short i =0;i<actorCount;i++) {
				actors[i].onLoad();
				Actor k = actors[i];
				if (collisionFlags[checkpoint][mapHeight][mapWidth]) {
					if (k.spriteData == null || (k.spriteData.flags & 4) == 0) {
						if (k.type == 12) {
							if (actors[i].getState() % 2 == 0) {
								k.applyAction(actors[i].getState() + 1, true);
								
							} else {
								k.applyAction(actors[i].getState(), true);
							}
							k.onEnter();
						}
					} else {
						k.setFlag(24, true);
					}
				} else if (k.hasFlag(256) && (focusIndex !=mapHeight
						||focusPrev !=mapWidth)) {
					// This happens only when the cell is unflagged, the actor has flag 256 and the
					// current tile is not the target tile.
					k.setFlag(68, true);
				}
				addToVisible(i);
				activeCount++;
			}
			// A player restored by an earlier reset is kept; a new one is spawned only when the
			// inBattle branch nulled it or none exists yet.
			if (Actor.player==null) {
				Actor.player=new Actor().spawn(0, 1, 0, 0);
			}
			setFocus(Actor.player);
			// Positions the camera on the focus object with zero velocities before any update, so
			// the first drawn frame starts on the player.
			getInstance().followX(focusObject.posX, 0, 0, true);
			getInstance().followY(focusObject.posY, 0, 0, true);
			getInstance().advanceCamera();
			loadSpriteSet(2);
			loadSpriteSet(3);
			loadSpriteSet(17);
			loadSpriteSet(13);
			loadImage(21);
			loadImage(22);
			loadImage(23);
			hud = new Actor().spawn(0, 16, 0, 0);
			menuC = new Actor().spawn(0, 3, 5, 0);
			inBattle = false;
			dialogOpen2 = false;
			animStartA[2] = 1;
			for (int i = 50; i <= 69; i++) {
				animStartA[i] = 0;
			}
			// One update pass runs before active is set, so actors and the camera are settled when
			// the level first shows.
			updateActors();
			active = true;

		}
	}
		/**
		 * Order matters: pending spawns are admitted, then type-0 actors without flag 8 update,
		 * then the player, then every other non-zero type except the player. Flag-64 actors are
		 * removed, the draw list is sorted and the camera follows. fadeIn skips the whole frame,
		 * and busy trades this frame for a scene change.
		 */
		private void updateActors() {
			System.currentTimeMillis();
			if (fadeIn) {
				return;
			} else if (busy) {
				getInstance().enterScene(34, 6, null);
				busy = false;
				return;
			}
			updateSkillStates();
			// Admits roundIndex pending actors: each slot after the live block is swapped with
			// actors[freeIndex], renumbered, and the displaced entry is reset.
			if (roundIndex > 0) {
				for (int i = 0; i < roundIndex; i++) {
					short a = (short) (i + activeCount);
					swapObjects(actors, a, freeIndex);
					actors[a].spawnId = a;
					actors[freeIndex].reset();
					freeIndex++;
				}
				activeCount += roundIndex;
				roundIndex = 0;
			}
			updateVisible();
			Actor k;
			for (int i = 0; i < activeCount; i++) {
				if ((k = actors[i]) != null && !k.hasFlag(8)) {
					if (k.type == 0) {
						k.update();
					}
				}
			}
			Actor.player.update();
			for (int i = 0; i < activeCount; i++) {
				if ((k = actors[i]).type != 0) {
					if (k != Actor.player) {
						k.update();
					}
				}
			}
			// On the first such frame onAllHeroesDown runs once. The next 20 frames sleep 90 ms
			// each, adding about 1.8 s of slow motion before normal speed resumes.
			if (allHeroesDown()) {
				if (frameCounter2 == 0) {
					onAllHeroesDown(false);
				}
				if (frameCounter2 < 20) {
					try {
						Thread.sleep(90L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				frameCounter2++;
			} else if (Actor.player.hasFlag(4)) {
				// Gives the same 20-frame, 90 ms slowdown when the player has flag 4, but without
				// the callback.
				if (frameCounter2 < 20) {
					try {
						Thread.sleep(90L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				frameCounter2++;
			}
			for (int i = 0; i < activeCount; i++) {
				if ((k = actors[i]).hasFlag(64)) {
					removeObject(k.spawnId);
				}
			}
			// Sorts the first bossIndex draw entries so renderScene's in-order loop produces the
			// layering.
			mergeSort(enemiesC, bossIndex);

			// actorA, when set, takes the camera from focusObject; vertical follow uses baseY, not
			// posY.
			if (actorA != null) {
				followX(actorA.posX, actorA.velX, actorA.slideX, false);
				followY(actorA.baseY, actorA.vertVel, actorA.accel, false);
			} else {
				followX(focusObject.posX, focusObject.velX, focusObject.slideX, false);
				followY(focusObject.baseY, focusObject.vertVel, focusObject.accel, false);
			}
			advanceCamera();
		}
		
		/**
		 * Draws world, boss bar, HUD, level digits, item slots, cooldown icons, the fadeCounter
		 * number and the minimap, in that order, so later items overlay earlier ones. The time
		 * spent drawing the background is stored as text in itemNames[5].
		 */
		private void renderScene(Graphics p0) {
			if (paused) {
				return;
			}			

			long a = System.currentTimeMillis();
			drawBackground(p0);
			long b = System.currentTimeMillis()-a;
			itemNames[5] ="drawBackground "+b;
			a = System.currentTimeMillis();

			for (int i = 0; i < bossIndex; i++) {
				Actor k = enemiesC[i];
				k.render(p0);
			}

			drawStatusBars(p0);
			hud.refreshFrame();
			hud.drawFrame(p0, 0, 0, 0, 0, false, false);

			// HP is clamped to maxHp and scaled to a 111-pixel bar: hp 50 of maxHp 200 gives
			// 50*111/200 = 27 pixels. MP uses the same scale one row lower.
			int a2 = Actor.player.hp > Actor.player.maxHp ? Actor.player.maxHp : Actor.player.hp;
			int b2 = a2 * 111 / Actor.player.maxHp;
			p0.setColor(16719648);
			p0.fillRect(37, 7, b2, 5);
			int a3 = Actor.player.mp > Actor.player.maxMp ? Actor.player.maxMp : Actor.player.mp;
			int b3 = a3 * 111 / Actor.player.maxMp;
			p0.setColor(26367);
			p0.fillRect(37, 15, b3, 5);
			// The bonus bar is 65 pixels wide at x 44: bonusA 10 of bonusB 20 fills 32 pixels.
			int a4 = bonusA > bonusB ? bonusB : bonusA;
			int b4 = a4 * 65 / bonusB;
			p0.setColor(15843584);
			p0.fillRect(127 - 83, 32, b4, 6);
			drawNumber(p0, loadImage(20), String.valueOf(Actor.player.level), "0123456789", 14, 37, borderSize, 7, 17, 1, 2);
			// A slot index of zero or less draws an empty slot instead of indexing entries.
			drawItemSlot(p0, consumableSlots[0]<=0?null:entries[consumableSlots[0]], 46, 302, true, true);
			drawItemSlot(p0, consumableSlots[1]<=0?null:entries[consumableSlots[1]], 72, 302, true, true);
			hud.drawFrame(p0, 0, 296, 1, 0, false, false);

			p0.setColor(16711680);

			// One 18x18 icon per Point3, 26 pixels apart from x 98.
			Point3[] a5 = cooldownsForWeapon();
			for (int i = 0; i < a5.length; i++) {
				Point3 k = a5[i];
				// An icon shows when MP covers cost z or while w is still below x, so a charged
				// icon the player can't afford is hidden.
				if (Actor.player.mp >= k.z || ! (k.w >= k.x)) {
					// Clip width reveals the icon in proportion to w/x: w 9 of x 18 shows the left
					// 9 pixels. The clip is then restored to the full 240x320 screen.
					int a6 = k.w * 18 / k.x;
					p0.setClip(98 + i * 26,302, a6, 18);
					p0.drawImage(loadImage(iconOrder[i]), 98 + i * 26, 302, 0);
					p0.setClip(0, 0, 240, 320);
				}
			}
			// Shows fadeCounter above 1 as digits; state 2 switches to action 1 once menuC is
			// ready.
			if (fadeCounter > 1) {
				menuC.refreshFrame();
				if (menuC.getState() == 2) {
					if (menuC.ready) {
						menuC.applyAction(1, true);
						menuC.drawSprite(p0, 70, 40, 6, false, false);
					}
				} else {
					menuC.drawSprite(p0, 70, 40, 5, false, false);
				}
				// The digit image is picked through menuC's current state, and each glyph is a
				// tenth of the image width because the strip holds "0123456789".
				Image img = fxImages[menuC.frameIndices[menuC.getState()]];
				drawNumber(p0, img, String.valueOf(fadeCounter), "0123456789", 70, 40, img.getWidth() / 10, img.getHeight(), 24,
						1, 3);
			}
			
			drawMinimap(p0);
			a = System.currentTimeMillis();

			a = System.currentTimeMillis();
		}
		
	/**
	 * An open top component with alive false takes all input. Otherwise game keys are ignored
	 * during fades, battle dialog, pause, a pending message or while configA is 0.
	 */
	private void handleGameInput() {
		if (topComponent() != null && !alive) {
			topComponent().onSelect();
			return;
		} else if (fadeIn || dialogOpen || this.running || hasPending || configA == 0) {
			return;
		} else{
			// updateKeys runs before the screen change so the same press isn't seen again by the
			// next screen.
			if(isPressed(32)) {
				updateKeys();
				this.openInventory();
			}else if (isPressed(64)) {
				updateKeys();
				this.showHelpScreen();
			}
		}

	}

	/**
	 * Tears the level down in a fixed order, ending with freeLevelAssets for the minimap
	 * resources, then asks for collection.
	 */
	private void unloadLevel2() {
		animStartA[2] = 0;
		gameData.clear();

		cursorSprite =null;
		battleActor=null;
		
		clearMapHeader();
		clearLayers();
		clearImages();
		resetObjects();
		clearObjects();
		resetCamera();
		releaseLevelData();
		unloadLevel();
		freeLevelAssets();
		System.gc();
	}
	/**
	 * Reads "/mm" plus the checkpoint. The header holds a skipped byte, the value encoding passed
	 * to readValue, two skipped shorts, then column and row counts; row-major tile values follow.
	 * tileGrid is rebuilt on every load, while collisionFlags[checkpoint] is kept if present, so
	 * flags survive reloading the same stage.
	 */
	private static void loadMinimap() {
		backgroundImage = loadImage(18);
		if (collisionFlags == null) {
			collisionFlags = new boolean[5][][];
		}

		currentScene = new Actor().spawn(0, 16, 3, 0);

		try {
			DataInputStream a = openResource("/mm"+checkpoint);
			// a2 selects how readValue decodes each tile value.
			a.readByte();
			byte a2 = a.readByte();
			a.readShort();
			a.readShort();
			mapCols = a.readShort();
			mapRows = a.readShort();
			tileGrid = new short[mapRows][mapCols];
			if (collisionFlags[checkpoint] == null) {
				collisionFlags[checkpoint] = new boolean[mapRows][mapCols];
			}

			for (int i = 0; i < mapRows; i++) {
				for (int j = 0; j < mapCols; j++) {
					tileGrid[i][j] = (short) readValue(a, a2, true);
				}
			}

			// no target tile chosen yet: pick a random marked cell
			if ((focusIndex == -1) && (focusPrev == -1)) {
				ObjectList b = new ObjectList();
				// A second layer follows with its own header; any cell byte other than 0 (it reads
				// -1 after subtracting 1) becomes a candidate target.
				a.readByte();
				a.readByte();
				a.readShort();
				a.readShort();
				a.readShort();
				a.readShort();

				for (byte i = 0; i < mapRows; i++) {
					for (byte j = 0; j < mapCols; j++) {
						byte d;
						if ((d = (byte) (a.readByte() - 1)) != -1) {
							b.add(new byte[] { i, j });
						}
					}
				}

				if (b.size > 0) {
					// randomRange is given 0 and size-1, so every candidate index is in bounds.
					byte[] e = (byte[]) b.get(randomRange(0, b.size - 1));
					focusIndex = e[0];
					focusPrev = e[1];
				}
			}

			a.close();
			indexTable=null;
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

	}

	/**
	 * Sets cameraLocked, which turns drawMinimap on or off. With p1 it flags every cell of the
	 * current stage; in both cases it flags the current tile.
	 */
	public static void revealMap(boolean cameraLocked, boolean p1) {
		GameCanvas.cameraLocked = cameraLocked;
		if (collisionFlags == null) {
			return;
		}
		if (p1) {
			for (int i = 0; i < collisionFlags[checkpoint].length; i++) {
				for (int j = 0; j < collisionFlags[checkpoint][i].length; j++) {
					collisionFlags[checkpoint][i][j] = true;
				}
			}
		}
		collisionFlags[checkpoint][mapHeight][mapWidth] = true;
	}

	/**
	 * a is the row and b the column. The window starts one cell up-left and is clamped to [0,
	 * size-3]: with 10 columns and b 9, mapWidth2 is 8, clamped to 7, showing columns 7 to 9.
	 */
	private static void setCursorTile(int a, int b) {
		mapWidth = b;
		mapHeight = a;
		mapWidth2 = b - 1;
		mapHeight2 = a - 1;
		if (mapWidth2 < 0) {
			mapWidth2 = 0;
		} else if (mapWidth2 >= mapCols - 3) {
			mapWidth2 = mapCols - 3;
		}
		if (mapHeight2 < 0) {
			mapHeight2 = 0;
		} else if (mapHeight2 >= mapRows - 3) {
			mapHeight2 = mapRows - 3;
		}
	}

	/**
	 * p2 clears the flags of all stages; otherwise only the current checkpoint's grid is cleared.
	 */
	public static void clearVisited(boolean p2) {
		if (collisionFlags == null) {
			return;
		}
		if (p2) {
			for (int i = 0; i < collisionFlags.length; i++) {
				for (int j = 0; j < collisionFlags[i].length; j++) {
					for (int k = 0; k < collisionFlags[i][j].length; k++) {
						collisionFlags[i][j][k] = false;
					}
				}
			}
		} else {
			for (int i = 0; i < collisionFlags[checkpoint].length; i++) {
				for (int j = 0; j < collisionFlags[checkpoint][i].length; j++) {
					collisionFlags[checkpoint][i][j] = false;
				}
			}
		}

	}

	/**
	 * Releases image 18 and sprite set 16, the two things loadMinimap loads, and zeroes all grid
	 * bounds.
	 */
	private static void freeLevelAssets() {
		backgroundImage = null;
		releaseImage(18);
		tileGrid = null;
		currentScene = null;
		unloadSpriteSet(16);
		releaseSpriteImages(16);
		mapCols = mapRows = mapWidth = mapHeight = mapWidth2 = mapHeight2 = 0;
	}

	/**
	 * Draws the 3x3 window at 12-pixel cells from x 202 at the top right. Tile art comes from
	 * image 18 at source x index*12 and is drawn only for flagged cells. The target and current
	 * tiles are always overlaid, from source x 108 and 96.
	 */
	private static void drawMinimap(Graphics p0) {
		if (!cameraLocked) {
			return;
		}
		final int a = 12;
		currentScene.refreshFrame();
		currentScene.drawAt(p0, 240, 0, false, false);
		int b = mapWidth2;
		int c = mapWidth2 + 2;
		int d = mapHeight2;
		int e = mapHeight2 + 2;
		if (d < 0) {
			d = 0;
		}
		if (e >= mapRows) {
			e = mapRows - 1;
		}
		if (b < 0) {
			b = 0;
		}
		if (c >= mapCols) {
			c = mapCols - 1;
		}
		p0.setColor(2368549);
		for (int i = d; i <= e; i++) {
			for (int j = b; j <= c; j++) {
				short a2;
				int a3;
				// low 12 bits: tile index + 1, high 4 bits: transform
				int b3 = ((a2 = tileGrid[i][j]) & 4095) - 1;
				int c3 = (a2 & 61440) >> 12;
				int d3 = 204 + (j * a) - mapWidth2 * a - 2;
				int e3 = 0 + (i * a) - mapHeight2 * a;
				int f = b3 * a;
				if (b3 >= 0) {
					if (collisionFlags[checkpoint][i][j]) {
						drawSprite(p0, backgroundImage, f, 0, a, a, c3, d3, e3, 0);
					}
				}
				if (focusPrev == j) {
					if (focusIndex == i) {
						a3 = 108;
						drawSprite(p0, backgroundImage, a3, 0, a, a, 0, d3, e3, 0);
					}
				}
				if (mapWidth == j) {
					if (mapHeight == i) {
						a3 = 96;
						drawSprite(p0, backgroundImage, a3, 0, a, a, 0, d3, e3, 0);
					}
				}
			}
		}
	}

	/**
	 * Clearing running ends pause; updateKeys swallows the key that resumed.
	 */
	public final void resumeGame() {
		running = false;
		this.playTrack(currentTrack, loopCount);
		this.updateKeys();
	}

	/**
	 * The text is drawn black, then white one pixel right and down, giving a shadow; anchor 17 is
	 * HCENTER|TOP.
	 */
	private void drawPauseScreen(Graphics p0) {
		fillScreen(p0, 0);
		p0.setColor(0);
		p0.drawString("游戏暂停", 120, 160, 17);
		p0.setColor(16777215);
		p0.drawString("游戏暂停", 121, 161, 17);
		drawCancelButton(p0);
	}

	private void handlePauseInput() {
		if (isPressed(64)) {
			resumeGame();
		}
	}

	/**
	 * Starts the cursor on the highest unlocked stage from 1 to 4, or on 1. It snapshots
	 * animStartA into animStartB and preloads images 26 to 34 for drawMenu.
	 */
	private void initMenu() {
		currentSkin = 1;
		for (int i = 1; i < 5; i++) {
			if (levelUnlocked[i]) {
				currentSkin = (byte) i;
			}
		}
		for (int i = 0; i < animStartA.length; i++) {
			animStartB[i] = animStartA[i];
		}
		loadImage(26);
		loadImage(27);
		loadImage(28);
		loadImage(29);
		loadImage(30);
		loadImage(31);
		loadImage(32);
		loadImage(33);
		loadImage(34);

		active = true;
	}

	private static void reloadMenu() {
		releaseAllImages();
	}

	private void handleMenuInput() {
		// The upper limit counts unlocked stages from 1 to 4: with stages 1 and 2 unlocked,
		// maxSkin is 3 and the cursor stops at 2.
		if (this.isPressed(1)) {
			byte maxSkin = 1;
			for (int i = 1; i < 5; i++) {
				if (levelUnlocked[i]) {
					maxSkin++;
				}
			}
			currentSkin++;
			if (currentSkin + 1 > maxSkin) {
				currentSkin = (byte) (maxSkin - 1);
			}
		} else if (this.isPressed(2)) {
			currentSkin--;
			if (currentSkin < 1) {
				currentSkin = 1;
			}
		} else if (isPressed(48)) {
			// Stores the stage in hpBase and its levelTimes entry in mpBase; updateState's
			// frameCount 12 branch turns these into checkpoint and configA.
			if (levelUnlocked[currentSkin]) {
				battleFlag = true;
				mpBase = levelTimes[currentSkin];
				hpBase = (short) currentSkin;
				autoSave = false;
				resetTransition();
				getInstance().enterScene(10, 7, null);
			}
		} else if (isPressed(64)) {
			this.startNewGame(false);
		}
	}

	public static void unlockItem(int a0) {
		levelUnlocked[a0] = true;
	}

	/**
	 * Each stage i draws at (mapOffsets[2i], mapOffsets[2i+1]), with layerOrder[i] copies of image
	 * 34 spaced 24 pixels apart 28 pixels below it. The selected stage gets image 33 two pixels to
	 * its left.
	 */
	private void drawMenu(Graphics p0) {
		fillScreen(p0, 0);
		p0.drawImage(loadImage(26), 0, 0, 0);
		if (levelUnlocked[0]) {
			p0.drawImage(loadImage(27), mapOffsets[0], mapOffsets[1], 0);
		}
		if (levelUnlocked[1]) {
			p0.drawImage(loadImage(28), mapOffsets[2], mapOffsets[3], 0);
		}
		if (levelUnlocked[2]) {
			p0.drawImage(loadImage(29), mapOffsets[4], mapOffsets[5], 0);
		}
		if (levelUnlocked[3]) {
			p0.drawImage(loadImage(30), mapOffsets[6], mapOffsets[7], 0);
		}
		if (levelUnlocked[4]) {
			p0.drawImage(loadImage(31), mapOffsets[8], mapOffsets[9], 0);
		}
		for (byte i = 0; i < 5; i++) {
			if (layerOrder[i] > 0) {
				for (int j = 0; j < layerOrder[i]; j++) {
					p0.drawImage(loadImage(34), mapOffsets[i * 2] + j * 24, mapOffsets[i * 2 + 1] + 28, 0);
				}
			}
			if (currentSkin == i) {
				p0.drawImage(loadImage(33), mapOffsets[i * 2] - 2, mapOffsets[i * 2 + 1], 0);
			}
		}
		p0.setColor(16777215);
		drawText(p0, mapNames[currentSkin], 120, 320 - baseline * 2, 17);
		drawText(p0, "进入", 0, 320 - baseline, 0);
		// Right-aligns the label by subtracting its measured width from the screen width.
		drawText(p0, "回仙宫", 240 - measureText("回仙宫"), 320 - baseline, 0);
	}

	/**
	 * Uses the last gameData actor with hasCollided. Its HP fills two 176-pixel rows, each worth
	 * half of maxHp. With maxHp 100 and hp 80, the top row is full and the bottom row gets
	 * 30*176/50 = 105 pixels; at hp 30 only the top row gets 105.
	 */
	private void drawStatusBars(Graphics p0) {
		Actor a = null;
		for (int i = 0; i < gameData.size; i++) {
			Actor b;
			if ((b = (Actor) gameData.get(i)).hasCollided) {
				a = b;
			}
		}
		if (a != null) {
			int a2 = 176;
			hud.drawFrame(p0, 0, 50, 2, 0, false, false);
			int b2 = a.maxHp / 2;
			int c2;
			if ((c2 = a.hp - b2) > 0) {
				b2 = c2;
			} else {
				b2 = a.hp;
			}
			int d2 = (b2 * a2) / (a.maxHp / 2);
			p0.setColor(5303296);
			if (c2 > 0) {
				p0.fillRect(19, 53, a2, 7);
				p0.fillRect(19, 63, d2, 7);
			} else {
				p0.fillRect(19, 53, d2, 7);
			}
			p0.setColor(6654423);
			p0.drawRect(19, 53, a2, 7);
			p0.drawRect(19, 63, a2, 7);
			p0.setColor(2766696);
			p0.drawRect(20, 54, a2 - 2, 5);
			p0.drawRect(20, 64, a2 - 2, 5);
		}

	}

	/**
	 * p1 adds OK/back buttons and lets key 16 close the message; p2 makes it close by itself after
	 * 31 ticks. The box is centered on the 240-pixel width, and scene 10 pins it at y 106.
	 */
	public final void showMessage(String p0, boolean p1, boolean p2) {
		hasArmor = p1;
		hasPending = true;
		caption2 = p0;
		itemCount = 0;
		canContinue = p2;
		cursorX = 240 - (smallFont2.stringWidth(caption2) + 4) >> 1;
		if (currentScene2 == 10) {
			cursorY = 106;
		} else {
			cursorY = 320 - (lineHeight + 4) >> 1;
		}
	}

	private void hideMessage() {
		caption2 = null;
		hasPending = false;
	}

	private void tickMessage() {
		if (canContinue) {
			itemCount++;
			if (itemCount > 30) {
				hideMessage();
			}
		}
	}

	/**
	 * Only a button message that doesn't close by itself can be closed by key.
	 */
	private void dismissMessage() {
		if (hasArmor) {
			if (!canContinue) {
				if (isPressed(16)) {
					hideMessage();
					updateKeys();
				}
			}
		}
	}

	/**
	 * The box is sized like showMessage's centering: text width plus 4 by lineHeight plus 4, with
	 * text inset 2 pixels.
	 */
	private void drawMessage(Graphics p0) {
		if (!hasPending) {
			return;
		} else {
			int a = smallFont2.stringWidth(caption2) + 4;
			int b = lineHeight + 4;
			p0.setColor(1118992);
			p0.fillRect(cursorX, cursorY, a, b);
			p0.setColor(16777215);
			p0.drawRect(cursorX, cursorY, a, b);
			p0.setColor(16777215);
			p0.drawString(caption2, cursorX + 2, cursorY + 2, 0);
			if (hasArmor) {
				drawOkButton(p0);
				drawBackButton(p0);
			}
		}
	}

	private void enterBattle() {
		// dialogOpen blocks handleGameInput until leaveBattle clears it.
		dialogOpen = true;
		battleTimer = 0;
		battleActor = new Actor().spawn(-1, 15, 0, 0);
	}

	private void openInventory() {
		enterScene(20, 4, null);
		this.updateKeys();
	}

	private void leaveBattle() {
		dialogOpen = false;
		battleActor = null;
		enterScene(10, 0, null);
		// Music resumes only when enabled; otherwise every track is stopped.
		if (musicEnabled) {
			playTrack(currentTrack, loopCount);
		} else {
			stopAllTracks();
		}
		this.updateKeys();
	}
}
