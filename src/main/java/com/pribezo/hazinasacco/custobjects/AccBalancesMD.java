/*
 * Immutable row for a balance list that holds an account name, a balance label and a balance value
 * as strings. The constructor sets all three once, and the getters only read them afterwards.
 */
package com.pribezo.hazinasacco.custobjects;

/**
 * One row of a balance list: the account, its label and its value.
 */
public class AccBalancesMD {
    private final String account_name;
    private final String account_balance_label;
    private final String account_balance_value;

    public AccBalancesMD(String account_name, String account_balance_label, String account_balance_value) {
        this.account_name = account_name;
        this.account_balance_label = account_balance_label;
        this.account_balance_value = account_balance_value;
    }

    public String getAccount_name() { return account_name; }

    public String getAccount_balance_label() { return account_balance_label; }

    public String getAccount_balance_value() { return account_balance_value; }
}
