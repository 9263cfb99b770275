/*
 * Hosts the chart screen, where two tab buttons swap an area fragment and a nationwide fragment in
 * the content frame and mark the chosen tab through their backgrounds. The area tab is shown at
 * start. onResume and onPause report page start and end to MobclickAgent. The activity registers
 * with ApplicationMLDP when created and is removed from it in onclickBack.
 */
package com.dalraren.mldp.ui.thecharts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.http.AllHttpUri;
import com.umeng.analytics.MobclickAgent;

/**
 * 屌图
 * 包括全国版和地区版
 * 
 */
public class ThechartsActivity extends FragmentActivity implements AllHttpUri {

	private Button btnArea, btnAll;
	
	private boolean isArea = true;
	private FragmentManager manager;
	private Fragment areaFragment, nationwideFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thecharts);
		setupView();
		
		ApplicationMLDP.addActivity(this);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onPageEnd pairs with onPageStart in onResume under the same page name, so the two names
		// must change together.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("thecharts");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("thecharts");
	}
	
	private void setupView() {
		
		btnArea = (Button)findViewById(R.id.thecharts_area_btn);
		btnAll = (Button)findViewById(R.id.thecharts_all_btn);
		
		// One listener serves both buttons and tells them apart by view id.
		btnArea.setOnClickListener(onclickTile());
		btnAll.setOnClickListener(onclickTile());
		
		// The area fragment is added with a tag, without a container, then put into the content
		// frame. The nationwide fragment is put into the frame only when its tab is chosen.
		manager = getSupportFragmentManager();
		areaFragment = new AreaThechartsFragment();
		nationwideFragment = new NationwideThechartsFragment();
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(areaFragment, "areaFragment");
		trans.replace(R.id.thecharts_content_frame, areaFragment);
		trans.commit();
	}
	
	private OnClickListener onclickTile() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tabs are switched by replace with no back stack. The nationwide fragment's view,
				// and with it its setupData request and delayed reload, is therefore built anew
				// each time that tab is shown.
				FragmentTransaction trans = manager.beginTransaction();
				switch (v.getId()) {
				case R.id.thecharts_area_btn:
					if(areaFragment == null) {
						areaFragment = new AreaThechartsFragment();
					}
					trans.replace(R.id.thecharts_content_frame, areaFragment);
					btnArea.setBackgroundResource(R.drawable.item_selector_left_press);
					btnAll.setBackgroundResource(R.drawable.item_selector_right);
					break;
				case R.id.thecharts_all_btn:
					if(nationwideFragment == null) {
						nationwideFragment = new NationwideThechartsFragment();
					}
					trans.replace(R.id.thecharts_content_frame, nationwideFragment);
					btnArea.setBackgroundResource(R.drawable.item_selector_left);
					btnAll.setBackgroundResource(R.drawable.item_selector_right_press);
					break;
				default:
					break;
				}
				trans.commit();
			}
		};
	}
	
	public void onclickBack(View v) {
    	ApplicationMLDP.removeActivity(this);
    }
}
