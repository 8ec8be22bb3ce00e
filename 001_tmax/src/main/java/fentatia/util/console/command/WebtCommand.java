/*
 * Abstract base for WebT commands that take -c for a server, -w for a webt name and the -all flag;
 * it parses these into protected fields that subclasses read.
 */
package fentatia.util.console.command;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public abstract class WebtCommand extends WebTCommonCommand {

	/**
	 * These fields are set only by initOpt, so a subclass must call initOpt in run before reading
	 * them; they hold the most recently parsed command line.
	 */
	protected boolean isContainerOpt;
	protected boolean isWebtOpt;
	protected boolean isAllOpt;
		
	protected String containerOpt;
	protected String webtOpt;
	
	public String[] getAliases() {
		return new String[] {};
	}

	public abstract String getName();

	public Options getOptions() {
		Options options = new Options();

		Option containerName = new Option("c", true, "Server Name");
		containerName.setArgName("server_name");
		containerName.setRequired(false);
		options.addOption(containerName);
		
		Option webtName = new Option("w", true, "webt_name");
		webtName.setArgName("webt_name");		
		webtName.setRequired(false);
		options.addOption(webtName);
		
		Option allOpt = new Option("all", "reconfig all webt, required option except both container name and webt name are set");
		allOpt.setRequired(false);
		options.addOption(allOpt);

		return options;
	}

	public abstract String getSimpleDescription();

	public abstract Result run(CommandLine cli, ConsoleContext context) throws CommandException;
	
	protected void initOpt(CommandLine cli) {
		isContainerOpt = cli.hasOption("c");
		containerOpt = cli.getOptionValue("c");
		
		isWebtOpt = cli.hasOption("w");
		webtOpt = cli.getOptionValue("w");
		
		isAllOpt = cli.hasOption("all");
		
		// With neither -c nor -w given, -all is implied, so a bare command targets every WebT.
		if (!isWebtOpt && !isContainerOpt) {
			isAllOpt = true;
		}
		
	}

}
