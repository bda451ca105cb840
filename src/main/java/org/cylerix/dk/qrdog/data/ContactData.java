package org.cylerix.dk.qrdog.data;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ContactData implements Serializable {
    public String fullName;
    public String nickname;
    public String organization;
    public String jobTitle;
    public String phoneticName;
    public String website;
    public String birthday;
    public String note;
    public String sipAddress;
    public String displayName;
    public String uid;
    public ArrayList<LabelData> phoneLabels = new ArrayList<>();
    public ArrayList<LabelData> emailLabels = new ArrayList<>();
    public ArrayList<TypeData> phones = new ArrayList<>();
    public ArrayList<AddressData> addresses = new ArrayList<>();
    public ArrayList<TypeData> emails = new ArrayList<>();
    public ArrayList<ImData> instantMessages = new ArrayList<>();

    public boolean isEmpty() {
        return (fullName == null || fullName.equals(""))
                && (nickname == null || nickname.equals(""))
                && (organization == null || organization.equals(""))
                && (jobTitle == null || jobTitle.equals(""))
                && (phoneticName == null || phoneticName.equals(""))
                && (website == null || website.equals(""))
                && (birthday == null || birthday.equals(""))
                && (note == null || note.equals(""))
                && (sipAddress == null || sipAddress.equals(""))
                && (displayName == null || displayName.equals(""))
                && (phoneLabels == null || phoneLabels.size() == 0)
                && (emailLabels == null || emailLabels.size() == 0)
                && (phones == null || phones.size() == 0)
                && (addresses == null || addresses.size() == 0)
                && (emails == null || emails.size() == 0)
                && (instantMessages == null || instantMessages.size() == 0)
                && (uid == null || uid.equals(""));
    }
}
