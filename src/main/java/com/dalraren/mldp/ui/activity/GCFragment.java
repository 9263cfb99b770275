/*
 * Shows the square comment feed with pull-to-refresh and bottom load-more, following the same flow
 * as the friend feed but with its own list, key and URI. On creation it shows the copy saved under
 * SAVE_GC_KEY, or asks for page one when that copy is empty. Refresh and load-more post the user
 * id and page to ACTIVITY_GC_URI. The static isBottom flag tells the handler whether to replace or
 * append rows in ApplicationMLDP.commentListGC, which onDestroy saves. Unlike the friend feed, any
 * reply ends a refresh, and every successful load-more updates the page bound.
 */
package com.dalraren.mldp.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.CommentAdapter;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.RefreshListview;

import java.util.HashMap;

/**
 * @Description 这是广场的Fragment，获得数据之后就把数据保存下来，
 *              每次进入广场的时候，先看有没有已保存的数据，有那么就直接显示
 */
public class GCFragment extends Fragment implements AllHttpUri{

	/** Views **/
	private RefreshListview listView;

	/** Datas **/
	private HashMap<String, String> params;
	private Context context;
	private CommentAdapter adapter;
	/**
	 * Upper bound for currentPage until a load-more reply sets it from totalPages.
	 */
	private int maxSize = 100000;
	private int currentPage = 1;
	private long lastTime = 0;
	/**
	 * Static and shared by every GCFragment; it is separate from FriendFragment's flag of the same
	 * name.
	 */
	private static boolean isBottom = false;
	
	/** Saved list key **/
	private static final String SAVE_GC_KEY = "save_gc_data";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_activity, null);
		listView = (RefreshListview) view.findViewById(R.id.activity_listview);
		listView.setRefreshListener(refershDataListener());
		listView.setUploadMoreListener(uploadDataListener());
		listView.setDividerHeight(0);
		// get data from the saved list first;
		ApplicationMLDP.commentListGC = SaveData.getSaveList(SAVE_GC_KEY);
		// The adapter is built on the same list object the handler fills later, so
		// notifyDataSetChanged is enough once it is attached.
		adapter = new CommentAdapter(ApplicationMLDP.commentListGC, context, true);
		if (!ApplicationMLDP.commentListGC.isEmpty()) {
			listView.setAdapter(adapter);
			if (ApplicationMLDP.commentListGC.size() < 6) {
				listView.removeFlooter();
			}
		} else {
			// Nothing saved: page one is fetched with error toasts shown.
			setupNetworkData(true);
		}
		return view;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// For a refresh or first load the header is ended at once, whatever the reply; a
			// success ends it again below.
			if (!isBottom) {
				listView.completeRefresh();
			}
			ActivityResoultBean arb = JsonUtil.getObjFromeJSONObject(msg.obj, ActivityResoultBean.class);
			// A failed load-more ends its footer, and the failed page is asked again next time.
			if (isBottom && (arb == null || !CODE_SUCCESS.equals(arb.code))) {
				currentPage--;
				listView.completeUoload();
			}
			if (arb == null) {
				ShowToast.showException(context);
			} else if (CODE_SUCCESS.equals(arb.code)) {
				// Any successful page with fewer than six items removes the load-more footer,
				// whichever branch follows.
				if (arb.obj.leafData.size() < 6) {
					listView.removeFlooter();
				}
				if (isBottom) {
					// The adapter is attached only when the list first gets rows; later appends
					// only notify it.
					if (ApplicationMLDP.commentListGC.isEmpty()) {
						ApplicationMLDP.commentListGC.addAll(arb.obj.leafData);
						listView.setAdapter(adapter);
					} else {
						ApplicationMLDP.commentListGC.addAll(arb.obj.leafData);
						adapter.notifyDataSetChanged();
					}
					// totalPages is taken on every successful load-more, including the first
					// append to an empty list.
					maxSize = arb.obj.totalPages;
					// An empty page switches the footer to the no-more state; otherwise the
					// loading footer is ended.
					if (arb.obj.leafData.isEmpty()) {
						listView.notMore("没有更多了");
					} else {
						listView.completeUoload();
					}
				} else {
					if (ApplicationMLDP.commentListGC.isEmpty()) {
						ApplicationMLDP.commentListGC.addAll(arb.obj.leafData);
						listView.setAdapter(adapter);
					} else {
						// A refresh replaces the rows in place, keeping the list object the
						// adapter holds.
						ApplicationMLDP.commentListGC.clear();
						ApplicationMLDP.commentListGC.addAll(arb.obj.leafData);
						adapter.notifyDataSetChanged();
					}
					listView.completeRefresh();
				}
			} else {
				// A parsed reply with a failing code shows the server's msg.
				ShowToast.showLong(context, arb.msg);
			}
		}
	};

	private RefreshListview.RefreshListener refershDataListener() {
		return new RefreshListview.RefreshListener() {
			@Override
			public void refreshing() {
				// A refresh always restarts at page one.
				currentPage = 1;
				params = new HashMap<String, String>();
				params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
				params.put("currentPage", "" + currentPage);
				// refresh networkdata;
				NetWorkCore.doPostNotToast(ACTIVITY_GC_URI,
						params, handler, context);
				isBottom = false;
			}
			
		};
	}

	private RefreshListview.UploadMoreLinstener uploadDataListener() {
		return new RefreshListview.UploadMoreLinstener() {
			@Override
			public void uploadMore() {
				// currentPage is increased before the bound check; a failed page is taken back by
				// the handler, and a refresh resets it.
				currentPage++;
				// With totalPages 2, after page 2 loads the next call makes currentPage 3, which
				// is over the bound, so no-more is shown and no request is sent.
				if (currentPage > maxSize) {
					ShowToast.show(context, "没有更多数据！");
					listView.notMore("没有更多了");
				} else {
					params = new HashMap<String, String>();
					params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
					params.put("currentPage", "" + currentPage);
					// flush networkdata;
					NetWorkCore.doPostNotToast(ACTIVITY_GC_URI,
							params, handler, context);
					// Read by the handler when this page's reply arrives; a refresh started
					// meanwhile resets it to false.
					isBottom = true;
				}
			}
		};
	}

	private void setupNetworkData(boolean hashToast) {
		params = new HashMap<String, String>();
		params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
		params.put("currentPage", "" + currentPage);
		// hashToast chooses between doPost and doPostNotToast; the only call passes true.
		if (hashToast) {
			NetWorkCore.doPost(ACTIVITY_GC_URI, params, handler, context);
		} else {
			NetWorkCore.doPostNotToast(ACTIVITY_GC_URI, params, handler, context);	
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saving on destroy lets the next onCreateView show these rows before any network reply.
		SaveData.saveList(ApplicationMLDP.commentListGC, SAVE_GC_KEY);
	}

}
