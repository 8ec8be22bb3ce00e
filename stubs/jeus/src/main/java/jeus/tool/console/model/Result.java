/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.tool.console.model;

import java.util.ArrayList;
import java.util.List;

public class Result {
  private List<TabularData> data = new ArrayList<TabularData>();

  public void setData(List<TabularData> data) {
    this.data = data;
  }

  public List<TabularData> getData() {
    return data;
  }
}
