/*
 * Reads an incoming LED display command whose getters index fixed payload positions, so they need
 * at least five data bytes.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

public class DisplayLed extends Command {

    public static final int COMMAND = 0xF8;

    public static final int RC_LED_ON = 0x01;

    public static final CommandDataConverter CONVERTER = DisplayLedConverter.getInstance();

    DisplayLed(CommandData commandData) {
        super(commandData);
    }

    @Override
    public String getCommandName() {
        return "DisplayLedRequest";
    }

    public boolean[] getLeds() {
        boolean[] ledState = new boolean[4];
        byte leds = getData()[0];
        for (int ledIndex = 0; ledIndex < 4; ledIndex++) {
            // Bit i of byte 0 sets LED i, so 0x05 gives on, off, on, off; bits above bit 3 are
            // ignored.
            ledState[ledIndex] = (leds & (1 << ledIndex)) != 0;
        }
        return ledState;
    }

    public int getBlinkOnDurationMs() {
        // Masking with 0xFF keeps the byte unsigned, so 0x0A gives 1000 ms and 0xFF gives 25500 ms
        // rather than a negative value.
        return (getData()[2] & 0xFF) * 100;
    }

    public int getBlinkOffDurationMs() {
        return (getData()[3] & 0xFF) * 100;
    }

    public int getMode() {
        return getData()[4];
    }

    public boolean getLedStatus() {
        return getSubCommandValue() == RC_LED_ON;
    }
}
