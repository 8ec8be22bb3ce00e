/*
 * Parses the command-line options of an FML utility into service-definition files, exported
 * service names, an FML file list, an output directory and a default package. All parsing runs
 * once, in the constructor, and the getters then return the collected values.
 */
package tmax.jtc.util.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import tmax.webt.WebtException;

public class TuxFMLUtilArg {
    private List svcDefineFiles;
    /**
     * Keyed and valued by service name; the LinkedHashMap made in the constructor keeps
     * first-insertion order and collapses duplicate names.
     */
    private HashMap exportSvcs;
    private String defaultPackageName;
    private String fmlFiles;
    /**
     * Stays empty when -o is not given.
     */
    private String outputDir = "";

    public List getSvcDefineFiles() {
        return svcDefineFiles;
    }

    public void setSvcDefineFiles(List svcDefineFiles) {
        this.svcDefineFiles = svcDefineFiles;
    }

    public HashMap getExportSvcs() {
        return exportSvcs;
    }

    public void setExportSvcs(HashMap exportSvcs) {
        this.exportSvcs = exportSvcs;
    }

    public String getDefaultPackageName() {
        return defaultPackageName;
    }

    public void setDefaultPackageName(String defaultPackageName) {
        this.defaultPackageName = defaultPackageName;
    }

    public String getFmlFiles() {
        return fmlFiles;
    }
    
    public String getOutputDir(){
    	return outputDir;
    }

    public TuxFMLUtilArg(String[] args) {
        svcDefineFiles = new ArrayList();
        exportSvcs = new LinkedHashMap();

        parsingArgs(args);
    }

    /**
     * Options are matched case-insensitively after trimming, and each must be followed by a value
     * that does not start with "-", or a WebtException names the option and the argument after it.
     * Arguments that start with no "-" and are not taken as values are skipped without error.
     */
    private void parsingArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].trim();
            if (arg.startsWith("-")) {
                if (args.length <= (i + 1) || args[i + 1].startsWith("-")) {
                    throw new WebtException("'" + arg
                            + "' requires the next argument, next=["
                            + (args.length > (i + 1) ? args[i + 1] : "") + "]");
                }

                if (arg.equalsIgnoreCase("-f")) {
                    setSvcDefineFiles(args[i + 1]);
                } else if (arg.equalsIgnoreCase("-m")) {
                    setFMLFiles(args[i + 1]);
                } else if (arg.equalsIgnoreCase("-o")) {
                    setOutputDir(args[i + 1]);
                } else if (arg.equalsIgnoreCase("-s")) {
                    setExportSvcList(args[i + 1]);
                } else if (arg.equalsIgnoreCase("-p")) {
                    setDefautPackageName(args[i + 1]);
                } else if (arg.equalsIgnoreCase("-D")) {
                    // -D consumes no value; cancel the skip below
                	i--;
                } else {
                    throw new WebtException("'" + arg + "' invalid argument");
                }
                // Steps past the value just consumed.
                i++;
            }
        }
    }

    private void setDefautPackageName(String packageName) {
        this.defaultPackageName = packageName;
    }

    /**
     * String.split drops trailing empty pieces, so a trailing comma adds nothing, but spaces
     * around names are kept.
     */
    private void setExportSvcList(String svcList) {
        String[] splitSvcs = svcList.split(",");

        for (int i = 0; i < splitSvcs.length; i++)
            exportSvcs.put(splitSvcs[i], splitSvcs[i]);
    }

    private void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    private void setFMLFiles(String fmlFiles) {
        this.fmlFiles = fmlFiles;
    }

    /**
     * Files are appended, so repeated -f options accumulate, while -m, -o and -p keep only their
     * last value.
     */
    private void setSvcDefineFiles(String files) {
        String[] splitFiles = files.split(",");

        for (int i = 0; i < splitFiles.length; i++)
            svcDefineFiles.add(splitFiles[i]);
    }
}
