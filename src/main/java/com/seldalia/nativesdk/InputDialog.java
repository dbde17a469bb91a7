/*
 * Shows a modal dialog with a title, message, text field and two buttons, and passes the typed
 * text to a confirm or cancel listener. Callers set the public title, message, hint, icon and
 * button texts before the dialog is shown, because onCreate reads them once to fill the views and
 * then binds the listeners. showError turns the message red and replaces its text. The next edit
 * or a cancel click restores the original message and colour.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public final class InputDialog extends Dialog {
    public interface ConfirmListener {
        void onConfirm(String input);
    }

    public interface CancelListener {
        void onCancel(String input);
    }

    public final Activity activity;
    public String title;
    public String message;
    /**
     * Either label may be "gone", which hides that button instead of setting its text; null keeps
     * the layout's own label.
     */
    public String yesText;
    public String noText;
    public String hint;
    public Drawable icon;
    public Button yesButton;
    public Button noButton;
    public TextView titleView;
    public TextView messageView;
    public EditText inputView;
    public ConfirmListener confirmListener;
    public CancelListener cancelListener;
    /**
     * Captured in onCreate after the configured message is applied, so a reset restores that
     * message rather than the layout's default text.
     */
    public ColorStateList defaultTextColors = null;
    public CharSequence defaultMessage = "";


    public InputDialog(Activity activity) {
        super(activity, R.style.SelfDialogShade);
        this.activity = activity;
    }

    /**
     * Neither click handler dismisses the dialog itself, and a click with no listener set does
     * nothing beyond, for cancel, resetting the message.
     */
    private void onConfirmClick(View view) {
        String value = inputView.getText().toString();
        if (confirmListener != null) {
            confirmListener.onConfirm(value);
        }
    }

    private void onCancelClick(View view) {
        if (messageView != null) {
            messageView.setTextColor(defaultTextColors);
            messageView.setText(defaultMessage);
        }
        String value = inputView.getText().toString();
        if (cancelListener != null) {
            cancelListener.onCancel(value);
        }
    }

    /**
     * Needs the views found in onCreate; called earlier, it throws on the null buttons.
     */
    public void bindListeners() {
        yesButton.setOnClickListener(this::onConfirmClick);
        noButton.setOnClickListener(this::onCancelClick);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the input, even one character, removes an error shown by
                // showError.
                if (messageView != null) {
                    messageView.setTextColor(defaultTextColors);
                    messageView.setText(defaultMessage);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_input_dialog_layout);
        // With both kinds of cancelling turned off, an outside touch or the back key cannot close
        // the dialog, so the user has to use a button.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        yesButton = findViewById(R.id.yes);
        noButton = findViewById(R.id.no);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        inputView = findViewById(R.id.input);
        ImageView dialogIcon = findViewById(R.id.dialog_icon);

        if (icon != null) {
            dialogIcon.setImageDrawable(icon);
        }
        if (title != null) {
            titleView.setText(title);
        }
        if (hint != null) {
            inputView.setHint(hint);
        }
        inputView.setFocusable(true);
        inputView.setFocusableInTouchMode(true);
        if (message != null) {
            messageView.setText(message);
        }
        defaultTextColors = messageView.getTextColors();
        defaultMessage = messageView.getText();
        if (yesText != null) {
            if (yesText.equals("gone")) {
                yesButton.setVisibility(View.GONE);
            } else {
                yesButton.setText(yesText);
            }
        }
        if (noText != null) {
            if (noText.equals("gone")) {
                noButton.setVisibility(View.GONE);
            } else {
                noButton.setText(noText);
            }
        }
        bindListeners();
    }


    /**
     * Does nothing before onCreate has run, since messageView is still null. Otherwise the change
     * is posted to the UI thread, so callers may use it from a background thread.
     */
    public void showError(String errMsg) {
        if (messageView != null) {
            activity.runOnUiThread(() -> setErrorText(errMsg));
        }
    }

    private void setErrorText(String errMsg){
        messageView.setTextColor(Color.RED);
        messageView.setText(errMsg);
    }


}
