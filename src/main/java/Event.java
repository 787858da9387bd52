/**
 * Item definition record, one per entry of the /itbin table (GameCanvas.entries, indexed by id).
 * The same record serves as the inventory stock (count, equipped, upgradeLevel) and as the worn
 * equipment (GameCanvas.equippedItems, indexed by slot).
 *
 * loadItems reads, in stream order: name, description, icon (byte), slot (byte), requiredLevel
 * (byte), attack, defense, stamina, magic, crit, luck (six shorts) and price (unsigned short);
 * id is the table index. For consumables (slot 7) attack is the HP and defense the MP restored.
 */
public final class Event
{
    public Event()
    {

    }

    /** Index in GameCanvas.entries; saved games refer to items by it. */
    public int id;
    public String name;
    public String description;

    /** Tile in image 16 (item sheet); tiles 99 and 100 are the equipped mark and the empty cell. */
    public byte icon;

    /**
     * 0 weapon (also picks the player's sprite set), 1..5 other equipment, 6 other items,
     * 7 consumable (quick-use slots), 8 gold drop.
     */
    public byte slot;

    /** Player level needed to equip the item. */
    public byte requiredLevel;

    /** Attack bonus; HP restored for a consumable. */
    public short attack;

    /** Defense bonus; MP restored for a consumable. */
    public short defense;

    /** Stamina bonus, turned into max HP by recalcStats. */
    public short stamina;

    /** Magic bonus, turned into max MP by recalcStats. */
    public short magic;

    public short crit;
    public short luck;

    /** Shop price; 0 keeps the item out of shop listings and makes it unsellable. */
    public int price;

    /** Number owned, capped at 99 by addItemStock. Saved. */
    public short count;

    /** Worn by the player. Saved, so the flags match equippedItems after loading. */
    public boolean equipped;

    /** Weapon upgrade level, 7 at most. Not loaded from /itbin; saved. */
    public byte upgradeLevel;

    /**
     * Wearable items occupy one of the six equipment slots 0..5 (equippedItems is indexed by
     * slot); slots 6 and 7 are carried only.
     */
    public boolean isEquipment()
    {
        return slot >= 0 && slot <= 5;
    }

    /**
     * Returns a detached copy, so a caller can overwrite count (for example with a reward amount)
     * without changing the table entry.
     */
    public Event copy()
    {
        Event e = new Event();
        e.id = id;
        e.name = name;
        e.description = description;
        e.icon = icon;
        e.slot = slot;
        e.requiredLevel = requiredLevel;
        e.attack = attack;
        e.defense = defense;
        e.stamina = stamina;
        e.magic = magic;
        e.crit = crit;
        e.luck = luck;
        e.price = price;
        e.count = count;
        e.equipped = equipped;
        e.upgradeLevel = upgradeLevel;
        return e;
    }
}
