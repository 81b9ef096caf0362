package com.zalrotix.connection.dispatcher;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.Frame;
import com.zalrotix.connection.Transport;
import com.google.common.util.concurrent.AbstractExecutionThreadService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to send and dispatch the commands received and sent on the transport channel.
 * <p>
 * The dispatching of the {@link Command}s received from the remote end-point should be configured in the embedded
 * {@link Dispatcher} object.
 */
public class DispatcherService extends AbstractExecutionThreadService implements CommandSender {

    private static final Logger logger = LoggerFactory.getLogger(DispatcherService.class);
    /**
     * Transport layer used to r/w {@link Frame}
     *
     * @see Transport
     * @see Frame
     */
    private final Transport transport;
    /**
     * The Command dispatcher
     *
     * @see Dispatcher
     */
    private final Dispatcher dispatcher = new Dispatcher();
    /**
     * Indicate if the frame must be sent from the dispatcher service thread.
     */
    private boolean sendFromThread = false;
    /**
     * Indicate if the frame must be dispatched from the dispatcher service thread.
     */
    private boolean dispatchFromThread = true;
    /**
     * Holds frames for the service thread when sendFromThread is set. Guarded by its own monitor
     * and drained before each read.
     */
    private final LinkedList<Frame> sendQueue = new LinkedList<>();
    private DispatcherListener<Frame> onFrameSent;
    private DispatcherListener<Frame> onFrameReceived;

    public DispatcherService(Transport transport) {
        this.transport = transport;
    }

    /**
     * Read from the transport layer and dispatch until the service is stopped.
     *
     * @see #shutDown()
     */
    @Override
    protected void run() throws Exception {
        // Each pass flushes the queue, then reads with a 30 ms timeout. Queued frames therefore
        // wait about one read period before going out.
        while (isRunning()) {
            try {

                // Send frames to be sent in the queue
                flushSendQueue();

                // Wait for incoming command
                Frame frame = transport.readFrame(30, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    logger.debug("<== " + frame);
                }
                // Also called with a null frame, so the dispatcher can expire timed listeners.
                handleFrame(frame);

            } catch (SocketTimeoutException e) {
                try {
                    // A read timeout dispatches null to expire listeners. Errors there are logged
                    // so the loop keeps running.
                    dispatcher.dispatch(null);
                } catch (Exception ex) {
                    logger.error("Error :", ex);
                }
            } catch (IOException e) {
                logger.error("Error while reading frame from the transport: ", e);
                logger.error("The transport is probably closed.");
                // Rethrowing ends run() and with it the service loop.
                throw e;
            } catch (Throwable t) {
                // Any other error is logged and the loop continues.
                logger.warn("An unexpected exception occurred in the transport service: ", t);
                logger.warn("This exception has been ignored, the software could work abnormally.");
            }
        }
    }

    ///////////////////
    // Frame Handler
    ///////////////////

    /**
     * Used internally to call the listeners and dispatch a command.
     */
    private void handleFrame(Frame frame) {
        // When this thread dispatches, null reads are not passed to the received-frame callback.
        // When it does not, the callback gets every read result, null included.
        if (onFrameReceived != null && (frame != null || !dispatchFromThread)) {
            onFrameReceived.handle(frame);
        }
        if (dispatchFromThread) {
            dispatcher.dispatch(frame);
        }
    }

    /**
     * Send every frame in the queue.
     *
     * @see #sendQueue
     */
    private void flushSendQueue() throws IOException {
        Frame frame;
        // The queue lock is held for the whole flush, so a sendFrame that queues waits until the
        // flush ends.
        synchronized (sendQueue) {
            do {
                frame = sendQueue.poll();
                if (frame != null) {
                    transport.send(frame);
                    // The sent callback runs on the service thread, inside the queue lock.
                    if (onFrameSent != null) onFrameSent.handle(frame);
                }
            } while (frame != null);
        }
    }

    /**
     * Stop the dispatcher service, close the transport and clear the dispatcher. Invoked when the {@code #run} method
     * returns.
     *
     * @see #run()
     */
    @Override
    protected void shutDown() throws Exception {
        logger.debug("Stopping DispatcherService");

        // Close transport
        try {
            transport.close();
        } catch (IOException e) {
            logger.warn("Error while closing the transport: {}", e.getMessage());
        }

        // Clear dispatcher
        dispatcher.clear();
    }

    /**
     * Invoked when the DispatcherService is started
     */
    @Override
    protected void startUp() throws Exception {
        logger.debug("Starting DispatcherService");
    }

    ////////////////
    // Others
    ////////////////

    public Transport getTransport() {
        return transport;
    }

    /**
     * Send a frame to the transport channel.
     *
     * @param frame The frame as to be send
     * @throws IOException if the service is not running.
     */
    public synchronized void sendFrame(Frame frame) throws IOException {
        if (!isRunning())
            throw new IOException("Unable to send frame, service has been shut down.");

        // A direct send runs on the caller's thread, concurrently with the service thread's reads.
        boolean sentDirectly = !sendFromThread;
        if (sentDirectly) {
            transport.send(frame);
        } else {
            synchronized (sendQueue) {
                sendQueue.add(frame);
            }
        }
        logger.debug("==> {}", frame);
        // Queued frames are reported when the service thread sends them
        if (sentDirectly && onFrameSent != null) onFrameSent.handle(frame);
    }

    /**
     * @return the {@link Dispatcher} of this service.
     */
    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Send a {@link Command} to the transport channel.
     *
     * @param command The command to send.
     * @throws IOException if the service is not running.
     */
    @Override
    public synchronized void send(Command command) throws IOException {
        // Checked before building the frame, so no frame is built for a stopped service.
        if (!isRunning())
            throw new IOException("Unable to send command, service has been shut down.");

        Frame frame = transport.getFrameForCommand(command);
        sendFrame(frame);
    }

    public void setOnFrameReceivedListener(DispatcherListener<Frame> listener) {
        this.onFrameReceived = listener;
    }

    public void setOnFrameSentListener(DispatcherListener<Frame> listener) {
        this.onFrameSent = listener;
    }

    /**
     * Defines if frames must be sent from the dispatcher service thread. If non-blocking and safe non-blocking functions
     * of the underlying transport are implemented, the frames can be sent directly to the transport layer directly from
     * the sender thread without the risk of skipping the delay of another frame's sending or receiving operation.
     *
     * @param sendFromThread {@code true} if sending must be done from the thread, {@code false} otherwise.
     */
    public void setSendFromThread(boolean sendFromThread) {
        // Applies from the next sendFrame. Frames already queued are still flushed by the service
        // thread.
        this.sendFromThread = sendFromThread;
    }

    /**
     * Defines if frames must be dispatched from the dispatcher service thread. This thread can be the same as the
     * sending thread if sending has not been set to be done from the sender thread.
     *
     * @param dispatchFromThread {@code true} if dispatching must be done from the thread, {@code false} otherwise.
     * @see #setSendFromThread(boolean)
     */
    public void setDispatchFromThread(boolean dispatchFromThread) {
        this.dispatchFromThread = dispatchFromThread;
    }
}
