package com.solnotia.util.metrics;

/**
 * One page of a transaction test result.
 */
public class TDPage {
}
