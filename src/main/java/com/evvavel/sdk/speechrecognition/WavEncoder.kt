/*
 * Puts a 44-byte WAV header in front of raw PCM bytes, with rates and sizes taken from the
 * constructor's format.
 */
package com.evvavel.sdk.speechrecognition

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wraps raw PCM (16-bit little-endian, mono, 16 kHz, as AudioEmitter records it) in a WAV file.
 */
class WavEncoder(private val sampleRate: Int = 16000, private val channels: Int = 1, private val bitsPerSample: Int = 16) {

    fun encode(pcm: ByteArray): ByteArray {
        // Bytes per second; at the defaults 16000 × 1 × 16 / 8 = 32000.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        // The RIFF size counts all bytes after its own 8: 36 header bytes plus the data, so 1000
        // PCM bytes give 1036.
        return ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
                .putInt(sampleRate).putInt(byteRate).putShort((channels * bitsPerSample / 8).toShort())
                .putShort(bitsPerSample.toShort())
                .put("data".toByteArray()).putInt(pcm.size).put(pcm)
                .array()
    }
}
