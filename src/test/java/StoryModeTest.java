/*
 * Drives the game through the Phone harness by pressing keys, then polling named fields until they
 * reach given values or time out. Each test starts from the menu: it presses '8' and '5', waits
 * for screenKind 8, and stops the phone afterwards. The helpers wait for a state code before they
 * read a dialog, so that key presses arrive when the game expects them. The tests check
 * stageLevelName after each hand-off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StoryModeTest {
    Phone phone;
    /**
     * Read once during setup; one test writes its posX and facing directly.
     */
    Object hero;

    @Before
    public void openStoryMode() throws Exception {
        phone = Phone.atMenu();
        phone.press('8');
        phone.press('5');
        phone.waitFor("screenKind", 8, 2000);
        hero = phone.get("hero");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    Object person(int index) throws Exception {
        // Casts spawnedMonsters to Object[]; an index past its end throws.
        return ((Object[]) phone.get("spawnedMonsters"))[index];
    }

    void readDialog(int key) throws Exception {
        // Waits for stateCode 2 before reading the dialog, so the key is pressed only once the
        // dialog is up.
        phone.waitFor("stateCode", 2, 15000);
        phone.readDialog(key);
    }

    void train(String keys) throws Exception {
        // Records the current tip first, so the final wait passes only after talkIndex moves past
        // it.
        int tip = phone.num("talkIndex");
        phone.waitFor("stateCode", 5, 6000);
        phone.readDialog('5');
        if (!keys.isEmpty()) {
            // An empty key string skips this wait, so train("") only reads the tip and waits for
            // the next one.
            phone.waitFor("stateCode", 4, 1000);
        }
        for (char key : keys.toCharArray()) {
            phone.press(key);
            if (key == '2' || key == '6') {
                // Pauses 250 ms after '2' and 50 ms after '6', and not after other keys; for "665"
                // that is 50 ms, 50 ms, then none.
                Thread.sleep(key == '2' ? 250 : 50);
            }
        }
        phone.waitUntil("the tip after " + tip, 6000, () -> phone.num("talkIndex") > tip);
    }

    @Test
    public void introRisesThenPrologueAndMeetingHandOnToTraining() throws Exception {
        phone.waitUntil("the intro text to rise", 10000, () -> phone.num("logoCounter") < 300);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("screenKind", 18, 1000);
        phone.waitFor("screenKind", 5, 5000);
        assertEquals("m0_0", phone.get("stageLevelName"));
        phone.waitFor("stateCode", 1, 5000);
        // Records posX first, so a later, larger value shows that the person has walked.
        int x = phone.num(person(0), "posX");
        phone.waitUntil("the people to walk", 2000, () -> phone.num(person(0), "posX") > x);
        readDialog('5');
        phone.waitFor("stateCode", 1, 1000);
        phone.waitFor("screenKind", 6, 15000);
        assertEquals("m0_1", phone.get("stageLevelName"));
        readDialog(Phone.FIRE);
        phone.waitFor("stageIndex", 1, 2000);
        phone.waitFor("stateCode", 2, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("screenKind", 7, 8000);
        assertEquals("m0_2", phone.get("stageLevelName"));
    }

    @Test
    public void trainingTipsFollowWhatTheHeroDoesThenTheStoryGoesOnToStageMode() throws Exception {
        // Calling setScreen with 7 starts at training without playing the intro.
        phone.call("setScreen", 7);
        phone.waitFor("screenKind", 7, 1000);
        readDialog('5');
        train("6");
        train("2");
        train("8");
        train("66");
        train("");
        train("555");
        train("665");
        train("25");
        train("");
        train("88");
        train("28");
        readDialog('5');
        phone.waitFor("screenKind", 9, 8000);
        assertEquals("m0_3", phone.get("stageLevelName"));
        readDialog('5');
        phone.waitFor("screenKind", 13, 10000);
        assertEquals("m0_4", phone.get("stageLevelName"));
        readDialog('5');
        phone.waitFor("screenKind", 3, 15000);
        assertEquals("m1_1", phone.get("stageLevelName"));
        assertEquals(1, phone.num("sceneKind"));
    }

    @Test
    public void hittingTheMasterMakesHimStrikeBackAndSoftKeySkipsTraining() throws Exception {
        phone.call("setScreen", 7);
        readDialog('5');
        phone.waitFor("stateCode", 5, 3000);
        phone.press('5');
        phone.waitFor("stateCode", 4, 1000);
        Object master = person(0);
        long end = System.currentTimeMillis() + 8000;
        // Each pass puts the hero 16 below the master's posX with facing 0, then presses '5'; the
        // assertion fails once 8 seconds pass with introPhase still 0.
        while (phone.num("introPhase") == 0) {
            assertTrue("the master was never hit", System.currentTimeMillis() < end);
            phone.set(hero, "posX", phone.num(master, "posX") - 16);
            phone.set(hero, "facing", 0);
            phone.press('5');
        }
        phone.waitUntil("the master to strike back", 8000, () -> phone.num("nextStageState") == 19);
        phone.waitFor("introPhase", 0, 8000);
        // Once introPhase is back at 0, the soft key reaches screenKind 9, the screen that the
        // other test reaches only after every tip.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("screenKind", 9, 5000);
    }
}
