/*
 * Builds the settings screen as action bar tabs, one for each entry of PAGES, titled by the entry
 * at the same index of TITLES. Selecting a tab creates that page's fragment, swaps it into the
 * fragmentActivity container and keeps it in page. The reset menu item and onCreateDialog act on
 * whatever page holds, through casts to Defaults and DialogCreator. So the page shown must
 * implement the interface each path uses, or the cast throws ClassCastException.
 */
package de.syrero.rain.core.config;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.widget.DialogCreator;

/**
 * The settings hub: one tab per page (location, display, advanced, widget), a menu item that opens
 * the alarms and one that resets the page shown. The "widgetId" extra selects the settings the
 * pages edit.
 */
public class RainConfigure extends AppCompatActivity implements RainAConstants {

    /**
     * PAGES and TITLES are parallel arrays: entry i of one belongs to entry i of the other, and
     * the tab loop counts PAGES. Both must change together and keep the same length.
     */
    static final Class<?>[] PAGES = { RainConfigureLocationFragment.class, RainConfigureDisplayFragment.class,
            RainConfigureAdvancedFragment.class, RainConfigureWidgetFragment.class };
    static final int[] TITLES = { R.string.app_configureLocation, R.string.config_display, R.string.app_configureAdvanced,
            R.string.config_widget };

    /**
     * Replaced on every tab selection; the menu and dialog handlers use whichever fragment it
     * holds at that moment.
     */
    Fragment page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < PAGES.length; i++) {
            // Copied into a final local so that each tab's listener keeps its own index.
            final int index = i;
            actionBar.addTab(actionBar.newTab().setText(TITLES[i]).setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // A new fragment instance is created each time the tab is selected, not reused
                    // from an earlier selection.
                    page = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), PAGES[index].getName());
                    ft.replace(R.id.fragmentActivity, page);
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            }));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The shown page must implement DialogCreator; otherwise this cast throws.
        return ((DialogCreator) page).onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 4 and 3 are matched as literals in onOptionsItemSelected, so both places must change
        // together.
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.app_alarms).setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_default).setIcon(android.R.drawable.ic_menu_revert);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case 4:
                Intent intent = new Intent(this, RainAlarms.class);
                // If the activity was started without a widgetId, -1 is passed on.
                intent.putExtra("widgetId", getIntent().getIntExtra("widgetId", -1));
                startActivity(intent);
                return true;
            // Resetting requires the shown page to implement Defaults.
            case 3:
                ((Defaults) page).backToDefaults();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
