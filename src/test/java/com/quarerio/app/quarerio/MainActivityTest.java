/*
 * Runs MainActivity under Robolectric and plays the Dart side. Each test calls a method on one of
 * the app's channels through the engine's DartExecutor, then checks the reply and any intents the
 * call started. Activities named by those intents are built from the same intents, so the test
 * sees them as launched. Each getNextStartedActivity call takes the oldest intent from the
 * application's queue, so tests read intents in start order or clear the queue first.
 */
package com.quarerio.app.quarerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alleFen.zbApp.wxapi.WXPayEntryActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/** Each job as the Dart side and Android drive it, through MainActivity's channels. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt by start() before each test: main is the resumed activity whose engine carries the
     * channels, and application records every activity start.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ShadowApplication application;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The static field below outlives any one activity, so it is cleared here; otherwise a
        // test could begin with a pay entry class name set by an earlier test.
        application = shadowOf(main.getApplication());
        // The OpenSDK keeps WeChat's pay activity in a static field
        ReflectionHelpers.setStaticField(Class.forName("com.tencent.mm.opensdk.openapi.BaseWXApiImplV10"), "wxappPayEntryClassname", null);
    }

    /**
     * Turns alternating keys and values into the arguments map: for example, ("url", u) gives
     * {url=u}. A repeated key keeps its last value, and an odd count throws.
     */
    private DartExecutor.Reply call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return main.getFlutterEngine().getDartExecutor().invoke(channel, method, arguments);
    }

    /**
     * setup() drives the activity through create and resume, so a screen that rejects its intent
     * already reports isFinishing.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the app started, which must be of the given type. */
    private <T extends Activity> T openStarted(Class<T> type) {
        Intent intent = application.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** The view at a path of child indexes under the activity's content. */
    private static View view(Activity activity, int... path) {
        View view = activity.findViewById(android.R.id.content);
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    @Test
    public void registersFourChannelsThatAnswerNotImplementedToUnknownMethods() {
        for (String channel : new String[] {"quarerio/payment", "quarerio/legal", "quarerio/external", "quarerio/channel"}) {
            assertTrue(channel, call(channel, "unknown").notImplemented);
        }
    }

    @Test
    public void weChatH5PageLoadsWithRefererAndHandsWeixinLinksOut() {
        assertEquals(true, call("quarerio/payment", "openWeChatH5", "url", "https://pay.example.com/h5", "referer", "https://shop.example.com").value);
        PaymentWebViewActivity page = openStarted(PaymentWebViewActivity.class);
        ShadowWebView webView = shadowOf((WebView) view(page, 0));
        assertEquals("https://pay.example.com/h5", webView.getLastLoadedUrl());
        assertEquals(Map.of("Referer", "https://shop.example.com"), webView.getLastAdditionalHttpHeaders());
        // Only the weixin link is taken from the page (true) and handed out as an intent with that
        // link as its data; the https link returns false and stays in the web view.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(null, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", application.getNextStartedActivity().getDataString());
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(null, "https://pay.example.com/next"));
        // Once the page has history, back goes to the web view's previous page.
        webView.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());

        // With no referer, no header map is passed at all (null, not empty). A blank URL makes the
        // page finish during setup, and the channel answers it with invalid-url.
        PaymentWebViewActivity noReferer = open(PaymentWebViewActivity.class, PaymentWebViewActivity.Companion.createIntent(main, "https://pay.example.com/h5", null));
        assertNull(shadowOf((WebView) view(noReferer, 0)).getLastAdditionalHttpHeaders());
        assertTrue(open(PaymentWebViewActivity.class, PaymentWebViewActivity.Companion.createIntent(main, " ", null)).isFinishing());
        assertEquals("invalid-url", call("quarerio/payment", "openWeChatH5", "url", " ").errorCode);
    }

    @Test
    public void weChatAppPaymentGoesToWeChatOnceInstalled() {
        // Index 7 holds the packageValue value, which the last step blanks to get invalid-payment.
        // The timestamp 12.9 reaches the intent as "12", so the fraction is dropped, not rounded.
        Object[] fields = {"appId", "wx123", "partnerId", "1900000109", "prepayId", "wx2014",
                "packageValue", "Sign=WXPay", "nonceStr", "5K8264", "timestamp", 12.9, "sign", "C380BEC2"};
        assertEquals(false, call("quarerio/payment", "openWeChatApp", fields).value);

        // The package's metadata names the pay entry activity, and the started intent must point
        // at exactly that class.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(main.getPackageManager()).installPackage(weChat);
        // Drops earlier starts so that the next intent read is the pay intent.
        application.clearNextStartedActivities();
        assertEquals(true, call("quarerio/payment", "openWeChatApp", fields).value);
        Intent intent = application.getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXPayEntryActivity", intent.getComponent().getClassName());
        assertEquals("wx123", intent.getStringExtra("_wxapi_payreq_appid"));
        assertEquals("wx2014", intent.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals("12", intent.getStringExtra("_wxapi_payreq_timestamp"));
        assertEquals("C380BEC2", intent.getStringExtra("_wxapi_payreq_sign"));

        fields[7] = " ";
        assertEquals("invalid-payment", call("quarerio/payment", "openWeChatApp", fields).errorCode);
    }

    @Test
    public void weChatPaymentResultReachesDartOnce() throws Exception {
        String content = "weixin://sendresp?appid=wx123", appPackage = "com.tencent.mm";
        int sdkVersion = 638058496;
        // %032x pads the MD5 to 32 hex digits, since BigInteger drops leading zero bytes that the
        // hex form must keep.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((content + sdkVersion + appPackage + "mMcShCsTr").substring(1, 9).getBytes(StandardCharsets.UTF_8));
        Intent fromWeChat = new Intent(main, WXPayEntryActivity.class)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", appPackage)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_checksum", String.format("%032x", new BigInteger(1, md5)).getBytes(StandardCharsets.UTF_8))
                .putExtra("_wxapi_command_type", 5)
                .putExtra("_wxapi_baseresp_errcode", -2)
                .putExtra("_wxapi_baseresp_errstr", "用户取消");
        assertTrue(open(WXPayEntryActivity.class, fromWeChat).isFinishing());

        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        // After a pause and resume, exactly one call has reached Dart with the code and message. A
        // second pause and resume adds none, so the result is delivered once.
        controller.pause().resume();
        assertEquals(1, dart.sent.size());
        assertEquals("quarerio/payment", dart.sent.get(0).getKey());
        assertEquals("onWeChatPaymentResult", dart.sent.get(0).getValue().method);
        assertEquals(Map.of("errCode", -2, "errStr", "用户取消"), dart.sent.get(0).getValue().arguments);
        controller.pause().resume();
        assertEquals(1, dart.sent.size());
    }

    @Test
    public void legalDocumentShowsToolbarOverPageAndKeepsToWebPages() {
        assertEquals(true, call("quarerio/legal", "openLegalDocument", "title", "用户协议", "url", "https://example.com/terms").value);
        LegalDocumentActivity legal = openStarted(LegalDocumentActivity.class);
        // The toolbar is the content's first child, holding the close label and then the title;
        // the web view is the content's second child.
        TextView close = (TextView) view(legal, 0, 0, 0);
        assertEquals("关闭", close.getText().toString());
        assertEquals("用户协议", ((TextView) view(legal, 0, 0, 1)).getText().toString());
        ShadowWebView page = shadowOf((WebView) view(legal, 0, 1));
        assertEquals("https://example.com/terms", page.getLastLoadedUrl());
        LegalWebViewClient client = (LegalWebViewClient) page.getWebViewClient();
        // Plain http pages stay in the web view, while mailto links and an https URL with no host
        // are taken from it (true).
        assertFalse(client.shouldOverrideUrlLoading(null, "http://example.com/privacy"));
        assertTrue(client.shouldOverrideUrlLoading(null, "mailto:legal@example.com"));
        assertTrue(client.shouldOverrideUrlLoading(null, "https:///terms"));
        // Back with history goes back a page and leaves the screen open; only the close label
        // finishes it.
        page.setCanGoBack(true);
        legal.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(legal.isFinishing());
        close.performClick();
        assertTrue(legal.isFinishing());

        // A file URL makes the screen finish during setup, and a blank title gives
        // invalid-legal-document.
        assertTrue(open(LegalDocumentActivity.class, LegalDocumentActivity.Companion.createIntent(main, "用户协议", "file:///sdcard/terms.html")).isFinishing());
        assertEquals("invalid-legal-document", call("quarerio/legal", "openLegalDocument", "title", " ", "url", "https://example.com/terms").errorCode);
    }

    @Test
    public void outsideLinkOpensOnlyWebUrlsInAnotherApp() {
        assertEquals(true, call("quarerio/external", "openUrl", "url", "https://example.com/app.apk").value);
        Intent intent = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/app.apk", intent.getDataString());
        assertEquals("invalid-url", call("quarerio/external", "openUrl", "url", "ftp://example.com/app.apk").errorCode);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, and the channel reports this as launch-failed.
        application.checkActivities(true);
        assertEquals("launch-failed", call("quarerio/external", "openUrl", "url", "https://example.com/app.apk").errorCode);
    }

    @Test
    public void installChannelComesFromTheApkSigningBlock() throws Exception {
        // Before sourceDir is changed, no channel is found and the reply falls back to "1" and
        // "default".
        assertEquals(Map.of("channelCode", "1", "channel", "default"), call("quarerio/channel", "channel").value);

        byte[] json = "{\"channel\":\"huawei\",\"channelValue\":\"7\"}".getBytes(StandardCharsets.UTF_8);
        // The block size counts every byte after its own leading size field: pair one (8 + 4 + 4),
        // the channel pair (8 + 4 + 39 bytes of JSON) and the 24-byte footer, so 16 + 51 + 24 =
        // 91.
        long size = (12 + 4) + (12 + json.length) + 24;
        // The file holds the 99-byte block (91 + 8) followed by a 22-byte End of Central Directory
        // record, 121 bytes in all, little-endian as ZIP fields are.
        ByteBuffer apk = ByteBuffer.allocate((int) size + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        // A pair with another ID comes first, so the reader must step over one pair to reach the
        // channel.
        apk.putLong(size).putLong(4 + 4).putInt(0x7109871a).putInt(0);
        apk.putLong(4 + json.length).putInt(0x71777777).put(json);
        apk.putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The record has an empty central directory and no comment. Its central-directory offset,
        // size + 8 = 99, points just past the block, where the footer is looked for.
        apk.putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt((int) size + 8).putShort((short) 0);
        File file = File.createTempFile("channel", ".apk");
        Files.write(file.toPath(), apk.array());
        main.getApplicationInfo().sourceDir = file.getPath();
        // The reply carries channelValue as channelCode.
        assertEquals(Map.of("channelCode", "7", "channel", "huawei"), call("quarerio/channel", "channel").value);
    }
}
