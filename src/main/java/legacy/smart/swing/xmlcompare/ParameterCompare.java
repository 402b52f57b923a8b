/*
 * Pairs a parameter with one of the SAME, DIFFERENT or UNIQUE codes. Its toString returns the
 * parameter's getNameLang text, and that text is what the table shows for column 0.
 */
package legacy.smart.swing.xmlcompare;

import legacy.smart.hhr.configuration.Parameter;

/**
 * One row of a configuration comparison: a parameter and how its values compare on the two sides.
 * Shown in column 0 as the parameter's name.
 */
public class ParameterCompare
{
	public static final int SAME = 0;
	public static final int DIFFERENT = 1;
	/** The parameter is in one configuration only. */
	public static final int UNIQUE = 2;

	private Parameter parameter;
	/**
	 * Any int is accepted here, because the constructor does not check the code against the three
	 * constants.
	 */
	private int status;

	public ParameterCompare( Parameter parameter, int status )
	{
		this.parameter = parameter;
		this.status = status;
	}

	public String getName()
	{
		return parameter.getNameLang();
	}

	public Parameter getParameter()
	{
		return parameter;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * The table shows a cell's toString, so this decides the text in column 0.
	 */
	public String toString()
	{
		return getName();
	}
}
