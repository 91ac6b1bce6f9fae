package sun.plugin;

import java.net.Authenticator;

// TODO issue 7
public class PluginAuthenticator extends Authenticator {
}
