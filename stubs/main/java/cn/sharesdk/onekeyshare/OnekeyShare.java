/*
 * A small stand-in replacement for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare, written for
 * this project from its callers. It lists the apps that take an ACTION_SEND in a plain dialog and
 * shares to the one picked: the title as subject, the text, and the image (if one was set) as a
 * file Uri stream.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;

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
     * An ACTION_SEND to an app never signs in to an account, so there is no single sign-on to turn
     * off.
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
     * Lists the apps that take the share (the activities that answer its ACTION_SEND) in a plain
     * dialog. Picking one hands the content to the customize callback, then sends what the params
     * hold afterwards to that app; closing the dialog shares nothing.
     */
    public void show(final Context context) {
        final Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setImagePath(imagePath);
        PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(sendIntent(params), 0);
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(packageManager);
        }
        DialogInterface.OnClickListener onPick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (customizeCallback != null) {
                    customizeCallback.onShare(new Platform(), params);
                }
                ActivityInfo app = apps.get(which).activityInfo;
                context.startActivity(sendIntent(params).setClassName(app.packageName, app.name));
            }
        };
        new AlertDialog.Builder(context).setTitle(title).setItems(labels, onPick).show();
    }

    // text/plain, or image/* with the image as EXTRA_STREAM.
    private static Intent sendIntent(Platform.ShareParams params) {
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
        return send;
    }
}
