/*
 * Receives the WeChat SDK callbacks that follow a payment. onCreate and onNewIntent both give the
 * launching intent to a new IWXAPI, which dispatches it to onReq or onResp. A request only closes
 * the screen. A response's errCode and errStr are written to the "quarerio_wechat_payment"
 * preferences before the screen finishes.
 */
package com.alleFen.zbApp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this delivery rather than the
        // one that first created the activity.
        setIntent(intent);
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Stored here and picked up by MainActivity.onResume
        SharedPreferences preferences = getSharedPreferences("quarerio_wechat_payment", MODE_PRIVATE);
        // commit() writes synchronously, so both values are on disk before finish() runs; errStr
        // may be null and is stored as given.
        preferences.edit()
                .putInt("errCode", baseResp.errCode)
                .putString("errStr", baseResp.errStr)
                .commit();
        finish();
    }
}
