/*
 * Checks the seven-day free trial and the unlock key through MainActivity. On the first start the
 * app shows seven days left and the device code. An empty key or a wrong key changes only a toast,
 * and for a wrong key also a log line. A trial started eight days earlier blocks both sending and
 * the trash, even when a confirmed copy exists.
 */
package br.nik.fotosdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** O teste gratuito e o desbloqueio, pelo MainActivity como o Android o abre. */
@RunWith(RobolectricTestRunner.class)
public class LicencaTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private Anfitriao anfitriao() throws Exception {
        // TemporaryFolder.newFolder fails if a folder with that name was already made in the same
        // test, so a test that makes its own folders does not call this.
        Anfitriao anfitriao = new Anfitriao(pasta.newFolder("midia"), pasta.newFolder("drive"));
        anfitriao.concederLeitura();
        return anfitriao;
    }

    @Test
    public void primeiroInicioMostraSeteDiasECodigoDoAparelho() throws Exception {
        Anfitriao anfitriao = anfitriao();
        MainActivity app = anfitriao.abrir();

        assertTrue(anfitriao.texto("txtTeste"), anfitriao.texto("txtTeste").startsWith("Teste gratuito: restam 7 dias"));
        String codigo = new LicenseManager(app).codigoDoAparelho();
        assertFalse(codigo.isEmpty());
        assertEquals("Código deste aparelho: " + codigo, anfitriao.texto("txtCodigoAparelho"));
    }

    @Test
    public void chaveVaziaOuInvalidaNaoDesbloqueia() throws Exception {
        Anfitriao anfitriao = anfitriao();
        MainActivity app = anfitriao.abrir();
        String teste = anfitriao.texto("txtTeste");
        String registro = anfitriao.texto("txtLog");

        // With the key field empty only a toast appears; the trial text and the log are compared
        // with the values read before the tap.
        anfitriao.tocar("btnDesbloquear");
        assertEquals("Cole a chave de desbloqueio primeiro.", ShadowToast.getTextOfLatestToast());
        assertEquals(teste, anfitriao.texto("txtTeste"));
        assertEquals(registro, anfitriao.texto("txtLog"));

        // An arbitrary key string; the app must refuse it, log the device code and leave
        // licenciado false.
        app.<EditText>findViewById(R.id.edtChave).setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");
        anfitriao.tocar("btnDesbloquear");
        assertEquals("Chave inválida para este aparelho.", ShadowToast.getTextOfLatestToast());
        assertTrue(anfitriao.texto("txtLog").contains("gerada para o código " + new LicenseManager(app).codigoDoAparelho() + "."));
        assertEquals(teste, anfitriao.texto("txtTeste"));
        assertFalse(new LicenseManager(app).licenciado());
    }

    @Test
    public void testeVencidoRecusaEnvioELixeira() throws Exception {
        File midia = pasta.newFolder("midia");
        File drive = pasta.newFolder("drive");
        Anfitriao.arquivo(midia, "DCIM/Camera/foto.jpg", 300);
        // Both sides have the same name and size, so after the destination is chosen foto.jpg
        // counts as a confirmed copy and only the expired trial stops it.
        Anfitriao.arquivo(drive, "foto.jpg", 300);
        Anfitriao anfitriao = new Anfitriao(midia, drive);
        anfitriao.concederLeitura();
        // The trial start is written eight days back, one day past the seven-day trial, and before
        // abrir so the app reads it when it opens.
        new Prefs(RuntimeEnvironment.getApplication())
                .salvarInicioTesteMs(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L);
        anfitriao.abrir();
        anfitriao.tocar("btnDestino");

        assertTrue(anfitriao.texto("txtTeste").startsWith("Teste gratuito terminado."));
        String aviso = "O teste gratuito de 7 dias terminou.";
        anfitriao.tocar("btnSelecionarTodos");
        anfitriao.tocar("btnEnviar");
        // split with limit -1 keeps empty trailing parts, so the part count minus one is the
        // number of notices: one after the send, two after the trash.
        assertEquals(1, anfitriao.texto("txtLog").split(aviso, -1).length - 1);
        anfitriao.tocar("btnSelecionarEnviados");
        anfitriao.tocar("btnLixeira");
        assertEquals(2, anfitriao.texto("txtLog").split(aviso, -1).length - 1);
        assertEquals("Teste terminado. Desbloqueie para continuar.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(midia, "DCIM/Camera/foto.jpg").exists());
        assertFalse(anfitriao.texto("txtLog").contains("Envio terminado"));
    }
}
