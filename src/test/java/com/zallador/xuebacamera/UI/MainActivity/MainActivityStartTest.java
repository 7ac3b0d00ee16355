package com.zallador.xuebacamera.UI.MainActivity;

import android.widget.TextView;

import com.zallador.xuebacamera.AppTestBase;
import com.zallador.xuebacamera.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class MainActivityStartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheDefaultSubject() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("默认科目", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }
}
