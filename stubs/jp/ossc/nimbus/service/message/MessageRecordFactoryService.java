// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * Keeps message definitions "key,definition" by key.
 */
public class MessageRecordFactoryService extends ServiceBase {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> definitions = new ConcurrentHashMap<String, String>();

    /** Stores a definition "key,definition". */
    protected void putDefRec(String record) throws MessageRecordParseException {
        int i = record == null ? -1 : record.indexOf(',');
        if (i <= 0) {
            throw new MessageRecordParseException("message definition must be \"key,definition\": " + record);
        }
        definitions.put(record.substring(0, i).trim(), record.substring(i + 1));
    }

    /** The definition stored for key, or null. */
    public String getDefRec(String key) {
        return definitions.get(key);
    }
}
