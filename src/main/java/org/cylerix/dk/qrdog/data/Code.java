/*
 * A serializable record of one saved code, with its text, content, format, label and several
 * numeric bookkeeping fields.
 */
package org.cylerix.dk.qrdog.data;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class Code implements Serializable {
    public long id;
    public long origin;
    public long updatedAt;
    public long formatOrdinal;
    public long starred;
    public long favoriteOrder;
    public String text;
    public String content;
    public String format;
    public String label;

    @Override
    public boolean equals(Object o) {
        // Equality looks only at id, so two instances with the same id but different text compare
        // equal.
        return o instanceof Code && id == ((Code) o).id;
    }
}
