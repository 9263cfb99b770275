/*
 * Tests the message log opened from the main screen: row order and text, each sender's sex icon
 * and head picture, and that tapping a row opens the comment it refers to. It also checks that
 * redeeming the prize on the first row is kept, so a reload shows it redeemed and not clickable.
 * The default time zone is set to Shanghai before each test and restored after, since the expected
 * times are written in that zone.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalraren.mldp.ui.log.LogActivity;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.simple.SimpleCommentAcitivity;
import com.dalraren.mldp.utils.ImgTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

public class NewsLogTest extends AppTestCase {
    /**
     * The zone in force before the test, kept so restoreZone can put it back and later tests are
     * unaffected.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void deviceInChina() { // the stand-in's hours and minutes are China's
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void logShowsMyRecordsNewestFirstAndARowOpensItsComment() {
        LogActivity log = openLog(mainScreen("1"));
        LinearLayout rows = log.findViewById(R.id.log_content_linear);
        // Six rows: three notices, then a dislike, a reply and a praise, newest first by their
        // dates.
        waitUntil("the log", () -> rows.getChildCount() == 6);
        // The prize row ends with its redeem button's word 兑换.
        assertEquals("中奖消息 12月16 15:00 恭喜您在“老码头火锅冬至吃火锅”活动中获得一等奖：双人火锅套餐一份 兑换",
                texts(rows.getChildAt(0)));
        assertEquals("系统消息 12月15 10:00 您的评论进入了成都吐槽榜前三名", texts(rows.getChildAt(1)));
        assertEquals("系统消息 12月12 09:00 恭喜您升级为麻辣小学生 LV2 ，继续加油吧！", texts(rows.getChildAt(2)));
        assertEquals("吃货老李 踩了您 你的麻辣币-1,你的指数-1 12月11 13:00", texts(rows.getChildAt(3)));
        // sex reads the drawable resource the row's icon was created from, boy for this sender.
        assertEquals(R.drawable.boy, sex(rows.getChildAt(3)));
        assertEquals("川妹子 回复了您 12月10 20:00", texts(rows.getChildAt(4)));
        View praise = rows.getChildAt(5);
        assertEquals("川妹子 赞了您 你的麻辣币+1,你的指数+1 12月10 19:40", texts(praise));
        assertEquals(R.drawable.girl, sex(praise));
        ImageView head = praise.findViewById(R.id.log_item_icon_iv);
        // The head view carries an ImgTag with the sender's id and picture address, used to load
        // the head.
        assertEquals("2", ((ImgTag) head.getTag()).userId);
        assertTrue(((ImgTag) head.getTag()).imgRealUri.endsWith("head2.jpg"));
        // The head loads in the background and becomes a BitmapDrawable background once done.
        waitUntil("the sender's head", () -> head.getBackground() instanceof BitmapDrawable);

        // Tapping the praise row starts the comment screen with that comment's id as an extra.
        praise.findViewById(R.id.log_item_linear).performClick();
        Intent opened = shadowOf(log).getNextStartedActivity();
        assertEquals(SimpleCommentAcitivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1001", opened.getStringExtra("simple_comment_id_key"));
    }

    @Test
    public void redeemedPrizeStaysRedeemedOnTheNextLoad() {
        MainActivity main = mainScreen("1");
        LogActivity log = openLog(main);
        LinearLayout rows = log.findViewById(R.id.log_content_linear);
        waitUntil("the log", () -> rows.getChildCount() == 6);
        Button redeem = rows.getChildAt(0).findViewById(R.id.log_winner_duihuan_btn);
        assertEquals("兑换", redeem.getText().toString());
        redeem.performClick();
        // After the server answers, the button reads 已兑换 and stops taking clicks.
        waitUntil("the prize redeemed", () -> "已兑换".equals(redeem.getText().toString()));
        assertFalse(redeem.isClickable());
        // Back finishes the log so it can be opened again from main.
        log.findViewById(R.id.log_back_iv).performClick();
        assertTrue(log.isFinishing());

        // the next load comes from the stand-in (the cached list still says 兑换)
        LinearLayout again = openLog(main).findViewById(R.id.log_content_linear);
        // Both conditions are waited for together, since rows may first appear with the older
        // state.
        waitUntil("the reloaded log", () -> again.getChildCount() == 6
                && "已兑换".equals(((Button) again.getChildAt(0).findViewById(R.id.log_winner_duihuan_btn)).getText().toString()));
        // A redeemed prize button has no click listener at all.
        assertFalse(again.getChildAt(0).findViewById(R.id.log_winner_duihuan_btn).hasOnClickListeners());
    }

    private static LogActivity openLog(MainActivity main) {
        // The log icon on main starts LogActivity, which next builds and returns.
        main.findViewById(R.id.main_log_iv).performClick();
        return next(main, LogActivity.class);
    }

    /**
     * Returns the drawable resource id the row's sex icon was built from, for comparison with
     * R.drawable values.
     */
    private static int sex(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.log_item_sex_iv)).getDrawable()).getCreatedFromResId();
    }

}
