package com.pririto.custom.model;

/**
 * One entry of api/service/thirdad (ApiService.getThirdAd). Nothing in the app reads its fields.
 */
public class ThirdAdItem {
}
