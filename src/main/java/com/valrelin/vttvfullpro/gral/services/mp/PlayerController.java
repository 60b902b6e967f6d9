/*
 * Contract between MPService and its media engine: commands go down through PlayerController, and
 * the engine reports state back through the nested PlayerEventListener, which MPService implements
 * and passes to MediaPlayerController.
 */
package com.valrelin.vttvfullpro.gral.services.mp;

import android.widget.SeekBar;

import java.io.File;
import java.util.List;

interface PlayerController {
    interface PlayerEventListener {
        void onStarted(int duration);
        void onPaused();
        void onStopped();
        void onError(String message);
        void onCompletion();
        void onDuration(int duration);
        void onFileChanged(File file);
        /**
         * Takes a string resource id, which the service shows as a toast.
         */
        void showToast(int resId);

    }

    void playFile(File file);
    void playList(List<File> files);
    void playFileAndStart(File file);
    void play();                    // reanuda
    void pause();
    void seekTo(int milliseconds);
    boolean isPlaying();
    boolean isLoaded();
    int getPosition();
    void destroy();
    void onStopTrackingTouch(SeekBar seekBar);
    void setSeeking(boolean boolSeeking);

}
