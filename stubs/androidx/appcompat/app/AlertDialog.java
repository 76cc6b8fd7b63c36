/*
 * Stand-in for androidx.appcompat.app.AlertDialog (androidx is not served here): its Builder hands
 * each call on to android.app.AlertDialog.Builder.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder construtor;

        public Builder(Context contexto) {
            construtor = new android.app.AlertDialog.Builder(contexto);
        }

        public Builder setTitle(CharSequence titulo) {
            construtor.setTitle(titulo);
            return this;
        }

        public Builder setMessage(CharSequence mensagem) {
            construtor.setMessage(mensagem);
            return this;
        }

        public Builder setPositiveButton(CharSequence texto, DialogInterface.OnClickListener ouvinte) {
            construtor.setPositiveButton(texto, ouvinte);
            return this;
        }

        public Builder setNegativeButton(CharSequence texto, DialogInterface.OnClickListener ouvinte) {
            construtor.setNegativeButton(texto, ouvinte);
            return this;
        }

        public android.app.AlertDialog show() {
            return construtor.show();
        }
    }
}
