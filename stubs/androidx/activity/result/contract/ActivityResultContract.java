/*
 * Stand-in for androidx.activity.result.contract.ActivityResultContract (androidx is not served
 * here): how a launcher starts its input for a result on an android.app.Activity.
 */
package androidx.activity.result.contract;

import android.app.Activity;

public abstract class ActivityResultContract<I> {
    public abstract void iniciar(Activity atividade, I entrada, int codigo);
}
