/*
 * Runs a full-screen game as a state machine of numbered scenes. enterScene records the target
 * scene and transition bits, and beginTransition puts the canvas into transition mode.
 * updateTransitionIn then advances a progress bar, calls exitScene for the old scene and
 * startScene for the new one, and finally switches currentScene2. Outside a transition,
 * updateScene routes input and updateMenu runs the per-frame logic, both by switching on
 * currentScene2. paint draws the matching scene, then any pending message and the stacked panels.
 * The constructor loads all data before starting a thread on this canvas, and most shared state is
 * static.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	// resource paths
	public static String strPath = "/str";
	public static String binPath = "/bin";
	public static String aPath = "/a";
	public static String sPath = "/s";
	public static String mapPath = "/map";
	public static String iPath = "/i";
	public static String tabinPath = "/tabin";
	public static String fPath = "/f";
	/**
	 * Handle to the owning connection object, kept from the constructor argument.
	 */
	public XConnection connection;
	/**
	 * While true, updateScene only calls handlePauseInput, updateMenu does nothing, and paint
	 * draws only the pause screen and returns before drawTitle.
	 */
	public boolean running;
	public boolean paused2;
	public boolean modeFlag;
	public boolean inBattle;
	public boolean optionFlag;
	public boolean ended;
	public static String lastMessage;
	/**
	 * When true, handleMainMenu ignores the confirm key entirely, so no menu item can be chosen.
	 */
	public boolean initialized = false;
	public boolean settingFlag;
	public static Font smallFont;
	public static Font smallFont2;
	public static final int screenWidth;
	public static final int lineHeight;
	public static final int borderSize;

	// scene state
	private int currentScene2;
	/**
	 * Read by paintTransition: when it is 21, the old frame is left uncleared behind the progress
	 * bar.
	 */
	private int previousScene;
	private int nextScene;
	/**
	 * Arguments of the pending scene; the dialog reads a caption at index 0 and a return scene
	 * Integer at index 1, and help reads a return scene at index 0.
	 */
	private Object[] sceneArgs;
	/**
	 * Per-scene counter zeroed by every enterScene; the sound prompt uses it as the sweep offset
	 * and scene 102 uses zero as its first-frame flag.
	 */
	public static int frameCounter3;
	/**
	 * Set by a scene's start routine (the main menu does this) to make the transition bar
	 * accelerate.
	 */
	public boolean active;
	/**
	 * True for the whole transition; during it updateScene ignores input and updateMenu only
	 * advances the transition.
	 */
	public boolean isTouch;
	public boolean fading;
	public boolean animating;
	public boolean fullscreen;
	/**
	 * Transition progress from 0 to 100; it is set to 10 when a transition begins.
	 */
	public int scrollPos = 0;
	/**
	 * Amount added to scrollPos each frame; it grows by 4 per frame once active is set.
	 */
	public int frameCounter = 1;
	public Actor currentMenu;

	// menu state
	public String caption;
	public static final int[] keyMap;
	/**
	 * Splash frame count; paintLogo switches images at 30 and 60.
	 */
	public int cursor;
	public static int keyOffset;
	public static int scrollY;
	public Actor dialogMenu;
	public static String[] texts;
	/**
	 * Main menu item index; paintMainMenu uses it as the tile frame.
	 */
	public int subSelection;
	public static final int menuItemCount;
	public static String[] helpTitles;
	public static String[] helpTexts;
	public static final int helpPageCount;
	/**
	 * Current help page, wrapped into the range 0 to helpPageCount - 1.
	 */
	public byte stateByte;
	public Actor menuA;
	public Actor hud;
	public Actor menuC;
	public static String playerName;
	public static ObjectList gameData;
	public static int currentStage;
	public static int coinTotal;
	public static int keyTotal;
	public static int level;
	public static int focusIndex;
	public static int fadeCounter;
	public static int battleTimer;
	public static int focusPrev;
	public static int cursorY;
	public static boolean battleActive;
	public static boolean dialogOpen;
	public static short[] shortTable;
	public String[] itemNames = new String[10];
	public static boolean[][][] collisionFlags;
	public static int mapWidth;
	public static int mapHeight;
	public static Image backgroundImage;
	public static int frameCounter2;
	public static boolean battleFlag;
	public String caption2;
	/**
	 * A pending message blocks the scene when hasArmor is also true; otherwise it is ticked and
	 * drawn on top of the running scene.
	 */
	public boolean hasPending;
	public boolean hasArmor;
	public int itemCount;
	public int itemIndex;
	public Actor battleActor;
	public static final String[] commandNames;
	public static final int commandX;
	public static int currentWorld;
	public static boolean drawFired;
	public static Player[] players;
	public static byte[] staticBytes;
	public static boolean musicEnabled;
	public static int currentTrack;
	public static int loopCount;
	public static final short[] animStarts;
	/**
	 * While set, both input and per-frame updates are skipped.
	 */
	public static boolean fadeIn;
	private boolean hasTarget = false;
	public byte dirByte;
	public byte dirY;
	public static String[] itemTitles;
	public static short[] saveLevels;
	public static long[] itemTimes;
	public static boolean[] saveExists;
	public static long[] startTimes;
	/**
	 * Panel stack: paint draws entries 0 to componentCount - 1 in order, and input goes only to
	 * topComponent().
	 */
	public Panel[] components = new Panel[4];
	public int componentCount;
	private String[] wrappedLines;
	public static int baseline;
	public static boolean paused;
	public Actor hudActor;
	public Image hudImage;
	/**
	 * Scene restored when the exit prompt in scene 100 is declined.
	 */
	public int hudIndex;

	/**
	 * Returns the canvas stored on XConnection, not necessarily this instance.
	 */
	public static GameCanvas getInstance() {
		return XConnection.canvas;
	}

	// -----------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------

	public GameCanvas(XConnection xc) {
		setFullScreenMode(true);
		this.connection = xc;

		probeMessageClass();

		// initialized is true only if probeMessageClass left lastMessage null; that state locks
		// the main menu's confirm key.
		initialized = (lastMessage == null);
		animStarts[0] = 1;
		loadItemData();
		loadImageNames();
		loadSounds();
		// A failure here is only printed, so construction still finishes and the thread still
		// starts.
		try {
			loadStringTable(fPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Started last so the game loop never runs before the tables and sounds above are loaded.
		new Thread(this).start();
	}

	public final void enterScene(int nextScreen, int transition,
			Object[] args) {
		// Transition bits, traced: 7 fades, exits the old scene and starts the new one; 6 exits
		// and starts without a fade; 4 only starts, so the old scene keeps its resources; 2 only
		// exits, so the target's start routine is skipped.
		updateKeys();
		frameCounter3 = 0;
		nextScene = nextScreen;
		previousScene = currentScene2;
		sceneArgs = args;
		// transition flags: 1 = fading, 2 = exit the old scene, 4 = start the new scene
		fading = (transition & 1) != 0;
		animating = (transition & 4) != 0;
		fullscreen = (transition & 2) != 0;
		beginTransition();
	}

	// -----------------------------------------------------------------------
	// Screen lifecycle — start
	// -----------------------------------------------------------------------

	private void startScene() {
		paused = false;
		try {
			// Dispatches on nextScene, not currentScene2, because this runs mid-transition before
			// the switch. An exception is printed and the transition still completes.
			switch (nextScene) {
			case 1:
				startLogo();
				break;
			case 2:
				initSoundPrompt();
				break;
			case 4:
				initMainMenu();
				break;
			case 5:
				showCredits();
				break;
			case 6:
				initHelp();
				break;
			case 10:
				updateState();
				break;
			case 20:
				enterBattle();
				break;
			case 21:
				initMenu();
				break;
			case 22:
				showItemMenu();
				break;
			case 34:
				break;
			case 36:
				setDialogText();
				return;
			default:
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void exitScene(int screen) {
		switch (screen) {
		case 1:
			leaveSplash();
			break;
		case 4:
			exitMainMenu();
			break;
		case 5:
			releaseText();
			break;
		case 6:
			exitHelp();
			break;
		case 10:
			unloadLevel2();
			break;
		case 21:
			reloadMenu();
			break;
		case 22:
			restartMusic();
			break;
		case 36:
			clearDialogText();
			break;
		default:
			break;
		}
		// Requests collection right after a scene drops its images and text.
		System.gc();
	}

	private void updateScene() {
		// Priority order: pause, then transition, then blocking message, then fadeIn, then the top
		// panel, and only then the scene's own handler.
		updateKeyState();
		if (running) {
			handlePauseInput();
			return;
		} else {
			if (isTouch)
				return;

			if (hasPending && hasArmor) {
				dismissMessage();
				return;
			}
			if (fadeIn)
				return;
			Panel activePanel = topComponent();
			if (activePanel != null) {
				topComponent().onSelect();
				return;
			}
			switch (currentScene2) {
			case 2:
				handleOptions();
				break;
			case 1:
				break;
			case 6:
				handleHelp();
				break;
			case 5:
				handleCredits();
				break;
			case 4:
				handleMainMenu();
				break;
			case 10:
				handleGameInput();
				break;
			case 21:
				handleMenuInput();
				break;
			case 22:
				checkPlayerLoaded();
				break;
			case 20:
				handleMenuInput2();
				break;
			case 34:
				handleExitConfirm();
				break;
			case 36:
				handleDialogInput();
			}
			return;
		}
	}

	private void updateMenu() {
		// While a transition runs, only the transition advances; scene logic resumes on the frame
		// it completes.
		if (isTouch) {
			updateTransitionIn();
			return;
		} else {
			if (running)
				return;
			if (fadeIn)
				return;
			if (hasPending && hasArmor) {
				tickMessage();
				return;
			}
			switch (currentScene2) {
			case 1:
				updateSplash();
				break;
			case 2:
				updateSoundPrompt();
				break;
			case 4:
				tickAnim();
				break;
			case 10:
				updateActors();
				break;
			case 5:
				updateCredits();
				break;
			case 6:
				updateLevelSelectKeys();
				break;
			}
			// A non-blocking message ticks after the scene so both advance in the same frame.
			if (hasPending && !hasArmor) {
				tickMessage();
			}
			return;
		}
	}

	public final void paint(Graphics g) {
		g.setFont(smallFont2);
		// The clip is reset at the start of every frame so that a clip left by an earlier frame,
		// such as the prompt's sweep strip, cannot cut this frame.
		g.setClip(0, 0, 240, 340);
		if (isTouch) {
			if (fading) {
				paintTransition(g);
			}
		} else {
			if (running) {
				drawPauseScreen(g);
				return;
			} else {
				if (hasPending && hasArmor)
					drawMessage(g);
				else {
					switch (currentScene2) {
					case 1:
						paintLogo(g);
						break;
					case 2:
						paintOptions(g);
						break;
					case 6:
						paintHelp(g);
						break;
					case 5:
						paintCredits(g);
						break;
					case 4:
						paintMainMenu(g);
						break;
					case 20:
						drawMusicMenu(g);
						break;
					case 21:
						drawMenu(g);
						break;
					case 10:
						if (hasTarget) {
							// The scene is shifted by the offset and shifted back, so overlays
							// drawn later stay in place.
							g.translate(dirByte, dirY);
							renderScene(g);
							g.translate(-dirByte, -dirY);
						} else {
							renderScene(g);
						}
						break;
					case 22:
						paintMap(g);
						break;
					case 36:
						paintDialog(g);
						break;
					case 34:
						paintSplash(g);
						break;
					case 100:
						g.setColor(0);
						g.fillRect(0, 0, 240, 320);
						g.setColor(16777215);
						g.drawString("确认退出", 240 / 2, 320 / 2, 17);
						g.drawString("否", 240 - 240, 320 - g.getFont().getHeight(),
								0);
						g.drawString("是", 240 - 0, 320 - g.getFont().getHeight(),
								24);
						// Any key in mask 112 answers the prompt; bit 64 moves to scene 101 with
						// the "/last" image, and any other key returns to hudIndex and resumes the
						// current track.
						if (isPressed(112)) {
							if (isPressed(64)) {
								currentScene2 = 101;

								try {
									hudImage = Image.createImage("/last");
								} catch (IOException e1) {
									e1.printStackTrace();
								}

							} else {
								currentScene2 = hudIndex;
								playTrack(currentTrack, -1);
							}

							updateKeys();
						}
						break;
					case 101:
						g.setColor(0);
						g.fillRect(0, 0, 240, 320);
						g.setColor(16777215);
						g.drawImage(hudImage, 240 / 2, 320 / 2, 3);
						g.drawString("更多精彩游戏", 240 / 2, 320 / 2 - 16, 17);
						g.drawString("尽在游戏频道", 240 / 2, 320 / 2 + 9, 17);
						g.drawString("wap.games.example", 240 / 2, 320 / 2 + 32, 17);
						g.drawString("确定", 240 - 240, 320 - g.getFont().getHeight(),
								0);
						g.drawString("退出", 240 - 0, 320 - g.getFont().getHeight(),
								24);
						if (isPressed(112)) {
							if (isPressed(64)) {
								paused2 = true;
							} else {
								openWebsite();
							}

							updateKeys();
							hudActor.setAnimation(2, true, true);
						}
						break;
					case 102:
						// On the first frame the sprite set is loaded and the actor is spawned
						// centred; setting frameCounter3 to 1 keeps this from repeating.
						if (frameCounter3 == 0) {
							loadSpriteSet(19);
							hudActor = new Actor().spawn(-1, 19, 0,
									0);
							hudActor.posX = 240 / 2;
							hudActor.baseY = 320 / 2;
							frameCounter3 = 1;
						}
						hudActor.refreshFrame();
						if (hudActor.ready) {

							// Animation states drive the flow: state 0 moves to 1, state 1 waits
							// for a key, and state 2 releases player 4 and opens the main menu.
							if (hudActor.getState() == 0) {
								hudActor.setAnimation(1, true, true);

							} else if (hudActor.getState() == 2) {
								try {
									players[4].stop();
									players[4].close();
									players[4] = null;
								} catch (Exception ex1) {
									ex1.printStackTrace();
								}
								hudActor = null;
								clearImages();
								enterScene(4, 7, null);
								return;
							}
						}
						frameCounter3++;
						fillScreen(g, 0);

						hudActor.drawAt(g, hudActor.posX, hudActor.baseY, false, false);

						// Bit 64 turns music off; any other key in mask 112 turns it on and starts
						// sound 4. Either choice plays animation 2, which leads to the exit above.
						if (hudActor.getState() == 1 && isPressed(112)) {
							if (isPressed(64)) {
							    musicEnabled = false;
							} else {
							    musicEnabled = true;
								loadSound(4);
								try {
									players[4].start();
								} catch (Exception ex2) {
								}
							}

							updateKeys();
							hudActor.setAnimation(2, true, true);

						}
						break;
					default:
						break;
					}
					if (hasPending && !hasArmor) {
						drawMessage(g);
					}
					// Panels are drawn after the scene, so later entries appear above earlier
					// ones.
					for (int dx = 0; dx < componentCount; dx++) {
						components[dx].paint(g);
					}
				}
			}
		}
		// Drawn on every path except the pause screen, including during transitions.
		drawTitle(g);
	}

	// -----------------------------------------------------------------------
	// Screen transition
	// -----------------------------------------------------------------------

	private void beginTransition() {
		// The bar starts at 10 with a step of 1, and active stays false until the new scene's
		// start routine sets it.
		resetTransition();
		stopAllTracks();
		active = false;
		isTouch = true;
		scrollPos = 10;
		frameCounter = 1;
	}

	private void clearSceneSprite() {
		currentMenu = null;
		releaseSpriteImages(11);
		unloadSpriteSet(11);
	}

	private void updateTransitionIn() {
		if (fullscreen) {

			// Runs the old scene's exit only once, because fullscreen is cleared right after.
			exitScene(currentScene2);
			fullscreen = false;
		}

		loadSpriteSet(11);
		currentMenu = new Actor();
		currentMenu.spawn(0, 11, 0, 0);

		// Without a fade the new scene starts at once and scrollPos jumps to 100, so the
		// transition ends this same frame.
		if (!fading) {
			if (animating)

			{
				startScene();

			}

			scrollPos = 100;
		} else {

			// With a fade, scrollPos starts at 10, which is already above 5, so startScene runs on
			// the first frame.
			if (scrollPos > 5 && animating) {
				if (!active) {

					startScene();
				}
			}
		}

		// Trace when startScene sets active: the step goes 5, 9, 13, 17, 21, 25 and scrollPos goes
		// 15, 24, 37, 54, 75, then 100, so the bar fills in six frames. Without active it creeps
		// by 1 per frame.
		if (active) {
			frameCounter += 4;
		}
		scrollPos += frameCounter;

		if (scrollPos >= 100) {
			scrollPos = 100;

			active = true;
			fading = false;
			isTouch = false;
			// The switch happens only here; clearSceneSprite drops the bar sprite, and updateMenu
			// gives the new scene its first tick at once.
			currentScene2 = nextScene;
			scrollPos = 0;
			animating = false;
			fullscreen = false;
			clearSceneSprite();
			updateMenu();
		}
	}

	private void paintTransition(Graphics g) {
		if (previousScene != 21) {
			fillScreen(g, 0);
		}

		if (currentMenu != null) {

			currentMenu.drawAt(g, 240 / 2, 260, false,
					false);
			// progress bar: the uncovered part grows from the left
			int barWidth = 240 / 2 * scrollPos / 100;
			g.fillRect(60 + barWidth, 274, 240 / 2 - barWidth, 14);
		}

	}

	// -----------------------------------------------------------------------
	// Dialog
	// -----------------------------------------------------------------------

	private void setDialogText() {
		// The caption decides which branch handleDialogInput and paintDialog take, because both
		// compare it with literal strings.
		caption = sceneArgs[0].toString();
	}

	private void clearDialogText() {
		caption = null;
	}

	private void handleDialogInput() {
		if (caption.equals("回主菜单")) {
			if (isPressed(64)) {
				getInstance().enterScene(
						((Integer) sceneArgs[1]).intValue(), 2, null);
				updateKeys();
			} else if (isPressed(32)) {
				// exitScene(10) is called directly because the transition's exit step will run for
				// the current scene, which is this dialog (36), not the level.
				leaveBattle();
				exitScene(10);
				getInstance().enterScene(4, 7, null);
				updateKeys();
			}
		} else
		if (caption.equals("更多游戏"))
		{
			if (isPressed(32))
			{
				getInstance().enterScene(((Integer)sceneArgs[1]).intValue(), 2, null);
				updateKeys();
			}
			else
			if (isPressed(64))
			{
				hideMessage();
				try{
					hudImage = Image.createImage("/last");
				}catch(IOException e){
					e.printStackTrace();
				}
				openWebsite();
				updateKeys();
			}
        } else
        {
        	if (isPressed(16))
        	{
        		getInstance().enterScene(((Integer)sceneArgs[1]).intValue(), 2, null);
        		updateKeys();
        	}
        }
	}

	private void paintDialog(Graphics g) {
		if (caption.equals("更多游戏")) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			// The two lines are centred as a block: with lineHeight 20 they land at y 140 and 170.
			g.drawString("是否退出游戏", 240 / 2, (320 - lineHeight * 2) >> 1, 17);
			g.drawString("并激活联网？", 240 / 2, ((320 - lineHeight) >> 1) + lineHeight, 17);
			g.drawString("否", 240 - 240, 320 - g.getFont().getHeight(), 0);
			g.drawString("是", 240 - 0, 320 - g.getFont().getHeight(), 24);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			g.drawString(caption, 240 / 2, (320 - lineHeight) >> 1, 17);
			drawOkButton(g);
			drawBackButton(g);
		}
	}

	// -----------------------------------------------------------------------
	// Screen 1 (splash)
	// -----------------------------------------------------------------------

	private void startLogo() {
		preloadImages(keyMap);
		cursor = 0;
	}

	private static void leaveSplash() {
		releaseImages(keyMap);
	}

	private void updateSplash() {
		cursor++;
		// 91 frames in all: image 19 for frames 0 to 29, image 25 to 59, then image 4, and then
		// the sound prompt opens with transition 6.
		if (cursor > 90) {
			enterScene(2, 6, null);
		}
	}

	private void paintLogo(Graphics g) {
		fillScreen(g, 16777215);
		if (cursor < 30) {
			g.drawImage(loadImage(19), 240 / 2, 320 / 2, 3);
		} else if (cursor < 60) {
			g.drawImage(loadImage(25), 240 / 2, 320 / 2, 3);

		} else {
			fillScreen(g, 16777215);
			g.drawImage(loadImage(4), 240 / 2, 320 / 2, 3);
		}
	}

	// -----------------------------------------------------------------------
	// Screen 2 (sound options)
	// -----------------------------------------------------------------------

	private static void initSoundPrompt() {
		// Centres the prompt horizontally by its measured width and vertically by baseline.
		keyOffset = (240 - measureText("打开背景音乐?")) >> 1;
		scrollY = (320 - baseline) >> 1;
	}

	private static void updateSoundPrompt() {
		// The sweep moves 4 pixels per frame across the text width and then wraps; for a width of
		// 100 it goes 0, 4, …, 96, 100, then 0.
		if (frameCounter3 != -1 && frameCounter3 < measureText("打开背景音乐?")) {
			frameCounter3 += 4;
		} else {
			frameCounter3 = 0;
		}
	}

	private void paintOptions(Graphics g) {
		fillScreen(g, 0);
		g.setColor(11184640);
		drawTextAligned(g, "打开背景音乐?", keyOffset, scrollY, 0, true, true);
		// highlight strip sweeping across the prompt
		g.setClip(keyOffset + frameCounter3, scrollY, 4, 320);
		g.setColor(16777215);
		drawText(g, "打开背景音乐?", keyOffset, scrollY, 0);
		g.setClip(0, 0, 240, 320);
		drawOkButton(g);
		drawCancelButton(g);
	}

	private void handleOptions() {
		// Either choice records the music setting and enters the main menu with transition 6 (exit
		// and start, no fade).
		if (isPressed(48)) {
			musicEnabled = true;
			enterScene(4, 6, null);
		} else if (isPressed(64)) {

			musicEnabled = false;
			enterScene(4, 6, null);
		}
	}

	// -----------------------------------------------------------------------
	// Main menu
	// -----------------------------------------------------------------------

	private void initMainMenu() {
		loadSkills();
		loadItems();
		initCooldowns();
		checkSaveExists(0);
		checkSaveExists(1);
		loadProgress(0);
		loadProgress(1);
		loadImage(0);
		loadImage(1);
		loadImage(2);

		subSelection = 0;
		// When ended is set, the cursor starts on item 1.
		if (ended) {
			subSelection = 1;
		}

		dialogMenu = new Actor().spawn(0, 43, 0, 0);
		playTrack(0, -1);
		// Setting active makes the entry transition accelerate.
		active = true;
	}

	private void exitMainMenu() {
		clearImages();
		dialogMenu = null;
		releaseImage(0);
		releaseImage(1);
		releaseImage(2);
		stopTrack(0);
	}

	private static void tickAnim() {
		frameCounter3++;
	}

	private void paintMainMenu(Graphics g) {
		fillScreen(g, 0);
		dialogMenu.refreshFrame();
		dialogMenu.drawAt(g, 0, 0, false, false);
		drawTile(g, subSelection, loadImage(1), 240 / 2,
				285, 0, 17, 56, 14);
		// Item 5 shows an extra tile for the music state; item 1 shows a tile from image 3 when
		// ended is false.
		if (subSelection == 5) {
			if (musicEnabled) {

				drawTile(g, 0, loadImage(2), 240 / 2, 285, 0, 0,
						28, 14);
			} else {

				drawTile(g, 1, loadImage(2), 240 / 2, 285, 0, 0,
						28, 14);
			}
		}
		if (subSelection == 1 && !ended) {
			drawTile(g, 0, loadImage(3), 240 / 2, 285, 0, 17,
					56, 14);
		}

		drawOkButton(g);
	}

	private void handleMainMenu() {
		// Up and down wrap around: moving up from 0 gives menuItemCount - 1, and moving down from
		// the last item gives 0.
		if (isPressed(5)) {
			subSelection--;
			if (subSelection < 0) {
				subSelection = menuItemCount - 1;
			}
		}
		if (isPressed(10)) {
			subSelection++;
			if (subSelection > menuItemCount - 1) {
				subSelection = 0;
			}
		}
		if (isPressed(48)) {
			if (initialized) {
				return;
			}
			switch (subSelection) {
			case 0:

				if (ended) {
					showConfirmDialog(this, "警告", "已经有存档，重新游戏将会覆盖旧存档确定继续？", -1, 0, true, null, "newGame");
				} else {
					// A new game clears both save slots and the save metadata arrays and stamps
					// both start times before entering the level with the full transition.
					getInstance().inBattle = true;
					itemTitles = new String[2];
					saveLevels = new short[2];

					itemTimes = new long[2];

					saveExists = new boolean[2];

					deleteProgress(0);
					deleteProgress(1);

					startTimes[0] = startTimes[1] = System.currentTimeMillis();

					getInstance().enterScene(10, 7, null);
				}
				break;
			case 1:
				if (ended) {
					showSaveMenu(this, false);
				}
				break;
			case 2:
				// Help, the dialog and credits open with transition 4, so the menu is not exited;
				// they return with transition 2, which exits them without re-running initMainMenu.
				enterScene(6, 4, null);
				break;
			case 3:
				enterScene(36, 4, new Object[] { "更多游戏",
						new Integer(currentScene2) });
				break;
			case 4:
				enterScene(5, 4, null);
				break;
			case 5:
				// Toggles music in place; turning it on resumes the current track with the stored
				// loop count.
				musicEnabled = !musicEnabled;
				if (musicEnabled) {
					playTrack(currentTrack, loopCount);
				} else {
					stopAllTracks();
				}
				break;
			case 6:
				resetScroll();
				break;
			default:
				break;
			}
		}
	}

	// -----------------------------------------------------------------------
	// Screen 5 (credits)
	// -----------------------------------------------------------------------

	private void showCredits() {
		setText(
				"运营商：样例互动网络公司^简称：样例互动 ^客服邮箱：service@support.example^客服电话：010_00000000",
				16777215, 0, 240 - 4, 320 - 20, lineHeight, false, false);
	}

	private void releaseText() {
		wrappedLines = null;
		System.gc();
	}

	private void handleCredits() {
		if (isPressed(64)) {
			enterScene(4, 2, null);
			playTrack(currentTrack, loopCount);
		} else {
			scrollByKeys();
		}
	}

	private void updateCredits() {
		autoScrollStep();
	}

	private void paintCredits(Graphics g) {
		fillScreen(g, 0);
		drawWrappedText(g, 0, 0);
		drawBackButton(g);
	}

	// -----------------------------------------------------------------------
	// Screen 6 (help)
	// -----------------------------------------------------------------------

	private void initHelp() {
		stateByte = 0;
		setText(helpTexts[stateByte], 16777215, 0, 240 - 8, 262,
				lineHeight, false, false);
		menuA = new Actor().spawn(0, 15, 21, 0);
	}

	private void exitHelp() {
		wrappedLines = null;
		menuA = null;
		System.gc();
	}

	private void handleHelp() {
		if (isPressed(64)) {
			if (sceneArgs != null) {
				// Returns to the scene passed in sceneArgs[0] if one was given, otherwise to the
				// main menu.
				enterScene(((Integer) sceneArgs[0]).intValue(), 2, null);
			} else {
				enterScene(4, 2, null);
			}
			updateKeys();
		} else if (isPressed(1)) {
			stateByte--;
			if (stateByte < 0) {
				stateByte = (byte) (helpPageCount - 1);
			}
			// Every page change re-wraps that page's text into wrappedLines.
			setText(helpTexts[stateByte], 16777215, 0, 240 - 8,
					262, lineHeight, false, false);
		} else if (isPressed(2)) {
			stateByte++;
			if (stateByte > helpPageCount - 1) {
				stateByte = 0;
			}
			setText(helpTexts[stateByte], 16777215, 0, 240 - 8,
					262, lineHeight, false, false);
		} else {
			scrollByKeys();
		}
	}

	private void updateLevelSelectKeys() {
		autoScrollStep();
	}

	private void paintHelp(Graphics g) {
		fillScreen(g, 0);
		menuA.drawAt(g, 240 / 2, 320 / 2, false, false);
		g.setColor(16777215);
		g.drawString(helpTitles[stateByte], 240 / 2, 16, 17);
		drawWrappedText(g, 4, 38);
		drawBackButton(g);
	}

	// -----------------------------------------------------------------------
	// Screen 34 (confirm / exit)
	// -----------------------------------------------------------------------

	private void handleExitConfirm() {
		// Any key in mask 112 calls startNewGame(false).
		if (isPressed(112)) {
		    startNewGame(false);
		}
	}

	private void paintSplash(Graphics g) {
		g.drawImage(loadImage(5), 240 / 2, 320 / 2, 3);
		drawBackButton(g);
	}

}
