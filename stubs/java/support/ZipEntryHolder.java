// Stand-in: holds a zip file and one of its entries, under its renamed package.
package support;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipEntryHolder {
    public final int variant;
    public ZipFile zipFile;
    public ZipEntry zipEntry;

    public ZipEntryHolder(int variant) {
        this.variant = variant;
    }
}
