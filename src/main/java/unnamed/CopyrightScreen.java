/*
 * Car app screen that shows a block of legal text under a header with a back action.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.LongMessageTemplate;
import androidx.car.app.model.Template;

/**
 * Renders the legal notices text in a {@link LongMessageTemplate}.
 */
public class CopyrightScreen extends Screen {
    public String text;

    public CopyrightScreen(@NonNull CarContext carContext, String text) {
        super(carContext);

        // A null or empty text is replaced by the main_notAvailable string, so the template built
        // later gets that fallback instead of empty text.
        this.text = text == null || text.isEmpty() ? carContext.getString(StringRes.main_notAvailable) : text;
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "RACopyrightScreen");
        // Logged once per screen instance, in the constructor, not on each onGetTemplate call.
        Analytics.getInstance(carContext).logEvent("autoScreen", bundle);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        Context context = getCarContext();

        return new LongMessageTemplate.Builder(text)
                .setTitle(context.getText(StringRes.help_legalNotices))
                .setHeaderAction(Action.BACK)
                .build();
    }
}
