package com.evrino.rollereye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.evrino.rollereye.Api.ServerServiceApi;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.UI.Activity.CloudService.CardActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudMealActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudOrderActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudSubscriptionActivity;
import com.evrino.rollereye.UI.Activity.Monitor.PathChoiseActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The subscription's rules: an unpaid order's buttons, paying an existing order, an empty card form. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest extends WithRobotAccount {
    private Activity subscription;

    @Before
    public void setUp() {
        assertTrue(driver.logIn("bob", "secret123") instanceof ScoutActivity);
        // The photo entry must open PathChoiseActivity. The 500 ms run lets it settle before the
        // cloud path is tapped.
        assertTrue(driver.tap(R.id.photo_ly) instanceof PathChoiseActivity);
        driver.run(500);
        subscription = driver.tap(R.id.activity_path_cloud);
        assertTrue(subscription instanceof CloudSubscriptionActivity);
    }

    private ServerServiceApi api() {
        return Global.getInstance().getHttpServices().getServerServiceAPI();
    }

    private String token() {
        return SharedPreferenceData.getUserToken(driver.app);
    }

    /**
     * Takes the id of the first order in the query result. Both tests call it when the account has
     * exactly one order.
     */
    private String lastOrder() {
        return api().queryOrders(token(), "0", 10).blockingFirst().getData().get(0).getId();
    }

    /**
     * Finds the view with the given id inside the list row that shows the order's id.
     */
    private View inOrder(String order, int id) {
        return MediaRows.inRow(driver, order, id);
    }

    @Test
    public void anUnpaidOrderKeepsItsPayButtonsUntilTheCloudMarksItPaid() {
        // An order made earlier and left unpaid.
        api().payment(token(), "2").blockingFirst();
        // The order exists before the orders screen opens. Its row must show both the pay and
        // cancel buttons.
        String order = lastOrder();
        Activity orders = driver.tap(R.id.right_btn);
        assertTrue(orders instanceof CloudOrderActivity);
        assertTrue(driver.waitForText(order, 3000));
        assertEquals(View.VISIBLE, inOrder(order, R.id.item_adapter_order_paid).getVisibility());
        assertEquals(View.VISIBLE, inOrder(order, R.id.item_adapter_order_cancel).getVisibility());

        // Paying it goes to the card form for that order; the card stays unpaid and no new order is made.
        inOrder(order, R.id.item_adapter_order_paid).performClick();
        Activity card = driver.follow(3000);
        assertTrue(card instanceof CardActivity);
        assertTrue(AppDriver.texts(card).containsAll(java.util.Arrays.asList("Monthly plan", "$4.99")));
        // The expiry year is the current year's last two digits plus 2; for example, digits 30
        // give "12/32".
        SubscriptionTest.typeCard(card, "4242424242424242", "12/" + (java.time.LocalDate.now().getYear() % 100 + 2), "123");
        card.findViewById(R.id.purchase_button).performClick();
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains("Card payments are not available in this build."), 3000));
        MediaRows.tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), card.getString(R.string.OK));
        // After the payment refusal, the order must still read Unpaid, with status 1 in the cloud.
        // The order count must still be one, so paying an existing order creates no new one.
        driver.back(orders);
        assertTrue(AppDriver.texts(orders).contains(orders.getString(R.string.Unpaid)));
        assertEquals(1, world.cloud.orderStatus(order));
        assertEquals(1, api().queryOrders(token(), "0", 10).blockingFirst().getData().size());

        // Only the cloud marks an order paid; then the list shows it without the buttons.
        assertEquals(0, api().queryInfo(token()).blockingFirst().getData().getMember());
        world.cloud.markOrderPaid(order);
        // Closes the orders screen and opens it again from the subscription screen, so the list is
        // loaded anew after the cloud change.
        orders.findViewById(R.id.layout_left).performClick();
        driver.back(subscription);
        assertTrue(driver.tap(R.id.right_btn) instanceof CloudOrderActivity);
        assertTrue(driver.waitForText(driver.current.getString(R.string.Paid), 3000));
        assertEquals(View.GONE, inOrder(order, R.id.item_adapter_order_paid).getVisibility());
        assertEquals(View.GONE, inOrder(order, R.id.item_adapter_order_cancel).getVisibility());
    }

    @Test
    public void anEmptyCardFormPaysNothingAndKeepsTheUserOnTheForm() {
        assertTrue(driver.tap(R.id.activity_cloud_subscription_order) instanceof CloudMealActivity);
        assertTrue(driver.waitForText("Monthly plan", 3000));
        MediaRows.inRow(driver, "Monthly plan", R.id.item_adapter_meal_order).performClick();
        Activity card = driver.follow(3000);
        assertTrue(card instanceof CardActivity);
        // Purchasing with every card field empty must show no dialog and keep CardActivity open.
        // The order the plan tap created stays at status 1.
        card.findViewById(R.id.purchase_button).performClick();
        driver.run(1000);

        // The cloud was asked for the order, but nothing is confirmed: no message, the form stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(card.isFinishing());
        assertEquals(1, world.cloud.orderStatus(lastOrder()));
    }

    /** Whether a dialog of this screen (a message or a loading overlay) is showing. */
    private static boolean dialogShowingOn(Activity screen) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.content.Context context = dialog.getContext();
            while (context instanceof android.content.ContextWrapper && context != screen) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            if (context == screen && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Asks for the free trial on the plan screen and waits for the cloud's answer. */
    private void askForTheTrial() {
        assertTrue(driver.tap(R.id.activity_cloud_subscription_order) instanceof CloudMealActivity);
        assertTrue(driver.waitForText("Free trial", 3000));
        MediaRows.inRow(driver, "Free trial", R.id.item_adapter_meal_order).performClick();
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(driver.current.getString(R.string.OK)), 3000));
    }

    @Test
    public void aSecondTrialRequestIsRefusedAndTheUserCanGoOn() {
        askForTheTrial();
        MediaRows.tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), driver.current.getString(R.string.OK));
        driver.back(subscription);
        askForTheTrial();
        Activity plans = driver.current;
        assertFalse(AppDriver.dialogTexts().contains(plans.getString(R.string.setting_subscription_video_cloud_purchase_success)));
        MediaRows.tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), plans.getString(R.string.OK));
        driver.run(100);

        // Nothing is left over the plans: the user goes back; the cloud kept the one request.
        assertFalse(dialogShowingOn(plans));
        plans.findViewById(R.id.layout_left).performClick();
        assertTrue(plans.isFinishing());
        assertEquals(java.util.Collections.singletonList("1"), world.cloud.trialRequests("bob"));
    }
}
