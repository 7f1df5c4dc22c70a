/**
 * Plain record of one player's values; cards always start as five zero bytes.
 */
public final class BuildingData {
    public byte status;
    public byte heading;
    public byte col;
    public byte row;
    public byte cellHeight;
    public int x;
    public int y;
    public int cash;
    public int savings;
    public byte[] cards = new byte[5];
    public byte academies;
    public byte statusTurns;
    public byte academyCountdown;
}
