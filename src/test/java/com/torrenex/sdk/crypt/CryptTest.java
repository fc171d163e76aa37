/*
 * Checks that the AES, DES and RSA wrappers each decrypt what they encrypted, and that Md5 gives
 * the same lowercase hex digest for a string and for a file with the same bytes. The RSA keys are
 * made fresh in each run, and the file checks use a temporary folder that JUnit clears after each
 * test.
 */
package com.torrenex.sdk.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class CryptTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ciphersRoundTrip() throws Exception {
        Aes aes = new Aes("0123456789abcdef", "fedcba9876543210");
        // The text mixes Chinese and ASCII, so the round trip must keep multi-byte characters
        // intact, and the sealed form must differ from the input.
        String sealed = aes.encrypt("身份证 id card");
        assertNotEquals("身份证 id card", sealed);
        assertEquals("身份证 id card", aes.decrypt(sealed));

        Des des = new Des("12345678", "87654321");
        assertEquals("bank card", des.decrypt(des.encrypt("bank card")));

        // Each run makes a fresh 1024-bit pair and passes both keys Base64-encoded; DEFAULT flags
        // add line breaks, so Rsa has to accept them.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Rsa rsa = new Rsa(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT),
                Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT));
        assertEquals("活体", rsa.decrypt(rsa.encrypt("活体")));
    }

    @Test
    public void md5OfTextAndFile() throws Exception {
        // This is the lowercase hex MD5 of the three bytes "abc", and the file holding the same
        // bytes must give the same digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.encrypt("abc"));
        File file = folder.newFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.encryptFile(file));
        // A missing file gives an empty string rather than an exception.
        assertEquals("", Md5.encryptFile(new File(folder.getRoot(), "missing")));
    }
}
