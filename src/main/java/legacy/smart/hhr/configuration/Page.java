/*
 * A node in a tree of configuration pages: contents holds the objects shown on the page, and pages
 * holds its subpages. add flattens a MultiParameter into its SimpleParameter children, so the page
 * lists those children rather than the composite. getPageForParameter searches this page and then
 * its subpages depth first. Pages compare equal by name, and the title is localized with the name
 * as key.
 */
package legacy.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.util.LRes;

public class Page {

	private String name;

	private String title;

	private String protection = "";

	private String helpId = null;

	private List contents = new ArrayList();

	/**
	 * Subpages, searched in list order by getPageForParameter.
	 */
	public List pages = new ArrayList();
	
	public List pageMessages = new ArrayList();

	/**
	 * Different type of Panels that it should open the pages to realize the look
	 * and feel
	 */
	private String panel = "";

	/**
	 * Default name of the ule template file for this page.
	 */
	private String fileUleTemplate = "template.ule.txt";

    private String code;
	/**
	 *Add the object in the page
	 * 
	 * @param o
	 */
	public void add(Object o) {
		// Only the children are added, so the MultiParameter itself is not in contents and a
		// contents check for it finds nothing.
		if (o instanceof MultiParameter) {
			MultiParameter mp = (MultiParameter) o;
			Iterator <?> it = mp.getChildParameters().iterator();
			while (it.hasNext()) {
				SimpleParameter param = (SimpleParameter) it.next();
				getContents().add(param);
			}
		}else
			getContents().add(o);
	}
	
	public boolean isDeveloper() {
		return protection.equals("DEVELOPER");
	}

	/**
	 * Search For a Parameter on Child
	 * @param param
	 * @return null if parameter not exist
	 */
	public Page getPageForParameter (Parameter param){
		// Own contents are checked first, then each subpage depth first; the first match wins.
		if (param == null)
			return null;
		if (getContents().contains(param))
			return this;
		Iterator it = pages.iterator();
		while (it.hasNext()) {
			Page page = (Page) it.next();
			Page pageFound = page.getPageForParameter (param);
			if (pageFound != null)
				return pageFound;
		}
		return null;
	}
	
	public String toString() {
		return getTitle();
	}

	public boolean isEditPage() {
		for (Iterator it = getContents().iterator(); it.hasNext();) {
			Object elem = it.next();
			// Also true for children flattened in from a MultiParameter.
			if (elem instanceof SimpleParameter)
				return true;
		}
		return false;
	}

	public boolean equals(Object object) {
		if (object == null)
			return false;
		Page other = (Page) object;

		// A page with a null name equals nothing, not even itself.
		if (this.getName() == null)
			return false;

		return this.getName().equals(other.getName());
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		// The name is the resource key, with the stored title as the fallback.
		return LRes.getString(this.name, title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHelpId() {
		return this.helpId;
	}

	public void setHelpId(String helpId) {
		this.helpId = helpId;
	}

	public List getContents() {
		return contents;
	}

	public void setContents(List contents) {
		this.contents = contents;
	}

	public String getPanel() {
		return panel;
	}

	public void setPanel(String panel) {
		this.panel = panel;
	}

	public String getFileUleTemplate() {
		return fileUleTemplate;
	}

	public void setFileUleTemplate(String fileUleTemplate) {
		this.fileUleTemplate = fileUleTemplate;
	}

	public String getProtection() {
		return protection;
	}

	public void setProtection(String protection) {
		this.protection = protection;
	}

    /**
     * @return code 
     *          A string that identifies a page
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code 
     *          A string that identifies a page
     */
    public void setCode(String code) {
        this.code = code;
    }

}
