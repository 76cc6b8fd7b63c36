/*
 * Stand-in for androidx.documentfile.provider.DocumentFile (androidx is not served here): a
 * document inside a tree uri, read and changed through DocumentsContract and the ContentResolver.
 */
package androidx.documentfile.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

public class DocumentFile {

    private final Context contexto;
    private final Uri uri;

    private DocumentFile(Context contexto, Uri uri) {
        this.contexto = contexto;
        this.uri = uri;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String id = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, id));
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return consultar(Document.COLUMN_DISPLAY_NAME);
    }

    public long length() {
        String tamanho = consultar(Document.COLUMN_SIZE);
        return tamanho != null ? Long.parseLong(tamanho) : 0;
    }

    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(consultar(Document.COLUMN_MIME_TYPE));
    }

    /** Os filhos desta pasta; vazio se o provedor nao responder. */
    public DocumentFile[] listFiles() {
        List<DocumentFile> filhos = new ArrayList<>();
        Uri uriFilhos = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        try (Cursor c = contexto.getContentResolver().query(uriFilhos,
                new String[]{Document.COLUMN_DOCUMENT_ID}, (Bundle) null, null)) {
            while (c != null && c.moveToNext()) {
                filhos.add(new DocumentFile(contexto, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
            }
        } catch (Exception e) {
            // como na biblioteca: uma falha vira lista vazia
        }
        return filhos.toArray(new DocumentFile[0]);
    }

    public DocumentFile createFile(String mimeType, String displayName) {
        try {
            Uri novo = DocumentsContract.createDocument(contexto.getContentResolver(), uri, mimeType, displayName);
            return novo != null ? new DocumentFile(contexto, novo) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(contexto.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    private String consultar(String coluna) {
        try (Cursor c = contexto.getContentResolver().query(uri, new String[]{coluna}, (Bundle) null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
