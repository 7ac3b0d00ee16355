/*
 * Stores photo records and subject names in a local SQLite database, and maps each record to an
 * image file on external storage. Each record's time column holds an epoch-millisecond string that
 * also names the image file, so methods that take a url strip it back to that string and use it as
 * the row key. One shared instance opens the database, which creates the tables on first run
 * through PhotoDBOpenHelper, and makes sure at least one subject exists before any caller uses it.
 * Deleting a photo removes the row at once and the file on a separate thread.
 */
package com.zallador.xuebacamera.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zallador.xuebacamera.UI.ImageViewerActivity.General;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PhotoDBManager {
    private static PhotoDBManager instance = null;
    private SQLiteDatabase database;
    private PhotoDBOpenHelper photoDBOpenHelper;

    /**
     * Builds the one shared instance lazily on the first call; later calls ignore the context and
     * return the same object, backed by photo.db at schema version 1.
     */
    public static PhotoDBManager getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoDBManager(context, "photo.db", 1);
        }
        return instance;
    }

    /**
     * Opening the writable database here runs PhotoDBOpenHelper.onCreate when the file is new, so
     * the tables exist before checkDefaultSubject queries them.
     */
    private PhotoDBManager(Context context, String name, int version) {
        instance = this;
        this.photoDBOpenHelper = new PhotoDBOpenHelper(context, name, version);
        this.database = this.photoDBOpenHelper.getWritableDatabase();
        checkDefaultSubject();
    }

    /**
     * time is expected to be the epoch-millisecond string that names the image file, since getData
     * and the url-based methods rebuild the path and the row key from it.
     */
    public void insertData(String subject, String time, String note, String tag) {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        values.put("time", time);
        values.put("note", note);
        values.put("tag", tag);
        this.database.insert("photodetail", null, values);
    }

    /**
     * Besides adding the subject row, makes sure the images folder exists; all subjects share that
     * one folder, and file paths never include the subject.
     */
    public void insertSubject(String subject) {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        this.database.insert("subjects", null, values);
        File file = new File(Environment.getExternalStorageDirectory() + "/XuebaCamera/images");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public List<String> getSubjects() {
        List<String> strList = new ArrayList<>();
        Cursor cr = this.database.query("subjects", new String[]{"subject"}, null, null, null, null, null);
        while (cr.moveToNext()) {
            strList.add(cr.getString(0));
        }
        cr.close();
        return strList;
    }

    /**
     * Returns the number of photo rows filed under the subject as a decimal string, for example
     * "3"; count(*) always yields one row, so moveToFirst succeeds even for an unknown subject,
     * which gives "0".
     */
    public String getSubjectDetail(String subject) {
        Cursor cr = this.database.rawQuery("select count(*) from photodetail  where subject=?", new String[]{subject});
        cr.moveToFirst();
        int num = cr.getInt(0);
        cr.close();
        return "" + num;
    }

    /**
     * Takes the time key as the text before the first dot of the file name, so 123.jpg gives 123,
     * then reads the subject of the matching row; a matching row must exist for getString to have
     * data.
     */
    public String getSubjectbyUrl(String url) {
        String time = General.getNameFromPath(url).split("\\.")[0];
        Cursor cr = this.database.rawQuery("select subject from photodetail  where time=?", new String[]{time});
        cr.moveToFirst();
        String subject_name = cr.getString(0);
        cr.close();
        return subject_name;
    }

    /**
     * Grouping by note returns each distinct note text once, including one null entry for rows
     * that have no note.
     */
    public List<String> getNotes() {
        List<String> strList = new ArrayList<>();
        Cursor cr = this.database.query("photodetail", new String[]{"note"}, null, null, "note", null, null, null);
        while (cr.moveToNext()) {
            strList.add(cr.getString(0));
        }
        cr.close();
        return strList;
    }

    /**
     * Rows come back newest first because time is sorted descending; the column is text, so this
     * matches numeric order only while the millisecond strings have the same length. The url is
     * rebuilt from the raw time, while the displayed time is formatted.
     */
    public List<PhotoData> getData(String subject) {
        List<PhotoData> datalist = new ArrayList<>();
        Cursor cr = this.database.query("photodetail", new String[]{"time", "note", "tag"}, "subject=?", new String[]{subject}, null, null, "time desc", null);
        while (cr.moveToNext()) {
            PhotoData photoData = new PhotoData();
            String time = cr.getString(0);
            photoData.setTime(parseTimeToYM(time));
            photoData.setNote(cr.getString(1));
            photoData.setTag(cr.getString(2));
            photoData.setUrl(Environment.getExternalStorageDirectory() + "/XuebaCamera/images/" + time + ".jpg");
            datalist.add(photoData);
        }
        cr.close();
        return datalist;
    }

    /**
     * The row is deleted first and synchronously; the file is deleted on a new thread, so it may
     * still be on disk when this returns.
     */
    public void deleteData(String url) {
        deleteDataFromDB(url);
        new Thread() {
            @Override
            public void run() {
                FileUtils.deleteFile(url);
            }
        }.start();
    }

    private void deleteDataFromDB(String url) {
        String time = General.getNameFromPath(url).split("\\.")[0];
        this.database.delete("photodetail", "time=?", new String[]{time});
    }

    /**
     * Collects the subject's photos before deleting them so each file path is known, then removes
     * the subject name itself.
     */
    public void deleteSubject(String subject) {
        List<PhotoData> datalist = getData(subject);
        for (PhotoData pd : datalist) {
            deleteData(pd.getUrl());
        }
        this.database.delete("subjects", "subject=?", new String[]{subject});
    }

    public void deleteAllSubject() {
        this.database.delete("subjects", "", null);
    }

    /**
     * Both tables are updated because photo rows refer to their subject by name, not by _id;
     * skipping the second update would leave those rows under the old name.
     */
    public void renameSubject(String oldSubject, String newSubject) {
        this.database.execSQL("update subjects set subject=?  where subject=?", new Object[]{newSubject, oldSubject});
        this.database.execSQL("update photodetail set subject=?  where subject=?", new Object[]{newSubject, oldSubject});
    }

    /**
     * Only the subject column changes; the image file stays where it is, since paths do not depend
     * on the subject.
     */
    public void moveDataToNewSubject(String url, String newSubject) {
        String time = General.getNameFromPath(url).split("\\.")[0];
        this.database.execSQL("update photodetail set subject=? where time=?", new Object[]{newSubject, time});
    }

    /**
     * The row is found by the time key taken from the url's file name, in the same way as
     * getSubjectbyUrl.
     */
    public void addNote(String subject, String url, String note) {
        String time = General.getNameFromPath(url).split("\\.")[0];
        this.database.execSQL("update photodetail set note=? where time=?", new Object[]{note, time});
    }

    public void addTag(String subject, String url, String tag) {
        String time = General.getNameFromPath(url).split("\\.")[0];
        this.database.execSQL("update photodetail set tag=? where time=?", new Object[]{tag, time});
    }

    /**
     * The search text is wrapped in % for a substring match, so any % or _ in it also acts as a
     * LIKE wildcard; isCurSubject adds a subject filter. Unlike getData, rows come back in no set
     * order and include their subject.
     */
    public List<PhotoData> searchNote(String note, String subject, boolean isCurSubject) {
        Cursor cr;
        List<PhotoData> datalist = new ArrayList<>();
        if (isCurSubject) {
            cr = this.database.query("photodetail", new String[]{"time", "subject", "note", "tag"}, "note like ? and subject=?", new String[]{"%" + note + "%", subject}, null, null, null, null);
        } else {
            cr = this.database.query("photodetail", new String[]{"time", "subject", "note", "tag"}, "note like ? ", new String[]{"%" + note + "%"}, null, null, null, null);
        }
        while (cr.moveToNext()) {
            PhotoData photoData = new PhotoData();
            String time = cr.getString(0);
            String tag = cr.getString(3);
            photoData.setSubject(cr.getString(1));
            photoData.setTime(parseTimeToYM(time));
            photoData.setNote(cr.getString(2));
            photoData.setUrl(Environment.getExternalStorageDirectory() + "/XuebaCamera/images/" + time + ".jpg");
            photoData.setTag(tag);
            datalist.add(photoData);
        }
        cr.close();
        return datalist;
    }

    /**
     * Uses the same matching as searchNote, applied to the tag column.
     */
    public List<PhotoData> searchTag(String tag, String subject, boolean isCursubject) {
        Cursor cr;
        List<PhotoData> datalist = new ArrayList<>();
        if (isCursubject) {
            cr = this.database.query("photodetail", new String[]{"time", "subject", "note", "tag"}, "tag like ? and subject=?", new String[]{"%" + tag + "%", subject}, null, null, null, null);
        } else {
            cr = this.database.query("photodetail", new String[]{"time", "subject", "note", "tag"}, "tag like ?", new String[]{"%" + tag + "%"}, null, null, null, null);
        }
        while (cr.moveToNext()) {
            PhotoData photoData = new PhotoData();
            String time = cr.getString(0);
            photoData.setSubject(cr.getString(1));
            photoData.setTime(parseTimeToYM(time));
            photoData.setNote(cr.getString(2));
            photoData.setUrl(Environment.getExternalStorageDirectory() + "/XuebaCamera/images/" + time + ".jpg");
            photoData.setTag(cr.getString(3));
            datalist.add(photoData);
        }
        cr.close();
        return datalist;
    }

    /**
     * Runs on construction so the subject list is never empty on a fresh install; it inserts a
     * fixed default name only when the table has no rows.
     */
    public void checkDefaultSubject() {
        List<String> subjectlist = getSubjects();
        if (subjectlist.size() == 0) {
            insertSubject("默认科目");
        }
    }

    // The stored time is epoch milliseconds; formatted as a date in the Asia/Shanghai zone
    public static String parseTimeToYM(String timeString) {
        long time = Long.parseLong(timeString);
        // Sets the process-wide default time zone before the formatter is built, because
        // SimpleDateFormat takes the default zone when it is constructed; this also changes how
        // any later code in the process formats dates.
        System.setProperty("user.timezone", "Asia/Shanghai");
        TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
        TimeZone.setDefault(tz);
        // The pattern gives a four-digit year, a two-digit month and a two-digit day, joined by
        // the 年, 月 and 日 characters.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        return format.format(new Date(time));
    }
}
