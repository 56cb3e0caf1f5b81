/*
 * Checks that detectCallingConvention returns stdcall only for a 32-bit x86 JVM. It does this by
 * changing the data model and arch system properties, then restoring both in the finally block.
 */
package dev.ralmelor.darktitleuni.core;

import com.sun.jna.win32.StdCallLibrary;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DarkTitleBarTest {
    @Test
    void stdcallOnlyOnA32BitJvm() {
        String model = System.getProperty("sun.arch.data.model");
        String arch = System.getProperty("os.arch");
        try {
            // This JVM is 64-bit.
            assertEquals(0, DarkTitleBar.detectCallingConvention());
            // A JVM that does not report its data model is told by its arch.
            System.setProperty("sun.arch.data.model", "");
            assertEquals(0, DarkTitleBar.detectCallingConvention());
            // With data model 32 and arch x86 the result becomes STDCALL_CONVENTION; in the
            // earlier cases it stays 0.
            System.setProperty("sun.arch.data.model", "32");
            System.setProperty("os.arch", "x86");
            assertEquals(StdCallLibrary.STDCALL_CONVENTION, DarkTitleBar.detectCallingConvention());
        } finally {
            System.setProperty("sun.arch.data.model", model);
            System.setProperty("os.arch", arch);
        }
    }
}
