package de.bos_bremen.basecard.common.crypto;

import java.security.Key;

/**
 * Stand-in for the card library's algorithm of a key type K, described by its parameter spec P.
 */
public class Algorithm<K extends Key, P extends CardExecutionParameterSpec> {

    private final P algorithmParameterSpec;

    public Algorithm(P algorithmParameterSpec) {
        this.algorithmParameterSpec = algorithmParameterSpec;
    }

    public P getAlgorithmParameterSpec() {
        return algorithmParameterSpec;
    }
}
