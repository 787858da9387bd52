public final class Point3
{
    /**
     * Values are truncated to short. elapsed is not set here and stays 0.
     */
    public Point3(int duration, int y, int mpCost)
    {
        this.duration = (short)duration;
        this.y = (short)y;
        this.mpCost = (short)mpCost;
    }
    public short duration;
    public short y;
    public short mpCost;
    public short elapsed;
}
