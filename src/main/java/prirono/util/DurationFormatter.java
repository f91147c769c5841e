/*
 * Renders millisecond durations as text into an AbstractTextAppender in a short form, a
 * full-precision form, a worded form, and relative to a clock's current time. Each entry point
 * first passes the value through prepareDuration. It writes a minus sign for negative values. For
 * magnitudes beyond a fixed bound it writes a date-time instead and returns -1, so the caller adds
 * nothing more. For the remaining positive value, the epochDay, hour, minute, second and
 * millisecond fields of an IsoDateWriter choose the pattern or units to write, starting from the
 * largest nonzero one.
 */
package prirono.util;

import prirono.TimeSource3;

public final class DurationFormatter {

	public static AbstractTextAppender appendDurationShort(AbstractTextAppender sb, final long duration0) {
        final long duration = prepareDuration(sb, duration0);
		// Zero prints '0 s'. A result of -1 means prepareDuration has already written a date-time,
		// so nothing is added.
		if (duration <= 0) {
			if (duration == 0) {
                sb = sb.appendNullable("0 s");
            } else {
                // prepareDuration did it.
            }
		} else {
			final IsoDateWriter dw = new IsoDateWriter(duration);
            final String pattern;
			// Trailing zero fields are dropped from the pattern. For example, exactly 1 day 2
			// hours picks "D'd' H'h'", while any nonzero millisecond keeps the full time of day.
			if (dw.epochDay != 0) {
				if (dw.millisecond != 0) {
					pattern = "D'd' HH:mm:ss.SSS";
				} else if (dw.second != 0) {
					pattern = "D'd' HH:mm:ss";
				} else if (dw.minute != 0) {
					pattern = "D'd' HH:mm";
				} else if (dw.hour != 0) {
					pattern = "D'd' H'h'";
				} else {
					pattern = "D 'd'";
				}
			} else if (dw.hour != 0) {
				if (dw.millisecond != 0) {
					pattern = "H:mm:ss.SSS";
				} else if (dw.second != 0) {
					pattern = "H:mm:ss";
				} else if (dw.minute != 0) {
					pattern = "H:mm";
				} else {
					pattern = "H 'h'";
				}
			} else if (dw.minute != 0) {
				if (dw.millisecond != 0) {
					pattern = "m'm' s.SSS's'";
				} else if (dw.second != 0) {
					pattern = "m'm' s's'";
				} else {
					pattern = "m 'm'";
				}
			} else if (dw.millisecond != 0) {
				// Under a minute with milliseconds present, seconds below 10 pick "sSSS 'ms'", so
				// 2345 ms takes that pattern. From 10 s upward a decimal-point pattern is used,
				// and with zero seconds only milliseconds are shown.
				if (dw.second != 0) {
					if (dw.second < 10) {
						pattern = "sSSS 'ms'";
					} else {
						pattern = "s.SSS 's'";
					}
				} else {
					pattern = "S 'ms'";
				}
			} else {
				// only seconds
				pattern = "s 's'";
			}
			dw.appendPattern(sb, pattern);
		}
        return sb;
	}

	/**
	 * Writes x with its unit and adds 's' unless x is 1. The smaller unit is appended only when x
	 * is below 10. For example, 3 days and 1 hour give '3 days 1 hour', while 12 days give just
	 * '12 days'.
	 */
	private static void appendUnitPair(final AbstractTextAppender sb, final int x, final String xName, final int y, final String yName) {
        sb.appendInt(x).appendNullable(xName);
		if (x != 1) {
            sb.appendChar('s');
        }
		if (x < 10) {
            sb.appendChar(' ').appendInt(y).appendNullable(yName);

            if (y != 1) {
                sb.appendChar('s');
            }
        }
	}

	/**
	 * Unlike appendDurationShort, keeps milliseconds in every pattern once the leading unit is
	 * chosen, so a whole minute still shows its seconds and milliseconds.
	 */
	public static AbstractTextAppender appendDuration(AbstractTextAppender sb, final long duration0) {
        final long duration = prepareDuration(sb, duration0);
		if (duration <= 0) {
			if (duration == 0) {
                sb = sb.appendNullable("0 s");
            }
		} else {
			final IsoDateWriter dw = new IsoDateWriter(duration);
            final String pattern;
			if (dw.epochDay != 0) {
                pattern = "D'd' HH:mm:ss.SSS";
			} else if (dw.hour != 0) {
                pattern = "H:mm:ss.SSS";
			} else if (dw.minute != 0) {
				pattern = "m'm' s.SSS's'";
			} else {
				if (dw.second != 0) {
					if (dw.second < 10) {
						pattern = "sSSS 'ms'";
					} else {
						pattern = "s.SSS 's'";
					}
				} else {
					pattern = "S 'ms'";
				}
			}

			dw.appendPattern(sb, pattern);
		}
        return sb;
	}

    public static String formatDuration(final long duration) {
        // Uses the short form. formatDurationLong below uses appendDuration, not the worded
        // appendDurationLong.
        return appendDurationShort(new CharArray(20), duration).toString();
    }

    public static AbstractTextAppender appendRelativeTime(AbstractTextAppender sb, final TimeSource3 s, final long eventTime) {
        // Long.MAX_VALUE stands for an event that never happens. Otherwise the sign of eventTime
        // minus now chooses between '... ago', 'in ...' and 'just now'. For example, an event
        // 90000 ms in the past becomes '1 minute 30 seconds ago'.
        if (eventTime == Long.MAX_VALUE) {
            sb = sb.appendNullable("never");
        } else {
            final long delta = eventTime - s.currentTimeMillis();

            if (delta < 0) {
                appendDurationLong(sb, -delta).appendNullable(" ago");
            } else if (delta > 0) {
                appendDurationLong(sb.appendNullable("in "), delta);
            } else {
                sb.appendNullable("just now");
            }
        }
        return sb;
    }

    public static String formatDurationLong(final long duration) {
        return appendDuration(new CharArray(20), duration).toString();
    }

    private static long prepareDuration(final AbstractTextAppender sb, long duration) {
        final long result;
        if (duration < 0) {
            // Negative values down to the bound are written as '-' plus their magnitude, so -1500
            // writes '-' and returns 1500. Lower values are written as a date-time and return -1.
            if (duration >= -9130600743261175808L) {
                // Write 'minus'
                sb.appendChar('-');
                duration = -duration;
                result = duration;
            } else {
                //Very large negative values are best formated as date-time
                new IsoDateWriter(duration).appendPattern(sb, "yyyy-MM-dd HH:mm:ss z");
                result = -1;
            }
        } else if (duration > 9130600743261175807L) {
            //Very large postive values are best formated as date-time
            new IsoDateWriter(duration).appendPattern(sb, "yyyy-MM-dd HH:mm:ss z");
            result = -1;
        } else {
            result = duration;
        }
        return result;
    }

    /**
     * Worded form with at most two units, such as '2 hours 5 minutes'. Under a minute it shows
     * whole seconds from 10 s up, and seconds with milliseconds below that.
     */
    public static AbstractTextAppender appendDurationLong(final AbstractTextAppender sb, final long duration0) {
        final long duration = prepareDuration(sb, duration0);
        if (duration <= 0) {
            if (duration == 0) {
                // Zero reads '0 seconds' here, not the '0 s' of the other two forms.
                return sb.appendNullable("0 seconds");
            } else {
                return sb;
            }
        } else {
            final IsoDateWriter dw = new IsoDateWriter(duration);
            if (dw.epochDay != 0) {
                appendUnitPair(sb, dw.epochDay, " day", dw.hour, " hour");
            } else if (dw.hour != 0) {
                appendUnitPair(sb, dw.hour, " hour", dw.minute, " minute");
            } else if (dw.minute != 0) {
                appendUnitPair(sb, dw.minute, " minute", dw.second, " second");
            } else if (dw.second >= 10) {
                sb.appendInt(dw.second).appendNullable(" seconds");
            } else {
                dw.appendPattern(sb, "s.SSS");
                sb.appendNullable(" seconds");
            }
            return sb;
        }
    }
}
