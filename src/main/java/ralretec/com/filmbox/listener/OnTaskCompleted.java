package ralretec.com.filmbox.listener;

import org.json.JSONObject;

/**
 * Callback for a completed async task.
 *
 */
public interface OnTaskCompleted {
    /**
     * Receives the JSON response of the finished request.
     */
    public void onTaskCompleted(JSONObject response);
}
