/*
 * Builds settings rows from pairs of resource ids, reusing each row's view holder from its tag.
 * Row 1 is bound differently: it shows the current user's name and a round head picture loaded for
 * that user in place of the list's text.
 */
package com.dalraren.mldp.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalraren.mldp.R;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.ImgCache;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {

	/**
	 * Each Integer[] entry holds a drawable resource at index 0 and a string resource at index 1.
	 */
	private static final byte IMG_INDEX = 0;
	private static final byte TAG_INDEX = 1;

	private ArrayList<Integer[]> list;

	private Context context;

	public SettingAdapter(Context context, ArrayList<Integer[]> list) {
		this.list = list;
		this.context = context;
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

		ViewHolderSetting vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_item_setting, null);
			vh = new ViewHolderSetting();
			vh.ivIcon = (ImageView) convertView
					.findViewById(R.id.setting_item_icon_iv);
			vh.tvName = (TextView) convertView
					.findViewById(R.id.setting_item_name_tv);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolderSetting) convertView.getTag();
		}

		// Position 1 is the user's own row; its list icon is set first as a background, then
		// ImgCache loads the circular head picture from the shared user's head and id.
		if (position == 1) {
			vh.tvName.setText(UserInstance.getUserInstance().getUserInfo().userName);
			vh.ivIcon.setBackgroundResource(list.get(position)[IMG_INDEX]);
			ImgCache.getCircleHeadPic(UserInstance.getUserInstance().getUserInfo().userHead,
					vh.ivIcon, UserInstance.getUserInstance().getUserInfo().userId);
		} else {
			vh.ivIcon.setBackgroundResource(list.get(position)[IMG_INDEX]);
			// intValue() selects setText(int), so index 1 must be a string resource id, not a
			// number to display.
			vh.tvName.setText(list.get(position)[TAG_INDEX].intValue());
		}

		return convertView;
	}

	private class ViewHolderSetting {
		private TextView tvName;
		private ImageView ivIcon;
	}
}
