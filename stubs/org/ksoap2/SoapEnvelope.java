/*
 * Stand-in for the ksoap2 SOAP client library, which the registries here don't serve: only the
 * members the app calls, written from its calls.
 */
package org.ksoap2;

/** A SOAP envelope: what goes out (bodyOut) and what came back (bodyIn). */
public class SoapEnvelope {
	/** SOAP 1.1. */
	public static final int VER11 = 110;

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		// Only the version is kept, while ksoap2 also chooses the envelope and encoding namespaces
		// from it.
		this.version = version;
	}
}
