/*
 * Checks the restaurant detail screen reached from the main list: its header fields, the split of
 * comments into those by followed users and those by others, the say button's hand-off to the
 * publish screen, and the answer the screen keeps for restaurant 101 and shows on the next visit
 * before the network replies. A kept answer can also be planted ahead of time through SaveData.
 * Opening the screen without a restaurant must show an error toast rather than crash.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalraren.mldp.http.JsonUtil;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.publish.PublishCommentActivity;
import com.dalraren.mldp.ui.restraurant.RestraurantAcitivity;
import com.dalraren.mldp.ui.restraurant.RestraurantResoultBean;
import com.dalraren.mldp.utils.SaveData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RestaurantDetailTest extends AppTestCase {

    @Test
    public void mainListRowOpensRestaurantWithFriendsAndOthersComments() {
        MainActivity main = mainScreen("2"); // follows user 1, who wrote the comment on restaurant 101
        waitUntil("the restaurants nearby", () -> !ApplicationMLDP.poiList.isEmpty());
        ListView poi = main.findViewById(R.id.main_poi_listviews);
        // getView builds the row at adapter position 1 directly, so the click does not depend on
        // which rows the list has laid out.
        poi.getAdapter().getView(1, null, poi).performClick(); // the nearest row, under the list header
        // Peeks rather than takes the intent, so next can still consume it and the same intent can
        // reopen the screen at the end.
        Intent open = shadowOf(main).peekNextStartedActivity();
        RestraurantAcitivity detail = next(main, RestraurantAcitivity.class);
        waitUntil("the comments", () -> text(detail, R.id.restraurant_friend_count_tv).length() > 0);

        assertEquals("老码头火锅", text(detail, R.id.restraurant_name_tv));
        assertEquals("028-85550101", text(detail, R.id.restraurant_phone_tv));
        assertEquals("成都市人民南路二段18号", text(detail, R.id.restraurant_address_tv));
        assertEquals("1", text(detail, R.id.restraurant_say_number_tv));
        // The one comment counts as a friend's because its author, user 1, is followed by user 2,
        // which leaves none for others.
        assertEquals("1", text(detail, R.id.restraurant_friend_count_tv));
        assertEquals("0", text(detail, R.id.restraurant_stranger_count_tv));
        ListView comments = detail.findViewById(R.id.restraurant_listview_lv);
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("麻辣小王", text(row, R.id.item_comment_name_tv));
        assertEquals("LV3", text(row, R.id.item_comment_level_tv));
        assertEquals("12月10", text(row, R.id.item_comment_date_y_m_d_tv)); // 2024-12-10 19:20
        assertEquals("19:20", text(row, R.id.item_comment_minute_tv));
        assertEquals("锅底够辣，毛肚七上八下刚刚好，就是排队太久。", text(row, R.id.item_comment_context_tv));
        assertEquals("25", text(row, R.id.item_comment_zhishu_iv));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_comment_img_iv).getVisibility());
        // Switching to the others' tab swaps the list to that group, which is empty here.
        detail.findViewById(R.id.restraurant_stranger_linear).performClick();
        assertEquals(0, comments.getAdapter().getCount());

        detail.findViewById(R.id.restraurant_say_btn).performClick();
        PublishCommentActivity publish = next(detail, PublishCommentActivity.class);
        assertEquals("老码头火锅", text(publish, R.id.publish_name_tv));

        detail.findViewById(R.id.restraurant_back_iv).performClick();
        assertTrue(detail.isFinishing());

        // the next visit shows the kept answer at once, before the main thread takes any network answer
        RestraurantAcitivity again = Robolectric.buildActivity(RestraurantAcitivity.class, open).create().get();
        assertEquals("1", text(again, R.id.restraurant_friend_count_tv));
    }

    @Test
    public void keptAnswerWithOnlyOthersCommentsShowsNoFriends() {
        // The kept answer has an others group with an empty leafData list and no friends group at
        // all, so the screen must count the missing group as zero.
        RestraurantResoultBean kept = JsonUtil.getObjFromeJSONObject(
                "{\"code\":\"0000\",\"plusObj\":{\"other\":{\"leafData\":[]}}}", RestraurantResoultBean.class);
        SaveData.saveObjNumber(kept, "restraurant_data", "101", 50); // an earlier answer without friends' comments
        MainActivity main = mainScreen("2");
        waitUntil("the restaurants nearby", () -> !ApplicationMLDP.poiList.isEmpty());
        ListView poi = main.findViewById(R.id.main_poi_listviews);
        poi.getAdapter().getView(1, null, poi).performClick();
        RestraurantAcitivity detail = Robolectric.buildActivity(RestraurantAcitivity.class,
                shadowOf(main).getNextStartedActivity()).create().get(); // before the network answer
        assertEquals("0", text(detail, R.id.restraurant_friend_count_tv));
        assertEquals("0", text(detail, R.id.restraurant_stranger_count_tv));
    }

    @Test
    public void sayWithoutRestaurantShowsDataErrorInsteadOfCrashing() {
        signedIn("2");
        // Built with no intent extras, so the screen has no restaurant to show.
        RestraurantAcitivity detail = Robolectric.buildActivity(RestraurantAcitivity.class).setup().get();
        assertEquals("抱歉，数据异常！", latestToast());
        detail.findViewById(R.id.restraurant_say_btn).performClick();
        PublishCommentActivity publish = next(detail, PublishCommentActivity.class);
        assertEquals("抱歉，数据异常！", latestToast());
        // The publish screen opened this way repeats the toast and leaves the name empty.
        assertEquals("", text(publish, R.id.publish_name_tv));
    }
}
