/*
 * Runs one speech evaluation on a background looper thread of its own. It takes 16 kHz PCM from
 * the microphone or from a supplied stream and passes each chunk to the caller as PCM or MP3. The
 * same chunks go to an online session and, when allowed, to an offline session, and volume,
 * results and errors are reported through the callback. Callers configure with start, then post
 * work through dispatch: message 1 opens recording and the sessions, 6 polls audio every 260 ms, 4
 * stops, 7 and 9 carry session results and errors back, and 8 releases the offline result when
 * online is late. The result and error fields are shared by these handlers, which all run on the
 * one handler thread.
 */
package cn.gardario.oraleval.sdk;

import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.lame.Lame;

/**
 * The constructor is private, so instances come from create, each bound to its own HandlerThread;
 * shutdown quits that thread, so one handler serves one session.
 */
final class RecordingHandler extends Handler {
   /**
    * Set by message 9 for each source; together with offlineAllowed they decide when an error is
    * finally reported.
    */
   private boolean hasOfflineError = false;
   private boolean hasOnlineError = false;
   private IOralEvalSDK.Error error;
   private IOralEvalSDK.OfflineSDKPreparationError offlineError;
   private String result;
   /**
    * Holds the online result (arg1 2 in message 7); message 8 prefers it over the offline result
    * in result.
    */
   private String finalResult;
   private SdkContext engine;
   private boolean mp3Enabled = false;
   private AudioRecord audioRecord;
   private InputStream audioStream;
   private OpusEncoder.VAD vad;
   /**
    * Countdown of all-zero reads tolerated before the microphone is treated as broken; set to -1
    * once non-zero data arrives, which turns the check off.
    */
   private int silenceFrames = 5;
   /**
    * Stays 0 unless the VAD ends recording, then holds the VAD verdict 1 or 2; passed to onStop.
    */
   private int endReason;
   private IOralEvalSDK.ICallback callback;
   private String sessionId;
   private boolean started;
   /**
    * Accumulates the 13 per-frame levels of one chunk; reset after each onVolume.
    */
   private long volumeSum = 0L;

   private int mode;
   private String refText;
   private Set<TokenInfo> tokens;
   private int timeoutMs;

   private int sampleRate;
   private int frameLength;

   private boolean offlineAllowed;
   private OfflineSession offlineSession;
   private OnlineSession onlineSession;

   private HandlerThread thread;

   private RecordingHandler(Looper looper) {
      super(looper);
   }

   /**
    * The thread is started before getLooper so a looper exists for the handler to bind to.
    */
   public static RecordingHandler create() {
      HandlerThread thread = new HandlerThread("OralEvalSDK-bgThread");
      thread.start();
      RecordingHandler handler = new RecordingHandler(thread.getLooper());
      handler.thread = thread;
      return handler;
   }

   /**
    * Only stores configuration; nothing is recorded until message 1 is dispatched. A failed VAD
    * init leaves vad null, so recording goes on without endpoint detection.
    */
   public final void start(SdkContext engine, String refText, int mode, InputStream audio, Set<TokenInfo> tokens, int timeoutMs, boolean offlineAllowed, boolean useMp3, boolean withVad, int sampleRate, int frameLength, IOralEvalSDK.ICallback callback) {
      this.engine = engine;
      this.refText = refText;
      this.mp3Enabled = useMp3;
      this.mode = mode;
      this.audioStream = audio;
      this.tokens = tokens;
      this.timeoutMs = timeoutMs;
      this.callback = callback;
      this.offlineAllowed = offlineAllowed;
      this.sampleRate = sampleRate;
      this.frameLength = frameLength;
      if (withVad) {
         try {
            this.vad = new OpusEncoder.VAD(this.sampleRate, this.frameLength);
         } catch (OpusEncoder.VADInitFailException e) {
            e.printStackTrace();
         }
      }

      Log.d("OralEvalSdk-BGT", "to use  " + (useMp3 ? "mp3" : "pcm") + " local audio output");
      // The MP3 encoder is set up for 16000 Hz mono whatever sampleRate says; if setup fails,
      // output falls back to raw PCM.
      if (this.mp3Enabled && Lame.initializeEncoder(16000, 1) != 0) {
         Log.e("OralEvalSdk-BGT", "can not initialize mp3 encoder. give up, use pcm instead");
         this.mp3Enabled = false;
      }

      Log.i("OralEvalSdk-BGT", "allow offline?" + this.offlineAllowed);
   }

   /**
    * Runs on the caller's thread. Messages 1 and 4 are queued bare, 7 and 9 are queued with state
    * as arg1 (1 offline, 2 online), and 11 and 12 are handled at once without queueing.
    */
   public final void dispatch(int msg, int state, Object obj) {
      switch (msg) {
         case 1:
         case 4:
            this.sendEmptyMessage(msg);
            break;
         case 7:
         case 9:
            this.sendMessage(this.obtainMessage(msg, state, 0, obj));
            break;
         case 11:
            // onStart fires at most once. The session id is fetched by reflection on API 16 and
            // up, and stays -1 for stream input or if the lookup throws.
            if (!this.started) {
               int audioSessionId = -1;
               try {
                  if (this.audioRecord != null && Build.VERSION.SDK_INT >= 16) {
                     Method mtd = this.audioRecord.getClass().getDeclaredMethod("getAudioSessionId");
                     audioSessionId = (Integer) mtd.invoke(this.audioRecord);
                  }
               } catch (Exception e) {
                  Log.e("OralEvalSdk-BGT", "getting audio session id", e);
               }

               this.callback.onStart(engine, audioSessionId);
               this.started = true;
            }
            break;
         case 12:
            this.sessionId = (String) obj;
            break;
         default:
            Log.e("OralEvalSdk-BGT", "unknown message: " + msg);
      }
   }

   @Override
   public final void handleMessage(Message msg) {
      Log.i("OralEvalSdk-BGT", "to process " + msg.what);
      String result;
      switch (msg.what) {
         case 1:
            // Both sessions get this handler so they can post results (7) and errors (9) back to
            // it.
            if (this.startRecording()) {
               if (this.offlineAllowed) {
                  this.offlineSession = OfflineSession.create();
                  this.offlineSession.init(this, this.tokens, this.offlineAllowed);
                  this.offlineSession.dispatch(1, 0, null);
               }

               this.onlineSession = OnlineSession.create();
               this.onlineSession.init(this, this.refText, this.mode, this.tokens, this.timeoutMs);
               this.onlineSession.dispatch(1, 0, null);
            }
            break;
         case 4:
            // Polling is cancelled before the sessions are told to stop, so no chunk follows the
            // stop.
            this.removeMessages(6);
            if (this.offlineAllowed) {
               this.offlineSession.dispatch(4, 0, null);
            }

            this.onlineSession.dispatch(4, 0, null);
            this.stopRecording();
            break;
         case 6:
            // The next poll is queued before reading so chunks keep a 260 ms cadence. readAudio
            // removes it again when the stream ends.
            this.sendEmptyMessageDelayed(6, 260L);
            this.readAudio();
            break;
         case 7:
            if (msg.arg1 == 1) {
               this.result = (String) msg.obj;
            } else if (msg.arg1 == 2) {
               this.finalResult = (String) msg.obj;
            }

            // An offline result waits up to 1000 ms (message 8) for the online one, unless online
            // has already failed, in which case it goes out at once.
            boolean fromOffline = msg.arg1 == 1;
            result = (String) msg.obj;
            if (fromOffline) {
               if (this.hasOnlineError) {
                  this.sendEmptyMessage(8);
               } else {
                  this.sendEmptyMessageDelayed(8, 1000L);
               }
            } else {
               // An online result wins: any pending offline delivery is cancelled and the result
               // is reported with the offline flag false.
               this.removeMessages(7);
               if (this.hasMessages(8)) {
                  this.removeMessages(8);
               }

               this.flushMp3Encoder();
               this.shutdown();
               // The score is rescaled only when the text of the type-13 token equals this fixed
               // string.
               if (findResultText(this.tokens).equals("xxrzyq5ypgayib4ewwwdnhm3wblpm57vso2qaaio")) {
                  result = this.rescaleResult(result);
               }

               this.callback.onStop(this.engine, result, false, this.sessionId, this.endReason);
            }
            break;
         case 8:
            this.flushMp3Encoder();
            // The offline result, flagged true, is used only when no online result has arrived.
            if (TextUtils.isEmpty(this.finalResult)) {
               boolean needsRescale = findResultText(this.tokens).equals("xxrzyq5ypgayib4ewwwdnhm3wblpm57vso2qaaio");
               if (needsRescale) {
                  this.result = this.rescaleResult(this.result);
               }

               this.callback.onStop(this.engine, this.result, true, this.sessionId, this.endReason);
            } else {
               this.callback.onStop(this.engine, findResultText(this.tokens).equals("xxrzyq5ypgayib4ewwwdnhm3wblpm57vso2qaaio") ? this.rescaleResult(this.finalResult) : this.finalResult, false, this.sessionId, this.endReason);
            }

            this.shutdown();
            break;
         case 9:
            if (msg.arg1 == 1) {
               this.offlineError = (IOralEvalSDK.OfflineSDKPreparationError) msg.obj;
               this.hasOfflineError = true;
            } else if (msg.arg1 == 2) {
               this.error = (IOralEvalSDK.Error) msg.obj;
               this.hasOnlineError = true;
            }

            // The error is reported only when no source can still answer: online failed and
            // offline is either not allowed or has failed too. An offline failure alone is just
            // recorded.
            if (!this.offlineAllowed && this.hasOnlineError || this.hasOfflineError && this.hasOnlineError) {
               this.flushMp3Encoder();
               this.callback.onError(this.engine, this.error, this.offlineError);
               this.stopRecording();
               this.shutdown();
            }
            break;
         default:
            Log.e("OralEvalSdk-BGT", "unknown message:" + msg.what);
      }

   }

   /**
    * Returns the text of the first type-13 token met while iterating, or "" when none exists.
    */
   private static String findResultText(Set<TokenInfo> tokens) {
      Iterator<TokenInfo> iterator = tokens.iterator();

      while(iterator.hasNext()) {
         TokenInfo ti = iterator.next();
         if(ti.type == 13) {
            return ti.text;
         }
      }

      return "";
   }

   /**
    * Finds the first "score" : N.N in the text and maps it piecewise; the pieces meet at 20→40,
    * 40→60 and 60→70, and scores below 10 are unchanged.
    */
   private String rescaleResult(String result) {
      Log.i("OralEvalSdk-BGT", "get new result start: old result = " + result);
      Pattern pattern = Pattern.compile("\"score\"\\s:\\s\\d+.\\d+");
      Matcher matcher = pattern.matcher(result);
      if (matcher.find()) {
         String score = matcher.group();
         // Stripping the key and the " : " leaves only the number for parseDouble.
         String scoreString = score.replace("\"score\" : ", "");
         // Locale.ROOT keeps '.' as the separator so the formatted text parses back; rounding
         // keeps at most three decimals, e.g. 66.66666 → 66.667.
         DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
         double mScore = Double.parseDouble(scoreString);
         Log.i("OralEvalSdk-BGT", "get new score start: old score = " + mScore);
         // Worked values: 15 → 25, 30 → 50, 50 → 65, 80 → 85.
         if(mScore >= 10d && mScore < 20d) {
            mScore = mScore*3 - 20;
         } else if(mScore >= 20d && mScore < 40d) {
            mScore += 20d;
         } else if(mScore >= 40d && mScore < 60d) {
            mScore = mScore / 2d + 40d;
         } else if(mScore >= 60d) {
            mScore = (mScore * 3 / 4d) + 25d;
         }
         Log.i("OralEvalSdk-BGT", "get new score start: new score = " + mScore);
         mScore = Double.parseDouble(df.format(mScore));
         result = result.replaceFirst(score, matcher.group().replace(scoreString, mScore+""));
      }
      Log.i("OralEvalSdk-BGT", "get new result: new result = " + result);
      return result;
   }

   /**
    * The flag is cleared first, so later calls from the other end paths do nothing. The remaining
    * encoded bytes are delivered, then the encoder is closed.
    */
   private void flushMp3Encoder() {
      if (this.mp3Enabled) {
         this.mp3Enabled = false;
         byte[] outBuff = new byte[10240];
         int len = Lame.flushEncoder(outBuff, outBuff.length);
         if (len < 0) {
            Log.e("OralEvalSdk-BGT", "flush mp3 encoder error:" + len);
         } else {
            this.callback.onAudioData(this.engine, outBuff, 0, len);
         }

         Lame.closeEncoder();
      }
   }

   /**
    * Quitting the looper discards messages still queued, such as a pending poll or delayed message
    * 8.
    */
   private void shutdown() {
      this.thread.quit();
      if (this.offlineAllowed && this.offlineSession != null) {
         this.offlineSession.release();
      }

      if (this.onlineSession != null) {
         this.onlineSession.release();
      }

   }

   /**
    * A chunk is 13 frames of 640 bytes; at 16 kHz, 16-bit mono, a frame is 20 ms, so a chunk is
    * the 260 ms of the polling delay.
    */
   private void readAudio() {
      byte[] audioData = new byte[13 * 640];
      byte[] audioDataCopy = new byte[13 * 640];
      byte[] outBuff = new byte[10240];
      int count;
      if (this.audioStream == null) {
         if (this.audioRecord == null) {
            // Recording was already stopped; nothing to read.
            Log.i("OralEvalSdk-BGT", "devdev");
            return;
         } else {
            count = 0;

            int len;
            // read may return fewer bytes than asked, so the loop keeps reading until the whole
            // chunk is filled.
            for(len = 0; count < audioData.length; count += len) {
               len = this.audioRecord.read(audioData, count, audioData.length - count);
               Log.i("OralEvalSdk-BGT", "dev read = "+len);
               if (len < 0) {
                  this.handleError(IOralEvalSDK.Error.AudioDevice, new Exception("reading audio record failed"));
                  return;
               }

               // A device that keeps delivering only zeros is treated as broken.
               if (this.silenceFrames > 0) {
                  boolean allzeros = true;
                  int i = count;

                  // Only the bytes of the latest read are checked.
                  while(i < count + len) {
                     if (audioData[i] != 0) {
                        allzeros = false;
                        break;
                     }

                     ++i;
                  }

                  if (allzeros) {
                     --this.silenceFrames;
                     if (this.silenceFrames == 0) {
                        this.handleError(IOralEvalSDK.Error.AudioDevice, new Exception("reading audio record failed"));
                        return;
                     }
                  } else {
                     this.silenceFrames = -1;
                  }
               }
            }

            Log.i("OralEvalSdk-BGT", "readBuff(): _audioData == null, read = " + len);
            // After the loop, len holds the return of the last read.
            if (len > 0) {
               this.deliverAudio(audioData, audioData.length, outBuff);

               // A VAD verdict of 1 or 2 ends recording and stops both sessions; the return skips
               // sending this chunk to the sessions.
               if (this.vad != null) {
                  switch(this.vad.process(audioData, len)) {
                     case 1:
                        this.endReason = 1;
                        this.stopRecording();
                        if (this.offlineAllowed) {
                           this.offlineSession.dispatch(4, 0, null);
                        }

                        this.onlineSession.dispatch(4, 0, null);
                        return;
                     case 2:
                        this.endReason = 2;
                        this.stopRecording();
                        if (this.offlineAllowed) {
                           this.offlineSession.dispatch(4, 0, null);
                        }

                        this.onlineSession.dispatch(4, 0, null);
                        return;
                  }
               }
            } else if (len <= 0) {
               this.handleError(IOralEvalSDK.Error.AudioDevice, new Exception("reading audio record failed"));
               return;
            }
         }
      } else {
         try {
            count = this.audioStream.read(audioData, 0, audioData.length);
            Log.i("OralEvalSdk-BGT", "read audio file... len = " + count);
            // A short read is forwarded and polling goes on. A negative count means end of stream:
            // polling stops, the stream is closed and the sessions are told to stop with no
            // further chunk.
            if (count != audioData.length) {
               if (count >= audioData.length) {
                  count = 0;
               } else {
                  if (count < 0) {
                     if (this.hasMessages(6)) {
                        this.removeMessages(6);
                     }

                     this.stopRecording();
                     if (this.offlineAllowed) {
                        this.offlineSession.dispatch(4, 0, null);
                     }

                     this.onlineSession.dispatch(4, 0, null);
                     return;
                  }
               }
            }
         } catch (IOException e) {
            this.handleError(IOralEvalSDK.Error.AudioDevice, new Exception("reading audio data failed"));
            return;
         }
         // Stream audio reaches the callback as microphone audio does.
         if (count > 0) {
            this.deliverAudio(audioData, count, outBuff);
         }
      }

      // Volume is computed only for full chunks, so a short chunk from a stream is forwarded
      // without it.
      if (count == audioData.length) {
         this.computeVolume(audioData);
      }

      // Each session gets its own buffer, so neither sees the other's changes.
      System.arraycopy(audioData, 0, audioDataCopy, 0, audioData.length);
      if (this.offlineAllowed) {
         this.offlineSession.dispatch(5, count, audioData);
      }

      // count goes as arg1 so the sessions know how many bytes are valid.
      this.onlineSession.dispatch(5, count, audioDataCopy);
   }

   /**
    * length / 2 is the sample count of 16-bit audio; the same buffer is passed as both channels of
    * the mono input.
    */
   private void deliverAudio(byte[] audioData, int length, byte[] outBuff) {
      if (this.mp3Enabled) {
         int lameRetCode = Lame.encode(audioData, audioData, length / 2, outBuff, outBuff.length);
         if (lameRetCode < 0) {
            Log.e("OralEvalSdk-BGT", "mp3 encoder error:" + lameRetCode);
         } else {
            this.callback.onAudioData(this.engine, outBuff, 0, lameRetCode);
         }
      } else {
         this.callback.onAudioData(this.engine, audioData, 0, length);
      }
   }

   /**
    * For each 20 ms frame, the level is 2·(sumSq/640 − (sum/640)²)^0.2, clamped to 0–100. For
    * example, a bracket of 100000 gives 100000^0.2 = 10, so v = 20. The callback gets the mean
    * over 13 frames.
    */
   private void computeVolume(byte[] audioData) {
      byte[] bFrame = new byte[640];

      for(int i = 0; i < 13; ++i) {
         System.arraycopy(audioData, i * 640, bFrame, 0, bFrame.length);
         float sum = 0.0F;
         float sumOfSquares = 0.0F;

         for(int j = 0; j < bFrame.length; j += 2) {
            // Builds a little-endian signed 16-bit sample from two bytes.
            short data = (short)((bFrame[j] & 255) + ((bFrame[j + 1] & 255) << 8));
            sum += data;
            sumOfSquares += data * data;
         }

         // If the bracket comes out negative, pow yields NaN, which the int cast turns into 0.
         int v = (int)(2.0D * Math.pow(sumOfSquares / bFrame.length - sum / bFrame.length * (sum / bFrame.length), 0.2F));
         if (v < 0) {
            v = 0;
         }

         if (v > 100) {
            v = 100;
         }

         this.volumeSum += v;
      }

      this.callback.onVolume(this.engine, (int)(this.volumeSum / 13L));
      this.volumeSum = 0L;
   }

   /**
    * Source 0 is the default mic, 16 = mono, 2 = 16-bit PCM, and the 32000-byte buffer holds one
    * second. The code waits up to 3×100 ms for the initialized state, then starts anyway. With a
    * stream there is no recorder, but polling starts either way.
    */
   private boolean startRecording() {
      if (this.audioStream == null) {
         try {
            Log.i("OralEvalSdk-BGT", "startRecordings()");
            this.audioRecord = new AudioRecord(0, 16000, 16, 2, 32000);
            int retries = 3;

            while(this.audioRecord.getState() != 1 && retries > 0) {
               Thread.sleep(100L);
               --retries;
            }

            this.audioRecord.startRecording();
         } catch (Exception e) {
            this.handleError(IOralEvalSDK.Error.AudioDevice, e);
            return false;
         }
      }

      this.sendEmptyMessage(6);
      return true;
   }

   /**
    * Exceptions, including those from a recorder that is already null, are ignored, so this can
    * run again from several end paths.
    */
   private void stopRecording() {
      Log.i("OralEvalSdk-BGT", "stopRecordings");

      try {
         this.audioRecord.stop();
      } catch (Exception ignored) {
      }

      try {
         this.audioRecord.release();
      } catch (Exception ignored) {
      }

      if (this.vad != null) {
         this.vad.destory();
         this.vad = null;
      }

      this.audioRecord = null;

      try {
         if (this.audioStream != null) {
            this.audioStream.close();
         }
      } catch (Exception ignored) {
      } finally {
         this.audioStream = null;
      }

   }

   /**
    * Reports a device error without an offline error, then tears down recording, the encoder and
    * both sessions.
    */
   private void handleError(IOralEvalSDK.Error error, Exception e) {
      Log.e("OralEvalSdk-BGT", "error", e);

      try {
         this.audioRecord.stop();
      } catch (Exception ignored) {
      }

      try {
         this.audioRecord.release();
      } catch (Exception ignored) {
      }

      try {
         this.audioStream.close();
      } catch (Exception ignored) {
      }

      this.audioStream = null;
      this.thread.quit();
      this.flushMp3Encoder();
      this.callback.onError(this.engine, error, null);
      this.stopRecording();
      this.shutdown();
   }
}
