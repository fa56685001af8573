// Stand-in for the office server that RecadoVigia asks, which can't be had here. It answers only
// GET /api/campo/recados/pendentes: 200 {"recados": n} for a token given at start, n being the lines
// of the data file, read on each request, that begin with that token (one pending message a line,
// "<token> <message>"); 401 for a missing or unknown token.
// Alone: java stubs/ServidorRecados.java <port> <data file> <token>...
package br.com.welviria.campo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

public class ServidorRecados {
    public static HttpServer iniciar(int porta, Path recados, Set<String> tokens) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/api/campo/recados/pendentes", troca -> {
            String auth = troca.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (!tokens.contains(token)) {
                troca.sendResponseHeaders(401, -1);
            } else {
                long n = Files.readAllLines(recados).stream().filter(l -> l.startsWith(token + " ")).count();
                byte[] corpo = ("{\"recados\": " + n + "}").getBytes(StandardCharsets.UTF_8);
                troca.sendResponseHeaders(200, corpo.length);
                troca.getResponseBody().write(corpo);
            }
            troca.close();
        });
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws IOException {
        iniciar(Integer.parseInt(args[0]), Path.of(args[1]), Set.of(Arrays.copyOfRange(args, 2, args.length)));
    }
}
