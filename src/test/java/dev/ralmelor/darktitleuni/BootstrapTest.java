package dev.ralmelor.darktitleuni;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class BootstrapTest {
    /**
     * This is where the built mod classes live, and the next line is where the JNA jar on the test
     * class path lives. A Fresh loader given only CLASSES cannot see JNA, so the bundled copy is
     * used.
     */
    private static final URL CLASSES = Bootstrap.class.getProtectionDomain().getCodeSource().getLocation();
    private static final URL JNA = com.sun.jna.Function.class.getProtectionDomain().getCodeSource().getLocation();

    @TempDir
    Path tmp;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream realOut = System.out;
    private final String osName = System.getProperty("os.name");
    private final String tmpdir = System.getProperty("java.io.tmpdir");

    @BeforeEach
    void windows() {
        System.setOut(new PrintStream(out, true));
        // Bootstrap acts only on Windows, so every test starts as Windows unless it overrides
        // this, as the Linux test does.
        System.setProperty("os.name", "Windows 10");
        // The bundled JNA is extracted under java.io.tmpdir, so each test gets its own extracted
        // jar at tmp/darktitlebar.
        System.setProperty("java.io.tmpdir", tmp.toString());
    }

    @AfterEach
    void restore() {
        System.setOut(realOut);
        System.setProperty("os.name", osName);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void eachLoaderStartsTheCore(String loader) throws Exception {
        host(loader, new Fresh(CLASSES, JNA));
        // Only the first line is compared. Later lines report the core being disabled, and
        // awaitCore waits for that before the output is read.
        assertEquals("[DarkTitleBar] started via " + loader, awaitCore().split("\\R")[0]);
    }

    @Test
    void withoutJnaTheBundledCopyIsExtractedAndLinked() throws Exception {
        host("fabric", new Fresh(CLASSES));
        assertEquals("[DarkTitleBar] started via fabric, bundled JNA", awaitCore().split("\\R")[0]);
        Path jar = tmp.resolve("darktitlebar/jna-5.14.0-win.jar");
        assertArrayEquals(bundled(), Files.readAllBytes(jar));
        // The same steps as that start: the core comes from CoreLoader and links to the jar's JNA.
        ClassLoader isolated = Bootstrap.isolatedLoader(Bootstrap.class.getClassLoader(), Bootstrap.BUNDLED_JNA);
        Class<?> core = Class.forName(Bootstrap.CORE_CLASS, false, isolated);
        assertSame(isolated, core.getClassLoader());
        // fn returns JNA's Function type, so the code source of that class shows which JNA jar the
        // core linked against.
        Class<?> function = core.getDeclaredMethod("fn", String.class, String.class).getReturnType();
        assertEquals(jar.toUri().toURL(), function.getProtectionDomain().getCodeSource().getLocation());
    }

    @Test
    void elsewhereNothingIsLoadedOrStarted() throws Exception {
        System.setProperty("os.name", "Linux");
        Fresh mod = new Fresh(CLASSES, JNA);
        host("fabric", mod);
        // defined holds only classes this loader defined itself, so the core class's absence means
        // it was never loaded at all.
        assertFalse(mod.defined.contains(Bootstrap.CORE_CLASS));
        assertFalse(coreThreadAlive());
        assertEquals("", out.toString());
    }

    @Test
    void aFailedStartStaysInsideAndIsNotRetried() throws Exception {
        // No JNA on the class path, and the bundled copy hidden.
        Fresh mod = new Fresh(CLASSES) {
            @Override
            public URL findResource(String name) {
                // Hiding just this resource makes the extraction fail while everything else still
                // loads.
                return name.equals(Bootstrap.BUNDLED_JNA) ? null : super.findResource(name);
            }
        };
        Method start = Class.forName(Bootstrap.class.getName(), true, mod).getMethod("start", String.class);
        start.invoke(null, "fabric");
        // The expected output holds a single disabled line, so the second call neither retries nor
        // logs again.
        start.invoke(null, "fabric");
        assertEquals("[DarkTitleBar] disabled: java.lang.IllegalStateException: resource not found: "
                + Bootstrap.BUNDLED_JNA + System.lineSeparator(), out.toString());
    }

    @Test
    void extractionReusesACopyOfTheSameSizeAndReplacesAnother() throws Exception {
        Path jar = tmp.resolve("darktitlebar/jna-5.14.0-win.jar");
        Files.createDirectories(jar.getParent());
        byte[] sameSize = new byte[bundled().length];
        Files.write(jar, sameSize);
        // A file of the same length is kept as it is, so its zero bytes survive. The one-byte file
        // written next differs in length and is replaced by the bundled bytes.
        Bootstrap.isolatedLoader(Bootstrap.class.getClassLoader(), Bootstrap.BUNDLED_JNA);
        assertArrayEquals(sameSize, Files.readAllBytes(jar));
        Files.write(jar, new byte[1]);
        Bootstrap.isolatedLoader(Bootstrap.class.getClassLoader(), Bootstrap.BUNDLED_JNA);
        assertArrayEquals(bundled(), Files.readAllBytes(jar));
    }

    private static byte[] bundled() throws Exception {
        return Bootstrap.read(Bootstrap.class.getClassLoader().getResourceAsStream(Bootstrap.BUNDLED_JNA), "");
    }

    /** The stand-in host, loaded with the mod, does the loader's part. */
    private static void host(String loader, ClassLoader mod) throws Exception {
        Class.forName("host.StandInHost", true, mod).getMethod("start", String.class).invoke(null, loader);
    }

    /** Waits, with a bound, until the core's thread has logged that JNA disabled it and ended. */
    private String awaitCore() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds. It stops once "disabled:" appears and
        // no DarkTitleBar thread is left; on timeout it returns whatever was captured.
        for (int i = 0; i < 200 && (!out.toString().contains("disabled:") || coreThreadAlive()); i++) {
            Thread.sleep(50);
        }
        return out.toString();
    }

    private static boolean coreThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("DarkTitleBar"));
    }

    /** A fresh copy of the built classes, as a loader gives the mod, so Bootstrap starts anew. */
    static class Fresh extends URLClassLoader {
        final List<String> defined = new ArrayList<String>();

        Fresh(URL... urls) {
            // The parent is the system loader's parent, so nothing on the test class path is
            // inherited. Bootstrap and JNA come only from the given URLs, which gives a fresh
            // Bootstrap each time.
            super(urls, ClassLoader.getSystemClassLoader().getParent());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // findClass runs only after the parent fails to find a name, so this records exactly
            // the classes this loader defines.
            defined.add(name);
            return super.findClass(name);
        }
    }
}
