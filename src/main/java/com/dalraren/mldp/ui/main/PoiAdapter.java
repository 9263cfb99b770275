/*
 * Shows restaurant entries from a list in a ListView, and recycles rows through a view holder kept
 * as each row's tag. Each bound row gets two click targets. The comment icon opens the comment
 * publisher for that restaurant, and the row body opens the restaurant screen. The list is held by
 * reference, so changes made by the caller show once the adapter is notified.
 */
package com.dalraren.mldp.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.bean.RestaurantInfoBean;
import com.dalraren.mldp.ui.publish.PublishCommentActivity;
import com.dalraren.mldp.ui.restraurant.RestraurantAcitivity;

import java.util.ArrayList;

/**
 * 首页POI的listview Adapter
 *
 */
public class PoiAdapter extends BaseAdapter{

	/**
	 * POI列表数据源
	 */
	private ArrayList<RestaurantInfoBean> list;

	/**
	 * 上下文
	 */
	private Context context;


	/**
	 * The list is stored as given, not copied.
	 */
	public PoiAdapter(Context context, ArrayList<RestaurantInfoBean> leafData){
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
		// Row ids are just positions, so they shift when items are inserted or removed ahead of a
		// row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolderPoi vh;
		// Only a freshly inflated row looks up its child views; a recycled row reuses the holder
		// from its tag, so every field below must be set on each call or it keeps a previous row's
		// data.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_poi_main, null);
			vh = new ViewHolderPoi();
			vh.tvName = (TextView) convertView
					.findViewById(R.id.poi_item_name_tv);
			vh.tvAddress = (TextView) convertView
					.findViewById(R.id.poi_item_address_tv);
			vh.tvDistance = (TextView) convertView
					.findViewById(R.id.poi_item_distance_tv);
			vh.ivSay = (ImageView) convertView
					.findViewById(R.id.poi_item_say_iv);
			vh.tvSayNumber = (TextView) convertView
					.findViewById(R.id.poi_item__number_tv);
			vh.itemLinear = (LinearLayout) convertView.findViewById(R.id.poi_item_linear);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolderPoi) convertView.getTag();
		}

		vh.tvName.setText(list.get(position).restaurantName);
		vh.tvAddress.setText(list.get(position).restaurantAddress);
		vh.tvDistance.setText(ApplicationMLDP.getShortDistance(list.get(position).distance));
		// Appending "" turns the count into text, so setText(CharSequence) is used rather than
		// setText(int), which would read the number as a resource id.
		vh.tvSayNumber.setText(list.get(position).restaurantCommentCount + "");
		vh.ivSay.setOnClickListener(onclickPublishComment(list.get(position)));
		// The row body's view id is replaced with the position so that the one listener from
		// onclickItem can find its item from v.getId().
		vh.itemLinear.setId(position);
		vh.itemLinear.setOnClickListener(onclickItem());
		return convertView;
	}

	private class ViewHolderPoi {
		private TextView tvName;
		private TextView tvAddress;
		private TextView tvDistance;
		private TextView tvSayNumber;
		private ImageView ivSay;
		private LinearLayout itemLinear;
	}

	private View.OnClickListener onclickItem() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// v.getId() is the position set in getView, e.g. a tap on the third row reads
				// list.get(2).
				RestraurantAcitivity.startRestraurantActivity(context,list.get(v.getId()));
			}
		};
	}

	/**
	 * Unlike onclickItem, this captures the bean when the row is bound, so a new listener is built
	 * on each getView call.
	 */
	private View.OnClickListener onclickPublishComment(final RestaurantInfoBean restaurantInfoBean) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PublishCommentActivity.startPublishCommentActivity(context, restaurantInfoBean);
			}
		};
	}
}
