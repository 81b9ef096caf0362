/*
 * Carries the amount exchange in both directions. An incoming request holds two flag bytes saying
 * whether the amount and the other amount are wanted. The outgoing response packs both amounts
 * into twelve bytes.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.zalrotix.utils.bcd.BCD;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAmountRequest extends Command {

    public static final CommandDataConverter CONVERTER = GetAmountRequestConverter.getInstance();

    private static final Logger logger = LoggerFactory.getLogger(GetAmountRequest.class);
    public static final int COMMAND = 0xF5;

    public static Command getResponse(BigDecimal amount, BigDecimal amountOther) {
        return new GetAmountRequest(amount, amountOther);
    }

    private boolean askAmount = false;
    private boolean askAmountOther = false;

    private GetAmountRequest(BigDecimal amount, BigDecimal amountOther) {
        super(COMMAND, SCMD_SUCCESS, null);

        // Bytes 0 to 5 hold amount and bytes 6 to 11 hold amountOther, each taken as the first six
        // bytes of BCD.decimalToBCD with width 12. A null amount leaves its six bytes at zero.
        byte[] amountData = new byte[12];
        if (amount != null) {
            System.arraycopy(
                    BCD.decimalToBCD(amount, 12),
                    0,
                    amountData,
                    0,
                    6);
        }

        if (amountOther != null) {
            System.arraycopy(
                    BCD.decimalToBCD(amountOther, 12),
                    0,
                    amountData,
                    6,
                    6);
        }

        setData(amountData);
    }

    public GetAmountRequest(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);

        // Data of any length other than two is logged and ignored, so both flags stay false.
        // Otherwise each flag is set when its byte is above zero.
        if (getData().length != 2) {
            logger.error("The GET_AMOUNT command expects 2 bytes data, ignoring it.");
        } else {
            askAmount = getData()[0] > 0x00;
            askAmountOther = getData()[1] > 0x00;
        }
    }

    public boolean mustAskAmount() {
        return askAmount;
    }

    public boolean mustAskAmountOther() {
        return askAmountOther;
    }

    @Override
    public String getCommandName() {
        return "GetAmountRequest";
    }

}
