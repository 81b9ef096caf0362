package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.executor.CommandExecutor;
import com.zalrotix.connection.executor.ExecutableCommand;
import com.zalrotix.transaction.TransactionType;
import com.zalrotix.utils.bcd.BCD;
import com.zalrotix.utils.tlv.TlvException;
import com.zalrotix.utils.tlv.TlvItem;
import com.zalrotix.utils.tlv.TlvParser;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * (command <code>0x30</code>)
 */
public class ReadyForSales extends Command implements ExecutableCommand<ReadyForSales.Result> {

    public static final int COMMAND = 0x30;

    public static final CommandDataConverter CONVERTER = ReadyForSalesConverter.getInstance();

    public static class Result {

        private final Integer statusCode;

        private final Byte schemeId;

        private final byte[] dateTimeBytes;

        private final List<TlvItem> outcome;

        /**
         * Response layout is byte 0 scheme id, bytes 1 to 7 BCD date and time, then the TLV
         * outcome from byte 8. Shorter data leaves the missing fields null or empty.
         */
        private Result(CommandData commandData) throws TlvException {
            byte[] data = commandData.getData();

            this.statusCode = commandData.getSubCommandValue();

            // Importantní je mít v prvním bytu schemeId, zbytek je nepovinný
            if (data.length > 0) {
                this.schemeId = data[0];
            } else {
                this.schemeId = null;
            }
            // Pokud je další byte, měl by následovat rozsah 1 + 7 bytů = 8
            if (data.length >= 8) {
                this.dateTimeBytes = Arrays.copyOfRange(data, 1, 1 + 7);
            } else {
                this.dateTimeBytes = null;
            }
            if (data.length > 8) {
                outcome = TlvParser.decode(data, 8);
            } else {
                outcome = Collections.emptyList();
            }
        }

        public Byte getSchemeId() {
            return schemeId;
        }

        /**
         * dateTimeBytes is null when the response had fewer than 8 bytes, and that null is passed
         * on to BCD.bcdToDate.
         */
        public Date getDateTime() {
            return BCD.bcdToDate(dateTimeBytes);
        }

        public List<TlvItem> getOutcome() throws TlvException {
            return outcome;
        }

        public Integer getStatusCode() {
            return statusCode;
        }

    }

    private static byte[] amountToBcd(BigDecimal val) {
        byte[] bcdAmount;
        if (val == null) {
            // Amount is not specified
            bcdAmount = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        } else if (val.compareTo(BigDecimal.ZERO) < 0) {
            // Negative amount => 0xEE
            bcdAmount = new byte[]{(byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE};
        } else {
            // 12 BCD digits, 6 bytes
            bcdAmount = BCD.decimalToBCD(val, 12);
        }
        return bcdAmount;
    }

    /**
     * Převod měnového kódu na BCD (doplněno nulami zleva na 4 číslice, 2 byty).
     */
    private static byte[] currencyToBcd(String currency) {
        byte[] cc;
        if (currency == null) {
            cc = new byte[]{(byte) 0xFF, (byte) 0xFF};
        } else if (currency.isEmpty()) {
            cc = new byte[]{(byte) 0xEE, (byte) 0xEE};
        } else {
            // padStart never shortens, so a code longer than four digits is not cut to four before
            // encoding.
            cc = BCD.stringToBCD(Strings.padStart(currency, 4, '0'));
        }
        return cc;
    }

    /**
     * Převod kódu kategorie na BCD (doplněno nulami zleva na 2 číslice, 1 byte).
     */
    private static byte[] categoryToBcd(String category) {
        byte[] cc;
        if (category == null) {
            cc = new byte[]{(byte) 0xFF};
        } else if (category.isEmpty()) {
            cc = new byte[]{(byte) 0xEE};
        } else {
            // Likewise, a category longer than two digits is not cut to two before encoding.
            cc = BCD.stringToBCD(Strings.padStart(category, 2, '0'));
        }
        return cc;
    }

    private static byte typeToByte(TransactionType type) {
        // A null type is sent as 0xFF, the same absent marker used for the other fields.
        return (byte) (type != null ? type.getValue() : 0xFF);
    }

    public static CommandExecutor<ReadyForSales, Result> getExecutor(Dispatcher dispatcher, CommandSender sender, TransactionType transactionType, String currencyCode, BigDecimal amountAuthorized, BigDecimal amountOther, BigDecimal balanceBefore, BigDecimal balanceAfter, String category, boolean forceOnline, boolean entrypoint, boolean serverOffline, String merchantData) {
        return new CommandExecutor<ReadyForSales, ReadyForSales.Result>(
                new ReadyForSales(transactionType, currencyCode, amountAuthorized, amountOther, balanceBefore, balanceAfter, category, forceOnline, entrypoint, serverOffline, merchantData),
                dispatcher,
                sender
        );
    }

    /**
     * @param currencyCode kód měny se převádí na BCD 2 byte (doplněno nulami zleva na 4 číslice):
     *                     <pre>
     *                     978 → 09 78
     *                     826 → 08 26
     *                     </pre>
     *                     null se posílá jako FF FF, prázdný řetězec jako EE EE.
     * @param categoryCode obdobně jako kód měny, převod na BCD 1 byte (doplněno nulami zleva na 2 číslice):
     *                     <pre>
     *                     1 → 01
     *                     41 → 41
     *                     4 → 04
     *                     </pre>
     *                     null se posílá jako FF, prázdný řetězec jako EE.
     * @param merchantData data obchodníka připojená na konec dat příkazu.
     */
    private ReadyForSales(TransactionType transactionType, String currencyCode, BigDecimal amountAuthorized, BigDecimal amountOther, BigDecimal balanceBefore, BigDecimal balanceAfter, String categoryCode, boolean forceOnline, boolean entrypoint, boolean simulateServerOffline, String merchantData) {
        super(COMMAND, null, null);

        //the command data on 49 bytes
        byte _typeTransaction = typeToByte(transactionType);
        byte[] _amountAuthorized = amountToBcd(amountAuthorized);
        byte[] _amountOther = amountToBcd(amountOther);
        byte[] _balanceBefore = amountToBcd(balanceBefore);
        byte[] _balanceAfter = amountToBcd(balanceAfter);
        byte[] _currencyCode = currencyToBcd(currencyCode);
        byte[] _categoryCode = categoryToBcd(categoryCode);
        // Encoded with the platform default charset. A null merchantData throws
        // NullPointerException here.
        byte[] _merchantData = merchantData.getBytes();

        // For example, forceOnline and simulateServerOffline both set give flags 0x05.
        byte flags = 0;
        if (forceOnline) flags |= 0x01;

        if (entrypoint) flags |= 0x02;

        if (simulateServerOffline) flags |= 0x04;

        // The fixed part is 29 bytes: type 1, currency 2, four amounts of 6 each, category 1,
        // flags 1. That leaves 20 bytes for merchant data, and more overflows the buffer.
        ByteBuffer dataBuff = ByteBuffer.allocate(49);

        // Field order on the wire differs from the parameter order: currency follows the type, and
        // category follows the amounts.
        dataBuff.put(_typeTransaction);
        dataBuff.put(_currencyCode);

        //Amounts are on 12 BCD digits (6 bytes each)
        //0xFFFFFFFFFFFF for absent amount
        //0xEEEEEEEEEEEE for negative values
        dataBuff.put(_amountAuthorized);
        dataBuff.put(_amountOther);
        dataBuff.put(_balanceBefore);
        dataBuff.put(_balanceAfter);
        dataBuff.put(_categoryCode);

        //BF: b0 - force online
        //b1 - entry point
        //b2 - simulate server offline
        dataBuff.put(flags);

        //Merchant data
        dataBuff.put(_merchantData);

        // array() returns the whole 49-byte backing array, so unused merchant space is sent as
        // zero bytes.
        setData(dataBuff.array());
    }

    /**
     * Builds a command from received data and checks its command value against 0x30.
     */
    ReadyForSales(CommandData commandData) {
        super(commandData);

        checkCommandValue(commandData, COMMAND);
    }

    @Override
    public String getCommandName() {
        return "ReadyForSales";
    }

    @Override
    public Result getExecutionResult() throws Exception {
        return new Result(getCommandData());
    }

}
