package com.pririto.custom.model;

/**
 * One entry of api/service/thirdad (ApiService2.getThirdAd). Nothing in the app reads its fields.
 */
public class ThirdAdItem {
}
