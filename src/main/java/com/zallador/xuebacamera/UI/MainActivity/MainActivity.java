/*
 * Runs the portrait full-screen camera screen: a SurfaceView preview driven by CameraProcess, a
 * wheel of subjects loaded from PhotoDBManager, and a thumbnail of the selected subject's first
 * stored photo. The activity registers itself as the PicSavedCallback, so a shutter tap calls
 * takePhoto and the later onPicSaved and onFocus callbacks update the thumbnail and the focus
 * ring. curSelection is the shared index into lablesList that the wheel, title, thumbnail and
 * gallery intents all read. It is restored from the "config" preferences in onCreate, clamped in
 * onResume and saved on the confirmed back press. Screen-off and screen-on events stop and start
 * the camera, and the wheel long press stops it before opening the gallery.
 */
package com.zallador.xuebacamera.UI.MainActivity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.Database.PhotoData;
import com.zallador.xuebacamera.ImageListView.ImageLoader;
import com.zallador.xuebacamera.MyCamera.CameraProcess;
import com.zallador.xuebacamera.MyCamera.PicSavedCallback;
import com.zallador.xuebacamera.MyCamera.ScreenSwitchUtils;
import com.zallador.xuebacamera.R;
import com.zallador.xuebacamera.UI.CustomWidget.VibratorUtil;
import com.zallador.xuebacamera.UI.CustomWidget.WheelView;
import com.zallador.xuebacamera.UI.ImageListViewActivity.ImageListViewActivity;
import com.zallador.xuebacamera.UI.ImageViewerActivity.General;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * Acts as the camera's PicSavedCallback; onPicSaved and onFocus are where the busy flags and the
 * focus ring are reset after a shutter or focus request.
 */
public class MainActivity extends Activity implements PicSavedCallback {

    private WheelView wv_selector;
    private TextView tv_title;
    private ImageView iv_take;
    private ImageView iv_pictures;
    private SurfaceView surfaceView;
    private RelativeLayout rl_down;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    private Display dpDisplay;
    private SurfaceHolder holder;
    private CameraProcess cameraProcess;
    /**
     * Reloaded from the database in onResume, and the add-subject dialog appends new subjects to
     * this same list in place.
     */
    private List<String> lablesList;//存储现有科目
    /**
     * Time of the last back press that only showed the exit hint, compared against the 2000 ms
     * window in onBackPressed.
     */
    private long oldTime;
    private String subjectPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/XuebaCamera/images/";
    private PhotoDBManager photoDBManager;
    /**
     * Index into lablesList, not the wheel's own index; it starts at 1 here but onCreate
     * overwrites it from preferences, with a default of 0.
     */
    private int curSelection = 1;//当前选中科目项
    private ImageView focusCircle;
    /**
     * Finger spacing in pixels at the last applied zoom step; newDistance holds the spacing
     * measured on the current move.
     */
    private float oldDistance = 0;
    private float newDistance = 0;
    private ImageLoader imageLoader;
    /**
     * Position of a newly added subject, written only by the add-subject dialog.
     */
    private int selection = 0;
    private int screenWidth;
    private int currentExposure = 0;
    /**
     * Set on a pointer-up so that the next two-finger move applies no zoom.
     */
    private boolean isDoubleFingerMode = false;
    boolean isSeekBarShowed = false;
    /**
     * canFocus blocks tap-to-focus while a capture is pending, and canTakePicture stops a second
     * takePhoto call; both are set back to true in onPicSaved.
     */
    private boolean canFocus = true;
    private boolean canTakePicture = true;
    private ScreenListener screenListener;
    private ScreenSwitchUtils screenSwitchInstance;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        mContext = this;

        //判断SD卡是否可用
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(), "未检测到外部存储空间或SD卡", Toast.LENGTH_LONG).show();
            finish();
            overridePendingTransition(R.anim.zoomin_finish, R.anim.zoomout_finish);
        }

        //初始化相机
        cameraProcess = new CameraProcess(this);
        // Registers this activity so CameraProcess reports saved pictures and focus results back
        // through onPicSaved and onFocus.
        cameraProcess.setCallback(this);

        //创建保存照片文件夹
        subjectPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/XuebaCamera/images/";
        File file = new File(subjectPath);
        // mkdirs creates the whole images directory chain on first run, so later saves under
        // subjectPath have a parent folder.
        if (!file.exists()) {
            file.mkdirs();
        }
        initUI();
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        // Restores the subject index that onBackPressed saved; 0 is used when nothing was saved.
        curSelection = sharedPreferences.getInt("selectioninmain", 0);
        holder = surfaceView.getHolder();
        // The preview surface's lifecycle callbacks go to CameraProcess, which is passed here as
        // the SurfaceHolder.Callback.
        holder.addCallback(cameraProcess);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        dpDisplay = getWindowManager().getDefaultDisplay();
        // Thumbnails are drawn at a quarter of this screen width, e.g. a width of 1080 pixels
        // gives 270.
        screenWidth = dpDisplay.getWidth();
        photoDBManager = PhotoDBManager.getInstance(this);
        imageLoader = ImageLoader.getInstance(this);
        screenSwitchInstance =ScreenSwitchUtils.init(getApplicationContext());
        // initListener must run after photoDBManager and sharedPreferences are set, because it
        // reads the subjects and selects curSelection.
        initListener();

        //检测息屏
        screenListener = new ScreenListener(this);
        // Stops the camera when the screen turns off and starts it again when the screen turns on,
        // so the preview is released while the device sleeps.
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onUserPresent() {
                Log.e("onUserPresent", "onUserPresent");
            }

            @Override
            public void onScreenOn() {
                Log.e("onScreenOn", "onScreenOn");
                cameraProcess.startCamera();
            }

            @Override
            public void onScreenOff() {
                Log.e("onScreenOff", "onScreenOff");
                cameraProcess.stopCamera();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the ScreenSwitchUtils instance while the activity is visible; onStop stops it, so
        // the two calls stay paired.
        screenSwitchInstance.start(this);
    }

    @Override
    protected void onStop() {
        Log.e("onstop", "onStop");
        super.onStop();
        screenSwitchInstance.stop();
    }

    @Override
    protected void onResume() {
        Log.e("onresume", "恢复");
        showLeftLowerPicture();
        // Subjects are reloaded on every resume, so the wheel shows the database's contents each
        // time this screen returns.
        lablesList = photoDBManager.getSubjects();
        wv_selector.setItems(lablesList);
        // Clamps a stale index: e.g. a saved index of 4 with only three subjects falls back to 0.
        if (curSelection > lablesList.size() - 1) {
            curSelection = 0;
        }
        setCurrentSubject(curSelection);
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes the screenListener.begin call made in onCreate.
        screenListener.unregisterListener();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.e("onresume", "onPause");
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses within 2000 ms. A press at t=0 only shows the hint and records
        // oldTime. A press at 1500 ms saves curSelection and exits, while one at 2500 ms shows the
        // hint again.
        if (System.currentTimeMillis() - oldTime < 2000) {
            // Stored under the same key that onCreate reads back.
            sharedPreferencesEditor.putInt("selectioninmain", curSelection);
            sharedPreferencesEditor.commit();
            super.onBackPressed();
        } else {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            oldTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }


    /**
     * ★初始化UI控件
     */
    public void initUI() {
        iv_take = (ImageView) findViewById(R.id.iv_take);
        iv_pictures = (ImageView) findViewById(R.id.iv_pictures);
        rl_down = (RelativeLayout) findViewById(R.id.rl_down);
        wv_selector = (WheelView) findViewById(R.id.wv_selector);
        tv_title = (TextView) findViewById(R.id.tv_title);
        surfaceView = (SurfaceView) findViewById(R.id.sv_preview);
        focusCircle = (ImageView) findViewById(R.id.iv_focus_circle);
        // The focus ring stays hidden until a tap starts autofocus.
        focusCircle.setVisibility(View.INVISIBLE);
    }

    public void initListener() {
        lablesList = photoDBManager.getSubjects();
        wv_selector.setOffset(1);
        wv_selector.setItems(lablesList);
        setCurrentSubject(curSelection);
        wv_selector.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // The wheel was given an offset of 1 above, and the code treats its reported index
                // as one past the list position: a selectedIndex of 3 maps to lablesList.get(2).
                curSelection = selectedIndex - 1;
                tv_title.setText(item);
                showLeftLowerPicture();

            }
        });
        wv_selector.setOnWheelItemLongClickListener(new WheelView.OnWheelItemLongClickListener() {
            @Override
            public void onLongClick() {
                // A long press opens the gallery for the current subject with mode 1 and stops the
                // camera. The thumbnail click sends no mode and leaves the camera running.
                VibratorUtil.Vibrate(mContext, 30);
                Intent intent = new Intent(MainActivity.this, ImageListViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("subject", lablesList.get(curSelection));
                bundle.putInt("mode", 1);
                intent.putExtras(bundle);
                startActivity(intent);
                cameraProcess.stopCamera();
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSeekBarShowed) {
                    isSeekBarShowed = false;
                }
                // canFocus is false while a capture is pending, so taps then neither refocus nor
                // show the ring; onFocus later swaps the ring image and fades it out.
                if (canFocus) {
                    cameraProcess.autoFocus();
                    focusCircle.setVisibility(View.VISIBLE);
                    focusCircle.setAlpha(1f);
                    focusCircle.setImageResource(R.drawable.focus_before);
                }
            }
        });
        /**
         * 触屏滑动设置缩放
         */
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only two-pointer events drive zoom; single-finger events fall through to the
                // click listener because onTouch returns false.
                if (event.getPointerCount() == 2) {
                    // 如果有两个触点按下，根据触点距离设置变焦
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        // 获取两触点距离
                        case MotionEvent.ACTION_POINTER_DOWN:
                            oldDistance = General.getDoubleFingerDistance(event);
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // After one finger lifts, the next two-finger move resets newDistance
                            // to oldDistance, so that move applies no zoom.
                            isDoubleFingerMode = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            newDistance = General.getDoubleFingerDistance(event);
                            if (isDoubleFingerMode) {
                                newDistance = oldDistance;
                                isDoubleFingerMode = false;
                            }
                            // A 5-pixel dead zone filters jitter. With oldDistance 200, a move to
                            // 203 is ignored, while 210 calls changeZoom(200, 210) and makes 210
                            // the new baseline.
                            if (Math.abs(newDistance - oldDistance) > 5) {
                                cameraProcess.changeZoom(oldDistance, newDistance);
                                oldDistance = newDistance;
                            }
                            break;
                    }

                }
                // Returning false lets the SurfaceView's own touch handling continue, which is
                // what delivers a tap to the click listener above.
                return false;
            }
        });
        iv_take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus taps are blocked as soon as the shutter is pressed; both flags come back
                // only in onPicSaved.
                canFocus = false;
                if (canTakePicture) {
                    canTakePicture = false;
                    // The subject passed to the camera is the title text, which setCurrentSubject
                    // and onSelected keep equal to the selected subject.
                    cameraProcess.takePhoto(tv_title.getText().toString(), subjectPath);
                }
            }
        });
        iv_pictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ImageListViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("subject", lablesList.get(curSelection));
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        rl_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });


    }

    /**
     * 显示添加科目对话框，由数据库中读取已有科目，作为AutoCompleteTextView的选项
     */
    public void showDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.dialog).create();
        alertDialog.show();
        // An AlertDialog window normally keeps the input method away. Clearing these flags after
        // show lets the soft keyboard, forced visible on the next line, open for the text field.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.add_subject);
        Button bt_ok = (Button) window.findViewById(R.id.bt_ok);
        RelativeLayout bt_cancel = (RelativeLayout) window.findViewById(R.id.bt_cancel);
        final AutoCompleteTextView et_lable = (AutoCompleteTextView) window.findViewById(R.id.et_lable);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this,
                android.R.layout.simple_list_item_1, lablesList);
        //设置AutoCompleteTextView下拉选项，与EditText绑定
        et_lable.setAdapter(arrayAdapter);
        et_lable.requestFocus();

        /**
         * 对话框取消按钮点击事件
         */
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        /**
         * 添加按钮点击事件
         */
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "shared" preference is read on each click rather than once, so its current
                // value always decides the subject limit.
                boolean isShared = sharedPreferences.getBoolean("shared", false);
                String newLable = et_lable.getText().toString();
                // Checks run in order: empty text, more than five characters, an existing subject,
                // then the subject limit.
                if (TextUtils.isEmpty(newLable)) {
                    Toast.makeText(MainActivity.this, "科目不能为空", Toast.LENGTH_SHORT).show();
                } else if (newLable.length() > 5) {
                    Toast.makeText(MainActivity.this, "科目最大长度为5", Toast.LENGTH_SHORT).show();
                } else {
                    boolean isequal = false;
                    for (String string : lablesList) {
                        if (newLable.equals(string)) {
                            isequal = true;
                            break;
                        }
                    }
                    // A duplicate is not treated as an error: the existing subject becomes current
                    // and the dialog closes.
                    if (isequal) {
                        Toast.makeText(MainActivity.this, "已存在相同科目", Toast.LENGTH_SHORT).show();
                        showLeftLowerPicture();
                        int curIndex = lablesList.indexOf(newLable);
                        setCurrentSubject(curIndex);
                        alertDialog.dismiss();
                    } else {
                        // When exactly three subjects exist and the "shared" preference is false,
                        // the new subject is refused and nothing is stored.
                        if (lablesList.size() == 3 && !isShared) {
                            Toast.makeText(MainActivity.this, "分享应用才能解除科目限制哦！", Toast.LENGTH_SHORT).show();
                            alertDialog.dismiss();
                        } else {
                            // The in-memory list, the database and the wheel are updated together,
                            // and the new subject, appended last, becomes the current one.
                            lablesList.add(newLable);
                            selection = lablesList.indexOf(newLable);
                            photoDBManager.insertSubject(newLable);
                            wv_selector.setItems(lablesList);
                            setCurrentSubject(selection);
                            alertDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * 展示左下角最近拍摄的照片
     */
    public void showLeftLowerPicture() {
        // Looks up photos for the subject at curSelection, so curSelection must be a valid index
        // into lablesList before this runs. The first record returned supplies the thumbnail, and
        // an empty result shows the placeholder image.
        List<PhotoData> photoDataList = photoDBManager.getData(lablesList.get(curSelection));
        if (photoDataList.size() > 0) {
            PhotoData photoData = photoDataList.get(0);
            String url = photoData.getUrl();
            System.out.println(url);
            iv_pictures.setTag(url);
            // Same quarter-width thumbnail size and URL tag as onPicSaved uses, so both paths draw
            // the preview alike.
            imageLoader.displayImage(this, iv_pictures, url, screenWidth / 4, null);
        } else {
            iv_pictures.setImageResource(R.drawable.gallery_lables);
        }
    }

    /**
     * 设置当前科目
     *
     * @param selection 索引
     */
    private void setCurrentSubject(int selection) {
        // curSelection is set before showLeftLowerPicture, which reads it to choose the subject
        // whose photos are shown.
        wv_selector.setSeletion(selection);
        curSelection = selection;
        tv_title.setText(lablesList.get(curSelection));
        showLeftLowerPicture();
    }

    @Override
    public void onPicSaved(String url) {
        // Re-enables the focus and shutter that iv_take disabled, hides the ring, and shows the
        // new photo as the thumbnail without querying the database.
        canFocus = true;
        canTakePicture = true;
        focusCircle.setVisibility(View.INVISIBLE);
        Toast.makeText(MainActivity.this, "拍照完成", Toast.LENGTH_SHORT).show();
        iv_pictures.setTag(url);
        imageLoader.displayImage(this, iv_pictures, url, screenWidth / 4, null);
    }

    @Override
    public void onFocus(boolean isCorrect) {
        if (isCorrect) {
            focusCircle.setImageResource(R.drawable.focus_succeed);
        } else {
            focusCircle.setImageResource(R.drawable.foucus_fail);
        }
        // The result image stays fully visible for 800 ms. Then the ValueAnimator fades its alpha
        // from 1 to 0 over the animator's default duration and hides the view when the fade ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        focusCircle.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        focusCircle.setAlpha((Float) animation.getAnimatedValue());
                    }
                });
                valueAnimator.start();
            }
        }, 800);
    }

}
