/*
 * Shows a two-button dialog whose title, message and button labels come from public fields.
 * onCreate reads those fields once, so they must be set before the dialog is first shown. It
 * applies them, can swap the two buttons' texts and colors, and then binds click handlers that
 * call ConfirmListener or CancelListener according to swapButtons. Back presses and outside
 * touches are ignored, and neither click handler dismisses the dialog, so it stays open until
 * something calls dismiss.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class ConfirmDialog extends Dialog {

    public final Activity activity;
    public TextView titleView, messageView;
    public Button yesButton, noButton;

    public String
            title,
            message,
            yesText,
            noText;

    public Spanned spannedMessage;

    public ConfirmListener confirmListener;
    public CancelListener cancelListener;

    /**
     * When true, onCreate exchanges the buttons' labels and text colors and the click handlers
     * exchange callbacks, so each label keeps its callback.
     */
    public boolean swapButtons = false;

    public ConfirmDialog(Activity activity) {
        super(activity, R.style.SelfDialogShade);
        this.activity = activity;
    }

    /**
     * The int argument is never read; this overload differs from the other only by dimming the
     * window behind the dialog to 0.6.
     */
    public ConfirmDialog(Activity activity, int unused) {
        super(activity, R.style.SelfDialogShade);
        if (getWindow() != null) {
            getWindow().setDimAmount(0.6F);
        }
        this.activity = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_dialog_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        yesButton = findViewById(R.id.yes);
        noButton = findViewById(R.id.no);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        if (title != null) {
            titleView.setText(title);
        }

        // A Spanned message takes precedence over the plain string, and the link movement method
        // lets spans such as URLs respond to taps.
        if (spannedMessage != null) {
            messageView.setText(spannedMessage);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (message != null) {
            messageView.setText(message);
        }

        if (yesText != null) {
            // The exact string "gone" hides the button instead of labelling it; null keeps the
            // layout's text.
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

        // Runs after the labels are applied, so it swaps the final texts but not visibility: with
        // yesText "gone" and swapping on, the hidden yes view receives noText while the visible no
        // view shows the layout's default yes text.
        if (swapButtons) {
            ColorStateList yesColor = yesButton.getTextColors();
            ColorStateList noColor = noButton.getTextColors();
            yesButton.setTextColor(noColor);
            noButton.setTextColor(yesColor);

            CharSequence yText = yesButton.getText();
            CharSequence nText = noButton.getText();
            yesButton.setText(nText);
            noButton.setText(yText);
        }

        bindClickListeners();
    }

    /**
     * Needs the button fields that onCreate looks up, so it can only run after onCreate.
     */
    public final void bindClickListeners() {
        yesButton.setOnClickListener(this::onYesClicked);
        noButton.setOnClickListener(this::onNoClicked);
    }

    /**
     * Without swapping, the yes view calls cancelListener; after a swap it shows noText and calls
     * confirmListener. A null listener makes the click do nothing.
     */
    private void onYesClicked(View view) {
        if (swapButtons) {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        } else {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        }
    }

    private void onNoClicked(View view) {
        if (swapButtons) {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        } else {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        }
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }
}
