/*
 * Base for a dialog that lists toggleable elements in a RecyclerView and reports only the changed
 * ones when OK is pressed. Subclasses supply the rows through createItems, and bindView hands them
 * to a ShowElementsAdapter with this dialog as the row listener. Taps and checkbox events both go
 * to toggleItem, which flips the row and marks it highlighted; nothing reaches the subclass yet.
 * On OK, applyChanges walks the adapter's rows and calls onItemToggled for each highlighted one. A
 * separate confirmation dialog forwards a reset to onResetConfirmed.
 */
package app.keyboard.elements;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.preferences.UiUtils;
import app.ui.dialog.base.ResourceDialogFragment;

import com.valrelin.vttvfullpro.R;

import java.util.List;

public abstract class CheckListDialog extends ResourceDialogFragment
        implements ShowElementViewHolder.ItemListener {

    /**
     * Created in bindView; it holds the pending row states until OK is pressed, so it is null
     * before the view is bound.
     */
    private ShowElementsAdapter adapter;

    protected abstract List<ShowElementItem> createItems();

    protected abstract void onItemToggled(final int position, final boolean isChecked);

    protected abstract void onResetConfirmed();

    @Override
    protected int getLayoutResId() {
        return R.layout.recycler_alone_layout;
    }

    /**
     * Shows a second confirmation dialog over this one. Cancel only closes it; OK runs
     * onResetConfirmed first and then closes it.
     */
    protected void showResetDialog() {
        // Without an activity there is no context for the builder, so the reset prompt is skipped
        // silently.
        if (activity != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.reset_positions_keyboard);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // PositiveButton
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onResetConfirmed();
                    dialog.dismiss();
                }
            });
            // Create the AlertDialog
            final Dialog dialog = builder.create();
            if (dialog != null) dialog.show();
        }
    }

    /**
     * The positive button is added after the negative one. Pressing it is the only path that
     * pushes the toggled rows to the subclass; cancelling throws the pending toggles away.
     */
    @Override
    protected void configure(AlertDialog.Builder builder){
        applyIconAndTitle(builder);
        addCustomView(builder);
        addNegativeButton(builder);
        // PositiveButton
        if (builder != null) builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyChanges();
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    /**
     * The toast text is the OK label and the reset label joined by a space. Calling this also
     * dismisses the list dialog.
     */
    protected void showResetMessage() {
        String message = resources.getString(R.string.ok)
                + " " + resources.getString(R.string.reset_positions_keyboard);
        UiUtils.showToast(activity, message);
        dismiss();
    }

    /**
     * With no adapter or no row list, OK applies nothing and the dialog still closes.
     */
    private void applyChanges() {
        UiUtils.logDebug(className,"handleClickBtnPositive");
        if (adapter == null) return;
        List<ShowElementItem> items = adapter.getItems();
        if (items == null) return;
        for (ShowElementItem item : items) applyItem(item);
    }

    /**
     * The highlighted flag marks a row as changed in this session. Example: with rows 0, 1 and 2
     * where only row 1 was tapped, OK yields a single onItemToggled(1, newState) call.
     */
    private void applyItem(final ShowElementItem item) {
        if (item == null) return;
        final int position = item.getPosition();
        final boolean isChecked = item.isChecked();
        if (item.isHighlighted()) this.onItemToggled(position, isChecked);
    }

    /**
     * The new checked value is the inverse of the row's isSelected state. replaceItem then lets
     * the adapter refresh that row.
     */
    protected void toggleItem(int position) {
        if (adapter != null) {
            final ShowElementItem item = adapter.getItem(position);
            item.setHighlighted(true);
            item.setChecked(!item.isSelected());
            adapter.replaceItem(position, item);
        }
    }

    @Override
    public void onItemClicked(int position) {
        toggleItem(position);
    }

    /**
     * The isChecked argument is ignored, so a checkbox event flips the row the same way a tap
     * does.
     */
    @Override
    public void onItemChecked(int position, boolean isChecked) {
        toggleItem(position);
    }

    /**
     * createItems is called each time the view is bound, and a new adapter replaces the old one,
     * so any unsaved highlights are dropped.
     */
    @Override
    protected void bindView(final View view){
        final RecyclerView recycler = view.findViewById(R.id.recycler_view_alone);
        final List<ShowElementItem> items = createItems();
        adapter = new ShowElementsAdapter(activity, items, this);
        if (recycler != null) {
            recycler.setLayoutManager(new LinearLayoutManager(activity));
            recycler.setHasFixedSize(true);
            if (adapter != null) recycler.setAdapter(adapter);
        }
    }

}
