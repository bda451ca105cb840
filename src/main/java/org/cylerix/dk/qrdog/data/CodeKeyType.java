/*
 * Pairs an icon resource id with a name resource id.
 */
package org.cylerix.dk.qrdog.data;

public class CodeKeyType {
    public int iconRes;
    public int nameRes;

    public CodeKeyType(int iconRes, int nameRes) {
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }
}
