/*
 * Owns one AudioPanel player and one RecorderController, both created in the constructor with the
 * application context and this object as their listener. It relays their events to the host's
 * Callback. Most listener methods forward one event to one Callback method whose name differs from
 * the event's, so the mapping lives only in this class. onFileFinished plays the file itself, and
 * onPlayStateChanged also hides the player panel. release() nulls the components, callback and
 * activity, after which the null checks make each further call a no-op or return a default.
 */
package app.voice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.ImageButton;

import app.preferences.AppPreferences;
import app.preferences.PermissionHelper;

import com.valrelin.vttvfullpro.gral.services.grabadora.RecorderController;
import com.valrelin.vttvfullpro.gral.services.mp.AudioPanel;

import java.io.File;

public class VoiceController
        implements RecorderController.RecorderListener, AudioPanel.FileActionListener,
                AudioPanel.PlayerUiListener
{
    /**
     * recorder and player are created in the constructor and set to null only by release(); each
     * use checks for null.
     */
    private RecorderController recorder;
    private AudioPanel player;
    private Activity hostActivity;
    /**
     * Receiver for relayed events; cleared by release(), after which events are dropped.
     */
    private Callback callback;
    
    public VoiceController(Activity hostActivity, Context context, Resources resources,
                           AppPreferences preferences, File voiceDirectory,
                           PermissionHelper permissionHelper, Callback callback)
    {
        this.hostActivity = hostActivity;
        this.callback = callback;
        
        if (player != null) {
            player = null;
        }
        // The player is built before the recorder. Each gets the application context as its
        // Context argument, and the activity is passed separately.
        player = new AudioPanel(this.hostActivity, context.getApplicationContext(),
                                preferences, this, this);
        
        if (recorder != null) {
            recorder = null;
        }
        recorder = new RecorderController(this.hostActivity, context.getApplicationContext(),
                                          resources, preferences, voiceDirectory,
                                          permissionHelper, this);
    }
    
    /**
     * Forwarded to the host as showPlaybackPosition.
     */
    @Override
    public void showMessage(String message)
    {
        if (callback != null) {
            callback.showPlaybackPosition(message);
        }
    }
    
    @Override
    public void showMessageRes(int resId)
    {
        if (callback != null) {
            callback.showMessageRes(resId);
        }
    }
    
    @Override
    public void showMessageText(String message)
    {
        if (callback != null) {
            callback.showMessage2(message);
        }
    }
    
    @Override
    public void onFileSaved(File file)
    {
        if (callback != null) {
            callback.onFileSaved(file);
        }
    }
    
    @Override
    public void onFileSelected(File file)
    {
        if (callback != null) {
            callback.onFileSelected(file);
        }
    }
    
    @Override
    public void onFileLoaded(File file)
    {
        if (callback != null) {
            callback.onFileLoaded(file);
        }
    }
    
    /**
     * A finished file goes straight to the player after ensureStub, without passing through the
     * callback.
     */
    @Override
    public void onFileFinished(File file)
    {
        if (player != null) {
            player.ensureStub();
            player.playFile(file);
        }
    }
    
    @Override
    public void onFileUpdated()
    {
        // No existing behavior defined for this event.
    }
    
    @Override
    public void onTextSaved(String text)
    {
        if (callback != null) {
            callback.onTextSaved(text);
        }
    }
    
    /**
     * Reports the state to the host first, then hides the player panel through pausePlayer when
     * isPlaying is true.
     */
    @Override
    public void onPlayStateChanged(boolean isPlaying)
    {
        if (callback != null) {
            callback.onRecordingToggled(isPlaying);
        }
        if (isPlaying) {
            pausePlayer();
        }
    }
    
    @Override
    public void onPlayerStopped()
    {
        if (callback != null) {
            callback.onPlaybackStopped();
        }
    }
    
    @Override
    public void registerButton(Button button)
    {
        if (callback != null) {
            callback.styleButton(button);
        }
    }
    
    @Override
    public void registerImageButton(ImageButton button)
    {
        if (callback != null) {
            callback.onImageButtonStateChanged(button);
        }
    }
    
    /**
     * Uses the host's current text as the file name, or an empty string once the callback is
     * cleared.
     */
    @Override
    public String getFileName()
    {
        return callback != null ? callback.getCurrentText() : "";
    }
    
    /**
     * Returns false when no callback is set.
     */
    @Override
    public boolean isPlayingElsewhere()
    {
        return callback != null && callback.isPlayingElsewhere();
    }
    
    /**
     * Forwarded to onRecordingPaused; this and the remaining events are mapped by this class, not
     * by matching names.
     */
    @Override
    public void openAudioList()
    {
        if (callback != null) {
            callback.onRecordingPaused();
        }
    }
    
    @Override
    public void onPosLongClick()
    {
        if (callback != null) {
            callback.onSkipForward();
        }
    }
    
    @Override
    public void onPlayerOpened()
    {
        if (callback != null) {
            callback.onPlaybackResumed();
        }
    }
    
    @Override
    public void onPanelHide()
    {
        if (callback != null) {
            callback.onRecordingStarted();
        }
    }
    
    @Override
    public void onPanelExpired()
    {
        if (callback != null) {
            callback.onSkipBackward();
        }
    }
    
    /**
     * Stops both components without releasing them: the recorder first through
     * onActivityFinishing, then the player through onHostStop.
     */
    public void stopAll()
    {
        if (recorder != null) {
            recorder.onActivityFinishing();
        }
        if (player != null) {
            player.onHostStop();
        }
    }
    
    /**
     * Releases the recorder, then the player, and clears all references. After this, each method
     * does nothing or returns its default.
     */
    public void release()
    {
        if (recorder != null) {
            recorder.release();
        }
        recorder = null;
        if (player != null) {
            player.release();
        }
        player = null;
        callback = null;
        hostActivity = null;
    }
    
    public void enableAutoPlay()
    {
        if (player != null) {
            player.ensureStub();
            player.setAutoButtonVisible(true);
        }
    }
    
    public void startPlayback()
    {
        if (player != null) {
            player.announcePlayerReady();
        }
    }
    
    /**
     * Loads the file after ensureStub; unlike openFile, it does not hide the panel first.
     */
    public void playFile(File file)
    {
        if (player != null) {
            player.ensureStub();
            player.loadFile(file);
        }
    }
    
    public void pausePlayer()
    {
        if (player != null) {
            player.hidePanel();
        }
    }
    
    public void resumePlayback()
    {
        if (player != null) {
            player.pausePlayback();
        }
    }
    
    /**
     * A non-null file first hides the player panel. The file, null or not, is then passed to
     * playFile after ensureStub.
     */
    public void openFile(File file)
    {
        if (file != null) {
            pausePlayer();
        }
        if (player != null) {
            player.ensureStub();
            player.playFile(file);
        }
    }
    
    public void pauseRecorder()
    {
        if (recorder != null) {
            recorder.initViews();
        }
    }
    
    /**
     * Hides the recorder controls and shows the player panel without its share buttons.
     * enableAutoPlay then calls ensureStub again and shows the auto button.
     */
    public void resetAll()
    {
        if (recorder != null) {
            recorder.hideControls();
        }
        if (player != null) {
            player.ensureStub();
            player.setPanelVisible(true);
            player.setShareButtonsVisible(false);
        }
        enableAutoPlay();
    }
    
    public void enableRecorderOptions()
    {
        if (recorder != null) {
            recorder.setRecordButtonVisible(true);
            recorder.setListButtonVisible(true);
            recorder.setSettingsButtonVisible(true);
        }
    }
    
    /**
     * Pauses the recorder, then hides the player panel.
     */
    public void finishRecording()
    {
        if (recorder != null) {
            recorder.pauseAll();
        }
        pausePlayer();
    }
    
    /**
     * Implemented by the host.
     */
    public interface Callback
    {
        void showMessageRes(int resId);
        
        void styleButton(Button button);
        
        void onImageButtonStateChanged(ImageButton button);
        
        void onFileSelected(File file);
        
        void showMessage2(String message);
        
        void onRecordingToggled(boolean isRecording);
        
        void onPlaybackStopped();
        
        void onFileSaved(File file);
        
        void onTextSaved(String text);
        
        void onFileLoaded(File file);
        
        void showPlaybackPosition(String message);
        
        boolean isPlayingElsewhere();
        
        /**
         * Supplies the value that getFileName returns to the player.
         */
        String getCurrentText();
        
        void onRecordingPaused();
        
        void onPlaybackResumed();
        
        void onSkipForward();
        
        void onSkipBackward();
        
        void onRecordingStarted();
    }
}
