package prirono;

public final class Assert {
   public static void checkAssertion (boolean assertion) {
      checkAssertion(assertion, null);
   }

   /**
    * Logs before throwing, so the failure is recorded even if the caller catches the exception.
    */
   public static void checkAssertion (boolean assertion, String description) {
      if (!assertion) {
         OctoException2 x = new OctoException2(description);
         Logger.logError(x, "Assertion failed", "assert");
         throw x;
      }
   }

   public static void logAssertion (boolean assertion) {
      logAssertion(assertion, "<no description>");
   }

   /**
    * Only logs; never throws.
    */
   public static void logAssertion (boolean assertion, String description) {
      if (!assertion) {
         Logger.logError(description, "Assertion failed", "assert");
      }
   }

   public static void requireNonNull (Object arg) {
      if (arg == null) {
         throw new NullPointerException();
      }
   }

   public static void requireNonNull (Object arg, String message) {
      if (arg == null) {
         throw new NullPointerException(message);
      }
   }
}
