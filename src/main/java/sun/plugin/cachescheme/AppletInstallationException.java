package sun.plugin.cachescheme;

// TODO issue 8
public class AppletInstallationException extends Exception {
    public AppletInstallationException(String message) {
        super(message);
    }
}
