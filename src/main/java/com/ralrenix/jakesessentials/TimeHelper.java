package com.ralrenix.jakesessentials;

public class TimeHelper {

    /**
     * Turns a duration such as "30s", "5m", "2h", "4d" or "1y" into milliseconds. A year counts as
     * 365 days, and the unit letter is case-insensitive. Anything else, including a bare number, a
     * negative number or an unknown unit, gives -1, which callers reject. "0m" gives 0.
     */
    public static long parseTimeToMs(String timeStr) {
        if (timeStr == null || timeStr.length() < 2) return -1L;
        long unitMs = switch (Character.toLowerCase(timeStr.charAt(timeStr.length() - 1))) {
            case 's' -> 1000L;
            case 'm' -> 60000L;
            case 'h' -> 3600000L;
            case 'd' -> 86400000L;
            case 'y' -> 365L * 86400000L;
            default -> -1L;
        };
        try {
            long value = Long.parseLong(timeStr.substring(0, timeStr.length() - 1));
            return (unitMs < 0 || value < 0) ? -1L : value * unitMs;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Formats milliseconds as days, hours, minutes and seconds, leaving out zero parts, e.g.
     * 93,784,000 ms gives "1d 2h 3m 4s" and 7,200,000 ms gives "2h". Anything under one second,
     * including 0 and negative values, gives "0s".
     */
    public static String formatRemainingTime(long ms) {
        long totalSeconds = ms / 1000L;
        if (totalSeconds <= 0) return "0s";
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (seconds > 0) sb.append(seconds).append("s");
        return sb.toString().trim();
    }
}
