/*
 * Shows a newly created comment, passed in through the intent as a serialized GenerateBean, and
 * lets the user move coins (麻辣币) one at a time into that comment's index (指数) with the add and
 * subtract buttons. setupData records the starting index and coin balance. Both buttons then
 * change totalZhishu and totalMlb in step. When the complete button is pressed, only the net index
 * added is posted to the server, and the response handler either opens the charts activity or
 * shows the server's message. The activity registers itself with ApplicationMLDP on create and
 * removes itself when it leaves for the charts.
 */
package com.dalraren.mldp.ui.generate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.StaticMethod;
import com.dalraren.mldp.bean.UserSimpleInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.AllResoultBean;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.thecharts.ThechartsActivity;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.ImgCache;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CommentGenerateActivity extends Activity implements AllHttpUri {
	private TextView tvZhishu; // 产生的指数
	private TextView tvMlb;// 产生的麻辣币
	private TextView tvUserName; // 用户名
	private TextView tvUserGrade;// 用户等级
	private ImageView ivSex; // 用户性别
	private TextView tvTime; // 时间
	private ImageView ivHead;// 用户头像
	private ImageView ivBitmap;// 评论图片
	private TextView tvRatio, tvRMB;// 兑换比例，人民币
	private TextView tvContext; // 评论的内容
	private TextView tvZGPY;
	private TextView tvTHB;// 吐槽榜最低指数
	private Button btnAdd, btnSub;
	/**
	 * Lower bound for the subtract button and baseline for the amount sent in clickBtn. It is set
	 * once in setupData.
	 */
	private int startZhishu = 0;  //初始状态的指数
	private int totalZhishu = 0; // 累计的吐槽指数
	private int totalMlb; // 用户总的麻辣币
	/**
	 * Snapshot of the balance at load time, kept apart from totalMlb, which changes with each
	 * button press.
	 */
	private int startTotalMlb; // 初始状态的麻辣币
	private boolean isStart = false; 
	private boolean isAdd = true;
	private LinearLayout linearBody; // 评论信息
	private LinearLayout linearImg; // 评论图片部分
	private GenerateBean generate; // 产生评论信息
	/**
	 * Key the caller must use to put the serialized GenerateBean into the intent extras. setupData
	 * reads it back under this key.
	 */
	public final static String GENERATE_KEY = "generate_key";  //用户传值的key
	private final static int LONG_PRESS_TIME = 1000; //长按判断时间
	private final static int speed = 100;
	


	// 数据改变
	private Handler changeHandler = new Handler() {
		// Any message, whatever its what value, just redraws both counters from the current
		// fields.
		public void handleMessage(Message msg) {

			tvZhishu.setText(totalZhishu + "");
			tvMlb.setText("麻辣币:" + totalMlb);
		}
	};
	
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// A null result means the response could not be parsed, so a generic error toast is
			// shown instead of the server message.
			AllResoultBean ab = JsonUtil.getObjFromeJSONObject(msg.obj, AllResoultBean.class);
			if (ab == null) {
				ShowToast.showException(CommentGenerateActivity.this);
				return;
			}
			// On success the activity moves on to the charts and drops itself from the
			// application's activity list, so it does not stay in the back stack.
			if (CODE_SUCCESS.equals(ab.code)) {
				ShowToast.show(CommentGenerateActivity.this, "附加指数成功");
				startActivity(new Intent(CommentGenerateActivity.this, ThechartsActivity.class));
				ApplicationMLDP.removeActivity(CommentGenerateActivity.this);
			}else{
				ShowToast.showLong(CommentGenerateActivity.this, ab.msg);
			}
		}
	};
	
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so the analytics library times how long the "generate"
		// page is visible.
		MobclickAgent.onPageStart("generate"); 
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("generate");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_generate);
		// setupView must run first, because setupData writes into the views it looks up.
		setupView();
		setupData();
		ApplicationMLDP.addActivity(this);
	}

	private void setupView() {
		tvZhishu = (TextView) findViewById(R.id.comment_generate_zhishu_values_tv);
		tvMlb = (TextView) findViewById(R.id.comment_generate_mlb_tv);
		tvUserName = (TextView) findViewById(R.id.comment_generate_user_name_tv);
		tvUserGrade = (TextView) findViewById(R.id.comment_generate_user_gender_tv);
		ivSex = (ImageView) findViewById(R.id.comment_generate_user_sex_iv);
		tvTime = (TextView) findViewById(R.id.comment_generate_time_tv);
		ivHead = (ImageView) findViewById(R.id.comment_generate_user_head_iv);
		ivBitmap = (ImageView) findViewById(R.id.comment_generate_picture_iv);
		tvRatio = (TextView) findViewById(R.id.comment_generate_radio_tv);
		tvRMB = (TextView) findViewById(R.id.comment_generate_rmb_tv);
		tvContext = (TextView) findViewById(R.id.comment_generate_context_tv);
		tvZGPY = (TextView) findViewById(R.id.comment_generate_zgpy_tv);
		tvTHB = (TextView) findViewById(R.id.comment_generate_thb_min_tv);
		btnAdd = (Button) findViewById(R.id.comment_generate_add_btn);
		btnSub = (Button) findViewById(R.id.comment_generate_sub_btn);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap spends one coin for one index point. For example, a balance of 3 with
				// index 10 becomes 2 and 11. At 0 or below, the balance is clamped to 0 and the
				// index is left unchanged.
				if (totalMlb <= 0) {  // 防止积分加减出错
					totalMlb = 0;
				} else {
					totalMlb = totalMlb - 1;
					totalZhishu = totalZhishu + 1;
					tvZhishu.setText(totalZhishu + "");
					tvMlb.setText("麻辣币:" + totalMlb);
				}
			}
		});
		
		
		btnSub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {  
				// Refunds one coin per tap only while the index is above its starting value. For
				// example, with start 10 and total 11, one tap gives 10 and one coin back, and a
				// second tap does nothing.
				if(totalZhishu > startZhishu){  // 如果他指数小于初始指数，则不能转换点数
					totalZhishu = totalZhishu - 1;
					totalMlb = totalMlb + 1;
					tvZhishu.setText(totalZhishu + "");
					tvMlb.setText("麻辣币:" + totalMlb);
				}
			}
		});

		linearBody = (LinearLayout) findViewById(R.id.comment_generate_body_linear);
		linearImg = (LinearLayout) findViewById(R.id.comment_generate_img_linear);
	}

	private void setupData() {
		Intent intent = getIntent();
		// The intent must carry extras, since getExtras() returns null without them and this line
		// would then throw.
		generate = (GenerateBean) intent.getExtras().getSerializable(GENERATE_KEY);
		if (generate == null) {
			ShowToast.showException(this);
		} else {
			// Shows the raw string first; the same value is parsed to an int further down.
			tvZhishu.setText(generate.commentMlzs);

			UserSimpleInfoBean simpleInfo = generate.commentUserSimpleInfo;
			tvUserName.setText(simpleInfo.userName); // 用户名
			tvUserGrade.setText(StaticMethod.getGrade(simpleInfo.userGrade)); // 用户等级

			// Only "b" selects the boy icon, and any other value shows the girl icon. A null
			// gender would throw here.
			if (simpleInfo.userGender.equals("b")) {   //用户性别
				ivSex.setBackgroundResource(R.drawable.boy);
			} else {
				ivSex.setBackgroundResource(R.drawable.girl);
			}
			// This "总麻辣币:" label is replaced by "麻辣币:" on the first button change.
			tvMlb.setText("总麻辣币:" + simpleInfo.userTotalMlb); // 总麻辣币
			tvRatio.setText("1指数=" + simpleInfo.userRatio + "麻辣币"); // 兑换比例
			// The coin value is divided by 100 for the yuan display, so "250" shows as 2.5. A
			// non-numeric string throws NumberFormatException.
			float rmb = Float.parseFloat(generate.commentMlb)/100;
			tvRMB.setText("此条评语的价值为" + generate.commentMlb + "麻辣币,折合人民币" + rmb+"元"); // 人民币 
			tvTime.setText(StaticMethod.getDataMinute( // 评论时间
					generate.createTime.hours, generate.createTime.minutes));
			tvContext.setText(generate.commentContext);// 评论上下文
			tvZGPY.setText(generate.commentContextMlzp);
			tvTHB.setText("吐槽榜最低指数:" + generate.cityMinPlutocratZS);
			// commentMlzs must be an integer string. Its value becomes both the running total and
			// the floor for subtraction.
			totalZhishu = Integer.parseInt(generate.commentMlzs);
			startZhishu  = totalZhishu;
			
			
			totalMlb = simpleInfo.userTotalMlb;
			startTotalMlb = totalMlb;

			// The picture section is shown only when the bean carries a picture. Otherwise the
			// section is collapsed with GONE, so it takes no space.
			if (generate.commentPicture != null) {
				linearImg.setVisibility(View.VISIBLE);
				ImgCache.getCommentPic(generate.commentPicture.commentPicURL,
						generate.commentPicture.commentThumbnailURL, ivBitmap,
						generate.commentPicture.commentPicWidth, generate.commentPicture.commentPicHeight);
			} else {
				linearImg.setVisibility(View.GONE);
			}

			// The avatar comes from the logged-in user held by UserInstance, not from
			// commentUserSimpleInfo.
			ImgCache.getHeadPic(UserInstance.getUserInstance().getUserInfo().userHead, 
					ivHead,UserInstance.getUserInstance().getUserInfo().userId);  // 获取用户头像
		}
	}

	/**
	 * 
	 * 累加指数
	 */
	private View.OnTouchListener onTouchAdd() {
		return new View.OnTouchListener() {
			long startTime = 0;
			long moveTime = 0;
			long upTime = 0;
			Timer timer = null;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isAdd = true;
				if (totalMlb <= 0) {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				} else {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startTime = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_UP:
						upTime = System.currentTimeMillis();
						if (Math.abs(upTime - startTime) < LONG_PRESS_TIME) { // 非长按时单次累加
							totalZhishu = totalZhishu + 1;
							totalMlb = totalMlb - 1;

							tvZhishu.setText(totalZhishu + "");
							tvMlb.setText("麻辣币:" + totalMlb);
						}
						if (timer != null) {
							isStart = false;
							timer.cancel();
						}
						break;
					default:
						break;
					}
				}
				return true;
			}

		};
	}

	/**
	 * 
	 * 减少指数
	 */
	public View.OnTouchListener onTouchSub() {
		return new View.OnTouchListener() {
			long startTime = 0;
			long moveTime = 0;
			long upTime = 0;
			Timer timer = null;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				isAdd = false;
				if (totalMlb < startTotalMlb) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startTime = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_UP:
						upTime = System.currentTimeMillis();

						if (Math.abs(upTime - startTime) < LONG_PRESS_TIME) {
							if(totalZhishu > startZhishu){  // 如果他指数小于初始指数，则不能转换点数
								totalZhishu = totalZhishu - 1;
								totalMlb = totalMlb + 1;
								tvZhishu.setText(totalZhishu + "");
								tvMlb.setText("麻辣币:" + totalMlb);
							}
						}
						if (timer != null) {
							isStart = false;
							timer.cancel();
						}
						break;
					default:
						break;
					}
				}
				return true;
			}

		};
	}

	private TimerTask getTask() {
		return new TimerTask() {

			@Override
			public void run() {

				if (isAdd) {
					totalZhishu = totalZhishu + 1;
					totalMlb = totalMlb - 1;
				} else {
					totalZhishu = totalZhishu - 1;
					totalMlb = totalMlb + 1;
				}

				if(totalZhishu <= startZhishu){
					totalZhishu = startZhishu;
				}
				changeHandler.sendEmptyMessage(-1);

				if (totalMlb <= 0) {
					totalMlb = 0;
				}
				changeHandler.sendEmptyMessage(1);

			}
		};
	}

	/**
	 * 
	 * 完成按钮点击处理
	 */
	public void clickBtn(View v) {

		switch (v.getId()) {
		case R.id.comment_generate_complete_btn: // 完成按钮
			// Net index added in this session. For example, start 10 and total 13 give 3, which is
			// sent as commentPlusMlzs.
			int endZhiShu = totalZhishu - startZhishu;
			
			// If nothing was added, or no bean was loaded, the activity goes straight to the
			// charts without a request.
			if (endZhiShu<=0 || generate ==null) {
				startActivity(new Intent(this, ThechartsActivity.class));
				ApplicationMLDP.removeActivity(this);	
			}else{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("commentId", generate.commentId);
				params.put("commentPlusMlzs", endZhiShu+"");
				// The post runs asynchronously, and its reply reaches the handler field, which
				// decides whether to leave the screen.
				NetWorkCore.doPost(PLUS_ZHISHU, params, handler, this);
			}
			break;
		}
	}

}
