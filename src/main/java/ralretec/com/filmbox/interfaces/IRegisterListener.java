package ralretec.com.filmbox.interfaces;

/**
 * Callback whose success passes two id strings and whose error passes four field strings.
 */
public interface IRegisterListener {
    public void success(String id, String id_pkt);
    public void error(String g_user_age, String g_firstname, String g_lastname, String g_email);
}
