/*
 * Scores the gathered PCM on the device through OfflineEngine, on a thread of its own. It answers
 * the owner with code 7 and the result, or with code 9 and the wrapped failure, and both answers
 * carry arg1 1.
 */
package cn.gardario.oraleval.sdk;

import cn.gardario.oraleval.offline.OfflineEngine;

import java.util.Set;

/** Scores on the device through the offline engine; answers with arg 1. */
final class OfflineSession extends EvalSession {

   private OfflineSession() {
      super(startThread("OralEvalSDK-offline"));
   }

   public static OfflineSession create() {
      return new OfflineSession();
   }

   /**
    * The offline engine scores from the audio alone, so the tokens are not needed here; the owner
    * creates this session only when offline scoring is allowed.
    */
   public void init(RecordingHandler owner, Set<TokenInfo> tokens, boolean offlineAllowed) {
      this.owner = owner;
   }

   @Override
   void evaluate(byte[] pcm) {
      try {
         this.owner.dispatch(7, 1, OfflineEngine.evaluate(pcm));
      } catch (Exception e) {
         // Any exception is kept as the cause, such as the IllegalArgumentException that empty
         // audio gives in the tests.
         this.owner.dispatch(9, 1, new IOralEvalSDK.OfflineSDKPreparationError("offline scoring failed: " + e.getMessage(), e));
      }
   }
}
