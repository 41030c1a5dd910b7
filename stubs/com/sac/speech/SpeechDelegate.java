// Replacement for the speech library com.sac.speech, which is not served: written from the calls of
// com.reactlibrary.SpeechRecognition alone, it listens through android.speech.SpeechRecognizer.
package com.sac.speech;

import java.util.List;

public interface SpeechDelegate {
    void onStartOfSpeech();

    void onSpeechRmsChanged(float value);

    void onSpeechPartialResults(List<String> results);

    void onSpeechResult(String result);
}
