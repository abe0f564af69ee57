/*
 * Keeps one reference-counted GoogleApiClient connection to the Wearable API and sends messages
 * over it to every connected node. getInstance hands out the shared instance, or a fresh one when
 * the old one is idle, and each caller pairs it with release; the last release disconnects.
 * ConnectionListener updates the connecting and connected flags under the connected monitor and
 * wakes waitForConnection, which every send reaches through getConnectedNodeIds. Node IDs are
 * looked up once and cached, and each send method encodes its payload and sends it under a fixed
 * route name.
 */
package de.syrero.rain.wear;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class WearLoader2 {

	/**
	 * Thrown by waitForConnection when no connection is reached, and by getConnectedNodeIds when
	 * no node is found.
	 */
	public static class NoConnectionAvailableException2 extends Exception {

		public NoConnectionAvailableException2() {
		}

		public NoConnectionAvailableException2(String msg) {
			super(msg);
		}

	}

	/**
	 * True while a connection attempt is pending; waitForConnection keeps waiting only while this
	 * is true and connected is false.
	 */
	public AtomicBoolean connecting = new AtomicBoolean(false);
	public AtomicBoolean connected = new AtomicBoolean(false);
	public GoogleApiClient client;
	/**
	 * Cache of node IDs filled by getConnectedNodeIds, which also uses it as its lock and returns
	 * it to callers.
	 */
	public ArrayList<String> connectedNodeIds = new ArrayList<String>(1);
	public boolean nodesLoaded = false;
	/**
	 * Number of holders: the constructor counts the first one, getInstance adds one through
	 * acquire, and release removes one.
	 */
	public AtomicInteger refCount = new AtomicInteger(0);
	public static WearLoader2 instance;

	public class ConnectionListener implements GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

		@Override
		public void onConnectionSuspended(int cause) {
			// A suspension sets connecting back to true, so waiters keep waiting for a reconnect
			// instead of failing at once.
			synchronized (connected) {
				connecting.set(true);
				connected.set(false);
				// notify wakes a single waiter; any other thread in waitForConnection sees the
				// change when its one-second wait runs out.
				connected.notify();
			}
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			synchronized (connected) {
				// A failure ends the attempt: with both flags false, waitForConnection throws
				// NoConnectionAvailableException2.
				connecting.set(false);
				connected.set(false);
				connected.notify();
			}
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			synchronized (connected) {
				connecting.set(false);
				connected.set(true);
				connected.notify();
			}
		}
	}

	/**
	 * Static synchronized, so it holds the same class lock that release takes for this class; an
	 * instance whose count has fallen to zero or below is never reused but replaced by a new one
	 * that starts connecting.
	 */
	public static synchronized WearLoader2 getInstance(Context ctx) {
		if (instance == null || instance.isIdle()) {
			instance = new WearLoader2(ctx);
		} else
			instance.acquire();
		return instance;
	}

	/**
	 * Starts with a count of 1 for the caller and sets connecting before connect, so a
	 * waitForConnection that runs before any callback waits rather than throwing.
	 */
	public WearLoader2(Context ctx) {
		// Create an instance of GoogleAPIClient.
		acquire();
		ConnectionListener connListener = new ConnectionListener();
		connecting.set(true);
		client = new GoogleApiClient.Builder(ctx).addApi(Wearable.API)
				.addConnectionCallbacks(connListener).addOnConnectionFailedListener(connListener)
				.build();
		client.connect();
	}

	public final void acquire() {
		// An increment that does not give a positive count means the instance was released too
		// often; for example, a count of -1 becomes 0 and throws.
		if (refCount.incrementAndGet() <= 0)
			throw new IllegalStateException("aquired.incrementAndGet() <= 0");
	}

	public void release() {
		int count;
		// The lock of the class whose getInstance hands this instance out (WearLoader or WearLoader2).
		synchronized (getClass()) {
			count = refCount.decrementAndGet();
		}
		// The last holder to leave resets both flags and wakes a waiter, which then throws instead
		// of waiting, and then disconnects. Example: after two getInstance calls the count is 2;
		// the first release leaves 1 and does nothing more, and the second reaches 0 and
		// disconnects.
		if (count <= 0) {
			synchronized (connected) {
				connecting.set(false);
				connected.set(false);
				connected.notify();
			}
			if (client != null) {
				try {
					client.disconnect();
				} catch (Throwable t) {
					Log.w("RainAlarm", t);
				}
				client = null;
			}
			// A count below zero is reported only after the cleanup above has run.
			if (count < 0)
				throw new IllegalStateException();
		}
	}

	public final boolean isIdle() {
		return refCount.get() <= 0;
	}

	public GoogleApiClient getClient() throws NoConnectionAvailableException2 {
		waitForConnection();
		return client;
	}

	public void sendCopyrights() throws NoConnectionAvailableException2 {

		Collection<String> nodes = getConnectedNodeIds();

		for (String node : nodes) {
			Wearable.MessageApi.sendMessage(client, node, "copyrights", null);
		}
	}

	public void sendCloseNotification(String action) throws NoConnectionAvailableException2 {

		Collection<String> nodes = getConnectedNodeIds();

		byte[] actionData;
		// A null action is sent as a message with no payload.
		if (action != null) {
			try {
				actionData = action.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				actionData = action.getBytes();
			}
		} else
			actionData = null;

		for (String node : nodes) {
			Wearable.MessageApi.sendMessage(client, node, "closeNotis", actionData);
		}
	}

	public void sendPreferences(String[] keys, Object[] values) throws NoConnectionAvailableException2 {

		JSONArray array;

		try {
			array = new JSONArray();
			for (int i = 0; i < keys.length; i++) {
				// Each key takes three slots: the key, the Java class name of its value, then the
				// value. Keys {"transparency"} with values {35} give
				// ["transparency","java.lang.Integer",35]. values must be at least as long as keys
				// and must hold no null.
				array.put(i * 3, keys[i]);
				array.put(i * 3 + 1, values[i].getClass().getName());
				array.put(i * 3 + 2, values[i]);
			}

			sendJson(array, "getPreferences");
		} catch (JSONException e) {
			Log.w("RainAlarm", "problem generating loadImage JSON " + e.getMessage(), e);
		}
	}

	public final void sendJson(JSONArray array, String route) throws NoConnectionAvailableException2 {

		Collection<String> nodes = getConnectedNodeIds();

		String jsonStr = array.toString();
		byte[] jsonBytes;

		try {
			// UTF-8 is tried first; the default charset is used only if that encoding is reported
			// as unsupported.
			jsonBytes = jsonStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			jsonBytes = jsonStr.getBytes();
		}

		for (String node : nodes) {
			try {
				Wearable.MessageApi.sendMessage(client, node, route, jsonBytes);
			} catch (NullPointerException ex) {
				Log.w("RainAlarm", "NullPointer " + node + " " + (client != null));
			}
		}
	}

	public void sendLoadImage(String action, int zoomedIn, int timespan, boolean loadTimes,
			boolean animation) throws NoConnectionAvailableException2 {

		// Nodes are looked up before the JSON is built, so without a connection the exception is
		// thrown before anything is encoded.
		Collection<String> nodes = getConnectedNodeIds();

		JSONArray array;

		try {
			array = new JSONArray();
			// Fixed positional layout [action, zoomedIn, timespan, loadTimes, animation]; for
			// example "x", 1, 60, true, false gives ["x",1,60,true,false].
			array.put(0, action);
			array.put(1, zoomedIn);
			array.put(2, timespan);
			array.put(3, loadTimes);
			array.put(4, animation);

			String jsonStr = array.toString();
			byte[] jsonBytes;

			try {
				jsonBytes = jsonStr.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				jsonBytes = jsonStr.getBytes();
			}

			for (String node : nodes) {
				try {
					Wearable.MessageApi.sendMessage(client, node, "loadImage",
							jsonBytes);
				} catch (NullPointerException ex) {
					Log.w("RainAlarm", "NullPointer " + node + " " + (client != null));
				}
			}
		} catch (JSONException e) {
			Log.w("RainAlarm", "problem generating loadImage JSON " + e.getMessage(), e);
		}
	}

	public void sendLoadImageStart() throws NoConnectionAvailableException2 {

		Collection<String> nodes = getConnectedNodeIds();

		for (String node : nodes) {
			try {
				Wearable.MessageApi.sendMessage(client, node, "loadImageStart",
						null);
			} catch (NullPointerException ex) {
				Log.w("RainAlarm", "NullPointer " + node + " " + (client != null));
			}
		}
	}

	public void sendLoadImageStop() throws NoConnectionAvailableException2 {

		for (String node : getConnectedNodeIds()) {
			Wearable.MessageApi.sendMessage(client, node, "loadImageStop", null);
		}
	}

	public void sendStopImageLoading(String action) throws NoConnectionAvailableException2 {

		Collection<String> nodes = getConnectedNodeIds();

		byte[] actionData;
		try {
			// action is used without a null check here, so unlike in sendCloseNotification it must
			// not be null.
			actionData = action.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			actionData = action.getBytes();
		}

		for (String node : nodes) {
			Wearable.MessageApi.sendMessage(client, node, "stopImageLoading",
					actionData);
		}
	}

	public Collection<String> getConnectedNodeIds() throws NoConnectionAvailableException2 {

		synchronized (connectedNodeIds) {

			// off the main thread, reload the nodes if none were found before
			if (nodesLoaded && connectedNodeIds.size() == 0
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				nodesLoaded = false;
			}

			if (!nodesLoaded) {
				waitForConnection();
				// blocks until the connected nodes are known
				HashSet<String> nodes = new HashSet<String>();
				NodeApi.GetConnectedNodesResult result = Wearable.NodeApi
						.getConnectedNodes(client).await();
				for (Node node : result.getNodes()) {
					nodes.add(node.getId());
				}
				// The set has already removed duplicate IDs, and the list is empty before this
				// call, so it ends up holding exactly the nodes just found.
				connectedNodeIds.addAll(nodes);
				nodesLoaded = true;
			}

			// On the main thread an empty cache is not reloaded, so the call throws at once
			// without waiting; off the main thread, a reload that still finds no node also throws.
			if (connectedNodeIds.size() == 0)
				throw new NoConnectionAvailableException2("no nodes available");
		}

		// The cached list itself is returned, after the lock has been released.
		return connectedNodeIds;
	}

	public final void waitForConnection() throws NoConnectionAvailableException2 {
		synchronized (connected) {
			try {
				// Waits in one-second slices and re-checks the flags each time, stopping when
				// connected turns true or when the attempt ends with connecting false.
				while (!connected.get() && connecting.get()) {
					connected.wait(1000);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the outcome then depends on connected
				// alone.
				Log.w("RainAlarm", "waiting for connected interrupted");
			}

			if (!connected.get())
				throw new NoConnectionAvailableException2();
		}
	}
}
