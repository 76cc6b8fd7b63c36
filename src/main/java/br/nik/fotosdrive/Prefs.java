/*
 * Wraps one private SharedPreferences file holding the destination folder URI as a string, the
 * trial start in milliseconds, and the license key. Getters return null or 0 when nothing is
 * stored. Every save uses apply, so the disk write happens asynchronously.
 */
package br.nik.fotosdrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** Guarda as preferencias do app (pasta de destino, inicio do trial, chave de licenca). */
public class Prefs {

    private static final String NOME = "fotos_para_drive";
    private static final String K_DESTINO = "destino_uri";
    private static final String K_INICIO_TESTE = "inicio_teste_ms";
    private static final String K_CHAVE_LICENCA = "chave_licenca";

    private final SharedPreferences sp;

    public Prefs(Context c) {
        sp = c.getSharedPreferences(NOME, Context.MODE_PRIVATE);
    }

    public Uri destinoUri() {
        String s = sp.getString(K_DESTINO, null);
        // Stored as a string and parsed again on each call. Returns null until a destination is
        // saved.
        return s != null ? Uri.parse(s) : null;
    }

    public void salvarDestino(Uri uri) {
        // The uri must be non-null, since toString is called on it.
        sp.edit().putString(K_DESTINO, uri.toString()).apply();
    }

    /** Quando o trial comecou (0 se ainda nao registrado). */
    public long inicioTesteMs() {
        return sp.getLong(K_INICIO_TESTE, 0);
    }
    public void salvarInicioTesteMs(long ms) {
        sp.edit().putLong(K_INICIO_TESTE, ms).apply();
    }

    /** Chave de ativacao salva, se houver. */
    public String chaveLicenca() {
        return sp.getString(K_CHAVE_LICENCA, null);
    }
    public void salvarChaveLicenca(String chave) {
        // Overwrites any earlier key. LicenseManager calls this only after a key verifies.
        sp.edit().putString(K_CHAVE_LICENCA, chave).apply();
    }
}
