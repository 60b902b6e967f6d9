/*
 * Checks SearchMenuController against the real top-right menu inflated into a bare Toolbar. Making
 * the search item visible also enables it, and hiding it also disables it. A submitted query
 * reaches the listener. While the search view is open, the search item is the only visible item.
 * Collapsing the item is reported. The listener records into calls, and the order is checked once
 * the expand and collapse have run.
 */
package app.reader.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.valrelin.vttvfullpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchMenuControllerTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    @Test
    public void theSearchItemSubmitsQueriesHidesTheOtherItemsAndReportsItsCollapse() {
        Toolbar toolbar = new Toolbar(activity);
        activity.setContentView(toolbar);
        toolbar.inflateMenu(R.menu.menu_top_right);
        Menu menu = toolbar.getMenu();
        SearchMenuController controller = new SearchMenuController(activity, activity, menu, new SearchMenuController.SearchListener() {
            @Override public void onQuerySubmitted(String query) { calls.add("query " + query); }
            @Override public void onSearchCollapsed() { calls.add("collapsed"); }
        });
        controller.initSearchItem();
        MenuItem search = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) search.getActionView();

        controller.setSearchItemVisible(true);
        assertTrue(search.isVisible() && search.isEnabled());

        // Submitting with true sends the query before the view is opened by setIconified(false).
        searchView.setQuery("milk", true);
        searchView.setIconified(false);
        for (int i = 0; i < menu.size(); i++) {
            // The item title is the failure message, so a failing item is named. Only the search
            // item itself is expected to stay visible.
            assertEquals(menu.getItem(i).getTitle().toString(), menu.getItem(i) == search, menu.getItem(i).isVisible());
        }
        // One expand followed by one collapse is expected to report "collapsed" exactly once,
        // after the query.
        search.expandActionView();
        search.collapseActionView();
        assertEquals("[query milk, collapsed]", calls.toString());

        controller.setSearchItemVisible(false);
        assertFalse(search.isVisible() || search.isEnabled());
    }
}
