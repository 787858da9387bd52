public final class Point3
{
    /**
     * Values are truncated to short. elapsed is not set here and stays 0.
     */
    public Point3(int x, int y, int z)
    {
        this.duration = (short)x;
        this.y = (short)y;
        this.mpCost = (short)z;
    }
    public short duration;
    public short y;
    public short mpCost;
    public short elapsed;
}
