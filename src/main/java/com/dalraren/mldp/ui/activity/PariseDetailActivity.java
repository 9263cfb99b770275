/*
 * Displays one prize announcement as a single list of winner-name and prize rows.
 * startPariseActivity puts a PariseBean into the intent under NAME_KEY. onCreate reads it back in
 * setupData, which flattens its four levels into DataBean rows for the inner PariseAdapter to
 * render. Inside this class that inner adapter shadows the package's top-level PariseAdapter,
 * which is why it is built with no arguments.
 */
package com.dalraren.mldp.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.ApplicationMLDP;
import com.dalraren.mldp.R;
import com.dalraren.mldp.utils.ShowToast;

import java.util.ArrayList;

public class PariseDetailActivity extends Activity {
	private ArrayList<DataBean> list;
	private ListView listview;
	private PariseBean pariseBean;
	/**
	 * Shared by startPariseActivity and setupData; both sides must use the same key, or the bean
	 * arrives as null.
	 */
	private static final String NAME_KEY = "context_key";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parise);
		ApplicationMLDP.addActivity(this);
		setupData();
	}
	
	private void setupData() {
		listview = (ListView) findViewById(R.id.parise_listview);
		Intent intent = getIntent();
		pariseBean = (PariseBean) intent.getSerializableExtra(NAME_KEY);
		// With no bean in the intent, a toast is shown and no adapter is set, so the list view
		// stays empty and the list field stays null.
		if (pariseBean != null) {
			// Flatten the winners of each prize level, from level 4 down to level 1
			list = new ArrayList<DataBean>();
			// Example: context4 {A, B} and context3 {C} give the rows A/prize4, B/prize4 and
			// C/prize3, followed by the level 2 names and then the level 1 names.
			for(String name : pariseBean.context4) {
				DataBean db = new DataBean();
				db.name = name;
				db.content = pariseBean.prize4;
				list.add(db);
			}
			for(String name : pariseBean.context3) {
				DataBean db = new DataBean();
				db.name = name;
				db.content = pariseBean.prize3;
				list.add(db);
			}
			for(String name : pariseBean.context2) {
				DataBean db = new DataBean();
				db.name = name;
				db.content = pariseBean.prize2;
				list.add(db);
			}
			for(String name : pariseBean.context1) {
				DataBean db = new DataBean();
				db.name = name;
				db.content = pariseBean.prize1;
				list.add(db);
			}
			listview.setAdapter(new PariseAdapter());
		} else {
			ShowToast.showException(this);
		}
	}

	/**
	 * Handles only the back image; any other view id does nothing.
	 */
	public void onclickBackItem(View v) {
		switch (v.getId()) {
		case R.id.parise_back_iv:
			ApplicationMLDP.removeActivity(this);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds exactly the intent that setupData expects, with the bean stored under NAME_KEY in the
	 * extras.
	 */
	public static void startPariseActivity(Context context, PariseBean pariseBean) {
		Intent intent = new Intent(context, PariseDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(NAME_KEY, pariseBean);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	private class PariseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the outer activity's list, which is assigned only when a bean arrived; this
			// adapter is also set only in that case.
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
			ViewHolderParise holder;
	        if (convertView == null) {
	            holder = new ViewHolderParise();
	            convertView = LayoutInflater.from(PariseDetailActivity.this).inflate(R.layout.view_item_parise, null);
	            holder.tvName = (TextView) convertView.findViewById(R.id.parise_item_name_tv);
	            holder.tvType = (TextView) convertView.findViewById(R.id.parise_item_type_tv);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolderParise) convertView.getTag();
	        }
	        holder.tvName.setText(list.get(position).name);
	        holder.tvType.setText(list.get(position).content);
			return convertView;
		}
	}
	
	private class ViewHolderParise {
		public TextView tvName;
		public TextView tvType;
	}
	
	private class DataBean {
		public String name;
		public String content;
	}
}
