import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BossTest {
    Phone phone;
    Object hero;
    Object boss;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Opens a boss stage from stage mode and reads its dialog to the end. */
    void openBossStage(int world, String map, String roles, int type) throws Exception {
        phone = Phone.atMenu();
        phone.press('5');
        phone.waitFor("stateCode", 1, 5000);
        hero = phone.get("hero");
        phone.call("startStage", world, world == 1 ? 4 : 3, 13, 1, world == 1 ? "bm1" : "null", map, roles);
        assertTrue((Boolean) phone.get("isBossStage"));
        boss = phone.get("boss");
        assertEquals(type, phone.num(boss, "state"));
        phone.waitFor("stateCode", 2, 5000);
        phone.readDialog('5');
        phone.waitFor("stateCode", 1, 1000);
        assertEquals(1, phone.num(boss, "state2"));
    }

    /** Attacks the boss until it loses hp, and checks the hp bar shows it. */
    void hurtBoss() throws Exception {
        int hp = phone.num(boss, "hp");
        int score = phone.num("score");
        long end = System.currentTimeMillis() + 10000;
        while (phone.num(boss, "hp") == hp) {
            assertTrue("the boss was never hurt", System.currentTimeMillis() < end);
            phone.set(hero, "posX", phone.num(boss, "posX") - (phone.num(boss, "posX") > 120 ? 20 : -20));
            phone.set(hero, "facing", phone.num(boss, "posX") > 120 ? 0 : 1);
            phone.press('5');
        }
        assertTrue(phone.num("score") > score);
        phone.waitUntil("the hp bar", 1000, () -> phone.num("bossHpBar") == phone.num(boss, "hp"));
        assertNotNull(phone.get("bossBloodBar"));
    }

    void killBoss() throws Exception {
        phone.set(boss, "hp", 1);
        hurtBoss();
        assertTrue(phone.num(boss, "hp") <= 0);
    }

    @Test
    public void firstBossDropsShotsAndWavesThenTheHoleStoryLeadsToWorldTwo() throws Exception {
        openBossStage(1, "m1_4", "b1", 13);
        phone.waitUntil("falling shots", 3000, () -> ((int[][]) phone.get(boss, "sprites"))[0][0] == 1);
        hurtBoss();
        killBoss();
        phone.waitFor("screenKind", 16, 8000);
        phone.waitFor("stateCode", 2, 10000);
        phone.readDialog('5');
        phone.waitFor("screenKind", 18, 5000);
        phone.waitFor("screenKind", 3, 5000);
        assertEquals(2, phone.num("sceneKind"));
        assertEquals(1, phone.num("sceneSub"));
        assertEquals("m2_1", phone.get("stageLevelName"));
    }

    @Test
    public void secondBossFiresBurstsThenItsStoryLeadsToWorldThree() throws Exception {
        openBossStage(2, "m2_3", "b2", 14);
        phone.waitUntil("a burst", 4000, () -> phone.num(boss, "state2") == 2 && phone.num(boss, "attackCount") == 1);
        phone.set("effectX", phone.num(boss, "posX"));
        phone.set("effectY", phone.num(boss, "posY"));
        int hp = phone.num(boss, "hp");
        phone.set("effectBlastActive", true);
        phone.waitUntil("the blast to hurt the boss", 2000, () -> phone.num(boss, "hp") < hp);
        killBoss();
        phone.waitFor("stateCode", 2, 6000);
        phone.readDialog('5');
        phone.waitFor("screenKind", 17, 2000);
        phone.waitFor("stateCode", 2, 10000);
        phone.readDialog('5');
        phone.waitFor("screenKind", 3, 10000);
        assertEquals(3, phone.num("sceneKind"));
        assertEquals("m3_1", phone.get("stageLevelName"));
    }

    @Test
    public void thirdBossRaisesPillarsThenWorldFourOpensWithItsDialog() throws Exception {
        openBossStage(3, "m3_3", "b3", 15);
        phone.waitUntil("the pillars", 8000, () -> phone.num(boss, "phase2") == 1);
        hurtBoss();
        killBoss();
        phone.waitFor("stateCode", 2, 6000);
        phone.readDialog('5');
        phone.waitFor("screenKind", 3, 3000);
        assertEquals(4, phone.num("sceneKind"));
        assertEquals("m4_1", phone.get("stageLevelName"));
        phone.waitFor("stateCode", 2, 5000);
        assertNotNull(phone.get("heroHeadIcon"));
        phone.readDialog('5');
        phone.waitFor("stateCode", 1, 1000);
    }

    @Test
    public void lastBossRunsItsFinalPhaseThenTheClosingTextThenTheMenu() throws Exception {
        openBossStage(4, "m4_3", "b4", 16);
        phone.waitUntil("the aimed shot", 6000, () -> phone.num(boss, "state2") == 3);
        hurtBoss();
        killBoss();
        phone.waitFor("stateCode", 2, 6000);
        phone.readDialog('5');
        phone.waitFor("screenKind", 15, 2000);
        phone.waitFor("screenKind", 2, 25000);
    }

    void teleportToExit(boolean portal) throws Exception {
        phone.waitFor("stateCode", 1, 5000);
        phone.set(hero, "posX", 880);
        phone.call("centerCamera");
        Thread.sleep(300);
        if (portal) {
            phone.press('2');
        }
        phone.waitFor("screenKind", 18, 2000);
        phone.waitFor("screenKind", 3, 5000);
    }

    @Test
    public void eachWorldsStagesLeadIntoEachOtherByTheirTriggers() throws Exception {
        phone = Phone.atMenu();
        phone.press('5');
        phone.waitFor("stateCode", 1, 5000);
        hero = phone.get("hero");
        String[][] worlds = {{"2", "14", "2", "null"}, {"3", "8", "1", "bm3"}, {"4", "13", "1", "bm4"}};
        for (String[] world : worlds) {
            int kind = Integer.parseInt(world[0]);
            phone.call("startStage", kind, 1, Integer.parseInt(world[1]), Integer.parseInt(world[2]), world[3], "m" + kind + "_1", "g" + kind);
            phone.waitFor("screenKind", 3, 2000);
            if (kind == 4) {
                phone.waitFor("stateCode", 2, 5000);
                phone.readDialog('5');
            }
            phone.waitFor("stateCode", 1, 5000);
            Thread.sleep(300);
            assertEquals(Integer.parseInt(world[1]) * 16, phone.num(hero, "posY"));
            teleportToExit(kind == 2);
            assertEquals("m" + kind + "_2", phone.get("stageLevelName"));
            assertEquals(2, phone.num("sceneSub"));
            teleportToExit(kind == 2);
            assertEquals("m" + kind + "_3", phone.get("stageLevelName"));
            assertTrue((Boolean) phone.get("isBossStage"));
            assertEquals(12 + kind, phone.num(phone.get("boss"), "state"));
        }
    }
}
