package com.zallador.xuebacamera.ImageViewer;

import android.os.Handler;
import android.os.Message;

public class ImageViewWithControlAnimation implements Runnable{

    private float start , end;
    private long time;
    private Vector2 center;
    private Handler handler;

    public ImageViewWithControlAnimation(float start , float end , Vector2 center , long time , Handler handler){
        this.center = center;
        this.handler = handler;
        this.start = start;
        this.end = end ;
        this.time = time;
    }

    @Override
    public void run() {

        // Sends time value messages (what 0), about 1 ms apart, then one end message (what 1).
        for (int i = 1 ; i <= time ; i++){
            Message msg = Message.obtain();
            msg.what = 0;
            // Rising or falling values interpolate from start to end. Equal zeros, as the
            // translation animation passes them, send 1/time as a per-step fraction; other equal
            // values, a zoom between equal scales, stay as they are.
            if (end > start)
                msg.obj = (end - start) / time * i + start;
            else if (end <start)
                msg.obj = start - (start - end) / time * i;
            else if (start == 0)
                msg.obj = 1.0f / time;
            else
                msg.obj = start;
            handler.sendMessage(msg);

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessage(msg);
    }

}
