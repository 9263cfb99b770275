/*
 * Binds a list of activity items to ListView rows, reusing inflated rows through a view holder
 * kept in each row's tag. Each row shows a title, a begin and end date and a picture loaded
 * through ImgCache. Tapping the image area opens TraderDetailActivity with the item id. Tapping
 * the row posts the restaurant id and the current user id to RESTRAURANT_URI. On a success code it
 * opens PublishCommentActivity with the restaurant info from the reply.
 */
package com.dalraren.mldp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.RestaurantInfoBean;
import com.dalraren.mldp.http.AllHttpUri;
import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.http.NetWorkCore;
import com.dalraren.mldp.ui.publish.PublishCommentActivity;
import com.dalraren.mldp.utils.ShowToast;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.ImgCache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Description 这是活动页的Adapter
 */
public class ActivityAdapter extends BaseAdapter implements AllHttpUri {

	/**
	 * Held by reference from the caller: getCount, getItem and getView all index into it, so later
	 * changes show after notifyDataSetChanged, and a null list fails in getCount.
	 */
	private ArrayList<TraderTrendBean.ActivityBean> list;
	private Context context;

	public ActivityAdapter(ArrayList<TraderTrendBean.ActivityBean> leafData,
			Context context) {
		this.context = context;
		this.list = leafData;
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
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolderActivity vh;
		// A row is inflated only when the ListView has none to recycle; the holder in the tag
		// spares the five findViewById lookups on reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_trader_item_activity_item, null);
			vh = new ViewHolderActivity();
			vh.tvTile = (TextView) convertView
					.findViewById(R.id.trader_item_activity_detail_context_tv);
			vh.tvTime = (TextView) convertView
					.findViewById(R.id.trader_item_detail_time_tv);
			vh.ivPic = (ImageView) convertView
					.findViewById(R.id.trader_item_activity_detail_iv);
			vh.linearItem = (LinearLayout) convertView
					.findViewById(R.id.trader_item_activity_detail_linear);
			vh.linearImg = (LinearLayout) convertView
					.findViewById(R.id.trader_item_activity_detail_img_linear);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolderActivity) convertView.getTag();
		}
		vh.tvTile.setText(list.get(pos).title);
		// The month string is parsed and raised by one before display: month "2" with date "15"
		// gives 3月15. A month that is not a number throws NumberFormatException.
		String startTime = "" + (Integer.parseInt(list.get(pos).beginTime.month) + 1) + "月" + list.get(pos).beginTime.date;
		String endTime = "" + (Integer.parseInt(list.get(pos).endTime.month) + 1) + "月" + list.get(pos).endTime.date;
		vh.tvTime.setText("" + startTime + "-" + endTime);
		ImgCache.getPicture(list.get(pos).titlePic, vh.ivPic);
		// Listeners are set again on every bind, because a recycled row still carries the
		// listeners of its old position.
		vh.linearImg.setOnClickListener(onclickItem(pos));
		vh.linearItem.setOnClickListener(onclickRestraurant(list.get(pos).resId));
		return convertView;
	}

	/**
	 * Only the position is captured; the id is read from the list at click time, so the list must
	 * still hold that position then.
	 */
	private View.OnClickListener onclickItem(final int index) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TraderDetailActivity.class);
				intent.putExtra(TraderDetailActivity.TRADER_ID_KEY, list.get(index).id);
				context.startActivity(intent);
			}
		};
	}
	
	private View.OnClickListener onclickRestraurant(final String restaurantId) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("restaurantId", restaurantId);
				// getUserInfo is dereferenced directly, so a logged-in user is required before the
				// row is clicked.
				params.put("userId", UserInstance.getUserInstance().getUserInfo().userId);
				// A new Handler is made for each click. The raw reply arrives in msg.obj and
				// JsonUtil maps it onto RestranBean.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						RestranBean res = JsonUtil.getObjFromeJSONObject(
								msg.obj, RestranBean.class);
						// A reply that cannot be parsed shows the generic error toast. A parsed
						// reply with any code other than CODE_SUCCESS shows the server's msg.
						if (res == null) {
							ShowToast.showException(context);
						} else if (CODE_SUCCESS.equals(res.code)) {
							PublishCommentActivity.startPublishCommentActivity(context, res.obj);
						} else {
							ShowToast.showLong(context, res.msg);
						}
					}
				};
				NetWorkCore.doPost(RESTRAURANT_URI,
						params, handler, context);
			}
		};
	}
	
	/**
	 * Shape of the restaurant reply; obj is handed to the publish screen as it is.
	 */
	private class RestranBean {
		public String code;
		public String msg;
		public RestaurantInfoBean obj;
	}

	/** for set data from views **/
	private class ViewHolderActivity {
		public TextView tvTile;
		public TextView tvTime;
		public ImageView ivPic;
		public LinearLayout linearItem;
		public LinearLayout linearImg;
	}

}
