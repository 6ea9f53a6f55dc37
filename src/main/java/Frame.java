import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Frame {
    public byte[] imageIndices;
    public byte frameCount;
    public int[] partX;
    public int[] partY;
    public int[] clipWidths;
    public int[] clipHeights;
    public int[] anchorX;
    public int[] anchorY;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int altX;
    public int altY;
    public int altW;
    public int altH;
    public int offsetX;
    public int offsetY;
    DirectGraphics directGraphics;
    
    public void drawFrame(Graphics g, int worldX, int worldY, int direction) {
        try {
            if (direction == 0) {
                for (int i = 0; i < frameCount; ++i) {
                    int drawX = worldX + offsetX + partX[i];
                    int drawY = worldY + offsetY + partY[i];
                    if (GameCanvas.monsterImages[imageIndices[i]] == null) {
                        String name = GameCanvas.imageNames[imageIndices[i]].substring(0, GameCanvas.imageNames[imageIndices[i]].length() - 4);
                        GameCanvas.monsterImages[imageIndices[i]] = GameCanvas.loadImageFile(name);
                    }
                    g.setClip(drawX, drawY, clipWidths[i], clipHeights[i]);
                    g.drawImage(GameCanvas.monsterImages[imageIndices[i]], drawX - anchorX[i], drawY - anchorY[i], 0);
                }
            }
            else {
                // mirrored drawing via Nokia DirectGraphics (8192 = horizontal flip)
                directGraphics = DirectUtils.getDirectGraphics(g);
                for (int i = 0; i < frameCount; ++i) {
                	int mirrorX = offsetX + offsetX - (partX[i] + clipWidths[i]);
                    int drawX = worldX + offsetX + mirrorX;
                    int drawY = worldY + offsetY + partY[i];
                    if (GameCanvas.monsterImages[imageIndices[i]] == null) {
                        String name2 = GameCanvas.imageNames[imageIndices[i]].substring(0, GameCanvas.imageNames[imageIndices[i]].length() - 4);
                        GameCanvas.monsterImages[imageIndices[i]] = GameCanvas.loadImageFile(name2);
                    }
                    g.setClip(drawX, drawY, clipWidths[i], clipHeights[i]);
                    directGraphics.drawImage(GameCanvas.monsterImages[imageIndices[i]], drawX - anchorX[i] - (GameCanvas.monsterImages[imageIndices[i]].getWidth() - clipWidths[i] - 2 * anchorX[i]), drawY - anchorY[i], 0, 8192);
                }
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append(ex).append("error in FRAME.drawFrame=imgID[i]]=").toString());
        }
    }
    
    public int[] getBox() {
        if (boxH == 0 || boxW == 0) {
            return null;
        }
        int[] box = new int[4];
        box[0] = boxX;
        box[1] = boxY;
        box[2] = boxW;
        box[3] = boxH;
        return box;
    }
    
    public int[] getAltBox() {
        if (altW == 0 || altH == 0) {
            return null;
        }
        int[] box = new int[4];
        box[0] = altX;
        box[1] = altY;
        box[2] = altW;
        box[3] = altH;
        return box;
    }
}
