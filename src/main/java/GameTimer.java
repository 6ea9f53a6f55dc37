/**
 * Keeps fourteen countdown slots, each an absolute expiry time in milliseconds plus an active
 * flag. start arms a slot for duration milliseconds from now. isRunning reports whether the slot
 * is armed and not yet past its expiry, clearing the flag once it has expired. reset disarms every
 * slot.
 */
public class GameTimer {
    public static final byte timerSlot0 = 0;
    public static final byte timerSlot1 = 1;
    public static final byte timerSlot2 = 2;
    public static final byte timerSlot3 = 3;
    public static final byte timerSlot4 = 4;
    public static final byte timerSlot5 = 5;
    public static final byte timerSlot6 = 6;
    public static final byte timerSlot7 = 7;
    public static final byte timerSlot8 = 8;
    public static final byte timerSlot9 = 9;
    public static final byte timerSlot10 = 10;
    public static final byte timerSlot11 = 11;
    public static final byte timerSlot12 = 12;
    public static final byte timerSlot13 = 13;
    public static final byte slotCount = 14;
    public long[] expiryTimes;
    public boolean[] activeSlots;
    
    public GameTimer() {
        this.expiryTimes = null;
        this.activeSlots = null;
        reset();
    }
    
    public boolean isRunning(byte slotId) {
        // Ids 14 and above are ignored here and in start.
        if (slotId >= slotCount) {
            return false;
        }
        if (!this.activeSlots[slotId]) {
            return false;
        }
        // The test is strictly greater, so a slot started at 1000 for 500 still runs at 1500 and
        // stops at 1501.
        if (System.currentTimeMillis() > this.expiryTimes[slotId]) {
            this.activeSlots[slotId] = false;
            return false;
        }
        return true;
    }
    
    public void start(byte slotId, long duration) {
        if (slotId >= slotCount) {
            return;
        }
        this.expiryTimes[slotId] = System.currentTimeMillis() + duration;
        this.activeSlots[slotId] = true;
    }
    
    public void reset() {
        // New arrays replace the old ones, so an array reference read earlier no longer follows
        // the timer.
        this.expiryTimes = new long[slotCount];
        this.activeSlots = new boolean[slotCount];
        for (byte i = 0; i < slotCount; ++i) {
            this.expiryTimes[i] = 0L;
            this.activeSlots[i] = false;
        }
    }
}
