/*
 * 替身(stand-in)：产品 Web 服务器的最小替代品，仅供本机运行与测试，不是产品的服务器。
 * 只用 JDK 的 HTTP 服务器，绑定 127.0.0.1 上给定的端口(0 为任一空闲端口)：
 *   GET  /Mobile/Code.aspx          服务器识别码(地址对话框校验的那个)
 *   GET  /Mobile/Version.aspx       服务器发布的 App 版本(启动时给定)
 *   GET  /resource/mobile/zymobile.apk  给定 apk 文件的内容
 *   POST /Mobile/Log.aspx           解码表单字段 msg，打印并保存
 *   其它                            404
 * 单独运行：java stubs/zy/server/MobileServer.java 端口 版本 [apk文件]
 */
package zy.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobileServer {
	public static final String CODE = "346426827840749400";
	public final List<String> logs = new CopyOnWriteArrayList<String>(); //收到的错误信息
	private final HttpServer server;

	public MobileServer(int port, String version, Path apk) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if ("GET".equals(method) && path.equals("/Mobile/Code.aspx")) {
				send(exchange, 200, CODE.getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(method) && path.equals("/Mobile/Version.aspx")) {
				send(exchange, 200, version.getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(method) && path.equals("/resource/mobile/zymobile.apk") && apk != null) {
				send(exchange, 200, Files.readAllBytes(apk));
			} else if ("POST".equals(method) && path.equals("/Mobile/Log.aspx")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String pair : body.split("&")) {
					if (pair.startsWith("msg=")) {
						String msg = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
						System.out.println("Log.aspx msg: " + msg);
						logs.add(msg);
					}
				}
				send(exchange, 200, new byte[0]);
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		MobileServer server = new MobileServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? Path.of(args[2]) : null);
		System.out.println("MobileServer on 127.0.0.1:" + server.getPort());
	}
}
