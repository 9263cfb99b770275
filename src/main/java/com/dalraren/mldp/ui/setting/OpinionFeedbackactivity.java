/*
 * Collects feedback text and a QQ number and posts them, with the current user's id, to
 * FEEDBACK_URI. onClick rejects empty content before comfirmData builds the form fields. The reply
 * arrives in handler, which on success shows a thank-you toast and asks completeHandler to close
 * the screen two seconds later. An unreadable reply shows a network toast, and a non-success code
 * shows the server's msg.
 */
package com.dalraren.mldp.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.AllResoultBean;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;

import java.util.HashMap;

/**
 * 意见反馈的界面
 */
public class OpinionFeedbackactivity extends Activity implements View.OnClickListener, AllHttpUri {

	/**
	 * QQ输入框
	 */
	private EditText etQQ;
	/**
	 * 评论内容
	 */
	private EditText etContext;

	/**
	 * 确定按钮
	 */
	private Button btnComfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion_feedback);
		initBody();
		ApplicationMLDP.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.opinion_feedback_activity_back_btn:
			ApplicationMLDP.removeActivity(this);
			break;
		case R.id.opinion_feedback_activity_send_btn:
			// Only an exactly empty string is rejected; content made only of spaces is still sent.
			if (etContext.getText().toString().equals("")) {
				ShowToast.showLong(this, "评论内容不能为空！");
				return;
			}
			comfirmData();
			break;
		}
	}

	/**
	 * 进行数据的确认 发送给服务器
	 */
	private void comfirmData() {

		// Every key carries the feedBack. prefix, and the QQ field is sent even when it is empty.
		HashMap<String, String> paraMaps = new HashMap<String, String>();
		// feedBack.userId 反馈人ID
		paraMaps.put("feedBack.userId", UserInstance.getUserInstance().getUserInfo().userId);
		// feedBack.qq 反馈人QQ
		paraMaps.put("feedBack.qq", etQQ.getText().toString());
		// feedBack.context 反馈内容
		paraMaps.put("feedBack.context", etContext.getText().toString());

		NetWorkCore.doPost(FEEDBACK_URI, paraMaps, handler, this);

	}

	/**
	 * 发送数据的handler
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i("aa", "用户反馈信息:" + msg.obj);
			// A null result means msg.obj could not be parsed as AllResoultBean.
			AllResoultBean qb = JsonUtil.getObjFromeJSONObject(msg.obj, AllResoultBean.class);
			if (qb == null) {
				Toast.makeText(OpinionFeedbackactivity.this, "网络部给力，请重试！",
						Toast.LENGTH_LONG).show();
			} else {
				if (qb.code.equals(CODE_SUCCESS)) {
					ShowToast.showLong(OpinionFeedbackactivity.this, "你的意见我们已经收到，谢谢你的使用！");
					// The 2000 ms delay keeps the success toast on screen before completeHandler
					// closes the activity.
					completeHandler.sendEmptyMessageDelayed(0, 2000);
				} else {
					ShowToast.showLong(OpinionFeedbackactivity.this, qb.msg);
				}
			}
		};
	};

	/**
	 * 完成数据后 进行界面关闭的hanlder
	 */
	private Handler completeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ApplicationMLDP.removeActivity(OpinionFeedbackactivity.this);
		}
	};

	/**
	 * 初始化界面
	 */
	public void initBody() {
		etQQ = (EditText) findViewById(R.id.opinion_feedback_qq_et);
		btnComfirm = (Button) findViewById(R.id.opinion_feedback_activity_send_btn);
		etContext = (EditText) findViewById(R.id.opinion_feedback_input_et);
		btnComfirm.setOnClickListener(this);
		ApplicationMLDP.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On destruction the activity is also handed to ApplicationMLDP.removeActivity, however it
		// was closed.
		ApplicationMLDP.removeActivity(this);
	}
}
