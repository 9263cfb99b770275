/*
 * Sends like and dislike votes, and replies, on comments to the server, then updates the screen
 * from the server's answer. Each public method builds an anonymous Handler, posts a parameter map
 * through NetWorkCore.doPost with that handler, and the handler parses msg.obj into an
 * AllResoultBean. A null result shows an exception toast, a non-success code shows the server
 * message, and CODE_SUCCESS triggers the update. The list overload changes CommentInfoBean counts
 * and refreshes a CommentAdapter, the TextView overload rewrites the shown text, and replayComment
 * opens the single-comment screen.
 */
package com.dalraren.mldp.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.ui.CommentAdapter;
import com.dalraren.mldp.ui.simple.SimpleCommentAcitivity;
import com.dalraren.mldp.utils.DialogUtil;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;

import java.util.ArrayList;
import java.util.HashMap;

public class PraiseNegative implements AllHttpUri {

	
	/**
	 * Votes from a list row. On success the bean at position is changed in place and the adapter
	 * redraws, so listComment must be the same list the adapter shows. Example: a like on a
	 * comment with praise count 4 and index 10 gives 5 and 11; a dislike with negative count 2 and
	 * index 10 gives 3 and 9.
	 */
	public static void praiseNegativeComment(final Context context,String commentId,final boolean isPraise,final ArrayList<CommentInfoBean> listComment,final int position,final CommentAdapter adapter){
		
		Handler praiseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AllResoultBean resoult = JsonUtil.getObjFromeJSONObject(msg.obj, AllResoultBean.class);
				
				// Null means the response could not be parsed into a result bean.
				if (resoult == null) {
					
					ShowToast.showException(context);
					
				} else {
					
					if (CODE_SUCCESS.equals(resoult.code)) {
						if (isPraise) {
							listComment.get(position).commentPraiseCount++;
							listComment.get(position).commentMlzs++;
							DialogUtil.showCommentDialog(context, 1, "1", "1");
						} else {
							listComment.get(position).commentNegativeCount++;
							listComment.get(position).commentMlzs--;
							DialogUtil.showCommentDialog(context, 2, "1", "1");
						}
						adapter.notifyDataSetChanged();
					} else {
						ShowToast.showLong(context, resoult.msg);
					}

				}
			}
		};
		
		// A vote on the current user's own comment is refused with a toast and no request is sent;
		// the logged-in user info must be present for this comparison.
		if (listComment.get(position).commentUserSimpleInfo.userId.equals(UserInstance.getUserInstance().getUserInfo().userId)) {
			if (isPraise) {
				ShowToast.show(context, "不能赞自己!");
			} else {
				ShowToast.show(context, "不能踩自己!");
			}
		} else {
			// userId、commentId
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("commentId", commentId);
			params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
			if (isPraise) {
				NetWorkCore.doPost(PRAISE_URI, params, praiseHandler,context);
			} else {
				NetWorkCore.doPost(NEGATIVE_URI, params, praiseHandler,context);
			}
		}

	}
	
	
	/**
	 * Votes from views with no backing bean: the new counts are computed from the current TextView
	 * text. tvZan, tvCai and tvZhishu must therefore hold integers or the placeholder labels.
	 * Unlike the list overload, this one does no self-vote check.
	 */
	public static void praiseNegativeComment(final Context context,String commentId,final boolean isPraise,final TextView tvZhishu,final TextView tvZan,final TextView tvCai){
		
		Handler praiseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AllResoultBean resoult = JsonUtil.getObjFromeJSONObject(msg.obj, AllResoultBean.class);
				
				if (resoult == null) {
					
					ShowToast.showException(context);
					
				} else {
					
					if (CODE_SUCCESS.equals(resoult.code)) {
						if (isPraise) {
							String szPraise = tvZan.getText().toString();
							// A zero count is shown as the label rather than 0 (CommentAdapter
							// does the same), so the first vote sets "1"; otherwise "3" becomes
							// "4".
							if ("赞".equals(szPraise)) {
								tvZan.setText("1");
							}else {
								tvZan.setText((Integer.parseInt(szPraise)+1)+"");
							}
							// A like raises the index by one, for example "7" becomes "8".
							tvZhishu.setText(Integer.parseInt(tvZhishu.getText().toString())+1+ "");
							DialogUtil.showCommentDialog(context, 1, "1", "1");
						} else {
							String szNegatvie = tvCai.getText().toString();
							if ("踩".equals(szNegatvie)) {
								tvCai.setText("1");
							}else {
								tvCai.setText((Integer.parseInt(szNegatvie)+1)+"");
							}
							// A dislike lowers the index by one, for example "7" becomes "6".
							tvZhishu.setText(Integer.parseInt(tvZhishu.getText().toString())-1+ "");
							DialogUtil.showCommentDialog(context, 2, "1", "1");
						}
					} else {
						ShowToast.showLong(context, resoult.msg);
					}

				}
			}
		};
		
		// userId、commentId
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commentId", commentId);
		params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
		if (isPraise) {
			NetWorkCore.doPost(PRAISE_URI, params, praiseHandler,context);
		} else {
			NetWorkCore.doPost(NEGATIVE_URI, params, praiseHandler,context);
		}
	}
	
	/**
	 * Posts a reply to info's comment. On success it opens the single-comment screen for
	 * info.commentId.
	 */
	public static void replayComment(final Context context,final CommentInfoBean info,String commentContext){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				AllResoultBean arb = JsonUtil.getObjFromeJSONObject(msg.obj, AllResoultBean.class);
				if (arb == null) {
					ShowToast.showException(context);
				}else {
					if (CODE_SUCCESS.equals(arb.code)) {
						SimpleCommentAcitivity.startSimpleCommentId(context,info.commentId);
					} else {
						ShowToast.showLong(context, arb.msg);
					}
				}
			}
		};
		
		HashMap<String , String> params = new HashMap<String, String>();
		// The dotted keys name fields of a nested reply object on the server side: the target
		// comment, the replying user and the reply text.
		params.put("reply.commentId", info.commentId);
		params.put("reply.commentReplyUser.userId", UserInstance.getUserInstance().getUserInfo().userId);
		params.put("reply.commentReplyContext", commentContext);
		NetWorkCore.doPost(REPLY_URI, params, handler, context);
	}
}
