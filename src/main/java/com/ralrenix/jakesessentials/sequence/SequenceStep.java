/*
 * Holds one sequence step as a type string plus either a command action or a delay in seconds,
 * with factories for both kinds and getters that tolerate nulls.
 */
package com.ralrenix.jakesessentials.sequence;

public class SequenceStep {
    private String type; // "command" or "delay"
    private String action; // command string for "command" type
    private int seconds; // delay seconds for "delay" type

    public SequenceStep() {
    }

    public SequenceStep(String type, String action, int seconds) {
        this.type = type;
        this.action = action;
        this.seconds = seconds;
    }

    public static SequenceStep command(String action) {
        return new SequenceStep("command", action, 0);
    }

    public static SequenceStep delay(int seconds) {
        return new SequenceStep("delay", null, seconds);
    }

    public String getType() {
        // A missing type reads as "command", and case is folded, so "DELAY" counts as a delay.
        return type != null ? type.toLowerCase() : "command";
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action != null ? action : "";
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public boolean isDelay() {
        String t = getType();
        // Accepts delay, wait and sleep as synonyms; any other type is a command step.
        return t.equals("delay") || t.equals("wait") || t.equals("sleep");
    }
}
