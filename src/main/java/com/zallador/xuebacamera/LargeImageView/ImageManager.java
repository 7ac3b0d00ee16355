package com.zallador.xuebacamera.LargeImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a large image in square blocks through a BitmapRegionDecoder, for LargeImageView.
 *
 * All coordinates are pixels of the image file as stored, before any EXIF rotation:
 * LargeImageView turns its canvas for rotated photos itself, so width, height, the rects given to
 * getDrawData and the blocks it returns stay in the file's orientation.
 *
 * Blocks are decoded on a worker thread at a sample size chosen from the drawing scale, kept in a
 * bounded LruCache, and each finished block is announced on the main thread through
 * onBlockImageLoadFinished. A block that is not decoded yet is covered by the matching part of a
 * small whole-image thumbnail, decoded first on the worker.
 */
public class ImageManager {
    private static final String TAG = "ImageManager";

    // Side of a block in decoded pixels; in image pixels it is BLOCK_SIZE * sampleSize.
    private static final int BLOCK_SIZE = 256;
    // Longest side of the thumbnail at most.
    private static final int THUMBNAIL_SIZE = 1024;

    private static final int MSG_THUMBNAIL = 1;
    private static final int MSG_BLOCK = 2;

    public interface OnImageLoadListenner {
        /** The image is open; its size in file pixels. Called on the main thread. */
        void onImageLoadFinished(int imageWidth, int imageHeight);

        /** One more block (or the thumbnail) is ready to draw. Called on the main thread. */
        void onBlockImageLoadFinished();
    }

    /**
     * One piece to draw: the part srcRect of bitmap covers imageRect, in image pixels. imageRect
     * is a fresh Rect the caller may change.
     */
    public static class DrawData {
        public Bitmap bitmap;
        public Rect srcRect;
        public Rect imageRect;

        DrawData(Bitmap bitmap, Rect srcRect, Rect imageRect) {
            this.bitmap = bitmap;
            this.srcRect = srcRect;
            this.imageRect = imageRect;
        }
    }

    // A block request: block (row, col) at sampleSize of the image opened in generation.
    private static class Block {
        final int generation;
        final int sampleSize;
        final int row;
        final int col;

        Block(int generation, int sampleSize, int row, int col) {
            this.generation = generation;
            this.sampleSize = sampleSize;
            this.row = row;
            this.col = col;
        }

        String key() {
            return sampleSize + "/" + row + "/" + col;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final LruCache<String, Bitmap> cache;

    private String path;
    private volatile BitmapRegionDecoder decoder;
    private int width;
    private int height;
    private boolean loaded;
    private volatile Bitmap thumbnail;
    // Changes whenever the image is opened or closed, so late results of an old image are dropped.
    private volatile int generation;

    private OnImageLoadListenner listener;
    private HandlerThread workThread;
    private Handler workHandler;

    public ImageManager(Context context) {
        int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Opens the image at path and reads its size. Any image opened before is closed. isRotate
     * needs no handling here, see the class comment.
     */
    public void load(String path, boolean isRotate) {
        close();
        this.path = path;
        try {
            decoder = BitmapRegionDecoder.newInstance(path, false);
            width = decoder.getWidth();
            height = decoder.getHeight();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open " + path, e);
            decoder = null;
            width = 0;
            height = 0;
        }
    }

    /**
     * Starts serving the image: reopens it if path is not the one loaded (or it was destroyed),
     * starts the worker, queues the thumbnail and reports the size to listener.
     */
    public void start(OnImageLoadListenner listener, String path) {
        this.listener = listener;
        if (path == null) {
            return;
        }
        if (decoder == null || !path.equals(this.path)) {
            load(path, false);
        }
        if (decoder == null) {
            return;
        }
        if (workThread == null) {
            workThread = new HandlerThread(TAG);
            workThread.start();
            workHandler = new Handler(workThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_THUMBNAIL) {
                        decodeThumbnail(msg.arg1);
                    } else if (msg.what == MSG_BLOCK) {
                        decodeBlock((Block) msg.obj);
                    }
                }
            };
        }
        if (thumbnail == null) {
            workHandler.obtainMessage(MSG_THUMBNAIL, generation, 0).sendToTarget();
        }
        loaded = true;
        listener.onImageLoadFinished(width, height);
    }

    /**
     * Stops the worker and frees the decoder and every bitmap reference.
     */
    public void destroy() {
        close();
        listener = null;
        if (workThread != null) {
            workThread.quit();
            workThread = null;
            workHandler = null;
        }
    }

    public boolean hasLoad() {
        return loaded && decoder != null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The pieces covering imageRect (image pixels; parts outside the image are ignored).
     * imageScale is image pixels per screen pixel, which LargeImageView passes as 1 / its scale;
     * blocks are decoded at the largest power of two not above it. Missing blocks are queued for
     * decoding, replacing any queued for an earlier call, and covered by the thumbnail meanwhile.
     */
    public List<DrawData> getDrawData(float imageScale, Rect imageRect) {
        List<DrawData> list = new ArrayList<>();
        if (!hasLoad()) {
            return list;
        }
        Rect area = new Rect(0, 0, width, height);
        if (!area.intersect(imageRect)) {
            return list;
        }
        int sampleSize = 1;
        while (sampleSize * 2 <= imageScale) {
            sampleSize *= 2;
        }
        int blockSize = BLOCK_SIZE * sampleSize;
        Bitmap thumb = thumbnail;
        if (workHandler != null) {
            workHandler.removeMessages(MSG_BLOCK);
        }
        for (int row = area.top / blockSize; row * blockSize < area.bottom; row++) {
            for (int col = area.left / blockSize; col * blockSize < area.right; col++) {
                Rect blockRect = new Rect(col * blockSize, row * blockSize,
                        Math.min((col + 1) * blockSize, width), Math.min((row + 1) * blockSize, height));
                Block block = new Block(generation, sampleSize, row, col);
                Bitmap bitmap = cache.get(block.key());
                if (bitmap != null) {
                    list.add(new DrawData(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), blockRect));
                    continue;
                }
                if (workHandler != null) {
                    workHandler.obtainMessage(MSG_BLOCK, block).sendToTarget();
                }
                if (thumb != null) {
                    float sx = (float) thumb.getWidth() / width;
                    float sy = (float) thumb.getHeight() / height;
                    Rect srcRect = new Rect((int) (blockRect.left * sx), (int) (blockRect.top * sy),
                            (int) Math.ceil(blockRect.right * sx), (int) Math.ceil(blockRect.bottom * sy));
                    list.add(new DrawData(thumb, srcRect, blockRect));
                }
            }
        }
        return list;
    }

    // Worker thread.
    private void decodeThumbnail(int forGeneration) {
        if (forGeneration != generation || thumbnail != null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(width, height) / options.inSampleSize > THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }
        synchronized (lock) {
            if (forGeneration != generation) {
                return;
            }
            thumbnail = bitmap;
        }
        announce(forGeneration);
    }

    // Worker thread.
    private void decodeBlock(Block block) {
        BitmapRegionDecoder regionDecoder = decoder;
        if (block.generation != generation || regionDecoder == null || cache.get(block.key()) != null) {
            return;
        }
        int blockSize = BLOCK_SIZE * block.sampleSize;
        Rect rect = new Rect(block.col * blockSize, block.row * blockSize,
                Math.min((block.col + 1) * blockSize, width), Math.min((block.row + 1) * blockSize, height));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = block.sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap;
        try {
            bitmap = regionDecoder.decodeRegion(rect, options);
        } catch (RuntimeException e) {
            // The decoder was closed meanwhile.
            return;
        }
        if (bitmap == null) {
            return;
        }
        synchronized (lock) {
            if (block.generation != generation) {
                return;
            }
            cache.put(block.key(), bitmap);
        }
        announce(block.generation);
    }

    private void announce(final int forGeneration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnImageLoadListenner l = listener;
                if (forGeneration == generation && l != null) {
                    l.onBlockImageLoadFinished();
                }
            }
        });
    }

    // Forgets the open image: queued and running work for it is dropped.
    private void close() {
        synchronized (lock) {
            generation++;
            cache.evictAll();
            thumbnail = null;
            loaded = false;
            if (decoder != null) {
                decoder.recycle();
                decoder = null;
            }
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
    }
}
