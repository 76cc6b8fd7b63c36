/*
 * Stand-in for androidx.core.content.ContextCompat (androidx is not served here): hands on to
 * Context.checkPermission for this process.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
