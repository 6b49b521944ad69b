// A stand-in for the internet's addresses, for running here: sends the app's http and https URLs
// to the internet stand-in.
package stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * A stand-in for the internet's addresses, for running here: a URL stream handler factory that
 * sends `https://host/path?query` (and `http://`) to [InternetStandIn] as
 * `http://127.0.0.1:<port>/host/path?query`, so the app keeps its own URLs. The connection
 * returned is the JDK's own HttpURLConnection. Other protocols (file, jar, ...) keep the JDK's
 * handlers.
 *
 * The port is kept in a system property: Robolectric loads this class once per sandbox, but the
 * factory can be set only once per JVM, and the first one set must follow the latest server.
 */
public final class StandInUrls implements URLStreamHandlerFactory {

    private static final String PORT = "stubs.internet.port";

    /** Made before the factory takes over http, so URLs made against it keep the JDK's handler. */
    private final URL direct;

    private StandInUrls() throws MalformedURLException {
        direct = new URL("http://127.0.0.1/");
    }

    /** Points the app's URLs at [server]; sets the factory the first time in this JVM. */
    public static synchronized void install(InternetStandIn server) {
        boolean first = System.getProperty(PORT) == null;
        System.setProperty(PORT, Integer.toString(server.port()));
        if (first) {
            try {
                URL.setURLStreamHandlerFactory(new StandInUrls());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equals("http") && !protocol.equals("https")) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL(direct, "http://127.0.0.1:" + System.getProperty(PORT) + "/" + u.getHost() + u.getFile())
                        .openConnection();
            }
        };
    }
}
