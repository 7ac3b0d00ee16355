package com.zallador.xuebacamera;

import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.ImageListView.ImageLoader;
import com.zallador.xuebacamera.ImageViewer.ImageViewerLoader;
import com.zallador.xuebacamera.MyCamera.ScreenSwitchUtils;
import com.zallador.xuebacamera.host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts as a fresh install: the app's singletons, which would outlive a test in
 * Robolectric's shared class loader, are dropped, and the host's storage is mounted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshInstall() {
        ReflectionHelpers.setStaticField(PhotoDBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageViewerLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(ScreenSwitchUtils.class, "mInstance", null);
        Host.mountStorage();
    }
}
