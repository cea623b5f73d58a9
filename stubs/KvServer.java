// Stand-in for the key-value service that TagConveyor.setKV uploads to; not the real service.
// Start: java stubs/KvServer.java PORT REF PASSWORD STORE_FILE, then kv.url=http://127.0.0.1:PORT/kv/{sign}/set

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KvServer {
	static String md5Hex(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String ref = args[1];
		String pwd = args[2];
		String storeFile = args[3];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/kv/", (HttpExchange ex) -> {
			String res;
			try {
				// the path is /kv/{sign}/set, and the sign is checked against today's date as the client builds it
				String[] path = ex.getRequestURI().getPath().split("/");
				String seed = new SimpleDateFormat("yyyyMMdd").format(new Date());
				String sign = md5Hex("ref=" + ref + "&password=" + md5Hex(pwd) + "&seed=" + seed);
				Map<String, String> query = new HashMap<String, String>();
				for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
					String[] p = kv.split("=", 2);
					query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
				}
				if (path.length == 4 && path[2].equals(sign) && path[3].equals("set") && query.get("key") != null) {
					String part = query.get("part");
					// the store is the file: one part<TAB>key<TAB>value line a request, the last one wins
					synchronized (KvServer.class) {
						try (FileWriter w = new FileWriter(storeFile, true)) {
							w.write(part + "\t" + query.get("key") + "\t" + query.get("value") + "\n");
						}
					}
					res = "{\"code\":200,\"msg\":\"ok\"}";
				} else {
					res = "{\"code\":403,\"msg\":\"bad sign\"}";
				}
			} catch (Exception e) {
				res = "{\"code\":500,\"msg\":\"" + e.getMessage() + "\"}";
			}
			byte[] body = res.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		System.out.println("KvServer listening on 127.0.0.1:" + port);
	}
}
