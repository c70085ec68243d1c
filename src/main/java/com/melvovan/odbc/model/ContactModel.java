/*
 * Gathers one contact's data: raw and aggregate ids, a single name and nickname, account name and
 * type, and lists of phones, emails, IM entries, addresses, organizations, groups, notes,
 * websites, events and relations. Each detail class extends ContactBaseItem and so shares an int
 * type and a String label. Equality and hashing follow contactId when it is non-empty and fall
 * back to object identity otherwise, and toString dumps everything for debugging.
 */
package com.melvovan.odbc.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人数据模型
 */
public class ContactModel {

    /**
     * Both ids are kept as strings; only contactId takes part in equals and hashCode.
     */
    public String rawContactId;
    public String contactId;
    public NameInfo name;
    public NicknameInfo nickname;
    /**
     * The lists start out empty rather than null, so toString and callers can iterate them without
     * null checks; name and nickname stay null until assigned.
     */
    public List<PhoneInfo> phones = new ArrayList<>();
    public List<EmailInfo> emails = new ArrayList<>();
    public List<IMInfo> imItems = new ArrayList<>();
    public List<AddressInfo> addresses = new ArrayList<>();
    public List<OrganizationInfo> organizations = new ArrayList<>();
    public String accountName;
    public String accountType;
    /**
     * Groups and notes reuse ContactBaseItem directly; toString prints only the type of each group
     * and only the label of each note.
     */
    public List<ContactBaseItem> groupIds = new ArrayList<>();
    public List<ContactBaseItem> notes = new ArrayList<>();
    public List<WebsiteInfo> websites = new ArrayList<>();
    public List<EventInfo> events = new ArrayList<>();
    public List<RelationInfo> relations = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ContactModel) {
            ContactModel other = (ContactModel) obj;
            // A non-empty id is compared with String.equals, so two models with id "12" are equal
            // whatever their other fields hold; an empty or null id, or an argument that is not a
            // ContactModel, falls through to identity comparison.
            if (!TextUtils.isEmpty(contactId)) {
                return contactId.equals(other.contactId);
            }
        }
        return super.equals(obj);
    }

    /**
     * Matches equals: models with the same non-empty contactId share a hash; others hash by identity.
     */
    @Override
    public int hashCode() {
        return TextUtils.isEmpty(contactId) ? super.hashCode() : contactId.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" RawContactId:").append(rawContactId);
        builder.append(" ContactId:").append(contactId);
        if (name != null) {
            builder.append("\n DisplayName:").append(name.displayName);
            // Given, family and middle names are joined with colons, and a missing part prints as
            // null, so only a given name of John gives "John:null:null".
            builder.append("\n ").append(name.givenName + ":");
            builder.append(name.familyName + ":");
            builder.append(name.middleName);
        }
        if (nickname != null) {
            builder.append("\n Nickname:").append(nickname.nickname);
        }
        builder.append("\n AccountName:").append(accountName);
        builder.append("\n AccountType:").append(accountType);

        // Each section resets the counter, so items are numbered from 0 within their own list.
        int i = 0;
        for (PhoneInfo p : phones) {
            builder.append("\n Phone " + i++);
            builder.append("\n Type:").append(p.type);
            builder.append("\n Label:").append(p.label);
            builder.append("\n Number:").append(p.number);
        }
        i = 0;
        for (EmailInfo email : emails) {
            builder.append("\n Email " + i++);
            builder.append("\n Type:").append(email.type);
            builder.append("\n Label:").append(email.label);
            // The email address is printed under the Number: tag, and the IM value below is
            // printed the same way.
            builder.append("\n Number:").append(email.address);
        }
        i = 0;
        for (IMInfo im : imItems) {
            builder.append("\n IM " + i++);
            builder.append("\n Type:").append(im.type);
            builder.append("\n Label:").append(im.label);
            builder.append("\n Number:").append(im.imValue);
        }

        i = 0;
        for (AddressInfo address : addresses) {
            builder.append("\n Address " + i++);
            builder.append("\n Type:").append(address.type);
            builder.append("\n Label:").append(address.label);
            builder.append("\n FormattedAddress:").append(address.formattedAddress);
            builder.append("\n Street:").append(address.street);
            builder.append("\n Pobox:").append(address.poBox);
            builder.append("\n Neighborhood:").append(address.neighborhood);
            builder.append("\n City:").append(address.city);
            builder.append("\n Region:").append(address.region);
            builder.append("\n PostCode:").append(address.postCode);
            builder.append("\n Country:").append(address.country);
        }

        i = 0;
        for (OrganizationInfo org : organizations) {
            builder.append("\n Organization " + i++);
            builder.append("\n Type:").append(org.type);
            builder.append("\n Label:").append(org.label);
            builder.append("\n Company:").append(org.company);
            builder.append("\n Job:").append(org.job);
        }


        // Group types follow a fixed header, each followed by a comma, so types 3 and 7 print as
        // "3,7,".
        builder.append("\n GroupID \n");
        for (ContactBaseItem group : groupIds) {
            builder.append(group.type + ",");
        }

        i = 0;
        for (ContactBaseItem note : notes) {
            builder.append("\n Note " + i++);
            builder.append("\n " + note.label);
        }

        i = 0;
        for (WebsiteInfo website : websites) {
            builder.append("\n Website " + i++);
            builder.append("\n Type:").append(website.type);
            builder.append("\n Label:").append(website.label);
            builder.append("\n Url:").append(website.url);
        }

        i = 0;
        for (EventInfo event : events) {
            builder.append("\n Event " + i++);
            builder.append("\n Type:").append(event.type);
            builder.append("\n Label:").append(event.label);
            builder.append("\n StartDate:").append(event.startDate);
        }

        i = 0;
        for (RelationInfo relation : relations) {
            builder.append("\n Relation " + i++);
            builder.append("\n Type:").append(relation.type);
            builder.append("\n Label:").append(relation.label);
            builder.append("\n Name:").append(relation.relatedName);
        }

        return builder.toString();
    }


    /**
     * Base of every detail item: type is an int code and label is free text; groupIds and notes
     * also use it on its own.
     */
    public static class ContactBaseItem {
        public int type;
        public String label;
    }

    /**
     * A flat summary of one raw contact with its ids, display name and account; ContactModel keeps
     * no field of this type.
     */
    public static class RawContactInfo {
        public String rawContactId;
        public String contactId;
        public String displayName;
        public String accountName;
        public String accountType;

        @Override
        public String toString() {
            return " RawContactId:" + rawContactId
                    + " ContactId:" + contactId
                    + " DisplayName:" + displayName
                    + " AccountName:" + accountName
                    + " AccountType:" + accountType;
        }

    }

    public static class NameInfo extends ContactBaseItem {
        public String displayName;
        public String familyName;
        public String givenName;
        public String middleName;
    }

    public static class NicknameInfo extends ContactBaseItem {
        public String nickname;
    }

    /**
     * Adds nothing to type and label, and ContactModel keeps no list of it.
     */
    public static class PortraitInfo extends ContactBaseItem{

    }

    public static class PhoneInfo extends ContactBaseItem {
        public String number;
    }

    public static class EmailInfo extends ContactBaseItem {
        public String address;
    }

    /**
     * formattedAddress is kept beside the separate parts; nothing here derives one from the other,
     * and toString prints both.
     */
    public static class AddressInfo extends ContactBaseItem {
        public String formattedAddress;
        public String street;
        public String poBox;
        public String neighborhood;
        public String city;
        public String region;
        public String postCode;
        public String country;
    }

    public static class IMInfo extends ContactBaseItem {
        public String imValue;
    }

    public static class OrganizationInfo extends ContactBaseItem {
        public String company;
        public String job;
    }

    public static class WebsiteInfo extends ContactBaseItem {
        public String url;
    }

    /**
     * startDate is kept as a String, and no parsing or validation happens in this class.
     */
    public static class EventInfo extends ContactBaseItem {
        public String startDate;
    }

    public static class RelationInfo extends ContactBaseItem {
        public String relatedName;
    }
}
