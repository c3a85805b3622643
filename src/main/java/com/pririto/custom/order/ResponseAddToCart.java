package com.pririto.custom.order;

/**
 * addtocart answer. The product page only needs to know that it succeeded; the cart is then
 * loaded again.
 */
public class ResponseAddToCart {
}
