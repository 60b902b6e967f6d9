/*
 * Drives a text-to-speech reading screen whose text box can be saved, opened, shared, searched and
 * read aloud. Nearly every action is handed to a ReaderPresenter and to inherited controllers such
 * as ttsFabController, micController and fileManager. Prefs and the resource helper are set up
 * before the base onCreate, and three request flags written by handleViewIntent, handleIntent and
 * handleShareIntent are read after it by startAutoPlayIfNeeded, which may finish the activity at
 * once. afterSetContentView then builds the IntentHandler and, from it, the presenter, so both
 * stay null until then and their uses are null-guarded. The skipSave flag ties onSaveAndFinish to
 * the pause-time save so the text is not saved twice on that path.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import app.explorer.file.FileStorage;
import app.ui.dialog.choice2.ChoiceDialog;
import app.ui.dialog.choice.UpdateDialogFragment;
import app.preferences.DialogLayouts;
import app.preferences.NetworkCheck;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import app.reader.model.Book;
import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.reader.presenter.BaseTextPresenter;
import app.reader.presenter.ReaderPresenter;
import app.reader.intent.IntentHandler;
import app.reader.intent.launch.IntentLauncher;
import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.apis.tile_service.TileLaunchChecker;
import com.valrelin.vttvfullpro.vttv.ui.drawer.BaseTextActivity;

import java.io.File;

/**
 * Besides its own menu and lifecycle handling, the activity is the view the presenter reports to,
 * the callback the IntentHandler reports to, and the listener of the choice and update dialogs.
 * The callback methods further down mostly map one request onto a panel, status, toolbar or TTS
 * helper.
 */
public class VttvActivity extends BaseTextActivity implements BaseTextPresenter.BookView, IntentHandler.IntentCallback, ChoiceDialog.ChoiceDialogListener, UpdateDialogFragment.UpdateListener {

    /**
     * Written by handleIntent from IntentLauncher.isValidFileIntent; when true,
     * startAutoPlayIfNeeded stops the tasks, forwards the launch intent to
     * IntentLauncher.openTvPlusFromIntent and finishes this activity.
     */
    private boolean restartRequested;
    /**
     * Written by handleShareIntent from IntentLauncher.consumeKillFlag; it is checked first in
     * startAutoPlayIfNeeded and finishes the activity without any other step.
     */
    private boolean finishRequested;
    /**
     * Written by handleViewIntent from TileLaunchChecker; when true, startAutoPlayIfNeeded stops
     * the tasks and finishes the activity without forwarding the intent.
     */
    private boolean tileRequested;

    /**
     * Replaced on every afterSetContentView and null before the first one, which is why each use
     * checks it first.
     */
    IntentHandler intentHandler;
    /**
     * Built by createPresenter right after intentHandler, because the presenter constructor takes
     * that handler; releasePresenter sets it back to null, after which the guarded calls become
     * no-ops.
     */
    BaseTextPresenter presenter;
    /**
     * Working selection of the text size dialog: reset to the stored index when the dialog opens
     * and written to prefs only by its OK button.
     */
    private int textSizeChoice;
    /**
     * Set by onSaveAndFinish so that the onPause that follows skips its save once.
     */
    private boolean skipSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // beforeOnCreateMyActivity must run before super.onCreate so the prefs and resource helper
        // exist for anything the base onCreate reads; startAutoPlayIfNeeded must run after it,
        // once the intent checks have set the three request flags.
        logEvent("onCreateVttv --- START APP");
        beforeOnCreateMyActivity();
        super.onCreate(savedInstanceState);
        logEvent("VTTV after super.onCreate--- " + finishRequested + " " + restartRequested + " " + tileRequested);
        // The boolean result is ignored here; when it is true, finish() has already been called.
        startAutoPlayIfNeeded();
    }

    /**
     * The scroll layout is chosen only when the scroll pref equals the SCROLL_TOTAL string; a null
     * pref or null resources falls back to the normal layout rather than failing.
     */
    @Override
    protected int getLayoutResId() {
        if (scrollPref != null && resources != null
                && scrollPref.equals(resources.getString(R.string.SCROLL_TOTAL))) {
            return R.layout.activity_vttv_scroll;
        }
        return R.layout.activity_vttv;
    }

    @Override
    protected int getToolbarTitleResId() {
        // Without a resource helper the plain R.string.vttv title is used.
        if (resourceHelper != null) {
            return resourceHelper.getAppTitleResId();
        }
        return R.string.vttv;
    }

    public static void launch(Activity activity) {
      ShareIntents.startActivityClass(activity, VttvActivity.class);
    }

    /**
     * Used by onCurrentActivity to start a fresh instance before this one finishes.
     */
    public static void launchNewTask(Activity activity) {
        ShareIntents.startJumpPrefs(activity, VttvActivity.class);
    }

    /**
     * Builds a summary of the reading prefs and shows it only when something was added. For
     * example, keepScreenOn on, save-on-pause off and focusAfterSpan off give the keep-screen-on
     * title, a line break, the focus-after-span title and then " off". Without resources or either
     * pref string nothing is shown.
     */
    protected void onScreenInfo() {
        if (resources == null || resizePanelPref == null || scrollPref == null) {
            return;
        }

        StringBuilder info = new StringBuilder();

        boolean isResize = resizePanelPref.equals(resources.getString(R.string.RESIZE));
        boolean isScrollPartial = scrollPref.equals(resources.getString(R.string.SCROLL_PARTIAL));

        // Resize and partial scroll are reported only together; either one alone adds nothing.
        if (isResize && isScrollPartial) {
            info.append(resources.getString(R.string.SCROLL_PARTIAL));
            info.append("\n");
            info.append(resources.getString(R.string.RESIZE));
        }

        if (keepScreenOn) {
            if (info.length() > 0) {
                info.append("\n");
            }
            info.append(resources.getString(R.string.keep_screen_on_title));
            // The save-on-pause line appears only under keep-screen-on, matching
            // saveTextOnPauseIfNeeded, which saves only when both are on.
            if (prefs != null && prefs.isSaveOnPause()) {
                info.append("\n");
                info.append(resources.getString(R.string.save_on_pause_title));
            }
        }

        String post = " "+resources.getString(R.string.off);

        if (!focusAfterSpan) {
            info.append("\n");
            info.append(resources.getString(R.string.focus_after_span_title));
            info.append(post);
        }

        String text = info.toString();
        if (!isTextNullOrEmpty(text)) {
            showMessage2(resources.getString(R.string.preferences) + ":\n" + text);
        }
    }

    /**
     * With no TTS controller yet the megaphone counts as hidden, so onOpenRequested and
     * onOpenRequestedWithInfo do nothing until the controller exists.
     */
    private boolean isMegaphoneHidden() {
        if (ttsFabController != null) {
            return !ttsFabController.isMegaphoneVisible();
        }
        return true;
    }

    private void checkNetworkIfNeeded() {
        if (prefs != null && prefs.isAlertOffLine()) {
            NetworkCheck.showOfflineIfNeeded(this, appContext, prefs);
        }
    }

    void saveLastFilePath() {
        // Without a file manager an empty path is stored in place of the current one.
        if (prefs != null) prefs.setLastFileOpenedPath(fileManager != null ? fileManager.getCurrentPath() : "");
    }

    @Override
    protected void onFocusAfterSpanChanged() {
     // Reapplies the current focusAfterSpan value; afterSetContentView calls it once the presenter
     // exists.
     setFocusAfterSpan(focusAfterSpan);
    }

    private void showUpdateDialog() {
        // The activity field is cast to AppCompatActivity, so it must be one for the dialog to
        // show.
        UpdateDialogFragment.showUpdateDialog((androidx.appcompat.app.AppCompatActivity) activity);
    }

    @Override
    protected void onFinishHook() {
      // Stores the reading position through the presenter when the screen finishes; nothing is
      // saved when the presenter has been released.
      if (presenter != null) {
        presenter.saveLastPosition();
      }
    }

    void beforeOnCreateMyActivity() {
        log("beforeOnCreateMyActivity");
        initPrefs();
        initResourceHelper();
    }

    /**
     * When both the exit-alert and start-after-results prefs are on, exiting waits for the update
     * dialog, whose cancel arrives in onUpdateCancelled and only then calls exitScreen; otherwise
     * the screen exits at once.
     */
    void handleExit() {
        if (prefs != null && prefs.isAlertExit() && prefs.isStartAfterResults()) {
            showUpdateDialog();
            return;
        }
        exitScreen();
    }

    private void exitScreen() {
        // With no intent handler the exit request is dropped and the screen stays open.
        if (intentHandler != null) {
            intentHandler.openExplorerAndFinish(0);
        }
    }

    @Override
    public void onUpdateCancelled() {
        exitScreen();
    }

    protected void onReplaceTextSelected() {
    }

    protected void onSaveStub() {
    }

    protected void onInitNotifier() {
    }

    protected void onInitOptionalViews() {
    }

    protected void onInitOptionalListeners() {
    }

    /**
     * Used for a spoken line and for a freshly shown book: the text replaces the panel and the
     * presenter's mode flag is cleared; onFinished sets that flag back to true.
     */
    protected void setTextETAndClickedEtFalse(String text) {
        log("setTextETAndClickedEtFalse");
        showTextInPanel(text);
      if (presenter != null) presenter.setModeFlag(false);

    }

  @Override
  protected void saveTextToCurrentFile() {
    // The result is not used here; the storage check below decides whether the save goes on.
    requestPermissionIfNeeded(0);

    UiUtils.hideKeyboard(activity);
    if (isStorageBlocked()) {
      return;
    }
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }

    // Playback is paused before the presenter starts the save task.
    pauseAll();

    // If this stayed true, saveTextOnPauseIfNeeded would skip the next pause-time save once.
    skipSave = false;

    if (presenter != null) {
      presenter.saveTextWithTask(getFileNameFromSource(), text);
    }
  }

  /**
   * Save text (options menu, and the save buttons of the editor dialogs): the text box is saved
   * as in saveTextToCurrentFile.
   */
  @Override
  public void saveText() {
    saveTextToCurrentFile();
  }

  /**
   * Unlike saveTextToCurrentFile, the new file takes its name from the toolbar title instead of
   * getFileNameFromSource; onTextEditDone also ends here after the name dialog sets that title.
   */
  public void onSaveAsRequested() {
    requestPermissionIfNeeded(0);

    UiUtils.hideKeyboard(activity);
    if (isStorageBlocked()) {
      return;
    }
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }

    pauseAll();

    // Same reset as in saveTextToCurrentFile, so the next pause-time save still happens.
    skipSave = false;

    if (presenter != null) {
      presenter.saveTextAsNewFile(toolbarHelper.getTitle(), text);
    }
  }

  @Override
  protected void onOpenFileSelected() {
    // Each open action stops early while storage access is blocked or the text is too long.
    // Visible info is dealt with before the file list opens.
    if (isStorageBlocked()) {
      return;
    }
    if (checkTextLimit(5)) {
      return;
    }
    // When confirmation is needed the list is not opened here; showActionListDialog takes over.
    if (isExitConfirmationNeeded()) {
      showActionListDialog();
      return;
    }
    openFileList();
  }

  @Override
  protected void onGetContentSelected() {
    // Uses a different text-limit option from onOpenFileSelected.
    if (checkTextLimit(6)) {
      return;
    }
    if (isExitConfirmationNeeded()) {
      showActionPickFileDialog();
      return;
    }
    pickFile();
  }

  @Override
  public void openFileList() {
    // Playback is paused before the explorer opens, as pickFile does before its own request.
    pauseAll();
    if (presenter != null) {
      presenter.openExplorer();
    }
  }

  @Override
  protected boolean handleViewIntent(Activity activity, Intent intent) {
        // The check result is both stored for startAutoPlayIfNeeded and returned to the caller.
        tileRequested = new TileLaunchChecker().shouldOpenFromTile(intent, activity);
        return tileRequested;
  }

  @Override
  protected boolean handleIntent(Activity activity, Intent intent) {
        restartRequested = IntentLauncher.isValidFileIntent(activity, intent);
        return restartRequested;
  }

  @Override
  protected boolean handleShareIntent(Activity activity, Intent intent) {
        finishRequested = IntentLauncher.consumeKillFlag(activity, intent);
        return finishRequested;
  }

  /**
   * The flags are tested in a fixed order, finish, then restart, then tile, and the first true one
   * wins. For example, with finishRequested and restartRequested both true the activity finishes
   * without stopping tasks or forwarding the intent. Only the restart case hands the launch intent
   * on. The result is true exactly when finish() was called.
   */
  private boolean startAutoPlayIfNeeded() {
        if (finishRequested) {
          finish();
          return true;
        }

        if (restartRequested) {
          stopTasks();
          IntentLauncher.openTvPlusFromIntent(activity, intent);

          finish();
          return true;
        }

        if (tileRequested) {
          stopTasks();

          finish();
          return true;
        }
        return false;
  }

  @Override
  protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);
        log("afterSetMyContentView VttvActivity -------");

        // The normal view is set up before the handler and presenter exist, so it cannot depend on
        // them.
        setupUi();

        if (intentHandler != null) {
            intentHandler = null;
        }

        // This activity is passed as the IntentCallback, so onMainLauncher, onSourceReady and
        // onLastFileChanged come back here; mainScreenPref must already be set.
        intentHandler = new IntentHandler(
            activity,
            appContext,
            resourceHelper,
            mainScreenPref,
            this);

        // Must follow the handler creation, since the presenter receives intentHandler.
        createPresenter();

        if (presenter != null) {
            // The presenter gets both the saved state and the launch intent, so it can restore a
            // previous session or load what the intent asks for.
            presenter.start(savedInstanceState, intent);
        }

        onFocusAfterSpanChanged();

        checkNetworkIfNeeded();
    }

  void createPresenter() {
    if (presenter != null) {
      presenter = null;
    }

    // The presenter receives a playback presenter from createPlaybackPresenter and this activity
    // as its BookView, which is how the status, page and line callbacks below are reached.
    presenter = new ReaderPresenter(
                activity, appContext, resources, resourceHelper,
                prefs, fileManager, intentHandler, createPlaybackPresenter(), this);


    }

    protected void releasePresenter() {
      if (presenter != null) {
        // The presenter is told to clean up before the reference is dropped.
        presenter.onDestroyPresenter();
      }
      presenter = null;
    }

    @Override
    public void handleRequest(ReadRequest readRequest) {
      if (fileManager != null) {
        fileManager.showFileList(readRequest);
      }
    }

    @Override
    protected void onCurrentActivity(Activity activity) {
        stopTasks();
        VttvActivity.launchNewTask(activity);
        finish();
    }

    protected boolean isFromNotification() {
        return intentHandler != null && intentHandler.isFromNotification();
    }

    /**
     * The new intent goes only to intentHandler; the intent field that afterSetContentView and
     * startAutoPlayIfNeeded read is not changed here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intentHandler != null) {
          intentHandler.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 39 with RESULT_OK reaches the handler; other results are left to the
        // base class.
        if (requestCode == 39 && resultCode == Activity.RESULT_OK) {
            if (intentHandler != null) {
              intentHandler.updateIntent(data);
            }
        }
    }

    /**
     * A document opened in the SAF panel is loaded as a get-content result is.
     */
    @Override
    public void onIntentPicked(Intent data) {
        if (intentHandler != null) {
            intentHandler.updateIntent(data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // True is returned whatever the base returned, so the menu is always shown, with every
        // item made visible.
        super.onCreateOptionsMenu(menu);
        setInfoTitle(R.string.info_n_main_n_screen);
        showAllMenuItems();
        return true;
    }

    @Override
    protected void onMenuInfoSelected() {
        // The text is four resource strings: the explanation on its own line, the keyboard name
        // and its symbols on one line, then the keyboard explanation, each line ending in a line
        // break.
        showTextTitled(R.string.info_main_screen,
                resources.getString(R.string.info_main_screen_explanation) + "\n"
                + resources.getString(R.string.small_keyboard) + " "
                + resources.getString(R.string.symbols_small_keyboard) + "\n"
                + resources.getString(R.string.small_keyboard_explanation) + "\n");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The presenter writes its state before the base class saves; an exception is logged so it
        // cannot stop the base save.
        if (presenter != null) {
            try {
                presenter.saveState(outState);
            } catch (Exception e) {
                logError("ko " + e);
            }
        }
        super.onSaveInstanceState(outState);
    }

  /**
   * Needs non-empty text and a visible megaphone; either failing leaves the drawer open and does
   * nothing. selectionPlayPause leads here.
   */
  public void onOpenRequested() {
    String text = getText();
    if (isTextNullOrEmpty(text)) {
      return;
    }

    if (isMegaphoneHidden()) {
      return;
    }
    closeDrawer();
    if (presenter != null) {
      presenter.onOpenFinished(text);
    }
  }

  public void onOpenRequestedWithInfo() {
    String text = getText();
    if (isTextNullOrEmpty(text)) {
      return;
    }

    if (isMegaphoneHidden()) {
      return;
    }
    closeDrawer();
    // The only difference from onOpenRequested: the speech info is shown before the presenter is
    // told.
    showSpeechInfo();
    if (presenter != null) {
      presenter.onOpenFinished(text);
    }
  }

    private void saveTextOnPauseNow() {
        logEvent("saveTextOnPauseNoTaskPresenter");
        // Any exception is logged and swallowed so the pause or audio-focus loss that triggered
        // the save goes on.
        try {
          if (presenter != null) {
            presenter.saveTextOnPause(getFileNameFromSource(), getText());
          }
        } catch (Exception e) {
            logError("ko saveTextOnPause" + e);
        }
    }

  /**
   * A loss of audio focus (audio manager help preference) saves the text as a pause does.
   */
  @Override
  protected void onAudioFocusLost() {
    saveTextOnPauseNow();
  }

  @Override
  protected void onPause() {
    // The base pause runs first; the text save follows.
    super.onPause();
    saveTextOnPauseIfNeeded();
  }

    void refreshTtsState() {
      if (ttsFabController != null) {
        ttsFabController.refreshTtsState();
      }
    }

    void setupUi() {
        setUiNormal();
    }

  public boolean hasActiveBook() {
    return presenter != null && presenter.hasActiveBook();
  }

  /**
   * The skip flag set by onSaveAndFinish is consumed by the first pause after it. Example:
   * onSaveAndFinish sets it, saves and calls finish; the following onPause clears it and returns,
   * so the text is saved once. Otherwise a save happens only when keepScreenOn and the
   * save-on-pause pref are both on.
   */
  void saveTextOnPauseIfNeeded() {
        if (skipSave) {
            skipSave = false;
            return;
        }
        if (keepScreenOn && prefs != null && prefs.isSaveOnPause()) {
            saveTextOnPauseNow();
        }
    }

  public void setLayout(int layout) {
  }

    public static void startWithPath(Activity activity, String textPath) {
        Intent intent = new Intent(activity, VttvActivity.class);
        // With CLEAR_TOP, activities above an existing instance in its task are closed; NEW_TASK
        // allows the start from any caller. The path travels in the named extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_ABSOLUTE_PATH_SELECTED", textPath);
        ShareIntents.sendIntent(activity, intent);
    }

    @Override
    public void showSearchBar() {
      // Only clears the TTS queue; no search bar is shown by this screen.
      if (ttsFabController != null) {
        ttsFabController.clearTtsQueue();
      }
    }

    /**
     * Mirrors showLoading with the same condition, so it only undoes what that method
     * turned on.
     */
    @Override
    public void hideProgress() {
        log("stopScreenOnIfPrefScreenOnWhileLoadingFile");
        if (!keepScreenOn && prefs != null && prefs.isMuteSound()) {
            clearKeepScreenOn();
        }
        // The loading status shown when the file was chosen ends here too.
        showStatus("", false);
    }

    /**
     * Acts only when the user has not already turned keep-screen-on on and the mute-sound pref is
     * set. So hideProgress never clears a screen-on state the user chose.
     */
    @Override
    public void showLoading() {
        log("startScreenOnIfPrefScreenOnWhileLoadingFile");
        if (!keepScreenOn && prefs != null && prefs.isMuteSound()) {
            keepScreenOn();
        }
    }

    @Override
    public boolean isSpeaking() {
        // Reported through the controller's megaphone-only state; false when there is no
        // controller.
        return ttsFabController != null && ttsFabController.isMegaphoneOnly();
    }

    public void applyPrefs(boolean keepOptions) {
      if (presenter != null) {
        presenter.applyPrefs(keepOptions);
      }
    }

  public void refreshUi() {
  }

  public void updateUi() {
  }

  public void onViewsReady() {
  }

  /**
   * Presenter tasks are destroyed before the base session stops.
   */
  @Override
  public void stopSession() {
    if (presenter != null) {
      presenter.destroyTasks();
    }
    super.stopSession();
  }

  /**
   * Used before finishing in startAutoPlayIfNeeded and onCurrentActivity: all playback stops, then
   * the presenter's tasks end.
   */
  public void stopTasks() {
    stopAll();
    if (presenter != null) {
      presenter.destroyTasks();
    }
  }

  @Override
  public void openFile(File file) {
  }

  @Override
  public void pickFile() {
    pauseAll();
    if (presenter != null) {
      presenter.openSystemSettings();
    }
  }

  @Override
  public void onAudioPath(String s) {
    if (presenter != null) {
      presenter.openFilePath(s);
    }
  }

  @Override
  public void onOpenFile(String s) {
    if (presenter != null) {
      presenter.onSearchQuery(s);
    }
  }

  /**
   * The end of a spoken line (its number is the title) moves the reader to the next line.
   */
  @Override
  public void showTitle(String title) {
    if (presenter != null) {
      presenter.setBookTitle(title);
    }
  }

  public void onFileLoaded(Book book) {
  }

  public void onAudioReady() {
    if (presenter != null) {
      presenter.onPlayStart();
    }
  }

  /**
   * Restores the default toolbar title, the same step clearFileInfo takes.
   */
  @Override
  public void hideProgressDialog() {
    setToolbarTitleRes(getToolbarTitleResId());
  }

  /**
   * The title and message are handed to the TTS controller as options; nothing is shown directly.
   */
  @Override
  public void showText(String title, String message) {
    if (ttsFabController != null) {
      ttsFabController.applyTtsOptions(title, message);
    }
  }

  public void setTtsSpeechRate(int speechRate) {
    if (ttsFabController != null) {
      ttsFabController.setTtsSpeechRate(speechRate);
    }
  }

  public void setTtsDelay(int delay) {
    // TtsFabController has no delay setting; nothing calls this method.
  }

  /**
   * Hands the file to the TTS controller under the given name.
   */
  @Override
  public void shareFile(File file, String fileName) {
    if (ttsFabController != null) {
      ttsFabController.saveTtsFile(file, fileName);
    }
  }

  @Override
  public void showSpokenLine(String text, int lineIndex) {
    setTextETAndClickedEtFalse(text);
  }

  @Override
  public void onFinished() {
    // Counterpart of setTextETAndClickedEtFalse, which clears the same flag.
    if (presenter != null) presenter.setModeFlag(true);
  }

  /**
   * Empty text ends the request with no prompt, whereas onCopyTextRequested goes through
   * checkTextNotEmpty; both then close the drawer and hand the text to the same presenter call.
   */
  public void onCopyRequested() {
    String text = getText();
    if (isTextNullOrEmpty(text)) {
      return;
    }
    closeDrawer();
    if (presenter != null) {
      presenter.onCopyFinished(text);
    }
  }

  @Override
  public void onCopyTextRequested() {
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }
    closeDrawer();
    if (presenter != null) {
      presenter.onCopyFinished(text);
    }
  }

  /**
   * textSizeChoice starts at the checked size and changes when a list item is clicked. OK stores
   * it and refreshes. Cancel refreshes without storing, so the saved size is unchanged.
   */
  @Override
  public void onTextSizeRequested() {
    if (activity == null) return;

    String[] items = activity.getResources().getStringArray(R.array.text_size_results_pref_entries);
    // Without prefs the dialog starts on index 0.
    int initialSelection = prefs != null ? prefs.getTextSizeResultsIndex() : 0;
    textSizeChoice = initialSelection;

    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);

    builder.setTitle(R.string.text_size);
    builder.setIcon(android.R.drawable.ic_menu_preferences);

    builder.setSingleChoiceItems(items, initialSelection, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int i) {
        UiUtils.logDebug(tag, "item " + i);
        textSizeChoice = i;
      }
    });

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        UiUtils.logDebug(tag, "which " + which);
        // The choice is stored only here; the cancel button refreshes without storing.
        if (prefs != null) prefs.setTextSizeResults(textSizeChoice);
        onTextSizeChanged();
        dialog.dismiss();
      }
    });

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        onTextSizeChanged();
        dialog.dismiss();
      }
    });

    androidx.appcompat.app.AlertDialog alert = builder.create();
    alert.show();
    DialogLayouts.setFullWidth(alert);
  }

  @Override
  public void showBookPlay(Book book) {
    log("displayBookOnUi");
    // A null book clears the panel instead of failing.
    setTextETAndClickedEtFalse(book != null ? book.getFullText() : "");
  }

  public void onPrefsCheck() {
    // Exit goes through handleExit, which may show the update dialog first.
    handleExit();
  }

  @Override
  public void onSendText(String text) {
    showTextInPanel(text);
  }

  public void onTtsStopRequested() {
    if (presenter != null) {
      presenter.onTtsStop();
    }
  }

    @Override
  public void onUriSelected(Uri uri, String s, String s1) {
        if (presenter != null) {
          presenter.onUriSelected(uri, s, s1);
        }
    }

  /**
   * The keyboard is hidden and the permission request started before the file manager shows the
   * details; the request result is not used.
   */
  protected void onShowFileDetails() {
    UiUtils.hideKeyboard(activity);
    requestPermissionIfNeeded(0);
    if (fileManager != null) {
      fileManager.showFileDetails();
    }
  }

  /**
   * A tap on the toolbar title opens the details sheet of the open file.
   */
  @Override
  protected void onTitleClickAction() {
    onShowFileDetails();
  }

  /**
   * "Save and exit" of the details sheet.
   */
  @Override
  protected void onSaveAndExit() {
    onSaveAndFinish();
  }

  /**
   * The name dialog of "save text as" ends here; a name given there is already the title.
   */
  @Override
  public void onTextEditDone() {
    onSaveAsRequested();
  }

  @Override
  protected void onSaveVoiceSelected() {
    // Storage block and empty text each stop the request before playback is paused.
    if (isStorageBlocked()) {
      return;
    }
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }
    pauseAll();
    if (presenter != null) {
      presenter.showFileSaved(getFileNameFromSource(), text);
    }
  }

  @Override
  protected void onShareVoiceSelected() {
    // Same guards and pause as onSaveVoiceSelected; the presenter shares under the source file
    // name.
    if (isStorageBlocked()) {
      return;
    }
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }
    pauseAll();
    if (presenter != null) {
      presenter.shareText(getFileNameFromSource(), text);
    }
  }

  @Override
  protected void onShareTextSelected() {
    // Unlike onSpeakSelected, playback is not paused before the presenter is told to speak.
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }
    if (presenter != null) {
      presenter.speakText(text);
    }
  }

  protected void onSpeakSelected() {
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }
    pauseAll();
    if (presenter != null) {
      presenter.speakText(text);
    }
  }

  /**
   * The new file takes its name from getFileNameFromSource, whereas onSaveAsRequested uses the
   * toolbar title; no storage check is made here.
   */
  @Override
  protected void onExportSelected() {
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }
    pauseAll();
    if (presenter != null) {
      presenter.saveTextAsNewFile(getFileNameFromSource(), text);
    }
  }

  /**
   * No empty-text check here; callers such as onOpenWebSelected make it first.
   */
  protected void onSendTextSelected() {
    pauseAll();
    if (presenter != null) {
      presenter.sendTextToTask(getText());
    }
  }

  public void onShareRequested() {
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }
    // Goes straight to the system share sheet, not through the presenter.
    ShareIntents.shareText(activity, text);
  }

  /**
   * Both line moves share the same steps: stop on empty text, refresh the TTS state, hide the
   * keyboard, then ask the presenter to move.
   */
  @Override
  public void onNextLine() {
    if (checkTextNotEmpty(getText())) {
      return;
    }
    refreshTtsState();
    UiUtils.hideKeyboard(activity);

    if (presenter != null) {
      presenter.nextLine();
    }
  }

  @Override
  public void onPreviousLine() {
    if (checkTextNotEmpty(getText())) {
      return;
    }
    refreshTtsState();
    UiUtils.hideKeyboard(activity);

    if (presenter != null) {
      presenter.previousLine();
    }
  }

  @Override
  public void onFirstLine() {
    // Goes through onSeekStopped with 0, so it gets the same empty-text and keyboard handling as a
    // seek.
    refreshTtsState();
    onSeekStopped(0);
  }

  /**
   * Acts only when the stored keep-screen-on pref is on (the pref, not the keepScreenOn field);
   * otherwise nothing happens, not even a message.
   */
  public void onAddBookmark() {
    if (prefs != null && prefs.isKeepScreenOn()) {
      refreshPanel();
      if (presenter != null) {
        presenter.onAddBookmark();
      }
      showMessageRes(R.string.cursor_end_title);
    }
  }

  @Override
  public void onOpenFromNotification() {
    if (presenter != null) {
      presenter.checkLastFileOpened();
    }
  }

  public void onSaveAndFinish() {
    // The flag is set before finish() so the pause that follows does not save a second time.
    skipSave = true;
    saveCurrent();
    finish();
  }

  @Override
  public void saveCurrent() {
    if (presenter != null) {
      // Saves without a task; also reached from onLoadAction and onSaveAndFinish.
      presenter.saveTextWithoutTask(getFileNameFromSource(), getText());
    }
  }

  /**
   * Toggles play/pause on the controller; onMarginChanged also uses it to read the panel text when
   * no book is ready.
   */
  public void onPlaybackEnded() {
    if (ttsFabController != null) {
      ttsFabController.onClickPlayPauseTts();
    }
  }

  public void onTtsInitialized() {
    if (presenter != null) {
      presenter.onTtsResume();
    }
  }

  public void onPlay() {
  }

  public void onStartVoiceInput() {
  }

  public void onStopListening() {
  }

  /**
   * After the empty-text check, the mic is released and the TTS state refreshed before the
   * presenter handles the query; displayMessage follows the same steps.
   */
  @Override
  public void searchNext() {
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }
    if (micController != null) {
      micController.release();
    }
    if (ttsFabController != null) {
      ttsFabController.refreshTtsState();
    }
    if (presenter != null) {
      presenter.handleQuery(text);
    }
  }

  @Override
  public void onSeekStopped(int line) {
    if (checkTextNotEmpty(getText())) {
      return;
    }
    UiUtils.hideKeyboard(activity);
    if (presenter != null) {
      // The seek position is passed on unchanged to the presenter, so onFirstLine ends up passing
      // 0.
      presenter.setTextSize(line);
    }
  }

  @Override
  public void onChoiceSelected(int choice, String bookTitle) {
    if (micController != null) {
      // Only the title goes to the mic controller's spinner.
      micController.onSpinnerSelected(bookTitle);
    }
  }

  public void onStopSpeaking() {
    if (presenter != null) {
      presenter.onTtsStop();
    }
  }

  protected void onStopPresenter() {
    if (presenter != null) {
      presenter.onStop();
    }
  }

  public void reloadFile() {
    if (presenter != null) {
      presenter.checkLastFileOpened();
    }
  }

  /**
   * When a TTS controller exists and refuses play-on-long-click, the request stops; with no
   * controller that check is skipped. The playOnLongClick field must then be on. With a book
   * ready, reading is cancelled and the position becomes the language index, for example position
   * 2 gives setLanguageIndex(2); with no book, non-empty panel text is read through
   * onPlaybackEnded.
   */
  @Override
  public void onMarginChanged(int position) {
    if (ttsFabController != null) {
      boolean check = ttsFabController.checkPlayOnLongClick();
      if (!check) {
        return;
      }
    }

    if (playOnLongClick) {
      if (presenter != null) {
        if (presenter.isBookReady()) {
          refreshTtsState();

          if (ttsFabController != null) {
            ttsFabController.cancelTts();
          }
          presenter.setLanguageIndex(position);

        } else {// no book ready: play the text in the panel

          String text = getText();
          if (!isTextNullOrEmpty(text)) {
            onPlaybackEnded();
          }
        }
      }

    }
  }

  @Override
  protected void displayMessage(String message) {
    String text = getText();
    if (checkTextNotEmpty(text)) {
      return;
    }
    if (micController != null) {
      micController.release();
    }
    if (ttsFabController != null) {
      ttsFabController.refreshTtsState();
    }
    if (presenter != null) {
      // The message and the panel text go together to the presenter.
      presenter.onQuerySubmitted(message, text);
    }
  }

  /**
   * True when the storage permission is missing and its request was started, so the caller stops.
   * As in FileActivity, only storage "0" needs the permission; the app's own folder never asks.
   */
  private boolean requestPermissionIfNeeded(int requestCode) {
    return "0".equals(storageIndex) && permissionHelper != null && permissionHelper.explainStorage();
  }

  @Override
  protected boolean showHomeButton() {
    // This screen has no home button in the toolbar.
    return false;
  }

  @Override
  protected boolean isTtsReadyFlag() {
    // Also backs isLineSpeechEnabled; false without a controller.
    return ttsFabController != null && ttsFabController.isTtsEngineReady();
  }

  /**
   * The text box, lines bar and file name are already cleared by the caller; the loaded book goes
   * with them.
   */
  @Override
  protected void onReleaseAction() {
    if (presenter != null) {
      presenter.destroyTasks();
    }
  }

  /**
   * This screen has no notifier of its own (onInitNotifier is empty).
   */
  @Override
  protected void releaseNotifier() {
  }

  @Override
  protected void showFileListAfterPrefs() {
    // Reapplies prefs with keepOptions false.
    applyPrefs(false);
  }

  /**
   * Action 5 of the editor dialogs: the file list.
   */
  @Override
  public void onPlayPauseAction() {
    openFileList();
  }

  /**
   * Action 6 of the editor dialogs: open a file through the system picker.
   */
  @Override
  public void onSecondaryAction() {
    pickFile();
  }

  @Override
  public void onLoadAction() {
    // The load action here saves the current text.
    saveCurrent();
  }

  @Override
  protected void onAddToCalendar() {
    closeDrawer();
    // The drawer closes and the presenter receives the text box content.
    if (presenter != null) {
      presenter.addReminderNow(getText());
    }
  }

  /**
   * Reads the web page whose address is in the text box; other text gets a prompt and stays.
   */
  @Override
  protected void onOpenWebSelected() {
    String url = getText();
    if (checkTextNotEmpty(url)) {
      return;
    }
    onSendTextSelected();
  }

  @Override
  protected void onPrintSelected() {
    closeDrawer();
    // The text box content becomes the presenter's search query.
    if (presenter != null) {
      presenter.setSearchQuery(getText());
    }
  }

  /**
   * Editing a book, saving a PDF as text and saving the edited text belong to TV+ (TvPlusActivity
   * overrides them); this screen hides those menu items.
   */
  @Override
  protected void onEditSelected() {
  }

  @Override
  protected void onSavePdfAsTxtSelected() {
  }

  @Override
  protected void onSaveTextEditedSelected() {
  }

  @Override
  protected void onSafChanged(boolean isChecked) {
    // Stores the new SAF state; isSafChecked reads it back from prefs.
    setSafEnabled(isChecked);
  }

  /**
   * The SAF item shows the stored choice, which also opens the panel at start.
   */
  @Override
  protected boolean isSafChecked() {
    return prefs != null && prefs.isSafVisible();
  }

  // IntentHandler.IntentCallback

  /**
   * A launcher start goes through the main-screen pref: another preferred screen is opened in place
   * of this one, this one stays otherwise (onSourceReady).
   */
  @Override
  public void onMainLauncher() {
    if (intentHandler != null) {
      // The handler's loading is cancelled and no file is loaded by this callback.
      intentHandler.cancelLoading();
    }
  }

  /**
   * This screen is the preferred main screen: the last file is reopened when its preference is on,
   * and the first start after an update shows the update notice.
   */
  @Override
  public void onSourceReady() {
    if (presenter != null) {
      presenter.checkLastFileOpened();
    }
    // The update notice needs both a pending version update and the update-alert pref.
    if (prefs != null && prefs.shouldRunVersionUpdate() && prefs.isAlertUpdateVersion()) {
      showUpdateDialog();
    }
  }

  @Override
  public void onLastFileChanged(boolean isLastFile) {
    // A false value leaves the current content as it is.
    if (isLastFile && presenter != null) {
      presenter.checkLastFileOpened();
    }
  }

  // BaseTextPresenter.BookView

  @Override
  public void refreshView() {
    refreshPanel();
  }

  @Override
  public void showFileName(String name) {
    onNameChanged(name);
  }

  @Override
  public void resetContent() {
    showTextInPanel("");
  }

  @Override
  public void resetView() {
    setupUi();
  }

  @Override
  public void onLoadFailed() {
    // The toolbar goes back to the default title before the error message shows.
    clearFileInfo();
    showMessageRes(R.string.error);
  }

  @Override
  public void selectionSkipForward() {
    onNextLine();
  }

  @Override
  public void selectionPlayPause() {
    onOpenRequested();
  }

  @Override
  public void selectionScroll(int direction) {
    // Negative directions move back; zero and positive move forward, so direction 0 acts like skip
    // forward.
    if (direction < 0) {
      onPreviousLine();
    } else {
      onNextLine();
    }
  }

  @Override
  public void updateToolbar() {
    hideProgressDialog();
  }

  @Override
  public void updateMenu() {
    // The presenter's menu refresh collapses the search.
    onSearchCollapsed();
  }

  @Override
  public void beforeFinish() {
    beforeFinishActivity();
  }

  @Override
  public void clearFileInfo() {
    setToolbarTitleRes(getToolbarTitleResId());
  }

  /**
   * The status shows in the message banner; an empty status hides it.
   */
  @Override
  public void showStatus(String msg, boolean scrollToTop) {
    showMessageFlag(msg, !isTextNullOrEmpty(msg));
  }

  @Override
  public void showStatus(int messageRes, boolean scrollToTop) {
    // Without resources the id resolves to an empty string, which hides the banner.
    showStatus(resources != null ? resources.getString(messageRes) : "", scrollToTop);
  }

  @Override
  public void showStatusText(String text) {
    showStatus(text, false);
  }

  @Override
  public void showProgressText(String details) {
    // The progress message is shown with its flag set to true.
    setProgressMessage(details, true);
  }

  @Override
  public void showMessage(int resId) {
    showMessageRes(resId);
  }

  @Override
  public void showMessage(int errorResId, String toastText) {
    showTextTitled(errorResId, toastText);
  }

  @Override
  public void clearSelection() {
    // Collapses any selection to a caret at its end; for example a selection from 4 to 10 becomes
    // a caret at 10.
    android.widget.EditText editText = getEditText();
    if (editText != null) {
      editText.setSelection(editText.getSelectionEnd());
    }
  }

  @Override
  public void notifySaveFailure() {
    showMessageRes(R.string.error_file_save);
  }

  // LinesController.LinesListener, PageController.PageListener

  /**
   * Reading stops while the user drags a seek bar, so it restarts from the chosen position.
   */
  @Override
  public void onSeekBarTouchStart() {
    if (ttsFabController != null) {
      ttsFabController.pauseTtsEngine();
    }
  }

  // TtsFabController.TtsUiListener

  @Override
  public void playTts() {
    if (presenter != null) {
      presenter.onTtsResume();
    }
  }

  @Override
  public void playTtsNoCdt() {
    // The three play variants below all end in the same presenter resume.
    playTts();
  }

  @Override
  public void playTtsNoCdt2() {
    playTts();
  }

  @Override
  public void playTtsNoToast() {
    playTts();
  }

  @Override
  public void onTtsStopped() {
    onStopSpeaking();
  }

  /**
   * A tap while reading stops it; otherwise reading starts, with the countdown the preference
   * sets.
   */
  @Override
  public void onClickMegaphone() {
    if (ttsFabController != null) {
      if (ttsFabController.isReading()) {
        ttsFabController.resetTtsUi();
        return;
      }
      // Pending utterances are cleared before the presenter toggles playback.
      ttsFabController.clearTtsQueue();
    }
    if (presenter != null) {
      presenter.onPlayPause();
    }
  }

  @Override
  public void onClickPlayPauseMicDown() {
    // Same as a megaphone tap.
    onClickMegaphone();
  }

  @Override
  public void showCount(int value) {
    // The value is passed on as a message resource id.
    showMessageRes(value);
  }

  @Override
  public void updateText(String text) {
    // The countdown text goes to the status banner; an empty text hides it.
    showStatus(text, false);
  }

  /**
   * The countdown reached zero: the status it showed is cleared, reading stops and the screen is
   * left as on finishing.
   */
  @Override
  public void onTtsDone() {
    showStatus("", false);
    stopReading();
    onExitToMainScreen();
  }

  @Override
  public void showStartButton() {
    // Only the TTS state is refreshed; no button is shown here.
    refreshTtsState();
  }

  @Override
  public void onPitchChanged(int value) {
    if (ttsFabController != null) {
      // Without a controller the pitch change is dropped.
      ttsFabController.setTtsPitch(value);
    }
  }

  @Override
  public void onSpeechRateChanged(int value) {
    // Goes through setTtsSpeechRate, which is null-guarded.
    setTtsSpeechRate(value);
  }

  @Override
  public void onStartTrackingSeekBar() {
    onSeekBarTouchStart();
  }

  // PlaybackPresenter.PlaybackView

  @Override
  public boolean isLineSpeechEnabled() {
    return isTtsReadyFlag();
  }

  @Override
  public void onQueryNotFound() {
    showMessageRes(R.string.no_results);
  }

  @Override
  public void showPageCount(int pageCount, int lineCount) {
    // Only lineCount is used, as the maximum of the lines bar.
    if (linesPanel != null) {
      linesPanel.setMaxLines(lineCount);
    }
  }

  @Override
  public void onEndOfBook() {
    // The end message is shown before reading stops.
    showMessageRes(R.string.end);
    stopReading();
  }

  /**
   * Shows the load error that the playback presenter reports.
   */
  @Override
  public void showPath(String path) {
    showMessage2(path);
  }

  /**
   * The lines bar follows showLinePosition; this screen has nothing else to update.
   */
  @Override
  public void onLineChanged() {
  }

  /**
   * This screen has no pages (TvPlusActivity overrides it).
   */
  @Override
  public void onPageChanged() {
  }

  @Override
  public void speakLineAt(String text, int lineIndex) {
    // the line goes to the speech engine, its number as the utterance id
    setSpeechText(text, lineIndex);
  }

  @Override
  public void showLineNumber(int lineNumber) {
    // Shows the lines label, a space and the number, and passes the number as position; lineNumber
    // 12 shows the label followed by " 12". Without resources the label is empty, so the text
    // starts with the space.
    if (linesPanel != null) {
      String lines = resources != null ? resources.getString(R.string.lines) : "";
      linesPanel.setContent(lines + " " + lineNumber, lineNumber);
    }
  }

  /**
   * The spoken line is highlighted through the text box spans; pages are TvPlusActivity's.
   */
  @Override
  public void highlightLine(int pageIndex) {
  }

  @Override
  public void highlightPage(int pageCount) {
  }

  @Override
  public void showSelectionStart(String line) {
    showMessage2(line);
  }

  @Override
  public void showPage(Page page) {
    // A null page leaves the panel unchanged.
    if (page != null) {
      showTextInPanel(page.getText());
    }
  }

  // EditorDialogs.EditorListener (TvPlusActivity overrides the page and edit ones)

  @Override
  public void goToNextPage() {
    // Page moves map to line moves on this screen.
    onNextLine();
  }

  @Override
  public void goToPreviousPage() {
    onPreviousLine();
  }

  /**
   * "Play from start" of the end-of-text dialog.
   */
  @Override
  public void endSession() {
    // Restarts from the first line through onFirstLine.
    onFirstLine();
  }

  /**
   * This screen has no edit mode: back to the normal view.
   */
  @Override
  public void exitEditor() {
    // Goes back to the normal view through setupUi.
    setupUi();
  }

  // BaseTextPresenter.BookView, members the presenters added

  /**
   * The search in the text reached its end.
   */
  @Override
  public void onSearchFinished() {
    // Shown as the no-results message, like a query that found nothing.
    onQueryNotFound();
  }

  /**
   * A document other than plain text is about to load, which takes a while.
   */
  @Override
  public void showSaveDialog() {
    // Without resources the progress text is empty.
    showProgressText(resources != null ? resources.getString(R.string.please_be_patient) : "");
  }

  /**
   * A PDF was requested; only TvPlusActivity shows PDF pages.
   */
  @Override
  public void onPdfLoadRequested() {
  }
}
