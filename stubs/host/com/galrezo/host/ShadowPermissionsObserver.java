// Stand-in for the Qt host's C++ side of PermissionsObserver's native method: a Robolectric shadow
// that hands each call, with its argument, to NativeSide. Name it in @Config(shadows = ...).
package com.galrezo.host;

import com.galrezo.digicon.PermissionsObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PermissionsObserver.class)
public class ShadowPermissionsObserver {
    @RealObject
    private PermissionsObserver observer;

    @Implementation
    protected void permissionGrantedResult(boolean result) {
        NativeSide.receive(observer, "permissionGrantedResult", result);
    }
}
