/*
 * Runs one scoring side on a HandlerThread of its own. dispatch posts a code with a length and
 * data, and handleMessage takes the codes one at a time in posting order, so every chunk sent
 * before code 4 is already in the buffer when scoring starts. Code 1 empties the buffer, 5 appends
 * a chunk and calls audioUnderWay on the first chunk, and 4 passes the buffer to evaluate. A
 * subclass's init must set owner before audio or a stop arrives, because both hooks report through
 * it.
 */
package cn.gardario.oraleval.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.ByteArrayOutputStream;

/**
 * One side of an evaluation on its own background thread: it gathers the audio that
 * RecordingHandler sends and scores it on stop. Message codes: 1 start, 5 audio chunk, 4 stop.
 */
abstract class EvalSession extends Handler {
   protected RecordingHandler owner;
   private final HandlerThread thread;
   private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
   /**
    * Never cleared, not even by code 1, so a session scores at most once.
    */
   private boolean stopped;

   EvalSession(HandlerThread thread) {
      super(thread.getLooper());
      this.thread = thread;
   }

   static HandlerThread startThread(String name) {
      HandlerThread thread = new HandlerThread(name);
      thread.start();
      return thread;
   }

   public final void dispatch(int msg, int length, byte[] data) {
      this.sendMessage(this.obtainMessage(msg, length, 0, data));
   }

   public final void release() {
      // Ends the looper, and any messages still queued are not handled.
      this.thread.quit();
   }

   @Override
   public final void handleMessage(Message msg) {
      switch (msg.what) {
         case 1:
            this.audio.reset();
            break;
         case 5:
            if (this.audio.size() == 0) {
               this.audioUnderWay();
            }
            // A negative length writes nothing instead of throwing.
            this.audio.write((byte[]) msg.obj, 0, Math.max(msg.arg1, 0));
            break;
         case 4:
            // Both a voice-activity end and the caller may stop; only the first stop scores.
            if (!this.stopped) {
               this.stopped = true;
               this.evaluate(this.audio.toByteArray());
            }
            break;
      }
   }

   /** Called with the first chunk of audio. */
   void audioUnderWay() {
   }

   /** Scores the audio and answers the owner with 7 (the result) or 9 (the error). */
   abstract void evaluate(byte[] pcm);
}
