/*
 * Launches the emulator, takes the game's canvas from the MIDlet's canvas field, and gives tests
 * three kinds of access to the running game. Key events go through the MIDlet's display access,
 * with fixed pauses so the game loop sees each one. Fields are read and written by reflection,
 * searching up the class chain, and canvas methods are queued on the display's serial thread.
 * waitFor and waitUntil poll every 20 ms until a value or check holds or a deadline passes, which
 * is how tests follow the game's own timing. The constructor is private, so only start and atMenu
 * build a Phone.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless phone, under the emulator's own MIDlet class loader,
 * and plays it: keys go in through the phone's display, the game is read through reflection.
 */
public class Phone {
    /**
     * Negative codes for the arrow, fire and soft keys; digit keys are sent as their characters,
     * e.g. '5' as 53.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final MIDlet midlet;
    /**
     * Read once when the Phone is built; each get, num, set and call without a target acts on it.
     */
    public final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = field(midlet, "canvas");
    }

    public static Phone start() throws Exception {
        // Recorded first so that a MIDlet left over from an earlier test is not taken for the new
        // one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Runs GameMidlet headless on a 240 by 320 screen.
        Headless.main(new String[] {"--quiet", "--resizableDevice", "240", "320", "GameMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before || !midlet.getClass().getName().equals("GameMidlet")) {
            throw new IllegalStateException("GameMidlet did not start");
        }
        return new Phone(midlet);
    }

    /** Starts the game and skips to the main menu. */
    public static Phone atMenu() throws Exception {
        Phone phone = start();
        // Waits up to 15 seconds for the logo screen 0, then key '1' leaves it for the main menu,
        // screen 2.
        phone.waitFor("screenKind", 0, 15000);
        phone.press('1');
        phone.waitFor("screenKind", 2, 5000);
        return phone;
    }

    /**
     * Sets the game's quitRequested flag and waits 100 ms for the game to see it.
     */
    public void stop() throws Exception {
        set("quitRequested", true);
        Thread.sleep(100);
    }

    /**
     * Each press takes about 240 ms in all (120 held, 60 after release in hold, 60 here), so
     * "8885" takes about a second.
     */
    public void press(int key) throws InterruptedException {
        hold(key, 120);
        Thread.sleep(60);
    }

    /**
     * Sends each character as its key code, one press after another.
     */
    public void press(String keys) throws InterruptedException {
        for (char key : keys.toCharArray()) {
            press((int) key);
        }
    }

    /**
     * Leaves the key pressed until up is called; the 120 ms lets the game act on it, so tests can
     * check the held state before releasing.
     */
    public void down(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        Thread.sleep(120);
    }

    public void up(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        Thread.sleep(60);
    }

    /** Moves the open dialog on, one key press for each of its lines. */
    public void readDialog(int key) throws Exception {
        for (int i = num("talkLineCount"); i > 0; i--) {
            press(key);
        }
    }

    /** Holds a key down for some time, as a player walking does. */
    public void hold(int key, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        // The release is sent only while the MIDlet's context still exists, since a press such as
        // choosing exit can end the MIDlet while the key is held.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        }
        Thread.sleep(60);
    }

    public Object get(String name) throws Exception {
        return field(canvas, name);
    }

    /**
     * Any numeric field type works, since the value is read as a Number, e.g. a byte field gives
     * its int value.
     */
    public int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public Object get(Object target, String name) throws Exception {
        return field(target, name);
    }

    public int num(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        set(canvas, name, value);
    }

    /**
     * Field.set unboxes and widens but does not narrow, so a byte field must be given a Byte, e.g.
     * (byte) 1.
     */
    public void set(Object target, String name, Object value) throws Exception {
        find(target.getClass(), name).set(target, value);
    }

    /** Calls a method of the canvas on the phone's event thread, between two paints, as a key would. */
    public Object call(String name, Object... args) throws Exception {
        for (Method method : canvas.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object[] result = new Object[2];
                CountDownLatch done = new CountDownLatch(1);
                // Runs the call on the display's event thread, between paints, and stores either
                // its return value or the exception it threw.
                Display.getDisplay(midlet).callSerially(() -> {
                    try {
                        result[0] = method.invoke(canvas, args);
                    } catch (Exception e) {
                        result[1] = e;
                    }
                    done.countDown();
                });
                // Waits at most 5 seconds; if the call has not finished by then, it returns
                // whatever result holds at that moment.
                done.await(5, TimeUnit.SECONDS);
                if (result[1] != null) {
                    throw (Exception) result[1];
                }
                return result[0];
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Polls every 20 ms; on timeout it re-reads the field for the message, e.g. "screenKind is 3,
     * not 2".
     */
    public void waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + num(name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Allows checks written as lambdas to throw the checked exceptions of reflection.
     */
    public interface Check {
        boolean holds() throws Exception;
    }

    public void waitUntil(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Also used by tests directly, e.g. to read the MIDlet's static instance field.
     */
    static Object field(Object target, String name) throws Exception {
        return find(target.getClass(), name).get(target);
    }

    /**
     * Walks from the object's class up through its superclasses, so inherited fields are found;
     * the class nearest the object wins when a name is declared twice.
     */
    static Field find(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Opens private fields for get and set.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
