/*
 * Gathers a lock's identifying strings and three type records, and renders them as indented
 * JSON-style text through toString, which nests each ItemRecord's own toString output; null fields
 * print as the word null through the two stringOrNull overloads.
 */
package se.dravavia.carelockconfig;

import java.util.Locale;

public class LockInfo {
    String secret;
    String bleAddress;
    String serialNumber;
    ItemRecord softwareType;
    ItemRecord hardwareType;
    ItemRecord productType;
    String mainVersion;
    
    public LockInfo(String secret, String bleAddress, String serialNumber, ItemRecord softwareType, ItemRecord hardwareType, ItemRecord productType, String mainVersion) {
        this.secret = secret;
        this.bleAddress = bleAddress;
        this.serialNumber = serialNumber;
        this.softwareType = softwareType;
        this.hardwareType = hardwareType;
        this.productType = productType;
        this.mainVersion = mainVersion;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        // String fields are wrapped in quotes even when null, so a missing secret prints as "null"
        // in quotes, the same as the text null; values are inserted without escaping.
        sb.append(String.format("\t\"hlK\": \"%s\",\n", stringOrNull(secret)));
        sb.append(String.format("\t\"blId\": \"%s\",\n", stringOrNull(bleAddress)));
        sb.append(String.format("\t\"sNo\": \"%s\",\n", stringOrNull(serialNumber)));
        // Record lines carry no comma of their own, because ItemRecord.toString ends with "}," to
        // separate entries, while a null record prints bare null.
        sb.append(String.format("\t\"swType\": %s\n", stringOrNull(softwareType)));
        sb.append(String.format("\t\"hwType\": %s\n", stringOrNull(hardwareType)));
        sb.append(String.format("\t\"prodType\": %s\n", stringOrNull(productType)));
        sb.append(String.format("\t\"mainVersion\": \"%s\"\n", stringOrNull(mainVersion)));
        sb.append("}");
        
        return sb.toString();
    }

    private static String stringOrNull(String string) {
        return string == null ? "null" : string;
    }

    private static String stringOrNull(ItemRecord record) {
        return record == null ? "null" : record.toString();
    }

    public static class ItemRecord {
        int id;
        String name;

        public ItemRecord(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            // Locale.US keeps the id in ASCII digits whatever the device locale, so an id of 42
            // prints as 42.
            sb.append(String.format(Locale.US, "\t\t\"Id\": %d,\n", id));
            sb.append(String.format("\t\t\"Name\": \"%s\"\n", stringOrNull(name)));
            sb.append("\t},");

            return sb.toString();
        }
    }
}
