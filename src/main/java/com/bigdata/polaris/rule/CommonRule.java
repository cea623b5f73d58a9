/*
 * Loads a tab-separated rule table from a bzip2 stream, decrypting it, and matches a domain,
 * optionally with a URL, against it to return tag strings. The constructor fills two maps keyed by
 * the first column's id. Rows with an empty URL column map the domain to a rule id. Rows with a
 * URL map the tab-joined domain and URL to a rule id. The domain sets let extractTag reject
 * unknown domains early. extractTag returns each "id\truleID" pair whose domain matches exactly,
 * plus, when a URL is given, pairs whose URL pattern occurs inside it.
 */
package com.bigdata.polaris.rule;

import com.bigdata.polaris.util.CryptoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.lang3.StringUtils;

public class CommonRule implements Serializable {
	private static final long serialVersionUID = 22707019187364L;
	/**
	 * The outer key is the id from column one, and the inner key is the domain alone.
	 */
	private Map<Integer, Map<String, Integer>> business;
	/**
	 * The inner key joins domain and URL pattern with a tab, and extractTag splits it apart again.
	 */
	private Map<Integer, Map<String, Integer>> business1;
	/**
	 * Every domain loaded, with or without a URL; any other domain gets null from extractTag.
	 */
	private Set<String> domains;
	/**
	 * Holds only domains that have at least one URL-pattern rule, so other domains skip the
	 * pattern scan.
	 */
	private Set<String> domains1;

	public CommonRule(InputStream rule) throws IOException {
		business = new HashMap<Integer, Map<String, Integer>>();
		business1 = new HashMap<Integer, Map<String, Integer>>();
		domains = new HashSet<String>();
		domains1 = new HashSet<String>();

		BufferedReader reader = null;
		try {
			// rule file is bzip2-compressed and encrypted
			reader = new BufferedReader(new InputStreamReader(
					CryptoUtil.streamDecrypt(new BZip2CompressorInputStream(
							rule), "business_file".substring(0, 8))));
		} catch (Exception e) {
			throw new RuntimeException("business file can not read.");
		}
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.trim().isEmpty())
				continue;
			String[] row = StringUtils
					.splitPreserveAllTokens(line.trim(), "\t");

			// A row whose id or rule id is not an integer, or that has fewer than four columns, is
			// skipped. A later row with the same id and key replaces the earlier rule id.
			try {
				int id = Integer.parseInt(row[0].trim());
				String domain = row[1].trim();
				String url = row[2].trim();
				int ruleID = Integer.parseInt(row[3].trim());

				domains.add(domain);

				// Example: row "7\ta.com\t\t12" goes to business as {7: {a.com: 12}}, while
				// "7\ta.com\t/news\t13" goes to business1 as {7: {"a.com\t/news": 13}}.
				if (url.isEmpty()) {
					if (business.containsKey(id))
						business.get(id).put(domain, ruleID);
					else {
						Map<String, Integer> map = new HashMap<String, Integer>();
						map.put(domain, ruleID);
						business.put(id, map);
					}
				} else {
					domains1.add(domain);

					if (business1.containsKey(id))
						business1.get(id).put(domain + "\t" + url, ruleID);
					else {
						Map<String, Integer> map = new HashMap<String, Integer>();
						map.put(domain + "\t" + url, ruleID);
						business1.put(id, map);
					}
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			}
		}
		reader.close();
	}

	public List<String> extractTag(String domain, String url)
			throws IOException {
		if (domain == null || domain.isEmpty())
			return null;

		// Null means the domain is unknown; a known domain with no matching rule gives an empty
		// list.
		if (!domains.contains(domain))
			return null;

		List<String> res = new ArrayList<String>();
		for (Entry<Integer, Map<String, Integer>> entry : business.entrySet()) {
			Integer ruleID = entry.getValue().get(domain);
			if (ruleID != null)
				res.add(entry.getKey() + "\t" + ruleID);
		}

		if (domains1.contains(domain) && url != null && !url.isEmpty()) {
			for (Entry<Integer, Map<String, Integer>> entry : business1
					.entrySet()) {
				for (Entry<String, Integer> entry1 : entry.getValue()
						.entrySet()) {
					String[] domainUrl = StringUtils.splitPreserveAllTokens(
							entry1.getKey(), "\t");
					if (domain.equals(domainUrl[0]) && url.contains(domainUrl[1]))
						res.add(entry.getKey() + "\t" + entry1.getValue());
				}
			}
		}

		return res;
	}

	/**
	 * With no URL, only rules loaded without a URL column can match.
	 */
	public List<String> extractTag(String domain) throws IOException {
		return extractTag(domain, null);
	}
}
