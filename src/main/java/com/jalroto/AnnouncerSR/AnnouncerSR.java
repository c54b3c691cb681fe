package com.jalroto.AnnouncerSR;

import com.jalroto.Shared.EnhancedDesktopPane;
import com.jalroto.Shared.EnhancedInternalFrame;
import com.jalroto.Shared.FontSelectionPanel;
import com.jalroto.Shared.InetAddressUtils;
import com.jalroto.Shared.LocationSpecificMatchList;
import com.jalroto.Shared.MacOsHooks;
import com.jalroto.Shared.RemoteMatchInfo;
import com.jalroto.Shared.ScreenLayoutSupport;
import com.jalroto.Shared.SoapUtils;
import com.jalroto.Shared.WidgetUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.Inet4Address;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

/**
  * This program is a mini-client for TournamentSR. It shows the list of matches
  * ready for assignment and one window per location with the matches assigned
  * to it, and lets the user move matches between them by dragging or
  * double-clicking.
  *
  * Like similar mini-clients, this program runs in a separate process than
  * TournamentSR. It connects over a socket to the server address and port
  * entered in its connection dialog.
  *
  * @version 8.5.0 on Jan 26, 2025.
  */
public class AnnouncerSR extends JFrame implements ActionListener, MouseListener {
  public static final String PROGRAM_VERSION = "8.5.0";

  public static final String RELEASE_DATE = "Jan 26, 2025";

  private JMenuBar menuBar;
  private ProgramMenuHandler connectionMenu;
  private ViewMenuHandler viewMenu;
  private Socket connection;
  private Font currentFont;
  private ConnectDialog connectSettings;
  private MatchMover matchMover; 
  private TsrLocationClient client;
  private ArrayList<MatchLocationJList> lists;
  private JSplitPane centerDivider;
  private JPanel westPanel;
  private EnhancedDesktopPane eastPanel;

  /**
    * Creates a new instance with its main window layout and menus and a
    * connection dialog preset with the given server and port. No connection
    * is made; call getConnection() for that.
    *
    * @param defaultServer the DNS name or IP address of the suspected
    *                      TournamentSR server host, or <code>null</code> to
    *                      pick a local address.
    * @param defaultPort the port number of the suspected TournamentSR server.
    */
  public AnnouncerSR(String defaultServer, int defaultPort) {
    super("AnnouncerSR " + AnnouncerSR.PROGRAM_VERSION + " (" + AnnouncerSR.RELEASE_DATE + ")" +
          " using Java v" + System.getProperty("java.version"));

    new ScreenLayoutSupport(this);
    
    System.out.println("AnnouncerSR running on " + ScreenLayoutSupport.osName +
                       " version " + ScreenLayoutSupport.osVersion +
                       " (" + ScreenLayoutSupport.osArch + ").");
    System.out.println("Java version " + ScreenLayoutSupport.javaVersion +
                       " from " + ScreenLayoutSupport.javaVendor + ".");


    connection = null;
    connectSettings = new ConnectDialog(defaultServer, defaultPort);
    matchMover = new MatchMover();
    client = null;
    lists = null;

    if (ScreenLayoutSupport.isMacOS) {
      MacOsHooks.moveMenusToMainMenuBar(true);
      MacOsHooks.setDockIconImage(AnnouncerSR.RESOURCES_PATH + AnnouncerSR.MAC_OS_IMAGE_NAME, getClass());
    }
    else {
      ImageIcon icon = WidgetUtils.getImageIcon(AnnouncerSR.RESOURCES_PATH + AnnouncerSR.NON_MAC_OS_IMAGE_NAME,
                                                getClass());

      if (icon != null) {
        setIconImage(icon.getImage());
      }
    }

    centerDivider = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    add(centerDivider, BorderLayout.CENTER);

    Toolkit sysToolkit = Toolkit.getDefaultToolkit();
    Dimension screenSize = sysToolkit.getScreenSize();
    // The ready list gets a quarter of the screen width; for example, 1920 pixels wide puts the
    // divider at 480.
    centerDivider.setDividerLocation(screenSize.width * 25 / 100);

    westPanel = new JPanel(new BorderLayout());

    JLabel label = new JLabel("Click button to:");
    currentFont = label.getFont();
    eastPanel = new EnhancedDesktopPane();
    eastPanel.addMouseListener(this);

    centerDivider.setTopComponent(westPanel);
    centerDivider.setBottomComponent(eastPanel);

    menuBar = new JMenuBar();

    connectionMenu = new ProgramMenuHandler();
    menuBar.add(connectionMenu);

    viewMenu = new ViewMenuHandler();
    menuBar.add(viewMenu);

    setJMenuBar(menuBar);
    // Minimum size is a third of the screen width by a quarter of its height; for example,
    // 1920x1080 gives 640x270.
    setMinimumSize(new Dimension(screenSize.width / 3, screenSize.height / 4));
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setExtendedState(MAXIMIZED_BOTH);
  }

  /**
    * Loops on the program's connection dialog until a connection is made or
    * the user chooses to exit.
    */
  public void getConnection() {
    // Ends only once a server accepts the connection. Closing or exiting the dialog ends the
    // program instead. Every failure shows a message and shows the dialog again.
    while (connection == null) {
      WidgetUtils.showCentered(connectSettings);

      if (!connectSettings.wantsConnect()) {
        System.exit(0);
      }

      connection = connectSettings.getSocket();

      if (connection == null) {
        JOptionPane.showMessageDialog(this, "No computer responded to the connection." +
                                      " The server address is probably incorrect.",
                                      "Server computer not responding", JOptionPane.ERROR_MESSAGE);
      }
      else {
        String result = connectToServer(connection, connectSettings.getPassword());

        if (result != "OK") {
          String errorMessage;

          if (result == "BadPassword") {
            errorMessage = "TournamentSR is rejecting the connection request." +
                           " The password is incorrect.";
          }
          else if (result == TsrLocationClient.SERVICE_STATUS_TSRLC_DISCONNECTED) {
            errorMessage = "TournamentSR did not respond." +
                           " This may be due to incompatible program versions.";
          }
          else if (result == "Unavailable") {
            errorMessage = "TournamentSR is rejecting the connection request due to a" +
                           " problem with the tournament data.";
          }
          else if (result == "NoLocations") {
            errorMessage = "TournamentSR rejected the connection due to an improper" +
                           " session configuration.";
          }
          else {
            errorMessage = "TournamentSR is rejecting the connection request. Something" +
                           " is wrong with the password settings.";
          }

          JOptionPane.showMessageDialog(this, errorMessage,
                                        "TournamentSR not accepting the connection",
                                        JOptionPane.ERROR_MESSAGE);
          // Resetting to null keeps the loop going after a rejected login, even though a socket
          // was opened.
          connection = null;
        }
      }
    }
  }

  /**
    * Attempts to create a new TsrLocationClient connecting to TournamentSR
    * using the connection socket specified by <code>socket</code>, and using
    * <code>password</code> for the server's security configuration.
    *
    * @param socket a connection socket to a computer running TournamentSR.
    * @param password the TournamentSR client password.
    * @return "OK" if the connection successfully completed, otherwise the
    *         result returned by the attempted client's getLastResult().
    */
  public String connectToServer(Socket socket, String password) {
    TsrLocationClient tryMe = new TsrLocationClient(socket, password, this);

    if (tryMe.isConnected()) {
      client = tryMe;
      // lists always holds the ready list at index 0, with a null name. Each location list follows
      // from index 1 under its location name, and other code relies on that order.
      lists = new ArrayList<MatchLocationJList>();
      int sortMode = client.getPreferredSortMode();
      LocationSpecificMatchList unassigned = client.getMatchesList(null, sortMode);
      MatchLocationJList unplacedList = new MatchLocationJList(unassigned, null, matchMover);
      lists.add(unplacedList);
      unplacedList.addMouseListener(this);
      MatchesListPanel unplacedPanel = new MatchesListPanel(unplacedList, false, null);
      WidgetUtils.updateComponentFont(unplacedPanel, currentFont);
      westPanel.add(unplacedPanel, BorderLayout.CENTER);
      ArrayList<String> locationSet = client.getLocationSet();

      // Entry 0 of the location set is skipped. A size of 0 or 1 therefore means the tournament
      // has no locations, and only the ready list is shown.
      if (locationSet.size() <= 1) {
        JOptionPane.showMessageDialog(this, "The tournament doesn't have any locations defined.",
                                      "There are no existing locations",
                                      JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        for (int i = 1; i < locationSet.size(); i++) {
          String name = locationSet.get(i);
          // Location lists are always fetched with sort mode 1. Only the ready list follows the
          // preferred mode and the sort menu.
          LocationSpecificMatchList newList = client.getMatchesList(name, 1);
          MatchLocationJList assignedList = new MatchLocationJList(newList, name, matchMover);
          lists.add(assignedList);
          assignedList.addMouseListener(this);
          EnhancedInternalFrame assignedFrame = MatchesListPanel.getChildFrame(assignedList, null);
          assignedFrame.setFont(currentFont);
          eastPanel.add(assignedFrame);
          assignedFrame.setVisible(true);
          WidgetUtils.setBestLocation(eastPanel, assignedFrame);
        }

        // Rebuilds the tile submenu now that location windows exist on the desktop.
        updateMenuItems();
      }

      // The View menu shows the server's preferred mode, so it agrees with how the ready list was
      // just fetched.
      viewMenu.setSortModeMenu(sortMode);
      validate();

      return "OK";
    }
    else {
      return tryMe.getLastResult();
    }
  }

  /**
    * Provides a response to an Event corresponding to one of the registered
    * ActionEvents.
    *
    * @param evt the event having occurred.
    */
  public void actionPerformed(ActionEvent evt) {
    Object source = evt.getSource();

    // An event whose source is the client marks a lost connection. The window is emptied and then
    // the connection dialog loop runs again. That loop either reconnects, which rebuilds all
    // lists, or exits.
    if (source == client) {
      client = null;
      connection = null;
      JOptionPane.showMessageDialog(this, "The TournamentSR connection has been severed.",
                                    "Server connection dropped", JOptionPane.ERROR_MESSAGE);

      //Clear
      eastPanel.closeChildren();
      westPanel.removeAll();
      westPanel.repaint();

      // Listeners are removed before the list is cleared, so discarded lists no longer route
      // double-clicks here.
      for (int i = 0; i < lists.size(); i++) {
        lists.get(i).removeMouseListener(this);
      }

      lists.clear();

      updateMenuItems();
      getConnection();
    }
    else if (source instanceof Font) {
      currentFont = (Font)source;
      WidgetUtils.updateComponentFont(westPanel, currentFont);
      WidgetUtils.updateComponentFont(eastPanel, currentFont);
    }
  }

  /**
    * Invoked when one of the registered MouseListeners is double-clicked.
    *
    * <ul>
    *   <li>
    *     Double-clicking on the desktop prompts for a new location name.
    *   </li>
    *   <li>
    *     Double-clicking on a location match list sends the selected match to
    *     the appropriate location or back to the waiting list.
    *   </li>
    * </ul>
    *
    * @param e the double-click mouse event.
    */
  public void mouseClicked(MouseEvent e) {
    // Only left-button double-clicks act; every other click is ignored.
    if (e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1) {
      return;
    }

    Object source = e.getSource();

    if (source == eastPanel) {
      // The dialog is modal. Menus are refreshed after it closes so the tile options count any
      // windows it created.
      NewLocationDialog dlg = new NewLocationDialog();
      WidgetUtils.showCentered(dlg);
      updateMenuItems();
    }
    else if (source instanceof MatchLocationJList) {
      MatchLocationJList srcList = (MatchLocationJList)source;

      //Get the bounds of all the listed matches
      Rectangle listBounds = srcList.getCellBounds(0, srcList.getModel().getSize() - 1);
      Point clickPoint = e.getPoint();

      //Proceed only if the double click occurred on the match info
      if (listBounds != null && listBounds.contains(clickPoint)) {

        int index = srcList.locationToIndex(e.getPoint());
        RemoteMatchInfo moveMe = (RemoteMatchInfo)srcList.getModel().getElementAt(index);
        String newLocation = null;
        long cardSentTime = 0;

        // A list with a null name is the ready-for-assignment list. A double-click there sends the
        // match to the place it already carries and stamps the current time as card-sent time. A
        // double-click in a location list leaves newLocation null and the time 0, which moves the
        // match back to the ready list.
        if (srcList.getName() == null) {
          //This is the unassigned list and the match needs to go to its assigned location
          if (moveMe.getPlace() != null) {
            newLocation = moveMe.getPlace();
            cardSentTime = System.currentTimeMillis();
          }
          else {
            // A ready match without a place has nowhere to go, so nothing is sent.
            moveMe = null;
          }
        }

        // 0 only when there is nothing to move; update is then skipped by the check below.
        int matchNumber = (moveMe == null ? 0 : moveMe.getNumber());

        if ((moveMe != null) && client.update(matchNumber, newLocation, cardSentTime)) {
          MatchLocationJList targetList = null;

          // Location windows start at index 1. If no window has the match's place name, the move
          // still happens but nothing is selected.
          if (newLocation != null) {
            for (int i = 1; i < lists.size(); i++) {
              if (lists.get(i).getName().equals(newLocation)) {
                targetList = lists.get(i);
                break;
              }
            }
          }
          else {
            targetList = lists.get(0);
          }

          if (targetList != null) {
            // The moved match is selected and scrolled into view in the list it landed in.
            RemoteMatchInfo selectMe = client.getMatchByNumber(matchNumber);
            targetList.setSelectedValue(selectMe, true);
          }
        }
      } //listBounds.contains(clickPoint)
    }
  }

  /**
    * Not implemented.
    * @param e this parameter is ignored.
    */
  public void mousePressed(MouseEvent e) {
  }

  /**
    * Not implemented.
    * @param e this parameter is ignored.
    */
  public void mouseReleased(MouseEvent e) {
  }

  /**
    * Not implemented.
    * @param e this parameter is ignored.
    */
  public void mouseEntered(MouseEvent e) {
  }

  /**
    * Not implemented.
    * @param e this parameter is ignored.
    */
  public void mouseExited(MouseEvent e) {
  }

  /**
    * Updates the menu item's enabled/disabled and/or check-marked states.
    */
  public void updateMenuItems() {
    connectionMenu.updateMenuItems();
    viewMenu.updateMenuItems();
  }

  //////////// Inner Classes ////////////

  private class ProgramMenuHandler extends JMenu implements ActionListener {
    private JMenuItem disconnect =  new JMenuItem("Disconnect", KeyEvent.VK_D);
    private JMenuItem exit;

    public ProgramMenuHandler() {
      super("Program");
      disconnect.addActionListener(this);
      add(disconnect);

      exit = new JMenuItem("Exit", KeyEvent.VK_X);
      exit.addActionListener(this);
      add(exit);

      updateMenuItems();
    }

    public void updateMenuItems() {
    }

    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();

      if (source == disconnect) {
        try {
          // Only the socket is closed here, and failures while closing are ignored. Lists and
          // client are reset in AnnouncerSR.actionPerformed when an event arrives with the client
          // as its source.
          AnnouncerSR.this.connection.close();
        }
        catch (Exception e) {
        }
      }
      else if (source == exit) {
        System.exit(0);
      }
    }
  }

  private class ViewMenuHandler extends JMenu implements ActionListener {
    private JMenuItem changeFont = new JMenuItem("Change font...", KeyEvent.VK_F);
    private JMenu sortOptionsMenu;
    private JRadioButtonMenuItem sortByMatchNumber;
    private JRadioButtonMenuItem sortByStartTime;
    private JRadioButtonMenuItem sortByBracketTitle;
    private JRadioButtonMenuItem sortByRoundNumber;
    private JMenu tileOptions;

    public ViewMenuHandler() {
      super("View");
      changeFont.addActionListener(this);
      add(changeFont);
      addSeparator();

      sortOptionsMenu = new JMenu("Sort the ready for assignment list by");
      add(sortOptionsMenu);

      ButtonGroup sortOptionsGroup = new ButtonGroup();

      sortByMatchNumber = new JRadioButtonMenuItem("Match number", true);
      sortByMatchNumber.addActionListener(this);
      sortOptionsMenu.add(sortByMatchNumber);
      sortOptionsGroup.add(sortByMatchNumber);

      sortByStartTime = new JRadioButtonMenuItem("Start time", false);
      sortByStartTime.addActionListener(this);
      sortOptionsMenu.add(sortByStartTime);
      sortOptionsGroup.add(sortByStartTime);

      sortByBracketTitle = new JRadioButtonMenuItem("Bracket", false);
      sortByBracketTitle.addActionListener(this);
      sortOptionsMenu.add(sortByBracketTitle);
      sortOptionsGroup.add(sortByBracketTitle);

      sortByRoundNumber = new JRadioButtonMenuItem("Round number", false);
      sortByRoundNumber.addActionListener(this);
      sortOptionsMenu.add(sortByRoundNumber);
      sortOptionsGroup.add(sortByRoundNumber);

      addSeparator();

      tileOptions = new JMenu("Tile location windows");
      add(tileOptions);
      updateMenuItems();
    }

    public void updateMenuItems() {
      // The submenu is rebuilt from scratch on every call, so it always matches the current set of
      // location windows.
      tileOptions.removeAll();

      if (AnnouncerSR.this.eastPanel != null) {
        ArrayList<Rectangle> children = AnnouncerSR.this.eastPanel.getTileChildrenOptions();

        // With no tile layouts offered, the submenu is disabled rather than left empty.
        if (children.size() == 0) {
          tileOptions.setEnabled(false);
        }
        else {
          tileOptions.setEnabled(true);

          for (int i = 0; i < children.size(); i++) {
            Rectangle optionInfo = children.get(i);
            LocationWindowsTiler item = new LocationWindowsTiler(optionInfo);
            tileOptions.add(item);
          }
        }
      }
    }

    /**
     * Mode numbers are 0 match number, 1 start time, 2 bracket, 3 round. They match getSortMode
     * and the mode passed to getMatchesList. Any other value selects match number.
     */
    public void setSortModeMenu(int sortMode) {
      switch (sortMode) {
        case 1:
          sortByStartTime.setSelected(true);
          break;

        case 2:
          sortByBracketTitle.setSelected(true);
          break;

        case 3:
          sortByRoundNumber.setSelected(true);
          break;

        default:
          sortByMatchNumber.setSelected(true);
          break;
      }
    }

    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();

      if (source == changeFont) {
        // The dialog starts from the ready list's font, so a connection, with lists.get(0)
        // present, is required. The main window is passed as listener and receives the chosen
        // font.
        JDialog fontDialog = FontSelectionPanel.getFontSelectionDialog(
                                                    AnnouncerSR.this.lists.get(0).getFont(),
                                                    "Set the font for all lists",
                                                     AnnouncerSR.this, AnnouncerSR.this);

        WidgetUtils.showCentered(fontDialog);
      }
      else if (source == sortByMatchNumber) {
        // A sort change fetches a new ready list in that order and swaps it in as the model;
        // location windows keep their own order.
        LocationSpecificMatchList newList = AnnouncerSR.this.client.getMatchesList(null, 0);
        newList.setFont(AnnouncerSR.this.currentFont);
        AnnouncerSR.this.lists.get(0).setModel(newList);
      }
      else if (source == sortByStartTime) {
        LocationSpecificMatchList newList = AnnouncerSR.this.client.getMatchesList(null, 1);
        newList.setFont(AnnouncerSR.this.currentFont);
        AnnouncerSR.this.lists.get(0).setModel(newList);
      }
      else if (source == sortByBracketTitle) {
        LocationSpecificMatchList newList = AnnouncerSR.this.client.getMatchesList(null, 2);
        newList.setFont(AnnouncerSR.this.currentFont);
        AnnouncerSR.this.lists.get(0).setModel(newList);
      }
      else if (source == sortByRoundNumber) {
        LocationSpecificMatchList newList = AnnouncerSR.this.client.getMatchesList(null, 3);
        newList.setFont(AnnouncerSR.this.currentFont);
        AnnouncerSR.this.lists.get(0).setModel(newList);
      }
    }

    public int getSortMode() {
      if (this.sortByMatchNumber.isSelected()) {
        return 0;
      }
      else if (this.sortByStartTime.isSelected()) {
        return 1;
      }
      else if (this.sortByBracketTitle.isSelected()) {
        return 2;
      }
      else if (this.sortByRoundNumber.isSelected()) {
        return 3;
      }
      else {
        //default value; this should not occur due to buttongroup
        return 0;
      }
    }
  }

  private class LocationWindowsTiler extends JMenuItem implements ActionListener {
    private Rectangle tileOption;

    public LocationWindowsTiler(Rectangle tileInfo) {
      // y is shown as rows and x as columns; for example, x=3, y=2 reads "2 rows x 3 across", and
      // y=1 uses the singular "row".
      super(Integer.toString(tileInfo.y) + (tileInfo.y == 1 ? " row x " : " rows x ") +
            Integer.toString(tileInfo.x) + " across");
      tileOption = tileInfo;
      addActionListener(this);
    }

    public void actionPerformed(ActionEvent evt) {
      if (evt.getSource() == this) {
        AnnouncerSR.this.eastPanel.tileChildren(tileOption, true);
      }
    }
  }

  /**
    * Implements a modal dialog displayed for the user's optional
    * data entry of the remote host, password, and port to which to connect.
    */
  private class ConnectDialog extends JDialog implements ActionListener {
    private JTextField server;
    private JTextField password;
    private JTextField port;
    private JButton connect;
    private JButton exit;
    private boolean connectClicked;

    /**
      * Creates a new instance.
      *
      * @param defaultServer the initial server host name, or <code>null</code> to use
      *                      the first non-routable local IPv4 address (or 127.0.0.1).
      * @param defaultPort the initial server port number.
      */
    public ConnectDialog(String defaultServer, int defaultPort) {
      super(AnnouncerSR.this, "TournamentSR connection settings", true);

      server = new JTextField(15);
      port = new JTextField(5);
      password = new JTextField(15);

      connect = new JButton("Connect");
      connect.addActionListener(this);

      exit = new JButton("Exit");
      exit.addActionListener(this);

      connectClicked = false;
      Box northPanel = Box.createVerticalBox();

      JPanel row = new JPanel();
      row.add(new JLabel("Server address/name:"));
      row.add(server);
      row.add(new JLabel("Password:"));
      row.add(password);
      northPanel.add(row);

      row = new JPanel();
      row.add(new JLabel("Port:"));
      row.add(port);
      northPanel.add(row);

      add(northPanel, BorderLayout.NORTH);

      row = new JPanel();
      row.add(connect);
      row.add(exit);
      add(row, BorderLayout.SOUTH);
      
      // With no server given, the first non-routable local IPv4 address is offered. If there is
      // none, the loopback address is used.
      if (defaultServer == null) {
         ArrayList<Inet4Address> serverAddresses = InetAddressUtils.getIpv4Addresses(false);
         for (int i = 0; i < serverAddresses.size(); i++) {
            Inet4Address address = serverAddresses.get(i);
            if (!InetAddressUtils.isRoutable(address)) {
               defaultServer = address.getHostAddress();
               break;
            }
         }
         
         if (defaultServer == null) {
            defaultServer = "127.0.0.1";
         }
      }
      
      server.setText(defaultServer);
      port.setText(Integer.toString(defaultPort));
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      WidgetUtils.setDefaultButton(this, connect);
      pack();
    }

    /**
      * Resets the client's connect/close attribute when the dialog is being
      * shown and makes the dialog visible.
      *
      * @param visible if <code>true</code> while the dialog is hidden, the
      *                connect status is reset; the dialog is shown regardless.
      */
    @Override
    public void setVisible(boolean visible) {
      // The connect flag is cleared only when going from hidden to shown. A Connect click from an
      // earlier showing therefore cannot count for this one.
      if (!isVisible() && visible) {
        connectClicked = false;
      }

      super.setVisible(true);
    }

    /**
      * Determines if the close button or connect button was clicked.
      *
      * @return <code>true</code> if the connection button was clicked, <code>false</code>
      *         if the close button was clicked.
      */
    public boolean wantsConnect() {
      return connectClicked;
    }

    /**
     * A blank server name is passed on as null. A port that is not a number falls back to 12644.
     * getConnection treats a null result as no server responding.
     */
    public Socket getSocket() {
      String serverName = server.getText().trim();

      if (serverName.length() == 0) {
        serverName = null;
      }

      int portNumber = 12644;

      try {
        portNumber = Integer.parseInt(port.getText());
      }
      catch (NumberFormatException nfe) {
      }

      return SoapUtils.connectClient(serverName, portNumber, false, TRUST_STORE_FILE,
                                     TRUST_STORE_PASSWORD, AnnouncerSR.this.getClass());
    }

    public String getPassword() {
      return password.getText().trim();
    }

    /**
      * Provides a response to an Event corresponding to one of the registered
      * ActionEvents.
      *
      * <ul>
      *   <li>
      *     Pressing the exit button leaves the wantsConnect() status
      *     false and disposes of the dialog.
      *   </li>
      *   <li>
      *     If the user presses the connect button and the server name or password
      *     fields are blank, or the provided port number does not lie between 1
      *     and 65535 inclusive, an error message is displayed until the user
      *     invokes the close button or corrects the problem.
      *   </li>
      * </ul>
      *
      * @param evt the event having occurred.
      */
    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();

      if (source == exit) {
        dispose();
      }
      else if (source == connect) {
        String errorMsg = null;
        JComponent errorComponent = null;

        if (server.getText().trim().length() == 0) {
          errorMsg = "You must specify a server name or address";
          errorComponent = server;
        }
        else if (password.getText().trim().length() == 0) {
          errorMsg = "You must specify a password";
          errorComponent = password;
        }
        else {
          // A port that does not parse stays 0 and so fails the range check below.
          int portNumber = 0;

          try {
            portNumber = Integer.parseInt(port.getText());
          }
          catch (NumberFormatException nfe) {
          }

          if ((portNumber < 1) || (portNumber > 65535)) {
            errorMsg = "Port numbers range between 1 and 65535";
            errorComponent = port;
          }
        }

        if (errorMsg != null) {
          JOptionPane.showMessageDialog(this, errorMsg, "Invalid settings", JOptionPane.ERROR_MESSAGE);
          // errorComponent is set together with every error message, so focus goes to the field at
          // fault.
          errorComponent.requestFocus();
        }
        else {
          connectClicked = true;
          dispose();
        }
      }
    }

  } //ConnectDialog

  private class MatchMover extends TransferHandler {

    /**
     * Remembers which list a drag started in, so canImport can refuse a drop back onto that same
     * list.
     */
    private JComponent dragSource = null;

    @Override
    protected Transferable createTransferable(JComponent c) {
      // Only the selected match's number travels, as plain text; importData reads it back with
      // stringFlavor.
      MatchLocationJList sourceList = (MatchLocationJList)c;
      RemoteMatchInfo moveMe = (RemoteMatchInfo)sourceList.getSelectedValue();
      dragSource = c;

      return new StringSelection(Integer.toString(moveMe.getNumber()));
    }

    @Override
    public int getSourceActions(JComponent c) {
      // Matches are only moved between lists, never copied.
      return MOVE;
    }

    @Override
    public boolean canImport(JComponent c, DataFlavor[] flavors)
    {
      //true if the supported data flavor can be derived from
      //the incoming flavors

      if (c == dragSource) {
        return false;
      }
      else if (!(c instanceof MatchLocationJList)) {
        return false;
      }
      else {
        MatchLocationJList targetList = (MatchLocationJList)c;

        // The target list decides whether it takes drops at all.
        if (!targetList.dropAllowed()) {
          return false;
        }
        else {
          // Accepted only if the drag offers plain text, which createTransferable always provides.
          for (int i = 0; i < flavors.length; i++)
            if (flavors[i].equals(DataFlavor.stringFlavor))

              return true;
          return false;
        }
      }
    }

    @Override
    public boolean importData(JComponent c, Transferable t) {
      MatchLocationJList targetList = (MatchLocationJList)c;
      // If the data cannot be read or is not a number, this stays 0.
      int matchNumber = 0;

      try {
        String matchNumberText = (String)t.getTransferData(DataFlavor.stringFlavor);
        matchNumber = Integer.parseInt(matchNumberText);
      }
      catch (Exception e) {
      }

      String newLocation = targetList.getName();
      // Dropping on the ready list, which has a null name, sends a card-sent time of 0. Dropping
      // on a location stamps the current time.
      long cardSentTime = (newLocation == null ? 0 : System.currentTimeMillis());
      boolean didUpdate = AnnouncerSR.this.client.update(matchNumber, newLocation, cardSentTime);

      // After a successful move the ready list selects the match it received, while a location
      // list clears its selection.
      if (didUpdate) {
        if (newLocation == null) {
          RemoteMatchInfo selectMe = AnnouncerSR.this.client.getMatchByNumber(matchNumber);
          targetList.setSelectedValue(selectMe, true);
        }
        else {
          targetList.setSelectedIndex(-1);
        }
      }

      return didUpdate;
    }
  }

  private class NewLocationDialog extends JDialog implements ActionListener {
    private JTextField newName;
    private JButton createButton;
    private JButton closeButton;

    public NewLocationDialog() {
      super(AnnouncerSR.this, "Create a new location", true);

      newName = new JTextField(10);
      createButton = new JButton("Create location");
      createButton.addActionListener(this);

      closeButton = new JButton("Close");
      closeButton.addActionListener(this);

      JPanel northPanel = new JPanel();
      northPanel.add(new JLabel("Location name:"));
      northPanel.add(newName);

      JPanel southPanel = new JPanel();
      southPanel.add(createButton);
      southPanel.add(closeButton);

      add(northPanel, BorderLayout.NORTH);
      add(southPanel, BorderLayout.SOUTH);
      pack();
    }

    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();

      if (source == createButton) {
        String locationName = newName.getText().trim();
        String errorMessage = null;


        if (locationName.length() == 0) {
          errorMessage = "The location name cannot be blank.";
        }
        else {
          // Names are compared ignoring case against location lists from index 1, skipping the
          // ready list whose name is null. "Court A" and "court a" therefore count as duplicates.
          for (int i = 1; i < AnnouncerSR.this.lists.size(); i++) {
            if (locationName.equalsIgnoreCase(AnnouncerSR.this.lists.get(i).getName())) {
              errorMessage = "\""+locationName+"\" is already a location name.";
              break;
            }
          }
        }

        if (errorMessage == null) {
          // Uses sort mode 1 and the same setup as the location windows built at connect time.
          LocationSpecificMatchList newList = AnnouncerSR.this.client.getMatchesList(locationName, 1);
          MatchLocationJList assignedList = new MatchLocationJList(newList, locationName,
                                                                   AnnouncerSR.this.matchMover);
          AnnouncerSR.this.lists.add(assignedList);
          assignedList.addMouseListener(AnnouncerSR.this);
          EnhancedInternalFrame assignedFrame = MatchesListPanel.getChildFrame(assignedList, null);
          assignedFrame.setFont(AnnouncerSR.this.currentFont);
          AnnouncerSR.this.eastPanel.add(assignedFrame);
          assignedFrame.setVisible(true);
          WidgetUtils.setBestLocation(AnnouncerSR.this.eastPanel, assignedFrame);
          // The field is emptied and keeps focus, so several locations can be added without
          // reopening the dialog.
          newName.setText("");
        }
        else {
          JOptionPane.showMessageDialog(this, errorMessage, "Invalid location",
                                        JOptionPane.ERROR_MESSAGE);
        }

        newName.requestFocus();
      }
      else if (source == closeButton) {
        // Closing only disposes the dialog; locations already created stay.
        dispose();
      }
    }

  } //NewLocationDialog

  /**
    * Attempts to read connection settings from the command line parameters
    * and then presents these values for the user to confirm or edit.
    *
    * After completion of this method, the user will have made a successful
    * connection to a computer running TournamentSR, or <code>System.exit(0)</code>
    * will have been called.
    *
    * @param params if the first value is an integer between 1 and 65534 it is
    *               taken as the port number and the second value, if any, as the
    *               name/address of the remote server; otherwise the first value is
    *               taken as the name/address of the remote server.
    */
  public static void main(String[] params) {
    WidgetUtils.useWindowsLandF();
    int port = 12644;
    String serverName = null;
    
    if (params.length > 0) {
      int newPort = 0;

      try {
        newPort = Integer.parseInt(params[0]);
      }
      catch (NumberFormatException nfe) {
      }

      // For example, "5000 myhost" gives port 5000 and server myhost. "myhost" alone gives server
      // myhost with port 12644. With no arguments the connect dialog picks a local address.
      if ((newPort > 0) && (newPort < 65535)) {
        port = newPort;

        if (params.length > 1) {
          String newService = params[1].trim();

          if (newService.length() > 0) {
            serverName = newService;
          }
        }
      }
      else {
        String newService = params[0].trim();

        if (newService.length() > 0) {
          serverName = newService;
        }
      }
    }

    AnnouncerSR app = new AnnouncerSR(serverName, port);
    app.setVisible(true);
    // Blocks in the modal connect dialog until a connection succeeds or the program exits.
    app.getConnection();
  }

  private static final String TRUST_STORE_FILE = "truststore";
  private static final String TRUST_STORE_PASSWORD = "TournamentSR";
  private static final String RESOURCES_PATH = "com/jalroto/AnnouncerSR/";
  private static final String NON_MAC_OS_IMAGE_NAME = "AnnouncerIcon.jpg";
  private static final String MAC_OS_IMAGE_NAME = "AnnouncerIcon.jpg";
}
