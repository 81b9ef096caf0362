package com.zalrotix.connection;

import java.io.Serializable;

/**
 * Frame base class.
 * It's just an object that will be sent or received through the connection.
 */
public abstract class Frame implements Serializable {

    public enum Direction {
        INCOMING,
        OUTGOING
    }

    // Direction of the frame
    private Direction direction;

    // Command matched to this Frame
    private Command command;

    // Contains command data
    private CommandData commandData;

    /**
     * Direction, matched command and command data all start as null until set.
     */
    public Frame() {
    }

    // Set the Direction of this frame
    public void setDirection(final Direction direction) {
        // TransportByteChannel sets INCOMING or OUTGOING only when this is still null, so a value
        // set earlier is kept.
        this.direction = direction;
    }

    // Get the Direction of this frame
    public Direction getDirection() {
        return direction;
    }

    public CommandData getCommandData() {
        return commandData;
    }

    protected final void setCommandData(final CommandData commandData) {
        this.commandData = commandData;
    }

    /**
     * Set the command matching to this Frame.
     *
     * @param command the command matching to this received Frame
     */
    public void setMatchedCommand(final Command command) {
        this.command = command;
    }

    /**
     * Get the command matching to this Frame.
     *
     * @return the command matching to this received Frame
     */
    public Command getMatchedCommand() {
        return command;
    }
}
