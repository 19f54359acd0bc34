package kd.scm.pmm.service.ecinit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;

/**
 * Shared set-up of the tests: an empty platform with the admit 1, and helpers to store records,
 * write preset files onto the classpath and run an initialization as the platform does.
 */
public abstract class EcInitTestBase {

    protected static final long ADMIT_ID = 1L;

    protected static final long CONFIG_ID = 1L;

    @BeforeEach
    void resetPlatform() {
        MemoryStore.reset();
        save("pmm_ecadmit", "id", ADMIT_ID, "openstatus", "1");
    }

    /** Makes an object of the entity from name-value pairs. */
    protected static DynamicObject object(String entity, Object... pairs) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    /** Stores a record of the entity from name-value pairs. */
    protected static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = object(entity, pairs);
        MemoryStore.save(entity, obj);
        return obj;
    }

    /** The detail of the first sub-task of a failed run. */
    protected static String failure(DynamicObject result) {
        assertEquals("3", result.getString("status"));
        return result.getDynamicObjectCollection("entryentity").get(0).getString("detail");
    }

    protected static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** A task of the config, run by that action class. */
    protected static DynamicObject task(long id, Class<?> action, String param, Object... pairs) {
        DynamicObject task = object("task", pairs);
        task.set("id", id);
        task.set("param", param);
        if (action != null) {
            task.set("classname", action.getName());
        }
        return task;
    }

    /** Stores the config with a valid row per task, in the order given. */
    protected static void config(DynamicObject... tasks) {
        DynamicObject config = object("pmm_initconfig", "id", CONFIG_ID);
        for (int i = 0; i < tasks.length; i++) {
            DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
            row.set("subsort", i + 1);
            row.set("valid", true);
            row.set("task", tasks[i]);
        }
        MemoryStore.save("pmm_initconfig", config);
    }

    protected static EcInitializeArgs args() {
        EcInitializeArgs args = new EcInitializeArgs();
        args.setId(ADMIT_ID);
        args.setTaskConfigId(CONFIG_ID);
        args.setPlatform("jd");
        return args;
    }

    /** Runs a first initialization and gives its result. */
    protected static DynamicObject run(EcInitializeArgs args) {
        new EcInitializeEngine().doEcInitialize(args);
        return load("pmm_initresult", args.getEcInitResultId());
    }

    protected static DynamicObject run(DynamicObject... tasks) {
        config(tasks);
        return run(args());
    }

    /** Writes a file onto the test classpath, e.g. "/ecinit/jd/CLASS/a.sql". */
    protected static void resource(String path, byte[] content) {
        try {
            Path file = Paths.get(EcInitTestBase.class.getResource("/").toURI()).resolve(path.substring(1));
            Files.createDirectories(file.getParent());
            Files.write(file, content);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void resource(String path, String text) {
        resource(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Zips name-content pairs. */
    protected static byte[] zip(String... pairs) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < pairs.length; i += 2) {
                zip.putNextEntry(new ZipEntry(pairs[i]));
                zip.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
