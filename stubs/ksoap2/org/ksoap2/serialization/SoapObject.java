/*
 * Stand-in for ksoap2's SoapObject (see org.ksoap2.SoapEnvelope): a named element with ordered
 * properties, used both for requests and for parsed replies.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each property's name and value in two parallel lists, filled together by addProperty, so
 * index i refers to one property in both.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<>();
    final List<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            text.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return text.append('}').toString();
    }
}
