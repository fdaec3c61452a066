// Stand-in for the speech recognition service, not the real one: it can't recognize speech. It
// tells start and end of speech from the audio's loudness, and takes the transcript from a plain
// tone code: the pitch of the loud part, to the nearest 100 Hz, looked up in stubs/data/speech/tones.json.
package com.evvavel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /speech answers 200 while the service runs. POST /speech/<stream id>?language=..&phrase=..
 * carries the next audio of the stream (raw PCM, 16-bit little-endian, mono, 16 kHz) and is
 * answered with {"event": .., "results": [{"isFinal", "alternatives": [{"transcript", "confidence"}]}]}.
 * Audio goes in 20 ms frames; a frame whose RMS passes 1000 is speech. The events:
 * START_OF_SPEECH at the first loud frame; END_OF_SPEECH_TIMEOUT after 800 ms of quiet following
 * speech, with the final result; START_OF_SPEECH_TIMEOUT after 8 s without speech. After either
 * timeout the stream is over and further audio is answered with nothing.
 */
final class SpeechRecognitionStandIn {
    static final int RATE = 16000, FRAME = 320, LOUD_RMS = 1000, END_QUIET_MS = 800, START_TIMEOUT_MS = 8000;

    private final BackendServer backend;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    private SpeechRecognitionStandIn(BackendServer backend) {
        this.backend = backend;
    }

    static void register(BackendServer backend, Map<String, BackendServer.Route> routes) {
        SpeechRecognitionStandIn service = new SpeechRecognitionStandIn(backend);
        routes.put("/speech", (ex, rest) -> BackendServer.Response.json("{}"));
        routes.put("/speech/", (ex, rest) -> service.audio(rest, ex.getRequestBody().readAllBytes()));
    }

    private BackendServer.Response audio(String id, byte[] pcm) throws IOException {
        Stream stream = streams.computeIfAbsent(id, k -> new Stream());
        synchronized (stream) {
            return BackendServer.Response.json(stream.take(pcm, this).toString());
        }
    }

    String transcript(int hertz) throws IOException {
        JsonObject tones = JsonParser.parseString(backend.readData("speech/tones.json")).getAsJsonObject();
        String key = String.valueOf(Math.round(hertz / 100f) * 100);
        return tones.has(key) ? tones.get(key).getAsString() : null;
    }

    private static final class Stream {
        final short[] frame = new short[FRAME];
        byte[] pending = new byte[0]; // audio short of a whole frame, kept for the next post
        int quietMs, audioMs, loudSamples, crossings;
        boolean speaking, over;

        JsonObject take(byte[] pcm, SpeechRecognitionStandIn service) throws IOException {
            JsonObject answer = new JsonObject();
            answer.add("results", new JsonArray());
            if (over) return answer;
            byte[] audio = new byte[pending.length + pcm.length];
            System.arraycopy(pending, 0, audio, 0, pending.length);
            System.arraycopy(pcm, 0, audio, pending.length, pcm.length);
            int at = 0;
            for (; at + 2 * FRAME <= audio.length && !over; at += 2 * FRAME) {
                for (int i = 0; i < FRAME; i++) {
                    frame[i] = (short) ((audio[at + 2 * i + 1] << 8) | (audio[at + 2 * i] & 0xff));
                }
                frame(answer, service);
            }
            pending = java.util.Arrays.copyOfRange(audio, at, audio.length);
            return answer;
        }

        private void frame(JsonObject answer, SpeechRecognitionStandIn service) throws IOException {
            audioMs += FRAME * 1000 / RATE;
            double sum = 0;
            for (short s : frame) sum += (double) s * s;
            boolean loud = Math.sqrt(sum / FRAME) > LOUD_RMS;
            if (loud) {
                if (!speaking) answer.addProperty("event", "START_OF_SPEECH");
                speaking = true;
                quietMs = 0;
                loudSamples += FRAME;
                for (int i = 1; i < FRAME; i++) if ((frame[i - 1] < 0) != (frame[i] < 0)) crossings++;
            } else if (speaking && (quietMs += FRAME * 1000 / RATE) >= END_QUIET_MS) {
                over = true;
                answer.addProperty("event", "END_OF_SPEECH_TIMEOUT");
                String text = service.transcript((int) ((long) crossings * RATE / 2 / loudSamples));
                if (text != null) {
                    JsonObject alternative = new JsonObject();
                    alternative.addProperty("transcript", text);
                    alternative.addProperty("confidence", 0.9);
                    JsonObject result = new JsonObject();
                    result.addProperty("isFinal", true);
                    result.add("alternatives", new JsonArray());
                    result.getAsJsonArray("alternatives").add(alternative);
                    answer.getAsJsonArray("results").add(result);
                }
            } else if (!speaking && audioMs >= START_TIMEOUT_MS) {
                over = true;
                answer.addProperty("event", "START_OF_SPEECH_TIMEOUT");
            }
        }
    }
}
