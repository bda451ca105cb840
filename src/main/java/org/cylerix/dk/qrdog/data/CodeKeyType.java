package org.cylerix.dk.qrdog.data;

public class CodeKeyType {
    public int keyCode;
    public int keyType;

    public CodeKeyType(int keyCode, int keyType) {
        this.keyCode = keyCode;
        this.keyType = keyType;
    }
}
