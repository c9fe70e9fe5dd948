/*
 * Opens URL connections either directly or through an HTTP proxy built from host and port strings,
 * optionally registering proxy credentials for the whole JVM first. Every connection gets a fixed
 * connect timeout and an extra request header.
 */
package ch.milatec.scticker;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxiedConnectionFactory {
    private static final Logger LOGGER = Logger.getLogger(ProxiedConnectionFactory.class.getName());

    public static URLConnection openConnection(URL url, boolean useProxy, String proxyHost, String proxyPort, final String proxyUser, final String proxyPassword) throws Exception {

        // The Authenticator and the two system properties are process-wide and stay set after this
        // call; proxyPassword must be non-null here, as setProperty rejects null.
        if (proxyUser != null && proxyUser.trim().length() > 0) {
            Authenticator.setDefault(
                    new Authenticator() {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(
                                    proxyUser, proxyPassword.toCharArray());
                        }
                    }
            );

            System.setProperty("http.proxyUser", proxyUser);
            System.setProperty("http.proxyPassword", proxyPassword);
        }

        Proxy proxy = createProxy(useProxy, proxyHost, proxyPort);
        URLConnection connection = url.openConnection(proxy);
        // Five seconds for connecting only; the read timeout is left at its default.
        connection.setConnectTimeout(5000);
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

        return connection;
    }

    /**
     * Any failure, such as an unparsable port like "abc", is logged and yields a direct connection
     * instead of an exception.
     */
    private static Proxy createProxy(boolean useProxy, String proxyHost, String proxyPort) {
        Proxy proxy = Proxy.NO_PROXY;
        if (useProxy) {
            try {
                int port = Integer.parseInt(proxyPort);
                InetSocketAddress socketAddress = new InetSocketAddress(proxyHost, port);
                proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "proxy creation failed; falling back to no proxy", e);
            }
        }
        return proxy;
    }

}
