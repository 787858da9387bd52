/*
 * Holds the shared state of a game canvas and builds its constant tables. These cover resource
 * folder paths, fonts, menu and help text, map and camera fields, sound settings, script buffers,
 * player statistics, save-slot records and dialog layout. Most fields are static, so all users of
 * the class share one copy, while the instance fields cover input, overlays, screen effects and
 * scrolling text. The static initializer has a required order: it picks the font first, measures a
 * glyph to get FONTWIDTH and FONTHIGHT, and only then derives the menu and dialog geometry from
 * those sizes against a fixed height of 320. Instance field initializers also run in source order,
 * and moveOffsets depends on that.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    public boolean running;
    public boolean isPause;
    public boolean isPauseing;
    public boolean busy;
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
    public static int frameCount;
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
    public static DataList eventList;
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth;
    public static int mapHeight;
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
    public static final short[] PORTAL_TILES;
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
    public static final short[] TASK_COUNTERS;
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
    public static int bossTimer;
    public static int killCount;
    public static int comboCount;
    public static Actor lockedTarget;
    private int shakeX;
    private int shakeY;
    private int shakeTime;
    private int fadeAlpha;
    private int fadeStep;
    private int flashTime;
    private int scrollX;
    private int scrollY;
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
    private int moveStep = 4;
    public byte direction;
    public byte lastDirection;
    /**
     * Instance fields initialize in textual order, so moveStep is already 4 when this array is
     * built, giving {0,4}, {4,0} and {4,-4}. If moveStep were declared below this line, every
     * nonzero entry would be 0. Later changes to moveStep do not update the array.
     */
    private int[][] moveOffsets = {{0, moveStep}, {moveStep, 0}, {moveStep, -moveStep}};
    public static int itemCursor;
    public static int itemScroll;
    public static boolean autoSave;
    public static short[][][] itemData;
    public static Image[] itemIcons;
    public static byte[] itemCounts;
    public static boolean itemsLoaded;
    public static int selectedItem;
    public static short[] equipIds;
    public static short[] equipLevels;
    public static byte[] materialCounts;
    public static byte[] pillCounts;
    public static byte[] shortcutItems;
    public static Image iconSheet;
    public static int level;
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
    public static DataList scriptList;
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
    public static short attackBonus;
    public static short defenseBonus;
    public static short hpBonus;
    public static short mpBonus;
    public static short speedBonus;
    public static short critBonus;
    public static short pointsPerLevel;
    public static int expBase;
    public static Equipment[] equipments;
    public static short[] skillLevels;
    public static MapLayer[] layers;
    public static Equipment[] allEquipments;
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
        // In MIDP, the arguments 0, 0 and 8 mean FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; fontM is
        // then pointed at the same object, so both names refer to one font.
        fontS = Font.getFont(0, 0, 8);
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
        eventList = new DataList();
        // Both start at -1 rather than 0, so map index 0 and door index 0 stay distinct from the
        // starting value.
        nextMapIndex = -1;
        doorIndex = -1;
        // Forty-four entries, all zero until assigned elsewhere.
        playerAttributes = new short[44];
        PORTAL_TILES = new short[]{21, 22, 23, 24};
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
        new DataList();
        // Only the array of 408 null entries is created here; textCount is a separate counter.
        TEXTS = new String[408];
        // Both task arrays are allocated with 100 zeroed entries.
        TASK_STATES = new short[100];
        TASK_COUNTERS = new short[100];
        // loadStepCount is set to 5, and loading begins at step 0 with firstLoad true.
        loadStepCount = 5;
        firstLoad = true;
        loadStep = 0;
        // bossTimer starts at 180.
        bossTimer = 180;
        pageIndex = 0;
        pageCount = 1;
        autoSave = true;
        saveNames = new String[2];
        saveLevels = new short[2];
        savePlayTimes = new long[2];
        saveExists = new boolean[2];
        saveTimes = new long[2];
        // The seed depends on the clock at class load, so two loads within the same millisecond
        // get the same sequence.
        random = new Random(System.currentTimeMillis());
        scriptList = new DataList();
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
        equipments = new Equipment[6];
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
}
