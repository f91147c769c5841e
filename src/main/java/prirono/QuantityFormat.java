/*
 * Turns a long into display text for the quantity kind chosen by bits in p_namedeps. The mask
 * 0x800001e0 selects the kind, bit 0x200 selects the long-unit form, and some kinds call format
 * again with rewritten flags.
 */
package prirono;

import prirono.util.CharArray;
import prirono.util.CharsetUtil;
import prirono.util.DurationFormatter;
import prirono.util.MicrosecondFormat;

/** Formats long quantities of the kind selected by the flag bits.
 */
public final class QuantityFormat implements QuantityKinds
{
    /** Formats a generic quantity.
     */
    public static String format ( long value, int p_namedeps )
    {
        boolean long_unit = (p_namedeps & 0x200) != 0;
        // Only the masked bits choose a case; any other combination, including zero, falls to
        // plain number formatting.
        switch ( 0x800001e0 & p_namedeps )
        {
        default:
            return long_unit ? CharsetUtil.formatCompact(value) : CharsetUtil.formatNumber(value);
        case 0x20: // duration
            return long_unit ? DurationFormatter.formatDuration(value) : DurationFormatter.formatDurationLong(value);
        case 0x80000040: // rate per minute
        {
            // A negative value formats its magnitude with a leading "-".
            if ( value < 0 )
                return ( "-" + format(-value,p_namedeps) );
            // The value counts sixtieths. 150 gives "2" with remainder 30, and in long-unit form
            // 30 is a multiple of 6, giving "2.5/m".
            final int subsec = (int) (value % 60);
            final String rp_min = CharsetUtil.formatNumber(value / 60);
            return ((subsec == 0 && long_unit)? (rp_min + "/m")
                    : ( subsec % 6 == 0 && long_unit ? (rp_min + '.' + (char) ('0'+(subsec/6)) + "/m")
                            : (rp_min + '.' + (char) ('0'+(subsec/6)) + "023578".charAt(subsec%6) + "/m")));
        }
        case 0x80000060: // rate per second
            // The value is multiplied by 5 before dividing by 18 to keep precision, then formatted
            // as thousandths with only the long-unit bit kept. 3600 becomes 1000, which prints as
            // "1/s".
            return ( format(5*value / 18,(p_namedeps & 0x200) | 0x100) + "/s" );

        case 0x80000020: // rate per hour
            // Only the long-unit bit is kept, so the number goes through the default case.
            return ( format(value,p_namedeps & 0x200) + "/h" );

        case 0x40: // bits per second
        {
            if ( !long_unit )
                return CharsetUtil.formatNumber(value) + " b/s";
            final String num = CharsetUtil.formatCompact(value);
            // When the compact form ends in a letter, the unit follows it with no space.
            return num + (Character.isLetter(num.charAt(num.length() - 1)) ? "b/s" : " b/s");
        }

        case 0x60: // bytes
        {
            final String num = long_unit ? CharsetUtil.formatCompact(value) : CharsetUtil.formatNumber(value);
            return num + (Character.isDigit(num.charAt(num.length() - 1)) ? " B" : "B");
        }

        case 0x80: // percent
            return value == 0 ? "0" : (value) + " %";
        case 0x180: // permille
            return value == 0 ? "0" : (value) + " permille";
        case 0xa0: // parts per million
        {
            if ( value == 0 )
                return "0";
            String neg_pfx = "";
            if ( value < 0 )
            {
                neg_pfx = "-";
                value = -value;
            }
            if ( long_unit )
            {
                // In long-unit form, multiples of a million from ten million up print as a ratio
                // (20000000 gives "20/1"). Multiples of 10000 print as whole percent (50000 gives
                // "5 %"), and multiples of 1000 as one-decimal percent (12000 gives "1.2 %").
                if ( value >= 10000000 && value % 1000000 == 0 )
                    return neg_pfx + (CharsetUtil.formatNumber(value/1000000)) + "/1";
                if ( value % 10000 == 0 )
                    return neg_pfx + (value/10000) + " %";
                if ( value % 1000 == 0 )
                {
                    final long permille = value / 1000;
                    return neg_pfx + (permille/10) + (".") + (permille%10) + " %";
                }
            }

            // Shows four decimal places of percent. For 10050 the remainder is "50", padded by
            // "00" to give "1.0050 %". In long-unit form the trailing zeros are dropped after the
            // padding is chosen, giving "1.005 %".
            if ( value >= 1000 && value <= 1000000 )
            {
                final int int_value = (int) value;
                String rest4digits = Integer.toString(int_value % 10000);
                String ds = "000".substring(rest4digits.length() - 1);
                if ( long_unit )
                    while ( rest4digits.endsWith("0") )
                        rest4digits = CharsetUtil.dropLast(rest4digits);

                return neg_pfx + (int_value/10000) + (".") + ds + rest4digits + " %";
            }
            return neg_pfx + (CharsetUtil.formatNumber(value)) + " ppm";
        }
        case 0x100: // thousandths, shown as decimals
        {
            if ( value == 0 )
                return "0";
            CharArray ar = new CharArray(32);
            if ( value < 0 )
            {
                value = -value;
                ar.appendChar2('-');
            }
            // Keeps three decimals: 12050 gives "12.050". In long-unit form, trailing zeros are
            // trimmed, so 12050 gives "12.05" and 12500 gives "12.5".
            final int micro = (int) (value % 1000);
            value /= 1000;
            if ( long_unit && micro == 0 )
                ar.append(CharsetUtil.formatCompact(value));
            else
                ar.append(CharsetUtil.formatNumber(value));
            if ( micro != 0 )
            {
                ar.appendChar2('.');
                if ( !long_unit || micro % 10 != 0 )
                {
                    if ( micro < 100 )
                        ar.appendChar2('0');
                    if ( micro < 10 )
                        ar.appendChar2('0');
                    ar.appendInteger(micro);
                }
                else
                if ( micro % 100 != 0 )
                {
                    if ( micro < 100 )
                        ar.appendChar2('0');
                    ar.appendInteger(micro/10);
                }
                else
                    ar.appendInteger(micro/100);
            }
            return ar.toString();
        }
        case 0xe0:
            return (long_unit ? MicrosecondFormat.formatCompact(value) : MicrosecondFormat.format(value));
        }
    }
}
