/*
 * Shows one restaurant's details and its comments, split into a friends list and an everyone-else
 * list that the user switches between by tapping two count tabs. onCreate binds the views, fills
 * the header from the RestaurantInfoBean passed in the launching Intent, and shows any cached
 * RestraurantResoultBean for that restaurant at once. It then posts a request whose reply arrives
 * in handler. A successful reply is cached and replaces both lists through setListData, which
 * always leaves listFriend and listStranger non-null. If the Intent carries no restaurant, an
 * error toast shows and no request is made.
 */
package com.dalraren.mldp.ui.restraurant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.bean.RestaurantInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.CommentAdapter;
import com.dalraren.mldp.ui.publish.PublishCommentActivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class RestraurantAcitivity extends Activity implements AllHttpUri {
	/**
	 * Intent extra key written by startRestraurantActivity and read back by setupData.
	 */
	private final static String RESTRAURANT_KEY = "restraurant_key";
	// 本地缓存的key和数量
	private final String restraurant_data = "restraurant_data";
	private final int maxData = 50;
	private TextView tvTile, tvName, tvAddress, tvPhone; // 标题,名字,地址,电话
	private ListView listView;
	/** 列表中是否是朋友 **/
	private boolean isFriend = true; // 默认是朋友
	private RestaurantInfoBean info;
	private LinearLayout friendCommentLayout, strangerCommentLayout; // 朋友列表和其他人列表
	private TextView tvFriend, tvStranger, tvSayNumber; // 朋友和其他人的数量
	private ProgressDialog progress, dialog;
	/**
	 * Request parameters, rebuilt on each setupNetworkData call from the restaurant id and the
	 * logged-in user's userId.
	 */
	HashMap<String, String> map = null;

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("restranurant");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("restranurant");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restraurant);
		// initView must run first because setupData and the handler write into the views it looks
		// up. setupData runs before the request so that cached comments appear while the network
		// reply is pending.
		initView();
		setupData();
		setupNetworkData();
		// 添加至repertory
		ApplicationMLDP.addActivity(this);
	}

	/** 初始化组件 **/
	private void initView() {
		listView = (ListView) findViewById(R.id.restraurant_listview_lv);
		tvTile = (TextView) findViewById(R.id.restraurant_title_tv);
		tvName = (TextView) findViewById(R.id.restraurant_name_tv);
		tvAddress = (TextView) findViewById(R.id.restraurant_address_tv);
		tvPhone = (TextView) findViewById(R.id.restraurant_phone_tv);
		friendCommentLayout = (LinearLayout) findViewById(R.id.restraurant_friend_linear);
		strangerCommentLayout = (LinearLayout) findViewById(R.id.restraurant_stranger_linear);
		tvFriend = (TextView) findViewById(R.id.restraurant_friend_count_tv);
		tvStranger = (TextView) findViewById(R.id.restraurant_stranger_count_tv);
		tvSayNumber = (TextView) findViewById(R.id.restraurant_say_number_tv);
		friendCommentLayout.setOnClickListener(onclickItem());
		strangerCommentLayout.setOnClickListener(onclickItem());
	}

	/**
	 * Both tab layouts get their own instance of this listener, which routes by view id. Tapping a
	 * tab turns the chosen count deep red and the other gray, then shows that side's comments in
	 * the list.
	 */
	private View.OnClickListener onclickItem() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.restraurant_friend_linear:
					isFriend = true;
					tvStranger.setTextColor(Color.GRAY);
					tvFriend.setTextColor(getResources().getColor(
							R.color.deep_red));

					// Both lists are null until data arrives; setListData then gives a missing
					// side an empty list, so either branch can read the other list's size.
					if (listFriend != null) {
						listView.setAdapter(new CommentAdapter(listFriend,
								RestraurantAcitivity.this, true));
						tvFriend.setText(listFriend.size() + "");
						tvStranger.setText(listStranger.size() + "");
					} else {
						tvFriend.setText("0");
					}
					break;

				case R.id.restraurant_stranger_linear:

					if (listStranger != null) {
						listView.setAdapter(new CommentAdapter(listStranger,
								RestraurantAcitivity.this, true));
						tvFriend.setText(listFriend.size() + "");
						tvStranger.setText(listStranger.size() + "");
					} else {
						tvStranger.setText("0");
					}
					tvStranger.setTextColor(getResources().getColor(
							R.color.deep_red));
					tvFriend.setTextColor(Color.GRAY);
					isFriend = false;
					break;

				default:
					break;
				}
			}
		};
	}

	/** 设置数据 **/
	private void setupData() {
		// The restaurant passed by startRestraurantActivity; null when the Activity was started
		// without it.
		info = (RestaurantInfoBean) getIntent().getSerializableExtra(
				RESTRAURANT_KEY);
		if (info == null) {
			ShowToast.showException(this);
		} else {
			tvTile.setText(info.restaurantName);
			tvName.setText(info.restaurantName);
			tvAddress.setText(info.restaurantAddress);
			tvPhone.setText(info.restaurantPhone);
			// Large counts are capped: 998 shows as "998", while 999 and 1200 both show as "999+".
			if (info.restaurantCommentCount < 999) {
				tvSayNumber.setText(info.restaurantCommentCount + "");
			} else {
				tvSayNumber.setText("999+");
			}

			// Cached reply from an earlier visit, stored under restraurant_data and keyed by
			// restaurant id. On a cache hit the list fills at once and no spinner is shown;
			// otherwise a cancelable spinner waits for the handler to dismiss it.
			RestraurantResoultBean rrb = (RestraurantResoultBean) SaveData
					.getObjForNumber(restraurant_data, info.restaurantId);
			if (rrb != null) {
				setListData(rrb);
			} else {
				progress = ProgressDialog.show(this, null, "加载中...", true, true);
			}
		}
	}

	/** 获取网络数据 **/
	private void setupNetworkData() {
		if (info == null) {
			ShowToast.showException(this);
		} else {
			map = new HashMap<String, String>();
			map.put("restaurantId", info.restaurantId);
			map.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
			// The call is asynchronous; the reply comes back through handler as msg.obj.
			NetWorkCore.doPostNotToast(RESTRAURANT_URI, map, handler, this);
		}
	}

	/** 朋友和其他人的集合 **/
	private ArrayList<CommentInfoBean> listFriend = null, listStranger = null;

	/** 设置list **/
	private void setListData(RestraurantResoultBean rrb) {
		// Expects plusObj to be non-null here; a side the response leaves out shows as empty.
		listFriend = rrb.plusObj.friend == null ? new ArrayList<CommentInfoBean>()
				: rrb.plusObj.friend.leafData;
		listStranger = rrb.plusObj.other == null ? new ArrayList<CommentInfoBean>()
				: rrb.plusObj.other.leafData;
		// Both counts are refreshed, and the list is switched to the friends side whichever tab
		// was last chosen.
		tvFriend.setText(listFriend.size() + "");
		tvStranger.setText(listStranger.size() + "");
		listView.setAdapter(new CommentAdapter(listFriend,
				RestraurantAcitivity.this, true));
	}

	/** 网络访问的handler **/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The spinner is dismissed before parsing so that it also closes on failures. It is
			// null when cached data was shown instead.
			if (progress != null) {
				progress.dismiss();
			}
			// A null result, such as an unparsable reply, shows a generic error toast and leaves
			// the current lists in place.
			RestraurantResoultBean rrb = JsonUtil.getObjFromeJSONObject(
					msg.obj, RestraurantResoultBean.class);

			if (rrb == null) {
				ShowToast.showException(RestraurantAcitivity.this);
			} else {
				if (CODE_SUCCESS.equals(rrb.code)) {
					// A success in which both sides are missing neither overwrites the cache nor
					// clears the lists, so cached comments remain. info is non-null here because
					// the request is only sent when it is.
					if (rrb.plusObj.friend != null || rrb.plusObj.other != null) {
						SaveData.saveObjNumber(rrb, restraurant_data,
								info.restaurantId, maxData);
						setListData(rrb);
					}
				} else {
					ShowToast.showLong(RestraurantAcitivity.this, rrb.msg);
				}
			}
		}
	};

	/**
	 * Entry point for other screens; it packs the restaurant under RESTRAURANT_KEY, which is where
	 * setupData looks for it.
	 */
	public static void startRestraurantActivity(Context context,
			RestaurantInfoBean restraurant) {
		Intent intent = new Intent(context, RestraurantAcitivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(RESTRAURANT_KEY, restraurant);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Back hands this Activity to ApplicationMLDP.removeActivity, the counterpart of addActivity
	 * in onCreate. The say button opens PublishCommentActivity for the same restaurant, which is
	 * null if the Intent lacked one.
	 */
	public void onClickRestraurant(View v) {
		switch (v.getId()) {
		case R.id.restraurant_back_iv:
			ApplicationMLDP.removeActivity(this);
			break;
		case R.id.restraurant_say_btn:
			PublishCommentActivity.startPublishCommentActivity(this, info);
			break;

		default:
			break;
		}
	}

}
