/*
 * Variant of CharsUtil returned by CharsUtil.get(true). It differs only in rendering codes outside
 * the name tables through the HexTextField view chosen by true.
 */
package legacy.smart.util;

import legacy.smart.hhr.configuration.HexTextField;

public class CharsUtilMuseo extends CharsUtil
{
	private static CharsUtilMuseo singleton = null;

	protected static synchronized CharsUtilMuseo get()
	{
		if (singleton == null)
			singleton = new CharsUtilMuseo();

		return singleton;
	}


	 protected CharsUtilMuseo() {
	}
    protected String replaceHexTextString(int codeInt)
    {
    	return HexTextField.get(true).getView(codeInt);
    }

}
