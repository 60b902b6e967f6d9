/*
 * Shows a dialog holding a vertical RecyclerView of actions, where each subclass chooses its set
 * through buildActions(). Private factory methods build single items, and the combo methods put
 * them into fixed, ordered lists. bindView() wraps the chosen list in an ActionAdapter. A row
 * click reports the item and its index to the host activity, which registers itself as the
 * listener in onAttach(), and then dismisses the dialog. An optional int array of folder string
 * resources comes in through the arguments bundle and can be turned into folder rows by
 * itemsForIds().
 */
package com.valrelin.vttvfullpro.explorer.ui.actions.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrelin.vttvfullpro.R;

import app.preferences.UiUtils;
import app.ui.dialog.base.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class ActionListFragment extends BaseDialogFragment {

    /**
     * Assigned in onAttach() from the host context and cleared in onDetach(), so it is non-null
     * only while the fragment is attached.
     */
    protected ActionSelectedListener listener;
    /**
     * Stays null when the fragment has no arguments or the bundle lacks the key.
     */
    protected int[] pathResIds;

    /////////////////////// ACTIONS ///////////////////////////
    private ActionItem mainScreenItem() {
        // Every factory returns a fresh ActionItem on each call, so no two lists ever share an
        // item object.
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.main_screen);
        item.setIconRes(R.drawable.ic_notification);
        return item;
    }

    private ActionItem newFileItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.new_file);
        item.setIconRes(android.R.drawable.ic_input_add);
        return item;
    }

    private ActionItem openItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.open);
        item.setIconRes(android.R.drawable.ic_menu_view);
        return item;
    }

    private ActionItem convertToTextItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.convert_to_text);
        item.setIconRes(android.R.drawable.ic_btn_speak_now);
        return item;
    }

    private ActionItem deleteItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.delete);
        item.setIconRes(android.R.drawable.ic_menu_delete);
        return item;
    }

    private ActionItem exportItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.export);
        item.setIconRes(android.R.drawable.ic_menu_save);
        return item;
    }

    private ActionItem infoItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.info);
        item.setIconRes(android.R.drawable.ic_menu_info_details);
        return item;
    }

    private ActionItem moveItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.move);
        item.setIconRes(android.R.drawable.ic_menu_rotate);
        return item;
    }

    private ActionItem playItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.play);
        item.setIconRes(android.R.drawable.ic_media_play);
        return item;
    }

    private ActionItem renameItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.rename);
        item.setIconRes(android.R.drawable.ic_menu_edit);
        return item;
    }

    private ActionItem saveAndExitItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.save_and_exit);
        item.setIconRes(android.R.drawable.ic_menu_save);
        return item;
    }

    private ActionItem saveTextAsItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.save_text_as_);
        item.setIconRes(android.R.drawable.ic_menu_save);
        return item;
    }

    private ActionItem shareAudioItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.share_file_audio);
        item.setIconRes(android.R.drawable.ic_menu_share);
        return item;
    }

    private ActionItem shareTextItem() {
        final ActionItem item = new ActionItem();
        item.setTextResId(R.string.share_file_text);
        item.setIconRes(android.R.drawable.ic_menu_share);
        return item;
    }


    /////////////////////////////////////////////////////
    protected static Bundle createArguments(int[] pathArResIds) {
        // Pair with setArguments on a new fragment; onCreate() reads the array back under the same
        // key.
        Bundle args = new Bundle();
        // This key must match the one read in onCreate().
        args.putIntArray("ARG_EXPLORER_ARRAY_PATHS_RES_ID", pathArResIds);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without an arguments bundle, pathResIds keeps its previous value, which is null on a new
        // instance.
        if (args != null) {
            pathResIds = args.getIntArray("ARG_EXPLORER_ARRAY_PATHS_RES_ID");
        }
    }

    private ActionItem folderItem(int resId) {
        // Folder rows all use the same folder icon; only the text resource differs.
        final ActionItem item = new ActionItem();
        item.setTextResId(resId);
        item.setIconRes(R.drawable.ic_folder_open_black_36dp);
        return item;
    }

    ///// COMBOS ACTIONS ///// COMBOS ACTIONS ///// COMBOS ACTIONS /////
    protected List<ActionItem> inflateAndBind() {
        // Order here is the order on screen, and the index of each entry is the position handed to
        // the listener.
        final List<ActionItem> actions = new ArrayList<>();
        actions.add(deleteItem());
        actions.add(renameItem());
        actions.add(infoItem());
        return actions;
    }

    protected List<ActionItem> inflateContent() {
        final List<ActionItem> actions = new ArrayList<>();
        // Indices are play 0, share audio 1, delete 2, rename 3, move 4, info 5 and convert 6;
        // audioActionsWithoutMove() relies on this order.
        actions.add(playItem());
        actions.add(shareAudioItem());
        actions.add(deleteItem());
        actions.add(renameItem());
        actions.add(moveItem());
        actions.add(infoItem());
        actions.add(convertToTextItem());
        return actions;
    }

    protected List<ActionItem> audioActionsWithoutMove() {
        List<ActionItem> audioActions = inflateContent();
        // Removes index 4, which is the move item, leaving six items with info at 4 and convert at
        // 5. Inserting anything before move in inflateContent() would remove the wrong item.
        audioActions.remove(4);
        return audioActions;
    }

    protected List<ActionItem> openFileActions() {
        final List<ActionItem> actions = new ArrayList<>();
        actions.add(openItem());
        actions.add(shareTextItem());
        actions.add(deleteItem());
        actions.add(renameItem());
        actions.add(moveItem());
        actions.add(infoItem());
        return actions;
    }

    protected List<ActionItem> mainScreenActions() {
        // Builds the same two items in the same order as defaultActions(): info, then main screen.
        final List<ActionItem> actions = new ArrayList<>();
        actions.add(infoItem());
        actions.add(mainScreenItem());
        return actions;
    }

    protected List<ActionItem> defaultActions() {
        final List<ActionItem> actions = new ArrayList<>();
        actions.add(infoItem());
        actions.add(mainScreenItem());
        return actions;
    }

    protected List<ActionItem> newFileActions() {
        final List<ActionItem> actions = new ArrayList<>();
        actions.add(newFileItem());
        actions.add(shareTextItem());
        actions.add(deleteItem());
        actions.add(infoItem());
        actions.add(saveTextAsItem());
        actions.add(exportItem());
        actions.add(saveAndExitItem());
        return actions;
    }

    protected List<ActionItem> newFileMinimalActions() {
        final List<ActionItem> actions = new ArrayList<>();
        actions.add(newFileItem());
        actions.add(saveTextAsItem());
        actions.add(exportItem());
        actions.add(infoItem());
        return actions;
    }

    /**
     * Called from bindView() each time the dialog view is bound, so the list is rebuilt and not
     * cached.
     */
    protected abstract List<ActionItem> buildActions();

    protected List<ActionItem> itemsForIds(int[] arrResIds) {
        List<ActionItem> items = new ArrayList<>();
        // A null array gives an empty list; otherwise each id becomes one folder item in array
        // order, so {a, b} gives two rows at positions 0 and 1.
        if (arrResIds == null) return items;
        if (arrResIds.length > 0) {
            for (int resId : arrResIds) {
                items.add(folderItem(resId));
            }
        }
        return items;
    }


    protected void onItemClicked(int position, ActionItem item) {
        // With no listener (none attached, or cleared in onDetach()), the choice is dropped but
        // dismiss() still runs.
        if (listener != null)
            listener.onActionSelected(item, position);
        // close the dialog once an action has been chosen
        try {
            dismiss();
        } catch (Exception e) {
              // An Exception from dismiss() is printed and swallowed; the listener has already been
              // called by then.
              e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not keep it after onDetach().
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host context makes onAttach() throw, so every host showing these sheets must
        // implement the interface.
        if (context instanceof ActionSelectedListener) {
            listener = (ActionSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + ActionSelectedListener.class.getSimpleName());
        }
    }

    @Override
    protected void configure(AlertDialog.Builder builder) {
        // Both helpers come from the base dialog class; the custom view is the layout from
        // getLayoutResId(), which bindView() then fills.
        addCustomView(builder);
        addCancelButton(builder);
    }

    @Override
    protected int getLayoutResId() {
        // This layout must contain recycler_view_alone, which bindView() looks up.
        return R.layout.recycler_alone_layout;
    }

    /**
     * Builds one item per name in the name array, pairing name i with color i. These items carry a
     * label and a color value, and their textResId stays 0.
     */
    protected List<ActionItem> colorItems(Activity act) {
        final Resources res = act.getResources();
        final String[] arrColorName = res.getStringArray(R.array.arr_color_primary_pref_ui);
        final int arrColorNameSize = arrColorName.length;
        // The TypedArray is recycled after the loop, and nothing reads it after that point.
        final TypedArray arrColorRes = res.obtainTypedArray(R.array.arr_colors_material);
        final List<ActionItem> items = new ArrayList<>(arrColorNameSize);
        for (int i = 0; i < arrColorNameSize; i++) {
            final ActionItem item = new ActionItem();
            item.setLabel(arrColorName[i]);
            // A missing or non-resource entry yields 0 through the default argument.
            int colorRes = arrColorRes.getResourceId(i, 0);
            // the icon slot holds the resolved color value here
            item.setIconRes(UiUtils.getColor(act.getApplicationContext(), colorRes));
            items.add(item);
        }
        arrColorRes.recycle();

        return items;
    }

    @Override
    protected void bindView(View view) {

        // The activity field comes from the base class and supplies both the layout inflater for
        // the adapter and the context for the layout manager.
        final List<ActionItem> actions = buildActions();

        final BaseActionAdapter adapter = new ActionAdapter(activity, actions);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view_alone);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The list is never changed after binding, so the RecyclerView can skip re-measuring when
        // the adapter content changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // onCreateViewHolder copies this listener onto each row as it is created. It is set right
        // after setAdapter, so it is in place before any row exists.
        adapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the clicked row view back to its index in the actions list; that index is
                // both the lookup key and the position reported to the listener.
                final int position = recyclerView.getChildAdapterPosition(v);
                final ActionItem item = (adapter != null) ? adapter.getItem(position) : null;
                onItemClicked(position, item);
            }
        });
    }

    /**
     * Implemented by the host activity; position is the index in the list that buildActions()
     * returned.
     */
    public interface ActionSelectedListener {
        void onActionSelected(ActionItem action, int position);
    }
}
