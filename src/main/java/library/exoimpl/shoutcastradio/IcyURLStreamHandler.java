package library.exoimpl.shoutcastradio;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens Shoutcast radio addresses ("icy://host:port/path"). A Shoutcast server speaks HTTP, so
 * the connection is an HTTP one to the same host, port and path.
 */
public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(final URL url) throws IOException {
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
