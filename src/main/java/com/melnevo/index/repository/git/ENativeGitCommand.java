package com.melnevo.index.repository.git;

/** Enumeration of native git commands. */
public enum ENativeGitCommand {
    /** The git fetch command. */
    FETCH("fetch"),

    /** The git garbage collection command. */
    GC("gc");

    private final String commandName;

    ENativeGitCommand(String commandName) {
        // This is the subcommand name passed to the native git executable.
        this.commandName = commandName;
    }

    public String getCommandName() {
        return commandName;
    }
}
