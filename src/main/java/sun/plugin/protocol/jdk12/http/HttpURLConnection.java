package sun.plugin.protocol.jdk12.http;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.Proxy;
import java.net.URL;

import sun.plugin.ActivatorCookieHandler;

/**
 * The plug-in's http connection: the JDK's, which sends and keeps cookies through the
 * cookie handler installed here.
 */
public class HttpURLConnection extends sun.net.www.protocol.http.HttpURLConnection {
    protected HttpURLConnection(URL u, Proxy p, Handler handler) throws IOException {
        super(u, p, handler);
    }

    public static void setCookieHandler(ActivatorCookieHandler handler) {
        CookieHandler.setDefault(handler);
    }
}
