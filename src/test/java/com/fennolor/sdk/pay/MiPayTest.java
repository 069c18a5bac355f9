/*
 * Covers the Xiaomi payment channel. A Game started with zlPayChannel set to xiaomi makes
 * FennoLorSDK.getPay() a MiPay. The test then plays the store by calling the MiPayManager
 * singleton's onPurchasesUpdated, and its private callback, directly. Results are read from the
 * game's listener list and server calls from the request log. With no store on this machine an
 * order ends in PAY_FAIL with BILLING_UNAVAILABLE. Store answers decide between PAY_SUCCESS,
 * PAY_OWN_PURCHASE, PAY_FAIL, a pending wait, and the consume results.
 */
package com.fennolor.sdk.pay;

import static org.junit.Assert.*;

import com.fennolor.Game;
import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.sdk.plugin.ZLPayInfo;
import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.Purchase;
import com.zalmemex.mipay.MiPayManager;
import com.zalmemex.mipay.listeners.MiPayCallBack;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

/** Start with the Xiaomi channel, order, the store's answers, receipt check, consume. */
@RunWith(RobolectricTestRunner.class)
public class MiPayTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MiPayManager store = MiPayManager.getInstance();
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game(tmp.getRoot(), "zlPayChannel", "xiaomi");
    }

    private static Purchase purchase(String billId, String orderId) throws Exception {
        return purchase(billId, orderId, "");
    }

    /**
     * state is raw JSON placed straight after the opening brace, so a non-empty value must end
     * with a comma, as the pending case does.
     */
    private static Purchase purchase(String billId, String orderId, String state) throws Exception {
        return new Purchase("{" + state + "\"orderId\":\"MI." + orderId + "\",\"purchaseToken\":\"token-" + orderId + "\",\"skus\":[\"fennolor.gems.60\"],"
                + "\"obfuscatedAccountId\":\"" + billId + "\",\"obfuscatedProfileId\":\"" + orderId + "\"}", "mi-sig");
    }

    private long requests(String path) {
        return game.server.requests.stream().filter(r -> r.startsWith(path)).count();
    }

    @Test
    public void orderFetchesWebHookOnceThenTheStoreAnswersAndAPurchaseIsChecked() throws Exception {
        assertTrue(FennoLorSDK.getPay() instanceof MiPay);
        ZLPayInfo info = new ZLPayInfo();
        info.setOpenid("u1");
        info.setOrderId("o1");
        info.setProduct_id("fennolor.gems.60");
        FennoLorSDK.getPay().order(info);
        String fail = game.waitForResult("PAY_FAIL");
        assertTrue(fail, fail.contains("payType=xiaomi") && fail.contains("errorCode=" + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        // The bill id comes from the server as "bill-" followed by 16 word characters, and the
        // game's orderId travels with the failure.
        assertTrue(fail, fail.matches(".*billId=bill-\\w{16}.*") && fail.contains("orderId=o1"));
        game.results.clear();
        FennoLorSDK.getPay().order(info);
        game.waitForResult("PAY_FAIL");
        assertEquals(1, requests("/account2/xiaomiPayInit"));
        // Over two orders, init is requested once and a bill id once per order.
        assertEquals(2, requests("/account2/getXiaoMiBillidWithUserId"));

        store.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, "", Collections.singletonList(purchase("bill-1", "o1")));
        // Success is reported at once; the receipt check and consume then follow, and consume ends
        // in PAY_CONSUME_FAIL here.
        assertEquals("PAY_SUCCESS {orderId=o1, billId=bill-1}", game.last("PAY_SUCCESS"));
        assertEquals("PAY_CONSUME_FAIL {orderId=o1, billId=bill-1}", game.waitForResult("PAY_CONSUME"));
        assertEquals(1, requests("/account2/checkXiaoMiReceiptWithUserId"));
    }

    @Test
    public void consumeStatesAndStandAloneSignature() throws Exception {
        // Reflection reads the private mCallBack so onConsume can be fed states directly.
        Field field = MiPayManager.class.getDeclaredField("mCallBack");
        field.setAccessible(true);
        MiPayCallBack callBack = (MiPayCallBack) field.get(store);
        for (int state : new int[] {0, 10, 11, -1, 5}) {
            callBack.onConsume(state, purchase("bill-" + state, "o" + state));
        }
        // States 0 and 10 report success, 11 and -1 report failure, and state 5 adds no result, so
        // only four entries appear.
        assertEquals("[PAY_CONSUME_SUCCESS {orderId=o0, billId=bill-0}, PAY_CONSUME_SUCCESS {orderId=o10, billId=bill-10}, "
                + "PAY_CONSUME_FAIL {orderId=o11, billId=bill-11}, PAY_CONSUME_FAIL {orderId=o-1, billId=bill--1}]", game.results.toString());

        game.results.clear();
        // In stand-alone mode results carry only the purchase signature. Consuming by the store's
        // "MI.o7" order id then yields a consume result for o7.
        game.setting("zlStandAlone", "true");
        store.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, "", Collections.singletonList(purchase("bill-7", "o7")));
        store.onPurchasesUpdated(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "", Collections.singletonList(purchase("bill-8", "o8")));
        FennoLorSDK.getPay().consumePurchaseStandAlone(game.activity, "MI.o7");
        assertEquals("[PAY_SUCCESS {signature=mi-sig}, PAY_OWN_PURCHASE {signature=mi-sig}, PAY_CONSUME_FAIL {orderId=o7, billId=bill-7}]",
                game.results.toString());
    }

    @Test
    public void unsupportedFeatureFailsTheOrderAndAPendingPurchaseOnlyWaits() throws Exception {
        // A null purchase list with FEATURE_NOT_SUPPORTED still produces a PAY_FAIL with that
        // code.
        store.onPurchasesUpdated(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "not supported", null);
        String fail = game.last("PAY_FAIL");
        assertTrue(fail, fail.contains("payType=xiaomi") && fail.contains("errorCode=" + BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));

        game.results.clear();
        store.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, "",
                Collections.singletonList(purchase("bill-9", "o9", "\"purchaseState\":" + Purchase.PurchaseState.PENDING + ",")));
        // A pending purchase only shows the waiting message: no result reaches the game and no
        // receipt check is made.
        assertEquals(FennoLorSDK.getResourceString("info_pay_waiting"), Game.dialogText(Game.latestDialog(), "text_msg"));
        assertEquals("[]", game.results.toString());
        assertEquals(0, requests("/account2/checkXiaoMiReceiptWithUserId"));
    }
}
