package com.ericsson.pps.diameter.rfcapi.base;

/**
 * The Diameter stack that connections and listeners belong to. The SCTP transport uses only its
 * identity.
 */
public class DiameterStack {
}
