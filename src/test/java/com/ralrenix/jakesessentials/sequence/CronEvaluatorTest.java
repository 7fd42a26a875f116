package com.ralrenix.jakesessentials.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class CronEvaluatorTest {
    // A Sunday.
    private static final LocalDateTime SUN = LocalDateTime.of(2024, 3, 10, 8, 40, 15);

    @Test
    void fiveFieldsMatchMinuteHourDayMonthWeekday() {
        assertTrue(CronEvaluator.matches("*/20 8-17 1,10 3 0", SUN));
        assertTrue(CronEvaluator.matches("40 8 ? * 7", SUN)); // Sunday as 7, '?' as '*'
        assertTrue(CronEvaluator.matches("10/15 * * * 1-5,0", SUN)); // 10, 25, 40, 55
        assertFalse(CronEvaluator.matches("*/15 8 * * *", SUN.withMinute(50)));
        assertFalse(CronEvaluator.matches("40 9-17 * * *", SUN));
        assertFalse(CronEvaluator.matches("40 8 * * 1-5", SUN)); // weekdays only
        assertFalse(CronEvaluator.matches("40 8 * 4 *", SUN));
        // A weekday step counts from Sunday as 0: Sunday, Tuesday, Thursday, Saturday.
        assertTrue(CronEvaluator.matches("40 8 * * */2", SUN));
        assertFalse(CronEvaluator.matches("40 8 * * */2", SUN.plusDays(1)));
    }

    @Test
    void sixAndSevenFieldsAddSecondsAndYear() {
        assertTrue(CronEvaluator.matches("15 40 8 * * ?", SUN));
        assertFalse(CronEvaluator.matches("0 40 8 * * ?", SUN));
        assertTrue(CronEvaluator.matches("15 40 8 * * ? 2024", SUN));
        assertFalse(CronEvaluator.matches("15 40 8 * * ? 2025", SUN));
    }

    @Test
    void otherFieldCountsAndZeroStepNeverMatch() {
        assertFalse(CronEvaluator.matches("40 8 * *", SUN));
        assertFalse(CronEvaluator.matches("*/0 * * * *", SUN));
        assertFalse(CronEvaluator.matches("", SUN));
    }

    @Test
    void nextRunScansFromOneSecondAfterFrom() {
        // 5 fields run at second 0, so from's own minute is past and the next match is an hour on.
        assertEquals(SUN.plusHours(1).withSecond(0), CronEvaluator.getNextRunTime("40 * * * *", SUN));
        // 5 fields step to second 0 of each following minute.
        assertEquals(LocalDateTime.of(2024, 3, 11, 0, 0), CronEvaluator.getNextRunTime("0 0 * * *", SUN));
        // 6 fields step by the second.
        assertEquals(SUN.withSecond(30), CronEvaluator.getNextRunTime("30 * * * * ?", SUN));
        // Nothing within 366 days.
        assertNull(CronEvaluator.getNextRunTime("0 0 30 2 *", SUN));
    }
}
