package de.bos_bremen.basecard.common.crypto;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Stand-in for the card library's parameters of an algorithm run on the card: its JCA name.
 */
public class CardExecutionParameterSpec implements AlgorithmParameterSpec {

    private final String algorithmName;

    public CardExecutionParameterSpec(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }
}
