package app.http;

public abstract class UserAgent {
   /**
    * Always returns the same fixed user-agent string.
    */
   public static String userAgent() {
      return "okhttp/3.2.0";
   }
}
