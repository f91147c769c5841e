/*
 * Assertion helpers whose many aliases all funnel into two checks. checkAssertion logs a failure
 * and then throws it as an OctoException2, while logAssertion only logs and lets execution
 * continue. requireNonNull throws a plain NullPointerException instead.
 */
package prirono;

public final class Assert {
   public static void checkAssertion (boolean assertion) {
      checkAssertion(assertion, null);
   }

   /**
    * A failed check is logged under the assert category before it is thrown, so the failure is
    * recorded even if a caller catches it; a null description is passed on as is.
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
    * Never throws: a true assertion does nothing and a false one is only logged.
    */
   public static void logAssertion (boolean assertion, String description) {
      if (!assertion) {
         Logger.logError(description, "Assertion failed", "assert");
      }
   }

   /**
    * Unlike the assertion checks, these throw a NullPointerException without logging anything.
    */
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

   public static void check (boolean assertion) {
      checkAssertion(assertion);
   }

   public static void check (boolean assertion, String description) {
      checkAssertion(assertion, description);
   }

   public static void isTrue (boolean assertion) {
      checkAssertion(assertion);
   }

   public static void isTrue (boolean assertion, String description) {
      checkAssertion(assertion, description);
   }

   public static void verify (boolean assertion) {
      checkAssertion(assertion);
   }

   public static void assertion (boolean assertion) {
      checkAssertion(assertion);
   }

   public static void confirm (boolean assertion) {
      checkAssertion(assertion);
   }

   public static void checkState (boolean assertion) {
      checkAssertion(assertion);
   }

   public static void assertWithMessage (boolean assertion, String description) {
      checkAssertion(assertion, description);
   }

   public static void checkAssertionWithMessage (boolean assertion, String description) {
      checkAssertion(assertion, description);
   }

   public static void logFailedAssertion (boolean assertion, String description) {
      logAssertion(assertion, description);
   }
}
