package legacy.smart.hhr.configuration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestSlot {

	static Logger log = LogManager.getLogger(TestSlot.class.getName());

	List<Parameter> sList = new ArrayList<Parameter>();

	Configuration conf;

	/**
	 * Without codeSelectionSlots the constructor returns early, leaving conf null and registering
	 * no listeners.
	 */
	public TestSlot(Configuration _conf) {
		if (_conf.codeSelectionSlots == null) {
			return;
		}
		this.conf = _conf;
		List pList = conf.getParameterList();

		// prendo solo i parametri rilevanti
		for (Iterator it = pList.iterator(); it.hasNext();) {
			Parameter p = (Parameter) it.next();

			// il parametro e' slot
			if (!p.isSlotParam()) {
				continue;
			}

			// Parameter.equals compares names, so a parameter whose name is already listed gets no
			// listener.
			if (!sList.contains(p)) {
				sList.add(p);
				p.addPropertyChangeListener("value",
						new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent evt) {
								Parameter p = (Parameter) evt.getSource();
								log.debug(p.getName() + " is searching for a slot");
								String newValue = (String) evt.getNewValue();
								String oldValue = (String) evt.getOldValue();

								// effettuo il test
								boolean ok = test(p, newValue, oldValue);

								if (!ok) {
									// Rolling back fires "value" again, so test runs once more
									// with the old value.
									p.setActualValue(oldValue);
								}
							}
						});
			}
		}
	}

	/**
	 * Fa il test del numero di slot presenti. e' fatto uscire un messaggio
	 */
	public boolean test(Parameter p, String newValue, String oldValue) {

		// mappa contenente la simbologia
		HashMap<String, String> filledSlot = new HashMap<String, String>();

		// scorro tutti parametri
		for (Parameter s : sList) {

			if (s.getActualValue().equals("0")) {
				// questo parametro non e' riempito
				continue;
			}

			// il parametro e' riempito. Lo mappo
			filledSlot.put(s.getMark(), "x");
		}

		// The limit is skipped while supendTest is true. codeSelectionSlots must parse as an
		// integer.
		if (conf.supendTest == false
				&& filledSlot.size() > Integer.parseInt(conf.codeSelectionSlots)) {
			log.debug("Insufficente numero di slot per " + p.getName());

			// lancio il messaggio
			Object[] arguments = { p.getNameLang() };
			String text = MessageFormat.format(
					LRes.getString("PARAMETER_MAXSLOT_MESSAGE_ERROR"),
					arguments);

			// messaggio di informazione
			ShowMessage.showWarning(p, text);
			return false;
		}
		return true;
	}
}
