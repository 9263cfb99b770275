/*
 * Shows two paged lists for a trader feed, activities and winners, inside one scrolling layout.
 * When the view is created it shows the cached TraderTrendBean, if there is one. It then always
 * requests page 1 of both lists, caches the result and rebuilds the adapters. Each of the two more
 * links fetches the next page of one list, and a per-list flag blocks a second request until the
 * handler for the first has run. The handlers append to the same list objects the adapters hold,
 * and the page counters and maximums are state shared by networkDate, setTraderData, the click
 * listener and both handlers.
 */
package com.dalraren.mldp.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.StaticMethod;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;

import java.util.ArrayList;
import java.util.HashMap;

public class TraderFragment extends Fragment implements AllHttpUri {
	private Context context;
	private ListView listviewParise;
	private ListView listviewActivity;
	private TextView tvMoreParise;
	private TextView tvMoreActivity;
	private PariseAdapter adapterWinner;
	private ActivityAdapter adapterActivity;
	private ArrayList<TraderTrendBean.WinerBean> listWinner = new ArrayList<TraderTrendBean.WinerBean>();
	private ArrayList<TraderTrendBean.ActivityBean> listActivity = new ArrayList<TraderTrendBean.ActivityBean>();
	private final String trader_data_key = "traders_date_key";
	private LinearLayout scrollLinear;
	/**
	 * Sent as pageSize with every request, for the first page and for each more page alike.
	 */
	private static final String PAGE_SIZE = "4";
	/**
	 * True when no more-request for that list is pending; cleared when one is sent and set again
	 * at the start of the matching handler.
	 */
	private boolean isCompleteWinner = true, isCompleteActivity = true;
	/**
	 * The maximums start at 1000 so that more clicks are allowed before any response has set the
	 * real totalPages.
	 */
	private int currentPageActivity = 1, currentPageWinner = 1, maxPageWinner = 1000, maxPageActivity = 1000;
	ProgressDialog progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_trader_trends, null);
		initView(view);
		return view;
	}

	public View initView(View view) {
		scrollLinear = (LinearLayout) view.findViewById(R.id.trader_trends_scroll_linear);
		scrollLinear.setVisibility(View.INVISIBLE);
		listviewActivity = (ListView) view
				.findViewById(R.id.trader_trends_activity_listview);
		listviewParise = (ListView) view
				.findViewById(R.id.trader_trends_praise_listview);
		listviewParise.setDividerHeight(0);
		listviewActivity.setDividerHeight(0);
		tvMoreActivity = (TextView) view
				.findViewById(R.id.trader_trends_activity_more_tv);
		tvMoreParise = (TextView) view
				.findViewById(R.id.trader_trends_parise_more_tv);
		tvMoreActivity.setOnClickListener(onclickMore());
		tvMoreParise.setOnClickListener(onclickMore());
		// Show cached data first, then refresh from the network
		TraderTrendBean ttb = (TraderTrendBean) SaveData
				.getObj(trader_data_key);
		// With cached data the lists are filled at once and no dialog is shown; the dialog appears
		// only when nothing is cached.
		if (ttb != null) {
			setTraderData(ttb);
		} else {
			progress = ProgressDialog.show(context, null, "加载中", true, true);
		}
		networkDate();
		return view;
	}

	private void networkDate() {
		Handler hanler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (progress != null) {
					progress.dismiss();
				}
				// A null result from JsonUtil leads to the generic toast. Only code "0000" is
				// cached and shown, and any other code shows the server's msg.
				TraderTrendBean ttb = JsonUtil.getObjFromeJSONObject(msg.obj, TraderTrendBean.class);
				if (ttb == null) {
					ShowToast.showException(context);
				} else if (CODE_SUCCESS.equals(ttb.code)) {
					SaveData.saveObj(ttb, trader_data_key);
					setTraderData(ttb);
				} else {
					ShowToast.showLong(context, ttb.msg);
				}
			};
		};
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pageSize", PAGE_SIZE);
		map.put("currentPage", "1");
		NetWorkCore.doPostNotToast(TRADER_TENDS_URI, map, hanler,
				context);
		// Resetting both counters matches the page 1 request just sent, so the next more click
		// asks for page 2.
		currentPageActivity = 1;
		currentPageWinner = 1;
	}

	/**
	 * Replaces listActivity and listWinner with the bean's own leafData lists and wraps them in
	 * new adapters. Later pages are added to these same lists, so each field and its adapter must
	 * keep pointing at one object.
	 */
	private void setTraderData(TraderTrendBean ttb) {
		if (ttb.obj.activities != null) {
			if (!ttb.obj.activities.leafData.isEmpty()) {
				// The scroll layout starts invisible and is shown as soon as either list has
				// entries; this method never hides it again.
				scrollLinear.setVisibility(View.VISIBLE);
			}
			// totalPages arrives as a string and is parsed here; a non-numeric value throws
			// NumberFormatException.
			maxPageActivity = Integer.parseInt(ttb.obj.activities.totalPages);
			listActivity = ttb.obj.activities.leafData;
			adapterActivity = new ActivityAdapter(listActivity, context);
			listviewActivity.setAdapter(adapterActivity);
			StaticMethod.setListViewHeightBasedOnChildren(listviewActivity);
		}
		if (ttb.obj.winner != null) {
			if (!ttb.obj.winner.leafData.isEmpty()) {
				scrollLinear.setVisibility(View.VISIBLE);
			}
			maxPageWinner = Integer.parseInt(ttb.obj.winner.totalPages);
			listWinner = ttb.obj.winner.leafData;
			adapterWinner = new PariseAdapter(listWinner, context);
			listviewParise.setAdapter(adapterWinner);
			StaticMethod.setListViewHeightBasedOnChildren(listviewParise);
		}
	}
	
	private View.OnClickListener onclickMore() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
				case R.id.trader_trends_activity_more_tv:
					if (isCompleteActivity) {
						// The counter is advanced before the check. For example, with
						// maxPageActivity 3 and page 3 loaded, a click makes it 4, shows the
						// no-more toast and sends nothing.
						currentPageActivity++;
						if (currentPageActivity > maxPageActivity) {
							ShowToast.show(context, "没有更多数据!");
							return;
						} else {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("pageSize", PAGE_SIZE);
							map.put("currentPage", currentPageActivity+"");
							NetWorkCore.doPost(TRADER_ACTIVITY_UPDATA_URI, map,
									handlerActivity	, context);
							// Set after the request call, so further clicks are ignored until
							// handlerActivity runs.
							isCompleteActivity = false;
						}
					}
					break;
				case R.id.trader_trends_parise_more_tv:
					if (isCompleteWinner) {
						currentPageWinner++;
						if (currentPageWinner > maxPageWinner) {
							ShowToast.show(context, "没有更多数据!");
							return;
						} else {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("pageSize", PAGE_SIZE);
							map.put("currentPage", currentPageWinner+"");
							NetWorkCore.doPost(TRADER_WINNER_UPDATA_URI, map,
									handlerWinner	, context);
							isCompleteWinner = false;
						}
					}
					break;
				default:
					break;
				}
            }
        };
    }
	
	private Handler handlerActivity = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Reset first, so the next more click works whatever this response contains, errors
			// included.
			isCompleteActivity = true;
			TraderTrendBean ttb = JsonUtil.getObjFromeJSONObject(msg.obj, TraderTrendBean.class);
			// A failed page is asked again by the next more click.
			if (ttb == null || !CODE_SUCCESS.equals(ttb.code)) {
				currentPageActivity--;
			}
			if (ttb == null) {
				ShowToast.showException(context);
			} else if (CODE_SUCCESS.equals(ttb.code)) {
				if (ttb.obj.activities == null) {
					ShowToast.showLong(context, "没有更多了");
					return;
				} else {
					maxPageActivity = Integer.parseInt(ttb.obj.activities.totalPages);
					// Appends into the list that adapterActivity holds, and builds the adapter if
					// setTraderData never did.
					listActivity.addAll(ttb.obj.activities.leafData);
					// setTraderData builds no adapter when the first reply had no activities.
					if (adapterActivity == null) {
						adapterActivity = new ActivityAdapter(listActivity, context);
						listviewActivity.setAdapter(adapterActivity);
					} else {
						adapterActivity.notifyDataSetChanged();
					}
				}
				StaticMethod.setListViewHeightBasedOnChildren(listviewActivity);
			} else {
				ShowToast.showLong(context, ttb.msg);
			}
		};
	};
	
	private Handler handlerWinner = new Handler() {
		public void handleMessage(android.os.Message msg) {
			isCompleteWinner = true;
			TraderTrendBean ttb = JsonUtil
					.getObjFromeJSONObject(msg.obj, TraderTrendBean.class);
			if (ttb == null || !CODE_SUCCESS.equals(ttb.code)) {
				currentPageWinner--;
			}
			if (ttb == null) {
				ShowToast.showException(context);
			} else if (CODE_SUCCESS.equals(ttb.code)) {
				if (ttb.obj.winner == null) {
					ShowToast.showLong(context, "没有更多了");
					return;
				} else {
					maxPageWinner = Integer.parseInt(ttb.obj.winner.totalPages);
					listWinner.addAll(ttb.obj.winner.leafData);
					// Like the activity handler, this one creates the winner adapter if
					// setTraderData never built it.
					if (adapterWinner == null) {
						adapterWinner = new PariseAdapter(listWinner, context);
						listviewParise.setAdapter(adapterWinner);
					} else {
						adapterWinner.notifyDataSetChanged();
					}
				}
				StaticMethod.setListViewHeightBasedOnChildren(listviewParise);
			} else {
				ShowToast.showLong(context, ttb.msg);
			}
		};
	};
}
