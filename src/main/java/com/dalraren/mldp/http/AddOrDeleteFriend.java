/*
 * Sends an add-friend or remove-friend request for another user, and updates the given Button when
 * the reply arrives. The button's tag holds the relation. When the tag is null it is unknown and
 * the addFriend argument decides. When it is true the next tap removes, and when it is false the
 * next tap adds. Each method builds its Handler on the calling thread, which therefore needs a
 * Looper, posts through NetWorkCore.doPost, and on success writes the new state back into the tag.
 */
package com.dalraren.mldp.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.dalraren.mldp.R;
import com.dalraren.mldp.utils.ShowToast;

import java.util.HashMap;

public class AddOrDeleteFriend implements AllHttpUri{
    /**
     * On a non-success code the server's msg is shown as a toast and the tag is left unchanged.
     */
    public static void addFriend(String selfId, final String otherId, final boolean addFriend, final Context context, final Button button) {
        Handler handler = new Handler() {
        	@Override
            public void handleMessage(Message msg) {
        		// This is recomputed at reply time from the same tag the request branch read. The
        		// tag only changes on success, so both choose the same action.
        		boolean isAddFriend=false;
        		if(button.getTag()==null){
        			isAddFriend=addFriend;
        		}else{
        			if((Boolean)button.getTag()){
        				isAddFriend=false;
        			}else{
        				isAddFriend=true;
        			}
        		}
        		// Offline and failed requests arrive with a null or empty obj, and Gson gives null
        		// for both, so the generic error toast is shown.
        		AllResoultBean arb=JsonUtil.getObjFromeJSONObject(msg.obj, AllResoultBean.class);
        		if(arb==null){
        			ShowToast.showException(context);
        		}else{
        			if(CODE_SUCCESS.equals(arb.code)){
        				if(isAddFriend){
        					ShowToast.showLong(context, "添加好友成功");
        					button.setBackgroundResource(R.drawable.care_friend_complete);
        					button.setText("");
        					button.setTag(true);
        				}else{
        					button.setBackgroundResource(R.drawable.care_friend);
        					button.setText("");
        					ShowToast.showLong(context, "解除好友成功");
        					button.setTag(false);
        				}
        			}else{
        				ShowToast.showLong(context, arb.msg);
        			}
        		}
        	}
        };
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", selfId);
        // Both the add and delete endpoints receive the other user under attenUser.userId.
        params.put("attenUser.userId", otherId);
        // This mirrors handleMessage: a null tag follows addFriend, a false tag adds and a true
        // tag deletes.
        if(button.getTag()==null){
        	if(addFriend){
        		NetWorkCore.doPost(ADD_FRIEND_URI, params, handler, context);
        	}else{
        		NetWorkCore.doPost(DELETE_FRIEND_URI, params, handler, context);
        	}
        }else{
        	if(!(Boolean)button.getTag()){
        		NetWorkCore.doPost(ADD_FRIEND_URI, params, handler, context);
        	}else{
        		NetWorkCore.doPost(DELETE_FRIEND_URI, params, handler, context);
        	}
        }
    }
    
    /**
     * Same flow as addFriend, for a button whose text also shows the state: 好友 after adding, 添加
     * after removing.
     */
    public static void addInviteFriend(String selfId, final String otherId, final boolean addFriend, final Context context, final Button button) {
        Handler handler = new Handler() {
        	@Override
            public void handleMessage(Message msg) {
        		boolean isAddFriend=false;
        		if(button.getTag()==null){
        			isAddFriend=addFriend;
        		}else{
        			if((Boolean)button.getTag()){
        				isAddFriend=false;
        			}else{
        				isAddFriend=true;
        			}
        		}
        		AllResoultBean arb=JsonUtil.getObjFromeJSONObject(msg.obj, AllResoultBean.class);
        		if(arb==null){
        			ShowToast.showException(context);
        		}else{
        			if(CODE_SUCCESS.equals(arb.code)){
        				if(isAddFriend){
        					ShowToast.showLong(context, "添加好友成功");
        					button.setBackgroundResource(R.drawable.add_green_invite_selector);
        					button.setText("好友");
        					button.setTag(true);
        				}else{
        					button.setBackgroundResource(R.drawable.add_red_invite_selector);
        					button.setText("添加");
        					ShowToast.showLong(context, "解除好友成功");
        					button.setTag(false);
        				}
        			}else{
        				ShowToast.showLong(context, arb.msg);
        			}
        		}
        	}
        };
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", selfId);
        params.put("attenUser.userId", otherId);
        if(button.getTag()==null){
        	if(addFriend){
        		NetWorkCore.doPost(ADD_FRIEND_URI, params, handler, context);
        	}else{
        		NetWorkCore.doPost(DELETE_FRIEND_URI, params, handler, context);
        	}
        }else{
        	if(!(Boolean)button.getTag()){
        		NetWorkCore.doPost(ADD_FRIEND_URI, params, handler, context);
        	}else{
        		NetWorkCore.doPost(DELETE_FRIEND_URI, params, handler, context);
        	}
        }
    }

    /** 此人是否是好友关系接口 */
    public static void confirmationFriend(String selfId,String otherId,Handler handler,Context context){
    	// The keys here are ownId and userId, not the ones used above. The reply string goes to
    	// the caller's handler as it is, with no dialog and no failure toast.
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("ownId", selfId);
    	params.put("userId", otherId);
    	NetWorkCore.doPostNotToast(CONFIRM_FRIEND_URI, params, handler, context);
    }
}
