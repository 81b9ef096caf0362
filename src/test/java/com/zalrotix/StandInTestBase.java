/*
 * Test base that, before each test, starts a StandInReader on port 0 and connects to it through
 * ReaderExample.connect, exposing the reader, service and dispatcher to subclasses. After each
 * test it stops the service if it still runs and closes the reader. run executes an executor and
 * polls until it ends.
 */
package com.zalrotix;

import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.dispatcher.DispatcherService;
import com.zalrotix.connection.executor.AbstractExecutor;
import com.zalrotix.example.ReaderExample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import standin.StandInReader;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Connects to a stand-in reader on a free localhost port, as the example connects.
 */
public abstract class StandInTestBase {

    protected StandInReader reader;
    protected DispatcherService service;
    protected Dispatcher dispatcher;

    /**
     * Subclasses override this to change the prompt timeout handed to the reader; the default is
     * 5000 ms.
     */
    protected int promptTimeoutMillis() {
        return 5_000;
    }

    @BeforeEach
    void connect() throws Exception {
        reader = new StandInReader(0, promptTimeoutMillis()).start();
        service = ReaderExample.connect("localhost", reader.getPort());
        dispatcher = service.getDispatcher();
    }

    @AfterEach
    void disconnect() throws Exception {
        // Some tests stop the service themselves, so it is stopped only while it still runs.
        if (service.isRunning()) {
            service.stopAsync().awaitTerminated();
        }
        reader.close();
    }

    /**
     * Executes and waits until the executor has ended.
     */
    protected static <E extends AbstractExecutor<?>> E run(E executor) throws InterruptedException {
        // Polls every 5 ms for up to 10 s and fails with "still running" if the executor has not
        // ended. It returns the same executor so tests can read getResult or getError directly.
        executor.execute();
        long deadline = System.currentTimeMillis() + 10_000;
        while (executor.isRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertFalse(executor.isRunning(), "still running");
        return executor;
    }
}
