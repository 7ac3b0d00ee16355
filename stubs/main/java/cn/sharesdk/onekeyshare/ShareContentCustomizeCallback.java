/*
 * A small stand-in replacement for ShareSDK's cn.sharesdk.onekeyshare.ShareContentCustomizeCallback,
 * written for this project from its callers.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Called by OnekeyShare.show before it shares, with the platform and the content to share; the
 * callback may change the content.
 */
public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
