/*
 * Declares what a caller of the evaluation SDK deals with. Error holds the kinds of failure a side
 * can report, OfflineSDKPreparationError is the offline side's exception, and ICallback is told of
 * the start, the volume, the audio, and then the result or the errors. SdkContext passes itself as
 * the engine argument of every callback.
 */
package cn.gardario.oraleval.sdk;

/**
 * The oral evaluation SDK as its caller sees it: the errors it reports and the callback it calls.
 * SdkContext is the engine.
 */
public interface IOralEvalSDK {

   /**
    * OnlineSession reports three of these kinds: a non-200 answer, or one without a sessionId, is
    * ServiceRefused; a socket timeout is ServiceTimeout; and any other I/O failure is
    * ServiceUnreachable.
    */
   enum Error {
      /** The microphone or the supplied audio stream failed. */
      AudioDevice,
      /** The evaluation service could not be reached. */
      ServiceUnreachable,
      /** The evaluation service gave no answer within the timeout. */
      ServiceTimeout,
      /** The evaluation service refused the request or gave no result. */
      ServiceRefused
   }

   /** Why the offline side could not score, with the real cause. */
   class OfflineSDKPreparationError extends Exception {
      /**
       * Keeps the cause, which callers read back through getCause.
       */
      public OfflineSDKPreparationError(String message, Throwable cause) {
         super(message, cause);
      }
   }

   interface ICallback {
      /** Audio is under way; audioSessionId is the recorder's, -1 for a stream. */
      void onStart(IOralEvalSDK engine, int audioSessionId);

      /** The level of the last 260 ms of audio, 0 to 100. */
      void onVolume(IOralEvalSDK engine, int volume);

      /** Audio as it is read, PCM or MP3. */
      void onAudioData(IOralEvalSDK engine, byte[] data, int offset, int length);

      /**
       * The result; offline tells that the offline side scored it. endReason is 1 when the voice
       * activity detector heard speech end, 2 when no speech came, 0 otherwise.
       */
      void onStop(IOralEvalSDK engine, String result, boolean offline, String sessionId, int endReason);

      /** Each side's error, null for a side that did not fail or did not run. */
      void onError(IOralEvalSDK engine, Error error, OfflineSDKPreparationError offlineError);
   }
}
