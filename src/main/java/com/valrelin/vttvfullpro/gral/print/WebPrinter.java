/*
 * Prints plain text through the Android print framework by wrapping it in HTML and rendering it in
 * an off-screen WebView. printHtml builds the markup with buildHtml and loads it into a new
 * WebView. Only when the page has finished loading does printView hand that view's print adapter
 * to the PrintManager. The submitted PrintJob is kept so destroy can cancel it, and destroy also
 * clears the Activity, which printView checks before printing.
 */
package com.valrelin.vttvfullpro.gral.print;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.reader.model.Page;

import java.util.List;

public class WebPrinter {

    private Activity activity;
    /**
     * Strong reference to the WebView being loaded; set in printHtml and cleared once
     * onPageFinished has run.
     */
    private WebView webView;
    /**
     * Last job submitted by printView; destroy cancels it if still set.
     */
    private PrintJob printJob;

    public WebPrinter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The printing APIs exist from KitKat (API 19) on, and printView, onPageFinished and destroy
     * all check this first.
     */
    private boolean supportsPrint() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Each missing prerequisite (old platform, cleared activity, no PrintManager, no adapter) ends
     * the call with no job created.
     */
    private void printView(WebView webView) {
        if (!supportsPrint()) {
            return;
        }
        Activity act = activity;
        if (act == null) {
            return;
        }
        PrintManager printManager = (PrintManager)act.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            return;
        }
        PrintDocumentAdapter adapter;
        // Lollipop and later take a document name for the adapter, and KitKat uses the no-argument
        // form; the final else only covers platforms below KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            adapter = webView.createPrintDocumentAdapter("VTTV Document");
        } else if (supportsPrint()) {
            adapter = webView.createPrintDocumentAdapter();
        } else {
            return;
        }
        if (adapter == null) {
            return;
        }
        // Empty attributes leave page size and the other settings to the system print dialog.
        PrintAttributes attrs = new PrintAttributes.Builder().build();
        printJob = printManager.print("VTTV Document", adapter, attrs);
    }

    /**
     * Each line becomes its own paragraph with HTML special characters escaped, e.g. lines ["a<b",
     * "c"] give <html><body><p>a&lt;b</p><p>c</p></body></html>. A null or empty line list yields
     * an empty body.
     */
    private String buildHtml(String content) {
        StringBuilder builder = new StringBuilder();
        builder.append("<html><body>");
        List<String> lines = Page.splitLines(content);
        if (lines != null && lines.size() > 0) {
            for (String line : lines) {
                builder.append("<p>").append(TextUtils.htmlEncode(line)).append("</p>");
            }
        }
        builder.append("</body></html>");
        return builder.toString();
    }

    public void destroy() {
        if (supportsPrint() && printJob != null) {
            printJob.cancel();
        }
        printJob = null;
        activity = null;
    }

    public void printHtml(String content) {
        WebView printWebView = new WebView(activity);
        // Held until onPageFinished, so the view is not collected before it prints.
        webView = printWebView;
        printWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (supportsPrint()) {
                    printView(view);
                }
                webView = null;
            }
        });
        // Printing is triggered from the client callback above once loading completes, not
        // directly here.
        String html = buildHtml(content);
        printWebView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }
}
