package com.lorrazo.xlib.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XCoderTest {
	XCoder coder = XCoder.getInstance();

	@Test
	public void md5IsLowerHexOfTextAndStream() {
		// The MD5 of "abc", in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", coder.getMD5("abc"));
		// The stream form hashes the text followed by the stream, so "a" plus "bc" gives the same
		// digest as "abc".
		assertEquals(coder.getMD5("abc"), coder.getMD5("a", new java.io.ByteArrayInputStream("bc".getBytes())));
		// The hex is left-padded to the given width: 10 becomes "0a".
		assertEquals("0a", coder.toHexString(10, 2));
	}

	@Test
	public void encodings() throws Exception {
		assertEquals("dTpw", coder.base64Encode("u:p"));
		java.io.File file = java.io.File.createTempFile("xcoder", ".txt");
		java.nio.file.Files.write(file.toPath(), "u:p".getBytes());
		assertEquals("dTpw", coder.base64Encode(file));
		// A missing file gives null rather than an exception.
		assertNull(coder.base64Encode(new java.io.File("/no/such/file")));
		assertEquals("a&amp;b&lt;c&gt;&quot;&apos;", coder.encodeXml("a&b<c>\"'"));
		String secret = coder.encrypt("device", "wonderland");
		assertNotEquals("wonderland", secret);
		assertEquals("wonderland", coder.decrypt("device", secret));
		// Decrypting with another key gives null.
		assertNull(coder.decrypt("other", secret));
	}
}
