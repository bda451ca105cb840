/*
 * A typed value with an added free-text label.
 */
package org.cylerix.dk.qrdog.data;

@SuppressWarnings({"unused", "WeakerAccess"})
public class LabelData extends TypeData {
    public String label;
}
