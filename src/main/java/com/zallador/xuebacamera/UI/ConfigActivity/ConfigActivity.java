package com.zallador.xuebacamera.UI.ConfigActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zallador.xuebacamera.R;
import com.umeng.analytics.MobclickAgent;

/**
 * The settings screen opened by the drawer's setting button. Its one entry leads to the tag
 * manager.
 */
public class ConfigActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        TextView tagManagerEntry = (TextView) findViewById(R.id.tv_tag_manager_entry);
        tagManagerEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is needed here: the tag manager saves its list itself, and the
                // screens that show tags read it again when they open their dialogs.
                Intent intent = new Intent(ConfigActivity.this, TagManagerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs a matching onResume and onPause call for every activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
