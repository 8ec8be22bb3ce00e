/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.tool.console.executor;

import jeus.tool.console.model.Result;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/** A console command, found by the console through META-INF/services/jeus.tool.console.executor.Command. */
public interface Command {
  String getName();
  String[] getAliases();
  Options getOptions();
  String getSimpleDescription();
  String getDetailedDescription();
  String getTemplateName();
  String getSecurity();
  Result run(CommandLine commandLine, ConsoleContext context) throws CommandException;
}
