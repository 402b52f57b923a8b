/*
 * Wraps a CloseableTabbedPane and tracks its tabs by string key in two maps kept as mirrors, so a
 * component can be found from its key and a key from its component. Adding a key that is already
 * present does nothing, and adding when the tab count has reached the limit first evicts tab 0.
 * When the user closes a tab, the pane's listener callback drops that tab from both maps and
 * returns true to let the close go ahead.
 */
package legacy.smart.swing.component.closetab;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;

public class CloseableTabbedPaneManager
{
	private CloseableTabbedPane	jTabbedPaneEditor;

	private Map					componentByKey	= new HashMap();

	/**
	 * Reverse of componentByKey; every add and remove in this class updates both maps together.
	 */
	private Map					keyByComponent	= new HashMap();

	private int					maxComponent	= Integer.MAX_VALUE;

	public CloseableTabbedPaneManager()
	{

		jTabbedPaneEditor = new CloseableTabbedPane();
		jTabbedPaneEditor.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

		jTabbedPaneEditor.addCloseableTabbedPaneListener(new CloseableTabbedPaneListener()
		{
			public boolean closeTab(int tabIndexToClose)
			{
				// Finds the key of the tab being closed from its component so both map entries can
				// be dropped before the pane removes the tab.
				JComponent jComponent = (JComponent) jTabbedPaneEditor.getComponent(tabIndexToClose);
				String key = (String) keyByComponent.get(jComponent);
				keyByComponent.remove(jComponent);
				componentByKey.remove(key);
				
				return true;
			}
		});
	}

	public CloseableTabbedPane getCloseableTabbedPane()
	{
		return jTabbedPaneEditor;
	}

	public void setMax(int max)
	{
		maxComponent = max;
	}

	public void removeByComponent(JComponent jComponent)
	{
		String key = (String) keyByComponent.get(jComponent);
		// Only components added through this manager have a key, so others are left in the pane.
		if (StringUtils.isNotBlank(key))
		{
			keyByComponent.remove(jComponent);
			componentByKey.remove(key);
			jTabbedPaneEditor.remove(jComponent);
		}
	}

	public void removeByKey(String key)
	{
		JComponent jComponent = (JComponent) componentByKey.get(key);
		keyByComponent.remove(jComponent);
		componentByKey.remove(key);
		jTabbedPaneEditor.remove(jComponent);
	}

	public Map getComponents()
	{
		// Returns the internal key map itself, not a copy.
		return componentByKey;
	}

	public JComponent isPresent(String key)
	{
		JComponent jComponent = (JComponent) componentByKey.get(key);
		return jComponent;
	}

	public void addCloseableComponent(String key, String title, Icon icon, JComponent _jComponent)
	{
		addComponent(key, title, icon, _jComponent, true);
	}

	public void addNonCloseableComponent(String key, String title, Icon icon, JComponent _jComponent)
	{
		addComponent(key, title, icon, _jComponent, false);
	}

	public void addComponent(String key, String title, Icon icon, JComponent _jComponent, boolean closeable)
	{

		// An existing key is not replaced; selectComponentByKey brings its tab to the front
		// instead.
		if (isPresent(key) != null) return;

		

		// With a limit of 3 and three tabs open, adding a fourth evicts tab 0 through
		// removeByComponent, which also clears its map entries.
		if (jTabbedPaneEditor.getComponentCount() >= maxComponent)
		{			
			JComponent jComponent = (JComponent) jTabbedPaneEditor.getComponentAt(0);
			removeByComponent(jComponent);			
		}
		
		// Closeable tabs use the four-argument addTab of CloseableTabbedPane, while the others use
		// the standard addTab(title, icon, component).
		if (closeable)
		{
			jTabbedPaneEditor.addTab(title, _jComponent, icon, -1);
			
		}
		else
		{
			jTabbedPaneEditor.addTab(title, icon, _jComponent);		
		}

		componentByKey.put(key, _jComponent);
		keyByComponent.put(_jComponent, key);
		
		// The newly added tab becomes the selected one.
		jTabbedPaneEditor.setSelectedComponent(_jComponent);
	}

	public void selectComponentByKey(String key)
	{
		JComponent jComponent = (JComponent) componentByKey.get(key);
		if (jComponent != null)
		{
			jTabbedPaneEditor.setSelectedComponent(jComponent);
		}
	}

	/**
	 * Return the tabbedpane index
	 * @param key
	 * @return return the tabbedpane index. -1 if key not found
	 */
	public int getTabbedPaneIndex(String key)
	{
		JComponent jComponent = (JComponent) componentByKey.get(key);
		return jTabbedPaneEditor.indexOfComponent(jComponent);
	}
}
