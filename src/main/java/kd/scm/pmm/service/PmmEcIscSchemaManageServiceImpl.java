/*
 * Imports integration-scheme resources packed in a zip archive that is read from the classpath.
 * Entry names are decoded as GBK. Each non-directory entry is read fully into memory, decoded as
 * UTF-8 and passed with an override flag to the isc IscResourceService "importResourceWithPattern"
 * business service. The two public entry points differ only in that flag. Any exception along the
 * way is logged with its stack trace and handed to ExceptionWrapper with a localized message.
 */
package kd.scm.pmm.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.pmm.service.ecinit.utils.ExceptionWrapper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 电商平台集成方案管理
 */
public class PmmEcIscSchemaManageServiceImpl implements PmmEcIscSchemaManageService {

    private static final Log log = LogFactory.getLog(PmmEcIscSchemaManageServiceImpl.class.getName());

    @Override
    public void updateEcIscSchema(String filePath) {
        updateIscSchema(filePath, true);
    }

    private void updateIscSchema(String filePath, boolean override) {
        try {
            // getResourceAsStream returns null when the path is not on the classpath. The failure
            // that follows is caught below like any other.
            InputStream in = PmmEcIscSchemaManageServiceImpl.class.getResourceAsStream(filePath);
            // GBK applies only to the entry names stored in the zip headers. Entry contents are
            // decoded separately, as UTF-8, before import.
            ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"));
            decompressionFileAndImport(zipInputStream, override);
        } catch (Exception e) {
            log.info("EcIscSchemaImportAction.doExecute执行导入集成方案异常:"+ ExceptionUtil.getStackTrace(e));
            ExceptionWrapper.wrapExceptions(false, ResManager.loadKDString("EcIscSchemaImportAction.doExecute执行导入集成方案异常，请检查后台日志。",
                    "PmmEcIscSchemaManageServiceImpl_0", "scm-pmm-mservice"));
        }
    }

    @Override
    public void updateEcIscSchemaNotOverride(String filePath) {
        updateIscSchema(filePath, false);
    }

    private void decompressionFileAndImport(ZipInputStream inputStream, boolean override) throws IOException {
        ByteArrayOutputStream buffer = null;
        try {
            ZipEntry nextEntry = inputStream.getNextEntry();
            while (nextEntry != null) {
                String name = nextEntry.getName();
                // Names ending in "/" are directory entries, which carry no content of their own,
                // so they are skipped.
                if (!name.endsWith("/")) {
                    byte[] bytes = new byte[1024];
                    int  readCount = 0;
                    buffer = new ByteArrayOutputStream();
                    // On a ZipInputStream, read returns -1 at the end of the current entry rather
                    // than the end of the archive, so this loop collects exactly one entry's
                    // bytes.
                    while ((readCount = inputStream.read(bytes)) != -1) {
                        buffer.write(bytes, 0, readCount);
                    }
                    byte[] contentBytes = buffer.toByteArray();
                    String str = new String(contentBytes, StandardCharsets.UTF_8);
                    // Each file entry becomes one import call, made in archive order. A failure in
                    // one call stops the remaining entries.
                    this.realImport(str, override);
                }
                inputStream.closeEntry();
                nextEntry = inputStream.getNextEntry();
            }
        } finally {
            if (null != inputStream) {
                inputStream.close();
            }
            if (null != buffer) {
                buffer.close();
            }
        }
    }

    private void realImport(String str, boolean override) {
        // The arguments are positional: the entry text first, then the override flag.
        DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService",
                "importResourceWithPattern", new Object[]{str, override});
    }
}
