/*
 * Listener for CameraProcess: gets each saved photo path and every autofocus result.
 */
package com.zallador.xuebacamera.MyCamera;

public interface PicSavedCallback {
    public void onPicSaved(String picSavedURL);

    public void onFocus(boolean b);
}
