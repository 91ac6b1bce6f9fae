package sun.plugin.cachescheme;

/**
 * A jar for the plug-in's jar cache that the server does not have.
 */
public class EntryNotFoundException extends Exception {
    public EntryNotFoundException(String message) {
        super(message);
    }
}
