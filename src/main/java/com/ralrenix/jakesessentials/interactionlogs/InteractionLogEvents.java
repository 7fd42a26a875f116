/*
 * Logs player interactions on the server side from Forge events to InteractionLogManager: block
 * breaks with any block entity data, block placements, kills of living entities by players, and
 * item changes in containers. Container changes are found by copying the non-player-inventory
 * slots when a menu opens, keyed by player UUID in a shared concurrent map. On close, the same
 * slots are compared with that copy, so a close only produces logs if an open event stored a
 * snapshot first. When a player listed in InteractionLogCommand.inspectorModePlayers right- or
 * left-clicks a block, the interaction is cancelled. Instead, logs for that position and the
 * player's stored radius are sent to them in chat.
 */
package com.ralrenix.jakesessentials.interactionlogs;

import com.ralrenix.jakesessentials.commands.staffhelper.InteractionLogCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jakesessentials", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class InteractionLogEvents {

    /**
     * Holds at most one pending snapshot per player. Opening another menu replaces it, and closing
     * removes it so it is compared only once.
     */
    private static final Map<UUID, Map<Integer, ItemStack>> containerSnapshots = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // Ignore events without a player or on the client side
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        BlockPos pos = event.getPos();
        // Cast the LevelAccessor to Level
        Level level = (Level) event.getLevel();
        BlockState state = event.getState();

        // Try to get block entity data
        CompoundTag nbtData = null;
        // The block entity data is read before logging, so the log keeps what the broken block
        // held. Blocks without a block entity are logged with null.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity != null) {
            nbtData = blockEntity.m_187480_();
        }

        InteractionLogManager.logBlockAction(player, pos, level, state.m_60734_(), "BLOCK_BREAK", nbtData);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by entities that are not players are skipped.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) {
            return;
        }

        BlockPos pos = event.getPos();
        // Cast the LevelAccessor to Level
        Level level = (Level) event.getLevel();
        BlockState state = event.getPlacedBlock();

        // No NBT data is logged for placed blocks
        InteractionLogManager.logBlockAction(player, pos, level, state.m_60734_(), "BLOCK_PLACE", null);
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;

        // Covers the menu's f_38839_ slots except those of the player's own inventory, so moving
        // items between the two logs only the container side. Stacks are copied so later changes
        // to the live slots cannot alter the snapshot.
        Map<Integer, ItemStack> snapshot = new HashMap<>();
        for (int i = 0; i < event.getContainer().f_38839_.size(); i++) {
            ItemStack stack = event.getContainer().f_38839_.get(i).m_7993_();
            if (!stack.m_41619_() && event.getContainer().f_38839_.get(i).f_40218_ != player.m_150109_()) {
                snapshot.put(i, stack.m_41777_()); // Store a copy
            }
        }
        // Overwrites any earlier snapshot for this player without logging it.
        containerSnapshots.put(player.m_20148_(), snapshot);
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;

        UUID uuid = player.m_20148_();
        // Removing rather than reading means a second close event for the same opening finds
        // nothing and logs nothing.
        Map<Integer, ItemStack> oldSnapshot = containerSnapshots.remove(uuid);
        if (oldSnapshot == null) return; // No opening snapshot found

        Map<Integer, ItemStack> newSnapshot = new HashMap<>();
        for (int i = 0; i < event.getContainer().f_38839_.size(); i++) {
            ItemStack stack = event.getContainer().f_38839_.get(i).m_7993_();
            // Uses the same filter as the open snapshot, so slot indices in both maps refer to the
            // same menu slots.
            if (!stack.m_41619_() && event.getContainer().f_38839_.get(i).f_40218_ != player.m_150109_()) {
                newSnapshot.put(i, stack.m_41777_());
            }
        }

        // Item transactions are recorded at the player's position, not the container's.
        BlockPos playerPos = player.m_20183_();
        Level level = player.m_9236_();

        // Compare inventories
        for (Map.Entry<Integer, ItemStack> entry : oldSnapshot.entrySet()) {
            int slot = entry.getKey();
            ItemStack oldItem = entry.getValue();
            ItemStack newItem = newSnapshot.get(slot);

            // The slot held items at open and is empty now, so the whole original stack is logged
            // as taken.
            if (newItem == null || newItem.m_41619_()) {
                // Item fully removed
                InteractionLogManager.logItemTransaction(player, playerPos, level, oldItem, "ITEM_TAKE");
            } else if (!ItemStack.m_150942_(oldItem, newItem)) {
                // Item changed (e.g., swapped)
                InteractionLogManager.logItemTransaction(player, playerPos, level, oldItem, "ITEM_TAKE");
                // When m_150942_ reports the stacks differ, it is treated as a swap: the old stack
                // is logged as taken and the new one as added.
                InteractionLogManager.logItemTransaction(player, playerPos, level, newItem, "ITEM_ADD");
            } else if (oldItem.m_41613_() > newItem.m_41613_()) {
                // Quantity decreased
                ItemStack taken = oldItem.m_41777_();
                // The difference is logged on a copy of the old stack. For example, 64 at open and
                // 40 at close logs a stack of 24 as ITEM_TAKE.
                taken.m_41764_(oldItem.m_41613_() - newItem.m_41613_());
                InteractionLogManager.logItemTransaction(player, playerPos, level, taken, "ITEM_TAKE");
            } else if (newItem.m_41613_() > oldItem.m_41613_()) {
                // Quantity increased
                ItemStack added = newItem.m_41777_();
                // For example, 10 at open and 16 at close logs a stack of 6 as ITEM_ADD. Equal
                // counts log nothing, so items taken and put back in one session leave no record.
                added.m_41764_(newItem.m_41613_() - oldItem.m_41613_());
                InteractionLogManager.logItemTransaction(player, playerPos, level, added, "ITEM_ADD");
            }
        }

        // Check for newly added items
        for (Map.Entry<Integer, ItemStack> entry : newSnapshot.entrySet()) {
            int slot = entry.getKey();
            ItemStack newItem = entry.getValue();
            // Only slots that were empty at open are handled here. Slots present in both maps were
            // already compared in the first loop.
            if (!oldSnapshot.containsKey(slot)) {
                // Item newly added to an empty slot
                InteractionLogManager.logItemTransaction(player, playerPos, level, newItem, "ITEM_ADD");
            }
        }
    }

    @SubscribeEvent
    public static void onMobKill(LivingDeathEvent event) {
        // Ignore client side or non-player kills
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        // Only deaths whose source's m_7639_ is a player are logged. Other kills are ignored.
        if (event.getSource().m_7639_() instanceof Player player) {
            LivingEntity victim = event.getEntity();
            // Use custom name if available, otherwise use the entity's type key
            String mobName = victim.m_8077_()
                    ? victim.m_7770_().getString()
                    : BuiltInRegistries.f_256780_.m_7981_(victim.m_6095_()).toString();
            // The kill is recorded at the victim's position and level, not the killer's.
            InteractionLogManager.logMobKill(player, victim.m_20183_(), victim.m_9236_(), mobName);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return; // Server-side only

        Player player = event.getEntity();
        // The map's value for the player is the search radius, so membership alone switches the
        // click from a normal interaction to a log lookup.
        if (InteractionLogCommand.inspectorModePlayers.containsKey(player.m_20148_())) {
            event.setCanceled(true); // Cancel block interaction

            int radius = InteractionLogCommand.inspectorModePlayers.get(player.m_20148_());
            BlockPos pos = event.getPos();
            // The dimension is identified by the string form of the level key's m_135782_, which
            // is the form passed to the lookup.
            String dim = event.getLevel().m_46472_().m_135782_().toString();

            // The trailing 0 and 20 are passed to the manager unchanged.
            List<String> logs = InteractionLogManager.getLogsForLocationRadius(dim, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), radius, 0, 20);

            if (logs.isEmpty()) {
                // The radius suffix is shown only when the radius is above zero. For example,
                // radius 0 prints just the coordinates.
                player.m_5661_(Component.m_237113_("§cNo logs found for " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + (radius > 0 ? " (Radius: " + radius + ")" : "")), false);
            } else {
                // A header line is sent first, then each log entry as its own chat message.
                player.m_5661_(Component.m_237113_("§a--- Logs for " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + (radius > 0 ? " (Radius: " + radius + ")" : "") + " ---"), false);
                for (String log : logs) {
                    player.m_5661_(Component.m_237113_(log), false);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_()) return; // Server-side only

        Player player = event.getEntity();
        // Mirrors onRightClickBlock. Cancelling here stops a player in inspector mode from
        // breaking the clicked block.
        if (InteractionLogCommand.inspectorModePlayers.containsKey(player.m_20148_())) {
            event.setCanceled(true); // Cancel block interaction (breaking)

            int radius = InteractionLogCommand.inspectorModePlayers.get(player.m_20148_());
            BlockPos pos = event.getPos();
            String dim = event.getLevel().m_46472_().m_135782_().toString();

            List<String> logs = InteractionLogManager.getLogsForLocationRadius(dim, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), radius, 0, 20);

            if (logs.isEmpty()) {
                player.m_5661_(Component.m_237113_("§cNo logs found for " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + (radius > 0 ? " (Radius: " + radius + ")" : "")), false);
            } else {
                player.m_5661_(Component.m_237113_("§a--- Logs for " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + (radius > 0 ? " (Radius: " + radius + ")" : "") + " ---"), false);
                for (String log : logs) {
                    player.m_5661_(Component.m_237113_(log), false);
                }
            }
        }
    }
}
