package sun.plugin.protocol.jdk12.http;

// TODO issue 7
public class Handler extends sun.net.www.protocol.http.Handler {
}
