/*
 * Handles the online authorization command, code 0xE5. Incoming requests are wrapped after a code
 * check, and responses are built from a fixed or caller-supplied result payload with no
 * subcommand.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

public class OnlineRequest extends Command {

    public static final int COMMAND = 0xE5;

    public static final int SCMD_ONLINE_REQUEST = 0x82;
    public static final int SCMD_ONLINE_REVERSAL = 0x8F;
    public static final int SCMD_DELAYED_AUTHORIZATION = 0x96;

    /**
     * ACCEPTED and DECLINED share their first two bytes and differ only in the last two ASCII
     * characters; UNABLE sends an empty payload.
     */
    public static final byte[] ACCEPTED = new byte[]{(byte) 0x8A, 0x02, '0', '0'};
    public static final byte[] DECLINED = new byte[]{(byte) 0x8A, 0x02, '5', '1'};
    public static final byte[] UNABLE = new byte[]{};

    public static final CommandDataConverter CONVERTER = OnlineRequestConverter.getInstance();

    public static Command getResponseAccepted() {
        return new OnlineRequest(ACCEPTED);
    }

    public static Command getResponseDeclined() {
        return new OnlineRequest(DECLINED);
    }

    public static Command getResponseUnable() {
        return new OnlineRequest(UNABLE);
    }

    public static Command getResponseCustom(byte[] data) {
        // Sends caller-built bytes as the payload, for results that the three fixed payloads do
        // not cover.
        return new OnlineRequest(data);
    }

    //Request
    OnlineRequest(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    //Response
    private OnlineRequest(byte[] authorizationResultTag) {
        super(COMMAND, null, authorizationResultTag);
    }

    @Override
    public String getCommandName() {
        return "OnlineRequest";
    }

}
