package com.norvevia.c2c;

/**
 * A command sent to or received from a peer. Structure 1 is a string command, 2 a byte array;
 * the command type is the one the sender gave.
 */
public abstract class C2CCommand {
    public static final int STRING = 1;
    public static final int BYTES = 2;

    private final int commandStructure;
    private int commandType;

    protected C2CCommand(int commandStructure) {
        this.commandStructure = commandStructure;
    }

    public int getCommandStructure() {
        return commandStructure;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setComandType(int commandType) {
        this.commandType = commandType;
    }
}
