package sun.plugin.cachescheme;

/**
 * A jar that cannot be installed into the plug-in's jar cache.
 */
public class AppletInstallationException extends Exception {
    public AppletInstallationException(String message) {
        super(message);
    }
}
