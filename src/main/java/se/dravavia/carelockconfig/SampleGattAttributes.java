/*
 * Maps known Bluetooth GATT service and characteristic UUID strings to readable names for three
 * lock families. lookup falls back to a default supplied by the caller. The map is filled once, in
 * the static block, from the public fields.
 */
package se.dravavia.carelockconfig;

import java.util.HashMap;

public class SampleGattAttributes
{
    private static final HashMap<String, String> attributes = new HashMap<>();

    // TM2 old carelocks
    public static String TM2_SERVICE = "F4D81000-5C54-4B65-8C34-7626B69EA130";
    public static String TM2_CHARACTERISTIC = "F4D81001-5C54-4B65-8C34-7626B69EA130";

    // ACE carelock
    public static String ACE_SERVICE = "00003000-1212-EFDE-1523-785FEABCD124";
    public static String ACE_CHARACTERISTIC = "00003002-1212-EFDE-1523-785FEABCD124";
    public static String ACE_AUTH_AND_STREAM_CHARACTERISTIC = "00003001-1212-EFDE-1523-785FEABCD124";    // Authentication and streaming

    // W9
    public static String W9_SERVICE = "ac001000-5359-4fb8-b8bb-cc9df3b82905";
    public static String W9_CHARACTERISTIC = "ac001001-5359-4fb8-b8bb-cc9df3b82905";

    /**
     * The field initializers above run first because they come before this block in the source.
     * Reassigning one of these fields later does not change the map.
     */
    static
    {
        // TM2 old carelocks
        attributes.put(TM2_SERVICE, "TM2 SERVICE");
        attributes.put(TM2_CHARACTERISTIC, "TM2 CHARACTERISTIC");

        // ACE carelock
        attributes.put(ACE_SERVICE, "ACE SERVICE");
        attributes.put(ACE_CHARACTERISTIC, "ACE CHARACTERISTIC");
        attributes.put(ACE_AUTH_AND_STREAM_CHARACTERISTIC, "ACE AUTH AND STREAM CHARACTERISTIC");

        // W9
        attributes.put(W9_SERVICE, "W9 SERVICE");
        attributes.put(W9_CHARACTERISTIC, "W9 CHARACTERISTIC");
    }

    /**
     * Matching is exact and case-sensitive. The W9 UUIDs are stored in lowercase and the others in
     * uppercase, so a differently cased string returns defaultName.
     */
    public static String lookup(String uuid, String defaultName)
    {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
