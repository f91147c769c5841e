/*
 * Callback that receives a named result sink from a Transformer, together with a time value.
 */
package prirono;

import prirono.util.CharArray;

public interface ResultCallback 
{
    void onResult(
        Transformer source,
        CharArray name, 
        ByteSink result, 
        long time);        
}
