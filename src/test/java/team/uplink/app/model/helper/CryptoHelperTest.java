package team.uplink.app.model.helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    /**
     * The suggestions server decrypts what the app encrypts and the other way round, so the
     * cipher, the key and IV decoding and the hash input must match the wire: reference values
     * from openssl (aes-128-cfb, sha512).
     */
    @Test
    public void encryptsAndHashesAsTheSuggestionsServerExpects() {
        String key = "AAECAwQFBgcICQoLDA0ODw==";
        String iv = "EBESExQVFhcYGRobHB0eHw==";
        String cipherText = "T5+DGI71VQHifY154vX1qQdX7OvNafu0Og==";

        assertEquals(cipherText, CryptoHelper.encryptWithAesCfb(iv, key, "Hallo Vorschlag: größer"));
        assertEquals("Hallo Vorschlag: größer", CryptoHelper.decryptWithAesCfb(iv, key, cipherText));
        assertEquals("nljC7Aa9icFNaD3RfORHgnzz5NkZlE0xIG56r4iW01wBPaCY1+dNEBur8qPmFis82g9DMEW63vzSas0Bwlp4PQ==",
                CryptoHelper.getBase64EncodedSha512("token", "salt"));
    }
}
