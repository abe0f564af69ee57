/*
 * Activity that shows one fragment whose class arrives as a Serializable extra under KEY_CLASS;
 * the action bar's up arrow closes the activity. The fragment is added under the tag Main, and on
 * recreation the restored fragment with that tag is reused instead of creating another. If the
 * fragment implements DialogCreator, onCreateDialog is passed to it.
 */
package de.syrero.rain.core.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Util;

public class SimpleFragmentActivity extends AppCompatActivity implements RainAConstants {

    public static final String KEY_CLASS = "class";

    private DialogCreator dialogCreator;

    private Fragment main;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity);

        Util.prepareCatcher(this);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so adding a new
        // one would stack a second copy.
        main = fragmentManager.findFragmentByTag("Main");

        if (main == null) {
            // The class needs a public no-argument constructor and must extend Fragment; a missing
            // extra or a failed instantiation ends in an IllegalStateException.
            Class clazz = (Class) intent.getSerializableExtra(KEY_CLASS);

            try {
                main = (Fragment) clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(KEY_CLASS, e);
            }

            if (main instanceof DialogCreator) {
                dialogCreator = (DialogCreator) main;
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.fragmentActivity, main, "Main");

            fragmentTransaction.commit();
        } else {
            // The field belongs to each activity instance, so it is set again from the restored
            // fragment.
            if (main instanceof DialogCreator) {
                dialogCreator = (DialogCreator) main;
            }
        }

        // The volume stream comes from preferences keyed by the widgetId extra, or -1 without one,
        // and defaults to 5.
        setVolumeControlStream(Util.getPreferences(this,
                intent.hasExtra("widgetId") ? intent.getIntExtra("widgetId", -1) : -1)
                .getInt("volumeStream", 5));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Without a DialogCreator fragment, no dialog is created for any id.
        if (dialogCreator != null) {
            return dialogCreator.onCreateDialog(id);
        }

        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == Util.HOME) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
