// Stand-in for the Qt host's C++ side of IntentReceiver's native methods: a Robolectric shadow
// that hands each call, with its arguments, to NativeSide. Name it in @Config(shadows = ...).
package com.galrezo.host;

import com.galrezo.digicon.IntentReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(IntentReceiver.class)
public class ShadowIntentReceiver {
    @RealObject
    private IntentReceiver receiver;

    @Implementation
    protected void onPackagesChanged() {
        NativeSide.receive(receiver, "onPackagesChanged");
    }

    @Implementation
    protected void onTimeChanged() {
        NativeSide.receive(receiver, "onTimeChanged");
    }

    @Implementation
    protected void onNetworkStatusChanged(boolean status) {
        NativeSide.receive(receiver, "onNetworkStatusChanged", status);
    }
}
