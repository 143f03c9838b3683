/*
 * Custom shutter view that draws a round button bitmap with rows of small rings on both sides, and
 * turns touches on the button into press, release, click, long-press and horizontal zoom
 * callbacks. A down inside the button's square schedules a 300 ms long-press message and falls
 * through into the move handling. A horizontal drag beyond the touch slop switches to zooming: the
 * button follows the finger within three radii of its rest position and each move reports a zoom
 * step. On up or cancel, a zoom ends with a bouncing return animation; otherwise a long press ends
 * or a click is reported. Geometry fields are set together in init and recomputed together in
 * setImageResource.
 */
package com.camera.function.main.ui.module;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;

import com.camera.function.main.ui.CameraApplication;
import com.camera.s9.camera.R;

/**
 * 拍摄按钮
 * <p>
 */
public class TakePhotoButton extends View {

    private Context context;
    /**
     * 中心按钮图片 Bitmap
     */
    private Bitmap mainBitmap;
    /**
     * 左右两边滑动圈 Bitmap
     */
    private Bitmap circleSmallBitmap;
    private Bitmap circleLargeBitmap;

    /* 长度一半 */
    private float circleSmallHalfWidth;
    /**
     * drawBitmap takes a top-left corner, so subtracting these half widths centres each ring
     * bitmap on the intended point, for example centerY.
     */
    private float circleLargeHalfWidth;

    /* 放大和缩小按钮 */
    private Bitmap zoomInBitmap;
    private Bitmap zoomOutBitmap;

    /* halfW */
    private float radius;
    /* 向外走动范围 */
    private float slideRange;
    /**
     * The button's drawn centre. buttonX follows the finger while zooming and is animated back to
     * centerX afterwards. buttonY stays at radius, so the bitmap's top edge sits at y = 0.
     * slideRange is three radii: a 120 px tall bitmap gives radius 60 and lets the button travel
     * 180 px either side of centerX.
     */
    private float buttonX;
    private float buttonY;
    /**
     * 初始状态按钮中心坐标
     */
    private float centerX;
    /**
     * The rest position. The rings and zoom icons are laid out around this point, not around the
     * moving button, so they stay put while the button is dragged.
     */
    private float centerY;
    /**
     * 是否正在滑动拉伸
     */
    private boolean zooming = false;
    /**
     * 放大缩小比例
     */
    private float zoomDelta = 0;
    /**
     * Paint
     */
    private Paint paint;

    /**
     * 长按事件
     */
    private boolean longPressed;
    /**
     * 手指按下的时候的坐标，主要用于解决：防止手指抖动导致的长按事件失灵
     */
    private float touchDownX;
    /**
     * touchDownY is used only for the hit test on down. touchDownX is the reference for both the
     * slop test and the long-press check.
     */
    private float touchDownY;
    /**
     * 记录上一次触屏的位置X坐标
     */
    private float lastX;
    /**
     * 控件按下时候的时间戳
     */
    private long downTime;

    /**
     * 回归中心动画
     */
    private ValueAnimator returnAnimator;
    /**
     * Each update listener writes the animated value straight into drawing state and invalidates,
     * so every animation frame redraws. This one drives the return-to-centre animation started on
     * up.
     */
    private ValueAnimator.AnimatorUpdateListener buttonXListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator animation) {
            buttonX = (float) animation.getAnimatedValue();
            invalidate();
        }
    };
    private ValueAnimator.AnimatorUpdateListener buttonYListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator animation) {
            buttonY = (float) animation.getAnimatedValue();
            invalidate();
        }
    };
    private Resources resources;
    /**
     * Listener
     */
    private ScrollListener scrollListener;
    private LongClickListener longClickListener;
    private ClickListener clickListener;
    /**
     * All four listeners may be null; every call site checks for null before calling.
     */
    private TouchListener touchListener;
    /**
     * 滑动阈值，超过此值才能算滑动，主要防抖动
     */
    private int touchSlop;
    /**
     * 高度，对View的高度进行修正
     */
    private int measuredHeight;
    /**
     * 是否显示圆圈
     */
    private boolean showRings = true;
    /**
     * 拍摄按钮放大
     */
    private float scale = 1f;
    /**
     * Drives the scale applied to the main button only, around its centre, from setScale's
     * animator.
     */
    private ValueAnimator.AnimatorUpdateListener scaleListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator animation) {
            scale = (float) animation.getAnimatedValue();
            invalidate();
        }
    };
    private ValueAnimator scaleAnimator;

    /**
     * 长按判断，延时300ms
     */
    private Handler longPressHandler = new Handler() {
        // Runs 300 ms after an on-button down, unless an earlier up or cancel removed the message.
        // It compares the x of the copied down event with touchDownX, allowing up to 20 px, then
        // sets longPressed so that a later up or zoom reports onLongPressRelease.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    MotionEvent event = (MotionEvent) msg.obj;
                    if (Math.abs(event.getX() - touchDownX) <= 20) {
                        longPressed = true;
                        if (longClickListener != null) {
                            longClickListener.onLongPress();
                        }
                    }
                    break;
            }
        }
    };
    private Matrix matrix;

    public TakePhotoButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TakePhotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TakePhotoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Picks the main bitmap by the screen's height-to-width ratio. For example, 2960/1440 ≈ 2.06
     * exceeds 1.8 and selects the tall variant, while 1920/1080 ≈ 1.78 selects the regular one.
     * The rest x is half the display width rather than half the view's width.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        resources = getResources();
        boolean isS8Sereis = //是否长款
                getResources().getDisplayMetrics().heightPixels * 1f
                        / getResources().getDisplayMetrics().widthPixels * 1f
                        > 1.8;
        //适配s8/s9 长款机型
        if (isS8Sereis) {
            mainBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_take_photo_s8);
        } else {
            mainBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_take_photo);
        }
        zoomInBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_zoom_increase);
        zoomOutBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_zoom_decrease);
        radius = mainBitmap.getHeight() / 2f;
        measuredHeight = (int) Math.ceil(mainBitmap.getHeight());
        //初始状态控制按钮所处位置
        buttonX = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth() / 2f;
        //水平居中
        buttonY = radius;

        centerX = buttonX;
        centerY = buttonY;

        // Drag limit on each side of centerX; onDraw places the zoom icons just beyond it.
        slideRange = radius * 3f;

        circleSmallBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_take_photo_circle_s);
        circleLargeBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_take_photo_circle_b);
        circleSmallHalfWidth = (float) circleSmallBitmap.getWidth() / 2;
        circleLargeHalfWidth = (float) circleLargeBitmap.getWidth() / 2;
        matrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//抗锯齿
        // While zooming, eight large rings are drawn on each side. Their left edges start 0.5 and
        // 2.5 half-widths from centerX, which puts ring centres at ±1.5, ±4.5, ±7.5 … half-widths,
        // mirrored about centerX and three half-widths apart.
        if (zooming) {//变焦 /放大缩小
            //滑动的时候,两侧小圆圈变大
            for (int i = 0; i < 8; i++) {
                canvas.drawBitmap(circleLargeBitmap, centerX - circleLargeHalfWidth * (2.5f + i * 3), centerY - circleLargeHalfWidth, paint);
                canvas.drawBitmap(circleLargeBitmap, centerX + circleLargeHalfWidth * (0.5f + i * 3), centerY - circleLargeHalfWidth, paint);
            }
            //两侧小圆圈边上的放大缩小的图标
            canvas.drawBitmap(zoomInBitmap, centerX + slideRange + radius, buttonY - zoomInBitmap.getHeight() / 2, paint);
            // The icons sit just past the drag limit. The increase icon's left edge is at centerX
            // + slideRange + radius, and the decrease icon's right edge is at centerX − slideRange
            // − radius, which are the farthest points the button's edge can reach.
            canvas.drawBitmap(zoomOutBitmap, centerX - (slideRange + zoomOutBitmap.getWidth() + radius), buttonY - zoomOutBitmap.getHeight() / 2, paint);
        } else {
            // At rest, four small rings per side start just outside the button's edge. Their
            // centres sit radius + 2, 5, 8 and 11 half-widths from centerX, mirrored on the left.
            if (showRings) {
                //默认显示小圆圈
                for (int i = 0; i < 4; i++) {
                    //中心按钮两侧默认显示的小圆圈
                    canvas.drawBitmap(circleSmallBitmap, centerX - radius - circleSmallHalfWidth * (3 + i * 3), centerY - circleSmallHalfWidth, paint);
                    canvas.drawBitmap(circleSmallBitmap, centerX + radius + circleSmallHalfWidth * (1 + i * 3), centerY - circleSmallHalfWidth, paint);
                }
            }
        }
        //中心按钮图标
        canvas.save();
        // Scaling about the button centre keeps an enlarged button centred. save/restore keeps the
        // scale from affecting anything drawn on later frames.
        canvas.scale(scale, scale, buttonX, buttonY);
        canvas.drawBitmap(mainBitmap, buttonX - radius, buttonY - radius, paint);
        canvas.restore();
    }

    /**
     * Animates scale from its current value to targetScale over 500 ms. Cancelling the running
     * animator first keeps two animators from writing scale at once, and a new call starts from
     * wherever the previous one stopped.
     */
    public void setScale(float targetScale) {
        if (scaleAnimator != null) {
            scaleAnimator.cancel();
        }
        scaleAnimator = ValueAnimator.ofFloat(scale, targetScale);
        scaleAnimator.addUpdateListener(scaleListener);
        scaleAnimator.setDuration(500);
        scaleAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a hidden view means no gesture is tracked and no callback fires.
        if (getVisibility() != View.VISIBLE) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下
                // end() jumps buttonX straight to centerX, so the hit test below uses the rest
                // position.
                if (returnAnimator != null) {
                    returnAnimator.end();
                }
                touchDownX = event.getX();
                touchDownY = event.getY();
                lastX = touchDownX;
                // 判断是否点中按钮
                if (touchDownY < buttonY - radius || touchDownY > buttonY + radius
                        || touchDownX < buttonX - radius || touchDownX > buttonX + radius) {
                    // The hit test uses the square around the round button. Returning false on
                    // down means the framework sends no further events of this gesture here.
                    return false;
                }
                downTime = System.currentTimeMillis();
                //按下回调
                if (touchListener != null) {
                    touchListener.onPress();
                }

                //300ms长按判断
                Message msg = longPressHandler.obtainMessage();
                msg.what = 0;
                // The event is copied because the framework reuses the original after dispatch,
                // and the handler reads the copy 300 ms later.
                msg.obj = MotionEvent.obtain(event);
                // No break follows: the down falls through into the move branch. There the offset
                // from touchDownX is zero, below the slop, so only lastX is set unless a zoom is
                // still flagged.
                longPressHandler.sendMessageDelayed(msg, 300);
                // 按下后继续执行滑动判断
            case MotionEvent.ACTION_MOVE://滑动
                //前置摄像头不支持变焦
                if (!CameraApplication.isFrontCamera) {
                    // With the front camera flag set, moves are ignored entirely, including the
                    // lastX update.
                    float x = event.getX();
                    float y = event.getY();
                    // Once zooming, the slop test no longer applies, so small moves keep
                    // reporting. Turning into a zoom ends an active long press first.
                    if (zooming || Math.abs(x - touchDownX) > touchSlop) {
                        if (longPressed) {
                            longPressed = false;
                            if (longClickListener != null) {
                                longClickListener.onLongPressRelease();
                            }
                        }

                        zooming = true;
                        // 限定x的移动范围,只在中心按钮左右定
                        if (x >= centerX - slideRange && x <= centerX + slideRange) {
                            buttonX = x;
                            if ((x - lastX) > 0) {
                                // One hundredth per 5 px moved since the last event, rounded up on
                                // the right and to nearest on the left. +12 px gives ceil(2.4)/100
                                // = 0.03, −12 px gives round(−2.4)/100 = −0.02, and −2 px gives 0.
                                // A move with no x change keeps the previous zoomDelta.
                                zoomDelta = (float) Math.ceil((x - lastX) / 5.0) / 100;
                            } else if ((x - lastX) < 0) {
                                zoomDelta = (float) Math.round((x - lastX) / 5.0) / 100;
                            }
                            //变焦回调
                            if (scrollListener != null) {
                                scrollListener.onScroll(zoomDelta);
                            }
                        }
                    }
                    // Updated on every move, in range or not, so each delta measures only the
                    // movement since the previous event.
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP://抬起
                // An up within 300 ms of the down removes the pending long-press message. A later
                // up finds it already delivered.
                if (System.currentTimeMillis() - downTime < 300) {
                    //抬起时候,连接300ms都没到,必然不是长按释放。
                    longPressHandler.removeMessages(0);
                }

                if (touchListener != null) {
                    touchListener.onRelease();
                }
                //变焦自动回归中心
                if (zooming) {
                    // A zoom takes precedence: the button bounces back over 500 ms, zoomDelta
                    // resets and onScrollEnd fires. Returning here skips the long-press and click
                    // handling and the edge block below.
                    zooming = false;
                    returnAnimator = ValueAnimator.ofFloat(buttonX, centerX);
                    returnAnimator.addUpdateListener(buttonXListener);
                    returnAnimator.setDuration(500);
                    returnAnimator.start();
                    returnAnimator.setInterpolator(new BounceInterpolator());
                    zoomDelta = 0;
                    if (scrollListener != null) {
                        scrollListener.onScrollEnd();
                    }
                    return true;
                }

                //抬起时候、长按事件结束
                if (longPressed) {
                    // Ending a long press consumes the up, so no click is reported for it.
                    longPressed = false;
                    if (longClickListener != null) {
                        longClickListener.onLongPressRelease();
                    }
                    return true;
                }

                //点击事件处理
                if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    // The click requires ACTION_UP, so a cancelled gesture calls onRelease but
                    // never onClick.
                    clickListener.onClick();
                }
                break;
        }

        //滑动到边界时使用固定变焦步长
        if (zooming) {
            // Runs after every zooming move. At or past either limit the step becomes a fixed
            // ±0.01, so holding at the edge keeps zooming. onScroll is called here as well as in
            // the in-range branch, so an in-range move reports its delta twice.
            float x = event.getX();
            if (x >= centerX + slideRange) {
                zoomDelta = 0.01F;
            }
            if (x <= centerX - slideRange) {
                zoomDelta = -0.01F;
            }
            if (scrollListener != null) {
                scrollListener.onScroll(zoomDelta);
            }
        }
        invalidate();
        return true;
    }

    /**
     * Swaps the main bitmap and recomputes every field derived from it, the same way init does,
     * which also moves the button back to rest. requestLayout lets onMeasure pick up the new
     * measuredHeight. The ring bitmaps are kept; only their half widths are recomputed.
     */
    public void setImageResource(int resId) {
        mainBitmap = BitmapFactory.decodeResource(resources, resId);
        radius = mainBitmap.getHeight() / 2f;
        measuredHeight =  (int) Math.ceil(mainBitmap.getHeight());
        //初始状态控制按钮所处位置
        buttonX = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth() / 2f;
        //水平居中
        buttonY = radius;
        centerX = buttonX;
        centerY = buttonY;
        slideRange = radius * 3f;
        circleSmallHalfWidth = (float) circleSmallBitmap.getWidth() / 2;
        circleLargeHalfWidth = (float) circleLargeBitmap.getWidth() / 2;
        requestLayout();
        invalidate();
    }

    /**
     * Hides only the resting rings; the zoom rings still draw while zooming.
     */
    public final void setRingVisible(boolean visible) {
        this.showRings = visible;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is forced to the main bitmap's height whatever the parent offers.
        setMeasuredDimension(widthMeasureSpec, measuredHeight);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setOnLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Takes this class's ClickListener, so it overloads View's setOnClickListener rather than
     * replacing it; the callback comes from onTouchEvent. The same holds for the long-click and
     * touch setters.
     */
    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface ClickListener {
        void onClick();
    }

    /**
     * onScroll deltas are positive when moving right and negative when moving left, in hundredths
     * per 5 px or ±0.01 at the limits.
     */
    public interface ScrollListener {
        void onScrollEnd();

        void onScroll(float delta);
    }

    /**
     * onLongPressRelease fires on up, or earlier when a held press turns into a zoom drag.
     */
    public interface LongClickListener {
        void onLongPress();

        void onLongPressRelease();
    }

    /**
     * Only gestures whose down landed on the button produce these calls. onRelease fires on every
     * such ACTION_UP or ACTION_CANCEL.
     */
    public interface TouchListener {
        void onPress();

        void onRelease();
    }
}
