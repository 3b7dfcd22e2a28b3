/*
 * Holds private value slots for four types, a public EntryType tag that stays null until set, and
 * two public flags that start false.
 */
package se.dravavia.carelockconfig;

public class LockSettingsDefaultEntry {

    private static final String TAG = "MyApp_LockSettingsEntry";

    public enum EntryType {
        NOT_SET, STRING, INT, LONG, BOOLEAN;
    }

    private String stringEntry;
    private int intEntry;
    private long longEntry;
    private boolean booleanEntry;

    public EntryType entryType;
    public boolean hasConditions = false;
    public boolean hasDefaultValue = false;

}
