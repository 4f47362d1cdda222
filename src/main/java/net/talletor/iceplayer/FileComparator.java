/*
 * Orders files by name alone, using an English-locale Collator, so directory and ICE listings sort
 * alphabetically.
 */
package net.talletor.iceplayer;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class FileComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        return Collator.getInstance(Locale.ENGLISH).compare(f1.getName(), f2.getName());
    }
}
