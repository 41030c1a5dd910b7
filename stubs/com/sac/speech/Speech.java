// Replacement for the speech library com.sac.speech, which is not served: written from the calls of
// com.reactlibrary.SpeechRecognition alone, it listens through android.speech.SpeechRecognizer.
package com.sac.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;

import java.util.List;

public class Speech implements RecognitionListener {

    // Told when listening ended on silence, so that the caller may listen again.
    public interface stopDueToDelay {
        void onSpecifiedCommandPronounced(String event);
    }

    private static Speech instance;

    private final Context context;
    private SpeechRecognizer recognizer;
    private SpeechDelegate delegate;
    private stopDueToDelay listener;
    private boolean listening;

    private Speech(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null || instance.context != context) {
            instance = new Speech(context);
        }
    }

    public static Speech getInstance() {
        return instance;
    }

    public void setListener(stopDueToDelay listener) {
        this.listener = listener;
    }

    public boolean isListening() {
        return listening;
    }

    // progressView: this replacement shows no progress.
    public void startListening(View progressView, SpeechDelegate delegate)
            throws SpeechRecognitionNotAvailable, GoogleVoiceTypingDisabledException {
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            throw new SpeechRecognitionNotAvailable();
        }
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
        }
        this.delegate = delegate;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
        listening = true;
    }

    public void stopListening() {
        recognizer.stopListening();
        listening = false;
    }

    // This replacement speaks no text, so there is nothing to stop.
    public void stopTextToSpeech() {
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
        delegate.onStartOfSpeech();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        delegate.onSpeechRmsChanged(rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        listening = false;
        if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH) {
            listener.onSpecifiedCommandPronounced("");
        }
    }

    @Override
    public void onResults(Bundle results) {
        listening = false;
        List<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null && !matches.isEmpty()) {
            delegate.onSpeechResult(matches.get(0));
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        List<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null) {
            delegate.onSpeechPartialResults(matches);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
