/*
 * Steps a sprite animation through its frames as it draws, on a 60 ms clock, in one of four modes.
 * Mode 0 loops. Mode 1 plays through once, then sits on frame 0 with running cleared. Mode 2 plays
 * once and holds the last frame. Mode 3 draws a frame the caller picks and does not advance. The
 * getBounds and getHitBounds methods read the boxes of the current frame, and reset replays the
 * animation.
 */
import javax.microedition.lcdui.Graphics;

public class Action {
    public byte frameCount;
    public int frameIndex = 0;
    public Frame[] frames;
    long lastFrameTime = 0L;
    boolean running;
    
    public Action() {
        this.running = true;
    }
    
    public void draw(Graphics g, int worldX, int worldY, int mode, int forcedIndex, int direction) {
        if (mode == 3) {
            this.frames[forcedIndex].drawFrame(g, worldX, worldY, direction);
        }
        else {
            this.frames[this.frameIndex].drawFrame(g, worldX, worldY, direction);
            // A frame advances by at most one per draw call, and only after more than 60 ms, so a
            // caller that draws slowly also slows the animation.
            if (System.currentTimeMillis() - this.lastFrameTime > 60L) {
                this.lastFrameTime = System.currentTimeMillis();
                if (mode == 0) {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        frameIndex = 0;
                    }
                }
                else if (mode == 1) {
                    if (this.running) {
                        this.frameIndex++;
                    }
                    if (this.frameIndex >= this.frameCount) {
                        this.frameIndex = 0;
                        this.running = false;
                    }
                }
                else if (mode == 2) {
                    if (frameIndex < frameCount - 1) {
                        ++frameIndex;
                    } else {
                        this.running = false;
                    }
                }
            }
        }
    }
    
    public int[] getBounds() {
        return this.frames[this.frameIndex].getBox();
    }
    
    public int[] getHitBounds() {
        return this.frames[this.frameIndex].getAltBox();
    }
    
    public boolean isRunning() {
        return this.running;
    }
    
    public void reset() {
        this.frameIndex = 0;
        this.running = true;
    }
}
