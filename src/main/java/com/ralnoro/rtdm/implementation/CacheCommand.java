package com.ralnoro.rtdm.implementation;

import java.io.Serializable;

/**
 * A command that the cache hands to its receivers. Each command is numbered one past the command
 * it follows, so the commands of one kind keep their order.
 */
public abstract class CacheCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long _sequence;

    /**
     * @param previous the command of the same kind that this one follows, or null for the first
     */
    protected CacheCommand(CacheCommand previous) {
        _sequence = previous == null ? 1 : previous._sequence + 1;
    }

    /**
     * @return the place of this command in its chain, starting at 1
     */
    public long getSequence() {
        return _sequence;
    }
}
