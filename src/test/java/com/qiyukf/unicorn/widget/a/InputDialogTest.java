/*
 * Checks, on a real activity under Robolectric, that submit is enabled only for non-blank text and
 * hands on the trimmed text, that close reports at once when the text is unchanged but asks before
 * discarding edits, and that a theme colour set through the theme singleton becomes the submit
 * button's background. Listener calls are recorded in order, so each test compares the exact
 * sequence of events rather than only the last one.
 */
package com.qiyukf.unicorn.widget.a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.qiyukf.unicorn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    /**
     * Each listener call is recorded as "submit <text>" or "close", so a test can assert both what
     * happened and in what order.
     */
    private final List<String> calls = new ArrayList<>();
    private d dialog;

    /**
     * Each call builds a fresh activity; text is the initial content and "说点什么" the hint that the
     * first test checks.
     */
    private void show(String text) {
        dialog = new d(Robolectric.buildActivity(Activity.class).setup().get()).a(new d.a() {
            @Override
            public void a(String content) {
                calls.add("submit " + content);
            }

            @Override
            public void a() {
                calls.add("close");
            }
        }).a(text, "说点什么");
        dialog.show();
    }

    private EditText edit() {
        return dialog.findViewById(R.id.ysf_dialog_input_edit);
    }

    /**
     * An answer of 0 means no confirmation is expected; otherwise the latest alert must ask to
     * discard, its given button is clicked, and the main looper is idled so posted work runs.
     */
    private void close(int answer) {
        dialog.findViewById(R.id.ysf_dialog_input_close).performClick();
        if (answer != 0) {
            assertEquals("确定放弃编辑吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void submitIsEnabledOnlyForNonBlankTextAndHandsOnTrimmedText() {
        show("");
        Button submit = dialog.findViewById(R.id.ysf_dialog_input_submit);
        assertEquals("说点什么", edit().getHint().toString());
        assertFalse(submit.isEnabled());
        edit().setText("  ");
        assertFalse(submit.isEnabled());
        edit().setText(" 很好玩 ");
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertEquals(List.of("submit 很好玩"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeAsksBeforeDiscardingEditedText() {
        show("abc");
        // The text "abc" is unchanged, so close reports at once; the input dialog still being the
        // latest dialog shows that no alert opened.
        close(0);
        assertEquals(List.of("close"), calls);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        calls.clear();
        dialog.show();
        edit().setText("abcd");
        // Declining keeps the dialog open and reports nothing, so the edited text survives.
        close(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialog.isShowing());
        assertTrue(calls.isEmpty());
        close(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(List.of("close"), calls);
    }

    @Test
    public void themeColourColoursTheSubmitButton() {
        // The colour is set before show, and the submit background must be a ColorDrawable of
        // exactly that colour.
        com.qiyukf.unicorn.j.a.a().a(Color.MAGENTA);
        show("");
        assertEquals(Color.MAGENTA, ((ColorDrawable) dialog.findViewById(R.id.ysf_dialog_input_submit).getBackground()).getColor());
    }
}
