/*
 * Decides from loudness alone when a recording should end. VAD cuts PCM into fixed frames, counts
 * silent time frame by frame, and keeps this state across process calls, so one detector follows a
 * whole recording until destory clears it.
 */
package cn.gardario.oraleval.sdk;

/** Holds the voice activity detector that ends a recording by itself. */
public final class OpusEncoder {

   public static final class VADInitFailException extends Exception {
      VADInitFailException(String message) {
         super(message);
      }
   }

   /** A plain energy detector: a frame is voiced when its RMS level reaches VOICED_RMS. */
   public static final class VAD {
      static final double VOICED_RMS = 500;
      /** Silence after speech that ends it. */
      static final int END_SILENCE_MS = 700;
      /** Silence before any speech that gives up. */
      static final int FRONT_LIMIT_MS = 3000;

      private final int frameLength;
      private final int frameBytes;
      private boolean speech;
      private int silentMs;

      /** frameLength in ms: 10, 20 or 30; sampleRate 8, 16, 32 or 48 kHz. */
      public VAD(int sampleRate, int frameLength) throws VADInitFailException {
         if (sampleRate != 8000 && sampleRate != 16000 && sampleRate != 32000 && sampleRate != 48000
               || frameLength != 10 && frameLength != 20 && frameLength != 30) {
            throw new VADInitFailException("unsupported sample rate " + sampleRate + " or frame length " + frameLength);
         }
         this.frameLength = frameLength;
         // Bytes per frame of 16-bit mono audio: at 16000 Hz and 20 ms this is 16 × 20 × 2 = 640.
         this.frameBytes = sampleRate / 1000 * frameLength * 2;
      }

      /**
       * Takes len bytes of 16-bit little-endian PCM; 0 to go on, 1 when speech has ended in
       * silence, 2 when no speech came within the front limit.
       */
      public int process(byte[] pcm, int len) {
         // Only whole frames are examined; bytes after the last full frame of a call are dropped,
         // not kept for the next call.
         for (int offset = 0; offset + frameBytes <= len; offset += frameBytes) {
            if (rms(pcm, offset, frameBytes) >= VOICED_RMS) {
               speech = true;
               silentMs = 0;
            } else {
               silentMs += frameLength;
            }
         }
         // Any voiced frame zeroes the count, so with 20 ms frames speech ends after 35 silent
         // frames in a row. With no speech at all, 150 silent frames reach the front limit, and
         // once speech has been heard, 2 is never returned.
         if (speech && silentMs >= END_SILENCE_MS) {
            return 1;
         }
         return !speech && silentMs >= FRONT_LIMIT_MS ? 2 : 0;
      }

      public void destory() {
         speech = false;
         silentMs = 0;
      }

      private static double rms(byte[] pcm, int offset, int length) {
         double sum = 0;
         for (int i = offset; i < offset + length; i += 2) {
            // Little-endian: the low byte is taken unsigned, and the high byte carries the sign.
            short sample = (short) ((pcm[i] & 255) | (pcm[i + 1] << 8));
            sum += sample * sample;
         }
         // length / 2 is the sample count, which is 320 for a 640-byte frame.
         return Math.sqrt(sum / (length / 2));
      }
   }
}
