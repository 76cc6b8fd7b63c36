/*
 * Copies the selected media items into the destination folder (a tree uri kept in Prefs) and checks
 * which copies are there by name and size. A file already in the folder with the same name and
 * size is not copied again; a name taken by a file of another size gets a free name beside it.
 * Each sent or found item is recorded in SentStore, in one batch per send.
 */
package br.nik.fotosdrive;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Envia os arquivos para a pasta escolhida e confere as copias (nome e tamanho). */
public class UploadEngine {

    /** Recebe as mensagens e o andamento do envio (chamado na thread de trabalho). */
    public interface Ouvinte {
        void log(String mensagem);

        void progresso(int atual, int total);
    }

    /** Somas de um envio. */
    public static class Resumo {
        int enviados;
        int jaNoDestino;
        int falhas;

        public String texto() {
            return enviados + " enviado(s), " + jaNoDestino + " já estava(m) na pasta e não foi(ram) copiado(s) de novo, "
                    + falhas + " com falha";
        }
    }

    /** Erro que impede o envio ou a conferencia inteira; a mensagem e uma frase para o usuario. */
    public static class ErroEnvio extends Exception {
        public ErroEnvio(String mensagem) {
            super(mensagem);
        }
    }

    private static DocumentFile abrirDestino(Context c) throws ErroEnvio {
        Uri destino = new Prefs(c).destinoUri();
        if (destino == null) {
            throw new ErroEnvio("Nenhuma pasta de destino escolhida. Escolha a pasta do Drive primeiro.");
        }
        DocumentFile pasta = DocumentFile.fromTreeUri(c, destino);
        if (pasta == null || !pasta.isDirectory()) {
            throw new ErroEnvio("Não consegui abrir a pasta de destino no Drive. Escolha a pasta de novo.");
        }
        return pasta;
    }

    /** Nome -> tamanhos dos arquivos que ja estao na pasta. */
    private static Map<String, Set<Long>> listar(DocumentFile pasta) {
        Map<String, Set<Long>> arquivos = new HashMap<>();
        for (DocumentFile f : pasta.listFiles()) {
            String nome = f.getName();
            if (nome != null) {
                arquivos.computeIfAbsent(nome, k -> new HashSet<>()).add(f.length());
            }
        }
        return arquivos;
    }

    private static String nomeNoDestino(SentStore enviados, MediaItem item) {
        String nome = enviados.nomeFinal(item);
        return nome != null ? nome : item.nome;
    }

    /** "foto.jpg" ocupado vira "foto (1).jpg", "foto (2).jpg"... */
    private static String nomeLivre(String nome, Map<String, Set<Long>> existentes) {
        int ponto = nome.lastIndexOf('.');
        String base = ponto > 0 ? nome.substring(0, ponto) : nome;
        String ext = ponto > 0 ? nome.substring(ponto) : "";
        String livre = nome;
        for (int n = 1; existentes.containsKey(livre); n++) {
            livre = base + " (" + n + ")" + ext;
        }
        return livre;
    }

    public static Resumo enviar(Context c, List<MediaItem> itens, Ouvinte ouvinte) throws ErroEnvio {
        DocumentFile pasta = abrirDestino(c);
        Map<String, Set<Long>> existentes = listar(pasta);
        SentStore enviados = new SentStore(c);
        ContentResolver resolver = c.getContentResolver();
        Resumo resumo = new Resumo();

        enviados.iniciarLote();
        try {
            for (int i = 0; i < itens.size(); i++) {
                MediaItem item = itens.get(i);
                String nome = nomeNoDestino(enviados, item);
                Set<Long> tamanhos = existentes.get(nome);
                if (tamanhos != null && tamanhos.contains(item.tamanho)) {
                    enviados.marcarEnviado(item, nome);
                    item.jaEnviado = true;
                    resumo.jaNoDestino++;
                } else {
                    DocumentFile novo = null;
                    try {
                        String livre = nomeLivre(nome, existentes);
                        novo = pasta.createFile(item.mimeType != null ? item.mimeType : "application/octet-stream", livre);
                        if (novo == null) {
                            throw new Exception("a pasta não aceitou criar o arquivo");
                        }
                        try (InputStream in = resolver.openInputStream(item.uri);
                             OutputStream out = resolver.openOutputStream(novo.getUri())) {
                            byte[] buffer = new byte[64 * 1024];
                            int lidos;
                            while ((lidos = in.read(buffer)) > 0) {
                                out.write(buffer, 0, lidos);
                            }
                        }
                        String nomeFinal = novo.getName() != null ? novo.getName() : livre;
                        existentes.computeIfAbsent(nomeFinal, k -> new HashSet<>()).add(item.tamanho);
                        enviados.marcarEnviado(item, nomeFinal);
                        item.jaEnviado = true;
                        resumo.enviados++;
                    } catch (Exception e) {
                        // Uma copia pela metade nao fica na pasta.
                        if (novo != null) {
                            novo.delete();
                        }
                        resumo.falhas++;
                        ouvinte.log("Falha ao enviar " + item.nome + ": "
                                + (e.getMessage() == null ? e.toString() : e.getMessage()));
                    }
                }
                ouvinte.progresso(i + 1, itens.size());
            }
        } finally {
            enviados.encerrarLote();
        }
        return resumo;
    }

    /** Marca confirmadoNoDestino (nome e tamanho na pasta) e devolve os confirmados. */
    public static List<MediaItem> verificarConfirmados(Context c, List<MediaItem> itens) throws ErroEnvio {
        Map<String, Set<Long>> existentes = listar(abrirDestino(c));
        SentStore enviados = new SentStore(c);
        List<MediaItem> confirmados = new ArrayList<>();
        for (MediaItem item : itens) {
            Set<Long> tamanhos = existentes.get(nomeNoDestino(enviados, item));
            item.confirmadoNoDestino = tamanhos != null && tamanhos.contains(item.tamanho);
            if (item.confirmadoNoDestino) {
                confirmados.add(item);
            }
        }
        return confirmados;
    }
}
