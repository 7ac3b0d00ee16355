/*
 * Holds one titled group of images as parallel arrays, where one index picks the same image's URL,
 * time, note, tag and selection flag; each getter reads one entry by that index.
 */
package com.zallador.xuebacamera.ImageListView;

import java.io.Serializable;

/* 这个类装的是多张图片的详细信息 */
public class ImageItemData implements Serializable {
	String title;
	String[] time; 
	String[] imageURL;
	String[] notes;
	String[] tags;
	public int imageCount;
	public boolean[] isSelected;

	/**
	 * Keeps the given array references as they are and does not check their lengths against
	 * imageCount.
	 */
	public ImageItemData(String title, String[] imageURL, String[] time,
			String[] notes, int imageCount, boolean[] isSelected, String[] tags) {
		this.title = title;
		this.imageURL = imageURL;
		this.imageCount = imageCount; 
		this.isSelected = isSelected;
		this.time = time;
		this.notes = notes;
		this.tags = tags;
	}

	public String getTitle() {
		return title;
	}

	public String getImageURL(int index) {
		return imageURL[index];
	}
	
	public String getTime(int index) {
		return time[index];
	}
	
	public String getNote(int index) {
		return notes[index];
	}
	
	public String getTag(int index) {
		return tags[index];
	}
}
