/*
 * A welcome-screen panel where the user picks a device name and then one of its software releases
 * from the configuration repository. Choosing a device fills the release combo with that device's
 * releases, highest string first. Each change to either combo looks up the matching DeviceId and
 * stores it through setDeviceId. Both configure actions push that id to WelcomeDeviceList on a
 * SwingWorker and switch the frame to content 2. A repository change event rebuilds the device
 * list, and main prints the whole repository in the same order.
 */
package legacy.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;

public class JChooseDevice extends JWelcomeAbstract {

    /**
     * Maps each device name to a List of DeviceId entries, one per release; replaced by
     * populateDevice on every repository change and read by the device-combo listener.
     */
    private Map	deviceRepMap;
    JComboBox jcSelectDevice;
    JComboBox jcSelectSwRelease;


    /**
     * Runs in a SwingWorker, off the event thread, and does nothing while no device id has been
     * resolved; the id is stored in WelcomeDeviceList before the content switch so the next page
     * can read it.
     */
    public final LResAction ACT_CONFIGURE_DEVICE_CHOOSE = new LResAction("ACT_CONFIGURE_DEVICE") {

        public void actionPerformed(ActionEvent e) {
            SwingWorker worker
            = new SwingWorker() {
                public Object construct() {
                    if (deviceId != null) {
                        WelcomeDeviceList.get().setDeviceId(deviceId);
                        jf.setContent(2, null);
                    }
                    return null;
                }
            };
            worker.start();
        }
    };

    public final LResAction ACT_CONFIGURE_DEVICE_DX_CHOOSE = new LResAction("ACT_CONFIGURE_DEVICE_DX") {

        public void actionPerformed(ActionEvent e) {
            // Delegates so that both buttons share one behaviour.
            ACT_CONFIGURE_DEVICE_CHOOSE.actionPerformed(e);
        }
    };


    /** Creates a new instance of JChooseDevice */
    public JChooseDevice(JFrameMain _jf) {
        jf = _jf;
        jcSelectDevice  = new JComboBox();
        jcSelectSwRelease = new JComboBox();
        initComponents();
        JPanel p = getMainPanel(true, LRes.getString("ACT_CHOOSE_DEVICE.LABEL"));
        add(p);
        jcSelectDevice.addActionListener(new ActionListener() {

            public void actionPerformed (ActionEvent actionEvent) {
                // Index 0 is the prompt label that populateDevice inserts, and it has no releases,
                // so the release combo and the stored device id keep their current values.
                if (jcSelectDevice.getSelectedIndex() == 0) {
                    return;
                }
                String deviceName = (String) jcSelectDevice.getSelectedItem();
                List devices	= (List) deviceRepMap.get(deviceName);
                List swReleases	= new ArrayList();
                Iterator it				= devices.iterator();
                while (it.hasNext()) {
                    DeviceId repE	= (DeviceId) it.next();
                    swReleases.add(repE.getSwRelease());
                }
                // Sorting and then reversing gives descending string order, and index 0 is
                // selected next: "1.0", "10.0" and "2.1" become "2.1", "10.0", "1.0".
                Collections.sort(swReleases);
                Collections.reverse(swReleases);
                // A fresh model for each device drops the releases of the device chosen before.
                jcSelectSwRelease.setModel(new DefaultComboBoxModel(new Vector(swReleases)));
                jcSelectSwRelease.setSelectedIndex(0);
                makeDevice();
            }
        });
        jcSelectSwRelease.addActionListener(new ActionListener() {

            public void actionPerformed (ActionEvent actionEvent) {
                makeDevice();
            }
        });
        // Called after both listeners are attached, so the selection it sets reaches the device
        // listener; with a single device, its releases are filled in and a DeviceId is resolved at
        // once.
        populateDevice();
        ConfigRepository.get().addPropertyChangeListener("REPOSITORY_CHANGE", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                populateDevice();
            }
        });
    }

    protected JButton getJButtonConfigure() {
        return getJButtonV(ACT_CONFIGURE_DEVICE_CHOOSE);
    }

    protected JButton getJButtonConfigureDX() {
        return getJButtonV(ACT_CONFIGURE_DEVICE_DX_CHOOSE);
    }

    private void populateDevice() {
        // Reads the map again on every call, so the device listener always looks up names in the
        // latest repository.
        deviceRepMap					= ConfigRepository.get().getRepository();
        Vector devices				= new Vector(deviceRepMap.keySet());
        Collections.sort(devices);
        devices.add(0, LRes.getString("CHOOSE_ONE_DEVICE_LABEL"));
        System.out.println(devices.size());
        jcSelectDevice.setModel(new DefaultComboBoxModel(devices));
        // Only one real device besides the placeholder entry: select it directly
        if (devices.size() == 2) {
            jcSelectDevice.setSelectedIndex(1);
        } else {
            jcSelectDevice.setSelectedIndex(0);
        }
    }

    /**
     * Looks up the pair shown in the two combos and stores the result as the current device id; it
     * runs on every device or release change.
     */
    private void makeDevice() {
        String deviceName = (String) jcSelectDevice.getSelectedItem();
        String swReleases = (String) jcSelectSwRelease.getSelectedItem();
        DeviceId deviceIdSelected = ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swReleases);
        setDeviceId(deviceIdSelected);
    }

    protected JPanel getActionPanel() {
        // Labels go in columns 2 and 4 of row 1 and combos in the same columns of row 2; column 3
        // is the gap between them.
        FormLayout layout		    = new FormLayout("pref , max(230px;pref), max(150px;pref), max(230px;pref), pref","35px,top:p");
        DefaultFormBuilder builder = getFormBuilder(layout, false);
        CellConstraints cc = new CellConstraints();

        JLabel jlSelectDevice = new JLabel(LRes.getString("CHOOSE_DEVICE_LABEL"));
        JLabel jlSelectSwRelease = new JLabel(LRes.getString("ACT_CHOOSE_SWRELEASE.LABEL"));

        setLF(jlSelectDevice);
        setLF(jlSelectSwRelease);
        setLF(jcSelectDevice);
        setLF(jcSelectSwRelease);
        builder.add(jlSelectDevice, cc.xy(2,1));
        builder.add(jlSelectSwRelease, cc.xy(4,1));
        builder.appendRow("top:p");
        builder.add(jcSelectDevice, cc.xy(2,2));
        builder.add(jcSelectSwRelease, cc.xy(4,2));
        JPanel panel = builder.getPanel();
        setLF(panel);
        return panel;
    }

    private void initComponents() {
    }

    /**
     * Prints every device with its releases in the order the combo uses, together with each
     * resolved DeviceId and its help text.
     */
    public static void main(String[] arg) {
        Map deviceRepMap			= ConfigRepository.get().getRepository();
        Vector devicesList			= new Vector(deviceRepMap.keySet());
        Collections.sort(devicesList);
        for (Iterator it = devicesList.iterator(); it.hasNext(); ) {
            String deviceName	= (String) it.next();
            System.out.println(deviceName + ":");
            List devices	= (List) deviceRepMap.get(deviceName);
            List swReleases	= new ArrayList();
            Iterator it2				= devices.iterator();
            while (it2.hasNext()) {
                DeviceId repE	= (DeviceId) it2.next();
                swReleases.add(repE.getSwRelease());
            }
            Collections.sort(swReleases);
            Collections.reverse(swReleases);
            for (Iterator it3 = swReleases.iterator(); it3.hasNext(); ) {
                String swRelease	= (String) it3.next();
                DeviceId deviceId	= ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swRelease);
                System.out.println("\t " + swRelease + ":" + deviceId);
                String help	= deviceId.getHelp();
                System.out.println("\t" + help);
            }
        }
    }
}
