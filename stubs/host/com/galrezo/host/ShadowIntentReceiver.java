// Stand-in for the Qt host's C++ side of IntentReceiver's native methods: a Robolectric shadow
// that hands each call, with its arguments, to NativeSide. Name it in @Config(shadows = ...). It
// extends Robolectric's shadow of BroadcastReceiver, which Robolectric expects when it delivers
// broadcasts.
package com.galrezo.host;

import com.galrezo.digicon.IntentReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(IntentReceiver.class)
public class ShadowIntentReceiver extends ShadowBroadcastReceiver {
    @RealObject
    private IntentReceiver intentReceiver;

    @Implementation
    protected void onPackagesChanged() {
        NativeSide.receive(intentReceiver, "onPackagesChanged");
    }

    @Implementation
    protected void onTimeChanged() {
        NativeSide.receive(intentReceiver, "onTimeChanged");
    }

    @Implementation
    protected void onNetworkStatusChanged(boolean status) {
        NativeSide.receive(intentReceiver, "onNetworkStatusChanged", status);
    }
}
