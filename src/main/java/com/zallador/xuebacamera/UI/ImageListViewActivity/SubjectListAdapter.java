/*
 * Shows a list of subject names, each row with a photo count from PhotoDBManager and either a
 * navigation icon or rename and delete options, depending on edit mode. remove, insert,
 * setListItemIcon and enterEditMode change state and call notifyDataSetChanged so the list
 * redraws. Option taps go to the listener with the tapped view's id and the row index.
 */
package com.zallador.xuebacamera.UI.ImageListViewActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.R;

import java.util.List;

public class SubjectListAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater;
	/**
	 * The caller's list, changed in place by remove and insert.
	 */
	private List<String> datas;
	PhotoDBManager database;
	private int ListItemIconID = R.drawable.enter;
	private boolean IsEditingMode = false;
    private OnListItemOptionClickListener onListItemOptionClickListener = null;
	
	public interface OnListItemOptionClickListener{
        /**
         * ViewID tells rename from delete, since both buttons call this one method.
         */
        void onOptionClick(int ViewID, int ItemIndex);
	}

	public SubjectListAdapter(Context context, List<String> datas, OnListItemOptionClickListener onListItemOptionClickListener){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.datas=datas;
		database=PhotoDBManager.getInstance(context);
		this.onListItemOptionClickListener = onListItemOptionClickListener;
	}
	
	public void remove(int position){
		datas.remove(position);
		notifyDataSetChanged();
	}
	
	public void insert(String item, int position){
		datas.add(position, item);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {

		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.subject_list_item, null);
		}

		// Views are looked up on every bind, and the database is queried once for each row every
		// time it is shown.
		TextView subjectName = (TextView) convertView.findViewById(R.id.tv_subject_name);
		TextView subjectDetail = (TextView) convertView.findViewById(R.id.subject_detail);
		ImageView listItemIcon = (ImageView) convertView.findViewById(R.id.iv_list_item_icon);
		LinearLayout subjectOption = (LinearLayout) convertView.findViewById(R.id.ll__list_item_option);
		TextView subjectDelete = (TextView) convertView.findViewById(R.id.tv_list_item_delete);
		TextView subjectRename = (TextView) convertView.findViewById(R.id.tv_list_item_rename);

		listItemIcon.setImageResource(ListItemIconID);
		subjectName.setText(datas.get(position));
		String detail= database.getSubjectDetail(datas.get(position));
		// The detail string is placed into 共%s张照片 unchanged, so a count of 12 shows 共12张照片.
		subjectDetail.setText(String.format("共%s张照片",detail));
		// Both listeners are replaced on each bind, so they report the position this view now
		// shows.
		subjectRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			if(onListItemOptionClickListener != null)
				onListItemOptionClickListener.onOptionClick(v.getId(), position);
			}
		});// 点击重命名事件
		subjectDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onListItemOptionClickListener != null)
					onListItemOptionClickListener.onOptionClick(v.getId(), position);
			}
		});//点击删除事件
		
		// INVISIBLE rather than GONE keeps the hidden view's space, so the row layout does not
		// shift when edit mode is toggled.
		if(IsEditingMode == false){
			listItemIcon.setVisibility(View.VISIBLE);
			subjectOption.setVisibility(View.INVISIBLE);
		}
		else{
			listItemIcon.setVisibility(View.INVISIBLE);
			subjectOption.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public void setListItemIcon(int resID)
	{
		ListItemIconID = resID;
		this.notifyDataSetChanged();
	}

	public void enterEditMode(boolean editMode)
	{
		IsEditingMode = editMode;
		this.notifyDataSetChanged();
	}
}
