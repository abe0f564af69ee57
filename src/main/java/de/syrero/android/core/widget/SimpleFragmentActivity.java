/*
 * Hosts one fragment whose class comes from the launching Intent, either as a Class under
 * KEY_CLASS or as a class name under KEY_CLASS_NAME, with getAlternativeFragment as a fallback.
 * onCreate creates that fragment and adds it under the tag "Main", or reuses the one the fragment
 * manager restored, and restartFragment later swaps in a fresh instance of the same class. Dialog
 * creation and activity results can be delegated: dialogCreator follows the current fragment when
 * it is a CallbackFragmentProvider, and setResult installs a callback that onActivityResult asks
 * first.
 */
package de.syrero.android.core.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import unnamed.ActivityIds;
import unnamed.ActivityLayouts;
import unnamed.AlternativeResultHost;
import unnamed.CallbackFragmentProvider;
import unnamed.ErrorLogger;
import unnamed.ErrorReporter;

public class SimpleFragmentActivity extends AppCompatActivity implements AlternativeResultHost {
    
    /**
     * Extra keys; the Class under KEY_CLASS is tried first, and the name under KEY_CLASS_NAME only
     * when that yields no class.
     */
    public static final String KEY_CLASS = "class";
    public static final String KEY_CLASS_NAME = "className";
    /**
     * Class of the hosted fragment, kept so restartFragment can build a new instance of it.
     */
    Class originalClass;
    protected Fragment main;
    CallbackFragmentProvider dialogCreator;
    AlternativeResultHost.ActivityResultCallback alternativeActivityResult;

    /**
     * Subclasses can override this to supply a fragment class when the Intent names none;
     * returning null makes onCreate log an error and finish.
     */
    public Class getAlternativeFragment() {
        return null;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handles the result when no callback is set or when the callback returns
        // false.
        if (alternativeActivityResult != null ? !alternativeActivityResult.onActivityResult(requestCode, resultCode, data) : true)
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        try {
            setContentView(ActivityLayouts.fragment_activity);
        } catch (RuntimeException e) {
            Intent intent = getIntent();
            originalClass = null;
            if (intent.hasExtra(KEY_CLASS)) {
                originalClass = (Class)intent.getSerializableExtra(KEY_CLASS);
            }
            if (originalClass == null && intent.hasExtra(KEY_CLASS_NAME)) {
                try {
                    originalClass = Class.forName(intent.getStringExtra(KEY_CLASS_NAME));
                } catch (Exception e2) {
                    ErrorReporter.getInstance().logError(e2);
                }
            }
            throw new IllegalStateException("original class " + originalClass, e);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        final FragmentManager fm = getSupportFragmentManager();

        // After recreation, such as a rotation, the fragment manager has already restored the
        // fragment under this tag, so no new instance is made.
        main = fm.findFragmentByTag("Main");

        if (main == null) {
            originalClass = null;
            
            if (intent.hasExtra(KEY_CLASS)) {
                originalClass = (Class)intent.getSerializableExtra(KEY_CLASS);
            }
            if (originalClass == null && intent.hasExtra(KEY_CLASS_NAME)) {
                try {
                    originalClass = Class.forName(intent.getStringExtra(KEY_CLASS_NAME));
                } catch (Exception e) {
                    ErrorReporter.getInstance().logError(e);
                }
            }

            if (originalClass == null) {
                originalClass = getAlternativeFragment();
            }

            if (originalClass != null) {
                
                try {
                    // newInstance needs an accessible no-argument constructor and a Fragment
                    // subclass, or the cast fails.
                    main = (Fragment)originalClass.newInstance();
                } catch (Exception e) {
                    ErrorLogger.log("class", e);
                    
                    // This returns before the fragment or the back-stack listener is added, so the
                    // activity stays open with an empty container.
                    return;
                }
                
                if (main instanceof CallbackFragmentProvider)
                    dialogCreator = (CallbackFragmentProvider)main;

                FragmentTransaction ft = fm.beginTransaction();

                ft.add(ActivityIds.fragmentActivity, main, "Main");
                ft.commit();
            } else {
                ErrorReporter.getInstance().logError(new NullPointerException("no class for this " + getClass().getName() + " " + intent.getStringExtra("className")));
                
                // With no class to show, the activity closes itself.
                finish();
                return;
            }
        } else {
            // The restored fragment's class is remembered so restartFragment still works after
            // recreation.
            originalClass = main.getClass();
            if (main instanceof CallbackFragmentProvider)
                dialogCreator = (CallbackFragmentProvider)main;
        }
        
        // This keeps dialogCreator on the fragment now in the container after each back-stack
        // change; if that fragment is not a provider, the previous value stays.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(ActivityIds.fragmentActivity);

                if (fragment instanceof CallbackFragmentProvider)
                    dialogCreator = (CallbackFragmentProvider)fragment;
            }
        });
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog ids are forwarded to the current provider, and null is returned when there is
        // none.
        if (dialogCreator != null)
            return dialogCreator.createDialog(id);
        else
            return null;
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            final FragmentManager fm = getSupportFragmentManager();
            
            // The Up button pops one back-stack entry and closes the activity only when the stack
            // is empty.
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
            else
                finish();
            
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    public void restartFragment() {
        // originalClass is set when the fragment was created here or restored by the fragment
        // manager; without it this method does nothing.
        if (originalClass == null)
            return;
        
        final FragmentManager fm = getSupportFragmentManager();
            
        int count = fm.getBackStackEntryCount();

        // Each entry is popped once, for example three pops for a count of three; the pops are
        // queued, not run at once.
        for(int i = 0; i < count; ++ i)
            fm.popBackStack();

        if (main != null) {
            FragmentTransaction ft = fm.beginTransaction();
            
            // The old main fragment is removed before a new one is added under the same "Main"
            // tag.
            ft.remove(main);
            ft.commit();
        }
        
        try {
            // On failure the error is logged and the container is left without a main fragment.
            main = (Fragment)originalClass.newInstance();
        } catch (Exception e) {
            ErrorLogger.log("class", e);
            
            return;
        }

        if (main instanceof CallbackFragmentProvider)
            dialogCreator = (CallbackFragmentProvider)main;

        FragmentTransaction ft = fm.beginTransaction();

        ft.add(ActivityIds.fragmentActivity, main, "Main");
        ft.commit();
    }
    
    @Override
    public void setResult(AlternativeResultHost.ActivityResultCallback alternativeActivityResult) {
        this.alternativeActivityResult = alternativeActivityResult;
    }
}
