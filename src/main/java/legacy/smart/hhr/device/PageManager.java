/*
 * Ties one page tree to its DeviceManager and holds the current selection as a bound property.
 * Listeners on PAGE_SELECTED follow selections made either directly or by choosing a parameter.
 */
package legacy.smart.hhr.device;

import com.jgoodies.binding.beans.Model;

import legacy.smart.hhr.configuration.Page;
import legacy.smart.hhr.configuration.Parameter;

/**
 * Keeps the page selected in one page tree of a device editor and fires PAGE_SELECTED (old and
 * new page) when it changes.
 */
public class PageManager extends Model {

	public static final String PAGE_SELECTED = "PAGE_SELECTED";

	private Page pageRoot;

	private DeviceManager deviceManager;

	private Page pageSelected;

	public PageManager(Page root, DeviceManager dm) {
		pageRoot = root;
		deviceManager = dm;
	}

	public Page getPageRoot() {
		return pageRoot;
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public Page getPageSelected() {
		return pageSelected;
	}

	public void setPageSelected(Page page) {
		Page old = pageSelected;
		pageSelected = page;
		// Like PropertyChangeSupport, jgoodies Model sends no event when old and new are the same
		// non-null page.
		firePropertyChange(PAGE_SELECTED, old, page);
	}

	/**
	 * Selects the page holding param; nothing changes when no page of this tree holds it.
	 */
	public void setParameterSelected(Parameter param) {
		// Without a tree, or when getPageForParameter finds nothing, the current selection stays.
		if (pageRoot == null) {
			return;
		}
		Page page = pageRoot.getPageForParameter(param);
		if (page != null) {
			setPageSelected(page);
		}
	}
}
