/*
 * Runs each administrative command against StandInReader and checks the values that reader serves.
 * File sending is checked for its result, its chunk size, the sequence of progress values, and a
 * refused file type. sendFile lets the declared size differ from the bytes actually in the stream.
 */
package com.zalrotix.administrative;

import com.zalrotix.StandInTestBase;
import com.zalrotix.administrative.commands.CleanTorns;
import com.zalrotix.administrative.commands.GetConfList;
import com.zalrotix.administrative.commands.GetDateTime;
import com.zalrotix.administrative.commands.GetFirmwareVersion;
import com.zalrotix.administrative.commands.GetKernelInfos;
import com.zalrotix.administrative.commands.ResetTransactionLogs;
import com.zalrotix.administrative.commands.SetDateTime;
import com.zalrotix.connection.executor.CommandExecutor;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class AdministrativeTest extends StandInTestBase {

    /**
     * declaredSize goes to the executor while size sets the stream length; progress collects every
     * reported value in order.
     */
    private SendFileExecutor sendFile(int fileType, int declaredSize, int size, List<Double> progress)
            throws InterruptedException {
        SendFileExecutor executor = new SendFileExecutor(dispatcher, service, (byte) fileType, declaredSize,
                new ByteArrayInputStream(new byte[size]));
        executor.setProgressListener(progress::add);
        return run(executor);
    }

    @Test
    void getsTheFirmwareVersion() throws Exception {
        CommandExecutor<GetFirmwareVersion, String> executor = run(GetFirmwareVersion.getExecutor(dispatcher, service));
        assertNull(executor.getError());
        assertEquals("STANDIN-WLINK 1.4.2", executor.getResult());
    }

    @Test
    void getsTheDateAndTime() throws Exception {
        Date date = run(GetDateTime.getExecutor(dispatcher, service)).getResult();
        assertTrue(Math.abs(date.getTime() - System.currentTimeMillis()) < 3_000, date.toString());
    }

    @Test
    void setsTheDateAndTime() throws Exception {
        // A fixed date far from now shows the reader took the new value rather than keeping its
        // own clock.
        Date set = new GregorianCalendar(2031, Calendar.FEBRUARY, 3, 4, 5, 6).getTime();
        CommandExecutor<SetDateTime, Void> executor = run(SetDateTime.getExecutor(dispatcher, service, set));
        assertNull(executor.getError());

        Date date = run(GetDateTime.getExecutor(dispatcher, service)).getResult();
        long since = date.getTime() - set.getTime();
        // The reader's clock runs on from the set value, so the read time must lie from 0 up to
        // under 3 s after it.
        assertTrue(since >= 0 && since < 3_000, date.toString());
    }

    @Test
    void getsTheKernelInfos() throws Exception {
        List<GetKernelInfos.KernelInfo> infos = run(GetKernelInfos.getExecutor(dispatcher, service)).getResult();

        // Four kernels are expected, with MCL enabled at index 1 and JCB disabled at index 3.
        assertEquals(4, infos.size());
        GetKernelInfos.KernelInfo mcl = infos.get(1);
        assertEquals(GetKernelInfos.Kernel.MCL, mcl.kernel);
        assertTrue(mcl.enabled);
        assertEquals("7A44C310", mcl.kernelChecksum);
        assertEquals("3.1.1", mcl.kernelVersion);
        assertEquals("204", mcl.kernelBuild);
        assertEquals("1F07", mcl.configChecksum);
        assertEquals(GetKernelInfos.Kernel.JCB, infos.get(3).kernel);
        assertFalse(infos.get(3).enabled);
    }

    @Test
    void getsTheConfigurationFileList() throws Exception {
        List<GetConfList.UploadableFile> files = run(GetConfList.getExecutor(dispatcher, service)).getResult();

        assertEquals(3, files.size());
        assertEquals(2, files.get(1).id);
        assertEquals("CA public keys", files.get(1).name);
    }

    @Test
    void sendsAFileAndWaitsForTheEndTheReaderAsksFor() throws Exception {
        List<Double> progress = new CopyOnWriteArrayList<>();
        SendFileExecutor executor = sendFile(0x01, 2500, 2500, progress);

        assertNull(executor.getError());
        assertEquals(2500, executor.getResult());
        // With 1024-byte chunks, 2500 bytes give progress 1024/2500 = 0.4096, then 2048/2500 =
        // 0.8192, then 1.0 after the last 452 bytes. The value -1.0 is reported while waiting for
        // the end, then 1.0 again.
        assertEquals(1024, executor.getChunkSize());
        // Two acknowledged chunks, the last one answered 148, then the end waits for its answer
        assertEquals(1024 / 2500.0, progress.get(0), 1e-9);
        assertEquals(2048 / 2500.0, progress.get(1), 1e-9);
        assertEquals(1.0, progress.get(2), 1e-9);
        assertEquals(-1.0, progress.get(3), 1e-9);
        assertEquals(1.0, progress.get(4), 1e-9);
    }

    @Test
    void sendsAFileAndEndsWithoutAnswerWhenTheReaderNeverAsks() throws Exception {
        List<Double> progress = new CopyOnWriteArrayList<>();
        // 5000 bytes are declared but the stream holds only 1500, and the result counts the 1500
        // bytes actually sent.
        SendFileExecutor executor = sendFile(0x03, 5000, 1500, progress);

        assertNull(executor.getError());
        assertEquals(1500, executor.getResult());
        assertFalse(progress.contains(-1.0));
        assertEquals(1.0, progress.get(progress.size() - 1), 1e-9);
    }

    @Test
    void failsWithTheReadersMessage() throws Exception {
        // The error message comes from the reader's refusal of type 0x09, and the result stays
        // null.
        SendFileExecutor executor = sendFile(0x09, 10, 10, new CopyOnWriteArrayList<>());
        assertNull(executor.getResult());
        assertEquals("File type 0x09 is not accepted", executor.getError().getMessage());
    }

    @Test
    void resetsTheTransactionLogs() throws Exception {
        CommandExecutor<ResetTransactionLogs, Void> executor = run(ResetTransactionLogs.getExecutor(dispatcher, service));
        assertNull(executor.getError());
        // Commands with no result report progress 1.0 once done.
        assertEquals(1.0, executor.getProgress());
    }

    @Test
    void cleansTornTransactions() throws Exception {
        CommandExecutor<CleanTorns, Void> executor = run(CleanTorns.getExecutor(dispatcher, service));
        assertNull(executor.getError());
        assertEquals(1.0, executor.getProgress());
    }
}
