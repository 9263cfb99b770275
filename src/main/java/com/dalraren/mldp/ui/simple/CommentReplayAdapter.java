/*
 * Supplies the rows of a comment's reply list. Each row shows the replier's name, the reply time
 * as hour and minute, the reply text, and a head picture loaded through ImgCache. The list passed
 * to the constructor is kept by reference, so changes to it show up once the adapter is notified.
 */
package com.dalraren.mldp.ui.simple;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.StaticMethod;
import com.dalraren.mldp.bean.CommentReplyBean;
import com.dalraren.mldp.view.ImgCache;

import java.util.ArrayList;

/**
 * 评论的回复列表
 */
public class CommentReplayAdapter extends BaseAdapter {

	private ArrayList<CommentReplyBean> list;

	private Context context;

	public CommentReplayAdapter(ArrayList<CommentReplyBean> leafData, Context context) {
		list = leafData;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderReplay vh;
		// A recycled row already holds its ViewHolderReplay in its tag, so findViewById runs only
		// when a row is first inflated.
		if (convertView == null) {
			vh = new ViewHolderReplay();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_replay_comment, null);
			vh.tvName = (TextView) convertView.findViewById(R.id.replay_comment_name_tv);
			vh.tvContext = (TextView) convertView.findViewById(R.id.replay_comment_context_tv);
			vh.tvTime = (TextView) convertView.findViewById(R.id.replay_comment_time_tv);
			vh.ivHead = (ImageView) convertView.findViewById(R.id.replay_comment_head_iv);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolderReplay) convertView.getTag();
		}
		vh.tvName.setText(list.get(position).commentReplyUserSimpleInfo.userName);
		// Only the hours and minutes of createTime reach StaticMethod.getDataMinute for the time
		// text.
		vh.tvTime.setText(StaticMethod.getDataMinute(list.get(position).createTime.hours,
				list.get(position).createTime.minutes));
		vh.tvContext.setText(list.get(position).commentReplyContext);
		// The user id goes with the head URL to ImgCache.getHeadPic. Every field is set on each
		// call, so a recycled row keeps no text from its last position.
		ImgCache.getHeadPic(list.get(position).commentReplyUserSimpleInfo.userHead, vh.ivHead,
				list.get(position).commentReplyUserSimpleInfo.userId);
		return convertView;
	}

	private class ViewHolderReplay {

		private ImageView ivHead;

		/** 回复的内容，回复人的时间，回复的名字 */
		private TextView tvContext, tvTime, tvName;

	}
}
