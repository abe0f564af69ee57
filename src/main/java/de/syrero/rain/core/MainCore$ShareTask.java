package de.syrero.rain.core;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.View;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.mutil.MMath;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.AnimatedGifEncoder;
import de.syrero.rain.core.util.Api8;
import de.syrero.rain.core.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders the visible map view, with the scale bar and a caption, into a PNG or an animated GIF,
 * registers the file with the media store and opens a share chooser. The task returns false
 * whenever nothing could be shared.
 */
class MainCore$ShareTask extends ParallelAsyncTask<Void, Void, Boolean> {

	final MainCore core;

	boolean wasRunning = false;
	boolean animatedPicture = false;

	private AnimatedGifEncoder encoder;

	public MainCore$ShareTask(MainCore c, boolean wasRunning, boolean animatedPicture) {
		core = c;

		this.wasRunning = wasRunning;
		this.animatedPicture = animatedPicture;

		encoder = new AnimatedGifEncoder();
	}

	/**
	 * Releases what a generation run holds and deletes the partly written file. It is used when
	 * the run is interrupted, and every argument except file may be null.
	 */
	private void cleanup(File file, FileOutputStream out, Bitmap pic,
			AnimatedGifEncoder encoder2) {
		if (pic != null) {
			pic.recycle();
		}

		if (encoder2 != null) {
			encoder2.finish();
		}

		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}

		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Encodes one frame per animation step, counting from animationLength - 1 down to 0, and calls
	 * mapx.ff() after each frame when mapx exists. On IOException the intent extras stay unset.
	 */
	private void generateAnimatedPicture(View view, File file,
			String currentTimeText, Intent send) {
		FileOutputStream out = null;

		String top = null;

		try {
			out = new FileOutputStream(file);
			encoder.start(out);

			// A repeat count of 0 makes the GIF loop without end.
			encoder.setRepeat(0);

			Bitmap pic = null;

			for (int i = core.animationLength - 1; i >= 0; i--) {
				if (Thread.currentThread().isInterrupted()) {
					cleanup(file, out, pic, encoder);

					return;
				}

				// The delay is set only here and for i == 0, and later frames keep it. With 5
				// steps, the first four frames show for 400 ms and the last for 1600 ms. With 1
				// step, the single frame gets 1600 ms.
				if (i == core.animationLength - 1) {
					encoder.setDelay(400);
				}

				if (i == 0) {
					encoder.setDelay(1600);
				}

				// RGB_565 needs 2 bytes per pixel instead of 4, which halves frame memory.
				pic = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
						Bitmap.Config.RGB_565);

				Canvas c = new Canvas(pic);

				view.draw(c);

				// Shifts the canvas so the scale bar's bottom meets the view's bottom, then shifts
				// back so the captions use view coordinates.
				int num = view.getHeight() - core.scale.getHeight();

				c.translate(0, num);
				core.scale.draw(c);
				c.translate(0, -num);

				Paint p = new Paint();
				int textSize = MMath.round(12 * core.density);
				p.setTextSize(textSize);
				p.setTypeface(Typeface.DEFAULT_BOLD);
				p.setColor(Color.BLACK);
				p.setAntiAlias(true);
				p.setAlpha(200);

				String text = core.main.getString(Util
						.getAppName(core.main));
				synchronized (core.currentTimeSync) {
					if (core.currentTime != null) {
						text += " - " + core.currentTime;
					}
				}

				// Frame 0 is drawn last, so its caption becomes the share subject.
				if (i == 0) {
					top = text;
				}

				int pmid = MMath.round(4 * core.density);
				int len = MMath.round(p.measureText(text));
				c.drawText(text, pic.getWidth() - pmid - len, pic.getHeight()
						- pmid, p);

				len = MMath.round(p.measureText(currentTimeText));
				c.drawText(currentTimeText,
						pic.getWidth() - pmid - len, pic.getHeight() - pmid
								- textSize - pmid / 2, p);

				// Frames of at least 480x480 are halved, for example 720x1200 to 360x600, which
				// quarters the pixels per frame.
				if (pic.getWidth() >= 480 && pic.getHeight() >= 480) {
					Bitmap tmp = Bitmap.createScaledBitmap(pic,
							pic.getWidth() / 2, pic.getHeight() / 2, true);
					pic.recycle();
					pic = tmp;
				}

				encoder.addFrame(pic);
				// The bitmap is recycled right after addFrame, so the encoder must have read its
				// pixels by then.
				pic.recycle();

				if (core.mapx != null) {
					core.mapx.ff();
				}
			}

			// The subject and text extras are set only when every frame was written without
			// IOException.
			encoder.finish();

			send.putExtra(Intent.EXTRA_SUBJECT, top);
			send.putExtra(Intent.EXTRA_TEXT,
					String.format(core.main.getString(R.string.main_share2), top,
							currentTimeText));
		} catch (IOException e) {
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void generatePictureForSharing(View view, File file,
			String currentTimeText, Intent send) {
		if (animatedPicture) {
			generateAnimatedPicture(view, file, currentTimeText, send);
		} else {
			generateSinglePicture(view, file, currentTimeText, send);
		}
	}

	/**
	 * Returns false on a write failure or an interrupt. The caller judges success by whether the
	 * file still exists.
	 */
	private boolean generateSinglePicture(View view, File file,
			String currentTimeText, Intent send) {
		Bitmap pic = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.RGB_565);

		Canvas c = new Canvas(pic);
		view.draw(c);

		int num = view.getHeight() - core.scale.getHeight();

		c.translate(0, num);
		core.scale.draw(c);
		c.translate(0, -num);

		Paint p = new Paint();
		final int textSize = MMath.round(12 * core.density);
		p.setTextSize(textSize);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(Color.BLACK);
		p.setAntiAlias(true);
		p.setAlpha(200);

		String text = core.main.getString(Util.getAppName(core.main));
		synchronized (core.currentTimeSync) {
			if (core.currentTime != null) {
				text += " - " + core.currentTime;
			}
		}

		int pmid = MMath.round(4 * core.density);
		int len = MMath.round(p.measureText(text));
		c.drawText(text, pic.getWidth() - pmid - len, pic.getHeight() - pmid, p);

		len = MMath.round(p.measureText(currentTimeText));
		c.drawText(currentTimeText,
				pic.getWidth() - pmid - len,
				pic.getHeight() - pmid - textSize - pmid / 2, p);

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 90 has no effect.
			pic.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}

			if (pic != null) {
				pic.recycle();
			}
		}

		// The interrupt check comes only after the file is written. cleanup deletes the file, so
		// doInBackground then sees no file and reports failure.
		if (Thread.currentThread().isInterrupted()) {
			cleanup(file, out, null, null);

			return false;
		}

		send.putExtra(Intent.EXTRA_SUBJECT, text);
		send.putExtra(Intent.EXTRA_TEXT,
				String.format(core.main.getString(R.string.main_share2), text,
						currentTimeText));

		return true;
	}

	/**
	 * Chooses the target file: the public Pictures directory via reflection on SDK 8 and above,
	 * otherwise external storage /Pictures/. If that file does not exist, it falls back to the
	 * external cache directory.
	 */
	private File getUri() {
		File file = null;

		if (Util.getSdk() >= 8) {
			try {
				// Reflection keeps this class loadable on SDKs below 8, where these members are
				// absent.
				Method method = Environment.class.getMethod("getExternalStoragePublicDirectory", String.class);
				Field field = Environment.class.getField("DIRECTORY_PICTURES");

				File f = (File) method.invoke(null, field.get(null));

				file = f;
			} catch (Exception e) {
			}
		}

		if (file == null) {
			file = new File(Environment.getExternalStorageDirectory(),
					"/Pictures/");
		}

		try {
			file = getUri(file);
		} catch (Exception e) {
			file = null;
		}

		if (!file.exists()) {
			File file2 = null;

			try {
				file2 = Api8.getExternalCacheDir(core.main);
			} catch (Throwable e) {
				// ignore
			}

			if (file2 == null) {
				file2 = new File(Environment.getExternalStorageDirectory(),
						"/Android/data/" + core.main.getPackageName()
								+ "/cache/");
			}

			try {
				file = getUri(file2);
			} catch (Exception e) {
			}
		}

		return file;
	}

	/**
	 * Names the file rainalarm_yyMMddHHmm with .png or .gif. Two shares in the same minute use the
	 * same name. createNewFile keeps an existing file, and its failure is ignored, so callers
	 * check exists().
	 */
	private File getUri(File parent) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		File file = null;

		if (!animatedPicture) {
			file = new File(parent, "rainalarm_" + sdf.format(new Date())
					+ ".png");
		} else {
			file = new File(parent, "rainalarm_" + sdf.format(new Date())
					+ ".gif");
		}

		try {
			file.createNewFile();
		} catch (IOException e) {
		}

		return file;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Util.prepareCatcher(core.main);

		final View view = core.imain.getMapView();

		// The view must be laid out, because Bitmap.createBitmap rejects a width or height of 0.
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			final File file = getUri();

			if (file == null) {
				return false;
			} else {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				send.setType("image/*");

				String currentTimeText = core.main
						.getString(R.string.main_share3);

				generatePictureForSharing(view, file, currentTimeText, send);

				// Restarts the map animation that the preparation task paused, whether or not
				// generation succeeded.
				if (wasRunning) {
					if (core.mapx != null) {
						core.mapx.start(false);
					}
				}

				// A missing file covers both a failed write and an interrupted run that deleted
				// it.
				if (!file.exists()) {
					return false;
				} else {
					ContentValues values = new ContentValues(2);

					String mimeType = null;

					if (!animatedPicture) {
						mimeType = "image/png";
					} else {
						mimeType = "image/gif";
					}

					values.put(Images.Media.MIME_TYPE, mimeType);
					// The DATA path makes the media store index the existing file. The returned
					// content URI is sent as EXTRA_STREAM.
					values.put(Images.Media.DATA, file.getAbsolutePath());
					try {
						send.putExtra(Intent.EXTRA_STREAM, core.main
								.getContentResolver().insert(
										Images.Media.EXTERNAL_CONTENT_URI,
										values));
					} catch (UnsupportedOperationException e) {
						return false;
					} catch (IllegalArgumentException e) {
						return false;
					} catch (IllegalStateException e) {
						return false;
					}
					try {
						core.startActivity(Intent.createChooser(send,
								core.main.getString(R.string.main_share)));
					} catch (ActivityNotFoundException e) {
						return false;
					}

					// track share
					AnalyticsUtil.trackEvent("Map",
							String.format("Clicked Share Button animated: %s",
									Boolean.toString(animatedPicture)),
							core.trackingEnabled, core.main);

					return true;
				}
			}
		} else {
			return false;
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		core.controlOverlay.setVisibilityForce(View.GONE);

		core.checkInterstitial();
	}

	@Override
	protected void onCancelled(Boolean result) {
		// A cancelled run that still has a result gets the same UI restoration as a normal finish.
		onPostExecute(result);
	}

	/**
	 * Undoes the scale bar colours set in onPreExecute and ends dialog 434. Dialog 140 is shown
	 * when the result is null or false.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (!core.dark) {
			core.scale.setBackgroundResource(R.drawable.btn_md_normal_dark);
			core.scaleTV.setTextColor(0xccffffff);
			core.scaleTV_light.setTextColor(0xccffffff);
			core.scaleTV_heavy.setTextColor(0xccffffff);
			core.scaleI.setImageResource(R.drawable.arrow_white);
		}

		core.imain.afterShare();
		core.endDialog(434);

		if (result == null || !result) {
			core.showSingletonDialog(140);
		}
		core.checkInterstitial();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// With the light theme, the scale bar is switched to a light background with black text
		// for the capture, and onPostExecute switches it back.
		if (!core.dark) {
			core.scale.setBackgroundResource(R.drawable.btn_md_normal_light);
			core.scaleTV.setTextColor(0xcc000000);
			core.scaleTV_light.setTextColor(0xcc000000);
			core.scaleTV_heavy.setTextColor(0xcc000000);
			core.scaleI.setImageResource(R.drawable.arrow_black);
		}
	}

	protected void stop2() {
		core.endDialog(434);
	}
}
