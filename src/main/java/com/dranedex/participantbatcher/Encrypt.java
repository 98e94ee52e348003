/*
 * A small Swing tool that shows the encrypted form of a typed password. Pressing Enter in the
 * first field passes its text, with the key from Crypt.getKey(), to Crypt.encrypt, and the result
 * appears in the second field. Every component sits at a fixed pixel position, and closing the
 * window ends the JVM.
 */
package com.dranedex.participantbatcher;

import com.dranedex.participantbatcher.util.Crypt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class Encrypt extends JFrame {

/** Creates new form Encrypt */
    public Encrypt() {
        initComponents();
    }

/** This method is called from within the constructor to
 * initialize the form.
 */
    private void initComponents() {
        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jLabel2 = new JLabel();
        jTextField2 = new JTextField();
        // Each component added below is placed by its own AbsoluteConstraints of x, y, width and
        // height, so moving or resizing a component means editing those numbers.
        getContentPane().setLayout(new AbsoluteLayout());
        setTitle("Enter the password and press enter");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        jLabel1.setHorizontalAlignment(JLabel.LEFT);
        jLabel1.setText("Password ");
        jLabel1.setFocusable(false);
        jLabel1.setMinimumSize(new java.awt.Dimension(130, 130));
        jLabel1.setPreferredSize(new java.awt.Dimension(210, 25));
        getContentPane().add(jLabel1, new AbsoluteConstraints(10, 10, 120, -1));

        jTextField1.setHorizontalAlignment(JTextField.LEFT);
        jTextField1.setMinimumSize(new java.awt.Dimension(130, 130));
        jTextField1.setPreferredSize(new java.awt.Dimension(210, 25));
        // A JTextField fires its ActionListener when the user presses Enter, which is the step the
        // window title asks for.
        jTextField1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });

        getContentPane().add(jTextField1, new AbsoluteConstraints(160, 10, 120, 30));

        jLabel2.setHorizontalAlignment(JLabel.LEFT);
        jLabel2.setText("Encrypted ");
        jLabel2.setFocusable(false);
        jLabel2.setMinimumSize(new java.awt.Dimension(130, 130));
        jLabel2.setPreferredSize(new java.awt.Dimension(210, 25));
        getContentPane().add(jLabel2, new AbsoluteConstraints(10, 70, 110, -1));

        jTextField2.setHorizontalAlignment(JTextField.LEFT);
        jTextField2.setMinimumSize(new java.awt.Dimension(130, 130));
        jTextField2.setPreferredSize(new java.awt.Dimension(210, 25));
        getContentPane().add(jTextField2, new AbsoluteConstraints(160, 70, 260, 30));

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the fixed 447 by 149 window: on a 1920 by 1080 screen the top-left corner lands
        // at ((1920-447)/2, (1080-149)/2) = (736, 465) after integer division.
        setBounds((screenSize.width-447)/2, (screenSize.height-149)/2, 447, 149);
    }

    private void jTextField1ActionPerformed(ActionEvent evt) {
        // Starts empty so that if getKey or encrypt throws, the exception is swallowed and the
        // output field is cleared rather than keeping a result for an earlier password.
        String encryptedString = "";
        try {
            encryptedString = Crypt.encrypt(Crypt.getKey(),jTextField1.getText());
        } catch (Exception ex) {
        }
        jTextField2.setText(encryptedString);
    }

/** Exit the Application */
    private void exitForm(WindowEvent evt) {
        // Ends the whole JVM, not just this frame, which matches main starting nothing but this
        // window.
        System.exit(0);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        new Encrypt().setVisible(true);
    }
    
    
    // Variables declaration
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    // End of variables declaration
    
}
