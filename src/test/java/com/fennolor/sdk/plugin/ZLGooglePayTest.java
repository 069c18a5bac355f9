/*
 * Tests drive the GooglePayManager singleton by calling its store-listener methods directly, then
 * check what the SDK reported in game.results and what it posted to the game's server in
 * game.server.requests. Each test gets a new Game over its own temporary folder, while the manager
 * itself comes from getInstance. The owning helper swaps the manager's private billing client by
 * reflection, so calls made after it in the same test reach the client that Store.owning returns.
 * A live purchase is expected to be checked with PAY_CHECK_ORDER, and a purchase found already
 * owned is expected to be checked with PAY_SYSTEM_COMPENSATION_ORDER; in both cases a consume
 * result follows.
 */
package com.fennolor.sdk.plugin;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static com.android.billingclient.api.Store.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;
import com.fennolor.Game;
import com.fennolor.sdk.http.ZLPayCallbackListener;
import com.fennolor.sdk.http.ZLSDKStatusCode;
import com.zalmemex.googlepay.GooglePayManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** Start with the Google Play channel, order, the store's answers, receipt check, restore, prices. */
@RunWith(RobolectricTestRunner.class)
public class ZLGooglePayTest {
    /**
     * Product details for a one-time product at 990000 micros with formattedPrice "$0.99"; the
     * price test expects that formatted string back, not the micros.
     */
    private static final String GEMS = "{\"productId\":\"fennolor.gems.60\",\"type\":\"inapp\",\"title\":\"60\",\"name\":\"60\","
            + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}}";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final GooglePayManager store = GooglePayManager.getInstance();
    private Game game;

    @Before
    public void start() throws Exception {
        // TemporaryFolder gives each test a fresh root, so a new Game starts with its own results
        // and request log.
        game = new Game(tmp.getRoot());
    }

    private void answer(int code, Purchase... purchases) {
        // Plays the store's purchase callback; with no purchases it passes an empty list, not
        // null.
        store.onPurchasesUpdated(result(code), Arrays.asList(purchases));
    }

    private List<String> receiptChecks() {
        // Requests are logged as "PATH {fields}", so a path prefix picks out receipt checks, such
        // as /account2/check_google_receipt_with_openid.
        return game.server.requests.stream().filter(r -> r.startsWith("/account2/check_google_receipt")).collect(Collectors.toList());
    }

    private String receiptCheck() throws InterruptedException {
        // PAY_CONSUME_FAIL is awaited because the receipt check comes before the consume, so the
        // check is already logged once this event appears; the first logged check is returned.
        Game.waitFor(() -> game.last(ZLSDKStatusCode.PAY_CONSUME_FAIL.name()) != null);
        return receiptChecks().get(0);
    }

    /** The player owns these purchases: the store's client is a stand-in from here on (see Store.owning). */
    private void owning(List<Purchase> inapp, List<Purchase> subs) throws Exception {
        // Runs tasks already queued on the main looper, so they finish before the client is
        // replaced.
        shadowOf(Looper.getMainLooper()).idle();
        // The field is looked up by name, so renaming mBillingClient makes this throw
        // NoSuchFieldException at run time.
        Field client = GooglePayManager.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        client.set(store, Store.owning(store, inapp, subs));
    }

    @Test
    public void orderGoesThroughServerToTheStoreWhichAnswersUnpaid() throws Exception {
        Field subs = GooglePayManager.class.getDeclaredField("mSubsIds");
        subs.setAccessible(true);
        // Exactly one subscription id is expected in the manager's list.
        assertEquals(Collections.singletonList("fennolor.vip.monthly"), subs.get(store));
        // The product's details must be delivered before ordering it.
        store.onProductDetailsResponse(result(OK), Collections.singletonList(details(GEMS)));
        ZLPayInfo info = new ZLPayInfo();
        info.setOpenid("u1");
        info.setOrderId("o1");
        info.setProduct_id("fennolor.gems.60");
        FennoLorSDK.getPay().order(info);
        String fail = game.waitForResult("PAY_FAIL");
        assertTrue(game.server.requests.get(0), game.server.requests.get(0).contains("order_id=o1"));
        assertTrue(fail, fail.matches(".*billId=bill-\\w{16}.*") && fail.contains("orderId=o1"));
        assertTrue(fail, fail.contains("payType=googleplay") && fail.contains("errorCode=" + SERVICE_DISCONNECTED));
        Thread.sleep(100);
        // With the main looper advanced a further second, the count below must still be 1, so the
        // failure is reported once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(game.results.toString(), 1, game.results.size());
    }

    @Test
    public void purchasedAnswerIsCheckedByTheServerThenConsumed() throws Exception {
        // The purchase in state 0 is expected to be reported as PAY_SUCCESS right away, before any
        // server check.
        answer(OK, purchase("bill-1", "o1", 0, "sig"));
        assertEquals("PAY_SUCCESS {orderId=o1, billId=bill-1}", game.results.get(0));
        assertTrue(receiptCheck().contains("check_type=" + ZLSDKStatusCode.PAY_CHECK_ORDER.getCode()));
        assertEquals("PAY_CONSUME_FAIL {orderId=o1, billId=bill-1}", game.last("PAY_CONSUME"));
    }

    @Test
    public void canceledOwnedPendingAndStandAloneAnswers() throws Exception {
        answer(USER_CANCELED);
        assertTrue(game.last("PAY_CANCEL").startsWith("PAY_CANCEL"));
        // ITEM_ALREADY_OWNED with no purchases is expected to fail with CODE_PURCHASE_NULL.
        answer(ITEM_ALREADY_OWNED);
        String none = game.waitForResult("PAY_FAIL");
        assertTrue(none, none.contains("errorCode=" + ZLPayCallbackListener.PayErrorCodeEnum.CODE_PURCHASE_NULL.getValue()));
        store.onProductDetailsResponse(result(OK), Collections.singletonList(details(GEMS)));
        owning(Collections.singletonList(purchase("bill-2", "o2", 0, "sig")), Collections.<Purchase>emptyList());
        // bill-2 is already owned, so pay is expected to succeed through a compensation receipt
        // check rather than a new purchase.
        FennoLorSDK.getPay().pay(game.activity, "fennolor.gems.60", "bill-2", "o2", true, "");
        assertEquals("PAY_SUCCESS {orderId=o2, billId=bill-2}", game.last("PAY_SUCCESS"));
        assertTrue(receiptCheck().contains("check_type=" + ZLSDKStatusCode.PAY_SYSTEM_COMPENSATION_ORDER.getCode()));

        // Purchase state 4 is expected to show the waiting dialog, not a result.
        answer(OK, purchase("bill-3", "o3", 4, "sig"));
        assertEquals(FennoLorSDK.getResourceString("info_pay_waiting"), Game.dialogText(Game.latestDialog(), "text_msg"));

        // With zlStandAlone set, success is expected to carry the raw signature and original JSON
        // for the game, not a server check.
        game.setting("zlStandAlone", "true");
        Purchase raw = purchase("bill-4", "o4", 0, "raw-sig");
        answer(OK, raw);
        assertTrue(game.last("PAY_SUCCESS").contains("signature=raw-sig"));
        assertTrue(game.last("PAY_SUCCESS").contains("signed_data=" + raw.getOriginalJson()));
    }

    @Test
    public void pricesStandAloneConsumeAndRestore() throws Exception {
        List<HashMap<String, String>> prices = new java.util.ArrayList<>();
        FennoLorSDK.getPay().getProductPrice(game.activity, Collections.singletonList("fennolor.gems.60"), prices::add);
        Game.waitFor(() -> prices.size() == 1);
        // Before any product details arrive, the price query answers with an empty map.
        assertEquals(new HashMap<>(), prices.get(0));
        // The subscription's price is expected to come from the formattedPrice of its pricing
        // phase.
        store.onProductDetailsResponse(result(OK), Arrays.asList(details(GEMS), details("{\"productId\":\"fennolor.vip.monthly\","
                + "\"type\":\"subs\",\"title\":\"VIP\",\"name\":\"VIP\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"t\","
                + "\"basePlanId\":\"m\",\"offerTags\":[],\"pricingPhases\":[{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\","
                + "\"formattedPrice\":\"$4.99\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}")));
        // The TreeMap sorts the keys, so the comparison does not depend on the map's order.
        assertEquals("{fennolor.gems.60=$0.99, fennolor.vip.monthly=$4.99}", new java.util.TreeMap<>(prices.get(1)).toString());

        FennoLorSDK.getPay().consumePurchaseStandAlone(game.activity, "GPA.unknown");
        // Consuming an unknown order id is expected to report PAY_CONSUME_FAIL carrying that id.
        assertTrue(game.last("PAY_CONSUME_FAIL").contains("orderId=GPA.unknown"));

        // Clearing the results lets the wait below count only restore results.
        game.results.clear();
        owning(Collections.singletonList(purchase("bill-5", "o5", 0, "sig")), Arrays.asList(subscription("o6", true), subscription("o7", false)));
        FennoLorSDK.getPay().queryPayPurchases(game.activity);
        Game.waitFor(() -> game.results.size() >= 2);
        String checks = receiptChecks().toString();
        // Of the three owned items, only o5 and the subscription built with false (o7) are
        // expected to be checked; o6 is expected to get no check.
        assertTrue(checks, receiptChecks().size() == 2 && checks.contains("GPA.o5") && checks.contains("GPA.o7"));
        assertTrue(checks.contains("check_type=" + ZLSDKStatusCode.PAY_SYSTEM_COMPENSATION_ORDER.getCode()));
        // The results are sorted because the two consumes may finish in either order.
        assertEquals("[PAY_CONSUME_FAIL {orderId=o5, billId=bill-5}, PAY_CONSUME_FAIL {orderId=o7, billId=bill-o7}]",
                game.results.stream().sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void receiptCheckConsumesOnlyOnAFinalCode() {
        List<Boolean> completes = new java.util.ArrayList<>();
        CheckPayReceiptResponse check = new CheckPayReceiptResponse(game.activity, completes::add);
        for (String reply : new String[] {"{\"rescode\":\"0\"}", "{\"rescode\":\"10037\"}", "{\"rescode\":\"10123\"}", "{}"}) {
            check.onResponse(reply);
        }
        check.onError("info_msg_request_failed");
        // rescode "0" and "10037" are expected to complete with true, while "10123", a missing
        // rescode and a request error are expected to give false.
        assertEquals(Arrays.asList(true, true, false, false, false), completes);
    }
}
