/*
 * Item handler for the file browser list: picking a directory replaces the list with its contents,
 * while picking a file previews it as a ringtone. The fragment fields parent, parentFiles,
 * selected and rt hold the browser state shared with the confirm and dismiss buttons.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ArrayAdapter;

import java.io.File;

class RainAlarmFragment$57 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$57(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		if (a == null) {
			return;
		}

		// Negative which values are button codes rather than list positions, so only item clicks
		// are handled.
		if (which >= 0) {
			File file;

			// An entry of ".." at position 0 means going up, so it maps to the parent directory
			// instead of a child.
			if (which == 0 && fragment.parentFiles[0].equals("..")) {
				file = fragment.parent.getParentFile();
			} else {
				file = new File(fragment.parent, fragment.parentFiles[which]);
			}

			if (file.isFile()) {
				// Tapping while a preview plays stops it; tapping the same file again only stops
				// it, acting as a toggle.
				if (fragment.rt != null && fragment.rt.isPlaying()) {
					fragment.rt.stop();
					fragment.rt = null;

					if (fragment.selected != null
							&& file.equals(fragment.selected)) {
						return;
					}
				} else {
					// If nothing plays and the same file is tapped while its ringtone still
					// exists, that ringtone is replayed instead of loaded again.
					if (fragment.selected != null
							&& file.equals(fragment.selected) && fragment.rt != null) {
						fragment.rt.setStreamType(fragment.stream);
						fragment.rt.play();

						return;
					}
				}

				// Any other file is loaded fresh; a null ringtone shows dialog 13 and leaves
				// selected unchanged.
				fragment.rt = RingtoneManager.getRingtone(a, Uri.fromFile(file));

				if (fragment.rt == null) {
					a.showDialog(13);
				} else {
					fragment.rt.setStreamType(fragment.stream);
					fragment.rt.play();

					fragment.selected = file;
				}
			} else {
				// A directory reuses the open dialog, setting its title to the new absolute path
				// and its list to getFiles of that directory.
				fragment.parent = file;

				AlertDialog ad = (AlertDialog) dialog;

				ad.setTitle(fragment.parent.getAbsolutePath());

				ad.getListView().setAdapter(
						new ArrayAdapter<String>(a,
								android.R.layout.select_dialog_singlechoice,
								android.R.id.text1, fragment.getFiles(fragment.parent)));

			}
		}
	}
}
