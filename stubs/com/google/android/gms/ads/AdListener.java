// Stand-in for the ad network's listener (not the real ad library).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
