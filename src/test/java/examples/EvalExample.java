/*
 * Runs one evaluation through SdkContext against a loopback EvalService and prints every callback.
 * The file's audio, with any WAV header removed, is fed as an input stream. The SDK finds the
 * service through the oraleval.service system property, which is set before the SDK is built. The
 * loop then moves Robolectric's clock in 100 ms steps and calls stop() once the whole file should
 * have been read, waiting until onStop or onError sets the shared ended flag.
 */
package examples;

import cn.gardario.oraleval.sdk.IOralEvalSDK;
import cn.gardario.oraleval.sdk.SdkContext;
import cn.gardario.oraleval.sdk.TokenInfo;
import cn.gardario.oraleval.service.EvalService;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the caller's part: starts the evaluation service stand-in, evaluates -Dfile=... (a 16 kHz
 * mono 16-bit WAV or raw PCM file) against -DrefText=... and prints each callback. -Dmp3=true asks
 * for MP3, -Doffline=true allows offline scoring, -Dkey=... sends a type-13 token.
 */
@RunWith(RobolectricTestRunner.class)
public class EvalExample {
	@Test
	public void run() throws Exception {
		byte[] audio = Files.readAllBytes(Paths.get(System.getProperty("file")));
		// A file starting with "RIFF" loses its first 44 bytes, the size of a plain WAV header;
		// for example a 32044-byte one-second file keeps 32000 bytes of PCM. Any other file is
		// taken as raw PCM.
		if (audio.length > 44 && new String(audio, 0, 4, "ISO-8859-1").equals("RIFF")) {
			audio = Arrays.copyOfRange(audio, 44, audio.length);
		}
		// Port 0 takes a free port, so the URL below is built from the port that was actually
		// bound.
		HttpServer service = EvalService.start(0);
		System.setProperty("oraleval.service", "http://localhost:" + service.getAddress().getPort() + "/eval");
		Set<TokenInfo> tokens = new HashSet<TokenInfo>();
		if (System.getProperty("key") != null) {
			// The token is added only when -Dkey is set; otherwise the set stays empty.
			tokens.add(new TokenInfo(13, System.getProperty("key")));
		}
		// A one-element array, because the anonymous callback can only change state it reaches
		// through an effectively final reference.
		boolean[] ended = { false };
		SdkContext sdk = new SdkContext(System.getProperty("refText", ""), 1, new ByteArrayInputStream(audio), tokens, 5000,
				Boolean.getBoolean("offline"), Boolean.getBoolean("mp3"), false, 16000, 20, new IOralEvalSDK.ICallback() {
					public void onStart(IOralEvalSDK engine, int audioSessionId) {
						System.out.println("onStart audioSessionId=" + audioSessionId);
					}

					public void onVolume(IOralEvalSDK engine, int volume) {
						System.out.println("onVolume " + volume);
					}

					public void onAudioData(IOralEvalSDK engine, byte[] data, int offset, int length) {
						System.out.println("onAudioData " + length + " bytes");
					}

					public void onStop(IOralEvalSDK engine, String result, boolean offline, String sessionId, int endReason) {
						System.out.println("onStop offline=" + offline + " sessionId=" + sessionId + " endReason=" + endReason + " result=" + result);
						ended[0] = true;
					}

					public void onError(IOralEvalSDK engine, IOralEvalSDK.Error error, IOralEvalSDK.OfflineSDKPreparationError offlineError) {
						System.out.println("onError " + error + " offline: " + offlineError);
						ended[0] = true;
					}
				});
		sdk.start();
		// Robolectric's clock drives the 260 ms reads; the caller stops once the whole file was read.
		long readMs = (audio.length / 3200 + 6) * 100;
		// The loop gives up 20 s of clock time after readMs if no callback has ended the
		// evaluation.
		for (long ms = 0; ms < readMs + 20000 && !ended[0]; ms += 100) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			// A real sleep lets the SDK's own threads run between clock steps.
			Thread.sleep(40);
			if (ms == readMs) {
				sdk.stop();
			}
		}
		// Stops the server with no delay once the evaluation has ended or the wait ran out.
		service.stop(0);
	}
}
