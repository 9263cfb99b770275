/*
 * Drives the comment screens reached from the activity feed: a comment's detail with its replies
 * and restaurant, praise and tread on the detail and on feed rows, posting replies, and the
 * zoomable photo viewer. Helpers open the feed for a user, find a feed row by its comment text,
 * start the detail the row asks for, and read the newest row of a user's log. text joins several
 * text views with "|" so that one assertion covers many fields. drawn captures what the photo view
 * hands to Canvas.drawBitmap, and scale turns that into screen pixels per picture pixel. The zoom
 * and drag checks are measured this way. Server state is read and changed through SERVER and
 * serverCall alongside the UI.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dalraren.mldp.R.id.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.ui.activity.ActivityActivity;
import com.dalraren.mldp.ui.log.LogActivity;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.personal.PersonalActivity;
import com.dalraren.mldp.ui.publish.PublishCommentActivity;
import com.dalraren.mldp.ui.restraurant.RestraurantAcitivity;
import com.dalraren.mldp.ui.simple.ReplayCommentActivity;
import com.dalraren.mldp.ui.simple.SimpleCommentAcitivity;
import com.dalraren.mldp.view.LookPhotosActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** Comment detail, praise and tread, replies and the photo viewer, from the feeds. */
public class CommentDetailTest extends AppTestCase {
    private static final String DUCK = "鸭肠很新鲜，服务员很热情，下次还来！"; // 1003 by user 2, picture, 1 reply
    private static final String DUMPLING = "钟水饺的红油甜中带辣，一份不够吃。"; // 1004 by user 2
    private static final String NOODLE = "甘露面馆的脆绍面，小时候的味道。"; // 1009 by user 2

    @Test
    public void commentRowOpensDetailWithRepliesAndRestaurant() throws Exception {
        ActivityController<SimpleCommentAcitivity> c = detail(feed("1"), DUCK);
        View d = c.get().getWindow().getDecorView();
        // text joins the fields in the order of the ids. The expected string is therefore author,
        // comment, index, praise count, tread label, reply count, then restaurant name, address,
        // phone and comment count.
        assertEquals("川妹子|" + DUCK + "|30|3|踩|1|蜀九香火锅|成都市红星路三段1号|028-86660202|1", text(d,
                single_comment_activity_restaurant_portrit_tv, single_comment_activity_restaurant_user_description_tv,
                simple_comment_zhishu_tv, single_comment_activity_restaurant_zan_tv, single_comment_activity_restaurant_cha_tv,
                single_comment_activity_restaurant_say_tv, simple_restraurant_name_tv, simple_restraurant_address_tv,
                simple_restraurant_phone_tv, simple_restraurant_say_number_tv));
        ListView replies = d.findViewById(singlecomment_lv);
        // The comment has one reply, yet the adapter counts two items, and the reply sits at
        // position 1.
        assertEquals(2, replies.getAdapter().getCount());
        assertEquals("麻辣小王|21:00|下次一起去！", text(replies.getAdapter().getView(1, null, replies),
                replay_comment_name_tv, replay_comment_time_tv, replay_comment_context_tv));

        // started takes the next started intent each time, so the two taps are checked one after
        // the other.
        d.findViewById(simple_restraurant_item_linear).performClick();
        assertEquals(RestraurantAcitivity.class.getName(), started(c.get()));
        d.findViewById(simple_restraurant_say_btn).performClick();
        assertEquals(PublishCommentActivity.class.getName(), started(c.get()));

        // back on the detail it fetches again: the restaurant now has 999 comments
        for (int i = 0; i < 998; i++) {
            // Each request saves one comment by user 3 on restaurant 102, and its response is
            // closed unread. 998 saves plus the one existing comment make 999.
            HttpURLConnection http = (HttpURLConnection) new URL(SERVER.baseUri()
                    + "comment!save.action?commentUser.userId=3&commentRestaurantId=102&commentContext=ok").openConnection();
            http.setRequestProperty("Connection", "close"); // a new connection each time is quicker here
            http.getInputStream().close();
        }
        // Pausing and resuming the detail makes it fetch again, and a count of 999 is expected to
        // show as the label 999+.
        c.pause().resume();
        waitUntil("999+", () -> "999+".equals(text(d, simple_restraurant_say_number_tv)));
    }

    @Test
    public void praiseAndTreadOnDetailShowPointsAndReachTheAuthorsLog() {
        View d = detail(feed("1"), DUMPLING).get().getWindow().getDecorView();
        // Praising raises the praise count to 1 and the index by one to 16, while the tread label
        // stays as it was.
        d.findViewById(single_comment_zan_linear).performClick();
        waitUntil("praise", () -> "1|踩|16".equals(text(d, single_comment_activity_restaurant_zan_tv,
                single_comment_activity_restaurant_cha_tv, simple_comment_zhishu_tv)));
        // assertPointsDialog also waits out the dialog's three seconds, so the dialog no longer
        // covers later taps.
        assertPointsDialog(R.drawable.dz, "指数+1|金币+1|你的金币+1");
        assertEquals("[\"1\"]", SERVER.comment("1004").get("praisedBy").toString());
        // Reads, straight from the server, the coin totals of the author (user 2) and of the
        // praising user (user 1) after the praise.
        assertEquals("861 1201", SERVER.user("2").get("userTotalMlb") + " " + SERVER.user("1").get("userTotalMlb"));

        // A second rating of the same comment by the same user is refused with the toast below.
        // Neither the shown counts nor negativedBy change.
        d.findViewById(single_comment_cai_linear).performClick();
        waitUntil("repeat refused", () -> "用户操作次数过多: 您已经评价过这条评论了".equals(latestToast()));
        assertEquals("1|踩|16", text(d, single_comment_activity_restaurant_zan_tv,
                single_comment_activity_restaurant_cha_tv, simple_comment_zhishu_tv));
        assertEquals("[]", SERVER.comment("1004").get("negativedBy").toString());
        // The author's log, opened from a new main screen for user 2, shows the praise as its
        // newest row dated today.
        assertEquals("麻辣小王|赞了您|今天", text(firstLogRow("2"),
                log_item_name_tv, log_item_zan_or_cai_tv, log_item_date_tv));
    }

    @Test
    public void rowsTreadAndOpenReplyButRefuseOwnComment() {
        ActivityActivity feed = feed("1");
        // row builds a new view from the adapter's current data on each call, so polling it sees
        // the updated tread count and index.
        row(feed, NOODLE).findViewById(friend_item_cai_linear).performClick();
        waitUntil("tread", () -> "1|10".equals(text(row(feed, NOODLE), item_comment_cha_tv, item_comment_zhishu_iv)));
        // Treading costs the author one coin, and the server total falls to 859.
        assertPointsDialog(R.drawable.dc, "指数-1|金币-1|你的金币+1");
        assertEquals(859, SERVER.user("2").get("userTotalMlb").getAsInt());

        row(feed, NOODLE).findViewById(friend_item_recoment_linear).performClick();
        assertEquals(ReplayCommentActivity.class.getName(), started(feed));

        // The user's own comment is looked up only after switching the feed to the square tab.
        feed.findViewById(activity_gc_btn).performClick();
        String own = "烤鱼外焦里嫩，配料给得很足。"; // 1011 by user 1, in the square
        row(feed, own).findViewById(friend_item_zan_linear).performClick();
        // Both taps on one's own comment are refused with a toast, and the server's praisedBy and
        // negativedBy lists stay empty.
        assertEquals("不能赞自己!", latestToast());
        row(feed, own).findViewById(friend_item_cai_linear).performClick();
        assertEquals("不能踩自己!", latestToast());
        assertEquals("[][]", SERVER.comment("1011").get("praisedBy") + "" + SERVER.comment("1011").get("negativedBy"));
    }

    @Test
    public void replyIsPostedShownOnTheDetailAndLogged() {
        SimpleCommentAcitivity d = detail(feed("1"), DUMPLING).get();
        d.findViewById(single_comment_reComment_linear).performClick();
        ReplayCommentActivity r = next(d, ReplayCommentActivity.class);
        // An empty reply is refused with a toast, and the server's reply count stays 0.
        r.findViewById(countenance_comfirm_btn).performClick();
        assertEquals("请输入内容...", latestToast());
        assertEquals(0, SERVER.comment("1004").get("commentReplyCount").getAsInt());

        ((EditText) r.findViewById(countenance_context_et)).setText("周末一起去");
        r.findViewById(countenance_comfirm_btn).performClick();
        // After a successful post, the reply screen starts the detail again. The wait covers the
        // asynchronous post.
        waitUntil("detail again", () -> shadowOf(r).peekNextStartedActivity() != null);
        SimpleCommentAcitivity again = next(r, SimpleCommentAcitivity.class);
        ListView replies = again.findViewById(singlecomment_lv);
        // The new detail loads asynchronously, so the wait covers both the reply row and the reply
        // count becoming 1.
        waitUntil("reply shown", () -> replies.getAdapter() != null && replies.getAdapter().getCount() == 2
                && "1".equals(text(again.getWindow().getDecorView(), single_comment_activity_restaurant_say_tv)));
        assertEquals("麻辣小王|周末一起去", text(replies.getAdapter().getView(1, null, replies),
                replay_comment_name_tv, replay_comment_context_tv));
        assertEquals("回复了您", text(firstLogRow("2"), log_item_zan_or_cai_tv));

        ReplayCommentActivity bare = Robolectric.buildActivity(ReplayCommentActivity.class).setup().get(); // no comment given
        ((EditText) bare.findViewById(countenance_context_et)).setText("周末一起去");
        // Clearing the toasts makes sure the data-error toast comes from this tap and not an
        // earlier one.
        ShadowToast.reset();
        bare.findViewById(countenance_comfirm_btn).performClick();
        assertEquals("抱歉，数据异常！", latestToast());
    }

    @Test
    public void viewerReadsTheOriginalOffTheMainThread() throws Exception {
        MainActivity main = mainScreen("1");
        // The 48x36 preview is what the viewer shows first. The original is then read from
        // slowPicture.
        Bitmap preview = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
        LookPhotosActivity.startLookPhoto(main, slowPicture(), new BitmapDrawable(main.getResources(), preview));
        LookPhotosActivity look = next(main, LookPhotosActivity.class);
        // Checked right after the viewer starts, while the original is still being read.
        assertMainThreadNotReading();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil("original", () -> !loading.isShowing());
        // Once the loading dialog closes, the drawn source is wider than the 48-pixel preview, so
        // the original has replaced it.
        assertTrue(drawn(look.findViewById(zoomView))[0].width() > 48);
    }

    @Test
    public void commentPhotoOpensZoomableViewerAndHeadOpensProfile() {
        SimpleCommentAcitivity d = detail(feed("1"), DUCK).get();
        View picture = d.findViewById(single_comment_all_img_iv);
        // The picture gets its click listener only once it is loaded, so the tap waits for that.
        waitUntil("picture loaded", picture::hasOnClickListeners);
        picture.performClick();
        LookPhotosActivity look = next(d, LookPhotosActivity.class);
        View zoom = look.findViewById(zoomView);
        // drawn is non-null as soon as the preview is drawn, before the original arrives.
        assertNotNull("preview shown at once", drawn(zoom));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("下载原图中", ((ShadowProgressDialog) shadowOf(loading)).getMessage());
        waitUntil("original", () -> !loading.isShowing());
        Rect[] whole = drawn(zoom);
        // The original is drawn whole at 480x360, and scale records its fitted scale at zoom 1.
        assertEquals(new Rect(0, 0, 480, 360), whole[0]);
        float scale = scale(whole);

        ViewGroup controls = look.findViewById(zoomCtrl);
        // Child 0 of the zoom controls zooms out and child 1 zooms in.
        View out = controls.getChildAt(0), in = controls.getChildAt(1);
        tapUntil(in, 13, "已是最大！"); // 1 + 13 * 0.25
        // Compared with the fitted scale within 0.05, because drawn rectangles are whole pixels.
        assertEquals(scale * 4.25f, scale(drawn(zoom)), 0.05f);
        tapUntil(out, 16, "已是最小！"); // 4.25 - 16 * 0.25
        assertEquals(scale * 0.25f, scale(drawn(zoom)), 0.05f);

        for (int i = 0; i < 7; i++) in.performClick(); // 2x
        // At zoom 2, a finger move of 80 by 40 screen pixels should move the source rectangle by
        // those distances divided by twice the fitted scale.
        Rect before = drawn(zoom)[0];
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp; only the change of position between down and move
        // matters here.
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 180, 240, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 180, 240, 0));
        Rect after = drawn(zoom)[0]; // the picture follows the finger: 80 right, 40 down
        // The source window moves opposite to the finger, so its left and bottom edges decrease.
        // The tolerance of 2 allows for rounding to whole pixels.
        assertEquals(80 / (scale * 2), before.left - after.left, 2);
        assertEquals(40 / (scale * 2), before.bottom - after.bottom, 2);

        View head = d.findViewById(single_comment_activity_restaurant_head_iv);
        // The head also gets its listener only once loaded, and tapping it opens the author's
        // profile.
        waitUntil("head loaded", head::hasOnClickListeners);
        head.performClick();
        // peek is used here because started then takes the same intent.
        assertEquals("2", shadowOf(d).peekNextStartedActivity().getStringExtra(PersonalActivity.PERSONAL_ID_KEY));
        assertEquals(PersonalActivity.class.getName(), started(d));
    }

    /** Signs in, starts the app and opens the activity screen (friends' feed first). */
    private static ActivityActivity feed(String userId) {
        MainActivity main = mainScreen(userId);
        main.findViewById(main_activity_iv).performClick();
        return next(main, ActivityActivity.class);
    }

    /** Taps the row with the given comment text and starts the detail it asks for. */
    private static ActivityController<SimpleCommentAcitivity> detail(ActivityActivity feed, String comment) {
        // The row tap only records an intent. The detail is built from that intent through
        // Robolectric, and the wait covers the detail's asynchronous load of replies.
        row(feed, comment).findViewById(item_comment_bj_layout_ll).performClick();
        ActivityController<SimpleCommentAcitivity> c = Robolectric.buildActivity(
                SimpleCommentAcitivity.class, shadowOf(feed).getNextStartedActivity()).setup();
        ListView l = c.get().findViewById(singlecomment_lv);
        waitUntil("detail", () -> l.getAdapter() != null);
        return c;
    }

    /** The feed's row showing the comment, once shown. */
    private static View row(Activity feed, String comment) {
        // A one-element array lets the lambda hand the matching view back to the caller.
        View[] found = new View[1];
        waitUntil("row " + comment, () -> {
            ListView list = feed.findViewById(activity_listview);
            android.widget.Adapter a = list.getAdapter();
            // Header and footer positions are skipped so that only comment rows are compared. A
            // null adapter ends the loop, and the wait polls again.
            for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount() - list.getFooterViewsCount(); i++) {
                found[0] = a.getView(i, null, list);
                if (comment.equals(text(found[0], item_comment_context_tv))) return true;
            }
            return false;
        });
        return found[0];
    }

    /** Newest row of the user's log, opened from the main screen. */
    private static View firstLogRow(String userId) {
        // A new main screen for the given user is opened so that the log is fetched fresh.
        MainActivity main = mainScreen(userId);
        main.findViewById(main_log_iv).performClick();
        LogActivity log = next(main, LogActivity.class);
        ViewGroup rows = log.findViewById(log_content_linear);
        // The newest row dated today marks that the expected entry has arrived.
        waitUntil("log", () -> rows.getChildCount() > 0 && "今天".equals(text(rows.getChildAt(0), log_item_date_tv)));
        return rows.getChildAt(0);
    }

    /** The points dialog of a praise or tread, closing itself after 3 s. */
    private static void assertPointsDialog(int art, String points) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View v = dialog.getWindow().getDecorView();
        // The image's background resource tells the praise art dz apart from the tread art dc.
        assertEquals(art, shadowOf(v.findViewById(comment_dialog_zan_cai_iv).getBackground()).getCreatedFromResId());
        assertEquals(points, text(v, comment_dialog_value_tv, comment_dialog_gold_tv, comment_dialog_your_gold_tv));
        // Moving the main looper on three seconds has to close the dialog by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
    }

    /** Taps taken times without the refusal, then once more: refused, the picture stays. */
    private static void tapUntil(View button, int taken, String refusal) {
        for (int i = 0; i < taken; i++) {
            button.performClick();
            assertFalse(refusal.equals(latestToast()));
        }
        // The picture drawn before the refused tap has to equal the picture drawn after it.
        Rect[] before = drawn(button.getRootView().findViewById(zoomView));
        button.performClick();
        assertEquals(refusal, latestToast());
        assertArrayEquals(before, drawn(button.getRootView().findViewById(zoomView)));
    }

    /** {part of the picture drawn, where on the view}, null if nothing is drawn. */
    private static Rect[] drawn(View view) {
        Rect[] rects = new Rect[2];
        // The Canvas subclass records the source and destination of the last drawBitmap call
        // instead of drawing. rects[1] is where the source lands on the view.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                rects[0] = new Rect(src);
                rects[1] = new Rect(dst);
            }
        });
        // null means no bitmap was drawn, which lets callers test whether a picture is shown.
        return rects[0] == null ? null : rects;
    }

    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static float scale(Rect[] drawn) {
        // Screen pixels per picture pixel: destination width divided by source width.
        return (float) drawn[1].width() / drawn[0].width();
    }

    /** The texts of the views, joined by "|". */
    private static String text(View root, int... ids) {
        StringBuilder b = new StringBuilder();
        // Each id has to name a TextView inside root. The separator goes before every text except
        // the first.
        for (int id : ids) b.append(b.length() == 0 ? "" : "|").append(((TextView) root.findViewById(id)).getText());
        return b.toString();
    }
}
