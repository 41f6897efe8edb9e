/*
 * Stand-in for the ad service's video ad, which is not rebuilt here: no ad is ever ready unless a
 * test's own call to setReady makes one so; show() only counts the ads shown.
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd {
    private boolean ready;
    private int shown;

    public boolean isReady() {
        return ready;
    }

    /**
     * This only counts the call, where AdColony's show plays the video ad.
     */
    public void show() {
        shown++;
    }

    /** For tests only. */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getShownCount() {
        return shown;
    }
}
