/**
 * Plain record of entry data. Enabled and repeatable default to true; every other field starts at
 * zero, null or false.
 */
public final class PlayerData
{

    public PlayerData()
    {

    }
    public byte id;
    public String name;
    public String info;
    public short requiredLevel;
    public byte goalType;
    public byte targetCount;
    public short targetType;
    public short[] requiredItems;
    public byte[] requiredCounts;
    public short[] rewardItems;
    public byte[] rewardCounts;
    public short rewardGold;
    public byte group;
    public boolean accepted;
    public boolean goalMet;
    public boolean enabled = true;
    public boolean repeatable = true;
}
