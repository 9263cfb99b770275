/*
 * Robolectric tests of ActivityActivity's three tabs (friends feed, square, trader activities)
 * against the backend that AppTestCase starts. They cover paging by dragging the list, refreshing,
 * what a reopened screen still shows offline, and where rows lead. Each test opens the screen
 * through open(), and waits on background answers with AppTestCase's helpers.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalraren.mldp.bean.RestaurantInfoBean;
import com.dalraren.mldp.ui.activity.ActivityActivity;
import com.dalraren.mldp.ui.activity.PariseDetailActivity;
import com.dalraren.mldp.ui.activity.TraderDetailActivity;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.publish.PublishCommentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ActivityScreenTest extends AppTestCase {

    @Test
    public void friendsFeedPagesCommentsOfFollowedUsersRefreshesAndIsKept() throws Exception {
        for (int i = 1; i <= 5; i++) { // user 1 follows users 2 and 3, who now have 12 comments
            // Posts five comments as user 2 straight to the server, so they are the newest when
            // the screen opens.
            serverCall("comment!save.action?commentUser.userId=2&commentRestaurantId=101&commentContext=" + i);
        }
        ActivityController<ActivityActivity> first = open("1");
        ListView list = first.get().findViewById(R.id.activity_listview);
        // The count includes the list's refresh header and load-more footer, so a first page of
        // ten comments reads 1 + 10 + 1.
        waitUntil("page 1", () -> list.getCount() == 1 + 10 + 1);
        // Row 1 holds text 5, the last one posted, so the feed is newest first.
        assertTrue(texts(row(list, 1)).startsWith("川妹子 LV4 指数 10") && texts(row(list, 1)).endsWith(" 5 赞 踩 回复"));
        // Row 6, after the five new comments, shows the full layout: name, grade, index, date and
        // time, text and buttons.
        assertEquals("川妹子 LV4 指数 10 12月18 17:40 跷脚牛肉汤鲜，杂碎很多。 赞 踩 回复", texts(row(list, 6)));
        drag(list, true);
        // Dragging up at the end loads page 2, adding the remaining two of the 12.
        waitUntil("page 2", () -> list.getCount() == 1 + 12 + 1);
        assertTrue(texts(row(list, 12)).contains("鸭肠很新鲜"));
        serverCall("comment!save.action?commentUser.userId=3&commentRestaurantId=101&commentContext=new");
        drag(list, false);
        // Pull-down refresh replaces both pages with a fresh first page of ten, led by the comment
        // just posted as user 3.
        waitUntil("refreshed", () -> list.getCount() == 1 + 10 + 1 && texts(row(list, 1)).contains(" new "));
        first.get().onclickActivityBack(null);
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        offline();
        // Offline, a reopened screen still shows the page from the earlier visit.
        ListView kept = open("1").get().findViewById(R.id.activity_listview);
        assertEquals(1 + 10 + 1, kept.getCount());
        assertTrue(texts(row(kept, 1)).contains(" new "));
        ShadowToast.reset();
        drag(kept, false); // the refresh fails, and the header does not stay loading
        waitUntil("the failed refresh", () -> "下拉可刷新".equals(text(row(kept, 0), R.id.header_my_flush_tv)));
        assertTrue(ShadowToast.showedToast("没有可用的网络,请检查网络连接!"));
    }

    @Test
    public void withoutFriendsTheFeedPointsToTheSquare() {
        // User 7 follows nobody, so the first load answers with a hint toward the square instead
        // of rows.
        ListView list = open("7").get().findViewById(R.id.activity_listview);
        waitUntil("the answer", () -> "你还没有好友！去广场动态看看吧！".equals(latestToast()));
        // Subtracts header and footer views to count data rows.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void squareTabPagesEveryonesCommentsRefreshesIsKeptAndMarksItsTab() throws Exception {
        ActivityController<ActivityActivity> first = open("1");
        ActivityActivity screen = first.get();
        // Picking the square tab gives the friend button its plain left shape and the square
        // button its selected image.
        screen.findViewById(R.id.activity_gc_btn).performClick();
        assertEquals(R.drawable.item_selector_left, background(screen, R.id.activity_friend_btn));
        assertEquals(R.drawable.topbar_gc_2, background(screen, R.id.activity_gc_btn));
        waitUntil("the square", () -> list(screen) != null && list(screen).getCount() == 1 + 10 + 1);
        ListView list = list(screen);
        assertTrue(texts(row(list, 1)).contains("跷脚牛肉汤鲜"));
        drag(list, true);
        // Page 2 adds five, fewer than a full page of ten.
        waitUntil("page 2", () -> list.getCount() == 1 + 15 + 1);
        assertTrue(texts(row(list, 15)).contains("锅底够辣"));
        assertEquals(View.INVISIBLE, list.getAdapter().getView(16, null, list).getVisibility()); // fewer than six: the last page
        serverCall("comment!save.action?commentUser.userId=6&commentRestaurantId=202&commentContext=new");
        drag(list, false);
        // The refresh puts the comment just posted as user 6 first.
        waitUntil("refreshed", () -> list.getCount() == 1 + 10 + 1 && texts(row(list, 1)).startsWith("小面控 LV"));

        // Each tab click gives its own button the pressed shape and returns the square button to
        // its plain image.
        screen.findViewById(R.id.activity_trader_btn).performClick();
        assertEquals(R.drawable.topbar_gc_1, background(screen, R.id.activity_gc_btn));
        assertEquals(R.drawable.item_selector_right_press, background(screen, R.id.activity_trader_btn));
        screen.findViewById(R.id.activity_friend_btn).performClick();
        assertEquals(R.drawable.item_selector_left_press, background(screen, R.id.activity_friend_btn));
        first.pause().stop().destroy();

        offline();
        ActivityActivity again = open("1").get();
        again.findViewById(R.id.activity_gc_btn).performClick();
        waitUntil("the kept square", () -> list(again) != null && list(again).getCount() == 1 + 10 + 1);
        assertTrue(texts(row(list(again), 1)).startsWith("小面控 LV"));
    }

    @Test
    public void traderTabPagesActivitiesAndWinnersAndKeepsThem() {
        ActivityActivity screen = trader(open("1").get());
        ListView acts = screen.findViewById(R.id.trader_trends_activity_listview);
        ListView wins = screen.findViewById(R.id.trader_trends_praise_listview);
        waitUntil("page 1 of both", () -> acts.getAdapter() != null && wins.getAdapter() != null);
        // Page 1 holds four activities and four winner lists; each row reads title, then date
        // range.
        assertEquals(4, acts.getCount());
        assertEquals("烤鱼节 12月15-1月10", texts(row(acts, 0)));
        assertEquals("重庆小面品鉴会 12月8-12月28", texts(row(acts, 3)));
        assertEquals(4, wins.getCount());
        assertEquals("钟水饺试吃获奖名单 查看", texts(row(wins, 0)));

        // Keeps the current network info so it can be restored after going offline.
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        offline();
        screen.findViewById(R.id.trader_trends_activity_more_tv).performClick();
        waitUntil("the failed page", () -> "抱歉，数据异常！".equals(latestToast()));
        shadowOf(cm).setActiveNetworkInfo(network);
        screen.findViewById(R.id.trader_trends_activity_more_tv).performClick(); // page 2 again
        // With the network back, the same tap fetches page 2, adding two activities.
        waitUntil("page 2 of activities", () -> acts.getCount() == 6);
        assertEquals("冬至吃火锅，评论赢套餐 12月1-12月22", texts(row(acts, 5)));
        screen.findViewById(R.id.trader_trends_activity_more_tv).performClick();
        // A third page is refused with a no-more-data toast, asserted with no wait.
        assertEquals("没有更多数据!", latestToast());
        screen.findViewById(R.id.trader_trends_parise_more_tv).performClick();
        waitUntil("page 2 of winners", () -> wins.getCount() == 5);
        assertEquals("老码头火锅十一月活动获奖名单 查看", texts(row(wins, 4)));

        offline();
        ActivityActivity again = trader(open("1").get());
        // Reopened offline, the screen shows only the first pages, four rows each, not the six and
        // five loaded later.
        assertEquals(4, ((ListView) again.findViewById(R.id.trader_trends_activity_listview)).getCount());
        assertEquals(4, ((ListView) again.findViewById(R.id.trader_trends_praise_listview)).getCount());
    }

    @Test
    public void activityRowOpensItsPageAndItsRestaurantsCommentAndWinnerRowItsWinners() throws Exception {
        ActivityActivity screen = trader(open("1").get());
        ListView acts = screen.findViewById(R.id.trader_trends_activity_listview);
        ListView wins = screen.findViewById(R.id.trader_trends_praise_listview);
        waitUntil("page 1 of both", () -> acts.getAdapter() != null && wins.getAdapter() != null);

        // Tapping the image part of row 1 starts TraderDetailActivity, which is built from that
        // intent so its WebView can be checked.
        row(acts, 1).findViewById(R.id.trader_item_activity_detail_img_linear).performClick();
        ActivityController<TraderDetailActivity> page = Robolectric.buildActivity(TraderDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        WebView web = page.get().findViewById(R.id.trader_detail_main_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(SERVER.baseUri() + "commercial!activitiesPage.action?id=4", url);
        // Fetching the same URL directly confirms which activity the page describes.
        assertTrue(serverCall(url.substring(SERVER.baseUri().length())).contains("串串香吃到饱"));
        page.pause().stop().restart().start().resume(); // home key, then back to the app
        // After going to the background and back, the page stays open and its WebView is not
        // destroyed.
        assertFalse(page.get().isFinishing());
        assertFalse(shadowOf(web).wasDestroyCalled());

        // The other part of the row starts publishing a comment for restaurant 113, passed as a
        // serialized RestaurantInfoBean.
        row(acts, 1).findViewById(R.id.trader_item_activity_detail_linear).performClick();
        waitUntil("the restaurant", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent say = shadowOf(screen).getNextStartedActivity();
        assertEquals(PublishCommentActivity.class.getName(), say.getComponent().getClassName());
        assertEquals("113", ((RestaurantInfoBean) say.getSerializableExtra("restaurant_info_key")).restaurantId);

        row(wins, 0).findViewById(R.id.trader_item_parise_detail_linear).performClick(); // the button's id is its row's position
        ListView winners = next(screen, PariseDetailActivity.class).findViewById(R.id.parise_listview);
        // Winners of the first list in order, each row reading name, then prize.
        String[] expected = {"火锅达人 纪念筷子", "小面控 纪念筷子", "吃货老李 水饺一份", "麻辣小王 水饺五份", "川妹子 水饺十份"};
        assertEquals(expected.length, winners.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], texts(row(winners, i)));
        }
    }

    /**
     * Signs the user in, opens the main screen, taps its activity entry and builds the screen from
     * the intent that the tap started.
     */
    private static ActivityController<ActivityActivity> open(String userId) {
        MainActivity main = mainScreen(userId);
        main.findViewById(R.id.main_activity_iv).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityActivity.class, intent).setup();
    }

    /**
     * Switches to the trader tab and waits until its activity list is in the view tree.
     */
    private static ActivityActivity trader(ActivityActivity screen) {
        screen.findViewById(R.id.activity_trader_btn).performClick();
        waitUntil("the trader tab", () -> screen.findViewById(R.id.trader_trends_activity_listview) != null);
        return screen;
    }

    private static ListView list(ActivityActivity screen) {
        return screen.findViewById(R.id.activity_listview);
    }

    /**
     * Answers the drawable resource that the view's background was created from, so it can be
     * compared with R.drawable ids.
     */
    private static int background(ActivityActivity screen, int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
