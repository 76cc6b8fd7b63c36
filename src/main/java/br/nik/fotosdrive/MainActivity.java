package br.nik.fotosdrive;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * carrying a different code.
     */
    private static final int PEDIDO_PERMISSAO = 10;
    /**
     * Maximum rows added per drawing pass. With 150 visible items, the first draw shows 60, one
     * "show more" tap reaches 120, and a second reaches 150.
     */
    private static final int ITENS_POR_PAGINA = 60;
    /**
     * Edge of the square Size asked of loadThumbnail, in pixels.
     */
    private static final int MINIATURA_PX = 112;

    /**
     * The filter codes are also indexes into botoesFiltro, so they must stay the contiguous values
     * 0..4 that fit its length of 5.
     */
    private static final int FILTRO_TODOS = 0;
    private static final int FILTRO_SCREENSHOTS = 1;
    private static final int FILTRO_CAMERA = 2;
    private static final int FILTRO_IMAGENS = 3;
    private static final int FILTRO_VIDEOS = 4;

    /**
     * A single worker thread, so scan, checks, upload and trash checks never run at the same time;
     * `ocupado` also stops the UI from queuing a second job.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A separate two-thread pool for thumbnails and for reading the destination folder name, so
     * these small reads do not wait behind a long upload on `executor`.
     */
    private final ExecutorService executorMiniaturas = Executors.newFixedThreadPool(2);
    private final List<MediaItem> todos = new ArrayList<>();
    private final List<MediaItem> visiveis = new ArrayList<>();

    /**
     * Capacity is in kilobytes because sizeOf below returns KB: 12 * 1024 = 12288 KB, about 12 MB
     * of bitmaps.
     */
    private final LruCache<String, Bitmap> cacheMiniaturas = new LruCache<String, Bitmap>(12 * 1024) {
        @Override
        protected int sizeOf(String chave, Bitmap bitmap) {
            // A 112×112 bitmap at 4 bytes per pixel is 50176 bytes, which counts as 49 here. About
            // 250 such thumbnails fit before the least recently used are evicted.
            return bitmap.getByteCount() / 1024;
        }
    };
    /**
     * Keys of thumbnails being loaded right now. It is synchronized because the UI thread adds
     * keys and pool threads remove them.
     */
    private final Set<String> miniaturasEmCurso = Collections.synchronizedSet(new HashSet<>());

    private Prefs prefs;
    private LicenseManager licenca;
    /**
     * Current FILTRO_ code; compared in tocarFiltro's posted Runnable to drop stale filter taps.
     */
    private int filtroAtual = FILTRO_TODOS;
    /**
     * True while a background job runs. Only definirOcupado changes it, and that also relabels the
     * buttons and enables or disables them.
     */
    private boolean ocupado;

    private List<MediaItem> aguardandoLixeira = new ArrayList<>();

    // Para a tela continuar rápida com milhares de arquivos, desenhamos bem
    // aos poucos. Seleção é guardada no MediaItem (válida entre filtros); os
    // contadores são incrementais e recalculáveis de uma varredura só.
    private LinearLayout listaMidiaContainer;
    /**
     * The checkbox and status views of the drawn rows. Entry i belongs to visiveis.get(i) for
     * every i below `desenhados`, because rows are always drawn from index 0 in order.
     */
    private final List<CheckBox> caixasDesenhadas = new ArrayList<>();
    private final List<TextView> estadosDesenhados = new ArrayList<>();
    /**
     * Number of rows of `visiveis` drawn so far; the next batch starts at this index.
     */
    private int desenhados;
    /**
     * The current "show more" footer, or null when every row is drawn. atualizarRodapeLista keeps
     * it as the last child of the list.
     */
    private View rodapeLista;
    /**
     * Bumped on every full redraw. Queued thumbnail tasks compare it with the value they captured
     * and skip the load if the list was redrawn.
     */
    private int geracaoLista;
    /**
     * Raised while code sets checkboxes itself, so the change listener does not count those
     * changes again on top of the full recount that follows.
     */
    private boolean atualizandoCaixas;
    /** Seleção em todos os arquivos; bytes somados por MediaItem.tamanho. */
    private int qtdSelecionados;
    /**
     * Sum of tamanho over the selected items, with negative sizes counted as 0.
     */
    private long bytesSelecionados;
    /** Quantos dos arquivos visíveis já têm cópia conferida no Drive. */
    private int qtdConferidosFiltro;

    private TextView txtTeste;
    private View secaoDesbloqueio;
    private TextView txtCodigoAparelho;
    private EditText edtChave;
    private TextView txtPermissao;
    private TextView txtDestino;
    private TextView txtResumo;
    private TextView txtLog;
    private TextView txtFiltro;
    private TextView txtVazio;
    private Button btnPermissao;
    private Button btnEnviar;
    private Button btnLixeira;
    private Button btnAtualizar;
    private Button btnConferir;
    private ProgressBar progresso;

    /** Mensagens de log agrupadas em um único Runnable por janela de ~200 ms. */
    private final Handler handlerLog = new Handler(Looper.getMainLooper());
    /**
     * Messages not yet shown. `logAgendado` is true while a flush is posted, so at most one flush
     * waits at a time.
     */
    private final StringBuilder filaLog = new StringBuilder();
    private boolean logAgendado;

    /**
     * Indexed by the FILTRO_ constants; filled in onCreate.
     */
    private final Button[] botoesFiltro = new Button[5];
    /**
     * Buttons whose enabled state and label follow `ocupado`. Their layout labels are stored in
     * textosOriginais so definirOcupado can put them back.
     */
    private final List<Button> botoesAcao = new ArrayList<>();
    private final Map<Button, String> textosOriginais = new HashMap<>();

    /**
     * Result of the folder picker opened by abrirSeletorDePasta.
     */
    private final ActivityResultLauncher<Intent> escolherPasta = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            resultado -> {
                // Cancelled, or no tree uri returned: nothing is saved and the previous
                // destination stays.
                if (resultado.getResultCode() != RESULT_OK
                        || resultado.getData() == null
                        || resultado.getData().getData() == null) {
                    log("Escolha de pasta cancelada.");
                    return;
                }

                Uri uri = resultado.getData().getData();
                // Keeps only the read and write bits of the returned flags, since those are the
                // modes takePersistableUriPermission accepts.
                int permissao = resultado.getData().getFlags() & (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    // Persisting the grant keeps the folder usable after a restart. If this fails
                    // the uri is still saved, only with the warning logged.
                    getContentResolver().takePersistableUriPermission(uri, permissao);
                } catch (SecurityException e) {
                    log("Aviso: o Android não deixou guardar a permissão da pasta; pode ser preciso escolhê-la de novo depois.");
                }

                // Once the uri is saved, mostrarDestino can read the folder name. A rescan then
                // finds a destination and chains into conferirEmSegundoPlano.
                prefs.salvarDestino(uri);
                mostrarDestino();
                log("Pasta de destino escolhida. Conferindo o nome dela…");

                if (MediaScanner.temAlgumaPermissao(this)) {
                    procurarMidia();
                }
            });

    // Dois estágios para o Android: o app pede, o SISTEMA confirma. Enquanto
    // ele não disser "sim", nada é movido.
    private final ActivityResultLauncher<IntentSenderRequest> confirmarLixeira = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            resultado -> {
                if (resultado.getResultCode() == RESULT_OK) {
                    int movidos = aguardandoLixeira.size();
                    todos.removeAll(aguardandoLixeira);
                    log(movidos + " arquivo(s) movido(s) para a lixeira do Android. Eles ficam recuperáveis por um tempo na lixeira e a cópia no Drive permanece.");
                    Toast.makeText(this, "Movidos para a lixeira.", Toast.LENGTH_LONG).show();
                } else {
                    log("Você cancelou a confirmação do Android. Nada foi movido para a lixeira.");
                }
                // Both branches reset the pending list. aplicarFiltro rebuilds `visiveis`, redraws
                // and recounts, so removed items disappear from rows and totals.
                aguardandoLixeira = new ArrayList<>();
                aplicarFiltro();
            });

    /**
     * Finds the views, wires the listeners, stores the original button labels and shows licence,
     * permission and destination state. Then it scans right away if any media permission is
     * already granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = new Prefs(this);
        licenca = new LicenseManager(this);
        // Runs before mostrarTeste so the trial state read there is already set up.
        licenca.garantirInicioDoTeste();

        View raiz = findViewById(android.R.id.content);
        listaMidiaContainer = findViewById(R.id.listaMidia);
        txtTeste = raiz.findViewById(R.id.txtTeste);
        secaoDesbloqueio = raiz.findViewById(R.id.secaoDesbloqueio);
        txtCodigoAparelho = raiz.findViewById(R.id.txtCodigoAparelho);
        edtChave = raiz.findViewById(R.id.edtChave);
        txtPermissao = raiz.findViewById(R.id.txtPermissao);
        txtDestino = raiz.findViewById(R.id.txtDestino);
        txtResumo = raiz.findViewById(R.id.txtResumo);
        txtFiltro = raiz.findViewById(R.id.txtFiltro);
        txtVazio = raiz.findViewById(R.id.txtVazio);
        txtLog = raiz.findViewById(R.id.txtLog);
        btnPermissao = raiz.findViewById(R.id.btnPermissao);
        btnEnviar = raiz.findViewById(R.id.btnEnviar);
        btnLixeira = raiz.findViewById(R.id.btnLixeira);
        btnAtualizar = raiz.findViewById(R.id.btnAtualizar);
        btnConferir = raiz.findViewById(R.id.btnConferir);
        progresso = raiz.findViewById(R.id.progresso);

        botoesFiltro[FILTRO_TODOS] = raiz.findViewById(R.id.filtroTodos);
        botoesFiltro[FILTRO_SCREENSHOTS] = raiz.findViewById(R.id.filtroScreenshots);
        botoesFiltro[FILTRO_CAMERA] = raiz.findViewById(R.id.filtroCamera);
        botoesFiltro[FILTRO_IMAGENS] = raiz.findViewById(R.id.filtroImagens);
        botoesFiltro[FILTRO_VIDEOS] = raiz.findViewById(R.id.filtroVideos);
        // Each listener captures its own copy `filtro`, so button i always switches to filter i.
        for (int i = 0; i < botoesFiltro.length; i++) {
            final int filtro = i;
            botoesFiltro[i].setOnClickListener(v -> tocarFiltro(filtro));
        }

        Button btnDestino = raiz.findViewById(R.id.btnDestino);
        Button btnSelecionarEnviados = raiz.findViewById(R.id.btnSelecionarEnviados);
        Button btnSelecionarTodos = raiz.findViewById(R.id.btnSelecionarTodos);
        Button btnLimparSelecao = raiz.findViewById(R.id.btnLimparSelecao);
        Button btnDesbloquear = raiz.findViewById(R.id.btnDesbloquear);

        btnDesbloquear.setOnClickListener(v -> desbloquear());
        btnPermissao.setOnClickListener(v -> pedirPermissao());
        btnDestino.setOnClickListener(v -> abrirSeletorDePasta());
        btnAtualizar.setOnClickListener(v -> procurarMidia());
        btnConferir.setOnClickListener(v -> conferirEnviados());

        // Selecionar os já enviados só tem sentido depois de conferir: marca
        // SÓ os que têm a cópia confirmada no Drive.
        btnSelecionarEnviados.setOnClickListener(v -> {
            // Overwrites the selection of every visible item: items without a checked copy become
            // unselected. Items hidden by the current filter keep their previous state.
            int total = 0;
            for (MediaItem item : visiveis) {
                item.selecionado = item.confirmadoNoDestino;
                if (item.selecionado) {
                    total++;
                }
            }
            // Checkboxes are synced silently and the counters rebuilt from scratch, because the
            // per-row listener is muted during the bulk change.
            sincronizarCaixasDesenhadas();
            recalcularContadores();
            atualizarResumoSelecao();
            log(total == 0
                    ? "Nenhum arquivo com cópia conferida neste filtro. Toque em \"Conferir já enviados no Drive\" primeiro."
                    : "Selecionados " + total + " arquivo(s) já enviado(s) e conferido(s). Agora toque em \"Mover enviados para a lixeira\".");
        });

        btnSelecionarTodos.setOnClickListener(v -> {
            // Trabalha pela lista INTEIRA (visiveis), não só pelo que está
            // desenhado: um arquivo fora da página atual também precisa
            // ser incluído, como avisado no rodapé.
            for (MediaItem item : visiveis) {
                // Selects every item in `visiveis`, including rows beyond the drawn pages, whose
                // checkboxes are set when they are drawn.
                item.selecionado = true;
            }
            sincronizarCaixasDesenhadas();
            recalcularContadores();
            atualizarResumoSelecao();
            log("Selecionados todos os " + visiveis.size() + " arquivo(s) do filtro atual.");
        });

        btnLimparSelecao.setOnClickListener(v -> {
            for (MediaItem item : todos) {
                item.selecionado = false;
            }
            sincronizarCaixasDesenhadas();
            recalcularContadores();
            atualizarResumoSelecao();
            log("Seleção limpa.");
        });

        btnEnviar.setOnClickListener(v -> enviarSelecionados());
        btnLixeira.setOnClickListener(v -> prepararLixeira());

        // Guarda os textos originais para restaurá-los quando o app deixa de
        // estar ocupado.
        botoesAcao.add(btnAtualizar);
        botoesAcao.add(btnPermissao);
        botoesAcao.add(btnDestino);
        botoesAcao.add(btnConferir);
        botoesAcao.add(btnSelecionarEnviados);
        botoesAcao.add(btnSelecionarTodos);
        botoesAcao.add(btnLimparSelecao);
        botoesAcao.add(btnEnviar);
        botoesAcao.add(btnLixeira);
        for (Button botao : botoesAcao) {
            // Read here, right after inflation, so the stored labels are the layout's texts and
            // not a busy label.
            textosOriginais.put(botao, botao.getText().toString());
        }

        mostrarTeste();
        mostrarPermissao();
        mostrarDestino();
        aplicarFiltro();

        // Scans at start only when some media permission is already granted; otherwise it only
        // tells the user to grant it.
        if (MediaScanner.temAlgumaPermissao(this)) {
            procurarMidia();
        } else {
            log("Para começar, toque em \"Permitir leitura de fotos e vídeos\". O app só lê os arquivos para mostrá-los e copiá-los para a pasta que você escolher.");
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending log flush so it does not run after destroy. shutdownNow interrupts the
        // running and queued background tasks.
        handlerLog.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        executorMiniaturas.shutdownNow();
        super.onDestroy();
    }

    /** Marca o botão ocupado com {@code texto} (ou restaura o original). */
    private void definirOcupado(boolean valor, Button botaoAtivo, String texto) {
        // Busy: only botaoAtivo shows `texto`, the others keep their layout label. Idle: every
        // button gets its original label back. For example, (true, btnConferir, "Conferindo…")
        // relabels only btnConferir.
        ocupado = valor;
        for (Button botao : botoesAcao) {
            botao.setText(valor && botao == botaoAtivo && texto != null ? texto : textosOriginais.get(botao));
        }
        atualizarBotoes();
    }

    private void atualizarBotoes() {
        // Send and trash need both a free screen and licenca.podeEnviar(); every other action
        // button and the filter buttons need only a free screen.
        boolean livre = !ocupado;
        boolean podeAcoes = livre && licenca.podeEnviar();
        for (Button botao : botoesAcao) {
            botao.setEnabled(botao == btnEnviar || botao == btnLixeira ? podeAcoes : livre);
        }
        for (Button botao : botoesFiltro) {
            botao.setEnabled(livre);
        }
    }

    private void tocarFiltro(int novoFiltro) {
        // Ignored while busy, and when the same filter is tapped again, which would only redraw
        // the same list.
        if (ocupado || novoFiltro == filtroAtual) {
            return;
        }
        filtroAtual = novoFiltro;
        destacarFiltro();

        // Mostra já o aviso de carregamento e só no próximo ciclo da tela
        // monta a lista. Se o usuário tocar outro filtro nesse intervalo, o
        // mais recente manda e aplicarFiltro nunca roda para um filtro que
        // já foi trocado.
        if (txtFiltro != null) {
            txtFiltro.setText("Filtro atual: " + nomeFiltro() + ". Carregando lista…");
        }
        // Runs after the current pass of the main loop, so the "loading" text is drawn first. If
        // another filter was tapped meanwhile, filtroAtual no longer matches and this Runnable
        // does nothing.
        listaMidiaContainer.post(() -> {
            if (filtroAtual == novoFiltro) {
                aplicarFiltro();
            }
        });
    }

    private void destacarFiltro() {
        for (int i = 0; i < botoesFiltro.length; i++) {
            // The chosen filter is fully opaque and the others are dimmed to 55%.
            botoesFiltro[i].setAlpha(i == filtroAtual ? 1.0f : 0.55f);
        }
    }

    private boolean passaNoFiltro(MediaItem item) {
        switch (filtroAtual) {
            case FILTRO_SCREENSHOTS:
                return item.ehScreenshot();
            case FILTRO_CAMERA:
                return item.ehCamera();
            case FILTRO_IMAGENS:
                return !item.video;
            case FILTRO_VIDEOS:
                return item.video;
            case FILTRO_TODOS:
            default:
                return true;
        }
    }

    private String nomeFiltro() {
        switch (filtroAtual) {
            case FILTRO_SCREENSHOTS:
                return "Screenshots";
            case FILTRO_CAMERA:
                return "Câmera";
            case FILTRO_IMAGENS:
                return "Imagens";
            case FILTRO_VIDEOS:
                return "Vídeos";
            case FILTRO_TODOS:
            default:
                return "Todos";
        }
    }

    /** Recalcula a lista visível. A seleção é preservada pelos próprios itens. */
    private void aplicarFiltro() {
        visiveis.clear();
        for (MediaItem item : todos) {
            if (passaNoFiltro(item)) {
                visiveis.add(item);
            }
        }

        // Order matters: the redraw resets drawn rows, mostrarFiltro reads the new `visiveis`, and
        // the summary reads the counters recalculated just before it.
        destacarFiltro();
        redesenharLista();
        mostrarFiltro();
        recalcularContadores();
        atualizarResumoSelecao();
    }

    private void mostrarFiltro() {
        if (txtFiltro == null) {
            return;
        }

        txtFiltro.setText("Filtro atual: " + nomeFiltro()
                + ". Screenshots = capturas de tela; Câmera = fotos e vídeos da câmera; Imagens = só fotos; Vídeos = só vídeos; Todos = tudo isso junto.");

        if (txtVazio != null) {
            if (visiveis.isEmpty()) {
                String mensagem = todos.isEmpty()
                        ? "Nenhum arquivo na lista ainda. Toque em \"Procurar fotos e vídeos\" e confira a permissão de fotos e vídeos."
                        : "Nenhum arquivo neste filtro (" + nomeFiltro() + "). Toque em outro filtro, por exemplo Todos, ou em \"Procurar fotos e vídeos\".";
                txtVazio.setText(mensagem);
                txtVazio.setVisibility(View.VISIBLE);
            } else {
                txtVazio.setVisibility(View.GONE);
            }
        }
    }

    // ---------------------------------------------------------------- lista / linhas

    /**
     * Desenha a lista do filtro atual em lotes, para a tela abrir rapidamente
     * mesmo com milhares de arquivos.
     */
    private void redesenharLista() {
        if (listaMidiaContainer == null) {
            return;
        }
        // Miniaturas ainda na fila de um desenho anterior são descartadas.
        geracaoLista++;
        // Removing all views also drops the old footer, so rodapeLista is reset to match.
        listaMidiaContainer.removeAllViews();
        caixasDesenhadas.clear();
        estadosDesenhados.clear();
        rodapeLista = null;
        desenhados = 0;
        desenharProximaPagina();
    }

    private void desenharProximaPagina() {
        // With 130 visible and 120 drawn, fim = min(130, 180) = 130 and only 10 rows are added;
        // with 0 drawn it is min(130, 60) = 60.
        int fim = Math.min(visiveis.size(), desenhados + ITENS_POR_PAGINA);
        for (int i = desenhados; i < fim; i++) {
            MediaItem item = visiveis.get(i);

            // Inflated with attachToRoot false so the row can be filled in before addView puts it
            // in the list.
            View linha = getLayoutInflater().inflate(R.layout.item_media, listaMidiaContainer, false);
            // Tocar em qualquer lugar da linha alterna a caixa.
            CheckBox chkMidia = linha.findViewById(R.id.chkMidia);
            ImageView imgMiniatura = linha.findViewById(R.id.imgMiniatura);
            TextView txtNome = linha.findViewById(R.id.txtNome);
            TextView txtDetalhes = linha.findViewById(R.id.txtDetalhes);
            TextView txtEstado = linha.findViewById(R.id.txtEstado);

            txtNome.setText((item.video ? "🎬 " : "🖼️ ") + item.nome);
            StringBuilder detalhes = new StringBuilder()
                    .append(Format.data(item.modificadoSeg))
                    .append(" · ")
                    .append(Format.tamanho(item.tamanho));
            if (item.video) {
                detalhes.append(" · ").append(Format.duracao(item.duracaoMs));
            }
            detalhes.append("\nPasta: ")
                    .append(item.caminhoRelativo.isEmpty() ? "(raiz)" : item.caminhoRelativo);
            txtDetalhes.setText(detalhes.toString());
            txtEstado.setText(textoEstado(item));

            // The checkbox gets the stored selection before its listener is attached, so redrawing
            // a row never changes the counters.
            atualizandoCaixas = true;
            chkMidia.setChecked(item.selecionado);
            atualizandoCaixas = false;
            // Keeps the counters up to date one item at a time. Checking a 2 MB item adds 1 and
            // 2097152 bytes, and unchecking subtracts the same, so the totals match a full recount
            // without one.
            chkMidia.setOnCheckedChangeListener((botao, marcado) -> {
                if (atualizandoCaixas) {
                    return;
                }
                item.selecionado = marcado;
                qtdSelecionados += marcado ? 1 : -1;
                bytesSelecionados += (marcado ? 1 : -1) * Math.max(0, item.tamanho);
                atualizarResumoSelecao();
            });
            // Tapping the row flips the checkbox, which goes through the listener above like a
            // direct tap.
            linha.setOnClickListener(v -> chkMidia.setChecked(!chkMidia.isChecked()));

            // Must run before addView only in the sense that the placeholder or cached bitmap is
            // set first; the real thumbnail may arrive later.
            carregarMiniatura(imgMiniatura, item);
            listaMidiaContainer.addView(linha);
            caixasDesenhadas.add(chkMidia);
            estadosDesenhados.add(txtEstado);
        }

        // Advanced after the loop; the footer then shows the new count or disappears when every
        // row is drawn.
        desenhados = fim;
        atualizarRodapeLista();
    }

    private String textoEstado(MediaItem item) {
        // A checked copy in the destination takes priority over the local "sent" record.
        if (item.confirmadoNoDestino) {
            return "✓ Já enviado — cópia conferida no Drive (pode selecionar para a lixeira)";
        }
        if (item.jaEnviado) {
            return "✓ Já enviado (toque em Conferir já enviados no Drive)";
        }
        return "Ainda não enviado";
    }

    /** Atualiza o texto de estado das linhas já desenhadas. */
    private void atualizarEstadosDesenhados() {
        // Relies on row i showing visiveis.get(i); the min guards against the two lists having
        // different lengths.
        int n = Math.min(desenhados, estadosDesenhados.size());
        for (int i = 0; i < n; i++) {
            estadosDesenhados.get(i).setText(textoEstado(visiveis.get(i)));
        }
    }

    /** Reaplica no CheckBox toda a seleção nova numa única passada silenciosa. */
    private void sincronizarCaixasDesenhadas() {
        // One silent pass over the drawn rows. The caller must recount afterwards, because the
        // muted listener does not update the counters.
        atualizandoCaixas = true;
        int n = Math.min(desenhados, caixasDesenhadas.size());
        for (int i = 0; i < n; i++) {
            caixasDesenhadas.get(i).setChecked(visiveis.get(i).selecionado);
        }
        atualizandoCaixas = false;
    }

    /** Avisa que a lista está resumida e oferece carregar o resto do filtro. */
    private void atualizarRodapeLista() {
        // During a batch the new rows are appended after the old footer. So it is removed here and
        // a fresh one appended last, which keeps it at the bottom.
        if (rodapeLista != null) {
            listaMidiaContainer.removeView(rodapeLista);
            rodapeLista = null;
        }
        // No footer once every visible item is drawn.
        if (desenhados >= visiveis.size()) {
            return;
        }

        LinearLayout rodape = new LinearLayout(this);
        rodape.setOrientation(LinearLayout.VERTICAL);
        // Padding in raw pixels, not dp.
        rodape.setPadding(48, 24, 48, 24);

        TextView aviso = new TextView(this);
        aviso.setText("Mostrando " + desenhados + " de " + visiveis.size()
                + " arquivos deste filtro, para a tela ficar rápida. Toque em \"Mostrar mais\" para ver os próximos. "
                + "Selecionar todos, selecionar já enviados, enviar e a lixeira valem para o filtro inteiro ("
                + visiveis.size() + " arquivos), mesmo os que ainda não apareceram na tela.");
        aviso.setTextSize(14f);
        rodape.addView(aviso);

        Button botaoMais = new Button(this);
        // Announces the size of the next batch: with 130 visible and 60 drawn it says 60, and with
        // 120 drawn it says 10.
        botaoMais.setText("Mostrar mais " + Math.min(ITENS_POR_PAGINA, visiveis.size() - desenhados) + " arquivos");
        botaoMais.setTextSize(16f);
        // 56 dp converted to pixels by screen density; at density 2.75 that is 154 px.
        botaoMais.setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
        botaoMais.setOnClickListener(v -> {
            // Disabled on the first tap so a quick second tap cannot queue a second batch before
            // this footer is replaced.
            botaoMais.setEnabled(false);
            botaoMais.setText("Mostrando…");
            // Deixa o "mostrando…" chegar à tela antes de desenhar o lote.
            listaMidiaContainer.post(this::desenharProximaPagina);
        });
        rodape.addView(botaoMais);

        rodapeLista = rodape;
        listaMidiaContainer.addView(rodape);
    }

    private List<MediaItem> selecionados() {
        List<MediaItem> lista = new ArrayList<>();
        for (MediaItem item : todos) {
            if (item.selecionado) {
                lista.add(item);
            }
        }
        return lista;
    }

    /**
     * Recalcula numa varredura só os contadores da seleção e quantos do
     * filtro atual têm cópia conferida.
     */
    private void recalcularContadores() {
        qtdSelecionados = 0;
        bytesSelecionados = 0;
        for (MediaItem item : todos) {
            if (item.selecionado) {
                qtdSelecionados++;
                bytesSelecionados += Math.max(0, item.tamanho);
            }
        }
        // The checked-copy count covers only `visiveis`, so it changes with the filter.
        qtdConferidosFiltro = 0;
        for (MediaItem item : visiveis) {
            if (item.confirmadoNoDestino) {
                qtdConferidosFiltro++;
            }
        }
    }

    private void atualizarResumoSelecao() {
        // Reads the counters, so the caller must have recounted or updated them first.
        txtResumo.setText("Filtro " + nomeFiltro()
                + ": " + visiveis.size() + " arquivo(s)"
                + " · " + qtdConferidosFiltro + " já enviado(s) e conferido(s)"
                + " · Selecionados: " + qtdSelecionados
                + " (" + Format.tamanho(bytesSelecionados) + ")");
    }

    // ---------------------------------------------------------------- miniaturas

    private void carregarMiniatura(ImageView imagem, MediaItem item) {
        // The uri string is both the cache key and the ImageView tag; the tag lets a late result
        // check that the view still shows this item.
        String chave = item.uri.toString();
        imagem.setTag(chave);

        Bitmap recente = cacheMiniaturas.get(chave);
        if (recente != null) {
            imagem.setImageBitmap(recente);
            return;
        }
        // Placeholder first, so a row never shows an empty image while its thumbnail loads.
        imagem.setImageResource(R.drawable.ic_placeholder);

        // Below Android 10 only the placeholder is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return; // loadThumbnail só existe a partir do Android 10
        }
        // A second row asking for the same key keeps its placeholder, since the running task sets
        // only the first row's ImageView; once the key is cached, a redraw uses it.
        if (!miniaturasEmCurso.add(chave)) {
            return; // outra linha já pediu a mesma miniatura
        }
        // Generation at request time, checked again when the task leaves the queue.
        int geracao = geracaoLista;
        executorMiniaturas.execute(() -> {
            try {
                if (geracao != geracaoLista) {
                    return; // a lista foi redesenhada enquanto esperava na fila
                }
                Bitmap miniatura = getContentResolver().loadThumbnail(
                        item.uri, new Size(MINIATURA_PX, MINIATURA_PX), null);
                if (miniatura != null) {
                    // Cached even if the row is gone, so the next redraw of this item gets it at
                    // once.
                    cacheMiniaturas.put(chave, miniatura);
                    runOnUiThread(() -> {
                        // Sets the bitmap only if the view's tag is still this key.
                        if (chave.equals(imagem.getTag())) {
                            imagem.setImageBitmap(miniatura);
                        }
                    });
                }
            } catch (Exception ignorado) {
                // mantém o ícone de placeholder
            } finally {
                // Runs on success, on a null bitmap, when the task is stale and on an exception,
                // so a later draw can always ask again.
                miniaturasEmCurso.remove(chave);
            }
        });
    }

    // ---------------------------------------------------------------- permissão

    private void mostrarPermissao() {
        // Checked from full access down to none; the first match picks the text and whether the
        // permission button is shown.
        if (MediaScanner.temPermissaoTotal(this)) {
            txtPermissao.setText("Permissão para ler fotos e vídeos: concedida ✓");
            btnPermissao.setVisibility(View.GONE);
        } else if (MediaScanner.temPermissaoParcial(this)) {
            // Acesso parcial: o app só enxerga os arquivos que o usuário liberou.
            txtPermissao.setText("Permissão parcial: o app só enxerga as fotos e vídeos que você selecionou para ele. Para ver tudo, toque no botão abaixo e permita o acesso a todas as fotos e vídeos.");
            btnPermissao.setVisibility(View.VISIBLE);
        } else if (MediaScanner.temAlgumaPermissao(this)) {
            // Só uma parte da mídia foi liberada.
            txtPermissao.setText("Permissão concedida só para parte da mídia. Toque no botão abaixo para permitir fotos e vídeos.");
            btnPermissao.setVisibility(View.VISIBLE);
        } else {
            txtPermissao.setText("Permissão para ler fotos e vídeos: ainda não concedida. Sem ela o app não consegue procurar os arquivos. Ela serve só para listar e copiar o que você selecionar.");
            btnPermissao.setVisibility(View.VISIBLE);
        }
    }

    private void pedirPermissao() {
        // The result comes back in onRequestPermissionsResult with PEDIDO_PERMISSAO.
        ActivityCompat.requestPermissions(this, MediaScanner.permissoesNecessarias(), PEDIDO_PERMISSAO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PEDIDO_PERMISSAO) {
            return;
        }

        mostrarPermissao();
        // Any granted permission, even partial, is enough to scan whatever the system exposes.
        if (MediaScanner.temAlgumaPermissao(this)) {
            log(MediaScanner.temPermissaoTotal(this)
                    ? "Permissão concedida. Procurando fotos e vídeos…"
                    : "Permissão parcial concedida. Vou mostrar só o que o Android liberou para o app.");
            procurarMidia();
        } else {
            log("Permissão negada. Sem ela não dá para procurar fotos e vídeos. Você pode permitir depois em Configurações > Aplicativos > Fotos para o Drive > Permissões.");
            Toast.makeText(this, "Sem permissão para ler fotos e vídeos.", Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------- destino

    private void abrirSeletorDePasta() {
        // Opens the system tree picker. The grant flags ask for read, write and persistable access
        // to the chosen folder.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        log("No seletor, abra o Google Drive, entre na pasta \"Fotos e Screenshots\" (crie a pasta antes no app do Drive, se ainda não existir) e toque em \"Usar esta pasta\" / \"Permitir\".");
        try {
            // launch can throw when no activity handles the intent; that case is only logged.
            escolherPasta.launch(intent);
        } catch (Exception e) {
            log("Erro: não consegui abrir o seletor de pastas do Android.");
        }
    }

    private void mostrarDestino() {
        Uri destino = prefs.destinoUri();
        if (destino == null) {
            txtDestino.setText("Pasta de destino no Drive: nenhuma escolhida ainda. Escolha a pasta \"Fotos e Screenshots\" no Google Drive.");
            return;
        }

        txtDestino.setText("Pasta de destino no Drive: escolhida ✓ (lendo o nome…)");
        // DocumentFile.getName queries the provider, so the name is read on the pool; on failure
        // or a null name the generic text stays.
        executorMiniaturas.execute(() -> {
            String nome = "pasta escolhida";
            try {
                DocumentFile raiz = DocumentFile.fromTreeUri(this, destino);
                if (raiz != null && raiz.getName() != null) {
                    nome = raiz.getName();
                }
            } catch (Exception ignorado) {
                // mantém o texto genérico
            }
            String nomeFinal = nome;
            runOnUiThread(() -> {
                // Shows the name only if the saved uri is still this one, so a slow read cannot
                // overwrite the name of a folder picked later.
                if (destino.equals(prefs.destinoUri())) { // não sobrescreve uma troca de pasta
                    txtDestino.setText("Pasta de destino no Drive: " + nomeFinal);
                }
            });
        });
    }

    // ---------------------------------------------------------------- varredura

    private void procurarMidia() {
        // A second scan is ignored while any job runs.
        if (ocupado) {
            return;
        }
        if (!MediaScanner.temAlgumaPermissao(this)) {
            mostrarPermissao();
            log("Falta a permissão para ler fotos e vídeos.");
            return;
        }

        definirOcupado(true, btnAtualizar, "🔍 Procurando fotos e vídeos…");
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);

        executor.execute(() -> {
            MediaScanner.Resultado resultado;
            String erro;
            try {
                // Runs on `executor`; MediaScanner and SentStore are used off the UI thread.
                resultado = MediaScanner.vasculhar(this);

                // Marca os itens já enviados pelo registro local.
                SentStore enviados = new SentStore(this);
                for (MediaItem item : resultado.itens) {
                    item.jaEnviado = enviados.jaEnviado(item);
                }
                erro = null;
            } catch (Exception e) {
                // On failure the result is an empty Resultado, so the list is cleared below rather
                // than keeping the old items.
                resultado = new MediaScanner.Resultado();
                erro = "Erro ao procurar fotos e vídeos: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage());
            }

            MediaScanner.Resultado res = resultado;
            String msgErro = erro;
            runOnUiThread(() -> {
                todos.clear();
                todos.addAll(res.itens);
                // Applied before the error branch, so the list reflects this scan either way.
                aplicarFiltro();

                if (msgErro != null) {
                    // On error the busy state ends here, because no chained check follows.
                    definirOcupado(false, null, null);
                    progresso.setVisibility(View.GONE);
                    log(msgErro);
                    return;
                }

                // Counts are taken from this scan's result: imagens plus videos equals the items
                // found, and `ainda` counts those not in the local record.
                long imagens = 0;
                long videos = 0;
                long ainda = 0;
                for (MediaItem item : res.itens) {
                    if (item.video) {
                        videos++;
                    } else {
                        imagens++;
                    }
                    if (!item.jaEnviado) {
                        ainda++;
                    }
                }

                log("Procura concluída: " + imagens + " imagem(ns) e " + videos + " vídeo(s), "
                        + ainda + " ainda não enviado(s). Use os filtros para escolher o que enviar ou apagar do celular.");
                if (res.imagensNegadas || res.videosNegados) {
                    log("Aviso: parte da mídia não foi liberada pela permissão. Confira a permissão de fotos e vídeos.");
                }

                // Com a pasta de destino escolhida, confere em segundo plano
                // quais arquivos já estão no Drive.
                if (prefs.destinoUri() != null && !todos.isEmpty()) {
                    conferirEmSegundoPlano();
                } else {
                    definirOcupado(false, null, null);
                    progresso.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Conferência automática depois da procura. Uma falha só gera um aviso
     * curto; o botão "Conferir já enviados no Drive" mostra o motivo.
     */
    private void conferirEmSegundoPlano() {
        definirOcupado(true, btnConferir, "Conferindo já enviados no Drive…");
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);
        log("Conferindo no Drive quais já foram enviados… você já pode rolar a lista e marcar arquivos.");
        List<MediaItem> copia = new ArrayList<>(todos);
        executor.execute(() -> {
            // -1 marks failure. On success it becomes the size of the list verificarConfirmados
            // returns.
            int conferidos = -1;
            try {
                conferidos = UploadEngine.verificarConfirmados(this, copia).size();
            } catch (Exception ignorado) {
                // O usuário pode conferir de novo pelo botão, com a
                // mensagem de erro completa.
            }
            final int feito = conferidos;
            runOnUiThread(() -> {
                definirOcupado(false, null, null);
                progresso.setVisibility(View.GONE);
                // These refreshes re-read the items after the check, so the ✓ texts and the
                // checked-copy count follow what the check recorded.
                atualizarEstadosDesenhados();
                recalcularContadores();
                atualizarResumoSelecao();
                if (feito >= 0) {
                    log(feito + " arquivo(s) já enviado(s) e conferido(s) no Drive, marcados com ✓ na lista.");
                } else {
                    log("Não consegui conferir os já enviados no Drive agora. Toque em \"Conferir já enviados no Drive\" para tentar de novo e ver o motivo.");
                }
            });
        });
    }

    // ---------------------------------------------------------------- envio

    /** Conferência pedida pelo botão, com a mensagem de erro completa. */
    private void conferirEnviados() {
        if (ocupado) {
            return;
        }
        // Nothing to check without scanned items, and no destination to compare against without a
        // folder.
        if (todos.isEmpty()) {
            log("A lista está vazia. Toque em \"Procurar fotos e vídeos\" primeiro.");
            return;
        }
        if (prefs.destinoUri() == null) {
            log("Escolha primeiro a pasta de destino no Google Drive (\"Fotos e Screenshots\"), a mesma para onde os arquivos foram enviados.");
            Toast.makeText(this, "Escolha a pasta do Drive primeiro.", Toast.LENGTH_LONG).show();
            return;
        }

        definirOcupado(true, btnConferir, "Conferindo já enviados no Drive…");
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);
        List<MediaItem> copia = new ArrayList<>(todos);
        log("Conferindo no Drive quais arquivos já foram enviados…");

        executor.execute(() -> {
            int conferidos = -1;
            String erro = null;
            try {
                conferidos = UploadEngine.verificarConfirmados(this, copia).size();
            } catch (UploadEngine.ErroEnvio e) {
                erro = e.getMessage();
            } catch (Exception e) {
                erro = "Erro ao conferir no Drive: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage());
            }

            int conferidosFinal = conferidos;
            String erroFinal = erro;
            runOnUiThread(() -> {
                definirOcupado(false, null, null);
                progresso.setVisibility(View.GONE);
                atualizarEstadosDesenhados();
                recalcularContadores();
                atualizarResumoSelecao();
                if (erroFinal != null) {
                    log(erroFinal);
                } else {
                    log(conferidosFinal + " arquivo(s) já enviado(s) e conferido(s) no Drive, marcados com ✓ na lista. " +
                            "Toque em \"Selecionar já enviados conferidos\" e depois em \"Mover enviados para a lixeira\" para apagar os originais do celular.");
                }
            });
        });
    }

    /**
     * Returns true, after refreshing the licence text and warning the user, when
     * licenca.podeEnviar() is false; returns false otherwise.
     */
    private boolean testeTerminado() {
        if (licenca.podeEnviar()) {
            return false;
        }
        mostrarTeste();
        log("O teste gratuito de 7 dias terminou. Para continuar enviando e usando a lixeira, desbloqueie o app com a chave da taxa única. Suas configurações e seus arquivos continuam salvos.");
        Toast.makeText(this, "Teste terminado. Desbloqueie para continuar.", Toast.LENGTH_LONG).show();
        return true;
    }

    private void enviarSelecionados() {
        // Short-circuit order: while busy, the licence is not checked and no warning is shown.
        if (ocupado || testeTerminado()) {
            return;
        }
        if (!MediaScanner.temAlgumaPermissao(this)) {
            log("Falta a permissão para ler fotos e vídeos.");
            mostrarPermissao();
            return;
        }
        if (prefs.destinoUri() == null) {
            log("Escolha primeiro a pasta de destino no Google Drive (\"Fotos e Screenshots\").");
            Toast.makeText(this, "Escolha a pasta de destino no Drive.", Toast.LENGTH_LONG).show();
            return;
        }

        List<MediaItem> selecionados = selecionados();
        if (selecionados.isEmpty()) {
            log("Nenhum arquivo selecionado para enviar. Marque pelo menos um ou toque em \"Selecionar todos\". Dica: no primeiro teste, envie uma foto só e confira no Drive.");
            return;
        }

        definirOcupado(true, btnEnviar, "Enviando selecionados…");
        progresso.setVisibility(View.VISIBLE);
        // Switches to a determinate bar starting at 0; progress below is set as a percentage.
        progresso.setIndeterminate(false);
        progresso.setProgress(0);
        log("Enviando " + selecionados.size() + " arquivo(s) para a pasta escolhida…");

        executor.execute(() -> {
            UploadEngine.Resumo resumo = null;
            String erro = null;
            try {
                // The listener is called from the worker thread, so each callback posts its work
                // to the UI thread.
                resumo = UploadEngine.enviar(this, selecionados, new UploadEngine.Ouvinte() {
                    @Override
                    public void log(String mensagem) {
                        runOnUiThread(() -> MainActivity.this.log(mensagem));
                    }

                    @Override
                    public void progresso(int atual, int total) {
                        runOnUiThread(() -> {
                            if (total > 0) {
                                // Integer percent: 3 of 8 gives 300 / 8 = 37. A total of 0 is
                                // skipped to avoid dividing by zero.
                                progresso.setProgress(atual * 100 / total);
                            }
                        });
                    }
                });
            } catch (UploadEngine.ErroEnvio e) {
                erro = e.getMessage();
            } catch (Exception e) {
                erro = "Erro inesperado no envio: " + (e.getMessage() == null ? e.toString() : e.getMessage());
            }

            // Copies of the local results, since the lambda below needs effectively final
            // variables.
            UploadEngine.Resumo resultado = resumo;
            String msgErro = erro;
            runOnUiThread(() -> {
                definirOcupado(false, null, null);
                progresso.setVisibility(View.GONE);
                atualizarEstadosDesenhados();
                recalcularContadores();
                atualizarResumoSelecao();
                if (msgErro != null) {
                    log(msgErro);
                } else if (resultado != null) {
                    // Shown only on success; after an error only the error message is logged.
                    log("Envio terminado. " + resultado.texto()
                            + ". O upload para a nuvem é feito pelo app do Google Drive; confira os arquivos no Drive antes de mover os originais para a lixeira.");
                }
            });
        });
    }

    // ---------------------------------------------------------------- lixeira

    private void prepararLixeira() {
        if (ocupado || testeTerminado()) {
            return;
        }

        // MediaStore trash requests need Android 11 (R); older versions get an explanation and
        // nothing is deleted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            new AlertDialog.Builder(this)
                    .setTitle("Lixeira não disponível")
                    .setMessage("Esta versão do Android não tem a lixeira do MediaStore, então o app não vai excluir nada por segurança. Se quiser liberar espaço, apague manualmente pelo aplicativo de fotos, depois de conferir a cópia no Drive.")
                    .setPositiveButton("Entendi", null)
                    .show();
            return;
        }

        List<MediaItem> selecionados = selecionados();
        if (selecionados.isEmpty()) {
            log("Selecione primeiro os arquivos já enviados que você quer mover para a lixeira.");
            return;
        }
        // Without a destination no copy can be checked, so the trash is refused.
        if (prefs.destinoUri() == null) {
            log("Escolha a pasta de destino no Drive e envie os arquivos antes de usar a lixeira. Sem conferir a cópia, nada é excluído.");
            return;
        }

        // Confere, em segundo plano, quais selecionados têm cópia no destino
        // antes de oferecer a lixeira.
        definirOcupado(true, btnLixeira, "Conferindo cópias no Drive…");
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);
        log("Conferindo no Drive a cópia dos " + selecionados.size() + " arquivo(s) selecionado(s) antes da lixeira…");

        executor.execute(() -> {
            List<MediaItem> confirmados = new ArrayList<>();
            String erro = null;
            try {
                // Checks only the selected items; the trash offer below is limited to the list
                // this returns.
                confirmados = UploadEngine.verificarConfirmados(this, selecionados);
            } catch (UploadEngine.ErroEnvio e) {
                erro = e.getMessage();
            } catch (Exception e) {
                erro = "Erro ao conferir a cópia no destino: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage());
            }

            List<MediaItem> confirmadosFinal = confirmados;
            String erroFinal = erro;
            runOnUiThread(() -> {
                definirOcupado(false, null, null);
                progresso.setVisibility(View.GONE);
                atualizarEstadosDesenhados();
                recalcularContadores();
                atualizarResumoSelecao();

                // Any error during the check stops here, before any dialog is shown.
                if (erroFinal != null) {
                    log(erroFinal + " Nada foi movido para a lixeira.");
                    return;
                }

                // Selected items without a checked copy stay on the phone: 10 selected and 7
                // checked leave 3, as the dialog states.
                int semConferir = selecionados.size() - confirmadosFinal.size();
                if (confirmadosFinal.isEmpty()) {
                    log("Nenhum dos arquivos selecionados tem cópia conferida no Drive. Envie primeiro, confira no Drive e só depois use a lixeira. Nada foi excluído.");
                    return;
                }

                // Total size shown in the dialog, with negative sizes counted as 0.
                long total = 0;
                for (MediaItem item : confirmadosFinal) {
                    total += Math.max(0, item.tamanho);
                }

                String mensagem = "Mover " + confirmadosFinal.size() + " arquivo(s) ("
                        + Format.tamanho(total) + ") do celular para a lixeira do Android?\n\n"
                        + "• Só entram arquivos cuja cópia foi conferida no Drive (nome e tamanho).\n"
                        + (semConferir > 0 ? "• " + semConferir + " selecionado(s) sem cópia conferida ficam no celular.\n" : "")
                        + "• Eles vão para a lixeira, recuperáveis por um tempo, e não são apagados na hora.\n"
                        + "• A cópia no Google Drive permanece.\n\n"
                        + "Confira no Drive antes de confirmar.";

                new AlertDialog.Builder(this)
                        .setTitle("Mover para a lixeira?")
                        .setMessage(mensagem)
                        .setNegativeButton("Cancelar", (dialog, which) ->
                                log("Lixeira cancelada. Nada foi movido."))
                        .setPositiveButton("Mover para a lixeira", (dialog, which) ->
                                pedirConfirmacaoDoSistema(confirmadosFinal))
                        .show();
            });
        });
    }

    private void pedirConfirmacaoDoSistema(List<MediaItem> alvos) {
        // Repeated because createTrashRequest exists only from Android 11 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        List<Uri> uris = new ArrayList<>();
        for (MediaItem item : alvos) {
            uris.add(item.uri);
        }

        try {
            // Builds the system trash request for these uris (true = move to trash). The targets
            // are stored before launch so confirmarLixeira knows which items to drop.
            PendingIntent pedido = MediaStore.createTrashRequest(getContentResolver(), uris, true);
            aguardandoLixeira = new ArrayList<>(alvos);
            confirmarLixeira.launch(new IntentSenderRequest.Builder(pedido.getIntentSender()).build());
            log("O Android vai pedir a confirmação dele para mover " + alvos.size() + " arquivo(s) para a lixeira.");
        } catch (RuntimeException e) {
            // If building or launching the request fails, the pending list is emptied and nothing
            // is moved.
            aguardandoLixeira = new ArrayList<>();
            log("Erro ao pedir a lixeira ao Android: " + (e.getMessage() == null ? e.toString() : e.getMessage()) + ". Nada foi movido.");
        }
    }

    // ---------------------------------------------------------------- desbloqueio

    private void mostrarTeste() {
        txtCodigoAparelho.setText("Código deste aparelho: " + licenca.codigoDoAparelho());

        // Checked in order: licensed, then in trial, then expired. Only the licensed case hides
        // the unlock section.
        if (licenca.licenciado()) {
            txtTeste.setText("App desbloqueado ✓ Taxa única ativada neste aparelho. Obrigado por apoiar a Oficina Exemplo!");
            secaoDesbloqueio.setVisibility(View.GONE);
        } else if (licenca.emTeste()) {
            int dias = licenca.diasRestantes();
            // Singular text when exactly one day remains.
            txtTeste.setText("Teste gratuito: " + (dias == 1 ? "resta 1 dia" : "restam " + dias + " dias")
                    + ". Todas as funções estão liberadas.");
            secaoDesbloqueio.setVisibility(View.VISIBLE);
        } else {
            txtTeste.setText("Teste gratuito terminado. O envio e a lixeira estão pausados, mas suas configurações, a pasta escolhida e seus arquivos continuam salvos. Desbloqueie com a chave da taxa única para continuar.");
            secaoDesbloqueio.setVisibility(View.VISIBLE);
        }

        // The licence state decides whether send and trash are enabled, so button state is
        // refreshed after every change here.
        atualizarBotoes();
    }

    private void desbloquear() {
        // Only the emptiness check trims; ativar receives the text exactly as entered.
        String chave = edtChave.getText().toString();
        if (chave.trim().isEmpty()) {
            Toast.makeText(this, "Cole a chave de desbloqueio primeiro.", Toast.LENGTH_LONG).show();
            return;
        }

        // On success the field is cleared and the licence text and buttons refresh; otherwise the
        // log shows this device's code for comparison.
        if (licenca.ativar(chave)) {
            edtChave.setText("");
            mostrarTeste();
            log("Desbloqueio ativado neste aparelho. Obrigado!");
            Toast.makeText(this, "App desbloqueado. Obrigado!", Toast.LENGTH_LONG).show();
        } else {
            log("Chave inválida para este aparelho. Confira se colou a chave inteira, se ela é do Fotos para o Drive e se foi gerada para o código " + licenca.codigoDoAparelho() + ".");
            Toast.makeText(this, "Chave inválida para este aparelho.", Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------- log

    /**
     * Agrupa as mensagens numa janela de 200 ms para não reconstruir o
     * TextView a cada linha.
     */
    private void log(String mensagem) {
        // Queued messages are joined with newlines, so each stays on its own line.
        if (filaLog.length() > 0) {
            filaLog.append('\n');
        }
        filaLog.append(mensagem);

        // Only the first message in a window schedules a flush 200 ms later; later ones just
        // append. Three messages logged within 50 ms produce a single setText.
        if (!logAgendado) {
            logAgendado = true;
            handlerLog.postDelayed(this::descarregarLog, 200);
        }
    }

    private void descarregarLog() {
        // Cleared first, so a message logged after this flush schedules a new one.
        logAgendado = false;
        if (filaLog.length() == 0) {
            return;
        }

        String atual = txtLog.getText().toString();
        // Appends the batch to the text already shown, with a newline only when the view already
        // has text.
        String novo = atual.isEmpty() ? filaLog.toString() : atual + "\n" + filaLog;
        filaLog.setLength(0);

        // Maximum characters kept in the log view.
        final int limite = 12000;
        if (novo.length() > limite) {
            // Cuts at the first newline after the point that leaves `limite` characters, so no
            // half line remains. For a 15000-character text the search starts at 3000; a newline
            // at 3040 keeps 11959 characters. With no newline, the last 12000 characters are kept.
            int corte = novo.indexOf('\n', novo.length() - limite);
            novo = (corte >= 0 ? novo.substring(corte + 1) : novo.substring(novo.length() - limite));
            // The marker is added on each trim and is later cut away with the old lines.
            novo = "… (registro antigo cortado)\n" + novo;
        }
        txtLog.setText(novo);
    }
}
