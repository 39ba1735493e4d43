// Stand-in for the update SDK's download listener (replacement for the update server, see UmengUpdateAgent).
package com.umeng.update;

public interface UmengDownloadListener {
    void OnDownloadStart();

    /** progress in percent, 0..100 */
    void OnDownloadUpdate(int progress);

    /** result is UpdateStatus.DOWNLOAD_SUCCESS or DOWNLOAD_FAIL; file is the saved path, null on failure. */
    void OnDownloadEnd(int result, String file);
}
