package cc.galvevo.quiz.parent;

public final class BuildConfig {
    public static final String SERVER = "https://server.example";

    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "2.3.9";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "cc.galvevo.quiz.parent";
}
