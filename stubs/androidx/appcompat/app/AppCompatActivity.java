/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (androidx is not served here): an
 * android.app.Activity whose registerForActivityResult gives a launcher that starts the intent, or
 * the IntentSender, for a result and hands onActivityResult to the registered callback.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity {

    /** O codigo de pedido de cada registro e a sua posicao nesta lista. */
    private final List<ActivityResultCallback<ActivityResult>> retornos = new ArrayList<>();

    public final <I> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I> contrato, ActivityResultCallback<ActivityResult> retorno) {
        int codigo = retornos.size();
        retornos.add(retorno);
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I entrada) {
                contrato.iniciar(AppCompatActivity.this, entrada, codigo);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode >= 0 && requestCode < retornos.size()) {
            retornos.get(requestCode).onActivityResult(new ActivityResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
