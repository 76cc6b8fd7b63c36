/*
 * Stand-in for the phone's media store (no phone stands behind MediaStore here): a ContentProvider
 * under the "media" authority over a local folder that stands for the storage, whose subfolders
 * are the relative paths. It answers the image and video collections, opens their items for
 * reading, and answers MediaStore.createTrashRequest with a PendingIntent; when that confirmation
 * is answered yes, the files are moved aside into the folder's .lixeira/.
 */
package substitutos;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MidiaLocal extends ContentProvider {

    public static final String LIXEIRA = ".lixeira";
    public static final String ACAO_CONFIRMAR_LIXEIRA = "substitutos.CONFIRMAR_LIXEIRA";

    private final File pasta;
    /** Arquivos do ultimo pedido de lixeira, esperando a confirmacao. */
    private final List<File> pedidoLixeira = new ArrayList<>();

    public MidiaLocal(File pasta) {
        this.pasta = pasta;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String mime(File f) {
        String nome = f.getName();
        String ext = nome.substring(nome.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    private String caminhoRelativo(File f) {
        String pai = f.getParentFile().getAbsolutePath();
        String raiz = pasta.getAbsolutePath();
        return pai.equals(raiz) ? "" : pai.substring(raiz.length() + 1).replace('\\', '/') + "/";
    }

    private static long id(String caminhoRelativo, File f) {
        return (caminhoRelativo + f.getName()).hashCode() & 0x7fffffffL;
    }

    /** Fotos (video false) ou videos da pasta, fora da lixeira. */
    private void juntar(File dir, boolean video, List<File> saida) {
        File[] filhos = dir.listFiles();
        if (filhos == null) return;
        for (File f : filhos) {
            if (f.isDirectory()) {
                if (!f.getName().equals(LIXEIRA)) juntar(f, video, saida);
                continue;
            }
            String tipo = mime(f);
            if (tipo != null && tipo.startsWith(video ? "video/" : "image/")) saida.add(f);
        }
    }

    private boolean ehVideo(Uri uri) {
        return uri.getPathSegments().contains("video");
    }

    private File arquivo(Uri uri) throws FileNotFoundException {
        List<File> arquivos = new ArrayList<>();
        juntar(pasta, ehVideo(uri), arquivos);
        long procurado = ContentUris.parseId(uri);
        for (File f : arquivos) {
            if (id(caminhoRelativo(f), f) == procurado) return f;
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean video = ehVideo(uri);
        String permissao = video ? "android.permission.READ_MEDIA_VIDEO" : "android.permission.READ_MEDIA_IMAGES";
        if (getContext().checkCallingOrSelfPermission(permissao) != PackageManager.PERMISSION_GRANTED
                && getContext().checkCallingOrSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Sem " + permissao);
        }
        List<File> arquivos = new ArrayList<>();
        juntar(pasta, video, arquivos);
        arquivos.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File f : arquivos) {
            String rel = caminhoRelativo(f);
            MatrixCursor.RowBuilder linha = cursor.newRow();
            linha.add(MediaStore.MediaColumns._ID, id(rel, f))
                    .add(MediaStore.MediaColumns.DISPLAY_NAME, f.getName())
                    .add(MediaStore.MediaColumns.SIZE, f.length())
                    .add(MediaStore.MediaColumns.DATE_MODIFIED, f.lastModified() / 1000)
                    .add(MediaStore.MediaColumns.MIME_TYPE, mime(f))
                    .add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, rel.isEmpty() ? null : f.getParentFile().getName())
                    .add(MediaStore.MediaColumns.RELATIVE_PATH, rel)
                    .add(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            // A duracao real viria do decodificador de video, que nao existe aqui: 0 = desconhecida.
            if (video) linha.add(MediaStore.MediaColumns.DURATION, 0L);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mime(arquivo(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** MediaStore.createTrashRequest chega aqui e recebe o PendingIntent da confirmacao. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_trash_request".equals(method)) return super.call(method, arg, extras);
        ClipData uris = extras.getParcelable("clip_data");
        synchronized (pedidoLixeira) {
            pedidoLixeira.clear();
            for (int i = 0; i < uris.getItemCount(); i++) {
                try {
                    pedidoLixeira.add(arquivo(uris.getItemAt(i).getUri()));
                } catch (FileNotFoundException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
        }
        Intent confirmacao = new Intent(ACAO_CONFIRMAR_LIXEIRA);
        confirmacao.setClipData(uris);
        Bundle resultado = new Bundle();
        resultado.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirmacao,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return resultado;
    }

    /** O usuario disse "sim" na confirmacao do sistema: os arquivos vao para a lixeira. */
    public int confirmarLixeira() {
        File lixeira = new File(pasta, LIXEIRA);
        lixeira.mkdirs();
        int movidos = 0;
        synchronized (pedidoLixeira) {
            for (File f : pedidoLixeira) {
                if (f.renameTo(new File(lixeira, System.nanoTime() + "-" + f.getName()))) movidos++;
            }
            pedidoLixeira.clear();
        }
        return movidos;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
