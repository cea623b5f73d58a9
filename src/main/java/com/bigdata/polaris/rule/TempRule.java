/*
 * Loads a tab-separated rule table from a bzip2 stream, decrypting it, and tags a domain,
 * optionally with a URL, using the rule ids themselves as tags. Domain-only rows map the domain to
 * an id. Rows with a URL column map the domain to a URL pattern and then to an id. extractTag
 * returns "id\t" for a domain-only match; for id 3000 it returns the id followed by the URL's
 * first path segment. It also adds "id\t" for each stored pattern found inside the URL.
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

public class TempRule implements Serializable {
	private static final long serialVersionUID = 5901508709762L;
	/**
	 * Maps a domain to an id for rows with no URL; a later row for the same domain replaces the
	 * earlier id.
	 */
	private Map<String, Integer> business;
	private Map<String, Map<String, Integer>> business1;
	private Set<String> domains;

	public TempRule(InputStream rule, boolean flag) throws IOException {
		business = new HashMap<String, Integer>();
		business1 = new HashMap<String, Map<String, Integer>>();
		domains = new HashSet<String>();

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

			try {
				// Rows with a non-integer id or fewer than two columns are skipped, and the URL
				// column is optional.
				int id = Integer.parseInt(row[0].trim());
				String domain = row[1].trim();
				String url = null;
				if (row.length > 2 && !row[2].trim().isEmpty())
					url = row[2].trim();

				// ids from 10000 upwards are only loaded when flag is set
				if (id >= 10000 && !flag)
					continue;

				domains.add(domain);

				if (url == null)
					business.put(domain, id);
				else if (business1.containsKey(domain))
						business1.get(domain).put(url, id);
					else {
						Map<String, Integer> map = new HashMap<String, Integer>();
						map.put(url, id);
						business1.put(domain, map);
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

		// Null means an unknown domain; a known domain with no match gives an empty list.
		if (!domains.contains(domain))
			return null;

		List<String> res = new ArrayList<String>();
		Integer id = business.get(domain);
		if (id != null)
			if (id == 3000) {
				// id 3000 is tagged with the first path segment of the url
				if (url != null && !url.isEmpty()) {
					String segment = null;
					if (url.startsWith("http")) {
						String[] items = StringUtils
								.splitPreserveAllTokens(url, "/");
						if (items.length > 3)
							segment = items[3].trim();
					} else if (url.startsWith("/")) {
						String[] items = StringUtils
								.splitPreserveAllTokens(url, "/");
						// Example: /sports/x splits into "", "sports", "x", so items[1] is sports.
						if (items.length > 1)
							segment = items[1].trim();
					}

					// Segments of ten or more characters add nothing, as do URLs that start with
					// neither http nor a slash.
					if (segment != null && !segment.isEmpty() && segment.length() < 10)
						res.add(id + "\t" + segment);
				}
			} else
				res.add(id + "\t");

		Map<String, Integer> map = business1.get(domain);
		// Each stored pattern contained in the URL adds its id, so one URL can yield several tags.
		if (map != null && url != null && !url.isEmpty())
			for (Entry<String, Integer> entry : map.entrySet())
				if (url.contains(entry.getKey()))
					res.add(entry.getValue() + "\t");

		return res;
	}

	/**
	 * With no URL, id 3000 and all URL-pattern rules add nothing.
	 */
	public List<String> extractTag(String domain) throws IOException {
		return extractTag(domain, null);
	}
}
