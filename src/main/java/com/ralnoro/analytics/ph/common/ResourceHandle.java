package com.ralnoro.analytics.ph.common;

/**
 * What RTDMObjectFactory.resourceAcquire hands out for a system resource; each kind of resource
 * has its own handle class.
 */
public interface ResourceHandle {
}
