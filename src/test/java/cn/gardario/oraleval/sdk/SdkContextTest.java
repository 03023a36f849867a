/*
 * Runs whole evaluations through SdkContext under Robolectric, with EvalService answering on a
 * free loopback port. Audio comes either as a byte stream or from a ShadowAudioRecord source that
 * replays generated PCM, and Recorder collects every callback. advance moves the shadow clock and
 * also sleeps so the sessions' threads can run, and await repeats this until a stop or an error
 * arrives. pcm makes each chunk wholly voiced or wholly silent, so scores and detector decisions
 * can be counted in frames.
 */
package cn.gardario.oraleval.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.gardario.oraleval.service.EvalService;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

/** The caller's part: an evaluation through SdkContext, scored by the service stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SdkContextTest {
   /**
    * The text of a type-13 token. With it, the service's score comes back rescaled: 50 becomes 65
    * and 51 becomes 65.5 in the test below.
    */
   static final String KEY = "xxrzyq5ypgayib4ewwwdnhm3wblpm57vso2qaaio";
   /** One 260 ms read: 13 frames of 640 bytes. */
   static final int CHUNK = 13 * 640;
   private HttpServer service;

   @Before
   public void startService() throws Exception {
      // Port 0 takes a free port, and the property sends OnlineSession there.
      service = EvalService.start(0);
      System.setProperty(OnlineSession.SERVICE_PROPERTY, "http://localhost:" + service.getAddress().getPort() + "/eval");
   }

   @After
   public void stopService() {
      service.stop(0);
      // Cleared so that neither this address nor the closed port that serviceUnreachable sets
      // carries into the next test.
      System.clearProperty(OnlineSession.SERVICE_PROPERTY);
   }

   /** 16 kHz 16-bit PCM: chunks of a loud tone (amplitude 8000) or of quiet noise (amplitude 40). */
   static byte[] pcm(boolean... loud) {
      byte[] pcm = new byte[loud.length * CHUNK];
      for (int i = 0; i < pcm.length / 2; i++) {
         // i * 2 / CHUNK is the chunk that sample i's byte offset falls in. The tone's RMS, about
         // 8000 / √2 ≈ 5657, is far above the detector's 500, while noise between -40 and 40 stays
         // far below it.
         double level = loud[i * 2 / CHUNK] ? 8000 * Math.sin(i * 2 * Math.PI * 440 / 16000) : (i * 7919 % 81) - 40;
         pcm[2 * i] = (byte) (int) level;
         pcm[2 * i + 1] = (byte) ((int) level >> 8);
      }
      return pcm;
   }

   static class Recorder implements IOralEvalSDK.ICallback {
      /**
       * Callbacks arrive on other threads, hence the synchronized list and the volatile fields
       * that the test thread reads.
       */
      final List<String> events = Collections.synchronizedList(new ArrayList<String>());
      final ByteArrayOutputStream audio = new ByteArrayOutputStream();
      volatile String result;
      volatile String sessionId;
      volatile boolean offline;
      /**
       * -1 tells that onStop never came, apart from a real reason of 0.
       */
      volatile int endReason = -1;
      volatile IOralEvalSDK.Error error;
      volatile IOralEvalSDK.OfflineSDKPreparationError offlineError;

      public void onStart(IOralEvalSDK engine, int audioSessionId) {
         events.add("start");
      }

      public void onVolume(IOralEvalSDK engine, int volume) {
         events.add("volume");
      }

      public synchronized void onAudioData(IOralEvalSDK engine, byte[] data, int offset, int length) {
         events.add("audio");
         audio.write(data, offset, length);
      }

      public void onStop(IOralEvalSDK engine, String result, boolean offline, String sessionId, int endReason) {
         this.result = result;
         this.offline = offline;
         this.sessionId = sessionId;
         this.endReason = endReason;
         events.add("stop");
      }

      public void onError(IOralEvalSDK engine, IOralEvalSDK.Error error, IOralEvalSDK.OfflineSDKPreparationError offlineError) {
         this.error = error;
         this.offlineError = offlineError;
         events.add("error");
      }

      boolean ended() {
         return events.contains("stop") || events.contains("error");
      }
   }

   /** Moves Robolectric's clock on in 100 ms steps, giving the background threads real time for each. */
   static void advance(int ms) throws InterruptedException {
      for (int i = 0; i < ms; i += 100) {
         ShadowSystemClock.advanceBy(Duration.ofMillis(100));
         // The sleep gives real time to the background threads: 1500 ms on the clock is 15 steps
         // and 600 ms of sleep.
         Thread.sleep(40);
      }
   }

   static Recorder evaluate(String refText, byte[] audio, Set<TokenInfo> tokens, boolean offlineAllowed, boolean mp3) throws Exception {
      Recorder recorder = new Recorder();
      // Mode 1, a 3000 ms service timeout, no voice activity detection, 16 kHz and 20 ms frames; a
      // null stream means the microphone is used.
      new SdkContext(refText, 1, audio == null ? null : new ByteArrayInputStream(audio), tokens, 3000, offlineAllowed, mp3, false, 16000, 20, recorder).start();
      return await(recorder);
   }

   static Recorder await(Recorder recorder) throws InterruptedException {
      // At most 150 rounds of 100 ms, which is 15 s on the clock and about 6 s of sleep, before
      // the assertion fails.
      for (int i = 0; i < 150 && !recorder.ended(); i++) {
         advance(100);
      }
      assertTrue("the evaluation ends", recorder.ended());
      return recorder;
   }

   static double score(String result) throws Exception {
      return new JSONObject(result).getDouble("score");
   }

   @Test
   public void streamIsScoredByTheServiceAndRescaledForTheKey() throws Exception {
      byte[] audio = pcm(true, true, false, false);
      Recorder recorder = evaluate("good morning", audio, new HashSet<TokenInfo>(), false, false);
      // Two loud chunks and two quiet ones: 26 of 52 frames are voiced, which gives 50.0.
      assertEquals(50.0, score(recorder.result), 0);
      assertFalse(recorder.offline);
      assertEquals(new JSONObject(recorder.result).getString("sessionId"), recorder.sessionId);
      assertEquals(1, Collections.frequency(recorder.events, "start"));
      // One volume call for each of the four chunks.
      assertEquals(4, Collections.frequency(recorder.events, "volume"));
      assertEquals("stop", recorder.events.get(recorder.events.size() - 1));
      // ISO-8859-1 maps each byte to one char, so this compares the audio byte for byte.
      assertEquals(new String(audio, "ISO-8859-1"), recorder.audio.toString("ISO-8859-1"));

      recorder = evaluate("good morning", audio, Set.of(new TokenInfo(13, KEY)), false, false);
      assertEquals(65.0, score(recorder.result), 0);

      // A stream ending inside a chunk ends by itself; 26 of 51 frames voiced is 51.0, rescaled 65.5
      // under a locale that writes a decimal comma.
      Locale locale = Locale.getDefault();
      Locale.setDefault(Locale.GERMANY);
      try {
         recorder = evaluate("good morning", Arrays.copyOf(audio, audio.length - 640), Set.of(new TokenInfo(13, KEY)), false, false);
      } finally {
         Locale.setDefault(locale);
      }
      assertEquals(65.5, score(recorder.result), 0);
   }

   static Recorder record(boolean withVad, boolean... loud) throws Exception {
      byte[] audio = pcm(loud);
      int[] position = { 0 };
      // The source loops the generated audio without end and always fills the whole request;
      // position is an array so the lambda can move it on.
      ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
         @Override
         public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
               data[offset + i] = audio[position[0]++ % audio.length];
            }
            return size;
         }
      });
      Recorder recorder = new Recorder();
      SdkContext sdk = new SdkContext("good morning", 1, null, new HashSet<TokenInfo>(), 3000, false, false, withVad, 16000, 20, recorder);
      sdk.start();
      if (!withVad) {
         // Without the detector nothing ends the recording, which is checked after 1.5 s, before
         // the caller stops it.
         advance(1500);
         assertFalse(recorder.ended());
         sdk.stop();
      }
      return await(recorder);
   }

   @Test
   public void microphoneEndsWhenSpeechEndsInSilence() throws Exception {
      // Four loud chunks, then silence. At 13 frames a chunk, two quiet chunks make 520 ms and the
      // third makes 780 ms, which passes the 700 ms end long before the eight quiet chunks run
      // out.
      Recorder recorder = record(true, true, true, true, true, false, false, false, false, false, false, false, false);
      assertEquals(1, recorder.endReason);
      assertTrue(score(recorder.result) > 0);
      assertTrue(recorder.events.contains("start"));
   }

   @Test
   public void microphoneEndsWithoutSpeechOrWhenTheCallerStops() throws Exception {
      // One quiet chunk replayed, so no frame is voiced. The 12th chunk brings the count to 156
      // frames, or 3120 ms, the first to pass the 3000 ms front limit.
      assertEquals(2, record(true, false).endReason);
      Recorder stopped = record(false, true, false);
      // When the caller stops, the reason is 0 and a result still comes.
      assertEquals(0, stopped.endReason);
      assertNotNull(stopped.result);
   }

   @Test
   public void deviceGivingOnlyZerosIsAnAudioDeviceError() throws Exception {
      ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      });
      Recorder recorder = new Recorder();
      new SdkContext("a", 1, null, new HashSet<TokenInfo>(), 3000, true, false, true, 16000, 20, recorder).start();
      await(recorder);
      assertEquals(IOralEvalSDK.Error.AudioDevice, recorder.error);
      // Offline scoring is allowed here, yet only the device error is reported.
      assertNull(recorder.offlineError);
   }

   @Test
   public void onlineResultWinsOverTheHeldOfflineResult() throws Exception {
      Recorder recorder = evaluate("a", pcm(true, false), new HashSet<TokenInfo>(), true, false);
      // More clock time after the stop shows that nothing follows it, so no offline result is
      // delivered later.
      advance(1500);
      assertEquals(List.of("stop"), recorder.events.subList(recorder.events.indexOf("stop"), recorder.events.size()));
      assertFalse(recorder.offline);
      assertNotNull(recorder.sessionId);
   }

   static void serviceUnreachable() throws Exception {
      try (ServerSocket closed = new ServerSocket(0)) {
         // The port is closed when the try block ends, so nothing listens there and the request
         // fails as unreachable.
         System.setProperty(OnlineSession.SERVICE_PROPERTY, "http://localhost:" + closed.getLocalPort() + "/eval");
      }
   }

   @Test
   public void offlineResultComesWhenTheServiceIsUnreachable() throws Exception {
      serviceUnreachable();
      Recorder recorder = evaluate("a", pcm(true, false), new HashSet<TokenInfo>(), true, false);
      assertTrue(recorder.offline);
      // The offline side also gives 50.0 for one loud chunk and one quiet chunk, which is 13 of 26
      // frames voiced.
      assertEquals(50.0, score(recorder.result), 0);
      assertNull(recorder.error);
   }

   @Test
   public void errorComesOnlyWhenEveryAllowedSideFailed() throws Exception {
      // The service refuses an empty reference text; offline scoring is not allowed, so
      // offlineError stays null.
      Recorder refused = evaluate("", pcm(true), new HashSet<TokenInfo>(), false, false);
      assertEquals(IOralEvalSDK.Error.ServiceRefused, refused.error);
      assertNull(refused.offlineError);

      serviceUnreachable();
      // Empty audio with no service fails both sides: the request cannot connect, and the offline
      // engine throws IllegalArgumentException.
      Recorder both = evaluate("a", new byte[0], new HashSet<TokenInfo>(), true, false);
      assertEquals(IOralEvalSDK.Error.ServiceUnreachable, both.error);
      assertTrue(both.offlineError.getCause() instanceof IllegalArgumentException);
   }

   @Test
   public void mp3FramesReachTheCallerFlushedBeforeStop() throws Exception {
      Recorder recorder = evaluate("a", pcm(true, true), new HashSet<TokenInfo>(), false, true);
      byte[] mp3 = recorder.audio.toByteArray();
      // The two chunks are 16640 bytes of PCM, so the MP3 must be under a quarter of that, 4160
      // bytes. It must also start with the MPEG frame sync: 0xFF, then a byte whose top three bits
      // are set.
      assertTrue(mp3.length > 0 && mp3.length < 2 * CHUNK / 4);
      assertEquals(0xFF, mp3[0] & 0xFF);
      assertEquals(0xE0, mp3[1] & 0xE0);
      // One call a chunk, then the flush right before onStop.
      assertEquals(3, Collections.frequency(recorder.events, "audio"));
      assertEquals("audio", recorder.events.get(recorder.events.size() - 2));
   }
}
