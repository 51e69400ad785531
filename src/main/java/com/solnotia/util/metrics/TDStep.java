package com.solnotia.util.metrics;

/**
 * One step of a transaction test result.
 */
public class TDStep {
}
