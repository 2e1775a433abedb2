/*
 * Gets InputMethodManager from the view's context and hides by the view's window token; the flag 0
 * adds no conditions to the hide.
 */
package com.qiyukf.unicorn.k;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class f {

    /** Hides the soft keyboard that view's window shows. */
    public static void b(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
