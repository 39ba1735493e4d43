// Stand-in for the update SDK's answer (replacement for the update server, see UmengUpdateAgent).
// Reads the update JSON the server at the manifest's UMENG_UPDATE_URL returns:
//   {"update": true, "version": "2.9.2", "path": "bqcalendar-2.9.2.apk", "log": "..."}
// "path" is the file to fetch, absolute or relative to the check URL.
package com.umeng.update;

import org.json.JSONObject;

public class UpdateResponse {
    public boolean hasUpdate;
    public String version;
    public String path;
    public String updateLog;

    public UpdateResponse(JSONObject json) {
        hasUpdate = json.optBoolean("update", false);
        version = json.optString("version", null);
        path = json.optString("path", null);
        updateLog = json.optString("log", null);
    }
}
