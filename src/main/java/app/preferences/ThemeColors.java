/*
 * Maps a colour choice to a light or dark style and reads colours and a button background out of
 * the fixed light or dark app style. resolveThemeAttrId looks up one theme attribute in that style
 * and yields a colour resource id, which UiUtils.getColor turns into a colour value. The three
 * colour getters keep their result in fields, with -1 meaning not loaded, and refreshColors
 * overwrites all three. getButtonBackground resolves fresh values on every call and builds a
 * gradient for the pressed and unpressed states.
 */
package app.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.valrelin.vttvfullpro.R;

public class ThemeColors {

    private final String TAG = ThemeColors.class.getSimpleName();

    /**
     * Supplies the theme for attribute lookups; with a null activity every lookup yields id 0.
     */
    private final Activity activity;

    /**
     * -1 marks a colour as not yet loaded. UiUtils.getColor also returns -1 when a lookup fails,
     * so a failed lookup is tried again on the next getter call.
     */
    private int primaryColor = -1;
    private int accentColor = -1;
    private int primaryDarkColor = -1;

    public ThemeColors(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads attr from the style resource itself (MyAppThemeDark or MyAppThemeLight), not from the
     * activity's current theme. It returns the referenced resource id, or 0 when the activity is
     * null, the style is not found or the attribute is missing. An id of 0 makes UiUtils.getColor
     * fail and return -1.
     */
    private int resolveThemeAttrId(int attr, boolean isDark) {
        if (activity == null) return 0;
        TypedArray a = null;
        try {
            if (isDark) {
                a = activity.getTheme().obtainStyledAttributes(
                        R.style.MyAppThemeDark, new int[]{attr});
            } else {
                a = activity.getTheme().obtainStyledAttributes(
                        R.style.MyAppThemeLight, new int[]{attr});
            }
        } catch (Resources.NotFoundException e) {
            UiUtils.logError(TAG, "Error, e " + e);
        }
        int id = 0;
        if (a != null) {
            // getResourceId falls back to the given default 0 when the attribute is absent or is
            // not a resource reference.
            try { id = a.getResourceId(0, 0); } catch (Exception e) {
                UiUtils.logError(TAG, "Error, e " + e);
            }
            // The TypedArray must be recycled after use so it returns to the framework's pool;
            // this runs even if reading the id failed.
            try { a.recycle(); } catch (Exception e) {
                UiUtils.logError(TAG, "Error, e " + e);
            }
        }
        return id;
    }

    /**
     * Maps the stored selection strings "0" to "18" to dark styles, for example "7" to
     * MyThemeBlueDark. Null or any other string falls back to the BlueGrey default.
     */
    private int darkThemeResId(String sel) {
        if (sel == null) return R.style.MyThemeBlueGreyDEFAULTDark;
        switch (sel) {
            case "0":  return R.style.MyThemeBlueGreyDEFAULTDark;
            case "1":  return R.style.MyThemeDeepOrangeDark;
            case "2":  return R.style.MyThemeRedDark;
            case "3":  return R.style.MyThemePinkDark;
            case "4":  return R.style.MyThemePurpleDark;
            case "5":  return R.style.MyThemeDeepPurpleDark;
            case "6":  return R.style.MyThemeIndigoDark;
            case "7":  return R.style.MyThemeBlueDark;
            case "8":  return R.style.MyThemeLightBlueDark;
            case "9":  return R.style.MyThemeCyanDark;
            case "10": return R.style.MyThemeTealDark;
            case "11": return R.style.MyThemeGreenDark;
            case "12": return R.style.MyThemeLightGreenDark;
            case "13": return R.style.MyThemeLimeDark;
            case "14": return R.style.MyThemeYellowDark;
            case "15": return R.style.MyThemeAmberDark;
            case "16": return R.style.MyThemeOrangeDark;
            case "17": return R.style.MyThemeBrownDark;
            case "18": return R.style.MyThemeGreyDark;
            default:   return R.style.MyThemeBlueGreyDEFAULTDark;
        }
    }

    /**
     * Same mapping as darkThemeResId, using the light styles, with the same BlueGrey fallback for
     * null or unknown input.
     */
    private int lightThemeResId(String sel) {
        if (sel == null) return R.style.MyThemeBlueGreyDEFAULTLight;
        switch (sel) {
            case "0":  return R.style.MyThemeBlueGreyDEFAULTLight;
            case "1":  return R.style.MyThemeDeepOrangeLight;
            case "2":  return R.style.MyThemeRedLight;
            case "3":  return R.style.MyThemePinkLight;
            case "4":  return R.style.MyThemePurpleLight;
            case "5":  return R.style.MyThemeDeepPurpleLight;
            case "6":  return R.style.MyThemeIndigoLight;
            case "7":  return R.style.MyThemeBlueLight;
            case "8":  return R.style.MyThemeLightBlueLight;
            case "9":  return R.style.MyThemeCyanLight;
            case "10": return R.style.MyThemeTealLight;
            case "11": return R.style.MyThemeGreenLight;
            case "12": return R.style.MyThemeLightGreenLight;
            case "13": return R.style.MyThemeLimeLight;
            case "14": return R.style.MyThemeYellowLight;
            case "15": return R.style.MyThemeAmberLight;
            case "16": return R.style.MyThemeOrangeLight;
            case "17": return R.style.MyThemeBrownLight;
            case "18": return R.style.MyThemeGreyLight;
            default:   return R.style.MyThemeBlueGreyDEFAULTLight;
        }
    }

    /**
     * Only chooses a style id; applying it to an activity is left to the caller.
     */
    public int getThemeResId(boolean isDark, String colorSelected) {
        return isDark ? darkThemeResId(colorSelected) : lightThemeResId(colorSelected);
    }

    /**
     * Once a value other than -1 is stored, later calls return it whatever isDark they pass, until
     * refreshColors reloads it.
     */
    public int getPrimaryColor(Context context, boolean isDark) {
        if (primaryColor == -1) {
            primaryColor = UiUtils.getColor(context,
                    resolveThemeAttrId(R.attr.my_color_primary_attr, isDark));
        }
        return primaryColor;
    }

    public int getPrimaryDarkColor(Context context, boolean isDark) {
        if (primaryDarkColor == -1) {
            primaryDarkColor = UiUtils.getColor(context,
                    resolveThemeAttrId(R.attr.my_color_primary_dark_attr, isDark));
        }
        return primaryDarkColor;
    }

    public int getAccentColor(Context context, boolean isDark) {
        if (accentColor == -1) {
            accentColor = UiUtils.getColor(context,
                    resolveThemeAttrId(R.attr.my_color_accent_attr, isDark));
        }
        return accentColor;
    }

    /**
     * Resolves primary, primary dark and primary light from the chosen style on every call,
     * without using or touching the cached fields. A colour that fails to resolve becomes -1 in
     * the gradient.
     */
    public StateListDrawable getButtonBackground(Context context, boolean isDark) {
        int primaryId    = resolveThemeAttrId(R.attr.my_color_primary_attr, isDark);
        int primaryDarkId = resolveThemeAttrId(R.attr.my_color_primary_dark_attr, isDark);
        int primaryLightId = resolveThemeAttrId(R.attr.my_color_primary_light_attr, isDark);

        int primary     = UiUtils.getColor(context, primaryId);
        int primaryDark = UiUtils.getColor(context, primaryDarkId);
        int primaryLight = UiUtils.getColor(context, primaryLightId);

        // The pressed gradient runs in the reverse order of the normal one, so pressing swaps the
        // light and dark ends top to bottom.
        int[] stopColors1 = {primaryDark, primary, primaryLight};
        int[] stopColors2 = {primaryLight, primary, primaryDark};

        GradientDrawable normal = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, stopColors1);
        // The radius is in pixels, so any button up to 200 px tall gets fully rounded ends.
        normal.setCornerRadius(100F);

        GradientDrawable pressed = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, stopColors2);
        pressed.setCornerRadius(100F);

        StateListDrawable sla = new StateListDrawable();
        // StateListDrawable uses the first entry that matches. The negated state_pressed entry
        // matches whenever the button is not pressed, and the second entry covers the pressed
        // state.
        sla.addState(new int[]{-android.R.attr.state_pressed}, normal);
        sla.addState(new int[]{android.R.attr.state_pressed}, pressed);

        return sla;
    }

    /**
     * Reloads primary, primary dark and accent after a theme switch.
     */
    public void refreshColors(Context context, boolean isDark) {
        // Unlike the getters, this assigns every field whether or not it is already set, and it
        // follows the new isDark.
        primaryColor = UiUtils.getColor(context,
                resolveThemeAttrId(R.attr.my_color_primary_attr, isDark));
        accentColor = UiUtils.getColor(context,
                resolveThemeAttrId(R.attr.my_color_accent_attr, isDark));
        primaryDarkColor = UiUtils.getColor(context,
                resolveThemeAttrId(R.attr.my_color_primary_dark_attr, isDark));
    }
}
