/*
 * Draws an animated map tile at its own offset plus a scroll offset. On a 10 ms clock it advances
 * the frame and may walk the tile along a looping list of waypoints. Each step moves the offset
 * toward the current waypoint by pathTime/4+1 pixels on each axis and clamps it so it never
 * overshoots. Once both axes match, it moves on to the next waypoint and wraps to the first after
 * the last. Drawing is delegated to TileFrame, which takes its images from the owning map.
 */
import javax.microedition.lcdui.Graphics;

public class Tile {
    public TileFrame[] frames;
    public int offsetX;
    public int offsetY;
    public byte frameIndex;
    public byte frameCount;
    public byte waypointIndex;
    public byte pathLength;
    public int[] pathX;
    public int[] pathY;
    public int[] pathTime;
    private long lastFrameTime;
    public TileMap map;
    
    public Tile(TileMap map) {
        this.map = map;
    }
    
    public void draw(Graphics g, int offsetX, int offsetY, boolean animate) {
        this.frames[this.frameIndex].draw(g, this.offsetX + offsetX, this.offsetY + offsetY);
        if (System.currentTimeMillis() - this.lastFrameTime > 10L) {
            this.lastFrameTime = System.currentTimeMillis();
            // Movement runs only when animate is false; the frame index advances either way.
            if (!animate) {
                this.moveTowardTarget();
            }
            ++this.frameIndex;
            if (this.frameIndex >= this.frameCount) {
                this.frameIndex = 0;
            }
        }
    }
    
    public TileFrame currentFrame() {
        return this.frames[this.frameIndex];
    }
    
    private void moveTowardTarget() {
        if (this.pathLength <= 0) {
            return;
        }
        if (this.offsetX > this.pathX[this.waypointIndex]) {
            // Worked step: a pathTime of 0 moves 1 pixel per tick and a pathTime of 8 moves 3. The
            // clamp below stops the offset exactly on the waypoint.
            this.offsetX -= this.pathTime[this.waypointIndex] / 4 + 1;
            if (this.offsetX < this.pathX[this.waypointIndex]) {
                this.offsetX = this.pathX[this.waypointIndex];
            }
        }
        else if (this.offsetX < this.pathX[this.waypointIndex]) {
            this.offsetX += this.pathTime[this.waypointIndex] / 4 + 1;
            if (this.offsetX > this.pathX[this.waypointIndex]) {
                this.offsetX = this.pathX[this.waypointIndex];
            }
        }
        if (this.offsetY > this.pathY[this.waypointIndex]) {
            this.offsetY -= this.pathTime[this.waypointIndex] / 4 + 1;
            if (this.offsetY < this.pathY[this.waypointIndex]) {
                this.offsetY = this.pathY[this.waypointIndex];
            }
        }
        else if (this.offsetY < this.pathY[this.waypointIndex]) {
            this.offsetY += this.pathTime[this.waypointIndex] / 4 + 1;
            if (this.offsetY > this.pathY[this.waypointIndex]) {
                this.offsetY = this.pathY[this.waypointIndex];
            }
        }
        // Both axes must sit on the waypoint before the index advances. With a pathLength of 2 the
        // tile shuttles back and forth between the two points.
        if (this.offsetX == this.pathX[this.waypointIndex] && this.offsetY == this.pathY[this.waypointIndex]) {
            this.waypointIndex++;
            if (this.waypointIndex >= this.pathLength) {
                this.waypointIndex = 0;
            }
        }
    }
}
