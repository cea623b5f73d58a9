/*
 * Runs TagConveyor end to end on a local Spark context over temporary folders. run() turns lines
 * of key, tag id and encrypted stat into sliced output, then setKV uploads each output line to an
 * in-process HTTP server that records part, key and value. The test reassembles the slices per
 * tag, decrypts and gunzips each batch, and compares the entries with the input. The context and
 * TagConveyor are static and shared by both tests.
 */
package com.bigdata.polaris.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bigdata.polaris.util.CryptoUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagConveyorTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static JavaSparkContext jsc;
	private static TagConveyor tagConveyor;
	private static File out;

	@BeforeClass
	public static void start() throws Exception {
		File in = tmp.newFolder("in");
		out = new File(tmp.getRoot(), "out");
		jsc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("TagConveyorTest")
				.set("spark.ui.enabled", "false")
				.set("spark.input.dir", in.getPath())
				.set("spark.output.dir", out.getPath()));
		Properties properties = new Properties();
		properties.setProperty("prov.id", "831");
		properties.setProperty("yyyymmdd", "20261217");
		tagConveyor = new TagConveyor(jsc, properties);
	}

	@AfterClass
	public static void stop() {
		jsc.stop();
	}

	/**
	 * setKV reads its service settings and the output directory from this configuration, so it
	 * uploads exactly the lines run() wrote.
	 */
	private static Configuration kvConf(String url, String provID) {
		Configuration conf = new Configuration();
		conf.set("kv.url", url);
		conf.set("kv.ref", "ref");
		conf.set("kv.pwd", "pwd");
		conf.set("prov.id", provID);
		conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
		return conf;
	}

	/** Decrypts one batch as TagConveyor's output key encrypts it, and unzips it. */
	private static String unzip(String batch) throws Exception {
		// Derives the AES key as CryptoUtil's constructor does: PBKDF2WithHmacSHA1, 1000
		// iterations, 128 bits.
		PBEKeySpec spec = new PBEKeySpec("OUT_KEY_PLACEHOLDER".toCharArray(),
				"SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 1000, 128);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
				SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES"));
		byte[] zipped = cipher.doFinal(Base64.getDecoder().decode(batch));
		return new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(zipped)),
				StandardCharsets.UTF_8)).readLine();
	}

	@Test
	public void slicesEachTagAndUploadsEveryLine() throws Exception {
		// TagPrinter's output: key, tag id and a stat encrypted with TagPrinter's key and salt
		CryptoUtil cryptoUtil = new CryptoUtil("CRYPTO_KEY_PLACEHOLDER", "CRYPTO_SALT_PLACEHOLDER");
		Map<Long, Set<String>> expected = new HashMap<>();
		List<String> lines = new ArrayList<>();
		// 148 lines carry tag 0 and 2 carry tag 7, enough for tag 0 to need several slices.
		for (int i = 0; i < 150; i++) {
			long tagID = i < 148 ? 0 : 7;
			String stat = DigestUtils.md5Hex("stat" + i);
			lines.add("user" + i + "\t" + tagID + "\t" + cryptoUtil.stringEncrypt(stat));
			// Expected entries are "user:stat" with the stat in plain text, so the job must
			// decrypt the stat before batching.
			expected.computeIfAbsent(tagID, k -> new HashSet<>()).add("user" + i + ":" + stat);
		}
		// A two-column line has no place in the expected entries, so the job must drop it.
		lines.add("too\tshort");
		Files.write(new File(tmp.getRoot(), "in/part-00000").toPath(), lines);

		// Must come before setKV, which uploads what this writes.
		tagConveyor.run();

		Map<String, String> received = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers any path under /kv/, so whatever fills the sign segment is accepted; each query
		// pair is assumed to contain "=".
		server.createContext("/kv/", ex -> {
			Map<String, String> query = new HashMap<>();
			for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
				String[] p = kv.split("=", 2);
				query.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
			}
			// The map is concurrent because the handler runs on the server's threads; a repeated
			// part and key overwrites the earlier value.
			received.put(query.get("part") + " " + query.get("key"), query.get("value"));
			byte[] body = "{\"code\":200,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			// Port 0 let the OS pick a free port, so the URL is built from the bound address.
			tagConveyor.setKV(kvConf("http://127.0.0.1:" + server.getAddress().getPort() + "/kv/{sign}/set", "831"));
		} finally {
			// Stopping in finally frees the port even when the upload throws.
			server.stop(0);
		}

		Map<String, String> written = new HashMap<>();
		for (String line : Files.readAllLines(new File(out, "part-00000").toPath())) {
			String[] kv = line.split("\t");
			// The "SH " prefix matches the part parameter, so the comparison also checks every
			// upload used that part.
			written.put("SH " + kv[0], kv[1]);
		}
		// Equality shows every written line was uploaded once and nothing else was sent.
		assertEquals(written, received);

		// slices in key order, joined and split on "|", give back each tag's entries
		Map<Long, String> slices = new TreeMap<>();
		for (Map.Entry<String, String> entry : received.entrySet()) {
			assertTrue(entry.getKey(), entry.getKey().startsWith("SH C_1217_"));
			assertTrue(entry.getValue().length() <= 511);
			// substring(10) drops the ten characters of "SH C_1217_", leaving the slice number.
			slices.put(Long.parseLong(entry.getKey().substring(10)), entry.getValue());
		}
		Map<Long, Set<String>> entries = new HashMap<>();
		Map<Long, StringBuilder> joined = new TreeMap<>();
		for (Map.Entry<Long, String> slice : slices.entrySet()) {
			// Slice number divided by 10000000 gives the tag id: 3 gives 0 and 70000001 gives 7;
			// the TreeMap joins slices in numeric order.
			joined.computeIfAbsent(slice.getKey() / 10000000, k -> new StringBuilder()).append(slice.getValue());
		}
		for (Map.Entry<Long, StringBuilder> tag : joined.entrySet()) {
			// Base64 batches hold no "|", so splitting the joined slices recovers each batch.
			for (String batch : tag.getValue().toString().split("\\|")) {
				for (String entry : unzip(batch).split("\\|")) {
					entries.computeIfAbsent(tag.getKey(), k -> new HashSet<>()).add(entry);
				}
			}
		}
		assertEquals(expected, entries);
		assertTrue("the 0 tag is cut into several slices", slices.containsKey(3L));
		// Tag 7's first slice is 7 × 10000000 + 1, so each tag numbers its slices from its own
		// base.
		assertTrue("tag 7 starts its own numbering", slices.containsKey(70000001L));
	}

	@Test
	public void unknownProvinceStopsTheUpload() throws Exception {
		try {
			// The test expects setKV to reject "999" with this message.
			tagConveyor.setKV(kvConf("http://127.0.0.1:1/kv/{sign}/set", "999"));
			fail("999 is no province");
		} catch (RuntimeException e) {
			assertEquals("invalid province id.", e.getMessage());
		}
	}
}
