package com.ralrenix.jakesessentials;

import com.ralrenix.jakesessentials.commands.JakesEssentialsCommand;
import com.ralrenix.jakesessentials.commands.MsgCommand;
import com.ralrenix.jakesessentials.commands.RulesCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.DeathHistoryCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.HomeCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.InteractionLogCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.NicknameCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.PlayerWarpCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.StaffHelperCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.WarpCommand;
import com.ralrenix.jakesessentials.deathhistory.DeathHistoryManager;
import com.ralrenix.jakesessentials.interactionlogs.InteractionLogManager;
import com.ralrenix.jakesessentials.logging.AuditLogger;
import com.ralrenix.jakesessentials.marriage.MarriageCommand;
import com.ralrenix.jakesessentials.marriage.MarriageManager;
import com.ralrenix.jakesessentials.messagespy.MessageSpyCommand;
import com.ralrenix.jakesessentials.party.Party;
import com.ralrenix.jakesessentials.party.PartyCommand;
import com.ralrenix.jakesessentials.party.PartyManager;
import com.ralrenix.jakesessentials.sequence.SequenceManager;
import com.ralrenix.jakesessentials.sequence.SequenceScheduler;
import com.ralrenix.jakesessentials.util.WarmupCooldownManager;
import com.ralrenix.jakesessentials.xray.XRayManager;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main mod class for Jakes Essentials.
 *
 * Responsible for:
 * 1. Registering event listeners on mod construction.
 * 2. Initializing persistent data on server start.
 * 3. Registering all commands.
 * 4. Managing player join/logout events.
 * 5. Handling vanish mode logic.
 * 6. Managing configuration registration.
 * 7. Chat formatting and moderation hooks.
 */
@Mod(JakesEssentials.MODID)
public class JakesEssentials {
    
    public static final String MODID = "jakesessentials";
    public static final Logger LOGGER = LogManager.getLogger();

    public JakesEssentials() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Register configurations
        StaffHelperConfig.register();
        MessageConfig.register();
        LoggingConfig.register();

        modEventBus.addListener(this::setup);
        
        // Register this class for Forge event handling
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(SequenceManager.class);
        MinecraftForge.EVENT_BUS.register(SequenceScheduler.class);
        MinecraftForge.EVENT_BUS.addListener(Permissions::registerNodes);

        LOGGER.info("Jakes Essentials initialized!");
    }

    private void setup(final FMLCommonSetupEvent event) {
        LOGGER.info("Jakes Essentials: Common setup complete.");
        
        // Check for updates asynchronously
        event.enqueueWork(() -> {
            UpdateChecker.checkAsync();
        });
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        if (server != null) {
            XRayManager.load(server);
            AuditLogger.cleanupOldLogs(server); // Cleanup old audit logs
            SequenceManager.reloadSequences(); // Load sequences
            SequenceScheduler.loadSchedules(); // Load schedules
            // Load party, marriage, and engagement data on server startup
            PartyManager.getParties(server);
            MarriageManager.getMarriages(server);
            MarriageManager.getEngagements(server);
            DeathHistoryManager.init(server);
            InteractionLogManager.init(server);
            LOGGER.info("[JakesEssentials] X-Ray system, Audit Logger, Sequence Manager, Sequence Scheduler, Party Manager, and Marriage Manager initialized.");
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        if (server != null) {
            XRayManager.save(server);
            // Save party, marriage, engagement, and notification data on server shutdown
            PartyManager.saveParties(server);
            MarriageManager.saveMarriages(server);
            MarriageManager.saveEngagements(server);
            MarriageManager.saveNotifications(server);
            DeathHistoryManager.close();
            InteractionLogManager.close();
            LOGGER.info("[JakesEssentials] Saved X-Ray, Party, and Marriage data to disk.");
        }
    }

    /**
     * Server tick handler for warmup/cooldown checks.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            WarmupCooldownManager.tickWarmups(event.getServer());
        }
    }

    /**
     * Registers all commands with the server.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Staff Helper commands
        StaffHelperCommand.register(event.getDispatcher());
        JakesEssentialsCommand.register(event.getDispatcher());
        
        // Rules command (only if not disabled)
        if (!StaffHelperConfig.COMMON.rulesDisabled.get()) {
            RulesCommand.register(event.getDispatcher());
        }
        
        // Message commands
        MsgCommand.register(event.getDispatcher());
        
        // Teleportation commands
        WarpCommand.register(event.getDispatcher());
        HomeCommand.register(event.getDispatcher());
        PlayerWarpCommand.register(event.getDispatcher());
        
        // Party command
        PartyCommand.register(event.getDispatcher());
        
        // MessageSpy command
        MessageSpyCommand.register(event.getDispatcher());

        // Nickname command
        NicknameCommand.register(event.getDispatcher());
        
        // Marriage command
        MarriageCommand.register(event.getDispatcher());

        // Death history and interaction log commands
        DeathHistoryCommand.register(event.getDispatcher());
        InteractionLogCommand.register(event.getDispatcher());
        
        LOGGER.info("Jakes Essentials: Registered commands.");
    }

    /**
     * Handles player login events.
     * Triggered when a player joins the server.
     * Loads their persistent data and initializes vanish state.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        MinecraftServer server = event.getEntity().m_20194_();
        if (server == null) {
            return;
        }

        UUID uuid = event.getEntity().m_20148_();
        String playerName = event.getEntity().m_7755_().getString();
        
        // Load or create player data
        PlayerData data = PlayerDataManager.loadOrCreate(server, uuid, playerName);
        LOGGER.info("[JakesEssentials] Loaded player data for {} ({}). Muted: {}", 
            playerName, uuid, data.isMuted());
        
        // Track first join and set defaults for new players
        boolean isFirstJoin = !data.hasJoinedBefore;
        if (isFirstJoin) {
            data.hasJoinedBefore = true;
        }
        // A value of zero or less means no first-join time was ever stored. That includes existing
        // records that have already joined, which get today's time filled in here.
        if (data.firstJoined <= 0L) {
            data.firstJoined = System.currentTimeMillis();
        }
        
        // Record login time for play time tracking
        data.lastLoginTime = System.currentTimeMillis();
        
        // Save the updated data
        PlayerDataManager.save(server, data);
        
        // Initialize vanish state for the player
        if (event.getEntity() instanceof ServerPlayer player) {
            // Vanish state is set up before the spawn teleport and the notifications that follow.
            VanishManager.initPlayer(player);
            
            // Send new players to spawn
            if (isFirstJoin && StaffHelperConfig.COMMON.spawnNewPlayersAtSpawn.get()) {
                SpawnManager.teleportToSpawn(player);
            }
            
            // Apply persistent fly state
            applyFlyIfNeeded(player);

            // Notify about available updates
            UpdateChecker.notifyPlayerIfUpdateAvailable(player);
            
            // Notify about offline engagement/marriage requests
            MarriageManager.processOfflineNotifications(player);
        }
    }

    /**
     * Handles persistent fly reapplication after dimension change.
     * Ensures flight state persists when changing dimensions (e.g., Nether).
     */
    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            applyFlyIfNeeded(player);
        }
    }

    /**
     * Handles persistent fly reapplication after respawn.
     * Ensures flight state persists after death/respawn.
     */
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            applyFlyIfNeeded(player);
        }
    }

    /**
     * Helper method to apply fly state if the player had it enabled.
     * Persistent fly state with permission-based auto-disable.
     * 
     * @param player The player to apply fly to
     */
    private void applyFlyIfNeeded(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        
        // Re-reads stored data on every call because this runs on login, respawn and dimension
        // change.
        PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());
        if (data.flyEnabled) {
            // Check if player still has permission to fly
            boolean hasFlyPerm = Permissions.admin(player.m_20203_(), "jakesessentials.fly")
                || Permissions.admin(player.m_20203_(), "jakesessentials.fly.others")
                || Permissions.admin(player.m_20203_(), "jakesessentials.others");
            
            // Flight is revoked only when the config option is on, no fly node is held, and both
            // player checks are false. Otherwise stored flight is re-granted.
            if (StaffHelperConfig.COMMON.disableFlyOnJoinWithoutPermission.get() && !hasFlyPerm && 
                !player.m_7500_() && !player.m_5833_()) {
                // Disable fly for players without permission
                data.flyEnabled = false;
                // Clearing and saving the stored flag stops later respawns and dimension changes
                // from re-granting flight.
                PlayerDataManager.save(server, data);
                // Explicitly disable abilities
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
                // Send message to player
                player.m_213846_(Component.m_237113_("§cYour flight has been disabled as you no longer have permission!"));
            } else {
                // Apply fly if player has permission
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
        }
    }

    /**
     * Handles player logout events.
     * Clears vanish state to ensure proper visibility on reconnect.
     * Updates lastOnline timestamp and play time.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clear vanish data on logout
            VanishManager.clearPlayer(player);
            
            // Update last online timestamp
            PlayerData data = PlayerDataManager.loadOrCreate(
                player.m_20194_(),
                player.m_20148_(),
                player.m_7755_().getString()
            );
            data.lastOnline = System.currentTimeMillis();
            
            // Update play time
            if (data.lastLoginTime > 0) {
                data.playTime += System.currentTimeMillis() - data.lastLoginTime;
                // Zero marks no open session, so a repeated logout adds nothing until the next
                // login sets the time again.
                data.lastLoginTime = 0; // Reset for next session
            }
            
            PlayerDataManager.save(player.m_20194_(), data);
        }
    }
    
    /**
     * Player tick event handler for vanish, freeze and periodic updates.
     * 
     * Handles:
     * - Vanish action bar indicator
     * - Freeze system player tracking
     * - Periodic player time tracking (every 1200 ticks = 1 minute)
     */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work runs only in the END phase and when the level flag is false. The cast to
        // ServerPlayer below depends on that second check.
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_) {
            ServerPlayer player = (ServerPlayer) event.player;
            
            // Vanish action bar indicator
            if (player.f_19797_ % 40 == 0) {
                if (VanishManager.isVanished(player.m_20148_())) {
                    player.m_240418_(
                        Component.m_237113_("§aYou are currently vanished."),
                        true // Overlay mode
                    );
                }
            }
            
            // Tick frozen players
            if (!StaffHelperConfig.COMMON.freezeDisabled.get()) {
                FreezeManager.tickFrozenPlayer(player);
            }

            // Track and update player time (every 1200 ticks = 1 minute)
            if (player.f_19797_ % 1200 == 0) {
                PlayerData data = PlayerDataManager.loadOrCreate(
                    player.m_20194_(),
                    player.m_20148_(),
                    player.m_7755_().getString()
                );

                // Update play time
                long now = System.currentTimeMillis();
                if (data.lastLoginTime > 0) {
                    // Adds the elapsed slice, then moves the checkpoint to now so the same
                    // interval is never counted twice. With a login at 0 and this tick at 60,000
                    // ms, 60,000 ms is added and the checkpoint becomes 60,000.
                    data.playTime += now - data.lastLoginTime;
                }
                data.lastLoginTime = now;

                PlayerDataManager.save(player.m_20194_(), data);
            }
        }
    }
    
    /**
     * Entity teleport event handler for freeze system.
     * Cancels teleportation for frozen players.
     */
    @SubscribeEvent
    public void onEntityTeleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Check if the player is frozen
            if (!StaffHelperConfig.COMMON.freezeDisabled.get() && FreezeManager.isFrozen(player)) {
                // Cancel all teleportation for frozen players
                event.setCanceled(true);
            }
        }
    }

    /**
     * Intercepts chat at the highest priority.
     * Handles the mute system, vanish chat and party chat.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onServerChatHighest(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null) return;

        // Handle muted players
        PlayerData data = PlayerDataManager.loadOrCreate(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
        if (data.isMuted()) {
            // A muted message is dropped entirely and only the sender is told the remaining time.
            event.setCanceled(true);
            long remaining = data.getMuteTimeRemaining();
            player.m_213846_(Component.m_237113_("§cYou are muted! Time remaining: " + 
                TimeHelper.formatRemainingTime(remaining)));
            return;
        }

        // Vanished players' chat is broadcast as a plain system message
        if (VanishManager.isVanished(player.m_20148_())) {
            // Cancelling here also keeps the LOWEST formatter from running, so vanished chat uses
            // the plain vanilla chat translation key.
            event.setCanceled(true);
            Component chatComponent = 
                Component.m_237110_("chat.type.text", player.m_5446_(), event.getMessage());
            player.m_20194_().m_6846_().m_240416_(chatComponent, false);
            return;
        }

        // Party Chat (intercepts all messages if enabled)
        if (PartyManager.isPartyChatEnabled(player.m_20148_())) {
            Party party = PartyManager.getPartyByPlayer(player.m_20194_(), player.m_20148_());
            // When party chat is on and a party exists, the message goes only to the party and
            // never reaches public chat.
            if (party != null) {
                event.setCanceled(true);
                PartyManager.sendPartyChatMessage(player.m_20194_(), player, party, event.getMessage().getString());
            } else {
                // Auto-disable party chat if player left the party
                PartyManager.setPartyChatEnabled(player.m_20148_(), false);
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            }
        }
    }

    /**
     * Late-stage formatting to override other mods.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerChatLowest(ServerChatEvent event) {
        // Runs last so this formatting replaces what other handlers produced. Messages cancelled
        // earlier (vanish, mute, party) are never re-broadcast.
        if (event.isCanceled()) return;

        ServerPlayer player = event.getPlayer();
        if (player == null) return;

        if (!StaffHelperConfig.COMMON.chatFormatDisabled.get()) {
            // The original event is cancelled and the formatted component is broadcast in its
            // place.
            event.setCanceled(true);
            PlayerData data = PlayerDataManager.loadOrCreate(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
            
            Component formattedChat = formatChatMessage(player, data, event.getMessage().getString());
            player.m_20194_().m_6846_().m_240416_(formattedChat, false);
        }
    }

    /**
     * Handles sound suppression for vanished players.
     */
    @SubscribeEvent
    public void onPlaySound(PlayLevelSoundEvent event) {
        // Entity sounds are muted only when the emitting entity itself is a vanished player.
        if (event instanceof PlayLevelSoundEvent.AtEntity atEntityEvent) {
            if (atEntityEvent.getEntity() instanceof ServerPlayer player && VanishManager.isVanished(player.m_20148_())) {
                event.setCanceled(true);
            }
        } else if (event instanceof PlayLevelSoundEvent.AtPosition atPositionEvent) {
            Vec3 pos = atPositionEvent.getPosition();
            if (pos != null) {
                Level level = event.getLevel();
                // Positional sounds are checked against every vanished player in the same level.
                if (level != null && !level.m_5776_() && level.m_7654_() != null) {
                    for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
                        if (player.m_9236_() == level && VanishManager.isVanished(player.m_20148_())) {
                            double distSq = player.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                            // Mute any sound within 1.5 blocks of a vanished player
                            if (distSq < 1.5 * 1.5) {
                                event.setCanceled(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Overrides the player's display name with their nickname.
     */
    @SubscribeEvent
    public void onPlayerNameFormat(PlayerEvent.NameFormat event) {
        // With nicknames disabled the vanilla display name is left alone.
        if (StaffHelperConfig.COMMON.nicknameDisabled.get()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.m_20194_() == null) return;
            
            PlayerData data = PlayerDataManager.loadOrCreate(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
            if (data != null && data.nickname != null && !data.nickname.isEmpty()) {
                String realIgn = player.m_7755_().getString();
                Component hoverComponent = Component.m_237113_("§7IGN: §f" + realIgn + "\n§8(Click to copy IGN)");
                
                // '&' color codes in the stored nickname become section-sign codes. Hover and
                // click both expose the real name.
                Component formattedNick = Component.m_237113_(data.nickname.replace('&', '§'))
                    .m_130938_(style -> style
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hoverComponent))
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, realIgn)));
                
                event.setDisplayname(formattedNick);
            }
        }
    }

    /**
     * Overrides player name in tab list.
     * Supports nicknames and prefix/suffix.
     */
    @SubscribeEvent
    public void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        // Skip if both nickname and chat format features are disabled
        if (StaffHelperConfig.COMMON.nicknameDisabled.get() && StaffHelperConfig.COMMON.chatFormatDisabled.get()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.m_20194_() == null) return;
            
            String prefix = "";
            String suffix = "";
            
            // Skip prefix/suffix lookup if chat formatting is disabled
            if (!StaffHelperConfig.COMMON.chatFormatDisabled.get()) {
                prefix = PrefixManager.getPrefix(player);
                suffix = PrefixManager.getSuffix(player);
            }
            
            String name = player.m_7755_().getString();
            if (!StaffHelperConfig.COMMON.nicknameDisabled.get()) {
                PlayerData data = PlayerDataManager.loadOrCreate(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
                if (data != null && data.nickname != null && !data.nickname.isEmpty()) {
                    name = data.nickname;
                }
            }
            
            // The display name is replaced only when something differs from the plain name.
            // Otherwise the default tab entry is kept.
            if (!prefix.isEmpty() || !suffix.isEmpty() || !name.equals(player.m_7755_().getString())) {
                String fullTabName = prefix + name + suffix;
                Component formattedTab = Component.m_237113_(fullTabName.replace('&', '§'));
                event.setDisplayName(formattedTab);
            }
        }
    }

    /**
     * Formats a chat message using the configured pattern.
     * Applies timestamp, prefix/suffix, nickname and permission-based message colors.
     */
    public static Component formatChatMessage(ServerPlayer player, PlayerData data, String rawMessage) {
        String formatTemplate = StaffHelperConfig.COMMON.chatFormat.get();
        // An empty or missing config template falls back to the default layout.
        if (formatTemplate == null || formatTemplate.isEmpty()) {
            formatTemplate = "{Time}{Prefix}{Name}{Suffix}: {Message}";
        }

        // 1. Get Timestamp
        String timeStr = "";
        if (StaffHelperConfig.COMMON.enableTimestamp.get()) {
            String tsPattern = StaffHelperConfig.COMMON.timestampFormat.get();
            // An empty pattern gives no timestamp even when timestamps are enabled.
            if (tsPattern != null && !tsPattern.isEmpty()) {
                try {
                    // Brackets are quoted so they print as written ("[HH:mm:ss] " gives
                    // "[12:05:30] "); unquoted, the formatter reads them as optional sections.
                    timeStr = LocalTime.now().format(DateTimeFormatter.ofPattern(tsPattern.replace("[", "'['").replace("]", "']'")));
                } catch (Exception e) {
                    // An invalid pattern makes ofPattern throw. The fallback prints the ISO time
                    // in brackets, for example "[14:03:27.512] ".
                    timeStr = "[" + LocalTime.now().toString() + "] ";
                }
            }
        }

        // 2. Get Prefix and Suffix
        String prefixStr = PrefixManager.getPrefix(player);
        String suffixStr = PrefixManager.getSuffix(player);

        // 3. Process Name (Nickname)
        Component nameComponent;
        if (!StaffHelperConfig.COMMON.nicknameDisabled.get() && data != null && data.nickname != null && !data.nickname.isEmpty()) {
            String realIgn = player.m_7755_().getString();
            Component hoverComponent = Component.m_237113_("§7IGN: §f" + realIgn + "\n§8(Click to copy IGN)");
            
            nameComponent = Component.m_237113_(data.nickname.replace('&', '§'))
                .m_130938_(style -> style
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hoverComponent))
                    .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, realIgn)));
        } else {
            String realIgn = player.m_7755_().getString();
            Component hoverComponent = Component.m_237113_("§7IGN: §f" + realIgn + "\n§8(Click to copy IGN)");
            
            nameComponent = Component.m_237113_(realIgn)
                .m_130938_(style -> style
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hoverComponent))
                    .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, realIgn)));
        }

        // 4. Process Message Content (Permission-based formatting)
        boolean hasColorPermission = Permissions.hasChatColorPermission(player);
        // Without the permission '&' stays literal, so players cannot inject color codes.
        String formattedMsgText = hasColorPermission ? rawMessage.replace('&', '§') : rawMessage;
        Component messageComponent = Component.m_237113_(formattedMsgText);

        // 5. Build with Colors
        return assembleChatComponent(formatTemplate, timeStr, prefixStr, nameComponent, suffixStr, messageComponent);
    }

    private static Component assembleChatComponent(
            String template, 
            String time, 
            String prefix, 
            Component nameComp, 
            String suffix, 
            Component msgComp) {
        
        // Translate color codes in prefix/suffix/time
        String timeFormatted = time.replace('&', '§');
        String prefixFormatted = prefix.replace('&', '§');
        String suffixFormatted = suffix.replace('&', '§');

        // Each template piece is appended as a sibling of an empty root component.
        MutableComponent result = Component.m_237119_();

        // Split around the {Name} and {Message} placeholders to keep those components intact
        String[] parts = template.split("(?<=\\{Name\\})|(?=\\{Name\\})|(?<=\\{Message\\})|(?=\\{Message\\})");
        
        for (String part : parts) {
            // Name and message are appended as whole components so their hover, click and style
            // survive. Only the text pieces are built from strings.
            if ("{Name}".equals(part)) {
                result.m_7220_(nameComp);
            } else if ("{Message}".equals(part)) {
                result.m_7220_(msgComp);
            } else {
                // Time, prefix and suffix are replaced only inside text pieces. A second '&' pass
                // colors any literal text in the template itself.
                String sub = part.replace("{Time}", timeFormatted)
                                 .replace("{Prefix}", prefixFormatted)
                                 .replace("{Suffix}", suffixFormatted)
                                 .replace('&', '§');
                
                // Empty pieces, such as a blank timestamp, are skipped so no empty siblings are
                // added.
                if (!sub.isEmpty()) {
                    result.m_7220_(Component.m_237113_(sub));
                }
            }
        }

        return result;
    }

    /**
     * Replaces the first occurrence of a username in a component tree with a nickname component.
     * Handles both LiteralContents and TranslatableContents.
     */
    public static Component replaceUsernameInComponent(
            Component original, 
            String username, 
            Component nicknameComp) {
        
        // A null original yields the nickname component itself.
        if (original == null) return nicknameComp;

        // First, flatten the component to check if the username even exists
        String fullString = original.getString();
        // The flattened text check skips rebuilding the tree when the name does not appear
        // anywhere.
        if (!fullString.contains(username)) {
            return original;
        }

        return deepReplace(original, username, nicknameComp);
    }

    /**
     * Builds a new tree rather than changing the input. Each node is rebuilt from its contents,
     * and its siblings are processed recursively and appended.
     */
    private static MutableComponent deepReplace(
            Component component, 
            String username, 
            Component nicknameComp) {
        
        MutableComponent result;

        if (component.m_214077_() instanceof LiteralContents literal) {
            String text = literal.f_237368_();
            // Only the first occurrence within each literal node is replaced. Nodes found through
            // siblings or arguments are each searched separately.
            if (text.contains(username)) {
                int index = text.indexOf(username);
                String before = text.substring(0, index);
                String after = text.substring(index + username.length());
                
                // The new node keeps the original style, so the siblings appended below still
                // inherit it. Text before and after the name keeps that style too. The nickname
                // keeps its own style.
                result = Component.m_237119_().m_130948_(component.m_7383_());
                if (!before.isEmpty()) result.m_7220_(Component.m_237113_(before).m_130948_(component.m_7383_()));
                
                // Append nickname component but preserve its specific styles
                result.m_7220_(nicknameComp.m_6881_());
                
                if (!after.isEmpty()) result.m_7220_(Component.m_237113_(after).m_130948_(component.m_7383_()));
            } else {
                result = Component.m_237113_(text).m_130948_(component.m_7383_());
            }
        } else if (component.m_214077_() instanceof TranslatableContents trans) {
            // Translatable arguments are rebuilt one by one. Component arguments recurse, and
            // String arguments are split around the name.
            Object[] args = trans.m_237523_();
            Object[] newArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component argComp) {
                    newArgs[i] = deepReplace(argComp, username, nicknameComp);
                } else if (args[i] instanceof String argStr && argStr.contains(username)) {
                    // Handle String arguments (like raw strings in translatable components)
                    int index = argStr.indexOf(username);
                    String before = argStr.substring(0, index);
                    String after = argStr.substring(index + username.length());
                    MutableComponent argRes = Component.m_237119_();
                    // Pieces of a split String argument carry no style, because a raw String
                    // argument has none.
                    if (!before.isEmpty()) argRes.m_7220_(Component.m_237113_(before));
                    argRes.m_7220_(nicknameComp.m_6881_());
                    if (!after.isEmpty()) argRes.m_7220_(Component.m_237113_(after));
                    newArgs[i] = argRes;
                } else {
                    // Other arguments, and Strings without the name, pass through unchanged.
                    newArgs[i] = args[i];
                }
            }
            // The same translation key is kept with the rebuilt arguments and the node's style.
            result = Component.m_237110_(trans.m_237508_(), newArgs).m_130948_(component.m_7383_());
        } else {
            // Other content kinds are not searched here; only their siblings below are.
            result = component.m_6879_();
        }

        // Recurse into siblings
        for (Component sibling : component.m_7360_()) {
            result.m_7220_(deepReplace(sibling, username, nicknameComp));
        }

        return result;
    }
}
