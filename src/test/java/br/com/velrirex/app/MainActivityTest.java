/*
 * Builds MainActivity under Robolectric before each test and talks to its Capacitor bridge through
 * the androidBridge JavaScript interface, reading replies from the scripts the bridge evaluates in
 * the WebView. send posts one message and pumps the loopers until the main one is idle, collecting
 * every new reply; call requires exactly one reply, and error requires a failed purchase. Billing
 * outcomes depend on the static BillingClient.paid flag, which start resets to false and some
 * tests set to true. Purchases made earlier in a test change the answers that come later. LockTask
 * replies are checked against the ActivityManager lock task state.
 */
package br.com.velrirex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Runs MainActivity with its Capacitor bridge and calls the plugins as the page's JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    /**
     * Incremented before each message, so a test's first message gets id "1" and every message in
     * a test gets its own id.
     */
    private int callbackId;

    @Before
    public void start() {
        // paid is static and outlives a test, so it is reset here; otherwise a test that sets it
        // true would let later tests' purchases succeed.
        BillingClient.paid = false;
        // Gives Robolectric's WebView a current package with a version name, set before the
        // activity is built so that setup already sees it.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup drives the activity through create, start and resume, so the bridge and its
        // WebView exist once this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a plugin call to the bridge and returns every answer sent back to the page, in order. */
    private List<JSONObject> send(String pluginId, String methodName, String options) throws Exception {
        // options is parsed by org.json, which accepts unquoted keys and single quotes, so tests
        // can write {inapp: ['premium']}.
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", "" + ++callbackId)
                .put("pluginId", pluginId).put("methodName", methodName).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        List<JSONObject> answers = new ArrayList<>();
        // Remembers the script evaluated before this message, so an old reply is not collected
        // again.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each pass runs at most one main-thread task, then drains every other looper so work
        // handed off can post back, then compares the last evaluated script with the previous one.
        // The idle check lets the first pass run even if posting queued nothing, and the loop ends
        // once the main queue is empty, so replies that arrive several posted tasks later are
        // still caught.
        do {
            if (!main.isIdle()) main.runOneTask();
            for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && !js.equals(last)) {
                // Cuts the window.Capacitor.fromNative( prefix and the final parenthesis:
                // window.Capacitor.fromNative({...}) leaves {...}.
                answers.add(new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1)));
                last = js;
            }
        } while (!main.isIdle());
        return answers;
    }

    private JSONObject call(String pluginId, String methodName, String options) throws Exception {
        List<JSONObject> answers = send(pluginId, methodName, options);
        // The reply list is the assertion message, so a wrong count shows what actually came back.
        assertEquals(answers.toString(), 1, answers.size());
        return answers.get(0);
    }

    /**
     * Attempts a purchase, asserts the reply failed and returns its error object, which holds
     * message and code.
     */
    private JSONObject error(String productId) throws Exception {
        JSONObject answer = call("Billing", "purchase", "{productId: '" + productId + "'}");
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error");
    }

    @Test
    public void startBringsUpBridgeWithBothPlugins() {
        assertNotNull(activity.getBridge().getPlugin("Billing"));
        assertNotNull(activity.getBridge().getPlugin("LockTask"));
        assertTrue(shadowOf(webView).getJavascriptInterface("androidBridge") instanceof MessageHandler);
    }

    @Test
    public void lockTaskStartsAndStops() throws Exception {
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        assertTrue(call("LockTask", "start", "{}").getBoolean("success"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, manager.getLockTaskModeState());
        assertTrue(call("LockTask", "stop", "{}").getBoolean("success"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, manager.getLockTaskModeState());
    }

    @Test
    public void getDeviceIdAnswersAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // getString on the data object yields its JSON text, so the whole object is compared as
        // text.
        assertEquals("{\"id\":\"9774d56d682e549c\"}", call("Billing", "getDeviceId", "{}").getString("data"));
    }

    @Test
    public void getProductsListsRequestedProductsOfBothTypes() throws Exception {
        // Five ids are asked for, but only three products come back; premium as inapp comes first
        // and anual as subs comes last.
        JSONArray products = call("Billing", "getProducts", "{inapp: ['premium', 'mensal', 'x'], subs: ['mensal', 'anual']}")
                .getJSONObject("data").getJSONArray("products");
        assertEquals(3, products.length());
        assertEquals("{\"productId\":\"premium\",\"type\":\"inapp\",\"title\":\"Premium\",\"price\":\"R$ 19,90\"}",
                products.getString(0));
        // A subscription costs the last phase of its first offer; one with no offer has no price.
        assertEquals("R$ 9,90", products.getJSONObject(1).getString("price"));
        assertEquals("{\"productId\":\"anual\",\"type\":\"subs\",\"title\":\"Assinatura anual\"}", products.getString(2));

        // A string where an array is expected gives no product id to look up, so the call fails
        // instead of returning an empty list.
        assertEquals("nenhum productId informado",
                call("Billing", "getProducts", "{inapp: 'premium'}").getJSONObject("error").getString("message"));
    }

    @Test
    public void purchaseUnpaidIsCancelled() throws Exception {
        // Loads premium first so the purchase reaches the flow, which cancels because paid is
        // false.
        call("Billing", "getProducts", "{inapp: ['premium']}");
        JSONObject error = error("premium");
        assertEquals("compra cancelada", error.getString("message"));
        assertEquals("USER_CANCELED", error.getString("code"));
    }

    @Test
    public void purchasePaidResolvesAndNotifiesListener() throws Exception {
        BillingClient.paid = true;
        call("Billing", "getProducts", "{subs: ['mensal']}");
        // send is used instead of call, so the number of replies to addListener is not checked.
        send("Billing", "addListener", "{eventName: 'purchaseUpdated'}");
        // The purchase brings two replies: first the purchaseUpdated event, sent on the
        // addListener callback and so carrying its methodName, then the purchase call's own
        // result.
        List<JSONObject> answers = send("Billing", "purchase", "{productId: 'mensal'}");
        assertEquals(answers.toString(), 2, answers.size());
        assertEquals("addListener", answers.get(0).getString("methodName"));
        JSONObject purchase = answers.get(1).getJSONObject("data");
        // Compares JSON text, so the event and the result must list the same purchase fields in
        // the same order.
        assertEquals(purchase.toString(), answers.get(0).getString("data"));
        assertEquals("mensal", purchase.getString("productId"));
        assertEquals(1, purchase.getInt("purchaseState"));
        assertFalse(purchase.getBoolean("acknowledged"));
        // Token and order id are drawn separately, so they differ.
        assertNotEquals(purchase.getString("purchaseToken"), purchase.getString("orderId"));
    }

    @Test
    public void purchaseRejectsUnloadedOfferlessAndOwnedProducts() throws Exception {
        BillingClient.paid = true;
        // Nothing is loaded yet, so this fails before any purchase flow starts.
        assertEquals("produto nao carregado — chame getProducts antes", error("premium").getString("message"));
        call("Billing", "getProducts", "{inapp: ['premium'], subs: ['anual']}");
        assertEquals("assinatura sem oferta configurada no Play Console", error("anual").getString("message"));
        // This first purchase of premium succeeds, so the next attempt reaches the flow with
        // premium already owned.
        call("Billing", "purchase", "{productId: 'premium'}");
        assertEquals("ALREADY_OWNED", error("premium").getString("code"));
    }

    @Test
    public void getPurchasesListsOwnedInAppAndSubscriptions() throws Exception {
        BillingClient.paid = true;
        call("Billing", "getProducts", "{inapp: ['premium'], subs: ['mensal']}");
        // mensal is bought before premium, yet premium is listed first: in-app purchases are
        // listed before subscriptions.
        call("Billing", "purchase", "{productId: 'mensal'}");
        call("Billing", "purchase", "{productId: 'premium'}");
        JSONArray purchases = call("Billing", "getPurchases", "{}").getJSONObject("data").getJSONArray("purchases");
        assertEquals(2, purchases.length());
        assertEquals("premium", purchases.getJSONObject(0).getString("productId"));
        assertEquals("mensal", purchases.getJSONObject(1).getString("productId"));
    }
}
