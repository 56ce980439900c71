package de.bos_bremen.algorithm_catalog;

/**
 * Stand-in for the algorithm catalog library (it can't be had here); only the policy date that
 * Utilities.logInformations prints.
 */
public final class AlgorithmCatalog {

    private AlgorithmCatalog() {
    }

    public static String getPolicyIssueDate() {
        return "none (stand-in without a policy)";
    }
}
