/*
 * Connects the search action view of an options menu to a SearchListener. initSearchItem finds the
 * search item, sets up its SearchView (searchable info, hint, submit button) and registers this
 * object for query, click and collapse events. A submitted query goes to onQuerySubmitted, and
 * collapsing the item (or closing the view below API 14) goes to onSearchCollapsed. Clicking the
 * search icon hides every other menu item. initSearchItem must run first, because searchMenuItem
 * is only assigned there.
 */
package app.reader.intent;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

public class SearchMenuController
    implements
        SearchView.OnQueryTextListener,
        View.OnClickListener,
        MenuItem.OnActionExpandListener,
        SearchView.OnCloseListener
{

	private final String TAG = SearchMenuController.class.getSimpleName();

	public interface SearchListener {
		void onQuerySubmitted(String query);
		void onSearchCollapsed();
	}

	private final Activity activity;
	private final Context appContext;
	private final Menu menu;
	private final SearchListener listener;

	private MenuItem searchMenuItem;

	public SearchMenuController(
            Activity activity,
            Context context,
            Menu menu,
            SearchListener listener )
    {
		this.activity = activity;
        // Only the system service lookup uses the application context; the activity is still
        // needed for its component name and resources.
        appContext = context.getApplicationContext();
		this.menu = menu;
		this.listener = listener;
	}

	/* ===============================
	   PUBLIC API
	   =============================== */

	public void initSearchItem() {
		// With a null menu searchMenuItem stays null, so setSearchItemVisible later only logs an
		// error.
		if (null == menu) return;

		searchMenuItem = menu.findItem(R.id.menu_item_search);
		if (searchMenuItem != null) {
			// Any exception while binding is logged and swallowed, such as a ClassCastException
			// when the action view is not a SearchView; the item then has no listeners attached.
			try {
				bindSearchView();
			} catch (Exception e) {
				UiUtils.logError(TAG, "ko "+e);
			}
		}
	}

	public void setSearchItemVisible(boolean visible) {
		if(searchMenuItem != null) {
			searchMenuItem.setVisible(visible);
			// A hidden item is also disabled, so it cannot be triggered while invisible.
			searchMenuItem.setEnabled(visible);
		} else {
			UiUtils.logError(TAG, "ko, mMenuItemSearch null");
		}
	}

	/* ===============================
	   SearchView callbacks
	   =============================== */

	@Override
	public boolean onQueryTextSubmit(String query) {
		UiUtils.logDebug(TAG, "onQueryTextSubmit " + query);
		if (listener != null) {
			listener.onQuerySubmitted(query);
		}
		// Returning false lets the SearchView also perform its default submit handling after the
		// listener has been notified.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every text change is consumed without acting on it, so only submits reach the listener.
		return true;
	}

	@Override
	public void onClick(View v) {
		// Hides all menu items except the search item; nothing in this class makes them visible
		// again.
		showSearchItem(searchMenuItem);
	}

	/* ===============================
	   ActionBar API 14+
	   =============================== */

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
        UiUtils.logDebug(TAG, "onMenuItemActionCollapse " + item.getItemId());
		collapseSearch(item);
		// Returning true lets the collapse proceed after the listener is told.
		return true;
	}

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        UiUtils.logDebug(TAG, "onMenuItemActionExpand " + item.getItemId());
        return true;
    }

    /* ===============================
	   SearchView.OnCloseListener
	   =============================== */

	@Override
	public boolean onClose() {
		collapseSearch(searchMenuItem);
		return true;
	}

	/* ===============================
	   INTERNAL
	   =============================== */

	private void bindSearchView() {
		if (appContext == null || activity == null)
			return;

		// The cast throws if the layout supplies a different view type, and initSearchItem catches
		// it.
		SearchView sv = (SearchView) searchMenuItem.getActionView();
		if (sv == null)
			return;

		final SearchManager sm = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

		if (sm != null) {
			// Searchable info is applied only when the system returns one for this activity;
			// otherwise the view still works with the settings below.
			SearchableInfo info = sm.getSearchableInfo(activity.getComponentName());
			if (info != null) {
				sv.setSearchableInfo(info);
			}
		}

		sv.setQueryHint(activity.getResources().getString(R.string.search));
		// The field is shown expanded instead of as a collapsed icon.
		sv.setIconifiedByDefault(false);
		sv.setSubmitButtonEnabled(true);

		sv.setOnQueryTextListener(this);
		sv.setOnSearchClickListener(this);

		bindCloseListener(searchMenuItem, sv);
	}

	private void bindCloseListener(MenuItem item, SearchView sv) {
		// Only one path is registered, so onSearchCollapsed is reported once: through item
		// collapse on API 14+, and through SearchView close below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			item.setOnActionExpandListener(this);
		} else {
			sv.setOnCloseListener(this);
		}
	}

	/* ===============================
	   UI helper
	   =============================== */

	private void showSearchItem(MenuItem searchItem) {
		hideOtherItems(searchItem);
	}

	private void hideOtherItems(MenuItem keep) {
		final int size = getMenuSize();
		for (int i = 0; i < size; i++) {
			MenuItem item = menu.getItem(i);
			// Items are compared by identity, and null entries are skipped.
			if (item != null && item != keep) {
				item.setVisible(false);
			}
		}
	}

	private void collapseSearch(MenuItem item) {
		notifyCollapsed(item);
	}

	/* ===============================
	   Helpers
	   =============================== */

	private int getMenuSize() {
		return menu != null ? menu.size() : 0;
	}

	private void notifyCollapsed(MenuItem item) {
        if (listener != null) {
            listener.onSearchCollapsed();
        }
	}
}
