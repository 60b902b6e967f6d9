/*
 * Draws one file row and reports taps back through FileClickListener, passing the row's adapter
 * position. bind fills the checkbox, name, name color, modified date and type icon from a
 * FileItem's flags and file; the adapter owns all of that state, and this class only reads it. The
 * two text colors are fixed once, when the holder is built, from the theme setting.
 */
package com.valrelin.vttvfullpro.explorer.ui.filelist;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.explorer.file.FileStorage;
import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.io.File;

public class FileViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
    public interface FileClickListener {
        void onCheckClick(int position);
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    private final String TAG = FileViewHolder.class.getSimpleName();
    private final String[] MEDIA_EXTENSIONS = {"mp3", "3gp", "wav", "m4a", "mp4", "ogg"};
    /**
     * This value is replaced in the constructor by getDocumentExtensions, which adds "doc".
     */
    private String[] DOCUMENT_EXTENSIONS = {"txt", "pdf", "html", "htm", "epub"};

    private final Activity activity;
    private final FileClickListener listener;

    private final CheckBox checkBox;
    private final TextView folderLabel;
    private final TextView positionText;
    private final TextView nameText;
    private final TextView dateText;

    /**
     * Ends up as the theme color from resolveTextColor; the value read from the view is
     * overwritten on the next line.
     */
    private int nameColor;
    private final int selectedColor;
    private final int folderIcon;
    private final int documentIcon;
    private final int musicIcon;

    FileViewHolder(View itemView, Activity activity, AppPreferences settings, FileClickListener listener) {
        super(itemView);
        this.activity = activity;
        this.listener = listener;

        DOCUMENT_EXTENSIONS = getDocumentExtensions();

        // bind and the constructor use these views without null checks, except nameText here, so
        // the layout must contain all of them.
        checkBox = itemView.findViewById(R.id.checkbox_my_item);
        folderLabel = itemView.findViewById(R.id.tv_for_folders);
        positionText = itemView.findViewById(R.id.tv_my_item_position);
        nameText = itemView.findViewById(R.id.tv_my_item_name);
        dateText = itemView.findViewById(R.id.tv_my_item_last_modified);

        if (nameText != null) nameColor = nameText.getCurrentTextColor();
        nameColor = resolveTextColor(settings);

        selectedColor = UiUtils.getColor(this.activity.getApplicationContext(), R.color.green700);

        if (nameText != null) nameText.setTextColor(nameColor);

        folderIcon = R.drawable.ic_folder_outline_grey600_36dp;
        documentIcon = R.drawable.ic_file_document_outline_grey600_36dp;
        musicIcon = R.drawable.ic_music_note_grey600_36dp;

        // The row and the checkbox share this listener, and onClick tells them apart by view id.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        checkBox.setOnClickListener(this);
    }

    private String[] getDocumentExtensions() {
        return new String[]{"txt", "pdf", "html", "htm", "epub", "doc"};
    }

    /**
     * White when settings or activity is missing; otherwise grey100 for a dark theme and black for
     * a light one.
     */
    private int resolveTextColor(AppPreferences settings) {
        int color = Color.WHITE;
        if (settings != null && activity != null) {
            color = settings.isThemeDark()
                    ? UiUtils.getColor(activity.getApplicationContext(), R.color.grey100)
                    : UiUtils.getColor(activity.getApplicationContext(), R.color.black);
        }
        return color;
    }

    // Returns 0 (no icon) for extensions that are neither documents nor media
    private int iconFor(String fileName) {
        // The extension comes from the display name that bind passes in, not from the file on
        // disk.
        String extension = FileStorage.getExtensionFromName(fileName);
        try {
            // If the extension is null, lowering it throws and is caught; null then matches
            // nothing and the method returns 0.
            extension = extension.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Document extensions are checked before media ones; a lowered "MP3" passes this loop and
        // matches in the media loop.
        for (String valid : DOCUMENT_EXTENSIONS) {
            if (valid.equals(extension)) return documentIcon;
        }
        for (String valid : MEDIA_EXTENSIONS) {
            if (valid.equals(extension)) return musicIcon;
        }
        return 0;
    }

    void bind(FileItem fileItem, int position) {
        if (fileItem == null) return;

        // The checkbox is set before the file check below, so a row without a file still shows the
        // selection state.
        checkBox.setVisibility(fileItem.isSelectionMode() ? View.VISIBLE : View.GONE);
        checkBox.setChecked(fileItem.isChecked());

        File file = fileItem.getFile();
        if (file == null) return;

        boolean isFolder = false;
        try {
            isFolder = file.isDirectory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String name = file.getName();
        // Folders show their raw name, and files show the name from FileNames.getDisplayName.
        if (!isFolder) name = FileNames.getDisplayName(file);
        nameText.setText(name);

        // In selection mode checked items are colored, otherwise the highlighted one
        int color = fileItem.isSelectionMode()
                ? (fileItem.isChecked() ? selectedColor : nameColor)
                : (fileItem.isHighlighted() ? selectedColor : nameColor);
        nameText.setTextColor(color);

        // The date is set for folders too, but the branch below hides it for them.
        String modified = UiUtils.formatDate(file.lastModified());
        dateText.setText(modified);

        int icon;
        if (isFolder) {
            icon = folderIcon;
            dateText.setVisibility(View.GONE);
            folderLabel.setVisibility(View.VISIBLE);
        } else {
            icon = iconFor(name);
            dateText.setVisibility(View.VISIBLE);
            folderLabel.setVisibility(View.GONE);
        }
        // The icon goes to the right of the position text; 0 means no drawable is drawn there.
        positionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
    }

    void setCheckBoxVisible(boolean visible) {
        if (checkBox != null) checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can be RecyclerView.NO_POSITION while a layout is pending; the
        // adapter's getItem then returns null.
        if (v.getId() == checkBox.getId()) {
            UiUtils.logDebug(TAG, "onClick checkBox");
            if (listener != null) listener.onCheckClick(getAdapterPosition());
        } else {
            UiUtils.logDebug(TAG, "onClick row");
            if (listener != null) listener.onItemClick(getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the same gesture does not also fire onClick.
        if (listener != null) listener.onItemLongClick(getAdapterPosition());
        return true;
    }
}
