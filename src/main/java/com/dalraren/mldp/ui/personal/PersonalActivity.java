/*
 * Shows a user's profile page. The target id comes from the intent or falls back to the signed-in
 * user, and one POST fetches the profile together with up to 30 comments. handler fills the views
 * and reveals the content layout. The avatar is downloaded on a background thread and passed to
 * imgHandler, which displays it and opens a full-size viewer on tap. On another user's page the
 * add-friend button's icon and click action depend on whether that user is already followed, and
 * AddOrDeleteFriend sends the change.
 */
package com.dalraren.mldp.ui.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.StaticMethod;
import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.http.AddOrDeleteFriend;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.CommentAdapter;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.LookPhotosActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 个人主页信息界面
 */
public class PersonalActivity extends Activity implements AllHttpUri,
		View.OnClickListener {

	/**
	 * 跳转到个人主页
	 */
	public static final String PERSONAL_ID_KEY = "personal_id_key";
	/**
	 * 获取好友id，进行添加或者删除好友操作。
	 */
	private String personalId;
	private List<String> personalInfoList;
	/** 个人名字。 */
	private String personalName = "";
	/**
	 * 解析完毕之后，就显示界面。
	 */
	private LinearLayout linearAll;
	private ProgressDialog dialog;

	/** 头像 */
	private ImageView ivHeadIcon;
	/** 名字 */
	private TextView tvName;
	/** 性别 */
	private ImageView ivSex;
	/** 个性签名。 */
	private TextView tvQinMing;
	/** 城市。 */
	private TextView tvCity;
	/** 评论次数 */
	private TextView tvcommentCount;
	/** 回复次数 */
	private TextView tvCommentNumber;
	/** 赞 */
	private TextView tvZan;
	/** 踩 */
	private TextView tvCai;
	/** 等级 */
	private TextView tvLevel;
	/** 加任按钮 */
	private Button btnAddFriend;
	/** listview */
	private ListView listview;
	/** 返回按钮 */
	private ImageView ivBack;
	/** 码辣币数量 */
	private TextView tvTotalMlb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_personal_mainpage);
		// setupView must run first because setupData touches btnAddFriend, and setupData must run
		// before netWorkData, which sends personalId.
		setupView();
		setupData();
		netWorkData();
		ApplicationMLDP.addActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and page-end are reported to the analytics library, pairing with the page-start
		// that onResume reports under the same name.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("personal");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("personal");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_mainpage_back:
			ApplicationMLDP.removeActivity(PersonalActivity.this);
			break;
		default:
			break;
		}
	}

	// 网络请求
	int netWorkTime = 0;

	/**
	 * Sends the profile's id, the viewer's id, flag=true and pageSize 30; handler receives the
	 * reply.
	 */
	private void netWorkData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userId", personalId);
		map.put("ownId", UserInstance.getUserInstance().getUserInfo().userId);
		map.put("flag", true + "");
		map.put("pageSize", "30");
		NetWorkCore.doPost(PERSONAL_URI, map, handler, this);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The content layout hidden in setupView is shown on every reply, failed ones
			// included.
			linearAll.setVisibility(View.VISIBLE);
			PersonalRequestBean pers = JsonUtil.getObjFromeJSONObject(msg.obj,
					PersonalRequestBean.class);
			if (pers == null) {
				ShowToast.showException(PersonalActivity.this);
			} else {
				if (CODE_SUCCESS.equals(pers.code)) {
					UserInfoBean info = pers.obj;
					// 处理数据
					tvLevel.setText(StaticMethod.getGrade(info.userGrade));

					// Avatar addresses containing ':8080/base' get '/frame' in its place before
					// download, e.g. '…:8080/base/h.png' becomes '…/frame/h.png'. replaceAll reads
					// old as a regular expression, which here holds no special characters.
					String replace = "/frame";
					String old = ":8080/base";
					String uri = info.userHead;
					if (uri.indexOf(old) != -1) {
						uri = uri.replaceAll(old, replace);
					}
					showUserZoom(uri);
					tvName.setText(info.userName);
					tvTotalMlb.setText(":" + info.userTotalMlb);
					tvQinMing.setText(info.userSignature);
					tvCity.setText(info.userGPSCity);
					// Only the code "b" selects the boy icon; any other value shows the girl icon.
					if (info.userGender.equals("b")) {
						ivSex.setImageResource(R.drawable.boy);
					} else {
						ivSex.setImageResource(R.drawable.girl);
					}
					tvcommentCount.setText(info.userCommentCount);
					tvCommentNumber.setText(info.userReCommentCount);
					tvZan.setText(info.userPraiseCount);
					tvCai.setText(info.userTrampleCount);
					// 查看ID是否和自己的ID想等
					if (info.userId.equals(UserInstance.getUserInstance()
							.getUserInfo().userId)) {

						// The id reported by the server is checked against the viewer's again, so
						// the button is hidden on one's own page whatever setupData decided.
						btnAddFriend.setVisibility(View.INVISIBLE);
					} else {
						btnAddFriend.setVisibility(View.VISIBLE);
						addOrDeleteFirend(info);
					}
					// Comments are listed only when leafData is present in the reply.
					if (pers.plusObj.leafData != null) {
						listview.setAdapter(new CommentAdapter(
								pers.plusObj.leafData, PersonalActivity.this,
								false));// 个人主页不要边角图标。
					}
				} else {
					ShowToast.showLong(PersonalActivity.this, pers.msg);
				}
			}

		}
	};

	/**
	 * 展示头像，为大图。
	 */
	private void showUserZoom(final String uri) {
		// Network I/O runs off the main thread and the decoded bitmap is posted to imgHandler. On
		// IOException no message is sent, so the head view keeps its layout image and gets no
		// click handler.
		new Thread() {
			public void run() {
				try {
					URL url = new URL(uri);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					Message msg = imgHandler.obtainMessage();
					// 在此线程读完并解码，界面线程只显示
					msg.obj = BitmapFactory.decodeStream(conn.getInputStream());
					imgHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Picks the icon and click action from info.attentioned. A followed user gets the complete
	 * icon and a click that calls addFriend with false; anyone else gets the add icon and true.
	 * The button itself is passed to addFriend as well.
	 */
	@SuppressWarnings("deprecation")
	private void addOrDeleteFirend(UserInfoBean info) {
		if (info.attentioned) {
			// 已经是好友
			btnAddFriend.setBackgroundResource(R.drawable.care_friend_complete);
			// 删除好友操作
			btnAddFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddOrDeleteFriend.addFriend(UserInstance.getUserInstance()
							.getUserInfo().userId, personalId, false,
							PersonalActivity.this, btnAddFriend);
				}
			});
		} else {
			btnAddFriend.setBackgroundResource(R.drawable.care_friend);
			// 添加好友
			btnAddFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddOrDeleteFriend.addFriend(UserInstance.getUserInstance()
							.getUserInfo().userId, personalId, true,
							PersonalActivity.this, btnAddFriend);
				}
			});
		}
	}

	/**
	 * 个人主页请求返回结果。
	 */
	private class PersonalRequestBean {
		/**
		 * JsonUtil fills these fields from the reply: obj holds the profile and plusObj the paged
		 * comment list.
		 */
		private String code;
		private String msg;
		private UserInfoBean obj;
		private PersonalComment plusObj;
	}

	/**
	 * 个人评论分页数据。
	 */
	private class PersonalComment {
		public int currentPage;
		public int totalPages;
		public int totalRows;
		public int maxPageSize;
		public ArrayList<CommentInfoBean> leafData;
	}

	/**
	 * 启动个人主页界面。 调用方法： PersonalActivity.startPersonalActivity(mContext, "188");
	 */
	public static void startPersonalActivity(Context context, String userId) {
		// Static entry point; the id travels under PERSONAL_ID_KEY and setupData reads it back.
		Intent intent = new Intent(context, PersonalActivity.class);
		intent.putExtra(PERSONAL_ID_KEY, userId);
		context.startActivity(intent);
	}

	/**
	 * 获取从外部传入的信息内容。
	 */
	private void setupData() {
		// A missing extra opens the signed-in user's own page.
		personalId = getIntent().getStringExtra(PERSONAL_ID_KEY);
		if (personalId == null) {
			personalId = UserInstance.getUserInstance().getUserInfo().userId;
		}
		// The id is trimmed before comparing; on a match the add-friend button is hidden.
		if (UserInstance.getUserInstance().getUserInfo().userId
				.equals(personalId.trim())) {
			btnAddFriend.setVisibility(View.INVISIBLE);
			Log.i("aa", "已经是好友,不可见+++++++");
		} else {
			btnAddFriend.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 添加删除好友标识返回
	 */
	private class ConfirmBean {
		public String code;
		public String msg;
		/**
		 * The friend state after the request: true means the user is now followed.
		 */
		public boolean obj;
	}

	/**
	 * 添加或删除好友的返回结果。
	 */
	private Handler confirmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Sets the button the same way addOrDeleteFirend does, but uses the reply's obj
			// instead of the profile's attentioned flag.
			ConfirmBean reouslt = JsonUtil.getObjFromeJSONObject(msg.obj,
					ConfirmBean.class);
			if (reouslt == null) {
				ShowToast.showException(PersonalActivity.this);
			} else {
				if (CODE_SUCCESS.equals(reouslt.code)) {
					if (reouslt.obj) {
						// 已经是好友
						btnAddFriend
								.setBackgroundResource(R.drawable.care_friend_complete);
						// 删除好友操作
						btnAddFriend.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AddOrDeleteFriend.addFriend(
										UserInstance.getUserInstance()
												.getUserInfo().userId,
										personalId, false,
										PersonalActivity.this, btnAddFriend);
							}
						});
					} else {
						btnAddFriend.setBackgroundResource(R.drawable.care_friend);
						// 添加好友
						btnAddFriend.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AddOrDeleteFriend.addFriend(
										UserInstance.getUserInstance()
												.getUserInfo().userId,
										personalId, true,
										PersonalActivity.this, btnAddFriend);
							}
						});
					}
				} else {
					ShowToast.showLong(PersonalActivity.this, reouslt.msg);
				}
			}
		}
	};

	/**
	 * 头像下载完成后显示头像，并设置点击查看大图。
	 */
	private Handler imgHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {
			// Runs on the main thread: the bitmap becomes the view's background and is also handed
			// to the tap listener for the full-size viewer.
			Bitmap bmpHead = (Bitmap) msg.obj;
			ivHeadIcon.setBackgroundDrawable(new BitmapDrawable(bmpHead));
			ivHeadIcon.setOnClickListener(onclickHead(bmpHead));
		};
	};

	/**
	 * Captures the bitmap so that the viewer opens with the same image that is shown.
	 */
	protected View.OnClickListener onclickHead(final Bitmap bmpHead) {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LookPhotosActivity.startLookPhoto(PersonalActivity.this,
						bmpHead);
			}
		};
	}

	// UI操作
	/**
	 * 初始化页面。
	 */
	private void setupView() {
		tvCity = (TextView) findViewById(R.id.persinal_main_area_tv);
		// 信息内容
		linearAll = (LinearLayout) findViewById(R.id.personal_main_all_linear);
		// Kept hidden until handler receives the profile reply.
		linearAll.setVisibility(View.INVISIBLE);

		// 头像布局 名字 性别
		ivBack = (ImageView) findViewById(R.id.personal_mainpage_back);
		ivBack.setOnClickListener(PersonalActivity.this);

		ivHeadIcon = (ImageView) findViewById(R.id.personal_main_head_iv);
		tvName = (TextView) findViewById(R.id.personal_main_user_name_tv);
		ivSex = (ImageView) findViewById(R.id.personal_main_sex_iv);

		// 个性签名
		tvQinMing = (TextView) findViewById(R.id.personalQianMing);
		// 评论数 回复数标题
		tvcommentCount = (TextView) findViewById(R.id.persinal_main_comment_count_tv);
		tvCommentNumber = (TextView) findViewById(R.id.personal_main_translete_tv);
		tvZan = (TextView) findViewById(R.id.psersinal_main_dawawr_tv);
		tvCai = (TextView) findViewById(R.id.personal_main_cai_tv);
		// 等级
		tvLevel = (TextView) findViewById(R.id.personal_mainpage_level_tv);
		// 加任好友
		btnAddFriend = (Button) findViewById(R.id.personal_mainpage_jiaren_btn);
		// 码辣币
		tvTotalMlb = (TextView) findViewById(R.id.persinal_main_value_tv);
		// listView
		listview = (ListView) findViewById(R.id.personal_main_listview);
	}

}
