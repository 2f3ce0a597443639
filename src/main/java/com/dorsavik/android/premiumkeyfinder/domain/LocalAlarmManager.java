/*
 * Sounds and vibrates the phone as a local alarm for the device at index, and tracks whether that
 * alarm is running and whether a remote find is active. openAlarm and onDisconnectAlarm start a
 * looping ringtone and repeating vibration only while no local alarm is flagged. They also arm a
 * 30-second Timer whose task stops everything through closeAlarm, while closeLocalAlarm cancels
 * that timer and stops at once. onNotiAlarm plays the notification sound and a single vibration
 * with no timer. closeAlarm ends by calling onCloseListener with index, on the timer's thread when
 * the timeout fires.
 */
package com.dorsavik.android.premiumkeyfinder.domain;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

import java.util.Timer;
import java.util.TimerTask;

public class LocalAlarmManager {
	private static final String TAG = "LocalAlarmManager";
	private MediaPlayer mMediaPlayer;
	/**
	 * Static, so one Vibrator reference is shared by all instances. Opening or closing vibration
	 * in one manager cancels a pattern started by any other.
	 */
	private static Vibrator mVibrator;
	private Ringtone mRingtoneNotification;
	Context mContext;
	private int index;
	private Timer timer;
	public static int FIND_ALARM = 0;
	public static int DISCONNECT_ALARM = 1;
	private OnAlarmCloseListener onCloseListener;

	/**
	 * Vibrator patterns alternate wait and vibrate times in milliseconds: wait 100, buzz 10, wait
	 * 100, buzz 1000. openAlarmVibrator repeats from index 0, so each cycle lasts 1210 ms.
	 */
	private long[] onAlarmVibrator = { 100, 10, 100, 1000 };
	/**
	 * Played once (repeat index -1): wait 10, buzz 100, wait 20, buzz 200, about 330 ms in all.
	 */
	private long[] onNotiVibrator = { 10, 100, 20, 200 };

	public static int CLEAR_SETFLAG = 0;
	public static int CONVERT_SETFLAG = 1;
	public static int FIND_SETFLAG = 2;

	/**
	 * Written through the synchronized accessors, since the timer thread also clears it via
	 * closeAlarm.
	 */
	private boolean mLocalAlarmFlag;
	private boolean mFindRemoteFlag;
	
	private boolean mZoonAlarmFlag;
	
	public LocalAlarmManager(Context context, int index,
			OnAlarmCloseListener onAlarmCloseListener) {
		mContext = context;
		this.index = index;
		this.onCloseListener = onAlarmCloseListener;
		mLocalAlarmFlag = false;
		mFindRemoteFlag = false;
		mZoonAlarmFlag = false;
	}

	/**
	 * Falls back to the default ringtone if the chosen source cannot be set, and plays nothing
	 * when that cannot be set or prepared either. It forces the DTMF stream to maximum volume and
	 * loops until released.
	 */
	private void ReadyAlarm(String alarmSrc) {
		// Releases any earlier player before replacing it, so a repeated alarm does not leave a
		// second player running.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		Uri pickedUri = Uri.parse(alarmSrc);
		try {
			mMediaPlayer.setDataSource(mContext, pickedUri);
		} catch (Exception e) {
			// the same player takes the default ringtone, so it is prepared below like any source
			try {
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mContext, getSystemDefaultRingtoneUri());
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		int max_vol = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_DTMF);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_DTMF);
		mMediaPlayer.setLooping(true);
		audioManager.setStreamVolume(AudioManager.STREAM_DTMF,
				max_vol, AudioManager.FLAG_PLAY_SOUND);
		audioManager.adjustStreamVolume(AudioManager.STREAM_DTMF,
				AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);

		try {
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				mMediaPlayer.prepare();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}
		mMediaPlayer.start();
	}

	/**
	 * The result reflects only isOpen. It is true whenever sound was requested, even if ReadyAlarm
	 * returned early without starting playback.
	 */
	private boolean openPlayRingtone(String mobileAlarmSrc, boolean isOpen) {

		boolean returnflg = false;
		if (!isOpen) {
			returnflg = false;
		} else {
			// 1. ringtone player setting
			ReadyAlarm(mobileAlarmSrc);
			// 2.ringtone player starts
			returnflg = true;
		}
		return returnflg;
	}

	private boolean openNotiRingtone(boolean isOpen) {
		boolean returnflg = false;
		if (!isOpen) {
			returnflg = false;
		} else {
			// A fresh Ringtone for the system's default notification sound is fetched on each
			// call; closeAlarm does not stop it.
			initializeNotice(mContext);
			mRingtoneNotification.play();
			returnflg = true;
		}
		return returnflg;
	}

	/** get the default ringtone */
	private Uri getSystemDefaultRingtoneUri() {
		return RingtoneManager.getActualDefaultRingtoneUri(mContext,
				RingtoneManager.TYPE_RINGTONE);
	}

	private void initializeNotice(Context context) {
		Uri notificationUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mRingtoneNotification = RingtoneManager.getRingtone(context,
				notificationUri);
	}

	private boolean closeRingtone() {

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		return true;
	}

	/** alarm vibrator */
	private boolean openAlarmVibrator(boolean isOpen) {
		// Cancels any running pattern first, so a call with isOpen false still stops a previous
		// alarm's vibration.
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
		boolean returnflg = false;
		if (!isOpen) {
			returnflg = false;
		} else {
			mVibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			mVibrator.vibrate(onAlarmVibrator, 0);
			returnflg = true;
		}
		return returnflg;
	}

	private boolean openNotiVibrator(boolean isOpen) {
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
		boolean returnflg = false;
		if (!isOpen) {
			returnflg = false;
		} else {
			mVibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			mVibrator.vibrate(onNotiVibrator, -1);
			returnflg = true;
		}
		return returnflg;
	}

	private boolean closeVibrator() {
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
		return true;
	}

	/**
	 * Does nothing while an alarm is already flagged. Otherwise it cancels any earlier timer and
	 * arms a new 30-second one before starting sound and vibration.
	 */
	public void openAlarm(String alarmSrc, boolean isPhoneSund,
			boolean isVibrator) {

		if (!mLocalAlarmFlag) {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}

			timer = new Timer();
			CloseTimerTask mt = new CloseTimerTask();
			timer.schedule(mt, 30000); // experis after 30 seconds

			setLocalAlarm(openPlayRingtone(alarmSrc, isPhoneSund));
			// The non-short-circuit | makes openAlarmVibrator run even when sound already set the
			// flag. The flag ends true if either side opened; for example, sound off and vibration
			// on gives false | true = true.
			setLocalAlarm(mLocalAlarmFlag | openAlarmVibrator(isVibrator));
		}

	}

	/**
	 * Same flow as openAlarm, but one switch drives both sound and vibration, and any remote-find
	 * state is cleared first.
	 */
	public void onDisconnectAlarm(String alarmSrc, boolean isOpenAlarm) {

		if (!mLocalAlarmFlag) {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}

			timer = new Timer();
			CloseTimerTask mt = new CloseTimerTask();
			timer.schedule(mt, 30000); // experis after 30 seconds

			mFindRemoteFlag = false;
			setLocalAlarm(openPlayRingtone(alarmSrc, isOpenAlarm));
			setLocalAlarm(mLocalAlarmFlag | openAlarmVibrator(isOpenAlarm));
		}
	}

	/** notification only play nomal ringtone, not auto close */
	public void onNotiAlarm(boolean isOpenAlarm) {
		// Leaves any running timer alone and forces the local flag false, so a following openAlarm
		// or onDisconnectAlarm is not blocked by this notification.
		mFindRemoteFlag = false;
		openNotiRingtone(isOpenAlarm);
		openNotiVibrator(isOpenAlarm);
		setLocalAlarm(false);
	}

	/**
	 * Runs on the caller's thread from closeLocalAlarm or on the Timer thread from CloseTimerTask.
	 * It clears all three flags before releasing audio and vibration, then notifies the listener.
	 */
	private void closeAlarm() {
		mFindRemoteFlag = false;
		setLocalAlarm(false);
		mZoonAlarmFlag = false;
		closeRingtone();
		closeVibrator();
		onCloseListener.onListener(index);
	}

	public void closeLocalAlarm() {
		// Cancelling first keeps a pending timeout from calling closeAlarm a second time after
		// this manual stop.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		closeAlarm();
	}

	synchronized public boolean getLocalAlarm() {
		return mLocalAlarmFlag;
	}

	synchronized public void setLocalAlarm(boolean flag) {
		mLocalAlarmFlag = flag;
	}

	/**
	 * CLEAR sets false, CONVERT toggles (false to true, true back to false) and FIND sets true.
	 * Any other value leaves the flag unchanged, and the resulting value is returned.
	 */
	public boolean setRemoteAlarm(int setFlag) {
		if (setFlag == CLEAR_SETFLAG) {
			mFindRemoteFlag = false;
		} else if (setFlag == CONVERT_SETFLAG) {
			if (mFindRemoteFlag) {
				mFindRemoteFlag = false;
			} else {
				mFindRemoteFlag = true;
			}
		} else if (setFlag == FIND_SETFLAG) {
			mFindRemoteFlag = true;
		}
		return mFindRemoteFlag;
	}

	public boolean getRemoteAlarm() {
		return mFindRemoteFlag;
	}

	private class CloseTimerTask extends TimerTask {
		@Override
		public void run() {
			DebugLogger.i(TAG, "CloseTimerTask  run");
			closeAlarm();
		}

	}

	public interface OnAlarmCloseListener {
		public void onListener(int index);
	}
	
	public boolean getZoonAlarmFlag() {
		return mZoonAlarmFlag;
	}

	public void setZoonAlarmFlag(boolean zoonAlarmFlag) {
		this.mZoonAlarmFlag = zoonAlarmFlag;
	}
}
