package kd.isc.iscb.service;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the integration platform's connection test: opens a TCP connection to the server
 * of the isc_database_link of that number.
 */
public class ISCDataCopyService {

    public Map<String, Object> testConnection(String number) {
        Map<String, Object> result = new HashMap<>(2);
        List<DynamicObject> links = MemoryStore.find("isc_database_link", new QFilter("number", "=", number).toArray(), null);
        if (links.isEmpty()) {
            result.put("success", false);
            result.put("message", "isc_database_link " + number + " not found.");
            return result;
        }
        DynamicObject link = links.get(0);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(link.getString("server_ip"), link.getInt("server_port")), 2000);
            result.put("success", true);
            result.put("message", "");
        } catch (IOException | IllegalArgumentException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
