/*
 * Car app screen that lets the user pick one of two rain palettes from a list and stores the
 * choice. The constructor loads the preferences, creates one editor that every selection reuses,
 * and logs an analytics event. getPalette reads the stored choice. onGetTemplate marks that row as
 * selected and writes the row index back whenever the user selects a row.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import de.syrero.rain.core.util.Utils;

public class PaletteScreen extends Screen implements AppConstants {
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public PaletteScreen(@NonNull CarContext carContext) {
        super(carContext);
        preferences = LocationHelper.getPreferences(carContext, null);
        // Kept for the screen's lifetime, so the selection listener writes through it without
        // creating an editor each time.
        editor = preferences.edit();

        Bundle params = new Bundle();
        params.putString("item_id", "RAPaletteScreen");
        // Logged on every construction of this screen, with item_id naming the screen.
        Analytics.getInstance(carContext).logEvent("autoScreen", params);
    }

    /**
     * Without an auto_palette key, the value comes from Utils.getPalette. Otherwise the stored
     * string is parsed, so "1" gives 1. Unparsable text, or a non-String value (getString throws
     * ClassCastException), is logged and gives 1.
     */
    public static int getPalette(SharedPreferences preferences) {
        int palette;
        if (!preferences.contains("auto_palette")) {
            palette = Utils.getPalette(preferences);
        } else {
            try {
                palette = Integer.parseInt(preferences.getString("auto_palette", "1"));
            } catch (Exception e) {
                Log.w("RainAlarm", "getPalette: "+e.getMessage());
                palette = 1;
            }
        }
        return palette;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // The palette number is used directly as the selected row index.
        int palette = getPalette(preferences);
        final Context context = getCarContext();

        Action headerAction = Action.BACK;

        ListTemplate.Builder builder = new ListTemplate.Builder()
                .setTitle(context.getText(StringRes.strengthScale))
                .setLoading(false)
                .setHeaderAction(headerAction);

        ItemList.Builder list = new ItemList.Builder();

        // The listener receives the row index and stores it as a string, so only "0" or "1" are
        // written from here. apply saves the value asynchronously.
        list.setOnSelectedListener((i) -> {
            editor.putString("auto_palette", ""+i);
            editor.apply();
        })
        .setSelectedIndex(palette);

        // Row order defines the stored values: index 0 is intensity and index 1 is type.
        // Reordering the rows changes what saved settings mean.
        list.addItem(new Row.Builder()
                .setTitle(context.getText(StringRes.palette_intensity))
                .addText(context.getText(StringRes.palette_intensity_description))
                .build()
        );

        list.addItem(new Row.Builder()
                .setTitle(context.getText(StringRes.palette_type))
                .addText(context.getText(StringRes.palette_type_description))
                .build()
        );

        builder.setSingleList(list.build());

        return builder.build();
    }
}
