package app.alrenix;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.alrenix";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 901;
    public static final String VERSION_NAME = "0.9.1";
    public static final String CI_BUILD_NUMBER = "Local";

    // App distribution edition.
    public static final boolean PLAY_STORE = false;
    // Whether a licence is required.
    public static final boolean LICENCE_REQUIRED = true;
    // Panel and licence origins; a system property points them elsewhere (the tests: at this machine).
    public static final String PANEL_BASE_URL = System.getProperty("alrenix.panelBaseUrl", "https://panel.example");
    public static final String LICENCE_BASE_URL = System.getProperty("alrenix.licenceBaseUrl", "https://panel.example");
    // Release feed that Home checks for a newer version; a system property points it elsewhere (the tests: at this machine).
    public static final String UPDATE_FEED_URL = System.getProperty("alrenix.updateFeedUrl", "https://panel.example/releases");
    public static final boolean PANEL_SYNC_ENTRY = true;

    public static final String SCRCPY_VERSION = "4.0";

    public static final String SCRCPY_SERVER_ASSET_NAME = "scrcpy-server";
    public static final String SCRCPY_SERVER_SHA256 = "84924bd564a1eb6089c872c7521f968058977f91f5ff02514a8c74aff3210f3a";
}
