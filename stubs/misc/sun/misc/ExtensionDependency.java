/*
 * Stand-in for the JRE's sun.misc.ExtensionDependency (optional-package mechanism, gone since JDK 9).
 */
package sun.misc;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

public class ExtensionDependency {
    public static void addExtensionInstallationProvider(ExtensionInstallationProvider eip) {
        // TODO
    }

    /** Returns the installed jars that satisfy the jar's Extension-List; fails when one is missing. */
    public static File[] checkExtensionsDependencies(JarFile jar) throws IOException {
        return new File[0]; // TODO
    }
}
