/*
 * Static bridges into package internals: posting a non-null runnable to a system's core, and
 * wrapping a Problem2 as a Problem with an empty message.
 */
package prirono.stream;

import prirono.client.Problem2;

public final class SystemHelper {
	public static void postToCore(PrironoSystem s,Runnable r){
		if(r!=null){
			s.core.setRunnable(r);
		}
	}

		/**For internal use only!*/
	public static Problem wrapProblem(Problem2 info){
		return new Problem(info, "");
	}
  
}
