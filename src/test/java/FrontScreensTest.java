/*
 * Checks the screens outside play: the start splashes and logo, menu cursor movement, the help
 * pages, sound settings, the about screen and exit. Each test starts its own Phone, presses keys
 * and reads the canvas's screenKind and menu fields by reflection. phone stays null until a test
 * assigns it, and the exit test clears it once the MIDlet has ended, so the @After hook stops only
 * a MIDlet still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class FrontScreensTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsSplashesLogoThenMenu() throws Exception {
        phone = Phone.start();
        // The start shows screen 1, then 111, then the logo screen 0, each within 3 seconds.
        phone.waitFor("screenKind", 1, 3000);
        phone.waitFor("screenKind", 111, 3000);
        phone.waitFor("screenKind", 0, 3000);
        assertNotNull(phone.get("gameLogoImage"));
        phone.press('7');
        phone.waitFor("screenKind", 2, 2000);
    }

    @Test
    public void menuCursorMovesAndWraps() throws Exception {
        phone = Phone.atMenu();
        // '8' and DOWN each move the cursor down: 0, then 1, then 2.
        phone.press('8');
        phone.press(Phone.DOWN);
        assertEquals(2, phone.num("titleCursor"));
        phone.press('2');
        phone.press(Phone.UP);
        // From 0, '2' wraps to the last entry, 5; from 5, '8' wraps back to 0, so the menu has six
        // entries.
        phone.press('2');
        assertEquals(5, phone.num("titleCursor"));
        phone.press('8');
        assertEquals(0, phone.num("titleCursor"));
    }

    @Test
    public void helpOpensItsFourPagesAndGoesBack() throws Exception {
        phone = Phone.atMenu();
        // Two presses put the cursor on entry 2, which '5' opens as the help screen 4.
        phone.press("88");
        phone.press('5');
        phone.waitFor("screenKind", 4, 1000);
        // FIRE opens the first help entry as screenSubState 1; '8' pages within it and SOFT_RIGHT
        // returns to the list (0).
        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("screenSubState"));
        phone.press('8');
        assertEquals(1, phone.num("introHelpPage"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.num("screenSubState"));
        // The list cursor is back on the first entry after each return, so n presses of '8'
        // followed by '5' open screenSubState n + 1, e.g. "885" opens 3.
        phone.press("85");
        assertEquals(2, phone.num("screenSubState"));
        phone.press(Phone.SOFT_RIGHT);
        phone.press("885");
        assertEquals(3, phone.num("screenSubState"));
        phone.press('8');
        assertEquals(1, phone.num("keyHelpPage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.press("8885");
        assertEquals(4, phone.num("screenSubState"));
        // The item icons are loaded only after page 4 opens, so the test polls for them.
        phone.waitUntil("the item icons", 1000, () -> phone.get("itemIcons") != null);
        // The first SOFT_RIGHT returns to the help list, the second to the main menu.
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("screenKind", 2, 1000);
    }

    @Test
    public void settingsToggleSoundAndTheMenuMusic() throws Exception {
        phone = Phone.atMenu();
        // The menu music player exists once the menu is shown with sound on.
        phone.waitUntil("menu music", 2000, () -> phone.get("musicPlayer") != null);
        phone.press("888");
        // Settings on entry 3 open with SOFT_LEFT, and FIRE toggles sound; turning it off clears
        // the music player and turning it on builds a new one.
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("screenKind", 10, 1000);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.num("soundOn"));
        assertEquals("\u5173", phone.get("soundLabel"));
        assertNull(phone.get("musicPlayer"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("soundOn"));
        assertEquals("\u5f00", phone.get("soundLabel"));
        phone.waitUntil("music again", 2000, () -> phone.get("musicPlayer") != null);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("screenKind", 2, 1000);
    }

    @Test
    public void aboutShowsItsImageAndGoesBack() throws Exception {
        phone = Phone.atMenu();
        // Entry 4 is the about screen, 11, whose image is loaded after the screen opens.
        phone.press("8888");
        phone.press('5');
        phone.waitFor("screenKind", 11, 1000);
        phone.waitUntil("the about image", 1000, () -> phone.get("aboutImage") != null);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("screenKind", 2, 1000);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = Phone.atMenu();
        // '2' wraps the cursor from 0 to entry 5, the exit.
        phone.press('2');
        phone.press('5');
        // The MIDlet's static instance field reads null once it has ended.
        phone.waitUntil("the MIDlet to end", 2000, () -> Phone.field(phone.midlet, "instance") == null);
        assertTrue((Boolean) phone.get("quitRequested"));
        // Cleared so that the @After hook does not stop an ended MIDlet.
        phone = null;
    }
}
