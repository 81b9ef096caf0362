package com.zalrotix.connection.protocols.spi;

import com.zalrotix.connection.Protocol;

import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * A service-provider for implementations of {@link Protocol}.<br>
 * Service providers are found through {@link ServiceLoader}.<br>
 */
public abstract class ProtocolProvider {

    private static final ServiceLoader<ProtocolProvider> LOADER =
            ServiceLoader.load(ProtocolProvider.class);

    private static final List<ProtocolProvider> PROVIDERS = new LinkedList<>();

    protected ProtocolProvider() {
    }

    public static List<ProtocolProvider> getProtocolProviders() {
        // Providers are loaded once, on first request
        if (PROVIDERS.isEmpty()) {
            LOADER.reload();
            for (final ProtocolProvider p : LOADER) {
                PROVIDERS.add(p);
            }
        }
        return PROVIDERS;
    }

    /**
     * Method that denominates the protocol name.<br>
     *
     * @return protocol name
     */
    public abstract String getProtocolName();

    /**
     * Creates a new instance of the implemented protocol.<br>
     *
     * @return a new instance of the defined protocol.
     */
    public abstract Protocol newProtocolInstance();

    @Override
    public String toString() {
        return getProtocolName();
    }
}
