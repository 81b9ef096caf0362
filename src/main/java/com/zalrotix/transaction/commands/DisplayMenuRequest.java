/*
 * Models the menu display command in both directions. An incoming request carries a run of
 * strings, the first being the title and the rest the choices. An outgoing response returns either
 * the chosen index or a cancel.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.zalrotix.utils.common.StringUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DisplayMenuRequest extends Command {

    public static final int COMMAND = 0xEC;

    public static final int SCMD_UI_MENU = 0x85;
    public static final int SCMD_CANCEL = 0x8A;
    public static final int SCMD_TIMEOUT = 0x8B;

    public static final CommandDataConverter CONVERTER = DisplayMenuRequestConverter.getInstance();

    public static Command getResponse(int choiceIndex) {
        return new DisplayMenuRequest(choiceIndex);
    }

    public static DisplayMenuRequest getResponseCancel() {
        return new DisplayMenuRequest();
    }

    //Response with choice index
    private DisplayMenuRequest(int choiceIndex) {
        // The choice index is cast to a single byte.
        super(COMMAND, SCMD_UI_MENU, new byte[]{(byte) choiceIndex});
    }

    //Response on cancel
    private DisplayMenuRequest() {
        super(COMMAND, SCMD_CANCEL, null);
    }

    //Request: first string is the title, the following ones are the choices
    DisplayMenuRequest(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);

        // Strings are read in order until getNextString returns null. With the strings Select, Tea
        // and Coffee, the title is Select and the choices are Tea and Coffee. A payload with no
        // strings leaves the title null and the choices empty.
        ByteBuffer options = ByteBuffer.wrap(getData());
        String option = StringUtils.getNextString(options);
        int i = 0;
        while (option != null) {
            if (i == 0) {
                title = option;
            } else {
                choices.add(option);
            }

            option = StringUtils.getNextString(options);
            i++;
        }
    }

    private String title;
    /**
     * Although this field is declared after the constructor, its initializer runs before the
     * constructor body, so the list exists when the parsing loop adds to it.
     */
    private List<String> choices = new ArrayList<>(5);


    public String getTitle() {
        return title;
    }

    public List<String> getChoices() {
        return choices;
    }

    @Override
    public String getCommandName() {
        return "DisplayMenuRequest";
    }

}
