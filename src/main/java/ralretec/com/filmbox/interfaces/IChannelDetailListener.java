/*
 * Callback interface delivering a list of EPG strings to one method.
 */
package ralretec.com.filmbox.interfaces;

import java.util.ArrayList;

public interface IChannelDetailListener {
    public void GetListEpg(ArrayList<String> EpgList);
}
