/**
 * Plain record of one building's values; data always starts as five zero bytes.
 */
public final class BuildingData {
    public byte kind;
    public byte layer;
    public byte stage;
    public byte level;
    public byte variant;
    public int x;
    public int y;
    public int width;
    public int height;
    public byte[] data = new byte[5];
    public byte unitX;
    public byte unitY;
    public byte unitZ;
}
