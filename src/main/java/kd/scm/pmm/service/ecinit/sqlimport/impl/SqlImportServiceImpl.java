/*
 * Loads SQL scripts from the classpath, splits them into statements and runs them on a database
 * route. A single file runs one statement at a time, while a zip runs each of its .sql entries in
 * batches. Both paths use open, which turns a missing resource into a KDBizException, and split,
 * which builds the statement list. An IOException while reading is rethrown as a KDBizException
 * prefixed with the path.
 */
package kd.scm.pmm.service.ecinit.sqlimport.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.scm.pmm.service.ecinit.sqlimport.SqlImportService;

public class SqlImportServiceImpl implements SqlImportService {

    @Override
    public void excuteSqlFileByFilePath(String filePath, DBRoute dbRoute) {
        // try-with-resources closes the stream even when a statement throws; statements run in
        // file order, so a failure leaves the earlier ones already applied.
        try (InputStream in = open(filePath)) {
            for (String sql : split(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                DB.execute(dbRoute, sql);
            }
        } catch (IOException e) {
            throw new KDBizException(filePath + ": " + e.getMessage());
        }
    }

    /**
     * Runs every .sql entry of the zip, sending its statements in batches of batchSize.
     */
    @Override
    public void batchExcuteSqlFileByZipFile(int batchSize, String zipFilePath, DBRoute dbRoute) {
        try (ZipInputStream zip = new ZipInputStream(open(zipFilePath), StandardCharsets.UTF_8)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // The suffix is matched case-insensitively, so "A.SQL" counts; directory entries
                // and other files are skipped without reading them.
                if (!entry.getName().toLowerCase().endsWith(".sql")) {
                    continue;
                }
                // ZipInputStream stops at the end of the current entry, so readAllBytes returns
                // only this entry's text.
                List<String> sqls = split(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                // batchSize is expected to be at least 1; for example, 5 statements with batchSize
                // 2 go as the slices [0,2), [2,4) and [4,5).
                for (int i = 0; i < sqls.size(); i += batchSize) {
                    DB.executeBatch(dbRoute, sqls.subList(i, Math.min(i + batchSize, sqls.size())));
                }
            }
        } catch (IOException e) {
            throw new KDBizException(zipFilePath + ": " + e.getMessage());
        }
    }

    private InputStream open(String filePath) {
        // A path starting with "/" resolves from the classpath root; a relative one would resolve
        // against this class's package.
        InputStream in = SqlImportServiceImpl.class.getResourceAsStream(filePath);
        if (in == null) {
            throw new KDBizException("SQL file not found: " + filePath);
        }
        return in;
    }

    /**
     * Statements end with ";" at a line's end; blank lines and "--" comment lines are skipped.
     */
    private static List<String> split(String script) {
        List<String> sqls = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // Splitting on "\r?\n" accepts both Windows and Unix line endings.
        for (String line : script.split("\r?\n")) {
            String trimmed = line.trim();
            // Only whole lines that start with "--" after trimming are dropped; a comment after
            // code on the same line stays in the statement.
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            if (trimmed.endsWith(";")) {
                // The ";" is stripped and the inner lines are joined by newlines, e.g. "CREATE T
                // (a,", " b);" becomes "CREATE T (a,\nb)".
                sqls.add(sql.append(trimmed, 0, trimmed.length() - 1).toString());
                sql.setLength(0);
            } else {
                sql.append(trimmed).append('\n');
            }
        }
        // A final statement without ";" is still kept, with its trailing newline.
        if (sql.length() > 0) {
            sqls.add(sql.toString());
        }
        return sqls;
    }
}
