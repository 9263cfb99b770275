/*
 * Drives the comment flow through Robolectric. A signed-in user opens the publish screen from the
 * main list's nearest restaurant, may pick a gallery photo, publishes, and lands on the result
 * page, where coins can raise the comment's index. Assertions check both the screens and what the
 * test server stored for comment 1016, restaurant 101 and the users. The helpers chain together:
 * publishScreen yields the publish screen, pickPhoto feeds it a picked image, and publish submits
 * the text and returns the result page.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalraren.mldp.ui.generate.CommentGenerateActivity;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.publish.PublishCommentActivity;
import com.dalraren.mldp.ui.thecharts.ThechartsActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class PublishCommentTest extends AppTestCase {

    /** A photo app whose pictures have no file on the device. */
    public static class CloudPhotos extends ContentProvider {
        /**
         * Keeps the last cursor handed out, so a test can check afterwards that the app closed it.
         */
        static Cursor given;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor offers only a display name and no file-path column, so the picked image
            // cannot be resolved to a file on the device; the refusal test relies on this.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
            c.addRow(new Object[] {"cloud.jpg"});
            return given = c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Signs the user in and taps the say icon of the main list's nearest row (restaurant 101). */
    private static PublishCommentActivity publishScreen(String userId) {
        MainActivity main = mainScreen(userId);
        // The list is filled from the shared nearby-restaurant list, so tapping before that list
        // is loaded would find no row.
        waitUntil("the restaurants nearby", () -> !ApplicationMLDP.poiList.isEmpty());
        ListView poi = main.findViewById(R.id.main_poi_listviews);
        // getChildAt counts from the first visible row, so subtracting getFirstVisiblePosition
        // turns adapter position 1 (the nearest restaurant, below the list header) into the right
        // child index; with the list scrolled by one row it becomes child 0.
        tap(poi.getChildAt(1 - poi.getFirstVisiblePosition()), "我要说");
        return next(main, PublishCommentActivity.class);
    }

    /**
     * Types the words and confirms, then waits for the publish screen to finish, which marks that
     * publishing went through, before taking the result page it started.
     */
    private static CommentGenerateActivity publish(PublishCommentActivity screen, String words) {
        ((EditText) screen.findViewById(R.id.publish_context_et)).setText(words);
        screen.findViewById(R.id.publish_comfirm_btn).performClick();
        waitUntil("the comment to be published", screen::isFinishing);
        return next(screen, CommentGenerateActivity.class);
    }

    /** Puts a JPEG of the given size in the gallery, then picks it there through the add-photo button. */
    private static void pickPhoto(PublishCommentActivity screen, int width, int height) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        // Inserting through the resolver creates a gallery row whose DATA column names the path
        // the image must live at; the JPEG is written to that path afterwards so the app can
        // decode it from there.
        Uri picked = screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File file;
        try (Cursor c = screen.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        // The directory of that path may not exist yet, so it is created before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The tests pass 1000x600, 400x300 and 150x120 to land on either side of the app's
            // minimum size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.findViewById(R.id.publish_add_photo_iv).performClick();
        // Item 0 of the chooser dialog is the one that starts an ACTION_PICK intent, as the next
        // line checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the gallery's answer as if the user chose the inserted row, which runs the
        // screen's result handling.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void publishWithPickedPhotoStoresCommentAndOpensResult() throws Exception {
        PublishCommentActivity screen = publishScreen("2");
        // An empty text field shows the full allowance of 140 characters.
        assertEquals("140", text(screen, R.id.publish_text_count_tv));
        // Confirming with no text is refused with a toast, and the screen stays open for the photo
        // step.
        screen.findViewById(R.id.publish_comfirm_btn).performClick();
        assertEquals("请输入内容...", latestToast());

        pickPhoto(screen, 1000, 600);
        View add = screen.findViewById(R.id.publish_add_photo_iv);
        // Once a photo is shown, the delete icon appears and the add icon stops taking taps, so a
        // second photo cannot be picked over it.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.publish_delete_photo_iv).getVisibility());
        assertFalse(add.isClickable());
        Bitmap shown = ((BitmapDrawable) add.getBackground()).getBitmap(); // sampled to 500x300, cut square
        // Worked through: the 1000x600 file is sampled by half to 500x300, then cut to a square of
        // its shorter side, 300.
        assertEquals(300, shown.getWidth());
        assertEquals(300, shown.getHeight());

        CommentGenerateActivity result = publish(screen, "鸭肠新鲜，锅底够辣");
        // The nine characters typed leave 140 - 9 = 131.
        assertEquals("131", text(screen, R.id.publish_text_count_tv));
        assertEquals("鸭肠新鲜，锅底够辣", text(result, R.id.comment_generate_context_tv));
        assertEquals(View.VISIBLE, result.findViewById(R.id.comment_generate_img_linear).getVisibility());
        // The stored picture keeps the sampled 500x300 size rather than the 1000x600 of the file.
        JsonObject stored = SERVER.comment("1016");
        assertEquals("鸭肠新鲜，锅底够辣", stored.get("commentContext").getAsString());
        assertEquals("101", stored.get("commentRestaurantId").getAsString());
        JsonObject picture = stored.getAsJsonObject("commentPicture");
        assertEquals(500, picture.get("commentPicWidth").getAsInt());
        assertEquals(300, picture.get("commentPicHeight").getAsInt());
        // Reading bytes back from the stored URL shows the uploaded image can be fetched, not just
        // recorded.
        assertTrue(new URL(picture.get("commentPicURL").getAsString()).openStream().readAllBytes().length > 0); // served
    }

    @Test
    public void tooSmallOrFilelessPhotoIsRefusedAndDeletedPhotoIsNotSent() throws Exception {
        PublishCommentActivity screen = publishScreen("2");
        View add = screen.findViewById(R.id.publish_add_photo_iv), delete = screen.findViewById(R.id.publish_delete_photo_iv);
        // Registers the provider so the content URI below resolves to CloudPhotos.
        Robolectric.setupContentProvider(CloudPhotos.class, "com.example.cloudphotos");
        add.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.cloudphotos/7")));
        // With no file path, the photo is refused by toast, the provider's cursor is still closed,
        // and the delete icon stays hidden.
        assertEquals("未获取到图片!", latestToast());
        assertTrue(CloudPhotos.given.isClosed());
        assertEquals(View.GONE, delete.getVisibility());

        pickPhoto(screen, 150, 120);
        // 150x120 is below the minimum, and the toast echoes the width and height.
        assertEquals("你所选的图片太小!150,120", latestToast());
        assertEquals(View.GONE, delete.getVisibility());
        assertTrue(add.isClickable());

        // A valid 400x300 photo is picked and then deleted; the comment must then be stored with a
        // JSON null picture, and the result page must hide its image row.
        pickPhoto(screen, 400, 300);
        delete.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        assertTrue(add.isClickable());
        CommentGenerateActivity result = publish(screen, "不放照片了");
        assertEquals(View.GONE, result.findViewById(R.id.comment_generate_img_linear).getVisibility());
        assertTrue(SERVER.comment("1016").get("commentPicture").isJsonNull());
    }

    @Test
    public void resultPageRaisesIndexPaidFromCoinsThenOpensCharts() {
        CommentGenerateActivity result = publish(publishScreen("2"), "鸭肠新鲜，锅底够辣");
        JsonObject time = SERVER.comment("1016").getAsJsonObject("createTime");
        // The result page shows the publishing user 2 with the name, level and icon the server
        // holds for that user.
        assertEquals("川妹子", text(result, R.id.comment_generate_user_name_tv));
        assertEquals("LV4", text(result, R.id.comment_generate_user_gender_tv));
        assertEquals(R.drawable.girl, shadowOf(result.findViewById(R.id.comment_generate_user_sex_iv).getBackground()).getCreatedFromResId());
        // The time is the stored createTime's hours and minutes, zero-padded, so 9 hours 5 minutes
        // reads 09:05.
        assertEquals(String.format("%02d:%02d", time.get("hours").getAsInt(), time.get("minutes").getAsInt()),
                text(result, R.id.comment_generate_time_tv));
        // A fresh comment starts at index 10, and user 2 holds 860 coins.
        assertEquals("10", text(result, R.id.comment_generate_zhishu_values_tv));
        assertEquals("总麻辣币:860", text(result, R.id.comment_generate_mlb_tv));
        assertEquals("此条评语的价值为100麻辣币,折合人民币1.0元", text(result, R.id.comment_generate_rmb_tv));

        // Each add raises the index by one and takes one coin: 10 + 3 = 13 and 860 - 3 = 857, and
        // the label switches from the total to the remaining coins.
        for (int i = 0; i < 3; i++) {
            result.findViewById(R.id.comment_generate_add_btn).performClick();
        }
        assertEquals("13", text(result, R.id.comment_generate_zhishu_values_tv));
        assertEquals("麻辣币:857", text(result, R.id.comment_generate_mlb_tv));
        // Completing sends the 3 extra points; the server then holds 857 coins for user 2 and 3
        // extra on comment 1016, and the charts screen opens.
        result.findViewById(R.id.comment_generate_complete_btn).performClick();
        waitUntil("the index to be raised", result::isFinishing);
        assertEquals("附加指数成功", latestToast());
        assertEquals(ThechartsActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertEquals(857, SERVER.user("2").get("userTotalMlb").getAsInt());
        assertEquals(3, SERVER.comment("1016").get("commentPlusMlzs").getAsInt());
    }

    @Test
    public void indexControlsStayInBoundsShortCoinsAreRefusedAndNoIncreaseSendsNothing() throws Exception {
        CommentGenerateActivity result = publish(publishScreen("3"), "兔头够味"); // user 3 has 40 coins
        View add = result.findViewById(R.id.comment_generate_add_btn), sub = result.findViewById(R.id.comment_generate_sub_btn);
        // Sub at the starting index does nothing, so 10 is the lower bound.
        sub.performClick();
        assertEquals("10", text(result, R.id.comment_generate_zhishu_values_tv));
        // With 40 coins, 40 clicks reach 50 and leave 0 coins; the 41st click changes nothing
        // because no coins remain.
        for (int i = 0; i < 41; i++) {
            add.performClick();
        }
        assertEquals("50", text(result, R.id.comment_generate_zhishu_values_tv));
        assertEquals("麻辣币:0", text(result, R.id.comment_generate_mlb_tv));

        // meanwhile one coin goes on the same comment from elsewhere, so the 40 asked for are short
        serverCall("comment!convertMlzs.action?commentId=1016&commentPlusMlzs=1");
        // The server call spends one of user 3's coins, leaving 39 there while the screen still
        // asks for 40.
        result.findViewById(R.id.comment_generate_complete_btn).performClick();
        waitUntil("the refusal", () -> String.valueOf(latestToast()).startsWith("麻辣币不足"));
        // The refusal keeps the result page open, starts no activity, and leaves the server's 39
        // coins untouched.
        assertFalse(result.isFinishing());
        assertNull(shadowOf(result).getNextStartedActivity());
        assertEquals(39, SERVER.user("3").get("userTotalMlb").getAsInt());

        // Back at 10 there is nothing extra to send, so completing finishes at once with no server
        // call, and the comment keeps only the single point given from elsewhere.
        for (int i = 0; i < 41; i++) {
            sub.performClick();
        }
        assertEquals("10", text(result, R.id.comment_generate_zhishu_values_tv));
        result.findViewById(R.id.comment_generate_complete_btn).performClick();
        assertTrue(result.isFinishing());
        assertEquals(ThechartsActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, SERVER.comment("1016").get("commentPlusMlzs").getAsInt());
    }
}
