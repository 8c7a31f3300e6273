/*
 * Reacts to a single broadcast action by building an InfocControl over two data files. It attaches
 * public data from CacheNetworkHelper under a fixed event name and reports a startup event stamped
 * with the current time. A null intent, any other action, or missing public data ends the call
 * with nothing reported.
 */
package com.cf.ksinfoc.ks_infoc_plugin;

import app.infoc.CacheNetworkHelper;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import app.infoc2.InfocControl;

/** 收到启动广播后初始化埋点并上报启动事件 */
public final class KsReportReceiver extends BroadcastReceiver {

    public final String ACTION_INIT_INFOC_SERVICE = "cm_wallpaper_live_service_active";
    public final String PUBLIC_EVENT = "cfwallpaperv2_public";

    public KsReportReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!Intrinsics.areEqual(action, ACTION_INIT_INFOC_SERVICE)) {
            return;
        }
        Intrinsics.checkNotNull(context);
        InfocControl infocControl = new InfocControl(context, "infoc/kctrl.dat", "infoc/kfmt.dat");
        HashMap<String, Object> publicData = CacheNetworkHelper.readPublicData();
        if (publicData == null) {
            return;
        }
        infocControl.setPublicData(PUBLIC_EVENT, publicData);
        HashMap<String, Object> event = new HashMap<>();
        // Integer division truncates milliseconds to whole seconds, so 12345 ms is stored as 12.
        event.put("updatetime", System.currentTimeMillis() / 1000);
        infocControl.report("cfwallpaperv2_startup", event, true);
    }
}
