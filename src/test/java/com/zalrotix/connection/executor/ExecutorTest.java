/*
 * Checks CommandExecutor and ChainExecutor against StandInReader. It covers a timeout against a
 * server that never answers, the expected-data, size, sub-command and custom checks with their
 * exact error messages, and chains that stop or go on after an error, with result, listener and
 * progress behaviour.
 */
package com.zalrotix.connection.executor;

import com.zalrotix.StandInTestBase;
import com.zalrotix.administrative.SendFileExecutor;
import com.zalrotix.administrative.commands.GetDateTime;
import com.zalrotix.administrative.commands.GetFirmwareVersion;
import com.zalrotix.connection.dispatcher.DispatcherService;
import com.zalrotix.example.ReaderExample;
import com.zalrotix.utils.common.StringUtils;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

class ExecutorTest extends StandInTestBase {

    private CommandExecutor<GetFirmwareVersion, String> firmwareVersion() {
        return GetFirmwareVersion.getExecutor(dispatcher, service);
    }

    /**
     * The reader refuses file type 0x09, so this executor always ends with an error.
     */
    private SendFileExecutor refusedFile() {
        return new SendFileExecutor(dispatcher, service, (byte) 0x09, 1, new ByteArrayInputStream(new byte[1]));
    }

    @Test
    void timesOutWhenNoReaderAnswers() throws Exception {
        // The server socket accepts the connection but never answers, so only the executor's 200
        // ms timeout can end it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DispatcherService silentService = ReaderExample.connect("localhost", silent.getLocalPort());
            try {
                CommandExecutor<GetFirmwareVersion, String> executor = run(
                        GetFirmwareVersion.getExecutor(silentService.getDispatcher(), silentService)
                                .setTimeout(200, TimeUnit.MILLISECONDS));
                assertInstanceOf(TimeoutException.class, executor.getError());
                assertEquals("command GetFirmwareVersion timed out, no response !", executor.getError().getMessage());
            } finally {
                silentService.stopAsync().awaitTerminated();
            }
        }
    }

    @Test
    void checksTheResponse() throws Exception {
        byte[] version = "STANDIN-WLINK 1.4.2".getBytes(StandardCharsets.UTF_8);
        // The expected data matches the 19-byte version and the custom checker sees sub-command 0,
        // so the result comes through.
        assertEquals("STANDIN-WLINK 1.4.2", run(firmwareVersion().setExpectedData(version)
                .setCustomChecker(command -> assertEquals(0, command.getSubCommandValue()))).getResult());

        // The message shows the expected and received data in hex.
        assertEquals("Expected 0102 data bytes, got " + StringUtils.convertBytesToHex(version),
                run(firmwareVersion().setExpectedData(new byte[]{1, 2})).getError().getMessage());
        // The 19-byte answer is above a maximum of 3; in the next check, a minimum of 20 with -1
        // as maximum reports only the minimum.
        assertEquals("GetFirmwareVersion expected a maximum size of 3, got 19",
                run(firmwareVersion().setExpectedSize(0, 3)).getError().getMessage());
        assertEquals("GetFirmwareVersion expected a minimum size of 20, got 19",
                run(firmwareVersion().setExpectedSize(20, -1)).getError().getMessage());
        assertEquals("GetDateTime expected sub-command 0x01, got 0x00",
                run(GetDateTime.getExecutor(dispatcher, service).setExpectedSubCommand(0x01)).getError().getMessage());
        // An exception from the custom checker becomes the executor's error and leaves its result
        // null.
        CommandExecutor<GetFirmwareVersion, String> custom = run(firmwareVersion().setCustomChecker(command -> {
            throw new Exception("refused " + command.getDataString());
        }));
        assertEquals("refused STANDIN-WLINK 1.4.2", custom.getError().getMessage());
        assertNull(custom.getResult());
    }

    @Test
    void stopsTheChainOnError() throws Exception {
        CommandExecutor<GetFirmwareVersion, String> next = firmwareVersion();
        // The refused file is first, so the chain ends at index 0 with its error, and the second
        // executor never gets a result.
        ChainExecutor chain = run(new ChainExecutor(refusedFile(), next));

        assertEquals("File type 0x09 is not accepted", chain.getError().getMessage());
        assertEquals(0, chain.getLastExecutorIndex());
        assertNull(next.getResult());
        assertNull(chain.getResult());
    }

    @Test
    void goesOnAfterAnErrorAndReportsProgress() throws Exception {
        List<Object> handed = new CopyOnWriteArrayList<>();
        List<Double> progress = new CopyOnWriteArrayList<>();
        SendFileExecutor refused = refusedFile();
        refused.setErrorListener(handed::add);
        CommandExecutor<GetFirmwareVersion, String> next = firmwareVersion();
        next.setResultListener(handed::add);
        // Here the refused file runs second; with stopOnError off the chain has no error and its
        // result is its executor list.
        ChainExecutor chain = new ChainExecutor(next, refused).setStopOnError(false);
        chain.setProgressListener(progress::add);
        run(chain);

        assertNull(chain.getError());
        assertEquals(chain.getExecutors(), chain.getResult());
        assertEquals("STANDIN-WLINK 1.4.2", next.getResult());
        // Each executor's own listener fires in chain order: first the firmware result, then the
        // refused file's error.
        assertEquals(2, handed.size());
        assertEquals("STANDIN-WLINK 1.4.2", handed.get(0));
        assertSame(refused.getError(), handed.get(1));
        assertEquals(1, chain.getLastExecutorIndex());
        // Progress moves one step per executor, so two executors give 0.5 and then 1.0.
        assertEquals(Arrays.asList(0.5, 1.0), progress);
    }
}
