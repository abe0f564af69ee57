/*
 * Checks Security.verifyPurchase with freshly generated RSA key pairs. A SHA1withRSA signature
 * over the exact purchase JSON, made by the key that is passed in, must verify. Altered data,
 * another key's signature, a null or malformed key string and an empty signature must all fail.
 * The sign helper produces signatures in the Base64 form the verifier receives.
 */
package de.syrero.android.core.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String PURCHASE = "{\"productId\":\"full\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";

    @Test
    public void onlyASignatureOfTheGivenKeyOverTheExactDataPasses() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        KeyPair otherKey = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
        String signature = sign(key, PURCHASE);

        assertTrue(Security.verifyPurchase(publicKey, PURCHASE, signature));
        // Changing only the product id keeps the JSON well formed, so the failure can only come
        // from the signature no longer matching the bytes.
        assertFalse(Security.verifyPurchase(publicKey, PURCHASE.replace("full", "alarms"), signature));
        assertFalse(Security.verifyPurchase(publicKey, PURCHASE, sign(otherKey, PURCHASE)));
    }

    @Test
    public void missingOrMalformedInputNeverPasses() throws Exception {
        // Without an initialize call the provider's default RSA key size is used, which is enough
        // for these rejection cases.
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String signature = sign(key, PURCHASE);

        assertFalse(Security.verifyPurchase(null, PURCHASE, signature));
        assertFalse(Security.verifyPurchase("not a key", PURCHASE, signature));
        assertFalse(Security.verifyPurchase(Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP), PURCHASE, ""));
    }

    /**
     * NO_WRAP keeps the Base64 on one line, the same form used for the public key string.
     */
    private static String sign(KeyPair key, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }
}
