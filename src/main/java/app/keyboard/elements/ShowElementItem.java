/*
 * Holds one checklist row: an icon resource, a title and a fixed position, plus checked and
 * highlighted flags that can change after the row is built.
 */
package app.keyboard.elements;

public class ShowElementItem {

    private final int icon;
    private final String title;
    private final int position;
    private boolean checked;
    private boolean highlighted;

    public ShowElementItem(int icon, String title, boolean checked, int position) {
        this.icon = icon;
        this.title = title;
        this.checked = checked;
        this.position = position;
    }

    public int getIcon() {
        return icon;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Selection is the checked flag itself, with no separate selected state, so setChecked changes
     * what this returns.
     */
    public boolean isSelected() {
        return isChecked();
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public boolean isChecked() {
        return checked;
    }

    boolean isHighlighted() {
        return highlighted;
    }
}
