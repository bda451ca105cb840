/*
 * Holds one postal address as separate string fields, with value and type coming from TypeData.
 */
package org.cylerix.dk.qrdog.data;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AddressData extends TypeData {
    public String country;
    public String region;
    public String city;
    public String postalCode;
    public String street;
}
