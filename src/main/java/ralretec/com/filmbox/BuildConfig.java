package ralretec.com.filmbox;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
