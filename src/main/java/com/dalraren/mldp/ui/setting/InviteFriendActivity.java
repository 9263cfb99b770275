/*
 * Shows the phone's contacts with those the server reports as registered placed first. On creation
 * it reads local contacts through NativeContactUitls, joins their phone numbers into one request
 * and posts it with NetWorkCore. The Handler built in selectFriend receives the reply and turns
 * each registered user into an InviteBean. It then orders the list and hands it to InviteAdapter
 * along with the count of registered entries. A back tap passes the activity to
 * ApplicationMLDP.removeActivity.
 */
package com.dalraren.mldp.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.UserSimpleInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.utils.NativeContactUitls;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 邀请好友的界面
 */
public class InviteFriendActivity extends Activity implements AllHttpUri {

	/**
	 * 分享短信内容
	 */
	public static final String INVITE_SMS = "我发现了一个很好玩的软件，快来我一起玩吧!www.invite-app.example";

	/**
	 * 联系人列表
	 */
	private ListView listView;
	/**
	 * 选择联系人等待对话框
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);
		setupView();
		setupData();
		ApplicationMLDP.addActivity(this);
	}

	private void setupView() {
		listView = (ListView) findViewById(R.id.invite_friend_listview);
	}

	private void setupData() {
		// The dialog is indeterminate and cancelable, and it is dismissed as soon as selectFriend
		// returns.
		progress = ProgressDialog.show(this, null, "获取联系人数据...", true, true);
		ArrayList<InviteBean> list = NativeContactUitls.getContactsData(this, 0);
		selectFriend(list);
		if (progress != null) {
			progress.dismiss();
		}
	}

	public void onclickInviteItem(View v) {
		switch (v.getId()) {
		case R.id.invite_back_iv:// 退出邀请联系人的界面
			ApplicationMLDP.removeActivity(this);
			break;
		}
	}

	/**
	 * 向服务器查询哪些联系人已经注册
	 * 
	 * @param list 本地联系人
	 */
	private void selectFriend(final ArrayList<InviteBean> list) {
		// Holds the final display order; it is final so the Handler can fill it when the reply
		// arrives.
		final ArrayList<InviteBean> listResoult = new ArrayList<InviteBean>();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A null result means msg.obj could not be parsed as RegisterResoultBean, and only
				// an error toast is shown.
				RegisterResoultBean rrb = JsonUtil.getObjFromeJSONObject(msg.obj, RegisterResoultBean.class);
				if (rrb == null) {
					ShowToast.showException(InviteFriendActivity.this);
				} else {
					if (CODE_SUCCESS.equals(rrb.code)) {
						ArrayList<InviteBean> registerList = new ArrayList<InviteBean>();
						// Each registered user is copied into an InviteBean with name, phone,
						// follow flag and user id, so registered and local entries share one type.
						for (UserSimpleInfoBean info : rrb.obj.registed) {
							InviteBean invite = new InviteBean();
							invite.name = info.userName;
							invite.phone = info.userPhone;
							invite.attened = info.attened;
							invite.userId = info.userId;
							registerList.add(invite);
						}
						// 在 listResoult先添加已经注册的人
						// 再添加未注册的数据
						listResoult.addAll(registerList);
						// Removes the local contacts that InviteBean's equals matches to a
						// registered entry, so they are not listed twice. For example, with 5
						// contacts and 2 matching registered users, the 2 come first, then the
						// other 3, and the adapter gets 2 as the split.
						list.removeAll(registerList);
						listResoult.addAll(list);
						// The third argument tells the adapter how many leading rows are
						// registered users.
						listView.setAdapter(new InviteAdapter(InviteFriendActivity.this,
								listResoult, registerList.size()));
					} else {
						ShowToast.showLong(InviteFriendActivity.this, rrb.msg);
					}
				}
			}
		};
		HashMap<String, String> params = new HashMap<String, String>();
		// The current user's id is sent with the query.
		params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
		StringBuilder res = new StringBuilder();
		for (InviteBean invite : list) {
			// Each phone is followed by "###", the last one included, so two contacts give
			// "A###B###". An empty contact list sends an empty string.
			res.append(invite.phone + "###");
		}
		params.put("phones", res.toString());
		NetWorkCore.doPost(SELECT_USER_URI, params,
				handler, this);
	}

	/**
	 * 本地的回复的Bean<br>
	 * 包含 code、msg 以及 obj（registed 已注册用户列表，unregiste 未注册手机号码）
	 */
	private class RegisterResoultBean {
		/**
		 * "code":"0000" "msg":null
		 */
		public String code, msg;
		/**
		 * userPhone 用户已经注册的手机号码--用于判断数据是否和本地电话簿QQ里面的数据一致 attened 是否已经关注<br>
		 * userTitle 用户签名 userHead 用户头像 userBrief 用户简介
		 */
		public RegisterBean obj;
	}

	/**
	 * 然后再数据obj里面<br>
	 * registed 已注册用户列表，unregiste 未注册手机号码
	 */
	private class RegisterBean {
		/**
		 * userPhone 用户已经注册的手机号码--用于判断数据是否和本地电话簿QQ里面的数据一致 attened 是否已经关注<br>
		 * userTitle 用户签名 userHead 用户头像 userBrief 用户简介
		 */
		public ArrayList<UserSimpleInfoBean> registed;
		/**
		 * 用户未注册的手机号码
		 */
		public String[] unregiste;
	}
}
