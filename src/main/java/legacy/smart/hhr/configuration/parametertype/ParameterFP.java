/*
 * Groups five public parameter objects (enum, int range, hex char, hex string range, generic) and
 * an index starting at 0.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

public class ParameterFP {

	
	int index=0;
	
	public ParameterIntEnum typeP;
	public ParameterIntRange lengthP;
	public ParameterCharHex charP;
	public ParameterStringHexRange terminatorP;
	public SimpleParameter includeP;
	
	
	public ParameterFP(){
	}
	
	
	
	
	
	
}
