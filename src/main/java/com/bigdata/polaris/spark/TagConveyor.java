/*
 * Runs a Spark job over tab-separated lines, each holding a key, a numeric tag id and an encrypted
 * stat. It decrypts each stat, groups the resulting key:stat strings by tag id, and re-encrypts
 * them in compressed batches cut into fixed-width chunks keyed by date and tag. Counters for
 * rejected or faulty records live in Spark accumulators and are printed after the output is saved.
 * A second phase, setKV, reads the part files from a configured directory and sends each key/value
 * line to an HTTP store from a thread pool. main runs the job first and setKV after it.
 */
package com.bigdata.polaris.spark;

import com.bigdata.polaris.util.CryptoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.spark.Accumulator;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

/**
 * Must be Serializable because the anonymous function fields below capture this instance, so Spark
 * ships the whole object, crypto utilities and accumulators included, to executors.
 */
public class TagConveyor implements Serializable {

	private static final long serialVersionUID = 1294067865432L;

	protected static final String NAME = "TAG_CONVEYOR";

	/**
	 * Maps the numeric prov.id read by setKV to the part code sent with every KV request; any id
	 * missing here makes setKV throw before sending anything.
	 */
	private static final Map<Integer, String> provMap = new HashMap<Integer, String>() {
		{
			// 华北
			put(811, "BJ");
			put(812, "TJ");
			put(813, "HE");
			put(814, "SX");
			put(815, "NM");
			// 东北
			put(821, "LN");
			put(822, "JL");
			put(823, "HL");
			// 华东
			put(831, "SH");
			put(832, "JS");
			put(833, "ZJ");
			put(834, "AH");
			put(835, "FJ");
			put(836, "JX");
			put(837, "SD");
			// 华中
			put(841, "HA");
			put(842, "HB");
			put(843, "HN");
			// 华南
			put(844, "GD");
			put(845, "GX");
			put(846, "HI");
			// 西南
			put(850, "CQ");
			put(851, "SC");
			put(852, "GZ");
			put(853, "YN");
			put(854, "XZ");
			// 西北
			put(861, "SN");
			put(862, "GS");
			put(863, "QH");
			put(864, "NX");
			put(865, "XJ");
		}
	};

	/**
	 * Transient so the driver-only context is left out when this object is serialized into tasks.
	 */
	private transient JavaSparkContext jsc;

	private String provID;

	private String yyyymmdd;

	private CryptoUtil cryptoUtilIn;

	private CryptoUtil cryptoUtilOut;

	private ConcurrentMap<String, Accumulator<Double>> accumulators;

	/**
	 * Every key used with accumulator() must appear here, since the map is filled only from this
	 * array in the constructor.
	 */
	private final String[] accumulatorKeys = { "RECORD_TOO_SHORT", "EMPTY_KEY", "INVALID_TAG_ID", "STAT_TRANS_ERROR",
			"EMPTY_STAT", "TRANS_ERROR", };

	/**
	 * yyyymmdd must have at least four characters, because the reduce step takes substring(4) of
	 * it for every output key.
	 */
	public TagConveyor(JavaSparkContext jsc, Properties properties) {
		this.jsc = jsc;
		this.provID = properties.getProperty("prov.id");
		this.yyyymmdd = properties.getProperty("yyyymmdd");
		// init crypto util
		try {
			this.cryptoUtilIn = new CryptoUtil("CRYPTO_KEY_PLACEHOLDER", "CRYPTO_SALT_PLACEHOLDER");
			this.cryptoUtilOut = new CryptoUtil("OUT_KEY_PLACEHOLDER", "SALT_PLACEHOLDER");
		} catch (Exception e) {
			throw new RuntimeException("init crypto util error.");
		}
		// init accumulators
		this.accumulators = new ConcurrentHashMap<String, Accumulator<Double>>();
		for (String key : accumulatorKeys) {
			accumulators.put(key, this.jsc.accumulator(0d, key));
		}
	}

	private void accumulator(String key) {
		// Throws a NullPointerException for a key not registered in the constructor.
		this.accumulators.get(key).add(1d);
	}

	/**
	 * Parses one input line into (tag id, "key:stat"). Each reject path bumps its counter and
	 * returns null, which the filter step then drops.
	 */
	private final PairFunction<String, Long, String> map = new PairFunction<String, Long, String>() {

		@Override
		public Tuple2<Long, String> call(String value) throws Exception {
			String[] rows = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, "\t");
			if (rows.length < 3) {
				accumulator("RECORD_TOO_SHORT");
				return null;
			}
			String k = rows[0].trim();
			if (k.isEmpty()) {
				accumulator("EMPTY_KEY");
				return null;
			}
			Long id;
			String stat = "";
			try {
				id = Long.parseLong(rows[1].trim());
			} catch (NumberFormatException e) {
				accumulator("INVALID_TAG_ID");
				return null;
			}
			try {
				stat = cryptoUtilIn.stringDecrypt(rows[2].trim()).trim();
			} catch (Exception e) {
				accumulator("STAT_TRANS_ERROR");
				return null;
			}
			// An empty decrypted stat is only counted; the record is still emitted as "key:".
			if (stat.isEmpty()) {
				accumulator("EMPTY_STAT");
			}
			return new Tuple2<Long, String>(id, k + ":" + stat);
		}
	};

	/**
	 * Removes the null tuples that map returns for rejected lines.
	 */
	private final Function<Tuple2<Long, String>, Boolean> filter = new Function<Tuple2<Long, String>, Boolean>() {
		@Override
		public Boolean call(Tuple2<Long, String> value) throws Exception {
			return value != null;
		}
	};

	/**
	 * For one tag id, collects distinct values into a set until their lengths plus one separator
	 * each pass 2000. It then compress-encrypts the joined batch and cuts the result into output
	 * records of at most max characters.
	 */
	private final FlatMapFunction<Tuple2<Long, Iterable<String>>, String> reduce = new FlatMapFunction<Tuple2<Long, Iterable<String>>, String>() {

		@Override
		public Iterable<String> call(Tuple2<Long, Iterable<String>> kvs) throws Exception {
			long tagID = kvs._1;
			List<String> list = new ArrayList<String>();
			int cnt = 0;
			int groupID = 1;
			// Chunks are max characters wide; a chunk of min characters or fewer is not emitted
			// mid-stream but carried into tmp and prefixed to the next batch.
			int max = 511;
			int min = 399;
			Set<String> set = new HashSet<String>();
			String tmp = "";
			for (String value : kvs._2) {
				set.add(value);
				cnt += value.length() + 1;
				if (cnt > 2000) {
					try {
						String str = cryptoUtilOut.stringCompressEncrypt(StringUtils.join(set, "|"));
						// The "|" appended after each encrypted batch separates batches once
						// chunks are concatenated again.
						str = tmp + str + "|";
						tmp = "";
						// Example: a 1100-character str gives chunks of 511, 511 and 78; the first
						// two are emitted as groups 1 and 2, and the 78-character tail moves to
						// tmp.
						for (int i = 0; i < str.length(); i += max) {
							String item;
							if (str.length() - i >= max) {
								item = str.substring(i, i + max);
							} else {
								item = str.substring(i);
							}
							if (item.length() > min) {
								// The key is "C_", yyyymmdd without its first four characters,
								// then tagID*10000000+groupID; tag 12 with group 3 gives
								// 120000003.
								String k = "C_" + yyyymmdd.substring(4) + "_" + (tagID * 10000000 + groupID);
								list.add(k + "\t" + item);
								groupID++;
							} else {
								tmp = item;
							}
						}
					} catch (Exception e) {
						accumulator("TRANS_ERROR");
					}
					// The counter and set reset even when encryption failed, so that batch's
					// values are dropped.
					cnt = 0;
					set.clear();
				}
			}
			// the remaining tail may be shorter than min, it is written anyway
			if (!set.isEmpty() || !tmp.isEmpty()) {
				String str = tmp;
				if (!set.isEmpty()) {
					try {
						str = str + cryptoUtilOut.stringCompressEncrypt(StringUtils.join(set, "|")) + "|";
					} catch (Exception e) {
						accumulator("TRANS_ERROR");
					}
				}
				// Here every chunk is emitted, including a last one of min characters or fewer.
				for (int i = 0; i < str.length(); i += max) {
					String item;
					if (str.length() - i >= max) {
						item = str.substring(i, i + max);
					} else {
						item = str.substring(i);
					}
					String k = "C_" + yyyymmdd.substring(4) + "_" + (tagID * 10000000 + groupID);
					list.add(k + "\t" + item);
					groupID++;
				}
			}
			return list;
		}
	};

	/**
	 * Sends one batch of key/value pairs as HTTP GET requests and releases one semaphore permit at
	 * the end, so setKV can start another batch.
	 */
	private class HttpSetKV implements Runnable {

		String kvUrl0;
		String kvRef;
		String kvPwd;
		String part;
		List<String[]> kvList;
		AtomicInteger successCnt;
		AtomicInteger failedCnt;
		Semaphore lock;

		public HttpSetKV(String kvUrl0, String kvRef, String kvPwd, String part, List<String[]> kvList,
				AtomicInteger successCnt, AtomicInteger failedCnt, Semaphore lock) {
			this.kvUrl0 = kvUrl0;
			this.kvRef = kvRef;
			this.kvPwd = kvPwd;
			this.part = part;
			this.kvList = kvList;
			this.successCnt = successCnt;
			this.failedCnt = failedCnt;
			this.lock = lock;
		}

		/**
		 * Signature is md5 of ref, md5 of the password and today's yyyyMMdd date, so it changes
		 * when the date changes.
		 */
		private String getSign() {
			String seed = DateFormatUtils.format(new Date(), "yyyyMMdd");
			return DigestUtils
					.md5Hex("ref=" + kvRef + "&password=" + DigestUtils.md5Hex(kvPwd) + "&seed=" + seed);
		}

		/**
		 * Returns the whole response body, one "\n" after each line, or an empty string on an I/O
		 * error, which the caller then counts as a failure.
		 */
		private String httpGet(String uri) {
			String res = "";
			BufferedReader br = null;
			URL url = null;
			HttpURLConnection urlConnection = null;
			try {
				url = new URL(uri);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setAllowUserInteraction(false);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					res += line + "\n";
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return res;
		}

		@Override
		public void run() {
			// kv.url must contain the literal {sign}, which is replaced with the computed
			// signature.
			String kvUrl = this.kvUrl0.replace("{sign}", this.getSign());
			String res;
			for (String[] kv : kvList) {
				try {
					String url = String.format("%s?key=%s&value=%s&part=%s", kvUrl, kv[0],
							URLEncoder.encode(kv[1], "UTF-8"), this.part);
					res = this.httpGet(url);
					// A request counts as successful only if the body contains ":200,".
					if (res.contains(":200,")) {
						this.successCnt.getAndIncrement();
					} else {
						// On failure the signature is rebuilt with the current date and the
						// request is tried once more before counting it as failed.
						kvUrl = this.kvUrl0.replace("{sign}", this.getSign());
						url = String.format("%s?key=%s&value=%s&part=%s", kvUrl, kv[0],
								URLEncoder.encode(kv[1], "UTF-8"), this.part);
						res = this.httpGet(url);
						if (res.contains(":200,")) {
							this.successCnt.getAndIncrement();
						} else {
							this.failedCnt.getAndIncrement();
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			this.lock.release();
		}
	}

	/**
	 * Reads every "part-" file under mapreduce.output.fileoutputformat.outputdir, decompressing by
	 * file extension when a codec matches. It sends non-blank lines split on tabs in batches of
	 * 100 to HttpSetKV workers.
	 */
	public void setKV(Configuration conf) throws IOException {
		System.out.println(String.format("%s, Begin to set KV.",
				DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")));
		String kvUrl0 = conf.get("kv.url");
		String kvRef = conf.get("kv.ref");
		String kvPwd = conf.get("kv.pwd");
		int provID = conf.getInt("prov.id", 0);
		String part = provMap.get(provID);
		if (part == null) {
			throw new RuntimeException("invalid province id.");
		}
		int threadNum = conf.getInt("kv.thread.num", 8);
		// The pool is unbounded, so this semaphore caps concurrent batches at kv.thread.num; a
		// permit is taken before each submit and returned by the worker.
		Semaphore lock = new Semaphore(threadNum);
		ExecutorService threadPool = Executors.newCachedThreadPool();
		AtomicInteger successCnt = new AtomicInteger(0);
		AtomicInteger failedCnt = new AtomicInteger(0);
		String filePath = conf.get("mapreduce.output.fileoutputformat.outputdir");
		BufferedReader reader = null;
		FileSystem fs = FileSystem.get(conf);
		FileStatus[] status = fs.listStatus(new Path(filePath));
		CompressionCodecFactory factory = new CompressionCodecFactory(conf);
		for (FileStatus file : status) {
			if (!file.getPath().getName().startsWith("part-")) {
				continue;
			}
			FSDataInputStream inputStream = fs.open(file.getPath());
			CompressionCodec codec = factory.getCodec(file.getPath());
			if (codec == null) {
				reader = new BufferedReader(new InputStreamReader(inputStream));
			} else {
				CompressionInputStream comInputStream = codec.createInputStream(inputStream);
				reader = new BufferedReader(new InputStreamReader(comInputStream));
			}
			String[] kv;
			List<String[]> kvList = new ArrayList<String[]>();
			String line = null;
			while (null != (line = reader.readLine())) {
				if (line.trim().isEmpty()) {
					continue;
				}
				kv = StringUtils.splitPreserveAllTokens(line, "\t");
				kvList.add(kv);
				// Each full batch of 100 is handed off and a new list started, so no worker shares
				// a list with the reader.
				if (kvList.size() == 100) {
					HttpSetKV httpSetKV = new HttpSetKV(kvUrl0, kvRef, kvPwd, part, kvList, successCnt, failedCnt, lock);
					try {
						lock.acquire();
						threadPool.execute(httpSetKV);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					kvList = new ArrayList<String[]>();
				}
			}
			if (kvList.size() > 0) {
				HttpSetKV httpSetKV = new HttpSetKV(kvUrl0, kvRef, kvPwd, part, kvList, successCnt, failedCnt, lock);
				try {
					lock.acquire();
					threadPool.execute(httpSetKV);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			reader.close();
		}
		if (null != reader) {
			reader.close();
		}
		// After shutdown, polls once a second until every submitted batch has finished, then
		// prints the totals.
		threadPool.shutdown();
		while (true) {
			try {
				if (threadPool.isTerminated()) {
					System.out.println(String.format("%s, Finish set KV, success: %d, failed: %d.",
							DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), successCnt.get(),
							failedCnt.get()));
					break;
				}
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads spark.input.dir, maps and filters lines, groups by tag id, chunks with reduce and
	 * repartitions into spark.reduce.tasks files (default 1) under spark.output.dir.
	 */
	public void run() throws Exception {
		/* load INPUT */
		SparkConf sparkConf = this.jsc.getConf();
		int reduceNum = sparkConf.getInt("spark.reduce.tasks", 1);
		JavaRDD<String> lines = this.jsc.textFile(sparkConf.get("spark.input.dir"));
		/* execute job */
		JavaPairRDD<Long, String> mapped = lines.mapToPair(map);
		JavaPairRDD<Long, String> filtered = mapped.filter(filter);
		JavaRDD<String> reduced = filtered.groupByKey().flatMap(reduce).repartition(reduceNum);
		/* save OUTPUT */
		reduced.saveAsTextFile(sparkConf.get("spark.output.dir"));
		/* show Accumulators value */
		for (Map.Entry<String, Accumulator<Double>> entry : accumulators.entrySet()) {
			// Printed only after saveAsTextFile, because accumulator values are filled in by the
			// tasks that this action runs.
			System.out.println("\t" + entry.getKey() + ": " + entry.getValue().value().longValue());
		}
	}

	public static void main(String[] args) throws Exception {
		JavaSparkContext jsc = new JavaSparkContext(new SparkConf());
		Properties properties = new Properties();
		for (String arg : args) {
			if (arg.trim().isEmpty()) {
				continue;
			}
			// Each argument must have the form key=value; the value runs to the end of the argument.
			String[] kv = arg.trim().split("=", 2);
			// An argument without "=" yields a one-element array and throws here.
			properties.setProperty(kv[0].trim(), kv[1].trim());
		}
		TagConveyor tagConveyor = new TagConveyor(jsc, properties);
		// setKV runs only after run() returns and the context is stopped, reading its settings
		// from the context's Hadoop configuration.
		try {
			tagConveyor.run();
		} finally {
			jsc.stop();
		}
		/* set KV */
		tagConveyor.setKV(jsc.hadoopConfiguration());
	}

}
