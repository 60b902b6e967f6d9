/*
 * Drives the text-to-speech controls on an activity screen: a megaphone button, a settings button,
 * and a pitch and speech-rate seek-bar panel that is inflated only when first needed. The host
 * builds it, calls setupViews once the layout holds the buttons, and then forwards user actions;
 * every forwarding call goes to the embedded RecordPresenter. The presenter reports back through
 * the ViewCallback methods here, which either repaint the buttons and seek bars or pass the event
 * on to the host's TtsUiListener. The micDownActive, megaphoneVisible and showTtsSettings flags
 * are loaded from AppPreferences and written back by their setters, and they decide nearly every
 * visibility branch. After destroy, the presenter and the context references are null, so the
 * null-checked calls do nothing.
 */
package app.speech.tts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;
import app.preferences.DialogLayouts;
import app.preferences.UiUtils;
import app.voice.ui.MessageProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;

import java.io.File;

/**
 * Orchestrates text-to-speech FAB, settings dialog, and TTS panel.
 * Embeds {@link RecordPresenter} for speech lifecycle and UI updates.
 */
public class TtsFabController implements View.OnClickListener, View.OnLongClickListener,
        SeekBar.OnSeekBarChangeListener, RecordPresenter.ViewCallback {

	private final String logTag = TtsFabController.class.getSimpleName();

	/**
	 * True while the seek-bar panel is toggled open. toggleTtsSettings flips it, and
	 * refreshSettingsUi(false) and setMicDownPressed(true) force it back to false.
	 */
	private boolean ttsSettingsOn;
	/**
	 * Set once the ViewStub has inflated. A ViewStub removes itself when it inflates, so a second
	 * inflate of the same stub cannot succeed.
	 */
	private boolean seekBarsInflated;
	private Activity activity;
	private Context appContext;
	private Resources resources;
	private MessageProvider speechSettings;
	private TtsUiListener listener;

	private FloatingActionButton megaphoneFab;
	private FloatingActionButton ttsSettingsFab;
	private TextView pitchLabel;
	private TextView speechRateLabel;
	private SeekBar pitchSeekBar;
	private SeekBar speechRateSeekBar;
	private LinearLayout seekBarContainer;

	/**
	 * The -1 values are always overwritten by the constructor.
	 */
	private int activeTint = -1;
	private int inactiveTint = -1;
	private int disabledTint = -1;

	/**
	 * Stays true, and the two flags below stay false, when no AppPreferences is supplied, because
	 * loadPrefs then changes nothing.
	 */
	private boolean megaphoneVisible = true;
	private boolean showTtsSettings;
	/**
	 * Mic-down mode. When it is set it takes precedence over megaphoneVisible in most visibility
	 * and click branches.
	 */
	private boolean micDownActive;

	private final Drawable megaphoneIcon;
	private final Drawable pauseIcon;
	private final String activityName;
	/**
	 * When true, showStopped, showPaused and resetUi repaint the megaphone whatever the two
	 * visibility flags say, and onCreateSetFabDown skips the mic-down setup.
	 */
	private final boolean isTvPlusActivity;
	private AppPreferences prefs;
	/**
	 * Becomes null after releaseTtsController, so every method that forwards to it checks for null
	 * first.
	 */
	private RecordPresenter ttsController;

	/**
	 * Host-side callbacks. Most ViewCallback methods below only null-check the listener and pass
	 * the call through.
	 */
	public interface TtsUiListener {
		void playTts();
		void keepScreenOn();
		boolean isViewAlive();
		void showCount(int value);
		void onFabShown(FloatingActionButton fab);
		void showToast(String msg);
		void showStatus(String text, boolean flag);
		void onClickMegaphone();
		void onFabHidden(FloatingActionButton fab);
		void updateText(String text);
		void onFabCenter(FloatingActionButton fab);
		void keepScreenOff();
		void onTtsDone();
		void onFabSlide(FloatingActionButton fab);
		void showTitle(String text);
		boolean isSpeaking();
		void playTtsNoCdt2();
		void playTtsNoCdt();
		void onPitchChanged(int value);
		void onClickPlayPauseMicDown();
		void showStartButton();
		void onSpeechRateChanged(int value);
		void onTtsStopped();
		void playTtsNoToast();
		void onStartTrackingSeekBar();
	}

	/**
	 * Preferences load before the presenter is created, so the flags already hold their saved
	 * values when the presenter starts calling back. Views are not bound here; that waits for
	 * setupViews.
	 */
	public TtsFabController(Activity activity, Context appContext, Resources resources,
							MessageProvider speechSettings, AppPreferences prefs,
							File ttsAudioDirectory,
							int activeTint, int inactiveTint, int disabledTint,
							TtsUiListener listener) {
		this.activity = activity;
		// The application context is stored and is also handed to the presenter and used to load
		// both icons.
		this.appContext = appContext.getApplicationContext();
		this.resources = resources;
		this.speechSettings = speechSettings;
		this.prefs = prefs;
		this.activeTint = activeTint;
		this.inactiveTint = inactiveTint;
		this.disabledTint = disabledTint;
		this.listener = listener;
		megaphoneIcon = UiUtils.getDrawable(this.appContext, R.drawable.ic_megaphone);
		pauseIcon = UiUtils.getDrawable(this.appContext, android.R.drawable.ic_media_pause);
		activityName = this.activity.getClass().getSimpleName();
		// checkTvPlusActivity reads activityName, so this must come after the assignment above.
		isTvPlusActivity = checkTvPlusActivity();

		loadPrefs();

		// Passes this object as the presenter's ViewCallback, so presenter events come back
		// through the overrides below.
		ttsController = new RecordPresenter(this.activity, this.appContext, speechSettings,
				resources, prefs, ttsAudioDirectory, this);
	}

	/**
	 * Runs only on the view that inflateSeekBarsStub returned. Until then all seek-bar fields stay
	 * null and showRate, showPitch and showRateAndPitch return early.
	 */
	private void bindSeekBarViews(View seekbarsLayout) {
		seekBarContainer = seekbarsLayout.findViewById(R.id.ll_container_seek_bar_pitch_rate_staff);
		pitchLabel = seekbarsLayout.findViewById(R.id.tv_pitch_chivato);
		pitchSeekBar = seekbarsLayout.findViewById(R.id.seekbar_pitch);
		if (pitchSeekBar != null) {
			pitchSeekBar.setOnSeekBarChangeListener(this);
			// Pitch progress runs from 0 to 4, which is five steps. showPitch passes this maximum
			// to MessageProvider.pitchLabel.
			pitchSeekBar.setMax(4);
		}

		speechRateLabel = seekbarsLayout.findViewById(R.id.tv_speech_rate_chivato);
		speechRateSeekBar = seekbarsLayout.findViewById(R.id.seekbar_speech_rate);
		if (speechRateSeekBar != null) {
			// Rate progress runs from 0 to 8. For example, showRate(8) asks velocityLabel for the
			// label of 8 out of 8.
			speechRateSeekBar.setMax(8);
			speechRateSeekBar.setOnSeekBarChangeListener(this);
		}
	}

	/**
	 * Nulling the field after release turns later forwarding calls into no-ops and stops the
	 * presenter from being released twice.
	 */
	private void releaseTtsController() {
		if (ttsController != null) {
			ttsController.release();
		}
		ttsController = null;
	}

	private void bindMegaphoneFab() {
		megaphoneFab = activity.findViewById(R.id.fab_megaphone_bottom);
		if (megaphoneFab != null) {
			megaphoneFab.setOnClickListener(this);
			megaphoneFab.setOnLongClickListener(this);
		}
	}

	private void bindTtsSettingsFab() {
		ttsSettingsFab = activity.findViewById(R.id.fab_tts_settings);
		if (ttsSettingsFab != null) {
			ttsSettingsFab.setOnClickListener(this);
			ttsSettingsFab.setOnLongClickListener(this);
		}
	}

	private void loadPrefs() {
		if (prefs != null) {
			megaphoneVisible = prefs.isShowFabMegaphone();
			micDownActive = prefs.isShowFabMicBottom();
			showTtsSettings = prefs.isShowSeekbarPitchRate();
		}
	}

	private void ensureSeekBarsInflated() {
		if (!seekBarsInflated) {
			inflateSeekBarsStub();
		}
	}

	/**
	 * The settings-button visibility is always recomputed. Only a false value also closes the
	 * panel and clears the toggle flag and tint, so the next toggle starts from closed; a true
	 * value leaves the panel as it is.
	 */
	private void refreshSettingsUi(boolean settingsOn) {
		updateTtsSettingsVisibility(settingsOn);
		if (!settingsOn) {
			setSeekBarsVisible(false);
			ttsSettingsOn = false;
			tintTtsSettingsFab(false);
		}
	}

	/**
	 * Traced cases: settingsOn false hides the button. With settingsOn true and mic-down active,
	 * the button is left as it is. With settingsOn true, no mic-down and the megaphone visible,
	 * the button follows showTtsSettings. In every other case it is hidden.
	 */
	private void updateTtsSettingsVisibility(boolean settingsOn) {
		if (settingsOn) {
			// leave the settings FAB untouched while mic-down is active
			if (micDownActive) {
				return;
			}
			if (megaphoneVisible) {
				setTtsSettingsFabVisible(showTtsSettings);
				return;
			}
		}
		setTtsSettingsFabVisible(false);
	}

	private void tintTtsSettingsFab(boolean on) {
		if (ttsSettingsFab == null) return;
		// The tint is inverted: the open state uses inactiveTint and the closed state uses
		// activeTint.
		ttsSettingsFab.setBackgroundTintList(ColorStateList.valueOf(on ? inactiveTint : activeTint));
	}

	private void setTtsSettingsFabVisible(boolean visible) {
		if (activity == null) return;
		// Looks the button up by id on every call instead of using the field, so this works even
		// before setupViews has bound it. INVISIBLE keeps the button's layout space.
		FloatingActionButton fab = activity.findViewById(R.id.fab_tts_settings);
		if (fab == null) return;
		fab.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * If the stub is not found, the method returns without setting the flag, so each later toggle
	 * searches for it again.
	 */
	private void inflateSeekBarsStub() {
		if (activity == null) return;
		ViewStub stub = activity.findViewById(R.id.view_stub_seekbars_tts);
		if (stub == null) return;

		View inflated;
		try {
			inflated = stub.inflate();
			// The flag is set as soon as inflate returns. If inflate throws, the flag stays false
			// and the next toggle tries again after the error toast.
			seekBarsInflated = true;
			UiUtils.logDebug(logTag, "OK inflate stub TtsSeekBars");
			if (inflated == null) {
				return;
			}
		} catch (Exception e) {
			UiUtils.logError(logTag, "error inflate stub TtsSeekBars " + e);
			showToast("error inflate stub TtsSeekBars");
			return;
		}
		bindSeekBarViews(inflated);
	}

	private void setSeekBarContainerVisible(boolean visible) {
		if (seekBarContainer == null) return;
		// GONE, unlike INVISIBLE, frees the panel's space in the layout.
		seekBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Saves the flag before calling refreshTtsState, so the presenter's refresh runs after the
	 * preference is written. The buttons are then recomputed from the new state.
	 */
	private void setMicDownVisible(boolean visible) {
		micDownActive = visible;
		if (prefs != null) {
			prefs.setShowFabMicBottom(visible);
		}
		refreshTtsState();
		setFabDownPlayWithPrefs();
	}

	public void pauseTtsHandler() {
		if (ttsController != null) {
			ttsController.onBackground();
		}
	}

	public void stopTtsEngine() {
		if (ttsController != null) {
			ttsController.stopAll();
		}
	}

	/**
	 * Stops playback before releasing the presenter, because afterwards the reference is null and
	 * stopAll could not be reached.
	 */
	public void stopAndRelease() {
		stopTtsEngine();
		releaseTtsController();
	}

	private void setFabTintInactive() {
		if (megaphoneFab == null) return;
		megaphoneFab.setBackgroundTintList(ColorStateList.valueOf(disabledTint));
	}

	/**
	 * Three cases. With mic-down on, the listener receives the megaphone button and the code then
	 * falls through to hideMicDownControls. With mic-down off and the megaphone visible, the play
	 * icon is restored and the settings are re-read from preferences. In every other case the
	 * settings controls are hidden.
	 */
	private void setFabDownPlayWithPrefs() {
		boolean show = micDownActive;

		UiUtils.logDebug(logTag, "setFabDownPlayWithPrefs, mIsVisibleFabMicDown " + micDownActive);

		if (show) {
			if (listener != null) {
				listener.onFabShown(megaphoneFab);
			}
		} else {
			if (megaphoneVisible) {
				setPlayFabIcon();
				syncTtsSettingsFromPrefs();
				return;
			}
		}
		hideMicDownControls();
	}

	private void hideMicDownControls() {
		// Clears showTtsSettings in memory only. The preference is cleared separately, for example
		// by the dialog's hide button.
		setShowTtsSettings(false);
		refreshSettingsUi(false);
	}

	private void updateMegaphoneFab(boolean micDown) {
		// Mic-down keeps the megaphone shown even when its own visibility preference is off.
		if (micDown || megaphoneVisible) {
			showMegaphoneFab();
		} else {
			hideMegaphoneFab();
		}
	}

	/**
	 * The parameter is reused: when true, the megaphone is shown and settings appear only if
	 * showTtsSettings is set. setMicDownAndMegaphone sets micDownActive first, so with true
	 * updateTtsSettingsVisibility then leaves the settings button as it is.
	 */
	private void updateMicDownFabs(boolean settingsOn) {
		if (settingsOn) {
			showMegaphoneFab();
			settingsOn = showTtsSettings;
		} else {
			hideMegaphoneFab();
			settingsOn = false;
		}
		refreshSettingsUi(settingsOn);
	}

	/**
	 * Each icon is set together with its tint: pause uses inactiveTint, and play (below) uses
	 * activeTint.
	 */
	private void setPauseFabIcon() {
		if (megaphoneFab == null) return;
		megaphoneFab.setImageDrawable(pauseIcon);
		megaphoneFab.setBackgroundTintList(ColorStateList.valueOf(inactiveTint));
	}

	private void setPlayFabIcon() {
		if (megaphoneFab == null) return;
		megaphoneFab.setImageDrawable(megaphoneIcon);
		megaphoneFab.setBackgroundTintList(ColorStateList.valueOf(activeTint));
	}

	private void showMegaphoneFab() {
		if (activity == null) return;
		FloatingActionButton fab = activity.findViewById(R.id.fab_megaphone_bottom);
		if (fab == null) return;
		fab.setVisibility(View.VISIBLE);
	}

	private void hideMegaphoneFab() {
		if (activity == null) return;
		FloatingActionButton fab = activity.findViewById(R.id.fab_megaphone_bottom);
		if (fab == null) return;
		fab.setVisibility(View.INVISIBLE);
	}

	public void refreshTtsState() {
		if (ttsController != null) {
			ttsController.refreshFromPrefs();
		}
	}

	public void cancelTts() {
		if (ttsController != null) {
			ttsController.stopPlayerIfPlaying();
		}
	}

	private void toggleTtsSettings() {
		// The stub is inflated lazily on the first toggle, so the seek bars exist before their
		// visibility is changed.
		ensureSeekBarsInflated();
		ttsSettingsOn = !ttsSettingsOn;
		setSeekBarsVisible(ttsSettingsOn);
		tintTtsSettingsFab(ttsSettingsOn);
	}

	public void speakText(String text) {
		if (ttsController != null) {
			ttsController.showTextIfSpeaking(text, micDownActive);
		}
	}

	private void setSeekBarsVisible(boolean visible) {
		// Before the panel is shown, the presenter's showRateAndPitch is called. That presumably
		// leads to the showRateAndPitch callback, which fills the bars.
		if (visible) {
			stopTtsIfActive();
		}
		setSeekBarContainerVisible(visible);
	}

	private void stopTtsIfActive() {
		if (ttsController != null) {
			ttsController.showRateAndPitch();
		}
	}

	public void syncTtsSettingsFromPrefs() {
		// With no preferences, this defaults to showing the settings. Both the in-memory flag and
		// the on-screen state are updated.
		boolean enabled = prefs != null ? prefs.isShowSeekbarPitchRate() : true;
		setShowTtsSettings(enabled);
		refreshSettingsUi(enabled);
	}

	private void setShowTtsSettings(boolean value) {
		showTtsSettings = value;
	}

	private void showMicDownActivatedToast() {
		showToast(resources.getString(R.string.fab_mic_down_title) + "\n" +
				resources.getString(R.string.activated));
	}

	private boolean checkTvPlusActivity() {
		// Only simple class names are compared, so any activity class with the simple name
		// TvPlusActivity also matches.
		return TvPlusActivity.class.getSimpleName().equals(activityName);
	}

	/**
	 * Applies the mic-down visibility and updates the megaphone and settings FABs accordingly.
	 */
	public void applyMicDownState(boolean showDeviceReadyNotification) {
		// Order: save and refresh mic-down, set the megaphone visibility from the flag, then
		// either hide the settings controls (flag on) or restore them from preferences (flag off).
		setMicDownVisible(showDeviceReadyNotification);
		updateMegaphoneFab(showDeviceReadyNotification);
		if (showDeviceReadyNotification) {
			hideMicDownControls();
		} else {
			syncTtsSettingsFromPrefs();
		}
	}

	public void setupViews() {
		// The buttons must exist in the activity layout by now; otherwise both fields stay null
		// and icon and tint updates are skipped.
		bindMegaphoneFab();
		bindTtsSettingsFab();
		onCreateSetFabDown();
	}

	private void onCreateSetFabDown() {
		UiUtils.logDebug(logTag, "onCreateSetFabDown");
		// The TvPlusActivity path only restores the play icon when the megaphone is visible; it
		// never calls setFabDownPlayWithPrefs.
		if (isTvPlusActivity) {
			if (megaphoneVisible) {
				setPlayFabIcon();
			}
		} else {
			setFabDownPlayWithPrefs();
		}
	}

	public void setMicDownAndMegaphone(boolean visible) {
		setMicDownVisible(visible);
		updateMicDownFabs(visible);
	}

	public void restoreMegaphoneState() {
		// Shows the megaphone even when megaphoneVisible is false, then repaints it and reapplies
		// the stored settings flag.
		showMegaphoneFab();
		resetUi();
		refreshSettingsUi(showTtsSettings);
	}

	public void hideMegaphoneSettings() {
		hideMegaphoneFab();
		refreshSettingsUi(false);
	}

	/**
	 * Checks if the user is in megaphone mode (not in mic-down mode)
	 * and if the megaphone is visible.
	 */
	public boolean isMegaphoneOnly() {
		return !micDownActive && megaphoneVisible;
	}

	@Override
	public void showToast(String string) {
		if (listener != null) {
			listener.showToast(string);
		}
	}

	/**
	 * Sets the visibility of the megaphone button and saves this preference in the AppPreferences.
	 * The megaphone button stays shown while mic-down is active.
	 */
	public void setMegaphoneVisible(boolean visible) {
		// Saves the preference and recomputes the mic-down and settings state before the megaphone
		// visibility is applied. With mic-down active the button stays shown in both branches.
		megaphoneVisible = visible;
		if (prefs != null) {
			prefs.setShowFabMegaphone(visible);
		}
		setFabDownPlayWithPrefs();
		if (megaphoneVisible) {
			showMegaphoneFab();
			if (micDownActive) {
				showToast(resources.getString(R.string.fab_mic_down_title) + " " +
						resources.getString(R.string.activated));
			}
		} else {
			if (micDownActive) {
				showMegaphoneFab();
			} else {
				hideMegaphoneFab();
			}
		}
	}

	public boolean isMegaphoneFabVisible() {
		// Reads the real view state, which can differ from the megaphoneVisible flag. Returns
		// false when setupViews has not bound the button.
		return megaphoneFab != null && megaphoneFab.getVisibility() == View.VISIBLE;
	}

	public boolean isMegaphoneVisible() {
		return megaphoneVisible;
	}

	/**
	 * Checks if the megaphone button can be used to start reading.
	 * The play button does NOT work if mic-down is activated or if
	 * the megaphone is invisible.
	 */
	public boolean checkPlayOnLongClick() {
		// The message is built before the checks so that each refusal toast can add its reason.
		// Mic-down is tested first, so when both conditions hold only the mic-down reason appears.
		// Without resources the toast text has no title and, in the mic-down case, is empty.
		String msg = "";
		if (resources != null) {
			msg = msg + resources.getString(R.string.play_on_long_click_title) +
					" " + resources.getString(R.string.activated);
		}

		if (micDownActive) {
			if (resources != null) {
				msg = msg + "\n" + resources.getString(R.string.fab_mic_down_title);
			}
			showToast(msg);
			return false;
		}

		if (!megaphoneVisible) {
			if (resources != null) {
				msg = msg + "\nMegaphone invisible";
			}
			showToast(msg);
			return false;
		}

		return true;
	}

	/**
	 * Cancels speech and notifies the listener.
	 */
	public void resetTtsAndNotify() {
		cancelTts();
		if (listener != null) {
			listener.onTtsStopped();
		}
	}

	/**
	 * Shows a notice while mic-down is active; otherwise cancels speech
	 * and notifies the listener.
	 */
	public void handleMegaphoneTap() {
		// Same as resetTtsAndNotify, except that mic-down replaces the cancel with a notice.
		if (micDownActive) {
			showMicDownActivatedToast();
		} else {
			cancelTts();
			if (listener != null) {
				listener.onTtsStopped();
			}
		}
	}

	/**
	 * Passes the megaphone FAB to the listener while mic-down is active.
	 */
	public void notifyFabShow() {
		// Passes null to the listener if setupViews has not bound the megaphone button.
		if (micDownActive && listener != null) {
			listener.onFabShown(megaphoneFab);
		}
	}

	/**
	 * Passes the megaphone FAB to the listener while mic-down is active.
	 */
	public void notifyFabHide() {
		if (micDownActive && listener != null) {
			listener.onFabHidden(megaphoneFab);
		}
	}

	/**
	 * Passes the megaphone FAB to the listener while mic-down is active.
	 */
	public void notifyFabSlide() {
		if (micDownActive && listener != null) {
			listener.onFabSlide(megaphoneFab);
		}
	}

	/**
	 * Passes the megaphone FAB to the listener while mic-down is active.
	 */
	public void notifyFabCenter() {
		if (micDownActive && listener != null) {
			listener.onFabCenter(megaphoneFab);
		}
	}

	/**
	 * Shows the megaphone button while mic-down is active; otherwise hides it
	 * together with the TTS settings.
	 */
	public void updateMegaphoneVisibility() {
		// Hiding also closes the settings UI, while showing leaves the settings untouched.
		if (micDownActive) {
			showMegaphoneFab();
		} else {
			hideMegaphoneFab();
			refreshSettingsUi(false);
		}
	}

	@Override
	public void playTts() {
		UiUtils.logDebug(logTag, "playTts");
		if (listener != null) {
			listener.playTts();
		}
	}

	@Override
	public void showFileSaved() {
		// The true value becomes clearPrevious in showStatus, which posts the update to the UI
		// thread.
		showStatus(resources != null ? resources.getString(R.string.recording_file_) : "", true);
	}

	@Override
	public void showSpeaking() {
		// This callback maps to listener.keepScreenOff, and showSplitting maps to keepScreenOn.
		// Both go through runOnUiThread.
		UiUtils.logDebug(logTag, "keepScreenOff TtsUi------");
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.keepScreenOff();
					}
				}
			});
		}
	}

	@Override
	public void showFileError() {
		showStatus(resources != null ? resources.getString(R.string.error_file_not_exits) : "", false);
	}

	@Override
	public void showIdle() {
		// Reports idle the same way a tap on the megaphone button is reported.
		if (listener != null) {
			listener.onClickMegaphone();
		}
	}

	@Override
	public void showPlaying() {
		updateText(speechSettings != null ? speechSettings.playFromStartLabel() : "");
	}

	@Override
	public void showStopped() {
		// The condition is shared with showPaused and resetUi. TvPlusActivity always matches. With
		// mic-down on, it matches only while the button's view is not VISIBLE; otherwise it
		// follows megaphoneVisible. For example, mic-down on with the button visible skips the
		// tint.
		if (isTvPlusActivity || (micDownActive ? !isMegaphoneFabVisible() : megaphoneVisible)) {
			setFabTintInactive();
		}
	}

	@Override
	public void showSplitting() {
		UiUtils.logDebug(logTag, "keepScreenOn TtsUi-------");
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.keepScreenOn();
					}
				}
			});
		}
	}

	@Override
	public boolean isViewAlive() {
		if (listener != null) {
			return listener.isViewAlive();
		}
		return false;
	}

	@Override
	public void showPaused() {
		UiUtils.logDebug(logTag, "setFabTtsPause " + micDownActive + ", " + megaphoneVisible);
		if (isTvPlusActivity || (micDownActive ? !isMegaphoneFabVisible() : megaphoneVisible)) {
			setPauseFabIcon();
		}
	}

	@Override
	public void showReady() {
		// Shows the error_sharing_file_audio string with clearPrevious false.
		showStatus(resources != null ? resources.getString(R.string.error_sharing_file_audio) : "", false);
	}

	@Override
	public void hideSpinner() {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Runs on the UI thread because resetUi changes the button's icon and tint.
					resetUi();
				}
			});
		}
	}

	@Override
	public void showCancel() {
		// Same branch as handleMegaphoneTap, but without cancelling playback.
		if (micDownActive) {
			showMicDownActivatedToast();
		} else {
			if (listener != null) {
				listener.onTtsStopped();
			}
		}
	}

	public void applyTtsOptions(String text, String barValues) {
		if (ttsController != null) {
			ttsController.queueOrSetText(text, barValues);
		}
	}

	public void applyTtsConfig(String text, int flags) {
		if (ttsController != null) {
			ttsController.cleanAndSpeak(text, flags);
		}
	}

	@Override
	public void resetUi() {
		if (isTvPlusActivity || (micDownActive ? !isMegaphoneFabVisible() : megaphoneVisible)) {
			setPlayFabIcon();
		}
	}

	public void setUiNormal() {
		UiUtils.logDebug(logTag, "setUiNormal");
		// A visible megaphone is shown and repainted. Otherwise updateMegaphoneVisibility decides
		// from mic-down. Either way the stored settings flag is then reapplied.
		if (megaphoneVisible) {
			showMegaphoneFab();
			resetUi();
		} else {
			updateMegaphoneVisibility();
		}
		refreshSettingsUi(showTtsSettings);
	}

	public void pauseTtsEngine() {
		if (ttsController != null) {
			ttsController.pauseSpeech();
		}
	}

	public void cancelTtsRecording() {
		if (ttsController != null) {
			ttsController.stopCountDown();
		}
	}

	public void saveTtsFile(File mainDirectory, String fileName) {
		if (ttsController != null) {
			ttsController.queueOrSaveFile(mainDirectory, fileName);
		}
	}

	/**
	 * Enabling is refused with a toast, and no state changes, when mic-down is active or the
	 * megaphone is hidden. An accepted enable first closes the panel toggle and tint. Disabling is
	 * always applied.
	 */
	public void setMicDownPressed(boolean settingsOn) {
		if (settingsOn) {
			if (micDownActive) {
				showToast("Not allow. Red micro is down");
				return;
			}

			if (!megaphoneVisible) {
				showToast("Not allow. The megaphone needs to be visible");
				return;
			}

			ttsSettingsOn = false;
			tintTtsSettingsFab(false);
		}

		setShowTtsSettings(settingsOn);
		refreshSettingsUi(settingsOn);
	}

	public void startTts() {
		if (ttsController != null) {
			ttsController.showSettingsIfPref();
		}
	}

	public void muteTts() {
		if (ttsController != null) {
			ttsController.stopPlayer();
		}
	}

	public void resumeTts() {
		if (ttsController != null) {
			ttsController.onForeground();
		}
	}

	public void flushTts() {
		if (ttsController != null) {
			// The presenter reloads its preferences before its player is stopped.
			ttsController.refreshFromPrefs();
			ttsController.stopPlayer();
		}
	}

	public void stopTts() {
		if (ttsController != null) {
			ttsController.stopAndReset();
		}
	}

	public void clearTtsRecording() {
		if (ttsController != null) {
			ttsController.stopRecognizer();
		}
	}

	public void clearTtsQueue() {
		if (ttsController != null) {
			ttsController.startCountDownIfPref();
		}
	}

	@Override
	public void onPlayTtsNoCdt() {
		UiUtils.logDebug(logTag, "playTtsNoCDT");
		if (listener != null) {
			listener.playTtsNoCdt();
		}
	}

	@Override
	public void onPlayTtsNoCdt2() {
		UiUtils.logDebug(logTag, "playTtsNoCDT2");
		if (listener != null) {
			listener.playTtsNoCdt2();
		}
	}

	@Override
	public void playTtsNoToast() {
		UiUtils.logDebug(logTag, "playTtsNoToast");
		if (listener != null) {
			listener.playTtsNoToast();
		}
	}

	@Override
	public boolean isSpeaking() {
		if (listener != null) {
			return listener.isSpeaking();
		}
		return false;
	}

	@Override
	public void onTtsStopped() {
		if (listener != null) {
			listener.onTtsStopped();
		}
	}

	public void onClickPlayPauseTts() {
		UiUtils.logDebug(logTag, "onClickPlayPauseTtsVttvWithPrefMicDown " + micDownActive);
		if (micDownActive) {
			if (listener != null) {
				listener.onClickPlayPauseMicDown();
			}
		} else {
			cancelTts();
			if (ttsController != null) {
				ttsController.play();
			}
		}
	}

	public void setTtsPitchProgress(int pitch) {
		if (ttsController != null) {
			ttsController.onPitchProgress(pitch, micDownActive);
		}
	}

	public void setTtsPitch(int pitch) {
		if (ttsController != null) {
			ttsController.setPitchAndUpdate(pitch);
		}
	}

	public void setTtsSpeechRate(int speed) {
		if (ttsController != null) {
			ttsController.onSpeechRateProgress(speed, micDownActive);
		}
	}

	public void setTtsAutoPlay(boolean autoRecord) {
		if (ttsController != null) {
			ttsController.setSpeakEnabled(autoRecord);
		}
	}

	public boolean isReading() {
		return ttsController != null && ttsController.isReading();
	}

	public boolean isTtsEngineReady() {
		return ttsController != null && !ttsController.isPlayerBusy();
	}

	public void resetTtsUi() {
		// Order: stop the player if it is playing, call toggleRecognition, then stopCountDown.
		cancelTts();
		if (ttsController != null) {
			ttsController.toggleRecognition();
		}
		cancelTtsRecording();
	}

	public void setTtsSpeechRateAndUpdate(int speed) {
		if (ttsController != null) {
			ttsController.setRateAndUpdate(speed);
		}
	}

	public void destroy() {
		// The presenter is released first, while its reference still exists. Clearing the listener
		// drops any UI-thread runnable that is already posted but not yet run.
		releaseTtsController();
		listener = null;
		prefs = null;
		speechSettings = null;
		resources = null;
		appContext = null;
		activity = null;
	}

	@Override
	public void showStatus(String message, boolean clearPrevious) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.showStatus(message, clearPrevious);
					}
				}
			});
		}
	}

	@Override
	public void updateText(String message) {
		if (listener != null) {
			listener.updateText(message);
		}
	}

	@Override
	public void showRate(int seekBarProgress) {
		if (speechRateSeekBar == null) return;
		// Setting the progress from code does not reach the listeners, because onProgressChanged
		// is empty. The label is computed from the bar's maximum of 8.
		speechRateSeekBar.setProgress(seekBarProgress);
		if (speechSettings != null) {
			int max = speechRateSeekBar.getMax();
			String rateText = speechSettings.velocityLabel(seekBarProgress, max);
			if (speechRateLabel != null) {
				speechRateLabel.setText(rateText);
			}
		}
	}

	@Override
	public void showCount(int max) {
		if (listener != null) {
			listener.showCount(max);
		}
	}

	@Override
	public void showTitle(String msg) {
		if (listener != null) {
			listener.showTitle(msg);
		}
	}

	@Override
	public void showStartButton() {
		if (listener != null) {
			listener.showStartButton();
		}
	}

	@Override
	public void onTtsDone() {
		if (listener != null) {
			listener.onTtsDone();
		}
	}

	@Override
	public void showPitch(int seekBarProgress) {
		if (pitchSeekBar == null) return;
		pitchSeekBar.setProgress(seekBarProgress);
		if (speechSettings != null) {
			int maxValue = pitchSeekBar.getMax();
			String pitchText = speechSettings.pitchLabel(seekBarProgress, maxValue);
			if (pitchLabel != null) {
				pitchLabel.setText(pitchText);
			}
		}
	}

	@Override
	public void showText(String ttsText) {
		if (listener != null) {
			listener.showStatus(ttsText, false);
		}
	}

	@Override
	public void showRateAndPitch(int pitch, int rate) {
		// Sets progress only; the text labels are updated by showRate and showPitch.
		if (pitchSeekBar != null) {
			pitchSeekBar.setProgress(pitch);
		}
		if (speechRateSeekBar != null) {
			speechRateSeekBar.setProgress(rate);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		// Both buttons register this object in bindMegaphoneFab and bindTtsSettingsFab, so the id
		// decides which action runs.
		switch (id) {
			case R.id.fab_megaphone_bottom:
				if (listener != null) listener.onClickMegaphone();
				break;
			case R.id.fab_tts_settings:
				toggleTtsSettings();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so no ordinary click follows it. A long press on
		// the megaphone toggles the panel only outside mic-down.
		if (v == null) return true;
		int id = v.getId();
		switch (id) {
			case R.id.fab_megaphone_bottom:
				if (!micDownActive) {
					toggleTtsSettings();
				}
				break;
			case R.id.fab_tts_settings:
				showTtsSettingsDialog();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Values are applied only when the touch is released in onStopTrackingTouch, so dragging does
	 * not send one update per step.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (listener != null) {
			listener.onStartTrackingSeekBar();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == null) return;

		// The listener gets the final value first, then the label is refreshed through showRate or
		// showPitch.
		int progress = seekBar.getProgress();

		switch (seekBar.getId()) {
			case R.id.seekbar_speech_rate:
				if (listener != null) {
					listener.onSpeechRateChanged(progress);
				}
				showRate(progress);
				break;
			case R.id.seekbar_pitch:
				if (listener != null) {
					listener.onPitchChanged(progress);
				}
				showPitch(progress);
				break;
		}
	}

	private void showTtsSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_speedometer_black_24dp);
		String title = "";
		String message = "";
		if (resources != null) {
			title = resources.getString(R.string.pitch) + " " +
					resources.getString(R.string.speech_rate_title);
			message = resources.getString(R.string.hide_button_explanation) +
					" " + resources.getString(R.string.show_elements_on_ui) +
					" - " + resources.getString(R.string.bars_pitch_rate);
			message = message + "\n\n" + resources.getString(R.string.long_click_megaphone_explanation) +
					" " + title;
		}
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.hide_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Hides the controls and also saves the preference as false, so a later
				// syncTtsSettingsFromPrefs keeps them hidden.
				hideMicDownControls();
				if (prefs != null) {
					prefs.setShowSeekbarPitchRate(false);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		if (alert != null) {
			alert.show();
		}
		// Applied after show, to the dialog that is already displayed.
		DialogLayouts.setFullWidth(alert);
	}

	@Override
	public void showProgress(int currentPitch, int currentRate) {
		// A null activityName skips the dialog entirely.
		if (activityName == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_menu_info_details);
		builder.setTitle(R.string.save_voice);
		String message = speechSettings != null ? speechSettings.saveVoiceWarning(currentPitch, currentRate) : "";
		builder.setMessage(message);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (ttsController != null) {
					// Saving goes through the presenter's splitTextAndSaveVoice; Cancel only
					// dismisses the dialog.
					ttsController.splitTextAndSaveVoice();
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		DialogLayouts.setFullWidth(alert);
	}
}
