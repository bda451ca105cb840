/*
 * A labelled entry with an extra handle string and a protocol number.
 */
package org.cylerix.dk.qrdog.data;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ImData extends LabelData {
    public String handle;
    public int protocol;
}
