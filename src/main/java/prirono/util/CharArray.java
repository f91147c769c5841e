package prirono.util;

import java.io.IOException;
import java.io.Writer;
import java.util.NoSuchElementException;

public final class CharArray extends TextBuilder implements TextAppender, TextOutput
{
    private char[] buffer;
    private int length;

  @Override public AbstractTextAppender appendLong(long value)
  {
    AbstractTextAppender re = this;
    if (value==(int)value)
      re = appendInteger((int) value);
    else
    {
      reserve(20);
      if (value<0)
      {
        if (value!=Long.MIN_VALUE)
       {
        value = -value;
        buffer[length++] = '-';
       }
        else
          return appendString2("-9223372036854775808");
      }

      if (value==Long.MAX_VALUE)
      {
        re = appendNullable("9223372036854775807");
      }
      else
      {
        boolean alreadyWritten=false;
        if (value >= 10000000000l)
        {
          final int first = (int)(value / 10000000000l);
          if (first<100000)
            appendDigits(false,first);
          else
          {
            final int firstfirst = first/100000;
            appendDigits(false,firstfirst);
            appendDigits(true,first-firstfirst*100000);
          }
          value-=first*10000000000l;
          alreadyWritten=true;
        }

        final int last = (int) (value / 100000l);
        appendDigits(alreadyWritten,last);
        appendDigits(true,(int)value-last*100000);
      }
    }
    return re;
  }

  public CharArray replaceChar(char in, CharArray out)
  {
    final int len = out.length();
    if (len!=0)
    {
      // lets count the instances first
      int instances=0;
      int i=0;
      while (i<length)
        if (buffer[i++]==in)
          ++instances;
      if (instances!=0)
      {
        reserve(len*instances);

        int p=length-1;
        int r=length-1+len*instances;
        while (p>=0)
        {
          final char cur = buffer[p--];
          if (cur==in)
          {
            final int newR = r-len;
            for (int k=0;k<len;++k)
              buffer[newR+k+1] = out.buffer[k];
            buffer[newR] = in;
            r=newR-1;
          }
          else
            buffer[r--]=cur;
        }
        length+=len*instances;
      }
    }

    return this;
  }

  public void setChar(int index, char c)
  {
    if (index>=length) throw new IndexOutOfBoundsException();
    buffer[index]=c;
  }

  @Override public AbstractTextAppender appendRange(String in, int from, final int to)
  {
    if (from<=to)
    {
      final int end = in.length()<to?in.length():to;
      final int actualLen = end-from;
      reserve(actualLen);
      in.getChars(from,end,buffer,length);
      length+= actualLen;
    }
    return this;
  }

  public CharArray removeLast(int n)
  {
    if (n<0) throw new IllegalArgumentException();
    if (n>=length) length=0;
    else length-=n;
    return this;
  }

  /** removes whitespace characters from the end till it reaches a length specified
      as parameter, then removes the whitespace that starts at that position */
  public CharArray trimTo(int minLength)
  {
    while (length>minLength && buffer[length-1]<=' ')
      --length;
      
    if (length>minLength)
    {
      int offset = minLength;
      while (buffer[offset]<=' ')
        offset++;
      if (offset>minLength)
      {
        System.arraycopy(buffer, offset, buffer, minLength, length-offset);
        length-=offset-minLength;
      }
    }

    return this;
  }
  public @Override AbstractTextAppender appendRepeated(char c, int  count)
  {
    reserve(count);
    for (int i=0;i<count;++i)
      buffer[length++]=c;
    return this;
  }

  public CharArray insertBuffer(int index, CharArray buf)
  {
    final int len = buf.length;
    if (len!=0)
    {
      reserve(len);
      System.arraycopy(buffer,index,buffer,index+len,length-index);
      System.arraycopy(buf.buffer,0,buffer,index,len);
      length+=len;
    }
    return this;
  }

  @Override protected void reserve(int more)
  {
    if (buffer.length<length+more)
    {
      final int newLen = 3*buffer.length/2;
      final char[] newBuffer = new char[newLen>length+more?newLen:length+more+1];
      System.arraycopy(buffer,0,newBuffer,0,length);
      buffer = newBuffer;
    }
  }
  public CharArray replaceLineBreaks(String c)
  {
    if (c.length()<=1)
      return replace1(c);

    final int repLen = c.length();

    final char[] oldBuffer = buffer;

    int newLen=0;
    boolean hasBreaks=false;
    for (int p=0;p<length;++p)
    {
      final char z =oldBuffer[p];
      if (z=='\r' && p+1<length && oldBuffer[p+1]=='\n')
      {
        p++;
        newLen+=repLen;
        hasBreaks=true;
      }
      else
      if (z=='\n')
      {
        newLen+=repLen;
        hasBreaks=true;
      }
      else
        ++newLen;
    }

    if (hasBreaks)
    {
      if (length>newLen) throw new RuntimeException("Assertion failed in CharArray");

      reserve(newLen-length);

      int p=length-1;
      int w=newLen-1;
      while (p>=0)
      {
        final char cur = buffer[p--];
        if (cur=='\n')
        {
          if (p>=0 && buffer[p]=='\r')
            --p;
          w-=repLen;
          for (int k=0;k<c.length();++k)
            buffer[w+k+1] = c.charAt(k);
        }
        else
          buffer[w--]=cur;
      }
      length = newLen;
    }

    return this;
  }

  private CharArray replace1(String c)
  {
    // effectively in-place
    int out=0;
    final char replacement = c.length()==1?c.charAt(0):' ';
    final boolean replaceFirstChar = c.length()==1;

    for (int read=0;read<length;++read)
    {
      final char ch = buffer[read];
      if (ch=='\r' && read+1<length && buffer[read+1]=='\n')
        ++read;
      else
      if (ch=='\n')
        ;
      else
      {
        buffer[out] = ch;
        ++out;
        continue;
      }

      if (replaceFirstChar)
      {
        buffer[out] = replacement;
        ++out;
      }
    }

    length = out;
    return this;
  }

  public CharArray(int size) {buffer = new char[size];length=0;}
  
  public int indexOf(String s, int startpos)
  {
    final int slen = s.length();
    if (slen!=0)
    {
      final int bufferLimit = length-slen;
      final char head = s.charAt(0);
      while (startpos<=bufferLimit)
      {
        if (buffer[startpos]==head)
        {
          boolean found=true;
          for (int k=1;k<s.length();++k)
          {
            final char cur = s.charAt(k);
            if (buffer[startpos+k]!=cur)
            {
              found=false;
              break;
            }
          }
          if (found)return startpos;
        }
        ++startpos;
      }
      return -1;
    }
    return startpos>length?-1:startpos;
  }

  public CharArray appendInteger(int value) {
    CharArray re = this;
    reserve(11);
    if (value<0)
    {
      if (value!=Integer.MIN_VALUE)
      {
        value = -value;
        buffer[length++] = '-';
      }
      else
        return appendString2("-2147483648");
    }
    
    if (value==Integer.MAX_VALUE)
    {
      re = appendString2("2147483647");
    }
    else
    {
      if (value>=100000)
      {
        final int first = value / 100000;
        appendDigits(false,first);
        appendDigits(true,value-first*100000);
      }
      else
        appendDigits(false,value);
      
    }

    return re;
  }
  
  public CharArray writeCodePoint(int codePoint)
  {
    CharArray re = this;
    if ((codePoint - 0x10000) < 0)
      re = appendChar2((char) codePoint);
    else
    {
        codePoint -= 0x10000;
        appendChar2((char) (0xd800 + (codePoint >> 10)));
        appendChar2((char) (0xdc00 + (codePoint & 0x3ff)));
    }
    return re;
  }

  public @Override AbstractTextAppender appendChars(char[] chars, int offset,
      int length)
  {
    if (buffer.length<this.length+length)
      reserve(length);
    System.arraycopy(chars,offset,buffer,this.length,length);
    this.length+=length;
    return this;
  }
  public @Override AbstractTextAppender copyTo(AbstractTextAppender to)
  {
    to.appendChars(buffer,0,length);
    return to;
  }

  private void appendDigits(boolean fixedLen, int number)
  {
    final int maxLen = 5;
    final int newLen = fixedLen?maxLen:
        (number<10000?
          (number<100?
              (number<10?maxLen-4:maxLen-3)
              :
              (number<1000?maxLen-2:maxLen-1)
          )
          :
          maxLen
        );

    int pos = length+newLen;

    for (;number>=10;)
    {
      int m = number>>>1;
      // division by 10 without a division instruction
      final int div10 = (m * 52429)>>>18;
        buffer[--pos] = (char)(number-div10*10+'0');

        number = div10;
    }
    buffer[--pos] = (char)(number+'0');
    while (pos>length)
      buffer[--pos]='0';
    length+=newLen;
  }

  
  public int length()
  {
    return length;
  }
  
  public CharArray appendString2(String str) {
    final int strLen = str.length();
    reserve(strLen);
    str.getChars(0,strLen,buffer,length);
    length += strLen;
  
    return this;
  }
  
  public CharArray() {
    this(16);
  }
  
  public CharArray appendChar2(char c) {
    if (buffer.length<length+1) reserve(1);
    buffer[length++] = c;
    return this;
  }
  
  public CharArray(String s) {
    if (s==null) s="(null)";
    buffer = new char[s.length()];
    appendNullable(s);
  }
  
  public CharArray replace(int start, int len, String with)
  {
    if (start<0||len<0)throw new IndexOutOfBoundsException();
    
    final int withLen = with.length();
    
    if (length<start+len)len=length-start;
    reserve(start+withLen-len);
    
    if (withLen==len)
      with.getChars(0,withLen,buffer,start);
    else
    {
      final int restLen = length-(start+len);
      System.arraycopy(buffer,start+len,buffer,start+withLen,restLen);
      with.getChars(0,withLen,buffer,start);
      
      length += withLen - len;
    }
    
    return this;
  }
  
  public void setLength(int newLen)
  {
    if (newLen<=length)length=newLen;
    else
    {
      reserve(newLen-length);
      
      while (length<newLen)
        buffer[length++]='\u0000';
    }
  }
  
  @Override public String toString() {
    return new String(buffer,0,length);
  }
  
  public CharArray trim() {
    return trimTo(0);
  }
  
  public String substring(int start, int end) {
    return new String(buffer,start,end-start);
  }
  
  @Override public AbstractTextAppender appendChar(char c) {
    return appendChar2(c);
  }
  
  public char lastChar() {
    if (length==0) throw new NoSuchElementException();
    return buffer[length-1];
  }
  
  public @Override AbstractTextAppender appendCodePoint(int cp) {
    return writeCodePoint(cp);
  }
  
  @Override public AbstractTextAppender appendInt(int i) { return appendInteger(i); }
  
  public void writeTo(Writer w) throws IOException {
    w.write(buffer,0,length);
  }
  
  public boolean isEmpty()
  {
    return length==0;
  }

  public AbstractTextAppender appendBuffer(CharArray buffer) {
    if (buffer==null) return appendNullable("(null)");
    reserve(buffer.length());
    System.arraycopy(buffer.buffer,0,this.buffer,length,buffer.length());
    length+=buffer.length();
    return this;
  }

  @Override public AbstractTextAppender appendString(String str) { return appendString2(str); }

  @Override public CharArray append(Object value) { appendObject(value); return this; }

  @Override public CharArray appendText(String text) { appendNullable(text); return this; }
  
  /** sets the length to 0 */
  public void clear()
  {
    setLength(0);
  }
}
