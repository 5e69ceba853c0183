/*
 * Accepts files whose lowercased absolute path ends with a dot followed by one of the given
 * extensions, and accepts directories only when the flag is set. The extension array is cloned and
 * lowercased, so the caller's array is left untouched and matching ignores case.
 */
package util;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFileFilter implements FileFilter {
  String[] extensions;
  String extension;
  boolean acceptDirectories;

  public ExtensionFileFilter(String description, String[] extensions, boolean acceptDirectories) {
    this.acceptDirectories = acceptDirectories;

    if (description == null) {
      // With a null description the first extension is used, so an empty array fails here.
      this.extension = extensions[0];
    } else this.extension = description;

    this.extensions = extensions.clone();

    lowerCaseAll(this.extensions);
  }

  private void lowerCaseAll(String[] a) {
    final int l = a.length;
    for (int i = 0; i < l; i++) a[i] = a[i].toLowerCase();
  }

  @Override
  public boolean accept(File file) {
    if (file.isDirectory()) {
      return acceptDirectories;
    }

    String path = file.getAbsolutePath().toLowerCase();

    for (String extension : extensions) {
      String end = extension;
      // The dot check makes "/a/photo.jpg" match "jpg" while "/a/myjpg" does not, because the
      // character before the suffix there is 'y'.
      if (path.endsWith(end) && (path.charAt(path.length() - end.length() - 1)) == '.') return true;
    }

    return false;
  }
}
