/*
 * Declares the custom permission name string used by the push service.
 */
package com.lanrotec.rms;

public final class Manifest {
    public static final class permission {
        public static final String rmsa="getui.permission.GetuiService.com.lanrotec.rms.mobile.rmsa";
    }
}
