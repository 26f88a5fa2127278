/*
 * Covers a logged-in user's profile, logout, password change and app restart, against a
 * CloudServer started for each test. setUp creates the account and binds a robot to it through the
 * app's own API, then logs in on screen, so every test begins on the home screen. restart
 * relaunches the app as the launcher would and follows it to the screen where it settles.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evrino.rollereye.Api.ServerServiceApi;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.HelloActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LaunchActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.AccoutPwdActivity;
import com.evrino.rollereye.UI.Activity.Setting.UserInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudServer;

/** J6, J7 and the returning user's routes: a logged-in account with a robot, against the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    private CloudServer cloud;
    private AppDriver driver;

    @Before
    public void setUp() {
        cloud = CloudServer.start(0);
        ServerConstent.baseURL = cloud.baseUrl();
        driver = new AppDriver();
        cloud.addAccount("bob", "bob@example.com", "secret123");
        cloud.addRobot("SN0001", "key-1");
        // The API login returns the token that bindRobot needs. Binding before the on-screen login
        // lets that login end on ScoutActivity rather than the setup guide.
        String token = api().login("bob", "secret123").blockingFirst().getData().getToken();
        api().bindRobot(token, "SN0001", "key-1", 1).blockingFirst();

        driver.startApp();
        driver.tap(R.id.btn_login);
        driver.type(R.id.activity_login_email_et, "bob");
        driver.type(R.id.activity_login_pwd_et, "secret123");
        assertTrue(driver.tap(R.id.activity_login_login_btn) instanceof ScoutActivity);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private ServerServiceApi api() {
        return Global.getInstance().getHttpServices().getServerServiceAPI();
    }

    /**
     * Launches HelloActivity with the launcher's MAIN intent and returns the screen reached after
     * following it for up to 8000 ms.
     */
    private Activity restart() {
        driver.launch(HelloActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return driver.follow(8000);
    }

    @Test
    public void viewTheProfileAndLogOut() {
        Activity info = driver.tap(R.id.userview_ly);
        assertTrue(String.valueOf(info), info instanceof UserInfoActivity);
        assertTrue(driver.waitForText("bob@example.com", 5000));

        driver.current.findViewById(R.id.right_title).performClick();
        // The logout button opens a confirmation dialog. Robolectric's latest dialog is the one
        // just shown, and its positive button confirms the logout.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_positive_btn).performClick();
        assertTrue(driver.follow(3000) instanceof LaunchActivity);
        assertNull(SharedPreferenceData.getDefaultUser(driver.app));
        String token = SharedPreferenceData.getUserToken(driver.app);
        // After logout the token may be either null or empty; both count as cleared.
        assertTrue(token == null || token.isEmpty());
    }

    @Test
    public void changeThePasswordAndTheOldOneStopsWorking() {
        driver.tap(R.id.userview_ly);
        assertTrue(driver.tap(R.id.activity_user_info_btn) instanceof AccoutPwdActivity);
        driver.type(R.id.activity_account_pwd_old_et, "secret123");
        driver.type(R.id.activity_account_pwd_pwd_et, "better456");
        driver.type(R.id.activity_account_pwd_confirm_et, "better456");
        driver.current.findViewById(R.id.activity_account_pwd_btn).performClick();
        // Gives the password-change request 1000 ms to reach the cloud before the logins below
        // check its effect directly through the API.
        driver.run(1000);

        // The old password must no longer give code 200, and the new one must.
        assertNotEquals(200, api().login("bob", "secret123").blockingFirst().getCode());
        assertEquals(200, api().login("bob", "better456").blockingFirst().getCode());
    }

    @Test
    public void aReturningUserGoesStraightToTheHomeScreen() {
        Activity home = restart();
        assertTrue(String.valueOf(home), home instanceof ScoutActivity);
    }

    @Test
    public void anExpiredTokenSendsTheUserBackToLaunch() {
        // The token saved on the device stays, but the cloud now rejects it, so the restart must
        // land on LaunchActivity instead of the home screen.
        cloud.expireTokens("bob");
        Activity back = restart();
        assertTrue(String.valueOf(back), back instanceof LaunchActivity);
    }
}
