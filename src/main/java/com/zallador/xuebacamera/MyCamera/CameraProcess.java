/*
 * Drives an Android camera tied to a SurfaceHolder. The surface callbacks open the camera, set
 * JPEG output, a fixed 1280x720 preview and the largest near-16:9 picture size, start the preview,
 * and release the camera when the surface goes. A photo is taken either at once through takePhoto
 * or after a focus through onAutoFocus; both set a JPEG rotation from the screen orientation and
 * hand the bytes to the jpeg callback. That callback restarts the preview and writes the file on a
 * new thread, then reports the path through the handler to the PicSavedCallback and records
 * subject and time in the photo database. stopCamera and startCamera close and reopen the camera
 * while the surface stays alive.
 */
package com.zallador.xuebacamera.MyCamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.zallador.xuebacamera.Database.PhotoDBManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraProcess implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

    /**
     * Message code posted to the handler once a photo file is written.
     */
    private static final int PIC_SAVED_OK = 0;//拍照成功的标识量

    /**
     * Null while the camera is closed; autoFocus, takePhoto, the zoom and exposure setters all
     * need it open.
     */
    private Camera camera;
    /**
     * Cached copy of the camera's parameters: each setter edits it and pushes the whole set with
     * setParameters, and the exposure getters read from it rather than from the camera.
     */
    private Camera.Parameters parameters;
    private PicSavedCallback picSavedCallback;//自定义的接口回调
    /**
     * Kept from surfaceCreated so startCamera can attach a reopened camera to the same surface.
     */
    private SurfaceHolder mHolder;
    private PhotoDBManager photoDBManager;
    private Context mContext;
    private ScreenSwitchUtils screenSwitchInstance;

    public boolean isTakingPhoto = false;
    private String subject;//当前题目名称
    private String subjectPath;//当前图片存储路径

    private boolean rotateFlag = false;//判断是否进行角度旋转
    private boolean destroyBySurfaceView = false;//surfaceView是否已销毁

    /**
     * Static so other classes can read it; PDFCreator sizes its pages from it, so it stays null
     * until the first surfaceChanged or startCamera.
     */
    public static Camera.Size PictureSize;


    public CameraProcess(Context context) {
        photoDBManager = PhotoDBManager.getInstance(context);
        mContext = context;
        screenSwitchInstance = ScreenSwitchUtils.init(mContext);
    }

    /**
     * 设置surfaceView持有者对象
     * 创建相机对象并设置surfaceView
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("camera", "surfaceCreated");
        mHolder = holder;
        // Guarded so a surface created again while the camera is still open does not open it a
        // second time. Camera.open() takes the first back-facing camera, and display orientation
        // 90 shows the preview upright in portrait.
        if (camera == null) {
            camera = Camera.open();
            parameters = camera.getParameters();
            try {
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(90);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.e("camera", "相机创建");
        }
    }

    /**
     * 改变相机参数配置并开始预览
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("camera", "surfaceChanged");
        // Runs after surfaceCreated has filled parameters; the preview size is fixed at 1280x720
        // whatever width and height the surface reports.
        parameters.setPictureFormat(PixelFormat.JPEG);
        parameters.setPreviewSize(1280, 720);
        parameters.setAutoExposureLock(false);//自动曝光锁
        parameters.setJpegQuality(100);
        //设置照片的最大分辨率
        PictureSize = getMaxPictureSize(parameters);
        parameters.setPictureSize(PictureSize.width, PictureSize.height);

        camera.setParameters(parameters);
        camera.startPreview();
        Log.e("camera", "相机预览");
        destroyBySurfaceView = false;//销毁标志改为false
    }

    /**
     * 停止预览并释放相机资源
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("camera", "surfaceDestroyed");
        if (camera != null) {
            Log.e("camera", "相机关闭");
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Set whenever the surface goes, even when stopCamera closed the camera before; startCamera
        // will not reopen until surfaceChanged clears it.
        destroyBySurfaceView = true;//销毁标志改为true
    }


    /**
     * 触发相机聚焦时的回调函数，以实现聚焦不拍照功能以及自定义回调
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // setCallback must have run before any focus, since every focus result is passed on.
        picSavedCallback.onFocus(success);//执行回调，传递自动聚焦结果
        // Only a focus with isTakingPhoto set goes on to capture; autoFocus clears the flag, so
        // its focus ends here.
        if (isTakingPhoto) {
            if (!screenSwitchInstance.isPortrait()) {
                Log.e("direction", "横屏拍照");
                rotateFlag = false;
                parameters.setRotation(0);
            } else {
                Log.e("direction", "竖屏拍照");
                rotateFlag = false;
                // The rotation is the orientation written into the JPEG: 0 in landscape, 90 in
                // portrait.
                parameters.setRotation(90);
            }
            camera.setParameters(parameters);
            camera.takePicture(null, null, jpeg);
        }
    }

    /**
     * 自动聚焦但不拍照
     */
    public void autoFocus() {
        isTakingPhoto = false;
        camera.autoFocus(this);
    }

    /**
     * 拍照成功的回调函数，用来产生图片，及向主Activity通知图片产生消息
     */
    protected Camera.PictureCallback jpeg = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The preview stops after takePicture, so it is restarted before the slower file work.
            camera.startPreview();

            final Long currentTime = System.currentTimeMillis();
            // subjectPath is used as a plain prefix, so it must end with a separator: with
            // "/x/math/" and time 1234 the file is /x/math/1234.jpg.
            final String picPath = subjectPath + currentTime + ".jpg";
            final File file = new File(picPath);

            final byte[] finalBuffer = data;
            // Copied so the worker thread keeps this photo's subject even if takePhoto changes the
            // field in the meantime.
            final String picSubject = subject;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(finalBuffer, 0, finalBuffer.length);
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(finalBuffer);
                        } finally {
                            fos.close();
                        }
                        bitmap.recycle();
                        Message message = new Message();
                        message.obj = picPath;
                        message.what = PIC_SAVED_OK;
                        // The message is posted before the database insert, so the listener can
                        // hear of the file before its row exists. On an IO failure neither the
                        // message nor the row is produced.
                        handler.sendMessage(message);
                        putDataIntoDB(picSubject, currentTime, null);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    };

    /**
     * 拍照函数
     *
     * @param subject     想要保存题目
     * @param subjectPath 题目存放路径
     */
    public void takePhoto(String subject, String subjectPath) {
        // Kept in fields because the picture callback reads them later.
        this.subject = subject;
        this.subjectPath = subjectPath;
        // Captures at once, without focusing; the rotation choice is the same as in onAutoFocus.
        if (!screenSwitchInstance.isPortrait()) {
            Log.e("direction", "横屏拍照");
            rotateFlag = false;
            parameters.setRotation(0);
        } else {
            Log.e("direction", "竖屏拍照");
            rotateFlag = false;
            parameters.setRotation(90);
        }
        camera.setParameters(parameters);
        camera.takePicture(null, null, jpeg);
    }

    public void setCallback(PicSavedCallback callback) {
        picSavedCallback = callback;
    }

    /*
    曝光调节函数
     */
    public void setExposureCompensation(int exposureCompensation) {
        // Takes effect at once; the value is expected to lie between getMinExposureCompensation
        // and getMaxExposureCompensation.
        parameters.setExposureCompensation(exposureCompensation);
        camera.setParameters(parameters);
    }

    /*
    获取当前曝光补偿
     */
    public int getExposureCompensation() {
        // Read from the cached parameters, so it gives the last value set through this class.
        return parameters.getExposureCompensation();
    }

    /*
   获取最大曝光补偿
    */
    public int getMaxExposureCompensation() {
        return parameters.getMaxExposureCompensation();
    }

    /*
   获取最小曝光补偿
    */
    public int getMinExposureCompensation() {
        return parameters.getMinExposureCompensation();
    }

    /**
     * 当拍照成功时候，处理主线程消息的方法
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler was built with no looper argument, so it runs on the looper of the
            // thread that created this object, and onPicSaved runs there rather than on the saving
            // thread.
            switch (msg.what) {
                case PIC_SAVED_OK:
                    picSavedCallback.onPicSaved((String) msg.obj);//执行回调
                    break;
            }
        }
    };


    /**
     * 保存图片名称到数据库
     * @param subject
     * @param time
     * @param note
     */
    public void putDataIntoDB(String subject, Long time, String note) {
        // The time is stored as its decimal string, and a null note becomes an empty one.
        if (note == null)
            photoDBManager.insertData(subject, time + "", "", "#");
        else
            photoDBManager.insertData(subject, time + "", note, "#");
    }

    /**
     * 改变焦距
     * @param oldDistance
     * @param newDistance
     */
    public void changeZoom(float oldDistance, float newDistance) {
        int maxZoom=parameters.getMaxZoom();
        int zoom=parameters.getZoom();
        int changeZoom;
        if (oldDistance < newDistance) {
            // Each pinch step moves a fifteenth of the range by integer division: maxZoom 30 gives
            // steps of 2, so zoom 29 zooming in would reach 31 and is clamped to 30. With maxZoom
            // under 15 the step is 0.
            changeZoom=maxZoom/15;
        } else {
            changeZoom=-maxZoom/15;
        }

        int newZoom= zoom+changeZoom;
        System.out.println("newZoom"+newZoom);
        if(newZoom>maxZoom){
            parameters.setZoom(maxZoom);
        }else if(newZoom<0){
            parameters.setZoom(0);
        }else {
            parameters.setZoom(newZoom);
        }
        camera.setParameters(parameters);
    }

    /**
     * 获取最大可选分辨率
     * @param parameters
     * @return
     */
    public Camera.Size getMaxPictureSize(Camera.Parameters parameters){
        // Takes the largest area among sizes with no side over 4096 and near 16:9: from 4160x3120,
        // 3840x2160 and 1920x1080, the first is too wide and 3840x2160 wins over 1920x1080.
        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
        // Starts from a 0x0 size of its own, not an entry of the list, so any match beats it and
        // every entry can be chosen; with no match the camera's own picture size is kept.
        Camera.Size size = parameters.getPictureSize();//分辨率实例
        size.width=0;
        size.height=0;
        for(int i=0;i<sizeList.size();i++){//寻找长宽均不大于4096且接近16:9的最大分辨率
            if(sizeList.get(i).width<=4096 && sizeList.get(i).height<=4096){//长宽均不大于4096
                if(equals16_9(sizeList.get(i)))//判断长宽是否为16:9
                    if(sizeList.get(i).width*sizeList.get(i).height>size.height*size.width){
                        size = sizeList.get(i);//更新分辨率
                    }
            }
        }
        if(size.width==0)
            size = parameters.getPictureSize();
        Log.e("camera size",size.height+"  "+size.width);
        return size;
    }

    /**
     * 判断分辨率是否接近16:9
     * @param width
     * @param height
     * @return
     */
    private boolean equals16_9(int width,int height){
        // Same test with a looser 0.12 tolerance and width over height only, so a portrait size
        // fails it.
        float ratio = (float)width/height;
        double ratio16_9 = 1.77777;
        return Math.abs(ratio-ratio16_9)<0.12;
    }

    /**
     * 判断分辨率是否接近16:9
     * @param size
     * @return
     */
    private boolean equals16_9(Camera.Size size){
        float ratio;
        // The ratio is long side over short, so 1080x1920 counts the same as 1920x1080; 1.7778
        // passes the 0.05 tolerance, while 1280x768 at 1.667 fails.
        if(size.width>size.height){
            ratio = (float)size.width/size.height;
        }else{
            ratio = (float)size.height/size.width; }
        double ratio16_9 = 1.77777;
        return Math.abs(ratio-ratio16_9)<0.05;
    }

    public void stopCamera(){
        // Unlike surfaceDestroyed this leaves destroyBySurfaceView false, so startCamera can
        // reopen while the surface lives.
        if (camera != null) {
            Log.e("camera", "相机手动关闭");
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startCamera(){
        // Reopens only when the camera is closed, a surface was seen and it has not been destroyed
        // since, then repeats the setup of surfaceCreated and surfaceChanged in one step.
        if (camera == null && mHolder != null && !destroyBySurfaceView) {
            camera = Camera.open();
            parameters = camera.getParameters();
            try {
                camera.setPreviewDisplay(mHolder);
                camera.setDisplayOrientation(90);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.e("camera", "手动创建和预览");

            parameters.setPictureFormat(PixelFormat.JPEG);
            parameters.setPreviewSize(1280, 720);
            parameters.setAutoExposureLock(false);//自动曝光锁
            parameters.setJpegQuality(100);//设置最高图片质量
            //设置照片的最大分辨率
            PictureSize = getMaxPictureSize(parameters);
            parameters.setPictureSize(PictureSize.width, PictureSize.height);

            camera.setParameters(parameters);
            camera.startPreview();
        }
    }
}
