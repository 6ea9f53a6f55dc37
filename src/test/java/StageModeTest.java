import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

    void teleport(int x, int facing) throws Exception {
        phone.set(hero, "posX", x);
        phone.set(hero, "facing", facing);
        phone.call("centerCamera");
        Thread.sleep(100);
    }

    Object monster(int index) throws Exception {
        return ((Object[]) phone.get("spawnedMonsters"))[index];
    }

    void kill(Object monster) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (phone.num(monster, "hp") > 0) {
            assertTrue("the monster still lives", System.currentTimeMillis() < end);
            teleport(phone.num(monster, "posX") - 16, 0);
            phone.press('5');
        }
    }

    @Test
    public void worldOneStageOneOpensWithTheHeroOnTheGround() throws Exception {
        assertEquals(1, phone.num("sceneKind"));
        assertEquals(1, phone.num("sceneSub"));
        assertEquals("m1_1", phone.get("stageLevelName"));
        assertTrue((Boolean) phone.get("showStageBanner"));
        Thread.sleep(500);
        assertEquals(272, phone.num(hero, "posY"));
        assertEquals(32, heroX());
        assertNotNull(phone.get("bloodBar"));
    }

    @Test
    public void heroWalksDashesJumpsCrouchesTurnsToStoneAndAttacks() throws Exception {
        phone.hold('6', 600);
        int walked = heroX();
        assertTrue("walked right to " + walked, walked > 60);
        assertEquals(0, phone.num("nextStageState"));
        phone.hold('4', 300);
        assertTrue(heroX() < walked);
        assertEquals(1, phone.num(hero, "facing"));

        phone.press("66");
        assertEquals(2, phone.num("nextStageState"));
        assertEquals(4, phone.num(hero, "currentAnim"));
        phone.waitFor("nextStageState", 0, 2000);

        int x = heroX();
        phone.press('2');
        phone.waitUntil("the hero to rise", 1000, () -> phone.num(hero, "posY") < 260);
        phone.waitUntil("the hero to land", 3000, () -> phone.num("nextStageState") == 0 && phone.num(hero, "posY") == 272);
        assertEquals(x, heroX());
        phone.press('1');
        phone.waitUntil("the hero to land", 3000, () -> phone.num("nextStageState") == 0 && phone.num(hero, "posY") == 272);
        assertTrue(heroX() < x);

        phone.down('8');
        assertEquals(3, phone.num("nextStageState"));
        assertEquals(2, phone.num(hero, "currentAnim"));
        phone.up('8');
        phone.press('8');
        assertEquals(4, phone.num("nextStageState"));
        assertEquals(14, phone.num(hero, "currentAnim"));
        phone.waitFor("nextStageState", 0, 3000);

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
        assertEquals(0, phone.num(camera, "offsetX"));
        teleport(700, 0);
        int offset = phone.num(camera, "offsetX");
        phone.hold('6', 1000);
        assertTrue(heroX() > 760);
        assertTrue(phone.num(camera, "offsetX") < offset);
        assertTrue(heroX() + phone.num(camera, "offsetX") <= 200);
    }

    @Test
    public void monstersWalkTurnAtLedgesAndAttack() throws Exception {
        Object first = monster(0);
        int x = phone.num(first, "posX");
        phone.waitUntil("the monster to walk", 2000, () -> phone.num(first, "posX") != x);

        Object walker = monster(1);
        teleport(300, 0);
        phone.set(walker, "posX", 382);
        phone.set(walker, "facing", 1);
        phone.waitUntil("the monster to turn at the pit", 1000, () -> phone.num(walker, "facing") == 0);
        assertTrue(phone.num(walker, "posX") < 384);

        teleport(phone.num(first, "posX") - 20, 0);
        phone.set(first, "facing", 0);
        phone.waitUntil("the monster to strike", 3000, () -> phone.num("nextStageState") == 19);
        assertEquals(16, phone.num(hero, "currentAnim"));
        phone.waitUntil("hp to drop", 2000, () -> phone.num("hp") < 100);
        assertTrue(phone.num(hero, "posX") != phone.num(first, "posX") - 20);
    }

    @Test
    public void killedMonsterDropsAnItemThatIsTaken() throws Exception {
        Object walker = monster(1);
        phone.set(walker, "drops", new int[] {1, 100});
        phone.set(walker, "dropCount", 1);
        int lives = phone.num("lives");
        kill(walker);
        Object[] items = (Object[]) phone.get("stageRoles");
        assertNotNull(items[0]);
        int[][] status = (int[][]) phone.get("spawnStatus");
        assertEquals(1, status[0][2]);
        phone.waitUntil("the item to land", 3000, () -> status[0][5] == 2);
        assertEquals(272, phone.num(items[0], "posY"));
        teleport(phone.num(items[0], "posX"), 0);
        phone.waitUntil("the item to be taken", 2000, () -> ((Object[]) phone.get("stageRoles"))[0] == null);
        assertEquals(lives + 1, phone.num("lives"));
    }

    /** Lays an item of the given kind at the hero's feet and waits until he has taken it. */
    void take(int slot, int item) throws Exception {
        int[][] status = (int[][]) phone.get("spawnStatus");
        Object[] items = (Object[]) phone.get("stageRoles");
        Object goods = phone.get("goodsRole");
        phone.set(goods, "posX", heroX());
        phone.set(goods, "posY", 272);
        status[slot][2] = item;
        items[slot] = goods;
        status[slot][5] = 2;
        phone.waitUntil("item " + item + " to be taken", 3000, () -> items[slot] == null);
    }

    @Test
    public void itemsGiveScoreHpAndSp() throws Exception {
        int score = phone.num("score");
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

    @Test
    public void scrollBringsTheMasterWhoTeachesTheSkill() throws Exception {
        kill(monster(0));
        int[][] status = (int[][]) phone.get("spawnStatus");
        assertEquals(5, status[0][2]);
        phone.waitUntil("the scroll to land", 3000, () -> status[0][5] == 2);
        teleport(phone.num(((Object[]) phone.get("stageRoles"))[0], "posX"), 0);
        phone.waitFor("stateCode", 6, 2000);
        assertTrue((Boolean) phone.get("flagSkillOne"));
        phone.waitFor("masterPhase", 1, 3000);
        phone.press('5');
        phone.waitFor("stateCode", 1, 5000);

        phone.set("spBar", 30);
        phone.press('0');
        assertEquals(30, phone.num("spBar"));
        phone.set("spBar", 100);
        phone.down('0');
        assertEquals(60, phone.num("spBar"));
        assertEquals(13, phone.num(hero, "currentAnim"));
        phone.up('0');
        phone.press('7');
        phone.press('9');
        assertEquals(60, phone.num("spBar"));
    }

    @Test
    public void laterSkillsBlastAndFreezeWhileSpLasts() throws Exception {
        phone.set("flagSkillTwo", true);
        phone.set("flagSkillThree", true);
        phone.press('7');
        assertTrue((Boolean) phone.get("effectBlastActive"));
        assertEquals(70, phone.num("spBar"));
        phone.waitUntil("the blast to end", 5000, () -> !(Boolean) phone.get("effectBlastActive"));

        Object first = monster(0);
        teleport(phone.num(first, "posX") - 40, 0);
        phone.set(first, "hp", 100);
        phone.press('9');
        assertEquals(40, phone.num("spBar"));
        phone.waitUntil("the monster to freeze", 3000, () -> (Boolean) phone.get(first, "frozen"));
        assertFalse((Boolean) phone.get("hitEffectActive"));

        phone.set("spBar", 20);
        phone.press('9');
        phone.press('7');
        assertEquals(20, phone.num("spBar"));
        assertFalse((Boolean) phone.get("hitEffectActive"));
        assertFalse((Boolean) phone.get("effectBlastActive"));
    }

    @Test
    public void portalLeadsOnOnlyWithTheSkill() throws Exception {
        teleport(880, 0);
        phone.press('2');
        phone.waitFor("stateCode", 6, 1000);
        assertEquals("m1_1", phone.get("stageLevelName"));
        phone.waitFor("masterPhase", 1, 3000);
        phone.press('5');
        phone.waitFor("stateCode", 1, 5000);

        phone.set("flagSkillOne", true);
        teleport(880, 0);
        phone.press('2');
        phone.waitFor("screenKind", 18, 1000);
        phone.waitFor("screenKind", 3, 5000);
        assertEquals("m1_2", phone.get("stageLevelName"));
        assertEquals(2, phone.num("sceneSub"));
        phone.waitFor("stateCode", 1, 4000);
        Thread.sleep(300);
        assertEquals(272, phone.num(hero, "posY"));
    }

    @Test
    public void fallingCostsHpThenLivesThenTheGame() throws Exception {
        teleport(400, 0);
        phone.waitUntil("the fall", 3000, () -> phone.num("hp") == 80);
        phone.waitUntil("the hero back", 3000, () -> phone.num(hero, "posY") == 272);
        assertEquals(32, heroX());

        phone.set("hp", 10);
        teleport(400, 0);
        phone.waitUntil("a life lost", 6000, () -> phone.num("lives") == 4);
        assertEquals(100, phone.num("hp"));

        phone.set("lives", 1);
        phone.set("hp", 10);
        teleport(400, 0);
        phone.waitFor("screenKind", 12, 6000);
        phone.waitFor("screenKind", 2, 8000);
    }

    @Test
    public void pauseMenuContinuesHelpsSetsAndQuits() throws Exception {
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("screenKind", 14, 1000);
        phone.press('5');
        phone.waitFor("screenKind", 3, 1000);
        phone.press(Phone.SOFT_LEFT);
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
