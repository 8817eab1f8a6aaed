/*
 * Wraps one lazily made Android TextToSpeech engine bound to the application. Each speak call
 * flushes whatever is queued and speaks the new text under a fresh utterance id. The speaking flag
 * stays set until the engine reports done or error, or pauseSpeak clears it. Only a completed
 * utterance broadcasts AUDIO_PLAY_FINISH_EVNET.
 */
package com.alnora.zjxh.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.alnora.zjxh.MyApp;

/** Speaks the narrations; broadcasts AUDIO_PLAY_FINISH_EVNET when one ends. */
public class TtsService {
    private static TtsService instance;
    private final TextToSpeech textToSpeech;
    private volatile boolean speaking = false;
    private int utteranceCount = 0;

    public static synchronized TtsService getInstance() {
        if (instance == null) {
            instance = new TtsService();
        }
        return instance;
    }

    private TtsService() {
        textToSpeech = new TextToSpeech(MyApp.getInstance(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The init status is only logged, and speak neither waits for it nor checks it.
                MyApp.saveLog("tts onInit status=" + status, "logtts.txt");
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                speaking = false;
                MyApp.getInstance().sendBroadcast(new Intent("AUDIO_PLAY_FINISH_EVNET"));
            }

            @Override
            public void onError(String utteranceId) {
                speaking = false;
            }
        });
    }

    public synchronized void speak(String text) {
        MyApp.saveLog("speak " + text, "logtts.txt");
        speaking = true;
        // QUEUE_FLUSH drops any utterance in progress, and the counter gives each call a distinct
        // id: tts1, then tts2.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts" + (++utteranceCount));
    }

    public void pauseSpeak() {
        speaking = false;
        textToSpeech.stop();
    }

    public boolean isSpeaking() {
        return speaking;
    }
}
