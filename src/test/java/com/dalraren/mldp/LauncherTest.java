/*
 * Resolves the app's launch intent from the manifest and checks that it names WellComeActivity. It
 * then builds that screen from the intent and checks that the wellcome_sina_linear button is
 * visible and clickable.
 */
package com.dalraren.mldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalraren.mldp.ui.login.WellComeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LauncherTest extends AppTestCase {

    @Test
    public void launcherFromManifestShowsQqSignIn() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalraren.mldp");
        assertEquals(WellComeActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View qq = activity.findViewById(R.id.wellcome_sina_linear);
        assertEquals(View.VISIBLE, qq.getVisibility());
        assertTrue(qq.isClickable());
    }
}
