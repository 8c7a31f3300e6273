/*
 * Hands WeChat SDK intents to the SDK on creation and on each new intent. The SDK then calls back
 * onReq or onResp, and each of these logs the event and finishes the activity.
 */
package com.cf.aibot.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	/**
	 * Set in onCreate, while onNewIntent uses it without a null check.
	 */
	public IWXAPI api;
	public final String tag = "WXEntryActivity";

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// Initialize the WeChat API
			api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
			api.registerApp("YOUR_WECHAT_APP_ID");

			// Handle the intent
			api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			// Any exception during SDK setup or intent handling is logged, and the activity is
			// then finished.
			Log.e(tag, "onCreate error", e);
			finish();
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls return the newest one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public final void onReq(BaseReq req) {
		Log.d(tag, "onReq: type=" + (req != null ? req.getType() : null));
		// Finish immediately on request
		finish();
	}

	@Override
	public final void onResp(BaseResp resp) {
		Log.d(tag, "onResp: errCode=" + (resp != null ? resp.errCode : null) + ", type=" + (resp != null ? resp.getType() : null));
		// Finish immediately on response
		finish();
	}
}
