package com.optimizely.integration;

/**
 * What a listener learns of an experiment: its ids and names, the user's variation and state
 * ("optimizelyExperimentDataState" + Running, Pending or Disabled), and whether the user has ever
 * viewed it.
 */
public class OptimizelyExperimentData {
    public String experimentId;
    public String experimentName;
    /**
     * Variation id and name stay null when the experiment has no active variation.
     */
    public String variationId;
    public String variationName;
    public String state;
    public boolean visitedEver;
}
