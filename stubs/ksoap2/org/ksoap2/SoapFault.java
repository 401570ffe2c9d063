/*
 * Stand-in for ksoap2's SoapFault (see SoapEnvelope): the fault a service answered with.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
