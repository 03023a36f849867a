// Stand-in for the offline evaluation engine, a native library of the real SDK that can't be had
// here. It scores as the evaluation service's stand-in does.
package cn.gardario.oraleval.offline;

import cn.gardario.oraleval.service.Scorer;

public final class OfflineEngine {
	private OfflineEngine() {
	}

	/** The JSON result for the PCM; IllegalArgumentException when there is no audio to score. */
	public static String evaluate(byte[] pcm) {
		return Scorer.result(null, pcm);
	}
}
