/*
 * Stand-in for the JRE's sun.misc.ExtensionInstallationProvider (optional-package mechanism, gone since JDK 9).
 */
package sun.misc;

public interface ExtensionInstallationProvider {
    boolean installExtension(ExtensionInfo requested, ExtensionInfo installed)
        throws ExtensionInstallationException;
}
