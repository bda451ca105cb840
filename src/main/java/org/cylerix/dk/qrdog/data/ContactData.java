/*
 * Holds the fields of one contact as strings plus lists of phones, emails, websites, addresses,
 * events and IM handles, and can tell whether any of them carries data.
 */
package org.cylerix.dk.qrdog.data;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ContactData implements Serializable {
    public String fullName;
    public String nickname;
    public String organization;
    public String jobTitle;
    public String prefix;
    public String givenName;
    public String middleName;
    public String familyName;
    public String suffix;
    public String department;
    public String website;
    public String note;
    public String uid;
    // The lists start empty rather than null, and isEmpty treats a null list the same as an empty
    // one.
    public ArrayList<LabelData> phones = new ArrayList<>();
    public ArrayList<LabelData> emails = new ArrayList<>();
    public ArrayList<TypeData> websites = new ArrayList<>();
    public ArrayList<AddressData> addresses = new ArrayList<>();
    public ArrayList<TypeData> events = new ArrayList<>();
    public ArrayList<ImData> ims = new ArrayList<>();

    // Returns true only when every string is null or "" and every list is null or has no entries.
    // Whitespace counts as content, so a nickname of " " makes the contact non-empty. A single
    // entry in phones also makes it non-empty, even if that entry's own fields are all null.
    public boolean isEmpty() {
        return (fullName == null || fullName.equals(""))
                && (nickname == null || nickname.equals(""))
                && (organization == null || organization.equals(""))
                && (jobTitle == null || jobTitle.equals(""))
                && (prefix == null || prefix.equals(""))
                && (givenName == null || givenName.equals(""))
                && (middleName == null || middleName.equals(""))
                && (familyName == null || familyName.equals(""))
                && (suffix == null || suffix.equals(""))
                && (department == null || department.equals(""))
                && (website == null || website.equals(""))
                && (note == null || note.equals(""))
                && (websites == null || websites.size() == 0)
                && (events == null || events.size() == 0)
                && (phones == null || phones.size() == 0)
                && (addresses == null || addresses.size() == 0)
                && (emails == null || emails.size() == 0)
                && (ims == null || ims.size() == 0)
                && (uid == null || uid.equals(""));
    }
}
