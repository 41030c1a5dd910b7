// Replacement for the speech library com.sac.speech, which is not served: written from the calls of
// com.reactlibrary.SpeechRecognition alone, it listens through android.speech.SpeechRecognizer.
package com.sac.speech;

// Declared by Speech.startListening as its caller expects; this replacement has no case that raises it.
public class GoogleVoiceTypingDisabledException extends Exception {
}
