/*
 * Splits a "key=value" string at its first '=' into a two-element array and throws when no '=' is
 * present.
 */
package prirono.util;

public final class KeyValueParser implements NameResolver
{
  @Override public Object lookup(String key) throws ChainedException
  {
    final int pos = key.indexOf("=");
    if (pos==-1) throw new ChainedException("A '=' is exepcted in "+key);
    return new String[] {key.substring(0,pos),key.substring(pos+1)};
  }
}
