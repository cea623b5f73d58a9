/*
 * Spark job that reads text records from sequence files, tags each record with rule sets loaded
 * from the Hadoop file system, groups the tags by record id and writes encrypted lines per id and
 * tag kind. The constructor loads the rules, counters and cipher. run chains the map, filter and
 * reduce functions into one pipeline, and main builds the context and properties from key=value
 * arguments. The map function emits a tab-separated value of general, unique and temporary parts
 * that the reduce function splits apart again, so both must agree on the separators. Named Spark
 * accumulators count skipped and emitted records and are printed after the save finishes.
 */
package com.bigdata.polaris.spark;

import com.bigdata.polaris.io.SequenceFileSkipEmptyAsTextInputFormat;
import com.bigdata.polaris.rule.CommonRule;
import com.bigdata.polaris.rule.OSRule;
import com.bigdata.polaris.rule.TempRule;
import com.bigdata.polaris.util.CommonUtil;
import com.bigdata.polaris.util.CryptoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.spark.Accumulator;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

public class TagPrinter implements Serializable {
    private static final long serialVersionUID = 8573310195879581L;
    protected static final String NAME = "TAG_PRINTER";

    /**
     * Transient because the anonymous function fields refer to this enclosing object, so Spark
     * serializes the whole TagPrinter into each task; the context is used only on the driver.
     */
    private transient JavaSparkContext jsc;

    private CommonRule commonRule;
    /**
     * Stays null unless prov.id appears in the xtag.prov.id list; map checks for null before using
     * it.
     */
    private CommonRule commonRuleLocation = null;
    private TempRule tempRule;

    private String provID;
    private String yyyymmdd;

    private CryptoUtil cryptoUtil;

    /**
     * Filled only with the names in accumulatorKeys, so every key passed to accumulator must be
     * one of them, or the lookup returns null.
     */
    private ConcurrentMap<String, Accumulator<Double>> accumulators;

    private final String[] accumulatorKeys = {
            "PARSE_GENERAL_ERROR",
            "PARSE_TEMPORARY_ERROR",
            "RECORD_INVALID_LENGTH",
            "3G",
            "4G",
            "EMPTY_AD",
            "EMPTY_URL",
            "EMPTY_DOMAIN",
            "EMPTY_UA",
            "VALUE_TRANS_ERROR",
            "MAP_OUT",
            "REDUCE_OUT"
    };

    public TagPrinter(JavaSparkContext jsc, Properties properties) throws IOException {
        this.jsc = jsc;

        provID = properties.getProperty("prov.id");
        yyyymmdd = properties.getProperty("yyyymmdd");

        Configuration conf = jsc.hadoopConfiguration();
        FileSystem fs = FileSystem.get(conf);

        Path path = new Path(properties.get("config.path") + "/tag_rule.bz2");
        // getFileStatus throws if the rule file does not exist, so a missing file makes
        // construction fail before any job runs.
        FileStatus sts = fs.getFileStatus(path);
        InputStream inputStream = fs.open(sts.getPath());
        commonRule = new CommonRule(inputStream);
        inputStream.close();
        // location rule
        Set<String> xTagProvSet = new HashSet<>();
        String xTagProvIDs = properties.getProperty("xtag.prov.id");
        if (null != xTagProvIDs && !xTagProvIDs.isEmpty()) {
            // Empty tokens are kept, so "11,,12" yields "11", "" and "12"; only exact matches
            // against prov.id count.
            xTagProvSet.addAll(Arrays.asList(StringUtils.splitPreserveAllTokens(xTagProvIDs, ",")));
        }
        // If prov.id is absent, provID is null and contains returns false, so no location rule is
        // loaded.
        if (xTagProvSet.contains(provID)) {
            Path path1 = new Path(properties.get("config.path") + "/xtag_rule.bz2");
            FileStatus sts1 = fs.getFileStatus(path1);
            InputStream inputStream1 = fs.open(sts1.getPath());
            commonRuleLocation = new CommonRule(inputStream1);
            inputStream1.close();
        }
        // temp rule
        Set<String> zTagProvSet = new HashSet<>();
        String zTagProvIDs = properties.getProperty("ztag.prov.id");
        if (null != zTagProvIDs && !zTagProvIDs.isEmpty()) {
            zTagProvSet.addAll(Arrays.asList(StringUtils.splitPreserveAllTokens(zTagProvIDs, ",")));
        }
        // The temporary rule file is always read; list membership only sets the boolean passed to
        // TempRule.
        Path path2 = new Path(properties.get("config.path") + "/ztag_rule.bz2");
        FileStatus sts2 = fs.getFileStatus(path2);
        InputStream inputStream2 = fs.open(sts2.getPath());
        tempRule = new TempRule(inputStream2, zTagProvSet.contains(provID));
        inputStream2.close();
        // init accumulators
        accumulators = new ConcurrentHashMap<>();
        for (String key : accumulatorKeys) {
            // Each counter starts at zero and is registered by name on the driver.
            accumulators.put(key, jsc.accumulator(0d, key));
        }
        // init crypto util
        try {
            // Any failure building the cipher aborts construction with an unchecked exception.
            cryptoUtil = new CryptoUtil("CRYPTO_KEY_PLACEHOLDER", "CRYPTO_SALT_PLACEHOLDER");
        } catch (Exception e) {
            throw new RuntimeException("init crypto util error.");
        }

    }

    /**
     * Called inside tasks; the summed totals are readable on the driver only after an action has
     * run.
     */
    private void accumulator(String key) {
        accumulators.get(key).add(1d);
    }

    private final PairFunction<Text, String, String> map = new PairFunction<Text, String, String>() {
        public Tuple2<String, String> call(Text value) throws Exception {
            // Splitting on the whole "|" while keeping empty tokens preserves field positions, so
            // "a||b" gives three fields.
            String[] rows = StringUtils.splitByWholeSeparatorPreserveAllTokens(value.toString(), "|");

            // Only the 38-field and 41-field layouts are accepted; a null return is dropped later
            // by filter.
            if (rows.length != 38 && rows.length != 41) {
                accumulator("RECORD_INVALID_LENGTH");
                return null;
            }

            String id = null;
            String url = null;
            String domain = null;
            String ua = null;

            if (rows.length == 38) {
                accumulator("3G");
                id = rows[1].trim();
                if (id.isEmpty()) {
                    accumulator("EMPTY_AD");
                    return null;
                }
                url = rows[27].trim();
                if (url.isEmpty()) {
                    accumulator("EMPTY_URL");
                    return null;
                }
                domain = rows[28].trim();
                // When the first domain field is empty the next field is tried; a 38-field record
                // with rows[28] empty and rows[29] "example.com" uses "example.com".
                if (domain.isEmpty()) {
                    domain = rows[29].trim();
                    if (domain.isEmpty()) {
                        accumulator("EMPTY_DOMAIN");
                        return null;
                    }
                }
                ua = rows[26].trim();
                if (ua.isEmpty()) {
                    // An empty user agent is counted but the record is still tagged.
                    accumulator("EMPTY_UA");
                }
            } else {
                accumulator("4G");
                id = rows[1].trim();
                if (id.isEmpty()) {
                    accumulator("EMPTY_AD");
                    return null;
                }
                url = rows[29].trim();
                if (url.isEmpty()) {
                    accumulator("EMPTY_URL");
                    return null;
                }
                domain = rows[30].trim();
                if (domain.isEmpty()) {
                    domain = rows[31].trim();
                    if (domain.isEmpty()) {
                        accumulator("EMPTY_DOMAIN");
                        return null;
                    }
                }
                ua = rows[28].trim();
                if (ua.isEmpty()) {
                    accumulator("EMPTY_UA");
                }
            }

            // extractTag may return null, and both lists are checked before use.
            List<String> businessList = commonRule.extractTag(domain, url);
            List<String> xBusinessList = null;
            if (null != commonRuleLocation) {
                xBusinessList = commonRuleLocation.extractTag(domain, url);
            }

            String general = "";
            String unique = "";
            // general part
            StringBuilder sb = new StringBuilder();
            if (null != businessList) {
                for (String business: businessList) {
                    // Tabs inside a tag become \2 so tabs stay free to separate the three output
                    // parts; the reducer splits each tag on \2 again.
                    sb.append(business.replace("\t", "\2"));
                    sb.append("\1");
                }
                // The OS-based unique value is set only when the general rules returned a list: OS
                // 3 gives "2001", OS 2 gives "2002", anything else leaves it empty.
                Integer osID = OSRule.getOS(ua);
                if (null != osID) {
                    if (osID == 3) {
                        unique = "2001";
                    } else if (osID == 2) {
                        unique = "2002";
                    }
                }
            }
            if (null != xBusinessList) {
                for (String business: xBusinessList) {
                    sb.append(business.replace("\t", "\2"));
                    sb.append("\1");
                }
            }
            if (sb.length() > 0) {
                // Removes the trailing \1 left after the last tag.
                sb.deleteCharAt(sb.length() - 1);
                general = sb.toString();
            }

            String temporary = "";
            // temp part
            List<String> zBusinessList = tempRule.extractTag(domain, url);
            StringBuilder sb1 = new StringBuilder();
            if (null != zBusinessList) {
                for (String business: zBusinessList) {
                    sb1.append(business.replace("\t", "\2"));
                    sb1.append("\1");
                }
            }
            if (sb1.length() > 0) {
                sb1.deleteCharAt(sb1.length() - 1);
                temporary = sb1.toString();
            }

            // A record with no general and no temporary tags is dropped even if unique was set.
            if (general.isEmpty() && temporary.isEmpty()) {
                return null;
            }
            accumulator("MAP_OUT");
            // For tags "0\25" and "0\29" on OS 3 the value is "0\25\10\29", a tab, "2001", a tab
            // and an empty temporary part.
            return new Tuple2<String, String>(id,
                    general
                    + "\t" + unique
                    + "\t" + temporary
            );
        }
    };

    private final Function<Tuple2<String, String>, Boolean> filter = new Function<Tuple2<String, String>, Boolean>() {
        public Boolean call(Tuple2<String, String> value) throws Exception {
            // Removes the null tuples that map returns for skipped records.
            return (value != null);
        }
    };

    private final FlatMapFunction<Tuple2<String, Iterable<String>>, String> reduce =
            new FlatMapFunction<Tuple2<String, Iterable<String>>, String>() {
        // Receives every mapped value for one id and turns them into zero or more output lines.
        public Iterable<String> call(Tuple2<String, Iterable<String>> kvs) throws Exception {
            // A TreeMap keeps rule ids in ascending order in the general output line.
            Map<Integer, Integer> generalRes = new TreeMap<>();
            Set<String> uniqueRes = new HashSet<>();
            Map<Integer, Set<String>> temporaryResSet = new HashMap<>();
            Map<Integer, Integer> temporaryRes = new HashMap<>();

            for (String value: kvs._2) {
                if (value.isEmpty()) {
                    continue;
                }

                // Empty trailing parts are kept, so "x\t\t" gives three fields; the length checks
                // cover values with fewer tabs.
                String[] row = StringUtils.splitPreserveAllTokens(value, "\t");
                String general = row[0];
                String unique = row.length > 1 ? row[1] : "";
                String temporary = row.length > 2 ? row[2] : "";

                // process general tag
                for (String item: StringUtils.splitPreserveAllTokens(general, "\1")) {
                    String[] kv = StringUtils.splitPreserveAllTokens(item, "\2");
                    try {
                        int id = Integer.parseInt(kv[0]);
                        int ruleID = Integer.parseInt(kv[1]);
                        // Only tags whose first part is 0 are counted, by their second part; other
                        // ids are ignored.
                        if (id == 0) {
                            if (generalRes.containsKey(ruleID)) {
                                generalRes.put(ruleID, generalRes.get(ruleID) + 1);
                            } else {
                                generalRes.put(ruleID, 1);
                            }
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric part skips that one tag without stopping the record.
                        accumulator("PARSE_GENERAL_ERROR");
                    }
                }

                // process unique tag
                for (String item: StringUtils.splitPreserveAllTokens(unique, "\1")) {
                    // The size is checked before adding, so the set holds at most eight distinct
                    // entries.
                    if (uniqueRes.size() <= 7) {
                        uniqueRes.add(item);
                    }
                }

                // process temporary tag
                for (String item: StringUtils.splitPreserveAllTokens(temporary, "\1")) {
                    String[] kv = StringUtils.splitPreserveAllTokens(item, "\2");
                    try {
                        int id = Integer.parseInt(kv[0]);
                        String itemValue = kv[1];
                        // A non-empty second part is collected as a distinct value per id; an
                        // empty one just counts occurrences of that id.
                        if (!itemValue.isEmpty()) {
                            if (temporaryResSet.containsKey(id)) {
                                temporaryResSet.get(id).add(itemValue);
                            } else {
                                Set<String> set = new HashSet<>();
                                set.add(itemValue);
                                temporaryResSet.put(id, set);
                            }
                        } else {
                            if (temporaryRes.containsKey(id)) {
                                temporaryRes.put(id, temporaryRes.get(id) + 1);
                            } else {
                                temporaryRes.put(id, 1);
                            }
                        }
                    } catch (NumberFormatException e) {
                        accumulator("PARSE_TEMPORARY_ERROR");
                    }
                }
            }
            // encrypt results
            List<String> list = new ArrayList<>();

            // The output key is the transposed id cut to its first 16 characters.
            String transposedID = CommonUtil.transpositionString(kvs._1);
            String outputKey = transposedID;
            if (transposedID.length() > 16) {
                outputKey = transposedID.substring(0, 16);
            }
            // general tag
            StringBuilder sb1 = new StringBuilder();
            // Each entry becomes "ruleID&count,", so rule 5 seen twice and rule 9 once give
            // "5&2,9&1,".
            for (Map.Entry<Integer, Integer> entry: generalRes.entrySet()) {
                sb1.append(entry.getKey() + "&" + entry.getValue());
                sb1.append(",");
            }
            if (sb1.length() > 0) {
                // Unique values are appended after "-" only when general counts exist; with unique
                // {2001} the example becomes "5&2,9&1,-2001".
                if (uniqueRes.size() > 0) {
                    sb1.append("-");
                    sb1.append(StringUtils.join(uniqueRes, "&"));
                }

                try {
                    // Counted before encryption, so a failed encryption is counted under both
                    // REDUCE_OUT and VALUE_TRANS_ERROR.
                    accumulator("REDUCE_OUT");
                    list.add(outputKey + "\t0\t" + cryptoUtil.stringEncrypt(sb1.toString()));
                } catch (Exception e) {
                    accumulator("VALUE_TRANS_ERROR");
                }
            }

            // temporary tag
            for (Map.Entry<Integer, Set<String>> entry: temporaryResSet.entrySet()) {
                try {
                    accumulator("REDUCE_OUT");
                    list.add(outputKey + "\t" + entry.getKey() + "\t" +
                            cryptoUtil.stringEncrypt(StringUtils.join(entry.getValue(), ",")));
                } catch (Exception e) {
                    accumulator("VALUE_TRANS_ERROR");
                }
            }
            // One line per id whose items had an empty value, carrying the occurrence count.
            for (Map.Entry<Integer, Integer> entry: temporaryRes.entrySet()) {
                try {
                    accumulator("REDUCE_OUT");
                    list.add(outputKey + "\t" + entry.getKey() + "\t" +
                            cryptoUtil.stringEncrypt(entry.getValue().toString()));
                } catch (Exception e) {
                    accumulator("VALUE_TRANS_ERROR");
                }
            }

            return list;
        }
    };

    public void run() throws Exception {
        SparkConf sparkConf = jsc.getConf();
        // Without spark.reduce.tasks the output is written as one part file.
        int reduceNum = sparkConf.getInt("spark.reduce.tasks", 1);

        // Input and output directories come from the Spark configuration, not from the properties
        // passed to the constructor.
        JavaRDD<Text> lines = jsc.newAPIHadoopFile(sparkConf.get("spark.input.dir"),
                SequenceFileSkipEmptyAsTextInputFormat.class,
                Text.class, Text.class, jsc.hadoopConfiguration()).values();
        JavaPairRDD<String, String> mapped = lines.mapToPair(map);
        JavaPairRDD<String, String> filtered = mapped.filter(filter);
        // groupByKey moves all values of an id to one task before reduce; repartition then sets
        // the number of output files.
        JavaRDD<String> reduced = filtered.groupByKey().flatMap(reduce).repartition(reduceNum);
        reduced.saveAsTextFile(sparkConf.get("spark.output.dir"));

        // Printed after saveAsTextFile because accumulator totals are complete only once that
        // action has finished.
        for (Map.Entry<String, Accumulator<Double>> entry: accumulators.entrySet()) {
            System.out.println("\t" + entry.getKey() + ": " + entry.getValue().value().longValue());
        }
    }

    public static void main(String[] args) throws Exception {
        JavaSparkContext jsc = new JavaSparkContext(new SparkConf());

        Properties properties = new Properties();
        for (String arg: args) {
            if (!arg.trim().isEmpty()) {
                // The limit of 2 keeps later "=" in the value, so "config.path=/a=b" sets
                // config.path to "/a=b".
                String[] kv = arg.trim().split("=", 2);
                properties.setProperty(kv[0].trim(), kv[1].trim());
            }
        }

        TagPrinter tagPrinter = new TagPrinter(jsc, properties);
        try {
            tagPrinter.run();
        } finally {
            // The context is stopped even when construction succeeds but run throws.
            jsc.stop();
        }
    }
}
