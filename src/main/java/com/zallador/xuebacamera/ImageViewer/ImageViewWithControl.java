/*
 * Shows a bitmap in an ImageView whose image matrix carries all pan, zoom and 90° rotation, driven
 * by touch events that the owner passes to the public touch handlers. setImageBitmap must run
 * first: it sets the screen size, the bitmap size and the fit-to-screen scale, and builds the
 * matrix. The handlers share the matrix, the displayed size, a scratch offset, a focus point and a
 * ZoomMode state, which decides whether a move drags, pinches or is ignored. Double-tap zooms and
 * snap-backs are animated by ImageViewWithControlAnimation on a one-thread pool, whose per-step
 * messages reach a Handler that rescales or shifts the matrix. When an animation ends or a pinch
 * or drag first passes the fit scale, the owner is told through the callback's changeMode.
 */
package com.zallador.xuebacamera.ImageViewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zallador.xuebacamera.UI.ImageViewerActivity.General;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageViewWithControl extends ImageView {

    /**
     * scaleX and scaleY are the per-axis ratios of screen to bitmap, and scale is the smaller one,
     * so the whole image fits. With a 1080x2340 screen and a 4000x3000 bitmap: scaleX 0.27, scaleY
     * 0.78, scale 0.27.
     */
    private float scaleX , scaleY , scale;
    /**
     * Screen size in pixels from the display metrics, not the view's measured size; all bounds and
     * centring use it.
     */
    private Vector2 viewSize ;
    /**
     * Bitmap size in pixels, with width and height swapped when the image is shown rotated, so fit
     * and bound math work in screen axes.
     */
    private Vector2 bitmapSize;
    /**
     * currentBitmapSize is the on-screen size, bitmapSize times the matrix scale.
     * previousBitmapSize is the size a pinch is measured against. start and end are the last and
     * current touch points. offset is a scratch translation reused by most methods.
     */
    private Vector2 offset , start , end, currentBitmapSize , previousBitmapSize;
    /**
     * Focus point in screen coordinates that zooms keep fixed; setImageMultiple replaces it with
     * the reference it is given.
     */
    public Vector2 center;
    private Bitmap bitmap;
    private Matrix matrix;
    private Context context;
    /**
     * Becomes true once a zoom past the fit scale has reported a mode change; from then on the
     * pinch limit is maxScale instead of maxScale * 4.
     */
    private boolean isOriginImage = false;
    /**
     * While true every touch handler except touchPointerUp does nothing. Zoom animations set it
     * and leave it set; only setImageBitmap or the end of a pan animation clears it.
     */
    private boolean isAnim = false;
    private ExecutorService pool;
    /**
     * Holds one of the ZoomMode values; it decides what touchMove and touchUp do.
     */
    private int currentControlMode = ZoomMode.Ordinary;
    /**
     * True means the next pinch move takes the current finger distance as its new baseline.
     */
    private boolean isStartDoubleZoom = true;
    private float doubleFingerDistance = 0.0f;
    /**
     * Maximum gap in milliseconds between two single-finger downs for them to count as a double
     * tap, compared with MotionEvent event times.
     */
    long DoubleClickTimeSpace = 280;
    /**
     * Event time of the last single-finger down that did not complete a double tap.
     */
    long lastClickTime = 0;
    /**
     * Current finger distance divided by the baseline distance; 1 when no pinch is in progress.
     */
    private float relativeScale = 1.0f;
    /**
     * Set when one finger lifts out of a pinch, so the next move resets start and the drag does
     * not jump from the old pinch midpoint.
     */
    private boolean twoFingerToOneFinger = false;
    /**
     * Allowed range for the image's left and top edges, recomputed by each boundaryCorrect call.
     */
    float xLeft , xRight , yTop , yBottom ;
    public ImageViewWithControlCallback callback;
    private boolean mIsRotate;  // 是否需旋转
    private float maxScale = 4.0f;  // 图像放大倍率
    /**
     * Given in dp here; init converts it to pixels in place, so the conversion must happen only
     * once.
     */
    private int boundaryMargin = 80;  // 防出界最大宽度

    /**
     * States of the touch handling; the same values also serve as the mode argument of
     * setImageBitmap, setImageMultipleAnim and changeMode.
     */
    public class ZoomMode{
        public static final int Ordinary        = 0;  // 普通模式
        public static final int ZoomIn          = 1;  // 放大模式
        public static final int TwoFingerZoomIn = 2;  // 双指放大模式
        public static final int TwoFingerZoomInStart = 3;  // 双指放大模式开始
        public static final int Drag             = 4;  // 拖动模式
    }

    // 放大改变样式回调接口
    public interface ImageViewWithControlCallback {
        void changeMode(int mode, Vector2 center , boolean isRotate);  // 改变模式
    }

    public ImageViewWithControl(Context context) {
        super(context);
        init(context);
    }

    public ImageViewWithControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewWithControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each constructor routes here. MATRIX scale type is required, or setImageMatrix would have no
     * effect. The vectors are allocated once and then changed in place.
     */
    private void init(Context context){
        setScaleType(ScaleType.MATRIX);
        center = new Vector2(0,0);
        this.context = context;
        end  = new Vector2(0,0);
        start = new Vector2(0,0);
        offset  = new Vector2(0,0);
        viewSize    = new Vector2(0,0);
        bitmapSize = new Vector2(0,0);
        currentBitmapSize = new Vector2(0,0);
        previousBitmapSize = new Vector2(0,0);
        boundaryMargin=General.DPtoPx(context,boundaryMargin);  //防出界最大宽度
        matrix = new Matrix();
    }

    // 设置bitmap并适应屏幕
    public void setImageBitmap(Bitmap bm,Vector2 center, int mode ,ImageViewWithControlCallback callback,boolean isRotate){
        // Must be called before any touch or animation method, because it fills viewSize,
        // bitmapSize and scale, which all of them divide by or compare against.
        this.callback = callback;
        mIsRotate = isRotate;  //旋转
        bitmap = bm;
        isAnim = false;
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        //是否存在导航栏高度
        Resources resources = context.getResources();
        // When the device has neither a menu key nor a back key, the navigation bar height is
        // added to the display height, giving the full screen height; e.g. 2160 + 126 = 2286.
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if(hasMenuKey || hasBackKey){
            viewSize.set(outMetrics.widthPixels, outMetrics.heightPixels);
        }else{
            viewSize.set(outMetrics.widthPixels, outMetrics.heightPixels + height);
        }
        if (!isRotate){  //宽高比
            bitmapSize.set(bitmap.getWidth(), bitmap.getHeight());
        }else{
            bitmapSize.set(bitmap.getHeight(), bitmap.getWidth());
        }
        // 放大倍率计算
        scaleX = viewSize.x / bitmapSize.x;
        scaleY = viewSize.y / bitmapSize.y;
        scale = (scaleX > scaleY) ? scaleY : scaleX;

        switch (mode){
            case ZoomMode.Ordinary:  // 普通模式
                super.setImageBitmap(bm);
                // Ratio of the current on-screen width to the new bitmap's width, so a bitmap of a
                // different pixel size keeps the same on-screen size. If a 1000-px-wide image
                // shows at 4000 px and a 4000-px version arrives, multiple0 is 1.
                float multiple0 = currentBitmapSize.x / bitmapSize.x;
                // Needs the old matrix translation, so it must run before matrix.reset.
                Vector2 touchPoint0 = convertScreenPointToImagePoint(center, multiple0);
                matrix.reset();
                matrix.setScale(multiple0,multiple0);
                currentBitmapSize.set(bitmapSize.x*multiple0 , bitmapSize.y*multiple0);
                //判断是否越界
                boundaryCorrect(offset);
                if (isRotate){
                    // Rotating 90° about the origin puts the image left of x = 0; moving it by the
                    // screen width puts its right edge at the screen's right edge. The rotated
                    // branch of convertScreenPointToImagePoint assumes this placement.
                    matrix.postRotate(90);
                    offset.set(viewSize.x, 0);
                    matrix.postTranslate(offset.x,offset.y);
                }
                // touchPoint is where the image point under center would land with no translation
                // at the new scale, so this offset puts that point back under center.
                offset.set(center.x-touchPoint0.x, center.y-touchPoint0.y);
                matrix.postTranslate(offset.x,offset.y);
                isOriginImage = true;
                currentControlMode = ZoomMode.ZoomIn;
                setImageMatrix(matrix);
                break;
            // Resets to the fit scale and centres the image; state becomes Ordinary. Example:
            // 1080x810 on a 1080x2340 screen gives offset (0, 765).
            case ZoomMode.ZoomIn:  // 放大模式
                super.setImageBitmap(bm);
                matrix.reset();
                currentControlMode = ZoomMode.Ordinary;
                currentBitmapSize.set(scale * bitmapSize.x, scale * bitmapSize.y);
                previousBitmapSize.set(currentBitmapSize);
                matrix.setScale(scale, scale);
                isOriginImage = false;
                if (isRotate){
                    matrix.postRotate(90.0f);
                    // Here the rotated image is moved by its own on-screen width, so its left edge
                    // sits at 0 before the centring offset is added.
                    offset.set(currentBitmapSize.x , 0);
                    matrix.postTranslate(offset.x, offset.y);
                }
                offset.set((viewSize.x - currentBitmapSize.x) / 2, (viewSize.y - currentBitmapSize.y) / 2);
                matrix.postTranslate(offset.x, offset.y);
                setImageMatrix(matrix);
                break;
            // Same as the Ordinary case, keeping the on-screen size and the point under center,
            // but without a bounds check and leaving isOriginImage as it is.
            case ZoomMode.TwoFingerZoomIn:  // 双指放大模式
                currentControlMode = ZoomMode.ZoomIn;
                super.setImageBitmap(bitmap);
                float multiple2 = currentBitmapSize.x / bitmapSize.x;
                Vector2 touchPoint2 = convertScreenPointToImagePoint(center, multiple2);
                matrix.reset();
                matrix.setScale(multiple2,multiple2);
                if (isRotate){
                    matrix.postRotate(90);
                    offset.set(viewSize.x, 0);
                    matrix.postTranslate(offset.x,offset.y);
                }
                currentBitmapSize.set(bitmapSize.x * multiple2, bitmapSize.y * multiple2);
                offset.set(center.x - touchPoint2.x, center.y - touchPoint2.y);
                matrix.postTranslate(offset.x, offset.y);
                setImageMatrix(matrix);
                break;
        }

    }

    // 设置放大动画
    public void setImageMultipleAnim(float multiple , final Vector2 center ,final int mode){
        // isAnim blocks touches until setImageBitmap runs again. middlePos is the middle of the
        // displayed image in screen coordinates; when rotated, the matrix x translation is the
        // right edge, so the width is subtracted.
        isAnim = true;
        final Vector2 middlePos = new Vector2();
        Vector2 originPos = getMatrixTranslation(matrix);
        if (!mIsRotate){
            middlePos.set(currentBitmapSize.x/2 + originPos.x ,currentBitmapSize.y/2 + originPos.y);
        }else{
            middlePos.set(currentBitmapSize.x/2 + originPos.x - currentBitmapSize.x ,currentBitmapSize.y/2 + originPos.y);
        }
        // A Handler made without a Looper binds to the calling thread's looper, so the steps
        // posted from the pool thread change the matrix on the thread that started the animation.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each step message carries the scale for that step as a Float. The snap-back from
                // a pinch applies it without bounds and then shifts the image by one hundredth of
                // the gap between its middle and the screen middle, measured before that step's
                // rescale.
                if (msg.what == 0) {
                    if(mode!=ZoomMode.TwoFingerZoomIn){
                        setImageMultiple((Float) msg.obj , center, true);
                    }else{
                        Vector2 originPos = getMatrixTranslation(matrix);
                        if (!mIsRotate){
                            middlePos.set(currentBitmapSize.x/2 + originPos.x ,currentBitmapSize.y/2 + originPos.y);
                        }else{
                            middlePos.set(currentBitmapSize.x/2 + originPos.x - currentBitmapSize.x ,currentBitmapSize.y/2 + originPos.y);
                        }
                        setImageMultiple((Float) msg.obj , center, false);
                        setImageTranslation(new Vector2((viewSize.x/2 - middlePos.x)/100 , (viewSize.y/2 - middlePos.y)/100));

                    }
                }
                else
                {
                    // The final message: a zoom-in from the fit scale moves to ZoomIn, and every
                    // other zoom to Ordinary; either way the owner is told through the callback.
                    if (mode==ZoomMode.Ordinary)
                    {
                        currentControlMode = ZoomMode.ZoomIn;
                        callback.changeMode(ZoomMode.ZoomIn,center,mIsRotate);
                    }
                    else
                    {
                        currentControlMode = ZoomMode.Ordinary;
                        callback.changeMode(ZoomMode.Ordinary,center,mIsRotate);
                    }
                }
            }
        };
        ImageViewWithControlAnimation animations;
        // Zoom-in goes from the fit scale to multiple, e.g. 0.27 to 4 in 100 steps: step 1 is
        // 0.3073 and step 100 is 4. The other modes go from the current scale back to the fit
        // scale, and multiple is not used.
        if (mode==ZoomMode.Ordinary)
        {
            animations = new ImageViewWithControlAnimation(scale , multiple , center , 100 , handler);
        }else if (mode==ZoomMode.ZoomIn){
            animations = new ImageViewWithControlAnimation(currentBitmapSize.x/bitmapSize.x , scale , center , 100 , handler);
        }else{
            animations = new ImageViewWithControlAnimation(currentBitmapSize.x/bitmapSize.x , scale , center , 100 , handler);
        }

        // With one worker thread, an animation started while another runs waits until the first
        // has finished.
        getThreadPool().execute(animations);

    }

    // 设置位置动画
    public void setImageTranslationAnim(final Vector2 offset){
        // start and end are both 0, so every one of the 60 steps carries 1/60. Each step moves
        // offset/60 and together they make up the whole offset: (120, -60) moves 2 and -1 px per
        // step.
        isAnim = true;
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    setImageTranslation(new Vector2(offset.x * (float)msg.obj , offset.y* (float)msg.obj));
                }
                else
                {
                    // Only the end of a pan animation clears isAnim and returns to ZoomIn.
                    currentControlMode =  ZoomMode.ZoomIn;
                    isAnim = false;
                }
            }
        };
        ImageViewWithControlAnimation animations
                = new ImageViewWithControlAnimation (0, 0 , center , 60 , handler);
        getThreadPool().execute(animations);

    }

    // 位置平移
    public void setImageTranslation(Vector2 offset){
        // postTranslate adds to the existing matrix, so the shifts add up and are not absolute
        // positions.
        matrix.postTranslate(offset.x, offset.y);
        setImageMatrix(matrix);
    }

    // 设置放大倍率
    public void setImageMultiple(float multiple , Vector2 center , boolean isCorrectBoundary){
        // multiple is an absolute scale relative to bitmap pixels, not a factor on the current
        // zoom. The image point under center stays in place.
        this.center = center;
        Vector2 touchPoint = convertScreenPointToImagePoint(center, multiple);
        matrix.reset();
        matrix.setScale(multiple,multiple);
        offset.set(0,0);
        currentBitmapSize.set(bitmapSize.x * multiple , bitmapSize.y * multiple);
        // Updating previousBitmapSize makes the next pinch start from this size.
        previousBitmapSize.set(currentBitmapSize);
        if (mIsRotate){
            matrix.postRotate(90.0f);
            offset.set(viewSize.x, 0);
            matrix.postTranslate(offset.x , offset.y);
        }
        offset.set(center.x - touchPoint.x , center.y - touchPoint.y);
        //是否判断边界
        if (isCorrectBoundary)
            boundaryCorrect(offset);
        matrix.postTranslate(offset.x, offset.y);
        setImageMatrix(matrix);
    }

    // 双指放大
    public void zoomChangeSize() {
        // 放大倍率计算
        float tempScale =(previousBitmapSize.x / bitmapSize.x) ;
        float multiple = relativeScale * tempScale;
        if ((multiple > this.maxScale) && isOriginImage){
            multiple = this.maxScale;
        }
        if ((multiple > this.maxScale * 4) && !isOriginImage){
            multiple = this.maxScale * 4;
        }
        Vector2 touchPoint = convertScreenPointToImagePoint(center, multiple);
        matrix.reset();
        matrix.setScale(multiple,multiple);
        currentBitmapSize.set(bitmapSize.x * multiple , bitmapSize.y * multiple);
        if (mIsRotate){
            matrix.postRotate(90.0f);
            offset.set(viewSize.x, 0);
            matrix.postTranslate(offset.x , offset.y);
        }
        offset.set(center.x - touchPoint.x , center.y - touchPoint.y);
        matrix.postTranslate(offset.x, offset.y);
        setImageMatrix(matrix);
    }

    //获取mMatrix的X轴和Y轴偏移量
    public Vector2 getMatrixTranslation(Matrix mMatrix){
        // Indices 2 and 5 of the 3x3 matrix values are the x and y translation. With rotation, x
        // is the image's right edge.
        float[] values = new float[9];
        mMatrix.getValues(values);
        Vector2 currentTranslation = new Vector2();
        currentTranslation.x = values[2];
        currentTranslation.y = values[5];
        return currentTranslation;
    }

    //屏幕实际位置坐标换算为图片上的坐标
    public Vector2 convertScreenPointToImagePoint(Vector2 center ,float multiple){
        // Finds where the image point under center would lie, relative to zero translation, at
        // scale multiple. With origin (100, 200), display 2000x1500, center (1100, 950) and a
        // 1000x750 bitmap at multiple 2, both fractions are 0.5 and the result is (1000, 750), so
        // center minus it gives back (100, 200).
        Vector2 point = new Vector2();
        Vector2 origin = getMatrixTranslation(matrix);
        if (!mIsRotate){
            float xPercent = (center.x - origin.x) / currentBitmapSize.x;
            float yPercent = (center.y - origin.y) / currentBitmapSize.y;
            point.x = xPercent * multiple * bitmapSize.x;
            point.y = yPercent * multiple * bitmapSize.y;
        }else{
            // When rotated, the fraction is measured leftward from the right edge, and the result
            // is expressed from viewSize.x to match the screen-width shift applied before the
            // offset.
            float xPercent = (origin.x - center.x) / currentBitmapSize.x;
            float yPercent = (center.y - origin.y) / currentBitmapSize.y;
            point.x = viewSize.x - xPercent * multiple * bitmapSize.x;
            point.y = yPercent * multiple *bitmapSize.y;
        }
        return point;
    }

    //可越界距离，越边界按平方函数衰减
    public void boundaryCorrect(Vector2 offset, float margin){
        // Soft limit for dragging. Overshoot past a bound scales the step by ((margin - over) /
        // margin)², at most 1. With margin 80 and 40 px over, the factor is 0.25.
        Vector2 XandY = getMatrixTranslation(matrix);
        // Bounds for the left edge: an image wider than the screen may range from 0 down to screen
        // minus width, e.g. 0 to -920 for 2000 px on 1080. A narrower one has both bounds at the
        // centred position.
        if (currentBitmapSize.x >= viewSize.x){
            xLeft = 0;
            xRight= -currentBitmapSize.x + viewSize.x ;
        }else{
            xLeft = (viewSize.x - currentBitmapSize.x) / 2;
            xRight= viewSize.x - xLeft - currentBitmapSize.x;
        }
        if (currentBitmapSize.y >= viewSize.y){
            yTop = 0;
            yBottom= -currentBitmapSize.y + viewSize.y ;
        }else{
            yTop = (viewSize.y - currentBitmapSize.y) / 2;
            yBottom= viewSize.y - yTop - currentBitmapSize.y;
        }
        // With rotation the x translation is the right edge; subtracting the width gives the left
        // edge the bounds describe.
        if (mIsRotate){
            XandY.x -= currentBitmapSize.x;
        }
        //X正方向
        float xOver = XandY.x + offset.x - xLeft;
        // The damping applies only to a step that would end past a bound, and scales that step by
        // the squared factor.
        if (XandY.x + offset.x > xLeft){
            offset.setX((float)Math.min(Math.pow((margin-xOver)/margin,2),1)*offset.x);
        }
        //X反方向;
        xOver = xRight - XandY.x - offset.x;
        if (XandY.x + offset.x < xRight){
            offset.setX((float)Math.min(Math.pow((margin-xOver)/margin,2),1)*offset.x);
        }
        //Y反方向
        float yOver = XandY.y + offset.y - yTop;
        if (XandY.y + offset.y >= yTop){
            offset.setY((float)Math.min(Math.pow((margin-yOver)/margin,2),1)*offset.y);
        }
        //Y正方向
        yOver = yBottom - XandY.y - offset.y;
        if (XandY.y + offset.y <= yBottom){
            offset.setY((float)Math.min(Math.pow((margin-yOver)/margin,2),1)*offset.y);
        }
    }

    // 边界修正
    public void boundaryCorrect(Vector2 offset){
        // Changes offset so the resulting edges stay within the bounds. With x at -50, a step of
        // +80 and xLeft 0, the step becomes 50. Called with (0, 0), it gives the shift needed to
        // bring the image back inside, which touchUp animates.
        Vector2 XandY = getMatrixTranslation(matrix);
        if (currentBitmapSize.x >= viewSize.x){
            xLeft = 0;
            xRight= -currentBitmapSize.x + viewSize.x ;
        }else{
            xLeft = (viewSize.x - currentBitmapSize.x) / 2;
            xRight= xLeft ;
        }
        if (currentBitmapSize.y >= viewSize.y){
            yTop = 0;
            yBottom= -currentBitmapSize.y + viewSize.y ;
        }else{
            yTop = (viewSize.y - currentBitmapSize.y) / 2;
            yBottom= yTop;
        }
        if (mIsRotate){
            XandY.x -= currentBitmapSize.x;
        }
        //X正方向
        if (XandY.x + offset.x > xLeft)
            offset.setX(xLeft - XandY.x);
        //X反方向;
        if (XandY.x + offset.x < xRight)
            offset.setX(xRight - XandY.x);
        //Y反方向
        if (XandY.y + offset.y >= yTop)
            offset.setY(yTop - XandY.y);
        //Y正方向
        if (XandY.y + offset.y <= yBottom)
            offset.setY(yBottom - XandY.y);

    }

    /**
     * Uses raw screen coordinates, the same frame as viewSize. A second single-finger down within
     * 280 ms zooms to scale 4 about the tap when at the fit scale, and otherwise returns to the
     * fit scale.
     */
    public void touchDown(MotionEvent event){  //按下屏幕
        if (!isAnim){
            start.set(event.getRawX(), event.getRawY());
            if (event.getPointerCount() == 1) {
                if (event.getEventTime() - lastClickTime < DoubleClickTimeSpace){
                    if (currentControlMode == ZoomMode.Ordinary)
                    {
                        //双击变大比例
                        center.set(event.getRawX() , event.getRawY());
                        setImageMultipleAnim(4f , center , ZoomMode.Ordinary);
                    }
                    else
                    {
                        //双击变小至原始比例
                        center.set(event.getRawX() , event.getRawY());
                        setImageMultipleAnim(4f , center , ZoomMode.ZoomIn);
                    }
                }else{
                    // Only a down that is not a double tap stores its time, so the second tap of a
                    // pair does not start another pair.
                    lastClickTime = event.getEventTime(); // 记录单击时间
                }
            }
        }
    }

    /**
     * The baseline distance for a pinch is taken when the extra finger goes down.
     */
    public void touchPointerDown(MotionEvent event){  //多指按下屏幕
        if (!isAnim){
            doubleFingerDistance = General.getDoubleFingerDistance(event);
        }
    }

    /**
     * Lifting one finger of a pinch turns the rest of the gesture into a drag, with the current
     * size as the base for any later pinch.
     */
    public void touchPointerUp(MotionEvent event){  //多指抬起
        if (currentControlMode == ZoomMode.TwoFingerZoomIn){
            relativeScale = 1f;
            previousBitmapSize.set(currentBitmapSize);
            currentControlMode = ZoomMode.Drag;
            twoFingerToOneFinger = true;
        }
    }

    public void touchUp(MotionEvent event){
        if (!isAnim){
            // At the end of a pinch, a size below the fit scale animates back to it; the return
            // skips the reset of isStartDoubleZoom below.
            if (currentControlMode == ZoomMode.TwoFingerZoomIn){
                // whenever finger goes up, isStartDoubleZoom becomes true.
                relativeScale = 1f;
                if (currentBitmapSize.x < bitmapSize.x *scale){
                    currentControlMode = ZoomMode.Ordinary;
                    setImageMultipleAnim(scale , center , ZoomMode.TwoFingerZoomIn);
                    return;
                }else{
                    // The first time the image passes the fit scale, the owner is told so it can
                    // respond; from then on the pinch cap drops from 16 to 4.
                    if (!isOriginImage) {
                        callback.changeMode(ZoomMode.TwoFingerZoomIn, center,mIsRotate);
                        Log.e("双指缩放模式首次离开屏幕", "加载原图");
                        isOriginImage = true;
                    }
                    currentControlMode = ZoomMode.ZoomIn;
                    previousBitmapSize.set(currentBitmapSize);
                    // A zero offset passed through the hard clamp becomes the shift back inside
                    // the bounds, which is then animated over 60 steps.
                    offset.set(0 , 0);
                    boundaryCorrect(offset);
                    setImageTranslationAnim(offset);
                }
            }
            // The pinch branch has either returned or set ZoomIn, so this branch runs only for a
            // drag.
            if (currentControlMode == ZoomMode.Drag){
                if (currentBitmapSize.x < bitmapSize.x *scale){
                    currentControlMode = ZoomMode.Ordinary;
                    setImageMultipleAnim(scale , center , ZoomMode.TwoFingerZoomIn);
                    return;
                }else{
                    if (!isOriginImage) {
                        callback.changeMode(ZoomMode.ZoomIn, center,mIsRotate);
                        Log.e("拖动缩放模式首次离开屏幕", "加载原图");
                        isOriginImage = true;
                    }
                    offset.set(0 , 0);
                    boundaryCorrect(offset);
                    setImageTranslationAnim(offset);
                    currentControlMode = ZoomMode.ZoomIn;
                }
            }
            isStartDoubleZoom = true;
        }
    }

    public void touchMove(MotionEvent event){
        if (!isAnim){
            // After a pinch, the first one-finger move becomes the new start, so that move shifts
            // nothing instead of jumping from the pinch midpoint.
            if (twoFingerToOneFinger){
                start.set(event.getRawX(), event.getRawY());
                twoFingerToOneFinger = false;
            }
            end.set(event.getRawX(), event.getRawY());
            //第一次双指移动
            if (currentControlMode != ZoomMode.TwoFingerZoomIn && event.getPointerCount() == 2) {
                if (Math.abs(General.getDoubleFingerDistance(event) - doubleFingerDistance) > 50){
                    center.set((event.getX(0) + event.getX(1)) / 2 , (event.getY(0) + event.getY(1)) / 2);
                    start.set(center);
                    callback.changeMode(ZoomMode.TwoFingerZoomInStart,center,mIsRotate);
                    currentControlMode = ZoomMode.TwoFingerZoomIn;
                    doubleFingerDistance = General.getDoubleFingerDistance(event);
                }
            }
            // Dragging starts in ZoomIn once one finger has moved more than 60 px from start, and
            // then goes on every move while in Drag. At the fit scale (Ordinary) a single finger
            // does not pan.
            if (((General.getTwoPointDistance(start, end) > 60) &&
                    (currentControlMode == ZoomMode.ZoomIn) &&
                    (event.getPointerCount() == 1)) || (currentControlMode == ZoomMode.Drag)){
                // ontouchMove mode = Drag.
                // 当改为放大模式时，图像有可能越界。所以，在平移图像前先判断需不需要修正
                Log.e("mode", "放大拖动模式");
                currentControlMode = ZoomMode.Drag;
                getMatrixTranslation(matrix);
                offset.set(end.x - start.x , end.y - start.y);
                //校正边界
                boundaryCorrect(offset,boundaryMargin);
                matrix.postTranslate(offset.x, offset.y);
                setImageMatrix(matrix);
                // Moving start to the current point makes each move apply only its own delta.
                start.set(end);
            }
            // Each pinch move first pans by the midpoint's movement, then rescales about the new
            // midpoint.
            if ((currentControlMode == ZoomMode.TwoFingerZoomIn) && (event.getPointerCount() == 2)){
                // mode = TwoFingerZoomIn
                Log.e("mode" , "双指缩放模式");
                if (isStartDoubleZoom){
                    doubleFingerDistance = General.getDoubleFingerDistance(event);
                    isStartDoubleZoom = false;
                }
                // The baseline stays fixed for the whole pinch, so with the fixed
                // previousBitmapSize this gives an absolute scale: 400 px at the start and 600 now
                // is 1.5.
                relativeScale = General.getDoubleFingerDistance(event) / doubleFingerDistance;
                center.set((event.getX(0) + event.getX(1)) / 2 , (event.getY(0) + event.getY(1)) / 2);
                end.set(center);
                offset.set(end.x - start.x , end.y - start.y);
                matrix.postTranslate(offset.x, offset.y);
                setImageMatrix(matrix);
                start.set(end);
                zoomChangeSize();
            }

        }
    }

    public ExecutorService getThreadPool() { //创建线程池

        // Lazily created, and again after a detach. The lock is class-wide, shared with any other
        // code locking on ExecutorService.class.
        if (pool == null) {
            synchronized(ExecutorService.class) {
                if (pool == null) {
                    // A single worker, so animations run one after another in the order they were
                    // started.
                    pool = Executors.newFixedThreadPool(1);
                }
            }
        }
        return pool;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pool's thread ends with the view; getThreadPool makes a new one once it is back.
        if (pool != null) {
            pool.shutdown();
            pool = null;
        }
    }

}
