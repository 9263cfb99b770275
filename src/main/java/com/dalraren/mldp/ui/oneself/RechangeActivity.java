/*
 * Lets the user pick a top-up of 5, 10, 20 or 30 yuan (10 by default), checks it against the
 * stored balance, confirms in a dialog and posts the top-up request. A confirm-button tap runs
 * checkYue, then checkPhone. That either opens the phone-binding screen or builds the dialog
 * through confirmInstance and reChange, whose confirm button calls realRechange; the server reply
 * arrives in handler. The flags isFirst, hashRechange and the static isRechange let onResume carry
 * on a top-up when the user comes back to this screen. The shared-preference key "change" stays
 * true until a top-up succeeds.
 */
package com.dalraren.mldp.ui.oneself;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.login.BundlePhoneActivity;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;

import java.util.HashMap;

/**
 * 充流量界面。
 */
public class RechangeActivity extends Activity implements View.OnClickListener,
AllHttpUri
{
	/** 充值界面。 */
	public static boolean isRechange = false;
	public static final String MLB_VALUE_KEY = "mlb_values_key";

	private Button rmb5Btn, rmb10Btn, rmb20Btn, rmb30Btn, backBtn, confirmBtn;
	/**
	 * Indexed 0–3 in the order 5, 10, 20, 30, matching the index each click case passes to
	 * setBottonChange.
	 */
	private Button[] setBtnChange = new Button[4];
	private TextView tvCache;
	private LinearLayout linearItem1, linearItem2, linearItem3, linearItem4;
	/** 配置 */
	private SharedPreferences preFristRechange;

	/** 存储按钮状态 */
	private int btnFlag = 1;
	/** 充流量多少。 */
	int rechangeValuse = 10;
	/** 是不是第一次充值。 */
	private boolean isFirst = true;
	/** 是否已发出充值。发出后不再自动充值。 */
	private boolean hashRechange = false;
	/**
	 * Balance in hundredths of a yuan: it is divided by 100 for display and compared with
	 * rechangeValuse * 100 in checkYue.
	 */
	private float mlb = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_phone_recharge);
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Sends the top-up when a first-time confirm has cleared isFirst but no request has been
		// flagged as sent; once realRechange sets hashRechange, neither branch here fires again.
		if (!isFirst && !hashRechange)
		{
			// 第一次完成了，
			realRechange();
		}
		if (isRechange && !hashRechange)
		{
			// Cleared before the dialog opens so the next resume does not show it again.
			isRechange = false;
			confirmInstance();
		}
	}

	/** 初始化操作 */
	private void init()
	{
		preFristRechange = getSharedPreferences("rechange", MODE_PRIVATE);
		rmb5Btn = (Button) findViewById(R.id.phone_recharge_rmb5_btn);
		rmb10Btn = (Button) findViewById(R.id.phone_recharge_rmb10_btn);
		rmb20Btn = (Button) findViewById(R.id.phone_recharge_rmb20_btn);
		rmb30Btn = (Button) findViewById(R.id.phone_recharge_rmb30_btn);
		backBtn = (Button) findViewById(R.id.phone_recharge_back);
		confirmBtn = (Button) findViewById(R.id.phone_recharge_confirm_btn);
		tvCache = (TextView) findViewById(R.id.phone_recharge_balance_tv);

		// Item
		linearItem1 = (LinearLayout) findViewById(R.id.phone_recharge_5_linear);
		linearItem2 = (LinearLayout) findViewById(R.id.phone_recharge_10_linear);
		linearItem3 = (LinearLayout) findViewById(R.id.phone_recharge_15_linear);
		linearItem4 = (LinearLayout) findViewById(R.id.phone_recharge_30_linear);

		// 系统余额。
		mlb = UserInstance.getUserInstance().getUserInfo().userTotalMlb;

		// mlb is a float, so a balance of 1550 is shown as 15.5.
		tvCache.setText("您当前可用余额为:" + mlb / 100 + "元!");

		setBtnChange[0] = rmb5Btn;
		setBtnChange[1] = rmb10Btn;
		setBtnChange[2] = rmb20Btn;
		setBtnChange[3] = rmb30Btn;

		rmb5Btn.setOnClickListener(this);
		rmb10Btn.setOnClickListener(this);
		rmb20Btn.setOnClickListener(this);
		rmb30Btn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);

		ApplicationMLDP.addActivity(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.phone_recharge_back:
				ApplicationMLDP.removeActivity(this);
				break;
			case R.id.phone_recharge_rmb5_btn:
				setBottonChange(0);
				rechangeValuse = 5;
				break;
			case R.id.phone_recharge_rmb10_btn:
				setBottonChange(1);
				rechangeValuse = 10;
				break;
			case R.id.phone_recharge_rmb20_btn:
				setBottonChange(2);
				rechangeValuse = 20;
				break;
			case R.id.phone_recharge_rmb30_btn:
				rechangeValuse = 30;
				setBottonChange(3);
				break;
			case R.id.phone_recharge_confirm_btn:
				checkYue();
				break;
			default:
				break;
		}
	}

	/**
	 * Same amount mapping as the buttons in onClick, for the four row layouts; the row whose id
	 * contains 15 selects 20.
	 */
	public void onclickItem(View v)
	{
		switch (v.getId())
		{
			case R.id.phone_recharge_5_linear:
				setBottonChange(0);
				rechangeValuse = 5;
				break;
			case R.id.phone_recharge_10_linear:
				setBottonChange(1);
				rechangeValuse = 10;
				break;
			case R.id.phone_recharge_15_linear:
				setBottonChange(2);
				rechangeValuse = 20;
				break;
			case R.id.phone_recharge_30_linear:
				rechangeValuse = 30;
				setBottonChange(3);
				break;
			default:
				break;
		}
	}

	/**
	 * 查看余额是否足够。
	 */
	private void checkYue()
	{
		// 查看金额是否足够。
		if (mlb < rechangeValuse * 100)
		{
			// Example: mlb 1500 with 20 selected needs 2000, so this toast shows; with 10 selected
			// it needs 1000 and the flow goes on to checkPhone.
			ShowToast.showLong(this, "你的可用余额不足");
		} else
		{
			checkPhone();
			// 查看手机号是否为空。
		}
	}

	/**
	 * 查看手机号是否为空。
	 */
	private void checkPhone()
	{
		// A phone counts as bound only if the stored string contains the character '1'; otherwise
		// the bind screen opens with an extra marking that it came from the top-up page.
		if (!UserInstance.getUserInstance().getUserInfo().userPhone
				.contains("1"))
		{
			// 表示手机号为空。则可以绑定手机号之后再进行充值操作。
			Intent intent = new Intent(this, BundlePhoneActivity.class);
			intent.putExtra(BundlePhoneActivity.RECHANGE_PAGE_KEY, "rechange");
			startActivity(intent);
		} else
		{
			// 验证是否是第一次充值。
			confirmInstance();
		}
	}

	/**
	 * Builds a dialog with the confirm-to-pay layout and hands both to reChange, which wires the
	 * buttons and shows it.
	 */
	private void confirmInstance()
	{
		Dialog dia = new Dialog(this, R.style.LoadingDialog);
		View view = LayoutInflater.from(this).inflate(
				R.layout.view_confirm_to_pay_dialog, null);
		reChange(view, dia);
	}

	/**
	 * 充值操作。
	 */
	private void reChange(View view, final Dialog dia)
	{
		Button confirm_btn = (Button) view
				.findViewById(R.id.confirm_to_pay_dialog_confirm_btn);
		Button cancel_btn = (Button) view
				.findViewById(R.id.confirm_to_pay_dialog_cancel_btn);
		TextView tvRechargeCash = (TextView) view
				.findViewById(R.id.confirm_to_pay_dialog_recharge_cash_tv);

		// Read once when the dialog is built; the default true means no top-up has yet succeeded,
		// since handler writes false on success.
		final boolean isFrist = preFristRechange.getBoolean("change", true);
		confirm_btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dia.dismiss();
				// isFirst is cleared before realRechange so that onResume can tell a first confirm
				// has happened.
				if (isFrist)
				{
					isFirst = false;
				}
				realRechange();
			}
		});
		cancel_btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dia.dismiss();
			}
		});
		// The first-time prompt leaves out the phone number; later prompts include it.
		if (isFrist)
		{
			tvRechargeCash.setText("确定要给您的手机充值" + rechangeValuse + "元？");
		} else
		{
			tvRechargeCash.setText("确定要给您的手机"
					+ UserInstance.getUserInstance().getUserInfo().userPhone
					+ "充值" + rechangeValuse + "元？");
		}
		dia.setContentView(view);
		dia.show();
	}

	private void realRechange()
	{
		// Set before the request goes out so that onResume does not start another send while this
		// one is pending.
		hashRechange = true;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ownId", UserInstance.getUserInstance().getUserInfo().userId);
		// value is the yuan amount as text, e.g. "20"; handler is passed along to receive the
		// reply.
		params.put("value", rechangeValuse + "");
		NetWorkCore.doPost(PHONE_RECHANGE_URI, params, handler, this);
	}

	/**
	 * Resets the previously highlighted button first, then highlights index num. btnFlag starts at
	 * 1, matching the default amount of 10, so picking the same button twice keeps it highlighted.
	 */
	private void setBottonChange(int num)
	{
		// 设置按钮的状态。
		setBtnChange[btnFlag].setBackgroundResource(R.drawable.recharge_empty);
		setBtnChange[num].setBackgroundResource(R.drawable.recharge_press);
		btnFlag = num;
	}

	private class ReChangeBean {

		public String msg;
		public String code;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("02", "充值结果:" + msg.obj);
			// msg.obj is parsed into ReChangeBean; a null result shows the generic error toast.
			ReChangeBean rechange = JsonUtil.getObjFromeJSONObject(msg.obj,
					ReChangeBean.class);
			if (rechange == null) {
				ShowToast.showException(RechangeActivity.this);
			} else {
				if (rechange.code.equals(CODE_SUCCESS)) {
					hashRechange = true;
					ShowToast.showLong(RechangeActivity.this, "充值成功,请注意查看短信！");
					Log.i("02", "充值多少元:" + rechangeValuse);
					// The remaining balance is the stored userTotalMlb minus the amount in
					// hundredths, clamped at 0. Example: 1500 − 10*100 = 500, shown as 5.0元.
					float nowMlb = UserInstance.getUserInstance().getUserInfo().userTotalMlb
							- rechangeValuse * 100;
					if (nowMlb <= 0) {
						nowMlb = 0;
					}
					tvCache.setText("您当前可用余额为:" + nowMlb / 100.0 + "元!");
					// 只能充值一次
					if (preFristRechange.getBoolean("change", true)) {
						// Both branches store change=false, so after any success later dialogs use
						// the prompt that names the phone.
						preFristRechange.edit().putBoolean("change", false)
								.commit();
					} else {
						preFristRechange.edit().putBoolean("change", false)
								.commit();
					}
				} else {
					// On a non-success code the server's own message is shown.
					Toast.makeText(RechangeActivity.this, rechange.msg,
							Toast.LENGTH_LONG).show();
				}

			}
		}
	};
}
