/*
 * Supplies java.io.FileFilter objects, and the predicates behind them, for listing local files.
 * They select directories, non-empty files, files changed within a number of recent days, and
 * document files by extension. Each filter is an anonymous class that delegates to the matching
 * filterCode method on the shared instance. The public predicates can also be called directly on a
 * File or a path string. The instance holds no state, so filters can be reused and combined
 * freely.
 */
package kr.co.zenrarex.flyingfile.util;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;

public class FileFilterUtil {

    private static FileFilterUtil instance = null;

    public static FileFilterUtil getInstance() {
        if (instance == null) instance = new FileFilterUtil();

        return instance;
    }

    public FileFilter getBaseFileFilter() {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return FileFilterUtil.this.filterCodeBase(file);
            }
        };

        return filter;
    }

    /**
     * Folders pass whatever their age, while files must pass filterCodeRecentFile; this is the
     * same test as filterCodeFolderOrRecentFile.
     */
    public FileFilter getFolderOrRecentFileFilter(final int recent_day) {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (FileFilterUtil.this.filterCodeOnlyFolder(file)) {
                    return true;
                } else if (FileFilterUtil.this.filterCodeRecentFile(file, recent_day)) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        return filter;
    }

    public FileFilter getFolderFileFilter() {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return FileFilterUtil.this.filterCodeOnlyFolder(file);
            }
        };

        return filter;
    }

    public FileFilter getDocumentFileOrFolderFilter() {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (FileFilterUtil.this.filterCodeOnlyFolder(file)) {
                    return true;
                } else if (FileFilterUtil.this.filterCodeDocument(file)) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        return filter;
    }

    public boolean filterCodeFolderOrRecentFile(File file, int recent_day) {
        if (filterCodeOnlyFolder(file)) {
            return true;
        } else {
            return filterCodeRecentFile(file, recent_day);
        }
    }

    /**
     * Compares calendar days, not elapsed time. Both the file's timestamp and now are cut to
     * yyyyMMdd in the default time zone and read back as integers, whose numeric order matches
     * date order. A file passes when its day falls between recent_day days before today and today,
     * inclusive. With recent_day 7, a file changed seven days ago passes and one changed eight
     * days ago fails. A future-dated file fails, recent_day 0 keeps only today's files, and a
     * negative value keeps none.
     */
    public boolean filterCodeRecentFile(File file, int recent_day) {
        // Folders, missing files and empty files are rejected before any date work.
        if (!filterCodeOnlyFile(file)) return false;

        // 로컬 시스템에서 관리한 최종 수정 시간(timeInMillis)
        long LastModified = file.lastModified();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date beginDate;

        try {
            // Formatting and then parsing drops the time of day, leaving midnight of the
            // modification day.
            beginDate = simpleDateFormat.parse(simpleDateFormat.format(LastModified));
        } catch (ParseException e) {
            return false;
        }

        Date endDate;

        try {
            endDate = simpleDateFormat.parse(simpleDateFormat.format(System.currentTimeMillis()));
        } catch (ParseException e) {
            return false;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(beginDate);
        // Adding zero days leaves the date unchanged, so asDate is simply the modification day as
        // an integer.
        cal.add(Calendar.DAY_OF_MONTH, 0);
        int asDate = Integer.parseInt(simpleDateFormat.format(cal.getTime()));

        cal.setTime(endDate);
        cal.add(Calendar.DAY_OF_MONTH, 0);
        int aeDate = Integer.parseInt(simpleDateFormat.format(cal.getTime()));

        cal.setTime(endDate);
        // Going back through Calendar handles month and year rollover, which plain subtraction on
        // a yyyyMMdd integer would not.
        cal.add(Calendar.DAY_OF_MONTH, recent_day * -1);

        int disDate = Integer.parseInt(simpleDateFormat.format(cal.getTime()));

        return disDate <= asDate && aeDate >= asDate;
    }

    /**
     * Null and missing paths fail; only existing directories pass.
     */
    public boolean filterCodeOnlyFolder(File file) {
        if (file == null) {
            return false;
        } else if (!file.exists()) {
            return false;
        } else if (file.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean filterCodeOnlyFolder(String f) {
        if (f == null) return false;
        File file = new File(f);
        return filterCodeOnlyFolder(file);
    }

    public boolean filterCodeDocument(File file) {
        if (!filterCodeOnlyFile(file)) {
            return false;
        }
        return filterCodeDocument(file.getName());
    }

    public boolean filterCodeDocument(String file) {
        // Every name checked here is written out through LogWrapper.
        LogWrapper.getInstance().print(file);

        // The suffix match is case sensitive, so a name ending in .PDF is not treated as a
        // document.
        if (file.endsWith(".txt") || file.endsWith(".pdf") || file.endsWith(".doc") || file.endsWith(".docx") || file.endsWith(".xls") || file.endsWith(".xlsx") || file.endsWith(".ppt") || file.endsWith(".pptx") || file.endsWith(".hwp")) return true;
        else return false;
    }

    /**
     * There is no null check here. Directories pass whatever their size, and a file passes only
     * with a non-zero length(). File.length() returns 0 for a missing path, so nonexistent entries
     * fail too.
     */
    public boolean filterCodeBase(File file) {
        if (file.isDirectory()) {
            return true;
        } else {
            if (file.length() == 0) return false;
            else return true;
        }
    }

    /**
     * Only existing, non-empty entries that are not directories pass; null, missing, zero-length
     * and directory paths all fail.
     */
    public boolean filterCodeOnlyFile(File file) {
        if (file == null) {
            return false;
        } else if (!file.exists()) {
            return false;
        } else if (file.length() == 0) {
            return false;
        } else if (file.isDirectory()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean filterCodeOnlyFile(String f) {
        if (f == null) return false;
        File file = new File(f);
        return filterCodeOnlyFile(file);
    }

    /**
     * Gives the same result as filterCodeOnlyFile(File).
     */
    public boolean filterCodeOnlyFile2(File f) {
        return filterCodeOnlyFile(f);
    }
}
