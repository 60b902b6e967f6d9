/*
 * Drives an on-screen audio player panel that is inflated on demand from a view stub and forwards
 * playback commands to an MPServiceConnection, which it creates lazily and drops on pause, stop,
 * hide or release. The connection reports back through playback callbacks (start, progress,
 * duration, completion, error, file change), which update the play/pause icon, seek bar and time
 * labels. File and message events go out to a FileActionListener, and panel-level events go to the
 * nested PlayerUiListener. Four timers share the class as their listener: show and hide are armed
 * when playback completes, while onExpired3 arms the seek timer and onExpired4 arms the panel
 * timer for the auto play mode. ensureStub must run before any view is bound; until then every
 * view field is null and view updates skip it. release clears the connection, all timers and every
 * collaborator reference.
 */
package com.valrelin.vttvfullpro.gral.services.mp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;
import app.preferences.DialogLayouts;
import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.timer.ExpireTimer;
import app.timer.IdleTimer;
import app.timer.RestartTimer;
import app.timer.ReleaseTimer;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.GrabVttvActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioPanel implements View.OnClickListener, View.OnLongClickListener,
        SeekBar.OnSeekBarChangeListener,
        com.valrelin.vttvfullpro.gral.services.mp.PlayerUiListener,
        ReleaseTimer.ReleaseListener,
        IdleTimer.IdleListener,
        ExpireTimer.ExpireListener,
        RestartTimer.RestartListener
{
    /**
     * Play and pause icons and the amber highlight are resolved once in the constructor and reused
     * by both the play/pause button and the auto play button; a zero background color removes the
     * highlight.
     */
    private final Drawable playIcon;
    private final Drawable pauseIcon;
    private final int highlightColor;
    private final String tag = AudioPanel.class.getSimpleName();

    private Activity activity;
    private Context context;
    private AppPreferences settings;
    private FileActionListener fileListener;
    private PlayerUiListener uiListener;
    /**
     * The single flag that gates auto play: onExpired3 and onExpired4 do nothing while it is
     * false, and togglePlayPause only stops auto play while it is true.
     */
    private boolean autoPlay = false;
    /**
     * What the share, rename and delete buttons pass to the file listener and what the filename
     * label shows; onFileChanged replaces it when the connection reports another file.
     */
    private File currentFile;
    /**
     * Replaced as a whole by setFileList, never edited in place here.
     */
    private List<File> fileList = new ArrayList<>();

    private LinearLayout containerLayout;
    private LinearLayout topLayout;
    private TextView filenameView;

    private ImageView playPauseView;
    private ImageView shareView;
    private ImageView renameView;
    private ImageView deleteView;

    private ImageView autoPlayView;
    private TextView moreView;
    private TextView currentPosView;
    private TextView durationView;
    private SeekBar seekBar;
    /**
     * Null until the first play, load or list call; releasePlayer sets it back to null, so the
     * next such call builds a fresh connection.
     */
    private MPServiceConnection mediaPlayer;
    private RestartTimer showTimer;
    private ExpireTimer hideTimer;
    private ReleaseTimer seekTimer;
    private IdleTimer panelTimer;
    /**
     * Holds the index picked in the seconds dialog, not a count of seconds; it is seeded from the
     * saved index each time the dialog opens.
     */
    private int seekSeconds;
    /**
     * Guards the one-shot stub inflation; it is set only after inflate returns without throwing.
     */
    private boolean stubInflated;

    /**
     * Only stores collaborators and loads drawables and the color; no view is touched and no
     * connection is made until ensureStub and a play call.
     */
    public AudioPanel(Activity activity,
                      Context context,
                      AppPreferences preferences,
                      FileActionListener fileListener,
                      PlayerUiListener uiListener) {
        this.activity = activity;
        this.context = context;
        this.settings = preferences;
        this.fileListener = fileListener;
        this.uiListener = uiListener;

        this.playIcon = UiUtils.getDrawable(this.context, android.R.drawable.ic_media_play);
        this.pauseIcon = UiUtils.getDrawable(this.context, android.R.drawable.ic_media_pause);
        this.highlightColor = UiUtils.getColor(this.context, R.color.amber300);
    }

    /**
     * Can be called repeatedly: a ViewStub can be inflated only once, so later calls are skipped
     * once the flag is set.
     */
    public void ensureStub() {
        if (!stubInflated) {
            inflateStub();
        }
    }

    private void inflateStub() {
        // Without an activity there is nothing to look up, so the stub stays uninflated and a
        // later ensureStub will try again.
        if (activity == null) return;
        final ViewStub viewStub = activity.findViewById(R.id.view_stub_mp);
        View inflateView = null;
        // If the stub id is not found, or the stub was already replaced, the inflate call throws;
        // the error is logged and reported through the file listener, and the view fields remain
        // null.
        try {
            inflateView = viewStub.inflate();
            stubInflated = true;
            UiUtils.logDebug(tag, "OK inflate stub MP");
        } catch (Exception e) {
            UiUtils.logDebug(tag, "error inflate stub MP  " + e);
            notifyMessage("error inflate stub MP ");
        }
        // The panel starts hidden (GONE) with the auto play button invisible; playFile, loadFile
        // or setFileList reveal it.
        if (inflateView != null) {
            bindViews(inflateView);
            bindSeekBar(inflateView);
            setPanelVisible(false);
            setAutoButtonVisible(false);
        }
    }

    private void bindSeekBar(View view) {
        // The panel is the seek bar's change listener, so drags reach onProgressChanged and
        // onStopTrackingTouch.
        seekBar = view.findViewById(R.id.seek_bar_mp);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    /**
     * Looks up each control and registers this panel as its click listener; any view absent from
     * the layout is left null or unregistered. The rewind, forward and info images stay local
     * because onClick dispatches on their ids only.
     */
    private void bindViews(View view) {
        containerLayout = view.findViewById(R.id.linear_container_mp);
        topLayout = view.findViewById(R.id.linear_top_mp);
        filenameView = view.findViewById(R.id.tv_filename);

        playPauseView = view.findViewById(R.id.iv_play_pause_mp);
        if (playPauseView != null) {
            playPauseView.setOnClickListener(this);
        }
        // Starts the button in its play state; the icon change is posted through runOnUiThread.
        showPlayButton();

        shareView = view.findViewById(R.id.iv_share_mp);
        if (shareView != null) {
            shareView.setOnClickListener(this);
        }

        renameView = view.findViewById(R.id.iv_rename_mp);
        if (renameView != null) {
            renameView.setOnClickListener(this);
        }

        deleteView = view.findViewById(R.id.iv_delete_mp);
        if (deleteView != null) {
            deleteView.setOnClickListener(this);
        }

        currentPosView = view.findViewById(R.id.tv_current_pos_mp);
        if (currentPosView != null) {
            currentPosView.setOnClickListener(this);
            currentPosView.setOnLongClickListener(this);
        }

        durationView = view.findViewById(R.id.tv_duration_mp);

        ImageView lastFiveView = view.findViewById(R.id.iv_play_last_5_seconds);
        if (lastFiveView != null) {
            lastFiveView.setOnClickListener(this);
        }

        ImageView nextFiveView = view.findViewById(R.id.iv_play_next_5_seconds);
        if (nextFiveView != null) {
            nextFiveView.setOnClickListener(this);
        }

        moreView = view.findViewById(R.id.tv_mp_more);
        if (moreView != null) {
            moreView.setOnClickListener(this);
            moreView.setOnLongClickListener(this);
        }
        // The label starts as the "more" text, matching a collapsed top section.
        resetMoreLabel();

        autoPlayView = view.findViewById(R.id.iv_mp_play_pause_automatic);
        if (autoPlayView != null) {
            autoPlayView.setOnClickListener(this);
        }

        ImageView infoView = view.findViewById(R.id.iv_info_mp);
        if (infoView != null) {
            infoView.setOnClickListener(this);
        }
    }

    /**
     * Share, rename and delete move together; INVISIBLE rather than GONE keeps their space so the
     * row does not shift.
     */
    public void setShareButtonsVisible(boolean shareVisible) {
        if (shareView != null) {
            if (shareVisible) {
                shareView.setVisibility(View.VISIBLE);
            } else {
                shareView.setVisibility(View.INVISIBLE);
            }
        }
        if (renameView != null) {
            if (shareVisible) {
                renameView.setVisibility(View.VISIBLE);
            } else {
                renameView.setVisibility(View.INVISIBLE);
            }
        }
        if (deleteView != null) {
            if (shareVisible) {
                deleteView.setVisibility(View.VISIBLE);
            } else {
                deleteView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setAutoButtonVisible(boolean bVisible) {
        if (autoPlayView != null) {
            autoPlayView.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Showing only reveals the container; hiding also collapses the top section and resets the
     * More label so the next show starts collapsed. GONE releases the panel's space in the layout.
     */
    public void setPanelVisible(boolean bVisible) {
        if (containerLayout != null) {
            if (bVisible) {
                containerLayout.setVisibility(View.VISIBLE);
            } else {
                containerLayout.setVisibility(View.GONE);
            }
        }
        if (!bVisible) {
            resetMoreLabel();
            setTopVisible(false);
        }
    }

    /**
     * Rejects null or nonexistent files with a message and leaves the current file, panel and
     * connection untouched; otherwise the file is recorded and the panel shown before the
     * connection's playFile is called.
     */
    public void playFile(File file) {
        if (file != null && file.exists()) {
            currentFile = file;
            setPanelVisible(true);
            showPlayButton();
            playCurrentFile();
            showFileName();
        } else {
            notifyMessageRes(R.string.error_file_not_exits);
        }
    }

    /**
     * The list must hold at least one file: its first entry becomes currentFile and is named in
     * the panel while the whole list goes to the connection's playList. A null list only reports
     * an error; unlike playFile, entries are not checked for existence.
     */
    public void setFileList(List<File> list) {
        if (list != null) {
            fileList = list;
            currentFile = fileList.get(0);
            setPanelVisible(true);
            queueFileList();
            showFileName();
        } else {
            notifyMessageRes(R.string.error_file_not_exits);
        }
    }

    /**
     * Same checks as playFile, but hands the file to the connection's playFileAndStart and leaves
     * the play button as it is.
     */
    public void loadFile(File file) {
        if (file != null && file.exists()) {
            currentFile = file;
            setPanelVisible(true);
            queueCurrentFile();
            showFileName();
        } else {
            notifyMessageRes(R.string.error_file_not_exits);
        }
    }

    /**
     * The connection is dropped before hiding, so it does not outlive the visible panel from this
     * call.
     */
    public void hidePanel() {
        releasePlayer();
        setPanelVisible(false);
    }

    /**
     * Lazily creates the connection, then starts the current file on it.
     */
    private void playCurrentFile() {
        if (mediaPlayer == null) {
            createPlayer();
        }
        if (mediaPlayer != null) {
            mediaPlayer.playFile(currentFile);
        }
    }

    private void queueCurrentFile() {
        if (mediaPlayer == null) {
            createPlayer();
        }
        if (mediaPlayer != null) {
            mediaPlayer.playFileAndStart(currentFile);
        }
    }

    /**
     * Hands the whole list to the connection, while the panel shows fileList's first entry.
     */
    private void queueFileList() {
        if (mediaPlayer == null) {
            createPlayer();
        }
        if (mediaPlayer != null) {
            mediaPlayer.playList(fileList);
        }
    }

    public void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pauseService();
        }
    }

    /**
     * destroyMyConnection runs before the reference is cleared; afterwards isPlaying reports false
     * and pause and seek calls do nothing until a new connection is created.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.destroyMyConnection();
        }
        mediaPlayer = null;
    }

    /**
     * Each cancel helper disposes the timer and nulls the field, so calling it twice or before any
     * start does nothing.
     */
    private void cancelShowTimer() {
        if (showTimer != null) {
            showTimer.dispose();
        }
        showTimer = null;
    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.dispose();
        }
        hideTimer = null;
    }

    private void cancelSeekTimer() {
        if (seekTimer != null) {
            seekTimer.dispose();
        }
        seekTimer = null;
    }

    private void cancelPanelTimer() {
        if (panelTimer != null) {
            panelTimer.dispose();
        }
        panelTimer = null;
    }

    /**
     * Armed only from onCompleted when auto play was on, and only with a UI listener present. Any
     * earlier show timer is disposed first so just one runs; delay 3500 ms.
     */
    private void startShowTimer() {
        if (uiListener != null) {
            cancelShowTimer();
            showTimer = new RestartTimer(this);
            showTimer.restart(3500L);
        }
    }

    /**
     * Counterpart for normal completion, with the same 3500 ms delay, UI listener condition and
     * single-instance rule.
     */
    private void startHideTimer() {
        if (uiListener != null) {
            cancelHideTimer();
            hideTimer = new ExpireTimer(this);
            hideTimer.restart(3500L);
        }
    }

    /**
     * Armed by onExpired4 during auto play and restarted from scratch each time, 3000 ms.
     */
    private void startPanelTimer() {
        cancelPanelTimer();
        panelTimer = new IdleTimer(this);
        panelTimer.restart(3000L);
    }

    /**
     * The duration equals the seek interval in milliseconds, e.g. 7000 ms when no preferences are
     * set.
     */
    private void startSeekTimer(int seekMs) {
        cancelSeekTimer();
        seekTimer = new ReleaseTimer(this);
        seekTimer.restart(seekMs);
    }

    /**
     * Stop and pause of the host both drop the connection; playback state is not kept, and the
     * next play call starts over with a new connection.
     */
    public void onHostStop() {
        releasePlayer();
    }

    public void onHostPause() {
        releasePlayer();
    }

    /**
     * If audio is playing, posts the help title plus the activated text and pauses; when idle it
     * does nothing. The message goes through the error path (onTextSaved).
     */
    public void announcePlayerReady() {
        if (isPlaying()) {
            String message = null;
            Resources resources = null;
            if (activity != null) {
                resources = activity.getResources();
                message = resources.getString(R.string.audio_manager_help_title)
                        + " " + resources.getString(R.string.activated);
            }
            if (message != null) {
                notifyError(message);
            }
            pausePlayback();
        }
    }

    /**
     * True only while a connection exists and reports itself playing.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isServicePlaying();
    }

    /**
     * Final teardown: afterwards guarded callbacks and view updates become no-ops because the
     * activity and listeners are null.
     */
    public void release() {
        releasePlayer();
        cancelShowTimer();
        cancelHideTimer();
        cancelSeekTimer();
        cancelPanelTimer();
        uiListener = null;
        fileListener = null;
        settings = null;
        context = null;
        activity = null;
    }

    /**
     * When the top section was never bound it counts as visible, so a More click then takes the
     * collapse branch.
     */
    private boolean isLayoutVisible() {
        int visibility = topLayout != null ? topLayout.getVisibility() : View.VISIBLE;
        return visibility == View.VISIBLE;
    }

    private void setTopVisible(boolean bVisible) {
        if (topLayout != null) {
            topLayout.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posted through runOnUiThread because it is also reached from the playback callbacks
     * onCompleted and onError; restores the plain icon and clears the highlight.
     */
    private void resetAutoPlayIcon() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (autoPlayView != null) {
                        autoPlayView.setImageDrawable(
                                UiUtils.getDrawable(context, R.drawable.ic_play_pause_white_24dp));
                        autoPlayView.setBackgroundColor(0);
                    }
                }
            });
        }
    }

    /**
     * Marks auto play as active with the pause icon and the highlight color.
     */
    private void showAutoPlayPaused() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (autoPlayView != null) {
                        autoPlayView.setImageDrawable(pauseIcon);
                        autoPlayView.setBackgroundColor(highlightColor);
                    }
                }
            });
        }
    }

    private void resetMoreLabel() {
        if (moreView != null) {
            moreView.setText(R.string.more_);
        }
    }

    /**
     * Shows the explanation text with a single dismiss button; the width is adjusted only after
     * show().
     */
    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setTitle(R.string.audio_player);
        builder.setMessage(R.string.info_mp_explanation);

        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        DialogLayouts.setFullWidth(dialog);
    }

    /**
     * Chosen by comparing simple class names: in GrabVttvActivity only the preferences menu opens,
     * elsewhere the continuous-play checkbox is added above it.
     */
    private void onInfoClicked() {
        if (activity == null) {
            return;
        }
        final String className = activity.getClass().getSimpleName();
        if (GrabVttvActivity.class.getSimpleName().equals(className)) {
            showPreferencesMenu();
        } else {
            showPlaybackMenu();
        }
    }

    /**
     * The saved index is the preselected item, and only OK stores the choice. Example: saved index
     * 2, user taps item 4 then Cancel, so the preference stays 2 while seekSeconds is 4 until the
     * next open.
     */
    private void showSecondsDialog() {
        final String[] secondsToStopQuantityArray
                = activity.getResources().getStringArray(R.array.seconds_to_stop_array_ui);
        int iCheck = settings.getSecondsToStopIndex();
        seekSeconds = iCheck;

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setTitle(activity.getResources().getString(R.string.seconds_for)
                + " "
                + activity.getResources().getString(R.string.rew_ff)
                + "(" + activity.getResources().getString(R.string.rewind)
                + " " +activity.getResources().getString(R.string.forward) + ")" );

        // Each tap only updates seekSeconds; nothing is stored yet.
        dialog.setSingleChoiceItems(secondsToStopQuantityArray, iCheck, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                seekSeconds = which;
            }
        });

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored through setSeconsdsToStop, then a toast shows the array entry at the same
                // index.
                if (settings != null) {
                    settings.setSeconsdsToStop(seekSeconds);
                }
                UiUtils.showToastFromArray(activity, secondsToStopQuantityArray, seekSeconds);
                if(dialog!=null) {
                    dialog.dismiss();
                }
            }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(dialog!=null) {
                    dialog.dismiss();
                }
            }
        });

        dialog.create().show();
    }

    /**
     * Both menus start from a fresh builder; buildPreferencesMenu also creates and shows the
     * dialog, so it has to be the last step.
     */
    private void showPreferencesMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        buildPreferencesMenu(builder);
    }
    /**
     * The checkbox list must be set before buildPreferencesMenu, which ends by showing the dialog.
     */
    private void showPlaybackMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        buildContinuousOption(builder);
        buildPreferencesMenu(builder);
    }
    /**
     * Three buttons: neutral closes, positive opens the seconds dialog, negative opens the info
     * dialog.
     */
    private void buildPreferencesMenu(AlertDialog.Builder builder) {
        builder.setIcon(android.R.drawable.ic_menu_preferences);
        builder.setTitle(R.string.preferences);

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(activity.getResources().getString(R.string.seconds_for)
                        + " "
                        + activity.getResources().getString(R.string.rew_ff),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSecondsDialog();
                    }
                });

        builder.setNegativeButton(R.string.info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showInfoDialog();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The single checkbox starts from the saved continuous flag, or unchecked without preferences;
     * each toggle applies at once through setContinuous, with no confirm step.
     */
    private void buildContinuousOption(AlertDialog.Builder builder) {
        String[] checkBoxText = {activity.getResources().getString(R.string.play_continuous)};
        boolean[] checkBoxChecked = {settings != null ? settings.isPlayContinuous() : false};

        builder.setMultiChoiceItems(checkBoxText,
                checkBoxChecked,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        setContinuous(isChecked);
                    }
                });
    }

    /**
     * The flag is stored even when the activity is gone; only the On/Off message needs the
     * activity for its text.
     */
    public void setContinuous(boolean bContinuous) {
        if (settings != null) {
            settings.setPlayContinuous(bContinuous);
        }
        if (activity == null) {
            return;
        }
        String text = activity.getResources().getString(R.string.play_continuous)
                + (bContinuous ? " On" : " Off");
        notifyMessage(text);
    }

    /**
     * When auto play is on, this button only stops auto play. Otherwise "playing" pauses and
     * "loaded" resets and resumes. Any other state reports an error and takes the full onPaused
     * teardown, which hides the panel.
     */
    private void togglePlayPause() {
        if (autoPlay) {
            stopAutoPlay();
        } else if (mediaPlayer != null) {
            if (mediaPlayer.isServicePlaying()) {
                pausePlayback();
            } else if (mediaPlayer.isServiceLoaded()) {
                // The file listener hears onReset before playback resumes.
                onReset();
                mediaPlayer.playService();
            } else {
                logInfo("Err MP null");
                notifyError(activity.getResources().getString(
                        R.string.error_media_player_can_not_find_mp));
                onPaused();
            }
        }
    }

    private void toggleAutoPlay() {
        if (autoPlay) {
            stopAutoPlay();
        } else {
            enableAutoPlay();
        }
    }

    /**
     * The flag is cleared first so onExpired3 and onExpired4 return without acting; then playback
     * pauses, both auto play timers are disposed and the icon is restored.
     */
    private void stopAutoPlay() {
        autoPlay = false;
        pausePlayback();
        cancelSeekTimer();
        cancelPanelTimer();
        resetAutoPlayIcon();
    }

    /**
     * The flag must be set before onExpired3 (auto-play resume), which does nothing while autoPlay is false.
     */
    private void enableAutoPlay() {
        autoPlay = true;
        onExpired3();
        // After the first play step the file listener is told via onReset and the UI listener via
        // onPlayerOpened.
        onReset();
        if (uiListener != null) {
            uiListener.onPlayerOpened();
        }
    }

    /**
     * Pauses, reads the position, moves back by the seek interval, resumes and arms the seek timer
     * with the same interval. Example: at 20000 ms with a 7000 ms interval playback jumps to 13000
     * ms. Any running seek timer is disposed first so only the new one counts.
     */
    private void rewindSeconds() {
        cancelSeekTimer();
        if (mediaPlayer != null) {
            mediaPlayer.pauseService();
            int seekPos = mediaPlayer.getServicePosition();
            int stopMs = getSeekMillis();
            mediaPlayer.seekTo(seekPos - stopMs);
            mediaPlayer.playService();
            startSeekTimer(stopMs);
        }
    }

    /**
     * Mirror of rewindSeconds: from 20000 ms with a 7000 ms interval it jumps to 27000 ms.
     */
    private void forwardSeconds() {
        cancelSeekTimer();
        if (mediaPlayer != null) {
            mediaPlayer.pauseService();
            int seekPos = mediaPlayer.getServicePosition();
            int stopMs = getSeekMillis();
            mediaPlayer.seekTo(seekPos + stopMs);
            mediaPlayer.playService();
            startSeekTimer(stopMs);
        }
    }

    /**
     * The stored value is used directly as milliseconds; 7000 applies only when preferences are
     * gone, e.g. after release.
     */
    private int getSeekMillis() {
        if (settings != null) {
            return settings.getSecondsToStop();
        }
        return 7000;
    }

    /**
     * With no connection it shows 0 formatted; the text goes to the UI listener rather than to the
     * panel's own label.
     */
    private void showCurrentPosition() {
        int pos = mediaPlayer != null ? mediaPlayer.getServicePosition() : 0;
        String time = UiUtils.formatDuration(pos);
        if (uiListener != null) {
            uiListener.showMessage(time);
        }
    }

    /**
     * Pause icon plus highlight marks the playing state; posted through runOnUiThread since
     * onStarted calls it.
     */
    private void showPauseButton() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (playPauseView != null) {
                        playPauseView.setImageDrawable(pauseIcon);
                        playPauseView.setBackgroundColor(highlightColor);
                    }
                }
            });
        }
    }

    /**
     * Play icon with no background; used at bind time and from onStopped, onCompleted, onError and
     * playFile.
     */
    private void showPlayButton() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (playPauseView != null) {
                        playPauseView.setImageDrawable(playIcon);
                        playPauseView.setBackgroundColor(0);
                    }
                }
            });
        }
    }

    /**
     * Empty text when no file is set; the display name comes from FileNames.
     */
    private void showFileName() {
        String fileName = currentFile != null
                ? FileNames.getDisplayName(currentFile)
                : "";
        if (filenameView != null) {
            filenameView.setText(fileName);
        }
    }

    /**
     * Three outgoing channels: plain text, error text routed to onTextSaved, and string resource
     * ids; each is dropped once the file listener is null.
     */
    private void notifyMessage(String message) {
        if (fileListener != null) {
            fileListener.showMessageText(message);
        }
    }

    private void notifyError(String message) {
        if (fileListener != null) {
            fileListener.onTextSaved(message);
        }
    }

    private void notifyMessageRes(int messageResId) {
        if (fileListener != null) {
            fileListener.showMessageRes(messageResId);
        }
    }

    /**
     * Playback start switches to the pause icon and fills the duration label.
     */
    @Override
    public void onStarted(int duration) {
        showPauseButton();
        showDuration(duration);
    }

    @Override
    public void onStopped() {
        showPlayButton();
    }

    /**
     * Full teardown: connection released, all four timers disposed, then hidePanel hides the
     * panel; its own release finds the reference already null.
     */
    @Override
    public void onPaused() {
        releasePlayer();
        cancelShowTimer();
        cancelHideTimer();
        cancelSeekTimer();
        cancelPanelTimer();
        hidePanel();
    }

    /**
     * Duration becomes the seek bar's max, so positions passed to updateProgress share its unit.
     */
    @Override
    public void onDuration(int duration) {
        if (seekBar != null) {
            seekBar.setMax(duration);
        }
    }

    /**
     * Only the position label changes here; the seek bar moves through updateProgress.
     */
    @Override
    public void onProgress(int position) {
        String time = UiUtils.formatDuration(position);
        if (currentPosView !=null) {
            currentPosView.setText(time);
        }
    }

    /**
     * autoPlay is read before it is cleared: auto play completion arms the show timer, normal
     * completion the hide timer. Afterwards the auto play timers are disposed and both buttons
     * return to their idle look.
     */
    @Override
    public void onCompleted() {
        if (autoPlay) {
            startShowTimer();
        } else {
            startHideTimer();
        }
        autoPlay = false;
        cancelPanelTimer();
        cancelSeekTimer();
        resetAutoPlayIcon();
        showPlayButton();
    }

    /**
     * Errors reset the play button; auto play state is torn down only if it was on, and the panel
     * stays visible.
     */
    @Override
    public void onError(String message) {
        showPlayButton();
        if (autoPlay) {
            autoPlay = false;
            cancelSeekTimer();
            cancelPanelTimer();
            resetAutoPlayIcon();
        }
    }

    /**
     * Keeps the panel's current file and label in step with the file the connection reports.
     */
    @Override
    public void onFileChanged(File file) {
        currentFile = file;
        showFileName();
        if (fileListener != null) {
            fileListener.onFileUpdated();
        }
    }

    /**
     * Forwarded as onPlayerStopped; togglePlayPause and enableAutoPlay also call it directly.
     */
    @Override
    public void onReset() {
        if (fileListener != null) {
            fileListener.onPlayerStopped();
        }
    }

    private void showDuration(int duration) {
        if (durationView !=null) {
            durationView.setText(UiUtils.formatDuration(duration));
        }
    }

    /**
     * Posted to the UI thread and handled exactly like a play/pause click, including stopping auto
     * play when it is on.
     */
    @Override
    public void onFinished() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    togglePlayPause();
                }
            });
        }
    }

    /**
     * Every progress change, including programmatic ones from updateProgress, tells the connection
     * whether the user is dragging.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mediaPlayer != null) {
            mediaPlayer.setSeeking(fromUser);
        }

    }

    /**
     * Only reports the cdt_is_already_on message through the file listener.
     */
    @Override
    public void onRestart() {
        notifyMessageRes(R.string.cdt_is_already_on);
    }

    /**
     * Callers reach it only while the field is null; the new connection gets the activity and this
     * panel as its callback target.
     */
    private void createPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer = null;
        }
        mediaPlayer = new MPServiceConnection(activity, this);
    }

    /**
     * Exceptions from setProgress are caught and passed to logError; a missing seek bar goes to
     * logInfo.
     */
    @Override
    public void updateProgress(int progress) {
        if (seekBar != null ) {
            try {
                seekBar.setProgress(progress);
            } catch (Exception e) {
                logError("ko " + e);
            }
        } else {
            logInfo("ko mSeekBar null");
        }
    }

    /**
     * onExpired and onExpired2 only relay to the UI listener as onPanelHide and onPanelExpired.
     */
    @Override
    public void onExpired() {
        if (uiListener != null) {
            uiListener.onPanelHide();
        }
    }

    @Override
    public void onExpired2() {
        if (uiListener != null) {
            uiListener.onPanelExpired();
        }
    }

    // Auto play: play for the seek interval, then pause again when the seek timer fires
    @Override
    public void onExpired3() {
        if (autoPlay) {
            // The position is announced first, when the preference asks for it, so it reflects the
            // point where playback resumes.
            if (settings != null && settings.isPrintCurrentPosition()) {
                showCurrentPosition();
            }
            if (mediaPlayer != null) {
                mediaPlayer.playService();
            }
            // The seek timer is armed with the same interval used by rewind and forward.
            startSeekTimer(getSeekMillis());
            showAutoPlayPaused();
        }
    }

    // Auto play: pause and resume when the panel timer fires
    @Override
    public void onExpired4() {
        if (autoPlay) {
            pausePlayback();
            // Pausing re-arms the 3000 ms panel timer; once stopAutoPlay, onCompleted or onError
            // clears the flag this method does nothing.
            startPanelTimer();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A finished drag hands the seek bar itself to the connection via onSeekBarStop.
        if (mediaPlayer != null) {
            mediaPlayer.onSeekBarStop(seekBar);
        }
    }

    /**
     * Dispatches on view id; a null view or an unknown id does nothing. Position, play/pause and
     * More hide the keyboard first.
     */
    @Override
    public void onClick(View view) {
        if(view == null) return;
        switch (view.getId()) {
            case R.id.iv_play_last_5_seconds:
                rewindSeconds();
                break;
            case R.id.iv_play_next_5_seconds:
                forwardSeconds();
                break;
            case R.id.tv_current_pos_mp:
                UiUtils.hideKeyboard(activity);
                showCurrentPosition();
                break;
            case R.id.iv_play_pause_mp:
                UiUtils.hideKeyboard(activity);
                togglePlayPause();
                break;
            case R.id.iv_mp_play_pause_automatic:
                toggleAutoPlay();
                break;
            // More toggles the top section and flips the label between more and less.
            case R.id.tv_mp_more:
                UiUtils.hideKeyboard(activity);
                if (isLayoutVisible()) {
                    setTopVisible(false);
                    resetMoreLabel();
                } else {
                    setTopVisible(true);
                    if (moreView != null) {
                        moreView.setText(R.string.less_);
                    }
                }
                break;
            // Share pauses playback before passing the file on; rename and delete pass currentFile
            // to onFileSaved and onFileLoaded, and it is null if no file was ever set.
            case R.id.iv_share_mp:
                if (mediaPlayer != null) {
                    mediaPlayer.pauseService();
                }
                if (fileListener != null) {
                    fileListener.onFileSelected(currentFile);
                }
                break;
            case R.id.iv_rename_mp:
                if (fileListener != null) {
                    fileListener.onFileSaved(currentFile);
                }
                break;
            case R.id.iv_delete_mp:
                if (fileListener != null) {
                    fileListener.onFileLoaded(currentFile);
                }
                break;
            case R.id.iv_info_mp:
                onInfoClicked();
                break;
        }
    }

    /**
     * Returns true for the position and More views to consume the long press; other views get
     * false so normal handling proceeds.
     */
    @Override
    public boolean onLongClick(View view) {
        if(view == null) return false;
        if (view.getId() == R.id.tv_current_pos_mp) {
            if (uiListener != null) {
                uiListener.onPosLongClick();
            }
            return true;
        } else if (view.getId() == R.id.tv_mp_more) {
            // A long press on More closes the player: message, connection released, panel hidden.
            notifyMessageRes(R.string.long_click_open_close_will_close_mp);
            releasePlayer();
            setPanelVisible(false);
            return true;
        }
        return false;
    }

    /**
     * Panel-level callbacks for the host screen; inside this class the simple name
     * PlayerUiListener means this nested type, not the package-level interface the class
     * implements.
     */
    public interface PlayerUiListener {

        void showMessage(String message);

        void onPlayerOpened();

        void onPanelHide();

        void onPanelExpired();

        void onPosLongClick();
    }

    /**
     * Receives text, error text and resource-id messages plus file actions; every call site checks
     * for null, so a missing listener silences them.
     */
    public interface FileActionListener {

        void showMessageText(String message);

        void onTextSaved(String message);

        void onFileUpdated();

        void showMessageRes(int messageResId);

        void onPlayerStopped();

        void onFileSaved(File file);

        void onFileLoaded(File file);

        void onFileSelected(File file);

    }

    private void logError(String text){
    }

    private void logInfo(String text){
    }

}
