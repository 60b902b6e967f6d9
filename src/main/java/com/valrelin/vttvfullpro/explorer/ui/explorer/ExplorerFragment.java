/*
 * Fragment for one explorer tab that shows a FileListAdapter in a vertical RecyclerView and relays
 * the adapter's callbacks to the host activity through ExplorerListener. The host must implement
 * ExplorerListener, which onAttach checks. onCreate reads the tab index and builds resources and
 * preferences, onCreateView creates the adapter with an empty list, and onViewCreated reports the
 * tab index back. Items arrive later through setItems, and until onCreateView has built the
 * adapter the public methods do nothing or return null. onDetach drops the activity, resources and
 * listener references.
 */
package com.valrelin.vttvfullpro.explorer.ui.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.preferences.AppPreferences;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExplorerFragment extends Fragment implements
        FileListAdapter.FileActionListener {

    private final String TAG = ExplorerFragment.class.getSimpleName();

    /**
     * Callbacks the host activity must provide; onAttach rejects any context that does not
     * implement them.
     */
    public interface ExplorerListener {

        void onFilesPicked(String action, List<File> files, int position);

        void onTabChanged(int position);

        void onPositionChanged(int tabPosition);

        void onListEmpty();

        void onTabIndexReady(int tabIndex);
    }

    private FileListAdapter adapter;
    private RecyclerView recyclerView;
    private Activity activity;
    private Resources resources;
    private AppPreferences prefs;

    private ExplorerListener listener;

    private int tabIndex = 0;
    private TextView emptyView;

    /**
     * After these are cleared, the listener null checks below turn every callback to the host into
     * a no-op.
     */
    @Override
    public void onDetach() {
        activity = null;
        resources = null;
        listener = null;
        super.onDetach();
    }

    /**
     * The tab index travels in the arguments bundle so it is restored with the fragment;
     * initVariables reads it back under the same key.
     */
    public static ExplorerFragment newInstance(int tabIndex) {
        ExplorerFragment fragment = new ExplorerFragment();
        Bundle args = new Bundle();
        args.putInt("TAB_INDEX_ARG", tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.recycler_explorer_layout, container, false);

        // initVariables may already have run from onCreate(). It is repeated here only while activity is
        // still null, for example after onDetach() cleared it.
        if (activity == null) initVariables();

        this.setupViews(view);

        return view;
    }

    private void initVariables() {

        activity = this.getActivity();
        // Without an activity, resources and prefs stay null, and the adapter is then built
        // with those nulls.
        if (activity != null) {
            Context context = activity.getApplicationContext();

            resources = activity.getResources();

            // Preferences receive the application context, which is not tied to this activity's
            // lifetime.
            prefs = new AppPreferences(context, resources);
        }

        final Bundle args = this.getArguments();
        if (args != null) {
            tabIndex = args.getInt("TAB_INDEX_ARG");
        }

        UiUtils.logDebug(TAG, "initVariables " + tabIndex);
    }

    /**
     * Runs from onBeforeSelectionChange and only clears the previous highlight through the
     * adapter.
     */
    private void reloadAdapter() {
        if (adapter != null) adapter.unhighlightPrevious();
    }

    private void setupViews(View rootView) {
        this.setupRecycler(rootView);
    }

    private void setupRecycler(View rootView) {

        // The adapter starts with an empty list that setItems fills later. If activity was null,
        // resources and prefs are passed in as null.
        adapter = new FileListAdapter(activity, resources,
                new ArrayList<>(),
                prefs, this);

        recyclerView = rootView.findViewById(R.id.recycler_explorer);
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);

            if (adapter != null) recyclerView.setAdapter(adapter);
        }

        // findViewById returns null when no view has this id, so showEmptyView and hideEmptyView
        // check for null.
        emptyView = rootView.findViewById(R.id.tv_list_null_empty);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        UiUtils.logDebug(TAG, "onActivityResult RECYCLER FRAGMENT");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.logDebug(TAG, "onCreate");

        this.initVariables();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with a RuntimeException naming the context, so a host without the callbacks
        // is caught at attach time.
        if (!(context instanceof ExplorerListener)) {
            throw new RuntimeException(context.toString() +
                    " must implement " + ExplorerListener.class.getSimpleName());
        } else
            listener = (ExplorerListener) context;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UiUtils.logDebug(TAG, "onViewCreated mTabIndex:" + tabIndex);

        // Runs after onCreateView, so the host learns the tab index only once this tab's view and
        // adapter exist.
        if (listener != null) listener.onTabIndexReady(tabIndex);
    }

    /**
     * Each adapter callback is forwarded under a different listener name: delete requests become
     * onFilesPicked, added selections onTabChanged, long presses onPositionChanged and refreshes
     * onListEmpty.
     */
    @Override
    public void onDeleteRequested(String message, List<File> files, int position) {

        if (listener != null) listener.onFilesPicked(message, files, position);
    }

    @Override
    public void onSelectionAdded(int position) {

        if (listener != null) listener.onTabChanged(position);
    }

    @Override
    public void onBeforeSelectionChange() {
        reloadAdapter();
    }

    public void setItems(List<FileItem> chosenItems) {

        if (adapter != null) adapter.setItems(chosenItems);
    }

    @Override
    public void onLongPress(int position) {
        if (listener != null) listener.onPositionChanged(position);
    }

    @Override
    public void onPositionChanged(int position) {
        if (recyclerView != null) recyclerView.scrollToPosition(position);
    }

    @Override
    public void onRefresh() {
        if (listener != null) listener.onListEmpty();
    }

    public File getFile(int position) {

        return adapter != null ? adapter.getFileAt(position) : null;
    }

    public void selectItem(int position) {

        if (adapter != null) adapter.onCheckClick(position);
    }

    public void setSelectionMode(boolean selectionMode) {

        if (adapter != null) adapter.setAllChecked(selectionMode);
    }

    /**
     * Returns null, not an empty list, when no view has been created yet.
     */
    public List<File> getSelectedFiles() {

        return adapter != null ? adapter.getListFrom() : null;
    }

    public void addFile(File file) {

        if (adapter != null) adapter.highlightFile(file);
    }

    public void removeItem(int itemPosition) {

        if (adapter != null) adapter.onClickMenuDelete(itemPosition);
    }

    public void hideEmptyView() {

        if (emptyView != null) emptyView.setVisibility(View.GONE);
    }

    public void showEmptyView() {

        if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
    }

    public List<FileItem> getSelectedItems() {

        return adapter != null ? adapter.getList() : null;
    }

    /**
     * Each command method forwards to one adapter call: refreshList enters selection mode,
     * shareSelected and deleteSelected switch or clear the current highlight, moveSelected calls
     * moveToNext, and copySelected exits selection mode.
     */
    public void refreshList() {

        if (adapter != null) adapter.enterSelectionMode();
    }

    public void shareSelected() {

        if (adapter != null) adapter.switchHighlightToCurrent();
    }

    public void deleteSelected() {

        if (adapter != null) adapter.unhighlightCurrent();
    }

    public void moveSelected() {

        if (adapter != null) adapter.moveToNext();
    }

    public void copySelected() {

        if (adapter != null) adapter.exitSelectionMode();
    }

}
