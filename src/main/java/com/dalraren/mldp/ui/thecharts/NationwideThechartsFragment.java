/*
 * Shows the nationwide chart as one list: up to three leading comments sit in a header and the
 * other comments are list rows. When the view is built, a reply saved under nation_data_key fills
 * the list at once; if nothing is saved, a progress dialog shows instead. A request to
 * THECHARTS_URI then goes out, and its reply arrives in handler. handler parses the reply, saves
 * it on success and rebuilds the header and rows through setPlutocratData and a new
 * ThechartAdapter. refreshHandler sends the same request once more after a delay, and onDestroy
 * drops that pending message.
 */
package com.dalraren.mldp.ui.thecharts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.dalraren.mldp.ui.simple.SimpleCommentAcitivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.view.ImgCache;

import java.io.Serializable;
import java.util.ArrayList;

public class NationwideThechartsFragment extends Fragment implements AllHttpUri {

	private Context context;
	private ListView listView;
	/**
	 * Header holding the three leader slots; it is inflated once per view and is added to or taken
	 * off listView on each rebuild.
	 */
	private View viewHead;
	
	/**
	 * Slot fields numbered 1 to 3 take list entries 0 to 2 in setPlutocratData.
	 */
	private RelativeLayout relativeLayout1, relativeLayout2, relativeLayout3;
	private ImageView ivHead1, ivHead2, ivHead3;
	private Button btnZs1, btnZs2, btnZs3; 
	private TextView tvName1, tvName2, tvName3;
	private TextView tvZSValue1, tvZSValue2, tvZSValue3;
	private TextView tvContext1, tvContext2, tvContext3;
	
	/**
	 * Set only when no saved reply exists, which is why handler checks it for null before
	 * dismissing.
	 */
	private ProgressDialog progress;
	
	private final String nation_data_key = "nation_thecharts_key";
	
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler() {
		// Ignores the message content and repeats the chart request, with handler getting the
		// reply; it schedules nothing further, so each setupData is followed by a single reload.
		public void handleMessage(android.os.Message msg) {
			NetWorkCore.doPostNotToast(THECHARTS_URI, null, handler, context);
		}
	};;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (progress != null) {
				progress.dismiss();
			}
			// msg.obj carries the raw reply; if it cannot be turned into a bean, the result is
			// null, the error toast shows and the list stays as it was.
			ThechartsResoultBean trb = JsonUtil.getObjFromeJSONObject(msg.obj,
					ThechartsResoultBean.class);
			if (trb == null) {
				ShowToast.showException(context);
			} else {
				if (CODE_SUCCESS.equals(trb.code)) {
					// Saving before drawing lets the next view show this reply at once through
					// setupData.
					SaveData.saveObj(trb, nation_data_key);
					listView.setVisibility(View.VISIBLE);
					if (trb.obj == null) {
						ShowToast.showException(context);
					} else {
						setPlutocratData(trb.obj.plutocrat, trb.obj.mortal);
						// Leaders alone set an adapter too, since the list draws its headers only
						// with one.
						if (!trb.obj.mortal.isEmpty() || !trb.obj.plutocrat.isEmpty()) {
							listView.setAdapter(new ThechartAdapter(context,
									trb.obj.mortal));
						}
					}
				} else {
					// A code other than CODE_SUCCESS shows the server's msg and leaves both the
					// saved reply and the list untouched.
					ShowToast.showLong(context, trb.msg);
				}
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		// The ListView itself is the fragment's whole view; the header is prepared here and
		// attached later by setPlutocratData.
		listView = (ListView) LayoutInflater.from(context).inflate(
				R.layout.view_listview, null);

		viewHead = LayoutInflater.from(context).inflate(
				R.layout.view_thecharts_head, null);
		// Slot fields must be bound before setupData runs at the end of setupHeadView, because a
		// saved reply makes it call setPlutocratData straight away.
		setupHeadView(viewHead);

		return listView;
	}

	private void setupHeadView(View viewHead) {

		relativeLayout1 = (RelativeLayout) viewHead.findViewById(R.id.thecharts_head_tcb_1_rela);
		relativeLayout2 = (RelativeLayout) viewHead.findViewById(R.id.thecharts_head_tcb_2_rela);

		relativeLayout3 = (RelativeLayout) viewHead.findViewById(R.id.thecharts_head_tcb_3_rela);

		ivHead1 = (ImageView) viewHead.findViewById(R.id.thecharts_head_tcb_1_head_iv);
		ivHead2 = (ImageView) viewHead.findViewById(R.id.thecharts_head_tcb_2_head_iv);
		ivHead3 = (ImageView) viewHead.findViewById(R.id.thecharts_head_tcb_3_head_iv);

		tvName1 = (TextView) viewHead.findViewById(R.id.thecharts_head_tcb_1_name_iv);
		tvName2 = (TextView) viewHead.findViewById(R.id.thecharts_head_tcb_2_name_iv);
		tvName3 = (TextView) viewHead.findViewById(R.id.thecharts_head_tcb_3_name_tv);

		tvContext1 = (TextView) viewHead.findViewById(R.id.thecharts_head_tcb_1_context_tv);
		tvContext2 = (TextView) viewHead.findViewById(R.id.thecharts_head_tcb_2_context_tv);
		tvContext3 = (TextView) viewHead.findViewById(R.id.thecharts_head_tcb_3_context_iv);

		tvZSValue1 = (TextView) viewHead.findViewById(R.id.thecharts_head_tcb_1_zhishu_values_tv);
		tvZSValue2 = (TextView) viewHead.findViewById(R.id.thecharts_head_tcb_2_zhishu_values_tv);
		tvZSValue3 = (TextView) viewHead.findViewById(R.id.thecharts_head_tcb_3_zhishu_values_tv);
		
		btnZs1 = (Button) viewHead.findViewById(R.id.thecharts_head_tcb_1_zhishu_plus_btn);
		btnZs2 = (Button) viewHead.findViewById(R.id.thecharts_head_tcb_2_zhishu_plus_btn);
		btnZs3 = (Button) viewHead.findViewById(R.id.thecharts_head_tcb_3_zhishu_plus_btn);

		setupData();
	}

	private void setupData() {
		ThechartsResoultBean trb = (ThechartsResoultBean) SaveData
				.getObj(nation_data_key);
		// With no saved reply there is nothing to draw, so the dialog waits for handler; with one,
		// the old chart stays visible while the request below refreshes it.
		if (trb == null || trb.obj == null) {
			progress = ProgressDialog
					.show(context, null, "加载中", true, true);
		} else {
			setPlutocratData(trb.obj.plutocrat, trb.obj.mortal);
			if (!trb.obj.mortal.isEmpty() || !trb.obj.plutocrat.isEmpty()) {
				listView.setAdapter(new ThechartAdapter(context, trb.obj.mortal));
			}
		}

		// The request goes out in both cases, and handler gets its reply.
		NetWorkCore.doPostNotToast(THECHARTS_URI, null, handler, context);

		// reload the charts once more after two minutes
		refreshHandler.sendEmptyMessageDelayed(0, AreaThechartsFragment.UPDATA_TIME);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The queued reload goes with the fragment; a new view schedules its own.
		refreshHandler.removeMessages(0);
	}

	/**
	 * Rebuilds the headers from scratch on each call. Both possible headers and the adapter are
	 * removed first, then at most one header is added: the leader header when plutocratList has
	 * entries, else a title header when only mortal has entries, else none. Example: two leaders
	 * fill slots 1 and 2 and hide slot 3; five leaders still fill only the three slots.
	 */
	private void setPlutocratData(ArrayList<CommentInfoBean> plutocratList, ArrayList<CommentInfoBean> mortal) {
		
		if(viewTile != null) {
			listView.removeHeaderView(viewTile);
		}
		// Earlier leaders and rows go too: older Android adds a header only while the list has
		// no adapter, and the caller sets a new one.
		listView.removeHeaderView(viewHead);
		listView.setAdapter(null);
		if (plutocratList.size() > 0) {
			listView.addHeaderView(viewHead);
			relativeLayout1.setVisibility(View.VISIBLE);
			// Each slot's click opens the comment detail for that leader's commentId.
			relativeLayout1.setOnClickListener(onclickHeaderItem(plutocratList.get(0).commentId));
			tvName1.setText(plutocratList.get(0).commentUserSimpleInfo.userName);
			tvContext1.setText(plutocratList.get(0).commentContext);
			tvZSValue1.setText(plutocratList.get(0).commentReplyCount + "");
			// Button text joins two numbers with a plus sign, e.g. 12 and 3 give "12+3".
			btnZs1.setText(plutocratList.get(0).commentMlzs + "+" + plutocratList.get(0).commentPlusMlzs);
			ImgCache.getHeadPic(plutocratList.get(0).commentUserSimpleInfo.userHead, ivHead1, plutocratList.get(0).commentUserSimpleInfo.userId);
			if(plutocratList.size() > 1) {
				relativeLayout2.setVisibility(View.VISIBLE);
				relativeLayout2.setOnClickListener(onclickHeaderItem(plutocratList.get(1).commentId));
				tvName2.setText(plutocratList.get(1).commentUserSimpleInfo.userName);
				tvContext2.setText(plutocratList.get(1).commentContext);
				tvZSValue2.setText(plutocratList.get(1).commentReplyCount + "");
				btnZs2.setText(plutocratList.get(1).commentMlzs + "+" + plutocratList.get(1).commentPlusMlzs);
				ImgCache.getHeadPic(plutocratList.get(1).commentUserSimpleInfo.userHead, ivHead2, plutocratList.get(1).commentUserSimpleInfo.userId);
				if(plutocratList.size() > 2) {
					relativeLayout3.setVisibility(View.VISIBLE);
					relativeLayout3.setOnClickListener(onclickHeaderItem(plutocratList.get(2).commentId));
					tvName3.setText(plutocratList.get(2).commentUserSimpleInfo.userName);
					tvContext3.setText(plutocratList.get(2).commentContext);
					tvZSValue3.setText(plutocratList.get(2).commentReplyCount + "");
					btnZs3.setText(plutocratList.get(2).commentMlzs + "+" + plutocratList.get(2).commentPlusMlzs);
					ImgCache.getHeadPic(plutocratList.get(2).commentUserSimpleInfo.userHead, ivHead3, plutocratList.get(2).commentUserSimpleInfo.userId);
				} else {
					relativeLayout3.setVisibility(View.GONE);
				}
			} else {
				relativeLayout2.setVisibility(View.GONE);
				relativeLayout3.setVisibility(View.GONE);
			}
		} else {
			if(!mortal.isEmpty()) {
				// A new title view is inflated each time; the previous one was removed above, so
				// at most one is attached.
				viewTile = LayoutInflater.from(context).inflate(R.layout.view_header_thecharts_title, null);
				listView.addHeaderView(viewTile);
			}
			// Only slot 1 is hidden here. Slots 2 and 3 sit inside the same header, which was
			// taken off the list above.
			relativeLayout1.setVisibility(View.GONE);
		}
	}

	/**
	 * Title header used when there are no leaders; kept in a field so the next rebuild can remove
	 * it.
	 */
	private View viewTile = null;
	
	/**
	 * Captures the commentId for each slot, so every rebuild gets listeners bound to the current
	 * data.
	 */
	private OnClickListener onclickHeaderItem(final String commentId) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				SimpleCommentAcitivity.startSimpleCommentId(context, commentId);
			}
		};
	}

	/**
	 * Shape of a chart reply as filled by JsonUtil: code is compared with CODE_SUCCESS, msg is
	 * shown on failure, and obj holds both lists. It is Serializable so the whole reply can be
	 * stored with SaveData.
	 */
	private class ThechartsResoultBean implements Serializable {
		private String code;
		private String msg;
		private ThechartBean obj;
	}

}
