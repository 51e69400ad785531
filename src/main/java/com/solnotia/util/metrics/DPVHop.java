package com.solnotia.util.metrics;

/**
 * One hop of a detailed path visualization route.
 */
public class DPVHop {
}
