/*
 * Shows the help screen: a list of entries that open the diagnosis screen, how-to dialogs and
 * fragments, outside web pages, the about dialog, a widget theme preview, the privacy policy and
 * the legal notices. onCreate resolves realWidgetId and wires each entry, where a label and a
 * button share one click listener. The three dialogs go through the activity's managed showDialog
 * mechanism: onCreateDialog builds each one from its DIALOG_ constant. The general how-to dialog
 * runs a two-image loop through imageHowToHandler, and the widget dialog swaps preview layouts
 * chosen in a spinner. Most actions send an event through appTracker, and a failed browser launch
 * ends in showSnackBar.
 */
package de.syrero.rain.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.android.core.widget.StateImageButton;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.CloudRegistration;
import de.syrero.rain.core.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import unnamed.Analytics;
import unnamed.AlarmScheduler;
import unnamed.AppConstants;
import unnamed.DeviceUtil;
import unnamed.DrawableResources;
import unnamed.HowToMapFragment;
import unnamed.HowToNotificationFragment;
import unnamed.LayoutIds2;
import unnamed.LegalNoticesFragment;
import unnamed.PrivacyPolicyFragment;
import unnamed.StringRes;
import unnamed.ViewIds;
import unnamed.WidgetIdLookup;

public class Help2 extends AppCompatActivity implements AppConstants {

    /**
     * Keys of the managed dialogs; showDialog(id) has onCreateDialog build the dialog the first
     * time, and later calls reuse it unless removeDialog discarded it.
     */
    private final static int DIALOG_ABOUT = 6;
    private final static int DIALOG_HOWTO_GENERAL = 31;
    private final static int DIALOG_WIDGET = 136;
    Analytics appTracker;
    /**
     * -1 means no widget; onCreate sets it, and the widget dialog uses it to pick the theme that
     * is selected at first.
     */
    int realWidgetId = -1;
    /**
     * Root of the widget dialog's content, kept as a field after it is inflated in onCreateDialog.
     */
    ViewGroup dialog_widgetView = null;

    /**
     * Created with the activity on the UI thread, so the two runnables below run on the main
     * looper and may touch views.
     */
    Handler imageHowToHandler = new Handler();

    /**
     * Together with imageHowTo2 this forms a loop: each shows its image and posts the other 2000
     * ms later, so the picture alternates every two seconds. The loop ends once imageHowTo is no
     * longer shown, for example after the dialog closes, because then nothing is posted again.
     */
    Runnable imageHowTo1 = new Runnable() {
        public void run() {
            View view = imageHowTo;
            if (view != null && view.isShown()) {
                imageHowTo.setImageResource(DrawableResources.howto_1);
                imageHowToHandler.postDelayed(imageHowTo2, 2000);
            }
        }
    };
    Runnable imageHowTo2 = new Runnable() {
        public void run() {
            View view = imageHowTo;
            if (view != null && view.isShown()) {
                imageHowTo.setImageResource(DrawableResources.howto_2);
                imageHowToHandler.postDelayed(imageHowTo1, 2000);
            }
        }
    };

    /**
     * The image of the most recently built general how-to dialog; both runnables read this field
     * at run time, not the view they were started with.
     */
    ImageView imageHowTo;
    float density;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 99:
                if (resultCode == 1) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the up arrow; a tap on it arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(LayoutIds2.help2);
        DeviceUtil.applyWindowInsets(findViewById(ViewIds.outer), true, true, true, true);

        Intent intent = getIntent();

        // An explicit widget id from the caller wins. Otherwise the first id from LocationUtil is
        // taken, and realWidgetId stays -1 when that array is empty.
        if (intent.hasExtra("realWidgetId")) {
            realWidgetId = intent.getIntExtra("realWidgetId", -1);
        }

        if (realWidgetId == -1) {
            int[] widgetIds = LocationUtil.getWidgetIdsState(this, null);
            if (widgetIds.length > 0) {
                realWidgetId = widgetIds[0];
            }
        }

        // appTracker is assigned only at the end of onCreate, but the listeners read it only when
        // clicked, after onCreate has returned.
        View view = (TextView) findViewById(ViewIds.help_diagnoseTV);
        View button = (StateImageButton) findViewById(ViewIds.help_diagnose);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("item_id", "help_diagnose");
                appTracker.track("click", params);
                Intent intent = new Intent(Help2.this, HelpDiagnose.class);
                intent.setAction("none");
                startActivity(intent);
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        view = (TextView) findViewById(ViewIds.help_howtoTV);
        button = (StateImageButton) findViewById(ViewIds.help_howto);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog removes itself when closed, so each call here builds it anew with a
                // fresh image loop.
                showDialog(DIALOG_HOWTO_GENERAL);
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        view = (TextView) findViewById(ViewIds.help_mapTV);
        button = (StateImageButton) findViewById(ViewIds.help_map);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("item_id", "help_map");
                appTracker.track("dialog", params);
                HowToMapFragment.showHowToMap(Help2.this);
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        view = (TextView) findViewById(ViewIds.help_notificationTV);
        button = (StateImageButton) findViewById(ViewIds.help_notification);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("item_id", "help_notification");
                appTracker.track("dialog", params);
                HowToNotificationFragment.showHowTo(Help2.this);
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        view = (TextView) findViewById(ViewIds.help_widgetTV);
        button = (StateImageButton) findViewById(ViewIds.help_widget);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once and then reused, so the theme selected at first is computed from
                // realWidgetId only on the first call.
                showDialog(DIALOG_WIDGET);
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        view = (TextView) findViewById(ViewIds.help_moreAppsTV);
        button = (StateImageButton) findViewById(ViewIds.help_moreApps);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("item_id", "help_moreApps");
                appTracker.track("click", params);
                // With no app to view the URL, startActivity throws ActivityNotFoundException;
                // this turns into the not-available snackbar instead of a crash.
                String url = getString(StringRes.moreApps);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    showSnackBar(134);
                }
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        view = (TextView) findViewById(ViewIds.help_infoTV);
        button = (StateImageButton) findViewById(ViewIds.help_info);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_ABOUT);
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        view = (TextView) findViewById(ViewIds.help_privacyTV);
        button = (StateImageButton) findViewById(ViewIds.help_privacy);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacy();
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        view = (TextView) findViewById(ViewIds.help_newsTV);
        button = (StateImageButton) findViewById(ViewIds.help_news);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("item_id", "help_news");
                appTracker.track("click", params);
                String url = "https://x.com/example";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    showSnackBar(134);
                }
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        view = (TextView) findViewById(ViewIds.help_legalTV);
        button = (StateImageButton) findViewById(ViewIds.help_legal);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("item_id", "help_legal");
                appTracker.track("click", params);

                Intent intent = new Intent(Help2.this, MainFragmentActivity.class);

                intent.setAction("none");

                // The fragment host gets the fragment both as a Class extra and by its name.
                intent.putExtra("class", LegalNoticesFragment.class);
                intent.putExtra("className", LegalNoticesFragment.class.getName());

                startActivity(intent);
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        appTracker = Analytics.getInstance(this);
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        MaterialAlertDialogBuilder builder;
        switch (id) {
            case DIALOG_ABOUT:
                LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = factory.inflate(LayoutIds2.about_dialog, null);
                String title = getText(StringRes.app_name).toString();
                try {
                    // The title becomes the app name, a space and the version name; if the package
                    // lookup fails, the bare app name stays and the failure is only logged.
                    title = title + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("RainAlarm", e);
                }
                String userId = Utils.getDeviceId(this);
                // The id shown to the user is the push registration id when one exists, and the
                // device id otherwise.
                String pushId = CloudRegistration.getInstance(this).getRegistrationId();
                if (pushId != null) {
                    userId = pushId;
                }
                // help_aboutText takes the user id as its first format argument and the current
                // four-digit year as its second.
                String message = String.format(getString(StringRes.help_aboutText), userId, new SimpleDateFormat("yyyy").format(new Date()));
                TextView textView = view.findViewById(ViewIds.hint);
                textView.setText(message);
                ImageView imageView = view.findViewById(ViewIds.imageBom);
                imageView.setImageResource(DrawableResources.bom_about);
                imageView.setContentDescription(getString(StringRes.copyright_bom));
                // Each logo image opens its own web page; a missing browser shows the snackbar.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = getString(StringRes.bom);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException anfe) {
                            showSnackBar(134);
                        }
                    }
                });
                imageView = view.findViewById(ViewIds.imageForeca);
                imageView.setImageResource(DrawableResources.foreca_about);
                imageView.setContentDescription(getString(StringRes.copyright_foreca));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = getString(StringRes.foreca);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException anfe) {
                            showSnackBar(134);
                        }
                    }
                });
                builder = new MaterialAlertDialogBuilder(this);
                // OK and cancel only dismiss the dialog, so the activity keeps it for the next
                // showDialog.
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle(title)
                        .setIcon(DrawableResources.info_24dp)
                        .setView(view);
                dialog = builder.create();
                Bundle params = new Bundle();
                params.putString("item_id", "help_about");
                appTracker.track("dialog", params);
                return dialog;
            case DIALOG_HOWTO_GENERAL:
                // tutorial_complete is sent on every build, and since this dialog is removed when
                // it closes, that means on every display.
                params = new Bundle();
                appTracker.track("tutorial_complete", params);
                factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = factory.inflate(LayoutIds2.howto_dialog, null);
                TextView hintTextView = view.findViewById(ViewIds.hint);
                hintTextView.setText(StringRes.main_howto_general);
                imageHowTo = view.findViewById(ViewIds.image);
                imageHowTo.setImageResource(DrawableResources.howto_1);

                // Pending runnables read the imageHowTo field, which now points to the new image,
                // so a leftover loop would also drive it and double the switching rate. Clearing
                // both first leaves one loop, whose first switch to howto_2 comes 2000 ms after
                // the build.
                imageHowToHandler.removeCallbacks(imageHowTo1);
                imageHowToHandler.removeCallbacks(imageHowTo2);
                imageHowToHandler.postDelayed(imageHowTo2, 2000);

                builder = new MaterialAlertDialogBuilder(this);
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // removeDialog discards the dialog so the next showDialog rebuilds it; OK
                        // and cancel both take this path.
                        removeDialog(DIALOG_HOWTO_GENERAL);
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(DIALOG_HOWTO_GENERAL);
                            }
                        })
                        .setTitle(StringRes.main_howto)
                        .setIcon(DrawableResources.ic_lightbulb_outline_white_24dp)
                        .setView(view);
                dialog = builder.create();
                return dialog;
            case DIALOG_WIDGET:
                factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Theme type from the widget's preferences, 3 when unset. Type 0 is shown as 4
                // when realWidgetId is found among AlarmScheduler's widget ids, otherwise as 1
                // when the widget has the legacy layout; other types stay as they are.
                int type = WidgetIdLookup.getPreferences(this, realWidgetId).getInt("widgetTheme_type", 3);
                if (Arrays.binarySearch(AlarmScheduler.getWidgetIds(this), realWidgetId) >= 0 && type == 0) {
                    type = 4;
                } else if (type == 0 && WidgetIdLookup.hasLegacyLayout(WidgetIdLookup.getWidgetInfo(this, realWidgetId))) {
                    type = 1;
                }
                dialog_widgetView = (ViewGroup) factory.inflate(LayoutIds2.howto_widget_dialog, null);
                final ViewGroup widgetView = dialog_widgetView.findViewById(ViewIds.viewx);

                Spinner spinner = dialog_widgetView.findViewById(ViewIds.type);

                CharSequence[] items = new CharSequence[]{getText(StringRes.config_widgetTheme_umbrella),
                        getText(StringRes.config_widgetTheme_material),
                        getText(StringRes.config_widgetTheme_holo),
                        getText(StringRes.config_widgetTheme_compact),
                        getText(StringRes.config_widgetTheme_classic)};
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // The items run from type 4 down to type 0, so position = 4 - type. For example,
                // the default type 3 selects position 1, the material entry, and type 0 selects
                // position 4, the classic entry.
                spinner.setSelection(4 - type);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                               long id) {
                        // This reverses the mapping above: position 2 gives type 2 and the holo
                        // preview, and the compact entry (type 1) uses the gingerbread layout.
                        // Each of the five positions yields a layout.
                        int type = 4 - pos;
                        int layout = -1;
                        if (type == 3) {
                            layout = LayoutIds2.howto_widget_dialog_material;
                        } else if (type == 2) {
                            layout = LayoutIds2.howto_widget_dialog_holo;
                        } else if (type == 1) {
                            layout = LayoutIds2.howto_widget_dialog_gingerbread;
                        } else if (type == 0) {
                            layout = LayoutIds2.howto_widget_dialog_classic;
                        } else if (type == 4) {
                            layout = LayoutIds2.howto_widget_dialog_umbrella;
                        }
                        // The preview container is emptied before inflating, so it holds only the
                        // chosen theme. The spinner also reports the selection set above once it
                        // is laid out, and that report fills the preview the first time.
                        widgetView.removeAllViews();
                        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        factory.inflate(layout, widgetView);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                builder = new MaterialAlertDialogBuilder(this);
                // Empty handlers: the button closes the dialog by itself, and the dialog stays
                // cached for reuse.
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        })
                        .setTitle(StringRes.help_widgetGenerally)
                        .setIcon(DrawableResources.ic_widgets_white_24dp)
                        .setView(dialog_widgetView);
                dialog = builder.create();
                params = new Bundle();
                params.putString("item_id", "help_widget");
                appTracker.track("dialog", params);
                return dialog;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of going to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            Bundle params = new Bundle();
            params.putString("item_id", "home");
            appTracker.track("menu", params);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showPrivacy() {
        // Starts the privacy policy for a result with request code 99, so onActivityResult can
        // also close this screen afterwards.
        Intent intent = new Intent(this, MainFragmentActivity.class);

        intent.setAction("none");

        intent.putExtra("class", PrivacyPolicyFragment.class);
        intent.putExtra("className", PrivacyPolicyFragment.class.getName());

        startActivityForResult(intent, 99);
    }

    public void showSnackBar(int msg) {
        // Only code 134 does anything: it shows a long snackbar saying the target is not available
        // and sends an analytics event. Other codes are ignored.
        switch (msg) {
            case 134:
                Snackbar.make(findViewById(ViewIds.outer), StringRes.main_notAvailable, Snackbar.LENGTH_LONG).show();
                Bundle params = new Bundle();
                params.putString("item_id", "help_notAvailable");
                appTracker.track("snackbar", params);
                break;
        }
    }
}
