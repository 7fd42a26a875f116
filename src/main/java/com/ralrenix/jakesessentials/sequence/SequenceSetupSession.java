/*
 * Collects an ordered list of command and delay steps for one player's sequence, keyed by the
 * player's UUID and a sequence id, and renders that list as a chat menu. addCommandStep and
 * addDelayStep append to the shared step list in call order. sendSummaryMenu reads the same list
 * to build numbered lines, then a row of clickable buttons that suggest or run the /sequence setup
 * subcommands. getSteps hands out the live list, so changes made through it show up in the next
 * menu.
 */
package com.ralrenix.jakesessentials.sequence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public class SequenceSetupSession {
    private final UUID playerUuid;
    private final String sequenceId;
    /**
     * Order matters: the step at index i is shown as step i+1, and steps keep the order they were
     * added in.
     */
    private final List<SequenceStep> steps = new ArrayList<>();

    public SequenceSetupSession(UUID playerUuid, String sequenceId) {
        this.playerUuid = playerUuid;
        this.sequenceId = sequenceId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    /**
     * Returns the field itself, not a copy, so callers read and change the same list the menu
     * prints.
     */
    public List<SequenceStep> getSteps() {
        return steps;
    }

    /**
     * Strips one leading slash, so "/say hi" is stored as "say hi", and the menu adds the slash
     * back when showing it. Only the first slash goes, so "//x" is stored as "/x". A null argument
     * throws at startsWith.
     */
    public void addCommandStep(String commandAction) {
        if (commandAction.startsWith("/")) {
            commandAction = commandAction.substring(1);
        }
        steps.add(SequenceStep.command(commandAction));
    }

    /**
     * Seconds is not checked, so zero or negative values are stored as given.
     */
    public void addDelayStep(int seconds) {
        steps.add(SequenceStep.delay(seconds));
    }

    public void sendSummaryMenu(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("========================================").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.m_213846_(Component.m_237113_("   Sequence Builder: ").m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(sequenceId).m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)));
        player.m_213846_(Component.m_237113_("----------------------------------------").m_130940_(ChatFormatting.GRAY));

        if (steps.isEmpty()) {
            player.m_213846_(Component.m_237113_("No steps added yet.").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        } else {
            // Numbering is 1-based for display: the third step prints as "  3. ".
            for (int i = 0; i < steps.size(); i++) {
                SequenceStep step = steps.get(i);
                MutableComponent stepText = Component.m_237113_("  " + (i + 1) + ". ").m_130940_(ChatFormatting.GRAY);
                // Steps whose type is delay, wait or sleep show their seconds. Every other step is
                // shown as a command with its leading slash restored.
                if (step.isDelay()) {
                    stepText.m_7220_(Component.m_237113_("[WAIT] ").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD))
                            .m_7220_(Component.m_237113_(step.getSeconds() + " seconds").m_130940_(ChatFormatting.WHITE));
                } else {
                    stepText.m_7220_(Component.m_237113_("[EXEC] ").m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD))
                            .m_7220_(Component.m_237113_("/" + step.getAction()).m_130940_(ChatFormatting.WHITE));
                }
                player.m_213846_(stepText);
            }
        }

        player.m_213846_(Component.m_237113_("----------------------------------------").m_130940_(ChatFormatting.GRAY));

        // An empty root, so the four buttons are appended as siblings and go to the player as a
        // single line.
        MutableComponent actions = Component.m_237113_("");

        // SUGGEST_COMMAND only fills the chat input with a prefix ending in a space, so the player
        // types the argument next. Save and cancel use RUN_COMMAND and act at once.
        MutableComponent addCmdBtn = Component.m_237113_("[+ Add Command] ")
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)
                .m_130938_(style -> style
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/sequence setup addstep command "))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to auto-fill command step input with Minecraft auto-completion"))));

        MutableComponent addDelayBtn = Component.m_237113_("[+ Add Delay] ")
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD)
                .m_130938_(style -> style
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/sequence setup addstep delay "))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to auto-fill delay step input in seconds"))));

        MutableComponent saveBtn = Component.m_237113_("[✔ Save] ")
                .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD)
                .m_130938_(style -> style
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sequence setup save"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to compile and save sequence JSON"))));

        MutableComponent cancelBtn = Component.m_237113_("[✖ Cancel]")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)
                .m_130938_(style -> style
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sequence setup cancel"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to cancel setup session"))));

        actions.m_7220_(addCmdBtn).m_7220_(addDelayBtn).m_7220_(saveBtn).m_7220_(cancelBtn);
        player.m_213846_(actions);

        player.m_213846_(Component.m_237113_("========================================").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }
}
