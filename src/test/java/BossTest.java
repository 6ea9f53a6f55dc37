/*
 * Plays each of the four boss fights and the stage exits between worlds through a Phone opened at
 * the menu. openBossStage enters stage mode, calls the canvas's startStage with a boss map and
 * role file, and reads the opening dialog. It leaves the hero and boss objects in fields for
 * hurtBoss and killBoss, which attack with key presses while placing the hero beside the boss by
 * reflection. Each test then follows the story by waiting on screenKind and stateCode values until
 * the next world's first map is loaded. The @After hook stops the phone after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BossTest {
    /**
     * Set by openBossStage or by the trigger test; hero and boss are game objects, read and
     * written only through Phone's reflection.
     */
    Phone phone;
    Object hero;
    Object boss;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Opens a boss stage from stage mode and reads its dialog to the end. */
    void openBossStage(int world, String map, String roles) throws Exception {
        // Key '5' on the menu's first entry starts stage mode; play begins once stateCode reaches
        // 1.
        phone = Phone.atMenu();
        phone.press('5');
        phone.waitFor("stateCode", 1, 5000);
        hero = phone.get("hero");
        // The second argument is 4 for world 1 and 3 otherwise, and the fifth is taken from the
        // array by world, e.g. world 2 gives the string "null", the same value the trigger test
        // passes for world 2.
        phone.call("startStage", world, world == 1 ? 4 : 3, 13, 1, new String[] {"bm1", "null", "bm3", "bm4"}[world - 1], map, roles);
        assertTrue((Boolean) phone.get("isBossStage"));
        boss = phone.get("boss");
        // The boss stage opens with a dialog (stateCode 2); after every line is read, play resumes
        // at 1 and the boss should be in its first state2.
        phone.waitFor("stateCode", 2, 5000);
        phone.readDialog('5');
        phone.waitFor("stateCode", 1, 1000);
        assertEquals(1, phone.num(boss, "state2"));
    }

    /** Attacks the boss until it loses hp. */
    void hurtBoss() throws Exception {
        // The loop compares against this snapshot, so it ends on the first hit of any size.
        int hp = phone.num(boss, "hp");
        long end = System.currentTimeMillis() + 10000;
        while (phone.num(boss, "hp") == hp) {
            assertTrue("the boss was never hurt", System.currentTimeMillis() < end);
            // Re-reads the boss's x on each round because it moves: a boss at x 150 puts the hero
            // at 130 facing 0, and one at 100 puts him at 120 facing 1, so he always faces the
            // boss.
            phone.set(hero, "posX", phone.num(boss, "posX") - (phone.num(boss, "posX") > 120 ? 20 : -20));
            phone.set(hero, "facing", phone.num(boss, "posX") > 120 ? 0 : 1);
            phone.press('5');
        }
    }

    void killBoss() throws Exception {
        // With hp at 1, the first hit hurtBoss lands ends the fight.
        phone.set(boss, "hp", 1);
        hurtBoss();
    }

    @Test
    public void firstBossDropsShotsAndWavesThenTheHoleStoryLeadsToWorldTwo() throws Exception {
        openBossStage(1, "m1_4", "b1");
        // Waits until the first sprite entry of the boss reads 1 before attacking.
        phone.waitUntil("falling shots", 3000, () -> ((int[][]) phone.get(boss, "sprites"))[0][0] == 1);
        int hp = phone.num(boss, "hp");
        int score = phone.num("score");
        hurtBoss();
        // One hit takes exactly playerDamage from the boss and adds exactly hitScore to the score.
        assertEquals(hp - phone.num("playerDamage"), phone.num(boss, "hp"));
        assertEquals(score + phone.num("hitScore"), phone.num("score"));
        assertNotNull(phone.get("bossBloodBar"));
        killBoss();
        // After the kill the game shows screen 16, then a dialog, then screen 18, and finally the
        // stage screen 3 with world 2's first map.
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
        openBossStage(2, "m2_3", "b2");
        phone.waitUntil("a burst", 4000, () -> phone.num(boss, "state2") == 2 && phone.num(boss, "attackCount") == 1);
        // a shot of an earlier, wider volley left on the hero, and the one shot now charging level with him
        int[][] shots = (int[][]) phone.get(boss, "attackPoints");
        int heroY = phone.num(hero, "posY");
        shots[7][0] = phone.num(hero, "posX");
        shots[7][1] = heroY - 10;
        shots[0][1] = heroY;
        // Gives the game time to run several frames with shot 7 lying on the hero.
        Thread.sleep(300);
        assertFalse("a shot of an earlier volley hurt the hero", (Boolean) phone.get("heroInvulnerable"));
        phone.waitUntil("the level shot to fly", 1000, () -> shots[0][1] > heroY);
        // Granting skill two makes key '7' cast the blast without taking the scroll first.
        phone.set("flagSkillTwo", true);
        long end = System.currentTimeMillis() + 10000;
        int hp = phone.num(boss, "hp");
        // Stands 10 px left of the boss and presses '7' until the blast is active, for at most 10
        // seconds.
        while (!(Boolean) phone.get("effectBlastActive")) {
            assertTrue("the blast was never cast", System.currentTimeMillis() < end);
            phone.set(hero, "posX", phone.num(boss, "posX") - 10);
            phone.press('7');
        }
        phone.waitUntil("the blast to hurt the boss", 2000, () -> phone.num(boss, "hp") < hp);
        killBoss();
        phone.waitFor("stateCode", 2, 6000);
        phone.readDialog('5');
        // World 2's ending goes through screen 17 and a second dialog before world 3 opens.
        phone.waitFor("screenKind", 17, 2000);
        phone.waitFor("stateCode", 2, 10000);
        phone.readDialog('5');
        phone.waitFor("screenKind", 3, 10000);
        assertEquals(3, phone.num("sceneKind"));
        assertEquals("m3_1", phone.get("stageLevelName"));
    }

    @Test
    public void thirdBossRaisesPillarsThenWorldFourOpensWithItsDialog() throws Exception {
        openBossStage(3, "m3_3", "b3");
        phone.waitUntil("the pillars", 8000, () -> phone.num(boss, "phase2") == 1);
        killBoss();
        phone.waitFor("stateCode", 2, 6000);
        phone.readDialog('5');
        phone.waitFor("screenKind", 3, 3000);
        assertEquals(4, phone.num("sceneKind"));
        assertEquals("m4_1", phone.get("stageLevelName"));
        // World 4's first map opens with its own dialog, which shows the hero's head icon.
        phone.waitFor("stateCode", 2, 5000);
        assertNotNull(phone.get("heroHeadIcon"));
        phone.readDialog('5');
        phone.waitFor("stateCode", 1, 1000);
    }

    @Test
    public void lastBossRunsItsFinalPhaseThenTheClosingTextThenTheMenu() throws Exception {
        openBossStage(4, "m4_3", "b4");
        phone.waitUntil("the aimed shot", 6000, () -> phone.num(boss, "state2") == 3);
        killBoss();
        phone.waitFor("stateCode", 2, 6000);
        phone.readDialog('5');
        // The closing text runs on screen 15 for up to 25 seconds before the main menu (screen 2)
        // returns.
        phone.waitFor("screenKind", 15, 2000);
        phone.waitFor("screenKind", 2, 25000);
    }

    /**
     * Puts the hero at x 880, the exit used for every map here, then waits for the change screen
     * 18 and the next stage screen 3.
     */
    void teleportToExit(boolean portal) throws Exception {
        phone.waitFor("stateCode", 1, 5000);
        phone.set(hero, "posX", 880);
        phone.call("centerCamera");
        Thread.sleep(300);
        // Only a portal needs key '2'; otherwise standing at x 880 is enough for the change to
        // start.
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
        // Each row is a world and the third, fourth and fifth startStage arguments, e.g. {"3",
        // "8", "1", "bm3"} gives startStage(3, 1, 8, 1, "bm3", "m3_1", "g3").
        String[][] worlds = {{"2", "14", "2", "null"}, {"3", "8", "1", "bm3"}, {"4", "13", "1", "bm4"}};
        for (String[] world : worlds) {
            int kind = Integer.parseInt(world[0]);
            phone.call("startStage", kind, 1, Integer.parseInt(world[1]), Integer.parseInt(world[2]), world[3], "m" + kind + "_1", "g" + kind);
            phone.waitFor("screenKind", 3, 2000);
            // World 4's first map opens with a dialog that must be read before the hero can move.
            if (kind == 4) {
                phone.waitFor("stateCode", 2, 5000);
                phone.readDialog('5');
            }
            // Two exits lead from map 1 to map 2 and then to the boss map 3.
            teleportToExit(kind == 2);
            assertEquals("m" + kind + "_2", phone.get("stageLevelName"));
            assertEquals(2, phone.num("sceneSub"));
            teleportToExit(kind == 2);
            assertEquals("m" + kind + "_3", phone.get("stageLevelName"));
            assertTrue((Boolean) phone.get("isBossStage"));
        }
    }
}
