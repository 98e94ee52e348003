/*
 * Encrypts a password with the fixed key, writes it as encryptedpassword in an instance file, and
 * checks that reading the properties gives the clear password back through Constants.
 */
package com.dranedex.participantbatcher.util;

import static org.junit.Assert.*;

import com.dranedex.participantbatcher.BatcherRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptedPasswordIsReadAsTheClearPassword() throws Exception {
        String encrypted = Crypt.encrypt(Crypt.getKey(), "s3cret&pass");
        assertNotEquals("s3cret&pass", encrypted);
        BatcherRunner.writeInstance("crypt", tmp.getRoot(), "encryptedpassword=" + encrypted);

        PropertiesReader.readProperties("crypt");

        assertEquals("s3cret&pass", Constants.getConstant().getPassword());
    }
}
