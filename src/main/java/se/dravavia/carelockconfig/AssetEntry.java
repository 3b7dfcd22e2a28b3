/*
 * Shows an asset file name as styled text with its extension removed, optionally in one foreground
 * color, while fileName keeps the full original name.
 */
package se.dravavia.carelockconfig;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class AssetEntry extends SpannableString {

    public String fileName;

    static String displayName(String fileName) {

        // A dot at index zero does not count, so ".config" stays whole, while "map.v2.txt" cuts at
        // the last dot to "map.v2".
        if (fileName.indexOf(".") > 0) {
            return fileName.substring(0, fileName.lastIndexOf(".") );
        } else {
            return fileName;
        }

    }

    public AssetEntry(String fileName, int color) {

        super(displayName(fileName));
        this.fileName = fileName;
        setSpan(new ForegroundColorSpan(color), 0, displayName(fileName).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    public AssetEntry(String fileName) {

        super(displayName(fileName));
        this.fileName = fileName;
    }

}
