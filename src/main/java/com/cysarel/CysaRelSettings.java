/*
 * Process-wide static settings: whether a banner request first asks for phone permissions, and the
 * GDPR consent status.
 */
package com.cysarel;

import com.cysarel.entity.GDPRStatus;

public class CysaRelSettings {

    public static boolean isCheckPermission;
    private static GDPRStatus mGDPRStatus;

    public static void enableAutoRequestPermissions(boolean enable) {
        isCheckPermission = enable;
    }

    /**
     * 获取GDPR相关状态
     */
    public static GDPRStatus getGDPRConsent() {
        // Unset, or set back to null, reads as UNKNOWN.
        return mGDPRStatus == null ? GDPRStatus.UNKNOWN : mGDPRStatus;
    }

    /**
     * 设置GDPR相关状态
     */
    public static void setGDPRConsent(GDPRStatus gdprConsent) {
        CysaRelSettings.mGDPRStatus = gdprConsent;
    }
}
