/*
 * A small stand-in replacement for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare, written for
 * this project from its callers. It shares through Android's share chooser: an ACTION_SEND with
 * the title as subject, the text, and the image (if one was set) as a file Uri stream.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {
    private ShareContentCustomizeCallback customizeCallback;
    private String title;
    private String text;
    private String imagePath;

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    /**
     * The share chooser never signs in to an account, so there is no single sign-on to turn off.
     */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The local path of the image to share; a later call replaces an earlier one.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    // The four links and the comment below belong to web platforms' share pages. An ACTION_SEND
    // has no place for them, so the stand-in takes them and leaves them out of the share.

    public void setTitleUrl(String titleUrl) {
    }

    public void setUrl(String url) {
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    /**
     * Hands the content to the customize callback, then opens the share chooser with what the
     * params hold afterwards: text/plain, or image/* with the image as EXTRA_STREAM.
     */
    public void show(Context context) {
        Platform platform = new Platform();
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setImagePath(imagePath);
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, params);
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        if (params.getTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
        }
        if (params.getText() != null) {
            send.putExtra(Intent.EXTRA_TEXT, params.getText());
        }
        String path = params.getImagePath();
        if (path != null && path.length() > 0) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            send.setType("image/*");
        } else {
            send.setType("text/plain");
        }

        Intent chooser = Intent.createChooser(send, params.getTitle());
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
