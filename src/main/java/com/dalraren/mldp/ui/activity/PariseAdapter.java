/*
 * Shows the winner entries of TraderTrendBean as a list, one title per row. Tapping either the
 * row's button or its layout builds a PariseBean from that entry and opens PariseDetailActivity
 * with it. Rows are recycled through a ViewHolderPraise kept in the view tag. The adapter reads
 * the list it was given on every call, so appending to that same list and calling
 * notifyDataSetChanged shows the new rows.
 */
package com.dalraren.mldp.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalraren.mldp.R;

import java.util.ArrayList;

public class PariseAdapter extends BaseAdapter {
	private ArrayList<TraderTrendBean.WinerBean> list;
	private Context context;
	
	/**
	 * Keeps the caller's list by reference, not a copy, so entries that TraderFragment later
	 * appends to it appear after notifyDataSetChanged.
	 */
	public PariseAdapter(ArrayList<TraderTrendBean.WinerBean> leafData, Context context) {
		list = leafData;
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
		ViewHolderPraise holder;
        // A null convertView means there is no recycled row, so the layout is inflated once and
        // its views are cached in the tag; otherwise the cached holder is reused.
        if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_trader_item_parise_item, null);
			holder = new ViewHolderPraise();
			holder.tvTile = (TextView) convertView
					.findViewById(R.id.trader_item_parise_detail_context_tv);
			holder.btnDetail = (Button) convertView
					.findViewById(R.id.trader_item_parise_detail_btn);
			holder.linear = (RelativeLayout) convertView
					.findViewById(R.id.trader_item_parise_detail_linear);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderPraise) convertView.getTag();
		}
        holder.tvTile.setText(list.get(position).title);
        holder.btnDetail.setId(position);
        // A new listener is attached on every bind, so a recycled row always opens the entry for
        // its current position.
        holder.btnDetail.setOnClickListener(onclickItem(position));
        holder.linear.setOnClickListener(onclickItem(position));
		return convertView;
	}
	
	private class ViewHolderPraise {
		private TextView tvTile;
		private RelativeLayout linear;
		private Button btnDetail;
	}
	
	private View.OnClickListener onclickItem(final int index) {
        return new View.OnClickListener() {
            public void onClick(View v) {
            	// Copies only the four winner-name arrays and the four prize strings; the title
            	// and the other fields are not carried over.
            	PariseBean pariseBean = new PariseBean();
            	pariseBean.context1 = list.get(index).context1;
            	pariseBean.context2 = list.get(index).context2;
            	pariseBean.context3 = list.get(index).context3;
            	pariseBean.context4 = list.get(index).context4;
            	pariseBean.prize1 = list.get(index).prize1;
            	pariseBean.prize2 = list.get(index).prize2;
            	pariseBean.prize3 = list.get(index).prize3;
            	pariseBean.prize4 = list.get(index).prize4;
            	PariseDetailActivity.startPariseActivity(context, pariseBean);
            }
        };
    }
}
