package com.qiyukf.unicorn.widget.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A plain confirm dialog: the message, a confirm button that calls listener.a(0) and a cancel
 * button that calls listener.a(1).
 */
public final class g {

    public static void a(Context context, CharSequence message, boolean cancelable, final a listener) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.a(which == DialogInterface.BUTTON_POSITIVE ? 0 : 1);
            }
        };
        new AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable)
                .setPositiveButton("确定", click).setNegativeButton("取消", click).show();
    }

    public interface a {

        void a(int which);
    }
}
