/*
 * Registers MidiaLocal as the media provider and DriveLocal as a document provider over two
 * folders, opens MainActivity and drives it by taps. Each tap first waits for the app's two
 * background executors and the main looper. It then answers what the app asked the system for
 * (permission, folder picker, trash confirmation) from the public flags, and waits again so the
 * app handles the answer. The flags can change between taps, and linhas and texto read whatever
 * the screen shows at that moment.
 */
package br.nik.fotosdrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import substitutos.DriveLocal;
import substitutos.MidiaLocal;

/**
 * A parte do Android em volta do app: registra o MediaStore e o Drive substitutos sobre duas
 * pastas, abre o MainActivity, toca botoes e responde o que o app pede ao sistema (permissao,
 * seletor de pasta, confirmacao da lixeira).
 */
public class Anfitriao {

    public final MidiaLocal midia;
    public MainActivity app;
    /**
     * These flags are read in responder at every tap, so changing one between taps affects only
     * later answers.
     */
    public boolean negarPermissao;
    public boolean cancelarPasta;
    public boolean cancelarLixeira;

    /**
     * These are the last permission and trash requests already answered. Robolectric keeps
     * returning the latest request, and the identity check in responder stops it from being
     * answered again on later taps.
     */
    private ShadowActivity.PermissionsRequest pedidoAtendido;
    private ShadowActivity.IntentSenderRequest lixeiraAtendida;

    public Anfitriao(File pastaMidia, File pastaDrive) {
        pastaMidia.mkdirs();
        pastaDrive.mkdirs();
        midia = new MidiaLocal(pastaMidia);
        registrar(midia, "media", false);
        registrar(new DriveLocal(pastaDrive), DriveLocal.AUTORIDADE, true);
        // This matches the read and write permission that registrar sets on the document provider.
        shadowOf(aplicacao()).grantPermissions("android.permission.MANAGE_DOCUMENTS");
    }

    private static Application aplicacao() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Only the document provider is exported, grants uri permissions and requires
     * MANAGE_DOCUMENTS; the media provider gets none of these. attachInfo gives the provider its
     * context and info, and runs its onCreate, before the provider is registered.
     */
    private static void registrar(ContentProvider provedor, String autoridade, boolean documentos) {
        ProviderInfo info = new ProviderInfo();
        info.authority = autoridade;
        info.exported = documentos;
        info.grantUriPermissions = documentos;
        if (documentos) {
            info.readPermission = "android.permission.MANAGE_DOCUMENTS";
            info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        }
        provedor.attachInfo(aplicacao(), info);
        ShadowContentResolver.registerProviderInternal(autoridade, provedor);
    }

    public void concederLeitura() {
        // Grants exactly what MediaScanner reports as needed; tests that skip this open the app
        // without read permission.
        shadowOf(aplicacao()).grantPermissions(MediaScanner.permissoesNecessarias());
    }

    public MainActivity abrir() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup takes the activity through create, start and resume; the wait lets the background
        // work started on opening finish before the caller reads the screen.
        esperar();
        return app;
    }

    /** Toca a view com esse id, ou o botao com esse texto no dialogo aberto. */
    public void tocar(String nome) {
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View alvo = null;
        // An open dialog is checked first, its positive button and then its negative one, by text
        // prefix; if both match, the negative one wins because it is assigned last.
        if (dialogo != null && dialogo.isShowing()) {
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button botao = dialogo.getButton(b);
                if (botao != null && botao.getText().toString().startsWith(nome)) alvo = botao;
            }
        }
        if (alvo == null) {
            // getIdentifier returns 0 when nome is not an id, and nome is then taken as the start
            // of a button text inside listaMidia, such as "Mostrar mais 5 arquivos". An id that
            // exists but is not on screen gives null and the exception below.
            int id = app.getResources().getIdentifier(nome, "id", app.getPackageName());
            alvo = id != 0 ? app.findViewById(id) : botaoDaLista(app.findViewById(R.id.listaMidia), nome);
        }
        if (alvo == null) throw new IllegalArgumentException("Nada para tocar: " + nome);
        alvo.performClick();
        // The first wait lets the click's background work record its system request, responder
        // answers it, and the second wait lets the app process that answer.
        esperar();
        responder();
        esperar();
    }

    /** Um botao desenhado pelo app dentro da lista (como "Mostrar mais 5 arquivos"). */
    private static View botaoDaLista(View v, String texto) {
        // The search is depth-first, and the first Button whose text starts with texto wins.
        if (v instanceof Button) return ((Button) v).getText().toString().startsWith(texto) ? v : null;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View achado = botaoDaLista(((ViewGroup) v).getChildAt(i), texto);
            if (achado != null) return achado;
        }
        return null;
    }

    /** Cada linha desenhada da lista: nome, detalhes e estado. */
    public List<String> linhas() {
        List<String> linhas = new ArrayList<>();
        ViewGroup lista = app.findViewById(R.id.listaMidia);
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView nome = lista.getChildAt(i).findViewById(R.id.txtNome);
            // Children without txtNome, such as a button inside the list, are skipped; a child
            // that has it is expected to have txtDetalhes and txtEstado too.
            if (nome == null) continue;
            linhas.add(nome.getText() + " | " + ((TextView) lista.getChildAt(i).findViewById(R.id.txtDetalhes)).getText()
                    + " | " + ((TextView) lista.getChildAt(i).findViewById(R.id.txtEstado)).getText());
        }
        return linhas;
    }

    /** Grava um arquivo de tamanho bytes em pasta/caminho. */
    public static File arquivo(File pasta, String caminho, int bytes) throws java.io.IOException {
        File f = new File(pasta, caminho);
        f.getParentFile().mkdirs();
        byte[] dados = new byte[bytes];
        // Each byte comes from the path's hash plus its index, so equal-sized files at different
        // paths differ and byte comparisons prove a real copy; the length is exactly bytes.
        for (int i = 0; i < bytes; i++) dados[i] = (byte) (caminho.hashCode() + i);
        java.nio.file.Files.write(f.toPath(), dados);
        return f;
    }

    public String texto(String nome) {
        return ((TextView) app.findViewById(app.getResources().getIdentifier(nome, "id", app.getPackageName())))
                .getText().toString();
    }

    /** Responde o que o app pediu ao sistema no ultimo toque. */
    private void responder() {
        ShadowActivity sombra = shadowOf(app);
        ShadowActivity.PermissionsRequest pedido = sombra.getLastRequestedPermission();
        if (pedido != null && pedido != pedidoAtendido) {
            pedidoAtendido = pedido;
            String[] permissoes = pedido.requestedPermissions;
            int[] resultados = new int[permissoes.length];
            // Every permission in the request gets the same result; on a grant they are also
            // granted to the application, so later permission checks see them.
            Arrays.fill(resultados, negarPermissao ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
            if (!negarPermissao) shadowOf(aplicacao()).grantPermissions(permissoes);
            app.onRequestPermissionsResult(pedido.requestCode, permissoes, resultados);
        }
        // getNextStartedActivityForResult takes the intent off the queue, so each folder picker is
        // answered once. A cancel returns RESULT_CANCELED with no data; otherwise it returns the
        // tree uri of DriveLocal.RAIZ with read, write and persistable grant flags.
        ShadowActivity.IntentForResult aberto = sombra.getNextStartedActivityForResult();
        if (aberto != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(aberto.intent.getAction())) {
            Intent escolha = null;
            if (!cancelarPasta) {
                escolha = new Intent().setData(DocumentsContract.buildTreeDocumentUri(DriveLocal.AUTORIDADE, DriveLocal.RAIZ));
                escolha.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }
            sombra.receiveResult(aberto.intent, cancelarPasta ? Activity.RESULT_CANCELED : Activity.RESULT_OK, escolha);
        }
        ShadowActivity.IntentSenderRequest lixeira = sombra.getLastIntentSenderRequest();
        if (lixeira != null && lixeira != lixeiraAtendida) {
            lixeiraAtendida = lixeira;
            // confirmarLixeira runs before the result is delivered, so its effect on the media
            // folder is in place when the app handles RESULT_OK.
            if (!cancelarLixeira) midia.confirmarLixeira();
            sombra.callOnActivityResult(lixeira.requestCode, cancelarLixeira ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        }
    }

    /** Espera o trabalho em segundo plano do app e roda a fila da tela (o log sai a cada 200 ms). */
    public void esperar() {
        try {
            // Six rounds let work that passes between the executors and the main thread settle.
            // Each round waits on an empty task in both executors, then moves the main looper 300
            // ms ahead, past the 200 ms log interval.
            for (int i = 0; i < 6; i++) {
                for (String campo : new String[]{"executor", "executorMiniaturas"}) {
                    // The executor fields are found by name through reflection, so renaming either
                    // field in MainActivity makes this fail with the exception wrapped below. A
                    // shut-down executor is skipped because submit would reject the task.
                    Field f = MainActivity.class.getDeclaredField(campo);
                    f.setAccessible(true);
                    ExecutorService executor = (ExecutorService) f.get(app);
                    if (!executor.isShutdown()) executor.submit(() -> { }).get();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
