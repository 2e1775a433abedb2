/*
 * Shows a non-cancelable dialog for typing an evaluation text, with a close control and a submit
 * button that is enabled only while the trimmed text is non-empty. Callers set a listener and the
 * initial text and hint through the fluent a methods, then show it. Submit hands the trimmed text
 * to the listener's a(String). Close calls a() directly, or first asks for confirmation when the
 * text differs from the initial value, and can reopen the dialog.
 */
package com.qiyukf.unicorn.widget.a;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qiyukf.unicorn.R;

public final class d extends Dialog implements View.OnClickListener {

    private View close;
    private EditText input;
    private Button submit;
    private a listener;
    /**
     * Holds the initial text from a(String, String), which onClick compares with the current
     * trimmed text on close. It stays null if that method is never called, and then every close
     * asks for confirmation.
     */
    private String initialText;

    public d(Context context) {
        super(context, R.style.ysf_dialog_default_style);
        View rootView = LayoutInflater.from(context).inflate(R.layout.ysf_dialog_input_evaluation, new LinearLayout(context), false);
        setContentView(rootView);
        setCancelable(false);
        close = rootView.findViewById(R.id.ysf_dialog_input_close);
        input = rootView.findViewById(R.id.ysf_dialog_input_edit);
        submit = rootView.findViewById(R.id.ysf_dialog_input_submit);
        if (com.qiyukf.unicorn.j.a.a().d()) {
            submit.setBackgroundDrawable(com.qiyukf.unicorn.j.b.a(com.qiyukf.unicorn.j.a.a().c().b()));
        }
        close.setOnClickListener(this);
        submit.setOnClickListener(this);
        // watcher is already assigned here because field initializers run after super() and before
        // the rest of the constructor body.
        input.addTextChangedListener(watcher);
    }

    public d a(a listener) {
        this.listener = listener;
        return this;
    }

    public d a(String text, String hint) {
        text = text == null ? "" : text;
        // initialText keeps the untrimmed value while the close check compares trimmed text, so an
        // initial "abc " counts as edited even when left untouched.
        initialText = text;
        // setText fires the watcher, so the submit button's enabled state follows the new text.
        input.setText(text);
        input.setHint(hint);
        input.setSelection(input.length());
        return this;
    }

    @Override
    public void cancel() {
        com.qiyukf.unicorn.k.f.b(input);
        super.cancel();
    }

    @Override
    public void onClick(View view) {
        if (view == close) {
            cancel();
            if (!inputText().equals(initialText)) {
                // ask before discarding edited text; 0 discards, 1 reopens this dialog
                g.a(getContext(), "确定放弃编辑吗？", false, new g.a() {
                    @Override
                    public void a(int which) {
                        if (which == 0 && listener != null) {
                            listener.a();
                        }
                        if (which == 1) {
                            show();
                        }
                    }
                });
            } else if (listener != null) {
                listener.a();
            }
        } else if (view == submit && listener != null) {
            listener.a(inputText());
            cancel();
        }
    }

    private String inputText() {
        return input.getText().toString().trim();
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace counts as empty: "  " trims to length 0 and disables submit.
            submit.setEnabled(inputText().length() > 0);
        }
    };

    public interface a {

        void a(String content);

        void a();
    }
}
