/*
 * Shows one of three list fragments in a body frame and swaps them when one of three tab buttons
 * is clicked. onCreate inflates the layout, wires the buttons to this class's onClick, then puts
 * the friend list in the frame first. Each click stores the chosen tab index in the shared
 * ApplicationMLDP.page_index and then passes that value to setSelecter, which repaints the three
 * buttons. Pause and resume report this screen to the analytics agent as a page named "activity".
 */
package com.dalraren.mldp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.http.AllHttpUri;
import com.umeng.analytics.MobclickAgent;

/**
 * @Description 这是活动的FragmentActivity
 */
public class ActivityActivity extends FragmentActivity implements
		View.OnClickListener, AllHttpUri {

	/** Views **/
	private Button btnFriend;
	private Button btnGC;
	private Button btnTrader;

	/** Datas **/
	private FragmentManager fragManager;

	/**
	 * Created once in setupData and reused on every tab switch; onClick builds one again only if
	 * it is null.
	 */
	private Fragment friendFragment;
	private Fragment gcFragment;
	private Fragment traderFragment;

	private static boolean isFriendData = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);
		// The buttons are looked up before any click can arrive, because onClick and setSelecter
		// use them.
		setupView();
		setupData();
	}
	
	private void setupView() {
		btnFriend = (Button) findViewById(R.id.activity_friend_btn);
		btnGC = (Button) findViewById(R.id.activity_gc_btn);
		btnTrader = (Button) findViewById(R.id.activity_trader_btn);
		btnFriend.setOnClickListener(this);
		btnGC.setOnClickListener(this);
		btnTrader.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume: the session and the "activity" page timing are opened on resume
		// and closed here.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("activity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("activity");
	}

	private void setupData() {
		fragManager = getSupportFragmentManager();
		friendFragment = new FriendFragment();
		gcFragment = new GCFragment();
		traderFragment = new TraderFragment();
		FragmentTransaction trans = fragManager.beginTransaction();
		trans.add(friendFragment, "friendFragment");
		trans.replace(R.id.activity_body_frame, friendFragment);
		trans.commit();
	}

	@Override
	public void onClick(View v) {
		// Each click opens its own transaction, queues at most one replace and commits it once
		// after the switch.
		FragmentTransaction trans = fragManager.beginTransaction();
		if (trans != null) {
			switch (v.getId()) {
			case R.id.activity_friend_btn:
				if (friendFragment == null) {
					friendFragment = new FriendFragment();
				}
				trans.replace(R.id.activity_body_frame, friendFragment);
				// setSelecter reads this shared field, not a local, so a click on an unknown id
				// keeps the previous index and repaints that tab.
				ApplicationMLDP.page_index = 0;
				break;
			case R.id.activity_gc_btn:
				isFriendData = false;
				ApplicationMLDP.page_index = 1;
				if (gcFragment == null) {
					gcFragment = new GCFragment();
				}
				trans.replace(R.id.activity_body_frame, gcFragment);
				break;
			case R.id.activity_trader_btn:
				ApplicationMLDP.page_index = 2;
				if (traderFragment == null) {
					traderFragment = new GCFragment();
				}
				trans.replace(R.id.activity_body_frame, traderFragment);
				break;
			default:
				break;
			}
			// Allowing state loss lets a switch go through even after the activity state was
			// saved, but such a switch is not restored later.
			trans.commitAllowingStateLoss();
			setSelecter(ApplicationMLDP.page_index);
		}
	}

	/**
	 * 设置选择器
	 */
	private void setSelecter(int index) {
		// Each case gives the chosen button its pressed image and resets the other two. For
		// example, index 1 gives the middle button topbar_gc_2 and the outer buttons their plain
		// selectors. Any index other than 0, 1 or 2 leaves all backgrounds as they are.
		switch (index) {
		case 0:
			btnFriend.setBackgroundResource(R.drawable.item_selector_left_press);
			btnGC.setBackgroundResource(R.drawable.topbar_gc_1);
			btnTrader.setBackgroundResource(R.drawable.item_selector_right);
			break;
		case 1:
			btnFriend.setBackgroundResource(R.drawable.item_selector_left);
			btnGC.setBackgroundResource(R.drawable.topbar_gc_2);
			btnTrader.setBackgroundResource(R.drawable.item_selector_right);
			break;
		case 2:
			btnFriend.setBackgroundResource(R.drawable.item_selector_left);
			btnGC.setBackgroundResource(R.drawable.topbar_gc_1);
			btnTrader.setBackgroundResource(R.drawable.item_selector_right_press);
			break;
		default:
			break;
		}
	}

	/** where you click body back **/
	public void onclickActivityBack(View v) {
		ApplicationMLDP.removeActivity(this);
	}

	/**
	 * Static entry point, so callers need not build the Intent; no extras are passed.
	 */
	public static void startActivityActivity(Context context) {
		context.startActivity(new Intent(context, ActivityActivity.class));
	}
}
