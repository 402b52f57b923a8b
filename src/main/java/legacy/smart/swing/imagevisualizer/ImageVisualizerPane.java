/*
 * Puts an image viewer in a panel, with a toolbar for saving, printing and zooming and the image
 * in a scroll pane in the center. Toolbar actions call into the ImageVisualizer. Fitting runs on a
 * background worker, and saving renames the enclosing closeable tab when one was set with setTab.
 */
package legacy.smart.swing.imagevisualizer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import legacy.smart.swing.component.closetab.CloseableTabbedPane;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;

public class ImageVisualizerPane extends JPanel {
	private ImageVisualizer iview;
	private JScrollPane jsp;
	private CloseableTabbedPane jTP;
	public ImageVisualizerPane(byte[] byteArray) throws Exception{
		
		iview = new ImageVisualizer(byteArray);
		// initTools sets the BorderLayout, so it must run before the scroll pane is added to the
		// center; getDisplay creates the display that the zoom actions later update.
		initTools();
		jsp = new JScrollPane ( iview.getDisplay() );
		add(jsp, BorderLayout.CENTER );
	}
	public ImageVisualizerPane(String fileName) throws Exception{

		iview = new ImageVisualizer(fileName);
		initTools();
		jsp = new JScrollPane ( iview.getDisplay() );
		add(jsp, BorderLayout.CENTER );
	}
	public void setTab(CloseableTabbedPane _jTP){
		jTP=_jTP;
	}
	public void setFit() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				int times = 0;
				try{
					// wait until the scroll pane has been laid out
					while(jsp.getWidth()<=0 && times < 1000){
						Thread.sleep(1);
						times++;
					}
					// The fit box is 3 pixels smaller than the scroll pane in each direction.
					iview.setFit(jsp.getWidth()-3,jsp.getHeight()-3);
				} catch (Exception ex){
					JException.showException(ex);
				}
				return null;
			}
		};
		worker.start();
	}
	private void initTools(){
		setLayout(new BorderLayout());
		JToolBar tb = new JToolBar();
		tb.add(LResAction.getJButtonToolBar(ACT_SAVE_SNAPSHOT));
		tb.add(LResAction.getJButtonToolBar(ACT_PRINT_SNAPSHOT));
		tb.add(LResAction.getJButtonToolBar(ACT_ZOOM_IN));
		tb.add(LResAction.getJButtonToolBar(ACT_ZOOM_OUT));
		tb.add(LResAction.getJButtonToolBar(ACT_ZOOM_FIT));
		tb.add(LResAction.getJButtonToolBar(ACT_ZOOM_100));
		add( tb , BorderLayout.NORTH );

	}
	private LResAction ACT_ZOOM_IN = new LResAction("ACT_ZOOM_IN") {
		public void init() { } 
		public void actionPerformed(ActionEvent e){
			// Zoom in and zoom out are not exact inverses: 1.1 then 0.9 leaves 0.99 of the
			// previous size.
			iview.setZoom(11.0f/10.0f);
		}
	};
	private LResAction ACT_ZOOM_OUT = new LResAction("ACT_ZOOM_OUT") {
		public void init() { } 
		public void actionPerformed(ActionEvent e){
			iview.setZoom(9.0f/10.0f);
		}
	};
	private LResAction ACT_ZOOM_FIT = new LResAction("ACT_ZOOM_FIT") {
		public void init() { } 
		public void actionPerformed(ActionEvent e){
			setFit();
		}
	};
	private LResAction ACT_ZOOM_100 = new LResAction("ACT_ZOOM_100") {
		public void init() { } 
		public void actionPerformed(ActionEvent e){
			iview.setScale(1f);
		}
	};
	private LResAction ACT_PRINT_SNAPSHOT = new LResAction("ACT_PRINT_IMAGE") {
		public void init() { } 
		public void actionPerformed(ActionEvent e){
			iview.printImage();
		}
	};
	public String getFormat(){
		return iview.getFormat();
	}
	private LResAction ACT_SAVE_SNAPSHOT = new LResAction("ACT_SAVE_IMAGE") {
		public void init() { } 
		public void actionPerformed(ActionEvent e){
			String format = iview.getFormat();
			format = format.toLowerCase();
			// Maps the reader's format name to one file extension: a JPEG name containing 2000
			// gives jp2, other JPEG names give jpg, bmp stays bmp and TIFF gives tiff; any other
			// format returns without offering a save.
			String[] exts = {""};
			if(format.contains("jpeg")){
				if (format.contains("2000")){
					exts[0]="jp2";
				} else {
					exts[0]="jpg";
				}
			} else if (format.equals("bmp")){
				exts[0]="bmp";
			} else if (format.contains("tif")){
				exts[0]="tiff";
			} else return;
			
			File file = JUtil.getFileSave(exts,"",null); 

			if (file != null) {
				String filePath = file.getAbsolutePath();
				// Adds the extension when the chosen name lacks it, so scan becomes scan.jpg.
				if (file.getName().indexOf("."+exts[0])==-1) filePath = filePath+"."+exts[0];
				
	    try{
		    iview.saveFile(filePath);
		    if (jTP != null){
		    	// The tab showing this panel is renamed to the chosen file name, without the added
		    	// extension.
		    	int index = jTP.indexOfComponent(ImageVisualizerPane.this);
			    jTP.setTitleAt(index, file.getName());
		    }
				} catch(Exception ex){
					JException.showException(ex);
				}
			}
		}
	};
}
