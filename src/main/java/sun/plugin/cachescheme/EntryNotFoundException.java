package sun.plugin.cachescheme;

// TODO issue 8
public class EntryNotFoundException extends Exception {
    public EntryNotFoundException(String message) {
        super(message);
    }
}
