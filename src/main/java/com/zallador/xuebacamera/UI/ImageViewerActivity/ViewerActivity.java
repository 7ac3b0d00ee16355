/*
 * Full-screen pager for browsing a list of photos, where each photo's note and tags can be edited,
 * and the photo can be deleted, shared or moved to another subject. onCreate reads a serializable
 * PhotoData list and a start position from the intent and builds a ViewPager whose pages come from
 * ViewerAdapter. ViewerZoomAdapter also listens for page changes and touches, and it is the source
 * of the current position that every action reads. Each edit writes to PhotoDBManager first, then
 * updates the shared in-memory list, then redraws the bottom bar through initBottomBar. Deleting
 * or moving removes the entry and rebuilds the pager around the shorter list, and closes the
 * screen when no photo is left.
 */
package com.zallador.xuebacamera.UI.ImageViewerActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.Database.PhotoData;
import com.zallador.xuebacamera.ImageViewer.ImagePageViewTransformer;
import com.zallador.xuebacamera.R;
import com.zallador.xuebacamera.UI.ConfigActivity.TagManagerActivity;
import com.zallador.xuebacamera.UI.ImageListViewActivity.FlowLayout;
import com.zallador.xuebacamera.UI.ImageListViewActivity.LableSelectAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewerActivity extends AppCompatActivity {
    private ViewerAdapter imageViewerAdapter;
    private ViewerZoomAdapter imageViewerZoomAdapter;
    private ViewPager viewPager;
    private TextView mTitle;
    private RelativeLayout mBottomToolBar;
    private RelativeLayout mBottomNote;
    private RelativeLayout mTopToolBar;
    private RelativeLayout mImageViewLayout;
    private ImageView mButtonBack;
    private ImageView mButtonShare;
    private ImageView mButtonDelete;
    private ImageView mButtonChange;
    private ImageView mButtonTag;
    private ImageView mButtonNote;
    /**
     * Photos being browsed, as received from the intent; the same list object is handed to both
     * adapters and is changed in place by delete, move, tag and note edits.
     */
    private List<PhotoData> urls;
    private TextView note;
    private LinearLayout tagLayout;
    private HorizontalScrollView tagScrollView;
    private PhotoDBManager database;
    /**
     * Holds only the starting position; later actions read the live position from
     * imageViewerZoomAdapter, and their local curPos variables shadow this field.
     */
    private int curPos;
    private String url;
    /**
     * True while the inline edit row stands in the tag dialog in place of the placeholder chip;
     * reset each time the dialog opens, because the field outlives the dialog.
     */
    private boolean isEditing = false;
    /**
     * Subject name from the intent; shown as the title and left out of the targets offered when
     * moving a photo.
     */
    private String curSubject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(R.layout.activity_viewer);
        // Database singleton built from the application context, so it does not hold a reference
        // to this activity.
        database = PhotoDBManager.getInstance(getApplicationContext());
        // Must run before the title is set and before initViewpager, because both use views looked
        // up here.
        initUI();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Precondition: the launching intent carries extras with a "list" entry holding a List of
        // PhotoData, a "Subject" string and a "Pos" int; without extras, getExtras returns null
        // and this line throws.
        urls = (List<PhotoData>) bundle.getSerializable("list");
        curSubject = bundle.getString("Subject");
        mTitle.setText(curSubject);
        // A position saved by onSaveInstanceState wins over the intent's, so recreation after a
        // sensor-driven rotation reopens the page the user was on, not the one first tapped.
        if (savedInstanceState != null) {
            curPos = savedInstanceState.getInt("curPos");
        } else {
            curPos = bundle.getInt("Pos");
        }
        initViewpager(curPos);
    }

    /**
     * Looks up every view and attaches the single shared clickListener, which dispatches on view
     * id.
     */
    private void initUI() {
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        mImageViewLayout = (RelativeLayout) findViewById(R.id.rl_image);
        note = ((TextView) findViewById(R.id.tv_bottom_note));
        note.setText("");
        tagLayout = (LinearLayout) findViewById(R.id.ll_bottom_tag);
        tagScrollView = ((HorizontalScrollView) findViewById(R.id.hsv_bottom_tag));
        mTopToolBar = (RelativeLayout) findViewById(R.id.rl_top_toolbar);
        mBottomNote = (RelativeLayout) findViewById(R.id.rl_bottom_note);
        mBottomToolBar = (RelativeLayout) findViewById(R.id.rl_bottom_toolbar);
        mButtonBack = (ImageView) findViewById(R.id.iv_top_back);
        mButtonShare = (ImageView) findViewById(R.id.iv_top_share);
        mButtonDelete = (ImageView) findViewById(R.id.iv_top_delete);
        mButtonChange = (ImageView) findViewById(R.id.iv_top_change);
        mButtonNote = (ImageView) findViewById(R.id.iv_bottom_note);
        mButtonTag = (ImageView) findViewById(R.id.iv_bottom_tag);
        mButtonBack.setOnClickListener(clickListener);
        mButtonChange.setOnClickListener(clickListener);
        mButtonShare.setOnClickListener(clickListener);
        mButtonDelete.setOnClickListener(clickListener);
        mButtonNote.setOnClickListener(clickListener);
        mButtonTag.setOnClickListener(clickListener);
        // Tapping the note text or the tag strip opens the same dialogs as the note and tag icons
        // do.
        note.setOnClickListener(clickListener);
        tagScrollView.setOnClickListener(clickListener);
    }

    /**
     * Request code 20 is used only by the tag-manager launch inside showAddTagDialog, which
     * dismisses the dialog first; it is reopened here whatever the result code, so it reloads the
     * system tag list from preferences.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20) {
            showAddTagDialog();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the zoom adapter's position rather than the curPos field, because swiping never
        // updates the field.
        outState.putInt("curPos", imageViewerZoomAdapter.getCurrentPosition());
    }

    @Override
    public void onBackPressed() {
        // Same exit animation pair as the back icon and the last-photo removal paths use.
        finish();
        overridePendingTransition(R.anim.zoomin_finish, R.anim.zoomout_finish);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking; onResume and onPause are paired so each visible span is
        // counted.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Creates a new ViewPager on every call; delete and move call this again after removing the
     * old pager, so the view and both adapters are rebuilt around the current list.
     */
    private void initViewpager(int initPos) {
        viewPager = new ViewPager(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(layoutParams);
        mImageViewLayout.addView(viewPager);
        // The pager is added after the toolbars in the same layout, so it would cover them unless
        // they are moved to the top of the stacking order.
        mTopToolBar.bringToFront();
        mBottomToolBar.bringToFront();
        imageViewerAdapter = new ViewerAdapter(getApplicationContext(), imageViewerZoomAdapter, urls, note);
        // The zoom adapter receives the bars, note, tag row and title, and serves as the
        // page-change and touch listener for the pager.
        imageViewerZoomAdapter = new ViewerZoomAdapter(getApplicationContext(), imageViewerAdapter, urls, note, tagLayout, mBottomToolBar, mBottomNote, mTitle);
        viewPager.setAdapter(imageViewerAdapter);
        viewPager.setPageTransformer(true, new ImagePageViewTransformer());

        viewPager.addOnPageChangeListener(imageViewerZoomAdapter);
        viewPager.setOnTouchListener(imageViewerZoomAdapter);
        // The bottom bar is filled directly for the starting page, so it matches that photo
        // without waiting for a page change.
        viewPager.setCurrentItem(initPos);
        initBottomBar(initPos);
    }

    /**
     * Fills the bottom bar for one position; initPos must be a valid index, and getNote and getTag
     * must not return null. The bar shows when the note is non-empty or tags exist; for example,
     * note "" with tags "a*b" gives a visible bar holding two chips, "a" and "b".
     */
    public void initBottomBar(int initPos) {
        if (!urls.get(initPos).getNote().equals("")) {
            mBottomNote.setVisibility(View.VISIBLE);
            note.setText(urls.get(initPos).getNote());
        } else {
            mBottomNote.setVisibility(View.INVISIBLE);
        }
        // Tags are stored '*'-separated; "#" means the photo has no tags
        if (!urls.get(initPos).getTag().equals("#")) {
            // "[*]" is a character class matching a literal asterisk; a bare "*" would be an
            // invalid regex because it is a quantifier.
            String[] tags = urls.get(initPos).getTag().split("[*]");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Each chip gets a left gap of 8 passed through General.DPtoPx and no other margin;
            // one params object is shared by every chip.
            params.setMargins(General.DPtoPx(getApplicationContext(), 8), 0, 0, 0);
            mBottomNote.setVisibility(View.VISIBLE);
            tagLayout.setVisibility(View.VISIBLE);
            // Clears chips from the previous page or the previous edit, so chips do not pile up
            // across redraws.
            tagLayout.removeAllViews();
            for (String tagString : tags) {
                TextView tag = new TextView(getApplicationContext());
                tag.setText(tagString);
                tag.setGravity(Gravity.CENTER);
                tag.setTextColor(Color.WHITE);
                tag.setBackgroundResource(R.drawable.tag_viewer);
                tag.setLayoutParams(params);
                tagLayout.addView(tag);
            }
        } else {
            tagLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the current photo through a system share chooser, using a file URI built from the
     * stored path.
     */
    private void shareImage() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        int curPos = imageViewerZoomAdapter.getCurrentPosition();
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(urls.get(curPos).getUrl())));
        startActivity(Intent.createChooser(intent, "分享到应用"));
    }

    /**
     * Confirms, then deletes the current photo from the database and the list. If it was the only
     * photo the screen closes. If it was the last of several, the pager reopens one page earlier.
     * Otherwise it reopens at the same index, which now holds the next photo. For example, in a
     * list of 3, deleting index 2 reopens at 1, and deleting index 1 reopens at 1, which shows the
     * former index 2.
     */
    public void showDeletePhotoDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(ViewerActivity.this, R.style.dialog).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.delete_subject);
        Button bt_ok = (Button) window.findViewById(R.id.bt_ok);
        final RelativeLayout bt_cancel = (RelativeLayout) window.findViewById(R.id.bt_cancel);
        TextView tv_title = ((TextView) window.findViewById(R.id.tv_title));
        tv_title.setText("要删除当前照片吗？");
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int curPos = imageViewerZoomAdapter.getCurrentPosition();
                // Only one photo is left: nothing to show after removal, so the screen closes.
                if (curPos == 0 && urls.size() == 1) {
                    database.deleteData(urls.get(curPos).getUrl());
                    urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                    alertDialog.dismiss();
                    finish();
                    overridePendingTransition(R.anim.zoomin_finish, R.anim.zoomout_finish);
                } else {
                    if (curPos == urls.size() - 1) {
                        database.deleteData(urls.get(curPos).getUrl());
                        urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                        // The old pager is removed before initViewpager adds a new one to the same
                        // layout; otherwise two pagers would be stacked.
                        mImageViewLayout.removeView(viewPager);
                        initViewpager(curPos - 1);
                        imageViewerAdapter.notifyDataSetChanged();
                    } else {
                        database.deleteData(urls.get(curPos).getUrl());
                        urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                        mImageViewLayout.removeView(viewPager);
                        initViewpager(curPos);
                        imageViewerAdapter.notifyDataSetChanged();
                    }
                    alertDialog.dismiss();
                }
            }
        });

    }

    /**
     * Tag editor for the current photo. tagView and tagViewState are parallel lists: a chip for
     * each pending tag, and whether that chip is armed for deletion (shown with " ×"). A tag can
     * be added with the + button, the Enter key or a system tag tap. A chip is removed by tapping
     * it twice, or by pressing backspace twice while the field is empty. OK joins the chips with
     * '*' and saves the result.
     */
    public void showAddTagDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(ViewerActivity.this, R.style.dialog).create();
        alertDialog.show();
        // Clearing these flags lets the EditText, which is added after the dialog is created, take
        // focus and open the soft keyboard.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The keyboard starts hidden; it is shown only when the placeholder chip is tapped.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.add_tag);
        final FlowLayout flowLayout = (FlowLayout) window.findViewById(R.id.fl_tag);
        FlowLayout flowLayoutBottom = (FlowLayout) window.findViewById(R.id.fl_systag);
        Button buttonOk = (Button) window.findViewById(R.id.bt_ok);
        RelativeLayout buttonCancel = (RelativeLayout) window.findViewById(R.id.bt_cancel);
        TextView buttonTagManager = (TextView) window.findViewById(R.id.tv_tag_manager);
        buttonTagManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewerActivity.this, TagManagerActivity.class);
                alertDialog.dismiss();
                startActivityForResult(intent, 20);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        // System tags come from the "config" preferences under "sysTag" as a '*'-joined string;
        // the default splits into four names.
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        sharedPreferences.edit();
        String tagGet = sharedPreferences.getString("sysTag", "试卷*重点*例题*考点");
        String[] tagGets = tagGet.split("[*]");
        final List<String> sysTag = new ArrayList<>();
        for (String tagName : tagGets) {
            sysTag.add(tagName);
        }
        // Fixed when the dialog opens and used only to read the photo's current tags; OK reads the
        // position again when it saves.
        final int curPos = imageViewerZoomAdapter.getCurrentPosition();
        String originTag = urls.get(curPos).getTag();
        // Any add or remove must touch both lists at the same index, or a chip's armed state would
        // belong to another chip.
        final List<TextView> tagView = new ArrayList<>();
        final List<Boolean> tagViewState = new ArrayList<>();

        // Row holding the edit field and the + button; it is swapped in for the placeholder chip
        // while typing.
        final LinearLayout addTagLayout = new LinearLayout(getApplicationContext());
        addTagLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        addTagLayout.setOrientation(LinearLayout.HORIZONTAL);


        final EditText editText = new EditText(getApplicationContext());
        editText.setHint("标签");
        editText.setMinEms(2);
        editText.setTextSize(13f);
        editText.setBackgroundResource(R.drawable.tag_normal_edit);
        editText.setHintTextColor(Color.parseColor("#b4b4b4"));
        editText.setTextColor(Color.parseColor("#000000"));

        final TextView addButton = getAddTagButton();

        LinearLayout.LayoutParams addButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The negative left margin of 19 pulls the 19-sized + button back over the right end of
        // the edit field.
        addButtonLayoutParams.setMargins(General.DPtoPx(getApplicationContext(), -19), 0, 0, 0);
        addButton.setLayoutParams(addButtonLayoutParams);
        // Setting width and height after setLayoutParams still applies, because the button holds
        // this same params object.
        addButtonLayoutParams.width = General.DPtoPx(getApplicationContext(), 19);
        addButtonLayoutParams.height = General.DPtoPx(getApplicationContext(), 19);
        addButton.setGravity(Gravity.CENTER);

        addTagLayout.addView(editText);
        addTagLayout.addView(addButton);

        final TextView normalTag = getAddTagNormal();
        flowLayout.addView(normalTag);
        // The field persists across openings of the dialog, so it is reset here to match the
        // freshly added placeholder.
        isEditing = false;
        normalTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flowLayout.removeView(normalTag);
                flowLayout.addView(addTagLayout);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // With HIDE_NOT_ALWAYS as the hide flag, this toggle opens the keyboard while it
                // is hidden.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                isEditing = true;
            }
        });
        // Ignores an empty field; rejects text equal to any chip's displayed text, clearing the
        // field and showing a toast; otherwise appends a new chip.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String editTextContent = editText.getText().toString();
                if (!editTextContent.equals("")) {
                    String tempStr;
                    for (final TextView tag : tagView) {
                        tempStr = tag.getText().toString();
                        if (tempStr.equals(editTextContent)) {
                            editText.setText("");
                            editText.requestFocus();
                            Toast.makeText(ViewerActivity.this, "标签重复", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    final TextView temp = getTag(editText.getText().toString());
                    tagView.add(temp);
                    tagViewState.add(false);
                    // The index is looked up at click time, because earlier removals shift
                    // positions. The first tap arms the chip; the second removes it from the
                    // layout and from both lists.
                    temp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final int curIndex = tagView.indexOf(temp);
                            if (!tagViewState.get(curIndex)) {
                                temp.setText(temp.getText() + " ×");
                                temp.setBackgroundResource(R.drawable.tag_delete);
                                temp.setTextColor(Color.parseColor("#ffffff"));
                                tagViewState.set(curIndex, true);
                            } else {
                                flowLayout.removeView(temp);
                                tagView.remove(curIndex);
                                tagViewState.remove(curIndex);
                            }
                        }
                    });
                    flowLayout.addView(temp);
                    // If the edit row is showing, it is swapped back for the placeholder.
                    // Otherwise bringToFront moves the placeholder to the last child slot, keeping
                    // it after the new chip.
                    if (isEditing) {
                        flowLayout.removeView(addTagLayout);
                        flowLayout.addView(normalTag);
                        isEditing = false;
                    } else {
                        normalTag.bringToFront();
                    }
                    editText.setText("");
                    editText.requestFocus();
                }
            }
        });
        // Preloads the photo's saved tags as chips; "#" means none.
        if (!originTag.equals("#")) {
            String[] tags = originTag.split("[*]");
            for (String tagName : tags) {
                final TextView temp = getTag(tagName);
                flowLayout.addView(temp);
                tagView.add(temp);
                tagViewState.add(false);
                temp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int curIndex = tagView.indexOf(temp);
                        if (tagViewState.get(curIndex) == false) {
                            temp.setText(temp.getText() + " ×");
                            temp.setBackgroundResource(R.drawable.tag_delete);
                            temp.setTextColor(Color.parseColor("#ffffff"));
                            tagViewState.set(curIndex, true);
                        } else {
                            flowLayout.removeView(temp);
                            tagView.remove(curIndex);
                            tagViewState.remove(curIndex);
                        }
                    }
                });
            }
        }

        // Moves the placeholder behind the preloaded chips, so it stays the last item in the flow.
        normalTag.bringToFront();
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only key-down is handled, so each press acts once rather than on both down and
                // up.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (i) {
                        case KeyEvent.KEYCODE_ENTER:
                            String editTextContent = editText.getText().toString();
                            if (editTextContent.equals("")) {
                                // An empty field consumes Enter without adding anything.
                                return true;
                            }
                            String tempStr;
                            for (TextView tag : tagView) {
                                tempStr = tag.getText().toString();
                                if (tempStr.equals(editTextContent)) {
                                    editText.setText("");
                                    editText.requestFocus();
                                    Toast.makeText(ViewerActivity.this, "标签重复", Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                            }
                            final TextView temp = getTag(editText.getText().toString());
                            tagView.add(temp);
                            tagViewState.add(false);
                            temp.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final int curIndex = tagView.indexOf(temp);
                                    if (!tagViewState.get(curIndex)) {
                                        temp.setText(temp.getText() + " ×");
                                        temp.setBackgroundResource(R.drawable.tag_delete);
                                        temp.setTextColor(Color.parseColor("#ffffff"));
                                        tagViewState.set(curIndex, true);
                                    } else {
                                        flowLayout.removeView(temp);
                                        tagView.remove(curIndex);
                                        tagViewState.remove(curIndex);
                                    }
                                }
                            });
                            flowLayout.addView(temp);
                            // Unlike the + button, Enter always swaps the edit row back for the
                            // placeholder, because it can only fire while the field is showing.
                            flowLayout.removeView(addTagLayout);
                            flowLayout.addView(normalTag);
                            isEditing = false;
                            editText.setText("");
                            editText.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DEL:
                            // First backspace marks the last tag for deletion, the second removes it
                            int lastIndex = tagView.size() - 1;
                            if (lastIndex < 0) {
                                return false;
                            }
                            TextView prevTag = tagView.get(lastIndex);
                            if (tagViewState.get(lastIndex)) {
                                tagView.remove(prevTag);
                                tagViewState.remove(lastIndex);
                                flowLayout.removeView(prevTag);
                            } else if (editText.getText().toString().equals("")) {
                                prevTag.setText(prevTag.getText() + " ×");
                                prevTag.setBackgroundResource(R.drawable.tag_delete);
                                prevTag.setTextColor(Color.parseColor("#ffffff"));
                                tagViewState.set(lastIndex, true);
                            }
                        // The backspace case falls through to here; every backspace path except
                        // the first-chip guard ends by returning false, so the EditText still gets
                        // the key.
                        default:
                            break;
                    }
                }
                return false;
            }
        });


        // Any edit to the field disarms every armed chip: " ×" is stripped, and the chip takes the
        // finish background and green text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Walks both lists by index; only chips whose state is true are changed.
                for (int k = 0; k < tagViewState.size(); k++) {
                    if (tagViewState.get(k) == true) {
                        TextView tmp = tagView.get(k);
                        tmp.setText(tmp.getText().toString().replace(" ×", ""));
                        tagViewState.set(k, false);
                        tmp.setBackgroundResource(R.drawable.tag_finish);
                        tmp.setTextColor(Color.parseColor("#66CDAA"));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // System tags fill the lower flow layout; tapping one adds a chip unless a chip already
        // has that name. Here " ×" is stripped first, so an armed chip still counts as a
        // duplicate.
        for (final String sysTagText : sysTag) {
            TextView textView = getSysTag(sysTagText);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tempStr;
                    for (TextView tag : tagView) {
                        tempStr = tag.getText().toString().replace(" ×", "");
                        if (tempStr.equals(sysTagText)) {
                            Toast.makeText(ViewerActivity.this, "标签重复", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    final TextView temp = getTag(sysTagText);
                    tagView.add(temp);
                    tagViewState.add(false);
                    temp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final int curIndex = tagView.indexOf(temp);
                            if (tagViewState.get(curIndex) == false) {
                                temp.setText(temp.getText() + " ×");
                                temp.setBackgroundResource(R.drawable.tag_delete);
                                temp.setTextColor(Color.parseColor("#ffffff"));
                                tagViewState.set(curIndex, true);
                            } else {
                                flowLayout.removeView(temp);
                                tagView.remove(curIndex);
                                tagViewState.remove(curIndex);
                            }
                        }
                    });
                    flowLayout.addView(temp);
                    if (isEditing) {
                        flowLayout.removeView(addTagLayout);
                        flowLayout.addView(normalTag);
                        isEditing = false;
                    } else {
                        normalTag.bringToFront();
                    }
                    editText.setText("");
                    editText.requestFocus();
                }
            });
            // The system tag view itself stays in the lower layout; only a new chip built by
            // getTag goes into the upper one.
            flowLayoutBottom.addView(textView);
        }
        // Builds the '*'-joined tag string from the chips in order, then appends any text left in
        // the field. If nothing results, the string is "#". For example, chips "a" and "b ×" with
        // field text "c" give "a*b*c". The result is written to the database and the list, and the
        // bar is redrawn.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < tagView.size(); i++) {
                    if (tagViewState.get(i) == false) {
                        sb.append(tagView.get(i).getText().toString());
                    } else {
                        // Strip the trailing " ×" delete marker
                        String text = tagView.get(i).getText().toString();
                        // " ×" is two characters, a space and the mark, hence length minus 2.
                        text = text.substring(0, text.length() - 2);
                        sb.append(text);
                    }
                    if (i != tagView.size() - 1) {
                        sb.append("*");
                    }
                }
                // Text still in the field counts as a tag even if it was never committed; it is
                // not checked for duplicates.
                if (!editText.getText().toString().equals("")) {
                    if (!sb.toString().equals("")) {
                        sb.append("*" + editText.getText().toString());
                    } else {
                        sb.append(editText.getText().toString());
                    }
                }
                String tag = sb.toString();
                if (tag.equals("")) {
                    tag = "#";
                }
                // The position is read again at save time and used for the database row, the list
                // entry and the redraw.
                int curPos = imageViewerZoomAdapter.getCurrentPosition();
                database.addTag("", urls.get(curPos).getUrl(), tag);
                urls.get(curPos).setTag(tag);
                initBottomBar(curPos);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Grey placeholder chip; tapping it swaps in the edit row.
     */
    private TextView getAddTagNormal() {
        TextView editText = new TextView(getApplicationContext());
        editText.setTextSize(13f);
        editText.setBackgroundResource(R.drawable.tag_normal);
        editText.setTextColor(Color.parseColor("#b4b4b4"));
        editText.setText("点击添加");
        return editText;
    }

    /**
     * The "+" button placed beside the edit field.
     */
    private TextView getAddTagButton() {
        TextView editText = new TextView(getApplicationContext());
        editText.setTextSize(13f);
        editText.setBackgroundResource(R.drawable.back_add_tag);
        editText.setTextColor(Color.parseColor("#0198B7"));
        editText.setText("+");
        return editText;
    }

    /**
     * Chip for a tag pending in the dialog, drawn in the prepare style.
     */
    private TextView getTag(String tag) {
        TextView editText = new TextView(getApplicationContext());
        editText.setTextSize(13f);
        editText.setBackgroundResource(R.drawable.tag_prepare);
        editText.setTextColor(Color.parseColor("#0198B7"));
        editText.setText(tag);
        return editText;
    }

    /**
     * Grey chip for a system tag in the lower list.
     */
    private TextView getSysTag(String tag) {
        TextView editText = new TextView(getApplicationContext());
        editText.setTextSize(13f);
        editText.setBackgroundResource(R.drawable.tag_finish);
        editText.setTextColor(Color.parseColor("#BEBEBE"));
        editText.setText(tag);
        return editText;
    }

    /**
     * Lists every subject except the current one. After a tap and a confirm, the current photo
     * moves to the chosen subject and leaves this list, with the same three outcomes as deletion:
     * close, step back a page, or stay at the index. Cancel in the confirm dialog closes both
     * dialogs.
     */
    private void showChangeSubjectDialog() {
        final AlertDialog alertDialogChange = new AlertDialog.Builder(ViewerActivity.this, R.style
                .dialog).create();
        alertDialogChange.show();
        Window windowChange = alertDialogChange.getWindow();
        windowChange.setContentView(R.layout.change_subject);
        final ListView lv_select = (ListView) windowChange.findViewById(R.id.lv_select_in_photos);
        final RelativeLayout bt_cancel = (RelativeLayout) windowChange.findViewById(R.id.bt_cancel);
        final List<String> subjectList = database.getSubjects();
        // Removes the first entry equal to the current subject's name.
        subjectList.remove(curSubject);
        if (subjectList.size() == 0) {
            // With no other subject, a single placeholder entry is shown so the list is not empty;
            // tapping it only shows a toast.
            subjectList.add("无其它科目");
        }
        lv_select.setAdapter(new LableSelectAdapter(this, subjectList));
        lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int i,
                                    long l) {
                // Matched by comparing with the same literal added above, so a real subject with
                // that exact name would also be treated as the placeholder.
                if (subjectList.get(i).equals("无其它科目")) {
                    Toast.makeText(ViewerActivity.this, "无其它科目", Toast.LENGTH_SHORT).show();
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder
                            (ViewerActivity.this, R.style.dialog).create
                            ();
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    window.setContentView(R.layout.change_confirm);
                    Button bt_ok = (Button) window.findViewById(R.id.bt_ok);
                    final RelativeLayout bt_cancel = (RelativeLayout) window.findViewById(R.id
                            .bt_cancel);
                    TextView tv_title = ((TextView) window.findViewById(R.id
                            .tv_title));
                    tv_title.setText("确认要将照片转移到" + subjectList.get(i) + "吗？");
                    bt_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            alertDialogChange.dismiss();
                        }
                    });
                    bt_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tapped row index is captured from onItemClick; subjectList is
                            // not changed after the adapter is set, so the index stays valid.
                            String newSubject = subjectList.get(i);
                            int curPos = imageViewerZoomAdapter.getCurrentPosition();
                            if (curPos == 0 && urls.size() == 1) {
                                database.moveDataToNewSubject(urls.get(curPos).getUrl(), newSubject);
                                urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                                alertDialogChange.dismiss();
                                alertDialog.dismiss();
                                finish();
                                overridePendingTransition(R.anim.zoomin_finish, R.anim.zoomout_finish);
                            } else {
                                if (curPos == urls.size() - 1) {
                                    database.moveDataToNewSubject(urls.get(curPos).getUrl(), newSubject);
                                    urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                                    mImageViewLayout.removeView(viewPager);
                                    initViewpager(curPos - 1);
                                    imageViewerAdapter.notifyDataSetChanged();
                                } else {
                                    database.moveDataToNewSubject(urls.get(curPos).getUrl(), newSubject);
                                    urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                                    mImageViewLayout.removeView(viewPager);
                                    initViewpager(curPos);
                                    imageViewerAdapter.notifyDataSetChanged();
                                }
                                alertDialogChange.dismiss();
                                alertDialog.dismiss();
                            }
                        }
                    });

                }

            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogChange.dismiss();
            }
        });
    }
    /**
     * Note editor with the keyboard forced visible; the field starts with the photo's current
     * note. curPos is fixed when the dialog opens.
     */
    public void showAddNoteDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(ViewerActivity.this, R.style.dialog).create();
        alertDialog.show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.add_note);
        final EditText text = (EditText) window.findViewById(R.id.et_search);
        TextView title = (TextView) window.findViewById(R.id.tv_title);
        title.setText("添加笔记");
        final int curPos = imageViewerZoomAdapter.getCurrentPosition();
        String originNote = urls.get(curPos).getNote();
        text.setText(originNote);
        text.setHint("请输入要添加的笔记");
        text.requestFocus();
        Button btOk = (Button) window.findViewById(R.id.btok_search);
        RelativeLayout btCancel = (RelativeLayout) window.findViewById(R.id.btcancel_search);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newNote = text.getText().toString();
                // Set here because initBottomBar only writes the note text when it is non-empty;
                // saving an empty note would otherwise leave the old text in place.
                note.setText(newNote);
                database.addNote("", urls.get(curPos).getUrl(), newNote);
                urls.get(curPos).setNote(newNote);
                // Redraws visibility: an empty note hides the bar unless the photo has tags.
                initBottomBar(curPos);
                alertDialog.dismiss();

            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Built by a field initializer, which runs before onCreate, so the listener already exists
     * when initUI attaches it. The tag icon and the tag strip open the tag dialog; the note icon
     * and the note text open the note dialog.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_top_back:
                    finish();
                    overridePendingTransition(R.anim.zoomin_finish, R.anim.zoomout_finish);
                    break;
                case R.id.iv_top_delete:
                    showDeletePhotoDialog();
                    break;
                case R.id.iv_top_change:
                    showChangeSubjectDialog();
                    break;
                case R.id.iv_top_share:
                    shareImage();
                    break;
                case R.id.hsv_bottom_tag:
                    showAddTagDialog();
                    break;
                case R.id.tv_bottom_note:
                    showAddNoteDialog();
                    break;
                case R.id.iv_bottom_note:
                    showAddNoteDialog();
                    break;
                case R.id.iv_bottom_tag:
                    showAddTagDialog();
                    break;
                default:

                    break;
            }
        }
    };
}
