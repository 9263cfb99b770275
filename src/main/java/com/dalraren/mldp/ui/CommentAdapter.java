/*
 * Binds a list of CommentInfoBean entries to comment rows, reusing inflated rows through a view
 * holder kept in each row's tag. getView fills the name, date, time, grade, index and content,
 * shows labels in place of zero counts, loads the avatar and an optional picture through ImgCache,
 * and attaches click listeners for the row's position. Those listeners open the comment detail,
 * open the reply screen, or call PraiseNegative. On a successful vote PraiseNegative changes
 * counts in this same list and calls notifyDataSetChanged, so the row is bound again with the new
 * numbers. The list is kept by reference, not copied.
 */
package com.dalraren.mldp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.StaticMethod;
import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.bean.CommentPictureBean;
import com.dalraren.mldp.bean.UserSimpleInfoBean;
import com.dalraren.mldp.http.PraiseNegative;
import com.dalraren.mldp.ui.simple.ReplayCommentActivity;
import com.dalraren.mldp.ui.simple.SimpleCommentAcitivity;
import com.dalraren.mldp.view.ImgCache;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

	/**
	 * Shared with PraiseNegative, which increments the counts in place. Any other change to it
	 * must also be followed by notifyDataSetChanged.
	 */
	private ArrayList<CommentInfoBean> listComment;

	private Context context;

	/**
	 * When false, the avatar area is hidden on every row and no avatar is loaded.
	 */
	private boolean hashHead;

	public CommentAdapter(ArrayList<CommentInfoBean> leafData, Context context, boolean hashHead) {
		this.listComment = leafData;
		this.context = context;
		this.hashHead = hashHead;
	}

	@Override
	public int getCount() {
		return listComment.size();
	}

	@Override
	public Object getItem(int position) {
		return listComment.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id; the comment id is not used here.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderComment vh = null;

		// A recycled row already carries its holder in its tag, so the findViewById lookups run
		// only once per inflated row.
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.view_item_comment_adapter, null);
			vh = new ViewHolderComment();

			vh.tvName = (TextView) convertView.findViewById(R.id.item_comment_name_tv);

			vh.tvTime = (TextView) convertView.findViewById(R.id.item_comment_date_y_m_d_tv);

			vh.tvMinute = (TextView) convertView.findViewById(R.id.item_comment_minute_tv);

			vh.tvGrade = (TextView) convertView.findViewById(R.id.item_comment_level_tv);

			vh.tvZhishu = (TextView) convertView.findViewById(R.id.item_comment_zhishu_iv);

			vh.tvContext = (TextView) convertView.findViewById(R.id.item_comment_context_tv);

			vh.tvZan = (TextView) convertView.findViewById(R.id.item_comment_zan_tv);

			vh.tvCai = (TextView) convertView.findViewById(R.id.item_comment_cha_tv);

			vh.tvSay = (TextView) convertView.findViewById(R.id.item_comment_say_tv);

			vh.ivHead = (ImageView) convertView.findViewById(R.id.item_comment_head_linear_iv);

			vh.ivCommentPic = (ImageView) convertView.findViewById(R.id.item_comment_img_iv);

			vh.linearItem = (LinearLayout) convertView.findViewById(R.id.item_comment_bj_layout_ll);

			vh.linearZan = (LinearLayout) convertView.findViewById(R.id.friend_item_zan_linear);

			vh.linearCai = (LinearLayout) convertView.findViewById(R.id.friend_item_cai_linear);

			vh.linearReply = (LinearLayout) convertView.findViewById(R.id.friend_item_recoment_linear);
			
			vh.relativeHead = (RelativeLayout) convertView.findViewById(R.id.item_comment_head_relative);

			convertView.setTag(vh);

		} else {

			vh = (ViewHolderComment) convertView.getTag();

		}
		
		vh.tvName.setText(listComment.get(position).commentUserSimpleInfo.userName);

		// The time field is turned into a string before formatting. The hours and minutes feed the
		// separate minute field.
		vh.tvTime.setText(StaticMethod.getDataForma(listComment.get(position).createTime.time + ""));

		vh.tvMinute.setText(StaticMethod.getDataMinute(listComment.get(position).createTime.hours, listComment.get(position).createTime.minutes));

		vh.tvGrade.setText(StaticMethod.getGrade(listComment.get(position).commentUserSimpleInfo.userGrade));

		vh.tvZhishu.setText(listComment.get(position).commentMlzs + "");

		vh.tvContext.setText(listComment.get(position).commentContext);

		// Zero or negative counts show the label text instead of a number. PraiseNegative's
		// TextView overload checks for these labels when it adds a vote, turning a label into "1".
		if (listComment.get(position).commentPraiseCount <= 0) {

			vh.tvZan.setText("赞");

		} else {

			vh.tvZan.setText(listComment.get(position).commentPraiseCount + "");

		}

		if (listComment.get(position).commentNegativeCount <= 0) {

			vh.tvCai.setText("踩");

		} else {

			vh.tvCai.setText(listComment.get(position).commentNegativeCount + "");

		}

		if (listComment.get(position).commentReplyCount <= 0) {

			vh.tvSay.setText("回复");

		} else {

			vh.tvSay.setText(listComment.get(position).commentReplyCount + "");

		}
		// Listeners are attached again on each bind because a recycled row may have shown another
		// position. The captured position picks the bean when the row is clicked.
		vh.linearItem.setOnClickListener(onclickItem(position));

		UserSimpleInfoBean info = listComment.get(position).commentUserSimpleInfo;
		
		if (hashHead) {
			
			ImgCache.getHeadPic(info.userHead, vh.ivHead,info.userId);
			
		} else {
			// A hidden head area is never made visible again. This holds only because hashHead is
			// set once in the constructor.
			vh.relativeHead.setVisibility(View.GONE);
		}

		CommentPictureBean picture = listComment.get(position).commentPicture;

		// Without a picture the image view is hidden, so a recycled row does not keep the previous
		// row's image. With a picture it is made visible again.
		if (picture != null) {

			vh.ivCommentPic.setVisibility(View.VISIBLE);

			// The full URL, the thumbnail URL and the stored size are passed together so ImgCache
			// can size and fill the view.
			ImgCache.getCommentPic(picture.commentPicURL, picture.commentThumbnailURL, vh.ivCommentPic, picture.commentPicWidth, picture.commentPicHeight);

		} else {

			vh.ivCommentPic.setVisibility(View.GONE);

		}
		
		// One factory serves both vote buttons; the boolean selects a like (true) or a dislike
		// (false).
		vh.linearZan.setOnClickListener(onclickZan(position,true));
		vh.linearCai.setOnClickListener(onclickZan(position,false));
		vh.linearReply.setOnClickListener(onclickReplay(position));

		return convertView;

	}
	
	private View.OnClickListener onclickReplay(final int position) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReplayCommentActivity.startReplayCommentActivity(context,listComment.get(position));
			}
		};
	}
	
	private View.OnClickListener onclickZan(final int position,final boolean isPraise) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the shared list, the position and this adapter so that a successful vote
				// updates the bean and redraws the list.
				PraiseNegative.praiseNegativeComment(context, listComment.get(position).commentId, isPraise,listComment,position,CommentAdapter.this);
			}
		};
	}
	
	
	private View.OnClickListener onclickItem(final int position) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SimpleCommentAcitivity.startSimpleCommentId(context, listComment.get(position).commentId);

			}
		};

	}

	/**
	 * Holds the child views of one inflated row. getView stores it as the row tag and reads it
	 * back when a row is recycled.
	 */
	private class ViewHolderComment {
		/*名字显示*/
		private TextView tvName;
		/*时间*/
		private TextView tvTime;
		/*分钟*/
		private TextView tvMinute;
		/*等级*/
		private TextView tvGrade;
		/*指数*/
		private TextView tvZhishu;
		/*评论内容*/
		private TextView tvContext;
		/*评论图片*/
		private ImageView ivCommentPic;
		/*赞*/
		private TextView tvZan;
		/*踩*/
		private TextView tvCai;
		/*回复*/
		private TextView tvSay;
		/*用户头像*/
		private ImageView ivHead;
		/*整个背景*/
		private LinearLayout linearItem;
		/*赞按钮*/
		private LinearLayout linearZan;
		/*踩按钮*/
		private LinearLayout linearCai;
		/*回复评论*/
		private LinearLayout linearReply;
		/*头像区域*/
		private RelativeLayout relativeHead;
		
	}

}
