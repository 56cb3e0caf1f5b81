package dev.ralmelor.darktitleuni;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

/**
 * Shared entry point called by the Fabric / Forge / NeoForge entrypoints. It does no JNA work
 * itself: on Windows it loads the core class, either through the mod's own class loader when JNA
 * is already available there, or through an isolated loader backed by the bundled JNA jar, and
 * asks it to start.
 */
public final class Bootstrap {
    public static final String MOD_ID = "darktitlebar";

    static final String CORE_CLASS = "dev.ralmelor.darktitleuni.core.DarkTitleBar";
    static final String CORE_PREFIX = "dev.ralmelor.darktitleuni.core.";
    /** Resource path of the bundled JNA jar, extracted when no JNA is visible to the mod. */
    static final String BUNDLED_JNA = "META-INF/darktitlebar/jna-5.14.0-win.jar.bin";

    private static boolean started;

    private Bootstrap() {
    }

    /** Invoked from each loader entrypoint; {@code loader} is "fabric" / "forge" / "neoforge". */
    public static synchronized void start(String loader) {
        // The flag is set before anything can fail, so a start that throws is never retried, and a
        // second entrypoint in the same loader returns here at once.
        if (started) return;
        started = true;
        try {
            // On other systems no JNA class is ever resolved and the core class is never loaded.
            if (!System.getProperty("os.name", "").startsWith("Windows")) return;
            ClassLoader own = Bootstrap.class.getClassLoader();
            ClassLoader target = own;
            // If JNA is already visible to this loader, reuse it. Otherwise load the core from an
            // isolated loader that links against the bundled JNA.
            if (!hasJna(own)) {
                target = isolatedLoader(own, BUNDLED_JNA);
                // This only changes the label in the core's "started via" log line.
                loader = loader + ", bundled JNA";
            }
            // Initializing the class runs its static initializer in the target loader, which
            // resolves the JNA calling convention.
            Class<?> core = Class.forName(CORE_CLASS, true, target);
            core.getMethod("start", String.class).invoke(null, loader);
        } catch (Throwable t) {
            // Any Throwable, including linkage errors from JNA, only disables the feature; it
            // never reaches the game.
            System.out.println("[DarkTitleBar] disabled: " + t);
        }
    }

    static boolean hasJna(ClassLoader cl) {
        try {
            // Passing false loads the class without initializing it, so this check runs no JNA
            // static code.
            Class.forName("com.sun.jna.Function", false, cl);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** URLClassLoader over the extracted bundled JNA, parented to the system loader's parent, so
     *  the core classes it defines link against this private JNA copy. */
    static ClassLoader isolatedLoader(ClassLoader own, String resource) throws Exception {
        File jar = extract(own, resource);
        // The parent is above the application loader, so JNA is not found there and com.sun.jna.*
        // comes from the extracted jar.
        return new CoreLoader(new URL[]{jar.toURI().toURL()},
                ClassLoader.getSystemClassLoader().getParent(), own);
    }

    private static File extract(ClassLoader own, String resource) throws Exception {
        byte[] data = read(own.getResourceAsStream(resource), resource);
        File dir = new File(System.getProperty("java.io.tmpdir"), "darktitlebar");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        // For example, "META-INF/darktitlebar/jna-5.14.0-win.jar.bin" becomes
        // "jna-5.14.0-win.jar".
        String name = resource.substring(resource.lastIndexOf('/') + 1).replace(".bin", "");
        File target = new File(dir, name);
        // Reuse a previously extracted copy of the same size.
        if (target.isFile() && target.length() == data.length) {
            return target;
        }
        // Write to a temp file first, then rename it into place.
        File tmp = File.createTempFile("jna", ".tmp", dir);
        try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
            out.write(data);
        }
        if (target.isFile()) target.delete();
        if (tmp.renameTo(target)) return target;
        // Rename failed, but a copy of the right size is already in place, for example one written
        // by another instance.
        if (target.isFile() && target.length() == data.length) {
            tmp.delete();
            return target;
        }
        // Fall back to the temp file itself, which is removed when the JVM exits.
        tmp.deleteOnExit();
        return tmp;
    }

    static byte[] read(InputStream in, String what) throws Exception {
        // A null stream means the resource is missing.
        if (in == null) throw new IllegalStateException("resource not found: " + what);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Defines dev.ralmelor.darktitleuni.core.* from the bytes of the mod's own loader, so the
     *  core classes belong to this loader and link against its private JNA copy. */
    static final class CoreLoader extends URLClassLoader {
        private final ClassLoader source;

        CoreLoader(URL[] urls, ClassLoader parent, ClassLoader source) {
            super(urls, parent);
            this.source = source;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // The parent cannot see the core classes, so loadClass reaches here. Defining them in
            // this loader makes their JNA references resolve through it.
            if (name.startsWith(CORE_PREFIX)) {
                try {
                    byte[] b = read(source.getResourceAsStream(name.replace('.', '/') + ".class"), name);
                    return defineClass(name, b, 0, b.length);
                } catch (ClassNotFoundException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return super.findClass(name); // com.sun.jna.* etc -> bundled JNA
        }
    }
}
