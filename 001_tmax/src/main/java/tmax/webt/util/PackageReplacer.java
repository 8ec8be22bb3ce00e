/*
 * Rewrites a source tree in place by replacing names taken from a map, both inside file contents
 * and in file and directory names. walk recurses depth first, and each directory is renamed only
 * after its children have been handled. File contents are rewritten through a sibling "_chg" file
 * that then takes the original's place. Along the way, block and line comments are stripped line
 * by line. Files whose path contains "LangConstants" keep upper-case names unchanged, and files
 * whose path contains "PackageReplacer" keep their contents but can still be renamed.
 */
package tmax.webt.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class PackageReplacer {
    static final String TMAX = "tmax";
    static final String JEUS = "jeus";
    static final String JTC = "jtc";
    static final String OPEN_COMMENT = "/*";
    static final String CLOSE_COMMENT = "*/";
    
    HashMap nameMap;
    
    public PackageReplacer(HashMap nameMap) {
        this.nameMap = nameMap;
    }
            
    public void walk(String path) {
        File root = new File(path);
        File[] list = root.listFiles();
        
        // listFiles returns null when the path is not a directory or cannot be read, so the walk
        // stops there.
        if (list == null) {
            return;
        }
        
        for (File f:list) {
            if (f.isDirectory()) {
                walk(f.getAbsolutePath());
                // The rename comes after the recursive call, so the absolute paths the children
                // use stay valid while they are processed.
                replaceFile(f, nameMap, true);
            } else {
                String absPath = f.getAbsolutePath();
                if (absPath.contains("LangConstants")) {
                    replaceFileContent(f, nameMap, true);
                } else if (!absPath.contains("PackageReplacer")) {
                    replaceFileContent(f, nameMap, false);
                }
                
                // The file is looked up again by the same path because replaceFileContent moves
                // the rewritten temp file back under the original name.
                File newFile = new File(absPath);
                replaceFile(newFile, nameMap, false);
            }
        }
    }
    
    public boolean containsIgnoreCase(String total, String name) {
        String totalCase = total.toLowerCase();
        String nameCase = name.toLowerCase();
        return totalCase.contains(nameCase);
    }
    
    /**
     * Each map key is checked against the name without regard to case. The file is renamed inside
     * its own parent directory only if at least one key matched.
     */
    public void replaceFile(File file, HashMap map, boolean dir) {
        Iterator iter = map.keySet().iterator();
        boolean chg_flag = false;
        String orgName = file.getName();
        String fileName = orgName + "";
        
        while (iter.hasNext()) {
            String old = (String)iter.next();
            String name = (String)map.get(old);
            
            if (containsIgnoreCase(fileName, old)) {
                chg_flag = true;
                fileName = replaceToName(fileName, old, name, false);
            }                
        }
        
        if (chg_flag) {
            File newFile = new File(file.getParentFile(), fileName);
            file.renameTo(newFile);
        }
    }
    
    /**
     * Replaces three case forms of old: all lower case, first letter upper, and all upper case
     * unless lang is set. For example, old "tmax" and name "abc" turn "TmaxBuf tmax TMAX" into
     * "AbcBuf abc ABC", while with lang set the "TMAX" stays. Mixed forms such as "tMAx" pass
     * containsIgnoreCase but are not replaced. replaceAll reads old as a regex and name as a
     * replacement pattern.
     */
    public String replaceToName(String org, String old, String name, boolean lang) {
        String ret = org + "";
        String oldLower = old.toLowerCase();
        // An empty old or name throws here in substring(0,1).
        String oldFirst = old.substring(0,1).toUpperCase() + old.substring(1).toLowerCase();
        String oldUpper = old.toUpperCase();

        String nameLower = name.toLowerCase();
        String nameFirst = name.substring(0,1).toUpperCase() + name.substring(1).toLowerCase();
        String nameUpper = name.toUpperCase();

        ret = ret.replaceAll(oldLower, nameLower);
        ret = ret.replaceAll(oldFirst, nameFirst);
        
        if (!lang) {
            ret = ret.replaceAll(oldUpper, nameUpper);
        }                
        
        return ret;
    }
    
    public void replaceFileContent(File file, HashMap map, boolean lang) {
        try {
            BufferedReader src = new BufferedReader(new InputStreamReader(new FileInputStream(file), "MS949"));
            // Input and output both use the MS949 charset. Any existing "_chg" file is
            // overwritten.
            BufferedWriter dest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath() + "_chg", false), "MS949"));
            String line;
            boolean isComment = false;
            
            line = src.readLine();
            
            while (line != null) {                                
                if (line.contains("\\" + TMAX) || line.contains("jeus_version")
                        || line.contains("$else") || line.contains("$endif")) {                
                    // such lines are written out unchanged
                } else {
                    if (isComment) {
                        if (line.contains(CLOSE_COMMENT)) {
                            line = line.substring(line.indexOf(CLOSE_COMMENT)+2);
                            isComment = false;
                            if (line.contains("//") && !line.substring(line.indexOf("//")+2).contains("\"")) {
                                line = line.substring(0, line.indexOf("//"));
                            }
                        } else {
                            line = "";
                        }
                    } else {
                        // "//" is cut only when no double quote follows it. This keeps "a//b"
                        // inside a string literal, while "x = 1; // note" becomes "x = 1; ".
                        if (line.contains("//") && !line.substring(line.indexOf("//")+2).contains("\"")) {
                            line = line.substring(0, line.indexOf("//"));
                        }
                        if (line.contains(OPEN_COMMENT)) {
                            if (line.contains(CLOSE_COMMENT)) {
                                line = line.substring(0, line.indexOf(OPEN_COMMENT)) + line.substring(line.indexOf(CLOSE_COMMENT)+2);
                            } else {
                                line = line.substring(0, line.indexOf(OPEN_COMMENT));
                                isComment = true;                                
                            }                                                    
                        }
                    }                    
                    
                    Iterator iter = map.keySet().iterator();                
                    while (iter.hasNext()) {
                        String old = (String)iter.next();
                        String name = (String)map.get(old);
                        
                        if (containsIgnoreCase(line, old)) {
                            line = replaceToName(line, old, name, lang);
                        }                
                    }
                }                

                // Blanked comment lines are still written as empty lines, so the line count is
                // kept. Every line ends with "\n" whatever its original ending was.
                dest.write(line+"\n");
                line = src.readLine();                            
            }

            src.close();
            dest.close();            
            
            File newFile = new File(file.getAbsolutePath() + "_chg");
            // The original is deleted first so the temp file can be renamed onto its name.
            file.delete();
            newFile.renameTo(file);            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }                
    }
    
    /**
     * The match is exact and case-sensitive against the two literal tokens.
     */
    public boolean containsTmax(String[] tokens) {
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals("tmax") || tokens[i].equals("jtmax")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * args[0], args[1] and args[2] replace tmax, jeus and jtc. Fewer than three arguments throws
     * ArrayIndexOutOfBoundsException. new File("") resolves to the working directory, and the walk
     * starts at its "src_chg" subdirectory.
     */
    public static void main(String[] args) {
        
        HashMap map = new HashMap();
        map.put(TMAX, args[0]);
        map.put(JEUS, args[1]);
        map.put(JTC, args[2]);
        
        PackageReplacer fw = new PackageReplacer(map);
        File currentDirectory = new File("");
        fw.walk(currentDirectory.getAbsolutePath() + "/src_chg");
        
        
    }    
}
