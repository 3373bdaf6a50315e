/*
 * Stand-in for outside code: a small working replacement, written from its callers, for a
 * metadata search filter.
 */
package com.ralnoro.services.information;

/**
 * Selects the metadata objects of one type.
 */
public class Filter {

    private String _type;
    private FilterComponent _filterComponent;

    /**
     * @param type the metadata type searched for, such as "ServerComponent"
     */
    public void setType(String type) {
        _type = type;
    }

    /**
     * @return the metadata type searched for
     */
    public String getType() {
        return _type;
    }

    /**
     * @param filterComponent the condition that the objects meet
     */
    public void setFilterComponent(FilterComponent filterComponent) {
        _filterComponent = filterComponent;
    }
}
