/*
 * Checks that the view attached as content can take focus while onCreateInputConnection returns
 * null, so an input method has no connection to attach to when it is focused.
 */
package com.galrezo.digicon;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoKeyboardViewTest {
    @Test
    public void takesFocusWithoutInputConnection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoKeyboardView view = new NoKeyboardView(activity);
        activity.setContentView(view);
        assertTrue(view.requestFocus());
        assertTrue(view.isFocused());
        assertNull(view.onCreateInputConnection(new EditorInfo()));
    }
}
