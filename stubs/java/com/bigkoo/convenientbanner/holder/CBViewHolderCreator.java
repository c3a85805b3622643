/*
 * Replaces com.bigkoo.convenientbanner.holder.CBViewHolderCreator of the ConvenientBanner library
 * (not served by any registry this build reaches): makes a new Holder for each banner page.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<H> {
    H createHolder();
}
