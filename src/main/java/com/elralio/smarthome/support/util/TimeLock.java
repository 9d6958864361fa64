/*
 * Debounces repeated actions: lock() stores the current elapsedRealtime, and isLock() reports true
 * until lockTime milliseconds have passed, then clears the stored time.
 */
package com.elralio.smarthome.support.util;

import android.os.SystemClock;

/**
 * 防止重复点击：lock() 之后的一段时间内 isLock() 返回 true，时间过后自动解锁。
 */
public class TimeLock {

    /**
     * 默认锁定时长 500ms
     */
    public static final long DEFAULT_LOCK_TIME = 500;

    private final long lockTime;
    /**
     * -1 marks unlocked; elapsedRealtime() is never negative, so a real stamp is never mistaken
     * for it.
     */
    private long lockStart = -1;

    public TimeLock() {
        this(DEFAULT_LOCK_TIME);
    }

    public TimeLock(long lockTime) {
        this.lockTime = lockTime;
    }

    public void lock() {
        // elapsedRealtime() keeps counting in deep sleep and ignores wall-clock changes.
        lockStart = SystemClock.elapsedRealtime();
    }

    public boolean isLock() {
        if (lockStart < 0) {
            return false;
        }
        if (SystemClock.elapsedRealtime() - lockStart < lockTime) {
            return true;
        }
        // With 500 ms: lock at 10000, isLock() at 10499 is true, at 10500 it is false and the
        // stamp is cleared.
        lockStart = -1;
        return false;
    }
}
