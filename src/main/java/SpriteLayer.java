import javax.microedition.lcdui.Graphics;

public class SpriteLayer {
    public byte count;
    public int[] imageIndices;
    public int[] offsetX;
    public int[] offsetY;
    public int[] clipWidths;
    public int[] clipHeights;
    public int[] anchorX;
    public int[] anchorY;
    public byte layerType;
    public int boxWidth;
    public int boxHeight;
    public int boxX;
    public int boxY;
    TileMap map;
    
    public SpriteLayer(TileMap map) {
        this.map = map;
    }
    
    public void draw(Graphics g, int worldX, int worldY) {
        for (int i = 0; i < count; ++i) {
            // only parts overlapping the 240x320 screen are drawn
            if (worldX + offsetX[i] + clipWidths[i] >= 0) {
                if (worldX + offsetX[i] <= 240) {
                    if (worldY + offsetY[i] + clipHeights[i] >= 0) {
                        if (worldY + offsetY[i] <= 320) {
                            g.setClip(offsetX[i] + worldX, offsetY[i] + worldY, clipWidths[i], clipHeights[i]);
                            if (map.tileImages[imageIndices[i]] == null) {
                                map.loadImage(imageIndices[i]);
                            }
                            g.drawImage(this.map.tileImages[imageIndices[i]], offsetX[i] + worldX - anchorX[i], offsetY[i] + worldY - anchorY[i], 0);
                        }
                    }
                }
            }
        }
    }
    
    public int[] getBounds() {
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
