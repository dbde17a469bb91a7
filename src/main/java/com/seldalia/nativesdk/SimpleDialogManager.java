/*
 * Shows confirm dialogs on an activity's UI thread and keeps the shown ones in dialogs, so
 * reshowDialogs can bring them back. Two paths build a ConfirmDialog. showDialog keeps the dialog
 * open when its cancelListener fires and closes it on confirm. showDialogWithFlag closes it
 * through either listener and can swap the buttons. A dialog is tracked only if its activity is
 * still live when it is built, and it leaves the list when a listener closes it.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;

public final class SimpleDialogManager {
    public volatile static SimpleDialogManager instance;
    /**
     * Dialogs shown and not yet closed by a listener; showAllDialogs skips a dialog whose activity
     * is gone but does not remove it.
     */
    public final ArrayList<ConfirmDialog> dialogs = new ArrayList<>();

    public static SimpleDialogManager getInstance() {
        if (instance == null) {
            synchronized (SimpleDialogManager.class) {
                if (instance == null) {
                    instance = new SimpleDialogManager();
                }
            }
        }
        return instance;
    }

    public interface DialogAction {
        void run();
    }

    /**
     * yesText is paired with cancelCallback and noText with okCallback, as passed. The yes button
     * leaves the dialog open, so a forced update's dialog stays up; the no button closes it.
     */
    public void showDialog(Activity activity, String title, String message, String yesText, DialogAction cancelCallback, String noText, DialogAction okCallback) {
        // Liveness is checked here and again inside the builder, because the activity may finish
        // before the posted task runs.
        if (!Util.isLive(activity)) {
            Util.log("simpleDialog activity not living.");
            return;
        }
        activity.runOnUiThread(() -> createDialogInternal(activity, title, message, yesText, cancelCallback, false, noText, okCallback, true));
    }

    public void showDialogWithFlag(Activity activity, boolean swapButtons, String title, String message, String yesText, DialogAction cancelCallback, String noText, DialogAction okCallback) {
        if (!Util.isLive(activity)) {
            Util.log("simpleDialog activity not living.");
            return;
        }
        activity.runOnUiThread(() -> createDialog(activity, swapButtons, title, message, yesText, cancelCallback, noText, okCallback));
    }

    public void reshowDialogs() {
        if (dialogs.size() == 0) return;
        // Posted to the main handler so that show() runs on the main thread.
        Util.getMainHandler().post(this::showAllDialogs);
    }

    private void showAllDialogs() {
        for (ConfirmDialog dialog : dialogs) {
            if (dialog != null && Util.isLive(dialog.activity)) {
                dialog.show();
            }
        }
    }

    private void createDialogInternal(Activity activity, String title,
                                      String message, String yesText, DialogAction cancelCallback,
                                      boolean dismissOnCancel, String noText, DialogAction okCallback, boolean dismissOnConfirm) {
        ConfirmDialog dialog = new ConfirmDialog(activity, 0);
        dialog.title = title;
        // message must be non-null. Text containing an "<a href" link is parsed as HTML into
        // spannedMessage, using FROM_HTML_MODE_LEGACY on API 24 and above and the one-argument
        // form before that; any other text is set as the plain message.
        if (message.contains("<a href")) {
            Spanned spannedMessage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spannedMessage = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spannedMessage = Html.fromHtml(message);
            }
            dialog.spannedMessage = spannedMessage;
        } else {
            dialog.message = message;
        }
        dialog.cancelListener = () -> handleCancelWithFlag(cancelCallback, dismissOnCancel, dialog);
        // Null button texts leave ConfirmDialog's own defaults in place.
        if (yesText != null) {
            dialog.yesText = yesText;
        }
        if (noText != null) {
            dialog.noText = noText;
        }
        dialog.confirmListener = () -> handleConfirmWithFlag(okCallback, dismissOnConfirm, dialog);
        // Only a dialog that is actually shown is added, so reshowDialogs never gets one whose
        // activity was already gone at creation.
        if (Util.isLive(activity)) {
            dialog.show();
            dialogs.add(dialog);
        }
    }

    /**
     * When dismissOnConfirm is false, the dialog stays open and tracked after the callback runs.
     */
    private void handleConfirmWithFlag(DialogAction okCallback, boolean dismissOnConfirm, ConfirmDialog dialog) {
        // The callback runs before any dismissal, while the dialog is still showing.
        if (okCallback != null) {
            okCallback.run();
        }
        if (dismissOnConfirm) {
            dialog.dismiss();
            dialogs.remove(dialog);
        }
    }

    /**
     * swapButtons takes the value passed by showDialogWithFlag. The buttons here
     * always dismiss and untrack the dialog.
     */
    private void createDialog(Activity activity, boolean swapButtons, String title,
                              String message, String yesText, DialogAction cancelCallback,
                              String noText, DialogAction okCallback) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        // Only true is ever written, so a false flag keeps ConfirmDialog's default.
        if (swapButtons) {
            dialog.swapButtons = true;
        }
        dialog.title = title;
        if (message.contains("<a href")) {
            Spanned spannedMessage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spannedMessage = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spannedMessage = Html.fromHtml(message);
            }
            dialog.spannedMessage = spannedMessage;
        } else {
            dialog.message = message;
        }
        dialog.cancelListener = () -> handleCancel(cancelCallback, dialog);
        if (yesText != null) {
            dialog.yesText = yesText;
        }
        if (noText != null) {
            dialog.noText = noText;
        }
        dialog.confirmListener = () -> handleConfirm(okCallback, dialog);
        if (Util.isLive(activity)) {
            dialog.show();
            dialogs.add(dialog);
        }
    }

    private void handleConfirm(DialogAction okCallback, ConfirmDialog dialog) {
        if (okCallback != null) {
            okCallback.run();
        }
        dialog.dismiss();
        dialogs.remove(dialog);
    }

    /**
     * Mirror of handleConfirmWithFlag: with dismissOnCancel false, as showDialog passes, the
     * dialog stays shown and tracked after the callback runs.
     */
    private void handleCancelWithFlag(DialogAction cancelCallback, boolean dismissOnCancel, ConfirmDialog dialog) {
        if (cancelCallback != null) {
            cancelCallback.run();
        }
        if (dismissOnCancel) {
            dialog.dismiss();
            dialogs.remove(dialog);
        }
    }

    private void handleCancel(DialogAction cancelCallback, ConfirmDialog dialog) {
        if (cancelCallback != null) {
            cancelCallback.run();
        }
        dialog.dismiss();
        dialogs.remove(dialog);
    }
}
