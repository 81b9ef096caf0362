/*
 * Models the PIN entry command, code 0xEB, in both directions. Incoming requests are checked on
 * construction, and responses carry either the entered PIN under SCMD_PIN or no data under
 * SCMD_CANCEL.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

public class PinRequest extends Command {

    public static final int COMMAND = 0xEB;

    public static final int SCMD_PIN = 0x89;
    public static final int SCMD_CANCEL = 0x8A;

    public static final CommandDataConverter CONVERTER = PinRequestConverter.getInstance();

    public static Command getResponse(String pin) {
        // String.getBytes uses the platform default charset, and a null pin throws
        // NullPointerException here.
        return new PinRequest(SCMD_PIN, pin.getBytes());
    }

    public static Command getResponseCancel() {
        return new PinRequest(SCMD_CANCEL, null);
    }

    private PinRequest(int scmd, byte[] data) {
        super(COMMAND, scmd, data);
    }

    //Request
    PinRequest(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    @Override
    public String getCommandName() {
        return "PinRequest";
    }

}
