/*
 * Shows a paged, pull-to-refresh list of nearby restaurants, a slide-out settings drawer, and
 * badges refreshed by a once-a-minute poll. On resume the list is restored from the saved
 * "save_map" list into the shared ApplicationMLDP.poiList; if that is empty, a search is run.
 * searchPoiData builds params and gets a location through LocationMyself, and then locationHandler
 * adds coordinates and paging before posting to the search URI. The reply reaches handler, which
 * replaces or appends rows and saves the list. Set currentPage, isupLoadMore and isSearchData
 * before any request, because handler and uploadMoreListener read them to choose between replacing
 * and appending.
 */
package com.dalraren.mldp.ui.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.RestaurantInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.activity.ActivityActivity;
import com.dalraren.mldp.ui.log.LogActivity;
import com.dalraren.mldp.ui.login.LocationMyself;
import com.dalraren.mldp.ui.login.WellComeActivity;
import com.dalraren.mldp.ui.oneself.MySelfeActivity;
import com.dalraren.mldp.ui.personal.PersonalActivity;
import com.dalraren.mldp.ui.setting.CheckUpdata;
import com.dalraren.mldp.ui.setting.OpinionFeedbackactivity;
import com.dalraren.mldp.ui.setting.SettingActivity;
import com.dalraren.mldp.ui.thecharts.ThechartsActivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.RefreshListview;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements AllHttpUri {

	private ListView settingListview;
	private RefreshListview poiListview;
	private LinearLayout linearBody;
	private LinearLayout linearListviewBody;
	private TextView tvTile;
	private EditText etSearch;
	private ImageView ivMore;
	/**标记是从活动或通知进入的**/
	private boolean isEnterActivity = true;

	/**
	 * Animates settingListview over linearBody; built in setupView after the screen width is
	 * stored.
	 */
	private MyDrawer drawer;

	private TextView tvLogNumber;
	private TextView tvActivityNumber;

	private SharedPreferences preferTime;
	private SharedPreferences preferIsSave;
	/** 定时获取消息数目 **/
	private Timer timer = null;
	/**消息数目接受业务handler**/
	private Handler numberHandler = new Handler() {
		// Only a success code changes the badges. The activity badge shows obj capped at "20" (7
		// shows "7", 35 shows "20"), while plusObj only toggles the log badge's visibility.
		public void handleMessage(Message msg) {
			NumberBean mb = JsonUtil.getObjFromeJSONObject(msg.obj,
					NumberBean.class);
			if (mb == null) {
				ShowToast.showException(MainActivity.this);
				return;
			}
			if (CODE_SUCCESS.equals(mb.code)) {
				if (mb.obj <= 0) {
					tvActivityNumber.setVisibility(View.INVISIBLE);
				} else {
					tvActivityNumber.setVisibility(View.VISIBLE);
					if (mb.obj < 20) {
						tvActivityNumber.setText("" + mb.obj);
					} else {
						tvActivityNumber.setText("20");
					}
				}

				if (mb.plusObj <= 0) {
					tvLogNumber.setVisibility(View.INVISIBLE);
				} else {
					tvLogNumber.setVisibility(View.VISIBLE);
				}
			}
		};
	};
	/** 标记是否搜索，默认是文本框 **/
	private boolean isSearch = true;
	// 标记这个数据是不是搜索的
	private boolean isSearchData = false;
	private ProgressDialog progress = null;
	/** 当前页数 默认为１ **/
	private int currentPage = 1;
	private boolean isBottom = false;
	private HashMap<String, String> params;
	private PoiAdapter poiAdapter;
	/** 一页显示的条数 **/
	private static final String perPage = "20";
	/**
	 * Starts high so load-more is not blocked before the first reply; each successful search
	 * overwrites it with totalPages.
	 */
	private int maxPage = 9999;
	private LocationMyself locationMyself;

	/** 定位业务回调handler **/
	private Handler locationHandler = new Handler() {
		// Reads the params field that searchPoiData has just created, so searchPoiData must run
		// first; the coordinates are whatever UserInstance holds when the message arrives.
		public void handleMessage(Message msg) {
			params.put("query.lat", UserInstance.getUserInstance().getLatitude()
					+ "");
			params.put("query.lng", UserInstance.getUserInstance()
					.getLongitude() + "");
			params.put("pageSize", perPage);
			params.put("currentPage", currentPage + "");
			NetWorkCore.doPostNotToast(
					search_poi_uri,
					params, handler, MainActivity.this);
		};
	};

	/**
	 * Shape of the paged "obj" in a search reply, filled reflectively by JsonUtil.
	 */
	private class PoiPageBean {
		private int currentPage;
		private int maxPageSize;
		private int totalPages;
		private int totalRows;
		private ArrayList<RestaurantInfoBean> leafData;
	}

	private class PoiResoultBean {
		private String code;
		private String msg;
		private PoiPageBean obj;
	}

	/**
	 * True while the pending request is a next page, so handler appends rows instead of replacing
	 * them.
	 */
	private boolean isupLoadMore = false;
	/** poi搜索业务 **/
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progress != null) {
				progress.dismiss();
			}
			// A what of 0 is handled as a failed request.
			if (msg.what == 0) {
				if (isupLoadMore) {
					// 加载下一页失败：退回页数，收起加载中的底部
					currentPage--;
					poiListview.completeUoload();
				}
				poiListview.completeRefresh();
				Toast.makeText(MainActivity.this, "网络不给力", Toast.LENGTH_LONG)
						.show();
			} else {
				PoiResoultBean res = JsonUtil.getObjFromeJSONObject(msg.obj,
						PoiResoultBean.class);
				if (res == null) {
					ShowToast.showException(MainActivity.this);
					return;
				}
				if (res.code.equals(CODE_SUCCESS)) {
					// Updated on every successful reply so uploadMore can stop at the last page.
					maxPage = res.obj.totalPages;
					if (res.obj.leafData.isEmpty()) {
						ShowToast.showLong(MainActivity.this, "抱歉，未找到附近的商家!");
					} else {
						if (isupLoadMore) {
							// When the shared list is empty, the adapter is reattached after
							// filling it.
							if (ApplicationMLDP.poiList.isEmpty()) {
								ApplicationMLDP.poiList
										.addAll(res.obj.leafData);
								poiListview
										.setAdapter(MainActivity.this.poiAdapter);
							} else {
								// A page of five or fewer rows is taken as the last one, so the
								// load-more footer is dropped.
								if (res.obj.leafData.size() <= 5) {
									poiListview.removeFlooter();
								}
								ApplicationMLDP.poiList
										.addAll(res.obj.leafData);
								poiAdapter.notifyDataSetChanged();
							}

							poiListview.completeUoload();
						} else {
							if (res.obj.leafData.isEmpty()) {
								poiListview.removeHead();
								ShowToast.showLong(MainActivity.this,
										"未查找到商家，试试手动搜索");
							}
							if (res.obj.leafData.size() <= 6) {
								poiListview.removeFlooter();
								MainActivity.this.startActivity(new Intent(
										MainActivity.this, MainActivity.class));
								ApplicationMLDP.addActivity(MainActivity.this);
								// 旧界面最后移出登记并关闭，新界面在 onCreate 里自己登记
								ApplicationMLDP.removeActivity(MainActivity.this);
							}
							// Both branches refill the same list object in place; the first also
							// builds a fresh adapter over it.
							if (ApplicationMLDP.poiList.isEmpty()) {
								ApplicationMLDP.poiList.clear();
								ApplicationMLDP.poiList
										.addAll(res.obj.leafData);
								poiAdapter = new PoiAdapter(MainActivity.this,
										ApplicationMLDP.poiList);
								poiListview.setAdapter(poiAdapter);
							} else {
								ApplicationMLDP.poiList.clear();
								ApplicationMLDP.poiList
										.addAll(res.obj.leafData);
								poiAdapter.notifyDataSetChanged();
							}

							poiListview.completeRefresh();
						}
						// Persisting the merged list lets saveMapData show it on the next resume
						// without a network call.
						SaveData.saveList(ApplicationMLDP.poiList,
								save_map);
					}
				} else {
					ShowToast.showLong(MainActivity.this, res.msg);
				}
			}
		};
	};

	private static final String save_map = "save_map";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ApplicationMLDP.addActivity(this);
		// The screen size must be stored before setupView, because the MyDrawer constructor reads
		// screenWidth to size the drawer.
		ApplicationMLDP.screenWidth = getWindowManager().getDefaultDisplay()
				.getWidth();
		ApplicationMLDP.screenHeight = getWindowManager().getDefaultDisplay()
				.getHeight();
		setupView();
		setupData();
		setupListener();
	}

	/**
	 * 设置View
	 */

	private void setupView() {
		ivMore = (ImageView) findViewById(R.id.main_more_iv);
		settingListview = (ListView) findViewById(R.id.main_more_listview);
		poiListview = (RefreshListview) findViewById(R.id.main_poi_listviews);
		poiListview.hashBootom = true;
		linearBody = (LinearLayout) findViewById(R.id.main_body_linear);
		tvTile = (TextView) findViewById(R.id.main_tile_tv);
		drawer = new MyDrawer(settingListview, linearBody);
		etSearch = (EditText) findViewById(R.id.main_tile_et);
		ivMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isOpen is static in MyDrawer, so this toggle follows the state shared by all
				// drawers.
				if (!MyDrawer.isOpen) {
					drawer.openDrawer();
				} else {
					drawer.closedDrawer();
				}
			}
		});
		tvActivityNumber = (TextView) findViewById(R.id.main_activity_number_tv);
		tvLogNumber = (TextView) findViewById(R.id.main_log_number_tv);
		tvLogNumber.setVisibility(View.INVISIBLE);
		tvActivityNumber.setVisibility(View.INVISIBLE);
		linearListviewBody = (LinearLayout) this
				.findViewById(R.id.main_listview_body_linear);
		/** 添加监听 **/
		this.poiListview.setRefreshListener(refreshPoiListener());
		this.poiListview.setUploadMoreListener(uploadMoreListener());
		// This adapter wraps the current ApplicationMLDP.poiList; saveMapData swaps in the saved
		// list on resume and rebuilds the adapter.
		this.poiAdapter = new PoiAdapter(MainActivity.this,
				ApplicationMLDP.poiList);
		this.poiListview.setAdapter(poiAdapter);
	}

	/** 下拉刷新释放监听 **/
	private RefreshListview.RefreshListener refreshPoiListener() {
		return new RefreshListview.RefreshListener() {

			@Override
			public void refreshing() {
				MobclickAgent.onEvent(MainActivity.this, "search_poi");
				currentPage = 1;
				isupLoadMore = false;
				isSearchData = false;
				searchPoiData("", false, true);
			}
		};
	}

	/** 加载更多都那个监听 **/
	private RefreshListview.UploadMoreLinstener uploadMoreListener() {
		return new RefreshListview.UploadMoreLinstener() {

			@Override
			public void uploadMore() {
				isupLoadMore = true;
				// The page is advanced before the check. For example, with maxPage 3 and
				// currentPage 3 it becomes 4, which is over the limit, so notMore is shown and no
				// request is sent.
				MainActivity.this.currentPage++;
				if (currentPage > maxPage) {
					MainActivity.this.poiListview.notMore("没有更多了");
					ShowToast.show(MainActivity.this, "没有更多数据!");
				} else {
					// Uses a local map with the last known coordinates and no new location fix;
					// the text query is repeated only if the list came from a text search.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("query.lat",
							UserInstance.getUserInstance().getLatitude() + "");
					params.put("query.lng",
							UserInstance.getUserInstance().getLongitude() + "");
					params.put("pageSize", perPage);
					params.put("currentPage", currentPage + "");
					if (isSearchData) {
						params.put("query.query", etSearch.getText()
								.toString());
					}
					NetWorkCore.doPostNotToast(
							search_poi_uri,
							params, handler, MainActivity.this);
				}
			}
		};
	}

	public void onclickMainItem(View v) {
		switch (v.getId()) {
		case R.id.main_activity_iv:// 活动
			startActivity(new Intent(this, ActivityActivity.class));
			// Records which section was opened so onResume hides the matching badge; the other
			// entries leave the flag as it is.
			isEnterActivity = true;
			break;
		case R.id.main_thecharts_iv:// 排行榜
			startActivity(new Intent(this, ThechartsActivity.class));
			break;
		case R.id.main_log_iv:// 日志
			startActivity(new Intent(this, LogActivity.class));
			isEnterActivity = false;
			break;
		case R.id.main_onself_iv:// 个人中心页面
			startActivity(new Intent(this, MySelfeActivity.class));
			break;
		default:
			break;
		}
	}

	private void setupData() {
		setSettingData();
		// Both fields come from the same activity preferences file; they differ only in the keys
		// used.
		preferTime = getPreferences(Context.MODE_PRIVATE);
		preferIsSave = getPreferences(Context.MODE_PRIVATE);
		// On the first launch no "save" flag exists, so an update check runs, the time is stamped
		// and the flag is set.
		boolean isSaveTime = preferIsSave.getBoolean("save", false);
		if (!isSaveTime) {
			new CheckUpdata(this, false);
			preferTime.edit().putLong("time", System.currentTimeMillis())
					.commit();
			preferIsSave.edit().putBoolean("save", true).commit();
		}
		long preTime = preferTime.getLong("time",
				System.currentTimeMillis());
		// 超过一周再检查一次更新
		if (System.currentTimeMillis() - preTime > DateUtils.WEEK_IN_MILLIS) {
			preferIsSave.edit().putBoolean("save", false).commit();
			new CheckUpdata(this, false);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("main");
		// The list is reloaded from storage on every resume, not only on the first one.
		saveMapData();
		if (isEnterActivity) {
			tvActivityNumber.setVisibility(View.INVISIBLE);
		} else {
			tvLogNumber.setVisibility(View.INVISIBLE);
		}

		// A new timer is created on each resume and cancelled in onPause. It fires at once and
		// then every 60 s, and it polls only while a user is logged in.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				HashMap<String, String> params = new HashMap<String, String>();
				if (UserInstance.getUserInstance().getUserInfo() != null) {
					params.put("userId", UserInstance.getUserInstance()
							.getUserInfo().userId);
					NetWorkCore.doPostNotToast(
							MAIN_NEWS_NUMBER,
							params, numberHandler, MainActivity.this);
				}

			}
		}, 0, 1000 * 60);
	}

	private void setupListener() {
		settingListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows follow setSettingData's order: 0 is home, which only closes the drawer,
				// then info, settings, feedback and exit.
				drawer.closedNow();
				switch (position) {
				case 1:
					startActivity(new Intent(MainActivity.this,
							PersonalActivity.class));
					break;
				case 2:
					startActivity(new Intent(MainActivity.this,
							SettingActivity.class));
					break;
				case 3:
					startActivity(new Intent(MainActivity.this,
							OpinionFeedbackactivity.class));
					break;
				case 4:
					ApplicationMLDP.exit();
					break;

				default:
					break;
				}
			}
		});
	}

	public void onClickSearch(View v) {
		// The first tap turns the title into an edit field and opens the keyboard. The second tap
		// searches only when the trimmed text is non-empty; either way the title comes back.
		if (isSearch) {
			isSearch = !isSearch;
			tvTile.setVisibility(View.GONE);
			etSearch.setVisibility(View.VISIBLE);
			ApplicationMLDP.openKeyboard(etSearch);
		} else {
			isSearch = !isSearch;
			String key = etSearch.getText().toString().trim();
			if (!"".equals(key)) {
				currentPage = 1;
				isupLoadMore = false;
				isSearchData = true;
				searchPoiData(key + "", true, true);
			}
			ApplicationMLDP.closeKeyboard(this, etSearch);
			tvTile.setVisibility(View.VISIBLE);
			etSearch.setVisibility(View.GONE);
		}
	}

	private void setSettingData() {
		// Row order here sets the positions that setupListener switches on.
		ArrayList<Integer[]> list = new ArrayList<Integer[]>();
		list.add(new Integer[] { R.drawable.home_icon,
				R.string.setting_back_home });
		list.add(new Integer[] { R.drawable.default_head,
				R.string.setting_my_info });
		list.add(new Integer[] { R.drawable.more_icon_setting,
				R.string.setting_setting });
		list.add(new Integer[] { R.drawable.more_icon_feedback,
				R.string.setting_feed_back });
		list.add(new Integer[] { R.drawable.more_icon_exit,
				R.string.setting_exit });
		settingListview.setAdapter(new SettingAdapter(this, list));
	}

	/**
	 * 搜索poi
	 */
	private void searchPoiData(String key, boolean isProgress,
			boolean resetLocation) {
		// A new map replaces the field that locationHandler later fills; an empty key leaves out
		// query.query.
		params = new HashMap<String, String>();
		if (!"".equals(key)) {
			params.put("query.query", key);
		}
		if (isProgress) {
			// The dialog is indeterminate and can be cancelled by the user; handler dismisses it
			// when the reply arrives.
			progress = ProgressDialog
					.show(this, null, "搜索中", true, true);
		}
		if (resetLocation) {
			// Passing locationHandler makes the search wait for a location fix; without a reset,
			// the message is sent at once using the stored coordinates.
			locationMyself = new LocationMyself(getApplicationContext(),
					locationHandler, false);
		} else {
			locationHandler.sendEmptyMessage(0);
		}
	}

	private void saveMapData() {
		// Replaces the shared list object, so the adapter is rebuilt below rather than notified.
		ApplicationMLDP.poiList = SaveData.getSaveList(save_map);
		if (ApplicationMLDP.poiList.isEmpty()) {
			searchPoiData("", true, true);
		} else {
			poiAdapter = new PoiAdapter(MainActivity.this,
					ApplicationMLDP.poiList);
			poiListview.setAdapter(poiAdapter);
			poiListview.setSelection(1);
			// The same threshold of six rows as a refresh: a short list gets no load-more footer.
			if (ApplicationMLDP.poiList.size() <= 6) {
				poiListview.removeFlooter();
			}
		}
	}

	public void onClickMore(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private boolean isFirstEvent = true;
	private final int BACK_TIME = 2000;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press arms exit for BACK_TIME ms, after which backHandler re-arms the
		// toast; a second press inside that window exits every activity. Auto-repeated presses are
		// ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (isFirstEvent) {
				ShowToast.show(this, "再按一次退出!");
				isFirstEvent = false;
				backHandler.sendEmptyMessageDelayed(1, BACK_TIME);
			} else {
				ApplicationMLDP.exitAllActivity();
			}
		}
		// 只拦截返回键，音量等其他按键交给系统
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("main");
		// Stops polling while the screen is hidden; onResume starts a new timer.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (drawer != null) {
			drawer.closedNow();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WellComeActivity.IMG_CACE.saveDataToDb(this, "img");
		if (timer != null) {
			timer.cancel();
		}
		if (locationMyself != null) {
			locationMyself.stopLocation();
		}
	}

	private Handler backHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isFirstEvent = true;
		}
	};

	/**
	 * obj carries the activity count and plusObj the log indicator, as read by numberHandler.
	 */
	public class NumberBean {
		public String code;
		private String msg;
		public int obj;
		public int plusObj;
		public String format;
	}

}
