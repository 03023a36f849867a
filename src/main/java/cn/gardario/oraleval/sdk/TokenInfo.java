/*
 * Carries one type and text pair, which is sent to the service as token=type:text.
 */
package cn.gardario.oraleval.sdk;

/** A token sent with the evaluation; the text of a type-13 token is the result key. */
public final class TokenInfo {
   public final int type;
   public final String text;

   public TokenInfo(int type, String text) {
      this.type = type;
      this.text = text;
   }
}
