package com.ralrenix.jakesessentials.sequence;

/**
 * One entry of schedules.json: runs the sequence sequenceId whenever cron matches.
 */
public class SequenceSchedule {
    private String id;
    private String sequenceId;
    private String cron;
    private boolean paused;
    private String lastRunMinuteKey; // minute of the last run, "yyyy-MM-dd-HH-mm"; null before the first

    /**
     * No-argument constructor used by Gson when loading schedules.json.
     */
    public SequenceSchedule() {
    }

    public SequenceSchedule(String id, String sequenceId, String cron, boolean paused) {
        this.id = id;
        this.sequenceId = sequenceId;
        this.cron = cron;
        this.paused = paused;
    }

    public String getId() {
        return id;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public String getCron() {
        return cron;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getLastRunMinuteKey() {
        return lastRunMinuteKey;
    }

    public void setLastRunMinuteKey(String lastRunMinuteKey) {
        this.lastRunMinuteKey = lastRunMinuteKey;
    }
}
