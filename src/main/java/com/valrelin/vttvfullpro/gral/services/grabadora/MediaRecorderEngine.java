/*
 * Records microphone audio to a file with the platform MediaRecorder and reports problems to a
 * RecorderListener. setSource stores the file, codec choice and bit rate. start builds a fresh
 * recorder in MediaRecorder's required order (audio source, output format, encoder, encoding
 * options, output file, prepare, start) and stops at the first failing step after notifying the
 * listener. stop and destroy both stop and release the recorder and clear the recording flag.
 * destroy also drops the file and listener, so later errors are no longer reported.
 */
package com.valrelin.vttvfullpro.gral.services.grabadora;

import android.media.MediaRecorder;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.io.File;
import java.io.IOException;

class MediaRecorderEngine implements RecorderEngine {

    private final String tag = MediaRecorderEngine.class.getSimpleName();
    private RecorderListener listener;
    private MediaRecorder recorder;
    private File outputFile;
    /**
     * Set just before MediaRecorder.start and reset if start throws or the recorder is stopped.
     */
    private boolean recording;
    // config
    private boolean aacEnabled = false;
    /**
     * Default bit rate: 44100 samples/s × 16 bits × 1 channel = 705600 bit/s. It only reaches the
     * recorder when AAC is enabled.
     */
    private int bitRate = 44100 * 16 * 1;

    MediaRecorderEngine(RecorderListener listener) {
        this.listener = listener;
        this.recording = false;
    }

    @Override
    public void setSource(File outputFile, boolean aacEnabled, int bitRate) {
        logDebug("initData");
        this.outputFile = outputFile;
        this.aacEnabled = aacEnabled;
        this.bitRate = bitRate;
    }

    /**
     * A missing output file is reported as a string-resource toast. A runtime failure while
     * building the recorder becomes a plain text toast rather than onError.
     */
    @Override
    public void start() {
        UiUtils.logDebug(tag, "startGrabadora");
        if (outputFile != null) {
            try {
                startRecorder(outputFile.getAbsolutePath());
            } catch (RuntimeException e) {
                logError("Error creating MediaRecorder " + e);
                notifyInfo("Error creating MediaRecorder");
            }
        } else {
            notifyErrorRes(R.string.error_file_not_exits);
        }
    }

    @Override
    public void stop() {
        UiUtils.logDebug(tag, "stopGrabadora");
        stopRecorder();
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void destroy() {
        logDebug("destroy");
        stopRecorder();
        outputFile = null;
        recorder = null;
        listener = null;
    }

    /**
     * stop() on a recorder that never started throws; the exception is only logged and release
     * still runs, so the recorder is freed and the flag cleared in every case.
     */
    private void stopRecorder() {
        if (recorder != null) {
            logDebug("stopReleaseNullMediaRecorder...");
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                logError("ko " + e);
            } catch (Exception e) {
                logError("ko " + e);
            }
            releaseRecorder();
        } else {
            logDebug("stopReleaseNullMediaRecorder MediaRecorder ya es null");
        }
        recording = false;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ex) {
                logError("ko " + ex);
            }
        }
        recorder = null;
    }

    private void logDebug(String text) {
    }

    private void logError(String text) {
    }

    private void notifyInfo(String text) {
        if (listener != null) {
            listener.showToast(text);
        }
    }

    private void notifyErrorRes(int resId) {
        if (listener != null) {
            listener.showToast(resId);
        }
    }

    private void notifyError(String text) {
        if (listener != null) {
            listener.onError(text);
        }
    }

    /**
     * AAC is written in an MPEG-4 container, otherwise AMR narrowband in 3GPP.
     */
    private int outputFormat() {
        return aacEnabled ?
                MediaRecorder.OutputFormat.MPEG_4 : MediaRecorder.OutputFormat.THREE_GPP;
    }

    private int audioEncoder() {
        return aacEnabled ?
                MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB;
    }

    private int getBitRate() {
        return bitRate;
    }

    /**
     * Each setter can throw IllegalStateException if called out of order. A failing block notifies
     * onError and returns, leaving the recorder created but not started, for stopRecorder to
     * release later.
     */
    private void startRecorder(String recorderPath) {
        logDebug("createNewMediaRecorderAndStart " + recorderPath);
        if (recorder != null) {
            recorder = null;
        }
        recorder = new MediaRecorder();
        if (recorder == null) {
            return;
        }
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        } catch (IllegalStateException e) {
            logError("Error, e " + e);
            notifyError("Error, getting Microphone");
            return;
        }
        try {
            recorder.setOutputFormat(outputFormat());
            recorder.setAudioEncoder(audioEncoder());
            // Channels, sampling rate and bit rate are set only for AAC; AMR-NB keeps the encoder
            // defaults.
            if (aacEnabled) {
                configureAudio();
            }
            recorder.setOutputFile(recorderPath);
        } catch (IllegalStateException e) {
            logError("Error, e " + e);
            notifyError("Error MediaRecorder e: " + e);
            return;
        }
        // The error listener goes in before prepare so failures during recording reach the
        // listener's onError.
        installErrorListener();
        prepareAndStart();
    }

    private void configureAudio() {
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(getBitRate());
    }

    private void installErrorListener() {
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                final String text = "Error MediaRecorder, what " + what + ", extra: " + extra;
                notifyError(text);
                logDebug(text);
            }
        });
    }

    /**
     * If prepare fails, recording stays false. The flag is raised before start so isRecording is
     * true as soon as capture begins, and it is lowered again if start throws.
     */
    private void prepareAndStart() {
        try {
            recorder.prepare();
        } catch (IOException e) {
            logError("Error,  prepare() failed e " + e);
            notifyError("Error,  prepare() failed e " + e);
            return;
        }
        recording = true;
        try {
            recorder.start();
        } catch (RuntimeException e) {
            logError("Error start MediaRecorder, e " + e);
            recording = false;
            notifyError("Error start MediaRecorder, e " + e);
        }
    }
}
