/*
 * Runs TagPrinter on a local Spark context over a SequenceFile of "|"-delimited records and three
 * rule files made by RulesTest.ruleFile, then decrypts the output and checks the stats per user
 * and tag. Other tests check that xtag_rule.bz2 is read only when prov.id is in xtag.prov.id, and
 * that main works with an empty list. The static context is shared; the last test stops it and
 * builds a new one.
 */
package com.bigdata.polaris.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bigdata.polaris.rule.RulesTest;
import com.bigdata.polaris.util.CryptoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagPrinterTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static SparkConf sparkConf;
	private static JavaSparkContext jsc;
	private static File conf;

	@BeforeClass
	public static void start() throws Exception {
		File in = tmp.newFolder("in");
		conf = tmp.newFolder("conf");
		sparkConf = new SparkConf().setMaster("local[2]").setAppName("TagPrinterTest")
				.set("spark.ui.enabled", "false")
				.set("spark.input.dir", in.getPath())
				.set("spark.output.dir", new File(tmp.getRoot(), "out").getPath());
		jsc = new JavaSparkContext(sparkConf);
		// TagPrinter reads these three names from config.path; the ztag file adds a
		// path-restricted high id, 10001.
		Files.write(new File(conf, "tag_rule.bz2").toPath(),
				RulesTest.ruleFile("0\ta.com\t\t101\n1\ta.com\t\t201\n0\tb.com\t/news\t102\n"));
		Files.write(new File(conf, "xtag_rule.bz2").toPath(), RulesTest.ruleFile("0\ta.com\t\t301\n"));
		Files.write(new File(conf, "ztag_rule.bz2").toPath(),
				RulesTest.ruleFile("3000\ta.com\n5\tb.com\t/news\n10001\ta.com\t/x\n"));

		SequenceFile.Writer writer = SequenceFile.createWriter(jsc.hadoopConfiguration(),
				SequenceFile.Writer.file(new Path(in.getPath(), "part-0")),
				SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(Text.class));
		// Both records of user ABCDEFGH123 hit a.com, the second only through the column after the
		// empty domain, which is why its counts are 2.
		writer.append(new Text("1"), new Text(record(38, "ABCDEFGH123", "Mozilla iPhone", "http://a.com/shop/1", "a.com", "")));
		writer.append(new Text("2"), new Text(record(41, "ABCDEFGH123", "Android okhttp", "/video/2?x", "", "a.com")));
		// The empty value is dropped by the record reader; the short "a|b|c" record yields no user
		// in the expected output.
		writer.append(new Text("3"), new Text(""));
		writer.append(new Text("4"), new Text("a|b|c"));
		writer.append(new Text("5"), new Text(record(38, "XYZ0000000", "", "http://b.com/news/9", "b.com", "")));
		// The "/x" path matches rule 10001 and also gives "x" as the first segment for rule 3000.
		writer.append(new Text("6"), new Text(record(41, "XYZ0000000", "Windows NT", "http://a.com/x/verylongsegment", "a.com", "")));
		writer.close();
	}

	@AfterClass
	public static void stop() {
		jsc.stop();
	}

	/** A record of n columns with the user id, then user agent, url, domain and the next column. */
	private static String record(int n, String id, String ua, String url, String domain, String next) {
		String[] columns = new String[n];
		Arrays.fill(columns, "");
		// The user agent starts at column 26 in a 38-column record and at 28 otherwise: for n = 41
		// it is columns 28 to 31 for agent, url, domain and next.
		int at = n == 38 ? 26 : 28;
		columns[1] = id;
		columns[at] = ua;
		columns[at + 1] = url;
		columns[at + 2] = domain;
		columns[at + 3] = next;
		return String.join("|", columns);
	}

	/**
	 * ztag.prov.id lists prov.id, and with it the test expects the 10001 rule to apply.
	 */
	private static Properties properties(String xtagProvIDs) {
		Properties properties = new Properties();
		properties.setProperty("prov.id", "831");
		properties.setProperty("yyyymmdd", "20261217");
		properties.setProperty("config.path", conf.getPath());
		properties.setProperty("xtag.prov.id", xtagProvIDs);
		properties.setProperty("ztag.prov.id", "831");
		return properties;
	}

	@Test
	public void tagsEachUserFromTheRules() throws Exception {
		// The list contains 831, so rule 301 from xtag_rule.bz2 shows up in the tag 0 stats.
		new TagPrinter(jsc, properties("811,831")).run();

		CryptoUtil cryptoUtil = new CryptoUtil("CRYPTO_KEY_PLACEHOLDER", "CRYPTO_SALT_PLACEHOLDER");
		Map<String, String> lines = new HashMap<>();
		for (String line : Files.readAllLines(new File(tmp.getRoot(), "out/part-00000").toPath())) {
			String[] row = line.split("\t");
			// Each output line is user, tag id and a stat encrypted with CryptoUtil.
			lines.put(row[0] + " " + row[1], cryptoUtil.stringDecrypt(row[2]));
		}
		Map<String, String> expected = new HashMap<>();
		// the job joins these sets in hash order
		expected.put("fedcba321hg 0", "101&2,301&2,-" + String.join("&", new HashSet<>(Arrays.asList("2001", "2002"))));
		expected.put("fedcba321hg 3000", String.join(",", new HashSet<>(Arrays.asList("shop", "video"))));
		// One record each from a.com and b.com gives count 1 for 101, 102 and 301.
		expected.put("000zyx0000 0", "101&1,102&1,301&1,");
		expected.put("000zyx0000 3000", "x");
		expected.put("000zyx0000 5", "1");
		expected.put("000zyx0000 10001", "1");
		assertEquals(expected, lines);
	}

	@Test
	public void locationRuleIsReadOnlyForListedProvinces() throws Exception {
		File xtag = new File(conf, "xtag_rule.bz2");
		File aside = new File(tmp.getRoot(), "xtag_rule.bz2");
		Files.move(xtag.toPath(), aside.toPath());
		try {
			// 811 does not list prov.id 831, so the constructor never opens the missing file;
			// listing 831 must throw FileNotFoundException.
			new TagPrinter(jsc, properties("811"));
			try {
				new TagPrinter(jsc, properties("831"));
				fail("a listed province needs xtag_rule.bz2");
			} catch (FileNotFoundException e) {
			}
		} finally {
			// Moving the file back in finally keeps it there for the other tests.
			Files.move(aside.toPath(), xtag.toPath());
		}
	}

	@Test
	public void startsWithAnEmptyProvinceList() throws Exception {
		// main makes its own context from the system properties, so the shared one stops meanwhile
		jsc.stop();
		System.setProperty("spark.master", "local[2]");
		System.setProperty("spark.app.name", "TagPrinter");
		System.setProperty("spark.ui.enabled", "false");
		System.setProperty("spark.input.dir", sparkConf.get("spark.input.dir"));
		System.setProperty("spark.output.dir", new File(tmp.getRoot(), "main").getPath());
		try {
			TagPrinter.main(new String[] {"prov.id=831", "yyyymmdd=20261217", "config.path=" + conf.getPath(),
					"xtag.prov.id=", "ztag.prov.id=831"});
		} finally {
			// Clearing the properties stops them leaking into later tests in the same JVM.
			for (String key : new String[] {"master", "app.name", "ui.enabled", "input.dir", "output.dir"}) {
				System.clearProperty("spark." + key);
			}
			// Rebuilt from the saved SparkConf so the remaining tests still have a running
			// context.
			jsc = new JavaSparkContext(sparkConf);
		}
		CryptoUtil cryptoUtil = new CryptoUtil("CRYPTO_KEY_PLACEHOLDER", "CRYPTO_SALT_PLACEHOLDER");
		for (String line : Files.readAllLines(new File(tmp.getRoot(), "main/part-00000").toPath())) {
			// With an empty xtag list, rule 301 must be missing from this user's tag 0 stat.
			if (line.startsWith("000zyx0000\t0\t")) {
				// no location rule 301 without a listed province
				assertEquals("101&1,102&1,", cryptoUtil.stringDecrypt(line.split("\t")[2]));
				return;
			}
		}
		// Reached only when no output line belongs to user 000zyx0000 with tag 0.
		fail("no tag 0 line for 000zyx0000");
	}
}
