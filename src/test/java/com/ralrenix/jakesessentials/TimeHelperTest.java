/*
 * Checks TimeHelper's conversion of number-plus-unit text into milliseconds, and its formatting of
 * milliseconds back into day, hour, minute and second text.
 */
package com.ralrenix.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeHelperTest {

    @Test
    void parsesEachUnit() {
        assertEquals(30000L, TimeHelper.parseTimeToMs("30s"));
        assertEquals(300000L, TimeHelper.parseTimeToMs("5m"));
        assertEquals(7200000L, TimeHelper.parseTimeToMs("2h"));
        // An uppercase unit letter is accepted.
        assertEquals(345600000L, TimeHelper.parseTimeToMs("4D"));
        // A year counts as 365 days: 365 × 86,400,000 ms = 31,536,000,000.
        assertEquals(31536000000L, TimeHelper.parseTimeToMs("1y"));
        assertEquals(0L, TimeHelper.parseTimeToMs("0m"));
    }

    @Test
    void unreadableInputIsNegative() {
        // Every unreadable input gives -1: null, empty, unit only, no unit, unknown unit,
        // negative, non-digit and decimal.
        for (String bad : new String[] {null, "", "m", "90", "5w", "-5m", "xm", "1.5h"}) {
            assertEquals(-1L, TimeHelper.parseTimeToMs(bad), String.valueOf(bad));
        }
    }

    @Test
    void formatsLeavingOutZeroParts() {
        // 93,784,000 ms = 86,400,000 + 7,200,000 + 180,000 + 4,000, which is 1d 2h 3m 4s.
        assertEquals("1d 2h 3m 4s", TimeHelper.formatRemainingTime(93784000L));
        assertEquals("2h", TimeHelper.formatRemainingTime(7200000L));
        // 3,605,999 ms is 3,600,000 plus 5,999. The leftover 999 ms is dropped, and zero minutes
        // are left out.
        assertEquals("1h 5s", TimeHelper.formatRemainingTime(3605999L));
        assertEquals("0s", TimeHelper.formatRemainingTime(999L));
        assertEquals("0s", TimeHelper.formatRemainingTime(-5000L));
    }
}
