/*
 * Serializable base pair of a string value and an int type, which the contact list entries build
 * on.
 */
package org.cylerix.dk.qrdog.data;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TypeData implements Serializable {
    public String value;
    public int type;

    public TypeData() {}

    public TypeData(String value, int type) {
        this.value = value;
        this.type = type;
    }
}
