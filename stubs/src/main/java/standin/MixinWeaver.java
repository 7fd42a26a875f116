// Build-time weaver (stand-in for the mod launcher's Mixin transformer): applies the mod's mixins to the compiled classes in place.
package standin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.transformers.MixinClassWriter;

public class MixinWeaver {
    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    public static void main(String[] args) throws Exception {
        Path classesDir = Path.of(args[0]);
        MixinBootstrap.init();
        Mixins.addConfiguration(args[1]);
        List<Config> configs = new ArrayList<>(Mixins.getConfigs());
        // gotoPhase is not public, so reflection moves the environment through INIT to DEFAULT
        // before the transformer is made.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment environment = MixinEnvironment.getCurrentEnvironment();
        IMixinTransformer transformer = WeaverService.transformerFactory.createTransformer();

        // Every class is read before any is written back.
        Map<String, byte[]> classes = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(classesDir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classesDir.relativize(file).toString();
                classes.put(name.substring(0, name.length() - 6).replace('/', '.'), Files.readAllBytes(file));
            }
        }

        Set<String> mixins = new TreeSet<>();
        Set<String> applied = new TreeSet<>();
        Set<String> wovenTargets = new TreeSet<>();
        Map<String, byte[]> output = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
            String name = entry.getKey();
            ClassNode node = new ClassNode();
            new ClassReader(entry.getValue()).accept(node, ClassReader.EXPAND_FRAMES);
            // Mixin classes are never woven or written; they are only recorded so the check below
            // can demand that each was applied.
            if (isMixinPackage(configs, name)) {
                if (annotation(node, MIXIN) != null) {
                    mixins.add(name);
                }
                continue;
            }
            // A class woven by an earlier run is left as it is.
            Set<String> merged = mergedMixins(node);
            if (merged.isEmpty()) {
                if (!transformer.transformClass(environment, name, node)) {
                    continue;
                }
                merged = mergedMixins(node);
                ClassWriter writer = new MixinClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
                node.accept(writer);
                output.put(name, writer.toByteArray());
            }
            applied.addAll(merged);
            wovenTargets.add(name);
        }

        // Any config still queued counts as never selected and fails the build.
        for (Config config : Mixins.getConfigs()) {
            fail("mixin config " + config.getName() + " was never selected");
        }
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                if (!wovenTargets.contains(target.replace('/', '.'))) {
                    fail("target " + target + " of " + config.getName() + " was not woven");
                }
            }
        }
        for (String mixin : mixins) {
            if (!applied.contains(mixin)) {
                fail("mixin " + mixin + " was not applied");
            }
        }
        // Classes are written only after every check passes, since fail exits the JVM.
        for (Map.Entry<String, byte[]> entry : output.entrySet()) {
            Files.write(classesDir.resolve(entry.getKey().replace('.', '/') + ".class"), entry.getValue());
        }
        System.out.println("[MixinWeaver] " + applied.size() + " mixins in " + wovenTargets.size() + " classes"
                + (output.isEmpty() ? " (already woven)" : ", woven now: " + output.keySet()));
    }

    private static boolean isMixinPackage(List<Config> configs, String name) {
        for (Config config : configs) {
            if (name.startsWith(config.getConfig().getMixinPackage())) {
                return true;
            }
        }
        return false;
    }

    private static AnnotationNode annotation(ClassNode node, String desc) {
        // @Mixin has CLASS retention, so it sits among the invisible annotations.
        if (node.invisibleAnnotations != null) {
            for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (annotation.desc.equals(desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    // Mixin puts @MixinMerged(mixin = ...) on every member it merges into a target.
    private static Set<String> mergedMixins(ClassNode node) {
        Set<String> names = new TreeSet<>();
        for (MethodNode method : node.methods) {
            if (method.visibleAnnotations != null) {
                for (AnnotationNode annotation : method.visibleAnnotations) {
                    if (annotation.desc.equals(MERGED)) {
                        // ASM keeps annotation values as a flat name, value list, so the mixin's
                        // class name follows the "mixin" entry.
                        names.add((String) annotation.values.get(annotation.values.indexOf("mixin") + 1));
                    }
                }
            }
        }
        return names;
    }

    private static void fail(String message) {
        System.err.println("[MixinWeaver] " + message);
        System.exit(1);
    }
}
