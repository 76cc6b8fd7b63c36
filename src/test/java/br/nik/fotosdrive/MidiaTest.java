/*
 * Covers the media side through MainActivity: the list with size and folder, the filters, the
 * first page of 60 rows and its button for the rest, the selection buttons with the summary, a
 * denied permission and the trash. The trash takes only items whose copy is confirmed by name and
 * size in the Drive folder. A copy is confirmed by writing the file into the Drive folder before
 * btnDestino is tapped.
 */
package br.nik.fotosdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A midia do aparelho: permissao, lista, filtros, selecao e lixeira, pelo MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MidiaTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private File midia;
    private File drive;
    private Anfitriao anfitriao;

    /** Uma captura de tela, uma foto da camera e um video, do mais antigo ao mais novo. */
    private void abrirComTresArquivos() throws Exception {
        midia = pasta.newFolder("midia");
        drive = pasta.newFolder("drive");
        long agora = System.currentTimeMillis();
        // The modification times are 10 s apart, which gives the newest-first order video, foto,
        // tela that the first test expects.
        Anfitriao.arquivo(midia, "Pictures/Screenshots/tela.png", 800).setLastModified(agora - 30_000);
        Anfitriao.arquivo(midia, "DCIM/Camera/foto.jpg", 1500).setLastModified(agora - 20_000);
        Anfitriao.arquivo(midia, "Movies/video.mp4", 300).setLastModified(agora - 10_000);
        anfitriao = new Anfitriao(midia, drive);
        anfitriao.concederLeitura();
        anfitriao.abrir();
    }

    private List<String> nomes() {
        List<String> nomes = new ArrayList<>();
        // The name is the text after the first space and before the first " | " of each row built
        // by linhas.
        for (String linha : anfitriao.linhas()) nomes.add(linha.substring(linha.indexOf(' ') + 1, linha.indexOf(" | ")));
        return nomes;
    }

    private String registro() {
        return anfitriao.texto("txtLog");
    }

    @Test
    public void procuraListaNomeTamanhoEEstado() throws Exception {
        abrirComTresArquivos();

        assertEquals(List.of("video.mp4", "foto.jpg", "tela.png"), nomes());
        List<String> linhas = anfitriao.linhas();
        // The 1500-byte file shows as "1 KB", while 300 and 800 bytes stay in bytes.
        assertTrue(linhas.get(0), linhas.get(0).contains("300 B") && linhas.get(0).contains("Pasta: Movies/"));
        assertTrue(linhas.get(1), linhas.get(1).contains("1 KB") && linhas.get(1).contains("Pasta: DCIM/Camera/"));
        assertTrue(linhas.get(2), linhas.get(2).contains("800 B") && linhas.get(2).endsWith("| Ainda não enviado"));
        assertTrue(registro().contains("Procura concluída: 2 imagem(ns) e 1 vídeo(s), 3 ainda não enviado(s)."));
    }

    @Test
    public void cadaFiltroMostraSoOSeuTipo() throws Exception {
        abrirComTresArquivos();

        anfitriao.tocar("filtroScreenshots");
        assertEquals(List.of("tela.png"), nomes());
        anfitriao.tocar("filtroCamera");
        assertEquals(List.of("foto.jpg"), nomes());
        anfitriao.tocar("filtroImagens");
        assertEquals(List.of("foto.jpg", "tela.png"), nomes());
        anfitriao.tocar("filtroVideos");
        assertEquals(List.of("video.mp4"), nomes());
        assertTrue(anfitriao.texto("txtResumo").startsWith("Filtro Vídeos: 1 arquivo(s)"));
        anfitriao.tocar("filtroTodos");
        assertEquals(3, nomes().size());
    }

    @Test
    public void maisDeSessentaMostraSessentaEOResto() throws Exception {
        midia = pasta.newFolder("midia");
        // There are 65 files of 100 to 164 bytes; 60 rows show at first, and botaoDaLista finds
        // the button for the other 5 by its text. The set size checks that no row is repeated.
        for (int i = 0; i < 65; i++) Anfitriao.arquivo(midia, "DCIM/Camera/IMG_" + i + ".jpg", 100 + i);
        anfitriao = new Anfitriao(midia, pasta.newFolder("drive"));
        anfitriao.concederLeitura();
        anfitriao.abrir();

        assertEquals(60, anfitriao.linhas().size());
        anfitriao.tocar("Mostrar mais 5 arquivos");
        assertEquals(65, anfitriao.linhas().size());
        assertEquals(65, new java.util.HashSet<>(nomes()).size());
    }

    @Test
    public void selecionarTodosConferidosELimparMudamOResumo() throws Exception {
        abrirComTresArquivos();
        // This copy has the same name and size as the media file, so after the destination is
        // chosen foto.jpg is the one confirmed copy.
        Anfitriao.arquivo(drive, "foto.jpg", 1500);
        anfitriao.tocar("btnDestino");

        anfitriao.tocar("btnSelecionarTodos");
        // With all three selected the total is 800 + 1500 + 300 = 2600 bytes, which shows as 3 KB.
        assertTrue(anfitriao.texto("txtResumo").endsWith("1 já enviado(s) e conferido(s) · Selecionados: 3 (3 KB)"));
        anfitriao.tocar("btnLimparSelecao");
        assertTrue(anfitriao.texto("txtResumo").endsWith("Selecionados: 0 (0 B)"));
        // Only the confirmed item is selected: one file of 1500 bytes, shown as 1 KB.
        anfitriao.tocar("btnSelecionarEnviados");
        assertTrue(anfitriao.texto("txtResumo").endsWith("Selecionados: 1 (1 KB)"));
    }

    @Test
    public void permissaoNegadaMostraAvisoESemLista() throws Exception {
        midia = pasta.newFolder("midia");
        Anfitriao.arquivo(midia, "DCIM/Camera/foto.jpg", 1500);
        anfitriao = new Anfitriao(midia, pasta.newFolder("drive"));
        // Read permission is never granted here, and negarPermissao makes responder deny the
        // request that the tap triggers.
        anfitriao.negarPermissao = true;
        anfitriao.abrir();

        anfitriao.tocar("btnPermissao");
        assertTrue(anfitriao.texto("txtPermissao").contains("ainda não concedida"));
        assertTrue(registro().contains("Permissão negada."));
        assertEquals("Sem permissão para ler fotos e vídeos.", ShadowToast.getTextOfLatestToast());
        // No row is drawn without the permission.
        assertTrue(anfitriao.linhas().isEmpty());
    }

    @Test
    public void lixeiraMoveSoAsCopiasConferidas() throws Exception {
        abrirComTresArquivos();
        Anfitriao.arquivo(drive, "foto.jpg", 1500);
        // Two copies are confirmed and video.mp4 has none, so only the other two should go to the
        // trash.
        Anfitriao.arquivo(drive, "tela.png", 800);
        anfitriao.tocar("btnDestino");

        anfitriao.tocar("btnSelecionarEnviados");
        anfitriao.tocar("btnLixeira");
        // This taps the positive button of the app's dialog; responder then confirms the system
        // trash request.
        anfitriao.tocar("Mover para a lixeira");
        assertFalse(new File(midia, "DCIM/Camera/foto.jpg").exists());
        assertFalse(new File(midia, "Pictures/Screenshots/tela.png").exists());
        assertEquals(List.of("video.mp4"), nomes());
        assertTrue(registro().contains("2 arquivo(s) movido(s) para a lixeira do Android."));

        anfitriao.tocar("btnSelecionarTodos");
        // Only video.mp4 is left and it has no confirmed copy, so the trash is refused and the
        // file stays.
        anfitriao.tocar("btnLixeira");
        assertTrue(registro().endsWith("Nenhum dos arquivos selecionados tem cópia conferida no Drive. Envie primeiro, confira no Drive e só depois use a lixeira. Nada foi excluído."));
        assertTrue(new File(midia, "Movies/video.mp4").exists());
    }

    @Test
    public void lixeiraCanceladaNaoMoveNada() throws Exception {
        abrirComTresArquivos();
        Anfitriao.arquivo(drive, "foto.jpg", 1500);
        anfitriao.tocar("btnDestino");
        anfitriao.tocar("btnSelecionarEnviados");

        anfitriao.tocar("btnLixeira");
        // Cancelling the app's own dialog moves nothing.
        anfitriao.tocar("Cancelar");
        assertTrue(registro().endsWith("Lixeira cancelada. Nada foi movido."));

        // This time the app's dialog is accepted but the Android confirmation is answered with
        // RESULT_CANCELED, so the file stays and all three rows remain.
        anfitriao.cancelarLixeira = true;
        anfitriao.tocar("btnLixeira");
        anfitriao.tocar("Mover para a lixeira");
        assertTrue(registro().endsWith("Você cancelou a confirmação do Android. Nada foi movido para a lixeira."));
        assertTrue(new File(midia, "DCIM/Camera/foto.jpg").exists());
        assertEquals(3, nomes().size());
    }
}
