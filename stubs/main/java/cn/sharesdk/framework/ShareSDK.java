/*
 * A small stand-in replacement for ShareSDK's cn.sharesdk.framework.ShareSDK, written for this
 * project from its callers. Only the member the app calls is here.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    /**
     * The stand-in shares through Android's ACTION_SEND to an app (see OnekeyShare.show), which
     * needs no key and no set-up, so there is nothing to initialise here.
     */
    public static void initSDK(Context context) {
    }
}
