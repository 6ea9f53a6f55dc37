/*
 * Runs one enemy or hazard whose behavior is chosen by the integer type, with positions in world
 * coordinates that the TileMap offsets turn into screen coordinates. attack(true) has applyState
 * pick the per-type attack animation, play mode, duration and knock value. Each frame, drawActor
 * then either draws the resting animation or calls updateAndDraw, which plays the attack, tests
 * overlap with GameCanvas.hero and moves the actor or its shots. Contact goes through onHit, which
 * knocks the hero via GameCanvas, and reset ends the attack by clearing active and restarting
 * animation 0.
 */
import javax.microedition.lcdui.Graphics;

public class Player2 {
    public byte actionCount;
    public int posX;
    public int posY;
    public int playMode;
    public int height;
    public boolean hit;
    public int type;
    /**
     * 0 moves left (approach and wander decrease posX) and draws unmirrored; 1 moves right and
     * mirrors boxes about posX.
     */
    public int facing;
    public int speed;
    public Action[] animations;
    /**
     * Animation drawn while inactive and used by getBox and getAttackBox; animState is the one
     * played and hit-tested during an attack.
     */
    public int currentAnim;
    public boolean active;
    public boolean frozen;
    public long frozenAt;
    public int idleAnim;
    public long stateStartTime;
    public int actionTimer;
    /**
     * Passed to GameCanvas.knockHero as the knock kind; applyState sets it and some shots override
     * it.
     */
    public int hitResult;
    public int animState;
    public boolean dying;
    public int alternator;
    public long duration;
    public long engageTime;
    public int range;
    public int travelDistance;
    public int animMode;
    /**
     * For types 17 and 24, 0 means no shot is in flight and 1 means the shot at (dashX, dashY)
     * moves in dashFacing.
     */
    public int phase;
    public int dashX;
    public int dashY;
    public int dashFacing;
    public int hp;
    public long lastEventTime;
    public int[] drops;
    public int dropCount;
    public boolean engaged;
    public int power;
    public boolean removed;
    public int armor;
    /**
     * Ten shot slots for type 23: [0] is 0 when free and 1 when flying, [1] and [2] hold world x
     * and y, [3] is 0 to drift left and anything else to drift right, [4] is the drift per frame,
     * and [5] is 0 rising, 1 falling, 2 landed; indices 6 and 7 are not used here.
     */
    private int[][] projectiles;
    private int turnCounter;
    public boolean hasHit;
    protected TileMap world;
    
    public Player2(TileMap world) {
        this.type = 0;
        power = 0;
        range = 0;
        hp = 0;
        actionTimer = 0;
        hitResult = 0;
        frozen = false;
        engageTime = 0L;
        dying = false;
        removed = false;
        engaged = false;
        lastEventTime = 0L;
        duration = 0L;
        stateStartTime = 0L;
        this.travelDistance = 0;
        this.phase = 0;
        this.dashX = 0;
        this.dashY = 0;
        this.dashFacing = 0;
        this.facing = 0;
        this.posX = 0;
        this.posY = 0;
        this.playMode = 0;
        this.height = 0;
        armor = 0;
        hit = false;
        active = false;
        idleAnim = 2;
        animState = 0;
        animMode = 0;
        alternator = 0;
        hasHit = false;
        this.projectiles = new int[10][8];
        this.turnCounter = 0;
        this.world = world;
    }
    
    /**
     * The given box must be in screen coordinates, because the hero box from getBox(0) is in world
     * coordinates and gets the camera offset added here. Returns 1 on overlap and 0 otherwise,
     * including during stage state 19 or while the hero is invulnerable.
     */
    public int checkAttackHit(int boxX, int boxY, int boxW, int boxH, Graphics g) {
        if (GameCanvas.nextStageState == 19) {
            return 0;
        }
        if (GameCanvas.heroInvulnerable) {
            return 0;
        }
        int[] hitBox = GameCanvas.hero.getBox(0);
        if (hitBox == null) {
            return 0;
        }
        if (GameCanvas.intersects(boxX, boxY, boxW, boxH, hitBox[0] + GameCanvas.camera.offsetX, hitBox[1] + GameCanvas.camera.offsetY, hitBox[2], hitBox[3])) {
            return 1;
        }
        return 0;
    }
    
    public void checkCollision(Graphics g) {
        if (GameCanvas.nextStageState == 19 || GameCanvas.heroInvulnerable) {
            return;
        }
        int[] hitBox = GameCanvas.hero.getBox(0);
        if (hitBox == null) {
            return;
        }
        // Body contact uses the attack animation's hit bounds, compared in world coordinates with
        // the hero's box.
        int[] myBox = this.animations[this.animState].getHitBounds();
        if (myBox == null) {
            return;
        }
        if (this.facing == 0) {
        	myBox[0] += this.posX;
        } else {
            // Mirrors the relative box about posX: with posX 100, x 10 and width 20, facing 0
            // gives 110..130 and facing 1 gives 70..90.
            myBox[0] = this.posX - (myBox[0] + myBox[2]);
        }
        myBox[1] += this.posY;
        
        if (GameCanvas.intersects(myBox[0], myBox[1], myBox[2], myBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            // Type 15 always knocks with value 2, and actionTimer becomes the bleed duration.
            if (this.type == 15) {
                this.hitResult = 2;
            }
            this.onHit(this.posX, this.actionTimer);
        }
    }
    
    public void drawEffect(Graphics g, int animIdx, int x, int y, int mode, int forcedIdx) {
        this.animations[animIdx].draw(g, x + this.world.offsetX, y + this.world.offsetY, mode, forcedIdx, this.facing);
    }
    
    public void draw(Graphics g) {
        this.animations[this.currentAnim].draw(g, this.posX + this.world.offsetX, this.posY + this.world.offsetY, this.playMode, this.height, this.facing);
    }
    
    /**
     * Once idleAnim stops running, the actor is marked removed, except types 10, 11 and 12, which
     * only leave the dying state.
     */
    public void drawDying(Graphics g) {
        this.animations[this.idleAnim].draw(g, this.posX + this.world.offsetX, this.posY + this.world.offsetY, 2, 0, this.facing);
        if (!this.isAnimRunning(this.idleAnim)) {
            this.dying = false;
            if (this.type != 11 && this.type != 12 && this.type != 10) {
                this.removed = true;
            }
        }
    }
    
    /**
     * Body contact is checked before the per-type movement, so a hit is judged at the position
     * held at the start of this frame.
     */
    public void updateAndDraw(Graphics g) {
        this.animations[this.animState].draw(g, this.posX + this.world.offsetX, this.posY + this.world.offsetY, this.animMode, 0, this.facing);
        this.checkCollision(g);
        if (this.type == 8) {
            GameCanvas.updateShake();
        }
        if (this.type == 7) {
            // Type 7 holds in state 1 for more than 1000 ms after attack(true) stamps
            // stateStartTime, then restarts animation 2 and slides.
            if (this.animState == 1 && System.currentTimeMillis() - this.stateStartTime > 1000L) {
                this.animState = 2;
                this.animMode = 0;
                this.resetAnim(this.animState);
            }
            if (this.animState == 2) {
                this.posX += ((this.facing == 0) ? (-(this.speed + 1)) : (this.speed + 1));
                // Distance grows by speed + 2 while the move is speed + 1: with speed 3 it reaches
                // 40 after 8 frames, having slid 32 pixels, and then resets.
                this.travelDistance += this.speed + 2;
                if (this.travelDistance >= 40) {
                    this.reset();
                }
            }
        }
        else if (this.type != 17 && this.type != 24) {
            if (this.type == 23) {
                for (int i = 0; i < this.projectiles.length; ++i) {
                    // A free slot is refilled in the same pass, 50 pixels above posY with random
                    // direction and drift, so the first call launches all ten shots.
                    if (this.projectiles[i][0] == 0) {
                        this.projectiles[i][1] = this.posX;
                        this.projectiles[i][2] = this.posY - 50;
                        this.projectiles[i][3] = GameCanvas.random(0, 1);
                        this.projectiles[i][4] = GameCanvas.random(0, 4);
                        this.projectiles[i][5] = 0;
                        this.projectiles[i][0] = 1;
                    }
                    if (this.projectiles[i][0] == 1) {
                    	this.animations[3].draw(g, this.projectiles[i][1] + this.world.offsetX, this.projectiles[i][2] + this.world.offsetY, 0, 0, this.facing);
                        // Tests a 10 by 10 screen box centred on the shot; every overlapping frame
                        // calls onHit with a bleed duration of 10.
                        if (1 == this.checkAttackHit(this.projectiles[i][1] + this.world.offsetX - 5, this.projectiles[i][2] + this.world.offsetY - 5, 10, 10, g)) {
                            this.hitResult = 1;
                            this.onHit(this.projectiles[i][1], 10);
                        }
                        if (this.projectiles[i][5] == 0) {
                            this.projectiles[i][2] -= 4;
                            // Starting 50 above posY and rising 4 per frame, a shot is more than
                            // 100 above after 13 frames (50 + 52) and starts falling.
                            if (this.posY - this.projectiles[i][2] > 100) {
                                this.projectiles[i][5] = 1;
                            }
                        }
                        else if (this.projectiles[i][5] == 1) {
                            this.projectiles[i][2] += 4;
                            // A shot is freed once its screen y passes 208, and the actor becomes
                            // inactive, so drawActor stops calling updateAndDraw until the next
                            // attack and the other shots stay where they are.
                            if (this.projectiles[i][2] + this.world.offsetY > 208) {
                                this.projectiles[i][5] = 2;
                                this.projectiles[i][0] = 0;
                                this.engaged = false;
                                this.active = false;
                            }
                        }
                        if (this.projectiles[i][5] != 2) {
                            if (this.projectiles[i][3] == 0) {
                                this.projectiles[i][1] -= this.projectiles[i][4];
                            }
                            else {
                                this.projectiles[i][1] += this.projectiles[i][4];
                            }
                        }
                    }
                }
            }
            else if (this.type == 6) {
                // Type 6 resets once 1000 ms have passed, yet still moves this frame because the
                // move below is not skipped.
                if (System.currentTimeMillis() - this.stateStartTime > 1000L) {
                    this.reset();
                }
                this.posX += ((this.facing == 0) ? (-this.speed) : this.speed);
                this.travelDistance += this.speed + 2;
                // Each frame adds speed + 2 while moving speed pixels: with speed 2 the actor
                // turns after 10 frames and 20 pixels.
                if (this.travelDistance >= 40) {
                    this.travelDistance = 0;
                    this.facing = ((this.facing == 0) ? 1 : 0);
                }
            }
            else if (!this.isAnimRunning(this.animState)) {
                this.reset();
                if (this.type == 8) {
                    GameCanvas.shakeOffset = 0;
                }
                if (this.hasHit && this.type != 5) {
                    this.turnAround();
                }
            }
        }
        else {
            // For types 17 and 24, the first frame after more than 1000 ms since stateStartTime
            // launches one shot 20 pixels ahead and 20 above. From then on, each frame clears
            // engaged and sets animState 0.
            if (System.currentTimeMillis() - this.stateStartTime > 1000L) {
                if (this.phase == 0) {
                    this.phase = 1;
                    this.dashFacing = this.facing;
                    if (this.facing == 0) {
                        this.dashX = this.posX - 20;
                    }
                    else {
                        this.dashX = this.posX + 20;
                    }
                    this.dashY = this.posY - 20;
                }
                this.engaged = false;
                this.animState = 0;
            }
            // The shot keeps the facing it was launched with and moves 4 pixels per frame,
            // whatever the actor does afterwards.
            if (this.phase == 1) {
            	this.animations[3].draw(g, this.dashX + this.world.offsetX, this.dashY + this.world.offsetY, 0, 1, this.dashFacing);
                if (this.dashFacing == 0) {
                    this.dashX -= 4;
                }
                else {
                    this.dashX += 4;
                }
                // The hit test uses a 2 by 30 screen box on the shot; type 17 knocks with value 2
                // and type 24 with 1.
                if (1 == this.checkAttackHit(this.dashX + this.world.offsetX - 1, this.dashY + this.world.offsetY - 15, 2, 30, g)) {
                    this.hitResult = ((this.type == 17) ? 2 : 1);
                    this.onHit(dashX, 10);
                }
                // Leaving the screen range -10 to 186 ends both the shot and the attack.
                if (this.dashX + this.world.offsetX > 186 || this.dashX + this.world.offsetX < -10) {
                    this.phase = 0;
                    this.active = false;
                }
            }
        }
    }
    
    /**
     * While inactive, only the resting animation is drawn. For types 5, 9, 13, 15, 18, 19 and 22,
     * body contact still hurts with a bleed duration of 10, and type 5 resting on animation 0
     * tests animation 0's hit bounds.
     */
    public void drawActor(Graphics g) {
        if (!this.active) {
            this.draw(g);
            if (this.type == 5 || this.type == 13 || this.type == 9 || this.type == 19 || this.type == 15 || this.type == 18 || this.type == 22) {
                this.actionTimer = 10;
                if (this.type == 33) {
                    this.animState = 1;
                }
                else if (this.type == 5 && this.currentAnim == 0) {
                    this.animState = 0;
                }
                this.checkCollision(g);
            }
        }
        else {
            this.updateAndDraw(g);
        }
    }
    
    /**
     * Steps speed pixels toward targetX only when already facing it; it never turns, so a target
     * behind the actor leaves it where it is.
     */
    public void approach(int targetX) {
        if (targetX <= this.posX && this.facing == 0) {
            this.posX -= this.speed;
        }
        else if (targetX > this.posX && this.facing == 1) {
            this.posX += this.speed;
        }
    }
    
    /**
     * Mode 1 always adds posX without mirroring; otherwise facing 1 mirrors the box as in
     * checkCollision. Returns null when the current animation has no bounds.
     */
    public int[] getBox(int mode) {
        int[] box = this.animations[this.currentAnim].getBounds();
        if (box == null) {
            return null;
        }
        if (mode == 1) {
            box[0] += this.posX;
        }
        else if (this.facing == 0) {
            box[0] += this.posX;
        }
        else {
            box[0] = this.posX - (box[0] + box[2]);
        }
        box[1] += this.posY;
        return box;
    }
    
    public int[] getAttackBox() {
        int[] box = this.animations[this.currentAnim].getHitBounds();
        if (box == null) {
            return null;
        }
        if (this.facing == 0) {
            box[0] += this.posX;
        }
        else {
            box[0] = this.posX - (box[0] + box[2]);
        }
        box[1] += this.posY;
        return box;
    }
    
    public boolean isAnimRunning(int animIdx) {
        return this.animations[animIdx].isRunning();
    }
    
    public boolean isAnimating() {
        return this.animations[this.currentAnim].isRunning();
    }
    
    public void resetAnim(int animIdx) {
        this.animations[animIdx].reset();
    }
    
    /**
     * Sets per-type attack or death parameters; types not listed keep their previous values.
     */
    protected void applyState() {
        switch (this.type) {
        	case 2:
        		this.animState = 1;
        		this.duration = 100L;
        		this.animMode = 2;
        		break;
            case 5: {
                // Type 5 alternates attack animations: the first call gives 2 (alternator 1 is
                // odd), then 1, then 2 again.
                ++this.alternator;
                if (this.alternator % 2 == 0) {
                    this.animState = 1;
                }
                else {
                    this.animState = 2;
                }
                this.hitResult = 0;
                this.animMode = 2;
                this.duration = 1000L;
                this.idleAnim = 3;
                break;
            }
            case 6: {
                this.animState = 1;
                this.animMode = 0;
                this.idleAnim = 2;
                this.hitResult = 1;
                this.duration = 700L;
                break;
            }
            case 7: {
                this.idleAnim = 3;
                this.animMode = 0;
                this.duration = 700L;
                this.animState = 1;
                this.hitResult = 0;
                break;
            }
            case 8: {
                this.animMode = 2;
                this.animState = 1;
                this.duration = 700L;
                this.idleAnim = 2;
                this.hitResult = 0;
                break;
            }
            case 9: {
                this.idleAnim = 1;
                this.hitResult = 0;
                break;
            }
            case 10: {
                this.idleAnim = 1;
                break;
            }
            case 11: {
                this.idleAnim = 1;
                break;
            }
            case 12: {
                this.idleAnim = 1;
                break;
            }
            case 17: {
                this.animState = 1;
                this.animMode = 0;
                this.idleAnim = 2;
                this.hitResult = 1;
                this.duration = 700L;
                break;
            }
            case 18: {
                this.idleAnim = 2;
                this.posX = GameCanvas.hitFxX;
                this.posY = GameCanvas.hitFxY;
                this.hitResult = 1;
                break;
            }
            case 19: {
                this.idleAnim = 2;
                this.hitResult = 1;
                break;
            }
            case 20: {
                this.animMode = 2;
                this.animState = 1;
                this.duration = 200L;
                this.idleAnim = 2;
                this.hitResult = 0;
                break;
            }
            case 22: {
                this.idleAnim = 1;
                break;
            }
            case 23: {
                this.animMode = 0;
                this.animState = 1;
                this.idleAnim = 2;
                this.hitResult = 1;
                break;
            }
            case 24: {
                this.animState = 1;
                this.animMode = 2;
                this.idleAnim = 2;
                this.hitResult = 0;
                this.duration = 700L;
                break;
            }
            case 25:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33: {
                this.animState = 1;
                this.animMode = 2;
                this.duration = 1000L;
                this.idleAnim = 2;
                this.hitResult = 0;
                if (33 == this.type) {
                    this.hitResult = 1;
                    break;
                }
                break;
            }
            case 26:
            case 27: {
                this.animMode = 2;
                this.animState = 1;
                this.duration = 700L;
                this.idleAnim = 2;
                this.hitResult = 0;
                if (27 == this.type) {
                    this.hitResult = 1;
                    break;
                }
                break;
            }
            case 28: {
                this.idleAnim = 1;
                this.hitResult = 1;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Types 18 and 19 switching to animation 1 also make it the hit-tested animState; the chosen
     * animation restarts in every case.
     */
    public void setAction(int animIdx) {
        this.currentAnim = animIdx;
        if (this.type == 18 && animIdx == 1) {
            this.animState = 1;
        }
        else if (this.type == 19 && animIdx == 1) {
            this.animState = 1;
        }
        this.resetAnim(animIdx);
    }
    
    public void attack(boolean active) {
        this.active = active;
        if (active) {
            // applyState must run before resetAnim because it picks animState; passing false only
            // clears active and restarts nothing.
            this.applyState();
            this.resetAnim(this.animState);
            this.hasHit = false;
            if (this.type == 7 || this.type == 6 || this.type == 17) {
                // Only these types stamp the start time that their timed phases in updateAndDraw
                // compare against.
                this.stateStartTime = System.currentTimeMillis();
                this.travelDistance = 0;
            }
        }
    }
    
    public void setDying(boolean dying) {
        this.dying = dying;
        if (dying) {
            // applyState picks idleAnim, which is restarted here and then played by drawDying.
            this.applyState();
            this.resetAnim(this.idleAnim);
        }
    }
    
    public void onHit(int hitX, int duration) {
        // The hero is knocked only outside stage states 4, 10, 11, 12 and 19 and when not
        // invulnerable. It is pushed away from hitX: direction 0 when hitX is right of the hero, 1
        // otherwise.
        if (GameCanvas.nextStageState != 4 && GameCanvas.nextStageState != 12 && GameCanvas.nextStageState != 10 && GameCanvas.nextStageState != 11 && GameCanvas.nextStageState != 19) {
            if (!GameCanvas.heroInvulnerable) {
                GameCanvas.knockHero(this.hitResult, (hitX > GameCanvas.hero.posX) ? 0 : 1);
                GameCanvas.bleeding = true;
                GameCanvas.bleedTicks = duration;
            }
        }
        // Set even when no knock happened, so the turn-around after the attack still follows.
        this.hasHit = true;
    }
    
    public void reset() {
        this.active = false;
        this.setAction(0);
        this.engaged = false;
    }
    
    public void turnAround() {
        this.facing = ((this.facing == 0) ? 1 : 0);
        this.turnCounter = 0;
    }
    
    /**
     * Paces back and forth; zero range or speed keeps it still. With range 30 and speed 4 it steps
     * while the counter is 0, 4, ..., 28, moving 32 pixels, and the next call only turns it.
     */
    public void wander() {
        if (this.range == 0 || this.speed == 0) {
            return;
        }
        if (this.facing == 1) {
            if (this.turnCounter < this.range) {
                this.turnCounter += this.speed;
                this.posX += this.speed;
            }
            else {
                this.turnCounter = 0;
                this.facing = 0;
            }
        }
        else if (this.turnCounter < this.range) {
            this.turnCounter += this.speed;
            this.posX -= this.speed;
        }
        else {
            this.turnCounter = 0;
            this.facing = 1;
        }
    }
}
