/*
 * Binds FeedbackEntry items to recycled feedback_list_item rows, where each row's gravity,
 * background colour and typeface follow the entry's type and read flag. The adapter keeps the list
 * it was given, so later changes to that list show once the adapter redraws.
 */
package com.camera.function.main.feedback;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.camera.s9.camera.R;

import java.util.List;

/**
 * Rows of the feedback conversation: the user's messages on the right, replies on the left,
 * unread replies in bold.
 */
public class FeedbackAdapter extends BaseAdapter {
	private final Context context;
	private final List<FeedbackEntry> entries;

	public FeedbackAdapter(Context context, List<FeedbackEntry> entries) {
		this.context = context;
		this.entries = entries;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an entry's id changes when entries are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.feedback_list_item, parent, false);
		}
		FeedbackEntry entry = entries.get(position);
		// Type 0 marks the user's own message; any other type is laid out as a reply.
		boolean own = entry.type == 0;
		TextView time = (TextView) convertView.findViewById(R.id.feedback_item_time);
		TextView content = (TextView) convertView.findViewById(R.id.feedback_item_content);
		((LinearLayout) convertView).setGravity(own ? Gravity.END : Gravity.START);
		time.setText(entry.time);
		content.setText(entry.content);
		content.setBackgroundResource(own ? R.color.feedback_own_bg : R.color.feedback_reply_bg);
		content.setTypeface(null, entry.read ? Typeface.NORMAL : Typeface.BOLD);
		return convertView;
	}
}
