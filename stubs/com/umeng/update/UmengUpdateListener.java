// Stand-in for the update SDK's check listener (replacement for the update server, see UmengUpdateAgent).
package com.umeng.update;

public interface UmengUpdateListener {
    /** Called on the main thread when a check ends; updateInfo is null when no answer came. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
