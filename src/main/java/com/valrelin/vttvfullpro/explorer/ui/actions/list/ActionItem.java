/*
 * Holds one list entry: a string resource id for its text, an icon resource id and an optional
 * literal label. Fields never set keep the default 0 or null.
 */
package com.valrelin.vttvfullpro.explorer.ui.actions.list;

public class ActionItem {
    private int textResId;
    private int iconRes;
    private String label;

    ActionItem() {
    }

    public String getLabel() {
        return label;
    }

    void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getTextResId() {
        return textResId;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
