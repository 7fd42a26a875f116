package com.ralrenix.jakesessentials.sequence;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * Stateless cron matcher. Field values are compared as numbers only, so month and weekday names
 * never match.
 */
public class CronEvaluator {
    /**
     * Evaluates if the given cron expression matches the current server time.
     * Supports standard Linux 5-field or Quartz 6-field/7-field cron expressions.
     *
     * @param cronExpression The cron expression to match.
     * @param dateTime The local server date and time.
     * @return True if matches, false otherwise.
     */
    public static boolean matches(String cronExpression, LocalDateTime dateTime) {
        if (cronExpression == null || cronExpression.trim().isEmpty()) return false;

        // Normalize expression
        String cleanCron = cronExpression.trim().replaceAll("\\?", "*"); // Handle Quartz '?' placeholders
        // Fields are split on runs of whitespace, so extra spaces are tolerated. The field count
        // alone decides the format.
        String[] fields = cleanCron.split("\\s+");

        int sec = dateTime.getSecond();
        int minute = dateTime.getMinute();
        int hour = dateTime.getHour();
        int dayOfMonth = dateTime.getDayOfMonth();
        int month = dateTime.getMonthValue(); // 1-12
        // Monday is 1 and Sunday is 7; matchesDayOfWeekField also accepts Sunday as 0.
        int dayOfWeek = dateTime.getDayOfWeek().getValue(); // 1-7 (1=Monday, 7=Sunday)
        int year = dateTime.getYear();

        // Determine which style of cron expression this is
        if (fields.length == 5) {
            // Linux style: minute hour dayOfMonth month dayOfWeek
            return matchesField(fields[0], minute, 0, 59) && // minute
                   matchesField(fields[1], hour, 0, 23) && // hour
                   matchesField(fields[2], dayOfMonth, 1, 31) && // dayOfMonth
                   matchesField(fields[3], month, 1, 12) && // month
                   matchesDayOfWeekField(fields[4], dayOfWeek); // dayOfWeek
        } else if (fields.length == 6 || fields.length == 7) {
            // Quartz style: second minute hour dayOfMonth month dayOfWeek [year]
            boolean matches = matchesField(fields[0], sec, 0, 59) &&
                              matchesField(fields[1], minute, 0, 59) &&
                              matchesField(fields[2], hour, 0, 23) &&
                              matchesField(fields[3], dayOfMonth, 1, 31) &&
                              matchesField(fields[4], month, 1, 12) &&
                              matchesDayOfWeekField(fields[5], dayOfWeek);
            if (fields.length == 7) {
                matches = matches && matchesField(fields[6], year, 1970, 2099);
            }
            return matches;
        }

        // Any other field count never matches, so getNextRunTime scans its whole window and
        // returns null.
        return false;
    }

    private static boolean matchesField(String field, int val, int min, int max) {
        if (field.equals("*") || field.equals("?")) return true;

        // Handle step division (e.g. */5 or 10/15)
        if (field.contains("/")) {
            String[] parts = field.split("/");
            if (parts.length == 2) {
                try {
                    int start = (!parts[0].equals("*") && !parts[0].equals("?")) ? Integer.parseInt(parts[0].trim()) : min;
                    int step = Integer.parseInt(parts[1].trim());
                    // Rejects a zero step, which would divide by zero, and negative steps.
                    if (step <= 0) return false;
                    return (val >= start) && ((val - start) % step == 0);
                } catch (NumberFormatException ignored) {
                    return false;
                }
            }
        }

        // Handle comma-separated lists (e.g. 1,5,10,15)
        if (field.contains(",")) {
            String[] parts = field.split(",");
            for (String part : parts) {
                // Each element goes through the full check again, so "1-5,10" matches 3 and 10.
                if (matchesField(part.trim(), val, min, max)) return true;
            }
            return false;
        }

        // Handle ranges (e.g. 2-7)
        if (field.contains("-")) {
            String[] parts = field.split("-");
            if (parts.length == 2) {
                try {
                    int start = Integer.parseInt(parts[0].trim());
                    int end = Integer.parseInt(parts[1].trim());
                    // Ranges include both ends.
                    return val >= start && val <= end;
                } catch (NumberFormatException ignored) {
                    return false;
                }
            }
        }

        // Direct match
        try {
            int target = Integer.parseInt(field);
            return val == target;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Tries both weekday numberings. Sunday matches "0" or "7", and Monday to Saturday are 1 to 6
     * in both, so "1-5" is always Monday to Friday. A step counts in the 0-6 numbering alone, so
     * a step of 2 from the wildcard is Sunday, Tuesday, Thursday and Saturday.
     */
    private static boolean matchesDayOfWeekField(String field, int dayOfWeek1To7) {
        if (field.equals("*") || field.equals("?")) return true;

        // Support both 0-6 (Sunday 0, where Monday is 1) and 1-7
        int dayOfWeek0To6 = (dayOfWeek1To7 == 7) ? 0 : dayOfWeek1To7;

        // The two numberings step from different days, and together they would match every day
        if (field.contains("/")) return matchesField(field, dayOfWeek0To6, 0, 6);

        // Try match 1-7
        if (matchesField(field, dayOfWeek1To7, 1, 7)) return true;

        // Try match 0-6
        if (matchesField(field, dayOfWeek0To6, 0, 6)) return true;

        return false;
    }

    /**
     * Calculates the next run time after the given "from" time,
     * scanning forward (per minute for 5-field, per second otherwise) for up to 366 days.
     *
     * @param cronExpression The cron expression.
     * @param from The start time to search after.
     * @return The next matching time, or null if no match within 366 days.
     */
    public static LocalDateTime getNextRunTime(String cronExpression, LocalDateTime from) {
        if (cronExpression == null || cronExpression.trim().isEmpty()) return null;

        // We start checking 1 second after 'from'; a 5-field expression runs at second 0, so its
        // first candidate is the start of the next minute.
        LocalDateTime cursor = cronExpression.trim().split("\\s+").length == 5
                ? from.plusMinutes(1).withSecond(0).withNano(0) : from.plusSeconds(1).withNano(0);
        // The window is measured from 'from', not from the cursor.
        LocalDateTime maxLimit = from.plusDays(366);

        // The worst case is 366 × 1440 = 527,040 checks for 5 fields, or 366 × 86,400 = 31,622,400
        // checks for 6 or 7 fields. Each check parses the expression again.
        while (cursor.isBefore(maxLimit)) {
            if (matches(cronExpression, cursor)) {
                return cursor;
            }

            // If the cron expression is not a seconds-level cron,
            // we can jump ahead to the next minute mark.
            String cleanCron = cronExpression.trim().replaceAll("\\?", "*");
            String[] fields = cleanCron.split("\\s+");

            // A 5-field cursor steps to second 0 of each following minute.
            if (fields.length == 5) {
                // Minute-level precision. Advance to next minute start.
                cursor = cursor.plusMinutes(1).withSecond(0);
            } else {
                // Second-level precision. Advance 1 second.
                cursor = cursor.plusSeconds(1);
            }
        }

        return null; // No match found in the search window
    }

    /**
     * Formats a duration until the next run into a human-readable string:
     * e.g. "61 Days 14 Hours 22 Mins 5 Seconds"
     */
    public static String formatDurationUntilNextRun(String cronExpression, LocalDateTime now) {
        LocalDateTime next = getNextRunTime(cronExpression, now);
        if (next == null) return "Unknown / No upcoming run";

        Duration duration = Duration.between(now, next);
        long totalSeconds = duration.getSeconds();

        if (totalSeconds < 0) totalSeconds = 0;

        // Example: 90,061 s gives 1 day (86,400), 1 hour, 1 minute and 1 second. Smaller units
        // always print once a larger one does, so 3,600 s gives "1 Hours 0 Mins 0 Seconds".
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append(" Days ");
        if (hours > 0 || days > 0) sb.append(hours).append(" Hours ");
        if (minutes > 0 || hours > 0 || days > 0) sb.append(minutes).append(" Mins ");
        sb.append(seconds).append(" Seconds");

        return sb.toString().trim();
    }
}
