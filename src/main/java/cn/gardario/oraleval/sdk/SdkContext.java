/*
 * Holds one evaluation's settings and starts it. start creates a RecordingHandler, hands it every
 * setting along with the callback, and then sends code 1; stop sends code 4. Results and errors
 * reach the caller only through ICallback.
 */
package cn.gardario.oraleval.sdk;

import java.io.InputStream;
import java.util.Set;

/** The SDK's entry: one evaluation with its settings, handed back to the callback as the engine. */
public final class SdkContext implements IOralEvalSDK {
   private final String refText;
   private final int mode;
   private final InputStream audio;
   private final Set<TokenInfo> tokens;
   private final int timeoutMs;
   private final boolean offlineAllowed;
   private final boolean useMp3;
   private final boolean withVad;
   private final int sampleRate;
   private final int frameLength;
   private final ICallback callback;
   private RecordingHandler handler;

   /**
    * audio is 16 kHz mono 16-bit PCM, or null for the microphone; frameLength is the voice activity
    * detector's frame in ms.
    */
   public SdkContext(String refText, int mode, InputStream audio, Set<TokenInfo> tokens, int timeoutMs, boolean offlineAllowed, boolean useMp3, boolean withVad, int sampleRate, int frameLength, ICallback callback) {
      this.refText = refText;
      this.mode = mode;
      this.audio = audio;
      this.tokens = tokens;
      this.timeoutMs = timeoutMs;
      this.offlineAllowed = offlineAllowed;
      this.useMp3 = useMp3;
      this.withVad = withVad;
      this.sampleRate = sampleRate;
      this.frameLength = frameLength;
      this.callback = callback;
   }

   /**
    * Every call makes a new RecordingHandler, and the settings are handed over before code 1 is
    * sent.
    */
   public void start() {
      handler = RecordingHandler.create();
      handler.start(this, refText, mode, audio, tokens, timeoutMs, offlineAllowed, useMp3, withVad, sampleRate, frameLength, callback);
      handler.dispatch(1, 0, null);
   }

   /**
    * Needs start first, since handler is set only there.
    */
   public void stop() {
      handler.dispatch(4, 0, null);
   }
}
