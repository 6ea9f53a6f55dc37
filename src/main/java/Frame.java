/*
 * Draws one animation frame built from clipped rectangles of shared sprite sheets, and hands out
 * its body and attack rectangles. drawFrame walks the parts in order. It loads any missing sheet
 * into the static GameCanvas.monsterImages cache, clips to the part rectangle and shifts the sheet
 * so the wanted region falls inside the clip. Any direction other than 0 mirrors each part about
 * worldX. getBox and getAltBox return new four-element arrays, or null when the box has no area.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Frame {
    public byte[] partImage;
    public byte partCount;
    public int[] partX;
    public int[] partY;
    public int[] partWidth;
    public int[] partHeight;
    public int[] partClipX;
    public int[] partClipY;
    public int bodyX;
    public int bodyY;
    public int bodyWidth;
    public int bodyHeight;
    public int attackX;
    public int attackY;
    public int attackWidth;
    public int attackHeight;
    public int offsetX;
    public int offsetY;
    DirectGraphics directGraphics;
    
    public void drawFrame(Graphics g, int worldX, int worldY, int direction) {
        try {
            if (direction == 0) {
                for (int i = 0; i < partCount; ++i) {
                    int drawX = worldX + offsetX + partX[i];
                    int drawY = worldY + offsetY + partY[i];
                    if (GameCanvas.monsterImages[partImage[i]] == null) {
                        // Loads a sheet only the first time it is needed, after dropping the last
                        // four characters of its resource name; later frames reuse the cached
                        // image.
                        String name = GameCanvas.resourceNames[partImage[i]].substring(0, GameCanvas.resourceNames[partImage[i]].length() - 4);
                        GameCanvas.monsterImages[partImage[i]] = GameCanvas.loadImage(name);
                    }
                    g.setClip(drawX, drawY, partWidth[i], partHeight[i]);
                    g.drawImage(GameCanvas.monsterImages[partImage[i]], drawX - partClipX[i], drawY - partClipY[i], 0);
                }
            }
            else {
                // mirrored drawing via Nokia DirectGraphics (8192 = horizontal flip)
                directGraphics = DirectUtils.getDirectGraphics(g);
                for (int i = 0; i < partCount; ++i) {
                	// Together with the next line this gives worldX - offsetX - (partX +
                	// partWidth); with worldX 100, offsetX 3, partX 5 and width 10 the part's left
                	// edge is 82, its unmirrored span reflected about worldX.
                	int mirrorX = -offsetX - offsetX - (partX[i] + partWidth[i]);
                    int drawX = worldX + offsetX + mirrorX;
                    int drawY = worldY + offsetY + partY[i];
                    if (GameCanvas.monsterImages[partImage[i]] == null) {
                        String name = GameCanvas.resourceNames[partImage[i]].substring(0, GameCanvas.resourceNames[partImage[i]].length() - 4);
                        GameCanvas.monsterImages[partImage[i]] = GameCanvas.loadImage(name);
                    }
                    g.setClip(drawX, drawY, partWidth[i], partHeight[i]);
                    // A flipped sheet puts the wanted region imageWidth - partClipX - partWidth
                    // from its left edge, so the sheet is placed that far left of drawX; a 64-wide
                    // sheet with clip 8 and part 16 starts at drawX - 40.
                    directGraphics.drawImage(GameCanvas.monsterImages[partImage[i]], drawX - partClipX[i] - (GameCanvas.monsterImages[partImage[i]].getWidth() - partWidth[i] - 2 * partClipX[i]), drawY - partClipY[i], 0, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        catch (Exception ex) {
            // Any failure, such as a missing sheet or a bad index, skips the remaining parts of
            // this frame and is only logged.
            System.out.println(new StringBuffer().append(ex).append("error in FRAME.drawFrame=imgID[i]]=").toString());
        }
    }
    
    public int[] getBox() {
        if (bodyHeight == 0 || bodyWidth == 0) {
            return null;
        }
        int[] box = new int[4];
        box[0] = bodyX;
        box[1] = bodyY;
        box[2] = bodyWidth;
        box[3] = bodyHeight;
        return box;
    }
    
    public int[] getAltBox() {
        if (attackWidth == 0 || attackHeight == 0) {
            return null;
        }
        int[] box = new int[4];
        box[0] = attackX;
        box[1] = attackY;
        box[2] = attackWidth;
        box[3] = attackHeight;
        return box;
    }
}
