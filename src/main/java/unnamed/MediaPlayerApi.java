/*
 * Media player abstraction covering playback control, surface output, three kinds of data source
 * (file descriptor, FloatHolder, URL) and one setter per listener type. Most control methods
 * declare Throwable, so callers must catch broadly; setMuted, release, getPlaybackParams and the
 * video size getters declare nothing. Every listener callback receives the MediaPlayerApi that
 * fired it, so one listener can serve several players.
 */
package unnamed;

import android.media.PlaybackParams;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;

public interface MediaPlayerApi {
	
	void start() throws Throwable;
	
	void pause() throws Throwable;
	
	/**
	 * The position is a long in milliseconds; whence is passed through as an int for the
	 * implementation to interpret.
	 */
	void seekTo(long ms, int whence) throws Throwable;
	
	void setLooping(boolean enabled) throws Throwable;
	
	void setMuted(boolean enabled);
	
	void setPlayWhenReady(boolean playWhenReadyEnabled) throws Throwable;
	
	long getCurrentPosition() throws Throwable;
	
	long getDuration() throws Throwable;
	
	void release();
	
	PlaybackParams getPlaybackParams();
	
	void setDisplay(SurfaceHolder surfaceHolder) throws Throwable;
	
	void setSurface(Surface surface) throws Throwable;
	
	void prepare() throws Throwable;
	
	void prepareAsync() throws Throwable;
	
	void reset() throws Throwable;
	
	void setScreenOnWhilePlaying(boolean screenOn) throws Throwable;
	
	int getVideoWidth();
	
	int getVideoHeight();
	
	interface OnVideoSizeChangedListener {
		/**
		 * Reports the frame size in pixels plus the pixel aspect ratio as a separate numerator and
		 * denominator.
		 */
		void onVideoSizeChanged(MediaPlayerApi mp, int width, int height,
				int pixelWidthHeightRatioNum, int pixelWidthHeightRatioDen);
	}
	
	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener v);
	
	interface OnErrorListener {
		boolean onError(MediaPlayerApi mp, int what, int extra);
	}
	
	void setOnErrorListener(OnErrorListener v);
	
	interface OnInfoListener {
		boolean onInfo(MediaPlayerApi mp, int what, int extra);
	}
	
	void setOnInfoListener(OnInfoListener v);
	
	interface OnPreparedListener {
		void onPrepared(MediaPlayerApi mp);
	}
	
	void setOnPreparedListener(OnPreparedListener v);
	
	interface OnCompletionListener {
		void onCompletion(MediaPlayerApi mp);
	}
	
	void setOnCompletionListener(OnCompletionListener v);
	
	interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayerApi mp, int percent);
	}
	
	void setOnBufferingUpdateListener(OnBufferingUpdateListener v);
	
	interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayerApi mp);
	}
	
	void setOnSeekCompleteListener(OnSeekCompleteListener v);
	
	void setDataSourceFd(FileDescriptor fd) throws Throwable;
	
	void setDataSourceProvider(FloatHolder dataSourceProvider) throws Throwable;
	
	void setDataSourceUrl(String url) throws Throwable;
	
	void setOnEventListener(MediaSource listener);
}
