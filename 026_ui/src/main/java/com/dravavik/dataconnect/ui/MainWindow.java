/*
 * Builds the application's main frame: a split pane with a tree of manufacturers on the left and
 * the selected manufacturer's panel on the right. The tree groups manufacturers under a licensed
 * node and an unlicensed node. Selecting a tree node swaps the right-hand panel, and the menus
 * lead to saving, exit, look-and-feel preferences, the license editor, the user guide, update
 * checks and the about box. Saving walks the licensed group in a background SwingWorker, copies
 * each editor's view into its work item, persists work items and schedules through the shared
 * ConfigurationManager, then restarts the scheduler. The frame is built on the event thread by a
 * queued task, so the tree and split pane exist only after that task has run; updateTreeNode moves
 * a manufacturer between groups when its license status changes.
 */
package com.dravavik.dataconnect.ui;

import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.configuration.ScheduleDescription;
import com.dravavik.dataconnect.license.LicenseManager;
import com.dravavik.dataconnect.operation.WorkItem;
import com.dravavik.dataconnect.operation.WorkItemConstants;
import com.dravavik.dataconnect.ui.engine.ServiceManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * Main Window.
 *
 */
public class MainWindow extends JFrame {

    private static final Logger LOG = Logger.getLogger(MainWindow.class);

    /**
     * Shared predefined cursors; startWaitCursor and stopWaitCursor swap them on the glass pane.
     */
    private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * Fallback look and feel, resolved once when the class loads, used when the configuration
     * names none.
     */
    private static final String DEFAULT_LOOK_AND_FEEL = UIManager.getSystemLookAndFeelClassName();

    /**
     * The guide is opened by running this command with this argument and the guide's full path as
     * a three-element command line; success is judged only by the process return code.
     */
    private static final String USER_GUIDE_DISPLAY_CMD      = "rundll32";
    private static final String USER_GUIDE_DISPLAY_ARGUMENT = "url.dll,FileProtocolHandler";
    /**
     * Appended directly to the installation directory, so it starts with a separator.
     */
    private static final String USER_GUIDE_FILE_NAME        = "/doc/dcuserguide.pdf";

    /**
     * Classpath resource name for the frame icon; if it cannot be found the frame keeps the
     * default icon.
     */
    private static final String WINDOW_ICON = "DataConnect.gif";

    /**
     * Holds the scroll-wrapped tree on the left and the selected node's panel on the right;
     * assigned only when the queued build task in initialize runs.
     */
    private JSplitPane splitterPane;

    /**
     * Its model is a DefaultTreeModel whose root is built with exactly two children: index 0 the
     * licensed group and index 1 the unlicensed group. The initial selection and
     * saveConfigurations rely on that index order.
     */
    private JTree selectionTree;

    /**
     * Singleton that supplies menu strings, manufacturer ids, work items and schedules, and
     * persists them.
     */
    private ConfigurationManager cfgMgr;

    /**
     * Creates a new MainWindow instance.
     *
     */
    public MainWindow() {
        LOG.trace("MainWindow()");
        // Set before initialize, because the queued build task and the menu and tree factories all
        // read it.
        cfgMgr = ConfigurationManager.getInstance();
        initialize();
    }

    /**
     * Start Wait Cursor.
     *
     */
    public void startWaitCursor() {
        LOG.trace("startWaitCursor()");
        // The glass pane covers the whole frame, so showing it with the wait cursor makes that
        // cursor apply over every child component. Each call is meant to be paired with
        // stopWaitCursor, which the workers' finished methods call.
        Component glassPane = getGlassPane();
        glassPane.setCursor(WAIT_CURSOR);
        glassPane.setVisible(true);
    }

    /**
     * Stop Wait Cursor.
     *
     */
    public void stopWaitCursor() {
        LOG.trace("stopWaitCursor)");
        Component glassPane = getGlassPane();
        // Hidden before the cursor is reset, so the default cursor returns for the whole frame in
        // one step.
        glassPane.setVisible(false);
        glassPane.setCursor(DEFAULT_CURSOR);
    }

    /**
     * Builds the frame on the event dispatch thread via invokeLater, so the constructor returns
     * before any component exists; code that uses selectionTree or splitterPane must run after
     * this queued task.
     */
    private void initialize() {
        LOG.trace("initialize()");
        final JFrame frame = this;
        Runnable runnable = new Runnable() {
            public void run() {
                // Set the look and feel
                try {
                    // Applied before any component is created so the tree, menus and panels pick
                    // it up; an invalid class name is logged and Swing keeps its current look and
                    // feel.
                    String lookAndFeel = cfgMgr.getLookAndFeel();
                    lookAndFeel = lookAndFeel != null ? lookAndFeel : DEFAULT_LOOK_AND_FEEL;
                    UIManager.setLookAndFeel(lookAndFeel);
                } catch (Exception e) {
                    LOG.error("Error setting the look & feel", e);
                }
                // The title comes from the Application strings, while menu labels come from
                // ConfigurationManager.
                String title = Application.getInstance().getString("com.dravavik.dataconnect.mainwindow.title");
                frame.setTitle(title);
                JFrame.setDefaultLookAndFeelDecorated(true);
                // Closing the window does nothing by itself; the window listener added below
                // routes it through exitApplication so the user is asked about saving and can
                // cancel.
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.setJMenuBar(createMainMenu());
                frame.setSize(800, 500);
                // Here this is the anonymous Runnable, whose class loader is used to find the icon
                // on the classpath.
                ClassLoader cl = this.getClass().getClassLoader();
                URL url = cl.getResource(WINDOW_ICON);
                if (url != null) {
                    Image windowIcon = Toolkit.getDefaultToolkit().getImage(url);
                    frame.setIconImage(windowIcon);
                }
                selectionTree = new JTree(createTreeNodes());
                selectionTree.setRootVisible(true);
                selectionTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

                // Because the root starts expanded, the rows at this point are 0 root, 1 licensed
                // group and 2 unlicensed group. Row 2 is expanded first because expanding row 1
                // first would push the unlicensed group down by the number of licensed
                // manufacturers. Row 2 would then name a manufacturer instead.
                selectionTree.expandRow(2);
                selectionTree.expandRow(1);
                selectionTree.addTreeSelectionListener(new TreeSelectionListener() {
                    public void valueChanged(TreeSelectionEvent e) {
                        updateSelectionDisplayPane();
                    }
                });
                JScrollPane scroller = new JScrollPane(selectionTree);
                // Keeps the split-pane divider from squeezing the tree narrower than its preferred
                // width.
                scroller.setMinimumSize(scroller.getPreferredSize());
                splitterPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
                splitterPane.setLeftComponent(scroller);
                frame.setContentPane(splitterPane);
                // Picks the first manufacturer row to select, with both groups expanded. If the
                // licensed group has children, row 2 is its first manufacturer. If it is a leaf,
                // the rows are root, licensed, unlicensed, so row 3 is the first unlicensed
                // manufacturer. Example: two licensed and one unlicensed selects row 2; zero
                // licensed and one unlicensed selects row 3.
                int selection = 3;
                TreeModel model = selectionTree.getModel();
                Object root = model.getRoot();
                if (root != null) {
                    Object licensed = model.getChild(root, 0);
                    if (licensed != null) {
                        selection = model.isLeaf(licensed) ? selection : 2;
                    }
                }
                // Fires the selection listener, which puts that manufacturer's panel on the right
                // side of the split pane before the frame is shown.
                selectionTree.setSelectionRow(selection);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        exitApplication();
                    }
                });
                // Made visible last so the frame appears with its menu, tree, selection and size
                // already in place.
                frame.setLocationByPlatform(true);
                frame.setVisible(true);
            }
        };
        EventQueue.invokeLater(runnable);
    }

    /**
     * Builds the File, Edit and Help menus from configuration keys. Only Save, Quit, Preferences,
     * Licenses, User Guide, Check for Updates and About get listeners; Undo, Cut, Copy, Paste and
     * the JDBC item are created disabled with no listener.
     */
    private JMenuBar createMainMenu() {
        LOG.trace("createMainMenu()");
        JMenuBar menuBar = new JMenuBar();
        JMenu mainMenu;
        JMenuItem menuItem;


//      ======================
//      File - Menu
//      ======================
        mainMenu = createMenu("com.dravavik.dataconnect.mainmenu.file");
        menuBar.add(mainMenu);
        // Save returns a SwingWorker that is ignored here; the result is reported by the worker's
        // own finished method.
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.file.save");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveConfigurations();
        }});
        mainMenu.add(menuItem);

        JSeparator separator = new JSeparator();
        mainMenu.add(separator);
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.file.quit");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitApplication();
            }});
        mainMenu.add(menuItem);

//      ======================
//      Edit - Menu
//      ======================
        mainMenu = createMenu("com.dravavik.dataconnect.mainmenu.edit");
        menuBar.add(mainMenu);

// TODO : Add capability to implement undo/cut/copy/paste on various components.
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.edit.undo");
        menuItem.setEnabled(false);
        mainMenu.add(menuItem);

        mainMenu.addSeparator();
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.edit.cut");
        menuItem.setEnabled(false);
        mainMenu.add(menuItem);
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.edit.copy");
        menuItem.setEnabled(false);
        mainMenu.add(menuItem);
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.edit.paste");
        menuItem.setEnabled(false);
        mainMenu.add(menuItem);

        mainMenu.addSeparator();
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.edit.preferences");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editPreferences();
        }});
        mainMenu.add(menuItem);
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.edit.licenses");
        menuItem.setEnabled(true);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editLicenses();
        }});
        mainMenu.add(menuItem);
// TODO :  Allow User to Add/Update/Delete JDBC Connections For Easy In Configuration Usage.
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.edit.jdbc");
        menuItem.setEnabled(false);
        mainMenu.add(menuItem);

//      ======================
//      Help - Menu
//      ======================
        mainMenu = createMenu("com.dravavik.dataconnect.mainmenu.help");
        menuBar.add(mainMenu);
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.help.userguide");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                displayUserGuide();
        }});
        mainMenu.add(menuItem);

        separator = new JSeparator();
        mainMenu.add(separator);
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.help.updates");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkForUpdates();
        }});
        mainMenu.add(menuItem);

        mainMenu.add(new JSeparator());
        menuItem = createMenuItem("com.dravavik.dataconnect.mainmenu.help.about");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewAbout();
        }});
        mainMenu.add(menuItem);

        return menuBar;
    }

    /**
     * Reads baseKey plus .name, .mnemonic and .tooltip from the configuration; for example, base
     * com.dravavik.dataconnect.mainmenu.file reads com.dravavik.dataconnect.mainmenu.file.name. A
     * null or empty mnemonic or tooltip is simply not set.
     */
    private JMenu createMenu(String baseKey) {
        LOG.trace("createMenu(" + baseKey + ")");
        String s = cfgMgr.getString(baseKey + ".name");
        JMenu menu = new JMenu(s);
        s = cfgMgr.getString(baseKey + ".mnemonic");
        if (!isEmpty(s)) {
            // Only the first character of the mnemonic string is used, as its char code.
            menu.setMnemonic((int) s.charAt(0));
        }
        s = cfgMgr.getString(baseKey + ".tooltip");
        if (!isEmpty(s)) {
            menu.setToolTipText(s);
        }
        return menu;
    }

    /**
     * Same key scheme as createMenu, plus baseKey.accelerator.
     */
    private JMenuItem createMenuItem(String baseKey) {
        LOG.trace("createMenuItem(" + baseKey + ")");
        String s = cfgMgr.getString(baseKey + ".name");
        JMenuItem item = new JMenuItem(s);
        s = cfgMgr.getString(baseKey + ".mnemonic");
        if (!isEmpty(s)) {
            item.setMnemonic(s.charAt(0));
        }
        s = cfgMgr.getString(baseKey + ".accelerator");
        if (!isEmpty(s)) {
            // KeyStroke.getKeyStroke parses a text form such as "control S"; an unparseable string
            // yields null, which leaves the item without an accelerator.
            item.setAccelerator(KeyStroke.getKeyStroke(s));
        }
        s = cfgMgr.getString(baseKey + ".tooltip");
        if (!isEmpty(s)) {
            item.setToolTipText(s);
        }
        return item;
    }

    /**
     * Builds the initial tree: the root, then the licensed and unlicensed group nodes in that
     * order, then one node per manufacturer id, placed by LicenseManager.isLicensed. Licensed
     * manufacturers get a ConfigurationEditor over their stored work item and schedule; unlicensed
     * ones get a plain notice panel. Order within each group follows the order of
     * getManufacturerIds.
     */
    private TreeNode createTreeNodes() {
        LOG.trace("createTreeNodes()");
        Application app = Application.getInstance();
        String name = app.getString("com.dravavik.dataconnect.selectiontree.root");
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(name);
        DefaultMutableTreeNode mfgNode;
        DefaultMutableTreeNode licensed;
        DefaultMutableTreeNode unlicensed;
        name = app.getString("com.dravavik.dataconnect.selectiontree.licensed");
        licensed = new DefaultMutableTreeNode(name);
        root.add(licensed);
        name = app.getString("com.dravavik.dataconnect.selectiontree.unlicensed");
        unlicensed = new DefaultMutableTreeNode(name);
        root.add(unlicensed);
        List<String> mfgIdList = cfgMgr.getManufacturerIds();
        for (String mfgId : mfgIdList) {
            // Check if we're licensed or not.
            if (LicenseManager.isLicensed(mfgId)) {
                WorkItem workItem;
                ScheduleDescription scheduleDescription;
                try {
                    workItem = cfgMgr.retrieveManufacturerWorkItem(mfgId);
                    scheduleDescription = cfgMgr.getSchedule(mfgId);
                } catch (Exception e) {
                    LOG.error("Error loading configuration/schedule information for manufacturer - " + mfgId+ ".  Unable to display configuration information for this manufacturer.", e);
                    continue;
                }
                // NamedEditor.toString returns the id, which is the text the tree shows for the
                // node.
                mfgNode = new DefaultMutableTreeNode(new NamedEditor(mfgId, new ConfigurationEditor(workItem, scheduleDescription)));
                licensed.add(mfgNode);
            }
            else {
                mfgNode = new DefaultMutableTreeNode(new NamedEditor(mfgId, createNotLicensedPanel(mfgId)));
                unlicensed.add(mfgNode);
            }
        }
        return root;
    }

    /**
     * Update Tree Node.
     * @param mfgId Manufacturer Identifier.
     * @param isLicensed Is Licensed?
     */
    public void updateTreeNode(String mfgId, boolean isLicensed) {
        LOG.trace("updateTreeNode(String mfgId, boolean isLicensed)");

        // Must run after initialize has built the tree. A breadth-first walk finds the
        // manufacturer and both group nodes by comparing node names case-insensitively; if several
        // nodes match, the last one visited wins. If no manufacturer node matches, the method
        // changes nothing.
        DefaultTreeModel model = (DefaultTreeModel) selectionTree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        String unlicensed = Application.getInstance().getString("com.dravavik.dataconnect.selectiontree.unlicensed");
        String licensed = Application.getInstance().getString("com.dravavik.dataconnect.selectiontree.licensed");
        // Loaded before the search whatever the new status, though only the licensed branch uses
        // them; a failure here propagates to the caller before the tree is touched.
        WorkItem workItem = cfgMgr.retrieveManufacturerWorkItem(mfgId);
        ScheduleDescription scheduleDescription = cfgMgr.getSchedule(mfgId);
        Enumeration children = root.breadthFirstEnumeration();
        DefaultMutableTreeNode licensedNode = null;
        DefaultMutableTreeNode unlicensedNode = null;
        DefaultMutableTreeNode mfgNode = null;
        DefaultMutableTreeNode node = null;
        while (children.hasMoreElements()) {
            node = (DefaultMutableTreeNode) children.nextElement();
            String nodeName = null;
            if (node.getUserObject() instanceof NamedEditor) {
                nodeName = ((NamedEditor) node.getUserObject()).getName();
            }
            else {
                // Root and group nodes carry their label String as user object; manufacturer nodes
                // carry a NamedEditor.
                nodeName = (String) node.getUserObject();
            }
            // The id is tested first, so a node whose name equals the id is never taken as a group
            // node.
            if (nodeName.equalsIgnoreCase(mfgId)) {
                mfgNode = node;
            }
            else if (nodeName.equalsIgnoreCase(unlicensed)) {
                unlicensedNode = node;
            }
            else if (nodeName.equalsIgnoreCase(licensed)) {
                licensedNode = node;
            }
        }
        if (mfgNode != null) {
            DefaultMutableTreeNode newNode = null;
// If the new status is now licensed, remove from un-licensed and add to end of licensed nodes.  Otherwise, vice-versa.
            if (isLicensed) {
                newNode = new DefaultMutableTreeNode(new NamedEditor(mfgId, new ConfigurationEditor(workItem, scheduleDescription)));
                // Going through the DefaultTreeModel, rather than the nodes directly, fires the
                // events that make the JTree refresh. A fresh node and editor are built instead of
                // moving the old one, so a newly licensed manufacturer gets a ConfigurationEditor
                // loaded from the stored work item.
                model.removeNodeFromParent(mfgNode);
                model.insertNodeInto(newNode, licensedNode, licensedNode.getChildCount());
            }
            else {
                newNode = new DefaultMutableTreeNode(new NamedEditor(mfgId, createNotLicensedPanel(mfgId)));
                model.removeNodeFromParent(mfgNode);
                model.insertNodeInto(newNode, unlicensedNode, unlicensedNode.getChildCount());
            }
            // Selecting the new node triggers updateSelectionDisplayPane, which shows the new
            // panel on the right.
            TreePath path = new TreePath(newNode.getPath());
            selectionTree.setSelectionPath(path);
            selectionTree.scrollPathToVisible(path);
            splitterPane.repaint();
        }
    }

    /**
     * Exit Application.
     *
     */
    public void exitApplication() {
        LOG.trace("exitApplication()");
        Application app = Application.getInstance();
        String msg = app.getString("com.dravavik.dataconnect.saveonexit");
        String title = app.getString("com.dravavik.dataconnect.saveonexittitle");
        // YES saves, waits, then exits; CANCEL returns and keeps the window open; NO, and closing
        // the dialog without a choice, fall through and exit without saving.
        int result = JOptionPane.showConfirmDialog(app.getMainWindow(), msg, title,
                                                   JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            SwingWorker save = saveConfigurations();
            /**
             * Wait for the save, because we're processing everything in a background thread.
             */
            while (save.getValue() == null) {
                // getValue stays null until construct returns, and construct always returns a
                // Boolean, so the loop ends whether the save succeeded or failed; the exit follows
                // in both cases.
                try { Thread.sleep(100); } catch (Exception ignore) {}
            }
        } else if (result == JOptionPane.CANCEL_OPTION) {
            return;
        }
        // Ends the JVM at once; nothing after this runs.
        System.exit(0);
    }

    /**
     * Exit Application.
     * @param saveChanges Save Any Changes.
     *
     */
    public void exitApplication(boolean saveChanges) {
        // true goes through the save prompt, which the user can still cancel; false exits
        // immediately without prompting.
        if (saveChanges) {
            exitApplication();
        }
        else {
            System.exit(0);
        }
    }

    /**
     * Returns the started worker so callers can poll getValue for completion. Only the licensed
     * group, tree child index 0, is saved; unlicensed nodes have no editor.
     */
    private SwingWorker saveConfigurations() {
        LOG.trace("saveConfigurations()");
        final MainWindow window = this;
        final TreeModel tm = selectionTree.getModel();
        SwingWorker worker = new SwingWorker() {

            /**
             * {@inheritDoc}
             */
            public Object construct() {
                // Runs on the worker thread. Any exception stops the loop, skips saveSchedules and
                // the scheduler restart, and leaves success false, so manufacturers processed
                // before the failure may already be saved.
                Boolean success = false;
                try {
                    Object root = tm.getRoot();
                    Object licensed = tm.getChild(root, 0);
                    int mfgCount = tm.getChildCount(licensed);
                    for (int i=0; i<mfgCount; i++) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tm.getChild(licensed, i);
                        if (node != null) {
                            Object userObject = node.getUserObject();
                            if (userObject != null && userObject instanceof NamedEditor) {
                                NamedEditor ne = (NamedEditor) userObject;
                                ConfigurationEditor ce  = ne.getEditor();
                                if (ce != null) {
                                    // Copies what the user entered in the panel into the editor's
                                    // work item; without this step the saved work item would lack
                                    // the edits.
                                    ce.viewToModel();
                                    WorkItem workItem = ce.getWorkItem();
                                    // The save key is read back from the work item itself, not
                                    // from the tree node's name.
                                    String mfgId = workItem.getString(WorkItemConstants.MANUFACTURER_ID_KEY);
                                    cfgMgr.saveManufacturerWorkItem(mfgId, workItem);
                                    cfgMgr.setSchedule(ce.getScheduleDescription());
                                }
                            }
                        }
                    }
                    // Schedules are set one by one per manufacturer and written out once after the
                    // loop; the scheduler is then restarted so it picks up the new schedules.
                    cfgMgr.saveSchedules();
                    restartScheduler();
                    success = true;
                } catch (Exception e) {
                    LOG.error("Error occured during save", e);
                }
                return success;
            }

            /**
             * {@inheritDoc}
             */
            public void finished() {
                // Runs after construct has returned; a false result shows the save error dialog
                // over the application's main window.
                window.stopWaitCursor();
                Boolean success = (Boolean) getValue();
                if (!success) {
                    Application app = Application.getInstance();
                    String title = app.getString("com.dravavik.dataconnect.save.saveerrortitle");
                    String msg = app.getString("com.dravavik.dataconnect.save.saveerror");
                    JOptionPane.showMessageDialog(app.getMainWindow(), msg, title, JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.start();
        return worker;
    }

    /**
     * Any failure to restart is swallowed, so it never turns a completed save into a reported
     * error.
     */
    private void restartScheduler() {
        LOG.trace("restartScheduler()");
        try {
            ServiceManager mgr = new ServiceManager();
            mgr.restartScheduler();
        } catch (Exception ignored) { }
    }

    private void updateSelectionDisplayPane() {
        LOG.trace("updateSelectionDisplayPane()");
        // Root and group nodes hold plain strings, so selecting them, or clearing the selection,
        // leaves the right-hand panel as it was.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionTree.getLastSelectedPathComponent();
        if (node == null) {
            return;
        }
        Object obj = node.getUserObject();
        if (!(obj instanceof NamedEditor)) {
            return;
        }
        NamedEditor np = (NamedEditor) obj;
        if (np.getPanel() != null) {
            // Replaces whatever panel was on the right. Each manufacturer node keeps its own panel
            // object, so switching back shows the same panel with its current contents.
            splitterPane.setRightComponent(np.getPanel());
        }
    }

    private void viewAbout() {
        LOG.trace("viewAbout()");
        AboutBox.display(this);
    }

    /**
     * Opens the PDF guide off the event thread while the wait cursor shows; finished restores the
     * cursor and shows an error dialog for a non-zero return code or an exception.
     */
    private void displayUserGuide() {
        LOG.trace("displayUserGuide()");
        final JFrame window = this;
        startWaitCursor();
        SwingWorker worker = new SwingWorker() {

            /**
             * {@inheritDoc}
             */
            public Object construct() {
                boolean success = false;
                try {
                    // Example: an installation directory of /opt/dc gives
                    // /opt/dc/doc/dcuserguide.pdf.
                    String userGuide = ConfigurationManager.getInstallationDir() + USER_GUIDE_FILE_NAME;
                    String[] cmd = new String[] { USER_GUIDE_DISPLAY_CMD, USER_GUIDE_DISPLAY_ARGUMENT, userGuide };
                    // Runs with "." as the working directory; only a return code of 0 counts as
                    // success.
                    int rc = Application.getInstance().executeCommand(".",  cmd);
                    success = (rc == 0);
                } catch (Exception e) {
                    LOG.error("Error while attempting to display the user guide", e);
                }
                return success;
            }

            /**
             * {@inheritDoc}
             */
            public void finished() {
                stopWaitCursor();
                Boolean success = (Boolean) getValue();
                if (!success) {
                    Application app = Application.getInstance();
                    String title = app.getString("com.dravavik.dataconnect.mainmenu.help.userguide.errortitle");
                    String msg = app.getString("com.dravavik.dataconnect.mainmenu.help.userguide.error");
                    JOptionPane.showMessageDialog(window, msg, title, JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.start();
    }

    private void checkForUpdates() {
        LOG.trace("checkForUpdates()");
        final JFrame window = this;
        startWaitCursor();
        SwingWorker worker = new SwingWorker() {

            public Object construct() {
                // There are three outcomes: null when the check throws, true when an update
                // exists, and false when none does. finished shows an error, a yes/no prompt or an
                // information message for these in turn.
                Boolean updateAvailable = null;
                try {
                    updateAvailable = Application.getInstance().isUpdateAvailable();
                } catch (Exception ignored) {}
                return updateAvailable;
            }

            public void finished() {
                stopWaitCursor();
                Boolean updateAvailable = (Boolean) getValue();
                Application app = Application.getInstance();
                String title = app.getString("com.dravavik.dataconnect.update.checkforupdatetitle");
                String msg;
                if (updateAvailable == null) {
                    msg = app.getString("com.dravavik.dataconnect.update.checkupdateerror");
                    JOptionPane.showMessageDialog(window, msg, title, JOptionPane.ERROR_MESSAGE);
                }
                else if (updateAvailable) {
                    msg = app.getString("com.dravavik.dataconnect.update.updateavailable");
                    int choice = JOptionPane.showConfirmDialog(window, msg, title,
                                                               JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (choice == JOptionPane.YES_OPTION) {
                        // Runs on the event thread inside finished; doUpdate starts another
                        // worker, so this returns without waiting for the download.
                        doUpdate();
                    }
                }
                else {
                    msg = app.getString("com.dravavik.dataconnect.update.noupdateavailable");
                    JOptionPane.showMessageDialog(window, msg, title, JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };
        worker.start();
    }

    private void doUpdate() {
        LOG.trace("doUpdate()");
        final MainWindow window = this;
        // The UpdateDialog is created and shown from construct, on the worker thread, and finished
        // reads isDownloadSuccess from it afterwards. The Boolean that construct returns is not
        // consulted.
        SwingWorker worker = new SwingWorker() {
            private UpdateDialog updateDialog = null;
            public Object construct() {
                Boolean updateDownloaded = new Boolean(false);
                try {
                    // Its return value is discarded.
                    Application.getInstance().getString("com.dravavik.dataconnect.update.checkforupdatetitle");
                    updateDialog = new UpdateDialog(window, true);
                    updateDialog.setVisible(true);
                    updateDownloaded = new Boolean(true);
                } catch (Exception e) { }
                return updateDownloaded;
            }

            public void finished() {
                boolean downloadSuccess = updateDialog.isDownloadSuccess();
                if (downloadSuccess) {
                   // After a successful download the user may save first; that save is polled
                   // until it completes, then runUpdate is started and the JVM exits.
                   String title = Application.getInstance().getString("com.dravavik.dataconnect.update.checkforupdatetitle");
                   String msg = Application.getInstance().getString("com.dravavik.dataconnect.update.save.changes.text");
                   int choice = JOptionPane.showConfirmDialog(window, msg, title,
                           JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                   if (choice == JOptionPane.YES_OPTION) {
                      SwingWorker save = saveConfigurations();
                      // The save runs in the background: wait for it before the update exits.
                      while (save.getValue() == null) {
                         try { Thread.sleep(100); } catch (Exception ignore) {}
                      }
                   }
                   try {
                      Application.getInstance().runUpdate();
                      // Passing false exits immediately, because the user has already been asked
                      // about saving above.
                      exitApplication(false);
                      return;
                   }
                   catch (Exception e) {
                   }
                }
                // Reached when the download failed or runUpdate threw; the title is fixed text
                // while the message comes from the application's strings.
                String title = "Update Error";
                String msg = Application.getInstance().getString("com.dravavik.dataconnect.update.error.text");
                // DEFAULT_OPTION gives a single OK button, so the result is not needed.
                JOptionPane.showConfirmDialog(window, msg, title,
                      JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
            }
        };
        worker.start();
    }

    /**
     * Lays out three rows in column 0 of a GridBagLayout: the manufacturer id, a spacer panel set
     * to fill vertically, and the localized not-licensed message. With no weights, the group sits
     * centred in the panel.
     */
    private JPanel createNotLicensedPanel(String manufacturer) {
        LOG.trace("createNotLicensedPanel(String)");
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        JLabel manufacturerLbl = new JLabel();
        manufacturerLbl.setText(manufacturer);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(manufacturerLbl, gbc);
        JPanel spacer1 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel.add(spacer1, gbc);
        JLabel label1 = new JLabel();
        label1.setText(Application.getInstance().getString("com.dravavik.dataconnect.notlicensed"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        panel.add(label1, gbc);
        return panel;
    }

    /**
     * Picks one of the installed look and feels; it is stored for the next start and applied now.
     */
    private void editPreferences() {
        LOG.trace("editPreferences()");
        UIManager.LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();
        String[] names = new String[installed.length];
        for (int i = 0; i < installed.length; i++) {
            names[i] = installed[i].getName();
        }
        Application app = Application.getInstance();
        // Offers the display names of the installed look and feels, with the current one
        // preselected. Cancelling returns null, which matches no name, so nothing changes.
        Object choice = JOptionPane.showInputDialog(this, app.getString("com.dravavik.dataconnect.preferences.lookandfeel"),
                                                    app.getString("com.dravavik.dataconnect.preferences.title"),
                                                    JOptionPane.QUESTION_MESSAGE, null, names,
                                                    UIManager.getLookAndFeel().getName());
        for (UIManager.LookAndFeelInfo info : installed) {
            // Matched by display name. The class name is saved to the configuration, so initialize
            // applies it on the next start, and it is also applied now.
            if (info.getName().equals(choice)) {
                cfgMgr.setLookAndFeel(info.getClassName());
                changeLookAndFeel(info.getClassName());
            }
        }
    }

    private void editLicenses() {
        LOG.trace("editLicenses()");
        LicenseEditorDialog licenseEditor = new LicenseEditorDialog(this, true);
        licenseEditor.setVisible(true);
    }

    /**
     * Change Look and Feel.
     * @param lookAndFeel Look and Feel Class.
     */
    public void changeLookAndFeel(String lookAndFeel) {
        LOG.trace("changeLookAndFeel(String)");
        try {
            LOG.info("Changing look & feel to - " + lookAndFeel);
            UIManager.setLookAndFeel(lookAndFeel);
            // Re-applies UI delegates to this frame and the components currently in it.
            // Manufacturer panels held by tree nodes but not on screen are not in that hierarchy
            // and keep their old delegates. On failure the error is logged and the previous look
            // and feel stays.
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {
            LOG.error("Unable to change to - " + lookAndFeel);
        }
    }

    /**
     * True for null or zero length; a string of spaces counts as non-empty.
     */
    private boolean isEmpty(String s) {
        LOG.trace("isEmpty(String)");
        return (s == null || s.length() == 0);
    }

    /**
     * User object of each manufacturer tree node, pairing the manufacturer id with the panel shown
     * on the right. Built either from a ConfigurationEditor, taking that editor's panel, or from a
     * bare panel, in which case getEditor returns null; saveConfigurations relies on that null to
     * skip such nodes.
     */
    private class NamedEditor {

        private String name;
        private ConfigurationEditor editor;
        private JPanel panel;

        /**
         * Creates a new NamedEditor instance.
         * @param editor Editor
         */
        public NamedEditor(String name, ConfigurationEditor editor) {
            this.name = name;
            this.editor = editor;
            // The panel is fetched once here, so getPanel always returns this same instance.
            this.panel = editor.getPanel();
        }

        /**
         * Creates a new NamedEditor instance.
         * @param panel Panel.
         */
        public NamedEditor(String name, JPanel panel) {
            this.name = name;
            this.panel = panel;
        }

        public String getName() {
            return name;
        }

        public JPanel getPanel() {
            return panel;
        }

        public ConfigurationEditor getEditor() {
            return editor;
        }

        /**
         * {@inheritDoc}
         */
        public String toString() {
            // DefaultTreeCellRenderer shows a node by its user object's toString, so the tree
            // displays the manufacturer id.
            return getName();
        }
    }
}
