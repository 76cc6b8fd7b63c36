/*
 * Holds one photo or video read from the media store, with null name, folder and bucket replaced
 * by defaults. The screenshot and camera flags are computed once in the constructor from folder,
 * bucket and name. The selection and sent flags are mutable fields for callers to set.
 * chaveEnviado builds the identity that SentStore uses to remember sent items.
 */
package br.nik.fotosdrive;

import android.net.Uri;

import java.util.Locale;

/**
 * Uma foto ou video no aparelho, com caminhoRelativo (ex: "DCIM/Camera/") e
 * bucket (nome da pasta, ex: "Camera", "WhatsApp Images").
 */
public class MediaItem {

    public final long id;
    public final String nome;
    public final String caminhoRelativo; // pasta relativa a raiz do armazenamento
    public final String bucket;          // nome da pasta (bucket_display_name)
    public final long tamanho;
    public final long duracaoMs;         // so para video
    /**
     * Seconds since the epoch, read from DATE_MODIFIED. Format.data takes this same unit.
     */
    public final long modificadoSeg;
    public final String mimeType;
    public final Uri uri;
    public final boolean video;
    private final boolean screenshot;
    private final boolean camera;

    /** Marcado para envio (estado da UI, nao vem do MediaStore). */
    public boolean selecionado;

    /** Ja foi enviado anteriormente. */
    public boolean jaEnviado;

    /** Confirmado na pasta de destino. */
    public boolean confirmadoNoDestino;

    public MediaItem(long id, String nome, String caminhoRelativo, String bucket,
                     long tamanho, long duracaoMs, long modificadoSeg, String mimeType,
                     Uri uri, boolean video) {
        this.id = id;
        this.nome = nome != null ? nome : "arquivo";
        this.caminhoRelativo = caminhoRelativo != null ? caminhoRelativo : "";
        this.bucket = bucket != null ? bucket : "";
        this.tamanho = tamanho;
        this.duracaoMs = duracaoMs;
        this.modificadoSeg = modificadoSeg;
        this.mimeType = mimeType;
        this.uri = uri;
        this.video = video;
        // A match in folder, bucket or name is enough. Example: Screenshot_1.png inside
        // DCIM/Camera/ counts as a screenshot.
        String ref = (this.caminhoRelativo + " " + this.bucket + " " + this.nome).toLowerCase(Locale.ROOT);
        this.screenshot = ref.contains("screenshot") || ref.contains("capturas de tela")
                || ref.contains("captura de tela") || ref.contains("screen_shot");
        // camera do celular = pasta DCIM/Camera, DCIM/100ANDRO... ou bucket "Camera"
        String cam = this.caminhoRelativo.toLowerCase(Locale.ROOT).replace('\\', '/');
        String bk = this.bucket.toLowerCase(Locale.ROOT);
        // The two flags are independent, so an item can be both a camera item and a screenshot.
        // Matching ignores case, and backslashes are turned into slashes first.
        this.camera = cam.startsWith("dcim/camera") || cam.contains("/dcim/camera")
                || cam.startsWith("dcim/100andro") || bk.equals("camera")
                || bk.equals("c\u00e2mera") || bk.equals("camera roll");
    }

    /** Chave estavel para lembrar o que ja foi enviado. */
    public String chaveEnviado() {
        // The same id with a different size or modification time counts as a new, unsent file.
        // Example: image 42 of 2048 bytes, modified at second 1000, gives i|42|2048|1000.
        return (video ? "v" : "i") + "|" + id + "|" + tamanho + "|" + modificadoSeg;
    }

    /** Screenshot/captura de tela (pelo caminho, bucket ou nome). */
    public boolean ehScreenshot() {
        return screenshot;
    }

    /** Foto/video da camera do celular (pasta DCIM/Camera). */
    public boolean ehCamera() {
        return camera;
    }
}
