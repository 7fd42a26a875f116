/*
 * Checks a configured web address for a newer release on a background thread, and tells staff
 * players in chat when one exists. checkAsync fetches a JSON document, then looks up the
 * jakesessentials object and its 1.20.1-Forge entry. It compares that entry's latest_version with
 * the running version, number by number. The outcome is kept in volatile static fields, which
 * notifyPlayerIfUpdateAvailable and the getters read later on other threads.
 */
package com.ralrenix.jakesessentials;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

public class UpdateChecker {

    public static final String LOADER_TARGET = "1.20.1-Forge";
    /**
     * volatile makes the checker thread's writes visible to the threads that read these fields.
     * Until a check succeeds, they keep their initial values.
     */
    private static volatile boolean updateAvailable = false;
    private static volatile String latestVersion = "";
    private static volatile String downloadUrl = "https://mods.example/essentials";
    
    // Timestamp of last completed check
    private static long lastCheckTime = 0;
    
    /**
     * Fetch current mod version string dynamically.
     */
    public static String getCurrentVersion() {
        // When no mod with this id is loaded, the fixed string 1.0.3 is used, so the comparison
        // still has a version to work from.
        return ModList.get().getModContainerById("jakesessentials")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("1.0.3");
    }
    
    /**
     * Initiates an asynchronous version check from the specified web URL.
     */
    public static void checkAsync() {
        if (!StaffHelperConfig.COMMON.enableUpdateChecker.get()) {
            return;
        }
        
        Thread thread = new Thread(() -> {
            try {
                String targetUrl = StaffHelperConfig.COMMON.updateCheckerUrl.get();
                // A null or empty URL ends the thread without a request and without updating
                // lastCheckTime.
                if (targetUrl == null || targetUrl.isEmpty()) return;

                String currentVer = getCurrentVersion();

                URL url = new URL(targetUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connecting and reading are each limited to four seconds, so an unreachable host
                // ends the check instead of holding the thread.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setRequestProperty("User-Agent", "JakesEssentials-UpdateChecker/" + currentVer);

                // A non-200 response skips parsing but still records the check time below, and the
                // flags keep their earlier values.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
                        JsonElement element = JsonParser.parseReader(reader);
                        if (element.isJsonObject()) {
                            JsonObject root = element.getAsJsonObject();
                            if (root.has("jakesessentials")) {
                                JsonObject modObj = root.getAsJsonObject("jakesessentials");
                                if (modObj.has(LOADER_TARGET)) {
                                    JsonObject loaderObj = modObj.getAsJsonObject(LOADER_TARGET);
                                    if (loaderObj.has("latest_version")) {
                                        String webVersion = loaderObj.get("latest_version").getAsString();
                                        // download_url is applied whenever it is present, even
                                        // when no newer version is found. A missing key keeps the
                                        // earlier link.
                                        if (loaderObj.has("download_url")) {
                                            downloadUrl = loaderObj.get("download_url").getAsString();
                                        }

                                        if (isNewerVersion(currentVer, webVersion)) {
                                            // The version is written before the flag that
                                            // makes readers use it.
                                            latestVersion = webVersion;
                                            updateAvailable = true;
                                            JakesEssentials.LOGGER.info("[JakesEssentials] New version available: {} (Current: {})", webVersion, currentVer);
                                        } else {
                                            // A later check that finds no newer version clears the
                                            // flag, but latestVersion keeps the value it last
                                            // held.
                                            updateAvailable = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                lastCheckTime = System.currentTimeMillis();
            } catch (Exception e) {
                // Any failure is logged only at debug level and leaves the flags and lastCheckTime
                // as they were. This covers network errors and JSON of an unexpected shape, such
                // as a non-object under jakesessentials.
                JakesEssentials.LOGGER.debug("[JakesEssentials] Update check failed: {}", e.getMessage());
            }
        }, "JakesEssentials-UpdateChecker");
        // A daemon thread does not keep the JVM running, so a request that is still in progress
        // cannot hold up shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends a chat notification to a player about an available update if configured.
     */
    public static void notifyPlayerIfUpdateAvailable(ServerPlayer player) {
        if (!StaffHelperConfig.COMMON.enableUpdateChecker.get()) return;
        if (!updateAvailable) return;

        // A player qualifies if m_20310_(2) is true or any of the three Permissions.check calls
        // passes. All three calls pass 2 as their last argument.
        boolean isStaffOrAdmin = player.m_20310_(2) ||
                         Permissions.check(player.m_20203_(), "jakesessentials.staffhelper.*", 2) ||
                         Permissions.check(player.m_20203_(), "jakesessentials.*", 2) ||
                         Permissions.check(player.m_20203_(), "jakesessentials.reload", 2);

        if (isStaffOrAdmin) {
            String currentVer = getCurrentVersion();
            // The § codes are Minecraft formatting codes. Only the URL segment carries the click
            // action, so only that part opens downloadUrl.
            MutableComponent msg = Component.m_237113_("§6[JakesEssentials] §aAn update is available!\n")
                .m_7220_(Component.m_237113_("§7Current Version: §c" + currentVer + " §7| Latest Version: §a" + latestVersion + "\n"))
                .m_7220_(Component.m_237113_("§aClick here to download: ")
                    .m_7220_(Component.m_237113_("§e§n" + downloadUrl)
                        .m_130938_(style -> style
                            .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, downloadUrl))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to open download page")))
                        )
                    )
                );
            player.m_213846_(msg);
        }
    }
    
    /**
     * Compares versions metrically "1.0.3" vs "1.0.4"
     */
    private static boolean isNewerVersion(String current, String web) {
        if (current == null || web == null) return false;
        // Anything after the first hyphen is dropped before splitting on dots, so 1.0.3-beta
        // compares as 1.0.3.
        String[] cParts = current.split("-")[0].split("\\.");
        String[] wParts = web.split("-")[0].split("\\.");
        
        // Missing parts count as 0, so 1.2 against 1.2.0 is equal and returns false. For 1.0.3
        // against 1.0.10, the third part gives 10 > 3, so the result is true.
        int length = Math.max(cParts.length, wParts.length);
        for (int i = 0; i < length; i++) {
            int cVal = (i < cParts.length) ? parseVal(cParts[i]) : 0;
            int wVal = (i < wParts.length) ? parseVal(wParts[i]) : 0;
            if (wVal > cVal) return true;
            if (wVal < cVal) return false;
        }
        return false;
    }

    private static int parseVal(String str) {
        try {
            // Non-digits are stripped first, so 3b reads as 3. A part with no digits, or one too
            // large for an int, fails to parse and is read as 0.
            return Integer.parseInt(str.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isUpdateAvailable() { return updateAvailable; }
    public static String getLatestVersion() { return latestVersion; }
    public static String getDownloadUrl() { return downloadUrl; }
}
