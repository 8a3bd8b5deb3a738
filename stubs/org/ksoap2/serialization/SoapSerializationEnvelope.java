/*
 * Stand-in for the ksoap2 SOAP client library, which the registries here don't serve: only the
 * members the app calls, written from its calls.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** When true the request's parameters are written in the operation's namespace, as .NET wants. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** @return the first property of the body that came back, or null when it has none */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		// Only the first property is returned, while ksoap2 returns a Vector of all of them when
		// the body has more than one.
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}
}
