/*
 * Opens the app under Robolectric over the media and Drive folders named by -D properties, can
 * deny the read permission or cancel the folder and trash prompts, types an unlock key, then taps
 * a comma-separated list of ids or button texts. It then draws the whole page into a PNG and
 * prints the log text. The flags are set before abrir and the taps because Anfitriao reads them
 * each time it answers a request from the app.
 */
package br.nik.fotosdrive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Abre o app como o Android abriria, sobre as pastas das configuracoes -D (README), toca os botoes
 * pedidos, grava um PNG da tela e mostra o registro do app. Roda com mvn test -Dtest=AbrirApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbrirApp {

    @Test
    public void abrir() throws Exception {
        Anfitriao anfitriao = new Anfitriao(new File(System.getProperty("midia", "target/abrir/midia")),
                new File(System.getProperty("drive", "target/abrir/drive")));
        // Each flag is on only for the exact word (permissao=negar, pasta=cancelar,
        // lixeira=cancelar); any other value or no value keeps the default.
        anfitriao.negarPermissao = "negar".equals(System.getProperty("permissao"));
        anfitriao.cancelarPasta = "cancelar".equals(System.getProperty("pasta"));
        anfitriao.cancelarLixeira = "cancelar".equals(System.getProperty("lixeira"));
        // When permission is to be denied, read access is never granted, so the app opens without
        // it.
        if (!anfitriao.negarPermissao) anfitriao.concederLeitura();
        // Os graficos nativos precisam comecar nesta thread, antes das miniaturas em segundo plano.
        android.graphics.BitmapFactory.decodeResource(
                org.robolectric.RuntimeEnvironment.getApplication().getResources(), R.drawable.ic_placeholder)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(1 << 20));
        MainActivity app = anfitriao.abrir();

        if (System.getProperty("chave") != null) {
            app.<android.widget.EditText>findViewById(R.id.edtChave).setText(System.getProperty("chave"));
        }
        // For example -Dtoques=btnDestino,btnSelecionarTodos taps two views in that order; blank
        // entries are skipped and spaces around each entry are trimmed.
        for (String toque : System.getProperty("toques", "").split(",")) {
            if (!toque.trim().isEmpty()) anfitriao.tocar(toque.trim());
        }

        View tela = app.findViewById(android.R.id.content);
        View rolagem = ((android.view.ViewGroup) tela).getChildAt(0);
        View pagina = ((android.view.ViewGroup) rolagem).getChildAt(0);
        // The page inside the scroll view is measured at screen width with unbounded height, so
        // the PNG holds the full page and not only the visible part.
        pagina.measure(View.MeasureSpec.makeMeasureSpec(tela.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        pagina.layout(0, 0, pagina.getMeasuredWidth(), pagina.getMeasuredHeight());
        Bitmap imagem = Bitmap.createBitmap(pagina.getMeasuredWidth(), pagina.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imagem);
        // A new ARGB_8888 bitmap starts transparent, so the page is drawn over white.
        canvas.drawColor(Color.WHITE);
        pagina.draw(canvas);
        File png = new File(System.getProperty("tela", "target/tela.png"));
        try (FileOutputStream saida = new FileOutputStream(png)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Tela gravada em " + png.getAbsolutePath());
        System.out.println(anfitriao.texto("txtLog"));
    }
}
