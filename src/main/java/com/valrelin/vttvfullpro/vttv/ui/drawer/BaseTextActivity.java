/*
 * An abstract base activity for text-editing screens that builds and connects an editable text
 * panel, a symbol keyboard row, a lines panel, a dictation (mic) controller, a text-to-speech
 * button controller, editor dialogs and a storage panel that is created only when first needed.
 * The activity itself is the listener for each of these parts and relays their callbacks to the
 * others. Outside of their construction, calls into these parts are guarded by null checks, so
 * calls made before afterSetContentView or after onDestroy do nothing. Opening preferences pauses
 * everything and raises a flag; onRestart then compares saved preference snapshots with the stored
 * values and either switches to another main screen, recreates the activity, or reloads the parts
 * in place. Menu actions pass through checkTextLimit and isExitConfirmationNeeded, and goToPage
 * runs a deferred action chosen by a numeric id.
 */
package com.valrelin.vttvfullpro.vttv.ui.drawer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import app.keyboard.order.KeyboardOrderDialog;
import app.keyboard.order.KeyboardOptions;
import app.keyboard.order.KeyboardController;
import app.keyboard.elements.ShowElementsFragment.KeyboardOptionsListener;
import app.preferences.EditorDialogs;
import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.reader.intent.launch.IntentLauncher;
import app.reader.model.Book;
import app.reader.model.Page;
import app.reader.span.PlaybackPresenter;
import app.reader.span.SpanHighlighter;
import app.saf.ui.SafPanel;
import app.speech.tts.TtsFabController;
import app.speech.ui.MicController;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.AboutActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.GrabadoraActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.InfoOffLineActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.InfoTabsActivity;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.prefs_tabs.PrefsTabsActivity;
import com.valrelin.vttvfullpro.vttv.ui.GrabVttvActivity;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;
import com.valrelin.vttvfullpro.vttv.ui.navigation.LinesController;
import com.valrelin.vttvfullpro.vttv.ui.editor.EditTextPanel;
import com.valrelin.vttvfullpro.vttv.ui.editor.TextBoxView;

import java.io.File;

/**
 * Because the activity implements every listener interface itself, it passes this as the callback
 * when it builds the dialogs, text panel, keyboard, lines panel, mic, TTS controller and storage
 * panel. A subclass must supply the play/pause, load and secondary actions and the lifecycle hooks
 * declared abstract below.
 */
public abstract class BaseTextActivity extends DrawerMenuActivity
    implements EditorDialogs.EditorListener,
    TextBoxView,
    EditTextPanel.EditPanelListener,
    LinesController.LinesListener,
    MicController.MicCallback,
    TtsFabController.TtsUiListener,
    PlaybackPresenter.PlaybackView,
    KeyboardOrderDialog.OrderListener,
    KeyboardOptions.OrderCallback,
    KeyboardOptionsListener,
    KeyboardController.KeyboardListener,
    SafPanel.SafListener {

  // preferences:
  protected String mainScreenPref = "MAIN_SCREEN_PREF_VTTV";
  /**
   * A snapshot of the resize preference, refreshed by initPrefsFlags. checkPrefsChanged compares
   * it with the stored value after the preferences screen, and afterSetContentView hands it to
   * applyResizeOrScroll.
   */
  protected String resizePanelPref = "RESIZE_PANEL_DEFAULT";
  /**
   * applyResizeOrScroll looks at this scroll snapshot only when the resize value is neither the
   * RESIZE nor the PANEL resource string. A change to it makes checkPrefsChanged report a restart.
   */
  protected String scrollPref = "SCROLL_PARTIAL";
  /**
   * Unlike most snapshots, checkPrefsChanged updates this one in place and calls
   * onFocusAfterSpanChanged instead of requesting a restart.
   */
  protected boolean focusAfterSpan;
  /**
   * Besides being handed to the text panel through setLongClickAndKeyboard, this flag decides
   * whether showMessageFlag and showPlayHint show anything at all.
   */
  protected boolean playOnLongClick;
  /**
   * In normal mode this is the second argument of setLongClickAndKeyboard; the two book modes pass
   * fixed values instead.
   */
  private boolean openKeyboardOnClick;
  /**
   * Read once in initPrefsFlags and passed to micController.configure. A stored value that differs
   * makes checkPrefsChanged return true, so the activity is recreated rather than reconfigured.
   */
  private boolean muteSoundExtra;
  private boolean returnFromPrefs = false;// set when the preferences screen is opened
  /**
   * Filled from prefs.isSafVisible in startAutoPlayIfNeeded. When prefs is null it keeps its
   * previous value, which starts out false.
   */
  private boolean startAutoPlay;
  /**
   * pauseAll sets this to true; the class itself never sets it back to false.
   */
  protected boolean paused;


  /**
   * Created in afterSetContentView on the thread that runs the lifecycle. Until then
   * restartDelayed posts nothing.
   */
  private Handler handler;
  /**
   * Owns the EditText. While it is null, getText returns an empty string and getEditText and
   * getEditable return null.
   */
  private EditTextPanel textPanel;
  private KeyboardController keyboardController;
  /**
   * These three are protected so that subclasses can reach them. onDestroy sets each of them to
   * null after releasing it.
   */
  protected LinesController linesPanel;
  protected MicController micController;
  protected TtsFabController ttsFabController;
  /**
   * Every show*Dialog helper below goes through this object and shows nothing while it is null.
   */
  private EditorDialogs editorDialogs;
  /**
   * Created by setSafEnabled and cleared by releaseSafPanel. Until the first setSafEnabled call,
   * newFile, openFile, onSave and onDelete leave the panel alone.
   */
  private SafPanel safPanel;

  /**
   * Subclasses may override this hint resource; returning 0 makes applyHint leave the panel's hint
   * unchanged.
   */
  protected int getHintRes() {
    return R.string.text;
  }

  /**
   * Read in onStart; when it is false, the TTS state refresh is skipped there.
   */
  protected abstract boolean isTtsReadyFlag();

  /**
   * Runs after focusAfterSpan already holds the new stored value.
   */
  protected abstract void onFocusAfterSpanChanged();

  /**
   * goToPage calls this after it clears the text, the lines label and the current file, and before
   * it resets the title and runs the deferred action.
   */
  protected abstract void onReleaseAction();

  /**
   * onDestroy calls this after the mic and TTS controllers have been released and set to null.
   */
  protected abstract void releaseNotifier();

  /**
   * The last step of onRestart when returning from preferences needed no restart or screen switch.
   */
  protected abstract void showFileListAfterPrefs();

  /**
   * onExitToMainScreen calls this after it shows the exit message and before beforeFinishActivity
   * pauses the controllers.
   */
  protected abstract void onFinishHook();


  /**
   * goToPage runs this for request code 5.
   */
  public abstract void onPlayPauseAction();

  /**
   * onExitToMainScreen runs this when the save-on-finish preference is on and the text box is not
   * empty.
   */
  public abstract void onLoadAction();

  /**
   * goToPage runs this for request code 6.
   */
  public abstract void onSecondaryAction();


  /**
   * Called by checkPrefsChanged and applyClickPrefs with the preference values, and by the two
   * book modes with fixed values.
   */
  protected void setLongClickAndKeyboard(boolean longClick, boolean keyboardOnFocus) {
    if (textPanel != null) textPanel.setLongClickAndKeyboard(longClick, keyboardOnFocus);
  }

  /**
   * A hint resource of 0 is treated as having no hint, so the panel keeps its current one.
   */
  private void applyHint(int hintRes) {
    if (hintRes != 0) {
      if (textPanel != null) textPanel.setHintRes(hintRes);
    }
  }

  /**
   * Leaves this screen for the one named by the preference key. For example,
   * "MAIN_SCREEN_PREF_TV_PLUS" launches TvPlusActivity. A key that matches no case launches
   * nothing, but the activity still finishes.
   */
  private void openMainScreenByPref(String pref) {

    // Pauses and detaches the mic and TTS before the next screen starts, so they do not keep
    // running while this activity winds down.
    beforeFinishActivity();

    switch (pref) {
      case "MAIN_SCREEN_PREF_VTTV":
        VttvActivity.launch(activity);
        break;
      case "MAIN_SCREEN_PREF_TV_PLUS":
        TvPlusActivity.launch(activity);
        break;
      case "MAIN_SCREEN_PREF_VTTV_GRABADORA":
        GrabVttvActivity.launch(activity);
        break;
    }

    finish();
  }

  //////////////////////////// drawer /////////////////////
  protected void setupDrawerHelpers() {
  }

  protected void releaseDrawer() {
  }

  /**
   * Runs from onDestroy, after the mic and reading controllers were released.
   */
  protected void disposeControllers() {
  }

  protected void performDrawerAction() {
  }

  /**
   * Runs when the storage preference changed, before the file manager is pointed at the new one.
   */
  protected void onFileStorageChanged() {
  }

  protected String getSuggestedFileName() {
    return getFileNameFromSource();
  }

  protected boolean isRecording() {
    return false;
  }

  protected void setProgressMessage(String message, boolean show) {
    showMessageFlag(message, show);
  }

  protected void setUiBook0() {
  }

  protected void setUiBook1() {
  }

  protected void setUiBookViews() {
  }

  protected void setUiBookEdit0() {
  }

  protected void setUiBookEditViews() {
  }

  protected void releaseHelpers() {
    if (micController != null) micController.release();
    if (ttsFabController != null) ttsFabController.stopAndRelease();
  }

  @Override
  public void openPreferences() {
    pauseAll();
    PrefsTabsActivity.start(activity);
    returnFromPrefs = true;
  }
  ///////////////////preferences ////////////////////////////////////

  protected boolean checkMainScreenChanged() {
    // Returns true after it has already started the preferred screen and finished this one, so
    // callers must stop at once. For example, with the snapshot "MAIN_SCREEN_PREF_VTTV" and the
    // stored value "MAIN_SCREEN_PREF_TV_PLUS", it shows the notice, launches TvPlusActivity,
    // finishes and returns true.
    boolean valueMainScreen = false;

    if (resources != null && prefs != null) {
      String scopePrefsMain = prefs.getMainScreenPref();

      // A null snapshot never counts as a change, whatever the stored value is.
      if (mainScreenPref != null && !mainScreenPref.equals(scopePrefsMain)) {
        valueMainScreen = true;//changed

        if (resourceHelper != null) showMessage(resourceHelper.actualPreferenceMessage());

        openMainScreenByPref(scopePrefsMain);
      }
    }

    return valueMainScreen;
  }

  /**
   * Compares each snapshot with the current stored preference. True means onRestart must recreate
   * the activity. The storage, theme, scroll, keep-screen-on, resize, audio-manager and both mute
   * settings set the result to true. Focus-after-span, play-on-long-click, open-keyboard-on-click
   * and speak-on-position changes are applied to the fields in place and only add a notice line.
   */
  private boolean checkPrefsChanged() {
    boolean valuePrefsChanged = false;
    String msgCambioPrefs = "";

    if (resources != null && prefs != null) {

      String fileStoragePref = prefs.getFileStoragePref();

      // no usa el mismo path que el ultimo fichero cargado
      if (storageIndex != null && !storageIndex.equals(fileStoragePref)) {
        valuePrefsChanged = true;
        onFileStorageChanged();
        String estadoFileBrowser = "";

        if (fileManager != null) {
          fileManager.setFolderByName(storageIndex);
          estadoFileBrowser = fileManager.getFolderPath();
        }

        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.file_storage_title) + "\n" + estadoFileBrowser;
      }

      // check tema cambiado
      boolean nTemaOscuro = prefs.isThemeDark();
      // Theme and colour changes need a fresh activity to take effect, so they force the restart
      // without adding a notice line.
      if (darkTheme != nTemaOscuro) {
        valuePrefsChanged = true;
      }

      String newThemeName = prefs.getColorPrimaryIndexPref();
      if (!newThemeName.equals(themeName)) {
        valuePrefsChanged = true;
      }

      if (scrollPref != null && !scrollPref.equals(prefs.getScroll())) {
        valuePrefsChanged = true;
        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.scroll_pref_title);
      }

      // Boolean keep screen on
      boolean nKeepScreenOn = prefs.isKeepScreenOn();
      if (keepScreenOn != nKeepScreenOn) {
        valuePrefsChanged = true;
        if (resourceHelper != null) {
          msgCambioPrefs = msgCambioPrefs + "\n" + resourceHelper.keepScreenOnLabel(nKeepScreenOn);
        }
      }

      if (resizePanelPref != null && !resizePanelPref.equals(prefs.getResizePanel())) {
        valuePrefsChanged = true;
        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.resize_pan_title);
      }

      // The audio-manager setting forces a restart and, like the theme, adds no notice line.
      if (audioManagerHelp != prefs.isAudioManagerHelp()) {
        valuePrefsChanged = true;
      }

      if (muteSound != prefs.isMuteSound()) {
        valuePrefsChanged = true;
        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.mute_sound_title);
      }

      if (muteSoundExtra != prefs.isMuteSoundExtra()) {
        valuePrefsChanged = true;
        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.mute_sound_extra_title);
      }

      boolean nFocusAfterSpan = prefs.isFocusAfterSpan();
      if (focusAfterSpan != nFocusAfterSpan) {
        focusAfterSpan = nFocusAfterSpan;

        onFocusAfterSpanChanged();

        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.focus_after_span_title);
      }


      boolean nPlayOnLongClick = prefs.isPlayOnLongClick();

      if (playOnLongClick != nPlayOnLongClick) {
        playOnLongClick = nPlayOnLongClick;

        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.play_on_long_click_title);
      }

      boolean nOpenKeyboardOnClick = prefs.isOpenKeyboardOnClick();

      if (openKeyboardOnClick != nOpenKeyboardOnClick) {
        openKeyboardOnClick = nOpenKeyboardOnClick;

        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.open_keyboard_click_title);
      }

      // Runs every time, changed or not, so the text panel always ends up with the current click
      // and keyboard flags.
      setLongClickAndKeyboard(playOnLongClick, openKeyboardOnClick);

      boolean nSpeakTtsOnChangePosition = prefs.isSpeakTtsOnChangePosition();

      if (speakTtsOnChangePosition != nSpeakTtsOnChangePosition) {
        speakTtsOnChangePosition = nSpeakTtsOnChangePosition;

        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.is_speak_tts_on_change_position_title);
      }

      // Each notice line starts with a newline, so the prefix stands on its own line. If only
      // scroll and mute changed, the text is the prefix, then the scroll title, then the mute
      // title, each on its own line.
      if (!isTextNullOrEmpty(msgCambioPrefs)) {
        showMessage(resources.getString(R.string.modifying_preference_) + msgCambioPrefs);
      }
    }

    return valuePrefsChanged;
  }

  @Override
  protected void initPrefsFlags() {
    // super runs first so that the inherited flags are set before these snapshots are taken.
    // checkPrefsChanged and checkMainScreenChanged later measure changes against them.
    super.initPrefsFlags();
    scrollPref = prefs.getScroll();
    mainScreenPref = prefs.getMainScreenPref();
    resizePanelPref = prefs.getResizePanel();
    playOnLongClick = prefs.isPlayOnLongClick();
    openKeyboardOnClick = prefs.isOpenKeyboardOnClick();
    muteSoundExtra = prefs.isMuteSoundExtra();
    focusAfterSpan = prefs.isFocusAfterSpan();
  }

  ////////////////////////////////// option menu logic ///////////////////////////

  private boolean hasFileOpen() {
    // Passed to the search dialog and the end-of-file dialog so that they know whether a file is
    // loaded.
    return fileManager != null && fileManager.getCurrentFile() != null;
  }

  private boolean hasTextSaved() {
    // False when there is no text panel, because getText then returns an empty string.
    return !isTextNullOrEmpty(getText());
  }

  private ForegroundColorSpan getTextColorSpan() {
    // The dark theme uses the main TTS span colour and the light theme the alternate one; without
    // prefs the highlight falls back to plain blue. Only createPlaybackPresenter uses this.
    if (prefs != null) return darkTheme ? prefs.getTtsSpanColor() : prefs.getTtsSpanColorAlt();
    else return new ForegroundColorSpan(Color.BLUE);
  }

  //////////////////////////// OnListener  ////////////////////////////////////

  public void onCursorAtEnd() {
    // The position is recorded in preferences before the cursor is moved.
    if (prefs != null) prefs.markCursorAtEnd();

    if (textPanel != null) textPanel.moveCursorToEnd();
  }

  @Override
  public void clearText() {
    if (textPanel != null) textPanel.clearText();
  }

  public void setCapitalizeVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setCapitalizeVisible(onOff);

  }

  public void setHyphenVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setHyphenVisible(onOff);

  }

  @Override
  public void setMicTopEnabled(boolean onOff) {
    // One switch drives three things: the storage panel's visibility, the stored mic-top flag and
    // the mic-down state of the TTS button.
    setSafEnabled(onOff);

    prefs.setShowFabMicTop(onOff);

    setMicDownEnabled(onOff);
  }

  /**
   * The SAF panel is created lazily on first use and reused until releaseSafPanel clears it.
   */
  @Override
  public void setSafEnabled(boolean onOff) {
    // On the first call the panel is built, even when onOff is false, and later calls reuse it.
    if (safPanel == null) {
      safPanel = new SafPanel(activity, resourceHelper, this);
    }
    if (safPanel != null) safPanel.setVisible(onOff);
  }

  public void setBarFlag(boolean onOff) {
    // This has the same effect as setSymbolsKeyboardEnabled and
    // showKeyboardPanel/hideKeyboardPanel: it shows or hides the whole key row container.
    if (keyboardController != null) keyboardController.setContainerVisible(onOff);

  }

  public void setBarTextFlag(boolean onOff) {
    if (textPanel != null) textPanel.setContainerVisible(onOff);
  }

  public void setOpenExclamationVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setOpenExclamationVisible(onOff);

  }

  public void setMicVisibleFlag(boolean onOff) {
    if (micController != null) micController.setMicVisible(onOff);

  }

  public void setDollarVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setDollarVisible(onOff);

  }

  public void setAtFlag(boolean onOff) {
    if (keyboardController != null) keyboardController.setAtVisible(onOff);

  }

  @Override
  public void setSpanAndSelect(ForegroundColorSpan span, int[] range) {
    if (textPanel != null) textPanel.setSpanAndSelect(span, range);
  }

  public void setExpandVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setExpandVisible(onOff);

  }

  public void setCursorRightVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setCursorRightVisible(onOff);

  }

  public void setForwardDeleteVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setForwardDeleteVisible(onOff);

  }

  public void setCursorLeftVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setCursorLeftVisible(onOff);

  }


  @Override
  public void setEditEnabled(boolean onOff) {
    if (textPanel != null) textPanel.setEditEnabled(onOff);

  }

  public void setNewLineAfterRecordFlag(boolean onOff) {
    if (micController != null) {
      // Mic visibility is synced again from the stored mic-top flag before the new-line option is
      // set.
      micController.setMicVisible(prefs != null && prefs.isShowFabMicTop());
      micController.setNewLineAfterRecord(onOff);

    }
  }

  public void setNewLineVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setNewLineVisible(onOff);

  }

  public void setLowercaseVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setLowercaseVisible(onOff);

  }

  public void setUppercaseVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setUppercaseVisible(onOff);
  }

  public void setSpaceVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setSpaceVisible(onOff);
  }

  public void setBackspaceVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setBackspaceVisible(onOff);
  }

  public void setSemicolonVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setSemicolonVisible(onOff);
  }

  public void setColonVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setColonVisible(onOff);
  }

  public void setCommaVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setCommaVisible(onOff);
  }

  public void setPeriodVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setPeriodVisible(onOff);
  }

  public void setQuestionVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setQuestionVisible(onOff);
  }

  public void setExclamationVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setExclamationVisible(onOff);
  }


  @Override
  public void setSymbolsKeyboardEnabled(boolean onOff) {
    if (keyboardController != null) keyboardController.setContainerVisible(onOff);

  }

  @Override
  public boolean isSymbolsKeyboardEnabled() {
    // Reports true when there is no keyboard controller.
    return keyboardController == null || keyboardController.isKeyboardVisible();

  }

  public void showKeyboardPanel() {
    if (keyboardController != null) keyboardController.setContainerVisible(true);
  }

  public void hideKeyboardPanel() {
    if (keyboardController != null) keyboardController.setContainerVisible(false);
  }

  public void resetKeyboardPanel() {
    // Rebuilds the keys instead of only toggling the container, so key visibility changes can be
    // applied again.
    if (keyboardController != null) keyboardController.rebuildKeys();
  }

  public void closeKeyboardPanel() {
    if (keyboardController != null) keyboardController.setContainerVisible(false);
  }

  @Override
  public void showLinePosition(int lines, int length) {
    if (linesPanel != null) linesPanel.setMaxLines(length - 1);

    String msg = resources.getString(R.string.line) + " " + (lines + 1) + " / " + length;

    if (linesPanel != null) linesPanel.setContent(msg, lines);
  }


  @Override
  public int getSelectionStart() {
    // Without a text panel both selection ends are 0.
    if (textPanel != null) return textPanel.getSelectionStart();
    else return 0;
  }

  @Override
  public int getSelectionEnd() {
    if (textPanel != null) return textPanel.getSelectionEnd();
    else return 0;
  }

  @Override
  public void setSelectionRange(int start, int end) {
    if (textPanel != null) textPanel.setSelectionRange(start, end);
  }

  @Override
  public boolean isInputLocked() {

    // Input is locked only while the subclass reports that it is recording; by default it never
    // is.
    return isRecording();
  }

  @Override
  public void setBarLinesEnabled(boolean onOff) {
    // The choice is stored first, so it survives a restart, and then applied to the panel.
    if (prefs != null) prefs.setShowSeekbarLines(onOff);

    if (linesPanel != null) linesPanel.setVisible(onOff);
  }

  @Override
  public void setCursorToEndEnabled(boolean onOff) {
    if (textPanel != null) textPanel.setCursorToEndButtonVisible(onOff);

  }

  @Override
  public void setPasteEnabled(boolean onOff) {
    if (textPanel != null) textPanel.setPasteButtonVisible(onOff);
  }

  @Override
  public void setUndoEnabled(boolean onOff) {
    if (textPanel != null) textPanel.setUndoButtonVisible(onOff);
  }

  @Override
  public void setCopyEnabled(boolean onOff) {
    if (textPanel != null) textPanel.setCopyButtonVisible(onOff);
  }

  @Override
  public void setRedoEnabled(boolean onOff) {
    if (textPanel != null) textPanel.setRedoButtonVisible(onOff);
  }

  @Override
  public void setDeleteWordEnabled(boolean onOff) {
    if (textPanel != null) textPanel.setDeleteWordButtonVisible(onOff);
  }

  @Override
  public void setDeleteAllEnabled(boolean onOff) {
    if (textPanel != null) textPanel.setDeleteAllButtonVisible(onOff);
  }

  @Override
  public void setInsertEnabled(boolean onOff) {
    if (textPanel != null) textPanel.setInsertButtonVisible(onOff);
  }

  public void setFontSize(int size) {
    EditText editText = getEditText();
    // EditText.setTextSize with a single argument treats the size as scaled pixels.
    if (editText != null) editText.setTextSize(size);
  }

  public void setCursorUpVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setCursorUpVisible(onOff);

  }

  @Override
  public void setSafChecked(boolean checked) {
    super.setSafChecked(checked);

  }

  public void setCursorDownVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setCursorDownVisible(onOff);

  }

  public void setSeekStart(int start) {
  }

  public void setMicDownAndMegaphone(boolean onOff) {
    if (ttsFabController != null) ttsFabController.setMicDownAndMegaphone(onOff);

  }

  @Override
  public void setPitchRateEnabled(boolean onOff) {
    // The onOff argument is ignored; pitch and rate are always reloaded from preferences.
    if (ttsFabController != null) ttsFabController.syncTtsSettingsFromPrefs();
  }

  public void setPercentVisible(boolean onOff) {
    if (micController != null) {
      // As in setNewLineAfterRecordFlag, mic visibility is synced again from the stored mic-top
      // flag before the key is changed.
      micController.setMicVisible(prefs != null && prefs.isShowFabMicTop());
    }

    if (keyboardController != null) keyboardController.setPercentVisible(onOff);

  }

  public boolean isMicVisible() {
    // Reports true when there is no mic controller.
    return micController == null || micController.isMicVisible();

  }

  public void setResultsVisible(boolean onOff) {
    if (keyboardController != null) keyboardController.setResultsVisible(onOff);

  }

  public void setAlternativesEnabled(boolean flag) {
    if (micController != null) micController.setAlternativesEnabled(flag);

  }

  public void setEditOnly(boolean onOff) {
    // Only stores the choice; nothing on screen changes here.
    if (prefs != null) prefs.setPagerOrEt(onOff);

  }

  public void appendPanelText(String text) {
    if (textPanel != null) textPanel.appendText(text);
  }

  public void setOnlyFlag(int nValue) {
  }

  @Override
  public void setMegaphoneEnabled(boolean onOff) {
    if (ttsFabController != null) ttsFabController.setMegaphoneVisible(onOff);
  }

  public void onSelectionAll() {
    if (getEditText() != null) getEditText().selectAll();
  }

  public void showTextInPanel(String text) {
    // Replaces the whole text, while appendPanelText adds at the end and setTextInPanel inserts.
    if (textPanel != null) textPanel.setText(text);
  }

  public void setSpeechText(String text, int position) {
    if (ttsFabController != null) ttsFabController.applyTtsConfig(text, position);

  }

  public boolean isSpeakingFlag() {
    return ttsFabController != null && ttsFabController.isSpeaking();

  }


  public void setHistoryEnabled(boolean enabled) {
    if (textPanel != null) textPanel.setHistoryEnabled(enabled);
  }

  public void setTextForPanel(String text) {
    if (textPanel != null) textPanel.setSavedText(text);

  }

  protected void releasePanelState() {
    // Stops any dictation in progress. The speak methods call this first so that the mic and TTS
    // do not run at the same time.
    if (micController != null) micController.cancelListening();
  }

  @Override
  public void onNewLineChanged(boolean isNewLine) {
    if (micController != null) micController.setNewLineAfterRecord(isNewLine);
  }

  public void onSpeakRequested() {
    // Speaks only when the speak-on-position-change preference is on, and it reads the whole text
    // box rather than the selected part.
    if (speakTtsOnChangePosition) {
      releasePanelState();
      if (ttsFabController != null) ttsFabController.speakText(getText());
    }
  }

  public void onSpeakLine() {
    // Unlike onSpeakRequested, this always speaks.
    releasePanelState();
    if (ttsFabController != null) ttsFabController.speakText(getText());
  }

  @Override
  public void onRecording() {
  }

  @Override
  public void onPaused() {
  }

  public void onTtsFabReset() {
    if (ttsFabController != null) ttsFabController.resetUi();

  }

  @Override
  public void onPositionSelected(String infoText, int position) {
    // The chosen entry and its position are saved in the keyboard controller.
    if (keyboardController != null) keyboardController.saveKeyEntry(infoText, position);

  }

  public void onAudioReady0() {
  }

  @Override
  public void onIdle() {
  }

  public void onTextOpened() {
  }

  /**
   * Called after each keyboard-row key: the tool row and the undo history stay as they are.
   */
  @Override
  public void resetState() {
  }

  @Override
  public void onPageReady() {
  }

  @Override
  public void onIntentPicked(Intent data) {
  }



  //////////////////////////// base activity  ////////////////////////////////////

  @Override
  protected void onPause() {
    // The TTS handler and the mic are paused before super.onPause.
    if (ttsFabController != null) ttsFabController.pauseTtsHandler();

    if (micController != null) micController.onPresenterPause();

    super.onPause();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Does anything only when returning from the preferences screen. A main-screen switch or a
    // restart returns early and leaves the flag set, which is harmless because this instance is
    // finishing or being replaced.
    UiUtils.logDebug(tag, "onRestart mIsToPrefsActivity " + returnFromPrefs);

    if (returnFromPrefs) {
      if (checkMainScreenChanged()) return;

      if (checkPrefsChanged()) {
        // The mic and TTS are stopped before the recreate is queued.
        beforeFinishActivity();

        restartDelayed();
        return;
      }

      // With no restart needed, each part re-reads its settings in place.
      if (textPanel != null) textPanel.reload();

      if (micController != null) micController.reloadPreferences();

      if (ttsFabController != null) ttsFabController.refreshTtsState();

      showFileListAfterPrefs();
    }

    returnFromPrefs = false;
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (micController != null) micController.onPresenterResume();

    if (ttsFabController != null) ttsFabController.refreshTtsState();

    if (ttsFabController != null) ttsFabController.resumeTts();

    // Every resume, including the first after creation, ends by emptying the text box.
    clearText();
  }

  public void onOpenFileMenu() {
    UiUtils.hideKeyboard(activity);
    // Code 7 is the id that goToPage maps to openFile, so the limit dialog carries the open
    // action. With confirmation on, the open dialog is shown instead of opening directly.
    if (checkTextLimit(7)) return;

    if (isExitConfirmationNeeded()) {
      showActionOpenDialog();
      return;
    }
    pauseAll();
    openFile();
  }

  public void onSaveFileMenu() {
    UiUtils.hideKeyboard(activity);
    // Code 8 is the id that goToPage maps to newFile, the same action this menu item runs when no
    // check stops it.
    if (checkTextLimit(8)) return;

    if (isExitConfirmationNeeded()) {
      showActionNewDialog();
      return;
    }
    pauseAll();
    newFile();
  }

  // shows a dialog instead of the requested action when the text is too long
  protected boolean checkTextLimit(int itemId) {
    String text = getText();
    if (text != null) {
      int length = text.length();
      if (length > 90000) {
        showSelectionDialog(length, 90000, itemId);
        return true;
      }
    }
    return false;
  }

  public void onPageSwitch() {
    // Speech in progress is cancelled so that it does not carry over to the new page.
    if (ttsFabController != null) {
      ttsFabController.cancelTts();
    }
  }

  /**
   * Handler comes first because restartDelayed depends on it. The soft-input mode is set to resize
   * and then possibly overridden by the preferences. The text panel must exist before
   * applyHint. The mic controller is built after keyboardLayout is available. Auto play runs
   * last because it may create the SAF panel.
   */
  @Override
  protected void afterSetContentView(Bundle savedInstanceState) {
    super.afterSetContentView(savedInstanceState);

    handler = new Handler();

    setSoftInputResize();
    applyResizeOrScroll(resizePanelPref, scrollPref);

    if (editorDialogs != null) editorDialogs = null;
    editorDialogs = new EditorDialogs(activity, resourceHelper, this);

    textPanel = new EditTextPanel(activity, resourceHelper, prefs, this);
    applyHint(getHintRes());

    if (keyboardController != null) keyboardController = null;
    keyboardController = new KeyboardController(activity, appContext, resources, prefs, this, this);

    createLinesPanel();
    setupDrawerHelpers();

    if (micController != null) micController = null;
    micController =
        new MicController(
            activity, appContext, prefs, resources, permissionHelper, this, this);
    micController.configure(muteSound, muteSoundExtra);

    // Passed as -1 when themeHelper is null.
    int bgColor = -1;
    int fgColor = -1;
    int accentColor = -1;
    if (themeHelper != null) {
      bgColor = themeHelper.getPrimaryColor(appContext, darkTheme);
      fgColor = themeHelper.getPrimaryDarkColor(appContext, darkTheme);
      accentColor = themeHelper.getAccentColor(appContext, darkTheme);
    }
    // Stays null when there is no file manager and is handed to the TTS controller as it is.
    File fileFolder = null;
    if (fileManager !=null) {
      fileFolder = fileManager.getFolder();
    }
    ttsFabController = new TtsFabController(
        activity, appContext, resources, resourceHelper, prefs,
        fileFolder, bgColor, fgColor, accentColor, this);
    ttsFabController.setupViews();

    startAutoPlayIfNeeded();
  }

  private void createLinesPanel() {
    // The visibility sync right after construction makes the panel follow its stored preference
    // from the start.
    linesPanel = new LinesController(activity, prefs, this);
    linesPanel.syncVisibility();
  }

  private void startAutoPlayIfNeeded() {
    // When auto-start is on, the storage panel is created and shown now, which is why this step
    // runs last in afterSetContentView.
    if (prefs != null) startAutoPlay = prefs.isSafVisible();

    if (startAutoPlay) setSafEnabled(true);
  }


  @Override
  protected void onStart() {
    super.onStart();

    UiUtils.logDebug(tag, "onStart");

    // The subclass hook runs before the TTS readiness flag is read, so the hook can affect what
    // isTtsReadyFlag returns.
    onStartHook();
    boolean ttsOk = isTtsReadyFlag();

    if (micController != null) micController.onPresenterStart();

    if (ttsFabController != null && ttsOk) ttsFabController.refreshTtsState();
  }

  protected void onStartHook() {
  }

  @Override
  protected void onDestroy() {
    // Teardown starts with the mic and TTS release and the subclass controllers, and
    // super.onDestroy runs last, after every part has been released and set to null.
    releaseHelpers();
    disposeControllers();

    if (micController != null) micController.unregisterObserver();
    micController = null;

    // destroy runs after the stop-and-release that releaseHelpers already performed.
    if (ttsFabController != null) ttsFabController.destroy();
    ttsFabController = null;

    releaseNotifier();
    releaseDrawer();

    if (keyboardController != null) keyboardController.release();
    keyboardController = null;

    if (linesPanel != null) linesPanel.release();
    linesPanel = null;

    if (textPanel != null) textPanel.release();
    textPanel = null;

    if (editorDialogs != null) editorDialogs.release();
    editorDialogs = null;

    releaseSafPanel();

    super.onDestroy();
  }

  protected void applyClickPrefs() {
    // Restores the preference-driven click and keyboard behaviour that the book modes override.
    setLongClickAndKeyboard(playOnLongClick, openKeyboardOnClick);
  }

  /**
   * Book mode disables the mic panel and turns keyboard-on-focus off. Book edit mode enables the
   * panel with long click off and keyboard-on-focus on. Normal mode takes the panel state from
   * preferences, defaulting to enabled when prefs is null.
   */
  protected void setUiBook() {
    UiUtils.logDebug(tag, "setUiBook");

    setUiBook0();
    setUiBookViews();

    // Hiding the mic panel also cancels any dictation in progress.
    setPanelEnabled(false);
    if (ttsFabController != null) ttsFabController.restoreMegaphoneState();

    resetLinesPanel();

    // Long click keeps its preference, but keyboard-on-focus is forced off while reading.
    setLongClickAndKeyboard(playOnLongClick, false);
    if (textPanel != null) textPanel.setBookMode();
  }

  protected void setUiBookEdit() {
    UiUtils.logDebug(tag, "setUiBookEdit");

    setToolbarTitleRes(R.string.edit);
    setUiBookEdit0();
    setUiBookEditViews();

    setPanelEnabled(true);
    if (ttsFabController != null) ttsFabController.hideMegaphoneSettings();

    if (linesPanel != null) linesPanel.hide();

    setLongClickAndKeyboard(false, true);
    if (textPanel != null) textPanel.setBookEditMode();
  }

  protected void setUiNormal() {
    UiUtils.logDebug(tag, "setUiNormal");

    if (isEditMode()) setUiBookEdit0();
    else setUiBook0();

    setUiBook1();

    // The panel state comes from the stored mic-top flag and defaults to enabled without prefs.
    boolean nuevoEnabled = prefs != null ? prefs.isShowFabMicTop() : true;
    setPanelEnabled(nuevoEnabled);

    if (ttsFabController != null) ttsFabController.setUiNormal();

    resetLinesPanel();
    // The lines panel is first emptied and then labelled with the generic lines string at position
    // 0.
    if (linesPanel != null) linesPanel.setContent(resources.getString(R.string.lines), 0);

    applyClickPrefs();
    if (textPanel != null) textPanel.setNormalMode();
  }

  /**
   * setUiNormal uses this to choose between the edit-mode and book-mode first steps; by default it
   * chooses book mode.
   */
  protected boolean isEditMode() {
    return false;
  }

  private void resetLinesPanel() {
    if (linesPanel != null) linesPanel.setContent("", 0);
  }

  private void showActionNewDialog() {
    if (editorDialogs != null) editorDialogs.showActionNewDialog();
  }

  private void showActionOpenDialog() {
    if (editorDialogs != null) editorDialogs.showActionOpenDialog();
  }

  private void showActionRecDialog() {
    if (editorDialogs != null) editorDialogs.showActionRecDialog();
  }

  private void showExitDialog() {
    if (editorDialogs != null) editorDialogs.showExitDialog();
  }

  protected void showOpenFileDialog() {
    // Shows the same dialog as showActionOpenDialog; it is the protected route for subclasses.
    if (editorDialogs != null) editorDialogs.showActionOpenDialog();
  }

  protected void showBackPageDialog() {
    if (editorDialogs != null) editorDialogs.showBackPageDialog();
  }

  protected void showNextPageDialog() {
    if (editorDialogs != null) editorDialogs.showNextPageDialog();
  }

  protected void showActionListDialog() {
    if (editorDialogs != null) editorDialogs.showActionListDialog();
  }

  protected void showExitAndFinishDialog() {
    if (editorDialogs != null) editorDialogs.showExitAndFinishDialog();
  }

  protected void showEditPageDialog() {
    if (editorDialogs != null) editorDialogs.showEditPageDialog();
  }

  protected void showActionPickFileDialog() {
    if (editorDialogs != null) editorDialogs.showActionPickFileDialog();
  }

  protected void showPageNumberAction(int total) {
    // The page total is passed so that the page-number dialog can limit what it accepts.
    if (editorDialogs != null) editorDialogs.showEditPageDialog(total);
  }

  protected void showSaveTextDialog(String title) {
    if (editorDialogs != null) editorDialogs.showSaveTextDialog(title);
  }

  protected void showFileTree() {
    if (editorDialogs != null) editorDialogs.showActionListOnlyDialog();
  }

  private void showSearchDialog() {
    if (editorDialogs != null) editorDialogs.showSearchDialog(hasFileOpen());
  }

  private void showActionPrefDialog() {
    if (editorDialogs != null) editorDialogs.showActionPrefDialog();
  }

  protected void showEndDialog() {
    if (editorDialogs != null) editorDialogs.showEndDialog(hasTextSaved());
  }

  public void showEndOfFileDialog() {
    if (editorDialogs != null) editorDialogs.showEndOfFileDialog(hasFileOpen());
  }

  public void showFindAndBackDialog() {
    if (editorDialogs != null) editorDialogs.showFindAndBackDialog(hasTextSaved());
  }

  public void onFileDialogRequested() {
    showSearchDialog();
  }

  @Override
  protected void onAboutSelected() {
    // Codes 4, 2 and 3 match the About, info-tabs and offline-info cases of goToPage.
    if (!checkTextLimit(4)) openAbout();
  }

  private void openAbout() {
    pauseAll();
    AboutActivity.start(activity);
  }

  @Override
  protected void onInfoSelected() {
    if (!checkTextLimit(2)) openInfoTabs();
  }

  private void openInfoTabs() {
    pauseAll();
    InfoTabsActivity.start(activity);
  }

  @Override
  protected void onInfoOffLineSelected() {
    if (!checkTextLimit(3)) openOfflineInfo();
  }

  @Override
  protected void onPreferencesSelected() {
    // Code 1 matches the preferences case of goToPage. Preferences then ask for confirmation
    // before leaving edited text.
    if (checkTextLimit(1)) return;

    if (isExitConfirmationNeeded()) {
      showActionPrefDialog();
      return;
    }
    openPreferences();
  }

  @Override
  protected void onGrabadoraSelected() {
    // The recorder path has no text-limit check, only the exit confirmation.
    if (isExitConfirmationNeeded()) {
      showActionRecDialog();
      return;
    }
    openRecorder();
  }

  @Override
  protected void onKeyboardSelected() {
    closeDrawer();
    // All text is selected before the soft keyboard is toggled, so typing replaces it.
    if (getEditText() != null) getEditText().selectAll();
    UiUtils.toggleKeyboard(activity);
  }

  protected void showSpeechInfo() {
    if (resourceHelper != null) {
      // The notice is shown only when both resourceHelper and prefs exist, although neither is
      // used in the call.
      if (prefs != null) showMessageFor(R.string.info_n_main_n_screen, R.string.info_main_screen_explanation);
    }
  }

  /**
   * Sets the paused flag, stops dictation and pauses the TTS engine. It runs before every screen
   * change started from here.
   */
  protected void pauseAll() {
    UiUtils.logDebug(tag, "pauseAll");

    paused = true;

    if (micController != null) micController.stopListening();

    if (ttsFabController != null) ttsFabController.pauseTtsEngine();
  }

  protected void stopAll() {
    // TTS stops before the inherited stopSession runs.
    if (ttsFabController != null) ttsFabController.stopTts();

    stopSession();
  }

  @SuppressLint("ObsoleteSdkInt")
  private void restartActivity() {
    // On API 11 and above the activity is recreated; otherwise it relaunches the stored intent and
    // finishes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      recreate();
    } else {
      if (intent != null) startActivity(intent);
      finish();
    }
  }

  private void restartDelayed() {
    if (handler != null) {
      // Posting with a 3 ms delay moves the restart out of the current lifecycle callback and into
      // the next pass of the message loop.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          restartActivity();
        }
      }, 3L);
    }
  }

  private void showSelectionDialog(int length, int totalMax, int itemId) {
    if (editorDialogs != null) editorDialogs.showSendOtherActivityDialog(length, totalMax, itemId);
  }

  private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
    // Results reach the storage panel only after it has been created.
    if (safPanel != null) safPanel.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    UiUtils.logDebug(tag, "onActivityResult");

    // Both the mic and the storage panel see every result, in that order, after super.
    if (micController != null) micController.handleActivityResult(requestCode, resultCode, data);

    dispatchActivityResult(requestCode, resultCode, data);
  }

  protected void onBackPressedFallback() {
    // The notice combines the total-words label with the character count of the text.
    UiUtils.hideKeyboard(activity);

    String text = getText();
    if (text != null) {
      showMessage(resources.getString(R.string.total_words_on_screen)
          + "\n"
          + text.length());
    }
  }

  protected boolean isExitConfirmationNeeded() {
    // Confirmation is needed only when the alert-exit preference is on and the text is not blank
    // per FileNames.isBlank.
    return prefs != null
        && prefs.isAlertExit()
        && !FileNames.isBlank(getText());
  }

  /**
   * super.onBackPressed is never called. Leaving goes through onExitToMainScreen.
   */
  @Override
  public void onBackPressed() {
    UiUtils.logDebug(tag, "onBackPressed UiActivity");
    UiUtils.hideKeyboard(activity);
    closeDrawer();

    if (isExitConfirmationNeeded()) {
      showExitDialog();
    } else {
      finishEditing();
    }
  }

  /**
   * Both finishEditing and discardAndExit leave through the same path; neither saves anything
   * beyond what onExitToMainScreen does.
   */
  @Override
  public void finishEditing() {
    onExitToMainScreen();
  }

  @Override
  public void discardAndExit() {
    onExitToMainScreen();
  }

  public void beforeFinishActivity() {
    UiUtils.logDebug(tag, "beforeFinishActivity");
    // The TTS is paused and the listeners are detached, in that order, before leaving. It is
    // called from every exit path in the class and before a restart.
    pauseAll();
    removeAllListeners();
  }

  private void removeAllListeners() {
    UiUtils.logDebug(tag, "removeAllListeners");
    // The mic's observer is switched off and the TTS engine is stopped, so no callback arrives
    // after leaving.
    if (micController != null) micController.setObserverEnabled(false);
    if (ttsFabController != null) ttsFabController.stopTtsEngine();
  }

  public void onExitToMainScreen() {
    // The exit label may gain a save notice; if it does, onLoadAction runs first. The message, the
    // subclass hook and the shutdown of controllers follow, and then the main screen named by the
    // snapshot is launched.
    String s = resourceHelper.exitAppLabel();
    if (prefs != null && prefs.isSaveOnFinishCdt() && !isTextNullOrEmpty(getText())) {
      s = s + "\n" + resources.getString(R.string.save_on_finish_cdt_title);
      onLoadAction();
    }
    showMessage(s);
    onFinishHook();
    beforeFinishActivity();
    IntentLauncher.launchMainScreen(activity, mainScreenPref);
  }

  //////////////////////////  USE THIS METHODS /////////

  protected boolean checkTextNotEmpty(String text) {
    // Returns true when the text is null or empty and shows the empty-box notice, so callers write
    // if (checkTextNotEmpty(text)) return; as onSave does.
    if (!isTextNullOrEmpty(text)) return false;

    showMessageRes(R.string.text_box_is_empty);
    return true;
  }

  protected boolean isTextNullOrEmpty(String txtView) {
    return txtView == null || txtView.length() == 0;
  }

  ///////////////////////////// other //////////////////

  public boolean isReaderIdle() {
    // Counts as idle when there is no TTS controller.
    return ttsFabController == null || !ttsFabController.isSpeaking();
  }

  protected void finishTextLoad() {
    if (ttsFabController != null) ttsFabController.hideSpinner();
  }

  public void onCancelAction() {
    UiUtils.hideKeyboard(activity);
    pauseAll();
    // Cancelling also hides the storage panel without changing the stored visibility preference.
    if (safPanel != null) {
      safPanel.setVisible(false);
    }
  }

  @Override
  public void onSave() {
    String text = getText();
    // Empty text shows a notice and stops. Otherwise the keyboard is hidden, playback paused and
    // the save dialog opened with the text.
    if (checkTextNotEmpty(text)) return;

    UiUtils.hideKeyboard(activity);
    pauseAll();
    if (safPanel != null) {
      safPanel.showSaveDialog(text);
    }
  }

  @Override
  public void openFile() {
    // Only pauses the storage panel; the dialog action for opening is not started here.
    if (safPanel != null) {
      safPanel.pause();
    }
  }

  @Override
  public void onSaveRequested() {
    // The screen is forced on for the save only when the inherited keep-screen-on preference is
    // off. onSaveFinished clears it under the same condition, so a user's keep-on choice is never
    // cleared.
    if (!keepScreenOn) keepScreenOn();
  }

  public void onSaveFinished() {
    if (!keepScreenOn) clearKeepScreenOn();
  }

  protected void onTextApplied(String speechText) {
    // The appended text is then selected as a whole, along with everything already in the box.
    if (textPanel != null) {
      textPanel.appendText(speechText);
      onSelectionAll();
    }
  }

  public void onTextRestored() {
    if (ttsFabController != null) ttsFabController.resetUi();
  }

  public void refreshPanel() {
    if (textPanel != null) textPanel.refresh();
  }

  @Override
  public void showBook(Book nBook) {
  }

  @Override
  public void showPageIndex(int pageNumber) {
  }

  @Override
  public void onBookLoadedPageCount(int count) {
  }

  public void onLoadProgress(int progress) {
  }

  @Override
  public void closePage(int pageNumber) {
    // The page number is ignored. Closing stores mic-top as hidden and disables the mic-down
    // state.
    if (prefs != null) {
      prefs.setShowFabMicTop(false);
    }
    setMicDownEnabled(false);
  }

  @Override
  public EditText getEditText() {
    return textPanel != null ? textPanel.getEditText() : null;
  }

  @Override
  public String getText() {
    // Logs on every call and returns an empty string rather than null when there is no panel.
    UiUtils.logDebug(tag, "getTextInView");

    return textPanel != null ? textPanel.getText() : "";
  }

  @Override
  public String getFileNameFromSource() {
    return fileManager != null ? fileManager.getFileName() : "";
  }

  @Override
  public Editable getEditable() {
    return textPanel != null ? textPanel.getEditable() : null;
  }

  public void onTextChanged(boolean wordsCountVisibility) {
    // When word-count visibility is requested, the same count notice as the back-press fallback is
    // shown.
    if (wordsCountVisibility) onBackPressedFallback();
  }

  public void showMessageFlag(String mensaje) {
    // Shown only when play-on-long-click is on. Without resources the message is an empty string.
    if (playOnLongClick) {
      String finalMessage =
          resources != null
              ? resources.getString(R.string.use_the_megaphone)
              + " "
              + mensaje
              : "";

      showMessage(finalMessage);
    }
  }

  protected void showPlayHint(boolean speaking) {
    // The play-from-start hint appears only when speech starts and play-on-long-click is on.
    if (speaking && playOnLongClick) {
      showMessage(resourceHelper != null ? resourceHelper.playFromStartLabel() : "");
    }
  }

  public void onTtsStateChanged(boolean speaking) {
    if (ttsFabController != null) {
      // The button shows its playing or stopped look before the hint is considered.
      if (speaking) ttsFabController.showPlaying(); else ttsFabController.showStopped();
    }

    showPlayHint(speaking);
  }

  public void stopReading() {
    if (ttsFabController != null) ttsFabController.stopTts();
  }

  public void onReadNextRequested() {
    if (ttsFabController != null) ttsFabController.startTts();
  }

  public void onReadingProgress(int current, int total) {
    // For 3 and 10 the status reads "3 / 10".
    String progress = current + " / " + total;
    if (ttsFabController != null) ttsFabController.showStatus(progress, true);
  }

  public void onTextSizeChanged() {
    refreshPanel();
  }

  public void onPageNextAction() {
    if (micController != null) micController.restartListening();
  }

  @Override
  public void onResultsClicked() {
    if (micController != null) micController.copyResults();
  }

  public void onPageLoadActionAlt(int numPage) {
  }

  public void onPageSelectAction(int numPage) {
  }

  @Override
  public void onFabSlide(FloatingActionButton fab) {
    if (micController != null) micController.setRecordingStyle(fab);
  }

  public void showLoadingCount(int count) {
    setProgressMessage(resources.getString(R.string.loading_) + count, true);
  }

  public void onAllPagesLoaded(int pages) {
    // The pages count is not used; the progress message is cleared and a fixed notice shown.
    setProgressMessage("", false);
    showMessageRes(R.string.all_pages_loaded);
  }

  public void onPagesLoadError(String error) {
    // Without resources nothing is shown. An empty or null error gives the label alone, "timeout"
    // gives the label followed by " timeout", and "shutdown" replaces the whole text with the bare
    // word.
    if (resources == null) return;

    String msg = resources.getString(R.string.error_loading_pages);
    if (!isTextNullOrEmpty(error)) {
      msg = msg + " " + error;
    }
    if ("shutdown".equals(error)) {
      msg = "shutdown";
    }
    showMessage(msg);
    setProgressMessage(msg, false);
  }

  @Override
  public void setSpan(ForegroundColorSpan color, int[] range) {
    if (textPanel != null) textPanel.setSpan(color, range);
  }

  public void setTextInPanel(String title) {
    // Inserts rather than replacing, so the title lands in the text panel instead of overwriting
    // it.
    if (textPanel != null) textPanel.insertText(title);
  }

  /**
   * A snippet, the time or a picked date from the insert dialog goes in at the cursor.
   */
  @Override
  protected void onTextPicked(String displayText) {
    setTextInPanel(displayText);
  }

  public void pasteText(String text) {
    if (textPanel != null) textPanel.insertText(text);
  }

  @Override
  public void removeSpan(ForegroundColorSpan color) {
    if (textPanel != null) textPanel.removeSpan(color);
  }

  @Override
  public void onFabShown(FloatingActionButton fab) {
    if (micController != null) micController.setIdleTint(fab);
  }

  @Override
  public void onFabCenter(FloatingActionButton fab) {
    if (micController != null) micController.setAccentTint(fab);
  }

  private void setPanelEnabled(boolean enabled) {
    if (micController != null) {
      // Hiding the panel also cancels dictation, but showing it does not start any.
      micController.setMicVisible(enabled);

      if (!enabled) micController.cancelListening();
    }
  }

  public void setFocusAfterSpan(boolean enabled) {
    // Only the field changes: the subclass hook does not run and nothing is stored.
    focusAfterSpan = enabled;
  }

  // clears the current text and then runs the action that was waiting for it
  @Override
  public void goToPage(int requestCode) {
    // The text, the lines label and the current file are all reset before the action runs, so the
    // action starts from an empty editor.
    if (textPanel != null) textPanel.setText("");
    if (linesPanel != null) {
      String mensaje = resources != null ? resources.getString(R.string.lines) : "";
      linesPanel.setContent(mensaje, 0);
    }
    if (fileManager != null) {
      fileManager.setCurrentFile(null);
    }

    onReleaseAction();
    setToolbarTitleRes(getToolbarTitleResId());

    // The codes match the item ids passed to checkTextLimit: 1 preferences, 2 info tabs, 3 offline
    // info, 4 About, 7 open and 8 new. Codes 5 and 6 run the subclass actions, and any other code
    // only leaves the cleared editor.
    switch (requestCode) {
      case 1:
        openPreferences();
        break;
      case 2:
        openInfoTabs();
        break;
      case 3:
        openOfflineInfo();
        break;
      case 4:
        openAbout();
        break;
      case 5:
        onPlayPauseAction();
        break;
      case 6:
        onSecondaryAction();
        break;
      case 7:
        openFile();
        break;
      case 8:
        newFile();
        break;
      default:
        break;
    }
  }

  private void openOfflineInfo() {
    pauseAll();
    InfoOffLineActivity.start(activity);
  }

  @Override
  public void onError() {
    // The two steps are caught separately, so a failure hiding the keyboard still lets the TTS
    // reset run.
    try {
      UiUtils.hideKeyboard(activity);
    } catch (Exception e) {
      logError("ko " + e);
    }

    try {
      if (ttsFabController != null) {
        ttsFabController.resetTtsAndNotify();
      }
    } catch (Exception e) {
      logError("ko " + e);
    }
  }

  private void applyResizeOrScroll(String resizePanelPrefParam, String scrollPrefParam) {
    // Picks the soft-input mode. "RESIZE" resizes and "PANEL" pans; any other value resizes only
    // when the scroll setting equals SCROLL_TOTAL. Without a value or resources the current mode
    // stays.
    if (resizePanelPrefParam == null || resources == null) return;

    if (resizePanelPrefParam.equals(resources.getString(R.string.RESIZE))) {
      setSoftInputResize();
    } else if (resizePanelPrefParam.equals(resources.getString(R.string.PANEL))) {
      setSoftInputPan();
    } else {
      if (scrollPrefParam != null &&
          scrollPrefParam.equals(resources.getString(R.string.SCROLL_TOTAL)))
        setSoftInputResize();
      else
        setSoftInputPan();
    }
  }

  protected void applyThemeColors() {
    if (themeHelper != null) themeHelper.refreshColors(appContext, darkTheme);
  }

  protected boolean isAutoStartPending() {
    // Reports whether startAutoPlayIfNeeded found the storage panel set to visible.
    return startAutoPlay;
  }

  protected void onDrawerAction() {
    performDrawerAction();
  }

  private void releaseSafPanel() {
    if (safPanel != null) {
      safPanel.release();
    }

    // The field is cleared even when there was nothing to release, so a later setSafEnabled builds
    // a new panel.
    safPanel = null;
  }

  @Override
  public void newFile() {
    if (safPanel != null) {
      // The suggested name defaults to the current file's name, or to an empty string without a
      // file manager.
      safPanel.openFile(getSuggestedFileName());
    }
  }

  @Override
  public void openRecorder() {
    beforeFinishActivity();

    // The calling screen's simple class name is stored and also passed to the recorder, and then
    // this activity finishes.
    String simpleName = activity.getClass().getSimpleName();
    if (prefs != null) prefs.setClassFromGrabadora(simpleName);

    GrabadoraActivity.start(activity, simpleName);

    finish();
  }

  protected PlaybackPresenter createPlaybackPresenter() {
    // Each call builds a new presenter around an empty Book and a highlighter that uses the
    // theme-dependent span colour, with this activity as its view.
    return new PlaybackPresenter(resources, prefs, new Book(), new SpanHighlighter(getTextColorSpan(), this), this);
  }

  @Override
  public void onFabHidden(FloatingActionButton fab) {
    if (micController != null) micController.setPausedStyle(fab);
  }

  // Listener methods ---------------------------------------------------------------------------

  @Override
  public boolean isViewAlive() {
    // The view counts as alive until the activity starts finishing.
    return !isFinishing();
  }

  @Override
  public void showToast(String msg) {
    showMessage2(msg);
  }

  @Override
  public void keepScreenOff() {
    clearKeepScreenOn();
  }

  @Override
  public void showTitle(String text) {
    showTabTitle(text);
  }

  /**
   * The dictation itself goes into the text box through the speech presenter; these callbacks
   * carry its error texts, warnings and titled notices.
   */
  @Override
  public void onPartial(String text) {
    showMessage2(text);
  }

  @Override
  public void onFinal(String text) {
    showMessage2(text);
  }

  @Override
  public void onRange(int titleResId, int messageResId) {
    // The two resource ids become the title and body of a titled notice.
    showMessageFor(titleResId, messageResId);
  }

  @Override
  public void onStatus(int messageResId) {
    showMessageRes(messageResId);
  }

  /**
   * Folder that the insert screen of the keyboard lists.
   */
  @Override
  public String getAbsPath() {
    return fileManager != null ? fileManager.getFolderPath() : "";
  }

  @Override
  public boolean isMicTopEnabled() {
    // Defaults to true when prefs is missing.
    return prefs == null || prefs.isShowFabMicTop();
  }

  /**
   * The results row of the elements dialog: the spinner with the alternatives of the dictation.
   */
  @Override
  public void setResultsSpinnerEnabled(boolean enabled) {
    // The choice is stored and also applied to the mic controller at once.
    if (prefs != null) prefs.setShowSpinnerResults(enabled);
    if (micController != null) micController.setAlternativesEnabled(enabled);
  }

  @Override
  public void setBarPagesEnabled(boolean show) {
    if (prefs != null) prefs.setBarPages(show);
  }

  @Override
  public boolean isMegaphoneEnabled() {
    // Defaults to true when there is no TTS controller.
    return ttsFabController == null || ttsFabController.isMegaphoneVisible();
  }

  @Override
  public void setMicDownEnabled(boolean enabled) {
    // Called by setMicTopEnabled and closePage; when there is no TTS controller nothing changes.
    if (ttsFabController != null) ttsFabController.applyMicDownState(enabled);
  }

  /**
   * The close button of the SAF panel hides it; the choice is stored and the menu item unchecked.
   */
  @Override
  public void onClose() {
    if (prefs != null) prefs.setSafVisibility(false);
    setSafChecked(false);
  }

  @Override
  public void onDelete() {
    // The storage panel's delete callback resumes the panel that openFile paused.
    if (safPanel != null) safPanel.resume();
  }

  @Override
  public void onNewFile() {
    newFile();
  }

  @Override
  public void onOpenFile() {
    openFile();
  }

  /**
   * The keyboard row's cursor keys hand the new cursor offset here.
   */
  @Override
  public void setCursorPosition(int position) {
    if (textPanel != null) textPanel.setCursorPosition(position);
  }

  @Override
  public void showMessage4(String message) {
    showMessage2(message);
  }

  @Override
  public void onInsertRequested() {
    // The keyboard's insert key opens its saved file.
    if (keyboardController != null) keyboardController.openSavedFile();
  }

  @Override
  public void onDeleteWordRequested() {
    // Deleting a word removes the current selection through the keyboard controller.
    if (keyboardController != null) keyboardController.deleteSelection();
  }

}
