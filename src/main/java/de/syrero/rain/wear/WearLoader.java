package de.syrero.rain.wear;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

import de.syrero.rain.core.util.CachedLoader;

/**
 * The phone side of WearLoader2: the same reference-counted client, sending the tiles and the
 * load and start messages that WearService2 receives on the watch (its keys and paths).
 */
public class WearLoader extends WearLoader2 {

	public static class NoConnectionAvailableException extends Exception {

		public NoConnectionAvailableException(String msg) {
			super(msg);
		}
	}

	public static WearLoader instance;

	public static synchronized WearLoader getInstance(Context ctx) {
		if (instance == null || instance.isIdle()) {
			instance = new WearLoader(ctx);
		} else
			instance.acquire();
		return instance;
	}

	public WearLoader(Context ctx) {
		super(ctx);
	}

	/** The tile and its Last-Modified as assets of the data item "/image/<url>"; the timestamp makes each send a change. */
	public void sendImage(String url, CachedLoader.CachedData imageData, String node) throws NoConnectionAvailableException {
		send(node, null, null);
		PutDataMapRequest request = PutDataMapRequest.create("/image/" + Uri.encode(url));
		request.getDataMap().putAsset(url, Asset.createFromBytes(imageData.data));
		if (imageData.lastModified != null)
			request.getDataMap().putAsset("lastModified_" + url, Asset.createFromBytes(
					WearUtils.getHttpDateFormat().format(imageData.lastModified.getTime()).getBytes(StandardCharsets.UTF_8)));
		request.getDataMap().putAsset("timestamp_" + url,
				Asset.createFromBytes(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)));
		Wearable.DataApi.putDataItem(client, request.asPutDataRequest().setUrgent()).await();
	}

	public void sendStart(String locationId) throws NoConnectionAvailableException {
		send(null, "start", locationId);
	}

	public void sendLoadFailure(String node, String url) throws NoConnectionAvailableException {
		send(node, "loadFailure", url);
	}

	public void sendOutOfMemory(String node) throws NoConnectionAvailableException {
		send(node, "loadOutOfMemory", null);
	}

	/** Sends the message to the node, or to every connected node when node is null; with no path it only checks the connection. */
	private void send(String node, String path, String text) throws NoConnectionAvailableException {
		try {
			for (String n : node != null ? java.util.Collections.singletonList(node) : getConnectedNodeIds()) {
				waitForConnection();
				if (path != null)
					Wearable.MessageApi.sendMessage(client, n, path, text != null ? text.getBytes(StandardCharsets.UTF_8) : null);
			}
		} catch (NoConnectionAvailableException2 e) {
			throw new NoConnectionAvailableException(e.getMessage());
		}
	}
}
