/*
 * Records microphone audio, passing each filled buffer to a subscriber and appending it to one
 * growing byte array. start builds the AudioRecord and schedules single-thread reads every 10 ms;
 * stop ends those reads and releases the recorder. getSoundTrack WAV-encodes everything
 * accumulated since the last start, so it still works after stop.
 */
package com.evvavel.sdk.speechrecognition

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import timber.log.Timber
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

private const val TAG = "Audio>>>"

/**
 *  Responsible for emitting audio recorded by the device's microphone
 */

class AudioEmitter {

    private var mAudioExecutor: ScheduledExecutorService? = null
    val mWavEncoder = WavEncoder()

    private var mAudioRecorder: AudioRecord? = null
    private lateinit var mBuffer: ByteArray
    /**
     * Volatile because the reading task replaces it on the executor thread while getSoundTrack
     * reads it from the caller's thread.
     */
    @Volatile
    private var mBufferResult = ByteArray(0)


    /**
     * Start the audio recording from the device. The Subscriber function will be called
     * continuously with new audio buffer as it becomes available
     */
    fun start(encoding: Int = AudioFormat.ENCODING_PCM_16BIT,
              channel: Int = AudioFormat.CHANNEL_IN_MONO,
              sampleRate: Int = RECORDER_SAMPLE_RATE,
              subscriber: (ByteArray) -> Unit) {
        mAudioExecutor = Executors.newSingleThreadScheduledExecutor()

        var minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, encoding)
        // Use twice the minimum buffer size
        minBufferSize *= 2

        // getMinBufferSize returns a negative error code for unsupported parameters, and doubling
        // keeps it negative, so recording is abandoned here.
        if (minBufferSize < 0) {
            return
        }

        mBuffer = ByteArray(minBufferSize)

        Timber.d("%s %s", TAG, "Recording audio with buffer size of: ${mBuffer.size} bytes")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val audioFormat = AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channel)
                    .build()
            // The builder is given no buffer size, so it uses its own default; only the pre-M
            // constructor gets the doubled size.
            mAudioRecorder = AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(audioFormat)
                    .build()
        } else {
            mAudioRecorder = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, encoding, mBuffer.size)
        }

        try {
            // startRecording throws IllegalStateException on an uninitialized recorder, hence the
            // state check.
            if (mAudioRecorder != null && mAudioRecorder?.state == AudioRecord.STATE_INITIALIZED) {
                mAudioRecorder?.startRecording()
            }
        } catch (exception: IllegalStateException) {
            exception.printStackTrace()
        }

        mBufferResult = ByteArray(0)

        try {
            // Fixed-rate runs never overlap; a blocking read longer than 10 ms just delays the
            // next run, so reads are effectively continuous.
            mAudioExecutor?.scheduleAtFixedRate({

                val bytesRead =
                        when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            true -> mAudioRecorder!!.read(mBuffer, 0, mBuffer.size, AudioRecord.READ_BLOCKING)
                            else -> mAudioRecorder!!.read(mBuffer, 0, mBuffer.size)
                        }

                if (bytesRead > 0) {
                    // The subscriber always receives the same mBuffer instance, which the next
                    // read overwrites.
                    subscriber(mBuffer)
                    // Each append copies the whole accumulated array; at the default 16000 Hz mono
                    // 16-bit that grows by 32000 bytes per second.
                    mBufferResult = concatArrays(mBufferResult, mBuffer)
                }
            }, 0L, 10L, TimeUnit.MILLISECONDS)
        } catch (exception: RejectedExecutionException) {
            exception.printStackTrace()
        }
    }

    fun stop() {
        mAudioExecutor?.shutdown()
        mAudioExecutor = null

        try {
            if(mAudioRecorder == null || mAudioRecorder?.recordingState != AudioRecord.RECORDSTATE_STOPPED || mAudioRecorder?.state != AudioRecord.STATE_UNINITIALIZED)
                mAudioRecorder?.stop()
            if(mAudioRecorder?.state != AudioRecord.STATE_UNINITIALIZED)
                mAudioRecorder?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mAudioRecorder = null
    }

    fun getAudioRecord(): AudioRecord? {
        return this.mAudioRecorder
    }

    fun getSoundTrack(): ByteArray {
        return mWavEncoder.encode(mBufferResult)
    }

    /**
     * Sums the sizes first, then copies the arrays in order; sizes 2 and 3 give 5 bytes, with the
     * second array starting at offset 2.
     */
    fun concatArrays(vararg arrays: ByteArray): ByteArray {
        var length = 0
        arrays.forEach { length += it.size }

        val result = ByteArray(length)
        var start = 0

        arrays.forEach {
            System.arraycopy(it, 0, result, start, it.size)
            start += it.size
        }

        return result
    }

    /**
     * The two-array call in start resolves to this overload; copyOf zero-pads, so [1,2] plus [3]
     * becomes [1,2,0] and then [1,2,3].
     */
    fun concatArrays(array1: ByteArray, array2: ByteArray): ByteArray {
        val resultLength = array1.size + array2.size
        val result = array1.copyOf(resultLength)

        System.arraycopy(array2, 0, result, array1.size, array2.size)

        return result
    }


    companion object {
        private const val RECORDER_SAMPLE_RATE = 16000
    }
}
