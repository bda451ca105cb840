package org.cylerix.dk.qrdog.shared;

public interface IGenericOnComplete {
    void onComplete(Object result);
}
