/*
 * Listens to the pager and to touches, routing each gesture to the ImageViewWithControl of the
 * current page and reacting when that view reports a zoom-mode change. Page selection rebinds the
 * view's callback and fills the title, note and tag chips from the selected PhotoData. Zoom modes
 * hide or show the bottom bar with a slide animation and set isScrolled. They also ask the shared
 * ImageViewerLoader to reload the image with a code that differs per mode. isScrolled decides
 * whether onTouch consumes events, while isScrolling, set during pager movement, keeps touches
 * from reaching the image view until the scroll settles.
 */
package com.zallador.xuebacamera.UI.ImageViewerActivity;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallador.xuebacamera.Database.PhotoData;
import com.zallador.xuebacamera.ImageViewer.ImageViewWithControl;
import com.zallador.xuebacamera.ImageViewer.ImageViewerLoader;
import com.zallador.xuebacamera.ImageViewer.Vector2;
import com.zallador.xuebacamera.R;

import java.util.List;

public class ImageViewerZoomAdapter implements View.OnTouchListener, ViewPager.OnPageChangeListener ,ImageViewWithControl.ImageViewWithControlCallback {
    private RelativeLayout bottomNote;
    private ImageViewerAdapter adapter;
    public ImageViewWithControl imageViewWithControl = null;
    /**
     * Page whose view receives touches and zoom reloads; updated on every scroll callback as well
     * as on selection.
     */
    int currentPosition = 0;
    /**
     * True while the image is at ordinary zoom; when false, onTouch reports each event as
     * consumed.
     */
    boolean isScrolled = true;
    /**
     * Lets the first onPageScrolled call pass without marking a scroll.
     */
    boolean isFirstEntered = true;
    boolean isScrolling = false;
    private Context mContext;
    private List<PhotoData> urls;
    private TextView remark;
    private LinearLayout tagLayout;

    public ImageViewerZoomAdapter(Context context, ImageViewerAdapter adapter, List<PhotoData> urls, TextView remark, LinearLayout tagLayout, RelativeLayout bottomBar, RelativeLayout bottomNote, TextView mTitle)
    {
        this.bottomBar = bottomBar;
        this.bottomNote = bottomNote;
        this.adapter = adapter;
        this.remark = remark;
        this.tagLayout = tagLayout;
        this.urls = urls;
        this.mContext = context;
        this.mTitle = mTitle;
        // Field initializers run before the constructor body, so isShowTitle is true here and the
        // remark and tags start visible.
        if(isShowTitle)
        {
            remark.setVisibility(View.VISIBLE);
            tagLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            remark.setVisibility(View.INVISIBLE);
            tagLayout.setVisibility(View.INVISIBLE);
        }
    }

    boolean isShowTitle = true;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;

        // The first scroll callback does not count as user scrolling; every later one stops touch
        // forwarding until the scroll state changes or a page is selected.
        if(isFirstEntered)
        {
            isFirstEntered = false;
        }
        else
        {
            isScrolling = true;
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    @Override
    public void onPageSelected(int position) {
        isScrolling = false;
        currentPosition = position;
        // Moves touch handling and zoom callbacks to the newly selected page's view.
        imageViewWithControl = adapter.getImageView(currentPosition);
        imageViewWithControl.callback = this;
        mTitle.setText(urls.get(position).getSubject());
        // An empty note hides the note strip; the tag branch below may show it again, so this
        // check must come first.
        if(!urls.get(position).getNote().equals(""))
        {
            bottomNote.setVisibility(View.VISIBLE);
            remark.setText(urls.get(position).getNote());
        }
        else
        {
            bottomNote.setVisibility(View.INVISIBLE);
            remark.setText("");
        }
        // A tag string of exactly "#" means no tags; otherwise tags are split on '*', matched
        // literally by the character class, so "a*b" yields two chips, "a" and "b".
        if(!(urls.get(position).getTag().equals("#")))
        {
            String[] tags = urls.get(position).getTag().split("[*]");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // One params object, with an 8dp left margin, is shared by every chip.
            params.setMargins(General.DPtoPx(mContext,8), 0, 0, 0);
            bottomNote.setVisibility(View.VISIBLE);
            tagLayout.setVisibility(View.VISIBLE);
            // Drops the chips of the previously selected page before adding new ones.
            tagLayout.removeAllViews();
            for(String tagString:tags)
            {
                TextView tag = new TextView(mContext);
                tag.setText(tagString);
                tag.setGravity(Gravity.CENTER
                );
                tag.setTextColor(Color.WHITE);
                tag.setBackgroundResource(R.drawable.tag_viewer);
                tag.setLayoutParams(params);
                tagLayout.addView(tag);
            }
        }
        else
        {
            tagLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        isScrolling = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {



        // Before any page has been selected there is no bound view, so the current position's view
        // is fetched and bound here.
        if (imageViewWithControl == null)
        {
            imageViewWithControl = adapter.getImageView(currentPosition);
            imageViewWithControl.callback = this;
        }

        if (imageViewWithControl.callback == null)
        {
            imageViewWithControl.callback = this;
        }

        boolean flag = false;
        // While the pager is scrolling, no event is forwarded and false is returned.
        if(!isScrolling) {
            // ACTION_MASK strips the pointer index, so pointer down and up match for any finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (imageViewWithControl != null) imageViewWithControl.touchDown(event);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (imageViewWithControl != null) {
                        imageViewWithControl.touchPointerDown(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (imageViewWithControl != null) imageViewWithControl.touchMove(event);
                    break;
                case MotionEvent.ACTION_UP:
                    if (imageViewWithControl != null) imageViewWithControl.touchUp(event);
                    // falls through: lifting the last finger also ends the pointer
                case MotionEvent.ACTION_POINTER_UP:
                    if (imageViewWithControl != null) imageViewWithControl.touchPointerUp(event);
                    break;
                default:
                    break;
            }

            // Returning true consumes the event, so while zoomed in the view this listener is
            // attached to does not handle it itself; at ordinary zoom it does.
            if (isScrolled)
                flag = false;
            else
                flag = true;
        }

        return flag;
    }

    private RelativeLayout bottomBar;
    private TextView mTitle;

    public void showTitle()
    {
        Animation animationSubTitle;
        animationSubTitle = AnimationUtils.loadAnimation(mContext, R.anim.slide_bottom);

        // Start animating the layout
        bottomBar.setVisibility(View.VISIBLE);
        // The bar is made visible just before this, so the slide-in can be seen.
        bottomBar.startAnimation(animationSubTitle);
    }

    public void hideTitle() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_bottom_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden only once the slide-out ends, so the bar stays visible while it animates.
                bottomBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bottomBar.startAnimation(animation);
    }

    @Override
    public void changeMode(int mode, Vector2 touchPoint,boolean isRotate) {
        switch (mode) {
            case ImageViewWithControl.ZoomMode.Ordinary:
                // The isShowTitle guards keep a repeated mode from replaying the same animation.
                if (!isShowTitle) {
                    isShowTitle = true;
                    showTitle();
                }
                isScrolled = true;
                // Back at ordinary zoom, paging is allowed again and the current page's image is
                // reloaded with loader code 3; the zoom cases below use 0 and 2.
                ImageViewerLoader.getInstance().loadImage(mContext,adapter.getImageUrl(currentPosition),adapter.getImageView(currentPosition), adapter.getBitMap(currentPosition), touchPoint, 3, this,isRotate);
                break;
            case ImageViewWithControl.ZoomMode.ZoomIn:
                if (isShowTitle) {
                    isShowTitle = false;
                    hideTitle();
                }
                isScrolled = false;
                ImageViewerLoader.getInstance().loadImage(mContext,adapter.getImageUrl(currentPosition),adapter.getImageView(currentPosition), adapter.getBitMap(currentPosition), touchPoint, 0, this,isRotate);
                break;
            case ImageViewWithControl.ZoomMode.TwoFingerZoomIn:
                if (isShowTitle) {
                    isShowTitle = false;
                    hideTitle();
                }
                isScrolled = false;
                ImageViewerLoader.getInstance().loadImage(mContext,adapter.getImageUrl(currentPosition),adapter.getImageView(currentPosition), adapter.getBitMap(currentPosition), touchPoint, 2, this,isRotate);
                break;
            // The start of a two-finger zoom only hides the bar and stops paging; no reload is
            // requested here.
            case ImageViewWithControl.ZoomMode.TwoFingerZoomInStart:
                isScrolled = false;
                if (isShowTitle) {
                    isShowTitle = false;
                    hideTitle();
                }
                break;
            default:
                break;
        }
    }
}
