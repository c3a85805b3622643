package com.pririto.custom.ecard;

/**
 * Holds what a host screen does for the e-card pages: MainActivity is the host.
 */
public final class EcardHost {
    /**
     * Implemented by the activity that hosts the e-card pages.
     */
    public interface EcardListener {
        /** Opens the login page for a result; requestFile names what asked for it. */
        void openLoginForResult(String requestFile);

        void onDrawerClosed();

        /** The signed-in user's token, or null. */
        String getAccountToken();

        /** The signed-in user's key, or null after asking the user to log in. */
        String getLoginAccountKey();
    }

    private EcardHost() {
    }
}
