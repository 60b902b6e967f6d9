package com.valrelin.vttvfullpro.gral.print;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.valrelin.vttvfullpro.R;

/**
 * STAND-IN. Before KitKat, ShareActions handed the PDF to a Google Cloud Print dialog. That
 * service is gone and can't be had, so this plain screen only shows the document it was given
 * (the "title" extra and the file Uri) and says that Google Cloud Print is needed to print it.
 */
public class PrintDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String title = intent != null ? intent.getStringExtra("title") : null;
        Uri document = intent != null ? intent.getData() : null;

        setTitle(title != null ? title : getString(R.string.print_text));

        TextView message = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText(getString(R.string.you_need_to_download_google_cloud_print) + ":\n"
                + getString(R.string.google_cloud_print)
                + (document != null ? "\n\n" + document.getPath() : ""));
        setContentView(message);
    }
}
