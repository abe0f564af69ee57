/*
 * Decides whether a paid or vendor build is licensed and caches the verdict in shared preferences.
 * getInstance picks a build-specific subclass by reflection or falls back to this class. check
 * serializes runs of checkImpl, which combines the build flags, Loader.isSelfLicensed and the
 * checkMarket and checkSamsung hooks. checkImpl then stores the verdict as the parity of an octal
 * seed together with an encoded error code. isFine and isBasic read only those stored values, and
 * builds where neither isPlus nor isSamsungBuild holds always count as fine.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.syrero.mutil.B64CodecUTF8;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Random;

public class Licensing {
	private static final String PREFERENCES_KEY = "seed";

	static final String BASE64_PUBLIC_KEY_ANDROIDPIT = "rO0ABXNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx+pO/sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD///////////////7////+AAAAAXVyAAJbQqzzF/gGCFTgAgAAeHAAAACAh0TreZD3oV0Ph0I+1xhkoWherLCKQusJob14ebYFRJVPZjnfz5V9ZIcerUOjwflffR2J/e/k3NpcBGlEiHn/ko8UpFSVf0b4ayLAuZC+F0plvkWaeDwht4u5WKyhqPVI6VnRYGkKfuTx4RSRIbLntxiY5bLqgyVo+yYgAVSxkrN4c3EAfgAA///////////////+/////gAAAAF1cQB+AAQAAAADAQABeA==";

	static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static Licensing instance;

	Random random = new Random();

	/**
	 * Number of checkImpl runs in progress and the verdict of the last one, both guarded by
	 * runningSync.
	 */
	int running = 0;
	Object runningSync = new Object();
	boolean runningLastResult = false;

	public static Licensing getInstance(Context context) {
		synchronized (Licensing.class) {
			if (instance == null) {
				try {
					// Reflection failures are only logged. Whenever no subclass is created,
					// including self-built plus builds, the plain Licensing is used.
					if (Util.isPlus(context)) {
						if (!Util.isSelfBuild(context)
								&& !Util.isAmazonBuild(context)) {
							Constructor<?> cons = Class.forName(
									"de.syrero.rain.core.util.LicensingMarket")
									.getConstructor(Context.class);
							instance = (Licensing) cons.newInstance(context);
						}
					} else if (Util.isSamsungBuild(context)) {
						instance = (Licensing) Class.forName(
								"de.syrero.rain.core.util.LicensingSamsung")
								.newInstance();
					}
				} catch (Exception e) {
					Log.w("RainAlarm", e);
				}

				if (instance == null) {
					instance = new Licensing();
				}
			}
		}

		return instance;
	}

	protected Licensing() {
	}

	public boolean isFine(Context context) {
		if (Util.isPlus(context) || Util.isSamsungBuild(context)) {
			SharedPreferences preferences = Util
					.getPreferences(context, -1);
			String seedString = preferences.getString(PREFERENCES_KEY, null);

			if (seedString != null) {
				// seed should hold an octal number which is even when fine -
				// otherwise it is not fine or set

				try {
					// For example, "12" parses as 10 and is fine, "13" parses as 11 and is not,
					// and "9" is not octal, so it throws and counts as not fine.
					int seed = Integer.parseInt(seedString, 8);
					if ((Util.isSig(context)
							|| Util.isAmazonBuild(context)) && seed % 2 == 0) {
						return true;
					}
				} catch (NumberFormatException e) {
				}
			}

			return false;
		}
		return true;
	}

	public boolean isBasic(Context context) {
		// Basic mode applies to builds where neither isPlus nor isSamsungBuild holds, and to
		// self-built or isSamsungBuild builds once an error code is stored. Store-built plus
		// builds are never basic.
		if (Util.isPlus(context)) {
			if (Util.isSelfBuild(context)) {
				SharedPreferences preferences = Util
						.getPreferences(context, -1);
				String errorCode = preferences.getString("errorcode", null);

				if (errorCode != null) {
					return true;
				}
			} else {
				return false;
			}
		} else if (Util.isSamsungBuild(context)) {
			SharedPreferences preferences = Util
					.getPreferences(context, -1);
			String errorCode = preferences.getString("errorcode", null);

			if (errorCode != null) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	public final boolean check(Context context, boolean strict) {
		synchronized (runningSync) {
			// A second caller waits up to a minute for the running check, then notifies to wake
			// any further waiter. If the check is still running it falls back to the stored
			// verdict; otherwise it reuses the last result.
			if (running > 0) {
				try {
					runningSync.wait(60000);
				} catch (InterruptedException e) {
					Log.w("RainAlarm", "should not happen", e);
					return isFine(context);
				}
				runningSync.notify();
				if (running > 0) {
					return isFine(context);
				}
				return runningLastResult;
			}
			running++;
		}

		boolean res = false;

		try {
			// The finally block releases the slot and publishes the result even if checkImpl
			// throws, in which case false is recorded.
			res = checkImpl(context, strict);
		} finally {
			synchronized (runningSync) {
				running--;
				runningLastResult = res;
				runningSync.notify();
			}
		}

		return res;
	}

	public final boolean checkImpl(Context context, boolean strict) {
		boolean isFine = true;
		int ok = 0;
		String code = null;
		boolean fine = false;

		if (Util.isPlus(context) || Util.isSamsungBuild(context)) {
			fine = isFine(context);
			isFine = fine;

			SharedPreferences preferences = Util
					.getPreferences(context, -1);
			// Once noLicensing is set, later checks skip verification and report code 0 as not
			// fine; the hook call here does not change the result.
			if (preferences.getBoolean("noLicensing", false)) {
				isFine = false;
				if (Util.isSamsungBuild(context) && !strict) {
					checkSamsung(context, fine);
				}

				code = "0";
			} else if (Util.isSig(context)
					|| Util.isAmazonBuild(context)) {
				if (!Util.isSamsungBuild(context)
						&& !Util.isSelfBuild(context)) {
					if (Util.isAmazonBuild(context)) {
						isFine = true;
					} else {
						ok = checkMarket(context, fine);
						isFine = ok == 1;
						code = Integer.toString(ok);
					}
				} else {
					String[] pair;

					// pair[0] is the result code and an optional pair[1] carries extra data. Code
					// 1 is fine, a null result keeps the stored verdict, and code 3 is fine and
					// stores a client message.
					pair = Loader.isSelfLicensed(context, fine);

					if (pair != null) {
						code = pair[0];
					} else {
						code = null;
					}

					if (code != null && code.equals("1")) {
						isFine = true;
					} else {
						isFine = false;
					}

					if (code == null) {
						code = "null";

						isFine = fine;
					} else if (code.equals("3")) {
						SharedPreferences.Editor editor = preferences.edit();

						editor.putString("clientMessage", context.getText(
								R.string.main_selfLicense3).toString());
						editor.commit();

						isFine = true;
					} else if (code.equals("2") || code.equals("4")
							|| (code.equals("0") && Util.isSamsungBuild(context))) {
						// Codes 2 and 4, and code 0 on isSamsungBuild builds, set noLicensing for
						// later checks. Code 2 on those builds stays fine only if strict and
						// already fine, or if a non-strict hook check returns 1.
						SharedPreferences.Editor editor = preferences.edit();
						
						editor.putBoolean("noLicensing", true);
						editor.commit();

						if (code.equals("2") && Util.isSamsungBuild(context)) {
							isFine = strict && fine;

							if (!strict) {
								ok = checkSamsung(context, fine);

								if (ok == 1) {
									code = Integer.toString(ok);
									isFine = true;
								}
							}
						}
					} else if (code.equals("0") && Util.isSelfBuild(context)) {
						SharedPreferences.Editor editor = preferences.edit();

						editor.remove("selfLC");
						editor.commit();
					}

					// the extra value is only handled when a code was returned
					if (pair != null && pair[0] != null && pair.length > 1) {
						String extra = pair[1];

						if (Util.isSelfBuild(context)) {
							SharedPreferences.Editor editor = preferences.edit();

							editor.putString("updateUrl", extra);
							editor.commit();
						} else if (Util.isSamsungBuild(context)) {
							// The extra is read as epoch milliseconds and stored three months
							// later in UTC. A non-numeric value is reported through
							// Loader.sendError and nothing is stored.
							try {
								Calendar calendar = Calendar
										.getInstance(RainAConstants.UTC);
								calendar.setTimeInMillis(Long.parseLong(extra));
								calendar.add(Calendar.MONTH, 3);
								SharedPreferences.Editor editor = preferences.edit();

								editor.putLong("licensingSince",
										calendar.getTimeInMillis());
								editor.commit();
							} catch (NumberFormatException e) {
								Loader.sendError(context, new IllegalStateException(
										"extra " + extra, e));
							}
						}
					}
				}
			} else {
				ok = 0;
				isFine = false;
				code = "s";
			}

			if (!isFine || isFine != fine) {
				SharedPreferences.Editor editor = preferences.edit();

				if (isFine != fine) {
					// store a new seed whose parity reflects the result
					int seed = random.nextInt(42);

					if (isFine && seed % 2 == 1) {
						seed++;
					} else if (!isFine && seed % 2 == 0) {
						seed++;
					}
					editor.putString(PREFERENCES_KEY, Integer.toOctalString(seed));
				}

				if (!isFine) {
					// The code stays Base64-encoded while the verdict fails and is removed once it
					// passes; isBasic only checks whether it is present.
					editor.putString("errorcode",
							B64CodecUTF8.encodeAsString(code + ""));
				} else {
					editor.remove("errorcode");
				}

				editor.commit();
			}
		}
		return isFine;
	}

	/**
	 * These hooks return 1 for licensed; here they return 1 exactly when the stored verdict is
	 * fine.
	 */
	protected int checkMarket(Context context, boolean fine) {
		return fine ? 1 : 0;
	}

	protected int checkSamsung(Context context, boolean fine) {
		return fine ? 1 : 0;
	}

	protected int checkAndroidpit(Context context, boolean fine) {
		return fine ? 1 : 0;
	}

	public void cancel(Context context) {
	}
}
