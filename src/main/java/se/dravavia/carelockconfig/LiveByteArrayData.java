/*
 * Exposes byte-array data as observable LiveData whose value any holder can set; setValue requires
 * the main thread.
 */
package se.dravavia.carelockconfig;

import androidx.lifecycle.LiveData;

public class LiveByteArrayData extends LiveData<byte[]> {

    public void setByteArrayData(byte[] data){
        setValue(data);
    }
}
