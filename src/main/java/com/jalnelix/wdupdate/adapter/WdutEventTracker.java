/*
 * Turns an event map into one WDUT trace with event id 3113 and page WdUpdate. apkVersion,
 * monitorType and status go to arg1 through arg3, and the remaining entries are copied into the
 * args map.
 */
package com.jalnelix.wdupdate.adapter;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;

import java.util.HashMap;
import java.util.Map;

public class WdutEventTracker implements com.jalnelix.wdupdate.adaptee.EventTracker{

    static {
        try {
            Class clazz = WDUT.class;
        }catch (NoClassDefFoundError e){
            throw new NoClassDefFoundError("please compile('com.jalnelix.android.lib:ut:${latest_version}')");
        }
    }
    private final int eventId = 3113;
    private final String page = "WdUpdate";
    @Override
    public void track(Map<String, String> params) {
        try {
            // 过滤出关键字段
            String version = params.get("apkVersion");
            String monitorType = params.get("monitorType");
            String status = params.get("status");
            // 失败判断
            boolean failFlag = "0".equals(monitorType) && "0".equals(status);
            // 埋点时 应该过滤到上述关键字段，剩下的key value 封装到id = 3113 事件的 arg中
            params.remove("apkVersion");
            params.remove("monitorType");
            params.remove("status");

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
            builder.setEventId(eventId).setPage(page).setArg1(version).setArg2(monitorType).setArg3(status).setArgs(new HashMap<>(params)).setFailed(failFlag);
            WDUT.commitEvent(builder);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
