package de.bos_bremen.basecard.common.crypto;

/**
 * Stand-in for the card library's key usages.
 */
public interface UsageRelated {

    enum Usage {
        SIGNATURE
    }
}
