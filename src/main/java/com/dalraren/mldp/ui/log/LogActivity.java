/*
 * Shows the user's activity log as a vertical list of rows inside log_content_linear. On create it
 * first draws any list cached under log_data_key, then posts a request for up to 50 records. The
 * handler retries on empty replies, caches the fresh list, clears the container and rebuilds it.
 * setSwitchAllData routes each record by its base and sub type to one of three row builders, each
 * inflating its own layout and appending it. Exchange rows not yet used get a click listener that
 * posts a separate request and marks the button on success.
 */
package com.dalraren.mldp.ui.log;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.StaticMethod;
import com.dalraren.mldp.bean.CreateTime;
import com.dalraren.mldp.bean.UserSimpleInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.AllResoultBean;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.simple.SimpleCommentAcitivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.ImgCache;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 记录详情页
 */
public class LogActivity extends Activity implements  AllHttpUri{

	private LinearLayout linearContent;
	private View viewZCH,viewPromoteOrThechar,viewThecharts;

	private HashMap<String, String>paraMaps;
	private ImageView ivHead;
	ImageView ivSex;
	/**
	 * Sent as the pageSize parameter; it is kept as a String because the request parameter map
	 * holds only strings.
	 */
	private static final String  LOG_NUMBERS="50";
	/**
	 * Key under which SaveData stores the last successful record list; it is read back at startup
	 * so rows appear before the network reply.
	 */
	private String log_data_key="log_data_key";
	private ProgressDialog progress = null;
	/**
	 * Counts retries after empty replies; it is never reset, so the retry limit covers the
	 * activity's whole life.
	 */
	int time=0;
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("log");
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("log");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		setupAllView();
		setupNetWork();
	}

	private void setupNetWork() {
		ArrayList<PersonalLogBean> list=SaveData.getSaveList(log_data_key);
		// The spinner is shown only when nothing is cached; with a cache, the old rows stay
		// visible while the refresh runs.
		if (list.isEmpty()) {
			progress = ProgressDialog.show(this, null, "加载中....",
					true, true);
		}else{
			for (PersonalLogBean log : list) {
				setSwitchAllData(log);
			}
		}
		paraMaps = new HashMap<String, String>();
		paraMaps.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
		paraMaps.put("pageSize", LOG_NUMBERS);
		// The reply arrives on handler as msg.obj.
		NetWorkCore.doPostNotToast(LOG_URI, paraMaps, handler, this);
	}

	private void setupAllView() {
		linearContent=(LinearLayout) findViewById(R.id.log_content_linear);

		ApplicationMLDP.addActivity(this);
	}
	public void onclickBack(View v) {
		switch (v.getId()) {
		case R.id.log_back_iv:
			ApplicationMLDP.removeActivity(this);
			break;
		}
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed on every reply, retries included.
			if (progress != null) {
				progress.dismiss();
			}
			if ("".equals(msg.obj)) {
				// The post-increment compares the old value: time 0, 1, 2 and 3 pass, so there are
				// up to four retries, and the fifth empty reply falls through to parsing.
				if (time++<=3) {
					NetWorkCore.doPost(LOG_URI, paraMaps, handler, LogActivity.this);
					return;// 等重新请求的结果
				}
			}
			// 处理返回的数据
			ReLogBean rlb = JsonUtil.getObjFromeJSONObject(msg.obj,
					ReLogBean.class);
			if (rlb == null) {
				ShowToast.showNetwork(LogActivity.this);
			} else {
				if (rlb.code.equals(CODE_SUCCESS)) {
					// The fresh list is saved before drawing, so the next launch shows it first.
					SaveData.saveList(rlb.obj.leafData, log_data_key);
					// Clearing first removes the cached rows drawn in setupNetWork, so they are
					// not shown twice.
					linearContent.removeAllViews();
					for (PersonalLogBean log : rlb.obj.leafData) {
						setSwitchAllData(log);
					}
				} else {
					ShowToast.show(LogActivity.this, rlb.msg);
				}
			}
		};
	};

	// 向页面设置数据
	private void setSwitchAllData(PersonalLogBean leafData) {
		// parseInt throws NumberFormatException for a null or non-numeric type string; base types
		// other than 2, 3 and 4 add no row.
		int tpye = Integer.parseInt(leafData.recordBaseType);
		int subTpye = Integer.parseInt(leafData.recordSubType);
		switch (tpye) {
		case 2:
			// Base type 2 passes its sub type as the row type (1 for a like, 2 for a dislike, per
			// the labels); base type 4 passes 4 itself, which picks the reply label.
			setupZCHView(leafData.recordSendUserSimpleInfo,
					leafData.createTime, subTpye,leafData.reserveId1);
			break;
		case 3:
			if (subTpye==6) {
				setupWinnnerView(leafData.recordContext,leafData.createTime,leafData.recordMark,leafData.recordId);
			}else {
				setupPromoteOrThecharts(leafData.recordContext,tpye,subTpye,leafData.createTime);
			}
			break;
		case 4:
			setupZCHView(leafData.recordSendUserSimpleInfo,
					leafData.createTime, tpye,leafData.reserveId1);
			break;
		}

	}
	// 设置点赞|踩|回复 的item 布局
	private void setupZCHView(final UserSimpleInfoBean  userInfo, CreateTime time,int type,final String commentId) {
		// Inflated with a null parent, so explicit layout params are set before the view is added
		// to linearContent.
		View view=LayoutInflater.from(this).inflate(R.layout.view_log_item_, null);
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, 0, 0, 0);
		view.setLayoutParams(p);

		LinearLayout linear=(LinearLayout) view.findViewById(R.id.log_item_linear);

		ImageView ivHead=(ImageView) view.findViewById(R.id.log_item_icon_iv);
		TextView tvName=(TextView) view.findViewById(R.id.log_item_name_tv);
		ImageView ivSex=(ImageView) view.findViewById(R.id.log_item_sex_iv);


		TextView tvZCH=(TextView) view.findViewById(R.id.log_item_zan_or_cai_tv);
		TextView tvminute=(TextView) view.findViewById(R.id.log_item_minute_tv);
		TextView tvTimedate=(TextView) view.findViewById(R.id.log_item_date_tv);
		TextView tvGold=(TextView) view.findViewById(R.id.log_item_type_tv);

		ImgCache.getHeadPic(userInfo.userHead, ivHead, userInfo.userId);
		tvName.setText(userInfo.userName);
		// Any gender value other than "b" shows the girl icon.
		if(userInfo.userGender.equals("b"))ivSex.setImageResource(R.drawable.boy);
		else 	ivSex.setImageResource(R.drawable.girl);

		// A type outside 1, 2 and 4 leaves the layout's default texts.
		switch (type) {
		case 1://赞
			tvZCH.setText("赞了您");
			tvGold.setText("你的麻辣币+1,你的指数+1");
			break;
		case 2://踩
			tvZCH.setText("踩了您");
			tvGold.setText("你的麻辣币-1,你的指数-1");
			break;
		case 4://回复
			tvZCH.setText("回复了您");
			tvGold.setText("");
			break;
		}

		tvminute.setText(StaticMethod.getDataMinute(time.hours, time.minutes));
		tvTimedate.setText(StaticMethod.getDataForma(time.time+""));
		
		linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the comment screen with the record's reserveId1 as the comment id.
				SimpleCommentAcitivity.startSimpleCommentId(LogActivity.this, commentId);
			}
		});
		linearContent.addView(view);
	}
	// 系统升级
	private String[]  strsLevel=StaticMethod.GRADES;

	private void setupPromoteOrThecharts(String context,int baseType ,int type ,CreateTime time){
		View view=LayoutInflater.from(this).inflate(R.layout.view_log_item_system, null);
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, 0, 0, 0);
		view.setLayoutParams(p);

		TextView tvContext1=(TextView) view.findViewById(R.id.log_next_level_prompt1_tv);
		TextView tvLevel=(TextView) view.findViewById(R.id.log_next_level_level_tv);
		TextView tvContext2=(TextView) view.findViewById(R.id.log_next_level_prompt2_tv);
		TextView tvDay=(TextView) view.findViewById(R.id.log_thecharts_time_tv);
		TextView tvMinute=(TextView) view.findViewById(R.id.log_thecharts_date_tv);

		tvDay.setText(StaticMethod.getDataForma(time.time+""));
		tvMinute.setText(StaticMethod.getDataMinute(time.hours,time.minutes));
		// Sub type 1 keeps all three parts visible but sets no text here, so its text comes only
		// from the grade loop below; the other sub types hide two views and put the whole text in
		// the remaining one.
		switch(type){
		case 1:
			tvLevel.setVisibility(View.VISIBLE);
			tvContext2.setVisibility(View.VISIBLE);
			break;
		case 2:
			tvContext2.setVisibility(View.GONE);
			tvLevel.setVisibility(View.GONE);
			tvContext1.setText(context);
			break;
		case 3:
			tvContext1.setVisibility(View.GONE);
			tvLevel.setVisibility(View.GONE);
			tvContext2.setText(context);
			break;
		case 4:
			tvContext1.setVisibility(View.GONE);
			tvLevel.setVisibility(View.GONE);
			tvContext2.setText(context);
			break;
		case 5:
			tvContext1.setVisibility(View.GONE);
			tvLevel.setVisibility(View.GONE);
			tvContext2.setText(context);
			break;
		case 6:
			tvContext1.setVisibility(View.GONE);
			tvLevel.setVisibility(View.GONE);
			tvContext2.setText(context);
			break;
		default:
			tvContext1.setVisibility(View.GONE);
			tvLevel.setVisibility(View.GONE);
			tvContext2.setText(context);
			break;
		}
		//=== 确认显示那一个等级
		for (String string : strsLevel) {
			if (context.indexOf(string)<0) continue;
			Log.i("log", "升级等级:--"+string);
			tvLevel.setText(StaticMethod.getGradeString(string));
			tvContext1.setText(context.split(string, -1)[0]+string);
			tvContext2.setText(context.split(string, -1)[1]);
			Log.i("log", "升级:--"+context.split(string, -1)[0]+string);
			break;
		}
		linearContent.addView(view);

	}
	// 兑换
	private void setupWinnnerView(String context,CreateTime time,String remark,final String id){
		View view=LayoutInflater.from(this).inflate(R.layout.view_log_item_winner, null);
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, 0, 0, 0);
		view.setLayoutParams(p);

		TextView tvContext=(TextView) view.findViewById(R.id.log_winner_context_tv);
		TextView tvDate=(TextView) view.findViewById(R.id.log_winner_date_tv);
		TextView tvMinute=(TextView) view.findViewById(R.id.log_winner_time_tv);
		Button btn=(Button) view.findViewById(R.id.log_winner_duihuan_btn);
		tvContext.setText(context);
		tvDate.setText(StaticMethod.getDataForma(time.time+""));
		tvMinute.setText(StaticMethod.getDataMinute(time.hours, time.minutes));
		// A record whose mark is USED shows as exchanged with no listener; any other mark, null
		// included, gets the exchange button.
		if (USED.equals(remark)) {
			btn.setText("已兑换");
		}else{
			btn.setText("兑换");
			btn.setOnClickListener(onclickDuiHuan(id, btn));
		}

		linearContent.addView(view);
	}

	// 点击兑换
	 public  View.OnClickListener onclickDuiHuan(final String id , final Button btn ){
		 return new View.OnClickListener() {

			 @Override
			 public void onClick(View v) {
				 // Created per click on the UI thread, so the reply is handled there; btn is the
				 // same button the listener was built for.
				 Handler handlerDuihuan=new Handler(){
					 @Override
					 public void handleMessage(Message msg) {
						 AllResoultBean all=JsonUtil.getObjFromeJSONObject(msg.obj, AllResoultBean.class);
						 if (all == null) {
							 ShowToast.showException(LogActivity.this);
						 }else {
							 if (CODE_SUCCESS.equals(all.code)) {
								 btn.setText("已兑换");
								 // Disabling clicks stops a second exchange request for the same
								 // record; on failure the button stays clickable for another try.
								 btn.setClickable(false);
							 }else {
								 ShowToast.showLong(LogActivity.this, all.msg);
							 }
						 }
					 }
				 };
				 HashMap<String, String> params=new HashMap<String, String>();
				 params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
				 params.put("recordId", id);
				 // Sends the same USED value that setupWinnnerView compares recordMark against.
				 params.put("status", USED);

				 NetWorkCore.doPost(LOG_DUIHUAN, params, handlerDuihuan, LogActivity.this);
				 
			 }
		 };
		
	 }

	 private static final String DEFAULT="DEFAULT";
	 private static final String USED ="USED";
	/**
	 * Reply shape for the log request: code is compared with CODE_SUCCESS, msg is shown on
	 * failure, and obj holds the page.
	 */
	public class ReLogBean{
		String code;
		String msg;
		ReDataBean obj;
	}
	public class ReDataBean{
		private String currentPage;
		/**
		 * Only leafData is read by this activity; the page counters are not consulted.
		 */
		private ArrayList<PersonalLogBean> leafData;      
		private String pageSize;
		private String totalPages;
		private String totalRows;
	}
}
