package com.pririto.custom.bean;

/**
 * Marker for the beans that are read from or written to the server as JSON.
 */
public interface BaseBean {
}
