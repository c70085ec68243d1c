/*
 * Holds one contact group's id, title and owning account name and type, and toString prints each
 * on its own line.
 */
package com.melvovan.odbc.model;

public class ContactGroupModel {
    public long id;
    public String title;
    public String accountType;
    public String accountName;

    @Override
    public String toString() {
        return " mID:" + id + "\n mTitle:" + title
                + "\n mAccountType:" + accountType
                + "\n mAccountName:" + accountName;
    }
}
