/*
 * Keeps bytes in a growable circular array. The readable bytes start at readIndex and run for
 * count bytes, wrapping past the array end to index 0, and writeIndex marks where the next
 * appended byte goes. The position field numbers the first readable byte in stream terms: reads
 * and skips move it forward, and pushes in front of the head move it back. locate and prepareWrite
 * turn a stream position into an array index. Multi-byte values are big-endian. The part helpers
 * take an array index plus len = index + size - data.length, which counts how many trailing bytes
 * wrap to index 0. grow copies the bytes out unwrapped to index 0 of a larger array.
 */
package prirono.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import prirono.Assert;
import prirono.Logger;
import prirono.jvm.Diagnostics;
import prirono.collect.util.Comparators;

/**
 * The private helpers keep writeIndex == (readIndex + count) mod data.length, with count between 0
 * and data.length.
 */
public final class OctoBuffer implements ByteSpan, ByteReader, Content
{
  /**
   * The length of this array is the capacity. grow, compact's copying branch, useArray and
   * takeArray replace the array, so a reference taken from toArray() can go stale.
   */
  private byte[] data;
  /**
   * Only advanceRead, retreatRead, reset and setPosition change this. Appending bytes leaves it
   * unchanged.
   */
  private long position; // Stream position of the first readable byte
  /**
   * grow resets this to position. After a reallocation, resetToMark therefore re-exposes nothing
   * consumed before the grow.
   */
  private long mark; // Position saved by mark(), restored by resetToMark()

  /**
   * The number of readable bytes. It is never more than data.length.
   */
  private int count;
  /**
   * The array index of the first readable byte.
   */
  private int readIndex;
  /**
   * The array index just past the last readable byte. It equals readIndex both when the buffer is
   * empty and when it is full.
   */
  private int writeIndex;

  @Override
  public long skipBytes(long bytes) {
    if (bytes < 0) Assert.checkAssertion(false,"Cannot skip negative length: "+bytes);
    int toSkip = (int) Math.min(bytes, count);
    advanceRead(toSkip);
    return toSkip;
  }

  /**
   * Turns a stream position into the array index where a write of wanted bytes starts. When the
   * write runs past the readable end, the buffer is extended to cover it.
   */
  private int prepareWrite(long atPos, int wanted) {
    // A target before the head makes seekTo pull the head back, so atOffset becomes 0.
    if (position>atPos) this.seekTo(atPos);
    int atOffset = (int) (atPos-position);

    int maxMod = atOffset+wanted;
    // The requested amount brings the total to maxMod, and grow gives a capacity larger than that.
    // grow also moves readIndex to 0, but atOffset stays relative to the head.
    if (maxMod>data.length) this.grow(maxMod-count);


    // This counts the bytes the write adds past the current end. For example, with position 100,
    // count 10, atPos 108 and wanted 4, it gives 4+108-110 = 2, so count grows by two.
    int grow = (int) Math.max(0,wanted+atPos-(position+count));
    this.advanceWrite(grow);
    int tmp = atOffset+readIndex;

    // readIndex + atOffset can pass the array end only once, so one subtraction wraps it.
    if (tmp>=data.length) tmp-=data.length;
    return tmp;
  }

  /**
   * Despite the name, each byte in the range is XORed with the low 8 bits of value. locate throws
   * BoundsException unless the whole range lies inside the readable bytes.
   */
  public void writeAt(long atPos,int length,int value) {
    int absPos=locate(atPos, length);
    xorBytes(absPos,length,value);
  }

  /**
   * len is absPos + 8 - data.length. With a 16-byte array, absPos 10 gives len 2: the high int
   * goes at 10..13 and the low int wraps over 14, 15, 0, 1. absPos 14 gives len 6: the high int
   * wraps over 14, 15, 0, 1 and the low int lands at index 2 = len-4.
   */
  private final void writeLong(int absPos,int len,long value) {
    if (len<=0) {
      data[absPos  ] = (byte) (value >>> 56);
      data[absPos+1] = (byte) (value >>> 48);
      data[absPos+2] = (byte) (value >>> 40);
      data[absPos+3] = (byte) (value >>> 32);
      data[absPos+4] = (byte) (value >>> 24);
      data[absPos+5] = (byte) (value >>> 16);
      data[absPos+6] = (byte) (value >>>  8);
      data[absPos+7] = (byte)  value;
    } else if (len<=3) {
      writeIntParts(absPos, 0, (int) (value>>>32));
      writeIntParts(absPos+4, len, (int) value);
    } else {
      writeIntParts(absPos, len-4, (int) (value>>>32));
      writeIntParts(len-4, 0, (int) value);
    }
  }

  @Override
  public OctoBuffer sliceFrom(int offset) {
    byte[] buf;
    OctoBuffer retVal;

    if (this.data.length >= count + offset && (this.data.length - (count + offset)) < (this.data.length >> 3)) {
      buf = (byte[]) this.data.clone();
      retVal = new OctoBuffer(buf, this.readIndex, count);
    } else {
      buf = new byte[count + offset];
      this.readInto(buf, 0);
      retVal = new OctoBuffer(buf, 0, count);
    }

    return retVal;
  }

  /**
   * The first byte is not masked, so bit 23 is sign-extended through the int. peekMedium masks
   * with 0xffffff. len 1 takes the last byte from index 0. Any larger len takes the last two bytes
   * from indexes 0 and 1.
   */
  private final int read24(int absPos, int len) {
    return len<=0? ((data[absPos  ] << 16) | ((data[absPos+1]&0xff) << 8) |  (data[absPos+2]&0xff)) :
    len==1 ? ((data[absPos  ] << 16) |
          ((data[absPos+1]&0xff) << 8) |
          (data[0]&0xff)) : (
          (data[absPos  ] << 16 ) | (data[0]&0xff) << 8 | (data[1]&0xff)
          );

  }

  public int peek24(int offset) {
    // The offset counts from the read head and is not checked against count. One subtraction wraps
    // it, so readIndex + offset must stay below twice data.length.
    int absPos=this.readIndex+offset;
    if (absPos>=data.length) absPos-=data.length;
    int len = absPos + 3 - data.length;

    return read24(absPos, len);
  }

  /**
   * Goes through prepareWrite, so the int may overwrite readable bytes, extend past the end, or
   * first pull the head back when offset is before position.
   */
  public int putIntAt(long offset,int value) {
    int writePos;
    writePos=prepareWrite(offset, 4);

    int len = writePos+4-data.length;
    writeIntParts(writePos,len,value);
    return 4;
  }

  /**
   * Compares against any ByteSequence byte by byte. Both sides are walked circularly from their
   * start offsets. With nice set, the stream positions must also match. Any object that is not a
   * ByteSequence gives false.
   */
  private boolean matches(Object other,boolean nice) {
    boolean retVal = false;
    if (other ==null) return retVal;
    if (this == other) return true;

    if (other instanceof ByteSequence) {
      ByteSequence otherArray = (ByteSequence) other;

      if (this.count == otherArray.length())
        if (!nice || this.position==otherArray.position()) {
          int index=this.readIndex;
          int otherIndex = otherArray.startOffset();
          byte[] otherData = otherArray.toArray();

          for (int i=0;i<this.count;i++) {
            if (this.data[index] != otherData[otherIndex]) return retVal;
            otherIndex++;
            if (otherIndex>=otherData.length) otherIndex-=otherData.length;
            index++;if (index>=data.length) index-=data.length;
          }

          retVal = true;
        }
    }

    return retVal;
  }


  @Override
  public int copyTo(int offset,byte[] dest,int destOffset,int length) {
    int start = readIndex+offset;
    if (start<0) start+=data.length;
    if (start>=data.length) start-=data.length;
    final int firstLen = Math.min(data.length - start, length);
    System.arraycopy(data, start, dest, destOffset, firstLen);
    if (firstLen != length) System.arraycopy(data, 0, dest, destOffset + firstLen, length - firstLen);

    return length;
  }

  /**
   * Starts empty at position 0.
   */
  public OctoBuffer(int initialSize) { this(initialSize, false);}

  /**
   * len is absPos + 4 - data.length, the number of bytes that wrap. For example, a 16-byte array
   * with absPos 14 gives len 2, so the int fills 14, 15, 0, 1.
   */
  private final void writeIntParts(int absPos,int len,int value) {

    if (len<=0) {
      data[absPos  ] = (byte) (value >>> 24);
      data[absPos+1] = (byte) (value >>> 16);
      data[absPos+2] = (byte) (value >>>  8);
      data[absPos+3] = (byte)  value;
    } else if (len==1) {
      data[absPos  ] = (byte) (value >>> 24);
      data[absPos+1] = (byte) (value >>> 16);
      data[absPos+2] = (byte) (value >>>  8);
      data[0] = (byte) value;
    } else if (len==2) {
      data[absPos  ] = (byte) (value >>> 24);
      data[absPos+1] = (byte) (value >>> 16);
      data[0       ] = (byte) (value >>> 8);
      data[1       ] = (byte)  value;
    }
    else {
      data[absPos  ] = (byte) (value >>> 24);
      data[0       ] = (byte) (value >>> 16);
      data[1       ] = (byte) (value >>>  8);
      data[2       ] = (byte)  value;
    }

  }

  @Override
  public void accept(int off1, int off2) {
    int absPos1 = readIndex+off1;
    if (absPos1>=data.length) absPos1-=data.length;
    int absPos2 = readIndex+off2;
    if (absPos2>=data.length) absPos2-=data.length;

    byte tmp = this.data[absPos1];
    this.data[absPos1]=this.data[absPos2];
    this.data[absPos2]=tmp;
  }

  @Override
  public void writeAt(long atPos,int length,byte[] fillWith) {
    if (fillWith==null || fillWith.length==0) return;
    else if (fillWith.length==1) {
      this.writeAt(atPos,length,fillWith[0]);
      return;
    }
    // Find write position in data
    int start = this.locate(atPos, length);
    if (start<0) start+=this.data.length;

    // The pattern index fillPos carries across the wrap, so the second segment continues the cycle
    // where the first one stopped.
    final int firstLen = Math.min(data.length - start, length);
    int fillPos=0;
    // first segment
    for (int i=0;i<firstLen;i++) {
      data[start + i]^=fillWith[fillPos];
      fillPos++;if (fillPos>=fillWith.length) fillPos=0;
    }

    if (firstLen != length) {
      for (int i=0;i<length-firstLen;i++) {
        data[i]^=fillWith[fillPos];
        fillPos++;if (fillPos>=fillWith.length) fillPos=0;
      }
    }
  }

  /**
   * Appends up to maxCount bytes taken from buffer through its readRange, clamped to
   * buffer.length(). The return value is the clamped count.
   */
  public int absorbFrom(DataReader buffer,int maxCount) {
    if (maxCount < 0)
      Assert.checkAssertion(false,"Argument length must not be negative: " + maxCount);
    if (maxCount>buffer.length()) maxCount=buffer.length();

    // Growing happens before the split is computed because grow unwraps the data and moves
    // writeIndex.
    if (count + maxCount > data.length) this.grow(maxCount);

    // The capacity check guarantees maxCount free bytes. When the free space wraps, the first
    // readRange fills up to the array end and the second continues at index 0.
    int firstLen = Math.min(data.length - writeIndex, maxCount);
    buffer.readRange(data, writeIndex, firstLen);
    if (firstLen != maxCount) buffer.readRange(data, 0, maxCount - firstLen);

    this.advanceWrite(maxCount);
    return maxCount;
  }

  /**
   * Each char is cast to a byte, which keeps only its low 8 bits. writeString sends only text that
   * CharsetUtil.isAscii accepts.
   */
  public int writeAscii(String text) {
    final int len = text.length();
    if (count + len > data.length) this.grow(len);

    final int firstLen = Math.min(data.length - writeIndex, len);
    for (int i = 0,absPos = writeIndex; i < firstLen; i++,absPos++) data[absPos] = (byte)
    text.charAt(i);
    if (firstLen != len) {
      for (int i = 0,absPos=0; firstLen + i < len; i++,absPos++) data[absPos] = (byte) text.charAt(firstLen + i);
    }

    this.advanceWrite(len);
    return len;
  }

  @Override
  public int writeByte(int toWrite) {
    if (count+1>data.length) this.grow(1);

    data[writeIndex]=(byte) toWrite;

    advanceWrite(1);

    return 1;
  }

  /**
   * Moves the readable bytes so they start at index 0. After this, readIndex is 0 and writeIndex
   * equals count. If readIndex is already 0, nothing happens.
   */
  public void compact() {
    if (readIndex==0) return;

    // hasRemaining() is true only when the data wraps, so this branch handles the unwrapped case.
    // System.arraycopy behaves correctly when source and destination overlap.
    if (!this.hasRemaining())
      System.arraycopy(data,readIndex,data,0,count);
    else
      if (this.length() <= readIndex) {
        // This branch runs when the data wraps and count <= readIndex. Example: a 10-byte array
        // with readIndex 7 and count 5, so writeIndex is 2. First [0,2) moves to [3,5), then
        // [7,10) moves to [0,3). The moved tail ends at count <= readIndex, so it never overwrites
        // the head before the head is copied.
        int spaceLeft =data.length-readIndex;
        System.arraycopy(data, 0, data, spaceLeft, writeIndex);
        System.arraycopy(data,readIndex,data,0,spaceLeft );
      } else {
        // Otherwise the two segments would overlap, so a fresh array of the same size takes both.
        byte[] newBuffer = new byte[data.length];
        int spaceLeft=data.length-readIndex;
        System.arraycopy(data, readIndex, newBuffer, 0, spaceLeft);
        System.arraycopy(data, 0, newBuffer, spaceLeft, writeIndex);
        this.data=newBuffer;
      }

    readIndex=0;
    writeIndex=count;
  }

  /**
   * Reads up to wanted bytes from stream into the tail and returns how many arrived. Without
   * override it returns once available() reports 0. With override it keeps reading until wanted is
   * met or the stream ends, and a read of -1 returns the total so far.
   */
  public int readFrom(InputStream stream,int wanted,boolean override) throws IOException {
    int totalRead=0;
    boolean firstWait=true;
    while (wanted>0) {
      int minAvail=stream.available();
      int chunk;

      if (minAvail==0) {
        if (!override) return totalRead;
        chunk=data.length-count;
        // The buffer is full and nothing is reported available. On the first pass, a single
        // blocking read() decides whether the stream has ended. writeByte then grows the array,
        // and later rounds ask for 4096 bytes.
        if (chunk==0) {
          // Buffer is full: block on a single byte, but only on the first wait
          if (firstWait) {
            int read=stream.read();
            if (read<0) return totalRead;
            writeByte(read);
            wanted--;
            totalRead++;
          }
          chunk=4096;
        }
        firstWait=false;
      } else chunk=Math.max(minAvail, data.length-count);

      // Each round asks for at most 1<<27 bytes, and the capacity is grown first to fit it.
      int toRead = Math.min(Math.min(chunk, wanted), 1<<27);

      if (count+toRead>data.length) this.grow(toRead);
      do {
        int read;
        // A single stream read stops at the array end. The next pass of the loop starts at index 0
        // after advanceWrite wraps writeIndex.
        if (writeIndex + toRead < data.length) {
          read=stream.read(data, writeIndex, toRead);
        } else {
          read=stream.read(data, writeIndex, data.length - writeIndex);
        }
        if (read < 0) return totalRead;
        this.advanceWrite(read);
        wanted-=read;
        toRead-=read;
        totalRead+=read;
        minAvail-=read;
      } while (toRead>0 && (override || minAvail>0));
    }

    return totalRead;
  }

  @Override
  public boolean isReadOnly() { return false; }

  /**
   * The result is signed; peekUnsignedShort masks it to 0..65535.
   */
  public short peekShort(int offset) {
    int absPos = readIndex + offset;
    if (absPos >= data.length) absPos -= data.length;
    int len=absPos+2-data.length;
    return (short) read16(absPos, len);
  }

  @Override
  public int hashCode() {
    int retVal;
    if (this.readIndex +count<=data.length)
      retVal = ByteOrderUtil.hashWithSeed(data, readIndex, count, 4242);
    else {
      int firstLen=data.length-readIndex;
      int interimValue = ByteOrderUtil.hashWithSeed(this.data,this.readIndex,firstLen,4242);
      retVal = ByteOrderUtil.hashWithSeed(this.data, 0, count - firstLen, interimValue);
    }
    return retVal;
  }

  @Override
  public short readShort2() throws BufferEmptyException {
    if (count < 2) throw new BufferEmptyException("OctoBuffer not large enough (" + count + ") for readShort()");

    int len = this.readIndex+2-this.data.length;
    int retVal = read16(this.readIndex,len);
    advanceRead(2);
    return (short) retVal;
  }

  /**
   * Does not check n against count, so callers check it first. One subtraction wraps readIndex, so
   * n must not exceed data.length.
   */
  private void advanceRead(int n) {
    readIndex+=n;
    if (readIndex >= data.length) readIndex -= data.length;

    this.count -= n;
    this.position+=n;
  }

  @Override
  public byte[] readBytes2(int length) throws BufferEmptyException {
    if (length < 0) throw new BufferEmptyException("OctoBuffer cannot read negative bytes in readBytes(). " + length);
    if (length > count)
      throw new BufferEmptyException("OctoBuffer not large enough for readBytes(). " + length + " > " + count);

    byte[] retVal;
    if (length == 0)
      retVal = ArraySort.EMPTY_BYTES;
    else {
      retVal = new byte[length];

      int firstLen = Math.min(data.length - readIndex, length);
      System.arraycopy(this.data, readIndex, retVal, 0, firstLen);
      if (firstLen != length) System.arraycopy(this.data, 0, retVal, firstLen, length - firstLen);
      this.advanceRead(length);
    }

    return retVal;
  }

  /**
   * Adopts data without copying. length bytes starting at startOffs are readable, and they may
   * wrap. Example: a 10-byte array with startOffs 6 and length 10 gives writeIndex 16-10 = 6,
   * which is a full buffer. position and mark both start at startAt.
   */
  public OctoBuffer(long startAt,byte[] data,int startOffs,int length) {
    if (startOffs!=0 && startOffs>=data.length)
      Assert.checkAssertion(false,"Attempt to start OctoBuffer from offset " + startOffs+" in "+data.length+"-byte array");
    if (length>data.length)
      Assert.checkAssertion(false,"Attempt to create "+length+"-byte OctoBuffer from "+data.length+"-byte array");

    if (data.length==0) data=ArraySort.EMPTY_BYTES;

    this.data=data;
    position=startAt;
    mark=startAt;
    count=length;
    readIndex=startOffs;
    writeIndex=startOffs+length;
    if (writeIndex>=data.length) writeIndex-=data.length;
  }

  /**
   * Returns the bytes before the first 0 byte, then consumes that terminator too. If no 0 byte is
   * present, it throws and consumes nothing.
   */
  public byte[] readZeroTerminated() throws BufferEmptyException {
    int len=this.indexOfByte((byte) 0,0);
    if (len<0) throw new BufferEmptyException("Did not find 0 terminator. Buffer size is "+count);
    byte[] data=readBytes2(len);
    // Skip the terminator
    Assert.checkAssertion(this.readByte()==0);
    return data;
  }

  @Override
  public int findBytes(byte[] pattern, int from) {
    if (from>=count) return -1;
    if (from<0) from=0;
    if (pattern.length==0) return from;
    if (pattern.length>(count-from)) return -1;


    int i,j;
    i=from;
    outer:
      while (i<(count-pattern.length+1)) {
        j=0;
        int absIndex = readIndex+i;
        while (j<pattern.length) {
          if (absIndex>=data.length) absIndex-=data.length;
          if (pattern[j]!=data[absIndex]) {
            i++;
            continue outer;
          }
          absIndex++;
          j++;
        }
        return i;
      }


    return -1;
  }

  @Override
  public int peekInt(int offset) {
    int absPos = readIndex + offset;
    if (absPos >= data.length) absPos -= data.length;
    int len=absPos+4-data.length;
    return read32(absPos, len);
  }

  /**
   * Scans for the first CR (13) or LF (10) and returns the bytes before it, or all readable bytes
   * when neither appears. Then one CR and one LF are consumed, in that order, so CRLF, CR and LF
   * each end one line. For LF CR, only the LF is consumed, and the next call returns an empty
   * line.
   */
  public String readLine(String charset) {
    int len = 0;
    for (int absPos = readIndex; len < this.count;absPos++,len++) {
      if (absPos==data.length) absPos=0;
      if (data[absPos] == (byte)10 || data[absPos] == (byte)13) break;
    }

    String retVal=null;


    try {
      // The == compares references. The literal passed by readLine() takes readString, while any
      // other string, even an equal one built at runtime, goes through readStringAs.
      retVal = charset=="UTF-8" ? readString(len) : readStringAs(len,charset);
    } catch (BufferEmptyException ex) {
      throw new RuntimeException(ex);
    }

    if (this.count!=0 && this.data[this.readIndex]==13) advanceRead(1);
    if (this.count!=0 && this.data[this.readIndex]==10) advanceRead(1);

    return retVal;
  }


  @Override
  public byte[] readRemaining() {
    byte[] retVal;
    if (count==0)
      retVal = ArraySort.EMPTY_BYTES;
    else {
      retVal = new byte[count];

      int firstLen = Math.min(data.length - readIndex, count);
      System.arraycopy(this.data, readIndex, retVal, 0, firstLen);
      if (firstLen != count) System.arraycopy(this.data, 0, retVal, firstLen, count - firstLen);
      this.advanceRead(count);
    }

    return retVal;
  }

  /**
   * Puts the int in front of the read head, so it becomes the next value read, and position moves
   * back by 4. Growing first makes sure retreatRead has room.
   */
  public int pushInt(int value) {
    if (count+4>data.length) this.grow(4);
    this.retreatRead(4);
    int len = 4+this.readIndex-this.data.length;
    writeIntParts(readIndex, len, value);
    return 4;
  }

  /**
   * Renumbers the stream positions without moving any bytes, sets mark to the new position too,
   * and returns the old position.
   */
  public long setPosition(long newPos) {
    long retVal=this.position;
    this.position=newPos;
    this.mark=this.position;
    return retVal;
  }

  /**
   * Moves the read head to stream position newPos. Take position 100 and count 20. seekTo(130)
   * lies past the end, so everything is dropped and position becomes 130. seekTo(110) consumes 10
   * bytes. seekTo(96) re-exposes 4 bytes in front of the head, whatever the array holds there.
   */
  public boolean seekTo(long newPos) {
    boolean retVal=true;

    if (this.position+this.count<newPos) {
      // reset() zeroes mark, and only position is set afterwards.
      this.reset();
      this.position=newPos;
    }
    else if (this.position<=newPos) {
      advanceRead((int) (newPos-this.position));
    } else {
      int delta = (int) (this.position-newPos);
      if (this.count+delta>this.data.length) grow(delta);
      retreatRead(delta);
      // Returns false when the mark now lies after the new head.
      if (this.mark>this.position) retVal=false;
    }

    return retVal;
  }

  /**
   * Starts with a 52-byte array.
   */
  public OctoBuffer() { this(52); }

  /**
   * Writes a 4-byte big-endian length and then the bytes, so readUTF reads it back. The return
   * value is the total including the 4-byte prefix. For ASCII text the char count equals the byte
   * count.
   */
  public int writeStringLength(String toWrite) {
    int retVal;
    boolean ascii=CharsetUtil.isAscii(toWrite);
    if (ascii) {
      this.writeInt(toWrite.length());
      retVal=writeAscii(toWrite)+4;
    } else {
      byte[] data =StringCodec.encode(toWrite);
      this.writeInt(data.length);
      retVal=this.writeBytes(data)+4;

    }
    return retVal;
  }

  /**
   * Puts one byte in front of the head, and position moves back by 1.
   */
  public int writeByteBack(int toWrite) {
    if (count+1>data.length) this.grow(1);
    retreatRead(1);
    this.data[readIndex]=(byte) toWrite;
    return 1;
  }

  /**
   * When len is positive, the second byte comes from index 0. The high byte is sign-extended, and
   * callers cast to short or mask.
   */
  private int read16(int absPos,int len) {
    return len<=0 ? ((data [absPos] << 8) | ( data[absPos+1]&0xff) ) :
      ((data [absPos] << 8) |
            ( data[0]&0xff) );
  }

  /**
   * When the readable bytes exactly fill the array from index 0, the array itself is handed over
   * and this buffer keeps the shared empty array. Otherwise the bytes are copied. Both paths
   * consume all bytes and advance position by count.
   */
  public byte[] takeArray() {
    byte[]  retVal;

    if (count==data.length && readIndex == 0) {
      retVal = data;
      this.data=ArraySort.EMPTY_BYTES;
      this.position+=this.count;
      this.count=0;
      readIndex=0;
      writeIndex=0;
    } else
      retVal = this.readRemaining();

    return retVal;
  }

  /**
   * Reads up to maxCount bytes from buffer and places them in front of the existing readable
   * bytes. The source bytes come first, in their original order, and position moves back by the
   * amount read.
   */
  public int drainTo(DataReader buffer,int maxCount) {
    if (maxCount<0)
      Assert.checkAssertion(false,"Argument length must not be negative");
    if (maxCount>buffer.length()) maxCount=buffer.length();

    if (count+maxCount>data.length) this.grow(maxCount);

    this.retreatRead(maxCount);
    final int firstLen=Math.min(data.length-readIndex,maxCount);
    buffer.readRange(data, readIndex, firstLen);
    if (firstLen!=maxCount) buffer.readRange(data,0,maxCount-firstLen);
    return maxCount;
  }

  /**
   * Appends 4 big-endian bytes, which may wrap at the array end.
   */
  public int writeInt(int value) {
    if (count+4>data.length) this.grow(4);
    int len = writeIndex+4-data.length;

    writeIntParts(writeIndex, len, value);
    advanceWrite(4);
    return 4;
  }

  /**
   * readVarInt() will return the number of bytes that can be written without
   * growing the buffer capacity.
   */

  public int readVarInt() { return data.length-count; }

  /**
   * Writes no length prefix or terminator. The return value is the number of bytes written.
   */
  public int writeString(String toWrite) {
    return CharsetUtil.isAscii(toWrite) ? writeAscii(toWrite) :
      writeBytes(StringCodec.encode(toWrite));
  }

  /**
   * Adjusts the read positions in order to have a stack-like structure.
   * Read from the head of the stack.
   */
  private void retreatRead(int backUp) {
    // Callers grow first so that count + backUp <= data.length. Otherwise the new head would run
    // over the tail bytes.
    readIndex-=backUp;
    if (readIndex<0) readIndex+=data.length;
    count+=backUp;
    this.position-=backUp;
  }

  /**
   * Read a 32-bit integer from an absolute location. The second argument is
   * the given offset plus the integer's size minus the array length. This
   * number determines how many bytes will be wrapped back to the start of
   * the array.
   */

  private final int read32(int absPos,int len) {
    // Example: with a 16-byte array, absPos 15 gives len 3, so the bytes come from indexes 15, 0,
    // 1, 2.
    if (len<=0)
      return ((this.data[absPos  ] << 24) |
            ( this.data[absPos+1]&0xff) << 16 |
            ( this.data[absPos+2]&0xff) << 8 |
            (this.data[absPos+3]&0xff));
    else if (len==1)
      return ((this.data[absPos  ] << 24) |
            ((this.data[absPos+1]&0xff) << 16) |
            ((this.data[absPos+2]&0xff) << 8) |
            ( this.data[0]&0xff) );
    else if (len==2)
      return (    (this.data[absPos  ] << 24) |
            ( (this.data[absPos+1]&0xff) << 16) |
            ( (this.data[0]       &0xff) << 8) |
            (this.data[1       ]&0xff)
      );
    else
      return (((this.data[absPos  ] << 24) |
            ((this.data[0       ]&0xff) << 16) |
            ((this.data[1       ]&0xff) << 8 ) |
            (this.data[2       ]&0xff) )
      );
  }

  /**
   * Uses the same seed and segment chaining as hashCode(), so checksumAt(position(), length())
   * equals hashCode().
   */
  private int checksum(int absPos,int len) {
    int firstLen=Math.min(data.length-absPos,len);
    int interim = ByteOrderUtil.hashWithSeed(data, absPos, firstLen, 4242);
    if (firstLen!=len) return ByteOrderUtil.hashWithSeed(data,0,len-firstLen,interim);
    return interim;
  }

  @Override
  public int readRange(byte[] buffer,int offset,int length) {
    int retVal = 0;
    if (count == 0) retVal = -1;
    else if (length != 0) {
      retVal = Math.min(length, count);
      final int firstLen = Math.min(this.data.length - readIndex, retVal);
      System.arraycopy(this.data, this.readIndex, buffer, offset, firstLen);
      if (firstLen != retVal) System.arraycopy(this.data, 0, buffer, offset + firstLen, retVal - firstLen);

      this.advanceRead(retVal);
    }
    return retVal;
  }

  @Override
  public int endOffset() { return writeIndex; }

  /**
   * locate throws BoundsException unless the whole range is readable. Nothing is consumed.
   */
  public int checksumAt(long atPos,int length) {
    int absPos = this.locate(atPos, length);
    return this.checksum(absPos,length);
  }

  /**
   * Returns the offset from the read head, or -1.
   */
  public int indexOfByte(byte searchFor,int offset) {
    if (offset>=count) return -1;
    if (offset<0) offset=0;

    int retVal=offset;
    int absPos = readIndex+offset;
    if (absPos>=data.length) absPos-=data.length;
    // A start below readIndex already lies in the wrapped part, which ends at writeIndex.
    // Otherwise the search runs to the array end or to the readable end, whichever comes first.
    int stopPos = absPos<readIndex ? writeIndex : Math.min(data.length,readIndex+count);

    for (int i=absPos;i<stopPos;i++,retVal++)
      if (data[i]==searchFor) return retVal;

    // After reaching the array end, the search continues with the wrapped part from index 0. When
    // nothing wraps, writeIndex is 0 and this loop does nothing.
    if (stopPos==data.length)
      for (int i=0;i<writeIndex;i++,retVal++)
        if (data[i]==searchFor) return retVal;

    return -1;

  }

  /**
   * Asks input how much is available and grows to fit it. When there is contiguous room at
   * writeIndex, the bytes go straight into the array through readInto. Otherwise input.fill(this)
   * does the transfer. A source reporting 0 or less returns 0 without touching the buffer.
   */
  public int fillFrom(StreamSource input) {
    int available = input.available();
    int bytes;
    if (available<=0) bytes = 0;
    else {
      if (count+available>data.length) this.grow(available);
      int remaining = data.length-writeIndex;
      if (remaining>=available) {
        bytes = input.readInto(this.data,writeIndex);
        this.advanceWrite(bytes);
      } else bytes = input.fill(this);
    }

    return bytes;
  }

  @Override
  public long readLong2() throws BufferEmptyException {
    if (this.count<8) throw new BufferEmptyException("OctoBuffer not large enough ("+count+") for readLong()");
    int absPos = this.readIndex+8;
    int pos = absPos-this.data.length;
    long retVal = read64(readIndex,pos);
    advanceRead(8);
    return retVal;
  }

  /**
   * A negative offset is moved up by one array length. The XOR wraps to index 0 after the array
   * end.
   */
  private void xorBytes(int offset,int length,int value) {
    if (offset<0) offset+=this.data.length;
    final int firstLen=Math.min(data.length-offset,length);

    for (int i=0;i<firstLen;i++)
      data[offset+i]^=value;

    if (firstLen!=length)
      for (int i=0;i<length-firstLen;i++)
        data[i]^=value;
  }

  /**
   * Reads two bytes at a stream position without consuming them. locate checks that both bytes are
   * readable.
   */
  public short readShortAt(long pos) {
    int absPos = locate(pos,2);
    int len = absPos+2-this.data.length;
    return (short) read16(absPos,len);
  }

  /**
   * Adopts newData without copying. The readable bytes start at index 0 and position is 0. written
   * is clamped to the array length, and when it equals the length, the buffer is full with
   * writeIndex wrapped to 0.
   */
  public void useArray(byte[] newData,int written) {
    this.reset();
    this.data=newData;
    this.advanceWrite(written>this.data.length ? this.data.length : written);
  }

  /**
   * newPos is written as a plain big-endian 8-byte value at the tail.
   */
  public int writeLongValue(long newPos) {
    if (count+8>data.length) this.grow(8);

    int absPos = this.writeIndex+8-data.length;
    writeLong(writeIndex, absPos, newPos);
    this.advanceWrite(8);
    return 8;
  }

  /**
   * The string "GUESS" has the charset guessed from the bytes at the head. A charset the platform
   * does not support becomes a RuntimeException. In the contiguous path that happens before
   * anything is consumed. In the copy path readBytes2 has already consumed the bytes.
   */
  public String readStringAs(int maxLen,String charset) throws BufferEmptyException {
    if (maxLen < 0) throw new BufferEmptyException("readString in Octobuffer: " + maxLen + " < 0");
    if (maxLen > count) throw new BufferEmptyException("readString in Octobuffer: " + maxLen + " > " + count);
    String retVal;
    if (maxLen == 0)
      retVal = "";
    else {

      charset = Diagnostics.passThrough(
       charset.equals("GUESS") ? CharsetUtil.guessCharset(data, readIndex, maxLen) : charset);

      try {
        // The strict < sends data that ends exactly at the array end through the copy path.
        // readString uses <= instead.
        if (this.readIndex + maxLen < this.data.length) {
          retVal = new String(this.data, this.readIndex, maxLen, charset);
          this.advanceRead(maxLen);
        } else {
          byte[] toConvert = readBytes2(maxLen);
          retVal = new String(toConvert, charset);
        }
      } catch (UnsupportedEncodingException ex) {
        throw new RuntimeException(ex);
      }
    }
    return retVal;
  }

  /**
   * Splits at the word boundary the same way writeLong does. When len > 3, the high int wraps and
   * the low int starts at index len-4.
   */
  private final long read64(int absPos,int len) {
    if (len<=3)
      return ((long) read32(absPos,0) <<32) | (read32(absPos+4,len)&0xffffffffL);
    else
      return ((long) read32(absPos,len-4) <<32) | (read32(len-4,0)&0xffffffffL);
  }

  @Override
  public int absorb(ByteReader buffer) {
    final int firstLen = Math.min(data.length - readIndex, count);
    buffer.writeBytes(this.data, readIndex, firstLen);
    if (firstLen != count) buffer.writeBytes(this.data, 0, count - firstLen);
    return count;
  }

  @Override
  public int writeTo(ByteSink buffer) {
    final int firstLen = Math.min(data.length - readIndex, count);
    buffer.writeBytes(this.data, readIndex, firstLen);
    if (firstLen != count) buffer.writeBytes(this.data, 0, count - firstLen);
    return count;
  }

  /**
   * Accepts only the range [atPos, atPos+length) inside [position, position+count). Example: with
   * position 100 and count 10, locate(108,2) returns readIndex+8 wrapped, and locate(109,2)
   * throws.
   */
  private int locate(long atPos,int length) {
    if (this.position>atPos || this.position+this.count<length + atPos)
      throw new BoundsException(atPos, length, this.position,this.position+this.count);

    int absPos = readIndex+(int) (atPos-this.position);
    if (absPos>=this.data.length) absPos-=this.data.length;
    return absPos;
  }

  /**
   * No capacity check: callers grow first so count stays within data.length.
   */
  private void advanceWrite(int n) {
    writeIndex+=n;
    if (writeIndex >=data.length) writeIndex-=data.length;
    count += n;
  }

  /**
   * Drops n bytes from the tail. position is unchanged.
   */
  private void retreatWrite(int n) {
    writeIndex-=n;
    if (writeIndex< 0) writeIndex+=data.length;
    count-= n;
  }

  /**
   * The new capacity starts from max(2, capacity) and is multiplied by 1.5 until it is strictly
   * greater than count + extraCapacity. Example: capacity 16, count 16 and grow(4) need 20, and 16
   * becomes 24. An empty array goes 2, 3, 4, 6 and so on.
   */
  private void grow(int extraCapacity) {
    long wanted=(long) extraCapacity + (count);
    long maxvalue=Integer.MAX_VALUE;
    // A total above Integer.MAX_VALUE throws OutOfMemoryError. Otherwise the capacity is clamped
    // to Integer.MAX_VALUE.
    if (wanted>maxvalue)
      throw new OutOfMemoryError("Had "+count+" bytes. Wanted additional "+extraCapacity+" bytes");
    long newCapacity = Math.max(2, this.data.length);

    while (newCapacity <= wanted)
      newCapacity = (3 * newCapacity) >>> 1;

    if (newCapacity > maxvalue) newCapacity=maxvalue;

    // The loop never ran, so no reallocation is needed. The call is only logged.
    if (newCapacity==this.data.length) {
      Logger.logLevel("Asked for resize octobuffer, when not needed: "+data.length+" "+extraCapacity,5,"OctoBuffer");
    } else {

      if (newCapacity>(32<<20))
        Logger.logLevel("Octobuffer resized to more than error size; needs "+data.length +" + "+extraCapacity + ", allocated "+newCapacity,5,"OctoBuffer");

      byte[] newData = new byte[(int)newCapacity];

      // Copies the data out unwrapped. An empty buffer that wraps copies nothing.
      if (this.readIndex + this.count <= data.length) {
        System.arraycopy(this.data, this.readIndex, newData, 0, this.count);
      } else if (count!=0) {
        final int firstLen = this.data.length - this.readIndex;
        System.arraycopy(this.data, this.readIndex, newData, 0, firstLen);
        System.arraycopy(this.data, 0, newData, firstLen, this.writeIndex);
      }

      this.mark=this.position;
      this.readIndex = 0;
      this.writeIndex = count;
      this.data = newData;
    }
  }

  /**
   * Ensures at least capacity free bytes beyond count. When growing is needed, the data is also
   * unwrapped.
   */
  public void reserve(int capacity) {
    if (count+capacity>data.length) grow(capacity);
  }

  /**
   * A null pattern gives false and an empty pattern gives true. Nothing is consumed.
   */
  public boolean startsWith(byte[] pattern) {
    boolean retVal =false;
    if (pattern==null || count<pattern.length) return retVal;


    int absPos=this.readIndex;
    for (int i=0;i<pattern.length;i++) {
      if (this.data[absPos]!=pattern[i]) return retVal;
      absPos++;if (absPos>=this.data.length) absPos-=this.data.length;
    }

    return true;
  }

  @Override
  public byte byteAt(int offset) {
    int absPos = readIndex + offset;
    if (absPos >= data.length) absPos -= data.length;
    return this.data[absPos];
  }

  /**
   * Turns up to maxLength readable bytes into text through CharsetUtil.asciiString, without
   * consuming them. An empty buffer shows as "{}".
   */
  public String previewString(int maxLength) {
    String retVal;
    int len;
    if (this.isEmpty())
      retVal = "{}";
    else {
      len = Math.min(count,maxLength);
      int firstLen=Math.min(this.data.length-readIndex,len);
      retVal=CharsetUtil.asciiString(data, readIndex, firstLen);
      if (firstLen!=len) retVal+=CharsetUtil.asciiString(data, 0, len-firstLen);
    }

    return retVal;
  }

  @Override
  public String describe() {
    String retVal;
    if (isEmpty())
      retVal="";
    else {
      int len= Math.min(this.data.length-readIndex,count);
      // This tests whether the byte at index 0 has the form 10xxxxxx, a UTF-8 continuation byte.
      // If so, the wrap splits a character, so one contiguous copy is decoded instead of two
      // halves.
      boolean inMiddle=(this.data[0 ]&0xc0)==0x80;
      if (len!=count && inMiddle) retVal=  StringCodec.decode(this.copy(),0,count);
      else {
        retVal= StringCodec.decode(this.data, readIndex, len);
        if (len!=count) retVal+= StringCodec.decode(this.data, 0, count-len);
      }
    }

    return retVal;
  }

  /**
   * Adds a 0 terminator, which readZeroTerminatedString reads back. The return value counts the
   * terminator.
   */
  public int writeStringZero(String toWrite) {
    int len=writeString(toWrite);
    this.writeByte(0);
    return len+1;
  }

  @Override
  public String toString() {
    // Shows at most the first 8192 readable bytes.
    return previewString(8192);
  }

  @Override
  public byte[] bytesRange(int offset,int length) {
    byte[] retVal =new byte[length];
    this.copyTo(offset,retVal,0,length);
    return retVal;
  }

  /**
   * A size of 0 uses the shared empty array, and the first grow then starts from 2.
   */
  public OctoBuffer(int initialSize,boolean gc) {
    if (initialSize==0)
      this.data=ArraySort.EMPTY_BYTES;
    else {
      if (gc)
        this.data = new byte[initialSize];
      else
        this.data = new byte[initialSize];
    }

    this.reset();
  }

  @Override
  public int readChar() throws BufferEmptyException {
    return (int) readByte() & 0xff;
  }

  @Override
  public int length() { return count; }

  /**
   * Pushes the whole array in front of the read head.
   */
  public int writeArrayRange(byte[] toWrite) {
    return writeArrayRange(toWrite, 0, toWrite.length);
  }

  @Override
  public void mark() {
    this.mark=this.position;
  }

  @Override
  public String readString(int length) throws BufferEmptyException {
    if (length < 0) throw new BufferEmptyException("readString in Octobuffer: " + length + " < 0");
    if (length > count) throw new BufferEmptyException("readString in Octobuffer: " + length + " > " + count);
    String retVal;
    if (length == 0)
      retVal = "";
    else if (readIndex + length <= data.length) {
      retVal = StringCodec.decode(data, readIndex, length);
      advanceRead(length);
    } else
      retVal = StringCodec.decode(readBytes2(length));
    return retVal;
  }

  @Override
  public int readInt() throws BufferEmptyException {
    if (count < 4) throw new BufferEmptyException("OctoBuffer not large enough (" + count + ") for readInt()");

    int len = this.readIndex+4-this.data.length;
    int retVal = read32(this.readIndex,len);
    advanceRead(4);
    return retVal;
  }

  @Override
  public int fillFrom(ByteSource source) {
    return source instanceof StreamSource ? fillFrom((StreamSource) source) : source.fill(this);
  }

  /**
   * Empties the buffer and zeroes position and mark. The array and its capacity are kept.
   */
  public void reset() {
    writeIndex=0;
    readIndex=0;
    count=0;
    position=0;
    mark=0;
  }

  /**
   * Uses prepareWrite, the same way putIntAt does. Writes the low 16 bits and returns 2.
   */
  public int putShortAt(long offset,int value) {
    int writePos=prepareWrite(offset, 2);
    int len = writePos+2-data.length;
    writeShortParts(writePos,len,value);
    return 2;
  }

  /**
   * The whole array is readable, starting at stream position 0.
   */
  public OctoBuffer(byte[] data) { this(0L,data,0,data.length); }

  /**
   * With a positive len, the low byte goes to index 0.
   */
  private final void writeShortParts(int absPos,int len,int value) {
    if (len<=0) {
      data[absPos  ] = (byte) (value >>> 8);
      data[absPos+1] = (byte)  value;
    } else {
      data[absPos  ] = (byte) (value >>> 8);
      data[0       ] = (byte)  value;
    }
  }

  /**
   * Puts a short in front of the head, and position moves back by 2.
   */
  public int pushShort(int toWrite) {
    if (count+2>data.length) this.grow(2);
    this.retreatRead(2);
    int len=readIndex+2-this.data.length;
    writeShortParts(readIndex, len, toWrite);
    return 2;
  }

  @Override
  public int capacity() { return data.length; }

  @Override
  public DataReader view() {
    return this.slice();
  }

  @Override
  public int peekUnsignedShort(int offset) {
    return peekShort(offset)&0xffff;
  }

  @Override
  public int mapRange(int off1, int off2) {
    int absPos1 = readIndex+off1;
    if (absPos1>=data.length) absPos1-=data.length;
    int absPos2 = readIndex+off2;
    if (absPos2>=data.length) absPos2-=data.length;
    return Comparators.compareInts(data[absPos1], data[absPos2]);
  }

  @Override
  public ByteSpan slice(int offset,int length) {
    if (offset<0) throw new ArrayIndexOutOfBoundsException(offset);

    int newCount = Math.min(length,this.count-offset);
    ByteSpan retVal;
    if (newCount<=0)
      retVal=DataReader.EMPTY;
    else {
      int absPos = offset+this.readIndex;
      if (absPos>=data.length) absPos-=data.length;

      retVal = new OctoBuffer(this.position+offset, this.data, absPos, newCount);
    }

    return retVal;
  }

  /**
   * Appends the low 16 bits, big-endian.
   */
  public int writeShort(int toWrite) {
    if (count+2>data.length) this.grow(2);
    int len=writeIndex+2-this.data.length;
    writeShortParts(writeIndex, len, toWrite);
    this.advanceWrite(2);
    return 2;
  }

  @Override
  public byte readByte() throws BufferEmptyException {
    if (count == 0) throw new BufferEmptyException("OctoBuffer empty on read()");
    byte retVal = data[this.readIndex];
    advanceRead(1);
    return retVal;
  }

  @Override
  public void resetToMark() {
    this.retreatRead((int) (position-this.mark));
  }

  @Override
  public int writeBytes(byte[] toWrite,int start,int length) {
    if (count+length>this.data.length) this.grow(length);
    final int firstLen=Math.min(data.length-writeIndex,length);
    System.arraycopy(toWrite, start, this.data, writeIndex, firstLen);
    if (firstLen!=length) System.arraycopy(toWrite, start+firstLen, data, 0, length-firstLen);
    this.advanceWrite(length);
    return length;
  }

  /**
   * Shares the array and covers the first min(maxLen, count) readable bytes. Nothing is consumed.
   */
  public ByteSpan sliceOf(int maxLen) {
    int len=Math.min(maxLen,this.count);
    return len<=0 ? EMPTY: new OctoBuffer(this.position,data,readIndex,len);
  }

  @Override
  public int readInto(byte[] toWrite,int offset) {
    final int firstLen = Math.min(this.data.length - this.readIndex, count);

    System.arraycopy(this.data, this.readIndex, toWrite, offset, firstLen);
    if (firstLen != this.count) {
      System.arraycopy(this.data, 0, toWrite, offset + firstLen, count - firstLen);
    }

    return count;
  }

  /**
   * Drops up to the given number of bytes from the end of the buffer.
   */

  @Override
  public long skipFully(long toSkip) {
    int skipped = (int) Math.min(toSkip,count);
    this.retreatWrite(skipped);
    return skipped;
  }

  @Override
  public String readUTF() throws BufferEmptyException {
    return this.readString(this.readInt());
  }

  @Override
  public byte[] copy() {
    byte[] copy = new byte[count];
    final int firstLen = Math.min(this.data.length-this.readIndex,this.count);
    System.arraycopy(this.data, this.readIndex, copy, 0, firstLen);
    if (firstLen!=this.count) {
      System.arraycopy(this.data, 0, copy, firstLen, this.count-firstLen);
    }
    return copy;
  }

  @Override
  public int readUnsignedShort() throws BufferEmptyException {
    return this.readShort2()&0xffff;
  }

  @Override
  public DataReader viewAt(int startFrom) {
    return this.sliceOf(startFrom);
  }

  /**
   * Uses the interned literal, so readLine takes the readString path.
   */
  public String readLine() {
    return readLine("UTF-8");
  }

  /**
   * Pushes the given bytes in front of the readable data.
   */

  public int writeArrayRange(byte[] toWrite,int startAt,int length) {
    // Grows before retreating, so the new head has room. toWrite[startAt] becomes the first
    // readable byte, and position moves back by length.
    if (count+length>this.data.length) this.grow(length);
    this.retreatRead(length);
    final int firstLen=Math.min(data.length-readIndex,length);
    System.arraycopy(toWrite, startAt, data, readIndex, firstLen);
    if (firstLen!=length) System.arraycopy(toWrite, startAt+firstLen, data, 0, length-firstLen);
    return length;
  }

  @Override
  public boolean hasRemaining() { return readIndex +count>data.length; }

  @Override
  public boolean isEmpty() { return count==0; }

  public OctoBuffer(byte[] data,int offset,int length) { this(0,data,offset,length); }

  public ByteSpan slice() {
    return this.sliceOf(count);
  }

  public int writeBoolean(boolean value) {
    return this.writeByte(value ? 1 : 0);
  }

  @Override
  public boolean equals(Object other) {
    return this.matches(other,true);
  }

  @Override
  public int startOffset() { return readIndex; }

  @Override
  public int writeBytes(byte[] toWrite) {
    return this.writeBytes(toWrite, 0, toWrite.length);
  }

  @Override
  public DataInputAdapter readRecord() {
    return new DataInputAdapter(this);
  }

  /**
   * Reserves the given number of bytes at the end of the buffer and returns
   * the stream position where the reserved area starts.
   */

  public long advanceWriteOffset(int amount) {
    if (this.count+amount>this.data.length) this.grow(amount);
    this.advanceWrite(amount);
    return this.position+this.count-amount;
  }

  public int writeCrLf() {
    // Appends CR then LF and returns 2.
    return this.writeByte(13)+this.writeByte(10);
  }

  @Override
  public int available() { return length(); }

  @Override
  public int read5(byte[] target) {
    return readRange(target,0,target.length);
  }

  /**
   * Consumes the bytes through the 0 terminator, then decodes the bytes before it through
   * StringCodec.
   */
  public String readZeroTerminatedString() throws BufferEmptyException {
    return StringCodec.decode(readZeroTerminated());
  }

  @Override
  public int byteAtUnsigned(int offset) {
    return this.byteAt(offset)&0xff;
  }

  @Override
  public boolean isDrained() { return isEmpty(); }

  @Override
  public byte[] toArray() {
    return data;
  }

  /**
   * Appends everything from.length() reports.
   */
  public int writeFrom(DataReader from) {
    return this.absorbFrom(from,from.length());
  }

  @Override
  public long position() {
    return this.position;
  }

  @Override
  public int peekMedium(int offset) {
    return peek24(offset)&0xffffff;
  }

  /**
   * The stream position just past the last readable byte, which is also where the next appended
   * byte lands.
   */
  public long endMark() {
    return this.position+this.count;
  }

  /**
   * The number of readable bytes; readVarInt() gives the free space instead.
   */
  @Override
  public int remaining() { return count; }

  @Override
  public int read4(byte[] buffer,int offset,int length) { return readRange(buffer, offset, length); }

  @Override
  public int readInt2() throws BufferEmptyException { return readInt(); }

  /**
   * The stream position just after the last readable byte, as endMark().
   */
  @Override
  public long checksum() { return endMark(); }

  /**
   * Hashes the readable bytes like hashCode(), starting from the given seed instead of 4242.
   */
  @Override
  public int hashFrom(int seed) {
    // hashFrom(4242) gives the same result as hashCode().
    int firstLen=Math.min(data.length-readIndex,count);
    int interim=ByteOrderUtil.hashWithSeed(data,readIndex,firstLen,seed);
    return firstLen==count ? interim : ByteOrderUtil.hashWithSeed(data,0,count-firstLen,interim);
  }

  /**
   * Maps an offset from the read head to its index in toArray().
   */
  @Override
  public int offsetOf(int offset) {
    int absPos = readIndex + offset;
    return absPos >= data.length ? absPos - data.length : absPos;
  }

  /**
   * The number of readable bytes from the given offset on.
   */
  @Override
  public int lengthFrom(int offset) { return Math.max(0, count-offset); }

  /**
   * Drops the bytes past the given length from the end and returns the length kept.
   */
  @Override
  public int limitTo(int length) {
    // A length outside 0..count-1 leaves the buffer unchanged. The return value is count after any
    // trim.
    if (length>=0 && length<count) retreatWrite(count-length);
    return count;
  }

  @Override
  public boolean hasMore() { return count!=0; }

  @Override
  public boolean markSupported() { return true; }

  @Override
  public int write(ByteVisitor source) { return source.writeTo(this); }

  @Override
  public int write(byte[] toWrite) { return writeBytes(toWrite, 0, toWrite.length); }

  @Override
  public int write(byte[] toWrite,int start,int length) { return writeBytes(toWrite, start, length); }

  /**
   * Moves all readable bytes into the target.
   */
  @Override
  public int fill(OctoBuffer target) { return target.absorbFrom(this, count); }

  // The names below are the ones the callers use for the methods above them.

  @Override
  public int size() { return count; }

  @Override
  public long offset() { return position(); }

  public long getPosition() { return position(); }

  @Override
  public byte[] array() { return toArray(); }

  @Override
  public int arrayOffset() { return startOffset(); }

  @Override
  public int arrayLimit() { return endOffset(); }

  /**
   * Reports whether the readable bytes wrap, the same as hasRemaining().
   */
  @Override
  public boolean hasArray() { return hasRemaining(); }

  /**
   * Returns the array length, not a readable end.
   */
  public int limit() { return capacity(); }

  public void clear() { reset(); }

  public void wrap(byte[] newData,int written) { useArray(newData, written); }

  /**
   * Adopts newData without copying, holding the length bytes from offset on.
   */
  public void set(byte[] newData,int offset,int length) {
    // Example: set(arr, 4, 10) adopts arr with 14 bytes, then consumes 4. That leaves readIndex 4,
    // count 10 and position 4.
    useArray(newData, offset+length);
    advanceRead(offset);
  }

  public boolean seek(long newPos) { return seekTo(newPos); }

  /**
   * Not checked. resetToMark retreats by position minus this value.
   */
  public void setMark(long newMark) { this.mark=newMark; }

  @Override
  public long skip(long bytes) { return skipBytes(bytes); }

  @Override
  public boolean atEnd() { return isEmpty(); }

  @Override
  public boolean isEndOfStream() { return isEmpty(); }

  @Override
  public byte peek(int offset) { return byteAt(offset); }

  @Override
  public int indexOf(byte[] pattern,int from) { return findBytes(pattern, from); }

  @Override
  public byte[] read(int offset,int length) { return bytesRange(offset, length); }

  /**
   * spare is the extra room sliceFrom leaves after the copied bytes.
   */
  @Override
  public OctoBuffer readSlice(int spare) { return sliceFrom(spare); }

  @Override
  public OctoBuffer copyUpTo(int spare) { return sliceFrom(spare); }

  @Override
  public short readShort() throws BufferEmptyException { return readShort2(); }

  @Override
  public byte[] readBytes(int length) throws BufferEmptyException { return readBytes2(length); }

  /**
   * Reads all remaining bytes as UTF-8 text.
   */
  @Override
  public String readReason() { return StringCodec.decode(readRemaining()); }

  /**
   * Reads one line, not all remaining bytes.
   */
  public String readUtf8String() { return readLine(); }

  @Override
  public String toText() { return describe(); }

  /** Writes a big-endian short after the readable data, as writeShort(). */
  public int appendShort(int value) { return writeShort(value); }

  /** Puts a big-endian short in front of the readable data, as pushShort(). */
  public int prependShort(int value) { return pushShort(value); }

  /**
   * A 4-byte big-endian int, the same prefix writeStringLength uses.
   */
  public int writeLength(int value) { return writeInt(value); }

  public int writeArray(byte[] toWrite) { return writeBytes(toWrite); }

  public int writeRange(byte[] toWrite,int start,int length) { return writeBytes(toWrite, start, length); }

  /**
   * Returns the stream position where the reserved bytes start.
   */
  public long advancePosition(int amount) { return advanceWriteOffset(amount); }

  /**
   * Copies the source's bytes through copy() and appends them.
   */
  public int absorb(ByteSequence source) {
    byte[] bytes=source.copy();
    return writeBytes(bytes, 0, bytes.length);
  }

  /**
   * The source writes its bytes into this buffer.
   */
  public int writeBytes(ByteSequence source) { return source.writeTo(this); }

  public int append(DataReader from) { return writeFrom(from); }

  public int appendFrom(DataReader from) { return writeFrom(from); }

  public int write(DataReader from) { return writeFrom(from); }

  public int transferFrom(DataReader from,int maxCount) { return absorbFrom(from, maxCount); }

  public int readFrom(DataReader from,int maxCount) { return absorbFrom(from, maxCount); }

  public int writeFrom(DataReader from,int maxCount) { return absorbFrom(from, maxCount); }

  public int appendFrom(DataReader from,int maxCount) { return absorbFrom(from, maxCount); }

  public int readFromBuffer(DataReader from,int maxCount) { return absorbFrom(from, maxCount); }

  /**
   * Reading from another OctoBuffer goes through its readRange, which consumes the moved bytes.
   */
  public int moveFrom(OctoBuffer from,int maxCount) { return absorbFrom(from, maxCount); }

  /**
   * Same as moveFrom: the source OctoBuffer's readRange consumes the copied bytes.
   */
  public int copyFrom(OctoBuffer from,int maxCount) { return absorbFrom(from, maxCount); }

}
