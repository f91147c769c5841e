/*
 * Base for key reading, with one SecureRandom that is created lazily under a monitor and shared by
 * every instance. A static KeyReader instance backs newCipher, which asks it to read key type
 * 12294 with no input and wraps security or chained failures in RuntimeException.
 */
package prirono;

import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Random;

import prirono.util.ChainedException;
import prirono.util.DecodeException;
import prirono.util.DataReader;

public abstract class RandomSource
{
    /**
     * With a null reader the check is skipped. Otherwise one byte is consumed and must equal i, or
     * a DecodeException shows both bytes as unsigned hex, for example byte -1 prints as ff.
     */
    protected static void checkExtraByte(DataReader buffer, byte i) throws DecodeException
    {
        if (buffer!=null)
        { 
          byte given= buffer.readByte();
          if (given!=i)
          throw new DecodeException("Wrong extra byte "+Integer.toHexString(((int) given)&0xff)+
                                     "; expected "+Integer.toHexString(((int) i)&0xff));
        }
    }
    

    public final SecureRandom getSecureRandom()
    {
        synchronized(randomLock)
        { if (secureRandom==null) secureRandom= new SecureRandom();
          return secureRandom;
    }   }


    public static ChecksumBuffer newCipher()
    { try
      { return (ChecksumBuffer) getInstance().readKey((short) 12294, null);
      }
      catch (GeneralSecurityException e){ throw new RuntimeException(e); }
      catch (ChainedException e){ throw new RuntimeException(e); }
    }
    

    protected abstract BlockMessage readKey(short type, DataReader buffer) throws ChainedException, NoSuchAlgorithmException, KeyException, NoSuchProviderException;


    /**
     * Returns the same shared SecureRandom, typed as Random.
     */
    public final Random getRandom()
    {
        return getSecureRandom();
    }

    private static SecureRandom secureRandom;
    private static final Monitor randomLock= Monitor.create("OctokeyRandom");
    
    public static RandomSource getInstance()
    {
        return instance;
    }

    private static final RandomSource instance= new KeyReader();
}
