/*
 * Hosts the Flutter UI and registers four method channels in configureFlutterEngine, each routed
 * to a static handler. "quarerio/payment" starts WeChat payment, either through a web page in
 * PaymentWebViewActivity or through the WeChat SDK. "quarerio/legal" opens LegalDocumentActivity,
 * "quarerio/external" opens an http(s) URL in another app, and "quarerio/channel" reports channel
 * values. Only the payment channel is kept in a field: onResume uses it to push the result that
 * WXPayEntryActivity stored in shared preferences back to Dart, then clears that store.
 */
package com.quarerio.app.quarerio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import q5.b_2;
import q5.g_2;

public final class MainActivity extends FlutterActivity {
    private MethodChannel paymentChannel;

    /**
     * Methods on "quarerio/payment": openWeChatH5 and openWeChatApp. Any other name gets
     * notImplemented.
     */
    private static final void handlePaymentCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (Intrinsics.areEqual(method, "openWeChatH5")) {
            String url = (String) call.argument("url");
            // A missing or whitespace-only URL is rejected; the URL's scheme is not checked here.
            boolean valid = url != null && !StringsKt.isBlank(url);
            if (!valid) {
                result.error("invalid-url", "支付地址无效", null);
            } else {
                // The referer is optional; null or blank makes the web page load without a Referer
                // header.
                String referer = (String) call.argument("referer");
                try {
                    Intent intent = PaymentWebViewActivity.Companion.createIntent(activity, url, referer);
                    activity.startActivity(intent);
                    result.success(true);
                } catch (Exception e) {
                    result.error("launch-failed", "无法打开微信支付页面", e.getMessage());
                }
            }
        } else if (Intrinsics.areEqual(method, "openWeChatApp")) {
            // startWeChatPay answers the result itself, with either success or error.
            activity.startWeChatPay(call, result);
        } else {
            result.notImplemented();
        }
    }

    private static final void handleLegalCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!Intrinsics.areEqual(call.method, "openLegalDocument")) {
            result.notImplemented();
            return;
        }

        String title = (String) call.argument("title");
        String url = (String) call.argument("url");
        // A null or blank title or URL ends on the same invalid-legal-document error.
        // success(true) means only that the activity was started, since LegalDocumentActivity does
        // its own URL check and may finish at once.
        if (title != null) {
            if (!StringsKt.isBlank(title)) {
                if (url != null) {
                    if (!StringsKt.isBlank(url)) {
                        try {
                            Intent intent = LegalDocumentActivity.Companion.createIntent(activity, title, url);
                            activity.startActivity(intent);
                            result.success(true);
                        } catch (Exception e) {
                            result.error("launch-failed", "无法打开协议页面", e.getMessage());
                        }
                        return;
                    }
                }
                result.error("invalid-legal-document", "协议地址无效", null);
                return;
            }
        }
        result.error("invalid-legal-document", "协议地址无效", null);
    }

    private static final void handleExternalCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!Intrinsics.areEqual(call.method, "openUrl")) {
            result.notImplemented();
            return;
        }

        String text = (String) call.argument("url");
        Uri uri;
        if (text != null) {
            uri = Uri.parse(text);
        } else {
            uri = null;
        }
        if (uri == null || (!Intrinsics.areEqual(uri.getScheme(), "https") && !Intrinsics.areEqual(uri.getScheme(), "http"))) {
            result.error("invalid-url", "升级地址无效", null);
            return;
        }
        try {
            // Hands the URI to whatever app handles ACTION_VIEW; if none exists, the thrown
            // exception becomes launch-failed.
            activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            result.success(true);
        } catch (Exception e) {
            result.error("launch-failed", "无法打开升级地址", e.getMessage());
        }
    }

    private static final void handleChannelCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!Intrinsics.areEqual(call.method, "channel")) {
            result.notImplemented();
            return;
        }

        b_2 channelInfo = g_2.b(activity);
        Map<String, String> values;
        // Either the lookup or its map may be null; both cases leave values null so the defaults
        // below apply.
        if (channelInfo == null || (values = channelInfo.b()) == null) {
            values = null;
        }
        String channelValue;
        if (values != null) {
            channelValue = values.get("channelValue");
        } else {
            channelValue = null;
        }
        // Falls back to "1" for channelCode and "default" for channel. For example, a null lookup
        // result sends {channelCode: "1", channel: "default"}.
        Pair pair = TuplesKt.to("channelCode", channelValue != null ? channelValue : "1");
        String channel;
        if (channelInfo != null) {
            channel = channelInfo.a();
        } else {
            channel = null;
        }
        result.success(MapsKt.mapOf(pair, TuplesKt.to("channel", channel != null ? channel : "default")));
    }

    /**
     * The six string arguments must all be present and non-blank, and the timestamp present,
     * before a PayReq is built.
     */
    private void startWeChatPay(MethodCall call, MethodChannel.Result result) {
        String appId = (String) call.argument("appId");
        String partnerId = (String) call.argument("partnerId");
        String prepayId = (String) call.argument("prepayId");
        String packageValue = (String) call.argument("packageValue");
        String nonceStr = (String) call.argument("nonceStr");
        // The timestamp may arrive as any Number type from Dart and is widened to long.
        Number timestamp = (Number) call.argument("timestamp");
        Long timeStamp = timestamp != null ? timestamp.longValue() : null;
        String sign = (String) call.argument("sign");
        // listOf keeps null entries, so the loop below sees missing arguments as null.
        List fields = CollectionsKt.listOf(appId, partnerId, prepayId, packageValue, nonceStr, sign);
        // Every payment field must be present and non-blank
        boolean blank = false;
        Iterator iterator = fields.iterator();
        while (iterator.hasNext()) {
            String next = (String) iterator.next();
            if (next == null || StringsKt.isBlank(next)) {
                blank = true;
                break;
            }
        }
        if (!blank && timeStamp != null) {
            // The API is created for the given appId and registered before sendReq, so the request
            // goes out under that appId.
            IWXAPI api = WXAPIFactory.createWXAPI(this, appId, false);
            api.registerApp(appId);
            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = partnerId;
            request.prepayId = prepayId;
            request.packageValue = packageValue;
            request.nonceStr = nonceStr;
            // Sent as the decimal string of the long, e.g. 1700000000 becomes "1700000000".
            request.timeStamp = timeStamp.toString();
            request.sign = sign;
            // Returns only whether the request was handed off; the payment outcome arrives later
            // through onResume.
            result.success(api.sendReq(request));
            return;
        }
        result.error("invalid-payment", "微信支付参数无效", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The channel is null until configureFlutterEngine has run, so no result can be forwarded
        // yet.
        if (this.paymentChannel == null) {
            return;
        }

        // Forward a result stored by WXPayEntryActivity, if any
        SharedPreferences prefs = getSharedPreferences("quarerio_wechat_payment", MODE_PRIVATE);
        if (!prefs.contains("errCode")) {
            return;
        }

        // The -1 default is not reached, because the key's presence was checked just above.
        int errCode = prefs.getInt("errCode", -1);
        String errStr = prefs.getString("errStr", "");
        if (errStr == null) {
            errStr = "";
        }
        // Clearing before invoking means each stored result is forwarded at most once, even over
        // repeated resumes.
        prefs.edit().clear().apply();
        // Dart receives a map {errCode: int, errStr: String}, with errStr never null.
        this.paymentChannel.invokeMethod("onWeChatPaymentResult", MapsKt.mapOf(TuplesKt.to("errCode", errCode), TuplesKt.to("errStr", errStr)));
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        MethodChannel.MethodCallHandler handler;
        super.configureFlutterEngine(flutterEngine);
        MethodChannel channel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "quarerio/payment");
        // Kept so onResume can call into Dart on this same channel.
        this.paymentChannel = channel;
        handler = new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                MainActivity.handlePaymentCall(MainActivity.this, methodCall, result);
            }
        };
        channel.setMethodCallHandler(handler);
        // The remaining channels are not stored, because nothing calls into Dart on them.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "quarerio/legal").setMethodCallHandler((call, result) -> MainActivity.handleLegalCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "quarerio/external").setMethodCallHandler((call, result) -> MainActivity.handleExternalCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "quarerio/channel").setMethodCallHandler((call, result) -> MainActivity.handleChannelCall(this, call, result));
    }
}
