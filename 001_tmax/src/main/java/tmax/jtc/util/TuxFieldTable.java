package tmax.jtc.util;

/**
 * Two-way lookup between field names and field ids of a field table. getVersion gives the buffer
 * type the table is used with: 5 (FML) or 6 (FML32).
 */
public interface TuxFieldTable {
    public String getFieldName(int fieldID);

    public int getFieldId(String fieldName);

    public int getVersion();
}
