/*
 * Drives LoveModule the way the bridge would. Each test builds MainActivity, takes the module
 * named "Love" from those it registered, and reads what the module emits from the event list of
 * the activity's React context. A recording Promise collects resolve values and rejections in two
 * lists, which the tests count. Robolectric shadows supply the rest: a granted RECORD_AUDIO
 * permission, an installed recognition service, a SpeechRecognizer whose callbacks the test fires,
 * and a MediaExtractor fed with fake tracks. The main looper is idled after calls whose work is
 * posted to it.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.elratra.MainActivity;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.sac.speech.Speech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Each job of the Love module, called as the bridge calls it on the module that the app registered.
@RunWith(RobolectricTestRunner.class)
public class LoveModuleTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private final List<Object> resolved = new ArrayList<>();
  private final List<Throwable> rejected = new ArrayList<>();
  /**
   * Calls are counted rather than awaited. A start or stop that resolves adds one entry to
   * resolved, so a test can check how many calls finished and in what way.
   */
  private final Promise promise = new Promise() {
    @Override
    public void resolve(Object value) {
      resolved.add(value);
    }

    @Override
    public void reject(Throwable throwable) {
      rejected.add(throwable);
    }
  };
  private LoveModule love;
  private List<String> sent;

  @Before
  public void startApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (NativeModule module : activity.getNativeModules()) {
      if (module.getName().equals("Love")) {
        love = (LoveModule) module;
      }
    }
    // This is the same list object the context appends to, so events sent later in a test show up
    // here without reading it again.
    sent = activity.getReactContext().sentEvents;
    // With this prefix, an event such as onResults reaches JavaScript as "Love_onResults".
    love.setEventPrefix("Love_");
  }

  private void grantRecordAudio() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  /**
   * Registers a service that answers RecognitionService.SERVICE_INTERFACE. Without it,
   * SpeechRecognizer.isRecognitionAvailable is false and starting fails as "not available".
   */
  private void installRecognizer() {
    ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  private void startListening() {
    love.startSpeechRecognition(promise);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Fires onResults on the newest recognizer with the matches in the order given. The tests expect
   * only the first one to reach JavaScript: hear("hello", "hallo") sends results=hello.
   */
  private static void hear(String... matches) {
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(matches)));
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void unmuteUnmutesTheStreamsThatRecognitionMuted() {
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    grantRecordAudio();
    installRecognizer();
    startListening();
    love.stopSpeechRecognition(promise);
    shadowOf(Looper.getMainLooper()).idle();
    // A start followed by a stop leaves the music stream muted. That state is what unmute must
    // undo.
    assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    love.unmute();
    for (int stream : new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM,
        AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM}) {
      assertFalse("stream " + stream, audio.isStreamMute(stream));
    }
  }

  @Test
  public void onlyEnabledEventsAreSentUnderThePrefix() {
    grantRecordAudio();
    installRecognizer();
    startListening();
    hear("hello", "hallo");
    // A result arrived, but no event was enabled yet, so nothing may be sent.
    assertEquals(Collections.emptyList(), sent);

    love.enableEvents(new ReadableArray("onResults"));
    startListening();
    hear("hello", "hallo");
    // Only the enabled event goes out, with the prefix and only the first match.
    assertEquals(Arrays.asList("Love_onResults {results=hello}"), sent);
  }

  @Test
  public void startSpeechRecognitionResolvesAndListensAgainAfterSilence() {
    grantRecordAudio();
    installRecognizer();
    startListening();
    assertEquals(1, resolved.size());
    assertTrue(Speech.getInstance().isListening());

    // A speech timeout ends the current listen. The test expects the module to start listening
    // again, so isListening must be true after the looper runs.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Speech.getInstance().isListening());
  }

  @Test
  public void startSpeechRecognitionReportsNoPermissionThenNoRecognizer() {
    // No permission and no recognizer yet: the first call must report the permission error. The
    // second call, with permission, must then report that no recognizer is available.
    startListening();
    grantRecordAudio();
    startListening();
    assertEquals(Arrays.asList("Love_onError {error=RECORD_AUDIO permission disabled.}",
        "Love_onError {error=Speech Recognition not available.}"), sent);
    // Errors go out as events, not rejections, so both calls still resolve.
    assertEquals(2, resolved.size());
  }

  @Test
  public void stopSpeechRecognitionStopsListening() {
    love.stopSpeechRecognition(promise);
    shadowOf(Looper.getMainLooper()).idle();
    // Stopping before anything was started still resolves.
    assertEquals(1, resolved.size());
    grantRecordAudio();
    installRecognizer();
    startListening();
    love.stopSpeechRecognition(promise);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(Speech.getInstance().isListening());
    // Three resolves: the first stop, the start and the second stop.
    assertEquals(3, resolved.size());
  }

  @Test
  public void mergeVideoAudioWritesTheFirstTrackOfEach() throws Exception {
    // No file need exist at these paths. ShadowMediaExtractor serves the tracks registered below
    // for these data sources.
    String video = new File(app.getCacheDir(), "clip.mp4").getPath();
    String audio = new File(app.getCacheDir(), "voice.m4a").getPath();
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createVideoFormat("video/avc", 320, 240), sample('V'));
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), sample('A'));
    love.mergeVideoAudio(video, audio, promise);
    // The output name is the video path with "-new" before the extension: clip.mp4 becomes
    // clip-new.mp4.
    assertEquals(Arrays.asList(new File(app.getCacheDir(), "clip-new.mp4").getPath()), resolved);

    // The shadow muxer writes the samples of each track, one after the other.
    byte[] out = Files.readAllBytes(new File(app.getCacheDir(), "clip-new.mp4").toPath());
    // 300 video bytes plus 300 audio bytes make 600. Offset 0 is the first video byte and offset
    // 300 is the first audio byte.
    assertEquals(600, out.length);
    assertEquals('V', out[0]);
    assertEquals('A', out[300]);

    // No track was registered for missing.m4a, so this merge must reject. It adds one rejection
    // and leaves resolved at its single entry.
    love.mergeVideoAudio(video, new File(app.getCacheDir(), "missing.m4a").getPath(), promise);
    assertEquals(1, resolved.size());
    assertEquals(1, rejected.size());
  }

  /**
   * Returns one 300-byte sample filled with the character's code, so each track's bytes can be
   * told apart in the output.
   */
  private static byte[] sample(char fill) {
    byte[] bytes = new byte[300];
    Arrays.fill(bytes, (byte) fill);
    return bytes;
  }
}
