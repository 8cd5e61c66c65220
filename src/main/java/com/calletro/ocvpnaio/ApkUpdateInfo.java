/*
 * Carries package version details plus the update answer's enable, force and download URL fields.
 */
package com.calletro.ocvpnaio;

/**
 * A package's version, as sent to /checkupdate and as answered by it.
 */
public class ApkUpdateInfo {
    String packageName;
    int versionCode;
    String versionName;
    String fromPackageName;
    boolean updateEnable;
    boolean forceUpdate;
    String updateUrl;
}
