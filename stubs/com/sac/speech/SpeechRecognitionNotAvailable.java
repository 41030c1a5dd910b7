// Replacement for the speech library com.sac.speech, which is not served: written from the calls of
// com.reactlibrary.SpeechRecognition alone, it listens through android.speech.SpeechRecognizer.
package com.sac.speech;

// Thrown by Speech.startListening when no speech recognizer is installed.
public class SpeechRecognitionNotAvailable extends Exception {
}
