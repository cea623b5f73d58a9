/*
 * Builds rule files the same way the jobs expect them, then checks CommonRule and TempRule
 * lookups, OSRule's first-match order and the id transposition round trip. ruleFile is public so
 * the Spark tests can write their config files with it.
 */
package com.bigdata.polaris.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bigdata.polaris.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;

public class RulesTest {

	/** A rule file as the jobs read it: the TSV text DES-encrypted with "business", then bzip2. */
	public static byte[] ruleFile(String tsv) throws Exception {
		// DES needs an 8-byte key, and "business" is 8 UTF-8 bytes; ECB with PKCS5 padding
		// encrypts the whole text in one doFinal.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("business".getBytes(StandardCharsets.UTF_8), "DES"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BZip2CompressorOutputStream bzip = new BZip2CompressorOutputStream(bytes);
		// Encryption happens before compression, so a reader must un-bzip first and decrypt
		// second.
		bzip.write(cipher.doFinal(tsv.getBytes(StandardCharsets.UTF_8)));
		// Closing writes the bzip2 trailer; reading bytes before this gives a truncated stream.
		bzip.close();
		return bytes.toByteArray();
	}

	private static List<String> sorted(List<String> list) {
		// Sorts in place so the assertion does not depend on the order extractTag returns matches
		// in.
		Collections.sort(list);
		return list;
	}

	@Test
	public void commonRuleMatchesDomainsAndUrlSubstrings() throws Exception {
		// Columns are id, domain, url substring and tag; the "x" row and the trailing blank line
		// are there to be skipped.
		CommonRule rule = new CommonRule(new ByteArrayInputStream(ruleFile(
				"0\ta.com\t\t101\n1\ta.com\t\t201\n0\tb.com\t/news\t102\nx\tc.com\t\t1\n\n")));

		// An empty substring column matches any url, so both a.com rows give "id\ttag" results.
		assertEquals(Arrays.asList("0\t101", "1\t201"), sorted(rule.extractTag("a.com", "http://a.com/x")));
		assertEquals(Arrays.asList("0\t102"), rule.extractTag("b.com", "http://b.com/news/1?y"));
		// A known domain with no matching substring gives an empty list, while an unknown domain
		// gives null.
		assertEquals(Collections.emptyList(), rule.extractTag("b.com", "http://b.com/sport"));
		// The one-argument form has no url, so b.com's "/news" row cannot match.
		assertEquals(Collections.emptyList(), rule.extractTag("b.com"));
		// Null shows the row with the non-numeric id "x" was not loaded.
		assertNull(rule.extractTag("c.com", "/"));
		assertNull(rule.extractTag("d.com", "/"));
		assertNull(rule.extractTag("", "/"));
	}

	@Test
	public void tempRuleLoadsHighIdsOnlyWithFlagAndTagsPathSegments() throws Exception {
		byte[] file = ruleFile("3000\ta.com\n5\tb.com\t/news\n10001\tc.com\n7\td.com\t\n");
		TempRule off = new TempRule(new ByteArrayInputStream(file), false);
		TempRule on = new TempRule(new ByteArrayInputStream(file), true);

		// The 10001 row is loaded only when the flag is true, so "off" knows nothing of c.com.
		assertNull(off.extractTag("c.com", "/x"));
		assertEquals(Arrays.asList("10001\t"), on.extractTag("c.com", "/x"));
		assertEquals(Arrays.asList("7\t"), on.extractTag("d.com"));

		assertEquals(Arrays.asList("3000\tshop"), on.extractTag("a.com", "http://a.com/shop/1"));
		assertEquals(Arrays.asList("3000\tvideo"), on.extractTag("a.com", "/video/2?x"));
		// A long first segment, or a url with a host but no scheme, yields no tag.
		assertEquals(Collections.emptyList(), on.extractTag("a.com", "/verylongsegment/1"));
		assertEquals(Collections.emptyList(), on.extractTag("a.com", "a.com/shop"));

		assertEquals(Arrays.asList("5\t"), on.extractTag("b.com", "http://b.com/news/9"));
		assertEquals(Collections.emptyList(), on.extractTag("b.com", "http://b.com/sport"));
	}

	@Test
	public void osRuleTakesTheFirstMatch() {
		// The order of checks matters: "Windows Phone" must win over "Windows" (4, not 1), Android
		// over Linux (2, not 6) and iPhone over Mac OS X (3, not 5).
		assertEquals(Integer.valueOf(4), OSRule.getOS("Windows Phone 8.0"));
		assertEquals(Integer.valueOf(1), OSRule.getOS("Windows NT 10.0"));
		assertEquals(Integer.valueOf(2), OSRule.getOS("Linux; Android 12"));
		assertEquals(Integer.valueOf(3), OSRule.getOS("iPhone; Mac OS X"));
		assertEquals(Integer.valueOf(5), OSRule.getOS("Macintosh; Mac OS X 10_15"));
		assertEquals(Integer.valueOf(6), OSRule.getOS("X11; Linux x86_64"));
		assertNull(OSRule.getOS("curl/8.0"));
		assertNull(OSRule.getOS(""));
	}

	@Test
	public void transpositionRoundTripsUpperCaseIds() {
		// Upper-case letters are lowered and the first six and the remaining characters are each
		// reversed: "ABCDEFGH" becomes "fedcba" + "hg".
		assertEquals("fedcbahg", CommonUtil.transpositionString("ABCDEFGH"));
		assertEquals("ABCDEFGH", CommonUtil.deTranspositionString("fedcbahg"));
		assertEquals("cba", CommonUtil.transpositionString("ABC"));
		assertEquals("ABC", CommonUtil.deTranspositionString("cba"));
	}
}
