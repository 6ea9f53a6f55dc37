/*
 * Drives four boss behaviours, chosen by the inherited type (13 to 16), as timed state machines
 * that drawActor advances once per frame. Each routine uses state2 for its wait, charge and attack
 * steps and phase2 for the current attack pattern. It paces them by comparing
 * System.currentTimeMillis with lastEventTime, stateStartTime or duration, draws its own
 * projectiles, and tests them against the hero with checkAttackHit and onHit. Projectiles live in
 * fixed int tables: column 0 is a slot state, the other columns hold world positions and per-frame
 * steps, and adding world.offsetX and offsetY turns those positions into screen positions.
 * startBattle must run first, because state2 0 matches no branch in any routine, and defeat sends
 * the boss back there.
 */
import javax.microedition.lcdui.Graphics;

public class BossStage extends Player2 {
   protected final int waitState = 2;
   protected final int maxHits = 6;
   protected final int startState = 0;
   protected final int spinState = 3;
   private final int zeroState = 0;
   protected final int fireState = 1;
   private final int firstState = 1;
   protected final int dropState = 4;
   protected final int twoValue = 2;
   protected final int fourValue = 4;
   protected final int threeValue = 3;
   private final int secondState = 2;
   protected final int attackState = 2;
   protected final int oneState = 1;
   protected final int idleState = 0;
   protected final int resetValue = 0;
   protected final int activeState = 1;
   protected final int hitState = 2;
   protected final int doneState = 3;
   protected final int shotState = 4;
   protected final int slotCount = 9;
   // 0 = idle, 1 = waiting, 2 = charging, 3 = attacking
   protected int state2 = 0;
   /**
    * Index of the current pattern inside the running routine; each routine reads its values 0 to 3
    * differently, e.g. shot count for type 14 or stamp, pillars, dash and bullets for type 15.
    */
   protected int phase2 = 0;
   /**
    * Counts completed repetitions of the current pattern; routines compare it with fixed
    * thresholds to decide when to move on, and most clear it when they do.
    */
   protected int cycleCount = 0;
   /**
    * Counts refills of the last falling-shot slot; when that slot finishes exploding with this
    * above 4, the falling-shot pattern ends.
    */
   protected int clusterCount = 0;
   /**
    * Falling shots of type 13: column 0 slot state (0 free, 1 live), 1 and 2 x and y, 3 direction
    * (0 left), 4 sideways step, 5 flight stage (0 rising, 1 falling, 2 exploding), 6 animation
    * index, 7 frame argument for draw.
    */
   protected int[][] sprites = new int[8][8];
   /**
    * Minions of type 13: column 0 lifecycle (0 spawn, 1 flying, 2 walking, 3 dying, 4 done), 1 and
    * 2 position, 3 direction, 4 flight step, 5 flight stage, 6 animation index, 7 frame argument,
    * 8 walking speed.
    */
   private int[][] enemies = new int[20][9];
   /**
    * Picks where updateIntro sends phase2 when its animation ends: 1 leads back to falling shots
    * (phase2 0), 0 leads on to enemy waves (phase2 3).
    */
   protected int nextMode = 0;
   /**
    * Stays 0 until updateIntro has started its pose, then 1, so the pose starts only once per
    * intro; updateBossPhase clears it before each intro.
    */
   protected int introDone = 0;
   /**
    * Number of rows of attackPoints in use; every loop over the points stops at this count.
    */
   protected int attackCount = 0;
   /**
    * Type 14 projectiles: columns 0 and 1 position, 2 frame argument for draw, 3 and 4 per-frame x
    * and y steps.
    */
   protected int[][] attackPoints = new int[8][5];
   /**
    * The 14 pillars of type 15: 11 in a row on the boss's ground line and 3 placed 46 pixels
    * higher.
    */
   protected int[] pillarX = new int[14];
   protected int[] pillarY = new int[14];
   /**
    * Type 15 bullets: column 0 slot state (0 free, 1 live), columns 1 and 2 position; the spawn
    * time beside each slot limits its life to 4000 ms.
    */
   protected int[][] bullets = new int[20][3];
   protected long[] bulletSpawnTime = new long[20];
   /**
    * In updateFinalPhase counts attacks made in the current phase, and in phase 1 it also picks
    * how the thrown items spread.
    */
   protected int hitCount = 0;
   /**
    * Position of the single aimed shot of type 16 phase 0; the two velocity fields below are its
    * per-frame step.
    */
   protected int targetX = 0;
   protected int targetY = 0;
   protected int velocityX = 0;
   protected int velocityY = 0;
   /**
    * Step of the type 16 throw: 0 while the items rise, 1 while they hang at the top and then
    * fall.
    */
   private int dropStage = 0;
   /**
    * How far the items have risen in this throw; reaching 80 stops the rise.
    */
   private int dropDistance = 0;
   private int dropSpeed = 0;
   /**
    * Six thrown items: columns 0 and 1 position, column 2 a step that is subtracted from x each
    * frame.
    */
   private int[][] dropItems = new int[6][3];
   /**
    * Step of each type 16 slam: 0 rise, 1 move outward, 2 track the hero or centre, 3 pause, 4
    * fall, 5 landing.
    */
   private int subState = 0;
   /**
    * Which of the three slams is running: 0 and 1 sweep in from a screen edge toward the hero, 2
    * drops at x 135.
    */
   private int phaseIndex = 0;
   /**
    * Two fans of nine shots for type 16 phase 2, one the mirror of the other: column 0 live flag,
    * 1 and 2 position, 3 and 4 per-frame steps.
    */
   protected int[][] shotsA = new int[9][5];
   protected int[][] shotsB = new int[9][5];
   /**
    * Next fan slot to release; it wraps from 8 back to 0.
    */
   protected int shotIndex = 0;
   // every GameCanvas member reached through it is static
   protected GameCanvas canvas;

   public BossStage(TileMap map) {
      super(map);
   }

   /**
    * Holds the type 13 pose between patterns. On every call it sets actionTimer 20 and hitResult
    * 1, so these values last through the whole intro. 1000 ms after the stateStartTime stamped by
    * updateBossPhase, it starts animation 3 once, restarts the clock and shakes the screen for the
    * next 1000 ms. When the current animation stops it returns the boss to animation 0 and picks
    * the next pattern from nextMode.
    */
   public void updateIntro() {
      this.actionTimer = 20;
      this.hitResult = 1;
      // introDone keeps the pose from restarting on later frames once it has begun.
      if(System.currentTimeMillis() - this.stateStartTime > 1000L && this.introDone == 0) {
         this.animState = 3;
         this.currentAnim = this.animState;
         this.playMode = 2;
         this.resetAnim(this.currentAnim);
         this.introDone = 1;
         // Restarting the clock makes the shake window below count from the start of the pose, not
         // from entry into the intro.
         this.stateStartTime = System.currentTimeMillis();
      }

      if(this.introDone == 1 && System.currentTimeMillis() - this.stateStartTime < 1000L) {
         canvas.updateShake();
      }

      // nextMode 1, set after every minion is done, sends the boss back to falling shots; nextMode
      // 0, set after the shot clusters, sends it on to enemy waves.
      if(!this.isAnimRunning(this.currentAnim)) {
         this.currentAnim = 0;
         this.animState = 0;
         this.playMode = 0;
         if(this.nextMode == 1) {
            this.phase2 = 0;
         } else if(this.nextMode == 0) {
            this.phase2 = 3;
         }
      }

   }

   /**
    * Walks the boss by speed between x 160 and 280, turning once it passes either bound. Example:
    * speed 5, posX 162 and facing 0 give 157 on the next call, which is below 160, so facing
    * becomes 1.
    */
   public void swayPlayer() {
      if(this.facing == 0) {
         this.posX -= this.speed;
         if(this.posX < 160) {
            this.facing = 1;
         }
      } else if(this.facing == 1) {
         this.posX += this.speed;
         if(this.posX > 280) {
            this.facing = 0;
         }
      }

   }

   /**
    * Returns true only when every one of the 20 minion rows is in state 4; a row in any other
    * state, including a free row in state 0, makes it false.
    */
   public boolean allEnemiesDone() {
      for(int i = 0; i < this.enemies.length; ++i) {
         if(this.enemies[i][0] != 4) {
            return false;
         }
      }

      return true;
   }

   /**
    * Takes the first free bullet slot and places the bullet 50 pixels to the side the boss faces
    * and 40 above it; when all 20 slots are live, nothing is spawned.
    */
   public void spawnBullet() {
      for(int i = 0; i < this.bullets.length; ++i) {
         if(this.bullets[i][0] == 0) {
            if(this.facing == 0) {
               this.bullets[i][1] = this.posX - 50;
            } else {
               this.bullets[i][1] = this.posX + 50;
            }

            this.bullets[i][2] = this.posY - 40;
            this.bullets[i][0] = 1;
            // Stamped so updateBullets can free the slot 4000 ms later.
            this.bulletSpawnTime[i] = System.currentTimeMillis();
            break;
         }
      }

   }

   /**
    * Per-frame driver of type 13. In state2 1 it waits 500 ms after lastEventTime, then switches
    * to state2 3. There phase2 runs falling shots (0), an approach (1), the intro pose (2) and
    * enemy waves (3). After each intro, nextMode decides whether shots or waves come next.
    */
   public void updateBossPhase(Graphics g) {
      if(this.state2 == 1) {
         if(System.currentTimeMillis() - this.lastEventTime > 500L) {
            this.state2 = 3;
         }
      } else if(this.state2 == 3) {
         if(this.phase2 == 0) {
            this.swayPlayer();
            this.updateFallingShots(g);
         } else if(this.phase2 == 1) {
            // Moves to the intro as soon as the boss faces the hero: walking left (facing 0) with
            // the hero at or left of it, or walking right with the hero at or right of it.
            if(this.posX >= canvas.hero.posX && this.facing == 0 || this.posX <= canvas.hero.posX && this.facing == 1) {
               // Stamps the start so updateIntro's 1000 ms delay counts from here, and clears
               // introDone so its pose can run again.
               this.stateStartTime = System.currentTimeMillis();
               this.phase2 = 2;
               this.introDone = 0;
            }

            this.swayPlayer();
         } else if(this.phase2 == 2) {
            this.updateIntro();
         } else if(this.phase2 == 3) {
            // Puts back the values that updateIntro raised for the pose.
            this.actionTimer = 10;
            this.hitResult = 0;
            this.updateEnemyWaves(g);
            this.swayPlayer();
         }
      }

   }

   /**
    * Keeps all eight sprite slots busy. A free slot is refilled at the boss, 50 above it, with a
    * random direction and sideways step. The shot rises 3 per frame until it is more than 100
    * above posY, then falls 3 per frame. When it passes posY it switches to animation 6 and
    * explodes, and its slot is freed once that animation stops.
    */
   public void updateFallingShots(Graphics g) {
      for(int i = 0; i < this.sprites.length; ++i) {
         if(this.sprites[i][0] == 0) {
            this.sprites[i][1] = this.posX;
            this.sprites[i][2] = this.posY - 50;
            this.sprites[i][3] = canvas.random(0, 1);
            this.sprites[i][4] = canvas.random(0, 4);
            this.sprites[i][5] = 0;
            this.sprites[i][0] = 1;
            this.sprites[i][6] = 5;
            this.sprites[i][7] = 0;
            // Only refills of the last slot are counted, not refills of every slot.
            if(i == this.sprites.length - 1) {
               ++this.clusterCount;
            }
         }

         if(this.sprites[i][0] == 1) {
            this.animations[this.sprites[i][6]].draw(g, this.sprites[i][1] + world.offsetX, this.sprites[i][2] + world.offsetY, this.sprites[i][7], 0, this.facing);
            if(this.sprites[i][5] == 0) {
               this.sprites[i][2] -= 3;
               // Example: posY 200 and spawn y 150; after 17 frames y is 99, and 200 minus 99 is
               // 101, which is over 100, so the shot starts to fall.
               if(this.posY - this.sprites[i][2] > 100) {
                  this.sprites[i][5] = 1;
               }
            } else if(this.sprites[i][5] == 1) {
               this.sprites[i][2] += 3;
               if(this.sprites[i][2] > this.posY) {
                  this.sprites[i][6] = 6;
                  this.sprites[i][7] = 2;
                  this.animations[this.sprites[i][6]].reset();
                  this.sprites[i][5] = 2;
               }
            }

            // Sideways drift stops once a shot is exploding, so the blast stays where it landed.
            if(this.sprites[i][5] != 2) {
               if(this.sprites[i][3] == 0) {
                  this.sprites[i][1] -= this.sprites[i][4];
               } else {
                  this.sprites[i][1] += this.sprites[i][4];
               }
            }

            // Only exploding shots hurt. The first hit sets suppressInput, which stops this check
            // from firing again until the last slot finishes exploding and clears it.
            if(!canvas.suppressInput && this.sprites[i][6] == 6 && 1 == this.checkAttackHit(this.sprites[i][1] + world.offsetX - 10, this.sprites[i][2] + world.offsetY - 20, 20, 20, g)) {
               canvas.suppressInput = true;
            }

            if(this.sprites[i][6] == 6 && !this.animations[this.sprites[i][6]].running) {
               this.sprites[i][0] = 0;
               // The end of the pattern is checked only when the last slot finishes and needs more
               // than 4 refills of it; nextMode 0 then makes the intro lead to enemy waves.
               if(i == this.sprites.length - 1) {
                  if(canvas.suppressInput) {
                     canvas.suppressInput = false;
                  }

                  if(this.clusterCount > 4) {
                     this.phase2 = 1;
                     this.nextMode = 0;
                     this.clusterCount = 0;
                  }
               }
            }
         }
      }

   }

   /**
    * Runs the 20 minions of type 13. Each one spawns at the boss, rises and falls like a falling
    * shot, lands and walks at its own speed, turning at x 100 and 320. A minion struck by the
    * hero's attack box or by the blast effect switches to animation 8, adds hitScore to the score
    * and becomes done when that animation stops. Once every minion is done, all rows are cleared
    * and phase2 goes to 1 with nextMode 1.
    */
   public void updateEnemyWaves(Graphics g) {
      for(int i = 0; i < this.enemies.length; ++i) {
         // Rows return to 0 only through the reset below, so a wave spawns all its minions in the
         // frame it begins and none respawn while it lasts.
         if(this.enemies[i][0] == 0) {
            this.enemies[i][1] = this.posX;
            this.enemies[i][2] = this.posY - 50;
            this.enemies[i][3] = canvas.random(0, 1);
            this.enemies[i][4] = canvas.random(0, 4);
            this.enemies[i][5] = 0;
            this.enemies[i][0] = 1;
            this.enemies[i][6] = 7;
            this.enemies[i][7] = 0;
            this.enemies[i][8] = canvas.random(1, 3);
         }

         if(this.enemies[i][0] == 1 || this.enemies[i][0] == 2 || this.enemies[i][0] == 3) {
            this.animations[this.enemies[i][6]].draw(g, this.enemies[i][1] + world.offsetX, this.enemies[i][2] + world.offsetY, this.enemies[i][7], 0, this.enemies[i][3]);
            if(this.enemies[i][0] == 1) {
               if(this.enemies[i][5] == 0) {
                  this.enemies[i][2] -= 3;
                  if(this.posY - this.enemies[i][2] > 100) {
                     this.enemies[i][5] = 1;
                  }
               } else if(this.enemies[i][5] == 1) {
                  this.enemies[i][2] += 3;
                  if(this.enemies[i][2] > this.posY) {
                     this.enemies[i][0] = 2;
                     this.enemies[i][5] = 2;
                  }
               }

               if(this.enemies[i][5] != 2) {
                  if(this.enemies[i][3] == 0) {
                     // In flight, sideways drift is skipped past x 100 on the left or x 320 on the
                     // right instead of reversing, which keeps the minion near that range until it
                     // lands.
                     if(this.enemies[i][1] > 100) {
                        this.enemies[i][1] -= this.enemies[i][4];
                     }
                  } else if(this.enemies[i][1] < 320) {
                     this.enemies[i][1] += this.enemies[i][4];
                  }
               }
            } else if(this.enemies[i][0] == 2) {
               if(this.enemies[i][3] == 0) {
                  this.enemies[i][1] -= this.enemies[i][8];
                  if(this.enemies[i][1] < 100) {
                     this.enemies[i][3] = 1;
                  }
               } else {
                  this.enemies[i][1] += this.enemies[i][8];
                  if(this.enemies[i][1] > 320) {
                     this.enemies[i][3] = 0;
                  }
               }
            } else if(this.enemies[i][0] == 3 && !this.animations[this.enemies[i][6]].running) {
               this.enemies[i][0] = 4;
            }

            int j;
            // Tests every minion that is not dying or done, not only row i, against the hero's
            // hurt area, and reports contact with hitResult 0 at the boss's own x.
            for(j = 0; j < this.enemies.length; ++j) {
               if(this.enemies[j][0] != 3 && this.enemies[j][0] != 4 && 1 == this.checkAttackHit(this.enemies[j][1] + world.offsetX, this.enemies[j][2] + world.offsetY - 10, 10, 10, g)) {
                  this.hitResult = 0;
                  this.onHit(this.posX, this.actionTimer);
               }
            }

            // With every row done, all rows go back to 0 so the next wave spawns fresh, and
            // nextMode 1 makes the following intro lead back to falling shots.
            if(this.allEnemiesDone()) {
               this.phase2 = 1;
               this.nextMode = 1;

               for(j = 0; j < this.enemies.length; ++j) {
                  this.enemies[j][0] = 0;
               }
            }

            // checkPlayerHit returns 1 when a 10x10 box at the minion overlaps the hero's attack
            // box, and only while heroAttackEnabled is 1.
            if(canvas.heroAttackEnabled == 1 && this.enemies[i][0] != 3 && this.enemies[i][0] != 4 && 1 == this.checkPlayerHit(this.enemies[i][1] + world.offsetX, this.enemies[i][2] + world.offsetY - 10, g)) {
               this.enemies[i][6] = 8;
               this.enemies[i][7] = 2;
               canvas.score += canvas.hitScore;
               this.animations[this.enemies[i][6]].reset();
               this.enemies[i][0] = 3;
            }

            // The blast box is 50 wide, centred on effectX, and reaches 20 pixels above effectY.
            if(canvas.effectBlastActive && this.enemies[i][0] != 3 && this.enemies[i][0] != 4 && canvas.intersects(this.enemies[i][1] + world.offsetX, this.enemies[i][2] + world.offsetY - 10, 10, 10, canvas.effectX - 25 + world.offsetX, canvas.effectY - 20 + world.offsetY, 50, 20)) {
               this.enemies[i][6] = 8;
               this.enemies[i][7] = 2;
               canvas.score += canvas.hitScore;
               this.animations[this.enemies[i][6]].reset();
               this.enemies[i][0] = 3;
            }
         }
      }

   }

   /**
    * Type 14 cycle. In state2 1 it waits 1000 ms, lays out 1, 3, 4 or 8 points around the boss for
    * phase2 0 to 3, and moves to state2 2. There the points are drawn in place for 1000 ms and
    * then given their steps. In state2 3 they fly until the last point leaves the screen, and the
    * next pattern is picked from cycleCount. The points can hit the hero while charging and while
    * flying.
    */
   public void updateAttackBurst(Graphics g) {
      if(this.state2 == 1) {
         if(System.currentTimeMillis() - this.lastEventTime > 1000L) {
            if(this.phase2 == 0) {
               this.currentAnim = 1;
               this.attackCount = 1;
               this.attackPoints[0][0] = this.posX;
               this.attackPoints[0][1] = this.posY - 40;
            } else {
               this.currentAnim = 3;
               if(this.phase2 == 1) {
                  this.attackCount = 3;
                  this.attackPoints[0][0] = this.posX - 25;
                  this.attackPoints[0][1] = this.posY - 45;
                  this.attackPoints[1][0] = this.posX;
                  this.attackPoints[1][1] = this.posY - 60;
                  this.attackPoints[2][0] = this.posX + 25;
                  this.attackPoints[2][1] = this.posY - 45;
               } else if(this.phase2 == 2) {
                  this.attackCount = 4;
                  this.attackPoints[0][0] = this.posX - 45;
                  this.attackPoints[0][1] = this.posY - 20;
                  this.attackPoints[1][0] = this.posX - 25;
                  this.attackPoints[1][1] = this.posY - 45;
                  this.attackPoints[2][0] = this.posX + 25;
                  this.attackPoints[2][1] = this.posY - 45;
                  this.attackPoints[3][0] = this.posX + 45;
                  this.attackPoints[3][1] = this.posY - 20;
               } else if(this.phase2 == 3) {
                  this.attackCount = 8;
                  this.attackPoints[0][0] = this.posX - 45;
                  this.attackPoints[0][1] = this.posY - 20;
                  this.attackPoints[1][0] = this.posX - 25;
                  this.attackPoints[1][1] = this.posY - 45;
                  this.attackPoints[2][0] = this.posX;
                  this.attackPoints[2][1] = this.posY - 60;
                  this.attackPoints[3][0] = this.posX + 25;
                  this.attackPoints[3][1] = this.posY - 45;
                  this.attackPoints[4][0] = this.posX + 45;
                  this.attackPoints[4][1] = this.posY - 20;
                  this.attackPoints[5][0] = this.posX + 30;
                  this.attackPoints[5][1] = this.posY + 10;
                  this.attackPoints[6][0] = this.posX;
                  this.attackPoints[6][1] = this.posY + 20;
                  this.attackPoints[7][0] = this.posX - 30;
                  this.attackPoints[7][1] = this.posY + 10;
               }
            }

            // duration is reused here as the time the charge began.
            this.state2 = 2;
            this.duration = System.currentTimeMillis();
         }
      } else if(this.state2 == 2) {
         this.drawAttackPoints(g);
         if(System.currentTimeMillis() - this.duration > 1000L) {
            this.state2 = 3;
            if(this.phase2 == 0) {
               // aim the single shot at the hero
               if(this.attackPoints[0][0] > canvas.hero.posX) {
                  // The vertical step is fixed at 6 and the horizontal step is 6 times the x
                  // distance over the y distance, so the shot heads toward where the hero stands;
                  // Math.max keeps the divisor at least 1. Example: point at 200, 160 and hero at
                  // 140, 220 gives 60 * 6 / 60 = 6, negated to -6 because the point lies right of
                  // the hero.
                  this.attackPoints[0][3] = -(Math.abs(this.attackPoints[0][0] - canvas.hero.posX) * 6 / Math.max(1, Math.abs(this.attackPoints[0][1] - canvas.hero.posY)));
               } else {
                  this.attackPoints[0][3] = Math.abs(this.attackPoints[0][0] - canvas.hero.posX) * 6 / Math.max(1, Math.abs(this.attackPoints[0][1] - canvas.hero.posY));
               }

               this.attackPoints[0][4] = 6;
            } else if(this.phase2 == 1) {
               this.attackPoints[0][3] = -1;
               this.attackPoints[1][3] = 0;
               this.attackPoints[2][3] = 1;

               for(int i = 0; i < this.attackCount; ++i) {
                  this.attackPoints[i][4] = 6;
               }
            } else if(this.phase2 == 2) {
               this.attackPoints[0][3] = 2;
               this.attackPoints[1][3] = 1;
               this.attackPoints[2][3] = -1;
               this.attackPoints[3][3] = -2;

               for(int i = 0; i < this.attackCount; ++i) {
                  this.attackPoints[i][4] = 6;
               }
            } else if(this.phase2 == 3) {
               // Each upper point, 0 to 4, moves down by 6 per frame and each lower point, 5 to 7,
               // moves up by 6, with x steps of 6, 0 or -6, so the points travel across the boss.
               this.attackPoints[0][3] = 6;
               this.attackPoints[0][4] = 6;
               this.attackPoints[1][3] = 6;
               this.attackPoints[1][4] = 6;
               this.attackPoints[2][3] = 0;
               this.attackPoints[2][4] = 6;
               this.attackPoints[3][3] = -6;
               this.attackPoints[3][4] = 6;
               this.attackPoints[4][3] = -6;
               this.attackPoints[4][4] = 6;
               this.attackPoints[5][3] = -6;
               this.attackPoints[5][4] = -6;
               this.attackPoints[6][3] = 0;
               this.attackPoints[6][4] = -6;
               this.attackPoints[7][3] = 6;
               this.attackPoints[7][4] = -6;
            }

            this.duration = System.currentTimeMillis();
         }
      } else if(this.state2 == 3) {
         this.drawAttackPoints(g);

         for(int i = 0; i < this.attackCount; ++i) {
            this.attackPoints[i][0] += this.attackPoints[i][3];
            this.attackPoints[i][1] += this.attackPoints[i][4];
         }

         // A volley ends when the last point is below screen y 220, or, for phase 3 whose last
         // point moves up, above screen y -100.
         if(this.phase2 != 3 && this.attackPoints[this.attackCount - 1][1] + world.offsetY > 220 || this.phase2 == 3 && this.attackPoints[this.attackCount - 1][1] + world.offsetY < -100) {
            // cycleCount is not reset in this method, so the thresholds count volleys since
            // startBattle. Example: the fourth single shot brings it to 4 and phase 1 follows;
            // that volley brings it to 5, which is not below 5, so the next pattern comes from
            // canvas.random(1, 3).
            if(this.phase2 == 0) {
               ++this.cycleCount;
               if(this.cycleCount > 3) {
                  this.phase2 = 1;
               }
            } else if(this.phase2 == 1) {
               ++this.cycleCount;
               if(this.cycleCount < 5) {
                  this.phase2 = 2;
               } else {
                  this.phase2 = canvas.random(1, 3);
               }
            } else if(this.phase2 == 2) {
               ++this.cycleCount;
               if(this.cycleCount < 7) {
                  this.phase2 = 3;
               } else {
                  this.phase2 = canvas.random(1, 3);
               }
            } else if(this.phase2 == 3) {
               ++this.cycleCount;
               if(this.cycleCount < 9) {
                  this.phase2 = 3;
               } else {
                  this.phase2 = canvas.random(1, 3);
               }
            }

            this.state2 = 1;
            this.lastEventTime = System.currentTimeMillis();
            // Animation 0 is shown while waiting after a single shot, animation 2 after a pattern
            // of several points.
            if(this.phase2 == 0) {
               this.currentAnim = 0;
            } else {
               this.currentAnim = 2;
            }
         }
      }

      // Any point touching the hero reports hitResult 2 and passes the point's x to onHit.
      if(this.state2 == 2 || this.state2 == 3) {
         for(int i = 0; i < this.attackCount; ++i) {
            if(1 == this.checkAttackHit(this.attackPoints[i][0] + world.offsetX - 5, this.attackPoints[i][1] + world.offsetY - 5, 10, 10, g)) {
               this.hitResult = 2;
               this.onHit(this.attackPoints[i][0], this.actionTimer);
            }
         }
      }

   }

   /**
    * Draws each point in use with animation 4, passing column 2 as the frame argument.
    */
   public void drawAttackPoints(Graphics g) {
      for(int i = 0; i < this.attackCount; ++i) {
         this.animations[4].draw(g, this.attackPoints[i][0] + world.offsetX, this.attackPoints[i][1] + world.offsetY, this.attackPoints[i][2], 0, 0);
      }

   }

   /**
    * Type 15 cycle. In phase2 0 the boss stamps three times, one state2 1 to 2 animation round per
    * stamp, and the third stamp lays out the pillars. Phase 1 draws the pillars and shakes the
    * screen for 800 ms until their animation ends. Phase 2 dashes between x 50 and 320 at 6 per
    * frame. Phase 3 paces at 4 per frame, dropping a bullet every 800 ms for two passes, then
    * rests 3000 ms before returning to phase 0.
    */
   public void updatePillarSequence(Graphics g) {
      if(this.state2 == 1) {
         if(this.phase2 == 0) {
            if(System.currentTimeMillis() - this.lastEventTime > 500L) {
               ++this.cycleCount;
               // Pillars are placed only on the third stamp: 11 at x 50, 80 and so on up to 350 on
               // the boss's y line, plus three at x 128, 193 and 255 set 46 higher.
               if(this.cycleCount >= 3) {
                  for(int i = 0; i < this.pillarX.length; ++i) {
                     if(i < 11) {
                        this.pillarX[i] = 50 + 30 * i;
                        this.pillarY[i] = this.posY;
                     } else {
                        if(i == 11) {
                           this.pillarX[i] = 128;
                        } else if(i == 12) {
                           this.pillarX[i] = 193;
                        } else if(i == 13) {
                           this.pillarX[i] = 255;
                        }

                        this.pillarY[i] = this.posY - 46;
                     }
                  }
               }

               this.currentAnim = 1;
               this.animState = 1;
               this.playMode = 2;
               this.resetAnim(this.currentAnim);
               this.state2 = 2;
            }
         } else if(this.phase2 == 2) {
            if(System.currentTimeMillis() - this.lastEventTime > 2000L) {
               this.currentAnim = 3;
               this.animState = 3;
               this.playMode = 0;
               this.resetAnim(this.currentAnim);
               this.state2 = 2;
            }
         } else if(this.phase2 == 3 && System.currentTimeMillis() - this.lastEventTime > 2000L) {
            this.currentAnim = 4;
            this.animState = 4;
            this.playMode = 0;
            this.resetAnim(this.currentAnim);
            this.state2 = 2;
            this.stateStartTime = System.currentTimeMillis();
         }
      } else if(this.state2 == 2) {
         if(this.phase2 == 0) {
            // After the stamp animation, the third stamp clears cycleCount and restarts pillar
            // animation 2 for phase 1; an earlier stamp goes back to the 500 ms wait in state2 1.
            if(!this.isAnimating()) {
               if(this.cycleCount >= 3) {
                  this.cycleCount = 0;
                  this.phase2 = 1;
                  this.stateStartTime = System.currentTimeMillis();
                  this.animations[2].reset();
               } else {
                  this.state2 = 1;
                  this.lastEventTime = System.currentTimeMillis();
               }

               this.currentAnim = 0;
               this.animState = 0;
               this.playMode = 0;
            }
         } else {
            int i;
            if(this.phase2 == 1) {
               if(System.currentTimeMillis() - this.stateStartTime < 800L) {
                  canvas.updateShake();
               }

               for(i = 0; i < this.pillarX.length; ++i) {
                  this.animations[2].draw(g, this.pillarX[i] + world.offsetX, this.pillarY[i] + world.offsetY, 2, 0, 0);
                  // Each pillar's hit box is 20 wide and 30 tall, centred on the pillar's x and
                  // ending at its y.
                  if(1 == this.checkAttackHit(this.pillarX[i] + world.offsetX - 10, this.pillarY[i] + world.offsetY - 30, 20, 30, g)) {
                     this.hitResult = 1;
                     this.onHit(this.pillarX[i], 15);
                  }
               }

               // The pillars last as long as animation 2, which was reset when phase 1 began;
               // setting shakeOffset to 0 ends the shake here.
               if(!this.animations[2].isRunning()) {
                  canvas.shakeOffset = 0;
                  this.phase2 = 2;
                  this.cycleCount = 0;
                  this.state2 = 1;
                  this.lastEventTime = System.currentTimeMillis();
               }
            } else if(this.phase2 == 2) {
               if(this.facing == 0) {
                  this.posX -= 6;
                  if(this.posX <= 50) {
                     this.facing = 1;
                  }
               } else if(this.facing == 1) {
                  this.posX += 6;
                  // Only arrivals at the right edge are counted, so three full round trips end the
                  // dash.
                  if(this.posX >= 320) {
                     this.facing = 0;
                     ++this.cycleCount;
                     if(this.cycleCount >= 3) {
                        this.phase2 = 3;
                        this.cycleCount = 0;
                        this.currentAnim = 0;
                        this.animState = 0;
                        this.playMode = 0;
                        this.state2 = 1;
                        this.lastEventTime = System.currentTimeMillis();
                     }
                  }
               }
            } else if(this.phase2 == 3) {
               this.updateBullets(g);
               // cycleCount counts right-edge arrivals; after the second, the boss stands still
               // and the 3000 ms rest counts from the lastEventTime stamped on that arrival, while
               // live bullets keep falling.
               if(this.cycleCount < 2) {
                  if(this.facing == 0) {
                     this.posX -= 4;
                     if(this.posX <= 50) {
                        this.facing = 1;
                     }
                  } else if(this.facing == 1) {
                     this.posX += 4;
                     if(this.posX >= 320) {
                        this.facing = 0;
                        ++this.cycleCount;
                        this.lastEventTime = System.currentTimeMillis();
                     }
                  }

                  // stateStartTime, stamped when phase 3 left its wait, also serves as the bullet
                  // timer.
                  if(System.currentTimeMillis() - this.stateStartTime > 800L) {
                     this.spawnBullet();
                     this.stateStartTime = System.currentTimeMillis();
                  }
               } else if(System.currentTimeMillis() - this.lastEventTime > 3000L) {
                  this.phase2 = 0;
                  this.cycleCount = 0;
                  this.currentAnim = 0;
                  this.animState = 0;
                  this.playMode = 0;
                  this.state2 = 1;
                  this.lastEventTime = System.currentTimeMillis();
               }
            }
         }
      }

   }

   /**
    * Live bullets fall 4 per frame until y reaches 190 or more, then stay there. Each one tests a
    * 10x10 box against the hero, reporting hitResult 2, and its slot is freed 4000 ms after it
    * spawned.
    */
   public void updateBullets(Graphics g) {
      for(int i = 0; i < this.bullets.length; ++i) {
         if(this.bullets[i][0] == 1) {
            this.animations[5].draw(g, this.bullets[i][1] + world.offsetX, this.bullets[i][2] + world.offsetY, 0, 0, 0);
            if(this.bullets[i][2] < 190) {
               this.bullets[i][2] += 4;
            }

            if(1 == this.checkAttackHit(this.bullets[i][1] + world.offsetX - 5, this.bullets[i][2] + world.offsetY - 5, 10, 10, g)) {
               this.hitResult = 2;
               this.onHit(this.bullets[i][1], 10);
            }

            if(System.currentTimeMillis() - this.bulletSpawnTime[i] > 4000L) {
               this.bullets[i][0] = 0;
            }
         }
      }

   }

   /**
    * Type 16 cycle of four attacks chosen by phase2, each after its own wait in state2 1 (2000 ms,
    * or 1000 ms before the slams) with its own animation. Phase 0 fires three aimed shots one
    * after another, phase 1 throws six items three times, phase 2 sprays two mirrored fans of
    * nine, and phase 3 makes three slams before returning to phase 0. hitCount counts the attacks
    * within a phase and is cleared when the phase changes.
    */
   public void updateFinalPhase(Graphics g) {
      if(this.state2 == 1) {
         if(this.phase2 == 0) {
            if(System.currentTimeMillis() - this.lastEventTime > 2000L) {
               this.currentAnim = 1;
               this.animState = 1;
               this.playMode = 0;
               this.resetAnim(this.currentAnim);
               this.state2 = 2;
               this.lastEventTime = System.currentTimeMillis();
            }
         } else if(this.phase2 == 1) {
            if(System.currentTimeMillis() - this.lastEventTime > 2000L) {
               this.currentAnim = 2;
               this.animState = 2;
               this.playMode = 0;
               this.resetAnim(this.currentAnim);
               this.state2 = 2;
               this.lastEventTime = System.currentTimeMillis();
            }
         } else if(this.phase2 == 2) {
            if(System.currentTimeMillis() - this.lastEventTime > 2000L) {
               this.currentAnim = 3;
               this.animState = 3;
               this.playMode = 0;
               this.resetAnim(this.currentAnim);
               this.state2 = 2;
               this.lastEventTime = System.currentTimeMillis();
            }
         } else if(this.phase2 == 3) {
            if(System.currentTimeMillis() - this.lastEventTime > 1000L) {
               this.currentAnim = 4;
               this.animState = 4;
               this.playMode = 0;
               this.subState = 0;
               this.phaseIndex = 0;
               this.resetAnim(this.currentAnim);
               this.state2 = 3;
               this.lastEventTime = System.currentTimeMillis();
            }
         }
      } else if(this.state2 == 2) {
         int spX;
         if(this.phase2 == 0) {
            if(System.currentTimeMillis() - this.lastEventTime > 2000L) {
               // Each aimed shot starts 30 left of the boss and 45 above it.
               this.targetX = this.posX - 30;
               this.targetY = this.posY - 45;
               ++this.hitCount;
               // Example: shot at 200, 150 and hero at 100, 230 gives a divisor of 80 and a step
               // of 100 * 4 / 80 = 5, so velocityX is -5 and velocityY is 4.
               spX = Math.abs(this.targetY - canvas.hero.posY);
               if(spX == 0) {
                  spX = 1;
               }

               // horizontal speed toward the hero, capped at 6
               int step = Math.abs(this.targetX - canvas.hero.posX) * 4 / spX;
               if(step > 6) {
                  step = 6;
               }

               if(this.targetX > canvas.hero.posX) {
                  this.velocityX = -step;
               } else {
                  this.velocityX = step;
               }

               if(this.targetY > canvas.hero.posY) {
                  this.velocityY = -4;
               } else {
                  this.velocityY = 4;
               }

               // When the shot is within 10 of the hero's y minus 10, it flies level.
               if(Math.abs(this.targetY - (canvas.hero.posY - 10)) < 10) {
                  this.velocityY = 0;
               }

               this.state2 = 3;
            }
         } else if(this.phase2 == 1) {
            // After 2000 ms the six items start together 20 right of the boss and 40 above it.
            // Item k gets a step of k on the first throw (hitCount 0) and k+1 on later throws, and
            // since x minus step moves them left, they fan out.
            if(this.dropStage == 0) {
               if(System.currentTimeMillis() - this.lastEventTime > 2000L) {
                  this.dropDistance = 0;

                  for(spX = 0; spX < 6; ++spX) {
                     this.dropItems[spX][0] = this.posX + 20;
                     this.dropItems[spX][1] = this.posY - 40;
                     if(this.hitCount == 0) {
                        this.dropItems[spX][2] = spX;
                     } else {
                        this.dropItems[spX][2] = spX + 1;
                     }
                  }

                  // A positive dropSpeed makes the items rise, because y has dropSpeed subtracted
                  // each frame.
                  this.dropSpeed = 4;
                  this.state2 = 3;
                  ++this.hitCount;
               }
            } else if(this.dropStage == 1) {
               for(spX = 0; spX < 6; ++spX) {
                  this.animations[6].draw(g, this.dropItems[spX][0] + world.offsetX, this.dropItems[spX][1] + world.offsetY, 0, 0, 0);
               }

               // After 300 ms at the top, dropSpeed -4 makes the items fall. On the third throw
               // (hitCount 3) each item is aimed again: its step is the capped ratio of x to y
               // distance, signed so that x minus step moves toward the hero.
               if(System.currentTimeMillis() - this.lastEventTime > 300L) {
                  this.dropSpeed = -4;
                  int i;
                  if(this.hitCount == 3) {
                     for(i = 0; i < 6; ++i) {
                        spX = Math.abs(this.dropItems[i][1] - canvas.hero.posY);
                        if(spX == 0) {
                           spX = 1;
                        }

                        int step = Math.abs(this.dropItems[i][0] - canvas.hero.posX) * 4 / spX;
                        if(step > 6) {
                           step = 6;
                        }

                        if(this.dropItems[i][0] > canvas.hero.posX) {
                           this.dropItems[i][2] = step;
                        } else {
                           this.dropItems[i][2] = -step;
                        }
                     }
                  }

                  this.state2 = 3;
               }
            }
         } else if(this.phase2 == 2) {
            if(System.currentTimeMillis() - this.lastEventTime > 300L) {
               this.resetShotPattern();
               this.state2 = 3;
               ++this.hitCount;
               this.lastEventTime = System.currentTimeMillis();
            }
         }
      } else if(this.state2 == 3) {
         int i;
         if(this.phase2 == 0) {
            this.animations[6].draw(g, this.targetX + world.offsetX, this.targetY + world.offsetY, 0, 0, 0);
            if(1 == this.checkAttackHit(this.targetX + world.offsetX - 3, this.targetY + world.offsetY - 3, 6, 6, g)) {
               this.hitResult = 1;
               this.onHit(this.targetX, 20);
            }

            this.targetX += this.velocityX;
            this.targetY += this.velocityY;
            // The shot ends when it leaves a 240 by 320 screen area. After more than two shots the
            // attack moves to phase 1; otherwise state2 2 aims the next shot 2000 ms later.
            if(this.targetX + world.offsetX < 0 || this.targetX + world.offsetX > 240 || this.targetY + world.offsetY < 0 || this.targetY + world.offsetY > 320) {
               if(this.hitCount > 2) {
                  this.hitCount = 0;
                  this.phase2 = 1;
                  this.dropStage = 0;
                  this.currentAnim = 0;
                  this.animState = 0;
                  this.playMode = 0;
                  this.state2 = 1;
               } else {
                  this.state2 = 2;
               }

               this.lastEventTime = System.currentTimeMillis();
            }
         } else if(this.phase2 == 1) {
            for(i = 0; i < 6; ++i) {
               this.animations[6].draw(g, this.dropItems[i][0] + world.offsetX, this.dropItems[i][1] + world.offsetY, 0, 0, 0);
               if(1 == this.checkAttackHit(this.dropItems[i][0] + world.offsetX - 3, this.dropItems[i][1] + world.offsetY - 3, 6, 6, g)) {
                  this.hitResult = 1;
                  this.onHit(this.dropItems[i][0], 20);
               }

               this.dropItems[i][0] -= this.dropItems[i][2];
               this.dropItems[i][1] -= this.dropSpeed;
               // The rise is measured once per frame on the last item; at 80, that is 20 frames at
               // 4, the items stop in state2 2 with dropStage 1.
               if(this.dropStage == 0 && i == 5) {
                  this.dropDistance += this.dropSpeed;
                  if(this.dropDistance >= 80) {
                     this.state2 = 2;
                     this.lastEventTime = System.currentTimeMillis();
                     this.dropStage = 1;
                  }
               }

               // Any single item passing screen y 320 ends the throw; after the third throw phase
               // 2 follows.
               if(this.dropItems[i][1] + world.offsetY > 320) {
                  this.dropStage = 0;
                  if(this.hitCount > 2) {
                     this.hitCount = 0;
                     this.phase2 = 2;
                     this.state2 = 1;
                     this.currentAnim = 0;
                     this.animState = 0;
                     this.playMode = 0;
                  } else {
                     this.state2 = 2;
                  }

                  this.lastEventTime = System.currentTimeMillis();
               }
            }
         } else if(this.phase2 == 2) {
            // Every 100 ms the next pair of fan shots is released if that slot is not live yet, so
            // nine releases cover slots 0 to 8.
            if(System.currentTimeMillis() - this.lastEventTime > 100L) {
               if(this.shotsA[this.shotIndex][0] == 0) {
                  this.shotsA[this.shotIndex][0] = 1;
                  this.shotsB[this.shotIndex][0] = 1;
                  ++this.shotIndex;
                  if(this.shotIndex > 8) {
                     this.shotIndex = 0;
                  }
               }

               this.lastEventTime = System.currentTimeMillis();
            }

            for(i = 0; i < 9; ++i) {
               if(this.shotsA[i][0] == 1) {
                  this.animations[6].draw(g, this.shotsA[i][1] + world.offsetX, this.shotsA[i][2] + world.offsetY, 0, 0, 0);
                  this.animations[6].draw(g, this.shotsB[i][1] + world.offsetX, this.shotsB[i][2] + world.offsetY, 0, 0, 0);
                  this.shotsA[i][1] += this.shotsA[i][3];
                  this.shotsA[i][2] += this.shotsA[i][4];
                  this.shotsB[i][1] += this.shotsB[i][3];
                  this.shotsB[i][2] += this.shotsB[i][4];
                  if(1 == this.checkAttackHit(this.shotsA[i][1] + world.offsetX - 3, this.shotsA[i][2] + world.offsetY - 3, 6, 6, g)) {
                     this.hitResult = 1;
                     this.onHit(this.shotsA[i][1], 20);
                  }

                  if(1 == this.checkAttackHit(this.shotsB[i][1] + world.offsetX - 3, this.shotsB[i][2] + world.offsetY - 3, 6, 6, g)) {
                     this.hitResult = 1;
                     this.onHit(this.shotsB[i][1], 20);
                  }
               }
            }

            // The fan ends when the last mirrored shot, whose step is 0 across and -4 down, has
            // risen more than 50 above the top of the screen.
            if(this.shotsB[8][2] + world.offsetY < -50) {
               this.hitCount = 0;
               this.phase2 = 3;
               this.state2 = 1;
               this.currentAnim = 0;
               this.animState = 0;
               this.playMode = 0;
               this.lastEventTime = System.currentTimeMillis();
            }
         } else if(this.phase2 == 3) {
            // rise, move over the hero, then slam down
            if(this.subState == 0) {
               // The first slam's rise is slower, 2 per frame, than the later ones at 6.
               if(this.phaseIndex == 0) {
                  this.posY -= 2;
               } else {
                  this.posY -= 6;
               }

               // Above screen y 40, slams 0 and 1 first move outward, while slam 2 goes straight
               // to centring.
               if(this.posY + world.offsetY < 40) {
                  if(this.phaseIndex == 2) {
                     this.subState = 2;
                  } else {
                     this.subState = 1;
                  }
               }
            } else if(this.subState == 1) {
               if(this.phaseIndex == 0) {
                  // Slam 0 moves left until it is at or left of the hero and within 10 of the
                  // screen's left edge; slam 1 does the same to the right, stopping at screen x
                  // 200 or beyond.
                  if(this.posX <= canvas.hero.posX && this.posX + world.offsetX <= 10) {
                     this.subState = 2;
                  } else {
                     this.posX -= 2;
                  }
               } else if(this.phaseIndex == 1) {
                  if(this.posX >= canvas.hero.posX && this.posX + world.offsetX >= 200) {
                     this.subState = 2;
                  } else {
                     this.posX += 2;
                  }
               }
            } else if(this.subState == 2) {
               if(this.phaseIndex == 2) {
                  // Slam 2 steps 4 per frame toward x 135, snaps onto it and falls without the
                  // pause.
                  if(this.posX > 135) {
                     this.posX -= 4;
                     if(this.posX < 135) {
                        this.posX = 135;
                        this.subState = 4;
                     }
                  } else {
                     this.posX += 4;
                     if(this.posX > 135) {
                        this.posX = 135;
                        this.subState = 4;
                     }
                  }
               } else {
                  // Slams 0 and 1 then sweep back at 2 per frame until within 10 of the hero's x,
                  // and pause 1000 ms before falling.
                  if(this.phaseIndex == 0) {
                     this.posX += 2;
                  } else {
                     this.posX -= 2;
                  }

                  if(Math.abs(this.posX - canvas.hero.posX) < 10) {
                     this.subState = 3;
                     this.lastEventTime = System.currentTimeMillis();
                  }
               }
            } else if(this.subState == 3) {
               if(System.currentTimeMillis() - this.lastEventTime > 1000L) {
                  this.subState = 4;
               }
            } else if(this.subState == 4) {
               // The boss falls 10 per frame and lands clamped at y 222, where landing animation 5
               // starts.
               this.posY += 10;
               if(this.posY > 222) {
                  this.posY = 222;
                  this.currentAnim = 5;
                  this.animState = 5;
                  this.playMode = 2;
                  this.resetAnim(this.currentAnim);
                  this.subState = 5;
               }
            } else if(this.subState == 5) {
               // While animation 5 plays, the screen shakes and checkCollision runs. When it ends,
               // the next slam begins, and after the third the boss returns to phase 0 with a
               // fresh 2000 ms wait.
               canvas.updateShake();
               this.checkCollision(g);
               if(!this.isAnimRunning(this.currentAnim)) {
                  this.currentAnim = 0;
                  this.animState = 0;
                  this.resetAnim(this.currentAnim);
                  canvas.shakeOffset = 0;
                  if(this.phaseIndex == 0) {
                     this.phaseIndex = 1;
                  } else if(this.phaseIndex == 1) {
                     this.phaseIndex = 2;
                  } else if(this.phaseIndex == 2) {
                     this.state2 = 1;
                     this.phase2 = 0;
                     this.hitCount = 0;
                     this.lastEventTime = System.currentTimeMillis();
                     this.phaseIndex = 0;
                     this.phase2 = 0;
                  }

                  this.subState = 0;
               }
            }
         }
      }

   }

   /**
    * Draws the death animation held in idleAnim. For type 13 it clears suppressInput and, when
    * phase2 is 0, puts every minion row on animation 8. When the animation stops, dying is cleared
    * and type 13 sets bossHitFlash; types 14, 15 and 16 are not marked removed.
    */
   public void drawDying(Graphics g) {
      this.animations[this.idleAnim].draw(g, this.posX + world.offsetX, this.posY + world.offsetY, 2, 0, this.facing);
      if(this.type == 13) {
         if(canvas.suppressInput) {
            canvas.suppressInput = false;
         }

         if(this.phase2 == 0) {
            for(int i = 0; i < this.enemies.length; ++i) {
               this.enemies[i][6] = 8;
               this.enemies[i][7] = 2;
               this.animations[this.enemies[i][6]].reset();
            }
         }
      }

      if(!this.isAnimRunning(this.idleAnim)) {
         this.dying = false;
         if(this.type == 13) {
            canvas.bossHitFlash = true;
         }

         if(this.type != 14 && this.type != 15 && this.type != 16) {
            this.removed = true;
         }
      }

   }

   /**
    * Per-frame entry point: draws the boss, then runs the routine for its type. Types 13 and 15
    * also set actionTimer 10 and call checkCollision before their routine, while types 14 and 16
    * do not call checkCollision here.
    */
   public void drawActor(Graphics g) {
      this.draw(g);
      if(this.type == 13) {
         this.actionTimer = 10;
         this.checkCollision(g);
         this.updateBossPhase(g);
      }

      if(this.type == 16) {
         this.updateFinalPhase(g);
      }

      if(this.type == 15) {
         this.actionTimer = 10;
         this.checkCollision(g);
         this.updatePillarSequence(g);
      } else if(this.type == 14) {
         this.updateAttackBurst(g);
      }

   }

   /**
    * Sets the inherited animation fields for each type. Only type 13 sets duration to 700 and uses
    * idleAnim 4; types 14 to 16 use idleAnim 0.
    */
   protected void applyState() {
      switch(this.type) {
      case 13:
         this.animMode = 0;
         this.animState = 1;
         this.duration = 700L;
         this.hitResult = 0;
         this.idleAnim = 4;
         break;
      case 14:
         this.animMode = 0;
         this.animState = 1;
         this.hitResult = 0;
         this.idleAnim = 0;
         break;
      case 15:
         this.hitResult = 0;
         this.idleAnim = 0;
         break;
      case 16:
         this.hitResult = 0;
         this.idleAnim = 0;
      }

   }

   /**
    * Sets the steps of the nine shotsA shots: x goes from 0 out to -4 and back to 0 while y goes
    * from 4 down to -4, an arc from straight down to straight up on the left side. shotsB gets the
    * same steps with x negated. All 18 shots start idle 90 above the boss, and shotIndex starts
    * again at 0.
    */
   public void resetShotPattern() {
      this.shotsA[0][3] = 0;
      this.shotsA[1][3] = -2;
      this.shotsA[2][3] = -3;
      this.shotsA[3][3] = -4;
      this.shotsA[4][3] = -4;
      this.shotsA[5][3] = -4;
      this.shotsA[6][3] = -3;
      this.shotsA[7][3] = -2;
      this.shotsA[8][3] = 0;
      this.shotsA[0][4] = 4;
      this.shotsA[1][4] = 4;
      this.shotsA[2][4] = 3;
      this.shotsA[3][4] = 2;
      this.shotsA[4][4] = 0;
      this.shotsA[5][4] = -2;
      this.shotsA[6][4] = -3;
      this.shotsA[7][4] = -4;
      this.shotsA[8][4] = -4;

      // second set mirrors the first horizontally
      for(int i = 0; i < 9; ++i) {
         int[] row = this.shotsA[i];
         this.shotsB[i][0] = 0;
         // row refers to the same array as shotsA[i], so this clears that shot's live flag.
         row[0] = 0;
         this.shotsA[i][1] = this.posX;
         this.shotsB[i][1] = this.posX;
         this.shotsA[i][2] = this.posY - 90;
         this.shotsB[i][2] = this.posY - 90;
         this.shotsB[i][3] = -this.shotsA[i][3];
         this.shotsB[i][4] = this.shotsA[i][4];
      }

      this.shotIndex = 0;
   }

   /**
    * state2 0 is handled by none of the update routines, so the attack patterns stop until
    * startBattle runs again.
    */
   public void defeat() {
      this.state2 = 0;
      this.currentAnim = 0;
      this.animState = 0;
   }

   /**
    * state2 1 with phase2 0 and a fresh lastEventTime starts each boss type at the opening wait of
    * its first pattern.
    */
   public void startBattle() {
      this.state2 = 1;
      this.phase2 = 0;
      this.cycleCount = 0;
      this.lastEventTime = System.currentTimeMillis();
   }

   /**
    * Returns 1 when a 10x10 box at x, y overlaps the hero's attack box moved into screen
    * coordinates, and 0 when it does not or when getAttackBox returns null.
    */
   public int checkPlayerHit(int x, int y, Graphics g) {
      int[] hitBox = canvas.hero.getAttackBox();
      if(hitBox == null) {
         return 0;
      } else {
         return canvas.intersects(x, y, 10, 10, hitBox[0] + world.offsetX, hitBox[1] + world.offsetY, hitBox[2], hitBox[3])?1:0;
      }
   }
}
