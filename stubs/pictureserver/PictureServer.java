// Stand-in for the game's picture server, which can't be had here. It serves a folder: "?kind=N"
// answers with the comma-separated URLs of the image files in its subfolder N, and "/<name>" with
// the bytes of the file of that name in any subfolder.
package pictureserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PictureServer {

	public static HttpServer start(final File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				String name = exchange.getRequestURI().getPath().substring(1);
				byte[] body = null;
				if (query != null && query.startsWith("kind=")) {
					StringBuilder list = new StringBuilder();
					for (File file : files(new File(root, query.substring(5)))) {
						list.append(list.length() > 0 ? "," : "").append("http://")
								.append(exchange.getRequestHeaders().getFirst("Host")).append('/').append(file.getName());
					}
					body = list.toString().getBytes(StandardCharsets.UTF_8);
				} else {
					for (File kind : files(root)) {
						for (File file : files(kind)) {
							if (file.getName().equals(name)) {
								body = Files.readAllBytes(file.toPath());
							}
						}
					}
				}
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static File[] files(File folder) {
		File[] files = folder.listFiles();
		return files == null ? new File[0] : files;
	}
}
