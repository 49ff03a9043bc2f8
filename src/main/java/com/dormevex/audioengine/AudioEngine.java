/*
 * Declares static native entry points in three groups: an audio output stream (open, write,
 * transport control, rate and volume), a pitch shifter and a time stretcher. The class has no
 * fields, so any state kept between calls lives on the native side, and each group has its own
 * open and close pair.
 */
package com.dormevex.audioengine;

import java.nio.ByteBuffer;

@SuppressWarnings("JavaDoc")
public class AudioEngine {
    // Audio Engine
    static public native boolean openOutput(final int freq, final int channels, final int bufferSize);
    static public native void closeOutput();
    static public native void write(final ByteBuffer buf, final int sizeInByte);
    static public native void play();
    static public native void pause();
    static public native void stop();
    static public native void flush();
    static public native int getBufferingCount();
    static public native void setPlaybackRate(float playbackRate);
    static public native void setVolume(int volume);
    // Audio Pitch Engine
    static public native boolean audioPitchOpen(int sampleRate, int nChannels);
    static public native void audioPitchClose();
    /**
     * Same operation in two forms, one taking a Java byte array and one a ByteBuffer, with
     * sizeInByte giving how many bytes to process.
     */
    static public native void audioPitchProcess(byte[] src, int sizeInByte);
    static public native void audioPitchProcessDirect(ByteBuffer src, int sizeInByte);
    static public native void audioPitchSetPitch(float pitch);
    // Audio Stretch Engine
    static public native boolean audioStretchOpen(int sampleRate, int nChannels);
    static public native void audioStretchClose();
    static public native int  audioStretchProcessDirect(int nSources, ByteBuffer source, int sizeInByte);
    static public native int  audioStretchProcess(int nSources, byte[] source, int sizeInByte);
    static public native void audioStretchSetStretch(float stretchFactor);
}
