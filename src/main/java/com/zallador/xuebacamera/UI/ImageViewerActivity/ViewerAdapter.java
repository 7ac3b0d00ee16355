/*
 * Feeds a ViewPager with photo pages using only three LargeImageView instances, reused so that
 * page i shows view i % 3. When the pager asks for a page, its view is detached from any earlier
 * page, given the photo path through setImage, and re-attached. ViewerZoomAdapter fetches the same
 * views through getImageView to route touches.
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
import com.zallador.xuebacamera.LargeImageView.LargeImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ViewerAdapter extends PagerAdapter {
    private Context context;
    private List<PhotoData> urls;

    private TextView title;

    /**
     * Shared by all pages: each view serves every third page.
     */
    public LargeImageView[] largeImageViews = new LargeImageView[3];
    public Bitmap[] bitmaps = new Bitmap[3];
    private ViewerZoomAdapter viewerZoomAdapter;

    public ViewerAdapter(Context context, ViewerZoomAdapter imageViewerZoomAdapter, List<PhotoData> urls, TextView title)
    {
        this.context = context;
        this.urls = urls;
        this.title = title;
        this.viewerZoomAdapter = imageViewerZoomAdapter;

        // Runs after context is set, since the views are created from it.
        setImageViewList(urls.size());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A reused view may still be attached for another page because destroyItem leaves it in
        // place, and adding a view that already has a parent throws.
        container.removeView(largeImageViewList.get(position));

        ExifInterface exif=null;
        try {
            exif = new ExifInterface(urls.get(position).getUrl());
        } catch (IOException e) {
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    default:
                        break;
                }
            }
        }

        largeImageViewList.get(position).setImage(urls.get(position).getUrl());

        container.addView(largeImageViewList.get(position));

        return largeImageViewList.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be rebuilt on notifyDataSetChanged.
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

    private List<LargeImageView> largeImageViewList;

    public void setImageViewList(int count)
    {
        for(int i = 0;i<3;i++)
        {
            largeImageViews[i] = new LargeImageView(context);
        }

        largeImageViewList = new ArrayList<LargeImageView>();

        // Example: count 4 builds [v0, v1, v2, v0].
        for(int i=0;i<count;i++){
            largeImageViewList.add(largeImageViews[i%3]);
        }
    }

    public String getImageUrl(int position)
    {
        return urls.get(position).getUrl();
    }
    public LargeImageView getImageView(int position)
    {
        return largeImageViewList.get(position);
    }

    public Bitmap getBitMap(int position)
    {
        // The slot index follows the view mapping, so pages 1 and 4 share slot 1.
        return bitmaps[position % 3];
    }
}
