package com.pririto.custom.account;

import com.pririto.custom.config.FeatureFlags;

/**
 * How sign-in accounts may be changed in this build.
 */
public final class LoginTypeHolder {
    private LoginTypeHolder() {
    }

    public static final class LoginTypeChecker {
        private LoginTypeChecker() {
        }

        /**
         * In the e-card build a bound WeChat account is re-authorized instead of unbound, and the
         * avatar is edited in the card editor.
         */
        public static boolean isRebindEnabled() {
            return FeatureFlags.isECardApp();
        }
    }
}
