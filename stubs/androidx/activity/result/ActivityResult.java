/*
 * Stand-in for androidx.activity.result.ActivityResult (androidx is not served here): the result
 * code and data that Activity.onActivityResult received.
 */
package androidx.activity.result;

import android.content.Intent;

public final class ActivityResult {
    private final int codigo;
    private final Intent dados;

    public ActivityResult(int resultCode, Intent data) {
        codigo = resultCode;
        dados = data;
    }

    public int getResultCode() {
        return codigo;
    }

    public Intent getData() {
        return dados;
    }
}
