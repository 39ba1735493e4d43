/*
 * Callback passed to getImage to hear download progress and load completion.
 */
package com.dalritec.bquick;

public interface BqImageCallback {
    void onUpdateDownloadProgress(BqImage image, float percent);

    void onLoadImageCompleted(BqImage image);
}
