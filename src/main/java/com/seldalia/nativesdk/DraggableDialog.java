/*
 * A dialog whose window the user drags with a finger and which reports taps to its owning promo.
 * Each drag step starts a Scroller from the window's current x and y toward the finger's offset.
 * Handler messages with code 1809 then step the scroller and write the clamped position into the
 * window's layout params. When the scroll ends, the position is saved through CrossingVideoPromo.
 * The bounds come from targetWidth and targetHeight, which must be set before the window attaches,
 * and owner must be set before the first touch ends.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Scroller;

import com.seldalia.nativesdk.utils.Util;

public class DraggableDialog extends Dialog implements Handler.Callback {

    public WindowManager windowManager;

    public Scroller scroller;
    public WindowManager.LayoutParams layoutParams;
    public Handler handler;

    public float touchStartX;
    public float touchStartY;

    public float deltaX;
    public float deltaY;

    public float lastDeltaX;
    public float lastDeltaY;

    public long lastMoveTime = 0;

    /**
     * The area the window may move within; a value of 0 leaves the matching max at 0, which pins
     * the window to that edge.
     */
    public int targetWidth;
    public int targetHeight;
    public int maxX;
    public int maxY;

    // Promo that shows this dialog; receives the final position and taps
    CrossingVideoPromo owner;

    public DraggableDialog(Activity activity, int theme) {
        super(activity, theme);
        setup(activity);
    }

    public final void setup(Activity activity) {
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        scroller = new Scroller(activity);
        // The handler runs on the creating thread's looper, or on the main looper when that thread
        // has none; its messages come back to handleMessage.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        handler = new Handler(looper, this);
    }

    @Override
    public final void dismiss() {
        // Stopping the scroller and dropping queued step messages keeps handleMessage from
        // updating a window that is being removed.
        scroller.abortAnimation();
        handler.removeMessages(1809);
        super.dismiss();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // computeScrollOffset returns false once the scroll has ended, so stale step messages do
        // nothing.
        if (msg.what == 1809 && scroller.computeScrollOffset()) {
            // The position is clamped to 0..maxX and 0..maxY: with maxX 780, a scroll x of -20
            // becomes 0 and 900 becomes 780.
            int targetX = Math.min(Math.max(scroller.getCurrX(), 0), maxX);
            int targetY = Math.min(Math.max(scroller.getCurrY(), 0), maxY);

            if (getWindow() != null) {
                layoutParams.x = targetX;
                layoutParams.y = targetY;
                windowManager.updateViewLayout(getWindow().getDecorView(), layoutParams);

                // Each step queues the next, so the animation runs until computeScrollOffset
                // reports the end.
                handler.obtainMessage(1809).sendToTarget();
            }
            // On the final step, the settled position is handed with owner to
            // CrossingVideoPromo.saveDialogPosition.
            if (scroller.isFinished()) {
                CrossingVideoPromo.saveDialogPosition(owner, layoutParams.x, layoutParams.y);
            }
        }
        return false;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        if (window != null) {
            layoutParams = (WindowManager.LayoutParams) window.getDecorView().getLayoutParams();
            if (targetWidth != 0) {
                // The limit is the free space beside the window: a targetWidth of 1080 and a
                // window width of 300 give maxX 780.
                maxX = targetWidth - layoutParams.width;
            }
            if (targetHeight != 0) {
                maxY = targetHeight - layoutParams.height;
            }

            windowManager.updateViewLayout(window.getDecorView(), layoutParams);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 手指按下
                touchStartX = event.getX();
                touchStartY = event.getY();
                deltaX = 0;
                deltaY = 0;
                break;
            case MotionEvent.ACTION_MOVE: // 手指移动
                deltaX = event.getX() - touchStartX;
                deltaY = event.getY() - touchStartY;
                // Movements under 3 px on both axes are ignored, so a tap with slight jitter stays
                // a tap.
                if (Math.abs(deltaX) < 3 && Math.abs(deltaY) < 3) {
                    break;
                }

                // A new scroll starts only when both deltas have changed, and at most once per 50
                // ms; throttled moves go straight to the dialog's default handling.
                if (deltaX != lastDeltaX && deltaY != lastDeltaY) {
                    long currentTime = Util.longTimestamp();
                    boolean tooSoon = currentTime - lastMoveTime < 50;
                    if (tooSoon) {
                        return super.onTouchEvent(event);
                    }
                    lastMoveTime = currentTime;
                    lastDeltaX = deltaX;
                    lastDeltaY = deltaY;
                    // Scrolls from the window's current position by the finger's offset from its
                    // touch-down point.
                    scroller.startScroll(layoutParams.x, layoutParams.y, (int) lastDeltaX, (int) lastDeltaY);
                    handler.obtainMessage(1809).sendToTarget();
                }
                break;
            case MotionEvent.ACTION_CANCEL: // 拦截事件
            case MotionEvent.ACTION_UP: // 手指抬起
                // An up or cancel with under 3 px of travel on both axes counts as a tap and is
                // passed to owner.
                if (Math.abs(deltaX) < 3 && Math.abs(deltaY) < 3) {
                    owner.handleClick();
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
