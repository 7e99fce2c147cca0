package portal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Queue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 门户服务器的替身（stand-in），不是门户本身：门户服务器无法获得，这里只回答应用调用的地址。
 * 应用的网址不变，JVM 的代理设置（http.proxyHost、http.proxyPort）把 m.portal.example 指到这里。
 * POST /app/?m=push 加入一条 <msg>；GET /app/?m=push 交出最早的一条（<msgs> 内，没有时为空）；
 * GET /app/?m=version 回答所给 APK 的版本号、文件名和下载地址；GET /app/文件名 回答该文件。
 * 单独运行：java stubs/portal/PortalStub.java 端口 [APK文件 版本号]
 */
public class PortalStub {
	public final Queue<String> messages = new ArrayDeque<String>();
	private final HttpServer server;
	private final File apk;
	private final int versionCode;

	public PortalStub(int port, File apk, int versionCode) throws IOException {
		this.apk = apk;
		this.versionCode = versionCode;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/app/";
		byte[] body = null;
		if ("m=push".equals(query) && "POST".equals(ex.getRequestMethod())) {
			messages.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			body = new byte[0];
		} else if ("m=push".equals(query)) {
			String msg = messages.poll();
			body = ("<msgs>" + (msg == null ? "" : msg) + "</msgs>").getBytes("UTF-8");
		} else if (apk != null && "m=version".equals(query)) {
			body = ("<update><version>" + versionCode + "</version><name>" + apk.getName() + "</name><url>"
					+ base + apk.getName() + "</url></update>").getBytes("UTF-8");
		} else if (apk != null && ex.getRequestURI().getPath().equals("/app/" + apk.getName())) {
			body = Files.readAllBytes(apk.toPath());
		}
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		PortalStub stub = new PortalStub(Integer.parseInt(args[0]),
				args.length > 2 ? new File(args[1]) : null, args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("portal stand-in on 127.0.0.1:" + stub.port());
	}
}
