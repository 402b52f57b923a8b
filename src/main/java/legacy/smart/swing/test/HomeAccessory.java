/*
 * Builds a column of shortcut buttons for use beside a JFileChooser, where pressing a button moves
 * the chooser to that button's directory. Each button stores its target as the "dir" client
 * property, and one shared listener reads it back, so the buttons need no other link to the
 * chooser. The targets are the first file-system root, the first entry listed under that root, no
 * directory, and a configuration folder under the application data path.
 */
package legacy.smart.swing.test;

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

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

class HomeAccessory extends JPanel {
    JFileChooser jFileChooser;
    ActionListener al=new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JButton jb=(JButton)e.getSource();
            // A null dir comes from the MY_DOCUMENT button, and JFileChooser then falls back to
            // the user's default directory.
            File dir=(File)jb.getClientProperty("dir");
            jFileChooser.setCurrentDirectory(dir);
        }
    };
    public HomeAccessory(JFileChooser _jFileChooser) {
        // Ten one-column rows give every button the same fixed height, and the rows no button uses
        // stay empty.
        setLayout(new GridLayout(10,1,5,5));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jFileChooser=_jFileChooser;
        JButton myComputer=new JButton("myComputer");
        myComputer.setIcon(JUtil.getIcon("gotodir.gif"));

        FileSystemView fsv = FileSystemView.getFileSystemView();
        File[] roots= fsv.getRoots();
        for(File f: roots) System.out.println(f);
        File[] files =  roots[0].listFiles();
        File start=files[0];

        addDir("DESKTOP",roots[0]);
        addDir("MY_COMPUTER",start);
        addDir("MY_DOCUMENT",null);
        addDir("Config_Repository", new File(AppDataProps.get().getAppDataPath() + "/resource/ConfigRepository"));
    }
    private void addDir(String text, File dir)    {
        JButton jb=new JButton(LRes.getString(text));
        jb.setHorizontalAlignment(SwingConstants.LEFT);
        jb.setIcon(JUtil.getIcon("gotodir.gif"));
        jb.addActionListener(al);
        jb.putClientProperty("dir",dir);
        add(jb);
    }

}
