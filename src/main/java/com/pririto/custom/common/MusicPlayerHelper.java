/*
 * Plays one audio path at a time through a single MediaPlayer held by a lazily created singleton.
 * play resets the player, sends onLoading and prepares asynchronously; preparation then starts
 * playback and sends onStarted, and the end of playback sends onFinished. The long passed to play
 * is never used to seek; it is stored and echoed to each callback.
 */
package com.pririto.custom.common;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.pririto.custom.define.AppLogger;

import java.io.IOException;

public class MusicPlayerHelper {
	private final static String TAG = "MusicPlayerHelper";
	private static MusicPlayerHelper instance;
	private MediaPlayer player;
	private long position;

	public interface PlaybackListener {
		void onFinished(long position);//播放完毕

		void onStarted(long position);//播放开始

		void onLoading(long position);//缓冲中
	}

	private PlaybackListener listener;

	private MusicPlayerHelper() {
		player = new MediaPlayer();
	}

	/**
	 * Synchronized so concurrent first calls cannot create two players.
	 */
	public synchronized static MusicPlayerHelper getInstance() {
		if (instance == null) {
			instance = new MusicPlayerHelper();
		}
		return instance;
	}

	private void onPrepared(long position, MediaPlayer player) {
		AppLogger.logDebug(TAG, "onPrepared");
		this.position = position;
		player.start();
		if (listener != null) {
			listener.onStarted(position);
		}
	}

	private void onCompletion(long position, MediaPlayer player) {
		AppLogger.logDebug(TAG, "onCompletion");
		// onFinished still receives the value captured by play even though the stored one is
		// cleared.
		this.position = 0;
		if (listener != null) {
			listener.onFinished(position);
		}
	}

	public long getPosition() {
		return position;
	}

	public long getCurrentPosition() {
		// Reports the stored value only while audio is actually playing, so 0 during loading or
		// after stopping.
		return player.isPlaying() ? position : 0;
	}

	/**
	 * 播放路径
	 */
	public void play(String path, long position) throws IOException {
		this.position = 0;
		// Reset returns the player to the idle state that setDataSource requires and stops
		// anything already playing, so an empty path simply stops playback.
		player.reset();
		if (TextUtils.isEmpty(path)) {
			return;
		}
		this.position = position;

		//播放前
		if (listener != null) {
			listener.onLoading(position);
		}

		// If this throws, onLoading has already been sent and no onStarted or onFinished follows
		// for this call.
		player.setDataSource(path);
		// The lambdas capture this call's position, so the callbacks report the value given to the
		// play that registered them.
		player.setOnPreparedListener((_player) -> onPrepared(position, _player));
		player.setOnCompletionListener((_player) -> onCompletion(position, _player));
		player.prepareAsync();
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public void stop() {
		this.position = 0;
		player.reset();
	}
}
