/*
 * Serves a paged list of server rules read from JakesEssentials/rules.json in the config
 * directory, and writes a default file when none loads. The parsed RulesData is held in a static
 * cache that execute fills on first use and clearCache empties, so edits to the file take effect
 * only after a clear. execute checks the requested page, then prints a header, clickable links on
 * page one and that page's rule lines. It ends with previous and next buttons that run a rules
 * command with the neighbouring page number.
 */
package com.ralrenix.jakesessentials.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.ralrenix.jakesessentials.JakesEssentials;
import com.ralrenix.jakesessentials.Permissions;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.fml.loading.FMLPaths;

public class RulesCommand {

    /**
     * Pretty printing writes the default file indented, with one field per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null means not yet loaded; the next execute call loads the file again.
     */
    private static RulesData cachedRules = null;

    /**
     * Field names are the JSON keys. headerLinks are shown on page one, and pages is a list of
     * pages, each holding its rule lines in order. Keys absent from the file leave these empty
     * lists in place.
     */
    public static class RulesData {
        public List<HeaderLink> headerLinks = new ArrayList<>();
        
        public List<List<String>> pages = new ArrayList<>();
    }

    public static class HeaderLink {
        public String text;
        public String url;
        
        /**
         * The no-arg constructor lets Gson create an instance before it fills text and url.
         */
        public HeaderLink() {}
        public HeaderLink(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }

    /**
     * Bare rules shows page 1. The page argument accepts only integers of at least 1, so the lower
     * bound is enforced at parse time and execute checks the upper one.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("rules")
                .requires(src -> Permissions.player(src, "jakesessentials.rules"))
                .executes(ctx -> execute(ctx, 1))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> execute(ctx, IntegerArgumentType.getInteger(ctx, "page"))));
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildNode());
    }

    /**
     * Returns the file's contents when the file exists and parses to a non-null object. A missing
     * file, a read or parse error, or content that parses to null all fall through to the built-in
     * defaults, which are then written over rules.json. Both paths store the result in
     * cachedRules. A failure to write the defaults is ignored, and the defaults are still served
     * from memory.
     */
    private static RulesData loadOrCreateRules() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("JakesEssentials");
        Path file = dir.resolve("rules.json");
        if (Files.exists(file)) {
            try {
                String content = Files.readString(file);
                // A leading byte order mark is dropped so the JSON parser sees the text from its
                // first real character.
                if (content.startsWith("\uFEFF")) {
                    content = content.substring(1);
                }
                RulesData data = GSON.fromJson(content, RulesData.class);
                if (data != null) {
                    cachedRules = data;
                    return data;
                }
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to load rules.json: ", e);
            }
        }

        RulesData defaultRules = new RulesData();
        defaultRules.headerLinks.add(new HeaderLink("§b[Official Website]", "https://www.server-site.example/"));
        defaultRules.headerLinks.add(new HeaderLink("§d[Discord]", "https://discord.gg/example"));
        
        List<String> page1 = new ArrayList<>();
        page1.add("§61. Respect all players and staff.");
        page1.add("§62. No hacking, cheating, or client-side exploits.");
        page1.add("§63. No griefing or stealing in protected areas.");
        defaultRules.pages.add(page1);

        List<String> page2 = new ArrayList<>();
        page2.add("§64. No spamming or advertising in public chat.");
        page2.add("§65. Do not abuse bugs; report them to staff.");
        page2.add("§66. Have fun!");
        defaultRules.pages.add(page2);

        try {
            Files.createDirectories(dir);
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(defaultRules, writer);
            }
        } catch (IOException e) {
            // Ignore
        }
        cachedRules = defaultRules;
        return defaultRules;
    }
    
    public static void clearCache() {
        cachedRules = null;
    }

    /**
     * Uses the cache and loads on a miss. Returns 0 with an error when there are no pages or the
     * page is out of range. With two pages, page 3 yields "Page must be between 1 and 2."
     */
    private static int execute(CommandContext<CommandSourceStack> ctx, int page) {
        RulesData rules = cachedRules;
        if (rules == null) {
            rules = loadOrCreateRules();
        }
        
        if (rules == null || rules.pages.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cRules are not configured."));
            return 0;
        }

        int totalPages = rules.pages.size();
        if (page < 1 || page > totalPages) {
            ctx.getSource().m_81352_(Component.m_237113_("§cInvalid page. Page must be between 1 and " + totalPages + "."));
            return 0;
        }

        ctx.getSource().m_288197_(() -> Component.m_237113_("§6=== Server Rules (Page " + page + "/" + totalPages + ") ==="), false);

        // Links appear only on page 1, and only when the list is non-null and non-empty. Entries
        // lacking text or url are skipped. Two spaces follow each link except the one at the last
        // index.
        if (page == 1 && rules.headerLinks != null && !rules.headerLinks.isEmpty()) {
            MutableComponent linksLine = Component.m_237113_("§6Links: ");
            for (int i = 0; i < rules.headerLinks.size(); i++) {
                HeaderLink link = rules.headerLinks.get(i);
                if (link.text != null && link.url != null) {
                    // Ampersands become section signs, so the JSON can write colour codes with &.
                    // The hover text repeats the URL.
                    MutableComponent linkComponent = Component.m_237113_(link.text.replace('&', '§'))
                            .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, link.url))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§eClick to open: §n" + link.url))));
                    linksLine.m_7220_(linkComponent);
                    if (i < rules.headerLinks.size() - 1) {
                        linksLine.m_130946_("  ");
                    }
                }
            }
            ctx.getSource().m_288197_(() -> linksLine, false);
        }

        // Pages are numbered from 1 for players, so page n reads list index n-1.
        List<String> rulesList = rules.pages.get(page - 1);
        for (String rule : rulesList) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(rule.replace('&', '§')), false);
        }

        // The footer starts empty and gains buttons by position. On page 1 of 3 it has only Next;
        // on page 2 of 3 it has Previous, three spaces and Next; on page 3 of 3 it has only
        // Previous. With a single page neither button condition holds, and no footer line is sent.
        MutableComponent footer = Component.m_237113_("");
        if (page > 1) {
            MutableComponent prevBtn = Component.m_237113_("§b[« Previous Page]")
                    .m_130938_(style -> style
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials general rules " + (page - 1)))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§eClick to go to page " + (page - 1)))));
            footer.m_7220_(prevBtn);
        }
        if (page > 1 && page < totalPages) {
            footer.m_130946_("   ");
        }
        if (page < totalPages) {
            MutableComponent nextBtn = Component.m_237113_("§b[Next Page »]")
                    .m_130938_(style -> style
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials general rules " + (page + 1)))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§eClick to go to page " + (page + 1)))));
            footer.m_7220_(nextBtn);
        }
        if (page > 1 || page < totalPages) {
            ctx.getSource().m_288197_(() -> footer, false);
        }

        // A return of 1 means the page was displayed.
        return 1;
    }
}
