/*
 * Streams emulator sound to the device through one of two back ends that init picks from
 * preferences. The first is a native low-latency path through AudioEngine that uses a ring of
 * direct ByteBuffers. The second is an AudioTrack in stream mode, fed from a byte array. init
 * reads the preferences and the engine's sound format, creates the back end, opens the
 * audio-stretch stage and requests audio focus, and later focus changes mute or restore the
 * volume. Each frame the caller fills the buffer from getBuffer or getNativeBuffer and then calls
 * write, which stretches the data when speed is below 1 and adds the time spent blocking to a
 * counter. Both inner classes read and update the outer fields for sizes, channel count, rate,
 * speed and wait time.
 */
package com.dormevex.emulation;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.PreferencesMan;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EmuAudio implements AudioManager.OnAudioFocusChangeListener {
	public static final int PREF_AUDIO_ENABLE = R.string.pref_key_audio_enable;
	public static final int PREF_AUDIO_VOLUME = R.string.pref_key_audio_volume;
	public static final int PREF_AUDIO_LOWLATENCY = R.string.pref_key_audio_low_latency;

	private static final boolean AUDIO_DEF_ENABLE = true;
	private static final int AUDIO_DEF_VOLUME = 100;
	private static final boolean AUDIO_DEF_LOWLATENCY = false;
	
	/**
	 * The native path keeps 6 buffers and AudioTrack keeps 8; loadPreferences picks between them
	 * by the latency mode.
	 */
	private static final int AUDIO_DEF_BUFF_COUNT_NATIVE = 6;
	private static final int AUDIO_DEF_BUFF_COUNT_TRACK = 8;	
	
	/**
	 * mEnable and mAudioVolume are read again on every init through loadPreferences, so these
	 * initial values only matter before the first init.
	 */
	private boolean mEnable = AUDIO_DEF_ENABLE;
	private int mAudioVolume = AUDIO_DEF_VOLUME;
	
	/** Audio Buffer count */
	private int mAudioBufferCount = AUDIO_DEF_BUFF_COUNT_TRACK;
	/** Audio latency mode */
	private boolean mAudioLowLatency = AUDIO_DEF_LOWLATENCY;
	
	/** Time spent writing audio data */
	private long mWaitNanoTime = 0;
	/** Total audio buffer length */
	private int mTotalBufferSize = 0;
	/** Audio buffer lenght obtained from emulator */
	private int mBufferSize = 0;
	/** Audio buffer size for one frame */
	private int mBufferSizePerFrame = 0;
	/** Audio channels */
	private int mChannels = 2;
	/** Audio sample rate */
	private int mSampleRate = 0;

	/** Audio Stretch */
	private float mSpeed = 1.0f;

	/** Audio manager */
	private AudioManager mAudioManager;
	/** Interface of audio subsystems */
	private EmuAudioInterface mInterface = null;
	
	public EmuAudio(Context context) {
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}	

	/**
	 * Get the size of sound buffer for one frame
	 * @param sampleRate
	 * @param channels
	 * @param bits
	 */
	private int getSoundBufferSizePerFrame(int sampleRate, int channels, int bits) {
		// Gives bytes per emulated frame. For example, 44100 Hz stereo at 16 bits and 60 fps gives
		// 44100*2*2/60 = 2940 bytes.
		return (int)(sampleRate * channels * (bits/8) / EmuEngine.getFrameRate());
	}
	public static void setDefaultPreferences(Context context) {
		PreferencesMan.setDefBoolean(context, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
		PreferencesMan.setDefInt(context, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
		PreferencesMan.setDefBoolean(context, PREF_AUDIO_LOWLATENCY, AUDIO_DEF_LOWLATENCY);
	}
	
	/**
	 * Get the pointer to audio buffer
	 */
	public byte[] getBuffer() {
		// Returns null before init, after uninit, when sound is disabled, and always with the
		// native back end, whose getBuffer returns null.
		if (mInterface == null) return null;
		return mInterface.getBuffer();
	}
	/**
	 * Get the size of the audio buffer
	 */
	public int getBufferLen() {
		return mBufferSize;
	}
	/**
	 * Get buffering audio samples
	 */
	public int getBufferingSamples() {
		if (mInterface == null) return 0;
		return mInterface.getBufferingSamples();
	}
	/**
	 * Get Native buffer
	 */
	public ByteBuffer getNativeBuffer() {
		if (mInterface == null) return null;
		return mInterface.getNativeBuffer();
	}

	/**
	 * get audio sample rate
	 */
	public int getSampleRate() {
		return mSampleRate;
	}
	/**
	 * Get sample per frame
	 */
	public long getSamplesPerFrame() {
		// For example, 44100 Hz at 60 fps gives 735 samples per channel per frame, truncated
		// toward zero.
		return (long)(mSampleRate / EmuEngine.getFrameRate());
	}

	public long getWaitNanoTime() {
		// Reading the counter also clears it, so each call returns only the time spent writing
		// since the previous call.
		long ret = mWaitNanoTime;
		mWaitNanoTime = 0;
		return ret;
	}
	/**
	 * Initialize audio subsytem
	 * @param context
	 */
	public synchronized void init(Context context) {
		mWaitNanoTime = 0;
		//Load the preferenres
		loadPreferences(context);
		//Set the channel and sample rate
		mChannels = EmuEngine.getSoundChannels();
		mSampleRate = EmuEngine.getSoundSampleRate();

		//If audio is disabled
		if (!mEnable) {
			// When sound is disabled, no back end is created here, so the calls that check
			// mInterface do nothing.
			EmuEngine.setSoundEnabled(false);
			return;
		}
		EmuEngine.setSoundEnabled(true);
		//Set the buffer len
		mBufferSize = EmuEngine.getSoundBufferLength();
		//Set the sound buffer size per frame
		mBufferSizePerFrame = getSoundBufferSizePerFrame(mSampleRate,mChannels,16);

		// A length of -1 means the engine has no buffer. Init then stops before creating a back
		// end, although engine sound stays enabled.
		if (mBufferSize == -1) return;

		if (mAudioLowLatency)
			mInterface = new EmuAudioNative();
		else
			mInterface = new EmuAudioTrack();
		mInterface.init();

		AudioEngine.audioStretchOpen(mSampleRate, mChannels);
		float stretch = 1.0f;
		// Slow speeds are stretched by the inverse of the speed, so 0.5 gives 2.0; a speed of 1 or
		// more leaves the stretch at 1.0.
		if (mSpeed < 1.0f) stretch = 1/mSpeed;
		AudioEngine.audioStretchSetStretch(stretch);

		// If focus is denied or delayed, playback starts muted until onAudioFocusChange receives
		// AUDIOFOCUS_GAIN.
		int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		switch(result) {
		case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:				
			mInterface.setVolume(mAudioVolume);
			break;
		case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
		case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
			mInterface.setVolume(0);
			break;
		}
	}
	/**
	 * Returns audio is available
	 */
	public boolean isAvailable() {
		if (mInterface == null) return false;
		return mEnable && mInterface.isAvailable();
	}
	/**
	 * Load preferencecs
	 * @param context
	 */
	public void loadPreferences(Context context) {
		//Audio preferenes
		mEnable = PreferencesMan.getBoolean(context, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
		mAudioVolume = PreferencesMan.getInt(context, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
		mAudioLowLatency = PreferencesMan.getBoolean(context, PREF_AUDIO_LOWLATENCY, AUDIO_DEF_LOWLATENCY);
		// The buffer count follows the latency mode that was just read, so the two are always
		// updated together.
		mAudioBufferCount = mAudioLowLatency ? AUDIO_DEF_BUFF_COUNT_NATIVE : AUDIO_DEF_BUFF_COUNT_TRACK;
	}
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (mInterface == null) return;
		switch(focusChange) {
		// Every kind of loss, including a duck request, mutes completely rather than lowering the
		// volume.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS:
			mInterface.setVolume(0);
			break;
		case AudioManager.AUDIOFOCUS_GAIN:				
			mInterface.setVolume(mAudioVolume);
			break;
		default:
			break;
		}		
	}
	/**
	 * Pause audio
	 */
	public synchronized void pause() {
		if (mInterface != null) {
			mInterface.pause();
		}
	}
	/**
	 * Reset the audio status
	 */
	public synchronized void reset() {
		if (mInterface != null) {
			mInterface.reset();
		}
		// After the back end is reset, the buffering count is realigned so that no stale backlog
		// is reported.
		resetBufferingSamples();
	}
	/**
	 * Reset the buffring sample num
	 */
	public void resetBufferingSamples() {
		if (mInterface != null) {
			mInterface.resetBufferingSamples();
		}
	}
	/**
	 * Resume audio
	 */
	public synchronized void resume() {
		if (mInterface != null) {
			mInterface.resume();
		}
	}
	public void setSpeed(float speed) {
		// The speed is stored first, because the back end's setSpeed reads mSpeed to compute the
		// stretch and then drops queued audio.
		mSpeed = speed;
		if (mInterface != null) {
			mInterface.setSpeed();
		}
	}
	/**
	 * Finalize audio subsystem
	 */
	public synchronized void uninit() {
		// The stretch stage is closed and engine sound disabled even when no back end exists.
		AudioEngine.audioStretchClose();
		EmuEngine.setSoundEnabled(false);

		if (mInterface != null) {
			mInterface.uninit();
		}
		mAudioManager.abandonAudioFocus(this);
		mInterface = null;
		mWaitNanoTime = 0;
		mTotalBufferSize = 0;	
	}
	/**
	 * Write the audio data to audio system
	 */
	public synchronized void write() {
		if (mInterface != null) {
			mInterface.write();
		}
	}
	
	/**
	 * Interface of audio subsystem
	 *
	 */
	interface EmuAudioInterface {
		byte[] getBuffer();
		int getBufferingSamples();
		
		ByteBuffer getNativeBuffer();

		void init();
		boolean isAvailable();
		boolean isNative();
		void pause();
		void reset();

		void resetBufferingSamples();
		void resume();

		void setSpeed();
		void setVolume(int volume);
		void uninit();
		void write();		
	}
	
	/**
	 * Native / OpenSLES Audio
	 *
	 */
	private class EmuAudioNative implements EmuAudioInterface {
		/** Audio is opened */
		private boolean mOpened = false;
		/** Native buffer */
		private ByteBuffer mNativeBuf[] = null;
		/** The Current buffer pointer */
		private int mCurrentBuffer = 0;
		/** Is playing */
		private boolean mPlaying = false;
		
		EmuAudioNative() {
		}

		@Override
		public byte[] getBuffer() {
			return null;
		}
		@Override
		public int getBufferingSamples() {
			if (!mOpened) return 0;
			// Multiplies the engine's queued-buffer count by the bytes per frame, then divides by
			// 4 for 16-bit stereo or 2 for mono. For example, 3 * 2940 / 4 = 2205 samples.
			int ret = AudioEngine.getBufferingCount() * mBufferSizePerFrame;
			if (mChannels == 2) {
				return ret / 4;
			} else {
				return ret / 2;
			}
		}
		@Override
		public ByteBuffer getNativeBuffer() {
			// Returns the ring slot the caller must fill before the next write.
			return mNativeBuf[mCurrentBuffer];
		}
		@Override
		public void init() {
			mWaitNanoTime = 0;
			mCurrentBuffer = 0;
			// Each direct buffer holds mBufferSize*4 bytes in native byte order, so native code
			// can read it without swapping.
			mTotalBufferSize = mAudioBufferCount * mBufferSize;				
			mNativeBuf = new ByteBuffer[mAudioBufferCount];				
			for(int i=0 ; i<mAudioBufferCount ; i++) {
				mNativeBuf[i] = ByteBuffer.allocateDirect(mBufferSize*4);
				mNativeBuf[i].order(ByteOrder.nativeOrder());
			}				
			//Open the audio device
			boolean opened = AudioEngine.openOutput(mSampleRate, mChannels, mAudioBufferCount);
			// If the device fails to open, uninit drops the buffers and mOpened stays false, so
			// isAvailable reports false and the guarded calls do nothing.
			if (!opened) {
				uninit();
				return;
			}

			//Play the audio
			AudioEngine.play();
			mPlaying = true;

			mOpened = true;
		}
		@Override
		public boolean isAvailable() {
			return mOpened;
		}
		@Override
		public boolean isNative() {
			return true;
		}

		@Override
		public void pause() {
			if (!mOpened) return;
			AudioEngine.pause();
			mPlaying = false;
		}
		@Override
		public void reset() {
			if (!mOpened) return;
			AudioEngine.flush();
		}
		/**
		 * There is no local counter to realign here, because getBufferingSamples asks AudioEngine
		 * directly.
		 */
		@Override
		public void resetBufferingSamples() {
			
		}
		@Override
		public void resume() {
			if (!mOpened) return;
			AudioEngine.play();
			mPlaying = true;
		}
		@Override
		public void setSpeed() {
			if (!mOpened) return;
			float stretch = 1.0f;
			if (mSpeed < 1.0f) stretch = 1/mSpeed;
			AudioEngine.audioStretchSetStretch(stretch);

			// Flushing drops the audio that was queued at the old speed.
			AudioEngine.flush();
			resetBufferingSamples();
		}

		@Override
		public void setVolume(int volume) {
			AudioEngine.setVolume(volume);
		}

		@Override
		public void uninit() {
			if (mOpened) {
				AudioEngine.stop();
				AudioEngine.closeOutput();
			}
			mNativeBuf = null;
			mOpened = false;
			mCurrentBuffer = 0;
		}
		
		@Override
		public void write() {
			if (!mOpened) return;
			// The number of bytes the engine wrote into the current buffer during the last frame.
			int nWritten = EmuEngine.getSoundLastWrittenSize();

			//Audio stretch (slow)
			if (mSpeed < 1.0f) {
				// The data is stretched in place inside the current direct buffer, and the call
				// returns the new byte count.
				nWritten = AudioEngine.audioStretchProcessDirect(mChannels, mNativeBuf [mCurrentBuffer], nWritten);
			}
			// A negative count means the queue is out of step. The queue is flushed, and playback
			// is restarted only if it was playing before.
			if (getBufferingSamples() < 0) {
				boolean playing = mPlaying;
				reset();
				if (playing) resume();
			}

			long start = System.nanoTime();
			AudioEngine.write(mNativeBuf [mCurrentBuffer], nWritten);
			mWaitNanoTime += (System.nanoTime() - start);

			// Moves to the next ring slot and wraps around: with 6 buffers, slot 5 goes back to 0.
			mCurrentBuffer = (mCurrentBuffer+1) % mAudioBufferCount;
		}
		
	}

	/**
	 * AudioTrack audio
	 *
	 */
	private class EmuAudioTrack implements EmuAudioInterface {
		/** Buffer currently written */
		private int mTotalWritten = 0;
		/** Buffer for audio */
		private byte[] mAudioBuf = null;
		/** Audio player */
		private AudioTrack mAudioTrack = null;

		EmuAudioTrack() {
		}
		/**
		 * Builds a 16-bit PCM stream-mode track whose buffer size is mTotalBufferSize. Low-latency
		 * performance mode is requested only on Oreo or later, which the isOreoOrLater check
		 * enforces.
		 */
		private AudioTrack createAudioTrack() {
			AudioTrack.Builder builder = new AudioTrack.Builder();

			AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build();
			builder.setAudioAttributes(attr);

			AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
					.setSampleRate(mSampleRate).setChannelMask(mChannels==2 ? AudioFormat.CHANNEL_OUT_STEREO
							: AudioFormat.CHANNEL_OUT_MONO).build();
			builder.setAudioFormat(format);

			builder.setTransferMode(AudioTrack.MODE_STREAM);
			builder.setBufferSizeInBytes(mTotalBufferSize);
			if (EnvironmentMan.isOreoOrLater()) {
				builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
			}

			return builder.build();
		}
		@Override
		public byte[] getBuffer() {
			return mAudioBuf;
		}
		@Override
		public int getBufferingSamples() {
			if (mAudioTrack == null) return 0;
			// Both the playback head and mTotalWritten count frames, so their difference is the
			// number of frames still queued.
			int nPlayed = mAudioTrack.getPlaybackHeadPosition();
			return mTotalWritten - nPlayed;
		}
		@Override
		public ByteBuffer getNativeBuffer() {
			return null;
		}
		@Override
		public void init() {
			mTotalWritten = 0;
			try {
				//Allocate audio buffer
				mAudioBuf = new byte[mBufferSize*4];
				// The track's buffer is sized by frames, not by engine length. For example, 8 *
				// 2940 gives 23520 bytes.
				mTotalBufferSize = mAudioBufferCount * mBufferSizePerFrame;

				//Create the Track
				mAudioTrack = createAudioTrack();
			} catch (Exception e) {
			}					

			try {
				// If the first build threw, it is retried with the platform's minimum buffer size.
				if (mAudioTrack == null) {
					mTotalBufferSize = AudioTrack.getMinBufferSize(
							mSampleRate, 
							mChannels==2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT
							);
					//Create the audio track again (min required size)
					mAudioTrack = createAudioTrack();
				}
				mTotalWritten = 0;			
				mAudioTrack.play();
			} catch (Exception e1) {
				// On any failure the track is released and set to null, so isAvailable returns
				// false.
				uninit();
			}
		}
		@Override
		public boolean isAvailable() {
			return mAudioTrack != null;
		}

		@Override
		public boolean isNative() {
			return false;
		}
		@Override
		public void pause() {
			if (mAudioTrack != null) {
				mAudioTrack.pause();
			}			
		}
		@Override
		public void reset() {
			if (mAudioTrack != null) {
				// A playing track ignores flush, so it is paused first.
				mAudioTrack.pause();
				mAudioTrack.flush();
			}
		}
		@Override
		public void resetBufferingSamples() {
			if (mAudioTrack == null) return;
			// Setting the count to the playback head makes getBufferingSamples return 0.
			mTotalWritten = mAudioTrack.getPlaybackHeadPosition();
		}
		@Override
		public void resume() {
			if (mAudioTrack != null) {
				mAudioTrack.play();
			}			
		}

		@Override
		public void setSpeed() {
			if (mAudioTrack == null) return;

			float stretch = 1.0f;
			if (mSpeed < 1.0f) stretch = 1/mSpeed;
			AudioEngine.audioStretchSetStretch(stretch);

			// Drops the data queued at the old speed, then realigns the written count with the
			// playback head.
			mAudioTrack.flush();
			resetBufferingSamples();
		}
		@Override
		public void setVolume(int vol) {
			if (mAudioTrack != null) {
				// Maps 0–100 linearly onto the track's volume range. For example, 50 with a range
				// of 0 to 1 gives 0.5.
				float volume = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * vol/100.0f 
				+ AudioTrack.getMinVolume();
				mAudioTrack.setVolume(volume);
			}
		}
		@Override
		public void uninit() {
			if (mAudioTrack != null) {
				// stop can throw on a track in the wrong state. The exception is ignored so that
				// the reference below is still cleared.
				try {
					mAudioTrack.stop();
					mAudioTrack.release();
				} catch (Exception e) {
				}
				mAudioTrack = null;
			}
			mAudioBuf = null;
			mTotalWritten = 0;
		}
		@Override
		public void write() {
			if (mAudioTrack == null) return;
			if (mAudioBuf == null) return;

			int nWritten = EmuEngine.getSoundLastWrittenSize();

			if (mSpeed < 1.0f) {
				nWritten = AudioEngine.audioStretchProcess(mChannels, mAudioBuf, nWritten);
			}

			long start = System.nanoTime();
			// nStored is the number of bytes the track accepted.
			int nStored = mAudioTrack.write(mAudioBuf, 0, nWritten);
			mWaitNanoTime += (System.nanoTime() - start);

			// Converts the accepted bytes to frames: 2940 bytes of stereo become 735 frames, and
			// 2940 bytes of mono become 1470.
			mTotalWritten += mChannels == 2 ? nStored / 4 : nStored / 2;
		}
	}


}
