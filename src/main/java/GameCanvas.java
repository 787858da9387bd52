/*
 * Holds the shared state of a game canvas and builds its constant tables. These cover resource
 * folder paths, fonts, menu and help text, map and camera fields, sound settings, script buffers,
 * player statistics, save-slot records and dialog layout. Most fields are static, so all users of
 * the class share one copy, while the instance fields cover input, overlays, screen effects and
 * scrolling text. The static initializer has a required order: it picks the font first, measures a
 * glyph to get FONTWIDTH and FONTHIGHT, and only then derives the menu and dialog geometry from
 * those sizes against a fixed height of 320. Instance field initializers also run in source order,
 * and shakeOffsets depends on that.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.game.Sprite;


/**
 * Declared final, so it cannot be subclassed; as a MIDP Canvas that also implements Runnable, one
 * instance can both be shown on screen and be handed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    //资源路径
    public static String strPath = "/str";
    /**
     * Like strPath above, every folder path starts with '/' and is a non-final static, so
     * reassigning one changes the folder for every later lookup that reads it.
     */
    public static String binPath = "/bin";
    public static String animPath = "/a";
    public static String soundPath = "/s";
    public static String mapPath = "/map";
    public static String imagePath = "/i";
    public static String tableBinPath = "/tabin";
    public static String itemBinPath = "/itbin";
    public static String floorPath = "/f";
    public XConnection connection;
    public boolean isOver;
    public boolean gamePaused;
    public boolean isPause;
    public boolean isPauseing;
    public boolean gameOverPending;
    public boolean isLoading;
    public static String lastMessage;
    public boolean isReady = false;
    public boolean isRepaint;
    public static Font fontS;
    public static Font fontM;
    /**
     * FONTWIDTH, FONTHIGHT and FONTDIS are blank static finals: each must be assigned exactly once
     * in the static block below, and the compiler rejects any reordering that reads one before it
     * is set.
     */
    public static final int FONTWIDTH;
    public static final int FONTHIGHT;
    public static final int FONTDIS;
    private int keyInState;
    private int pressedKey;
    private int keyRepeatCount;
    private Object[] eventArgs;
    public static int gameState;
    public boolean menuShown;
    public boolean dialogShown;
    public boolean helpShown;
    public boolean mapShown;
    public boolean tipShown;
    public int menuIndex = 0;
    public int helpPage = 1;
    public Actor player;
    public String dialogText;
    public static final int[] SPLASH_FRAMES;
    public int splashFrame;
    public static int transitionProgress;
    public static int tickCount;
    public Actor talkTarget;
    //主菜单
    public static String[] mainMenuItems;
    public int mainMenuIndex;
    /**
     * Copied from mainMenuItems.length once at class init; mainMenuItems is not final, so
     * replacing that array later leaves this count at the old value of seven.
     */
    public static final int MAIN_MENU_COUNT;
    //帮助标题及内容
    public static String[] helpTitles;
    public static String[] helpTexts;
    /**
     * Taken from helpTitles.length, so helpTexts has to keep the same number of entries (three)
     * for one help index to be valid in both arrays.
     */
    public static final int HELP_COUNT;
    public byte helpIndex;
    public Actor currentTarget;
    public Actor lastTarget;
    public Actor focusActor;
    public static String gameTitle;
    public static ObjectList bosses;
    public static int viewWidth;
    public static int viewHeight;
    public static int gridCol;
    public static int gridRow;
    public static int tileCols;
    public static int tileRows;
    public static int mapIndex;
    public static int nextMapIndex;
    public static int doorIndex;
    public static int spawnX;
    public static int spawnY;
    public static boolean mapLoaded;
    public static boolean mapChanged;
    public static int monsterCount;
    public static short[] playerAttributes;
    /**
     * Always exactly ten slots; the reference is not final, but the array is created here with
     * every slot null.
     */
    public String[] infoLines = new String[10];
    /**
     * Final only fixes the array reference; the four tile values themselves can still be
     * overwritten at runtime.
     */
    public static final short[] SKILL_ICON_IDS;
    public static short[][] mapLayers;
    public static boolean[][][] collisionMaps;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static Image miniMapImage;
    public static boolean miniMapReady;
    public static int miniMapX;
    public static int miniMapY;
    public static Actor cameraTarget;
    public static boolean stageCleared;
    public static short doorX;
    public static short doorY;
    public static boolean bossDefeated;
    public static boolean portalOpen;
    //关卡名称
    public static final String[] STAGE_NAMES;
    /**
     * stageStars, stageMapIds and stageUnlocked are all created with five entries, matching
     * STAGE_NAMES, so one stage index addresses all four arrays.
     */
    public static short[] stageStars;
    public static short[] stageMapIds;
    public static boolean[] stageUnlocked;
    public static final short[] MAP_ENTRY_POINTS;
    public byte systemMenuIndex;
    public String tipText;
    public boolean systemMenuShown;
    public boolean confirmShown;
    public boolean saving;
    public int tipTimer;
    public int tipX;
    public int tipY;
    public Actor talkingNpc;
    //系统菜单
    public static final String[] SYSTEM_MENU_ITEMS;
    /**
     * The four system menu constants are computed in the static block from SYSTEM_MENU_ITEMS and
     * the font metrics, so they follow the item count automatically.
     */
    public static final int SYSTEM_MENU_COUNT;
    public static final int SYSTEM_MENU_TOP;
    public static final int SYSTEM_MENU_WIDTH;
    public static final int SYSTEM_MENU_HEIGHT;
    public static int volume;
    public static boolean soundOn;
    public static Player[] players;
    /**
     * Filled with five standard MIME type strings in the static block, one per supported audio
     * format.
     */
    public static String[] mimeTypes;
    public static byte[] soundTypes;
    public static boolean soundLoaded;
    public static int currentSound;
    /**
     * playingSound and nextSound start at -1, outside any array index, while currentSound starts
     * at 0.
     */
    public static int playingSound;
    public static int nextSound;
    public static final String[] TEXTS;
    public static int textCount;
    public static byte[] scriptData;
    public static int scriptPos;
    public static int scriptLength;
    public static short[] scriptStack;
    public static short[] scriptVars;
    public static int scriptStackTop;
    public static short[] eventFlags;
    public static int eventIndex;
    public static int eventCount;
    public static short[] npcIds;
    public static short[] npcPositions;
    public static short[][] npcData;
    public static byte[][][] actionFrames;
    public static Actor hitActor;
    public static boolean scriptRunning;
    /**
     * Final array references of 100 shorts each; their contents start at zero and remain writable.
     */
    public static final short[] TASK_STATES;
    public static final short[] SAVED_TASK_STATES;
    public static int taskCount;
    public static short[][][] animationData;
    public static short[] frameData;
    /**
     * Set to 5 in the static block, while loadStep starts at 0 and firstLoad at true.
     */
    private static int loadStepCount;
    public static boolean loadingDone;
    public static boolean firstLoad;
    private static int loadStep;
    public static Actor mainActor;
    public static Image[] actorImages;
    public static short[] imageIds;
    public static Animation[] animations;
    public static int animationCount;
    public static int[] animationIds;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] monsters;
    public static Actor[] npcs;
    public static int aliveMonsterCount;
    public static int npcCount;
    public static int actorPoolSize;
    public static int killCount;
    public static int comboTimer;
    /**
     * comboCounting runs the combo window that comboTimer times; actorsFrozen stops every actor
     * update but the player's.
     */
    public static boolean comboCounting;
    public static boolean actorsFrozen;
    /**
     * Rows of shakeOffsets that shake takes: SHAKE_VERTICAL for an attack's vertical shake,
     * SHAKE_HORIZONTAL for a sideways bounce off the screen edge.
     */
    public static final int SHAKE_VERTICAL = 0;
    public static final int SHAKE_HORIZONTAL = 1;
    public static Actor lockedTarget;
    private int shakeX;
    private int shakeY;
    private int shakeTime;
    private int fadeAlpha;
    private static int fadeStep;
    private int flashTime;
    private int scrollX;
    private static int promptY;
    /**
     * Both scroll speeds start at 30 per instance and are private, so only this class can change
     * them.
     */
    private int scrollSpeedX = 30;
    private int scrollSpeedY = 30;
    public int screenX;
    public int screenY;
    public static int hp;
    public static int maxHp;
    public static int mp;
    public static int maxMp;
    public static int exp;
    public static int maxExp;
    private int hpBarWidth;
    private int mpBarWidth;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    private boolean clipSet = false;
    private int dragX;
    private int dragY;
    public static int pageIndex;
    public static int pageCount;
    private int shakeStep = 4;
    public byte direction;
    public static int framesSincePress;
    /**
     * Instance fields initialize in textual order, so shakeStep is already 4 when this array is
     * built, giving {0,4}, {4,0} and {4,-4}. If shakeStep were declared below this line, every
     * nonzero entry would be 0. Later changes to shakeStep do not update the array.
     */
    private int[][] shakeOffsets = {{0, shakeStep}, {shakeStep, 0}, {shakeStep, -shakeStep}};
    public static int itemCursor;
    public static int itemScroll;
    public static boolean entryFacing;
    public static short[][][] itemData;
    public static Image[] itemIcons;
    public static byte[] itemCounts;
    public static boolean itemsLoaded;
    public static int selectedItem;
    public static short[] killsByType;
    public static short[] equipLevels;
    public static byte[] materialCounts;
    public static byte[] pillCounts;
    public static byte[] shortcutItems;
    public static Image iconSheet;
    public static int savedMaxMp;
    public static int attack;
    public static int defense;
    public static int agility;
    public static int luck;
    public static int attributePoints;
    public static int gold;
    public static int lifePills;
    public static int fixPills;
    public static int starKeyItem;
    public static int poundKeyItem;
    public static int skillPoints;
    public static int immortalPower;
    public static short[] questIds;
    public static short[] questStates;
    //两个存档的信息
    public static String[] saveNames;
    /**
     * All five save-slot arrays are sized 2 in the static block, one entry per slot, and share the
     * same slot index; saveExists starts all false.
     */
    public static short[] saveLevels;
    public static long[] savePlayTimes;
    public static boolean[] saveExists;
    public static long[] saveTimes;
    /**
     * Seeded from System.currentTimeMillis() at class init, so each run produces a different
     * sequence.
     */
    public static Random random;
    public static String[] npcNames;
    public static String[] dialogLines;
    public static short[][] dialogData;
    public static ObjectList actorList;
    public static short dialogIndex;
    public static short dialogLine;
    public static int selectedNpc;
    public static int selectedQuest;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static int playerFrame;
    public static int playerAction;
    public static int playerSpeed;
    public static short baseAttack;
    public static short baseDefense;
    public static short baseHp;
    public static short baseMp;
    public static short hpPerLevel;
    public static short mpPerLevel;
    public static int totalAttack;
    public static short defenseBonus;
    public static short hpBonus;
    public static short mpBonus;
    public static short speedBonus;
    public static short critBonus;
    public static short pointsPerLevel;
    public static int expBase;
    public static Event[] equippedItems;
    public static short[] skillLevels;
    public static MapLayer[] layers;
    public static Event[] allEquipments;
    public static Tile[][] tiles;
    public static Image[] tileImages;
    public static String[] mapFiles;
    public static long lastFrameTime;
    public static byte[] saveData;
    public static int loadProgress;
    public static int loadIndex;
    public static int loadTotal;
    public static int fps;
    public static int frameDelay;
    public static int sleepTime;
    public static int idleTime;
    public static int runTime;
    public static Object[] resources;
    public boolean firstPaint = true;
    /**
     * Fixed at four slots; effectCount is tracked separately, and the array itself never grows.
     */
    public Effect[] effects = new Effect[4];
    public int effectCount;
    public static int skillCooldown;
    public static int skillTime;
    public static int skillTarget;
    public static int invincibleTime;
    public static int hurtTime;
    public static int deathTime;
    public static int reviveTime;
    /**
     * Created with 32 entries; damageCount and damageIndex are separate counters kept beside it.
     */
    public static int[] damageNumbers;
    public static int damageCount;
    public static int damageIndex;
    public static int skillRangeX;
    public static int skillRangeY;
    private int textScroll = 0;
    private String[] textLines;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private boolean textPaused;
    private boolean textDone;
    private int textLineCount;
    private static byte[] recordBuffer;
    private static String recordName;
    public static int flameWidth;
    public static int flameHeight;
    public static int flameStep;
    public static int flameCount;
    public static int flameFrame;
    //由黄到红的渐变色
    public static int[] flameColors;
    /**
     * Set to flameColors.length, which is 12, in the static block.
     */
    public static int flameColorCount;
    public static Actor bossActor;
    public static String bossName;
    public static String[] bossLines;
    public static int bossHp;
    public static int bossMaxHp;
    public static int bossPhase;
    //对话框布局
    public static final int DIALOG_HEIGHT;
    /**
     * DIALOG_Y, PORTRAIT_Y, DIALOG_LINE_HEIGHT and DIALOG_NAME_Y form a chain derived from
     * DIALOG_HEIGHT, and through it from FONTHIGHT; the static block must assign them in that
     * order.
     */
    public static final int DIALOG_Y;
    public static final int PORTRAIT_Y;
    public static final int DIALOG_LINE_HEIGHT;
    public static final int DIALOG_NAME_Y;
    public static final int[] NPC_IMAGE_IDS;
    public static boolean portraitShown;
    public static int portraitIndex;
    public Actor speaker;
    public Image portraitImage;
    public int portraitX;

    static {
        new String(new byte[]{47, 99, 104, 101, 99, 107});
        new String(new byte[]{47, 88, 77, 101, 115, 115, 97, 103, 101, 46, 99, 108, 97, 115, 115});
        new String(new byte[]{47, 88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110, 46, 99, 108, 97, 115, 115});
        new String(new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 45, 67, 108, 97, 115, 115, 45,
                49});
        // The small plain system font; fontM is then pointed at the same object, so both names
        // refer to one font.
        fontS = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getDefaultFont();
        fontM = fontS;
        // Measures the advance width of a single CJK ideograph, so layouts built on FONTWIDTH size
        // their cells for full-width characters.
        FONTWIDTH = fontM.charWidth('\u5b57');
        // If the glyph is as tall as it is wide, two pixels are added. For example, width 12 and
        // height 12 gives 14, while width 12 and height 13 keeps 13.
        FONTHIGHT = FONTWIDTH == fontM.getHeight() ? FONTWIDTH + 2 : fontM.getHeight();
        // The string has ten digits, so this is always 60 / 10 = 6.
        FONTDIS = 60 / "0123456789".length();
        SPLASH_FRAMES = new int[]{19, 25, 4};
        mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
                "\u66f4\u591a\u6e38\u620f", "\u5173\u4e8e\u6e38\u620f", "\u58f0\u97f3\u5f00\u5173",
                "\u9000\u51fa\u6e38\u620f"};
        MAIN_MENU_COUNT = mainMenuItems.length;
        helpTitles = new String[]{"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e", "\u7cfb\u7edf\u8bf4\u660e"};
        helpTexts = new String[]{"^\u6606\u4ed1\uff0c\u4ed9\u754c\u4e4b\u5730\u3002\u5468\u906d\u4ed9\u5c71\u65e0\u6570\uff0c\u4ed9\u5bb6\u4e91\u96c6\u3002^\u66fe\u7ecf\u662f\u4ed9\u517d\u98de\u5347\u7684\u754c\u5b9a\u4e4b\u5730\uff0c\u5982\u4eca\u5df2\u6210\u4e3a\u4ed9\u5bb6\u4e4b\u5730--\u754c\u5b9a\u5c71\u3002\u5f88\u591a\u4ed9\u5bb6\u6c47\u805a\u6b64\u5730\u4fee\u8eab\u517b\u6027\uff0c\u5171\u4fdd\u4ed9\u5c71\u7965\u548c\uff0c\u4ee5\u6ecb\u5929\u4e0b\u4f17\u751f\u3002^\u65f6\u95f4\u834f\u82d2\uff0c\u5149\u9634\u7a7f\u68ad\u3002\u65f6\u81f3\u4eca\u65e5\uff0c\u4e0d\u6599\u516d\u754c\u5e73\u8861\u88ab\u65e0\u6545\u6253\u7834\u3002\u4ed9\u5c71\u4ed9\u6c14\u906d\u88ad\uff0c\u66f4\u6709\u602a\u7269\u5996\u7cbe\u65f6\u5e38\u4fb5\u88ad\u3002\u754c\u5b9a\u5c71\u4e2d\u4f17\u591a\u4ed9\u5c06\uff0c\u5176\u4e00\u4e43\u96f7\u4e91\u4ed9\u5c06\u8fc7\u5929\u3002\u4e3a\u4fdd\u4ed9\u5c71\u5b89\u5371\uff0c\u516d\u754c\u82cd\u751f\u5e73\u548c\uff0c\u633a\u8eab\u800c\u51fa\uff0c\u4e00\u6f14\u9547\u5996\u4ed9\u4fa0\u8c6a\u6c14\u4e4b\u4f20\u3002^^^",
                "^\u65b9\u5411\u952e\uff1a\u6309\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\u6216\u5bfc\u822a\u952e\u8fdb\u884c\u89d2\u8272\u79fb\u52a8\u548c\u9009\u9879\u9009\u62e9^\u6570\u5b57\u952e5:\u786e\u5b9a\uff0c\u5bf9\u8bdd\uff0c\u653b\u51fb^\u6570\u5b57\u952e1\uff0c3\uff1a\u89d2\u8272\u4f7f\u7528\u201c\u5996\u9b54\u9000\u6563\u201d\u653b\u51fb^\u6570\u5b57\u952e7:\u5728\u6709\u4ed9\u503c\u7684\u60c5\u51b5\u4e0b\uff0c\u63097\u952e\u4f7f\u7528\u8f85\u52a9\u6280\u80fd \u201c\u795e\u97ad\u5728\u5929\u201d^\u6570\u5b57\u952e9:\u5728\u6709\u4ed9\u503c\u7684\u60c5\u51b5\u4e0b\uff0c\u63099\u952e\u4f7f\u7528\u8f85\u52a9\u6280\u80fd\u201c\u795e\u9b54\u4e71\u821e\u65e0\u53cc\u201d^\u6570\u5b57\u952e0:\u5728\u6709\u4ed9\u503c\u7684\u60c5\u51b5\u4e0b\uff0c\u63090\u952e\u4f7f\u7528\u6280\u80fd\u201c\u795e\u97ad\u62a4\u8eab\u201d\u3002\uff08\u4ed9\u503c\u53ef\u4ee5\u901a\u8fc7\u6253\u602a\u6216\u8005\u5403\u5b9a\u4ed9\u4e39\u83b7\u5f97\uff09^*\u6309\u952e:\u5728\u88c5\u5907\u4e0a\u751f\u547d\u4ed9\u4e39\u7684\u60c5\u51b5\u4e0b\u6309*\u952e\u4f7f\u7528\u751f\u547d\u4ed9\u4e39\u3002\u751f\u547d\u4ed9\u4e39\u589e\u52a0\u89d2\u8272\u7684\u8840\u503c\u3002^#\u6309\u952e:\u5728\u88c5\u5907\u4e0a\u5b9a\u4ed9\u4e39\u7684\u60c5\u51b5\u4e0b\u6309#\u952e\u4f7f\u7528\u5b9a\u4ed9\u4e39\u3002",
                "^\u6309\u5de6\u6216\u53f3\u8f6f\u952e\u5206\u522b\u8fdb\u5165\u89d2\u8272\u83dc\u5355\u548c\u7cfb\u7edf\u83dc\u5355\u3002\u89d2\u8272\u83dc\u5355\u7684\u529f\u80fd\u5206\u522b\u4e3a\uff1a^\u5c5e\u6027\u52a0\u70b9\uff1a\u4eba\u7269\u6bcf\u5347\u4e00\u7ea7\u4f1a\u5f97\u5230\u4e24\u4e2a\u5c5e\u6027\u70b9\uff0c\u8fdb\u5165\u5c5e\u6027\u52a0\u70b9\u53ef\u4ee5\u5206\u914d\u70b9\u6570\u3002^\u66f4\u6362\u88c5\u5907\uff1a\u89d2\u8272\u5728\u8fd9\u91cc\u53ef\u4ee5\u66f4\u6362\u8eab\u4e0a\u7684\u88c5\u5907\u7b49\u7ea7\uff0c\u5df2\u88c5\u5907\u7684\u56fe\u6807\u5de6\u4e0a\u89d2\u5e26\u6709\u7ea2\u8272\u7684E\u5b57\u6807\u8bc6\u3002^\u7269\u54c1\u9053\u5177\uff1a\u89d2\u8272\u5728\u8fd9\u91cc\u53ef\u4ee5\u67e5\u770b\u6536\u96c6\u5230\u7684\u7d20\u6750\u4e0e\u751f\u547d\u4ed9\u4e39\u548c\u5b9a\u4ed9\u4e39\u6570\u91cf\uff0c\u53e6\u5916\u751f\u547d\u4ed9\u4e39\u548c\u5b9a\u4ed9\u4e39\u5728\u8fd9\u91cc\u53ef\u4ee5\u88c5\u5907\u5230\u5feb\u6377\u952e*\u548c#\u53f7\u952e\u3002^\u67e5\u770b\u4efb\u52a1\uff1a\u5728\u8fd9\u91cc\u53ef\u4ee5\u67e5\u770b\u89d2\u8272\u6240\u63a5\u5230\u7684\u4e3b\u7ebf\u548c\u652f\u7ebf\u4efb\u52a1\u3002^\u56de\u4ed9\u5bab:\u5f53\u89d2\u8272\u5904\u4e8e\u4ed9\u5bab\u5916\u7684\u6218\u6597\u5173\u5361\u65f6\uff0c\u6309\u8fd9\u4e2a\u9009\u9879\uff0c\u73a9\u5bb6\u5c06\u4f1a\u56de\u5230\u4ed9\u5bab\u3002^\u5b58\u50a8\u6e38\u620f:\u5f53\u73a9\u5bb6\u5904\u4e8e\u4ed9\u5bab\u4e2d\u7684\u65f6\u5019\uff0c\u73a9\u5bb6\u53ef\u4ee5\u9009\u62e9\u624b\u52a8\u5b58\u50a8\u6e38\u620f\u8fdb\u5ea6\u3002\u5b58\u6863\u4e8c\u4e3a\u81ea\u52a8\u5b58\u6863\uff0c\u5f53\u73a9\u5bb6\u8fdb\u51fa\u4ed9\u5bab\u65f6\uff0c\u5b58\u6863\u4e8c\u5c06\u81ea\u52a8\u5b58\u50a8\u6e38\u620f\u8fdb\u5ea6^\u4efb\u52a1\u7cfb\u7edf:\u5728\u4ed9\u5bab\u91cc\uff0c\u73a9\u5bb6\u53ef\u4ee5\u4ece\u5404\u4e2aNPC\u8eab\u4e0a\u63a5\u5230\u5404\u79cd\u8d4f\u91d1\u4efb\u52a1\uff0c\u6bcf\u4e2aNPC\u8eab\u4e0a\u4e00\u6b21\u53ea\u80fd\u63a5\u53d7\u4e00\u4e2a\u4efb\u52a1\uff0c\u67e5\u770b\u4efb\u52a1\u548c\u653e\u5f03\u4efb\u52a1\u7684\u9009\u9879\u5728\u67e5\u770b\u4efb\u52a1\u5217\u8868\u91cc\u3002^\u5173\u5361\u8bf4\u660e:\u5f53\u73a9\u5bb6\u4ece\u4ed9\u5bab\u7684\u4efb\u610f\u51fa\u53e3\u51fa\u53bb\u65f6\uff0c\u5c06\u4f1a\u5230\u8fbe\u9009\u62e9\u5173\u5361\u754c\u9762\uff0c\u8fdb\u5165\u5173\u5361\u540e\u5b8c\u6210\u5173\u5361\u5219\u81ea\u52a8\u56de\u5230\u4ed9\u5bab\uff0c\u5728\u6218\u6597\u5173\u5361\u91cc\uff0c\u6e05\u5149\u6240\u6709\u602a\u7269\u901a\u5f80\u5176\u4ed6\u5730\u56fe\u7684\u4f20\u9001\u95e8\u5c31\u4f1a\u5f00\u542f\uff0c\u8bf7\u914d\u5408\u53f3\u4e0a\u89d2\u7684\u5fae\u7f29\u5730\u56fe\u67e5\u770b\u81ea\u5df1\u7684\u4f4d\u7f6e\u3002\u5728\u6218\u6597\u573a\u666f\u8fd8\u53ef\u4ee5\u9009\u62e9\u83dc\u5355\u4e2d\u7684\u56de\u4ed9\u5bab\u9000\u51fa\u5173\u5361\u3002\u800c\u5f53\u73a9\u5bb6\u6e05\u5173\u540e\uff0c\u5173\u5361\u4e0a\u5c06\u663e\u793a\u5173\u5361\u661f\u7ea7\u8bc4\u4ef7\u3002^^\u7cfb\u7edf\u83dc\u5355\u5219\u53ef\u8fdb\u884c\u6e38\u620f\u7cfb\u7edf\u8bbe\u7f6e\u548c\u9000\u51fa\u6e38\u620f\u3002"};
        // Both help arrays hold three entries here; adding a title without a matching text would
        // let HELP_COUNT point past the end of helpTexts.
        HELP_COUNT = helpTitles.length;
        gameTitle = "\u4ed9\u5c06 \u8fc7\u5929";
        bosses = new ObjectList();
        // Both start at -1 rather than 0, so map index 0 and door index 0 stay distinct from the
        // starting value.
        nextMapIndex = -1;
        doorIndex = -1;
        // Forty-four entries, all zero until assigned elsewhere.
        playerAttributes = new short[44];
        SKILL_ICON_IDS = new short[]{21, 22, 23, 24};
        miniMapReady = false;
        STAGE_NAMES = new String[]{"\u4ed9\u5c71\u4ed9\u5bab", "\u754c\u5b9a\u5c71", "\u4e1c\u51a5\u6cb3", "\u5e7b\u9f99\u955c",
                "\u7a7a\u9b42\u57ce"};
        // Every stage starts with zero stars, and with stageUnlocked all false.
        stageStars = new short[5];
        stageMapIds = new short[]{1, 2, 7, 15, 24};
        stageUnlocked = new boolean[5];
        MAP_ENTRY_POINTS = new short[]{-999, -999, 81, 256, 29, 185, 150, 178, 76, 89};
        SYSTEM_MENU_ITEMS = new String[]{"\u56de\u5230\u6e38\u620f", "\u5b58\u50a8\u6e38\u620f", "\u6253\u5f00\u97f3\u4e50",
                "\u56de\u4e3b\u83dc\u5355", "\u56de\u4ed9\u5bab", "\u6e38\u620f\u5e2e\u52a9",
                "\u9000\u51fa\u6e38\u620f"};
        SYSTEM_MENU_COUNT = SYSTEM_MENU_ITEMS.length;
        // Centres seven rows of 21 pixels within 320: (320 - 147) / 2 = 173 / 2, which truncates
        // to 86.
        SYSTEM_MENU_TOP = (320 - SYSTEM_MENU_ITEMS.length * 21) / 2;
        // Seven character cells plus 2, so with FONTWIDTH 12 the width is 86.
        SYSTEM_MENU_WIDTH = FONTWIDTH * 7 + 2;
        // One FONTHIGHT per item plus 2; with seven items and FONTHIGHT 14 the height is 100.
        SYSTEM_MENU_HEIGHT = FONTHIGHT * SYSTEM_MENU_COUNT + 2;
        mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/mmf", "audio/amr", "audio/x-tone-seq"};
        // The sound indices start differently: currentSound is 0, while playingSound and nextSound
        // are -1.
        currentSound = 0;
        playingSound = -1;
        nextSound = -1;
        new ObjectList();
        // Only the array of 408 null entries is created here; textCount is a separate counter.
        TEXTS = new String[408];
        // Both task arrays are allocated with 100 zeroed entries.
        TASK_STATES = new short[100];
        SAVED_TASK_STATES = new short[100];
        // loadStepCount is set to 5, and loading begins at step 0 with firstLoad true.
        loadStepCount = 5;
        firstLoad = true;
        loadStep = 0;
        // actorPoolSize starts at 180.
        actorPoolSize = 180;
        pageIndex = 0;
        pageCount = 1;
        entryFacing = true;
        saveNames = new String[2];
        saveLevels = new short[2];
        savePlayTimes = new long[2];
        saveExists = new boolean[2];
        saveTimes = new long[2];
        // The seed depends on the clock at class load, so two loads within the same millisecond
        // get the same sequence.
        random = new Random(System.currentTimeMillis());
        actorList = new ObjectList();
        dialogIndex = 0;
        dialogLine = 0;
        selectedNpc = -1;
        selectedQuest = -1;
        // The base statistics are ordinary static shorts rather than finals, so they can be
        // changed after class init.
        baseAttack = 2;
        baseDefense = 1;
        baseHp = 10;
        baseMp = 5;
        hpPerLevel = 1;
        mpPerLevel = 1;
        pointsPerLevel = 2;
        // expBase is a plain int set to 500, while the per-level values beside it are shorts.
        expBase = 500;
        // Six equipment slots and three skill levels are allocated; the equipment slots start null
        // and the skill levels start at zero.
        equippedItems = new Event[6];
        skillLevels = new short[3];
        loadIndex = 0;
        // Allocated with 32 zeroed ints to match the damageNumbers buffer.
        damageNumbers = new int[32];
        skillRangeX = 6;
        skillRangeY = 7;
        flameWidth = 12;
        flameHeight = 12;
        flameStep = 6;
        flameCount = 12;
        flameFrame = 0;
        // Each entry is 5376 below the one before it, so red stays at full strength while green
        // drops by 21 per step. The last value repeats, giving 12 entries but only 11 distinct
        // colours.
        flameColors = new int[]{16773376, 16768000, 16762624, 16757248, 16751872, 16746496, 16741120, 16735744, 16730368,
                16724992, 16719616, 16719616};
        flameColorCount = flameColors.length;
        // Three text rows plus 4 pixels; with FONTHIGHT 14 this gives 46.
        DIALOG_HEIGHT = FONTHIGHT * 3 + 4;
        // With a height of 46 this gives 320 - 46 - 1 = 273, so the box ends one pixel above 320.
        DIALOG_Y = 320 - DIALOG_HEIGHT - 1;
        // Placed a fixed 90 pixels above the dialog box, for example 273 - 90 = 183.
        PORTRAIT_Y = DIALOG_Y - 90;
        DIALOG_LINE_HEIGHT = FONTHIGHT + 2;
        // One line height plus 2 above the box; with FONTHIGHT 14 the line height is 16, so the
        // name row sits at 273 - 16 - 2 = 255.
        DIALOG_NAME_Y = DIALOG_Y - DIALOG_LINE_HEIGHT - 2;
        // Nine consecutive ids, 6 through 14; the array reference is final, but its contents can
        // still be written.
        NPC_IMAGE_IDS = new int[]{6, 7, 8, 9, 10, 11, 12, 13, 14};
    }


    /*
     * Runs a full-screen game as a state machine of numbered scenes. enterScene records the target
     * scene and transition bits, and beginTransition puts the canvas into transition mode.
     * advanceTransition then advances a progress bar, calls exitScene for the old scene and
     * startScene for the new one, and finally switches sceneId. Outside a transition,
     * handleSceneInput routes input and updateSceneFrame runs the per-frame logic, both by switching on
     * sceneId. paint draws the matching scene, then any pending message and the stacked panels.
     * The constructor loads all data before starting a thread on this canvas, and most shared state is
     * static.
     */

	// resource paths
	public static String aPath = "/a";
	public static String sPath = "/s";
	public static String iPath = "/i";
	public static String tabinPath = "/tabin";
	public static String fPath = "/f";
	public boolean exitRequested;
	public boolean modeFlag;
	public boolean newGameRequested;
	public boolean optionFlag;
	public boolean saveFound;
	/**
	 * When true, handleMainMenu ignores the confirm key entirely, so no menu item can be chosen.
	 */
	public boolean initialized = false;
	public boolean settingFlag;

	// scene state
	private int sceneId;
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
	public static int sceneFrames;
	/**
	 * Set by a scene's start routine (the main menu does this) to make the transition bar
	 * accelerate.
	 */
	public boolean active;
	/**
	 * True for the whole transition; during it handleSceneInput ignores input and updateSceneFrame only
	 * advances the transition.
	 */
	public boolean inTransition;
	public boolean fading;
	public boolean startPending;
	public boolean exitPending;
	/**
	 * Amount added to transitionProgress each frame; it grows by 4 per frame once active is set.
	 */
	public int transitionStep = 1;
	public Actor transitionSprite;

	// menu state
	public String caption;
	/**
	 * Splash frame count; paintLogo switches images at 30 and 60.
	 */
	public int splashTimer;
	public static int promptX;
	public Actor mainMenuSprite;
	public static String[] texts;
	/**
	 * Main menu item index; paintMainMenu uses it as the tile frame.
	 */
	public int mainMenuCursor;
	/**
	 * Current help page, wrapped into the range 0 to HELP_COUNT - 1.
	 */
	public byte helpPageIndex;
	public Actor helpSprite;
	public Actor hud;
	public Actor comboSprite;
	public static String playerName;
	public static int playerSpriteSet;
	public static int savedLevel;
	public static int savedMaxHp;
	public static int targetRow;
	public static int comboHits;
	public static int systemMenuCursor;
	public static int targetCol;
	public static int messageY;
	public static boolean hitLanded;
	public static boolean systemMenuOpen;
	public static short[] shortTable;
	public String[] itemNames = new String[10];
	public static boolean[][][] visitedCells;
	public static Image minimapSheet;
	public static int slowMotionFrames;
	public static boolean enteringStage;
	public String messageBody;
	/**
	 * A pending message blocks the scene when messageBlocking is also true; otherwise it is ticked and
	 * drawn on top of the running scene.
	 */
	public boolean messageShown;
	public boolean messageBlocking;
	public int messageTimer;
	public int itemIndex;
	public Actor systemMenuSprite;
	public static int currentWorld;
	public static boolean drawFired;
	public static byte[] staticBytes;
	public static int soundIndex;
	public static int loopCount;
	/**
	 * While set, both input and per-frame updates are skipped.
	 */
	public static boolean fadeRunning;
	private boolean shaking = false;
	public byte shakeOffsetX;
	public byte shakeOffsetY;
	/**
	 * Panel stack: paint draws entries 0 to componentCount - 1 in order, and input goes only to
	 * topComponent().
	 */
	public Panel[] components = new Panel[4];
	public int componentCount;
	private String[] wrappedLines;
	public static int baseline;
	public static boolean sceneHidden;
	public Actor introActor;
	public Image moreGamesImage;
	/**
	 * Scene restored when the exit prompt in scene 100 is declined.
	 */
	public int exitReturnScene;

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
		TASK_STATES[0] = 1;
		loadImageTables();
		loadImageNames();
		loadSounds();
		// A failure here is only printed, so construction still finishes and the thread still
		// starts.
		try {
			loadBitmapFont(fPath);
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
		sceneFrames = 0;
		nextScene = nextScreen;
		previousScene = sceneId;
		sceneArgs = args;
		// transition flags: 1 = fading, 2 = exit the old scene, 4 = start the new scene
		fading = (transition & 1) != 0;
		startPending = (transition & 4) != 0;
		exitPending = (transition & 2) != 0;
		beginTransition();
	}

	// -----------------------------------------------------------------------
	// Screen lifecycle — start
	// -----------------------------------------------------------------------

	private void startScene() {
		sceneHidden = false;
		try {
			// Dispatches on nextScene, not sceneId, because this runs mid-transition before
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
				loadLevelStep();
				break;
			case 20:
				initSystemMenu();
				break;
			case 21:
				initMenu();
				break;
			case 22:
				initRoleMenu();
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
			exitLevel();
			break;
		case 21:
			exitMenu();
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

	private void handleSceneInput() {
		// Priority order: pause, then transition, then blocking message, then fadeRunning, then the top
		// panel, and only then the scene's own handler.
		updateKeys();
		if (gamePaused) {
			handlePauseInput();
			return;
		} else {
			if (inTransition)
				return;

			if (messageShown && messageBlocking) {
				dismissMessage();
				return;
			}
			if (fadeRunning)
				return;
			if (topComponent() != null) {
				topComponent().handleKeys();
				return;
			}
			switch (sceneId) {
			case 2:
				handleSoundPrompt();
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
				handleRoleMenu();
				break;
			case 20:
				handleSystemMenu();
				break;
			case 34:
				handleGameOver();
				break;
			case 36:
				handleDialogInput();
			}
			return;
		}
	}

	private void updateSceneFrame() {
		// While a transition runs, only the transition advances; scene logic resumes on the frame
		// it completes.
		if (inTransition) {
			advanceTransition();
			return;
		} else {
			if (gamePaused)
				return;
			if (fadeRunning)
				return;
			if (messageShown && messageBlocking) {
				tickMessage();
				return;
			}
			switch (sceneId) {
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
				updateHelp();
				break;
			}
			// A non-blocking message ticks after the scene so both advance in the same frame.
			if (messageShown && !messageBlocking) {
				tickMessage();
			}
			return;
		}
	}

	public final void paint(Graphics g) {
		g.setFont(fontM);
		// The clip is reset at the start of every frame so that a clip left by an earlier frame,
		// such as the prompt's sweep strip, cannot cut this frame.
		g.setClip(0, 0, 240, 340);
		if (inTransition) {
			if (fading) {
				paintTransition(g);
			}
		} else {
			if (gamePaused) {
				drawPauseScreen(g);
				return;
			} else {
				if (messageShown && messageBlocking)
					drawMessage(g);
				else {
					switch (sceneId) {
					case 1:
						paintLogo(g);
						break;
					case 2:
						paintSoundPrompt(g);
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
						drawSystemMenu(g);
						break;
					case 21:
						drawMenu(g);
						break;
					case 10:
						if (shaking) {
							// The scene is shifted by the offset and shifted back, so overlays
							// drawn later stay in place.
							g.translate(shakeOffsetX, shakeOffsetY);
							renderScene(g);
							g.translate(-shakeOffsetX, -shakeOffsetY);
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
						paintGameOver(g);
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
						// the "/last" image, and any other key returns to exitReturnScene and resumes the
						// current track.
						if (isPressed(112)) {
							if (isPressed(64)) {
								sceneId = 101;

								try {
									moreGamesImage = Image.createImage("/last");
								} catch (IOException e) {
									e.printStackTrace();
								}

							} else {
								sceneId = exitReturnScene;
								playTrack(soundIndex, -1);
							}

							updateKeys();
						}
						break;
					case 101:
						g.setColor(0);
						g.fillRect(0, 0, 240, 320);
						g.setColor(16777215);
						g.drawImage(moreGamesImage, 240 / 2, 320 / 2, 3);
						g.drawString("更多精彩游戏", 240 / 2, 320 / 2 - 16, 17);
						g.drawString("尽在游戏频道", 240 / 2, 320 / 2 + 9, 17);
						g.drawString("wap.games.example", 240 / 2, 320 / 2 + 32, 17);
						g.drawString("确定", 240 - 240, 320 - g.getFont().getHeight(),
								0);
						g.drawString("退出", 240 - 0, 320 - g.getFont().getHeight(),
								24);
						if (isPressed(112)) {
							if (isPressed(64)) {
								exitRequested = true;
							} else {
								openWebsite();
							}

							updateKeys();
							// The splash actor is gone once the splash has ended.
							if (introActor != null) {
								introActor.setAnimation(2, true, true);
							}
						}
						break;
					case 102:
						// On the first frame the sprite set is loaded and the actor is spawned
						// centred; setting sceneFrames to 1 keeps this from repeating.
						if (sceneFrames == 0) {
							loadSpriteSet(19);
							introActor = new Actor().spawn(-1, 19, 0,
									0);
							introActor.posX = 240 / 2;
							introActor.baseY = 320 / 2;
							sceneFrames = 1;
						}
						introActor.refreshFrame();
						if (introActor.ready) {

							// Animation states drive the flow: state 0 moves to 1, state 1 waits
							// for a key, and state 2 releases player 4 and opens the main menu.
							if (introActor.getAnimation() == 0) {
								introActor.setAnimation(1, true, true);

							} else if (introActor.getAnimation() == 2) {
								try {
									players[4].stop();
									players[4].close();
									players[4] = null;
								} catch (Exception e) {
									e.printStackTrace();
								}
								introActor = null;
								clearImages();
								enterScene(4, 7, null);
								return;
							}
						}
						sceneFrames++;
						fillScreen(g, 0);

						introActor.drawAt(g, introActor.posX, introActor.baseY, false, false);

						// Bit 64 turns music off; any other key in mask 112 turns it on and starts
						// sound 4. Either choice plays animation 2, which leads to the exit above.
						if (introActor.getAnimation() == 1 && isPressed(112)) {
							if (isPressed(64)) {
							    soundOn = false;
							} else {
							    soundOn = true;
								loadSound(4);
								try {
									players[4].start();
								} catch (Exception e) {
								}
							}

							updateKeys();
							introActor.setAnimation(2, true, true);

						}
						break;
					default:
						break;
					}
					if (messageShown && !messageBlocking) {
						drawMessage(g);
					}
					// Panels are drawn after the scene, so later entries appear above earlier
					// ones.
					for (int i = 0; i < componentCount; i++) {
						components[i].paint(g);
					}
				}
			}
		}
		// Drawn on every path except the pause screen, including during transitions.
		drawFade(g);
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
		inTransition = true;
		transitionProgress = 10;
		transitionStep = 1;
	}

	private void clearTransitionSprite() {
		transitionSprite = null;
		releaseSpriteImages(11);
		unloadSpriteSet(11);
	}

	private void advanceTransition() {
		if (exitPending) {

			// Runs the old scene's exit only once, because exitPending is cleared right after.
			exitScene(sceneId);
			exitPending = false;
		}

		loadSpriteSet(11);
		transitionSprite = new Actor();
		transitionSprite.spawn(0, 11, 0, 0);

		// Without a fade the new scene starts at once and transitionProgress jumps to 100, so the
		// transition ends this same frame.
		if (!fading) {
			if (startPending)

			{
				startScene();

			}

			transitionProgress = 100;
		} else {

			// With a fade, transitionProgress starts at 10, which is already above 5, so startScene runs on
			// the first frame.
			if (transitionProgress > 5 && startPending) {
				if (!active) {

					startScene();
				}
			}
		}

		// Trace when startScene sets active: the step goes 5, 9, 13, 17, 21, 25 and transitionProgress goes
		// 15, 24, 37, 54, 75, then 100, so the bar fills in six frames. Without active it creeps
		// by 1 per frame.
		if (active) {
			transitionStep += 4;
		}
		transitionProgress += transitionStep;

		if (transitionProgress >= 100) {
			transitionProgress = 100;

			active = true;
			fading = false;
			inTransition = false;
			// The switch happens only here; clearTransitionSprite drops the bar sprite, and updateSceneFrame
			// gives the new scene its first tick at once.
			sceneId = nextScene;
			transitionProgress = 0;
			startPending = false;
			exitPending = false;
			clearTransitionSprite();
			updateSceneFrame();
		}
	}

	private void paintTransition(Graphics g) {
		if (previousScene != 21) {
			fillScreen(g, 0);
		}

		if (transitionSprite != null) {

			transitionSprite.drawAt(g, 240 / 2, 260, false,
					false);
			// progress bar: the uncovered part grows from the left
			int barWidth = 240 / 2 * transitionProgress / 100;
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
				closeSystemMenu();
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
					moreGamesImage = Image.createImage("/last");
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
			// The two lines are centred as a block: with FONTHIGHT 20 they land at y 140 and 170.
			g.drawString("是否退出游戏", 240 / 2, (320 - FONTHIGHT * 2) >> 1, 17);
			g.drawString("并激活联网？", 240 / 2, ((320 - FONTHIGHT) >> 1) + FONTHIGHT, 17);
			g.drawString("否", 240 - 240, 320 - g.getFont().getHeight(), 0);
			g.drawString("是", 240 - 0, 320 - g.getFont().getHeight(), 24);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			g.drawString(caption, 240 / 2, (320 - FONTHIGHT) >> 1, 17);
			drawOkButton(g);
			drawBackButton(g);
		}
	}

	// -----------------------------------------------------------------------
	// Screen 1 (splash)
	// -----------------------------------------------------------------------

	private void startLogo() {
		preloadImages(SPLASH_FRAMES);
		splashTimer = 0;
	}

	private static void leaveSplash() {
		releaseImages(SPLASH_FRAMES);
	}

	private void updateSplash() {
		splashTimer++;
		// 91 frames in all: image 19 for frames 0 to 29, image 25 to 59, then image 4, and then
		// the sound prompt opens with transition 6.
		if (splashTimer > 90) {
			enterScene(2, 6, null);
		}
	}

	private void paintLogo(Graphics g) {
		fillScreen(g, 16777215);
		if (splashTimer < 30) {
			g.drawImage(loadImage(19), 240 / 2, 320 / 2, 3);
		} else if (splashTimer < 60) {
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
		promptX = (240 - measureText("打开背景音乐?")) >> 1;
		promptY = (320 - baseline) >> 1;
	}

	private static void updateSoundPrompt() {
		// The sweep moves 4 pixels per frame across the text width and then wraps; for a width of
		// 100 it goes 0, 4, …, 96, 100, then 0.
		if (sceneFrames != -1 && sceneFrames < measureText("打开背景音乐?")) {
			sceneFrames += 4;
		} else {
			sceneFrames = 0;
		}
	}

	private void paintSoundPrompt(Graphics g) {
		fillScreen(g, 0);
		g.setColor(11184640);
		drawTextAligned(g, "打开背景音乐?", promptX, promptY, 0, true, true);
		// highlight strip sweeping across the prompt
		g.setClip(promptX + sceneFrames, promptY, 4, 320);
		g.setColor(16777215);
		drawText(g, "打开背景音乐?", promptX, promptY, 0);
		g.setClip(0, 0, 240, 320);
		drawOkButton(g);
		drawCancelButton(g);
	}

	private void handleSoundPrompt() {
		// Either choice records the music setting and enters the main menu with transition 6 (exit
		// and start, no fade).
		if (isPressed(48)) {
			soundOn = true;
			enterScene(4, 6, null);
		} else if (isPressed(64)) {

			soundOn = false;
			enterScene(4, 6, null);
		}
	}

	// -----------------------------------------------------------------------
	// Main menu
	// -----------------------------------------------------------------------

	private void initMainMenu() {
		loadQuests();
		loadItems();
		initCooldowns();
		checkSaveExists(0);
		checkSaveExists(1);
		loadSaveInfo(0);
		loadSaveInfo(1);
		loadImage(0);
		loadImage(1);
		loadImage(2);

		mainMenuCursor = 0;
		// When saveFound is set, the cursor starts on item 1.
		if (saveFound) {
			mainMenuCursor = 1;
		}

		mainMenuSprite = new Actor().spawn(0, 43, 0, 0);
		playTrack(0, -1);
		// Setting active makes the entry transition accelerate.
		active = true;
	}

	private void exitMainMenu() {
		clearImages();
		mainMenuSprite = null;
		releaseImage(0);
		releaseImage(1);
		releaseImage(2);
		stopTrack(0);
	}

	private static void tickAnim() {
		sceneFrames++;
	}

	private void paintMainMenu(Graphics g) {
		fillScreen(g, 0);
		mainMenuSprite.refreshFrame();
		mainMenuSprite.drawAt(g, 0, 0, false, false);
		drawTile(g, mainMenuCursor, loadImage(1), 240 / 2,
				285, Sprite.TRANS_NONE, 17, 56, 14);
		// Item 5 shows an extra tile for the music state; item 1 shows a tile from image 3 when
		// saveFound is false.
		if (mainMenuCursor == 5) {
			if (soundOn) {

				drawTile(g, 0, loadImage(2), 240 / 2, 285, Sprite.TRANS_NONE, 0,
						28, 14);
			} else {

				drawTile(g, 1, loadImage(2), 240 / 2, 285, Sprite.TRANS_NONE, 0,
						28, 14);
			}
		}
		if (mainMenuCursor == 1 && !saveFound) {
			drawTile(g, 0, loadImage(3), 240 / 2, 285, Sprite.TRANS_NONE, 17,
					56, 14);
		}

		drawOkButton(g);
	}

	private void handleMainMenu() {
		// Up and down wrap around: moving up from 0 gives MAIN_MENU_COUNT - 1, and moving down from
		// the last item gives 0.
		if (isPressed(5)) {
			mainMenuCursor--;
			if (mainMenuCursor < 0) {
				mainMenuCursor = MAIN_MENU_COUNT - 1;
			}
		}
		if (isPressed(10)) {
			mainMenuCursor++;
			if (mainMenuCursor > MAIN_MENU_COUNT - 1) {
				mainMenuCursor = 0;
			}
		}
		if (isPressed(48)) {
			if (initialized) {
				return;
			}
			switch (mainMenuCursor) {
			case 0:

				if (saveFound) {
					showConfirmDialog(this, "警告", "已经有存档，重新游戏将会覆盖旧存档确定继续？", -1, 0, true, null, "newGame");
				} else {
					// A new game clears both save slots and the save metadata arrays and stamps
					// both start times before entering the level with the full transition.
					getInstance().newGameRequested = true;
					saveNames = new String[2];
					saveLevels = new short[2];

					savePlayTimes = new long[2];

					saveExists = new boolean[2];

					deleteProgress(0);
					deleteProgress(1);

					saveTimes[0] = saveTimes[1] = System.currentTimeMillis();

					getInstance().enterScene(10, 7, null);
				}
				break;
			case 1:
				if (saveFound) {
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
						new Integer(sceneId) });
				break;
			case 4:
				enterScene(5, 4, null);
				break;
			case 5:
				// Toggles music in place; turning it on resumes the current track with the stored
				// loop count.
				soundOn = !soundOn;
				if (soundOn) {
					playTrack(soundIndex, loopCount);
				} else {
					stopAllTracks();
				}
				break;
			case 6:
				showExitPrompt();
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
				16777215, 0, 240 - 4, 320 - 20, FONTHIGHT, false, false);
	}

	private void releaseText() {
		wrappedLines = null;
		System.gc();
	}

	private void handleCredits() {
		if (isPressed(64)) {
			enterScene(4, 2, null);
			playTrack(soundIndex, loopCount);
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
		helpPageIndex = 0;
		setText(helpTexts[helpPageIndex], 16777215, 0, 240 - 8, 262,
				FONTHIGHT, false, false);
		helpSprite = new Actor().spawn(0, 15, 21, 0);
	}

	private void exitHelp() {
		wrappedLines = null;
		helpSprite = null;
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
			helpPageIndex--;
			if (helpPageIndex < 0) {
				helpPageIndex = (byte) (HELP_COUNT - 1);
			}
			// Every page change re-wraps that page's text into wrappedLines.
			setText(helpTexts[helpPageIndex], 16777215, 0, 240 - 8,
					262, FONTHIGHT, false, false);
		} else if (isPressed(2)) {
			helpPageIndex++;
			if (helpPageIndex > HELP_COUNT - 1) {
				helpPageIndex = 0;
			}
			setText(helpTexts[helpPageIndex], 16777215, 0, 240 - 8,
					262, FONTHIGHT, false, false);
		} else {
			scrollByKeys();
		}
	}

	private void updateHelp() {
		autoScrollStep();
	}

	private void paintHelp(Graphics g) {
		fillScreen(g, 0);
		helpSprite.drawAt(g, 240 / 2, 320 / 2, false, false);
		g.setColor(16777215);
		g.drawString(helpTitles[helpPageIndex], 240 / 2, 16, 17);
		drawWrappedText(g, 4, 38);
		drawBackButton(g);
	}

	// -----------------------------------------------------------------------
	// Screen 34 (confirm / exit)
	// -----------------------------------------------------------------------

	private void handleGameOver() {
		// Any key in mask 112 calls returnToPalace(false).
		if (isPressed(112)) {
		    returnToPalace(false);
		}
	}

	private void paintGameOver(Graphics g) {
		g.drawImage(loadImage(5), 240 / 2, 320 / 2, 3);
		drawBackButton(g);
	}



    /*
     * Drives a MIDP game on a 240x320 canvas. loadLevelStep loads a level in stages keyed on transitionProgress
     * (10, 12, 16, 20, 24). updateActors runs the per-frame actor pass and camera follow, and
     * renderScene draws the world, HUD bars, cooldown icons and a 3x3 minimap. It also holds a
     * stage-select menu, a pause screen and a timed message box. Most state is static and shared: the
     * actors array with activeCount/freeIndex/pendingSpawns, the per-stage flag grid visitedCells, the
     * target tile targetRow/targetCol and the current tile gridRow/gridCol. loadMinimap must run
     * before setCursorTile and before the stage-24 spawn loop, because it allocates the grids both of
     * them index.
     */
	public boolean loadedFromSave;
	public boolean dirty;
	public static int fontHeight2;

	/**
	 * slowMotionFrames counts update frames once all bosses are down or the player has flag 4; only
	 * the transitionProgress 10 reset sets it back to zero.
	 */
	public static int savedHp;
	public static int savedMp;
	public static int maxCombo;
	public static boolean encounter;

	public static int coins;
	public static short[][] gridTiles;
	/**
	 * gridCols and gridRows come from the minimap resource; gridCol is the current column and
	 * gridRow the current row, as set by setCursorTile.
	 */
	public static int gridCols, gridRows;
	public static boolean minimapShown;
	/**
	 * Top-left cell of the 3x3 minimap window, kept one cell up-left of the current tile and
	 * clamped inside the grid.
	 */
	public static int minimapLeft, minimapTop;
	public static Actor minimapSprite;
	public static short nextStageIndex, nextMapId;
	public static boolean changingMap;
	public byte selectedStage;
	public boolean messageAutoClose;
	public int messageX;
	public static short[] actorIds;
	public static short[] gridPosition;
	public static int triggerLayerCount;

	public static Actor cameraOverride;
	public static boolean actorVisible;
	public static boolean fadeHidden;
	public static Image[] fxImages;
	public static Actor[] visibleActors;
	/**
	 * visibleActorCount is how many visibleActors entries are sorted and drawn; activeCount live actors sit at
	 * the front of actors; updateActors admits pendingSpawns pending spawns by swapping them in from
	 * freeIndex.
	 */
	public static int visibleActorCount, activeCount, freeIndex, pendingSpawns;
	public static Actor focusObject;
	public static short mapId, stageIndex;
	public static int entryX, entryY, experience, expToNext;
	public static int bonusAttack, bonusDefense;
	public static short baseStrength, baseStamina, baseMagic;
	public static short baseCritRate, baseLuck, strengthBonus, agiBonus, staminaBonus, magicBonus, critRateBonus, luckBonus;
	public static short statPoints;
	public static short[] consumableSlots = new short[2];
	public static Event[] entries;
	public static byte[] indexTable;

	public boolean gameHasFocus = true;
	public static Actor cursorSprite;



	/**
	 * Called once per frame while transitionProgress steps through a load sequence, so each heavy step
	 * runs on its own frame. At 10 it clears session globals, at 12 it resets by mode, at 16 and
	 * 20 it loads minimap, level and map, and at 24 it spawns and places actors.
	 */
	private void loadLevelStep() {
		if (transitionProgress==10) {
			comboHits = 0;
			hitLanded = false;
			encounter = false;
			coins = 0;
			slowMotionFrames = 0;
			bosses.clear();
			fadeHidden = true;
			actorVisible = false;
			cameraOverride = null;
			fadeRunning = false;
			systemMenuOpen = false;
			actorVisible = false;
		}else if (transitionProgress==12) {
			// Three exclusive resets: loadedFromSave clears only progress and equipment, newGameRequested
			// starts a fresh game, and a menu pick (enteringStage without changingMap) enters the
			// chosen stage.
			if (loadedFromSave) {
				maxCombo=0;
				resetCooldowns();
				killsByType = new short[44];
			}else  if (newGameRequested) {
				// Zeroes both arrays from index 2 on; entries 0 and 1 keep TASK_STATES's values and
				// are copied into SAVED_TASK_STATES.
				for (int i = 2; i < TASK_STATES.length; i++) {
					SAVED_TASK_STATES[i] = TASK_STATES[i] = 0;
				}
				SAVED_TASK_STATES[0] = TASK_STATES[0];
				SAVED_TASK_STATES[1] = TASK_STATES[1];
				maxCombo=0;
				resetCooldowns();
				Actor.player=null;
				entryX=entryY=-1;
				mapId=stageIndex= 0;
				bonusAttack = bonusDefense = 0;
				baseStrength = 2;
				agility = 1;
				baseStamina = 10;
				baseMagic = 5;
				baseCritRate = 1;
				baseLuck = 1;
				strengthBonus = agiBonus = staminaBonus = magicBonus = critRateBonus = luckBonus = 0;
				statPoints = 2;
				playerSpriteSet=5;
				visitedCells=null;
				killsByType = new short[44];
				
			}else if (!changingMap && enteringStage) {
				// nextMapId and nextStageIndex were set by handleMenuInput, so mapId becomes
				// stageMapIds[stage] and stageIndex becomes the stage index; clearing
				// targetRow/targetCol makes loadMinimap choose a new target.
				mapId = nextMapId ;
				stageIndex = nextStageIndex ;
				maxCombo = 0;
				entryX = entryY = -1;
				targetCol = targetRow= -1;
				visitedCells = null;
				if (nextStageIndex ==0) {
					saveProgress(1);
				}
			}
		}				
		// loadMinimap comes first so gridCols/gridRows and visitedCells[stageIndex] exist before
		// setCursorTile and the spawn loop at step 24.
		if (transitionProgress==16) {
			initObjects();
			loadMinimap();			
			loadLevel(mapId);
			initLevelLayout();
		}if (transitionProgress==20) {
			loadMap(mapId);
		}if (transitionProgress==24) {
			// Row comes from gridPosition[1] and column from gridPosition[0]; the window is clamped
			// with the grid size loaded at step 16.
			setCursorTile(gridPosition[1], gridPosition[0]);
			for (int i = 0; i < actorIds.length; i++) {
				loadSpriteSet(actorIds[i]);
			}
			updateCamera();
			visibleActorCount = 0;
			activeCount = 0;
			// Each actor's onLoad runs first. If the current cell was already flagged, type-12
			// actors without sprite flag 4 are forced to an odd state (state 2 becomes 3, state 3
			// stays 3) and entered. Actors with sprite flag 4 get flag 24 instead.
			for (short i =0;i<actorCount;i++) {
				actors[i].onLoad();
				Actor actor = actors[i];
				if (visitedCells[stageIndex][gridRow][gridCol]) {
					if (actor.spriteData == null || (actor.spriteData.flags & 4) == 0) {
						if (actor.type == 12) {
							if (actors[i].getAnimation() % 2 == 0) {
								actor.applyAction(actors[i].getAnimation() + 1, true);
								
							} else {
								actor.applyAction(actors[i].getAnimation(), true);
							}
							actor.onEnter();
						}
					} else {
						actor.setFlag(24, true);
					}
				} else if (actor.hasFlag(256) && (targetRow !=gridRow
						||targetCol !=gridCol)) {
					// This happens only when the cell is unflagged, the actor has flag 256 and the
					// current tile is not the target tile.
					actor.setFlag(68, true);
				}
				addToVisible(i);
				activeCount++;
			}
			// A player restored by an earlier reset is kept; a new one is spawned only when the
			// newGameRequested branch nulled it or none exists yet.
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
			comboSprite = new Actor().spawn(0, 3, 5, 0);
			newGameRequested = false;
			loadedFromSave = false;
			TASK_STATES[2] = 1;
			for (int i = 50; i <= 69; i++) {
				TASK_STATES[i] = 0;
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
		 * removed, the draw list is sorted and the camera follows. fadeRunning skips the whole frame,
		 * and gameOverPending trades this frame for a scene change.
		 */
		private void updateActors() {
			System.currentTimeMillis();
			if (fadeRunning) {
				return;
			} else if (gameOverPending) {
				getInstance().enterScene(34, 6, null);
				gameOverPending = false;
				return;
			}
			updateQuestStates();
			// Admits pendingSpawns pending actors: each slot after the live block is swapped with
			// actors[freeIndex], renumbered, and the displaced entry is reset.
			if (pendingSpawns > 0) {
				for (int i = 0; i < pendingSpawns; i++) {
					short slot = (short) (i + activeCount);
					swapObjects(actors, slot, freeIndex);
					actors[slot].spawnId = slot;
					actors[freeIndex].reset();
					freeIndex++;
				}
				activeCount += pendingSpawns;
				pendingSpawns = 0;
			}
			updateVisible();
			Actor actor;
			for (int i = 0; i < activeCount; i++) {
				if ((actor = actors[i]) != null && !actor.hasFlag(8)) {
					if (actor.type == 0) {
						actor.update();
					}
				}
			}
			Actor.player.update();
			for (int i = 0; i < activeCount; i++) {
				if ((actor = actors[i]).type != 0) {
					if (actor != Actor.player) {
						actor.update();
					}
				}
			}
			// On the first such frame killEnemies runs once. The next 20 frames sleep 90 ms
			// each, adding about 1.8 s of slow motion before normal speed resumes.
			if (allBossesDown()) {
				if (slowMotionFrames == 0) {
					killEnemies(false);
				}
				if (slowMotionFrames < 20) {
					try {
						Thread.sleep(90L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				slowMotionFrames++;
			} else if (Actor.player.hasFlag(4)) {
				// Gives the same 20-frame, 90 ms slowdown when the player has flag 4, but without
				// the callback.
				if (slowMotionFrames < 20) {
					try {
						Thread.sleep(90L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				slowMotionFrames++;
			}
			for (int i = 0; i < activeCount; i++) {
				if ((actor = actors[i]).hasFlag(64)) {
					removeObject(actor.spawnId);
				}
			}
			// Sorts the first visibleActorCount draw entries so renderScene's in-order loop produces the
			// layering.
			mergeSort(visibleActors, visibleActorCount);

			// cameraOverride, when set, takes the camera from focusObject; vertical follow uses baseY, not
			// posY.
			if (cameraOverride != null) {
				followX(cameraOverride.posX, cameraOverride.velX, cameraOverride.slideX, false);
				followY(cameraOverride.baseY, cameraOverride.vertVel, cameraOverride.accel, false);
			} else {
				followX(focusObject.posX, focusObject.velX, focusObject.slideX, false);
				followY(focusObject.baseY, focusObject.vertVel, focusObject.accel, false);
			}
			advanceCamera();
		}
		
		/**
		 * Draws world, boss bar, HUD, level digits, item slots, cooldown icons, the comboHits
		 * number and the minimap, in that order, so later items overlay earlier ones. The time
		 * spent drawing the background is stored as text in itemNames[5].
		 */
		private void renderScene(Graphics g) {
			if (sceneHidden) {
				return;
			}			

			long startTime = System.currentTimeMillis();
			drawBackground(g);
			long drawTime = System.currentTimeMillis()-startTime;
			itemNames[5] ="drawBackground "+drawTime;
			startTime = System.currentTimeMillis();

			for (int i = 0; i < visibleActorCount; i++) {
				visibleActors[i].render(g);
			}

			drawStatusBars(g);
			hud.refreshFrame();
			hud.drawSprite(g, 0, 0, 0, 0, false, false);

			// HP is clamped to maxHp and scaled to a 111-pixel bar: hp 50 of maxHp 200 gives
			// 50*111/200 = 27 pixels. MP uses the same scale one row lower.
			int shownHp = Actor.player.hp > Actor.player.maxHp ? Actor.player.maxHp : Actor.player.hp;
			int hpWidth = shownHp * 111 / Actor.player.maxHp;
			g.setColor(16719648);
			g.fillRect(37, 7, hpWidth, 5);
			int shownMp = Actor.player.mp > Actor.player.maxMp ? Actor.player.maxMp : Actor.player.mp;
			int mpWidth = shownMp * 111 / Actor.player.maxMp;
			g.setColor(26367);
			g.fillRect(37, 15, mpWidth, 5);
			// The experience bar is 65 pixels wide at x 44: experience 10 of expToNext 20 fills 32 pixels.
			int shownExp = experience > expToNext ? expToNext : experience;
			int expWidth = shownExp * 65 / expToNext;
			g.setColor(15843584);
			g.fillRect(127 - 83, 32, expWidth, 6);
			drawNumber(g, loadImage(20), String.valueOf(Actor.player.level), "0123456789", 14, 37, FONTDIS, 7, 17, 1, 2);
			// A slot index of zero or less draws an empty slot instead of indexing entries.
			drawItemSlot(g, consumableSlots[0]<=0?null:entries[consumableSlots[0]], 46, 302, true, true);
			drawItemSlot(g, consumableSlots[1]<=0?null:entries[consumableSlots[1]], 72, 302, true, true);
			hud.drawSprite(g, 0, 296, 1, 0, false, false);

			g.setColor(16711680);

			// One 18x18 icon per Point3, 26 pixels apart from x 98.
			Point3[] skillCooldowns = cooldownsForWeapon();
			for (int i = 0; i < skillCooldowns.length; i++) {
				Point3 cooldown = skillCooldowns[i];
				// An icon shows when MP covers mpCost or while elapsed is still below duration, so a charged
				// icon the player can't afford is hidden.
				if (Actor.player.mp >= cooldown.mpCost || ! (cooldown.elapsed >= cooldown.duration)) {
					// Clip width reveals the icon in proportion to elapsed/duration: elapsed 9 of duration
					// 18 shows the left 9 pixels. The clip is then restored to the full 240x320 screen.
					int revealWidth = cooldown.elapsed * 18 / cooldown.duration;
					g.setClip(98 + i * 26,302, revealWidth, 18);
					g.drawImage(loadImage(SKILL_ICON_IDS[i]), 98 + i * 26, 302, 0);
					g.setClip(0, 0, 240, 320);
				}
			}
			// Shows comboHits above 1 as digits; state 2 switches to action 1 once comboSprite is
			// ready.
			if (comboHits > 1) {
				comboSprite.refreshFrame();
				if (comboSprite.getAnimation() == 2) {
					if (comboSprite.ready) {
						comboSprite.applyAction(1, true);
						comboSprite.drawFrame(g, 70, 40, 6, false, false);
					}
				} else {
					comboSprite.drawFrame(g, 70, 40, 5, false, false);
				}
				// The digit image is picked through comboSprite's current state, and each glyph is a
				// tenth of the image width because the strip holds "0123456789".
				Image img = fxImages[comboSprite.imageIds[comboSprite.getAnimation()]];
				drawNumber(g, img, String.valueOf(comboHits), "0123456789", 70, 40, img.getWidth() / 10, img.getHeight(), 24,
						1, 3);
			}
			
			drawMinimap(g);
			startTime = System.currentTimeMillis();

			startTime = System.currentTimeMillis();
		}
		
	/**
	 * An open top component with gameHasFocus false takes all input. Otherwise game keys are ignored
	 * during fades, the system menu, pause, a pending message or while mapId is 0.
	 */
	private void handleGameInput() {
		if (topComponent() != null && !gameHasFocus) {
			topComponent().handleKeys();
			return;
		} else if (fadeRunning || systemMenuOpen || this.gamePaused || messageShown || mapId == 0) {
			return;
		} else{
			// updateKeys runs before the screen change so the same press isn't seen again by the
			// next screen.
			if(isPressed(32)) {
				updateKeys();
				this.openSystemMenu();
			}else if (isPressed(64)) {
				updateKeys();
				this.openRoleMenu();
			}
		}

	}

	/**
	 * Tears the level down in a fixed order, ending with freeMinimap for the minimap
	 * resources, then asks for collection.
	 */
	private void exitLevel() {
		TASK_STATES[2] = 0;
		bosses.clear();

		cursorSprite =null;
		systemMenuSprite=null;
		
		clearMapHeader();
		clearLayers();
		clearImages();
		resetObjects();
		clearObjects();
		resetCamera();
		releaseLevelData();
		unloadLevel();
		freeMinimap();
		System.gc();
	}
	/**
	 * Reads "/mm" plus the stageIndex. The header holds a skipped byte, the value encoding passed
	 * to readValue, two skipped shorts, then column and row counts; row-major tile values follow.
	 * gridTiles is rebuilt on every load, while visitedCells[stageIndex] is kept if present, so
	 * flags survive reloading the same stage.
	 */
	private static void loadMinimap() {
		minimapSheet = loadImage(18);
		if (visitedCells == null) {
			visitedCells = new boolean[5][][];
		}

		minimapSprite = new Actor().spawn(0, 16, 3, 0);

		try {
			DataInputStream dis = openResource("/mm"+stageIndex);
			// sizeCode selects how readValue decodes each tile value.
			dis.readByte();
			byte sizeCode = dis.readByte();
			dis.readShort();
			dis.readShort();
			gridCols = dis.readShort();
			gridRows = dis.readShort();
			gridTiles = new short[gridRows][gridCols];
			if (visitedCells[stageIndex] == null) {
				visitedCells[stageIndex] = new boolean[gridRows][gridCols];
			}

			for (int i = 0; i < gridRows; i++) {
				for (int j = 0; j < gridCols; j++) {
					gridTiles[i][j] = (short) readValue(dis, sizeCode, true);
				}
			}

			// no target tile chosen yet: pick a random marked cell
			if ((targetRow == -1) && (targetCol == -1)) {
				ObjectList candidates = new ObjectList();
				// A second layer follows with its own header; any cell byte other than 0 (it reads
				// -1 after subtracting 1) becomes a candidate target.
				dis.readByte();
				dis.readByte();
				dis.readShort();
				dis.readShort();
				dis.readShort();
				dis.readShort();

				for (byte i = 0; i < gridRows; i++) {
					for (byte j = 0; j < gridCols; j++) {
						if ((byte) (dis.readByte() - 1) != -1) {
							candidates.add(new byte[] { i, j });
						}
					}
				}

				if (candidates.size > 0) {
					// randomRange is given 0 and size-1, so every candidate index is in bounds.
					byte[] cell = (byte[]) candidates.get(randomRange(0, candidates.size - 1));
					targetRow = cell[0];
					targetCol = cell[1];
				}
			}

			dis.close();
			indexTable=null;
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

	}

	/**
	 * Sets minimapShown, which turns drawMinimap on or off. With revealAll it flags every cell of the
	 * current stage; in both cases it flags the current tile.
	 */
	public static void revealMap(boolean shown, boolean revealAll) {
		GameCanvas.minimapShown = shown;
		if (visitedCells == null) {
			return;
		}
		if (revealAll) {
			for (int i = 0; i < visitedCells[stageIndex].length; i++) {
				for (int j = 0; j < visitedCells[stageIndex][i].length; j++) {
					visitedCells[stageIndex][i][j] = true;
				}
			}
		}
		visitedCells[stageIndex][gridRow][gridCol] = true;
	}

	/**
	 * The window starts one cell up-left and is clamped to [0,
	 * size-3]: with 10 columns and col 9, minimapLeft is 8, clamped to 7, showing columns 7 to 9.
	 */
	private static void setCursorTile(int row, int col) {
		gridCol = col;
		gridRow = row;
		minimapLeft = col - 1;
		minimapTop = row - 1;
		if (minimapLeft < 0) {
			minimapLeft = 0;
		} else if (minimapLeft >= gridCols - 3) {
			minimapLeft = gridCols - 3;
		}
		if (minimapTop < 0) {
			minimapTop = 0;
		} else if (minimapTop >= gridRows - 3) {
			minimapTop = gridRows - 3;
		}
	}

	/**
	 * allStages clears the flags of all stages; otherwise only the current stageIndex's grid is cleared.
	 */
	public static void clearVisited(boolean allStages) {
		if (visitedCells == null) {
			return;
		}
		if (allStages) {
			for (int i = 0; i < visitedCells.length; i++) {
				// Stages whose minimap has not been loaded yet have no grid.
				for (int j = 0; visitedCells[i] != null && j < visitedCells[i].length; j++) {
					for (int k = 0; k < visitedCells[i][j].length; k++) {
						visitedCells[i][j][k] = false;
					}
				}
			}
		} else {
			for (int i = 0; i < visitedCells[stageIndex].length; i++) {
				for (int j = 0; j < visitedCells[stageIndex][i].length; j++) {
					visitedCells[stageIndex][i][j] = false;
				}
			}
		}

	}

	/**
	 * Releases image 18 and sprite set 16, the two things loadMinimap loads, and zeroes all grid
	 * bounds.
	 */
	private static void freeMinimap() {
		minimapSheet = null;
		releaseImage(18);
		gridTiles = null;
		minimapSprite = null;
		unloadSpriteSet(16);
		releaseSpriteImages(16);
		gridCols = gridRows = gridCol = gridRow = minimapLeft = minimapTop = 0;
	}

	/**
	 * Draws the 3x3 window at 12-pixel cells from x 202 at the top right. Tile art comes from
	 * image 18 at source x index*12 and is drawn only for flagged cells. The target and current
	 * tiles are always overlaid, from source x 108 and 96.
	 */
	private static void drawMinimap(Graphics g) {
		if (!minimapShown) {
			return;
		}
		final int cellSize = 12;
		minimapSprite.refreshFrame();
		minimapSprite.drawAt(g, 240, 0, false, false);
		int firstCol = minimapLeft;
		int lastCol = minimapLeft + 2;
		int firstRow = minimapTop;
		int lastRow = minimapTop + 2;
		if (firstRow < 0) {
			firstRow = 0;
		}
		if (lastRow >= gridRows) {
			lastRow = gridRows - 1;
		}
		if (firstCol < 0) {
			firstCol = 0;
		}
		if (lastCol >= gridCols) {
			lastCol = gridCols - 1;
		}
		g.setColor(2368549);
		for (int i = firstRow; i <= lastRow; i++) {
			for (int j = firstCol; j <= lastCol; j++) {
				short tile;
				int markerSrcX;
				// low 12 bits: tile index + 1, high 4 bits: transform
				int tileIndex = ((tile = gridTiles[i][j]) & 4095) - 1;
				int transform = (tile & 61440) >> 12;
				int cellX = 204 + (j * cellSize) - minimapLeft * cellSize - 2;
				int cellY = 0 + (i * cellSize) - minimapTop * cellSize;
				int tileSrcX = tileIndex * cellSize;
				if (tileIndex >= 0) {
					if (visitedCells[stageIndex][i][j]) {
						drawRegion(g, minimapSheet, tileSrcX, 0, cellSize, cellSize, transform, cellX, cellY, 0);
					}
				}
				if (targetCol == j) {
					if (targetRow == i) {
						markerSrcX = 108;
						drawRegion(g, minimapSheet, markerSrcX, 0, cellSize, cellSize, Sprite.TRANS_NONE, cellX, cellY, 0);
					}
				}
				if (gridCol == j) {
					if (gridRow == i) {
						markerSrcX = 96;
						drawRegion(g, minimapSheet, markerSrcX, 0, cellSize, cellSize, Sprite.TRANS_NONE, cellX, cellY, 0);
					}
				}
			}
		}
	}

	/**
	 * Clearing gamePaused ends pause; updateKeys swallows the key that resumed.
	 */
	public final void resumeGame() {
		gamePaused = false;
		this.playTrack(soundIndex, loopCount);
		this.updateKeys();
	}

	/**
	 * The text is drawn black, then white one pixel right and down, giving a shadow; anchor 17 is
	 * HCENTER|TOP.
	 */
	private void drawPauseScreen(Graphics g) {
		fillScreen(g, 0);
		g.setColor(0);
		g.drawString("游戏暂停", 120, 160, 17);
		g.setColor(16777215);
		g.drawString("游戏暂停", 121, 161, 17);
		drawCancelButton(g);
	}

	private void handlePauseInput() {
		if (isPressed(64)) {
			resumeGame();
		}
	}

	/**
	 * Starts the cursor on the highest unlocked stage from 1 to 4, or on 1. It snapshots
	 * TASK_STATES into SAVED_TASK_STATES and preloads images 26 to 34 for drawMenu.
	 */
	private void initMenu() {
		selectedStage = 1;
		for (int i = 1; i < 5; i++) {
			if (stageUnlocked[i]) {
				selectedStage = (byte) i;
			}
		}
		for (int i = 0; i < TASK_STATES.length; i++) {
			SAVED_TASK_STATES[i] = TASK_STATES[i];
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

	private static void exitMenu() {
		releaseAllImages();
	}

	private void handleMenuInput() {
		// The upper limit counts unlocked stages from 1 to 4: with stages 1 and 2 unlocked,
		// stageLimit is 3 and the cursor stops at 2.
		if (this.isPressed(1)) {
			byte stageLimit = 1;
			for (int i = 1; i < 5; i++) {
				if (stageUnlocked[i]) {
					stageLimit++;
				}
			}
			selectedStage++;
			if (selectedStage + 1 > stageLimit) {
				selectedStage = (byte) (stageLimit - 1);
			}
		} else if (this.isPressed(2)) {
			selectedStage--;
			if (selectedStage < 1) {
				selectedStage = 1;
			}
		} else if (isPressed(48)) {
			// Stores the stage in nextStageIndex and its stageMapIds entry in nextMapId; loadLevelStep's
			// transitionProgress 12 branch turns these into stageIndex and mapId.
			if (stageUnlocked[selectedStage]) {
				enteringStage = true;
				nextMapId = stageMapIds[selectedStage];
				nextStageIndex = selectedStage;
				entryFacing = false;
				resetTransition();
				getInstance().enterScene(10, 7, null);
			}
		} else if (isPressed(64)) {
			this.returnToPalace(false);
		}
	}

	public static void unlockStage(int index) {
		stageUnlocked[index] = true;
	}

	/**
	 * Each stage i draws at (MAP_ENTRY_POINTS[2i], MAP_ENTRY_POINTS[2i+1]), with stageStars[i] copies of image
	 * 34 spaced 24 pixels apart 28 pixels below it. The selected stage gets image 33 two pixels to
	 * its left.
	 */
	private void drawMenu(Graphics g) {
		fillScreen(g, 0);
		g.drawImage(loadImage(26), 0, 0, 0);
		if (stageUnlocked[0]) {
			g.drawImage(loadImage(27), MAP_ENTRY_POINTS[0], MAP_ENTRY_POINTS[1], 0);
		}
		if (stageUnlocked[1]) {
			g.drawImage(loadImage(28), MAP_ENTRY_POINTS[2], MAP_ENTRY_POINTS[3], 0);
		}
		if (stageUnlocked[2]) {
			g.drawImage(loadImage(29), MAP_ENTRY_POINTS[4], MAP_ENTRY_POINTS[5], 0);
		}
		if (stageUnlocked[3]) {
			g.drawImage(loadImage(30), MAP_ENTRY_POINTS[6], MAP_ENTRY_POINTS[7], 0);
		}
		if (stageUnlocked[4]) {
			g.drawImage(loadImage(31), MAP_ENTRY_POINTS[8], MAP_ENTRY_POINTS[9], 0);
		}
		for (byte i = 0; i < 5; i++) {
			if (stageStars[i] > 0) {
				for (int j = 0; j < stageStars[i]; j++) {
					g.drawImage(loadImage(34), MAP_ENTRY_POINTS[i * 2] + j * 24, MAP_ENTRY_POINTS[i * 2 + 1] + 28, 0);
				}
			}
			if (selectedStage == i) {
				g.drawImage(loadImage(33), MAP_ENTRY_POINTS[i * 2] - 2, MAP_ENTRY_POINTS[i * 2 + 1], 0);
			}
		}
		g.setColor(16777215);
		drawText(g, STAGE_NAMES[selectedStage], 120, 320 - baseline * 2, 17);
		drawText(g, "进入", 0, 320 - baseline, 0);
		// Right-aligns the label by subtracting its measured width from the screen width.
		drawText(g, "回仙宫", 240 - measureText("回仙宫"), 320 - baseline, 0);
	}

	/**
	 * Uses the last bosses actor with hasCollided. Its HP fills two 176-pixel rows, each worth
	 * half of maxHp. With maxHp 100 and hp 80, the top row is full and the bottom row gets
	 * 30*176/50 = 105 pixels; at hp 30 only the top row gets 105.
	 */
	private void drawStatusBars(Graphics g) {
		Actor boss = null;
		for (int i = 0; i < bosses.size; i++) {
			Actor actor;
			if ((actor = (Actor) bosses.get(i)).hasCollided) {
				boss = actor;
			}
		}
		if (boss != null) {
			int barWidth = 176;
			hud.drawSprite(g, 0, 50, 2, 0, false, false);
			int partialHp = boss.maxHp / 2;
			int excessHp;
			if ((excessHp = boss.hp - partialHp) > 0) {
				partialHp = excessHp;
			} else {
				partialHp = boss.hp;
			}
			int partialWidth = (partialHp * barWidth) / (boss.maxHp / 2);
			g.setColor(5303296);
			if (excessHp > 0) {
				g.fillRect(19, 53, barWidth, 7);
				g.fillRect(19, 63, partialWidth, 7);
			} else {
				g.fillRect(19, 53, partialWidth, 7);
			}
			g.setColor(6654423);
			g.drawRect(19, 53, barWidth, 7);
			g.drawRect(19, 63, barWidth, 7);
			g.setColor(2766696);
			g.drawRect(20, 54, barWidth - 2, 5);
			g.drawRect(20, 64, barWidth - 2, 5);
		}

	}

	/**
	 * blocking adds OK/back buttons and lets key 16 close the message; autoClose makes it close by
	 * itself after 31 ticks. The box is centered on the 240-pixel width, and scene 10 pins it at y 106.
	 */
	public final void showMessage(String text, boolean blocking, boolean autoClose) {
		messageBlocking = blocking;
		messageShown = true;
		messageBody = text;
		messageTimer = 0;
		messageAutoClose = autoClose;
		messageX = 240 - (fontM.stringWidth(messageBody) + 4) >> 1;
		if (sceneId == 10) {
			messageY = 106;
		} else {
			messageY = 320 - (FONTHIGHT + 4) >> 1;
		}
	}

	private void hideMessage() {
		messageBody = null;
		messageShown = false;
	}

	private void tickMessage() {
		if (messageAutoClose) {
			messageTimer++;
			if (messageTimer > 30) {
				hideMessage();
			}
		}
	}

	/**
	 * Only a button message that doesn't close by itself can be closed by key.
	 */
	private void dismissMessage() {
		if (messageBlocking) {
			if (!messageAutoClose) {
				if (isPressed(16)) {
					hideMessage();
					updateKeys();
				}
			}
		}
	}

	/**
	 * The box is sized like showMessage's centering: text width plus 4 by FONTHIGHT plus 4, with
	 * text inset 2 pixels.
	 */
	private void drawMessage(Graphics g) {
		if (!messageShown) {
			return;
		} else {
			int boxWidth = fontM.stringWidth(messageBody) + 4;
			int boxHeight = FONTHIGHT + 4;
			g.setColor(1118992);
			g.fillRect(messageX, messageY, boxWidth, boxHeight);
			g.setColor(16777215);
			g.drawRect(messageX, messageY, boxWidth, boxHeight);
			g.setColor(16777215);
			g.drawString(messageBody, messageX + 2, messageY + 2, 0);
			if (messageBlocking) {
				drawOkButton(g);
				drawBackButton(g);
			}
		}
	}

	private void initSystemMenu() {
		// systemMenuOpen blocks handleGameInput until closeSystemMenu clears it.
		systemMenuOpen = true;
		systemMenuCursor = 0;
		systemMenuSprite = new Actor().spawn(-1, 15, 0, 0);
	}

	private void openSystemMenu() {
		enterScene(20, 4, null);
		this.updateKeys();
	}

	private void closeSystemMenu() {
		systemMenuOpen = false;
		systemMenuSprite = null;
		enterScene(10, 0, null);
		// Music resumes only when enabled; otherwise every track is stopped.
		if (soundOn) {
			playTrack(soundIndex, loopCount);
		} else {
			stopAllTracks();
		}
		this.updateKeys();
	}


    /*
     * Runs the game canvas and holds most of its state in statics: music players, the current map's
     * data, the actor pool, a sprite image cache, a fade wipe and a camera. A map record is read in a
     * fixed order: header, then trigger layers, then scripts. The header loads actors into the
     * pool, so initObjects must have created them first. Actors with layer below 10 go into the
     * sorted backgroundActors list at load time. The rest are gathered into visibleActors while on screen.
     * The system menu keeps its cursor in systemMenuCursor, and fades started by beginFadeToBlack are
     * stepped in drawFade.
     */
    public boolean flagOne;
    public boolean flagTwo;
    public boolean flagThree;
    public boolean flagFour;
    public boolean isDirty;
    public boolean flagFive;
    public boolean flagSix;
    public boolean flagSeven;
    public int modeValue = 1;
    /**
     * One type byte per sound record, read from the record's last byte and used to index mimeTypes
     * when the player is created.
     */
    public static byte[] soundFormats;
    /**
     * Set from soundIndex each time playTrack switches tracks.
     */
    public static int lastSoundIndex;
    public static int headerTileCount;
    public static byte[] textData;
    public static int spawnCount;
    public static short[] spawnBounds;
    public static int gridPositionCount;
    public static int mapTextCount;
    public static short[] spriteX;
    public static short[] spriteY;
    public static short[][] spriteFrames;
    public static byte[][][] tileData;
    public static int scriptCount;
    public static short[][][] scripts;
    public static short[] scriptIds;
    private static int fadeMode;
    public static Actor fadeActor;
    /**
     * Share count for each entry of fxImages: a value above zero is decremented on release, and
     * the image is dropped only once the count is already zero.
     */
    public static short[] fxImageRefCounts;
    public static SpriteSet[] spriteSets;
    public static int spriteSetCount;
    public static int[] spriteSetFlags;
    public static int backgroundActorCount;
    public static Actor[] backgroundActors;
    private int baseX;
    private int baseY;
    private int camX3;
    private int camX2;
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
    private int focusOffsetX;
    private int focusOffsetY;
    public int camMinX;
    public int camMaxX;
    public int camMinY;
    public int camMaxY;
    private boolean followActive = false;
    private int shakeDuration;
    private int shakeIntensity;
    private int moveSpeed = 4;
    public byte dirX;
    public static int bufHeight;
    public static int mapPixelW;
    public static int mapPixelH;
    public static String[] imageNames;
    public static int indexCount;

    private void drawSystemMenu(Graphics graphics) {
        // The screen is cleared even when gameHasFocus is false, so the menu paints a blank screen in
        // that state.
        fillScreen(graphics, 0);
        if (!gameHasFocus) {
        } else {
            // The music entry is rewritten in place between its two labels to match soundOn, and
            // the change stays in the shared static SYSTEM_MENU_ITEMS array.
            for(int i = 0; i < SYSTEM_MENU_ITEMS.length; ++i) {
                if (soundOn) {
                    if (SYSTEM_MENU_ITEMS[i].endsWith("打开音乐")) {
                        SYSTEM_MENU_ITEMS[i] = "关闭音乐";
                    }
                } else if (SYSTEM_MENU_ITEMS[i].endsWith("关闭音乐")) {
                    SYSTEM_MENU_ITEMS[i] = "打开音乐";
                }

                // The highlighted row uses frame 1 of systemMenuSprite with 0xFFFF00 text; the others
                // use frame 0 with white. Rows are 21 pixels apart, starting at SYSTEM_MENU_TOP.
                if (i == systemMenuCursor) {
                    graphics.setColor(16776960);
                    systemMenuSprite.drawSprite(graphics, 120, SYSTEM_MENU_TOP + i * 21, 1, 17, false, false);
                } else {
                    graphics.setColor(16777215);
                    systemMenuSprite.drawSprite(graphics, 120, SYSTEM_MENU_TOP + i * 21, 0, 17, false, false);
                }
                // Entries whose action is refused in handleSystemMenu are greyed with 0x999999.
                // Each uses the same check as its action: canReturnToPalace for case 4 and
                // canSave for case 1.
                if (SYSTEM_MENU_ITEMS[i].endsWith("回仙宫") && !canReturnToPalace()) {
                    graphics.setColor(10066329);
                }
                if (SYSTEM_MENU_ITEMS[i].endsWith("存储游戏") && !canSave()) {
                    graphics.setColor(10066329);
                }

                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x = 120 centres the label on
                // the 240-pixel width, 4 pixels below the row's frame.
                drawText(graphics, SYSTEM_MENU_ITEMS[i], 120, SYSTEM_MENU_TOP + i * 21 + 4, 17);
            }

            drawOkButton(graphics);
            drawCloseButton(graphics);
        }
    }

    private void handleSystemMenu() {
        // Masks 4 and 8 step the cursor back and forward with wrap. For example, with 7 entries,
        // stepping back from 0 gives 6.
        if (isPressed(4)) {
            --systemMenuCursor;
            if (systemMenuCursor < 0) {
                systemMenuCursor = SYSTEM_MENU_ITEMS.length - 1;
                return;
            }
        } else if (isPressed(8)) {
            ++systemMenuCursor;
            if (systemMenuCursor > SYSTEM_MENU_ITEMS.length - 1) {
                systemMenuCursor = 0;
                return;
            }} else {
            if (isPressed(48)) {
                updateKeys();
                // The case numbers follow the row order of SYSTEM_MENU_ITEMS, so reordering that array
                // changes which action each row triggers.
                switch(systemMenuCursor) {
                    case 0:
                        closeSystemMenu();
                        return;
                    case 1:
                        if (canSave()) {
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
                        getInstance().enterScene(36, 4, new Object[]{"回主菜单", new Integer(getInstance().sceneId)});
                        return;
                    case 4:
                        if (canReturnToPalace()) {
                            returnToPalace(true);
                        }

                        return;
                    case 5:
                        enterScene(6, 4, new Object[]{new Integer(sceneId)});
                        return;
                    case 6:
                        showExitPrompt();
                        return;
                    default:
                        return;
                }
            }

            if (isPressed(64)) {
                updateKeys();
                closeSystemMenu();
            }
        }

    }

    private static boolean canSave() {
        // Returns false whenever the shared state is locked. When it is unlocked, this returns the
        // opposite of canReturnToPalace, because the two split on whether stageIndex is zero.
        return !Actor.player.locked && stageIndex == 0;
    }

    private static boolean canReturnToPalace() {
        return stageIndex != 0 && !Actor.player.locked;
    }

    public final void returnToPalace(boolean keepTaskStates) {
        updateKeys();
        stopAllTracks();
        // Sets fadeHidden, which stops drawFade from painting the wipe until a new scene fade
        // begins.
        resetTransition();
        if (sceneId != 21) {
            exitScene(previousScene);
        }

        nextStageIndex = 0;
        enteringStage = true;
        // Clearing stageIndex makes canReturnToPalace false and canSave true, unless the
        // shared state is locked.
        stageIndex = 0;
        nextMapId = 1;
        mapId = nextMapId;
        // With keepTaskStates false, TASK_STATES is restored element by element from SAVED_TASK_STATES.
        // Case 4 of the menu passes true, which keeps the current values.
        if (!keepTaskStates) {
            for(int i = 0; i < TASK_STATES.length; ++i) {
                TASK_STATES[i] = SAVED_TASK_STATES[i];
            }
        }

        entryFacing = false;
        selectedStage = 0;
        enterScene(10, 7, null);
    }

    private void initRoleMenu() {
        stopAllTracks();
        (new Actor()).spawn(-1, 15, 0, 0);
        GameCanvas.updateKeys();
    }

    private void openRoleMenu() {
        enterScene(22, 4, null);
        GameCanvas.updateKeys();
        showStatusPanel(this);
        // Image 16 loaded here is released again by restartMusic.
        loadImage(16);
    }

    private void returnToLevel() {
        enterScene(10, 2, null);
    }

    private static void restartMusic() {
        releaseImage(16);
        playTrack(soundIndex, loopCount);
        GameCanvas.updateKeys();
    }

    private void paintMap(Graphics graphics) {
        renderScene(graphics);
    }

    private void handleRoleMenu() {
        // With no top component left, the input state is updated and returnToLevel is called.
        if (this.topComponent() == null) {
            GameCanvas.updateKeys();
            returnToLevel();
        }

    }

    private static void loadSounds() {
        int i;
        // On the first call only, the stream for record 0 is opened and closed, and then the
        // player and type arrays are sized to indexCount.
        if (players == null) {
            try {
                openRecord(strPath, 0).close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            players = new Player[indexCount];
            soundFormats = new byte[indexCount];
        }

        // Every sound record is loaded; loadSound skips slots that already hold a player.
        for(i = 0; i < indexCount; ++i) {
            loadSound(i);
        }
    }

    private static void loadSound(int index) {
        if (players[index] == null) {
            DataInputStream dis = null;
            try {
                dis = openRecord(strPath, index);
                // A sound record holds recordSize(index) - 1 bytes of media followed by one type
                // byte. For a 1000-byte record, 999 bytes are media and byte 1000 selects
                // mimeTypes[t].
                byte[] buf = new byte[recordSize(index) - 1];
                dis.readFully(buf);
                byte format = dis.readByte();
                soundFormats[index] = format;
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                players[index] = Manager.createPlayer(bais, mimeTypes[format]);
                players[index].realize();
                ((VolumeControl)players[index].getControl("VolumeControl")).setLevel(80);
                dis.close();
                System.gc();
            } catch (Exception exception) {
                // On failure the slot stays null, so the next call tries to load it again; the
                // record's stream is closed first.
                exception.printStackTrace();
                try { dis.close(); } catch (Exception e) {}
            }
            System.currentTimeMillis();
        }
    }

    public static void playTrack(int index, int loops) {
        if (index < 0) {
            return;
        } else {
            // Asking for the track that is already playing (state STARTED) leaves it
            // running instead of restarting it.
            if (players != null && players[index] != null && index == soundIndex && players[index].getState() == Player.STARTED) {
                return;
            }

            // Stops the current track, then moves the old soundIndex into lastSoundIndex.
            stopTrack(soundIndex);
            loadSound(index);
            if (lastSoundIndex != soundIndex) {
                lastSoundIndex = soundIndex;
            }

            // The index and loop count are stored before the soundOn check, so a track requested
            // while muted is remembered for replayTrack and the menu toggle.
            loopCount = loops;
            soundIndex = index;
            if (!soundOn) {
                return;
            }

            try {
                players[index].setLoopCount(loops);
                players[index].start();
            } catch (Exception exception) {
            }

            return;
        }
    }

    public static void playTrackOnce(int index) {
        loadSound(index);
        // A one-shot effect starts only if it is not already playing. It leaves soundIndex alone,
        // so replayTrack still resumes the background track.
        if (soundOn && players[index].getState() != Player.STARTED) {
            try {
                players[index].setLoopCount(1);
                players[index].start();
            } catch (Exception exception) {
            }
        }

    }

    private static void stopTrack(int index) {
        // Negative indices, a missing player array and empty slots are ignored, and errors from
        // stop are swallowed.
        if (index >= 0 && players != null && players[index] != null) {
            try {
                players[index].stop();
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
                readScripts(dis);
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
        // actorIds, then gridPositionCount shorts for gridPosition.
        headerTileCount = dis.readUnsignedByte();
        gridPositionCount = dis.readUnsignedByte();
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

        gridPosition = new short[gridPositionCount];

        for(i = 0; i < gridPositionCount; ++i) {
            gridPosition[i] = dis.readShort();
        }

        mapTextCount = dis.readShort();
        // mapTextCount unsigned short indices are read first, then the same number of UTF strings. Each
        // string overwrites TEXTS at its index, so an index of 12 followed by the first
        // string stores that string at TEXTS[12].
        int[] indices = new int[mapTextCount];

        for(i = 0; i < mapTextCount; ++i) {
            indices[i] = dis.readUnsignedShort();
        }

        for(i = 0; i < mapTextCount; ++i) {
            TEXTS[indices[i]] = dis.readUTF();
        }

        actorCount = dis.readShort();
        // Four slots are reserved per actor. For example, 25 actors give 100 shorts.
        spawnBounds = new short[actorCount * 4];
        ObjectList backgroundList = new ObjectList();

        for(short actorIndex = 0; actorIndex < actorCount; ++actorIndex) {
            // Each pooled actor reads its own data from the stream using its index, so the pool
            // must already hold at least actorCount instances.
            actors[actorIndex].load(dis, actorIndex);
            // Actors with layer below 10 are collected here, copied into backgroundActors and sorted.
            // updateVisible skips them because addToVisible needs layer 10 or more.
            if (actors[actorIndex].layer < 10) {
                backgroundList.add(actors[actorIndex]);
            }
        }

        activeCount = actorCount;
        backgroundActorCount = (short)backgroundList.count;
        backgroundActors = new Actor[backgroundActorCount];
        backgroundList.copyInto(backgroundActors);
        mergeSort(backgroundActors, backgroundActorCount);
    }

    private static void clearMapHeader() {
        // Undoes readMapHeader's allocations and counts; TEXTS entries and actor data are
        // left as they are.
        headerTileCount = 0;
        textData = null;
        actorCount = 0;
        spawnCount = 0;
        gridPositionCount = 0;
        actorIds = null;
        spawnBounds = null;
        gridPosition = null;
    }

    private static void clearLayers() {
        triggerLayerCount = 0;
        spriteX = null;
        spriteY = null;
        spriteFrames = null;
        tileData = null;
    }

    private static void readTriggers(DataInputStream dis) throws Exception {
        // Layout: a byte count of layers. Each layer has a short kept in spriteX, a byte entry
        // count kept in spriteY, and per entry a short followed by a byte size of 10-byte records.
        triggerLayerCount = dis.readByte();
        spriteX = new short[triggerLayerCount];
        spriteY = new short[triggerLayerCount];
        spriteFrames = new short[triggerLayerCount][];
        tileData = new byte[triggerLayerCount][][];

        for(int i = 0; i < triggerLayerCount; ++i) {
            spriteX[i] = dis.readShort();
            byte count;
            spriteY[i] = count = dis.readByte();
            spriteFrames[i] = new short[count];
            tileData[i] = new byte[count][];

            for(int j = 0; j < count; ++j) {
                spriteFrames[i][j] = dis.readShort();
                // An entry with size 3 allocates and reads 30 bytes.
                tileData[i][j] = new byte[dis.readByte() * 10];
                dis.readFully(tileData[i][j]);
            }
        }

    }

    private static void readScripts(DataInputStream dis) throws Exception {
        // Layout: a byte count of scripts. Each script has a short id and a short row count. Each
        // row has a sign byte, a length byte n and n shorts.
        scriptCount = dis.readByte();
        scripts = new short[scriptCount][][];
        scriptIds = new short[scriptCount];

        for(int i = 0; i < scripts.length; ++i) {
            scriptIds[i] = dis.readShort();
            short count;
            scripts[i] = new short[count = dis.readShort()][];

            for(int j = 0; j < count; ++j) {
                byte sign = dis.readByte();
                int size = dis.readByte() + 1;
                scripts[i][j] = new short[size];
                // Row arrays are n + 1 long, with the sign byte at index 0. For n = 2 the array
                // is {sign, s1, s2}.
                scripts[i][j][0] = sign;

                for(int k = 1; k < size; ++k) {
                    scripts[i][j][k] = dis.readShort();
                }
            }
        }

    }

    private static void resetTransition() {
        // fadeMode 0 matches neither fade mode, and fadeHidden blocks painting, so no wipe is drawn
        // after this call.
        fadeMode = 0;
        fadeStep = 5;
        fadeHidden = true;
        fadeRunning = false;
    }

    public static void beginFadeToBlack(Actor actor) {
        // Mode 1 counts fadeStep up from 0. Together with beginFadeFromBlack, this method is what
        // sets fadeActor, which updateTransition calls when the fade ends.
        fadeMode = 1;
        fadeStep = 0;
        fadeHidden = false;
        fadeRunning = true;
        fadeActor = actor;
        hitLanded = false;
        comboHits = 0;
    }

    public static void beginFadeFromBlack(Actor actor) {
        // Mode 2 counts fadeStep down from 5 and makes paintWipe use its fromBlack branch.
        fadeMode = 2;
        fadeStep = 5;
        fadeHidden = false;
        fadeRunning = true;
        sceneHidden = false;
        fadeActor = actor;
        hitLanded = false;
        comboHits = 0;
    }

    private static void updateTransition() {
        if (fadeRunning) {
            if (fadeMode == 1) {
                // Mode 1 runs through 0, 1, 2, 3 and 4; on the fifth call the old value 4 ends the
                // fade, leaving fadeStep at 5, and fadeActor advances.
                if (fadeStep++ >= 4) {
                    fadeRunning = false;
                    fadeActor.advanceSequence();
                }
            } else {
                // Mode 2 runs through 5, 4, 3, 2 and 1; on the call that sees 1 the fade ends with
                // fadeStep at 0.
                if (fadeStep-- <= 1) {
                    fadeRunning = false;
                    fadeActor.advanceSequence();
                }
            }

        }
    }

    private void drawFade(Graphics graphics) {
        if (fadeRunning) {
            // The step advances before painting, so the first frame of a mode 1 fade is drawn with
            // step 1.
            updateTransition();
        }

        if (!fadeHidden) {
            // The wipe always covers the full 240 by 320 screen, with the step taken as an
            // absolute value.
            paintWipe(graphics, 0, 0, 240, 320, fadeMode == 2, Math.abs(fadeStep));
        }
    }

    // Covers the area with a grid of lines whose spacing depends on the fade step.
    private static boolean paintWipe(Graphics graphics, int baseX, int baseY, int width, int height, boolean fromBlack, int step) {
        graphics.setColor(0);
        int i;
        // fromBlack branch: a step above 3 fills the area, 0 or less draws nothing and returns true, and
        // 1 to 3 draws lines every 5 - step pixels. For example, step 3 draws a line every 2
        // pixels.
        if (fromBlack) {
            if (step > 3) {
                graphics.fillRect(baseX, baseY, width, height);
            } else {
                if (step <= 0) {
                    return true;
                }

                for(i = baseX; i - baseX < width; i += fromBlack ? 5 - step : step) {
                    graphics.drawLine(i, baseY, i, baseY + height);
                }

                for(i = baseY; i - baseY < height; i += fromBlack ? 5 - step : step) {
                    graphics.drawLine(baseX, i, baseX + width, i);
                }
            }
        } else if (step >= 1) {
            if (step >= 5) {
                graphics.fillRect(baseX, baseY, width, height);
                return true;
            }

            for(i = baseX; i - baseX < width; i += 5 - step) {
                graphics.drawLine(i, baseY, i, baseY + height);
            }

            for(i = baseY; i - baseY < height; i += 5 - step) {
                graphics.drawLine(baseX, i, baseX + width, i);
            }
        }

        return false;
    }

    private static void clearImages() {
        fxImages = null;
        fxImageRefCounts = null;
        spriteSets = null;
        spriteSetCount = 0;
        spriteSetFlags = null;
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
                    if (fxImageRefCounts[imageId] > 0) {
                        --fxImageRefCounts[imageId];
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

    private static void releaseFxImage(int index) {
        if (fxImageRefCounts[index] > 0) {
            --fxImageRefCounts[index];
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
                spriteSetCount = (countStream = openResource(binPath)).readShort();
                countStream.close();
                spriteSets = new SpriteSet[spriteSetCount];
                spriteSetFlags = new int[spriteSetCount];
            }

            // Index 5 is redirected to playerSpriteSet, so the set cached and returned is the one at
            // that index.
            if (index == 5 && playerSpriteSet != index) {
                index = (short)playerSpriteSet;
            }

            if (spriteSets[index] == null) {
                DataInputStream setStream = openResource(new StringBuffer().append(aPath).append(index).toString());
                SpriteSet set;
                (set = new SpriteSet()).load(setStream);
                setStream.close();
                spriteSets[index] = set;
                // Each set's flags are also copied into spriteSetFlags under the same index.
                spriteSetFlags[index] = set.flags;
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
            fxImageRefCounts = new short[imageNames.length];
        }

        SpriteSet set;
        // Sets with flag bit 1 load no images; addToVisible also leaves such sets out of visibleActors.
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
        visibleActorCount = 0;
        activeCount = 0;
        if (actors != null) {
            // Resets every pooled actor but keeps the arrays, unlike clearObjects, which drops
            // them.
            for(int i = 0; i < actorPoolSize; ++i) {
                actors[i].reset();
                actors[i].imageIds = null;
                actors[i].spawnId = -1;
            }
        }

        backgroundActorCount = 0;
        backgroundActors = null;
    }

    private static void clearObjects() {
        visibleActorCount = backgroundActorCount = 0;
        activeCount = 0;
        visibleActors = null;
        actors = null;
        backgroundActors = null;
    }

    private static void initObjects() {
        visibleActorCount = backgroundActorCount = 0;
        activeCount = 0;
        // The pool and the visible list are both sized actorPoolSize, and every slot starts unused
        // with spawnId -1.
        actors = new Actor[actorPoolSize];
        visibleActors = new Actor[actorPoolSize];

        for(int i = 0; i < actorPoolSize; ++i) {
            actors[i] = new Actor();
            actors[i].spawnId = -1;
        }

        freeIndex = actorPoolSize;
        pendingSpawns = 0;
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
        ++pendingSpawns;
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

        // The visible list is rebuilt after every removal, so visibleActors never keeps a pointer to a
        // reset actor.
        updateVisible();
    }

    private static void addToVisible(int index) {
        Actor actor;
        // An actor is listed only if it is in use (spawnId above -1), lacks flag 80, has layer 10
        // or more, and has sprite data whose flag bit 1 is clear.
        if ((actor = actors[index]).spawnId > -1 && !actor.hasFlag(80) && actor.layer >= 10) {
            if (actor.spriteData != null) {
                if ((actor.spriteData.flags & 1) == 0) {
                    visibleActors[visibleActorCount] = actor;
                    ++visibleActorCount;
                }

            }
        }
    }

    private static void updateVisible() {
        // visibleActors is refilled from index 0 on each pass, and slots beyond visibleActorCount keep stale
        // entries.
        visibleActorCount = 0;

        for(int i = 0; i < activeCount; ++i) {
            Actor actor = actors[i];
            // The test uses the actor's baseY, not its posY, as the vertical position.
            if (isOnScreen(actor.layer, actor.posX, actor.baseY)) {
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
    private static boolean isOnScreen(int layer, int x, int y) {
        int viewX = getInstance().camX;
        int viewY = getInstance().camY;
        if (layer == 9) {
            viewX = bgOffsetHalf;
            viewY = bgOffsetYHalf;
        } else if (layer == 8) {
            viewX = bgOffsetThird;
            viewY = bgOffsetYThird;
        } else if (layer == 7) {
            viewX = bgOffsetQuarter;
            viewY = bgOffsetYQuarter;
        }

        // The window reaches 120 pixels left and right of the 240-pixel view and 160 pixels above
        // and below the 320-pixel view. With viewX = 100, x counts as on screen from -20 up to 459.
        return y < viewY + 480 && y >= viewY - 160 && x < viewX + 360 && x >= viewX - 120;
    }

    private void resetCamera() {
        this.focusOffsetY = this.cameraStepY = this.cameraTargetY = this.cameraStepX = this.cameraRampLimitX = this.cameraTargetX = this.cameraRampLimitY = this.camY = this.camX = bgOffsetHalf = bgOffsetThird = bgOffsetQuarter = bgOffsetYHalf = bgOffsetYThird = bgOffsetYQuarter = this.focusOffsetX = 0;
        this.camMaxY = this.camMinY = this.camMaxX = this.camMinX = 0;
        this.followActive = false;
        this.shakeDuration = 0;
        // Uses -1 for shakeIntensity, unlike the other fields, which are reset to zero.
        this.shakeIntensity = -1;
        this.moveSpeed = 4;
        this.shakeOffsetY = this.shakeOffsetX = 0;
        focusObject = null;
    }

    private void setCameraBounds(int x, int y, int width, int height, int centerX, int centerY) {
        // viewWidth and viewHeight are the view size, which followX and followY subtract from the upper
        // limits. focusOffsetX and focusOffsetY are the offsets taken from each target.
        this.viewWidth = width;
        this.viewHeight = height;
        this.focusOffsetX = centerX;
        this.focusOffsetY = centerY;
        this.followX(x, 0, 0, true);
        this.followY(y, 0, 0, true);
    }

    private void setCameraLimits(int minX, int minY, int maxX, int maxY) {
        this.camMinX = minX;
        this.camMinY = minY;
        this.camMaxX = maxX;
        this.camMaxY = maxY;
    }

    public final void followX(int targetX, int rampLimit, int step, boolean snap) {
        // The destination is the target minus the centre offset, clamped to camMinX up to camMaxX
        // - viewWidth. For example, target 500, offset 120, camMaxX 600 and view 240 give 380, clamped
        // to 360.
        this.cameraTargetX = targetX - this.focusOffsetX;
        this.cameraRampLimitX = Math.abs(rampLimit);
        this.cameraStepX = Math.abs(step);
        // Snapping sets camX directly; it is clamped only at the lower limit here.
        if (snap) {
            this.camX = targetX - this.focusOffsetX;
            if (this.camX < this.camMinX) {
                this.camX = this.camMinX;
            }
        }

        if (this.cameraTargetX < this.camMinX) {
            this.cameraTargetX = this.camMinX;
        } else if (this.cameraTargetX >= this.camMaxX - this.viewWidth) {
            this.cameraTargetX = this.camMaxX - this.viewWidth;
        }

        // A zero sum, which includes pairs such as 3 and -3, replaces both speeds with 4 and 1.
        if (rampLimit + step == 0) {
            this.cameraRampLimitX = 4;
            this.cameraStepX = 1;
        }

    }

    public final void followY(int targetY, int rampLimit, int step, boolean snap) {
        // Mirrors followX on the vertical axis, storing the clamped destination in cameraTargetY
        // and the speeds in cameraRampLimitY and cameraStepY.
        this.cameraTargetY = targetY - this.focusOffsetY;
        this.cameraRampLimitY = Math.abs(rampLimit);
        this.cameraStepY = Math.abs(step);
        if (snap) {
            this.camY = targetY - this.focusOffsetY;
            if (this.camY < this.camMinY) {
                this.camY = this.camMinY;
            }
        }

        if (this.cameraTargetY < this.camMinY) {
            this.cameraTargetY = this.camMinY;
        } else if (this.cameraTargetY >= this.camMaxY - this.viewHeight) {
            this.cameraTargetY = this.camMaxY - this.viewHeight;
        }

        // As in followX, any pair of speeds that sums to zero falls back to 4 and 1.
        if (rampLimit + step == 0) {
            this.cameraRampLimitY = 4;
            this.cameraStepY = 1;
        }

    }



    /*
     * A canvas whose static state holds the loaded level, the save data and the player's stats, with
     * helpers for camera motion, drawing, persistence and math. loadLevel reads a layered tile stream
     * into per-layer arrays, and initLevelLayout then derives pixel sizes and buffer dimensions and
     * loads the level's images, so the two must run in that order. Each frame advanceCamera eases
     * camX/camY toward a target and refreshes the parallax offsets that drawBackground reads. Each
     * save slot n uses two record stores: a small summary (name, level, play time) read by
     * loadSaveInfo and checkSaveExists, and a full-state record written by saveProgress and read by
     * loadGameState in the same section order. Static helpers pack isometric coordinates, merge-sort
     * actors by a depth key, draw bounded random numbers and take integer distances.
     */
    /**
     * Tile grid per layer, indexed [layer][row][column] and filled row by row by loadLevel.
     */
    public static short[][][] levelTiles;
    public static Image[] stageImages;
    /**
     * Per image, the image width divided by the matching layer's tile width (tiles per image row),
     * filled by loadTileImages.
     */
    public static byte[] imageTileCols;
    /**
     * True when the last layer's type byte is 1; this selects cooldownB of 3 instead of 4 in
     * initLevelLayout.
     */
    public static boolean isIsometric;
    public static int layerCount;
    public static short[] layerRows;
    public static short[] layerCols;
    /**
     * Per-layer byte read from the level stream; initLevelLayout and loadTileImages use it as the
     * layer's tile width.
     */
    public static byte[] layerTileW;
    public static byte[] layerType;
    public static Image bufferImage;
    public static int bufWidth; // buffer width padded to tile size // buffer height padded to tile size
    /**
     * Per-layer byte read after layerTileW; initLevelLayout uses it as the layer's tile height.
     */
    public static byte[] layerTileH;
    /**
     * Base step per frame on each axis, added to the growing cameraRampX/Y term.
     */
    private int cameraStepX;
    private int cameraStepY;
    /**
     * Extra step that grows by one each moving frame and wraps at cameraRampLimitX/Y, so the camera
     * speeds up and then falls back to the base step.
     */
    private int cameraRampX;
    private int cameraRampY;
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
    private int cameraRampLimitX = 30;
    private int cameraRampLimitY = 30;    // camX / 2   // camX / 3 // camX / 4   // camY / 2  // camY / 3// camY / 4
    public static int baseRows;
    public static int baseCols;
    public static int baseTileW;
    public static int baseTileH;
    private int shakeDir;
    public static int cooldownA;
    public static int cooldownB;
    public static short[][] imageIndexByLevel; // images used by a level
    public static int layer2Rows;
    public static int layer2Cols;
    public static int layer2TileW;
    public static int layer2TileH;
    public static int layer2Pixels;
    public static short[] imageW; // image widths
    public static short[] imageH; // image heights
    public static boolean useBufferImage; // save slot titles // levels // play times
    public static String[] levelImageNames;
    // String path constants
    public static int totalDefense;
    public static PlayerData[] quests;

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
            camX += cameraStepX + cameraRampX;
            cameraRampX = (cameraRampX + 1) % cameraRampLimitX;
            // An overshoot lands exactly on the target, so the equality check after clamping marks
            // the axis done.
            if (camX > cameraTargetX) { camX = cameraTargetX; cameraRampX = 0; }
        }
        else if (camX > cameraTargetX)
        {
            camX -= cameraStepX + cameraRampX;
            cameraRampX = (cameraRampX + 1) % cameraRampLimitX;
            if (camX < cameraTargetX) { camX = cameraTargetX; cameraRampX = 0; cameraStepX = 0; }
        }
        else
        {
            camX = cameraTargetX;
            cameraRampX = 0;
            cameraStepX = 0;
        }

        // --- Clamp X to level bounds --------------------------------------
        if (camX <= camMinX)
        {
            camX = camMinX;
        }
        else if (camX >= camMaxX - viewWidth)
        {
            camX = camMaxX - viewWidth;
        }

        // Checked after clamping, so only a real arrival resets the speed terms.
        if (camX == cameraTargetX){ cameraRampX = 0; cameraStepX = 0; doneX = true; }

        // Parallax helper offsets
        bgOffsetHalf    = camX / 2;
        bgOffsetThird   = camX / 3;
        bgOffsetQuarter = camX / 4;

        // --- Vertical easing toward target Y ------------------------------
        if (camY < cameraTargetY)
        {
            camY += cameraStepY + cameraRampY;
            cameraRampY = (cameraRampY + 1) % cameraRampLimitY;
            if (camY > cameraTargetY) { camY = cameraTargetY; cameraRampY = 0; }
        }
        else if (camY > cameraTargetY)
        {
            camY -= cameraStepY + cameraRampY;
            cameraRampY = (cameraRampY + 1) % cameraRampLimitY;
            if (camY < cameraTargetY) { camY = cameraTargetY; cameraRampY = 0; cameraStepY = 0; }
        }
        else
        {
            camY = cameraTargetY;
            cameraRampY = 0;
            cameraStepY = 0;
        }

        // --- Clamp Y to level bounds --------------------------------------
        if (camY <= camMinY)
        {
            camY = camMinY;
        }
        else if (camY >= camMaxY - viewHeight)
        {
            camY = camMaxY - viewHeight;
        }

        if (camY == cameraTargetY){ cameraRampY = 0; cameraStepY = 0; doneY = true; }

        // Parallax helper offsets
        bgOffsetYHalf    = camY / 2;
        bgOffsetYThird   = camY / 3;
        bgOffsetYQuarter = camY / 4;

        // --- Shake effect -------------------------------------------------
        if (shaking)
        {
            shakeTime--;
            shakeOffsetX += shakeTime % 2 == 0 ? shakeOffsets[shakeDir][0] : -shakeOffsets[shakeDir][0];
            shakeOffsetY  += shakeTime % 2 == 0 ? shakeOffsets[shakeDir][1] : -shakeOffsets[shakeDir][1];
            if (shakeTime < 0) { shakeTime = 0; shaking = false; }
        }

        return doneX && doneY;
    }

    /**
     * Starts a shake lasting about the given number of frames in the direction of row dir of
     * shakeOffsets; dir must be a valid row index. The displacement restarts from zero.
     */
    public final void shake(int frames, int dir)
    {
        shaking = true;
        shakeTime = frames;
        shakeDir  = dir;
        shakeOffsetX  = 0;
        shakeOffsetY = 0;
    }

    /**
     * Drops the per-layer tables and tiles but keeps images, layer types and image sizes.
     */
    private static void releaseLevelData()
    {
        imageTileCols = null;
        layerRows = null;
        layerCols = null;
        layerTileW = null;
        layerTileH = null;
        levelTiles = null;
    }

    /**
     * Reads level levelId's stream: an unsigned byte layer count, then for each layer a type byte,
     * column and row shorts, tile width and height bytes, and rows×cols tile shorts in row order.
     * mapId is set first because loadTileImages and the save use it as the current level. Any
     * exception is swallowed, which can leave the arrays partly filled.
     */
    private static void loadLevel(short levelId)
    {
        try{
            mapId = levelId;
            DataInputStream dis = openRecord(sPath, mapId);

            layerCount = dis.readUnsignedByte();
            layerType = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            layerTileW = new byte[layerCount];
            layerTileH = new byte[layerCount];
            // imageW/imageH are sized by layer count, but loadTileImages indexes them by the
            // level's image count, so a level must not list more images than layers.
            imageW = new short[layerCount];
            imageH = new short[layerCount];
            levelTiles = new short[layerCount][][];

            for (int layer = 0; layer < layerCount; layer++) {
                layerType[layer] = dis.readByte();
                // Columns come before rows in the stream, while the grid is allocated
                // [rows][cols].
                layerCols[layer] = dis.readShort();
                layerRows[layer] = dis.readShort();
                layerTileW[layer] = dis.readByte();
                layerTileH[layer] = dis.readByte();
                levelTiles[layer] = new short[layerRows[layer]][layerCols[layer]];
                for (int row = 0; row < layerRows[layer]; row++) {
                    for (int col = 0; col < layerCols[layer]; col++) {
                        levelTiles[layer][row][col] = dis.readShort();
                    }
                }
            }
            dis.close();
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
        baseTileW = layerTileW[0];
        baseTileH = layerTileH[0];
        mapPixelW = baseCols * baseTileW;
        mapPixelH = baseRows * baseTileH;
        layer2Rows = layerRows[2];
        layer2Cols = layerCols[2];
        layer2TileW = layerTileW[2];
        layer2TileH = layerTileH[2];
        layer2Pixels = layer2Rows * layer2TileW;
        // The 240×320 screen is rounded to whole tiles and one more tile is added. With 16-pixel
        // tiles this gives 240+16=256 wide and 320+16=336 high. With 32-pixel tiles, 240%32=16
        // gives 256/32=8 tiles, so 256+32=288.
        bufWidth = ((240 + 240 % baseTileW) / baseTileW) * baseTileW + baseTileW;
        bufHeight = ((320 + 320 % baseTileH) / baseTileH) * baseTileH + baseTileH;
        // The buffer is only allocated when useBufferImage is set; otherwise bufferImage keeps whatever it
        // held before.
        if (useBufferImage) {
            bufferImage = Image.createImage(bufWidth, bufHeight);
            bufferImage.getGraphics();
        }
        loadTileImages();
        isIsometric = layerType[layerCount - 1] == 1;
        if (isIsometric){ cooldownA = 4; cooldownB = 3; }
        else { cooldownA = 4; cooldownB = 4; }
    }

    /**
     * Loads each image listed for level mapId from the resource root and records its size. Image
     * i is paired with layer i's tile width, so imageTileCols gets, for example, 256/16=16 tiles per
     * row.
     */
    private static void loadTileImages() {
        stageImages = null;
        stageImages = new Image[imageIndexByLevel[mapId].length];
        imageTileCols = new byte[stageImages.length];
        for (int i = 0; i < stageImages.length; i++) {
            try {
                short nameIndex = imageIndexByLevel[mapId][i];
                stageImages[i] = Image.createImage("/" + levelImageNames[nameIndex]);
                imageW[i] = (short) stageImages[i].getWidth();
                imageH[i] = (short) stageImages[i].getHeight();
            } catch (IOException e) {
                String path = "/" + levelImageNames[imageIndexByLevel[mapId][i]];
            }
            imageTileCols[i] = (byte) (stageImages[i].getWidth() / layerTileW[i]);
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
        layerTileW = null;
        layerTileH = null;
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
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int i3 = 0;
        int farWidth = stageImages[0].getWidth();
        int farY = 0 - GameCanvas.bgOffsetYQuarter;
        int farShift = GameCanvas.bgOffsetQuarter % farWidth;
        graphics.drawImage(stageImages[0], -farShift, farY, 0);
        graphics.drawImage(stageImages[0], -(farShift - farWidth), farY, 0);

        int midWidth = stageImages[1].getWidth();
        int midY = 160 - GameCanvas.bgOffsetYThird;
        int midShift = GameCanvas.bgOffsetThird % midWidth;
        graphics.drawImage(stageImages[1], -midShift, midY, 0);
        graphics.drawImage(stageImages[1], -(midShift - midWidth), midY, 0);

        for (int i = 0; i < backgroundActorCount; i++) {
            backgroundActors[i].refreshFrame();
            backgroundActors[i].render(graphics);
        }
        int nearWidth = stageImages[2].getWidth();
        int nearY = (GameCanvas.mapPixelH - 96) - GameCanvas.getInstance().camY;
        int nearShift = GameCanvas.getInstance().camX % nearWidth;
        graphics.drawImage(stageImages[2], -nearShift, nearY, 0);
        graphics.drawImage(stageImages[2], -(nearShift - nearWidth), nearY, 0);
    }

    /**
     * Writes the slot to two record stores, each created if missing. Record 1 is overwritten when
     * present and otherwise added, since the first record added to a store gets id 1. An exception
     * in either part is swallowed, so the summary can be saved while the full state is not.
     */
    public static void saveProgress(int slot)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("KLZLDLHINFO" + slot, true);
            ByteArrayOutputStream saveData = new ByteArrayOutputStream();
            DataOutputStream savedGame = new DataOutputStream(saveData);
            savedGame.writeUTF(playerName);
            savedGame.writeShort(Actor.player.level);

            // Calculate played time
            savePlayTimes[slot] = savePlayTimes[slot] + (System.currentTimeMillis() - saveTimes[slot]) / 1000L;
            saveTimes[slot] = System.currentTimeMillis();
            savedGame.writeLong(savePlayTimes[slot]);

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
           String str = " srs info"+slot;
           try { rs.closeRecordStore(); } catch (Exception e) {}
        }
        try
        {
            rs = null;
            rs = RecordStore.openRecordStore("KLZLDLH" + slot, true);
            ByteArrayOutputStream saveData = new ByteArrayOutputStream();
            DataOutputStream savedGame = new DataOutputStream(saveData);

            // The count is written as a fixed 5, so stageStars and stageUnlocked must hold exactly
            // five entries for the loader to stay aligned.
            savedGame.writeShort(5);
            for (int i = 0; i < stageStars.length; i++){
                savedGame.writeShort(stageStars[i]);
            }

            savedGame.writeShort(5);
            for (int i = 0; i < stageUnlocked.length; i++){
                savedGame.writeBoolean(stageUnlocked[i]);
            }

            // The loader skips the id and applies each record to entries by position, so the order
            // of entries must match between saving and loading.
            savedGame.writeShort(entries.length);
            for (int i = 0; i < entries.length; i++)
            {
                Event item = entries[i];
                savedGame.writeShort(item.id);
                savedGame.writeByte(item.upgradeLevel);
                savedGame.writeBoolean(item.equipped);
                savedGame.writeShort(item.count);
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

            // As with entries, quests are restored by position and the id is skipped on load.
            savedGame.writeShort(quests.length);
            for (int i = 0; i < quests.length; i++)
            {
                PlayerData quest = quests[i];
                savedGame.writeShort(quest.id);
                savedGame.writeBoolean(quest.accepted);
                savedGame.writeBoolean(quest.goalMet);
                savedGame.writeBoolean(quest.enabled);
                savedGame.writeBoolean(quest.repeatable);
            }

            // Only ids are stored; loading uses each id as an index into quests.
            savedGame.writeShort(actorList.count);
            for (int i = 0; i < actorList.count; i++)
            {
                PlayerData quest = (PlayerData)actorList.get(i);
                savedGame.writeShort(quest.id);
            }

            savedGame.writeShort(consumableSlots.length);
            for (int i = 0; i < consumableSlots.length; i++)
            {
                savedGame.writeShort(consumableSlots[i]);
            }

            savedGame.writeUTF(playerName);
            savedGame.writeShort(playerSpriteSet);
            savedGame.writeShort(stageIndex);
            savedGame.writeShort(mapId);
            savedGame.writeShort(entryX);
            savedGame.writeShort(entryY);


            savedGame.writeInt(Actor.player.level);
            savedGame.writeInt(Actor.player.hp);
            savedGame.writeInt(Actor.player.mp);
            savedGame.writeInt(Actor.player.maxHp);
            savedGame.writeInt(Actor.player.maxMp);

            savedGame.writeInt(experience);
            savedGame.writeInt(expToNext);
            savedGame.writeInt(totalAttack);
            savedGame.writeInt(totalDefense);
            savedGame.writeInt(bonusAttack);
            savedGame.writeInt(bonusDefense);

            savedGame.writeShort(baseStrength);
            savedGame.writeShort(agility);
            savedGame.writeShort(baseStamina);
            savedGame.writeShort(baseMagic);
            savedGame.writeShort(baseCritRate);
            savedGame.writeShort(baseLuck);
            savedGame.writeShort(strengthBonus);
            savedGame.writeShort(agiBonus);
            savedGame.writeShort(staminaBonus);
            savedGame.writeShort(magicBonus);
            savedGame.writeShort(critRateBonus);
            savedGame.writeShort(luckBonus);
            savedGame.writeShort(statPoints);

            savedGame.writeInt(gold);

            savedGame.writeShort(TASK_STATES.length);
            for (int i = 0; i < TASK_STATES.length; i++)
            {
                savedGame.writeShort(TASK_STATES[i]);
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
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * Deletes only the summary store for the slot, after which checkSaveExists reports the slot
     * empty; the full-state store is left in place. A missing store is ignored.
     */
    public static void deleteProgress(int slot){
        try {
            RecordStore.deleteRecordStore("KLZLDLHINFO" + slot);
        }catch (Exception e){
            String str = " del "+slot;
        }
    }

    /**
     * Reads the slot's summary into the slot's title, level and play-time arrays. If the store is
     * missing or unreadable the arrays keep their old values. The finally close runs after the
     * store is already closed, or on null when opening failed, and its exception is swallowed.
     */
    private static void loadSaveInfo(int slot)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("KLZLDLHINFO" + slot, false);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream saveData = new ByteArrayInputStream(data);
            DataInputStream savedGame = new DataInputStream(saveData);
            saveNames[slot] = savedGame.readUTF();
            saveLevels[slot] = savedGame.readShort();
            savePlayTimes[slot] = savedGame.readLong();
            rs.closeRecordStore();
            saveData.close();
            savedGame.close();
            indexTable = null;
            System.gc();
        }
        catch (Exception ex)
        {
            String str = " lrsi "+slot;
        }
        finally
        {
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * A slot counts as present when its summary store opens and record 1 reads. Finding any slot
     * also sets saveFound. rs is nulled after closing, so the finally close only matters when reading
     * fails after the store opens.
     */
    private void checkSaveExists(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("KLZLDLHINFO" + slot, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            rs = null;
            System.gc();

            saveFound = true;
            saveExists[slot] = true;
        }
        catch (Exception e) {
            // File doesn't exist or error reading
            saveExists[slot] = false;
        }
        finally {
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * Restores the slot's full state, reading the sections in the order saveProgress writes them.
     * Each stored count drives its loop and must not exceed the target array's length. Any
     * exception stops the load silently and leaves the state partly restored.
     */
    public static void loadGameState(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("KLZLDLH" + slot, false);
            byte[] data = rs.getRecord(1);

            ByteArrayInputStream saveData = new ByteArrayInputStream(data);
            DataInputStream savedGame = new DataInputStream(saveData);

            int size = savedGame.readShort();

            for (int i = 0; i < size; i++) {
                stageStars[i] = savedGame.readShort();
            }

            size = savedGame.readShort();
            for (int i = 0; i < size; i++) {
                stageUnlocked[i] = savedGame.readBoolean();
            }

            size = savedGame.readShort();
            for (int i = 0; i < size; i++) {
                Event item = entries[i];
                // The stored id is skipped; the record applies to entries[i].
                savedGame.readShort();
                item.upgradeLevel = savedGame.readByte();
                item.equipped = savedGame.readBoolean();
                item.count = savedGame.readShort();
            }

            size = savedGame.readShort();

            for (int i = 0; i < size; i++) {
                // A stored -1 clears that slot.
                int pos = savedGame.readShort();
                if (pos != -1){
                    equippedItems[i] = entries[pos];
                } else {
                    equippedItems[i] = null;
                }
            }

            size = savedGame.readShort();
            for (int i = 0; i < size; i++) {
                PlayerData quest = quests[i];
                savedGame.readShort();
                quest.accepted = savedGame.readBoolean();
                quest.goalMet = savedGame.readBoolean();
                quest.enabled = savedGame.readBoolean();
                quest.repeatable = savedGame.readBoolean();
            }

            size = savedGame.readShort();

            // The list is cleared first, so the loaded party replaces the current one instead of
            // extending it.
            actorList.clear();
            for (int i = 0; i < size; i++)
            {
                int pos = savedGame.readShort();
                actorList.add(quests[pos]);
            }

            // read item consumables
            size = savedGame.readShort();
            for (int i = 0; i < consumableSlots.length; i++)
            {
                consumableSlots[i] = savedGame.readShort();
            }

            playerName = savedGame.readUTF();
            playerSpriteSet = savedGame.readShort();
            stageIndex = savedGame.readShort();
            mapId = savedGame.readShort();
            entryX = savedGame.readShort();
            entryY = savedGame.readShort();
            savedLevel = savedGame.readInt();
            savedHp = savedGame.readInt();
            savedMp = savedGame.readInt();
            savedMaxHp = savedGame.readInt();

            savedMaxMp = savedGame.readInt();
            experience = savedGame.readInt();
            expToNext = savedGame.readInt();
            totalAttack = savedGame.readInt();
            totalDefense = savedGame.readInt();
            bonusAttack = savedGame.readInt();
            bonusDefense = savedGame.readInt();
            baseStrength = savedGame.readShort();
            agility = savedGame.readShort();
            baseStamina = savedGame.readShort();
            baseMagic = savedGame.readShort();
            baseCritRate = savedGame.readShort();
            baseLuck = savedGame.readShort();
            strengthBonus = savedGame.readShort();
            agiBonus = savedGame.readShort();
            staminaBonus = savedGame.readShort();
            magicBonus = savedGame.readShort();
            critRateBonus = savedGame.readShort();
            luckBonus = savedGame.readShort();
            statPoints = savedGame.readShort();

            gold = savedGame.readInt();

            size = savedGame.readShort();
            for (int i = 0; i < size; i++)
            {
                TASK_STATES[i] = savedGame.readShort();
            }
            rs.closeRecordStore();
            savedGame.close();
            indexTable = null;
            System.gc();
        }
        catch (Exception ex) {
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    // Packs the two isometric axes into the high and low 16 bits
    public static int toIsoCoord(int x, int y)
    {
        // Shifts the point by the map's pixel size so it is not negative and adds half a layer-2
        // tile height to y. It then projects with x halved onto two diagonal axes measured in
        // half-tile widths. For example, x=64 and y=48 after the shifts, with tile width 32, give
        // (80/16)<<16 + 16/16 = 5<<16 + 1. The low part must stay within 0..65535, or it carries
        // into the high part.
        x += GameCanvas.mapPixelW;
        y += GameCanvas.mapPixelH + (GameCanvas.layer2TileH >> 1);
        final int halfTileW = GameCanvas.layer2TileW >> 1;
        final int halfX = x >> 1;
        return ((y + halfX) / halfTileW << 16) + (y - halfX) / halfTileW;
    }

    /**
     * Top-down recursive merge sort of the first count actors, copying the halves into new arrays at
     * each level and merging back with mergeRuns. Order is ascending by compareArea's key.
     */
    private static void mergeSort(Actor[] array, int count)
    {
        if (count > 1)
        {
            final Actor[] left = new Actor[count >> 1];
            final Actor[] right = new Actor[count - (count >> 1)];
            for (int i = 0; i < (count >> 1);           i++){ left[i]           = array[i]; }
            for (int i =    (count >> 1); i < count;        i++){ right[i - (count >> 1)] = array[i]; }
            mergeSort(left,  count >> 1);
            mergeSort(right,  count - (count >> 1));
            mergeRuns(array, left, right, count >> 1, count - (count >> 1));
        }
    }

    /**
     * Merges two sorted runs of lengths leftCount and rightCount into array. Ties take the left run first because
     * compareArea uses <=, so equal keys keep their order. The last two branches copy the
     * remainder once either run is used up.
     */
    private static void mergeRuns(Actor[] array, Actor[] left, Actor[] right, int leftCount, int rightCount)
    {
        int leftIndex = 0;
        int rightIndex = 0;
        for (int i = 0; i < leftCount + rightCount; i++)
        {
            if (leftIndex < leftCount && rightIndex < rightCount && compareArea(left[leftIndex], right[rightIndex]))
            {
                array[i] = left[leftIndex];
                leftIndex++;
            }
            else if (leftIndex < leftCount && rightIndex < rightCount && !compareArea(left[leftIndex], right[rightIndex]))
            {
                array[i] = right[rightIndex];
                rightIndex++;
            }
            else if (leftIndex >= leftCount)
            {
                array[i] = right[rightIndex];
                rightIndex++;
            }
            else if (rightIndex >= rightCount)
            {
                array[i] = left[leftIndex];
                leftIndex++;
            }
        }
    }

    /**
     * Orders by posY×layer. For example, posY 10 and layer 3 (30) comes before posY 8 and layer
     * 4 (32).
     */
    private static boolean compareArea(Actor a, Actor b)
    {
        return a.posY * a.layer <= b.posY * b.layer;
    }
    /**
     * Returns a value in [min, max] inclusive; the unsigned shift makes the random int non-negative
     * before the modulo. For example, 3..5 gives value%3+3. It needs max ≥ min, and max = min-1 divides
     * by zero.
     */
    public static int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }
    // Integer square root of the squared distance, by Newton's method
    public static final int distance(int x1, int y1, int x2, int y2)
    {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        final int distSq = dx * dx + dy * dy;
        if (distSq == 0) {
            return 0;
        }
        int root = 2;
        int prev = 0;
        for (int i = 0; i < 25; ++i) {
            root = root + distSq / root >> 1;
            if (prev <= root && i != 0) {
                break;
            }
            prev = root;
        }
        return root;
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


    /*
     * Keeps the game's shared static state for items, equipment, the PlayerData records, skill
     * cooldowns and images, and fills that state from binary resource streams. The loaders each read a
     * table once into an array indexed by id: entries by item id and quests by id. Event counts change
     * through addItemStock and removeItemStock. equipItem and unequipItem end in recalcStats, so the
     * derived stats always follow the equipment. The weapon in slot 0 picks both the player's sprite
     * set and the cooldown row that useSkill, tickCooldowns and currentCooldown work on. Images load
     * lazily into a cache that runs parallel to imageFileNames, so loadImageNames must run before
     * loadImage or loadItems.
     */
	public static String itbinPath = "/itbin";
  /**
   * Rows are weapon groups and columns are the four skills; elapsed counts up towards duration, and
   * mpCost is the mp cost.
   */
  public static Point3 cooldowns[][];
  /**
   * Cache indexed like imageFileNames; a null entry means not loaded yet or released.
   */
  public static Image images[];
  public static String imageFileNames[];

  /**
   * Reads the "/i" table: two name lists, each a short count followed by UTF names cut before
   * their first dot, then a short row count, a byte column count and one unsigned byte per cell.
   * An IOException part way leaves the arrays filled only up to that point.
   */
  private static void loadImageTables()
  {
    DataInputStream in;
    int count;
    in = openResource(iPath);
    try {
			// Each name is expected to carry an extension, since the substring ends at
			// indexOf('.'); for "hero.png" this keeps "hero".
			imageNames = new String[count = in.readShort()];
			for (int j = 0; j < count; j++) {
				imageNames[j] = in.readUTF();
				imageNames[j] = imageNames[j].substring(0,
						imageNames[j].indexOf('.'));
			}

			levelImageNames = new String[count = in.readShort()];
			for (int k = 0; k < count; k++) {
				levelImageNames[k] = in.readUTF();
				levelImageNames[k] = levelImageNames[k].substring(0,
						levelImageNames[k].indexOf('.'));
			}

			// Every row gets the same width, rowWidth, which is read once before the rows.
			imageIndexByLevel = new short[count = in.readShort()][];
			byte rowWidth;
			rowWidth = in.readByte();
			for (int row = 0; row < count; row++) {
				imageIndexByLevel[row] = new short[rowWidth];
				for (int col = 0; col < rowWidth; col++) {
					imageIndexByLevel[row][col] = (short) in
							.readUnsignedByte();
				}
			}

		} catch (IOException _ex) {

		}
    try {
      in.close();
      // Drops the shared byte table and asks for a collection after a load, the same step the
      // other loaders end with.
      indexTable = null;
      System.gc();
    }
    catch(IOException _ex) {  
    }
  }

  public static void clearConsumableSlots()
  {
    for(int i = 0; i < consumableSlots.length; i++)
      consumableSlots[i] = 0;

  }

  /**
   * Skill index 0, 1, 2 and 3 starts player state 17, 20, 19 and 21 respectively; currentCooldown
   * maps these states back to the same indexes. If the skill is not ready, nothing changes.
   */
  public static void useSkill(int skill)
  {
    Point3 cooldown;
    if(isCooldownReady(cooldown = cooldownsForWeapon()[skill]))
    {
      if(skill == 0)
        Actor.player.changeState((byte)17);
      else
      if(skill == 1)
        Actor.player.changeState((byte)20);
      else
      if(skill == 2)
        Actor.player.changeState((byte)19);
      else
      if(skill == 3)
        Actor.player.changeState((byte)21);
      // Restarting elapsed at 0 makes the skill wait duration ticks of tickCooldowns again; for example,
      // with duration = 30, mp 40 and mpCost = 30, one use leaves mp at 10 and needs 30 ticks before reuse.
      cooldown.elapsed = 0;
      Actor.player.mp -= cooldownsForWeapon()[skill].mpCost;
    }
  }

  // A skill is ready when no other skill is running, the player has the mana and the cooldown has run out.
  private static boolean isCooldownReady(Point3 cooldown)
  {
    // currentCooldown is non-null while any of the four skill states is running, so only one skill
    // can be active at once.
    if(currentCooldown() == null && Actor.player.mp >= cooldown.mpCost && cooldown.elapsed >= cooldown.duration)
      return true;
    return false;
  }

  /**
   * Advances only the current weapon's row, one step per call, and stops each entry at its duration; rows
   * of other weapons do not progress meanwhile.
   */
  public static void tickCooldowns()
  {
    Point3[] row = cooldownsForWeapon();
    for(int i = 0; i < row.length; i++)
    {
      if(row[i].elapsed < row[i].duration)
      {
        row[i].elapsed++;
      }
      
    }

  }

  /**
   * Sets elapsed to 0 in every row, so after a weapon change all skills start their full wait.
   */
  private static void resetCooldowns()
  {
    for(int i = 0; i < cooldowns.length; i++)
    {
      for(int k = 0; k < cooldowns[i].length; k++)
        cooldowns[i][k].elapsed = 0;

    }

  }

  /**
   * Returns the cooldown of the skill whose state the player is in, or null when the player is in
   * none of states 17, 19, 20 or 21.
   */
  public static Point3 currentCooldown()
  {
    Point3[] row = cooldownsForWeapon();
    if(Actor.player.stateId == 21)
      return row[3];
    if(Actor.player.stateId == 20)
      return row[1];
    if(Actor.player.stateId == 19)
      return row[2];
    if(Actor.player.stateId == 17)
      return row[0];
    else
      return null;
  }

  // Each weapon has its own set of skill cooldowns.
  private static Point3[] cooldownsForWeapon()
  {
    Event weapon;
    // Event ids 9, 10, 13 and 14 select rows 1 to 4; no weapon or any other id uses row 0.
    if((weapon = equippedItems[0]) == null)
      return cooldowns[0];
    if(weapon.id == 9)
      return cooldowns[1];
    if(weapon.id == 10)
      return cooldowns[2];
    if(weapon.id == 13)
      return cooldowns[3];
    if(weapon.id == 14)
      return cooldowns[4];
    else
      return cooldowns[0];
  }

  public static boolean addGold(int amount)
  {
    if(gold == 999999)
      return false;
    gold += amount;
    if(gold > 999999)
      gold = 999999;
    return true;
  }

  /**
   * Adds the record only when checkQuestRequirements passes on its group, so at most
   * one queued record per group gets in.
   */
  private static boolean enqueueQuest(PlayerData quest)
  {
    if(actorList == null)
      actorList = new ObjectList();
    if(checkQuestRequirements(quest, quest.group, -1))
    {
      actorList.add(quest);
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Needs actorList to exist, so it must follow at least one enqueueQuest call; an empty queue
   * gives null.
   */
  public static PlayerData lastQueuedQuest()
  {
    int last;
    if((last = actorList.size - 1) < 0)
      return null;
    return (PlayerData)actorList.get(last);
  }

  /**
   * Removes only the first queued record whose id matches, then stops scanning.
   */
  private static boolean removeQueuedQuest(byte id)
  {
    for(int i = 0; i < actorList.size; i++)
    {
      if(((PlayerData)actorList.get(i)).id == id)
      {
        actorList.removeAt(i);
        break;
      }
    }

    return false;
  }

  public static boolean clearQuestQueue()
  {
    actorList.clear();
    return true;
  }

  /**
   * Copies the queue into a new array in queue order, so changes to the array do not touch
   * actorList.
   */
  public static PlayerData[] queuedQuests()
  {
    PlayerData result[] = new PlayerData[actorList.size];
    for(int i = 0; i < actorList.size; i++)
      result[i] = (PlayerData)actorList.get(i);

    return result;
  }

  /**
   * The item is equipped before the cap applies, and the count is held at 99; for example, 95 plus
   * 10 stores 99 and returns false.
   */
  public static boolean addItemStock(int itemId, int amount, boolean equip)
  {
    entries[itemId].count += amount;
    if(equip)
      equipItem(entries[itemId]);
    if(entries[itemId].count > 99)
    {
      entries[itemId].count = 99;
      return false;
    } else
    {
      return true;
    }
  }

  /**
   * An item already at 0 is left untouched and returns false; removing 3 from 2 stores 0, unequips
   * it if it is equipment, and also returns false.
   */
  public static boolean removeItemStock(int itemId, int amount)
  {
    if(entries[itemId].count == 0)
      return false;
    entries[itemId].count -= amount;
    if(entries[itemId].count <= 0)
    {
      entries[itemId].count = 0;
      if(entries[itemId].isEquipment())
        unequipItem(entries[itemId]);
      entries[itemId].equipped = false;
      return false;
    } else
    {
      return true;
    }
  }

  public static void clearItemStock()
  {
    for(int i = 0; i < entries.length; i++)
    {
      entries[i].equipped = false;
      entries[i].count = 0;
    }

  }

  /**
   * Only slot-7 items are used; an hp item is refused while hp is full, and an mp item while mp is
   * full, so no use is wasted.
   */
  public static boolean useRestorative(Event item)
  {
    if(item.slot != 7)
      return false;
    if(Actor.player.hp == Actor.player.maxHp && item.attack > 0)
      return false;
    if(Actor.player.mp == Actor.player.maxMp && item.defense > 0)
      return false;
    if(item.count <= 0)
    {
      return false;
    } else
    {
      // The count is lowered here directly rather than through removeItemStock, so reaching 0 does
      // not clear the quick slot in consumableSlots.
      item.count--;
      Actor.player.heal(item.attack);
      Actor.player.gainMp(item.defense);
      return true;
    }
  }

  public static boolean equipItem(Event item)
  {
    // Slot-7 items are not worn; equipping one only assigns it to a quick-use slot and leaves
    // stats unchanged.
    if(item.slot == 7)
    {
      if(item.attack != 0)
        consumableSlots[0] = (short)item.id;
      else
        consumableSlots[1] = (short)item.id;
      return true;
    }
    if(!item.isEquipment())
      return false;
    // Clears the equipped flag on any other item sharing this slot, so each slot holds at most one
    // equipped item.
    for(int i = 0; i < entries.length; i++)
      if(entries[i].equipped && entries[i].slot == item.slot)
        entries[i].equipped = false;

    if(item.slot == 0)
    {
      equippedItems[0] = item;
      // the weapon decides which sprite set the player is drawn with
      int spriteSetId = 5;
      // Ids 3 and 4 share set 8, and any id not listed keeps the default set 5.
      if(item.id == 1)
        spriteSetId = 6;
      else
      if(item.id == 5)
        spriteSetId = 7;
      else
      if(item.id == 3 || item.id == 4)
        spriteSetId = 8;
      else if(item.id == 7)
        spriteSetId = 10;
      else if(item.id == 8)
        spriteSetId = 9; 
      // Sprite sets are swapped only when the weapon needs a different one, so re-equipping an
      // equivalent weapon skips the reload.
      if(playerSpriteSet != spriteSetId)
      {
        // The old set's second image is released before the set itself is unloaded, while
        // spriteSets[playerSpriteSet] still refers to the old set.
        releaseFxImage(spriteSets[playerSpriteSet].imageIds[1]);
        unloadSpriteSet(playerSpriteSet);
        playerSpriteSet = spriteSetId;
        SpriteSet spriteset = loadSpriteSet(spriteSetId);
        Actor.player.loadFrames(spriteSetId);
        Actor.player.type = spriteSetId;
        Actor.player.spriteData = spriteset;
        // The weapon change may change the cooldown row, so every row restarts from 0.
        resetCooldowns();
        System.gc();
      }
    } else
    {
      equippedItems[item.slot] = item;
    }
    item.equipped = true;
    recalcStats();
    return true;
  }

  /**
   * Taking off the weapon returns the player to the default sprite set 5. recalcStats runs even
   * when the item was not equipped.
   */
  public static boolean unequipItem(Event item)
  {
    if(item.equipped)
    {
      if(item.slot == 0 && playerSpriteSet != 5)
      {
        unloadSpriteSet(playerSpriteSet);
        playerSpriteSet = 5;
        SpriteSet spriteset = loadSpriteSet(5);
        // Clears the cached effect image at the player's second frame index before the default
        // frames load.
        fxImages[Actor.player.imageIds[1]] = null; 
        Actor.player.loadFrames(5);
        Actor.player.spriteData = spriteset;
        System.gc();
      }
      item.equipped = false;
      equippedItems[item.slot] = null;
    }
    recalcStats();
    return true;
  }

  /**
   * Sums four values over the equipped items and combines them with the base and bonus statics.
   * For example, an attack total of 12, baseStrength 3, strengthBonus 1 and bonusAttack 0 give totalAttack
   * 12 + 40 = 52. A stamina total of 2 with baseStamina 3 and staminaBonus 0 gives maxHp 1000 +
   * 5 * 20 = 1100.
   */
  public static void recalcStats()
  {
    int attackSum = 0;
    int defenseSum = 0;
    int staminaSum = 0;
    int magicSum = 0;
    for(int l = 0; l < equippedItems.length; l++)
      if(equippedItems[l] != null)
      {
        attackSum += equippedItems[l].attack;
        defenseSum += equippedItems[l].defense;
        staminaSum += equippedItems[l].stamina;
        magicSum += equippedItems[l].magic;
      }

    totalAttack = attackSum + (baseStrength + strengthBonus) * 10 + bonusAttack;
    // Stamina adds a quarter point each with integer division, so stamina 0 to 3 adds nothing.
    totalDefense = defenseSum + (agility + agiBonus) * 5 + (baseStamina + staminaBonus) / 4 + bonusDefense;
    Actor.player.maxHp = 1000 + (staminaSum + baseStamina + staminaBonus) * 20;
    Actor.player.maxMp = 100 + (magicSum + baseMagic + magicBonus) * 10;
    // At level 5 this gives 25 + 15 + 40 = 80.
    expToNext = Actor.player.level * Actor.player.level + 3 * Actor.player.level + 40;
  }

  /**
   * This matches the item id, not the slot, and counts only owned items.
   */
  public static boolean hasItem(int itemId)
  {
    for(int j = 0; j < entries.length; j++)
    {
      Event item;
      if((item = entries[j]).count > 0 && item.id == itemId)
        return true;
    }

    return false;
  }

  /**
   * Returns owned items in the slot; with equippedOnly set, only those currently equipped.
   */
  public static Event[] itemsOfType(int slot, boolean equippedOnly)
  {
    ObjectList found = new ObjectList();
    for(int j = 0; j < entries.length; j++)
    {
      Event item;
      if((item = entries[j]).count > 0)
      {
        if(equippedOnly)
        {
          if(item.slot == slot && item.equipped)
            found.add(item);
        } else
        if(item.slot == slot)
          found.add(item);
      }
    }

    Event result[] = new Event[found.size];
    found.copyInto(result);
    return result;
  }

  public static Event[] ownedItems()
  {
    ObjectList found = new ObjectList();
    for(int i = 0; i < entries.length; i++)
    {
      Event item;
      if((item = entries[i]).count > 0)
        found.add(item);
    }

    Event result[] = new Event[found.size];
    found.copyInto(result);
    return result;
  }

  /**
   * With equipment true it lists owned equipment; with false, owned items that are not equipment.
   */
  public static Event[] ownedItemsByKind(boolean equipment)
  {
    ObjectList found = new ObjectList();
    for(int i = 0; i < entries.length; i++)
    {
      Event item;
      if((item = entries[i]).count > 0)
        if(equipment)
        {
          if(item.isEquipment())
            found.add(item);
        } else
        if(!item.isEquipment())
          found.add(item);
    }

    Event result[] = new Event[found.size];
    found.copyInto(result);
    return result;
  }

  /**
   * Kind 4 lists the given item ids in order and skips -1. The other kinds scan all items with a
   * nonzero price: 0 takes all, 1 takes non-weapon equipment, 2 takes weapons, and 3 takes slots 6
   * and 7. Any other kind gives an empty array.
   */
  public static final Event[] itemsFromSlots(int kind, short itemIds[])
  {
    ObjectList found = new ObjectList();
    if(kind == 4)
    {
      for(int j = 0; j < itemIds.length; j++)
        if(itemIds[j] != -1)
          found.add(entries[itemIds[j]]);

    } else
    {
      for(int k = 0; k < entries.length; k++)
      {
        Event item;
        if((item = entries[k]).price == 0)
          continue;
        switch(kind)
        {
        case 0:
          found.add(item);
          break;

        case 1:
          if(item.isEquipment() && item.slot != 0)
            found.add(item);
          break;

        case 2:
          if(item.slot == 0)
            found.add(item);
          break;

        case 3:
          if(item.slot == 6 || item.slot == 7)
            found.add(item);
          break;
        }
      }

    }
    Event result[] = new Event[found.size];
    found.copyInto(result);
    return result;
  }

  /**
   * Kills every active actor whose sprite set has flag bit 4; actors carrying flag 0x100 are
   * spared unless force is true.
   */
  public static void killEnemies(boolean force)
  {
    for(int i = 0; i < activeCount; i++)
    {
      Actor actor;
      if((actor = actors[i]) == null)
        continue;
      if(actor.spriteData != null && (actor.spriteData.flags & 4) != 0 && ((actor.flags & 0x100) == 0 || force))
        actor.kill();
    }

  }

  /**
   * Locks the same actors that killEnemies would target, regardless of their own flags;
   * thawActors undoes it.
   */
  public static void freezeActors()
  {
    for(int i = 0; i < activeCount; i++)
    {
      Actor actor;
      if((actor = actors[i]) == null)
        continue;
      if(actor.spriteData != null && (actor.spriteData.flags & 4) != 0)
        actor.locked = true;
    }

  }

  public static void thawActors()
  {
    for(int i = 0; i < activeCount; i++)
    {
      Actor actor;
      if((actor = actors[i]) == null)
        continue;
      if(actor.spriteData != null && (actor.spriteData.flags & 4) != 0)
        actor.locked = false;
    }

  }

  /**
   * True only when bosses holds at least one actor and every one of them has hp at or below 0;
   * an empty list gives false.
   */
  private static boolean allBossesDown()
  {
    int down = 0;
    for(int j = 0; j < bosses.size; j++)
    {
      if(((Actor)bosses.get(j)).hp <= 0)
        down++;
    }

    if(down == bosses.size && down > 0)
      return true;
    else
      return false;
  }

  /**
   * Loads only once, since quests stays non-null after the first call. The first unsigned byte gives
   * the length of a header that is skipped. Each record holds name, info, requiredLevel, goalType,
   * targetCount, targetType and rewardGold, then two groups of three pairs, a group byte and a repeatable byte.
   */
  private static void loadQuests()
  {
    if(quests != null)
      return;
    try
    {
      DataInputStream in;
      long headerLength = (in = openResource(tabinPath)).readUnsignedByte();
      in.skipBytes((int) headerLength);
      int count;
      quests = new PlayerData[count = in.readUnsignedShort()];
      for(byte id = 0; id < count; id++)
      {
        PlayerData quest;
        (quest = new PlayerData()).id = id;
        quest.name = in.readUTF();
        quest.info = in.readUTF();
        quest.requiredLevel = in.readShort();
        quest.goalType = in.readByte();
        quest.targetCount = in.readByte();
        quest.targetType = in.readShort();
        quest.rewardGold = in.readShort();
        // up to three entries; a stored id of 0 marks an empty one
        ObjectList requiredIds = new ObjectList();
        ObjectList requiredAmounts = new ObjectList();
        for(int i = 0; i < 3; i++)
        {
          // Ids are stored one higher, so stored 0 becomes -1 and is dropped; the arrays below
          // hold only the present pairs, in file order.
          short itemId = (short)(in.readShort() - 1);
          byte amount = in.readByte();
          if(itemId >= 0)
          {
            requiredIds.add(new Short(itemId));
            requiredAmounts.add(new Byte(amount));
          }
        }

        // requiredItems and requiredCounts are parallel: the item ids and amounts that
        // updateQuestStates checks and completeQuest removes.
        quest.requiredItems = new short[requiredIds.size];
        quest.requiredCounts = new byte[requiredIds.size];
        for(int j = 0; j < requiredIds.size; j++)
        {
          quest.requiredItems[j] = (short)requiredIds.intAt(j);
          quest.requiredCounts[j] = (byte)requiredAmounts.intAt(j);
        }

        ObjectList rewardIds = new ObjectList();
        ObjectList rewardAmounts = new ObjectList();
        for(int k = 0; k < 3; k++)
        {
          short itemId = (short)(in.readShort() - 1);
          byte amount = in.readByte();
          if(itemId >= 0)
          {
            rewardIds.add(new Short(itemId));
            rewardAmounts.add(new Byte(amount));
          }
        }

        // rewardItems and rewardCounts are parallel: the item ids and amounts that completeQuest grants.
        quest.rewardItems = new short[rewardIds.size];
        quest.rewardCounts = new byte[rewardIds.size];
        for(int j = 0; j < rewardIds.size; j++)
        {
          quest.rewardItems[j] = (short)rewardIds.intAt(j);
          quest.rewardCounts[j] = (byte)rewardAmounts.intAt(j);
        }

        // group serves as the group key for questsInGroup and for the one-per-group rule in
        // checkQuestRequirements.
        quest.group = in.readByte();
        quest.repeatable = in.readByte() == 1;
        quests[id] = quest;
      }

      in.close();
      indexTable = null;
      System.gc();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * With all true it returns every record in the group. With false it returns only records that are
   * enabled and not yet accepted, the ones still available to take.
   */
  public static PlayerData[] questsInGroup(int group, boolean all)
  {
    ObjectList found = new ObjectList();
    if(all)
    {
      for(int j = 0; j < quests.length; j++)
      {
        PlayerData quest;
        if((quest = quests[j]).group == group)
          found.add(quest);
      }

    } else
    {
      for(int k = 0; k < quests.length; k++)
      {
        PlayerData quest;
        if((quest = quests[k]).enabled && !quest.accepted && quest.group == group)
          found.add(quest);
      }

    }
    PlayerData result[] = new PlayerData[found.size];
    for(int l = 0; l < result.length; l++)
      result[l] = (PlayerData)found.get(l);

    return result;
  }

  /**
   * Gives the record's position within its group from questsInGroup, or -1 when no record of that
   * id is in the group.
   */
  public static int indexOfQuest(PlayerData quest)
  {
    PlayerData inGroup[] = questsInGroup(quest.group, true);
    for(int i = 0; i < inGroup.length; i++)
      if(inGroup[i].id == quest.id)
        return i;

    return -1;
  }

  /**
   * Marks the record accepted even when enqueueQuest refused it, and restarts its killsByType counter.
   */
  public static boolean acceptQuest(PlayerData quest)
  {
    enqueueQuest(quest);
    quest.accepted = true;
    quest.goalMet = false;
    killsByType[quest.targetType] = 0;
    killsByType[quest.targetType] = 0;
    return true;
  }

  public static boolean abandonQuest(PlayerData quest)
  {
    removeQueuedQuest(quest.id);
    quests[quest.id].accepted = false;
    killsByType[quest.targetType] = 0;
    return true;
  }

  /**
   * Applies the first record of the group that is enabled, goalMet and accepted; it returns true
   * whether or not one was found.
   */
  public static boolean completeReadyQuest(int group)
  {
    PlayerData inGroup[] = questsInGroup(group, true);
    PlayerData ready = null;
    for(int j = 0; j < inGroup.length; j++)
    {
      PlayerData quest;
      if((quest = inGroup[j]).enabled && quest.goalMet && quest.accepted)
      {
        ready = quest;
        break;
      }
    }

    if(ready != null)
      completeQuest(ready);
    return true;
  }

  /**
   * Moves a finished record to done. It clears accepted, lets repeatable decide whether the record
   * stays offered, removes it from the queue, takes away the required items, adds rewardGold to
   * gold and grants the reward items without equipping them.
   */
  public static boolean completeQuest(PlayerData quest)
  {
    quest.goalMet = true;
    quest.accepted = false;
    killsByType[quest.targetType] = 0;
    if(!quest.repeatable)
      quest.enabled = false;
    else
      quest.enabled = true;
    removeQueuedQuest(quest.id);
    for(int i = 0; i < quest.requiredItems.length; i++)
      removeItemStock(quest.requiredItems[i], quest.requiredCounts[i]);

    gold += quest.rewardGold;
    for(int j = 0; j < quest.rewardItems.length; j++)
      addItemStock(quest.rewardItems[j], quest.rewardCounts[j], false);

    return true;
  }

  /**
   * A record fails when any queued record shares the group, or, while scanning a non-empty queue,
   * when the record is disabled or the player's level is below its requiredLevel. With an empty queue the
   * loop does not run and the check passes. When taskSlot is not -1, the result is also stored as 1 or 0
   * in TASK_STATES[taskSlot].
   */
  private static boolean checkQuestRequirements(PlayerData quest, int group, int taskSlot)
  {
    boolean passes = true;
    for(int k = 0; k < actorList.size; k++)
    {
      if(((PlayerData)actorList.get(k)).group == group || !quest.enabled || Actor.player.level < quest.requiredLevel)
      {
        passes = false;
        break;
      }
    }

    if(taskSlot != -1)
      TASK_STATES[taskSlot] = (short)(passes ? 1 : 0);
    return passes;
  }

  public static boolean hasActiveQuest(int group)
  {
    PlayerData inGroup[] = questsInGroup(group, true);
    for(int j = 0; j < inGroup.length; j++)
    {
      if(inGroup[j].accepted)
        return true;
    }

    return false;
  }

  public static PlayerData readyQuest(short group)
  {
    PlayerData ready = null;
    PlayerData inGroup[] = questsInGroup(group, true);
    for(int i = 0; i < inGroup.length; i++)
    {
      PlayerData quest;
      if((quest = inGroup[i]).enabled && quest.goalMet && quest.accepted)
      {
        ready = quest;
        break;
      }
    }

    return ready;
  }

  /**
   * Marks accepted, enabled records as goalMet once their goal is met. goalType-0 records need
   * killsByType[targetType] to reach targetCount; for example, targetCount 3 passes at a counter of 3.
   * goalType-1 records need every required item count to be at least its amount in requiredCounts.
   */
  private static void updateQuestStates()
  {
    for(int i = 0; i < quests.length; i++)
    {
      PlayerData quest;
      if((quest = quests[i]).accepted && quest.enabled && !quest.goalMet)
        if(quest.goalType == 0)
        {
          if(killsByType[quest.targetType] >= quest.targetCount)
            quest.goalMet = true;
        } else
        if(quest.goalType == 1)
        {
          boolean haveAll = true;
          for(int j = 0; j < quest.requiredItems.length; j++)
          {
            if(entries[quest.requiredItems[j]].count < quest.requiredCounts[j])
              haveAll = false;
          }

          if(haveAll)
            quest.goalMet = true;
        }
    }

  }

  /**
   * Loads once. Image 16 is fetched first, so loadImageNames must already have run. A header whose
   * byte length comes first is skipped, then an unsigned short count of item records is read.
   */
  private static void loadItems()
  {
    if(entries != null)
      return;
    loadImage(16);
    try
    {
      DataInputStream in;
      int count = (in = openResource(itbinPath)).readUnsignedByte();
      for(int j = 0; j < count; j++)
        in.readByte();

      entries = new Event[count = in.readUnsignedShort()];
      for(byte id = 0; id < count; id++)
      {
        Event item;
        (item = new Event()).id = id;
        item.name = in.readUTF();
        item.description = in.readUTF();
        item.icon = in.readByte();
        item.slot = in.readByte();
        item.requiredLevel = in.readByte();
        item.attack = in.readShort();
        item.defense = in.readShort();
        item.stamina = in.readShort();
        item.magic = in.readShort();
        item.crit = in.readShort();
        item.luck = in.readShort();
        // A price of 0 keeps the item out of every itemsFromSlots listing except kind 4.
        item.price = in.readUnsignedShort();
        entries[id] = item;
      }

      in.close();
      indexTable = null;
      System.gc();
    }
    catch(Exception _ex)
    {
    }
  }

  /**
   * Builds the fixed table once; cooldowns stays non-null afterwards, so later calls return early.
   */
  private static void initCooldowns()
  {
    if(cooldowns != null)
      return;
    cooldowns = null;
    cooldowns = new Point3[5][4];
    cooldowns[0][0] = new Point3(30, 100, 30);
    cooldowns[0][1] = new Point3(30, 150, 30);
    cooldowns[0][2] = new Point3(50, 300, 60);
    cooldowns[0][3] = new Point3(50, 200, 50);
    cooldowns[1][0] = new Point3(30, 100, 40);
    cooldowns[1][1] = new Point3(30, 200, 30);
    cooldowns[1][2] = new Point3(60, 280, 100);
    cooldowns[1][3] = new Point3(60, 200, 70);
    cooldowns[2][0] = new Point3(60, 150, 160);
    cooldowns[2][1] = new Point3(40, 250, 50);
    cooldowns[2][2] = new Point3(80, 350, 200);
    cooldowns[2][3] = new Point3(60, 250, 100);
    cooldowns[3][0] = new Point3(60, 150, 130);
    cooldowns[3][1] = new Point3(40, 250, 60);
    cooldowns[3][2] = new Point3(60, 300, 300);
    cooldowns[3][3] = new Point3(50, 280, 70);
    cooldowns[4][0] = new Point3(30, 150, 60);
    cooldowns[4][1] = new Point3(50, 300, 60);
    cooldowns[4][2] = new Point3(80, 500, 800);
    cooldowns[4][3] = new Point3(60, 300, 100);
  }

  /**
   * Reads the "/in" listing and sizes images to the same length, so an image index and its name
   * index always agree.
   */
  private static void loadImageNames()
  {
    DataInputStream in = openResource("/in");
    int count;
    try {
			imageFileNames = new String[count = in.readUnsignedShort()];
			images = new Image[count];
			for (int j = 0; j < count; j++) {
				imageFileNames[j] = in.readUTF();
				imageFileNames[j] = imageFileNames[j].substring(0, imageFileNames[j]
						.indexOf('.'));
			}
			in.close();
		}catch(IOException e){
			
		}
  }

  /**
   * Fills width times height pixels with the one ARGB value argb; for example, 4 by 2 gives 8
   * pixels. The alpha channel is kept because the processAlpha argument is true.
   */
  public static Image createSolidImage(int argb, int width, int height)
  {
    int pixels[] = new int[width * height];
    for(int l = pixels.length - 1; l > -1; l--)
      pixels[l] = argb;

    return Image.createRGBImage(pixels, width, height, true);
  }

  // Images are loaded on first use and cached.
  public static Image loadImage(int id)
  {
    if(images[id] == null)
    {
      try
      {
        // Names were stored without extension, so the resource path is "/" plus that name; after
        // an IOException the slot stays null, null is returned, and the next call tries again.
        images[id] = Image.createImage("/" + imageFileNames[id]);
      }
      catch(IOException _ex)
      {
        String s = "!!! " + imageFileNames[id];
      }
    }
    return images[id];
  }

  private static void preloadImages(int ids[])
  {
    for(int i = 0; i < ids.length; i++)
      loadImage(ids[i]);

  }

  /**
   * Only clears cache entries; a later loadImage call reads the same image again from its
   * resource.
   */
  private static void releaseImages(int ids[])
  {
    for(int i = 0; i < ids.length; i++)
      images[ids[i]] = null;

  }

  public static void releaseImage(int id)
  {
    images[id] = null;
  }

  private static void releaseAllImages()
  {
    for(int i = 0; i < images.length; i++)
      images[i] = null;

  }


    /*
     * Implements the game's main canvas: a fixed-rate loop, buffered key input, scrolling text and
     * list widgets, a stack of Panel components, resource-file readers and bitmap-font text drawing on
     * a 240x320 screen. run() enters scene 102, then calls handleSceneInput, updateSceneFrame and a synchronous
     * repaint each frame until exitRequested becomes true, and then stops music and exits through connection.
     * Key events become bit flags in rawKeys, and a snapshot is queued on every change; updateKeys
     * later turns one snapshot per frame into held, pressed and released masks. The scroll box, the
     * list and the input masks live in shared static fields, so the setter (setText, setList) must run
     * before the matching draw or scroll method.
     */

	// input
	public static int keyState;
	public static int keysPressed;
	public static int keysReleased;
	public static int keysDoubleTapped;
	public static int lastTapKeys;
	/**
	 * Bits of the mapped keys held right now, changed at once by key events; keyQueue receives a
	 * copy after every change.
	 */
	public static int rawKeys;
	/**
	 * Ring buffer of key snapshots; its length must be at least 32, because every index here is
	 * taken modulo 32.
	 */
	public static int[] keyQueue = new int[32];
	/**
	 * Write index into keyQueue; keyQueueRead is the read index, and the two are equal when the queue is
	 * empty.
	 */
	public static int keyQueueWrite;
	public static int keyQueueRead;
	/**
	 * The device's soft-key codes, compared by absolute value: -6 left, -7 right.
	 */
	public static int leftSoftKey = 6;
	public static int rightSoftKey = 7;

	private void drawWrappedText(Graphics g, int x, int y)
	{
		// Scrollbar thumb height scales the box height by the visible fraction: a box 100 high
		// over content 400 high gives a thumb of 25.
		int vbarHeight = textBoxHeight * textBoxHeight / contentHeight;
	 	
		g.setClip(x, y, textBoxWidth, textBoxHeight);
		g.setColor(textBoxColor);
		for (int i = 0; i < textBoxLines.length; i++) 
			g.drawString(textBoxLines[i], x, y + -textBoxScroll + i * FONTHIGHT, 0);
		if (contentHeight > textBoxHeight && !hideScrollbar)
		{
			g.setColor(0x929292);
			g.fillRect(x + textBoxWidth - 2, y, 1, textBoxHeight + 1);
			g.setColor(0x2270ff);
			// Thumb top moves in proportion to the scroll offset: an offset of 300 of 400 in a
			// 100-high box puts it 75 pixels down.
			g.fillRect(x + textBoxWidth - 2, y + (textBoxHeight * textBoxScroll / contentHeight), 1, vbarHeight);
		}
		// Restores the full-screen clip so later drawing is not confined to the text box.
		g.setClip(0, 0, 240, 320);
	}

	private void setText(String text, int fontColor, int scrollOffset, int w, int h, int speed, boolean autoScroll, boolean hideScrollbar)
	{
		textBoxScroll = scrollOffset;
		// Wraps 2 pixels narrower than the box to leave room for the scrollbar drawn at its right
		// edge; '^' in the text forces a line break.
		textBoxLines = wrapText(text, fontM, w - 2, '^');
		textBoxWidth = w;
		textBoxHeight = h;
		// Counts one line more than were wrapped, so the last line can be scrolled fully into
		// view.
		contentHeight = (1 + textBoxLines.length) * FONTHIGHT;
		textBoxStep = speed;
		this.autoScroll = autoScroll;
		textBoxColor = fontColor;
		this.hideScrollbar = hideScrollbar;
	}

	// scrolling text
	private String textBoxLines[];
	private int contentHeight;
    private int textBoxWidth;
    private int textBoxHeight;
    private int textBoxStep;
	private int textBoxScroll = 0;
	private boolean hideScrollbar;
	private boolean autoScroll;
	private int textBoxColor;

	private void scrollByKeys()
	{
	    int step = textBoxStep;
		// Key bit 4 is the mapped up key; the offset is clamped at 0 so the text never scrolls
		// above its first line.
		if (isPressed(4) && textBoxScroll > 0)
        {
            textBoxScroll -= step;
			if (textBoxScroll <= 0)
            {
                textBoxScroll = 0;
				return;
            }
        } else
        if (isPressed(8) && contentHeight > textBoxHeight)
        {
            textBoxScroll += step;
			// Clamps so the last line of content stays at the bottom of the box rather than
			// scrolling past it.
			if (atScrollEnd())
                textBoxScroll = contentHeight - textBoxHeight;
        }
	}

	private void autoScrollStep()
	{
		if (autoScroll && contentHeight > textBoxHeight)
		{
			// Advances by the same step that key scrolling uses, but only when setText enabled
			// autoScroll and, as for the keys, the text is taller than its box; it stops at the
			// end without wrapping.
			textBoxScroll += textBoxStep;
			if (atScrollEnd())
				textBoxScroll = contentHeight - textBoxHeight;
		}
	}

	private boolean atScrollEnd()
    {
		// True once the offset reaches the largest useful value, content height minus box height.
		return textBoxScroll >= contentHeight - textBoxHeight;
	}
	public static int globalState;
	public int stage = 1;
	public Entity entity;
	public String title;
	public int counter;
	public static int mode;
	public static String[] soundFiles;
	public static int sceneIndex;
	public static long frameStart;
	public static int buttonOffsetY;

	public final void run() {
		// Scene 102 is entered before the first frame, so the first update always has a scene to
		// work on.
		enterScene(102, 4, null);
		// The loop ends only when exitRequested is set, and each pass is one frame.
		while (exitRequested == false) {
			try {
				frameStart = System.currentTimeMillis();

				handleSceneInput();
				updateSceneFrame();
				repaint();
				// Forces the pending paint to finish before timing the frame, so the measured time
				// includes drawing.
				serviceRepaints();

				long stop = System.currentTimeMillis();
				// Caps the loop at one frame per 50 ms (about 20 fps); a frame that runs longer is
				// not slept at all.
				if ((stop - frameStart) < 50L) {
					Thread.sleep(50L - (stop - frameStart));
				}
			} catch (Exception e) {
				// An exception fails only the current frame; the loop goes on with the next one.
				e.printStackTrace();
			}
		}
		stopTrack(soundIndex);

		// When dirty is set, a platform request is made before exit; connection is the MIDlet, so
		// it makes the request itself.
		if(dirty)
			try
			{
				connection.platformRequest("http://wap.example");
			}
			catch(ConnectionNotFoundException ex)
			{
				ex.printStackTrace();
			}
		// Hands control back through connection once the loop and the music have stopped.
		connection.exitGame();
	}

	public final void hideNotify() {
		if (gamePaused == false) {
			// Marks the canvas as having been hidden; music stops on every hide, while showNotify
			// restarts nothing.
			gamePaused = true;
		}
		stopTrack(soundIndex);
	}

	public final void showNotify() {
	}
    public static String midiPath = "/f";

	private static DataInputStream openResource(String path) {
		// The stream is opened through String's class, so path is resolved from the
		// resource root; no index is read.
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	// reads the index table at the start of the file and skips to the start of the record
	private static DataInputStream openRecord(String path, int record) throws Exception
	{
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		// The file starts with an unsigned 16-bit record count, followed by 6 bytes per record: a
		// 4-byte end offset and a 2-byte link index.
		indexCount = stream.readUnsignedShort();
		indexTable = new byte[indexCount * 6];
		stream.readFully(indexTable, 0, indexCount * 6);
		int offset = 0;
		short linkedIndex;
		// A link of 0xFFFF reads as -1 after the short cast and means the record holds its own
		// data, starting where the record before it ends.
		if((linkedIndex = (short)readBigEndian(indexTable, record * 6 + 4, 2)) == -1)
		{
			if(record > 0)
				offset = readBigEndian(indexTable, (record - 1) * 6, 4);
			// An end offset of -1 marks an empty entry, so the loop walks back through earlier
			// entries until it finds a real end offset.
			for(int l = record - 1; offset == -1; offset = readBigEndian(indexTable, l-- * 6, 4));
		} else
		{
			if(linkedIndex > 0)
				offset = readBigEndian(indexTable, (linkedIndex - 1) * 6, 4);
			for(int k = linkedIndex - 1; offset == -1; offset = readBigEndian(indexTable, k-- * 6, 4));
		}
		// Skips relative to the position just after the index table, so offsets are counted from
		// the first data byte.
		stream.skipBytes(offset);
		return stream;
	}

	/**
	 * Returns the byte length of the record as its end offset minus the previous end offset, from
	 * the indexTable filled by the last openRecord call; with ends 100 and 250, record 1 is 150
	 * bytes.
	 */
	private static int recordSize(int record)
	{
		int start = 0;
		if(record > 0)
			start = readBigEndian(indexTable, (record - 1) * 6, 4);
		int end = readBigEndian(indexTable, record * 6, 4);
		return end - start;
	}

	/**
	 * Packs length bytes from offset, most significant first: bytes 0x01 0x02 give 258.
	 */
	private static int readBigEndian(byte bytes[], int offset, int length) {
		int value = 0;
		for (int l = 0; l < length; l++) {
			value = value << 8 | (bytes[offset + l] & 0xff);
		}
		return value;
	}

	private static int readValue(DataInputStream stream, int sizeCode, boolean unsigned) throws IOException
    {
        // The size code picks the width: 1 reads a byte, 0 reads a short, and any other value
        // reads a 4-byte int.
        if(sizeCode == 1)
            if(unsigned)
				return stream.readUnsignedByte();
			else
				return stream.readByte();
        if(sizeCode == 0)
			if(unsigned)
				return stream.readUnsignedShort();
			else
            	return stream.readShort();
        else
			return stream.readInt();
    }

    public static void drawOkButton(Graphics g)
    {
		g.setColor(0);
		// Black copy one pixel lower and to the right, then white on top, gives a drop shadow;
		// this label is left-aligned at x 0.
		drawText(g, "确定", 1, buttonOffsetY + 320 - baseline + 1, 0);
		g.setColor(0xffffff);
		drawText(g, "确定", 0, buttonOffsetY + 320 - baseline, 0);
	}

	private static void drawBackButton(Graphics g)
    {
		g.setColor(0);
		// Right-aligned by subtracting the measured text width from the screen width of 240.
		drawText(g, "返回", 240 - measureText("返回") + 1, buttonOffsetY + 320 - baseline + 1, 0);
		g.setColor(0xffffff);
		drawText(g, "返回", 240 - measureText("返回"), buttonOffsetY + 320 - baseline, 0);
	}

	public static void drawCancelButton(Graphics g)
    {
		g.setColor(0);
		drawText(g, "取消", 240 - measureText("取消") + 1, buttonOffsetY + 320 - baseline + 1, 0);
		g.setColor(0xffffff);
		drawText(g, "取消", 240 - measureText("取消"), buttonOffsetY + 320 - baseline, 0);
	}

	public static void drawCloseButton(Graphics g)
    {
		g.setColor(0);
		drawText(g, "关闭", 240 - measureText("关闭") + 1, buttonOffsetY + 320 - baseline + 1, 0);
		g.setColor(0xffffff);
		drawText(g, "关闭", 240 - measureText("关闭"), buttonOffsetY + 320 - baseline, 0);
	}

	/**
	 * Looks up a class by a name built from bytes; lastMessage is set to an empty string only if
	 * the lookup throws.
	 */
	private static void probeMessageClass() {
		try {
			Class.forName(new String(new byte[] { 0x58, 0x4d, 0x65, 0x73, 0x73,
					0x61, 0x67, 0x65 }));
		} catch (Exception exception) {
			lastMessage = "";
		}
	}

    public static Object listItems[];
    public static int listRowHeight;
    public static int listTop;
    public static int listWidth;
    public static int listHeight;
    public static int listVisibleRows;
    public static int listSelected;

    /**
     * listSelected counts rows inside the visible window, so listTop is added to reach the item
     * index.
     */
    private static Object selectedItem()
    {
        return listItems[listSelected + listTop];
    }

    /**
     * listTop and listSelected are kept as they were, so a new list starts at the previous
     * position.
     */
    public static void setList(Object items[], int rowHeight, int width, int height)
    {
        listItems = items;
        listRowHeight = rowHeight;
        listWidth = width;
        listHeight = height;
        // Integer division: a 100-pixel list with 20-pixel rows shows 5 rows.
        listVisibleRows = listHeight / listRowHeight;
    }

    public static void drawList(Graphics g, int x, int y)
    {
    	// An empty list draws nothing, not even a scrollbar.
    	if (listItems.length == 0) return;
        int end = listVisibleRows > listItems.length ? listItems.length : listVisibleRows + listTop;
        g.setColor(0x909090);
        // Grey selection bar, offset 2 pixels to line up with the text drawn below.
        g.fillRect(x, y + listRowHeight * listSelected + 2, listWidth, listRowHeight);
		g.setColor(0xffffff);
        g.setClip(x, y, listWidth, listHeight);
    	int row = 0;
        for (int i = listTop; i < end; i++)
        {
			// Items are drawn by runtime type; an item that is neither a String nor a PlayerData
			// takes up a row but draws nothing.
			if (listItems[i] instanceof String)
           	{
           		String label =(String) listItems[i];
            	if (listSelected == row)
            	{
                	g.setColor(0xfffac0);
                	g.fillRect(x, y + listRowHeight * listSelected + 2, listWidth, listRowHeight);
                	g.setColor(0xff0000);
                	// The selected String row is drawn in red over a light highlight that covers
                	// the grey bar.
                	label =(String)selectedItem();
            	} else
            		g.setColor(0xffffff);
            	g.drawString(label, x + 10, y + listRowHeight * row + 2, 0);
			}
			else if (listItems[i] instanceof PlayerData)
			{
				// PlayerData rows show only their name, indented 10 pixels more than strings.
				PlayerData quest = (PlayerData) listItems[i];
				int color = 0xffffff;
				if (listSelected == row) {
					color = 0xff0000;
				}
				g.setColor(color);
            	g.drawString(quest.name, x + 20, y + listRowHeight * row + 2, 0);
			}
            row++;
        }

        g.setClip(0, 0, 240, 320);
        // The scrollbar uses the last 2 pixels of the list width and the window's first item as
        // its position.
        drawScrollbar(g, x + listWidth - 2, y, 2, listHeight, listTop, listVisibleRows, listItems.length);
    }

    private static void drawScrollbar(Graphics g, int x, int y, int width, int height, int index, int pageSize, int maxSize)
    {
        // hiddenItems counts the items beyond one page; when everything fits, no bar is drawn.
        int hiddenItems = maxSize - pageSize;
        if (hiddenItems <= 0)
            return;
        // Thumb length is proportional to the page fraction and is set to 2 pixels when rounding
        // gives 0: height 100, page 5 of 20 items gives 25.
        int thumbLength = (height * pageSize) / maxSize;
        if (thumbLength == 0)
            thumbLength = 2;
        // With 15 hidden items and the window at item 15, the thumb sits at (100-25)*15/15 = 75,
        // at the bottom.
        int thumbOffset = ((height - thumbLength) * index) / hiddenItems;
        g.setColor(0xc75d12);
        g.fillRect(x, y, width, height);
        g.setColor(0xffd200);
        g.fillRect(x, y + thumbOffset, width, thumbLength);
    }

    public static void clearList()
    {
        // After this, drawList and moveSelection throw until setList is called again, since both
        // read listItems.length.
        listItems = null;
    }

    public static boolean moveSelection()
    {
        boolean moved = false;
		// An empty list takes no input.
		if(listItems.length == 0)
			return false;
        if(isPressed(4))
        {
            listSelected--;
            moved = true;
        } else
        if(isPressed(8))
        {
            listSelected++;
            moved = true;
        }
        // Rows that can be selected: the whole list when it is shorter than a page, else one page.
        int visibleRows = listVisibleRows < listItems.length ? listVisibleRows : listItems.length;
        // Moving past the last visible row scrolls the window down one item.
        if(listSelected > visibleRows - 1)
        {
            listTop++;
            listSelected = (byte)(visibleRows - 1);
        }
        // Moving above the top scrolls up, or, at the very top, wraps to the last page: 8 items
        // with 5 rows give listTop 3 and listSelected 4, item 7.
        if(listSelected < 0)
            if(listTop > 0)
            {
                listSelected = 0;
                listTop--;
            } else
            {
                listTop = listItems.length - visibleRows;
                listSelected = visibleRows - 1;
            }
		// Moving past the last item wraps back to the first.
		if(listTop + listSelected > listItems.length - 1)
		{
			listTop = 0;
            listSelected = 0;
		}
        return moved;
    }

    /**
     * Matches by identity and removes only the first match; an absent panel leaves the list as it
     * is.
     */
    public final void removeComponent(Panel ui)
    {
        for(int i = 0; i < componentCount; i++)
        {
			if(components[i] == ui)
            {
                removeComponentAt(i);
                return;
            }
        }
    }

	private void removeComponentAt(int i)
    {
        // Number of entries after i that shift left by one.
        int shiftCount = (componentCount - 1) - i;
        System.arraycopy(components, i + 1, components, i, shiftCount);
        // Clears the vacated last slot so the array holds no stale reference.
        components[--componentCount] = null;
    }

    private void addComponent(Panel ui)
    {
        // null is ignored, and so is a panel already present by equals, so a panel is never added
        // twice.
        if(ui == null)
            return;
		for(int i = 0; i < componentCount; i++)
        {
            if(ui.equals(components[i]))
                return;
        }

        // A full array grows by 4 slots, copying the live entries.
        if(components.length == componentCount)
        {
            Panel grown[] = new Panel[componentCount + 4];
            System.arraycopy(components, 0, grown, 0, componentCount);
            components = grown;
        }
        // Each added panel gets a back-reference to this canvas.
        ui.game = this;
        components[componentCount] = ui;
        componentCount++;
    }

    private void setFocus(Panel panel, boolean gameFocus, boolean hideOthers)
    {
        // With hideOthers, every panel is hidden first, so only the given panel remains visible.
        if(hideOthers)
        {
            for(int i = 0; i < componentCount; i++)
                components[i].visible = false;

        }
        panel.visible = true;
        gameHasFocus = gameFocus;
    }

	public final Panel topComponent()
    {
		// The most recently added panel counts as the top; null when there are none.
		if(componentCount >= 1)
            return components[componentCount - 1];
        else
            return null;
    }

    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        int offset = anchorOffset(anchor, transform, width, height);
        // The packed offset from anchorOffset is split into x (high half) and y (low half) and
        // subtracted, and then the region is drawn with TOP|LEFT (20).
        g.drawRegion(image, srcX, srcY, width, height, transform, x - ((short)(offset >> 16) & 0xffff), y - (short)(offset & 0xffff), 20);
    }

    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        drawRegion(g, image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    // draws tile number "tile" of an image cut into tiles of tileWidth x tileHeight
    private static void drawTile(Graphics g, int tile, Image image, int x, int y, int transform, int anchor, int tileWidth, int tileHeight)
    {
        if (tile == -1)
            return;
        // Tiles are numbered row by row: an image 64 wide with 16-pixel tiles has 4 columns, so
        // tile 6 lies at column 2, row 1.
        int columns = image.getWidth() / tileWidth;
        int srcX = tile % columns * tileWidth;
        int srcY = tile / columns * tileHeight;
        image.getWidth();
        image.getHeight();
        drawImageRegion(g, image, srcX, srcY, tileWidth, tileHeight, transform, x, y, anchor);
    }

    // draws value with digit images, the glyph of each character taken from its position in digits
    public static void drawNumber(Graphics g, Image image, String value, String digits, int x, int y, int digitWidth, int digitHeight, int anchor,
            int spacing, int minLength)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(value);
        // Pads on the left with '0' up to minLength: value "7" with minLength 3 becomes "007".
        for (int length = buffer.length(); length < minLength; length++)
            buffer.insert(0, "0");
        String text = buffer.toString();
        int length = text.length();
        // Anchors the whole number as one block of length*digitWidth+spacing wide.
        int offset = anchorOffset(anchor, Sprite.TRANS_NONE, length * digitWidth + spacing, digitHeight);
        int drawX = x - ((offset & ~0xffff) >> 16);
        int drawY = y - (offset & 0xffff);
        image.getWidth();
        image.getHeight();
        for (int i = 0; i < length; i++)
        {
            int index;
            // A character's index in digits picks its glyph column in the strip; a character not
            // found is skipped but still advances x.
            if ((index = digits.indexOf(text.charAt(i))) != -1)
                drawImageRegion(g, image, index * digitWidth, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, drawX, drawY, 0);
            drawX += digitWidth + spacing;
        }
    }

    private static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    // returns the x offset in the high 16 bits and the y offset in the low 16 bits
    public static int anchorOffset(int anchor, int transform, int width, int height)
    {
        int dx = 0;
        int dy = 0;
        // Transforms with bit 4 set swap the axes, so width and height are swapped before
        // anchoring.
        if ((transform & 4) != 0)
        {
            int swap = width;
            width = height;
            height = swap;
        }
        // Graphics.BASELINE (64) has no meaning for images, so it is rejected.
        if ((anchor & Graphics.BASELINE) != 0)
            throw new IllegalArgumentException();
        if ((anchor & Graphics.HCENTER) != 0)
            dx = width >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            dx = width;
        if ((anchor & Graphics.VCENTER) != 0)
            dy = height >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            dy = height;
        // HCENTER|VCENTER (3) on a 40x20 box gives dx 20, dy 10, packed as (20<<16)|10; LEFT and
        // TOP leave an offset of 0.
        return dx << 16 | dy;
    }

    public static void resetKeys()
    {
        // Keys pressed this frame are carried into the released mask before the masks are cleared.
        keysReleased |= keysPressed;
        keysDoubleTapped = lastTapKeys = keyState = keysPressed = 0;
        framesSincePress = 0;
        rawKeys = 0;
        // Setting both ring indices to 0 below also empties the queue.
        for(int i = 0; i < 32; i++)
            keyQueue[i] = 0;

        keyQueueRead = keyQueueWrite = 0;
    }

    private static boolean pushKeys(int keys)
    {
        // Full when the write index is one step behind the read index, so 31 snapshots fit; a
        // snapshot that does not fit is dropped.
        if((keyQueueWrite + 1) % 32 == keyQueueRead)
        {
            return false;
        } else
        {
            keyQueue[keyQueueWrite] = keys;
            keyQueueWrite = (keyQueueWrite + 1) % 32;
            return true;
        }
    }

    private static int popKeys()
    {
        // With nothing queued, the live rawKeys is returned, so keys still held keep reading as
        // held.
        if(keyQueueWrite == keyQueueRead)
            return rawKeys;
        int keys = keyQueue[keyQueueRead];
        keyQueueRead = (keyQueueRead + 1) % 32;
        return keys;
    }

    static void updateKeys()
    {
        int keys = popKeys();
        // Pressed means set now but not in the previous state; released means the reverse.
        keysPressed = ~keyState & keys;
        keysReleased = keyState & ~keys;
        keyState = keys;
        // Counts frames since the last press started a new sequence.
        framesSincePress++;
        if(keysPressed != 0)
        {
            // The same press repeated fewer than 4 frames after the previous one sets keysDoubleTapped to
            // those bits for one frame; any other press starts a new count.
            if((lastTapKeys != 0) && framesSincePress < 4 && lastTapKeys == keysPressed)
            {
                keysDoubleTapped = keysPressed;
                lastTapKeys = 0;
            } else
            {
                framesSincePress = 0;
                keysDoubleTapped = 0;
                lastTapKeys = keysPressed;
            }
            return;
        }
        // keysDoubleTapped lasts a single frame and is cleared on the next frame with no new press.
        if(keysDoubleTapped != 0)
            keysDoubleTapped = 0;
    }

    public static boolean isHeld(int keys)
    {
        if((keyState & keys) != 0)
			return true;
        else
            return false;
    }

    public static boolean anyKeyPressed()
    {
        if(keysPressed != 0)
            return true;
        else
            return false;
    }

    public static boolean isPressed(int keys)
    {
        if((keysPressed & keys) != 0)
            return true;
        else
            return false;
    }

    public static boolean isReleased(int keys)
    {
        if((keysReleased & keys) != 0)
			return true;
        else
            return false;
    }

	public final void keyPressed(int keyCode)
	{
		// Key code 48 ('0') also adds 10000 to gold, on top of its normal mapping.
		if(keyCode == Canvas.KEY_NUM0)		// key '0'
			gold += 10000;
		pressKey(mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode)
	{
		releaseKey(mapKeyCode(keyCode));
	}

	private static void pressKey(int keys) {
		rawKeys |= keys;
		pushKeys(rawKeys);
	}

	private static void releaseKey(int keys) {
		rawKeys &= ~keys;
		pushKeys(rawKeys);
	}

	private int mapKeyCode(int keyCode)
	{
		int key = 0;
		int action = 0;
		try
		{
			// getGameAction throws on an invalid key code; the catch leaves action 0, so such
			// codes fall through to the raw-code checks.
			action = getGameAction(keyCode);
		}
		catch(Exception e) {}
		switch(action)
		{
		case Canvas.UP:
			key = 4;
			break;
		case Canvas.LEFT:
			key = 1;
			break;
		case Canvas.RIGHT:
			key = 2;
			break;
		case Canvas.DOWN:
			key = 8;
			break;
		case Canvas.FIRE:
			key = 16;
			break;
		default:
			break;
		}
		int abs = Math.abs(keyCode);
		if(key == 0 && abs == 5 || abs == 20 || abs == 26)
			return 16;
		// Soft keys are compared by absolute value, so a negative device code still matches the
		// stored value.
		if(abs == leftSoftKey)
			return 32;
		if(abs == rightSoftKey)
			return 64;
		// Keys with no game action fall back to number keys: '2','4','6','8' copy the direction
		// bits, and the other keys get their own bits from 128 to 8192.
		if(key == 0)
		{
			// number keys, '*' and '#'
			switch(keyCode)
			{
			case Canvas.KEY_POUND:
				key = 8192;
				break;
			case Canvas.KEY_STAR:
				key = 4096;
				break;
			case Canvas.KEY_NUM0:
				key = 2048;
				break;
			case Canvas.KEY_NUM1:
				key = 128;
				break;
			case Canvas.KEY_NUM2:
				key = 4;
				break;
			case Canvas.KEY_NUM3:
				key = 256;
				break;
			case Canvas.KEY_NUM4:
				key = 1;
				break;
			case Canvas.KEY_NUM6:
				key = 2;
				break;
			case Canvas.KEY_NUM7:
				key = 512;
				break;
			case Canvas.KEY_NUM8:
				key = 8;
				break;
			case Canvas.KEY_NUM9:
				key = 1024;
				break;
			default:
				break;
			}
		}
		return key;
	}

	public static String[] wrapText(String source, Font font, int width, char lineBreak)
	{
		ObjectList lines = new ObjectList();
		StringBuffer buffer = new StringBuffer();
		// replace the name placeholder with the hero's name
		if(playerName != "\u4ed9\u5c06 \u8fc7\u5929")
		{
			// Each pass copies the text up to the next placeholder plus playerName, and ends once no
			// placeholder remains.
			while(true)
			{
				int index;
				if((index = source.indexOf("\u4ed9\u5c06 \u8fc7\u5929")) == -1)
				{
					buffer.append(source);
					source = buffer.toString();
					break;
				}
				buffer.append(source.substring(0, index) + playerName);
				source = source.substring(index + "\u4ed9\u5c06 \u8fc7\u5929".length());
			}
		}
		try
		{
			// The trailing break character makes the last line flush through the same path as an
			// explicit break.
			String text = source + lineBreak;
			int breakAt = 0;
			int lineStart = 0;
			for(int i = 0; i < text.length(); i++)
			{
				char c;
				boolean isBreak = (c = text.charAt(i)) == lineBreak;
				// A narrow space or comma, a forced break, or any wide character marks a place
				// where the line may break.
				if((c == ' ' || c == ',') && isNarrowChar(c) || isBreak || !isNarrowChar(c))
					breakAt = i;
				boolean tooWide;
				// Measures from the line start through i; going over width, or reaching a forced
				// break, closes the line.
				if((tooWide = font.stringWidth(text.substring(lineStart, i + 1)) > width) || isBreak)
				{
					if(tooWide)
						breakAt = i;
					// An overflow breaks at i, so the character that overflowed starts the next
					// line.
					lines.add(text.substring(lineStart, breakAt));
					// After a forced break the break character is skipped; after an overflow,
					// nothing is skipped.
					if(isBreak)
						lineStart = breakAt + 1;
					else
						lineStart = breakAt;
				}
			}
		}
		catch(Exception e) {}
		// Also reached after a swallowed exception, returning the lines collected up to that
		// point.
		String[] result = new String[lines.size];
		lines.copyInto(result);
		return result;
	}

    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
        // Releases every held key at once, which queues an all-zero snapshot.
        releaseKey(rawKeys);
    }
    private static String fontChars;
    private static byte fontBits[];

    private static void loadBitmapFont(String path)
            throws Exception
    {
        DataInputStream stream;
        // The stream holds a UTF character list, a 1-byte size, a 4-byte data length and then that
        // many bytes of glyph data.
        String chars = (stream = new DataInputStream("".getClass().getResourceAsStream(path))).readUTF();
        fontSize = stream.readByte();
        baseline = fontSize;
        charSpacing = fontSize;
        // A size of 12 gives a full advance of 12 for wide characters and 6 for narrow ones.
        halfSpacing = fontSize / 2;
        byte data[] = new byte[stream.readInt()];
        stream.readFully(data);
        stream.close();
        fontChars = chars;
        fontBits = data;
    }

    public static int fontSize;

    public static void drawInt(Graphics g, int value, int x, int y, int anchor)
    {
        drawTextAligned(g, String.valueOf(value), x, y, anchor, false, false);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        drawTextAligned(g, text, x, y, anchor, false, false);
    }

    public static int colorPhase;
    public static int charSpacing;
    public static int halfSpacing;

 	private static void drawTextAligned(Graphics g, String text, int x, int y, int anchor, boolean isColored, boolean isPage)
    {
		// Anchor 0 means x and y are the top-left corner; otherwise the box is the measured width
		// by FONTHIGHT.
		if(anchor != 0)
        {
            int offset = anchorOffset(anchor, Sprite.TRANS_NONE, measureText(text), FONTHIGHT);
            x -= (short)(offset >> 16) & 0xffff;
            y -= (short)(offset & 0xffff);
        }
        if(isColored)
        {
            for(int i = 0; i < text.length(); i++)
            {
                char c;
                boolean isNarrow = isNarrowChar(c = text.charAt(i));
                // Wide characters are drawn 2 pixels lower than narrow ones in the colored path.
                if(drawFontCharColored(g, c, x, y + (isNarrow ? 0 : 2)))
                {
                    x += (isNarrow ? halfSpacing : charSpacing);
                } else
                {
                    // When the bitmap draw reports false, x advances by fontM's width for
                    // that character.
                    x += fontM.charWidth(c);
                }
            }
            if(isPage)
            {
                // Counts calls in page mode and wraps to 0 on reaching flameColorCount.
                colorPhase++;
				if(colorPhase >= flameColorCount)
				{
					colorPhase = 0;
					return;
				}
            }
        } else
        {
            for(int j = 0; j < text.length(); j++)
            {
                char c;
                boolean isNarrow = isNarrowChar(c = text.charAt(j));
                if(drawFontChar(g, c, x, y))
                {
                    x += (isNarrow ? halfSpacing : charSpacing);
                } else
                {
                    x += fontM.charWidth(c);
                }
            }

        }
    }


    /*
     * Draws and drives the game's text overlays: a bitmap font renderer, paged typewriter dialogue
     * with portraits, fading credit pages, centred confirm boxes and key prompts. Each show method
     * loads text into shared statics, builds an anonymous Panel subclass, adds it to the GameCanvas
     * and focuses it. From then on the panel's paintContent runs the per-frame animation and its
     * handleKeys reads keys. When the panel finishes, it closes itself and hands control on to
     * nextTarget. An Actor target gets advanceSequence or advanceCommand; any other target is cast to
     * Panel and gets onMessage with the panel's tag and its active value. Dialogue state lives in
     * static fields, so only one paged dialogue can run at a time.
     */
    // Data file paths inside JAR.
		       /**
		        * Returns true for any char below 255, so 255 itself and everything above it take
		        * the full charSpacing.
		        */
		       private static boolean isNarrowChar(char c) {
		        if (c < 255) {
		            return true;
		        }
		        return false;
		    }    		
	    	/**
	    	 * Sums per-character advances in three tiers: chars missing from fontChars use
	    	 * fontM's own width, present chars below 255 add halfSpacing, and the rest add
	    	 * charSpacing. For example, if both chars of a two-char string appear in fontChars,
	    	 * and one is below 255 while the other is not, the result is halfSpacing +
	    	 * charSpacing. An empty string gives 0.
	    	 */
	    	public static int measureText(String text) {
		        int totalWidth = 0;
		        
		        for (int i = 0; i < text.length(); i++) {
		            char c = text.charAt(i);
		            
		            if (fontChars.indexOf(c) == -1) {
		                totalWidth += fontM.charWidth(c);
		            } else if (isNarrowChar(c)) {
		                totalWidth += halfSpacing;
		            } else {
		                totalWidth += charSpacing;
		            }
		        }
		        
		        return totalWidth;
		    }
   		/**
   		 * Plots one glyph pixel by pixel in the current colour, with (x, y) as the top-left
   		 * corner. Returns true when the bitmap was used. It returns false when the char is missing
   		 * from fontChars and the system font drew it instead.
   		 */
   		private static boolean drawFontChar(Graphics g, char c, int x, int y) {
        String chars = fontChars;
        byte[] bits = fontBits;
        int base = baseline;
        
        int charIndex = chars.indexOf(c);
        // indexOf returns -1 for a missing char, which makes this offset negative whenever
        // baseline is positive; the test below relies on that. Example: baseline 12 and index 3
        // give offset 72.
        int dataOffset = charIndex * (base << 1);
        
        if (dataOffset < 0) {
            
            g.drawChar(c, x, y, 0);
            return false;
        }
        
        int currentY = y;
        
        for (int row = 0; row < base; row++) {
            int currentX = x;
            
            for (int col = 0; col < base; col++) {
                byte bitData;
                
                // Columns 0-7 come from the row's first byte, most significant bit first, and
                // columns 8-15 from its second byte. With offset 72, row 5 and column 10 read
                // bits[83] with mask 1 << 5.
                if (col < 8) {
                    bitData = bits[dataOffset + (row << 1)];
                    int bitMask = 1 << (7 - col);
                    
                    if ((bitMask & bitData) != 0) {
                        // A line whose two end points are the same plots a single pixel.
                        g.drawLine(currentX, currentY, currentX, currentY);
                    }
                } else {
                    bitData = bits[dataOffset + (row << 1) + 1];
                    int bitMask = 1 << (15 - col);
                    
                    if ((bitMask & bitData) != 0) {
                        g.drawLine(currentX, currentY, currentX, currentY);
                    }
                }
                currentX++;
            }
            currentY++;
        }
        
        return true;
    }
	    /**
	     * Same glyph decoding as drawFontChar, but each set pixel takes flameColors[(row + colorPhase)
	     * % 12], so flameColors must hold at least 12 entries. The Graphics colour is left at the last
	     * flameColors entry used, so callers must set their colour again afterwards.
	     */
	    private static boolean drawFontCharColored(Graphics g, char c, int x, int y) {
    String chars = fontChars;
    byte[] bits = fontBits;
    int base = baseline;
    
    int charIndex = chars.indexOf(c);
    int dataOffset = charIndex * (base << 1);
    
    if (dataOffset < 0) {
        g.drawChar(c, x, y, 0);
        return false;
    }
    
    for (int row = 0; row < base; row++) {
        for (int col = 0; col < base; col++) {
            boolean bitSet;
            
            if (col < 8) {
                byte bitData = bits[dataOffset + (row << 1)];
                int bitMask = 1 << (7 - col);
                bitSet = (bitMask & bitData) != 0;
            } else {
                byte bitData = bits[dataOffset + (row << 1) + 1];
                int bitMask = 1 << (15 - col);
                bitSet = (bitMask & bitData) != 0;
            }
            
            if (bitSet) {
                // Example: colorPhase 5 on row 9 gives index 14 % 12 = 2.
                int colorIndex = (row + colorPhase) % 12;
                g.setColor(flameColors[colorIndex]);
                g.drawLine(col + x, row + y, col + x, row + y);
            }
        }
    }
    
    return true;
}

     /**
      * Makes sure sprite set 15 is loaded and the shared cursorSprite exists, then reads one byte
      * of its frame table as an unsigned value from 0 to 255. Records are five bytes apart: frame
      * 8 reads frames[41] here and frames[42] in getFrameHeight. showConfirmDialog uses the pair as its
      * box width and height.
      */
     public static final int getFrameWidth(int idx) {
	      loadSpriteSet(15);
	      	if (cursorSprite == null) {
		    cursorSprite = new Actor();
		    cursorSprite.spawn(0, 15, 0, 0);
		}
	      return cursorSprite.spriteData.actionData[1 + idx * 5] & 255;
      }
   
      public static final int getFrameHeight(int idx) {
	      loadSpriteSet(15);
	      	if (cursorSprite == null) {
		    cursorSprite = new Actor();
		    cursorSprite.spawn(0, 15, 0, 0);
		}
	      return cursorSprite.spriteData.actionData[2 + idx * 5] & 255;
      }
	    /**
	     * Prepares the static dialogue state (speaker, wrapped lines, page counters, portrait) and
	     * pushes a full-screen panel that types the text three lines per page. Line slot i on page
	     * p is dialogTextLines[p * 3 + i]. Because the state is static, a second call before the first
	     * dialogue closes overwrites the lines the first panel is showing.
	     */
	    public static void showPagedText(final GameCanvas game, String speakerName,
		String messageText, int portraitIdx, final boolean nameOnLeft, final Object nextTarget, final String callbackTag)
	     {
		System.out.println("aaa");
	   
		        // dialogPortrait is the portrait's index into NPC_IMAGE_IDS, or -1 for no portrait; it is
		        // always -1 when NPC_IMAGE_IDS is null, whatever portraitIdx says.
		        if (NPC_IMAGE_IDS == null) {
	                dialogPortrait = -1;
	            } else {
	                dialogPortrait = portraitIdx;
	            }
	            dialogPage = 0;         // 当前页
	            
	            if (speakerName != null) {
	               // When the speaker equals the fixed default name, the current playerName is
	               // shown in its place. A null speakerName leaves dialogSpeaker as it was.
	               if (playerName != "\u4ed9\u5c06 \u8fc7\u5929" && speakerName.equals("\u4ed9\u5c06 \u8fc7\u5929")){
	               	dialogSpeaker = playerName; //对话框的说话者名字为主角名时，取主角名字
	               }else{
	               	dialogSpeaker = speakerName;
	               }	
	            }
	            
	            // dialogLineCount records the number of wrapped lines; the page count is that number
	            // divided by 3, rounded up.
	            dialogTextLines = wrapText(messageText, fontM, 237 , '^');
	            dialogLineCount = dialogTextLines.length;
	            updateKeys();
	            
	              Panel panelText;
	      	   // The panel reads and writes the static dialogue fields directly, and it keeps its
	      	   // own typing position in lineIndex, charIndex and lineBuffer.
	      	   panelText =  new Panel(game, callbackTag, 0, 0,240,320) {

                     private final Object callback = nextTarget;
                     private final String key = callbackTag;
                     private final boolean textOnLeft = nameOnLeft;
					
									public short tick;
									public Image background;
									public int lineIndex;
									public StringBuffer lineBuffer;
									public int charIndex;
								{
						                // The text box backdrop is a solid image 240 wide and DIALOG_HEIGHT
						                // + 1 high, drawn at DIALOG_Y on every sprite.
						                background =
			                             createSolidImage(0xB00F0F4E, 240, DIALOG_HEIGHT + 1);
			                            lineBuffer = new StringBuffer();
								 }
						            // Key 16 acts in one of three ways, chosen in order: finish
						            // typing the current page at once, turn to the next page, or
						            // close and notify the callback.
						            public final void handleKeys()
                                   {
					              if (isPressed(16)) 
					              {//当前页的全文展示完成后，按确定键，首先切换到下一页，若没有下一页则关闭
					                   int renderIndex = dialogPage * 3 + lineIndex;
						               // True while the current line is still being typed:
						               // lineBuffer is shorter than the full line.
						               boolean stillTyping = lineBuffer.length() < dialogTextLines[renderIndex].length();
			                           int linesOnLastPage = dialogLineCount % 3;
						                boolean partialLastPage = linesOnLastPage == 0 ? false : true;
						                // Example: with dialogLineCount 7, linesOnLastPage is 1 and the
						                // page count is 7 / 3 + 1 = 3, so more pages remain only
						                // while dialogPage is below 2.
						                boolean thereAreMorePages = (dialogPage + 1) < (dialogLineCount / 3 + (partialLastPage ? 1 : 0));
				
						                // Skipping jumps to the page's last line and shows it in
						                // full. paintContent draws the earlier slots straight from
						                // dialogTextLines, so the whole page appears at once.
						                if (stillTyping) 
						                {
						                    lineIndex = 2;
						                    if (thereAreMorePages) 
						                    {
						                        lineIndex = 2;
						                    }else
						                    {
						                        // On the last page the final slot is linesOnLastPage
						                        // - 1. With 7 lines on page 2, lineIndex becomes 0
						                        // and the line shown is dialogTextLines[6].
						                        lineIndex = linesOnLastPage == 0 ? 2 : linesOnLastPage - 1;
						                    }
						                    renderIndex = dialogPage * 3 + lineIndex;
						                    lineBuffer = new StringBuffer(dialogTextLines[renderIndex]);
						                    charIndex = lineBuffer.length();
					                    }else if (thereAreMorePages) 
					                    {
						                        // Resetting tick makes typing on the new page start
						                        // on the same even/odd beat as before.
						                        lineIndex = 0;
							                    charIndex = 0;
			                                    // delete clamps an end index past the length, so
			                                    // passing the capacity empties the buffer whatever
			                                    // its size.
			                                    lineBuffer.delete(0, lineBuffer.capacity());
						                       dialogPage++;
				                               tick = 0;
					                    }else
					                    { 
					                    	// The static fields are cleared before the callback
					                    	// runs, so a callback that opens a new dialogue starts
					                    	// from clean state.
					                    	close();
			                                 dialogPage = 0;
				                             dialogLineCount = 0;
			
							                   dialogSpeaker = null;
						                      dialogTextLines = null;
			                                    background = null;
						
						                    // The portrait loaded each frame by paintContent is
						                    // released here, once the dialogue is done.
						                    if (dialogPortrait != -1) 
						                     {
					                            releaseImage(NPC_IMAGE_IDS[dialogPortrait]);
					                        }
					
						                    // A null callback ends the chain; a non-Actor callback
						                    // must be a Panel, or the cast throws.
						                    if (callback != null) {
						                        if (callback instanceof Actor) {
					
						                            ((Actor) callback).advanceSequence();
			                                        
							                    }else 
						                        {
			                                        ((Panel) callback).onMessage(key, active);
						                        }
						                    }
					                    }
				                    }
                        }
						                // Advances the typewriter on every call, then draws the
						                // name plate, the portrait, the backdrop and the three
						                // line slots of the current page.
						                public final void paintContent(Graphics g) 
						                {


				                            int saved = g.getColor();


                                             // One character is typed every second frame, so a
                                             // 20-char line takes about 40 frames.
                                             tick++;

                                             int renderIndex = dialogPage * 3 + lineIndex;
						                    // When a slot reaches its second-to-last char, and it
						                    // is not the page's third slot, and another line
						                    // exists, typing moves on to the next slot. Earlier
						                    // slots are drawn in full from dialogTextLines, so the last
						                    // char still shows.
						                    if (charIndex == dialogTextLines[renderIndex].length() - 1 && lineIndex < 2 && renderIndex + 1 < dialogTextLines.length) 
						                    {
							                    lineIndex++;
                                                lineBuffer.delete(0, lineBuffer.capacity());
                                                charIndex = 0;
                                            }else if (tick % 2 == 0 && charIndex < dialogTextLines[renderIndex].length()) 
                                            {
                                                // This branch finishes the third slot, or the final
                                                // line, up to its last char, and then stops.
                                                lineBuffer.append(dialogTextLines[renderIndex].charAt(charIndex));
                                                charIndex++;
                                            }
				
							                // With nameOnLeft true, the name plate sits at the left
							                // and the portrait at the right edge; otherwise the
							                // sides are swapped.
							                if (textOnLeft) 
						                    {
						
						                        if (dialogSpeaker != null) 
                                                 {
                                                      // The plate is 4 px wider than the name. The clip is
                                                      // 2 px wider than the plate so the outline's right
                                                      // edge stays visible, and the clip is reset before
                                                      // the name is drawn.
                                                      int namePlateW = fontM.stringWidth(dialogSpeaker) + 4;
								                      g.setClip(x + 2, y + DIALOG_NAME_Y, namePlateW + 2, 25);
						                              g.setColor(0xC0F2E);
		
						                            g.fillRect(x + 2, y + DIALOG_NAME_Y, namePlateW, DIALOG_LINE_HEIGHT);
						                            g.setColor(0xFFFFFF);
                                                    g.drawRect(x + 2, y + DIALOG_NAME_Y, namePlateW, DIALOG_LINE_HEIGHT);
						                            g.setClip(0, 0, 240, 320);
						                            g.drawString(dialogSpeaker, x + 4, y + DIALOG_NAME_Y + 2, 0);
                                                 }
											   
			                                               
							                        if (dialogPortrait != -1) 
							                        {
                                                         g.setClip(0, 0, 240, 320);
                                                         Image img = loadImage(NPC_IMAGE_IDS[dialogPortrait]);
						                                 Image portrait = loadImage(NPC_IMAGE_IDS[dialogPortrait]);
                                                         int portraitW = img.getWidth();
                                                         int portraitH = img.getHeight();
                                                         // The portrait is drawn 70 px in from the panel's
                                                         // right edge, and drawRegion receives transform 2.
                                                         drawRegion(g, portrait, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x + width - 70, y + PORTRAIT_Y, 0);
									                }
				
							             }else 
							            {
				
											if (dialogSpeaker != null) {
					                            int namePlateW = fontM.stringWidth(dialogSpeaker) + 4;
											   
					                            // Right-aligns the plate with a 4 px margin.
					                            // Example: a 40 px name on a 240-wide panel gives
					                            // namePlateW 44 and nameX 192.
					                            int nameX = width - namePlateW - 4;
				                                g.setClip(x + nameX, y + DIALOG_NAME_Y, namePlateW + 2, 25);
											    g.setColor(0xC0F2E);
											    g.fillRect(x + nameX, y + DIALOG_NAME_Y, namePlateW, DIALOG_LINE_HEIGHT);
											    g.setColor(0xFFFFFF);
				                                g.drawRect(x + nameX, y + DIALOG_NAME_Y, namePlateW, DIALOG_LINE_HEIGHT);
				                                g.setClip(0, 0, 240, 320);
										   
					                            g.drawString(dialogSpeaker, x + nameX + 2, y + DIALOG_NAME_Y + 2, 0);
                            
							                   }
											
							                    if (dialogPortrait != -1) 
							                    {
                                                      g.setClip(0, 0, 240, 320);
							                            Image portrait = loadImage(NPC_IMAGE_IDS[dialogPortrait]);
												   
							                		   g.drawImage(portrait, x + 0, y + PORTRAIT_Y, 0);

                                                }
						              }	
					
						              // The backdrop is drawn after the portrait, so it covers any
						              // part of the portrait that reaches below DIALOG_Y.
						              g.drawImage(background, x + 0, y + DIALOG_Y, 0);
										   
						                      g.setColor(0xFFFFFF);
						                      g.drawRect(x + 0, x + DIALOG_Y, y + (239), DIALOG_HEIGHT);
						  							                
						                      g.setColor(0xFFFFFF);
						                      // Slots before lineIndex show their full line, the
						                      // slot at lineIndex shows the typed part, and later
						                      // slots stay empty. The dialogTextLines.length check guards
						                      // the short last page.
						                      for (int i = 0; i < 3; i++) 
						                       {
							                          int absLineIndex = dialogPage * 3 + i;
							                          if (lineIndex == i) 
				                                       {
													   g.drawString(lineBuffer.toString(), x + 0 + 2, y + DIALOG_Y + FONTHIGHT * i + 2, 0);
												   } else if (i < lineIndex && absLineIndex < dialogTextLines.length) {
			                                        g.drawString(dialogTextLines[absLineIndex], x + 0 + 2, y + DIALOG_Y + FONTHIGHT * i + 2, 0);
                                                   }
					                              }

				                          g.setColor(saved);
						                }

                                };

		// setFocus hands key input to the new panel, which sits above whatever was focused before.
		game.addComponent(panelText);
		game.setFocus(panelText, false, false);

		
	     }
	     /**
	      * Shows each string of texts in turn as a fading, vertically centred page on black. Two
	      * blocks cross-fade: linesA brightens while linesB dims, then they swap. The static
	      * sceneHidden flag is set for the panel's lifetime. When the last page finishes, the panel can
	      * unload the actor's images before notifying nextTarget.
	      */
	     public static void showCredits(final GameCanvas game, final String[] texts, final Actor actor, final int backdropIndex, final boolean unloadImage, final Object nextTarget, final String callbackTag) 
	     {
	    	 // Nothing here sets sceneHidden back to false; other code must do that.
	    	 sceneHidden = true;

	    	 Panel panel;
	    	 
		    panel = new Panel(game, callbackTag, 0,0, 240, 320) {

                     private final boolean unloadSprites = unloadImage;
                     private final Object callback = nextTarget;
                     private final String key = callbackTag;
                     private final int textIndex = backdropIndex;
									public boolean finished;
									public int linesBIndex;
									public boolean waitingForKey;
									public boolean showBackground;
									public int brightB;
									public int deltaB;
									public String[] linesA;
									public String[] linesB;
									public int brightA;
									public int deltaA;
								{
						                // A starts bright and rising, B dim and falling. The first
						                // frames give A 218, 226, 234, 242 and B 32, 24, 16, 8, so
						                // both turn on the same sprite.
						                brightA = 210;
						                brightB = 40;
						                deltaB = -8;
						                deltaA = 8;
						                linesBIndex = -1;
						                // active indexes the text in block A and starts at 0 (set
						                // after construction). linesBIndex indexes block B and starts
						                // at -1, meaning no text yet.
						                linesA = wrapText(texts[active], fontM, 238, '^');
						                linesB = new String[0];
			                        }
                
									public final void handleKeys()
						
									{
										// Keys are ignored unless this panel is the topmost
										// component, so a dialogue opened above it takes the
										// input.
										if(getInstance().topComponent() != this)
										{
										 return;
										}
										 // Keys 16 and 64 clear waitingForKey, which restarts the fade
										 // after a pause; key 48 ends the credits at once.
										 if (isPressed(16)) 
									 	{
									            waitingForKey = false;
				
								        }else if (isPressed(48)) 
									 	{
				
								     		updateKeys();
									         finishCredits();
			
						
								        }else if (isPressed(64))
								           {
									            updateKeys();
							                	waitingForKey = false;
					                 }
							
				  }
				  // Sets finished, which freezes the fade and hides the text. Only when
				  // unloadSprites is set does it close the panel and null every fxImages entry
				  // used by the actor's sprite set; that path needs a non-null actor.
				  private void finishCredits()
			      {
									         finished = true;
							                  if (unloadSprites) 
							                   {
							                		close();
							                		
							                		SpriteSet set = spriteSets[actor.type];	
			                        		
							                		// Each imageIds entry is an index into fxImages.
							                		for (int i = 0; i < set.imageIds.length; i++) 
							                		{	
							                			int imageId = set.imageIds[i];
							                			fxImages[imageId] = null;
							                		}
							                     }
						                          if (callback != null) 
						                          {
						
									                    // An Actor callback returns straight after
									                    // advancing; any other callback is treated as a
									                    // Panel and receives the current active index.
									                    if (callback instanceof Actor) {
			                        
									                        ((Actor) callback).advanceSequence();
				                                            return;
				                                        }
				                                        ((Panel) callback).onMessage(key, active);
						                         }
			     }
			                        
								public final void paintContent(Graphics g) 
								{

						             int saved = g.getColor();
									 // Each block is centred on its own. Example: height 320, four
									 // lines and a FONTHIGHT of 16 give a start of (320 - 64) >>
									 // 1 = 128.
									 int blockLinesA = FONTHIGHT * linesA.length;
                          int blockLinesB = FONTHIGHT * linesB.length;
                          
	
										int startYBlockA = (height - blockLinesA) >> 1;
                          int startYBlockB = (height - blockLinesB) >> 1;//每页文字始终保持垂直居中
								
		                  
						           g.setColor(0x0);
						  
							      // Clears the whole screen to black at absolute coordinates,
							      // regardless of the panel's position.
							      g.fillRect(0, 0, 240, 320);
							      
							      if (actor != null) 
							      {
                                         
							        // The backdrop actor appears once block B shows text number
							        // textIndex. If textIndex is texts.length or more, it appears only
							        // after the credits finish. A textIndex of -1 never shows it, and
							        // once shown it stays on.
							        if (textIndex >= texts.length) {
					                    if (finished &&  textIndex != -1) {
			                        		showBackground = true;
			                        	}
					                    
					                } else {
			                    	    if (textIndex != -1 && textIndex == linesBIndex) {
					                    showBackground = true;
				                         }
			                        }
								                   
				
				                   if (showBackground) 
			                      {
							                        actor.refreshFrame();
						                            actor.drawAt(g, x + 120, y + 160, false, false);
							
							                }
							               }       

                         if (texts != null)
                         {
						         if(!finished) 
						          {
		                             			  
							 // The dimmer block is drawn first, so the brighter one is painted
							 // over it where they overlap.
							 if (brightA < brightB) 
							 {
				
				                         g.setColor(brightA, brightA, brightA);
				                         for (int i = 0; i < linesA.length; i++) 
                                         {
			                                 g.drawString(linesA[i], x + width / 2, y + startYBlockA + i * FONTHIGHT, Graphics.TOP | Graphics.HCENTER);
					                     }
						               
						
						                 g.setColor(brightB, brightB, brightB);
						                 for (int i = 0; i < linesB.length; i++)
						                  {
			         			              g.drawString(linesB[i], x + width / 2, y + startYBlockB + i * FONTHIGHT, Graphics.TOP | Graphics.HCENTER);
								          }
							    
							      }
							 else
							  {
				                         g.setColor(brightB, brightB, brightB);
			                                for (int i = 0; i < linesB.length; i++) 
				                                {
				                                    g.drawString(linesB[i], x + width / 2, y + startYBlockB + i * FONTHIGHT, Graphics.TOP | Graphics.HCENTER);
					                            }
							      
					             g.setColor(brightA, brightA, brightA);
						                    for (int i = 0; i < linesA.length; i++)
						                    {
				                                g.drawString(linesA[i], x + width / 2, y + startYBlockA + i * FONTHIGHT, Graphics.TOP | Graphics.HCENTER);
					                            }
							               
							 }	

				        	                    // A pause (waitingForKey) or the end (finished) freezes
				        	                    // both brightness values.
				        	                    if (!(waitingForKey || finished)) 
						                         {
						                                 brightA += deltaA;
						                                 brightB += deltaB;
						
						
					                                     // A value turns back on reaching 240 or falling to
					                                     // the step size or below. deltaB's size is used for
					                                     // both tests; both steps start at 8.
					                                     if (brightA <= absValue(deltaB) || brightA >= 240) {
		                                                          deltaA = -deltaA;
							                                  }
						
			                                              if (brightB <= absValue(deltaB) || brightB >= 240) {
					                                              deltaB = -deltaB;
					                                           }
						
						                                   // At A's peak, B is nearly dark, so the next text is
						                                   // loaded into B without a visible jump. The fade
						                                   // then pauses for a key press, except while active
						                                   // is still 0.
						                                   if (brightA >= 240) {
							
			                                                    if (linesBIndex < texts.length - 1) {
							                                      linesBIndex++;
						                                       	linesB = wrapText(texts[linesBIndex], fontM, 238,'^');
				                                                   }
					
				                                            if (active != 0) 
							                                 {
			                                                 waitingForKey = true;
							                                }
				
							                               }else if (brightA <= absValue(deltaB)) {
							
				                                                     // When A fades out, it moves to the next text. Once
				                                                     // active reaches the last index, the credits finish.
				                                                     if (active < texts.length - 1) {
							                                        active++;
				                                                    linesA = wrapText(texts[active], fontM, 238, '^');
				                                                  }	
				                                                   // For a single-entry texts array, this is true on
				                                                   // the first time A fades out.
				                                                   if (active + 1 >= texts.length) 
				                                                       {
			                                                                 finishCredits();
						                                                }
						                                   }
						
			                                               // At B's peak, A is loaded with the next text and
			                                               // the fade pauses.
			                                               if (brightB >= 240) {
								
						                                       if (active < texts.length - 1) {
							                                   active++;
								
					                                           linesA = wrapText(texts[active], fontM, 238, '^');
			                                                }
												
			                                                  if (active != 0) 
						                                      {
			                                                      waitingForKey = true;
						                                        }
						                              }else if (brightB <= absValue(deltaB)) {
									                   // When B fades out, it loads the next text as well,
									                   // so both blocks step through the same list.
									                   if (linesBIndex < texts.length - 1) {
								                            linesBIndex++;
			                                                linesB = wrapText(texts[linesBIndex], fontM, 238, '^');
							                               }
						                            }
			                                    }
                          }
				    }
					g.setColor(saved);
					// While paused, a close button is drawn on top of the page.
					if(waitingForKey)
					{
					  drawCloseButton(g);
					}
			   } 
			
	     };

		      // Set after construction: the initializer already read texts[active], which at that
		      // point is the field's default of 0.
		      panel.active = 0;
		      game.addComponent(panel);
		      game.setFocus(panel, false, true);
		
	}
  	     /**
  	      * Shows a centred box sized from cursor sprite frame 8 (single-line) or frame 20
  	      * (multiLineBody). mode 0 accepts key 48 as yes (1) and key 64 as no (0);
  	      * mode 1 accepts only key 48 and mode 2 only key 64. The answer goes to nextTarget. For
  	      * the "newGame" tag, a yes also resets the save tables and enters the first scene.
  	      */
  	     public static void showConfirmDialog(final GameCanvas game, final String heading, final String body, 
				final int answerSlot, final int mode, final boolean multiLineBody, final Object nextTarget, final String callbackTag)
			{

                // Calling getFrameWidth first loads sprite set 15 and creates cursorSprite, which
                // getFrameHeight then reuses.
                int boxW = getFrameWidth(8);
                int boxH = getFrameHeight(8);
               
                if (multiLineBody) 
                { 
                      boxW = getFrameWidth(20);
                      boxH = getFrameHeight(20);

                }

				final int boxWidth = boxW;
										final int boxHeight = boxH;

                Panel panel;	
			   // Centres the box. Example: a box width of 200 gives x = (240 - 200) >> 1 = 20.
			   panel = new Panel(game, callbackTag, (240 - boxWidth) >> 1, (320 - boxHeight) >> 1, 240,320) {

		             private final int boxW = boxWidth;
										private final Object target = nextTarget;
										private final int resultSlot = answerSlot;
										private final String tag = callbackTag;
										private final boolean multiline = multiLineBody;
											private final int boxH = boxHeight;
									public int scrollX;

								{
					            // The marquee for a single-line body starts half a box to the
					            // right of centre.
					            scrollX = boxW / 2; // scroll offset for single-line text
								}

									// Messages sent back to this panel are ignored.
									public final void onMessage(String messageTag, short value) {}
							
									public final void handleKeys() 
		          {
					            int answered = 0;
							 
					             // answered becomes 1 only when a key valid for the current mode is
					             // pressed; any other key leaves the dialog open.
					             if (mode == 0)
							             {
									if (isPressed(48)) 
									{
			                                updateKeys();
							                    active = 1;
                                                answered = 1;
						                           }else if (isPressed(64)) {
							                    updateKeys();
							                 active = 0;
					                           answered = 1;
                                  }
								}else if (mode == 1)
									              {
											if (isPressed(48)) 
										         {
								                  updateKeys();
			    	                                   active = 1;
			                                             answered = 1;
								                  }
				
								          }else if (mode == 2)
									         {
							                       if (isPressed(64)) {
								                updateKeys();
								                  active = 0;
								                   answered = 1;
								               }
								          }
				
								         // The panel closes before the callback runs, so a
								         // callback may open a new panel on top.
								         if (answered != 0) 
								          {
								 
						                     close();
                                             if (target != null) {
									               if (target instanceof Actor) {
										              // The answer is written into TASK_STATES before
										              // advanceSequence, so the next sequence step can
										              // read it; -1 skips the write.
										              if (resultSlot != -1) {
										                   TASK_STATES[resultSlot] = active;
                                                     }
											   
										              ((Actor) target).advanceSequence();
									                }else 
									              {
									                 ((Panel) target).onMessage(tag, active);
										                }
			                                   }
							                           		
                     // This runs after the target was notified: both save slots are wiped, their
                     // start times are set to now, and scene 10 is entered at 7.
                     if (active == 1 && tag != null && tag.equals("newGame")) {//确认开始新游戏
														getInstance().newGameRequested =true;
														
														saveNames = new String[2];
														saveLevels = new short[2];
														savePlayTimes = new long[2];
														saveExists = new boolean[2];
														
														deleteProgress(0);
														deleteProgress(1);
														saveTimes[0] = saveTimes[1] = System.currentTimeMillis();

			                                            getInstance().enterScene(10, 7, null);
								            }
								          }
							  }
				
							     public final void paintContent(Graphics g) 
									        {
									        	 // The frame sprite's action number matches the frame
									        	 // used for the box size: 20 for multi-line, 8
									        	 // otherwise.
									        	 if(multiline)
									        	 {
									        		 sprite.applyAction(20, false);
									        	 }else
									        	 {
									        		 sprite.applyAction(8, false);
									        	 }
                                                 int saved = g.getColor();

								                 sprite.refreshFrame();
					  
									            sprite.drawAt(g, x + 0, y + 0, false, false);
												         g.setColor(0xFFFFFF);
									                     drawText(g, heading, x + boxW / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
									                     int bodyY = 30;
													
									                     if (multiline) 
									                     {
									                      // Multi-line bodies are wrapped 4 px inside each
									                      // edge and drawn downward from 30 px below the top.
									                      String[] textLines = wrapText(body, fontM, boxW - 8, '^');
										                  for (int i = 0; i < textLines.length; i++) 
                                                        {
											            g.drawString(textLines[i], x + boxW / 2, y + bodyY + i * FONTHIGHT, Graphics.TOP | Graphics.HCENTER);
									                    }
									
						 				} else if (fontM.stringWidth(body) > (boxW - FONTWIDTH)) 
						 				{
						 					// A single-line body wider than boxW - FONTWIDTH
						 					// scrolls left by 3 px per frame inside a clip. Once
						 					// it has fully passed the left edge, it restarts at
						 					// boxW.
						 					g.setClip(x + 4, y + bodyY, boxW - 4, boxH);
									                    		g.drawString(body, x + scrollX + boxW / 2, y + bodyY, Graphics.TOP | Graphics.HCENTER);
														 g.setClip(0, 0, 240, 320);
									                        scrollX -= 3;
									                        if (scrollX + fontM.stringWidth(body) < 0)
									                         {
									                            scrollX = boxW;
									                                    }
									                        } else
										                       {
						                            g.drawString(body, x + boxW / 2, y + bodyY, Graphics.TOP | Graphics.HCENTER);
								                         }
						 				// The soft-key hints shown match the keys handleKeys accepts
						 				// for this mode.
						 				if(mode == 0){
						 					super.drawOkButton(g);
						 					super.drawCancelButton(g);
						 				}else if(mode == 1){
						 					super.drawOkButton(g);
						 				}else if(mode == 2){
						 					super.drawCancelButton(g);
						 				}
						 				g.setColor(saved);
        	
				 }

      };

			   game.addComponent(panel);
		       game.setFocus(panel, false, true);
			
	}

  
	/**
	 * Spawns an arrow actor near the player for the required key and shows a scrolling text strip.
	 * It waits for key 1 << keyIndex, plays the player's response for a few frames, then calls
	 * advanceCommand on nextTarget, which must be an Actor.
	 */
	public static void showCursorPrompt(final GameCanvas game,final String text, final int position, final int keyIndex, final Object nextTarget, final String callbackTag) {

	   // Clears any earlier input, so a key already held when the prompt opens does not count.
	   updateKeys();
			final Actor actor = new Actor().spawn(-1, 18, 0, 0);
			// Example: keyIndex 2 gives mask 4, so the arrow uses action 0 and sits 40 px above the
			// player; masks 8, 1 and 2 go 20 below, 40 left and 40 right.
			final int keyMask = 1 << keyIndex;
			// The other masks keep the arrow on the player and only choose its action; a mask
			// outside the listed ones leaves the fresh actor unplaced.
			if(keyMask == 4)
			{
				 actor.applyAction(0, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY - 40;
                      actor.baseY = actor.posY;
			}else if(keyMask == 8)
			{
				 actor.applyAction(3, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY + 20;
                      actor.baseY = actor.posY;
			}else if(keyMask == 1)
			{
              actor.applyAction(1, true);
                       actor.posX = Actor.player.posX - 40;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 2)
			{
				 actor.applyAction(2, true);
				 actor.posX = Actor.player.posX + 40;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 16)
			{
				 actor.applyAction(6, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 128)
			{
				 actor.applyAction(4, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 256)
			{
				 actor.applyAction(5, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 512)
			{
				 actor.applyAction(7, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 1024)
			{
				 actor.applyAction(8, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 2048)
			{
				 actor.applyAction(9, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 4096)
			{
				 actor.applyAction(10, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}else if(keyMask == 8192)
			{
				 actor.applyAction(11, true);
				 actor.posX = Actor.player.posX;
                      actor.posY = Actor.player.posY;
                      actor.baseY = actor.posY;
			}
			
			
	        // frames counts calls since the right key was pressed, pressedKey holds that key's
	        // mask, and done marks that the prompt may end.
	        Panel panel;
			panel = new Panel(game, callbackTag, 0, 0, 240, 320) {

                    private final int keyBit = keyIndex;
                    private final Object target = nextTarget;
                    private final Actor cursor = actor;
									public int frames;
									public int pressedKey;
									public boolean done;
			                {
									frames = 0;
									pressedKey = 0;
							 }

                   // After the right key is pressed, the prompt closes on the first call past 8
                   // counted frames that finds done set. done is set when the key is released or
                   // after 12 frames. A quick tap therefore closes at frame 9, and a held key at
                   // frame 13.
                   public final void handleKeys() {
							    // Only the first press counts; a repeat while pressedKey is set
							    // falls through to anyKeyPressed.
							    if (isPressed(1 << keyBit) && pressedKey == 0) {
								      frames = 0;														 	
                        pressedKey = 1 << keyBit;
					               } else if (anyKeyPressed()) {
					                    updateKeys();
									      done = true;
					               }

                           // handleInput gets true for the first 7 counted frames and false
                           // afterwards.
                           if (pressedKey != 0) {
								           frames++;
                          Actor.player.handleInput(frames < 8);
                                 }
					
				                if (isReleased(pressedKey) || frames > 12) {
                                      done = true;
					            }
	
				              // A wrong key sets done while frames is still 0, so it cannot close
				              // the prompt alone.
				              if (done && frames > 8) {
					                  // The player is put back into state 0 before the command
					                  // chain moves on.
					                  Actor.player.changeState((byte) 0);
					                       pressedKey = 0;
			                           done = false;
						               frames = 0;
  			                  close();
						          ((Actor) target).advanceCommand();
			               }

		     }
	
				    // Draws a black strip two lines high, the scrolling text and the arrow, then
				    // moves the scroll on by 3 px.
				    public final void paintContent(Graphics g) {

				                int saved = g.getColor();

				                int boxHeight = FONTHIGHT * 2;
				    
				                int boxY = 80;
						// Position 0 puts the strip 80 px from the top, 1 centres it, and 2 puts
						// it 80 px above the bottom. With a FONTHIGHT of 16 these are 80, 144 and
						// 208.
						if( position == 1)
						{
							boxY = (320 - boxHeight) >> 1;
						}else if(position == 2)
						{
							boxY = 320 - boxHeight - 80;
						}
            
		           			      g.setColor(0);
		          			      g.fillRect(x + 0, y + boxY, 240, FONTHIGHT * 2);
		          			      g.setColor(0xFFFFFF);
		          			      g.drawRect(x - 1, y + boxY, 240 + 1, FONTHIGHT * 2);
					              // active is the text's x offset; it starts at 240 so the text
					              // enters from the right.
					              g.drawString(text, x + active , y + boxY + ((FONTHIGHT * 2 - FONTHIGHT) >> 1), 0);
					
                          cursor.refreshFrame();
               
			              // The arrow's world position is turned into screen space by subtracting
			              // the camera offset; baseY is used as its vertical position.
			              cursor.drawAt(g, x + cursor.posX - (getInstance().camX), y + cursor.baseY - (getInstance().camY), false, false);
			    
				    	  g.setColor(saved);
							
							active -= 3;
							// Once the whole measured text has passed the left edge, it restarts
							// at the right.
							if (active + measureText(text) < 0) {
                                active = 240;
			     }
			
		     }
		   };
		   // Set after construction so that the initial scroll offset is the screen width.
		   panel.active = 240;
		   game.addComponent(panel);
		   game.setFocus(panel, false, true);
	
	} 
	
    // Speaker name shown above the dialogue box.
    public static String dialogSpeaker;
    // Wrapped lines of the current dialogue.
    public static String[] dialogTextLines;
      /**
       * Current page (0-based) of the paged dialogue; slot i of this page is dialogTextLines[dialogPage * 3 +
       * i].
       */
      public static int dialogPage;
      /**
       * Number of wrapped dialogue lines; zero after a dialogue closes.
       */
      public static int dialogLineCount;
      /**
       * Index into NPC_IMAGE_IDS of the dialogue portrait, or -1 when there is none.
       */
      public static int dialogPortrait;


    /*
     * Builds the modal panels of the menu layer: two save/load slots, a generic option list, a quest
     * dialog, a character status sheet and an item grid, plus a helper that totals equipment bonuses.
     * Each show method creates an anonymous Panel subclass, pushes it with addComponent and gives it
     * focus with setFocus. From then on, handleKeys reacts to key state through isPressed, and
     * paintContent redraws from the shared static player fields. Results flow back either by writing
     * TASK_STATES and advancing an Actor's sequence, or by calling onMessage on a parent Panel, so
     * nested dialogs chain through that callback.
     */
	public static String spritePath = "/s";
	public static String framePath = "/f";
	public static Font font;
	public static short[] battleMonsterIds;
	public String[] messages = new String[10];
	public static short currentSpawn;
	public static short currentMap;
	// Results of the selection menus, indexed by result slot
	/**
	 * Copied into currentMap and currentSpawn right after a save is loaded.
	 */
	public static short savedMap;
	public static short savedSpawn;

	/**
	 * isSave decides whether confirm writes the selected slot or restores it. Both slot summaries
	 * are read first, so the painter shows current data.
	 */
	private static void showSaveMenu(GameCanvas game, boolean isSave) {
		loadSaveInfo(0);
		loadSaveInfo(1);

		Panel panel = new Panel(game, null, 0, 0, 240, 320) {
			public int counter;
			public int blinkTick;

			// The tip dialog opened after saving calls back with the tag tipSaveFinish. Only then
			// does the save screen close, so it stays open underneath the tip.
			public final void onMessage(String msg, short val) {

				if (msg != null && msg.equals("tipSaveFinish")) {
					close();
				}
			}

			public final void handleKeys() {

				// Key code 4 selects the first slot and code 8 the second; with only two slots
				// there is no wrapping.
				if (GameCanvas.isPressed(4)) {
					index = 0;
				} else if (GameCanvas.isPressed(8)) {
					index = 1;
				}


				if (counter == 0) {


					if (isSave) {
						if (GameCanvas.isPressed(48)) {

							GameCanvas.updateKeys();
							GameCanvas.saveProgress(index);
							// Passing this panel and the tag makes the tip report back to
							// onMessage above, which closes the save screen.
							GameCanvas.showConfirmDialog(game, "提示", "保存成功", -1, 1, false, this, "tipSaveFinish");
							return;
						} else if (GameCanvas.isPressed(64)) {
							// Backing out resets the selection to slot 0 before closing.
							index = 0;
							close();
							return;
						}
					} else if (GameCanvas.isPressed(48)) {

						GameCanvas.updateKeys();
						// Confirm on an empty slot does nothing and the screen stays open.
						if (GameCanvas.saveExists[index]) {
							// The flag is set before loadGameState. The restored map and spawn then
							// become current, and both time marks restart at now before the scene
							// change.
							GameCanvas.getInstance().loadedFromSave = true;
							GameCanvas.loadGameState(index);
							GameCanvas.currentMap = GameCanvas.savedMap;
							GameCanvas.currentSpawn = GameCanvas.savedSpawn;
							GameCanvas.saveTimes[0] = GameCanvas.saveTimes[1] = System.currentTimeMillis();

							GameCanvas.getInstance().enterScene(10, 7, null);

							close();
							return;
						}
					} else if (GameCanvas.isPressed(64)) {
						index = 0;
						close();
						return;
					}
				}
			}

			public final void paintContent(Graphics g) {

				// Both slot boxes use frame 19. rowY1 ends 10 pixels above the screen middle (160)
				// and rowY2 starts 10 below it. A 60-pixel frame gives rows at 90 and 170.
				final int frameWidth = GameCanvas.getFrameWidth(19);
				final int frameHeight = GameCanvas.getFrameHeight(19);
				// Minus binds tighter than the shift, so this centres the box: width 240 with
				// frame 200 gives 20.
				final int offsetX = this.width - frameWidth >> 1;
				final int rowY1 = 160 - frameHeight - 10;
				final int rowY2 = 170;
				g.setColor(0);
				g.fillRect(this.x, this.y + 0, 240, 320);
				sprite.applyAction(19, false);
				// The colour is captured here and restored at the end, so callers painting
				// afterwards keep their colour.
				final int restoreColor = g.getColor();
				sprite.refreshFrame();
				sprite.drawAt(g, this.x + (this.width - frameWidth >> 1), this.y + rowY1, false, false);
				sprite.drawAt(g, this.x + (this.width - frameWidth >> 1), this.y + rowY2, false, false);
				g.setColor(16777215);
				GameCanvas.drawText(g, "游戏时间", this.x + offsetX + 0 + 48, this.y + rowY1 + 56, 0);
				GameCanvas.drawText(g, "游戏时间", this.x + offsetX + 48, this.y + rowY2 + 56, 0);
				GameCanvas.drawText(g, "选择存档 modder01 BT", this.x + 120, this.y + 2, 17);

				// Blink the frame around the selected slot
				if ((this.blinkTick++ % 2) == 0) {
					g.setColor(0);
				} else {
					g.setColor(16777215);
				}

				// Only the selected slot gets the blinking outline. blinkTick grows on every
				// paint, so the outline alternates between black and white on successive frames.
				if (index == 0) {
					g.drawRect(this.x + offsetX, this.y + rowY1, frameWidth, frameHeight);
				} else {
					g.drawRect(this.x + offsetX, this.y + rowY2, frameWidth, frameHeight);
				}

				g.setColor(16777215);


				// A null save time marks an empty slot, so only the frame and the label are drawn
				// there.
				if (GameCanvas.saveNames[0] != null) {
					GameCanvas.drawText(g, GameCanvas.saveNames[0], this.x + offsetX + 10, this.y + rowY1 + 4, 0);
					GameCanvas.drawText(g, "等级", this.x + offsetX + 60, this.y + rowY1 + 28, 0);
					GameCanvas.drawInt(g, GameCanvas.saveLevels[0], this.x + offsetX + 60 + 70, this.y + rowY1 + 28 + 2, 17);


					GameCanvas.drawText(g, String.valueOf(String.valueOf(GameCanvas.savePlayTimes[0] / 60L)) + "分钟" + GameCanvas.savePlayTimes[0] % 60L + "秒", this.x + offsetX + 130, this.y + rowY1 + 56, 17);
				}

				if (GameCanvas.saveNames[1] != null) {
					GameCanvas.drawText(g, GameCanvas.saveNames[1], this.x + offsetX + 10, this.y + rowY2 + 4, 0);
					GameCanvas.drawText(g, "等级", this.x + offsetX + 60, this.y + rowY2 + 28, 0);
					GameCanvas.drawInt(g, GameCanvas.saveLevels[1], this.x + offsetX + 60 + 70, this.y + rowY2 + 28 + 2, 17);


					// Same placement as slot 0: 60+70 is 130 and 28+28 is 56.
					GameCanvas.drawText(g, String.valueOf(String.valueOf(GameCanvas.savePlayTimes[1] / 60L)) + "分钟" + GameCanvas.savePlayTimes[1] % 60L + "秒", this.x + offsetX + 60 + 70, this.y + rowY2 + 28 + 28, 17);
				}

				GameCanvas.drawOkButton(g);
				GameCanvas.drawBackButton(g);
				g.setColor(restoreColor);
			}
		};
		game.addComponent(panel);
		game.setFocus(panel, false, true);
	}


	/**
	 * resultSlot picks the TASK_STATES entry that receives the chosen index. target is either an
	 * Actor, whose sequence is advanced, or a Panel, whose onMessage receives the index.
	 */
	public static void showSelectMenu(GameCanvas game, String[] options, int resultSlot, Object target) {
		final int frameWidth = GameCanvas.getFrameWidth(0);
		final int frameHeight = GameCanvas.getFrameHeight(0);
		// Rows are 4 pixels taller than the frame, and the block is centred vertically. Three
		// options with a 24-pixel frame give 28-pixel rows, 84 pixels in total, and a top of
		// (320-84)>>1 = 118.
		final int rowHeight = frameHeight + 4;
		final int totalHeight = rowHeight * options.length;
		Panel panel = new Panel(game, null, 240 - frameWidth >> 1, 320 - totalHeight >> 1, 240, 320) {

			public final void handleKeys() {

				// Code 4 steps back and code 8 steps forward, wrapping between the first and last
				// option.
				if (GameCanvas.isPressed(4)) {
					--this.index;
					if (this.index == -1) {
						this.index = (short)(byte)(options.length - 1);
						return;
					}
				} else if (GameCanvas.isPressed(8)) {
					++this.index;
					if (this.index == options.length) {
						this.index = 0;
						return;
					}
				} else if (GameCanvas.isPressed(48)) {
					// Confirm closes the top component, which is this list while it has focus,
					// before reporting.
					GameCanvas.getInstance().topComponent().close();

					if (target != null) {
						// The index is stored before the callback runs, so the Actor's sequence
						// can read it from TASK_STATES.
						GameCanvas.TASK_STATES[resultSlot] = this.index;
						if (target != null) {
							if (target instanceof Actor) {
								((Actor)target).advanceSequence();
								return;
							}
							((Panel)target).onMessage(null, this.index);
							return;
						}
					}
				} else if (GameCanvas.isPressed(64)) {
					this.close();
					if (target != null) {
						if (target instanceof Actor) {
							// When backing out, an Actor target receives the last option's index,
							// so the last entry acts as the cancel choice. A Panel target receives
							// the current index instead.
							GameCanvas.TASK_STATES[resultSlot] = (short)(options.length - 1);
							((Actor)target).advanceSequence();
							return;
						}
						((Panel)target).onMessage(null, this.index);
					}
				}
			}

			public final void paintContent(Graphics g) {
				sprite.applyAction(0, false);
				sprite.refreshFrame();
				final int prevColor = g.getColor();
				g.setColor(16777215);
				for (int i = 0; i < options.length; ++i) {

					// The selected row is drawn with frame action 1 and the others with action 0.
					// Text uses anchor 17 (horizontal centre, top) at the frame's middle.
					if (this.index == i) {
						sprite.applyAction(1, true);
					} else {
						sprite.applyAction(0, true);
					}
					sprite.drawAt(g, this.x + 0, this.y + i * rowHeight, false, false);
					GameCanvas.drawText(g, options[i], this.x + frameWidth / 2, this.y + 4 + i * rowHeight, 17);
				}
				g.setColor(prevColor);
			}
		};
		game.addComponent(panel);
		game.setFocus(panel, false, false);
	}

	/**
	 * mode 0 offers to accept the quest, mode 1 completes it, and mode 2 shows an accepted quest
	 * that can be abandoned unless its goalType is 2. The outcome goes to callback: an Actor gets
	 * advanceSequence, and a Panel gets onMessage with tag and this panel's index.
	 */
	public static void showQuestDialog(GameCanvas game, String heading, PlayerData quest, int mode, int imageIndex, String title, String[] texts, int groupId, Object callback, String tag) {

		final int frameWidth = GameCanvas.getFrameWidth(11);
		final int frameHeight = GameCanvas.getFrameHeight(11);
		Panel panel = new Panel(game, null, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320) {

			public int counter;
			public int scrollOffset;

			// Called back by the dialogs this panel opens. In mode 2, a value of 1 from the
			// abandon confirmation drops the quest and resets the battle counters and the caller's
			// index, then notifies the callback and closes. Other modes only forward the outcome.
			public final void onMessage(String msg, short val) {

				if (mode == 2) {
					if (val == 1 && quest.goalType != 2) {
						GameCanvas.abandonQuest(quest);
						GameCanvas.listSelected = 0;
						GameCanvas.listTop = 0;
						if (callback instanceof Panel) {
							((Panel)callback).index = 0;
						}
					}
					if (callback != null) {
						if (callback instanceof Actor) {
							((Actor)callback).advanceSequence();
						} else {
							((Panel)callback).onMessage(tag, this.index);
						}
					}
					close();
					return;
				}
				if (callback != null) {
					if (callback instanceof Actor) {
						((Actor)callback).advanceSequence();
					} else {
						((Panel)callback).onMessage(tag, this.index);
					}
				}
			}

			public final void handleKeys() {

				if (GameCanvas.isPressed(48)) {

					GameCanvas.updateKeys();


					if (mode == 0) {
						close();
						// The index is set to 1 after closing; it is what onMessage forwards to
						// the callback once the accept tip reports back.
						this.index = 1;
						GameCanvas.showConfirmDialog(game, "提示", "接受成功", -1, 1, false, this, null);


						GameCanvas.acceptQuest(quest);
						GameCanvas.listSelected = 0;
						GameCanvas.listTop = 0;
						if (callback instanceof Panel) {
							((Panel)callback).index = 0;
						}

					} else if (mode == 1) {

						// The slot's event fires before completeQuest hands out the reward.
						GameCanvas.completeReadyQuest(groupId);

						close();

						// indexOfQuest returns the quest's index in its group, or -1. When texts
						// holds an entry for it, the paged text shows first and reports back later;
						// otherwise the callback is notified at once.
						int questIndex = GameCanvas.indexOfQuest(quest);
						if (questIndex != -1) {

							if (texts != null && texts[questIndex] != null) {

								GameCanvas.showPagedText(GameCanvas.getInstance(), title, texts[questIndex], imageIndex, false, this, null);
								return;
							}
							this.onMessage(tag, this.index);
							return;
						}
						this.onMessage(tag, this.index);
						return;
					} else {

						close();
						this.onMessage(tag, this.index);
					}
				} else if (GameCanvas.isPressed(64)) {

					GameCanvas.updateKeys();
					// Backing out in mode 0 closes without notifying the callback. In mode 2 it
					// asks for confirmation, whose answer arrives in onMessage. In mode 1 it is
					// ignored.
					if (mode == 0) {
						close();
						return;
					}
					if (mode == 2 && quest.goalType != 2) {
						GameCanvas.showConfirmDialog(game, "提示", "确定放弃?", -1, 0, false, this, null);
					}
				}
			}

			public final void paintContent(Graphics g) {
				sprite.applyAction(11, false);

				sprite.refreshFrame();
				sprite.refreshFrame();
				sprite.drawAt(g, this.x + 0, this.y + 0, false, false);
				int prevColor = g.getColor();
				g.setColor(16776960);
				GameCanvas.drawText(g, "任务说明", this.x + 0 + 10, this.y + 0 + 28, 0);
				GameCanvas.drawText(g, "任务奖励", this.x + 0 + 10, this.y + 0 + 143, 0);
				g.setColor(16777215);
				g.drawString(heading, this.x + 0 + frameWidth / 2, this.y + 0 + 3, 17);

				// The reward list is rebuilt on every paint. '^' is the line break that wrapText
				// splits on.
				String rewardText = "";
				for (int i = 0; i < quest.rewardItems.length; ++i) {

					if (quest.rewardItems[i] >= 0) {
						final Event reward = GameCanvas.entries[quest.rewardItems[i]].copy();
						reward.count = quest.rewardCounts[i];
						rewardText = String.valueOf(rewardText) + "  " + reward.name + "^";
						if (reward.isEquipment()) {
							rewardText = String.valueOf(rewardText) + "攻击:" + reward.attack + "    防御:" + reward.defense + "^";
							rewardText = String.valueOf(rewardText) + "体力:" + reward.stamina + "    暴击:" + reward.crit + "^";
							rewardText = String.valueOf(rewardText) + "魔力:" + reward.magic + "    幸运:" + reward.luck + "^";
						}
					}
				}
				// The reward header is added only when at least one item id is 0 or more.
				if (rewardText.length() > 0) {
					rewardText = "^任务奖励:^" + rewardText;
				}
				final String[] lines = GameCanvas.wrapText(String.valueOf(quest.info) + rewardText, GameCanvas.fontS, frameWidth - 10, '^');
				// With a line height of 16 this gives 6 visible lines and a 96-pixel clip.
				final int visibleLines = 100 / GameCanvas.FONTHIGHT;
				final int clipHeight = visibleLines * GameCanvas.FONTHIGHT;
				g.setClip(this.x + 6, this.y + 44, this.width, clipHeight);

				// Scroll the description by one line every 40 frames, wrapping back to the top
				if (counter >= 40 && lines.length - scrollOffset > visibleLines) {
					++scrollOffset;
					counter = 0;
				} else if (counter >= 40 && scrollOffset + visibleLines >= lines.length) {
					scrollOffset = 0;
					counter = 0;
				}
				g.setColor(16777215);
				for (int i = 0; i < lines.length; ++i) {

					// Each line moves up by one line height per scroll step; the clip hides rows
					// outside the text window.
					final int lineY = 44 + i * GameCanvas.FONTHIGHT - scrollOffset * GameCanvas.FONTHIGHT;
					g.drawString(lines[i], this.x + 10, this.y + lineY, 0);
				}
				++counter;
				// The clip is reset to the full screen so the reward gold, icons and buttons are
				// not cut off.
				g.setClip(0, 0, 240, 320);

				GameCanvas.drawInt(g, quest.rewardGold, this.x + 0 + 136, this.y + 0 + 164, 0);
				for (int i = 0; i < quest.rewardItems.length; ++i) {

					if (quest.rewardItems[i] >= 0) {
						Event reward = GameCanvas.entries[quest.rewardItems[i]].copy();
						reward.count = quest.rewardCounts[i];
						// Reward icons are placed 20 pixels apart, starting at x+12.
						GameCanvas.drawItemSlot(g, reward, this.x + 12 + 20 * i, this.y + 160, false, true);
					}
				}
				g.setColor(prevColor);


				// Accept mode shows OK and Cancel. An accepted quest shows OK plus Discard while
				// goalType is not 2. Completion shows only OK.
				if (mode == 0) {

					drawOkButton(g);
					drawCancelButton(g);
				} else if (mode == 2) {
					drawOkButton(g);
					if (quest.goalType != 2) {
						drawDiscardButton(g);
					}
				} else {
					drawOkButton(g);
				}
			}
		};
		game.addComponent(panel);
		game.setFocus(panel, false, true);
	}

	/**
	 * Starts in a tab mode where key codes 2 and 1 switch to the equipment and task screens and
	 * back closes the panel. Confirm enters an edit mode, where a cursor picks one of five
	 * attributes to raise.
	 */
	public static void showStatusPanel(GameCanvas game) {

		final int frameWidth = GameCanvas.getFrameWidth(3);
		final int frameHeight = GameCanvas.getFrameHeight(3);
		// Drawn beside the chosen attribute row, and only while edit mode is active.
		final Actor cursorActor = new Actor().spawn(0, 15, 4, 0);

		Panel panel = new Panel(game, null, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320) {


			public boolean menuActive;


			public Actor selector;

			{
				menuActive = true;
				// The selector plays action 25 in tab mode and action 26 in edit mode.
				selector = new Actor().spawn(-1, 15, 25, 0);
			}

			public final void handleKeys() {


				// Every tab-mode path returns, so edit-mode keys are never handled on the same
				// call.
				if (menuActive) {


					if (GameCanvas.isPressed(2)) {


						close();
						GameCanvas.showEquipPicker(game);
						return;

					}
					if (GameCanvas.isPressed(1)) {

						close();
						GameCanvas.showQuestDialog(game, -1, null, null, -1, null, null, false);
						return;

					}
					if (GameCanvas.isPressed(64)) {


						GameCanvas.getInstance().topComponent().close();
						return;

					}
					if (GameCanvas.isPressed(48)) {


						selector.applyAction(26, true);
						menuActive = false;
						GameCanvas.updateKeys();

					}
					return;

				}
				if (GameCanvas.isPressed(64)) {


					if (!menuActive) {

						menuActive = true;
						selector.applyAction(25, true);
						GameCanvas.updateKeys();

						return;

					}
				} else if (GameCanvas.isPressed(4)) {


					// The cursor wraps over five rows: strength, agility, stamina, magic and crit.
					--index;

					if (index < 0) {
						index = 4;

						return;

					}
				} else if (GameCanvas.isPressed(8)) {


					++index;

					if (index > 4) {
						index = 0;

						return;

					}
				} else if (GameCanvas.isPressed(48)) {

					// Spending needs at least one attribute point. The chosen row's bonus grows by
					// 10, then recalcStats refreshes the derived values.
					if (GameCanvas.statPoints > 0) {


						GameCanvas.updateKeys();
						GameCanvas.statPoints -= 1;


						switch (index) {
							case 0: GameCanvas.strengthBonus += 10; break;
							case 1: GameCanvas.agiBonus += 10; break;
							case 2: GameCanvas.staminaBonus += 10; break;
							case 3: GameCanvas.magicBonus += 10; break;
							case 4: GameCanvas.critRateBonus += 10; break;
							case 5: GameCanvas.luckBonus += 10; break;
						}


						GameCanvas.recalcStats();

					}
				}
			}

			public final void paintContent(Graphics g) {


				selector.refreshFrame();
				sprite.applyAction(3, false);
				sprite.refreshFrame();
				cursorActor.refreshFrame();
				sprite.drawAt(g, this.x + 0, this.y + 0, false, false);
				selector.drawAt(g, this.x + 0, this.y + 0, false, false);
				final int prevColor = g.getColor();


				drawStat(g, "等级:", 16776960, 16777215, Actor.player.level, 70, 34, 23);
				drawStat(g, "生命:", 65280, 16777215, new StringBuffer().append(Actor.player.hp).append("/").append(Actor.player.maxHp).toString(), 70, 30, 43);
				drawStat(g, "魔法:", 16776960, 16777215, new StringBuffer().append(Actor.player.mp).append("/").append(Actor.player.maxMp).toString(), 70, 30, 63);
				drawStat(g, "经验:", 65280, 16777215, new StringBuffer().append(GameCanvas.experience).append("/").append(GameCanvas.expToNext).toString(), 70, 30, 83);
				drawStat(g, "属性点:", 16776960, 16777215, GameCanvas.statPoints, 94, 44, 103);
				drawStat(g, "攻击", 16776960, 16777215, GameCanvas.totalAttack, 94, 30, 121);
				drawStat(g, "防御", 16776960, 16777215, GameCanvas.totalDefense, 94, 30, 138);

				// The crit total is stored in tenths of a percent and integer division truncates,
				// so 155 displays as 15%.
				int critValue = 100 * (GameCanvas.baseCritRate + GameCanvas.critRateBonus + GameCanvas.sumEquipStats()[4]) / 1000;
				drawStat(g, "暴率", 16776960, 16777215, new StringBuffer().append(critValue).append("%").toString(), 94, 30, 155);
				int luckValue = 100 * (GameCanvas.baseLuck + GameCanvas.luckBonus + GameCanvas.sumEquipStats()[5]) / 1000;
				drawStat(g, "幸运", 16776960, 16777215, new StringBuffer().append(luckValue).append("%").toString(), 94, 30, 172);

				// The left column shows base plus bonus only; equipment bonuses are not included
				// here.
				drawStat(g, "力量", 16776960, 16777215, GameCanvas.baseStrength + GameCanvas.strengthBonus, 12, 30, 100);
				drawStat(g, "敏捷", 16776960, 16777215, GameCanvas.agility + GameCanvas.agiBonus, 12, 30, 118);
				drawStat(g, "体力", 16776960, 16777215, GameCanvas.baseStamina + GameCanvas.staminaBonus, 12, 30, 136);
				drawStat(g, "魔力", 16776960, 16777215, GameCanvas.baseMagic + GameCanvas.magicBonus, 12, 30, 154);
				drawStat(g, "暴击", 16776960, 16777215, GameCanvas.baseCritRate + GameCanvas.critRateBonus, 12, 30, 172);



				if (!menuActive) {
					// The cursor y is 98 + 18×index, matching the rows at 100, 118, 136, 154 and
					// 172.
					cursorActor.drawAt(g, this.x + 69, this.y + 98 + index * 18, false, false);
				}
				g.setColor(prevColor);
				drawOkButton(g);
				drawCloseButton(g);
			}


			private void drawStat(Graphics g, String label, int labelColor, int valueColor, int value, int colX, int valueDx, int rowY) {
				drawStat(g, label, labelColor, valueColor, String.valueOf(value), colX, valueDx, rowY);
			}


			// The label is drawn at colX and the value valueDx pixels to its right, each in its
			// own colour.
			private void drawStat(Graphics g, String label, int labelColor, int valueColor, String valueText, int colX, int valueDx, int rowY) {
				g.setColor(labelColor);
				GameCanvas.drawText(g, label, this.x + colX, this.y + rowY, 0);
				g.setColor(valueColor);
				GameCanvas.drawText(g, valueText, this.x + colX + valueDx, this.y + rowY, 0);
			}


		};

		game.addComponent(panel);
		game.setFocus(panel, false, true);
	}

	/**
	 * Returns totals in a fixed order: attackBonus, defenseBonus, stamina, magic, crit, luck. The status
	 * panel reads index 4 for crit and index 5 for luck. An array that is empty or all null yields
	 * six zeros.
	 */
	public static int[] sumEquipStats() {

		int attackBonus = 0;
		int defenseBonus = 0;
		int staminaBonus = 0;
		int magicBonus = 0;
		int critBonus = 0;
		int luckBonus = 0;
		for (int i = 0; i < GameCanvas.equippedItems.length; ++i) {
			if (GameCanvas.equippedItems[i] != null) {
				attackBonus += GameCanvas.equippedItems[i].attack;
				defenseBonus += GameCanvas.equippedItems[i].defense;
				staminaBonus += GameCanvas.equippedItems[i].stamina;
				magicBonus += GameCanvas.equippedItems[i].magic;
				critBonus += GameCanvas.equippedItems[i].crit;
				luckBonus += GameCanvas.equippedItems[i].luck;
			}
		}
		return new int[] {
			attackBonus, defenseBonus, staminaBonus, magicBonus, critBonus, luckBonus
		};
	}



	/**
	 * The item grid shows gold, plus the selected item's sell value and text. Like the status
	 * panel, it has a tab mode and a grid mode, switched by confirm and back.
	 */
	public static final void showInventoryPanel(GameCanvas game) {

		final int frameWidth = GameCanvas.getFrameWidth(2);
		final int frameHeight = GameCanvas.getFrameHeight(2);
		final Actor cursorActor = new Actor().spawn(0, 15, 6, 0);

		Panel panel = new Panel(game, null, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320) {
			// The grid has 20 rows of 5 columns with 20-pixel cells, 5 rows visible at a time.
			// index is (topRow+cursorRow)×colCount+cursorCol, so topRow 2, cursorRow 1 and
			// cursorCol 3 give 18.
			public int rowTotal;
			public int topRow;
			public int colCount;
			public int cellSize;
			public int visibleRows;
			public int cursorRow;
			public int cursorCol;
			public boolean buttonFocus;
			public Actor selector;

			{
				rowTotal = 20;
				colCount = 5;
				cellSize = 20;
				visibleRows = 5;
				buttonFocus = true;
				selector = new Actor().spawn(-1, 15, 25, 0);
			}

			public final void handleKeys() {

				if (buttonFocus) {

					// Here code 2 opens the task screen and code 1 the equipment screen, the
					// reverse of the status panel.
					if (GameCanvas.isPressed(2)) {
						close();
						GameCanvas.showQuestDialog(game, -1, null, null, -1, null, null, false);
						return;
					}
					if (GameCanvas.isPressed(1)) {
						close();
						GameCanvas.showEquipPicker(game);
						return;
					}
					if (GameCanvas.isPressed(64)) {
						GameCanvas.getInstance().topComponent().close();
						return;
					}
					if (GameCanvas.isPressed(48)) {

						selector.applyAction(26, true);
						buttonFocus = false;
						GameCanvas.updateKeys();

					}
					return;

				}
				if (GameCanvas.isPressed(64)) {


					// Back is only handled here in grid mode, where buttonFocus is false, so the flip
					// returns to tab mode.
					buttonFocus = !buttonFocus;
					selector.applyAction(25, true);
					GameCanvas.updateKeys();

					return;

				}
				if (GameCanvas.isPressed(4)) {

					--cursorRow;
					this.clampScroll();

					return;

				}
				if (GameCanvas.isPressed(8)) {


					++cursorRow;
					this.clampScroll();

					return;

				}
				// The column wraps inside the row, and index is recomputed so paint and confirm
				// see the new cell.
				if (GameCanvas.isPressed(1)) {


					--cursorCol;
					if (cursorCol < 0) {
						cursorCol = (short)(colCount - 1);
					}


					index = (short)((topRow + cursorRow) * colCount + cursorCol);

					return;

				}
				if (GameCanvas.isPressed(2)) {


					++cursorCol;
					if (cursorCol > colCount - 1) {
						cursorCol = 0;
					}


					index = (short)((topRow + cursorRow) * colCount + cursorCol);

					return;

				}
				if (GameCanvas.isPressed(48)) {


					GameCanvas.updateKeys();
					// Empty cells past the end of the item list are ignored.
					if (index < GameCanvas.ownedItemsByKind(false).length) {
						GameCanvas.showItemActions(game, GameCanvas.ownedItemsByKind(false)[index]);
					}
				}
			}

			// Keeps the cursor row inside the visible rows, scrolling the grid and wrapping at either end
			private void clampScroll() {


				// The smaller of the visible and total row counts.
				final int effectiveRows = visibleRows < rowTotal ? visibleRows : rowTotal;
				// Moving below the last visible row scrolls the grid down by one.
				if (cursorRow > effectiveRows - 1) {
					++topRow;
					cursorRow = (byte)(effectiveRows - 1);
				}
				if (cursorRow < 0) {

					// Moving above the top scrolls up; at the very top it wraps to the bottom,
					// with topRow 15 and cursorRow 4 for a 20-row grid.
					if (topRow > 0) {
						cursorRow = 0;
						--topRow;
					} else {
						topRow = (short)(rowTotal - effectiveRows);
						cursorRow = (short)(effectiveRows - 1);
					}
				}
				// Scrolling past the last row wraps to the top. From topRow 15, cursorRow 4, one
				// step down gives 16+4 = 20, which exceeds 19 and resets both to 0.
				if (topRow + cursorRow > rowTotal - 1) {
					topRow = 0;
					cursorRow = 0;
				}
				index = (short)((topRow + cursorRow) * colCount + cursorCol);
			}

			public final void paintContent(Graphics g) {

				Event[] items = GameCanvas.ownedItemsByKind(false);
				sprite.applyAction(2, false);
				final int prevColor = g.getColor();
				sprite.refreshFrame();
				sprite.drawAt(g, this.x + 0, this.y + 0, false, false);
				cursorActor.refreshFrame();
				g.setColor(16777215);
				selector.refreshFrame();
				selector.drawAt(g, this.x + 58, this.y + 0, false, false);


				GameCanvas.drawInt(g, GameCanvas.gold, this.x + 0 + 128, this.y + 0 + 102, 0);
				GameCanvas.drawItemGrid(g, items, this.x + 0 + 8, this.y + 0 + 25, visibleRows, rowTotal, colCount, cellSize, topRow);
				if (!buttonFocus) {

					// The cursor sits on the selected cell, one pixel lower than the grid origin.
					cursorActor.drawAt(g, this.x + 0 + 8 + cursorCol * cellSize, this.y + 0 + 26 + cursorRow * cellSize, false, false);
				}


				// The bounds check guards the item reads below when the cursor is on an empty
				// cell.
				if (index < items.length) {

					// Sell value is half of price times count: price 30 with count 3 shows 45.
					GameCanvas.drawInt(g, items[index].price * items[index].count / 2, this.x + 0 + 116, this.y + 0 + 178, 0);


					// The name stands in when the description is null or empty. The text is
					// centred using its small-font width.
					String displayText = items[index].description != null && !items[index].description.equals("") ? items[index].description : items[index].name;
					GameCanvas.drawScrollingText(g, displayText, this.x + 0 + (frameWidth - GameCanvas.fontS.stringWidth(displayText) >> 1), this.y + 0 + 130, frameWidth);
				}


				drawOkButton(g);
				drawCloseButton(g);
				g.setColor(prevColor);
			}
		};


		game.addComponent(panel);
		game.setFocus(panel, false, true);
	}



    /*
     * Builds the inventory popups of the game canvas: an item action menu, a quantity picker, an
     * equipment grid, a shop and a weapon upgrade dialog. Each static show method gets a frame size
     * from getFrameWidth/getFrameHeight and centres an anonymous Panel on a 240 by 320 area. It then adds the
     * panel to the canvas and gives it focus; the panel reads keys through isPressed in handleKeys and
     * draws itself in paintContent. Popups chain: the grid and the shop open the action menu or the
     * picker, and the picker reports back through its parent panel's onMessage. The static
     * gold, entries and equippedItems are read and changed by all of these dialogs.
     */

    /**
     * Opens a vertical menu of actions for one item, or returns without showing anything when the
     * item is null. The action list depends on price and kind. handleKeys dispatches by comparing
     * the label strings, so a new action needs both a label in these arrays and a matching equals
     * branch below.
     */
    public static void showItemActions(GameCanvas canvas, Event selectedItem) {
        int boxWidth = getFrameWidth(0);
        int frameHeight = getFrameHeight(0);
        final Event item;
        if ((item = selectedItem) == null) {
            return;
        }
        String[] actionNames = null;
        // items without a price cannot be dropped
        if (item.price == 0) {
            // Event offers equip or unequip depending on its equipped flag, type 7 items offer
            // both use and equip, and other items only the back action; a non-zero price adds
            // the discard action before the back action.
            if (item.isEquipment()) {
                if (item.equipped) {
                    actionNames = new String[]{"卸下", "返回"};
                } else {
                    actionNames = new String[]{"装备", "返回"};
                }
            } else if (item.slot == 7) {
                actionNames = new String[]{"使用", "装备", "返回"};
            } else {
                actionNames = new String[]{"返回"};
            }
        } else if (item.isEquipment()) {
            if (item.equipped) {
                actionNames = new String[]{"卸下", "丢弃", "返回"};
            } else {
                actionNames = new String[]{"装备", "丢弃", "返回"};
            }
        } else if (item.slot == 7) {
            actionNames = new String[]{"使用", "装备", "丢弃", "返回"};
        } else {
            actionNames = new String[]{"丢弃", "返回"};
        }
        final String[] shownActions = actionNames;
        // Each row is the getFrameHeight(0) value plus 4 pixels, and the menu is centred on the total
        // height: a value of 20 with three actions gives rows of 24, a 72-pixel box and a top of
        // (320 - 72) >> 1 = 124.
        final int rowHeight = frameHeight + 4;
        int boxHeight = rowHeight * shownActions.length;
        // Shift binds looser than subtraction, so 240 - boxWidth >> 1 is (240 - boxWidth) / 2, which
        // centres the box horizontally; every popup in this class uses the same formula.
        final Panel menu = new Panel(canvas, null, 240 - boxWidth >> 1, 320 - boxHeight >> 1, 240, 320) {
            private final String[] actions;
            private final Event selected;
            private final GameCanvas owner;
            private final int rowSpacing;
            private final int frameWidth;

            {
                this.actions = shownActions;
                this.selected = item;
                this.owner = canvas;
                this.rowSpacing = rowHeight;
                this.frameWidth = boxWidth;
            }

            // Key 4 and key 8 move the highlight up and down with wraparound, key 16 runs the
            // highlighted action, and key 64 closes the menu.
            public final void handleKeys() {
                if (isPressed(4)) {
                    this.active--;
                    if (this.active < 0) {
                        // Moving up from the first row lands on the last, e.g. row 0 of three
                        // actions goes to row 2.
                        this.active = (short) (this.actions.length - 1);
                        return;
                    }
                } else if (isPressed(8)) {
                    this.active++;
                    if (this.active > this.actions.length - 1) {
                        this.active = 0;
                        return;
                    }
                } else if (isPressed(16)) {
                    // Dispatch compares the label text, so these literals must match the arrays
                    // built above exactly.
                    if (this.actions[this.active].equals("使用")) {
                        useRestorative(this.selected);
                        this.close();
                        return;
                    }
                    if (this.actions[this.active].equals("装备")) {
                        // Equipping is refused with a prompt when the player's level is below the
                        // item's required level; the menu stays open so another action can be
                        // chosen.
                        if (Actor.player.level < this.selected.requiredLevel) {
                            showConfirmDialog(this.game, "提示", "等级不足", -1, 2, false, null, null);
                            return;
                        }
                        equipItem(this.selected);
                        this.close();
                        return;
                    }
                    if (this.actions[this.active].equals("卸下")) {
                        unequipItem(this.selected);
                        this.close();
                        return;
                    }
                    if (this.actions[this.active].equals("丢弃")) {
                        // Discarding opens the amount picker in mode 0 with this menu as parent;
                        // once the picker removes the chosen quantity it also closes this menu.
                        showAmountPicker(this.owner, this, this.selected, 0, null);
                        // Sets the selection of the component now on top of the canvas back to 1.
                        getInstance().topComponent().active = 1;
                        return;
                    }
                    if (this.actions[this.active].equals("返回")) {
                        this.close();
                        return;
                    }
                } else if (isPressed(64)) {
                    this.close();
                }
            }

            public final void paintContent(Graphics graphics) {
                // The frame is reset to action 0 once, then switched per row: action 1 marks the
                // highlighted row and action 0 the others.
                this.sprite.applyAction(0, false);
                this.sprite.refreshFrame();
                int color = graphics.getColor();
                // 16777215 is 0xFFFFFF, so labels are drawn in white; the caller's colour is saved
                // before and restored after the loop.
                graphics.setColor(16777215);

                for (int row = 0; row < this.actions.length; ++row) {
                    if (this.active == row) {
                        this.sprite.applyAction(1, true);
                    } else {
                        this.sprite.applyAction(0, true);
                    }

                    this.sprite.drawAt(graphics, this.x + 0, this.y + row * this.rowSpacing, false, false);
                    // Each label sits half the frame width in from the box's left edge and 4
                    // pixels below the top of its row.
                    drawText(graphics, this.actions[row], this.x + this.frameWidth / 2, this.y + 4 + row * this.rowSpacing, 17);
                }

                graphics.setColor(color);
            }
        };
        canvas.addComponent(menu);
        canvas.setFocus(menu, false, true);
    }

    /**
     * Opens a quantity chooser whose mode picks the outcome: 0 discards, 1 buys using gold,
     * 2 sells for half price. The chosen amount is held in the panel's active field and starts at
     * 1.
     */
    public static void showAmountPicker(GameCanvas canvas, Panel parentPanel, Event item, int mode, String caption) {
        int boxWidth = getFrameWidth(7);
        int boxHeight = getFrameHeight(7);
        final Panel picker = new Panel(canvas, caption, 240 - boxWidth >> 1, 320 - boxHeight >> 1, 240, 320) {
            private final int pickMode;
            private final Event pickItem;
            private final GameCanvas pickCanvas;
            private final Panel pickParent;
            private final String pickTitle;

            {
                this.pickMode = mode;
                this.pickItem = item;
                this.pickCanvas = canvas;
                this.pickParent = parentPanel;
                this.pickTitle = caption;
            }

            public final void handleKeys() {
                int maxAmount;
                if (isPressed(4)) {
                    // The upper bound depends on the mode: discarding and selling stop at the
                    // owned count, buying stops where the stock would reach 99, e.g. owning 30
                    // allows buying up to 69.
                    maxAmount = this.pickMode == 2 || this.pickMode == 0 ? this.pickItem.count : 99 - this.pickItem.count;
                    if (this.active < maxAmount) {
                        this.active++;
                        return;
                    }
                } else if (isPressed(8)) {
                    // The amount never goes below 1.
                    if (this.active > 1) {
                        this.active--;
                        return;
                    }
                } else if (isPressed(48)) {
                    // Key mask 48 confirms; updateKeys is called first, before any follow-up
                    // dialog opens.
                    updateKeys();
                    if (this.pickMode == 1) {
                        // Buying costs price times amount: price 50 and amount 3 need at least 150
                        // in gold. Otherwise a prompt is shown and no stock changes, though
                        // the picker still closes below.
                        if (gold < this.pickItem.price * this.active) {
                            showConfirmDialog(this.pickCanvas, "提示", "金钱不足", -1, 1, false, null, null);
                        } else {
                            gold -= this.pickItem.price * this.active;
                            addItemStock(this.pickItem.id, this.active, false);
                            // The parent is told with result 0; the shop's onMessage is empty, so
                            // the shop stays open for further trades.
                            this.pickParent.onMessage(this.pickTitle, (short) 0);
                        }
                    } else if (this.pickMode == 2) {
                        // Selling pays half the total with integer division: price 15 and amount 3
                        // pay 45 / 2 = 22.
                        addGold(this.pickItem.price * this.active / 2);
                        removeItemStock(this.pickItem.id, this.active);
                        this.pickParent.onMessage(this.pickTitle, (short) 0);
                    } else if (this.pickMode == 0) {
                        removeItemStock(this.pickItem.id, this.active);
                        // The null check allows a discard to be started without a parent panel.
                        if (this.pickParent != null) {
                            this.pickParent.close();
                        }
                    }

                    // Every confirm path closes the picker, whether or not a purchase went
                    // through.
                    this.close();
                    return;
                } else if (isPressed(64)) {
                    this.close();
                }
            }

            public final void paintContent(Graphics graphics) {
                this.sprite.applyAction(7, false);
                this.sprite.refreshFrame();
                int color = graphics.getColor();
                this.sprite.drawAt(graphics, this.x + 0, this.y + 0, false, false);
                graphics.setColor(16777215);
                // The amount is always shown; mode 1 also shows the total cost and mode 2 the
                // half-price payout, using the same arithmetic as the confirm branch.
                GameCanvas.drawText(graphics, "" + this.active, this.x + 64, this.y + 40, 0);
                if (this.pickMode == 1) {
                    GameCanvas.drawText(graphics, "" + this.pickItem.price * this.active, this.x + 50, this.y + 66, 0);
                } else if (this.pickMode == 2) {
                    GameCanvas.drawText(graphics, "" + this.pickItem.price * this.active / 2, this.x + 50, this.y + 66, 0);
                }

                super.drawCancelButton(graphics);
                super.drawOkButton(graphics);
                graphics.setColor(color);
            }
        };
        // Starts at 1 so the first confirm acts on one unit.
        picker.active = 1;
        canvas.addComponent(picker);
        canvas.setFocus(picker, false, true);
    }

    /**
     * Shows the player's equipment in a scrollable grid of 20 rows by 5 columns, with 5 rows
     * visible and 20-pixel cells. Focus starts on the header buttons; confirming moves it into the
     * grid, and confirming a cell opens the item action menu for that item.
     */
    public static final void showEquipPicker(GameCanvas canvas) {
        int boxWidth = getFrameWidth(5);
        int boxHeight = getFrameHeight(5);
        final Actor cursor = new Actor().spawn(0, 15, 6, 0);
        final Panel panel = new Panel(canvas, null, 240 - boxWidth >> 1, 320 - boxHeight >> 1, 240, 320) {
            public int totalRows;
            public int columns;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorCol;
            public boolean buttonFocus;
            public Actor arrowIcon;
            private final GameCanvas owner;
            private final Actor cursorSprite;

            {
                this.owner = canvas;
                this.cursorSprite = cursor;
                this.totalRows = 20;
                this.columns = 5;
                this.cellSize = 20;
                this.visibleRows = 5;
                // While buttonFocus is true, keys drive the header buttons and the grid cursor is
                // hidden.
                this.buttonFocus = true;
                this.arrowIcon = new Actor().spawn(-1, 15, 25, 0);
            }

            public final void handleKeys() {
                if (this.buttonFocus) {
                    // In header mode, keys 2 and 1 replace this panel with the skill or status
                    // menu, key 64 closes the top component, and key 48 moves focus into the grid
                    // and switches the arrow icon to action 26.
                    if (isPressed(2)) {
                        this.close();
                        showInventoryPanel(this.owner);
                        return;
                    } else if (isPressed(1)) {
                        this.close();
                        showStatusPanel(this.owner);
                        return;
                    } else if (isPressed(64)) {
                        getInstance().topComponent().close();
                        updateKeys();
                        return;
                    } else if (isPressed(48)) {
                        this.arrowIcon.applyAction(26, true);
                        this.buttonFocus = false;
                        updateKeys();
                    }
                } else {
                    if (isPressed(64)) {
                        // Key 64 in grid mode does not close the panel; it hands focus back to the
                        // header and restores arrow action 25.
                        this.buttonFocus = !this.buttonFocus;
                        this.arrowIcon.applyAction(25, true);
                        updateKeys();
                        return;
                    }

                    if (isPressed(4)) {
                        this.cursorRow--;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(8)) {
                        this.cursorRow++;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(1)) {
                        // Column moves wrap within a row without scrolling: moving left from
                        // column 0 goes to column 4.
                        this.cursorCol--;
                        if (this.cursorCol < 0) {
                            this.cursorCol = (short) (this.columns - 1);
                        }

                        // active is the flat item index: first visible row index 2, cursor row 1
                        // and column 3 give (2 + 1) * 5 + 3 = 18.
                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else if (isPressed(2)) {
                        this.cursorCol++;
                        if (this.cursorCol > this.columns - 1) {
                            this.cursorCol = 0;
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else {
                        if (isPressed(48)) {
                            updateKeys();
                            // The list is fetched again on each confirm so the index matches the
                            // current equipment; a cursor past its end does nothing.
                            Event[] equipped = ownedItemsByKind(true);

                            if (this.active < equipped.length) {
                                showItemActions(this.owner, equipped[this.active]);
                                this.visible = true;
                            }
                            return;
                        }
                    }
                }
            }

            // Keeps cursorRow inside the visible window by moving index, the first visible row,
            // and wraps at both ends. With 20 rows and 5 visible, moving down from row 4 scrolls
            // index by one. Moving up from index 0, row 0 jumps to index 15, row 4, the last row,
            // and moving past row 19 returns to index 0, row 0. active is then recomputed from the
            // new position.
            private void scrollCursor() {
                // When fewer rows exist than fit, the window shrinks to the row count.
                int visibleCount = this.visibleRows < this.totalRows ? this.visibleRows : this.totalRows;
                if (this.cursorRow > visibleCount - 1) {
                    this.index++;
                    this.cursorRow = (byte) (visibleCount - 1);
                }

                if (this.cursorRow < 0) {
                    if (this.index > 0) {
                        this.cursorRow = 0;
                        this.index--;
                    } else {
                        this.index = (short) (this.totalRows - visibleCount);
                        this.cursorRow = (short) (visibleCount - 1);
                    }
                }

                if (this.index + this.cursorRow > this.totalRows - 1) {
                    this.index = 0;
                    this.cursorRow = 0;
                }

                this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
            }

            public final void paintContent(Graphics graphics) {
                // The list is rebuilt every frame, so changes made in the action menu show at
                // once; the detail area is drawn only when the cursor is on an occupied cell.
                Event[] equipped = ownedItemsByKind(true);
                Event item = this.active < equipped.length ? equipped[this.active] : null;
                this.sprite.applyAction(5, false);
                int color = graphics.getColor();
                this.sprite.refreshFrame();
                this.sprite.drawAt(graphics, this.x + 0, this.y + 0, false, false);
                this.cursorSprite.refreshFrame();
                this.arrowIcon.refreshFrame();
                this.arrowIcon.drawAt(graphics, this.x + 29, this.y + 0, false, false);
                graphics.setColor(16777215);
                drawItemGrid(graphics, equipped, this.x + 8, this.y + 25, this.visibleRows, this.totalRows, this.columns, this.cellSize, this.index);
                if (!this.buttonFocus) {
                    this.cursorSprite.drawAt(graphics, this.x + 8 + this.cursorCol * this.cellSize, this.y + 26 + this.cursorRow * this.cellSize, false, false);
                }

                if (item != null) {
                    // The name is centred with fontM metrics: (getSpriteWidth() - text width)
                    // >> 1 from the panel's left edge.
                    graphics.drawString(item.name + "", this.x + (this.getSpriteWidth() - fontM.stringWidth(item.name) >> 1), this.y + 129, 0);
                    drawItemStats(graphics, item, this.x, this.y + 146);
                    // 16776960 is 0xFFFF00, so the level label is yellow and its value is drawn
                    // white below it.
                    graphics.setColor(16776960);
                    drawText(graphics, "需等级", this.x + 129, this.y + 81, 0);
                    graphics.setColor(16777215);
                    drawText(graphics, item.requiredLevel + "", this.x + 140, this.y + 101, 0);
                }

                super.drawOkButton(graphics);
                super.drawCloseButton(graphics);
                graphics.setColor(color);
            }
        };
        canvas.addComponent(panel);
        canvas.setFocus(panel, false, true);
    }

    /**
     * Draws six stats in a two-column table from left and top: yellow labels at x offsets 24 and
     * 95, white values at 62 and 134, rows 15 pixels apart. The colour is left white afterwards,
     * not restored.
     */
    public static void drawItemStats(Graphics graphics, Event item, int left, int top) {
        graphics.setColor(16776960);
        drawText(graphics, "攻击", left + 24, top, 0);
        drawText(graphics, "防御", left + 95, top, 0);
        graphics.setColor(16777215);
        drawText(graphics, item.attack + "", left + 62, top, 0);
        drawText(graphics, item.defense + "", left + 134, top, 0);
        graphics.setColor(16776960);
        drawText(graphics, "体力", left + 24, top + 15, 0);
        drawText(graphics, "暴击", left + 95, top + 15, 0);
        graphics.setColor(16777215);
        drawText(graphics, item.stamina + "", left + 62, top + 15, 0);
        drawText(graphics, item.crit + "", left + 134, top + 15, 0);
        graphics.setColor(16776960);
        drawText(graphics, "魔力", left + 24, top + 30, 0);
        drawText(graphics, "幸运", left + 95, top + 30, 0);
        graphics.setColor(16777215);
        drawText(graphics, item.magic + "", left + 62, top + 30, 0);
        drawText(graphics, item.luck + "", left + 134, top + 30, 0);
    }

    /**
     * Opens a shop grid of 11 rows by 7 columns with 3 rows visible. When buying is true, the list
     * comes from itemsFromSlots(kind, slotIds) and a selected item opens the picker in buy mode.
     * Otherwise the owned items are listed and a selected item opens the picker in sell mode.
     * target is notified when the shop closes.
     */
    public static final void showShopDialog(GameCanvas canvas, boolean buying, int kind, short[] slotIds, Object target, String caption) {
        int boxWidth = getFrameWidth(12);
        int boxHeight = getFrameHeight(12);
        final Actor cursor = new Actor().spawn(0, 15, 6, 0);
        final Panel shop = new Panel(canvas, caption, 240 - boxWidth >> 1, 320 - boxHeight >> 1, 240, 320) {
            public int totalRows;
            public int columns;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorCol;
            private final Object targetObj;
            private final String titleText;
            private final boolean buyMode;
            private final int slotKind;
            private final short[] slotArray;
            private final GameCanvas owner;
            private final Actor cursorSprite;
            private final int frameWidth;

            {
                this.targetObj = target;
                this.titleText = caption;
                this.buyMode = buying;
                this.slotKind = kind;
                this.slotArray = slotIds;
                this.owner = canvas;
                this.cursorSprite = cursor;
                this.frameWidth = boxWidth;
                this.totalRows = 11;
                this.columns = 7;
                this.cellSize = 20;
                this.visibleRows = 3;
            }

            // Ignores the result-0 messages the amount picker sends after each trade.
            public final void onMessage(String message, short result) {
            }

            public final void handleKeys() {
                // Key 64 closes the shop and resumes a non-null target: an Actor advances its
                // sequence, and anything else is cast to Panel and receives the caption and
                // current selection. target must therefore be null, an Actor or a Panel.
                if (isPressed(64)) {
                    this.close();
                    if (this.targetObj != null) {
                        if (this.targetObj instanceof Actor) {
                            ((Actor) this.targetObj).advanceSequence();
                        } else {
                            ((Panel) this.targetObj).onMessage(this.titleText, this.active);
                        }
                        return;
                    }
                } else {
                    if (isPressed(4)) {
                        this.cursorRow--;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(8)) {
                        this.cursorRow++;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(1)) {
                        this.cursorCol--;
                        if (this.cursorCol < 0) {
                            this.cursorCol = (short) (this.columns - 1);
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else if (isPressed(2)) {
                        this.cursorCol++;
                        if (this.cursorCol > this.columns - 1) {
                            this.cursorCol = 0;
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else {
                        if (isPressed(48)) {
                            updateKeys();
                            // Rebuilt from the same source paintContent uses, so active points at
                            // the item drawn under the cursor.
                            Event[] items = this.buyMode ? itemsFromSlots(this.slotKind, this.slotArray) : ownedItems();
                            if (this.active < items.length) {
                                if (this.buyMode) {
                                    showAmountPicker(this.owner, this, items[this.active], 1, null);
                                    return;
                                }

                                // Items priced 0 cannot be sold; a prompt is shown and no picker
                                // opens.
                                if (items[this.active].price == 0) {
                                    showConfirmDialog(this.owner, "提示", "无法出售", -1, 1, false, null, null);
                                    return;
                                }

                                showAmountPicker(this.owner, this, items[this.active], 2, null);
                            }
                            return;
                        }
                    }
                }
            }

            // Same windowed scrolling as the equipment grid; with 11 rows and 3 visible, moving up
            // from the top jumps to index 8, row 2, and moving past row 10 returns to the top.
            private void scrollCursor() {
                int visibleCount = this.visibleRows < this.totalRows ? this.visibleRows : this.totalRows;
                if (this.cursorRow > visibleCount - 1) {
                    this.index++;
                    this.cursorRow = (byte) (visibleCount - 1);
                }

                if (this.cursorRow < 0) {
                    if (this.index > 0) {
                        this.cursorRow = 0;
                        this.index--;
                    } else {
                        this.index = (short) (this.totalRows - visibleCount);
                        this.cursorRow = (short) (visibleCount - 1);
                    }
                }

                if (this.index + this.cursorRow > this.totalRows - 1) {
                    this.index = 0;
                    this.cursorRow = 0;
                }

                this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
            }

            public final void paintContent(Graphics graphics) {
                Event[] items = this.buyMode ? itemsFromSlots(this.slotKind, this.slotArray) : ownedItems();
                Event item = this.active < items.length ? items[this.active] : null;
                this.sprite.applyAction(12, false);
                int color = graphics.getColor();
                this.sprite.refreshFrame();
                this.sprite.drawAt(graphics, this.x + 0, this.y + 0, false, false);
                this.cursorSprite.refreshFrame();
                graphics.setColor(16777215);
                drawItemGrid(graphics, items, this.x + 8, this.y + 26, this.visibleRows, this.totalRows, this.columns, this.cellSize, this.index);
                this.cursorSprite.drawAt(graphics, this.x + 8 + this.cursorCol * this.cellSize, this.y + 26 + this.cursorRow * this.cellSize, false, false);
                // The header shows the gold balance.
                drawInt(graphics, gold, this.x + 111, this.y + 6, 0);

                if (item != null) {
                    if (item.isEquipment()) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the name is centred on
                        // half the frame width.
                        graphics.drawString(item.name, this.x + this.frameWidth / 2, this.y + 97, 17);
                        // 16711680 is 0xFF0000, so the level label is red here, unlike the yellow
                        // one in the equipment panel.
                        graphics.setColor(16711680);
                        drawText(graphics, "需等级", this.x + 8, this.y + 162, 0);
                        graphics.setColor(16777215);
                        drawInt(graphics, item.requiredLevel, this.x + 45, this.y + 162, 0);
                        drawItemStats(graphics, item, this.x, this.y + 116);
                    } else {
                        graphics.drawString(item.name, this.x + this.frameWidth / 2, this.y + 97, 17);
                    }

                    // Buying shows the unit price; selling shows what the whole stack would fetch,
                    // price * count / 2, e.g. 7 units at 15 show 52.
                    if (this.buyMode) {
                        drawInt(graphics, item.price, this.x + 118, this.y + 162, 0);
                    } else {
                        drawInt(graphics, item.price * item.count / 2, this.x + 118, this.y + 162, 0);
                    }
                }

                super.drawOkButton(graphics);
                super.drawCancelButton(graphics);
                graphics.setColor(color);
            }
        };
        canvas.addComponent(shop);
        canvas.setFocus(shop, false, true);
    }

    /**
     * Opens a weapon upgrade dialog that lists itemsOfType(0, false) in an 8 by 7 grid with 4 rows
     * visible. An upgrade needs an item in equippedItems[0], an upgrade level below 7 and the
     * materials in itemIds and itemCounts. Confirming asks a yes/no question with this panel as
     * listener, and onMessage then applies the upgrade.
     */
    public static final void showUpgradeDialog(GameCanvas canvas, Object target, String caption) {
        int boxWidth = getFrameWidth(18);
        int boxHeight = getFrameHeight(18);
        final Actor cursor = new Actor().spawn(0, 15, 6, 0);
        // materials consumed by one upgrade: item ids and the count needed of each
        final int[] itemIds = new int[]{65, 67};
        final int[] itemCounts = new int[]{1, 4};
        final Panel upgradeDialog = new Panel(canvas, caption, 240 - boxWidth >> 1, 320 - boxHeight >> 1, 240, 320) {
            public int totalRows;
            public int columns;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorCol;
            public String[] description;
            private final int[] requiredIds;
            private final int[] requiredCounts;
            private final GameCanvas owner;
            private final Object targetObj;
            private final String titleText;
            private final Actor cursorSprite;
            private final int frameWidth;

            {
                this.requiredIds = itemIds;
                this.requiredCounts = itemCounts;
                this.owner = canvas;
                this.targetObj = target;
                this.titleText = caption;
                this.cursorSprite = cursor;
                this.frameWidth = boxWidth;
                this.totalRows = 8;
                this.columns = 7;
                this.cellSize = 20;
                this.visibleRows = 4;
            }

            // Checks each material in order and stops at the first one that is missing or short.
            // Owned counts are read from entries by id: with required counts 1 and 4, owning only
            // three of the second material fails.
            private boolean hasEnoughMaterials() {
                boolean enough = true;
                for (int material = 0; material < this.requiredIds.length; ++material) {
                    if (!hasItem(this.requiredIds[material])) {
                        enough = false;
                        break;
                    } else if (hasItem(this.requiredIds[material]) && entries[this.requiredIds[material]].count < this.requiredCounts[material]) {
                        enough = false;
                        break;
                    }
                }

                return enough;
            }

            // Called back by the confirm dialog; only result 1 applies the upgrade. Every material
            // is consumed, then the entry at the selected grid index gains one upgradeLevel and
            // 100 attack.
            public final void onMessage(String message, short result) {
                if (result == 1) {
                    for (int material = 0; material < this.requiredIds.length; ++material) {
                        removeItemStock(this.requiredIds[material], this.requiredCounts[material]);
                    }

                    Event[] weapons;
                    (weapons = itemsOfType(0, false))[this.active].upgradeLevel++;
                    weapons[this.active].attack += 100;
                    showConfirmDialog(this.owner, "恭喜", "升级成功!", -1, 2, false, null, null);
                }
            }

            public final void handleKeys() {
                if (isPressed(64)) {
                    this.close();
                    if (this.targetObj != null) {
                        if (this.targetObj instanceof Actor) {
                            ((Actor) this.targetObj).advanceSequence();
                        } else {
                            ((Panel) this.targetObj).onMessage(this.titleText, this.active);
                        }
                        return;
                    }
                } else {
                    if (isPressed(4)) {
                        this.cursorRow--;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(8)) {
                        this.cursorRow++;
                        this.scrollCursor();
                        return;
                    } else if (isPressed(1)) {
                        this.cursorCol--;
                        if (this.cursorCol < 0) {
                            this.cursorCol = (short) (this.columns - 1);
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else if (isPressed(2)) {
                        this.cursorCol++;
                        if (this.cursorCol > this.columns - 1) {
                            this.cursorCol = 0;
                        }

                        this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
                        return;
                    } else {
                        if (isPressed(48)) {
                            updateKeys();
                            Event[] weapons = itemsOfType(0, false);
                            // A cursor past the end of the list does nothing; otherwise the checks
                            // run in order and the first failing one shows its prompt.
                            if (this.active < weapons.length) {
                                if (equippedItems[0] == null) {
                                    showConfirmDialog(this.owner, "提示", "没有武器!", -1, 2, false, null, null);
                                    return;
                                }

                                // Upgrade level 7 is the cap: when the selected weapon is at 7 or
                                // more a prompt is shown and materials are not checked.
                                if (weapons[this.active].upgradeLevel >= 7) {
                                    showConfirmDialog(this.owner, "提示", "已经是终级!", -1, 2, false, null, null);
                                    return;
                                }

                                if (this.hasEnoughMaterials()) {
                                    // Dialog type 0 with this panel passed as listener sends the
                                    // answer back through onMessage.
                                    showConfirmDialog(this.owner, "提示", "确定升级?", -1, 0, false, this, null);
                                } else {
                                    showConfirmDialog(this.owner, "提示", "请检查材料!", -1, 2, false, null, null);
                                }
                            }
                        }
                    }
                }
            }

            // Same windowed scrolling as the other grids; with 8 rows and 4 visible, moving up
            // from the top jumps to index 4, row 3.
            private void scrollCursor() {
                int visibleCount = this.visibleRows < this.totalRows ? this.visibleRows : this.totalRows;
                if (this.cursorRow > visibleCount - 1) {
                    this.index++;
                    this.cursorRow = (byte) (visibleCount - 1);
                }

                if (this.cursorRow < 0) {
                    if (this.index > 0) {
                        this.cursorRow = 0;
                        this.index--;
                    } else {
                        this.index = (short) (this.totalRows - visibleCount);
                        this.cursorRow = (short) (visibleCount - 1);
                    }
                }

                if (this.index + this.cursorRow > this.totalRows - 1) {
                    this.index = 0;
                    this.cursorRow = 0;
                }

                this.active = (short) ((this.index + this.cursorRow) * this.columns + this.cursorCol);
            }

            public final void paintContent(Graphics graphics) {
                // Rebuilt every frame, so an upgraded attack shows without reopening the dialog.
                Event[] weapons = itemsOfType(0, false);
                Event item = this.active < weapons.length ? weapons[this.active] : null;
                this.sprite.applyAction(18, false);
                int color = graphics.getColor();
                this.sprite.refreshFrame();
                this.sprite.drawAt(graphics, this.x + 0, this.y + 0, false, false);
                this.cursorSprite.refreshFrame();
                graphics.setColor(16777215);
                drawItemGrid(graphics, weapons, this.x + 8, this.y + 26, this.visibleRows, this.totalRows, this.columns, this.cellSize, this.index);
                this.cursorSprite.drawAt(graphics, this.x + 8 + this.cursorCol * this.cellSize, this.y + 26 + this.cursorRow * this.cellSize, false, false);
                if (item != null) {
                    graphics.drawString(item.name, this.x + this.frameWidth / 2, this.y + 110, 17);
                    // The description is built on the first draw with an item under the cursor and
                    // cached, so later frames reuse it. With material names A and B it is the
                    // fixed prefix followed by "AX1,BX4": every material but the last is followed
                    // by a comma.
                    if (this.description == null) {
                        StringBuffer text = new StringBuffer("将剑提高一个等级.需要");

                        for (int material = 0; material < this.requiredIds.length - 1; ++material) {
                            text.append(entries[this.requiredIds[material]].name + "X" + this.requiredCounts[material] + ",");
                        }

                        text.append(entries[this.requiredIds[this.requiredIds.length - 1]].name + "X" + this.requiredCounts[this.requiredIds.length - 1]);
                        // wrapText breaks the text to fit frameWidth - 10 pixels in fontM,
                        // and the lines are drawn FONTHIGHT apart starting at y + 128.
                        this.description = wrapText(text.toString(), fontM, this.frameWidth - 10, '^');
                    }

                    for (int line = 0; line < this.description.length; ++line) {
                        graphics.drawString(this.description[line], this.x + 6, this.y + 128 + line * FONTHIGHT, 0);
                    }
                }

                super.drawOkButton(graphics);
                super.drawCancelButton(graphics);
                graphics.setColor(color);
            }
        };
        canvas.addComponent(upgradeDialog);
        canvas.setFocus(upgradeDialog, false, true);
    }



    /*
     * Game-screen helpers that open modal panels and draw inventory widgets on a 240×320 canvas.
     * showQuestDialog builds an anonymous Panel that switches between a task list and a task detail
     * view. showResultPanel scores the player into a ResultPanel. The draw helpers paint item grids,
     * single slots and marquee text. Panels are added with addComponent and then focused with
     * setFocus. They own no game data and read shared statics instead: listTop and listSelected as
     * the list selection, entries as the item table, and gridTiles, visitedCells and stageIndex for
     * map state.
     */
   public static String errorText;
   /**
    * Pixel offset shared by every drawScrollingText call, so two marquees drawn in one frame both
    * advance it.
    */
   public static int marqueeOffset;

   /**
    * An id of -1 opens the queued-quest list in list mode; any other id lists quests of that group
    * and enables accepting one. The frame is centred because minus binds tighter than shift: a
    * frame width of 200 gives x = (240 - 200) >> 1 = 20.
    */
   public static void showQuestDialog(final GameCanvas canvas, final int id, final Actor actor, String title, final int portrait, final String dialogCaption, final String[] intros, final boolean introTextOnLeft) {
      final int frameWidth = getFrameWidth(28);
      int frameHeight = getFrameHeight(28);
      listTop = 0;
      listSelected = 0;
      Panel panel = new Panel(canvas, title, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320) {
         public PlayerData[] tasks;
         public String[] offeredIntros;
         public int tick;
         public int scrollLine;
         public String[] lines;
         public boolean buttonFocus;
         public Actor cursor;
         private final int taskId;
         private final String[] taskIntros;
         private final GameCanvas game;
         private final Actor returnActor;
         private final String caption;
         private final int introPortrait;
         private final boolean textOnLeft;
         private final int textWidth;

         {
            // The captured finals must be stored before refreshTasks runs, because it reads taskId
            // and taskIntros.
            this.taskId = id;
            this.taskIntros = intros;
            this.game = canvas;
            this.returnActor = actor;
            this.caption = dialogCaption;
            this.introPortrait = portrait;
            this.textOnLeft = introTextOnLeft;
            this.textWidth = frameWidth;
            this.tasks = this.refreshTasks();
            this.buttonFocus = this.taskId == -1;
            this.cursor = new Actor().spawn(-1, 15, 25, 0);
         }

         // Stores the task list in this.tasks and also returns it. offeredIntros collect taskIntros[i] for
         // every entry of the full list that is enabled but not yet accepted, so taskIntros must be
         // at least as long as that list.
         private PlayerData[] refreshTasks() {
            this.tasks = this.taskId == -1 ? GameCanvas.queuedQuests() : GameCanvas.questsInGroup(this.taskId, false);
            PlayerData[] allTasks = GameCanvas.questsInGroup(this.taskId, true);
            ObjectList pending = new ObjectList();

            for(int index = 0; index < allTasks.length; ++index) {
               PlayerData task;
               if ((task = allTasks[index]).enabled && !task.accepted) {
                  pending.add(this.taskIntros[index]);
               }
            }

            this.offeredIntros = new String[pending.count];

            for(int index = 0; index < this.offeredIntros.length; ++index) {
               this.offeredIntros[index] = pending.get(index).toString();
            }

            return this.tasks;
         }

         // Refreshes the tasks on every message so changes made by child dialogs show up. "dialog"
         // arrives after the paged intro and opens the detail view, which replies "taskTip" to
         // reset the selection. "showTask" re-shows a list that was hidden when its detail was
         // opened.
         public final void onMessage(String message, short value) {
            this.tasks = this.refreshTasks();
            if (message != null) {
               if (this.taskId != -1) {
                  if (message.equals("dialog")) {
                     GameCanvas.showQuestDialog(this.game, "任务提示", this.tasks[this.active], 0, -1, null, null, this.taskId, this, "taskTip");
                  } else if (message.equals("taskTip")) {
                     this.active = 0;
                  }
               } else if (message.equals("showTask")) {
                  this.visible = true;
               }
            }

         }

         // List mode handles navigation keys; key mask 48 switches to detail mode. Detail mode
         // handles 64 to close or go back, 48 to accept or view, and moveSelection to move through
         // the tasks.
         public final void handleKeys() {
            if (this.buttonFocus) {
               if (GameCanvas.isPressed(2)) {
                  this.close();
                  GameCanvas.showStatusPanel(this.game);
                  return;
               }

               if (GameCanvas.isPressed(1)) {
                  this.close();
                  GameCanvas.showInventoryPanel(this.game);
                  return;
               }

               if (GameCanvas.isPressed(64)) {
                  GameCanvas.getInstance().topComponent().close();
                  GameCanvas.clearList();
                  return;
               }

               if (GameCanvas.isPressed(48)) {
                  GameCanvas.updateKeys();
                  if (this.tasks != null) {
                     if (this.tasks.length == 0) {
                        return;
                     }

                     // Entering detail mode restarts the description scroll and puts the selection
                     // back on the first task.
                     this.cursor.applyAction(26, true);
                     this.buttonFocus = false;
                     this.scrollLine = 0;
                     this.tick = 0;
                     GameCanvas.listSelected = 0;
                     GameCanvas.listTop = 0;
                     this.active = 0;
                  }
               }

               return;
            }

            // A quest given by an actor closes and advances that actor's sequence. The queued list
            // instead toggles back to list mode.
            if (GameCanvas.isPressed(64)) {
               GameCanvas.updateKeys();
               if (this.taskId != -1) {
                  this.close();
                  if (this.returnActor != null && this.returnActor instanceof Actor) {
                     this.returnActor.advanceSequence();
                  }

                  GameCanvas.clearList();
               } else {
                  this.buttonFocus = !this.buttonFocus;
                  this.cursor.applyAction(25, true);
               }
            } else {
               // The guard is needed because active indexes tasks directly.
               if (this.tasks != null && this.tasks.length != 0) {
                  PlayerData task = this.tasks[this.active];
                  if (GameCanvas.isPressed(48)) {
                     GameCanvas.updateKeys();
                     if (this.taskId == -1) {
                        this.visible = false;
                        GameCanvas.showQuestDialog(this.game, "任务查看", task, 2, -1, null, null, this.taskId, this, "showTask");
                     } else {
                        // Accepting is refused if a quest of this group is already active, and then
                        // if task.requiredLevel exceeds the player's level. For example, requiredLevel 12 at
                        // level 10 is refused.
                        if (GameCanvas.hasActiveQuest(this.taskId)) {
                           GameCanvas.showConfirmDialog(this.game, "提示", "已有指定人物任务", -1, 1, false, null, null);
                        } else if (task.requiredLevel > Actor.player.level) {
                           GameCanvas.showConfirmDialog(this.game, "提示", "等级不足", -1, 1, false, null, null);
                        } else {
                           // Only the first offeredIntros.length tasks have intro text. With 2 offeredIntros
                           // and active = 3, the detail opens directly with no reply message.
                           boolean hasDialog = this.active < this.offeredIntros.length;
                           if (hasDialog) {
                              GameCanvas.showPagedText(this.game, this.caption, this.offeredIntros[this.active], this.introPortrait, this.textOnLeft, this, "dialog");
                           } else {
                              GameCanvas.showQuestDialog(this.game, "任务提示", task, 0, -1, null, null, this.taskId, this, null);
                           }
                        }
                     }
                  } else if (GameCanvas.moveSelection()) {
                     this.scrollLine = 0;
                     this.tick = 0;
                     // The selection is rebuilt from the shared counters and narrowed to short.
                     this.active = (short)(GameCanvas.listTop + GameCanvas.listSelected);
                  }

               }
            }
         }

         // Redrawn every frame: the sprite, the task list, a scrolling description with rewards,
         // the reward icons, and the level and reward gold numbers.
         public final void paintContent(Graphics g) {
            int color = g.getColor();
            g.setColor(16777215);
            if (this.taskId == -1) {
               this.sprite.applyAction(28, false);
            } else {
               this.sprite.applyAction(10, false);
            }

            this.sprite.refreshFrame();
            this.sprite.drawAt(g, this.x + 0, this.y + 0, false, false);
            if (this.taskId == -1) {
               this.cursor.refreshFrame();
               this.cursor.drawAt(g, this.x + 87, this.y, false, false);
            }

            if (this.tasks != null && this.tasks.length != 0) {
               int visibleLines;
               // Fits as many whole lines as 50 pixels allow; a FONTHIGHT of 16 gives 3 lines and
               // a clip height of 48.
               int clipHeight = (visibleLines = 50 / GameCanvas.FONTHIGHT) * GameCanvas.FONTHIGHT;
               String[] taskTitles = new String[this.tasks.length];
               PlayerData task = this.tasks[this.active];

               for(int index = 0; index < taskTitles.length; ++index) {
                  taskTitles[index] = this.tasks[index].name;
               }

               // The list is rebuilt from the task names on every paint, so renames show at once.
               GameCanvas.setList(taskTitles, GameCanvas.FONTHIGHT, this.textWidth - 12, 72);
               GameCanvas.drawList(g, this.x + 6, this.y + 20);
               String rewards = "";

               // Negative rewardItems are skipped. Each reward's count is taken from rewardCounts at the same
               // index, and '^' marks the line breaks that wrapText splits on.
               for(int index = 0; index < task.rewardItems.length; ++index) {
                  if (task.rewardItems[index] >= 0) {
                     Event item;
                     (item = GameCanvas.entries[task.rewardItems[index]].copy()).count = task.rewardCounts[index];
                     rewards = new StringBuffer().append(rewards).append("  ").append(item.name).append("^").toString();
                     if (item.isEquipment()) {
                        rewards = new StringBuffer().append(rewards).append("攻击:").append(item.attack).append("    防御:").append(item.defense).append("^").append("体力:").append(item.stamina).append("    暴击:").append(item.crit).append("^").append("魔力:").append(item.magic).append("    幸运:").append(item.luck).append("^").toString();
                     }
                  }
               }

               // The reward header is added only when at least one reward produced text.
               if (rewards.length() > 0) {
                  rewards = new StringBuffer().append("^任务奖励:^").append(rewards).toString();
               }

               this.lines = GameCanvas.wrapText(new StringBuffer().append(task.info).append(rewards).toString(), GameCanvas.fontM, this.textWidth - 10, '^');
               g.setClip(this.x + 6, this.y + 100, this.width, clipHeight);
               // Scroll the description one line every 40 frames, wrapping back to the top
               if (this.tick >= 40 && this.lines.length - this.scrollLine > visibleLines) {
                  ++this.scrollLine;
                  this.tick = 0;
               } else if (this.tick >= 40 && this.scrollLine + visibleLines >= this.lines.length) {
                  this.scrollLine = 0;
                  this.tick = 0;
               }

               g.setColor(16777215);

               for(int index = 0; index < this.lines.length; ++index) {
                  int lineY;
                  // Lines are laid out from y+100 and shifted up by whole lines; the clip hides
                  // whatever falls outside the window.
                  lineY = 100 + index * GameCanvas.FONTHIGHT - this.scrollLine * GameCanvas.FONTHIGHT;
                  g.drawString(this.lines[index], this.x + 6, this.y + lineY, 0);
               }

               ++this.tick;
               // Restores the full-screen clip so later drawing is not confined to the text
               // window.
               g.setClip(0, 0, 240, 320);

               for(int index = 0; index < task.rewardItems.length; ++index) {
                  if (task.rewardItems[index] >= 0) {
                     Event item;
                     (item = GameCanvas.entries[task.rewardItems[index]].copy()).count = task.rewardCounts[index];
                     // Reward icons sit 20 pixels apart on one row, each showing its count.
                     GameCanvas.drawItemSlot(g, item, this.x + 8 + 20 * index, this.y + 170, false, true);
                  }
               }

               g.setColor(16776960);
               GameCanvas.drawText(g, "任务奖励", this.x + 6, this.y + 156, 0);
               GameCanvas.drawText(g, "需等级", this.x + 109, this.y + 156, 0);
               g.setColor(16777215);
               GameCanvas.drawInt(g, task.requiredLevel, this.x + 146, this.y + 156, 0);
               GameCanvas.drawInt(g, task.rewardGold, this.x + 130, this.y + 174, 0);
            }

            g.setColor(color);
            // Only a close button appears when there are no tasks, since OK would have nothing to
            // act on.
            if (this.tasks.length == 0) {
               super.drawCloseButton(g);
            } else {
               super.drawOkButton(g);
               super.drawCloseButton(g);
            }

         }
      };
      // The panel must be added before it can take focus.
      canvas.addComponent(panel);
      canvas.setFocus(panel, false, true);
   }

   /**
    * Builds a ResultPanel whose score is hpScore + comboScore + map bonus + 1. At 30 of 100 HP,
    * 30*2/100 = 0 is clamped to 1; at full HP it is 2. The score is therefore at least 3.
    */
   public static void showResultPanel(GameCanvas canvas, Actor actor, String title) {
      int frameWidth = getFrameWidth(13);
      int frameHeight = getFrameHeight(13);
      int ratio;
      int hpScore = (ratio = Actor.player.hp * 2 / Actor.player.maxHp) < 1 ? 1 : ratio;
      int comboScore = maxCombo >= 35 ? 1 : 0;
      // Stays true only if every non-empty tile of the map is visited
      boolean allVisited = true;

      for(int row = 0; row < gridRows; ++row) {
         for(int col = 0; col < gridCols; ++col) {
            // Masks the tile word to 12 bits and subtracts one. Tile 0x1003 gives 2 and counts,
            // while a word whose low bits are 0 gives -1 and is ignored.
            if ((gridTiles[row][col] & 4095) - 1 != -1 && !visitedCells[stageIndex][row][col]) {
               allVisited = false;
            }
         }
      }

      ResultPanel panel = new ResultPanel(canvas, title, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320, hpScore + comboScore + (allVisited ? 1 : 0) + 1, actor, allVisited);
      canvas.addComponent(panel);
      canvas.setFocus(panel, false, true);
   }

   /**
    * Lays the items out row-major (index = row*columns + col) starting at firstRow. Cells past the
    * end of the items get empty tile 100. When visibleRows exceeds totalRows, rows run from
    * firstRow up to totalRows; otherwise exactly visibleRows rows are drawn.
    */
   public static int[] drawItemGrid(Graphics g, Event[] items, int left, int top, int visibleRows, int totalRows, int columns, int cellSize, int firstRow) {
      int color = g.getColor();
      int[] result = new int[2];
      int gridHeight = visibleRows * cellSize;
      int endRow = visibleRows > totalRows ? totalRows : visibleRows + firstRow;
      int row = firstRow;
      int screenRow = 0;

      while(row < endRow) {
         for(int col = 0; col < columns; ++col) {
            int index;
            if ((index = row * columns + col) < items.length) {
               drawTile(g, items[index].icon, loadImage(16), left + col * cellSize, top + screenRow * cellSize, Sprite.TRANS_NONE, 0, 18, 18);
               // The count is drawn from the digit strip image, anchored at the cell's
               // bottom-right corner.
               drawNumber(g, loadImage(20), new StringBuffer().append("").append(items[index].count).toString(), "0123456789", left + col * cellSize + cellSize, top + screenRow * cellSize + cellSize, 6, 7, 40, 0, 0);
               if (items[index].equipped) {
                  // Tile 99 is drawn over the icon of equipped items.
                  drawTile(g, 99, loadImage(16), left + col * cellSize, top + screenRow * cellSize, Sprite.TRANS_NONE, 0, 18, 18);
               }
            } else {
               drawTile(g, 100, loadImage(16), left + col * cellSize, top + screenRow * cellSize, Sprite.TRANS_NONE, 0, 18, 18);
            }
         }

         ++row;
         ++screenRow;
      }

      // A 4-pixel scrollbar appears right of the last column only when there are more rows than
      // fit.
      if (totalRows > visibleRows) {
         drawScrollbar(g, left + columns * cellSize, top, 4, gridHeight, firstRow, visibleRows, totalRows);
      }

      g.setColor(color);
      return result;
   }

   /**
    * A null item draws empty tile 100 only when drawEmpty is set; otherwise nothing is drawn.
    */
   public static void drawItemSlot(Graphics g, Event item, int x, int y, boolean drawEmpty, boolean showCount) {
      if (item != null) {
         drawTile(g, item.icon, loadImage(16), x, y, Sprite.TRANS_NONE, 0, 18, 18);
         if (showCount) {
            drawNumber(g, loadImage(20), new StringBuffer().append("").append(item.count).toString(), "0123456789", x + 7, y + 7, 6, 7, 40, 0, 0);
         }
      } else if (drawEmpty) {
         drawTile(g, 100, loadImage(16), x, y, Sprite.TRANS_NONE, 0, 18, 18);
      }

   }

   public static void drawScrollingText(Graphics g, String text, int x, int y, int width) {
      g.setColor(16777215);
      // Text that fits is drawn in place. Wider text scrolls right to left inside a one-line clip,
      // moving 4 pixels per call.
      if (fontM.stringWidth(text) > width) {
         marqueeOffset = marqueeOffset + 4;
         // The offset resets once the text has fully left the left edge. For width 100 and text
         // 160 wide, that happens when marqueeOffset reaches 260.
         if (marqueeOffset - width >= fontM.stringWidth(text)) {
            marqueeOffset = 0;
         }

         g.setClip(x, y, width, FONTHIGHT);
         g.drawString(text, x + width - marqueeOffset, y, 0);
         g.setClip(0, 0, 240, 320);
      } else {
         g.drawString(text, x, y, 0);
      }

   }

   /**
    * Sets the exitRequested flag, then asks the platform to open a URL through the connection, the
    * MIDlet. Any exception is printed and swallowed, so the game continues.
    */
   private void openWebsite() {
      this.exitRequested = true;

      try {
         this.connection.platformRequest("http://wap.portal.example");
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      this.exitRequested = true;
   }

   private void showExitPrompt() {
      // Saves the current scene into exitReturnScene before switching sceneId to 100.
      this.exitReturnScene = this.sceneId;
      this.sceneId = 100;
      updateKeys();
   }

}
