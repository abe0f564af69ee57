/*
 * Shows legal text in a TextView. onCreateView inflates the layout, may set the activity title and
 * starts a LoadLegalTask. That task captures the activity in onPreExecute, assembles the text with
 * buildLegalText in doInBackground and puts it into the view in onPostExecute. Long text is shown
 * in two steps through the shared handler.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.rain.core.MyVariant;

public class LegalNoticesFragment extends Fragment {
    /**
     * Created along with the fragment, so it posts to the looper of the thread that created it. It
     * is used only for the delayed second half of long text.
     */
    public Handler handler = new Handler();

    public class LoadLegalTask extends AsyncTaskBase<Void, Void, Void> {
        /**
         * Filled in doInBackground and read in onPostExecute.
         */
        public String text = null;
        /**
         * Set in onPreExecute so that doInBackground has a Context to build the text with.
         */
        public Activity activity = null;

        @Override
        public Void doInBackground(Void... params) {
            text = buildLegalText(activity);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // getView is null once the fragment's view is gone, and the loaded text is then
            // dropped.
            View view = getView();
            if (view != null) {
                final String text = this.text;
                final TextView t = view.findViewById(
                        ResourceIds2.help_legalNoticesText);

                // Texts over 3000 chars are split. For example, a 4200-char text shows its first
                // 3000 chars at once, and the remaining 1200 are appended 500 ms later to the same
                // TextView.
                if (text.length() > 3000) {
                    final String s1 = text.substring(0, 3000);
                    final String s2 = text.substring(3000);
                    t.setText(s1);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            t.append(s2);
                        }
                    }, 500);
                } else {
                    t.setText(this.text);
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            activity = getActivity();
        }

    }

    /**
     * Returns the disclaimer, a separator, the license text of the libraries used and then the
     * variant's attribution (icons, Google Play services).
     */
    public static String buildLegalText(Context context) {
        // 50 is only the starting capacity; the builder grows as the texts are appended.
        StringBuilder builder = new StringBuilder(50);
        builder.append(context.getString(StringRes2.main_disclaimer));
        builder.append("\n\n---\n\n");

        if (!NetworkPolicy.hasPurchase(context, "remove_ads")) {
            NetworkPolicy.hasPurchase(context, "sub_remove_ads_yearly_23");
        }

        String license = DeviceUtil.readRawText(context, LicenseIds.license_android);

        // A null license read is skipped, so the separator is then followed directly by the
        // attribution.
        if (license != null) {
            builder.append(license);
        }

        builder.append(MyVariant.getInstance(context).getAttribution(context));

        return builder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.help_legal_notices, container, false);

        Activity activity = getActivity();
        // The title is set only when the host is one of the two SimpleFragmentActivity types;
        // other hosts keep their own title.
        if (activity instanceof SimpleFragmentActivity || activity instanceof de.syrero.rain.core.widget.SimpleFragmentActivity) {
            activity.setTitle(StringRes2.help_legalNotices);
        }

        // A new task starts on every onCreateView, so each time the view is recreated the full
        // text is loaded again.
        LoadLegalTask task = new LoadLegalTask();
        task.execute();

        return view;
    }
}
