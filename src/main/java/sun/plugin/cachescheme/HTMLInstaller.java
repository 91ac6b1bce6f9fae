package sun.plugin.cachescheme;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

// TODO issue 8
public class HTMLInstaller {
    public void install(Hashtable atts, URL codebase)
        throws AppletInstallationException, EntryNotFoundException, IOException {
    }
}
