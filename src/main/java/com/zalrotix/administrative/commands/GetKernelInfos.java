/*
 * Defines command 0xEF, which asks which payment kernels are present, and decodes the reply into
 * KernelInfo records. getExecutor sends a request with the success sub-command and no data and
 * expects the reply under sub-command 0x01. getExecutionResult reads records back to back. Each
 * record is a header byte holding an enabled flag and a kernel id, followed by three strings: the
 * kernel checksum, the version and build, and the config checksum. A record that is cut short
 * fails the whole parse.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.executor.CommandExecutor;
import com.zalrotix.connection.executor.ExecutableCommand;
import com.zalrotix.utils.common.StringUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * GetKernelInfos command 0xEF
 */
public class GetKernelInfos extends Command implements ExecutableCommand<List<GetKernelInfos.KernelInfo>> {

    /**
     * The kernel info object.
     */
    public static class KernelInfo {
        public boolean enabled;
        public GetKernelInfos.Kernel kernel;
        public String kernelChecksum;
        public String kernelVersion;
        public String kernelBuild;
        public String configChecksum;

        @Override
        public String toString() {
            return kernel.getName();
        }

    }

    /**
     * The supported kernels.
     */
    public static enum Kernel {

        VISAP_AP("Visa AP", 0x01), MCL("MCL", 0x02), PAYWAVE("Paywave", 0x03),
        EXPRESS_PAY("Express Pay", 0x04), JCB("JCB", 0x05), DISCOVER("Discover", 0x06),
        UNIONPAY("UnionPay", 0x07), CONTACT("Contact", 0x08), MSR("MSR", 0x09),
        INTERAC("Interac", 0x0A), GIROCARD("Girocard", 0x2A), UNKNOWN("Unknown", 0x00);

        /**
         * Scans the constants in declaration order; any id not listed, for example 0x0B, falls
         * through to UNKNOWN, so the result is never null.
         */
        public static GetKernelInfos.Kernel forId(int id) {
            for (GetKernelInfos.Kernel k : Kernel.values()) {
                if (k.getId() == id) {
                    return k;
                }
            }
            return Kernel.UNKNOWN;
        }

        private final String name;
        private final int id;

        Kernel(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

    }

    public static final int COMMAND = 0xEF;
    public static final int SCMD_DATA = 0x01;
    public static final CommandDataConverter CONVERTER = new CommandDataConverter() {
        @Override
        public Command convert(CommandData commandData) {
            return new GetKernelInfos(commandData);
        }
    };

    public static CommandExecutor<GetKernelInfos, List<GetKernelInfos.KernelInfo>> getExecutor(
            Dispatcher dispatcher,
            CommandSender commandSender) {
        CommandExecutor<GetKernelInfos, List<GetKernelInfos.KernelInfo>> executor =
                new CommandExecutor<GetKernelInfos, List<GetKernelInfos.KernelInfo>>(new GetKernelInfos(), dispatcher, commandSender);
        executor.setExpectedSubCommand(SCMD_DATA);
        return executor;
    }

    @Override
    public List<GetKernelInfos.KernelInfo> getExecutionResult() throws Exception {
        List<GetKernelInfos.KernelInfo> infos = new ArrayList<GetKernelInfos.KernelInfo>();

        byte[] data = getData();
        ByteBuffer dataBuff = ByteBuffer.wrap(data);
        // A do-while reads at least one record, so an empty reply hits the underflow path and
        // fails rather than returning an empty list.
        do {
            try {
                byte idb = dataBuff.get();
                GetKernelInfos.KernelInfo info = new GetKernelInfos.KernelInfo();
                // Bit 7 of the header byte is the enabled flag and bits 0 to 6 are the kernel id;
                // for example 0x82 gives an enabled MCL, and 0x02 gives a disabled MCL.
                info.enabled = (((idb >>> 7) & 0x1) != 0);
                info.kernel = Kernel.forId(idb & 0x7F);
                info.kernelChecksum = StringUtils.getNextString(dataBuff);
                String vBuild = StringUtils.getNextString(dataBuff);
                // The second string holds version and build joined by '#', so "1.2#45" gives
                // version "1.2" and build "45". With no '#', the build is set to an empty string.
                String[] vBuildSplit = vBuild.split("#");
                info.kernelVersion = vBuildSplit[0];
                if (vBuildSplit.length > 1) {
                    info.kernelBuild = vBuildSplit[1];
                } else {
                    info.kernelBuild = "";
                }
                info.configChecksum = StringUtils.getNextString(dataBuff);
                infos.add(info);
            } catch (BufferUnderflowException e) {
                // Any byte or string missing from the last record aborts the parse with a checked
                // exception, discarding the records already parsed.
                throw new Exception("Not enought data in GetKernelInfo response.", e);
            }
        } while (dataBuff.remaining() > 0);

        return infos;
    }

    GetKernelInfos(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    private GetKernelInfos() {
        super(COMMAND, SCMD_SUCCESS, new byte[0]);
    }

    @Override
    public String getCommandName() {
        return "GetKernelInfos";
    }

}
