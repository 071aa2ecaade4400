package com.lordatra.smi.reporting;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One entry of the SDK's event log, queued by SyncScheduler until ReportTask or UploadTask posts it.
 */
public final class LogRecord {

    private final String timestamp;
    private final String data;
    private final HashMap map;
    private final String source;
    private final boolean flag;

    public LogRecord(String timestamp, String data, HashMap map, String source, boolean flag) {
        this.timestamp = timestamp;
        this.data = data;
        this.map = map;
        this.source = source;
        this.flag = flag;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("data", data);
        if (map != null) {
            json.put("map", new JSONObject(map));
        }
        json.put("source", source);
        json.put("flag", flag);
        return json;
    }
}
