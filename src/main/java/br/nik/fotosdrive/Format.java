/*
 * Turns byte counts, video durations in milliseconds and Unix-second timestamps into short
 * Brazilian-Portuguese display strings. The three static methods are independent and share only
 * the pt-BR locale and one date formatter.
 */
package br.nik.fotosdrive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatacao de numeros e datas.
 */
public class Format {

    /**
     * Passing this locale to String.format makes the decimal separator a comma, so 4.2 megabytes
     * prints as "4,2 MB".
     */
    private static final Locale PT_BR = new Locale("pt", "BR");
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so this shared instance is only
     * used while holding a lock on itself.
     */
    private static final SimpleDateFormat FORMATO_DATA =
            new SimpleDateFormat("dd/MM/yyyy HH:mm", PT_BR);

    /** Tamanho em bytes para "120 KB", "4,2 MB", "1,20 GB" (separador decimal BR). */
    public static String tamanho(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        // Each step divides by 1024. Example: 1536000 bytes gives kb 1500, which is not below
        // 1024, so mb is about 1.46 and the result is "1,5 MB".
        if (kb < 1024) return String.format(PT_BR, "%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(PT_BR, "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(PT_BR, "%.2f GB", gb);
    }

    /** Duracao de um video: "h mm min" acima de 1 hora, senao "mm:ss". */
    public static String duracao(long ms) {
        // Zero or negative input, such as the 0 MediaScanner stores when no duration column
        // exists, yields fixed text instead of "0:00".
        if (ms <= 0) return "duração desconhecida";
        long seg = ms / 1000;
        long h = seg / 3600;
        long m = (seg % 3600) / 60;
        long s = seg % 60;
        // Seconds are dropped above one hour. Example: 3725000 ms is 3725 s, so h=1 and m=2,
        // giving "1 h 02 min". Under an hour, 125000 ms gives "2:05".
        if (h > 0) return String.format(PT_BR, "%d h %02d min", h, m);
        return String.format(PT_BR, "%d:%02d", m, s);
    }

    /** Data legivel a partir de segundos unix ("dd/MM/yyyy HH:mm"). */
    public static String data(long segundos) {
        if (segundos <= 0) return "data desconhecida";
        synchronized (FORMATO_DATA) {
            return FORMATO_DATA.format(new Date(segundos * 1000L));
        }
    }
}
