/*
 * Screen for writing a reply to one comment. Callers open it with startReplayCommentActivity,
 * which puts the CommentInfoBean into the intent under REPLAY_KEY. setupData reads the bean back
 * and shows an error toast when it is missing. The confirm button rejects empty text, then passes
 * the comment and the text to PraiseNegative.replayComment. Back, and any pause, hand the activity
 * to ApplicationMLDP.removeActivity.
 */
package com.dalraren.mldp.ui.simple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.PraiseNegative;
import com.dalraren.mldp.utils.ShowToast;

/**
 * 回复评论界面
 */
public class ReplayCommentActivity extends Activity implements AllHttpUri {

	/** 回复内容 */
	private EditText etContext;

	private CommentInfoBean info;
	/** 通过intent 传递的参数 */
	private final static String REPLAY_KEY = "replay_key";

	/**
	 * 打开回复评论页面
	 * 
	 * @param context
	 * @param commentInfo 被回复的评论
	 */
	public static void startReplayCommentActivity(Context context, CommentInfoBean commentInfo) {
		Intent intent = new Intent(context, ReplayCommentActivity.class);
		Bundle bundle = new Bundle();
		// CommentInfoBean must be Serializable for putSerializable, and setupData reads it back
		// under the same key.
		bundle.putSerializable(REPLAY_KEY, commentInfo);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countenance);
		setupView();
		setupData();
		ApplicationMLDP.addActivity(this);
	}

	private void setupView() {
		etContext = (EditText) findViewById(R.id.countenance_context_et);
		// The keyboard opens on the reply field as soon as the view is set up.
		ApplicationMLDP.openKeyboard(etContext);
	}

	private void setupData() {
		info = (CommentInfoBean) getIntent().getSerializableExtra(REPLAY_KEY);
		// A missing comment does not close the screen; the toast warns, and the confirm button
		// checks info again before sending.
		if (info == null) {
			ShowToast.showException(this);
		}
	}

	/**
	 * 评论功能的监听事件<br>
	 * 1 退出<br>
	 * 2 确定<br>
	 * 
	 * @param v
	 */
	public void onClickBtn(View v) {
		switch (v.getId()) {
		case R.id.countenance_back_btn: // 返回上一级
			ApplicationMLDP.removeActivity(this);
			break;
		case R.id.countenance_comfirm_btn:
			// Only a fully empty field is rejected; spaces alone pass.
			if ("".equals(etContext.getText().toString())) {
				ShowToast.show(this, "请输入内容...");
				return;
			}
			if (info == null) {// 没有要回复的评论
				ShowToast.showException(this);
			} else {
				PraiseNegative.replayComment(this, info, etContext.getText().toString());
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Because this runs on every pause, switching away from the screen also passes it to
		// removeActivity, not only the back button.
		ApplicationMLDP.removeActivity(this);
	}

}
