/*
 * Adds a spinner directly to an activity's content view as a loading overlay, and removes it on
 * request or after 30 seconds. showLoading goes through a weakly held shared instance to display.
 * display posts addViews to the UI thread and restarts the auto-dismiss. dismiss cancels the
 * pending callbacks and posts removeViews.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldalia.nativesdk.utils.Util;

import java.lang.ref.WeakReference;

public final class LoadingOverlay {
    private static final int DOT_INTERVAL_MS = 600; // 点动画间隔（毫秒）
    private static final int DURATION_MS = 30_000;
    /**
     * Held weakly. While the auto-dismiss is queued, the handler keeps the instance reachable
     * through removeViewsTask.
     */
    public static WeakReference<LoadingOverlay> instance;

    public Runnable dotsRunnable = null;
    public ProgressBar spinner;
    public TextView messageView;

    // One instance, so that the posted auto-dismiss can be removed again
    private final Runnable removeViewsTask = this::removeViews;

    //----------------------------------------------------
    // Construction - singleton
    //----------------------------------------------------

    public LoadingOverlay() { }

    /**
     * 显示 Loading 遮罩。
     * <p>
     *   1. 立即返回，无任何取消逻辑。<br/>
     *   2. 遮罩自带 30 s 定时自结束。
     * </p>
     */
    public static void showLoading(Activity activity) {
        getInstance().display(activity);
    }

    /**
     * Synchronized so that concurrent callers share one instance instead of each building its own.
     */
    public static synchronized  LoadingOverlay getInstance() {
        LoadingOverlay inst = (instance != null) ? instance.get() : null;
        if (inst == null) {
            inst = new LoadingOverlay();
            instance = new WeakReference<>(inst);
        }
        return inst;
    }

    public void display(final Activity activity) {
        // A dead activity gets nothing, not even a timer.
        if (!Util.isLive(activity)) return;
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // display passes no message, so only the spinner is added and no dot animation starts.
        activity.runOnUiThread(() -> addViews(activity, layoutParams, null, false));
        // This is posted at once, not after the views appear. Each display restarts the one
        // auto-dismiss, which cancelCallbacks drops.
        this.scheduleAutoDismiss();
    }

    private void addViews(
            Activity activity, FrameLayout.LayoutParams layoutParams,
            String message, boolean withDots) {
        // Earlier views are removed first, so repeated calls leave one spinner. Views left on
        // another activity are taken out of that activity's layout.
        removeViews();
        this.spinner = new ProgressBar(
                activity,null, android.R.attr.progressBarStyleInverse);
        // Add the spinner to the activity content view
        activity.addContentView(this.spinner, layoutParams);
        if (!TextUtils.isEmpty(message)) {
            this.messageView = new TextView(activity);
            this.messageView.setTextSize(16);
            // With dots, the trailing newline gives the text the same two-line form that
            // animateDots writes later.
            this.messageView.setText(withDots ? (message + "\n") : message);
            this.messageView.setPadding(10, 6, 10, 6);
            this.messageView.setBackgroundColor(Color.BLACK);
            this.messageView.getBackground().setAlpha(80);
            this.messageView.setTextColor(Color.WHITE);
            this.messageView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewParams.gravity = Gravity.CENTER;
            // A margin of 160 pixels below centre places the text under the spinner.
            textViewParams.topMargin = 160;
            activity.addContentView(this.messageView, textViewParams);
            if (withDots) this.scheduleDots(0, message);
        }
    }

    /**
     * 隐藏并取消遮罩。
     */
    public void dismiss(Activity activity) {
        // Callbacks are cancelled before the removal is posted, so neither a dot update nor the
        // timer runs after it. Without an activity, the main handler does the posting.
        this.cancelCallbacks();
        if (activity != null) {
            activity.runOnUiThread(this::removeViews);
        } else {
            Util.getMainHandler().post(this::removeViews);
        }
    }

    //----------------------------------------------------
    // Util
    //----------------------------------------------------
    public void scheduleDots(int count, String message) {
        if (this.dotsRunnable != null)
            Util.getMainHandler().removeCallbacks(this.dotsRunnable);
        this.dotsRunnable = () -> animateDots(count, message);
        Util.getMainHandler().postDelayed(this.dotsRunnable, DOT_INTERVAL_MS);
    }

    /**
     * Unlike LoadingDialog, nothing else is closed here. Each view is taken from its parent and
     * its field cleared, so a second call does nothing.
     */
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
    }

    private void animateDots(int count, String message) {
        // count shows 0 to 3 dots and wraps back to 0 on 4.
        if(count > 3) {
            count = 0;
        }
        final String sequence = Util.repeat(".", count);
        String messageValue = message + "\n" + sequence;
        // The cycle stops once removeViews has cleared messageView.
        if (null != this.messageView) {
            this.messageView.setText(messageValue);
            ++count;
            this.scheduleDots(count, message);
        }
    }

    public void scheduleAutoDismiss() {
        // Removing before posting keeps a single queued removeViewsTask.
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
