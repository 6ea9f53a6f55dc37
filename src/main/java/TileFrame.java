/*
 * Draws one frame of a map tile as a set of rectangular parts, each cut from an image in the map's
 * image table. It also reports the frame's box. Images that are not loaded yet are loaded through
 * the map the first time a part needs them.
 */
import javax.microedition.lcdui.Graphics;

public class TileFrame {
    public byte partCount;
    public int[] partImage;
    public int[] partX;
    public int[] partY;
    public int[] partWidth;
    public int[] partHeight;
    public int[] partClipX;
    public int[] partClipY;
    public byte collisionType;
    public int boxWidth;
    public int boxHeight;
    public int boxX;
    public int boxY;
    TileMap map;
    
    public TileFrame(TileMap map) {
        this.map = map;
    }
    
    public void draw(Graphics g, int worldX, int worldY) {
        for (int i = 0; i < partCount; ++i) {
            // only parts overlapping the 240x320 screen are drawn
            if (worldX + partX[i] + partWidth[i] >= 0) {
                if (worldX + partX[i] <= 240) {
                    if (worldY + partY[i] + partHeight[i] >= 0) {
                        if (worldY + partY[i] <= 320) {
                            // The clip limits drawing to the part's rectangle. The image is
                            // shifted left and up by the part's clip offset, so the wanted region
                            // of the sheet lands inside that rectangle.
                            g.setClip(partX[i] + worldX, partY[i] + worldY, partWidth[i], partHeight[i]);
                            if (map.images[partImage[i]] == null) {
                                map.loadImage(partImage[i]);
                            }
                            g.drawImage(this.map.images[partImage[i]], partX[i] + worldX - partClipX[i], partY[i] + worldY - partClipY[i], 0);
                        }
                    }
                }
            }
        }
    }
    
    public int[] getBounds() {
        // A zero width or a zero height means the frame has no box, so null is returned instead of
        // an array.
        if (boxWidth == 0 || boxHeight == 0) {
            return null;
        }
        int[] bounds = new int[4];
        bounds[0] = boxX;
        bounds[1] = boxY;
        bounds[2] = boxWidth;
        bounds[3] = boxHeight;
        return bounds;
    }
}
