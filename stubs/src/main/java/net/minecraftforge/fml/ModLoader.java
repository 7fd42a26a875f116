// Stand-in for FML's mod loading: reads META-INF/mods.toml, constructs @Mod classes, loads configs, runs common setup.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoader {
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static boolean loaded;

    /**
     * Sets the game dir, then (the first time only: mods are constructed once per JVM) constructs every mod
     * listed in a META-INF/mods.toml on the class path and registers its @Mod.EventBusSubscriber classes;
     * then loads the COMMON configs from gameDir/config; then (first time only) runs common setup.
     */
    public static synchronized ModList loadMods(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        // Mods are constructed and set up once per JVM here; later calls only move the game
        // directory and reload COMMON configs.
        boolean first = !loaded;
        loaded = true;
        try {
            if (first) {
                for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                    loadModFile(url);
                }
            }
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only COMMON configs load here; Forge loads SERVER configs per world when a server
        // starts.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (first) {
            // Setup runs mod by mod, with each mod's enqueued work right after its own event,
            // where Forge dispatches setup to mods in parallel.
            for (ModContainer container : ModList.get().getMods()) {
                FMLCommonSetupEvent event = new FMLCommonSetupEvent();
                container.getEventBus().post(event);
                event.runEnqueuedWork();
            }
        }
        return ModList.get();
    }

    private static void loadModFile(URL modsToml) throws IOException {
        List<Config> mods;
        try (Reader reader = new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8)) {
            mods = TomlFormat.instance().createParser().parse(reader).get("mods");
        }
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        Path root = modsToml.getProtocol().equals("jar")
                ? FileSystems.newFileSystem(toPath(((JarURLConnection) modsToml.openConnection()).getJarFileURL())).getPath("/")
                : toPath(modsToml).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                // Mod and subscriber classes are found by searching raw class bytes for the
                // annotation descriptors, then confirmed by reflection; Forge scans mod files with
                // ASM instead.
                boolean isMod = bytes.contains(MOD_DESC);
                boolean isSubscriber = bytes.contains(SUBSCRIBER_DESC);
                if (!isMod && !isSubscriber) continue;
                String name = root.relativize(file).toString().replace('\\', '/').replaceAll("^/|\\.class$", "").replace('/', '.');
                Class<?> cls = Class.forName(name, false, ModLoader.class.getClassLoader());
                if (isMod && cls.isAnnotationPresent(Mod.class)) modClasses.add(cls);
                if (isSubscriber && cls.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(cls);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String fileModId = mods.get(0).get("modId");
        for (Config info : mods) {
            String modId = info.get("modId");
            ModContainer container = new ModContainer(modId, String.valueOf(info.getOrElse("version", "0.0NONE")));
            ModList.get().add(container);
            Class<?> modClass = modClasses.stream().filter(c -> c.getAnnotation(Mod.class).value().equals(modId)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No @Mod class found for mod " + modId));
            ModLoadingContext.get().setActiveContainer(container);
            try {
                modClass.getDeclaredConstructor().newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Failed to construct mod " + modId, e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + modId, e);
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
            for (Class<?> cls : subscribers) {
                Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
                if ((sub.modid().isEmpty() ? fileModId : sub.modid()).equals(modId)) {
                    (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? container.getEventBus() : MinecraftForge.EVENT_BUS).register(cls);
                }
            }
        }
    }

    private static Path toPath(URL url) {
        try {
            return Path.of(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
