import javax.microedition.lcdui.Graphics;

public class Actor {
    public SpriteLayer[] frames;
    public int currentX;
    public int currentY;
    public byte frameIndex;
    public byte frameCount;
    public byte waypointIndex;
    public byte waypointCount;
    public int[] targetX;
    public int[] targetY;
    public int[] speeds;
    private long lastFrameTime;
    public TileMap map;
    
    public Actor(TileMap map) {
        this.map = map;
    }
    
    public void draw(Graphics g, int offsetX, int offsetY, boolean animate) {
        this.frames[this.frameIndex].draw(g, this.currentX + offsetX, this.currentY + offsetY);
        if (System.currentTimeMillis() - this.lastFrameTime > 10L) {
            this.lastFrameTime = System.currentTimeMillis();
            if (!animate) {
                this.moveTowardTarget();
            }
            ++this.frameIndex;
            if (this.frameIndex >= this.frameCount) {
                this.frameIndex = 0;
            }
        }
    }
    
    public SpriteLayer getCurrentFrame() {
        return this.frames[this.frameIndex];
    }
    
    private void moveTowardTarget() {
        if (this.waypointCount <= 0) {
            return;
        }
        if (this.currentX > this.targetX[this.waypointIndex]) {
            this.currentX -= this.speeds[this.waypointIndex] / 4 + 1;
            if (this.currentX < this.targetX[this.waypointIndex]) {
                this.currentX = this.targetX[this.waypointIndex];
            }
        }
        else if (this.currentX < this.targetX[this.waypointIndex]) {
            this.currentX += this.speeds[this.waypointIndex] / 4 + 1;
            if (this.currentX > this.targetX[this.waypointIndex]) {
                this.currentX = this.targetX[this.waypointIndex];
            }
        }
        if (this.currentY > this.targetY[this.waypointIndex]) {
            this.currentY -= this.speeds[this.waypointIndex] / 4 + 1;
            if (this.currentY < this.targetY[this.waypointIndex]) {
                this.currentY = this.targetY[this.waypointIndex];
            }
        }
        else if (this.currentY < this.targetY[this.waypointIndex]) {
            this.currentY += this.speeds[this.waypointIndex] / 4 + 1;
            if (this.currentY > this.targetY[this.waypointIndex]) {
                this.currentY = this.targetY[this.waypointIndex];
            }
        }
        if (this.currentX == this.targetX[this.waypointIndex] && this.currentY == this.targetY[this.waypointIndex]) {
            this.waypointIndex++;
            if (this.waypointIndex >= this.waypointCount) {
                this.waypointIndex = 0;
            }
        }
    }
}
