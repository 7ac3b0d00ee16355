/*
 * Listens to the pager and to touches for the LargeImageView pages, forwarding each gesture to the
 * current page's view and reacting when that view reports a zoom-mode change. Page selection
 * rebinds the view's callback and fills the title, note and tag chips from the selected PhotoData.
 * Zoom modes show or hide the bottom bar with a slide animation and set isScrolled, which decides
 * whether onTouch reports events as consumed. Unlike ImageViewerZoomAdapter, every touch is
 * forwarded whatever the paging state, and no image reload is requested.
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
import com.zallador.xuebacamera.LargeImageView.LargeImageView;
import com.zallador.xuebacamera.R;

import java.util.List;

public class ViewerZoomAdapter implements View.OnTouchListener, ViewPager.OnPageChangeListener ,LargeImageView.LargeImageViewCallBack {
    private RelativeLayout bottomNote;
    private ViewerAdapter adapter;
    public LargeImageView imageView = null;
    /**
     * Page whose view gets touches; updated on each scroll callback and each selection.
     */
    int currentPosition = 0;
    /**
     * False while zoomed in, which makes onTouch consume events.
     */
    boolean isScrolled = true;
    boolean isFirstEntered = true;
    boolean isScrolling = false;
    private Context mContext;
    private List<PhotoData> urls;
    private TextView remark;
    private LinearLayout tagLayout;

    public ViewerZoomAdapter(Context context, ViewerAdapter adapter, List<PhotoData> urls, TextView remark, LinearLayout tagLayout, RelativeLayout bottomBar, RelativeLayout bottomNote, TextView mTitle)
    {
        this.bottomBar = bottomBar;
        this.bottomNote = bottomNote;
        this.adapter = adapter;
        this.remark = remark;
        this.tagLayout = tagLayout;
        this.urls = urls;
        this.mContext = context;
        this.mTitle = mTitle;
        // isShowTitle is already true here because field initializers run before the constructor
        // body.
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

        // The first scroll callback is not counted as scrolling.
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
        imageView = adapter.getImageView(currentPosition);
        // Zoom-mode changes from the newly selected page now come back to this object.
        imageView.setCallBack(this);
        mTitle.setText(urls.get(position).getSubject());
        // An empty note hides the note strip; the tag branch may make it visible again, so the
        // order matters.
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
        // "#" marks a photo with no tags; other values split on a literal '*', so "x*y*z" gives
        // three chips.
        if(!(urls.get(position).getTag().equals("#")))
        {
            String[] tags = urls.get(position).getTag().split("[*]");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // One params object with an 8dp left margin is shared by all chips.
            params.setMargins(General.DPtoPx(mContext,8), 0, 0, 0);
            bottomNote.setVisibility(View.VISIBLE);
            tagLayout.setVisibility(View.VISIBLE);
            // Clears chips left from the previous page.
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



        // Binds the current page's view on the first touch if no page has been selected yet.
        if (imageView == null)
        {
            imageView = adapter.getImageView(currentPosition);
            imageView.setCallBack(this);
        }

        boolean flag = false;

        // Masking removes the pointer index, so multi-touch actions match for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (imageView != null) imageView.touchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (imageView != null) {
                    imageView.touchPointerDown(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (imageView != null) imageView.touchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                if (imageView != null) imageView.touchUp(event);
                // falls through: lifting the last finger also ends the pointer
            case MotionEvent.ACTION_POINTER_UP:
                if (imageView != null) imageView.touchPointerUp(event);
                break;
            default:
                break;
        }

        // True consumes the event, so the view this listener is attached to does not handle it
        // while zoomed in.
        if (isScrolled)
            flag = false;
        else
            flag = true;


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
                // Hidden only after the slide-out finishes, so the bar stays visible while it
                // slides.
                bottomBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bottomBar.startAnimation(animation);
    }

    @Override
    public void changeMode(int mode) {
        switch (mode) {
            case LargeImageView.ZoomMode.Ordinary:
                // The isShowTitle guards keep a repeated mode from replaying the animation.
                if (!isShowTitle) {
                    isShowTitle = true;
                    showTitle();
                }
                isScrolled = true;
                break;
            case LargeImageView.ZoomMode.ZoomIn:
                if (isShowTitle) {
                    isShowTitle = false;
                    hideTitle();
                }
                isScrolled = false;
                break;
            case LargeImageView.ZoomMode.TwoFingerZoomIn:
                if (isShowTitle) {
                    isShowTitle = false;
                    hideTitle();
                }
                isScrolled = false;
                break;
            // Zoom start already stops paging and hides the bar, the same as a full two-finger
            // zoom.
            case LargeImageView.ZoomMode.TwoFingerZoomInStart:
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
