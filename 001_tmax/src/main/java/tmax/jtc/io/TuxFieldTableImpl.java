/*
 * Translates between field ids and field names through two caller-supplied Hashtables, one for
 * each direction, and carries a version number.
 */
package tmax.jtc.io;

import java.util.Hashtable;

import tmax.jtc.util.TuxFieldTable;

public class TuxFieldTableImpl implements TuxFieldTable {

    private Hashtable keyTable;

    private Hashtable nameTable;

    private int version;

    public TuxFieldTableImpl(Hashtable keyTable, Hashtable nameTable, int version)
    {
        this.keyTable = keyTable;
        this.nameTable = nameTable;
        this.version = version;
    }

    public int getFieldId(String fieldName) {

        Integer result = (Integer) nameTable.get(fieldName);

        if (result == null) {
            // A name that is not in nameTable gives -1 instead of an exception.
            return -1;
        }

        return result.intValue();
    }

    public String getFieldName(int fieldID) {

        // Ids are looked up as Integer keys; an unknown id gives null.
        String result = (String) keyTable.get(new Integer(fieldID));

        return result;
    }

    public int getVersion() {
        return version;
    }
}
