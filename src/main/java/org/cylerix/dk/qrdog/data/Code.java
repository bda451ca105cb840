package org.cylerix.dk.qrdog.data;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class Code implements Serializable {
    public long id;
    public long createdAt;
    public long updatedAt;
    public long lastScanned;
    public long scanCount;
    public long favoriteOrder;
    public String text;
    public String notes;
    public String format;
    public String imagePath;

    @Override
    public boolean equals(Object o) {
        return o instanceof Code && id == ((Code) o).id;
    }
}
