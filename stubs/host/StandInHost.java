// Stand-in host: plays the part of Minecraft with Fabric, Forge or NeoForge, none of which can be had
// here. It finds the mod from its metadata as that loader does, starts it, stays up a moment as the
// game would, and exits. It is not in the mod jar.
package host;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;

public final class StandInHost {
    private StandInHost() {
    }

    /** Usage: StandInHost fabric|forge|neoforge */
    public static void main(String[] args) throws Exception {
        start(args[0]);
        // The mod works on a daemon thread, which the game would keep alive meanwhile.
        Thread.sleep(2000);
    }

    public static void start(String loader) throws Exception {
        ClassLoader cl = StandInHost.class.getClassLoader();
        if ("fabric".equals(loader)) {
            // Fabric: every class named under the "main" entrypoints, instantiated and initialized.
            Matcher main = Pattern.compile("\"main\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(text(cl, "fabric.mod.json"));
            main.find();
            Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(main.group(1));
            while (name.find()) {
                ((ModInitializer) Class.forName(name.group(1), true, cl).getConstructor().newInstance()).onInitialize();
            }
            return;
        }
        // Forge and NeoForge: the modId of the loader's toml, and the class whose @Mod carries it,
        // found by scanning the class files beside that toml, then constructed.
        boolean forge = "forge".equals(loader);
        String toml = forge ? "META-INF/mods.toml" : "META-INF/neoforge.mods.toml";
        Class<? extends Annotation> mod = forge ? net.minecraftforge.fml.common.Mod.class : net.neoforged.fml.common.Mod.class;
        Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(text(cl, toml));
        id.find();
        Path root = Paths.get(cl.getResource(toml).toURI()).getParent().getParent();
        String descriptor = "L" + mod.getName().replace('.', '/') + ";";
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path p : classes) {
            // Like the loaders, look at the class file before loading anything.
            if (!new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1).contains(descriptor)) continue;
            String rel = root.relativize(p).toString();
            Class<?> c = Class.forName(rel.substring(0, rel.length() - 6).replace(p.getFileSystem().getSeparator(), "."), false, cl);
            Annotation a = c.getAnnotation(mod);
            if (a != null && id.group(1).equals(mod.getMethod("value").invoke(a))) {
                c.getConstructor().newInstance();
            }
        }
    }

    private static String text(ClassLoader cl, String resource) throws Exception {
        try (InputStream in = cl.getResourceAsStream(resource); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
