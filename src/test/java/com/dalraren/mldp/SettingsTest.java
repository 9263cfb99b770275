/*
 * Exercises the settings area: inviting phone-book contacts, the about and agreement pages,
 * checking for a newer version by hand and from the main screen, and sending feedback. PhoneBook
 * answers the contact queries the invite screen makes and records every cursor so the test can
 * check that each one was closed. Version checks are steered by lowering the installed versionCode
 * through the shadow package manager, and update dialogs are counted by their message. The
 * downloaded archive is compared byte for byte with what the test server serves.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.personal.PersonalActivity;
import com.dalraren.mldp.ui.setting.AboutActivity;
import com.dalraren.mldp.ui.setting.AboutHomeActivity;
import com.dalraren.mldp.ui.setting.InviteFriendActivity;
import com.dalraren.mldp.ui.setting.OpinionFeedbackactivity;
import com.dalraren.mldp.ui.setting.SettingActivity;
import com.dalraren.mldp.utils.FileOperate;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTestCase {
    /**
     * The message of the update dialog; updateDialogs counts by this text, so other dialogs are
     * not mistaken for it.
     */
    private static final String NEWER = "检测到新版本,是否下载更新?";

    /** The device's phone book: the signed-in user, two other users and a number nobody registered. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each entry holds a contact id, a display name and a number; contact ids need not match
         * user ids, since contact 3's number belongs to user 5.
         */
        static final String[][] CONTACTS = {{"1", "我", "13800000001"}, {"2", "小川", "13800000002"},
                {"3", "棒棒", "13700000005"}, {"4", "表哥", "13512345678"}};
        /**
         * Static and shared across tests, so inviteListsPhoneBookAgainstUsers clears it before
         * use.
         */
        static final List<Cursor> GIVEN = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Numbers are asked for through a URI ending in /phones, one contact at a time, with a
            // selection of the form contact_id=N; any other URI gets every id and name.
            boolean phones = uri.getPath().endsWith("/phones");
            MatrixCursor c = new MatrixCursor(phones ? new String[] {Phone.CONTACT_ID, Phone.NUMBER}
                    : new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] p : CONTACTS) {
                if (!phones) c.addRow(new Object[] {p[0], p[1]});
                else if ((Phone.CONTACT_ID + "=" + p[0]).equals(selection)) c.addRow(new Object[] {p[0], p[2]});
            }
            GIVEN.add(c);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void inviteListsPhoneBookAgainstUsers() {
        signedIn("1");
        PhoneBook.GIVEN.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_invite_linear).performClick();
        InviteFriendActivity invite = next(setting, InviteFriendActivity.class);
        ListView list = invite.findViewById(R.id.invite_friend_listview);
        waitUntil("the registered contacts", () -> list.getAdapter() != null);

        // registered contacts first, each once, under their user names; then the rest to invite
        assertEquals(4, list.getAdapter().getCount());
        // Five cursors: one listing the four contacts, plus one number lookup per contact.
        assertEquals(5, PhoneBook.GIVEN.size());
        for (Cursor c : PhoneBook.GIVEN) {
            assertTrue("the phone book is closed after reading", c.isClosed());
        }
        // Button labels mark each row's relation to user 1: self, already followed, registered but
        // not followed, and not registered.
        row(list, 0, "麻辣小王", "13800000001", "自己");
        Button friend = row(list, 1, "川妹子", "13800000002", "好友");
        Button add = row(list, 2, "山城棒棒", "13700000005", "添加");
        Button sms = row(list, 3, "表哥", "13512345678", "邀请");

        // Following turns the label into the friend label and adds user 5 to user 1's attentions
        // on the server; the contact id was 3, so the match is made by phone number.
        add.performClick();
        waitUntil("the follow", () -> "添加好友成功".equals(latestToast()));
        assertEquals("好友", add.getText().toString());
        assertTrue(SERVER.user("1").getAsJsonArray("attentions").toString().contains("\"5\""));

        // A friend's button opens that user's personal page, with the user id as an extra.
        friend.performClick();
        Intent personal = shadowOf(invite).getNextStartedActivity();
        assertEquals(PersonalActivity.class.getName(), personal.getComponent().getClassName());
        assertEquals("2", personal.getStringExtra(PersonalActivity.PERSONAL_ID_KEY));

        sms.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirming label sits on the negative button, so that is the button clicked.
        assertEquals("确定", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The SMS intent is started only after the dialog click is handled on the main looper,
        // hence the idle before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("smsto:13512345678", send.getDataString());

        invite.findViewById(R.id.invite_back_iv).performClick();
        assertTrue(invite.isFinishing());
    }

    @Test
    public void aboutAndAgreementFromSettings() {
        MainActivity main = mainScreen("1");
        ListView drawer = main.findViewById(R.id.main_more_listview);
        // Drawer position 2 opens the settings screen; the view, position and id are passed
        // together.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        SettingActivity setting = next(main, SettingActivity.class);
        setting.findViewById(R.id.setting_about_linear).performClick();
        AboutHomeActivity about = next(setting, AboutHomeActivity.class);
        about.findViewById(R.id.about_home_xieyi).performClick();
        AboutActivity agreement = next(about, AboutActivity.class);
        tap(agreement, "返回");
        assertTrue(agreement.isFinishing());
        about.findViewById(R.id.about_back_home_iv).performClick();
        assertTrue(about.isFinishing());
        setting.findViewById(R.id.setting_back_iv).performClick();
        assertTrue(setting.isFinishing());
    }

    @Test
    public void checkFromSettingsDownloadsAndRefusesForeignArchive() throws Exception {
        signedIn("1");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_check_updata_linear).performClick();
        // With the real installed version, only the up-to-date toast appears and no update dialog
        // is shown.
        waitUntil("the version answer", () -> "当前已是最新版本！".equals(latestToast()));
        assertEquals(0, updateDialogs());

        // A versionCode of 0 makes the server's version count as newer.
        installedVersion(0);
        setting.findViewById(R.id.setting_check_updata_linear).performClick();
        waitUntil("the update dialog", () -> updateDialogs() == 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // At most 20 tasks run, one at a time, stopping at the downloading toast, so the
        // download's later messages stay queued and the progress notification with id 100 is still
        // posted.
        for (int i = 0; i < 20 && !"正在下载中，可在通知栏查看进度.....".equals(latestToast()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the click: the download's own messages wait
        }
        NotificationManager nm = (NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(nm).getNotification(100);
        assertEquals(R.layout.view_notify_item, progress.contentView.getLayoutId());

        // When the download ends, the notification is removed and the data-error toast appears; no
        // installer starts, as the null next activity shows.
        waitUntil("the install check", () -> "抱歉，数据异常！".equals(latestToast()));
        assertNull(shadowOf(nm).getNotification(100));
        File apk = FileOperate.getFileDirs("downLoad", "mldp1.0.apk");
        // The base URI with service/ replaced by download/mldp.apk is the address whose bytes the
        // saved file must equal.
        assertArrayEquals(served(SERVER.baseUri().replace("service/", "download/mldp.apk")), Files.readAllBytes(apk.toPath()));
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void mainChecksSilentlyOnFirstRunAndWeekly() {
        // Lowered before the first main screen, so its first-run check finds a newer version.
        installedVersion(0);
        MainActivity main = mainScreen("1");
        waitUntil("the first-run check", () -> updateDialogs() == 1);
        main.finish();

        MainActivity again = mainScreen("1");
        // Waits 1.5 s of wall-clock time so that any check the second main screen starts has time
        // to show a dialog; none may appear.
        long until = System.currentTimeMillis() + 1500;
        waitUntil("the main screen's background work", () -> System.currentTimeMillis() > until);
        assertEquals("checked again within the week", 1, updateDialogs());
        // getPreferences is this activity's own preference file, so this backdates its stored time
        // by 8 days (8 × 86,400,000 ms), beyond a week.
        again.getPreferences(Context.MODE_PRIVATE).edit()
                .putLong("time", System.currentTimeMillis() - 8 * 86400000L).commit();
        again.finish();

        mainScreen("1");
        waitUntil("the weekly check", () -> updateDialogs() >= 2);
        // Exactly one more dialog: the backdated check ran once.
        assertEquals(2, updateDialogs());
    }

    @Test
    public void feedbackFromDrawer() {
        MainActivity main = mainScreen("1");
        ListView drawer = main.findViewById(R.id.main_more_listview);
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        OpinionFeedbackactivity feedback = next(main, OpinionFeedbackactivity.class);
        EditText qq = feedback.findViewById(R.id.opinion_feedback_qq_et);
        EditText opinion = feedback.findViewById(R.id.opinion_feedback_input_et);
        Button send = feedback.findViewById(R.id.opinion_feedback_activity_send_btn);

        qq.setText("10001");
        // A QQ number alone is refused, because the opinion text is required.
        send.performClick();
        assertEquals("评论内容不能为空！", latestToast());
        // Idling lets any queued send run, so an empty feedback list proves that nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SERVER.feedbacks().size());

        opinion.setText("希望加一个夜宵榜");
        send.performClick();
        waitUntil("the thanks", () -> "你的意见我们已经收到，谢谢你的使用！".equals(latestToast()));
        JsonObject stored = SERVER.feedbacks().get(0).getAsJsonObject();
        assertEquals("1", stored.get("userId").getAsString());
        assertEquals("10001", stored.get("qq").getAsString());
        assertEquals("希望加一个夜宵榜", stored.get("context").getAsString());
        // After the thanks, the screen stays open and then closes itself within two seconds of
        // main-looper time.
        assertFalse(feedback.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(feedback.isFinishing());
        // The main screen opened earlier checks with the current version, and that check never
        // shows the up-to-date toast.
        assertFalse("the main screen's check is silent", ShadowToast.showedToast("当前已是最新版本！"));

        ActivityController<OpinionFeedbackactivity> other = Robolectric.buildActivity(OpinionFeedbackactivity.class).setup();
        ((EditText) other.get().findViewById(R.id.opinion_feedback_input_et)).setText("夜宵榜");
        // Passing through the background lifecycle must neither close the screen nor clear what
        // was typed.
        other.pause().stop().restart().start().resume(); // a call comes in, then the user is back
        assertFalse(other.get().isFinishing());
        assertEquals("夜宵榜", text(other.get(), R.id.opinion_feedback_input_et));
        other.get().findViewById(R.id.opinion_feedback_activity_back_btn).performClick();
        assertTrue(other.get().isFinishing());
    }

    /**
     * Builds the row at a position and checks its name, number and button label, returning the
     * button so the caller can click it.
     */
    private static Button row(ListView list, int position, String name, String phone, String button) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.invite_item_name_tv)).getText().toString());
        assertEquals(phone, ((TextView) row.findViewById(R.id.invite_item_number_tv)).getText().toString());
        Button b = row.findViewById(R.id.invite_item_add_btn);
        assertEquals(button, b.getText().toString());
        return b;
    }

    /**
     * Rewrites the versionCode the package manager reports for this app, which changes the outcome
     * of the update checks.
     */
    private static void installedVersion(int code) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = code;
    }

    /**
     * String.valueOf turns a missing message into the text "null", which never equals NEWER, so
     * such dialogs are not counted.
     */
    private static int updateDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && NEWER.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) n++;
        }
        return n;
    }

    /**
     * Reads the whole response in 4096-byte chunks until read returns -1.
     */
    private static byte[] served(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
