/*
 * Models one game object: the player, an enemy, a hit effect, a floating damage number, a pickup
 * or a scripted object, and drives its animation, movement, combat and event script each tick. An
 * instance is filled by load (from a level record) or spawn (from arguments); onLoad then picks
 * per-type tables and stats, and onEnter places or orients it. update runs once per tick: it
 * refreshes the sprite frame, steps the script runner (runSequence, runCommand, advanceCommand)
 * and dispatches by type to updatePlayer, updateEnemy, updateDrop or the effect updaters, which
 * share checkCollisions, setState and moveStep. State changes read a stateTable of five bytes per
 * state, and speeds come from the sprite set's five-byte actionData rows. The static player field
 * and many GameCanvas statics (stats, experience, combo counters, TASK_STATES script variables,
 * scripts) are shared by every instance, so call order matters; for example setup copies stats
 * from the previous player before reassigning player.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Most per-actor state is public and is written directly by other actors' script commands in
 * runCommand (positions, locked, flags, hp); the private fields hold the animation cursor, the
 * scripted-walk target and the collision buffers.
 */
public final class Actor
{
    /**
     * On an attacker, true lets its attack box land in checkCollisions even when its state row has
     * no hit flag and the victim is more than 12 px away in depth.
     */
    public boolean visible;
    /**
     * While true, checkCollisions does not add victims to this attacker's hitList, so the same
     * target can be hit again on later ticks; updatePlayer sets it in state 21 and clears it on
     * landing or when state 6 ends.
     */
    public boolean charging = false;
    /**
     * When true the actor ignores input and AI and loses no hp in dealDamage; an enemy that dies
     * while locked gives no drop, experience or kill count. Script command 32 sets it and command
     * 33 clears it.
     */
    public boolean locked = false;
    /**
     * posX and posY place the actor on the ground plane, with posY as depth. baseY is the drawn y:
     * it is smaller than posY while airborne and is clamped back to posY on landing, so baseY ==
     * posY means standing on the ground.
     */
    public int posX,  baseY,  posY;
    public SpriteSet spriteData;
    /**
     * When not -1, drawAt draws this frame index instead of frameState[0]; setAnimation sets it
     * back to -1.
     */
    private byte lastFrame = -1;
    /**
     * Animation cursor passed to spriteData.advance: [0] is the frame index to draw, [1] the
     * animation id and [2] the step within the animation (read by getAnimStep); setAnimation
     * zeroes [2] and [3] together.
     */
    private int[] frameState = new int[4];
    /**
     * While true, drawAt and drawFrame draw nothing and overlapsBoxes reports no overlap for this
     * actor.
     */
    private boolean hidden;
    /**
     * Return value of spriteData.advance from the last refreshFrame, reset to false by
     * setAnimation; the state handlers wait for it before leaving one-shot states such as attacks
     * and knockdowns.
     */
    public boolean ready;
    /**
     * Image ids copied from the sprite set as shorts and passed to spriteData.draw; damage numbers
     * overwrite entry 0 with entry 1 while fading.
     */
    public short[] imageIds;
    /**
     * While true, containsPoint and overlapsBoxes return false, so the actor neither triggers
     * scripts nor collides.
     */
    private boolean inactive;
    /**
     * Passed to spriteData.advance; setAnimation stores its loop argument here, and setState then
     * overrides it from the state table.
     */
    private boolean loopAnimation = true;
    /**
     * Set on the attacking actor by checkCollisions; the player keeps it set until its attack
     * animation is ready, and enemies clear it once ready.
     */
    public boolean landedHit;
    /**
     * Set on the victim by checkCollisions and handled in the same tick by updatePlayer or
     * updateEnemy. Damage-number actors use it to mean a critical hit, which render draws as frame
     * 3.
     */
    public boolean wasHit;
    /**
     * Raised by hits taken while airborne or dead. checkCollisions refuses hits once it reaches 8,
     * and updateState resets it to 0 when state 7 ends with 8 or more.
     */
    public byte hitCount;
    /**
     * Set by checkCollisions on a victim listed in bosses after it clears the field on every
     * listed boss.
     */
    public boolean hasCollided;
    /**
     * Set by setAnimation so that the next refreshFrame skips one advance, which keeps the new
     * animation's first frame on screen for a tick.
     */
    public boolean dirty;
    /**
     * Scripted walk set up by command 42: update moves the actor toward targetX/targetY until both
     * deltas are 0, then returns it to state 0.
     */
    private boolean moving;
    /**
     * spawnId of the actor whose script waits for this walk; on arrival update calls
     * advanceSequence on GameCanvas.actors[moveCallerId], and -1 means nobody waits.
     */
    private short moveCallerId = -1;
    /**
     * moveAction is applied on the walk's first tick; speedDivisor divides the remaining distance
     * to give the number of steps left.
     */
    private byte moveAction,  speedDivisor;
    private short targetX,  targetY;
    /**
     * The current player actor, shared by every instance for AI targeting, damage rules and script
     * commands; setup assigns it.
     */
    public static Actor player;
    /**
     * Victims the current attack has already hit. setState clears it, so a state hits a given
     * victim once unless charging is set or the list is cleared again, as player state 19 and type
     * 41 do.
     */
    public ObjectList hitList = new ObjectList();
    /**
     * owner is the actor that spawned this one; checkCollisions never lets an actor and its owner
     * hit each other. attacker is the last actor that hit this one and is cleared once the hit is
     * handled.
     */
    public Actor owner,  attacker;
    /**
     * Direction bits for moveFlags. relativeDirection sets DIR_RIGHT when this actor's x is at or
     * past the other's and DIR_DOWN when its y is; startRun pairs DIR_RIGHT with negative x speed
     * and DIR_UP with positive y speed, so those bits make it run toward the other actor.
     */
    public static byte DIR_DOWN = 1;
    public static byte DIR_UP = 2;
    public static byte DIR_RIGHT = 4;
    public static byte DIR_LEFT = 8;
    /**
     * Selects per-type behavior in onLoad, onEnter, update and render: 0 runs its script without a
     * trigger box, 1 keeps updating while actors are frozen, 2 is the hit effect, 3 the damage
     * number, 5 to 9 the player, 13 the actor spawned on level-up, 17 a drop, 27 to 30, 34 to 37,
     * 39 and 40 enemies, and 41 the object type 40 spawns in state 14.
     */
    public int type;
    /**
     * Bit set read through hasFlag, which is true if any bit of the mask is set: 1 mirrors drawing
     * and negates action x speed, 4 is set on death, 8 stops the script and per-type updates, 16
     * blocks being hit, 64 stops update entirely, 16 or 64 hides the actor in render, and 256 adds
     * it to GameCanvas.bosses in load.
     */
    public int flags = 68;
    /**
     * Hit immunity countdown for the player: checkCollisions ignores hits while it is above 0. It
     * is set to 10 after getting up and lowered once per updatePlayer.
     */
    public byte timer;
    /**
     * Copied from the starting position by load; updateAI uses spawnX and spawnBaseY as the point
     * an enemy guards and returns to.
     */
    public short spawnX,  spawnY,  spawnBaseY;
    public short spawnId;
    /**
     * DIR_* bits of the current move; applyActionSpeeds and startRun read it to choose the sign of
     * the x and y speeds.
     */
    public int moveFlags;
    /**
     * Draw layer; render uses the parallax background offsets instead of the camera for layers 7,
     * 8 and 9.
     */
    public byte layer = 10;
    /**
     * stateFrame counts update ticks since the last setState. stateTimer is a per-state counter:
     * run length for startRun, jump phase in state 21, and a first-tick marker for scripted walks.
     */
    public short stateTimer,  stateFrame;
    /**
     * Attack state that key 16 enters next, 11 to 13; it advances while the combo counter runs and
     * returns to 11 when the player is hit.
     */
    public byte comboState;
    /**
     * Extra shorts from the level record; onLoad uses params[0] as an enemy's level.
     */
    private short[] params;
    /**
     * attackBox and bodyBox are buffers reused by getAttackBounds and getBodyBounds, so a returned
     * array is overwritten by the next call on the same actor.
     */
    private short[] attackBox = new short[4];
    private short[] bodyBox = new short[4];
    /**
     * Offsets for getHitBox, multiplied by 4 on flat maps; set to 0,0,1,1 for sprites with flag 2
     * and to -1,-1,1,1 for the player.
     */
    public short[] hitBoxOffsets = new short[4];
    public short[] scratchBox = new short[4];
    /**
     * Trigger box as offsets from the position (left, top, right, bottom); getTriggerBox turns it
     * into world coordinates in boundsBuffer.
     */
    public short[] bounds = new short[4];
    public short[] boundsBuffer = new short[4];
    /**
     * velX and velY move posX and posY each step; vertVel moves only baseY and gains accel each
     * step; slideX is added into velX each step; slideY only takes part in the next-position
     * bounds check.
     */
    public short velX,  velY,  vertVel,  slideX,  accel,  slideY;
    /**
     * Five bytes per state: column 0 the action to play, 1 the hit direction victims react to, 2 a
     * hit flag also used as the AI depth tolerance, 3 the AI attack range in tens of pixels, 4 the
     * loop flag or, for attacks, a shake byte. With a null table setState ignores every state.
     */
    public byte[] stateTable;
    /**
     * prevState is the state before the last setState; beginPatrol checks it for 6.
     */
    public byte stateId,  prevState;
    /**
     * Per-step x speeds of player attacks: the row is comboState - 11 and the column is the
     * animation step, and updatePlayer negates the value when flag 1 is set. For example,
     * comboState 13 at step 3 gives velX 3, or -3 when mirrored.
     */
    public static final byte[][] ATTACK_TABLE = // 攻击表
    {
        {
            0, 0, 2, 0, 0, 0
        },
        {
            0, 0, 8, 2, 0, 0
        },
        {
            0, 0, 8, 3, 1, 0
        },
        {
            0, 0, 8, 2, 0, 0
        }
    };
    /**
     * Player state table, five bytes per state. Victims read column 1 of the attacker's row: row
     * 11 has direction 0, so a grounded enemy goes to state 15; row 17 has 4, which sends it
     * sliding in state 17; row 20 has 3, which launches it into state 5 when its own action can
     * rise.
     */
    public static byte[] PLAYER_STATES = {
        0, -1, -1, -1, 1,
        1, -1, -1, -1, 1,
        2, -1, -1, -1, 1,
        10, -1, -1, -1, -1,
        11, -1, -1, -1, -1,
        10, -1, -1, -1, -1,
        13, -1, -1, -1, -1,
        12, -1, -1, -1, -1,
        14, -1, -1, -1, -1,
        0, -1, -1, -1, -1,
        0, -1, -1, -1, -1,
        3, 0, -1, -1, -1,
        4, 0, -1, -1, -1,
        5, 1, -1, -1, -1,
        6, 2, -1, -1, -1,
        8, -1, -1, -1, -1,
        9, -1, -1, -1, -1,
        19, 4, -1, -1, -1,
        7, 1, -1, -1, -1,
        17, 0, -1, -1, -1,
        16, 3, -1, -1, -1,
        15, 3, -1, -1, -1
    };
    /**
     * Enemy state table given to every enemy type in onLoad. Rows 11 to 14 are attacks: row 11 has
     * range 10 in column 3, so updateAI attacks within 100 px in x and, since column 2 is not 1,
     * within 12 px in depth. Column 4 of these rows is -1, so updateState never shakes the screen
     * for them.
     */
    public static final byte[] ENEMY_STATES = {
        0, -1, -1, -1, 1,
        1, -1, -1, -1, 1,
        2, -1, -1, -1, 1,
        9, -1, -1, -1, -1,
        10, -1, -1, -1, -1,
        11, -1, -1, -1, -1,
        12, -1, -1, -1, -1,
        13, -1, -1, -1, -1,
        14, -1, -1, -1, -1,
        15, -1, -1, -1, -1,
        15, -1, -1, -1, -1,
        3, 0, -1, 10, -1,
        4, 2, -1, 8, -1,
        6, 0, -1, 8, -1,
        5, 2, -1, 14, -1,
        7, -1, -1, -1, -1,
        8, -1, -1, -1, -1,
        9, -1, -1, -1, -1,
        9, -1, -1, -1, -1,
        10, -1, -1, -1, -1
    };
    /**
     * Drop table: slots 0 to 4 are item entry indices chosen by pickDrop's weighted roll, and
     * slots 6 and 7 give the minimum and maximum gold count when the chosen entry's slot is 8. The
     * tables below use the same layout.
     */
    public static final short[] DROP_TABLE_27 =
    {
        72, 73, 103, 74, 0, 25, 30, 100
    };
    public static final short[] DROP_TABLE_28 =
    {
        66, 67, 68, 101, 0, 25, 30, 100
    };
    public static final short[] DROP_TABLE_29 =
    {
        63, 64, 65, 65, 0, 25, 30, 100
    };
    public static final short[] DROP_TABLE_30 =
    {
        78, 104, 103, 79, 0, 25, 30, 100
    };
    public static final short[] DROP_TABLE_34 =
    {
        62, 62, 101, 101, 0, 25, 30, 100
    };
    public static final short[] DROP_TABLE_35 =
    {
        69, 70, 71, 71, 0, 25, 30, 100
    };
    public static final short[] DROP_TABLE_36 =
    {
        68, 103, 102, 68, 0, 25, 30, 100
    };
    public static final short[] DROP_TABLE_37 =
    {
        71, 71, 104, 104, 0, 25, 30, 100
    };
    public static final short[] DROP_TABLE_39 =
    {
        60, 61, 62, 101, 0, 25, 30, 100
    };
    public static final short[] DROP_TABLE_40 =
    {
        105, 105, 106, 106, 0, 25, 30, 100
    };
    /**
     * Attack state 11 to 14 chosen by pickAttack; it stays -1 until the first pick, and while it
     * is -1 beginRetreat does not send the enemy home.
     */
    public byte attackKind = -1;
    /**
     * AI phase: 0 idle, 1 waiting 10 frames before choosing, 2 choosing, 3 attacking, 5 returning
     * to spawn, 6 running for stateTimer ticks; phases 3 and 4 go back to 0 once the state returns
     * to 0.
     */
    public byte aiMode;
    //角色属性
    public int level = 1;
    /**
     * Also holds a payload: a damage number keeps the amount shown, and a drop keeps its entry
     * index.
     */
    public int hp = 0;
    public int maxHp = 1;
    /**
     * A gold drop keeps its coin count here.
     */
    public int mp = 0;
    public int maxMp = 1;
    /**
     * Base damage this actor deals to the player; setLevel sets it for actors other than the
     * player.
     */
    public int attackPower = 0;
    /**
     * Row of GameCanvas.scripts this actor runs; onLoad finds it by matching spawnId in scriptIds.
     */
    public int sequenceIndex = -1;
    /**
     * Row index inside the group; jumps and calls write it directly.
     */
    public int commandIndex = -1;
    public boolean sequenceRunning = false;
    /**
     * Set by commands that hand control to a dialog or another actor; runCommand does nothing
     * while it is set, and advanceSequence or advanceCommand clears it.
     */
    public boolean waiting;
    /**
     * Return points for command 10 calls, each an int[] holding a group and a resume row, popped
     * by popSequence.
     */
    public Stack callStack = new Stack();
    /**
     * Ticks waited so far by command 0.
     */
    public short counter;
    /**
     * True once the player has entered the trigger box and started the script, and until the
     * player leaves it, so the script starts once per entry.
     */
    public boolean sighted;
    public short[] dropTable;
    /**
     * Chances out of 100 for dropTable slots 0 to 4; the remaining 21 give no drop.
     */
    public static final byte[] DROP_WEIGHTS =
    {
        60, 10, 4, 4, 1
    };
    /**
     * Lookup of 100 slot indices built from DROP_WEIGHTS on first use and shared by all actors.
     */
    public static byte[] randTable;

    /**
     * imageIds is assigned before the loop, so the null check inside it never passes and the
     * fxImageRefCounts are not incremented here.
     */
    public final void loadFrames(int id) // 加载精灵图集
    {
        // Loads the sprite set first, then copies its image ids into a new per-actor array of the
        // same length.
        GameCanvas.loadSpriteSet(id);
        SpriteSet spriteSet = GameCanvas.spriteSets[id];
        imageIds = new short[spriteSet.imageIds.length];
        for (int i = 0; i < spriteSet.imageIds.length; i++)
        {
            if (imageIds == null)
            {
                GameCanvas.fxImageRefCounts[spriteSet.imageIds[i]]++;
            }
            imageIds[i] = (short) spriteSet.imageIds[i];
        }
    }

    /**
     * Reads one actor record in a fixed order: unused short, type, starting animation, flags,
     * layer, parameter byte count, x, y, four spawn bounds, then params. Changing any read shifts
     * every field after it.
     */
    public final void load(DataInputStream stream, short id)
            throws Exception // 加载角色
    {
        spawnId = id;
        stream.readShort();
        type = stream.readUnsignedByte(); // 加载角色类型
        // A record of type 5 takes the sprite set currently held in playerSpriteSet, so the player
        // uses whichever set is active.
        if (type == 5 && GameCanvas.playerSpriteSet != type)
        {
            type = (short) GameCanvas.playerSpriteSet;
        }
        // The type is settled before the sprite set loads, because spriteData and imageIds both
        // come from it.
        spriteData = GameCanvas.loadSpriteSet(type); // 读角色精灵表
        loadFrames(type);
        int startAnim = stream.readUnsignedByte();
        flags = stream.readInt();
        if ((flags & 256) != 0)
        {
            GameCanvas.bosses.add(this);
        }
        layer = stream.readByte();
        // The record stores a byte count; shifting right by one turns it into a count of shorts,
        // so 6 gives three params.
        int nParam = stream.readByte() >> 1;
        posX = stream.readShort();
        spawnX = (short) posX;
        posY = stream.readShort();
        spawnY = (short) posY;
        baseY = posY;
        spawnBaseY = (short) baseY;
        // The four bounds go into GameCanvas.spawnBounds at id * 4 and are copied into bounds
        // below, where getTriggerBox reads them.
        GameCanvas.spawnBounds[id * 4] = stream.readShort();
        GameCanvas.spawnBounds[id * 4 + 1] = stream.readShort();
        GameCanvas.spawnBounds[id * 4 + 2] = stream.readShort();
        GameCanvas.spawnBounds[id * 4 + 3] = stream.readShort();
        params = new short[nParam];
        for (int i = 0; i < nParam; i++)
        {
            params[i] = stream.readShort();
        }
        System.arraycopy(GameCanvas.spawnBounds, id << 2, bounds, 0, 4);
        // setAnimation reads spriteData, so it runs only after the sprite set is loaded.
        setAnimation(startAnim, true, true);
        // Sprite flag 2 marks a solid object: moveStep blocks movement into it, using a hit box
        // built from offsets 0,0,1,1.
        if ((spriteData.flags & 2) != 0)
        {
            hitBoxOffsets[0] = 0;
            hitBoxOffsets[1] = 0;
            hitBoxOffsets[2] = 1;
            hitBoxOffsets[3] = 1;
        }
        stateId = 0;
        // Level 1 sets the stats with full hp; onLoad later sets an enemy type's level from
        // params[0].
        setLevel(1); // 初始等级为1
    }

    /**
     * Fills an actor without a level record: it sets no position, and params and bounds become
     * four -1 values; command 24 builds a preview this way with spawnId -1.
     */
    public final Actor spawn(int spawnId, int type, int anim, int flags)
    {
        this.spawnId = (short) spawnId;
        this.type = type;
        this.spriteData = GameCanvas.loadSpriteSet(type); // 加载角色精灵表
        loadFrames(type);
        params = new short[]
                {
                    -1, -1, -1, -1
                };
        bounds = new short[]
                {
                    -1, -1, -1, -1
                };
        this.flags = flags;
        setAnimation(anim, true, true);
        if ((spriteData.flags & 2) != 0)
        {
            hitBoxOffsets[0] = 0;
            hitBoxOffsets[1] = 0;
            hitBoxOffsets[2] = 1;
            hitBoxOffsets[3] = 1;
        }
        prevState = 0;
        stateId = 0;
        setLevel(1);
        return this;
    }

    public final void reset() // 重置
    {
        // Actors whose spawnId lies in 0..activeCount-1 keep all their fields and only get flags
        // 20 (bits 4 and 16); any other actor is cleared to defaults with flags 84.
        if (spawnId < GameCanvas.activeCount && spawnId >= 0)
        {
            flags = 20;
            return;
        }
        stateTable = null;
        prevState = 0;
        stateId = 0;
        attacker = null;
        landedHit = false;
        wasHit = false;
        // bounds.length is 4 here and bounds the loop for all four buffers.
        int i = 0;
        for (; i < bounds.length; i++)
        {
            bounds[i] = 0;
            boundsBuffer[i] = 0;
            hitBoxOffsets[i] = 0;
            scratchBox[i] = 0;
        }
        spawnId = 0;
        stateTimer = 0;
        stateFrame = 0;
        type = 0;
        slideX = 0;
        accel = 0;
        slideY = 0;
        moveFlags = 0;
        flags = 84;
        owner = null;
        layer = 1;
        spawnX = 0;
        spawnY = 0;
        spawnBaseY = 0;
        params = null;
        comboState = 0;
        ready = false;
        resetBuffers();
        spriteData = null;
        imageIds = null;
        loopAnimation = true;
        inactive = false;
        posX = 0;
        posY = 0;
        baseY = 0;
        velX = 0;
        velY = 0;
        vertVel = 0;
    }

    public final boolean hasFlag(int mask)
    {
        // True when any bit of mask is set, not all of them: hasFlag(80) is true with bit 16 or
        // bit 64 alone.
        if ((flags & mask) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void setFlag(int mask, boolean on) // 设置标志位
    {
        // Sets or clears every bit of mask at once; setFlag(84, false) clears bits 4, 16 and 64.
        if (on)
        {
            flags |= mask;
        } else
        {
            flags &= ~mask;
        }
    }

    private int getTableEntry(int row, int col) // 获取表条目
    {
        // Row-major lookup with five bytes per row; stateTable must not be null.
        return stateTable[row * 5 + col];
    }

    private byte relativeDirection(Actor other) // 相对方向
    {
        // Ties count as right and down. For this actor at (100, 50) and the other at (80, 60), x
        // 100 >= 80 gives DIR_RIGHT and y 50 < 60 gives DIR_UP, so the result is 6.
        byte dir = 0;
        if (posX >= other.posX)
        {
            dir = (byte) (dir | DIR_RIGHT);
        } else if (posX < other.posX)
        {
            dir = (byte) (dir | DIR_LEFT);
        }
        if (posY >= other.posY)
        {
            dir |= DIR_DOWN;
        } else if (posY < other.posY)
        {
            dir |= DIR_UP;
        }
        return dir;
    }

    private void setup()
    {
        // Prepares a player actor. A new game (no stage change, map change or save load) resets
        // stock and stats; otherwise the entry position is taken and level, hp and mp are copied
        // from the save fields or from the previous player.
        comboState = 11;
        changeState((byte) 0);
        stateTable = PLAYER_STATES; // 使用帧表A
        // On flat maps getHitBox turns these offsets into an 8 by 8 box centered on the position.
        hitBoxOffsets[0] = -1;
        hitBoxOffsets[1] = -1;
        hitBoxOffsets[2] = 1;
        hitBoxOffsets[3] = 1;
        GameCanvas.comboHits = 0;
        GameCanvas.hitLanded = false;
        // loadedFromSave selects the restore path, which reads the stats from GameCanvas fields
        // instead of the old player.
        if (!GameCanvas.enteringStage && !GameCanvas.changingMap && !GameCanvas.getInstance().loadedFromSave)
        {
            // 新游戏：初始化玩家
            player = this;
            GameCanvas.clearQuestQueue();
            GameCanvas.clearItemStock();
            GameCanvas.clearConsumableSlots();
            GameCanvas.addItemStock(0, 1, true);
            GameCanvas.addItemStock(15, 1, true);
            GameCanvas.addItemStock(24, 1, true);
            GameCanvas.addItemStock(33, 1, true);
            GameCanvas.addItemStock(42, 1, true);
            GameCanvas.addItemStock(51, 1, true);
            GameCanvas.addItemStock(101, 2, true);
            GameCanvas.addItemStock(102, 2, true);
            level = 1;
            // Stats are recalculated before restoreHp and restoreMpMax so that hp and mp start at
            // the new maxima.
            GameCanvas.recalcStats();
            restoreHp();
            restoreMpMax();
        } else
        {
            // entryX -1 means no warp position was given, so the position from the level record
            // stays.
            if (GameCanvas.entryX != -1)
            {
                posX = GameCanvas.entryX;
                posY = GameCanvas.entryY;
                baseY = posY;
            }
            if (GameCanvas.getInstance().loadedFromSave)
            {
                level = GameCanvas.savedLevel;
                hp = GameCanvas.savedHp;
                mp = GameCanvas.savedMp;
                maxMp = GameCanvas.savedMaxMp;
                maxHp = GameCanvas.savedMaxHp;
            } else
            {
                // player still points at the previous player object here and is reassigned only at
                // the end of this branch, which is how the stats carry across maps.
                level = player.level;
                hp = player.hp;
                mp = player.mp;
                maxMp = player.maxMp;
                maxHp = player.maxHp;
            }
            // Facing (flag 1) is taken from the entryFacing value passed to enterMap.
            setFlag(1, GameCanvas.entryFacing);
            // Entering a new stage also resets the best combo and refills hp; a map change within
            // a stage keeps the current hp.
            if (GameCanvas.enteringStage)
            {
                GameCanvas.maxCombo = 0;
                restoreHp();
            }
            player = this;
        }
        // Clears the transition state so the next setup is a new game again unless enterMap sets
        // it first.
        GameCanvas.changingMap = false;
        GameCanvas.enteringStage = false;
        GameCanvas.entryX = -1;
        GameCanvas.entryY = -1;
    }

    public final void handleInput(boolean checkInput)
    {
        // checkInput:是否检查输入
        if (!checkInput && GameCanvas.getInstance().topComponent() != null)
        {
            return;
        }
        if (hasFlag(4))
        {
            return;
        }
        if (locked)
        {
            return;
        }
        if (GameCanvas.isHeld(1))
        {
            moveFlags &= ~DIR_LEFT;
            // Key 1 sets DIR_RIGHT and flag 1, so applyActionSpeeds negates action 1's x speed and
            // the sprite is mirrored; key 2 clears both and keeps the table's sign.
            moveFlags |= DIR_RIGHT;
            setFlag(1, true);
            applyActionSpeeds(1);
            setAnimation(1, false, true);
        } else if (GameCanvas.isHeld(2))
        {
            moveFlags &= ~DIR_RIGHT;
            moveFlags |= DIR_LEFT;
            setFlag(1, false);
            setAnimation(1, false, true);
            applyActionSpeeds(1);
        }
        if (GameCanvas.isHeld(4))
        {
            moveFlags &= ~DIR_UP;
            moveFlags |= DIR_DOWN;
            // Action 2 carries the depth speed, and DIR_DOWN makes applyActionSpeeds negate it.
            applyActionSpeeds(2);
            setAnimation(1, false, true);
        } else if (GameCanvas.isHeld(8))
        {
            moveFlags &= ~DIR_DOWN;
            moveFlags |= DIR_UP;
            applyActionSpeeds(2);
            setAnimation(1, false, true);
        }
        if (GameCanvas.isReleased(4))
        {
            moveFlags &= ~DIR_DOWN;
            velY = 0;
            if (velX == 0) {
                moveFlags = 0; // 无方向键(停住)
                setState((byte) 0, false);
            }
        }
        if (GameCanvas.isReleased(8))
        {
            moveFlags &= ~DIR_UP;
            velY = 0;
            if (velX == 0) {
                moveFlags = 0; // 无方向键(停住)
                setState((byte) 0, false);
            }
        }
        if (GameCanvas.isReleased(1))
        {
            moveFlags &= ~DIR_RIGHT;
            velX = 0;
            if (velY == 0) {
                moveFlags = 0;
                setState((byte) 0, false);
            }
        }
        if (GameCanvas.isReleased(2))
        {
            moveFlags &= ~DIR_LEFT;
            velX = 0;
            if (velY == 0) {
                moveFlags = 0;
                setState((byte) 0, false);
            }
        }
        // Key 16 restarts the current combo attack state unless mapId is 1; otherwise skill and
        // item keys are checked.
        if (GameCanvas.isPressed(16))
        {
            // On map 1 this method reaches neither the attack nor useSkillOrItem.
            if (GameCanvas.mapId != 1) {
                changeState(comboState);
                return;
            }
        } else if (GameCanvas.mapId != 1) {
            useSkillOrItem();
        }
    }

    private void useSkillOrItem() // 技能键与道具键
    {
        // Checks one key per call, in priority order: keys 128 and 256 both use skill 0, keys 512
        // to 2048 use skills 1 to 3, and 4096 and 8192 use the item in consumable slot 0 or 1.
        if (locked) {
            return;
        }
        if (GameCanvas.isPressed(128)) {
            GameCanvas.useSkill(0);
        } else if (GameCanvas.isPressed(256)) {
            GameCanvas.useSkill(0);
        } else if (GameCanvas.isPressed(512)) {
            GameCanvas.useSkill(1);
        } else if (GameCanvas.isPressed(1024)) {
            GameCanvas.useSkill(2);
        } else if (GameCanvas.isPressed(2048)) {
            GameCanvas.useSkill(3);
        } else if (GameCanvas.isPressed(4096)) {
            GameCanvas.updateKeys();
            // A slot value of 0 or less counts as empty; otherwise it indexes GameCanvas.entries.
            if (GameCanvas.consumableSlots[0] > 0) {
                GameCanvas.useRestorative(GameCanvas.entries[GameCanvas.consumableSlots[0]]);
            }
        } else if (GameCanvas.isPressed(8192)) {
            GameCanvas.updateKeys();
            if (GameCanvas.consumableSlots[1] > 0) {
                GameCanvas.useRestorative(GameCanvas.entries[GameCanvas.consumableSlots[1]]);
            }
        }
    }

    private void updatePlayer() // 更新玩家角色
    {
        // Player tick, in order: collisions, combo bookkeeping, cooldowns, reaction to a hit,
        // level-up check, immunity countdown, the state machine, then moveStep. Nothing runs while
        // actors are frozen.
        if (GameCanvas.actorsFrozen) {
            return;
        }
        checkCollisions();
        if (landedHit) {
            // comboTimer is reset here and tested just below, so the sound always plays when the player
            // is hit.
            GameCanvas.comboTimer = 0;
            GameCanvas.comboCounting = true;
            if (GameCanvas.comboTimer == 0) {
                GameCanvas.playTrackOnce(1);
            }
            // landedHit stays set until the attack animation is ready, so mp grows by 5 once per
            // attack that connected and comboTimer is held at 0 until then.
            if (ready) {
                gainMp(5);
                landedHit = false;
            }
        }
        // checkCollisions sets hitLanded when the player is the attacker; each one counts as one
        // combo hit and may raise maxCombo.
        if (GameCanvas.hitLanded) {
            GameCanvas.hitLanded = false;
            GameCanvas.comboHits++;
            GameCanvas.getInstance().comboSprite.setState((byte) 2, true);
            if (GameCanvas.comboHits > GameCanvas.maxCombo) {
                GameCanvas.maxCombo = GameCanvas.comboHits;
            }
        }
        // comboTimer counts ticks since the last hit, and past 15 the combo ends. Meanwhile each
        // finished attack moves comboState through 11, 12, 13 and back to 11, since 13 + 1 exceeds
        // 13.
        if (GameCanvas.comboCounting) {
            GameCanvas.comboTimer++;
            if (GameCanvas.comboTimer > 15) {
                GameCanvas.comboHits = 0;
                GameCanvas.comboCounting = false;
                GameCanvas.comboTimer = 0;
            }
            if (ready) {
                if (comboState + 1 > 13) {
                    comboState = 11;
                } else {
                    comboState++;
                }
            }
        }
        GameCanvas.tickCooldowns();
        if (wasHit)
        {
            // Hits from the player's own spawned objects are ignored, but the attacker reference is
            // still cleared below.
            if (attacker.owner != this)
            {
                comboState = 11;
                if (attacker.stateTable != null) {
                    // Column 1 of the attacker's current state row is the hit direction. On the
                    // ground, 3 knocks the player into state 5 with x speed stopped, 2 into state
                    // 3, 1 into 16 and anything else into 15; while already in 3, 4 or 5 the
                    // player goes to 3 again.
                    byte dir = attacker.stateTable[attacker.stateId * 5 + 1];
                    // Turns the player toward the attacker by giving it the opposite flag 1.
                    moveFlags = attacker.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
                    setFlag(1, !attacker.hasFlag(1));
                    int airborne;
                    if (stateId == 5 || stateId == 3 || stateId == 4) {
                        airborne = 1;
                    } else {
                        airborne = 0;
                    }
                    if (airborne == 0)
                    {
                        if (dir == 3)
                        {
                            changeState((byte) 5);
                            velX = 0;
                        } else if (dir == 2)
                        {
                            changeState((byte) 3);
                        } else if (dir == 1)
                        {
                            changeState((byte) 16);
                        } else {
                            changeState((byte) 15);
                        }
                    } else {
                        changeState((byte) 3);
                    }
                } else {
                    changeState((byte) 3);
                }
                // Damage is dealt after the state change, and being hit also ends the player's own
                // combo.
                dealDamage(attacker, this);
                GameCanvas.comboHits = 0;
                stateFrame = 0;
                stateTimer = 0;
                checkDeath();
                // A hit that brings hp to 0 replaces the reaction with state 3, whose landing
                // chain 3, 4, 7 ends in state 8.
                if (hasFlag(4))
                {
                    changeState((byte) 3);
                }
            }
            wasHit = false;
            attacker = null;
        }
        // Experience can also rise outside gainExp (script command 64, slot 5), so one pending
        // level is applied per tick here.
        levelUpIfReady();
        if (timer > 0) {
            timer--;
        }
        // Standing clears velX and vertVel before reading input, so the player stops as soon as no
        // move key sets them again.
        if (stateId == 0)
        {
            vertVel = 0;
            velX = 0;
            handleInput(true);
        }
        switch (stateId) {
            case 0:
                break;

            case 1:
            case 2:
                handleInput(true);
                break;

            case 3:
            case 5:
                // Knockback states end on landing, when baseY has come back down to posY while
                // falling: 3 and 5 go to 4, and 4 goes to 7.
                if (baseY >= posY && vertVel > 0) {
                    baseY = posY;
                    changeState((byte) 4);
                }
                break;

            case 4:
                if (baseY >= posY && vertVel > 0) {
                    baseY = posY;
                    changeState((byte) 7);
                }
                break;

            case 6:
                if (ready) {
                    charging = false;
                    changeState((byte) 0);
                }
                break;

            case 7:
                // Getting up: a dead player moves on to 8; anyone else gets 10 ticks of hit
                // immunity and state 6.
                hitCount = 0;
                if (ready) {
                    if (hasFlag(4)) {
                        changeState((byte) 8);
                        break;
                    }
                    timer = 10;
                    changeState((byte) 6);
                }
                break;

            case 8:
                if (ready) {
                    // gameOverPending makes update return early for every actor.
                    GameCanvas.getInstance().gameOverPending = true;
                }
                break;

            case 11:
            case 12:
            case 13:
            case 14:
                // Attack states step velX along the current combo row, one entry per animation
                // step; after the sixth step velX keeps its last value.
                if (getAnimStep() < ATTACK_TABLE[comboState - 11].length) {
                    velX = ATTACK_TABLE[comboState - 11][getAnimStep()];
                    if (hasFlag(1)) {
                        velX = (short) -velX;
                    }
                }
                // Only state 13 allows skills and items during the swing; each attack goes back to
                // state 0 and reads input in the same tick once ready.
                if (stateId == 13) {
                    if (ready) {
                        changeState((byte) 0);
                        handleInput(true);
                    } else {
                        useSkillOrItem();
                    }
                } else if (ready) {
                    changeState((byte) 0);
                    handleInput(true);
                }
                break;

            case 15:
            case 16:
                if (ready) {
                    changeState((byte) 0);
                }
                break;

            case 17:
                if (ready) {
                    changeState((byte) 0);
                }
                break;

            case 18:
                if (ready) {
                    changeState((byte) 0);
                }
                break;

            case 19:
                // Clearing hitList every tick lets this state hit the same victim repeatedly.
                hitList.clear();
                if (ready) {
                    changeState((byte) 0);
                }
                break;

            case 20:
            {
                // x speed per animation step, negated under flag 1 like the attack table.
                byte dashCurve[] =
                {
                    0, 0, 0, 2, 1
                };
                if (getAnimStep() < dashCurve.length) {
                    velX = dashCurve[getAnimStep()];
                    if (hasFlag(1)) {
                        velX = (short) -velX;
                    }
                }
                if (ready) {
                    changeState((byte) 0);
                }
                break;
            }

            case 21:
                // At stateFrame 0 the jump starts with vertVel -14 and gravity 1, and baseY is
                // lifted by 1 so the landing test below does not end it at once; on the first fall
                // it launches again at -14, and during the second fall gravity grows by 1 each
                // tick.
                if (stateFrame == 0) {
                    charging = true;
                    player.vertVel = -14;
                    player.accel = 1;
                    baseY--;
                } else if (stateTimer == 0 && vertVel > 0) {
                    stateTimer = 1;
                    player.vertVel = -14;
                    player.accel = 1;
                } else if (stateTimer == 1 && vertVel > 0) {
                    player.accel++;
                }
                // Landing ends the state and clears charging, so hitList recording resumes.
                if (baseY >= posY) {
                    charging = false;
                    stateTimer = 0;
                    changeState((byte) 0);
                }
                break;

            default:
                if (ready) {
                    changeState((byte) 0);
                }
                break;
        }
        moveStep();
    }

    private void updateEnemy() // 更新敌人受击
    {
        // Enemy tick: collisions, the reaction to a hit, then updateState for AI and the state
        // machine.
        checkCollisions();
        if (landedHit && ready) {
            landedHit = false;
        }
        if (wasHit) {
            // An attacker with no state table, such as a hit effect or a spawned object, counts as
            // direction 1.
            byte dir = attacker.stateTable != null ? attacker.stateTable[attacker.stateId * 5 + 1] : (byte) 1;
            // When rows 15 and 16 have actions (ENEMY_STATES has both), the reaction depends on
            // direction and on being airborne; otherwise the enemy only reacts when dead, when
            // airborne, or when hit with direction 3.
            if (getTableEntry(15, 0) != -1 && getTableEntry(16, 0) != -1) {
                moveFlags = attacker.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
                // Flag 1 is set when the attacker is to the left, the same facing updateState
                // gives when the player is on that side.
                setFlag(1, attacker.posX < posX);
                dealDamage(attacker, this);
                checkDeath();
                int airborne;
                // Airborne covers the knockback states and any moment baseY differs from posY.
                if (stateId == 5 || stateId == 3 || stateId == 4 || baseY != posY) {
                    airborne = 1;
                } else {
                    airborne = 0;
                }
                if (hasFlag(4))
                {
                    hitCount++;
                    changeState((byte) 3);
                } else if (airborne != 0)
                {
                    if (dir == 3)
                    {
                        // A direction-3 hit on an airborne enemy sends it to state 5 and lowers
                        // hitCount; other airborne hits raise it, and at 8 checkCollisions stops
                        // accepting hits until it gets up.
                        if (hitCount > 0) {
                            hitCount--;
                        }
                        changeState((byte) 5);
                    } else {
                        hitCount++;
                        changeState((byte) 3);
                    }
                } else if (dir == 2)
                {
                    // If row 3's action has no vertical speed the enemy cannot be launched and
                    // flinches in state 16 instead; row 5 is checked the same way for direction 3.
                    if (getActionSpeeds(getTableEntry(3, 0))[2] == 0)
                    {
                        changeState((byte) 16);
                    } else {
                        changeState((byte) 3);
                    }
                } else if (dir == 3)
                {
                    if (getActionSpeeds(getTableEntry(5, 0))[2] == 0)
                    {
                        changeState((byte) 16);
                    } else {
                        changeState((byte) 5);
                    }
                } else if (dir == 1) {
                    changeState((byte) 16);
                } else if (dir == 4)
                {
                    // Direction 4 sends the enemy sliding in state 17, with slideX ±3 following
                    // the sign of its current x speed.
                    changeState((byte) 17);
                    if (velX < 0) {
                        slideX = -3;
                    } else {
                        slideX = 3;
                    }
                } else {
                    changeState((byte) 15);
                }
            } else
            {
                dealDamage(attacker, this);
                checkDeath();
                int airborne;
                if (stateId == 5 || stateId == 3 || stateId == 4 || baseY != posY) {
                    airborne = 1;
                } else {
                    airborne = 0;
                }
                if (hasFlag(4))
                {
                    hitCount++;
                    changeState((byte) 3);
                } else if (airborne == 0 && dir != 3)
                {
                    if (dir == 3)
                    {
                        changeState((byte) 3);
                    }
                } else if (dir == 3) {
                    hitCount++;
                    changeState((byte) 5);
                } else {
                    hitCount++;
                    changeState((byte) 3);
                }
            }
            wasHit = false;
            attacker = null;
        }
        updateState();
    }

    public final void kill() // 删除角色
    {
        // Marks the actor dead and starts the knockback chain 3, 4, 7; an enemy that reaches 7
        // dead then moves to 8 and, unless locked, gives its drop and experience.
        setFlag(4, true);
        changeState((byte) 3);
    }

    private void resetState()
    {
        // Revives: state 0, bits 4, 16 and 64 cleared, hp and mp full; script commands 40 and 43
        // use it.
        changeState((byte) 0);
        setFlag(84, false);
        restoreHp();
        restoreMpMax();
    }

    private static Actor spawnHitEffect(Actor owner, int x, int y, int z)
    {
        // Spawns a type 2 effect at the given x, drawn y and ground y; its onEnter then orients it
        // through faceOwner.
        Actor created;
        (created = GameCanvas.spawnObject(2, 6, owner)).posX = x;
        created.baseY = y;
        created.posY = z;
        created.onEnter();
        return created;
    }

    private void faceOwner()
    {
        // Gives the effect the opposite flag 1 of its owner and picks its action from the state of
        // whoever hit the owner: player states 11, 12, 13 or 14, 20, 19 and 21 give actions 0, 1,
        // 2, 3, 4 and 5, anything else 6. owner.attacker is still set because this runs inside
        // dealDamage, before the hit handler clears it.
        moveFlags |= owner.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
        setFlag(1, !owner.hasFlag(1));
        if (owner.attacker != null) {
            byte state = owner.attacker.stateId;
            if (owner.attacker == player) {
                if (state == 11) {
                    applyAction(0, true);
                } else if (state == 12) {
                    applyAction(1, true);
                } else if (state == 13) {
                    applyAction(2, true);
                } else if (state == 14) {
                    applyAction(2, true);
                } else if (state == 20) {
                    applyAction(3, true);
                } else if (state == 19) {
                    applyAction(4, true);
                } else if (state == 21) {
                    applyAction(5, true);
                } else {
                    applyAction(6, true);
                }
            } else {
                applyAction(6, true);
            }
        }
    }

    private void updateHitEffect()
    {
        // Flags 68 (bits 4 and 64) end the effect once its animation is ready.
        if (ready) {
            setFlag(68, true);
        }
    }

    // 生成伤害数字
    private static Actor spawnDamageNumber(Actor owner, int hp, boolean critical)
    {
        // Creates the floating number for a hit on owner: hp carries the amount and wasHit the
        // critical flag, and a hit effect is spawned at the same spot.
        Actor created;
        (created = GameCanvas.spawnObject(3, 0, owner)).hp = hp;
        created.wasHit = critical;
        created.onEnter();
        int bodyLeft = created.owner.getBodyCoord(0, false);
        int bodyRight = created.owner.getBodyCoord(2, false);
        int leftDist = bodyLeft < 0 ? -bodyLeft : bodyLeft;
        int rightDist = bodyRight < 0 ? -bodyRight : bodyRight;
        // For an enemy sprite whose body box reaches more than 80 px from its origin, the number
        // is placed 30 px ahead of the player instead of on the large sprite.
        if ((leftDist > 80 || rightDist > 80) && (created.owner.spriteData.flags & 4) != 0) {
            created.copyPositionFrom(player);
            if (player.hasFlag(1)) {
                created.posX -= 30;
            } else {
                created.posX += 30;
            }
        } else {
            created.copyPositionFrom(created.owner);
        }
        created.moveFlags |= created.owner.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
        created.setFlag(1, created.owner.hasFlag(1));
        // Example: a victim at posY 200 gives posY 210 and baseY 164, so the number is drawn 46 px
        // above its ground line.
        created.posY += 10;
        created.baseY = created.posY - 46;
        created.applyAction(created.getAnimation(), true);
        spawnHitEffect(created.owner, created.posX, created.baseY, created.posY);
        return created;
    }

    private void updateDamageNumber()
    {
        // Two frames of action 0, then action 1, during which entry 1 of imageIds replaces entry 0
        // so render draws digits from the second image; the number is removed 6 frames later.
        switch (getAnimation()) {
            case 0:
                if (stateFrame == 2) {
                    applyAction(1, true);
                    stateFrame = 0;
                }
                break;

            case 1:
                imageIds[0] = imageIds[1];
                if (stateFrame == 6) {
                    setFlag(68, true);
                    stateFrame = 0;
                }
                break;
        }
        moveStep();
    }

    /**
     * Stages 5 and above go to scene 4. Others reload scene 10 either as a new stage
     * (enteringStage) or on the same one (changingMap), which setup reads.
     */
    private static void enterMap(short nextStage, short nextMap,
                                 int warpX, int warpY,
                                 boolean facing)
    {
        GameCanvas.entryX = warpX;
        GameCanvas.entryY = warpY;
        GameCanvas.nextMapId = nextMap;
        GameCanvas.nextStageIndex = nextStage;
        GameCanvas.entryFacing = facing;
        GameCanvas.updateKeys();
        // Example: nextStage 2 while stageIndex is 1 sets enteringStage; nextStage 1 or -1 sets
        // changingMap and switches mapId here.
        if (nextStage >= 5) {
            GameCanvas.getInstance().active = false;
            GameCanvas.getInstance().enterScene(4, 7, null);
        } else {
            if (GameCanvas.stageIndex != nextStage && nextStage >= 0) {
                GameCanvas.enteringStage = true;
                GameCanvas.getInstance().enterScene(10, 7, null);
            } else {
                GameCanvas.mapId = nextMap;
                GameCanvas.changingMap = true;
                GameCanvas.getInstance().enterScene(10, 7, null);
            }
        }
    }

    /**
     * Unknown states are ignored: a negative state, no stateTable, or a table row whose first byte
     * is negative changes nothing. stateTable rows are 5 bytes: action, hit direction, hit flag,
     * range, and a flag/shake byte.
     */
    private void setState(byte state, boolean restart)
    {
        byte action;
        if (state < 0 || stateTable == null || (action =
                stateTable[state * 5 + 0]) < 0) {
            return;
        }
        // stateFrame restarts and prevState records the state being left, before the action is
        // applied.
        stateFrame = 0;
        prevState = stateId;
        // applyAction must come before the loopAnimation assignment below, because setAnimation
        // stores its own loop argument (true) in that field.
        applyAction(action, restart);
        // Attack states 11..14 force loopAnimation off; other states take it from column 4 being 1.
        if (state >= 11 && state <= 14) {
            loopAnimation = false;
        } else
        {
            loopAnimation = stateTable[state * 5 + 4] == 1;
        }
        stateId = state;
        // A new state may hit victims that the previous state already hit.
        hitList.clear();
    }

    public final void changeState(byte state)
    {
        // Always restarts the action, even when it is already playing.
        setState(state, true);
    }

    public final void applyAction(int action, boolean restart)
    {
        // A reapplied action with restart false keeps its current velocities when the animation is
        // unchanged.
        boolean apply = restart || getAnimation() != action;
        setAnimation(action, restart, true);
        if (apply) {
            applyActionSpeeds(action);
        }
    }

    private void applyActionSpeeds(int action)
    {
        // Reads the action's five-byte row: a mask, then x, y, vertical speed and gravity; each
        // value is written only when its mask bit (1, 2, 4 or 8) is set. Example: mask 5 with x 4
        // and vertical -10, under flag 1, gives velX -4 and vertVel -10 and leaves velY and accel
        // alone.
        byte[] data = spriteData.actionData;
        int base = action * 5;
        byte mask;
        if (((mask = data[0 + base]) & 1) != 0) {
            velX = data[1 + base];
            if ((moveFlags & DIR_RIGHT) != 0 || hasFlag(1)) {
                velX = (short) -velX;
            }
        }
        if ((mask & 2) != 0) {
            velY = data[2 + base];
        }
        if ((mask & 4) != 0) {
            vertVel = data[3 + base];
        }
        if ((mask & 8) != 0) {
            accel = data[4 + base];
        }
        // The y sign flips for DIR_DOWN, and slideX is reset each time so an earlier slide does
        // not carry into the new action.
        if ((moveFlags & DIR_DOWN) != 0 && (mask & 2) != 0) {
            velY = (short) -velY;
        }
        slideX = 0;
    }

    private byte[] getActionSpeeds(int row)
    {
        // Returns a new array of x, y, vertical speed and gravity without the mask or any sign
        // change, so callers may modify it without touching actionData.
        byte[] data = spriteData.actionData;
        return new byte[]
        {
            data[row * 5 + 1], data[row * 5 + 2], data[row * 5 + 3], data[row * 5 + 4]
        };
    }

    /**
     * Scans every object with index below visibleActorCount for an attack box overlapping this body, and
     * takes at most one hit per tick. A hit is blocked by: the attacker's hit list, 8 or more
     * hits, state 7, same owner, flags 8 or 16, a non-hittable sprite, the timer, or two enemy
     * sprites (flag 4) hitting each other.
     */
    private void checkCollisions() // 检查碰撞
    {
        for (int i = 0; i < GameCanvas.visibleActorCount; i++)
        {
            Actor other;
            // A cheap distance test comes first (within 240 in x and 320 in y), then the
            // attacker's attack box is checked against this body box, both for the current frames
            // and facing.
            if (boxesIntersect((other = GameCanvas.visibleActors[i]).posX, other.posY, posX, posY, 240, 320)
                    && hitCount < 8 && stateId != 7
                    && overlaps(other.getAttackBounds(other.hasFlag(1)), getBodyBounds(hasFlag(1)))) {
                // A victim already in this attacker's list ends the scan for this tick.
                if (other.hitList.indexOf(this) != -1) {
                    return;
                }
                if (other != this && other.owner != this && owner != other && !hasFlag(8) && !hasFlag(16)
                        && (spriteData.flags & 8) != 0
                        && (other.stateTable != null && other.getTableEntry(other.stateId, 2) == 1 || isSameRow(other) || other.visible)
                        && ((other.spriteData.flags & 4) == 0 || (spriteData.flags & 4) == 0)
                        && (owner == null || (owner.spriteData.flags & 4) == 0 || (other.spriteData.flags & 4) == 0)
                        && timer == 0 && !wasHit) {
                    wasHit = true;
                    attacker = other;
                    // A charging attacker does not record victims, so it can hit the same one on
                    // the next tick.
                    if (!other.charging) {
                        other.hitList.add(this);
                    }
                    // Among the actors listed in bosses, only the one hit last has hasCollided
                    // set.
                    if (GameCanvas.bosses.indexOf(this) != -1) {
                        for (int j = 0; j < GameCanvas.bosses.size; j++) {
                            ((Actor) GameCanvas.bosses.get(j)).hasCollided = false;
                        }
                        hasCollided = true;
                    }
                    if (other == player) {
                        GameCanvas.hitLanded = true;
                    }
                    // landedHit is set on the attacker, not the victim; the player's update uses it to
                    // start the combo counter and gain mp.
                    other.landedHit = true;
                    return;
                }
            }
        }
    }

    private void setIdle()
    {
        // Back to AI phase 0 with the frame count restarted.
        stateFrame = 0;
        aiMode = 0;
    }

    private void beginPatrol()
    {
        // After getting up (previous state 6) the enemy picks an attack at once; otherwise it
        // waits 10 frames in phase 1.
        if (prevState == 6) {
            stateFrame = 8;
            pickAttack();
        } else {
            stateFrame = 0;
            aiMode = 1;
        }
    }

    private void beginRetreat()
    {
        // Only an enemy that has picked an attack before heads home; with attackKind -1 it stays
        // where it is.
        if (attackKind != -1) {
            stateFrame = 0;
            aiMode = 5;
        }
    }

    private void pickAttack() // 随机挑选攻击动作
    {
        // Rolls 0 to 99: under 50 gives state 11, under 70 state 12, under 90 state 13 and the
        // rest state 14, so 50, 20, 20 and 10 percent.
        aiMode = 2;
        stateFrame = 0;
        attackKind = 11;
        int roll = GameCanvas.randomRange(0, 99);
        if (roll < 50) {
            attackKind = 11;
        } else if (roll < 70) {
            attackKind = 12;
        } else if (roll < 90) {
            attackKind = 13;
        } else if (roll < 100) {
            attackKind = 14;
        }
    }

    private void performAttack()
    {
        // Enters the chosen attack state; phase 3 waits for the state to return to 0.
        setState(attackKind, true);
        aiMode = 3;
    }

    private void beginFollow()
    {
        // Phase 6 counts down the stateTimer that startRun set.
        stateFrame = 0;
        aiMode = 6;
    }

    /**
     * Checks whether the actor is within 16 px of its spawn point, (spawnX, spawnBaseY), on both
     * axes.
     */
    private boolean isNearSpawn() {
        int dx = posX - spawnX;
        int dy = posY - spawnBaseY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < 16 && dx < 16) {
            return true;
        }
        return false;
    }

    private void updateAI() // 敌人AI
    {
        // Acts only while the enemy stands or walks (states 0 to 2). Phase 0 wakes when the player
        // comes within 220 in x and 320 in y of the spawn point, or starts home when the enemy has
        // strayed; phase 2 attacks, backs off or approaches by random rolls.
        if (stateId == 0 || stateId == 1 || stateId == 2)
        {
            if (aiMode == 0)
            {
                if (boxesIntersect(spawnX, spawnBaseY, player.posX, player.posY, 220, 320)) {
                    beginPatrol();
                } else if (!isNearSpawn()) {
                    beginRetreat();
                }
            } else if (aiMode == 1)
            {
                if (stateFrame >= 10) {
                    pickAttack();
                }
            } else if (aiMode == 2) {
                int dx = player.posX - posX;
                if (dx < 0) {
                    dx = -dx;
                }
                // Range is column 3 times 10, and the depth tolerance equals the range when column
                // 2 is 1, else 12. Example for state 12 (column 3 is 8): the player must be within
                // 80 px in x and 12 px in depth.
                int range = getTableEntry(attackKind, 3) * 10;
                int yTolerance = getTableEntry(attackKind, 2) == 1 ? range : 12;
                int roll = GameCanvas.randomRange(0, 99);
                // In range, 80 percent of rolls attack, except that a player within 30 by 12 px
                // makes the enemy back off for 8 ticks one time in five; XOR with 0xf flips every
                // direction bit, so startRun moves away.
                if (overlapsActor(player, range, yTolerance)) {
                    if (roll < 80) {
                        int moveRoll = GameCanvas.randomRange(0, 99);
                        if (overlapsActor(player, 30, 12) && moveRoll < 20) // 角色向后跳
                        {
                            moveFlags = relativeDirection(player);
                            moveFlags ^= 0xf;
                            startRun(8);
                            stateFrame = 0;
                        } else
                        {
                            performAttack();
                        }
                    } else
                    {
                        // The other 20 percent walk for dx divided by the walk speed ticks, with a
                        // 30 percent chance of walking away; a walk speed of 0 counts as 4, so dx
                        // 60 gives 15 ticks.
                        moveFlags = relativeDirection(player);
                        byte walkSpeeds[];
                        (walkSpeeds = getActionSpeeds(getTableEntry(1, 0)))[0] = walkSpeeds[0] == 0 ? (byte) 4 : walkSpeeds[0];
                        if (GameCanvas.randomRange(0, 99) < 30) {
                            moveFlags ^= 0xf;
                        }
                        startRun(dx / walkSpeeds[0]);
                        beginFollow();
                    }
                } else {
                    // Out of range: a close player can trigger a 4-tick run, other rolls under 90
                    // approach, and rolls of 90 or more go idle.
                    int moveRoll = GameCanvas.randomRange(0, 99);
                    if (overlapsActor(player, 30, 12) && moveRoll < 20)
                    {
                        if (GameCanvas.randomRange(0, 99) < 20) {
                            moveFlags ^= 0xf;
                            startRun(4);
                        } else {
                            startRun(4);
                        }
                    } else if (moveRoll < 90) {
                        moveFlags = relativeDirection(player);
                        byte speed = getActionSpeeds(getTableEntry(1, 0))[0];
                        if (speed == 0) {
                            speed = 4;
                        }
                        // The run length is GameCanvas.distance over the walk speed; from 40 px
                        // away in x or more it is divided again by a random 2 to 6, giving shorter
                        // runs. A 30 percent roll flips only the depth bits.
                        int dist = GameCanvas.distance(player.posX, player.posY, posX, posY) / speed;
                        if (GameCanvas.randomRange(0, 99) < 30) {
                            moveFlags ^= DIR_DOWN | DIR_UP;
                        }
                        if (dx < 40) {
                            startRun(dist);
                        } else {
                            startRun(dist / GameCanvas.randomRange(2, 6));
                        }
                        beginFollow();
                    } else {
                        setIdle();
                    }
                }
            } else if (aiMode == 3)
            {
                if (stateId == 0) {
                    setIdle();
                }
            } else if (aiMode == 4) {
                if (stateId == 0) {
                    setIdle();
                }
            } else if (aiMode == 5) {
                // Going home: a player near the spawn point stops the return; otherwise the enemy
                // walks at the current action's x speed and row 2's y speed, and each axis stops
                // once it is within one step of the spawn point.
                boolean inRange = boxesIntersect(spawnX, spawnBaseY, player.posX, player.posY, 220, 320);
                if (inRange)
                {
                    setIdle();
                } else if (!isNearSpawn()) {
                    // 返回出生点
                    if (stateId != 1) {
                        changeState((byte) 1);
                    }
                    byte speeds[] = getActionSpeeds(getAnimation());
                    byte ySpeed = getActionSpeeds(getTableEntry(2, 0))[1];
                    if (posX > spawnX + speeds[0])
                    {
                        velX = (short) -speeds[0];
                    } else if (posX < spawnX - speeds[0])
                    {
                        velX = speeds[0];
                    } else {
                        velX = 0;
                    }
                    if (posY - ySpeed > spawnBaseY) {
                        velY = (short) -ySpeed;
                    } else if (posY + ySpeed < spawnBaseY) {
                        velY = ySpeed;
                    } else {
                        velY = 0;
                    }
                } else {
                    changeState((byte) 0);
                    stateTimer = 0;
                    setIdle();
                }
            } else if (aiMode == 6) {
                // When the countdown runs out the enemy keeps waiting while within 10 px of the
                // player; adding 1 back holds stateTimer at 0 for another check next tick.
                stateTimer--;
                if (stateTimer <= 0) {
                    if (overlapsActor(player, 10, 10)) {
                        stateTimer++;
                    } else {
                        changeState((byte) 0);
                        stateTimer = 0;
                        setIdle();
                    }
                }
            }
        }
        // An enemy whose walk action has no x speed never moves, because its speeds are zeroed
        // after every AI step.
        if (getActionSpeeds(getTableEntry(1, 0))[0] == 0) // 如果角色不能移动
        {
            velY = 0;
            velX = 0;
        }
    }

    private void startRun(int ticks)
    {
        // Runs in state 1 for the given ticks at fixed speeds, x 6 and y 1: DIR_RIGHT gives -6 and
        // DIR_UP gives +1, so moveFlags 6 from relativeDirection gives velX -6 and velY 1, toward
        // the player.
        stateTimer = (short) ticks;
        // changeState comes first because its applyAction may set speeds; the fixed values below
        // replace them.
        changeState((byte) 1);
        if ((moveFlags & DIR_RIGHT) != 0)
        {
            velX = -6;
            if ((moveFlags & DIR_UP) != 0)
            {
                velY = 1;
            } else {
                velY = -1;
            }
        } else {
            velX = 6;
            if ((moveFlags & DIR_UP) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        }
    }

    private void updateState()
    { // 更新状态
        // Enemy state machine after the AI step. Knockback states end on landing, or at once when
        // their action has no vertical speed; state 7 ends in 8 when dead and in 6 otherwise;
        // attacks return to 0 when they land or finish.
        if (!locked && GameCanvas.getInstance().active) {
            updateAI();
        }
        switch (stateId) {
            case 0:
                break;

            case 1:
            case 2:
                if (posX >= player.posX) {
                    setFlag(1, true);
                } else if (posX < player.posX) {
                    setFlag(1, false);
                }
                break;

            case 3:
                if (baseY >= posY && vertVel > 0 || getActionSpeeds(getTableEntry(stateId, 0))[2] == 0) {
                    baseY = posY;
                    changeState((byte) 4);
                }
                break;

            case 4:
            case 5:
                if (baseY >= posY && vertVel > 0 || getActionSpeeds(getTableEntry(stateId, 0))[2] == 0) {
                    baseY = posY;
                    stateTimer = 0;
                    stateFrame = 0;
                    changeState((byte) 7);
                }
                break;

            case 6:
                if (ready) {
                    changeState((byte) 0);
                }
                break;

            case 7:
                if (ready) {
                    if (hitCount >= 8) {
                        hitCount = 0;
                    }
                    // The reward comes once, on the tick state 7 turns into 8: the drop, calcExp
                    // experience for the player and a kill counted for this type.
                    if (hasFlag(4)) {
                        changeState((byte) 8);
                        if (!locked) {
                            spawnDrop(this);
                            player.gainExp(calcExp());
                            GameCanvas.killsByType[type]++;
                        }
                        break;
                    }
                    if (posX >= player.posX) {
                        setFlag(1, true);
                    } else if (posX < player.posX) {
                        setFlag(1, false);
                    }
                    changeState((byte) 6);
                }
                break;

            case 8:
                if (ready) {
                    // Bit 64 stops update and hides the actor in render.
                    setFlag(64, true);
                }
                break;

            case 9:
            case 10:
                if (ready) {
                    changeState((byte) 0);
                }
                break;

            case 11:
            case 12:
            case 13:
            case 14:
            {
                // Column 4 of an attack row: when above 15, its high four bits give the frame and
                // its low four bits the strength, so 0x23 shakes with strength 3 at stateFrame 2.
                byte shake;
                // 高4位为震屏帧，低4位为震屏强度
                if ((shake = stateTable[stateId * 5 + 4]) > 15 && stateFrame == (shake >> 4 & 0xf)) {
                    GameCanvas.getInstance().shake(shake & 0xf, GameCanvas.SHAKE_VERTICAL);
                }
                // Type 40 in state 14 spawns a type 41 object every third frame, placed up to 100
                // px away in x and 40 px in depth.
                if (type == 40 && stateId == 14 && stateFrame % 3 == 0)
                {
                    Actor lightning;
                    (lightning = GameCanvas.spawnObject(41, 0, this)).copyPositionFrom(this);
                    lightning.posX += GameCanvas.randomRange(-100, 100);
                    lightning.posY += GameCanvas.randomRange(-40, 40);
                    lightning.baseY = lightning.posY;
                }
                if (baseY >= posY && vertVel > 0) {
                    baseY = posY;
                    changeState((byte) 0);
                    stateTimer = 0;
                } else if (ready && baseY == posY) {
                    changeState((byte) 0);
                    stateTimer = 0;
                }
                break;
            }

            case 15:
            case 16:
                stateTimer = 0;
                stateFrame = 0;
                if (ready) {
                    changeState((byte) 0);
                }
                break;

            case 17:
                // State 17 slides while the actor stays more than 20 px inside both screen edges
                // and becomes 19 on landing; reaching an edge bounces it up in state 18 with its x
                // speed reversed.
                if (posX - 20 > GameCanvas.getInstance().camX && posX + 20 <
                        GameCanvas.getInstance().camX + GameCanvas.getInstance().getWidth())
                {
                    if (baseY >= posY && vertVel > 0) {
                        baseY = posY;
                        changeState((byte) 19);
                    }
                    break;
                }
                // 撞到屏幕边缘后反弹
                GameCanvas.getInstance().shake(1, GameCanvas.SHAKE_HORIZONTAL);
                changeState((byte) 18);
                vertVel = -10;
                velX = (short) -velX;
                if (velX < 0) {
                    slideX = -2;
                } else {
                    slideX = 2;
                }
                break;

            case 18:
                if (baseY >= posY && vertVel > 0) {
                    baseY = posY;
                    slideX = 0;
                    changeState((byte) 19);
                }
                break;

            case 19:
                if (baseY >= posY && vertVel > 0) {
                    baseY = posY;
                    slideX = 0;
                    changeState((byte) 7);
                }
                break;

            default:
                if (ready) {
                    changeState((byte) 0);
                }
                break;
        }
        moveStep();
    }

    private void checkDeath() {
        if (hp <= 0) {
            setFlag(4, true); // 角色死亡
        }
    }

    private void restoreHp() {
        hp = maxHp; // 角色恢复血量
    }

    private void restoreMpMax() {
        mp = maxMp; // 角色恢复魔力
    }

    public final void heal(int amount) // 人物回复多少血量
    {
        // Capped at maxHp; a negative amount lowers hp with no floor.
        hp += amount;
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    private void takeDamage(int amount) // 人物受到多少伤害
    {
        // Floors at 0, which checkDeath treats as dead.
        hp -= amount;
        if (hp < 0) {
            hp = 0;
        }
    }

    public final void gainMp(int amount) // 人物增加多少魔力
    {
        // Capped at maxMp.
        mp += amount;
        if (mp >= maxMp) {
            mp = maxMp;
        }
    }

    /**
     * An enemy more than 5 levels below the player gives 1 exp; otherwise expToNext / level ± 3. The
     * result can be negative at high levels.
     */
    private int calcExp() // 角色计算经验值
    {
        if (player.level > level + 5) {
            return 1;
        }
        // Example: expToNext 300 and enemy level 3 give 97 to 103 points, which gainExp multiplies
        // by 10.
        return GameCanvas.expToNext / level + GameCanvas.randomRange(-3, 3);
    }

    /**
     * Each exp point is worth 10 in experience. The loop can gain several levels at once, with the
     * effect and full restore happening once.
     */
    private void gainExp(int amount) // 人物获取多少经验
    {
        // This runs on player, so levelUpIfReady raises the player's level; leveledUp is taken
        // before the loop uses up the experience.
        GameCanvas.experience += amount * 10;
        boolean leveledUp = GameCanvas.experience >= GameCanvas.expToNext;
        while (GameCanvas.experience >= GameCanvas.expToNext) { // 检查是否需要升级
            levelUpIfReady();
        }
        if (leveledUp) {
            // A type 13 actor is spawned at the player, and hp and mp are refilled once however
            // many levels were gained.
            Actor created;
            (created = GameCanvas.spawnObject(13, 0, player)).onLoad();
            created.onEnter();
            restoreHp();
            restoreMpMax();
        }
    }

    private boolean levelUpIfReady() {
        // Applies one level when experience reaches expToNext: base stats rise by fixed amounts, 2
        // stat points are granted and the surplus carries over, so 350 against 300 leaves 50.
        if (GameCanvas.experience >= GameCanvas.expToNext) {
            level++;
            int remainder = GameCanvas.experience - GameCanvas.expToNext;
            GameCanvas.baseStrength += 2;
            GameCanvas.agility++;
            GameCanvas.baseStamina += 10;
            GameCanvas.baseMagic += 5;
            GameCanvas.baseCritRate++;
            GameCanvas.baseLuck++;
            GameCanvas.statPoints += 2;
            GameCanvas.recalcStats();
            GameCanvas.experience = remainder > 0 ? remainder : 0;
            return true;
        }
        return false;
    }

    /**
     * The player takes stats from recalcStats. Others: minions of a flag-256 owner get hp
     * 200×(2×newLevel+1), flag-256 actors 300×(2×newLevel+1), and the rest 150×(2×newLevel+1);
     * for example, level 2 gives 750 with the last formula.
     */
    private void setLevel(int newLevel) // 设置等级
    {
        level = newLevel;
        if (this == player) {
            GameCanvas.recalcStats();
        } else if (owner != null && (owner.flags & 256) != 0)
        {
            maxHp = 200 * (newLevel * 2 + 1);
            maxMp = 1000;
            attackPower = newLevel * 7;
        } else if ((flags & 256) != 0)
        {
            maxHp = 300 * (newLevel * 2 + 1);
            maxMp = 1000;
            attackPower = newLevel * 6;
        } else {
            maxHp = 150 * (newLevel * 2 + 1);
            maxMp = 1000;
            attackPower = newLevel * 17;
        }
        // Any level change refills hp, so the level 1 set in load and the level set in onLoad both
        // start at full hp.
        restoreHp();
    }

    /**
     * The second argument is the one hit. An enemy
     * hit by the player takes totalDefense ±10%, with a 1% miss, a crit chance of (baseCritRate+critRateBonus)
     * in 1000 that adds a third, plus the weapon bonus. The player takes attackPower ±10%, with a
     * dodge chance of (baseLuck+luckBonus) in 1000 and a 1% crit.
     */
    private static void dealDamage(Actor attacker, Actor victim) // 结算伤害
    {
        if (victim != player)
        {
            // Example: totalDefense 50 gives 45 to 55; a crit on 54 adds 18 to make 72, and a
            // weapon attack of 10 makes 82.
            int damage = GameCanvas.totalDefense +
                    GameCanvas.randomRange(-GameCanvas.totalDefense / 10, GameCanvas.totalDefense / 10);
            int missRoll = GameCanvas.randomRange(0, 99) < 1 ? 1 : 0;
            int critChance = GameCanvas.baseCritRate + GameCanvas.critRateBonus;
            boolean critical = false;
            if (missRoll != 0) {
                damage = 0;
                critical = false;
            } else if (GameCanvas.randomRange(0, 999) < critChance) {
                critical = true;
                damage += damage / 3;
            }
            Event weapon;
            if (missRoll == 0 && (weapon = GameCanvas.equippedItems[0]) != null) {
                damage += weapon.attack;
            }
            // A locked victim still gets a number shown but loses no hp.
            if (!victim.locked) {
                victim.takeDamage(damage);
            }
            spawnDamageNumber(victim, damage, critical);
            return;
        }
        // Example: attackPower 34 gives 31 to 37; a dodge sets 0 and cancels the crit.
        int damage = attacker.attackPower +
                GameCanvas.randomRange(-attacker.attackPower / 10, attacker.attackPower / 10);
        int dodgeChance = GameCanvas.baseLuck + GameCanvas.luckBonus;
        boolean critFlag = GameCanvas.randomRange(0, 99) < 1;
        if (GameCanvas.randomRange(0, 999) < dodgeChance) {
            damage = 0;
            critFlag = false;
        } else if (critFlag) { // 暴击，伤害*(4/3)
            damage += damage / 3;
        }
        if (!victim.locked) {
            victim.takeDamage(damage);
        }
        spawnDamageNumber(victim, damage, critFlag);
    }

    private static boolean nearLeftEdge(int x) // 人物靠近左栏
    {
        // True within the 10 px margin at the camera's left limit; spawnDrop moves drops out of
        // it.
        if (x < GameCanvas.getInstance().camMinX + 10) {
            return true;
        }
        return false;
    }

    private static boolean nearRightEdge(int x) // 人物靠近右栏
    {
        // True within the 10 px margin at the camera's right limit; spawnDrop moves drops out of
        // it.
        if (x > GameCanvas.getInstance().camMaxX - 10) {
            return true;
        }
        return false;
    }

    private void moveStep() // 人物移动步长
    {
        // Moves the actor by one tick. Solid sprites (flag 2) test their hit box at the next
        // position against every other visible actor and block the axis they are moving along;
        // both axes stop at the map bounds; then speeds are applied and gravity added.
        int origX = posX;
        int origY = posY;
        int nextX = posX + velX + slideX;
        int nextY = posY + velY + slideY;
        int passX = 1;
        int passY = 1;
        if ((spriteData.flags & 2) != 0)
        {
            // getHitBox reads posX and posY, so the trial position is written here and restored
            // after the loop.
            posX = nextX;
            posY = nextY;
            for (int k = 0; k < GameCanvas.visibleActorCount; k++)
            {
                Actor entity;
                if ((entity = GameCanvas.visibleActors[k]) != this && entity.spawnId > -1 &&
                        owner != entity && !hasFlag(8) &&
                        overlaps(getHitBox(), entity.getHitBox()) &&
                        !hasFlag(16) && !hasFlag(4)) {
                    // A block stops depth movement if any depth bit is set and horizontal movement
                    // otherwise; the other axis still moves.
                    if ((moveFlags & DIR_DOWN) != 0 || (moveFlags & DIR_UP) != 0) {
                        passY = 0;
                    } else if ((moveFlags & DIR_RIGHT) != 0 || (moveFlags & DIR_LEFT) != 0) {
                        passX = 0;
                    }
                }
            }
            posX = origX;
            posY = origY;
        }
        // Depth must stay strictly between mapPixelH - 76 and mapPixelH: with mapPixelH 240 the
        // next posY must be 165 to 239. x must stay strictly between 0 and mapPixelW.
        if (nextY >= GameCanvas.mapPixelH || nextY <= GameCanvas.mapPixelH - 76)
        {
            slideY = 0;
            velY = 0;
            passY = 0;
        }
        if (nextX >= GameCanvas.mapPixelW || nextX <= 0)
        {
            slideX = 0;
            velX = 0;
            passX = 0;
        }
        if (passX != 0)
        {
            // slideX is added into velX every tick, so a slide keeps speeding the actor up until
            // something clears it.
            velX += slideX;
            posX += velX;
        }
        // Gravity builds even when depth is blocked, but baseY only moves when it is not; baseY
        // takes vertVel plus velY so the drawn height follows depth movement.
        vertVel += accel;
        if (passY != 0) {
            baseY += vertVel + velY;
            posY += velY;
        }
        // A falling actor that reaches its ground line is clamped onto it.
        if (baseY >= posY && vertVel > 0)
        {
            baseY = posY;
        }
    }

    public final void onLoad() {
        // Per-type setup after load or spawn: finds the script group, runs setup for player types,
        // and gives enemy types the enemy state table, their drop table and the level in
        // params[0].
        sighted = false;
        locked = false;
        commandIndex = 0;
        // The script group is found by matching spawnId against scriptIds; if there is no match,
        // sequenceIndex keeps its previous value.
        for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
            if (GameCanvas.scriptIds[i] == spawnId) {
                sequenceIndex = i;
                break;
            }
        }

        switch (type) {
            case 2:
                return;

            case 3:
                return;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                setup();
                return;

            case 17:
                return;

            case 27:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_27;
                setLevel(params[0]); // 角色等级为第一个参数
                return;

            case 28:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_28;
                setLevel(params[0]);
                return;

            case 29:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_29;
                setLevel(params[0]);
                return;

            case 30:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_30;
                setLevel(params[0]);
                return;

            case 34:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_34;
                setLevel(params[0]);
                return;

            case 35:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_35;
                setLevel(params[0]);
                return;

            case 36:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_36;
                setLevel(params[0]);
                return;

            case 37:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_37;
                setLevel(params[0]);
                return;

            case 39:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_39;
                setLevel(params[0]);
                return;

            case 40:
                stateTable = ENEMY_STATES;
                dropTable = DROP_TABLE_40;
                setLevel(params[0]);
                break;
        }
    }

    public final void onEnter() {
        // Clears bits 4, 8, 16 and 64 (92), then orients hit effects and places the level-up actor
        // on the player.
        setFlag(92, false);
        switch (type) {
            case 2:
                faceOwner();
                return;

            case 3:
                return;

            case 13:
                posX = player.posX;
                baseY = player.baseY;
                posY = baseY;
                break;

            case 17:
                return;
        }
    }

    public final void update() // 更新游戏角色
    {
        // Per-tick entry: skips during game over or with bit 64, only animates while actors are
        // frozen (except type 1), performs a scripted walk, then animates, runs the script and
        // dispatches by type.
        if (GameCanvas.getInstance().gameOverPending || hasFlag(64)) {
            return;
        }
        if (GameCanvas.actorsFrozen && type != 1) {
            refreshFrame();
            return;
        }
        if (moving) {
            int dx = Math.abs(targetX - posX);
            int dy = Math.abs(targetY - posY);
            // Arrival needs both deltas to be exactly 0.
            if (dx <= 0 && dy <= 0) {
                velX = 0;
                velY = 0;
                moving = false;
                changeState((byte) 0);
                if (moveCallerId != -1) {
                    GameCanvas.actors[moveCallerId].advanceSequence();
                    moveCallerId = -1;
                }
            } else {
                // On the walk's first tick the move action is applied and the actor is turned
                // toward the target, with DIR_RIGHT when the target has a smaller x.
                if (stateTimer == 0) {
                    applyAction(moveAction, true);
                    moveFlags = (targetX - posX) < 0 ? DIR_RIGHT : DIR_LEFT;
                    setFlag(1, moveFlags == DIR_RIGHT);
                    stateTimer = 1;
                }

                // Steps left is the fixed-point distance divided by speedDivisor, and each tick
                // moves delta / steps, recomputed from the new position. Example: a distance of 40
                // with speedDivisor 5 gives 8 steps, so velX is 40 / 8 = 5.
                int steps = 0;
                // Any exception from the fixed-point math (a divisor of 0) leaves steps at 0.
                try {
                    steps = FixedMath.toInt(FixedMath.distance(FixedMath.toFixed(dx),
                            FixedMath.toFixed(dy))) / speedDivisor;
                } catch (Exception e) {
                }
                if (steps > 0) {
                    velX = (short) ((targetX - posX) / steps);
                    velY = (short) ((targetY - posY) / steps);
                    posX += velX;
                    posY += velY;
                    baseY = posY;
                } else {
                    // Closer than one step, or no step at all: the actor is put on its target,
                    // standing, and arrives on the next tick.
                    velX = 0;
                    velY = 0;
                    posX = targetX;
                    posY = targetY;
                    baseY = posY;
                }
            }
            // A script-held or locked walker keeps animating and running its script but skips
            // per-type logic.
            if (hasFlag(8) || locked) {
                runSequence();
                stateFrame++;
                refreshFrame();
                return;
            }
        }
        refreshFrame();
        // Bit 8 holds the actor in place: its frame still advances, but no script or behavior
        // runs.
        if (hasFlag(8)) {
            return;
        }
        runSequence();
        stateFrame++;
        switch (type) {
            case 2:
                updateHitEffect();
                return;

            case 3:
                updateDamageNumber();
                return;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                updatePlayer();
                return;

            case 13:
                if (ready) {
                    // The level-up actor hides itself (bits 16 and 64) once its animation is
                    // ready.
                    setFlag(80, true);
                }
                break;

            case 17:
                updateDrop();
                return;

            case 27:
            case 28:
            case 29:
            case 30:
            case 34:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
                updateEnemy();
                return;

            case 41:
                // Type 41 can hit the same target again every fourth frame and is removed after 20
                // frames.
                if (stateFrame % 4 == 0) {
                    hitList.clear();
                }
                if (stateFrame > 20) {
                    despawn();
                    return;
                }
                break;
        }
    }

    private void startSequence(int group) // 开始执行一段脚本
    {
        // Starts the group from row 0; a negative group is ignored and the current script is left
        // alone.
        if (group < 0) {
            return;
        }
        sequenceRunning = true;
        sequenceIndex = group;
        commandIndex = 0;
        waiting = false;
    }

    public final void advanceSequence() {
        // Resumes a waiting script, as update does when a scripted walk arrives: it moves to the
        // next row but, unlike advanceCommand, does not run it; runSequence does so on the next
        // tick.
        waiting = false;
        commandIndex++;
        // Script groups end one entry early: the last row of GameCanvas.scripts[sequenceIndex] is
        // never executed, so a group of length 5 runs rows 0..3 and then pops.
        if (commandIndex < GameCanvas.scripts[sequenceIndex].length - 1) {
            return;
        }
        popSequence();
    }

    private void popSequence() {
        // Returns to the caller saved by command 10 at its resume row; with no caller the script
        // ends with waiting set.
        if (!callStack.empty()) {
            int saved[] = (int[]) callStack.pop();
            startSequence(saved[0]);
            commandIndex = saved[1];
        } else {
            sequenceRunning = false;
            waiting = true;
        }
    }

    private void runSequence() {
        // Type 0 actors restart their group whenever it is not running and bit 8 is clear; other
        // actors start it when the player's position enters the trigger box, and not again until
        // the player has left it.
        if (!sequenceRunning) {
            if (type == 0) {
                if (!hasFlag(8) && !sequenceRunning) {
                    startSequence(sequenceIndex);
                }
            } else if (containsPoint(player.posX, player.posY, getTriggerBox()) && !sighted) {
                sighted = true;
                startSequence(sequenceIndex);
            } else if (sighted && !containsPoint(player.posX, player.posY, getTriggerBox())) {
                sighted = false;
            }
        }
        if (!sequenceRunning) {
            return;
        }
        // Scripts pause while the system menu is open, which keeps the commandIndex row in place until it
        // closes.
        if (GameCanvas.getInstance().systemMenuOpen) {
            return;
        }
        // Runs one row; rows that finish at once call advanceCommand, which runs the next row in
        // the same call, so a script runs until a row waits.
        runCommand(GameCanvas.scripts[sequenceIndex][commandIndex]);
    }

    private void runCommand(short cmd[])  // 执行指令
    {
        // Executes one row: cmd[0] is the opcode and the rest are its arguments. Finished rows
        // call advanceCommand, waiting rows set waiting and return, and an opcode with no case
        // does nothing, so the same row is tried again next tick.
        if (waiting) {
            return;
        }
        switch (cmd[0]) {
            case -1:
                advanceCommand();
                return;

            case 0: // 等待若干帧
                // counter is tested before it increments, so the row holds for cmd[1] + 1 calls;
                // with cmd[1] 2 it passes on the third.
                if (counter++ >= cmd[1]) {
                    counter = 0;
                    advanceCommand();
                    return;
                }
                break;

            case 1: // 等待按键
                // Waits for the key bit 1 << cmd[1]; cmd[1] 4 waits for key 16.
                if (GameCanvas.isPressed(1 << cmd[1])) {
                    advanceCommand();
                    return;
                }
                break;

            case 2: // 变量运算
            {
                // cmd[1] is the variable and cmd[2] the operation for applyOperation; cmd[3] picks
                // the operand: 0 the literal cmd[4], 1 the variable cmd[5].
                short id = cmd[1];
                short operation = cmd[2];
                switch (cmd[3]) {
                    case 0:
                        GameCanvas.TASK_STATES[id] = applyOperation(GameCanvas.TASK_STATES[id], operation, cmd[4]);
                        break;

                    case 1:
                        GameCanvas.TASK_STATES[id] = applyOperation(GameCanvas.TASK_STATES[id], operation,
                                GameCanvas.TASK_STATES[cmd[5]]);
                        break;
                }
                advanceCommand();
                return;
            }

            case 3: // 条件跳转
            {
                boolean result = false;
                short id = cmd[1];
                short operation = cmd[2];
                switch (cmd[3]) {
                    case 0:
                        result = compareValues(GameCanvas.TASK_STATES[id], operation, cmd[4]);
                        break;

                    case 1:
                        result = compareValues(GameCanvas.TASK_STATES[id], operation,
                                GameCanvas.TASK_STATES[cmd[5]]);
                        break;
                }
                // A true test continues with the next row; a false one goes to the row after the
                // one named in the last element.
                if (result) {
                    advanceCommand();
                    return;
                }
                commandIndex = cmd[cmd.length - 1];
                advanceCommand();
                return;
            }

            case 4:
                // Jumps set commandIndex to cmd[1] and advanceCommand increments it, so the next
                // command run is cmd[1] + 1.
                commandIndex = cmd[1];
                advanceCommand();
                return;

            case 5:
                advanceCommand();
                return;

            case 6:
                advanceCommand();
                return;

            case 7:
                commandIndex = cmd[1];
                advanceCommand();
                return;

            case 8:
                commandIndex = cmd[1];
                advanceCommand();
                return;

            case 9:
                // Ends a sub-script early and returns to its caller.
                popSequence();
                return;

            case 10: // 调用子脚本
                for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
                    if (GameCanvas.scriptIds[i] == cmd[1]) {
                        // The saved resume point is commandIndex + 1, so when the sub-script pops,
                        // the call row is skipped instead of being run again.
                        callStack.push(new int[]
                                {
                                    sequenceIndex, commandIndex + 1
                                });
                        sequenceIndex = i;
                        break;
                    }
                }
                // sequenceIndex is not cleared before the search, so if no id in scriptIds matches,
                // the current group restarts from row 0 and nothing is pushed onto callStack.
                if (sequenceIndex >= 0) {
                    startSequence(sequenceIndex);
                    return;
                }
                break;

            case 11:
                // cmd[1] -1 shows no title; the script stays on this row until advanceSequence is
                // called.
                GameCanvas.showPagedText(GameCanvas.getInstance(),
                        cmd[1] == -1 ? null : GameCanvas.TEXTS[cmd[1]],
                        GameCanvas.TEXTS[cmd[2]],
                        cmd[3], cmd[4] == 1, this, null);
                waiting = true;
                return;

            case 12:
                waiting = true;
                GameCanvas.showResultPanel(GameCanvas.getInstance(), this, null);
                return;

            case 13:
                waiting = true;
                GameCanvas.showConfirmDialog(GameCanvas.getInstance(),
                        "\u63D0\u793A", "\u786E\u8BA4\u5417?",
                        cmd[1], 0, false, this, null);
                return;

            case 14:
                waiting = true;
                GameCanvas.getInstance().connection.showScreen(1, this);
                return;

            case 15:
            {
                // Labels are the texts named in cmd[1] up to the second-to-last element, skipping
                // -1; cmd[7] is also passed to the menu.
                waiting = true;
                ObjectList list = new ObjectList();
                for (int i = 1; i < cmd.length - 1; i++) {
                    if (cmd[i] != -1) {
                        list.add(GameCanvas.TEXTS[cmd[i]]);
                    }
                }
                String labels[] = new String[list.size];
                list.copyInto(labels);
                GameCanvas.showSelectMenu(GameCanvas.getInstance(), labels, cmd[7], this);
                return;
            }

            case 17:
            {
                // Up to 10 texts from cmd[4] to cmd[13] fill args by position, leaving null where
                // the id is -1.
                waiting = true;
                String args[] = new String[10];
                for (int i = 4; i <= 13; i++) {
                    if (cmd[i] != -1) {
                        args[i - 4] = GameCanvas.TEXTS[cmd[i]];
                    }
                }
                GameCanvas.showQuestDialog(GameCanvas.getInstance(), cmd[1], this,
                        null, cmd[2], GameCanvas.TEXTS[cmd[3]],
                        args, cmd[14] == 1);
                return;
            }

            case 18: // 接受任务
            {
                // Accepts quest cmd[1] and shows its dialog with reward cmd[2].
                PlayerData quest = GameCanvas.quests[cmd[1]];
                short reward = cmd[2];
                GameCanvas.acceptQuest(quest);
                GameCanvas.showQuestDialog(GameCanvas.getInstance(),
                        "\u63A5\u53D7\u4EFB\u52A1", quest, 2, -1, null, null, reward, this, null);
                waiting = true;
                return;
            }

            case 19: // 完成任务
            {
                // Marks quest cmd[1] as enabled with its goal met before completing it.
                PlayerData quest;
                (quest = GameCanvas.quests[cmd[1]]).enabled = true;
                quest.goalMet = true;
                GameCanvas.completeQuest(quest);
                GameCanvas.showQuestDialog(GameCanvas.getInstance(),
                        "\u4efb\u52a1\u5b8c\u6210", quest, 2, -1, null, null, 0, this, null);
                waiting = true;
                return;
            }

            case 20:
            {
                // The shop gets 40 item ids from cmd[3] to cmd[42], and cmd[1] 0 is passed as
                // true.
                waiting = true;
                short items[] = new short[40];
                for (int j = 0; j < items.length; j++) {
                    items[j] = cmd[j + 3];
                }
                GameCanvas.showShopDialog(GameCanvas.getInstance(), cmd[1] == 0,
                        cmd[2], items, this, null);
                return;
            }

            case 21:
                GameCanvas.getInstance().enterScene(21, 7, null);
                advanceCommand();
                return;

            case 22:
                GameCanvas.unlockStage(cmd[1]);
                advanceCommand();
                return;

            case 23:
                waiting = true;
                GameCanvas.showUpgradeDialog(GameCanvas.getInstance(), this, null);
                return;

            case 24:
            {
                waiting = true;
                // A fresh actor of type cmd[1] with spawnId -1 is built for the preview, or none
                // for -1; the line list starts with an empty string, followed by the texts in
                // cmd[2] to cmd[11].
                Actor preview;
                if (cmd[1] != -1) {
                    preview = (new Actor()).spawn(-1, cmd[1], 0, 0);
                } else {
                    preview = null;
                }
                ObjectList creditLines;
                (creditLines = new ObjectList()).add("");
                for (int i = 2; i <= 11; i++) {
                    if (cmd[i] != -1) {
                        creditLines.add(GameCanvas.TEXTS[cmd[i]]);
                    }
                }
                String creditList[] = new String[creditLines.size];
                creditLines.copyInto(creditList);
                GameCanvas.showCredits(GameCanvas.getInstance(), creditList, preview,
                        cmd[14], cmd[13] == 1, this, null);
                return;
            }

            case 25:
                waiting = true;
                GameCanvas.showCursorPrompt(GameCanvas.getInstance(),
                        GameCanvas.TEXTS[cmd[1]],
                        cmd[2], cmd[3], this, null);
                return;

            case 26:
                // Closes the top UI component if there is one, then continues.
                if (GameCanvas.getInstance().topComponent() != null) {
                    GameCanvas.getInstance().topComponent().close();
                }
                advanceCommand();
                return;

            case 27:
            {
                // Variable cmd[2] becomes the ready quest's id, or stays -1 when
                // readyQuest(cmd[1]) finds none; the script waits on a dialog only when cmd[3] is
                // 1.
                GameCanvas.TASK_STATES[cmd[2]] = -1;
                PlayerData quest;
                if ((quest = GameCanvas.readyQuest(cmd[1])) != null) {
                    waiting = true;
                    GameCanvas.TASK_STATES[cmd[2]] = quest.id;
                    if (cmd[3] == 1) {
                        String rewards[] = new String[10];
                        for (int i = 6; i <= 15; i++) {
                            if (cmd[i] != -1) {
                                rewards[i - 6] = GameCanvas.TEXTS[cmd[i]];
                            }
                        }
                        if (cmd[5] == -1) {
                            GameCanvas.showQuestDialog(GameCanvas.getInstance(),
                                    "\u4efb\u52a1\u5b8c\u6210", quest,
                                    1, cmd[4], null, null, cmd[1], this, null);
                        } else {
                            GameCanvas.showQuestDialog(GameCanvas.getInstance(),
                                    "\u4efb\u52a1\u5b8c\u6210", quest,
                                    1, cmd[4], GameCanvas.TEXTS[cmd[5]],
                                    rewards, cmd[1], this, null);
                        }
                    } else {
                        advanceCommand();
                    }
                } else {
                    advanceCommand();
                }
                return;
            }

            case 28:
            {
                // Variable cmd[2] gets quest cmd[1]'s id when its goal is met and -1 otherwise.
                GameCanvas.TASK_STATES[cmd[2]] = -1;
                PlayerData quest;
                if ((quest = GameCanvas.quests[cmd[1]]).goalMet) {
                    GameCanvas.TASK_STATES[cmd[2]] = quest.id;
                }
                advanceCommand();
                return;
            }

            case 29:
            {
                // Variable cmd[1] gets the last queued quest's id, or -1.
                GameCanvas.TASK_STATES[cmd[1]] = -1;
                PlayerData quest;
                if ((quest = GameCanvas.lastQueuedQuest()) != null) {
                    GameCanvas.TASK_STATES[cmd[1]] = quest.id;
                }
                advanceCommand();
                return;
            }

            case 30:
            {
                // The quest id comes from variable cmd[1], or from cmd[2] when that is -1; the new
                // value is variable cmd[3] being 1.
                short id;
                if ((id = GameCanvas.TASK_STATES[cmd[1]]) == -1) {
                    id = GameCanvas.TASK_STATES[cmd[2]];
                }
                GameCanvas.quests[id].enabled = GameCanvas.TASK_STATES[cmd[3]] == 1;
                advanceCommand();
                return;
            }

            case 31:
            {
                short id;
                if ((id = GameCanvas.TASK_STATES[cmd[1]]) == -1) {
                    id = GameCanvas.TASK_STATES[cmd[2]];
                }
                GameCanvas.quests[id].repeatable = GameCanvas.TASK_STATES[cmd[3]] == 1;
                advanceCommand();
                return;
            }

            case 32:
            {
                // Holds actor cmd[1]: an ordinary object gets bit 8, while the player and enemy
                // sprites are locked and get bit 8 only when cmd[2] is 1; either way the actor
                // returns to state 0.
                Actor actor;
                if ((actor = GameCanvas.actors[cmd[1]]) != player &&
                        (actor.spriteData.flags & 4) == 0) {
                    actor.setFlag(8, true);
                } else {
                    if (cmd[2] == 1) {
                        actor.setFlag(8, true);
                    }
                    actor.locked = true;
                }
                actor.changeState((byte) 0);
                advanceCommand();
                return;
            }

            case 33:
            {
                // Releases actor cmd[1]: bit 8 is cleared for every actor, locked only for the
                // player and enemy sprites.
                Actor actor;
                if ((actor = GameCanvas.actors[cmd[1]]) == player ||
                        (actor.spriteData.flags & 4) != 0) {
                    actor.locked = false;
                }
                actor.setFlag(8, false);
                advanceCommand();
                return;
            }

            case 34:
            {
                GameCanvas.actors[cmd[1]].setAnimation(cmd[2], true, true);
                advanceCommand();
                return;
            }

            case 35:
                player.setState((byte) cmd[1], cmd[2] == 1);
                advanceCommand();
                return;

            case 36:
            {
                GameCanvas.actors[cmd[1]].setState((byte) cmd[2], cmd[3] == 1);
                advanceCommand();
                return;
            }

            case 37:
            {
                // The actor index is read from variable cmd[1].
                GameCanvas.actors[GameCanvas.TASK_STATES[cmd[1]]].setState((byte) cmd[2],
                        cmd[3] == 1);
                advanceCommand();
                return;
            }

            case 38:
            {
                // Places actor cmd[1] on the ground at (cmd[2], cmd[3]).
                Actor actor;
                (actor = GameCanvas.actors[cmd[1]]).posX = cmd[2];
                actor.baseY = cmd[3];
                actor.posY = actor.baseY;
                advanceCommand();
                return;
            }

            case 39:
            {
                // Sets or clears flag bit cmd[2] on actor cmd[1]; command 41 reads such a bit into
                // a variable.
                GameCanvas.actors[cmd[1]].setFlag(1 << cmd[2], cmd[3] == 1);
                advanceCommand();
                return;
            }

            case 40:
            {
                // Spawns type cmd[2] at (cmd[3], cmd[4]), owned by actor cmd[1] unless that is -1,
                // then revives it at full hp.
                Actor spawned = GameCanvas.spawnObject(cmd[2], 0, null);
                if (cmd[1] != -1) {
                    spawned.owner = GameCanvas.actors[cmd[1]];
                }
                spawned.posX = cmd[3];
                spawned.baseY = cmd[4];
                spawned.posY = spawned.baseY;
                spawned.resetState();
                advanceCommand();
                return;
            }

            case 41:
            {
                GameCanvas.TASK_STATES[cmd[3]] = 0;
                if (GameCanvas.actors[cmd[1]].hasFlag(1 << cmd[2])) {
                    GameCanvas.TASK_STATES[cmd[3]] = 1;
                }
                advanceCommand();
                return;
            }

            case 42: // 移动到指定位置
            {
                // cmd[1] is the actor, cmd[2] the action, cmd[3] the speed divisor and cmd[4],
                // cmd[5] the target; stateTimer 0 makes update apply the action on the first tick.
                Actor actor;
                (actor = GameCanvas.actors[cmd[1]]).targetX = cmd[4];
                actor.targetY = cmd[5];
                actor.moving = true;
                actor.speedDivisor = (byte) cmd[3];
                actor.moveAction = (byte) cmd[2];
                actor.stateTimer = 0;
                if (cmd[6] == 1) {
                    waiting = true;
                    // With cmd[6] == 1 this script waits until the actor reaches its target, and
                    // update() then calls advanceSequence on GameCanvas.actors[moveCallerId].
                    actor.moveCallerId = spawnId;
                    return;
                }
                advanceCommand();
                return;
            }

            case 43:
            {
                // Revives actor cmd[1] and sets bit 8 from cmd[2].
                Actor actor;
                (actor = GameCanvas.actors[cmd[1]]).resetState();
                actor.setFlag(8, cmd[2] == 1);
                advanceCommand();
                return;
            }

            case 45:
                GameCanvas.playTrack(cmd[1], cmd[2]);
                advanceCommand();
                return;

            case 46:
                GameCanvas.stopAllTracks();
                advanceCommand();
                return;

            case 47:
                GameCanvas.replayTrack();
                return;

            case 48:
                waiting = true;
                GameCanvas.beginFadeFromBlack(this);
                return;

            case 49:
                waiting = true;
                GameCanvas.beginFadeToBlack(this);
                return;

            case 50:
                // cmd[3] is the stage, cmd[4] the map, cmd[5] and cmd[6] the entry position, and
                // cmd[7] 1 sets flag 1 on entry; the script goes on after the scene change is
                // requested.
                enterMap(cmd[3], cmd[4], cmd[5], cmd[6], cmd[7] == 1);
                advanceCommand();
                return;

            case 51:
                GameCanvas.getInstance().returnToPalace(true);
                advanceCommand();
                return;

            case 52: // 镜头跟随
                // cmd[2] 0 passes true to followX and followY and any other value passes false; an
                // empty actor slot falls back to the player.
                if (cmd[2] == 0) {
                    GameCanvas.focusObject = GameCanvas.actors[cmd[1]];
                    if (GameCanvas.focusObject == null) {
                        GameCanvas.focusObject = player;
                    }
                    GameCanvas.getInstance().followX(GameCanvas.focusObject.posX, 0, 0, true);
                    GameCanvas.getInstance().followY(GameCanvas.focusObject.posY, 0, 0, true);
                    GameCanvas.getInstance().advanceCamera();
                    advanceCommand();
                    return;
                } else {
                    GameCanvas.focusObject = GameCanvas.actors[cmd[1]];
                    if (GameCanvas.focusObject == null) {
                        GameCanvas.focusObject = player;
                    }
                    GameCanvas.getInstance().followX(GameCanvas.focusObject.posX, 0, 0, false);
                    GameCanvas.getInstance().followY(GameCanvas.focusObject.posY, 0, 0, false);
                    GameCanvas.getInstance().advanceCamera();
                    advanceCommand();
                    return;
                }

            case 53: // 指定角色是否全部死亡
            {
                // The variable in the last element becomes 1 when every listed actor (cmd[1] to
                // the second-to-last, skipping -1 and empty slots) has bit 4; when none are found
                // both counts are 0 and it is 1.
                int deadCount = 0;
                int totalCount = 0;
                GameCanvas.TASK_STATES[cmd[cmd.length - 1]] = 0;
                for (int i = 1; i <= cmd.length - 2; i++) {
                    Actor actor;
                    if (cmd[i] != -1 && (actor = GameCanvas.actors[cmd[i]]) != null) {
                        totalCount++;
                        if (actor.hasFlag(4)) {
                            deadCount++;
                        }
                    }
                }
                if (totalCount == deadCount) {
                    GameCanvas.TASK_STATES[cmd[cmd.length - 1]] = 1;
                }
                advanceCommand();
                return;
            }

            case 54: // 敌人是否全部死亡
            {
                GameCanvas.TASK_STATES[cmd[cmd.length - 1]] = 0;
                int deadCount = 0;
                int totalCount = 0;
                GameCanvas.TASK_STATES[cmd[cmd.length - 1]] = 0;
                // Checks actor slots 1 to actorCount inclusive, skipping slot 0, and counts only
                // enemy sprites (flag 4); no enemies at all also gives 1.
                for (int i = 1; i <= GameCanvas.actorCount; i++) {
                    Actor enemy;
                    if ((enemy = GameCanvas.actors[i]) != null && enemy.spriteData != null
                            && (enemy.spriteData.flags & 4) != 0) {
                        totalCount++;
                        if (enemy.hasFlag(4)) {
                            deadCount++;
                        }
                    }
                }
                if (totalCount == deadCount) {
                    GameCanvas.TASK_STATES[cmd[cmd.length - 1]] = 1;
                }
                advanceCommand();
                return;
            }

            case 55:
                GameCanvas.killEnemies(cmd[1] == 1);
                advanceCommand();
                return;

            case 56:
                GameCanvas.freezeActors();
                advanceCommand();
                return;

            case 57:
                GameCanvas.thawActors();
                advanceCommand();
                return;

            case 58:
                GameCanvas.revealMap(cmd[1] == 1, cmd[2] == 1);
                advanceCommand();
                return;

            case 60:
                // The variable in the last element is 1 when the target cell equals the grid cell,
                // else 0.
                GameCanvas.TASK_STATES[cmd[cmd.length - 1]] = (short)
                        (GameCanvas.targetRow == GameCanvas.gridRow &&
                        GameCanvas.targetCol == GameCanvas.gridCol ? 1 : 0);
                advanceCommand();
                return;

            case 61:
                GameCanvas.targetCol = cmd[1];
                GameCanvas.targetRow = cmd[2];
                advanceCommand();
                return;

            case 62: // 得到物品
            {
                short itemId;
                // Adds cmd[2] of item cmd[1]; cmd[3] 1 shows a notice and waits.
                GameCanvas.addItemStock(itemId = cmd[1], cmd[2], false);
                if (cmd[3] == 1) {
                    waiting = true;
                    GameCanvas.showConfirmDialog(GameCanvas.getInstance(),
                            "\u5F97\u5230", GameCanvas.entries[itemId].name + " " + cmd[2],
                            -1, 1, false, this, null);
                    return;
                }
                advanceCommand();
                return;
            }

            case 63: // 失去物品
            {
                short itemId;
                // Removes cmd[2] of item cmd[1]; cmd[3] 1 shows a notice and waits.
                GameCanvas.removeItemStock(itemId = cmd[1], cmd[2]);
                if (cmd[3] == 1) {
                    waiting = true;
                    GameCanvas.showConfirmDialog(GameCanvas.getInstance(),
                            "\u5931\u53BB", GameCanvas.entries[itemId].name,
                            -1, 1, false, this, null);
                    return;
                }
                advanceCommand();
                return;
            }

            case 64: // 修改属性：assign为1时直接赋值，否则累加
            {
                short slot = cmd[2];
                // cmd[1] == 1 means assign and anything else means add. Slot 0 in add mode goes
                // through heal and is capped at maxHp; slot 2 in add mode goes through gainMp.
                int assign = cmd[1] == 1 ? 1 : 0;
                // Slot 14 changes all six base stats at once; no slot here recalculates the
                // derived stats.
                short amount = cmd[3];
                switch (slot) {
                    case 0:
                        if (assign != 0) {
                            player.hp = amount;
                        } else {
                            player.heal(amount);
                        }
                        break;

                    case 1:
                        if (assign != 0) {
                            player.maxHp = amount;
                        } else {
                            player.maxHp += amount;
                        }
                        break;

                    case 2:
                        if (assign != 0) {
                            player.mp = amount;
                        } else {
                            player.gainMp(amount);
                        }
                        break;

                    case 3:
                        if (assign != 0) {
                            player.maxMp = amount;
                        } else {
                            player.maxMp += amount;
                        }
                        break;

                    case 4:
                        if (assign != 0) {
                            player.level = amount;
                        } else {
                            player.level += amount;
                        }
                        break;

                    case 5:
                        if (assign != 0) {
                            GameCanvas.experience = amount;
                        } else {
                            GameCanvas.experience += amount;
                        }
                        break;

                    case 6:
                        if (assign != 0) {
                            GameCanvas.totalDefense = amount;
                        } else {
                            GameCanvas.totalDefense += amount;
                        }
                        break;

                    case 7:
                        if (assign != 0) {
                            GameCanvas.totalAttack = amount;
                        } else {
                            GameCanvas.totalAttack += amount;
                        }
                        break;

                    case 8:
                        if (assign != 0) {
                            GameCanvas.baseStrength = amount;
                        } else {
                            GameCanvas.baseStrength += amount;
                        }
                        break;

                    case 9:
                        if (assign != 0) {
                            GameCanvas.agility = amount;
                        } else {
                            GameCanvas.agility += amount;
                        }
                        break;

                    case 10:
                        if (assign != 0) {
                            GameCanvas.baseStamina = amount;
                        } else {
                            GameCanvas.baseStamina += amount;
                        }
                        break;

                    case 11:
                        if (assign != 0) {
                            GameCanvas.baseMagic = amount;
                        } else {
                            GameCanvas.baseMagic += amount;
                        }
                        break;

                    case 12:
                        if (assign != 0) {
                            GameCanvas.baseCritRate = amount;
                        } else {
                            GameCanvas.baseCritRate += amount;
                        }
                        break;

                    case 13:
                        if (assign != 0) {
                            GameCanvas.baseLuck = amount;
                        } else {
                            GameCanvas.baseLuck += amount;
                        }
                        break;

                    case 14:
                        if (assign != 0) {
                            GameCanvas.baseStrength = amount;
                            GameCanvas.agility = amount;
                            GameCanvas.baseStamina = amount;
                            GameCanvas.baseMagic = amount;
                            GameCanvas.baseCritRate = amount;
                            GameCanvas.baseLuck = amount;
                        } else {
                            GameCanvas.baseStrength += amount;
                            GameCanvas.agility += amount;
                            GameCanvas.baseStamina += amount;
                            GameCanvas.baseMagic += amount;
                            GameCanvas.baseCritRate += amount;
                            GameCanvas.baseLuck += amount;
                        }
                        break;

                    case 15:
                        if (assign != 0) {
                            GameCanvas.statPoints = amount;
                        } else {
                            GameCanvas.statPoints += amount;
                        }
                        break;

                    case 16:
                        if (assign != 0) {
                            GameCanvas.gold = amount;
                        } else {
                            GameCanvas.gold += amount;
                        }
                        break;
                }
                advanceCommand();
                return;
            }

            case 65:
                // Shakes with strength cmd[1] in mode cmd[2].
                GameCanvas.getInstance().shake(cmd[1], cmd[2]);
                advanceCommand();
                return;

            case 67:
                // Sets the visitedCells entry at cmd[1], cmd[2], cmd[3] from cmd[4].
                GameCanvas.visitedCells[cmd[1]][cmd[2]][cmd[3]] = cmd[4] == 1;
                advanceCommand();
                break;
        }
    }

    public final void advanceCommand() {
        // Moves to the next row and runs it at once, recursing until a row waits; reaching the
        // group's last row pops to the caller instead, the same limit advanceSequence uses.
        waiting = false;
        commandIndex++;
        if (commandIndex < GameCanvas.scripts[sequenceIndex].length - 1) {
            runCommand(GameCanvas.scripts[sequenceIndex][commandIndex]);
        } else {
            popSequence();
        }
    }

    private static boolean compareValues(int a, int operation, int b) {
        // Operations 0 to 5 are <, <=, >, >=, == and !=; any other returns false, so command 3
        // with an unknown operation always jumps.
        switch (operation) {
            case 0:
                if (a < b) {
                    return true;
                }
                return false;

            case 1:
                if (a <= b) {
                    return true;
                }
                return false;

            case 2:
                if (a > b) {
                    return true;
                }
                return false;

            case 3:
                if (a >= b) {
                    return true;
                }
                return false;

            case 4:
                if (a == b) {
                    return true;
                }
                return false;

            case 5:
                if (a != b) {
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    private static short applyOperation(int a, int operation, int b) {
        // Operations: 0 assigns b, 1 and 6 add, 2 subtracts, 3 multiplies, 4 divides, 5 takes the
        // remainder, 7 is abs(b), 8 to 10 are and, or and xor, 11 is ~b, 12 and 13 shift; any
        // other keeps a. b 0 with 4 or 5 throws ArithmeticException.
        int r;
        r = a;
        switch (operation) {
            case 0:
                r = b;
                break;

            case 1:
                r = a + b;
                break;

            case 2:
                r = a - b;
                break;

            case 3:
                r = a * b;
                break;

            case 4:
                r = a / b;
                break;

            case 5:
                r = a % b;
                break;

            case 6:
                r = a + b;
                break;

            case 7:
                r = Math.abs(b);
                break;

            case 8:
                r = a & b;
                break;

            case 9:
                r = a | b;
                break;

            case 10:
                r = a ^ b;
                break;

            case 11:
                r = ~b;
                break;

            case 12:
                r = a << b;
                break;

            case 13:
                r = a >> b;
                break;
        }
        // Results above 32767 throw; results below -32768 pass and are narrowed by the short cast.
        if (r > 32767) {
            throw new NumberFormatException("script");
        } else {
            return (short) r;
        }
    }

    /**
     * Flag 80 or sprite flag 1 hides the actor. Layer 7..9 uses parallax layer offsets instead of
     * the camera.
     */
    public final void render(Graphics g) {
        if (hasFlag(80))
        {
            return;
        } else if ((spriteData.flags & 1) != 0) {
            return;
        }
        // Normal layers draw relative to the camera, with y taken from baseY so that jumps show.
        int x = posX - GameCanvas.getInstance().camX;
        int y = baseY - GameCanvas.getInstance().camY;

        // 按所在图层换算屏幕坐标
        if (layer == 9) {
            x = posX - GameCanvas.bgOffsetHalf;
            y = baseY - GameCanvas.bgOffsetYHalf;
        } else if (layer == 8) {
            x = posX - GameCanvas.bgOffsetThird;
            y = baseY - GameCanvas.bgOffsetYQuarter;
        } else if (layer == 7) {
            x = posX - GameCanvas.bgOffsetQuarter;
            y = baseY - GameCanvas.bgOffsetYQuarter;
        }

        switch (type) {
            // Damage numbers: 0 draws frame 4 alone, a critical adds frame 3 behind the digits,
            // and each digit is one tenth of the image's width.
            case 3:
                if (hp == 0) {
                    drawFrame(g, x - 60, y, 4, false, false);
                    return;
                }
                if (wasHit) {
                    drawFrame(g, x - 60, y, 3, false, false);
                }
                GameCanvas.drawNumber(g, GameCanvas.fxImages[imageIds[0]], String.valueOf(hp),
                        "0123456789", x, y, GameCanvas.fxImages[imageIds[0]].getWidth() / 10,
                        GameCanvas.fxImages[imageIds[0]].getHeight(), 17, 1, 0);
                return;

            default:
                // Enemy sprites and the player get a 24 by 5 px rounded shadow at their ground
                // line while airborne.
                if (((spriteData.flags & 4) != 0 || this == player) && baseY != posY) {
                    // 离地时绘制地面阴影
                    g.setColor(0x48475a);
                    g.fillRoundRect(x - 12, (posY - GameCanvas.getInstance().camY) - 5, 24, 5, 8, 8);
                }
                drawAt(g, x, y, hasFlag(1), false);
                return;
        }
    }

    // 按权重随机选取掉落物
    private int pickDrop()
    {
        // Maps a roll of 0 to 99 to a dropTable slot through randTable: slot 0 gets 60 rolls, slot
        // 1 gets 10, slots 2 and 3 get 4 each, slot 4 gets 1, and the last 21 give no drop. An
        // actor without a dropTable drops nothing.
        if (dropTable == null) {
            return -1;
        }

        int i = 0;
        int sum = 0;
        int weightIndex = 0;
        if (randTable == null) {
            randTable = new byte[100];
            // Fills entries in order: each weight claims that many entries, and after the last
            // weight the index becomes -1 for the rest.
            while (i < 100) {
                randTable[i] = (byte) weightIndex;
                i++;
                sum++;
                if (weightIndex == -1 || sum < DROP_WEIGHTS[weightIndex]) {
                    continue;
                }
                weightIndex++;
                if (weightIndex >= DROP_WEIGHTS.length) {
                    weightIndex = -1;
                }
                sum = 0;
            }
        }
        byte weightedIndex = randTable[GameCanvas.randomRange(0, 99)];
        // A value of -1 means no drop; otherwise it indexes the first five dropTable entries, and
        // the result is an index into entries.
        return weightedIndex != -1 && weightedIndex != Integer.MAX_VALUE
                ? dropTable[weightedIndex] : (short) weightedIndex;
    }

    private static void spawnDrop(Actor source) {
        int dropIdx;
        // Spawns a type 17 drop at the source, with the entry index in hp and, for gold, a count
        // between dropTable[6] and dropTable[7] in mp; it gets a 20 by 20 pickup box and is pulled
        // inside the camera limits.
        if ((dropIdx = source.pickDrop()) < 0) {
            return;
        }
        Actor created;
        (created = GameCanvas.spawnObject(17, GameCanvas.entries[dropIdx].slot, source)).hp = dropIdx;
        if (GameCanvas.entries[dropIdx].slot == 8) {
            // Gold drops (type 8) hold their amount in mp, taken from dropTable slots 6..7.
            created.mp = GameCanvas.randomRange(source.dropTable[6], source.dropTable[7]);
        }
        created.owner = source;
        created.copyPositionFrom(source);
        created.stateId = 0;
        created.onEnter();
        created.bounds = new short[]
                {
                    -10, -10, 10, 10
                };
        // Zero sprite flags mean the drop is drawn, is not solid in moveStep and cannot be hit in
        // checkCollisions.
        created.spriteData.flags = 0;
        if (nearLeftEdge(created.posX)) {
            created.posX = GameCanvas.getInstance().camMinX + 10;
            return;
        }
        if (nearRightEdge(created.posX)) {
            created.posX = GameCanvas.getInstance().camMaxX - 10;
        }
    }

    private void updateDrop() // 掉落物弹出与自动拾取
    {
        // Drop life cycle: pop up (vertVel -20, gravity 3), land and stop, wait for pickup, then
        // go away. The rise peaks about 57 px up after six ticks.
        switch (stateId) {
            case 0:
                vertVel = -20;
                accel = 3;
                // stateId is written directly, not through setState, so these steps never reset
                // stateFrame, which the 300-frame timeout reads.
                stateId = 1;
                break;

            case 1:
                if (baseY >= posY && vertVel > 0) {
                    stopMovement();
                    stateId = 2;
                }
                break;

            case 2:
                if (containsPoint(player.posX, player.baseY, getTriggerBox())) {
                    // Animation 8 is treated as gold: the count in mp is paid as mp * 100.
                    if (getAnimation() == 8) {
                        GameCanvas.addGold(mp * 100);
                        GameCanvas.getInstance().showMessage(new StringBuffer().append("\u5F97\u5230").append(mp).append("\u91D1").toString(),
                                false, true);
                    } else {
                        // When addItemStock returns false a different message is shown, and the
                        // drop is removed either way.
                        if (GameCanvas.addItemStock(hp, 1, false)) {
                            GameCanvas.getInstance().showMessage(new StringBuffer().append("\u5F97\u5230").append(GameCanvas.entries[hp].name).toString(),
                                    false, true);
                        } else {
                            GameCanvas.getInstance().showMessage(new StringBuffer().append(GameCanvas.entries[hp].name).append("\u8FC7\u591A").toString(),
                                    false, true);
                        }
                    }
                    stateId = 4;
                    break;
                }
                if (stateFrame > 300) {
                    stateFrame = 0;
                    stateId = 3;
                }
                break;

            case 3:
                despawn();
                break;

            case 4:
                despawn();
                break;
        }

        // Drops move on their own, without moveStep's map bounds or solid checks.
        velX += slideX;
        posX += velX;
        vertVel += accel;
        baseY += vertVel + velY;
        posY += velY;
        if (baseY >= posY && vertVel > 0) {
            baseY = posY;
        }
    }

    private void stopMovement()
    {
        // Stops only the vertical motion; velX and velY keep their values.
        accel = 0;
        vertVel = 0;
    }

    private void despawn() {
        // Bits 4 and 64: update stops and render hides the actor.
        setFlag(68, true);
    }

    private short[] getTriggerBox()
    {
        // Returns a shared buffer that the next call overwrites.
        boundsBuffer[0] = (short) (bounds[0] + posX);
        boundsBuffer[1] = (short) (bounds[1] + posY);
        boundsBuffer[2] = (short) (bounds[2] + posX);
        boundsBuffer[3] = (short) (bounds[3] + posY);
        return boundsBuffer;
    }

    /**
     * On isometric maps, hitBoxOffsets are used unscaled around an iso point packed as x<<16 | y,
     * with the right edges swapped when facing left; otherwise the offsets are scaled ×4 around
     * the position.
     */
    private short[] getHitBox() {
        // Returns a shared buffer that the next call overwrites.
        short cX,  cY;
        if (GameCanvas.isIsometric) {
            int iso = GameCanvas.toIsoCoord(posX, posY);
            cX = (short) (iso >> 16 & 0xffff);
            cY = (short) (iso & 0xffff);
            scratchBox[0] = (short) (hitBoxOffsets[0] + cX);
            scratchBox[1] = (short) (hitBoxOffsets[1] + cY);
            if (hasFlag(1)) {
                scratchBox[2] = (short) (hitBoxOffsets[3] + cX);
                scratchBox[3] = (short) (hitBoxOffsets[2] + cY);
            } else {
                scratchBox[2] = (short) (hitBoxOffsets[2] + cX);
                scratchBox[3] = (short) (hitBoxOffsets[3] + cY);
            }
        } else {
            scratchBox[0] = (short) ((hitBoxOffsets[0] << 2) + posX);
            scratchBox[1] = (short) ((hitBoxOffsets[1] << 2) + posY);
            scratchBox[2] = (short) ((hitBoxOffsets[2] << 2) + posX);
            scratchBox[3] = (short) ((hitBoxOffsets[3] << 2) + posY);
        }
        return scratchBox;
    }

    private boolean overlaps(short box1[], short box2[]) {
        return overlapsBoxes(box1[0], box1[1], box1[2], box1[3], box2[0], box2[1], box2[2], box2[3]);
    }

    private boolean overlapsActor(Actor other, int halfW, int halfH) {
        return boxesIntersect(posX, baseY, other.posX, other.posY, halfW, halfH);
    }

    private static boolean boxesIntersect(int x1, int y1, int x2, int y2, int halfW, int halfH) {
        // Inclusive test against half-sizes: dx 220 with halfW 220 still counts.
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        if (dy <= halfH && dx <= halfW) return true;
        return false;
    }

    private boolean containsPoint(int x, int y, short[] box) {
        // Edges count as inside; a null box, or an inactive actor, contains nothing.
        if (!inactive && box != null && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1]) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isSameRow(Actor other) {
        // Same row means within 12 px in depth, inclusive.
        int dy = posY - other.posY;
        if (dy < 0) {
            dy = -dy;
        }
        if (dy <= 12)
        {
            return true;
        }
        return false;
    }

    private void copyPositionFrom(Actor other)
    {
        // Also copies the spawn point, so the copy treats the source's spawn as its own.
        posX = other.posX;
        posY = other.posY;
        baseY = other.baseY;
        spawnX = other.spawnX;
        spawnY = other.spawnY;
        spawnBaseY = other.spawnBaseY;
    }

    /**
     * restart forces a restart even when animId is the current one; the non-short-circuit | still
     * evaluates the comparison either way.
     */
    public final void setAnimation(int animId, boolean restart, boolean loop)
    {
        if (restart | animId != frameState[1])
        {
            frameState[1] = animId;
            frameState[3] = (frameState[2] = 0);
            // frameAt gives the first frame of the new animation, and ready stays false until the
            // next advance reports.
            frameState[0] = spriteData.frameAt(frameState[1], frameState[2]);
            ready = false;
            lastFrame = -1;
            // This third parameter is stored into loopAnimation and is passed to spriteData.advance.
            loopAnimation = loop;
            dirty = true;
        }
    }

    public final void refreshFrame()
    {
        // Called once per update: the first call after setAnimation only clears dirty, and later
        // calls advance the animation and set ready.
        if (dirty)
        {
            dirty = false;
            return;
        } else
        {
            ready = spriteData.advance(frameState, loopAnimation);
            return;
        }
    }

    public final void drawAt(Graphics graphics, int x, int y, boolean mirror, boolean preserve)
    {
        if (!hidden)
        {
            drawFrame(graphics, x, y, lastFrame != -1 ? lastFrame : frameState[0], mirror, preserve);
        }
    }

    public final void drawSprite(Graphics graphics, int x, int y, int animId, int anchor, boolean mirror, boolean preserve)
    {
        // Draws an animation without restarting it when it is already playing; a non-zero anchor
        // subtracts GameCanvas.anchorOffset's packed result, x in the high 16 bits (the arithmetic
        // shift keeps its sign) and y in the low 16.
        setAnimation(animId, false, true);
        if (anchor != 0)
        {
            int dxy = GameCanvas.anchorOffset(anchor, Sprite.TRANS_NONE, spriteData.actionData[1 + animId * 5] & 0xff, 1);
            x -= (dxy & 0xffff0000) >> 16;
            y -= dxy & 0xffff;
        }
        drawAt(graphics, x, y, mirror, preserve);
    }

    public final void drawFrame(Graphics graphics, int x, int y, int frameIndex, boolean mirror, boolean preserve)
    {
        if (!hidden)
        {
            spriteData.draw(graphics, imageIds, x, y, frameIndex, mirror, preserve);
        }
    }

    public final int getAnimation()
    {
        return frameState[1];
    }

    private int getAnimStep()
    {
        return frameState[2];
    }

    private int getBodyCoord(int index, boolean flip)
    {
        // Body box coordinate 0 to 3 of the current frame, relative to the origin.
        return spriteData.bodyCoord(frameState[0], index, flip);
    }

    private short[] getAttackBounds(boolean flip)
    {
        // Attack box of the current frame in world space, with y based on baseY so it follows
        // jumps; returns the shared attackBox.
        int frame = frameState[0];
        attackBox[0] = (short) (spriteData.attackCoord(frame, 0, flip) + posX);
        attackBox[1] = (short) (spriteData.attackCoord(frame, 1, flip) + baseY);
        attackBox[2] = (short) (spriteData.attackCoord(frame, 2, flip) + posX);
        attackBox[3] = (short) (spriteData.attackCoord(frame, 3, flip) + baseY);
        return attackBox;
    }

    private short[] getBodyBounds(boolean flip)
    {
        // Body box of the current frame in world space, with y based on baseY; returns the shared
        // bodyBox.
        int frame = frameState[0];
        bodyBox[0] = (short) (spriteData.bodyCoord(frame, 0, flip) + posX);
        bodyBox[1] = (short) (spriteData.bodyCoord(frame, 1, flip) + baseY);
        bodyBox[2] = (short) (spriteData.bodyCoord(frame, 2, flip) + posX);
        bodyBox[3] = (short) (spriteData.bodyCoord(frame, 3, flip) + baseY);
        return bodyBox;
    }

    private boolean overlapsBoxes(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
    {
        // Boxes whose edges only touch do not overlap, a box collapsed to a single point never
        // overlaps, and nothing overlaps while this actor is inactive or hidden.
        if (!inactive && !hidden)
        {
            if ((left1 == right1 && top1 == bottom1) || (left2 == right2 && top2 == bottom2))
            {
                return false;
            }
            if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1)
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public static boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Takes x, y, width and height for each box; edges that touch count as overlap.
        if (y2 + h2 < y1 || y2 > y1 + h1 || x2 + w2 < x1 || x2 > x1 + w1) {
            return false;
        }
        return true;
    }

    private void resetBuffers()
    {
        // Zeroes the animation cursor and dirty; reset calls it.
        frameState[0] = 0;
        frameState[1] = 0;
        frameState[2] = 0;
        frameState[3] = 0;
        dirty = false;
    }
}
