package com.ralrenix.jakesessentials.sequence;

import java.util.List;

/**
 * One sequence file: its id, a description for listings, the permission node to run it and the
 * steps in order.
 */
public class SequenceDefinition {
    private String id;
    private String description;
    private String permission;
    private List<SequenceStep> steps;

    /**
     * No-argument constructor used by Gson when loading a sequence file.
     */
    public SequenceDefinition() {
    }

    public SequenceDefinition(String id, String description, String permission, List<SequenceStep> steps) {
        this.id = id;
        this.description = description;
        this.permission = permission;
        this.steps = steps;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getPermission() {
        return permission;
    }

    public List<SequenceStep> getSteps() {
        return steps;
    }
}
