package com.pribezo.hazinasacco.custobjects;

/**
 * One of the member's accounts: its type and its masked number.
 */
public class AccountsMD {
    private final String label;
    private final String name;

    public AccountsMD(String label, String name) {
        this.label = label;
        this.name = name;
    }

    public String getLabel() { return label; }

    public String getName() { return name; }
}
