package sun.plugin.protocol.jdk12.http;

import sun.plugin.ActivatorCookieHandler;

// TODO issue 7
public class HttpURLConnection {
    public static void setCookieHandler(ActivatorCookieHandler handler) {
    }
}
