/*
 * Stand-in for the vendor's ERACOM provider and the HSM device behind it: the real provider is
 * not to be had here. It serves only the CRYPTOKI KeyStore, whose token is a PKCS#12 file (see
 * CryptokiKeyStore).
 */
package au.com.eracom.crypto.provider.slot1;

import java.security.Provider;

public class ERACOMProvider extends Provider {

    public ERACOMProvider() {
        super("ERACOM.1", "1.0", "Stand-in for the ERACOM HSM provider, slot 1");
        put("KeyStore.CRYPTOKI", CryptokiKeyStore.class.getName());
    }
}
