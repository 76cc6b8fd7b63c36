/*
 * Stand-in for androidx.activity.result.contract.ActivityResultContracts (androidx is not served
 * here): the two contracts the app uses, over Activity.startActivityForResult and
 * Activity.startIntentSenderForResult.
 */
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import androidx.activity.result.IntentSenderRequest;

public final class ActivityResultContracts {

    public static final class StartActivityForResult extends ActivityResultContract<Intent> {
        @Override
        public void iniciar(Activity atividade, Intent entrada, int codigo) {
            atividade.startActivityForResult(entrada, codigo);
        }
    }

    public static final class StartIntentSenderForResult extends ActivityResultContract<IntentSenderRequest> {
        @Override
        public void iniciar(Activity atividade, IntentSenderRequest entrada, int codigo) {
            try {
                atividade.startIntentSenderForResult(entrada.getIntentSender(), codigo, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
