package com.ralrenix.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * The stand-in server started in-process through the same calls as the README command, in a
 * fresh folder, with the lines it prints kept for the test. The update checker is off unless
 * the given config turns it on.
 */
final class TestServer implements AutoCloseable {
    final Path dir;
    private final List<String> out = new CopyOnWriteArrayList<>();
    private final Main main;

    private TestServer(Path dir) throws IOException {
        this.dir = dir;
        this.main = Main.start(dir, out::add);
    }

    /**
     * Starts with extra TOML for jakesessentials.toml; section headers as in the written file.
     */
    static TestServer start(String config) throws IOException {
        return start(config, Map.of());
    }

    /** Starts with data files of the mod already written, as by an earlier run. */
    static TestServer start(String config, Map<String, String> data) throws IOException {
        Path dir = Files.createTempDirectory("jakesessentials-test");
        for (Map.Entry<String, String> file : data.entrySet()) {
            Path path = dir.resolve("world/serverconfig/JakesEssentials").resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        Path file = dir.resolve("config/JakesEssentials/jakesessentials.toml");
        Files.createDirectories(file.getParent());
        if (!config.contains("enableUpdateChecker")) {
            config += "\n[\"General - DisabledCommands\".\"Update Checker\"]\nenableUpdateChecker = false\n";
        }
        Files.writeString(file, config);
        return new TestServer(dir);
    }

    static TestServer start() throws IOException {
        return start("");
    }

    MinecraftServer server() {
        return main.server();
    }

    /** A data file of the mod, from world/serverconfig/JakesEssentials. */
    String data(String file) throws IOException {
        return Files.readString(dir.resolve("world/serverconfig/JakesEssentials").resolve(file));
    }

    /** Types the lines and returns what was printed meanwhile. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            main.input(line);
        }
        List<String> all = new ArrayList<>(out);
        return all.subList(from, all.size());
    }

    /** Asserts that some printed line contains the text. */
    static void assertPrinted(List<String> lines, String text) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(text)), () -> "no line with \"" + text + "\" in " + lines);
    }

    static void assertNotPrinted(List<String> lines, String text) {
        assertTrue(lines.stream().noneMatch(l -> l.contains(text)), () -> "a line with \"" + text + "\" in " + lines);
    }

    @Override
    public void close() {
        main.stop();
    }
}
