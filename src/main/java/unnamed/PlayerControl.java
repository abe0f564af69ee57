/*
 * Abstraction over a media player that renders into a SurfaceTexture. Callers register an event
 * listener, supply a MediaSource, prepare asynchronously, and then control and query playback and
 * buffering. The nested interfaces are callback contracts for player events, video size changes,
 * playing-state changes and playback progress.
 */
package unnamed;

import android.graphics.SurfaceTexture;

/**
 * 播放控制器接口。
 */
public interface PlayerControl {
    void setPlayerEventListener(PlayerEventListener listener);

    void setSurfaceTexture(SurfaceTexture texture);

    void setCredentials(boolean s, String pass);

    void prepareAsync();

    void release();

    void stop();

    void start();

    void pause();

    /**
     * The position argument is a long, the same type as the currentMs and durationMs values that
     * the listener callbacks report.
     */
    void seekTo(long ms);

    boolean isPlaying();

    boolean isLooping();

    boolean isPrepared();

    boolean setPlaybackSpeed(float v);

    int getBufferedPercent();

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    boolean setMediaSource(MediaSource s);

    StateSource getTrackInfo();

    ImageTarget getPlaybackStats();

    int getVideoHeight();

    /**
     * 监听视频维度变更。
     */
    interface DimensionsListener {
        void onVideoSizeChanged(int width, int height);
    }


    /**
     * 监听播放事件。
     */
    interface PlayerEventListener {
        /**
         * This callback carries both the current position and a buffered percentage, the same kind
         * of value that getBufferedPercent returns.
         */
        void onBuffering(long currentMs, int percent);

        void onTimeUpdate(long currentMs, long durationMs);

        void onComplete();

        void onError();

        void onSeekError(long requested, int seekable);
    }

    /**
     * 监听播放状态变更。
     */
    interface PlayingStateListener {
        void onPlayingChanged(boolean playing);
    }

    interface PlaybackProgressListener {
        void onStart();

        void onPause();

        void onStop();

        void onSeekComplete();

        void onProgress(long currentMs, long durationMs);
    }

}
