/*
 * Scores through the HTTP evaluation service. Once stopped, evaluate posts all the gathered PCM in
 * one request whose query holds the reference text, the mode and the tokens. It then sends the
 * owner the session id (code 12) and the result text (code 7, arg1 2), or code 9 with an
 * IOralEvalSDK.Error. It also tells the owner with code 11 when the first chunk arrives, so init
 * must run before any audio.
 */
package cn.gardario.oraleval.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** Scores through the evaluation service; answers with arg 2. */
final class OnlineSession extends EvalSession {
   /** The system property that holds the evaluation service's address. */
   public static final String SERVICE_PROPERTY = "oraleval.service";
   /**
    * Used only while the system property is unset; the tests point the property at their own
    * service.
    */
   public static final String DEFAULT_SERVICE = "http://localhost:8088/eval";

   private String refText;
   private int mode;
   private Set<TokenInfo> tokens;
   private int timeoutMs;

   private OnlineSession() {
      super(startThread("OralEvalSDK-online"));
   }

   public static OnlineSession create() {
      return new OnlineSession();
   }

   public void init(RecordingHandler owner, String refText, int mode, Set<TokenInfo> tokens, int timeoutMs) {
      this.owner = owner;
      this.refText = refText;
      this.mode = mode;
      this.tokens = tokens;
      this.timeoutMs = timeoutMs;
   }

   @Override
   void audioUnderWay() {
      this.owner.dispatch(11, 0, null);
   }

   /** Posts the PCM with the reference text, mode and tokens, and waits at most the timeout. */
   @Override
   void evaluate(byte[] pcm) {
      HttpURLConnection connection = null;
      try {
         // For example, refText "good morning", mode 1 and one token (13, t) give
         // ?refText=good+morning&mode=1&token=13:t, with the token text URL-encoded.
         StringBuilder url = new StringBuilder(System.getProperty(SERVICE_PROPERTY, DEFAULT_SERVICE))
               .append("?refText=").append(encode(this.refText)).append("&mode=").append(this.mode);
         for (TokenInfo token : this.tokens) {
            url.append("&token=").append(token.type).append(':').append(encode(token.text));
         }
         connection = (HttpURLConnection) new URL(url.toString()).openConnection();
         // One limit covers both connecting and waiting for the answer.
         connection.setConnectTimeout(this.timeoutMs);
         connection.setReadTimeout(this.timeoutMs);
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         try (OutputStream out = connection.getOutputStream()) {
            out.write(pcm);
         }
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            this.fail(IOralEvalSDK.Error.ServiceRefused);
            return;
         }
         String result = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
         // The session id goes out before the result. A body that is not JSON, or that lacks
         // sessionId, sends neither and is reported as ServiceRefused.
         this.owner.dispatch(12, 0, new JSONObject(result).getString("sessionId"));
         this.owner.dispatch(7, 2, result);
      } catch (SocketTimeoutException e) {
         this.fail(IOralEvalSDK.Error.ServiceTimeout);
      } catch (IOException e) {
         this.fail(IOralEvalSDK.Error.ServiceUnreachable);
      } catch (JSONException e) {
         this.fail(IOralEvalSDK.Error.ServiceRefused);
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   private void fail(IOralEvalSDK.Error error) {
      this.owner.dispatch(9, 2, error);
   }

   private static String encode(String text) throws UnsupportedEncodingException {
      // A null reference text or token text is sent as an empty value.
      return URLEncoder.encode(text == null ? "" : text, "UTF-8");
   }
}
