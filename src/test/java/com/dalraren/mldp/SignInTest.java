package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.ui.login.BundlePhoneActivity;
import com.dalraren.mldp.ui.login.WellComeActivity;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.UserInstance;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Job 1 (QQ sign-in from the launcher) and job 2 (a next start with the saved user). */
public class SignInTest extends AppTestCase {

    @Test
    public void firstStartRegistersTheQqAccountAndAsksForAPhone() {
        qqAccount("QQ-NEW-OPENID", "蜀南小妹", "女");
        // The URL has JSON-escaped slashes, but the userHead assertion expects plain ones.
        System.setProperty("qq.figureurl", "http:\\/\\/qq.example\\/head.png");
        Activity welcome = launch();
        Intent next = tapQqEntry(welcome);

        assertEquals(BundlePhoneActivity.class.getName(), next.getComponent().getClassName());
        UserInfoBean saved = (UserInfoBean) SaveData.getObj(WellComeActivity.USER_INFO_KEY);
        JsonObject stored = SERVER.user(saved.userId);
        assertEquals("QQ-NEW-OPENID", stored.get("qqId").getAsString());
        assertEquals("蜀南小妹", stored.get("userName").getAsString());
        // The server stores "g" only when the request sends "g" and "b" otherwise, so 女 has to
        // arrive as "g".
        assertEquals("g", stored.get("userGender").getAsString());
        assertEquals("http://qq.example/head.png", stored.get("userHead").getAsString());
        // The server sets userGPSCity only for a usable fix, as the city nearest to
        // location.lat/lng.
        assertEquals("成都", stored.get("userGPSCity").getAsString()); // the device's location was sent
        // A new account starts with an empty phone, which is why the phone-binding screen comes
        // next.
        assertEquals("", saved.userPhone);
    }

    @Test
    public void knownQqAccountWithAPhoneFindsItsUserAndGoesToMain() {
        qqAccount("QQ-OPENID-0001", "麻辣小王", "男");
        Activity welcome = launch();
        Intent next = tapQqEntry(welcome);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        assertEquals("1", ((UserInfoBean) SaveData.getObj(WellComeActivity.USER_INFO_KEY)).userId);
        assertNull("no new user registered", SERVER.user("8"));
    }

    @Test
    public void qqAnswerWithAnotherRetShowsItsMessage() {
        qqAccount("QQ-NEW-OPENID", "蜀南小妹", "女");
        System.setProperty("qq.ret", "100044");
        System.setProperty("qq.msg", "应用未通过审核");
        Activity welcome = launch();
        // There is no wait for a location here, because this path never reaches the login request.
        welcome.findViewById(R.id.wellcome_sina_linear).performClick();
        waitUntil("the QQ message", () -> "应用未通过审核".equals(latestToast()));

        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertNull(SaveData.getObj(WellComeActivity.USER_INFO_KEY));
        assertNull(SERVER.user("8"));
    }

    @Test
    public void nextStartWithTheSavedUserGoesStraightToMain() {
        signedIn("2");
        Activity welcome = launch();

        // No tap is needed: launching alone has to start the main screen.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        assertEquals("2", UserInstance.getUserInstance().getUserInfo().userId);
    }

    private static void qqAccount(String openId, String nickname, String gender) {
        System.setProperty("qq.openid", openId);
        System.setProperty("qq.nickname", nickname);
        System.setProperty("qq.gender", gender);
    }

    /** Taps the QQ entry and waits until the signed-in user leads to the next screen. */
    private static Intent tapQqEntry(Activity welcome) {
        // A "len" of 1 is getFloat's default here, and it matches the 1.0/1.0 pair the server
        // treats as no location. A change shows the app has stored a fix, so the login that
        // follows can send the city.
        waitUntil("the device's location", () -> WellComeActivity.preLen.getFloat("len", 1) != 1);
        welcome.findViewById(R.id.wellcome_sina_linear).performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // return it.
        waitUntil("the next screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        return shadowOf(welcome).getNextStartedActivity();
    }
}
