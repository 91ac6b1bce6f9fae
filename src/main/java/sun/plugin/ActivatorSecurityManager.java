package sun.plugin;

// TODO issue 6
@SuppressWarnings("removal")
public class ActivatorSecurityManager extends SecurityManager {
}
