/*
 * Click handler for a help dialog that steps through three text-and-image pages and then closes
 * the dialog.
 */
package de.syrero.rain.core.util;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.syrero.rain.core.R;

public class HowToOnClick implements View.OnClickListener {
	int count = 0;
	DialogInterface dialog;

	int[] texts = { R.string.main_howto2, //
			R.string.main_howto3, //
			R.string.main_howto4 };
	int[] images = { R.drawable.howto_2wait, //
			R.drawable.howto_3alarm, //
			R.drawable.howto_4see };

	public HowToOnClick(DialogInterface dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// count indexes texts and images, so clicks show pages 0 to 2. After the third page the
		// button label changes to close, and the fourth click cancels the dialog.
		if (count > 2) {
			dialog.cancel();
		} else {
			View parent = v.getRootView();

			TextView textView = ((TextView) parent.findViewById(R.id.hint));
			textView.setText(texts[count]);
			ImageView image = ((ImageView) parent.findViewById(R.id.image));
			image.setImageResource(images[count]);
			count++;

			if (count > 2) {
				Button button = (Button) v;
				button.setText(R.string.main_howto_close);
			}
		}
	}
}
