/*
 * Command-line tool that reads service definition files and FML field tables, then writes a Java
 * bean source file for each service message. main runs the steps in a fixed order: checkOption,
 * loadSvcFiles, loadFMLFiles and generate. generate writes a Request bean and a Reply bean for
 * each service, optionally filtered by the export list. Bean field types come from the field
 * table, so loadFMLFiles must run before generate.
 */
package tmax.jtc.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import tmax.jtc.util.fml.TuxFMLUtilArg;
import tmax.jtc.util.fml.TuxServiceInfo;
import tmax.webt.WebtException;

public class TuxFMLBeanGen {

	private TuxFMLUtilArg option;
	private TuxFieldTable fieldTable;
	
	/**
	 * LinkedHashMap keeps services in file order; a later service with the same name replaces the
	 * earlier one but keeps its original position.
	 */
	private HashMap svcInfos = new LinkedHashMap();
	
	private static final String INDENT = "\t"; 
	
	public TuxFMLBeanGen(String[] args) {
		option = new TuxFMLUtilArg(args);
	}

	public static void main(String[] args) {
		try {
			TuxFMLBeanGen generator = new TuxFMLBeanGen(args);
			generator.checkOption();
			generator.loadSvcFiles();
			generator.loadFMLFiles();
			generator.generate();
			System.out.println("success");
		} catch(Throwable t) {
			System.out.println("fail - " + t.getMessage());
			// The stack trace is printed only when the first argument is -D, in any case.
			if(args.length > 0 && args[0].equalsIgnoreCase("-D")) {
				t.printStackTrace();
			}
		}
	}

	private void checkOption() {
		if(option.getSvcDefineFiles().size() == 0) {
			throw new WebtException("invalid argument : input svc define files (-f)");
		}
		if(option.getFmlFiles() == null || option.getFmlFiles().equals("")){
			throw new WebtException("invalid argument : input fml files (-m)");			
		}
	}

	private void generate() {
		String[] postFix = {"Request", "Reply"};
		List[] target = new List[2];
		Iterator it = svcInfos.values().iterator();
		while(it.hasNext()) {
			TuxServiceInfo svcInfo = (TuxServiceInfo)it.next();
			// With a non-empty export list, only the listed services are generated; an empty list
			// means all of them.
			if(option.getExportSvcs().size() != 0  && !isExportSvc(svcInfo.getSvcName())) {
				continue;
			}
			target[0] = svcInfo.getRequestMsg();
			target[1] = svcInfo.getReplyMsg();
			for(int i=0; i < target.length; i++) {
				generateJavaFile(svcInfo.getSvcName(), target[i], postFix[i]);
			}
		}
	}

	private boolean isExportSvc(String svcName) {
		if(option.getExportSvcs().get(svcName) != null) {
			return true;
		}
		return false;
	}

	private void generateJavaFile(String svcName, List fields, String postFix) {
		StringBuffer buffer = new StringBuffer();
		// Service INQ with postfix Reply gives class INQReplyBean, written to INQReplyBean.java
		// under the output directory if one is set.
		String className = svcName + postFix + "Bean";
		writeHeader(buffer, className);
		writeField(buffer, fields);
		writeGetterSetter(buffer, fields);
		writeTail(buffer, fields);

		String filePath = className + ".java";
		if(option.getOutputDir() != null && !option.getOutputDir().equals("")) {
			filePath = option.getOutputDir() + "/" + filePath;
		}
		
		File file = new File(filePath);
		if(file.getParentFile() != null) {
			// Creates any missing output directories before writing.
			file.getParentFile().mkdirs();
		}
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(buffer.toString());
			writer.flush();
		} catch (IOException e) {
			throw new WebtException("fail to create file " + filePath);
		} finally {
			try {
				if(writer != null) {
					writer.close();
				}
			} catch (IOException e) {
			}
		}	
		System.out.println(filePath + " created");		
	}


	private void writeHeader(StringBuffer buffer, String className) {
		if(option.getDefaultPackageName() != null) {
			buffer.append("package "+option.getDefaultPackageName()+";\n\n");
		}
		buffer.append("import java.util.*;\n");
		buffer.append("import tmax.jtc.io.*;\n");
		buffer.append("import tmax.jtc.util.*;\n\n");
		buffer.append("public class " + className + " {\n");
	}

	private void writeField(StringBuffer buffer, List fields) {
		for(Iterator it = fields.iterator(); it.hasNext();) {
			String entry = (String)it.next();
			// Each field name becomes a public field whose Java type comes from its FML field id.
			int fieldKey = fieldTable.getFieldId(entry);
			String type = TuxFieldGen.getFieldValueType(fieldKey);
			buffer.append(INDENT + "public " + type + " " + entry + ";\n");
		}
		buffer.append("\n");
	}

	private void writeGetterSetter(StringBuffer buffer, List fields) {
		for(Iterator it = fields.iterator(); it.hasNext();) {
			String entry = (String)it.next();
			int fieldKey = fieldTable.getFieldId(entry);
			String type = TuxFieldGen.getFieldValueType(fieldKey);

			// Accessor names use the field name exactly as written, so field ACCT gives getACCT
			// and setACCT.
			buffer.append(INDENT + "public " + type  + " get" + entry + "() {\n");
			buffer.append(INDENT + INDENT + "return " + entry + ";\n");
			buffer.append(INDENT + "}\n");			
			
			buffer.append(INDENT + "public void set" + entry + "("+type+" "+entry+") {\n");			
			buffer.append(INDENT + INDENT + "this."+entry+" = "+entry+"; \n");
			buffer.append(INDENT + "}\n");			
		}
		buffer.append("\n");
	}

	private void writeTail(StringBuffer buffer, List fields) {
		buffer.append("}\n");
	}
	
	private void loadFMLFiles() {
		// isFML32 is read back from the flag just set, not taken from an argument.
		TuxFieldGen.setFlag16("32");
		boolean isFML32 = !TuxFieldGen.getFlag16(); 
		fieldTable = TuxFieldGen.createFieldTableFromFile(option.getFmlFiles(), isFML32);
	}

	private void loadSvcFiles() {
		List files = option.getSvcDefineFiles();
		for(int i=0; i < files.size(); i++) {
			loadSvcFiles(((String)files.get(i)));
		}
	}

	private void loadSvcFiles(String file) {
		BufferedReader reader = null;
		String line = "";
		try {
			reader = new BufferedReader(new FileReader(new File(file)));
		} catch (FileNotFoundException e) {
			throw new WebtException("svc file open error " + e.getMessage());
		}
		try {
			TuxServiceInfo svcInfo = null;
			List addTarget = null;
			int lineIndex = -1;
			while((line = reader.readLine()) != null) {
				lineIndex++;
				line = line.trim();
				// Lines starting with # and blank lines are skipped, though they still count in
				// lineIndex.
				if(line.startsWith("#") || line.equals("")) {
					continue;
				}
				// Lines starting with * are directives. *request and *reply, in any case, choose
				// the list that the following field lines fill. Any other such line starts a new
				// service named by its first word and stores the previous one, so "*INQ svc" names
				// INQ.
				if(line.startsWith("*")) {
					if(line.equalsIgnoreCase("*request")) {
						addTarget = svcInfo.getRequestMsg();	
					} else if(line.equalsIgnoreCase("*reply")) {
						addTarget = svcInfo.getReplyMsg();
					} else {
						if(svcInfo != null) {
							svcInfos.put(svcInfo.getSvcName(), svcInfo);
						}
						svcInfo = new TuxServiceInfo();
						svcInfo.setSvcName(line.substring(1).split(" ")[0].trim());
					}
				} else {
					// A field line before any *request or *reply fails, reporting the zero-based
					// line number, which counts skipped lines too.
					if(addTarget == null) {
						throw new WebtException("fail parsing svc file " + file + ":" + lineIndex); 	
					}
					// Only the first space-separated word is kept, so "ACCT_NO string" adds
					// ACCT_NO.
					addTarget.add(line.split(" ")[0].trim());
				}
			}
			// Stores the last service, since no later header line will store it.
			if(svcInfo != null) {
				svcInfos.put(svcInfo.getSvcName(), svcInfo);
			}
		} catch (IOException e) {
			throw new WebtException("svc file parsing error " + e.getMessage());
		} finally {
			try {
				if(reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
	}

}
