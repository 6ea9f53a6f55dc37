/*
 * Plays the stages of stage mode, starting from world one's first map, and checks movement, the
 * camera, monsters, items, skills, portals, side maps, platforms, falling and the pause menu.
 * openStageOne enters stage mode from the menu and keeps the hero object before each test, and
 * stop ends the game after it. Helpers place the hero by writing posX and facing and re-centering
 * the camera, kill monsters by repeated attacks, and lay items by writing into the canvas's spawn
 * arrays. These writes act on the running game because the tests hold the same arrays and objects
 * the game uses. On world one's first map the hero stands on the ground at posY 272.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StageModeTest {
    Phone phone;
    Object hero;

    @Before
    public void openStageOne() throws Exception {
        phone = Phone.atMenu();
        phone.press('5');
        phone.waitFor("screenKind", 3, 2000);
        phone.waitFor("stateCode", 1, 4000);
        hero = phone.get("hero");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    int heroX() throws Exception {
        return phone.num(hero, "posX");
    }

    /**
     * Writes position and facing directly (0 faces right, 1 left, as walking left sets 1),
     * re-centers the camera on the event thread, then gives the game 100 ms to draw.
     */
    void teleport(int x, int facing) throws Exception {
        phone.set(hero, "posX", x);
        phone.set(hero, "facing", facing);
        phone.call("centerCamera");
        Thread.sleep(100);
    }

    /**
     * Reads the canvas's array anew on each call, so the index refers to whatever the current map
     * has spawned.
     */
    Object monster(int index) throws Exception {
        return ((Object[]) phone.get("spawnedMonsters"))[index];
    }

    /**
     * Stands 16 px left of the monster, facing it, and attacks with '5' until its hp is 0 or less,
     * for at most 15 seconds; then moves the hero 60 px left of the body.
     */
    void kill(Object monster) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (phone.num(monster, "hp") > 0) {
            assertTrue("the monster still lives", System.currentTimeMillis() < end);
            teleport(phone.num(monster, "posX") - 16, 0);
            phone.press('5');
        }
        teleport(phone.num(monster, "posX") - 60, 0);
    }

    @Test
    public void worldOneStageOneOpensWithTheHeroOnTheGround() throws Exception {
        assertTrue((Boolean) phone.get("showStageBanner"));
        phone.waitUntil("the stage banner", 1000, () -> phone.get("stageBannerImage") != null);
        Thread.sleep(500);
        // 500 ms after the start the hero is standing still on the ground, with nextStageState 0.
        assertEquals(0, phone.num("nextStageState"));
        assertEquals(272, phone.num(hero, "posY"));
        assertNotNull(phone.get("bloodBar"));
    }

    /** The first and last column that a frame drawn at x 120 paints on a blank image. */
    int[] paintedColumns(Object frame, int direction) throws Exception {
        Image image = Image.createImage(240, 40);
        frame.getClass().getMethod("drawFrame", Graphics.class, int.class, int.class, int.class).invoke(frame, image.getGraphics(), 120, 0, direction);
        int[] row = new int[240];
        image.getRGB(row, 0, 240, 0, 10, 240, 1);
        int first = 0;
        while (row[first] == row[0]) {
            first++;
        }
        int last = first;
        while (row[last + 1] != row[0]) {
            last++;
        }
        return new int[] {first, last};
    }

    @Test
    public void heroWalksDashesJumpsCrouchesTurnsToStoneAndAttacks() throws Exception {
        // Holding '6' for 600 ms walks the hero to x 60 or more; '4' then walks him back left and
        // turns him to facing 1.
        phone.hold('6', 600);
        int walked = heroX();
        assertTrue("walked right to " + walked, walked > 60);
        assertEquals(0, phone.num("nextStageState"));
        phone.hold('4', 300);
        assertTrue(heroX() < walked);
        assertEquals(1, phone.num(hero, "facing"));
        // a frame whose parts lie 6 px right of its x lays them, mirrored, as far to its left
        Object frame = phone.canvas.getClass().getClassLoader().loadClass("Frame").getDeclaredConstructor().newInstance();
        // partCount is a byte field, so it needs a Byte value.
        phone.set(frame, "partCount", (byte) 1);
        phone.set(frame, "partImage", new byte[] {0});
        for (String part : new String[] {"partX", "partY", "partClipX", "partClipY"}) {
            phone.set(frame, part, new int[] {0});
        }
        phone.set(frame, "partWidth", new int[] {10});
        phone.set(frame, "partHeight", new int[] {20});
        phone.set(frame, "offsetX", 6);
        // A 10 px wide part with offsetX 6 drawn at x 120 fills columns 126 to 135 when facing
        // right; facing left it fills 120 - 6 - 10 = 104 to 113.
        assertArrayEquals(new int[] {126, 135}, paintedColumns(frame, 0));
        assertArrayEquals(new int[] {104, 113}, paintedColumns(frame, 1));

        // A double tap of '6' starts the dash, nextStageState 2 with animation 4, which ends by
        // itself.
        phone.press("66");
        assertEquals(2, phone.num("nextStageState"));
        assertEquals(4, phone.num(hero, "currentAnim"));
        phone.waitFor("nextStageState", 0, 2000);

        int x = heroX();
        // '2' jumps straight up, so the hero lands back at the same x; '1' jumps up and to the
        // left.
        phone.press('2');
        phone.waitUntil("the hero to rise", 1000, () -> phone.num(hero, "posY") < 260);
        phone.waitUntil("the hero to land", 3000, () -> phone.num("nextStageState") == 0 && phone.num(hero, "posY") == 272);
        assertEquals(x, heroX());
        phone.press('1');
        phone.waitUntil("the hero to land", 3000, () -> phone.num("nextStageState") == 0 && phone.num(hero, "posY") == 272);
        assertTrue(heroX() < x);

        // While '8' is held the hero crouches (state 3, animation 2); a separate tap of '8' starts
        // state 4 with animation 14, which ends by itself.
        phone.down('8');
        assertEquals(3, phone.num("nextStageState"));
        assertEquals(2, phone.num(hero, "currentAnim"));
        phone.up('8');
        phone.press('8');
        assertEquals(4, phone.num("nextStageState"));
        assertEquals(14, phone.num(hero, "currentAnim"));
        phone.waitFor("nextStageState", 0, 3000);

        // Holding '5' plays attack animation 7; two quick presses chain into animation 9.
        phone.down('5');
        assertEquals(7, phone.num(hero, "currentAnim"));
        phone.up('5');
        phone.press("55");
        phone.waitUntil("the chained attack", 2000, () -> phone.num(hero, "currentAnim") == 9);
        phone.waitFor("nextStageState", 0, 2000);
    }

    @Test
    public void cameraFollowsTheHero() throws Exception {
        Object camera = phone.get("camera");
        // The camera starts at offset 0 and its offset falls as the hero moves right.
        assertEquals(0, phone.num(camera, "offsetX"));
        teleport(700, 0);
        int offset = phone.num(camera, "offsetX");
        phone.hold('6', 1000);
        assertTrue(heroX() > 760);
        assertTrue(phone.num(camera, "offsetX") < offset);
        // Walking keeps the hero's screen x, his posX plus the camera offset, at 200 or less.
        assertTrue(heroX() + phone.num(camera, "offsetX") <= 200);
    }

    @Test
    public void monstersWalkTurnAtLedgesAttackAndCloseInAgain() throws Exception {
        Object first = monster(0);
        int x = phone.num(first, "posX");
        phone.waitUntil("the monster to walk", 2000, () -> phone.num(first, "posX") != x);

        // With the hero across the pit, the walker heads for him and turns back at the pit's edge (x 384).
        Object walker = monster(1);
        teleport(460, 1);
        // Sets the walker 14 px short of the pit's edge; the loop samples its x every 20 ms for
        // 1.5 seconds and keeps the largest value.
        phone.set(walker, "posX", 370);
        int nearest = 0;
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            assertTrue("the walker went over the pit", phone.num(walker, "posX") <= 384);
            nearest = Math.max(nearest, phone.num(walker, "posX"));
        }
        // The walker came within 4 px of the edge, so it stopped at the edge and did not turn back
        // early.
        assertTrue("the walker came to the edge", nearest >= 380);

        // Standing 20 px left of the first monster, with it turned toward him, brings its strike:
        // state 19, hero animation 16, and a drop in hp.
        teleport(phone.num(first, "posX") - 20, 0);
        phone.set(first, "facing", 0);
        phone.waitUntil("the monster to strike", 3000, () -> phone.num("nextStageState") == 19);
        assertEquals(16, phone.num(hero, "currentAnim"));
        phone.waitUntil("hp to drop", 2000, () -> phone.num("hp") < 100);
        phone.waitFor("nextStageState", 0, 4000);

        // Its swing over, a monster left out of reach closes in on the hero again.
        phone.waitUntil("the swing to end", 3000, () -> !(Boolean) phone.get(first, "active"));
        // 45 px away the monster is out of reach, so it must move left by more than 4 px toward
        // the hero.
        teleport(phone.num(first, "posX") - 45, 0);
        int from = phone.num(first, "posX");
        phone.waitUntil("the monster to close in", 3000, () -> phone.num(first, "posX") < from - 4);
    }

    /** Lays an item of the given kind at the hero's feet and waits until he has taken it. */
    void take(int slot, int item) throws Exception {
        // These arrays are the game's own; slot i of spawnStatus describes entry i of stageRoles,
        // with [2] holding the item kind and [5] its state, 2 once it lies on the ground.
        int[][] status = (int[][]) phone.get("spawnStatus");
        Object[] items = (Object[]) phone.get("stageRoles");
        Object goods = phone.get("goodsRole");
        phone.set(goods, "posX", heroX());
        phone.set(goods, "posY", 272);
        status[slot][2] = item;
        items[slot] = goods;
        // State 2 is written last, after the kind and role, because the game can act on the slot
        // as soon as it reads 2.
        status[slot][5] = 2;
        // The game clears the slot's stageRoles entry when the hero takes the item.
        phone.waitUntil("item " + item + " to be taken", 3000, () -> items[slot] == null);
    }

    @Test
    public void itemsGiveScoreHpAndSp() throws Exception {
        int score = phone.num("score");
        // Kind 0 adds 200 score, kind 2 gives 30 hp (50 to 80), kind 3 raises 50 hp to 100, and
        // kind 4 gives 30 sp.
        take(0, 0);
        assertEquals(score + 200, phone.num("score"));
        phone.set("hp", 50);
        take(1, 2);
        assertEquals(80, phone.num("hp"));
        phone.set("hp", 50);
        take(2, 3);
        assertEquals(100, phone.num("hp"));
        phone.set("spBar", 50);
        take(3, 4);
        assertEquals(80, phone.num("spBar"));
    }

    /** Kills the stage's first walker, takes the scroll it drops and reads the master's lesson. */
    void takeScroll() throws Exception {
        // The first walker's drop goes into slot 0 as kind 5, the scroll.
        kill(monster(0));
        int[][] status = (int[][]) phone.get("spawnStatus");
        assertEquals(5, status[0][2]);
        phone.waitUntil("the scroll to land", 3000, () -> status[0][5] == 2);
        teleport(phone.num(((Object[]) phone.get("stageRoles"))[0], "posX"), 0);
        // Standing on the scroll opens the master scene, stateCode 6, whose dialog appears at
        // masterPhase 1.
        phone.waitFor("stateCode", 6, 2000);
        phone.waitFor("masterPhase", 1, 3000);
        phone.readDialog('5');
        phone.waitFor("stateCode", 1, 5000);
    }

    /** Opens a stage with startStage's arguments and waits until it can be played. */
    void openStage(Object... world) throws Exception {
        // The arguments are passed to startStage as they are, e.g. (1, 2, 17, 1, "bm1", "m1_2",
        // "g1") for world one's second map.
        phone.call("startStage", world);
        phone.waitFor("stateCode", 1, 5000);
    }

    @Test
    public void eachStagesScrollTeachesItsSkillWhichCostsSp() throws Exception {
        takeScroll();
        assertTrue((Boolean) phone.get("flagSkillOne"));
        // Skill one costs 40 sp: at 30 the '0' press does nothing, and at 100 holding '0' leaves
        // 60 and plays animation 13.
        phone.set("spBar", 30);
        phone.press('0');
        assertEquals(30, phone.num("spBar"));
        phone.set("spBar", 100);
        phone.down('0');
        assertEquals(60, phone.num("spBar"));
        assertEquals(13, phone.num(hero, "currentAnim"));
        phone.up('0');
        // Skills two and three are not yet learned, so '7' and '9' leave sp at 60.
        phone.press('7');
        phone.press('9');
        assertEquals(60, phone.num("spBar"));

        openStage(1, 2, 17, 1, "bm1", "m1_2", "g1");
        takeScroll();
        assertTrue((Boolean) phone.get("flagSkillTwo"));
        phone.set("spBar", 100);
        Object next = monster(1);
        teleport(phone.num(next, "posX") - 10, 0);
        int hp = phone.num(next, "hp");
        // Skill two, the blast on '7', costs 30 sp (100 to 70) and hurts a monster 10 px away.
        phone.press('7');
        assertEquals(70, phone.num("spBar"));
        phone.waitUntil("the blast to hurt the monster", 2000, () -> phone.num(next, "hp") < hp);
        phone.waitUntil("the blast to end", 5000, () -> !(Boolean) phone.get("effectBlastActive"));

        openStage(1, 3, 17, 1, "bm1", "m1_3", "g1");
        takeScroll();
        assertTrue((Boolean) phone.get("flagSkillThree"));
        Object jar = monster(1);
        Object box = monster(2);
        teleport(phone.num(box, "posX") - 40, 0);
        phone.set("spBar", 100);
        // Skill three on '9' also costs 30 sp; the jar and box, monsters 1 and 2, are not frozen
        // by it, but the walker at index 5 is.
        phone.press('9');
        assertEquals(70, phone.num("spBar"));
        phone.waitUntil("the freeze to fly", 3000, () -> !(Boolean) phone.get("hitEffectActive"));
        assertFalse("jars and boxes do not freeze", (Boolean) phone.get(jar, "frozen") || (Boolean) phone.get(box, "frozen"));
        Object walker = monster(5);
        teleport(phone.num(walker, "posX") - 40, 0);
        phone.press('9');
        phone.waitUntil("the walker to freeze", 3000, () -> (Boolean) phone.get(walker, "frozen"));

        // With 20 sp, below the 30 each costs, neither '9' nor '7' fires and sp stays at 20.
        phone.set("spBar", 20);
        phone.press('9');
        phone.press('7');
        assertEquals(20, phone.num("spBar"));
        assertFalse((Boolean) phone.get("effectBlastActive"));
    }

    @Test
    public void portalLeadsOnOnlyWithTheSkill() throws Exception {
        // Without skill one the portal at x 880 opens the master scene, stateCode 6, instead of
        // leading on, and '5' closes it.
        teleport(880, 0);
        phone.press('2');
        phone.waitFor("stateCode", 6, 1000);
        assertEquals("m1_1", phone.get("stageLevelName"));
        phone.waitFor("masterPhase", 1, 3000);
        phone.press('5');
        phone.waitFor("stateCode", 1, 5000);

        // With the skill the portal leads through screen 18 to world one's second map, with the
        // hero at x 32 landing on the ground.
        phone.set("flagSkillOne", true);
        teleport(880, 0);
        phone.press('2');
        phone.waitFor("screenKind", 18, 1000);
        phone.waitFor("screenKind", 3, 5000);
        assertEquals("m1_2", phone.get("stageLevelName"));
        assertEquals(2, phone.num("sceneSub"));
        assertEquals(32, heroX());
        phone.waitFor("stateCode", 1, 4000);
        Thread.sleep(300);
        assertEquals(272, phone.num(hero, "posY"));
    }

    /** Goes through the portal at x and waits for the map it leads to. */
    void portal(int x, String map) throws Exception {
        // Faces right at the portal's x and presses '2' to go through.
        teleport(x, 0);
        phone.press('2');
        phone.waitFor("screenKind", 18, 1000);
        phone.waitFor("screenKind", 3, 5000);
        assertEquals(map, phone.get("stageLevelName"));
        phone.waitFor("stateCode", 1, 5000);
    }

    @Test
    public void sideMapsKeepTheItemsLeftOnTheGroundAndBrokenJars() throws Exception {
        // Monster 1 drops an item into slot 0 and monster 0 drops the scroll into slot 1; taking
        // the item in slot 0 leaves only the scroll on the ground.
        kill(monster(1));
        Object[] items = (Object[]) phone.get("stageRoles");
        int[][] status = (int[][]) phone.get("spawnStatus");
        phone.waitUntil("the first item to land", 3000, () -> status[0][5] == 2);
        kill(monster(0));
        phone.waitUntil("the scroll to land", 3000, () -> status[1][5] == 2);
        int scrollX = phone.num(items[1], "posX");
        teleport(phone.num(items[0], "posX"), 0);
        phone.waitUntil("the lower item to be taken", 3000, () -> items[0] == null);

        // The portal at x 768 leads to the side map with the hero at x 64, and the one at x 32
        // leads back with him at x 736.
        portal(768, "m1_1_1");
        assertEquals(64, heroX());
        Object jar = monster(1);
        kill(jar);
        // In the side map, slot 0 holds the item from the broken jar.
        phone.waitUntil("the jar's item to land", 3000, () -> status[0][5] == 2);
        int jarItemX = phone.num(items[0], "posX");

        portal(32, "m1_1");
        assertEquals(736, heroX());
        // Back on the main map, the slots hold what was left there: the scroll, kind 5, is now in
        // slot 0 at its old x and slot 1 is empty.
        assertEquals(5, status[0][2]);
        assertEquals(scrollX, phone.num(items[0], "posX"));
        assertNull(items[1]);

        portal(768, "m1_1_1");
        // Back on the side map, the jar is still broken and its kind 0 item is still in slot 0 at
        // the same x.
        assertTrue(phone.num(monster(1), "hp") <= 0);
        assertEquals(0, status[0][2]);
        assertEquals(jarItemX, phone.num(items[0], "posX"));
    }

    @Test
    public void platformsCarryTheHeroWallsStopHimCeilingsBumpHim() throws Exception {
        openStage(2, 2, 14, 1, "null", "m2_2", "g2");
        // Takes tile 3 of the camera's tiles as the moving platform; its offsetX tells how far it
        // has moved.
        Object platform = ((Object[]) phone.get(phone.get("camera"), "tiles"))[3];
        long end = System.currentTimeMillis() + 15000;
        // Puts the hero under the platform's current position and jumps until he stands on it at
        // posY 176, for at most 15 seconds.
        while (phone.num(hero, "posY") != 176 || !(Boolean) phone.get("onPlatform")) {
            assertTrue("the hero never stood on the platform", System.currentTimeMillis() < end);
            teleport(152 + phone.num(platform, "offsetX"), 0);
            phone.press('2');
            Thread.sleep(600);
        }
        int x = heroX();
        int offset = phone.num(platform, "offsetX");
        Thread.sleep(400);
        int carried = heroX() - x;
        assertTrue("carried " + carried, carried != 0);
        // Over 400 ms the hero moves with the platform, within 4 px of the platform's own
        // movement.
        assertTrue(Math.abs(phone.num(platform, "offsetX") - offset - carried) <= 4);
        assertEquals(176, phone.num(hero, "posY"));

        openStage(3, 2, 8, 1, "bm3", "m3_2", "g3");
        // On world three's second map, walking right for 1.2 seconds stops the hero at a wall
        // between x 130 and 160.
        phone.hold('6', 1200);
        assertTrue("stopped at " + heroX(), heroX() > 130 && heroX() < 160);
        teleport(232, 0);
        // Starts at 128, the hero's posY here, so a jump that never rises fails the check.
        int[] top = {128};
        // Samples posY every 5 ms for one second on a second thread while the jump runs, keeping
        // the lowest value.
        Thread watch = new Thread(() -> {
            try {
                for (long stop = System.currentTimeMillis() + 1000; System.currentTimeMillis() < stop; Thread.sleep(5)) {
                    top[0] = Math.min(top[0], phone.num(hero, "posY"));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        watch.start();
        phone.press('2');
        watch.join();
        // A ceiling cuts the jump short: the highest point lies between posY 100 and 128.
        assertTrue("jumped to " + top[0], top[0] > 100 && top[0] < 128);
    }

    @Test
    public void worldTwoMonstersFlyWakeChargeAndStomp() throws Exception {
        openStage(2, 1, 14, 2, "null", "m2_1", "g2");
        Object flyer = monster(0);
        Object charger = monster(2);
        Object stomper = monster(3);
        Object sleeper = monster(4);
        int flyerX = phone.num(flyer, "posX");
        int flyerY = phone.num(flyer, "posY");
        // With the hero at x 620, the flyer moves left and down toward him and the sleeper,
        // monster 4, wakes to animation 1.
        teleport(620, 0);
        phone.waitUntil("the flyer to come at the hero", 3000,
                () -> phone.num(flyer, "posX") < flyerX && phone.num(flyer, "posY") > flyerY);
        phone.waitUntil("the sleeper to wake", 1000, () -> phone.num(sleeper, "currentAnim") == 1);

        teleport(phone.num(charger, "posX") - 50, 0);
        // The charger, 50 px ahead, reaches animState 2 while active, then moves at least 6 px
        // within a second.
        phone.waitUntil("the charge", 8000, () -> phone.num(charger, "animState") == 2 && (Boolean) phone.get(charger, "active"));
        int x = phone.num(charger, "posX");
        phone.waitUntil("the charger to run", 1000, () -> Math.abs(phone.num(charger, "posX") - x) >= 6);

        teleport(phone.num(stomper, "posX") - 20, 0);
        // The stomper's stomp shows as a nonzero shakeOffset on the canvas.
        phone.waitUntil("the stomp to shake the screen", 8000, () -> phone.num("shakeOffset") != 0);
    }

    @Test
    public void fallingCostsHpThenLivesThenTheGame() throws Exception {
        // x 400 lies past the pit's edge at 384, so the hero falls; a fall costs 20 hp (100 to 80)
        // and puts him back at x 32 on the ground.
        teleport(400, 0);
        phone.waitUntil("the fall", 3000, () -> phone.num("hp") == 80);
        phone.waitUntil("the hero back", 3000, () -> phone.num(hero, "posY") == 272);
        assertEquals(32, heroX());

        // With only 10 hp left, a fall costs a life, dropping lives to 4, and hp is reset to 100.
        phone.set("hp", 10);
        teleport(400, 0);
        phone.waitUntil("a life lost", 6000, () -> phone.num("lives") == 4);
        assertEquals(100, phone.num("hp"));

        // On the last life the fall ends the game: screen 12, then the main menu.
        phone.set("lives", 1);
        phone.set("hp", 10);
        teleport(400, 0);
        phone.waitFor("screenKind", 12, 6000);
        phone.waitFor("screenKind", 2, 8000);
    }

    @Test
    public void pauseMenuContinuesHelpsSetsAndQuits() throws Exception {
        // SOFT_LEFT opens the pause menu, screen 14, and '5' on its first entry continues play.
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("screenKind", 14, 1000);
        phone.press('5');
        phone.waitFor("screenKind", 3, 1000);
        phone.press(Phone.SOFT_LEFT);
        // n presses of '8' then '5' choose pause entry n: 1 opens help (4), 2 settings (10), and 3
        // returns to the main menu (2); SOFT_RIGHT from help or settings comes back to the pause
        // menu.
        phone.press("85");
        phone.waitFor("screenKind", 4, 1000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("screenKind", 14, 1000);
        phone.press("885");
        phone.waitFor("screenKind", 10, 1000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("screenKind", 14, 1000);
        phone.press("8885");
        phone.waitFor("screenKind", 2, 1000);
    }
}
