/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.tool.console.template;

import java.util.ArrayList;
import java.util.List;

import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

/** Prints each table of a result: its header, the column names when asked, then the rows; a cell may hold several lines. */
public class TableTemplate {
  public String render(Result result) {
    StringBuilder sb = new StringBuilder();
    if (result.getData() == null) return "";
    for (TabularData t : result.getData()) {
      List<String[]> lines = new ArrayList<String[]>();
      if (t.isPrintColumn()) addRow(lines, t.getDisplayNames());
      int headLines = lines.size();
      for (Object[] row : t.getRows()) addRow(lines, row);
      int cols = 0;
      for (String[] l : lines) cols = Math.max(cols, l.length);
      int[] width = new int[cols];
      for (String[] l : lines) for (int c = 0; c < l.length; c++) width[c] = Math.max(width[c], l[c].length());
      String rule = "=".repeat(Math.max(10, sum(width) + 3 * Math.max(0, cols - 1)));
      if (t.getHeader() != null) sb.append(t.getHeader()).append('\n');
      sb.append(rule).append('\n');
      for (int i = 0; i < lines.size(); i++) {
        String[] l = lines.get(i);
        StringBuilder line = new StringBuilder();
        for (int c = 0; c < l.length; c++) {
          if (c > 0) line.append(" | ");
          line.append(l[c]).append(" ".repeat(width[c] - l[c].length()));
        }
        sb.append(line.toString().replaceAll("\\s+$", "")).append('\n');
        if (i == headLines - 1) sb.append(rule.replace('=', '-')).append('\n');
      }
      sb.append(rule).append('\n');
    }
    return sb.toString();
  }

  private static void addRow(List<String[]> lines, Object[] row) {
    String[][] cells = new String[row.length][];
    int height = 1;
    for (int c = 0; c < row.length; c++) {
      cells[c] = String.valueOf(row[c]).split("\n", -1);
      height = Math.max(height, cells[c].length);
    }
    for (int h = 0; h < height; h++) {
      String[] line = new String[row.length];
      for (int c = 0; c < row.length; c++) line[c] = h < cells[c].length ? cells[c][h] : "";
      lines.add(line);
    }
  }

  private static int sum(int[] a) {
    int s = 0;
    for (int x : a) s += x;
    return s;
  }
}
