/*
 * Drives the registration and login screens against a CloudServer that is started fresh for each
 * test and stopped after it. The tests check what the screens refuse on their own and how they
 * handle the cloud's rejections. The registration tests share fillRegistration, which fills the
 * form but does not submit it.
 */
package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.UI.Activity.RegisterLogin.SendEmailCodeActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudServer;

/** What the account screens check before and after the cloud answers. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private CloudServer cloud;
    private AppDriver driver;

    @Before
    public void setUp() {
        cloud = CloudServer.start(0);
        // The base URL is set before startApp, so the app's requests go to this test's server,
        // whose address depends on the port it was given.
        ServerConstent.baseURL = cloud.baseUrl();
        driver = new AppDriver();
        driver.startApp();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Opens the registration form from the launch screen and fills it with a fixed email and
     * username. The terms box is ticked directly on the view, not by a tap.
     */
    private void fillRegistration(String password, String again) {
        driver.tap(R.id.btn_sign);
        driver.type(R.id.activity_register_email_et, "ann@example.com");
        driver.type(R.id.activity_register_username_et, "ann_01");
        driver.type(R.id.activity_register_pwd_et, password);
        driver.type(R.id.activity_register_re_pwd_et, again);
        ((CheckBox) driver.current.findViewById(R.id.activity_register_terms_n_condition_checkbox)).setChecked(true);
    }

    @Test
    public void mismatchedPasswordsKeepTheUserOnTheForm() {
        fillRegistration("secret123", "secret124");
        TextInputLayout again = driver.current.findViewById(R.id.activity_register_re_pwd_layout);
        // The mismatch is flagged on the repeat-password field as soon as it is typed, before any
        // submit.
        assertEquals(driver.current.getString(R.string.register_enter_error_match), again.getError().toString());
        // A null result from tap means no new screen opened, so the user stays on the form, which
        // shows the fill-all-fields message.
        assertNull(driver.tap(R.id.activity_register_register_btn));
        assertTrue(driver.waitForText(driver.current.getString(R.string.please_enter_all_fields), 2000));
    }

    @Test
    public void aWrongPasswordShowsTheCloudsAnswer() {
        cloud.addAccount("bob", "bob@example.com", "secret123");
        driver.tap(R.id.btn_login);
        driver.type(R.id.activity_login_email_et, "bob");
        driver.type(R.id.activity_login_pwd_et, "secret999");
        assertNull(driver.tap(R.id.activity_login_login_btn));
        // The failure message lists the texts on screen, so a failed wait shows what the app
        // displayed instead.
        assertTrue(AppDriver.texts(driver.current).toString(), driver.waitForText("password", 2000));
    }

    @Test
    public void aPasswordTypedAndClearedAgainIsNotSent() {
        cloud.addAccount("bob", "bob@example.com", "secret123");
        driver.tap(R.id.btn_login);
        driver.type(R.id.activity_login_email_et, "bob");
        driver.type(R.id.activity_login_pwd_et, "secret123");
        // Typing an empty string after a correct password leaves the field empty, so the login is
        // refused locally with the fill-all-fields message.
        driver.type(R.id.activity_login_pwd_et, "");
        assertNull(driver.tap(R.id.activity_login_login_btn));
        assertTrue(driver.waitForText(driver.current.getString(R.string.please_enter_all_fields), 2000));
    }

    @Test
    public void aWrongOrExpiredCodeDoesNotRegister() {
        fillRegistration("secret123", "secret123");
        assertTrue(driver.tap(R.id.activity_register_register_btn) instanceof SendEmailCodeActivity);
        driver.run(500);
        String code = cloud.lastCode("ann@example.com");

        // Picks a code that surely differs from the real one: if the cloud sent 000000 this types
        // 111111, otherwise 000000.
        driver.type(R.id.activity_send_email_code_et, code.equals("000000") ? "111111" : "000000");
        assertNull(driver.follow(3000));
        // After expiry even the real code is refused, and the user stays on the code screen.
        cloud.expireCodes("ann@example.com");
        driver.type(R.id.activity_send_email_code_et, code);
        assertNull(driver.follow(3000));
        assertTrue(driver.current instanceof SendEmailCodeActivity);
    }
}
