/*
 * Decodes a local image file off the main thread and hands each resulting bitmap to an
 * ImageViewWithControl through a Handler. loadImage builds a Handler that maps each message code
 * to a zoom mode, then submits a loadImageBackground task to a two-thread pool. That task runs
 * getImageFromLocal, which recycles the caller's previous bitmap and decodes according to mode.
 * Modes 1 and 3 first try a copy in the app cache directory and, on a miss, decode a downsampled
 * version and write it back as JPEG; every other mode decodes at full size.
 */
package com.zallador.xuebacamera.ImageViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//ImageViewer的图像加载器
public class ImageViewerLoader{
    /**
     * Shared instance, created lazily by getInstance without locking, or set by the first
     * constructor call.
     */
    private static ImageViewerLoader instance = null;
    /**
     * Created on first use by getImageViewerThreadPool and owned by this instance.
     */
    private ExecutorService imageViewerThreadPool;
    public static ImageViewerLoader getInstance() {
        if (instance == null) {
            instance = new ImageViewerLoader();
        }
        return instance;
    }

    /**
     * Only the first object constructed becomes the shared instance; later ones keep their own
     * thread pool.
     */
    public ImageViewerLoader() {
        if (instance == null) {
            instance = this;
        }
    }


    /**
     * Returns silently on a null bitmap or a file that cannot be opened; errors from flush and
     * close are printed, not thrown.
     */
    public static void saveImageToCache(Bitmap bitmap, String filepath){
        if (bitmap == null) {
            return;
        }
        File f = new File(filepath);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fOut == null) {
            return;
        }
        // Quality 50 on a 0 to 100 scale, so cached copies are lossy and smaller than a
        // full-quality encode.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
        try {
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadImage(final Context mContext, final String url, final ImageViewWithControl imageViewWithControl, Bitmap bitmap, final Vector2 touchPoint, final int mode, final ImageViewWithControl.ImageViewWithControlCallback callback, final boolean isRotate) {
        // The no-argument Handler binds to the Looper of the thread calling loadImage, so the view
        // is updated on that thread.
        final Handler handler = new Handler(){
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                Bitmap temp = (Bitmap) msg.obj;
                imageViewWithControl.setImageBitmap(null);
                // A file that is gone or no image leaves the view empty.
                if (temp == null) return;
                // what 0 and 1 both reach the view as ZoomIn. what 2 passes Ordinary only for
                // mode 0, otherwise TwoFingerZoomIn.
                switch (msg.what){
                    case 1:
                        imageViewWithControl.setImageBitmap(temp, touchPoint, ImageViewWithControl.ZoomMode.ZoomIn, callback, isRotate);
                        break;
                    case 0:
                        imageViewWithControl.setImageBitmap(temp, touchPoint, ImageViewWithControl.ZoomMode.ZoomIn, callback, isRotate);
                        break;
                    case 2:
                        if(mode == 0){
                            imageViewWithControl.setImageBitmap(temp, touchPoint, ImageViewWithControl.ZoomMode.Ordinary, callback, isRotate);
                        }else{
                            imageViewWithControl.setImageBitmap(temp, touchPoint, ImageViewWithControl.ZoomMode.TwoFingerZoomIn, callback, isRotate);
                        }
                }
            };
        };
        // The passed bitmap travels to the pool thread, where it is recycled before the new
        // decode.
        getImageViewerThreadPool().execute(new loadImageBackground(mContext, url, handler, bitmap, mode));
    }

    /**
     * Inner class, so run can reach the outer instance's getImageFromLocal on a pool thread.
     */
    class loadImageBackground implements Runnable{
        String url;
        Bitmap bitmap;
        Handler handler;
        int mode;
        Context mContext;
        public loadImageBackground(Context mContext, String url, Handler handler, Bitmap bitmap, int mode){
            this.url = url;
            this.handler = handler;
            this.bitmap = bitmap;
            this.mode = mode;
            this.mContext = mContext;
        }
        @Override
        public void run() {
            getImageFromLocal(mContext, url, bitmap, handler, mode);
        }
    }

    private void getImageFromLocal(Context mContext, String url, Bitmap bitmap, Handler handler, int mode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Frees the caller's old bitmap first, so the caller must stop drawing it; nulling the
        // local does not clear the caller's reference.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
        Message msg;
        if(mode == 1){
            // Takes the text after the last "/", so "/sdcard/DCIM/a.jpg" gives cache file
            // "<cacheDir>/largea.jpg"; with no "/", index -1 plus 1 keeps the whole url.
            String filename = url.substring(url.lastIndexOf("/")+1);
            String cacheFile = mContext.getCacheDir()+"/large"+filename;
            try{
                options.inSampleSize = 1;
                bitmap = BitmapFactory.decodeFile(cacheFile, options);
                msg = handler.obtainMessage();
                if(bitmap != null){
                    msg.obj = bitmap;
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }catch(Exception e){

            }
            // Cache miss: send a coarse preview first, then a sharper version, and cache the
            // sharper one.
            if(bitmap == null){
                options.inSampleSize = 1;
                options.inJustDecodeBounds = true;
                decodeBitmap(url,options);
                // Sample size 16 divides each side by 16, so a 4000 by 3200 file gives about 250
                // by 200. inJustDecodeBounds must be false again or no pixels are returned.
                options.inSampleSize = 16;
                options.inJustDecodeBounds = false;
                // RGB_565 uses 2 bytes per pixel instead of 4. This option and the sample size
                // stay set for the decode below.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = decodeBitmap(url, options);
                msg = handler.obtainMessage();
                msg.obj = bitmap;
                msg.what = 0;
                // A failed decode still sends null, which the Handler treats as "clear the view".
                handler.sendMessage(msg);

                // Sample size 4 turns 4000 by 3200 into 1000 by 800. This bitmap goes to the view
                // and is also written to the cache.
                options.inSampleSize = 4;
                Bitmap temp2 = decodeBitmap(url, options);
                msg = handler.obtainMessage();
                msg.obj = temp2;
                msg.what = 1;
                handler.sendMessage(msg);
                saveImageToCache(temp2, cacheFile);

            }
        }else if(mode == 3) {
            String filename = url.substring(url.lastIndexOf("/") + 1);
            String cacheFile = mContext.getCacheDir() + "/large" + filename;
            try {
                options.inSampleSize = 1;
                bitmap = BitmapFactory.decodeFile(cacheFile, options);
                msg = handler.obtainMessage();
                if (bitmap != null) {
                    msg.obj = bitmap;
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {

            }
            if (bitmap == null) {
                options.inSampleSize = 4;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = decodeBitmap(url, options);
                msg = handler.obtainMessage();
                msg.obj = bitmap;
                msg.what = 1;
                handler.sendMessage(msg);
                saveImageToCache(bitmap, cacheFile);
            }
        }else{
            // Full-resolution decode sent as what 2, where the Handler picks the zoom mode from
            // mode.
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = decodeBitmap(url, options);
            msg = handler.obtainMessage();
            msg.obj = bitmap;
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    /**
     * Decodes through the stream's file descriptor; try-with-resources closes the stream. Returns
     * null on any failure, and also when options ask only for bounds.
     */
    public static Bitmap decodeBitmap(String url, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try (FileInputStream is = new FileInputStream(url)) {
            bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("fileopen", "图片加载失败");
        }

        return bitmap;
    }

    /**
     * Double-checked creation of a fixed pool of two threads, so at most two decodes run at once
     * and later tasks wait in its queue.
     */
    public ExecutorService getImageViewerThreadPool() {
        if (imageViewerThreadPool == null) {
            synchronized (ExecutorService.class) {
                if (imageViewerThreadPool == null) {
                    imageViewerThreadPool = Executors.newFixedThreadPool(2);
                }
            }
        }

        return imageViewerThreadPool;
    }

}
