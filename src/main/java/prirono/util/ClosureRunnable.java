/*
 * Wraps an Executable as an Action so that running the action executes the closure. Equality and
 * hash code follow the wrapped closure, so two wrappers around equal closures compare equal.
 */
package prirono.util;

import prirono.Executable;
import prirono.syncexec2.Action;

public final class ClosureRunnable implements Action
{
  private final Executable closure;

  public ClosureRunnable(Executable closure)
  {
    this.closure=closure;
  }

  @Override public void run()
  {
    closure.execute();
  }

  @Override public int hashCode(){return closure.hashCode();}
  @Override public boolean equals(Object o){return !(o instanceof ClosureRunnable)?false:closure.equals(((ClosureRunnable)o).closure);}
  @Override public String toString(){return "ClosureShutdown of "+closure;}
}
