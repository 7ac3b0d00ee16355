/*
 * Loads square thumbnails for picture paths into ImageViews through two caches: an in-memory
 * LruCache keyed by path and JPEG thumbnail files in the app cache directory. displayImage checks
 * memory first; on a miss, addImageToCache queues a loadImageBackground task on a four-thread
 * pool. That task runs getImageFromLocal, which sends each decoded bitmap to a Handler and then
 * puts the result in memory. The Handler's listener sets the bitmap on the view only while the
 * view's tag still equals the path. getInstance shares one instance.
 */
package com.zallador.xuebacamera.ImageListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 图片加载控制器
 * 细节 
 * 1. 图片的一级缓存使用的是LruCache 内存缓存，如果有cache则直接取cache
 * 2. 和1类似，图片的二级缓存，也就是存储到本机，如果有则直接显示
 */
public class ImageLoader {

	private LruCache<String, Bitmap> imageCache; // 内存图片缓存器
	public static ImageLoader instance = null;
	private Context context;
	private ExecutorService imageThreadPool = null; // 线程池对象

	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	public ImageLoader(Context context) {
		// Only the first object built gets a context and cache; any later one leaves both null.
		if (instance == null) {
			instance = this;
			this.context = context;

			// maxMemory is the heap limit in bytes, so a 256 MB heap allows a 64 MB cache.
			int maxMem = (int) Runtime.getRuntime().maxMemory();
			int maxCacheSize = maxMem / 4; // 设置内存大小
			imageCache = new LruCache<String, Bitmap>(maxCacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Counted in bytes to match the limit, e.g. a 192x192 RGB_565 thumbnail counts
					// 384 x 192 = 73,728.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}
	}

	/**
	 * 设置ImageView显示Bitmap的方法
	 * 
	 * @param context
	 * @param imageView
	 * @param url
	 * @param gridlength
	 * @param bitmap
	 */
	public void displayImage(final Context context, final ImageView imageView,
			final String url, int gridlength, Bitmap bitmap) {
		Bitmap tmp = null;
		try {
			// 尝试从缓存中加载图片
			tmp = getImageFromCache(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (tmp != null) {
			imageView.setImageDrawable(new BitmapDrawable(
					context.getResources(), tmp));
		} else {
			// The thumbnail edge, not the cell length, goes on as gridLen, so a 300 px cell gets a
			// 192 px thumbnail.
			int miniSize = calculateMiniImageSize(gridlength);
			addImageToCache(url, miniSize, new onImageLoaderListener() {

				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					// A view whose tag now holds another path ignores this late result.
					if (imageView.getTag() != null
							&& imageView.getTag().equals(url)) {
						imageView.setImageDrawable(new BitmapDrawable(context
								.getResources(), bitmap));
					}
				}
			});
		}
	}

	/**
	 * 向缓存中添加图片
	 * 
	 * @param url
	 * @param gridLen
	 * @param listener
	 */
	public void addImageToCache(final String url, int gridLen,
			final onImageLoaderListener listener) {
		// On a hit nothing is queued and the listener is never called.
		if (getImageFromCache(url) == null) { // Cache中没有图片
			// 启动线程处理该图片
			final Handler mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (listener != null) {
						listener.onImageLoader((Bitmap) msg.obj, url);
					}
				}

			};
			getImageThreadPool().execute(
					new loadImageBackground(url, gridLen, mHandler));
		}
	}

	/**
	 * 从缓存中获取图片
	 * 
	 * @param key
	 * @return
	 */
	public Bitmap getImageFromCache(String key) {
		return imageCache.get(key);
	}

	/**
	 * 从本机获取图片
	 * 
	 * @param picPath
	 * @param gridLen
	 * @return
	 */
	public Bitmap getImageFromLocal(String picPath, int gridLen,
			Handler handler) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int width;
		Bitmap bm = null;

		// 是否有图片的缩略图
		String fileName = picPath.substring(picPath.lastIndexOf("/"));
		// 拿到app下面的 cache 文件夹
		String cacheFile = context.getCacheDir() + fileName;
		// 如果缓存中有缩略图
		try {
			// Decodes the stored thumbnail at a quarter of each side, then at full size, sending
			// both results before checking them, so the listener can receive null when no
			// thumbnail file exists.
			opts.inSampleSize = 4; // 先压缩图片
			bm = BitmapFactory.decodeFile(cacheFile, opts);
			Message msg2 = handler.obtainMessage();
			msg2.obj = bm;
			handler.sendMessage(msg2);

			// 不压缩再加载一次缩略图
			opts.inSampleSize = 1;
			bm = BitmapFactory.decodeFile(cacheFile, opts);
			Message msg = handler.obtainMessage();
			msg.obj = bm;
			handler.sendMessage(msg);
		} catch (Exception ex) {
		}

		// 没有存储到本机
		if (bm == null) {
			// Step1-1 得到原图高度和宽度
			opts.inSampleSize = 1; // 如果是1的话，就没有缩放
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picPath, opts);
			if (opts.outHeight > opts.outWidth) {
				width = opts.outWidth;
			} else {
				width = opts.outHeight;
			}
			// Step1-2 计算图片的缩放大小
			int s = width / gridLen; // 如果大于gridlen，那么就缩小图片
			// Integer division, e.g. a 3000 px shorter side and gridLen 192 give 15; a side under
			// gridLen gives 0, which the decoder treats as 1.
			opts.inSampleSize = s;
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			bm = BitmapFactory.decodeFile(picPath, opts);
			if (bm == null) { // 原图已删除或无法解码，不做缩略图
				return null;
			}
			if (width < gridLen) {
				// 如果目标框 大于 实际图片主题，则 需要放大创建一个新的图片
				Matrix matrix = new Matrix();
				// Enlarges the shorter side past gridLen so the crop fits, e.g. width 100 and
				// gridLen 192 give 2.112, about 211 px.
				float scale = gridLen / (float) width * 1.1f;
				matrix.postScale(scale, scale);
				// 创建一个放大的新图片，再多放大1.1倍
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), matrix, true);
			}
			// Centers the gridLen square, e.g. a 250x200 bitmap with gridLen 192 gives offsets 29
			// and 4.
			int xpivot = bm.getWidth() / 2 - gridLen / 2;
			int ypivot = bm.getHeight() / 2 - gridLen / 2;

			bm = Bitmap.createBitmap(bm, xpivot, ypivot, gridLen, gridLen); // 取中间矩形部分
			Message msg = handler.obtainMessage();
			msg.obj = bm;
			handler.sendMessage(msg);
			// Saved after the message is sent, so the next load of this path takes the
			// thumbnail-file branch.
			saveImageToCache(bm, cacheFile);

		}
		return bm;

	}

	/**
	 * 保存缩略图到本机
	 * 
	 * @param bitmap
	 * @param filepath
	 */
	public void saveImageToCache(Bitmap bitmap, String filepath) {
		File f = new File(filepath);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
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

	// 获取线程池的方法，因为涉及到并发的问题，我们加上同步锁
	public ExecutorService getImageThreadPool() {
		if (imageThreadPool == null) {
			// Checked again under the lock so threads racing past the first check build one pool.
			synchronized (ExecutorService.class) {
				if (imageThreadPool == null) {
					// 为了加载图片更加的流畅，我们用了4个线程来加载图片
					imageThreadPool = Executors.newFixedThreadPool(4);
				}
			}
		}

		return imageThreadPool;
	}

	/**
	 * 取消图片的加载
	 */
	public void cancelLoadImage() {
		// shutdownNow interrupts running loads and drops queued ones; clearing the field lets the
		// next load build a new pool.
		if (imageThreadPool != null) {
			imageThreadPool.shutdownNow();
			imageThreadPool = null;
		}
	}

	// 根据格子边长选择缩略图大小
	public int calculateMiniImageSize(int gridlength) {
		// E.g. 100 or 300 give 192; 400 gives 256.
		if (gridlength >= 128) {
			if (gridlength >= 256) {
				if (gridlength >= 384) {
					return miniImageSize.uhsize;
				}
				return miniImageSize.hsize;
			}
			return miniImageSize.msize;
		}
		return miniImageSize.lsize;

	}

	class miniImageSize {
		final static int uhsize = 256;
		final static int hsize = 192;
		final static int msize = 192;
		final static int lsize = 192;
	}

	/*
	 * 图片加载完成后的接口
	 */
	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	/**
	 * 子线程用来处理图片
	 * 
	 */
	class loadImageBackground implements Runnable {

		private String url;
		private int gridLen;
		private Handler handler;

		public loadImageBackground(String url, int gridLen, Handler handler) {
			this.url = url;
			this.gridLen = gridLen;
			this.handler = handler;
		}

		@Override
		public void run() {
			// A null result, when the picture cannot be decoded, is not cached.
			Bitmap tmp = getImageFromLocal(url, gridLen, handler);
			if (tmp != null)
				imageCache.put(url, tmp);// 也记录到内存缓存
		}
	}
}
