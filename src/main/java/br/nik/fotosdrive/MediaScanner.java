/*
 * Queries the media store's image and video collections, converts each row to a MediaItem, and
 * returns one merged list, newest first. vasculhar runs the two queries separately, so a
 * SecurityException on one collection is recorded in the Resultado flags without losing the other.
 * The permission helpers choose names by SDK level: 34 and up adds the user-selected permission,
 * 33 uses separate image and video permissions, and older levels use external storage read access.
 */
package br.nik.fotosdrive;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Le fotos e videos do MediaStore. Calcula o caminho relativo e o bucket de
 * cada item.
 */
public class MediaScanner {

    /** Permissoes necessarias conforme a versao do Android. */
    public static String[] permissoesNecessarias() {
        // On API 34 the user may grant access to chosen items only, so the partial permission is
        // requested together with the full ones.
        if (Build.VERSION.SDK_INT >= 34) {
            return new String[]{
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO",
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
            };
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO"
            };
        }
        return new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    }

    private static boolean concedida(Context c, String perm) {
        return ContextCompat.checkSelfPermission(c, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** Acesso total a fotos E videos. */
    public static boolean temPermissaoTotal(Context c) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Full access on API 33 and above needs both media permissions. A partial grant alone
            // does not count.
            return concedida(c, "android.permission.READ_MEDIA_IMAGES")
                    && concedida(c, "android.permission.READ_MEDIA_VIDEO");
        }
        return concedida(c, "android.permission.READ_EXTERNAL_STORAGE");
    }

    /** Android 14+: acesso a itens selecionados. */
    public static boolean temPermissaoParcial(Context c) {
        return Build.VERSION.SDK_INT >= 34
                && concedida(c, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
    }

    /** True se tem pelo menos algum acesso util. */
    public static boolean temAlgumaPermissao(Context c) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Any single grant counts, so one collection may still throw a SecurityException
            // later. vasculhar records that case.
            return concedida(c, "android.permission.READ_MEDIA_IMAGES")
                    || concedida(c, "android.permission.READ_MEDIA_VIDEO")
                    || temPermissaoParcial(c);
        }
        return concedida(c, "android.permission.READ_EXTERNAL_STORAGE");
    }

    /** Resultado da varredura, com informacao de quais colecoes foram negadas. */
    public static class Resultado {
        /**
         * Images, then videos, are appended here before sorting. A denied collection adds nothing.
         */
        public final List<MediaItem> itens = new ArrayList<>();
        public boolean imagensNegadas;
        public boolean videosNegados;
    }

    public static Resultado vasculhar(Context c) {
        Resultado r = new Resultado();
        try {
            // Each collection has its own try, so a denial on images still lets videos load.
            consultar(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, r.itens);
        } catch (SecurityException e) {
            r.imagensNegadas = true;
        }
        try {
            consultar(c, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, r.itens);
        } catch (SecurityException e) {
            r.videosNegados = true;
        }
        // mais recentes primeiro
        Collections.sort(r.itens, (a, b) -> Long.compare(b.modificadoSeg, a.modificadoSeg));
        return r;
    }

    private static void consultar(Context c, Uri uri, boolean video, List<MediaItem> destino) {
        List<String> colunas = new ArrayList<>();
        colunas.add(MediaStore.MediaColumns._ID);
        colunas.add(MediaStore.MediaColumns.DISPLAY_NAME);
        colunas.add(MediaStore.MediaColumns.SIZE);
        colunas.add(MediaStore.MediaColumns.DATE_MODIFIED);
        colunas.add(MediaStore.MediaColumns.MIME_TYPE);
        colunas.add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);

        // RELATIVE_PATH exists only from API 29. Older levels read the absolute DATA path and trim
        // it below. Duration is requested only for videos.
        if (Build.VERSION.SDK_INT >= 29) {
            colunas.add(MediaStore.MediaColumns.RELATIVE_PATH);
            if (video) colunas.add(MediaStore.MediaColumns.DURATION);
        } else {
            colunas.add(MediaStore.MediaColumns.DATA); // caminho absoluto (API < 29)
            if (video) colunas.add(MediaStore.MediaColumns.DURATION);
        }
        String[] col = colunas.toArray(new String[0]);

        String ordem = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        // The merged list is re-sorted later anyway. Try-with-resources closes the cursor even if
        // reading a row throws.
        try (Cursor cur = c.getContentResolver().query(uri, col, null, null, ordem)) {
            // A null cursor adds no items.
            if (cur == null) return;

            int iId = cur.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int iNome = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int iTam = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            int iData = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int iMime = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
            // Optional columns use getColumnIndex, which returns -1 when the column is absent. A
            // missing bucket, path or duration then becomes empty or 0, while a missing required
            // column throws.
            int iBucket = cur.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
            int iRel = Build.VERSION.SDK_INT >= 29
                    ? cur.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                    : cur.getColumnIndex(MediaStore.MediaColumns.DATA);
            int iDur = video ? cur.getColumnIndex(MediaStore.MediaColumns.DURATION) : -1;

            while (cur.moveToNext()) {
                long id = cur.getLong(iId);
                String nome = cur.getString(iNome);
                String rel = iRel >= 0 ? cur.getString(iRel) : "";
                // Only on older levels is the value an absolute file path that needs conversion.
                if (Build.VERSION.SDK_INT < 29 && rel != null) {
                    rel = caminhoRelativoDeData(rel); // tira "/storage/emulated/0/" do DATA
                }
                // Null path values become empty. MediaItem defaults a null name or bucket.
                if (rel == null) rel = "";
                String bucket = iBucket >= 0 ? cur.getString(iBucket) : "";
                long tam = cur.getLong(iTam);
                long dur = iDur >= 0 ? cur.getLong(iDur) : 0L;
                long data = cur.getLong(iData);
                String mime = cur.getString(iMime);

                // Appends the row id to the collection URI, giving a content URI for this single
                // item.
                Uri item = ContentUris.withAppendedId(uri, id);
                destino.add(new MediaItem(id, nome, rel, bucket, tam, dur, data, mime, item, video));
            }
        }
    }

    /** Transforma "/storage/emulated/0/DCIM/Camera/X.jpg" em "DCIM/Camera/". */
    private static String caminhoRelativoDeData(String data) {
        String d = data.replace('\\', '/');
        int ult = d.lastIndexOf('/');
        // A path with no slash, or only a leading one such as /x.jpg, has no folder, so the result
        // is empty.
        if (ult <= 0) return "";
        String pasta = d.substring(0, ult + 1);
        // remove a parte da raiz do armazenamento, se houver
        String[] raizes = {"/storage/emulated/0/", "/sdcard/"};
        for (String raiz : raizes) {
            int i = pasta.indexOf(raiz);
            // The first matching root wins. Example: /sdcard/Pictures/a.png gives Pictures/. A
            // file directly in the root, such as /sdcard/a.png, gives an empty path.
            if (i >= 0) return pasta.substring(i + raiz.length());
        }
        // Folders under any other root keep their absolute path, with its trailing slash.
        return pasta;
    }
}
