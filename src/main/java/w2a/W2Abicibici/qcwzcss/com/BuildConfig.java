package w2a.W2Abicibici.qcwzcss.com;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "w2a.W2Abicibici.qcwzcss.com";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.0";
}
