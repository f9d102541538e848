/*
 * Loads a key store of the given type from its bytes.
 */
package br.com.zenmeren.ws.nfe.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Stand-in for the maker's web-service client library: loads a key store from its bytes.
 */
public final class SocketFactoryUtil {

    private SocketFactoryUtil() {
    }

    public static KeyStore initKeyStore(byte[] conteudo, String senha, String tipo) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance(tipo);
            keyStore.load(new ByteArrayInputStream(conteudo), senha == null ? null : senha.toCharArray());
            return keyStore;
        } catch (GeneralSecurityException e) {
            throw new IOException("Nao foi possivel carregar o certificado", e);
        }
    }
}
