/*
 * Contract for pushing a Frame out, with failures raised as IOException.
 */
package com.zalrotix.connection;

import java.io.IOException;

public interface FrameSender {
    void send(final Frame frame) throws IOException;
}
