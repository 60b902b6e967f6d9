/*
 * Binds one list row to a FileItem. The row's single text view shows a directory's raw name with a
 * folder icon on the left, or a file's name passed through FileNames.getCleanName with no icon.
 */
package app.explorer.insert;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.preferences.FileNames;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;

class FileViewHolder extends RecyclerView.ViewHolder {

  private final TextView nameText;

  private final int folderIconRes;

  FileViewHolder(View itemView) {
    super(itemView);
    nameText = itemView.findViewById(R.id.tv_alone);
    folderIconRes = R.drawable.ic_folder_outline_grey600_36dp;
  }

  void bind(FileItem item) {
    if(item == null) {return;}

    File file =  item.getFile();
    if(file == null) {return;}

    // If isDirectory throws, the entry is shown as a file. Passing 0 as the icon also clears a
    // folder icon left over on a reused row.
    boolean isDirectory = false;
    try { isDirectory = file.isDirectory();
    } catch (Exception ex) { ex.printStackTrace(); }

    String name = file.getName();

    int iconResId = 0;
    if (isDirectory) {
      iconResId = folderIconRes;
    } else {
      name = FileNames.getCleanName(name);
    }

    if(nameText != null) {
      nameText.setText(name);
      nameText.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
    }
  }

}
