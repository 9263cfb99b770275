/*
 * Supplies the nationwide list rows, one per comment in the list given at construction, each
 * showing name, text, reply count, index value, avatar and a rank badge. Rows are recycled through
 * a ViewHolderThechart kept as each row view's tag, and a click on a row opens that comment by its
 * commentId.
 */
package com.dalraren.mldp.ui.thecharts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.ui.simple.SimpleCommentAcitivity;
import com.dalraren.mldp.view.ImgCache;

import java.util.ArrayList;

public class ThechartAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<CommentInfoBean> list;

	public ThechartAdapter(Context context, ArrayList<CommentInfoBean> mortalList) {
		this.context = context;
		// The list is kept by reference, so rows show whatever it holds when they are drawn.
		this.list = mortalList;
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
		// The position doubles as the id.
		return position;
	}

	/**
	 * Twenty badges, one per position from 0 to 19; a row after the twentieth shows none.
	 */
	private int[] rankingIcon = {
			R.drawable.ranking_1,
			R.drawable.ranking_2,
			R.drawable.ranking_3,
			R.drawable.ranking_4,
			R.drawable.ranking_5,
			R.drawable.ranking_6,
			R.drawable.ranking_7,
			R.drawable.ranking_8,
			R.drawable.ranking_9,
			R.drawable.ranking_10,
			R.drawable.ranking_11,
			R.drawable.ranking_12,
			R.drawable.ranking_13,
			R.drawable.ranking_14,
			R.drawable.ranking_15,
			R.drawable.ranking_16,
			R.drawable.ranking_17,
			R.drawable.ranking_18,
			R.drawable.ranking_19,
			R.drawable.ranking_20,
	};
	
	/**
	 * position counts only adapter rows, since headers added to the ListView are not part of this
	 * adapter; position 0 is therefore the first mortal comment.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolderThechart vh;

		// A fresh row looks up its child views once and stores them in the tag; a recycled row
		// reuses them, so every field below must be set again each time or an older row's data
		// would show.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_item_thechart, null);
			vh = new ViewHolderThechart();
			vh.ivHead = (ImageView)convertView.findViewById(R.id.thechart_item_rank_number_head_iv);
			vh.ivNumber = (ImageView) convertView.findViewById(R.id.thechart_item_rank_number_iv);
			vh.tvZhishu = (TextView) convertView.findViewById(R.id.thechart_item_rank_number_zhishu_tv);
			vh.tvName = (TextView) convertView.findViewById(R.id.thechart_item_rank_number_name_tv);
			vh.tvContext = (TextView) convertView.findViewById(R.id.thechart_item_rank_number_context_tv);
			vh.tvRecount = (TextView) convertView.findViewById(R.id.thechart_item_rank_number_recount_tv);
			vh.relative = (RelativeLayout) convertView.findViewById(R.id.thechart_item_relative);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolderThechart) convertView.getTag();
		}

		vh.tvName.setText(list.get(position).commentUserSimpleInfo.userName);
		vh.tvContext.setText(list.get(position).commentContext);
		vh.tvRecount.setText(list.get(position).commentReplyCount + "");
		vh.tvZhishu.setText(list.get(position).commentMlzs + "");
		// Example: position 4 gets the fifth badge; position 20 passes 0, which also replaces any
		// badge left on a recycled row.
		vh.ivNumber.setImageResource(position < rankingIcon.length ? rankingIcon[position] : 0);
		ImgCache.getHeadPic(list.get(position).commentUserSimpleInfo.userHead, vh.ivHead, list.get(position).commentUserSimpleInfo.userId);
		
		// A new listener is made on each draw, so a recycled row opens the comment it now shows.
		vh.relative.setOnClickListener(onclickItem(list.get(position)));
		
		return convertView;
	}
	
	private OnClickListener onclickItem(final CommentInfoBean commentSimpleBean){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SimpleCommentAcitivity.startSimpleCommentId(context, commentSimpleBean.commentId);
			}
		};
	}
	
	/**
	 * Child views of one row, looked up once for each inflated row.
	 */
	private class ViewHolderThechart {
		private ImageView ivHead;
		private ImageView ivNumber;
		private TextView tvZhishu;
		private TextView tvName;
		private TextView tvContext;
		private TextView tvRecount;
		private RelativeLayout relative;
	}

}
