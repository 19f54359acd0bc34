package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's part in a run: loads a request's data, databases, parameters and
 * caches, makes the calls the platform would make, and prints their results, the store, the
 * full-text index and the app parameters.
 * Usage: java -cp ... kd.bos.host.PlatformRunner request.json
 */
public class PlatformRunner {

    public static void main(String[] args) throws Exception {
        JSONObject request = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"),
            Feature.OrderedField);
        JSONObject data = request.getJSONObject("data");
        for (String entity : data == null ? new ArrayList<String>() : data.keySet()) {
            for (Object record : data.getJSONArray(entity)) {
                MemoryStore.save(entity, toObject(entity, (JSONObject) record));
            }
        }
        JSONObject db = request.getJSONObject("db");
        for (String route : db == null ? new ArrayList<String>() : db.keySet()) {
            for (Object sql : db.getJSONArray(route)) {
                DB.execute(new DBRoute(route), sql.toString());
            }
        }
        load(request.getJSONObject("params"), MemoryStore.PARAMS);
        load(request.getJSONObject("cache"), MemoryStore.CACHES);
        JSONArray calls = request.getJSONArray("calls");
        for (int i = 0; calls != null && i < calls.size(); i++) {
            JSONObject out = new JSONObject(true);
            out.put("call", i);
            try {
                out.put("result", call(calls.getJSONObject(i)));
            } catch (InvocationTargetException e) {
                out.put("error", String.valueOf(e.getCause()));
            } catch (RuntimeException e) {
                out.put("error", String.valueOf(e));
            }
            System.out.println(JSON.toJSONString(out, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteNonStringKeyAsString));
        }
        JSONObject state = new JSONObject(true);
        state.put("store", print(MemoryStore.DATA));
        state.put("index", print(MemoryStore.INDEX));
        state.put("params", MemoryStore.PARAMS);
        System.out.println(JSON.toJSONString(state, SerializerFeature.PrettyFormat,
            SerializerFeature.WriteDateUseDateFormat));
    }

    private static void load(JSONObject source, Map<String, Map<String, Object>> target) {
        for (String app : source == null ? new ArrayList<String>() : source.keySet()) {
            target.computeIfAbsent(app, k -> new LinkedHashMap<>()).putAll(source.getJSONObject(app));
        }
    }

    private static Object call(JSONObject call) throws Exception {
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        String name = call.getString("method");
        if (call.containsKey("service")) {
            String[] path = call.getString("service").split("/");
            Object service = DispatchServiceHelper.getService(path[0], path[1], path[2]);
            Method method = DispatchServiceHelper.findMethod(service, name, args.size());
            return DispatchServiceHelper.invokeBizService(path[0], path[1], path[2], name, convert(method, args));
        }
        Object target = Class.forName(call.getString("class")).getDeclaredConstructor().newInstance();
        Method method = DispatchServiceHelper.findMethod(target, name, args.size());
        return method.invoke(target, convert(method, args));
    }

    /**
     * The args as the declared parameter types; Object takes a CommonParam, KDBizEvent an
     * EntityEvent.
     */
    private static Object[] convert(Method method, JSONArray args) {
        Type[] types = method.getGenericParameterTypes();
        Object[] converted = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            if (types[i] == Object.class && arg instanceof JSONObject) {
                CommonParam param = new CommonParam();
                ((JSONObject) arg).forEach((key, value) -> param.put(key, plain(value)));
                converted[i] = param;
            } else if (types[i] == KDBizEvent.class) {
                converted[i] = JSON.toJavaObject((JSONObject) arg, EntityEvent.class);
            } else {
                converted[i] = TypeUtils.cast(plain(arg), types[i], ParserConfig.getGlobalInstance());
            }
        }
        return converted;
    }

    /**
     * JSON as the platform's Java callers pass it: whole numbers as Long, numeric map keys as Long.
     */
    private static Object plain(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        if (value instanceof JSONObject) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((key, item) -> map.put(key.matches("-?\\d+") ? (Object) Long.valueOf(key) : key,
                plain(item)));
            return map;
        }
        return value;
    }

    /**
     * Nested objects become data objects and arrays of objects entry rows.
     */
    private static DynamicObject toObject(String name, JSONObject record) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(name));
        record.forEach((key, value) -> {
            if (value instanceof JSONObject) {
                value = toObject(key, (JSONObject) value);
            } else if (value instanceof JSONArray
                && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(key);
                ((JSONArray) value).forEach(row -> rows.add(toObject(key, (JSONObject) row)));
                value = rows;
            } else {
                value = plain(value);
            }
            obj.set(key, value);
        });
        return obj;
    }

    private static Map<String, List<Object>> print(Map<String, Map<Long, DynamicObject>> tables) {
        Map<String, List<Object>> printed = new LinkedHashMap<>();
        tables.forEach((entity, table) -> {
            List<Object> records = new ArrayList<>();
            table.values().forEach(obj -> records.add(obj.toMap()));
            printed.put(entity, records);
        });
        return printed;
    }
}
