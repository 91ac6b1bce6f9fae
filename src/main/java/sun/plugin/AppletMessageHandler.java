package sun.plugin;

/**
 * Messages of one part of the plug-in, kept under a common prefix.
 */
class AppletMessageHandler {
    private String baseKey;

    AppletMessageHandler(String baseKey) {
        this.baseKey = baseKey;
    }
}
