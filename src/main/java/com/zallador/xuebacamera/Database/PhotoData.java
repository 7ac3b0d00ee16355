package com.zallador.xuebacamera.Database;

import java.io.Serializable;

/**
 * One photo row: its subject, its date text (as PhotoDBManager.parseTimeToYM formats it), the path
 * of its image file, its note and its tags. Serializable, because the viewers receive the list in
 * their intent.
 */
public class PhotoData implements Serializable {
    private String subject;
    private String time;
    private String url;
    private String note;
    private String tag;

    public PhotoData() {
    }

    public PhotoData(String subject, String time, String url, String note, String tag) {
        this.subject = subject;
        this.time = time;
        this.url = url;
        this.note = note;
        this.tag = tag;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
