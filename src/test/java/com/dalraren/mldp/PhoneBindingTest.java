/*
 * Tests BundlePhoneActivity: a signed-in user without a phone binds one and goes to the main
 * screen, empty, short or taken numbers are refused with their messages, jump skips binding, and
 * binding started from recharge returns to RechangeActivity. Each test checks both the screen
 * started next and the phone stored for user 4 on the test server. tapConfirm types a number and
 * taps confirm; bind does the same and then waits for the screen binding leads to.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.ui.login.BundlePhoneActivity;
import com.dalraren.mldp.ui.login.WellComeActivity;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.ui.oneself.RechangeActivity;
import com.dalraren.mldp.utils.SaveData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: binding a phone on BundlePhoneActivity. */
public class PhoneBindingTest extends AppTestCase {

    @Test
    public void signedInUserWithoutPhoneBindsOneAndGoesToMain() {
        // Read during the sign-in below, where it selects user 4.
        System.setProperty("qq.openid", "QQ-OPENID-0004"); // user 4 has no phone
        Activity welcome = launch();
        // len reads as 1 until a value is stored, so this waits until the welcome screen has saved
        // the location.
        waitUntil("the device's location", () -> WellComeActivity.preLen.getFloat("len", 1) != 1);
        // Signing in with a user who has no phone leads to the binding screen instead of main.
        welcome.findViewById(R.id.wellcome_sina_linear).performClick();
        waitUntil("the phone screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        BundlePhoneActivity bundle = next(welcome, BundlePhoneActivity.class);

        // A valid eleven-digit number not bound to anyone.
        Intent next = bind(bundle, "13912345678");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(bundle.isFinishing());
        // The phone is checked in both the server record and the saved user, so it is known
        // without signing in again.
        assertEquals("13912345678", SERVER.user("4").get("userPhone").getAsString());
        assertEquals("13912345678", ((UserInfoBean) SaveData.getObj(WellComeActivity.USER_INFO_KEY)).userPhone);
    }

    @Test
    public void refusedNumbersShowTheirMessages() {
        signedIn("4");
        BundlePhoneActivity bundle = Robolectric.buildActivity(BundlePhoneActivity.class).setup().get();

        // An empty number is refused on the device with a toast.
        tapConfirm(bundle, "");
        assertEquals("号码不能为空!", latestToast());
        // Ten digits are refused on the device too.
        tapConfirm(bundle, "1391234567");
        assertEquals("请输入正确的手机号码!", latestToast());
        // No loading dialog means neither refusal made a request.
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        // A well-formed number is sent, and the server refuses it.
        tapConfirm(bundle, "13800000001"); // user 1's number
        waitUntil("the server's answer", () -> "该手机号码已被其他用户绑定".equals(latestToast()));
        // After the refusal the screen stays open and starts nothing.
        assertNull(shadowOf(bundle).getNextStartedActivity());
        assertFalse(bundle.isFinishing());
        // The refused number is not stored, so user 4's phone stays empty.
        assertEquals("", SERVER.user("4").get("userPhone").getAsString());
    }

    @Test
    public void jumpSkipsAndRechargeIsResumedAfterBinding() {
        signedIn("4");
        BundlePhoneActivity bundle = Robolectric.buildActivity(BundlePhoneActivity.class).setup().get();
        // Jump goes to main and finishes without binding anything.
        bundle.findViewById(R.id.bundle_phone_jump_btn).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(bundle).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bundle.isFinishing());
        assertEquals("", SERVER.user("4").get("userPhone").getAsString());

        // RechangeActivity asks for a phone with this extra when the user has none
        Intent fromRecharge = new Intent(RuntimeEnvironment.getApplication(), BundlePhoneActivity.class)
                .putExtra(BundlePhoneActivity.RECHANGE_PAGE_KEY, "rechange");
        // Built with the recharge extra, so a successful bind leads back to RechangeActivity
        // instead of main.
        bundle = Robolectric.buildActivity(BundlePhoneActivity.class, fromRecharge).setup().get();
        Intent next = bind(bundle, "13912345678");
        assertEquals(RechangeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13912345678", SERVER.user("4").get("userPhone").getAsString());
    }

    /**
     * Sets the number field and taps confirm without waiting for an answer.
     */
    private static void tapConfirm(Activity bundle, String number) {
        ((EditText) bundle.findViewById(R.id.bundle_phone_et)).setText(number);
        bundle.findViewById(R.id.bundle_phone_confirm_btn).performClick();
    }

    /** Types the number, taps confirm and waits for the screen binding leads to. */
    private static Intent bind(Activity bundle, String number) {
        tapConfirm(bundle, number);
        // peek leaves the intent in place, so the get that follows still returns it.
        waitUntil("the next screen", () -> shadowOf(bundle).peekNextStartedActivity() != null);
        return shadowOf(bundle).getNextStartedActivity();
    }
}
