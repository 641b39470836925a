/*
 * A focusable view that refuses text input. Because onCreateInputConnection returns null, an input
 * method has nothing to connect to.
 */
package com.galrezo.digicon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class NoKeyboardView extends View {
    public NoKeyboardView(Context context) {
        super(context);
        init();
    }

    public NoKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        // Lets the view take focus on touch as well as by key navigation.
        setFocusableInTouchMode(true);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return null;
    }
}
