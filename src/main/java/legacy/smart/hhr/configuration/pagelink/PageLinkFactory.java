/*
 * Holds an empty pageLinkByModel map and an empty elabPageLink hook; running main only prints
 * "end".
 */
package legacy.smart.hhr.configuration.pagelink;

import java.util.HashMap;
import java.util.Map;

public class PageLinkFactory {

	Map pageLinkByModel = new HashMap();

	public static void elabPageLink() throws Exception {
	}

	public static void main(String[] args) throws Exception {

		System.out.println("end");

	}
}
