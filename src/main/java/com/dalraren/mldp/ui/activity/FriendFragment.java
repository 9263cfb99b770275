/*
 * Shows the friend comment feed in a list with pull-to-refresh and bottom load-more. On creation
 * it first fills the list from the copy saved under SAVE_FRIEND_KEY, and it asks the server for
 * page one only when that copy is empty. Refresh and load-more both post the user id and a page
 * number to ACTIVITY_FRIEND_URI. The static isBottom flag tells the shared handler whether to
 * replace the list or append to it. The rows live in ApplicationMLDP.commentListFriend, which the
 * adapter shares and onDestroy saves back.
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

public class FriendFragment extends Fragment implements AllHttpUri{

	
	/** Views **/
	private RefreshListview listView;

	/** Datas **/
	private HashMap<String, String> params;
	private Context context;
	private CommentAdapter adapter;
	/**
	 * Upper bound for currentPage; it starts very large so load-more is allowed until a reply's
	 * totalPages replaces it.
	 */
	private int maxSize = 1000000;
	/**
	 * Page last asked for: 1 on first load and refresh, raised before each load-more and lowered
	 * again when that page fails.
	 */
	private int currentPage = 1;
	private long lastTime = 0;
	/**
	 * Static, so every instance of this fragment shares it. It is true after a load-more request
	 * and false after a refresh, and the handler reads it when the reply arrives.
	 */
	private static boolean isBottom = false;
	
	/** Saved list key **/
	private static final String SAVE_FRIEND_KEY = "save_friend_data";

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
		ApplicationMLDP.commentListFriend = SaveData.getSaveList(SAVE_FRIEND_KEY);
		// The saved copy becomes the shared list before the adapter is built on it, so the
		// handler's later changes to that same list reach the adapter; isEmpty requires
		// getSaveList to return a list rather than null.
		adapter = new CommentAdapter(ApplicationMLDP.commentListFriend, context, true);
		if (!ApplicationMLDP.commentListFriend.isEmpty()) {
			listView.setAdapter(adapter);
			if (ApplicationMLDP.commentListFriend.size() < 6) {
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
			ActivityResoultBean arb = JsonUtil.getObjFromeJSONObject(msg.obj, ActivityResoultBean.class);
			// A failed reply also ends the refresh or the load-more; a failed page is asked again.
			if (arb == null || !CODE_SUCCESS.equals(arb.code)) {
				if (isBottom) {
					currentPage--;
					listView.completeUoload();
				} else {
					listView.completeRefresh();
				}
			}
			if (arb == null) {
				ShowToast.showException(context);
			} else if (CODE_SUCCESS.equals(arb.code)) {
				// The branches below test the page size again with their own bounds. A six-item
				// refresh page loses the footer (six is at most six), while a six-item load-more
				// page keeps it (six is not at most five).
				if (arb.obj.leafData.size() < 6) {
					listView.removeFlooter();
				}
				if (isBottom) {
					// The adapter is attached only when the list first gets rows; after that
					// notifyDataSetChanged is enough because the adapter holds the same list.
					if (ApplicationMLDP.commentListFriend.isEmpty()) {
						ApplicationMLDP.commentListFriend.addAll(arb.obj.leafData);
						listView.setAdapter(adapter);
					} else {
						// totalPages is taken only here, when appending to a list that already has
						// rows; uploadMore compares currentPage against it.
						maxSize = arb.obj.totalPages;
						if (arb.obj.leafData.size() <= 5) {
							listView.removeFlooter();
						}
						ApplicationMLDP.commentListFriend.addAll(arb.obj.leafData);
						adapter.notifyDataSetChanged();
					}
					// An empty page switches the footer to the no-more state; otherwise the
					// loading footer is ended.
					if (arb.obj.leafData.isEmpty()) {
						listView.notMore("没有更多了");
					} else {
						listView.completeUoload();
					}
				} else {
					// An empty first page hides the refresh header and shows a hint toast.
					if (arb.obj.leafData.isEmpty()) {
						listView.removeHead();
						ShowToast.showLong(context, "你还没有好友！去广场动态看看吧！");
					}
					if (arb.obj.leafData.size() <= 6) {
						listView.removeFlooter();
					}
					if (ApplicationMLDP.commentListFriend.isEmpty()) {
						ApplicationMLDP.commentListFriend.addAll(arb.obj.leafData);
						listView.setAdapter(adapter);
					} else {
						// A refresh clears and refills the same list object in place, so the
						// adapter keeps seeing it.
						ApplicationMLDP.commentListFriend.clear();
						ApplicationMLDP.commentListFriend.addAll(arb.obj.leafData);
						adapter.notifyDataSetChanged();
					}
					listView.completeRefresh();
				}
			} else {
				ShowToast.showLong(context, arb.msg);
			}
		}
	};

	private RefreshListview.RefreshListener refershDataListener() {
		return new RefreshListview.RefreshListener() {
			@Override
			public void refreshing() {
				// A refresh always restarts at page one, which also undoes any earlier load-more
				// count.
				currentPage = 1;
				params = new HashMap<String, String>();
				params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
				params.put("currentPage", "" + currentPage);
				// refresh networkdata;
				NetWorkCore.doPostNotToast(ACTIVITY_FRIEND_URI,
						params, handler, context);
				// The handler reads this flag when the reply arrives, so it must match the latest
				// request; a refresh and a load-more in flight at once share this single flag.
				isBottom = false;
			}
			
		};
	}

	private RefreshListview.UploadMoreLinstener uploadDataListener() {
		return new RefreshListview.UploadMoreLinstener() {
			@Override
			public void uploadMore() {
				// currentPage is raised before the bound check. With maxSize 3 and currentPage 3
				// it becomes 4, no request is sent and the no-more state is shown; each further
				// try only raises it again.
				currentPage++;
				if (currentPage > maxSize) {
					ShowToast.show(context, "没有更多数据！");
					listView.notMore("没有更多了");
				} else {
					params = new HashMap<String, String>();
					params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
					params.put("currentPage", "" + currentPage);
					// flush networkdata;
					NetWorkCore.doPostNotToast(ACTIVITY_FRIEND_URI,
							params, handler, context);
					isBottom = true;
				}
			}
		};
	}

	/**
	 * @param hashToast 是否需要显示错误提示
	 */
	private void setupNetworkData(boolean hashToast) {
		params = new HashMap<String, String>();
		params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
		// Uses currentPage as it stands, which is 1 when called from onCreateView.
		params.put("currentPage", "" + currentPage);
		// hashToast chooses between doPost and doPostNotToast; the only call passes true.
		if (hashToast) {
			NetWorkCore.doPost(ACTIVITY_FRIEND_URI, params, handler, context);
		} else {
			NetWorkCore.doPostNotToast(ACTIVITY_FRIEND_URI, params, handler, context);	
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saving on destroy lets the next onCreateView show these rows without waiting for the
		// network.
		SaveData.saveList(ApplicationMLDP.commentListFriend, SAVE_FRIEND_KEY);
	}

}
