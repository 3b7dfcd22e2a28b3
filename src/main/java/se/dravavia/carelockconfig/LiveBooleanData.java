package se.dravavia.carelockconfig;

import androidx.lifecycle.LiveData;

/**
 * LiveData holding a Boolean, with a public setter
 */
public class LiveBooleanData extends LiveData<Boolean> {
    /**
     * setValue must be called on the main thread. Observers are notified on every set, even when
     * the value is unchanged.
     */
    public void setBooleanData(Boolean value) {
        setValue(value);
    }
}
