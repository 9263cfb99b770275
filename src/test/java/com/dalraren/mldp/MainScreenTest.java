/*
 * Exercises the main screen: the nearby list with paging, its kept copy and pull-to-refresh,
 * keyword search, news badges, the side drawer and bottom buttons, the double-back exit, and a
 * refreshing list built in code. The list's counts include one header at position 0 and one footer
 * at the end. So 22 items mean 20 restaurants, and footerText reads the last item. controllerOf
 * builds the main screen from the intent that launch() starts, so tests can pause and resume it to
 * force new fetches. search uses one button twice, setting the field's text between the two taps.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.bean.RestaurantInfoBean;
import com.dalraren.mldp.ui.activity.ActivityActivity;
import com.dalraren.mldp.ui.log.LogActivity;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.oneself.MySelfeActivity;
import com.dalraren.mldp.ui.personal.PersonalActivity;
import com.dalraren.mldp.ui.publish.PublishCommentActivity;
import com.dalraren.mldp.ui.restraurant.RestraurantAcitivity;
import com.dalraren.mldp.ui.setting.OpinionFeedbackactivity;
import com.dalraren.mldp.ui.setting.SettingActivity;
import com.dalraren.mldp.ui.thecharts.ThechartsActivity;
import com.dalraren.mldp.view.RefreshListview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainScreenTest extends AppTestCase {

    @Test
    public void nearbyListPagesToTheEndAndRowsOpenTheRestaurantAndComment() {
        MainActivity main = mainScreen("1");
        ListView list = poiList(main);
        // Row 1 is the first restaurant after the header. Distances below a kilometre show in
        // metres and longer ones in km with one decimal.
        waitUntil("nearby list", () -> list.getCount() == 22);
        assertRow(list, 1, "老码头火锅", "成都市人民南路二段18号", "120m", "1");
        assertRow(list, 7, "夫妻肺片", "成都市总府路23号", "1.2km", "0");
        // getChildAt counts only visible children, so the list position is offset by the first
        // visible position. The publish screen receives that row's restaurant under
        // restaurant_info_key.
        tap(list.getChildAt(3 - list.getFirstVisiblePosition()), "我要说");
        Intent say = shadowOf(main).getNextStartedActivity();
        assertEquals(PublishCommentActivity.class.getName(), say.getComponent().getClassName());
        assertEquals("103", ((RestaurantInfoBean) say.getSerializableExtra("restaurant_info_key")).restaurantId);

        // Dragging up at the end loads 11 more items, to 33. A second drag finds nothing more, so
        // the footer text and a toast say so.
        drag(list, true);
        waitUntil("page 2", () -> list.getCount() == 33);
        assertEquals("洞子火锅", rowText(list, 31, R.id.poi_item_name_tv));
        drag(list, true);
        assertEquals("没有更多了", footerText(list));
        assertEquals("没有更多数据!", latestToast());

        // The restaurant screen receives its restaurant under restraurant_key, a different key
        // from the publish screen's.
        row(list, 2).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RestraurantAcitivity.class.getName(), open.getComponent().getClassName());
        assertEquals("102", ((RestaurantInfoBean) open.getSerializableExtra("restraurant_key")).restaurantId);
    }

    @Test
    public void keptListShowsAtOnceOnNextStartAndPullingDownRefreshesIt() {
        // The first main screen loads two pages, so the kept list holds 33 items.
        ListView first = poiList(mainScreen("1"));
        waitUntil("nearby list", () -> first.getCount() == 22);
        drag(first, true);
        waitUntil("page 2", () -> first.getCount() == 33);

        // A second main screen shows all 33 items at once, before any fetch. Pulling down then
        // reloads page one alone, back to 22.
        ListView list = poiList(mainScreen("1"));
        assertEquals(33, list.getCount());
        drag(list, false);
        waitUntil("refreshed list", () -> list.getCount() == 22);
        assertEquals("老码头火锅", rowText(list, 1, R.id.poi_item_name_tv));
    }

    @Test
    public void offlineFirstStartSaysSoAndLeavesNoFooter() {
        offline();
        ListView list = poiList(mainScreen("1"));
        waitUntil("network message", () -> ShadowToast.showedToast("网络不给力"));
        // A count of 0 means neither header nor footer is in the list after the failed first load.
        assertEquals(0, list.getCount());
    }

    @Test
    public void searchShowsOnlyMatchesAndLoadMoreKeepsTheKeyword() {
        MainActivity main = mainScreen("1");
        ListView list = poiList(main);
        waitUntil("nearby list", () -> list.getCount() == 22);
        EditText field = main.findViewById(R.id.main_tile_et);
        View title = main.findViewById(R.id.main_tile_tv);

        // The loading dialog present before the empty search is still the latest one after it, so
        // an empty keyword only closes the field and sends nothing.
        Dialog loading = ShadowDialog.getLatestDialog();
        search(main, "");
        assertEquals(View.GONE, field.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertSame(loading, ShadowDialog.getLatestDialog());

        // An unknown keyword leaves the current list in place and shows a toast.
        search(main, "不存在的店");
        waitUntil("empty answer", () -> "抱歉，未找到附近的商家!".equals(latestToast()));
        assertEquals("老码头火锅", rowText(list, 1, R.id.poi_item_name_tv));

        // Page 2 of the keyword search keeps the keyword: all 27 rows, 29 counting header and
        // footer, have a Chengdu address.
        search(main, "成都");
        waitUntil("search answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        drag(list, true);
        waitUntil("search page 2", () -> list.getCount() == 29);
        for (int i = 1; i <= 27; i++) {
            assertTrue(rowText(list, i, R.id.poi_item_address_tv).startsWith("成都市"));
        }

        // This keyword finishes the screen and starts a new MainActivity that shows 5 matching
        // rows.
        search(main, "火锅");
        waitUntil("restart", main::isFinishing);
        ListView shown = poiList(next(main, MainActivity.class));
        assertEquals(5 + 2, shown.getCount());
        for (int i = 1; i <= 5; i++) {
            assertTrue(rowText(shown, i, R.id.poi_item_name_tv).contains("火锅"));
        }
    }

    @Test
    public void newsCountsShowOnTheBadgesCappedAndHideAtZero() throws Exception {
        // A controller is used so that pause and resume can make the screen fetch the counts
        // again.
        ActivityController<MainActivity> controller = controllerOf("1");
        MainActivity main = controller.get();
        TextView badge = main.findViewById(R.id.main_activity_number_tv);
        TextView dot = main.findViewById(R.id.main_log_number_tv);
        waitUntil("counts", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, dot.getVisibility());

        // The 3 existing news items plus 18 new comments by user 2 make 21, and the badge shows
        // 20.
        for (int i = 0; i < 18; i++) {
            serverCall("comment!save.action?commentUser.userId=2&commentRestaurantId=101&commentContext=" + i);
        }
        controller.pause().resume();
        waitUntil("capped count", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("20", badge.getText().toString());

        // After these two server calls for user 1, the next resume hides the log dot and the
        // badge, both as INVISIBLE.
        serverCall("news!userNews.action?userId=1");
        serverCall("news!recodeNews.action?userId=1");
        controller.pause().resume();
        waitUntil("log dot hidden", () -> dot.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void drawerOpensWithItsRowsAndRowsAndBottomButtonsOpenTheirScreens() {
        MainActivity main = mainScreen("1");
        ListView drawer = main.findViewById(R.id.main_more_listview);
        tap(main, "菜单");
        // The drawer opens to 80% of ApplicationMLDP.screenWidth and closes to width 0.
        int open = (int) (ApplicationMLDP.screenWidth * 0.8);
        waitUntil("drawer open", () -> drawer.getLayoutParams().width == open);
        String[] names = {"返回首页", "麻辣小王", "设置", "意见反馈", "退出"};
        // Row 1 shows the user's own head, loaded as a bitmap with no resource id, so its entry
        // here is never compared.
        int[] icons = {R.drawable.home_icon, 0, R.drawable.more_icon_setting, R.drawable.more_icon_feedback, R.drawable.more_icon_exit};
        for (int i = 0; i < 5; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.setting_item_name_tv)).getText().toString());
            View icon = row.findViewById(R.id.setting_item_icon_iv);
            if (i == 1) {
                waitUntil("own head", () -> icon.getBackground() instanceof BitmapDrawable);
            } else {
                assertEquals(icons[i], shadowOf(icon.getBackground()).getCreatedFromResId());
            }
        }
        tap(main, "菜单");
        waitUntil("drawer closed", () -> drawer.getLayoutParams().width == 0);

        // Drawer rows 1 to 3 open the profile, settings and feedback screens, in that order.
        Class<?>[] screens = {PersonalActivity.class, SettingActivity.class, OpinionFeedbackactivity.class};
        for (int i = 1; i <= 3; i++) {
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            assertEquals(screens[i - 1].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        int[] buttons = {R.id.main_activity_iv, R.id.main_thecharts_iv, R.id.main_log_iv, R.id.main_onself_iv};
        screens = new Class<?>[] {ActivityActivity.class, ThechartsActivity.class, LogActivity.class, MySelfeActivity.class};
        for (int i = 0; i < 4; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The last drawer row finishes the main screen.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnceWarnsAndTwiceWithinTwoSecondsClosesEveryScreen() {
        MainActivity main = mainScreen("1");
        back(main);
        assertEquals("再按一次退出!", latestToast());
        // 2.1 seconds is past the two-second window, so the second back only warns again. The
        // third back follows at once and closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        back(main);
        assertEquals("再按一次退出!", latestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
        // A false return means the activity leaves volume up unhandled.
        assertFalse("the volume key stays the system's",
                main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void refreshingListMadeInCodeTakesATouch() {
        // Built from a context alone rather than inflated from a layout. A tap must still work,
        // and the list must keep its one header and one footer.
        RefreshListview list = new RefreshListview(mainScreen("1"));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
    }

    /**
     * Signs the user in and fails unless launch() then starts MainActivity.
     */
    private static ActivityController<MainActivity> controllerOf(String userId) {
        signedIn(userId);
        Intent intent = shadowOf(launch()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static ListView poiList(Activity main) {
        return main.findViewById(R.id.main_poi_listviews);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void assertRow(ListView list, int position, String... texts) {
        int[] ids = {R.id.poi_item_name_tv, R.id.poi_item_address_tv, R.id.poi_item_distance_tv, R.id.poi_item__number_tv};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], rowText(list, position, ids[i]));
        }
    }

    private static String footerText(ListView list) {
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        return ((TextView) footer.findViewById(R.id.foot_context_tv)).getText().toString();
    }

    /** Taps the search button, types the keyword into the opened field and taps the button again. */
    private static void search(MainActivity main, String keyword) {
        EditText field = main.findViewById(R.id.main_tile_et);
        // The search button is child 3 of the field's parent. The first tap opens the field and
        // the second submits the keyword, and idling runs what the submit posts to the main
        // looper.
        View button = ((ViewGroup) field.getParent()).getChildAt(3);
        button.performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText(keyword);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(Activity activity) {
        // Sends a full press, down then up, and runs what it posts on the main looper before the
        // caller checks toasts or finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
