/*
 * Checks that CryptoUtil.encrypt, the way login, register and reset send a password, produces text
 * that plain DES with KEY decrypts back to the same 32-character MD5 hex.
 */
package com.kk.zhubojie.utils;

import static org.junit.Assert.assertEquals;

import com.zaltatro.framework.component.digest.Md5Util;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import org.junit.Test;

/** Login, register and reset send the password's MD5, DES-encrypted with the one key the server decrypts with. */
public class CryptoUtilTest {

    @Test
    public void hashedPasswordDecryptsWithTheOneKey() throws Exception {
        String hash = new Md5Util().getMd5("123456");
        assertEquals("e10adc3949ba59abbe56e057f20f883e", hash);

        String sent = CryptoUtil.encrypt(hash, CryptoUtil.KEY);
        // DES/ECB with PKCS5 padding, a key from KEY's UTF-8 bytes, and Base64 ciphertext is the
        // format encrypt must produce.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(CryptoUtil.KEY.getBytes("UTF-8"))));
        assertEquals(hash, new String(cipher.doFinal(Base64.getDecoder().decode(sent)), "UTF-8"));
    }
}
