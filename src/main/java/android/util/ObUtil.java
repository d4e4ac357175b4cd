/*
 * Reports whether a path names an existing file or directory, treating any exception, such as a
 * null path, as absent.
 */
package android.util;

import java.io.File;

public class ObUtil {
    public static boolean fileIsExists(String strFile) {
        try {
            File f=new File(strFile);
            if(!f.exists()) {
                return false;
            }
        } catch (Exception e) {

            return false;
        }
        return true;
    }
}
