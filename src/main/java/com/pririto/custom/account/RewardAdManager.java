package com.pririto.custom.account;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers, for this process, the templates whose reward ad the user has watched, so the ad gate
 * in front of a free template is passed once per product type and template. A template is only
 * recorded from an ad listener's callback: with no ad service nothing is recorded and every gate
 * stays shut.
 */
public final class RewardAdManager {
    public static final RewardAdManager INSTANCE = new RewardAdManager();

    private final Set<String> rewarded = new HashSet<>();

    private RewardAdManager() {
    }

    private static String keyOf(String productType, String templateId) {
        return (productType == null ? "" : productType) + "/" + (templateId == null ? "" : templateId);
    }

    /**
     * Records that the reward ad for this template was watched.
     */
    public synchronized void markRewarded(String productType, String templateId) {
        rewarded.add(keyOf(productType, templateId));
    }

    public synchronized boolean isRewarded(String productType, String templateId) {
        return rewarded.contains(keyOf(productType, templateId));
    }
}
