/*
 * Shows an opened book either as one text in the base text box or as pages in a
 * BookPagerController, and switches between a reading mode and an edit mode. Two flags, editMode
 * and pagerMode, pick the route for each action; editMode is tested first, so edit mode always
 * uses the text box. Most actions go to the TxtReaderPresenter built in createPresenter. The
 * presenter calls back through showBook, showSpokenLine and onPageLoaded, which send content to
 * the pager or the text box. A PageController page bar tracks the current page and page count, and
 * a PdfViewController renders pages and follows the activity lifecycle.
 */
package com.valrelin.vttvfullpro.vttv.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.navigation.PageController;
import com.valrelin.vttvfullpro.vttv.ui.pager.BookPagerController;

import app.pdf.view.render.PdfViewController;
import app.preferences.DialogLayouts;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import app.reader.model.Book;
import app.reader.model.Page;
import app.reader.model.ReadRequest;
import app.reader.presenter.TxtReaderPresenter;

public class TvPlusActivity extends VttvActivity
        implements PageController.PageListener, BookPagerController.PageChangeListener, PdfViewController.ViewCallback {
	
	/**
	 * Used by the static starters; instance methods log with the base's tag field instead.
	 */
	private static final String TAG = TvPlusActivity.class.getSimpleName();
	/**
	 * Filled in bindMenuItems and null until the menu is bound, so every use of these items checks
	 * for null first.
	 */
	private MenuItem editItem;
	private MenuItem savePdfAsTxtItem;
	private MenuItem saveTextEditedItem;
	private MenuItem saveInSameFileItem;
	private MenuItem joinLinesSubMenuItem;
	private MenuItem juntandoLineasTxtItem;
	private MenuItem juntandoLineasPdfHtmlEpubItem;
	private MenuItem etOrPagerItem;
	
	/**
	 * Both are created in initControllers, which runs from setupDrawerHelpers; until then they are
	 * null and most callers skip them.
	 */
	private PageController pageController;
	private BookPagerController pagerController;

	/**
	 * Stays null below API 21 and until a PDF load is requested; destroyPdfRenderer sets it back
	 * to null, so later render, resume and pause calls do nothing.
	 */
	private PdfViewController pdfController = null;

    /**
     * True from a successful onEditSelected until exitEditor; while set it overrides pagerMode in
     * text routing, so getText and showTextInPanel use the text box.
     */
    private boolean editMode = false;
    /**
     * Mirrors prefs.isPagerOrEt(); it is reloaded in setUiBook and written back to prefs in
     * showDeleteResult.
     */
    private boolean pagerMode = false;


	/**
	 * The path travels as extra "PARAM_ABSOLUTE_PATH_SELECTED"; NEW_TASK with CLEAR_TOP removes
	 * activities stacked above an existing instance in its task.
	 */
	public static void startWithPath(Activity context, String paramAbsolutePathSelected) {
		UiUtils.logDebug(TAG, "makeIntentPathSelected");
		Intent intent = new Intent(context, TvPlusActivity.class);
        intent.putExtra("PARAM_ABSOLUTE_PATH_SELECTED", paramAbsolutePathSelected);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ShareIntents.sendIntent(context, intent);
	}

	/**
	 * Same as the one-path starter, plus the boolean extra "PARAM_IS_LAST_FILE".
	 */
	public static void startWithPath(Activity context, String paramAbsolutePathSelected, boolean updateIsLastFile) {
		UiUtils.logDebug(TAG, "makeIntentPathSelectedAndLastFile");
		Intent intent = new Intent(context, TvPlusActivity.class);
        intent.putExtra("PARAM_ABSOLUTE_PATH_SELECTED", paramAbsolutePathSelected);
        intent.putExtra("PARAM_IS_LAST_FILE", updateIsLastFile);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ShareIntents.sendIntent(context, intent);
	}

	/**
	 * Adds "PARAM_IS_FROM_EXPLORER" as well; setting the flags before the extras changes nothing.
	 */
	public static void startWithPath(Activity context, String paramAbsolutePathSelected, boolean updateIsLastFile, boolean paramIsFromExplorer) {
		UiUtils.logDebug(TAG, "makeIntentPathSelectedIsLastFileOpened");
		Intent intent = new Intent(context, TvPlusActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PARAM_ABSOLUTE_PATH_SELECTED", paramAbsolutePathSelected);
        intent.putExtra("PARAM_IS_LAST_FILE", updateIsLastFile);
        intent.putExtra("PARAM_IS_FROM_EXPLORER", paramIsFromExplorer);
        ShareIntents.sendIntent(context, intent);
	}

	/**
	 * Runs from onPdfLoadRequested and builds a new controller from the current file each time;
	 * without a fileManager the read request is null.
	 */
	private void setPdf() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ReadRequest readRequest = fileManager != null ? new ReadRequest(fileManager.getCurrentFile()) : null;

            // These -1 values are passed on as they are when no themeHelper exists.
            int colorAccent = -1;
            int colorPrimary = -1;
            if (themeHelper != null) {
                colorAccent = themeHelper.getAccentColor(appContext, darkTheme);
                colorPrimary = themeHelper.getPrimaryColor(appContext, darkTheme);
            }

			pdfController = new PdfViewController(activity, appContext, colorPrimary, colorAccent, readRequest, this);
		}
	}

	private void renderPdfPage(int currentPage) {
		if (pdfController != null)
			pdfController.renderPage(currentPage);
	}

	private void setMaxProgress(int pages) {
		if (pageController != null)
            pageController.setMaxProgress(pages);
	}

	private void setPageProgress(int page) {
		if (pageController != null)
            pageController.setProgress(page);
	}

	// Shows a hint and reports true when there is no text to work on
	private boolean showOpenFileIfEmpty(String text) {
		if (isTextNullOrEmpty(text)) {
			showMessageRes(R.string.please_open_file);
			return true;
		}
		return false;
	}

	/**
	 * The positive button saves only the text getText returns (the current pager page in pager
	 * mode), and the negative button saves the book's full text. Both pause playback before
	 * presenter.showFileSaved. The dialog closes only after a save, so an early return leaves it
	 * open.
	 */
	private void showSaveVoiceDialog() {
		if (activity == null) {
			return;
		}

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setTitle(R.string.save_voice);
		builder.setMessage(R.string.would_you_like_to_save_as_audio_text_in_view_or_full_text)
               .setPositiveButton(R.string.text_in_view, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String text = getText();
						// When checkTextNotEmpty reports true the handler returns without saving.
						if(checkTextNotEmpty(text)){
							return;
						}
						pauseAll();
						if (presenter != null) {
							presenter.showFileSaved(getFileNameFromSource(), text);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.full_text,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
			Book book = null;
			if (presenter != null) {
				book = presenter.getCurrentBook();
			}
			if (book == null) {
                showMessageRes(R.string.book_is_empty);
				return;
			}
			pauseAll();
			if (presenter != null) {
				presenter.showFileSaved(getFileNameFromSource(), book.getFullText());
			}
			dialog.dismiss();
			}
        });
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			}
        });
		
		androidx.appcompat.app.AlertDialog dialog = builder.create();
		if (dialog != null) dialog.show();

        // Widening happens after show; any exception is only logged, so the dialog stays at its
        // default width.
        try {
            DialogLayouts.setFullWidth(dialog);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }

	/**
	 * Called at the end of exitEditor to bring the PDF view back after editing.
	 */
	private void openInfoTabs() {
		if (pdfController != null) pdfController.reset();
	}
	
	/**
	 * Called from setUiBookEdit before the base builds the edit UI.
	 */
	private void closePdfInfoTabs() {
		if (pdfController != null) pdfController.disable();
	}

	public static void launch(Activity context) {
		ShareIntents.startActivityClass(context, TvPlusActivity.class);
	}

	public static void launchNewTask(Activity context) {
		ShareIntents.startJumpPrefs(context, TvPlusActivity.class);
	}
	
	/**
	 * Returns false for every intent; the share hook below does the same.
	 */
	@Override
	protected boolean handleIntent(Activity context, Intent intent) {
		return false;
	}

	@Override
	protected boolean handleShareIntent(Activity context, Intent intent) {
		return false;
	}

	/**
	 * Acts only when the stored preference differs from pagerMode. For example, pagerMode false
	 * and the preference true gives pagerMode true, the pager shown and the presenter restarted
	 * through showDeleteResult.
	 */
	protected void syncPagerMode() {
		if (prefs != null){
			final boolean pagerOrEt = prefs.isPagerOrEt();
			if(pagerMode != pagerOrEt){
                pagerMode = pagerOrEt;
				showDeleteResult(pagerMode);
			}
		}
	}
	
	/**
	 * Visibility and enabled state move together: both are true when resourceHelper is null or
	 * reports not enabled, and both false otherwise.
	 */
	private void setMenuItemEnabled(MenuItem item) {
		if (item == null)
			return;
		boolean condition =  resourceHelper == null || !resourceHelper.isEnabled();
		item.setVisible(condition);
		item.setEnabled(condition);
	}
	
	@Override
	public void onBookLoadedPageCount(int pageCount) {
		setPageCount(pageCount);
		setMaxProgress(pageCount);
	}
	
	@Override
	public void showPageIndex(int page) {
		setCurrentPage(page);
		setPageProgress(page);
		super.showPageIndex(page);
	}

	@Override
	protected void showDeleteResult(boolean pagerOrEt) {
	    log("onClickMenuPagerOrET " + pagerOrEt);
		pagerMode = pagerOrEt;
		if (prefs!=null)prefs.setPagerOrEt(pagerMode);
		if (pagerMode) {
			showPagerView();
			showTextTitled(R.string.info, resourceHelper.pagerOnLabel());
			if (presenter != null) {
				presenter.onRestart();
			}
		} else {
			showTextView();
			showMessage2(resourceHelper.pagerOffLabel());
			// pagerMode is already false here, so showTextInPanel sends this page to the base text
			// box and not back to the pager.
			showCurrentPageText();
		}
	}
	
	@Override
	protected void onEditSelected() {
		// With no fileManager the file is treated as text. For text files a true canEditMode
		// blocks editing; for other types an active book blocks it.
		boolean isTxt = fileManager != null ? fileManager.isTxtFile() : true;
		if (presenter != null) {
			if (isTxt) {
				if (presenter.canEditMode(R.string.edit)) return;
			} else {
				if (presenter.hasActiveBook()) return;
			}
			if (presenter.canOpenFile()) {
				// editMode is set before the UI and menu refresh so that the menu and text routing
				// already see edit mode.
				editMode = true;
				releasePanelState();
				setUiBookEdit();
				updateMenu();
				presenter.onStart();
				showMessageRes(R.string.edit);
				// Editing uses the text box, so the pager's current page is copied there;
				// pagerMode stays set so exitEditor can return to the pager.
				if (pagerMode) {
					showTextView();
					showCurrentPageText();
				}
				if(prefs!=null && prefs.isSaveInSameFile()) {
					showProgressFlag(R.string.save_in_same_file, false);
				}
			} else showMessageRes(R.string.please_open_file);
		}
	}
	
	protected void onListClicked() {
		// The drawer closes even when blocked storage stops the action.
		closeDrawerIfOpen();
		if (isStorageBlocked()) return;
		// When exit confirmation is needed a dialog is shown in place of the list.
		if (isExitConfirmationNeeded()) {	
			super.showActionListDialog();
		} else {
			openFileList();
		}
	}
	
	protected void onOpenPreferences() {
		openPreferences();
	}

	protected void onOpenClicked() {
		// When exit confirmation is needed a dialog is shown in place of the file picker.
		if (isExitConfirmationNeeded()) {
			super.showOpenFileDialog();
		} else {
			pickFile();
		}
	}

	@Override
	public void onShareRequested() {
        UiUtils.hideKeyboard(activity);
		closeDrawerIfOpen();
		// In edit mode this either shows that same-file saving is on or saves the edited text; in
		// reading mode it shares the file text.
		if (editMode) {
			if(prefs.isSaveInSameFile()) {
				showMessage2(resources.getString(R.string.save_in_same_file)+ " "+ resources.getString(R.string.activated));
			} else {
				if (fileManager != null) fileManager.onSaveEditedText();
			}
		} else {
			if (fileManager!=null)fileManager.shareFileText();
		}
	}
	
	/**
	 * The pager and the text tools are shown one at a time: showing the pager hides the tools.
	 */
	private void showPagerView() {
		if (pagerController != null)
            pagerController.setPagerVisible(true);
		setControlsVisible(false);
	}

	private void showTextView() {
		if (pagerController != null)
            pagerController.setPagerVisible(false);
		setControlsVisible(true);
	}

	private void syncPageControllerVisibility() {
		// Without prefs the bar stays visible; pageController is used unchecked, so
		// initControllers must have run first.
		boolean visible = prefs != null ? prefs.isBarPages() : true;
		pageController.setVisible(visible);
	}

	/**
	 * Goes through the showTextInPanel override, so the target depends on the mode flags at call
	 * time.
	 */
	private void showCurrentPageText() {
		if (pagerController != null)
			showTextInPanel(pagerController.getCurrentPageText());
	}
	
	@Override
	protected int getToolbarTitleResId() {
		return R.string.tv_plus;
	}

	protected int getEmptyMessageRes() {
		return R.string.please_open_file;
	}

	@Override
	protected int getLayoutResId() {
		// Only a scroll preference equal to the SCROLL_TOTAL string picks the scroll layout; a
		// null preference or null resources gives activity_book.
		String scrollMode = this.scrollPref;
		if (scrollMode != null) {
			Resources resources = this.resources;
			if (resources != null && scrollMode.equals(resources.getString(R.string.SCROLL_TOTAL))) {
				return R.layout.activity_book_scroll;
			}
		}
		return R.layout.activity_book;
	}

	@Override
	protected void setUiBook() {
		super.setUiBook();
		syncPageControllerVisibility();
		showTvPlusActions();
		if (prefs != null) {
			pagerMode = prefs.isPagerOrEt();
		}
		if (pagerMode) {
			showPagerView();
		} else {
			showTextView();
		}
	}

	@Override
	protected void setUiBookEdit() {
		closePdfInfoTabs();
		super.setUiBookEdit();
		syncPageControllerVisibility();
		showTvPlusEditActions();
	}

	void reloadUiBook() {
		setUiBook();
	}

	protected void updateMenuState() {
		if (editMode) {
			showTvPlusEditActions();
		} else {
			showTvPlusActions();
		}
	}
	
	@Override
	public void showBook(Book book) {
		if (pagerMode) {
			if (pagerController != null) pagerController.initPageIndex(book);
		} else {
			String textEmpty = resources.getString(R.string.please_open_file);
			String text = book != null ? book.getFullText() : textEmpty;
			showTextInPanel(text);
		}
	}

	/**
	 * Same as showBook except the pager rebuilds its adapter instead of its page index.
	 */
	public void updateBook(Book book) {
		if (pagerMode) {
			if (pagerController != null) pagerController.initAdapter(book);
		} else {
			String textEmpty = resources.getString(R.string.please_open_file);
			String text = book != null ? book.getFullText() : textEmpty;
			showTextInPanel(text);
		}
	}

	/**
	 * The whole book shown again (reading position, mode switches): in pager mode it goes to
	 * the pager's pages, at the current page. In edit mode the box keeps the current page.
	 */
	@Override
	public void showBookPlay(Book book) {
		if (editMode) {
			// In edit mode the presenter restarts and the book is not pushed to a view here.
			if (presenter != null) presenter.onStart();
		} else if (pagerMode) {
			showBook(book);
		} else {
			super.showBookPlay(book);
		}
	}

    @Override
	public void showSpokenLine(String text, int pageIndex) {
		log("displayCurrentPage, pageIndex " + pageIndex + ", mPagerOrET " + pagerMode);
		if (editMode) {
			setTextETAndClickedEtFalse(text);
			if (presenter != null) presenter.onScrollStep(pageIndex);
		} else {
			if (pagerMode) {
				if (pagerController != null)
					pagerController.setCurrentPage(pageIndex);
			} else {
				showTextInPanel(text);
				if (presenter != null) presenter.setPosition(pageIndex);
			}
			renderPdfPage(pageIndex);
		}
	}

	@Override
	public void showTextInPanel(String text) {
		// Only the reading mode with the pager on sends text to the pager; edit mode or text mode
		// uses the base text box.
		if (editMode || !pagerMode) {
			super.showTextInPanel(text);
			return;
		}
		if (pagerController != null)
            pagerController.applyText(text);
	}
	
	@Override
	public void showPage(Page page) {
		if (pagerController != null)
            pagerController.addPage(page);
	}

	@Override
	public void onPageLoaded(Page page, int pageIndex) {
		if (editMode) {
			if (presenter != null) presenter.onScrollStep(pageIndex);
		} else {
			if (presenter != null) presenter.setPosition(pageIndex);
			renderPdfPage(pageIndex);
		}
	}

	@Override
	public void handleRequest(ReadRequest readRequest) {
		if (presenter != null) presenter.loadRequest(readRequest);
	}
	
	@Override
	protected void onSaveVoiceSelected() {
		// Blocked storage or the checkTextNotEmpty test stops the dialog from opening.
		if(isStorageBlocked()) {
			return;
		}
		if (checkTextNotEmpty(getText())) {
			return;
		}
		showSaveVoiceDialog();
	}

	protected void showSnackRequested() {
	}

	/**
	 * This and the two handlers below close the drawer before notifying the presenter.
	 */
	public void onBookLoaded() {
		closeDrawer();
		if (presenter != null) presenter.onBookLoaded();
	}
	
	public void onSwipeClosed() {
		closeDrawer();
		if (presenter != null) presenter.onBookClosed();
	}
	
	public void resetTtsUi() {
		if (ttsFabController != null) ttsFabController.resetUi();
	}

	public void onErrorClicked() {
		closeDrawer();
		if (presenter != null) presenter.onBookError();
	}
	
	@Override
	public void goToPreviousPage() {
		if(showOpenFileIfEmpty(getText())){
			return;
		}
		releasePanelState();
		if (editMode) {
			UiUtils.hideKeyboard(activity);
			if (presenter != null) presenter.onSwipeLeft();
		} else {
			if (presenter != null) presenter.onPlayEnd();
		}
	}
	
	@Override
	public void goToNextPage() {
		if(showOpenFileIfEmpty(getText())){
			return;
		}
		releasePanelState();
		if (editMode) {
			UiUtils.hideKeyboard(activity);
			if (presenter != null) presenter.onSwipeRight();
		} else {
			if (presenter != null) presenter.onPlayStart();
		}
    }
	
	/**
	 * Unlike the page moves, the panel state is not released here; edit mode sets a reading option
	 * and reading mode a font style with the same value.
	 */
	public void onStepChanged(int page) {
		if(showOpenFileIfEmpty(getText())){
			return;
		}
		if (editMode) {
			UiUtils.hideKeyboard(activity);
			if (presenter != null) presenter.setReadingOption(page);
		} else {
			if (presenter != null) presenter.setFontStyle(page);
		}
	}

	/**
	 * This and the other copy, cut, paste and select-all handlers only show a hint; copy also runs
	 * the base copy afterwards.
	 */
	protected void onTextOnlyClicked(){
		showMessage2(resources.getString(R.string.text_only_from_text_box));
	}

	public void onCutRequested() {
		showMessage2(resources.getString(R.string.text_only_from_text_box));
	}

	protected void onSaveTextRequested() {
		showMessage2(resources.getString(R.string.text_only_from_text_box));
	}

	@Override
	public void onCopyRequested() {
		showMessage2(resources.getString(R.string.text_only_from_text_box));
		super.onCopyRequested();
	}

	protected void onPasteRequested() {
		showMessage2(resources.getString(R.string.text_only_from_text_box));
	}

	public void onSelectAllRequested() {
		showMessage2(resources.getString(R.string.text_only_from_text_box));
	}

	/**
	 * Saves, then leaves the editor; blocked storage stops both, so the editor stays open.
	 */
	protected void onCloseClicked() {
		if (isStorageBlocked()) {
			return;
		}
		onSaveTextEditedSelected();
		exitEditor();
	}

	@Override
	protected void onSaveTextEditedSelected() {
		if (isStorageBlocked()) {
			return;
		}
		checkMainScreenChanged();
		String text = getText();
		if (presenter != null) presenter.saveEditedText(getFileNameFromSource(), text);
	}
	
	@Override
	public void exitEditor() {
		// editMode is cleared first so setUiBook, updateMenu and text routing work in reading
		// mode.
		editMode = false;
		releasePanelState();
		if (micController != null) micController.stopListening();
		setUiBook();
		updateMenu();
		showMessageRes(R.string.end_edition);
		if (pagerMode)
			showPagerView();
		// Stopping and then restarting the presenter reloads content into the active view.
		if (presenter != null) {
			presenter.onStop();
			presenter.onRestart();
		}
		// The empty string clears any snack message left from editing.
		showSnack("");
		openInfoTabs();
	}
	
	/**
	 * With updateInit true both views stay hidden; otherwise the view matching pagerMode is shown.
	 */
	public void onSetPagerOrEt(boolean updateInit) {
		if (updateInit) {
			// hide both views until the initial state is applied
			setControlsVisible(false);
			if (pagerController != null) pagerController.setPagerVisible(false);
		} else if (pagerMode)
			showPagerView();
		else
			showTextView();
	}

	@Override
	public void onClickMegaphone() {
		if(editMode){
			releasePanelState();
			UiUtils.hideKeyboard(activity);
			if (presenter != null) presenter.onPause();
		} else {
			if(showOpenFileIfEmpty(getText())){
				return;
			}
			super.onClickMegaphone();
		}
	}

	@Override
	public void onNextLine() {
		if(editMode){
			releasePanelState();
			UiUtils.hideKeyboard(activity);
			if (presenter != null) presenter.onSkipForward();
		} else {
			if(showOpenFileIfEmpty(getText())){
				return;
			}
			super.onNextLine();
		}
	}

	/**
	 * Both modes set the chapter; only reading mode first checks for empty text.
	 */
	public void onChapterChanged(int change) {
		if(editMode){
			UiUtils.hideKeyboard(activity);
			if (presenter != null) presenter.setChapter(change);
		} else {
			if(showOpenFileIfEmpty(getText())){
				return;
			}
			if (presenter != null) presenter.setChapter(change);
		}
	}
	
	public void releaseHelpers() {

	}

	/**
	 * Called from onDestroy after the PDF controller is destroyed.
	 */
	protected void releaseAll() {
		if (pageController != null) pageController.release();
		if (pagerController != null) pagerController.release();
	}

	public void releaseExtras() {
	
	}

	public void releaseListeners() {

	}

	protected void setupExtraViews() {

	}

	void resetExtraViews() {

	}

	protected void updateExtraViews() {

	}

    /**
     * The read and edit visibility flags go unchanged to the pager.
     */
    protected void applyVisibility(boolean readVisible, boolean editVisible) {
        if (pagerController != null) pagerController.updateEditable(readVisible, editVisible);
    }

	protected void onRestoreBundle(Bundle bundle) {
	}

	@Override
	protected void createPresenter() {
		if (presenter != null) {
			presenter = null;
		}
		presenter = new TxtReaderPresenter(activity, appContext, resources, resourceHelper, prefs, fileManager, intentHandler, createPlaybackPresenter(), this);
	}

	protected void initControllers() {
		// Each controller is constructed and then initialized, the page bar first and then the
		// pager.
		pageController = new PageController(activity, this);
		pageController.init();
		pagerController = new BookPagerController(activity, appContext, resources, prefs, this);
		pagerController.initialize();
	}

	@Override
	public void onToggled(boolean visible) {
		if (pageController != null) pageController.setVisible(visible);
	}
	
    public void onTextChanged() {
    }
	
    public void checkPrefsChanged() {
    	
    }

	@Override
	public void removeSpan(ForegroundColorSpan span) {
		if (pagerMode) {
			if (pagerController != null) pagerController.applyColorSpan(span);
		} else
            super.removeSpan(span);
	}
	
	@Override
	public void setSpan(ForegroundColorSpan span, int[] pos) {
		if (pagerMode) {
			if (pagerController != null) pagerController.applyColorSpanAt(span, pos);
		} else
            super.setSpan(span, pos);
	}
	
	@Override
	public void setSpanAndSelect(ForegroundColorSpan span, int[] pos) {
		if (pagerMode) {
			if (pagerController != null) pagerController.applyBackgroundColorSpan(span, pos);
		} else
            super.setSpanAndSelect(span, pos);
	}
	
	@Override
	protected void initPrefsHelper() {
		initPrefs();
	}
	
	@Override
	protected void onDestroy() {
		destroyPdfRenderer();
		releaseAll();
		super.onDestroy();
	}

	/**
	 * Clears the field after destroying, so a second call only logs.
	 */
	public void destroyPdfRenderer() {
		UiUtils.logDebug(tag, "destroyPdfRendererApi");
		if (pdfController != null) pdfController.destroy();
		pdfController = null;
	}
	
	@Override
	public void onPdfLoadRequested() {
		setPdf();
	}

	public boolean isTvPlusMode() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pdfController != null) pdfController.resume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (micController != null) micController.onPresenterResume();
	}

	@Override
	protected void onStop() {
		if (pdfController != null) pdfController.pause();
		super.onStop();
	}

	@Override
	public void onSaveRequested() {
		if (isStorageBlocked()) return;
		if(checkTextNotEmpty(getText())){
			return;
		}
		if (presenter != null) presenter.onSaveRequested(getFileNameFromSource());
	}

	/**
	 * Saving a PDF, HTML or EPUB as .txt is the save of the open document.
	 */
	@Override
	protected void onSavePdfAsTxtSelected() {
		onSaveRequested();
	}

	@Override
	public void closePage(int page) {
		if (presenter != null && presenter.canOpenFile()) {
			releasePanelState();
			if (ttsFabController != null) ttsFabController.pauseTtsEngine();
			presenter.setFontStyle(page);
		}
	}
	
	/**
	 * Page count and current page go only to the page bar; without it they are dropped.
	 */
	public void setPageCount(int pageCount) {
		if (pageController != null) pageController.setPageCount(pageCount);
	}

	public void setCurrentPage(int currentPage) {
		if (pageController != null) pageController.setCurrentPage(currentPage);
	}

	@Override
	public void showSaveDialog() {
		// Without resources the message is empty; the pager and page bar both show loading.
		String str = resources != null ? resources.getString(R.string.please_be_patient)
				+ "\n" + resources.getString(R.string.info_page_explanation) : "";
		showMessage2(str);
		if (pagerController != null) pagerController.showLoadingBook();
		if (pageController != null) pageController.showLoading();
	}
	
	/**
	 * Handled the same way as onSwipeClosed.
	 */
	public void onSpeechStopped() {
		closeDrawer();
		if (presenter != null) presenter.onBookClosed();
	}
	
	public void reloadBook() {
		showEndDialog();
	}
	
	/**
	 * The value goes to the TTS controller as pitch progress, and the rate below as speech rate.
	 */
	public void onVolumeChanged(int volume) {
		if (ttsFabController != null) ttsFabController.setTtsPitchProgress(volume);
	}

	public void onRateChanged(int rate) {
		if (ttsFabController != null) ttsFabController.setTtsSpeechRate(rate);
	}

	/**
	 * This and the language and flag handlers show one shared message.
	 */
	public void onAudioChanged(boolean checked) {
		showMessage2(resourceHelper.modifyingPreferenceMessage());
	}

	public void onLanguageChanged(boolean checked) {
		showMessage2(resourceHelper.modifyingPreferenceMessage());
	}
	
	public void onStopTtsIfActive() {
		// The drawer closes and TTS stops only when isTtsReadyFlag reports true.
		if (isTtsReadyFlag()) {
			closeDrawer();
            if (ttsFabController != null) ttsFabController.stopTts();
		}
	}
	
	@Override
	public void onSafChanged(boolean checked) {
	}

	public void onFlagChanged(boolean checked) {
		showMessage2(resourceHelper.modifyingPreferenceMessage());
	}
	
	@Override
	public int getPageNumber() {
		// Reports presenter.getTextSize(), or 0 without a presenter.
		return presenter != null ? presenter.getTextSize() : 0;
	}
	
	@Override
	public String getText() {
		// Edit mode reads the text box even with pager mode on. Pager reading reads the current
		// page, or "" without a pager.
		if (editMode) {
			return super.getText();
		} else if (pagerMode) {
			return pagerController != null ? pagerController.getCurrentPageText() : "";
		}
		return super.getText();
	}
	
	/**
	 * Hides only the four edit and save items; the join-lines items and the pager toggle keep
	 * their state.
	 */
	protected void hideAllMenuItems() {

		if (editItem != null) {
			editItem.setVisible(false);
		}
		if (savePdfAsTxtItem != null) {
			savePdfAsTxtItem.setVisible(false);
		}
		if (saveTextEditedItem != null) {
			saveTextEditedItem.setVisible(false);
		}
		if (saveInSameFileItem != null) {
			saveInSameFileItem.setVisible(false);
		}
	}
	
	@Override 
	protected void onMenuInfoSelected() {
		// Edit mode shows the edit help; reading mode shows the pager help, or an empty message
		// without resourceHelper.
		if (editMode) {
			showInfo(resources.getString(R.string.info_edit), resources.getString(R.string.info_edit_explanation));
		} else {
			String msg = resourceHelper != null ? resourceHelper.pagerHelp() : "";
			showTextTitled(R.string.info_tv_plus, msg);
		}	
	}
	
	
	private void handleBackPress() {
		// Without a presenter the mode counts as active, so the dialog is shown instead of leaving
		// the editor directly.
		boolean closeTextEdit = presenter != null ? presenter.isModeActive() : true;
		if (closeTextEdit) {
            showEditPageDialog();
		} else {
			exitEditor();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Keyboard and drawer close first; outside edit mode the base handles back.
		UiUtils.hideKeyboard(activity);
		closeDrawerIfOpen();
		if(editMode) {
            handleBackPress();
        } else {
            super.onBackPressed();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Visibility is set for the current mode before the action placement and info title; it
		// returns true so the menu is shown.
		super.onCreateOptionsMenu(menu);
		final int resTitle;
		if (editMode) {
			applyEditMenuVisibility();
			resTitle = R.string.info_edit;
		} else {
			applyTvPlusMenuVisibility();
			resTitle = R.string.info_tv_plus;
		}
		updateMenuState();
		setInfoTitle(resTitle);
		return true;
	}

	@Override
	protected void bindMenuItems(Menu menu) {
		super.bindMenuItems(menu);
		editItem = menu.findItem(R.id.menu_item_edit);
		savePdfAsTxtItem = menu.findItem(R.id.menu_item_save_pdf_as_txt);
		saveTextEditedItem = menu.findItem(R.id.menu_item_save_text_edited);
		saveInSameFileItem = menu.findItem(R.id.menu_item_save_in_same_file);
		if (saveInSameFileItem != null) saveInSameFileItem.setChecked(prefs.isSaveInSameFile());
		joinLinesSubMenuItem = menu.findItem(R.id.menu_item_with_sub_menu_join_lines);
		juntandoLineasTxtItem = menu.findItem(R.id.menu_item_juntando_lineas_txt);
		if (juntandoLineasTxtItem != null) juntandoLineasTxtItem.setChecked(prefs.isJuntandoLineas());
		juntandoLineasPdfHtmlEpubItem = menu.findItem(R.id.menu_item_juntando_lineas_pdf_html_epub);
		if (juntandoLineasPdfHtmlEpubItem != null) juntandoLineasPdfHtmlEpubItem.setChecked(prefs.isJuntandoLineasPdfHtmlEpub());
		etOrPagerItem = menu.findItem(R.id.menu_item_et_or_pager);
		if (etOrPagerItem != null) etOrPagerItem.setChecked(pagerMode);
	}

    private void setPageMenuItemsVisible(boolean shouldBeVisible) {
        if (juntandoLineasTxtItem != null)
            juntandoLineasTxtItem.setVisible(shouldBeVisible);
        if (joinLinesSubMenuItem != null)
            joinLinesSubMenuItem.setVisible(shouldBeVisible);
        if (juntandoLineasPdfHtmlEpubItem != null)
            juntandoLineasPdfHtmlEpubItem.setVisible(shouldBeVisible);
    }

	/**
	 * Both modes pin the edit item to the toolbar; the lint warning about always-shown actions is
	 * suppressed.
	 */
	@SuppressLint("AlwaysShowAction")
	@Override
	protected void showTvPlusEditActions() {
		super.showTvPlusEditActions();
		if (editItem != null) {
			editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@SuppressLint("AlwaysShowAction")
	@Override
	protected void showTvPlusActions() {
		super.showTvPlusActions();
		if (editItem != null) {
			editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	protected void applyEditMenuVisibility() {
		super.applyEditMenuVisibility();
		
		if (editItem != null) {
			editItem.setVisible(false);
		}
		if (savePdfAsTxtItem != null) {
			savePdfAsTxtItem.setVisible(false);
		}
		if (saveTextEditedItem != null) {
			saveTextEditedItem.setVisible(true);
		}
		if (saveInSameFileItem != null) {
			saveInSameFileItem.setVisible(true);
		}
		setPageMenuItemsVisible( false);
		
		if (etOrPagerItem != null) {
			etOrPagerItem.setVisible(false);
		}
	}

	@Override
	protected void applyTvPlusMenuVisibility() {
		// setMenuItemEnabled runs after setPageMenuItemsVisible(true) so that it can hide the PDF,
		// HTML and EPUB item again.
		super.applyTvPlusMenuVisibility();
		
		if (editItem != null) {
			editItem.setVisible(true);
		}
		if (savePdfAsTxtItem != null) {
			savePdfAsTxtItem.setVisible(true);
		}
		if (saveTextEditedItem != null) {
			saveTextEditedItem.setVisible(false);
		}
		if (saveInSameFileItem != null) {
			saveInSameFileItem.setVisible(false);
		}
		setPageMenuItemsVisible(true);
		setMenuItemEnabled(juntandoLineasPdfHtmlEpubItem);
		if (etOrPagerItem != null) {
			etOrPagerItem.setVisible(true);
		}
	}

	/**
	 * The page bar and the book pager are set up with the base's drawer helpers.
	 */
	@Override
	protected void setupDrawerHelpers() {
		// Controllers are created after the base helpers, so nothing may use them before this
		// point.
		super.setupDrawerHelpers();
		initControllers();
	}

	/**
	 * Text view: the text box with its tools shows; pager view: it hides.
	 */
	@Override
	public void setControlsVisible(boolean visible) {
		setBarTextFlag(visible);
	}

	/**
	 * The reader moved to another page: the page bar follows.
	 */
	@Override
	public void onPageChanged() {
		// Without a current book the page bar is left unchanged.
		Book book = presenter != null ? presenter.getCurrentBook() : null;
		if (book != null) showPageIndex(book.getPageIndex());
	}

	/**
	 * The reader selected a page (a pager swipe): the page bar follows.
	 */
	@Override
	public void highlightLine(int pageIndex) {
		showPageIndex(pageIndex);
	}

	/**
	 * The search found no hit up to the end of the book.
	 */
	@Override
	public void onError() {
		super.onError();
		onQueryNotFound();
	}

	/**
	 * The page count grows while the pages of the book load.
	 */
	@Override
	public void highlightPage(int pageCount) {
		onBookLoadedPageCount(pageCount);
	}

	@Override
	public void setBarPagesEnabled(boolean show) {
		// Base state is updated first, then the page bar visibility follows.
		super.setBarPagesEnabled(show);
		if (pageController != null) pageController.setVisible(show);
	}
}
