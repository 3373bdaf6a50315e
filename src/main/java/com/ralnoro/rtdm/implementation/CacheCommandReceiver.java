package com.ralnoro.rtdm.implementation;

/**
 * Something that the cache hands commands of one kind to.
 *
 * @param <T> the kind of command received
 */
public abstract class CacheCommandReceiver<T extends CacheCommand> {

    /**
     * Runs the command on this receiver.
     *
     * @param command the command handed in
     */
    public void executeCommand(T command) {
        _executeCommand(command);
    }

    /**
     * What this receiver does for one command.
     *
     * @param command the command to run
     */
    protected abstract void _executeCommand(T command);
}
