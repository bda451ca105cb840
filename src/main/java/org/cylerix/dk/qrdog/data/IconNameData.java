package org.cylerix.dk.qrdog.data;

public class IconNameData {
    public Object iconData;
    public Object iconExtra;
    public int iconId;
    public String iconName;
    public String iconLabel;
    public int iconType;
    public int iconCount;
    public int width;
    public int height;

    @SuppressWarnings("WeakerAccess")
    public interface IIconNameResultCallback {
        void onIconNameResult(IconNameData data);
    }
}
