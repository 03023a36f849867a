// Part of the stand-ins for the oral evaluation service and the offline evaluation engine, which
// can't be had here: the scoring that both share.
package cn.gardario.oraleval.service;

import java.util.Locale;

/** Scores 16 kHz mono 16-bit PCM by the share of its 20 ms frames that carry voice. */
public final class Scorer {
	/** 20 ms at 16 kHz, 16-bit. */
	static final int FRAME_BYTES = 640;
	static final double VOICED_RMS = 500;

	private Scorer() {
	}

	/** The percentage of voiced frames; IllegalArgumentException when there is no whole frame. */
	public static double score(byte[] pcm) {
		int frames = pcm.length / FRAME_BYTES;
		if (frames == 0) {
			throw new IllegalArgumentException("no audio to score");
		}
		int voiced = 0;
		for (int f = 0; f < frames; f++) {
			double sum = 0;
			for (int i = f * FRAME_BYTES; i < (f + 1) * FRAME_BYTES; i += 2) {
				short sample = (short) ((pcm[i] & 255) | (pcm[i + 1] << 8));
				sum += sample * sample;
			}
			if (Math.sqrt(sum / (FRAME_BYTES / 2)) >= VOICED_RMS) {
				voiced++;
			}
		}
		return 100.0 * voiced / frames;
	}

	/** The JSON result, with the score written as "score" : 72.5; sessionId is left out when null. */
	public static String result(String sessionId, byte[] pcm) {
		String session = sessionId == null ? "" : "\"sessionId\" : \"" + sessionId + "\", ";
		return String.format(Locale.ROOT, "{%s\"score\" : %.1f}", session, score(pcm));
	}
}
