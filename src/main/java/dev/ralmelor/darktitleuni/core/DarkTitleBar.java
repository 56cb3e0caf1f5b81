package dev.ralmelor.darktitleuni.core;

import com.sun.jna.Function;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Repeatedly enumerates the top-level windows of this process and turns on the immersive
 * dark-mode title bar for each visible, unowned window with a caption. Windows that were
 * already handled are remembered, so each one is normally applied once.
 *
 * Plain DWM calls through JNA Function, no JNA Structure types.
 */
public final class DarkTitleBar {

    private static final int DWMWA_USE_IMMERSIVE_DARK_MODE_OLD = 19;
    private static final int DWMWA_USE_IMMERSIVE_DARK_MODE = 20;
    private static final int E_INVALIDARG = 0x80070057;

    private static final int GWL_STYLE = -16;
    private static final int WS_CAPTION = 0x00C00000;
    private static final int GW_OWNER = 4;

    private static final int WM_NCACTIVATE = 0x0086;
    private static final int SWP_REFRESH_FRAME = 0x4037; // NOSIZE|NOMOVE|NOZORDER|NOACTIVATE|FRAMECHANGED|ASYNCWINDOWPOS

    /**
     * Computed when the class is initialized, before start runs.
     */
    private static final int CALL_CONV = detectCallingConvention();

    private static boolean started;

    /**
     * Kept in a static field so the callback object stays strongly reachable while native code may
     * call it.
     */
    private static WndEnumProc enumProc;
    /**
     * Only the loop thread uses this list. EnumWindows runs the callback synchronously on that
     * thread.
     */
    private static final List<Long> found = new ArrayList<Long>();
    private static int ownPid;

    private DarkTitleBar() {
    }

    public static synchronized void start(String loader) {
        if (started) {
            return;
        }
        started = true;
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            return;
        }
        Thread t = new Thread(() -> loop(loader), "DarkTitleBar");
        // Daemon, so this thread never keeps the JVM alive.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void loop(String loader) {
        log("started via " + loader);
        Set<Long> applied = new HashSet<Long>();
        long startedAt = System.currentTimeMillis();
        try {
            // This must be set before the first enumeration, because isGameWindow compares against
            // it.
            ownPid = fn("kernel32", "GetCurrentProcessId").invokeInt(new Object[0]);
            enumProc = new WndEnumProc() {
                @Override
                public boolean callback(Pointer hwnd, Pointer lParam) {
                    if (isGameWindow(hwnd)) {
                        found.add(Pointer.nativeValue(hwnd));
                    }
                    return true;
                }
            };
            while (true) {
                // drop handles for windows that no longer exist
                applied.removeIf(handle -> user32("IsWindow", ptr(handle)) == 0);
                found.clear();
                // The callback always returns true, so every top-level window is visited.
                fn("user32", "EnumWindows").invokeInt(new Object[]{enumProc, null});
                for (Long hwnd : found) {
                    if (applied.contains(hwnd)) {
                        continue;
                    }
                    int hr = apply(hwnd);
                    // Any non-negative HRESULT counts as success.
                    if (hr >= 0) {
                        applied.add(hwnd);
                        log("dark title bar applied to 0x" + Long.toHexString(hwnd));
                    } else if (hr == E_INVALIDARG) {
                        // 0x80070057: the attribute is unknown to this Windows build, so retrying
                        // can never succeed.
                        log("Windows does not support immersive dark mode (needs Win10 1809+), stopping");
                        return;
                    }
                    // other failure: the window isn't in the applied set, so it is
                    // re-enumerated and retried on the next pass
                }
                // Poll every 200 ms for the first 5 minutes while no window has been handled, then
                // every 2000 ms. After the first success, poll every 750 ms.
                boolean early = (System.currentTimeMillis() - startedAt) < 300000L; // first 5 min
                Thread.sleep(applied.isEmpty() ? (early ? 200 : 2000) : 750);
            }
        } catch (InterruptedException e) {
            // interrupted: stop
        } catch (Throwable t) {
            log("disabled: " + t);
        }
    }

    private static boolean isGameWindow(Pointer hwnd) {
        int[] pid = new int[1];
        fn("user32", "GetWindowThreadProcessId").invokeInt(new Object[]{hwnd, pid});
        // Windows of other processes are ignored.
        if (pid[0] != ownPid) {
            return false;
        }
        if (user32("IsWindowVisible", hwnd) == 0) {
            return false;
        }
        int style = user32("GetWindowLongW", hwnd, GWL_STYLE);
        // WS_CAPTION is two style bits, and both must be set.
        if ((style & WS_CAPTION) != WS_CAPTION) {
            return false;
        }
        Pointer owner = (Pointer) fn("user32", "GetWindow").invoke(Pointer.class, new Object[]{hwnd, GW_OWNER});
        // A null owner means the window is unowned.
        return owner == null;
    }

    /**
     * Returns the DwmSetWindowAttribute HRESULT: negative means enabling immersive dark mode
     * failed, so the caller can keep retrying a transient failure and stop on a permanent one
     * (0x80070057 = the attribute is unknown to this Windows build).
     */
    private static int apply(long hwndValue) {
        Pointer hwnd = ptr(hwndValue);
        int[] on = {1}; // DWM expects a 32-bit BOOL
        Function dwm = fn("dwmapi", "DwmSetWindowAttribute");
        // The last argument is the size of the BOOL in bytes.
        int hr = dwm.invokeInt(new Object[]{hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, on, 4});
        if (hr < 0) {
            // Attribute 19 is tried when 20 is rejected. If both fail, the result from 19 is
            // returned.
            hr = dwm.invokeInt(new Object[]{hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE_OLD, on, 4});
        }
        if (hr < 0) {
            return hr;
        }
        // Force the frame to redraw with the new attribute; for the foreground window, toggling
        // WM_NCACTIVATE also repaints the caption.
        fn("user32", "SetWindowPos").invokeInt(new Object[]{hwnd, null, 0, 0, 0, 0, SWP_REFRESH_FRAME});
        Pointer fg = (Pointer) fn("user32", "GetForegroundWindow").invoke(Pointer.class, new Object[0]);
        if (fg != null && Pointer.nativeValue(fg) == hwndValue) {
            // A null wParam sends FALSE and then Pointer(1) sends TRUE. Posting instead of sending
            // never blocks this thread.
            fn("user32", "PostMessageW").invokeInt(new Object[]{hwnd, WM_NCACTIVATE, null, null});
            fn("user32", "PostMessageW").invokeInt(new Object[]{hwnd, WM_NCACTIVATE, new Pointer(1), null});
        }
        return hr;
    }

    private static int user32(String name, Object... args) {
        return fn("user32", name).invokeInt(args);
    }

    static Function fn(String lib, String name) {
        return Function.getFunction(lib, name, CALL_CONV);
    }

    static int detectCallingConvention() {
        String model = System.getProperty("sun.arch.data.model", "");
        String arch = System.getProperty("os.arch", "");
        // On 64-bit there is a single calling convention, so the default value 0 is used.
        if ("64".equals(model) || arch.contains("64")) {
            return 0;
        }
        try {
            // Reading the field reflectively falls back to 0 if the lookup fails.
            Field f = StdCallLibrary.class.getField("STDCALL_CONVENTION");
            return f.getInt(null);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static Pointer ptr(long v) {
        return new Pointer(v);
    }

    private static void log(String msg) {
        System.out.println("[DarkTitleBar] " + msg);
    }

    /**
     * Extending StdCallCallback makes JNA use stdcall for this callback where that matters
     * (32-bit).
     */
    public interface WndEnumProc extends StdCallLibrary.StdCallCallback {
        boolean callback(Pointer hwnd, Pointer lParam);
    }
}
