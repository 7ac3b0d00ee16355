/*
 * Lets the user view, delete and add tags kept in the private "config" preferences under "sysTag"
 * as one string joined by '*', with four preset tags when none is stored. The string is split into
 * tagList, which backs the list adapter. Each swipe delete or dialog add edits tagList, refreshes
 * the adapter and writes the whole list back, joined again, with a synchronous commit.
 */
package com.zallador.xuebacamera.UI.ConfigActivity;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.zallador.xuebacamera.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TagManagerActivity extends AppCompatActivity {
    private SwipeMenuListView mListView;
    private Button addButton;

    private List<String> tagList;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_manager);

        // Set first so that every way out of the screen returns result code 20, whether or not
        // tags changed.
        this.setResult(20);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintDrawable(getResources().getDrawable(R.drawable.background_toolbar));

        Toolbar mToolbar = (Toolbar) findViewById(R.id.tl_custom);
        mToolbar.setTitle("标签管理");
        mToolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (SwipeMenuListView) findViewById(R.id.lv_tag);
        addButton = (Button) findViewById(R.id.bt_tag);

        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        String tagString = sharedPreferences.getString("sysTag", "试卷*重点*例题*考点");
        // The star sits in a character class because a bare * is a regex operator; "a*b" gives [a,
        // b], and trailing empty pieces are dropped.
        String[] tags = tagString.split("[*]");
        tagList = new ArrayList<>();
        for (String t : tags) {
            tagList.add(t);
        }

        // The adapter wraps tagList itself, so edits to the list show once notifyDataSetChanged is
        // called.
        adapter = new ArrayAdapter<>(this, R.layout.tag_item, tagList);

        mListView.setAdapter(adapter);

        // Every row gets a single delete item, which is why the click handler acts only on index
        // 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(R.color.colorRed);
                // set item width
                deleteItem.setWidth(dp2px(100));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(14);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setMenuCreator(creator);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Removes the tag, then rebuilds the stored string with '*' only between entries:
                // [试卷, 重点] becomes "试卷*重点", and an empty list stores an empty string.
                switch (index) {
                    case 0:
                        tagList.remove(position);
                        adapter.notifyDataSetChanged();
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < tagList.size(); i++) {
                            sb.append(tagList.get(i));
                            if (i != tagList.size() - 1) sb.append("*");
                        }
                        sharedPreferencesEditor.putString("sysTag", sb.toString());
                        // commit writes synchronously, so the change is saved before the swiped
                        // row closes.
                        sharedPreferencesEditor.commit();
                        mListView.closeOpenItem();
                        break;
                }
                return false;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddSysTagDialog();
            }
        });
    }

    /**
     * dp转换成px
     *
     * @param dp
     * @return
     */
    private int dp2px(int dp) {
        // Converts with the screen density: 100 dp at density 2.0 gives 200 px, and the cast drops
        // any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The exit animation is set right after finish, the same as on back press.
                finish();
                TagManagerActivity.this.overridePendingTransition(R.anim.zoomin_finish,
                        R.anim.zoomout_finish);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session start, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        TagManagerActivity.this.overridePendingTransition(R.anim.zoomin_finish,
                R.anim.zoomout_finish);
    }

    public void showAddSysTagDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.dialog).create();
        // The dialog is shown before its window is filled, since the custom layout is set on the
        // live window. Clearing these flags lets the EditText get the soft keyboard, which is then
        // kept open.
        alertDialog.show();
        alertDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.add_sys_tag);

        Button bt_ok = (Button) window
                .findViewById(R.id.bt_ok);
        RelativeLayout bt_cancel = (RelativeLayout) window
                .findViewById(R.id.bt_cancel);
        final EditText et_lable = (EditText) window.findViewById(R.id.et_lable);
        et_lable.requestFocus();

        //取消添加标签
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        //确定添加标签
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects only an exact, case-sensitive match with an existing tag, and returns
                // with the dialog still open after the toast.
                String tagEnter = et_lable.getText().toString();
                for (String t : tagList) {
                    if (t.equals(tagEnter)) {
                        Toast.makeText(TagManagerActivity.this, "标签重复", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Same join and commit as the delete path, with the new tag at the end of the
                // list.
                tagList.add(tagEnter);
                adapter.notifyDataSetChanged();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < tagList.size(); i++) {
                    sb.append(tagList.get(i));
                    if (i != tagList.size() - 1) sb.append("*");
                }
                sharedPreferencesEditor.putString("sysTag", sb.toString());
                sharedPreferencesEditor.commit();
                alertDialog.dismiss();
            }
        });
    }
}
