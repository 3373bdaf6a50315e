/*
 * Stand-in for outside code: a small working replacement, written from its callers, for a
 * condition of a metadata search. An empty component matches every object.
 */
package com.ralnoro.services.information;

/**
 * The condition part of a metadata search filter; empty, it matches every object of the type.
 */
public class FilterComponent {
}
