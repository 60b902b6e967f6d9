/*
 * Wraps one android MediaPlayer for MPService, loading single files or walking a playlist and
 * reporting each state change to a PlayerEventListener. Each load path first discards any existing
 * player and creates a new one; prepareFile then resets it, applies audio attributes, sets the
 * data source and prepares synchronously. startPlayback starts the prepared player and attaches
 * the completion listener, whose callback either advances the playlist or reports completion.
 * playlist, playlistIndex and playlistMode are shared state: playList sets them, and playNext
 * moves the index until getFileAt returns null. Load and start failures become a toast plus
 * onCompletion; player errors become onError.
 */
package com.valrelin.vttvfullpro.gral.services.mp;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.widget.SeekBar;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class MediaPlayerController implements PlayerController {

    private Context context;
    private PlayerEventListener listener;
    private final String tag = MediaPlayerController.class.getSimpleName();

    //////////// SECTION PLAYER ////////////
    private MediaPlayer mediaPlayer;
    /**
     * Replaced by the caller's list in playList; an index past the end marks the end of the list.
     */
    private List<File> playlist = new ArrayList<>();
    private boolean playlistMode = false;
    private int playlistIndex = 0;
    /**
     * Set by the UI while the seek bar is dragged; onStopTrackingTouch acts only when it is true
     * and clears it.
     */
    private boolean seeking;

    MediaPlayerController(Context context, PlayerEventListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    private void logInfo(String text) {
        UiUtils.logDebug(tag, text);
    }

    private void logError(String text) {
        UiUtils.logError(tag, text);
    }

    /**
     * Reports a failure: shows the given string resource, then signals completion so the service
     * stops its ticks and goes idle.
     */
    private void notifyPosition(int stringResError) {
        if (listener == null) return;
        listener.showToast(stringResError);
        listener.onCompletion();
    }

    /**
     * An out-of-range index throws inside get, is logged and yields null, which callers treat as
     * the end of the list; index 3 on a 3-item list returns null.
     */
    private File getFileAt(int index) {
        File file = null;
        try {
            file = playlist.get(index);
        } catch (Exception ex) {
            UiUtils.logError(tag, "ko " + ex);
        }
        return file;
    }

    /**
     * Does nothing without a player or file; otherwise it resets the player and loads the file
     * into it. If loading throws, the player is released and an error toast and completion are
     * reported. Returns true only when the file is loaded.
     */
    private boolean prepareFile(File file) {
        if (mediaPlayer == null || file == null) return false;
        Uri uri = Uri.parse(file.getAbsolutePath());
        if (uri == null) {
            notifyPosition(R.string.error_file_not_exits);
            return false;
        }
        if (context != null) {
            try {
                logInfo("createMediaPlayer uri " + uri.toString());
                // reset returns a reused player to the idle state that setDataSource requires.
                mediaPlayer.reset();
                setAudioAttributes();
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.prepare();
                attachErrorListener();
                return true;
            } catch (Exception e) {
                logError("ko create MP " + e);
                // On failure the player is released and nulled, so isLoaded is false until the
                // next load.
                releasePlayer();
            }
        } else {
            logInfo("ko mContext null");
        }
        notifyPosition(R.string.error_media_player_can_not_play_this_file);
        return false;
    }

    /**
     * -1 signals no duration, either with no player or when the query throws; this value reaches
     * onDuration and onStarted unchanged.
     */
    private int getDuration() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.getDuration();
            } catch (Exception e) {
                logError("ko getDuration " + e);
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns true to mean failure, so callers stop when it is true; success returns false.
     */
    private boolean initNewMediaPlayer() {
        UiUtils.logDebug(tag, "initNewMediaPlayer");
        if (mediaPlayer != null) {
            releasePlayer();
        }
        mediaPlayer = new MediaPlayer();

        if (mediaPlayer != null) {

            setAudioAttributes();
            attachErrorListener();
            return false;
        }

        UiUtils.logDebug(tag, "ko mp null");
        notifyPosition(R.string.error_media_player_can_not_play_this_file);
        return true;
    }

    /**
     * In list mode completion moves to the next item; otherwise the service hears completion.
     */
    private void onTrackFinished() {
        if (playlistMode) {
            playNext();
        } else {
            if (listener != null) listener.onCompletion();
        }
    }

    /**
     * The index is incremented before reading: for a 2-item list, finishing item 1 moves it to 2,
     * getFileAt returns null and completion is reported. onFileChanged fires even when preparing
     * the new file fails.
     */
    private void playNext() {
        playlistIndex++;
        logInfo("playNext " + playlistIndex);
        File file = getFileAt(playlistIndex);
        if (file != null) {
            if (prepareFile(file)) startPlayback();

            if (listener != null) listener.onFileChanged(file);

        } else {
            if (listener != null) listener.onCompletion();
        }
    }

    private void setAudioAttributes() {
        if (mediaPlayer != null) {
            // WARNING .setAudioAttributes(   !!!!!!!
            // solo para Android 5 o superior(api lvl 21)
            // for Android < 5 use => setAudioStreamType(AudioManager.STREAM_MUSIC)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The helper also returns null below API level 21, which the null check covers.
                AudioAttributes audioAttributes = AudioAttributesHelper.createAudioAttributes();
                if (audioAttributes != null) mediaPlayer.setAudioAttributes(audioAttributes);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
    }

    private void notifyDuration() {
        int duration = getDuration();
        if (listener != null) listener.onDuration(duration);
    }

    /**
     * Attached after start, once prepareFile has loaded the file into the player.
     */
    private void attachCompletionListener() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    logInfo(" OnCompletion");
                    onTrackFinished();
                }
            });
        }
    }

    /**
     * On any playback error the player is reset, staying loaded but idle, and the service gets a
     * text carrying the two error codes. Returning true marks the error as handled, so MediaPlayer
     * does not also call the completion listener.
     */
    private void attachErrorListener() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                        }
                    } catch (Exception e) {
                        logError("ko reset" + e);
                    }

                    String message = "Error MediaPlayer " + what + " " + extra;
                    if (listener != null) {
                        listener.onError(message);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Duration is reported before start and onStarted after it, even when start throws; in that
     * case the failure toast and completion are reported first.
     */
    private void startPlayback() {
        logInfo("startMediaPlayer");

        if (mediaPlayer != null) {
            notifyDuration();
            try {
                mediaPlayer.start();
                attachCompletionListener();
            } catch (IllegalStateException e) {
                logError("ko start " + e);
                notifyPosition(R.string.error_media_player_can_not_play_this_file);
            }

            if (listener != null) {
                listener.onStarted(getDuration());
            }
        } else {
            // With no player, a failure is reported and the UI is told playback is paused.
            logError("ko mp null");
            notifyPosition(R.string.error_media_player_can_not_play_this_file);
            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    /**
     * stop is attempted only while playing; release always runs, and the field is cleared even if
     * release throws.
     */
    private void releasePlayer() {
        logInfo("stopReleaseAndNullMediaPlayer");

        if (isPlaying()) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }

            } catch (IllegalStateException e) {
                logError("ko stop " + e);
            }
        }

        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            logError("ko release " + e);
        }

        mediaPlayer = null;
    }

    //-------------------------PUBLIC METHODS PLAYER CONTROLLER-----------------------------------------

    @Override
    public void play() {
        logInfo("playMediaPlayer");
        // start on a paused player continues from its position; with no player, startPlayback
        // reports a failure.
        if (!isPlaying()) {
            startPlayback();
        }
    }

    @Override
    public void seekTo(int msc) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(msc);
            } catch (IllegalStateException e) {
                logError("ko " + e);
            } catch (Exception e) {
                logError("ko " + e);
            }
        }
    }

    /**
     * Loads but does not start; clearing playlist mode makes a later completion go to the service
     * instead of advancing.
     */
    @Override
    public void playFile(File file) {
        logInfo("initNewMediaPlayerAndCreate");
        boolean error = initNewMediaPlayer();
        if (error) return;
        playlistMode = false;
        prepareFile(file);
    }

    /**
     * The caller's list becomes the playlist and the index restarts at 0; an empty list yields a
     * null file, so prepareFile returns false and nothing starts or is reported.
     */
    @Override
    public void playList(List<File> list) {
        logInfo("initNewMediaPlayerAndCreate( playList");
        boolean error = initNewMediaPlayer();
        if (error) return;
        playlistMode = true;
        playlist = list;
        playlistIndex = 0;
        File file = getFileAt(playlistIndex);
        if (prepareFile(file)) startPlayback();
    }

    @Override
    public void setSeeking(boolean boolSeeking) {
        this.seeking = boolSeeking;
    }

    @Override
    public void playFileAndStart(File file) {
        logInfo("initNewMediaPlayerCreateAndStart");
        boolean error = initNewMediaPlayer();
        if (error) return;
        playlistMode = false;
        if (prepareFile(file)) startPlayback();
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                playing = true;
            }
        } catch (IllegalStateException e) {
            logError("ko isPlaying " + e);
        }
        return playing;
    }

    @Override
    public void pause() {
        logInfo("pauseMediaPlayer");

        // Only a playing player is paused, and only then is onStopped sent; pausing an idle player
        // reports nothing.
        if (isPlaying()) {

            try {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException e) {
                logError("KO pause " + e);
            }

            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    @Override
    public void destroy() {
        logInfo("destroy");
        releasePlayer();
        mediaPlayer = null;
        listener = null;
        context = null;
    }

    @Override
    public int getPosition() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                logError("ko " + e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public boolean isLoaded() {
        // True whenever a player object exists, whether or not a file was prepared in it; a failed
        // load releases it and makes this false.
        return mediaPlayer != null;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        logInfo("onStopTrackingTouch");

        // Seek bar progress is taken as milliseconds, and a null seek bar seeks to 0.
        if (seeking) {

            seeking = false;
            seekTo(seekBar != null ? seekBar.getProgress() : 0);

            try {
                // The restart runs only while the player is still playing; startPlayback then
                // resends duration and onStarted, so the service restarts ticks and the ongoing
                // notification.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    startPlayback();
                }
            } catch (IllegalStateException e) {
                logError("ko " + e);
            }
        }

    }
}
