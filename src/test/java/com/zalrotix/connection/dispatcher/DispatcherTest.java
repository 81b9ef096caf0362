/*
 * Checks Dispatcher waiting and listeners against StandInReader. waitFor returns the matched
 * command, returns null on timeout, rejects non-command classes, and still times out after the
 * service stops. Listeners added with a timeout receive null once when it expires, and clear gives
 * that null only to timed listeners.
 */
package com.zalrotix.connection.dispatcher;

import com.zalrotix.StandInTestBase;
import com.zalrotix.administrative.commands.GetDateTime;
import com.zalrotix.administrative.commands.GetFirmwareVersion;
import com.zalrotix.connection.protocols.WlinkProtocolFrame;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DispatcherTest extends StandInTestBase {

    @Test
    void waitsForACommand() throws Exception {
        // Sends the command 100 ms later from another thread while this thread already blocks in
        // waitFor.
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(100);
                GetFirmwareVersion.getExecutor(dispatcher, service).execute();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        GetFirmwareVersion answer = dispatcher.waitFor(GetFirmwareVersion.class, 3, TimeUnit.SECONDS);
        assertEquals("STANDIN-WLINK 1.4.2", answer.getDataString());

        long start = System.nanoTime();
        // No GetDateTime is sent, so waitFor returns null only after the full 150 ms has passed.
        assertNull(dispatcher.waitFor(GetDateTime.class, 150, TimeUnit.MILLISECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(150));
        // A class that is not a command is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dispatcher.waitFor(String.class, 1, TimeUnit.SECONDS));

        // Once the connection is closed no frame comes to end the wait: its timeout does
        service.stopAsync().awaitTerminated();
        assertTimeoutPreemptively(Duration.ofSeconds(2),
                () -> assertNull(dispatcher.waitFor(GetDateTime.class, 150, TimeUnit.MILLISECONDS)));
    }

    @Test
    void notifiesCommandAndFrameListenersUntilRemoved() throws Exception {
        List<GetFirmwareVersion> commands = new CopyOnWriteArrayList<>();
        List<WlinkProtocolFrame> frames = new CopyOnWriteArrayList<>();
        List<Object> expired = new CopyOnWriteArrayList<>();
        DispatcherListener<GetFirmwareVersion> commandListener = commands::add;
        DispatcherListener<WlinkProtocolFrame> frameListener = frames::add;
        dispatcher.addCommandListener(GetFirmwareVersion.class, commandListener);
        dispatcher.addFrameListener(WlinkProtocolFrame.class, frameListener);
        // After its 100 ms timeout this listener receives one null, seen by the 300 ms sleep
        // below.
        dispatcher.addFrameListener(WlinkProtocolFrame.class, expired::add, 100, TimeUnit.MILLISECONDS);

        Thread.sleep(300);
        assertEquals(Arrays.asList((Object) null), expired);
        run(GetFirmwareVersion.getExecutor(dispatcher, service));
        assertEquals(1, commands.size());
        assertEquals(1, frames.size());
        // The frame carries the same command object the command listener received.
        assertSame(commands.get(0), frames.get(0).getMatchedCommand());

        dispatcher.removeCommandListener(commandListener);
        // The frame listener is removed through removeCommandListener, and the unchanged frame
        // count below shows it stopped receiving.
        dispatcher.removeCommandListener(frameListener);
        run(GetFirmwareVersion.getExecutor(dispatcher, service));
        assertEquals(1, commands.size());
        assertEquals(1, frames.size());
        // The expired listener is not called again after its timeout fired.
        assertEquals(1, expired.size());
    }

    @Test
    void clearNotifiesTheListenersWithATimeout() {
        List<Object> timed = new CopyOnWriteArrayList<>();
        List<Object> untimed = new CopyOnWriteArrayList<>();
        dispatcher.addCommandListener(GetDateTime.class, timed::add, 10, TimeUnit.SECONDS);
        dispatcher.addCommandListener(GetDateTime.class, untimed::add);
        // clear hands null to the listener with a timeout and nothing to the listener without one.
        dispatcher.clear();

        assertEquals(Arrays.asList((Object) null), timed);
        assertTrue(untimed.isEmpty());
    }
}
