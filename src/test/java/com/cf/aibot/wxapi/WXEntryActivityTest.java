/*
 * Checks that WXEntryActivity finishes when it gets a WeChat response intent, both at creation and
 * later through onNewIntent, and stays open for an empty intent. The response is a SendAuth.Resp
 * with errCode 0, written to a bundle and sent with MMessageActV2 to this app's WXEntryActivity,
 * as WeChat would send it.
 */
package com.cf.aibot.wxapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void responseFromWeChatFinishesAndPlainIntentStaysOpen() {
        Application app = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Under Robolectric, send starts no activity; the shadow application keeps the intent,
        // which is taken back here and handed to the activity directly.
        Intent fromWeChat = shadowOf(app).getNextStartedActivity();
        fromWeChat.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);

        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).create().get().isFinishing());
        WXEntryActivity plain = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create().get();
        assertFalse(plain.isFinishing());
        // An activity that is already open must also reach the response handling through
        // onNewIntent, and then finish.
        plain.onNewIntent(fromWeChat);
        assertTrue(plain.isFinishing());
    }
}
