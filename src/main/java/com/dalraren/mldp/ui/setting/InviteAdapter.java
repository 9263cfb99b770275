/*
 * Lists contacts for inviting and adding friends. Entries before registerSize are registered
 * users, and the rest can only be invited by SMS. getView reuses rows through ViewHolderInvite and
 * sets the button's background, text and click listener on every call, because a recycled button
 * still holds the previous row's state. A registered entry shows as self, as a friend that opens
 * their personal page, or as an add button that calls AddOrDeleteFriend; the others open an SMS
 * confirmation.
 */
package com.dalraren.mldp.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.http.AddOrDeleteFriend;
import com.dalraren.mldp.ui.personal.PersonalActivity;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;

import java.util.ArrayList;

public class InviteAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<InviteBean> list;
	/**
	 * Number of leading entries that are registered users; entries from this index on get the
	 * invite button.
	 */
	private int registerSize;

	public InviteAdapter(Context context, ArrayList<InviteBean> list,
			int registerSize) {
		this.context = context;
		this.list = list;
		this.registerSize = registerSize;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolderInvite vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_item_invite, null);
			vh = new ViewHolderInvite();
			vh.tvName = (TextView) convertView
					.findViewById(R.id.invite_item_name_tv);
			vh.tvPhone = (TextView) convertView
					.findViewById(R.id.invite_item_number_tv);
			vh.btnAdd = (Button) convertView
					.findViewById(R.id.invite_item_add_btn);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolderInvite) convertView.getTag();
		}

		vh.tvName.setText(list.get(position).name);
		vh.tvPhone.setText(list.get(position).phone);
		// 获取是否已经是好友
		boolean isFriend = list.get(position).attened;
		// 根据是否是已注册用户来判断显示什么情况
		if (position > registerSize - 1) { // 显示邀请好友的
			// With registerSize 3, positions 0 to 2 are registered users and positions 3 onward
			// get the invite button. A registerSize of 0 makes every row an invite row.
			vh.btnAdd.setBackgroundResource(R.drawable.add_green_invite_selector);
			vh.btnAdd.setText("邀请");
			vh.btnAdd.setOnClickListener(onclickInvite(
					list.get(position).name, list.get(position).phone));
		} else { // 显示已注册好友的
			// The logged-in user's own entry gets a label and no action.
			if (UserInstance.getUserInstance().getUserInfo().userId
					.equals(list.get(position).userId)) {
				vh.btnAdd
						.setBackgroundResource(R.drawable.add_green_invite_selector);
				vh.btnAdd.setText("自己");
				// 复用的按钮不保留其他条目的点击事件
				vh.btnAdd.setOnClickListener(null);
			} else {
				if (isFriend) {
					vh.btnAdd
							.setBackgroundResource(R.drawable.add_green_invite_selector);
					vh.btnAdd.setText("好友");
					vh.btnAdd.setOnClickListener(onclickFriend(list
							.get(position).userId));
				} else {
					vh.btnAdd
							.setBackgroundResource(R.drawable.add_red_invite_selector);
					vh.btnAdd.setText("添加");
					// The row's button is handed to AddOrDeleteFriend.addInviteFriend together
					// with the current user's id and the friend's id.
					vh.btnAdd.setOnClickListener(onclickAddFriend(list
							.get(position).userId, vh.btnAdd));
				}
			}
		}
		return convertView;
	}

	/** 邀请点击 **/
	private View.OnClickListener onclickInvite(final String userName,
			final String userPhone) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming with the negative button, labelled confirm, sends the fixed
				// invitation text to this contact's phone; the positive button only closes the
				// dialog.
				new AlertDialog.Builder(context)
						.setTitle("发送短信")
						.setMessage(
								"确定给" + userName + ":" + userPhone + "发送邀请短信?")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendSMS("我发现了一个很好玩的软件，快来我一起玩吧!www.invite.example",
												userPhone);
									}
								}).setPositiveButton("取消", null).create()
						.show();
			}
		};
	}

	/** 添加好友 **/
	private View.OnClickListener onclickAddFriend(final String friendId,
			final Button btn) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A registered entry without a userId shows a generic error instead of sending a
				// request.
				if (friendId == null) {
					ShowToast.showException(context);
				} else {
					AddOrDeleteFriend.addInviteFriend(UserInstance
							.getUserInstance().getUserInfo().userId, friendId,
							true, context, btn);
				}
			}
		};
	}

	/** 好友点击 **/
	private View.OnClickListener onclickFriend(final String userId) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalActivity.startPersonalActivity(context, userId);
			}
		};
	}

	private class ViewHolderInvite {
		private TextView tvName, tvPhone;
		private Button btnAdd;
	}

	/** 发送短信的方法 **/
	private void sendSMS(String smsBody, String phone) {
		// ACTION_SENDTO with an smsto URI opens a messaging app with the number and body filled
		// in; the user still sends the message from there.
		Uri smsToUri = Uri.parse("smsto:" + phone);
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);
		context.startActivity(intent);
	}
}
