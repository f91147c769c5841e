/*
 * Error or status record with a numeric code and a description, stamped at creation with the time
 * source's current time. It renders as text by code and serializes as a type-6 record whose length
 * field is patched after the body is written. The source's isReady flag decides whether the stamp
 * is absolute, and that changes how a write time is applied.
 */
package prirono;

import prirono.util.ByteArrayBuffer;

public final class ProtocolError implements ByteSink
{
    public ProtocolError(TimeSource source, int code)
    { this(source, code, "");
    }


    public ProtocolError(TimeSource source, int code, String description)
    {
        baseTime= source.currentTime();
        isAbsolute= source.isReady();
        this.code= code;
        this.description= description;
    }


    /**
     * An absolute stamp ignores the offset. Otherwise the offset is added: base 1000 plus relative
     * 50 gives 1050.
     */
    public long resolveTime(long relative)
    { return isAbsolute? baseTime : baseTime+relative;
    }


    public long getTime()
    { return resolveTime(0);
    }


    public int getCode()
    { return code;
    }


    public String toString()
    { String result;
          // Only some codes append the description in parentheses. Unknown codes show their
          // number.
          switch (code)
          {
            case 0:
              result = "NO_ERROR("+description+")";
            break;
            case 1:
              result = "BUFFER_OVERFLOW("+description+")";
            break;
            case 2:
              result = "BUFFER_OVERFLOW_ERROR("+description+")";
            break;
            case 3:
              result = "SERVER_CHANGED";
            break;
            case 4:
              result = "LOGINSTANCE_SHUTDOWN";
            break;
            case 5:
              result = "NO_ERROR_PLAYING";
            break;
            case 6:
              result = "BUFFER_BUSY_LOOP";
            break;
            case 7:
              result = "NO_ERROR_PLAYING_SESSIONS("+description+")";
            break;
            case 8:
              result = "LOG_MAXLEVEL_CHANGED("+description+")";
            break;
            case 9:
              result = "LOG_MARKS_CHANGED";
            break;
            case 10:
              result = "LOG_MASK_CHANGED("+description+")";
            break;
            case 11:
              result = "LOG_TRACKER_CHANGED("+description+")";
            break;
            default:
              result = "UNKNOWN("+code+")";
          }
          return result;
    }


    public short getType(){ return 6; };


    public int getLength()
    { if (code==0) return 15;
      else if (code==6) return 5;
      else if (code==10) return 10;
      else return 10;
    }


    /**
     * Writes the type short, a zero int placeholder, the code, the resolved time and the
     * description, summing the values each write returns.
     */
    public int write(ByteArrayBuffer buffer, long writeTime)
    { int bitCount= 0;
      bitCount+=       buffer.writeShort(6);
      bitCount+=       buffer.writeInt(0);
      // the placeholder just written is patched with the total length below
      int checkpoint= buffer.size()-4;
      bitCount+=       buffer.writeInt(code);
      bitCount+=       buffer.writeLong(resolveTime(writeTime));
      bitCount+=       buffer.writeString(description);
          
      // The placeholder's offset was size minus 4, since the zero int had just taken the last four
      // bytes.
      buffer.writeIntAt(checkpoint, bitCount);
      return bitCount;
    }
            

    private final long baseTime;
    private final boolean isAbsolute;
    private final int code;
    public final String description;
}
