/*
 * Stand-in for the JRE's sun.misc.ExtensionInstallationException (optional-package mechanism, gone since JDK 9).
 */
package sun.misc;

public class ExtensionInstallationException extends Exception {
    public ExtensionInstallationException(String message) {
        super(message);
    }
}
