/*
 * Registers the WLink protocol for discovery through the provider list, giving its name and a new
 * instance on each request.
 */
package com.zalrotix.connection.protocols.spi;

import com.zalrotix.connection.Protocol;
import com.zalrotix.connection.protocols.WlinkProtocol;

/**
 * Service provider for WLink protocol.
 */
public class WlinkProtocolProvider extends ProtocolProvider {

    @Override
    public String getProtocolName() {
        return "WLink";
    }

    @Override
    public Protocol newProtocolInstance() {
        return new WlinkProtocol();
    }
}
