/*
 * Offers the repository methods with no effect: getDefinition returns null and flushDefinition
 * returns true for any arguments. The other methods have empty bodies.
 */
package tmax.bea.jolt;

import java.util.Enumeration;

public class JoltRepository {
	
	JoltRepository(){
	}
	
	void done(){
	}
	
	public void setCache(Enumeration definitions){
	}
	
	public void shareCache(JoltRepository jp){
	}
	
	public JoltDefinition getDefinition(String type, String name) throws DefinitionException{
		return null;
	}
	
	public boolean flushDefinition(String type, String name){
		return true;
	}
	
	
	

}
