/*
 * Allows photo sending during a seven-day trial or with an offline license key. The trial start is
 * written once to Prefs, and the remaining time is recomputed from the clock on each call. A key
 * is a Base32-encoded ECDSA signature over a fixed text built from a per-device code, and it is
 * checked against the embedded public key. The device code comes from hashing ANDROID_ID and the
 * package name. That code and the licensed result are cached per instance, so a new instance reads
 * Prefs again.
 */
package br.nik.fotosdrive;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/**
 * Licenca offline: chave por ASSINATURA DIGITAL (ECDSA).
 *
 * Do lado da verificacao so existe a CHAVE PUBLICA (CHAVE_PUBLICA_B64).
 * Qualquer chave valida desbloqueia para sempre.
 */
public class LicenseManager {

    /** Duracao do trial: 7 dias. */
    public static final long DURACAO_TESTE_MS = 7L * 24 * 60 * 60 * 1000;

    /** Chave publica (Base64 do X.509/EC P-256). */
    private static final String CHAVE_PUBLICA_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4a5j1Cf++9j6KgOdq9ZQreq8LgNE9XCCe8V5HaY2iPE0LTJih3wzFP7WJkD9JSEYdPLEUq0P+80CM+JOVDde+w==";

    /**
     * RFC 4648 Base32 alphabet, used both to encode the device code and to decode keys. Each
     * character's indexOf position is its 5-bit value.
     */
    private static final String ALFABETO_BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final Context ctx;
    private final Prefs prefs;
    /**
     * Set only after a successful hash. The failure placeholder is not cached, so the hash is
     * retried on the next call.
     */
    private String codigoCache;
    /**
     * Boxed so that null means not checked yet. Once set, it is reused for the life of the
     * instance.
     */
    private Boolean licenciadoCache;

    public LicenseManager(Context context) {
        this.ctx = context.getApplicationContext();
        this.prefs = new Prefs(this.ctx);
    }

    /** Marca o inicio do trial na primeira vez que o app roda. */
    public void garantirInicioDoTeste() {
        // Writes only while no start is recorded (0 is the Prefs default), so later calls never
        // restart the trial.
        if (prefs.inicioTesteMs() <= 0) {
            prefs.salvarInicioTesteMs(System.currentTimeMillis());
        }
    }

    /**
     * Codigo do aparelho mostrado ao cliente (formato XXXX-XXXX-XX a partir do
     * SHA-256 do ANDROID_ID + package, em Base32).
     */
    public String codigoDoAparelho() {
        if (codigoCache != null) return codigoCache;
        String androidId = Settings.Secure.getString(
                ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without this fallback, concatenation would put the text "null" into the hashed input.
        if (androidId == null) androidId = "sem-id";
        String dados = androidId + "|" + ctx.getPackageName();
        try {
            byte[] sha = MessageDigest.getInstance("SHA-256")
                    .digest(dados.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, which encode to 52 Base32 characters. Only the first 10
            // characters, 50 bits of the hash, are kept.
            String codigo = base32(sha).substring(0, 10);
            // Example: the prefix ABCDEFGHIJ becomes ABCD-EFGH-IJ.
            codigoCache = codigo.substring(0, 4) + "-" + codigo.substring(4, 8) + "-" + codigo.substring(8, 10);
            return codigoCache;
        } catch (Exception e) {
            return "XXXX-XXXX-XX";
        }
    }

    /** Desbloqueado? (assinatura da chave salva valida para este aparelho). */
    public boolean licenciado() {
        if (licenciadoCache == null) {
            String chave = prefs.chaveLicenca();
            // Returns false without verifying when no key is stored. Either result is cached.
            licenciadoCache = chave != null && verificar(chave, codigoDoAparelho());
        }
        return licenciadoCache;
    }

    /** Milissegundos restantes do trial (0 se expirou); inicia o trial se preciso. */
    public long restanteTesteMs() {
        garantirInicioDoTeste();
        // The trial ends at the start time plus seven days, minus now, clamped at 0. If the clock
        // is set before the start, the result can exceed seven days.
        return Math.max(0, (prefs.inicioTesteMs() + DURACAO_TESTE_MS) - System.currentTimeMillis());
    }

    /** Dias restantes, para exibir "X dias restantes" (arredondado para cima). */
    public int diasRestantes() {
        long ms = restanteTesteMs();
        if (ms <= 0) return 0;
        long dia = 24L * 60 * 60 * 1000;
        // Ceiling division: 1 ms left gives 1 day, and exactly 2 days gives 2. The cap of 7 covers
        // a clock set before the trial start.
        return (int) Math.min(7, (ms + dia - 1) / dia);
    }

    public boolean emTeste() {
        return restanteTesteMs() > 0;
    }

    /** Pode enviar fotos: licenciado OU ainda dentro do trial. */
    public boolean podeEnviar() {
        // Because of short-circuiting, a licensed device never calls emTeste, so its trial is not
        // started here.
        return licenciado() || emTeste();
    }

    /** Tenta ativar com a chave. Chave valida so para o aparelho certo. */
    public boolean ativar(String chave) {
        if (chave == null) return false;
        // Only surrounding whitespace is trimmed here. Inner dashes, spaces and line breaks are
        // stripped during decoding, and the stored key keeps them.
        chave = chave.trim();
        if (!verificar(chave, codigoDoAparelho())) return false;
        // Saved only after verification succeeds, so a rejected key never replaces a stored one.
        prefs.salvarChaveLicenca(chave);
        licenciadoCache = true;
        return true;
    }

    /** Texto canonico assinado. */
    static String textoAssinado(String codigo) {
        // Removing dashes and uppercasing makes abcd-efgh-ij and ABCD-EFGH-IJ sign the same text.
        String cod = codigo.replace("-", "").toUpperCase(Locale.ROOT).trim();
        // The signature covers these exact bytes, so changing any field or the v1 tag makes every
        // existing key fail.
        return "FOTOS-PARA-O-DRIVE|v1|" + cod + "|perpetua";
    }

    /** Verifica a assinatura ECDSA da chave com a chave PUBLICA embutida. */
    public static boolean verificar(String chave, String codigoDoAparelho) {
        try {
            // The key is the raw signature bytes in Base32. A bad character or empty input returns
            // null here.
            byte[] sig = base32Decodificar(chave);
            if (sig == null || sig.length == 0) return false;

            // The public key is rebuilt on each call. Any exception, including a malformed
            // signature, makes the method return false.
            byte[] pubDer = Base64.decode(CHAVE_PUBLICA_B64, Base64.DEFAULT);
            PublicKey pub = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(pubDer));

            Signature verificador = Signature.getInstance("SHA256withECDSA");
            verificador.initVerify(pub);
            verificador.update(textoAssinado(codigoDoAparelho).getBytes(StandardCharsets.UTF_8));
            // The Java SHA256withECDSA verifier expects a DER-encoded signature, so the decoded
            // key bytes must be in that form.
            return verificador.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    // --- Base32 (RFC 4648, sem padding) ------

    static String base32(byte[] dados) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (int b : dados) {
            // Masking with 0xFF turns a negative byte into 0..255 before it is shifted in.
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                // One character is emitted per 5 buffered bits. Only the low bits of the buffer
                // are read, so older high bits do not matter.
                sb.append(ALFABETO_BASE32.charAt((buffer >> bits) & 0x1F));
            }
        }
        if (bits > 0) {
            // The 1 to 4 leftover bits are zero-padded on the right. No '=' is added, so 32 bytes
            // give 52 characters.
            sb.append(ALFABETO_BASE32.charAt((buffer << (5 - bits)) & 0x1F));
        }
        return sb.toString();
    }

    static byte[] base32Decodificar(String texto) {
        // Keys pasted with dashes, spaces, line breaks, padding or lowercase still decode.
        String limpo = texto.toUpperCase(Locale.ROOT)
                .replace("-", "").replace(" ", "").replace("\n", "")
                .replace("\r", "").replace("=", "");
        if (limpo.isEmpty()) return null;

        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < limpo.length(); i++) {
            int idx = ALFABETO_BASE32.indexOf(limpo.charAt(i));
            // Any character outside the alphabet, such as 0, 1, 8 or 9, rejects the whole key.
            if (idx < 0) return null;
            buffer = (buffer << 5) | idx;
            bits += 5;
            // A byte is written each time 8 bits are available. Fewer than 8 leftover bits at the
            // end are the encoder's zero padding and are dropped.
            if (bits >= 8) {
                bits -= 8;
                saida.write((buffer >> bits) & 0xFF);
            }
        }
        return saida.toByteArray();
    }
}
