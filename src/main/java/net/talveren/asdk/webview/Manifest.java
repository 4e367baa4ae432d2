/*
 * Holds one permission-name constant, C2D_MESSAGE, as a static string.
 */
package net.talveren.asdk.webview;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.gree.android.pf.greeapp3534.permission.C2D_MESSAGE";
    }
}
