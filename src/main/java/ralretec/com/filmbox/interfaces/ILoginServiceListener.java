package ralretec.com.filmbox.interfaces;

import ralretec.com.filmbox.objects.User;

/**
 * Callback reporting either a User on success or an error message string.
 */
public interface ILoginServiceListener {
    public void success(User user);
    public void error(String message);
}
