/*
 * Lists the alarms of one widget instance from AlarmsDB and offers add, edit, delete, copy and
 * reset to defaults. The widgetId comes from the host activity's intent. onCreateView opens the
 * database and binds its overview cursor to an AlarmsAdapter, and refresh requeries that cursor
 * after each change. An alarm is opened either through a registered OpenListener or by starting
 * SimpleFragmentActivity with RainAlarmFragment for a result; RESULT_OK from that activity
 * triggers refresh. A copy stores the source id in copyId, and dialog 17 lets the user pick the
 * target instance, the default one or any widget.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.adapter.AlarmsAdapter;
import de.syrero.rain.core.util.AlarmsDB;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WidgetUtil;
import de.syrero.rain.core.widget.DialogCreator;
import de.syrero.rain.core.widget.SimpleFragmentActivity;

public class RainAlarmsFragment extends ListFragment implements RainAConstants,
        Defaults, DialogCreator {

    public static final int REQUEST_CODE_ALARM = 0;

    /**
     * Created in onCreateView; refresh, select and onDestroy dereference it, so they need the view
     * to have been created.
     */
    private AlarmsAdapter alarms = null;

    /**
     * Opened in onCreateView and closed there before reopening, and again in onDestroy.
     */
    AlarmsDB db;

    int widgetId = -1;

    /**
     * Set by the copy menu action and read later by the dialog 17 click handler, which copies this
     * alarm.
     */
    long copyId = -1;

    private DeleteListener deleteListener;
    private OpenListener idOpener;

    /**
     * Read from the default (-1) preferences. It decides whether a copy asks for a target or
     * copies straight into the current instance.
     */
    private boolean instances;

    @Override
    public void backToDefaults() {
        // Replaces this widget's alarms in the database, then requeries so the list shows the
        // result.
        db.reinitialize(widgetId);

        refresh();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_ALARM:
                // Cancelled or failed results leave the list unrequeried.
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // info.id is the row id the adapter supplies for the long-pressed row.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            // edit
            case 5:
                open(info.id);
                break;
            // delete
            case 6:
                // The row is deleted and the list requeried before the listener is told, so the
                // activity can clear its right pane if that alarm was open.
                db.delete(info.id);
                refresh();
                if (deleteListener != null) {
                    deleteListener.onDelete(info.id);
                }
                break;
            // copy, asking for the target instance if there are several
            case 7:
                copyId = info.id;
                // Without instances the copy goes into the same widgetId, so the duplicate appears
                // in this list and a refresh is needed.
                if (instances) {
                    // showDialog goes to the activity's onCreateDialog; RainAlarms passes id 17
                    // back to this fragment's onCreateDialog.
                    getActivity().showDialog(17);
                } else {
                    db.copy(copyId, widgetId);
                    refresh();
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuItem item;
        // Item ids 5, 6 and 7 must match onContextItemSelected. The order values 0, 1 and 2 place
        // copy between edit and delete.
        item = menu.add(0, 5, 0, R.string.menu_edit);

        item.setIcon(android.R.drawable.ic_menu_edit);

        item = menu.add(0, 6, 2, R.string.menu_delete);

        item.setIcon(android.R.drawable.ic_menu_delete);

        // Copy is offered only when at least one widget id exists.
        if (WidgetUtil.getWidgetIds(getActivity()).length > 0) {
            item = menu.add(0, 7, 1, R.string.menu_copy);

            item.setIcon(android.R.drawable.ic_menu_share);
        }
    }

    @Override
    public Dialog onCreateDialog(final int id) {

        final Activity a = getActivity();

        Dialog dialog = null;

        switch (id) {
            // choose the instance to copy an alarm to
            case 17:

                final AlertDialog.Builder builder = new AlertDialog.Builder(a);

                final int[] widgetIds = WidgetUtil.getWidgetIds(a);
                // Slot 0 is the default instance (-1) and slot i maps to widgetIds[i-1]. For
                // example, widgetIds {12, 40} with widgetId 40 gives three entries with slot 2
                // preselected; if no id matches, slot 0 stays selected.
                final String[] items = new String[widgetIds.length + 1];
                int index = 0;

                items[0] = Util.getInstanceName(a,
                        -1,
                        Util.getPreferences(a, -1));

                for (int i = 1; i < items.length; i++) {
                    items[i] = Util.getInstanceName(a, widgetIds[i - 1],
                            Util.getPreferences(a, widgetIds[i - 1]));

                    if (widgetIds[i - 1] == widgetId) {
                        index = i;
                    }
                }

                builder.setTitle(R.string.main_instances).setSingleChoiceItems(
                        items, index, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                final Activity a = getActivity();
                                if (a != null) {
                                    // Ids are read again at click time and mapped with the same
                                    // offset of one, so which 0 means instance -1.
                                    final int[] widgetIds = WidgetUtil.getWidgetIds(
                                            a);

                                    int widgetId = -1;

                                    if (which > 0) {
                                        widgetId = widgetIds[which - 1];
                                    }

                                    db.copy(copyId, widgetId);

                                    // The list is requeried only when the copy landed in the
                                    // instance shown here.
                                    if (widgetId == RainAlarmsFragment.this.widgetId) {
                                        refresh();
                                    }

                                    // Removing the dialog makes the next showDialog(17) build it
                                    // anew with the current widgets and selection, instead of
                                    // reusing the cached one.
                                    a.removeDialog(17);
                                }
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                final Activity a = getActivity();
                                if (a != null) {
                                    a.removeDialog(17);
                                }
                            }
                        }
                );

                dialog = builder.create();

                break;
        }

        return dialog;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // add the items only once
        if (menu.findItem(4) == null) {
            MenuItem item;
            item = menu.add(0, 4, 0, R.string.menu_add);

            item.setIcon(android.R.drawable.ic_menu_add);

            Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);

            // The reset-to-defaults item appears only when hosted by SimpleFragmentActivity, not
            // in the two-pane RainAlarms screen.
            if (getActivity() instanceof SimpleFragmentActivity) {
                item = menu.add(0, 3, 1, R.string.menu_default);

                item.setIcon(android.R.drawable.ic_menu_revert);

                Util.setShowAsAction(item, Util.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final Activity a;
        final View view;

        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.alarms, container, false);

        a = getActivity();

        AnalyticsUtil.trackScreenView(
                Util.getPreferences(a, -1).getBoolean("googleAnalytics", false), a,
                "Alarms Settings Screen");

        if (getActivity() instanceof SimpleFragmentActivity) {
            a.setTitle(R.string.app_alarms);
        }

        final Intent intent = a.getIntent();

        if (intent.hasExtra("widgetId"))
            widgetId = intent.getIntExtra(
                    "widgetId", widgetId);

        // If the view is created again, the earlier connection is closed first, so only one stays
        // open.
        if (db != null) {
            db.close();
        }

        db = new AlarmsDB(a);
        db.open();

        final Cursor countries = db.getOverview(widgetId);

        // The activity manages the cursor's lifecycle; onDestroy stops this before closing the
        // database.
        a.startManagingCursor(countries);

        alarms = new AlarmsAdapter(a, countries);

        setListAdapter(alarms);

        instances = Util.getPreferences(a, -1).getBoolean("instances", false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().stopManagingCursor(alarms.getCursor());
        if (db != null) {
            db.close();
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v,
                                final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        open(id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // add
            case 4:
                // -1 stands for a new alarm; on the activity path KEY_ID is then left out of the
                // intent.
                open(-1);

                return true;
            // back to defaults
            case 3:
                backToDefaults();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerForContextMenu(getListView());
    }

    protected void open(final long id) {
        // With no opener registered, editing runs in a separate activity whose OK result triggers
        // refresh via REQUEST_CODE_ALARM.
        if (idOpener == null) {
            final Intent intent = new Intent(getActivity(),
                    SimpleFragmentActivity.class);

            intent.putExtra("widgetId", widgetId);
            intent.putExtra("class", RainAlarmFragment.class);

            if (id != -1) {
                intent.putExtra(RainAlarms.KEY_ID, id);
            }

            startActivityForResult(intent, REQUEST_CODE_ALARM);
        } else {
            idOpener.open(id);
        }
    }

    protected void refresh() {
        // Reruns the overview query on the same cursor, so the adapter shows the new rows without
        // being rebuilt.
        alarms.getCursor().requery();
    }

    /**
     * Scans the cursor from the start and compares column 0 with id. index stays -1 when nothing
     * matches, which clears the highlight; that is how select(-1) is used. The cursor position is
     * left where the scan stopped.
     */
    protected void select(final long id) {
        final Cursor alarms = this.alarms.getCursor();

        alarms.moveToPosition(-1);

        int index = -1;
        while (alarms.moveToNext()) {
            final long currentId = alarms.getLong(0);

            if (id == currentId) {
                index = alarms.getPosition();
                break;
            }
        }

        this.alarms.setSelected(index);
        this.alarms.notifyDataSetChanged();
    }

    public void setDeleteListener(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setIdOpener(final OpenListener idOpener) {
        this.idOpener = idOpener;
    }
}
