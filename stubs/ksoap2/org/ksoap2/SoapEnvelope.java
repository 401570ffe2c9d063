/*
 * Stand-in for ksoap2 (org.ksoap2), which no package registry here serves: only the members the
 * app calls, doing real SOAP 1.1 over HTTP. The envelope of one call: bodyIn holds the reply.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    /** The reply's body element: a SoapObject, or a SoapFault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }
}
