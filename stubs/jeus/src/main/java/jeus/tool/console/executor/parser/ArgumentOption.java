/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.tool.console.executor.parser;

import org.apache.commons.cli.Option;

/** A positional argument: the console hands the plain words of a command line to these options in declaration order. */
public class ArgumentOption extends Option {
  public ArgumentOption(String name, String description) {
    super(name, true, description);
  }
}
