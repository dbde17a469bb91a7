/*
 * Shows a modal dialog with a spinner and an animated "Connect server" message, and hides it on
 * request or after 30 seconds. showLoading picks or builds the dialog for the activity, clears old
 * views, adds new ones, shows it and restarts the auto-dismiss. While the message view exists, the
 * dot animation reposts itself every 600 ms. dismiss(Activity) cancels both pending callbacks,
 * then removeViews drops the views and closes the dialog on the UI thread.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldalia.nativesdk.utils.Util;

import java.lang.ref.WeakReference;

public final class LoadingDialog extends Dialog {
    private static final int DOT_INTERVAL_MS = 600; // 点动画间隔（毫秒）
    private static final int DURATION_MS = 30_000;

    /**
     * Held weakly, so a dialog nothing else references can be collected and is then rebuilt on the
     * next call.
     */
    public static WeakReference<LoadingDialog> instance;

    public ProgressBar spinner;
    public TextView messageView;

    public Runnable dotsRunnable = null;

    // One instance, so that the posted auto-dismiss can be removed again
    private final Runnable removeViewsTask = this::removeViews;

    public static void showLoading(Activity activity) {
        LoadingDialog dialog;
        synchronized (LoadingDialog.class) {
            dialog = (instance != null) ? instance.get() : null;
            if (dialog == null || dialog.getOwnerActivity() != activity) {
                // The dialog is tied to the activity it is built with. Later calls from that
                // activity reuse it while it is still reachable; another activity gets its own.
                dialog = new LoadingDialog(activity);
                dialog.setOwnerActivity(activity);
                instance = new WeakReference<>(dialog);
            }
        }
        if (!Util.isLive(activity)) return;
        final String message = "Connect server to check redeem code";
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // Views from an earlier show are removed first so they do not pile up. removeViews also
        // closes the dialog, and show below opens it again.
        dialog.removeViews();
        dialog.spinner = new ProgressBar(
                activity, null, android.R.attr.progressBarStyleInverse);
        // Add the spinner to the dialog content view
        dialog.addContentView(dialog.spinner, layoutParams);
        // message is a non-empty constant, so this branch runs on every call.
        if (!TextUtils.isEmpty(message)) {
            final Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // The window is 500 pixels tall, and the text is placed 180 pixels below the
                // centred spinner.
                params.height = 500;
                dialog.getWindow().setAttributes(params);
            }
            dialog.messageView = new TextView(activity);
            dialog.messageView.setTextSize(16);
            // The trailing newline matches the message + "\n" + dots form that animateDots writes
            // later.
            dialog.messageView.setText(message + "\n");
            dialog.messageView.setPadding(10, 6, 10, 6);
            dialog.messageView.setBackgroundColor(Color.BLACK);
            dialog.messageView.getBackground().setAlpha(80);
            dialog.messageView.setTextColor(Color.WHITE);
            dialog.messageView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewParams.gravity = Gravity.CENTER;
            textViewParams.topMargin = 180;
            dialog.addContentView(dialog.messageView, textViewParams);
            dialog.scheduleDots(0, message);
        }
        final Window window = dialog.getWindow();
        if (null != window) window.setDimAmount(0.6f);
        dialog.show();
        // Each show restarts the one auto-dismiss, which cancelCallbacks removes.
        dialog.scheduleAutoDismiss();
    }

    //----------------------------------------------------
    // Construction - singleton
    //----------------------------------------------------
    public LoadingDialog(Context ctx) {
        super(ctx, R.style.SelfDialogShade);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With both flags off, back presses and outside touches do not close the dialog. It closes
        // through removeViews, called from dismiss(Activity) or from the timer.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * 隐藏并取消遮罩。
     */
    public void dismiss(Activity activity) {
        // Callbacks are cancelled first so that a queued dot update or timer cannot run after the
        // views are gone. The removal is posted to the UI thread, through the main handler when no
        // activity is given.
        this.cancelCallbacks();
        if (activity != null) activity.runOnUiThread(this::removeViews);
        else Util.getMainHandler().post(this::removeViews);
    }

    //----------------------------------------------------
    // Util
    //----------------------------------------------------
    public void removeViews() {
        if (this.spinner != null) {
            this.spinner.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) this.spinner.getParent();
            if (parent != null) parent.removeView(this.spinner);
            this.spinner = null;
        }
        if (this.messageView != null) {
            this.messageView.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) this.messageView.getParent();
            if (parent != null) parent.removeView(this.messageView);
            this.messageView = null;
        }
        // This is Dialog.dismiss, not the one-argument overload. When the timer calls removeViews,
        // the dialog closes but the dot callback is not cancelled; it stops itself once
        // messageView is null.
        this.dismiss();
    }

    public void scheduleDots(int count, String message) {
        if (this.dotsRunnable != null)
            Util.getMainHandler().removeCallbacks(this.dotsRunnable);
        // Each tick replaces the previous runnable, so at most one dot update is pending.
        this.dotsRunnable = () -> animateDots(count, message);
        Util.getMainHandler().postDelayed(this.dotsRunnable, DOT_INTERVAL_MS);
    }

    private void animateDots(int count, String message) {
        // count runs 0, 1, 2, 3 and then wraps: the fifth tick arrives with 4 and shows no dots.
        if(count > 3){
            count = 0;
        }
        final String sequence = Util.repeat(".", count);
        String messageValue = message + "\n" + sequence;
        // A null messageView ends the cycle, so removing the views stops the animation.
        if (null != this.messageView) {
            this.messageView.setText(messageValue);
            ++count;
            this.scheduleDots(count, message);
        }
    }

    public void scheduleAutoDismiss() {
        // Removing before posting keeps a single pending auto-dismiss, so repeated shows push the
        // 30-second deadline back.
        Util.getMainHandler().removeCallbacks(this.removeViewsTask);
        Util.getMainHandler().postDelayed(this.removeViewsTask, DURATION_MS);
    }

    public void cancelCallbacks() {
        if (this.dotsRunnable != null)
            Util.getMainHandler().removeCallbacks(this.dotsRunnable);
        this.dotsRunnable = null;
        Util.getMainHandler().removeCallbacks(this.removeViewsTask);
    }
}
