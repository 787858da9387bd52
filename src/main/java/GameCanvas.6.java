/*
 * Keeps the game's shared static state for items, equipment, the PlayerData records, skill
 * cooldowns and images, and fills that state from binary resource streams. The loaders each read a
 * table once into an array indexed by id: entries by item id and mobs by kind. Item counts change
 * through addItemStock and removeItemStock. equipItem and unequipItem end in recalcStats, so the
 * derived stats always follow the equipment. The weapon in slot 0 picks both the player's sprite
 * set and the cooldown row that useSkill, tickCooldowns and currentCooldown work on. Images load
 * lazily into a cache that runs parallel to imageNames3, so loadImageNames must run before
 * loadImage or loadItems.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{

	/**
	 * Resource paths for the loaders; loadItemData reads iPath, loadSkills reads tabinPath and
	 * loadItems reads itbinPath.
	 */
	public static String strPath = "/str";
	public static String binPath = "/bin";
	public static String aPath = "/a";
	public static String sPath = "/s";
	public static String mapPath = "/map";
	public static String iPath="/i";
	public static String tabinPath = "/tabin";
	public static String itbinPath = "/itbin";
	public static String fPath = "/f";
  public XConnection connection;
  public boolean running;
  public boolean paused2;
  public boolean dialogOpen2;
  public boolean inBattle;
  public boolean busy;
  public boolean ended;
  public boolean initialized = false;
  public boolean dirty;
  public static final int borderSize;
  public static int frameCounter3;
  public boolean active;
  public static ObjectList gameData;
  public static int currentStage;
  /**
   * Counters indexed by a PlayerData reward value; updateSkillStates compares them with stars, and
   * activating or applying a record resets its counter to 0.
   */
  public static short equipIds[];
  public String caption2;
  public boolean canContinue;
  public boolean hasPending;
  public boolean hasArmor;
  public int itemCount;
  public int cursorX;
  public int cursorY;
  /**
   * Read by the overview's shared cursor and battle logic elsewhere; nothing in this class writes
   * it.
   */
  public Actor battleActor;
  public static final String commandNames[];
  public static final int commandCount;
  public static final short animStartA[];
  public static Image fxImages[];
  /**
   * Indexed by currentStage; equipItem and unequipItem swap the player's entry when the weapon
   * changes.
   */
  public static SpriteSet spriteSets[];
  public static Actor actors[];
  public static int activeCount;
  public static String imageNames[];
  public static String imageNames2[];
  /**
   * Filled by loadItemData as rows of equal length, each value an unsigned byte widened to short.
   */
  public static short imageIndexByLevel[][];
  /**
   * Queue of PlayerData records added by enqueueSkill; it stays null until the first enqueue.
   */
  public static ObjectList actorList;
  /**
   * Set by recalcStats to level squared plus three times level plus 40.
   */
  public static int bonusB;
  public static int attackBonus;
  public static int bonusD;
  public static int bonusAttack;
  public static int bonusDefense;
  public static short atkBase;
  public static short agility;
  public static short baseSpeed;
  public static short baseMagic;
  public static short bonusAtk;
  public static short agiBonus;
  public static short accessorySpeed;
  public static short accessoryMagic;
  /**
   * Raised by applySkill by a record's timeLimit, and held to a ceiling by addGold.
   */
  public static int dialogFrame;
  /**
   * Indexed by equipment slot; index 0 is the weapon that cooldownsForWeapon and the sprite choice
   * read.
   */
  public static Event equippedItems[];
  /**
   * Two quick-use item ids: index 0 for a slot-7 item with an hp value, index 1 for any other
   * slot-7 item.
   */
  public static short consumableSlots[];
  public static PlayerData mobs[];
  public static Event entries[];
  /**
   * Rows are weapon groups and columns are the four skills; w counts up towards x, and z is the mp
   * cost.
   */
  public static Point3 cooldowns[][];
  /**
   * Cache indexed like imageNames3; a null entry means not loaded yet or released.
   */
  public static Image images[];
  public static String imageNames3[];
  public static byte indexTable[];

  /**
   * Reads the "/i" table: two name lists, each a short count followed by UTF names cut before
   * their first dot, then a short row count, a byte column count and one unsigned byte per cell.
   * An IOException part way leaves the arrays filled only up to that point.
   */
  private static void loadItemData()
  {
    DataInputStream datainputstream;
    int i;
    datainputstream = openResource(iPath);
    try {
			// Each name is expected to carry an extension, since the substring ends at
			// indexOf('.'); for "hero.png" this keeps "hero".
			imageNames = new String[i = datainputstream.readShort()];
			for (int j = 0; j < i; j++) {
				imageNames[j] = datainputstream.readUTF();
				imageNames[j] = imageNames[j].substring(0,
						imageNames[j].indexOf('.'));
			}

			imageNames2 = new String[i = datainputstream.readShort()];
			for (int k = 0; k < i; k++) {
				imageNames2[k] = datainputstream.readUTF();
				imageNames2[k] = imageNames2[k].substring(0,
						imageNames2[k].indexOf('.'));
			}

			// Every row gets the same width, byte0, which is read once before the rows.
			imageIndexByLevel = new short[i = datainputstream.readShort()][];
			byte byte0;
			byte0 = datainputstream.readByte();
			for (int l = 0; l < i; l++) {
				imageIndexByLevel[l] = new short[byte0];
				for (int j1 = 0; j1 < byte0; j1++) {
					imageIndexByLevel[l][j1] = (short) datainputstream
							.readUnsignedByte();
				}
			}

		} catch (IOException _ex) {

		}
    try {
      datainputstream.close();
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
  public static void useSkill(int i)
  {
    Point3 point3;
    if(isCooldownReady(point3 = cooldownsForWeapon()[i]))
    {
      if(i == 0)
        Actor.player.changeState((byte)17);
      else
      if(i == 1)
        Actor.player.changeState((byte)20);
      else
      if(i == 2)
        Actor.player.changeState((byte)19);
      else
      if(i == 3)
        Actor.player.changeState((byte)21);
      // Restarting w at 0 makes the skill wait x ticks of tickCooldowns again; for example, with x
      // = 30, mp 40 and cost z = 30, one use leaves mp at 10 and needs 30 ticks before reuse.
      point3.w = 0;
      Actor.player.mp -= cooldownsForWeapon()[i].z;
    }
  }

  // A skill is ready when no other skill is running, the player has the mana and the cooldown has run out.
  private static boolean isCooldownReady(Point3 point3)
  {
    Point3 point3_1;
    // currentCooldown is non-null while any of the four skill states is running, so only one skill
    // can be active at once.
    if((point3_1 = currentCooldown()) == null && Actor.player.mp >= point3.z && point3.w >= point3.x)
      return true;
    return false;
  }

  /**
   * Advances only the current weapon's row, one step per call, and stops each entry at its x; rows
   * of other weapons do not progress meanwhile.
   */
  public static void tickCooldowns()
  {
    Point3[] point3s = cooldownsForWeapon();
    for(int i = 0; i < point3s.length; i++)
    {
      if(point3s[i].w < point3s[i].x)
      {
        point3s[i].w++;
      }
      
    }

  }

  /**
   * Sets w to 0 in every row, so after a weapon change all skills start their full wait.
   */
  private static void resetCooldowns()
  {
    for(int i = 0; i < cooldowns.length; i++)
    {
      for(int k = 0; k < cooldowns[i].length; k++)
        cooldowns[i][k].w = 0;

    }

  }

  /**
   * Returns the cooldown of the skill whose state the player is in, or null when the player is in
   * none of states 17, 19, 20 or 21.
   */
  public static Point3 currentCooldown()
  {
    Point3[] point3s = cooldownsForWeapon();
    if(Actor.player.stateId == 21)
      return point3s[3];
    if(Actor.player.stateId == 20)
      return point3s[1];
    if(Actor.player.stateId == 19)
      return point3s[2];
    if(Actor.player.stateId == 17)
      return point3s[0];
    else
      return null;
  }

  // Each weapon has its own set of skill cooldowns.
  private static Point3[] cooldownsForWeapon()
  {
    Event event;
    // Weapon ids 9, 10, 13 and 14 select rows 1 to 4; no weapon or any other id uses row 0.
    if((event = equippedItems[0]) == null)
      return cooldowns[0];
    if(event.id == 9)
      return cooldowns[1];
    if(event.id == 10)
      return cooldowns[2];
    if(event.id == 13)
      return cooldowns[3];
    if(event.id == 14)
      return cooldowns[4];
    else
      return cooldowns[0];
  }

  public static boolean addGold(int i)
  {
    if(dialogFrame == 999999)
      return false;
    dialogFrame += i;
    if(dialogFrame <= 999999)
      dialogFrame = 999999;
    return true;
  }

  /**
   * Adds the record only when checkSkillRequirements passes; with count used as the group, at most
   * one queued record per group gets in.
   */
  private static boolean enqueueSkill(PlayerData playerdata)
  {
    if(actorList == null)
      actorList = new ObjectList();
    if(checkSkillRequirements(playerdata, playerdata.count, -1))
    {
      actorList.add(playerdata);
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Needs actorList to exist, so it must follow at least one enqueueSkill call; an empty queue
   * gives null.
   */
  public static PlayerData lastQueuedSkill()
  {
    int i;
    if((i = actorList.size - 1) < 0)
      return null;
    PlayerData playerdata;
    return playerdata = (PlayerData)actorList.get(i);
  }

  /**
   * Removes only the first queued record whose kind matches, then stops scanning.
   */
  private static boolean removeSkill(byte byte0)
  {
    for(int i = 0; i < actorList.size; i++)
    {
      PlayerData playerdata;
      if((playerdata = (PlayerData)actorList.get(i)).kind == byte0)
      {
        actorList.removeAt(i);
        break;
      }
    }

    return false;
  }

  public static boolean clearSkillQueue()
  {
    actorList.clear();
    return true;
  }

  /**
   * Copies the queue into a new array in queue order, so changes to the array do not touch
   * actorList.
   */
  public static PlayerData[] queuedSkills()
  {
    PlayerData aplayerdata[] = new PlayerData[actorList.size];
    for(int i = 0; i < actorList.size; i++)
      aplayerdata[i] = (PlayerData)actorList.get(i);

    return aplayerdata;
  }

  /**
   * The item is equipped before the cap applies, and the count is held at 99; for example, 95 plus
   * 10 stores 99 and returns false.
   */
  public static boolean addItemStock(int i, int j, boolean flag)
  {
    entries[i].count += j;
    if(flag)
      equipItem(entries[i]);
    if(entries[i].count > 99)
    {
      entries[i].count = 99;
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
  public static boolean removeItemStock(int i, int j)
  {
    if(entries[i].count == 0)
      return false;
    entries[i].count -= j;
    if(entries[i].count <= 0)
    {
      entries[i].count = 0;
      if(entries[i].isEquipment())
        unequipItem(entries[i]);
      entries[i].equipped = false;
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
  public static boolean useRestorative(Event event)
  {
    if(event.slot != 7)
      return false;
    if(Actor.player.hp == Actor.player.maxHp && event.hpValue > 0)
      return false;
    if(Actor.player.mp == Actor.player.maxMp && event.mpValue > 0)
      return false;
    if(event.count <= 0)
    {
      return false;
    } else
    {
      // The count is lowered here directly rather than through removeItemStock, so reaching 0 does
      // not clear the quick slot in consumableSlots.
      event.count--;
      Actor.player.heal(event.hpValue);
      Actor.player.gainMp(event.mpValue);
      return true;
    }
  }

  public static boolean equipItem(Event event)
  {
    // Slot-7 items are not worn; equipping one only assigns it to a quick-use slot and leaves
    // stats unchanged.
    if(event.slot == 7)
    {
      if(event.hpValue != 0)
        consumableSlots[0] = (short)event.id;
      else
        consumableSlots[1] = (short)event.id;
      return true;
    }
    if(!event.isEquipment())
      return false;
    // Clears the equipped flag on any other item sharing this slot, so each slot holds at most one
    // equipped item.
    for(int i = 0; i < entries.length; i++)
      if(entries[i].equipped && entries[i].slot == event.slot)
        entries[i].equipped = false;

    if(event.slot == 0)
    {
      equippedItems[0] = event;
      // the weapon decides which sprite set the player is drawn with
      int i = 5;
      // Ids 3 and 4 share set 8, and any id not listed keeps the default set 5.
      if(event.id == 1)
        i = 6;
      else
      if(event.id == 5)
        i = 7;
      else
      if(event.id == 3 || event.id == 4)
        i = 8;
      else if(event.id == 7)
        i = 10;
      else if(event.id == 8)
        i = 9; 
      // Sprite sets are swapped only when the weapon needs a different one, so re-equipping an
      // equivalent weapon skips the reload.
      if(currentStage != i)
      {
        // The old set's second image is released before the set itself is unloaded, while
        // spriteSets[currentStage] still refers to the old set.
        releaseImage2(spriteSets[currentStage].imageIds[1]);
        unloadSpriteSet(currentStage);
        currentStage = i;
        SpriteSet spriteset = loadSpriteSet(i);
        Actor.player.loadFrames(i);
        Actor.player.type = i;
        Actor.player.spriteData = spriteset;
        // The weapon change may change the cooldown row, so every row restarts from 0.
        resetCooldowns();
        System.gc();
      }
    } else
    {
      equippedItems[event.slot] = event;
    }
    event.equipped = true;
    recalcStats();
    return true;
  }

  /**
   * Taking off the weapon returns the player to the default sprite set 5. recalcStats runs even
   * when the item was not equipped.
   */
  public static boolean unequipItem(Event event)
  {
    if(event.equipped)
    {
      if(event.slot == 0 && currentStage != 5)
      {
        unloadSpriteSet(currentStage);
        currentStage = 5;
        SpriteSet spriteset = loadSpriteSet(5);
        // Clears the cached effect image at the player's second frame index before the default
        // frames load.
        fxImages[Actor.player.frameIndices[1]] = null; 
        Actor.player.loadFrames(5);
        Actor.player.spriteData = spriteset;
        System.gc();
      }
      event.equipped = false;
      equippedItems[event.slot] = null;
    }
    recalcStats();
    return true;
  }

  /**
   * Sums four values over the equipped items and combines them with the base and bonus statics.
   * For example, an hpValue total of 12, atkBase 3, bonusAtk 1 and bonusAttack 0 give attackBonus
   * 12 + 40 = 52. A maxHpValue total of 2 with baseSpeed 3 and accessorySpeed 0 gives maxHp 1000 +
   * 5 * 20 = 1100.
   */
  public static void recalcStats()
  {
    int i = 0;
    int k = 0;
    int i1 = 0;
    int j1 = 0;
    for(int l = 0; l < equippedItems.length; l++)
      if(equippedItems[l] != null)
      {
        i += equippedItems[l].hpValue;
        k += equippedItems[l].mpValue;
        i1 += equippedItems[l].maxHpValue;
        j1 += equippedItems[l].maxMpValue;
      }

    attackBonus = i + (atkBase + bonusAtk) * 10 + bonusAttack;
    // Speed adds a quarter point each with integer division, so speeds 0 to 3 add nothing.
    bonusD = k + (agility + agiBonus) * 5 + (baseSpeed + accessorySpeed) / 4 + bonusDefense;
    Actor.player.maxHp = 1000 + (i1 + baseSpeed + accessorySpeed) * 20;
    Actor.player.maxMp = 100 + (j1 + baseMagic + accessoryMagic) * 10;
    // At level 5 this gives 25 + 15 + 40 = 80.
    bonusB = Actor.player.level * Actor.player.level + 3 * Actor.player.level + 40;
  }

  /**
   * Despite the parameter, this matches the item id, not the slot, and counts only owned items.
   */
  public static boolean hasItemOfType(int i)
  {
    for(int j = 0; j < entries.length; j++)
    {
      Event event;
      if((event = entries[j]).count > 0 && event.id == i)
        return true;
    }

    return false;
  }

  /**
   * Returns owned items in slot i; with flag set, only those currently equipped.
   */
  public static Event[] itemsOfType(int i, boolean flag)
  {
    ObjectList objectlist = new ObjectList();
    for(int j = 0; j < entries.length; j++)
    {
      Event event;
      if((event = entries[j]).count > 0)
      {
        if(flag)
        {
          if(event.slot == i && event.equipped)
            objectlist.add(event);
        } else
        if(event.slot == i)
          objectlist.add(event);
      }
    }

    Event aevent[] = new Event[objectlist.size];
    objectlist.copyInto(aevent);
    return aevent;
  }

  public static Event[] ownedItems()
  {
    ObjectList objectlist = new ObjectList();
    for(int i = 0; i < entries.length; i++)
    {
      Event event;
      if((event = entries[i]).count > 0)
        objectlist.add(event);
    }

    Event aevent[] = new Event[objectlist.size];
    objectlist.copyInto(aevent);
    return aevent;
  }

  /**
   * With flag true it lists owned equipment; with false, owned items that are not equipment.
   */
  public static Event[] itemsEquipped(boolean flag)
  {
    ObjectList objectlist = new ObjectList();
    for(int i = 0; i < entries.length; i++)
    {
      Event event;
      if((event = entries[i]).count > 0)
        if(flag)
        {
          if(event.isEquipment())
            objectlist.add(event);
        } else
        if(!event.isEquipment())
          objectlist.add(event);
    }

    Event aevent[] = new Event[objectlist.size];
    objectlist.copyInto(aevent);
    return aevent;
  }

  /**
   * Mode 4 lists the given item ids in order and skips -1. The other modes scan all items with a
   * nonzero price: 0 takes all, 1 takes non-weapon equipment, 2 takes weapons, and 3 takes slots 6
   * and 7. Any other mode gives an empty array.
   */
  public static final Event[] itemsFromSlots(int i, short aword0[])
  {
    ObjectList objectlist = new ObjectList();
    if(i == 4)
    {
      for(int j = 0; j < aword0.length; j++)
        if(aword0[j] != -1)
          objectlist.add(entries[aword0[j]]);

    } else
    {
      for(int k = 0; k < entries.length; k++)
      {
        Event event;
        if((event = entries[k]).price == 0)
          continue;
        switch(i)
        {
        case 0:
          objectlist.add(event);
          break;

        case 1:
          if(event.isEquipment() && event.slot != 0)
            objectlist.add(event);
          break;

        case 2:
          if(event.slot == 0)
            objectlist.add(event);
          break;

        case 3:
          if(event.slot == 6 || event.slot == 7)
            objectlist.add(event);
          break;
        }
      }

    }
    Event aevent[] = new Event[objectlist.size];
    objectlist.copyInto(aevent);
    return aevent;
  }

  /**
   * Kills every active actor whose sprite set has flag bit 4; actors carrying flag 0x100 are
   * spared unless flag is true.
   */
  public static void updateActors(boolean flag)
  {
    for(int i = 0; i < activeCount; i++)
    {
      Actor actor;
      if((actor = actors[i]) == null)
        continue;
      if(actor.spriteData != null && (actor.spriteData.flags & 4) != 0 && ((actor.flags & 0x100) == 0 || flag))
        actor.kill();
    }

  }

  /**
   * Locks the same actors that updateActors would target, regardless of their own flags;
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
   * True only when gameData holds at least one actor and every one of them has hp at or below 0;
   * an empty list gives false.
   */
  private static boolean allHeroesDown()
  {
    int i = 0;
    for(int j = 0; j < gameData.size; j++)
    {
      Actor actor;
      if((actor = (Actor)gameData.get(j)).hp <= 0)
        i++;
    }

    if(i == gameData.size && i > 0)
      return true;
    else
      return false;
  }

  /**
   * Loads only once, since mobs stays non-null after the first call. The first unsigned byte gives
   * the length of a header that is skipped. Each record holds name, info, cost, level, stars,
   * reward and timeLimit, then two groups of three pairs, a count byte and a visible byte.
   */
  private static void loadSkills()
  {
    if(mobs != null)
      return;
    try
    {
      DataInputStream datainputstream;
      long l = (datainputstream = openResource(tabinPath)).readUnsignedByte();
      datainputstream.skip(l);
      int count;
      mobs = new PlayerData[count = datainputstream.readUnsignedShort()];
      for(byte byte1 = 0; byte1 < count; byte1++)
      {
        PlayerData playerdata;
        (playerdata = new PlayerData()).kind = byte1;
        playerdata.name = datainputstream.readUTF();
        playerdata.info = datainputstream.readUTF();
        playerdata.cost = datainputstream.readShort();
        playerdata.level = datainputstream.readByte();
        playerdata.stars = datainputstream.readByte();
        playerdata.reward = datainputstream.readShort();
        playerdata.timeLimit = datainputstream.readShort();
        // up to three entries; a stored id of 0 marks an empty one
        ObjectList objectlist = new ObjectList();
        ObjectList objectlist1 = new ObjectList();
        for(int i = 0; i < 3; i++)
        {
          // Ids are stored one higher, so stored 0 becomes -1 and is dropped; the arrays below
          // hold only the present pairs, in file order.
          short word0 = (short)(datainputstream.readShort() - 1);
          byte byte3 = datainputstream.readByte();
          if(word0 >= 0)
          {
            objectlist.add(new Short(word0));
            objectlist1.add(new Byte(byte3));
          }
        }

        // values and data are parallel: the item ids and amounts that updateSkillStates checks and
        // applySkill removes.
        playerdata.values = new short[objectlist.size];
        playerdata.data = new byte[objectlist.size];
        for(int j = 0; j < objectlist.size; j++)
        {
          playerdata.values[j] = (short)objectlist.intAt(j);
          playerdata.data[j] = (byte)objectlist1.intAt(j);
        }

        ObjectList objectlist2 = new ObjectList();
        ObjectList objectlist3 = new ObjectList();
        for(int k = 0; k < 3; k++)
        {
          short word1 = (short)(datainputstream.readShort() - 1);
          byte byte5 = datainputstream.readByte();
          if(word1 >= 0)
          {
            objectlist2.add(new Short(word1));
            objectlist3.add(new Byte(byte5));
          }
        }

        // offsets and flags are parallel: the item ids and amounts that applySkill grants.
        playerdata.offsets = new short[objectlist2.size];
        playerdata.flags = new byte[objectlist2.size];
        for(int i1 = 0; i1 < objectlist2.size; i1++)
        {
          playerdata.offsets[i1] = (short)objectlist2.intAt(i1);
          playerdata.flags[i1] = (byte)objectlist3.intAt(i1);
        }

        // count serves as the group key for skillsOfType and for the one-per-group rule in
        // checkSkillRequirements.
        playerdata.count = datainputstream.readByte();
        playerdata.visible = datainputstream.readByte() == 1;
        mobs[byte1] = playerdata;
      }

      datainputstream.close();
      indexTable = null;
      System.gc();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * With flag true it returns every record in group i. With false it returns only records that are
   * enabled and not yet unlocked, the ones still available to take.
   */
  public static PlayerData[] skillsOfType(int i, boolean flag)
  {
    ObjectList objectlist = new ObjectList();
    if(flag)
    {
      for(int j = 0; j < mobs.length; j++)
      {
        PlayerData playerdata;
        if((playerdata = mobs[j]).count == i)
          objectlist.add(playerdata);
      }

    } else
    {
      for(int k = 0; k < mobs.length; k++)
      {
        PlayerData playerdata1;
        if((playerdata1 = mobs[k]).enabled && !playerdata1.unlocked && playerdata1.count == i)
          objectlist.add(playerdata1);
      }

    }
    PlayerData aplayerdata[] = new PlayerData[objectlist.size];
    for(int l = 0; l < aplayerdata.length; l++)
      aplayerdata[l] = (PlayerData)objectlist.get(l);

    return aplayerdata;
  }

  /**
   * Gives the record's position within its group from skillsOfType, or -1 when no record of that
   * kind is in the group.
   */
  public static int indexOfSkill(PlayerData playerdata)
  {
    PlayerData aplayerdata[] = skillsOfType(playerdata.count, true);
    for(int i = 0; i < aplayerdata.length; i++)
      if(aplayerdata[i].kind == playerdata.kind)
        return i;

    return -1;
  }

  /**
   * Marks the record unlocked even when enqueueSkill refused it, and restarts its reward counter.
   */
  public static boolean activateSkill(PlayerData playerdata)
  {
    enqueueSkill(playerdata);
    playerdata.unlocked = true;
    playerdata.selected = false;
    equipIds[playerdata.reward] = 0;
    equipIds[playerdata.reward] = 0;
    return true;
  }

  public static boolean deactivateSkill(PlayerData playerdata)
  {
    removeSkill(playerdata.kind);
    mobs[playerdata.kind].unlocked = false;
    equipIds[playerdata.reward] = 0;
    return true;
  }

  /**
   * Applies the first record of group i that is enabled, selected and unlocked; it returns true
   * whether or not one was found.
   */
  public static boolean activateFirstReady(int i)
  {
    PlayerData aplayerdata[] = skillsOfType(i, true);
    PlayerData playerdata = null;
    for(int j = 0; j < aplayerdata.length; j++)
    {
      PlayerData playerdata1;
      if((playerdata1 = aplayerdata[j]).enabled && playerdata1.selected && playerdata1.unlocked)
      {
        playerdata = playerdata1;
        break;
      }
    }

    if(playerdata != null)
      applySkill(playerdata);
    return true;
  }

  /**
   * Moves a finished record to done. It clears unlocked, lets visible decide whether the record
   * stays offered, removes it from the queue, takes away the required items, adds timeLimit to
   * dialogFrame and grants the reward items without equipping them.
   */
  public static boolean applySkill(PlayerData playerdata)
  {
    playerdata.selected = true;
    playerdata.unlocked = false;
    equipIds[playerdata.reward] = 0;
    if(!playerdata.visible)
      playerdata.enabled = false;
    else
      playerdata.enabled = true;
    removeSkill(playerdata.kind);
    for(int i = 0; i < playerdata.values.length; i++)
      removeItemStock(playerdata.values[i], playerdata.data[i]);

    dialogFrame += playerdata.timeLimit;
    for(int j = 0; j < playerdata.offsets.length; j++)
      addItemStock(playerdata.offsets[j], playerdata.flags[j], false);

    return true;
  }

  /**
   * A record fails when any queued record shares group i, or, while scanning a non-empty queue,
   * when the record is disabled or the player's level is below its cost. With an empty queue the
   * loop does not run and the check passes. When j is not -1, the result is also stored as 1 or 0
   * in animStartA[j].
   */
  private static boolean checkSkillRequirements(PlayerData playerdata, int i, int j)
  {
    boolean flag = true;
    for(int k = 0; k < actorList.size; k++)
    {
      PlayerData playerdata1;
      if((playerdata1 = (PlayerData)actorList.get(k)).count == i || !playerdata.enabled || Actor.player.level < playerdata.cost)
      {
        flag = false;
        break;
      }
    }

    if(j != -1)
      animStartA[j] = (short)(flag ? 1 : 0);
    return flag;
  }

  public static boolean hasActiveSkill(int i)
  {
    PlayerData aplayerdata[] = skillsOfType(i, true);
    for(int j = 0; j < aplayerdata.length; j++)
    {
      PlayerData playerdata;
      if((playerdata = aplayerdata[j]).unlocked)
        return true;
    }

    return false;
  }

  public static PlayerData activeSkill(short word0)
  {
    PlayerData playerdata = null;
    PlayerData aplayerdata[] = skillsOfType(word0, true);
    for(int i = 0; i < aplayerdata.length; i++)
    {
      PlayerData playerdata1;
      if((playerdata1 = aplayerdata[i]).enabled && playerdata1.selected && playerdata1.unlocked)
      {
        playerdata = playerdata1;
        break;
      }
    }

    return playerdata;
  }

  /**
   * Marks unlocked, enabled records as selected once their goal is met. Level-0 records need
   * equipIds[reward] to reach stars; for example, stars 3 passes at a counter of 3. Level-1
   * records need every required item count to be at least its amount in data.
   */
  private static void updateSkillStates()
  {
    for(int i = 0; i < mobs.length; i++)
    {
      PlayerData playerdata;
      if((playerdata = mobs[i]).unlocked && playerdata.enabled && !playerdata.selected)
        if(playerdata.level == 0)
        {
          if(equipIds[playerdata.reward] >= playerdata.stars)
            playerdata.selected = true;
        } else
        if(playerdata.level == 1)
        {
          boolean flag = true;
          for(int j = 0; j < playerdata.values.length; j++)
          {
            Event event;
            if((event = entries[playerdata.values[j]]).count < playerdata.data[j])
              flag = false;
          }

          if(flag)
            playerdata.selected = true;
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
      DataInputStream datainputstream;
      int i = (datainputstream = openResource(itbinPath)).readUnsignedByte();
      for(int j = 0; j < i; j++)
        datainputstream.readByte();

      entries = new Event[i = datainputstream.readUnsignedShort()];
      for(byte byte0 = 0; byte0 < i; byte0++)
      {
        Event event;
        (event = new Event()).id = byte0;
        event.name = datainputstream.readUTF();
        event.description = datainputstream.readUTF();
        event.rank = datainputstream.readByte();
        event.slot = datainputstream.readByte();
        event.grade = datainputstream.readByte();
        event.hpValue = datainputstream.readShort();
        event.mpValue = datainputstream.readShort();
        event.maxHpValue = datainputstream.readShort();
        event.maxMpValue = datainputstream.readShort();
        event.effect = datainputstream.readShort();
        event.effectTime = datainputstream.readShort();
        // A price of 0 keeps the item out of every itemsFromSlots listing except mode 4.
        event.price = datainputstream.readUnsignedShort();
        entries[byte0] = event;
      }

      datainputstream.close();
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
    cooldowns = (Point3[][]) null;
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
    DataInputStream datainputstream = openResource("/in");
    int i;
    try {
			imageNames3 = new String[i = datainputstream.readUnsignedShort()];
			images = new Image[i];
			for (int j = 0; j < i; j++) {
				imageNames3[j] = datainputstream.readUTF();
				imageNames3[j] = imageNames3[j].substring(0, imageNames3[j]
						.indexOf('.'));
			}
			datainputstream.close();
		}catch(IOException e){
			
		}
  }

  /**
   * Fills width j times height k pixels with the one ARGB value i; for example, 4 by 2 gives 8
   * pixels. The alpha channel is kept because the processAlpha argument is true.
   */
  public static Image createSolidImage(int i, int j, int k)
  {
    int ai[] = new int[j * k];
    for(int l = ai.length - 1; l > -1; l--)
      ai[l] = i;

    Image image = Image.createRGBImage(ai, j, k, true);
    return image;
  }

  // Images are loaded on first use and cached.
  public static Image loadImage(int i)
  {
    if(images[i] == null)
    {
      try
      {
        // Names were stored without extension, so the resource path is "/" plus that name; after
        // an IOException the slot stays null, null is returned, and the next call tries again.
        images[i] = Image.createImage("/" + imageNames3[i]);
      }
      catch(IOException _ex)
      {
        String s = "!!! " + imageNames3[i];
      }
    }
    return images[i];
  }

  private static void preloadImages(int ai[])
  {
    for(int i = 0; i < ai.length; i++)
      loadImage(ai[i]);

  }

  /**
   * Only clears cache entries; a later loadImage call reads the same image again from its
   * resource.
   */
  private static void releaseImages(int ai[])
  {
    for(int i = 0; i < ai.length; i++)
      images[ai[i]] = null;

  }

  public static void releaseImage(int i)
  {
    images[i] = null;
  }

  private static void releaseAllImages()
  {
    for(int i = 0; i < images.length; i++)
      images[i] = null;

  }
}
