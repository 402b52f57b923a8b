/*
 * A file-chooser accessory that stacks shortcut buttons in a ten-row grid. Each button stores its
 * target directory as the client property "dir". The shared listener al reads that property and
 * moves the chooser's current directory there. The targets are the first file-system root, the
 * first entry listed inside it, null, and a ConfigRepository folder under the AppData path.
 */
package legacy.smart.swing.util;

import com.belnozo.model.resource.AppDataProps;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileSystemView;

import legacy.smart.util.LRes;

public class HomeAccessory extends JPanel {

    JFileChooser jFileChooser;

    public HomeAccessory(JFileChooser _jFileChooser) {

        setLayout(new GridLayout(10, 1, 5, 5));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jFileChooser = _jFileChooser;


        JButton myComputer = new JButton("myComputer");
        myComputer.setIcon(JUtil.getIcon("gotodir.gif"));



        FileSystemView fsv = FileSystemView.getFileSystemView();

        File[] roots = fsv.getRoots();
        // Expects the first root to list at least one entry; an empty listing makes files[0]
        // throw.
        File[] files = roots[0].listFiles();
        File start = files[0];

        addDir(LRes.getString("DESKTOP"), roots[0]);

        addDir(LRes.getString("MY_COMPUTER"), start);

        // Passing null makes setCurrentDirectory fall back to the chooser's default directory.
        addDir(LRes.getString("MY_DOCUMENT"), null);

        addDir(LRes.getString("Config_Repository"),
                new File(AppDataProps.get().getAppDataPath()+"/datalogic-aladdin/assets/data/ConfigRepository"));
    }

    private void addDir(String text, File dir) {
        JButton jb = new JButton(text);
        jb.setHorizontalAlignment(SwingConstants.LEFT);
        jb.setIcon(JUtil.getIcon("gotodir.gif"));
        // al is a field initializer, so it is already set when the constructor calls addDir, even
        // though it is declared further down.
        jb.addActionListener(al);
        jb.putClientProperty("dir", dir);
        add(jb);
    }
    ActionListener al = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            JButton jb = (JButton) e.getSource();
            File dir = ((File) jb.getClientProperty("dir"));
            // The chooser changes directory only; no file is selected.
            jFileChooser.setCurrentDirectory(dir);
        }
    };

}
