package potato.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import potato.system.gui.ControlsDialog;

/**
 * PotatoMultiFrame<br>
 * This class displays the Startup window and configuration for PotatoMulti
 */
public class PotatoMultiFrame extends JFrame implements ActionListener, WindowListener
{
    /** PotatoMulti object instance */
    static PotatoMultiApplet app = null;
    /** Ok Buttons */
    JButton btnOk = null;
    /** Controls configuration buttons */
    JButton btnConfigControls = null;
    /** Renderer selector */
    JList rendererList = null;
    /** Filters list */
    JList filterList = null;
    /** Drivers list */
    JList driverList = null;
    /** Run with sound ? */
    protected JCheckBox chkSound = null;
    /** Ok button flag */
    private static boolean btnOkPushed = false;

    /**
     * Repaints the frame when it is deactivated
     * @param param WindowEvent The window event
     */
    public final void windowDeactivated(WindowEvent param)
    {
        repaint();
    }

    /**
     * Repaints the frame when it is activated
     * @param param WindowEvent The window event
     */
    public final void windowActivated(WindowEvent param)
    {
        repaint();
    }

    /**
     * Repaints the frame when it is restored
     * @param param WindowEvent The window event
     */
    public final void windowDeiconified(WindowEvent param)
    {
        repaint();
    }

    /**
     * Repaints the frame when it is minimized
     * @param param WindowEvent The window event
     */
    public final void windowIconified(WindowEvent param)
    {
        repaint();
    }

    /**
     * Repaints the frame when it is opened
     * @param param WindowEvent The window event
     */
    public final void windowOpened(WindowEvent param)
    {
        repaint();
    }

    /**
     * Repaints the frame when it is closed
     * @param param WindowEvent The window event
     */
    public final void windowClosed(WindowEvent param)
    {
        repaint();
    }

    /**
     * Hides the frame and shuts down the application
     * @param param WindowEvent The window event
     */
    public final void windowClosing(WindowEvent param)
    {
        // Close the frame ...
        repaint();
        // Hiding first removes the window before the JVM is terminated by System.exit, which skips
        // any code after it.
        setVisible(false);
        System.exit(0); // Exit the application
    }

    // GUI Events
    /**
     * Handles GUI Events<br>
     * Callback called when the user pushes on a button
     * @param param ActionEvent The button push event
     */
    public final void actionPerformed(ActionEvent param)
    {
        Object  obj;

        // Buttons are told apart by object identity, so each button field must hold the same
        // instance that was registered with this listener.
        if ((obj = param.getSource()) == btnOk)
        {
            // Valid the settings and continue
            app = new PotatoMultiApplet(this);

            //rely on Jlist selection to indicate a selected choice
            if (driverList.getSelectedIndex() == -1 || filterList.getSelectedIndex() == -1){
                // Without both a driver and a filter selected, no parameter is set and nothing is
                // started. Pressing OK again retries with a new applet instance.
                return;
            }

            // The casts rely on the list models holding Strings, which comes from driverNames and
            // filterNames.
            PotatoMultiApplet.setParam(app.hashParams, "driver", (String) driverList.getSelectedValue());
            PotatoMultiApplet.setParam(app.hashParams, "filter", (String) filterList.getSelectedValue());
            // The renderer is always this fixed value; the rendererList selection is not read
            // here.
            PotatoMultiApplet.setParam(app.hashParams, "renderer", "PotatoLWJGLRenderer");
            // The file chooser blocks until the user picks or cancels. Its result is stored as is,
            // before sound or BIOS are asked for.
            PotatoMultiApplet.setParam(app.hashParams, "rom" , FileChooser.chooseFile(this,"Load ROM file") );
            // The flag is stored as the text "true" or "false".
            PotatoMultiApplet.setParam(app.hashParams, "sound",  String.valueOf(chkSound.isSelected()));

            // Drivers with a BIOS entry also need a BIOS file
            if (EmulatorSystem.driverTable[driverList.getSelectedIndex()][4] != null)
                PotatoMultiApplet.setParam(app.hashParams, "bios" , FileChooser.chooseFile(this,"Load BIOS file") );

            // init must run after every parameter above is set, and start after init.
            app.init();
            app.start();
        }
        else if (obj == btnConfigControls)
        {
            // Creates the modal dialog box
            ControlsDialog dlgConfigControls = new ControlsDialog(this, true, app.hashKeys);
            dlgConfigControls.setVisible(true);
        }
    }

    /**
     * Builds the Frame layout
     */
    public final void buildLayout()
    {
        JPanel  pnlWrkLeft = null;
        JPanel  pnlWrkRght = null;
        JPanel pnl_devel_infos;

        // Listen to this frame's window events
        this.addWindowListener(this);
        
        // Create the panels
        pnlWrkLeft  = new JPanel();
        pnlWrkRght = new JPanel();

        // Driver list
        driverList = new JList<>(EmulatorSystem.driverNames);
        // Single selection keeps getSelectedIndex to one row. That index is also used to read
        // driverTable, so driverNames must list drivers in the same order as driverTable rows.
        driverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pnlWrkLeft.add(driverList);

        // Filter list
        filterList = new JList<>(EmulatorSystem.filterNames);
        filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pnlWrkLeft.add(filterList);

        // Bottom panel
        btnOk = new JButton("OK !");
        btnOk.addActionListener(this);
        chkSound = new JCheckBox("Enable sound", true);
        pnlWrkRght.add(chkSound);
        btnConfigControls = new JButton("Configure controls");
        btnConfigControls.addActionListener(this);
        pnlWrkRght.add(btnConfigControls);
        pnlWrkRght.add(btnOk);

        // Top
        pnl_devel_infos = new JPanel();
        // Y_AXIS stacks the notice labels vertically, one per line.
        pnl_devel_infos.setLayout(new BoxLayout(pnl_devel_infos, BoxLayout.Y_AXIS));
        pnl_devel_infos.add(new JLabel(
                "Copyright (2002 - 2006) Alex Marlow, Sam Brenner and Chris Dalton"
        ));
        pnl_devel_infos.add(new JLabel("All Rights Reserved. Any modification is strictly prohibited."));
        // The string constraints are BorderLayout positions of the content pane.
        this.getContentPane().add(pnl_devel_infos, "North");

        // Global layout
        this.getContentPane().add(pnlWrkLeft, "Center");
        this.getContentPane().add(pnlWrkRght, "South");

        // Size the frame to its layout
        this.requestFocus();
        // Because main calls this after setSize, pack replaces the 700x550 size with the preferred
        // size of the panels.
        this.pack();
    }

    /**
     * Entry point: shows the startup window.
     * @param args String[] The command line parameters (not used)
     */
    public final static void main(String[] args)
    {
        PotatoMultiFrame    frame = null;
        
        frame = new PotatoMultiFrame();
        frame.setTitle("PotatoMulti - Version 0.0.5");
        frame.setSize(700, 550);
        // Centering uses the 700x550 size set just before, since pack in buildLayout runs
        // afterwards and may change the size without re-centering.
        frame.setLocationRelativeTo(null);
        frame.buildLayout();
        frame.setVisible(true);
    }
}
