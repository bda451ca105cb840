/*
 * Holds everything a code parse produced, including type, texts, urls, actions, extras, warnings,
 * contact, event and up to two intents. It can be passed between components as a Parcelable. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. copy()
 * builds a separate instance whose lists and map can be edited without touching the source.
 */
package org.cylerix.dk.qrdog.data;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.action.Actions;

@SuppressWarnings("WeakerAccess")
public class CodeParserResultData implements Parcelable {
    public QrDogCommons.CODE_TYPES codeType;
    public ArrayList<String> texts = new ArrayList<>();
    public ArrayList<String> urls = new ArrayList<>();
    public ArrayList<Actions> actions = new ArrayList<>();
    public HashMap<Integer, String> extras = new HashMap<>();
    public ArrayList<String> warnings = new ArrayList<>();
    public String rawText = null;
    public int buttonCount;
    public QrDogCommons.QRDOG_BARCODE_FORMAT barcodeFormat;
    public ContactData contact = new ContactData();
    public EventData event = new EventData();
    public Intent primaryIntent;
    public Intent secondaryIntent;
    public int screenType;

    public CodeParserResultData() {

    }

    /**
     * Field initializers run before this body, so extras is already an empty map that readMap
     * fills, while the other collections and objects are replaced by what was read. Reading in any
     * order other than writeToParcel's would hand one field's bytes to another.
     */
    protected CodeParserResultData(Parcel in) {
        codeType = (QrDogCommons.CODE_TYPES) in.readSerializable();
        texts = in.createStringArrayList();
        urls = in.createStringArrayList();
        actions = in.readArrayList(Actions.class.getClassLoader());
        in.readMap(extras, String.class.getClassLoader());
        warnings = in.createStringArrayList();
        rawText = in.readString();
        buttonCount = in.readInt();
        barcodeFormat = (QrDogCommons.QRDOG_BARCODE_FORMAT) in.readSerializable();
        primaryIntent = in.readParcelable(Intent.class.getClassLoader());
        // contact and event travel as Serializable objects inside the Parcel, so ContactData,
        // EventData and everything they hold must stay serializable.
        contact = (ContactData) in.readSerializable();
        secondaryIntent = in.readParcelable(Intent.class.getClassLoader());
        event = (EventData) in.readSerializable();
        screenType = in.readInt();
    }

    public static final Creator<CodeParserResultData> CREATOR = new Creator<CodeParserResultData>() {
        @Override
        public CodeParserResultData createFromParcel(Parcel in) {
            return new CodeParserResultData(in);
        }

        @Override
        public CodeParserResultData[] newArray(int size) {
            return new CodeParserResultData[size];
        }
    };

    /**
     * The lists and the extras map are copied into new containers, but their elements, contact,
     * event and both intents are shared with the source. Changing a contact field in the copy
     * therefore also changes it in the original.
     */
    public static CodeParserResultData copy(final CodeParserResultData that) {
        CodeParserResultData copy = new CodeParserResultData();
        copy.codeType = that.codeType;
        copy.texts = new ArrayList<>(that.texts);
        copy.urls = new ArrayList<>(that.urls);
        copy.actions = new ArrayList<>(that.actions);
        copy.extras = new HashMap<>(that.extras);
        copy.warnings = new ArrayList<>(that.warnings);
        copy.rawText = that.rawText;
        copy.buttonCount = that.buttonCount;
        copy.barcodeFormat = that.barcodeFormat;
        copy.primaryIntent = that.primaryIntent;
        copy.secondaryIntent = that.secondaryIntent;
        copy.contact = that.contact;
        copy.event = that.event;
        copy.screenType = that.screenType;
        return copy;
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(codeType);
        dest.writeStringList(texts);
        dest.writeStringList(urls);
        dest.writeList(actions);
        dest.writeMap(extras);
        dest.writeStringList(warnings);
        dest.writeString(rawText);
        dest.writeInt(buttonCount);
        dest.writeSerializable(barcodeFormat);
        dest.writeParcelable(primaryIntent, flags);
        dest.writeSerializable(contact);
        dest.writeParcelable(secondaryIntent, flags);
        dest.writeSerializable(event);
        dest.writeInt(screenType);
    }
}
