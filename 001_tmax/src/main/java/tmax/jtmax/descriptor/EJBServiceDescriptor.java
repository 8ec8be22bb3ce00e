/*
 * Turns a service's declared argument list, such as "int,string", into a one-letter code string,
 * and from that into parameter classes, a parallel list of type keys and a printable method
 * signature for an EJB call. setInputArgs drives it: convertArgs builds the code string, then
 * getTypes reads it to fill the class list, the key list and the single-argument flags. Until
 * setInputArgs has run, the lists and inputArgs are null, so getKeyMap, getArgumentClasses,
 * hashCode and equals need it called first.
 */
package tmax.jtmax.descriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import tmax.jtmax.engine.StartingException;
import tmax.webt.util.Utility;

public class EJBServiceDescriptor {
	/**
	 * Class object for byte[], resolved once when the class loads; getTypes adds it for each 'B'
	 * code.
	 */
	private static Class bytes;
	
	static {
		try {
			bytes = Class.forName("[B");
		} catch(Throwable t) {
			throw new RuntimeException();
		}		
	}

	/**
	 * Type keys stored in keyMap, one per primitive, String or byte[] argument, in argument order;
	 * WebtBuffer and TuxBuffer arguments get no key.
	 */
	private final static Integer CHAR = new Integer(0);
	private final static Integer SHORT = new Integer(1);
	private final static Integer INT = new Integer(2);
	private final static Integer LONG = new Integer(3);
	private final static Integer FLOAT = new Integer(4);
	private final static Integer DOUBLE = new Integer(5);
	private final static Integer STRING = new Integer(6);
	private final static Integer BARRAY = new Integer(7);

	private String contextName;
	private String serviceName;
	private String EJBExportName;		
	private String methodName;	
	private List inputArgClasses;
	/**
	 * Code string from convertArgs: one letter per argument, "V" for no arguments, or just "T" or
	 * "X" for a buffer argument.
	 */
	private String inputArgs;
	private List keyMap;	

	/**
	 * Set only by getTypes: the buffer flags whenever a 'T' or 'X' code is seen, useString and
	 * useCarray only when the single argument is a String or byte[].
	 */
	private boolean useWebtBuffer;
	private boolean useTuxBuffer;
	private boolean useString;
	private boolean useCarray;
	
	public EJBServiceDescriptor(String contextName, String serviceName) {
		this.contextName = contextName;
		this.serviceName = serviceName;		
	}

	public String getContextName() {
		return this.contextName;
	}

	public String getServiceName() {
		return serviceName;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getEJBExportName() {
		return EJBExportName;
	}

	public void setEJBExportName(String EJBExportName) {
		this.EJBExportName = EJBExportName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	
	public Integer[] getKeyMap() {
		return (Integer[])keyMap.toArray(new Integer[0]);
	}

	public String getInputArgs() {
		return this.inputArgs;
	}

	public Class[] getArgumentClasses() {
		return (Class[])inputArgClasses.toArray(new Class[0]);
	}

	/**
	 * Order matters because getTypes reads the inputArgs just set; an unknown type name throws
	 * StartingException before either field changes.
	 */
	public void setInputArgs(String rawArgs) throws StartingException {		
		this.inputArgs = convertArgs(rawArgs);
		this.inputArgClasses = getTypes();
	}

	/**
	 * Maps each token case-insensitively: short S, char C, long L, int I, double D, float F,
	 * string Z, bytes B. null or "void" gives "V"; commas and semicolons both separate, so
	 * "int;;long" gives "IL".
	 */
	private String convertArgs(String rawArgs) throws StartingException {
		if(rawArgs == null || rawArgs.equalsIgnoreCase("void")){
			return "V";
		}
		
		StringTokenizer tokenizer = new StringTokenizer(rawArgs, ",;");
		StringBuffer returnVal = new StringBuffer();

		// A webt or tux token returns at once, dropping letters already built and ignoring later
		// tokens, so "int,webt" gives "T".
		while(tokenizer.hasMoreTokens()){
			String token = tokenizer.nextToken();			
			if("short".equalsIgnoreCase(token)){
				returnVal.append('S');
			} else if("char".equalsIgnoreCase(token)){
                returnVal.append('C');
            } else if("long".equalsIgnoreCase(token)){
                returnVal.append('L');
            } else if("int".equalsIgnoreCase(token)){
                returnVal.append('I');
            } else if("double".equalsIgnoreCase(token)){
                returnVal.append('D');
            } else if("float".equalsIgnoreCase(token)){
                returnVal.append('F');
            } else if("string".equalsIgnoreCase(token)){
                returnVal.append('Z');
            } else if("bytes".equalsIgnoreCase(token)){
                returnVal.append('B');
            } else if("webt".equalsIgnoreCase(token)){
            	//WebtBuffer type is only valid one parameter in case.
				return "T";
			} else if("tux".equalsIgnoreCase(token)){
				//TuxBuffer type is only valid one parameter in case.
				return "X";
			} else {
				throw new StartingException("invalid type "+token);
			}
		} //endof while
		
		return returnVal.toString();
	}

	/**
	 * Builds the display form for configuration() with a wrapper-style name per code and ", "
	 * between them; e.g. methodName "call" with "IZ" gives "call(Integer, String)", and "V" gives
	 * "call()".
	 */
	private String getMethodSign() {
		StringBuffer buf = new StringBuffer(methodName+"(");
		int len = inputArgs.length();

		for(int i = 0; i < len; i++){
			if(inputArgs.charAt(i) == 'S'){
				buf.append("Short");
			} else if(inputArgs.charAt(i) == 'C'){
				buf.append("Char");
			} else if(inputArgs.charAt(i) == 'L'){
				buf.append("Long");
			} else if(inputArgs.charAt(i) == 'I'){
				buf.append("Integer");
			} else if(inputArgs.charAt(i) == 'D'){
				buf.append("Double");
			} else if(inputArgs.charAt(i) == 'F'){
				buf.append("Float");
			} else if(inputArgs.charAt(i) == 'Z'){
				buf.append("String");
			} else if(inputArgs.charAt(i) == 'B'){
				buf.append("byte[]");
			} else if(inputArgs.charAt(i) == 'T'){
				buf.append("WebtBuffer");
			} else if(inputArgs.charAt(i) == 'X'){
				buf.append("TuxBuffer");
			} else if(inputArgs.charAt(i) == 'V'){
				buf.append("");// empty for void
			}
			
			if(i < len - 1){
				buf.append(", ");
			}
		}  //end of for
		
		buf.append(")");
		return buf.toString();
	}


	/**
	 * Rebuilds keyMap on every call; null or "V" returns empty lists, and "" does too since the
	 * loop never runs.
	 */
	private List getTypes(){
		List classes = new ArrayList();
		keyMap = new Vector();
		
		if(inputArgs == null || inputArgs.equalsIgnoreCase("V")){
			return classes;
		}
		
		int length = inputArgs.length();
		for(int i = 0; i<length; i++){
			switch(this.inputArgs.charAt(i)){
				case 'S':
					classes.add(Short.TYPE);
					keyMap.add(SHORT);
					break;
				case 'C':
					classes.add(Character.TYPE);
					keyMap.add(CHAR);
					break;
				case 'L':
					classes.add(Long.TYPE);
					keyMap.add(LONG);
					break;
				case 'I':
					classes.add(Integer.TYPE);
					keyMap.add(INT);
					break;
				case 'D':
					classes.add(Double.TYPE);
					keyMap.add(DOUBLE);
					break;
				case 'F':
					classes.add(Float.TYPE);
					keyMap.add(FLOAT);
					break;
				case 'Z':
					classes.add(String.class);
					keyMap.add(STRING);
					// length == 1 means this String is the only argument; with "ZI" useString
					// stays false.
					if(length == 1){
						useString = true;
					}
					break;
				case 'B':
					classes.add(bytes);
					keyMap.add(BARRAY);
					if(length == 1){
						useCarray = true;
					}
					break;
				case 'T':			
					try {
						useWebtBuffer = true;
						classes.add(Class.forName("tmax.webt.WebtBuffer"));						
					} catch (ClassNotFoundException e) {
						return null;
					}
					break;
				case 'X':
					try {
						useTuxBuffer = true;
						classes.add(Class.forName("tmax.jtc.io.TuxBuffer"));						
					} catch (ClassNotFoundException e) {
						return null;
					}
					break;
			}
		}
		
		return classes;
	}

	
	/**
	 * Uses the same three fields as equals, so equal descriptors hash alike; the same service name
	 * with different argument codes is a different descriptor.
	 */
	public int hashCode() {
		return serviceName.hashCode() + methodName.hashCode() + inputArgs.hashCode() ; 		
	}	

	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		} else if( !(obj instanceof EJBServiceDescriptor)){
			return false;
		}
		EJBServiceDescriptor another = (EJBServiceDescriptor)obj;		
		return serviceName.equals(another.getServiceName()) 
		       && methodName.equals(another.getMethodName())
		       && inputArgs.equals(another.getInputArgs()); 
	}

	/**
	 * @return Returns the useWebtBuffer.
	 */
	public boolean isUseWebtBuffer() {
		return this.useWebtBuffer;
	}

	/**
	 * @return Returns the useString.
	 */
	public boolean isUseString() {
		return this.useString;
	}

	/**
	 * @return Returns the useCarray.
	 */
	public boolean isUseBytes() {
		return this.useCarray;
	}	

	public String configuration() {
		return Utility.leftAllign(serviceName, 26)+": "+EJBExportName+"."+getMethodSign();
	}

	public boolean isUseTuxBuffer() {
		return useTuxBuffer;
	}
}
