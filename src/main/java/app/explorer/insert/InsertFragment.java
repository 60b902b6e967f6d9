/*
 * Shows a dialog that lists the entries of the folder given by the path argument. From it the user
 * can browse, add, edit, delete and inspect entries, or send the current time to the host activity
 * or ask the host to open its date picker. onCreate builds an InsertPresenter from the path and
 * hands it this fragment as its FolderView. Taps and dialog buttons are forwarded to the
 * presenter, and the FolderView methods display what it reports by refilling the list or opening
 * further alert dialogs. The host activity must implement InsertListener, which receives results
 * and messages. onDetach releases the presenter and clears the adapter, list, menu dialog and
 * listener references.
 */
package app.explorer.insert;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.preferences.DialogLayouts;
import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.reader.model.ReadRequest;
import app.ui.dialog.base.BaseDialogFragment;
import app.ui.dialog.base.ResourceDialogFragment;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;
import java.util.List;

public class InsertFragment extends ResourceDialogFragment
        implements View.OnClickListener,
        View.OnLongClickListener,
        InsertPresenter.FolderView {

    /**
     * The host activity must implement this; onAttach rejects any context that does not. Chosen
     * text arrives through onDatePicked and messages through the show methods. styleButton is
     * applied to both add buttons before their click handlers are set.
     */
    public interface InsertListener {
        void openDatePicker();
        void showMessage(String message);
        void showMessageRes(int messageResId);
        void styleButton(Button button);
        void showMessage2(String message);
        void onDatePicked(String displayText);
    }

    /**
     * Bundle key under which newInstance stores the folder path that onCreate reads back for the
     * presenter.
     */
    private static final String ARG_ABS_PATH_ANDROID = "ARG_ABS_PATH_ANDROID";

    private FolderAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Most recent item menu created by openFolder or openFile. The delete confirmation and the
     * file menu's update entry close the menu through this reference, and a newer menu replaces
     * it.
     */
    private AlertDialog dialog;
    private TextView emptyText;
    private TextView infoText;
    private TextView todayText;
    private ImageView datePickerIcon;
    private ImageView upIcon;
    /**
     * True means the next tap on the info label reveals the info container. The label starts in
     * its insert state because bindViews calls setInfoToInsert.
     */
    private boolean infoVisible = true;
    private LinearLayout infoContainer;

    private InsertPresenter presenter;
    private InsertListener listener;

    /**
     * Returns an empty string when the fragment has no arguments. If a Bundle exists but lacks the
     * key, Bundle.getString yields null instead, so the presenter can receive either value.
     */
    private String getArgPath() {
        String path = "";
        Bundle args = getArguments();
        if(args != null) {
            path = args.getString(ARG_ABS_PATH_ANDROID);
        }
        return path;
    }

    /**
     * Uses the inherited helper's formatting when helper is set and falls back to
     * UiUtils.formatDate otherwise, so the today action still produces text without it.
     */
    private String formatCurrentTime() {
        long timeMillis = System.currentTimeMillis();
        if(helper != null) {
            return helper.formatDateTimeMillis(timeMillis);
        }
        return UiUtils.formatDate(timeMillis);
    }

    private void setInfoToHide() {
        if(infoText != null) {
            infoText.setText(R.string.hide);
            infoText.setCompoundDrawablesWithIntrinsicBounds(
                    android.R.drawable.ic_menu_close_clear_cancel, 0, 0, 0);
        }
    }

    private void setInfoToInsert() {
        if(infoText != null) {
            infoText.setText(R.string.insert);
            infoText.setCompoundDrawablesWithIntrinsicBounds(
                    android.R.drawable.ic_menu_info_details, 0, 0, 0);
        }
    }

    /**
     * Wraps the path in fragment arguments via newInstance and shows the dialog through
     * BaseDialogFragment, using the given activity.
     */
    public static void showFragment(androidx.appcompat.app.AppCompatActivity
                                            parentFragmentManager, String absPathAndroid) {
        BaseDialogFragment.showFragment(parentFragmentManager, newInstance(absPathAndroid));
    }

    private static InsertFragment newInstance(String absPathAndroid) {
        InsertFragment fragment = new InsertFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ABS_PATH_ANDROID, absPathAndroid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.insert_files_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets the path argument, the inherited helper and resources, and this
        // fragment as its view. ensureInsertDir runs once per fragment creation.
        presenter = new InsertPresenter(getArgPath(), helper, resources, this);
        if(presenter != null) {
            presenter.ensureInsertDir();
        }
    }

    @Override
    protected void configure(AlertDialog.Builder builder) {
        addCustomView(builder);
        addCancelButton(builder);
    }

    /**
     * Registers this fragment as the adapter's click and long-click listener, so taps on rows
     * reach onClick and onLongClick and fall through to their row branches. The initial load is
     * requested last, after the adapter is attached to the list, and is skipped if no presenter
     * exists.
     */
    @Override
    protected void bindView(View rootView) {
        adapter = new FolderAdapter(activity);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);

        if(rootView != null) {
            setupRecycler(rootView);
            if(recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }
            bindViews(rootView);
        }

        if(presenter != null) {
            presenter.loadItemsIfIdle();
        }
    }

    /**
     * The layout must contain recycler_view_insert, because this lookup is not null-checked and
     * setLayoutManager would throw, unlike the guarded lookups in bindViews.
     */
    private void setupRecycler(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_view_insert);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(false);
    }

    /**
     * The today text and the date picker icon react to both taps and long presses. The up icon,
     * info label and add buttons react to taps only. styleButton is called even when a button
     * lookup returned null, so it may receive null.
     */
    private void bindViews(View rootView) {
        infoContainer =
                rootView.findViewById(R.id.linear_layout_container_info);

        todayText = rootView.findViewById(R.id.tv_today);
        if(todayText != null) {
            todayText.setOnClickListener(this);
            todayText.setOnLongClickListener(this);
        }

        datePickerIcon = rootView.findViewById(R.id.iv_date_picker);
        if(datePickerIcon != null) {
            datePickerIcon.setOnClickListener(this);
            datePickerIcon.setOnLongClickListener(this);
        }

        upIcon = rootView.findViewById(R.id.iv_up_insert);
        if(upIcon != null) {
            upIcon.setOnClickListener(this);
        }

        emptyText = rootView.findViewById(R.id.tv_list_null_empty_insert);
        infoText = rootView.findViewById(R.id.tv_info_insert);
        if(infoText != null) {
            infoText.setOnClickListener(this);
        }
        setInfoToInsert();

        Button addFileButton =
                rootView.findViewById(R.id.btn_add_file_insert);
        if(listener != null) {
            listener.styleButton(addFileButton);
        }
        if(addFileButton != null) {
            addFileButton.setOnClickListener(this);
        }

        Button addFolderButton =
                rootView.findViewById(R.id.btn_add_folder_insert);
        if(listener != null) {
            listener.styleButton(addFolderButton);
        }
        if(addFolderButton != null) {
            addFolderButton.setOnClickListener(this);
        }
    }

    /**
     * Throws a RuntimeException when the host context does not implement InsertListener, so the
     * cast always succeeds once attached. The null checks elsewhere cover the time after onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InsertListener) {
            this.listener = (InsertListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + InsertListener.class.getSimpleName());
        }
    }

    @Override
    public void onResume() {
        // The current folder is re-read on every resume, in addition to the load requested in
        // bindView.
        super.onResume();
        if(presenter != null) {
            presenter.reloadFolder();
        }
    }

    @Override
    public void onDetach() {
        if(presenter != null) {
            presenter.release();
        }
        presenter = null;
        adapter = null;
        recyclerView = null;
        dialog = null;
        listener = null;
        super.onDetach();
    }

    /**
     * Trace: with the flag starting true, the first tap shows the container, relabels the control
     * as hide and flips the flag to false. The second tap hides the container, restores the insert
     * label and icon, and sets the flag back to true.
     */
    private void toggleInfo() {
        if (infoVisible) {
            if(infoContainer != null) {
                infoContainer.setVisibility(View.VISIBLE);
            }
            setInfoToHide();
        } else {
            if(infoContainer != null) {
                infoContainer.setVisibility(View.GONE);
            }
            setInfoToInsert();
        }
        infoVisible = infoVisible == false;
    }

    /**
     * Uses the two-field layout with name and text hints. The dialog is not cancelable, so it
     * closes only through Add or the Cancel button that showAlertDialog adds. Add passes the raw
     * field contents to presenter.saveNewFile, possibly as empty strings.
     */
    private void showAddFileDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.two_edit_text_layout, null);
        final EditText name = layout.findViewById(R.id.et_ins_name);
        final EditText description =
                layout.findViewById(R.id.et_ins_description);
        if(name != null) {
            name.setHint(R.string.name);
        }
        if(description != null) {
            description.setHint(R.string.text);
        }

        AlertDialog.Builder builder
                = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_add);
        builder.setTitle(
                resources.getString(R.string.add)
                        + " " + resources.getString(R.string.file)
        );
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        addFile(name, description);
                    }
                });
        showAlertDialog(builder);
    }

    /**
     * Same two-field layout with the description field removed, so only a name is read. Add goes
     * through addFolder to presenter.createFile.
     */
    private void showAddFolderDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.two_edit_text_layout, null);

        final EditText name = layout.findViewById(R.id.et_ins_name);
        final EditText description =
                layout.findViewById(R.id.et_ins_description);
        if(name != null) {
            name.setHint(R.string.name);
        }
        if(description != null) {
            description.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder
                = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_add);
        builder.setTitle(
                resources.getString(R.string.add)
                        + " "
                        + resources.getString(R.string.folder)
        );
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                addFolder(name);
            }
        });
        showAlertDialog(builder);
    }

    /**
     * Prefills the form from the request: the file name cleaned with FileNames.getCleanName, as
     * list rows show it, plus the request's text. readRequest and its file are dereferenced
     * unchecked, so both must be non-null. Confirming goes through updateFile to
     * presenter.saveFile, even though the button reuses the add label.
     */
    @Override
    public void showEdit(ReadRequest readRequest) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout =
                inflater.inflate(R.layout.two_edit_text_layout, null);
        final EditText name = layout.findViewById(R.id.et_ins_name);
        final EditText description =
                layout.findViewById(R.id.et_ins_description);

        String savedName = FileNames.getCleanName(readRequest.getFile().getName());
        if(name != null) {
            name.setText(savedName);
        }
        String savedDescription = readRequest.getText();
        if(description != null) {
            description.setText(savedDescription);
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_edit);
        builder.setTitle(R.string.edit);
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                updateFile(name, description);
            }
        });
        showAlertDialog(builder);
    }

    @Override
    public void showFolder(final File file) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_delete);
        String title = resources.getString(R.string.delete);
        String name = "";
        if(file != null) {
            name = file.getName();
            if (file.isDirectory()) {
                title += " " + resources.getString(R.string.folder);
                name += "\n" + resources.getString(R.string.this_is_a_folder_and_may_content_files);
            } else {
                title += " " + resources.getString(R.string.file);
                name = FileNames.getCleanName(name);
            }
        }
        name += "\n";
        builder.setTitle(title);
        builder.setMessage(name);
        builder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        if(presenter != null) {
                            presenter.deleteFile(file);
                        }
                        // closes the item menu dialog as well
                        if(dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        showAlertDialog(builder);
    }

    /**
     * Chooser for the date display preference, opened by long-pressing the date picker icon.
     * Picking an option saves its index through the helper, shows the option text in a toast and
     * closes the chooser. Nothing is shown without resources or helper.
     */
    private void showDatePickerDialog() {
        if (resources == null || helper == null) {return;}

        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_preferences);
        builder.setTitle(R.string.day);
        final String[] options =
                resources.getStringArray(
                        R.array.date_picker_display_preference_letras);
        // The stored preference must be a decimal index string. For example, "1" preselects the
        // second option, while a non-numeric value makes parseInt throw NumberFormatException.
        int index = Integer.parseInt(helper.getDatePickerDisplayPref());
        builder.setSingleChoiceItems(options, index,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (helper != null) {
                            helper.setDatePickerDisplayPref(which);
                        }
                        UiUtils.showToastFromArray(activity, options, which);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        showInfoDialog(builder);
    }

    /**
     * Same pattern as the date chooser, but for the day-time insert preference, opened by
     * long-pressing the today text. The saved value is the position tapped in the list.
     */
    private void showTimePickerDialog() {
        if (resources == null || helper == null) {return;}

        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_preferences);
        builder.setTitle(R.string.today);
        final String[] options =
                resources.getStringArray(R.array.day_time_insert_preference_letras);
        int index = Integer.parseInt(helper.getDayTimeInsertPref());
        builder.setSingleChoiceItems(options, index,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (helper != null) {
                            helper.setDayTimeInsert(which);
                        }
                        UiUtils.showToastFromArray(activity, options, which);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        showInfoDialog(builder);
    }

    /**
     * Shared finish for form and confirmation dialogs: adds a Cancel negative button, then
     * creates, shows and widens the dialog. setFullWidth is called after show(), on the dialog
     * already on screen. These dialogs are not kept in the dialog field, so they stay independent
     * of the item menu.
     */
    private void showAlertDialog(AlertDialog.Builder builder) {
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
        );

        AlertDialog customDialog = builder.create();
        customDialog.show();
        DialogLayouts.setFullWidth(customDialog);
    }

    /**
     * Variant for choosers and info messages: the Cancel action takes the positive slot and no
     * negative button is added. Otherwise the dialog is created, shown and widened the same way.
     */
    private void showInfoDialog(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
        );

        AlertDialog customDialog = builder.create();
        customDialog.show();
        DialogLayouts.setFullWidth(customDialog);
    }

    /**
     * Each of the three form helpers reads its fields through getText and skips the presenter call
     * once the presenter has been released.
     */
    private void addFile(EditText nameView, EditText descriptionView) {
        if(presenter != null) {
            presenter.saveNewFile(getText(nameView), getText(descriptionView));
        }
    }

    private void addFolder(EditText nameView) {
        if(presenter != null) {
            presenter.createFile(getText(nameView));
        }
    }

    private void updateFile(EditText nameView, EditText descriptionView) {
        if(presenter != null) {
            presenter.saveFile(getText(nameView), getText(descriptionView));
        }
    }

    /**
     * A missing field reads as an empty string rather than null.
     */
    private String getText(EditText editText) {
        if(editText != null) {
            return editText.getText().toString();
        }
        return "";
    }

    /**
     * Maps a clicked row view to its adapter position and asks the adapter for that file. For a
     * view that is not a current child, getChildAdapterPosition returns RecyclerView.NO_POSITION
     * (-1), which is passed to adapter.getFile unchanged. Null comes back only when the list or
     * adapter reference is gone.
     */
    private File getItemFile(View view) {
        if(recyclerView != null) {
            int itemPosition =
                    recyclerView.getChildAdapterPosition(view);
            if(adapter != null) {
                return adapter.getFile(itemPosition);

            }
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        if(view !=null) {
            int id = view.getId();
            if (id == R.id.iv_up_insert) {
                if(presenter != null) {
                    presenter.openParentFolder();
                }
                return;
            }
            if (id == R.id.tv_today) {
                showDescription(formatCurrentTime());
                return;
            }
            if (id == R.id.iv_date_picker) {
                if(listener != null) {
                    listener.openDatePicker();
                }
                dismiss();
                return;
            }
            if (id == R.id.tv_info_insert) {
                toggleInfo();
                return;
            }
            if (id == R.id.btn_add_file_insert) {
                showAddFileDialog();
                return;
            }
            if (id == R.id.btn_add_folder_insert) {
                showAddFolderDialog();
                return;
            }
            if(presenter != null) {
                presenter.openFileOrFolder(getItemFile(view));
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if(view != null) {
            int id = view.getId();
            if (id == R.id.tv_today) {
                showTimePickerDialog();
                return true;
            }
            if (id == R.id.iv_date_picker) {
                showDatePickerDialog();
                return true;
            }
        }
        if(presenter != null) {
            presenter.openItem(getItemFile(view));
        }
        return true;
    }

    @Override
    public void showItems(List<FileItem> items) {
        if(adapter != null) {
            adapter.setList(items);
        }
    }

    @Override
    public void setInsertDir(boolean isFolder) {
        if (isFolder) {
            if(upIcon != null) {
                upIcon.setVisibility(View.GONE);
            }
            if(todayText != null) {
                todayText.setVisibility(View.VISIBLE);
            }
            if(datePickerIcon != null) {
                datePickerIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if(upIcon != null) {
                upIcon.setVisibility(View.VISIBLE);
            }
            if(todayText != null) {
                todayText.setVisibility(View.GONE);
            }
            if(datePickerIcon != null) {
                datePickerIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void openFolder(File file) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout =
                inflater.inflate(R.layout.insert_menu_alert_long_click_layout, null);
        TextView deleteView = layout.findViewById(R.id.view_delete);
        TextView updateView = layout.findViewById(R.id.view_update);
        TextView infoView = layout.findViewById(R.id.view_info);

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.showFolder(file);
                }
            }
        });
        updateView.setVisibility(View.GONE);
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.showPath(file);
                }
            }
        });

        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setView(layout);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }
    @Override
    public void openFile(File file) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout =
                inflater.inflate(R.layout.insert_menu_alert_long_click_layout, null);
        TextView deleteView = layout.findViewById(R.id.view_delete);
        TextView updateView = layout.findViewById(R.id.view_update);
        TextView infoView = layout.findViewById(R.id.view_info);

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.showFolder(file);
                }
            }
        });
        updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.loadDescriptionFor(file);
                }
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter != null) {
                    presenter.showPath(file);
                }
            }
        });

        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setView(layout);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void showPath(String text) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setTitle(R.string.info);
        builder.setMessage(text);
        showInfoDialog(builder);
    }

    @Override
    public void showDescription(String message) {
        if(listener != null) {
            listener.onDatePicked(message);
        }
        dismiss();
    }

    @Override
    public void showMessage(int messageResId) {
        if(listener != null) {
            listener.showMessageRes(messageResId);
        }
    }

    @Override
    public void showError(String message) {
        if(listener != null) {
            listener.showMessage2(message);
        }
    }

    @Override
    public void setLoading(boolean visible) {
        if(emptyText != null) {
            emptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
