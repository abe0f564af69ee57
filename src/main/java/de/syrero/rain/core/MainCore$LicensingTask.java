package de.syrero.rain.core;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.AlarmsDB;
import de.syrero.rain.core.util.Licensing;
import de.syrero.rain.core.util.Util;

	/**
	 * Runs the licence check off the UI thread. The result and the build type then decide between
	 * a follow-up dialog and a guard call.
	 */
	class MainCore$LicensingTask extends ParallelAsyncTask<Void, Void, Boolean> {

	  final MainCore core;

	  boolean noLicensingBefore = false;

	  MainCore$LicensingTask(MainCore core) {
	    this.core = core;
	  }

	  @Override
	  protected Boolean doInBackground(Void... params) {
	    Util.prepareCatcher(core.main);

	    // Unless the user chose to skip licensing, wait until the refresh dialog is showing,
	    // polling every 500 ms. An interrupt abandons the check.
	    if (!noLicensingBefore) {
	      synchronized (core.refreshingSync) {
	        try {
	          while (core.refreshing == null || !core.refreshing.isShowing()) {
	            core.refreshingSync.wait(500);
	          }
	        } catch (InterruptedException ex) {
	          return null;
	        }
	      }
	    }

	    Licensing licensing = Licensing.getInstance(core.main);
	    return licensing.check(core.main, false);
	  }

	  @Override
	  protected void onPostExecute(Boolean result) {
	    super.onPostExecute(result);
	    core.endDialog(34);
	    
	    // Clear the shared field only if it still points here, so a newer task started meanwhile
	    // is kept.
	    synchronized (core.licensingSync) {
	      if (core.licensing == this) {
	        core.licensing = null;
	      }
	    }

	    if (!result) {
	      if (Util.isSamsungBuild(core.main) || Util.isSelfBuild(core.main)) {
          String error = core.globalPreferences.getString("errorcode", null);
          // This stored error code, on this build only, turns off alarm sound and shows dialog
          // 147.
          if (error != null && error.equals("Mg==") && Util.isSamsungBuild(core.main)) {
            AlarmsDB db = new AlarmsDB(core.main);
            db.open();
            // The database is closed even if disabling the sound throws.
            try { 
              db.basic_disableSound();
            } finally {
              db.close();
            }
            
            core.showSingletonDialog(147); 
          } else if (   (error != null && error.equals("NA=="))
                     && Util.isSelfBuild(core.main)) {
            core.clientMessage = core.main.getText(R.string.main_selfLicense4).toString();
            core.guard(false, false);
          } else if (Util.isSelfBuild(core.main)) {
            // On the self build with no specific error, a stored skip choice goes straight to
            // guard. Otherwise dialog 144 asks for a key.
            boolean noLicensing = core.globalPreferences.getBoolean("noLicensing", false);
            if (noLicensing) {
              core.guard(false, false);
            } else {
              core.showSingletonDialog(144);
            }
	        } else {
            core.guard(false, false);
          }
	      } else {
	        // Any other build that fails the check gets dialog 12.
	        core.showSingletonDialog(12);
	      }
	    } else {
	      core.guard(false, false);
	    }
	  }

	  @Override
	  protected void onPreExecute() {
	    super.onPreExecute();

	    // Read on the UI thread before the background work starts, so doInBackground uses this
	    // value.
	    noLicensingBefore = core.globalPreferences.getBoolean("noLicensing", false);

	    // Show progress dialog 34 unless licensing is skipped. On that build it still shows while
	    // the licence is fine or failures are at most 3; for example, 3 failures still show it and
	    // 4 do not.
	    if (!noLicensingBefore || (   Util.isSamsungBuild(core.main)
                                 && (   Licensing.getInstance(core.main).isFine(core.main)
                                     || core.globalPreferences.getInt("samsung_license_fail", 0) <= 3))) {
	      core.showSingletonDialog(34);
	    }
	  }

	  /**
	   * Stopping cancels the check itself as well as closing dialog 34.
	   */
	  protected void stop2() {
	    Licensing.getInstance(core.main).cancel(core.main);
	    core.endDialog(34);
	  }
	}
