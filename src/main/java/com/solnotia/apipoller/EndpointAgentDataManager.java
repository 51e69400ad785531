/*
 * Declares a public class in the poller package with no fields, constructors or methods.
 */
package com.solnotia.apipoller;

public class EndpointAgentDataManager {
}
