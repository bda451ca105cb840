/*
 * Converts a contact or a calendar event into vCard 3.0 or iCalendar VEVENT text. buildEntries
 * turns a ContactData into an ordered list of property lines, each tagged with a section code from
 * 0 to 11. toVCardString wraps those lines in BEGIN/VERSION/END. toVEventString builds event text
 * straight from an EventData. All user text passes through escape. One itemN counter, local to
 * each buildEntries call, gives custom-labelled entries their group numbers, so no state is shared
 * between calls.
 */
package org.cylerix.dk.qrdog.craft;

import android.provider.ContactsContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.cylerix.dk.qrdog.data.AddressData;
import org.cylerix.dk.qrdog.data.ContactData;
import org.cylerix.dk.qrdog.data.EventData;
import org.cylerix.dk.qrdog.data.ImData;
import org.cylerix.dk.qrdog.data.LabelData;
import org.cylerix.dk.qrdog.data.TypeData;

/**
 * Holds only static methods and no fields, so any method can be called on its own without setup.
 */
public class VCard {

    /**
     * Builds the contact's property lines in a fixed order: name, nickname, organization,
     * department, title, phones, emails, websites, addresses, events, IMs, note. The second
     * TypeData argument records which of those sections the line came from. An entry whose label
     * is custom holds two lines joined by a newline.
     */
    public static ArrayList<TypeData> buildEntries(ContactData content) {
        ArrayList<TypeData> entries = new ArrayList<TypeData>();

        // Each null name part becomes empty so the N line always has five slots. A contact with
        // every part null gives "N:;;;;".
        String familyName = content.familyName != null ? content.familyName : "";
        String givenName = content.givenName != null ? content.givenName: "";
        String middleName = content.middleName != null ? content.middleName : "";
        String prefix = content.prefix != null ? content.prefix : "";
        String suffix  = content.suffix != null ? content.suffix : "";
        String nameFormat = "N:%s;%s;%s;%s;%s";
        // The values are escaped, so a ';' inside one of them stays in its own slot.
        String nameEntry = String.format(nameFormat, escape(familyName), escape(givenName), escape(middleName), escape(prefix), escape(suffix));
        // The name line is added even when all parts are empty, so the returned list always has at
        // least one entry.
        entries.add(new TypeData(nameEntry,0));

        // The optional single-value fields below are only added when they are non-null and
        // non-empty.
        if (content.nickname != null && content.nickname.equals("") == false) {
            String nicknameEntry = String.format("NICKNAME:%s",escape(content.nickname));
            entries.add(new TypeData(nicknameEntry,1));
        }

        if (content.organization != null && content.organization.equals("") == false) {
            String organizationEntry = String.format("ORG:%s",escape(content.organization));
            entries.add(new TypeData(organizationEntry,2));
        }

        if (content.department != null && content.department.equals("") == false) {
            String departmentEntry = String.format(";%s",escape(content.department));
            entries.add(new TypeData(departmentEntry,3));
        }

        if (content.jobTitle != null && content.jobTitle.equals("") == false) {
            String titleEntry = String.format("TITLE:%s",escape(content.jobTitle));
            entries.add(new TypeData(titleEntry,4));
        }

        // A single counter is shared by the phone, email, website, address and IM loops. The item
        // numbers therefore keep rising across sections and never restart.
        int itemCount = 0;
        // Fixed phone types become a TYPE parameter on a single line. TYPE_OTHER and any unlisted
        // type get a new item number and a separate X-ABLabel line.
        for (int i = 0; i < content.phones.size(); i++) {
            LabelData p = content.phones.get(i);
            // Starts as grouped, and each fixed-type case clears it. So only the TYPE_OTHER and
            // default branches produce the two-line itemN form.
            boolean grouped = true;
            String appleLabel = null;
            switch (p.type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:  {appleLabel = "HOME"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:  {appleLabel = "WORK"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:  {appleLabel = "MAIN"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:  {appleLabel = "CELL"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: {appleLabel = "FAX,HOME"; grouped = false;break;}
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:  {appleLabel = "FAX,WORK"; grouped = false;break;}
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:  {appleLabel = "FAX"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:  {appleLabel = "PAGER"; grouped = false; break;}
                // The pre-increment writes the new count into the label, and the value line below
                // reads the same count, so both lines share one itemN group.
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: {appleLabel = String.format("item%s.X-ABLabel:_$!<Other>!$_", ++itemCount); break;}
                // The label text is taken from p.label as is. With itemCount at 2 and label
                // "Boat", this yields "item3.X-ABLabel:Boat" and leaves itemCount at 3.
                default: {appleLabel = String.format("item%s.X-ABLabel:%s", ++itemCount, p.label);}
            }

            String phone = "";
            if (appleLabel != null) {
                if (grouped) {
                    // Continuing that example, value "555" yields "item3.TEL:555" followed by a
                    // newline and "item3.X-ABLabel:Boat". Both lines live in one entry.
                    phone = String.format("item%s.TEL:%s\n%s", itemCount, escape(p.value), appleLabel);
                } else {
                    // A fixed type puts its label in the parameter slot. Home with "555" gives
                    // "TEL;HOME:555", and fax home gives "TEL;FAX,HOME:555".
                    phone = String.format("TEL;%s:%s", appleLabel, escape(p.value));
                }
            } else {
                phone = String.format("TEL:%s", escape(p.value));
            }

            entries.add(new TypeData(phone,5));
        }

        // The email addresses are stored in LabelData.value, the same field the phone loop uses.
        for (int i = 0; i < content.emails.size(); i++) {
            LabelData p = content.emails.get(i);
            boolean grouped = true;
            String appleLabel = null;
            // Only home, work and other are mapped for email. Every other email type, mobile
            // included, takes the custom-label branch using p.label.
            switch (p.type) {
                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:  {appleLabel = "HOME"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:  {appleLabel = "WORK"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Email.TYPE_OTHER: {appleLabel = String.format("item%s.X-ABLabel:_$!<Other>!$_", ++itemCount); break;}
                default: {appleLabel = String.format("item%s.X-ABLabel:%s", ++itemCount, p.label);}
            }

            String email = "";
            if (appleLabel != null) {
                if (grouped) {
                    email = String.format("item%s.EMAIL:%s\n%s", itemCount, escape(p.value), appleLabel);
                } else {
                    email = String.format("EMAIL;%s:%s", appleLabel, escape(p.value));
                }
            } else {
                email = String.format("EMAIL:%s", escape(p.value));
            }

            entries.add(new TypeData(email,6));
        }


        // Websites come as TypeData rather than LabelData, so they have no label field of their
        // own.
        for (int i = 0; i < content.websites.size(); i++) {
            TypeData p = content.websites.get(i);
            boolean grouped = true;
            String appleLabel = null;
            switch (p.type) {
                case ContactsContract.CommonDataKinds.Website.TYPE_HOME:  {appleLabel = "HOME"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Website.TYPE_WORK:  {appleLabel = "WORK"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Website.TYPE_OTHER: {appleLabel = String.format("item%s.X-ABLabel:_$!<Other>!$_", ++itemCount); break;}
                // The label line here holds the numeric p.type itself. A type of 7 with itemCount
                // 4 gives "item5.X-ABLabel:7".
                default: {appleLabel = String.format("item%s.X-ABLabel:%s", ++itemCount, p.type);}
            }

            String website = "";
            if (appleLabel != null) {
                if (grouped) {
                    website = String.format("item%s.URL:%s\n%s", itemCount, escape(p.value), appleLabel);
                } else {
                    website = String.format("URL;%s:%s", appleLabel, escape(p.value));
                }
            } else {
                website = String.format("URL:%s", escape(p.value));
            }

            entries.add(new TypeData(website,7));
        }


        // Addresses use the same label scheme, with the five parts written as separate escaped ADR
        // components.
        for (int i = 0; i < content.addresses.size(); i++) {
            AddressData p = content.addresses.get(i);
            // A part the contacts provider leaves null (missing) is taken as an empty one.
            if (p.street == null) p.street = "";
            if (p.city == null) p.city = "";
            if (p.region == null) p.region = "";
            if (p.postalCode == null) p.postalCode = "";
            if (p.country == null) p.country = "";

            boolean grouped = true;
            String appleLabel = null;

            // An address with all five parts empty takes the ungrouped branch with an empty label.
            // It does not use up an item number, whatever its type.
            if (p.street.equals("") && p.city.equals("") && p.region.equals("") && p.postalCode.equals("") && p.country.equals("")) {
                appleLabel = "";
                grouped = false;
            } else {
                switch (p.type) {
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME: {
                        appleLabel = "HOME";
                        grouped = false;
                        break;
                    }
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK: {
                        appleLabel = "WORK";
                        grouped = false;
                        break;
                    }
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER: {
                        appleLabel = String.format("item%s.X-ABLabel:_$!<Other>!$_", ++itemCount);
                        break;
                    }
                    default: {
                        appleLabel = String.format("item%s.X-ABLabel:%s", ++itemCount, p.type);
                    }
                }
            }

            String composite = p.street;
            if (p.city.equals("")==false) composite = String.format("%s, %s", composite,p.city);
            if (p.region.equals("")==false) composite = String.format("%s, %s", composite,p.region);
            if (p.postalCode.equals("")==false) composite = String.format("%s, %s", composite,p.postalCode);
            if (p.country.equals("")==false) composite = String.format("%s, %s", composite,p.country);
            composite = QrDogCommons.trimOrNull(composite, true).replace(",","");

            String address = "";

            if (appleLabel != null) {
                if (grouped) {
                    // The two leading empty components are the ADR fields before street. Street,
                    // city, region, postal code and country then fill the remaining five slots in
                    // that order.
                    address = String.format("item%s.ADR:;;%s;%s;%s;%s;%s\n%s", itemCount, escape(p.street), escape(p.city), escape(p.region), escape(p.postalCode), escape(p.country), appleLabel);
                } else {
                    address = String.format("ADR;%s:;;%s;%s;%s;%s;%s", appleLabel, escape(p.street), escape(p.city), escape(p.region), escape(p.postalCode), escape(p.country));
                }
            } else {
                address = String.format("ADR:;;%s;%s;%s;%s;%s", escape(p.street), escape(p.city), escape(p.region), escape(p.postalCode), escape(p.country));
            }

            entries.add(new TypeData(address,8));
        }

        // Every entry in content.events becomes a BDAY line, whatever its type. Its value is
        // written unescaped.
        for (int i = 0; i < content.events.size(); i++) {
            TypeData e = content.events.get(i);
            String birthdayEntry = String.format("BDAY:%s",e.value);
            entries.add(new TypeData(birthdayEntry,9));
        }

        // IM entries combine two choices: the label scheme, picked by p.type, and the property
        // name, picked by p.protocol below.
        for (int i = 0; i < content.ims.size(); i++) {
            ImData p = content.ims.get(i);
            boolean grouped = true;
            String appleLabel = null;
            switch (p.type) {
                case ContactsContract.CommonDataKinds.Im.TYPE_HOME:  {appleLabel = "HOME"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Im.TYPE_WORK:  {appleLabel = "WORK"; grouped = false; break;}
                case ContactsContract.CommonDataKinds.Im.TYPE_OTHER: {appleLabel = String.format("item%s.X-ABLabel:_$!<Other>!$_", ++itemCount); break;}
                default: {appleLabel = String.format("item%s.X-ABLabel:%s", ++itemCount, p.type);}
            }

            // The protocol is chosen from the account's own protocol, not its type.
            String protocol = null;
            switch (p.protocol) {
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM: {protocol = "X-AIM"; break;}
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN: {protocol = "X-MSN"; break;}
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ: {protocol = "X-ICQ"; break;}
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER: {protocol = "X-JABBER"; break;}
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO: {protocol = "X-YAHOO"; break;}
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE: {protocol = "X-SKYPE"; break;}
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK: {protocol = "X-GTALK"; break;}
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ: {protocol = "X-QQ"; break;}
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM: {
                    // For a custom protocol, p.handle is compared to a few known names, each
                    // mapped to a fixed property. Any other handle, say "Chat", becomes "X-Chat".
                    // A null p.handle would throw here.
                    if (p.handle.equals("Twitter")) {
                        protocol = "X-TWITTER";
                    } else if (p.handle.equals("Gadu-Gadu")) {
                        protocol = "X-GADUGADU";
                    } else if (p.handle.equals("Groupwise")) {
                        protocol = "X-GROUPWISE";
                    } else if (p.handle.equals("Outlook IM")) {
                        protocol = "X-MS-IMADDRESS";
                    } else if (p.handle.equals("QQ")) {
                        protocol = "X-QQ";
                    } else {
                        protocol = String.format("X-%s", p.handle);
                    }
                    break;
                }
                default: {
                    // Protocols not listed also fall back to "X-" followed by p.handle, so
                    // p.handle must be set for them too.
                    protocol = String.format("X-%s", p.handle);
                }
            }

            String im = "";
            if (appleLabel != null) {
                if (grouped) {
                    // A custom IM type with protocol X-ICQ, value "123" and itemCount 5 gives
                    // "item6.X-ICQ:123" plus an "item6.X-ABLabel" line.
                    im = String.format("item%s.%s:%s\n%s", itemCount, protocol, escape(p.value), appleLabel);
                } else {
                    im = String.format("%s;%s:%s", protocol, appleLabel, escape(p.value));
                }
            } else {
                im = String.format("%s:%s", protocol, escape(p.value));
            }

            entries.add(new TypeData(im,10));
        }

        // The note, when present, is always the last entry, after all list-valued sections.
        if (content.note != null && content.note.equals("") == false) {
            // Escaped, so a line break in the note stays within its line.
            String noteEntry = String.format("NOTE:%s",escape(content.note));
            entries.add(new TypeData(noteEntry,11));
        }

        return entries;
    }

    /**
     * Emits one line per entry with newline separators and no trailing newline after END:VCARD.
     */
    public static String toVCardString(ContactData content) {
        ArrayList<TypeData> entries = buildEntries(content);

        StringBuilder sb = new StringBuilder();

        sb.append("BEGIN:VCARD").append("\n");
        sb.append("VERSION:3.0").append("\n");

        Iterator<TypeData> it = entries.iterator();
        while (it.hasNext()) {
            // A grouped entry already holds its own inner newline, so it comes out as two
            // consecutive lines.
            sb.append(it.next().value).append("\n");
        }

        sb.append("END:VCARD");

        return sb.toString();
    }

    /**
     * Formats an event as a VEVENT block. Start and end times are rendered with a pattern picked
     * by allDay. Text fields are trimmed, and an empty one is left out instead of written blank.
     */
    public static String toVEventString(EventData content) {

        String DATEFMT = "yyyyMMdd";
        String TIMEFMT = "yyyyMMdd'T'HHmmss";

        String dateFmt = DATEFMT;
        // All-day events get a date-only value in yyyyMMdd form. Others get a local date and time
        // in yyyyMMdd'T'HHmmss form, with no zone suffix.
        if (content.allDay == false) {
            dateFmt = TIMEFMT;
        }
        // SimpleDateFormat uses the device's default time zone, and new Date(long) reads startTime
        // and endTime as milliseconds since the epoch.
        SimpleDateFormat df = new SimpleDateFormat(dateFmt);

        String dateStart = df.format(new Date(content.startTime));
        String dateEnd   = df.format(new Date(content.endTime));

        String title, location, description, recurrency;

        // title is dereferenced without a null check, so content.title must be non-null. A title
        // that is blank after trimming gives no SUMMARY line.
        title = content.title.trim();
        if (title.equals("")) title = null;
        if (title != null) {
            title = "SUMMARY:"+escape(title);
        }

        // Unlike title, location and description may be null, and null is treated the same as
        // blank.
        location = content.location;
        if (location != null) location = location.trim();
        if ((location==null) || (location.equals(""))) {
            location = null;
        }
        if (location != null) {
            location = "LOCATION:"+escape(location);
        }

        description = content.description;
        if (description != null) description = description.trim();
        if ((description==null) || (description.equals(""))) {
            description = null;
        }
		if (description != null) {
			description = "DESCRIPTION:"+escape(description);
		}


        // The RRULE value is built from content.timeZone with all whitespace removed before
        // escaping. "FREQ=WEEKLY; COUNT=3" becomes "FREQ=WEEKLY\;COUNT=3".
        recurrency = content.timeZone;
        if (recurrency != null) {
            recurrency = recurrency.replaceAll("\\s+","");
            if ((recurrency==null) || (recurrency.equals(""))) recurrency = null;
            if (recurrency != null) {
                recurrency = "RRULE:"+escape(recurrency);
            }
        }

        StringBuilder sb = new StringBuilder();

        // Lines are written in this order: LOCATION, DESCRIPTION, SUMMARY, RRULE, URL (the
        // organizer field, where the parser keeps a URL line), then DTSTART and DTEND, which are
        // always written.
        sb.append("BEGIN:VEVENT\n");
        if (location != null) {
            sb.append(location).append("\n");
        }
        if (description != null) {
			sb.append(description).append("\n");
		}
		if (title != null) {
            sb.append(title).append("\n");
        }
        if (recurrency != null) {
            sb.append(recurrency).append("\n");
        }
        // The organizer is trimmed and written as a URL line without escaping. It is skipped when
        // null or blank.
        if (content.organizer != null && !content.organizer.trim().equals("")) {
            sb.append("URL:").append(content.organizer.trim()).append("\n");
        }
        // DTSTART and DTEND have no null check, since both times are primitives formatted above.
        sb.append("DTSTART:").append(dateStart).append("\n");
        sb.append("DTEND:").append(dateEnd).append("\n");
        sb.append("END:VEVENT");

        return sb.toString();
    }

    /**
     * Escapes the backslash first, so the backslashes added for the later characters are not
     * doubled. For example, "a;b" becomes "a\;b", and a newline becomes the two characters "\n". v
     * must be non-null.
     */
    public static String escape(String v) {
        return v.replace("\\","\\\\").replace(":", "\\:").replace(",","\\,").replace(";","\\;").replace("\n", "\\n");
    }
}
