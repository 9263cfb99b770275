/*
 * Shows one comment together with its restaurant and its replies, for a comment id passed in the
 * launching Intent. On each resume it first paints any cached response for that id, or shows a
 * progress dialog when nothing is cached, and then always posts a fresh request. The Handler
 * parses the reply, caches it under the comment id and repaints. setUpSimpleData fills the shared
 * header view and rebuilds the ListView adapter, while setupComment binds the comment fields and
 * the praise, negative and reply click actions. The restaurant from the last response is kept so
 * the restaurant and publish buttons can open their screens.
 */
package com.dalraren.mldp.ui.simple;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.StaticMethod;
import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.bean.RestaurantInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.http.PraiseNegative;
import com.dalraren.mldp.ui.publish.PublishCommentActivity;
import com.dalraren.mldp.ui.restraurant.RestraurantAcitivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.view.ImgCache;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;

public class SimpleCommentAcitivity extends Activity implements AllHttpUri {
	/**
	 * The same key is used to put the id in startSimpleCommentId and to read it back in
	 * setupCommentData.
	 */
	private static final String SIMPLE_COMMENT_ID_KEY = "simple_comment_id_key";
	private LinearLayout linearCai, linearPL;
	private LinearLayout linearZan;
	private TextView tvPLNumber;
	private TextView tvUserName, tvUserContext, tvUserMLZS, tvUserGrad,
			tvMinute, tvZan, tvCha, tvName, tvAddress, tvPhone, tvSayNumber;
	private ImageView ivHead, ivPicture;
	private CommentInfoBean info;
	private ListView listView;
	private ProgressDialog progress;
	/**
	 * Store name passed to SaveData for both reading and writing the cached responses.
	 */
	private final String SIMPLE_DATA = "simple_data_dir";
	/**
	 * Passed with each save to SaveData.saveObjNumber.
	 */
	private final int maxMumber = 50;
	/**
	 * Stays null until a response carries plusObj, so the restaurant buttons in onClickComment do
	 * nothing before that.
	 */
	private RestaurantInfoBean restaurant;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_comment);
		setupView();
		ApplicationMLDP.addActivity(this);
	}

	@Override
	protected void onResume() {
		setupCommentData();
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("simple");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("simple");
	}

	/**
	 * Inflated once and reused; each repaint detaches it from the list and attaches it again.
	 */
	private View viewHeader;

	private void setupView() {
		// Inflated without a parent because the ListView, not a layout, hosts it as a header.
		viewHeader = LayoutInflater.from(this).inflate(
				R.layout.view_simpe_header, null);
		tvUserName = (TextView) viewHeader
				.findViewById(R.id.single_comment_activity_restaurant_portrit_tv);
		tvUserContext = (TextView) viewHeader
				.findViewById(R.id.single_comment_activity_restaurant_user_description_tv);
		tvUserMLZS = (TextView) viewHeader
				.findViewById(R.id.simple_comment_zhishu_tv);
		tvUserGrad = (TextView) viewHeader
				.findViewById(R.id.single_comment_activity_restaurant_level_tv);
		tvMinute = (TextView) viewHeader
				.findViewById(R.id.single_comment_activity_restaurant_minute_tv);
		tvZan = (TextView) viewHeader
				.findViewById(R.id.single_comment_activity_restaurant_zan_tv);
		tvCha = (TextView) viewHeader
				.findViewById(R.id.single_comment_activity_restaurant_cha_tv);
		tvPLNumber = (TextView) viewHeader
				.findViewById(R.id.single_comment_activity_restaurant_say_tv);
		ivHead = (ImageView) viewHeader
				.findViewById(R.id.single_comment_activity_restaurant_head_iv);
		ivPicture = (ImageView) viewHeader
				.findViewById(R.id.single_comment_all_img_iv);
		linearZan = (LinearLayout) viewHeader
				.findViewById(R.id.single_comment_zan_linear);
		linearCai = (LinearLayout) viewHeader
				.findViewById(R.id.single_comment_cai_linear);
		linearPL = (LinearLayout) viewHeader
				.findViewById(R.id.single_comment_reComment_linear);

		
		tvName = (TextView) viewHeader.findViewById(R.id.simple_restraurant_name_tv);
		tvAddress = (TextView) viewHeader.findViewById(R.id.simple_restraurant_address_tv);
		tvPhone = (TextView) viewHeader.findViewById(R.id.simple_restraurant_phone_tv);
		tvSayNumber = (TextView) viewHeader.findViewById(R.id.simple_restraurant_say_number_tv);
		// The list comes from the activity layout, unlike the views above, which all live in the
		// header.
		listView = (ListView) findViewById(R.id.singlecomment_lv);
	}

	/**
	 * Rebinds every field and replaces all three click listeners, so the listeners always act on
	 * the latest comment bean.
	 */
	private void setupComment(final CommentInfoBean info) {
		tvUserName.setText(info.commentUserSimpleInfo.userName);
		tvUserContext.setText(info.commentContext);
		tvUserMLZS.setText(info.commentMlzs + "");
		tvUserGrad.setText(StaticMethod.getGrade(info.commentUserSimpleInfo.userGrade));
	
		// The date comes from the raw time value and the clock part from hours and minutes, joined
		// by three spaces.
		String date = StaticMethod.getDataForma(info.createTime.time + "");
		String minute = StaticMethod.getDataMinute(info.createTime.hours,
				info.createTime.minutes);
		tvMinute.setText(date + "   " + minute);
		// A count of zero or less shows the label instead, e.g. 0 gives "赞" and 3 gives "3"; the
		// two counts below follow the same rule.
		if (info.commentPraiseCount <= 0) {
			tvZan.setText("赞");
		} else {
			tvZan.setText(info.commentPraiseCount + "");
		}

		if (info.commentNegativeCount <= 0) {
			tvCha.setText("踩");
		} else {
			tvCha.setText(info.commentNegativeCount + "");
		}
		if (info.commentReplyCount <= 0) {
			tvPLNumber.setText("回复");
		} else {
			tvPLNumber.setText(info.commentReplyCount + "");
		}

		ImgCache.getHeadPic(info.commentUserSimpleInfo.userHead, ivHead,
				info.commentUserSimpleInfo.userId);
		// With no picture, ivPicture is not touched and keeps whatever it showed before.
		if (info.commentPicture != null) {
			ImgCache.getCommentPic(info.commentPicture.commentPicURL,
					info.commentPicture.commentThumbnailURL, ivPicture,
					info.commentPicture.commentPicWidth,
					info.commentPicture.commentPicHeight);
		}
		linearZan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes true for praise, while the negative button passes false, and both hand
				// over the three text views along with the comment id.
				PraiseNegative.praiseNegativeComment(
						SimpleCommentAcitivity.this, info.commentId, true,
						tvUserMLZS, tvZan, tvCha);

			}
		});

		linearCai.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PraiseNegative.praiseNegativeComment(
						SimpleCommentAcitivity.this, info.commentId, false,
						tvUserMLZS, tvZan, tvCha);

			}
		});

		linearPL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the reply screen with the whole comment bean, not just its id.
				ReplayCommentActivity.startReplayCommentActivity(
						SimpleCommentAcitivity.this, info);

			}
		});
	}

	private void setupCommentData() {
		// The starter stores the id as a Serializable extra; because it is a String,
		// getStringExtra reads it back.
		String commentId = getIntent().getStringExtra(SIMPLE_COMMENT_ID_KEY);
		if (commentId != null) {
			CommentReplayBean cr = (CommentReplayBean) SaveData
					.getObjForNumber(SIMPLE_DATA, commentId);
			// A cached copy paints at once and suppresses the progress dialog; the request below
			// still runs, so cached data is always refreshed.
			if (cr != null) {
				setUpSimpleData(cr);
			} else {
				progress = ProgressDialog.show(this, null, "加载中...", true, true);
			}
			setupNetWork(commentId);
		}
	}

	private void setupNetWork(String commentId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commentId", commentId);
		// Requests up to 1000 replies in a single page.
		params.put("pageSize", "1000");
		NetWorkCore.doPostNotToast(SIMPLE_COOMET_URI, params, handler, this);
	}

	/**
	 * Created on the main thread, so the response is handled where views can be touched.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Closed first so the dialog goes away on every outcome, including a failed parse.
			if (progress != null) {
				progress.dismiss();
			}

			CommentReplayBean cr = JsonUtil
					.getObjFromeJSONObject(msg.obj, CommentReplayBean.class);
			if (cr == null) {

				ShowToast.showException(SimpleCommentAcitivity.this);

			} else if (CODE_SUCCESS.equals(cr.code)) {
				listView.setVisibility(View.VISIBLE);
				// Cached under the id from the response, so the next open of this comment paints
				// immediately.
				SaveData.saveObjNumber(cr, SIMPLE_DATA, cr.obj.commentId,
						maxMumber);
				setUpSimpleData(cr);

			} else {
				ShowToast.showLong(SimpleCommentAcitivity.this, cr.msg);
			}
		};
	};

	private void setUpSimpleData(CommentReplayBean cr) {
		if (viewHeader != null) {
			listView.removeHeaderView(viewHeader);
		}
		if (cr.plusObj != null) {
			restaurant = cr.plusObj;
			tvName.setText(restaurant.restaurantName);
			tvAddress.setText(restaurant.restaurantAddress);
			tvPhone.setText(restaurant.restaurantPhone);
			// Large counts are capped for display, e.g. 1200 gives "999+" and 998 gives "998".
			if (restaurant.restaurantCommentCount >= 999) {
				tvSayNumber.setText("999+");
			} else {
				tvSayNumber.setText(restaurant.restaurantCommentCount + "");
			}
		}
		setupComment(cr.obj);
		if (cr.obj.commentReplyCount <= 0) {
			tvPLNumber.setText("回复");
		} else {
			tvPLNumber.setText(cr.obj.commentReplyCount + "");
		}

		if (cr.obj.commentPraiseCount <= 0) {
			tvZan.setText("赞");
		} else {
			tvZan.setText(cr.obj.commentPraiseCount + "");
		}

		if (cr.obj.commentNegativeCount <= 0) {
			tvCha.setText("踩");
		} else {
			tvCha.setText(cr.obj.commentNegativeCount + "");
		}
		// When leafData is null, no adapter is set and the header removed above stays off the
		// list.
		if (cr.obj.replyLines.leafData != null) {
			// Older Android refuses a header once an adapter is set, so the old one goes first.
			listView.setAdapter(null);
			listView.addHeaderView(viewHeader);
			Log.i("info", "设置完数据");
			listView.setAdapter(new CommentReplayAdapter(
					cr.obj.replyLines.leafData, this));
		}
	}

	/**
	 * Opening the screen is the only way the comment id reaches setupCommentData.
	 */
	public static void startSimpleCommentId(Context context, String commentId) {
		Intent intent = new Intent(context, SimpleCommentAcitivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(SIMPLE_COMMENT_ID_KEY, commentId);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * Dispatches clicks by view id; ids not listed here are ignored.
	 */
	public void onClickComment(View v) {
		switch (v.getId()) {
		case R.id.single_comment_activity_back:
			ApplicationMLDP.removeActivity(this);
			break;
		case R.id.simple_restraurant_item_linear:
			if (restaurant != null) {
				RestraurantAcitivity.startRestraurantActivity(this, restaurant);
			}
			break;
		case R.id.simple_restraurant_say_btn:
			if (restaurant != null) {
				PublishCommentActivity.startPublishCommentActivity(this,
						restaurant);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shape of the server response: status code, message, the comment with its replies, and the
	 * restaurant it belongs to.
	 */
	private class CommentReplayBean implements Serializable {
		public String code;
		public String msg;
		public CommentInfoBean obj;
		public RestaurantInfoBean plusObj;

	}
}
