public class TileInfo {
    public String label;
    public String tag;
    public int typeId;
    public int flags;
    public int offsetX;
    public int offsetY;
    public int sizeW;
    public int sizeH;
    public String note;
}
