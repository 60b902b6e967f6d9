/*
 * Callbacks a screen implements to follow playback; MPServiceConnection relays each one from
 * MPService to the screen's listener unchanged.
 */
package com.valrelin.vttvfullpro.gral.services.mp;

import java.io.File;

interface PlayerUiListener {
    void onStarted(int duration);

    void onPaused();

    void onReset();

    void onDuration(int duration);

    void onStopped();

    void onProgress(int position);

    void onFinished();

    void onFileChanged(File file);

    void onError(String message);

    void onCompleted();

    void updateProgress(int position);
}
