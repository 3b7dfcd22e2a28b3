package se.dravavia.carelockconfig;

/**
 * A LockSettingsEntry object is used when communicating commands regarding a specific setting.
 * This class contains methods for getting a certain setting, as multiple types are used by the
 * CareLock.
 * Currently supported types are String, int, long and boolean. These are also the types that
 * can be sent to this class constructor, new types need to be added as new objects
 */
public class LockSettingsEntry {

    // Use this for debugging
    private static final String TAG = "MyApp_LockSettingsEntry";

    public enum EntryType {
        NOT_SET, STRING, INT, LONG, BOOLEAN;
    }

    private String stringValue;
    private int intValue;
    private long longValue;
    private boolean booleanValue;

    public String displayName = null;
    
    public EntryType entryType;

    /**
     * Constructor used for integer values from the lock
     * @param intValue
     * @param displayName
     */
    public LockSettingsEntry(int intValue, String displayName) {
        this.intValue = intValue;
        this.entryType = EntryType.INT;
        this.displayName = displayName;
    }

    /**
     * Constructor used for longs, which are represented as numbers of size > 2^31-1
     * @param longValue
     * @param displayName
     */
    public LockSettingsEntry(long longValue, String displayName) {
        this.longValue = longValue;
        this.entryType = EntryType.LONG;
        this.displayName = displayName;
    }

    /**
     * Constructor used to create entries based on a generic Object value. Types that can be used
     * are String, Integer, Long and Boolean. See the specific constructors for further descriptions.
     * @param value
     * @param displayName
     * @throws IllegalArgumentException
     */
    public LockSettingsEntry(Object value, String displayName) throws IllegalArgumentException {

        // A null value becomes a STRING entry holding null, so getValue() returns null for it.
        if (value == null || value instanceof String) {
            this.entryType = EntryType.STRING;
            this.stringValue = (String) value;
        }
        else if (value instanceof Integer) {
            this.entryType = EntryType.INT;
            this.intValue = (int) value;
        }
        else if (value instanceof Long) {
            this.entryType = EntryType.LONG;
            this.longValue = (long)value;
        }
        else if (value instanceof Boolean) {
            this.entryType = EntryType.BOOLEAN;
            this.booleanValue = (boolean) value;
        }
        else {
            // value is non-null here, since null was handled as a String above.
            throw new IllegalArgumentException("Object of type " + value.getClass().getTypeName() + " cannot be interpreted as a String, Integer, Long, or Boolean.");
        }

        this.displayName = displayName;
    }

    /**
     * Constructor used for booleans, which are represented as the value 1 = true and 0 = false.
     * @param booleanValue
     * @param displayName
     */
    public LockSettingsEntry(boolean booleanValue, String displayName) {
        this.booleanValue = booleanValue;
        this.entryType = EntryType.BOOLEAN;
        this.displayName = displayName;
    }

    /**
     * Return the stored value from the current instance.
     * @return
     */
    public Object getValue() {
        switch (entryType) {
            case STRING:
                return stringValue;
            case BOOLEAN:
                return booleanValue;
            case INT:
                return intValue;
            case LONG:
                return longValue;
            default:
                return null;
        }
    }

    /**
     * Get the value as a string, regardless if it is originally a string, int or a boolean etc.
     * @return The value converted to a string
     */
    public String getStringValue() {
        switch (entryType) {
            case STRING:
                return stringValue;
            case BOOLEAN:
                return "" + booleanValue;
            case INT:
                return "" + intValue;
            case LONG:
                return "" + longValue;
            default:
                return null;
        }
    }

    /**
     * Get the value as a integer, regardless if it is originally a string, int or a boolean etc.
     * @return The value converted to a integer
     * @throws IllegalArgumentException
     */
    public int getIntValue() throws IllegalArgumentException {
        switch (entryType) {
            case STRING:
                return Integer.parseInt(stringValue);
            case BOOLEAN:
                return booleanValue ? 1 : 0;
            case INT:
                return intValue;
            case LONG:
                // The cast keeps only the low 32 bits, so a long above 2^31-1 wraps to a different
                // int.
                return (int) longValue;
            default:
                throw new IllegalArgumentException("Unknown entry type");
        }
    }

    /**
     * Get the value as a long, regardless if it is originally a string, long or a boolean etc.
     * @return The value converted to a long
     */
    public long getLongValue() throws IllegalArgumentException {
        switch (entryType) {
            case STRING:
                return Long.parseLong(stringValue);
            case BOOLEAN:
                return booleanValue ? 1 : 0;
            case INT:
                return intValue;
            case LONG:
                return longValue;
            default:
                throw new IllegalArgumentException("Unknown entry type");
        }
    }

    /**
     * Return the stored value from the current instance.
     * @return
     * @throws IllegalArgumentException
     */
    public boolean getBooleanValue() throws IllegalArgumentException {
        switch (entryType) {
            case STRING:
                // Accepts "true"/"false" in any case and exactly "1"/"0"; anything else, including
                // null, throws.
                if ("true".equalsIgnoreCase(stringValue))
                    return true;
                else if ("false".equalsIgnoreCase(stringValue))
                    return false;
                else if ("1".equals(stringValue))
                    return true;
                else if ("0".equals(stringValue))
                    return false;
                else
                    throw new IllegalArgumentException("Cannot interpret the String [" + stringValue + "] as a boolean value.");
            case BOOLEAN:
                return booleanValue;
            case INT:
                // Only 0 and 1 map to booleans, following the lock's 1 = true, 0 = false form.
                if (intValue == 1)
                    return true;
                else if (intValue == 0)
                    return false;
                else
                    throw new IllegalArgumentException("Cannot interpret the int value [" + intValue + "] as a boolean value.");
            case LONG:
                if (longValue == 1)
                    return true;
                else if (longValue == 0)
                    return false;
                else
                    throw new IllegalArgumentException("Cannot interpret the long value [" + longValue + "] as a boolean value.");
            default:
                throw new IllegalArgumentException("Unknown entry type");
        }
    }

    /**
     * Determines if this entry and another entry have the same value. This is different from the
     * standard Java equals method, as its purpose is to be used when checking the values, instead
     * of objects. The entries can be of different types, as long as the values are originally of
     * the same type they will be tested. String, integer, long and boolean are currently supported.
     * @param entry
     */
    public boolean equals(LockSettingsEntry entry) {

        if (entry == null) {
            return false;
        }

        Object entryValue = entry.getValue();

        if (entryValue == null) {
            return getValue() == null;
        } else if (getValue() == null) {
            return false;
        } else if (getValue().equals(entryValue)) {
            return true;
        }
        return false;
    }

}
