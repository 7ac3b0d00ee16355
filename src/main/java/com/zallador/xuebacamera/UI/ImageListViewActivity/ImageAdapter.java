/*
 * Adapts a list of ImageItemData rows for an ImageListView: each row is a grid of up to
 * maxImageCount square cells plus a date title, and rows that share a title form one group.
 * getView builds the cells once per new row view with getGridImageView, then rebinds images, note
 * and tag overlays, checkboxes, group title and bottom gap for the current position. needTitle,
 * needBottom and isMove compare a row's title with its neighbours, and getHeaderState,
 * setHeaderContent and onScroll feed the list's pinned header. mCheckState is shared by binding
 * and the click handlers: a long press turns it on and redraws, after which taps toggle checkboxes
 * instead of reporting item clicks.
 */
package com.zallador.xuebacamera.UI.ImageListViewActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.refactor.library.SmoothCheckBox;
import com.zallador.xuebacamera.ImageListView.ImageItemData;
import com.zallador.xuebacamera.ImageListView.ImageListView;
import com.zallador.xuebacamera.ImageListView.ImageLoader;
import com.zallador.xuebacamera.R;
import com.zallador.xuebacamera.UI.ImageViewerActivity.General;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the header adapter and also as a scroll listener; onScroll only runs if the list
 * registers this object as its scroll listener.
 */
public class ImageAdapter extends BaseAdapter implements ImageListView.HeaderAdapter,
        AbsListView.OnScrollListener {

    /**
     * Last values seen in onScroll.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    /**
     * Held by reference, so the caller's list and this adapter see the same rows; after changing
     * the list, notifyDataSetChanged is needed to redraw.
     */
    private List<ImageItemData> imageData;
    private LayoutInflater layoutInflater;
    private ImageLoader imageLoader;
    private Context context;
    private Bitmap defaultBitmap;
    private Bitmap foreGroundBitmap;
    /**
     * Receives plain cell taps made outside check mode and checkbox changes, each with the row
     * position and column.
     */
    private onImageViewItemClickListener itemClick;
    /**
     * Check mode: when true, checkboxes are shown and taps toggle them instead of opening the
     * image.
     */
    private boolean mCheckState;
    /**
     * Cells per row: each view holder creates this many cells, and it is the divisor for
     * gridLength.
     */
    private int maxImageCount = 4;
    /**
     * Bottom margin for the cells of a group's last row, passed through General.DPtoPx when it is
     * applied.
     */
    private int bottomSpaceHeight = 6;
    /**
     * Side of each square cell in pixels, recomputed in the constructor from the screen width.
     */
    private int gridLength = 80;
    /**
     * Horizontal gap between neighbouring cells in pixels, once the constructor has set it.
     */
    private int span = 2;

    /**
     * The default bitmap is decoded once here and reused as every cell's placeholder and
     * background.
     */
    public ImageAdapter(Context context, List<ImageItemData> data, int maxImageCount, int gridLength, onImageViewItemClickListener itemClick) {
        this.context = context;
        this.imageData = data;
        this.layoutInflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance(context);
        this.itemClick = itemClick;
        this.defaultBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.mipmap.defaultimage);

        this.maxImageCount = maxImageCount;

        // 根据屏幕宽度计算每一个item的大小，尽可能铺满
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Display width in pixels, which the cells of one row share.
        int width = wm.getDefaultDisplay().getWidth();
        span = General.DPtoPx(context, span);

        span=4;
        // N cells and N-1 gaps must fit the width, so gridLength = (width - (N-1)*span) / N; with
        // width 1080, N 4 and span 4: 1080 - 16 + 4 = 1068, and 1068 / 4 = 267 pixels, with any
        // remainder dropped.
        width = width - maxImageCount * span;
        width = width + span;
        this.gridLength = width / maxImageCount;
    }

    public void setBottomSpaceHeight(int height) {
        bottomSpaceHeight = height;
    }

    @Override
    public int getCount() {
        return imageData.size();
    }

    @Override
    public Object getItem(int position) {
        return imageData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Cells are built only for a new row view; a recycled convertView already holds
        // maxImageCount cells, so its holder is reused and only rebinding follows.
        if (convertView == null) {
            holder = new ViewHolder();
            holder.image = new ArrayList<FrameLayout>();

            convertView = layoutInflater.inflate(R.layout.listitem, null);
            for (int count = 0; count < maxImageCount; count++) {

                GridLayout grid = (GridLayout) convertView
                        .findViewById(R.id.item_grid);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.height = gridLength;
                layoutParams.width = gridLength;
                // The first cell gets no left margin, so a row has maxImageCount-1 gaps, which
                // matches the width sum in the constructor.
                if (count != 0) {
                    layoutParams.setMargins(span, 0, 0, 0);
                }

                FrameLayout gridImageView = getGridImageView(context,
                        layoutParams);
                grid.addView(gridImageView);

                holder.image.add(gridImageView);
            }

            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With no rows nothing is bound, which avoids imageData.get on an empty list.
        if (imageData.size() == 0) {
            return convertView;
        }

        for (int count = 0; count < maxImageCount; count++) {

            final FrameLayout gridImageFrameLayout = holder.image
                    .get(count);

            // set checkbox
            getCheckBoxFromImage(gridImageFrameLayout).setOnCheckedChangeListener(null);

            // set imageView
            if (count < imageData.get(position).imageCount) {
                // Cells beyond this row's imageCount are set GONE below, so a row with 3 images
                // and maxImageCount 4 shows three cells and collapses the fourth.
                holder.image.get(count).setVisibility(View.VISIBLE);

                ImageView imageView = getImageViewFromImage(gridImageFrameLayout);
                // Clearing the bitmap keeps a recycled cell from showing another row's picture
                // until the loader supplies this one.
                imageView.setImageBitmap(null);

                String url = imageData.get(position).getImageURL(count);
                imageView.setTag(url);
                imageLoader.displayImage(context, imageView, url,
                        gridLength, defaultBitmap);

                // The old checkbox listener was removed at the top of the loop, so restoring the
                // saved isSelected state here is not reported for the position this view showed
                // before; the new listener is attached further down.
                if (imageData.get(position).isSelected[count]) {
                    setCheck(gridImageFrameLayout, true);
                } else {
                    setCheck(gridImageFrameLayout, false);
                }

                // set note icon
                if(!imageData.get(position).getNote(count).equals(""))
                { getImageNoteFromImage(gridImageFrameLayout).setVisibility(View.VISIBLE);}
                else{
                    // An empty note string hides the note icon; any other text shows it.
                    getImageNoteFromImage(gridImageFrameLayout).setVisibility(View.INVISIBLE);
                }
                // set tag
                if (!imageData.get(position).getTag(count).equals("#")) {
                    // A tag of "#" means none. Otherwise the pattern [*] splits on a literal
                    // asterisk and only the first part is shown, so "A*B" shows "A", with the grey
                    // overlay laid over the image.
                    String[] tags=imageData.get(position).getTag(count).split("[*]");
                    getTagFromImage(gridImageFrameLayout).setVisibility(View.VISIBLE);
                    getTagFromImage(gridImageFrameLayout).setText(tags[0]);
                    getImageGreyFromImage(gridImageFrameLayout).setVisibility(View.VISIBLE);
                } else {
                    getTagFromImage(gridImageFrameLayout).setVisibility(View.INVISIBLE);
                    getImageGreyFromImage(gridImageFrameLayout).setVisibility(View.INVISIBLE);
                }
            } else {
                holder.image.get(count).setVisibility(View.GONE);
            }

            // set title
            String title = imageData.get(position).getTitle();
            // Turns a title written with 年, 月 and 日 into a Y-M-D string that getWeek can parse,
            // then appends 星期 and the weekday character.
            String time = title.replace("年", "-").replace("月",
                    "-").replace("日", "");
            String weekStr ="星期"+getWeek(time);

            holder.title.setText(title+" "+weekStr);

            // spaceHeight
            if (needBottom(position)) {
                // Cells of a group's last row get the bottom margin that separates them from the
                // next group. Other rows are reset to 0, because a recycled view keeps the margin
                // from its last position.
                GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) holder.image.get(
                        count).getLayoutParams();
                layoutParams.bottomMargin = General.DPtoPx(context,
                        bottomSpaceHeight);
                holder.image.get(count).setLayoutParams(layoutParams);

            } else {
                GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) holder.image.get(
                        count).getLayoutParams();
                layoutParams.bottomMargin = General.DPtoPx(context, 0);
                holder.image.get(count).setLayoutParams(layoutParams);
            }

            // Copied into a final local so the anonymous listener captures this column rather than
            // the loop variable.
            final int column = count;

            getCheckBoxFromImage(gridImageFrameLayout)
                    .setOnCheckedChangeListener(
                            new SmoothCheckBox.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(
                                        SmoothCheckBox checkBox, boolean isChecked) {
                                    itemClick.onImageCheckChange(position,column,isChecked);
                                }

                            });

            // addListener
            addClickListener(holder, position, count, gridImageFrameLayout);
        }

        // set title
        if (needTitle(position)) {
            // Only the first row of a group shows its date title; the others use GONE so they take
            // no space.
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getHeaderState(int position) {
        // Returns 0 for an empty list or a negative position, 2 when the row is the last of its
        // group (isMove), and 1 otherwise.
        if (getCount() == 0 || position < 0) {
            return 0;
        } else if (isMove(position)) {
            return 2;
        } else {
            return 1;
        }
    }

    /*
     * 判断position是否需要有HeaderView
     */
    private boolean isMove(int position) {
        // True only when a next row exists and its title differs, which marks the last row of a
        // group; null rows or null titles give false.
        if (position + 1 == imageData.size()) {
            return false;
        }
        ImageItemData curItem = (ImageItemData) getItem(position);
        ImageItemData nextItem = (ImageItemData) getItem(position + 1);

        if (curItem == null || nextItem == null) {
            return false;
        }

        String curTitle = curItem.getTitle();
        String nextTitle = nextItem.getTitle();
        if (curTitle == null || nextTitle == null) {
            return false;
        }
        if (curTitle.equals(nextTitle)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean needTitle(int position) {
        // True for the first row and for any row whose title differs from the previous one; null
        // rows or null titles give false, which hides the title.
        if (position == 0) {
            return true;
        }

        ImageItemData curItem = (ImageItemData) getItem(position);
        ImageItemData lastItem = (ImageItemData) getItem(position - 1);

        if (curItem == null || lastItem == null) {
            return false;
        }

        String curTitle = curItem.getTitle();
        String lastTitle = lastItem.getTitle();
        if (curTitle == null || lastTitle == null) {
            return false;
        }
        if (curTitle.equals(lastTitle)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean needBottom(int position) {
        // Same test as isMove: true only when a different title follows, so only a group's last
        // row gets the bottom gap.
        if (position + 1 == imageData.size()) {
            return false;
        }
        ImageItemData curItem = (ImageItemData) getItem(position);
        ImageItemData nextItem = (ImageItemData) getItem(position + 1);

        if (curItem == null || nextItem == null) {
            return false;
        }

        String curTitle = curItem.getTitle();
        String nextTitle = nextItem.getTitle();
        if (curTitle == null || nextTitle == null) {
            return false;
        }
        if (curTitle.equals(nextTitle)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void setHeaderContent(View headerView, int position, int alpha) {
        if (imageData.size() == 0) {
            return;
        }
        String headerValue = imageData.get(position).getTitle();
        String time = headerValue.replace("年", "-").replace("月",
                "-").replace("日", "");
        String weekStr ="星期"+getWeek(time);

        // An empty title leaves the header text as it was.
        if (!TextUtils.isEmpty(headerValue)) {
            TextView headerTextView = (TextView) headerView
                    .findViewById(R.id.header);
            headerTextView.setText(headerValue+" "+weekStr);
        }
    }

    /*
     * 创建GridLayout中的一个图片格子
     */
    private FrameLayout getGridImageView(Context context,
                                         GridLayout.LayoutParams layoutParams) {

        // Children are added in a fixed order: 0 image, 1 grey overlay, 2 tag layout, 3 note icon,
        // 4 checkbox layout. The getters below and the click handlers read them by these indices,
        // so reordering the addView calls breaks them.
        FrameLayout frameLayout = new FrameLayout(context);
        ImageView img = new ImageView(context);
        ImageView imgGrey = new ImageView(context);
        RelativeLayout imgTagLayout=new RelativeLayout(context);
        ImageView imgNote=new ImageView(context);
        RelativeLayout imgChoose=new RelativeLayout(context);

        frameLayout.setLayoutParams(layoutParams);
        // Every layer takes the cell's layout params, so each one is sized to gridLength and
        // covers the whole square.
        img.setLayoutParams(layoutParams);
        imgGrey.setLayoutParams(layoutParams);
        imgNote.setLayoutParams(layoutParams);
        imgTagLayout.setLayoutParams(layoutParams);
        imgChoose.setLayoutParams(layoutParams);

        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The placeholder is also the background, so it shows behind the image until a loaded
        // bitmap covers it.
        img.setBackground(new BitmapDrawable(context.getResources(),
                defaultBitmap));

        imgGrey.setBackgroundResource(R.drawable.grey);
        imgGrey.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams tagLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, // 宽度
            RelativeLayout.LayoutParams.WRAP_CONTENT); // 高度
        tagLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE); // 居中显示
        TextView tag = new TextView(context);

        tag.setTextSize(12);
        tag.setBackgroundResource(R.drawable.image_tag);
        tag.setTextColor(Color.parseColor("#FFC000"));
        // Placeholder text; getView replaces it with the row's tag before making it visible.
        tag.setText("考点");

        tag.setVisibility(View.INVISIBLE);
        tag.setLayoutParams(tagLayoutParams);

        imgTagLayout.addView(tag);
        // 设置note标志
        imgNote.setImageResource(R.drawable.havenote_new);
        imgNote.setVisibility(View.INVISIBLE);

        // Hidden until setCheck runs with mCheckState on; it sits in the bottom-right corner,
        // inset by General.DPtoPx(context, 2) on the right and bottom.
        SmoothCheckBox imgChooseCheckBox = new SmoothCheckBox(context);
        imgChooseCheckBox.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); // 底部靠右
        rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE); // 底部靠右
        rlLayoutParams.setMargins(0, 0, General.DPtoPx(context, 2),
                General.DPtoPx(context, 2));
        imgChooseCheckBox.setLayoutParams(rlLayoutParams);

        imgChoose.addView(imgChooseCheckBox);

        // 从先往后添加的

        frameLayout.addView(img);
        frameLayout.addView(imgGrey);
        frameLayout.addView(imgTagLayout);
        frameLayout.addView(imgNote);
        frameLayout.addView(imgChoose);

        return frameLayout;
    }

    /*
     * 获取FrameLayout中的ImageView
     */
    public ImageView getImageViewFromImage(FrameLayout gridImageFrameLayout) {
        // Index 0 is the ImageView added first in getGridImageView; the grey overlay is index 1
        // and the note icon is index 3.
        return (ImageView) gridImageFrameLayout.getChildAt(0);
    }
    public ImageView getImageGreyFromImage(FrameLayout gridImageFrameLayout) {
        return (ImageView) gridImageFrameLayout.getChildAt(1);
    }
    public ImageView getImageNoteFromImage(FrameLayout gridImageFrameLayout) {
        return (ImageView) gridImageFrameLayout.getChildAt(3);
    }


    /*
     * 获取FrameLayout中的TextView
     */
    public TextView getTagFromImage(FrameLayout gridImageFrameLayout) {
        // Index 2 is the RelativeLayout that holds the tag TextView as its only child.
        RelativeLayout layout = (RelativeLayout) gridImageFrameLayout.getChildAt(2);
        return (TextView) layout.getChildAt(0);
    }

    /*
     * 获取FrameLayout中的SmoothCheckBox
     */
    public SmoothCheckBox getCheckBoxFromImage(
            FrameLayout gridImageFrameLayout) {

        // Index 4 is the RelativeLayout that wraps the SmoothCheckBox.
        RelativeLayout v = (RelativeLayout) gridImageFrameLayout.getChildAt(4);
        return (SmoothCheckBox) v.getChildAt(0);
    }

    /**
     * Only stores the flag; visible rows change once the list redraws, for example after
     * notifyDataSetChanged.
     */
    public void setCheckState(boolean CheckState) {
        mCheckState = CheckState;
    }

    private void setCheck(FrameLayout gridImage,boolean Status) {
        SmoothCheckBox checkBox = getCheckBoxFromImage(gridImage);
        // Visibility follows check mode while the checked state is always applied, so selections
        // stay in place when check mode is left and entered again.
        if (mCheckState) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }
        checkBox.setChecked(Status);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Lets an ImageListView move its pinned header for the new first visible row; other list
        // types are not updated.
        if (view instanceof ImageListView) {
            ((ImageListView) view).updateHeader(firstVisibleItem);
        }
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }

    public void addClickListener(final ViewHolder holder, final int position,
                                 final int count, final FrameLayout image) {
        // The loop finds which of this row's cells was tapped by comparing identity; cells at or
        // beyond imageCount are GONE and are never matched.
        holder.image.get(count).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (int i = 0; i < imageData.get(position).imageCount; i++) {
                    if (holder.image.get(i) == v) {
                        // Outside check mode a tap reports (position, column); in check mode it
                        // flips the cell's checkbox instead.
                        if (!mCheckState) {
                            itemClick.onImageListViewItemClick(position, i);
                        }else {
                            RelativeLayout layout = (RelativeLayout)holder.image.get(i).getChildAt(4);
                            SmoothCheckBox checkBox = (SmoothCheckBox) layout.getChildAt(0);

                            if(!checkBox.isChecked()){
                                checkBox.setChecked(true,true);
                            }else{
                                checkBox.setChecked(false,true);
                            }
                        }
                        break;
                    }
                }
            }
        });
        // A long press outside check mode turns check mode on, redraws every row so checkboxes
        // appear, and toggles the pressed cell; in check mode it does nothing. Returning true
        // consumes the press, so no click follows.
        holder.image.get(count).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                for (int i = 0; i < imageData.get(position).imageCount; i++) {
                    if (holder.image.get(i) == v) {
                        if (!mCheckState) {
                            mCheckState = true;
                            notifyDataSetChanged();

                            RelativeLayout layout = (RelativeLayout)holder.image.get(i).getChildAt(4);
                            SmoothCheckBox checkBox = (SmoothCheckBox) layout.getChildAt(0);

                            if(!checkBox.isChecked()){
                                checkBox.setChecked(true,true);
                            }else{
                                checkBox.setChecked(false,true);
                            }
                        }
                        break;
                    }
                }
                return true;
            }
        });
        holder.image.get(count).setFocusable(false);
    }

    /**
     * Stored as the row view's tag; image holds the cells in column order, so index i is column i.
     */
    static class ViewHolder {
        /**
         * 日期
         */
        private TextView title;
        /**
         * 一行的多个图片容器
         */
        private List<FrameLayout> image;
    }

    /**
     * 回调接口： onImageListViewItemClick：不在checkbox的部分 onImageCheckChange：checkbox的部分
     */
    public interface onImageViewItemClickListener {
        void onImageListViewItemClick(int position, int column);

        void onImageCheckChange(int position, int column, boolean isChecked);
    }

    /**
     * 通过时间获取星期字符
     *
     * @param pTime：2017-01-01格式
     * @return 星期字符
     */
    private String getWeek(String pTime) {

        String Week = "";

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(format.parse(pTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            Week += "日";
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            Week += "一";
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            Week += "二";
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            Week += "三";
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            Week += "四";
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            Week += "五";
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            Week += "六";
        }
        return Week;
    }

}
