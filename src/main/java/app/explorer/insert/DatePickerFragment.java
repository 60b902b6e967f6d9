/*
 * Shows a system date picker dialog and turns the chosen day into a locale-formatted string for
 * the hosting activity. The static show method builds the fragment with a theme flag and a display
 * code stored in its arguments. onCreate reads those arguments back, onAttach takes an activity
 * host as the listener, and onCreateDialog starts the picker at today's date. onDateSet formats
 * the pick with the style the display code selects, hands it to the listener and dismisses the
 * dialog; an activity host that does not implement OnDatePickedListener fails to attach with a
 * ClassCastException.
 */
package app.explorer.insert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import app.preferences.UiUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	private static final String TAG = DatePickerFragment.class.getSimpleName();
	
	/**
	 * Argument keys; values go through the fragment's arguments Bundle so the framework restores
	 * them when it recreates the fragment.
	 */
	private static final String ARG_IS_THEME_DARK = "ARG_IS_THEME_DARK";
	private static final String ARG_DAY_PICKER_DISPLAY = "ARG_DAY_PICKER_DISPLAY";
	
	public interface OnDatePickedListener {
		void onDatePicked(String dateDescription);
	}
	
	private Activity mActivity;
	private OnDatePickedListener mListener;
	private boolean isDarkTheme = false;
	/**
	 * Display code read by getDateStyle; "0" selects DateFormat.SHORT and is also what a missing
	 * argument turns into there.
	 */
	private String mDisplay = "0";
	
	/**
	 * The values travel in arguments rather than fields because the framework recreates fragments
	 * through the no-argument constructor, which would lose plain fields.
	 */
	private static DatePickerFragment newInstance(boolean isDarkTheme, String display) {
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_THEME_DARK, isDarkTheme);
		args.putString(ARG_DAY_PICKER_DISPLAY, display);
		fragment.setArguments(args);
		return fragment;
	}
	
	private static void showFragment(androidx.appcompat.app.AppCompatActivity activity, androidx.fragment.app.DialogFragment fragment) {
		if (activity == null || fragment == null) {
			return;
		}
		
		try {
			Class clazz = fragment.getClass();
			if (clazz == null) {
				return;
			}
			
			String clazzName = clazz.getSimpleName();
			if (clazzName == null) {
				return;
			}
			
			// Tag is the simple class name plus "_tag", so this fragment is tagged
			// "DatePickerFragment_tag".
			String itemTAG = clazzName + "_tag";
			fragment.show(activity.getSupportFragmentManager(), itemTAG);
		} catch (IllegalStateException e) {
			UiUtils.logError(TAG, "ko " + e);
		} catch (Exception e) {
			UiUtils.logError(TAG, "ko " + e);
		}
		
	}

	public static void show(androidx.appcompat.app.AppCompatActivity activity, boolean isDarkTheme, String display) {
		showFragment(activity, newInstance(isDarkTheme, display));
	}
	
	/**
	 * Maps the display code to a DateFormat style: "0" SHORT, "1" MEDIUM, "2" LONG, "3" FULL, and
	 * any other code such as "7" falls back to SHORT. A null code is reset to "0" first because
	 * switching on a null String throws NullPointerException.
	 */
	private int getDateStyle() {
		if(mDisplay == null) {
			mDisplay = "0";
		}
		switch (mDisplay) {
			case "0": return DateFormat.SHORT;
			case "1": return DateFormat.MEDIUM;
			case "2": return DateFormat.LONG;
			case "3": return DateFormat.FULL;
			default:  return DateFormat.SHORT;
		}
	}

	@Override
	public void onDetach() {
		// Dropping both references means a date set after detach skips the listener instead of
		// calling a stale activity.
		mActivity = null;
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only activity contexts are cast; a failed cast is rethrown with a message naming the
		// required interface.
		if (context instanceof Activity) {
			try {
				mListener = (OnDatePickedListener) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString()
						+ " must implement " + OnDatePickedListener.class.getSimpleName());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Captured here because onCreateDialog uses it as the dialog context and onDateSet uses it
		// for the error toast.
		mActivity = getActivity();
		
		Bundle args = getArguments();
		if(args != null) {
			isDarkTheme = args.getBoolean(ARG_IS_THEME_DARK);
			mDisplay = args.getString(ARG_DAY_PICKER_DISPLAY);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		if (isDarkTheme) {
			return new DatePickerDialog(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, this, year, month, day);
		}
		
		return new DatePickerDialog(mActivity, this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		Calendar calendar = Calendar.getInstance();
	    // Zeroing the time first clears the millisecond field, which set(year, month, day, 0, 0,
	    // 0) leaves untouched, so the Date is exactly midnight. The picker's month is zero-based,
	    // matching Calendar's.
	    calendar.setTimeInMillis(0);
	    calendar.set(year, month, day, 0, 0, 0);
	    Date chosenDate = calendar.getTime();

	    // Formatted with the device's default locale, so the same pick reads differently per
	    // language and style.
	    DateFormat df_medium_uk = DateFormat.getDateInstance(getDateStyle(), Locale.getDefault());
	    
	    String timeStamp = "";
	    if (df_medium_uk != null) {
	    	timeStamp = df_medium_uk.format(chosenDate);
		}
	    
	    // An empty result only shows a toast; the listener is called only with a non-empty string.
	    if(timeStamp == null || timeStamp.length() <= 0) {
	    	UiUtils.showToast(mActivity, "Error");
	    }else{
	    	if(mListener != null) {
	    		mListener.onDatePicked(timeStamp);
	    	}
	    }
	    
	    // Dismissed in both the error and success cases.
	    dismiss();
	}
}
