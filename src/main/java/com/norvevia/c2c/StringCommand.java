/*
 * Holds a text command of the STRING kind together with a tag; the one-argument constructor gives
 * it an empty tag.
 */
package com.norvevia.c2c;

/** A text command, with the tag RTP commands carry. */
public class StringCommand extends C2CCommand {
    private final String tag;
    private final String command;

    public StringCommand(String tag, String command) {
        super(STRING);
        this.tag = tag;
        this.command = command;
    }

    /**
     * The tag becomes the empty string, not null, for commands built through this constructor.
     */
    public StringCommand(String command) {
        this("", command);
    }

    public String getTag() {
        return tag;
    }

    public String getCommand() {
        return command;
    }
}
