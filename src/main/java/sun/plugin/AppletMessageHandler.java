package sun.plugin;

/**
 * Messages of one part of the plug-in, kept under a common prefix.
 */
class AppletMessageHandler {
    AppletMessageHandler(String baseKey) {
    }
}
