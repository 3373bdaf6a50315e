/*
 * Stand-in for outside code: a small working replacement, written from its callers, for a
 * metadata object.
 */
package com.ralnoro.services.information.metadata;

/**
 * An object of the metadata repository.
 */
public interface Metadata {

    /**
     * @return the object's name
     */
    String getName();
}
