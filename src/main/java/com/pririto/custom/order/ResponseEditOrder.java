package com.pririto.custom.order;

/**
 * editorder answer. The order page loads the order again after a change, so it reads nothing of
 * it.
 */
public class ResponseEditOrder {
}
