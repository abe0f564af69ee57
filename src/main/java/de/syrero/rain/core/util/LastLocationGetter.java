/*
 * Obtains a last known location, preferring the fused provider from Google Play Services and
 * falling back to LocationManager providers. The constructor starts the client connection.
 * onConnected or onConnectionFailed then runs alternative, which fills in a location only if none
 * was found and sets done under the object lock. getLocation and getLocationClient block up to
 * five seconds waiting for done, then return whatever is present.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.List;

public class LastLocationGetter implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	Context context = null;
	LocationManager locationManager = null;
	/**
	 * Caller-chosen flags: which LocationManager providers alternative may consult, and whether to
	 * disconnect the client after it connects.
	 */
	boolean gps = false;
	boolean network = false;
	boolean others = false;
	boolean disconnect = false;
	/**
	 * Hold a reference to our GoogleApiClient
	 */
	GoogleApiClient client = null;
	Location location = null;
	/**
	 * Set only at the end of alternative; if neither connection callback arrives, readers time out
	 * after five seconds instead.
	 */
	boolean done = false;

	public LastLocationGetter(Context context, LocationManager lm, boolean gps,
			boolean network, boolean others, boolean disconnect) {
		this.context = context;
		locationManager = lm;
		this.gps = gps;
		this.network = network;
		this.others = others;
		this.disconnect = disconnect;

		if (Util.isGooglePlayServicesAvailable(context)) {
			try {
				client = new GoogleApiClient.Builder(context)
						.addApi(LocationServices.API).addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this) //
						.build();
				client.connect();
			} catch (Throwable t) {
				Log.w("RainAlarm", "ignoring when new GoogleApiClient "
						+ t.getMessage());
			}
		}

		// Without a client no callback will come, so fall back directly.
		if (client == null) {
			alternative();
		}
	}

	private void alternative() {
		if (location == null) {
			if (gps) {
				try {
					location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} catch (NullPointerException e) {
				}
			}

			if (network) {
				Location otherLocation = null;

				try {
					otherLocation = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					// A network fix replaces a GPS fix only when it is newer; with no GPS fix it
					// is taken as is, even if null.
					if (location == null
							|| (otherLocation != null && otherLocation.getTime() > location
									.getTime())) {
						location = otherLocation;
					}
				} catch (NullPointerException e) {
				}
			}

			if (location == null && others) {
				List<String> providers = locationManager.getAllProviders();

				if (providers != null) {
					for (String provider : providers) {
						if (!provider.equals(LocationManager.GPS_PROVIDER)
								&& !provider.equals(LocationManager.NETWORK_PROVIDER)) {
							try {
								location = locationManager
										.getLastKnownLocation(provider);
							} catch (NullPointerException e) {
								location = null;
							}

							if (location != null) {
								break;
							}
						}
					}
				}
			}
		}

		synchronized (this) {
			done = true;
			notifyAll();
		}
	}

	public Location getLocation() {
		synchronized (this) {
			try {
				if (!done) {
					// A single timed wait; after an interrupt or timeout the current location,
					// possibly null, is returned.
					wait(5 * 1000);
				}
			} catch (InterruptedException e) {
				// Ignore here.
			}

			return location;
		}
	}

	public GoogleApiClient getLocationClient() {
		synchronized (this) {
			try {
				if (!done) {
					wait(5 * 1000);
				}
			} catch (InterruptedException e) {
				// Ignore here.
			}

			return client;
		}
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		try {
			// Successfully connected to the API client. Chance to get last known
			// location.
			location = LocationServices.FusedLocationApi
					.getLastLocation(client);
		} catch (IllegalStateException e) {
			// Only a failure caused by a dead service connection is swallowed. Any other
			// IllegalStateException propagates, alternative is then not called, and done stays
			// false.
			if (!(e.getCause() instanceof DeadObjectException)) {
				throw e;
			}
		}

		alternative();
		if (disconnect) {
			client.disconnect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		alternative();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
}
