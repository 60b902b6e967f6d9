/*
 * Carries the inputs of one background read, search or file job between presenters and tasks, and
 * for loads the Book produced. Each constructor fills only the fields its job uses. The rest keep
 * Java defaults, except type TXT, empty prefix and search text, and a fixed sort key. Constructors
 * that chain to (file, "") start with empty text and fresh false. The text, prefix, list and dest
 * constructors leave text null. After construction there are only setters and getters, none of
 * which check values.
 */
package app.reader.model;

import android.net.Uri;

import app.reader.model.format.FileType;
import com.valrelin.vttvfullpro.explorer.ui.filelist.FileItem;

import java.io.File;
import java.util.List;

public class ReadRequest {
    /**
     * Book built by a load; callers read it back through getBook once the task reports.
     */
    private Book book;
    private File file;
    private File dest;
    private List<FileItem> items;

    private String text;

    private String label;
    private List<String> lines;
    private boolean fresh;
    /**
     * Holds the linesPerScreen argument in the file-and-type and text constructors.
     */
    private int count;
    private int position;
    private String folder;
    private String query;
    private boolean chosen;
    private boolean forced;
    private boolean reversed;
    private FileType type = FileType.TXT;
    private String prefix = "";
    private String searchText = "";
    private List<File> files;
    private boolean cached;
    private boolean flagged = false;
    /**
     * Sort key used when setSortKey is never called.
     */
    private String sortKey = "sort_value_last_modified_type";
    private boolean visible;
    private long timestamp;

    private String[] tags;
    private Uri uri;

    /**
     * Same as passing empty text, so getText returns "" rather than null.
     */
    public ReadRequest(File file) {
        this(file, "");
    }

    public ReadRequest(File file, String text) {
        this.file = file;
        this.text = text;
        this.fresh = false;
    }

    public ReadRequest(File file, Book book) {
        this.file = file;
        this.book = book;
        this.fresh = false;
    }

    /**
     * Like the four-argument file constructor, plus the forced flag.
     */
    public ReadRequest(File file, FileType type, int linesPerScreen, boolean chosen, boolean forced) {
        this(file, "");
        this.type = type;
        this.count = linesPerScreen;
        this.chosen = chosen;
        this.forced = forced;
    }

    /**
     * Line-list request; file and text stay null.
     */
    public ReadRequest(List<String> lines, String[] tags) {
        this.lines = lines;
        this.tags = tags;
    }

    public ReadRequest(File file, FileType type, int count, boolean chosen) {
        this(file, "");
        this.type = type;
        this.count = count;
        this.chosen = chosen;
    }

    /**
     * Text-only request: file stays null, so getFilePath and getFileName return empty strings.
     */
    public ReadRequest(String text, int count, boolean chosen) {
        this.text = text;
        this.count = count;
        this.chosen = chosen;
    }

    /**
     * Pairs the file with a Uri and starts the request uncached.
     */
    public ReadRequest(File file, Uri uri) {
        this(file, "");
        this.uri = uri;
        this.cached = false;
    }

    public ReadRequest(String prefix, FileType type, int count) {
        this.prefix = prefix;
        this.type = type;
        this.count = count;
    }

    /**
     * Multi-file requests: one form carries a folder name, the next a destination File.
     */
    public ReadRequest(List<File> files, String folder) {
        this.files = files;
        this.folder = folder;
    }

    public ReadRequest(List<File> files, File dest) {
        this.files = files;
        this.dest = dest;
    }

    public ReadRequest(File file, File dest) {
        this.file = file;
        this.dest = dest;
    }

    public ReadRequest(List<FileItem> items) {
        this.items = items;

    }


    public boolean isVisible() {
        return visible;
    }

    public boolean isCached() {
        return cached;
    }

    public String getFolder() {
        return folder;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public void setDest(File dest) {
        this.dest = dest;
    }

    public void setSearchText(String text) {
        this.searchText = text;
    }

    public void setItems(List<FileItem> items) {
        this.items = items;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public Book getBook() {
        return book;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public String getQuery() {
        return query;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public FileType getType() {
        return type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFresh(boolean fresh) {
        this.fresh = fresh;
    }

    public File getFile() {
        return file;
    }

    /**
     * Empty rather than null when no file is set, as for text-only requests.
     */
    public String getFilePath() {
        if (file != null) return file.getAbsolutePath();
        return "";
    }

    public File getDest() {
        return dest;
    }

    public List<FileItem> getItems() {
        return items;
    }

    public String getFileName() {
        if (file != null) return file.getName();
        return "";
    }

    public String[] getTags() {
        return tags;
    }

    public List<File> getFiles() {
        return files;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isChosen() {
        return chosen;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isFresh() {
        return fresh;
    }

    public int getCount() {
        return count;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getLines() {
        return lines;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPrefix() {
        return prefix;
    }

}
