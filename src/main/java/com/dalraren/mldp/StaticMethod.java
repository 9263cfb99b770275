/*
 * Shared formatting for server values shown in lists (dates, hh:mm times, user grades), plus a
 * helper that stretches a ListView to its full content height for use inside a ScrollView.
 */
package com.dalraren.mldp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalraren.mldp.view.RefreshListview;

/**
 * 公用的格式化和界面方法
 */
public class StaticMethod {
	/** 用户等级名称，第1级起 **/
	public static final String[] GRADES = { "初出茅庐", "麻辣小学生", "麻辣初中生",
			"麻辣高中生", "麻辣大学生", "麻辣硕士生", "麻辣博士生" };

	/** 毫秒时间显示为 今天/昨天/前天/几月几 **/
	public static String getDataForma(String time) {
		// time must be a decimal millisecond count; anything else makes parseLong throw
		// NumberFormatException.
		return RefreshListview.getDataForma(Long.parseLong(time));
	}

	/** 时分显示为 hh:mm **/
	public static String getDataMinute(String hours, String minutes) {
		// Zero-pads both parts: hours "9" and minutes "5" give "09:05".
		return String.format("%02d:%02d", Integer.parseInt(hours),
				Integer.parseInt(minutes));
	}

	/** 等级显示为 LV+等级 **/
	public static String getGrade(int grade) {
		return "LV" + grade;
	}

	/** 等级名称显示为它的等级 **/
	public static String getGradeString(String gradeName) {
		for (int i = 0; i < GRADES.length; i++) {
			if (GRADES[i].equals(gradeName)) {
				// Levels start at 1, so index 1 (麻辣小学生) becomes LV2; a name not in GRADES comes
				// back unchanged.
				return getGrade(i + 1);
			}
		}
		return gradeName;
	}

	/** 按所有子项的高度设置ListView的高度（放在ScrollView里时用） **/
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each freshly built row reports its
			// natural height.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider per gap: three 100 px rows with 2 px dividers give 304.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
