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
import app.keyboard.order.KeyboardController;
import app.keyboard.order.KeyboardOptions;
import app.keyboard.elements.KeyboardOptionsListener;
import app.preferences.EditorDialogs;
import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.reader.launcher.MainScreenLauncher;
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
 * Abstract base screen that owns the text panel, keyboard controller, lines panel, mic controller,
 * TTS controller, editor dialogs and SAF panel. It routes their callbacks to one another.
 * Subclasses supply the abstract hooks for TTS readiness, release, finishing and the play, load
 * and secondary actions.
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
  protected String resizePanelPref = "RESIZE_PANEL_DEFAULT";
  protected String scrollPref = "SCROLL_PARTIAL";
  protected boolean focusAfterSpan;
  protected boolean playOnLongClick;
  private boolean openKeyboardOnClick;
  private boolean muteSoundExtra;
  /**
   * Read and cleared in onRestart, so preference changes are checked only on the first restart
   * after the preferences screen was opened.
   */
  private boolean returnFromPrefs = false;// set when the preferences screen is opened
  private boolean startAutoPlay;


  private Handler handler;
  private EditTextPanel textPanel;
  private KeyboardController settingsPanel;
  protected LinesController linesPanel;
  protected MicController panelManager;
  protected TtsFabController readerController;
  private EditorDialogs bookUi;
  private SafPanel speechHelper;

  protected int getTextSizeRes() {
    return R.string.text;
  }

  protected abstract boolean isTtsReadyFlag();

  protected abstract void onFocusAfterSpanChanged();

  protected abstract void onReleaseAction();

  protected abstract void releaseNotifier();

  protected abstract void showFileListAfterPrefs();

  protected abstract void onFinishHook();


  @Override
  public abstract void onPlayPauseAction();

  @Override
  public abstract void onLoadAction();

  @Override
  public abstract void onSecondaryAction();


  protected void setEditEnabledAndSave(boolean enabled, boolean saveOnly) {
    if (textPanel != null) textPanel.setEditEnabledAndSave(enabled, saveOnly);
  }

  /**
   * The resource is used as the text panel's hint. A value of 0 means no hint.
   */
  private void applyTextSize(int sizeRes) {
    if (sizeRes != 0) {
      if (textPanel != null) textPanel.setHint(sizeRes);
    }
  }

  /**
   * Listeners are removed and playback paused before the new screen starts. An unrecognised pref
   * value starts nothing, but this activity is still finished.
   */
  private void openMainScreenByPref(String pref) {

    beforeFinishActivity();

    switch (pref) {
      case "MAIN_SCREEN_PREF_VTTV":
        VttvActivity.start(activity);
        break;
      case "MAIN_SCREEN_PREF_TV_PLUS":
        TvPlusActivity.start(activity);
        break;
      case "MAIN_SCREEN_PREF_VTTV_GRABADORA":
        GrabVttvActivity.start(activity);
        break;
    }

    finish();
  }

  //////////////////////////// drawer /////////////////////
  protected void setupDrawerHelpers() {
  }

  private void releaseHelpers() {
    if (panelManager != null) panelManager.release();
    if (readerController != null) readerController.release();
  }

  @Override
  public void openPreferencesActivity() {
    pauseAll();
    PrefsTabsActivity.start(activity);
    // Set after the start call, which returns before the preferences screen shows, so onRestart
    // sees it.
    returnFromPrefs = true;
  }
  ///////////////////preferences ////////////////////////////////////

  private boolean checkMainScreenChanged() {
    // Compares the value captured in loadPreferences with the stored one. On a difference it shows
    // a message and switches screens, and it returns true so the caller stops.
    boolean valueMainScreen = false;

    if (resources != null && prefs != null) {
      String scopePrefsMain = prefs.getMainScreenPref();

      if (mainScreenPref != null && !mainScreenPref.equals(scopePrefsMain)) {
        valueMainScreen = true;//changed

        if (messageProvider != null) showMessage(messageProvider.getMainScreenChangedMessage());

        openMainScreenByPref(scopePrefsMain);
      }
    }

    return valueMainScreen;
  }

  /**
   * Returns true only for changes that need a full restart: storage, theme name, dark theme,
   * scroll, keep-screen-on, resize, audio manager help and both mute settings. Focus-after-span,
   * play-on-long-click, open-keyboard-on-click and speak-on-position changes are applied to the
   * fields in place and only add a message line.
   */
  private boolean checkPrefsChanged() {
    boolean valuePrefsChanged = false;
    String msgCambioPrefs = "";

    if (resources != null && prefs != null) {

      String fileStoragePref = prefs.getFileStorage();

      // no usa el mismo path que el ultimo fichero cargado
      if (fileStorage != null && !fileStorage.equals(fileStoragePref)) {
        valuePrefsChanged = true;
        // onFileStorageChanged runs before setStorage reads fileStorage, so the presenter receives
        // whatever that hook leaves in the field.
        onFileStorageChanged();
        String estadoFileBrowser = "";

        if (filePresenter != null) {
          filePresenter.setStorage(fileStorage);
          estadoFileBrowser = filePresenter.getFileName();
        }

        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.file_storage_title) + "\n" + estadoFileBrowser;
      }

      // check tema cambiado
      boolean nTemaOscuro = prefs.isDarkTheme();
      if (darkTheme != nTemaOscuro) {
        valuePrefsChanged = true;
      }

      String newThemeName = prefs.getThemeName();
      if (!newThemeName.equals(themeName)) {
        valuePrefsChanged = true;
      }

      if (scrollPref != null && !scrollPref.equals(prefs.getScrollPref())) {
        valuePrefsChanged = true;
        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.scroll_pref_title);
      }

      // Boolean keep screen on
      boolean nKeepScreenOn = prefs.isKeepScreenOn();
      if (keepScreenOn != nKeepScreenOn) {
        valuePrefsChanged = true;
        if (messageProvider != null) {
          msgCambioPrefs = msgCambioPrefs + "\n" + messageProvider.getKeepScreenOnMessage(nKeepScreenOn);
        }
      }

      if (resizePanelPref != null && !resizePanelPref.equals(prefs.getResizePanelPref())) {
        valuePrefsChanged = true;
        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.resize_pan_title);
      }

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

      // Runs on every check, even when neither flag changed, so the panel always matches the
      // current pair of values.
      setEditEnabledAndSave(playOnLongClick, openKeyboardOnClick);

      boolean nSpeakTtsOnChangePosition = prefs.isSpeakTtsOnChangePosition();

      if (speakTtsOnChangePosition != nSpeakTtsOnChangePosition) {
        speakTtsOnChangePosition = nSpeakTtsOnChangePosition;

        msgCambioPrefs = msgCambioPrefs + "\n" + resources.getString(R.string.is_speak_tts_on_change_position_title);
      }

      // Each change adds a line starting with "\n", so a single scroll change produces the prefix
      // text followed by "\n" and the scroll title. With no message-bearing change, nothing is
      // shown.
      if (!isTextNullOrEmpty(msgCambioPrefs)) {
        showMessage(resources.getString(R.string.modifying_preference_) + msgCambioPrefs);
      }
    }

    return valuePrefsChanged;
  }

  @Override
  protected void loadPreferences() {
    super.loadPreferences();
    scrollPref = prefs.getScrollPref();
    mainScreenPref = prefs.getMainScreenPref();
    resizePanelPref = prefs.getResizePanelPref();
    playOnLongClick = prefs.isPlayOnLongClick();
    openKeyboardOnClick = prefs.isOpenKeyboardOnClick();
    muteSoundExtra = prefs.isMuteSoundExtra();
    focusAfterSpan = prefs.isFocusAfterSpan();
  }

  ////////////////////////////////// option menu logic ///////////////////////////

  private boolean hasFileOpen() {
    return prefs != null && prefs.isFileOpen();
  }

  private boolean hasTextSaved() {
    return prefs != null && prefs.isTextSaved();
  }

  /**
   * Falls back to blue when preferences are not loaded.
   */
  private ForegroundColorSpan getTextColorSpan() {
    if (prefs != null) return darkTheme ? prefs.getDarkThemeSpan() : prefs.getLightThemeSpan();
    else return new ForegroundColorSpan(Color.BLUE);
  }

  //////////////////////////// OnListener  ////////////////////////////////////

  @Override
  public void onCursorAtEnd() {
    if (prefs != null) prefs.markCursorAtEnd();

    if (textPanel != null) textPanel.moveCursorToEnd(true);
  }

  @Override
  public void clearText() {
    if (textPanel != null) textPanel.clearText();
  }

  @Override
  public void setBoldFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setBold(onOff);

  }

  @Override
  public void setHyphenVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setHyphenVisible(onOff);

  }

  /**
   * The SAF panel is toggled first, then the stored flag, then the lower mic mirrors the same
   * value.
   */
  @Override
  public void setMicTopEnabled(boolean onOff) {
    handleSaveFlag(onOff);

    prefs.setMicTopEnabled(onOff);

    setMicDownEnabled(onOff);
  }

  /**
   * The SAF panel is created lazily on first use and reused until releaseSpeech clears it.
   */
  @Override
  public void handleSaveFlag(boolean onOff) {
    if (speechHelper == null) {
      speechHelper = new SafPanel(activity, messageProvider, this);
    }
    if (speechHelper != null) speechHelper.setEnabled(onOff);
  }

  @Override
  public void setBarFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setBar(onOff);

  }

  @Override
  public void setBarTextFlag(boolean onOff) {
    if (textPanel != null) textPanel.setBar(onOff);
  }

  @Override
  public void setAlertFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setAlert(onOff);

  }

  @Override
  public void setMicVisibleFlag(boolean onOff) {
    final MicController manager = panelManager;

    if (manager != null) manager.setMicVisible(onOff);

  }

  @Override
  public void setSaveFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setSave(onOff);

  }

  @Override
  public void setAtFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setAt(onOff);

  }

  @Override
  public void setSpanAndSelect(ForegroundColorSpan span, int[] range) {
    if (textPanel != null) textPanel.applySpanAndSelect(span, range);
  }

  @Override
  public void setSelectFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setSelect(onOff);

  }

  @Override
  public void setCursorFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setCursor(onOff);

  }

  @Override
  public void setEditEnabledFlagAlt(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setEditEnabledAlt(onOff);

  }

  @Override
  public void setCursorLeftVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setCursorLeftVisible(onOff);

  }


  @Override
  public void setEditEnabledFlag(boolean onOff) {
    if (textPanel != null) textPanel.setEditEnabled(onOff);

  }

  @Override
  public void setNewLineAfterRecordFlag(boolean onOff) {
    // Also re-syncs the enabled state from preferences. It is disabled when prefs is null.
    if (panelManager != null) {
      panelManager.setEnabled(prefs != null && prefs.isPanelEnabled());
      panelManager.setNewLineAfterRecord(onOff);

    }
  }

  @Override
  public void setNewLineVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setNewLineVisible(onOff);

  }

  @Override
  public void setLowercaseVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setLowercaseVisible(onOff);

  }

  @Override
  public void setUppercaseVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setUppercaseVisible(onOff);
  }

  @Override
  public void setSpaceVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setSpaceVisible(onOff);
  }

  @Override
  public void setDeleteVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setDeleteVisible(onOff);
  }

  @Override
  public void setUndoVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setUndoVisible(onOff);
  }

  @Override
  public void setTabVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setTabVisible(onOff);
  }

  @Override
  public void setCommaVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setCommaVisible(onOff);
  }

  @Override
  public void setPointVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setPointVisible(onOff);
  }

  @Override
  public void setQuestionVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setQuestionVisible(onOff);
  }

  @Override
  public void setExclamationVisible(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setExclamationVisible(onOff);
  }


  @Override
  public void setKeyboardPanelFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setKeyboardPanel(onOff);

  }

  /**
   * Reports visible when there is no keyboard controller.
   */
  @Override
  public boolean isKeyboardVisibleFlag() {
    return settingsPanel == null || settingsPanel.isVisible();

  }

  @Override
  public void showKeyboardPanel() {
    if (settingsPanel != null) settingsPanel.show();
  }

  @Override
  public void hideKeyboardPanel() {
    if (settingsPanel != null) settingsPanel.hide();
  }

  @Override
  public void resetKeyboardPanel() {
    if (settingsPanel != null) settingsPanel.reset();
  }

  @Override
  public void closeKeyboardPanel() {
    if (settingsPanel != null) settingsPanel.close();
  }

  /**
   * lines is a zero-based index and length is the count. For lines=0 and length=5 the seek max
   * becomes 4 and the label reads the line text followed by "1 / 5".
   */
  @Override
  public void setLinesInfo(int lines, int length) {
    if (linesPanel != null) linesPanel.setMax(length - 1);

    String msg = resources.getString(R.string.line) + " " + (lines + 1) + " / " + length;

    if (linesPanel != null) linesPanel.setLineInfo(msg, lines);
  }


  /**
   * Returns 0 when no text panel exists.
   */
  @Override
  public int getSelectionStart() {
    if (textPanel != null) return textPanel.getSelectionStart();
    else return 0;
  }

  @Override
  public int getSelectionEnd() {
    if (textPanel != null) return textPanel.getSelectionEnd();
    else return 0;
  }

  @Override
  public void setSpanPosition(int start, int end) {
    if (textPanel != null) textPanel.setSpanPosition(start, end);
  }

  @Override
  public boolean isRecordingState() {

    return isRecording();
  }

  @Override
  public void setSpeechRateFlag(boolean onOff) {
    if (prefs != null) prefs.setSpeechRateFlag(onOff);

    if (linesPanel != null) linesPanel.setVisible(onOff);
  }

  @Override
  public void setStrikeFlag(boolean onOff) {
    if (textPanel != null) textPanel.setStrike(onOff);

  }

  @Override
  public void setItalicFlag(boolean onOff) {
    if (textPanel != null) textPanel.setItalic(onOff);
  }

  @Override
  public void setUnderlineFlag(boolean onOff) {
    if (textPanel != null) textPanel.setUnderline(onOff);
  }

  @Override
  public void setHighlightFlag(boolean onOff) {
    if (textPanel != null) textPanel.setHighlight(onOff);
  }

  @Override
  public void setMonospaceFlag(boolean onOff) {
    if (textPanel != null) textPanel.setMonospace(onOff);
  }

  @Override
  public void setTextMarkFlag(boolean onOff) {
    if (textPanel != null) textPanel.setTextMark(onOff);
  }

  @Override
  public void setFontSize(int size) {
    if (textPanel != null) textPanel.setFontSize(size);
  }

  @Override
  public void setLineFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setLine(onOff);

  }

  @Override
  public void setSafChecked(boolean checked) {
    if (settingsPanel != null) settingsPanel.setSafChecked(checked);

  }

  @Override
  public void setSeekFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setSeek(onOff);

  }

  @Override
  public void setSeekStart(int start) {
  }

  @Override
  public void setTtsFlag(boolean onOff) {
    if (readerController != null) readerController.setTts(onOff);

  }

  @Override
  public void setTtsBarVisible(boolean onOff) {
    if (readerController != null) readerController.setBarVisible(onOff);
  }

  @Override
  public void setPanelFlagOnChange(boolean onOff) {
    if (panelManager != null) {
      // The mic controller's enabled state follows the stored preference, not onOff. onOff only
      // reaches the keyboard controller.
      boolean limitMet = prefs != null && prefs.isPanelEnabled();
      panelManager.setEnabled(limitMet);
    }

    if (settingsPanel != null) settingsPanel.setPanelFlag(onOff);

  }

  @Override
  public boolean isPlayingFlag() {
    // Reports playing when there is no mic controller.
    return panelManager == null || panelManager.isPlaying();

  }

  @Override
  public void setPlayEnabled(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setPlayEnabled(onOff);

  }

  @Override
  public void setPlayFlag(boolean flag) {
    if (panelManager != null) panelManager.setPlay(flag);

  }

  @Override
  public void setEditOnly(boolean onOff) {
    if (prefs != null) prefs.setEditOnly(onOff);

  }

  public void appendPanelText(String text) {
    if (textPanel != null) textPanel.appendText(text);
  }

  @Override
  public void setOnlyFlag(int nValue) {
  }

  @Override
  public void setMegaphoneFlag(boolean onOff) {
    if (settingsPanel != null) settingsPanel.setMegaphone(onOff);
  }

  @Override
  public void onSelectionAll() {
    if (textPanel != null) textPanel.selectAll();
  }

  public void showTextInPanel(String text) {
    if (textPanel != null) textPanel.setText(text);
  }

  @Override
  public void setSpeechText(String text, int position) {
    if (readerController != null) readerController.setSpeechText(text, position);

  }

  @Override
  public boolean isSpeakingFlag() {
    // Reports not speaking when there is no reader controller.
    return readerController != null && readerController.isSpeaking();

  }


  public void setFileSaveAction(boolean nAction) {
    if (textPanel != null) textPanel.setFileSaveAction(nAction);
  }

  public void setTextForPanel(String text) {
    if (textPanel != null) textPanel.setPanelText(text);

  }

  protected void releasePanelState() {
    if (panelManager != null) panelManager.releaseState();
  }

  @Override
  public void onNewLineChanged(boolean isNewLine) {
    if (settingsPanel != null) settingsPanel.setNewLine(isNewLine);
  }

  @Override
  public void onSpeakRequested() {
    // Speaks only when the speak-on-position preference is on. Panel state is released first so
    // the mic side is idle.
    if (speakTtsOnChangePosition) {
      releasePanelState();
      if (readerController != null) readerController.speakCurrent();
    }
  }

  @Override
  public void onSpeakLine() {
    releasePanelState();
    if (readerController != null) readerController.speakLine();
  }

  @Override
  public void onBusyFlag0() {
  }

  @Override
  public void onBusyFlag1() {
  }

  @Override
  public void onTtsFabReset() {
    if (readerController != null) readerController.resetFab();

  }

  @Override
  public void onFinish(String infoText, int position) {
    if (settingsPanel != null) settingsPanel.showInfo(infoText, position);

  }

  @Override
  public void onAudioReady0() {
  }

  @Override
  public void onIdleAction() {
  }

  @Override
  public void onTextOpened() {
  }

  @Override
  public void onTextBoxReset() {
  }

  @Override
  public void onPageAction() {
  }

  @Override
  public void onIntentReceived(Intent data) {
  }



  //////////////////////////// base activity  ////////////////////////////////////

  @Override
  protected void onPause() {
    if (readerController != null) readerController.onPause();

    if (panelManager != null) panelManager.onPause();

    super.onPause();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    UiUtils.logDebug(TAG2, "onRestart mIsToPrefsActivity " + returnFromPrefs);

    // Order matters. A main screen change finishes this activity and opens another, so nothing
    // else should run. Any other restart-worthy change recreates the activity. Only when neither
    // happened are the helpers reloaded in place. On the early returns the instance is finished or
    // recreated, so the flag is left as is.
    if (returnFromPrefs) {
      if (checkMainScreenChanged()) return;

      if (checkPrefsChanged()) {
        beforeFinishActivity();

        restartDelayed();
        return;
      }

      if (textPanel != null) textPanel.reloadPreferences();

      if (panelManager != null) panelManager.reloadPreferences();

      if (readerController != null) readerController.reloadPreferences();

      showFileListAfterPrefs();
    }

    returnFromPrefs = false;
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (panelManager != null) panelManager.onResume();

    if (readerController != null) readerController.onResume();

    // The text box is cleared on every resume.
    clearText();
  }

  /**
   * Order: hide the keyboard, then the length check, then the confirmation page. Only when neither
   * intercepts are players paused and the file picker requested.
   */
  @Override
  public void onOpenFileMenu() {
    UiUtils.hideKeyboard(activity);
    if (checkTextLimit(7)) return;

    if (checkTextLimit2()) {
      bookUiNextPage();
      return;
    }
    pauseAll();
    onOpenFileRequested();
  }

  @Override
  public void onSaveFileMenu() {
    UiUtils.hideKeyboard(activity);
    if (checkTextLimit(8)) return;

    if (checkTextLimit2()) {
      bookUiPrevPage();
      return;
    }
    pauseAll();
    onSafRequested();
  }

  // shows a dialog instead of the requested action when the text is too long
  protected boolean checkTextLimit(int itemId) {
    String textView = getTextInView();
    if (textView != null) {
      int length = textView.length();
      if (length > 90000) {
        showSelectionDialog(length, 90000, itemId);
        return true;
      }
    }
    return false;
  }

  @Override
  public void onPageSwitch() {
    if (readerController != null) {
      readerController.onPageSwitch();
    }
  }

  /**
   * Handler comes first because restartDelayed depends on it. The soft-input mode is set to resize
   * and then possibly overridden by the preferences. The text panel must exist before
   * applyTextSize. The mic controller is built after keyboardLayout is available. Auto play runs
   * last because it may create the SAF panel.
   */
  @Override
  protected void afterSetContentView(Bundle savedInstanceState) {
    super.afterSetContentView(savedInstanceState);

    handler = new Handler();

    setSoftInputAdjustResize();
    applyResizeOrScroll(resizePanelPref, scrollPref);

    if (bookUi != null) bookUi = null;
    bookUi = new EditorDialogs(activity, messageProvider, this);

    textPanel = new EditTextPanel(activity, messageProvider, prefs, this);
    applyTextSize(getTextSizeRes());

    if (settingsPanel != null) settingsPanel = null;
    settingsPanel = new KeyboardController(activity, appContext, resources, prefs, this, this);

    createLinesPanel();
    setupDrawerHelpers();

    if (panelManager != null) panelManager = null;
    panelManager =
        new MicController(
            activity, appContext, prefs, resources, keyboardLayout, this, this);
    panelManager.setMuteSound(muteSound, muteSoundExtra);

    // Passed as -1 when themeColors is null.
    int bgColor = -1;
    int fgColor = -1;
    int accentColor = -1;
    if (themeColors != null) {
      bgColor = themeColors.getBackgroundColor(appContext, darkTheme);
      fgColor = themeColors.getTextColor(appContext, darkTheme);
      accentColor = themeColors.getAccentColor(appContext, darkTheme);
    }
    File fileFolder = null;
    if (filePresenter !=null) {
      fileFolder = filePresenter.getFolder();
    }
    readerController = new TtsFabController(
        activity, appContext, resources, messageProvider, prefs,
        fileFolder, bgColor, fgColor, accentColor, this);
    readerController.init();

    startAutoPlayIfNeeded();
  }

  private void createLinesPanel() {
    linesPanel = new LinesController(activity, prefs, this);
  }

  private void startAutoPlayIfNeeded() {
    // Stays at its previous value when prefs is null. isAutoStartPending also reads it.
    if (prefs != null) startAutoPlay = prefs.isAutoStart();

    if (startAutoPlay) handleSaveFlag(true);
  }


  /**
   * onStartHook runs before isTtsReadyFlag is read, so a subclass can prepare TTS state that the
   * readiness check then sees.
   */
  @Override
  protected void onStart() {
    super.onStart();

    UiUtils.logDebug(TAG2, "onStart");

    onStartHook();
    boolean ttsOk = isTtsReadyFlag();

    if (panelManager != null) panelManager.onStart(ttsOk);

    if (readerController != null) readerController.onStart(ttsOk);
  }

  protected void onStartHook() {
  }

  /**
   * Helpers are released before being destroyed, and each reference is set to null afterwards, so
   * late callbacks fall through the null checks. The SAF panel is released last, just before
   * super.
   */
  @Override
  protected void onDestroy() {
    releaseHelpers();

    if (panelManager != null) panelManager.destroy();
    panelManager = null;

    if (readerController != null) readerController.destroy();
    readerController = null;

    releaseNotifier();
    releaseDrawer();

    if (settingsPanel != null) settingsPanel.destroy();
    settingsPanel = null;

    if (linesPanel != null) linesPanel.destroy();
    linesPanel = null;

    if (textPanel != null) textPanel.destroy();
    textPanel = null;

    if (bookUi != null) bookUi.destroy();
    bookUi = null;

    releaseSpeech();

    super.onDestroy();
  }

  protected void applyClickPrefs() {
    setEditEnabledAndSave(playOnLongClick, openKeyboardOnClick);
  }

  /**
   * Book mode disables the mic panel and turns edit-save off. Book edit mode enables the panel
   * with save-only. Normal mode takes the panel state from preferences, defaulting to enabled when
   * prefs is null.
   */
  protected void setUiBook() {
    UiUtils.logDebug(TAG2, "setUiBook");

    setUiBook0();
    setUiBookViews();

    setPanelEnabled(false);
    if (readerController != null) readerController.setBookMode();

    resetLinesPanel();

    setEditEnabledAndSave(playOnLongClick, false);
    if (textPanel != null) textPanel.setBookMode();
  }

  protected void setUiBookEdit() {
    UiUtils.logDebug(TAG2, "setUiBookEdit");

    setToolbarTitle(R.string.edit);
    setUiBookEdit0();
    setUiBookEditViews();

    setPanelEnabled(true);
    if (readerController != null) readerController.setBookEditMode();

    if (linesPanel != null) linesPanel.hide();

    setEditEnabledAndSave(false, true);
    if (textPanel != null) textPanel.setBookEditMode();
  }

  protected void setUiNormal() {
    UiUtils.logDebug(TAG2, "setUiNormal");

    if (isEditMode()) setUiBookEdit0();
    else setUiBook0();

    setUiBook1();

    boolean nuevoEnabled = prefs != null ? prefs.isPanelEnabled() : true;
    setPanelEnabled(nuevoEnabled);

    if (readerController != null) readerController.setNormalMode();

    resetLinesPanel();
    if (linesPanel != null) linesPanel.setLineInfo(resources.getString(R.string.lines), 0);

    applyClickPrefs();
    if (textPanel != null) textPanel.setNormalMode();
  }

  @Override
  protected boolean isEditMode() {
    return false;
  }

  private void resetLinesPanel() {
    if (linesPanel != null) linesPanel.reset();
  }

  private void bookUiPrevPage() {
    if (bookUi != null) bookUi.prevPage();
  }

  private void bookUiNextPage() {
    if (bookUi != null) bookUi.nextPage();
  }

  private void bookUiPrevPageAlt() {
    if (bookUi != null) bookUi.prevPageAlt();
  }

  private void bookUiNextPageAlt() {
    if (bookUi != null) bookUi.nextPageAlt();
  }

  protected void bookUiShow() {
    if (bookUi != null) bookUi.show();
  }

  protected void bookUiHide() {
    if (bookUi != null) bookUi.hide();
  }

  protected void bookUiShowFirst() {
    if (bookUi != null) bookUi.showFirst();
  }

  protected void bookUiShowLast() {
    if (bookUi != null) bookUi.showLast();
  }

  protected void bookUiReset() {
    if (bookUi != null) bookUi.reset();
  }

  protected void bookUiClose() {
    if (bookUi != null) bookUi.close();
  }

  protected void bookUiShowHelp() {
    if (bookUi != null) bookUi.showHelp();
  }

  protected void showPageNumberAction(int total) {
    if (bookUi != null) bookUi.showPageNumber(total);
  }

  protected void showSaveTextDialog(String title) {
    if (bookUi != null) bookUi.showSaveTextDialog(title);
  }

  protected void showFileTree() {
    if (bookUi != null) bookUi.showFileTree();
  }

  private void bookUiRefreshTop() {
    if (bookUi != null) bookUi.refreshTop(hasFileOpen());
  }

  private void bookUiRefreshBottom() {
    if (bookUi != null) bookUi.refreshBottom();
  }

  protected void bookUiSetState() {
    if (bookUi != null) bookUi.setState(hasTextSaved());
  }

  @Override
  public void bookUiShowFileOptions() {
    if (bookUi != null) bookUi.showFileOptions(hasFileOpen());
  }

  @Override
  public void bookUiShowSaveOptions() {
    if (bookUi != null) bookUi.showSaveOptions(hasTextSaved());
  }

  @Override
  public void onFileDialogRequested() {
    bookUiRefreshTop();
  }

  @Override
  protected void showTextGrabber() {
    if (!checkTextLimit(4)) openAbout();
  }

  private void openAbout() {
    pauseAll();
    AboutActivity.start(activity);
  }

  @Override
  protected void showAudioHelp() {
    if (!checkTextLimit(2)) openInfoTabs();
  }

  private void openInfoTabs() {
    pauseAll();
    InfoTabsActivity.start(activity);
  }

  @Override
  protected void showOfflineInfo() {
    if (!checkTextLimit(3)) openOfflineInfo();
  }

  @Override
  protected void showPreferencesMenu() {
    if (checkTextLimit(1)) return;

    if (checkTextLimit2()) {
      bookUiRefreshBottom();
      return;
    }
    openPreferencesActivity();
  }

  @Override
  protected void onRecorderMenu() {
    if (checkTextLimit2()) {
      bookUiPrevPageAlt();
      return;
    }
    onPressRecord();
  }

  @Override
  protected void onKeyboardMenu() {
    closeDrawer();
    if (textPanel != null) textPanel.selectAll();
    UiUtils.showKeyboard(activity);
  }

  protected void showSpeechInfo() {
    if (messageProvider != null) {
      if (prefs != null) showMessage(messageProvider.getSpeechInfoMessage(prefs.getSpeechSettings()));
    }
  }

  @Override
  protected void pauseAll() {
    UiUtils.logDebug(TAG2, "pauseAll");

    paused = true;

    if (panelManager != null) panelManager.pause();

    if (readerController != null) readerController.pause();
  }

  @Override
  protected void stopAll() {
    if (readerController != null) readerController.stop();

    super.stopAll();
  }

  /**
   * On API 11 and above the activity is recreated in place. Otherwise it is relaunched with its
   * own intent and this instance is finished.
   */
  @SuppressLint("ObsoleteSdkInt")
  private void restartActivity() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      recreate();
    } else {
      if (intent != null) startActivity(intent);
      finish();
    }
  }

  /**
   * The restart is posted with a 3 ms delay, so it runs after onRestart has returned rather than
   * inside the lifecycle callback. Nothing is posted until afterSetContentView has created the
   * handler.
   */
  private void restartDelayed() {
    if (handler != null) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          restartActivity();
        }
      }, 3L);
    }
  }

  private void showSelectionDialog(int length, int totalMax, int itemId) {
    if (bookUi != null) bookUi.showTextTooLongDialog(length, totalMax, itemId);
  }

  private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
    if (speechHelper != null) speechHelper.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Every result goes to the mic controller and then to the SAF panel, unfiltered.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    UiUtils.logDebug(TAG2, "onActivityResult");

    if (panelManager != null) panelManager.onActivityResult(requestCode, resultCode, data);

    dispatchActivityResult(requestCode, resultCode, data);
  }

  /**
   * The number shown is textView.length(), a character count.
   */
  @Override
  protected void onBackPressedFallback() {
    UiUtils.hideKeyboard(activity);

    String textView = getTextInView();
    if (textView != null) {
      showMessage(resources.getString(R.string.total_words_on_screen)
          + "\n"
          + textView.length());
    }
  }

  /**
   * True only when the ask-before-leaving preference is set and the text box is not empty. Open,
   * save, preferences, recorder and back then show a confirmation page instead of acting.
   */
  protected boolean checkTextLimit2() {
    return prefs != null
        && prefs.isAskBeforeLeaving()
        && !FileNames.isEmpty((CharSequence) getTextInView());
  }

  /**
   * super.onBackPressed is never called. Leaving goes through onBackFinish, which only pauses and
   * removes listeners.
   */
  @Override
  public void onBackPressed() {
    UiUtils.logDebug(TAG2, "onBackPressed UiActivity");
    UiUtils.hideKeyboard(activity);
    closeDrawer();

    if (checkTextLimit2()) {
      bookUiNextPageAlt();
    } else {
      onBackFinish();
    }
  }

  @Override
  public void onBackFinish() {
    beforeFinishActivity();
  }

  @Override
  public void onFinishRequested() {
    beforeFinishActivity();
  }

  /**
   * Pauses and detaches listeners but does not finish. Callers that leave, such as
   * openMainScreenByPref and onPressRecord, call finish themselves.
   */
  @Override
  public void beforeFinishActivity() {
    UiUtils.logDebug(TAG2, "beforeFinishActivity");
    pauseAll();
    removeAllListeners();
  }

  private void removeAllListeners() {
    UiUtils.logDebug(TAG2, "removeAllListeners");
    if (panelManager != null) panelManager.removeAllListeners();
    if (readerController != null) readerController.removeAllListeners();
  }

  /**
   * A non-empty text is saved through onLoadAction before the message is shown. Listeners are
   * removed before the main screen is launched.
   */
  @Override
  public void onExitToMainScreen() {
    String s = messageProvider.getFinishMessage();
    if (prefs != null && prefs.isSaveOnFinish() && !isTextNullOrEmpty(getTextInView())) {
      s = s + "\n" + resources.getString(R.string.save_on_finish_cdt_title);
      onLoadAction();
    }
    showMessage(s);
    onFinishHook();
    beforeFinishActivity();
    MainScreenLauncher.launch(activity, mainScreenPref);
  }

  //////////////////////////  USE THIS METHODS /////////

  protected boolean checkTextNotEmpty(String text) {
    if (!isTextNullOrEmpty(text)) return false;

    showMessage(R.string.text_box_is_empty);
    return true;
  }

  protected boolean isTextNullOrEmpty(String txtView) {
    return txtView == null || txtView.length() == 0;
  }

  ///////////////////////////// other //////////////////

  @Override
  public boolean isReaderIdle() {
    // Reports idle when there is no reader controller.
    return readerController == null || readerController.isIdle();
  }

  protected void finishTextLoad() {
    if (readerController != null) readerController.finishTextLoad();
  }

  @Override
  public void onCancelAction() {
    UiUtils.hideKeyboard(activity);
    pauseAll();
    if (speechHelper != null) {
      speechHelper.cancel();
    }
  }

  @Override
  public void onSaveTextRequested() {
    String text = getTextInView();
    if (checkTextNotEmpty(text)) return;

    UiUtils.hideKeyboard(activity);
    pauseAll();
    if (speechHelper != null) {
      speechHelper.saveText(text);
    }
  }

  @Override
  public void onOpenFileRequested() {
    if (speechHelper != null) {
      speechHelper.openFile();
    }
  }

  @Override
  public void onSaveRequested() {
    // The screen is kept on only for the save when the preference does not already keep it on, and
    // onSaveFinished undoes it under the same condition.
    if (!keepScreenOn) showKeepScreenOn();
  }

  @Override
  public void onSaveFinished() {
    if (!keepScreenOn) hideKeepScreenOn();
  }

  @Override
  protected void onTextApplied(String speechText) {
    if (textPanel != null) {
      textPanel.appendText(speechText);
      textPanel.selectAll();
    }
  }

  @Override
  public void onTextRestored() {
    if (readerController != null) readerController.onTextRestored();
  }

  public void refreshPanel() {
    if (textPanel != null) textPanel.refresh();
  }

  @Override
  public void onBookLoaded(Book nBook) {
  }

  @Override
  public void onPageChangedAction(int pageNumber) {
  }

  @Override
  public void onPageCountChanged(int count) {
  }

  @Override
  public void onLoadProgress(int progress) {
  }

  @Override
  public void onClosePage() {
    if (prefs != null) {
      prefs.setMicTopEnabled(false);
    }
    setMicDownEnabled(false);
  }

  @Override
  public EditText getEditText() {
    return textPanel != null ? textPanel.getEditText() : null;
  }

  @Override
  public String getTextInView() {
    UiUtils.logDebug(TAG2, "getTextInView");

    return textPanel != null ? textPanel.getText() : "";
  }

  @Override
  public String getFileNameFromSource() {
    return filePresenter != null ? filePresenter.getFileName() : "";
  }

  @Override
  public Editable getEditable() {
    return textPanel != null ? textPanel.getEditable() : null;
  }

  @Override
  public void onTextChanged(boolean wordsCountVisibility) {
    if (textPanel != null) textPanel.setWordsCountVisible(wordsCountVisibility);
  }

  /**
   * Shown only when play-on-long-click is on. Without resources the message is empty.
   */
  @Override
  public void showMessageFlag(String mensaje) {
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
    if (speaking && playOnLongClick) {
      showMessage(messageProvider != null ? messageProvider.getPlayHint() : "");
    }
  }

  @Override
  public void onTtsStateChanged(boolean speaking) {
    if (readerController != null) readerController.setSpeaking(speaking);

    showPlayHint(speaking);
  }

  @Override
  public void stopReading() {
    if (readerController != null) readerController.stopReading();
  }

  @Override
  public void onReadNextRequested() {
    if (readerController != null) readerController.readNext();
  }

  @Override
  public void onReadingProgress(int current, int total) {
    String progress = messageProvider != null ? messageProvider.getProgressMessage(current, total) : "";
    if (readerController != null) readerController.showProgress(progress);
  }

  @Override
  public void onTextSizeChanged() {
    if (readerController != null) readerController.onTextSizeChanged();
  }

  @Override
  public void onPageNextAction() {
    if (panelManager != null) panelManager.handlePageNext();
  }

  @Override
  public void onMicClicked() {
    if (panelManager != null) panelManager.toggleMic();
  }

  @Override
  public void onPageLoadActionAlt(int numPage) {
  }

  @Override
  public void onPageSelectAction(int numPage) {
  }

  @Override
  public void hideFabOnFocus(FloatingActionButton fab) {
    if (panelManager != null) panelManager.hideFabOnFocus(fab);
  }

  @Override
  public void showLoadingCount(int count) {
    setProgressMessage(resources.getString(R.string.loading_) + count, true);
  }

  @Override
  public void onAllPagesLoaded(int pages) {
    setProgressMessage("", false);
    showMessage(R.string.all_pages_loaded);
  }

  /**
   * An error of exactly "shutdown" replaces the whole message. Any other non-empty error is
   * appended after a space. Without resources nothing is shown and the progress text is left as
   * is.
   */
  @Override
  public void onPagesLoadError(String error) {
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
  public void onSpanApplied(ForegroundColorSpan color, int[] range) {
    if (textPanel != null) textPanel.applySpan(color, range);
  }

  public void setTextInPanel(String title) {
    if (textPanel != null) textPanel.insertText(title);
  }

  @Override
  public void pasteText(String text) {
    if (textPanel != null) textPanel.pasteText(text);
  }

  @Override
  public void onIntent(ForegroundColorSpan color) {
    if (textPanel != null) textPanel.setSpan(color);
  }

  @Override
  public void setFabVisible(FloatingActionButton fab) {
    if (panelManager != null) panelManager.setFabVisible(fab);
  }

  @Override
  public void onFabReset(FloatingActionButton fab) {
    if (panelManager != null) panelManager.resetFab(fab);
  }

  /**
   * Disabling also deactivates the panel. Enabling leaves the active state unchanged.
   */
  private void setPanelEnabled(boolean enabled) {
    if (panelManager != null) {
      panelManager.setEnabled(enabled);

      if (!enabled) panelManager.setActive(false);
    }
  }

  @Override
  public void setFocusAfterSpan(boolean enabled) {
    if (settingsPanel != null) settingsPanel.setFocusAfterSpan(enabled);
  }

  // clears the current text and then runs the action that was waiting for it
  @Override
  public void onSpeakCurrent(int requestCode) {
    if (textPanel != null) textPanel.setText("");
    if (linesPanel != null) {
      String mensaje = resources != null ? resources.getString(R.string.lines) : "";
      linesPanel.setLineInfo(mensaje, 0);
    }
    if (filePresenter != null) {
      filePresenter.setFileName("");
      filePresenter.setFile((File) null);
    }

    onReleaseAction();
    setToolbarTitle(getDefaultTitleRes());

    switch (requestCode) {
      case 1:
        openPreferencesActivity();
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
        onOpenFileRequested();
        break;
      case 8:
        onSafRequested();
        break;
      default:
        break;
    }
  }

  private void openOfflineInfo() {
    pauseAll();
    InfoOffLineActivity.start(activity);
  }

  /**
   * Each step has its own try, so a failing keyboard hide still lets the reader controller handle
   * the error.
   */
  @Override
  public void onErrorMessage() {
    try {
      UiUtils.hideKeyboard(activity);
    } catch (Exception e) {
      logError("ko " + e);
    }

    try {
      if (readerController != null) {
        readerController.onError();
      }
    } catch (Exception e) {
      logError("ko " + e);
    }
  }

  /**
   * RESIZE selects adjust-resize and PANEL selects adjust-pan. Any other resize value defers to
   * the scroll pref, where SCROLL_TOTAL means resize and anything else means pan. Null input or
   * missing resources leaves the current mode.
   */
  private void applyResizeOrScroll(String resizePanelPrefParam, String scrollPrefParam) {
    if (resizePanelPrefParam == null || resources == null) return;

    if (resizePanelPrefParam.equals(resources.getString(R.string.RESIZE))) {
      setSoftInputAdjustResize();
    } else if (resizePanelPrefParam.equals(resources.getString(R.string.PANEL))) {
      setSoftInputAdjustPan();
    } else {
      if (scrollPrefParam != null &&
          scrollPrefParam.equals(resources.getString(R.string.SCROLL_TOTAL)))
        setSoftInputAdjustResize();
      else
        setSoftInputAdjustPan();
    }
  }

  @Override
  protected void applyThemeColors() {
    if (themeColors != null) themeColors.applyTheme(appContext, darkTheme);
  }

  @Override
  protected boolean isAutoStartPending() {
    return startAutoPlay;
  }

  @Override
  protected void onDrawerAction() {
    performDrawerAction();
  }

  private void releaseSpeech() {
    if (speechHelper != null) {
      speechHelper.release();
    }

    speechHelper = null;
  }

  @Override
  public void onSafRequested() {
    if (speechHelper != null) {
      speechHelper.saveFile(getSuggestedFileName());
    }
  }

  /**
   * The simple class name is stored as the last activity and passed to the recorder, then this
   * activity is finished.
   */
  @Override
  public void onPressRecord() {
    beforeFinishActivity();

    Class classOrigen = activity.getClass();
    String simpleName = classOrigen.getSimpleName();
    if (prefs != null) prefs.setLastActivity(simpleName);

    GrabadoraActivity.start(activity, simpleName);

    finish();
  }

  /**
   * Each call builds a fresh Page, with the highlight colour taken from the current theme.
   */
  protected PlaybackPresenter createPlaybackPresenter() {
    return new PlaybackPresenter(resources, prefs, new Page(), new SpanHighlighter(getTextColorSpan(), this), this);
  }

  @Override
  public void onFabHidden(FloatingActionButton fab) {
    if (panelManager != null) panelManager.onFabHidden(fab);
  }


}
