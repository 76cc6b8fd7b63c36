/*
 * Drives sending and checking through MainActivity and UploadEngine into a temporary Drive folder.
 * Every test starts with a 1500-byte foto.jpg and an 800-byte tela.png in the media folder, and
 * with the app open with read permission. The answer to the folder picker depends on
 * anfitriao.cancelarPasta at the moment of the tap.
 */
package br.nik.fotosdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Envio para a pasta do Drive e conferencia das copias, pelo MainActivity com os substitutos. */
@RunWith(RobolectricTestRunner.class)
public class EnvioTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private File midia;
    private File drive;
    private Anfitriao anfitriao;

    @Before
    public void preparar() throws Exception {
        midia = pasta.newFolder("midia");
        // The first test expects txtDestino to show this folder name after a choice.
        drive = pasta.newFolder("Fotos e Screenshots");
        Anfitriao.arquivo(midia, "DCIM/Camera/foto.jpg", 1500);
        Anfitriao.arquivo(midia, "Pictures/Screenshots/tela.png", 800);
        anfitriao = new Anfitriao(midia, drive);
        anfitriao.concederLeitura();
        anfitriao.abrir();
    }

    private String registro() {
        return anfitriao.texto("txtLog");
    }

    /**
     * Sending needs a destination chosen first; without one the app refuses, as the last test
     * checks.
     */
    private void enviarTodos() {
        anfitriao.tocar("btnSelecionarTodos");
        anfitriao.tocar("btnEnviar");
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void escolherPastaMostraONomeOuCancela() {
        anfitriao.cancelarPasta = true;
        anfitriao.tocar("btnDestino");
        assertTrue(registro().endsWith("Escolha de pasta cancelada."));
        assertTrue(anfitriao.texto("txtDestino").contains("nenhuma escolhida"));

        anfitriao.cancelarPasta = false;
        anfitriao.tocar("btnDestino");
        assertEquals("Pasta de destino no Drive: Fotos e Screenshots", anfitriao.texto("txtDestino"));
    }

    @Test
    public void enviaOsSelecionadosUmaVezSo() throws Exception {
        anfitriao.tocar("btnDestino");
        enviarTodos();

        assertArrayEquals(bytes(new File(midia, "DCIM/Camera/foto.jpg")), bytes(new File(drive, "foto.jpg")));
        assertArrayEquals(bytes(new File(midia, "Pictures/Screenshots/tela.png")), bytes(new File(drive, "tela.png")));
        assertTrue(registro().contains("Envio terminado. 2 enviado(s), 0 já estava(m) na pasta"));

        // On the second send both names are already in the folder with the same sizes, so
        // UploadEngine counts them as already there and creates no file.
        enviarTodos();
        assertTrue(registro().contains("Envio terminado. 0 enviado(s), 2 já estava(m) na pasta"));
        assertEquals(2, drive.list().length);
    }

    @Test
    public void nomeOcupadoGanhaNomeLivre() throws Exception {
        // This 10-byte foto.jpg takes the name with a different size, so nomeLivre sends the
        // 1500-byte copy to "foto (1).jpg" and the old file is kept.
        Anfitriao.arquivo(drive, "foto.jpg", 10);
        anfitriao.tocar("btnDestino");
        enviarTodos();

        assertEquals(10, new File(drive, "foto.jpg").length());
        assertArrayEquals(bytes(new File(midia, "DCIM/Camera/foto.jpg")), bytes(new File(drive, "foto (1).jpg")));
        assertTrue(registro().contains("Envio terminado. 2 enviado(s)"));
    }

    @Test
    public void conferirMarcaSoAsCopiasQueEstaoLa() throws Exception {
        Anfitriao.arquivo(midia, "Movies/video.mp4", 2000);
        // The video is written after the app opened; the test taps btnPermissao before sending and
        // then expects three rows, so by then the video is listed.
        anfitriao.tocar("btnPermissao");
        anfitriao.tocar("btnDestino");
        enviarTodos();
        assertTrue(new File(drive, "tela.png").delete());
        // This overwrites the sent video copy with 5 bytes, so the name matches but the 2000-byte
        // size does not, and foto.jpg is the only copy left confirmed.
        Anfitriao.arquivo(drive, "video.mp4", 5);

        anfitriao.tocar("btnConferir");
        List<String> linhas = anfitriao.linhas();
        assertEquals(3, linhas.size());
        for (String linha : linhas) {
            // Each row must carry the confirmed mark exactly when it is foto.jpg.
            assertEquals(linha, linha.contains("foto.jpg"), linha.contains("✓ Já enviado — cópia conferida"));
        }
        assertTrue(registro().contains("1 arquivo(s) já enviado(s) e conferido(s) no Drive"));
    }

    @Test
    public void semDestinoOuSemSelecaoNadaEnvia() {
        enviarTodos();
        assertTrue(registro().endsWith("Escolha primeiro a pasta de destino no Google Drive (\"Fotos e Screenshots\")."));

        anfitriao.tocar("btnDestino");
        // A destination is set but nothing is selected, so sending is refused, the Drive folder
        // stays empty and no summary is logged.
        anfitriao.tocar("btnLimparSelecao");
        anfitriao.tocar("btnEnviar");
        assertTrue(registro().contains("Nenhum arquivo selecionado para enviar."));
        assertEquals(Arrays.asList(), Arrays.asList(drive.list()));
        assertFalse(registro().contains("Envio terminado"));
    }
}
