/*
 * Feeds a ViewPager with photo pages while creating only three ImageViewWithControl views, so page
 * i reuses view i % 3. For each requested page, the shared view is detached and the photo's EXIF
 * orientation decides whether the loader rotates it. ImageViewerLoader then draws the image into
 * that view before it is re-attached. ImageViewerZoomAdapter reaches the same views, URLs and
 * bitmap slots through the getters.
 */
package com.zallador.xuebacamera.UI.ImageViewerActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallador.xuebacamera.Database.PhotoData;
import com.zallador.xuebacamera.ImageViewer.ImageViewWithControl;
import com.zallador.xuebacamera.ImageViewer.ImageViewerLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageViewerAdapter extends PagerAdapter {
    private Context context;
    private List<PhotoData> urls;
    private ImageViewerLoader imageViewerLoader;


    private TextView title;

    public ImageViewWithControl[] imageViewWithControls = new ImageViewWithControl[3];
    public Bitmap[] bitmaps = new Bitmap[3];

    public ImageViewerAdapter(Context context, List<PhotoData> urls, TextView title)
    {
        this.context = context;
        this.urls = urls;
        this.title = title;
        imageViewerLoader = new ImageViewerLoader();

        // Must run after context is assigned, since the three views are built from it.
        setImageViewList(urls.size());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view may still be attached for another page that shares it, because destroyItem
        // never detaches it, and adding a view that already has a parent throws.
        container.removeView(imageViewWithControlList.get(position));

        ExifInterface exif=null;
        boolean isRotate = false;
        // An unreadable file leaves exif null, so the page loads unrotated.
        try {
            exif = new ExifInterface(urls.get(position).getUrl());
        } catch (IOException e) {
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    // Quarter turns (90 and 270) set isRotate; 180 and every other value leave it
                    // false.
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        isRotate = true;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        isRotate = false;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        isRotate = true;
                        break;
                    }
                }
            }
        }

        // The bitmap slot follows the view mapping: page 4 uses view 1 and slot 1.
        imageViewerLoader.loadImage(context,urls.get(position).getUrl(),imageViewWithControlList.get(position), bitmaps[position%3], null, 1, null, isRotate);

        container.addView(imageViewWithControlList.get(position));

        return imageViewWithControlList.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be rebuilt through instantiateItem on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    private List<ImageViewWithControl> imageViewWithControlList;

    public void setImageViewList(int count)
    {
        for(int i = 0;i<3;i++)
        {
            imageViewWithControls[i] = new ImageViewWithControl(context);
        }

        imageViewWithControlList = new ArrayList<ImageViewWithControl>();

        // Example: count 5 builds [v0, v1, v2, v0, v1], so pages 0 and 3 share v0.
        for(int i=0;i<count;i++){
            imageViewWithControlList.add(imageViewWithControls[i%3]);
        }
    }

    public String getImageUrl(int position)
    {
        return urls.get(position).getUrl();
    }
    public ImageViewWithControl getImageView(int position)
    {
        return imageViewWithControlList.get(position);
    }

    public Bitmap getBitMap(int position)
    {
        return bitmaps[position % 3];
    }
}
