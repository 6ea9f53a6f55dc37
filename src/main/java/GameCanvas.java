/*
 * Runs a portrait 240x320 side-scrolling action game on a MIDP Canvas. A background thread calls
 * repaint in a tight loop. paint drops frames that arrive less than 33 ms after the last one, then
 * dispatches on screenKind to a draw routine; these routines both render and advance game logic,
 * so the frame rate sets the game speed. keyPressed records the code in keyCode and dispatches on
 * the same screenKind to a key handler. setScreen moves between screens and loads what each one
 * needs: maps, roles, dialogs, images and music, all read from binary resources under /res. Most
 * game state is kept in static fields shared by these methods, and GameTimer slots indexed by
 * small byte ids measure the delays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Canvas and game loop for every screen: the splash screens, menus, help, story scenes, training,
 * the stages and the loading screen. The behaviour of each frame depends on the screenKind,
 * stateCode and nextStageState fields together.
 */
public class GameCanvas extends Canvas implements Runnable {
   public static final int STATE_JUMP_UP = 20;
   public static final int STATE_JUMP_DOWN = 21;
   public static final int STATE_HURT = 23;
   public static final int STATE_IDLE = 1;
   public static final int STATE_DEAD = 22;
   public static final int STATE_FLY = 19;
   public static final int STATE_RUN = 15;
   public static final int STATE_ATTACK_A = 16;
   public static final int STATE_ATTACK_B = 18;
   public static final int STATE_GUARD = 17;
   public static final int STATE_SKILL = 11;
   public static final int STATE_HEAL = 6;
   public static final int STATE_CHARGE = 12;
   public static final int STATE_BLOCK = 13;
   public static final int STATE_WALK = 5;
   public static final int STATE_KNOCKBACK = 3;
   public static final int STATE_LAND = 4;
   public static final int STATE_TALK = 10;
   public static final int STATE_SPAWN = 2;
   public static final int STATE_NONE = 0;
   public static final int STATE_VICTORY = 7;
   public static final int STATE_FALL = 8;
   public static final int STATE_CLIMB = 9;
   public static final int STATE_STUN = 14;
   public static final int STATE_RECOVER = 16;
   /**
    * Line height of the shared font. It is set in the static block, which runs after font below is
    * initialised because static initialisers run in textual order.
    */
   public static final int FONT_HEIGHT;
   /**
    * In MIDP, face 0, style 1 and size 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL. All text
    * layout below measures this one font.
    */
   public static final Font font = Font.getFont(0, 1, 8);
   /**
    * Width of one CJK glyph. Text is centred or right-aligned by multiplying a string's length by
    * this width, so the estimate only holds for strings made entirely of such glyphs.
    */
   public static final int cjkCharWidth = font.stringWidth("\u4e2d");
   /**
    * Width of one Latin glyph. drawIntro uses it to centre the first line of the intro text.
    */
   public static final int asciiCharWidth = font.stringWidth("e");
   private final byte ANIM_NONE;
   private final byte ANIM_DOWN;
   private final byte ANIM_RIGHT;
   private final byte ANIM_LEFT;
   private final byte ANIM_UP;
   private final byte ANIM_HOLD;
   private final int DIR_NONE;
   private final int DIR_SIDE;
   private final int DIR_BACK;
   private final int DIR_TURN;
   private final byte ANIM_LOOP;
   public static final int SCREEN_HEIGHT = 320;
   private static final int KEY_UP_NAV = -2;
   private static final int KEY_FIRE = -5;
   private static final int KEY_DOWN_NAV = -3;
   private static final int KEY_LEFT_NAV = -6;
   private static final int KEY_RIGHT_NAV = -4;
   private static final int KEY_SOFT_RIGHT = -7;
   private static final int KEY_UP_ARROW = -1;
   public static final int LEFT = 1;
   public static final int ALIGN_CENTER = 0;
   public static final int ALIGN_LEFT_EDGE = 1;
   public static final int ALIGN_TOP = 6;
   public static final int ALIGN_BOTTOM = 3;
   public static final int DRAW_FLIP_H = 4;
   public static final int DRAW_FLIP_V = 5;
   public static final int DRAW_MIRROR = 2;
   /**
    * Screen id that drawLoading opens once the loading animation ends. Ids 19, 20 and 21 are
    * handled there as direct starts of worlds 1, 2 and 3 rather than passed to setScreen.
    */
   public static int nextScene;
   public static final int SPRITE_SLOT_F = 14;
   public static final int STATE_RECOVER_ALIAS = 17;
   public static final int ITEM_SLOT_COUNT = 18;
   public static final int SHAKE_STEP = 5;
   public static final int HELP_PAGE_TOTAL = 20;
   public static final int MAX_HP_TICK = 10;
   public static final int MAX_PLAYER_LEVEL = 11;
   public static final int SPRITE_SLOT_A = 9;
   public static final int SPRITE_SLOT_B = 21;
   public static final int SPRITE_SLOT_C = 19;
   public static final int SPRITE_SLOT_D = 6;
   public static final int SPRITE_SLOT_E = 23;
   public static final int SPRITE_SLOT_F_ALIAS = 15;
   public static final int ENEMY_TYPE_A = 1;
   public static final int ENEMY_TYPE_B = 2;
   public static final int ENEMY_TYPE_C = 13;
   public static final int ENEMY_TYPE_D = 16;
   public static final int ENEMY_TYPE_E = 3;
   public static final int PLAYER_TYPE = 0;
   public static final int BOSS_TYPE = 4;
   public static final int PORTAL_TYPE = 12;
   public static final byte COLOR_DARK = 2;
   public static final byte COLOR_BLANK = 0;
   public static final byte COLOR_LIGHT = 1;
   public static final int RIGHT = 0;
   private static final int TITLE_BAR_HEIGHT = 30;
   private static final int BAR_MARGIN = 5;
   /**
    * Pixels per frame used for the travelling skill projectile, for story characters walking
    * towards their marks and for the rising death animation.
    */
   public static int scrollSpeed;
   public final int TILE_LEFT;
   public final int TILE_TOP;
   public final int TILE_RIGHT;
   public final int TILE_WIDTH_UNIT;
   public final int TILE_HEIGHT_UNIT;
   public final int TILE_ZERO;
   public final int TILE_THREE;
   public final int TILE_SIX;
   public final int TILE_TWO;
   public final int TILE_NINE;
   public final int TILE_TEN;
   public static final int TIMER_ID_11 = 11;
   public static final int TIMER_ID_13 = 13;
   public static final int TIMER_ID_17 = 17;
   public static final int TIMER_ID_16 = 16;
   public static final int TIMER_ID_19 = 19;
   public static final int TIMER_ID_21 = 21;
   public static final int TIMER_ID_20 = 20;
   public static final int TIMER_ID_15 = 15;
   public static final int TIMER_ID_3 = 3;
   public static final int TIMER_ID_12 = 12;
   public static final int TIMER_ID_0 = 0;
   public static final int TIMER_ID_4 = 4;
   public static final int TIMER_ID_9 = 9;
   public static final int TIMER_ID_5 = 5;
   public static final int TIMER_ID_18 = 18;
   public static final int TIMER_ID_2 = 2;
   public static final int TIMER_ID_14 = 14;
   public static final int TIMER_ID_10 = 10;
   public static final int TIMER_ID_1 = 1;
   public static final int SCENE_ID_111 = 111;
   public static final int TIMER_ID_8 = 8;
   public static final int TIMER_ID_6 = 6;
   public static final int TIMER_ID_7 = 7;
   public static final int PIXEL_HALF_HEIGHT = 240;
   /**
    * Allocated once, sized by the name count of the first role file loaded. releaseRoles clears
    * its entries but keeps the array.
    */
   public static Image[] monsterImages;
   /**
    * Enemy templates from the stage role file. loadMap copies one for each role tile and then sets
    * this field to null, so loadRoles must run before every loadMap that places enemies.
    */
   public Player2[] roleTemplates;
   /**
    * Horizontal distance between the role box and the platform tile, recorded when a role first
    * steps onto a moving platform.
    */
   public static int stageTimeTick;
   /**
    * True while applyGravity is pulling the hero down. It is cleared when ground is found under
    * the hero.
    */
   public static boolean falling;
   /**
    * Set by checkCollision while a role stands on a moving tile, and cleared as soon as the probe
    * falls through to the static tiles. While it is set, moveLeft and moveRight skip their wall
    * test and updateHero switches to the slow camera.
    */
   public static boolean onPlatform;
   public boolean isBossStage;
   /**
    * Queued by a second attack press during a combo. Attack state 14 plays action 8 when the
    * current attack animation finishes.
    */
   public boolean secondAttackQueued;
   /**
    * Queued by a third attack press. Attack state 14 plays action 9 once the earlier attacks have
    * finished.
    */
   public boolean thirdAttackQueued;
   /**
    * True while the key-9 projectile is flying. It is cleared when the projectile leaves the
    * screen or freezes a monster.
    */
   public static boolean hitEffectActive;
   public boolean showStageBanner;
   public int stageIndex;
   /**
    * True while the key-7 blast plays. drawGame loops animation 20 four times before clearing it.
    */
   public static boolean effectBlastActive;
   public boolean introPending;
   public static boolean hasBackground;
   public static boolean jumping;
   public static boolean jumpPeaked;
   public boolean flagSkillThree;
   public boolean flagSkillOne = false;
   public boolean flagSkillTwo = false;
   /**
    * 1 plays music and 0 keeps it silent. toggleSound switches it from the settings screen.
    */
   public static int soundOn;
   /**
    * Set by checkTriggers and consumed at the end of drawGame, which saves the current map and
    * loads the trigger's destination through the loading screen.
    */
   public static boolean pendingSpawnTrigger;
   boolean skipHintVisible;
   /**
    * When drawStatusBar sees this flag on world 1 stage 4, it starts closing the curtain. It
    * clears the flag in every case.
    */
   public static boolean bossHitFlash;
   /**
    * While true, walking forward and the jump keys have no effect.
    */
   public static boolean suppressInput;
   /**
    * Set by the quit menu entry. It ends the run loop, which then stops music and calls the
    * midlet's exit.
    */
   private boolean quitRequested;
   /**
    * 1 while the hit spark (hero animation 23) is showing at hitFxX/hitFxY. drawHitEffect resets
    * it to 0 when the animation ends.
    */
   public static int effectCounter;
   /**
    * Step of the training master's strike-back sequence, driven by drawMasterRoles. 0 means idle,
    * and steps 1 to 7 run the counterattack and the retreat.
    */
   public int introPhase;
   /**
    * When 1, the next paint calls playMusic. playMusic only builds a player while musicPlayer is
    * null.
    */
   public static int musicState;
   /**
    * While true, updateBleeding drains 1 hp per frame for bleedTicks frames.
    */
   public static boolean bleeding;
   /**
    * Set by knockHero and cleared by updateHero when timer 11 expires. While it is set, flying
    * monsters stop chasing.
    */
   public static boolean heroInvulnerable;
   /**
    * 1 while the hero's current animation deals damage, as decided each frame by the switch in
    * updateHero.
    */
   public static int heroAttackEnabled;
   /**
    * Parallax layer drawn behind camera when hasBackground is set. Its offsets are derived from
    * camera's offsets.
    */
   public static TileMap backgroundMap;
   public static Player musicPlayer;
   /**
    * Item drops saved per map slot: [mapIndex][item][kind, idle action, pickup action], up to 20
    * items for each of the 8 slots.
    */
   public int[][][] spawnTable;
   /**
    * Number of items saved in spawnTable and stageRoleSlots for each map slot.
    */
   public int[] spawnCount;
   /**
    * Saved item roles per map slot. Only their positions are read back by restoreItems.
    */
   public Player2[][] stageRoleSlots;
   /**
    * World number: 0 for story and training, 1 to 4 for the playable worlds. It selects music,
    * dialogs, portraits and boss layout.
    */
   public static int sceneKind;
   /**
    * Hero health, kept between 0 and 100 by every path that changes it. The status bar draws hp/2
    * pixels of it.
    */
   public static int hp;
   /**
    * Mana, capped at 100. Skills spend 10, 30 or 40 of it, and regeneration adds 10 every 10 s.
    */
   public static int spBar;
   public BossStage boss;
   /**
    * Copied from boss.hp every frame on boss stages. The bar shows it as bossHpBar/3 pixels, so
    * 450 fills the 151-pixel bar.
    */
   public static int bossHpBar;
   /**
    * Key labels for help page 3. This array runs parallel to keyActions, and both have 22 entries.
    */
   private String[] keyNames;
   private String[] keyActions;
   /**
    * Index into camera.tiles of the moving tile the hero is riding.
    */
   public int platformTile;
   /**
    * Travel direction of the key-9 projectile: 0 moves right and 1 moves left.
    */
   public static int shakeDirection;
   public static int effectX2;
   public static int effectY2;
   /**
    * Index in camera.triggers of the exit touched last. drawGame uses it when pendingSpawnTrigger
    * is set.
    */
   public static int triggerIndex;
   int dialogX;
   public static int score;
   /**
    * In the training tutorial, this decides what closing a tip does. 1 shows the next tip, 2 waits
    * for the player to act and then advances, and other values return to free play.
    * drawMasterRoles and showTutorialTip set it.
    */
   public int heroAnimTick;
   /**
    * Vertical velocity in pixels per frame, positive downwards. Falls cap it at 16, and jumps
    * start it negative.
    */
   public static int fallSpeed;
   private GameMidlet midlet;
   /**
    * Current screen id. Both paint and handleKey switch on it.
    */
   public static int screenKind;
   private Thread gameThread;
   private int[][] helpIconRects;
   public Player2 goodsRole;
   /**
    * Indexed by drop kind 0 to 5. Each row gives the goods role's idle action and pickup action
    * for that kind.
    */
   public int[][] monsterDropTable;
   private String[] itemEffects;
   /**
    * Saved hp of the type 10 and 11 roles, per map slot, up to 50 of them.
    */
   private int[][] monsterHpSave;
   private String[] itemNames;
   /**
    * For each dialog speaker, the x offset and width of that speaker's portrait within the head
    * strip image.
    */
   private int[][] portraitRects;
   /**
    * Help screen page: 0 is the topic list, 1 to 4 are the topic pages, chosen as
    * helpScrollIndex+1.
    */
   private int screenSubState;
   /**
    * Horizontal push during knockback: 0 moves the hero left and 1 moves it right.
    */
   public static int knockDirection;
   /**
    * Output of checkCollision: the y the role should be snapped to after a landing, wall or
    * ceiling hit.
    */
   public int hitY;
   Image aboutImage;
   private Image bloodBar;
   private Image bossBloodBar;
   private Image heroHeadIcon;
   private Image bossNameImage;
   private Image companyImage;
   /**
    * Buffer assembled by loadImage. It holds the resource bytes framed by pngHeader and pngFooter.
    */
   public static byte[] rawImageBuffer;
   /**
    * 12 bytes appended after the resource data by loadImage.
    */
   public static final byte[] pngFooter;
   /**
    * 16 bytes placed before the resource data by loadImage.
    */
   public static final byte[] pngHeader;
   private Image gameLogoImage;
   private Image gameNameImage;
   private Image itemIcons;
   private Image heroPortrait;
   private Image helpBackImage;
   private Image stageBannerImage;
   private Image menuBackImage;
   private Image menuSelectImage;
   private Image expNumberImage;
   private Image levelNumberImage;
   private Image pauseBackImage;
   private Image splashImage;
   private Image startImage;
   private Image talkBubble;
   private Image triangleImage;
   /**
    * Hero y when the current jump started. jumpStep measures the rise from it.
    */
   public static int jumpStartY;
   /**
    * Last key code from keyPressed. All key handlers read this field rather than a parameter.
    */
   private static int keyCode;
   private int keyHelpPage;
   /**
    * Step of the skill-learning scene while stateCode is 6. 0 waits for the master's entrance, 1
    * shows dialog, 2 waits for his exit, 3 floats the learned skill name, and 10 waits for timer 9
    * before 0.
    */
   public static int masterPhase;
   public static String backgroundMapName;
   public static String stageRoleFile;
   public static String stageLevelName;
   /**
    * Play sub-state. 0 opens the curtain, 1 is normal play, 2 shows dialog, 3 closes the curtain,
    * 4 is training free play, 5 shows a tutorial tip, and 6 is the skill-learning scene.
    */
   public static int stateCode;
   public int talkIndex;
   /**
    * Remaining lives. Reaching 0 after a death goes to the game-over screen.
    */
   public static int lives;
   public Player2 loadingRole;
   /**
    * Items on the current map, 20 slots. Row i of spawnStatus describes slot i.
    */
   public Player2[] stageRoles;
   /**
    * Roles of the current map. loadMap sizes this array from the map file and fills it, so it is
    * replaced on every map load.
    */
   public Player2[] spawnedMonsters;
   /**
    * 1 for a map slot whose items and monster hp were saved when the hero left it. enterGame
    * restores them on return.
    */
   public int[] mapSaved;
   /**
    * Menu background drift. It grows from -64 towards 0 by one pixel per frame and then wraps.
    */
   private int bgOffsetX;
   private int bgOffsetY;
   String bgmName;
   /**
    * Stage number within the current world.
    */
   public static int sceneSub;
   /**
    * Half the height of the visible gap in drawCurtain. 0 means fully closed and 160 fully open on
    * the 320-pixel screen. Several screens also count it down or up as a timer.
    */
   public static int flagBannerTicks;
   /**
    * Per-item state: [0] idle action, [1] pickup action, [2] drop kind, [3] y where the drop
    * began, [4] vertical speed, [5] phase (0 empty, 1 falling, 2 resting, 3 being collected), [6]
    * 1 while still rising.
    */
   public int[][] spawnStatus;
   /**
    * Level map. Its offsetX and offsetY are the scroll, 0 or negative, and its
    * startRow/endRow/startCol/endCol bound the static-tile collision scan.
    */
   public static TileMap camera;
   /**
    * Hero movement state handled by the switch in updateHero. For example 1 walks, 2 dashes, 6
    * jumps, 10 to 12 run the stone drop, 14 chains attacks, 19 is knockback, 20 is death and 21 is
    * falling.
    */
   public static int nextStageState;
   public static int hitFxX;
   public static int hitFxY;
   public int platformX;
   public int platformY;
   /**
    * Held direction: 1 left, 3 right, 2 none. keyReleased resets it, and moveByInput reads it
    * during falls and straight-up jumps.
    */
   public static int inputMode;
   /**
    * Tap counters for walking (0), the down key (1) and attack (2). Each resets when its timer 2+i
    * runs out, 300 ms after the last tap.
    */
   public int[] comboCooldown;
   public static int shakeCounter;
   public static int shakeOffset;
   /**
    * 1 when help or settings were opened from the main menu, so the back key returns there rather
    * than to the pause menu.
    */
   private int fromMainMenu;
   /**
    * Shared by every random() call.
    */
   public static Random randomSource;
   private int introHelpPage;
   private int helpScrollIndex;
   private int titleCursor;
   private int pauseCursor;
   public Player2 shifuRole;
   public String pendingFlagText;
   public int flagTextY;
   /**
    * 30 flakes, each stored as [diameter, x, y], for the intro snow effect.
    */
   private int[][] snowflakes;
   String soundLabel;
   /**
    * y of the first line of scrolling intro text. It starts at 320 and counts down.
    */
   private static int logoCounter;
   /**
    * x of the intro logo, which slides left from 240 to 106.
    */
   private int logoSlideX;
   private String[] ruleText;
   private String[] introHelpText;
   private String[] helpTopics;
   public static String[] resourceNames;
   private String[] mainMenuText;
   private String[] pauseMenuText;
   /**
    * Dialog buffer for up to 20 entries of two lines each. The first character of each entry's
    * first line is the speaker digit.
    */
   private String[][] talkLines;
   public static int bleedTicks;
   int talkLineCount;
   int talkSpeaker;
   int stageSubIndex;
   int stageLastIndex;
   /**
    * Per-segment x thresholds for story and training screens, indexed by stageSubIndex-1, at which
    * a segment ends.
    */
   int[] stageEndX;
   int dialogIndex;
   private boolean skipPendingFlag;
   /**
    * Delay slots indexed by byte id. start(id, ms) arms a slot and isRunning(id) reports whether
    * it is still counting. Several ids are shared between screens, for example 8 and 2.
    */
   public static GameTimer timers;
   /**
    * Time of the last paint that was not skipped. The 33 ms throttle measures from it.
    */
   public static long lastPaintTime;
   public static long paintNowTime;
   /**
    * Jump kind for updateJump: 1 left, 2 straight up (steered by held keys), 3 right.
    */
   public static int jumpDirection;
   private int menuBlinkIndex;
   public int[] cursorBobY;
   /**
    * Horizontal pixels per frame during a sideways jump: 3 normally, 4 when jumping out of a dash.
    */
   public static int jumpSpeed;
   public static Player2 hero;
   /**
    * Damage applied per hit by damageMonster and damageBoss. updateHero sets it for each attack
    * animation, and the blast sets it to 1.
    */
   public static int playerDamage;
   /**
    * Score added per hit. updateHero sets it for each attack animation.
    */
   public static int hitScore;
   public static int heroSpawnX;
   public static int heroSpawnY;
   /**
    * Upward speed of the dead hero's float, which grows by scrollSpeed per frame until it reaches
    * 340.
    */
   public static int deathRiseSpeed;
   /**
    * Extra pixels added to one side of the collision box when checkCollision is called with side 1
    * or 3.
    */
   public int knockbackDist;
   public static int effectIndex;
   public static int effectX;
   public static int effectY;

   static {
      // This works only because font is declared and initialised above the static block.
      FONT_HEIGHT = font.getHeight();
      timers = null;
      effectX = 0;
      effectY = 0;
      effectIndex = 0;
      effectBlastActive = false;
      effectX2 = 0;
      effectY2 = 0;
      shakeDirection = 0;
      hitEffectActive = false;
      nextStageState = 0;
      suppressInput = false;
      deathRiseSpeed = 0;
      scrollSpeed = 4;
      jumpDirection = 2;
      jumpSpeed = 3;
      heroAttackEnabled = 0;
      playerDamage = 10;
      hitScore = 10;
      paintNowTime = 0L;
      lastPaintTime = 0L;
      screenKind = 3;
      musicPlayer = null;
      musicState = 0;
      soundOn = 1;
      // The intro text starts just below the 320-pixel screen.
      logoCounter = 320;
      pendingSpawnTrigger = false;
      triggerIndex = 0;
      sceneKind = 0;
      sceneSub = 0;
      bossHitFlash = false;
      backgroundMapName = "bm1";
      hasBackground = false;
      stageLevelName = "";
      stageRoleFile = "";
      heroSpawnX = 0;
      heroSpawnY = 0;
      flagBannerTicks = 0;
      stateCode = 0;
      masterPhase = 0;
      lives = 5;
      score = 0;
      hp = 100;
      spBar = 100;
      heroInvulnerable = false;
      bossHpBar = 450;
      bleedTicks = 0;
      bleeding = false;
      effectCounter = 0;
      hitFxX = 0;
      hitFxY = 0;
      inputMode = 2;
      knockDirection = 0;
      falling = false;
      fallSpeed = 1;
      keyCode = 0;
      hero = null;
      nextScene = 0;
      randomSource = new Random();
      rawImageBuffer = null;
      // Both constant arrays are copied into every image buffer built by loadImage.
      pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
      pngFooter = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
      shakeCounter = 0;
      shakeOffset = 0;
   }

   /**
    * Builds the canvas. The timers and both maps must exist before loadRoles, because every
    * Player2 it creates is bound to camera. It then loads the hero and the item roles, shows the
    * first splash, arms timer 0 and starts the loop thread.
    */
   public GameCanvas(GameMidlet midlet) {
      flagSkillThree = false;
      pendingFlagText = "";
      flagTextY = 0;
      gameThread = null;
      quitRequested = false;
      helpTopics = new String[]{"\u6e38\u620f\u8bf4\u660e", "\u89c4\u5219\u8bf4\u660e", "\u64cd\u4f5c\u8bf4\u660e",
            "\u9053\u5177\u8bf4\u660e"};
      introHelpText = new String[]{"\u4e3a\u4e86\u62ef\u6551\u53d8\u6210\u5996\u602a\u7684\u5973\u53cb\uff0c",
            "\u5c0f\u609f\u7a7a\u8981\u548c\u8718\u86db\u7cbe\u3001\u725b\u5934\u602a",
            "\u3001\u751a\u81f3\u5982\u6765\u4f5b\u7956\u8fdb\u884c\u6218\u6597\uff01",
            "\u6e38\u620f\u4e2d\u4ed6\u8fd8\u53ef\u4ee5\u4e0d\u65ad\u7684\u5b66\u4e60",
            "\u65b0\u7684\u6cd5\u672f\uff0c\u4e09\u6627\u771f\u706b\u3001\u5b9a\u8eab",
            "\u6cd5\u3001\u77f3\u5316\u672e\u7b49\u4e00\u4e9b\u65b0\u5947\u7684\u6cd5",
            "\u672f\u53ef\u4ee5\u5e2e\u4f60\u652f\u4ed8\u5404\u79cd\u5f3a\u5927\u7684",
            "\u5996\u602a\uff0c\u4e00\u8def\u4e0a\u4f60\u8fd8\u53ef\u4ee5\u901a\u8fc7",
            "\u6253\u788e\u90a3\u4e9b\u6d1e\u7a9f\u91cc\u7684\u9ab7\u9ac5\u6765\u83b7",
            "\u5f97\u4e00\u4e9b\u8865\u8840\u52a0\u5206\u751a\u81f3\u662f\u5956\u52b1",
            "\u751f\u547d\u7684\u9053\u5177\uff0c\u609f\u7a7a\u80fd\u5426\u6218\u80dc",
            "\u5929\u5175\u5929\u5c06\uff0c\u6551\u6d3b\u81ea\u5df1\u7684\u5973\u53cb",
            "\u5462\uff0c\u5feb\u6765\u6311\u6218\u5427\uff01"};
      ruleText = new String[]{"\u4e3b\u89d2\u4f7f\u7528\u5404\u79cd\u52a8\u4f5c\u6765\u6d88\u706d\u5730",
            "\u56fe\u4e0a\u7684\u602a\u7269\uff0c \u53ef\u62fe\u53d6\u9053\u5177",
            "\u589e\u52a0\u4f53\u529b\u548c\u6cd5\u529b\uff0c\u6253\u8d25\u5173\u5e95",
            "\u8001\u602a\u540e\u5373\u53ef\u8fc7\u5173\u3002\u5176\u4e2d\u7b2c\u4e00",
            "\u5927\u5173\u7684\u524d\u4e09\u4e2a\u5c0f\u8282\u5fc5\u987b\u62fe\u53d6",
            "\u6307\u5b9a\u7684\u6cd5\u672f\u5377\u8f74\u624d\u53ef\u4ee5\u8fc7\u5173\u3002"};
      // 22 labels. The key help page shows 10 lines per page, so keyHelpPage runs from 0 to 2.
      keyNames = new String[]{"6", "4", "66", "44", "2", "1", "3", "665", "445", "5", "555", "15", "25", "35", "8", "88",
            "18", "28", "38", "7", "9", "0"};
      keyActions = new String[]{"\u5411\u53f3\u79fb\u52a8", "\u5411\u5de6\u79fb\u52a8", "\u5411\u53f3\u51b2\u523a",
            "\u5411\u5de6\u51b2\u523a", "\u5411\u4e0a\u8df3", "\u5411\u5de6\u8df3", "\u5411\u53f3\u8df3",
            "\u53f3\u51b2\u653b\u51fb", "\u5de6\u51b2\u653b\u51fb", "\u666e\u901a\u653b\u51fb",
            "\u8fde\u7eed\u653b\u51fb", "\u5de6\u8df3\u653b\u51fb", "\u4e0a\u8df3\u653b\u51fb",
            "\u53f3\u8df3\u653b\u51fb", "\u4e0b\u8e72", "\u77f3\u5316", "\u77f3\u5316\u653b\u51fb",
            "\u77f3\u5316\u653b\u51fb", "\u77f3\u5316\u653b\u51fb", "\u732e\u796d\u4e4b\u706b",
            "\u5b9a\u8eab\u6cd5", "\u4e09\u5473\u771f\u706b"};
      itemNames = new String[]{"\u846b\u82a6", "\u91d1\u5e01", "\u7ea2\u74f6", "\u84dd\u74f6", "\u6280\u80fd",
            "\u87e0\u6843"};
      itemEffects = new String[]{">>\u589e\u52a01\u751f\u547d", ">>\u589e\u52a0200\u5206", ">>\u589e\u52a030\u70b9\u8840",
            ">>\u589e\u52a030\u70b9\u84dd", ">>\u5b66\u4e60\u65b0\u6280\u80fd", ">>\u52a0\u6ee1\u8840"};
      // One row per help item. Columns 1 to 4 give the source x, y, width and height of its icon
      // within the item icon image.
      helpIconRects = new int[][]{{23, 14, 16, 14, 19}, {64, 0, 0, 16, 16}, {103, 40, 30, 12, 16}, {140, 28, 30, 12, 16},
            {178, 47, 47, 20, 22}, {219, 53, 30, 15, 15}};
      itemIcons = null;
      helpScrollIndex = 0;
      screenSubState = 0;
      keyHelpPage = 0;
      introHelpPage = 0;
      fromMainMenu = 0;
      soundLabel = "\u5f00";
      bgmName = "menu";
      aboutImage = null;
      pauseMenuText = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e",
            "\u8fd4\u56de\u83dc\u5355"};
      pauseCursor = 0;
      pauseBackImage = null;
      helpBackImage = null;
      talkLines = new String[20][2];
      talkLineCount = 0;
      dialogIndex = 0;
      talkSpeaker = 0;
      stageEndX = new int[5];
      stageLastIndex = 0;
      stageSubIndex = 0;
      talkBubble = null;
      heroPortrait = null;
      heroHeadIcon = null;
      // Rows are indexed by dialog speaker digit: [x offset within the portrait strip, width].
      portraitRects = new int[][]{{0, 35}, {35, 38}, {73, 31}};
      talkIndex = 0;
      TILE_ZERO = 0;
      TILE_WIDTH_UNIT = 1;
      TILE_TWO = 2;
      TILE_THREE = 3;
      TILE_RIGHT = 4;
      TILE_LEFT = 5;
      TILE_SIX = 6;
      TILE_HEIGHT_UNIT = 7;
      TILE_TOP = 8;
      TILE_NINE = 9;
      TILE_TEN = 10;
      introPending = false;
      heroAnimTick = 0;
      introPhase = 0;
      skipPendingFlag = false;
      gameLogoImage = null;
      splashImage = null;
      skipHintVisible = false;
      menuSelectImage = null;
      gameNameImage = null;
      companyImage = null;
      // The menu background starts one tile up and left so the drift never shows an uncovered
      // edge.
      bgOffsetX = -64;
      bgOffsetY = -64;
      menuBackImage = null;
      mainMenuText = new String[]{"\u95ef\u5173\u6a21\u5f0f", "\u5267\u60c5\u6a21\u5f0f", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f"};
      titleCursor = 0;
      triangleImage = null;
      menuBlinkIndex = 0;
      // Vertical bob offsets for the menu cursor. drawMenuCursor steps through them every 100 ms.
      cursorBobY = new int[]{0, -1, 0, 1};
      startImage = null;
      logoSlideX = 240;
      snowflakes = new int[30][3];
      dialogX = 0;
      isBossStage = false;
      showStageBanner = true;
      stageBannerImage = null;
      bloodBar = null;
      bossBloodBar = null;
      bossNameImage = null;
      expNumberImage = null;
      levelNumberImage = null;
      // Indexed by drop kind. Row values become spawnStatus[0] and spawnStatus[1] of a new drop.
      monsterDropTable = new int[][]{{0, 1}, {2, 3}, {4, 6}, {5, 6}, {7, 8}, {9, 9}};
      ANIM_NONE = 0;
      ANIM_DOWN = 1;
      ANIM_LOOP = 2;
      ANIM_RIGHT = 3;
      ANIM_UP = 4;
      ANIM_HOLD = 5;
      ANIM_LEFT = 6;
      DIR_TURN = 1;
      DIR_NONE = 0;
      DIR_BACK = 2;
      DIR_SIDE = 3;
      spawnStatus = new int[20][7];
      stageIndex = 0;
      comboCooldown = new int[3];
      secondAttackQueued = false;
      thirdAttackQueued = false;
      goodsRole = null;
      stageRoles = new Player2[20];
      stageRoleSlots = new Player2[8][20];
      spawnTable = new int[8][20][5];
      spawnCount = new int[8];
      mapSaved = new int[8];
      monsterHpSave = new int[8][50];
      knockbackDist = 4;
      this.midlet = midlet;
      // Created before any screen is set, because setScreen and the timers used by paint depend on
      // it.
      timers = new GameTimer();
      camera = new TileMap();
      backgroundMap = new TileMap();
      loadRoles("wukong");
      loadRoles("goods");
      // Screen 1 is the first splash. Its timer 8 chains to screen 111 and then to the logo.
      setScreen(1);
      timers.start((byte) 0, 3000L);
      // Starts the repaint thread last, so paint never sees a half-built canvas.
      start();
   }

   /**
    * Moves the camera one pixel per frame to keep the hero inside a 12-pixel dead zone around
    * screen point (120, 160), never scrolling past the map edges. updateHero uses it instead of
    * scrollCamera while the hero rides a moving platform, and drawStory uses it during dialog.
    */
   public void scrollSlowly() {
      if (hero.posX + camera.offsetX > 126) {
         // Scrolls right only while the map's right edge is still beyond the 240-pixel screen
         // width.
         if (camera.columns * 16 + camera.offsetX > 240) {
            camera.offsetX = camera.offsetX - 1;
         }
      } else if (hero.posX + camera.offsetX < 114 && camera.offsetX < 0) {
         camera.offsetX = camera.offsetX + 1;
      }
      if (hero.posY + camera.offsetY > 166) {
         if (camera.rows * 16 + camera.offsetY > 320) {
            camera.offsetY = camera.offsetY - 1;
         }
      } else if (hero.posY + camera.offsetY < 154 && camera.offsetY < 0) {
         camera.offsetY = camera.offsetY + 1;
      }
      if (hasBackground) {
         // Parallax by integer division. A 100-column map over a 20-column background gives a
         // divisor of 100/20+5 = 10, so a camera offset of -400 puts the background at -40.
         backgroundMap.offsetX = camera.offsetX / (camera.columns / backgroundMap.columns + 5);
         backgroundMap.offsetY = camera.offsetY / (camera.rows / backgroundMap.rows + 13);
      }
   }

   /**
    * Probes downwards by fallSpeed from the hero's feet. A result of 0 means there is no ground,
    * so the hero starts or continues a fall, accelerating 1 pixel per frame up to 16. When ground
    * returns, the hero snaps to hitY and, unless it is in the stone-drop state 12, enters the
    * landing state 9.
    */
   public void applyGravity() {
      if (checkCollision(0, 0, fallSpeed, hero, 0, 3) == 0) {
         if (!falling) {
            // The first frame of a fall switches the hero to the falling state with action 6. The
            // falling flag keeps this from repeating every frame.
            nextStageState = 21;
            hero.setAction(6);
            falling = true;
         }
         fallSpeed++;
         if (fallSpeed > 16) {
            fallSpeed = 16;
         }
         hero.posY = hero.posY + fallSpeed;
      } else if (falling) {
         falling = false;
         hero.posY = hitY;
         // The fall speed restarts at 1, not 0, so the next probe already looks one pixel below
         // the feet.
         fallSpeed = 1;
         if (nextStageState != 12) {
            setHeroState(9, 2, (byte) 0, 3000);
         }
      }
   }

   /**
    * Steers the hero by the held direction during falls and straight-up jumps: inputMode 3 moves
    * right, 1 moves left, and 2 stays still.
    */
   public void moveByInput() {
      if (inputMode == 3) {
         moveRight(3);
      } else if (inputMode == 1) {
         moveLeft(3);
      }
   }

   /**
    * Knockback is a short hop (starting speed -4, at most 10 pixels up) with a 4-pixel-per-frame
    * sideways push. Passing 1 to checkJumpLanding arms timer 11 on touchdown, which ends
    * invulnerability one second later.
    */
   public void updateKnockback() {
      jumpStep(-4, 10);
      if (knockDirection == 0) {
         moveLeft(4);
      } else if (knockDirection == 1) {
         moveRight(4);
      }
      checkJumpLanding(1);
   }

   /**
    * One frame of a normal jump: it rises up to 52 pixels, moves sideways by jumpSpeed for
    * directions 1 and 3 or by the held key for 2, and then tests for landing.
    */
   public void updateJump(int direction) {
      jumpStep(-10, 52);
      switch (direction) {
         case 1:
            moveLeft(jumpSpeed);
            break;
         case 2:
            moveByInput();
            break;
         case 3:
            moveRight(jumpSpeed);
            break;
         default:
            break;
      }
      checkJumpLanding(0);
   }

   /**
    * Moves the hero by step pixels in the direction it faces: facing 0 is right and anything else
    * is left.
    */
   public void moveForward(int step) {
      if (hero.facing == 0) {
         moveRight(step);
      } else {
         moveLeft(step);
      }
   }

   /**
    * Stone drop after a jump. The hero falls with the same acceleration and cap as a normal fall,
    * and on landing (result 1 or 3) snaps to the ground, enters state 12 and plays action 15, a
    * hit that updateHero scores at 20 damage.
    */
   public void updateStoneFall() {
      fallSpeed++;
      if (fallSpeed > 16) {
         fallSpeed = 16;
      }
      hero.posY = hero.posY + fallSpeed;
      int result = checkCollision(0, 0, fallSpeed, hero, 0, 0);
      if (result == 1 || result == 3) {
         hero.posY = hitY;
         nextStageState = 12;
         fallSpeed = 0;
         hero.setAction(15);
      }
   }

   /**
    * Vertical step shared by jumps and knockback. The first call captures the start y and the
    * initial speed. While rising, the speed still gains 1 per frame but is held at -2 or faster
    * until the hero is height pixels up; then it drops to 0 and the fall accelerates to 16. From
    * -10 the rise runs 9, 8, 7, 6, 5, 4, 3 and then 2 pixels per frame.
    */
   public void jumpStep(int startSpeed, int height) {
      if (!jumping) {
         fallSpeed = startSpeed;
         jumpStartY = hero.posY;
         jumping = true;
      }
      fallSpeed++;
      if (jumpPeaked) {
         if (fallSpeed > 16) {
            fallSpeed = 16;
         }
      } else {
         if (fallSpeed > -2) {
            fallSpeed = -2;
         }
         // The height test reads the position before this frame's move, so the peak can overshoot
         // height by up to one step.
         if (jumpStartY - hero.posY >= height) {
            jumpPeaked = true;
            fallSpeed = 0;
         }
      }
      hero.posY = hero.posY + fallSpeed;
   }

   /**
    * Normal camera follow. Outside a 80 to 160 horizontal window it scrolls 2 pixels per frame, or
    * 4 beyond 60/180. Vertically it scrolls up at 2 or 4 and down at 2, or at the fall speed when
    * falling faster than 4, always clamped to the map edges.
    */
   public void scrollCamera() {
      if (hero.posX + camera.offsetX < 80 && camera.offsetX < 0) {
         if (hero.posX + camera.offsetX < 60) {
            camera.offsetX = camera.offsetX + 4;
         } else {
            camera.offsetX = camera.offsetX + 2;
         }
      } else if (hero.posX + camera.offsetX > 160 && camera.offsetX + camera.columns * 16 > 240) {
         if (hero.posX + camera.offsetX > 180) {
            camera.offsetX = camera.offsetX - 4;
         } else {
            camera.offsetX = camera.offsetX - 2;
         }
      }
      if (hero.posY + camera.offsetY < 106 && camera.offsetY < 0) {
         if (hero.posY + camera.offsetY < 80) {
            camera.offsetY = camera.offsetY + 4;
         } else {
            camera.offsetY = camera.offsetY + 2;
         }
      } else if (hero.posY + camera.offsetY > 160 && camera.offsetY + camera.rows * 16 > 320) {
         if (fallSpeed > 4) {
            // A fast fall drags the camera at the hero's own speed so the hero stays on screen.
            // The clamp below keeps the map bottom from rising above the screen bottom.
            camera.offsetY = camera.offsetY - fallSpeed;
            if (camera.offsetY + camera.rows * 16 < 320) {
               // For example, with 40 rows the map is 640 pixels tall, so the offset is clamped to
               // -(640-320) = -320.
               camera.offsetY = -(camera.rows * 16 - 320);
            }
         } else {
            camera.offsetY = camera.offsetY - 2;
         }
      }
      if (hasBackground) {
         backgroundMap.offsetX = camera.offsetX / (camera.columns / backgroundMap.columns + 5);
         backgroundMap.offsetY = camera.offsetY / (camera.rows / backgroundMap.rows + 13);
      }
   }

   /**
    * Switches to a screen id and prepares it. Some cases only set screenKind, while others load
    * resources or free the stage first. It always requests music with musicState=1 and always
    * returns 0, which handleKey uses to reset screenSubState in the same expression.
    */
   public int setScreen(int screen) {
      musicState = 1;
      switch (screen) {
         case 0:
            stopMusic();
            showGameLogo();
            break;
         case 1:
            stopMusic();
            if (splashImage == null) {
               splashImage = loadImage("splogo");
            }
            timers.start((byte) 8, 1500L);
            screenKind = 1;
            break;
         case 2:
            showMainMenu();
            break;
         case 3:
            enterGame();
            break;
         case 4:
            screenSubState = 0;
            helpScrollIndex = 0;
            screenKind = 4;
            break;
         case 5:
            loadPrologue();
            break;
         case 6:
            loadPrologueMeeting();
            break;
         case 7:
            loadTraining();
            break;
         case 8:
         // Both intro screens drop every stage resource before startIntro loads the intro image.
         case 15:
            releaseMaps();
            releaseRoles();
            releaseStageImages();
            startIntro(screen);
            break;
         case 9:
            loadStoryInterlude();
            break;
         case 10:
            screenKind = 10;
            break;
         case 11:
            screenKind = 11;
            break;
         case 12:
            releaseMaps();
            releaseRoles();
            releaseStageImages();
            // The game-over screen starts with the curtain fully open, and drawGameOver closes it.
            flagBannerTicks = 160;
            screenKind = 12;
            break;
         case 13:
            loadStoryReunion();
            break;
         case 14:
            stopMusic();
            pauseCursor = 0;
            screenKind = 14;
            break;
         case 18:
            stopMusic();
            // The loading screen draws at fixed screen coordinates, so the camera offsets are
            // zeroed first.
            camera.offsetX = 0;
            camera.offsetY = 0;
            loadRoles("loading");
            screenKind = 18;
            break;
         case 111:
            stopMusic();
            // The second splash reloads splashImage, which the case 1 path set to null after the
            // first splash.
            splashImage = loadImage("splogo2");
            timers.start((byte) 8, 1500L);
            screenKind = 111;
            break;
         default:
            break;
      }
      return 0;
   }

   /**
    * Called when the player closes a dialog in play. On a boss stage, the first dialog
    * (stageSubIndex 1, since loadTalk counts dialogs) starts the fight. The post-defeat dialog (2)
    * moves on by boss type: 14 to the ending, 15 to world 4, 16 to screen 15.
    */
   public void onDialogFinished() {
      if (isBossStage) {
         if (stageSubIndex == 1) {
            boss.startBattle();
         } else if (stageSubIndex == 2) {
            if (boss.type == 14) {
               loadEnding();
            } else if (boss.type == 15) {
               startStage(4, 1, 13, 1, "bm4", "m4_1", "g4");
            } else if (boss.type == 16) {
               setScreen(15);
            }
         }
      }
   }

   /**
    * Ends a jump or knockback when the probe below reports anything. The hero snaps to hitY and
    * the jump flags reset. Ground (1) or a wall top (3) leads to the landing state, while a side
    * touch (4) or a ceiling (5) becomes a fall.
    */
   public void checkJumpLanding(int knockback) {
      int result = checkCollision(0, 0, fallSpeed, hero, 0, 0);
      if (result != 0) {
         jumping = false;
         fallSpeed = 0;
         jumpPeaked = false;
         hero.posY = hitY;
         if (knockback == 1) {
            timers.start((byte) 11, 1000L);
         }
         // Results 4 and 5 leave the hero in the air, so the falling state takes over from the
         // corrected y.
         if (result != 1 && result != 3) {
            if (result == 4 || result == 5) {
               nextStageState = 21;
               hero.setAction(6);
            }
         } else {
            setHeroState(9, 2, (byte) 0, 3000);
         }
      }
   }

   /**
    * Moves the hero left by step pixels but never closer than 10 pixels to the map's left edge. If
    * a horizontal probe 4 pixels to the left reports a wall (3), the move is undone. The probe is
    * skipped while riding a platform.
    */
   public void moveLeft(int step) {
      if (hero.posX > step + 10) {
         hero.posX = hero.posX - step;
         if (!onPlatform && checkCollision(0, 100, step, hero, -4, 0) == 3) {
            hero.posX = hero.posX + step;
         }
      }
   }

   /**
    * Looks for exits within 10 pixels of the hero. Worlds 3 and 4 leave as soon as the hero stands
    * on one. Worlds 1 and 2 also need a live role of type 12 inside the visible tile range and
    * within 10 pixels of the hero; that role then plays action 1 as the map switch is queued.
    */
   public void checkTriggers() {
      for (int i = 0; i < camera.triggerCount; i++) {
         if (Math.abs(hero.posX - camera.triggers[i].x) < 10 && Math.abs(hero.posY - camera.triggers[i].y) < 10) {
            if (sceneKind == 1 || sceneKind == 2) {
               for (int j = 0; j < spawnedMonsters.length; j++) {
                  if (spawnedMonsters[j] != null && spawnedMonsters[j].hp > 0 && (spawnedMonsters[j].posX < camera.endCol * 16
                        && spawnedMonsters[j].posX > camera.startCol * 16
                        && spawnedMonsters[j].posY < camera.endRow * 16 && spawnedMonsters[j].posY > camera.startRow * 16
                        && (spawnedMonsters[j].type == 12
                        && (Math.abs(hero.posX - spawnedMonsters[j].posX) < 10 && Math.abs(hero.posY - spawnedMonsters[j].posY) < 10)))) {
                     // The first three stages of world 1 require their scroll skill before the exit opens.
                     if (sceneKind == 1 && (sceneSub == 1 && !flagSkillOne && camera.triggers[i].stage == 2
                           || sceneSub == 2 && !flagSkillTwo && camera.triggers[i].stage == 3
                           || sceneSub == 3 && !flagSkillThree && camera.triggers[i].stage == 4)) {
                        // Without the scroll, the exit calls the master instead. Skill 0 loads the
                        // refusal dialog and sets no skill flag.
                        stateCode = 6;
                        masterPhase = 0;
                        loadRoles("shifu");
                        learnSkill(0);
                     } else {
                        spawnedMonsters[j].setAction(1);
                        triggerIndex = i;
                        pendingSpawnTrigger = true;
                     }
                  }
               }
            } else if (sceneKind == 3 || sceneKind == 4) {
               // The map switch is deferred to the end of drawGame, so the current frame finishes
               // with the old map intact.
               triggerIndex = i;
               pendingSpawnTrigger = true;
            }
         }
      }
   }

   /**
    * Mirror of moveLeft: it stops 10 pixels short of the map's right edge (columns*16) and undoes
    * the step when a probe 4 pixels to the right hits a wall.
    */
   public void moveRight(int step) {
      if (hero.posX + step + 10 < camera.columns * 16) {
         hero.posX = hero.posX + step;
         if (!onPlatform && checkCollision(0, 100, step, hero, 4, 0) == 3) {
            hero.posX = hero.posX - step;
         }
      }
   }

   // Returns 0 for no contact, 1 when standing on ground, 3 when blocked by a wall,
   // 4 for a side touch and 5 when hitting a ceiling; hitY receives the corrected y.
   public int checkCollision(int side, int mode, int speed, Player2 role, int dx, int dy) {
      // getBox(1) gives x, y, width and height. The offsets and speed adjustments below are
      // applied to this array before the tile tests.
      int[] box = role.getBox(1);
      if (box == null) {
         return 0;
      }
      box[0] += dx;
      box[1] += dy;
      int testX = dx + role.posX;
      int testY = dy + role.posY;
      // Mode 0 is the vertical probe: the box bottom is extended by speed to look ahead. Mode 100
      // is the horizontal probe: the box is shortened by 2 pixels so the floor under the feet does
      // not count as a wall. Mode 1 only performs the marker-tile test below.
      if (mode == 0) {
         box[3] += speed;
         if (side == 1) {
            box[0] -= knockbackDist;
         } else if (side == 3) {
            box[2] += knockbackDist;
         }
      } else if (mode == 100) {
         box[3] -= 2;
      }
      int tileRow = testY / 16;
      int tileColumn = testX / 16;
      if (mode != 0 && tileRow < camera.rows && tileRow >= 0 && tileColumn >= 0 && tileColumn < camera.columns) {
         // A movingTiles cell holding -127 at the tile under (testX, testY) counts as ground in
         // every mode except 0. hitY is then the top of that tile row.
         if (camera.movingTiles[tileRow][tileColumn] == -127) {
            hitY = tileRow * 16;
            return 1;
         }
         if (mode == 1) {
            return 0;
         }
      }
      // Moving platforms are only checked by the vertical probe, and the whole map is scanned
      // because platforms move freely.
      if (mode == 0) {
         for (int row = 0; row < camera.rows; row++) {
            for (int column = 0; column < camera.columns; column++) {
               if (camera.movingTiles[row][column] > 0 && camera.tiles[camera.movingTiles[row][column] - 1].currentFrame().collisionType > 0) {
                  int tileX = camera.tiles[camera.movingTiles[row][column] - 1].currentFrame().boxX + column * 16
                        + camera.tiles[camera.movingTiles[row][column] - 1].offsetX;
                  int tileY = camera.tiles[camera.movingTiles[row][column] - 1].currentFrame().boxY + row * 16
                        + camera.tiles[camera.movingTiles[row][column] - 1].offsetY;
                  int width = camera.tiles[camera.movingTiles[row][column] - 1].currentFrame().boxWidth;
                  int height = camera.tiles[camera.movingTiles[row][column] - 1].currentFrame().boxHeight;
                  hitY = tileY;
                  // While riding a platform that rose this frame, the box is lifted 2 pixels so it
                  // still overlaps the tile.
                  if (onPlatform && platformTile == camera.movingTiles[row][column] - 1 && tileY - platformY < 0) {
                     box[1] -= 2;
                     platformY = tileY;
                  }
                  // Landing needs the box's bottom before this frame's move (box[1]+box[3]-speed)
                  // to be at most 3 pixels below the tile top. For example, a box at y 100 with
                  // height 30 and speed 6 has box[3]=36 and a previous bottom of 130, so it lands
                  // on a tile top at 127 or lower, but not at 126.
                  if (box[1] < tileY && intersects(box[0], box[1], box[2], box[3], tileX, tileY, width, height)
                        && tileY >= box[1] - speed + box[3] - 3) {
                     if (!onPlatform) {
                        platformTile = camera.movingTiles[row][column] - 1;
                        platformX = tileX;
                        platformY = tileY;
                        // Entering the platform records its position, so the carry below starts
                        // from zero movement.
                        stageTimeTick = Math.abs(box[0] - tileX);
                        onPlatform = true;
                     }
                     // Carry the role along with the moving platform.
                     role.posX += tileX - platformX;
                     role.posY = tileY;
                     platformX = tileX;
                     platformY = tileY;
                     return 1;
                  }
               }
            }
         }
      }
      // Not on a moving tile this call. Static tiles are scanned only within the camera's visible
      // range.
      onPlatform = false;
      int ceilingChecked = 0;
      for (int row = camera.startRow; row < camera.endRow; row++) {
         for (int column = camera.startCol; column < camera.endCol; column++) {
            if (camera.groundTiles[row][column] > 0 && camera.tiles[camera.groundTiles[row][column] - 1].currentFrame().collisionType > 0) {
               int tileX = camera.tiles[camera.groundTiles[row][column] - 1].currentFrame().boxX + column * 16 + camera.tiles[camera.groundTiles[row][column] - 1].offsetX;
               int tileY = camera.tiles[camera.groundTiles[row][column] - 1].currentFrame().boxY + row * 16 + camera.tiles[camera.groundTiles[row][column] - 1].offsetY;
               int width = camera.tiles[camera.groundTiles[row][column] - 1].currentFrame().boxWidth;
               int height = camera.tiles[camera.groundTiles[row][column] - 1].currentFrame().boxHeight;
               // Collision type 3 is solid: it gives a ceiling when rising into it from below, a
               // wall on horizontal probes, and a wall top or side touch when probed with side 1
               // or 3. Other types are one-way floors that only the vertical probe can land on.
               if (camera.tiles[camera.groundTiles[row][column] - 1].currentFrame().collisionType == 3) {
                  if (box[1] > tileY + height && speed < 0) {
                     if (ceilingChecked == 0) {
                        ceilingChecked = 1;
                     }
                     if (intersects(box[0], box[1] + speed, box[2], box[3], tileX, tileY, width, height)) {
                        // A fast rise keeps the current y. A slower one places the hero so its box
                        // sits just under the block, 10 pixels lower.
                        if (speed < -8) {
                           hitY = testY;
                        } else {
                           hitY = tileY + height + testY - box[1] + 10;
                        }
                        return 5;
                     }
                  } else if (side != 1 && side != 3) {
                     if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, width, height)) {
                        // Puts the role where its box bottom meets the tile top. If the box starts
                        // 30 pixels above the role's y with height 30 and speed 4, then box[3] is
                        // 34 and hitY is tileY - (-30 - 4) - 34 = tileY.
                        hitY = tileY - (box[1] - testY - speed) - box[3];
                        return 3;
                     }
                  } else if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, width, height)) {
                     // With a widened box, a falling role whose previous bottom was above the
                     // block lands on it. Otherwise the contact is only a side touch.
                     if (box[1] + box[3] - speed <= tileY && speed > 0) {
                        hitY = tileY - (box[1] - testY - speed) - box[3];
                        return 3;
                     }
                     return 4;
                  }
               } else if (box[1] < tileY && mode == 0 && intersects(box[0], box[1], box[2], box[3], tileX, tileY, width, height)) {
                  // Skips floors the previous bottom was already more than 3 pixels below, so
                  // one-way platforms can be passed from underneath.
                  if (mode == 0 && tileY < box[1] - speed + box[3] - 3) {
                     continue;
                  }
                  hitY = tileY - (box[1] - testY - speed) - box[3];
                  return 1;
               }
            }
            // Front-layer tiles get the same tests. The only difference is the smaller 4-pixel
            // ceiling push.
            if (camera.frontTiles[row][column] > 0 && camera.tiles[camera.frontTiles[row][column] - 1].currentFrame().collisionType > 0) {
               int tileX = camera.tiles[camera.frontTiles[row][column] - 1].currentFrame().boxX + column * 16 + camera.tiles[camera.frontTiles[row][column] - 1].offsetX;
               int tileY = camera.tiles[camera.frontTiles[row][column] - 1].currentFrame().boxY + row * 16 + camera.tiles[camera.frontTiles[row][column] - 1].offsetY;
               int width = camera.tiles[camera.frontTiles[row][column] - 1].currentFrame().boxWidth;
               int height = camera.tiles[camera.frontTiles[row][column] - 1].currentFrame().boxHeight;
               if (camera.tiles[camera.frontTiles[row][column] - 1].currentFrame().collisionType == 3) {
                  if (box[1] > tileY + height && speed < 0) {
                     if (ceilingChecked == 0) {
                        ceilingChecked = 1;
                     }
                     if (intersects(box[0], box[1] + speed, box[2], box[3], tileX, tileY, width, height)) {
                        if (speed < -8) {
                           hitY = testY;
                        } else {
                           hitY = tileY + height + testY - box[1] + 4;
                        }
                        return 5;
                     }
                  } else if (side != 1 && side != 3) {
                     if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, width, height)) {
                        hitY = tileY - (box[1] - testY - speed) - box[3];
                        return 3;
                     }
                  } else if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, width, height)) {
                     if (box[1] + box[3] - speed <= tileY && speed > 0) {
                        hitY = tileY - (box[1] - testY - speed) - box[3];
                        return 3;
                     }
                     return 4;
                  }
               } else if (box[1] < tileY && mode == 0 && intersects(box[0], box[1], box[2], box[3], tileX, tileY, width, height)
                     && (mode != 0 || tileY >= box[1] - speed + box[3] - 3)) {
                  hitY = tileY - (box[1] - testY - speed) - box[3];
                  return 1;
               }
            }
         }
      }
      return 0;
   }

   /**
    * Returns 1 when role's body box overlaps the given rectangle, inclusive of touching edges. The
    * skill effects use it as their hit test.
    */
   public int hitsBox(int x, int y, int width, int height, Player2 role, int roleX, int roleY) {
      int[] box = role.getBox(0);
      if (box == null) {
         return 0;
      }
      if (intersects(box[0], box[1], box[2], box[3], x, y, width, height)) {
         return 1;
      }
      return 0;
   }

   /**
    * Returns 1 when the hero's current attack box overlaps target's body box. It also places the
    * hit spark halfway between the body's left edge and the attack box's right edge: body x 100
    * with an attack box at x 90, width 20 gives a spark at 100 + (110 - 100)/2 = 105.
    */
   public int checkAttackHit(Player2 target) {
      int[] attackBox = hero.getAttackBox();
      if (attackBox == null) {
         return 0;
      }
      int[] box = target.getBox(0);
      if (box == null) {
         return 0;
      }
      if (intersects(box[0], box[1], box[2], box[3], attackBox[0], attackBox[1], attackBox[2], attackBox[3])) {
         hitFxX = box[0] + (attackBox[0] + attackBox[2] - box[0]) / 2;
         hitFxY = box[1] + (attackBox[1] + attackBox[3] - box[1]) / 2;
         return 1;
      }
      return 0;
   }

   /**
    * Returns 1 when the hero's and role's body boxes overlap. Both boxes come from the roles
    * themselves.
    */
   public int touchesHero(int x, int y, Player2 role) {
      int[] heroBox = hero.getBox(0);
      if (heroBox == null) {
         return 0;
      }
      int[] box = role.getBox(0);
      if (box == null) {
         return 0;
      }
      if (intersects(heroBox[0], heroBox[1], heroBox[2], heroBox[3], box[0], box[1], box[2], box[3])) {
         return 1;
      }
      return 0;
   }

   /**
    * Applies the hero's melee hit and the blast to the boss. The hit flag limits each swing to one
    * damage; resetHits clears it when a new attack starts. The action 13 skill leaves it clear so
    * it keeps damaging.
    */
   public void updateBossHit() {
      if (heroAttackEnabled == 1 && (!boss.hit && checkAttackHit(boss) == 1)) {
         if (hero.currentAnim != 13) {
            boss.hit = true;
         }
         showHitEffect();
         damageBoss();
      }
      // The blast hits a 50x20 area centred on effectX and ending at effectY, for 1 damage each
      // frame of overlap.
      if (effectBlastActive && 1 == hitsBox(effectX - 25, effectY - 20, 50, 20, boss, boss.posX, boss.posY)) {
         playerDamage = 1;
         damageBoss();
      }
   }

   /**
    * Same melee and blast rules as updateBossHit, for one role of the map. The key-9 projectile
    * also freezes any role except types 10 to 12 for 5000 ms and is used up on that first hit.
    */
   public void updateMonsterHit(int index) {
      if (heroAttackEnabled == 1 && (!spawnedMonsters[index].hit && checkAttackHit(spawnedMonsters[index]) == 1)) {
         if (hero.currentAnim != 13) {
            spawnedMonsters[index].hit = true;
         }
         showHitEffect();
         damageMonster(index);
      }
      if (hitEffectActive && spawnedMonsters[index].type != 10 && spawnedMonsters[index].type != 11 && spawnedMonsters[index].type != 12
            && 1 == hitsBox(effectX2 - 3, effectY2 - 3, 6, 6, spawnedMonsters[index], spawnedMonsters[index].posX, spawnedMonsters[index].posY)) {
         spawnedMonsters[index].frozen = true;
         spawnedMonsters[index].frozenAt = System.currentTimeMillis();
         hitFxX = effectX2;
         hitFxY = effectY2;
         showHitEffect();
         hitEffectActive = false;
      }
      // The freeze is lifted only here, so a frozen role thaws only on frames when
      // updateMonsterHit runs for it.
      if (spawnedMonsters[index].frozen && System.currentTimeMillis() - spawnedMonsters[index].frozenAt > 5000L) {
         spawnedMonsters[index].frozen = false;
      }
      if (effectBlastActive && 1 == hitsBox(effectX - 25, effectY - 20, 50, 20, spawnedMonsters[index], spawnedMonsters[index].posX, spawnedMonsters[index].posY)) {
         playerDamage = 1;
         damageMonster(index);
      }
   }

   /**
    * Fills target with fresh frame arrays copied from source, so later edits to one role's frames
    * do not reach the other.
    */
   public void copyAction(Action target, Action source) {
      target.frameCount = source.frameCount;
      target.frames = new Frame[target.frameCount];
      for (int i = 0; i < target.frameCount; i++) {
         target.frames[i] = new Frame();
         copyFrame(target.frames[i], source.frames[i]);
      }
   }

   /**
    * Allocates new part arrays sized by partCount and copies each value, plus the single body box
    * and attack box.
    */
   public void copyFrame(Frame target, Frame source) {
      target.offsetX = source.offsetX;
      target.offsetY = source.offsetY;
      target.partCount = source.partCount;
      target.partImage = new byte[target.partCount];
      target.partClipX = new int[target.partCount];
      target.partClipY = new int[target.partCount];
      target.partWidth = new int[target.partCount];
      target.partHeight = new int[target.partCount];
      target.partX = new int[target.partCount];
      target.partY = new int[target.partCount];
      for (int i = 0; i < target.partCount; i++) {
         target.partImage[i] = source.partImage[i];
         target.partClipX[i] = source.partClipX[i];
         target.partClipY[i] = source.partClipY[i];
         target.partWidth[i] = source.partWidth[i];
         target.partHeight[i] = source.partHeight[i];
         target.partX[i] = source.partX[i];
         target.partY[i] = source.partY[i];
      }
      target.bodyX = source.bodyX;
      target.bodyY = source.bodyY;
      target.bodyWidth = source.bodyWidth;
      target.bodyHeight = source.bodyHeight;
      target.attackX = source.attackX;
      target.attackY = source.attackY;
      target.attackWidth = source.attackWidth;
      target.attackHeight = source.attackHeight;
   }

   /**
    * Makes target a copy of the template source placed at (x, y). Every animation is copied
    * through copyAction. The map, drop list and runtime flags are left as they were.
    */
   public void copyRole(Player2 target, Player2 source, int x, int y) {
      target.type = source.type;
      target.hp = source.hp;
      target.actionCount = source.actionCount;
      target.speed = source.speed;
      target.posX = x;
      target.posY = y;
      target.range = source.range;
      target.power = source.power;
      target.hp = source.hp;
      target.armor = source.armor;
      target.animations = new Action[source.actionCount];
      for (int i = 0; i < target.actionCount; i++) {
         target.animations[i] = new Action();
         copyAction(target.animations[i], source.animations[i]);
      }
   }

   /**
    * Respawns a flake that reached the centre: axis 0 picks a new x and axis 1 a new y, with a
    * coin flip choosing between two ranges.
    */
   public void resetSnowflake(int index, int axis) {
      if (axis == 0) {
         snowflakes[index][1] = random(0, 1) == 0 ? random(0, 48) : random(336, 240);
      } else if (axis == 1) {
         snowflakes[index][2] = random(0, 1) == 0 ? random(0, 64) : random(448, 320);
      }
   }

   /**
    * Starts the skill-learning dialog. Skills 1 to 3 set the matching flag and the name floated in
    * masterPhase 3. Skill 0 is the dialog shown at a locked exit, with no name. Each skill loads
    * its own dialog resource (19 to 22).
    */
   public void learnSkill(int skill) {
      if (skill == 1) {
         loadTalk(19);
         flagSkillOne = true;
         pendingFlagText = "\u4e09\u5473\u771f\u706b";
      } else if (skill == 2) {
         loadTalk(20);
         flagSkillTwo = true;
         pendingFlagText = "\u732e\u796d\u4e4b\u706b";
      } else if (skill == 3) {
         loadTalk(21);
         flagSkillThree = true;
         pendingFlagText = "\u5b9a\u8eab\u4e4b\u6cd5";
      } else if (skill == 0) {
         loadTalk(22);
         pendingFlagText = "";
      }
      // The floating name starts at the hero's height and rises one pixel per frame in drawGame.
      flagTextY = hero.posY;
   }

   /**
    * Fills talkLines with one or two entries for a training tip and switches to the tip state 5.
    * heroAnimTick tells handleTrainingKey what happens when the tip closes. Tips other than the
    * master's taunts 20 to 22 also cancel any pending advance.
    */
   public void showTutorialTip(int tip) {
      stateCode = 5;
      dialogIndex = 0;
      if (tip != 20 && tip != 21 && tip != 222) {
         introPending = false;
      }
      heroAnimTick = 0;
      switch (tip) {
         case 0:
            // Each entry starts with the speaker digit 2, which drawDialog removes and uses to
            // pick the portrait.
            talkLines[0][0] = "2\u4f7f\u75284\u952e\u548c6\u952e\u8fdb\u884c";
            talkLines[0][1] = "\u79fb\u52a8\u3002";
            talkLineCount = 1;
            break;
         case 1:
            talkLines[0][0] = "2\u4f7f\u75281\u30012\u30013\u952e\u5411";
            talkLines[0][1] = "\u4e0d\u540c\u65b9\u5411\u8df3\u8dc3\u3002";
            dialogIndex = 0;
            talkLineCount = 1;
            break;
         case 2:
            talkLines[0][0] = "2\u6309\u4e0b8\u952e\u4e0b\u8e72\uff1b";
            talkLines[0][1] = "";
            dialogIndex = 0;
            talkLineCount = 1;
            break;
         case 3:
            talkLines[0][0] = "2\u8fde\u7eed\u63092\u6b214\u952e\u6216";
            talkLines[0][1] = "6\u952e\u4e3a\u51b2\u523a\u3002";
            dialogIndex = 0;
            talkLineCount = 1;
            break;
         case 4:
            talkLines[0][0] = "2\u55ef\uff0c\u8fd8\u4e0d\u9519\uff0c\u63a5\u4e0b\u6765";
            talkLines[0][1] = "\u662f\u57fa\u672c\u7684\u653b\u51fb\u65b9\u6cd5\u3002";
            dialogIndex = 0;
            talkLineCount = 1;
            heroAnimTick = 2;
            break;
         case 5:
            talkLines[0][0] = "25\u952e\u4e3a\u57fa\u672c\u7684\u653b\u51fb\uff0c";
            talkLines[0][1] = "\u8fde\u7eed\u6309\u7684\u8bdd\u5c31\u662f\u8fde\u7eed";
            talkLines[1][0] = "2\u653b\u51fb\u3002";
            talkLines[1][1] = "";
            dialogIndex = 0;
            talkLineCount = 2;
            break;
         case 6:
            talkLines[0][0] = "2\u5728\u51b2\u523a\u8fc7\u7a0b\u4e2d\u6309\u4e0b5";
            talkLines[0][1] = "\u952e\u4e3a\u51b2\u523a\u653b\u51fb\u3002";
            dialogIndex = 0;
            talkLineCount = 1;
            break;
         case 7:
            talkLines[0][0] = "2\u5728\u8df3\u8dc3\u8fc7\u7a0b\u4e2d\u4e5f\u53ef\u4ee5";
            talkLines[0][1] = "\u63095\u952e\u8fdb\u884c\u653b\u51fb";
            dialogIndex = 0;
            talkLineCount = 1;
            break;
         case 8:
            talkLines[0][0] = "2\u505a\u5f97\u4e0d\u9519\uff0c\u6700\u540e\u662f\u9632";
            talkLines[0][1] = "\u8eab\u7684\u7edd\u62db\u3002";
            dialogIndex = 0;
            talkLineCount = 1;
            heroAnimTick = 2;
            break;
         case 9:
            talkLines[0][0] = "2\u8fde\u7eed\u63092\u4e0b8\u952e\u53ef\u4ee5";
            talkLines[0][1] = "\u53d8\u6210\u77f3\u5934\u4eba\uff0c\u8fd9\u6837\u6328";
            talkLines[1][0] = "2\u6253\u4e5f\u4e0d\u4f1a\u75db\u4e86\u3002";
            talkLines[1][1] = "";
            dialogIndex = 0;
            talkLineCount = 2;
            break;
         case 10:
            talkLines[0][0] = "2\u5728\u8df3\u8d77\u7684\u8fc7\u7a0b\u4e2d\u63098";
            talkLines[0][1] = "\u4e5f\u53ef\u4ee5\u53d8\u6210\u77f3\u5934\uff0c\u843d";
            talkLines[1][0] = "2\u4e0b\u6765\u8fd8\u53ef\u4ee5\u7838\u4f24\u654c\u4eba\u3002";
            talkLines[1][1] = "";
            dialogIndex = 0;
            talkLineCount = 2;
            break;
         case 11:
            // Tip 11 is a full dialog from a resource rather than a tip, so it uses the dialog
            // state 2.
            stateCode = 2;
            loadTalk(7);
            break;
         case 12:
            talkLines[0][0] = "2\u8fd9\u4e48\u7b80\u5355\u7684\u4e1c\u897f";
            talkLines[0][1] = "\u90fd\u4e0d\u4f1a\uff1f";
            dialogIndex = 0;
            talkLineCount = 1;
            heroAnimTick = 1;
            break;
         case 13:
            talkLines[0][0] = "2\u673d\u6728\u4e0d\u53ef\u96d5\u4e5f\uff0c\u518d";
            talkLines[0][1] = "\u6765\u4e00\u6b21\uff01";
            dialogIndex = 0;
            talkLineCount = 1;
            heroAnimTick = 1;
            break;
         case 14:
            talkLines[0][0] = "2\u5e08\u95e8\u4e0d\u5e78\uff0c\u5e08\u95e8\u4e0d";
            talkLines[0][1] = "\u5e78\u554a\uff01";
            dialogIndex = 0;
            talkLineCount = 1;
            heroAnimTick = 1;
            break;
         case 15:
            talkLines[0][0] = "2\u3002\u3002\u3002\u3002\u3002\u3002\u3002";
            talkLines[0][1] = "";
            dialogIndex = 0;
            talkLineCount = 1;
            heroAnimTick = 1;
            break;
         case 20:
            talkLines[0][0] = "2\u755c\u7272\uff0c\u60f3\u9020\u53cd\u554a\uff01\uff1f";
            talkLines[0][1] = "";
            dialogIndex = 0;
            talkLineCount = 1;
            heroAnimTick = 3;
            break;
         case 21:
            talkLines[0][0] = "2\u4eca\u5929\u6211\u8981\u6e05\u7406\u95e8";
            talkLines[0][1] = "\u6237\uff01";
            dialogIndex = 0;
            talkLineCount = 1;
            heroAnimTick = 3;
            break;
         case 22:
            talkLines[0][0] = "2\u5c0f\u6837\uff0c\u518d\u7ec3\u51e0\u5343\u5e74\u518d";
            talkLines[0][1] = "\u6765\u6311\u6218\u6211\u5427\uff01";
            dialogIndex = 0;
            talkLineCount = 1;
            heroAnimTick = 3;
            break;
         default:
            break;
      }
   }

   /**
    * Chooses the MIDI track from the screen and, during play, from the world and stage, then
    * builds a looping player for /res/mid/<name>.mid. On failure the error is printed and
    * musicPlayer stays as it was.
    */
   private void createMusicPlayer() {
      if (screenKind == 2) {
         bgmName = "menu";
      } else if (screenKind != 8 && screenKind != 15) {
         if (screenKind != 5 && screenKind != 6 && screenKind != 9) {
            if (screenKind == 7) {
               bgmName = "miao";
            } else if (screenKind == 12) {
               bgmName = "gameover";
            } else if (screenKind == 3) {
               if (sceneKind == 1) {
                  if (sceneSub != 2 && sceneSub != 4) {
                     bgmName = "road";
                  } else {
                     bgmName = "hole";
                  }
               } else if (sceneKind == 2) {
                  bgmName = "hole";
               } else if (sceneKind == 3) {
                  bgmName = "di";
               } else if (sceneKind == 4) {
                  bgmName = "air";
               }
            }
         } else {
            bgmName = "road";
         }
      } else {
         bgmName = "pass";
      }
      try {
         musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/mid/" + bgmName + ".mid"), "audio/midi");
         // A loop count of -1 makes the JSR-135 player repeat without end.
         musicPlayer.setLoopCount(-1);
      } catch (IOException e) {
         System.out.println(e + "\u5efa\u7acb\u8072\u97f3\u932f\u8aa4");
      } catch (MediaException e) {
         System.out.println(e + "\u5efa\u7acb\u8072\u97f3\u932f\u8aa4");
      }
   }

   /**
    * Drops every tile image of the map so they can be collected. The tile data itself is kept.
    */
   public void releaseTiles(TileMap map) {
      if (map.images != null) {
         for (int i = 0; i < map.images.length; i++) {
            map.images[i] = null;
         }
         map.images = null;
         System.gc();
      }
   }

   public void drawAbout(Graphics graphics) {
      drawMenuBackground(graphics);
      graphics.setClip(0, 0, 240, 320);
      if (aboutImage == null) {
         aboutImage = loadImage("about");
      }
      graphics.drawImage(aboutImage, (240 - aboutImage.getWidth()) / 2, (320 - aboutImage.getHeight()) / 2, 0);
      drawSoftKey(graphics, "\u8fd4\u56de", 1);
   }

   /**
    * Draws the boss and, during play, checks the hero's hits on it. A dead boss is either still in
    * its dying animation, already removed (the reference is dropped), or waiting for timer 8
    * (started in damageBoss) to expire before the post-fight dialog opens.
    */
   public void drawBoss(Graphics graphics) {
      if (boss == null) {
         return;
      }
      if (boss.hp > 0) {
         boss.drawActor(graphics);
         if (stateCode == 1) {
            updateBossHit();
         }
      } else if (boss.dying) {
         boss.drawDying(graphics);
      } else if (boss.removed) {
         boss = null;
         System.gc();
      } else {
         if (!timers.isRunning((byte) 8)) {
            stateCode = 2;
         }
         boss.drawActor(graphics);
      }
   }

   /**
    * Draws value right to left in 10-pixel digits from x, stopping once x reaches 150. Starting at
    * 227 this always gives 8 digits with leading zeros: 350 is drawn as 0 at 227, 5 at 217, 3 at
    * 207 and zeros down to 157.
    */
   public void drawScore(Graphics graphics, int value, int x) {
      if (x <= 150) {
         return;
      }
      drawDigit(x, 2, value % 10, 10, graphics);
      int rest = value / 10;
      x -= 10;
      drawScore(graphics, rest, x);
   }

   /**
    * Renders one play frame in layer order: background, map back layer, roles and items, effects,
    * front layer. It then runs the hero update and the status bar, and advances stateCode. The
    * last step performs any queued map switch.
    */
   public void drawGame(Graphics graphics) {
      if (hasBackground) {
         backgroundMap.drawBack(graphics);
      } else {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
      }
      camera.drawBack(graphics);
      if (isBossStage) {
         // On boss stages in worlds 1 and 3 the boss and items are drawn over the hero. In the
         // other worlds the hero is drawn on top.
         if (sceneKind != 1 && sceneKind != 3) {
            drawBoss(graphics);
            drawItems(graphics);
            hero.draw(graphics);
         } else {
            hero.draw(graphics);
            drawBoss(graphics);
            drawItems(graphics);
         }
      } else {
         drawMonsters(graphics);
         drawItems(graphics);
         hero.draw(graphics);
      }
      drawHitEffect(graphics);
      if (effectBlastActive) {
         hero.drawEffect(graphics, 20, effectX, effectY, 2, 0);
         // The blast effect replays animation 20 until it has finished four times (effectIndex 0
         // to 3).
         if (!hero.isAnimRunning(20)) {
            hero.resetAnim(20);
            effectIndex++;
            if (effectIndex > 3) {
               effectIndex = 0;
               effectBlastActive = false;
            }
         }
      }
      if (hitEffectActive) {
         hero.drawEffect(graphics, 21, effectX2, effectY2, 0, 0);
         if (shakeDirection == 0) {
            effectX2 += scrollSpeed;
            // The projectile disappears once it passes screen x 176 going right, or screen x 0
            // going left.
            if (effectX2 + camera.offsetX > 176) {
               hitEffectActive = false;
            }
         } else if (shakeDirection == 1) {
            effectX2 -= scrollSpeed;
            if (effectX2 + camera.offsetX < 0) {
               hitEffectActive = false;
            }
         }
      }
      camera.drawFront(graphics);
      updateHero(graphics);
      drawStatusBar(graphics);
      if (stateCode == 0) {
         drawCurtain(graphics);
         // The curtain opens 4 pixels per frame, so 40 frames from closed to 160. Boss stages and
         // world 4 stage 1 then open their intro dialog, and other stages start play with the 10 s
         // regeneration timer and a 3 s banner.
         if (flagBannerTicks < 160) {
            flagBannerTicks += 4;
            if (flagBannerTicks >= 160) {
               if (isBossStage) {
                  if (sceneKind == 1) {
                     loadTalk(11);
                  } else if (sceneKind == 2) {
                     loadTalk(12);
                  } else if (sceneKind == 3) {
                     loadTalk(14);
                  } else if (sceneKind == 4) {
                     loadTalk(16);
                  }
                  stateCode = 2;
               } else if (sceneKind == 4 && sceneSub == 1) {
                  loadTalk(18);
                  stateCode = 2;
               } else {
                  stateCode = 1;
                  timers.start((byte) 13, 10000L);
                  timers.start((byte) 8, 3000L);
               }
            }
         }
      } else if (stateCode == 2) {
         drawDialog(graphics);
      } else if (stateCode == 6) {
         if (masterPhase != 3 && masterPhase != 10) {
            shifuRole.drawActor(graphics);
         }
         if (masterPhase == 10) {
            if (!timers.isRunning((byte) 9)) {
               masterPhase = 0;
            }
         } else if (masterPhase == 0) {
            // The master's entrance animation has finished, so he idles and the dialog opens.
            if (!shifuRole.isAnimating()) {
               shifuRole.setAction(0);
               shifuRole.playMode = 0;
               masterPhase = 1;
            }
         } else if (masterPhase == 1) {
            drawDialog(graphics);
         } else if (masterPhase == 2) {
            if (!shifuRole.isAnimating()) {
               masterPhase = 3;
               timers.start((byte) 9, 2000L);
            }
         } else if (masterPhase == 3) {
            if (pendingFlagText != null && !pendingFlagText.equals("")) {
               graphics.setClip(0, 0, 240, 320);
               drawOutlinedText(graphics, "\u4e60\u5f97" + pendingFlagText, hero.posX + camera.offsetX - 30,
                     flagTextY + camera.offsetY - 20, 255, 255, 255, 200, 0, 0);
               // The learned skill name drifts up one pixel per frame until timer 9 (2 s) expires.
               flagTextY--;
               if (!timers.isRunning((byte) 9)) {
                  stateCode = 1;
               }
            } else {
               stateCode = 1;
            }
         }
      } else if (stateCode == 1) {
         // Only the first map of each world shows the banner. The image is freed once timer 8
         // ends.
         if (showStageBanner) {
            if (timers.isRunning((byte) 8)) {
               drawStageBanner(graphics, sceneKind);
            } else if (stageBannerImage != null) {
               stageBannerImage = null;
               System.gc();
            }
         }
      } else if (stateCode == 3) {
         drawCurtain(graphics);
         flagBannerTicks -= 4;
         // Closing the curtain on world 1 stage 4 leads into the cave story once it is fully shut.
         if (flagBannerTicks < 0 && (sceneKind == 1 && sceneSub == 4)) {
            loadHoleStory();
         }
      }
      // Queued exit. The current map's items and role hp are saved under its slot before the
      // trigger's world, stage, spawn point and file names replace the stage. The loading screen
      // then opens screen 3.
      if (pendingSpawnTrigger) {
         int mapIndex = getMapIndex(stageLevelName);
         saveItems(mapIndex);
         saveMonsterHp(mapIndex);
         sceneKind = camera.triggers[triggerIndex].world;
         sceneSub = camera.triggers[triggerIndex].stage;
         heroSpawnX = camera.triggers[triggerIndex].targetX;
         heroSpawnY = camera.triggers[triggerIndex].targetY;
         setStageFiles(camera.triggers[triggerIndex].backgroundName, camera.triggers[triggerIndex].mapName,
               camera.triggers[triggerIndex].roleFileName);
         nextScene = 3;
         setScreen(18);
         pendingSpawnTrigger = false;
      }
   }

   /**
    * Logo screen. The skip hint blinks every 200 ms through timer 2, and the main menu opens when
    * timer 8 (3 s, from showGameLogo) runs out.
    */
   public void drawGameLogo(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(gameLogoImage, 0, 0, 0);
      graphics.setFont(font);
      if (skipHintVisible) {
         drawOutlinedText(graphics, "\u6309\u4efb\u610f\u952e\u8df3\u8fc7",
               (240 - "\u6309\u4efb\u610f\u952e\u8df3\u8fc7".length() * cjkCharWidth) / 2, 285, 255, 255, 255, 0, 0, 0);
      }
      if (!timers.isRunning((byte) 2)) {
         skipHintVisible = !skipHintVisible;
         timers.start((byte) 2, 200L);
      }
      if (!timers.isRunning((byte) 8)) {
         gameLogoImage = null;
         System.gc();
         setScreen(2);
      }
   }

   /**
    * Closes the curtain from 160 by 4 pixels per frame until the gap is 20 or less. It then shows
    * banner 5 for the 2 s of timer 8 before returning to the main menu.
    */
   public void drawGameOver(Graphics graphics) {
      drawCurtain(graphics);
      if (flagBannerTicks > 20) {
         flagBannerTicks -= 4;
         if (flagBannerTicks <= 20) {
            timers.start((byte) 8, 2000L);
         }
      } else {
         drawStageBanner(graphics, 5);
         if (!timers.isRunning((byte) 8)) {
            setScreen(2);
         }
      }
   }

   /**
    * Draws and updates the 20 item slots. Falling drops settle, resting drops are collected on
    * contact with the hero, and collected drops are removed once their pickup animation ends.
    */
   public void drawItems(Graphics graphics) {
      for (int i = 0; i < 20; i++) {
         if (stageRoles[i] != null) {
            if (spawnStatus[i][5] != 0) {
               stageRoles[i].draw(graphics);
            }
            if (spawnStatus[i][5] == 1) {
               updateDroppedItem(i);
            } else if (spawnStatus[i][5] == 2) {
               if (touchesHero(stageRoles[i].posX, stageRoles[i].posY, stageRoles[i]) == 1) {
                  spawnStatus[i][5] = 3;
                  stageRoles[i].setAction(spawnStatus[i][1]);
                  stageRoles[i].playMode = 2;
                  // Drop kinds: 0 adds 200 points, 1 a life, 2 restores 30 hp, 3 sets full hp, 4
                  // restores 30 mana, 5 starts the skill scene for the skill matching the current
                  // stage number.
                  switch (spawnStatus[i][2]) {
                     case 0:
                        score += 200;
                        break;
                     case 1:
                        lives++;
                        break;
                     case 2:
                        hp += 30;
                        if (hp > 100) {
                           hp = 100;
                        }
                        break;
                     case 3:
                        hp = 100;
                        break;
                     case 4:
                        spBar += 30;
                        if (spBar > 100) {
                           spBar = 100;
                        }
                        break;
                     case 5:
                        stateCode = 6;
                        masterPhase = 10;
                        loadRoles("shifu");
                        timers.start((byte) 9, 1000L);
                        learnSkill(sceneSub);
                        break;
                     default:
                        break;
                  }
               }
            } else if (spawnStatus[i][5] == 3 && !stageRoles[i].isAnimating()) {
               spawnStatus[i][5] = 0;
               stageRoles[i] = null;
            }
         }
      }
   }

   /**
    * Help screen. Page 0 is the topic menu, centred vertically in a 150-pixel area, and pages 1 to
    * 4 show the topic text with scroll arrows.
    */
   public void drawHelp(Graphics graphics) {
      drawMenuBackground(graphics);
      switch (screenSubState) {
         case 0: {
            // With a 14-pixel font, four 16-pixel rows take 64 pixels, so the list starts at 68 +
            // (150-64)/2 = 111.
            int top = 68 + (150 - 4 * (FONT_HEIGHT + 2)) / 2;
            drawHelpBackground(graphics, 0, 68);
            drawMenu(graphics, helpTopics, 94, top, helpScrollIndex, 0);
            break;
         }
         case 1: {
            int left = (240 - introHelpText[3].length() * cjkCharWidth) / 2;
            drawTextPage(graphics, introHelpText, left, 20, 0, introHelpPage, 8, 30);
            break;
         }
         case 2: {
            int left = (240 - ruleText[0].length() * cjkCharWidth) / 2;
            drawTextPage(graphics, ruleText, left, 20, 0, 0, 6, 30);
            break;
         }
         case 3:
            drawHelpBackground(graphics, 1, 9);
            graphics.setClip(0, 0, 240, 320);
            drawTextPage(graphics, keyNames, 54, 27, 255, keyHelpPage, 10, FONT_HEIGHT + 2);
            drawTextPage(graphics, keyActions, 94, 27, 0, keyHelpPage, 10, FONT_HEIGHT + 2);
            break;
         case 4:
            if (itemIcons == null) {
               itemIcons = loadImage("48");
            }
            for (int i = 0; i < helpIconRects.length; i++) {
               // Each item row is 2*(FONT_HEIGHT+2) pixels tall. The clip shows one icon cut from
               // the shared image by its source rectangle.
               graphics.setClip(80, 17 + (FONT_HEIGHT + 2) * 2 * i, helpIconRects[i][3], helpIconRects[i][4]);
               graphics.drawImage(itemIcons, 80 - helpIconRects[i][1], 17 + (FONT_HEIGHT + 2) * 2 * i - helpIconRects[i][2], 0);
            }
            graphics.setClip(0, 0, 240, 320);
            drawTextPage(graphics, itemNames, 110, 17, 255, 0, 6, (FONT_HEIGHT + 2) * 2);
            drawTextPage(graphics, itemEffects, 80, 35, 0, 0, 6, (FONT_HEIGHT + 2) * 2);
            break;
         default:
            break;
      }
      drawSoftKey(graphics, "\u786e\u5b9a", 0);
      drawSoftKey(graphics, "\u8fd4\u56de", 1);
   }

   /**
    * Draws the 176-pixel-wide help frame stretched vertically by showing clipped horizontal strips
    * of one image at overlapping offsets. Style 0 uses two strips and style 1 six.
    */
   public void drawHelpBackground(Graphics graphics, int style, int y) {
      if (helpBackImage == null) {
         helpBackImage = loadImage("helpback");
      }
      if (style == 0) {
         graphics.setClip((240 - helpBackImage.getWidth()) / 2, y, 176, 75);
         graphics.drawImage(helpBackImage, (240 - helpBackImage.getWidth()) / 2, y, 0);
         graphics.setClip((240 - helpBackImage.getWidth()) / 2, y + 75, 176, 76);
         graphics.drawImage(helpBackImage, (240 - helpBackImage.getWidth()) / 2, y + 75 - 25, 0);
      } else if (style == 1) {
         graphics.setClip((240 - helpBackImage.getWidth()) / 2, y, 176, 75);
         graphics.drawImage(helpBackImage, (240 - helpBackImage.getWidth()) / 2, y, 0);
         graphics.setClip((240 - helpBackImage.getWidth()) / 2, y + 75, 176, 50);
         graphics.drawImage(helpBackImage, (240 - helpBackImage.getWidth()) / 2, y + 60, 0);
         graphics.setClip((240 - helpBackImage.getWidth()) / 2, y + 75 + 50, 176, 50);
         graphics.drawImage(helpBackImage, (240 - helpBackImage.getWidth()) / 2, y + 60 + 50, 0);
         graphics.setClip((240 - helpBackImage.getWidth()) / 2, y + 75 + 50 + 50, 176, 50);
         graphics.drawImage(helpBackImage, (240 - helpBackImage.getWidth()) / 2, y + 60 + 50 + 50, 0);
         graphics.setClip((240 - helpBackImage.getWidth()) / 2, y + 125 + 50 + 50, 176, 50);
         graphics.drawImage(helpBackImage, (240 - helpBackImage.getWidth()) / 2, y + 82 + 50 + 50, 0);
      }
   }

   /**
    * Training screen: draws the master (role 0) and the second role and runs the master's
    * strike-back sequence. Hitting the master while idle starts step 1, then he vanishes,
    * reappears beside the hero with a taunt, strikes with screen shake and bleeding, knocks the
    * hero back, vanishes again and returns to x 230.
    */
   public void drawMasterRoles(Graphics graphics) {
      for (int i = 0; i < 2; i++) {
         // The master is hidden during steps 2 and 6, while he is away.
         if (i == 1 || i == 0 && introPhase != 2 && introPhase != 6) {
            spawnedMonsters[i].drawActor(graphics);
         }
         if (i == 0) {
            if (introPhase == 1) {
               if (!spawnedMonsters[i].isAnimating()) {
                  introPhase = 2;
                  timers.start((byte) 7, 1500L);
               }
            } else if (introPhase == 2) {
               if (!timers.isRunning((byte) 7)) {
                  introPhase = 3;
                  spawnedMonsters[0].posX = hero.posX + 35;
                  spawnedMonsters[0].setAction(2);
                  spawnedMonsters[0].playMode = 2;
                  timers.start((byte) 7, 1500L);
                  // random(20, 22) picks one of the three taunt tips.
                  showTutorialTip(random(20, 22));
               }
            } else if (introPhase == 3) {
               if (!spawnedMonsters[i].isAnimating()) {
                  spawnedMonsters[0].setAction(0);
                  spawnedMonsters[0].playMode = 0;
               }
               if (!timers.isRunning((byte) 7)) {
                  stateCode = 4;
                  introPhase = 4;
                  spawnedMonsters[0].setAction(1);
                  spawnedMonsters[0].playMode = 2;
                  bleeding = true;
                  // The strike bleeds the hero 1 hp per frame for 30 frames.
                  bleedTicks = 30;
               }
            } else if (introPhase == 4) {
               updateShake();
               if (!spawnedMonsters[i].isAnimating()) {
                  int direction = 0;
                  if (spawnedMonsters[0].posX < hero.posX) {
                     direction = 1;
                  }
                  knockHero(0, direction);
                  introPhase = 5;
                  spawnedMonsters[0].setAction(3);
                  spawnedMonsters[0].playMode = 2;
                  shakeOffset = 0;
               }
            } else if (introPhase == 5) {
               if (!spawnedMonsters[i].isAnimating()) {
                  introPhase = 6;
                  spawnedMonsters[0].setAction(2);
                  spawnedMonsters[0].playMode = 2;
                  timers.start((byte) 7, 1000L);
               }
            } else if (introPhase == 6) {
               if (!timers.isRunning((byte) 7)) {
                  spawnedMonsters[0].posX = 230;
                  spawnedMonsters[0].setAction(2);
                  spawnedMonsters[0].playMode = 2;
                  introPhase = 7;
               }
            } else if (introPhase == 7 && !spawnedMonsters[i].isAnimating()) {
               spawnedMonsters[0].posX = 230;
               spawnedMonsters[0].setAction(0);
               spawnedMonsters[0].playMode = 0;
               introPhase = 0;
               // Restores the tutorial advance that was pending before the strike, so the tutorial
               // continues where it stopped.
               introPending = skipPendingFlag;
               timers.start((byte) 10, 3000L);
            }
            if (hero.posX > spawnedMonsters[0].posX) {
               spawnedMonsters[0].facing = 1;
            } else {
               spawnedMonsters[0].facing = 0;
            }
         }
         if (heroAttackEnabled == 1 && (!spawnedMonsters[i].hit && checkAttackHit(spawnedMonsters[i]) == 1)) {
            spawnedMonsters[i].hit = true;
            showHitEffect();
            // Hitting the master during training makes him strike back.
            if (i == 0 && introPhase == 0) {
               introPhase = 1;
               skipPendingFlag = introPending;
               introPending = false;
               spawnedMonsters[0].setAction(3);
               spawnedMonsters[0].playMode = 2;
            }
         }
      }
   }

   /**
    * Draws the stage banner centred on screen. The image is cached on first use and keeps its
    * stage until a caller sets stageBannerImage to null.
    */
   public void drawStageBanner(Graphics graphics, int stage) {
      if (stageBannerImage == null) {
         stageBannerImage = loadImage("stage" + stage);
      }
      graphics.setClip((240 - stageBannerImage.getWidth()) / 2, (320 - stageBannerImage.getHeight()) / 2,
            stageBannerImage.getWidth(), stageBannerImage.getHeight());
      graphics.drawImage(stageBannerImage, (240 - stageBannerImage.getWidth()) / 2, (320 - stageBannerImage.getHeight()) / 2, 0);
   }

   /**
    * Renders the training screen and moves it through its states: the curtain opening to 100 then
    * running in, walking to each segment end, tutorial free play with tips, dialog, and the
    * closing hand-off to screen 9.
    */
   public void drawTraining(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      camera.drawBack(graphics);
      drawMasterRoles(graphics);
      hero.draw(graphics);
      camera.drawFront(graphics);
      updateHero(graphics);
      drawHitEffect(graphics);
      if (timers.isRunning((byte) 8)) {
         drawStageBanner(graphics, 0);
      } else if (stageBannerImage != null) {
         stageBannerImage = null;
         System.gc();
      }
      drawCurtain(graphics);
      drawStatusBar(graphics);
      if (stateCode == 0) {
         if (flagBannerTicks < 100) {
            flagBannerTicks += 4;
            if (flagBannerTicks >= 100) {
               startRunning();
            }
         }
      } else if (stateCode == 1) {
         // stageSubIndex counts dialogs loaded, so segment n ends at stageEndX[n-1]. Reaching the
         // last one closes the scene instead of opening another dialog.
         if (hero.posX > stageEndX[stageSubIndex - 1]) {
            if (stageSubIndex - 1 == stageLastIndex) {
               setHeroState(0, 0, (byte) 0, 3000);
               stateCode = 3;
            } else {
               stateCode = 2;
               setHeroState(0, 0, (byte) 0, 3000);
            }
         }
      } else if (stateCode == 4) {
         if (introPending) {
            if (!timers.isRunning((byte) 10)) {
               // A pending advance shows the next tip 3 s after the player did what the previous
               // tip asked.
               showTutorialTip(++talkIndex);
            }
         } else if (!timers.isRunning((byte) 9)) {
            if (introPhase == 0) {
               // Otherwise the master scolds with a random tip from 12 to 15 every 8 s, but only
               // while he is idle.
               showTutorialTip(random(12, 15));
            }
            timers.start((byte) 9, 8000L);
         }
      } else if (stateCode != 2 && stateCode != 5) {
         if (stateCode == 3) {
            nextScene = 9;
            setScreen(18);
         }
      } else if (nextStageState != 20) {
         drawDialog(graphics);
      }
   }

   /**
    * Loading screen. The curtain closes from its current gap by 4 pixels per frame, then the
    * loading animation plays for the 800 ms of timer 8 before opening nextScene. Ids 19 to 21
    * start worlds 1 to 3 directly.
    */
   public void drawLoading(Graphics graphics) {
      drawCurtain(graphics);
      if (flagBannerTicks >= 0) {
         flagBannerTicks -= 4;
         if (flagBannerTicks < 0) {
            timers.start((byte) 8, 800L);
         }
      } else {
         loadingRole.drawEffect(graphics, 0, 120, 160, 0, 0);
         if (!timers.isRunning((byte) 8)) {
            if (nextScene == 19) {
               startStage(1, 1, 17, 1, "bm1", "m1_1", "g1");
            } else if (nextScene == 20) {
               startStage(2, 1, 14, 2, "null", "m2_1", "g2");
            } else if (nextScene == 21) {
               startStage(3, 1, 8, 1, "bm3", "m3_1", "g3");
            } else {
               setScreen(nextScene);
            }
            if (loadingRole != null) {
               loadingRole = null;
               System.gc();
            }
         }
      }
   }

   /**
    * Draws the map's roles. Those inside the visible tile range (types 15 and 16 always) are
    * updated during play. Dead roles finish their dying animation and are then removed, and dead
    * types 14 to 16 open the dialog once timer 8 ends.
    */
   public void drawMonsters(Graphics graphics) {
      if (spawnedMonsters == null) {
         return;
      }
      for (int i = 0; i < spawnedMonsters.length; i++) {
         if (spawnedMonsters[i] != null) {
            if (spawnedMonsters[i].hp > 0) {
               if (spawnedMonsters[i].posX < camera.endCol * 16 && spawnedMonsters[i].posX > camera.startCol * 16
                     && spawnedMonsters[i].posY < (camera.endRow + 1) * 16
                     && spawnedMonsters[i].posY > camera.startRow * 16 || spawnedMonsters[i].type == 15 || spawnedMonsters[i].type == 16) {
                  spawnedMonsters[i].drawActor(graphics);
                  if (stateCode == 1) {
                     // Walking AI runs for every type not listed here and not frozen. Type 18 only
                     // switches animation by distance, types 9 and 19 fly, and the rest stay in
                     // place.
                     if (spawnedMonsters[i].type != 10 && spawnedMonsters[i].type != 11 && spawnedMonsters[i].type != 12
                           && spawnedMonsters[i].type != 9 && spawnedMonsters[i].type != 18 && spawnedMonsters[i].type != 14
                           && spawnedMonsters[i].type != 15 && spawnedMonsters[i].type != 16 && spawnedMonsters[i].type != 19
                           && !spawnedMonsters[i].frozen) {
                        updateMonsterAI(i);
                     } else if (spawnedMonsters[i].type != 9 && spawnedMonsters[i].type != 19) {
                        if (spawnedMonsters[i].type == 18) {
                           if (Math.abs(spawnedMonsters[i].posX - hero.posX) < spawnedMonsters[i].range) {
                              if (spawnedMonsters[i].currentAnim != 1) {
                                 spawnedMonsters[i].setAction(1);
                              }
                           } else if (spawnedMonsters[i].currentAnim != 0) {
                              spawnedMonsters[i].setAction(0);
                           }
                        }
                     } else {
                        updateFlyingMonster(i);
                     }
                     updateMonsterHit(i);
                  }
               }
            } else if (spawnedMonsters[i].dying) {
               spawnedMonsters[i].drawDying(graphics);
            } else if (spawnedMonsters[i].removed) {
               spawnedMonsters[i] = null;
               System.gc();
            } else if (spawnedMonsters[i].type == 11) {
               spawnedMonsters[i].drawEffect(graphics, 1, spawnedMonsters[i].posX, spawnedMonsters[i].posY, 0, 0);
            } else if (spawnedMonsters[i].type == 14 || spawnedMonsters[i].type == 15 || spawnedMonsters[i].type == 16) {
               if (!timers.isRunning((byte) 8)) {
                  stateCode = 2;
               }
               spawnedMonsters[i].drawActor(graphics);
            }
         }
      }
   }

   public void drawMainMenu(Graphics graphics) {
      drawMenuBackground(graphics);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(gameNameImage, (240 - gameNameImage.getWidth()) / 2, 20, 0);
      graphics.drawImage(companyImage, (240 - companyImage.getWidth()) / 2, 290, 0);
      drawMenu(graphics, mainMenuText, 90, 130, titleCursor, 0);
   }

   /**
    * Tiles a 64x32 image over the screen in a brick pattern, with odd rows shifted 32 pixels. The
    * pattern drifts one pixel per frame diagonally and jumps back to -64 when it reaches 0.
    */
   public void drawMenuBackground(Graphics graphics) {
      if (menuBackImage == null) {
         menuBackImage = loadImage("menuback");
      }
      for (int column = 0; column < 6; column++) {
         for (int row = 0; row < 12; row++) {
            graphics.setClip(column * 64 + bgOffsetX - (row % 2 == 1 ? 32 : 0), 32 * row + bgOffsetY, 64, 32);
            graphics.drawImage(menuBackImage, column * 64 - (row % 2 == 1 ? 32 : 0) + bgOffsetX, 32 * row + bgOffsetY, 0);
         }
      }
      bgOffsetX++;
      bgOffsetY++;
      if (bgOffsetX >= 0) {
         bgOffsetX = -64;
         bgOffsetY = -64;
      }
   }

   /**
    * Draws one glyph from a horizontal strip: size 10 uses the 10-pixel digit image, 12 the
    * 12-pixel one. The clip shows a single cell, so digit 3 is drawn at x-30 in the small strip.
    */
   private void drawDigit(int x, int y, int digit, int size, Graphics graphics) {
      if (size == 10) {
         if (expNumberImage == null) {
            expNumberImage = loadImage("numexp");
         }
         graphics.setClip(x, y, 10, 10);
         graphics.drawImage(expNumberImage, x - 10 * digit, y, 0);
      } else if (size == 12) {
         if (levelNumberImage == null) {
            levelNumberImage = loadImage("numlevel");
         }
         graphics.setClip(x, y, 12, 12);
         graphics.drawImage(levelNumberImage, x - 12 * digit, y, 0);
      }
   }

   /**
    * Two black bars close towards screen y 160, leaving a gap of 2*flagBannerTicks pixels.
    */
   public void drawCurtain(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 160 - flagBannerTicks);
      graphics.fillRect(0, 160 + flagBannerTicks, 240, 160 + flagBannerTicks);
   }

   public void drawPauseMenu(Graphics graphics) {
      drawPauseBackground(graphics);
      drawMenu(graphics, pauseMenuText, 100, 130, pauseCursor, 0);
      drawStatusBar(graphics);
   }

   /**
    * Fills the screen with 32-pixel tiles (8x10 covers 256x320) and builds the menu frame from
    * clipped pieces of the dialog image, left half then right half.
    */
   public void drawPauseBackground(Graphics graphics) {
      if (pauseBackImage == null) {
         pauseBackImage = loadImage("pauseback");
      }
      for (int column = 0; column < 8; column++) {
         for (int row = 0; row < 10; row++) {
            graphics.setClip(column * 32, 32 * row, 32, 32);
            graphics.drawImage(pauseBackImage, column * 32, 32 * row, 0);
         }
      }
      if (talkBubble == null) {
         talkBubble = loadImage("talkkuang");
      }
      graphics.setClip(40, 104, 128, 48);
      graphics.drawImage(talkBubble, 40, 104, 0);
      graphics.setClip(40, 152, 128, 32);
      graphics.drawImage(talkBubble, 40, 134, 0);
      graphics.setClip(40, 184, 128, 30);
      graphics.drawImage(talkBubble, 40, 166, 0);
      graphics.setClip(40, 214, 128, 32);
      graphics.drawImage(talkBubble, 40, 186, 0);
      graphics.setClip(168, 104, 128, 48);
      graphics.drawImage(talkBubble, -40, 104, 0);
      graphics.setClip(168, 152, 128, 32);
      graphics.drawImage(talkBubble, -40, 136, 0);
      graphics.setClip(168, 184, 128, 30);
      graphics.drawImage(talkBubble, -40, 168, 0);
      graphics.setClip(168, 214, 128, 32);
      graphics.drawImage(talkBubble, -40, 186, 0);
   }

   /**
    * Flips shakeOffset between 2 and -2 on each call.
    */
   public static void updateShake() {
      shakeCounter++;
      if (shakeCounter >= 2) {
         shakeCounter = 0;
      }
      if (shakeCounter % 2 == 0) {
         shakeOffset = 2;
      } else {
         shakeOffset = -2;
      }
   }

   /**
    * Draws every item black, then the cursor image, then redraws the selected item in red at two x
    * positions one pixel apart to thicken it.
    */
   public void drawMenu(Graphics graphics, String[] items, int x, int y, int selected, int page) {
      drawTextPage(graphics, items, x, y, 0, page, 8, FONT_HEIGHT + 2);
      drawMenuCursor(graphics, x - 26, y - 4, selected);
      graphics.setColor(255, 0, 0);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawString(items[selected], x, y + selected * (FONT_HEIGHT + 2), 0);
      graphics.drawString(items[selected], x + 1, y + selected * (FONT_HEIGHT + 2), 0);
   }

   /**
    * The cursor bobs through cursorBobY every 100 ms, using timer 8.
    */
   public void drawMenuCursor(Graphics graphics, int x, int y, int index) {
      if (menuSelectImage == null) {
         menuSelectImage = loadImage("menuselect");
      }
      graphics.setClip(x, y + index * (FONT_HEIGHT + 2) + cursorBobY[menuBlinkIndex], 24, 21);
      graphics.drawImage(menuSelectImage, x, y + index * (FONT_HEIGHT + 2) + cursorBobY[menuBlinkIndex], 0);
      if (!timers.isRunning((byte) 8)) {
         menuBlinkIndex++;
         if (menuBlinkIndex > 3) {
            menuBlinkIndex = 0;
         }
         timers.start((byte) 8, 100L);
      }
   }

   public void drawSettings(Graphics graphics) {
      drawMenuBackground(graphics);
      drawHelpBackground(graphics, 0, 55);
      graphics.setColor(0, 0, 0);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawString("\u58f0\u97f3", 60, 95, 0);
      graphics.setColor(255, 0, 0);
      graphics.drawString(soundLabel, 130, 95, 0);
      drawSoftKey(graphics, "\u5207\u6362", 0);
      drawSoftKey(graphics, "\u8fd4\u56de", 1);
   }

   public void drawHitEffect(Graphics graphics) {
      if (effectCounter == 1) {
         hero.drawEffect(graphics, 23, hitFxX, hitFxY, 2, 0);
         if (!hero.isAnimRunning(23)) {
            effectCounter = 0;
         }
      }
   }

   /**
    * Side 0 is the left soft key and 1 the right. The right label's x is estimated from its length
    * times the CJK glyph width.
    */
   private void drawSoftKey(Graphics graphics, String label, int side) {
      graphics.setFont(font);
      switch (side) {
         case 0:
            graphics.setClip(4, 320 - FONT_HEIGHT - 2, 50, 21);
            drawOutlinedText(graphics, label, 4, 320 - FONT_HEIGHT - 2, 102, 102, 102, 255, 255, 255);
            break;
         case 1:
            graphics.setClip(240 - label.length() * cjkCharWidth - 4, 320 - FONT_HEIGHT - 2, 50, 21);
            drawOutlinedText(graphics, label, 240 - label.length() * cjkCharWidth - 4, 320 - FONT_HEIGHT - 2, 102, 102, 102, 255, 255, 255);
            break;
         default:
            break;
      }
   }

   /**
    * Story intro: the logo slides in at one pixel per frame from x 240 to 106, the curtain opens
    * to a 42-pixel gap and snow starts. The text then scrolls up 4 pixels every 50 ms until the
    * first line passes y -350, and the loading screen opens screen 5 (from 8) or the main menu
    * (from 15).
    */
   public void drawIntro(Graphics graphics) {
      graphics.setColor(255, 255, 255);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(startImage, logoSlideX, 117, 0);
      drawCurtain(graphics);
      if (flagBannerTicks < 42) {
         flagBannerTicks += 4;
      } else {
         drawSnow(graphics);
      }
      if (logoSlideX <= 106) {
         graphics.setColor(255, 255, 255);
         graphics.setClip(0, 210, 240, 80);
         graphics.setFont(font);
         // Centring uses only the first entry's length in Latin glyph widths.
         dialogX = (240 - talkLines[0][0].length() * asciiCharWidth) / 2;
         for (int i = 0; i < talkLineCount; i++) {
            graphics.drawString(talkLines[i][0], dialogX, logoCounter + i * (FONT_HEIGHT + 1) * 2, 0);
            graphics.drawString(talkLines[i][0], dialogX + 1, logoCounter + i * (FONT_HEIGHT + 1) * 2, 0);
            graphics.drawString(talkLines[i][1], dialogX, logoCounter + (FONT_HEIGHT + 1) + i * (FONT_HEIGHT + 1) * 2, 0);
            graphics.drawString(talkLines[i][1], dialogX + 1, logoCounter + (FONT_HEIGHT + 1) + i * (FONT_HEIGHT + 1) * 2, 0);
         }
         if (!timers.isRunning((byte) 8)) {
            logoCounter -= 4;
            timers.start((byte) 8, 50L);
         }
         if (logoCounter < -350) {
            startImage = null;
            stopMusic();
            if (screenKind == 8) {
               nextScene = 5;
            } else if (screenKind == 15) {
               nextScene = 2;
            }
            setScreen(18);
         }
      } else {
         logoSlideX--;
      }
      drawSoftKey(graphics, "\u8df3\u8fc7", 1);
   }

   /**
    * Draws 30 snowflakes whose size grows with Manhattan distance from (120, 160). A flake at
    * (180, 200) is 100 away, giving 100*2/3/5 = 13 pixels. Every 250 ms each flake moves a fifth
    * of its offset vertically and sideways by a random sign, and respawns when within 10 pixels of
    * centre.
    */
   public void drawSnow(Graphics graphics) {
      graphics.setColor(195, 219, 255);
      graphics.setClip(0, 118, 240, 83);
      for (int i = 0; i < 30; i++) {
         snowflakes[i][0] = (Math.abs(snowflakes[i][1] - 120) + Math.abs(snowflakes[i][2] - 160)) * 2 / 3 / 5;
         graphics.fillArc(snowflakes[i][1], snowflakes[i][2], snowflakes[i][0], snowflakes[i][0], 0, 360);
      }
      if (!timers.isRunning((byte) 7)) {
         for (int i = 0; i < 30; i++) {
            snowflakes[i][1] -= random(0, 1) == 0 ? -((snowflakes[i][1] - 120) / 5) : (snowflakes[i][1] - 120) / 5;
            if (Math.abs(snowflakes[i][1] - 120) < 10) {
               resetSnowflake(i, 0);
            }
            if (snowflakes[i][2] > 160) {
               snowflakes[i][2] -= (snowflakes[i][2] - 160) / 5;
               if (snowflakes[i][2] - 160 < 10) {
                  resetSnowflake(i, 1);
               }
            } else if (160 > snowflakes[i][2]) {
               snowflakes[i][2] += (160 - snowflakes[i][2]) / 5;
               if (160 - snowflakes[i][2] < 10) {
                  resetSnowflake(i, 1);
               }
            }
         }
         timers.start((byte) 7, 250L);
      }
   }

   /**
    * Story screens 5, 6, 9, 13, 16 and 17. The curtain opens to 70, then either the hero (screen
    * 9) or role 0 walks to the segment end, a dialog follows, and after the last segment the
    * curtain state hands over to the loading screen with the next screen for this story screen.
    */
   public void drawStory(Graphics graphics) {
      try {
         backgroundMap.drawBack(graphics);
         camera.drawBack(graphics);
         drawStoryRoles(graphics);
         hero.draw(graphics);
         camera.drawFront(graphics);
         updateHero(graphics);
         drawCurtain(graphics);
         if (flagBannerTicks < 70) {
            flagBannerTicks += 4;
            if (flagBannerTicks >= 70) {
               if (screenKind == 13) {
                  stateCode = 2;
               } else {
                  startRunning();
               }
            }
         } else if (stateCode == 1) {
            if (screenKind == 9) {
               if (hero.posX > stageEndX[stageSubIndex - 1]) {
                  if (stageSubIndex - 1 == stageLastIndex) {
                     stateCode = 3;
                  } else {
                     stateCode = 2;
                     setHeroState(0, 0, (byte) 0, 3000);
                  }
               }
            } else {
               if (screenKind == 5 && nextStageState != 1) {
                  nextStageState = 1;
                  hero.setAction(3);
               }
               if (spawnedMonsters[0].posX < stageEndX[stageSubIndex - 1]) {
                  // Outside screen 9, role 0 walks to the segment end at scrollSpeed pixels per
                  // frame.
                  spawnedMonsters[0].posX = spawnedMonsters[0].posX + scrollSpeed;
               } else if (stageSubIndex - 1 == stageLastIndex) {
                  setHeroState(0, 0, (byte) 0, 3000);
                  stateCode = 3;
                  if (screenKind == 6) {
                     spawnedMonsters[1].setAction(3);
                     spawnedMonsters[1].playMode = 2;
                  }
               } else {
                  stateCode = 2;
                  setHeroState(0, 0, (byte) 0, 3000);
                  if (screenKind == 5) {
                     spawnedMonsters[0].facing = 0;
                  } else if (screenKind == 6) {
                     if (stageSubIndex - 1 == 0) {
                        spawnedMonsters[0].facing = 0;
                     } else if (stageSubIndex - 1 == 1) {
                        loadTalk(2);
                        // loadTalk has already counted this dialog, and handleStoryKey counts
                        // again when it closes, so this keeps the segment index from advancing
                        // twice.
                        stageSubIndex--;
                     }
                  }
               }
            }
         } else if (stateCode == 2) {
            drawDialog(graphics);
            scrollSlowly();
         } else if (stateCode == 3) {
            if (screenKind == 5) {
               nextScene = 6;
            } else if (screenKind == 6) {
               nextScene = 7;
            } else if (screenKind == 9) {
               nextScene = 13;
            } else if (screenKind == 13) {
               nextScene = 19;
            } else if (screenKind == 16) {
               nextScene = 20;
            } else if (screenKind == 17) {
               nextScene = 21;
            }
            setScreen(18);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Draws linesPerPage lines of page, each doubled one pixel apart, and on help pages 1 and 3 a
    * scroll arrow: style 2 on the first page, 0 on the last, 1 otherwise. The 22 key lines at 10
    * per page have pages 0 to 2.
    */
   public void drawTextPage(Graphics graphics, String[] lines, int x, int y, int red, int page, int linesPerPage, int lineHeight) {
      graphics.setColor(red, 0, 0);
      graphics.setFont(font);
      graphics.setClip(0, 0, 240, 320);
      for (int i = 0; i < linesPerPage; i++) {
         int line = i + linesPerPage * page;
         if (line < lines.length) {
            graphics.drawString(lines[line], x, y + i * lineHeight, 0);
            graphics.drawString(lines[line], x + 1, y + i * lineHeight, 0);
         }
      }
      if ((screenSubState == 1 || screenSubState == 3) && lines.length / linesPerPage >= 1) {
         if (page == 0) {
            drawScrollArrow(graphics, 2);
         } else if (page == lines.length / linesPerPage) {
            drawScrollArrow(graphics, 0);
         } else {
            drawScrollArrow(graphics, 1);
         }
      }
   }

   public void drawDialog(Graphics graphics) {
      // The first character of each line names the speaker.
      String line = talkLines[dialogIndex][0];
      // parseInt on the first character, so every dialog entry must start with a decimal digit.
      // Ordinary scenes also index portraitRects with it, which has speakers 0 to 2.
      talkSpeaker = Integer.parseInt(line.substring(0, 1));
      String text = line.substring(1);
      if (talkBubble == null) {
         talkBubble = loadImage("talkkuang");
      }
      if (heroPortrait == null) {
         heroPortrait = loadImage("head123");
      }
      // Picks the other speaker's head image. Story scenes use the shared portrait strip; world 4
      // stage 1 and the boss stages of worlds 1, 3 and 4 load their own heads.
      if (sceneKind == 4 && sceneSub == 1) {
         heroHeadIcon = loadImage("head8");
      } else if (isBossStage && sceneKind != 2) {
         if (sceneKind == 1) {
            heroHeadIcon = loadImage("head4");
         } else if (sceneKind == 3) {
            heroHeadIcon = loadImage("head5");
         } else if (sceneKind == 4) {
            heroHeadIcon = loadImage("head6");
         }
      }
      int height = talkBubble.getHeight();
      graphics.setClip(0, 320 - height, talkBubble.getWidth(), height);
      graphics.drawImage(talkBubble, 0, 320 - height, 0);
      if (sceneKind == 4 && sceneSub == 1) {
         if (talkSpeaker == 1) {
            graphics.setClip(8, 320 - height + 3, 38, 41);
            graphics.drawImage(heroPortrait, -27, 320 - height + 3, 0);
         } else {
            graphics.setClip(200, 320 - height + 3, 40, 44);
            graphics.drawImage(heroHeadIcon, 200, 320 - height + 3, 0);
         }
      } else if (isBossStage && sceneKind != 2) {
         if (talkSpeaker == 1) {
            graphics.setClip(8, 320 - height + 3, 38, 41);
            graphics.drawImage(heroPortrait, -27, 320 - height + 3, 0);
         } else if (sceneKind == 1) {
            graphics.setClip(200, 320 - height + 3, 31, 31);
            graphics.drawImage(heroHeadIcon, 138, 320 - height + 3, 0);
         } else if (sceneKind == 3) {
            graphics.setClip(200, 320 - height + 3, 50, 44);
            graphics.drawImage(heroHeadIcon, 200, 320 - height + 3, 0);
         } else if (sceneKind == 4) {
            graphics.setClip(200, 320 - height + 3, 51, 53);
            graphics.drawImage(heroHeadIcon, 200, 320 - height + 3, 0);
         }
      } else {
         graphics.setClip(talkSpeaker == 1 ? 8 : 200, 320 - height + 3, portraitRects[talkSpeaker][1], 41);
         graphics.drawImage(heroPortrait, (talkSpeaker == 1 ? 8 : 200) - portraitRects[talkSpeaker][0], 320 - height + 3, 0);
      }
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.setFont(font);
      graphics.drawString(text, talkSpeaker == 1 ? 45 : 5, 320 - height + 5, 0);
      graphics.drawString(text, talkSpeaker == 1 ? 46 : 6, 320 - height + 5, 0);
      graphics.drawString(talkLines[dialogIndex][1], talkSpeaker == 1 ? 45 : 5, 320 - height + 7 + FONT_HEIGHT, 0);
      graphics.drawString(talkLines[dialogIndex][1], talkSpeaker == 1 ? 46 : 6, 320 - height + 7 + FONT_HEIGHT, 0);
   }

   /**
    * Draws text four times in the outline colour, offset one pixel in each direction, then once in
    * the main colour on top.
    */
   public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineRed, int outlineGreen,
         int outlineBlue, int red, int green, int blue) {
      graphics.setColor(outlineRed, outlineGreen, outlineBlue);
      graphics.drawString(text, x - 1, y, 0);
      graphics.drawString(text, x + 1, y, 0);
      graphics.drawString(text, x, y - 1, 0);
      graphics.drawString(text, x, y + 1, 0);
      graphics.setColor(red, green, blue);
      graphics.drawString(text, x, y, 0);
   }

   public void drawLabel(int x, int y, String text, Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setFont(font);
      graphics.setColor(0, 0, 0);
      graphics.drawString(text, x - 1, y, 0);
      graphics.drawString(text, x + 1, y, 0);
      graphics.drawString(text, x, y - 1, 0);
      graphics.drawString(text, x, y + 1, 0);
      graphics.setColor(255, 255, 255);
      graphics.drawString(text, x, y, 0);
   }

   /**
    * Style picks which part of the triangle image shows through the clip: 0 the top 10 pixels, 1
    * the top 20, 2 the part 10 pixels lower.
    */
   public void drawScrollArrow(Graphics graphics, int style) {
      if (triangleImage == null) {
         triangleImage = loadImage("triangle");
      }
      if (style == 0) {
         graphics.setClip((240 - triangleImage.getWidth()) / 2, 320 - triangleImage.getHeight() - 10, 15, 10);
         graphics.drawImage(triangleImage, (240 - triangleImage.getWidth()) / 2, 320 - triangleImage.getHeight() - 10, 0);
      } else if (style == 1) {
         graphics.setClip((240 - triangleImage.getWidth()) / 2, 320 - triangleImage.getHeight() - 10, 15, 20);
         graphics.drawImage(triangleImage, (240 - triangleImage.getWidth()) / 2, 320 - triangleImage.getHeight() - 10, 0);
      } else if (style == 2) {
         graphics.setClip((240 - triangleImage.getWidth()) / 2, 320 - triangleImage.getHeight() - 10, 15, 10);
         graphics.drawImage(triangleImage, (240 - triangleImage.getWidth()) / 2, 320 - triangleImage.getHeight() - 10 - 10, 0);
      }
   }

   /**
    * Draws hp, mana, lives, world, stage and score, then applies bleeding and the regeneration
    * tick. On boss stages it also draws the boss name and health.
    */
   public void drawStatusBar(Graphics graphics) {
      if (bloodBar == null) {
         bloodBar = loadImage("blood");
      }
      graphics.setClip(1, 1, 86, 20);
      graphics.drawImage(bloodBar, 1, 1, 0);
      graphics.setColor(0);
      // Black covers the missing part of the 50-pixel hp bar: with hp 60 the cover starts at 7+30
      // = 37 and is 50-30 = 20 pixels wide.
      graphics.fillRect(7 + hp / 2, 5, 50 - hp / 2, 5);
      graphics.setColor(102, 102, 102);
      if (8 + hp / 2 < 55) {
         graphics.drawLine(8 + hp / 2, 6, 55, 6);
      }
      graphics.setColor(0);
      // The mana bar is 25 pixels long, a quarter pixel per point.
      graphics.fillRect(7 + spBar / 4, 13, 25 - spBar / 4, 5);
      graphics.setColor(102, 102, 102);
      if (8 + spBar / 4 < 30) {
         graphics.drawLine(8 + spBar / 4, 14, 30, 14);
      }
      drawDigit(87, 1, lives, 12, graphics);
      drawDigit(110, 1, sceneKind, 12, graphics);
      // Glyph 10 of the level digit strip is drawn between the world and stage numbers.
      drawDigit(123, 1, 10, 12, graphics);
      drawDigit(135, 1, sceneSub, 12, graphics);
      graphics.setClip(155, 1, 84, 12);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(155, 1, 84, 12);
      drawScore(graphics, score, 227);
      updateBleeding();
      // Slow regeneration of health and mana.
      if (!timers.isRunning((byte) 13)) {
         // Every 10 s, timed by timer 13, hp regains 2 and mana 10, both capped at 100.
         hp += 2;
         if (hp > 100) {
            hp = 100;
         }
         spBar += 10;
         if (spBar > 100) {
            spBar = 100;
         }
         timers.start((byte) 13, 10000L);
      }
      if (isBossStage) {
         if (boss != null) {
            bossHpBar = boss.hp;
         } else {
            bossHpBar = 0;
         }
         if (bossBloodBar == null) {
            bossBloodBar = loadImage("bossblood");
            bossNameImage = loadImage("bossname");
         }
         graphics.setClip(17, 300, 38, 13);
         // The boss name image stacks one 13-pixel row per world, so the row is chosen by
         // sceneKind.
         graphics.drawImage(bossNameImage, 17, 300 - 13 * (sceneKind - 1), 0);
         graphics.setClip(67, 300, 162, 13);
         graphics.drawImage(bossBloodBar, 67, 300, 0);
         graphics.setColor(0);
         graphics.setClip(67, 300, 162, 13);
         graphics.fillRect(73 + bossHpBar / 3, 304, 151 - bossHpBar / 3, 5);
         graphics.setColor(102, 102, 102);
         if (73 + bossHpBar / 3 < 223) {
            graphics.drawLine(73 + bossHpBar / 3, 305, 223, 305);
         }
         if (bossHitFlash) {
            if (sceneKind == 1 && sceneSub == 4) {
               flagBannerTicks = 160;
               stateCode = 3;
            }
            bossHitFlash = false;
         }
      }
   }

   /**
    * Per-frame hero update. It checks world 3 and 4 exits, expires tap counters and
    * invulnerability, sets damage and score from the current animation, steps the movement state,
    * applies gravity unless airborne or dead, moves the camera, and charges 20 hp for falling off
    * the bottom.
    */
   public void updateHero(Graphics graphics) {
      if (sceneKind == 3 || sceneKind == 4) {
         checkTriggers();
      }
      updateCombos();
      if (heroInvulnerable) {
         if (!timers.isRunning((byte) 11)) {
            heroInvulnerable = false;
         }
      }
      // Animations 7 to 11 and 15 deal damage with the listed values. 13 deals 2, 12, 14 and 19
      // deal none, and the others return to looping play with no attack.
      switch (hero.currentAnim) {
         case 2:
            hero.playMode = 1;
            heroAttackEnabled = 0;
            break;
         case 7:
            hero.playMode = 2;
            heroAttackEnabled = 1;
            playerDamage = 10;
            hitScore = 100;
            break;
         case 8:
            hero.playMode = 2;
            heroAttackEnabled = 1;
            playerDamage = 10;
            hitScore = 150;
            break;
         case 9:
            hero.playMode = 2;
            heroAttackEnabled = 1;
            playerDamage = 15;
            hitScore = 200;
            break;
         case 10:
            hero.playMode = 2;
            heroAttackEnabled = 1;
            playerDamage = 15;
            hitScore = 200;
            break;
         case 11:
            hero.playMode = 2;
            heroAttackEnabled = 1;
            playerDamage = 15;
            hitScore = 150;
            break;
         case 12:
            hero.playMode = 2;
            break;
         case 13:
            playerDamage = 2;
            hero.playMode = 2;
            heroAttackEnabled = 1;
            break;
         case 14:
            hero.playMode = 2;
            heroAttackEnabled = 0;
            break;
         case 15:
            hero.playMode = 2;
            heroAttackEnabled = 1;
            playerDamage = 20;
            hitScore = 250;
            break;
         case 19:
            hero.playMode = 2;
            heroAttackEnabled = 0;
            break;
         default:
            hero.playMode = 0;
            heroAttackEnabled = 0;
            break;
      }
      switch (nextStageState) {
         case 0:
            // Idle state 0 switches to state 5 with action 1 after timer 0; state 5 returns to
            // idle after 500 ms.
            if (!timers.isRunning((byte) 0)) {
               setHeroState(5, 1, (byte) 1, 500);
            }
            break;
         case 1:
            if (!suppressInput) {
               moveForward(4);
            }
            break;
         case 2:
            if (!suppressInput) {
               moveForward(6);
            }
            // The dash lasts the 500 ms of timer 5 and then clears the walk tap counter.
            if (!timers.isRunning((byte) 5)) {
               setHeroState(0, 0, (byte) 0, 3000);
               comboCooldown[0] = 0;
            }
            break;
         case 4:
            if (!timers.isRunning((byte) 6)) {
               setHeroState(0, 0, (byte) 0, 3000);
            }
            break;
         case 5:
            if (!timers.isRunning((byte) 1)) {
               setHeroState(0, 0, (byte) 0, 3000);
            }
            break;
         case 6:
            // No vertical movement during the take-off action 2. The airborne action 5 follows
            // when that animation ends.
            if (hero.currentAnim != 2) {
               updateJump(jumpDirection);
            }
            if (!hero.isAnimating()) {
               hero.setAction(5);
            }
            break;
         case 9:
            if (!hero.isAnimating()) {
               setHeroState(0, 0, (byte) 0, 3000);
            }
            break;
         case 10:
            if (hero.currentAnim == 14 && !hero.isAnimating()) {
               // The stone pose (action 14) has finished, so the drop starts from zero speed.
               nextStageState = 11;
               fallSpeed = 0;
               jumping = false;
            }
            break;
         case 11:
            updateStoneFall();
            break;
         case 12:
            if (!hero.isAnimating()) {
               setHeroState(0, 0, (byte) 0, 3000);
            }
            break;
         case 13:
            if (!hero.isAnimating()) {
               setHeroState(0, 0, (byte) 0, 3000);
            }
            break;
         case 14:
            if (!hero.isAnimating()) {
               // Chains a queued second or third attack when the current swing finishes. Otherwise
               // the hero returns to idle.
               if (secondAttackQueued) {
                  hero.setAction(8);
                  secondAttackQueued = false;
               } else if (thirdAttackQueued) {
                  hero.setAction(9);
                  thirdAttackQueued = false;
               } else {
                  setHeroState(0, 0, (byte) 0, 3000);
               }
            }
            break;
         case 15:
         case 23:
            if (!hero.isAnimating()) {
               setHeroState(0, 0, (byte) 0, 3000);
            }
            break;
         case 19:
            updateKnockback();
            break;
         case 20:
            if (!hero.isAnimating()) {
               // The dead hero floats up before a life is taken.
               if (deathRiseSpeed < 340) {
                  deathRiseSpeed += scrollSpeed;
                  hero.posY = hero.posY - deathRiseSpeed;
               } else {
                  // When the float ends a life is taken. With lives left the hero respawns with
                  // full hp and mana; the training screen keeps its screen id, so only play
                  // screens reset to screen 3.
                  lives--;
                  if (lives > 0) {
                     bleeding = false;
                     hp = 100;
                     spBar = 100;
                     respawnHero();
                     if (screenKind == 7) {
                        hero.facing = 0;
                        hero.setAction(0);
                        screenKind = 7;
                     } else {
                        screenKind = 3;
                     }
                  } else {
                     setScreen(12);
                  }
               }
            }
            break;
         case 21:
            moveByInput();
            break;
         default:
            break;
      }
      // Jumps, the stone drop states, knockback and death move the hero themselves, so gravity is
      // skipped for them.
      if (nextStageState != 6 && nextStageState != 11 && nextStageState != 10 && nextStageState != 19 && nextStageState != 20) {
         applyGravity();
      }
      if (nextStageState != 20) {
         if (!onPlatform) {
            scrollCamera();
         } else {
            scrollSlowly();
         }
      }
      // Falling below the map costs 20 hp and respawns the hero, or starts the death float if hp
      // runs out.
      if (hero.posY >= camera.rows * 16 && nextStageState != 20) {
         hp -= 20;
         if (hp <= 0) {
            hp = 0;
            nextStageState = 20;
            hero.setAction(19);
            deathRiseSpeed = 0;
         } else {
            respawnHero();
         }
      }
   }

   /**
    * Draws the story characters. On the meeting screen (stageIndex 1), role 1 finishes its
    * entrance and turns role 0 around, and its exit animation ends the scene's special state.
    */
   public void drawStoryRoles(Graphics graphics) {
      spawnedMonsters[0].drawActor(graphics);
      if (stageIndex == 1) {
         spawnedMonsters[1].drawActor(graphics);
         if (spawnedMonsters[1].currentAnim == 2) {
            if (!spawnedMonsters[1].isAnimating()) {
               spawnedMonsters[0].facing = 1;
               spawnedMonsters[1].setAction(0);
               spawnedMonsters[1].playMode = 0;
            }
         } else if (spawnedMonsters[1].currentAnim == 3 && !spawnedMonsters[1].isAnimating()) {
            stageIndex = 0;
         }
      }
      if (screenKind == 13) {
         spawnedMonsters[2].drawActor(graphics);
      }
   }

   /**
    * Marks the current tutorial step as done. drawTraining shows the next tip once timer 10 ends,
    * 3 s later.
    */
   public void advanceTutorial() {
      introPending = true;
      timers.start((byte) 10, 3000L);
   }

   public final void start() {
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * The run loop only continues while gameThread is the running thread, so setting it to null
    * ends the loop after the current pass.
    */
   public final void stop() {
      gameThread = null;
      System.gc();
   }

   /**
    * Rolls 1 to 100 against cumulative chances in the (item, chance) pairs. With drops {3, 20, 5,
    * 50} a roll of 45 passes 20 and stops at 70, giving item 5. A roll above 70 gives 0, which is
    * also drop kind 0.
    */
   public int pickDrop(int index) {
      int roll = random(1, 100);
      int total = 0;
      int dropCount = spawnedMonsters[index].dropCount;
      // Drops are stored as (item, chance) pairs.
      for (int i = 0; i < dropCount * 2; i += 2) {
         total += spawnedMonsters[index].drops[i + 1];
         if (total >= roll) {
            return spawnedMonsters[index].drops[i];
         }
      }
      return 0;
   }

   /**
    * Maps a level file name to one of the 8 save slots. The first maps of every world share slot
    * 0, the second maps slot 1, the third maps slot 2, and unknown names fall to 0.
    */
   public int getMapIndex(String name) {
      int index = 0;
      if (!name.equals("m1_1") && !name.equals("m2_1") && !name.equals("m3_1") && !name.equals("m4_1")) {
         if (!name.equals("m1_2") && !name.equals("m2_2") && !name.equals("m3_2") && !name.equals("m4_2")) {
            if (!name.equals("m1_3") && !name.equals("m2_3") && !name.equals("m3_3") && !name.equals("m4_3")) {
               if (!name.equals("m1_1_1") && !name.equals("m2_1_1")) {
                  if (name.equals("m1_3_1")) {
                     index = 4;
                  } else if (name.equals("m1_3_2")) {
                     index = 5;
                  } else if (name.equals("m1_3_3")) {
                     index = 6;
                  } else if (name.equals("m1_4")) {
                     index = 7;
                  }
               } else {
                  index = 3;
               }
            } else {
               index = 2;
            }
         } else {
            index = 1;
         }
      } else {
         index = 0;
      }
      return index;
   }

   /**
    * The unsigned shift keeps the value non-negative. The result covers min to max inclusive, so
    * random(12, 15) is 12 + n % 4.
    */
   public static int random(int min, int max) {
      return (randomSource.nextInt() >>> 1) % (max - min + 1) + min;
   }

   /**
    * Moves a dropped item one frame. It rises at no less than 2 pixels per frame until 20 pixels
    * above its start, then falls accelerating to 16. It comes to rest when checkCollision reports
    * ground (1).
    */
   public void updateDroppedItem(int index) {
      spawnStatus[index][4]++;
      if (spawnStatus[index][6] == 1) {
         if (spawnStatus[index][4] > -2) {
            spawnStatus[index][4] = -2;
         }
         if (spawnStatus[index][3] - stageRoles[index].posY >= 20) {
            spawnStatus[index][6] = 0;
            spawnStatus[index][4] = 1;
         }
      } else if (spawnStatus[index][4] > 16) {
         spawnStatus[index][4] = 16;
      }
      // Stops moving the item once it is more than 10 pixels below the map.
      if (stageRoles[index].posY - 10 < camera.rows * 16) {
         stageRoles[index].posY = stageRoles[index].posY + spawnStatus[index][4];
      }
      if (checkCollision(0, 100, spawnStatus[index][4], stageRoles[index], 0, 0) == 1) {
         stageRoles[index].posY = hitY;
         spawnStatus[index][5] = 2;
      }
   }

   protected void hideNotify() {}

   /**
    * Builds the play screen from the files chosen by setStageFiles. It resets the curtain and the
    * dialog counter, and restores items and role hp if this map's slot was saved on an earlier
    * visit.
    */
   public void enterGame() {
      resetStage();
      stateCode = 0;
      flagBannerTicks = 0;
      stageSubIndex = 0;
      int mapIndex = getMapIndex(stageLevelName);
      if (mapSaved[mapIndex] == 1) {
         restoreItems(mapIndex);
         restoreMonsterHp(mapIndex);
      }
      screenKind = 3;
   }

   public void showGameLogo() {
      if (gameLogoImage == null) {
         gameLogoImage = loadImage("gamelogo");
      }
      timers.start((byte) 8, 3000L);
      timers.start((byte) 2, 300L);
      screenKind = 0;
   }

   public void loadStoryInterlude() {
      setStageFiles("bm1", "m0_3", "g0");
      hero.facing = 0;
      stageIndex = 0;
      stageEndX[0] = 420;
      setupStory(0, 230, 143, 1, 9);
      loadTalk(3);
   }

   public void loadPrologue() {
      stageIndex = 0;
      setStageFiles("bm1", "m0_0", "g0");
      stageEndX[0] = 250;
      stageEndX[1] = 500;
      setupStory(1, 10, 143, 1, 5);
      hero.facing = 0;
      loadTalk(0);
   }

   public void loadStoryReunion() {
      setStageFiles("bm1", "m0_4", "g0");
      stageIndex = 1;
      stageEndX[0] = 220;
      stageEndX[1] = 230;
      stageEndX[2] = 230;
      setupStory(0, 190, 143, 1, 13);
      spawnedMonsters[1].facing = 1;
      loadTalk(10);
   }

   public void loadEnding() {
      stageIndex = 0;
      sceneKind = 0;
      stageEndX[0] = 200;
      hero.facing = 0;
      setStageFiles("bm1", "m0_5", "g0");
      setupStory(0, 230, 143, 1, 17);
      loadTalk(5);
   }

   public void loadHoleStory() {
      stageIndex = 0;
      stageEndX[0] = 200;
      hero.facing = 0;
      sceneKind = 2;
      sceneSub = 1;
      setStageFiles("bm1", "m0_5", "g0");
      setupStory(0, 230, 143, 1, 16);
      loadTalk(4);
   }

   public void loadTraining() {
      sceneKind = 0;
      sceneSub = 0;
      setStageFiles("null", "m0_2", "g0");
      setupStory(0, 10, 150, 2, 7);
      stageEndX[0] = 180;
      talkIndex = 0;
      introPhase = 0;
      hero.facing = 0;
      timers.start((byte) 8, 3000L);
      loadTalk(6);
   }

   public void showMainMenu() {
      if (companyImage == null) {
         companyImage = loadImage("cpname");
         gameNameImage = loadImage("gamename");
      }
      titleCursor = 0;
      screenKind = 2;
   }

   /**
    * Starts a stage with the hero at tile column+1 and row. For example row 17 and column 1 put
    * the hero at (32, 272). sceneKind and sceneSub are set before setStageFiles because it derives
    * the boss flag from them.
    */
   public void startStage(int world, int stage, int row, int column, String backgroundName, String mapName,
         String roleFileName) {
      clearStageData();
      sceneKind = world;
      sceneSub = stage;
      heroSpawnX = (column + 1) * 16;
      heroSpawnY = row * 16;
      hero.posX = heroSpawnX;
      hero.posY = heroSpawnY;
      if (stageBannerImage != null) {
         // A new stage must reload its banner, so the cached image is dropped.
         stageBannerImage = null;
      }
      setStageFiles(backgroundName, mapName, roleFileName);
      setScreen(3);
   }

   /**
    * Resets the intro: logo off to the right, curtain closed, text below the screen, snow at
    * random positions. It then loads dialog 8 or 9 as the scrolling text.
    */
   public void startIntro(int screen) {
      logoSlideX = 240;
      flagBannerTicks = 0;
      logoCounter = 320;
      timers.start((byte) 7, 300L);
      if (startImage == null) {
         startImage = loadImage("start");
      }
      for (int i = 0; i < 30; i++) {
         snowflakes[i][1] = random(0, 240);
         snowflakes[i][2] = random(0, 320);
      }
      screenKind = screen;
      loadTalk(screen == 8 ? 8 : 9);
   }

   public void loadPrologueMeeting() {
      stageIndex = 0;
      setStageFiles("bm1", "m0_1", "g0");
      stageEndX[0] = 220;
      stageEndX[1] = 220;
      stageEndX[2] = 220;
      setupStory(1, 10, 143, 2, 6);
      loadTalk(1);
   }

   /**
    * Rectangle overlap that also counts shared edges: (0, 0, 10, 10) and (10, 0, 5, 5) touch at x
    * 10 and return true.
    */
   public static final boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      if (y2 + height2 >= y1 && y1 + height1 >= y2 && x2 + width2 >= x1 && x1 + width1 >= x2) {
         return true;
      }
      return false;
   }

   /**
    * Routes the last key to the current screen. MIDP's KEY_NUM codes are 48 to 57 for keys 0 to 9,
    * so 53 confirms, 50 and 56 move the cursor, and negative codes are device keys read alongside
    * them.
    */
   private void handleKey() {
      switch (screenKind) {
         case 0:
            if (keyCode != 100) {
               setScreen(2);
            }
            break;
         case 2:
            titleCursor = moveCursor(titleCursor, 5);
            // Only -5, -6 or key 5 select a menu entry; other keys just move the cursor.
            if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
               break;
            }
            fromMainMenu = 1;
            switch (titleCursor) {
               case 0:
                  stopMusic();
                  resetPlayer();
                  releaseMenuImages();
                  startStage(1, 1, 17, 1, "bm1", "m1_1", "g1");
                  break;
               case 1:
                  stopMusic();
                  resetPlayer();
                  releaseMenuImages();
                  setScreen(8);
                  break;
               case 2:
                  setScreen(4);
                  break;
               case 3:
                  setScreen(10);
                  break;
               case 4:
                  setScreen(11);
                  break;
               case 5:
                  quitRequested = true;
                  break;
               default:
                  break;
            }
            break;
         case 3:
            // No input during the stone drop, knockback or death.
            if (nextStageState != 10 && nextStageState != 11 && nextStageState != 12 && nextStageState != 19 && nextStageState != 20) {
               handleGameKey();
            }
            break;
         case 4:
            if (screenSubState == 0) {
               helpScrollIndex = moveCursor(helpScrollIndex, 3);
            } else if (screenSubState == 1) {
               introHelpPage = moveCursor(introHelpPage, 1);
            } else if (screenSubState == 3) {
               keyHelpPage = moveCursor(keyHelpPage, 2);
            }
            if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
               if (keyCode == -7) {
                  if (fromMainMenu == 1) {
                     // setScreen always returns 0, so back from a topic page reopens the topic
                     // list, and back from the list leaves help.
                     screenSubState = screenSubState == 0 ? setScreen(2) : 0;
                  } else {
                     screenSubState = screenSubState == 0 ? setScreen(14) : 0;
                  }
                  helpScrollIndex = 0;
               }
               break;
            }
            if (screenSubState == 0) {
               screenSubState = helpScrollIndex + 1;
               helpScrollIndex = 0;
            }
            break;
         case 5:
         case 6:
         case 9:
         case 13:
         case 16:
         case 17:
            handleStoryKey();
            break;
         case 7:
            // Training keys are ignored while the master strikes back, or while the hero is
            // airborne as stone, knocked back or dead.
            if (introPhase != 3 && introPhase != 4 && nextStageState != 10 && nextStageState != 11 && nextStageState != 12
                  && nextStageState != 19 && nextStageState != 20) {
               handleTrainingKey();
            }
            if (keyCode == -7) {
               nextScene = 9;
               setScreen(18);
            }
            break;
         case 8:
         case 15:
            if (keyCode == -7) {
               stopMusic();
               if (screenKind == 8) {
                  nextScene = 5;
               } else if (screenKind == 15) {
                  nextScene = 2;
               }
               startImage = null;
               setScreen(18);
            }
            break;
         case 10:
            if (keyCode == -7) {
               if (fromMainMenu == 1) {
                  setScreen(2);
                  break;
               }
               pauseCursor = 0;
               screenKind = 14;
               break;
            }
            if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
               break;
            }
            toggleSound();
            break;
         case 11:
            if (keyCode == -7) {
               aboutImage = null;
               setScreen(2);
            }
            break;
         case 14:
            pauseCursor = moveCursor(pauseCursor, 3);
            if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
               break;
            }
            fromMainMenu = 0;
            switch (pauseCursor) {
               case 0:
                  musicState = 1;
                  screenKind = 3;
                  break;
               case 1:
                  setScreen(4);
                  break;
               case 2:
                  setScreen(10);
                  break;
               case 3:
                  setScreen(2);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Play keys. In state 1 they move, jump, attack and use skills; in the dialog state they page
    * the dialog or skip it with -7; in the skill scene they page the master's dialog.
    */
   public void handleGameKey() {
      if (stateCode == 1) {
         if (keyCode != -4 && keyCode != 54) {
            if (keyCode != -3 && keyCode != 52) {
               if (keyCode != -2 && keyCode != 56) {
                  if (keyCode != -1 && keyCode != 50) {
                     // Key 1 jumps left and key 3 jumps right, 4 pixels per frame sideways when
                     // jumping out of a dash in the same direction and 3 otherwise.
                     if (keyCode == 49) {
                        if (!suppressInput) {
                           if (nextStageState == 2 && hero.facing == 1) {
                              startJump(1, 4);
                           } else {
                              startJump(1, 3);
                           }
                           hero.facing = 1;
                        }
                     } else if (keyCode == 51) {
                        if (!suppressInput) {
                           if (nextStageState == 2 && hero.facing == 0) {
                              startJump(3, 4);
                           } else {
                              startJump(3, 3);
                           }
                           hero.facing = 0;
                        }
                     } else if (keyCode != 53 && keyCode != -5) {
                        if (keyCode == 48) {
                           // Key 0: the skill played as action 13, for 40 mana, only with skill
                           // one learned and on the ground.
                           if (flagSkillOne && hero.currentAnim != 13 && (nextStageState != 6 && nextStageState != 21 && spBar >= 40)) {
                              spBar -= 40;
                              nextStageState = 15;
                              hero.setAction(13);
                              resetHits();
                           }
                        } else if (keyCode == 55) {
                           // Key 7: the blast at the hero's position, for 30 mana, with skill two
                           // learned and no blast already running.
                           if (flagSkillTwo && !effectBlastActive && (nextStageState != 6 && nextStageState != 21 && spBar >= 30)) {
                              spBar -= 30;
                              effectX = hero.posX;
                              effectY = hero.posY;
                              hero.resetAnim(20);
                              effectBlastActive = true;
                           }
                        } else if (keyCode == 57) {
                           // Key 9: a projectile launched 20 pixels ahead of the hero and 10 up,
                           // for 30 mana, with skill three learned.
                           if (flagSkillThree && !hitEffectActive && (nextStageState != 6 && nextStageState != 21 && spBar >= 30)) {
                              spBar -= 30;
                              if (hero.facing == 0) {
                                 effectX2 = hero.posX + 20;
                                 shakeDirection = 0;
                              } else {
                                 effectX2 = hero.posX - 20;
                                 shakeDirection = 1;
                              }
                              effectY2 = hero.posY - 10;
                              hero.resetAnim(21);
                              hero.setAction(12);
                              nextStageState = 23;
                              hitEffectActive = true;
                           }
                        } else if (keyCode == -6) {
                           setScreen(14);
                        }
                     } else {
                        // Key 5 attacks: during a dash it becomes the dash attack, in the air the
                        // air attack, and on the ground the first, second and third taps within
                        // 300 ms give the combo actions 7, 8 and 9.
                        if (nextStageState == 2) {
                           nextStageState = 13;
                           hero.setAction(10);
                        } else if (nextStageState != 6 && nextStageState != 21) {
                           nextStageState = 14;
                           countCombo((byte) 2);
                           if (comboCooldown[2] == 1 && hero.currentAnim != 9) {
                              hero.setAction(7);
                           } else if (comboCooldown[2] == 2) {
                              secondAttackQueued = true;
                           } else if (comboCooldown[2] == 3) {
                              thirdAttackQueued = true;
                           }
                        } else if (hero.currentAnim != 11) {
                           hero.setAction(11);
                        }
                        resetHits();
                     }
                  } else {
                     // In worlds 1 and 2 the up key enters exits. The jump only happens if no exit
                     // was entered and no skill scene started.
                     if (sceneKind == 1 || sceneKind == 2) {
                        checkTriggers();
                     }
                     if (!pendingSpawnTrigger && stateCode != 6 && !suppressInput) {
                        startJump(2, 0);
                     }
                  }
               } else if (nextStageState != 21 && (nextStageState != 6 || jumpStartY - hero.posY < 16 && !jumpPeaked)) {
                  nextStageState = 3;
                  hero.setAction(2);
                  countCombo((byte) 1);
                  if (comboCooldown[1] >= 2 && nextStageState == 3 && spBar >= 10) {
                     spBar -= 10;
                     setHeroState(4, 14, (byte) 6, 2000);
                  }
               } else if (spBar >= 10) {
                  spBar -= 10;
                  hero.setAction(14);
                  nextStageState = 10;
                  jumping = false;
                  jumpPeaked = false;
                  resetHits();
               }
            } else {
               walk(1);
               inputMode = 1;
            }
         } else {
            walk(0);
            inputMode = 3;
         }
      } else if (stateCode == 2) {
         if (keyCode != 53 && keyCode != -5) {
            if (keyCode == -7) {
               stateCode = 1;
               onDialogFinished();
            }
         } else {
            dialogIndex++;
            if (dialogIndex >= talkLineCount) {
               stateCode = 1;
               onDialogFinished();
            }
         }
      } else if (stateCode == 6 && masterPhase == 1) {
         dialogIndex++;
         if (dialogIndex >= talkLineCount) {
            masterPhase = 2;
            shifuRole.setAction(2);
            shifuRole.playMode = 2;
         }
      }
   }

   /**
    * Training keys. The dialog state advances segments; the tip state closes tips according to
    * heroAnimTick; free play (state 4) mirrors play controls without skills and advances the
    * tutorial when the action asked by tip talkIndex is done.
    */
   public void handleTrainingKey() {
      if (stateCode == 2) {
         if (keyCode == 53 || keyCode == -5) {
            dialogIndex++;
            if (dialogIndex >= talkLineCount) {
               if (stageSubIndex == 1) {
                  showTutorialTip(talkIndex);
               } else if (stageSubIndex == 2) {
                  nextScene = 9;
                  setScreen(18);
               }
            }
         }
      } else if (stateCode == 5) {
         if (keyCode == 53 || keyCode == -5) {
            dialogIndex++;
            if (dialogIndex >= talkLineCount) {
               if (heroAnimTick == 1) {
                  showTutorialTip(talkIndex);
               } else if (heroAnimTick == 2) {
                  introPending = true;
                  stateCode = 4;
               } else {
                  stateCode = 4;
               }
               timers.start((byte) 9, 8000L);
            }
         }
      } else if (stateCode == 4 && (hero.currentAnim != 15 && hero.currentAnim != 14)) {
         if (keyCode != -4 && keyCode != 54) {
            if (keyCode != -3 && keyCode != 52) {
               if (keyCode != -2 && keyCode != 56) {
                  if (keyCode != -1 && keyCode != 50) {
                     if (keyCode == 49) {
                        if (nextStageState == 2 && hero.facing == 1) {
                           startJump(1, 4);
                        } else {
                           startJump(1, 3);
                        }
                        hero.facing = 1;
                        if (talkIndex == 1) {
                           advanceTutorial();
                        }
                     } else if (keyCode == 51) {
                        if (nextStageState == 2 && hero.facing == 0) {
                           startJump(3, 4);
                        } else {
                           startJump(3, 3);
                        }
                        hero.facing = 0;
                        if (talkIndex == 1) {
                           advanceTutorial();
                        }
                     } else if (keyCode == 53 || keyCode == -5) {
                        if (nextStageState == 2) {
                           nextStageState = 13;
                           hero.setAction(10);
                           if (talkIndex == 6) {
                              advanceTutorial();
                           }
                        } else if (nextStageState == 6) {
                           if (hero.currentAnim != 11) {
                              hero.setAction(11);
                              if (talkIndex == 7) {
                                 advanceTutorial();
                              }
                           }
                        } else {
                           nextStageState = 14;
                           countCombo((byte) 2);
                           if (comboCooldown[2] == 1 && hero.currentAnim != 9) {
                              hero.setAction(7);
                           } else if (comboCooldown[2] == 2) {
                              secondAttackQueued = true;
                           } else if (comboCooldown[2] == 3) {
                              thirdAttackQueued = true;
                              if (talkIndex == 5) {
                                 advanceTutorial();
                              }
                           }
                        }
                        resetHits();
                     }
                  } else {
                     startJump(2, 0);
                     if (talkIndex == 1) {
                        advanceTutorial();
                     }
                  }
               } else if (nextStageState == 6) {
                  if (spBar >= 10) {
                     spBar -= 10;
                     nextStageState = 10;
                     hero.setAction(14);
                     if (talkIndex == 10) {
                        advanceTutorial();
                     }
                     resetHits();
                  }
               } else {
                  nextStageState = 3;
                  hero.setAction(2);
                  if (talkIndex == 2) {
                     advanceTutorial();
                  }
                  countCombo((byte) 1);
                  if (comboCooldown[1] >= 2 && spBar >= 10) {
                     spBar -= 10;
                     if (talkIndex == 9) {
                        advanceTutorial();
                     }
                     setHeroState(4, 14, (byte) 6, 2000);
                  }
               }
            } else {
               if (nextStageState == 6) {
                  return;
               }
               hero.facing = 1;
               nextStageState = 1;
               hero.setAction(3);
               if (talkIndex == 0) {
                  advanceTutorial();
               }
               countCombo((byte) 0);
               if (comboCooldown[0] >= 2) {
                  if (talkIndex == 3) {
                     advanceTutorial();
                  }
                  setHeroState(2, 4, (byte) 5, 500);
               }
            }
         } else {
            if (nextStageState == 6) {
               return;
            }
            hero.facing = 0;
            nextStageState = 1;
            hero.setAction(3);
            if (talkIndex == 0) {
               advanceTutorial();
            }
            countCombo((byte) 0);
            if (comboCooldown[0] >= 2) {
               if (talkIndex == 3) {
                  advanceTutorial();
               }
               setHeroState(2, 4, (byte) 5, 500);
            }
         }
      }
   }

   /**
    * Stores the code where the handlers read it. Exceptions are printed so a failing handler does
    * not escape into the platform's event thread.
    */
   protected void keyPressed(int code) {
      try {
         keyCode = code;
         handleKey();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Releasing any key stops walking or crouching. The condition reads as screen 3, or screen 7
    * outside stateCode 1.
    */
   protected void keyReleased(int code) {
      if (screenKind == 3 || screenKind == 7 && stateCode != 1) {
         if (hero != null && (hero.currentAnim == 3 || nextStageState == 3)) {
            setHeroState(0, 0, (byte) 0, 3000);
         }
         inputMode = 2;
      }
   }

   /**
    * Story screens: key 5 or -5 pages the dialog, and when it ends the scene's walk resumes with
    * the next segment. The -7 key skips to the closing curtain.
    */
   public void handleStoryKey() {
      if (stateCode == 2 && (keyCode == 53 || keyCode == -5)) {
         dialogIndex++;
         if (dialogIndex >= talkLineCount) {
            stateCode = 1;
            if (screenKind == 6) {
               stageIndex = 1;
               spawnedMonsters[0].facing = 1;
               spawnedMonsters[1].setAction(2);
               spawnedMonsters[1].playMode = 2;
            } else if (screenKind == 5) {
               nextStageState = 1;
               hero.setAction(3);
               spawnedMonsters[0].facing = 1;
            }
            stageSubIndex++;
         }
      }
      if (keyCode == -7) {
         stateCode = 3;
      }
   }

   /**
    * Up (-1 or key 2) decrements the index and down (-2 or key 8) increments it, wrapping within 0
    * to max inclusive.
    */
   private int moveCursor(int index, int max) {
      if (keyCode != -1 && keyCode != 50) {
         if ((keyCode == -2 || keyCode == 56) && ++index > max) {
            index = 0;
         }
      } else if (--index < 0) {
         index = max;
      }
      return index;
   }

   /**
    * Reads a byte frame count and then that many frames. The byte is signed, so counts above 127
    * would read as negative.
    */
   public void loadAction(DataInputStream stream, Action action) {
      try {
         action.frameCount = stream.readByte();
         action.frames = new Frame[action.frameCount];
         for (int i = 0; i < action.frameCount; i++) {
            action.frames[i] = new Frame();
            loadFrame(stream, action.frames[i]);
         }
      } catch (IOException e) {
         System.out.println(e + "error in Action.loadFrame");
      }
   }

   /**
    * Recreates this map slot's saved items at their saved positions, resting on the ground, and
    * clears the saved roles. saveItems packs items from slot 0 upwards, so restored items occupy
    * slots 0 to spawnCount-1.
    */
   public void restoreItems(int mapIndex) {
      for (int i = 0; i < spawnCount[mapIndex]; i++) {
         stageRoles[i] = new Player2(camera);
         copyRole(stageRoles[i], goodsRole, stageRoleSlots[mapIndex][i].posX, stageRoleSlots[mapIndex][i].posY);
         spawnStatus[i][2] = spawnTable[mapIndex][i][0];
         spawnStatus[i][0] = spawnTable[mapIndex][i][1];
         spawnStatus[i][1] = spawnTable[mapIndex][i][2];
         stageRoles[i].setAction(spawnStatus[i][0]);
         stageRoles[i].playMode = 0;
         spawnStatus[i][5] = 2;
         stageRoleSlots[mapIndex][i] = null;
      }
   }

   /**
    * Frame format: byte part count, two int offsets, then per part a byte image index and six ints
    * (clip x, clip y, width, height, x, y). Then come three lists of 4-int boxes, each led by a
    * byte count: the first is read and discarded, and only the first box of the body and attack
    * lists is kept.
    */
   public void loadFrame(DataInputStream stream, Frame frame) {
      try {
         frame.partCount = stream.readByte();
         frame.offsetX = stream.readInt();
         frame.offsetY = stream.readInt();
         frame.partImage = new byte[frame.partCount];
         frame.partClipX = new int[frame.partCount];
         frame.partClipY = new int[frame.partCount];
         frame.partWidth = new int[frame.partCount];
         frame.partHeight = new int[frame.partCount];
         frame.partX = new int[frame.partCount];
         frame.partY = new int[frame.partCount];
         for (int i = 0; i < frame.partCount; i++) {
            frame.partImage[i] = stream.readByte();
            frame.partClipX[i] = stream.readInt();
            frame.partClipY[i] = stream.readInt();
            frame.partWidth[i] = stream.readInt();
            frame.partHeight[i] = stream.readInt();
            frame.partX[i] = stream.readInt();
            frame.partY[i] = stream.readInt();
         }
         byte skippedCount = stream.readByte();
         for (int i = 0; i < skippedCount; i++) {
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
         }
         // Only the first body box and the first attack box are kept.
         byte bodyCount = stream.readByte();
         for (int i = 0; i < bodyCount; i++) {
            if (i == 0) {
               frame.bodyX = stream.readInt();
               frame.bodyY = stream.readInt();
               frame.bodyWidth = stream.readInt();
               frame.bodyHeight = stream.readInt();
            } else {
               stream.readInt();
               stream.readInt();
               stream.readInt();
               stream.readInt();
            }
         }
         byte attackCount = stream.readByte();
         for (int i = 0; i < attackCount; i++) {
            if (i == 0) {
               frame.attackX = stream.readInt();
               frame.attackY = stream.readInt();
               frame.attackWidth = stream.readInt();
               frame.attackHeight = stream.readInt();
            } else {
               stream.readInt();
               stream.readInt();
               stream.readInt();
               stream.readInt();
            }
         }
      } catch (IOException e) {
         System.out.println(e + "error in Frame.loadFrame");
      }
   }

   // Image resources hold PNG data without its fixed 16-byte header and 12-byte trailer,
   // with one padding byte inserted in the middle.
   public static Image loadImage(String name) {
      InputStream stream = null;
      Image image;
      try {
         stream = Runtime.getRuntime().getClass().getResourceAsStream("/res/img/" + name + ".res");
         DataInputStream data = new DataInputStream(stream);
         int length = data.readInt();
         rawImageBuffer = new byte[length + 16 + 12];
         for (int i = 0; i < 16; i++) {
            rawImageBuffer[i] = pngHeader[i];
         }
         int half = length / 2;
         data.readFully(rawImageBuffer, 16, half + 1);
         data.skip(1L);
         data.readFully(rawImageBuffer, 16 + half + 1, length - half - 1);
         for (int i = 0; i < 12; i++) {
            rawImageBuffer[i + length + 16] = pngFooter[i];
         }
         image = Image.createImage(rawImageBuffer, 0, rawImageBuffer.length);
      } catch (Exception e) {
         image = null;
         e.printStackTrace();
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }
      return image;
   }

   /**
    * Loads the stage in the order it needs: the background map, then the role file (loadMap copies
    * its templates), then the level, and finally places the hero at its spawn point idle and
    * centres the camera.
    */
   public void resetStage() {
      if (hasBackground) {
         loadMap(backgroundMapName, backgroundMap);
      }
      loadRoles(stageRoleFile);
      loadMap(stageLevelName, camera);
      hero.posX = heroSpawnX;
      hero.posY = heroSpawnY;
      hero.facing = 0;
      setHeroState(0, 0, (byte) 0, 3000);
      centerCamera();
   }

   /**
    * Frees the previous maps and roles and records the three file names. Boss stages are the
    * fourth map of world 1 and the third of worlds 2 to 4, so sceneKind and sceneSub must already
    * hold the new stage. A background name of "null" or empty turns the parallax layer off.
    */
   public void setStageFiles(String backgroundName, String levelName, String roleFileName) {
      releaseMaps();
      releaseRoles();
      if (sceneKind == 1 && sceneSub == 4 || sceneKind == 2 && sceneSub == 3 || sceneKind == 3 && sceneSub == 3
            || sceneKind == 4 && sceneSub == 3) {
         isBossStage = true;
      } else {
         isBossStage = false;
      }
      backgroundMapName = backgroundName;
      if (!backgroundMapName.equals("null") && !backgroundMapName.equals("")) {
         hasBackground = true;
      } else {
         hasBackground = false;
      }
      stageLevelName = levelName;
      if (!stageLevelName.equals("m1_1") && !stageLevelName.equals("m2_1") && !stageLevelName.equals("m3_1")
            && !stageLevelName.equals("m4_1")) {
         showStageBanner = false;
      } else {
         showStageBanner = true;
      }
      stageRoleFile = roleFileName;
   }

   /**
    * Map format: byte columns, rows, tile width and height, image and tile counts, and role count;
    * then image names and tiles, a 4-byte cell per grid square, drop lists and exits. Role cells
    * spawn copies of roleTemplates, or place the boss on boss stages, at the bottom of their tile.
    */
   public void loadMap(String name, TileMap map) {
      int monsterIndex = 0;
      InputStream resourceAsStream = getClass().getResourceAsStream("/res/" + name + ".map");
      DataInputStream stream = new DataInputStream(resourceAsStream);
      try {
         map.columns = stream.readByte();
         map.rows = stream.readByte();
         byte tileWidth = stream.readByte();
         byte tileHeight = stream.readByte();
         map.frontTiles = new byte[map.rows][map.columns];
         map.groundTiles = new byte[map.rows][map.columns];
         map.roleTiles = new byte[map.rows][map.columns];
         map.movingTiles = new byte[map.rows][map.columns];
         byte imageCount = stream.readByte();
         byte tileCount = stream.readByte();
         // The role array is replaced for every map load, including background maps.
         spawnedMonsters = new Player2[stream.readByte()];
         map.imageNames = new String[imageCount];
         map.images = new Image[imageCount];
         for (int i = 0; i < imageCount; i++) {
            map.imageNames[i] = stream.readUTF();
         }
         map.tiles = new Tile[tileCount];
         map.drawn = new boolean[tileCount];
         byte[] movingIds = new byte[tileCount];
         byte movingCount = 0;
         for (int i = 0; i < tileCount; i++) {
            map.tiles[i] = new Tile(map);
            // loadTile returns true for tiles with a movement path. Their 1-based ids are
            // collected so cells using them can be marked.
            if (loadTile(stream, map.tiles[i], map)) {
               movingIds[movingCount] = (byte) (i + 1);
               movingCount++;
            }
         }
         for (int row = 0; row < map.rows; row++) {
            for (int column = 0; column < map.columns; column++) {
               map.movingTiles[row][column] = stream.readByte();
               map.roleTiles[row][column] = stream.readByte();
               if (map.roleTiles[row][column] != 0) {
                  if (isBossStage) {
                     boss.posX = column * tileWidth;
                     boss.posY = (row + 1) * tileHeight;
                  } else {
                     spawnedMonsters[monsterIndex] = new Player2(map);
                     copyRole(spawnedMonsters[monsterIndex], roleTemplates[map.roleTiles[row][column] - 1], column * tileWidth,
                           (row + 1) * tileHeight);
                     // The cell then stores the spawned role's 1-based index instead of its
                     // template id.
                     map.roleTiles[row][column] = (byte) (monsterIndex + 1);
                     monsterIndex++;
                  }
               }
               map.groundTiles[row][column] = stream.readByte();
               map.frontTiles[row][column] = stream.readByte();
               int i = 0;
               try {
                  for (; i < movingCount; i++) {
                     // A cell whose ground or front tile moves gets that tile's id in movingTiles,
                     // which checkCollision scans for moving platforms.
                     if (movingIds[i] == map.groundTiles[row][column] || movingIds[i] == map.frontTiles[row][column]) {
                        if (i == 2) {
                           System.out.println("ok " + i);
                        }
                        map.movingTiles[row][column] = movingIds[i];
                     }
                  }
               } catch (Exception e) {
                  System.out.println(e);
               }
            }
         }
         byte dropListCount = stream.readByte();
         for (int i = 0; i < dropListCount; i++) {
            int pairCount = stream.readInt();
            // Layout: [pair count, tile row, tile column, item, chance, ...]. The list goes to the
            // role spawned at that tile, found by matching its stored pixel position.
            int[] dropData = new int[pairCount * 2 + 3];
            dropData[0] = pairCount;
            dropData[1] = stream.readInt();
            dropData[2] = stream.readInt();
            for (int j = 0; j < pairCount; j++) {
               dropData[j * 2 + 3] = stream.readInt();
               dropData[j * 2 + 4] = stream.readInt();
            }
            for (int j = 0; j < spawnedMonsters.length; j++) {
               if (spawnedMonsters[j] != null
                     && (spawnedMonsters[j].posX == dropData[2] * tileWidth && spawnedMonsters[j].posY == (dropData[1] + 1) * tileHeight)) {
                  spawnedMonsters[j].dropCount = dropData[0];
                  spawnedMonsters[j].drops = new int[dropData[0] * 2];
                  for (int k = 0; k < pairCount * 2; k++) {
                     spawnedMonsters[j].drops[k] = dropData[k + 3];
                  }
               }
            }
         }
         map.triggerCount = stream.readByte();
         map.triggers = new Trigger[map.triggerCount];
         for (int i = 0; i < map.triggerCount; i++) {
            map.triggers[i] = new Trigger();
            map.triggers[i].mapName = stream.readUTF();
            // Exit coordinates are stored as decimal text. Rows become the bottom of the tile
            // (row+1), the same as role spawns.
            map.triggers[i].y = (Integer.parseInt(stream.readUTF()) + 1) * tileHeight;
            map.triggers[i].x = Integer.parseInt(stream.readUTF()) * tileWidth;
            map.triggers[i].targetY = (Integer.parseInt(stream.readUTF()) + 1) * tileHeight;
            map.triggers[i].targetX = Integer.parseInt(stream.readUTF()) * tileWidth;
            map.triggers[i].backgroundName = stream.readUTF();
            map.triggers[i].world = Integer.parseInt(stream.readUTF());
            map.triggers[i].stage = Integer.parseInt(stream.readUTF());
            map.triggers[i].roleFileName = stream.readUTF();
         }
         // Templates are dropped after one map, so each loadMap that spawns roles must follow its
         // own loadRoles.
         roleTemplates = null;
         System.gc();
         stream.close();
      } catch (IOException e) {
         System.out.println(e + "old map?///change it");
      }
   }

   /**
    * Role format: a byte and a string that are skipped, type, a byte pair count, speed, range,
    * power, two skipped ints, hp and armor, the byte pairs, a byte action count, a byte trailing
    * count, the actions and then the trailing bytes.
    */
   public void loadRole(DataInputStream stream, Player2 role) {
      try {
         stream.readByte();
         stream.readUTF();
         role.type = stream.readByte();
         byte pairCount = stream.readByte();
         role.speed = stream.readInt();
         role.range = stream.readInt();
         role.power = stream.readInt();
         stream.readInt();
         stream.readInt();
         role.hp = stream.readInt();
         role.armor = stream.readInt();
         byte[] firstValues = new byte[pairCount];
         byte[] secondValues = new byte[pairCount];
         for (int i = 0; i < pairCount; i++) {
            firstValues[i] = stream.readByte();
            secondValues[i] = stream.readByte();
         }
         role.actionCount = stream.readByte();
         byte trailingCount = stream.readByte();
         role.animations = new Action[role.actionCount];
         for (int i = 0; i < role.actionCount; i++) {
            role.animations[i] = new Action();
            loadAction(stream, role.animations[i]);
         }
         for (int i = 0; i < trailingCount; i++) {
            stream.readByte();
         }
      } catch (IOException e) {
         System.out.println(e + "error in ROLE.loadRole");
      }
   }

   /**
    * Reads a role file: a byte count of names, the names, an int role count, then roles. The file
    * name decides where they go: hero, item role, loading animation, master, enemy templates, or
    * the boss for b1 to b4 and any file loaded while isBossStage is set.
    */
   public void loadRoles(String name) {
      try {
         InputStream resourceAsStream = getClass().getResourceAsStream("/res/" + name + ".bin");
         DataInputStream stream = new DataInputStream(resourceAsStream);
         byte nameCount = stream.readByte();
         if (monsterImages == null) {
            monsterImages = new Image[nameCount];
         }
         if (resourceNames == null) {
            resourceNames = new String[nameCount];
         }
         for (int i = 0; i < nameCount; i++) {
            resourceNames[i] = stream.readUTF();
         }
         int roleCount = stream.readInt();
         if (name.equals("goods")) {
            goodsRole = new Player2(camera);
            loadRole(stream, goodsRole);
         } else if (name.equals("wukong")) {
            hero = new Player2(camera);
            loadRole(stream, hero);
         } else if (name.equals("loading")) {
            loadingRole = new Player2(camera);
            loadRole(stream, loadingRole);
         } else if (name.equals("shifu")) {
            shifuRole = new Player2(camera);
            loadRole(stream, shifuRole);
            shifuRole.setAction(1);
            shifuRole.playMode = 2;
            shifuRole.facing = 1;
            // The master appears 20 pixels from the screen's left edge and at screen y 160,
            // converted to map coordinates by the camera offsets.
            shifuRole.posX = 20 - camera.offsetX;
            shifuRole.posY = 160 - camera.offsetY;
         } else if (!name.equals("b1") && !name.equals("b2") && !name.equals("b3") && !name.equals("b4") && !isBossStage) {
            roleTemplates = new Player2[roleCount];
            for (int i = 0; i < roleCount; i++) {
               roleTemplates[i] = new Player2(camera);
               loadRole(stream, roleTemplates[i]);
            }
         } else {
            boss = new BossStage(camera);
            loadRole(stream, boss);
         }
         resourceAsStream.close();
      } catch (Exception e) {
         System.out.println(e + "error in ROLEMANAGE.loadRole");
      }
   }

   /**
    * Prepares a story or training scene: it loads the maps and roles the same way as resetStage,
    * sets role 0's facing and the hero's spawn point, and resets the curtain, the segment counter
    * and the number of segments. Story screens 5, 6 and 9 pin the camera at a y offset of 60,
    * training at 30.
    */
   public void setupStory(int facing, int spawnX, int spawnY, int lastIndex, int screen) {
      if (hasBackground) {
         loadMap(backgroundMapName, backgroundMap);
      }
      loadRoles(stageRoleFile);
      loadMap(stageLevelName, camera);
      spawnedMonsters[0].facing = facing;
      heroSpawnX = spawnX;
      heroSpawnY = spawnY;
      hero.posX = heroSpawnX;
      hero.posY = heroSpawnY;
      centerCamera();
      if (screen != 5 && screen != 6 && screen != 9) {
         if (screen == 7) {
            camera.offsetY = 30;
         }
      } else {
         camera.offsetY = 60;
      }
      setHeroState(0, 0, (byte) 0, 3000);
      flagBannerTicks = 0;
      stageSubIndex = 0;
      stageLastIndex = lastIndex;
      stateCode = 0;
      screenKind = screen;
   }

   /**
    * Reads dialog n from /res/talk/n.bin: an int count and then two UTF lines per entry, at most
    * 20 entries. Every successful load adds one to stageSubIndex, which the scenes use as their
    * segment counter.
    */
   public void loadTalk(int talk) {
      talkLineCount = 0;
      InputStream resourceAsStream = getClass().getResourceAsStream("/res/talk/" + talk + ".bin");
      DataInputStream stream = new DataInputStream(resourceAsStream);
      try {
         dialogIndex = 0;
         talkLineCount = stream.readInt();
         for (int i = 0; i < talkLineCount; i++) {
            talkLines[i][0] = stream.readUTF();
            talkLines[i][1] = stream.readUTF();
         }
         stageSubIndex++;
         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Tile format: two int offsets, a byte frame count, a byte path length, the frames, then x, y
    * and time ints for each path point. Returns true when the tile has a path.
    */
   public boolean loadTile(DataInputStream stream, Tile tile, TileMap map) {
      try {
         tile.offsetX = stream.readInt();
         tile.offsetY = stream.readInt();
         tile.frameCount = stream.readByte();
         tile.pathLength = stream.readByte();
         tile.frames = new TileFrame[tile.frameCount];
         for (int i = 0; i < tile.frameCount; i++) {
            tile.frames[i] = new TileFrame(map);
            loadTileFrame(stream, tile.frames[i]);
         }
         tile.pathX = new int[tile.pathLength];
         tile.pathY = new int[tile.pathLength];
         tile.pathTime = new int[tile.pathLength];
         for (int i = 0; i < tile.pathLength; i++) {
            tile.pathX[i] = stream.readInt();
            tile.pathY[i] = stream.readInt();
            tile.pathTime[i] = stream.readInt();
         }
      } catch (IOException e) {
         System.out.println(e + "error in loadTitle");
      }
      return tile.pathLength > 0;
   }

   /**
    * Tile frame format: byte part count, three ints and a byte that are skipped, the collision
    * type byte, the collision box, then seven ints per part. Read errors leave the frame partly
    * filled without a report.
    */
   public void loadTileFrame(DataInputStream stream, TileFrame frame) {
      try {
         frame.partCount = stream.readByte();
         frame.partImage = new int[frame.partCount];
         frame.partClipX = new int[frame.partCount];
         frame.partClipY = new int[frame.partCount];
         frame.partWidth = new int[frame.partCount];
         frame.partHeight = new int[frame.partCount];
         frame.partX = new int[frame.partCount];
         frame.partY = new int[frame.partCount];
         stream.readInt();
         stream.readInt();
         stream.readInt();
         stream.readByte();
         frame.collisionType = stream.readByte();
         frame.boxX = stream.readInt();
         frame.boxY = stream.readInt();
         frame.boxWidth = stream.readInt();
         frame.boxHeight = stream.readInt();
         for (int i = 0; i < frame.partCount; i++) {
            frame.partImage[i] = stream.readInt();
            frame.partClipX[i] = stream.readInt();
            frame.partClipY[i] = stream.readInt();
            frame.partWidth[i] = stream.readInt();
            frame.partHeight[i] = stream.readInt();
            frame.partX[i] = stream.readInt();
            frame.partY[i] = stream.readInt();
         }
      } catch (Exception e) {
      }
   }

   public void sleep(Thread thread, int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }
   }

   /**
    * Draws nothing if less than 33 ms have passed since the last drawn frame, so the game runs at
    * about 30 frames per second however fast the loop repaints. Music starts here when requested
    * and sound is on.
    */
   protected void paint(Graphics graphics) {
      try {
         paintNowTime = System.currentTimeMillis();
         if (paintNowTime - lastPaintTime < 33L) {
            return;
         }
         if (1 == musicState && soundOn == 1) {
            playMusic();
         }
         switch (screenKind) {
            case 0:
               drawGameLogo(graphics);
               break;
            case 1:
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getHeight()) / 2, 0);
               if (!timers.isRunning((byte) 8)) {
                  splashImage = null;
                  System.gc();
                  setScreen(111);
               }
               break;
            case 2:
               drawMainMenu(graphics);
               break;
            case 3:
               drawGame(graphics);
               break;
            case 4:
               drawHelp(graphics);
               break;
            case 5:
            case 6:
            case 9:
            case 13:
            case 16:
            case 17:
               drawStory(graphics);
               break;
            case 7:
               drawTraining(graphics);
               break;
            case 8:
            case 15:
               drawIntro(graphics);
               break;
            case 10:
               drawSettings(graphics);
               break;
            case 11:
               drawAbout(graphics);
               break;
            case 12:
               drawGameOver(graphics);
               break;
            case 14:
               drawPauseMenu(graphics);
               break;
            case 18:
               drawLoading(graphics);
               break;
            case 111:
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getHeight()) / 2, 0);
               if (!timers.isRunning((byte) 8)) {
                  splashImage = null;
                  System.gc();
                  setScreen(0);
               }
               break;
            default:
               break;
         }
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         lastPaintTime = paintNowTime;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds and starts a player only when none exists. Screens that change track call stopMusic
    * first so a new one is created.
    */
   private void playMusic() {
      if (musicPlayer != null) {
         return;
      }
      try {
         createMusicPlayer();
         // prefetch before start acquires the resources so playback can begin.
         if (musicPlayer.getState() != Player.STARTED) {
            musicPlayer.prefetch();
            musicPlayer.start();
         }
      } catch (Exception e) {
         System.out.println("error in playMusic" + e);
      }
   }

   public void releaseMaps() {
      if (hasBackground && backgroundMap != null) {
         releaseTiles(backgroundMap);
      }
      if (camera != null) {
         releaseTiles(camera);
      }
   }

   /**
    * Clears the current map's roles and the master, and empties the shared role image array.
    */
   public void releaseRoles() {
      if (spawnedMonsters != null) {
         for (int i = 0; i < spawnedMonsters.length; i++) {
            if (spawnedMonsters[i] != null) {
               spawnedMonsters[i] = null;
            }
         }
      }
      if (shifuRole != null) {
         shifuRole = null;
      }
      if (monsterImages != null) {
         for (int i = 0; i < monsterImages.length; i++) {
            monsterImages[i] = null;
         }
         System.out.println("release guai images");
         System.gc();
      }
   }

   public void releaseMenuImages() {
      menuBackImage = null;
      gameNameImage = null;
      companyImage = null;
      triangleImage = null;
      menuSelectImage = null;
      System.gc();
   }

   public void releaseStageImages() {
      if (boss != null) {
         boss = null;
      }
      if (bossBloodBar != null) {
         bossBloodBar = null;
      }
      if (heroHeadIcon != null) {
         heroHeadIcon = null;
      }
      if (talkBubble != null) {
         talkBubble = null;
      }
      if (heroPortrait != null) {
         heroPortrait = null;
      }
   }

   /**
    * Fresh game values: 5 lives, no score, full bars, no skills learned.
    */
   public void resetPlayer() {
      lives = 5;
      score = 0;
      hp = 100;
      spBar = 100;
      sceneKind = 0;
      sceneSub = 0;
      flagSkillOne = false;
      flagSkillTwo = false;
      flagSkillThree = false;
   }

   /**
    * Restores hp in the same order saveMonsterHp stored it, which matches only if the map file
    * spawns the same roles in the same order.
    */
   public void restoreMonsterHp(int mapIndex) {
      int saved = 0;
      for (int i = 0; i < spawnedMonsters.length; i++) {
         if (spawnedMonsters[i] != null && (spawnedMonsters[i].type == 10 || spawnedMonsters[i].type == 11)) {
            spawnedMonsters[i].hp = monsterHpSave[mapIndex][saved++];
         }
      }
   }

   /**
    * Forgets every saved map and the current items, and cancels any queued exit. startStage calls
    * it so a new run starts clean.
    */
   public void clearStageData() {
      pendingSpawnTrigger = false;
      for (int i = 0; i < stageRoles.length; i++) {
         stageRoles[i] = null;
      }
      for (int i = 0; i < mapSaved.length; i++) {
         mapSaved[i] = 0;
      }
      for (int i = 0; i < spawnCount.length; i++) {
         spawnCount[i] = 0;
      }
   }

   /**
    * Timers 2, 3 and 4 belong to tap counters 0, 1 and 2.
    */
   private void updateCombos() {
      for (int i = 0; i < comboCooldown.length; i++) {
         if (!timers.isRunning((byte) (2 + i))) {
            comboCooldown[i] = 0;
         }
      }
   }

   /**
    * Places the hero 10 pixels above its spawn point in the falling state, so gravity sets it down
    * on the ground.
    */
   public void respawnHero() {
      hero.posX = heroSpawnX;
      hero.posY = heroSpawnY - 10;
      centerCamera();
      fallSpeed = 0;
      nextStageState = 21;
      hero.setAction(6);
   }

   /**
    * Repaints about every millisecond. paint's 33 ms throttle sets the real frame rate.
    */
   public void run() {
      while (!quitRequested && gameThread == Thread.currentThread()) {
         sleep(gameThread, 1);
         repaint();
      }
      if (quitRequested) {
         stopMusic();
         midlet.exitGame();
      }
   }

   /**
    * Saves every item still on the map into this slot, packed from 0. Each item's slot on the live
    * map is cleared.
    */
   public void saveItems(int mapIndex) {
      spawnCount[mapIndex] = 0;
      for (int i = 0; i < 20; i++) {
         if (stageRoles[i] != null) {
            stageRoleSlots[mapIndex][spawnCount[mapIndex]] = new Player2(camera);
            copyRole(stageRoleSlots[mapIndex][spawnCount[mapIndex]], goodsRole, stageRoles[i].posX, stageRoles[i].posY);
            spawnTable[mapIndex][spawnCount[mapIndex]][0] = spawnStatus[i][2];
            spawnTable[mapIndex][spawnCount[mapIndex]][1] = spawnStatus[i][0];
            spawnTable[mapIndex][spawnCount[mapIndex]][2] = spawnStatus[i][1];
            spawnCount[mapIndex]++;
            stageRoles[i] = null;
         }
      }
      mapSaved[mapIndex] = 1;
   }

   /**
    * Only roles of types 10 and 11 keep their hp between visits, at most 50 per map.
    */
   public void saveMonsterHp(int mapIndex) {
      int saved = 0;
      for (int i = 0; i < spawnedMonsters.length; i++) {
         if (spawnedMonsters[i] != null && (spawnedMonsters[i].type == 10 || spawnedMonsters[i].type == 11)) {
            monsterHpSave[mapIndex][saved++] = spawnedMonsters[i].hp;
         }
      }
   }

   /**
    * Applies the current hit to the boss and adds hitScore. At 0 hp it loads the dialog for the
    * boss type and arms timer 8 so drawBoss waits 3 s before showing it.
    */
   public void damageBoss() {
      boss.hp -= playerDamage;
      score += hitScore;
      if (boss.hp <= 0) {
         boss.setDying(true);
         if (boss.type == 14) {
            loadTalk(13);
         } else if (boss.type == 15) {
            loadTalk(15);
         } else if (boss.type == 16) {
            loadTalk(17);
         }
         timers.start((byte) 8, 3000L);
         boss.defeat();
      }
   }

   public void showHitEffect() {
      effectCounter = 1;
      hero.resetAnim(23);
   }

   /**
    * Starts a drop: item shown in its idle action, launched at -8 pixels per frame with the rising
    * flag set, and its start y recorded for the 20-pixel rise.
    */
   public void dropItem(int index) {
      stageRoles[index].setAction(spawnStatus[index][0]);
      stageRoles[index].playMode = 0;
      spawnStatus[index][3] = stageRoles[index].posY;
      spawnStatus[index][6] = 1;
      spawnStatus[index][4] = -8;
      spawnStatus[index][5] = 1;
   }

   /**
    * Called when a new attack begins. Every live role can be hit again, and the spark is cleared.
    */
   public void resetHits() {
      effectCounter = 0;
      if (spawnedMonsters == null) {
         return;
      }
      for (int i = 0; i < spawnedMonsters.length; i++) {
         if (spawnedMonsters[i] != null && spawnedMonsters[i].hp > 0) {
            spawnedMonsters[i].hit = false;
         }
      }
      if (isBossStage && boss != null) {
         boss.hit = false;
      }
   }

   /**
    * Walks in a direction. Turning around resets the tap counter, so only two taps the same way
    * within 300 ms each start a 500 ms dash. Ignored in the air.
    */
   public void walk(int facing) {
      if (nextStageState != 6 && nextStageState != 21) {
         if (hero.facing != facing) {
            hero.facing = facing;
            comboCooldown[0] = 0;
         }
         nextStageState = 1;
         hero.setAction(3);
         countCombo((byte) 0);
         if (comboCooldown[0] >= 2) {
            setHeroState(2, 4, (byte) 5, 500);
         }
      }
   }

   /**
    * Chases the hero one pixel per frame on each axis, aiming 16 pixels above the hero's y, while
    * the hero is within range on both axes. It holds still while the hero is invulnerable, stone
    * or knocked back.
    */
   public void updateFlyingMonster(int index) {
      if (Math.abs(spawnedMonsters[index].posX - hero.posX) < spawnedMonsters[index].range
            && Math.abs(spawnedMonsters[index].posY - hero.posY - 10) < spawnedMonsters[index].range) {
         if (spawnedMonsters[index].type == 19 && spawnedMonsters[index].currentAnim != 1) {
            spawnedMonsters[index].setAction(1);
         }
         if (nextStageState != 4 && nextStageState != 12 && nextStageState != 10 && nextStageState != 11 && nextStageState != 19
               && !heroInvulnerable) {
            if (spawnedMonsters[index].posX > hero.posX) {
               spawnedMonsters[index].facing = 0;
               spawnedMonsters[index].posX = spawnedMonsters[index].posX - 1;
            } else {
               spawnedMonsters[index].facing = 1;
               spawnedMonsters[index].posX = spawnedMonsters[index].posX + 1;
            }
            if (spawnedMonsters[index].posY > hero.posY - 16) {
               spawnedMonsters[index].posY = spawnedMonsters[index].posY - 1;
            } else {
               spawnedMonsters[index].posY = spawnedMonsters[index].posY + 1;
            }
         }
      }
   }

   /**
    * Walking AI. A role facing the hero within range and within 8 pixels vertically engages.
    * Within range+20 and 16 pixels it approaches; otherwise it wanders. An engaged role attacks
    * once its duration has passed. Types 5, 23 and 25 always face the hero.
    */
   public void updateMonsterAI(int index) {
      if ((spawnedMonsters[index].posX >= hero.posX && spawnedMonsters[index].posX - hero.posX <= spawnedMonsters[index].range && spawnedMonsters[index].facing == 0
            || spawnedMonsters[index].posX <= hero.posX && hero.posX - spawnedMonsters[index].posX <= spawnedMonsters[index].range
            && spawnedMonsters[index].facing == 1) && Math.abs(spawnedMonsters[index].posY - hero.posY) < 8
            && spawnedMonsters[index].type != 22 && spawnedMonsters[index].type != 28) {
         if (nextStageState != 19 && !spawnedMonsters[index].engaged) {
            spawnedMonsters[index].engaged = true;
            spawnedMonsters[index].engageTime = System.currentTimeMillis();
         }
      } else if ((spawnedMonsters[index].posX >= hero.posX && spawnedMonsters[index].posX - hero.posX <= spawnedMonsters[index].range + 20
            && spawnedMonsters[index].facing == 0
            || spawnedMonsters[index].posX <= hero.posX && hero.posX - spawnedMonsters[index].posX <= spawnedMonsters[index].range + 20
            && spawnedMonsters[index].facing == 1)
            && Math.abs(spawnedMonsters[index].posY - hero.posY) < 16) {
         if (nextStageState != 19 && !spawnedMonsters[index].engaged) {
            spawnedMonsters[index].approach(hero.posX);
         }
      } else if (!spawnedMonsters[index].engaged) {
         spawnedMonsters[index].wander();
      }
      if (spawnedMonsters[index].type == 5 || spawnedMonsters[index].type == 23 || spawnedMonsters[index].type == 25) {
         if (spawnedMonsters[index].posX >= hero.posX) {
            spawnedMonsters[index].facing = 0;
         } else {
            spawnedMonsters[index].facing = 1;
         }
      }
      if (spawnedMonsters[index].engaged && (System.currentTimeMillis() - spawnedMonsters[index].engageTime > spawnedMonsters[index].duration
            && !spawnedMonsters[index].active)) {
         spawnedMonsters[index].attack(true);
      }
      // Turn around at a ledge.
      if (checkCollision(0, 1, 0, spawnedMonsters[index], 0, 5) == 0) {
         if (spawnedMonsters[index].facing == 0) {
            spawnedMonsters[index].posX = spawnedMonsters[index].posX + 5;
            spawnedMonsters[index].facing = 1;
         } else {
            spawnedMonsters[index].posX = spawnedMonsters[index].posX - 5;
            spawnedMonsters[index].facing = 0;
         }
         if (spawnedMonsters[index].type == 7 && spawnedMonsters[index].animState == 2) {
            spawnedMonsters[index].attack(false);
            spawnedMonsters[index].setAction(0);
            spawnedMonsters[index].engaged = false;
         }
      }
   }

   /**
    * Applies the current hit and adds hitScore. A role with a drop list that dies drops one item
    * into the first free item slot; with all 20 slots taken nothing drops.
    */
   public void damageMonster(int index) {
      spawnedMonsters[index].hp -= playerDamage;
      score += hitScore;
      if (spawnedMonsters[index].hp <= 0) {
         spawnedMonsters[index].setDying(true);
         if (spawnedMonsters[index].type == 8) {
            shakeOffset = 0;
         }
         if (spawnedMonsters[index].drops != null) {
            for (int i = 0; i < 20; i++) {
               if (stageRoles[i] == null) {
                  stageRoles[i] = new Player2(camera);
                  copyRole(stageRoles[i], goodsRole, spawnedMonsters[index].posX - 10, spawnedMonsters[index].posY);
                  spawnStatus[i][2] = pickDrop(index);
                  spawnStatus[i][0] = monsterDropTable[spawnStatus[i][2]][0];
                  spawnStatus[i][1] = monsterDropTable[spawnStatus[i][2]][1];
                  dropItem(i);
                  return;
               }
            }
         }
      }
   }

   /**
    * Centres the hero at (120, 160) unless that would show past a map edge. For example, hero x
    * 300 on a 50-column map (800 pixels) gives offsetX -180, while hero x 750 clamps to -(800-240)
    * = -560.
    */
   public void centerCamera() {
      if (hero.posX > 120 && camera.columns * 16 - hero.posX > 120) {
         camera.offsetX = -(hero.posX - 120);
      } else if (hero.posX <= 120) {
         camera.offsetX = 0;
      } else if (camera.columns * 16 - hero.posX <= 120) {
         camera.offsetX = -(camera.columns * 16 - 240);
      }
      if (hero.posY >= 160 && camera.rows * 16 - hero.posY >= 160) {
         camera.offsetY = -(hero.posY - 160);
      } else if (hero.posY < 160) {
         camera.offsetY = 0;
      } else if (camera.rows * 16 - hero.posY < 160) {
         camera.offsetY = -(camera.rows * 16 - 320);
      }
      if (hasBackground) {
         backgroundMap.offsetX = camera.offsetX / (camera.columns / backgroundMap.columns + 5);
         backgroundMap.offsetY = camera.offsetY / (camera.rows / backgroundMap.rows + 15);
      }
   }

   /**
    * Counts one tap and restarts its 300 ms window. The fourth tap wraps to 0, so the combo
    * restarts after three.
    */
   private void countCombo(byte combo) {
      timers.start((byte) (2 + combo), 300L);
      comboCooldown[combo]++;
      if (comboCooldown[combo] > 3) {
         comboCooldown[combo] = 0;
      }
   }

   /**
    * Toggles sound and its label. Turning it on asks paint to restart the music.
    */
   public void toggleSound() {
      if (soundOn == 1) {
         stopMusic();
         soundOn = 0;
      } else if (soundOn == 0) {
         soundOn = 1;
         musicState = 1;
      }
      soundLabel = soundOn == 1 ? "\u5f00" : "\u5173";
   }

   /**
    * Sets the movement state and animation and arms the state's timer in one call. Several states
    * end when their timer expires.
    */
   public void setHeroState(int state, int action, byte timer, int duration) {
      nextStageState = state;
      hero.setAction(action);
      timers.start(timer, duration);
   }

   /**
    * Starts a jump unless already airborne. jumping is cleared so jumpStep captures a new start
    * height on the next frame.
    */
   private void startJump(int direction, int speed) {
      if (nextStageState != 6 && nextStageState != 21) {
         jumping = false;
         nextStageState = 6;
         jumpDirection = direction;
         jumpSpeed = speed;
         hero.setAction(2);
      }
   }

   /**
    * Starts the scene's walk: the hero runs (state 1) and play begins. On story screens 5 and 6,
    * role 0 turns as well.
    */
   public void startRunning() {
      nextStageState = 1;
      hero.setAction(3);
      if (screenKind == 5 || screenKind == 6) {
         spawnedMonsters[0].facing = 1;
      }
      stateCode = 1;
   }

   /**
    * Knocks the hero back with the hit animation chosen by strength. It makes the hero
    * invulnerable for the 2 s of timer 11, and the landing in checkJumpLanding re-arms that timer
    * for one more second.
    */
   public static void knockHero(int strength, int direction) {
      if (strength == 0) {
         hero.setAction(16);
      } else if (strength == 1) {
         hero.setAction(17);
      } else if (strength == 2) {
         hero.setAction(18);
      }
      nextStageState = 19;
      knockDirection = direction;
      heroInvulnerable = true;
      timers.start((byte) 11, 2000L);
   }

   /**
    * Stops, releases and closes the player so the next playMusic builds a new one. It also cancels
    * any pending music request.
    */
   public void stopMusic() {
      musicState = 0;
      try {
         if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
         }
      } catch (Exception e) {
         System.out.println("error in stopMusic" + e);
      }
   }

   /**
    * Drains one hp per frame while bleedTicks lasts. If hp is already 0, bleeding stops and the
    * death float begins.
    */
   public void updateBleeding() {
      if (bleeding) {
         if (bleedTicks > 0) {
            bleedTicks--;
            if (hp > 0) {
               hp--;
            } else {
               bleeding = false;
               nextStageState = 20;
               hero.setAction(19);
               deathRiseSpeed = 0;
            }
         } else {
            bleeding = false;
         }
      }
   }
}
