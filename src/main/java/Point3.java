public final class Point3
{
    /**
     * Values are truncated to short. w is not set here and stays 0.
     */
    public Point3(int x, int y, int z)
    {
        this.x = (short)x;
        this.y = (short)y;
        this.z = (short)z;
    }
    public short x;
    public short y;
    public short z;
    public short w;
}
