/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.tool.console.model;

import java.util.ArrayList;
import java.util.List;

public class TabularData {
  private String header;
  private String[] displayNames = new String[0];
  private boolean printColumn = true;
  private final List<Object[]> rows = new ArrayList<Object[]>();

  public void setHeader(String header) {
    this.header = header;
  }

  public String getHeader() {
    return header;
  }

  public void setDisplayNames(String[] displayNames) {
    this.displayNames = displayNames;
  }

  public String[] getDisplayNames() {
    return displayNames;
  }

  public void setPrintColumn(boolean printColumn) {
    this.printColumn = printColumn;
  }

  public boolean isPrintColumn() {
    return printColumn;
  }

  public void addRow(Object[] row) {
    rows.add(row);
  }

  public List<Object[]> getRows() {
    return rows;
  }
}
