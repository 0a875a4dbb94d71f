package com.norvevia.c2c;

/** A binary command: its data type (the tag of the sender) and the first length bytes of data. */
public class ByteArrayCommand extends C2CCommand {
    private final int dataType;
    private final byte[] data;
    private final int length;

    public ByteArrayCommand(int commandType, int dataType, byte[] data, int length) {
        super(BYTES);
        setComandType(commandType);
        this.dataType = dataType;
        this.data = data;
        this.length = length;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
