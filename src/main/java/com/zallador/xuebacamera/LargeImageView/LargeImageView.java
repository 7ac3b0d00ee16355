/*
 * Shows one large image through ImageManager, which returns bitmap blocks for the visible region
 * at the current scale, and lets the user pan, pinch-zoom and double-tap between a fit-to-screen
 * preview and scale 1. The shared state is origin (the view's top-left in scaled image pixels),
 * scale, previewScale and currentControlMode. The touchDown, touchPointerDown, touchMove,
 * touchPointerUp and touchUp handlers are driven from outside, change that state and request
 * redraws. onDraw maps the view back into image pixels, fetches the blocks and draws each one.
 * When isRotate is set, the canvas is turned 90 degrees and the translation and touch mapping swap
 * axes to match.
 */
package com.zallador.xuebacamera.LargeImageView;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.zallador.xuebacamera.ImageViewer.Vector2;
import com.zallador.xuebacamera.UI.ImageViewerActivity.General;
import com.zallador.xuebacamera.UI.ImageViewerActivity.ViewerZoomAdapter;

import java.util.List;

/**
 * Also acts as ImageManager's load listener: it redraws when a block finishes and fits the image
 * once its full size is known.
 */
public class LargeImageView extends UpdateView implements ImageManager.OnImageLoadListenner {

    /**
     * Minimum spacing in milliseconds between two invalidations in notifyInvalidate.
     */
    private static final int LOOP_TIME = 10;
    /**
     * Receives mode changes from the touch handlers, which call it with no null check, so it must
     * be set before touches arrive.
     */
    public LargeImageViewCallBack callback;
    /**
     * Base point for drag and pinch deltas; each applied move re-bases it to the latest position,
     * so offsets stay incremental.
     */
    public Vector2 start;
    /**
     * Zoom anchor in screen pixels: the double-tap point or the midpoint of two fingers.
     */
    public Vector2 center;
    private ImageManager imageManager;
    private Vector2 origin;//视窗左上角的点的坐标
    /**
     * Shared scratch delta; the preview and drag-release animations read it on every frame, so
     * writing it during an animation changes that animation's path.
     */
    private Vector2 offset;
    private Vector2 end;
    private Vector2 viewSize;//视窗的大小
    private Vector2 bitmapSize;//图片原始大小

    //double click
    private boolean isStartDoubleZoom = true;
    /**
     * Finger spacing at the start of a pinch; current spacing divided by it gives relativeScale.
     */
    private float doubleFingerDistance = 0;
    /**
     * Two single-finger downs less than this many milliseconds apart count as a double tap.
     */
    long DoubleClickTimeSpace = 280;
    long lastClickTime = 0;
    /**
     * Holds one ZoomMode value and decides what touchMove and touchUp do.
     */
    private int currentControlMode;
    private float relativeScale = 1.0f;
    private float scaleStart = 1.0f;
    private boolean twoFingerToOneFinger = false;
    /**
     * Pinch zoom clamps scale to this value.
     */
    private float maxScale = 6f;
    /**
     * In dp; converted to pixels as the rubber-band margin while dragging.
     */
    private int boundaryMargin = 80;
    /**
     * Screen pixels per image pixel.
     */
    private float scale = 1.0f;
    /**
     * When true the image is drawn turned 90 degrees and bitmapSize holds the swapped dimensions.
     */
    private boolean isRotate = false;

    //预览模式（全图适应屏幕）下的缩放比例
    private float previewScale = 0;

    public void setCallBack(ViewerZoomAdapter callback) {
        this.callback = callback;
    }

    public LargeImageView(Context context) {
        super(context);
        init(context);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LargeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LargeImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private Context mContext;

    /**
     * Shared by every constructor; the Vector2 fields are made once here and only mutated in place
     * afterwards.
     */
    private void init(Context context) {
        mContext = context;
        imageManager = new ImageManager(context);
        origin = new Vector2(0, 0);
        start = new Vector2(0, 0);
        center = new Vector2(0, 0);
        offset = new Vector2(0, 0);
        end = new Vector2(0, 0);
        viewSize = new Vector2(0, 0);
        bitmapSize = new Vector2(0, 0);
        currentControlMode = ZoomMode.Ordinary;
        scale = 1.0f;
    }

    public int getImageWidth() {
        return imageManager != null ? imageManager.getWidth() : 0;
    }

    public int getImageHeight() {
        return imageManager != null ? imageManager.getHeight() : 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start receives the path stored by setImage, so setImage is expected before the view is
        // attached.
        imageManager.start(this, path);
    }

    @Override
    protected void onDetachedFromWindow() {
        imageManager.destroy();
        super.onDetachedFromWindow();
        Log.e("detach", "离开屏幕");
    }

    /**
     * viewSize comes from the display metrics, not from the view's measured size. When neither a
     * permanent menu key nor a back key is reported, the navigation bar height is added, e.g.
     * 1080x2160 with a 126 px bar gives 1080x2286.
     */
    public void setImage(String path) {
        this.path = path;
        isRotate = General.getImageRotate(path);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        Resources resources = mContext.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);

        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if ( hasMenuKey || hasBackKey ) {
            viewSize.set(outMetrics.widthPixels, outMetrics.heightPixels);
        } else {
            viewSize.set(outMetrics.widthPixels, outMetrics.heightPixels + height);
        }

        imageManager.load(path, isRotate);
    }

    private String path;

    /**
     * Time of the last invalidation; volatile because notifyInvalidate checks for calls arriving
     * off the main thread.
     */
    private volatile long preInvalidateTime;
    /**
     * Pending posted invalidation; while it is non-null, further requests in notifyInvalidate are
     * dropped.
     */
    private volatile Runnable runnable;

    @Override
    protected void onUpdateWindow(Rect visiableRect) {
        preInvalidateTime = SystemClock.uptimeMillis();
        runnable = null;
        invalidate(getVisiableRect());
    }

    /**
     * Throttles redraws to one per LOOP_TIME: if the last one was 4 ms ago, a redraw is posted 6
     * ms later. Otherwise it invalidates at once on the main thread, or posts from any other
     * thread.
     */
    private void notifyInvalidate() {
        long deltaTime = SystemClock.uptimeMillis() - preInvalidateTime;
        if (runnable == null) {
            if (deltaTime < LOOP_TIME) {
                postDelayed(runnable = new Runnable() {
                    @Override
                    public void run() {
                        LargeImageView.this.preInvalidateTime = SystemClock.uptimeMillis();
                        LargeImageView.this.runnable=null;
                        LargeImageView.this.invalidate(getVisiableRect());
                    }
                }, LOOP_TIME - deltaTime);
            } else {
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    preInvalidateTime = SystemClock.uptimeMillis();
                    runnable = null;
                    invalidate(getVisiableRect());
                } else {
                    post(runnable = new Runnable() {
                        @Override
                        public void run() {
                            LargeImageView.this.preInvalidateTime = SystemClock.uptimeMillis();
                            LargeImageView.this.runnable=null;
                            invalidate(getVisiableRect());
                        }
                    });

                }
            }
        }
    }

    /**
     * Placeholder drawn while ImageManager has not loaded; built from the first draw block when
     * preLoad is set.
     */
    private Drawable drawable;


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before layout gives the view a width.
        if (getWidth() == 0)
            return;

        // The visible rect is replaced by the whole viewSize; it is swapped when rotated because
        // the blocks are drawn on a canvas turned 90 degrees.
        Rect visiableRect = getVisiableRect();

        //图片缩放旋转只对图片进行
        if (isRotate)
            visiableRect.set(0, 0, (int) viewSize.y, (int) viewSize.x);
        else
            visiableRect.set(0, 0, (int) viewSize.x, (int) viewSize.y);
        if (!imageManager.hasLoad()) {
            if (drawable != null) {
                int saveCount = canvas.save();
                drawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        } else {
            int saveCount = canvas.save();
            Rect imageRect = new Rect();
            // Screen to image pixels: add origin, then divide by scale. With scale 0.5 and
            // origin.x 100, screen left 0 becomes image left ceil(200) = 200.
            imageRect.left = (int) Math.ceil((visiableRect.left + origin.x) / scale);
            imageRect.top = (int) Math.ceil((visiableRect.top + origin.y) / scale);
            imageRect.right = (int) Math.ceil((visiableRect.right + origin.x) / scale);
            imageRect.bottom = (int) Math.ceil((visiableRect.bottom + origin.y) / scale);
            // 1/scale is the image-to-screen ratio passed along with the image-space rect; each
            // returned block carries its own image rect and source rect.
            List<ImageManager.DrawData> drawData = imageManager.getDrawData(1.0f / scale, imageRect);

            if (preLoad && drawable == null && drawData.size() != 0) {
                preLoad = false;
                drawable = new BitmapDrawable(drawData.get(0).bitmap);
            }
            // Translating by the view width and then rotating 90 degrees puts image x along screen
            // y and image y leftwards from the right edge.
            if (isRotate) {
                canvas.save();
                canvas.translate(viewSize.x, 0);
                canvas.rotate(90);
            }
            for (ImageManager.DrawData data : drawData) {
                Rect drawRect = data.imageRect;
                // Maps each block's image rect back to the screen by multiplying by scale and
                // subtracting origin, writing into the block's own rect. Right and bottom are
                // rounded up so neighbouring blocks meet without gaps.
                drawRect.left = (int) (drawRect.left * scale - origin.x);
                drawRect.top = (int) (drawRect.top * scale - origin.y);
                drawRect.right = (int) (Math.ceil(drawRect.right * scale) - origin.x);
                drawRect.bottom = (int) (Math.ceil(drawRect.bottom * scale) - origin.y);
                canvas.drawBitmap(data.bitmap, data.srcRect, drawRect, null);
            }

            // Pops the rotation save before restoreToCount drops the outer one.
            if (isRotate)
                canvas.restore();
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void onBlockImageLoadFinished() {
        // postInvalidate is used because this callback may arrive off the main thread.
        postInvalidate();
    }

    @Override
    public void onImageLoadFinished(int imageWidth, int imageHeight) {
        Log.e("load", "读取完成");
        initSize(imageWidth, imageHeight);
        setPreviewMode(false);

    }

    /**
     * Stores the size as it appears on screen, so width and height are swapped for rotated images.
     */
    private void initSize(int imageWidth, int imageHeight) {
        if (!isRotate)
            bitmapSize.set(imageWidth, imageHeight);
        else
            bitmapSize.set(imageHeight, imageWidth);
    }


    /**
     * offset is a screen-pixel move of the image, so origin moves the opposite way: dragging right
     * by 10 lowers origin.x by 10. When rotated, screen x feeds origin.y and screen y feeds
     * origin.x, matching the canvas rotation.
     */
    private void setImageTranslation(Vector2 offset) {
        if (isRotate) {
            origin.y += offset.x;
            origin.x -= offset.y;
        } else {
            origin.x -= offset.x;
            origin.y -= offset.y;
        }
    }

    /**
     * 设置缩放比例，缩放锚点恒为左上角
     */
    public void setImageScale(float scale) {
        this.scale = scale;
    }

    /**
     * Zooms about a screen point: touchPoint is where the image point under center would land with
     * origin reset and the new scale, and offset moves it back under center. Unrotated, scale 1 to
     * 2 with center x 100 and anchor 0 gives touchPoint x 200, offset -100, origin.x 100. With
     * isCorrect the result is hard-clamped to the bounds.
     */
    private void setImageScale(float scale, Vector2 center, boolean isCorrect) {
        Vector2 touchPoint = getImageTouchPoint(center, scale);
        resetImage();
        setImageScale(scale);
        offset.setX(center.x - touchPoint.x);
        offset.setY(center.y - touchPoint.y);

        if (isCorrect)
            boundaryCorrect(offset, 0);
        setImageTranslation(offset);
    }


    //reset the image translation
    private void resetImage() {
        origin.set(0, 0);
    }

    /**
     * 1 when height limits the fit (image centred horizontally), 0 when width limits it (centred
     * vertically); touchUp uses it to pick the limiting axis.
     */
    private int previewMode = 0;

    /**
     * isAnimate false: fit the whole image at once; true: animate back to the fitted preview
     */
    public void setPreviewMode(boolean isAnimate) {
        // The fit takes the smaller axis ratio: a 1080x2160 view and a 4000x3000 image give scaleX
        // 0.27 and scaleY 0.72. So scale is 0.27, mode 0, and the image is shifted down (2160 -
        // 810) / 2 = 675.
        if (!isAnimate) {
            float scaleX = viewSize.x / bitmapSize.x;
            float scaleY = viewSize.y / bitmapSize.y;
            scale = (scaleX > scaleY) ? scaleY : scaleX;
            resetImage();
            if (scaleY < scaleX) {
                previewMode = 1;
                if (isRotate) {
                    // The x term is negated because, when rotated, setImageTranslation adds
                    // offset.x to origin.y; origin thus gets the same negative shift as in the
                    // unrotated case.
                    setImageTranslation(new Vector2(-(viewSize.x - bitmapSize.x * scale) / 2, 0));
                } else {
                    setImageTranslation(new Vector2((viewSize.x - bitmapSize.x * scale) / 2, 0));
                }
            } else {
                previewMode = 0;
                setImageTranslation(new Vector2(0, (viewSize.y - bitmapSize.y * scale) / 2));
            }
            previewScale = scale;
            postInvalidate();
        } else {
            // Finds the centre of the image as it would be at previewScale from the current
            // corner, and aims to move it to the view centre while the scale animates to
            // previewScale over 300 ms.
            Vector2 anchor = getOriginPos();
            Vector2 centerPos = new Vector2();
            if (isRotate) {
                centerPos.x = anchor.x - bitmapSize.x * previewScale / 2;
                centerPos.y = anchor.y + bitmapSize.y * previewScale / 2;

            } else {
                centerPos.x = anchor.x + bitmapSize.x * previewScale / 2;
                centerPos.y = anchor.y + bitmapSize.y * previewScale / 2;
            }
            offset.set(viewSize.x / 2 - centerPos.x, viewSize.y / 2 - centerPos.y);
            scaleStart = scale;

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(scaleStart, previewScale);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The scale field still holds the previous frame's value, so percent is only
                    // this frame's share of the whole change. The translations add up over all
                    // frames to the full offset, so setImageScale must stay after this read.
                    // Equal scales leave percent 0: the image already sits at the fit.
                    float curScale = (float) animation.getAnimatedValue();
                    float percent = 0;
                    if (previewScale < scaleStart)
                        percent = (scale - curScale) / (scaleStart - previewScale);
                    else if (previewScale > scaleStart)
                        percent = (curScale - scale) / (previewScale - scaleStart);
                    setImageScale(curScale);
                    setImageTranslation(new Vector2(offset.x * percent, offset.y * percent));
                    postInvalidate();
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Screen position of the image's origin corner, which is the negated origin. When rotated,
     * that corner sits at the right edge, so x is viewSize.x + origin.y and y is -origin.x.
     */
    private Vector2 getOriginPos() {
        Vector2 XandY = new Vector2(-origin.x, -origin.y);
        if (isRotate) {
            XandY.set(viewSize.x + origin.y, -origin.x);
        }
        return XandY;
    }

    /**
     * 将屏幕坐标转换为图片在给定缩放比例下对应的点
     */
    public Vector2 getImageTouchPoint(Vector2 center, float scale) {
        Vector2 currentBitmapSize = new Vector2(bitmapSize.x * this.scale, bitmapSize.y * this.scale);
        float ratioX = 0, ratioY = 0;
        Vector2 anchor = getOriginPos();
        if (isRotate) {
            ratioX = (anchor.x - center.x) / currentBitmapSize.x;
            ratioY = (center.y - anchor.y) / currentBitmapSize.y;
        } else {
            ratioX = (center.x - anchor.x) / currentBitmapSize.x;
            ratioY = (center.y - anchor.y) / currentBitmapSize.y;
        }

        // Fractions are clamped to 0..1, so a touch outside the image snaps to its nearest edge.
        if (ratioX < 0) ratioX = 0;
        if (ratioY < 0) ratioY = 0;
        if (ratioY > 1) ratioY = 1;
        if (ratioX > 1) ratioX = 1;

        Vector2 touchPoint = new Vector2();
        touchPoint.x = bitmapSize.x * ratioX * scale;
        touchPoint.y = bitmapSize.y * ratioY * scale;
        if (isRotate)
            touchPoint.x = viewSize.x - touchPoint.x;
        return touchPoint;
    }

    /**
     * Changes offset in place so the moved image stays in bounds. An image larger than the view
     * cannot pull its edges inside it, and a smaller one is held centred. Margin 0 clamps hard,
     * and any other margin damps the move instead.
     */
    private void boundaryCorrect(Vector2 offset, final float margin) {
        final Vector2 XandY = getOriginPos();
        final Vector2 currentBitmapSize = new Vector2(bitmapSize.x * scale, bitmapSize.y * scale);
        // When rotated the corner is the image's right edge, so the width is subtracted to get its
        // left edge.
        if (isRotate)
            XandY.x -= currentBitmapSize.x;
        float xLeft, xRight, yTop, yBottom;
        if (currentBitmapSize.x >= viewSize.x) {
            xLeft = 0;
            xRight = -currentBitmapSize.x + viewSize.x;
        } else {
            xLeft = (viewSize.x - currentBitmapSize.x) / 2;
            xRight = viewSize.x - xLeft - currentBitmapSize.x;
        }
        if (currentBitmapSize.y >= viewSize.y) {
            yTop = 0;
            yBottom = -currentBitmapSize.y + viewSize.y;
        } else {
            yTop = (viewSize.y - currentBitmapSize.y) / 2;
            yBottom = viewSize.y - yTop - currentBitmapSize.y;
        }

        if (margin != 0) {
            float xOver = 0, yOver = 0;
            xOver = XandY.x + offset.x - xLeft;
            if (XandY.x + offset.x > xLeft) {
                // Rubber-band damping: the factor ((margin - over) / margin)^4 is 1 at the edge
                // and 0 at a full margin past it, and never above 1 further out. With margin 200 px
                // and over 100 px, the move is scaled by 0.0625.
                offset.setX((float) Math.min(Math.pow((margin - xOver) / margin, 4), 1) * offset.x);
            }
            xOver = xRight - XandY.x - offset.x;
            if (XandY.x + offset.x < xRight) {
                offset.setX((float) Math.min(Math.pow((margin - xOver) / margin, 4), 1) * offset.x);
            }
            yOver = XandY.y + offset.y - yTop;
            if (XandY.y + offset.y >= yTop) {
                offset.setY((float) Math.min(Math.pow((margin - yOver) / margin, 4), 1) * offset.y);
            }
            yOver = yBottom - XandY.y - offset.y;
            if (XandY.y + offset.y <= yBottom) {
                offset.setY((float) Math.min(Math.pow((margin - yOver) / margin, 4), 1) * offset.y);
            }
        } else {
            // Hard clamp: a 2160 px wide image in a 1080 px view gives xLeft 0 and xRight -1080.
            // With the left edge at -100 and offset 200, the offset becomes 100. A 540 px image
            // gives xLeft = xRight = 270, fixing it centred.
            if (XandY.x + offset.x > xLeft)
                offset.setX(xLeft - XandY.x);
            if (XandY.x + offset.x < xRight)
                offset.setX(xRight - XandY.x);
            if (XandY.y + offset.y >= yTop)
                offset.setY(yTop - XandY.y);
            if (XandY.y + offset.y <= yBottom)
                offset.setY(yBottom - XandY.y);
        }
    }

    /**
     * Fraction already applied by the drag-release animation; each frame applies only the
     * difference.
     */
    private float prePercent = 0;

    /**
     * Single-pointer downs within DoubleClickTimeSpace are a double tap. From Ordinary it animates
     * previewScale to 1 about the tap, with clamping and the animator's default duration; from any
     * other mode it animates back to the fitted preview. Other downs only record their time.
     */
    public void touchDown(MotionEvent event) {
        start.set(event.getRawX(), event.getRawY());

        //单指双击的判断
        if (event.getPointerCount() == 1)
            if (event.getEventTime() - lastClickTime < DoubleClickTimeSpace) {

                if (currentControlMode == ZoomMode.Ordinary) {
                    center.set(event.getRawX(), event.getRawY());
                    //放大到原图
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(previewScale, 1);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            setImageScale((float) animation.getAnimatedValue(), center, true);
                            postInvalidate();

                        }
                    });
                    valueAnimator.start();
                    postInvalidate();
                    currentControlMode = ZoomMode.ZoomIn;
                    callback.changeMode(ZoomMode.ZoomIn);
                } else {
                    center.set(event.getRawX(), event.getRawY());
                    setPreviewMode(true);
                    currentControlMode = ZoomMode.Ordinary;
                    callback.changeMode(ZoomMode.Ordinary);

                }
            } else
                lastClickTime = event.getEventTime();
    }

    public void touchPointerDown(MotionEvent event) {
        // Baseline spacing; touchMove starts a pinch once the spacing moves more than 50 px from
        // it.
        this.doubleFingerDistance = General.getDoubleFingerDistance(event);
    }

    /**
     * Turns a pinch into a drag with the remaining finger; twoFingerToOneFinger makes the next
     * move re-base start instead of jumping.
     */
    public void touchPointerUp(MotionEvent event) {
        if (currentControlMode == ZoomMode.TwoFingerZoomIn) {
            end.set(event.getRawX(), event.getRawY());
            start.set(end);
            currentControlMode = ZoomMode.Drag;
            twoFingerToOneFinger = true;
        }
    }

    /**
     * Ends a pinch or drag. When scale has fallen below previewScale (the per-axis products
     * compare just the scales), it animates back to the preview; otherwise it settles in ZoomIn.
     * After a pinch the bounds are hard-clamped at once; after a drag they are reached over 100
     * ms.
     */
    public void touchUp(MotionEvent event) {
        if (currentControlMode == ZoomMode.TwoFingerZoomIn) {
            relativeScale = 1f;
            if (previewMode == 0) {
                if (bitmapSize.x * scale < bitmapSize.x * previewScale) {
                    currentControlMode = ZoomMode.Ordinary;
                    callback.changeMode(ZoomMode.Ordinary);
                    setPreviewMode(true);
                    return;
                }
            } else if (previewMode == 1) {
                if (bitmapSize.y * scale < bitmapSize.y * previewScale) {
                    currentControlMode = ZoomMode.Ordinary;
                    callback.changeMode(ZoomMode.Ordinary);
                    setPreviewMode(true);
                    return;
                }
            }
            currentControlMode = ZoomMode.ZoomIn;
            callback.changeMode(ZoomMode.ZoomIn);

            // With a zero offset, boundaryCorrect returns only the move needed to bring the
            // current position back inside the bounds.
            offset.set(0, 0);
            boundaryCorrect(offset, 0);
            setImageTranslation(offset);
        }

        // The pinch branch above leaves the mode at ZoomIn, so this branch runs only for drags.
        if (currentControlMode == ZoomMode.Drag) {
            if (previewMode == 0) {
                if (bitmapSize.x * scale < bitmapSize.x * previewScale) {
                    currentControlMode = ZoomMode.Ordinary;
                    callback.changeMode(ZoomMode.Ordinary);
                    setPreviewMode(true);
                    return;
                }
            } else if (previewMode == 1) {
                if (bitmapSize.y * scale < bitmapSize.y * previewScale) {
                    currentControlMode = ZoomMode.Ordinary;
                    callback.changeMode(ZoomMode.Ordinary);
                    setPreviewMode(true);
                    return;
                }
            }
            offset.set(0, 0);
            boundaryCorrect(offset, 0);

            prePercent = 0;
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(100);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float percent = (float) animation.getAnimatedValue();
                    setImageTranslation(new Vector2(offset.x * ((percent - prePercent) / 1), offset.y * ((percent - prePercent) / 1)));
                    prePercent = percent;
                    postInvalidate();
                }
            });
            valueAnimator.start();
            currentControlMode = ZoomMode.ZoomIn;
            callback.changeMode(ZoomMode.ZoomIn);

        }
        // Makes the next pinch re-read its baseline spacing on its first two-finger move.
        isStartDoubleZoom = true;

    }


    /**
     * Mode values; the callback is only ever passed Ordinary or ZoomIn.
     */
    public class ZoomMode {
        public static final int Ordinary = 0;
        public static final int ZoomIn = 1;
        public static final int TwoFingerZoomIn = 2;
        public static final int TwoFingerZoomInStart = 3;
        public static final int Drag = 4;
    }

    private boolean preLoad = false;

    /**
     * Handles three cases in order: a pinch starting, a one-finger drag, and a pinch in progress.
     * Each calls setImageTranslation and postInvalidate itself.
     */
    public void touchMove(MotionEvent event) {
        if (twoFingerToOneFinger) {
            start.set(event.getRawX(), event.getRawY());
            twoFingerToOneFinger = false;
        }

        end.set(event.getRawX(), event.getRawY());

        // A pinch starts once spacing differs from the baseline by over 50 px; scaleStart captures
        // the scale that relativeScale multiplies.
        if (currentControlMode != ZoomMode.TwoFingerZoomIn && event.getPointerCount() == 2)
            if (Math.abs(General.getDoubleFingerDistance(event) - doubleFingerDistance) > 50) {
                center.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                start.set(center);
                scaleStart = scale;
                currentControlMode = ZoomMode.TwoFingerZoomIn;
                callback.changeMode(ZoomMode.ZoomIn);
                doubleFingerDistance = General.getDoubleFingerDistance(event);
            }
        //单指移动或用双指时变单指
        if ((General.getTwoPointDistance(start, end) > 60 && currentControlMode == ZoomMode.ZoomIn && event.getPointerCount() == 1) ||
                (currentControlMode == ZoomMode.Drag && event.getPointerCount() == 1)) {
            currentControlMode = ZoomMode.Drag;
            callback.changeMode(ZoomMode.ZoomIn);
            offset.set(end.x - start.x, end.y - start.y);
            if (Math.sqrt(offset.x * offset.x + offset.y * offset.y) > 200) {
                offset.set(0, 0);
                start.set(event.getRawX(), event.getRawY());
                end.set(start);
                currentControlMode = ZoomMode.ZoomIn;
            }
            // Rubber-band edges while dragging, with a margin of boundaryMargin dp in pixels.
            boundaryCorrect(offset, General.DPtoPx(mContext, boundaryMargin));
            setImageTranslation(offset);

            postInvalidate();
            start.set(end);
        }
        // Midpoint movement pans the image, and the ratio of spacings scales it about that
        // midpoint. Scale 1 with spacing from 300 to 900 would give 3; from scaleStart 2.5 a ratio
        // of 3 is cut to 2.4 so the scale stays at 6. There is no lower bound here; touchUp
        // handles zooming below the preview.
        if (currentControlMode == ZoomMode.TwoFingerZoomIn && event.getPointerCount() == 2) {
            if (isStartDoubleZoom) {
                doubleFingerDistance = General.getDoubleFingerDistance(event);
                isStartDoubleZoom = false;
            }
            relativeScale = General.getDoubleFingerDistance(event) / doubleFingerDistance;
            center.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
            end.set(center);
            offset.set(end.x - start.x, end.y - start.y);
            setImageTranslation(offset);
            if (scaleStart * relativeScale > maxScale) {
                relativeScale = maxScale / scaleStart;
            }
            setImageScale(scaleStart * relativeScale, center, false);
            postInvalidate();
            start.set(end);
        }
    }

    /**
     * Reports mode changes to the owner of the view.
     */
    public interface LargeImageViewCallBack {
        void changeMode(int mode);
    }
}
