/*
 * Groups five public parameter objects (enum, hex int range, hex char, filled hex string range,
 * generic) and an index starting at 0.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

public class ParameterFPMuseo {

	
	int index=0;
	
	public ParameterIntEnum typeP;
	public ParameterHexIntRange lengthP;
	public ParameterCharHex charP;
	public ParameterStringFilledHexRange terminatorP;
	public SimpleParameter includeP;
	
	
	public ParameterFPMuseo(){
	}
	
	
	
	
	
	
}
