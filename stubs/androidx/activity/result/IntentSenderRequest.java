/*
 * Stand-in for androidx.activity.result.IntentSenderRequest (androidx is not served here): the
 * IntentSender that StartIntentSenderForResult starts.
 */
package androidx.activity.result;

import android.content.IntentSender;

public final class IntentSenderRequest {
    private final IntentSender remetente;

    private IntentSenderRequest(IntentSender remetente) {
        this.remetente = remetente;
    }

    public IntentSender getIntentSender() {
        return remetente;
    }

    public static final class Builder {
        private final IntentSender remetente;

        public Builder(IntentSender intentSender) {
            remetente = intentSender;
        }

        public IntentSenderRequest build() {
            return new IntentSenderRequest(remetente);
        }
    }
}
