package sun.plugin;

// TODO issue 7
public class ActivatorCookieHandler {
}
