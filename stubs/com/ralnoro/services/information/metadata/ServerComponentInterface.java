/*
 * Stand-in for outside code: a small working replacement, written from its callers, for a
 * server component of the metadata repository.
 */
package com.ralnoro.services.information.metadata;

import java.util.List;

/**
 * A server, with the authentication domains that it accepts logins of.
 */
public interface ServerComponentInterface extends Metadata {

    /**
     * @return the names of the server's authentication domains, in order
     */
    List<String> getDomains();
}
