/*
 * A React Native module registered as "Love". It exposes speech recognition control, event
 * configuration, stream unmuting and video/audio muxing to JavaScript. Start and stop are posted
 * to the main looper. Each start builds a new SpeechRecognition that gets the live `enabledEvents`
 * set and the prefix current at that moment. Events enabled later therefore reach a running
 * recognizer, but a prefix change takes effect only on the next start. `mergeVideoAudio` is static
 * and runs on the calling thread.
 */
package com.reactlibrary;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LoveModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;
  private final Handler mainHandler;
  /**
   * Put before every emitted event name. It is read only when a recognizer is created.
   */
  private String eventPrefix = "";
  private SpeechRecognition speechRecognition;
  private final Map<String, Boolean> enabledEventsMap = new ConcurrentHashMap<>();

  /**
   * A live view of `enabledEventsMap`, so each `enableEvent` is seen by any recognizer already
   * holding this set. No method here removes an entry.
   */
  private final Set<String> enabledEvents = Collections.newSetFromMap(enabledEventsMap);

  public LoveModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    mainHandler = new Handler(reactContext.getMainLooper());

  }

  @Override
  public String getName() {
    return "Love";
  }

  /**
   * Unmutes the five streams that SpeechRecognition mutes after each start or stop.
   */
  @ReactMethod
  public void unmute() {
    AudioManager amanager=(AudioManager)reactContext.getSystemService(Context.AUDIO_SERVICE);
    if (amanager != null) {
      amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
      // speech recognition mutes these too, to silence the recorder's beep
      amanager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
      amanager.setStreamMute(AudioManager.STREAM_ALARM, false);
      amanager.setStreamMute(AudioManager.STREAM_RING, false);
      amanager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    }
  }

  @ReactMethod
  public void setEventPrefix(String pref) {
    this.eventPrefix = pref;
  }

  @ReactMethod
  public void enableEvents(ReadableArray events) {
    // Enabling a name twice only rewrites the same key.
    for (String event : ArgumentsConverter.toStringList(events)) {
      enableEvent(event);
    }
  }

  @ReactMethod
  public void enableEvent(String event) {
    enabledEventsMap.put(event, true);
  }

  /**
   * The promise resolves once the start has run on the main thread. Permission or availability
   * problems arrive as onError events, not as rejections.
   */
  @ReactMethod
  public void startSpeechRecognition(final Promise promise) {
    mainHandler.post(
            new Runnable() {
              @Override
              public void run() {
                doStartSpeechRecognition(promise);
              }
            });
  }

  public void doStartSpeechRecognition(Promise promise) {
    // Replaces the stored reference with a recognizer that uses the current prefix.
    speechRecognition = new SpeechRecognition(reactContext, enabledEvents, reactContext.getJSModule(RCTNativeAppEventEmitter.class), eventPrefix);
    speechRecognition.startRecognizer();
    promise.resolve(null);
  }

  @ReactMethod
  public void stopSpeechRecognition(final Promise promise) {
    mainHandler.post(
            new Runnable() {
              @Override
              public void run() {
                doStopSpeechRecognition(promise);
              }
            });
  }

  public void doStopSpeechRecognition(Promise promise) {
    // The promise resolves even when nothing was started.
    if (speechRecognition != null) {
      speechRecognition.stopRecognizer();
    }
    speechRecognition = null;
    promise.resolve(null);
  }


  // Writes the first track of the video file and the first track of the audio file into "<video>-new.mp4";
  // the promise resolves with that path, or rejects with the failure.
  @ReactMethod
  public static void mergeVideoAudio(String videoFile, String audioPath, Promise promise) {
    MediaExtractor videoMedExtractor = new MediaExtractor();
    MediaExtractor audioMedExtractor = new MediaExtractor();
    MediaMuxer muxer = null;
    try {
      File fileIn = new File(videoFile);
      // Cuts the last four characters, then appends "-new.mp4". For example, "/x/clip.mp4" becomes
      // "/x/clip-new.mp4". A path shorter than four characters throws, and the catch rejects the
      // promise.
      String outputPath = fileIn.getAbsolutePath().substring(0, fileIn.getAbsolutePath().length() - 4) + "-new.mp4";
      int bufferSize = 256 * 1024;

      videoMedExtractor.setDataSource(videoFile);
      audioMedExtractor.setDataSource(audioPath);

      muxer = new MediaMuxer(outputPath,
              MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      // Takes track 0 of each file whatever its type. The orientation hint and both tracks are set
      // before `start()`, as MediaMuxer requires.
      videoMedExtractor.selectTrack(0);
      MediaFormat video = videoMedExtractor.getTrackFormat(0);
      // Marks the output to be rotated 90 degrees on playback.
      muxer.setOrientationHint(90);
      int videoTrack = muxer.addTrack(video);


      audioMedExtractor.selectTrack(0);
      MediaFormat audio = audioMedExtractor.getTrackFormat(0);

      int audioTrack = muxer.addTrack(audio);
      // One reusable buffer per track holds one sample at a time.
      ByteBuffer inputBuffer = ByteBuffer.allocate(bufferSize);
      ByteBuffer audioInputBuffer = ByteBuffer.allocate(bufferSize);
      MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
      MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

      // Both extractors are rewound to the sync sample nearest time 0 before copying.
      videoMedExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      audioMedExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      boolean sawVideoEOS = false;

      muxer.start();
      // Copies every video sample, and only afterwards every audio sample. Here
      // `audioBufferInfo.size` is still its initial 0, so only a negative video read ends this
      // loop.
      while (!sawVideoEOS) {

        // `readSampleData` writes each sample from byte 100 onward, and the same offset in the
        // info tells the muxer where the bytes start.
        videoBufferInfo.offset = 100;
        videoBufferInfo.size = videoMedExtractor.readSampleData(inputBuffer, videoBufferInfo.offset);


        if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
          sawVideoEOS = true;
          // The negative end-of-stream size is reset to 0 here, so the audio loop's shared check
          // sees only the audio read.
          videoBufferInfo.size = 0;

        } else {
          videoBufferInfo.presentationTimeUs = videoMedExtractor.getSampleTime();
          videoBufferInfo.flags = videoMedExtractor.getSampleFlags();
          muxer.writeSampleData(videoTrack, inputBuffer, videoBufferInfo);
          videoMedExtractor.advance();

        }
      }


      boolean sawAudioEOS = false;

      // The audio loop runs the same way, ended only by a negative audio read.
      while (!sawAudioEOS) {

        audioBufferInfo.offset = 100;
        audioBufferInfo.size = audioMedExtractor.readSampleData(audioInputBuffer, audioBufferInfo.offset);


        if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
          sawAudioEOS = true;
          audioBufferInfo.size = 0;
        } else {
          audioBufferInfo.presentationTimeUs = audioMedExtractor.getSampleTime();
          audioBufferInfo.flags = audioMedExtractor.getSampleFlags();
          muxer.writeSampleData(audioTrack, audioInputBuffer, audioBufferInfo);
          audioMedExtractor.advance();


        }
      }


      // `stop()` completes the file before its path is handed back.
      muxer.stop();
      promise.resolve(outputPath);


    } catch (
            IllegalArgumentException e) {
      promise.reject(e);
    } catch (
            IllegalStateException e) {
      promise.reject(e);
    } catch (
            Exception e) {
      promise.reject(e);

    } finally {
      // Both extractors are released on every path; the muxer only if it was created.
      videoMedExtractor.release();
      audioMedExtractor.release();
      if (muxer != null) {
        try {
          muxer.release();
        } catch (IllegalStateException e) {
          // release first stops a muxer that is still started; when that stop fails, this release frees it
          muxer.release();
        }
      }
    }
  }
}
