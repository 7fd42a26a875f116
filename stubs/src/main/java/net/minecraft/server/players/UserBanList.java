// Stand-in for Minecraft's UserBanList: banned players, kept in banned-players.json; expired
// entries drop out when looked at.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class UserBanList {
    private final Path file;
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    public UserBanList(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            for (var element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject o = element.getAsJsonObject();
                GameProfile profile = new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
                // Dates are kept here as epoch milliseconds, and a ban with no end leaves out
                // "expires"; the real banned-players.json stores both dates as formatted text and
                // writes "forever" for a ban with no end, so neither file form reads the other.
                Date expires = o.has("expires") ? new Date(o.get("expires").getAsLong()) : null;
                entries.put(profile.getId(), new UserBanListEntry(profile, new Date(o.get("created").getAsLong()),
                        o.get("source").getAsString(), expires, o.get("reason").getAsString()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    public void m_11381_(UserBanListEntry entry) {
        entries.put(entry.getUser().getId(), entry);
        save();
    }

    public void m_11393_(GameProfile profile) {
        if (entries.remove(profile.getId()) != null) save();
    }

    public UserBanListEntry m_11388_(GameProfile profile) {
        UserBanListEntry entry = entries.get(profile.getId());
        if (entry != null && entry.hasExpired()) {
            m_11393_(profile);
            return null;
        }
        return entry;
    }

    public boolean m_11406_(GameProfile profile) {
        return m_11388_(profile) != null;
    }

    public Collection<UserBanListEntry> m_11395_() {
        entries.values().removeIf(BanListEntry::hasExpired);
        return new ArrayList<>(entries.values());
    }

    private void save() {
        JsonArray array = new JsonArray();
        for (UserBanListEntry entry : entries.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", entry.getUser().getId().toString());
            o.addProperty("name", entry.getUser().getName());
            o.addProperty("created", entry.m_10960_().getTime());
            o.addProperty("source", entry.m_10959_());
            if (entry.m_10961_() != null) o.addProperty("expires", entry.m_10961_().getTime());
            o.addProperty("reason", entry.m_10962_());
            array.add(o);
        }
        try {
            Files.writeString(file, new Gson().toJson(array));
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }
}
