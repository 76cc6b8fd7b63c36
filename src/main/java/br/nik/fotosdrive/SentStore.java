/*
 * Remembers which media items were sent and the final name each was saved under, keyed by
 * MediaItem.chaveEnviado. All stored entries are loaded into a map at construction, and every
 * lookup reads only that map. A mark is written to disk at once, unless a batch is open; then it
 * waits in a second map until encerrarLote saves everything in one edit. Every method is
 * synchronized on the instance, so both maps share one lock.
 */
package br.nik.fotosdrive;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** Lembra (no celular) o que ja foi enviado, com o nome final -> anti-duplicata.
 *
 * Ha um "modo lote": durante um envio, marcarEnviado() grava so em memoria e
 * encerrarLote() persiste tudo de uma vez.
 */
public class SentStore {

    private static final String NOME = "fotos_enviadas";
    private static final String PREFIXO = "enviado:";

    private final SharedPreferences sp;
    // Cache em memoria: evita ler o SharedPreferences a cada consulta.
    private final Map<String, String> nomesFinais = new HashMap<>();
    // Lote em andamento (null = escrita direto no disco).
    private Map<String, String> lote;

    public SentStore(Context c) {
        sp = c.getSharedPreferences(NOME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            // Entries without the prefix, or with non-string values, are ignored.
            if (e.getKey().startsWith(PREFIXO) && e.getValue() instanceof String) {
                nomesFinais.put(e.getKey().substring(PREFIXO.length()), (String) e.getValue());
            }
        }
    }

    public synchronized boolean jaEnviado(MediaItem item) {
        return nomesFinais.containsKey(item.chaveEnviado());
    }

    /** Nome final com que a foto foi salva (ou null). */
    public synchronized String nomeFinal(MediaItem item) {
        return nomesFinais.get(item.chaveEnviado());
    }

    public synchronized void marcarEnviado(MediaItem item, String nomeFinal) {
        nomesFinais.put(item.chaveEnviado(), nomeFinal);
        // The memory map is updated first in both modes, so jaEnviado sees a mark at once. Marks
        // in a batch reach disk only when encerrarLote runs.
        if (lote != null) {
            lote.put(item.chaveEnviado(), nomeFinal);
        } else {
            sp.edit().putString(PREFIXO + item.chaveEnviado(), nomeFinal).apply();
        }
    }

    /** Inicia um lote: marcarEnviado() passa a so juntar em memoria. */
    public synchronized void iniciarLote() {
        // Calling this while a batch is open replaces it. Its unsaved marks then stay in memory
        // only.
        lote = new HashMap<>();
    }

    /** Persiste tudo que entrou no lote de uma vez so e volta ao modo direto. */
    public synchronized void encerrarLote() {
        if (lote == null) return;
        // An empty batch opens no editor. The batch is cleared in either case.
        if (!lote.isEmpty()) {
            SharedPreferences.Editor ed = sp.edit();
            for (Map.Entry<String, String> e : lote.entrySet()) {
                ed.putString(PREFIXO + e.getKey(), e.getValue());
            }
            ed.apply();
        }
        lote = null;
    }
}
