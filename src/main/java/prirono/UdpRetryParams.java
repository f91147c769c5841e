/*
 * Immutable set of four integers read from XML, with range checks, clamping and value equality.
 * equals and hashCode compare only tryNext, maxPositive and leastNegative, so two instances that
 * differ only in id are equal.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlNode;

public final class UdpRetryParams {
   public final int id;

   private final int leastNegative;

   public final int maxPositive;

   public final int tryNext;

   public boolean isValid () {
      // tryNext must be -1 or within 57..1464, maxPositive within 57..1464, and leastNegative
      // within 57..1465; the last upper bound is one higher than the others.
      return (this.tryNext == -1 || (57 <= this.tryNext && this.tryNext <= 1464))
         && 57 <= this.maxPositive && this.maxPositive <= 1464
         && 57 <= this.leastNegative && this.leastNegative <= 1465;
   }

   @Override
   public int hashCode () {
      return 12398723 * this.tryNext
         + 2832277 * this.maxPositive
         + this.leastNegative;
   }

   @Override
   public String toString () {
      return "PUdpR(tN: " + this.tryNext + ", mP: " + this.maxPositive
         + ", lN: " + this.leastNegative + ", id: " + this.id + ")";
   }

   @Override
   public boolean equals (Object probe) {
      boolean same = false;
      if (probe instanceof UdpRetryParams) {
         UdpRetryParams other = (UdpRetryParams) probe;
         if (this.tryNext == other.tryNext
            && this.maxPositive == other.maxPositive
            && this.leastNegative == other.leastNegative) {
            same = true;
         }
      }
      return same;
   }

   /**
    * Pulls each value into the range isValid accepts and keeps -1 for tryNext. For example,
    * tryNext 2000, maxPositive 10 and leastNegative 1465 give 1464, 57 and 1465.
    */
   public UdpRetryParams clamped () {
      return new UdpRetryParams(this.tryNext != -1
         ? Math.max(57, Math.min(1464, this.tryNext)) : -1,
         Math.max(57, Math.min(1464, this.maxPositive)),
         Math.max(57, Math.min(1465, this.leastNegative)), this.id);
   }

   public static UdpRetryParams fromXml (XmlNode e)
      throws ChainedException
   {
      // The finally block removes the four attributes whether or not reading them throws.
      try {
         return new UdpRetryParams(ConfigParser.readInt(e, "trynext"),
            ConfigParser.readInt(e, "maxpositive"),
            ConfigParser.readInt(e, "leastnegative"),
            ConfigParser.readInt(e, "id"));
      } finally {
         e.removeAttribute("trynext");
         e.removeAttribute("maxpositive");
         e.removeAttribute("leastnegative");
         e.removeAttribute("id");
      }
   }

   /**
    * The arguments are taken in the order tryNext, maxPositive, leastNegative, id, matching
    * fromXml.
    */
   UdpRetryParams (int tN, int mP, int lN, int someId) {
      this.tryNext = tN;
      this.maxPositive = mP;
      this.leastNegative = lN;
      this.id = someId;
   }
}
