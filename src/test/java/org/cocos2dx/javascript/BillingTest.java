/*
 * Drives the billing entry points of a launched AppActivity against BillingClient, whose
 * catalogue, owned purchases and switches are static and so shared by every client. Each step
 * calls an entry point, idles the main looper so the posted billing callbacks run, and then reads
 * the GameCtr.selfPayCtr or GameCtr.PayCtr lines they produced. A purchase goes through only after
 * allowNextPurchase, which covers a single purchase.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;

import org.cocos2dx.javascript.util.BillingManager_Google;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays the game script: calls AppActivity's entry points and reads the lines it is sent back. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private AppActivity activity;

    @Before
    public void launch() {
        activity = Launch.start().get();
        // Lets the manager's posted connection setup finish, then drops the lines it produced.
        idle();
        Launch.takeScriptLines();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> scriptAfterIdle() {
        idle();
        return Launch.takeScriptLines();
    }

    @Test
    public void productsFoundInTheCatalogueAreReportedOnBothPaths() {
        BillingClient.addProduct("a");
        BillingClient.addProduct("b");
        // With a and b in the catalogue, the query for a|b|c finds only those two, and they are
        // reported as the NO_WRAP Base64 of the JSON array of their ids.
        String expected = "GameCtr.selfPayCtr.requestProductsFinish(\""
                + Base64.encodeToString("[\"a\",\"b\"]".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\")";

        AppActivity.billInit("a|b|c");
        assertEquals(Collections.singletonList(expected), scriptAfterIdle());

        // The flag is read while a manager connects, so it is set before the second manager is
        // built, which then takes the SKU details path.
        BillingManager_Google.UseProductDetailSet(false);
        BillingManager_Google skuManager = new BillingManager_Google(activity);
        idle();
        skuManager.billInit("a|b|c");
        assertEquals(Collections.singletonList(expected), scriptAfterIdle());
    }

    @Test
    public void callsMadeWhileTheFirstConnectionIsSetUpWaitForIt() {
        BillingClient.addProduct("a");
        // create() runs only onCreate and leaves the connection setup posted, so billInit arrives
        // before the setup finishes; a single answer after idling shows that the call waited. This
        // activity also becomes the one that the static entry points use.
        Robolectric.buildActivity(AppActivity.class, Launch.launcherIntent()).create();
        AppActivity.billInit("a");
        assertEquals(Collections.singletonList("GameCtr.selfPayCtr.requestProductsFinish(\""
                        + Base64.encodeToString("[\"a\"]".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\")"),
                scriptAfterIdle());
    }

    @Test
    public void aPurchaseOfAProductTheStoreDoesNotSellFails() {
        AppActivity.launchBillingFlow("unknown");
        assertEquals(Collections.singletonList("GameCtr.selfPayCtr.onFailure(\"\")"), scriptAfterIdle());
    }

    @Test
    public void anUnpaidPurchaseIsCanceled() {
        BillingClient.addProduct("gem");
        AppActivity.launchBillingFlow("gem");
        // BillingClient cancels a purchase unless one was allowed, so this call reaches
        // onCanceled.
        assertEquals(Collections.singletonList("GameCtr.selfPayCtr.onCanceled()"), scriptAfterIdle());
    }

    @Test
    public void aPurchaseWithoutBillingFails() {
        BillingClient.setBillingUnavailable(true);
        try {
            // The switch is on before this launch, so the new activity's connection fails and the
            // purchase reports the message BillingClient gave.
            Launch.start();
            AppActivity.launchBillingFlow("gem");
            assertEquals(Collections.singletonList("GameCtr.selfPayCtr.onFailure(\"Billing service unavailable on device.\")"),
                    scriptAfterIdle());
        } finally {
            BillingClient.setBillingUnavailable(false);
        }
    }

    @Test
    public void aPaidPurchaseIsReportedUntilDeliveredThenConsumed() throws Exception {
        BillingClient.addProduct("coins");
        BillingClient.allowNextPurchase();
        AppActivity.launchBillingFlow("coins");
        List<String> lines = scriptAfterIdle();
        assertEquals(1, lines.size());
        String billProcess = lines.get(0);
        // The line carries two URL-safe Base64 fields and then the product id; the second field
        // decodes to purchase JSON whose productId is checked below.
        Matcher matcher = Pattern.compile("GameCtr\\.selfPayCtr\\.billProcess\\(\"([-_=A-Za-z0-9]+)\",\"([-_=A-Za-z0-9]+)\",\"coins\"\\)")
                .matcher(billProcess);
        assertTrue(billProcess, matcher.matches());
        String json = new String(Base64.decode(matcher.group(2), Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertEquals("coins", new JSONObject(json).getString("productId"));

        AppActivity.launchBillingFlow("coins");
        // Buying an owned product again repeats the same billProcess line rather than failing.
        assertEquals(Collections.singletonList(billProcess), scriptAfterIdle());
        AppActivity.queryPurchasesAsync(3, "k1");
        // Status 3 repeats the unconsumed purchase and then reports haveOrder with the caller's
        // key appended.
        assertEquals(Arrays.asList(billProcess, "GameCtr.PayCtr.rawMissOrderCheckReceive(\"success_haveOrder_k1\")"),
                scriptAfterIdle());

        AppActivity.paidBillListUpdate("coins");
        // Once the product is marked delivered, status 0 consumes it, which removes it from
        // BillingClient's owned list.
        AppActivity.queryPurchasesAsync(0, "k2");
        assertEquals(Collections.singletonList("GameCtr.selfPayCtr.onConsume(\"0\")"), scriptAfterIdle());
        AppActivity.queryPurchasesAsync(3, "k3");
        // With nothing owned, status 3 reports noOrder.
        assertEquals(Collections.singletonList("GameCtr.PayCtr.rawMissOrderCheckReceive(\"success_noOrder_k3\")"),
                scriptAfterIdle());
    }
}
