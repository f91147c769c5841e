package prirono.platform.android.dalvik;

/**
 * One connection from the child process, started once accepted.
 */
public interface OsaConnection
{
  public void onStart();
}
