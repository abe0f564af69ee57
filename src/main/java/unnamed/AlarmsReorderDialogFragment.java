/*
 * Lets the user reorder a location's alarms in a list dialog. The alarms are loaded once into a
 * working list; each tap moves the tapped alarm up one place and redraws the labels. OK writes
 * each list index back as that alarm's priority and then notifies the listener. Cancel discards
 * the working list, so nothing is saved until OK.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.syrero.rain.core.util.AlarmDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Orders the alarms of the host activity's location ("locationId" extra): a tap moves an alarm one
 * place up, OK stores the order as the alarms' priorities.
 */
public class AlarmsReorderDialogFragment extends DialogFragment {

    public interface OnAlarmsChangedListener {
        void onAlarmsChanged();
    }

    /**
     * Optional; when it is null, OK still saves the order but nothing is notified.
     */
    public OnAlarmsChangedListener listener;
    public AlarmDatabase store;
    public List<AlarmDatabase.Alarm> alarms;

    public void setListener(OnAlarmsChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the alarm at position one place up; the first stays.
     */
    public static void moveUp(List<AlarmDatabase.Alarm> alarms, int position) {
        // For [A,B,C], position 2 gives [A,C,B]; position 0 leaves the list unchanged.
        if (position > 0) {
            alarms.add(position - 1, alarms.remove(position));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The location comes from the host activity's intent, so the dialog needs an activity
        // started with that extra.
        store = new AlarmDatabase(getContext(), getActivity().getIntent().getStringExtra("locationId"));
        // Copied into an ArrayList because Arrays.asList is fixed-size, and moveUp removes and
        // inserts.
        alarms = new ArrayList<AlarmDatabase.Alarm>(Arrays.asList(store.getAlarms()));

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        fill(adapter);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.config_alarms_priority)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Priority is the final index, starting at 0, so the top row gets priority
                        // 0; every alarm is saved, including unmoved ones.
                        for (int i = 0; i < alarms.size(); i++) {
                            AlarmDatabase.Alarm alarm = alarms.get(i);
                            alarm.priority = i;
                            store.save(alarm, true);
                        }
                        if (listener != null) {
                            listener.onAlarmsChanged();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Set on the list itself so a tap does not close the dialog.
        final ListView list = dialog.getListView();
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Refilling after the move keeps the shown numbers in step with the new order.
            moveUp(alarms, position);
            fill(adapter);
        });
        return dialog;
    }

    /**
     * Rebuilds every label from scratch, numbered from 1, so the rows always match the list
     * indices.
     */
    private void fill(ArrayAdapter<String> adapter) {
        adapter.clear();
        for (int i = 0; i < alarms.size(); i++) {
            adapter.add((i + 1) + ". " + alarms.get(i).name);
        }
    }
}
