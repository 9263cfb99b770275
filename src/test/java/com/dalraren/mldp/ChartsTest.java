/*
 * Checks the ranking screen opened from the main screen's charts button. It covers the area chart
 * and the nationwide chart, each shown in one content frame as a header row with the top three and
 * then ranked rows. chartOf waits until the shown chart's header holds a given text. chartList
 * finds the list anywhere below a view, and rankIcon reads which drawable a row's rank image was
 * built from. Server changes made through serverCall have to land before the screen fetches the
 * chart, or before its timed reload.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalraren.mldp.bean.CommentInfoBean;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.simple.SimpleCommentAcitivity;
import com.dalraren.mldp.ui.thecharts.ThechartAdapter;
import com.dalraren.mldp.ui.thecharts.ThechartsActivity;
import com.google.gson.Gson;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;

public class ChartsTest extends AppTestCase {

    @Test
    public void areaChartRanksTheCityAndARowOpensItsComment() {
        ThechartsActivity charts = openCharts(mainScreen("1"));
        ListView list = chartOf(charts, "吃货老李");
        ListAdapter rows = list.getAdapter();
        assertEquals(1 + 9, rows.getCount()); // the top three's header + the other Chengdu comments
        String top = texts(rows.getView(0, null, list));
        // The header's text is its children's texts joined in order, so the three ranked entries
        // appear first, second and third, each with its name, comment text and numbers.
        assertTrue(top, top.startsWith("第一名 川妹子 鸭肠很新鲜，服务员很热情，下次还来！ 1 30+20 第二名 麻辣小王 "));
        assertTrue(top, top.endsWith("第三名 吃货老李 小龙坎的牛油锅底太香了，就是人太多。 1 21+5"));
        View first = rows.getView(1, null, list);
        assertEquals("麻辣小王 麻婆豆腐麻得过瘾，米饭多吃了两碗。 回复 0 指数 18", texts(first));
        // Rank icons count from 1 again after the header, so the first row below the top three
        // shows ranking_1 and the ninth row ranking_9.
        assertEquals(R.drawable.ranking_1, rankIcon(first));
        View last = rows.getView(9, null, list);
        assertEquals("火锅达人 大龙燚辣度可以选，微辣已经够我受的了。 回复 0 指数 9", texts(last));
        assertEquals(R.drawable.ranking_9, rankIcon(last));

        // A row click starts the single-comment screen and passes that row's comment id under
        // simple_comment_id_key.
        first.performClick();
        Intent opened = shadowOf(charts).getNextStartedActivity();
        assertEquals(SimpleCommentAcitivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1002", opened.getStringExtra("simple_comment_id_key"));
    }

    @Test
    public void nationwideTabShowsItsChartInsideTheFrameAndBack() {
        ThechartsActivity charts = openCharts(mainScreen("1"));
        // Waiting for the area chart first makes the tab switch act on a loaded chart.
        chartOf(charts, "吃货老李");
        charts.findViewById(R.id.thecharts_all_btn).performClick();
        ListView list = chartOf(charts, "山城棒棒");
        // The nationwide chart has 12 rows under its header against 9 for the area, so the count
        // also tells the two charts apart.
        assertEquals(1 + 12, list.getAdapter().getCount());
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("吃货老李 小龙坎的牛油锅底太香了，就是人太多。 回复 1 指数 21", texts(first));
        assertEquals(R.drawable.ranking_1, rankIcon(first));

        // Switching back shows the area chart again in the same frame, and chartOf asserts that
        // the frame still has a single child.
        charts.findViewById(R.id.thecharts_area_btn).performClick();
        assertEquals(1 + 9, chartOf(charts, "吃货老李").getAdapter().getCount());
    }

    @Test
    public void leadersAloneShowTheirHeaderAndRowsAfterTheTwentiethNoRank() throws Exception {
        placeDevice(29.563, 106.551); // Chongqing, where each of the three comments now bought index
        // Both purchases have to reach the server before openCharts, because the chart is fetched
        // when the screen loads.
        serverCall("comment!convertMlzs.action?commentId=1014&commentPlusMlzs=1");
        serverCall("comment!convertMlzs.action?commentId=1015&commentPlusMlzs=1");
        ThechartsActivity charts = openCharts(mainScreen("1"));
        ListView list = chartOf(charts, "山城棒棒");
        assertEquals(1, list.getAdapter().getCount()); // the top three's header alone

        // Twenty-one rows are enough to reach past position 20. Each row carries only an id and an
        // author whose head picture address is built from the test server's base address.
        ArrayList<CommentInfoBean> rows = new ArrayList<>();
        for (int i = 1; i <= 21; i++) {
            rows.add(new Gson().fromJson("{\"commentId\":\"" + i + "\",\"commentUserSimpleInfo\":{\"userId\":\"2\","
                    + "\"userName\":\"川妹子\",\"userHead\":\"" + SERVER.baseUri().replace("service/", "pic/head2.jpg") + "\"}}", CommentInfoBean.class));
        }
        // The adapter is built directly with the screen as its context, so these rows never come
        // from the server.
        ThechartAdapter twentyOne = new ThechartAdapter(charts, rows);
        View row = twentyOne.getView(19, null, list);
        assertEquals(R.drawable.ranking_20, rankIcon(row));
        // Passing the previous row as the recycled view checks that the 21st row's rank image is
        // cleared rather than keeping ranking_20.
        row = twentyOne.getView(20, row, list);
        assertNull(((ImageView) row.findViewById(R.id.thechart_item_rank_number_iv)).getDrawable());
    }

    @Test
    public void emptyAreaChartAsksForTheFirstComment() {
        placeDevice(34.26, 108.94); // Xi'an: nobody has commented there yet
        ThechartsActivity charts = openCharts(mainScreen("1"));
        // The toast is polled because the chart is loaded asynchronously.
        waitUntil("the empty chart's toast", () -> "你所在的城市还没有人进入排行榜,快去发表评论吧！".equals(latestToast()));
        // With no comments, the frame's list gets neither an adapter nor a header.
        ListView list = chartList(charts.findViewById(R.id.thecharts_content_frame));
        assertNull(list.getAdapter());
        assertEquals(0, list.getHeaderViewsCount());
    }

    @Test
    public void areaChartReloadsAfterTwoMinutesAndIsKeptForTheNextVisit() throws Exception {
        MainActivity main = mainScreen("1");
        ThechartsActivity charts = openCharts(main);
        chartOf(charts, "吃货老李");
        assertTrue(serverCall("comment!convertMlzs.action?commentId=1002&commentPlusMlzs=40").contains("\"0000\"")); // now 18+40
        // Moving the main looper's clock on two minutes runs the timed reload. The reload picks up
        // the 40 points just added and moves comment 1002 into first place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        String top = texts(chartOf(charts, "麻辣小王 麻婆豆腐").getAdapter().getView(0, null, null));
        assertTrue(top, top.startsWith("第一名 麻辣小王 麻婆豆腐麻得过瘾，米饭多吃了两碗。 0 18+40 第二名 川妹子 "));
        // Back finishes the screen, so the next visit has to build a new one.
        charts.onBackPressed();
        assertTrue(charts.isFinishing());

        // With the server unreachable, the next visit's fetch fails with the data-error toast. The
        // list still shows the chart kept from the last successful load, in the order after the
        // reload.
        offline();
        charts = openCharts(main);
        waitUntil("the failed reload", () -> "抱歉，数据异常！".equals(latestToast()));
        ListView kept = chartList(charts.findViewById(R.id.thecharts_content_frame));
        assertTrue(texts(kept.getAdapter().getView(0, null, kept)).startsWith("第一名 麻辣小王 麻婆豆腐"));
        assertEquals(1 + 9, kept.getAdapter().getCount());
    }

    /**
     * Taps the charts button and returns the screen that the tap started.
     */
    private ThechartsActivity openCharts(MainActivity main) {
        main.findViewById(R.id.main_thecharts_iv).performClick();
        return next(main, ThechartsActivity.class);
    }

    /** The chart shown in the content frame, once its header holds the given text. */
    private ListView chartOf(ThechartsActivity charts, String inHeader) {
        ViewGroup frame = charts.findViewById(R.id.thecharts_content_frame);
        // Polls because the chart arrives asynchronously. The header is adapter position 0, so its
        // text identifies which chart, and which version of its data, is shown.
        waitUntil("a chart with " + inHeader, () -> {
            ListView l = chartList(frame);
            return l != null && l.getAdapter() != null && texts(l.getAdapter().getView(0, null, l)).contains(inHeader);
        });
        // One child in the frame means switching tabs replaces the chart instead of stacking a
        // second one.
        assertEquals(1, frame.getChildCount());
        ListView list = chartList(frame);
        assertSame(frame, ((View) list.getParent()).getParent()); // in the frame, through the fragment's wrapper
        return list;
    }

    /**
     * Depth-first search that returns the first ListView at or below v, or null if there is none.
     * The loop condition also stops at once when v is not a ViewGroup.
     */
    private static ListView chartList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = chartList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Reads, through the Robolectric shadow, the resource id the row's rank drawable was created
     * from. A row with no drawable cannot be read this way, which is why the 21st row is checked
     * with assertNull.
     */
    private static int rankIcon(View row) {
        ImageView iv = row.findViewById(R.id.thechart_item_rank_number_iv);
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

}
