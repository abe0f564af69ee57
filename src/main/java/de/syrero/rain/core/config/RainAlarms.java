/*
 * Runs a two-pane alarm editor, with the alarm list in the left container and a RainAlarmFragment
 * in the right one. The activity registers itself as the list's opener and delete listener, so
 * list clicks call open here. open records openId, highlights the row, frames the right pane and
 * swaps in a new alarm fragment. The alarm fragment calls close back, which can requery the list
 * and clear the pane; deleting the open alarm clears it too. The id to show comes from the KEY_ID
 * intent extra and is written back to the intent on each open.
 */
package de.syrero.rain.core.config;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Util;

public class RainAlarms extends AppCompatActivity implements
        RainAConstants, CloseListener, DeleteListener,
        OpenListener {

    public static final String KEY_ID = "id";

    private RainAlarmsFragment list;
    private View right;
    private float density;

    /**
     * Id shown in the right pane; -1 after closeRight, and also after open(-1).
     */
    long openId;

    /**
     * Stays -1 unless the intent carries "widgetId"; it selects which preferences set is read for
     * the volume stream.
     */
    private int widgetId = -1;
    private long id;

    @Override
    public void close(final boolean refresh, final boolean stayOpen) {
        if (refresh) {
            list.refresh();
        }

        if (!stayOpen) {
            closeRight();
        }
    }

    /**
     * Undoes the framing done in open and clears the list highlight, because select(-1) finds no
     * row. The transaction is committed even when no fragment was added, so the call works when
     * the pane is already empty.
     */
    void closeRight() {
        openId = -1;
        final int pad = 0;

        right.setPadding(pad, pad, pad, pad);
        right.setBackgroundColor(Color.TRANSPARENT);
        list.select(-1);

        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();

        final RainAlarmFragment fragment = (RainAlarmFragment) manager.findFragmentById(R.id.alarms2_right);

        if (fragment != null) {
            if (fragment.isAdded()) {
                transaction.remove(fragment);
            }
        }

        transaction.commit();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarms2);

        {
            final Intent intent = getIntent();
            if (intent.hasExtra("widgetId"))
                widgetId = intent.getIntExtra(
                        "widgetId", widgetId);

            // Without KEY_ID this is -1, and open(-1) still fills the right pane.
            id = intent.getLongExtra(KEY_ID, -1);
        }

        density = getResources().getDisplayMetrics().density;

        right = findViewById(R.id.alarms2_right);

        list = (RainAlarmsFragment) getSupportFragmentManager().findFragmentById(R.id.alarms2_left);

        // With these set, list clicks and deletes reach this activity instead of the list starting
        // SimpleFragmentActivity.
        list.setIdOpener(this);
        list.setDeleteListener(this);

        open(id);

        // The stream number comes from the widget's preferences and falls back to 5.
        setVolumeControlStream(Util.getPreferences(this, widgetId).getInt("volumeStream", 5));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        // The list handles dialog 17 and returns null for any other id, which then goes to the
        // alarm fragment in the right pane; the result is null if neither builds a dialog.
        Dialog dialog = list.onCreateDialog(id);
        if (dialog == null) {
            final RainAlarmFragment fragment = (RainAlarmFragment) getSupportFragmentManager().findFragmentById(R.id.alarms2_right);
            if (fragment != null) {
                dialog = fragment.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public void onDelete(final long id) {
        // The -1 check keeps a delete of id -1 from closing the pane while openId is also -1.
        if (id != -1 && id == openId) {
            closeRight();
        }
    }

    @Override
    public void open(final long id) {
        openId = id;

        list.select(id);
        // onCreate reads KEY_ID from the same intent, so a recreated activity reopens the alarm
        // that was last shown.
        getIntent().putExtra(KEY_ID, id);

        // Converts 10 dp to pixels; for example, density 2.0 gives 20 px on every side.
        final int pad = (int) (10 * density);
        right.setPadding(pad, pad, pad, pad);
        right.setBackgroundColor(0xff333339);

        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();

        final RainAlarmFragment fragment = (RainAlarmFragment) manager.findFragmentById(R.id.alarms2_right);

        if (fragment != null) {
            if (fragment.isAdded()) {
                transaction.remove(fragment);
            }
        }

        // A fresh fragment is built on every open, even for the same id, and the old one is
        // removed in the same transaction.
        final RainAlarmFragment newFragment = new RainAlarmFragment();
        newFragment.setClose(this);

        transaction.add(R.id.alarms2_right, newFragment, "Alarm");

        transaction.commit();
    }

}
