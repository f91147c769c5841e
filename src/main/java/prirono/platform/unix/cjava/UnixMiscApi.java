package prirono.platform.unix.cjava;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class UnixMiscApi
{
  /**
   * The kernel id of the calling thread, read from the /proc/thread-self link ("pid/task/tid").
   */
  public static int gettid()
  {
    try
    {
      return Integer.parseInt(Files.readSymbolicLink(Paths.get("/proc/thread-self")).getFileName().toString());
    }
    catch(IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }
}
