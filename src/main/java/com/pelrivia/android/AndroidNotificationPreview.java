/*
 * Shows a WebView as a rounded, semi-transparent panel in a PopupWindow at the top of the
 * activity, first as a thin loading bar that grows across the screen and then as the full panel
 * with a close button and a drag pill. Native code drives it through StartLoadingAnimation, then
 * ShowWithAnimation, then Close or Delete, and hears back through native callbacks that are
 * skipped once peer is 0. UpdateContainerLayout turns the fractions in settings into pixel sizes,
 * which the popup, the configuration listener and OnShown all share. SwipeFrameLayout holds each
 * touch until it can tell a tap from an upward drag or fling. A tap is passed on to the WebView or
 * close button, while a drag or fling slides the panel off and asks native code to close it.
 */
package com.pelrivia.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class AndroidNotificationPreview {

    private final Activity currentActivity;
    /**
     * Handle for the native side; 0 means detached, and each native callback here is skipped while
     * it is 0. Volatile so a clear by Delete is seen by later reads on any thread.
     */
    private volatile long peer;
    NotificationSettings settings;
    /**
     * Pixel sizes and position written by UpdateContainerLayout; they stay 0 until it first runs.
     */
    float screenWidth = 0;
    float screenHeight = 0;
    float containerWidth = 0;
    float containerHeight = 0;
    float containerX = 0;
    float containerY = 0;
    /**
     * True from StartLoadingAnimation until ShowWithAnimation or Close. While set, touches pass
     * straight through and a configuration change keeps the popup at y 0.
     */
    boolean isLoadingAnimationPlaying = false;
    private RoundedFrameLayout containerView;
    private PopupWindow popupWindow;
    private OrientationChangeReceiver orientationChangeReceiver;
    private SwipeFrameLayout rootView;
    private DragPillView dragPill;
    private CloseButtonView closeButton;

    private static final float SWIPE_CLOSE_DISTANCE_DP = 32f;
    private static final long SWIPE_SETTLE_DURATION_MS = 200L;
    /**
     * Upward drag distance in pixels that closes the panel, and also the distance at which its
     * alpha reaches 0; at density 3 it is 96 px.
     */
    private float swipeCloseDistance;

    public native void OnShown(int x, int y, int width, int height);

    public native void OnReceivedError(String errorMessage);

    public native void OnCloseRequested();

    public native void OnEvaluateJavascriptResult(String result);

    /**
     * Builds rootView holding containerView (which holds the WebView), the drag pill and the close
     * button, and wraps it in a popup that is not shown yet. It also registers a configuration
     * receiver that stays registered until Delete.
     */
    public AndroidNotificationPreview(Activity activity, long peer, WebView webView, int previewShowTime,
                                      float opaque,
                                      float cornerRadius, float animationTime,
                                      float loadingBarHeightScale) {
        currentActivity = activity;
        settings = new NotificationSettings();

        this.peer = peer;
        // These assignments must come before the RoundedFrameLayout is built, because its init
        // reads settings.CornerRadius; moved later, it would clip with a radius of 0.
        settings.PreviewShowTime = previewShowTime;
        settings.Opaque = opaque;
        settings.CornerRadius = cornerRadius;
        settings.AnimationTime = animationTime;
        settings.LoadingBarHeightScale = loadingBarHeightScale;

        // Setup containerView as a RoundedFrameLayout
        containerView = new RoundedFrameLayout(activity);

        containerView.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(GetTransparentColor());
        // The fill uses the same dp radius converted to pixels, e.g. 8 dp at density 3 gives 24
        // px, so it lines up with the child clip path.
        backgroundDrawable.setCornerRadius(settings.CornerRadius * density);
        containerView.setBackground(backgroundDrawable);

        swipeCloseDistance = SWIPE_CLOSE_DISTANCE_DP * density;

        dragPill = new DragPillView(activity, density);
        dragPill.setVisibility(View.GONE);
        FrameLayout.LayoutParams containerParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin leaves a strip of the pill's area height under the panel, and the pill
        // is drawn in that strip.
        containerParams.setMargins(0, 0, 0, dragPill.GetAreaHeight());

        closeButton = new CloseButtonView(activity, density);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestClose();
            }
        });

        rootView = new SwipeFrameLayout(activity);
        rootView.addView(containerView, containerParams);
        rootView.addView(dragPill, dragPill.CreateLayoutParams());
        rootView.addView(closeButton, closeButton.CreateLayoutParams());

        // Real size and offset are applied later by UpdatePopupLayout, each time the popup is
        // shown or relaid out.
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        orientationChangeReceiver = new OrientationChangeReceiver(new OrientationChangeListener() {
            @Override
            public void onOrientationChanged(int newOrientation) {
                UpdateContainerLayout();
                if (popupWindow != null) {
                    // The loading bar stays at y 0, while the full panel returns to containerY;
                    // force makes the update reposition even if the position looks unchanged.
                    UpdatePopupLayout((isLoadingAnimationPlaying) ? 0 : (int) containerY, true);
                }
            }
        });

        // Any configuration change broadcast triggers this relayout, not only a rotation.
        IntentFilter filter = new IntentFilter("android.intent.action.CONFIGURATION_CHANGED");
        activity.registerReceiver(orientationChangeReceiver, filter);
        isLoadingAnimationPlaying = false;
    }

    /**
     * Fractions of screen width and height for each orientation. They only take effect on the next
     * UpdateContainerLayout, so an open popup is not resized by this call alone.
     */
    public void SetSizeSettings(float portraitWidth, float portraitHeight, float landscapeWidth, float landscapeHeight) {
        settings.PortraitWidth = portraitWidth;
        settings.PortraitHeight = portraitHeight;
        settings.LandscapeWidth = landscapeWidth;
        settings.LandscapeHeight = landscapeHeight;
    }

    /**
     * Example in portrait on a 1080x2400 screen with fractions 0.9 and 0.2: width 972, height 480,
     * x (1080-972)/2 = 54, y -480.
     */
    void UpdateContainerLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        float newContainerWidthPercentage = settings.LandscapeWidth;
        float newContainerHeightPercentage = settings.LandscapeHeight;
        float navigationBarHeight = 0;

        Configuration configuration = currentActivity.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            newContainerWidthPercentage = settings.PortraitWidth;
            newContainerHeightPercentage = settings.PortraitHeight;
        } else {
            // Only in landscape is the navigation bar height added to x, shifting the panel right
            // by that many pixels.
            navigationBarHeight = GetNavigationBarHeight(currentActivity);
        }

        containerWidth = screenWidth * newContainerWidthPercentage;
        containerHeight = screenHeight * newContainerHeightPercentage;
        containerX = (screenWidth - containerWidth) / 2f + navigationBarHeight;
        // Negative height, used as the popup's y offset once the full panel is shown.
        containerY = -containerHeight;
    }

    void StartLoadingAnimation() {
        UpdateContainerLayout();
        isLoadingAnimationPlaying = true;
        // Clears any swipe offset or fade left from an earlier showing, so the bar starts in place
        // and opaque.
        rootView.animate().cancel();
        rootView.setTranslationY(0f);
        rootView.setAlpha(1f);
        closeButton.setVisibility(View.GONE);
        dragPill.setVisibility(View.GONE);
        popupWindow.setClippingEnabled(false);
        // The popup is sized for the full panel plus the pill strip even while only the bar is
        // drawn, with clipping to the screen turned off.
        UpdatePopupLayout(0, false);
        popupWindow.showAtLocation(currentActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

        float fromXScale = 0.0f;
        float toXScale = 1f;
        float fromYScale = settings.LoadingBarHeightScale;
        float toYScale = fromYScale;

        // The four-argument form pivots at the left and top edges, so the bar grows left to right
        // at a fixed fraction of full height. PreviewShowTime is used directly as milliseconds,
        // and fillAfter holds the full-width bar until ShowWithAnimation clears it.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                fromXScale, toXScale,
                fromYScale, toYScale
        );
        scaleAnimation.setDuration(settings.PreviewShowTime);
        scaleAnimation.setFillAfter(true);
        containerView.startAnimation(scaleAnimation);

        if (peer != 0) {
            // y is reported as 0 because the popup sits at the top while loading.
            OnShown((int) containerX, 0, (int) containerWidth, (int) containerHeight);
        }
    }

    /**
     * Hides the popup but keeps it and the receiver, so StartLoadingAnimation can show it again;
     * Delete is the full teardown.
     */
    void Close() {
        isLoadingAnimationPlaying = false;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    void ShowWithAnimation() {
        // Drops the held loading scale, then sets scaleY back to the bar fraction so the property
        // animation grows height from the bar it replaces.
        containerView.clearAnimation();
        isLoadingAnimationPlaying = false;
        closeButton.setVisibility(View.VISIBLE);
        dragPill.setVisibility(View.VISIBLE);
        popupWindow.setClippingEnabled(true);
        UpdatePopupLayout((int) containerY, false);

        // AnimationTime is in seconds, so 0.25 becomes 250 ms; the panel growth and the fade-ins
        // of the button and pill all use it.
        long showAnimationTimeInMilliseconds = (long) (settings.AnimationTime * 1000);
        containerView.setScaleX(1f);
        containerView.setScaleY(settings.LoadingBarHeightScale);
        containerView.setAlpha(0f);
        containerView.animate()
                .scaleY(1f)
                .alpha(1f)
                .setDuration(showAnimationTimeInMilliseconds)
                .start();

        closeButton.setAlpha(0f);
        closeButton.animate()
                .alpha(1f)
                .setDuration(showAnimationTimeInMilliseconds)
                .start();

        dragPill.setAlpha(0f);
        dragPill.animate()
                .alpha(1f)
                .setDuration(showAnimationTimeInMilliseconds)
                .start();
    }

    /**
     * Height includes the pill strip, e.g. a 480 px panel plus a 90 px strip gives 570 px; x is
     * always 0, since the popup is shown centered horizontally.
     */
    private void UpdatePopupLayout(int offsetY, boolean force) {
        int pillAreaHeight = dragPill.GetAreaHeight();
        popupWindow.update(0, offsetY, (int) containerWidth, (int) containerHeight + pillAreaHeight, force);
    }

    /**
     * Only notifies native code; nothing is dismissed here.
     */
    private void RequestClose() {
        if (peer != 0) {
            OnCloseRequested();
        }
    }

    private void UpdatePreviewAlpha() {
        // Translation is never positive, so progress runs from 0 downward; with a 96 px close
        // distance, -48 px gives alpha 0.5, and -96 px or beyond gives 0.
        float progress = rootView.getTranslationY() / swipeCloseDistance;
        rootView.setAlpha(Math.max(progress + 1f, 0f));
    }

    /**
     * Animates the panel either off the top or back to rest; the update listener keeps alpha tied
     * to the translation throughout.
     */
    private void SettleSwipe(boolean shouldClose) {
        ViewPropertyAnimator animator = rootView.animate()
                .setDuration(SWIPE_SETTLE_DURATION_MS)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        UpdatePreviewAlpha();
                    }
                });
        if (shouldClose) {
            // Slides up by the panel's own height and requests close only when the slide ends; a
            // new touch cancels it, and then the end action does not run.
            animator.translationY(-rootView.getHeight())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            RequestClose();
                        }
                    })
                    .start();
        } else {
            animator.translationY(0f).start();
        }
    }

    private int GetTransparentColor() {
        // Opaque is a 0 to 1 fraction; 0.5 gives alpha round(127.5) = 128 on a white fill.
        int alpha = Math.round(settings.Opaque * 255f);
        return Color.argb(alpha, 255, 255, 255);
    }

    void Delete() {
        // Cleared first, so any callback arriving during or after teardown no longer reaches
        // native code.
        peer = 0;
        try {
            if (orientationChangeReceiver != null) {
                currentActivity.unregisterReceiver(orientationChangeReceiver);
                orientationChangeReceiver = null;
            }

            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        } catch (Exception e) {
            Log.e("AndroidNotificationPreview", "Error during Delete: " + e.getMessage());
        }
    }

    public int GetNavigationBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimension, which gives a height of
        // 0.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Intercepts every touch at the root of the popup, so children only get complete taps, while
     * drags move this whole layout vertically.
     */
    private class SwipeFrameLayout extends FrameLayout {

        private static final float FLING_VELOCITY_DP = 600f;

        private final float touchSlop;
        private final float maxFlingVelocity;
        /**
         * Minimum upward speed for a fling, 600 dp/s in pixels, e.g. 1800 px/s at density 3.
         */
        private final float flingVelocity;

        /**
         * Copy of the DOWN event held until the gesture is decided; null means later events pass
         * through untouched.
         */
        private MotionEvent pendingDown;
        private VelocityTracker velocityTracker;
        /**
         * Translation at DOWN, so grabbing the panel mid-settle continues from where it was.
         */
        private float dragStartTranslationY;
        private boolean exceededTouchSlop;

        public SwipeFrameLayout(Context context) {
            super(context);
            ViewConfiguration config = ViewConfiguration.get(context);
            touchSlop = config.getScaledTouchSlop();
            maxFlingVelocity = config.getScaledMaximumFlingVelocity();
            flingVelocity = FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                ReleaseGesture();
                // While the bar is loading, pendingDown stays null, so the whole gesture reaches
                // the children normally.
                if (isLoadingAnimationPlaying) {
                    return super.dispatchTouchEvent(ev);
                }
                animate().cancel();
                dragStartTranslationY = getTranslationY();
                // A copy is kept because ev may be recycled after dispatch; children do not see
                // this DOWN unless the gesture turns out to be a tap.
                pendingDown = MotionEvent.obtain(ev);
                velocityTracker = VelocityTracker.obtain();
                TrackVelocity(ev);
                exceededTouchSlop = false;
                return true;
            }

            if (pendingDown == null) {
                return super.dispatchTouchEvent(ev);
            }

            TrackVelocity(ev);
            // Raw screen coordinates are used because the layout itself moves with the finger,
            // which would skew local coordinates.
            float deltaX = ev.getRawX() - pendingDown.getRawX();
            float deltaY = ev.getRawY() - pendingDown.getRawY();

            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // Once the slop is exceeded the gesture stays a drag, even if the finger
                    // returns near its start.
                    if (Math.hypot(deltaX, deltaY) > touchSlop) {
                        exceededTouchSlop = true;
                    }
                    if (exceededTouchSlop) {
                        // Clamped to 0 or less, so the panel only moves upward from its starting
                        // point.
                        setTranslationY(Math.min(dragStartTranslationY + deltaY, 0f));
                        UpdatePreviewAlpha();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap needs the finger to have stayed within the slop for the whole gesture.
                    boolean isTap = !exceededTouchSlop && Math.hypot(deltaX, deltaY) <= touchSlop;
                    if (isTap) {
                        // Replays the saved DOWN and this UP to the children, so the WebView and
                        // close button only ever get taps.
                        super.dispatchTouchEvent(pendingDown);
                        super.dispatchTouchEvent(ev);
                    }
                    // Closes after a drag of at least the close distance or an upward fling, e.g.
                    // 100 px up with a 96 px distance closes; anything else springs back.
                    SettleSwipe(!isTap
                            && (-getTranslationY() >= swipeCloseDistance || IsUpwardFling()));
                    ReleaseGesture();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    SettleSwipe(false);
                    ReleaseGesture();
                    return true;
                default:
                    // Other actions, such as extra pointers, are consumed and ignored.
                    return true;
            }
        }

        private void TrackVelocity(MotionEvent ev) {
            // Works on a copy so that moving it to raw coordinates does not alter the caller's
            // event.
            MotionEvent event = MotionEvent.obtain(ev);
            event.setLocation(ev.getRawX(), ev.getRawY());
            velocityTracker.addMovement(event);
            event.recycle();
        }

        private boolean IsUpwardFling() {
            // Velocity in pixels per second, capped at the platform maximum fling speed.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float vx = velocityTracker.getXVelocity();
            float vyUp = -velocityTracker.getYVelocity();
            // Screen y grows downward, so upward speed is the negated y velocity; it must pass the
            // threshold and beat the horizontal speed, so 2000 up with 2500 sideways is not a
            // fling.
            return vyUp >= flingVelocity && vyUp > Math.abs(vx);
        }

        /**
         * Recycles the held copies; it runs at each new DOWN and at each gesture end.
         */
        private void ReleaseGesture() {
            if (pendingDown != null) {
                pendingDown.recycle();
                pendingDown = null;
            }
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }
    }

    /**
     * Small rounded bar drawn centered in the strip below the panel.
     */
    private class DragPillView extends View {

        private static final float WIDTH_DP = 36f;
        private static final float HEIGHT_DP = 2f;
        private static final float MARGIN_DP = 4f;
        private static final float TOUCH_PADDING_DP = 24f;
        private static final int COLOR = 0xFFFFFFFF;

        private final int pillWidth;
        private final int pillHeight;
        private final int touchPadding;
        private final int areaHeight;

        public DragPillView(Context context, float density) {
            super(context);
            pillWidth = Math.round(WIDTH_DP * density);
            pillHeight = Math.round(HEIGHT_DP * density);
            touchPadding = Math.round(TOUCH_PADDING_DP * density);
            // Summed in dp before rounding: (2 + 4 + 24) dp is 90 px at density 3. Container
            // bottom margin and popup height both use it.
            areaHeight = Math.round((HEIGHT_DP + MARGIN_DP + TOUCH_PADDING_DP) * density);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(COLOR);
            // Half the height as radius gives fully rounded ends.
            drawable.setCornerRadius(pillHeight / 2f);
            setBackground(drawable);
        }

        int GetAreaHeight() {
            return areaHeight;
        }

        FrameLayout.LayoutParams CreateLayoutParams() {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pillWidth,
                    pillHeight, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Lifted 24 dp off the bottom, leaving the 4 dp margin between pill and panel above it
            // within the strip.
            params.bottomMargin = touchPadding;
            return params;
        }
    }

    /**
     * Draws a small dark circle with a cross in the top-right corner of a larger touch square.
     */
    private class CloseButtonView extends View {

        private static final float SIZE_DP = 12f;
        private static final float MARGIN_DP = 4f;
        private static final float TOUCH_SIZE_DP = 32f;
        private static final float STROKE_DP = 0.75f;
        private static final float CROSS_SCALE = 0.35f;
        private static final int CIRCLE_COLOR = 0x99000000;
        private static final int CROSS_COLOR = 0xFFFFFFFF;

        private final float radius;
        private final float margin;
        private final int touchSize;
        private final Paint circlePaint;
        private final Paint crossPaint;

        public CloseButtonView(Context context, float density) {
            super(context);
            radius = SIZE_DP * density / 2f;
            margin = MARGIN_DP * density;
            touchSize = Math.round(TOUCH_SIZE_DP * density);

            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(CIRCLE_COLOR);

            crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            crossPaint.setStyle(Paint.Style.STROKE);
            crossPaint.setStrokeCap(Paint.Cap.ROUND);
            crossPaint.setStrokeWidth(STROKE_DP * density);
            crossPaint.setColor(CROSS_COLOR);
        }

        FrameLayout.LayoutParams CreateLayoutParams() {
            // The touch square is 32 dp, larger than the drawn 12 dp circle, so the hit area is
            // bigger than the mark.
            return new FrameLayout.LayoutParams(touchSize, touchSize, Gravity.TOP | Gravity.RIGHT);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // At density 3 the view is 96 px wide, radius 18 and margin 12, so the center is at
            // (66, 30) and the cross reaches 6.3 px each way.
            float centerX = getWidth() - margin - radius;
            float centerY = margin + radius;
            float crossHalf = radius * CROSS_SCALE;

            canvas.drawCircle(centerX, centerY, radius, circlePaint);
            canvas.drawLine(centerX - crossHalf, centerY - crossHalf,
                    centerX + crossHalf, centerY + crossHalf, crossPaint);
            canvas.drawLine(centerX - crossHalf, centerY + crossHalf,
                    centerX + crossHalf, centerY - crossHalf, crossPaint);
        }
    }

    /**
     * Clips its children, the WebView included, to a rounded rectangle; the rounded background
     * alone would not clip them.
     */
    private class RoundedFrameLayout extends FrameLayout {
        private float cornerRadius;
        private Path clipPath;

        public RoundedFrameLayout(Context context) {
            super(context);
            init(context);
        }

        public RoundedFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        private void init(Context context) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            cornerRadius = settings.CornerRadius * displayMetrics.density; // Corner radius in pixels
            clipPath = new Path();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            clipPath.reset();
            // Rebuilt on each size change so the clip always matches the current bounds.
            clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
            clipPath.close();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            // Save and restoreToCount confine the clip to the children's drawing.
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Forwards each received broadcast to the listener with the current orientation from the
     * context's resources.
     */
    public class OrientationChangeReceiver extends BroadcastReceiver {

        private OrientationChangeListener listener;

        public OrientationChangeReceiver(OrientationChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration newConfig = context.getResources().getConfiguration();
            listener.onOrientationChanged(newConfig.orientation);
        }
    }

    public interface OrientationChangeListener {
        void onOrientationChanged(int newOrientation);
    }

    /**
     * PreviewShowTime is in milliseconds and AnimationTime in seconds; widths and heights are
     * screen fractions, CornerRadius is in dp and Opaque is a 0 to 1 alpha.
     */
    private class NotificationSettings {
        public String PreviewScript;

        public int PreviewShowTime;

        public float LoadingBarHeightScale;

        public float AnimationTime;

        public float PortraitWidth;

        public float PortraitHeight;

        public float LandscapeWidth;

        public float LandscapeHeight;

        public float CornerRadius;

        public float Opaque;
    }
}
