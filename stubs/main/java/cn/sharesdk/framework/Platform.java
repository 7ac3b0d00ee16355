/*
 * A small stand-in replacement for ShareSDK's cn.sharesdk.framework.Platform and its nested
 * Platform.ShareParams, written for this project from its callers. The stand-in has one platform,
 * Android's ACTION_SEND to an app; ShareParams carries the content that OnekeyShare.show shares.
 */
package cn.sharesdk.framework;

public class Platform {

    /**
     * The content of one share: title, text and the local path of an image. OnekeyShare hands it
     * to its ShareContentCustomizeCallback, which may change it, and then shares what it holds.
     */
    public static class ShareParams {
        private String title;
        private String text;
        private String imagePath;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
