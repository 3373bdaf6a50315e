/*
 * Stand-in for outside code: an in-memory metadata repository that holds the server components
 * and authentication domains that a caller puts in, in place of the metadata server.
 */
package com.ralnoro.services.information;

import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.ServerComponentInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A metadata repository held in memory.
 */
public class MemoryRepository implements OMIRepositoryInterface {

    private final List<String> _types = new ArrayList<String>();
    private final List<Metadata> _objects = new ArrayList<Metadata>();

    /**
     * Adds a server component.
     *
     * @param name the server's name
     * @param domains the names of its authentication domains, in order
     */
    public void addServer(final String name, final List<String> domains) {
        _types.add("ServerComponent");
        _objects.add(new ServerComponentInterface() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public List<String> getDomains() {
                return domains;
            }
        });
    }

    /**
     * Adds an authentication domain.
     *
     * @param name the domain's name
     */
    public void addDomain(final String name) {
        _types.add("AuthenticationDomain");
        _objects.add(() -> name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> search(Filter filter) {
        final List<T> retVal = new ArrayList<T>();
        for (int i = 0; i < _objects.size(); i++) {
            if (_types.get(i).equals(filter.getType())) {
                retVal.add((T) _objects.get(i));
            }
        }
        return retVal;
    }
}
