// Stand-in for Minecraft's GameProfileCache: every profile that joined, kept in usercache.json.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private record Cached(String name, String uuid) {
    }

    private final Path file;
    private final List<GameProfile> profiles = new ArrayList<>();

    public GameProfileCache(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            List<Cached> cached = new Gson().fromJson(Files.readString(file), new TypeToken<List<Cached>>() { }.getType());
            cached.forEach(c -> profiles.add(new GameProfile(UUID.fromString(c.uuid()), c.name())));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    public void m_10991_(GameProfile profile) {
        profiles.removeIf(p -> p.getId().equals(profile.getId()));
        profiles.add(profile);
        try {
            Files.writeString(file, new Gson().toJson(profiles.stream().map(p -> new Cached(p.getName(), p.getId().toString())).toList()));
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    public Optional<GameProfile> m_10996_(String name) {
        // Only profiles already in the list are searched, so an unknown name gives empty; the real
        // cache looks up a name it has not stored through its game profile repository.
        return profiles.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }

    public Optional<GameProfile> m_11002_(UUID uuid) {
        return profiles.stream().filter(p -> p.getId().equals(uuid)).findFirst();
    }
}
