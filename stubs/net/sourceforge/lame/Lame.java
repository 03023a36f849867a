// Stand-in for the native LAME wrapper (net.sourceforge.lame.Lame), whose library can't be had here.
// It hands the work to jump3r, a Java port of LAME, so the bytes it gives are real MP3.
package net.sourceforge.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class Lame {
	private static final int BIT_RATE = 32;
	/** Output buffer too small, as LAME reports it. */
	private static final int BUFFER_TOO_SMALL = -1;

	private static LameEncoder encoder;

	/** Sets up the encoder for mono 16-bit little-endian PCM, the one kind it takes; 0 on success. */
	public static synchronized int initializeEncoder(int sampleRate, int channels) {
		if (channels != 1) {
			return -1;
		}
		try {
			encoder = new LameEncoder(new AudioFormat(sampleRate, 16, 1, true, false), BIT_RATE,
					LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
			return 0;
		} catch (RuntimeException e) {
			encoder = null;
			return -1;
		}
	}

	/**
	 * Encodes samples 16-bit samples of the left buffer (the encoder is mono, so right is not read);
	 * returns the MP3 byte count written to out, or a negative code.
	 */
	public static synchronized int encode(byte[] left, byte[] right, int samples, byte[] out, int outLength) {
		if (encoder == null) {
			return -3;
		}
		int pcmLength = samples * 2;
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		int written = 0;
		for (int offset = 0; offset < pcmLength; offset += encoder.getPCMBufferSize()) {
			int n = encoder.encodeBuffer(left, offset, Math.min(encoder.getPCMBufferSize(), pcmLength - offset), mp3);
			if (written + n > outLength) {
				return BUFFER_TOO_SMALL;
			}
			System.arraycopy(mp3, 0, out, written, n);
			written += n;
		}
		return written;
	}

	/** Writes the encoder's last frames to out; returns their byte count, or a negative code. */
	public static synchronized int flushEncoder(byte[] out, int outLength) {
		if (encoder == null) {
			return -3;
		}
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		int n = encoder.encodeFinish(mp3);
		if (n > outLength) {
			return BUFFER_TOO_SMALL;
		}
		System.arraycopy(mp3, 0, out, 0, n);
		return n;
	}

	public static synchronized void closeEncoder() {
		if (encoder != null) {
			encoder.close();
			encoder = null;
		}
	}
}
