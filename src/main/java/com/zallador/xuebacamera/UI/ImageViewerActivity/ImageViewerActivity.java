/*
 * Shows the photos of one subject in a full-screen, swipeable viewer and lets the user delete,
 * share, move, tag or annotate the photo on screen. onCreate reads the photo list, subject name
 * and start index from the intent extras, builds a ViewPager over that list, and initBottomBar
 * draws the note and tag chips for a given index. The same urls list object goes to both pager
 * adapters. Each edit is written to the database, then to the matching PhotoData in urls, then
 * shown either by redrawing the bottom bar or by rebuilding the pager. The photo actions take the
 * on-screen index from imageViewerZoomAdapter, which is registered as the pager's page-change and
 * touch listener.
 */
package com.zallador.xuebacamera.UI.ImageViewerActivity;

import android.app.AlertDialog;
import android.content.Context;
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
import java.util.List;

public class ImageViewerActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private ImageViewerAdapter imageViewerAdapter;
    private ImageViewerZoomAdapter imageViewerZoomAdapter;
    private RelativeLayout mImageViewLayout;
    private LinearLayout tagLayout;
    private RelativeLayout mTopToolBar;
    private ImageView mButtonBack;
    private ImageView mButtonShare;
    private ImageView mButtonDelete;
    private ImageView mButtonChange;
    private TextView note;
    private RelativeLayout mBottomToolBar;
    private RelativeLayout mBottomNote;
    private ImageView mButtonNote;
    private ImageView mButtonTag;
    /**
     * Subject name taken from the intent. It is shown as the title and is left out of the list of
     * subjects a photo can be moved to.
     */
    private String curSubject;
    /**
     * Start index, from the intent or from saved state. It is only used to open the pager; later
     * actions declare a local curPos from the zoom adapter, which hides this field.
     */
    private int curPos;
    /**
     * Photos of the subject in pager order. Both adapters get this same list object, so removing
     * an entry here is what the pager shows after notifyDataSetChanged or a rebuild.
     */
    private List<PhotoData> urls;
    private PhotoDBManager database;
    /**
     * True while the tag dialog shows the input row in place of the placeholder chip. It is reset
     * to false each time the dialog opens.
     */
    private boolean isEditing=false;
    private String url;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen with sensor rotation. A rotation recreates the activity, which is why the
        // shown page is saved in onSaveInstanceState and restored below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);


        setContentView(R.layout.activity_view_image);
        database=PhotoDBManager.getInstance(getApplicationContext());
        initUI();
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        // Callers must supply the extras "list" (a serializable List of PhotoData), "Subject" and
        // "Pos". The bundle is used directly without a null check.
        urls=(List<PhotoData>)bundle.getSerializable("list");
        curSubject=bundle.getString("Subject");
        mTitle.setText(curSubject);
        // After a rotation the saved page wins over the requested one. For example, opened at 2,
        // swiped to 5, then rotated: the viewer reopens at 5.
        if(savedInstanceState!=null){
            curPos=savedInstanceState.getInt("curPos");
        }else{
            curPos=bundle.getInt("Pos");
        }
        initViewpager(curPos);

    }
    /**
     * Looks up the toolbar and bottom-bar views and sends every clickable one to clickListener. It
     * must run before initViewpager, which hands these views to the adapters.
     */
    private void initUI(){
        mTitle=(TextView)findViewById(R.id.tv_top_title);
        mImageViewLayout=(RelativeLayout)findViewById(R.id.rl_image);
        note=(TextView)findViewById(R.id.tv_bottom_note);
        note.setText("");
        tagLayout=(LinearLayout)findViewById(R.id.ll_bottom_tag);
        mTopToolBar=(RelativeLayout)findViewById(R.id.rl_top_toolbar);
        mBottomNote=(RelativeLayout)findViewById(R.id.rl_bottom_note);
        mBottomToolBar=(RelativeLayout)findViewById(R.id.rl_bottom_toolbar);
        mButtonBack=(ImageView)findViewById(R.id.iv_top_back);
        mButtonShare=(ImageView)findViewById(R.id.iv_top_share);
        mButtonDelete=(ImageView)findViewById(R.id.iv_top_delete);
        mButtonChange=(ImageView)findViewById(R.id.iv_top_change);
        mButtonNote=(ImageView)findViewById(R.id.iv_bottom_note);
        mButtonTag=(ImageView)findViewById(R.id.iv_bottom_tag);
        mButtonBack.setOnClickListener(clickListener);
        mButtonChange.setOnClickListener(clickListener);
        mButtonShare.setOnClickListener(clickListener);
        mButtonDelete.setOnClickListener(clickListener);
        mButtonNote.setOnClickListener(clickListener);
        mButtonTag.setOnClickListener(clickListener);
        note.setOnClickListener(clickListener);
        tagLayout.setOnClickListener(clickListener);


    }
    /**
     * One listener dispatches by view id. The note text and the note icon both open the note
     * dialog, and the tag strip and the tag icon both open the tag dialog.
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.iv_top_back:
                    ImageViewerActivity.this.finish();
                    overridePendingTransition(R.anim.zoomin_finish,R.anim.zoomout_finish);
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
                case R.id.ll_bottom_tag:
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
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 20 is the tag manager started from the tag dialog. The dialog is reopened
        // whatever the result code, so it reads the preset tags from preferences again and shows
        // any edits made there.
        if(requestCode==20){
            showAddTagDialog();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page the zoom adapter reports, which follows swipes, and not the curPos field,
        // which only holds the start index.
        outState.putInt("curPos",imageViewerZoomAdapter.getCurrentPosition());

    }
    @Override
    public void onBackPressed() {
        // Same exit and animation as the back icon in the top toolbar.
        finish();
        overridePendingTransition(R.anim.zoomin_finish,R.anim.zoomout_finish);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session call, paired with the one in onPause.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    /**
     * Builds a new pager inside rl_image on each call. Callers that rebuild remove the old pager
     * first, so the layout holds one pager at a time.
     */
    private void initViewpager(int initPos){
         viewPager=new ViewPager(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(layoutParams);
        mImageViewLayout.addView(viewPager);
        // The pager is added after the toolbars and would draw over them. Bringing both bars to
        // the front keeps them on top.
        mTopToolBar.bringToFront();
        mBottomToolBar.bringToFront();
        imageViewerAdapter=new ImageViewerAdapter(this.getApplicationContext(),urls,note);
        // The zoom adapter gets the pager adapter, the list and the bottom-bar and title views. It
        // is registered below as both the page-change listener and the touch listener.
        imageViewerZoomAdapter=new ImageViewerZoomAdapter(this.getApplicationContext(),imageViewerAdapter,urls,note,tagLayout,mBottomToolBar,mBottomNote,mTitle);
        viewPager.setAdapter(imageViewerAdapter);
        viewPager.setPageTransformer(true,new ImagePageViewTransformer());
        viewPager.addOnPageChangeListener(imageViewerZoomAdapter);
        viewPager.setOnTouchListener(imageViewerZoomAdapter);
        // The start page's note and tags are drawn here directly from urls.
        viewPager.setCurrentItem(initPos);
        initBottomBar(initPos);
    }
    /**
     * Redraws the bottom strip for index initPos from urls. The note bar is shown only for a
     * non-empty note, but it is forced visible whenever the photo has tags.
     */
    public void initBottomBar(int initPos){
        if(!urls.get(initPos).getNote().equals("")){
            mBottomNote.setVisibility(View.VISIBLE);
            note.setText(urls.get(initPos).getNote());
        }else{
            mBottomNote.setVisibility(View.INVISIBLE);
        }
        // "#" marks a photo without tags; tags are joined with '*'
        if(!urls.get(initPos).getTag().equals("#")){
            // split takes a regex, so '*' is wrapped in a character class; for example, "a*b"
            // gives two chips. Old chips are removed first so that repeated redraws don't stack.
            String[] tags=urls.get(initPos).getTag().split("[*]");
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(General.DPtoPx(getApplicationContext(),8),0,0,0);
            mBottomNote.setVisibility(View.VISIBLE);
            tagLayout.setVisibility(View.VISIBLE);
            tagLayout.removeAllViews();
            for(String tagString:tags){
                TextView tag=new TextView(getApplicationContext());
                tag.setText(tagString);
                tag.setGravity(Gravity.CENTER);
                tag.setTextColor(Color.WHITE);
                tag.setBackgroundResource(R.drawable.tag_viewer);
                tag.setLayoutParams(params);
                tagLayout.addView(tag);
            }
        }else{
            tagLayout.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Shares the file of the current page as a file URI through the system chooser.
     */
    private void shareImage(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        int curPos=imageViewerZoomAdapter.getCurrentPosition();
        intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(urls.get(curPos).getUrl())));
        startActivity(Intent.createChooser(intent,"分享到应用"));
    }

    /**
     * Asks for confirmation, then deletes the current photo from the database and from urls, and
     * rebuilds the pager at an index that still exists.
     */
    public void showDeletePhotoDialog(){
        final AlertDialog alertDialog=new AlertDialog.Builder(this, R.style.dialog).create();
        alertDialog.show();
        final Window window=alertDialog.getWindow();
        window.setContentView(R.layout.delete_subject);
        Button bt_ok=(Button)window.findViewById(R.id.bt_ok);
        RelativeLayout bt_cancel=(RelativeLayout)window.findViewById(R.id.bt_cancel);
        TextView tv_title=(TextView)window.findViewById(R.id.tv_title);
        tv_title.setText("要删除当前照片吗？");
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curPos=imageViewerZoomAdapter.getCurrentPosition();
                // Only one photo left: the list is empty after removal, so the viewer closes
                // instead of rebuilding.
                if(curPos==0&&urls.size()==1) {
                    database.deleteData(urls.get(curPos).getUrl());
                    urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                    alertDialog.dismiss();
                    ImageViewerActivity.this.finish();
                    overridePendingTransition(R.anim.zoomin_finish,R.anim.zoomout_finish);
                    return;
                }else if(curPos==urls.size()-1){
                    database.deleteData(urls.get(curPos).getUrl());
                    urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                    mImageViewLayout.removeView(viewPager);
                    curPos=curPos-1;
                    initViewpager(curPos);
                    imageViewerAdapter.notifyDataSetChanged();
                }else{
                    database.deleteData(urls.get(curPos).getUrl());
                    urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                    mImageViewLayout.removeView(viewPager);
                    initViewpager(curPos);
                    imageViewerAdapter.notifyDataSetChanged();
                }
                alertDialog.dismiss();
            }
        });


    }
    /**
     * Opens the tag editor for the current photo. The top flow layout holds chips for the photo's
     * tags plus the placeholder or input row; the bottom one holds the preset tags. OK joins the
     * top chips and the typed text into the stored tag string.
     */
    public void showAddTagDialog(){
        final AlertDialog alertDialog=new AlertDialog.Builder(this,R.style.dialog).create();
        alertDialog.show();
        // An AlertDialog given no view blocks the soft keyboard. Clearing these flags lets the
        // text box added later take input; the keyboard starts hidden until the placeholder is
        // tapped.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final Window window=alertDialog.getWindow();
        window.setContentView(R.layout.add_tag);
        final FlowLayout flowLayout=(FlowLayout)window.findViewById(R.id.fl_tag);
        final FlowLayout flowLayoutBottom=(FlowLayout)window.findViewById(R.id.fl_systag);
        final Button buttonOk=(Button)window.findViewById(R.id.bt_ok);
        final RelativeLayout buttonCancel=(RelativeLayout)window.findViewById(R.id.bt_cancel);
        final TextView buttonTagManager=(TextView)window.findViewById(R.id.tv_tag_manager);
        buttonTagManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ImageViewerActivity.this,TagManagerActivity.class);
                alertDialog.dismiss();
                // The dialog is dismissed first. onActivityResult with code 20 then opens a fresh
                // one that reloads the presets.
                ImageViewerActivity.this.startActivityForResult(intent,20);
                overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        SharedPreferences sharedPreferences=getSharedPreferences("config", MODE_PRIVATE);
        sharedPreferences.edit();
        // Presets are stored as a '*'-joined string in the "config" preferences. When none are
        // saved, a default of four tags is used.
        String tagGet=sharedPreferences.getString("sysTag","试卷*重点*例题*考点");
        String tagGets[]=tagGet.split("[*]");
        List<String> sysTag=new ArrayList<>();
        for(String str:tagGets){
            sysTag.add(str);
        }
        int curPos=imageViewerZoomAdapter.getCurrentPosition();
        String originTag=urls.get(curPos).getTag();
        // Parallel lists: tagView[i] is a chip in flowLayout, and tagViewState[i] is true when
        // that chip is marked for deletion with " ×". Every add and remove changes both lists at
        // the same index.
        final List<TextView> tagView=new ArrayList<>();
        final List<Boolean> tagViewState=new ArrayList<>();
        // Input row made of a text box and the "+" button. It takes the placeholder's spot in the
        // flow layout while the user is typing.
        LinearLayout addTagLayout=new LinearLayout(getApplicationContext());
        ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        addTagLayout.setLayoutParams(layoutParams);
        addTagLayout.setOrientation(LinearLayout.HORIZONTAL);
        final EditText editText=new EditText(getApplicationContext());
        editText.setHint("标签");
        editText.setMinEms(2);
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.tag_normal_edit);
        editText.setHintTextColor(Color.parseColor("#b4b4b4"));
        editText.setTextColor(Color.parseColor("#000000"));
        final TextView addButton=getAddTagButton();
        LinearLayout.LayoutParams addButtonLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The negative left margin pulls the "+" button back so it overlaps the end of the text
        // box.
        addButtonLayoutParams.setMargins(General.DPtoPx(getApplicationContext(),-19),0,0,0);
        addButton.setLayoutParams(addButtonLayoutParams);
        addButtonLayoutParams.width=General.DPtoPx(getApplicationContext(),19);
        addButtonLayoutParams.height=General.DPtoPx(getApplicationContext(),19);
        addButton.setGravity(Gravity.CENTER);
        addTagLayout.addView(editText);
        addTagLayout.addView(addButton);
        // The placeholder is kept as the last child. New chips are added after it, and then it is
        // moved to the end again or re-added.
        final TextView normalTag=getAddTagNormal();
        flowLayout.addView(normalTag);
        isEditing=false;
        normalTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the placeholder for the input row, focuses the box and toggles the soft
                // keyboard.
                flowLayout.removeView(normalTag);
                flowLayout.addView(addTagLayout);
                editText.requestFocus();
                InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                isEditing=true;
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input does nothing. Text equal to an existing chip's text clears the box
                // and shows a toast instead of adding a chip.
                String editTextContent=editText.getText().toString();
                if(editTextContent.equals(""))return;
                String tempStr;
                for(TextView textView:tagView){
                    tempStr=textView.getText().toString();
                    if(tempStr.equals(editTextContent)){
                        editText.setText("");
                        editText.requestFocus();
                        Toast.makeText(ImageViewerActivity.this,"标签重复",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                final TextView temp=getTag(editText.getText().toString());
                tagView.add(temp);
                tagViewState.add(false);
                // The first tap marks the chip with " ×" and the delete style; the second tap
                // removes it. The index is looked up on each tap because earlier removals shift
                // positions in both lists.
                temp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int curIndex=tagView.indexOf(temp);
                        if(!tagViewState.get(curIndex)){
                            temp.setText(temp.getText()+" ×");
                            temp.setBackgroundResource(R.drawable.tag_delete);
                            temp.setTextColor(Color.parseColor("#ffffff"));
                            tagViewState.set(curIndex,true);
                        }else{
                            flowLayout.removeView(temp);
                            tagView.remove(curIndex);
                            tagViewState.remove(curIndex);
                        }
                    }
                });
                flowLayout.addView(temp);
                // If the input row is showing, it is replaced by the placeholder again. Otherwise
                // the placeholder is moved after the new chip.
                if(isEditing) {
                    flowLayout.removeView(addTagLayout);
                    flowLayout.addView(normalTag);
                    isEditing=false;
                }else{
                    normalTag.bringToFront();
                }
                editText.setText("");
                editText.requestFocus();
            }
        });
        // Loads the photo's saved tags as chips unless the string is "#". They get the same
        // tap-to-mark, tap-to-remove behaviour as new chips.
        if(!originTag.equals("#")) {
            String[] tags = originTag.split("[*]");
            for (String str : tags) {
                TextView temp = getTag(str);
                flowLayout.addView(temp);
                tagView.add(temp);
                tagViewState.add(false);
                temp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int curIndex=tagView.indexOf(temp);
                        if(!tagViewState.get(curIndex)){
                            temp.setText(temp.getText()+" ×");
                            temp.setBackgroundResource(R.drawable.tag_delete);
                            temp.setTextColor(Color.parseColor("#ffffff"));
                            tagViewState.set(curIndex,true);
                        }else{
                            flowLayout.removeView(temp);
                            tagView.remove(curIndex);
                            tagViewState.remove(curIndex);
                        }
                    }
                });
            }
        }
        // The saved chips were added after the placeholder, so it is moved back to the end.
        normalTag.bringToFront();
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events act. Key-up events fall through to return false.
                if(event.getAction()==KeyEvent.ACTION_DOWN){
                    switch (keyCode){
                        // Backspace deletes whole chips. If the last chip is marked, it is
                        // removed; otherwise, with an empty box, the last chip is marked. For
                        // example, with chips a and b and an empty box, the first press shows "b
                        // ×" and the second removes b. Returning false lets the box handle the key
                        // too.
                        case KeyEvent.KEYCODE_DEL:
                            int lastIndex=tagView.size()-1;
                            if(lastIndex<0)return false;
                            TextView prevTag=tagView.get(lastIndex);
                            if(tagViewState.get(lastIndex)){
                                tagView.remove(prevTag);
                                tagViewState.remove(lastIndex);
                                flowLayout.removeView(prevTag);
                                return false;
                            }

                            if(editText.getText().toString().equals("")) {
                                prevTag.setText(prevTag.getText()+" ×");
                                prevTag.setBackgroundResource(R.drawable.tag_delete);
                                prevTag.setTextColor(Color.parseColor("#ffffff"));
                                tagViewState.set(lastIndex, true);
                            }
                            return false;
                        // Enter adds the typed text the same way as the "+" button, always puts
                        // the placeholder back, and returns true so the key is consumed.
                        case KeyEvent.KEYCODE_ENTER:
                            String editTextContent=editText.getText().toString();
                            if(editTextContent.equals(""))return true;
                            String tempStr;
                            for(TextView textView:tagView){
                                tempStr=textView.getText().toString();
                                if(tempStr.equals(editTextContent)){
                                    editText.setText("");
                                    editText.requestFocus();
                                    Toast.makeText(ImageViewerActivity.this,"标签重复",Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                            }
                            final TextView temp=getTag(editText.getText().toString());
                            tagView.add(temp);
                            tagViewState.add(false);
                            temp.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int curIndex=tagView.indexOf(temp);
                                    if(!tagViewState.get(curIndex)){
                                        temp.setText(temp.getText()+" ×");
                                        temp.setBackgroundResource(R.drawable.tag_delete);
                                        temp.setTextColor(Color.parseColor("#ffffff"));
                                        tagViewState.set(curIndex,true);
                                    }else{
                                        flowLayout.removeView(temp);
                                        tagView.remove(curIndex);
                                        tagViewState.remove(curIndex);
                                    }
                                }
                            });
                            flowLayout.addView(temp);
                            flowLayout.removeView(addTagLayout);
                            flowLayout.addView(normalTag);
                            isEditing=false;
                            editText.setText("");
                            editText.requestFocus();
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the box text clears every deletion mark. " ×" is stripped and the
                // chip gets the finished style, so the next backspace marks again rather than
                // removes.
                for(int i=0;i<tagViewState.size();i++){
                    if(tagViewState.get(i)){
                        TextView tmp=tagView.get(i);
                        tmp.setText(tmp.getText().toString().replace(" ×",""));
                        tagViewState.set(i,false);
                        tmp.setBackgroundResource(R.drawable.tag_finish);
                        tmp.setTextColor(Color.parseColor("#66CDAA"));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Each preset tag adds a chip with its text unless a chip with the same text already
        // exists, marked for deletion or not.
        for(final String str: sysTag){
            // Preset chips stay in the bottom layout. Tapping one copies its text into a new top
            // chip and leaves the preset in place.
            TextView textView=getSysTag(str);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for(TextView tag:tagView){
                        if(tag.getText().toString().replace(" ×","").equals(str)){
                            Toast.makeText(ImageViewerActivity.this,"标签重复",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    final TextView temp=getTag(str);
                    tagView.add(temp);
                    tagViewState.add(false);
                    temp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int curIndex=tagView.indexOf(temp);
                            if(!tagViewState.get(curIndex)){
                                temp.setText(temp.getText()+" ×");
                                temp.setBackgroundResource(R.drawable.tag_delete);
                                temp.setTextColor(Color.parseColor("#ffffff"));
                                tagViewState.set(curIndex,true);
                            }else{
                                flowLayout.removeView(temp);
                                tagView.remove(curIndex);
                                tagViewState.remove(curIndex);
                            }
                        }
                    });
                    flowLayout.addView(temp);
                    if(isEditing) {
                        flowLayout.removeView(addTagLayout);
                        flowLayout.addView(normalTag);
                        isEditing=false;
                    }else{
                        normalTag.bringToFront();
                    }
                    editText.setText("");
                    editText.requestFocus();

                }
            });
            flowLayoutBottom.addView(textView);
        }

        // Joins the chips with '*'. Marked chips are kept with their marker stripped, text still
        // in the box is added as one more tag, and an empty result becomes "#". For example, chips
        // "a" and "b ×" with "c" typed give "a*b*c".
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb=new StringBuilder();
                for(int i=0;i<tagView.size();i++){
                    if(!tagViewState.get(i)){
                        sb.append(tagView.get(i).getText().toString());
                    }else{
                        // strip the trailing " ×" delete marker
                        String text=tagView.get(i).getText().toString();
                        text=text.substring(0,text.length()-2);
                        sb.append(text);
                    }
                    if(i!=tagView.size()-1)sb.append("*");

                }
                if(!editText.getText().toString().equals("")){
                    if(!sb.toString().equals("")){
                        sb.append("*"+editText.getText().toString());
                    }else{
                        sb.append(editText.getText().toString());
                    }
                }
                String tag=sb.toString();
                if(tag.equals(""))tag="#";
                int curPos=imageViewerZoomAdapter.getCurrentPosition();
                // Passes the tag string for the photo's path to the database. It then updates the
                // PhotoData in urls and redraws the bar, so the viewer matches without reloading.
                database.addTag("",urls.get(curPos).getUrl(),tag);
                urls.get(curPos).setTag(tag);
                initBottomBar(curPos);
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Grey placeholder chip that turns into the input row when tapped.
     */
    private TextView getAddTagNormal(){
        TextView editText=new TextView(getApplicationContext());
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.tag_normal);
        editText.setTextColor(Color.parseColor("#b4b4b4"));
        editText.setText("点击添加");
        return editText;
    }
    /**
     * "+" button that sits at the end of the input row.
     */
    private TextView getAddTagButton(){
        TextView editText=new TextView(getApplicationContext());
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.back_add_tag);
        editText.setTextColor(Color.parseColor("#0198B7"));
        editText.setText("+");
        return editText;
    }
    /**
     * Style for chips in the top layout: blue text on the tag_prepare background.
     */
    private TextView getTag(String tag){
        TextView editText=new TextView(getApplicationContext());
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.tag_prepare);
        editText.setTextColor(Color.parseColor("#0198B7"));
        editText.setText(tag);
        return editText;
    }
    /**
     * Style for preset chips in the bottom layout: grey text on the tag_finish background.
     */
    private TextView getSysTag(String tag){
        TextView editText=new TextView(getApplicationContext());
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.tag_finish);
        editText.setTextColor(Color.parseColor("#BEBEBE"));
        editText.setText(tag);
        return editText;
    }
    /**
     * Lists the other subjects. Choosing one asks for confirmation, then moves the current photo
     * and rebuilds the pager the same way delete does.
     */
    private void showChangeSubjectDialog(){

        final AlertDialog alertDialogChange=new AlertDialog.Builder(this,R.style.dialog).create();
        alertDialogChange.show();
        Window windowChange=alertDialogChange.getWindow();
        windowChange.setContentView(R.layout.change_subject);
        final ListView lv_select=(ListView)windowChange.findViewById(R.id.lv_select_in_photos);
        RelativeLayout bt_cancel=(RelativeLayout)windowChange.findViewById(R.id.bt_cancel);
        final List<String> subjectList=database.getSubjects();

        // The current subject is removed so a photo can't be moved into its own subject. If
        // nothing remains, one placeholder entry is listed, and clicking it only shows a toast.
        subjectList.remove(curSubject);
        if(subjectList.size()==0){
            subjectList.add("无其它科目");
        }
        lv_select.setAdapter(new LableSelectAdapter(ImageViewerActivity.this,subjectList));
        lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if(subjectList.get(position).equals("无其它科目")){
                    Toast.makeText(ImageViewerActivity.this,"无其它科目",Toast.LENGTH_SHORT).show();
                    return;
                }
                final AlertDialog alertDialog=new AlertDialog.Builder(ImageViewerActivity.this, R.style.dialog).create();
                alertDialog.show();
                Window window=alertDialog.getWindow();
                window.setContentView(R.layout.change_confirm);
                Button bt_ok=(Button)window.findViewById(R.id.bt_ok);
                RelativeLayout bt_cancel=(RelativeLayout)window.findViewById(R.id.bt_cancel);
                TextView tv_title=(TextView)window.findViewById(R.id.tv_title);
                tv_title.setText("确认要将照片转移到"+subjectList.get(position)+"吗？");
                bt_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling the confirmation closes it and the subject list together.
                        alertDialog.dismiss();
                        alertDialogChange.dismiss();
                    }
                });
                bt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newSubject=subjectList.get(position);
                        int curPos=imageViewerZoomAdapter.getCurrentPosition();
                        // Same three index cases as delete: the only photo closes the viewer, the
                        // last page steps back one, and any other page keeps its index.
                        if(curPos==0&&urls.size()==1) {
                            database.moveDataToNewSubject(urls.get(curPos).getUrl(),newSubject);
                            urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                            alertDialogChange.dismiss();
                            alertDialog.dismiss();
                            ImageViewerActivity.this.finish();
                            overridePendingTransition(R.anim.zoomin_finish,R.anim.zoomout_finish);
                            return;
                        }else if(curPos==urls.size()-1){
                            database.moveDataToNewSubject(urls.get(curPos).getUrl(),newSubject);
                            urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                            mImageViewLayout.removeView(viewPager);
                            curPos=curPos-1;
                            initViewpager(curPos);
                            imageViewerAdapter.notifyDataSetChanged();
                        }else{
                            database.moveDataToNewSubject(urls.get(curPos).getUrl(),newSubject);
                            urls.remove(urls.get(imageViewerZoomAdapter.getCurrentPosition()));
                            mImageViewLayout.removeView(viewPager);
                            initViewpager(curPos);
                            imageViewerAdapter.notifyDataSetChanged();
                        }
                        alertDialogChange.dismiss();
                        alertDialog.dismiss();
                    }
                });
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogChange.dismiss();
            }
        });


    }

    /**
     * Edits the current photo's note in a dialog that opens with the keyboard shown and the
     * existing note filled in.
     */
    public void showAddNoteDialog(){
        final AlertDialog alertDialog=new AlertDialog.Builder(this,R.style.dialog).create();
        alertDialog.show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        final Window window=alertDialog.getWindow();
        window.setContentView(R.layout.add_note);
        final EditText text=(EditText) window.findViewById(R.id.et_search);
        TextView title=(TextView)window.findViewById(R.id.tv_title);
        title.setText("添加笔记");
        // The position is captured when the dialog opens, so OK writes to that photo.
        int curPos=imageViewerZoomAdapter.getCurrentPosition();
        String originNote=urls.get(curPos).getNote();
        text.setText(originNote);
        text.setHint("请输入要添加的笔记");
        text.requestFocus();
        final Button btOk=(Button)window.findViewById(R.id.btok_search);
        final RelativeLayout btCancel=(RelativeLayout)window.findViewById(R.id.btcancel_search);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newNote=text.getText().toString();
                // Set here because initBottomBar only sets the text for a non-empty note; without
                // this, clearing a note would leave the old text. Then the database, the PhotoData
                // and the bar are updated.
                note.setText(newNote);
                database.addNote("",urls.get(curPos).getUrl(),newNote);
                urls.get(curPos).setNote(newNote);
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

}
