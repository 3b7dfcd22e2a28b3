/*
 * Exposes string data as observable LiveData whose value any holder can set; setValue requires the
 * main thread.
 */
package se.dravavia.carelockconfig;

import androidx.lifecycle.LiveData;

public class LiveStringData extends LiveData<String> {

    public void setStringData(String data){
        setValue(data);
    }
}
