package com.qiyukf.unicorn.j;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public final class b {

    /** A button background in the theme colour. */
    public static Drawable a(int colour) {
        return new ColorDrawable(colour);
    }
}
