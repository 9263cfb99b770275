/*
 * Shows a location-based ranking of comments, with up to three leading entries in a header view
 * above a ListView of the rest. When the view is created, any cached result is painted at once;
 * otherwise a progress dialog shows. The server is queried when LocationMyself signals
 * handlerLocation, which adds the user's coordinates to the shared params map, posts the request
 * and queues one repeat two minutes later through refreshHandler. Each response reaches handler,
 * which caches it and calls setPlutocratData before setting a ThechartAdapter over the remaining
 * entries. Tapping a leader opens that comment's detail screen.
 */
package com.dalraren.mldp.ui.thecharts;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.login.LocationMyself;
import com.dalraren.mldp.ui.simple.SimpleCommentAcitivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.ImgCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AreaThechartsFragment extends Fragment implements AllHttpUri {
	/**
	 * 1000 * 120 = 120000 ms.
	 */
	public static final int UPDATA_TIME = 1000 * 120;// 两分钟自动刷新一次
	private Context context;
	private ListView listView;
	/**
	 * Created in setupData and filled with coordinates by handlerLocation; refreshHandler reuses
	 * it, so a repeat sends the last coordinates it holds.
	 */
	HashMap<String, String> params;
	private View viewHead;
	/**
	 * One cache key, independent of location, so the cache holds the latest ranking from any
	 * place.
	 */
	private final String area_data_key = "area_thecharts_key";
	private ProgressDialog progress;
	// 用来刷新界面的控件
	private RelativeLayout relativeLayout1, relativeLayout2, relativeLayout3;
	private ImageView ivHead1, ivHead2, ivHead3;
	private TextView tvName1, tvName2, tvName3, tvContext1, tvContext2,
			tvContext3, tvZSValue1, tvZSValue2, tvZSValue3;
	private Button btnZs1, btnZs2, btnZs3;
	private LocationMyself locationMyself;
	/**
	 * Posts once per message and does not queue another; each further repeat comes from a new
	 * location message.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			NetWorkCore
					.doPostNotToast(THECHARTS_URI, params, handler, context);
		};

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// The returned view is the ListView itself, with no surrounding layout.
		listView = (ListView) LayoutInflater.from(context).inflate(
				R.layout.view_listview, null);

		viewHead = LayoutInflater.from(context).inflate(
				R.layout.view_thecharts_head, null);
		// setupHeadView ends in setupData, so loading starts every time the view is created.
		setupHeadView(viewHead);

		return listView;
	}

	private void setupHeadView(View viewHead) {
		relativeLayout1 = (RelativeLayout) viewHead
				.findViewById(R.id.thecharts_head_tcb_1_rela);
		relativeLayout2 = (RelativeLayout) viewHead
				.findViewById(R.id.thecharts_head_tcb_2_rela);
		relativeLayout3 = (RelativeLayout) viewHead
				.findViewById(R.id.thecharts_head_tcb_3_rela);

		ivHead1 = (ImageView) viewHead
				.findViewById(R.id.thecharts_head_tcb_1_head_iv);
		ivHead2 = (ImageView) viewHead
				.findViewById(R.id.thecharts_head_tcb_2_head_iv);
		ivHead3 = (ImageView) viewHead
				.findViewById(R.id.thecharts_head_tcb_3_head_iv);

		tvName1 = (TextView) viewHead
				.findViewById(R.id.thecharts_head_tcb_1_name_iv);
		tvName2 = (TextView) viewHead
				.findViewById(R.id.thecharts_head_tcb_2_name_iv);
		tvName3 = (TextView) viewHead
				.findViewById(R.id.thecharts_head_tcb_3_name_tv);

		tvContext1 = (TextView) viewHead
				.findViewById(R.id.thecharts_head_tcb_1_context_tv);
		tvContext2 = (TextView) viewHead
				.findViewById(R.id.thecharts_head_tcb_2_context_tv);
		tvContext3 = (TextView) viewHead
				.findViewById(R.id.thecharts_head_tcb_3_context_iv);

		tvZSValue1 = (TextView) viewHead
				.findViewById(R.id.thecharts_head_tcb_1_zhishu_values_tv);
		tvZSValue2 = (TextView) viewHead
				.findViewById(R.id.thecharts_head_tcb_2_zhishu_values_tv);
		tvZSValue3 = (TextView) viewHead
				.findViewById(R.id.thecharts_head_tcb_3_zhishu_values_tv);

		btnZs1 = (Button) viewHead
				.findViewById(R.id.thecharts_head_tcb_1_zhishu_plus_btn);
		btnZs2 = (Button) viewHead
				.findViewById(R.id.thecharts_head_tcb_2_zhishu_plus_btn);
		btnZs3 = (Button) viewHead
				.findViewById(R.id.thecharts_head_tcb_3_zhishu_plus_btn);

		setupData();
	}

	private void setupData() {
		params = new HashMap<String, String>();
		ThechartsResoultBean trb = (ThechartsResoultBean) SaveData
				.getObj(area_data_key);
		// Without a cached copy, a progress dialog covers the wait for the first response.
		if (trb == null) {
			progress = ProgressDialog.show(context, null, "加载中", true, true);
		} else {
			setPlutocratData(trb.obj.plutocrat, trb.obj.mortal);
			// The list draws its headers only with an adapter, so leaders alone set one too.
			if (!trb.obj.mortal.isEmpty() || !trb.obj.plutocrat.isEmpty()) {
				listView.setAdapter(new ThechartAdapter(context, trb.obj.mortal));
			}
		}
		Handler handlerLocation = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// The coordinates are read when the location message arrives, not when the
				// fragment starts.
				params.put("location.lat",
						UserInstance.getUserInstance().getLatitude() + "");
				params.put("location.lng",
						UserInstance.getUserInstance().getLongitude() + "");
				NetWorkCore
						.doPostNotToast(THECHARTS_URI,
								params, handler, context);
				// The delayed message uses what 0, the same what that onDestroy removes.
				refreshHandler.sendEmptyMessageDelayed(0, UPDATA_TIME); // 自动更新
			};
		};

		// Constructed last, after params and handlerLocation exist, because it delivers its
		// results to handlerLocation.
		locationMyself = new LocationMyself(context, handlerLocation, false);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationMyself != null) {
			locationMyself.stopLocation();
		}
		// The queued two-minute refresh goes too; a new view schedules its own.
		refreshHandler.removeMessages(0);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismissed before parsing, so the dialog closes on every outcome.
			if (progress != null) {
				progress.dismiss();
			}
			ThechartsResoultBean trb = JsonUtil.getObjFromeJSONObject(msg.obj,
					ThechartsResoultBean.class);
			if (trb == null) {
				ShowToast.showException(context);
			} else if (CODE_SUCCESS.equals(trb.code)) {
				// A success code with no body is treated like a parse failure.
				if (trb.obj == null) {
					ShowToast.showException(context);
				} else {
					// Saved before painting, so the next creation of the view starts from this
					// result.
					SaveData.saveObj(trb, area_data_key);
					setPlutocratData(trb.obj.plutocrat, trb.obj.mortal);

					if (!trb.obj.mortal.isEmpty() || !trb.obj.plutocrat.isEmpty()) {
						listView.setAdapter(new ThechartAdapter(context,
								trb.obj.mortal));
					}
				}
			} else {
				ShowToast.showLong(context, trb.msg);
			}

		};
	};
	/**
	 * Title header, used only when there are no leaders; removed again on every repaint.
	 */
	private View viewTile = null;

	/**
	 * Resets the list, then fills one header slot per leader up to three, e.g. two leaders show
	 * slots 1 and 2 and hide slot 3. With no leaders, slot 1 is hidden, and a title header is
	 * added only when ordinary entries exist; otherwise a toast invites the user to comment.
	 */
	private void setPlutocratData(
			ArrayList<CommentInfoBean> plutocratList,
			ArrayList<CommentInfoBean> mortal) {
		Log.i("info", "11111");
		if (viewTile != null) {
			listView.removeHeaderView(viewTile);
		}
		// Earlier leaders and rows go too: older Android adds a header only while the list has
		// no adapter, and the caller sets a new one.
		listView.removeHeaderView(viewHead);
		listView.setAdapter(null);

		if (plutocratList.size() > 0) {
			listView.addHeaderView(viewHead);

			// Hidden while its fields are rebound and shown again once they are filled.
			relativeLayout1.setVisibility(View.GONE);
			relativeLayout1.setOnClickListener(onclickHeaderItem(plutocratList
					.get(0).commentId));
			tvName1.setText(plutocratList.get(0).commentUserSimpleInfo.userName);
			tvContext1.setText(plutocratList.get(0).commentContext);
			// The value field shows the reply count of the entry.
			tvZSValue1.setText(plutocratList.get(0).commentReplyCount + "");
			// Shows the score and the bonus joined by a plus, e.g. 80 and 5 give "80+5".
			btnZs1.setText(plutocratList.get(0).commentMlzs + "+"
					+ plutocratList.get(0).commentPlusMlzs);
			ImgCache.getHeadPic(plutocratList.get(0).commentUserSimpleInfo.userHead,
					ivHead1,
					plutocratList.get(0).commentUserSimpleInfo.userId);
			relativeLayout1.setVisibility(View.VISIBLE);

			if (plutocratList.size() > 1) {
				relativeLayout2.setOnClickListener(onclickHeaderItem(plutocratList
						.get(1).commentId));
				tvName2.setText(plutocratList.get(1).commentUserSimpleInfo.userName);
				tvContext2.setText(plutocratList.get(1).commentContext);
				tvZSValue2.setText(plutocratList.get(1).commentReplyCount + "");

				btnZs2.setText(plutocratList.get(1).commentMlzs + "+"
						+ plutocratList.get(1).commentPlusMlzs);
				ImgCache.getHeadPic(
						plutocratList.get(1).commentUserSimpleInfo.userHead,
						ivHead2,
						plutocratList.get(1).commentUserSimpleInfo.userId);
				relativeLayout2.setVisibility(View.VISIBLE);
				if (plutocratList.size() > 2) {
					relativeLayout3
							.setOnClickListener(onclickHeaderItem(plutocratList
									.get(2).commentId));
					tvName3.setText(plutocratList.get(2).commentUserSimpleInfo.userName);
					tvContext3.setText(plutocratList.get(2).commentContext);
					tvZSValue3.setText(plutocratList.get(2).commentReplyCount
							+ "");

					btnZs3.setText(plutocratList.get(2).commentMlzs
							+ "+"
							+ plutocratList.get(2).commentPlusMlzs);
					ImgCache.getHeadPic(
							plutocratList.get(2).commentUserSimpleInfo.userHead,
							ivHead3,
							plutocratList.get(2).commentUserSimpleInfo.userId);
					relativeLayout3.setVisibility(View.VISIBLE);
				} else {
					relativeLayout3.setVisibility(View.GONE);
				}
			} else {
				relativeLayout2.setVisibility(View.GONE);
				relativeLayout3.setVisibility(View.GONE);
			}
		} else {
			relativeLayout1.setVisibility(View.GONE);
			if (!mortal.isEmpty()) {
				viewTile = LayoutInflater.from(context).inflate(
						R.layout.view_header_thecharts_title, null);
				listView.addHeaderView(viewTile);
			}else{
				ShowToast.showLong(context, "你所在的城市还没有人进入排行榜,快去发表评论吧！");
			}
		}
	}

	/**
	 * Each listener captures its own comment id, so the three slots open different comments.
	 */
	private View.OnClickListener onclickHeaderItem(final String commentId) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SimpleCommentAcitivity.startSimpleCommentId(context, commentId);

			}
		};
	}

	/**
	 * Nested class, so the fragment can read these private fields after JsonUtil fills them.
	 */
	private class ThechartsResoultBean implements Serializable {
		private String code;
		private String msg;
		private ThechartBean obj;
	}

}
