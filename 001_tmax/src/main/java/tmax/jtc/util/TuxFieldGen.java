/*
 * Turns one or more field-definition text files into either a generated Java source file or an
 * in-memory field table. The command-line path in main writes className.java piece by piece
 * through the shared static writer, in this order: header, field constants, a constructor that
 * fills two lookup maps, lookup methods, a version method and the closing brace. Both paths parse
 * through createInTable, which gives each field name an id that calcId computes from the field
 * number, the current base and the type. The static flag16 picks 16- or 32-bit id bases for every
 * parse and for getFieldValueType, so it must be set before either runs.
 */
package tmax.jtc.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import tmax.jtc.io.TuxFieldTableImpl;

public class TuxFieldGen {
    /**
     * Shared by every write helper; it is opened in main, so those helpers can only run after that
     * point.
     */
    private static BufferedWriter writerOut;
    private static String fileName ;
    private static String className;
    private static String packageName;
    /**
     * Static, so a value set by main or setFlag16 stays in force for every later parse and type
     * lookup in the same process.
     */
    private static boolean flag16;
    private static boolean useSys;
    private static final String INDENT = "    ";

    public static void main(String[] args) {
        int len = args.length;
        // The first argument is compared with "-16" exactly, so any other value there, including
        // "-32", selects 32-bit ids.
        if (len < 4 || len > 5) {
            System.out.println("[Usage] TuxFieldGen {-16|-32} {package} {class_name} {fdl_file_path} [-sys]");
            return;
        }

        Hashtable intTable = new Hashtable();
        Hashtable nameTable = new Hashtable();
        
        flag16 = args[0].equals("-16");
        packageName = args[1];
        className = args[2];
        fileName = args[3];
        // -sys is honoured only as the fifth argument; a different fifth value is ignored.
        if (len == 5 && args[4].equals("-sys")) {
            useSys = true;
        }

        // The output goes to the working directory as className.java, not under a package path;
        // FileOutputStream truncates an existing file.
        File fileout = new File(className + ".java");
        try {
            if (!fileout.exists()) {
                fileout.createNewFile();
            }
            writerOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileout)), 1024);
            // The header is written before the definition files are read. System fields are added
            // after the files, so a system id that also appears in a file replaces that file's
            // name.
            writeHeader();
            createInTable(fileName, intTable, nameTable);
            if (useSys) {
                addSys(intTable);
            }
            writerOut.write("\n");
            
            // Constants and map entries both come from the same Hashtable, so they share its
            // iteration order, which is not the order of the input files.
            createField(intTable);//static field

            createMap(intTable);

            fieldIntMethod();

            fieldStringMethod();

            versionMethod(flag16);

            writeTail();
           
            writerOut.flush();
            writerOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Only a malformed number ends the process with status 1; any other failure prints its
            // stack trace and main returns normally.
            if (e instanceof NumberFormatException)
                System.exit(1);
        }
    }

    /**
     * Reads each comma-separated path in turn and fills intTable with id to name and nameTable
     * with name to id. A path that does not exist is reported and skipped. A repeated id keeps the
     * last name read, and a repeated name keeps its last id. base is declared outside the file
     * loop, so a base line in one file still applies to the files after it.
     */
    private static void createInTable(String fileName, Hashtable intTable, Hashtable nameTable) throws IOException {
        BufferedReader reader;
        StringTokenizer tokens = new StringTokenizer(fileName, ",");
        String token;
        File filein;
        int base = 0;
        while(tokens.hasMoreTokens()){
            token = tokens.nextToken();
            filein = new File(token);
            if (!filein.exists()) {
                System.out.println("file " + token + " is not exists");
                continue;
            }
            
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filein)), 1024);
            try {

            String msg;
            while ((msg = reader.readLine()) != null) {
                msg = msg.trim();
                // Lines starting with # or ~, and blank lines, carry no field.
                if (msg.startsWith("#") || msg.equals("") || msg.startsWith("~")) {
                    continue;
                }
                //deal with base line
                if (msg.startsWith("*")) {
                    // Lines starting with * only ever change base. Since the first token keeps its
                    // leading *, a line such as "*base 100" sets base to 100, and any other * line
                    // is skipped.
                    StringTokenizer tokenizer = new StringTokenizer(msg, " \t");
                    if (tokenizer.hasMoreTokens()) {
                        String name = tokenizer.nextToken();
                        if (tokenizer.hasMoreTokens() && (name.equalsIgnoreCase("base") || name.equalsIgnoreCase("*base"))) {
                            String number = tokenizer.nextToken();
                            base = getNumber(number);
                        }
                    }
                    continue;
                }

                // A field line must hold at least a name, a number and a type, separated by spaces
                // or tabs; fewer tokens make nextToken throw, and extra tokens are ignored.
                StringTokenizer tokenizer = new StringTokenizer(msg, " \t");
                String name = tokenizer.nextToken();
                String number = tokenizer.nextToken();           
                // Worked example: after "*base 100", the line "ACCT 5 string" gives num 105, and
                // with flag16 set calcId returns 105 + 0xa000 = 41065.
                int num = getNumber(number) + base;

                String type = tokenizer.nextToken();
                int fieldId = calcId(num, type, flag16);

                // Integer keys compare by value, so two lines that produce the same id collide
                // here.
                intTable.put(new Integer(fieldId), name);
                nameTable.put(name, new Integer(fieldId));

            }
            } finally {
                // Closes each file even when a line throws, before the exception leaves this
                // method.
                reader.close();
            }
        }
    }

    /**
     * Accepts plain decimal only, so a value such as 0x10 fails; the exception is printed here and
     * still rethrown.
     */
    private static int getNumber(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Any field number or base that is not a plain decimal integer is passed on to the
            // caller, including through createFieldTableFromFile.
            throw e;
        }
    }

    /**
     * System entries go into the id-to-name table only, not into nameTable.
     */
    private static void addSys(Hashtable table) {
        if (flag16) {
            add16Sys(table);
        } else {
            add32Sys(table);
        }
    }

    /**
     * These ids already include the type base, for example INIT_MASK 40961 = 0xa000 + 1 as a
     * string, so they are stored as they stand, without calcId or base.
     */
    private static void add16Sys(Hashtable table) {
        table.put(new Integer(40961), "INIT_MASK");	// string
        table.put(new Integer(8194), "CURSID");		// long

        table.put(new Integer(8195), "CURSOC");		// long
        table.put(new Integer(40964), "LEVKEY");	// string

        table.put(new Integer(40965), "STATLIN");	// string
        table.put(new Integer(40966), "FORMNAM");	// string
        table.put(new Integer(7), "UPDTMOD");		// short

        table.put(new Integer(40968), "SRVCNM"); 	// string
        table.put(new Integer(40969), "NEWFORM");	// string

        table.put(new Integer(49162), "CHGATTS");	// carray
        table.put(new Integer(40971), "USYS1FLD");	// string

        table.put(new Integer(40972), "USYS2FLD");	// string
        table.put(new Integer(40973), "USYS3FLD");  // string

        table.put(new Integer(49166), "USYS4FLD");	// carray
        table.put(new Integer(49167), "USYS5FLD");	// carray
        table.put(new Integer(49168), "USYS6FLD");	// carray

        table.put(new Integer(40977), "DESTSRVC");	// string
        table.put(new Integer(49170), "MODS");		// carray

        table.put(new Integer(40979), "VALONENTRY");// string
        table.put(new Integer(41041), "BQCMD");
    }

    /**
     * The same fields in 32-bit form, for example INIT_MASK 167772161 = 0xa000000 + 1; UPDTMOD is
     * a short, so it keeps 7 in both layouts.
     */
    private static void add32Sys(Hashtable table) {
        table.put(new Integer(167772161), "INIT_MASK");	// string
        table.put(new Integer(33554434), "CURSID");		// long

        table.put(new Integer(33554435), "CURSOC");		// long
        table.put(new Integer(167772164), "LEVKEY");	// string

        table.put(new Integer(167772165), "STATLIN");	// string
        table.put(new Integer(167772166), "FORMNAM");	// string
        table.put(new Integer(7), "UPDTMOD");		// short

        table.put(new Integer(167772168), "SRVCNM");	// string
        table.put(new Integer(167772169), "NEWFORM");	// string

        table.put(new Integer(201326602), "CHGATTS");	// carray
        table.put(new Integer(167772171), "USYS1FLD");	// string

        table.put(new Integer(167772172), "USYS2FLD");	// string
        table.put(new Integer(167772173), "USYS3FLD");	// string

        table.put(new Integer(201326606), "USYS4FLD");	// carray
        table.put(new Integer(201326607), "USYS5FLD");	// carray
        table.put(new Integer(201326608), "USYS6FLD");	// carray

        table.put(new Integer(167772177), "DESTSRVC");	// string
        table.put(new Integer(201326610), "MODS");		// carray

        table.put(new Integer(167772179), "VALONENTRY");	// string
        table.put(new Integer(167772241), "BQCMD");
    }

    /**
     * Closes the class brace opened by writeHeader, so it must be the last write.
     */
    private static void writeTail() throws IOException {
        writerOut.write("}");
    }

    // Type      FML16 base   FML32 base
    //   long    0x2000       0x2000000
    //   char    0x4000       0x4000000
    //   float   0x6000       0x6000000
    //   double  0x8000       0x8000000
    //   string  0xa000       0xa000000
    //   carray  0xc000       0xc000000
    private static int calcId(int key, String type, boolean flag) {
        // Adds the type's base to the field number: "int" shares the long base and "short" adds
        // nothing. Any other type string, including a different case such as "String", leaves id
        // at 0, so all such fields land on key 0 in intTable.
        int id = 0;
        int charBase;
        int longBase;
        int floatBase;
        int doubleBase;
        int stringBase;
        int carrayBase;

        // Each 32-bit base is the 16-bit base shifted left by 12 bits, e.g. 0x4000 becomes
        // 0x4000000.
        if (flag) {
            charBase = 0x4000;
            longBase = 0x2000;
            floatBase = 0x6000;
            doubleBase = 0x8000;
            stringBase = 0xa000;
            carrayBase = 0xc000;
        } else {
            charBase = 0x4000000;
            longBase = 0x2000000;
            floatBase = 0x6000000;
            doubleBase = 0x8000000;
            stringBase = 0xa000000;
            carrayBase = 0xc000000;
        }

        if (type.equals("char")) {
            id = key + charBase;
        } else if (type.equals("long")) {
            id = key + longBase;
        } else if (type.equals("float")) {
            id = key + floatBase;
        } else if (type.equals("double")) {
            id = key + doubleBase;
        } else if (type.equals("string")) {
            id = key + stringBase;
        } else if (type.equals("carray")) {
            id = key + carrayBase;
        } else if (type.equals("short")) {
            id = key;//short
        } else if (type.equals("int")) {
            id = key + longBase;
        }

        return id;
    }

    /**
     * The imports cover what the generated code refers to: Map and Hashtable, TuxFieldTable and
     * TuxBuffer.
     */
    private static void writeHeader() throws IOException {
        if (packageName != null) {
            writerOut.write("package " + packageName + ";\n\n");
        }
        writerOut.write("import java.util.*;\n");
        writerOut.write("import tmax.jtc.io.*;\n");
        writerOut.write("import tmax.jtc.util.*;\n\n");
        writerOut.write("public class " + className + " implements TuxFieldTable {\n");
    }

    /**
     * Emits one public int constant per id, named by the field name. Names are written as they
     * stand, so each must be a valid Java identifier and appear under only one id, or the
     * generated class will not compile.
     */
    private static void createField(Hashtable intTable) throws IOException {
        Iterator it = intTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer fieldId = (Integer) entry.getKey();
            String name = (String) entry.getValue();
            writerOut.write(INDENT + "public static final int " + name + " = " + fieldId.intValue() + ";\n");
        }

        writerOut.write("\n");
    }

    /**
     * The generated constructor refers to the constants by name instead of repeating the numbers,
     * so both maps stay consistent with the constant values.
     */
    private static void createMap(Hashtable intTable) throws IOException {
        writerOut.write(INDENT + "private Map intMap = new Hashtable();\t//int - string\n");
        writerOut.write(INDENT + "private Map stringMap = new Hashtable();\t//string - int\n\n");

        writerOut.write(INDENT + "public " + className + "() {\n");
        Iterator it = intTable.values().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            writerOut.write(INDENT + INDENT + "intMap.put(new Integer(" + name + "), " + "\"" + name + "\");\n");
        }
        writerOut.write("\n");

        // A second pass over the same values fills the reverse map.
        it = intTable.values().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            writerOut.write(INDENT + INDENT + "stringMap.put(\"" + name + "\", new Integer(" + name + "));\n");
        }

        writerOut.write(INDENT + "}\n\n");
    }

    private static void fieldIntMethod() throws IOException {
        // In the generated code, an unknown id finds no entry in intMap and returns null.
        writerOut.write(INDENT + "public String getFieldName(int fieldID) {\n");
        writerOut.write(INDENT + INDENT + "return (String)intMap.get(new Integer(fieldID));\n");
        writerOut.write(INDENT + "}\n\n");
    }

    private static void fieldStringMethod() throws IOException {
        // In the generated code, an unknown name returns -1 instead of throwing.
        writerOut.write(INDENT + "public int getFieldId(String fieldName) {\n");
        writerOut.write(INDENT + INDENT + "Integer value = (Integer)stringMap.get(fieldName);\n");
        writerOut.write(INDENT + INDENT + "if (value != null) {\n");
        writerOut.write(INDENT + INDENT + INDENT + "return value.intValue();\n");
        writerOut.write(INDENT + INDENT + "}\n");

        writerOut.write(INDENT + INDENT + "return -1;\n");
        writerOut.write(INDENT + "}\n\n");
    }

    /**
     * The generated getVersion reports the layout chosen by flag, BT_FML16 or BT_FML32.
     */
    private static void versionMethod(boolean flag) throws IOException {
        writerOut.write(INDENT + "public int getVersion() {\n");
        if (flag) {
            writerOut.write(INDENT + INDENT + "return TuxBuffer.BT_FML16;\n");
        } else {
            writerOut.write(INDENT + INDENT + "return TuxBuffer.BT_FML32;\n");
        }
        writerOut.write(INDENT + "}\n");
    }

    /**
     * Builds a field table at runtime from the same comma-separated file list. Ids are computed
     * with the static flag16, not with isFML32, so a caller must set it through setFlag16 first;
     * isFML32 only chooses the index 6 or 5 handed to TuxFieldTableImpl. An IOException yields
     * null after printing, while a malformed number or a short line propagates.
     */
    public static TuxFieldTable createFieldTableFromFile(String filepath, boolean isFML32)
    {
    	Hashtable keyTable = new Hashtable();
        Hashtable nameTable = new Hashtable();
    	
		try {
			
			createInTable(filepath, keyTable, nameTable);
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		int index;
		if( isFML32 ){
			index = 6;
		} else {
			index = 5;
		}
		
		TuxFieldTable fieldTable = new TuxFieldTableImpl(keyTable, nameTable, index);

		return fieldTable;
    }

    public static void setFlag16( String type )
    {
    	// Only the exact string "16" selects 16-bit ids; anything else, such as "FML16", selects
    	// 32-bit.
    	if( type.equals("16")){
    		flag16 = true;
    	} else {
    		flag16 = false;
    	}
    }
    
    public static boolean getFlag16()
    {
    	return flag16;
    }
    
    /**
     * Maps a field id back to a Java type name by finding the half-open base range that contains
     * it under the current flag16. For example, with flag16 set, 40961 lies in [0xa000, 0xc000)
     * and gives "String", while ids below the long base give "short". A negative id, or
     * Integer.MAX_VALUE, matches no range and yields null.
     */
    public static String getFieldValueType( int fieldKey)
    {
    	int[][] base = null;
    	// type[i] lines up with base[i]: the char range reports "byte" and the carray range
    	// reports "byte[]".
    	String[] type = { "short", "long", "byte", "float", "double", "String", "byte[]"};
    	
    	int charBase;
	    int longBase;
	    int floatBase;
	    int doubleBase;
	    int stringBase;
	    int carrayBase;
	
	    if (flag16) {
	        charBase = 0x4000;
	        longBase = 0x2000;
	        floatBase = 0x6000;
	        doubleBase = 0x8000;
	        stringBase = 0xa000;
	        carrayBase = 0xc000;
	    } else {
	        charBase = 0x4000000;
	        longBase = 0x2000000;
	        floatBase = 0x6000000;
	        doubleBase = 0x8000000;
	        stringBase = 0xa000000;
	        carrayBase = 0xc000000;
	    }
	    
	    base = new int[][] {    { 0, longBase }, { longBase, charBase }, { charBase, floatBase }, 
	    					    { floatBase, doubleBase	}, { doubleBase, stringBase }, 
	    					    { stringBase, carrayBase }, { carrayBase, Integer.MAX_VALUE } };
    	
    	for( int i = 0; i < base.length; i++ ){
    		if( fieldKey >= base[i][0] && fieldKey < base[i][1] )
    			return type[i];
    	}
    	    	
    	return null;
    }
}
