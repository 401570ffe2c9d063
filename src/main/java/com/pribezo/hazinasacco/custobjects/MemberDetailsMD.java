package com.pribezo.hazinasacco.custobjects;

/**
 * One member detail: its label and its value.
 */
public class MemberDetailsMD {
    private final String label;
    private final String name;

    public MemberDetailsMD(String label, String name) {
        this.label = label;
        this.name = name;
    }

    public String getLabel() { return label; }

    public String getName() { return name; }
}
