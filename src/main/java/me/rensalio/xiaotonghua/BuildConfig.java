package me.rensalio.xiaotonghua;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "me.rensalio.xiaotonghua";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.3";
    public static final int VERSION_CODE = 5;
    public static final String FLAVOR = "phone";

    /** 手机构建为 false */
    public static final boolean IS_TABLET = false;
}
