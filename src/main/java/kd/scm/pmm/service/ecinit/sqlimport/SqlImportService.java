package kd.scm.pmm.service.ecinit.sqlimport;

import kd.bos.db.DBRoute;

/**
 * Runs preset SQL files of the classpath on a database route.
 */
public interface SqlImportService {

    void excuteSqlFileByFilePath(String filePath, DBRoute dbRoute);

    void batchExcuteSqlFileByZipFile(int batchSize, String zipFilePath, DBRoute dbRoute);
}
