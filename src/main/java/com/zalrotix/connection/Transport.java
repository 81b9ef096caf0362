/*
 * Abstract frame link: it builds a frame for a command, sends frames, reads one frame within a
 * timeout, and must be closed when finished.
 */
package com.zalrotix.connection;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public abstract class Transport implements FrameSender, Closeable {

    public abstract Frame getFrameForCommand(final Command command) throws IOException;

    public abstract Frame readFrame(final long timeout, final TimeUnit timeoutUnit)
            throws IOException;

    public abstract void send(final Frame frame) throws IOException;

    public abstract void close() throws IOException;
}
