/*
 * Panel that stacks its children vertically and holds one horizontal slider running from -100 to
 * 100, starting at 0.
 */
package legacy.smart.swing.test;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class NewJPanel extends JPanel
{
  public NewJPanel()
  {
    // The BoxLayout must be installed before the slider is added so that it places the slider.
    initComponents();
      JSlider jSlider=new JSlider(JSlider.HORIZONTAL,-100,100,0);
      add(jSlider);
  }

  private void initComponents()
  {

    setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

  }



}
