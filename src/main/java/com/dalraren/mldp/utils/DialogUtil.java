/*
 * Shows a non-cancelable comment result dialog and closes it automatically after three seconds.
 * showCommentDialog builds a CommentDialog only when none is showing, keeps it in the static field
 * and posts message 1 with a delay. The static Handler then dismisses that same dialog and clears
 * the field. The dialog inflates its layout when created, then fills its image and three texts
 * from the comment code.
 */
package com.dalraren.mldp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalraren.mldp.R;

public class DialogUtil {
	private static CommentDialog commentDialog;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first initializes this class,
	 * so that thread must have a Looper, normally the main thread.
	 */
	private static Handler commentHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				// 界面已关闭时窗口已不在，不再关闭对话框；也不再持有它
				if(!(commentDialog.context instanceof Activity)||!((Activity) commentDialog.context).isFinishing()){
					commentDialog.dismiss();
				}
				commentDialog=null;
			}
		}
	};
	
	public static void showCommentDialog(Context context,int comment,String gold,String value){
		// A call made while a dialog is still showing is ignored, so at most one dismiss message
		// is pending per dialog.
		if(commentDialog==null||!commentDialog.isShowing()){
			// CommentDialog is an inner, non-static class, so it needs an enclosing DialogUtil;
			// the new instance here serves only that purpose.
			commentDialog=new DialogUtil().new CommentDialog(context, comment,gold,value, R.style.LoadingDialog);
			commentDialog.setCancelable(false);
			commentDialog.show();
			Message msg=commentHandler.obtainMessage();
			msg.what=1;
			// After 3000 ms the handler dismisses the dialog and drops the reference.
			commentHandler.sendMessageDelayed(msg, 3000);
		}
	}
	
	public class CommentDialog extends Dialog{
		Context context;
		TextView tvOtherGold,tvOtherValue,tvYourGold;
		ImageView ivComment;
		int comment;
		String gold,value;
		public CommentDialog(Context context,int comment,String gold,String value,int style) {
			super(context, style);
			this.context=context;
			this.comment=comment;
			this.gold=gold;
			this.value=value;
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.view_comment_dialog);
			// initView must run before initData, and both need setContentView first, because
			// initData writes into the views that findViewById returns.
			initView();
			initData();
		}
		private void initData(){
			// Comment 1 shows drawable dz and +1 on all three texts; comment 2 shows dc with -1 on
			// the other user's index and gold but still +1 on your gold; any other value leaves
			// the layout defaults.
			if(comment==1){
				ivComment.setBackgroundResource(R.drawable.dz);
				tvOtherValue.setText(context.getString(R.string.zhishu)+"+"+1);
				tvOtherGold.setText(context.getString(R.string.jin_bi)+"+"+1);
				tvYourGold.setText(context.getString(R.string.your_gold)+"+"+1);
			}
			if(comment==2){
				ivComment.setBackgroundResource(R.drawable.dc);
				tvOtherValue.setText(context.getString(R.string.zhishu)+"-"+1);
				tvOtherGold.setText(context.getString(R.string.jin_bi)+"-"+1);
				tvYourGold.setText(context.getString(R.string.your_gold)+"+"+1);
			}
		}
		private void initView(){
			ivComment=(ImageView) findViewById(R.id.comment_dialog_zan_cai_iv);
			tvOtherGold=(TextView) findViewById(R.id.comment_dialog_gold_tv);
			tvOtherValue=(TextView) findViewById(R.id.comment_dialog_value_tv);
			tvYourGold=(TextView) findViewById(R.id.comment_dialog_your_gold_tv);
		}
	}
}
