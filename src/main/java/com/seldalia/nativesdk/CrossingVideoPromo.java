/*
 * Shows a cross-promotion video in a floating, draggable dialog that does not block touches to the
 * activity beneath it. showPromo stores the item in the static crossingData and posts
 * setupDialogWindow to the UI thread. That method creates or rebinds the dialog through
 * bindContent, loads the video through loadVideo, places the window at the saved drag position or
 * the scaled default, shows the dialog and starts playback. When a video finishes, playNext moves
 * through the playlist by calling showPromo again, which reuses the same dialog. pausePromo and
 * resumeAfterDelay hide and reshow the dialog. dismissPromo tears it down, so the next show builds
 * a fresh dialog and adds a new close button.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CrossingVideoPromo {
    public final Activity activity;
    public final boolean isPad;

    public DraggableDialog dialog;
    public VideoView videoView;
    public int screenWidth;
    public int screenHeight;
    public static float scale = 1f;

    public static int showCount;
    public static CrossingData crossingData;
    public CrossingData[] playlist;
    public int playIndex = 0;
    public SeldaLiaManager owner;
    public boolean active = false;

    public Drawable background;

    public CrossingVideoPromo(Activity activity) {
        this.activity = activity;
        isPad = Util.isPad(activity);

        readScreenMetrics();
    }

    public final void readScreenMetrics() {
        ScreenInfo screenInfo = ScreenInfo.get(activity);
        screenWidth = screenInfo.width;
        screenHeight = screenInfo.height;
        // A density of zero or less falls back to 1, so dp-to-pixel products later never collapse
        // to 0.
        scale = screenInfo.density > 0 ? screenInfo.density : 1f;
        Util.log("screen w: " + screenWidth + " screen h: " + screenHeight + " density: " + scale);
    }

    // UI setup methods start
    public final void bindContent(CrossingData data) {
        // The dialog is built only once, and later calls only rebind the texts and the play
        // button. The target size is therefore fixed to the screen metrics that were read before
        // the first show.
        if (dialog == null) {
            dialog = new DraggableDialog(activity, R.style.DragDialog) {
            };
            dialog.owner = this;
            dialog.targetWidth = screenWidth;
            dialog.targetHeight = screenHeight;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.pp_crossing_video);
            // Because the dialog cannot be cancelled, back presses and outside taps do nothing.
            // The close button, through dismissPromo, is the way to remove it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

        TextView title = dialog.findViewById(R.id.crossing_title);
        title.setText(data.title != null ? data.title : "");

        if (isPad) {
            // The text sizes are overridden only on tablets; on phones the layout's own sizes
            // stay.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.pp_8_sp));
        }

        TextView message = dialog.findViewById(R.id.crossing_message);
        message.setText(data.message != null ? data.message : "");

        if (isPad) {
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.pp_10_sp));
        }

        Button play = dialog.findViewById(R.id.crossing_play);

        if (isPad) {
            play.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.pp_12_sp));
            int margin = (int) activity.getResources().getDimension(R.dimen.pp_n_60_dp);
            ((LinearLayout.LayoutParams) play.getLayoutParams()).setMarginStart(margin);
        }

        // A tap on the play button goes to handleClick, which opens the promoted link or its store
        // page.
        play.setOnClickListener(this::onPlayClick);
    }

    private void setupDialogWindow() {
        CrossingData data = crossingData;
        // The close button goes on once, when the dialog is made; later shows reuse the dialog.
        boolean newDialog = dialog == null;
        // bindContent must run first because it creates the dialog. loadVideo and addCloseButton
        // both return early while dialog is null.
        bindContent(data);
        loadVideo(data);
        if (newDialog) {
            addCloseButton();
        }
        if (dialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Clearing the dim and setting FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach
        // the activity, so the game stays playable while the promo floats.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // With START|TOP gravity, lp.x and lp.y are offsets from the top-left corner of the
        // screen.
        window.setGravity(Gravity.START | Gravity.TOP);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // location
        int defaultX = scale > 0 ? (int) (data.x * scale) : data.x;
        int defaultY = scale > 0 ? (int) (data.y * scale) : data.y;

        if (isPad) {
            defaultX = (int) (defaultX * CrossingData.padPercent);
            defaultY = (int) (defaultY * CrossingData.padPercent);
        }

        WindowManager.LayoutParams lp = window.getAttributes();
        // A position saved by saveDialogPosition after a drag takes priority over the default.
        lp.x = NotificationCanceller.getPreferences(activity).getInt("crossing_move_x", defaultX);
        lp.y = NotificationCanceller.getPreferences(activity).getInt("crossing_move_y", defaultY);
        window.setAttributes(lp);

        // animations
        int centerStart = (int) ((screenWidth - videoView.getLayoutParams().width) / 2f);
        if (lp.x < centerStart) {
            // dialog sits on the left side
            window.setWindowAnimations(R.style.DialogAnimationLeft);
        } else {
            // dialog sits on the right side
            window.setWindowAnimations(R.style.DialogAnimationRight);
        }

        // The isShowing check keeps playlist replays from calling show again on a dialog that is
        // already visible.
        if (!dialog.isShowing() && Util.isLive(activity)) {
            try {
                dialog.show();
            } catch (Exception e) {
                Util.exception(e);
            }
        }

        // start runs even when the dialog was already showing, which is how the next playlist item
        // begins playing.
        videoView.start();

        // showCount is static and is reset only by dismissPromo, so "show" is logged once per
        // dismissal cycle and not again for each playlist item.
        if (++showCount == 1) {
            owner.logPopupEvent("xpromo", "show");
        }
    }

    /**
     * This runs on the UI thread after loadImage has decoded the image on its worker thread.
     */
    private void applyBackground() {
        if (videoView != null) {
            videoView.setBackground(background);
        }
    }

    /**
     * This is posted by resumeAfterDelay to undo pausePromo: it reshows the hidden dialog and
     * continues the video.
     */
    private void startPlayback() {
        if ((dialog != null) && Util.isLive(activity)) {
            dialog.show();
        }

        if (videoView != null) {
            videoView.start();
        }
    }

    // UI setup methods end

    public final void showPromo(CrossingData data) {
        // The item is kept in a static field because the UI-thread runnable and handleClick read
        // it later. A second call before the runnable runs replaces it.
        crossingData = data;
        activity.runOnUiThread(this::setupDialogWindow);
        // active becomes true at once, before the posted setup has run.
        active = true;
    }

    // user interaction methods start
    private void onPlayClick(View view) {
        handleClick();
    }

    public final void addCloseButton() {
        if (dialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }

        ImageView close = new ImageView(activity);
        close.setImageResource(R.drawable.pp_close_circle);

        // The close-button size and margin are whole numbers of pixels read from string resources.
        // A value that is not an integer throws NumberFormatException.
        int width = Integer.parseInt(activity.getString(R.string.crossing_close_width));
        int height = Integer.parseInt(activity.getString(R.string.crossing_close_height));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                height, Gravity.TOP | Gravity.END);
        params.topMargin = params.rightMargin = Integer.parseInt(activity.getString(R.string.crossing_close_margin));
        dialog.addContentView(close, params);
        close.setOnClickListener(this::onCloseClick);
    }

    /**
     * The deep link in schema is tried first, with the package-name marker replaced by the host
     * app's package. If no app handles it, the market URL is opened instead. Without a schema,
     * only the market URL is used. The click is logged whenever data is present, even when nothing
     * could be opened.
     */
    public final void handleClick() {
        CrossingData data = crossingData;
        if (data == null) {
            return;
        }

        String market = data.market != null ? data.market : "";
        String schema = data.schema != null ? data.schema : "";

        if (!TextUtils.isEmpty(schema)) {
            String packName = owner.activity.getString(R.string.crossing_package_name_mark);
            if (schema.contains(packName)) {
                schema = schema.replace(packName, DeviceInfo.packageName);
            }

            if (!TextUtils.isEmpty(schema)) {
                try {
                    owner.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(schema)));
                } catch (ActivityNotFoundException e) {
                    // The linked app is not installed: its store page instead.
                    if (!TextUtils.isEmpty(market)) {
                        owner.openMarketUrl(market);
                    }
                }
            }
        } else if (!TextUtils.isEmpty(market)) {
            owner.openMarketUrl(market);
        }

        owner.logPopupEvent("xpromo", "click");
    }

    private void onCloseClick(View view) {
        dismissPromo();
    }

    /**
     * This is registered just before dismiss, so playback stops and the view reference is dropped
     * only when the promo is closed, not when pausePromo hides it.
     */
    private void onDismiss(DialogInterface dialogInterface) {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    // user interaction methods end

    private void setInfoListener(MediaPlayer mp) {
        mp.setOnInfoListener(this::onVideoInfo);
    }

    /**
     * The index wraps around the playlist. With 3 items, index 2 goes to 0 and index 0 goes to 1.
     * With one item, the same video replays, and an empty playlist does nothing. Because playIndex
     * starts at 0, the first completion plays list[1].
     */
    private void playNext(MediaPlayer mediaPlayer) {
        CrossingData[] list = playlist;
        int lastIndex = list.length - 1;
        if (lastIndex >= 0) {
            if (playIndex < lastIndex) {
                playIndex++;
            } else {
                playIndex = 0;
            }

            if (list != null && playIndex < list.length) {
                showPromo(list[playIndex]);
            }
        }
    }

    /**
     * This runs on a worker thread started by loadVideo and fetches the image over the network.
     * The decoded drawable is then applied on the UI thread. On an IOException the error is logged
     * and background keeps its previous value.
     */
    private void loadImage(String url) {
        try {
            URL imageUrl = new URL(url);
            InputStream is = (InputStream) imageUrl.getContent();
            background = Drawable.createFromStream(is, "src");
            is.close();
            activity.runOnUiThread(this::applyBackground);
        } catch (IOException e) {
            Util.exception(e);
        }
    }

    /**
     * Once the first video frame renders, the placeholder or background image is cleared so it
     * does not cover the video. Returning true marks the info event as handled.
     */
    private boolean onVideoInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // remove background
            if (videoView != null) {
                videoView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return true;
    }

    /**
     * The background image is put back while paused so the frozen view shows it. hide keeps the
     * dialog instance for resumeAfterDelay, unlike dismissPromo.
     */
    public final void pausePromo() {
        if (videoView != null) {
            videoView.pause();
            if (background != null) {
                videoView.setBackground(background);
            }
        }

        if (dialog != null) {
            dialog.hide();
        }
    }

    public final void resumeAfterDelay() {
        if (dialog != null || videoView != null) {
            // A delay of 0 still defers startPlayback to the main thread's queue, so this may be
            // called from any thread.
            Util.getMainHandler().postDelayed(this::startPlayback, 0);
        }
    }

    public final void dismissPromo() {
        if (dialog != null) {
            dialog.setOnDismissListener(this::onDismiss);
            dialog.dismiss();
            // Dropping the dialog makes the next showPromo build a new one, which also gets a new
            // close button.
            dialog = null;
            showCount = 0;

            // The moment of closing is stored under "crossing_close_time" in the shared
            // preferences.
            NotificationCanceller.getPreferences(activity).edit().putLong("crossing_close_time", Util.timestamp()).apply();
        }
        active = false;
    }

    /**
     * The values are read back as lp.x and lp.y in setupDialogWindow, so they must be window
     * offsets in pixels.
     */
    public static void saveDialogPosition(CrossingVideoPromo promoVideo, int x, int y) {
        NotificationCanceller.getPreferences(promoVideo.activity).edit()
                .putInt("crossing_move_x", x)
                .putInt("crossing_move_y", y)
                .apply();
    }

    /**
     * When videoUrl is empty or setVideoURI throws, the method returns before sizing and before
     * attaching listeners. videoView is still rebound in that case.
     */
    public final void loadVideo(CrossingData data) {
        if (dialog == null) {
            Util.log("Crossing Video VideoView not init");
            return;
        }

        videoView = dialog.findViewById(R.id.crossing_video_view);

        // resolve & set source
        String url = data.videoUrl != null ? data.videoUrl : "";
        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {
            videoView.setVideoURI(Uri.parse(url));
        } catch (Exception e) {
            Util.exception(e);
            return;
        }

        // resolve size, 200 when none is given
        float ratio = scale;
        // A zero size becomes 200 and is written back into the data, e.g. 200 at density 3 gives
        // 600 px before any padPercent.
        if (data.width == 0) {
            data.width = 200;
        }
        // For example, width 150 at density 2 gives 300 px, and on a tablet that is multiplied
        // again by padPercent.
        int width = ratio > 0 ? (int) (data.width * ratio) : data.width;
        if (data.height == 0) {
            data.height = 200;
        }
        int height = ratio > 0 ? (int) (data.height * ratio) : data.height;

        if (isPad) {
            height = (int) (height * CrossingData.padPercent);
            width = (int) (width * CrossingData.padPercent);
        }

        // apply layout
        videoView.getLayoutParams().width = width;
        videoView.getLayoutParams().height = height;

        // The logo placeholder shows until the background image arrives or until the first video
        // frame renders.
        videoView.setBackgroundResource(R.drawable.pp_logo_video);

        String bg = data.imageUrl != null ? data.imageUrl : "";
        if (!TextUtils.isEmpty(bg)) {
            // Each load with an imageUrl starts its own thread for the download.
            new Thread(() -> loadImage(bg)).start();
        }

        // The info listener can only be attached once the MediaPlayer exists, which is why it is
        // set on prepare.
        videoView.setOnPreparedListener(this::setInfoListener);
        // When a video completes, playback moves to the next playlist item in a loop.
        videoView.setOnCompletionListener(this::playNext);
    }
}
