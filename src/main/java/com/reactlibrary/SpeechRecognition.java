/*
 * Bridges the Speech library's callbacks to React Native events. `startRecognizer` initializes the
 * shared Speech instance and makes this object its listener and the static `delegate`. It stops
 * any session still running, checks RECORD_AUDIO and starts listening; problems are emitted as
 * onError events with an "error" string, never thrown. Final results go out as prefix plus
 * "onResults" only when that name is enabled, while onError is emitted regardless of
 * `enabledEvents`. After each start, and each stop of an active session, five audio streams are
 * muted, and only `LoveModule.unmute` unmutes them.
 */
package com.reactlibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.sac.speech.GoogleVoiceTypingDisabledException;
import com.sac.speech.Speech;
import com.sac.speech.SpeechDelegate;
import com.sac.speech.SpeechRecognitionNotAvailable;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SpeechRecognition implements SpeechDelegate, Speech.stopDueToDelay {

    private final RCTNativeAppEventEmitter emitter;
    private final Set<String> enabledEvents;
    private final String eventPrefix;
    public Context mainContext;
    /**
     * Static, so it holds the instance that started most recently.
     */
    public static SpeechDelegate delegate;

    /**
     * Checks the unprefixed name. For example, enabling "onResults" allows emission even when the
     * prefix is "love_".
     */
    private boolean isEnabled(ListenerEvents event) {
        return enabledEvents.contains(event.value());
    }

    /**
     * The emitted name is prefix plus base name. For example, "love_" and ON_RESULTS give
     * "love_onResults".
     */
    private void emit(ListenerEvents event, Object data) {
        emitter.emit(eventPrefix + event.value(), data);
    }

    private void emit(ListenerEvents event) {
        emit(event, null);
    }

    public SpeechRecognition(Context context, Set<String> enabledEvents, RCTNativeAppEventEmitter emitter, String eventPrefix) {
        this.mainContext = context;
        this.enabledEvents = enabledEvents;
        this.emitter = emitter;
        this.eventPrefix = eventPrefix;
    }

    public void startRecognizer() {
        Speech.init(mainContext);
        delegate = this;
        Speech.getInstance().setListener(this);
        // Ends a session left from an earlier start before this instance begins its own.
        if (Speech.getInstance().isListening()) {
            Speech.getInstance().stopListening();
            muteBeepSoundOfRecorder();
        }

        // Sets a system property for the whole process; it stays set after this call.
        System.setProperty("rx.unsafe-disable", "True");

        // Only checks the permission and never requests it; `LoveModule` still resolves its
        // promise afterwards.
        if (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            WritableMap err = Arguments.createMap();
            err.putString("error", "RECORD_AUDIO permission disabled.");
            emit(ListenerEvents.ON_ERROR, err);
        } else {
            try {
                Speech.getInstance().stopTextToSpeech();
                Speech.getInstance().startListening(null, this);
            } catch (SpeechRecognitionNotAvailable exc) {
                WritableMap err = Arguments.createMap();
                err.putString("error", "Speech Recognition not available.");
                emit(ListenerEvents.ON_ERROR, err);
            } catch (GoogleVoiceTypingDisabledException e) {
                WritableMap err = Arguments.createMap();
                err.putString("error", "Google Voice Typing disabled.");
                emit(ListenerEvents.ON_ERROR, err);
            }
            // Mutes after every start attempt, including ones that emitted an error.
            muteBeepSoundOfRecorder();
        }
    }

    public void stopRecognizer() {
        // When not listening, nothing is stopped and nothing is muted.
        if (Speech.getInstance().isListening()) {
            Speech.getInstance().stopListening();
            muteBeepSoundOfRecorder();
        }
    }

    /**
     * Partial results, volume changes and speech start are ignored, so no events come from them.
     */
    @Override
    public void onSpeechPartialResults(List<String> list) {

    }

    @Override
    public void onSpeechRmsChanged(float v) {

    }

    @Override
    public void onStartOfSpeech() {

    }

    /**
     * Sends {results: s} as the payload.
     */
    @Override
    public void onSpeechResult(String s) {
        if (isEnabled(ListenerEvents.ON_RESULTS)) {
            WritableMap res = Arguments.createMap();
            res.putString("results", s);
            emit(ListenerEvents.ON_RESULTS, res);
        }
    }

    private void muteBeepSoundOfRecorder() {
        AudioManager amanager = (AudioManager) mainContext.getSystemService(Context.AUDIO_SERVICE);
        if (amanager != null) {
            amanager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
            amanager.setStreamMute(AudioManager.STREAM_ALARM, true);
            amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            amanager.setStreamMute(AudioManager.STREAM_RING, true);
            amanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        }
    }

    /**
     * Acts as a toggle: if listening, it mutes and stops; otherwise it repeats the start steps of
     * `startRecognizer`. If the audio service is missing, `requireNonNull` throws, the catch
     * prints the trace, and the toggle still runs.
     */
    @Override
    public void onSpecifiedCommandPronounced(String phrase) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AudioManager amanager = (AudioManager) Objects.requireNonNull(mainContext.getSystemService(Context.AUDIO_SERVICE));
                amanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Speech.getInstance().isListening()) {
            muteBeepSoundOfRecorder();
            Speech.getInstance().stopListening();
        } else {
            if (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                WritableMap err = Arguments.createMap();
                err.putString("error", "RECORD_AUDIO permission disabled.");
                emit(ListenerEvents.ON_ERROR, err);
            } else {
                try {
                    Speech.getInstance().stopTextToSpeech();
                    Speech.getInstance().startListening(null, this);
                } catch (SpeechRecognitionNotAvailable exc) {
                    WritableMap err = Arguments.createMap();
                    err.putString("error", "Speech Recognition not available.");
                    emit(ListenerEvents.ON_ERROR, err);
                } catch (GoogleVoiceTypingDisabledException e) {
                    WritableMap err = Arguments.createMap();
                    err.putString("error", "Google Voice Typing disabled.");
                    emit(ListenerEvents.ON_ERROR, err);
                }
                muteBeepSoundOfRecorder();
            }
        }

    }
}
