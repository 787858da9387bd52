/**
 * Plain record of entry data. Enabled and visible default to true; every other field starts at
 * zero, null or false.
 */
public final class PlayerData
{

    public PlayerData()
    {

    }
    public byte kind;
    public String name;
    public String info;
    public short cost;
    public byte level;
    public byte stars;
    public short reward;
    public short[] values;
    public byte[] data;
    public short[] offsets;
    public byte[] flags;
    public short timeLimit;
    public byte count;
    public boolean unlocked;
    public boolean selected;
    public boolean enabled = true;
    public boolean visible = true;
}
