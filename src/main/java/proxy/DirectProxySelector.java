/*
 * Provides one shared ProxySelector that sends every request straight to its host.
 */
package proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * This ProxySelector always answers with a direct connection.
 */
public final class DirectProxySelector extends ProxySelector {

    public static final DirectProxySelector INSTANCE = new DirectProxySelector();

    /**
     * Failures are ignored because there is no proxy to mark bad or route around.
     */
    @Override
    public final void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }

    @Override
    public final List select(URI uri) {
        // Any non-null URI, whatever its scheme, gets a one-element list holding Proxy.NO_PROXY.
        if (uri == null) throw new IllegalArgumentException("uri must not be null");
        return CollectionsKt.listOf(Proxy.NO_PROXY);
    }
}
