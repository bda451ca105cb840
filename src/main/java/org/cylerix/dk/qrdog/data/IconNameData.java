/*
 * Holds an icon, a name and resource ids for one list row, with a callback interface for
 * delivering such a row.
 */
package org.cylerix.dk.qrdog.data;

public class IconNameData {
    public Object iconData;
    public Object iconExtra;
    public int id;
    public String name;
    public String description;
    public int descriptionRes;
    public int viewType;
    public int iconRes;
    public int titleRes;

    @SuppressWarnings("WeakerAccess")
    public interface IIconNameResultCallback {
        void onIconNameResult(IconNameData data);
    }
}
