/*
 * Tests the signed-in user's own page, profile editing, phone recharge paid in coins, and another
 * user's page with following, driving real activities against the test server and checking both
 * screen text and stored server fields. myPage signs in, opens the own page from main and keeps
 * its controller, so tests can pause and resume it as a user returning would; modifyScreen and
 * rechargeScreen open their screens from that page. A recharge of v yuan costs v times 100 coins
 * and 100 coins show as 1 yuan: 1200 coins show as 12.0 yuan, and a 10 yuan recharge leaves 200.
 * Gallery picks and crops are answered by handing results straight to the screen.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.ui.login.BundlePhoneActivity;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.oneself.ModifyMyselfActivity;
import com.dalraren.mldp.ui.oneself.MySelfeActivity;
import com.dalraren.mldp.ui.oneself.RechangeActivity;
import com.dalraren.mldp.ui.personal.PersonalActivity;
import com.dalraren.mldp.ui.restraurant.RestraurantAcitivity;
import com.dalraren.mldp.utils.FileOperate;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.UserInstance;
import com.dalraren.mldp.view.LookPhotosActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/** My page, editing my profile, recharging with coins, another user's page and following. */
public class ProfileTest extends AppTestCase {
    /**
     * The main screen from the last myPage call, reused to open screens again.
     */
    private MainActivity main;
    /**
     * Kept as a controller so tests can pause and resume the page and see it reload.
     */
    private ActivityController<MySelfeActivity> myPage; // resumed on return

    /**
     * Reads one field of a user's record on the test server as a string.
     */
    private static String stored(String userId, String field) {
        return SERVER.user(userId).get(field).getAsString();
    }

    /** Signs in, starts the app, opens my page from the main screen. */
    private MySelfeActivity myPage(String userId) {
        main = mainScreen(userId);
        main.findViewById(R.id.main_onself_iv).performClick();
        // The page is built from the intent main started, so it gets the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MySelfeActivity.class.getName(), intent.getComponent().getClassName());
        myPage = Robolectric.buildActivity(MySelfeActivity.class, intent).setup();
        // The body becomes visible once the page's data has arrived.
        waitUntil("my page", () -> myPage.get().findViewById(R.id.oneself_body_linear).getVisibility() == View.VISIBLE);
        return myPage.get();
    }

    @Test
    public void myPageShowsMeAndOpensItsItems() {
        MySelfeActivity my = myPage("1");
        assertEquals("麻辣小王", text(my, R.id.oneself_name_iv));
        assertEquals("1200麻辣币", text(my, R.id.oneself_total_mlb_tv));
        // 1200 coins divided by 100 give 12.0 yuan.
        assertEquals("12.0元人民币", text(my, R.id.oneself_total_rmb_tv));
        waitUntil("head", () -> my.findViewById(R.id.oneself_mine_iv).getBackground() instanceof BitmapDrawable);
        my.findViewById(R.id.oneself_my_info_linear).performClick();
        next(my, ModifyMyselfActivity.class);
        my.findViewById(R.id.oneself_rechange_linear).performClick();
        next(my, RechangeActivity.class);
        my.findViewById(R.id.oneself_back_iv).performClick();
        assertTrue(my.isFinishing());

        // opened again, the saved answer shows at once, without the loading dialog
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The count was taken just before, so any dialog this opening shows would raise it.
        main.findViewById(R.id.main_onself_iv).performClick();
        MySelfeActivity again = next(main, MySelfeActivity.class);
        assertEquals("麻辣小王", text(again, R.id.oneself_name_iv));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    private ModifyMyselfActivity modifyScreen() {
        myPage("1").findViewById(R.id.oneself_my_info_linear).performClick();
        ModifyMyselfActivity mod = next(myPage.get(), ModifyMyselfActivity.class);
        // On the edit screen the same id asks for a new head, offering the gallery as item 0.
        mod.findViewById(R.id.oneself_my_info_linear).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // 系统相册
        return mod;
    }

    /** "完成" has no id. */
    private static View complete(ModifyMyselfActivity mod) {
        // The title bar is the first child of the body's parent, and 完成 is its second child.
        ViewGroup root = (ViewGroup) mod.findViewById(R.id.modify_oneself_all_linear).getParent();
        return ((ViewGroup) root.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void editProfileSendsNameGenderSignatureAndCroppedHead() throws Exception {
        String oldHead = stored("1", "userHead");
        ModifyMyselfActivity mod = modifyScreen();
        // The gallery answers with a picture address, after which the screen asks for a crop.
        shadowOf(mod).receiveResult(shadowOf(mod).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = shadowOf(mod).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // A 640 px square written where the screen reads the crop's output, because no crop runs
        // here.
        ImageIO.write(new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB), "jpg", FileOperate.getFileDirs("camera", "photo.jpg"));
        shadowOf(mod).receiveResult(crop.intent, Activity.RESULT_OK, null);
        BitmapDrawable head = (BitmapDrawable) mod.findViewById(R.id.modify_oneself_mine_iv).getBackground();
        // 640 halved is 320, still above 200; quartered it is 160, the first size not above 200.
        assertEquals(160, head.getBitmap().getWidth()); // sampled down to at most 200 px

        ((TextView) mod.findViewById(R.id.modify_oneself_name_et)).setText("麻辣老王");
        // One tap turns user 1's gender from b to g.
        mod.findViewById(R.id.modify_oneself_sex_linear).performClick();
        ((TextView) mod.findViewById(R.id.modify_oneself_sign_et)).setText("越辣越好");
        complete(mod).performClick();
        waitUntil("saved", mod::isFinishing);
        assertEquals("修改个人信息完成!", latestToast());
        assertEquals("麻辣老王", stored("1", "userName"));
        assertEquals("g", stored("1", "userGender"));
        assertEquals("越辣越好", stored("1", "userSignature"));
        // The new head is uploaded and its address stored, so the field differs.
        assertFalse(stored("1", "userHead").equals(oldHead));
        // The in-memory user is updated along with the server.
        assertEquals("麻辣老王", UserInstance.getUserInstance().getUserInfo().userName);
        // Pausing and resuming my page makes it reload the user and show the new name.
        myPage.pause().resume();
        waitUntil("my page shows it", () -> text(myPage.get(), R.id.oneself_name_iv).equals("麻辣老王"));
    }

    @Test
    public void editProfileRefusesAMissingPictureAndSendsNothingUnchanged() {
        ModifyMyselfActivity mod = modifyScreen();
        // A result with no data has no picture address, so the screen toasts and starts no crop.
        shadowOf(mod).receiveResult(shadowOf(mod).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("抱歉,获取图片失败!", latestToast());
        // The pick intent is still the next one, which shows no crop was started.
        assertEquals(Intent.ACTION_PICK, shadowOf(mod).peekNextStartedActivity().getAction()); // no crop

        // picked again, then the crop is cancelled: the head is not changed
        mod.findViewById(R.id.oneself_my_info_linear).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(mod).receiveResult(shadowOf(mod).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Cancelling the crop leaves the head as it was.
        shadowOf(mod).receiveResult(shadowOf(mod).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Two taps bring the gender back to b, so nothing differs from what is stored.
        mod.findViewById(R.id.modify_oneself_sex_linear).performClick();
        mod.findViewById(R.id.modify_oneself_sex_linear).performClick();
        // With nothing changed the screen finishes at once, and the last toast is still the
        // earlier one.
        complete(mod).performClick();
        assertTrue(mod.isFinishing());
        assertEquals("抱歉,获取图片失败!", latestToast());
        assertEquals("b", stored("1", "userGender"));
    }

    private RechangeActivity rechargeScreen(String userId) {
        myPage(userId).findViewById(R.id.oneself_rechange_linear).performClick();
        return next(myPage.get(), RechangeActivity.class);
    }

    /**
     * Picks an amount, taps confirm and returns the confirm dialog, failing if it is not showing.
     */
    private static Dialog confirm(RechangeActivity screen, int value) {
        screen.findViewById(value).performClick();
        screen.findViewById(R.id.phone_recharge_confirm_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void rechargeTakesValueTimesHundredCoins() {
        RechangeActivity screen = rechargeScreen("1");
        assertEquals("您当前可用余额为:12.0元!", text(screen, R.id.phone_recharge_balance_tv));
        Dialog dialog = confirm(screen, R.id.phone_recharge_10_linear);
        // The dialog repeats the chosen amount before anything is charged.
        assertEquals("确定要给您的手机充值10元？", ((TextView) dialog.findViewById(R.id.confirm_to_pay_dialog_recharge_cash_tv)).getText().toString());
        dialog.findViewById(R.id.confirm_to_pay_dialog_confirm_btn).performClick();
        waitUntil("recharged", () -> "充值成功,请注意查看短信！".equals(latestToast()));
        // 10 yuan take 1000 coins: 1200 minus 1000 leaves 200, shown as 2.0 yuan.
        assertEquals("您当前可用余额为:2.0元!", text(screen, R.id.phone_recharge_balance_tv));
        assertEquals("200", stored("1", "userTotalMlb"));

        screen.findViewById(R.id.phone_recharge_back).performClick();
        assertTrue(screen.isFinishing());
        // Resuming my page reloads the user, so it shows 200 coins.
        myPage.pause().resume();
        waitUntil("my page refreshed", () -> text(myPage.get(), R.id.oneself_total_mlb_tv).equals("200麻辣币"));
        // The user saved under user_info_key holds the new total too.
        assertEquals(200, ((UserInfoBean) SaveData.getObj("user_info_key")).userTotalMlb);
    }

    @Test
    public void rechargeRefusesTooFewCoinsAndCancelSendsNothing() {
        RechangeActivity screen = rechargeScreen("1");
        int dialogs = ShadowDialog.getShownDialogs().size();
        // 20 yuan would need 2000 coins, more than 1200, so the screen refuses before showing any
        // dialog.
        screen.findViewById(R.id.phone_recharge_15_linear).performClick(); // the 20 yuan row
        screen.findViewById(R.id.phone_recharge_confirm_btn).performClick();
        assertEquals("你的可用余额不足", latestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The 5 yuan button opens the dialog; cancel closes it and no coins are taken.
        Dialog dialog = confirm(screen, R.id.phone_recharge_rmb5_btn);
        dialog.findViewById(R.id.confirm_to_pay_dialog_cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1200", stored("1", "userTotalMlb"));
    }

    @Test
    public void refusedRechargeIsNotSentAgainWhenTheScreenComesBack() throws Exception {
        myPage("1").findViewById(R.id.oneself_rechange_linear).performClick();
        // Its controller is kept so its lifecycle can be driven below.
        ActivityController<RechangeActivity> screen = Robolectric.buildActivity(RechangeActivity.class,
                shadowOf(myPage.get()).getNextStartedActivity()).setup();
        // The server's total drops to 200 while the screen still shows 12.0 yuan.
        serverCall("userPlus!onlineOrder.action?ownId=1&value=10"); // spent elsewhere meanwhile: 200 left
        // The screen lets 5 yuan through, but the server refuses since 500 coins exceed 200.
        confirm(screen.get(), R.id.phone_recharge_rmb5_btn).findViewById(R.id.confirm_to_pay_dialog_confirm_btn).performClick();
        waitUntil("the refusal", () -> String.valueOf(latestToast()).startsWith("麻辣币不足"));
        // Toasts are cleared so any toast shown on return would be counted.
        ShadowToast.reset();
        screen.pause().stop().restart().start().resume(); // the user looks at the text message and comes back
        finishBackgroundWork();
        // No toast on return means the refused order was not sent again.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("200", stored("1", "userTotalMlb"));
    }

    @Test
    public void rechargeWithoutPhoneBindsOneFirstAndComesBack() throws Exception {
        // User 7 has no phone, so confirming starts binding instead of the dialog.
        RechangeActivity screen = rechargeScreen("7");
        screen.findViewById(R.id.phone_recharge_rmb5_btn).performClick();
        screen.findViewById(R.id.phone_recharge_confirm_btn).performClick();
        BundlePhoneActivity bind = next(screen, BundlePhoneActivity.class);
        ((TextView) bind.findViewById(R.id.bundle_phone_et)).setText("13500000007");
        bind.findViewById(R.id.bundle_phone_confirm_btn).performClick();
        waitUntil("bound", bind::isFinishing);
        assertEquals("13500000007", stored("7", "userPhone"));

        // Bound from recharge, the bind screen starts RechangeActivity again.
        RechangeActivity back = next(bind, RechangeActivity.class);
        confirm(back, R.id.phone_recharge_rmb5_btn).findViewById(R.id.confirm_to_pay_dialog_confirm_btn).performClick();
        waitUntil("recharged", () -> "充值成功,请注意查看短信！".equals(latestToast()));
        // The recharge goes through after binding and the coins drop to 100.
        assertEquals("100", stored("7", "userTotalMlb"));
    }

    @Test
    public void headOnASlowNetworkLeavesTheScreenFree() throws Exception {
        // Registers an account whose head address is at slowPicture, so loading it takes a while.
        serverCall("user!otherLogin.action?userLoginQQId=QQ-SLOW&userName=%E6%85%A2&userHead=" + slowPicture());
        main = mainScreen("1");
        PersonalActivity.startPersonalActivity(main, "8");
        PersonalActivity page = next(main, PersonalActivity.class);
        waitUntil("page", () -> page.findViewById(R.id.personal_main_all_linear).getVisibility() == View.VISIBLE);
        // The page shows while the head is still being fetched, and the main thread must not be
        // the one reading it.
        assertMainThreadNotReading();
        waitUntil("the head", () -> page.findViewById(R.id.personal_main_head_iv).getBackground() instanceof BitmapDrawable);
    }

    /** Opens a restaurant from the main list. */
    private RestraurantAcitivity restaurant(String id) {
        // poiList fills in the background once restaurants load.
        waitUntil("restaurants", () -> !ApplicationMLDP.poiList.isEmpty());
        int row = 0;
        // Walks poiList to the row holding this restaurant id.
        while (!ApplicationMLDP.poiList.get(row).restaurantId.equals(id)) {
            row++;
        }
        ListView list = main.findViewById(R.id.main_poi_listviews);
        // Header views come first in the list, so the adapter position is shifted by their count.
        list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list).performClick();
        RestraurantAcitivity rest = next(main, RestraurantAcitivity.class);
        // The stranger count turns into digits once comments arrive.
        waitUntil("comments", () -> text(rest, R.id.restraurant_stranger_count_tv).matches("\\d+"));
        return rest;
    }

    @Test
    public void personalPageFromDrawerIsMineAndFromAHeadFollows() {
        signedIn("1");
        Activity welcome = launch();
        main = next(welcome, MainActivity.class);
        tap(main, "菜单");
        // Drawer item 1 opens the personal page, which shows the signed-in user.
        shadowOf((ListView) main.findViewById(R.id.main_more_listview)).performItemClick(1); // no user id
        PersonalActivity mine = next(main, PersonalActivity.class);
        waitUntil("my own page", () -> text(mine, R.id.personal_main_user_name_tv).equals("麻辣小王"));
        // The follow button is hidden on one's own page.
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.personal_mainpage_jiaren_btn).getVisibility());

        RestraurantAcitivity rest = restaurant("110");
        // None of this restaurant's commenters is a friend yet.
        assertEquals("0", text(rest, R.id.restraurant_friend_count_tv));
        // Shows the strangers' comments, whose first head opens that commenter's page.
        rest.findViewById(R.id.restraurant_stranger_linear).performClick();
        ListView comments = rest.findViewById(R.id.restraurant_listview_lv);
        View head = comments.getAdapter().getView(0, null, comments).findViewById(R.id.item_comment_head_linear_iv);
        // The head's click listener is set once it has loaded.
        waitUntil("head loaded", head::hasOnClickListeners);
        head.performClick();

        PersonalActivity page = next(welcome, PersonalActivity.class);
        waitUntil("page", () -> page.findViewById(R.id.personal_main_all_linear).getVisibility() == View.VISIBLE);
        assertEquals("火锅达人", text(page, R.id.personal_main_user_name_tv));
        assertEquals(":300", text(page, R.id.persinal_main_value_tv));
        assertEquals(1, ((ListView) page.findViewById(R.id.personal_main_listview)).getAdapter().getCount());

        Button follow = page.findViewById(R.id.personal_mainpage_jiaren_btn);
        assertEquals("", follow.getText().toString()); // its word is in its picture
        assertEquals(R.drawable.care_friend, shadowOf(follow.getBackground()).getCreatedFromResId());
        // Following swaps the picture to care_friend_complete and adds user 4 to user 1's
        // attentions.
        tap(follow);
        waitUntil("followed", () -> "添加好友成功".equals(latestToast()));
        assertEquals(R.drawable.care_friend_complete, shadowOf(follow.getBackground()).getCreatedFromResId());
        assertTrue(SERVER.user("1").get("attentions").toString().contains("\"4\""));
        // Opened again, the restaurant counts the followed commenter as a friend.
        assertEquals("1", text(restaurant("110"), R.id.restraurant_friend_count_tv));
        // A second tap unfollows and removes user 4 from attentions.
        tap(follow);
        waitUntil("unfollowed", () -> "解除好友成功".equals(latestToast()));
        assertFalse(SERVER.user("1").get("attentions").toString().contains("\"4\""));

        // The big head becomes clickable after loading and opens LookPhotosActivity.
        waitUntil("big head", () -> page.findViewById(R.id.personal_main_head_iv).hasOnClickListeners());
        page.findViewById(R.id.personal_main_head_iv).performClick();
        next(page, LookPhotosActivity.class);
        // Back finishes the page.
        tap(page, "返回");
        assertTrue(page.isFinishing());
    }
}
