/*
 * Contract for a recorder backend: setSource, start, stop, then destroy; RecorderListener carries
 * toasts and errors back to the owner.
 */
package com.valrelin.vttvfullpro.gral.services.grabadora;

import java.io.File;

interface RecorderEngine {

    interface RecorderListener {
        void showToast(int resId);

        void showToast(String message);

        void onError(String message);
    }

    void setSource(File outputFile, boolean useAAC, int bitRate);

    void start();

    void stop();

    void destroy();

    boolean isRecording();
}
