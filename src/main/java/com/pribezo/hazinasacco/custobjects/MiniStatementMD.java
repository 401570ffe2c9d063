/*
 * Immutable statement row of three strings: date, description and amount. The constructor sets
 * them once and the getters read them. The amount stays text, so its sign and decimals are shown
 * exactly as given.
 */
package com.pribezo.hazinasacco.custobjects;

/**
 * One statement or schedule row: date, description and amount.
 */
public class MiniStatementMD {
    private final String date;
    private final String description;
    private final String amount;

    public MiniStatementMD(String date, String description, String amount) {
        this.date = date;
        this.description = description;
        this.amount = amount;
    }

    public String getDate() { return date; }

    public String getDescription() { return description; }

    public String getAmount() { return amount; }
}
